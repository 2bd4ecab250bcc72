package unnamed;

import game.MainMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * Single scene object, created lazily by getInstance; its fields keep their values between visits,
 * and init resets only the menu selection and menu ids.
 */
public final class GuildScreen implements Command3, Scene {

    private static GuildScreen instance;
    private static String[][] vipMenus;
    private static String[][] normalMenus;
    private String[][] menus = null;
    private int menuIndex;
    private int menuScroll;
    private boolean cbListIsVip;
    private int[] menuIds = new int[6];
    private int[] vipMenuIds = {0, 2, 3, 4, 5, 6};
    private int[] normalMenuIds = {1, 2, 3, 4, 5, 6};
    private PixelImage focusImage;
    private PixelImage labelBg;
    private PixelImage actionImage;
    private static LoginForm accountForm;
    private static int panelWidth;
    /**
     * Read once when the instance is built, so a later change to MainMIDlet.fontHeight does not
     * reach lineHeight.
     */
    private final int lineHeight = MainMIDlet.fontHeight;
    public ScrollList scrollList;
    public int currentPage;
    private final String[] manuTab;
    private final String[] petTab;
    public int chooseButtonIndex;
    private static int topOffset;
    private int contentY;
    private int pageIndex;
    private boolean loading;
    private boolean waiting;
    public Object itemView;
    private PixelImage[] icons;
    private int[][] highlightColors;
    public RichTextView textPanel;
    private RichTextView noticePanel;
    private boolean mouseEventHandled;
    private int skillIndex;
    private String[] skillActions;
    private int skillScroll;
    private ScrollList popupMenu;
    private int selectedSlot;
    private int store;
    Vector hero;
    private int rowIndex;
    private int rowScroll;
    private boolean mailMode;
    private RichTextView detailBox;
    private DataGrid bar;
    private int friendPager;
    private final String[] commonArray5;
    private int exited;
    private final String[] rw;
    private int chaitian;
    private String[] adminThisGuild;
    private ScrollList bm;
    private String[] reqSubmitList;
    private int esc;
    private int mailIndex;
    private int mailScroll;
    private String[] push;
    private boolean pp;
    private LoginForm searchUser;
    private ChoiceGroup chk;
    private ScrollList selector;
    private int sortIndex;
    public int generateField;
    private String[] guildMemberActions;
    private String[] guildMenu;
    private String[] sortOptions;
    private int productIndex;
    private String[] optionNames;
    private String[] rankTypes;
    private String[] contractTabs;
    private int rankIndex;
    private String[] rechargeNames;
    public int[] groupSizes;
    public Vector[] groups;
    private int columns;
    private int recommendIndex;
    private int recommendScroll;
    public static int viewMode;
    private Image[] images;
    private String[] recommendMenu;
    private String[] playerActions;
    private String shareText;
    private String cszPhone;
    private int startX;
    private int startY;
    private int rowHeight;
    private int boxWidth;
    private int buttonX;
    private int secondButtonX;
    private int buttonHeight;
    private int marginX;
    private int marginY;
    private int labelY;
    private int buttonY;
    private String teamLeaderName;
    private String[] giftTypes;
    private String[] flowerCounts;
    private String[] eggCounts;
    private int[] fixedInputValues;
    private int column1X;
    private int column2X;
    private int column3X;
    private int titleY;
    private int contentTextY;
    private boolean confirming;
    private int giftIndex;
    private int countIndex;
    private int dialogX;
    private int dialogWidth;
    private int dialogY;
    private int dialogBottomY;
    private int inputMode;
    private int targetIndex;
    private boolean inviting;
    private String targetName;
    private boolean passwordSet;
    private String password;
    private int storageIndex;
    private int storageScroll;
    private String[] storageMenu;
    private String[] storageActions;
    private String goldGiftHelp;

