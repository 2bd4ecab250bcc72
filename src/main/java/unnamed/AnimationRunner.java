package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one firework animation over the game, started by a server message; pendingUses counts
 * item uses sent and not yet answered.
 */
final class AnimationRunner {
    static int pendingUses;
    private static Animation current;

    static void start(int id) {
        current = ResManager.getFireworks(id);
    }

    /** Draws and advances the running animation; it is dropped once finished. */
    static void paint(Graphics g) {
        Animation anim = current;
        if (anim == null) {
            return;
        }
        try {
            anim.draw(g, 120, 160);
            if (anim.isFinished()) {
                current = null;
            } else {
                anim.nextFrame();
            }
        } catch (Exception e) {
            current = null;
        }
    }
}
