/*
 * Isometric tile layer. cells holds one byte tile id per row and column, with 0 meaning empty. Id
 * n reads tileInfo[2(n-1)] as a row of tileIndex and tileInfo[2(n-1)+1] as its flags. Each
 * tileIndex row gives the image, source x, y, width, height and a transform code that
 * Sprite.TRANSFORMS turns into a drawRegion transform. drawMap paints straight to the screen until
 * createBuffer has run. After that it keeps an off-screen image: fully repainted on first use or
 * after invalidate, and otherwise shifted by the scroll delta with only the uncovered edge
 * redrawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private int columns, rows;
    public short[][] tileIndex;
    private short[] tileInfo;
    public Image[] tileImages;
    /**
     * Indexed row first as cells[row][column], and allocated zeroed so every cell starts empty.
     */
    public byte[][] cells;
    public int background;
    public int lastX, lastY;
    private Image buffer;
    /**
     * Static, so every map shares the size set by the latest createBuffer call.
     */
    private static int bufferWidth, bufferHeight;
    private Graphics bufferGraphics;
    public boolean dirty;

    public TileMap(int width, int height, short[] tileInfo, short[][] tileIndex, Image[] images) {
        this.columns = width;
        this.rows = height;
        this.tileInfo = tileInfo;
        this.tileIndex = tileIndex;
        this.tileImages = images;
        this.cells = new byte[height][width];
    }

    public final boolean isWalkable(int x, int y) {
        // x and y must lie inside the grid. A cell is walkable when it is non-empty and the low
        // nibble of its flag entry is 0; for id 3 that entry is tileInfo[5].
        return this.cells[y][x] != 0 && (this.tileInfo[(this.cells[y][x] - 1 << 1) + 1] & 0xF) == 0;
    }

    public final void createBuffer() {
        // The buffer is 64 pixels wider and 32 taller than the 240 by 336 view and is drawn at
        // (-32, -16), leaving a 32-pixel margin left and right and 16 above and below.
        TileMap.bufferWidth = 304;
        TileMap.bufferHeight = 368;
        this.buffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public final synchronized void invalidate() {
        // Zeroing lastX and lastY as well forces the next buffered drawMap into a full repaint.
        this.dirty = true;
        this.lastX = 0;
        this.lastY = 0;
    }

    public final void drawMap(Graphics graphics, int offsetX, int offsetY) {
        short[] tileData;
        short transformIndex;
        int startX;
        int startY;
        int destX;
        int destY;
        int transformIndex2;
        byte tileIndex;
        int tileWidth;
        int viewWidth2;
        boolean dirtyFlag;
        int relX;
        int relY;
        int absRelX;
        int absRelY;
        int tileHeight;
        int tileWidth2;
    
        // Unbuffered path: each non-empty tile in view is drawn on every call, and a background of
        // -1 leaves the screen uncleared.
        if (this.buffer == null) {
            graphics.setColor(this.background);
            if (this.background != -1) {
                graphics.fillRect(0, 0, 240, 336);
            }
            startX = 0;
            while (startX < this.rows) {
                // Row r, column c is placed with its top-left corner at x = offsetX - 16(r + 1) +
                // 16c, y = offsetY + 8(r - 1) + 8c. With offset (100, 50), row 0 column 0 lands at
                // (84, 42), and each column step moves 16 right and 8 down.
                tileWidth2 = offsetX - 16 * (startX + 1);
                if ((tileHeight = offsetY + 8 * (startX - 1)) >= 336) {
                    // A row's first tile has the smallest y in that row and y grows with the row,
                    // so once it is below the view no later row can show.
                    break;
                }
                int column = 0;
                while (column < this.columns && tileWidth2 < 240) {
                    // Tiles left of, above or below the view are skipped, but the position still
                    // advances; the loop ends once x passes the right edge, since x only grows
                    // along a row.
                    if (tileWidth2 <= -32 || tileHeight <= -16 || tileHeight >= 336) {
                        tileWidth2 += 16;
                        tileHeight += 8;
                    } else {
                        if ((tileIndex = this.cells[startX][column]) <= 0) {
                            tileWidth2 += 16;
                            tileHeight += 8;
                        } else {
                            tileData = this.tileIndex[this.tileInfo[tileIndex - 1 << 1]];
                            transformIndex = Sprite.TRANSFORMS[tileData[5]];
                            graphics.drawRegion(this.tileImages[tileData[0]], tileData[1], tileData[2], tileData[3], tileData[4], transformIndex, tileWidth2, tileHeight, 20);
                            tileWidth2 += 16;
                            tileHeight += 8;
                        }
                    }
                    ++column;
                }
                ++startX;
            }
            return;
        }
        this.bufferGraphics.setColor(this.background);
        startX = 0;
        // Full repaint on first use, after invalidate, or whenever the last recorded offset
        // happens to be (0, 0).
        if (this.lastX == 0 && this.lastY == 0 || this.dirty) {
            this.bufferGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
            startY = 0;
            while (startY < this.rows) {
                // Same placement as above, shifted by (32, 16) to match the buffer being drawn at
                // (-32, -16).
                destX = offsetX - 16 * (startY + 1) + 32;
                if ((destY = offsetY + 8 * (startY - 1) + 16) >= TileMap.bufferHeight) {
                    break;
                }
                transformIndex2 = 0;
                while (transformIndex2 < this.columns && destX < TileMap.bufferWidth) {
                    if (destX <= -32 || destY <= -16 || destY >= TileMap.bufferHeight) {
                        destX += 16;
                        destY += 8;
                    } else {
                        if ((tileIndex = this.cells[startY][transformIndex2]) <= 0) {
                            destX += 16;
                            destY += 8;
                        } else {
                            tileData = this.tileIndex[this.tileInfo[tileIndex - 1 << 1]];
                            transformIndex = Sprite.TRANSFORMS[tileData[5]];
                            this.bufferGraphics.drawRegion(this.tileImages[tileData[0]], tileData[1], tileData[2], tileData[3], tileData[4], transformIndex, destX, destY, 20);
                            destX += 16;
                            destY += 8;
                        }
                    }
                    ++transformIndex2;
                }
                ++startY;
            }
            // Clearing dirty lets the offset be recorded below, so the next call can scroll
            // instead of repainting.
            this.dirty = false;
        } else {
            relX = offsetX - this.lastX;
            relY = offsetY - this.lastY;
            if (relX == 0 && relY == 0) {
                // No movement: the cached image is shown as it is.
                graphics.drawImage(this.buffer, -32, -16, 20);
                if (!this.dirty) {
                    this.lastX = offsetX;
                    this.lastY = offsetY;
                }
                return;
            }
            absRelX = relX;
            if (relX < 0) {
                absRelX = -relX;
            }
            absRelY = relY;
            if (relY < 0) {
                absRelY = -relY;
            }
            // shift the cached image and clear the newly exposed strips
            this.bufferGraphics.copyArea(relX > 0 ? 0 : -relX, relY > 0 ? 0 : -relY, TileMap.bufferWidth - absRelX, TileMap.bufferHeight - absRelY, relX < 0 ? 0 : relX, relY < 0 ? 0 : relY, 20);
            // For relX 16 the copy moves 288 columns from x 0 to x 16, and the strip from x 0 to
            // 16 is cleared; a negative delta copies from the right and clears the right strip
            // instead.
            this.bufferGraphics.fillRect(relX > 0 ? 0 : TileMap.bufferWidth - absRelX, 0, absRelX, TileMap.bufferHeight);
            this.bufferGraphics.fillRect(0, relY > 0 ? 0 : TileMap.bufferHeight - absRelY, TileMap.bufferWidth, absRelY);
            startX = 0;
            while (startX < this.rows) {
                viewWidth2 = offsetX - 16 * (startX + 1) + 32;
                if ((tileWidth = offsetY + 8 * (startX - 1) + 16) >= TileMap.bufferHeight) {
                    break;
                }
                int column = 0;
                while (column < this.columns && viewWidth2 < TileMap.bufferWidth) {
                    if (viewWidth2 <= -32 || tileWidth <= -16 || tileWidth >= TileMap.bufferHeight) {
                        viewWidth2 += 16;
                        tileWidth += 8;
                    } else {
                        if ((tileIndex = this.cells[startX][column]) > 0) {
                            tileData = this.tileIndex[this.tileInfo[tileIndex - 1 << 1]];
                            transformIndex = Sprite.TRANSFORMS[tileData[5]];
                            dirtyFlag = false;
                            // A tile counts as exposed only when its x is exactly 0 (delta right)
                            // or 272 (delta left), or its y is exactly 0 or 352 for vertical
                            // deltas; all other tiles keep their copied pixels.
                            if (relX != 0 && viewWidth2 == (relX > 0 ? 0 : TileMap.bufferWidth - 32)) {
                                dirtyFlag = true;
                            } else if (relY != 0 && tileWidth == (relY > 0 ? 0 : TileMap.bufferHeight - 16)) {
                                dirtyFlag = true;
                            }
                            // only tiles lying on the exposed edge are redrawn
                            if (dirtyFlag) {
                                this.bufferGraphics.drawRegion(this.tileImages[tileData[0]], tileData[1], tileData[2], tileData[3], tileData[4], transformIndex, viewWidth2, tileWidth, 20);
                            }
                        }
                        viewWidth2 += 16;
                        tileWidth += 8;
                    }
                    ++column;
                }
                ++startX;
            }
        }
        graphics.drawImage(this.buffer, -32, -16, 20);
        // The offset is recorded only while dirty is clear, so a pending invalidate still leads to
        // a full repaint.
        if (!this.dirty) {
            this.lastX = offsetX;
            this.lastY = offsetY;
        }
    }

    /*
     * The other names the callers use.
     */
    public final void refresh() { invalidate(); }
}
