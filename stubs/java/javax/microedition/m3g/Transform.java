// Stand-in for the JSR 184 class Transform, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        Transformable.identity(m);
    }

    /** Sets the 4x4 matrix from 16 floats in row-major order. */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }
}
