package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The game canvas once it runs: account and login state, the player and the scenes, chat and
 * notices, the shared input box, popups, static drawing helpers and layout constants, and the
 * callbacks of the connections. Screen 1 of GameFrameCanvas shows screens[currentScreen]: 0 the
 * login screen (account form, server and line lists), 1 the game (SceneManager over tabs).
 */
public class MainCanvas extends GameFrameCanvas implements Listener, FormListener {

    // ---- account and login session (static) ----
    public static String userAccount = "";
    public static String userPassword = "";
    public static int userId = -1;
    public static String phoneNumber = "";
    public static String clientIp = "";
    public static long loginStartTime;
    public static String pendingCode = "";
    public static String qqLinkId = "";
    /** Server id of the chosen zone; sent in the game connection header. */
    public static String chargeAmount = "0";
    /** Line id of the chosen line. */
    public static String chargePoints = "0";
    /** The cached server list, "id,name|id,name|". */
    public static String tempText = "";
    public static boolean inMenu;
    /** A blocking request is on its way: keys are dropped and the wait bar is drawn. */
    public static boolean busy;
    public static int cooldownTicks;
    public static String lastServerNotice = "";
    public static long lastActionTimeA;
    public static long lastActionTimeB;
    public static String mailDraftKey = "M_draft";

    // ---- login screen state (read through LoginScreen.host) ----
    /** Lines of the line list: id, name, status text, status code, address index. */
    public String[][] chatLines;
    /** Names of the lines in the line list. */
    public String[] friendNames;
    /** Selected line. */
    public int listOffset2;
    /** Top gap of the rows inside the line list box. */
    public int listLimit;
    public PixelImage chatRecord;
    public TextField passwordField;
    public TextField usernameField;
    /** 1 when a free account connects without a stored name. */
    public int screenStep;
    public String[][] serverLines = {{"0"}};
    public int selectedLine;
    private boolean ready;
    private int listTop;
    private String pendingText = "";
    private RichTextView popupBox;
    private int popupX = 20;
    private int popupY = 110;
    private int popupWidth = 200;
    private int popupHeight = 100;
    private int touchStartX;
    private int touchStartY;
    private int touchDelta;
    private int touchThreshold;
    private LoginForm usernameForm;
    /** The form whose OK and back come to confirm and cancel. */
    private LoginForm activeForm;

    // ---- role name entry ----
    private String roleName = "";
    private TextField roleNameField;
    private LoginForm roleNameForm;
    /** 修改密码 (the login submenu): 帐号, 旧密码, 新密码. */
    private LoginForm passwordForm;
    /** NameEntryCommand refused the name typed last. */
    private boolean roleNameRefused;

    // ---- player and world ----
    public HeroView player;
    public FlyGuide flyGuide;
    /** Bound shortcut names per kind (1 item, 2 skill), null while nothing of that kind is bound. */
    public String[][] hotkeySets = new String[3][];
    public boolean depotBusy;
    public int openMode;

    // ---- scenes and screens ----
    public AbstractScene[] tabs;
    public int selectedTab;
    public Scene[] screens;
    public int currentScreen;
    /** Non-zero shows the other named characters whatever the settings say. */
    public int viewMode;
    /** Set while the game waits for the hero after entering a game server. */
    public boolean paused;
    /** Held by a reply's dispatch, a key and a tick of the game screen. */
    private final Object turn = new Object();
    /** Requests sent in the current connect stage. */
    public int loadStep;

    // ---- chat and notices ----
    /** 0 chat lines hidden, 1 shown over the map, 2 the chat history view. */
    public int chatMode = 1;
    public static Vector notifications = new Vector();
    /** Names that talked privately, offered as targets. */
    public static Vector noticeList = new Vector();
    public static Vector recentTargets = new Vector();
    /** Friend names offered as mail receivers. */
    public static Vector friendList = new Vector();
    public static PixelImage chatBackground;
    public static int chatBottomY = 298;
    /** Row 0: the text each face image of the chat and mail forms inserts. */
    public static String[][] optionFlags = new String[1][20];
    private static final String[] CHAT_TYPE_NAMES = {"\u4e16\u754c", "\u79c1\u804a"}; // 世界 私聊
    /** Chat history: {Integer kind, String line}, newest last. */
    private Vector chatHistory = new Vector();
    private int chatScroll;
    private int previousChatMode = 1;
    private int chatType = 5;
    /** Chat kinds offered in the chat form: 5 world, 2 private. */
    private int[] chatTypes = {5, 2};
    private ChoiceGroup chatTypeGroup;
    private LoginForm privateForm;
    private TextField privateTargetField;
    private TextField chatField;
    private String privateTarget = "";

    // ---- shared number/text input box ----
    public int inputValue;
    public int inputMax;
    public boolean inputVisible;
    public int inputWidth = 70;
    public int inputOffset;
    private String inputLabel = "";
    private int inputX = 120;
    private int inputY = 160;
    /** Where no layout sets one, six digits (the steward's year and month). */
    private static final int DEFAULT_LIMIT = 999999;
    private int inputLimit = DEFAULT_LIMIT;
    /** 0 number, 1 text of digits. */
    private int inputMode;
    private StringBuffer inputText = new StringBuffer();

    // ---- keys ----
    public static final int UP_PRESSED = 2;
    public static final int DOWN_PRESSED = 64;
    public static final int LEFT_PRESSED = 4;
    public static final int RIGHT_PRESSED = 32;
    /** Pairs of {skill name, key label} of the bound skill shortcuts. */
    public static final String[] SKILL_KEYS = new String[8];
    private static final String[] KEY_LABELS = {"1", "3", "7", "9"};

    // ---- messages ----
    private Vector messages = new Vector();
    private RichTextView messageBox;
    private String messageText;
    private int messageTicks;
    private int messageFrame;

