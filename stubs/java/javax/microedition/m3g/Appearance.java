// Stand-in for the JSR 184 class Appearance, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    final Texture2D[] textures = new Texture2D[2];
    int layer;

    /** A copy that shares the textures. */
    public Object3D duplicate() {
        Appearance copy = new Appearance();
        copy.userID = userID;
        System.arraycopy(textures, 0, copy.textures, 0, textures.length);
        copy.layer = layer;
        return copy;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    /**
     * Unchecked here; M3G throws outside -63..63.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }
}
