/*
 * Starts the application and holds shared static state and helpers that other classes use. The
 * constructor works out a platform name and the channel and referral ids from application and
 * system properties. On its first call, startApp creates the single MainCanvas, shows it and
 * starts a thread whose run method drives the canvas game loop; later calls only show the current
 * screen again. logError reports each distinct error state to the server once, using the canvas's
 * main connection or a temporary one. The remaining drawing, string, random and time-formatting
 * helpers share one Random, one Calendar fixed to GMT+8 and one Date.
 */
package game;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Command2;
import unnamed.DataBuffer;
import unnamed.BoundedList;
import unnamed.Cipher;
import unnamed.GameFrameCanvas;
import unnamed.MainCanvas;

public class MainMIDlet extends MIDlet implements Runnable {

	/**
	 * Set by the constructor and cleared in destroyApp.
	 */
	public static MainMIDlet instance;
	/**
	 * Created once by startApp; logError, requestRepaint and run all dereference it, so they need
	 * startApp to have run first.
	 */
	public static MainCanvas canvas;
	public static String[][] serverAddresses = { { "203.0.113.78:29999" }, {} };
	/**
	 * Both slots start as the first configured address; logError connects to slot 0.
	 */
	public static String[] currentAddresses = { serverAddresses[0][0],
			serverAddresses[0][0] };
	public static byte loginType = 1;
	public static byte loginFlag = 1;
	public static String RID = "0";
	public static String AID = "0";
	/**
	 * Replaced by the Channel application property when present, even if that property is empty;
	 * getLoadingTip and isPartnerBuild test this value.
	 */
	public static String channelId = "001";// 渠道方
	public static String mc_id = "100";
	public static boolean fullScreen = true;
	public static int MAX_ITEMS = 50;
	public static String platformName = "VM_J2ME";
	/**
	 * getAppProperty returns null when the property is absent, so this can be null after
	 * construction; logError writes "" in that case.
	 */
	public static String userAgent = "";
	private static String microeditionPlatform = "";
	/**
	 * The device.model system property may be null, and the platform-name choice in the
	 * constructor branches on that.
	 */
	private static String deviceModel = System.getProperty("device.model");

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// fonts created without being kept
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	/**
	 * The width of four wide glyphs shifted right by 2 gives the per-glyph width, e.g. 48 >> 2 =
	 * 12; lineChars is then 180 / 12 = 15.
	 */
	public static final int charWidth = font.stringWidth("啊啊啊啊") >> 2;
	public static final int iconOffset = charWidth;
	public static final int lineHeight = font.getHeight();
	/** The same height under the names the in-game menu uses. */
	public static final int fontHeight = lineHeight, unit = lineHeight, cellHeight = lineHeight;

	/**
	 * Separator between the fields of getClientInfo.
	 */
	private static String sign = "&";
	/**
	 * Stays -1 until other code sets it; it is sent as the second field of getClientInfo.
	 */
	public static int currentError = -1;
	public static final int lineChars = 180 / charWidth;

	// list created without being kept
	static {
		new BoundedList(32);
	}

	public static int downloadErrorCount = 0;

	/**
	 * Integer error states that logError has already handled, used so that each state is reported
	 * only once.
	 */
	private static Vector errors = new Vector();
	/**
	 * Loading tips filled by addMessage; getLoadingTip picks from them at random.
	 */
	private static Vector tips = new Vector();
	private static final Random r = new Random();
	/**
	 * Fixed to GMT+8, so every formatTime field is read in that zone whatever the device zone is.
	 */
	private static Calendar cal = Calendar.getInstance(TimeZone
			.getTimeZone("GMT+8"));
	private static java.util.Date date = new Date();

