// Stand-in for the JSR 184 class World, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    Background background;

    /** Nothing is drawn, so the camera is not kept. */
    public void setActiveCamera(Camera camera) {
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
