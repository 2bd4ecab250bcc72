package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text from a Cursor strip: the character at index i of charset is frame i of the strip.
 * Characters not in the charset leave a blank of one frame width. The whole string is placed by
 * one Graphics anchor.
 */
public final class NumberFont {
	private final Cursor strip;
	private final String charset;
	private int anchor = Graphics.TOP | Graphics.LEFT;
	private int posX, posY;

	public NumberFont(Cursor strip, String charset) {
		this.strip = strip;
		this.charset = charset;
	}

	public final void setSpacing(int anchor) {
		this.anchor = anchor;
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void draw(Graphics g, String text) {
		drawString(g, text, posX, posY);
	}

	public final void drawString(Graphics g, String text, int x, int y) {
		int width = text.length() * strip.frameWidth;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= strip.frameHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= strip.frameHeight;
		}
		int saved = strip.spacing;
		strip.spacing = Graphics.TOP | Graphics.LEFT;
		for (int i = 0; i < text.length(); i++) {
			strip.drawFrame(g, charset.indexOf(text.charAt(i)), x + i * strip.frameWidth, y);
		}
		strip.spacing = saved;
	}

	/*
	 * The other names the callers use.
	 */
	public final void setAnchor(int anchor) { setSpacing(anchor); }
	public final void setSize(int anchor) { setSpacing(anchor); }
	public final void drawAt(Graphics g, String text, int x, int y) { drawString(g, text, x, y); }
	public final void drawMessage(Graphics g, String text, int x, int y) { drawString(g, text, x, y); }
}
