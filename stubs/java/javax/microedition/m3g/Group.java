// Stand-in for the JSR 184 class Group, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    /** Appends child, first detaching it from the group it was in. */
    public void addChild(Node child) {
        // M3G rejects a child that already has a parent; this moves it.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Removes child; a node that is not a child of this group is ignored, as in M3G. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /** Returns this group or its first descendant (depth first) with the given user ID. */
    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = ((Node) children.elementAt(i)).find(userID);
        }
        return found;
    }
}
