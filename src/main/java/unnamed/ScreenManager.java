package unnamed;

import game.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on the static stack of screens that is drawn over the scenes: a named screen (key) or
 * a popup card (InfoCard). The top screen gets the keys first. Each screen has three soft keys,
 * left, right and centre, each a command index into GameFrameCanvas.menuCommands with an action
 * string run when the key is pressed: "name(arg,...)" runs the command name, "!back" only closes.
 */
public class ScreenManager {
	public static MainCanvas game = MainMIDlet.canvas;
	/**
	 * The stack, bottom first.
	 */
	public static Vector screens = new Vector();
	/**
	 * Screen shown by the "cShow" command.
	 */
	public static ScreenManager menuUi;
	public String key;
	public int stateCode, stateCount, stateExtra;
	public String argLeft, argRight, argCenter;
	private final Hashtable attrs = new Hashtable();
	/**
	 * Soft keys last set while this screen was on top, restored when it is on top again.
	 */
	private int[] commands;

	public ScreenManager() {
	}

	public ScreenManager(String key) {
		this.key = key;
	}

	public static void pushScreen(String key) {
		addScreen(new ScreenManager(key));
	}

	/**
	 * Closes the screen with this key if it is open, then opens it anew.
	 */
	public static void reload(String key) {
		removeScreenNamed(key);
		pushScreen(key);
	}

