/*
 * A selectable list drawn as a framed panel, with an optional text panel across the top that
 * scrolls itself. Rows come from a string array, shown as one centred column, or from a table of
 * Strings and Images with computed column offsets. The constructors size the panel and centre it
 * on a 240x320 area. paint draws the window of visibleRows rows starting at offset and highlights
 * selected. handleKey moves the selection with wraparound and passes confirm keys to a
 * ListListener, which is used once and then dropped.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
	/**
	 * Three line heights; the header only auto-scrolls when its content is taller than this.
	 */
	public static int rowHeight;
	public static int defaultWidth;
	private ListListener listener;
	public Object items[][];
	public int selected;
	public int offset;
	public int width;
	public int height;
	public int posX;
	public int posY;
	public boolean visible;
	public int visibleRows;
	/**
	 * Extra width added to each column in table mode; string mode sets it to the whole panel
	 * width.
	 */
	private int padding;
	/**
	 * X offset of each column in table mode; it stays null in string mode, and paint uses that to
	 * choose its layout.
	 */
	private int columnOffsets[];
	public Object headers[][];
	private RichTextView scrollbar;
	/**
	 * Counts painted frames while the header waits at its start or end.
	 */
	private int frameTick;

	public final RichTextView getScrollbar() {
		return scrollbar;
	}

	public final void setScrollbar(RichTextView scrollbar) {
		this.scrollbar = scrollbar;
		this.scrollbar.setColor(0xfff3d6);
		// 17 is HCENTER|TOP, so the header text is centred on x=120.
		this.scrollbar.setAlignment(17);
		this.scrollbar.setOrigin(120, 10);
	}

	public ScrollList() {
		width = 40;
		height = 0;
		// For example, with lineHeight 20: 295/20 is 14 with remainder 15, so 4 is subtracted,
		// giving 10 rows.
		visibleRows = 295 % MainMIDlet.lineHeight == 0 ? 295 / MainMIDlet.lineHeight - 3 : 295 / MainMIDlet.lineHeight - 4;
		padding = 10;
	}

	public ScrollList(Object table[][]) {
		width = 40;
		height = 0;
		visibleRows = 295 % MainMIDlet.lineHeight == 0 ? 295 / MainMIDlet.lineHeight - 3 : 295 / MainMIDlet.lineHeight - 4;
		padding = 10;
		setItemsTable(table);
		// Shift binds looser than + and -, so each whole sum is halved; a width of 120 gives x=60.
		setPosition(240 - width >> 1, 320 - height - 25 + (MainMIDlet.lineHeight << 2) >> 1);
		setVisible(true);
	}

	public ScrollList(String lines[]) {
		width = 40;
		height = 0;
		visibleRows = 295 % MainMIDlet.lineHeight == 0 ? 295 / MainMIDlet.lineHeight - 3 : 295 / MainMIDlet.lineHeight - 4;
		padding = 10;
		setItems(lines);
		setPosition(240 - width >> 1, 320 - height - 25 + (MainMIDlet.lineHeight << 2) >> 1);
		((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[] { 1, 24, 0 });
		setVisible(true);
	}

	public final void setPosition(int i, int j) {
		posX = i;
		posY = j;
	}

	public final void setVisibleRows(int i) {
		visibleRows = i;
		if (items == null) {
			height = MainMIDlet.lineHeight * visibleRows;
		} else {
			// Height covers at most visibleRows lines, fewer when there are fewer items.
			height = MainMIDlet.lineHeight * (items.length <= visibleRows ? items.length : visibleRows);
		}
	}

	private void setItems(String lines[]) {
		items = new Object[lines.length][1];
		for (int i = lines.length; --i >= 0;) {
			items[i][0] = lines[i];
			int j = MainMIDlet.font.stringWidth(lines[i]);
			width = j <= width ? width : j;
		}

		// Widest string plus 40, but 120 whenever widest+20 is below 100: a widest of 70 gives 120
		// and 90 gives 130.
		width = ((width + 20 < 100) ? 120 : width + 40);
		padding = width;
		// Shows at least 3 line slots and adds 3 px once there are 3 or more rows; with 2 rows and
		// lineHeight 20 the height is 60.
		height = MainMIDlet.lineHeight * (lines.length > visibleRows ? visibleRows : lines.length < 3 ? 3 : lines.length)
				+ (lines.length < 3 ? 0 : 3);
		// Clamps the selection to the last row; an empty array makes it -1.
		selected = selected <= lines.length - 1 ? selected : lines.length - 1;
	}

	private void setItemsTable(Object table[][]) {
		items = table;
		width = 0;
		// table[0] must exist, so the table needs at least one row.
		columnOffsets = new int[table[0].length];
		for (int i = 0; i < table[0].length; i++) {
			int j = 0;
			for (int k = 0; k < table.length; k++) {
				if (table[k][i] instanceof String) {
					if (j < MainMIDlet.font.stringWidth((String) table[k][i])) {
						j = MainMIDlet.font.stringWidth((String) table[k][i]);
					}
				} else if (table[k][i] instanceof Image) {
					// The first image found sets the column width and ends the scan of that
					// column.
					j = ((Image) table[k][i]).getWidth();
					break;
				}
			}
			j += padding;
			if (i < table[0].length - 1) {
				// Offsets are running sums: column widths 50 and 30 with padding 10 give offsets 0
				// and 60 and a total width of 60+40+20=120.
				columnOffsets[i + 1] = j + columnOffsets[i];
			}
			width += j;
		}
		width += 20;
		height = MainMIDlet.lineHeight * (table.length > visibleRows ? visibleRows : table.length < 3 ? 3 : table.length)
				+ (table.length < 3 ? 0 : 3);
		selected = selected <= table.length - 1 ? selected : table.length - 1;
	}

	public final void setHeaders(Object table[][]) {
		headers = table;
	}

	public final void setListener(ListListener listener) {
		this.listener = listener;
	}

	public final void setVisible(boolean flag) {
		if (visible == flag) {
			return;
		}
		visible = flag;
	}

	public final boolean paint(Graphics g) {
		// A hidden or empty list draws nothing, yet true is returned in both cases.
		if (visible && items != null && items.length != 0) {
			int rowPx = MainMIDlet.lineHeight;
			if (scrollbar != null && !String.valueOf(scrollbar.text).equals("")) {

				GameFrameCanvas.drawBorderedBox(g, 0, 1, 240, MainMIDlet.lineHeight * 3 + 10,
						GameFrameCanvas.panelColors, 0x250705);
				GameFrameCanvas.drawFramedPanel(g, 0, 1, 240, MainMIDlet.lineHeight * 3 + 10);
				scrollbar.paint(g);
				if (rowHeight < scrollbar.totalHeight) {
					// At the end the header waits 20 paints, then jumps to the top; at the top it
					// waits 20 paints, then starts moving; in between it moves one step per paint.
					if (scrollbar.isAtEnd()) {
						frameTick++;
						if (frameTick >= 20) {
							frameTick = 0;
							scrollbar.scrollY = 0;
						}
					} else if (scrollbar.isAtStart()) {
						frameTick++;
						if (frameTick >= 20) {
							frameTick = 0;
							scrollbar.scrollBy(1);
						}
					} else {
						scrollbar.scrollBy(1);
					}
				}
			}

			GameFrameCanvas.drawBorderedBox(g, posX, posY - 10, width, height + 25,
					GameFrameCanvas.panelColors, 0x250705);
			GameFrameCanvas.drawMaskedImage(g, posX - 2, posY - 12, width + 4,
					height + 29, "1100", ResManager.uiImages[19]);
			GameFrameCanvas.drawMaskedImage(g, posX, posY - 10, width, height + 25,
					"0011", ResManager.uiImages[5]);

			g.setColor(0xfffe96);
			int i1 = items.length <= visibleRows ? items.length : visibleRows;
			// Draws screen rows bottom-up; screen row i1 shows item i1+offset, and the selected
			// one is at i1 == selected-offset.
			while (--i1 >= 0) {
				if (i1 == selected - offset) {
					g.setColor(0x642e01);
					drawFrame(g, posX + 15, (posY + i1 * rowPx + rowGap(items.length) - 2), width - 30, MainMIDlet.lineHeight);
				} else {
					drawFocusFrame(g, posX + 15, posY + i1 * rowPx + rowGap(items.length) - 2, width - 30, MainMIDlet.lineHeight);
				}
				int j1 = items[i1].length;
				while (--j1 >= 0) {
					if (columnOffsets != null) {
						if (items[i1][j1] instanceof String) {
							// Table mode uses the column offset plus 5 with anchor 20 (TOP|LEFT);
							// a single column is centred with 17, and other rows sit at
							// j1*padding.
							MainMIDlet.drawText(g, (String) items[i1 + offset][j1], posX + columnOffsets[j1] + 5, posY + i1
									* rowPx + rowGap(items.length), 20, 0, 0xfffe96);
						} else if (items[i1][j1] instanceof Image) {
							g.drawImage((Image) items[i1 + offset][j1], posX + columnOffsets[j1] + 5, posY + i1
									* rowPx + rowGap(items.length), 20);
						}
					} else if (items[i1][j1] instanceof String) {
						if (items[i1].length == 1) {
							MainMIDlet.drawText(g, (String) items[i1 + offset][j1], posX + (width >> 1), posY + i1 * rowPx
									+ rowGap(items.length), 17, 0, 0xfffe96);
						} else {
							MainMIDlet.drawText(g, (String) items[i1 + offset][j1], posX + j1 * padding, posY + i1 * rowPx
									+ rowGap(items.length), 20, 0, 0xfffe96);
						}
					} else if (items[i1][j1] instanceof Image) {
						g.drawImage((Image) items[i1 + offset][j1], (posX + j1 * padding) - 3, posY + i1 * rowPx
								+ rowGap(items.length), 20);
					}
				}

			}

			// The same arrow image is drawn with two transforms, centred on the top edge when rows
			// are hidden above and on the bottom edge when rows are hidden below.
			if (offset > 0) {
				g.drawRegion(ResManager.uiImages[1], 0, 0, ResManager.uiImages[1].getWidth(),
						ResManager.uiImages[1].getHeight(), 6, posX + (width >> 1), posY, 3);
			}
			if (visibleRows + offset < items.length) {
				g.drawRegion(ResManager.uiImages[1], 0, 0, ResManager.uiImages[1].getWidth(),
						ResManager.uiImages[1].getHeight(), 5, posX + (width >> 1), posY + height + 12, 3);
			}
			return true;
		}
		return true;
	}

	/**
	 * Background for the selected row: tile image 26 under border image 6; drawFocusFrame uses 25
	 * and 7 for the other rows.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		GameFrameCanvas.tileImageClipped(g, ResManager.uiImages[26], x, y + 1, w, h - 2, true);
		GameFrameCanvas.drawMaskedImage(g, x, y, w, h - 1, "1111", ResManager.uiImages[6]);
	}

	public static void drawFocusFrame(Graphics g, int x, int y, int w, int h) {
		GameFrameCanvas.tileImageClipped(g, ResManager.uiImages[25], x, y + 1, w, h - 2, true);
		GameFrameCanvas.drawMaskedImage(g, x, y, w, h - 1, "1111", ResManager.uiImages[7]);
	}

	public final boolean handleKey(int i) {
		if (!visible) {
			return false;
		}
		if (items == null || items.length == 0) {
			return false;
		}
		switch (i) {
		case 2: // '\002'
		case 0x100000:
			// Moving back from row 0 wraps to the last row and shows the last page: with 12 items
			// and 10 rows, selected becomes 11 and offset 2.
			if (selected == 0) {
				selected = items.length - 1;
				offset = (items.length - visibleRows) <= 0 ? 0 : items.length - visibleRows;
				return true;
			}
			selected -= selected <= 0 ? 0 : 1;
			offset = offset >= selected ? selected : offset;
			break;

		case 64: // '@'
		case 0x4000000:
			if (selected == items.length - 1) {
				offset = selected = 0;
				return true;
			}
			selected += selected >= items.length - 1 ? 0 : 1;
			// Keeps the selection on screen: with 10 rows, offset 0 and selected moving to 10,
			// offset becomes 1.
			offset = offset <= selected - visibleRows ? selected - visibleRows + 1 : offset;
			break;

		case 256:
		case 8192:
		case 8388608:
			if (listener != null) {
				listener.handleKey(selected);
				// The listener gets the row index once and is then cleared, so later confirm keys
				// do nothing until a new listener is set.
				listener = null;
			}
			break;

		case 16384:
			if (listener != null) {
				// Key 16384 passes the key code itself and keeps the listener; CommandHandler
				// treats this value as "do nothing".
				listener.handleKey(i);
			}
			break;

		default:
			break;
		}
		// Only the two wraparound moves return true.
		return false;
	}

	public static String[] pickItems(int indices[], String source[]) {
		String picked[] = new String[indices.length];
		for (int i = 0, j = indices.length; i < j; i++) {
			// Each index must be valid for source, or ArrayIndexOutOfBoundsException is thrown.
			picked[i] = source[indices[i]];
		}

		return picked;
	}

	public static int rowGap(int i) {
		// Top gap of the first row: with lineHeight 20, one item gives 30 and two give 20; 3 or
		// more give 8.
		return i < 3 ? 3 * MainMIDlet.lineHeight / (i + 1) : 8;
	}

	static {
		// Read once when the class is initialised, so later changes to lineHeight do not affect
		// rowHeight.
		rowHeight = MainMIDlet.lineHeight * 3;
		defaultWidth = 220;
	}

	/*
	 * The other names the callers use.
	 */
	public final boolean draw(Graphics g) { return paint(g); }
	/**
	 * Aliases that forward to paint, setScrollbar, getScrollbar and setVisibleRows.
	 */
	public final boolean render(Graphics g) { return paint(g); }
	public final void setHeader(RichTextView header) { setScrollbar(header); }
	public final RichTextView getHeader() { return getScrollbar(); }
	public final void setDescription(RichTextView description) { setScrollbar(description); }
	public final void setVisibleCount(int rows) { setVisibleRows(rows); }
}