	public MainMIDlet() {
		super();
		instance = this;
		userAgent = getAppProperty("UserAgent");
		microeditionPlatform = getAppProperty("microedition.platform");
		if (microeditionPlatform == null) {
			microeditionPlatform = System.getProperty("microedition.platform");
		}

		// Only when detectEmulator gives null does the name come from device properties.
		platformName = GameFrameCanvas.detectEmulator();
		if (platformName == null) {
			// A generic "j2me" or blank platform string gives "Moto" plus the device model when
			// the model is known (model "V3" gives "MotoV3"), and otherwise the user agent. Any
			// other platform string gives the user agent when a model is known, and the platform
			// string itself when it is not. If a model is known but there is no user agent,
			// platformName stays null.
			if ("j2me".equals(microeditionPlatform.toLowerCase())
					|| "".equals(microeditionPlatform.trim())) {
				if (deviceModel != null) {
					platformName = "Moto" + deviceModel;
				} else if (userAgent != null) {
					platformName = userAgent;
				}
			} else {
				if (deviceModel != null) {
					if (userAgent != null) {
						platformName = userAgent;
					}
				} else {
					platformName = microeditionPlatform;
				}
			}
		}

		if (getAppProperty("Channel") != null) {
			channelId = getAppProperty("Channel");
		}
		if (getAppProperty("mc-id") != null) {
			mc_id = getAppProperty("mc-id");
		}
		// RID and AID take only non-empty property values, so an empty property keeps the default
		// "0".
		if (getAppProperty("RID") != null
				&& !getAppProperty("RID").equals("")) {
			RID = getAppProperty("RID");
		}
		if (getAppProperty("AID") != null
				&& !getAppProperty("AID").equals("")) {
			AID = getAppProperty("AID");
		}
	}

	public void startApp() {
		try {
			// Read before any canvas is set, so on a restart after pauseApp the screen shown at
			// that time is set again.
			Displayable current = Display.getDisplay(this).getCurrent();
			// The null check makes sure repeated startApp calls create only one canvas and one
			// game-loop thread.
			if (canvas == null) {
				canvas = new MainCanvas();
				canvas.setFullScreenMode(fullScreen);
				Display.getDisplay(this).setCurrent(canvas);
				Thread thread = new Thread(this);
				thread.start();
			} else {
				Display.getDisplay(this).setCurrent(current);
			}
		} catch (Exception ex) {
			logError("MainMIDlet.startApp", ex, -2);
		}
	}

	public void pauseApp() {
		try {
			GameFrameCanvas.pauseGame();
		} catch (Exception ex) {
			logError("MainMIDlet.pauseApp", ex, -2);
		}
	}

	public void destroyApp(boolean flag) {
		try {
			// instance is cleared before notifyDestroyed, so static users see null from this point
			// on.
			instance = null;
			notifyDestroyed();
		} catch (Exception ex) {
			logError("MainMIDlet.destroyApp", ex, -2);
		}
	}

	/**
	 * Runs on the thread started by startApp; any exception from gameLoop ends the thread without
	 * a report.
	 */
	public void run() {
		try {
			((GameFrameCanvas) canvas).gameLoop();
		} catch (Exception ex) {
		}
	}

	public static void onResourceLoaded() {
		System.gc();
		Thread.yield();
	}

	/**
	 * Fields are joined with "&": with platformName "VM_J2ME", currentError -1 and an empty
	 * userAgent the result is "VM_J2ME&-1&&0". A null userAgent is appended as the text "null".
	 */
	public static String getClientInfo() {
		return (new StringBuffer().append(platformName).append(sign)
				.append(currentError).append(sign)
				.append(userAgent).append(sign).append(0)).toString();
	}

