package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The game canvas once it runs: account and login state, the player and the scenes, chat and
 * notices, the shared input box, popups, static drawing helpers and layout constants, and the
 * callbacks of the connections. Screen 1 of GameFrameCanvas shows screens[currentScreen]: 0 the
 * login screen (account form, server and line lists), 1 the game (SceneManager over tabs).
 */
public class MainCanvas extends GameFrameCanvas implements Listener, Command3 {

    // ---- account and login session (static) ----
    public static String userAccount = "";
    public static String userPassword = "";
    public static int userId = -1;
    public static String phoneNumber = "";
    public static String clientIp = "";
    public static long loginStartTime;
    public static String account = "";
    public static String password = "";
    public static String pendingCode = "";
    public static String qqLinkId = "";
    public static String serverId = "";
    public static int roleId;
    /** Server id of the chosen zone; sent in the game connection header. */
    public static String chargeAmount = "0";
    /** Line id of the chosen line. */
    public static String chargePoints = "0";
    /** The cached server list, "id,name|id,name|". */
    public static String tempText = "";
    public static boolean inMenu;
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
    public int screenStep;
    public String[][] serverLines;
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
    private int connectStage;

    // ---- role name entry ----
    private String roleName = "";
    private TextField roleNameField;
    private LoginForm roleNameForm;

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
    public Object[] views;
    public int viewIndex;
    public int sceneMode;
    public int viewMode;
    public boolean paused;
    public int loadStep;

