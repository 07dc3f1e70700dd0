// Stand-in for the JSR 184 class Appearance, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    // two texturing units, the usual count on M3G phones
    final Texture2D[] textures = new Texture2D[2];
    int layer;

    public Appearance() {
    }

    /** The copy shares the textures. */
    Appearance(Appearance other) {
        super(other);
        System.arraycopy(other.textures, 0, textures, 0, textures.length);
        layer = other.layer;
    }

    Object3D copy() {
        return new Appearance(this);
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException("texture unit " + index);
        }
        textures[index] = texture;
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IllegalArgumentException("layer " + layer);
        }
        this.layer = layer;
    }
}
