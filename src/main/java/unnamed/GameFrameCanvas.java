/*
 * Runs a MIDP canvas through numbered screens (splash, loading, wait for a key, main menu, a main
 * state left to subclasses, network settings, about) and supplies static helpers that tile, frame
 * and label UI images. setScreen releases what the old screenIndex built before building the new
 * screen, and its switching flag keeps keys, frame updates and painting out meanwhile. gameLoop
 * updates the current screen and repaints once per MainMIDlet.frameInterval until running is
 * false. keyPressed and keyReleased turn raw key codes into bits that processKey sends to the
 * screen's handler. Settings live in the static settingValues table, copied to and from
 * ResManager.handler.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameFrameCanvas extends Canvas {
    /**
     * Main server link. Entering screen 0 closes any earlier one, opens it with Cipher.open on the
     * connection type index, and sets its address, listener and header.
     */
    public Cipher mainConnection;
    public Cipher wapConnection;
    /**
     * Rebuilt on each entry to screen 0, where it starts a session in netMode and requests the
     * init page from the current address's host on port 4000.
     */
    public WebLoader webLoader;
    /**
     * 1 when the chosen connection type is index 1 of connectionTypes, otherwise 0. It is set on
     * entering screen 0 and handed to the web session and to ResourceLoader.
     */
    public static int netMode;
    /** The carrier proxy the connection type 代理 goes through (RMS key ResManager.proxyKey). */
    public static String proxyAddress = "10.0.0.172:80";
    /**
     * Current screen: -3 splash, -2 loading, -1 wait for a key, 0 main menu, 1 the subclass's main
     * state, 2 network settings, 4 about. The constructor starts it at -5, so the first setScreen
     * has nothing to tear down.
     */
    public int screenIndex;
    /**
     * True only while setScreen runs. processKey, paint and the per-frame update all skip while it
     * is set, so none of them sees a half-built screen.
     */
    private boolean switching;
    /**
     * Digit font for the busy countdown, built lazily on the first busy frame in paint.
     */
    private NumberFont counterText;
    /**
     * Frames left before the busy countdown next drops by one. It is reloaded with 20, so the
     * count falls once every 21 painted frames.
     */
    private int counterDelay;
    /**
     * Busy bar phase, 0 to 200. paint halves it into a bar width of up to 100 pixels and resets it
     * whenever the game is not busy.
     */
    private int animTick;
    /**
     * Border spec for the busy bar frame, as rows of {color, thickness} in the form
     * drawBorderedBox reads.
     */
    private static int[][] gradientColors = {
        {2626580, 1}, {2950917, 1}
    };
    /**
     * Width of a main menu row's background; drawMainMenu places rows half this width left of the
     * menu center.
     */
    private int itemWidth;
    /**
     * Vertical pitch between main menu rows; twice this is the extra drop for the short login
     * menu.
     */
    private int itemSpacing;
    /**
     * How far left of the menu center the row labels start.
     */
    private int textIndent;
    private int listOffset;
    /**
     * Added to every main menu row's y position.
     */
    private int itemPadding;
    /**
     * Row backgrounds are drawn this many pixels above their row.
     */
    private int itemShadow;
    private int panelMargin;
    private int rowGap;
    public static int loadTarget = 100;
    /**
     * Y of the first main menu row before itemPadding is added.
     */
    private static int menuTop = 150;
    /**
     * Action code screen 1 is entered with: -1 for quick entry, 5 and 6 for the two
     * no-registration paths, 2 from main menu item 2, and 0, 1 or 3 from the login submenu.
     */
    public static int pendingAction = 0;
    /**
     * Rows now on the main menu: a copy of mainMenuItems or the login submenu. It is null outside
     * screen 0, which makes handleSelect ignore keys and paint skip the menu.
     */
    private static String[] menuItems;
    /**
     * x and y of the first settings row; further rows step down by MainMIDlet.lineHeight.
     */
    private static int[] menuOrigin;
    /**
     * Value read from the store under ResManager.versionKey; it stays empty when the store has
     * none.
     */
    public static String savedValue;
    /**
     * 0 while the main menu rows are shown, 1 while the login submenu is; handleSelect branches on
     * it.
     */
    private int menuState;
    /**
     * Highlighted menu row, kept in range by navigateMenu's wraparound.
     */
    int selection;
    /**
     * Main menu row to restore when backing out of the login submenu.
     */
    private int savedSelection;
    private static String[] mainMenuItems;
    /**
     * Login submenu entries. Position 2 is sent to screen 1 as action 3, not 2.
     */
    private String[] loginMenuItems;
    /**
     * Non-null while the exit prompt is up: [0] the prompt line and [1] the link without its
     * scheme. While it is set, handleSelect answers only confirm and back, and paint shows the
     * prompt in place of the menu.
     */
    private String[] promoLinks;
    /**
     * Loading-screen percentage. paint adds loadStep each frame and caps it at 100.
     */
    private int loadProgress;
    /**
     * Must be true, together with loadProgress reaching 100, before gameLoop moves off the loading
     * screen.
     */
    public boolean loaded;
    /**
     * Percent added per painted frame: frameInterval * 100 / 1000, e.g. 5 when frames are 50 ms
     * apart.
     */
    private int loadStep;
    /**
     * Images from /mainmenu.pak. drawLogo draws entry 0 at the top-left; 1 is the blinking prompt,
     * 3 the row highlight, 4 the row background, and 5 and 6 the glyph strips for selected and
     * other labels.
     */
    private Image[] images;
    private String resourcePath;
    /**
     * Glyph font for the highlighted row. initMainMenu builds it only when null, and leaving
     * screen 0 clears it.
     */
    private NumberFont selectedLabel;
    private NumberFont normalLabel;
    /**
     * Frames spent on the wait screen (-1); reset on entry.
     */
    private int splashTimer;
    /**
     * The main menu is centered at this plus 45.
     */
    private int menuBaseX;
    private int menuSpacing;
    public int fullScreenMode;
    public static final int[][] settingValues;
    /**
     * First basic option shown in tab 0's four-row window. The key handlers keep cursor between
     * scrollOffset and scrollOffset + 3.
     */
    private static int scrollOffset;
    public static int defaultMode;
    /**
     * Highest chat speed; stepping past it wraps back to 1.
     */
    private int maxSetting;
    /**
     * Single tab label drawn on the network settings screen (screen 2).
     */
    private static String[] networkMenuItems;
    /**
     * Tabs of the full settings view. subPage indexes them, and tab 3 lists the shortcut keys.
     */
    private static String[] settingsTabs;
    /**
     * Order matters: index 1 is the entry that sets netMode to 1, and settingValues[1][0] indexes
     * this array and connectionDescriptions in parallel.
     */
    public static final String[] connectionTypes;
    /**
     * Rows of the network tab: connection type, then traffic mode, matching cursor 0 and 1 in
     * cycleConnectionType.
     */
    private static String[] networkTabs;
    /**
     * Parallel to optionDescriptions and to row 0 of settingValues.
     */
    private static String[] basicOptions;
    /**
     * Parallel to chatDescriptions and to row 2 of settingValues.
     */
    private static String[] chatOptions;
    private static String[] connectionDescriptions;
    private static String[] trafficDescriptions;
    private static String[] chatDescriptions;
    private static String[] optionDescriptions;
    /**
     * Description panels built by initPanels. Each shows the text for the row under the cursor and
     * is auto-scrolled through updatePanel.
     */
    private RichTextView networkModePanel;
    private RichTextView trafficModePanel;
    private RichTextView shortcutHelpPanel;
    private RichTextView optionPanel;
    /**
     * Shortcut binding names. Tab 3 draws entries 0, 2, 4 and 6 against keys 1, 3, 7 and 9, so
     * those entries must be non-null before that tab is painted.
     */
    public static String[] slotNames;
    /**
     * Selected settings tab, 0 to 3.
     */
    public int subPage;
    /**
     * Row under the cursor in the current settings tab or network screen.
     */
    private int cursor;
    /**
     * Gate for cycleConnectionType: when false it shows a message and leaves the network values
     * alone.
     */
    public boolean loggedIn;
    /**
     * Shared auto-scroll clock for updatePanel. One counter serves every description panel, so the
     * pause count carries over when the cursor moves to another panel.
     */
    public static int frameCounter;
    /**
     * Width of the network tab's selection bars; also offsets the settings scrollbar.
     */
    private static int panelWidth;
    /**
     * About page text, chosen by channel in the static block.
     */
    private static String aboutText;
    private RichTextView aboutPanel;
    /**
     * Solid image created on entering screen 4 and painted with the about page.
     */
    private PixelImage logoSprite;
    /**
     * Page index of the about text, 0 based.
     */
    private int aboutScroll;
    /**
     * gameLoop runs while this is true; once false, the loop exits and destroys the MIDlet.
     */
    private static boolean running;
    /**
     * Start time of the previous frame, 0 during the first.
     */
    public static long lastTickTime;
    /**
     * Graphics of the paint call in progress. drawSettings and drawNetworkTab draw on it, so they
     * only work from inside paint.
     */
    public static Graphics screenGraphics;
    /**
     * OR of the mapped bits of the keys pressed since the last clearKeys.
     */
    public static int keyState;
    /**
     * Raw code of the last key pressed.
     */
    public static int lastKey;
    /**
     * Time of the last press; keyReleased compares against it to spot a hold over one second.
     */
    private long keyPressTime;
    /**
     * Soft key commands picked by index through setMenuCommands. The type picks the slot: 4 (OK)
     * goes left, 2 (BACK) right and 1 (SCREEN) in the middle. Entries 0 and 39 carry blank labels,
     * and addCommand drops them so a slot can stay empty.
     */
    public final Command[] menuCommands = new Command[]{
        new Command(" ", 4, 1),
        new Command("\u786e\u5b9a", 4, 1), // 确定
        new Command("\u83dc\u5355", 4, 1), // 菜单
        new Command("\u64cd\u4f5c", 4, 1), // 操作
        new Command("\u662f", 4, 1), // 是
        new Command("\u56de\u4fe1", 4, 1), // 回信
        new Command("\u53d6\u51fa", 4, 1), // 取出
        new Command("\u67e5\u770b", 4, 1), // 查看
        new Command("\u653e\u5f03", 4, 1), // 放弃
        new Command("\u5173\u95ed", 4, 1), // 关闭
        new Command("\u6ce8\u518c", 4, 1), // 注册
        new Command("\u91cd\u7f6e", 4, 1), // 重置
        new Command("\u5fd8\u8bb0", 4, 1), // 忘记
        new Command("\u8fdb\u5165", 4, 1), // 进入
        new Command("\u5220\u9664", 4, 1), // 删除
        new Command("\u5145\u503c", 4, 1), // 充值
        new Command("\u9972\u517b", 4, 1), // 饲养
        new Command("\u5b75\u5316", 4, 1), // 孵化
        new Command("\u521b\u5efa", 4, 1), // 创建
        new Command("\u9886\u5956", 4, 1), // 领奖
        new Command("\u98de\u884c", 4, 1), // 飞行
        new Command("\u7ffb\u9875", 4, 1), // 翻页
        new Command("\u63a5\u53d7", 4, 1), // 接受
        new Command("\u9000\u51fa", 2, 1), // 退出
        new Command("\u8fd4\u56de", 2, 1), // 返回
        new Command("\u5426", 2, 1), // 否
        new Command("\u8df3\u8fc7", 2, 1), // 跳过
        new Command("\u91cd\u590d", 2, 1), // 重复
        new Command("\u9009\u533a", 2, 1), // 选区
        new Command("\u804a\u5929", 2, 1), // 聊天
        new Command("\u4ea4\u4e92", 1, 1), // 交互
        new Command("\u67e5\u770b", 1, 1), // 查看
        new Command("\u52a0\u70b9", 1, 1), // 加点
        new Command("\u9009\u62e9", 1, 1), // 选择
        new Command("\u6dfb\u52a0", 1, 1), // 添加
        new Command("\u66f4\u6539", 1, 1), // 更改
        new Command("\u6392\u5e8f", 1, 1), // 排序
        new Command("\u53d6\u6d88", 1, 1), // 取消
        new Command("\u8df3\u8fc7", 1, 1), // 跳过
        new Command("", 1, 1),
        new Command("\u64cd\u4f5c", 1, 1), // 操作
        new Command("\u5220\u9664", 1, 1), // 删除
        new Command("\u5e38\u7528", 1, 1), // 常用
        new Command("\u5168\u90e8", 1, 1), // 全部
    };
    /**
     * Slot 0 is drawn left, 1 right and 2 in the middle; resetSoftKeys empties them before each
     * setMenuCommands.
     */
    public Command[] softCommands = new Command[3];
    /**
     * Frames left to show the channel logo before the splash animation: 2000 / frameInterval for
     * channels with a logo, otherwise 0.
     */
    private int logoTimer;
    private Animation splashAnim;
    /**
     * Frames the finished splash animation stays on screen before loading starts.
     */
    private int splashDelay;
    private Image logoImage;
    /**
     * Three one-pixel borders, outer black, grey, inner black. drawSoftKeys frames the whole
     * screen with it, and drawImagePanel uses it too.
     */
    public static final int[][] panelColors = {
        {0, 1}, {10461087, 1}, {0, 1}
    };
    /**
     * Height of drawHeaderPanel's bar, one text line plus 6. It is computed at class
     * initialization, so MainMIDlet.lineHeight must be set before this class is first used.
     */
    private static int titleBarHeight;
    /**
     * Line colors drawn from the top row of a title bar downward.
     */
    private static int[] titleTopColors;
    /**
     * Line colors drawn from the bottom row of a title bar upward.
     */
    private static int[] titleBottomColors;
    /**
     * Two borders of 2 pixels each; a box drawn with them by drawBorderedBox is filled from 4
     * pixels in.
     */
    public static final int[][] buttonColors = {
        {12429152, 2}, {9277747, 2}
    };
    /**
     * A 1-pixel black border, a 2-pixel colored one and a 1-pixel black one, so a fill starts 4
     * pixels in.
     */
    public static final int[][] boxColors = {
        {0, 1}, {15853568, 2}, {0, 1}
    };

    static {
        menuOrigin = new int[]{
            25, 70
        };
        savedValue = "";
        // activateMenuItem acts on the position, 0 to 6, not on the text, and initMainMenu may
        // replace entry 0's text in its copy, so reordering these changes what each row does.
        mainMenuItems = new String[]{
            "免注册玩",
            "登陆游戏",
            "注册账号",
            "官网下载",
            "网络设置",
            "关于我们",
            "退出游戏"
        };
        // Row 0 holds the six basic options in basicOptions order. Row 1 holds the connection type
        // (index into connectionTypes) and traffic mode (index into trafficDescriptions). Row 2
        // holds the five chat options. The shape must match ResManager.objKeyNames.
        settingValues = (new int[][]{
            {0, 1, 1, 1, -1, 1}, {2, 0}, {3, 1, 1, 1, 1}
        });
        defaultMode = 1;
        networkMenuItems = new String[]{
            "网络"
        };
        settingsTabs = (new String[]{
            "基本",
            "网络",
            "聊天",
            "快键"
        });
        connectionTypes = (new String[]{
            "直连",
            "代理",
            "高速"
        });
        networkTabs = new String[]{
            "网络", "流量"
        };
        basicOptions = (new String[]{
            "免打扰",
            "战斗提示",
            "人物状态",
            "迷你地图",
            "玩家名称",
            "玩家人物"
        });
        chatOptions = (new String[]{
            "聊天行数",
            "聊天速度",
            "帮派聊天",
            "地图聊天",
            "势力聊天"
        });
        // Indexed by settingValues[1][0], in connectionTypes order.
        connectionDescriptions = (new String[]{
            "直连连接服务器，速度慢，若有问题请换其他方式",
            "代理连接服务器，速度慢，若有问题请换其他方式",
            "高速连接服务器，速度快，若有问题请换其他方式"
        });
        // Indexed by settingValues[1][1]; entry 0 describes the high-traffic version, entry 1 the
        // low-traffic one.
        trafficDescriptions = (new String[]{
            "高流量版本可以显示华丽的游戏背景和丰富的游戏画面",
            "使用低流量版本可以节省手机内存，提高游戏运行速度"
        });
        chatDescriptions = (new String[]{
            "游戏中聊天文字显示行数,0为不显示",
            "聊天信息滚动速度",
            "玩家在帮派频道发言",
            "玩家在地图频道发言",
            "玩家在势力频道发言"
        });
        optionDescriptions = (new String[]{
            "组队和交易功能，若关闭则其他玩家无法与自己进行组队和交易",
            "战斗后对话框,若关闭则不会出现战斗后对话框",
            "人物血量、经验值等信息",
            "游戏画面中右上角的小地图",
            "周围玩家和NPC的名称的显示",
            "在场景中其他玩家的显示"
        });
        slotNames = new String[8];
        frameCounter = 0;
        panelWidth = 200;
        // The about text varies by build: partner builds and channel 101 leave out the web address
        // line, and channels starting with 027 use a different game name.
        if (MainMIDlet.isPartnerBuild()
        || MainMIDlet.channelId.equals("101")) {
            aboutText = "游戏名称:天域Online\n版本号：V1.6.9\n示例游戏工作室\n客服电话：010-00000000\n客服手机：13900000000\n客服邮箱：help@studio.example\n";
        } else if (MainMIDlet.channelId.startsWith("027")) {
            aboutText = "游戏名称:风云Online\n版本号：V1.6.9\n示例游戏工作室\nwww.studio.example\n客服电话：010-00000000\n客服手机：13900000000\n客服邮箱：help@studio.example\n";
        } else {
            aboutText = "游戏名称:天域Online\n版本号：V1.6.9\n示例游戏工作室\nwww.studio.example\n客服电话：010-00000000\n客服手机：13900000000\n客服邮箱：help@studio.example\n";
        }
        running = true;
        keyState = 0;
        lastKey = 0;
        titleBarHeight = MainMIDlet.lineHeight + 6;
        titleTopColors = (new int[]{
            0, 14079701, 3355443, 1707019
        });
        titleBottomColors = (new int[]{
            1644314, 3882300, 65536, 6758687
        });
    }

    /**
     * Sets layout constants and the loading step, then enters the splash screen (-3). screenIndex
     * is -5 beforehand, so setScreen's teardown switch falls to its default.
     */
    public GameFrameCanvas() {
        screenIndex = -5;
        switching = false;
        itemWidth = 96;
        itemSpacing = 20;
        textIndent = 26;
        listOffset = 0;
        itemPadding = 15;
        itemShadow = 2;
        panelMargin = 166;
        rowGap = 84;
        savedSelection = 0;
        loginMenuItems = new String[]{
            "输入账号",
            "忘记密码",
            "修改密码"
        };
        loadProgress = 0;
        loaded = false;
        loadStep = (MainMIDlet.frameInterval * 100) / 1000;
        resourcePath = "/mainmenu.pak";
        menuBaseX = 120;
        menuSpacing = 10;
        fullScreenMode = 1;
        maxSetting = 5;
        networkModePanel = null;
        trafficModePanel = null;
        shortcutHelpPanel = null;
        optionPanel = null;
        subPage = 0;
        cursor = 0;
        loggedIn = true;
        setScreen(-3);
    }

    /**
     * Probes for classes that only particular emulators provide and returns a fixed label for the
     * first match. Failing that, it compares the runtime's total memory against a fixed size and
     * returns null on no match. Both classes of the first probe must load for its label; a missing
     * class throws, and the catch lets the next probe run.
     */
    public static final String detectEmulator() {
        try {
            Class.forName("emulator.Emulator");
            Class.forName("com.sprintpcs.util.System");
            return "KEmulator";
        } catch (Throwable ignored) {
        }
        try {
            Class.forName("org.microemu.app.Main");
            return "MicroEmulator";
        } catch (Throwable ignored) {
        }
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() != 0x7a1200L ? null : "Sjboy";
    }

    /**
     * Leaves the current screen, releasing what it built, then enters the new one. Teardown must
     * switch on the old screenIndex before it is overwritten. Any exception is logged with both
     * indexes and switching is cleared either way, so a failed entry leaves screenIndex at the new
     * value with only part of the screen built.
     */
    public final void setScreen(int index) {
        switching = true;
        try {
            switch (screenIndex) {
                // Splash: the animation and logo are dropped so they can be collected.
                case -3:
                    splashAnim = null;
                    if (logoImage != null) {
                        logoImage = null;
                    }
                    break;

                // Main menu: its rows, images and label fonts are dropped; initMainMenu rebuilds
                // them on return.
                case 0:
                    menuItems = null;
                    images = null;
                    selectedLabel = null;
                    normalLabel = null;
                    break;

                case 1:
                    exitMainState();
                    break;

                case 2:
                    releaseSettingsPanels();
                    break;

                case 4:
                    aboutPanel = null;
                    logoSprite = null;
                    break;

                default:
                    break;
            }
            MainMIDlet.onResourceLoaded();
            screenIndex = index;
            switch (index) {
                // Channels 023 and 101, channels starting with 210 or 027, and partner builds show
                // the logo for 2000 ms worth of frames (40 frames at 50 ms) before the animation.
                // Other channels skip it with logoTimer 0.
                case -3:
                    if (MainMIDlet.channelId.equals("023")) {
                        logoTimer = 2000 / MainMIDlet.frameInterval;
                        logoImage = Image.createImage("/logo_a.png");
                    } else if (!MainMIDlet.isPartnerBuild() && !MainMIDlet.channelId.startsWith("027")) {
                        if (MainMIDlet.channelId.equals("101")) {
                            logoTimer = 2000 / MainMIDlet.frameInterval;
                            logoImage = Image.createImage("/logo_a.png");
                        } else if (MainMIDlet.channelId.startsWith("210")) {
                            logoTimer = 2000 / MainMIDlet.frameInterval;
                            logoImage = Image.createImage("/logo_a.png");
                        } else {
                            logoTimer = 0;
                        }
                    } else {
                        logoTimer = 2000 / MainMIDlet.frameInterval;
                        logoImage = Image.createImage("/logo_a.png");
                    }
                    // splashDelay keeps the finished animation on screen for about one second of
                    // frames.
                    splashAnim = new Animation("", "dingxun.amt");
                    splashDelay = 1000 / MainMIDlet.frameInterval;
                    break;

                // Loading: the pak is read only if images is still null. gameLoop leaves this
                // screen once loaded is set and loadProgress is 100.
                case -2:
                    if (images == null) {
                        images = ResManager.loadPak(resourcePath, null);
                    }
                    loadProgress = 100;
                    (new LoaderThread(this)).start();
                    loadProgress = 100;
                    break;

                // Wait screen: the next key (see processKey) moves on to the main menu.
                case -1:
                    selection = 0;
                    splashTimer = 0;
                    break;

                case 0: {
                    // Entering the main menu resets networking: open screens are cleared, old
                    // links closed, and a random address from serverAddresses[0] becomes
                    // currentAddresses[0].
                    ScreenManager.clearAll();
                    if (mainConnection != null) {
                        mainConnection.close();
                        mainConnection = null;
                    }
                    if (wapConnection != null) {
                        wapConnection.close();
                        wapConnection = null;
                    }
                    if (webLoader != null) {
                        webLoader = null;
                    }
                    // Connection type index; 1 selects proxy mode below, and the same index goes
                    // to Cipher.open.
                    int addrPage = settingValues[1][0];
                    MainMIDlet.currentAddresses[0] = MainMIDlet.serverAddresses[0][MainMIDlet.random(MainMIDlet.serverAddresses[0].length)];
                    if (webLoader == null) {
                        webLoader = new WebLoader("", 0);
                    }
                    String address = MainMIDlet.currentAddresses[0];
                    int ind = address.indexOf(":");
                    // Same host with port 4000: host:9000 gives host:4000, because substring(0,
                    // ind + 1) keeps the colon.
                    String wapUrl = ind != -1 ? address.substring(0, ind + 1) + "4000" : null;
                    if (addrPage == 1) {
                        netMode = 1;
                    } else {
                        netMode = 0;
                    }
                    webLoader.initSession(netMode);
                    // -1 becomes 2; clearConnectState turns 2 back into 0 when the canvas is
                    // hidden or the game paused.
                    if (MainMIDlet.connectState == -1) {
                        MainMIDlet.connectState = 2;
                    }
                    webLoader.setHandler(MainMIDlet.canvas);
                    webLoader.request(-1, new StringBuffer().append(wapUrl)
                            .append("/wap/cinit.jsp?pgid=").append(1).toString(), null, false);
                    // With no stored phone number (empty or the text null), the login start time
                    // is recorded and a ResourceLoader is started in the same netMode.
                    if ("".equals(MainCanvas.phoneNumber)
                            || "null".equals(MainCanvas.phoneNumber)) {
                        MainCanvas.loginStartTime = System.currentTimeMillis();
                        new ResourceLoader(this, netMode).start();
                    }
                    if (mainConnection == null) {
                        mainConnection = Cipher.open(addrPage);
                    }
                    mainConnection.setAddress(MainMIDlet.currentAddresses[0]);
                    mainConnection.setListener(MainMIDlet.canvas);
                    // The command session id is reset before the new connection's header is set.
                    Command2.sessionId = -1;
                    mainConnection.setHeader(
                        (new byte[]{
                            MainMIDlet.loginType, 0, MainMIDlet.loginFlag, -1, -1
                        }));
                    // The menu is built after the links are set up; then settings are synced and
                    // the single confirm soft key is shown.
                    initMainMenu();
                    MainMIDlet.canvas.sendSettingsSync();
                    showDefaultCommands();
                    break;
                }

                case 1:
                    enterMainState();
                    break;

                // Network settings start on the first row. Values are reread from the store and
                // the description panels rebuilt, and the soft keys become 确定, 返回 and 更改 (indexes
                // 1, 24, 35).
                case 2:
                    subPage = 0;
                    cursor = 0;
                    loadSettings();
                    initPanels();
                    cycleConnectionTypeLater();
                    break;

                // Pages restart at 0. The text view is 190 by 190, placed at 120,160, with 3 extra
                // pixels between lines.
                case 4:
                    aboutScroll = 0;
                    aboutPanel = new RichTextView(aboutText, MainMIDlet.font, 190, 190);
                    if (logoSprite == null) {
                        logoSprite = PixelImage.createSolid(240, GuildScreen.screenWidth, 1711276032);
                    }
                    aboutPanel.setColor(16774102);
                    aboutPanel.setPosition(120, 160);
                    aboutPanel.setLineGap(3);
                    showAboutCommands();
                    showAboutCommands();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainMIDlet.logError((new StringBuffer()).append("GameFrameCanvas.process_set:")
                .append("oldIndex=").append(screenIndex).append("newIndx = ").append(index).toString(), e, 0);
        }
        switching = false;
    }

    /**
     * Writes each value as a decimal string under the key at the same position in
     * ResManager.objKeyNames, so settingKeys must have the same shape as settingValues.
     * releaseAssets runs once everything is written.
     */
    public static void saveSettings() {
        for (int i = 0; i < settingValues.length; i++) {
            for (int j = 0; j < settingValues[i].length; j++) {
                ResManager.handler.put(
                    ResManager.objKeyNames[i][j], Integer.toString(settingValues[i][j]));
            }
        }
        ResManager.releaseAssets();
    }

    /**
     * Replaces each setting with the decimal string stored under the matching objKeyNames key. A
     * missing key keeps the current value, so the defaults in the static table survive a first
     * run. A stored non-number makes Integer.parseInt throw NumberFormatException out of this
     * method, with earlier entries already updated.
     */
    public static void loadSettings() {
        String s = null;
        for (int i = 0; i < settingValues.length; i++) {
            for (int j = 0; j < settingValues[i].length; j++) {
                s = (String) ResManager.handler.get(ResManager.objKeyNames[i][j]);
                settingValues[i][j] = s == null ? settingValues[i][j] : Integer.parseInt(s);
            }
        }
    }

    /**
     * Restores account, password, version value, server lists, proxy and phone number when the
     * store holds anything, then loads the three headers whether or not it did. One try covers it
     * all, so any failure (a phone byte that will not parse, for instance) skips the values after
     * it and the three header loads, and is logged once.
     */
    public static void loadRmsData() {
        try {
            if (ResManager.handler.size() > 0) {
                MainCanvas.userAccount = ResManager.handler.getString("L_usn", MainCanvas.userAccount);
                MainCanvas.userPassword = ResManager.handler.getString("L_usp", MainCanvas.userPassword);
                savedValue = ResManager.handler.getString(ResManager.versionKey, savedValue);
                String s;
                // The stored value is a '|'-separated address list; an empty or missing value
                // leaves the built-in list alone.
                if ((s = ResManager.handler.getString(ResManager.wapKey, "")) != null && !s.equals("")) {
                    MainMIDlet.serverAddresses[0] = MainMIDlet.split(s, "|");
                    // as the header file does: a report before the main menu goes to the stored address
                    MainMIDlet.currentAddresses = new String[] {MainMIDlet.serverAddresses[0][0], MainMIDlet.serverAddresses[0][0]};
                }
                if ((s = ResManager.handler.getString(ResManager.netKey, "")) != null && !s.equals("")) {
                    MainMIDlet.serverAddresses[1] = MainMIDlet.split(s, "|");
                }
                proxyAddress = ResManager.handler.getString(ResManager.proxyKey, proxyAddress);
                // The phone number is stored as comma-separated signed byte values such as
                // 12,-7,33. They are decrypted with Cipher.key in mode 1 and turned into a String
                // with the platform's default encoding.
                String[] parts = MainMIDlet.split(ResManager.handler.getString(ResManager.phoneKey, ""), ",");
                byte[] encoded = new byte[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    encoded[i] = Byte.parseByte(parts[i]);
                }
                byte[] decoded = Cipher.crypt(encoded, Cipher.key, 1);
                MainCanvas.phoneNumber = new String(decoded);
            }
            ResManager.loadHeader0();
            ResManager.loadHeader1();
            ResManager.loadHeader2();
        } catch (Exception e) {
            MainMIDlet.logError("loadRmsData_err", e, 1);
        }
    }

    /**
     * Routes a mapped key bit to the current screen. Keys are dropped during a screen switch or
     * while MainCanvas.busy is set, and a ScreenManager screen that takes the key ends it here.
     * Exceptions are logged with the screen and key, not thrown back into the key event.
     */
    private void processKey(int keycode) {
        if (switching) {
            return;
        }
        if (MainCanvas.busy) {
            return;
        }
        try {
            if (ScreenManager.handleKey(keycode)) {
                return;
            }
            switch (screenIndex) {
                case -3:
                    break;

                case -1:
                    setScreen(0);
                    break;

                case 0:
                    handleSelect(keycode);
                    break;

                case 1:
                    handleGameKey(keycode);
                    break;

                case 2:
                    switch (keycode) {
                        // 8192 (raw code -6 in mapKeyCode) saves the edited values and returns to
                        // the main menu. 16384 (raw -7) rereads the stored values, dropping the
                        // edits, and returns too.
                        case 8192:
                            saveSettings();
                            setScreen(0);
                            break;

                        case 16384:
                            loadSettings();
                            setScreen(0);
                            break;

                        // Up (game action or key 2) and down (game action or key 8) move between
                        // the two network rows, wrapping at either end.
                        case 2:
                        case 0x100000:
                            if (cursor > 0) {
                                cursor--;
                            } else {
                                cursor = networkTabs.length - 1;
                            }
                            break;

                        case 64:
                        case 0x4000000:
                            if (cursor < networkTabs.length - 1) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                            break;

                        // Fire or key 5 changes the value on the current row.
                        case 256:
                        case 0x800000:
                            cycleConnectionType();
                            break;

                        default:
                            break;
                    }
                    break;

                case 4:
                    switch (keycode) {
                        // 4 and 32 are the left and right game actions in mapKeyCode. They page
                        // the about text back and forward, each page keeping one line of overlap.
                        case 4:
                            if (!aboutPanel.isAtTop() && aboutScroll > 0) {
                                aboutScroll--;
                                aboutPanel.scrollBy(-(aboutPanel.viewHeight - MainMIDlet.lineHeight));
                            }
                            break;
                        case 32:
                            // The last page index is pages - 1, where pages = totalHeight /
                            // (viewHeight - lineHeight), plus one when totalHeight % viewHeight is
                            // nonzero. For example, totalHeight 300, viewHeight 190 and lineHeight
                            // 20 give 1 + 1 = 2 pages, so aboutScroll stops at 1.
                            if (!aboutPanel.isAtBottom() && aboutScroll < aboutPanel.totalHeight / (aboutPanel.viewHeight - MainMIDlet.lineHeight)
                                + (aboutPanel.totalHeight % aboutPanel.viewHeight > 0 ? 1 : 0) - 1) {
                                aboutScroll++;
                                aboutPanel.scrollBy(aboutPanel.viewHeight - MainMIDlet.lineHeight);
                            }
                            break;
                        case 8192:
                            setScreen(0);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            MainMIDlet.logError((new StringBuffer()).append("GameFrameCanvas.process_key").append(" ScreenIndex=").append(screenIndex)
                .append(";keycode=").append(keycode).toString(), e, 14);
        }
    }

    /**
     * Fills the rectangle with tiles of ResManager.uiImages[3]; g keeps the given color afterward.
     */
    public static final void drawColoredFrame(Graphics g, int x, int y, int w, int h, int color) {
        if (color != g.getColor()) {
            g.setColor(color);
        }
        drawTiledBar(g, x, y, w, h);
    }

    /**
     * Draws MainCanvas.panelBorderColors borders, fills inside with fillColor (none for -1), then
     * puts ResManager.uiImages[8] in all four corners.
     */
    public static void drawPanelFrame(Graphics g, int x, int y, int w, int h, int fillColor) {
        drawBorderedBox(g, x, y, w, h, MainCanvas.panelBorderColors, fillColor);
        drawMaskedImage(g, x, y, w, h, "1111", ResManager.uiImages[8]);
    }

    /**
     * Reloads the menu images, builds the two label fonts if absent and copies the main menu rows.
     * Each font is cut from an image strip with as many glyphs as the character-set string has
     * characters, and that string maps text to glyphs, so strip and string must stay in step. A
     * font failure is printed and the menu is built anyway; drawMainMenu draws no rows while
     * either font is null.
     */
    private void initMainMenu() {
        loadFaceImages();
        try {
            if (selectedLabel == null) {
                Cursor bf = new Cursor(images[5], "\u5feb\u901f\u8fdb\u5165\u767b\u9646\u5b98\u4e0b\u8f7d\u7f51\u7edc\u8bbe\u7f6e\u5173\u4e8e\u6211\u4eec\u9000\u51fa\u6e38\u620f\u514d\u6ce8\u518c\u73a9\u5fd8\u8bb0\u5bc6\u7801\u4fee\u6539\u8f93\u5165\u8d26\u53f7\u56fe\u4e2d\u5fc3\u70b9\u6570\u4e13\u533a\u66f4\u591a\u5e2e\u52a9\u4fe1\u606f".length(), 1);
                selectedLabel = new NumberFont(bf, "\u5feb\u901f\u8fdb\u5165\u767b\u9646\u5b98\u4e0b\u8f7d\u7f51\u7edc\u8bbe\u7f6e\u5173\u4e8e\u6211\u4eec\u9000\u51fa\u6e38\u620f\u514d\u6ce8\u518c\u73a9\u5fd8\u8bb0\u5bc6\u7801\u4fee\u6539\u8f93\u5165\u8d26\u53f7\u56fe\u4e2d\u5fc3\u70b9\u6570\u4e13\u533a\u66f4\u591a\u5e2e\u52a9\u4fe1\u606f");
            }
            if (normalLabel == null) {
                Cursor bf = new Cursor(images[6], "\u5feb\u901f\u8fdb\u5165\u767b\u9646\u5b98\u4e0b\u8f7d\u7f51\u7edc\u8bbe\u7f6e\u5173\u4e8e\u6211\u4eec\u9000\u51fa\u6e38\u620f\u514d\u6ce8\u518c\u73a9\u5fd8\u8bb0\u5bc6\u7801\u4fee\u6539\u8f93\u5165\u8d26\u53f7\u56fe\u4e2d\u5fc3\u70b9\u6570\u4e13\u533a\u66f4\u591a\u5e2e\u52a9\u4fe1\u606f".length(), 1);
                normalLabel = new NumberFont(bf, "\u5feb\u901f\u8fdb\u5165\u767b\u9646\u5b98\u4e0b\u8f7d\u7f51\u7edc\u8bbe\u7f6e\u5173\u4e8e\u6211\u4eec\u9000\u51fa\u6e38\u620f\u514d\u6ce8\u518c\u73a9\u5fd8\u8bb0\u5bc6\u7801\u4fee\u6539\u8f93\u5165\u8d26\u53f7\u56fe\u4e2d\u5fc3\u70b9\u6570\u4e13\u533a\u66f4\u591a\u5e2e\u52a9\u4fe1\u606f");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rows are rebuilt only when menuItems is null, so leaving a submenu must clear it first,
        // as handleSelect does.
        if (menuItems == null) {
            menuItems = new String[mainMenuItems.length];
            for (int i = menuItems.length; --i >= 0;) {
                menuItems[i] = mainMenuItems[i];
                // Row 0 becomes 快速进入 when a stored account exists that is not a free one, i.e.
                // does not start with [免].
                if (i == 0
                && MainCanvas.userAccount != null
                && !MainCanvas.userAccount.equals("")
                && !MainCanvas.userAccount.startsWith("[\u514d]")) { // [免]
                    menuItems[i] = "快速进入";
                }
            }
        }
        menuState = 0;
    }

    /**
     * Only 确定 (index 1), in the left slot.
     */
    private void showDefaultCommands() {
        setMenuCommands(new int[]{
            1
        });
    }

    /**
     * Key handler for screen 0. With the exit prompt up it answers only confirm and back;
     * otherwise it dispatches on menuState to the main rows or to the login submenu.
     */
    public final void handleSelect(int keyCode) {
        if (promoLinks != null) {
            switch (keyCode) {
                case 256:
                case 8192:
                case 0x800000:
                    try {
                        ((MIDlet) MainMIDlet.instance).platformRequest((new StringBuffer()).append("http://").append(promoLinks[1]).toString());
                    } catch (Throwable thrown) {
                        throw rethrowUnchecked(thrown);
                    }
                    running = false;
                    // falls through
                case 16384:
                    running = false;
                    break;

                default:
                    break;
            }
            return;
        }
        if (menuItems == null) {
            return;
        }
        switch (menuState) {
            case 0:
                switch (keyCode) {
                    case 256:
                    case 8192:
                    case 0x800000:
                        savedSelection = selection;
                        // Channels starting with 027 activate the next item unless row 0 reads
                        // 快速进入. When the chosen row read 登陆游戏, the recursive call confirms row 0
                        // of whatever menu is now showing, e.g. 输入账号 once the login submenu has
                        // opened.
                        if (MainMIDlet.channelId.startsWith("027")) {
                            boolean flag = menuItems[selection].equals("登陆游戏");
                            if (menuItems[0].equals("快速进入")) {
                                activateMenuItem(selection);
                            } else {
                                flag = menuItems[selection].equals("登陆游戏");
                                activateMenuItem(selection + 1);
                            }
                            if (flag) {
                                selection = 0;
                                handleSelect(8192);
                            }
                            return;
                        } else {
                            activateMenuItem(selection);
                        }
                        break;

                    default:
                        navigateMenu(keyCode);
                        break;
                }
                break;

            case 1:
                switch (keyCode) {
                    // Back rebuilds the main menu and puts the cursor back on the row that opened
                    // the submenu.
                    case 16384:
                        menuItems = null;
                        initMainMenu();
                        selection = savedSelection;
                        showDefaultCommands();
                        break;

                    case 256:
                    case 8192:
                    case 0x800000:
                        // Row 2 is sent as action 3, and rows 0 and 1 as themselves; any other row
                        // does nothing.
                        int oldSelection = selection;
                        if (selection == 2) {
                            oldSelection = 3;
                        }
                        switch (oldSelection) {
                            case 0:
                                pendingAction = oldSelection;
                                setScreen(1);
                                break;

                            case 1:
                            case 3:
                                pendingAction = oldSelection;
                                setScreen(1);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        navigateMenu(keyCode);
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves selection one row with wraparound. With 7 rows, down at row 6 sets -1 and then
     * increments to 0, and up at row 0 sets 7 and then decrements to 6. Other keys are ignored.
     */
    private void navigateMenu(int direction) {
        switch (direction) {
            case 64:
            case 0x4000000:
                if (selection >= menuItems.length - 1) {
                    selection = -1;
                }
                selection++;
                return;

            case 2:
            case 0x100000:
                if (selection <= 0) {
                    selection = menuItems.length;
                }
                selection--;
                return;

            default:
                return;
        }
    }

    /**
     * Performs the main menu entry at a position of mainMenuItems, 0 to 6; for position 0 the
     * row's text picks one of three entry paths. Checked exceptions from the network and platform
     * calls are rethrown unchecked.
     */
    public final void activateMenuItem(int index) {
      try {
        switch (index) {
            case 0:
                // Account and password are reread from the store first, so the tests below see
                // what is saved.
                if (ResManager.handler.size() > 0) {
                    MainCanvas.userAccount = ResManager.handler.getString("L_usn", MainCanvas.userAccount);
                    MainCanvas.userPassword = ResManager.handler.getString("L_usp", MainCanvas.userPassword);
                }
                // Quick entry with a stored account that is not a free one: action -1.
                if (menuItems[index].equals("快速进入")
                && MainCanvas.userAccount != null && !MainCanvas.userAccount.startsWith("[\u514d]")) {
                    pendingAction = -1;
                    setScreen(1);
                    return;
                } else if (menuItems[index].equals("免注册玩")
                && MainCanvas.userAccount != null && !MainCanvas.userAccount.equals("")
                && MainCanvas.userAccount.startsWith("[\u514d]")) {
                    // Free play with a stored free account: action 6.
                    pendingAction = 6;
                    setScreen(1);
                    return;
                } else if (menuItems[index].equals("免注册玩")
                && (MainCanvas.userAccount == null || MainCanvas.userAccount.equals(""))) {
                    // Free play with no account: action 5. A request carrying client info, channel
                    // id, version, client IP, phone number and the numeric mc_id goes out on
                    // mainConnection before the switch to screen 1. mc_id must parse as an int,
                    // and mainConnection must already be open from screen 0.
                    pendingAction = 5;
                    DataBuffer databuffer = new DataBuffer();
                    databuffer.output.writeUTF(MainMIDlet.getClientInfo());
                    databuffer.output.writeUTF(MainMIDlet.channelId);
                    databuffer.output.writeUTF("1.6.9");
                    databuffer.output.writeUTF(MainCanvas.clientIp);
                    databuffer.output.writeUTF(MainCanvas.phoneNumber);
                    databuffer.output.writeInt(Integer.parseInt(MainMIDlet.mc_id));
                    Command2 command2 = new Command2((byte) 1, (byte) 27, -1, 0, databuffer);
                    command2.listener = MainMIDlet.canvas;
                    mainConnection.send(command2);
                    setScreen(1);
                }
                break;

            // Opens the login submenu in place; partner builds leave out its third entry. The soft
            // keys become 确定 and 返回.
            case 1:
                menuItems = null;
                if (MainMIDlet.isPartnerBuild()) {
                    menuItems = new String[]{
                        loginMenuItems[0], loginMenuItems[1]
                    };
                } else {
                    menuItems = loginMenuItems;
                }
                selection = 0;
                menuState = 1;
                setMenuCommands(new int[]{
                    1, 24
                });
                return;

            case 2:
                pendingAction = index;
                setScreen(1);
                break;

            // Opens a channel-specific download page and clears running, so the MIDlet closes;
            // partner builds only show a message and keep running.
            case 3:
                if (MainMIDlet.channelId.startsWith("027")) {
                    ((MIDlet) MainMIDlet.instance).platformRequest("http://wap.juu.cn/index.php?view=clients&gameid=44");
                    running = false;
                } else {
                  if (MainMIDlet.channelId.startsWith("037") || MainMIDlet.channelId.startsWith("106")) {
                    ((MIDlet) MainMIDlet.instance).platformRequest("http://g.uc.cn");
                    running = false;
                  } else {
                  if (!MainMIDlet.isPartnerBuild()) {
                    ((MIDlet) MainMIDlet.instance).platformRequest((new StringBuffer()).append("http://ty.studio.example/wap/online/download.jsp?cnl=").append(MainMIDlet.channelId).append("&dlua=").append(MainMIDlet.userAgent).toString());
                    running = false;
                  } else {
                    MainMIDlet.canvas.showMessage("您好,请您去当乐下载最新的客户端");
                  }
                  }
                }
                break;

            case 4:
                setScreen(2);
                loggedIn = true;
                break;

            case 5:
                setScreen(4);
                break;

            // Builds the exit prompt for the channel: a prompt line and a link without its scheme.
            // Partner builds instead open a page at once and clear running. A second press while
            // the prompt is up does nothing.
            case 6:
                if (promoLinks != null) {
                    return;
                }
                else if (MainMIDlet.channelId.startsWith("018")) {
                    promoLinks = (new String[]{
                        "更多精彩尽在一起手游", "zq.17sy.com/ty/?p=dxhd002"
                    });
                }
                else if (MainMIDlet.channelId.equals("023")) {
                    promoLinks = (new String[]{
                        "是否登陆搜狐游戏中心", "wap.sohu.com/game/home.do?fr=yxzx"
                    });
                }
                else if (MainMIDlet.isPartnerBuild()) {
                    try {
                        ((MIDlet) MainMIDlet.instance).platformRequest("http://sq.d.cn/wml/fcs.jw?act=listall&forumId=3974");
                    } catch (Exception ignored) {}
                    running = false;
                }
                else if (MainMIDlet.channelId.equals("090"))
                {
                    promoLinks = (new String[]{
                        "更多精彩尽在新浪手机频道", "3g.sina.com.cn/game/s/3g/?from=60740"
                    });
                }
                else if (MainMIDlet.channelId.equals("101"))
                {
                    promoLinks = (new String[]{
                        "是否访问", "wap.hunantv.com"
                    });
                }
                else if (MainMIDlet.channelId.startsWith("027"))
                {
                    // For 027 channels the link carries user agent, channel, version and account;
                    // a null or free account is sent empty.
                    String s = MainMIDlet.userAgent == null ? "" : MainMIDlet.userAgent;
                    String s_user = MainCanvas.userAccount == null || MainCanvas.userAccount.startsWith("[\u514d]") ? "" : MainCanvas.userAccount;
                    promoLinks = (new String[]{
                        "更多精品游戏尽在聚游网", (new StringBuffer()).append("ty.studio.example/partner/jyw/clexit.jsp?ua=")
                            .append(s).append("&cnl=").append(MainMIDlet.channelId).append("&ver=").append("1.6.9")
                            .append("&user=").append(s_user).toString()
                    });
                }
                else if (MainMIDlet.channelId.startsWith("051"))
                {
                    promoLinks = (new String[]{
                        "更多精品游戏尽在宝软网", "baoruan.com"
                    });
                }
                else if (MainMIDlet.channelId.startsWith("106") || MainMIDlet.channelId.startsWith("037"))
                {
                    promoLinks = (new String[]{
                        "更多精品游戏尽在UCWEB", "g.uc.cn"
                    });
                } else if (MainMIDlet.channelId.startsWith("022")) {
                    promoLinks = (new String[]{
                        "更多精品游戏尽在九游", "9Game.CN/Url.Aspx?Id=403&Type=Go"
                    });
                }
                else if (MainMIDlet.channelId.startsWith("210"))
                {
                    promoLinks = (new String[]{
                        "更多精品游戏尽在y6游乐无线", "sns.y6.cn:8991/game/game_gameInfo.shtml?gameId=141"
                    });
                }
                else
                {
                    promoLinks = (new String[]{
                        "更多精品游戏尽在游戏乐园", "www.studio.example"
                    });
                }
                // Soft keys 进入 on the left and 退出 on the right.
                setMenuCommands(new int[]{
                    13, 23
                });
                break;

            default:
                break;
        }
      } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
      }
    }

    /**
     * Only state 2, which screen 0 sets in place of -1, is reset to 0; other states are left as
     * they are.
     */
    public static final void clearConnectState() {
        if (MainMIDlet.connectState == 2) {
            MainMIDlet.connectState = 0;
        }
    }

    /**
     * When the canvas is hidden, held keys and connect state 2 are dropped; errors are logged, not
     * thrown.
     */
    public void hideNotify() {
        try {
            clearConnectState();
            clearKeys();
        } catch (Exception e) {
            MainMIDlet.logError("GameFrameCanvas.hideNotify", e, -1);
        }
    }

    /**
     * Re-applies full-screen mode and has the first scene's map buffer drawn again. scenes[0] is
     * cast to RiskScene, and any exception is logged.
     */
    public void showNotify() {
        try {
            clearKeys();
            ((Canvas) MainMIDlet.canvas).setFullScreenMode(MainMIDlet.fullScreen);
            AbstractScene scene;
            if (MainMIDlet.canvas.tabs != null
                    && (scene = (RiskScene) MainMIDlet.canvas.tabs[0]) != null
                    && scene.view != null && scene.view.tiles != null) {
                scene.view.tiles.invalidate();
            }
        } catch (Exception e) {
            MainMIDlet.logError("GameFrameCanvas.showNotify", e, -1);
        }
    }

    /**
     * images[0] anchored at its top-left (20 is TOP | LEFT) at the screen origin.
     */
    private void drawLogo(Graphics g) {
        g.drawImage(images[0], 0, 0, 20);
    }

    /**
     * Rereads /mainmenu.pak on every call, replacing any set already loaded; on failure the error
     * is logged and images keeps its old value.
     */
    public final void loadFaceImages() {
        try {
            images = ResManager.loadPak(resourcePath, null);
        } catch (Exception e) {
            MainMIDlet.logError("GameFrameCanvas.face_load", e, 1);
        }
    }

    public abstract void updateGame();

    /**
     * Returns the settings view to tab 0, first row and top of the window, with values reread from
     * the store and panels rebuilt.
     */
    public final void resetState() {
        subPage = 0;
        loadSettings();
        initPanels();
        cursor = 0;
        scrollOffset = 0;
    }

    /**
     * Builds four description panels 190 pixels wide: shortcut help and the connection type and
     * traffic mode texts, 4 lines tall each, and the option panel, 3 lines tall and placed below
     * six settings rows. It also sets loggedIn.
     */
    private void initPanels() {
        loggedIn = true;
        shortcutHelpPanel = new RichTextView("1、3、7、9为功能快捷键，进入道具或技能选项中，在需要设置快捷键的道具或技能上任意按下1、3、7、9键，便为技能或道具绑定了快捷键。绑定完成后只要用快捷键可以直接实现绑定物品的功能。", MainMIDlet.font, 190, 4 * MainMIDlet.lineHeight);
        shortcutHelpPanel.setPosition(25, 180);
        // The text is picked by the current values, so settingValues[1][0] must be 0 to 2 and
        // [1][1] 0 or 1; loadSettings accepts any stored number.
        networkModePanel = new RichTextView(connectionDescriptions[settingValues[1][0]], MainMIDlet.font, 190, 4 * MainMIDlet.lineHeight);
        networkModePanel.setPosition(25, 160);
        trafficModePanel = new RichTextView(trafficDescriptions[settingValues[1][1]], MainMIDlet.font, 190, 4 * MainMIDlet.lineHeight);
        trafficModePanel.setPosition(25, 160);
        // Same prefix rule handleSettingsKey uses for row 0: a value of 1 picks one string, any
        // other value the other.
        optionPanel = new RichTextView((new StringBuffer()).append(settingValues[0][0] != 1 ? "\u6253\u5f00" : "\u5173\u95ed").append(optionDescriptions[0]).toString(), MainMIDlet.font, 190, 3 * MainMIDlet.lineHeight);
        optionPanel.setPosition(25, menuOrigin[1] + 6 * MainMIDlet.lineHeight);
        shortcutHelpPanel.setColor(16774102);
        networkModePanel.setColor(16774102);
        trafficModePanel.setColor(16774102);
        optionPanel.setColor(16774102);
    }

    /**
     * Draws the two network rows, highlights the cursor row, shows the current values 70 pixels to
     * the right, and paints and auto-scrolls the description for the cursor row only.
     */
    private void drawNetworkTab() {
        screenGraphics.setColor(16774102);
        for (int i = networkTabs.length, j = 0; j < i; j++) {
            if (cursor == j) {
                drawSelectionBar(screenGraphics, menuOrigin[0] - 10, menuOrigin[1] + j * MainMIDlet.lineHeight, panelWidth, MainMIDlet.lineHeight);
            }
            screenGraphics.drawString(networkTabs[j], menuOrigin[0], menuOrigin[1] + j * MainMIDlet.lineHeight, 20);
        }
        screenGraphics.drawString(connectionTypes[settingValues[1][0]], menuOrigin[0] + 70, menuOrigin[1], 20);
        screenGraphics.drawString(settingValues[1][1] <= 0 ? "\u9ad8" : "\u4f4e", menuOrigin[0] + 70, menuOrigin[1] + MainMIDlet.lineHeight, 20);
        if (cursor == 0) {
            networkModePanel.paint(screenGraphics);
            updatePanel(networkModePanel);
        }
        if (cursor == 1) {
            trafficModePanel.paint(screenGraphics);
            updatePanel(trafficModePanel);
        }
    }

    /**
     * Auto-scroll driven by the shared frameCounter, one call per painted frame. It holds for 19
     * frames, then scrolls 1 pixel a frame until the bottom, where the counter resets; if the text
     * is still at the bottom when the count next reaches 19, it jumps to the top and starts over.
     * For a panel 10 pixels taller than its view: pause to frame 19, scroll in frames 20 to 29,
     * pause 19 frames, return to the top.
     */
    public static void updatePanel(RichTextView panel) {
        frameCounter++;
        if (frameCounter == 19) {
            if (panel.isAtBottom()) {
                frameCounter = 0;
                panel.scrollY = 0;
            }
        }
        if (frameCounter >= 20) {
            panel.scrollBy(1);
            if (panel.isAtBottom()) {
                frameCounter = 0;
            }
        }
    }

    /**
     * Paints the full settings view into screenGraphics for the tab in subPage; call it only from
     * inside paint.
     */
    public final void drawSettings() {
        MainCanvas.drawChatListDefault(screenGraphics, "\u6e38\u620f\u8bbe\u7f6e", settingsTabs, subPage, null);
        switch (subPage) {
            case 0:
                // Tab 0 shows a four-row window of the six options starting at scrollOffset. The
                // highlight bar is 210 pixels wide from x 15 (240 minus twice 15).
                int i = basicOptions.length <= 4 ? basicOptions.length : 4;
                for (int j = 0; j < i; j++) {
                    if (cursor == j + scrollOffset) {
                        drawSelectionBar(screenGraphics, menuOrigin[0] - 10, menuOrigin[1] + j * MainMIDlet.lineHeight, 240 - (menuOrigin[0] - 10 << 1), MainMIDlet.lineHeight);
                    }
                    screenGraphics.setColor(16774102);
                    screenGraphics.drawString(basicOptions[j + scrollOffset], menuOrigin[0], menuOrigin[1] + j * MainMIDlet.lineHeight, 20);
                    // Both branches use the same two labels. Rows 4 and 5 take the second for any
                    // positive value, the others only for exactly 1, so option 4's default of -1
                    // takes the first.
                    if (j + scrollOffset != 4 && j + scrollOffset != 5) {
                        screenGraphics.drawString(settingValues[0][j + scrollOffset] != 1 ? "\u5173" : "\u5f00", menuOrigin[0] + 80, menuOrigin[1] + j * MainMIDlet.lineHeight, 20);
                    } else {
                        screenGraphics.drawString(settingValues[0][j + scrollOffset] <= 0 ? "\u5173" : "\u5f00", menuOrigin[0] + 80, menuOrigin[1] + j * MainMIDlet.lineHeight, 20);
                    }
                }
                // The scrollbar sits at x 220 (25 + 200 - 5) and is four lines tall.
                if (basicOptions.length > 4) {
                    GuildScreen.drawProgressBar(screenGraphics,
                            menuOrigin[0] + panelWidth - 5,
                            menuOrigin[1], MainMIDlet.lineHeight << 2, cursor, basicOptions.length);
                }
                optionPanel.paint(screenGraphics);
                updatePanel(optionPanel);
                break;

            case 1:
                drawNetworkTab();
                break;

            case 2:
                screenGraphics.setColor(16774102);
                for (int k = 0; k < chatOptions.length; k++) {
                    if (cursor == k) {
                        drawSelectionBar(screenGraphics, menuOrigin[0] - 10, menuOrigin[1] + k * MainMIDlet.lineHeight, 240 - (menuOrigin[0] - 10 << 1), MainMIDlet.lineHeight);
                    }
                    screenGraphics.drawString(chatOptions[k], menuOrigin[0], menuOrigin[1] + k * MainMIDlet.lineHeight, 20);
                }

                // Chat rows 0 and 1 show the number itself; rows 2 to 4 show one of two labels by
                // whether the value is 1.
                screenGraphics.drawString(Integer.toString(settingValues[2][0]), menuOrigin[0] + 80, menuOrigin[1], 20);
                screenGraphics.drawString(Integer.toString(settingValues[2][1]), menuOrigin[0] + 80, menuOrigin[1] + MainMIDlet.lineHeight, 20);
                screenGraphics.drawString(settingValues[2][2] != 1 ? "\u5173" : "\u5f00", menuOrigin[0] + 80, menuOrigin[1] + (MainMIDlet.lineHeight << 1), 20);
                screenGraphics.drawString(settingValues[2][3] != 1 ? "\u5173" : "\u5f00", menuOrigin[0] + 80, menuOrigin[1] + MainMIDlet.lineHeight * 3, 20);
                screenGraphics.drawString(settingValues[2][4] != 1 ? "\u5173" : "\u5f00", menuOrigin[0] + 80, menuOrigin[1] + (MainMIDlet.lineHeight << 2), 20);
                optionPanel.paint(screenGraphics);
                updatePanel(optionPanel);
                break;

            case 3:
                screenGraphics.setColor(16774102);
                screenGraphics.drawString("\u89d2\u8272", menuOrigin[0] + 20, menuOrigin[1], 20);
                screenGraphics.drawString("1", menuOrigin[0], menuOrigin[1] + MainMIDlet.lineHeight, 20);
                screenGraphics.drawString("3", menuOrigin[0], menuOrigin[1] + (MainMIDlet.lineHeight << 1), 20);
                screenGraphics.drawString("7", menuOrigin[0], menuOrigin[1] + MainMIDlet.lineHeight * 3, 20);
                screenGraphics.drawString("9", menuOrigin[0], menuOrigin[1] + (MainMIDlet.lineHeight << 2), 20);
                // Entries 0, 2, 4 and 6 land on rows 1 to 4, beside keys 1, 3, 7 and 9: the row is
                // 1 + l % 8 / 2, so l = 4 gives row 3. An empty name shows a fixed placeholder.
                for (int l = 0; l < slotNames.length; l += 2) {
                    screenGraphics.drawString(slotNames[l].equals("") ? "\u672A\u7ED1\u5B9A" : slotNames[l], menuOrigin[0] + 20, menuOrigin[1] + MainMIDlet.lineHeight * (1 + l % 8 / 2), 20);
                }
                shortcutHelpPanel.paint(screenGraphics);
                updatePanel(shortcutHelpPanel);
                break;

            default:
                break;
        }
    }

    /**
     * Changes the value on the network row under the cursor: row 0 steps the connection type 0, 1,
     * 2, 0 and row 1 flips traffic mode between 0 and 1, each updating its description panel. When
     * loggedIn is false it shows a message and changes nothing.
     */
    private void cycleConnectionType() {
        switch (cursor) {
            case 0:
                if (loggedIn) {
                    settingValues[1][0] = settingValues[1][0] < connectionTypes.length - 1 ? settingValues[1][0] + 1 : 0;
                    networkModePanel.setText(connectionDescriptions[settingValues[1][0]]);
                    break;
                }
                MainMIDlet.canvas.showMessage("\u8bf7\u5230\u767b\u5f55\u754c\u9762-\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u66f4\u6539\u8fde\u63a5\u65b9\u5f0f"); // 请到登录界面-网络设置中更改连接方式
                break;

            case 1:
                if (loggedIn) {
                    settingValues[1][1] = settingValues[1][1] == 1 ? 0 : 1;
                    trafficModePanel.setText(trafficDescriptions[settingValues[1][1]]);
                    break;
                }
                MainMIDlet.canvas.showMessage("\u8bf7\u5230\u767b\u5f55\u754c\u9762-\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u66f4\u6539\u6d41\u91cf\u65b9\u5f0f "); // 请到登录界面-网络设置中更改流量方式
                break;

            default:
                break;
        }
    }

    /**
     * Key handler for the full settings view: up and down move within the tab, left and right
     * change tab, and fire changes the value under the cursor. Each move rewrites the option
     * panel's text and returns it to the top. Only settingValues changes; storing the values is
     * left to saveSettings.
     */
    public final void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case 2:
            case 0x100000:
                switch (subPage) {
                    case 0:
                        // Wrapping up from row 0 lands on row 5 and shows rows 2 to 5
                        // (scrollOffset 6 - 4 = 2); otherwise scrollOffset drops to the cursor
                        // once the cursor moves above it.
                        if (cursor == 0) {
                            cursor = basicOptions.length - 1;
                            scrollOffset = basicOptions.length - 4 > 0 ? basicOptions.length - 4 : 0;
                        } else {
                            cursor -= cursor > 0 ? 1 : 0;
                            scrollOffset = scrollOffset < cursor ? scrollOffset : cursor;
                        }
                        // Row 0 uses the opposite test from the other rows when choosing the panel
                        // prefix, so a value of 1 gives row 0 one string and the other rows the
                        // other.
                        if (cursor == 0) {
                            optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 1 ? "\u5173\u95ed" : "\u6253\u5f00")
                                .append(optionDescriptions[cursor]).toString());
                        } else {
                            optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                                .append(optionDescriptions[cursor]).toString());
                        }
                        optionPanel.scrollTo(0);
                        break;

                    case 1:
                        cursor = cursor > 0 ? cursor - 1 : networkTabs.length - 1;
                        break;

                    case 2:
                        cursor = cursor > 0 ? cursor - 1 : chatOptions.length - 1;
                        // Chat rows 0 and 1 hold numbers and get no prefix; rows 2 to 4 get a
                        // prefix from their toggle.
                        optionPanel.setText((new StringBuffer())
                            .append(cursor <= 1 ? "" : settingValues[2][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                            .append(chatDescriptions[cursor]).toString());
                        optionPanel.scrollTo(0);
                        break;

                    default:
                        break;
                }
                break;

            // Left (or key 4) and right (or key 6) wrap through the four tabs and reset the cursor
            // and window. Tab 3 has nothing to change, so its soft keys are only 返回 on the right
            // (index 0 is blank); the other tabs get 确定, 返回 and 更改.
            case 4:
            case 4194304:
                scrollOffset = 0;
                cursor = 0;
                subPage = subPage > 0 ? subPage - 1 : settingsTabs.length - 1;
                switch (subPage) {
                    case 0:
                        optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 1 ? "\u5173\u95ed" : "\u6253\u5f00")
                            .append(optionDescriptions[cursor]).toString());
                        optionPanel.scrollTo(0);
                        scrollOffset = 0;
                        cycleConnectionTypeLater();
                        break;

                    case 2:
                        optionPanel.setText(chatDescriptions[cursor]);
                        optionPanel.scrollTo(0);
                        cycleConnectionTypeLater();
                        break;

                    case 3:
                        setMenuCommands(new int[]{
                            0, 24, 0
                        });
                        break;

                    default:
                        cycleConnectionTypeLater();
                        break;
                }
                break;

            case 32:
            case 16777216:
                cursor = 0;
                scrollOffset = 0;
                subPage = subPage < settingsTabs.length - 1 ? subPage + 1 : 0;
                switch (subPage) {
                    case 0:
                        optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 1 ? "\u5173\u95ed" : "\u6253\u5f00")
                            .append(optionDescriptions[cursor]).toString());
                        optionPanel.scrollTo(0);
                        cycleConnectionTypeLater();
                        break;

                    case 2:
                        optionPanel.setText(chatDescriptions[cursor]);
                        optionPanel.scrollTo(0);
                        cycleConnectionTypeLater();
                        break;

                    case 3:
                        setMenuCommands(new int[]{
                            0, 24, 0
                        });
                        break;

                    default:
                        cycleConnectionTypeLater();
                        break;
                }
                break;

            case 64:
            case 0x4000000:
                switch (subPage) {
                    case 0:
                        if (cursor == basicOptions.length - 1) {
                            cursor = 0;
                            scrollOffset = 0;
                        } else {
                            cursor += cursor < basicOptions.length - 1 ? 1 : 0;
                            // Down raises scrollOffset just enough to keep the cursor on the
                            // fourth visible row: cursor 4 with scrollOffset 0 gives 4 - 4 + 1 =
                            // 1.
                            scrollOffset = scrollOffset > cursor - 4 ? scrollOffset : cursor - 4 + 1;
                        }
                        if (cursor == 0) {
                            optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 1 ? "\u5173\u95ed" : "\u6253\u5f00")
                                .append(optionDescriptions[cursor]).toString());
                        } else {
                            optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                                .append(optionDescriptions[cursor]).toString());
                        }
                        optionPanel.scrollTo(0);
                        break;

                    case 1:
                        cursor = cursor < networkTabs.length - 1 ? cursor + 1 : 0;
                        break;

                    case 2:
                        cursor = cursor < chatOptions.length - 1 ? cursor + 1 : 0;
                        optionPanel.setText((new StringBuffer())
                            .append(cursor <= 1 ? "" : settingValues[2][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                            .append(chatDescriptions[cursor]).toString());
                        optionPanel.scrollTo(0);
                        break;

                    default:
                        break;
                }
                break;

            // Fire or key 5 on tab 0 flips the cursor row between 0 and 1; any value other than 1,
            // including option 4's default -1, becomes 1.
            case 256:
            case 0x800000:
                switch (subPage) {
                    case 0:
                        switch (cursor) {
                            case 0:
                                settingValues[0][0] = settingValues[0][0] == 1 ? 0 : 1;
                                break;

                            case 1:
                                settingValues[0][1] = settingValues[0][1] == 1 ? 0 : 1;
                                break;

                            case 2:
                                settingValues[0][2] = settingValues[0][2] == 1 ? 0 : 1;
                                break;

                            case 3:
                                settingValues[0][3] = settingValues[0][3] == 1 ? 0 : 1;
                                break;

                            case 4:
                                settingValues[0][4] = settingValues[0][4] == 1 ? 0 : 1;
                                break;

                            case 5:
                                settingValues[0][5] = settingValues[0][5] == 1 ? 0 : 1;
                                break;

                            default:
                                break;
                        }
                        if (cursor == 0) {
                            optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 1 ? "\u5173\u95ed" : "\u6253\u5f00")
                                .append(optionDescriptions[cursor]).toString());
                        } else {
                            optionPanel.setText((new StringBuffer()).append(settingValues[0][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                                .append(optionDescriptions[cursor]).toString());
                        }
                        break;

                    case 1:
                        cycleConnectionType();
                        break;

                    case 2:
                        switch (cursor) {
                            case 0: {
                                // Chat line count steps from 0 to 5 and wraps to 0; for example, 5
                                // becomes 0.
                                int next = settingValues[2][0] + 1;
                                settingValues[2][0] = next > 5 ? 0 : next;
                                break;
                            }

                            case 1: {
                                // Chat speed steps from 1 to maxSetting and wraps to 1, so it
                                // never returns to 0.
                                int next = settingValues[2][1] + 1;
                                settingValues[2][1] = next > maxSetting ? 1 : next;
                                break;
                            }

                            case 2:
                                settingValues[2][2] = settingValues[2][2] == 1 ? 0 : 1;
                                optionPanel.setText((new StringBuffer()).append(settingValues[2][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                                    .append(chatDescriptions[cursor]).toString());
                                break;

                            case 3:
                                settingValues[2][3] = settingValues[2][3] == 1 ? 0 : 1;
                                optionPanel.setText((new StringBuffer()).append(settingValues[2][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                                    .append(chatDescriptions[cursor]).toString());
                                break;

                            case 4:
                                settingValues[2][4] = settingValues[2][4] == 1 ? 0 : 1;
                                optionPanel.setText((new StringBuffer()).append(settingValues[2][cursor] == 0 ? "\u5173\u95ed" : "\u6253\u5f00")
                                    .append(chatDescriptions[cursor]).toString());
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets the soft keys to 确定 on the left, 返回 on the right and 更改 in the middle.
     */
    private void cycleConnectionTypeLater() {
        setMenuCommands(new int[]{
            1, 24, 35
        });
    }

    /**
     * Drops three of the description panels when screen 2 is left, keeping optionPanel, and resets
     * MainCanvas's name cache.
     */
    public final void releaseSettingsPanels() {
        trafficModePanel = null;
        shortcutHelpPanel = null;
        networkModePanel = null;
        MainCanvas.resetNameCache();
    }

    /**
     * About screen soft keys: 确定 only, on the left.
     */
    private void showAboutCommands() {
        setMenuCommands(new int[]{1});
    }

    /**
     * True when the current player's name equals one of two fixed names; MainMIDlet.canvas.player
     * and its name must be non-null.
     */
    public static final boolean isVipRole() {
        MainCanvas maincanvas = MainMIDlet.canvas;
        return maincanvas.player.name.equals("\u5929\u57DF\u8C6A\u6770")
        || maincanvas.player.name.equals("\u5929\u57DF\u4FA0\u5973");
    }

    /** The customer-service lines of the about page (客服...). */
    static String serviceLines() {
        StringBuffer lines = new StringBuffer();
        String[] all = MainMIDlet.split(aboutText, "\n");
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith("\u5ba2\u670d")) {
                lines.append(all[i]).append('\n');
            }
        }
        return lines.toString();
    }

    /**
     * Looks for [免] anywhere in the account, whereas the menu code tests it as a prefix;
     * userAccount must be non-null.
     */
    public static final boolean isFreeAccount() {
        return MainCanvas.userAccount.indexOf("[\u514d]") != -1 ? true : false; // [免]
    }

    /**
     * Called by setScreen on entering screen 1, after pendingAction has been set.
     */
    public abstract void enterMainState();

    /**
     * Called once per frame by gameLoop while screen 1 is current.
     */
    public abstract void updateMainState();

    /**
     * Called from paint on screen 1; the busy overlay and soft keys are drawn over it afterward.
     */
    public abstract void paintMainState();

    /**
     * Called by setScreen when screen 1 is left.
     */
    public abstract void exitMainState();

    /**
     * Receives mapped key bits from processKey while screen 1 is current.
     */
    public abstract void handleGameKey(int i);

    /**
     * gameLoop ends after the frame in progress and then destroys the MIDlet.
     */
    public static void stopRunning() {
        running = false;
    }

    /** Called when the MIDlet is paused: held keys and the connect state are dropped. */
    public static void pauseGame() {
        clearConnectState();
        clearKeys();
    }

    /**
     * Both this and setCommands forward to setMenuCommands.
     */
    public final void setSoftKeys(int[] indexes) { setMenuCommands(indexes); }

    public final void setCommands(int[] indexes) { setMenuCommands(indexes); }

    /**
     * Runs the frame loop on the calling thread until running is false, then calls
     * destroyApp(true). Each pass updates the current screen unless a switch is under way,
     * repaints and waits for the paint with serviceRepaints, then sleeps for what is left of
     * MainMIDlet.frameInterval. Errors in an update or in a whole pass are logged and the loop
     * goes on.
     */
    public final void gameLoop() {
        long frameStart = 0L;
        do {
            if (!running) {
                break;
            }
            try {
                lastTickTime = frameStart;
                frameStart = System.currentTimeMillis();
                // The tick counter wraps from Integer.MAX_VALUE back to 0 and never goes negative.
                MainMIDlet.tick = MainMIDlet.tick < 0x7fffffff ? MainMIDlet.tick + 1 : 0;
                GameFrameCanvas gameframecanvas = this;
                if (!switching) {
                    try {
                        switch (gameframecanvas.screenIndex) {
                            case -3:
                                // Logo channels count logoTimer down first. The animation then
                                // advances a frame per tick; once it finishes, splashDelay counts
                                // down and the loading screen (-2) follows.
                                if ((MainMIDlet.channelId.startsWith("210")
                                || MainMIDlet.channelId.equals("023")
                                || MainMIDlet.isPartnerBuild()
                                || MainMIDlet.channelId.equals("101")
                                || MainMIDlet.channelId.startsWith("027")
                                ) && gameframecanvas.logoTimer > 0) {
                                    gameframecanvas.logoTimer--;
                                } else if (gameframecanvas.splashAnim == null) {
                                    // Without an animation the splash ends as soon as any logo
                                    // time is over.
                                    gameframecanvas.setScreen(gameframecanvas.screenIndex + 1);
                                } else if (gameframecanvas.splashAnim.isFinished()) {
                                    gameframecanvas.splashDelay--;
                                    if (gameframecanvas.splashDelay <= 0 && gameframecanvas.screenIndex == -3) {
                                        gameframecanvas.splashAnim = null;
                                        gameframecanvas.setScreen(gameframecanvas.screenIndex + 1);
                                    }
                                } else {
                                    gameframecanvas.splashAnim.nextFrame();
                                }
                                break;

                            case 3:
                                switch (keyState) {
                                    case 64:
                                    case 0x4000000:
                                        ((RichTextView) null).scrollBy(3);
                                        break;

                                    case 2:
                                    case 0x100000:
                                        ((RichTextView) null).scrollBy(-3);
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 1:
                                gameframecanvas.updateMainState();
                                break;

                            case -1:
                                gameframecanvas.splashTimer++;
                                break;

                            // Moves to the wait screen once loaded is set and the bar has reached
                            // 100. A clock reading earlier than the previous frame's start opens
                            // the ScreenManager screen named new.
                            case -2:
                                long elapsed;
                                if ((elapsed = System.currentTimeMillis() - lastTickTime) < 0L) {
                                    ScreenManager.openScreen("new", null);
                                }
                                if (gameframecanvas.loaded && gameframecanvas.loadProgress >= 100) {
                                    gameframecanvas.setScreen(-1);
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (Exception e) {
                        MainMIDlet.logError("GameFrameCanvas.process_tick", e, 15);
                    }
                }

                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                long sleepTime;
                // Sleeps the rest of the frame: with frameInterval 50 and 30 ms spent, 20 ms. An
                // overrun still sleeps 1 ms, so other threads get to run.
                if ((sleepTime = MainMIDlet.frameInterval - System.currentTimeMillis() + frameStart) > 0L) {
                    Thread.sleep(sleepTime);
                } else {
                    Thread.sleep(1L);
                }
            } catch (Exception e) {
                MainMIDlet.logError("GameFrameCanvas.process", e, 13);
            }
        } while (true);
        MainMIDlet.instance.destroyApp(true);
    }

    /**
     * Paints the current screen, then ScreenManager's screens, then the busy overlay while
     * MainCanvas.busy is set, then the soft keys on screens 0 to 4. g goes into screenGraphics
     * first because the settings drawers use that field. Nothing is painted during a switch, and
     * exceptions end the paint silently.
     */
    public void paint(Graphics g) {
        try {
            screenGraphics = g;
            g.setFont(MainMIDlet.font);
            if (switching)
                return;
            GameFrameCanvas c = this;
            try {
                switch (c.screenIndex) {
                    case -3:
                        if ((MainMIDlet.channelId.startsWith("210")
                        || MainMIDlet.channelId.equals("023")
                        || MainMIDlet.isPartnerBuild()
                        || MainMIDlet.channelId.equals("101")
                        || MainMIDlet.channelId.startsWith("027")
                        ) && c.logoTimer > 0) {
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            if (c.logoImage != null) {
                                screenGraphics.drawImage(c.logoImage, 120, 160, 3);
                            }
                        } else {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            if (c.splashAnim != null) {
                                c.splashAnim.draw(screenGraphics, 135, 160);
                            }
                        }
                        break;

                    case -2:
                        c.drawLogo(screenGraphics);
                        // The loading bar advances here in paint, not in gameLoop, so it moves
                        // once per painted frame.
                        c.loadProgress = c.loadProgress >= 100 ? 100 : c.loadProgress + c.loadStep;
                        if (!MainMIDlet.isPartnerBuild() && !MainMIDlet.channelId.equals("101")) {
                            MainMIDlet.drawText(screenGraphics, "www.studio.example", 120, 310, 33, 1443325, 16776452);
                        }
                        break;

                    case -1:
                        c.drawLogo(screenGraphics);
                        // The prompt blinks: (tick >> 3) & 1 flips every 8 ticks, so it shows for
                        // 8 frames and hides for 8.
                        if (c.images != null && ((MainMIDlet.tick >> 3) & 1) == 1) {
                            screenGraphics.drawImage(c.images[1], 120, 318, 33);
                        }
                        break;

                    case 0:
                        if (c.promoLinks != null) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            screenGraphics.setColor(16777215);
                            // Channels starting with 027 or 210 show only the prompt line; others
                            // also show the link below it.
                            if (MainMIDlet.channelId.startsWith("027") || MainMIDlet.channelId.startsWith("210")) {
                                screenGraphics.drawString(c.promoLinks[0], 120, 106, 17);
                            } else {
                                for (int i = 0; i < c.promoLinks.length; i++) {
                                    screenGraphics.drawString(c.promoLinks[i], 120, 106
                                        + i * MainMIDlet.lineHeight, 17);
                                }
                            }
                        } else {
                        // Version text is anchored top-right (24 is TOP | RIGHT) at 238,2.
                        if (menuItems != null) {
                            drawLogo(screenGraphics);
                            c.drawMainMenu(screenGraphics);
                            if (MainMIDlet.isPartnerBuild()) {
                                MainMIDlet.drawText(screenGraphics, "\u5f53\u4e50\u7248V1.6.9", 238, 2, 24, 14930460, 16646658);
                            } else {
                                MainMIDlet.drawText(screenGraphics, "V1.6.9", 238, 2, 24, 14930460, 16646658);
                            }
                        }
                        }
                        break;

                    case 1:
                        c.paintMainState();
                        break;

                    case 2:
                        MainCanvas.drawChatList(screenGraphics, "\u7f51\u7edc\u8bbe\u7f6e", networkMenuItems, c.subPage, null, 240);
                        c.drawNetworkTab();
                        break;

                    case 4:
                        drawBackdrop(screenGraphics, 240);
                        drawHeaderPanel(screenGraphics, 120, 3, "\u5173\u4e8e");
                        if (c.logoSprite != null) {
                            c.logoSprite.drawAligned(screenGraphics, 0, GuildScreen.screenHeight, 20);
                        }
                        c.aboutPanel.paint(screenGraphics);
                        drawProgressCount(screenGraphics, 120, 290, c.aboutScroll + 1, (c.aboutPanel.totalHeight / (c.aboutPanel.viewHeight - MainMIDlet.lineHeight)) + (c.aboutPanel.totalHeight % c.aboutPanel.viewHeight > 0 ? 1 : 0));
                        break;

                default:
                    break;
                }

                ScreenManager.drawScreens(screenGraphics);
                if (MainCanvas.busy) {
                    // Busy bar: animTick runs 0 to 200 and halves into a fill of 0 to 100
                    // one-pixel columns from x 70, inside the 104 by 12 frame at 68,208, with a
                    // marker at the leading edge.
                    if (c.animTick < 200) {
                        c.animTick++;
                    } else {
                        c.animTick = 0;
                    }
                    drawBorderedBox(screenGraphics, 68, 208, 104, 12,
                        GameFrameCanvas.gradientColors, 0);
                    int j = c.animTick >> 1;
                    for (int i1 = 0; i1 < j; i1++) {
                        screenGraphics.drawImage(ResManager.uiImages[40],
                        i1 + 70, 210, Graphics.TOP | Graphics.LEFT);
                    }
                    screenGraphics.drawImage(ResManager.uiImages[27],
                        j + 70, 214, Graphics.HCENTER | Graphics.VCENTER);
                    // While positive, the countdown drops by one every 21 frames: counterDelay
                    // counts 20 down to 0 before each drop.
                    if (MainCanvas.cooldownTicks > 0) {
                        if (c.counterDelay > 0) {
                            c.counterDelay--;
                        } else {
                            MainCanvas.cooldownTicks--;
                            c.counterDelay = 20;
                        }
                    }
                    // Built on first use from a 10-glyph strip whose glyphs are taken in the order
                    // 0 to 9.
                    if (c.counterText == null) {
                        try {
                            c.counterText = new NumberFont(new Cursor(ResManager.faceImages[36],
                                10, 1), "0123456789");
                            c.counterText.setAnchor(Graphics.TOP | Graphics.HCENTER);
                            c.counterText.setPosition(120, 10);
                        } catch (Exception ignored) {
                        }
                    }
                    c.counterText.draw(screenGraphics, "" + MainCanvas.cooldownTicks);
                } else {
                    c.animTick = 0;
                }
                // Soft keys are drawn last so they sit over the busy overlay; screens -3 to -1
                // have none.
                switch (c.screenIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawSoftKeys();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                return;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Draws each row's background, the highlight on the selected row and its label in the matching
     * font, around x 165 (menuBaseX + 45). Rows start at menuTop + itemPadding and step by
     * itemSpacing: with 7 rows, row 0 is at y 165 and row 6 at 285. A 6-row menu moves down 10
     * pixels, and five-character labels move 7 pixels left.
     */
    private void drawMainMenu(Graphics graphics) {
        int centerX = menuBaseX;
        int top = menuTop;
        if (selectedLabel != null && normalLabel != null) {
            int startY;
            // the shorter login menu starts two rows lower
            if (menuItems.length <= loginMenuItems.length) {
                startY = top + (itemSpacing << 1);
            } else {
                startY = top;
            }
            centerX += 45;
            int length = menuItems.length;
            for (int row = 0; row < length; row++) {
                int y = startY + itemSpacing * row + itemPadding;
                if (menuItems.length == mainMenuItems.length - 1) {
                    y += 10;
                }
                graphics.drawImage(images[4], centerX - (itemWidth >> 1) + 6, y - itemShadow, 20);
                if (row == selection) {
                    graphics.drawImage(images[3], centerX - (itemWidth >> 1) + 10 + 5, y, 17);
                }
                if (menuItems[row].length() == 5) {
                    if (row == selection) {
                        selectedLabel.drawAt(graphics, menuItems[row], centerX - textIndent - 7 + 5, y + 1);
                    } else {
                        normalLabel.drawAt(graphics, menuItems[row], centerX - textIndent - 7 + 5, y + 1);
                    }
                } else if (row == selection) {
                    selectedLabel.drawAt(graphics, menuItems[row], centerX - textIndent + 5, y + 1);
                } else {
                    normalLabel.drawAt(graphics, menuItems[row], centerX - textIndent + 5, y + 1);
                }
            }
        }
    }

    /**
     * Records the press time and raw code, maps the code to a bit, sets it in keyState and handles
     * the key at once; keyRepeated is empty, so held keys do not repeat.
     */
    public void keyPressed(int i) {
        keyPressTime = System.currentTimeMillis();
        lastKey = i;
        int key = mapKeyCode(i);
        setKeyBit(key, true);
        processKey(key);
    }

    public void keyRepeated(int i) {
    }

    /**
     * Clears the key's bit and sends the long-press form if the key was held over a second, then
     * empties keyState and lastKey altogether, so releasing any key also drops the bits of other
     * held keys.
     */
    public void keyReleased(int i) {
        i = mapKeyCode(i);
        setKeyBit(i, false);
        // a press held longer than a second is reported with the high bit set
        if (System.currentTimeMillis() - keyPressTime > 1000L) {
            processKey(i | 0x80000000);
        }
        clearKeys();
    }

    /**
     * Used on release, when the canvas is hidden and when the game is paused.
     */
    private static void clearKeys() {
        lastKey = 0;
        keyState = 0;
    }

    /**
     * Turns a raw key code into a single bit. Codes 1, 2, 5, 6, 8 and 9 to 12 are the MIDP game
     * actions (up, left, right, down, fire, A to D), 35 and 42 are # and *, 48 to 57 are digits 0
     * to 9, and -6 and -7 become 8192 and 16384, the confirm and back bits the handlers test.
     * Other codes go through getGameAction, whose results are all listed here, so the recursion
     * stops after one step.
     */
    private int mapKeyCode(int i) {
        switch (i) {
            case -7:
                return 16384;

            case -6:
                return 8192;

            case 0:
                return 0;

            case 1:
                return 2;

            case 2:
                return 4;

            case 5:
                return 32;

            case 6:
                return 64;

            case 8:
                return 256;

            case 9:
                return 512;

            case 10:
                return 1024;

            case 11:
                return 2048;

            case 12:
                return 4096;

            case 35:
                return 65536;

            case 42:
                return 0x20000;

            case 48:
                return 0x40000;

            case 49:
                return 0x80000;

            case 50:
                return 0x100000;

            case 51:
                return 0x200000;

            case 52:
                return 0x400000;

            case 53:
                return 0x800000;

            case 54:
                return 0x1000000;

            case 55:
                return 0x2000000;

            case 56:
                return 0x4000000;

            case 57:
                return 0x8000000;

            default:
                return mapKeyCode(((Canvas) this).getGameAction(i));
        }
    }

    private static void setKeyBit(int bit, boolean press) {
        if (press) {
            keyState |= bit;
        } else {
            keyState &= ~bit;
        }
    }

    /**
     * Finds a command by label, scanning from the end so the later of two equal labels wins (查看
     * gives 31, not 7); an unknown label returns 0, the blank command.
     */
    public final int findCommandIndex(String label) {
        for (int i = menuCommands.length; --i >= 0;) {
            if (menuCommands[i].getLabel().equals(label)) {
                return i;
            }
        }
        return 0;
    }

    public final void resetSoftKeys() {
        softCommands = new Command[3];
    }

    /**
     * Draws labels only if some slot is filled and ResManager.textPanel is loaded. It then frames
     * the whole screen with panelColors and puts ResManager.uiImages[4] in all four corners on
     * top.
     */
    private void drawSoftKeys() {
        if (softCommands[0] == null && softCommands[1] == null && softCommands[2] == null) {
            return;
        }
        if (ResManager.textPanel == null) {
            return;
        }
        for (int i = softCommands.length; --i >= 0;) {
            if (softCommands[i] != null) {
                switch (softCommands[i].getCommandType()) {
                    // OK commands go at x 0, BACK at 204 and SCREEN at 102, all on the bottom row
                    // at y 300.
                    case 4:
                        drawSoftKey(screenGraphics, 0, 300, softCommands[i].getLabel());
                        break;

                    case 2:
                        drawSoftKey(screenGraphics, 204, 300,
                            softCommands[i].getLabel());
                        break;

                    case 1:
                        drawSoftKey(screenGraphics, 102, 300,
                            softCommands[i].getLabel());
                        break;

                    default:
                        break;
                }
            }
        }
        drawBorderedBox(screenGraphics, 0, 0, 240, 320, panelColors, -1);
        drawMaskedImage(screenGraphics, 0, 0, 240, 320, "1111",
            ResManager.uiImages[4]);
    }

    /**
     * Key background ResManager.uiImages[9] at y 300, with the label 4 pixels in and 3 down.
     */
    private static void drawSoftKey(Graphics g, int x, int y, String label) {
        g.drawImage(ResManager.uiImages[9], x, 300, Graphics.TOP
                | Graphics.LEFT);
        ResManager.textPanel.drawAt(g, label, x + 4, 303);
    }

    /**
     * Replaces the soft keys with menuCommands at the given indexes, a later command of the same
     * type overwriting an earlier one, and passes the indexes to the top ScreenManager screen. At
     * most three indexes fit the cache. Example: {1, 24, 35} gives 确定 left, 返回 right and 更改 in the
     * middle.
     */
    public final void setMenuCommands(int[] indexes) {
        resetSoftKeys();
        int[] indexCache = new int[3];
        for (int i = indexes.length, j = 0; j < i; j++)
        {
            addCommand(menuCommands[indexes[j]]);
            indexCache[j] = indexes[j];
        }
        if (ScreenManager.topScreen() != null) {
            ScreenManager.topScreen().updateCommands(indexCache);
        }
    }

    /**
     * Puts a command into the slot for its type. The two blank commands (indexes 0 and 39) and
     * types other than 1, 2 and 4 leave the slots unchanged.
     */
    public final void addCommand(Command command) {
        if (command == menuCommands[0] || command == menuCommands[39]) {
            return;
        } else {
            switch (command.getCommandType()) {
                case 4:
                    softCommands[0] = command;
                    break;

                case 1:
                    softCommands[2] = command;
                    break;

                case 2:
                    softCommands[1] = command;
                    break;
            }
        }
    }

    /**
     * Frames the 240 by 320 screen with ResManager.uiImages[2]: full-width rows at top and bottom,
     * and one-tile-wide columns between them on each side. It then fills 12,40, 216 by 260, with
     * uiImages[3] tiles.
     */
    public static final void drawTitleFrame(Graphics g) {
        int h = ResManager.uiImages[2].getHeight();
        int w = ResManager.uiImages[2].getWidth();
        // top
        tileImageClipped(g, ResManager.uiImages[2], 0, 0, 240, h, true);
        // bottom
        tileImageClipped(g, ResManager.uiImages[2], 0, 320 - h, 240, h, true);
        // left
        tileImageClipped(g, ResManager.uiImages[2], 0, h, w, 320 - (h << 1), false);
        // right
        tileImageClipped(g, ResManager.uiImages[2], 240 - w, h, w, 320 - (h << 1),
                false);
        drawTiledBar(g, 12, 40, 216, 260);
    }

    public static final void drawFullBackground(Graphics g) {
        drawBackdrop(g, 240);
    }

    /**
     * Tiles ResManager.uiImages[2] over the whole 240 by 320 screen.
     */
    public static final void drawBackdrop(Graphics g, int width) {
        tileImage(g, ResManager.uiImages[2], 0, 0, 240, 320);
    }

    public static void drawTiledBar(Graphics g, int x, int y, int width, int height)
    {
        tileImage(g, ResManager.uiImages[3], x, y, width, height);
    }

    /**
     * Covers the rectangle with copies of img from its top-left corner, ceil(width / imgW) by
     * ceil(height / imgH) of them, clipped to the rectangle. Width 100 with 32-pixel tiles draws 4
     * columns, the last cut to 4 pixels. setClip replaces the caller's clip for the duration, and
     * the old clip is restored after.
     */
    private static void tileImage(Graphics g, Image img, int x, int y, int width, int height) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        int columns = width % imgW == 0 ? width / imgW : width / imgW + 1;
        for (int col = 0; col < columns; col++) {
            int rows = height % imgH == 0 ? height / imgH : height / imgH + 1;
            for (int row = 0; row < rows; row++) {
                g.drawImage(img, x + col * imgW, y + row * imgH, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a framed bar: a tiled middle from uiImages[32], four color lines along each of the top
     * and bottom edges, corner images uiImages[35] and [33] on the left with mirrored copies on
     * the right, and uiImages[34] ornaments at mid height. The title is centered near the top
     * unless it is null or empty.
     */
    public static final void drawTitledPanel(Graphics g, int x, int y, int width, int height, String title) {
        int midY = y + (height >> 1);
        tileImageClipped(g, ResManager.uiImages[32], x, y, width, height, true);
        for (int i = 0; i < titleTopColors.length; i++)
        {
            g.setColor(titleTopColors[i]);
            g.drawLine(x, y + i, x + width, y + i);
        }
        for (int j = 0; j < titleBottomColors.length; j++)
        {
            g.setColor(titleBottomColors[j]);
            // Bottom lines run upward from the last row, y + height - 1.
            g.drawLine(x, (y - j) + height - 1, x + width, (y - j) + height - 1);
        }
        g.drawImage(ResManager.uiImages[35], x, y, 20);
        g.drawImage(ResManager.uiImages[33], x, y + height, 36);
        g.drawImage(ResManager.uiImages[34], x - 1, midY, 3);
        g.drawRegion(ResManager.uiImages[35], 0, 0, ResManager.uiImages[35].
            getWidth(), ResManager.uiImages[35].getHeight(), 2, x + width, y, 24);
        g.drawRegion(ResManager.uiImages[33], 0, 0, ResManager.uiImages[33].
            getWidth(), ResManager.uiImages[33].getHeight(), 2, x + width, y +
            height, 40);
        g.drawRegion(ResManager.uiImages[34], 0, 0, ResManager.uiImages[34].
            getWidth(), ResManager.uiImages[34].getHeight(), 2, x + width, midY,
            3);
        if (title != null && !title.equals(""))
        {
            MainMIDlet.drawText(g, title, x + (width >> 1), y + 1,
                   Graphics.TOP | Graphics.HCENTER, 0, 16774102);
        }
    }

    /**
     * Same look as drawTitledPanel at a fixed size: 224 pixels wide centered on x (x = 120 spans 8
     * to 232) and titleBarHeight tall. It adds uiImages[30] ornaments 24 pixels in from each end,
     * the right one mirrored, and always draws the title 3 pixels below the top.
     */
    public static final void drawHeaderPanel(Graphics g, int x, int y, String title) {
        int flowerY = y + (titleBarHeight >> 1);
        int left = x - 112;
        int right = left + 224;
        MainMIDlet.font.stringWidth(title);
        tileImageClipped(g, ResManager.uiImages[32], left, y, 224, titleBarHeight, true);
        for (int i = 0; i < titleTopColors.length; i++) {
            g.setColor(titleTopColors[i]);
            g.drawLine(left, y + i, right - 1, y + i);
        }
        for (int i = 0; i < titleBottomColors.length; i++) {
            g.setColor(titleBottomColors[i]);
            g.drawLine(left, (y - i) + titleBarHeight - 1, right - 1, (y - i) + titleBarHeight - 1);
        }
        g.drawImage(ResManager.uiImages[35], left, y, 20);
        g.drawImage(ResManager.uiImages[33], left, y + titleBarHeight, 36);
        g.drawImage(ResManager.uiImages[34], left - 1, flowerY, 3);
        g.drawImage(ResManager.uiImages[30], left + 24, flowerY, 6);
        g.drawRegion(ResManager.uiImages[35], 0, 0, ResManager.uiImages[35].getWidth(), ResManager.uiImages[35].getHeight(), 2, right, y, 24);
        g.drawRegion(ResManager.uiImages[33], 0, 0, ResManager.uiImages[33].getWidth(), ResManager.uiImages[33].getHeight(), 2, right, y + titleBarHeight, 40);
        g.drawRegion(ResManager.uiImages[34], 0, 0, ResManager.uiImages[34].getWidth(), ResManager.uiImages[34].getHeight(), 2, right, flowerY, 3);
        g.drawRegion(ResManager.uiImages[30], 0, 0, ResManager.uiImages[30].getWidth(), ResManager.uiImages[30].getHeight(), 2, right - 24, flowerY, 10);
        MainMIDlet.drawText(g, title, x, y + 3, Graphics.TOP | Graphics.HCENTER, 0, 16774102);
    }

    /**
     * Repeats img along one axis through the middle of the rectangle. Horizontal copies are
     * left-anchored on the vertical center, vertical ones top-anchored on the horizontal center.
     * The count rounds up, and the clip, replaced for the call and restored after, cuts the last
     * copy.
     */
    public static final void tileImageClipped(Graphics g, Image img, int x, int y, int width, int height, boolean horizontal) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        if (horizontal) {
            int centerY = y + (height >> 1);
            int imgWidth = img.getWidth();
            int count = width % imgWidth == 0 ? width / imgWidth : width / imgWidth + 1;
            for (int k = 0; k < count; k++)
            {
                g.drawImage(img, x + k * imgWidth, centerY, 6);
            }
        } else {
            int imgHeight = img.getHeight();
            int centerX = x + (width >> 1);
            int count = height % imgHeight == 0 ? height / imgHeight : height / imgHeight + 1;
            for (int k = 0; k < count; k++)
            {
                g.drawImage(img, centerX, y + k * imgHeight, 17);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws nested borders from the outside in. Each row of borders gives a color and a thickness,
     * drawn as that many one-pixel rectangles, and the next border starts inside it. With
     * boxColors the padding reaches 4, so a fill covers x + 4, y + 4, width - 8 by height - 8. A
     * fillColor of -1 draws no fill. The color is restored after each border but left at fillColor
     * after a fill.
     */
    public static final void drawBorderedBox(Graphics g, int x, int y, int width, int height, int[][] borders, int fillColor) {
        int padding = 0;
        for (int i = 0; i < borders.length; i++) {
            int color = borders[i][0];
            int thickness = borders[i][1];
            int innerHeight = height - (padding << 1);
            int innerWidth = width - (padding << 1);
            int ny = y + padding;
            int nx = x + padding;
            int previousColor = g.getColor();
            g.setColor(color);
            for (int n = 0; n < thickness; n++) {
                g.drawRect(nx + n, ny + n, innerWidth - (n << 1) - 1, innerHeight - (n << 1) - 1);
            }
            g.setColor(previousColor);
            padding += borders[i][1];
        }
        if (fillColor != -1) {
            g.setColor(fillColor);
            g.fillRect(x + padding, y + padding, width - (padding << 1), height - (padding << 1));
        }
    }

    // each '1' in the mask draws the image, mirrored, into that corner
    public static final void drawMaskedImage(Graphics g, int x, int y, int width, int height, String mask, Image image) {
        if (image == null) {
            return;
        }
        for (int i = mask.length(); --i >= 0;) {
            if (mask.charAt(i) == '1') {
                switch (i) {
                    case 0:
                        g.drawImage(image, x, y, 20);
                        break;

                    case 1:
                        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 24);
                        break;

                    case 2:
                        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 36);
                        break;

                    case 3:
                        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + width, y + height, 40);
                        break;
                }
            }
        }
    }

    /**
     * Top corners use uiImages[20] on a rectangle one pixel wider on each side and one pixel
     * higher; bottom corners use uiImages[5] on the rectangle itself.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        drawMaskedImage(g, x - 1, y - 1, w + 2, h, "1100", ResManager.uiImages[20]);
        drawMaskedImage(g, x, y, w, h, "0011", ResManager.uiImages[5]);
    }

    /**
     * Box with panelColors' three one-pixel borders and a fixed fill from 3 pixels in, then the
     * image in the corners the mask selects.
     */
    public static final void drawImagePanel(Graphics g, int x, int y, int width, int height, Image image, String s) {
        drawBorderedBox(g, x, y, width, height, GameFrameCanvas.panelColors, 2950917);
        if (image != null) {
            drawMaskedImage(g, x, y, width, height, s, image);
        }
    }

    /**
     * Draws cur/total in white centered at x 120, e.g. 1/2 on the first of two pages, with arrow
     * images at x 145 and, mirrored, at x 95.
     */
    public static final void drawProgressCount(Graphics g, int x, int y, int cur, int total) {
        MainMIDlet.drawText(g, new StringBuffer().append(cur).append("/").append(total).toString(), 120, y, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        g.drawImage(ResManager.uiImages[1], 145, y + 4, Graphics.TOP | Graphics.HCENTER);
        g.drawRegion(ResManager.uiImages[1], 0, 0, ResManager.uiImages[1].getWidth(), ResManager.uiImages[1].getHeight(), 2, 95, y + 4, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Reads /pr.cf as properties. pAdds holds comma-separated signed byte values, decrypted with
     * Cipher.key in mode 1 to replace the first main server address, which then becomes both
     * current addresses. A non-empty logonID sets MainMIDlet.loginFlag from the low 8 bits of the
     * integer (300 becomes 44). Any failure is printed and logged, and values already set remain.
     */
    public static void loadHeaderFile() {
        RecordProperties record = new RecordProperties("rf", "utf8");
        try {
            record.loadProperties(ResManager.openResource("/pr.cf"));
            String s = (String) record.get("head");
            s = (String) record.get("pAdds");
            String ps[];
            if (s != null) {
                ps = MainMIDlet.serverAddresses[0];
                String[] parts;
                byte encoded[] = new byte[(parts = MainMIDlet.split(s, ",")).length];
                for (int j = 0; j < parts.length; j++) {
                    encoded[j] = Byte.parseByte(parts[j]);
                }
                byte decoded[] = Cipher.crypt(encoded, Cipher.key, 1);
                ps[0] = new String(decoded);
                MainMIDlet.currentAddresses = (new String[] {
                    MainMIDlet.serverAddresses[0][0], MainMIDlet.serverAddresses[0][0]
                });
            }
            new StringBuffer().append("MainMIDlet.serverAddresses[0][0]->").append(MainMIDlet.serverAddresses[0][0]).toString();
            if ((s = (String) record.get("logonID")) != null && !"".equals(s)) {
                MainMIDlet.loginFlag = (byte) Integer.valueOf(s).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainMIDlet.logError("readHeadfile", e, 1);
        }
    }

    /**
     * Fills the bar with a fixed color and centers ResManager.uiImages[27] 3 pixels in and half a
     * line down; the caller's color is restored.
     */
    public static void drawSelectionBar(Graphics g, int x, int y, int width, int height) {
        int previousColor = g.getColor();
        g.setColor(2425860);
        g.fillRect(x, y, width, height);
        g.drawImage(ResManager.uiImages[27], x + 3, y + (MainMIDlet.lineHeight >> 1), 3);
        g.setColor(previousColor);
    }

    // lets checked exceptions pass through methods that declare none
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
