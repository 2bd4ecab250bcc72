package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip cut into equal frames: cols frames across and rows down, numbered row by row.
 * Used for cursors, icon sets and the glyphs of a NumberFont. Frames are drawn with the Graphics
 * anchor held in spacing.
 */
public final class Cursor {
	public Image image;
	public int frameWidth, frameHeight;
	public int frameCount;
	private int cols;
	/**
	 * Graphics anchor used by drawFrame (3 centres the frame on the point).
	 */
	public int spacing = Graphics.TOP | Graphics.LEFT;

	public Cursor(Image image, int cols, int rows) {
		this.image = image;
		this.cols = cols;
		this.frameCount = cols * rows;
		this.frameWidth = image.getWidth() / cols;
		this.frameHeight = image.getHeight() / rows;
	}

	public final void setAnchor(int anchor) {
		this.spacing = anchor;
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		g.drawRegion(image, frame % cols * frameWidth, frame / cols * frameHeight, frameWidth, frameHeight, 0, x, y, spacing);
	}

	/**
	 * Frame i as an image of its own.
	 */
	public final Image getFrame(int i) {
		return Image.createImage(image, i % cols * frameWidth, i / cols * frameHeight, frameWidth, frameHeight, 0);
	}

	/*
	 * The other names the callers use.
	 */
	public final Image getImage(int i) { return getFrame(i); }
	public final void draw(Graphics g, int frame, int x, int y) { drawFrame(g, frame, x, y); }
	public final void drawAt(Graphics g, int frame, int x, int y) { drawFrame(g, frame, x, y); }
	public final void drawSkillIcon(Graphics g, int frame, int x, int y) { drawFrame(g, frame, x, y); }
	public final void drawGlyph(Graphics g, int frame, int x, int y) { drawFrame(g, frame, x, y); }
}
