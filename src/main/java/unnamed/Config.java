/*
 * Loads one level from a binary stream and then runs it. Images, part rows, tile info, animations,
 * character models, map markers and a grid of packed cell words become a TileMap, sprite lists and
 * an occupancy grid occ that records which blocking sprite holds each cell. Tile (col,row) maps to
 * isometric pixel ((col-row)*16, (col+row)*8), and pixelToTileX/Y invert it. Each update call pans
 * the view offset bx,by toward the target x,y, ticks moving sprites and shifts their cell claims,
 * then culls and depth-sorts sprites into sprendr. paint draws the map, marker icons, sprendr and
 * marker labels in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config extends PathFinder {
    public Vector sprites;
    public TileMap tiles;
    private int x, y;
    public int width, height;
    public int bx, by;
    private boolean redraw;
    private Sprite focus;
    public static boolean drawAll=true;
    /**
     * Any read or format error is swallowed, leaving the level only partly built.
     */
    public Config(DataInputStream dis) {
	sprites= new Vector();
	this.movers = new Vector();
	portals = new Vector();
	try {
	    drawAll=true;
	    Image[] img = new Image[dis.readInt()];
	    for(int i=0,j=img.length;i<j;i++) {
		int size;
		// A size of 0 or -1 leaves that image slot null.
		if ((size=dis.readInt())==0||size==-1) continue;
		byte[] data = new byte[size];
		dis.readFully(data);
		img[i] = Image.createImage(data, 0, data.length);
	    }
	    // Row count is read before column count. These rows also become the part rows of every
	    // AnimatedSprite.
	    short tm[][] = new short[dis.readByte()][dis.readByte()];
	    for (int y=0,X=tm.length; y<X; y++) {
		for (int x=0,Y=tm[y].length; x<Y; x++) {
		    tm[y][x] = dis.readShort();
		}
	    }
	    short tit[] = new short[dis.readByte()];
	    for (int n=0,m=tit.length; n<m; n++)
		tit[n] = dis.readShort();
	    // Each animation is an int bit field followed by a count of frames, each a count-prefixed
	    // list of shorts.
	    short ani[][][] = new short[dis.readByte()][][];
	    int eff[] = new int[ani.length];
	    for (int n=0,m=ani.length; n<m; n++) {
		eff[n] = dis.readInt();
		ani[n] = new short[dis.readByte()][];
		for (int x=0, X=ani[n].length; x<X; x++) {
		    ani[n][x] = new short[dis.readByte()];
		    for (int y=0, Y=ani[n][x].length; y<Y; y++) {
			ani[n][x][y] = dis.readShort();
		    }
		}
	    }
	    short spr[][][][] = new short[dis.readByte()][][][];
            int[] sprf = new int[spr.length];
            String[] sprith = new String[spr.length];
	    for (int n=0,N=spr.length; n<N; n++) {
                sprf[n] = dis.readInt();
                sprith[n] = dis.readUTF();
		spr[n] = new short[dis.readByte()][][];
		for (int x=0, X=spr[n].length; x<X; x++) {
		    spr[n][x] = new short[dis.readByte()][];
		    for (int y=0, Y=spr[n][x].length; y<Y; y++) {
			spr[n][x][y] = new short[dis.readByte()];
			for (int z=0,Z=spr[n][x][y].length; z<Z; z++) {
			    spr[n][x][y][z] = dis.readShort();
			}
		    }
		}
	    }
	    // Cells refer to these marker entries by 1-based index, so marker 2 uses o[1] and ol[1].
	    byte[] o = new byte[dis.readByte()];
	    String[] ol = new String[o.length];
	    for (int i=0,j=o.length;i<j;i++) {
		o[i]=dis.readByte();
		ol[i]=dis.readUTF();
	    }
	    // Rows then columns of ints. Markers are unpacked here, and tiles and sprites in
	    // buildLevel.
	    int[][] things = new int[dis.readByte()][dis.readByte()];
	    for (int y=0, Y=things.length; y<Y; y++) {
		for (int x=0,X=things[y].length; x<X; x++) {
		    things[y][x]=dis.readInt();
		    byte l;
		    // top byte: 1-based index of a map marker
		    if ((l=(byte)(things[y][x]>>24)) != 0) {
                        MapMarker me = new MapMarker(l, x, y,o[l-1],ol[l-1]);
		        this.portals.addElement(me);
                    }
                }
	    }
	    buildLevel(1,img, tm, things, tit, ani, spr, sprith, sprf, eff);
	} catch (Exception mm) {
	}
    }
    private void buildLevel(int level,
	Image[] img, short tm[][], int[][] things, short tit[], short ani[][][], short spr[][][][],String[] sprith,int[] sprf, int[] eff) {
	width = things[0].length;
	height = things.length;
	this.occ = new Sprite[height][width];
	this.tiles = new TileMap(width, height, tit, tm, img);
	this.tiles.createBuffer();
	// Models enter movers in stream order, which lets the 1-based index in a cell word's third
	// byte pick one through movers.elementAt(i-1). They start with visible2 false until
	// setObjectImages.
	if (spr != null) {
	    for (int n=0,m=spr.length; n<m; n++) {
		CharSprite model = new CharSprite(sprith[n],tm, spr[n], img, sprf[n]);
		model.visible2=false;
		this.addCharSprite(model);
	    }
	}
	for (int y=0, Y=this.height; y<Y; y++) {
	    for (int x=0, X=this.width; x<X; x++) {
		// low byte: tile code; next bytes: 1-based animated and character sprite indices
		tiles.cells[y][x]=(byte)things[y][x];

		int i;
		if ((i=(byte)(things[y][x]>>8 & 0xFF)) != 0) {
		    AnimatedSprite me = new AnimatedSprite(
			x, y, 0, ani[i - 1], tm, img, eff[i - 1]);
			occupyCells(me);
		} if ((i=(byte)(things[y][x]>>16 & 0xFF)) != 0) {
		    this.moveSprite((CharSprite)this.movers.elementAt(i-1),x,y,0);
		}
	    }
	}
       redraw = true;
    }
