// Stand-in for the JSR 184 class Camera, written for this project: it keeps state only and draws
// nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy;
    float aspectRatio;
    float near;
    float far;

    public Camera() {
    }

    Camera(Camera other) {
        super(other);
        fovy = other.fovy;
        aspectRatio = other.aspectRatio;
        near = other.near;
        far = other.far;
    }

    Object3D copy() {
        return new Camera(this);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
