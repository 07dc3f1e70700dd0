// Stand-in for the JSR 184 class Background, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClearEnabled = true;

    /** The clear colour, 0xAARRGGBB. */
    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClearEnabled;
    }
}
