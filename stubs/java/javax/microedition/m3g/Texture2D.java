// Stand-in for the JSR 184 class Texture2D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.image = image;
    }

    Object3D copy() {
        Texture2D copy = new Texture2D(image);
        copy.userID = userID;
        return copy;
    }
}
