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
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.format = format;
        this.image = image;
    }

    Object3D copy() {
        Image2D copy = new Image2D(format, image);
        copy.userID = userID;
        return copy;
    }
}
