/*
 * Keeps the stack of overlay screens that sits above the game scenes, and routes drawing, keys and
 * soft-key actions through it. Static methods push, remove and look up screens in the shared
 * screens vector. A push runs onEnter and shows the screen's soft keys. A removal runs onRemove
 * and gives the soft keys back to the new top screen or, when the stack is empty, resumes the
 * current scene. Instance methods switch on the key to reach the matching GuildScreen, HeroView or
 * ShopScreen view. Soft-key actions are text commands parsed in handleSoftKey, and buildSendPt
 * writes the "sendPt" form that sendPoints turns into a Command2 sent over the canvas's
 * wapConnection.
 */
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
	/**
	 * Cast to GameFrameCanvas wherever soft keys are set or requests are sent, so the canvas must
	 * be that subclass.
	 */
	public static MainCanvas game = MainMIDlet.canvas;
	/**
	 * The stack, bottom first.
	 */
	public static Vector screens = new Vector();
	public String key;
	/**
	 * Menu command codes of the left, right and centre soft keys, in that order. All three zero
	 * means the screen sets no soft keys of its own.
	 */
	public int stateCode, stateCount, stateExtra;
	/**
	 * Action strings of the same three soft keys, paired slot by slot with the codes above.
	 */
	public String argLeft, argRight, argCenter;
	/**
	 * Per-screen values, such as "listener" (where sendPoints sends replies) and "own_pos" (read
	 * by the rProp screen on entry).
	 */
	private final Hashtable attrs = new Hashtable();
	/**
	 * Soft keys last set while this screen was on top, restored when it is on top again.
	 */
	private int[] commands;

	public ScreenManager() {
		// The canvas may be made after this class was first loaded.
		game = MainMIDlet.canvas;
	}

	/**
	 * A null key gives an unnamed screen: any number of these may be open at once, and the key
	 * switches below send it to their default branch.
	 */
	public ScreenManager(String key) {
		this();
		this.key = key;
	}

	/**
	 * Does nothing when a screen with this key is already open, because addScreen checks canAdd.
	 */
	public static void pushScreen(String key) {
		addScreen(new ScreenManager(key));
	}

	/**
	 * Opens the screen with this key anew if it is open (one that is not stays closed).
	 */
	public static void reload(String key) {
		// Removes every open screen with the key, not only the top one, then pushes one fresh
		// screen, so its onEnter runs again.
		if (findScreen(key) != null) {
			removeScreenNamed(key);
			pushScreen(key);
		}
	}

	/*
	 * The other names the callers use for the static members.
	 */
	public static void show(String key) { pushScreen(key); }
	public static void showScreen(String key) { pushScreen(key); }
	public static void open(String key) { pushScreen(key); }
	public static void push(String key) { pushScreen(key); }
	public static void openForm(String key) { pushScreen(key); }
	public static void close(String key) { removeScreenNamed(key); }
	public static void pop(String key) { removeScreenNamed(key); }
	public static void closeAll() { clearAll(); }
	public static void reset() { clearAll(); }
	public static ScreenManager current() { return topScreen(); }
	public static void openScreen(String command, String[] args) { dispatchCommand(command, args); }
	public static String buildCommand(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String request(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String create(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static String buildRequest(boolean ready, int subtype, int category, Object[] args) { return buildSendPt(ready, subtype, category, args); }
	public static LoginForm open(String mode, String title) { return createForm(mode, title); }

	/**
	 * Only builds the form; nothing is put on the stack here.
	 */
	public static LoginForm createForm(String mode, String title) {
		return new LoginForm(mode, title);
	}

	public static void addScreen(ScreenManager screen) {
		// A null screen or a duplicate key is dropped silently, and onEnter does not run for it.
		if (screen == null || !screen.canAdd()) {
			return;
		}
		// The screen is appended before onEnter, so it is already the top while its view sets
		// itself up; showCommands then puts its soft keys on the canvas.
		screens.addElement(screen);
		screen.onEnter();
		screen.showCommands();
	}

	public static void removeScreen(ScreenManager screen) {
		// A screen that is not on the stack returns here, so removing it a second time does not
		// run onRemove again.
		if (!screens.removeElement(screen)) {
			return;
		}
		screen.onRemove();
		// Without this step the removed screen's soft keys would stay on the canvas, so the new
		// top, or else the scene, sets its own again.
		ScreenManager top = topScreen();
		if (top != null) {
			top.showCommands();
		} else if (game.currentScene() != null) {
			// The scene below gets its soft keys back.
			game.currentScene().resume();
		}
	}

	public static void removeScreenNamed(String key) {
		// Walks from top to bottom. The size check covers the case where an onRemove closed
		// further screens and the stack shrank below i.
		for (int i = screens.size(); --i >= 0;) {
			if (i < screens.size() && key.equals(((ScreenManager) screens.elementAt(i)).key)) {
				removeScreen((ScreenManager) screens.elementAt(i));
			}
		}
	}

	public static void clearAll() {
		// Removes from the top down, so each onRemove runs while the screens below are still open,
		// and the last removal resumes the scene.
		while (!screens.isEmpty()) {
			removeScreen(topScreen());
		}
	}

	public static ScreenManager topScreen() {
		// The last element is the top, because addScreen appends.
		return screens.isEmpty() ? null : (ScreenManager) screens.lastElement();
	}

	public static ScreenManager findScreen(String key) {
		// Searches from the top first, so when two screens share a key the upper one is returned.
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
		// Only the top screen sees the key; screens below neither handle it nor close.
		ScreenManager top = topScreen();
		if (top == null) {
			return false;
		}
		top.onKey(keyCode);
		return true;
	}

	public static void drawScreens(Graphics g) {
		// Bottom first, so each later screen paints over the earlier ones and the top is drawn
		// last.
		for (int i = 0; i < screens.size(); i++) {
			((ScreenManager) screens.elementAt(i)).drawScreen(g);
		}
	}

	/**
	 * Runs a command that no screen handled: "addScrn(key,...)" opens the screen key; any other
	 * command goes to the top screen.
	 */
	public static void dispatchCommand(String command, String[] args) {
		// Example: the action "addScrn(rTask)" pushes the rTask screen, or does nothing if one is
		// already open.
		if ("addScrn".equals(command)) {
			pushScreen(args[0]);
			return;
		}
		// With no screen open, the command is dropped.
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
		// Example: ready true, subtype 3, category 1 and args {"abc", Integer 5} give
		// sendPt(true,3,1,"abc",5). A null args array gives sendPt(true,3,1).
		StringBuffer buffer = new StringBuffer("sendPt(").append(ready).append(',').append(subtype).append(',').append(category);
		for (int i = 0; args != null && i < args.length; i++) {
			buffer.append(',');
			// Anything that is not a String is written by its toString, and sendPoints later
			// parses it with Integer.parseInt, so only Strings and integers make the round trip.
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
		// MIDP command types: SCREEN is 1 and BACK is 2. OK and every other type, such as CANCEL,
		// ITEM or EXIT, fall to the left key.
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
		// Any slot other than 1 or 2, negatives included, sets the left key. Each call replaces
		// the earlier code and action of that slot.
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
		// Hashtable refuses null values, so a null value removes the entry instead, and getAttr
		// then returns null.
		if (value == null) {
			attrs.remove(name);
		} else {
			attrs.put(name, value);
		}
	}

	public final Object getAttr(String name) {
		return attrs.get(name);
	}

	public void updateCommands(int[] codes) {
		// Once set, these codes replace the three slot codes in showCommands each time this screen
		// becomes the top; null brings the slot codes back.
		commands = codes;
	}

	private void showCommands() {
		int[] codes = commands;
		if (codes == null) {
			// With no soft-key codes at all, the canvas keeps whatever soft keys it already shows.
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
			// 8192 and 16384 are the left and right soft keys. Both 256 and 8388608 select the
			// centre action, which falls back to the left action when the centre has none.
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
		// A "!" prefix marks an action that runs nothing, like "!back". onKey still closes the
		// screen for it, because the string is not empty.
		if (action == null || "".equals(action) || action.startsWith("!")) {
			return true;
		}
		String command = action;
		String[] args = null;
		// Example: sendPt(true,3,1,"abc",5) gives the command sendPt and the args true, 3, 1,
		// "abc" and 5. An action without "(" is a bare command with null args.
		int open = action.indexOf('(');
		if (open >= 0) {
			command = action.substring(0, open);
			args = splitArgs(action.substring(open + 1, action.lastIndexOf(')')));
		}
		// The screen's own handleCommand goes first. Whatever it refuses goes to dispatchCommand,
		// which handles addScrn or passes the command to the top screen.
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
		// The loop runs one step past the end, so the last argument is added when i equals the
		// length. Example: a, "x,y" gives a and "x,y". An empty text gives one empty argument.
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
			// The first three args are ready, subtype and category, so payload values start at
			// index 3.
			Object[] values = new Object[args.length - 3];
			for (int i = 3; i < args.length; i++) {
				// A leading quote marks a string, and both quotes are cut off. Anything else must
				// parse as an int, or the exception makes the method return false before anything
				// is sent.
				if (args[i].startsWith("\"")) {
					values[i - 3] = args[i].substring(1, args[i].length() - 1);
					buffer.output.writeUTF((String) values[i - 3]);
				} else {
					values[i - 3] = new Integer(Integer.parseInt(args[i]));
					buffer.output.writeInt(Integer.parseInt(args[i]));
				}
			}
			// Subtype and category go through Byte.parseByte, so each must lie between -128 and
			// 127.
			Command2 request = new Command2(Byte.parseByte(args[1]), Byte.parseByte(args[2]), game.player.id, 0, buffer);
			request.ready = "true".equals(args[0]);
			// setArgs gets the same payload as Strings and Integers, in the order they were
			// written to the buffer.
			request.setArgs(values);
			Listener listener = (Listener) getAttr("listener");
			// Without a listener attribute, the reply goes to the first tab of the canvas.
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
		// Unnamed screens are always accepted.
		return key == null || findScreen(key) == null;
	}

	/**
	 * A named screen opens the view of its key (most live in GuildScreen; "t..." screens are the
	 * ShopScreen NPC screens).
	 */
	public void onEnter() {
		GuildScreen gs = GuildScreen.getInstance();
		HeroView player = game.player;
		// A null key maps to "", so unnamed screens reach the default branch and open no view.
		switch (key == null ? "" : key) {
			case "Menu": gs.init(); gs.resume(); break;
			case "rState": player.openMode(0); break;
			case "rHorse": gs.openStable(0); break;
			case "rProp": gs.onEnter(getAttr("own_pos") == null ? -1 : ((Integer) getAttr("own_pos")).intValue()); break;
			case "rDepot": gs.clearPassword(); gs.openDepotMenu(); break; // a set password is asked at each visit
			case "rTask": player.loadTasks(); break;
			case "rSkill": gs.closeSkillMenu(); break;
			case "rFrmt": gs.openFormations(); break;
			case "rKyeff": gs.openEffects(); break;
			case "rLabel": gs.openTitles(); break;
			case "sBuy": gs.openItems(); break;
			case "sVoucher": gs.requestRechargeList(); break;
			case "sQuery": gs.requestInfo(); break;
			case "sHelp": gs.requestGuide(); break;
			case "sCons": gs.buildRulesText(); break;
			case "cMail": gs.setMode(-1); break;
			case "sFriends": gs.openFriendList(); break;
			case "sBlackName": gs.openBlacklist(); break;
			case "sGroup": gs.openTeam(); break;
			case "cFC": gs.openGuildCreate(); break;
			case "sTop": gs.open(); break;
			case "stMap": gs.requestMailList(); break;
			case "cTY": gs.resetEntries(); break;
			case "sInvite": gs.initRatingMenu(); break;
			case "sysLL": if (gs.hasLinks()) gs.buildRowMenu(); break; // an empty list shows no rows
			case "sysHelp": gs.openHelp(); break;
			case "sysQuit": gs.openContextMenu(); break;
			case "flower": gs.openAmountMenu(); break;
			case "taskShow": gs.openTaskDetail(); break;
			case "taskInfo": player.reset(); break;
			case "stSetting": gs.returnToMenu(); break;
			default:
				// Other keys starting with "t", except those starting with "task", are shop NPC
				// screens. Any other unknown key opens nothing.
				if (key != null && key.startsWith("t") && !key.startsWith("task")) {
					ShopScreen.getInstance().openView(key);
				}
				break;
		}
	}

	public void onRemove() {
		GuildScreen gs = GuildScreen.getInstance();
		// Keys with no case here, such as rSkill, rFrmt, sVoucher and cMail, leave their view as
		// it is when the screen closes.
		switch (key == null ? "" : key) {
			case "Menu": gs.release(); break;
			case "rState": game.player.closePanel(); break;
			case "rHorse": gs.clearHorse(); break;
			case "rProp": gs.onExit(); break;
			case "rDepot": gs.resetState(); break;
			case "rTask": game.player.clearTasks(); break;
			case "rKyeff": gs.clearEffectPanel(); break;
			case "rPstg": gs.clearReputation(); break;
			case "rLabel": gs.clearTitles(); break;
			case "sBuy": gs.closeItemDetail(); break;
			case "sCons": gs.clearRewardView(); break;
			case "sFriends": gs.closeFriendList(); break;
			case "sBlackName": gs.closeBlacklist(); break;
			case "sGroup": gs.closeTeamMenus(); break;
			case "sTop": gs.close(); break;
			case "stMap": gs.closeOverlay(); break;
			case "sInvite": gs.clearFriendViews(); break;
			case "cTY": gs.clearCaches(); break;
			case "sysLL": gs.closeLinks(); break;
			case "sysHelp": gs.closeHelp(); break;
			case "sysQuit": gs.closeContextMenu(); break;
			case "flower": gs.closeAmountMenu(); break;
			case "taskShow": gs.closeTaskDetail(); break;
			case "taskInfo": game.player.clearTaskDetail(); break;
			default:
				if (key != null && key.startsWith("t") && !key.startsWith("task")) {
					ShopScreen.getInstance().closeView(key);
				}
				break;
		}
	}

	public boolean drawScreen(Graphics g) {
		GuildScreen gs = GuildScreen.getInstance();
		// drawScreens calls this for every screen on the stack, not only the top one. The result
		// is always true.
		switch (key == null ? "" : key) {
			case "Menu": gs.render(g); break;
			case "rState": gs.paintOverlay(g); break;
			case "rHorse": gs.drawMenu(g); break;
			case "rProp": gs.paintBag(g); break;
			case "rDepot": gs.paintDepot(g); break;
			case "rTask": gs.paintTaskList(g); break;
			case "rSkill": gs.paintSkillsPanel(g); break;
			case "rFrmt": gs.paintFormations(g); break;
			case "rKyeff": gs.paintEffects(g); break;
			case "rPstg": gs.paintReputation(g); break;
			case "rLabel": gs.paintTitles(g); break;
			case "sBuy": gs.paintItems(g); break;
			case "sVoucher": gs.paintList(g); break;
			case "sQuery": gs.paintAccount(g); break;
			case "sHelp": gs.paintGuide(g); break;
			// sCons paints the full background first, under its reward view.
			case "sCons": GameFrameCanvas.drawFullBackground(g); gs.paintReward(g); break;
			case "cMail": gs.paintScreen2(g); break;
			case "sFriends": gs.paintFriendList(g); break;
			case "sBlackName": gs.paintBlacklist(g); break;
			case "sGroup": gs.paintTeam(g); break;
			case "cFC": gs.drawGuildInfo(g); break;
			case "sTop": gs.paint(g); break;
			case "stMap": gs.paintOverlay2(g); break;
			case "cTY": gs.paintList2(g); break;
			case "sInvite": gs.paintScreen3(g); break;
			case "sysLL": gs.paintRowMenu(g); break;
			case "sysHelp": gs.paintHelp(g); break;
			case "sysQuit": gs.paintContextMenu(g); break;
			case "flower": gs.paintAmountMenu(g); break;
			case "taskShow": gs.paintTaskDetail(g); break;
			case "taskInfo": game.player.paintTaskDetail(g); break;
			case "stSetting": gs.onLeave(); break;
			default:
				// Unlike onEnter and onRemove, any key starting with "t" goes to ShopScreen here,
				// including task keys other than taskShow and taskInfo.
				if (key != null && key.startsWith("t")) {
					ShopScreen.getInstance().paintView(key, g);
				}
				break;
		}
		return true;
	}

	/**
	 * A soft key with an action runs it and closes the screen. A named screen passes the key to
	 * its view and closes when the view leaves it unhandled (the back key).
	 */
	public boolean onKey(int keyCode) {
		// A soft key with a non-empty action, "!" actions included, has already run it in
		// handleSoftKey. The screen closes after the action, so a screen the action pushed stays
		// open and gets the soft keys back.
		if (handleSoftKey(keyCode)) {
			String action = keyCode == 8192 ? argLeft : keyCode == 16384 ? argRight : argCenter != null && !"".equals(argCenter) ? argCenter : argLeft;
			if (action != null && !"".equals(action)) {
				removeScreen(this);
				return true;
			}
			// An unnamed screen stays open on a soft key with no action. A named screen passes
			// that key on to its view.
			if (key == null) {
				return true;
			}
		}
		GuildScreen gs = GuildScreen.getInstance();
		// Cases that assign nothing, such as rFrmt, rPstg and rLabel, leave handled true, so those
		// screens close only through a soft-key action.
		boolean handled = true;
		switch (key == null ? "" : key) {
			case "Menu": handled = gs.onKey(keyCode); break;
			case "rState": handled = gs.handleKey4(keyCode); break;
			case "rHorse": handled = gs.handleKey5(keyCode); break;
			case "rProp": handled = gs.handleKey3(keyCode); break;
			case "rDepot": handled = gs.handleKey(keyCode); break;
			case "rTask": handled = gs.onTaskListKey(keyCode); break;
			case "rSkill": handled = gs.handleSkillKey(keyCode); break;
			case "rFrmt": gs.handleFormationKey(keyCode); break;
			case "rKyeff": handled = gs.handleEffectKey(keyCode); break;
			case "rPstg": GuildScreen.handleReputationKey(keyCode); break;
			case "rLabel": gs.handleTitleKey(keyCode); break;
			case "sBuy": handled = gs.handleItemKey(keyCode); break;
			case "sVoucher": handled = gs.handleRechargeKey(keyCode); break;
			case "sQuery": handled = gs.handleAccountKey(keyCode); break;
			case "sHelp": handled = gs.handleGuideKey(keyCode); break;
			case "sCons": handled = GuildScreen.shouldStayOpen(keyCode); break;
			case "cMail": handled = gs.handleKey7(keyCode); break;
			case "sFriends": handled = gs.onFriendListKey(keyCode); break;
			case "sBlackName": handled = gs.onBlacklistKey(keyCode); break;
			case "sGroup": handled = gs.onTeamKey(keyCode); break;
			case "cFC": handled = gs.handleCommand(keyCode); break;
			case "sTop": handled = gs.handleKey8(keyCode); break;
			case "stMap": handled = gs.isOverlayKeyConsumed(keyCode); break;
			case "cTY": handled = gs.handleList2Key(keyCode); break;
			case "sInvite": handled = gs.handleScreen3Key(keyCode); break;
			// With no links, every key keeps the screen open except 16384, the right soft key,
			// which closes it.
			case "sysLL": handled = gs.hasLinks() ? gs.handleLinkKey(keyCode) : keyCode != 16384; break;
			case "sysHelp": handled = gs.handleHelpKey(keyCode); break;
			case "sysQuit": handled = gs.handleContextKey(keyCode); break;
			case "flower": { // handleAmountKey reports false for every key: the screen closes on back and once sent
				boolean sends = gs.choosingAmount() && (keyCode == 256 || keyCode == 8192 || keyCode == 8388608);
				gs.handleAmountKey(keyCode);
				handled = keyCode != 16384 && !sends;
				break;
			}
			case "taskShow": handled = gs.onTaskDetailKey(keyCode); break;
			case "taskInfo": handled = game.player.onTaskKey(keyCode); break;
			case "stSetting": handled = gs.handleMenuKey(keyCode); break;
			default:
				if (key != null && key.startsWith("t")) {
					handled = ShopScreen.getInstance().keyView(key, keyCode);
				} else {
					// Unnamed screens reach this branch only with non-soft keys, because soft keys
					// returned above. An unknown named key closes on 16384.
					handled = keyCode != 16384;
				}
				break;
		}
		// A view that reports the key unhandled closes the screen. The method reports the key as
		// taken either way.
		if (!handled) {
			removeScreen(this);
		}
		return true;
	}

	public boolean handleCommand(String command, String[] args) {
		// Only sendPt is known here. Any other command returns false, so handleSoftKey passes it
		// to dispatchCommand.
		if ("sendPt".equals(command)) {
			return sendPoints(args);
		}
		return false;
	}
}
