/*
 * Abstract base for map objects. Subclasses supply tick and render, while this class keeps a
 * logical anchor, several pixel positions, a shadow point, a frame number and a packed bits word.
 * setLocation converts logical coordinates to pixels with Config.toPixelX and toPixelY and fills
 * the positions from them; setPosition writes pixel values directly. TileMap also uses TRANSFORMS
 * to map its stored transform codes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public String name;
    public int anchorX, anchorY;
    private int anchorFlag;
    public int gridX, gridY, gridZ;
    public int prevX, prevY;
    public int layer, depth;
    public int shadowX, shadowY, shadowZ;
    public int bits;
    public boolean visible;
    public int reserved1, reserved2;
    protected byte frame;

    public abstract boolean tick(boolean t);

    public abstract void render(Graphics graphics, int x, int y);

    // maps stored transform codes to drawRegion transform values
    protected final static short[] TRANSFORMS = {0, 6, 3, 5, 2, 1, 7, 4};

    public final void setAnchor(int x, int y, int flag) {
        this.anchorX = x;
        this.anchorY = y;
        this.anchorFlag = flag;
    }

    private void setGrid(int x, int y, int z) {
        this.gridX = x;
        this.gridY = y;
        this.gridZ = z;
    }

    private void setPrev(int x, int y, int z) {
        this.prevX = x;
        this.prevY = y;
    }

    public final void setLayer(int x, int y, int z) {
        this.layer = x;
        this.depth = y;
    }

    protected final void setShadow(int x, int y, int z) {
        this.shadowX = x;
        this.shadowY = y;
        this.shadowZ = z;
    }

    protected final void setLayerFromPixels(int x, int y, int z) {
        this.setLayer(Config.toPixelX(x, y), Config.toPixelY(x, y), 0);
    }

    public final void setLocation(int i, int j, int k) {
        int x = Config.toPixelX(i, j);
        int y = Config.toPixelY(i, j);
        // The anchor keeps the raw coordinates and flag; grid, previous, layer and shadow
        // positions get the converted pixel values, with shadowZ set to 0.
        this.setAnchor(i, j, k);
        this.setGrid(x, y, 0);
        this.setPrev(x, y, 0);
        this.setLayerFromPixels(i, j, k);
        this.setShadow(x, y, 0);
    }

    public final void setPosition(int i, int j, int k) {
        this.setGrid(i, j, 0);
        this.setPrev(i, j, 0);
        this.setLayer(i, j, 0);
    }

    public final void setFrame(byte b) {
        // The stored frame is one less than the argument, so setFrame(1) stores 0.
        this.frame = (byte) (b - 1);
    }

    public final void setVisible(boolean b) {
        this.visible = b;
    }

    /**
     * Field 0 is the low nibble, 1 the next nibble, 2 and 3 the second and third bytes, and 4 the
     * top byte; for 0x12345678 they give 8, 7, 0x56, 0x34 and 0x12. Because of the byte cast,
     * values above 0x7F come back negative. Any other index gives -1.
     */
    public final byte getBits(byte i) {
        byte result = -1;
        switch (i) {
            case 0:
                result = (byte) (this.bits & 0xF);
                break;
            case 1:
                result = (byte) ((this.bits & 0xF0) >> 4);
                break;
            case 2:
                result = (byte) ((this.bits >> 8) & 0xFF);
                break;
            case 3:
                result = (byte) ((this.bits >> 16) & 0xFF);
                break;
            case 4:
                result = (byte) (this.bits >> 24);
                break;
        }
        return result;
    }

    public final boolean isAt(int x, int y, int depth) {
        // Matches only while the anchor flag is 0.
        return x == this.anchorX && y == this.anchorY && anchorFlag == 0;
    }

}