    // ---- chat and notices ----
    /** 0 chat lines hidden, 1 shown over the map, 2 the chat history view. */
    public int chatMode;
    public static Vector notifications = new Vector();
    public static Vector noticeList = new Vector();
    public static Vector recentTargets = new Vector();
    /** Friend names offered as mail receivers. */
    public static Vector friendList = new Vector();
    public static PixelImage chatBackground;
    public static int chatBottomY = 298;
    public static String[][] optionFlags = {
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}
    };
    /** Chat history: {channel, kind, from, text} entries, newest last. */
    private Vector chatHistory = new Vector();
    private int chatScroll;
    private boolean bubble;
    private int chatType;
    private int[] chatTypes = {0, 1, 2, 3, 4};
    private ChoiceGroup chatTypeGroup;
    private Form privateForm;
    private TextField privateTargetField;
    private String privateTarget = "";

    // ---- shared number/text input box ----
    public int inputValue;
    public int inputMax;
    public boolean inputVisible;
    public int inputWidth;
    public int inputOffset;
    private String inputLabel = "";
    private int inputX = 120;
    private int inputY = 160;
    private int inputLimit = 99;
    private int inputMode;
    private StringBuffer inputText = new StringBuffer();
    private boolean inputLocked;
    private boolean trading;
    private boolean waiting;

    // ---- keys ----
    public static final int UP_PRESSED = 2;
    public static final int DOWN_PRESSED = 64;
    public static final int LEFT_PRESSED = 4;
    public static final int RIGHT_PRESSED = 32;
    /** Pairs of {skill name, key label}. */
    public static final String[] SKILL_KEYS = new String[8];

    // ---- messages ----
    private RichTextView messageBox;
    private int messageTicks;
    private Vector messages = new Vector();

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
    public static final int layoutB = 167 + MainMIDlet.lineHeight;
    public static final int layoutC = 282 - MainMIDlet.lineHeight;

    public MainCanvas() {
        super();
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

    /** Saves the logged-in account so the main menu offers quick enter next time. */
    public static void initMainMenu() {
        saveAccount();
    }

    public static void resetNameCache() {
        for (int i = 0; i < SKILL_KEYS.length; i++) {
            SKILL_KEYS[i] = null;
        }
    }

    // ================= login screen accessors =================

    public void setConnectStage(int stage) {
    }

    public void connectToServer(int type, String address) {
    }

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
    static void setUsernameForm(MainCanvas c, LoginForm f) { c.usernameForm = f; }

    static String getRoleName(MainCanvas c) { return c.roleName; }
    static TextField getRoleNameField(MainCanvas c) { return c.roleNameField; }
    static LoginForm getRoleNameForm(MainCanvas c) { return c.roleNameForm; }
    static void setRoleNameField(MainCanvas c, TextField t) { c.roleNameField = t; }
    static void setRoleNameForm(MainCanvas c, LoginForm f) { c.roleNameForm = f; }
    static void setRoleNameValue(MainCanvas c, String s) { c.roleName = s; }

    // ================= player =================

    public void bindShortcut(int key, String name, int kind) {
    }

    public void refreshDepot() {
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

    public void initPanels() {
    }

    public void enterState(int state) {
    }

    public void processKey(int state) {
        enterState(state);
    }

    public void navigateMenu(int mode) {
        chatMode = mode;
    }

    public void refreshScreen() {
    }

    public void refreshView() {
    }

    public void drawLogo(Graphics g) {
    }

    // ================= chat =================

    public void addChatMessage(int channel, int kind, String from, String text) {
    }

    public void addNotice(int channel, int kind, String from, String text) { addChatMessage(channel, kind, from, text); }

    public static void readNotices(DataInputStream in) throws IOException {
    }

    public static void addUniqueLimited(Vector list, String s) {
    }

    public static void addRecent(Vector list, String s) {
    }

    public static RichTextView createRichText(String text, int x, int y, int width, int height, int anchor) {
        return null;
    }

    public void openPrivateChat(String name) {
    }

    public void openChat(String name) {
    }

    public void startChat(String name) {
    }

    public void showBubble() {
        bubble = true;
    }

    public void resetBubbleState() {
        bubble = false;
    }

    static ChoiceGroup getChatTypeGroup(MainCanvas c) { return c.chatTypeGroup; }
    static int[] getChatTypes(MainCanvas c) { return c.chatTypes; }
    static void setChatType(MainCanvas c, int type) { c.chatType = type; }
    static Form getPrivateForm(MainCanvas c) { return c.privateForm; }
    static TextField getPrivateTargetField(MainCanvas c) { return c.privateTargetField; }
    static String getPrivateTarget(MainCanvas c) { return c.privateTarget; }
    static void setPrivateTarget(MainCanvas c, String s) { c.privateTarget = s; }

    // ================= input box =================

    public void startInput() {
    }

    public void stopInput() {
    }

    public void beginInput() {
    }

    public void handleInputKey(int key) {
    }

    public void drawInput(Graphics g) {
    }

    public void setInputLabel(String label) {
        inputLabel = label;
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
    }

    public String getInputText() {
        return inputText.toString();
    }

    public int getInputLength() {
        return inputText.length();
    }

    public void resetInputBuffer() {
        inputText.setLength(0);
    }

    public void resetInput() {
    }

    public static int updateInputValue(int key, int value) {
        return value;
    }

    public void lockInput() {
        inputLocked = true;
    }

    public void setTrading(boolean b) {
        trading = b;
    }

    public void setWaiting(boolean b) {
        waiting = b;
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    // ================= keys =================

    public void dispatchKey(int key) {
    }

    // ================= popups and messages =================

    public void showMessage(String text) {
    }

    public static void showAlert(InfoCard card) {
    }

    public void drawDialog(Graphics g) {
    }

    public void refresh() {
    }

    public void scrollDescription(int x, String text, int width) {
    }

    public void showAboutCommands() {
    }

    /** The popup that holds the keys, or null. */
    public static Object drawSoftKeys() {
        return null;
    }

    // ================= static drawing helpers =================

    public static void drawTitle(Graphics g, String title) {
        drawHeaderPanel(g, 120, titleTop, title);
    }

    public static void drawShadow(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawOutline(Graphics g, int x, int y, int w, int h, int color) {
    }

    public static void drawChatList(Graphics g, String title, String[] tabLabels, int selected, Image icon, int width) {
    }

    public static void drawChatListDefault(Graphics g, String title, String[] tabLabels, int selected, Image icon) {
        drawChatList(g, title, tabLabels, selected, icon, 240);
    }

    public static void drawImageCount(Graphics g, int x, int y, Image image, int count) {
    }

    public static void drawImageCount(Graphics g, int x, int y, Image image, int count, int anchor) {
    }

    public static void drawImageCountWithBar(Graphics g, int x, int y, Image image, int count, int max) {
    }

    public static void drawNumber(Graphics g, int x, int y, Image digits, int value, int anchor) {
    }

    // ================= network =================

    public void disconnect() {
    }

    public void resetNetwork() {
    }

    public void sendSettingsSync() {
    }

    public Message[] collectCommands(Cipher connection, boolean includeQueue) {
        return null;
    }

    public void logOutgoing(Message message) {
    }

    public void onServerError(String text) {
    }

    public void showError(String text) {
        onServerError(text);
    }

    public void handleCommandFailure(Message message, String text) {
    }

    public void onPacketFinished(Message message) {
    }

    public void onCommandResult(Message message) {
    }

    public void handleServerPacket(Message message) {
        onPacketFinished(message);
    }

    public void onMessage(Message message) throws IOException {
    }

    public void onMessageSent(Message message) throws IOException {
    }

    // ================= Command3 (the login form) =================

    public void confirm() {
    }

    public void cancel() {
    }

    // ================= GameFrameCanvas =================

    public void updateGame() {
    }

    public void enterMainState() {
    }

    public void updateMainState() {
    }

    public void paintMainState() {
    }

    public void exitMainState() {
    }

    public void handleGameKey(int key) {
    }
}
