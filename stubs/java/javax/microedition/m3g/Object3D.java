// Stand-in for the JSR 184 class Object3D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    /** Returns this object if it has the given user ID, or null. Group also searches its children. */
    public Object3D find(int userID) {
        // M3G also searches referenced objects.
        return this.userID == userID ? this : null;
    }
}
