/*
 * Loads and caches the game's graphics and downloaded data. Jar packs store PNG images as bare
 * chunk bodies without signature, chunk types or CRCs, and readPngImage rebuilds a full PNG from
 * them. Three record stores hold downloaded records: sprites (store 0), image bundles with grid
 * tables (store 1) and animations (store 2). restoreRecords rewrites a whole store from a stream.
 * A loadHeaderN call, or a restore, must fill the matching id table before getSprite, getImage,
 * getGrid or getFireworks can find anything in that store. All state is static, and every cache is
 * keyed by the decimal id string.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Used only through static members; the single instance exists so openResource has a Class to load
 * resources from.
 */
public final class ResManager {

	/**
	 * Loaded in loadAssets and saved in releaseAssets; failures in either are ignored.
	 */
	public static RecordProperties handler = new RecordProperties("THOL", "utf8");
	public static final String objKeyNames[][] = { {"S_show_playerName",
			"S_show_charactor", "S_show_map", "S_show_playerHP",
			"S_show_disturb", "S_show_battle"},

			{"S_connectLogon", "S_net_flux",

			},

			{"S_chat_roll_speed", "S_chat_roll_faction",
					"S_chat_roll_map", "S_chat_roll_school",
					"S_chat_show_speed"},

			

	};
	public static String versionKey = "p_ver";
	public static String serverListKey = "s_list";
	public static String wapKey = "P_wap";
	public static String netKey = "P_net";
	/** The carrier proxy's "host:port" (connection type 代理); unset, its fixed address. */
	public static String proxyKey = "P_proxy";
	public static String latLonKey = "LA_LO";
	public static String listKey = "L_list";
	public static String ipKey = "C_IP";
	public static String phoneKey = "C_Ph";
	public static String jarKey = "djar";
	// 以下是资源文件头。
	private static String recordStoreNames[] = { "THOLF", "THOLH",
			"THOLY", };
	/**
	 * Stays -1 until loadHeader0 reads a header or restoreRecords writes store 0; loadHeader0
	 * returns -1 when store 0 has no header record.
	 */
	public static int recordVersion0 = -1;
	public static int recordVersion1 = -1;
	/**
	 * Position i holds the id of the record stored as RMS record i + 2, because record 1 is the
	 * header.
	 */
	private static int recordIds0[];
	public static int recordIds1[];
	private static int recordIds2[];
	/**
	 * Shared by readRecord and writeRecordStore, so those two calls must not overlap.
	 */
	private static RecordStore openStore = null;
	/**
	 * Holds a store's records only while restoreRecords writes them, then is set to null; the
	 * 10-slot initial arrays are replaced on the first restore.
	 */
	private static byte[][] pendingRecords0 = new byte[10][];
	private static byte[][] pendingRecords1 = new byte[10][];
	public static int recordVersion2 = -1;
	private static byte[][] pendingRecords2 = null;

	// RMS 数据是否被改变。
	public static boolean dirtyFlags[] = { false, false, false, };
	public static Image sceneImages[];
	public static Image faceImages[];
	public static NumberFont textPanel;
	public static Image uiImages[];
	public static Image battleImages[];
	// 道具图标
	public static Image itemIcons[];
	// 缓存网格数据。
	private static Hashtable shortGridCache;
	private static Hashtable shortCubeCache;
	private static Hashtable imageCache;
	public static Hashtable registry = new Hashtable();

	public static void clearRegistry() {
		registry.clear();
	}

