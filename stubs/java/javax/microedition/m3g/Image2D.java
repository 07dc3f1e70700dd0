// Stand-in for the JSR 184 class Image2D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format;
    // the javax.microedition.lcdui.Image it was made from, kept as given
    final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