    // ---- layout constants and colours ----
    public static final int[][] colorPairs = {{0, 1}, {10461087, 1}, {0, 1}};
    public static final int[][] borderColor = {{0, 1}, {15853568, 1}};
    public static final int[][] panelBorderColors = {{0, 1}, {10461087, 1}, {0, 1}};
    public static final int[][] PANEL_PATTERN = {{0, 1}, {10461087, 1}, {0, 1}};
    public static final int[][] HEADER_PATTERN = {{0, 1}, {12429152, 2}};
    public static final int[][] LIST_PATTERN = {{0, 1}, {9277747, 1}};
    public static final int[][] PORTRAIT_PATTERN = {{0, 1}, {15853568, 2}, {0, 1}};
    public static final int[][] levelColors = {{0, 1}, {10461087, 1}};
    /** Chat strip colour by scene height index. */
    public static final int[] backgroundColors = {0x66000000, 0x66000000, 0x66000000, 0x66000000, 0x66000000};
    public static final int footerHeight = 115;
    public static final int footerY = 167;
    public static final int listHeight = 140;
    public static final int panelHeight = 255;
    public static final int panelY = 25;
    public static final int titleHeight = MainMIDlet.lineHeight + 6;
    public static final int titleTop = 3;
    public static final int layoutA = 115 - (MainMIDlet.lineHeight << 1);
    /** The band of two lines at the foot of the lower frame (167 to 282): its height and top. */
    public static final int layoutB = MainMIDlet.lineHeight << 1;
    public static final int layoutC = 282 - layoutB;

