// Stand-in for the JSR 184 class Graphics3D, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * render only does what M3G does before drawing: it clears the bound target's clip area with
 * the World's Background colour if that Background clears colour, so that the 2D drawn
 * afterwards starts on a clean frame.
 */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    private Graphics target;

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void render(World world) {
        Background background = world.getBackground();
        if (background != null && background.isColorClearEnabled()) {
            // Without a bound target this gives NullPointerException; M3G throws
            // IllegalStateException.
            int previousColor = target.getColor();
            target.setColor(background.getColor() & 0xFFFFFF);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
            target.setColor(previousColor);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
