package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Table of cells that hold either an Image or a String, paged by rowsPerPage rows. Any other cell
 * type has width 0 and is never drawn. Columns are placed by columnOffsets and rows are rowHeight
 * apart.
 */
public final class DataGrid {
    private boolean ready;

    public Object[][] cells;

    // position
    private int originX, originY; // stores the position of the 1st cell
    private int totalWidth = 0, totalHeight; // stores the overall size of the grid of table

    // spacing and grid
    private int color = 0; // the color used to draw the cells

    // paging
    public int rowsPerPage = 6; // stores the amount of rows per page
    public int pageCount; // stores the total amount of pages
    public int cursor; // stores the cursor position
    public int page; // stores the current page

    // width and height
    private int[] columnOffsets;
    public int rowHeight = 0; // stores the height of all rows of the table ('size' of rows)

    // text truncation and cell padding
    private boolean truncate;
    private int truncateLength = 6;
    private int cellPadding = 4;
    /**
     * Width of one wide glyph times truncateLength. With the default of 6 this is the width of six
     * such glyphs, and it caps each truncated string.
     */
    private int maxCellWidth = MainMIDlet.font.stringWidth("啊") * truncateLength;


    public DataGrid() {
        // cells must be set with setRows() before the table is used
    }

    /**
     * totalHeight is still 0 here, because only setRowsPerPage sets it. So y comes out as (320 -
     * 0) >> 1 = 160. With a totalWidth of 200, x is (240 - 200) >> 1 = 20.
     */
    public DataGrid(Object[][] cells, boolean truncate) {
        this.truncate = truncate;

        setRows(cells);

        // align to the center of the screen
        setPosition( ( 240 - totalWidth ) >> 1, ( 320 - totalHeight ) >> 1);

        // paint draws nothing until ready is true, and only this constructor sets it.
        ready = true;
    }

    /**
     * Rebuilds the column offsets with a fixed gap of 8. For example, widths 30 and 50 give
     * offsets 5, 43 and 101. Requires at least one row, and row 0 sets the column count.
     */
    public final void setSpacing(int x, int y) {
    truncateLength = 6;
    cellPadding = 8;
    maxCellWidth = MainMIDlet.font.stringWidth("啊") * truncateLength;
    totalWidth = 0;
    this.columnOffsets = new int[this.cells[0].length];
    
    // 设置第一列的xOffset为5
    this.columnOffsets[0] = 5;

    for (int col = 0; col < this.cells[0].length; col++) {
        int maxWidth = 0;
        for (int row = 0; row < this.cells.length; row++) {
            int cellWidth = measureWidth(this.cells[row][col], truncate);
            if (maxWidth < cellWidth) {
                maxWidth = cellWidth;
            }
        }

        if (col + 1 < this.columnOffsets.length) {
            this.columnOffsets[col + 1] = this.columnOffsets[col] + maxWidth + 8;
        }

        totalWidth += maxWidth + 8;
    }
	}
	
    /**
     * cells must have at least one row, and every row needs at least as many columns as row 0, or
     * the loops index past the end. The cursor resets to 0 but page is kept.
     */
    public final void setRows(Object[][] cells) {
        this.cursor = 0;

        this.cells = cells;

        totalWidth = 0;
        totalWidth = 0;

        columnOffsets = new int[cells[0].length];
        columnOffsets[0] = 5;
        // Rows start at this height and grow to the tallest image in any cell.
        rowHeight= MainMIDlet.lineHeight;

        for (int col = 0; col < cells[0].length; col++) { // through each column
            int maxWidth = 0;
            for (int row = 0; row < cells.length; row++) { // through each row
                int cellWidth = measureWidth(cells[row][col], truncate);

                if (maxWidth < cellWidth) {
                    maxWidth = cellWidth;
                }

                if (cells[row][col] instanceof Image) {
                    if (rowHeight < ((Image) cells[row][col]).getHeight()) {
                        rowHeight = ((Image) cells[row][col]).getHeight();
                    }
                }

           }

            // add the cell padding after each column to provide spacing between columns
            if (col + 1 < columnOffsets.length) {
                columnOffsets[col + 1] = columnOffsets[col] + maxWidth + cellPadding;
            }

            totalWidth += maxWidth + cellPadding;
            
        }

        // Ceiling division, so 13 rows at 6 per page gives 3 pages and 12 rows gives 2.
        if (cells.length % rowsPerPage != 0) {
            pageCount = cells.length / rowsPerPage + 1; // have additional page for leftovers
        } else {
            pageCount = cells.length / rowsPerPage;
        }
    }

