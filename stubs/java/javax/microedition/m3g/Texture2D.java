// Stand-in for the JSR 184 class Texture2D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    final Image2D image;

    public Texture2D(Image2D image) {
        // Image dimensions unchecked, unlike M3G.
        this.image = image;
    }
}