	/**
	 * A state is skipped if it was seen before, and it is recorded before sending, so a state
	 * whose send failed is never sent again.
	 */
	public static void logError(String info, Exception ex, int state) {
		for (int i = 0; i < errors.size(); i++) {
			if (((Integer) errors.elementAt(i)).intValue() == state)
				return;
		}
		errors.addElement(new Integer(state));
		try {
			// The payload order is user agent, channel, a fixed client string, user id, player id
			// (-1 with no player), state, one text made of info plus the exception's toString and
			// message, and a fixed tag.
			DataBuffer data = new DataBuffer();
			data.output.writeUTF(userAgent == null ? "" : userAgent);
			data.output.writeUTF(channelId);
			data.output.writeUTF("1.6.9");
			data.output.writeInt(MainCanvas.userId);
			data.output.writeInt(canvas.player == null ? -1
					: canvas.player.id);
			data.output.writeInt(state);
			data.output.writeUTF((new StringBuffer().append(info).append(ex
					.toString()).append(
							ex.getMessage() == null ? "" : ex.getMessage()))
					.toString());
			data.output.writeUTF("线下");
			Command2 gcm = new Command2((byte) 1, (byte) 100,
					MainCanvas.userId, 0, data);
			gcm.ready = false;
			gcm.listener = canvas;
			boolean newConnection = false;
			// With no main connection, a temporary one is opened on currentAddresses[0] with a
			// fresh header, and it is closed and cleared after the send; an existing connection is
			// reused and left open.
			if (((GameFrameCanvas) canvas).mainConnection == null) {
				// temporary connection, closed again after sending the report
				((GameFrameCanvas) canvas).mainConnection = Cipher
						.open(GameFrameCanvas.settingValues[1][0]);
				((GameFrameCanvas) canvas).mainConnection
						.setAddress(currentAddresses[0]);
				((GameFrameCanvas) canvas).mainConnection.setListener(canvas);
				// The session id is reset before the header is set, because this connection has
				// not logged in.
				Command2.sessionId = -1;
				((GameFrameCanvas) canvas).mainConnection
						.setHeader(new byte[] { MainMIDlet.loginType, (byte) 0,
								MainMIDlet.loginFlag, (byte) -1, (byte) -1 });
				newConnection = false;
			} else {
				newConnection = true;
			}
			((GameFrameCanvas) canvas).mainConnection.send(gcm);
			if (!newConnection) {
				((GameFrameCanvas) canvas).mainConnection.close();
				((GameFrameCanvas) canvas).mainConnection = null;
			}
		} catch (IOException e) {
			// Only IOException is caught here; runtime exceptions reach the caller with the state
			// already recorded in errors.
			e.printStackTrace();
		}
	}

	public static final void addMessage(String s) {
		tips.addElement(s);
	}

	public static final String getLoadingTip() {
		// With no tips queued, a fixed welcome line is returned, chosen by whether the channel id
		// starts with "027".
		if (tips.size() <= 0) {
			if (channelId.startsWith("027"))
				return "欢迎来到风云Online的世界";
			else
				return "欢迎来到天域Online的世界";
		}
		return (String) tips.elementAt(random(tips.size()));
	}

	public static final void clearMessages() {
		tips.removeAllElements();
	}