	public static void loadAssets() {
		// Scene and UI packs reload on every call, while the face and item-icon packs load only
		// while still null.
		sceneImages = loadPak("/scene.pak", null);
		if (faceImages == null) {
			faceImages = loadPak("/face.pak", null);
		}
		uiImages = loadPak("/J164.pak", null);
		String glyphs = "确定菜单操作是回信取出查看放弃关闭注册重置忘记进入删除充值退返否跳过复交互详情点选择"
				+ "添加更改排序饲养孵化取消创建领奖获飞行区翻页接受聊天常用全部";
		// uiImages must be loaded first, because the text panel is built from image 39 of that
		// pack, with the glyph count and 1 as the Cursor arguments.
		textPanel = new NumberFont(new Cursor(uiImages[39], glyphs.length(), 1), glyphs);
		textPanel.setSize(20);

		int headerWidth = uiImages[2].getWidth();
		int headerHeight = uiImages[2].getHeight();
		int contentWidth = uiImages[3].getWidth();

		try {
			// A missing or unreadable property store is ignored, and the defaults stay in place.
			handler.loadFromRecordStore();
		} catch (Exception l) {
		}

		if (itemIcons == null) {
			itemIcons = loadPak("/itemicon.pak", null);
		}

	}

	public static void releaseAssets() {
		try {
			handler.saveToRecordStore();
		} catch (Exception r) {
		}
	}

	/**
	 * Stream layout is int count (-1 means nothing follows), int store index, int version, then
	 * count pairs of int id and int length plus bytes. An index other than 0–2 still reads all
	 * records but stores nothing.
	 */
	public static void restoreRecords(DataInputStream mydis) throws IOException {
		int temp = mydis.readInt();
		if (temp != -1) {
			if (temp < 0) {
				throw new IOException("record count " + temp);
			}
			// The index and version are read only after the count passes its check; a count of -1
			// consumes just those four bytes.
			int index = mydis.readInt();
			int version = mydis.readInt();
			Vector idList = new Vector();
			Vector dataList = new Vector();
			// Ids and blocks go into Vectors first, so a short stream throws before any static
			// state changes.
			for (int i = 0; i < temp; i++) {
				idList.addElement(new Integer(mydis.readInt()));
				dataList.addElement(readBlock(mydis, mydis.readInt()));
			}
			byte data[][] = new byte[temp][];
			int ids[] = new int[temp];
			for (int i = 0; i < temp; i++) {
				ids[i] = ((Integer) idList.elementAt(i)).intValue();
				data[i] = (byte[]) dataList.elementAt(i);
			}
			switch (index) {
			case 0:
				recordVersion0 = version;
				recordIds0 = ids;
				pendingRecords0 = data;
				// The store is replaced at once; dirtyFlags records a failed write, and the
				// pending array is dropped afterwards either way.
				dirtyFlags[0] = !writeRecordStore(recordStoreNames[0],
						recordVersion0, recordIds0, pendingRecords0);
				pendingRecords0 = null;
				break;
			case 1:
				recordVersion1 = version;
				recordIds1 = ids;
				pendingRecords1 = data;
				dirtyFlags[1] = !writeRecordStore(recordStoreNames[1],
						recordVersion1, recordIds1, pendingRecords1);
				pendingRecords1 = null;
				break;
			case 2:
				recordVersion2 = version;
				recordIds2 = ids;
				pendingRecords2 = data;
				dirtyFlags[2] = !writeRecordStore(recordStoreNames[2],
						recordVersion2, recordIds2, pendingRecords2);
				pendingRecords2 = null;
				break;
			}
		}
	}