	public static void show(String key) { pushScreen(key); }
	public static void showScreen(String key) { pushScreen(key); }
	public static void open(String key) { pushScreen(key); }
	public static void push(String key) { pushScreen(key); }
	public static void openForm(String key) { pushScreen(key); }
	public static void close(String key) { removeScreenNamed(key); }
	public static void remove(String key) { removeScreenNamed(key); }
	public static void pop(String key) { removeScreenNamed(key); }
	public static void closeAll() { clearAll(); }
	public static void reset() { clearAll(); }
	public static ScreenManager current() { return topScreen(); }
	public static void openScreen(String command, String[] args) { dispatchCommand(command, args); }
	public static String buildCommand(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String request(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String build(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String create(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String buildRequest(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static LoginForm open(String mode, String title) { return createForm(mode, title); }

	public static LoginForm createForm(String mode, String title) {
		return new LoginForm(mode, title);
	}

	public static void addScreen(ScreenManager screen) {
		if (screen == null || !screen.canAdd()) {
			return;
		}
		screens.addElement(screen);
		screen.onEnter();
		screen.showCommands();
	}

	public static void removeScreen(ScreenManager screen) {
		if (!screens.removeElement(screen)) {
			return;
		}
		screen.onRemove();
		ScreenManager top = topScreen();
		if (top != null) {
			top.showCommands();
		}
	}

	public static void removeScreenNamed(String key) {
		for (int i = screens.size(); --i >= 0;) {
			if (i < screens.size() && key.equals(((ScreenManager) screens.elementAt(i)).key)) {
				removeScreen((ScreenManager) screens.elementAt(i));
			}
		}
	}

	public static void clearAll() {
		while (!screens.isEmpty()) {
			removeScreen(topScreen());
		}
	}

	public static ScreenManager topScreen() {
		return screens.isEmpty() ? null : (ScreenManager) screens.lastElement();
	}

	public static ScreenManager findScreen(String key) {
		for (int i = screens.size(); --i >= 0;) {
			if (key.equals(((ScreenManager) screens.elementAt(i)).key)) {
				return (ScreenManager) screens.elementAt(i);
			}
		}
		return null;
	}

	public static boolean isOpen(String key) {
		return findScreen(key) != null;
	}

	public static boolean isStackEmpty() {
		return screens.isEmpty();
	}

	/**
	 * While a screen is open it takes every key.
	 */
	public static boolean handleKey(int keyCode) {
		ScreenManager top = topScreen();
		if (top == null) {
			return false;
		}
		top.onKey(keyCode);
		return true;
	}

	public static void drawScreens(Graphics g) {
		for (int i = 0; i < screens.size(); i++) {
			((ScreenManager) screens.elementAt(i)).drawScreen(g);
		}
	}

	/**
	 * Runs a command that no screen handled: "addScrn(key,...)" opens the screen key; any other
	 * command goes to the top screen.
	 */
	public static void dispatchCommand(String command, String[] args) {
		if ("addScrn".equals(command)) {
			pushScreen(args[0]);
			return;
		}
		ScreenManager top = topScreen();
		if (top != null) {
			top.handleCommand(command, args);
		}
	}

	/**
	 * The action string of a "sendPt" request: subtype and category of the Command2, then its
	 * payload, Strings quoted and written as UTF, Integers as int; ready becomes Command2.ready.
	 */
	public static String buildSendPt(boolean ready, int subtype, int category, Object[] args) {
		StringBuffer buffer = new StringBuffer("sendPt(").append(ready).append(',').append(subtype).append(',').append(category);
		for (int i = 0; args != null && i < args.length; i++) {
			buffer.append(',');
			if (args[i] instanceof String) {
				buffer.append('"').append(args[i]).append('"');
			} else {
				buffer.append(args[i]);
			}
		}
		return buffer.append(')').toString();
	}

	/**
	 * Sets the soft key that command code belongs on by its command type: OK commands go left,
	 * BACK commands right, SCREEN commands in the centre.
	 */
	public final void setAction(int code, String action) {
		int type = ((GameFrameCanvas) game).menuCommands[code].getCommandType();
		setAction(code, type == 2 ? 1 : type == 1 ? 2 : 0, action);
	}

	/*
	 * The other names the callers use for setAction and setAttr.
	 */
	public final void addCommand(int code, String action) { setAction(code, action); }
	public final void addAction(int code, String action) { setAction(code, action); }
	public final void setCommand(int code, String action) { setAction(code, action); }
	public final void setLeftAction(int code, String action) { setAction(code, action); }
	public final void setLeftCommand(int code, String action) { setAction(code, action); }
	public final void setLeftKey(int code, String action) { setAction(code, action); }
	public final void setPrimaryKey(int code, String action) { setAction(code, action); }
	public final void setPrimaryAction(int code, String action) { setAction(code, action); }
	public final void setEntry(int code, String action) { setAction(code, action); }
	public final void setOption(int code, String action) { setAction(code, action); }
	public final void bindScript(int code, String action) { setAction(code, action); }
	public final void setText(int code, String action) { setAction(code, action); }
	public final void setBackCommand(int code, String action) { setAction(code, action); }
	public final void setBackAction(int code, String action) { setAction(code, action); }
	public final void setCancelAction(int code, String action) { setAction(code, action); }
	public final void setRightCommand(int code, String action) { setAction(code, action); }
	public final void setRightAction(int code, String action) { setAction(code, action); }
	public final void setRightKey(int code, String action) { setAction(code, action); }
	public final void setBackKey(int code, String action) { setAction(code, action); }
	public final void setSecondaryAction(int code, String action) { setAction(code, action); }
	public final void setAltEntry(int code, String action) { setAction(code, action); }
	public final void setSoftKey(int code, String action) { setAction(code, action); }
	public final void bindKey(int code, String action) { setAction(code, action); }
	public final void setFooter(int code, String action) { setAction(code, action); }
	public final void setButton(int code, String action) { setAction(code, action); }
	public final void addOption(int code, String action) { setAction(code, action); }
	public final void setTextAt(int code, String action) { setAction(code, action); }
	public final void addButton(int code, int slot, String action) { setAction(code, slot, action); }
	public final void addOption(int code, int slot, String action) { setAction(code, slot, action); }
	public final void setLeftCommandStyled(int code, int slot, String action) { setAction(code, slot, action); }
	public final void bindPacket(int code, int slot, String action) { setAction(code, slot, action); }
	public final void putParam(Object name, Object value) { setAttr(name, value); }
	public final void setProperty(Object name, Object value) { setAttr(name, value); }
	public final void put(Object name, Object value) { setAttr(name, value); }
	public final void setAttribute(Object name, Object value) { setAttr(name, value); }
	public final void setScript(Object name, Object value) { setAttr(name, value); }

	public final void setPosition(int code, String action) {
		setAction(code, action);
	}

	public final void setSize(int code, String action) {
		setAction(code, action);
	}

	/**
	 * slot 0 is the left soft key, 1 the right and 2 the centre.
	 */
	public final void setAction(int code, int slot, String action) {
		switch (slot) {
			case 1:
				stateCount = code;
				argRight = action;
				break;
			case 2:
				stateExtra = code;
				argCenter = action;
				break;
			default:
				stateCode = code;
				argLeft = action;
				break;
		}
	}

	public final void setAttr(Object name, Object value) {
		if (value == null) {
			attrs.remove(name);
		} else {
			attrs.put(name, value);
		}
	}

	public final Object getAttr(String name) {
		return attrs.get(name);
	}

	/**
	 * Opens this screen.
	 */
	public final void showMenu() {
		addScreen(this);
	}

	public void updateCommands(int[] codes) {
		commands = codes;
	}

	private void showCommands() {
		int[] codes = commands;
		if (codes == null) {
			if (stateCode == 0 && stateCount == 0 && stateExtra == 0) {
				return;
			}
			codes = new int[] { stateCode, stateCount, stateExtra };
		}
		((GameFrameCanvas) game).setMenuCommands(codes);
	}

	/**
	 * Runs the action of soft key keyCode. Every soft key counts as handled, even with no action.
	 */
	public boolean handleSoftKey(int keyCode) {
		String action;
		switch (keyCode) {
			case 8192:
				action = argLeft;
				break;
			case 16384:
				action = argRight;
				break;
			case 256:
			case 8388608:
				action = argCenter != null && !"".equals(argCenter) ? argCenter : argLeft;
				break;
			default:
				return false;
		}
		if (action == null || "".equals(action) || action.startsWith("!")) {
			return true;
		}
		String command = action;
		String[] args = null;
		int open = action.indexOf('(');
		if (open >= 0) {
			command = action.substring(0, open);
			args = splitArgs(action.substring(open + 1, action.lastIndexOf(')')));
		}
		if (!handleCommand(command, args)) {
			dispatchCommand(command, args);
		}
		return true;
	}

	/**
	 * Splits at commas outside double quotes; quoted arguments keep their quotes.
	 */
	private static String[] splitArgs(String text) {
		Vector parts = new Vector();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || (text.charAt(i) == ',' && !quoted)) {
				parts.addElement(text.substring(start, i).trim());
				start = i + 1;
			} else if (text.charAt(i) == '"') {
				quoted = !quoted;
			}
		}
		String[] args = new String[parts.size()];
		parts.copyInto(args);
		return args;
	}

	/**
	 * Sends the request of a "sendPt" action (see buildSendPt) to the listener attribute, or to
	 * the first scene when none is set.
	 */
	public boolean sendPoints(String[] args) {
		try {
			DataBuffer buffer = new DataBuffer();
			Object[] values = new Object[args.length - 3];
			for (int i = 3; i < args.length; i++) {
				if (args[i].startsWith("\"")) {
					values[i - 3] = args[i].substring(1, args[i].length() - 1);
					buffer.output.writeUTF((String) values[i - 3]);
				} else {
					values[i - 3] = new Integer(Integer.parseInt(args[i]));
					buffer.output.writeInt(Integer.parseInt(args[i]));
				}
			}
			Command2 request = new Command2(Byte.parseByte(args[1]), Byte.parseByte(args[2]), game.player.id, 0, buffer);
			request.ready = "true".equals(args[0]);
			request.setArgs(values);
			Listener listener = (Listener) getAttr("listener");
			request.listener = listener != null ? listener : game.tabs[0];
			((GameFrameCanvas) game).wapConnection.send(request);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Refuses a second screen with the same key.
	 */
	public boolean canAdd() {
		return key == null || findScreen(key) == null;
	}

	public void onEnter() {
	}

	public void onRemove() {
	}

	public boolean drawScreen(Graphics g) {
		return true;
	}

	/**
	 * A soft key with an action runs it and closes the screen.
	 */
	public boolean onKey(int keyCode) {
		if (handleSoftKey(keyCode)) {
			String action = keyCode == 8192 ? argLeft : keyCode == 16384 ? argRight : argCenter != null && !"".equals(argCenter) ? argCenter : argLeft;
			if (action != null && !"".equals(action)) {
				removeScreen(this);
			}
			return true;
		}
		return false;
	}

	public boolean handleCommand(String command, String[] args) {
		if ("sendPt".equals(command)) {
			return sendPoints(args);
		}
		return false;
	}
}
