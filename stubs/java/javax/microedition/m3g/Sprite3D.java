// Stand-in for the JSR 184 class Sprite3D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    final boolean scaled;
    Image2D image;
    Appearance appearance;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    /** The copy shares the image and the appearance. */
    Sprite3D(Sprite3D other) {
        super(other);
        scaled = other.scaled;
        image = other.image;
        appearance = other.appearance;
        cropX = other.cropX;
        cropY = other.cropY;
        cropWidth = other.cropWidth;
        cropHeight = other.cropHeight;
    }

    Object3D copy() {
        return new Sprite3D(this);
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public int getCropY() {
        return cropY;
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }
}
