// Stand-in for the JSR 184 class Graphics3D, written for this project: it keeps state only and
// draws no geometry.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * render only does what M3G does before drawing: it clears the bound target's clip area with
 * the World's Background colour if that Background clears colour (a World without a Background
 * is cleared to black, the M3G default). The 2D drawn afterwards starts on a clean frame.
 */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("target is not a javax.microedition.lcdui.Graphics");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException("world is null");
        }
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        Background background = world.getBackground();
        if (background != null && !background.isColorClearEnabled()) {
            return;
        }
        int previousColor = target.getColor();
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(),
                target.getClipWidth(), target.getClipHeight());
        target.setColor(previousColor);
    }

    /** Unbinds the target; with nothing bound it does nothing. */
    public void releaseTarget() {
        target = null;
    }
}
