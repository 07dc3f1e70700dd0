// Stand-in for the JSR 184 class World, written for this project: it keeps state only and draws
// nothing.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    /** Children are duplicated; the camera and background references are shared. */
    World(World other) {
        super(other);
        activeCamera = other.activeCamera;
        background = other.background;
    }

    Object3D copy() {
        return new World(this);
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException("camera is null");
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
