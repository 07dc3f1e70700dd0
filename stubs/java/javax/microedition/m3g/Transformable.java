// Stand-in for the JSR 184 class Transformable, written for this project: it keeps state only
// and draws nothing.
package javax.microedition.m3g;

/**
 * Keeps the four M3G transform components apart: translation T, orientation R (a row-major 4x4
 * rotation matrix), scale S and the generic matrix M.
 */
public abstract class Transformable extends Object3D {
    final float[] translation = new float[3];
    final float[] orientation = new float[16];
    final float[] scale = {1.0f, 1.0f, 1.0f};
    final float[] matrix = new float[16];

    Transformable() {
        identity(orientation);
        identity(matrix);
    }

    Transformable(Transformable other) {
        this();
        System.arraycopy(other.translation, 0, translation, 0, 3);
        System.arraycopy(other.orientation, 0, orientation, 0, 16);
        System.arraycopy(other.scale, 0, scale, 0, 3);
        System.arraycopy(other.matrix, 0, matrix, 0, 16);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    /** Sets R to a rotation of angle degrees about (ax, ay, az); angle 0 gives the identity. */
    public void setOrientation(float angle, float ax, float ay, float az) {
        rotation(angle, ax, ay, az, orientation);
    }

    /** Multiplies a rotation of angle degrees about (ax, ay, az) onto R from the right. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[16];
        rotation(angle, ax, ay, az, r);
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += orientation[row * 4 + k] * r[k * 4 + col];
                }
                product[row * 4 + col] = sum;
            }
        }
        System.arraycopy(product, 0, orientation, 0, 16);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    /** Copies the given matrix into M. */
    public void setTransform(Transform transform) {
        // A null Transform throws here; M3G resets M to the identity.
        System.arraycopy(transform.m, 0, matrix, 0, 16);
    }

    /** Copies M (only M, as in M3G) into the given Transform. */
    public void getTransform(Transform transform) {
        System.arraycopy(matrix, 0, transform.m, 0, 16);
    }

    static void identity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    private static void rotation(float angle, float ax, float ay, float az, float[] m) {
        identity(m);
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle gives the identity here; M3G throws
        // IllegalArgumentException.
        if (angle == 0.0f || length == 0.0f) {
            return;
        }
        float x = ax / length;
        float y = ay / length;
        float z = az / length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;
        m[0] = t * x * x + c;
        m[1] = t * x * y - s * z;
        m[2] = t * x * z + s * y;
        m[4] = t * x * y + s * z;
        m[5] = t * y * y + c;
        m[6] = t * y * z - s * x;
        m[8] = t * x * z - s * y;
        m[9] = t * y * z + s * x;
        m[10] = t * z * z + c;
    }
}
