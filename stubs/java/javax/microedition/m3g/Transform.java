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
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix needs 16 elements");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** Copies the 4x4 matrix out as 16 floats in row-major order. */
    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix needs 16 elements");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }
}