public Vector movers;
    public Vector portals;
    /**
     * Scans from the last marker back, so when two share a tile the later one wins. Returns null
     * when none matches.
     */
    public MapMarker swapNodes(int tcol, int trow) {
	for (int i=this.portals.size();--i>=0;) {
	    MapMarker doh = (MapMarker)this.portals.elementAt(i);
	    if (doh.tileCol == tcol && doh.tileRow == trow)
	    return doh;
	}
	return null;
    }
    public synchronized void addCharSprite(CharSprite z) {
	if (!this.movers.contains(z)) this.movers.addElement(z);
    }
    public synchronized void removeMover(CharSprite z) {
	this.movers.removeElement(z);
    }

    /**
     * Removing first clears the cells under the old position, and adding afterwards claims the new
     * ones.
     */
    public synchronized void moveSprite(Sprite h, int tcol, int trow, int levl) {
	this.removeSprite(h);
	h.setLocation(tcol,trow,0);
	this.addSprite(h);
    }
    public synchronized void addSprite(Sprite sprite) {
	// Removing first keeps a re-added sprite from being listed twice or leaving claims at an older
	// spot.
	this.removeSprite(sprite);
	this.occupyCells(sprite);
    }
    private synchronized void occupyCells(Sprite sprite) {
        // A sprite with visible false blocks cells. If its anchor cell is empty, it claims a block
        // reserved1 columns wide and reserved2 rows tall ending at the anchor, skipping cells off
        // the map: anchor (5,5) with 2 and 3 takes columns 4-5 and rows 3-5. If the anchor cell is
        // taken, the sprite is not listed at all.
        if (!sprite.visible && occ[sprite.anchorY][sprite.anchorX] == null) {
            for (int x = sprite.reserved1; --x >= 0; ) {
                for (int y = sprite.reserved2; --y >= 0; ) {
                    int nax = sprite.anchorX - x;
                    int nay = sprite.anchorY - y;
                    if (nax >= 0 && nax < width && nay >= 0 && nay < height) {
                        occ[sprite.anchorY - y][sprite.anchorX - x] = sprite;
                    }
                }
            }
            if (!this.sprites.contains(sprite)) {
                sprites.addElement(sprite);
            }
        } else if (sprite.visible && !this.sprites.contains(sprite)) {
            sprites.addElement(sprite);
        }
    }
