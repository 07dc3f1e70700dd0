// Stand-in for the JSR 184 class Light, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

/** Nothing is lit, so mode, intensity and colour are not kept. */
public class Light extends Node {
    public static final int AMBIENT = 128;

    public void setMode(int mode) {
    }

    public void setIntensity(float intensity) {
    }

    public void setColor(int rgb) {
    }
}