	/**
	 * Reads length bytes in pieces of at most 4096, so a corrupt large length hits end-of-stream
	 * before a buffer that large is allocated. Example: 10000 reads 4096, 4096, then 1808.
	 */
	private static byte[] readBlock(DataInputStream in, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("record length " + length);
		}
		int chunk = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte buf[] = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private static boolean writeRecordStore(String name, int version,
			int[] dataIds, byte data[][]) {
		try {
			byte[] temp = null;
			// The header is (ids + 1) × 4 bytes: version at offset 0, then each id at 4, 8, 12…
			// For example, 3 ids give a 16-byte header.
			temp = new byte[(dataIds.length + 1) << 2];
			writeBigEndianInt(temp, 0, version);
			for (int i = 0; i < dataIds.length; i++) {
				writeBigEndianInt(temp, (i + 1) << 2, dataIds[i]);
			}
			try {
				// Deleting first makes the new store number records from 1, so the header becomes
				// record 1 and data i becomes record i + 2, as the lookups expect.
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
			openStore = RecordStore.openRecordStore(name, true);
			try {
				openStore.addRecord(temp, 0, temp.length);
				for (int i = 0; i < data.length; i++) {
					// A -1 id still gets an empty record, so the numbering of later records stays
					// aligned with their position.
					if (dataIds[i] != -1) {
						openStore.addRecord(data[i], 0, data[i].length);
					} else {
						openStore.addRecord(null, 0, 0);
					}
				}
			} finally {
				if (openStore != null)
					openStore.closeRecordStore();
			}
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static int loadHeader0() {
		Object header[];
		try {
			if ((header = readHeaderRecord(recordStoreNames[0])) == null) {
				return -1;
			}
			recordVersion0 = ((Integer) header[0]).intValue();
			recordIds0 = (int[]) header[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When reading the header throws, the exception is printed and the version from before the
		// call is returned unchanged.
		return recordVersion0;
	}

	public static int loadHeader1() {
		Object[] header;
		try {
			if ((header = readHeaderRecord(recordStoreNames[1])) == null) {
				return -1;
			}
			recordVersion1 = ((Integer) header[0]).intValue();
			recordIds1 = (int[]) header[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recordVersion1;
	}

	public static int loadHeader2() {
		Object[] header;
		try {
			if ((header = readHeaderRecord(recordStoreNames[2])) == null) {
				return -1;
			}
			recordVersion2 = ((Integer) header[0]).intValue();
			recordIds2 = (int[]) header[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recordVersion2;
	}

	/**
	 * Returns {Integer version, int[] ids}, or null when record 1 can't be read.
	 */
	private static Object[] readHeaderRecord(String rsname) throws IOException {
		byte data[] = readRecord(rsname, 1);
		if (data == null) {
			return null;
		}
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				data);

		DataInputStream mydis = new DataInputStream(byteArrayInputStream);

		int version = mydis.readInt();
		// Every 4 bytes after the version is one id. For example, a 20-byte header gives 4 ids.
		int[] dataIds = new int[(data.length >> 2) - 1];
		for (int i = 0; i < dataIds.length; i++) {
			dataIds[i] = mydis.readInt();
		}
		mydis.close();
		byteArrayInputStream.close();
		return new Object[] { new Integer(version), dataIds };
	}

	/**
	 * Opens with create enabled, so a missing store is created empty and yields null. A -1 id, an
	 * empty store or any read error also returns null.
	 */
	private static byte[] readRecord(String rsName, int rmsId) {
		byte[] data = null;
		try {
			openStore = RecordStore.openRecordStore(rsName, true);
			if (rmsId != -1) {
				if (openStore != null) {
					if (openStore.getNumRecords() > 0) {
						data = openStore.getRecord(rmsId);
					}
				}
			}
		} catch (Exception r) {

		} finally {
			try {
				openStore.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Returns null when store 1 has no id table. Otherwise a found record is re-read and re-parsed
	 * on every call, and the result comes from imageCache, so an id that isn't in the table
	 * returns only what an earlier load cached under it.
	 */
	public static Image getImage(int index) {

		Image imag = null;
		try {

			if (imageCache == null) {
				imageCache = new Hashtable();
			}

			

			int dataId = 0;
			if (recordIds1 == null) {
				return null;
			}

			for (int i = 0; i < recordIds1.length; i++) {
				if (recordIds1[i] == index) {
					// Found records are numbered from 2 upward, which leaves 0 free as the
					// not-found value.
					dataId = i + 2;
					break;
				}
			}

			if (dataId != 0) {
				byte data[] = readRecord(recordStoreNames[1], dataId);
				if (data != null) {
					parseImageBundle(Integer.toString(index), data);
				}
			}
			imag = (Image) imageCache.get(Integer.toString(index));
		} catch (Exception r) {
			r.printStackTrace();
		}
		return imag;
	}

	/**
	 * Bundle layout is short and int (both skipped), PNG chunk body, byte count of UTF strings
	 * (read and dropped), grid, cube. The image is cached before the tables are parsed, so a
	 * failure partway leaves the image without its grid and cube.
	 */
	private static void parseImageBundle(String cacheKey, byte data[]) {
		try {
			if (imageCache == null) {
				imageCache = new Hashtable();
			}
			if (shortGridCache == null) {
				shortGridCache = new Hashtable();
			}
			if (shortCubeCache == null) {
				shortCubeCache = new Hashtable();
			}

			DataInputStream mydis = new DataInputStream(
					new ByteArrayInputStream(data));
			mydis.readShort();
			int size = mydis.readInt();

			Image image = readPngImage(mydis);
			imageCache.put(cacheKey, image);

			int len = mydis.readByte();
			String characters[] = new String[len];
			for (int i = 0; i < characters.length; i++) {
				characters[i] = mydis.readUTF();
			}
			short grid[][] = readShortGrid(mydis);
			short cube[][][] = readShortCube(mydis);
			shortGridCache.put(cacheKey, grid);
			shortCubeCache.put(cacheKey, cube);
			mydis.close();
		} catch (Exception r) {
			r.printStackTrace();
		}
	}

	/**
	 * Writes v big-endian into four bytes starting at pos; the caller's array must have room for
	 * them.
	 */
	private static void writeBigEndianInt(byte[] temp, int pos, int v) {
		if (temp == null) {
			temp = new byte[pos + 4];
		}
		temp[pos] = (byte) (v >>> 24);
		temp[pos + 1] = (byte) (v >> 16);
		temp[pos + 2] = (byte) (v >> 8);
		temp[pos + 3] = (byte) (v);
	}

	public static void loadBattleImages() {
		battleImages = loadPak("/battle.pak", null);
	}

	public static final void clearGridCache() {
		if (shortGridCache != null) {
			shortGridCache.clear();
		}
		if (shortCubeCache != null) {
			shortCubeCache.clear();
		}
	}

	/**
	 * A cache miss calls loadGrids and then looks again, so the result is null when loading fails.
	 */
	public static short[][] getGrid(int id) {
		if (shortGridCache == null) {
			shortGridCache = new Hashtable();
		}
		short grid[][] = (short[][]) shortGridCache
				.get(Integer.toString(id));
		if (grid == null) {
			loadGrids(id);
			grid = (short[][]) shortGridCache.get(Integer.toString(id));
		}
		return grid;
	}

	public static short[][][] getGrid3(int id) {
		if (shortCubeCache == null) {
			shortCubeCache = new Hashtable();
		}
		short cube[][][] = (short[][][]) shortCubeCache.get(Integer.toString(id));
		if (cube == null) {
			loadGrids(id);
			cube = (short[][][]) shortCubeCache.get(Integer.toString(id));
		}
		return cube;
	}

	/**
	 * Returns true at once when both tables are already cached for the id. Otherwise it loads them
	 * from the jar or from store 1, depending on the id.
	 */
	public static boolean loadGrids(int id) {
		try {
			if (shortGridCache == null) {
				shortGridCache = new Hashtable();
			}
			if (shortCubeCache == null) {
				shortCubeCache = new Hashtable();
			}

			short grid[][] = (short[][]) shortGridCache
					.get(Integer.toString(id));
			short cube[][][] = (short[][][]) shortCubeCache.get(Integer.toString(id));

			if (grid != null && cube != null) {
				return true;
			}

			// Ids at or above CharSprite.bodyOffsets.length come from record store 1 as full image
			// bundles; lower ids come from the jar file "/14_<id>.hrs".
			if (id >= CharSprite.bodyOffsets.length) {
				if (recordIds1 == null) {
					return false;
				}
				int dataId = -1;
				for (int i = 0; i < recordIds1.length; i++) {
					if (recordIds1[i] == id) {
						dataId = i + 2;
						break;
					}
				}
				if (dataId != -1) {
					byte data[] = readRecord(recordStoreNames[1], dataId);
					if (data != null) {
						parseImageBundle(id + "", data);
						return true;
					}
				}
				return false;
			}

			// The jar file has the same layout as a bundle after its image: a string list that is
			// skipped, then grid and cube.
			DataInputStream mydis = new DataInputStream(
					openResource("/14_" + id + ".hrs"));
			String characters[] = new String[mydis.readByte()];
			for (int i = 0; i < characters.length; i++) {
				characters[i] = mydis.readUTF();
			}
			grid = readShortGrid(mydis);
			cube = readShortCube(mydis);
			shortGridCache.put(Integer.toString(id), grid);
			shortCubeCache.put(Integer.toString(id), cube);
			mydis.close();
			return true;
		} catch (Exception r) {

		}
		return false;
	}

	private static short[][][] readShortCube(DataInputStream mydis)
			throws IOException {
		// Each count is a signed byte, so a dimension is at most 127, and a negative count throws
		// NegativeArraySizeException, which callers catch.
		short shortCube[][][] = new short[mydis.readByte()][][];
		for (int i = 0; i < shortCube.length; i++) {
			shortCube[i] = new short[mydis.readByte()][];
			for (int j = 0; j < shortCube[i].length; j++) {
				shortCube[i][j] = new short[mydis.readByte()];
				for (int k = 0; k < shortCube[i][j].length; k++) {
					shortCube[i][j][k] = mydis.readShort();
				}
			}
		}
		return shortCube;
	}

	private static short[][] readShortGrid(DataInputStream mydis)
			throws IOException {

		// Rows are read before columns, because Java evaluates array dimension expressions left to
		// right; the result is always rectangular.
		short grid[][] = new short[mydis.readByte()][mydis.readByte()];
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				grid[i][j] = mydis.readShort();
			}
		}
		return grid;
	}

	public static void clearImageCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	/**
	 * Reads "/<name>.zww": a short type and an int length (both unused), then a PNG chunk body. A
	 * failure returns null without caching, so the next call tries again.
	 */
	public static Image loadImage(String name) {
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		Image image = (Image) imageCache.get(name);
		if (image == null) {
			DataInputStream mydis;
			try {
				mydis = new DataInputStream(openResource("/" + name
						+ ".zww"));
				int imageType = mydis.readShort();
				int length = mydis.readInt();
				image = readPngImage(mydis);
				mydis.close();
				imageCache.put(name, image);
			} catch (Exception r) {
				("构建人物图片" + name).toString();
				return null;
			}

		}
		return image;
	}

	public static Animation loadSkeleton(String skeleton) {
		Animation skeletalAni = null;
		DataInputStream mydis = null;
		try {
			InputStream inputStream;
			// A skeleton without its own file falls back to "/bing.skl".
			if ((inputStream = openResource("/" + skeleton + ".skl")) == null) {
				inputStream = openResource("/bing.skl");
			}
			mydis = new DataInputStream(inputStream);
			Image image[] = new Image[mydis.readByte()];
			for (int i = 0; i < image.length; i++) {
				int length = mydis.readInt();
				image[i] = readPngImage(mydis);
			}
			short grid[][] = Npc.readShort2(mydis);
			short cube[][][] = Npc.readShort3(mydis);
			int currentFrame = mydis.readInt();
			skeletalAni = new Animation(skeleton, grid, cube, image,
					currentFrame);

		} catch (Exception r) {

		} finally {
			try {
				mydis.close();
				// Runs only when close succeeds; if the resource could not be opened, close throws
				// and this notification is skipped.
				MainMIDlet.onResourceLoaded();
			} catch (Exception e1) {
			}
		}
		return skeletalAni;
	}

	/**
	 * 装载pngs图片
	 * 
	 * @param files
	 *            素材文件名
	 * @return 返回装载后图片数组
	 */
	public static Image[] loadPngs(String files[]) {
		// Walks the names from last to first; a file that fails to load leaves its slot null.
		Image images[] = new Image[files.length];
		int i = files.length;
		while (--i >= 0) {
			try {
				DataInputStream in = new DataInputStream(
						openResource("/" + files[i] + ".png"));
				try {
					// Image.createImage(Image) returns an immutable copy of the rebuilt image.
					images[i] = Image.createImage(readPngImage(in));
				} finally {
					in.close();
				}
			} catch (Exception r) {
			}
		}
		return images;
	}

	public static Image[] loadPak(String pak, int[] palette) {
		DataInputStream mydis = null;
		int imagesCount = 0;
		Image images[] = null;
		try {
			mydis = new DataInputStream(openResource(pak));
			// If the pack can't be opened, the count stays 0 and an empty array is returned.
			imagesCount = mydis.readUnsignedShort();
		} catch (Exception e1) {
		}

		int i = 0;
		try {
			images = new Image[imagesCount];
			// Each entry is an int length (ignored) and a PNG chunk body; a failure partway
			// returns the array with the remaining slots null.
			for (i = 0; i < imagesCount; i++) {
				int length = mydis.readInt();
				images[i] = readPngImage(mydis);
			}
		} catch (Exception r) {
			("pak:" + pak).toString();
			("ResManager.loadImagesFromPak:" + i).toString();
		} finally {
			try {
				mydis.close();
				MainMIDlet.onResourceLoaded();
			} catch (Exception e1) {
			}
		}
		return images;
	}

	/**
	 * Input layout: 13 header bytes, int palette length and bytes, a flag byte, then, only when
	 * the flag is 1, int length and transparency bytes, then int length and image-data bytes. Each
	 * chunk is written as length, type, data, and a CRC over type plus data, between the fixed
	 * signature and end chunk.
	 */
	public static Image readPngImage(DataInputStream mydis) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		dos.write(pngSignature);
		dos.writeInt(13);
		dos.write(ihdrType);
		byte ihdrData[] = new byte[13];
		mydis.readFully(ihdrData);
		dos.write(ihdrData);
		byte blockAndData[] = new byte[ihdrType.length + ihdrData.length];
		System.arraycopy(ihdrType, 0, blockAndData, 0, ihdrType.length);
		System.arraycopy(ihdrData, 0, blockAndData, ihdrType.length,
				ihdrData.length);
		dos.writeInt(crc32(blockAndData, 0, blockAndData.length));

		int paletteLength = mydis.readInt();
		byte plteData[] = new byte[paletteLength];
		dos.writeInt(paletteLength);
		dos.write(plteType);
		mydis.readFully(plteData);
		dos.write(plteData);
		blockAndData = new byte[plteType.length + plteData.length];
		System.arraycopy(plteType, 0, blockAndData, 0, plteType.length);
		System.arraycopy(plteData, 0, blockAndData, plteType.length,
				plteData.length);

		dos.writeInt(crc32(blockAndData, 0, blockAndData.length));
		// A flag of any value other than 1 means the stream has no transparency chunk.
		int hasTRNS = mydis.readByte();

		if (hasTRNS == 1) {
			int transparencyLength = mydis.readInt();
			dos.writeInt(transparencyLength);
			dos.write(trnsType);
			byte transData[] = new byte[transparencyLength];
			mydis.readFully(transData);
			dos.write(transData);

			blockAndData = new byte[trnsType.length + transData.length];
			System.arraycopy(trnsType, 0, blockAndData, 0, trnsType.length);
			System.arraycopy(transData, 0, blockAndData, trnsType.length,
					transData.length);
			dos.writeInt(crc32(blockAndData, 0, blockAndData.length));
		}

		int dataLength = mydis.readInt();
		byte idatData[] = new byte[dataLength];
		dos.writeInt(dataLength);
		dos.write(idatType);
		mydis.readFully(idatData);
		dos.write(idatData);

		blockAndData = new byte[idatType.length + idatData.length];
		System.arraycopy(idatType, 0, blockAndData, 0, trnsType.length);
		System.arraycopy(idatData, 0, blockAndData, idatType.length,
				idatData.length);

		dos.writeInt(crc32(blockAndData, 0, blockAndData.length));

		dos.write(iendChunk);
		dos.close();
		byte imageData[] = bao.toByteArray();
		return Image.createImage(imageData, 0, imageData.length);
	}

	private static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26,
			10, };
	private static final byte ihdrType[] = { 73, 72, 68, 82, };
	private static final byte plteType[] = { 80, 76, 84, 69, };
	private static final byte trnsType[] = { 116, 82, 78, 83, };
	private static final byte idatType[] = { 73, 68, 65, 84, };
	private static final byte iendChunk[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82,
			66, 96, -126, };
	private static final int crcTable[] = buildCrcTable();

	/**
	 * Precomputes the CRC remainder of each of the 256 byte values, shifting right one bit eight
	 * times per entry.
	 */
	private static final int[] buildCrcTable() {
		int table[] = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			int k = 8;
			while (--k >= 0) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			table[n] = c;
		}
		return table;
	}

	/**
	 * Starts from all ones and inverts at the end, processing one byte per table lookup; PNG
	 * decoders reject chunks whose stored CRC differs from this value.
	 */
	private static final int crc32(byte[] buf, int offset, int len) {
		int c = 0xffffffff;
		int n;
		int i;
		for (i = offset, n = len; --n >= 0;) {
			c = crcTable[(c ^ buf[i++]) & 0xff] ^ (c >>> 8);
		}
		return (c ^ 0xffffffff);
	}

	/**
	 * Paths start with "/", so they resolve from the jar root. A missing resource gives null,
	 * which makes the DataInputStream reads fail with an exception that callers catch.
	 */
	public static InputStream openResource(String name) {
		return instance.getClass().getResourceAsStream(name);
	}

	private static ResManager instance = new ResManager();
	private static Hashtable spriteCache = new Hashtable();
	private static CharSprite pendingSprite;
	/**
	 * Column-5 value v becomes spriteRemap[v]: 0→4, 1→5, 2→6, 3→7, 4→0, 5→2, 6→1, 7→3.
	 */
	private static short[] spriteRemap = { 4, 5, 6, 7, 0, 2, 1, 3 };

	/**
	 * Record layout is a byte image count, then per image an int length and a PNG chunk body, then
	 * grid, cube (padded by CharSprite.padFrames) and an int frame. A failed load isn't cached, so
	 * the next call retries.
	 */
	public static CharSprite getSprite(int id) {
		CharSprite sprite = (CharSprite) spriteCache.get(Integer
				.toString(id));
		if (sprite == null) {
			try {
				int dataId = -1;
				if (recordIds0 != null) {
					for (int i = 0; i < recordIds0.length; i++) {
						if (recordIds0[i] == id) {
							dataId = i + 2;
							break;
						}
					}
				}
				byte data[] = null;
				if (dataId != -1) {
					data = readRecord(recordStoreNames[0], dataId);
				}
				if (data == null) {
					return null;
				}

				DataInputStream mydis = new DataInputStream(
						new ByteArrayInputStream(data));

				Image images[] = new Image[mydis.readByte()];
				for (int i = 0; i < images.length; i++) {
					int imageLength = mydis.readInt();
					images[i] = readPngImage(mydis);
				}
				short grid[][] = readShortGrid(mydis);
				short shortCube[][][] = CharSprite.padFrames(readShortCube(mydis));
				int currentFrame = mydis.readInt();
				sprite = new CharSprite("", grid, shortCube,
						images, currentFrame);
				spriteCache.put(Integer.toString(id), sprite);
			} catch (Exception r) {
			}
		}

		// Callers get copy() of the cached sprite instead of the cached object.
		return sprite == null ? null : sprite.copy();
	}

	/**
	 * Not cached: every call re-reads store 2 and builds a new Animation.
	 */
	public static Animation getFireworks(int id) {

		try {
			int dataId = -1;
			if (recordIds2 != null) {
				for (int i = 0; i < recordIds2.length; i++) {
					if (recordIds2[i] == id) {
						dataId = i + 2;
						break;
					}
				}
			}
			byte data[] = null;
			if (dataId != -1) {
				data = readRecord(recordStoreNames[2], dataId);
			}
			if (data == null) {
				return null;
			}

			DataInputStream mydis = new DataInputStream(
					new ByteArrayInputStream(data));
			return new Animation(mydis);
		} catch (Exception r) {
			("getFireworks :" + id).toString();
		}
		return null;
	}

	/**
	 * Changes the sprite in place. Calling it twice remaps column 5 again and flips the negated
	 * values back.
	 */
	public static void remapSprite(CharSprite sprite) {
		for (int j = 0; j < sprite.pieces.length; j++) {
			// Column-5 values must lie in 0–7, or the lookup throws; shorter rows need at least
			// five entries and are widened to six with value spriteRemap[0], which is 4.
			if (sprite.pieces[j].length == 6) {
				sprite.pieces[j][5] = spriteRemap[sprite.pieces[j][5]];
			} else {
				short piece[] = new short[6];
				System.arraycopy(sprite.pieces[j], 0, piece, 0, 5);
				piece[5] = spriteRemap[0];
				sprite.pieces[j] = piece;
			}
		}

		for (int i = 0; i < sprite.frameData.length; i++) {
			for (int j = 0; j < sprite.frameData[i].length; j++) {
				for (int k = 0; k < sprite.frameData[i][j].length; k++) {
					// Negates entries 1, 4, 7… of every frame row, the second of each group of
					// three.
					if (k % 3 == 1) {
						sprite.frameData[i][j][k] = (short) -sprite.frameData[i][j][k];
					}
				}
			}
		}

	}

	/**
	 * Unlike the other readers, images here are complete encoded files passed straight to
	 * createImage. A leading count of -1 means no sprite follows.
	 */
	public static CharSprite readSprite(DataInputStream mydis) {
		try {
			int len = mydis.readInt();
			if (len == -1) {
				return null;
			}
			Image images[] = new Image[len];
			for (int i = 0; i < images.length; i++) {
				byte data[] = new byte[mydis.readInt()];
				mydis.readFully(data);
				images[i] = Image.createImage(data, 0, data.length);
			}
			short grid[][] = Npc.readShort2(mydis);
			short shortCube[][][] = Npc.readShort3(mydis);
			int currentFrame = mydis.readInt();

			pendingSprite = new CharSprite("", grid, shortCube,
					images, currentFrame);
			// The sprite gets shared BattleUnit tables, state 3 and one column before a copy is
			// returned.
			pendingSprite.dirFrame = BattleUnit.zeroStats;
			pendingSprite.stateFrame = BattleUnit.defaultFlags;
			pendingSprite.setState((byte) 3);
			pendingSprite.setColumns((byte) 1);

			return pendingSprite.copy();
		} catch (Exception r) {
			r.printStackTrace();
		}
		return null;
	}

	/**
	 * The shortcut bindings of the hero (2/54): int n, then n strings, pairs of name and kind
	 * ("1" item, "2" skill) for the keys 1, 3, 7 and 9.
	 */
	public static String[] readShortcuts(DataInputStream in) throws IOException {
		int n = in.readInt();
		// n above available() can't be satisfied, because every UTF string takes at least two
		// bytes; this returns null without reading further.
		if (n < 0 || n > in.available()) {
			return null;
		}
		String[] shortcuts = new String[n];
		for (int i = 0; i < n; i++) {
			shortcuts[i] = in.readUTF();
		}
		return shortcuts;
	}

	/**
	 * Copies the bindings into GameFrameCanvas.slotNames, the table the settings screen, the bag
	 * and the battle menu read; missing entries become unbound.
	 */
	public static void applyShortcuts(String[] shortcuts) {
		String[] slots = GameFrameCanvas.slotNames;
		for (int i = 0; i < slots.length; i++) {
			// Null entries also become "". For example, 8 strings into 10 slots leave slots 8 and
			// 9 empty.
			slots[i] = i < shortcuts.length && shortcuts[i] != null ? shortcuts[i] : "";
		}
		// Runs only after the whole table is filled, so the refresh sees every new binding.
		MainCanvas.refreshShortcuts();
	}
}