public synchronized void removeSprite(Sprite sprite) {
if (!sprite.visible) {
    // Clears the block sized by getBits(3) and getBits(4) under the current anchor, whatever the
    // cells hold.
    for (int x=sprite.getBits((byte) 3); --x>=0;) {
	for (int y=sprite.getBits((byte) 4);--y>=0;) {
	    int nax = sprite.anchorX-x;
	    int nay = sprite.anchorY-y;
	    if (nax >= 0 && nax < width && nay >= 0 && nay < height) {
		   this.occ[sprite.anchorY-y][sprite.anchorX-x]=null;
	    }
	}
    }
}
    this.sprites.removeElement(sprite);
}
    /**
     * Returns the sprite holding the cell, or null when the cell is empty or off the map.
     */
    public final Sprite findOpen(int i, int y) {
	return (i >= 0 && i< this.width && y >= 0 && y < this.height)? occ[y][i] : null;
    }
public void walk(CharSprite sprite, byte dir) {
        steer(sprite, dir);
    }

private int steerTurns;

/**
 * Converts prevX/prevY after move(dx,true) to a tile. If that tile is another, blocked one, it
 * recurses with the neighbouring direction from the switch, so a blocked 0 tries 2, then 4, then
 * 6. A CharSprite in the way ends the attempt, and steerTurns caps nesting at four turns.
 */
public void steer(CharSprite CS, byte dx) {
    CS.move(dx,true);
    int fx = pixelToTileX(CS.prevX, CS.prevY);
    int fy = pixelToTileY(CS.prevX, CS.prevY);
    if (!CS.isAt(fx,fy,0) && !this.isFree(fx,fy)) {
	Sprite obs = this.findOpen(fx, fy);
	if (obs != null && obs instanceof CharSprite) return;
	if (steerTurns >= 4) return;
	steerTurns++;
	switch (dx) {
	case 0:
	    this.steer(CS,(byte)2);
	    break;
	case 1:
	    this.steer(CS,(byte)0);
	    break;
	case 2:
	    this.steer(CS,(byte)4);
	    break;
	case 3:
	    this.steer(CS,(byte)2);
	    break;
	case 4:
	    this.steer(CS,(byte)6);
	    break;
	case 5:
	    this.steer(CS,(byte)4);
	    break;
	case 6:
	    this.steer(CS,(byte)0);
	    break;
	case 7:
	    this.steer(CS,(byte)6);
	    break;
	}
	// Restores the shared counter so the next top-level call starts from the same depth.
	steerTurns--;
    } else CS.move(dx,false);
}
/**
 * A cell is free only when it is on the map, not held by a blocking sprite, and walkable in the
 * tile map.
 */
