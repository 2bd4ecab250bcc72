/*
 * Plays sprite animations built from image regions: each frame is a list of (region index, x
 * offset, y offset) triples, and each region names an image and a source rectangle. The
 * constructors read the images, regions, sequences and flags from a resource file or from a
 * caller's stream and fill the shared arrays. A caller calls advance() once per tick and draw() to
 * paint; the drawn frame is the tick count shifted right by a value taken from the flags. draw()
 * and isFinished() only look at sequence 0, while drawFrame() can paint any sequence and frame
 * directly.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	private Image[] images;
	/**
	 * Indexed as [sequence][frame][value]; each frame holds consecutive triples of region index, x
	 * offset and y offset, which drawFrame adds to the draw position.
	 */
	private short[][][] sequences;
	/**
	 * Each row is image index, source x, source y, width, height, and, when present, a flip code
	 * at index 5 that selects the drawRegion transform.
	 */
	private short[][] regions;
	private String name;
	public int x;
	public int y;
	public int speed;
	/**
	 * Counts ticks rather than frames; the frame shown is frameIndex >> shift, and draw() resets
	 * it to 0 once that passes the end of sequence 0.
	 */
	private short frameIndex;
	/**
	 * Only the low four bits are used here, through computeShift, and they set the shift.
	 */
	private int flags;
	private int shift;
	private int loopCount;
	private long lastTime;
	// maps a region's flip code to the drawRegion transform
	private static short[] frameOrder = { 0, 6, 3, 5, 2, 1, 7, 4 };

	public Animation(String name, short[][] regions, short[][][] sequences,
			Image[] images, int flags) {
		this.name = name;
		this.regions = regions;
		this.sequences = sequences;
		this.images = images;
		this.flags = flags;
		this.loopCount = 0;
		this.setShift(this.computeShift((byte) 0));
	}

	/**
	 * Reads a one-byte image count and skips one UTF string per image, but loads every image from
	 * the same path "/" + name2.
	 */
	public Animation(String name, String fileName, String name2) {
		DataInputStream dataInputStream = new DataInputStream(
				ResManager.openResource(new StringBuffer("/").append(fileName)
						.toString()));
		try {
			try {
				byte b1 = dataInputStream.readByte();
				this.images = new Image[b1];
				for (int i = 0; i < b1; ++i) {
					dataInputStream.readUTF();
					this.images[i] = Image.createImage(new StringBuffer("/")
							.append(name2).toString());
				}
			} catch (Exception exception) {
				new StringBuffer("动画图片 ")
						.append(dataInputStream.available()).toString();
			}
			// Reached even if an image failed to load, so parsing of regions, sequences and flags
			// goes on from wherever the stream stopped.
			this.name = name;
			this.regions = readRegions(dataInputStream);
			this.sequences = readSequences(dataInputStream);
			this.flags = dataInputStream.readInt();
			this.setShift(this.computeShift((byte) 0));
			this.loopCount = 0;
		} catch (Exception exception) {
			new StringBuffer("Animation 初始化错误").append(fileName).toString();
		} finally {
			try {
				dataInputStream.close();
				// Runs whether parsing succeeded or not, unless close() throws first, so the
				// loader is told once for each attempted file.
				MainMIDlet.onResourceLoaded();
			} catch (Exception exception) {
			}
		}
	}

	public Animation(String name, String fileName) {
		// A leading slash is kept as given; otherwise one is added, so "a.bin" and "/a.bin" open
		// the same resource.
		DataInputStream dataInputStream = new DataInputStream(
				ResManager.openResource(fileName.startsWith("/") ? fileName
						: new StringBuffer("/").append(fileName).toString()));
		try {
			try {
				byte b = dataInputStream.readByte();
				this.images = new Image[b];
				for (int i = 0; i < b; ++i) {
					// Each image record starts with an int that is read and discarded before the
					// PNG data.
					dataInputStream.readInt();
					this.images[i] = ResManager.readPngImage(dataInputStream);
				}
			} catch (Exception exception) {
				new StringBuffer("动画图片").append(dataInputStream.available())
						.toString();
			}
			this.name = name;
			this.regions = readRegions(dataInputStream);
			this.sequences = readSequences(dataInputStream);
			this.flags = dataInputStream.readInt();
			this.setShift(this.computeShift((byte) 0));
			this.loopCount = 0;
		} catch (Exception exception) {
			new StringBuffer("Animation 初始化错误").append(fileName).toString();
		} finally {
			try {
				dataInputStream.close();
				MainMIDlet.onResourceLoaded();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * The caller owns the stream: it is not closed here and MainMIDlet is not notified. On any
	 * read error the exception is swallowed and fields that were not reached stay null.
	 */
	public Animation(DataInputStream dataInputStream) {
		try {
			byte b = dataInputStream.readByte();
			this.images = new Image[b];
			for (int i = 0; i < b; ++i) {
				dataInputStream.readInt();
				this.images[i] = ResManager.readPngImage(dataInputStream);
			}
			this.name = "";
			this.regions = readRegions(dataInputStream);
			this.sequences = readSequences(dataInputStream);
			this.flags = dataInputStream.readInt();
			this.setShift(this.computeShift((byte) 0));
			this.loopCount = 0;
		} catch (Exception exception) {
		}
	}

	/**
	 * The new instance shares all arrays but starts at frame 0 with position and speed reset.
	 */
	public final Animation copy() {
		return new Animation(this.name, this.regions, this.sequences,
				this.images, this.flags);
	}

	/*
	 * The other names the callers use.
	 */
	public final void nextFrame() { advance(); }
	public final void update() { advance(); }
	public final boolean isDone() { return isFinished(); }
	public final int getFrameHeight() { return getHeight(); }
	public final void drawAt(Graphics graphics, int x, int y) { draw(graphics, x, y); }

	/**
	 * Only counts a tick; lastTime is cleared but not compared against anything here.
	 */
	public final void advance() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis >= 0L) {
			this.lastTime = 0L;
			++this.frameIndex;
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		try {
			short[][] sequence = this.sequences[0];
			// With shift 1 and a sequence of 3 frames, frameIndex 0..5 shows frames 0,0,1,1,2,2,
			// and at 6 (6>>1 = 3) it wraps to 0.
			if ((this.frameIndex >> this.shift) >= sequence.length) {
				this.frameIndex = 0;
			}
			this.drawFrame(graphics, x, y, 0, this.frameIndex >> this.shift);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * An out-of-range frameNumber falls back to frame 0; sequenceNumber is not checked, so it must
	 * be a valid index.
	 */
	public final void drawFrame(Graphics graphics, int x, int y,
			int sequenceNumber, int frameNumber) {
		short[][] sequence = this.sequences[sequenceNumber];
		if (frameNumber >= sequence.length || frameNumber < 0) {
			frameNumber = 0;
		}
		short[] frames = sequence[frameNumber];
		// Values beyond the last full triple are ignored, e.g. a frame of 7 shorts draws 2 parts.
		int length = frames.length / 3;
		for (int part = 0; part < length; part++) {
			short[] region = this.regions[frames[part * 3 + 0]];
			int xPos = x + frames[part * 3 + 1];
			int yPos = y + frames[part * 3 + 2];
			short spriteIndex = 0;
			if (region.length > 5) {
				spriteIndex = frameOrder[region[5]];
			}
			// A region whose image is null (for example one that failed to load) is skipped and
			// the other parts are still drawn.
			if (this.images[region[0]] != null) {
				if (region.length > 5) {
					// Codes 6, 1 and 7 move the anchor point by half the width-height difference;
					// codes 1 and 7 share one offset and 6 uses the mirrored x offset.
					switch (region[5]) {
					case 6:
						// For width 20 and height 10, code 6 draws at (x - 10 + 5, y + 10 - 5) =
						// (x - 5, y + 5) relative to the frame offset.
						graphics.drawRegion(this.images[region[0]], region[1],
								region[2], region[3], region[4], spriteIndex,
								xPos - region[3] / 2 + region[4] / 2, yPos
										+ region[3] / 2 - region[4] / 2, 3);
						break;
					case 1:
					case 7:
						graphics.drawRegion(this.images[region[0]], region[1],
								region[2], region[3], region[4], spriteIndex,
								xPos + region[3] / 2 - region[4] / 2, yPos
										+ region[3] / 2 - region[4] / 2, 3);
						break;
					default:
						graphics.drawRegion(this.images[region[0]], region[1],
								region[2], region[3], region[4], spriteIndex,
								xPos, yPos, 3);
						break;
					}
				} else {
					// Anchor 3 is Graphics.HCENTER | VCENTER, so the offset gives the region's
					// centre, not its top-left corner.
					graphics.drawRegion(this.images[region[0]], region[1],
							region[2], region[3], region[4], spriteIndex, xPos,
							yPos, 3);
				}
			}
		}
	}

	/**
	 * True as soon as the last frame of sequence 0 is shown, before draw() wraps the counter; a
	 * one-frame sequence is always finished.
	 */
	public final boolean isFinished() {
		short[][] sequence = this.sequences[0];
		if ((this.frameIndex >> this.shift) >= sequence.length - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Measures the span along the third value of each triple (the offset drawFrame adds to y)
	 * across every frame of every sequence; both bounds start at 0, so the origin is always inside
	 * the span.
	 */
	public final int getWidth() {
		int minOffset = 0;
		int maxOffset = 0;
		int extent = 0;
		Vector starts = new Vector();
		Vector ends = new Vector();
		for (int count = this.sequences.length, seq = 0; seq < count; seq++) {
			short[][] sequence = this.sequences[seq];
			for (int frame = 0; frame < sequence.length; frame++) {
				for (int part = 0; part < sequence[frame].length / 3; part++) {
					starts.addElement(new Integer(sequence[frame][part * 3
							+ 2]));
					int size;
					// Reads index 5 of every region used, so regions here need a flip code; codes
					// 1 and 3 take region[3] as the size, every other code takes region[4].
					switch (this.regions[sequence[frame][part * 3
							+ 0]][5]) {
					case 1:
					case 3:
						size = this.regions[sequence[frame][part * 3
								+ 0]][3];
						break;
					default:
						size = this.regions[sequence[frame][part * 3
								+ 0]][4];
					}
					ends.addElement(new Integer(sequence[frame][part * 3
							+ 2]
							+ size));
				}
			}
		}
		int startCount = starts.size();
		for (int n = 0; n < startCount; n++) {
			if (minOffset > ((Integer) starts.elementAt(n)).intValue()) {
				minOffset = ((Integer) starts.elementAt(n)).intValue();
			}
		}
		int endCount = ends.size();
		for (int n = 0; n < endCount; n++) {
			if (maxOffset < ((Integer) ends.elementAt(n)).intValue()) {
				maxOffset = ((Integer) ends.elementAt(n)).intValue();
			}
		}
		// Offsets -8 and 4 with sizes 10 give min -8 and max 14, so the result is 22.
		extent = Math.abs(maxOffset - minOffset);
		return extent;
	}

	/**
	 * Same pass as getWidth but along the second value of each triple (the x offset), with the
	 * region[3]/region[4] choice swapped.
	 */
	public final int getHeight() {
		int minOffset = 0;
		int maxOffset = 0;
		int extent = 0;
		Vector starts = new Vector();
		Vector ends = new Vector();
		for (int count = this.sequences.length, seq = 0; seq < count; seq++) {
			short[][] sequence = this.sequences[seq];
			for (int frame = 0; frame < sequence.length; frame++) {
				for (int part = 0; part < sequence[frame].length / 3; part++) {
					starts.addElement(new Integer(sequence[frame][part * 3
							+ 1]));
					int size;
					switch (this.regions[sequence[frame][part * 3
							+ 0]][5]) {
					case 1:
					case 3:
						size = this.regions[sequence[frame][part * 3
								+ 0]][4];
						break;
					default:
						size = this.regions[sequence[frame][part * 3
								+ 0]][3];
					}
					ends.addElement(new Integer(sequence[frame][part * 3
							+ 1]
							+ size));
				}
			}
		}
		int startCount = starts.size();
		for (int n = 0; n < startCount; n++) {
			if (minOffset > ((Integer) starts.elementAt(n)).intValue()) {
				minOffset = ((Integer) starts.elementAt(n)).intValue();
			}
		}
		int endCount = ends.size();
		for (int n = 0; n < endCount; n++) {
			if (maxOffset < ((Integer) ends.elementAt(n)).intValue()) {
				maxOffset = ((Integer) ends.elementAt(n)).intValue();
			}
		}
		extent = Math.abs(maxOffset - minOffset);
		return extent;
	}

	/**
	 * The argument is ignored; the result is flags & 0xf, so it ranges 0 to 15.
	 */
	private byte computeShift(byte value) {
		return (byte) (this.flags & 0xf);
	}

	private void setShift(byte b) {
		// A flag value of 2 gives shift 1, so each frame lasts two ticks; a value of 1 gives shift
		// 0, one tick per frame.
		this.shift = (byte) (b - 1);
	}

	/**
	 * Every count (sequences, frames, shorts per frame) is one signed byte, so each level holds at
	 * most 127 entries and the frames may differ in length.
	 */
	private static short[][][] readSequences(DataInputStream input)
			throws IOException {
		short[][][] sequences = new short[input.readByte()][][];
		for (int i = 0; i < sequences.length; i++) {
			sequences[i] = new short[input.readByte()][];
			for (int j = 0; j < sequences[i].length; j++) {
				sequences[i][j] = new short[input.readByte()];
				for (int k = 0; k < sequences[i][j].length; k++) {
					sequences[i][j][k] = input.readShort();
				}
			}
		}
		return sequences;
	}

	private static short[][] readRegions(DataInputStream input)
			throws IOException {
		// Java evaluates the dimensions left to right, so the row count is read before the per-row
		// length; every region therefore has the same number of shorts.
		short[][] regions = new short[input.readByte()][input.readByte()];
		for (int i = 0; i < regions.length; i++) {
			for (int j = 0; j < regions[i].length; j++) {
				regions[i][j] = input.readShort();
			}
		}
		return regions;
	}
}
