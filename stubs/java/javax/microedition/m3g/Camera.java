// Stand-in for the JSR 184 class Camera, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    /** Nothing is drawn, so the projection is not kept. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
