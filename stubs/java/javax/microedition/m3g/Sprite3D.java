// Stand-in for the JSR 184 class Sprite3D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    Appearance appearance;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        // scaled and image are ignored here.
        this.appearance = appearance;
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
