// Stand-in for the JSR 184 class Mesh, written for this project: it keeps state only and draws
// nothing.
package javax.microedition.m3g;

/** A mesh reduced to its submeshes' appearances; only the Loader creates one. */
public class Mesh extends Node {
    final Appearance[] appearances;

    Mesh(int submeshCount) {
        if (submeshCount < 1) {
            throw new IllegalArgumentException("a mesh needs at least one submesh");
        }
        appearances = new Appearance[submeshCount];
    }

    /** The copy shares the appearances. */
    Mesh(Mesh other) {
        super(other);
        appearances = new Appearance[other.appearances.length];
        System.arraycopy(other.appearances, 0, appearances, 0, appearances.length);
    }

    Object3D copy() {
        return new Mesh(this);
    }

    public Appearance getAppearance(int index) {
        checkIndex(index);
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        checkIndex(index);
        appearances[index] = appearance;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= appearances.length) {
            throw new IndexOutOfBoundsException("submesh " + index + " of " + appearances.length);
        }
    }
}
