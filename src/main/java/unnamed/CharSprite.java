/*
 * Animated character sprite that walks step by step toward a target position (layer, depth),
 * optionally through a list of path nodes, and draws itself from piece-based frame tables. move or
 * setPath set the target, and each tick call advances the grid position, facing, walk state and
 * frame counter by one step. render then picks a frame row from state and direction and draws the
 * body pieces, with optional weapon, attachment, headwear, top, rear and effect animations layered
 * before or after it. The cursors and placeholder image are static and shared by every instance.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharSprite extends Sprite
{
	/**
	 * Pixels moved per step on each axis: 4 by default, otherwise derived from bits in the
	 * constructor; diagonal ticks use half of it unless fast is set.
	 */
	private byte stepY;
	private byte stepX;
	/**
	 * Facing as move and tick apply it: 0 up-right, 1 up, 2 up-left, 3 left, 4 down-left, 5 down,
	 * 6 down-right, 7 right, where up means smaller gridY.
	 */
	byte dir;
	/**
	 * Selects the row group through stateFrame; tick switches between 0 while standing and 1 while
	 * walking, and leaves other values alone while standing.
	 */
	public byte state;
	/**
	 * Counts ticks; the picture shown is frameIndex >> frame, so with frame 1 the indices 0 and 1
	 * both show picture 0.
	 */
	public short frameIndex;
	/**
	 * Path nodes hold map cells in [0] and [1] and are walked from the last entry toward the
	 * first; pathIndex is the node currently targeted.
	 */
	private int[][] path;
	private int pathIndex;
	/**
	 * Each piece is image index, source x, source y, width, height and an optional transform index
	 * at [5].
	 */
	public short[][] pieces;
	public Image[] images;
	/**
	 * Frames per row; each frame is a flat list of triples (piece index, x offset, y offset)
	 * relative to the anchor.
	 */
	public short[][][] frameData;
	/**
	 * When set, diagonal ticks move a full step on each axis instead of half.
	 */
	public boolean fast;
	private int actionOffsetX;
	private int actionOffsetY;
	/**
	 * Attachment offsets indexed by layer2 (0 to 8) and direction (0 to 7), each an x,y pair.
	 */
	private static int[][][] offsetTable;
	/**
	 * Vertical shift for the main sprite, overlay, attachment and rear sprite; when 0, the top
	 * sprite is drawn instead of the rear sprite.
	 */
	public int bodyOffset;
	public static final int[] bodyOffsets;
	public int altOffsetY;
	public static final int[] altOffsets;
	private int nameOffset;
	public int typeIndex;
	public int bottomOffset;
	public String label;
	boolean visible2;
	private int effect;
	/**
	 * Frame rows per state group; row = stateFrame[state] * columns + dirFrame[dir].
	 */
	private byte columns;
	private static Cursor effectSprite;
	/**
	 * Maps the 8 directions to 4 columns, pairing 0-1, 2-3, 4-5 and 6-7.
	 */
	public byte[] dirFrame;
	public byte[] stateFrame;
	private static Cursor bubbleSprite;
	private boolean locked;
	private Animation overlay;
	private Animation mainSprite;
	/**
	 * Draw order of mainSprite: with more than one column, 0 draws it before the body except in
	 * column 0 and 1 except in column 2, where it is drawn after the body; other values never draw
	 * it.
	 */
	int mode;
	/**
	 * Row of offsetTable used to place attachSprite.
	 */
	public int layer2;
	private Animation effectLayer;
	private Animation topSprite;
	public Animation rearSprite;
	private Animation attachSprite;
	private static Image frameImage;
	/**
	 * Set when the sprite has been refreshed from the server.
	 */
	public boolean dirty;
	
	/**
	 * Leaves pieces, frameData and images null, so setFrames is needed before render or
	 * isAnimationDone can work.
	 */
	public CharSprite() {
		this.nameOffset = 3;
		this.bodyOffset = 0;
		this.altOffsetY = 0;
		this.actionOffsetY = 0;
		this.actionOffsetX = 0;
		this.visible2 = true;
		this.effect = -1;
		this.columns = 4;
		this.dirFrame = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3 };
		this.stateFrame = new byte[] { 0, 1, 2 };
		this.locked = false;
		this.stepY = 4;
		this.stepX = this.stepY;
	}
	
	public CharSprite(final String name, final short[][] pieces, final short[][][] frameData, final Image[] images, final int bits) {
		this.nameOffset = 3;
		this.bodyOffset = 0;
		this.altOffsetY = 0;
		this.actionOffsetY = 0;
		this.actionOffsetX = 0;
		this.visible2 = true;
		this.effect = -1;
		this.columns = 4;
		this.dirFrame = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3 };
		this.stateFrame = new byte[] { 0, 1, 2 };
		this.locked = false;
		this.stepY = 4;
		this.stepX = this.stepY;
		// Text before the first underscore becomes name and the rest label, so "a_b_c" gives name
		// "a" and label "b_c".
		if (name.indexOf("_") != -1) {
			this.name = name.substring(0, name.indexOf("_"));
			this.label = name.substring(name.indexOf("_") + 1, name.length());
		}
		else {
			this.name = name;
		}
		this.frameData = frameData;
		this.pieces = pieces;
		this.images = images;
		this.bits = bits;
		// Speed is getBits(2) shifted right by 2, and the step is 2 to the power of speed, or 0
		// for speed 0: speed 3 gives 1 << 2 = 4, doubled to 8.
		final byte speed = (byte)(this.getBits((byte)2) >> 2);
		this.stepY = (byte)(((speed == 0) ? 0 : (byte)(1 << speed - 1)) << 1);
		this.stepX = this.stepY;
		this.setFrame(this.getBits((byte)0));
		// Multiples of these (32 pixels across, 16 pixels down) bound how far tick lets the sprite
		// drift from its shadow before the shadow is moved.
		this.reserved1 = this.getBits((byte)3);
		this.reserved2 = this.getBits((byte)4);
		// Needs pieces and frameData assigned above, since it reads frameData[0][0].
		this.bottomOffset = this.computeBottomOffset();
	}
	
	/**
	 * The copy shares the piece, frame, image and mapping arrays with this sprite; its position
	 * and walk target are not copied (copyPosition does that).
	 */
	public final CharSprite copy() {
		final CharSprite copy = new CharSprite(this.name, this.pieces, this.frameData, this.images, this.bits);
		copy.columns = this.columns;
		copy.dirFrame = this.dirFrame;
		copy.stateFrame = this.stateFrame;
		copy.locked = this.locked;
		copy.copyFrom(this);
		copy.bottomOffset = this.bottomOffset;
		return copy;
	}
	
	public final void setDirection(final byte dir) {
		this.dir = dir;
	}
	
	public final void setColumns(final byte columns) {
		this.columns = columns;
	}
	
	/**
	 * Restarting the counter starts the new state's animation at its first picture.
	 */
	public final void setState(final byte state) {
		this.state = state;
		this.frameIndex = 0;
	}
	
	/**
	 * Pinning target and previous position to the current grid point makes the next tick find no
	 * distance left, so the sprite stands still.
	 */
	public final void reset() {
		this.layer = this.gridX;
		this.depth = this.gridY;
		this.prevX = this.gridX;
		this.prevY = this.gridY;
		this.state = 0;
		this.frameIndex = 0;
	}
	
	public final void moveTo(final int n, final int n2, final int n3) {
		this.setLayer(n, n2, n3);
	}
	
	/**
	 * Computes the point one step from the grid position in direction dir; an unknown dir leaves
	 * it unchanged. With delayUpdate it only records the facing and the point in prevX/prevY;
	 * otherwise the point becomes the walk target and the facing is kept.
	 */
	protected final void move(final byte dir, final boolean delayUpdate) {
		int prevX = this.gridX;
		int prevY = this.gridY;
		switch (dir) {
			case 0: {
				prevX += this.stepX;
				prevY -= this.stepY;
				break;
			}
			case 1: {
				prevY -= this.stepY;
				break;
			}
			case 2: {
				prevX -= this.stepX;
				prevY -= this.stepY;
				break;
			}
			case 3: {
				prevX -= this.stepX;
				break;
			}
			case 4: {
				prevX -= this.stepX;
				prevY += this.stepY;
				break;
			}
			case 5: {
				prevY += this.stepY;
				break;
			}
			case 6: {
				prevX += this.stepX;
				prevY += this.stepY;
				break;
			}
			case 7: {
				prevX += this.stepX;
				break;
			}
		}
		if (delayUpdate) {
			this.dir = dir;
			this.prevX = prevX;
			this.prevY = prevY;
			return;
		}
		this.layer = prevX;
		this.depth = prevY;
	}
	
	/**
	 * Moves one step toward (layer, depth): diagonal distance moves half a step on each axis
	 * unless fast, straight distance a full step. With b true only the next position is stored in
	 * prevX/prevY and nothing else changes. Always returns true.
	 */
	public final boolean tick(final boolean b) {
		final int n = this.layer - this.gridX;
		final int n2 = this.depth - this.gridY;
		int dir = this.dir;
		int gridX = 0;
		int gridY = 0;
		if (n > 0 && n2 < 0) {
			dir = 0;
			gridX = (this.fast ? this.stepX : (this.stepX >> 1));
			gridY = (this.fast ? (-this.stepY) : (-(this.stepY >> 1)));
		}
		else if (n < 0 && n2 > 0) {
			dir = 4;
			gridX = (this.fast ? (-this.stepX) : (-(this.stepX >> 1)));
			gridY = (this.fast ? this.stepY : (this.stepY >> 1));
		}
		else if (n < 0 && n2 < 0) {
			dir = 2;
			gridX = (this.fast ? (-this.stepX) : (-(this.stepX >> 1)));
			gridY = (this.fast ? (-this.stepY) : (-(this.stepY >> 1)));
		}
		else if (n > 0 && n2 > 0) {
			dir = 6;
			gridX = (this.fast ? this.stepX : (this.stepX >> 1));
			gridY = (this.fast ? this.stepY : (this.stepY >> 1));
		}
		else if (n2 < 0) {
			dir = 1;
			gridX = 0;
			gridY = -this.stepY;
		}
		else if (n2 > 0) {
			dir = 5;
			gridX = 0;
			gridY = this.stepY;
		}
		else if (n < 0) {
			dir = 3;
			gridX = -this.stepX;
			gridY = 0;
		}
		else if (n > 0) {
			dir = 7;
			gridX = this.stepX;
			gridY = 0;
		}
		gridX += this.gridX;
		gridY += this.gridY;
		if (b) {
			this.prevX = gridX;
			this.prevY = gridY;
		}
		else {
			// Wraps to 0 at the short maximum instead of overflowing.
			this.frameIndex = (short)((this.frameIndex < 32767) ? (this.frameIndex + 1) : 0);
			// The shadow moves to the position before this step once the step would leave the
			// 32*reserved1 by 16*reserved2 box around it.
			if (Math.abs(gridX - this.shadowX) > 32 * this.reserved1 || Math.abs(gridY - this.shadowY) > 16 * this.reserved2) {
				this.setShadow(this.gridX, this.gridY, this.gridZ);
			}
			this.dir = (byte)dir;
			// Snapping prevents overshoot: with stepX 8, gridX 100 and target 104 the step lands
			// on 108, within 4 of the target, so gridX becomes 104.
			this.gridX = ((Math.abs(gridX - this.layer) <= (this.stepX >> 1)) ? this.layer : gridX);
			this.gridY = ((Math.abs(gridY - this.depth) <= (this.stepY >> 1)) ? this.depth : gridY);
			// reached the current path node: head for the next one
			if (this.path != null && this.pathIndex > 0 && this.gridX == Config.toPixelX(this.path[this.pathIndex][0], this.path[this.pathIndex][1]) && this.gridY == Config.toPixelY(this.path[this.pathIndex][0], this.path[this.pathIndex][1])) {
				// Arriving moves to the previous array entry and targets it; because of the
				// pathIndex > 0 test, arrival at entry 0 is not checked again.
				if (--this.pathIndex >= 0) {
					this.setLayerFromPixels(this.path[this.pathIndex][0], this.path[this.pathIndex][1], 0);
				}
				else {
					this.path = null;
				}
			}
			// n and n2 were measured before this step, so the tick that reaches the target still
			// sets state 1 and the following tick returns it to 0.
			if (n == 0 && n2 == 0) {
				if (this.state == 1) {
					this.state = 0;
				}
			}
			else {
				this.state = 1;
			}
		}
		return true;
	}
	
	private void loadOffsets() {
		// An out-of-range weapon row or direction gives zero offsets instead of an index error.
		if (this.layer2 < 0 || this.layer2 > 8 || this.dir < 0 || this.dir > 7) {
			this.actionOffsetX = 0;
			this.actionOffsetY = 0;
			return;
		}
		this.actionOffsetX = CharSprite.offsetTable[this.layer2][this.dir][0];
		this.actionOffsetY = CharSprite.offsetTable[this.layer2][this.dir][1];
	}
	
	public final void render(final Graphics graphics, final int offX, final int offY) {
		try {
			final int x = offX + this.gridX;
			final int y = offY + this.gridY + this.gridZ;
			// Skips sprites whose anchor lies outside -16..256 across and -8..368 down; y already
			// includes gridZ.
			if (x < -16 || x > 256 || y < -8 || y > 368) {
				return;
			}
			if (this.visible2) {
				if (this.effectLayer != null) {
					this.effectLayer.nextFrame();
					this.effectLayer.draw(graphics, x, y);
					if (this.effectLayer.isDone()) {
						this.effectLayer = null;
					}
				}
				if (this.effect != -1) {
					if (CharSprite.effectSprite == null) {
						(CharSprite.effectSprite = new Cursor(ResManager.sceneImages[0], 7, 1)).spacing = 3;
					}
					// The effect frame is drawn at the ground position, without gridZ.
					CharSprite.effectSprite.draw(graphics, this.effect, offX + this.gridX, offY + this.gridY);
				}
				// other named characters are hidden unless the option or view mode allows them
				if (GameFrameCanvas.settingValues[0][5] == 0 && MainMIDlet.canvas.player != null && this.name != null && this.name.length() != 0 && this.getBits((byte)1) == 0 && !this.name.equals(MainMIDlet.canvas.player.sprite.name) && MainMIDlet.canvas.viewMode == 0) {
					return;
				}
				// With bodyOffset 0 the top sprite is drawn; otherwise the rear sprite, and only
				// when a top sprite is also set.
				if (this.bodyOffset == 0) {
					if (this.topSprite != null) {
						this.topSprite.nextFrame();
						this.topSprite.draw(graphics, x, y + this.altOffsetY + this.nameOffset);
					}
				}
				else if (this.topSprite != null && this.rearSprite != null) {
					this.rearSprite.nextFrame();
					this.rearSprite.draw(graphics, x, y + this.bodyOffset);
				}
				// Example: state 1 and dir 5 with 4 columns give row stateFrame[1] * 4 +
				// dirFrame[5] = 1 * 4 + 2 = 6.
				final short[][] frames = this.frameData[this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir]];
				// Loops the animation by restarting the counter once the picture index passes the
				// row's frame count.
				if (this.frameIndex >> this.frame >= frames.length) {
					this.frameIndex = 0;
				}
				// the main sprite is drawn behind the body for some directions and in front for others
				if (this.mainSprite != null) {
					if (this.mode == 0) {
						if (this.dirFrame[this.dir] != 0 || this.columns == 1) {
							this.mainSprite.drawFrame(graphics, x, y + this.bodyOffset, this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir], this.frameIndex >> this.frame);
							if (this.attachSprite != null) {
								this.attachSprite.nextFrame();
								this.loadOffsets();
								this.attachSprite.draw(graphics, x + this.actionOffsetX, y + this.actionOffsetY + this.bodyOffset);
							}
						}
					}
					else if (this.mode == 1 && (this.dirFrame[this.dir] != 2 || this.columns == 1)) {
						this.mainSprite.drawFrame(graphics, x, y + this.bodyOffset, this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir], this.frameIndex >> this.frame);
						if (this.attachSprite != null) {
							this.attachSprite.nextFrame();
							this.loadOffsets();
							this.attachSprite.draw(graphics, x + this.actionOffsetX, y + this.actionOffsetY + this.bodyOffset);
						}
					}
				}
				// Each triple draws one piece centred (anchor 3) at the anchor plus its offset;
				// pieces whose image is null are skipped.
				final short[] parts = frames[this.frameIndex >> this.frame];
				final int count = parts.length / 3;
				for (int k = 0; k < count; k++) {
					final short[] piece = this.pieces[parts[k * 3]];
					final int px = x + parts[k * 3 + 1];
					final int py = y + parts[k * 3 + 2];
					short transform = 0;
					if (piece.length > 5) {
						transform = Sprite.TRANSFORMS[piece[5]];
					}
					if (this.images[piece[0]] != null) {
						if (piece.length > 5) {
							// rotated pieces swap width and height around their centre
							switch (piece[5]) {
								case 1:
								case 7: {
									// Example width 20 and height 10: both x and y move by 10 - 5
									// = 5.
									graphics.drawRegion(this.images[piece[0]], piece[1], piece[2], piece[3], piece[4], transform, px + piece[3] / 2 - piece[4] / 2, py + piece[3] / 2 - piece[4] / 2, 3);
									break;
								}
								case 3:
								case 6: {
									// For the same piece x moves by -5 and y by +5.
									graphics.drawRegion(this.images[piece[0]], piece[1], piece[2], piece[3], piece[4], transform, px - piece[3] / 2 + piece[4] / 2, py + piece[3] / 2 - piece[4] / 2, 3);
									break;
								}
								default: {
									graphics.drawRegion(this.images[piece[0]], piece[1], piece[2], piece[3], piece[4], transform, px, py, 3);
									break;
								}
							}
						}
						else {
							graphics.drawRegion(this.images[piece[0]], piece[1], piece[2], piece[3], piece[4], transform, px, py, 3);
						}
					}
				}
				if (this.overlay != null) {
					// Headwear goes over the body with the same row and picture.
					this.overlay.drawFrame(graphics, x, y + this.bodyOffset, this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir], this.frameIndex >> this.frame);
				}
				if (this.mainSprite == null) {
					return;
				}
				// Second pass draws the main sprite in front of the body for the cases the first
				// pass skipped: mode 1 in column 2, or mode 0 in column 0, both only with more
				// than one column.
				if (this.mode != 0) {
					if (this.mode == 1 && this.dirFrame[this.dir] == 2 && this.columns > 1) {
						this.mainSprite.drawFrame(graphics, x, y + this.bodyOffset, this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir], this.frameIndex >> this.frame);
						if (this.attachSprite != null) {
							this.attachSprite.nextFrame();
							this.loadOffsets();
							this.attachSprite.draw(graphics, x + this.actionOffsetX, y + this.actionOffsetY + this.bodyOffset);
							return;
						}
					}
					return;
				}
				if (this.dirFrame[this.dir] != 0 || this.columns <= 1) {
					return;
				}
				this.mainSprite.drawFrame(graphics, x, y + this.bodyOffset, this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir], this.frameIndex >> this.frame);
				if (this.attachSprite == null) {
					return;
				}
				this.attachSprite.nextFrame();
				this.loadOffsets();
				this.attachSprite.draw(graphics, x + this.actionOffsetX, y + this.actionOffsetY + this.bodyOffset);
			}
			else {
				// Placeholder anchored at horizontal centre and bottom (33), ignoring gridZ.
				graphics.drawImage(CharSprite.frameImage, offX + this.gridX, offY + this.gridY, 33);
			}
		}
		catch (final Exception ex) {
			// drawing errors are ignored
		}
	}
	
	public final boolean isAnimationDone() {
		// Uses the same test render loops on, so it is true once the counter passes the last
		// picture, until render resets the counter.
		return this.frameIndex >> this.frame >= this.frameData[this.stateFrame[this.state] * this.columns + this.dirFrame[this.dir]].length;
	}
	
	/**
	 * Height above the anchor of the first frame of row 0: the lowest piece top (y offset minus
	 * half height), negated and never below 0. A piece at y -20 with height 16 gives -28, so 28.
	 */
	private int computeBottomOffset() {
		final short[] array = this.frameData[0][0];
		int max = 0;
		for (int i = 2; i < array.length; i += 3) {
			if (array[i] - (this.pieces[array[i - 2]][4] >> 1) < max) {
				max = array[i] - (this.pieces[array[i - 2]][4] >> 1);
			}
		}
		return -max;
	}
	
	public final void setPath(final int[][] path) {
		// Null or empty paths are ignored; otherwise the walk starts toward the last entry.
		if (path == null) {
			return;
		}
		if (path.length == 0) {
			return;
		}
		this.pathIndex = (this.path = path).length - 1;
		this.setLayerFromPixels(this.path[this.pathIndex][0], this.path[this.pathIndex][1], 0);
	}
	
	/**
	 * Prepends four rows, row i holding only the first frame of row i + 4; 8 input rows give 12,
	 * with the input at 4 to 11. The inner arrays are shared, not copied.
	 */
	public static final short[][][] padFrames(final short[][][] array) {
		final short[][][] array2 = new short[array.length + 4][][];
		System.arraycopy(array, 0, array2, 4, array.length);
		for (int i = 4; --i >= 0;) {
			array2[i] = new short[1][];
			array2[i][0] = array2[i + 4][0];
		}
		return array2;
	}
	
	public final void showBubble(final boolean b) {
		// Marks the sprite locked and creates the shared bubble cursor on first use.
		this.locked = true;
		if (CharSprite.bubbleSprite == null) {
			(CharSprite.bubbleSprite = new Cursor(ResManager.sceneImages[2], 2, 1)).spacing = 3;
		}
	}
	
	public final void setEffect(final int effect) {
		this.effect = effect;
	}
	
	public final void setHeadwear(final Animation overlay) {
		this.overlay = overlay;
	}
	
	public final void setGlow(final Animation topSprite, final int n) {
		// n 0 sets the top sprite, n 1 the attachment drawn with the main sprite; other values of
		// n are ignored.
		if (n == 0) {
			this.topSprite = topSprite;
		}
		if (n == 1) {
			this.attachSprite = topSprite;
		}
	}
	
	public final void setWeapon(final Animation mainSprite, final int mode, final int layer2) {
		// mode sets the draw order relative to the body and layer2 the offsetTable row for the
		// attachment.
		this.mainSprite = mainSprite;
		this.mode = mode;
		this.layer2 = layer2;
	}
	
	public final void copyFrom(final CharSprite charSprite) {
		// Takes the look of charSprite by reference and recomputes bottomOffset through setFrames.
		this.overlay = charSprite.overlay;
		this.mainSprite = charSprite.mainSprite;
		this.mode = charSprite.mode;
		this.images = charSprite.images;
		this.setFrames(charSprite.pieces, charSprite.frameData, charSprite.images);
		this.stateFrame = charSprite.stateFrame;
		// Array equals compares identity, so only the BODY_PARTS array itself gives 0; otherwise
		// typeIndex 1 to 22 reads the tables (typeIndex 5 gives -24 here and -30 below) and any
		// other index gives -16 and -22.
		this.bodyOffset = (charSprite.pieces.equals(HeroView.BODY_PARTS) ? 0 : ((charSprite.typeIndex < CharSprite.bodyOffsets.length && charSprite.typeIndex > 0) ? CharSprite.bodyOffsets[charSprite.typeIndex] : -16));
		this.altOffsetY = (charSprite.pieces.equals(HeroView.BODY_PARTS) ? 0 : ((charSprite.typeIndex < CharSprite.altOffsets.length && charSprite.typeIndex > 0) ? CharSprite.altOffsets[charSprite.typeIndex] : -22));
		this.effect = charSprite.effect;
	}
	
	public final void setFrames(final short[][] pieces, final short[][][] frameData, final Image[] images) {
		// bottomOffset is recomputed from the new tables, so frameData[0][0] must exist.
		this.pieces = pieces;
		this.frameData = frameData;
		this.images = images;
		this.bottomOffset = this.computeBottomOffset();
	}
	
	public final void playEffect(final Animation effectLayer) {
		// render plays this layer until isDone and then drops it.
		this.effectLayer = effectLayer;
	}
	
	public final void setTopSprite(final Animation topSprite) {
		this.topSprite = topSprite;
	}
	
	public final Animation getTopSprite() {
		return this.topSprite;
	}

	/**
	 * Takes over every position of other: anchor, grid, previous, move target and shadow.
	 */
	public final void copyPosition(final CharSprite other) {
		this.anchorX = other.anchorX;
		this.anchorY = other.anchorY;
		this.gridX = other.gridX;
		this.gridY = other.gridY;
		this.gridZ = other.gridZ;
		this.prevX = other.prevX;
		this.prevY = other.prevY;
		this.setLayer(other.layer, other.depth, 0);
		this.setShadow(other.shadowX, other.shadowY, other.shadowZ);
	}

	/**
	 * false draws the still placeholder image instead of the animated body.
	 */
	public final void setAnimating(final boolean animating) {
		this.visible2 = animating;
	}
	
	static {
		CharSprite.offsetTable = new int[][][] { { { 8, -7 }, { 8, -7 }, { -9, -12 }, { -9, -12 }, { -10, -9 }, { -10, -9 }, { 9, -13 }, { 9, -13 } }, { { 19, -19 }, { 19, -19 }, { -19, -20 }, { -18, -20 }, { -20, -19 }, { -19, -17 }, { 19, -20 }, { 18, -20 } }, { { 21, -24 }, { 21, -24 }, { -20, -26 }, { -20, -25 }, { -20, -25 }, { -20, -24 }, { 21, -24 }, { 20, -26 } }, { { 16, -14 }, { 16, -14 }, { -14, -17 }, { -14, -17 }, { -15, -15 }, { -15, -14 }, { 14, -14 }, { 14, -14 } }, { { 16, -14 }, { 16, -14 }, { -14, -17 }, { -14, -17 }, { -15, -15 }, { -15, -14 }, { 14, -14 }, { 14, -14 } }, { { 19, -18 }, { 19, -18 }, { -18, -21 }, { -17, -20 }, { -18, -18 }, { -18, -18 }, { 15, -20 }, { 18, -23 } }, { { -12, -5 }, { -12, -5 }, { 16, -5 }, { 16, -5 }, { 13, -5 }, { 13, -5 }, { -14, -4 }, { -14, -4 } }, { { -10, -5 }, { -10, -5 }, { 15, -6 }, { 15, -6 }, { 12, -6 }, { 12, -6 }, { -12, -6 }, { -12, -6 } }, { { -8, -7 }, { -8, -7 }, { 15, -9 }, { 15, -9 }, { 15, -8 }, { 15, -8 }, { -12, -7 }, { -12, -7 } } };
		bodyOffsets = new int[] { 0, -16, -16, -16, -16, -24, -16, -16, -16, -16, -16, -16, -10, -21, -21, -16, -16, -11, -16, -16, -16, -16, -16 };
		altOffsets = new int[] { 0, -22, -22, -22, -22, -30, -22, -22, -22, -22, -22, -22, -16, -21, -27, -22, -22, -17, -22, -22, -22, -22, -22 };
		// The placeholder image is loaded once when the class initializes.
		CharSprite.frameImage = ResManager.loadPngs(new String[] { "muban" })[0];
	}

	/*
	 * The other names the callers use.
	 */
	public final void paint(final Graphics graphics, final int offX, final int offY) { render(graphics, offX, offY); }
	public final void setAction(final byte state) { setState(state); }
	public final void setPose(final byte columns) { setColumns(columns); }
	public final void setAnchor(final byte columns) { setColumns(columns); }
	public final void setAnimation(final short[][] pieces, final short[][][] frameData, final Image[] images) { setFrames(pieces, frameData, images); }
	public final void refresh(final CharSprite charSprite) { copyFrom(charSprite); }
	public final void copyLook(final CharSprite charSprite) { copyFrom(charSprite); }
	public final CharSprite cloneActor() { return copy(); }
	public final byte getState() { return state; }
	/**
	 * Returns a bit field from getBits, not the walk state.
	 */
	public final byte getState(final byte i) { return getBits(i); }
	public final boolean isBlocked(final int x, final int y, final int depth) { return isAt(x, y, depth); }
	public final void stop() { reset(); }
	/**
	 * Sets the effect frame index, not topSprite.
	 */
	public final void setTopSprite(final int effect) { setEffect(effect); }
	public final void setCurrentEffect(final Animation effect) { playEffect(effect); }
}