private boolean isFree(int ts, int y) {
    Sprite occ = this.findOpen(ts,y);
 return (ts >= 0 && ts<this.width && y >= 0 && y < this.height)?
	((occ == null || occ.visible) && this.tiles.isWalkable(ts, y)):false;
    }

    public final void update() {
	// Each call closes the gap between current and target offset by 4 pixels per axis, so bx 100
	// toward x 110 becomes 104. redraw turns true once both match.
	int xt = x-bx;
	int yt = y-by;
	   if (xt>0) this.pan(3);
	    else if (xt<0) this.pan(1);
	    if (yt>0) this.pan(2);
	    else if (yt<0) this.pan(0);
	    if (xt==0&&yt==0) this.redraw=true;
	    boolean stampSelective=true;
	    for (int i = this.sprites.size(); --i>=0;) {
		Sprite ah = ((Sprite)this.sprites.elementAt(i));
		// Animated sprites are skipped. Others tick, and if the tile under prevX/prevY differs
		// from their anchor, is on the map, and is free or the mover does not block, a blocking
		// mover's claim moves there before setAnchor.
		if (!(ah instanceof AnimatedSprite)) {
                    ah.tick(stampSelective);
			Sprite oh = ah;
			int tcol = pixelToTileX(oh.prevX, oh.prevY);
			int trow = pixelToTileY(oh.prevX, oh.prevY);
			Sprite ol = this.findOpen(tcol, trow);
			if (!oh.isAt(tcol,trow,0)) {
			if ((tcol >= 0 && tcol < this.width && trow >= 0 && trow < this.height)
			    && (oh.visible || ol==null || ol.visible)) {

			    if (!oh.visible) {
				occ[trow][tcol] =  oh;
				occ[oh.anchorY][oh.anchorX] = null;
			    }
			    oh.tick(false);
				oh.setAnchor(tcol,trow,0);
			}
			} else oh.tick(false);
                }
	    }
    // A focus overrides panning by snapping the view onto it.
    if (this.focus != null) this.pointAt(focus.gridX,focus.gridY);
	Vector renderList = this.sprites;
	Config display = this;
	Vector list;
	// with a focus, only sprites near it are rendered
	if (display.focus != null) {
	    // Keeps sprites within 120 pixels horizontally and 168 vertically of the focus, the same
	    // half extents pointAt centers on.
	    int minX = display.focus.gridX - 120;
	    int maxX = display.focus.gridX + 120;
	    int minY = display.focus.gridY - 168;
	    int maxY = display.focus.gridY + 168;
	    list = new Vector();
	    for (int i = 0, j = renderList.size(); i < j; i++) {
		Sprite ti = (Sprite) renderList.elementAt(i);
		if (!(ti.gridX + (ti.reserved2 << 4) > minX && ti.gridX - (ti.reserved1 << 4) < maxX
			&& ti.gridY - (ti.reserved1 << 4) > minY && ti.gridY - (ti.reserved1 << 4) < maxY)) continue;
		list.addElement(ti);
	    }
	} else
	    list = renderList;
	this.sprendr = list;
	// paint relies on this order when it stops at the first sprite below the drawing area.
	sortList(this.sprendr);
    }
    private Vector sprendr = new Vector();
    private Sprite[][] occ;
    public final void paint(Graphics g) {
	try {
	this.tiles.drawMap(g,bx,by);
	for (int i2 = this.portals.size(); --i2 >= 0;) {
	    ((MapMarker)this.portals.elementAt(i2)).drawIcon(g,bx,by);
	}
	for (int z = 0, Z = this.sprendr.size(); z < Z; z++) {
	    Sprite SHIT = 
		((Sprite)this.sprendr.elementAt(z));
	    int ty;
	    if ((ty=by+SHIT.gridY) >= -8) {
		if (ty <= 368) {
		    // With drawAll false, character sprites are left out.
		    if (this.drawAll) {
			SHIT.render(g,bx,by);
		    } else
			if (!(SHIT instanceof CharSprite))
			((Sprite)SHIT).render(g, bx, by);
		} else break;
	    }
	}
	for (int i2 = this.portals.size(); --i2 >= 0;)
	    ((MapMarker)this.portals.elementAt(i2)).drawLabel(g,bx,by);
	} catch (Exception em) {
	}
    }
    public final boolean isVisible(Sprite hey) {
	return this.sprites.contains(hey);
    }

    public final void findClosed(int tcol, int trow) {
	// Tile (3,1) maps to pixel (32,32), giving bx 88 and by 136. setTarget then yields the same
	// target, so no panning follows.
	this.pointAt((tcol-trow)<<4,
	    (tcol+trow)<<3);
	this.setTarget(tcol,trow);
    }
    private void pointAt(int nx, int ny) {
	this.bx = 120 - nx;
	this.by = 168 - ny;
	this.x = this.bx;
	this.y = this.by;
    }
    public final void setTarget(int i, int i2) {
	this.x = 120 - ((i - i2) << 4);
	this.y = 168 - ((i + i2) << 3);
	// redraw stays false until update finds the view at the target.
	this.redraw=false;
    }
    public final boolean isRedrawing() {
	return this.redraw;
    }
    /**
     * 0 and 2 move the view offset up and down by 4 pixels, 1 and 3 left and right.
     */
    private void pan(int z) {
	switch (z) {
	case 0: this.by-=4; break;
	case 1: this.bx-=4; break;
	case 2: this.by+=4; break;
	case 3: this.bx+=4; break;
	}
    }
    public void moveSpriteTo(CharSprite c, int x, int y) {
	    c.setPath(this.findPath(c.anchorX, c.anchorY, x, y));
    }
    public final void setFocus(Sprite s) {
	this.focus=s;
	if (s != null && s instanceof CharSprite)
	((CharSprite)s).fast = true;
	this.tiles.lastX = this.tiles.lastY = 0;
    }
    /**
     * Bubble sort into drawing order. Adjacent a,b swap when b lies higher and their horizontal
     * extents do not overlap, or when b's footprint-adjusted y is smaller. Removing index j twice
     * and inserting a then b at j leaves b before a.
     */
    private static void sortList(Vector v) {
	int n = v.size() - 1;
	for (int i = 0; i < n; ++i)
	    for (int j = 0; j < n - i; ++j) {
		Sprite a = (Sprite) v.elementAt(j),
		    b = ((Sprite) v.elementAt(j + 1));
		if (b.gridY < a.gridY) {
		    if (b.gridX-(b.reserved1<<4) > a.gridX+(a.reserved2<<4)
		    || b.gridX+(b.reserved2<<4) < a.gridX-(a.reserved1<<4)) {
			v.removeElementAt(j);
			v.removeElementAt(j);
			v.insertElementAt(a, j);
			v.insertElementAt(b, j);
			continue;
		    }
		}
		if ((b.gridX > a.gridX)?b.gridY-((b.reserved1-1)<<3)<a.gridY-((a.reserved2-1)<<3)
		: b.gridY-((b.reserved2-1)<<3)<a.gridY-((a.reserved1-1)<<3)) {
		    v.removeElementAt(j);
		    v.removeElementAt(j);
		    v.insertElementAt(a, j);
		    v.insertElementAt(b, j);
		}
	    }
    }
    
    public static int toPixelX(int x, int y) {
	// Shift binds looser than minus, so this is (x-y)<<4; tile (3,1) gives 32.
	return x-y << 4;
    }
    public static int toPixelY(int x, int y) {
	return x + y << 3;
    }
    public static int pixelToTileX(int x, int y) {
	// The +16 rounds to the nearest column: pixel (32,32) gives (64+32+16)/32 = 3. Negative
	// numerators return -1 rather than truncating toward zero.
	return (y<<1) + 16 < -x ? -1 : ((y<<1) + x + 16) / 32;
    }
    public static int pixelToTileY(int x, int y) {
	// Pixel (32,32) gives (64-32+16)/32 = 1.
	return (y<<1) + 16 < x ? -1 : ((y<<1) - x + 16) / 32;
    }
    protected final boolean isPassable(int z, int h) {
	return this.isFree(z,h);
    }
/**
 * Replaces only non-null entries by index, then marks every mover visible2.
 */
public void setObjectImages(Image[] newI) {
  if (newI!=null) for (int n = 0; n<newI.length; n++)
	if (newI[n] !=null)
	    this.tiles.tileImages[n] = newI[n];
for (int i = 0;i < this.movers.size(); i++) ((CharSprite)this.movers.elementAt(i)).visible2=true;
}
}