    /**
     * String widths are capped at maxCellWidth plus the width of "..." only when truncate is set.
     * This must match what paintGrid draws.
     */
    private int measureWidth(Object object, boolean truncate) {
        if (object instanceof Image) {
            return ((Image) object).getWidth();
        } else if (object instanceof String) {
            int strWidth = MainMIDlet.font.stringWidth(object.toString());

            if (truncate) {
                if (strWidth > maxCellWidth + MainMIDlet.font.stringWidth("...")) {
                    return maxCellWidth + MainMIDlet.font.stringWidth("...");
                } else {
                    return strWidth;
                }
            } else {
                return strWidth;
            }
        }

        return 0;
    }

    /**
     * rows must not be 0, since it divides the row count. Call this after setData so that
     * rowHeight already includes the image heights.
     */
    public final void setPageSize(int rows) {
        this.rowsPerPage = rows;
        totalHeight=rowHeight * rows;

        if (cells.length % rowsPerPage != 0) {
            pageCount = cells.length / rowsPerPage + 1; // have additional page for leftovers
        } else {
            pageCount = cells.length / rows;
        }
    }

    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void paint(Graphics g) {

        if ((!ready) || (cells == null) || (cells.length == 0)) {
            return;
        }

        g.setColor(color);
        int cellsOnPage;

        // A full page, or the leftover rows on the last page. With 13 rows, 6 per page and page 2,
        // this is 1.
        if (cells.length - (rowsPerPage * page) > rowsPerPage) {
            cellsOnPage = rowsPerPage;
        } else {
            cellsOnPage = cells.length - (rowsPerPage * page);
        }

        // Draws from the bottom row of the page upward. Cells do not overlap, so the order does
        // not matter.
        while (--cellsOnPage >= 0) {
            int cols = cells[cellsOnPage + (rowsPerPage * page)].length;

            // Paint row
            for (int h = 0; h < cols; h++) {
                if (cells[cellsOnPage + (rowsPerPage * page)][h] instanceof Image) {
                    Image img = (Image) cells[cellsOnPage + (rowsPerPage * page)][h];
                    // Images sit 2 pixels lower than strings in the same row.
                    g.drawImage(img, originX + columnOffsets[h], originY + (cellsOnPage * rowHeight) + 2, Graphics.TOP | Graphics.LEFT);
                } else if (cells[cellsOnPage + (rowsPerPage * page)][h] instanceof String) {
                    g.drawString((String) cells[cellsOnPage + (rowsPerPage * page)][h], originX + columnOffsets[h], originY + (cellsOnPage * rowHeight), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws every row, not just one page, from a fixed origin of (15, 65).
     */
    public final void paintGrid(Graphics g, int width, int height, boolean truncate) {
        g.setColor(color);

        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                if (cells[row][col] instanceof Image) {
                    Image img = (Image) cells[row][col];
                    g.drawImage(img, 15 + columnOffsets[col], 65 + (row * rowHeight), Graphics.TOP | Graphics.LEFT);
                } else if (cells[row][col] instanceof String) {
                    String cellData = cells[row][col].toString();

                    // When truncate is set, a string wider than maxCellWidth is cut to its first
                    // truncateLength characters, followed by "...".
                    if (truncate && MainMIDlet.font.stringWidth(cellData) > maxCellWidth) {
                        cellData = new StringBuffer().append(cellData.substring(0, truncateLength)).append("...").toString();
                    }

                    g.drawString(cellData, 15 + columnOffsets[col], 65 + (row * rowHeight), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The cursor runs over all rows from 0 to cells.length - 1 and wraps at both ends. page is not
     * changed here.
     */
    public final void moveCursor(int key) {
        switch (key) {
        // keys moving to the previous entry, wrapping to the last one
        case 2:
        case 1048576:
        
            if (cursor > 0) {
				cursor--;
			} else {
				cursor = cells.length -1;
			}
            break;
        
        // keys moving to the next entry, wrapping to the first one
        case 64:
        case 67108864:
            if (cursor < cells.length -1) {
				cursor++;
			} else {
				cursor = 0;
			}
            break;
        }
    }

    /**
     * Returns column 1 of the row at the cursor field.
     */
    public final Object getCell(int cursor) {
        return cells[this.cursor][1];        
    }

    /*
     * The other names the callers use.
     */
    public final Object getItem(int cursor) { return getCell(cursor); }
    public final void handleKey(int key) { moveCursor(key); }
    public final void paint(Graphics g, int width, int height, boolean truncate) { paintGrid(g, width, height, truncate); }
}
