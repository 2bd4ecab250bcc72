/*
 * Draws a stationary animated sprite made of image parts. render picks one frame from animations
 * by the global MainMIDlet.tick, reads it as (part index, x offset, y offset) triples, and draws
 * each listed part row from parts as a region of images centered on the sprite. tick changes
 * nothing, so all motion comes from the global counter at draw time.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
    private static Image[] mar = new Image[4];
    private static final short[][] mo = new short[][] {{3,-16},{-2,-39},{-2,-32},{10,-35}};
    public short[][] parts;
    public Image[] images;
    private short[][] animations;
    protected AnimatedSprite(int cX, int cY, int levl,
    short[][] animations, short[][] parts, Image[] images, int ef) {
	this.setLocation(cX, cY, 0);
	this.animations = animations;
	this.parts = parts;
	this.images = images;
        this.bits = ef;
	this.setFrame((byte)(ef&0xF));
	this.reserved1 = this.getBits((byte) 3);
	this.reserved2 = this.getBits((byte) 4);
	AnimatedSprite.mar = null;
    }
    public final boolean tick(boolean stampCheck) {
	return false;
    }
    public final void render(Graphics g, int x, int y) {
        int px = x + this.gridX;
        int py = y + this.gridY;
        // Culls against the drawing area, widened by 16 pixels per reserved2 on the left and per
        // reserved1 on the right, and limited vertically to -8 through 368.
        if (px >= -(reserved2 << 4) && (px <= 240 + (reserved1 << 4)) &&
                py >= -8 && py <= 368) {
            // A larger frame value slows the animation: with frame 2 and tick 13, 13>>2 is 3, so a
            // two-frame animation shows entry 1.
            short[] c = animations[(MainMIDlet.tick >> this.frame) %
                    animations.length];

            // each frame entry is a triple: part index, x offset, y offset
            int m = c.length / 3;
            for (int n = 0; n < m; n++) {
                short[] part = parts[c[n * 3]];
                // Part rows hold image index, source x, source y, width, height and an optional
                // transform index. Subtracting half the size centers the part, so a part 20 wide
                // at px 100 with offset 5 starts at x 95.
                int oX = px - (part[3] >> 1) + c[(n * 3) + 1],
                        oY = py - (part[4] >> 1) + c[(n * 3) + 2],
                        trans = 0;
                if (part.length > 5) trans = Sprite.TRANSFORMS[part[5]];
                Image out;
                // A missing image ends the whole render call, so later parts of this frame are not
                // drawn.
                if ((out = this.images[part[0]]) == null) return;
                if (this.images[part[0]] == null)
                    try {
                        int l = (this.reserved1 <= this.reserved2) ?
                                ((this.reserved1 > 4) ? 4 : this.reserved1) : ((this.reserved2 > 4) ? 4 : this.reserved2);
                        if (AnimatedSprite.mar == null)
                            AnimatedSprite.mar = new Image[4];
                        if (AnimatedSprite.mar[l - 1] == null) {
                            AnimatedSprite.mar[l - 1] = Image.createImage("/" + l + ".png");
                        }
                        oX = px - (AnimatedSprite.mar[l - 1].getWidth() >> 1) + mo[l - 1][0];
                        oY = py - (AnimatedSprite.mar[l - 1].getHeight() >> 1) + mo[l - 1][1];
                        out = AnimatedSprite.mar[l - 1];
                        part[1] = 0;
                        part[2] = 0;
                        part[3] = (short) AnimatedSprite.mar[l - 1].getWidth();
                        part[4] = (short) AnimatedSprite.mar[l - 1].getHeight();
                    } catch (Exception ignored) {
                    }
                g.drawRegion(out, part[1], part[2], part[3], part[4], trans,
                        oX, oY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Releases the static images held in mar.
     */
    public static final void clearCache() {
	AnimatedSprite.mar = null;
    }
}