    public GuildScreen() {
        int[] bottomStatus = {0, 1, 2, 3, -2, -2, -2, 7};
        manuTab = new String[]{"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b"};
        String[] bubbleTab = {"\u5411\u4e0a", "\u51cf\u5c11", "\u589e\u52a0",
                "\u5411\u4e0b"};
        String[] commonArray4 = {"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b",
                "\u83b7\u5f97"};
        petTab = new String[]{"\u9a91\u58f9", "\u9a91\u8d30", "\u9a91\u53c1", "\u9a91\u8086"};
        chooseButtonIndex = 0;
        // Reads the static topOffset at construction time; changing topOffset afterwards does not
        // move contentY.
        contentY = topOffset + MainMIDlet.fontHeight * 5;
        pageIndex = 0;
        loading = false;
        waiting = false;
        itemView = null;
        icons = null;
        highlightColors = new int[][]{{16711680, 2}};
        noticePanel = null;
        mouseEventHandled = false;
        skillIndex = 0;
        skillActions = new String[]{"\u4f7f\u7528", "\u9057\u5fd8"};
        skillScroll = 0;
        popupMenu = null;
        selectedSlot = -1;
        // Integer division over the 270 pixels left after one font row and 6 pixels; with
        // fontHeight 16 this gives (270 - 16 - 6) / 16 = 15.
        store = (270 - MainMIDlet.fontHeight - 6) / MainMIDlet.fontHeight;
        hero = new Vector();
        rowIndex = 0;
        rowScroll = 0;
        mailMode = false;
        detailBox = null;
        bar = null;
        friendPager = 1;
        commonArray5 = new String[]{"\u804a\u5929", "\u53d1\u90ae\u4ef6", "\u5220\u9664", "\u732e\u82b1"};
        exited = 1;
        rw = new String[]{"\u5bc6\u8bed", "\u53d1\u90ae\u4ef6", "\u4ea4\u6613", "\u52a0\u4e3a\u597d\u53cb",
                "\u8e22\u51fa\u961f\u4f0d", "\u4efb\u547d\u961f\u957f", "\u732e\u82b1"};
        chaitian = -1;
        adminThisGuild = new String[]{"\u63a5\u6536\u90ae\u4ef6", "\u53d1\u9001\u90ae\u4ef6",
                "\u65e0\u5305\u88f9\u90ae\u4ef6\u5168\u5220", "\u5220\u9664\u5168\u90e8\u90ae\u4ef6"};
        bm = null;
        int[] sForceUpTitle = {100, 140};
        reqSubmitList = new String[]{"\u9605\u8bfb\u4fe1\u4ef6", "\u9000\u4fe1", "\u5220\u9664\u4fe1\u4ef6"};
        esc = 5;
        mailIndex = 0;
        mailScroll = 0;
        push = new String[]{"\u53d6\u51fa\u7269\u54c1", "\u56de\u4fe1", "\u9000\u4fe1"};
        pp = false;
        searchUser = null;
        chk = null;
        selector = null;
        sortIndex = 0;
        generateField = 0;
        guildMemberActions = new String[]{"\u52a0\u4e3a\u597d\u53cb", "\u79c1\u4eba\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6",
                "\u8e22\u51fa\u5e2e\u6d3e", "\u63d0\u5347\u804c\u52a1", "\u964d\u7ea7\u804c\u52a1", "\u8be6\u60c5", "\u732e\u82b1"};
        guildMenu = new String[]{"\u4fe1\u606f\u5217\u8868", "\u9000\u51fa\u5e2e\u6d3e", "\u66f4\u6539\u516c\u544a",
                "\u589e\u52a0\u5e2e\u4f17", "\u89e3\u6563\u5e2e\u6d3e", "\u5e2e\u6d3e\u9a7b\u5730",
                "\u5e2e\u6d3e\u6548\u679c", "\u5e2e\u6d3e\u5f81\u6218\u8bb0\u5f55"};
        sortOptions = new String[]{"\u9ed8\u8ba4\u6392\u5e8f", "\u7b49\u7ea7\u6392\u5e8f", "\u4e2a\u4eba\u8d21\u732e\u6392\u5e8f"};
        productIndex = 4;
        rankTypes = new String[]{"\u9b45\u529b\u5973\u6027", "\u91d1\u94b1", "\u5728\u7ebf\u65f6\u95f4",
                "\u7b49\u7ea7", "\u6740\u4eba\u6570", "\u5e2e\u6d3e\u603b\u5e2e\u8d21", "\u63a8\u8350\u6392\u884c",
                "\u58f0\u671b"};
        contractTabs = new String[]{"\u732e\u82b1", "\u804a\u5929", "\u52a0\u4e3a\u597d\u53cb", "\u53d1\u90ae\u4ef6"};
        rankIndex = 7;
        rechargeNames = new String[]{"", "\u5f81\u9014\u5145\u503c", "\u76db\u5927\u5145\u503c", "\u9a8f\u7f51\u5145\u503c", "\u795e\u5dde\u884c\u5145\u503c",
                "", "", "", "", "", "\u7535\u4fe1\u5361\u5145\u503c", "\u8054\u901a\u5361\u5145\u503c",
                ""};
        // One extra unit is subtracted when 295 is not a whole multiple of fontHeight: fontHeight
        // 16 gives 18 - 7 = 11, while fontHeight 5 gives 59 - 6 = 53.
        columns = 295 % MainMIDlet.fontHeight != 0 ? (295 / MainMIDlet.fontHeight) - 7 : (295 / MainMIDlet.fontHeight) - 6;
        recommendIndex = 0;
        recommendScroll = 0;
        images = new Image[2];
        recommendMenu = new String[]{"\u63a8\u8350\u597d\u53cb", "\u63a8\u8350\u67e5\u8be2"};
        playerActions = new String[]{"\u52a0\u4e3a\u597d\u53cb", "\u53d1\u90ae\u4ef6", "\u5bc6\u8bed"};
        shareText = "\u6211\u6b63\u5728\u300a\u5929\u57dfOnLine\u300b\u7684";
        cszPhone = "";
        startX = 3;
        startY = 5;
        rowHeight = MainMIDlet.fontHeight + 5;
        boxWidth = 150;
        // Layout follows from rowHeight; with fontHeight 16, rowHeight is 21, so buttonX = 3 + 42
        // + 10 = 55, secondButtonX = 108, labelY = 26 and buttonY = 89.
        buttonX = startX + (rowHeight << 1) + 10;
        secondButtonX = startX + rowHeight * 5;
        buttonHeight = MainMIDlet.fontHeight + 5;
        marginX = 20;
        marginY = 20;
        labelY = startY + rowHeight;
        buttonY = startY + (rowHeight << 2);
        teamLeaderName = "";
        giftTypes = new String[]{"\u732e\u82b1", "\u6254\u9e21\u86cb", "\u533f\u540d\u732e\u82b1", "\u533f\u540d\u6254\u86cb"};
        flowerCounts = new String[]{"1\u6735", "9\u6735", "99\u6735", "\u5168\u90e8"};
        eggCounts = new String[]{"1\u4e2a", "9\u4e2a", "99\u4e2a", "\u5168\u90e8"};
        // Matched by index to flowerCounts and eggCounts: the first three values equal the leading
        // numbers of those labels, and the fourth label has no number and maps to -1.
        fixedInputValues = new int[]{1, 9, 99, -1};
        column1X = 20;
        column2X = column1X + (MainMIDlet.charWidth * 3);
        column3X = column2X + (MainMIDlet.charWidth * 7);
        titleY = 50;
        contentTextY = titleY + MainMIDlet.fontHeight;
        confirming = false;
        giftIndex = 0;
        countIndex = 0;
        dialogX = 20;
        dialogWidth = 120;
        dialogY = titleY;
        dialogBottomY = dialogY + MainMIDlet.fontHeight;
        inputMode = 0;
        targetIndex = -1;
        inviting = false;
        targetName = "";
        passwordSet = false;
        password = "";
        storageIndex = 0;
        storageScroll = 0;
        storageMenu = new String[]{"\u8fdb\u5165\u4ed3\u5e93", "\u8bbe\u7f6e\u5bc6\u7801",
                "\u4fee\u6539\u5bc6\u7801"};
        storageActions = new String[]{"\u653e\u5165\u80cc\u5305", "\u6269\u5145\u4ed3\u5e93"};
        goldGiftHelp = "\u91d1\u6761\u8d60\u9001\u8bf4\u660e:\n1.\u70b9\u51fb\"\u83b7\u5f97\u8d60\u9001\u91d1\u6761\"\u540e,\u5c06\u8df3\u8f6c\u81f3Android\u514d\u8d39\u5e94\u7528\u8f6f\u4ef6\u4e0b\u8f7d\u754c\u9762\n2.\u53ea\u8981\u6210\u529f";
    }

