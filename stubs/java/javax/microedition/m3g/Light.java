// Stand-in for the JSR 184 class Light, written for this project: it keeps state only and draws
// nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;

    // 129 is DIRECTIONAL, the M3G default mode
    int mode = 129;
    float intensity = 1.0f;
    int color = 0xFFFFFF;

    public Light() {
    }

    Light(Light other) {
        super(other);
        mode = other.mode;
        intensity = other.intensity;
        color = other.color;
    }

    Object3D copy() {
        return new Light(this);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /** Keeps the RGB part of an 0xAARRGGBB colour. */
    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }
}
