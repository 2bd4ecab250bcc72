/*
 * Map marker at a tile whose text carries a label, up to two caption lines and a tile pair. The
 * constructor parses the text once and converts the tile to pixels through Config; drawIcon and
 * drawLabel skip off-screen markers and draw only for styles 0 and 2.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;

public final class MapMarker
{
	public byte type;
	public int tileCol;
	public int tileRow;
	private int pixelX;
	private int pixelY;
	public byte style;
	public String text;
	public String label;
	private String line1;
	private String line2;
	public int tileX;
	public int tileY;
	private static final Cursor iconSprite;
	
	public MapMarker(final byte type, final int tileCol, final int tileRow, final byte style, final String text) {
		this.type = type;
		this.tileCol = tileCol;
		this.tileRow = tileRow;
		this.style = style;
		this.text = text;
		this.pixelX = Config.toPixelX(tileCol, tileRow);
		this.pixelY = Config.toPixelY(tileCol, tileRow);
		// text layout: label-line1|line2#tileX,tileY
		int index;
		if ((index = this.text.indexOf("-")) != -1) {
			this.label = this.text.substring(0, index);
		}
		final int index2 = this.text.indexOf("|");
		final int index3 = this.text.indexOf("#");
		// Example "A-B|C#3,4" gives label A, line1 B, line2 C, tileX 3 and tileY 4; captions need
		// both "-" and "#".
		if (index != -1 && index3 != -1) {
			if (index2 == -1) {
				this.line1 = this.text.substring(index + 1, index3);
			}
			else {
				this.line1 = this.text.substring(index + 1, index2);
				this.line2 = this.text.substring(index2 + 1, index3);
			}
		}
		final int index4 = this.text.indexOf(',');
		// The first comma must follow "#" and both parts must be integers, or substring or
		// parseInt throws.
		if (index3 != -1 && index4 != -1) {
			this.tileX = Integer.parseInt(this.text.substring(index3 + 1, index4));
			this.tileY = Integer.parseInt(this.text.substring(index4 + 1));
		}
	}
	
	public final void drawIcon(final Graphics graphics, final int offX, final int offY) {
		final int n = this.pixelX + offX;
		final int n2 = this.pixelY + offY;
		if (n < -16 || n > 256 || n2 < -8 || n2 > 344) {
			return;
		}
		if (this.style == 0 || this.style == 2) {
			// Frame (tick >> 1) % 4 cycles four icon frames, each shown for two ticks.
			MapMarker.iconSprite.draw(graphics, (MainMIDlet.tick >> 1) % 4, n, n2);
		}
	}
	
	public final void drawLabel(final Graphics graphics, final int offX, final int offY) {
		final int n = this.pixelX + offX;
		final int n2 = this.pixelY + offY;
		if (n < -16 || n > 256 || n2 < -8 || n2 > 344) {
			return;
		}
		if (this.style == 0 || this.style == 2) {
			// Captions sit 6 pixels above the marker, line1 one line height above line2, anchored
			// at horizontal centre and bottom.
			final int n3 = n2 - 6;
			if (this.line1 != null) {
				MainMIDlet.drawText(graphics, this.line1, n, n3 - MainMIDlet.lineHeight, 33, 16711422, 9831165);
			}
			if (this.line2 != null) {
				MainMIDlet.drawText(graphics, this.line2, n, n3, 33, 16711422, 9831165);
			}
		}
	}
	
	static {
		(iconSprite = new Cursor(ResManager.sceneImages[3], 4, 1)).spacing = 3;
	}
}