    static {
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = "";
        }
        for (int i = 0; i < optionFlags[0].length; i++) {
            optionFlags[0][i] = i < 10 ? "/0" + i : "/" + i;
        }
    }

    public MainCanvas() {
        super();
        ScreenManager.game = this;
    }

    // ================= account helpers =================

    /** 1 to 20 letters and digits. */
    public static boolean isValidAccount(String s) {
        if (s == null || s.length() < 1 || s.length() > 20) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasNoSpace(String s) {
        return s != null && !s.equals("") && s.indexOf(' ') == -1 && s.indexOf('\u3000') == -1;
    }

    /** Stores the current account and password in RMS. */
    public static void saveAccount() {
        ResManager.handler.put("L_usn", userAccount == null ? "" : userAccount);
        ResManager.handler.put("L_usp", userPassword == null ? "" : userPassword);
        ResManager.releaseAssets();
    }

    public static void saveSetting(String key, String value) {
        ResManager.handler.put(key, value == null ? "" : value);
        ResManager.releaseAssets();
    }

    public static void saveRecord(String key, String value) {
        saveSetting(key, value);
    }

    /** Saves the account that logged in, so the main menu offers quick enter next time. */
    public static void initMainMenu() {
        saveAccount();
    }

    /** Forgets the bound skill shortcuts. */
    public static void resetNameCache() {
        for (int i = 0; i < SKILL_KEYS.length; i++) {
            SKILL_KEYS[i] = null;
        }
    }

    // ================= login screen accessors =================

    static boolean isReady(MainCanvas c) { return c.ready; }
    static void setReadyFlag(MainCanvas c, boolean b) { c.ready = b; }
    static int getPendingAction(MainCanvas c) { return c.listTop; }
    static void setPendingAction(MainCanvas c, int i) { c.listTop = i; }
    static String getPendingText(MainCanvas c) { return c.pendingText; }
    static void setPendingText(MainCanvas c, String s) { c.pendingText = s; }
    static void appendPendingText(MainCanvas c, Object o) { c.pendingText = c.pendingText + o; }
    static RichTextView getPopupBox(MainCanvas c) { return c.popupBox; }
    static void setPopupBox(MainCanvas c, RichTextView r) { c.popupBox = r; }
    static int getPopupX(MainCanvas c) { return c.popupX; }
    static int getPopupY(MainCanvas c) { return c.popupY; }
    static int getPopupWidth(MainCanvas c) { return c.popupWidth; }
    static int getPopupHeight(MainCanvas c) { return c.popupHeight; }
    static int getTouchStartX(MainCanvas c) { return c.touchStartX; }
    static void setTouchStartX(MainCanvas c, int i) { c.touchStartX = i; }
    static int getTouchStartY(MainCanvas c) { return c.touchStartY; }
    static void setTouchStartY(MainCanvas c, int i) { c.touchStartY = i; }
    static int getTouchDelta(MainCanvas c) { return c.touchDelta; }
    static void setTouchDelta(MainCanvas c, int i) { c.touchDelta = i; }
    static int getTouchThreshold(MainCanvas c) { return c.touchThreshold; }
    static void setTouchThreshold(MainCanvas c, int i) { c.touchThreshold = i; }
    static LoginForm getUsernameForm(MainCanvas c) { return c.usernameForm; }

    /** The login form's OK and back come back to this canvas. */
    static void setUsernameForm(MainCanvas c, LoginForm f) {
        c.usernameForm = f;
        if (f != null) {
            c.activeForm = f;
        }
    }

    static String getRoleName(MainCanvas c) { return c.roleName; }
    static TextField getRoleNameField(MainCanvas c) { return c.roleNameField; }
    static LoginForm getRoleNameForm(MainCanvas c) { return c.roleNameForm; }
    static void setRoleNameField(MainCanvas c, TextField t) { c.roleNameField = t; }
    static void setRoleNameForm(MainCanvas c, LoginForm f) { c.roleNameForm = f; }
    static void setRoleNameValue(MainCanvas c, String s) { c.roleName = s; }

    /**
     * Stage 1 shows the login screen for pendingAction. Stage 2 follows once the game connection
     * has its header (a line was chosen, or a role was left): the game screen waits, with an empty
     * scene table, for the server to announce the hero (1/102, answered with 2/59). Stage 3 starts
     * the game once the hero has arrived. A tick of the game screen takes turns with it, as with a
     * reply's dispatch (the key that picks a line runs stage 2 on the key thread).
     */
    public void setConnectStage(int stage) {
        synchronized (turn) {
            enterConnectStage(stage);
        }
    }

    private void enterConnectStage(int stage) {
        if (screens == null) {
            screens = new Scene[] {new LoginScreen(this), new SceneManager(this)};
        }
        switch (stage) {
            case 1:
                screens[currentScreen].release();
                currentScreen = 0;
                screens[0].init();
                break;
            case 2:
                ScreenManager.clearAll();
                screens[currentScreen].release();
                currentScreen = 1;
                tabs = new AbstractScene[2];
                selectedTab = 0;
                if (player == null) {
                    player = new HeroView(new Role());
                }
                if (wapConnection == null) {
                    wapConnection = Cipher.open(settingValues[1][0]);
                    wapConnection.setAddress(MainMIDlet.serverAddresses[0]);
                    wapConnection.setListener(this);
                    wapConnection.setHeader(new byte[] {MainMIDlet.loginType, Byte.parseByte(chargeAmount),
                        Byte.parseByte(chargePoints), -1, -1});
                }
                loadStep = 0;
                Command2 poll = new Command2((byte) 0, (byte) 0, player.id, 0, new DataBuffer());
                poll.ready = false;
                poll.listener = screens[1];
                wapConnection.send(poll);
                loadStep++;
                break;
            case 3:
                currentScreen = 1;
                screens[1].init();
                if (screenStep == 1) {
                    // a free account that is not stored (register from the main menu): the form
                    // that registers it (RegisterAction, 1/22)
                    screenStep = 0;
                    ScreenManager.createForm("stRstU", "\u6ce8\u518c"); // 注册
                } else if (player.name.equals("")) {
                    openRoleNameForm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a payment page of the recharge screen (type 8 a charge entry, 9 a card entry) in the
     * phone's browser; paying happens outside the game.
     */
    public void connectToServer(int type, String address) {
        try {
            MainMIDlet.instance.platformRequest(address.startsWith("http://") ? address : "http://" + address);
        } catch (Exception e) {
            MainMIDlet.logError("MainCanvas.connectToServer" + type, e, 18);
        }
    }

    // ================= player =================

    /**
     * Binds key 1, 3, 7 or 9 to an item (kind 1) or skill (kind 2); the settings screen shows the
     * bound names.
     */
    public void bindShortcut(int key, String name, int kind) {
        int slot;
        switch (key) {
            case 0x80000: slot = 0; break;
            case 0x200000: slot = 1; break;
            case 0x2000000: slot = 2; break;
            case 0x8000000: slot = 3; break;
            default: return;
        }
        for (int i = 0; i < 4; i++) {
            if (name.equals(slotNames[i << 1])) {
                slotNames[i << 1] = "";
                slotNames[(i << 1) + 1] = "";
            }
        }
        slotNames[slot << 1] = name;
        slotNames[(slot << 1) + 1] = Integer.toString(kind);
        refreshShortcuts();
        showMessage(name + "\u2192" + KEY_LABELS[slot]);
    }

    /** Rebuilds hotkeySets and SKILL_KEYS from the bindings in slotNames. */
    static void refreshShortcuts() {
        MainCanvas canvas = MainMIDlet.canvas;
        if (canvas != null) {
            canvas.hotkeySets[1] = null;
            canvas.hotkeySets[2] = null;
        }
        for (int i = 0; i < 4; i++) {
            String bound = slotNames[i << 1];
            int boundKind = parseInt(slotNames[(i << 1) + 1]);
            if (canvas != null && bound != null && !bound.equals("") && boundKind > 0 && boundKind < 3) {
                if (canvas.hotkeySets[boundKind] == null) {
                    canvas.hotkeySets[boundKind] = new String[4];
                }
                canvas.hotkeySets[boundKind][i] = bound;
            }
            SKILL_KEYS[i << 1] = boundKind == 2 ? bound : null;
            SKILL_KEYS[(i << 1) + 1] = KEY_LABELS[i];
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null || s.equals("") ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** After the depot password changed: the depot menu is built again (set or change password). */
    public void refreshDepot() {
        GuildScreen.getInstance().openDepotMenu();
    }

    // ================= scenes =================

    public AbstractScene currentScene() {
        return tabs == null ? null : tabs[selectedTab];
    }

    public AbstractScene getScene() {
        return currentScene();
    }

    /** The map scene (tab 0). */
    public RiskScene showDefaultCommands() {
        return tabs == null ? null : (RiskScene) tabs[0];
    }

    /** Prepares the in-game panels: the chat view starts at its newest line. */
    public void initPanels() {
        chatScroll = 0;
        chatMode = settingValues[2][0] > 0 ? 1 : 0;
        previousChatMode = chatMode;
        messages.removeAllElements();
        messageBox = null;
    }

    /** Mode 2 opens the chat history view, any other mode closes it. */
    public void navigateMenu(int mode) {
        if (mode == 2 && chatMode != 2) {
            previousChatMode = chatMode;
            chatMode = 2;
            chatScroll = 0;
            setMenuCommands(new int[] {1, 24});
        } else if (chatMode == 2) {
            chatMode = previousChatMode;
            // the scene sets its own soft keys again
            if (screens != null && currentScene() != null) {
                screens[currentScreen].resume();
            }
        }
    }

    public void refreshScreen() {
        if (chatBackground == null) {
            chatBackground = PixelImage.createSolid(240, MainMIDlet.lineHeight, backgroundColors[0]);
        }
    }

    public void refreshView() {
        refreshScreen();
    }

    /**
     * Draws the chat over the scene: the newest lines above chatBottomY in modes 1, the whole
     * history in mode 2.
     */
    public void drawLogo(Graphics g) {
        int lh = MainMIDlet.lineHeight;
        if (chatMode == 2) {
            drawBorderedBox(g, 0, 0, 240, 300, PANEL_PATTERN, 2950917);
            drawHeaderPanel(g, 120, titleTop, "\u804a\u5929"); // 聊天
            int rows = (300 - titleHeight - 10) / lh;
            int y = 296 - lh;
            for (int i = chatHistory.size() - 1 - chatScroll, n = 0; i >= 0 && n < rows; i--, n++) {
                drawChatLine(g, (Object[]) chatHistory.elementAt(i), 4, y);
                y -= lh;
            }
            return;
        }
        if (chatMode == 0) {
            return;
        }
        int rows = settingValues[2][0];
        int y = chatBottomY - lh;
        for (int i = chatHistory.size() - 1, n = 0; i >= 0 && n < rows; i--, n++) {
            if (chatBackground != null) {
                chatBackground.drawAligned(g, 0, y, 20);
            }
            drawChatLine(g, (Object[]) chatHistory.elementAt(i), 2, y);
            y -= lh;
        }
    }

    private static void drawChatLine(Graphics g, Object[] entry, int x, int y) {
        int kind = ((Integer) entry[0]).intValue();
        int color = kind == 2 ? 0xFF80FF : kind == 6 || kind == 8 ? 0xFFFF40 : 0xFFF0D6;
        RichTextView view = (RichTextView) entry[2]; // draws the ≮C colour spans without their markers
        view.setColor(color);
        view.setOrigin(x, y);
        view.paint(g);
    }

    // ================= chat =================

    /**
     * Adds a line to the chat: channel 1 lines are notices and are also shown as a message.
     */
    public void addChatMessage(int channel, int kind, String from, String text) {
        if (text == null) {
            return;
        }
        String line = from == null ? text : from + "\uff1a" + text;
        chatHistory.addElement(new Object[] {new Integer(kind), line,
                new RichTextView(line.replace('\n', ' '), MainMIDlet.font, 240 - 4, MainMIDlet.lineHeight)});
        while (chatHistory.size() > 50) {
            chatHistory.removeElementAt(0);
        }
        if (channel == 1) {
            showMessage(text);
        }
    }

    public void addNotice(int channel, int kind, String from, String text) { addChatMessage(channel, kind, from, text); }

    /** The notices of the hero stream: int n, then n texts. */
    public static void readNotices(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String text = in.readUTF();
            if (MainMIDlet.canvas != null) {
                MainMIDlet.canvas.addChatMessage(0, 6, null, text);
            }
        }
    }

    /** Adds s to the front of list once, keeping at most 10 names. */
    public static void addUniqueLimited(Vector list, String s) {
        if (s == null || s.equals("")) {
            return;
        }
        list.removeElement(s);
        list.addElement(s);
        while (list.size() > 10) {
            list.removeElementAt(0);
        }
    }

    public static void addRecent(Vector list, String s) {
        addUniqueLimited(list, s);
    }

    public static RichTextView createRichText(String text, int x, int y, int width, int height, int anchor) {
        RichTextView view = new RichTextView(text, MainMIDlet.font, width, height);
        view.setAlignment(anchor);
        view.setOrigin(x, y);
        view.setColor(16774102);
        return view;
    }

    /** Opens the chat form for a private talk to name. */
    public void openPrivateChat(String name) {
        openChatForm(2, name);
    }

    public void startChat(String name) {
        openPrivateChat(name);
    }

    private void openChatForm(int kind, String target) {
        privateForm = new LoginForm("\u804a\u5929"); // 聊天
        String[] labels = new String[chatTypes.length];
        int selected = 0;
        for (int i = 0; i < chatTypes.length; i++) {
            labels[i] = CHAT_TYPE_NAMES[i];
            if (chatTypes[i] == kind) {
                selected = i;
            }
        }
        chatTypeGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, labels, null);
        chatTypeGroup.setSelectedIndex(selected, true);
        privateTargetField = new TextField("", target == null ? privateTarget : target, 12, 0);
        chatField = new TextField("", "", 40, 0);
        privateForm.append(chatTypeGroup);
        privateForm.append(chatField);
        privateForm.append("");
        privateForm.setImageChoices(chatField, HeroView.loadSkillImages(), optionFlags[0]);
        ChoiceGroup names = new ChoiceGroup("", ChoiceGroup.POPUP);
        ChatFormListener listener = new ChatFormListener(this, names);
        privateForm.setItemStateListener(listener);
        chatType = chatTypes[selected];
        if (chatType == 2) {
            listener.itemStateChanged(chatTypeGroup);
        }
        privateForm.setListener(this);
        activeForm = privateForm;
        privateForm.showScreen(true);
    }

    /** Sends the text of the chat form: 12/9 to the private target, 12/12 to the world. */
    private void sendChat() {
        String text = chatField.getString();
        if (text == null || text.equals("")) {
            return;
        }
        try {
            DataBuffer buffer = new DataBuffer();
            Command2 request;
            if (chatType == 2) {
                String target = privateTargetField.getString();
                if (target == null || target.equals("")) {
                    return;
                }
                privateTarget = target;
                buffer.output.writeUTF(target);
                buffer.output.writeUTF(text);
                request = new Command2((byte) 12, (byte) 9, player.id, 0, buffer);
                request.setArgs(new Object[] {target, text});
                request.listener = screens[currentScreen];
            } else {
                buffer.output.writeUTF(text);
                request = new Command2((byte) 12, (byte) 12, player.id, 0, buffer);
                request.listener = this;
            }
            request.ready = false;
            wapConnection.send(request);
        } catch (IOException e) {
            MainMIDlet.logError("MainCanvas.sendChat", e, 30);
        }
    }

    /** The wait bar while the game waits for the hero (after 2/59 went out). */
    public void showBubble() {
        busy = true;
    }

    public void resetBubbleState() {
        busy = false;
    }

    static ChoiceGroup getChatTypeGroup(MainCanvas c) { return c.chatTypeGroup; }
    static int[] getChatTypes(MainCanvas c) { return c.chatTypes; }
    static void setChatType(MainCanvas c, int type) { c.chatType = type; }
    static LoginForm getPrivateForm(MainCanvas c) { return c.privateForm; }
    static TextField getPrivateTargetField(MainCanvas c) { return c.privateTargetField; }
    static String getPrivateTarget(MainCanvas c) { return c.privateTarget; }
    static void setPrivateTarget(MainCanvas c, String s) { c.privateTarget = s; }

    // ================= input box =================

    /** Shows the box with value 0 and the default limit, until a layout sets its own. */
    public void startInput() {
        inputValue = 0;
        inputMax = 0;
        inputLimit = DEFAULT_LIMIT;
        inputOffset = 0;
        inputText.setLength(0);
        inputVisible = true;
    }

    public void stopInput() {
        inputVisible = false;
        inputText.setLength(0);
        inputMode = 0;
    }

    public void beginInput() {
        inputText.setLength(0);
        inputValue = 0;
        inputVisible = true;
    }

    /**
     * Digits type into the box, LEFT (4) deletes the last one; in number mode up and down step
     * the value. The value stays within inputMax (when set) and the layout's limit.
     */
    public void handleInputKey(int key) {
        if (inputMode == 1) {
            int digit = digitOf(key);
            if (digit >= 0 && inputText.length() < inputLimit) {
                inputText.append(digit);
            } else if (key == 4 && inputText.length() > 0) {
                inputText.setLength(inputText.length() - 1);
            }
            inputValue = inputText.length() == 0 ? 0 : parseInt(inputText.toString());
            return;
        }
        switch (key) {
            case 2:
                inputValue++;
                break;
            case 64:
                inputValue--;
                break;
            default:
                inputValue = updateInputValue(key, inputValue);
                break;
        }
        int max = inputMax > 0 && inputMax < inputLimit ? inputMax : inputLimit;
        if (inputValue > max) {
            inputValue = max;
        }
        if (inputValue < 0) {
            inputValue = 0;
        }
    }

    public void drawInput(Graphics g) {
        if (!inputVisible) {
            return;
        }
        String text = inputMode == 1 ? inputText.toString() : Integer.toString(inputValue);
        int labelWidth = MainMIDlet.font.stringWidth(inputLabel);
        int h = MainMIDlet.lineHeight + 4;
        drawBorderedBox(g, inputX + labelWidth, inputY, inputWidth, h, boxColors, 0);
        g.setColor(16774102);
        g.drawString(inputLabel, inputX, inputY + 2, 20);
        g.drawString(text, inputX + labelWidth + inputWidth - 4, inputY + 2, 24);
        if ((MainMIDlet.tick >> 2 & 1) == 0) {
            int cx = inputX + labelWidth + inputWidth - 3;
            g.drawLine(cx, inputY + 3, cx, inputY + h - 4);
        }
    }

    public void setInputLabel(String label) {
        inputLabel = label == null ? "" : label;
    }

    public void setInputLayout(int x, int y, int limit) {
        inputX = x;
        inputY = y;
        inputLimit = limit;
    }

    public void setInputVisible(boolean visible) {
        inputVisible = visible;
    }

    public void setInputMode(int mode) {
        inputMode = mode;
        inputText.setLength(0);
    }

    public String getInputText() {
        return inputMode == 1 ? inputText.toString() : Integer.toString(inputValue);
    }

    public int getInputLength() {
        return getInputText().length();
    }

    /** Clears what was typed and the limit an earlier screen set; the box shows. */
    public void resetInputBuffer() {
        inputText.setLength(0);
        inputValue = 0;
        inputMax = 0;
        inputVisible = true;
    }

    /** The box, still shown, starts over for the next amount. */
    public void resetInput() {
        inputLabel = "";
        inputMode = 0;
        inputValue = 0;
        inputMax = 0;
    }

    /** A digit key appends its digit to value, LEFT (4) drops the last digit. */
    public static int updateInputValue(int key, int value) {
        int digit = digitOf(key);
        if (digit >= 0) {
            return value > 99999999 ? value : value * 10 + digit;
        }
        if (key == 4) {
            return value / 10;
        }
        return value;
    }

    private static int digitOf(int key) {
        for (int d = 0; d < 10; d++) {
            if (key == 0x40000 << d) {
                return d;
            }
        }
        return -1;
    }

    /** Holds the keys until the reply of the request just sent. */
    public void lockInput() {
        busy = true;
    }

    public void setTrading(boolean b) { setBusy(b); }

    public void setWaiting(boolean b) { setBusy(b); }

    public void setBusy(boolean b) {
        busy = b;
    }

    // ================= keys =================

    /**
     * Keys no scene took: '#' opens the chat form, '*' the chat history view; in that view up and down scroll,
     * fire and the left soft key open the chat form, the right soft key and '*' close the view.
     */
    public void dispatchKey(int key) {
        if (chatMode == 2) {
            switch (key) {
                case 2:
                case 0x100000:
                    if (chatScroll < chatHistory.size() - 1) {
                        chatScroll++;
                    }
                    return;
                case 64:
                case 0x4000000:
                    if (chatScroll > 0) {
                        chatScroll--;
                    }
                    return;
                case 16384:
                case 0x20000:
                    navigateMenu(0);
                    return;
                case 8192:
                case 256:
                case 0x800000:
                case 65536:
                    openChatForm(chatType, null);
                    return;
                default:
                    return;
            }
        }
        if (key == 65536) {
            openChatForm(chatType, null);
        } else if (key == 0x20000) {
            navigateMenu(2);
        }
    }

    // ================= popups and messages =================

    /** Shows text in a box over any screen for a few seconds; a key closes it in the game. */
    public void showMessage(final String text) {
        final LoginForm form = LoginForm.shown;
        if (form != null && text != null) {
            // the canvas is hidden behind a form: an alert shows the text, then the form again
            // (queued after the form's own setCurrent)
            final Display display = Display.getDisplay(MainMIDlet.instance);
            display.callSerially(new Runnable() {
                public void run() {
                    Alert alert = new Alert(null, text, null, AlertType.INFO);
                    alert.setTimeout(3000);
                    display.setCurrent(alert, form);
                }
            });
            return;
        }
        // a text already shown or waiting (a retried request repeats its text) is not queued again
        if (text == null || messages.contains(text) || messageBox != null && text.equals(messageText)) {
            return;
        }
        messages.addElement(text);
    }

    /** Puts the card on top of the screen stack. */
    public static void showAlert(InfoCard card) {
        ScreenManager.addScreen(card);
    }

    public static void showDialog(InfoCard card) { showAlert(card); }

    private void drawMessage(Graphics g) {
        if (messageBox == null) {
            if (messages.isEmpty()) {
                return;
            }
            String text = (String) messages.elementAt(0);
            messageText = text;
            messages.removeElementAt(0);
            messageBox = new RichTextView(text, MainMIDlet.font, 190, 0);
            messageBox.setColor(16774102);
            messageBox.setOrigin(25, 0);
            messageTicks = 40 + text.length();
        }
        int h = messageBox.totalHeight > 200 ? 200 : messageBox.totalHeight;
        if (h < MainMIDlet.lineHeight) {
            h = MainMIDlet.lineHeight;
        }
        messageBox.setViewHeight(h);
        int y = 150 - (h >> 1);
        messageBox.setOrigin(25, y);
        drawImagePanel(g, 15, y - 8, 210, h + 16, ResManager.uiImages[8], "1111");
        messageBox.paint(g);
        // drawn again by drawDialog in the same frame: counted once
        if (messageFrame != MainMIDlet.tick) {
            messageFrame = MainMIDlet.tick;
            if (--messageTicks <= 0) {
                messageBox = null;
            }
        }
    }

    public void drawDialog(Graphics g) {
        drawMessage(g);
    }

    /** Redraws the screen now. */
    public void refresh() {
        repaint();
    }

    /** The about screen's soft key: only "OK". */
    public void showAboutCommands() {
        setMenuCommands(new int[] {1});
    }

    /** The popup box of the login screen while it is up, else null. */
    public static Object drawSoftKeys() {
        return MainMIDlet.canvas == null ? null : MainMIDlet.canvas.popupBox;
    }

    // ================= static drawing helpers =================

    public static void drawTitle(Graphics g, String title) {
        drawHeaderPanel(g, 120, titleTop, title);
    }

    /** A dark band along the right and bottom edges of the box. */
    public static void drawShadow(Graphics g, int x, int y, int w, int h) {
        int color = g.getColor();
        g.setColor(0);
        g.fillRect(x + w, y + 2, 2, h);
        g.fillRect(x + 2, y + h, w, 2);
        g.setColor(color);
    }

    public static void drawOutline(Graphics g, int x, int y, int w, int h, int color) {
        int previous = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(previous);
    }

    /**
     * The backdrop with a title bar and, below it, one tab per label; tab selected is
     * highlighted. width is the width of the tab row, centred on the screen.
     */
    public static void drawChatList(Graphics g, String title, String[] tabLabels, int selected, Image icon, int width) {
        drawFullBackground(g);
        drawHeaderPanel(g, 120, titleTop, title);
        if (tabLabels == null || tabLabels.length == 0) {
            return;
        }
        int y = titleTop + titleHeight + 6;
        int w = (width - 20) / tabLabels.length;
        int x = ((240 - width) >> 1) + 10;
        for (int i = 0; i < tabLabels.length; i++) {
            drawBorderedBox(g, x + i * w, y, w - 2, MainMIDlet.lineHeight + 4,
                i == selected ? HEADER_PATTERN : LIST_PATTERN, i == selected ? 2425860 : 2950917);
            g.setColor(i == selected ? 16774102 : 10461087);
            g.drawString(tabLabels[i], x + i * w + ((w - 2) >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (icon != null) {
            g.drawImage(icon, x + selected * w, y, 20);
        }
    }

    public static void drawChatListDefault(Graphics g, String title, String[] tabLabels, int selected, Image icon) {
        drawChatList(g, title, tabLabels, selected, icon, 240);
    }

    public static void drawImageCount(Graphics g, int x, int y, Image image, int count) {
        drawImageCountWithBar(g, x, y, image, count, 0);
    }

    /** An icon and a number after it; a non-zero bar marks the number as being edited. */
    public static void drawImageCountWithBar(Graphics g, int x, int y, Image image, int count, int bar) {
        int w = image == null ? 0 : image.getWidth() + 2;
        String text = Integer.toString(count);
        if (bar != 0) {
            drawSelectionBar(g, x + w - 2, y, MainMIDlet.font.stringWidth(text) + 14, MainMIDlet.lineHeight);
        }
        if (image != null) {
            g.drawImage(image, x, y + (MainMIDlet.lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
        MainMIDlet.drawText(g, text, x + w + (bar != 0 ? 10 : 0), y, 20, 0, 16774102);
    }

    // ================= network =================

    /** Closes the game connection (the server drops the hero). */
    public void disconnect() {
        if (wapConnection != null) {
            wapConnection.close();
            wapConnection = null;
        }
    }

    /**
     * Closes both connections and opens the login connection again, as entering the main menu
     * does, so the login screen can send on it.
     */
    public void resetNetwork() {
        disconnect();
        if (mainConnection != null) {
            mainConnection.close();
        }
        mainConnection = Cipher.open(settingValues[1][0]);
        mainConnection.setAddress(MainMIDlet.currentAddresses[0]);
        mainConnection.setListener(this);
        Command2.sessionId = -1;
        mainConnection.setHeader(new byte[] {MainMIDlet.loginType, 0, MainMIDlet.loginFlag, -1, -1});
    }

    /** Stores the settings in RMS, as the settings screen does on leaving. */
    public void sendSettingsSync() {
        saveSettings();
    }

    /**
     * The commands the running game adds to each request of the game connection: the current
     * scene's polls and position updates. force asks for them even without queued commands.
     */
    public Message[] collectCommands(Cipher connection, boolean force) {
        if (connection != wapConnection || paused || player == null) {
            return null;
        }
        AbstractScene scene = currentScene();
        if (scene == null) {
            return null;
        }
        try {
            return scene.buildCommands(force);
        } catch (Exception e) {
            return null;
        }
    }

    /** A blocking request shows the wait bar until its reply. */
    public void logOutgoing(Message message) {
        if (message instanceof Command2 && ((Command2) message).isReadyOrChildReady()) {
            busy = true;
        }
    }

    /** The connection is gone: the text is shown and its key returns to the main menu. */
    public void onServerError(String text) {
        busy = false;
        InfoCard card = new InfoCard(text);
        card.setAction(1, "lMbN");
        card.setAction(24, "lMbN");
        showAlert(card);
    }

    /** NameEntryCommand refused the role name: the text is shown and the form opens again. */
    public void showError(String text) {
        roleNameRefused = true;
        roleNameForm.showScreen(true);
        showMessage(text); // over the form
    }

    /** 忘记密码: the customer-service lines; the card's keys return to the main menu. */
    void showServiceCard() {
        InfoCard card = new InfoCard(serviceLines());
        card.setAction(1, "lMbN");
        card.setAction(24, "lMbN");
        showAlert(card);
    }

    /** 修改密码: the account, its password and the new one. */
    void openPasswordForm() {
        passwordForm = new LoginForm("\u4fee\u6539\u5bc6\u7801"); // 修改密码
        passwordForm.append(new TextField("\u5e10\u53f7", userAccount, 20, 0)); // 帐号
        passwordForm.append(new TextField("\u65e7\u5bc6\u7801", "", 12, TextField.PASSWORD)); // 旧密码
        passwordForm.append(new TextField("\u65b0\u5bc6\u7801", "", 12, TextField.PASSWORD)); // 新密码
        passwordForm.setListener(this);
        activeForm = passwordForm;
        passwordForm.showScreen(true);
    }

    /** OK on 修改密码: the account request 1/22 with the account unchanged and the new password. */
    private void changePassword() throws IOException {
        String account = ((TextField) passwordForm.get(0)).getString();
        String password = ((TextField) passwordForm.get(2)).getString();
        if (password.equals("")) {
            passwordForm.showScreen(true); // the text comes over the form
            showMessage("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 密码不能为空
            return;
        }
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeUTF(account);
        buffer.output.writeUTF(((TextField) passwordForm.get(1)).getString());
        buffer.output.writeUTF(account);
        buffer.output.writeUTF(password);
        buffer.output.writeUTF(password);
        buffer.output.writeUTF(phoneNumber);
        buffer.output.writeUTF(MainMIDlet.getClientInfo());
        buffer.output.writeUTF(MainMIDlet.channelId);
        buffer.output.writeUTF("1.6.9");
        Command2 request = new Command2((byte) 1, (byte) 22, -1, 0, buffer);
        request.listener = this;
        request.setArgs(new Object[] {account, password});
        mainConnection.send(request);
    }

    /** A hero without a name (an account new at 登陆游戏) is named first: 角色名. */
    private void openRoleNameForm() {
        roleNameForm = new LoginForm("\u89d2\u8272\u540d"); // 角色名
        roleNameField = new TextField("\u89d2\u8272\u540d:", "", 12, 0);
        roleNameForm.append(roleNameField);
        roleNameForm.setListener(this);
        activeForm = roleNameForm;
        roleNameForm.showScreen(true);
    }

    /** One attempt failed and is retried. */
    public void handleCommandFailure(Message message, String text) {
        showMessage(text);
    }

    /**
     * A reply arrived. A 0/2 batch is split into its commands, each matched to its request by
     * messageId (which keeps the listener and args of the request); every reply then goes to its
     * listener: type 0 to onMessage, any other type to onMessageSent. No listener means the
     * current screen.
     */
    public void onPacketFinished(Message message) {
        if (message == null) {
            return;
        }
        Command2 command = (Command2) message;
        try {
            if (command.subtype == 0 && command.category == 2 && command.type == 0) {
                // matched on a copy: the connection still reads the batch's own array afterwards
                Message[] requests = command.payload.getCommands();
                if (requests != null) {
                    Message[] copy = new Message[requests.length];
                    System.arraycopy(requests, 0, copy, 0, requests.length);
                    requests = copy;
                }
                Command2[] replies = Command2.readAll(command.payload);
                for (int i = 0; i < replies.length; i++) {
                    Command2 reply = replies[i];
                    if (requests != null) {
                        for (int j = 0; j < requests.length; j++) {
                            Command2 request = (Command2) requests[j];
                            if (request != null && request.messageId == reply.messageId) {
                                reply.listener = request.listener;
                                reply.args = request.args;
                                reply.ready = request.ready;
                                requests[j] = null;
                                break;
                            }
                        }
                    }
                    dispatch(reply);
                }
                return;
            }
            dispatch(command);
        } catch (Exception e) {
            e.printStackTrace();
            MainMIDlet.logError(new StringBuffer("MainCanvas.onPacketFinished ").append(command.subtype)
                .append('/').append(command.category).toString(), e, 16);
        }
    }

    /**
     * A reply runs on the connection's thread and a tick on the game loop's: one at a time (see
     * updateGame), so that no tick runs a scene a reply has put in place but not yet initialised.
     */
    private void dispatch(Command2 command) throws IOException {
        synchronized (turn) {
            Listener target = command.listener;
            if (target == null) {
                target = screens == null ? this : screens[currentScreen];
            }
            if (command.type == 0) {
                target.onMessage(command);
            } else {
                target.onMessageSent(command);
                if (target != this) {
                    showReplyText(command);
                }
            }
        }
    }

    /**
     * A failure reply's text that its listener left unread reaches the player: type 1 as a message,
     * type 2 as a card (as LoginScreen does for 1/52).
     */
    private void showReplyText(Command2 command) {
        try {
            if ((command.type == 1 || command.type == 2) && command.payload.input.available() > 0) {
                String text = command.payload.input.readUTF();
                if (command.type == 1) {
                    showMessage(text);
                } else {
                    InfoCard card = new InfoCard(text);
                    card.setPrimaryKey(1, "");
                    card.setBackKey(24, "!back");
                    showAlert(card);
                }
            }
        } catch (IOException e) {
            // not a text: the listener's own payload
        }
    }

    /** Every request ends here, answered or not: the wait bar goes. */
    public void onCommandResult(Message message) {
        busy = false;
    }

    /** Runs a reply kept back during a battle. */
    public void handleServerPacket(Message message) {
        onPacketFinished(message);
    }

    /**
     * Replies addressed to the canvas: 1/27 gives the new free account (UTF account, UTF
     * password), which is stored and then logs in like a stored free account; for register from
     * the main menu (pendingAction 2) it logs in unsaved, as the account form does (1/2). 1/102
     * (or the push 1/-102, handed on by the map scene) moves the hero to another game server: the
     * game screen enters it.
     */
    public void onMessage(Message message) throws IOException {
        Command2 command = (Command2) message;
        if (command.subtype == 1 && (command.category == 102 || command.category == -102) && screens != null) {
            command.category = 102;
            screens[1].onMessage(command);
        } else if (command.subtype == 1 && command.category == 22) {
            // 修改密码 done: the new password is stored, the reply's text shown, the main menu back
            userAccount = (String) command.args[0];
            userPassword = (String) command.args[1];
            saveAccount();
            showMessage(command.payload.input.readUTF());
            setScreen(0);
        } else if (command.subtype == 1 && command.category == 27) {
            DataInputStream in = command.payload.input;
            userAccount = in.readUTF();
            userPassword = in.readUTF();
            if (pendingAction == 2) {
                // register: the account logs in unsaved, through the server and line lists
                pendingAction = -3;
            } else {
                saveAccount();
                pendingAction = 6;
            }
            setConnectStage(1);
        }
    }

    /** A failed reply addressed to the canvas: type 1 and 2 carry a text. */
    public void onMessageSent(Message message) throws IOException {
        Command2 command = (Command2) message;
        if (command.subtype == 1 && command.category == 22) {
            passwordForm.showScreen(true); // the text comes over the form
        }
        if ((command.type == 1 || command.type == 2) && command.payload.input.available() > 0) {
            showMessage(command.payload.input.readUTF());
        }
        if (command.subtype == 1 && command.category == 27) {
            setScreen(0);
        }
    }

    // ================= FormListener (the login and chat forms) =================

    /**
     * OK on the login form takes the account and password and logs in (pendingAction -3); OK on
     * the chat form sends the text.
     */
    public void confirm() {
        if (activeForm != null && activeForm == privateForm) {
            sendChat();
            return;
        }
        if (activeForm != null && activeForm == passwordForm) {
            try {
                changePassword();
            } catch (IOException e) {
            }
            return;
        }
        if (activeForm != null && activeForm == roleNameForm) {
            // NameEntryCommand checks the name and keeps it; the kept name goes out as 2/36
            roleNameRefused = false;
            new NameEntryCommand(new NameForm(this)).confirm();
            if (!roleNameRefused) {
                new RoleCreateAction(roleNameForm, roleNameField, this).confirm();
            }
            return;
        }
        if (usernameField == null) {
            return;
        }
        String name = usernameField.getString();
        String pass = passwordField.getString();
        if (name == null || name.equals("") || pass == null || pass.equals("")) {
            usernameForm.showScreen(true); // the text comes over the form, as the register form's
            showMessage(name == null || name.equals("") ? "\u5e10\u53f7\u4e0d\u80fd\u4e3a\u7a7a" : "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 帐号不能为空, 密码不能为空
            return;
        }
        if (MainMIDlet.channelId.startsWith("027") && !name.startsWith("TY#")) {
            name = "TY#" + name;
        }
        userAccount = name;
        userPassword = pass;
        pendingAction = -3;
        screens[0].init();
    }

    /** Back on the login form returns to the main menu; on the chat form it only closes it. */
    public void cancel() {
        if (activeForm != null && activeForm == privateForm) {
            return;
        }
        if (activeForm != null && activeForm == roleNameForm) {
            new NameEntryCommand(new NameForm(this)).cancel();
            return;
        }
        usernameForm = null; // the form and its fields go, as a login reply drops them (LoginScreen)
        usernameField = passwordField = null;
        setScreen(0);
    }

    // ================= GameFrameCanvas =================

    /** One tick of the shown screen; the game screen ticks only while a scene is up. */
    public void updateGame() {
        try {
            synchronized (turn) { // a reply or a key that left the game in its turn has cleared screens
                if (screens != null && (currentScreen != 1 || currentScene() != null && !paused)) {
                    screens[currentScreen].update();
                }
            }
        } catch (IOException e) {
            MainMIDlet.logError("MainCanvas.updateGame", e, 17);
        }
    }

    /** A key takes turns with a tick too: a battle's key replaces the scene's substate (BattleScene.switchScene). */
    public void keyPressed(int i) {
        synchronized (turn) {
            super.keyPressed(i);
        }
    }

    public void keyReleased(int i) {
        synchronized (turn) {
            super.keyReleased(i);
        }
    }

    /** The login screen, set up for pendingAction (the main menu chose it). */
    public void enterMainState() {
        currentScreen = 0;
        setConnectStage(1);
    }

    public void updateMainState() {
        updateGame();
    }

    public void paintMainState() {
        Graphics g = screenGraphics;
        if (screens != null) {
            screens[currentScreen].render(g);
        }
        if (popupBox != null) {
            drawImagePanel(g, popupX, popupY, popupWidth, popupHeight, ResManager.uiImages[8], "1111");
            popupBox.paint(g);
        }
        AnimationRunner.paint(g);
    }

    /** Leaving the game or the login screen releases the shown screen and its forms. */
    public void exitMainState() {
        if (screens != null) {
            screens[currentScreen].release();
            if (currentScreen == 1) {
                screens[0].release();
            }
        }
        screens = null;
        currentScreen = 0;
        tabs = null;
        popupBox = null;
        usernameForm = null;
        activeForm = null;
        paused = false;
        busy = false;
    }

    /** A key closes the message box first; the rest go to the shown screen (the game screen only while a scene is up). */
    public void handleGameKey(int key) {
        if (messageBox != null && (key == 8192 || key == 16384 || key == 256 || key == 0x800000)) {
            messageBox = null;
            return;
        }
        if (screens != null && (currentScreen != 1 || currentScene() != null)) {
            screens[currentScreen].onKey(key);
        }
    }

    /** Messages are drawn over every screen. */
    public void paint(Graphics g) {
        super.paint(g);
        try {
            drawMessage(g);
        } catch (Exception e) {
            messageBox = null;
        }
    }
}