	public static void drawText(Graphics g, String str, int x, int y,
			int anchor, int bgColor, int color) {
		// Draws the text in bgColor one pixel up, right, down and left, then in color on top,
		// which gives a one-pixel outline.
		g.setColor(bgColor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	public static void drawShadowText(Graphics g, String str, int x, int y,
			int anchor, int bgcolor, int color) {
		// One copy offset one pixel down and right in bgcolor, then the main text on top.
		g.setColor(bgcolor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * _curOffset[0] is the scroll offset in pixels and keeps its value between calls, so the
	 * caller owns the array and passes the same one every frame. An optional _curOffset[1] counts
	 * down while the offset is at or past width minus 120; once it is 0 or below, the method
	 * returns before drawing anything.
	 */
	public static void drawScrollingString(final Graphics g,
			final String _string, final int _x, final int _y,
			final int _maxWidth, final int _rollStep, final int _midSize,
			int[] _curOffset, final int _bgcolor, final int _color) {
		g.clipRect(_x, _y, _maxWidth, lineHeight);
		// The scroll width is at least _maxWidth, so text shorter than the box still scrolls
		// through the full box.
		int width = _maxWidth >= font.stringWidth(_string) ? _maxWidth : font
				.stringWidth(_string);
		if (_curOffset.length > 1) {
			if (_curOffset[1] <= 0)
				return;
			else if (_curOffset[0] >= width - 120)
				_curOffset[1]--;
		}
		g.setColor(_bgcolor);
		// The two offset copies act as a shadow and are drawn only when the two colours differ.
		if (_bgcolor != _color) {
			g.drawString(_string, _x - _curOffset[0] + 1, _y, Graphics.LEFT
					| Graphics.TOP);
			g.drawString(_string, _x - _curOffset[0], _y + 1, Graphics.LEFT
					| Graphics.TOP);
			g.setColor(_color);
		}
		g.drawString(_string, _x - _curOffset[0], _y, Graphics.LEFT
				| Graphics.TOP);
		// When the visible window runs past the end of the text plus the _midSize gap, a second
		// copy is drawn after that gap so the text wraps around without a jump.
		if (_curOffset[0] + _maxWidth > width + _midSize) {
			if (_bgcolor != _color) {
				g.setColor(_bgcolor);
				g.drawString(_string, _x - _curOffset[0] + width + _midSize,
						_y + 1, Graphics.LEFT | Graphics.TOP);
				g.drawString(_string, _x - _curOffset[0] + width + _midSize
						+ 1, _y, Graphics.LEFT | Graphics.TOP);
				g.setColor(_color);
			}
			g.drawString(_string, _x - _curOffset[0] + width + _midSize, _y,
					Graphics.LEFT | Graphics.TOP);
		}
		// The clip is set to the full 240x320 area rather than to the clip that was in place
		// before the call.
		g.setClip(0, 0, 240, 320);
		_curOffset[0] += _rollStep;
		// Example: width 200, _midSize 20 and _rollStep 2 move the offset 0, 2, … 218; the next
		// step reaches 220, which is 200 + 20, and the offset resets to 0.
		_curOffset[0] = _curOffset[0] >= width + _midSize ? 0 : _curOffset[0];
	}

	public static String randomCode(int length) {
		// 36 symbols: the uppercase letters followed by the digits.
		char[] code = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
				'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
				'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9' };
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < length; i++) {
			str.append(code[random(code.length)]);
		}
		return str.toString();
	}

	public static final int random(int range) {
		// Masking off the sign bit makes the value non-negative, so the result is in [0, range); a
		// range of 0 throws ArithmeticException.
		return (r.nextInt() & 0x7FFFFFFF) % range;
	}

	/**
	 * 根据给定毫秒值取得额定格式的String
	 * 
	 * @param milliseconds
	 *            给定毫秒值
	 * @param style
	 *            格式
	 *            <p>
	 *            0:yy-m-d
	 *            <p>
	 *            1:yyyy-m-d HH:mm
	 *            <p>
	 *            2:HH:mm
	 *            <p>
	 *            3:m-d
	 *            <p>
	 *            4:yyyymm
	 *            <p>
	 */
	public static final String formatTime(long milliseconds, int style) {
		String year;
		// Uses the shared date and cal, so each call overwrites the previous call's fields.
		date.setTime(milliseconds);
		cal.setTime(date);
		switch (style) {
		case 0:
			// Two-digit year with zero padding, for example a year ending in 7 gives "07"; month
			// and day are not padded.
			int shortYear = cal.get(Calendar.YEAR) % 100;
			year = shortYear < 10 ? new StringBuffer().append("0")
					.append(shortYear).toString() : String.valueOf(shortYear);
			return new StringBuffer().append(year).append("-")
					.append(cal.get(Calendar.MONTH) + 1).append("-")
					.append(cal.get(Calendar.DATE)).toString();
		// Only the minutes are zero-padded here; month, day and hour show as many digits as they
		// have.
		case 1:
			return new StringBuffer().append(cal.get(Calendar.YEAR)).append("-")
					.append(cal.get(Calendar.MONTH) + 1).append("-").append(
							cal.get(Calendar.DATE)).append(" ").append(
							cal.get(Calendar.HOUR_OF_DAY)).append(":").append(
							cal.get(Calendar.MINUTE) < 10 ? "0" : "").append(
							cal.get(Calendar.MINUTE)).toString();
		case 2:
			return new StringBuffer().append(cal.get(Calendar.HOUR_OF_DAY))
					.append(":").append(cal.get(Calendar.MINUTE) < 10 ? "0" : "")
					.append(cal.get(Calendar.MINUTE)).toString();
		case 3:
			return new StringBuffer().append(cal.get(Calendar.MONTH) + 1).append(
					"-").append(cal.get(Calendar.DATE)).toString();
		case 4:
			// The month is padded to two digits, so Calendar month index 2 gives "03" right after
			// the four-digit year.
			return new StringBuffer().append(cal.get(Calendar.YEAR)).append(
					cal.get(Calendar.MONTH) + 1 < 10 ? new StringBuffer("0")
							.append((cal.get(Calendar.MONTH) + 1)).toString()
							: String.valueOf(cal.get(Calendar.MONTH) + 1))
					.toString();
		default:
		}
		// Any style other than 0 to 4 gives null.
		return null;
	}

	/**
	 * 根据分隔符切割字符串
	 */
	public static final String[] split(String sourceText, String seperator) {
		// Empty tokens are dropped, so repeated, leading or trailing separators add nothing:
		// split("a,,b,", ",") gives {"a", "b"}.
		Vector parts = new Vector();
		int start = 0;
		int checkIndex = 0;
		int nextIndex = 0;
		boolean done = false;

		int size;
		while (!done) {
			checkIndex = sourceText.indexOf(seperator, start);
			if (checkIndex == -1) {
				checkIndex = sourceText.length();
				done = true;
			}
			nextIndex = checkIndex;

			// Add section
			parts.addElement(sourceText.substring(start, nextIndex));
			start = nextIndex + seperator.length();
		}
		size = parts.size();
		// Walks backwards so removing an element does not shift the indices still to be checked.
		for (int i = size - 1; i >= 0; i--) {
			String token = (String) parts.elementAt(i);
			if (token.length() == 0) {
				parts.removeElementAt(i);
			}
		}
		String[] array = new String[parts.size()];
		parts.copyInto(array);
		System.gc();
		return array;
	}
	
	public static final String formatDecimal(int n, int base, int digit) {
		StringBuffer b = new StringBuffer("");
		int h = n / base;
		// The long keeps n scaled by 10 per digit from overflowing. Example: n = 1234, base = 100 gives 12, then 3
		// and 4, so "12.34".
		long l = (long)n;
		b.append(h).append(".");
		// Digits past the precision of base come out as zeros: n = 1234, base = 100 and digit 3
		// give "12.340".
		for (int i = 0; i < digit; i++) {
			l *= 10;
			b.append((int)(l / base) % 10);
		}
		return b.toString();
	}

	public static void drawImageFlipped(Graphics g, Image i, int x, int y,
			int anchor, int height, int gap, int id, int maxId) {
		int width = i.getWidth();
		int hg = i.getHeight();
		int left = x - (width >> 1);
		// Each pass clips a horizontal band of the given height, stepping down by height plus gap
		// and shifting by id times gap, and draws the whole image centred on x, so only that band
		// shows.
		for (int j = 0; j < hg; j += height + gap) {
			g.setClip(left, y + j + id * gap, width, height);
			g.drawImage(i, x, y, Graphics.HCENTER | Graphics.TOP);
		}
		// Resets to the full 240x320 area, not to the clip that was in place before.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Counts matches that do not overlap, because the search continues after each match: "aaaa"
	 * with "aa" gives 2.
	 */
	public static final int countOccurrences(String s, String contain) {
		int count = 0;
		int index = s.indexOf(contain);
		while (index != -1) {
			count++;
			s = s.substring(index + contain.length());
			index = s.indexOf(contain);
		}
		return count;
	}

	public static final boolean isPartnerBuild() {
		// The "002" channel id marks this build.
		return "002".equals(MainMIDlet.channelId);
	}


	/** Length of one frame of the game loop in ms. */
	public static int frameInterval = 50;
	/** Frames run so far; wraps to 0. */
	public static int tick = 0;
	/** -1 before the main menu was entered, 2 after, 0 once the canvas was hidden. */
	public static int connectState = -1;
	/** Inner margin of the input boxes. */
	public static int padding = 4;
	public static int scrollBarWidth = 6;
	/** Feature bits: bit 0 recharge captcha, bit 2 skill icons on equipment. */
	public static int flags = 0;
	/** Sent first in the recharge requests. */
	public static String CHINA_SOCKET_CODE = "0";

	/** Registration asks for a phone number when the client could not read it. */
	public static boolean isPhoneRegistration() {
		// The literal text "null" counts as missing too, along with null and the empty string.
		return MainCanvas.phoneNumber == null || "".equals(MainCanvas.phoneNumber)
				|| "null".equals(MainCanvas.phoneNumber);
	}

	public static boolean captchaEnabled() {
		// Tests bit 0 of flags.
		return (flags & 1) == 1;
	}

	public static void requestRepaint() {
		// Needs startApp to have created the canvas first.
		canvas.repaint();
	}

	/**
	 * Another name for drawText, which draws the same four-pixel outline.
	 */
	public static void drawBorderedString(Graphics g, String str, int x, int y, int anchor, int bgColor, int color) { drawText(g, str, x, y, anchor, bgColor, color); }
}