    /**
     * Creates the instance on the first call only; every later call returns that same object.
     */
    public static GuildScreen getInstance() {
        if (instance == null) {
            instance = new GuildScreen();
        }
        return instance;
    }

    /**
     * Must run before the menus are used, since it is the only place menus and menuIds are set.
     */
    public final void init() {
        menuIndex = 0;
        menuScroll = 0;
        int slot = menuIds.length;
        // Counts down from the last slot to 0, so every slot is cleared to -1 before the ids are
        // copied in.
        while (slot-- > 0) {
            menuIds[slot] = -1;
        }
        cbListIsVip = GameFrameCanvas.isVipRole();
        // VIP roles get their own menu set
        if (cbListIsVip) {
            // menus points at the shared static array itself, so changes made through it are seen
            // by every later init.
            menus = vipMenus;
            // Both id arrays hold 6 entries, the same length as menuIds, so every slot is
            // overwritten; the two sets differ only in their first id, 0 for VIP and 1 otherwise.
            System.arraycopy(vipMenuIds, 0, menuIds, 0, vipMenuIds.length);
        } else {
            menus = normalMenus;
            System.arraycopy(normalMenuIds, 0, menuIds, 0, normalMenuIds.length);
        }
        // Each image is built only on the first init and then reused, so later changes to
        // panelWidth or the font size do not resize it.
        if (labelBg == null) {
            labelBg = PixelImage.createSolid(6 * MainMIDlet.charWidth, lineHeight + 1, -1308622848);
        }
        if (actionImage == null) {
            actionImage = PixelImage.createSolid(panelWidth - 10, MainMIDlet.fontHeight, -1711341568);
        }
        if (focusImage == null) {
            focusImage = PixelImage.createSolid(2 * MainMIDlet.charWidth + 8, MainMIDlet.fontHeight - 1, -1711341568);
        }
    }

