// Stand-in for the JSR 184 class Node, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    boolean renderingEnabled = true;
    // set and cleared by Group
    Group parent;

    Node() {
    }

    /** Copies the transform, user ID and rendering flag; the copy has no parent. */
    Node(Node other) {
        super(other);
        userID = other.userID;
        renderingEnabled = other.renderingEnabled;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }
}
