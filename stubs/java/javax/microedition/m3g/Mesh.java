// Stand-in for the JSR 184 class Mesh, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

/** A mesh reduced to its submeshes' appearances; only the Loader creates one. */
public class Mesh extends Node {
    final Appearance[] appearances;

    Mesh(int submeshCount) {
        appearances = new Appearance[submeshCount];
    }

    /** A copy that shares the appearances. */
    public Object3D duplicate() {
        Mesh copy = new Mesh(appearances.length, this);
        System.arraycopy(appearances, 0, copy.appearances, 0, appearances.length);
        return copy;
    }

    private Mesh(int submeshCount, Mesh other) {
        super(other);
        appearances = new Appearance[submeshCount];
    }

    /** Throws IndexOutOfBoundsException for an index outside the submeshes, as M3G does. */
    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