    // Opens the form that belongs to the received command
    public final void handleMessage(Message message) {
        // Every message passed here must be a Command2, or the cast throws ClassCastException; any
        // subtype and category pair not listed is ignored.
        Command2 command2 = (Command2) message;
        switch (command2.subtype) {
            case 1:
                if (command2.category == 22) {
                    // accountForm is static and shared with the subtype 2, category 36 case: once
                    // either case has created it, the other only makes that existing form visible
                    // again.
                    if (accountForm == null) {
                        accountForm = ScreenManager.createForm("stRstU", "\u6ce8\u518c");
                    } else {
                        accountForm.setVisible(true);
                    }
                }
                break;
            case 2:
                switch (command2.category) {
                    case 36:
                        if (accountForm == null) {
                            accountForm = ScreenManager.createForm("stRstP", "\u4fee\u6539\u89d2\u8272\u540d\u79f0");
                        } else {
                            accountForm.setVisible(true);
                        }
                        break;
                    case 43:
                        ScreenManager.openForm("cTY");
                        break;
                    case 48:
                        ScreenManager.openForm("sInvite");
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (command2.category == 8) {
                    ScreenManager.openForm("sBuy");
                }
                break;
            case 19:
                if (command2.category == 2) {
                    ScreenManager.openForm("cMail");
                }
                break;
            case 20:
                if (command2.category == 1) {
                    ScreenManager.openForm("stMap");
                }
                break;
            case 100:
                switch (command2.category) {
                    // Categories 10 and 16 open the same form.
                    case 10:
                    case 16:
                        ScreenManager.openForm("sVoucher");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
