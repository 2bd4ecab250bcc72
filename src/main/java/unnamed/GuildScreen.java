package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Single scene object, created lazily by getInstance; its fields keep their values between visits,
 * and init resets only the menu selection and menu ids.
 */
public final class GuildScreen implements FormListener, Scene {

    private static GuildScreen instance;
    private static String[][] vipMenus;
    private static String[][] normalMenus;
    private String[][] currentMenuTexts = null;
    private int clipX;
    private int clipY;
    private boolean cbListIsVip;
    private int[] attachCounts = new int[6];
    private int[] vipMenuIds = {0, 2, 3, 4, 5, 6};
    private int[] normalMenuIds = {1, 2, 3, 4, 5, 6};
    private PixelImage backButton;
    private PixelImage friendCursor;
    private PixelImage detailPanel;
    private static LoginForm accountForm;
    private static int MAX_ROWS;
    /**
     * Read once when the instance is built, so a later change to MainMIDlet.fontHeight does not
     * reach lineHeight.
     */
    private final int lineHeight = MainMIDlet.fontHeight;
    public ScrollList menu2;
    public int selectedIndex;
    private final String[] actionLabels;
    private final String[] buttonLabels;
    public int horseIndex;
    private static int topOffset;
    private int pageIndex;
    private boolean feedMode;
    private boolean detailsOpen;
    public Object itemView;
    private PixelImage[] buttons;
    private int[][] colorPairs;
    public RichTextView bodyText;
    private RichTextView taskText;
    private boolean mouseEventHandled;
    private int skillIndex;
    private String[] itemUseLabels;
    private int skillScroll;
    private ScrollList skillMenuView;
    private int rewardIndex;
    private int linesPerPage;
    Vector itemRewards;
    private int lastPage;
    private int page;
    private boolean showingRewardDetail;
    private RichTextView rewardDetail;
    private DataGrid blacklist;
    private int blacklistPage;
    private final String[] friendActionLabels;
    private int friendPage;
    private final String[] memberActionLabels;
    private int choice;
    private String[] mailboxLabels;
    private ScrollList mailboxMenu;
    private String[] letterActionLabels;
    private int esc;
    private int mailIndex;
    private int mailScroll;
    private String[] openMailActionLabels;
    private boolean isReading;
    private LoginForm composeForm;
    private ChoiceGroup choiceGroup;
    private ScrollList selector;
    private int sortIndex;
    public int generateField;
    private String[] actionLabelsA;
    private String[] actionLabelsB;
    private String[] optionTexts;
    private int pageSize;
    private String[] optionNames;
    private String[] columnTitles;
    private String[] contactActionLabels;
    private int rankPageSize;
    private String[] priceLabels;
    public int[] rowHeights;
    public Vector[] itemLists;
    private int pageRows;
    private int recommendIndex;
    private int recommendScroll;
    public static int viewMode;
    private Image[] iconImages;
    private String[] ratingLabels;
    private String[] contactMenuLabels;
    private String inviteTitle;
    private String phoneNumber;
    private int startX;
    private int startY;
    private int rowHeight;
    private int listWidth2;
    private int contentWidth;
    private int listHeight2;
    private int boxHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int labelX;
    private int labelY;
    private String teamLeaderName;
    private String[] optionLabels;
    private String[] evenAmountLabels;
    private String[] oddAmountLabels;
    private int[] amountValues;
    private int nameColumnX;
    private int reputationColumnX;
    private int levelColumnX;
    private int headerY;
    private int firstRowY;
    private boolean confirming;
    private int giftIndex;
    private int countIndex;
    private int leftColumnX;
    private int rightColumnX;
    private int dialogY;
    private int titleListY;
    private int inputMode;
    private int targetIndex;
    private boolean inviting;
    private String newPassword;
    private boolean confirmPending;
    private String prompt;
    private int depotState;
    private int changeStep;
    private String[] managementLabels;
    private String[] depotOptions;
    private String goldGiftHelpText;
    private MainCanvas game = MainMIDlet.canvas;
	private ScrollList menu;
    private boolean renaming;
    private Object overlay;
	public SlotState currentPacket;		
	public boolean active2;
    public static ScrollList sharedMenu;
    private RichTextView confirmBox;
    private Image background;
   private static int frameTick;
    private boolean confirmed;
    private static int rideState;
    private ScrollList feedMenu;
    private ScrollList subMenu;
    private static CharSprite horsePanel;
	public SlotState currentItem;	
    private boolean equipChanged;
    private int activeSlot;
    private RichTextView noticeText;
    private static int blacklistPageCount;
    private DataGrid friendList;
    private RichTextView infoPanel;
	private TextField friendNameField;	
    private static int friendPageCount;
    private ScrollList ratingMenu;
    private int mailMode;
    private boolean takingAttachment;
    private MailEntry[] mailEntries;
    private DataGrid mailPager;
    private RichTextView headerText;
    private ScrollList attachMenu;
    private int unreadCount;
    private TextField bodyField;
    private SlotState[] attachments;
    private int[] attachAmounts;
    private Horse horseAttached;
    private int attachCursor;
    public int flyCost;
   private int cursorRow3;
   private int guildJoin;
   private int guildPage;
    private int guildRank;
    private int memberCount;
   private Object[][] guildMembers;
   private RichTextView announcement;
   private String[][] effectRows;
   private String[][] effectRowsAlt;
    private String[] guildInfo;
   private ScrollList actionMenu4;
   private ScrollList extraView;
   private ScrollList confirmMenu3;
   private int currentPage;
    private int rankTotal;
   private int maxOffset;
    private int highlightRow;
    private Object[][] memberRows;
    private String[] listItems;
    private int[] columnKinds;
    private RichTextView[] entries;
    private LoginForm cardEntryDialog;
    private TextField cardNumberField;
    private String[][] accountRows;
    private RichTextView guideEntry;
  private String[][] effectList;
    public static int currentIndex;
    private static String[] shopNames;
  private Npc openBuilding2;
  private ScrollList openLobbyItems;
  private int cursorRow4;
  private int itemScroll;
    private String[][] entryRows;
  private RichTextView[] entryBlocks;
    private int currentEntryId;
    private Vector navHistory;
    private Hashtable effectTable;
    private Hashtable historyRows;
    private Hashtable historyCursors;
    private int effectCount;
    private String[][] treeChildren;
    private DataGrid detailTable;
    private String pendingName;
    private String[][] systemMessages;
    private String[] titleNames;
    private boolean[] allTitleFavorites;
    private boolean showFavorites;
    private TimedOffer activeFormation;
    private boolean activeFlag;
    private String lastCode = "";
    private int consumeAmount;
    private int expandSlots;
	private int[] altKeyCodes = new int[]{1, 2, 3, 4, 5, 6};
	private static final String[] tabNames;
	private static final String[] labels;
	private static final int ROW_LIMIT;
	private int titleOffset = 3;
	private DataGrid bar;
	private int lastIndex;							
	public SlotState pendingPacket;	
	private RichTextView messageBox;
	private static boolean bagWarningShown;
	private boolean active = false;	
	private static boolean menuShown;		
	TextField inputField3;		
	private ScrollList confirmMenu2;			
	public static int screenWidth;
	public static String statusText;	 
	private int helpIndex;
    private static String[][] texts;
    private boolean locked = false;
    private RichTextView dialog;
    private Image backgroundImage;
    private static int counter;
    private static String[] messages;
    private ScrollList optionList;
    public RichTextView infoView;
    private LoginForm panel;
    private Object effect;
    private TextField nameField;
    private int fieldIndex;
    private int actionIndex;
    TextField textField;
    private String[] lines;
    public int option;
    public int[] values;
    public Vector[] groups;
    public int selectedRow;
    public static int screenHeight;
    public static String lastMessage;
    public String inputText2;
    private static boolean active3 = true;
    private boolean inventoryOpen;
    private InfoCard dialog2;
    private String promptTarget;
    public static final String[] attributeNames;
    private static int attributeIndex;
    private static int amount;
    private ScrollList actionMenu;
    private ScrollList confirmMenu;
    private int actionState;
    private static int[] frameIndices;
    private PixelImage selectedSprite;
    private RichTextView detailBox;
    private LoginForm addFriendDialog;
    private int cursorRow2;
    public int rowCount;
    private static String[][] textTable;
    private static int baseY;
    private static int barWidth;
    private static int rightValueX;
    private static int leftValueX;
    private int textY;
    private static final String[] rideStateLabels;
    private static int attributeMode;
    private ScrollList overlayA;
    private ScrollList overlayB;
    private static int[][] barBackground;
    private RichTextView detailPanel2;
    private static int[][] slotPositions;
   private boolean awaitingResult;
    private int scrollRow;
    boolean dirty;
   private static String[][] guideTexts;
   private static String[] pageTitles;
   private static String[] actionCommands;
   private static String[] extraCommands;
   private static String[] horseCommands;
   private static String[] basicCommands;
   private int scrollTop;
   private int scrollOffset;
    private int formationPage;
   private static String[] sexOptions;
   private ScrollList horseMenu;
   private boolean feedDialogOpen;
   private ScrollList flyMenu;
   private int flyCount;
   private static int blinkTimer;
   private ScrollList optionMenu;
   private int selectedOption;
   public int mode;
   public Vector[] lists;
   public static int tick;
    private PixelImage panelImage;
    public Horse horse;
    public Horse otherHorse;
    private int pendingAction;
    public Horse selectedHorse;
    private ScrollList taskMenu;
    private LoginForm petNameDialog;
    private TextField petNameField;
    private static final String[] taskActionLabels;
    private Task shownTask;
    private LoginForm addBlacklistDialog;
    private TextField blacklistNameField;
    private ScrollList friendMenu;
    private ScrollList teamList;
    private ScrollList memberMenu;
    private String[] choiceLabels;
    private ScrollList choiceMenu;
    private int listOffsetY;
    private PixelImage effectPanel;
    private int yOffset;
    private boolean loaded;
    private DataGrid listPager;
    private boolean inMailList;
    private boolean needsRefresh;
    private int cursorRow;
    private ScrollList actionMenu2;
    private PixelImage frameTop;
    private PixelImage frameBottom;
    private int[] attachCounts2;
    private static final String[] rowLabels;
    private static final String[] mailHintTexts;
    private RichTextView composeText;
    private int blinkCounter;
    private boolean inMailbox;
    private String[] options;
    public int rounds;
    private static int listWidth;
    private static String[][] effectNames;
    private RichTextView helpText;
    private PixelImage helpScroll;
    private int guidePage;
    private ScrollList contextPanel;
    private InfoCard contextAction;
   private boolean awaitingReply;
   private int cursor2;
   private int effectScroll;
   private int firstRow;
   private int lastRow;
   public static int sharedWidth;
    private LoginForm cardDialog;
    private TextField cardField;
    private ScrollList listView;
    private ScrollList actionMenu3;
    private PixelImage headerImage;
    private static final int COLUMN_X_1;
    private static final int COLUMN_X_2;
    private static int[] highlightColors;
    private int[] indexes = {0, 2, 3, 4, 5, 6};
    private int rechargeScrollStart;
    public int detailIndex;
    private int firstVisible;
    private boolean inRechargeDetail;
    private TextField cardPasswordField;
    private TextField captchaField;
    private String captchaAnswer;
    private LoginForm editForm;
    private TextField messageField;
    private RichTextView inputTarget;
    private String inputText;
    private String inputPrefix;
  private static final String[] accountLabels;
  private static final int[] accountColumns;
  private static int entryWidth;
    private boolean dialogShown;
  private InfoCard dialog3;
  private String indentPrefix;
  private String subIndentPrefix;
    private int paddingY;
    private int menuIndex;
    private int friendActionIndex;
    private static int flyIndex;
    private static int listX;
    private static int listY;
    private static int listHeight;
    private ScrollList friendMenu2;
    private int screenState;
    private DataGrid inviteTarget;
    private PixelImage phoneSprite;
    private PixelImage messageSprite;
    private int inputField;
    private String inviteUrl;
    private ScrollList linkMenu;
    private MainCanvas canvas = MainMIDlet.canvas;
    private static String[][] commandTable;
    private static String[][] extraCommandTable;
    private int fileIndex;
    private RichTextView hintView;
    private static String[] alertMessages;
    private boolean busy;
    private ScrollList listMenu;
    private int listIndex;
    public int monsterIndex;
    private String[] commandNames;
    public static int screenOffset;
    private ScrollList amountMenu;
    private String[][] reputationRows;
    private ScrollList titleActionMenu;
    private int[] titleColors;
    private String[] allTitleNames;
    private int[] allTitleColors;
    private boolean[] titleFavorites;
    private static String[] titleActions;
    private int titlePage;
    private int titleCursor;
    private int pageCount;
    private int formationCursor;
    private static int formationListY;
    private RichTextView formationDialog;
    private static int pageLabelY;
    private TimedOffer[] formations;
    private static int formationInfoY;
    private static int textTop;
    private ScrollList activeMenu;
    private RichTextView rewardTextView;
    // The bag action labels of GuildScreen.4 (menuLabels[0..9]), matched by text: 7 and 8 are
    // the time limit and its renewal, offered only for time-limited items.
    private String[] menuLabels = {"使用", "装备", "丢弃", "学习", "开孔", "镶嵌", "比较", "有效期", "续费", "放入仓库"};
    static SlotState pending;

    public GuildScreen() {
        int[] bottomStatus = {0, 1, 2, 3, -2, -2, -2, 7};
        actionLabels = new String[]{"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b"};
        String[] bubbleTab = {"\u5411\u4e0a", "\u51cf\u5c11", "\u589e\u52a0",
                "\u5411\u4e0b"};
        String[] commonArray4 = {"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b",
                "\u83b7\u5f97"};
        buttonLabels = new String[]{"\u9a91\u58f9", "\u9a91\u8d30", "\u9a91\u53c1", "\u9a91\u8086"};
        horseIndex = 0;
        // Reads the static topOffset at construction time; changing topOffset afterwards does not
        // move textY.
        textY = topOffset + MainMIDlet.fontHeight * 5;
        pageIndex = 0;
        feedMode = false;
        detailsOpen = false;
        itemView = null;
        buttons = null;
        colorPairs = new int[][]{{16711680, 2}};
        taskText = null;
        mouseEventHandled = false;
        skillIndex = 0;
        itemUseLabels = new String[]{"\u4f7f\u7528", "\u9057\u5fd8"};
        skillScroll = 0;
        skillMenuView = null;
        rewardIndex = -1;
        // Integer division over the 270 pixels left after one font row and 6 pixels; with
        // fontHeight 16 this gives (270 - 16 - 6) / 16 = 15.
        linesPerPage = (270 - MainMIDlet.fontHeight - 6) / MainMIDlet.fontHeight;
        itemRewards = new Vector();
        lastPage = 0;
        page = 0;
        showingRewardDetail = false;
        rewardDetail = null;
        blacklist = null;
        blacklistPage = 1;
        friendActionLabels = new String[]{"\u804a\u5929", "\u53d1\u90ae\u4ef6", "\u5220\u9664", "\u732e\u82b1"};
        friendPage = 1;
        memberActionLabels = new String[]{"\u5bc6\u8bed", "\u53d1\u90ae\u4ef6", "\u4ea4\u6613", "\u52a0\u4e3a\u597d\u53cb",
                "\u8e22\u51fa\u961f\u4f0d", "\u4efb\u547d\u961f\u957f", "\u732e\u82b1"};
        choice = -1;
        mailboxLabels = new String[]{"\u63a5\u6536\u90ae\u4ef6", "\u53d1\u9001\u90ae\u4ef6",
                "\u65e0\u5305\u88f9\u90ae\u4ef6\u5168\u5220", "\u5220\u9664\u5168\u90e8\u90ae\u4ef6"};
        mailboxMenu = null;
        int[] sForceUpTitle = {100, 140};
        letterActionLabels = new String[]{"\u9605\u8bfb\u4fe1\u4ef6", "\u9000\u4fe1", "\u5220\u9664\u4fe1\u4ef6"};
        esc = 5;
        mailIndex = 0;
        mailScroll = 0;
        openMailActionLabels = new String[]{"\u53d6\u51fa\u7269\u54c1", "\u56de\u4fe1", "\u9000\u4fe1"};
        isReading = false;
        composeForm = null;
        choiceGroup = null;
        selector = null;
        sortIndex = 0;
        generateField = 0;
        actionLabelsA = new String[]{"\u52a0\u4e3a\u597d\u53cb", "\u79c1\u4eba\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6",
                "\u8e22\u51fa\u5e2e\u6d3e", "\u63d0\u5347\u804c\u52a1", "\u964d\u7ea7\u804c\u52a1", "\u8be6\u60c5", "\u732e\u82b1"};
        actionLabelsB = new String[]{"\u4fe1\u606f\u5217\u8868", "\u9000\u51fa\u5e2e\u6d3e", "\u66f4\u6539\u516c\u544a",
                "\u589e\u52a0\u5e2e\u4f17", "\u89e3\u6563\u5e2e\u6d3e", "\u5e2e\u6d3e\u9a7b\u5730",
                "\u5e2e\u6d3e\u6548\u679c", "\u5e2e\u6d3e\u5f81\u6218\u8bb0\u5f55"};
        optionTexts = new String[]{"\u9ed8\u8ba4\u6392\u5e8f", "\u7b49\u7ea7\u6392\u5e8f", "\u4e2a\u4eba\u8d21\u732e\u6392\u5e8f"};
        pageSize = 4;
        columnTitles = new String[]{"\u9b45\u529b\u5973\u6027", "\u91d1\u94b1", "\u5728\u7ebf\u65f6\u95f4",
                "\u7b49\u7ea7", "\u6740\u4eba\u6570", "\u5e2e\u6d3e\u603b\u5e2e\u8d21", "\u63a8\u8350\u6392\u884c",
                "\u58f0\u671b"};
        contactActionLabels = new String[]{"\u732e\u82b1", "\u804a\u5929", "\u52a0\u4e3a\u597d\u53cb", "\u53d1\u90ae\u4ef6"};
        rankPageSize = 7;
        priceLabels = new String[]{"", "\u5f81\u9014\u5145\u503c", "\u76db\u5927\u5145\u503c", "\u9a8f\u7f51\u5145\u503c", "\u795e\u5dde\u884c\u5145\u503c",
                "", "", "", "", "", "\u7535\u4fe1\u5361\u5145\u503c", "\u8054\u901a\u5361\u5145\u503c",
                ""};
        // One extra unit is subtracted when 295 is not a whole multiple of fontHeight: fontHeight
        // 16 gives 18 - 7 = 11, while fontHeight 5 gives 59 - 6 = 53.
        pageRows = 295 % MainMIDlet.fontHeight != 0 ? (295 / MainMIDlet.fontHeight) - 7 : (295 / MainMIDlet.fontHeight) - 6;
        recommendIndex = 0;
        recommendScroll = 0;
        iconImages = new Image[2];
        ratingLabels = new String[]{"\u63a8\u8350\u597d\u53cb", "\u63a8\u8350\u67e5\u8be2"};
        contactMenuLabels = new String[]{"\u52a0\u4e3a\u597d\u53cb", "\u53d1\u90ae\u4ef6", "\u5bc6\u8bed"};
        inviteTitle = "\u6211\u6b63\u5728\u300a\u5929\u57dfOnLine\u300b\u7684";
        phoneNumber = "";
        startX = 3;
        startY = 5;
        rowHeight = MainMIDlet.fontHeight + 5;
        listWidth2 = 150;
        // Layout follows from rowHeight; with fontHeight 16, rowHeight is 21, so buttonX = 3 + 42
        // + 10 = 55, secondButtonX = 108, labelY = 26 and buttonY = 89.
        contentWidth = startX + (rowHeight << 1) + 10;
        listHeight2 = startX + rowHeight * 5;
        boxHeight = MainMIDlet.fontHeight + 5;
        buttonWidth = 20;
        buttonHeight = 20;
        labelX = startY + rowHeight;
        labelY = startY + (rowHeight << 2);
        teamLeaderName = "";
        optionLabels = new String[]{"\u732e\u82b1", "\u6254\u9e21\u86cb", "\u533f\u540d\u732e\u82b1", "\u533f\u540d\u6254\u86cb"};
        evenAmountLabels = new String[]{"1\u6735", "9\u6735", "99\u6735", "\u5168\u90e8"};
        oddAmountLabels = new String[]{"1\u4e2a", "9\u4e2a", "99\u4e2a", "\u5168\u90e8"};
        // Matched by index to flowerCounts and eggCounts: the first three values equal the leading
        // numbers of those labels, and the fourth label has no number and maps to -1.
        amountValues = new int[]{1, 9, 99, -1};
        nameColumnX = 20;
        reputationColumnX = nameColumnX + (MainMIDlet.charWidth * 3);
        levelColumnX = reputationColumnX + (MainMIDlet.charWidth * 7);
        headerY = 50;
        firstRowY = headerY + MainMIDlet.fontHeight;
        confirming = false;
        giftIndex = 0;
        countIndex = 0;
        leftColumnX = 20;
        rightColumnX = 120;
        dialogY = headerY;
        titleListY = dialogY + MainMIDlet.fontHeight;
        inputMode = 0;
        targetIndex = -1;
        inviting = false;
        newPassword = "";
        confirmPending = false;
        prompt = "";
        depotState = 0;
        changeStep = 0;
        managementLabels = new String[]{"\u8fdb\u5165\u4ed3\u5e93", "\u8bbe\u7f6e\u5bc6\u7801",
                "\u4fee\u6539\u5bc6\u7801"};
        depotOptions = new String[]{"\u653e\u5165\u80cc\u5305", "\u6269\u5145\u4ed3\u5e93"};
        goldGiftHelpText = "\u91d1\u6761\u8d60\u9001\u8bf4\u660e:\n1.\u70b9\u51fb\"\u83b7\u5f97\u8d60\u9001\u91d1\u6761\"\u540e,\u5c06\u8df3\u8f6c\u81f3Android\u514d\u8d39\u5e94\u7528\u8f6f\u4ef6\u4e0b\u8f7d\u754c\u9762\n2.\u53ea\u8981\u6210\u529f";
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
        clipX = 0;
        clipY = 0;
        int slot = attachCounts.length;
        // Counts down from the last slot to 0, so every slot is cleared to -1 before the ids are
        // copied in.
        while (slot-- > 0) {
            attachCounts[slot] = -1;
        }
        cbListIsVip = GameFrameCanvas.isVipRole();
        // VIP roles get their own menu set
        if (cbListIsVip) {
            // menus points at the shared static array itself, so changes made through it are seen
            // by every later init.
            currentMenuTexts = vipMenus;
            // Both id arrays hold 6 entries, the same length as menuIds, so every slot is
            // overwritten; the two sets differ only in their first id, 0 for VIP and 1 otherwise.
            System.arraycopy(vipMenuIds, 0, attachCounts, 0, vipMenuIds.length);
        } else {
            currentMenuTexts = normalMenus;
            System.arraycopy(normalMenuIds, 0, attachCounts, 0, normalMenuIds.length);
        }
        // Each image is built only on the first init and then reused, so later changes to
        // panelWidth or the font size do not resize it.
        if (friendCursor == null) {
            friendCursor = PixelImage.createSolid(6 * MainMIDlet.charWidth, lineHeight + 1, -1308622848);
        }
        if (detailPanel == null) {
            detailPanel = PixelImage.createSolid(MAX_ROWS - 10, MainMIDlet.fontHeight, -1711341568);
        }
        if (backButton == null) {
            backButton = PixelImage.createSolid(2 * MainMIDlet.charWidth + 8, MainMIDlet.fontHeight - 1, -1711341568);
        }
    }

    // Opens the form that belongs to the received command
    public final void onMessageSent(Message message) {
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
                    case 44:
                        // 重新选择角色 refused: its hidden menu would keep every key and stop the polls
                        ScreenManager.removeScreenNamed("sysQuit");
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


    /**
     * Holds the state of many menus and lists, and applies incoming packets to them by module and
     * command.
     */
    /**
     * Reads each packet's fields in exact wire order. Reading one field too many or too few shifts
     * every later field of that packet, so each case must consume exactly what the server sends
     * for that module and command.
     */
    public final void onMessage(Message message) {
        try {
            Command2 packet = (Command2) message;
            DataInputStream in = packet.payload.input;
            switch (packet.subtype) {
                case 1:
                    switch (packet.category) {
                        case 22:
                            {
                                MainCanvas.userAccount = packet.args[0].toString();
                                MainCanvas.userPassword = packet.args[1].toString();
                                MainCanvas.saveAccount();
                                ScreenManager.open("stRstP", "\u4fee\u6539\u89d2\u8272\u540d\u79f0");
                                return;
                            }
                        case 33:
                            {
                                pendingName = in.readUTF();
                                int readInt = in.readInt();
                                systemMessages = new String[readInt][3];
                                for (int i = 0; i < readInt; i++) {
                                    // The int id is kept as decimal text so the row stays a String
                                    // array.
                                    systemMessages[i][0] = new StringBuffer().append(in.readInt()).append("").toString();
                                    systemMessages[i][1] = in.readUTF();
                                    systemMessages[i][2] = in.readUTF();
                                }
                                ScreenManager.show("sysLL");
                                break;
                            }
                        case 51:
                            {
                                String[] ss = new String[in.readInt()];
                                int[] is = new int[ss.length];
                                StringBuffer buffer = new StringBuffer();
                                for (int i = 0; i < ss.length; i++) {
                                    is[i] = in.readInt();
                                    ss[i] = in.readUTF();
                                    buffer.append(is[i]).append(",").append(ss[i]).append("|");
                                }
                                // Servers are saved as "id,name|" pairs, so ids 3 and 7 give
                                // "3,A|7,B|" for names A and B.
                                MainCanvas.saveRecord(ResManager.serverListKey, buffer.toString());
                                openServerList(0);
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                case 2:
                    switch (packet.category) {
                        case 9:
                            try {
                                // Screens close and the player and caches are cleared before the
                                // frame is switched, so nothing drawn there refers to old data.
                                ScreenManager.closeAll();
                                game.player = null;
                                ResManager.clearImageCache();
                                ResManager.clearGridCache();
                                ((GameFrameCanvas) game).setScreen(0);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        case 11:
                            {
                                rankTotal = in.readInt();
                                // Ceiling division: 17 entries at 8 per page give 3 pages and 16
                                // give 2. rankPageSize must be non-zero here.
                                maxOffset = rankTotal % rankPageSize == 0 ? rankTotal / rankPageSize : rankTotal / rankPageSize + 1;
                                new StringBuffer().append("\u6392\u884c\u699c\u603b\u6570:").append(rankTotal).toString();
                                memberRows = new Object[in.readInt()][2];
                                for (int i = 0; i < memberRows.length; i++) {
                                    new StringBuffer().append("ROLE_TOPLIST = ").append(i).toString();
                                    Role role = new Role();
                                    Unit unit = role;
                                    role.readData(in, (byte) 0);
                                    unit.setAttribute(0, in.readInt());
                                    memberRows[i][0] = unit;
                                    memberRows[i][1] = in.readUTF();
                                    new StringBuffer().append("role 1 = ").append(unit.name).toString();
                                    new StringBuffer().append("role 2 = ").append(memberRows[i][1]).toString();
                                }
                                highlightRow = 0;
                                return;
                            }
                        case 19:
                            {
                                int readInt;
                                // The command set depends on whether there are effects; the array
                                // is allocated even for a count of 0.
                                if ((readInt = in.readInt()) > 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{7, 24, 37});
                                } else {
                                    ((GameFrameCanvas) game).setCommands(new int[]{0, 24, 0});
                                }
                                effectList = new String[readInt][4];
                                for (int i = 0; i < readInt; i++) {
                                    effectList[i][0] = Integer.toString(in.readInt());
                                    effectList[i][1] = Integer.toString(in.readInt());
                                    effectList[i][2] = in.readUTF();
                                    effectList[i][3] = Long.toString(in.readLong());
                                }
                                return;
                            }
                        case 20:
                            {
                                cancelEffect();
                                game.showMessage("\u53d6\u6d88\u6210\u529f");
                                return;
                            }
                        case 28:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) > 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{7, 24, 37});
                                    effectRows = new String[readInt][4];
                                    for (int i = 0; i < readInt; i++) {
                                        effectRows[i][0] = Integer.toString(in.readInt());
                                        effectRows[i][1] = Integer.toString(in.readInt());
                                        effectRows[i][2] = in.readUTF();
                                        effectRows[i][3] = Long.toString(in.readLong());
                                    }
                                    return;
                                }
                                game.showMessage("\u60a8\u89d2\u8272\u8eab\u4e0a\u65e0\u5e2e\u6d3e\u6548\u679c");
                                return;
                            }
                        case 29:
                            {
                                cancelBuff();
                                game.showMessage("\u53d6\u6d88\u6210\u529f");
                                return;
                            }
                        case 36:
                            {
                                renaming = false;
                                game.player.name = packet.args[0].toString();
                                game.showMessage("\u4fee\u6539\u6210\u529f");
                                return;
                            }
                        case 40:
                            game.player.getData().readData(in, (byte) 0);
                            // Cleared so the shared menu is rebuilt from the data just read.
                            sharedMenu = null;
                            return;
                        case 42:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 3) {
                                    SlotState slot;
                                    if ((slot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0)) != null && slot.index >= 100) {
                                        game.player.getData().bag.addItem(slot.getItem(), -100, false, slot.count);
                                    }
                                } else {
                                    SlotState slot;
                                    if (readInt == 4 && (slot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0)) != null
                                            && slot.index >= 200) {
                                        game.player.getData().bag.addItem(slot.getItem(), -200, false, slot.count);
                                    }
                                }
                                Horse[] horses = game.player.getData().horses;
                                // The horse array is resized to the count from the server, and
                                // existing horses keep their index. The stack found by name is
                                // charged 100 for a size of 3 and 200 for a size of 4, and only
                                // when it holds that many.
                                game.player.getData().horses = new Horse[readInt];
                                for (int i = 0; i < horses.length; i++) {
                                    if (horses[i] != null) {
                                        game.player.getData().horses[i] = horses[i];
                                    }
                                }
                                return;
                            }
                        case 43:
                            {
                                if (effectTable == null) {
                                    effectTable = new Hashtable();
                                }
                                if (historyRows == null) {
                                    historyRows = new Hashtable();
                                }
                                if (historyCursors == null) {
                                    historyCursors = new Hashtable();
                                }
                                if (navHistory == null) {
                                    navHistory = new Vector();
                                }
                                int readInt = in.readInt();
                                int readInt1;
                                String[][] ss = new String[readInt1 = in.readInt()][7];
                                treeChildren = new String[readInt1][7];
                                // args[0] picks the mode: 0 opens a new level and saves the
                                // current one, 3 replaces the list and resets the cursor, and any
                                // other value expands in place under treeCursor.
                                int intValue = (Integer) packet.args[0];
                                for (int i = 0; i < readInt1; i++) {
                                    ss[i][0] = Integer.toString(in.readInt());
                                    ss[i][1] = in.readUTF();
                                    ss[i][2] = in.readUTF();
                                    ss[i][3] = Integer.toString(in.readInt());
                                    ss[i][4] = "";
                                    ss[i][5] = Integer.toString(readInt);
                                    ss[i][6] = "0";
                                    treeChildren[i][0] = ss[i][0];
                                    treeChildren[i][1] = ss[i][1];
                                    treeChildren[i][2] = ss[i][2];
                                    treeChildren[i][3] = ss[i][3];
                                    treeChildren[i][4] = ss[i][4];
                                    treeChildren[i][5] = ss[i][5];
                                    treeChildren[i][6] = ss[i][6];
                                }
                                String[][] ss1;
                                if (intValue != 0 && intValue != 3) {
                                    // insert the children right below the expanded row, one level deeper
                                    ss1 = new String[entryRows.length + treeChildren.length][7];
                                    for (int i = 0; i < ss1.length; i++) {
                                        if (i <= cursorRow4) {
                                            System.arraycopy(entryRows[i], 0, ss1[i], 0, ss1[i].length);
                                        } else if (i > cursorRow4 && i < cursorRow4 + treeChildren.length + 1) {
                                            System.arraycopy(treeChildren[i - cursorRow4 - 1], 0, ss1[i], 0, ss1[i].length);
                                            // Children sit one level below the expanded row, so a
                                            // row at depth 2 gets children at depth 3.
                                            ss1[i][6] = Integer.toString(Integer.valueOf(ss1[cursorRow4][6]).intValue() + 1);
                                        } else {
                                            System.arraycopy(entryRows[i - treeChildren.length], 0, ss1[i], 0, ss1[i].length);
                                        }
                                    }
                                    // Column 4 of the expanded row records which parent id its
                                    // inserted children came from.
                                    ss1[cursorRow4][4] = Integer.toString(readInt);
                                } else {
                                    ss1 = treeChildren;
                                    if (intValue == 3) {
                                        cursorRow4 = 0;
                                    }
                                    if (intValue != 3) {
                                        navHistory.addElement(new Integer(currentEntryId));
                                    }
                                }
                                if (intValue == 0) {
                                    // With parent id 0 the new list is saved for this depth;
                                    // otherwise the rows shown before the change are saved.
                                    historyRows.put(new Integer(effectCount), readInt == 0 ? ss1 : entryRows);
                                    // Cursor and scroll are saved under the depth before treeDepth
                                    // is raised, so going back can restore both.
                                    historyCursors.put(new Integer(effectCount), new int[]{cursorRow4, itemScroll});
                                    cursorRow4 = 0;
                                    effectCount++;
                                }
                                entryRows = ss1;
                                currentEntryId = readInt;
                                // Children are cached by parent id in their unindented form, with
                                // depth column "0".
                                effectTable.put(new Integer(readInt), ss);
                                entryBlocks = buildTreeTexts(entryRows);
                                return;
                            }
                        case 44:
                            // The connection is dropped and screens closed before loadStep is
                            // reset and state 2 is entered.
                            game.disconnect();
                            ScreenManager.closeAll();
                            game.loadStep = 0;
                            game.setConnectStage(2);
                            return;
                        case 48:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) <= 0) {
                                    return;
                                }
                                // The invitee list pages by flyIndex, 8 rows a page. A total of 0
                                // or less returns and leaves the old grid in place.
                                flyIndex = readInt % 8 == 0 ? readInt / 8 : readInt / 8 + 1;
                                int readInt1;
                                int[] is = new int[readInt1 = in.readInt()];
                                Role[] roles = new Role[readInt1];
                                for (int i = 0; i < readInt1; i++) {
                                    roles[i] = new Role();
                                    roles[i].readData(in, (byte) 7);
                                    is[i] = in.readInt();
                                }
                                Object[][] os = new Object[readInt1][4];
                                for (int i = 0; i < readInt1; i++) {
                                    // Picks the portrait by doubling the appearance value and
                                    // adding the profession's last digit: appearance 3 and
                                    // profession 12 give 6 + 2 = 8.
                                    os[i][0] = Npc.fontMain.getImage((roles[i].levels[0] << 1) + roles[i].variant % 10);
                                    os[i][1] = roles[i].name;
                                    os[i][2] = new StringBuffer().append(roles[i].getAttribute(0)).append("\u7ea7").toString();
                                    // A positive value shows the line number, 0 shows the other
                                    // label, and a negative value leaves column 3 null.
                                    if (is[i] > 0) {
                                        os[i][3] = new StringBuffer().append(is[i]).append("\u7ebf").toString();
                                    } else if (is[i] == 0) {
                                        os[i][3] = "\u79bb";
                                    }
                                }
                                if (detailTable == null) {
                                    detailTable = new DataGrid(os, true);
                                    detailTable.setPageSize(8);
                                } else {
                                    detailTable.setRows(os);
                                }
                                detailTable.setColor(16774102);
                                return;
                            }
                        case 50:
                            {
                                Horse[] horses = game.player.getData().horses;
                                // Adds one empty slot at the end; existing horses keep their
                                // index.
                                game.player.getData().horses = new Horse[game.player.getData().horses.length + 1];
                                for (int i = 0; i < horses.length; i++) {
                                    if (horses[i] != null) {
                                        game.player.getData().horses[i] = horses[i];
                                    }
                                }
                                return;
                            }
                        case 52:
                            if (packet.args != null) {
                                int intValue = (Integer) packet.args[0];
                                Object o = packet.args[1];
                                // The description is read before the type checks, so it is
                                // consumed even when no branch matches.
                                String desc = in.readUTF();
                                switch (intValue) {
                                    case 0:
                                        if (o instanceof Card) {
                                            Sprite2 item = (Card) o;
                                            StringBuffer buffer = new StringBuffer(item.name).append("\n").append(desc);
                                            game.showMessage(buffer.toString());
                                            break;
                                        }
                                        if (o instanceof Equipment) {
                                            Sprite2 item = (Equipment) packet.args[1];
                                            StringBuffer buffer = new StringBuffer(item.name).append("\n").append(desc);
                                            game.showMessage(buffer.toString());
                                            break;
                                        }
                                        return;
                                    case 1:
                                        if (o instanceof Card) {
                                            Sprite2 item = (Card) o;
                                            StringBuffer buffer = new StringBuffer(item.name).append("\n").append(desc);
                                            game.showMessage(buffer.toString());
                                            break;
                                        }
                                        if (o instanceof Equipment) {
                                            Equipment equip = (Equipment) packet.args[1];
                                            String text = new StringBuffer(equip.getInfoText()).append("\n").append(desc).append("\n")
                                                    .toString();
                                            confirmBox = new RichTextView(text, MainMIDlet.font, 126, 150);
                                            confirmBox.setPosition(57, 90);
                                            // A non-negative value indexes numberFont, and -1
                                            // takes a face image through icons[props[5]]. Any
                                            // other negative value leaves itemIcon unchanged.
                                            if (equip.stats[2] >= 0) {
                                                background = Equipment.numberFont.getImage(equip.stats[2]);
                                            } else if (equip.stats[2] == -1) {
                                                background = ResManager.faceImages[equip.iconIndexMap[equip.stats[5]]];
                                            }
                                            confirmBox.setColor(16774102);
                                            break;
                                        }
                                        return;
                                    case 2:
                                        if (o instanceof Horse) {
                                            Horse horse = (Horse) packet.args[1];
                                            String text = new StringBuffer(horse.name).append("\n").append(desc).append("\n")
                                                    .toString();
                                            game.showMessage(text);
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                            break;
                        case 53:
                            {
                                String text;
                                if (!(text = in.readUTF()).equals("")) {
                                    game.showMessage(text);
                                    return;
                                }
                                break;
                            }
                        case 57:
                            {
                                readPrestige(in);
                                ScreenManager.show("rPstg");
                                return;
                            }
                        case 58:
                            {
                                int readInt = in.readInt();
                                listItems = new String[readInt];
                                columnKinds = new int[readInt];
                                for (int i = 0; i < readInt; i++) {
                                    listItems[i] = in.readUTF();
                                    columnKinds[i] = in.readInt();
                                }
                                ScreenManager.show("sTop");
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 4:
                    switch (packet.category) {
                        case 12:
                            {
                                SlotState slot = (SlotState) packet.args[0];
                                // The slotted item leaves the bag first, then the second item
                                // named by id and time id, and only then is the new equip added
                                // under the original slot's bound flag.
                                game.player.getData().bag.addItem(slot.getItem(), -1, slot.enabled, slot.count);
                                int usedItemId = in.readInt();
                                int usedItemTimeId = in.readInt();
                                Equipment equip = new Equipment(in);
                                int equipTimeId = in.readInt();
                                game.player.getData().bag.addItem(game.player.getData().bag.findById(usedItemId, 1, usedItemTimeId).getItem(), -1, false, usedItemTimeId);
                                game.player.getData().bag.addItem(equip, 1, slot.enabled, equipTimeId);
                                refreshBag(-1);
                                game.player.listEmpty = 1;
                                game.player.cursor = game.player.getData().bag.equipments.size() - 1;
                                if (game.player.cursor > 3) {
                                    // Scrolls to the first cell of the last row of a four column
                                    // grid: 10 slots give (9 / 4) << 2 = 8. Division happens
                                    // before the shift.
                                    game.player.scrollRight = (game.player.rightItems.size() - 1) / 4 << 2;
                                }
                                game.showMessage("\u5f00\u5b54\u6210\u529f");
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 5:
                    switch (packet.category) {
                        case 5:
                            {
                                // The card record is read before the count because arguments are
                                // evaluated left to right.
                                game.player.getData().bag.addItem(new Card(in), in.readInt(), false, 0);
                                game.showMessage("\u8f6c\u6362\u6210\u529f");
                                return;
                            }
                        case 12:
                            {
                                MainCanvas.qqLinkId = in.readUTF();
                                new StringBuffer().append("QQLinkID:").append(MainCanvas.qqLinkId).toString();
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 6:
                    switch (packet.category) {
                        case 3:
                            {
                                Skill item = new Skill(in);
                                game.player.getData().bag.addItem(item, -1, false, 0);
                                game.player.getData().addStatus(item);
                                game.player.fillItems(game.player.getData().bag);
                                refreshBag(-1);
                                return;
                            }
                        case 6:
                            game.player.getData().removeSkill(game.player.currentSkill());
                            refreshEquip();
                            break;
                        default:
                            break;
                    }
                    return;
                case 7:
                    switch (packet.category) {
                        case 2:
                            {
                                StringBuffer buffer = new StringBuffer("");
                                int readInt = in.readInt();
                                // Runs readInt times; a count of 0 or less appends nothing, and
                                // the empty result then shows the second message.
                                while (--readInt >= 0) {
                                    buffer.append(in.readUTF()).append("\n");
                                }
                                if (buffer.toString() != null && !buffer.toString().equals("")) {
                                    game.showMessage(new StringBuffer().append("\u6b64\u602a\u7269\u51fa\u73b0\u5728:")
                                            .append(buffer.toString()).toString());
                                    break;
                                }
                                game.showMessage("\u6b64\u602a\u7269\u4e0d\u5728\u4efb\u4f55\u5730\u56fe\u4e0a\u968f\u673a\u51fa\u73b0");
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                case 8:
                    switch (packet.category) {
                        case 7:
                            openBuilding2 = new Npc();
                            openBuilding2.setState(new Role());
                            openBuilding2.state.bag = new ItemInventory(in);
                            openBuilding2.openMenu(-2);
                            break;
                        case 8:
                            shopNames = new String[in.readInt()];
                            for (int i = 0; i < shopNames.length; i++) {
                                shopNames[i] = in.readUTF();
                            }
                            openLobbyItems = new ScrollList(shopNames);
                            break;
                        case 9:
                            {
                                openBuilding2 = new Npc();
                                openBuilding2.setState(new Role());
                                ItemInventory items = new ItemInventory();
                                // Capacity is set before read fills the list.
                                items.index = in.readInt();
                                items.load(in);
                                openBuilding2.state.bag = items;
                                openBuilding2.openMenu(-2);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 10:
                    break;
                case 13:
                    switch (packet.category) {
                        case 7:
                        case 8:
                            ScreenManager.reload("sGroup");
                            break;
                        default:
                            break;
                    }
                    return;
                case 14:
                    switch (packet.category) {
                        case 2:
                            friendPage = 1;
                            friendPageCount = 0;
                            requestFriends(0);
                            return;
                        case 3:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    friendList = null;
                                    game.showMessage("\u597d\u53cb\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u597d\u53cb\u540e\u53ef\u76f4\u63a5\u5728\u8fd9\u7ed9\u597d\u53cb\u53d1\u90ae\u4ef6\u3001\u804a\u5929\u7b49");
                                    return;
                                }
                                friendPageCount = readInt % 8 == 0 ? readInt / 8 : readInt / 8 + 1;
                                int readInt1;
                                int[] is = new int[readInt1 = in.readInt()];
                                Role[] roles = new Role[readInt1];
                                for (int i = 0; i < readInt1; i++) {
                                    roles[i] = new Role();
                                    roles[i].readData(in, (byte) 7);
                                    is[i] = in.readInt();
                                }
                                Object[][] os = new Object[readInt1][4];
                                for (int i = 0; i < readInt1; i++) {
                                    os[i][0] = Npc.fontMain.getImage((roles[i].levels[0] << 1) + roles[i].variant % 10);
                                    os[i][1] = roles[i].name;
                                    MainCanvas.addRecent(MainCanvas.friendList, roles[i].name); // the mail form's friend picker
                                    os[i][2] = new StringBuffer().append(roles[i].getAttribute(0)).append("\u7ea7").toString();
                                    if (is[i] > 0) {
                                        os[i][3] = new StringBuffer().append(is[i]).append("\u7ebf").toString();
                                    } else if (is[i] == 0) {
                                        os[i][3] = "\u79bb";
                                    }
                                }
                                if (friendList == null) {
                                    friendList = new DataGrid(os, true);
                                    friendList.setPageSize(8);
                                } else {
                                    friendList.setRows(os);
                                }
                                friendList.setColor(16774102);
                                break;
                            }
                        case 5:
                            game.player.onMessage(message);
                            requestBlackList(0);
                            return;
                        case 6:
                            blacklistPage = 1;
                            blacklistPageCount = 0;
                            requestBlackList(0);
                            return;
                        case 7:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{0, 24, 34});
                                    blacklist = null;
                                    game.showMessage("\u9ed1\u540d\u5355\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u73a9\u5bb6\u9ed1\u540d\u5355\u540e\uff0c\u5c4f\u853d\u8be5\u73a9\u5bb6\u5728\u5404\u4e2a\u9891\u9053\u804a\u5929");
                                    return;
                                }
                                blacklistPageCount = readInt % 8 == 0 ? readInt / 8 : readInt / 8 + 1;
                                int readInt1;
                                int[] is = new int[readInt1 = in.readInt()];
                                Role[] roles = new Role[readInt1];
                                Object[][] os = new Object[readInt1][4];
                                for (int i = 0; i < readInt1; i++) {
                                    roles[i] = new Role();
                                    roles[i].readData(in, (byte) 7);
                                    is[i] = in.readInt();
                                    os[i][0] = Npc.fontMain.getImage((roles[i].levels[0] << 1) + roles[i].variant % 10);
                                    os[i][1] = roles[i].name;
                                    os[i][2] = new StringBuffer().append(roles[i].getAttribute(0)).append("\u7ea7").toString();
                                    if (is[i] == 1) {
                                        os[i][3] = "";
                                    } else if (is[i] == 0) {
                                        os[i][3] = "";
                                    }
                                }
                                if (blacklist == null) {
                                    blacklist = new DataGrid(os, true);
                                    blacklist.setPageSize(8);
                                } else {
                                    blacklist.setRows(os);
                                }
                                // Commands are changed only while the blacklist screen is current.
                                if (ScreenManager.current().key.equals("sBlackName")) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{14, 24, 34});
                                }
                                blacklist.setColor(16774102);
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                case 19:
                    switch (packet.category) {
                        case 1:
                            {
                                ((GameFrameCanvas) game).resetSoftKeys();
                                if (inMailList && mailMode == 1) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{3, 24});
                                } else {
                                    ((GameFrameCanvas) game).setCommands(new int[]{1, 24});
                                }
                                // With no attachments and no horse the packet ends early, before
                                // the fee int is read.
                                if (attachments == null && (packet.args == null || (Horse) packet.args[0] == null)) {
                                    game.showMessage("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!");
                                    return;
                                }
                                int readInt = in.readInt();
                                if (attachments != null) {
                                    int length = attachments.length;
                                    // Each sent attachment is removed from the bag with its full
                                    // count, bound flag and time id, so the bag entry matches
                                    // exactly.
                                    while (--length >= 0) {
                                        if (attachments[length] != null) {
                                            game.player.getData().bag.addItem(attachments[length].getItem(), -attachments[length].index, attachments[length].enabled, attachments[length].count);
                                        }
                                    }
                                }
                                if (attachAmounts != null) {
                                    game.player.getData().bag.addMoney(-attachAmounts[0]);
                                }
                                // A nonzero value is an extra fee taken from gold on top of
                                // mailCosts[0].
                                if (readInt == 0) {
                                    game.showMessage("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!");
                                } else {
                                    game.player.getData().bag.addMoney(-readInt);
                                    game.showMessage(new StringBuffer()
                                            .append("\u90ae\u4ef6\u53d1\u9001\u6210\u529f\uff01\u6bcf\u4ef6\u7269\u54c1\u4ef7\u683c\u6536\u53d610\u91d1\u5e01\u624b\u7eed\u8d39,\u5171\u8ba1:")
                                            .append(readInt).append("\u91d1\u5e01").toString());
                                }
                                if (packet.args != null && (Horse) packet.args[0] != null) {
                                    removeHorse(game.player, ((Horse) packet.args[0]).horseId);
                                    sortHorses(game.player.getData().horses);
                                }
                                if (composeForm != null) {
                                    composeForm.setVisible(false);
                                }
                                if (bodyField != null) {
                                    // The draft text is saved before clearCompose runs.
                                    MainCanvas.saveRecord(MainCanvas.mailDraftKey, bodyField.getString());
                                }
                                clearCompose();
                                // The reload checks are tried in order and the first match wins;
                                // mailMode 1 with any contact list still open reloads the mail
                                // screen.
                                if (mailMode == 1 && extraView != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1 && friendList != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1 && ratingMenu != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1 && detailTable != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (inMailList && mailMode == 1) {
                                    requestMail(0);
                                    return;
                                }
                                if (accountForm != null && accountForm.mode.equals("cGm")) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (game.openMode == 2) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1) {
                                    requestMail(-1);
                                    return;
                                }
                                break;
                            }
                        case 2:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    game.showMessage("\u65e0\u4fe1\u4ef6");
                                    requestMail(-1);
                                    return;
                                }
                                mailEntries = new MailEntry[readInt];
                                Object[][] os = new Object[readInt][];
                                for (int i = 0; i < readInt; i++) {
                                    mailEntries[i] = new MailEntry(in);
                                    os[i] = mailEntries[i].toRow();
                                    if (mailEntries[i].state == 0) {
                                        unreadCount++;
                                    }
                                }
                                mailPager = new DataGrid(os, false);
                                mailPager.setColor(16774102);
                                mailPager.setPageSize(7);
                                mailPager.setSpacing(6, 8);
                                mailPager.setPosition(25, 65);
                                // The previous selection is restored only while it still fits the
                                // new list.
                                if (mailScroll < mailPager.pageCount) {
                                    mailPager.page = mailScroll;
                                }
                                updateMailCommands();
                                return;
                            }
                        case 3:
                            {
                                inMailList = true;
                                // The first two fields are skipped; the third is the body, stored
                                // on the mail at selectedMail, which must be a valid index into
                                // mails.
                                in.readUTF();
                                in.readLong();
                                mailEntries[mailIndex].setContent(in.readUTF());
                                // The text area sits below two header lines: with a 16 pixel font
                                // it is 140 - 32 - 5 = 103 high and starts at y 57.
                                headerText = new RichTextView(mailEntries[mailIndex].content, MainMIDlet.font, 222, 140 - (MainMIDlet.fontHeight << 1) - 5);
                                headerText.setAlign(17);
                                headerText.setPosition(126, 25 + (MainMIDlet.fontHeight << 1));
                                headerText.setColor(16774102);
                                if (mailEntries[mailIndex].hasPrize == 0) {
                                    initSlots(); // no parcel (19/5 fills the slots of one): the view shows empty ones
                                }
                                attachMenu = null;
                                // Mail with an attachment gets the extra command and returns
                                // before updateMailCommands.
                                if (mailEntries[mailIndex].hasPrize != 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{3, 24, 31});
                                    return;
                                }
                                ((GameFrameCanvas) game).setCommands(new int[]{3, 24});
                                updateMailCommands();
                                return;
                            }
                        case 4:
                            attachMenu = null;
                            reloadMails();
                            return;
                        case 5:
                            {
                                updateMailCommands();
                                attachCursor = 0;
                                attachMenu = null;
                                // the three amounts come below; the slots, amounts and edit marks are made here too (the mail form makes them only when it opens)
                                initSlots();
                                attachAmounts[0] = in.readInt();
                                attachments = new SlotState[3];
                                // The three attachment slots are fixed by position: 0 holds an
                                // equip, 1 a card and 2 a skill book (as in the bag). Only the equip carries a
                                // bound flag; a count of 0 or less leaves the slot null.
                                for (int i = 0; i < 3; i++) {
                                    int readInt;
                                    if ((readInt = in.readInt()) > 0) {
                                        new StringBuffer().append("mailAnum==").append(readInt).append(",").append(i)
                                                .toString();
                                        switch (i) {
                                            case 0:
                                                // Java evaluates arguments left to right, so the
                                                // equip record is read first, then count, bound flag
                                                // and time id; reordering these arguments would
                                                // misread the stream.
                                                attachments[i] = new SlotState(new Equipment(in), in.readInt(), in.readInt() == 1,
                                                        in.readInt());
                                                break;
                                            case 1:
                                                attachments[i] = new SlotState(new Card(in), in.readInt(), false, in.readInt());
                                                break;
                                            case 2:
                                                attachments[i] = new SlotState(new Skill(in), in.readInt(), false, in.readInt());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                in.readInt();
                                horseAttached = null;
                                int readInt1;
                                // -1 means no horse is attached; any other value is the horse id,
                                // and its record follows.
                                if ((readInt1 = in.readInt()) != -1) {
                                    horseAttached = new Horse(readInt1, in);
                                    bodyText = horseAttached.buildInfoPanel(40, 130, 170, 135);
                                    horsePanel = createHorseView(horseAttached);
                                }
                                // The wire sends index 2 before index 1.
                                attachAmounts[2] = in.readInt();
                                attachAmounts[1] = in.readInt();
                                ((GameFrameCanvas) game).setCommands(new int[]{6, 24});
                                return;
                            }
                        case 6:
                            {
                                if (attachAmounts[2] > 0) {
                                    // The by-name lookup must succeed whenever mailCosts[2] is
                                    // positive; a null result throws here.
                                    game.player.getData().bag.addItem(game.player.getData().bag.findByName("\u91d1\u6761", 1, 0).getItem(), -attachAmounts[2], false, 0);
                                }
                                new StringBuffer().append("pag::").append(game.player.getData().bag).toString();
                                game.player.getData().bag.money -= attachAmounts[1];
                                ItemInventory items = new ItemInventory(in);
                                int readInt = in.readInt();
                                new StringBuffer().append("\u9a91\u5ba0:").append(readInt).toString();
                                if (readInt != -1) {
                                    addHorseToSlot(game.player, new Horse(readInt, in));
                                }
                                ItemInventory.addAll(game.player.getData().bag, items);
                                takingAttachment = false;
                                reloadMails();
                                return;
                            }
                        case 7:
                            {
                                game.showMessage("\u90ae\u4ef6\u5df2\u5168\u90e8\u5220\u9664!");
                                return;
                            }
                        case 8:
                            {
                                attachMenu = null;
                                reloadMails();
                                game.showMessage("\u9000\u4fe1\u6210\u529f");
                                return;
                            }
                        case 11:
                            {
                                game.showMessage("\u90ae\u4ef6\u5df2\u5168\u90e8\u5220\u9664!");
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 20:
                    switch (packet.category) {
                        case 1:
                            try {
                                game.flyGuide = new FlyGuide(in);
                                return;
                            } catch (Exception e) {
                                game.flyGuide = null;
                                return;
                            }
                        case 2:
                            FlyGuide.selected = in.readInt();
                            // Relies on the guide built by command 1; a failed command 1 leaves
                            // flyGuide null.
                            game.flyGuide.select(FlyGuide.selected);
                            game.flyGuide.ready = true;
                            return;
                        case 3:
                            {
                                String text = in.readUTF();
                                int readInt = in.readInt();
                                this.flyCost = 0;
                                if (readInt > 0) {
                                    game.flyGuide.npcs = new String[readInt][4];
                                    String[] ss = new String[readInt];
                                    for (int i = 0; i < readInt; i++) {
                                        // Column 0 is a string and columns 1 to 3 are ints stored
                                        // as decimal text; columns 2 and 3 appear in parentheses
                                        // in the label.
                                        for (int i1 = 0; i1 < 4; i1++) {
                                            if (i1 == 0) {
                                                game.flyGuide.npcs[i][i1] = in.readUTF();
                                            } else {
                                                game.flyGuide.npcs[i][i1] = new StringBuffer().append(in.readInt()).append("")
                                                        .toString();
                                            }
                                        }
                                        ss[i] = new StringBuffer().append("NPC").append(game.flyGuide.npcs[i][0])
                                                .append("\u5750\u6807(").append(game.flyGuide.npcs[i][2]).append(",")
                                                .append(game.flyGuide.npcs[i][3]).append(")").toString();
                                    }
                                    // -2 and -1 select fixed notices; any other value is shown as
                                    // the cost.
                                    this.flyCost = in.readInt();
                                    game.flyGuide.menu = new ScrollList(ss);
                                    ((GameFrameCanvas) game).setCommands(new int[]{1, 24});
                                    switch (this.flyCost) {
                                        case -2:
                                            game.flyGuide.menu.setDescription(new RichTextView("\u60a8\u6240\u5728\u573a\u666f\u4e0d\u5141\u8bb8\u98de\u51fa\u54e6\uff01\u5076\u5c14\u953b\u70bc\u4e00\u4e0b\u8eab\u4f53\u5427\uff0c\u8dd1\u8dd1\u66f4\u5065\u5eb7",
                                                    MainMIDlet.font, 210, MainMIDlet.fontHeight * 3));
                                            break;
                                        case -1:
                                            game.flyGuide.menu.setDescription(new RichTextView("\u6b64\u573a\u666f\u7981\u6b62\u98de\u5165",
                                                    MainMIDlet.font, 210, MainMIDlet.fontHeight * 3));
                                            break;
                                        default:
                                            game.flyGuide.menu.setDescription(new RichTextView(new StringBuffer()
                                                    .append("\u4f20\u9001\u5230\u6b64\u5904\u9700\u8981\u6d88\u8017")
                                                    .append(this.flyCost)
                                                    .append("\u4e2a\u98de\u7fd4\u4e4b\u7fbd\uff0c\u60a8\u662f\u5426\u786e\u8ba4\u98de\u884c\uff1f")
                                                    .toString(), MainMIDlet.font, 210, MainMIDlet.fontHeight * 3));
                                            break;
                                    }
                                } else {
                                    // The cost is read even with no entries, so the stream stays
                                    // aligned and the checks below still see it.
                                    this.flyCost = in.readInt();
                                }
                                // When the text holds the marker substring and no entries were
                                // listed, the cost decides between the two notices and the fly
                                // dialog; otherwise a listed result just breaks.
                                if (text != null) {
                                    if (text.indexOf("\u6ca1\u6709\u602a\u7269") != -1) {
                                        if (readInt <= 0) {
                                            switch (this.flyCost) {
                                                case -2:
                                                    {
                                                        game.showMessage("\u60a8\u6240\u5728\u573a\u666f\u4e0d\u5141\u8bb8\u98de\u51fa\u54e6\uff01\u5076\u5c14\u953b\u70bc\u4e00\u4e0b\u8eab\u4f53\u5427\uff0c\u8dd1\u8dd1\u66f4\u5065\u5eb7");
                                                        return;
                                                    }
                                                case -1:
                                                    {
                                                        game.showMessage("\u6b64\u573a\u666f\u7981\u6b62\u98de\u5165");
                                                        return;
                                                    }
                                                default:
                                                    MainCanvas.showDialog(createFlyDialog(this.flyCost));
                                                    return;
                                            }
                                        }
                                        break;
                                    }
                                    switch (this.flyCost) {
                                        case -2:
                                            {
                                                game.showMessage("\u60a8\u6240\u5728\u573a\u666f\u4e0d\u5141\u8bb8\u98de\u51fa\u54e6\uff01\u5076\u5c14\u953b\u70bc\u4e00\u4e0b\u8eab\u4f53\u5427\uff0c\u8dd1\u8dd1\u66f4\u5065\u5eb7");
                                                return;
                                            }
                                        case -1:
                                            {
                                                game.showMessage("\u6b64\u573a\u666f\u7981\u6b62\u98de\u5165");
                                                return;
                                            }
                                        default:
                                            {
                                                InfoCard dialog = new InfoCard(text);
                                                dialog.addButton(1, 0, "rFly");
                                                dialog.setFooter(24, "!back");
                                                MainCanvas.showDialog(dialog);
                                                return;
                                            }
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 21:
                    switch (packet.category) {
                        case 2:
                            {
                                game.showMessage("\u5e2e\u6d3e\u5df2\u7ecf\u89e3\u6563!");
                                game.player.getData().faction = null;
                                ScreenManager.reload("cFC");
                                return;
                            }
                        case 3:
                            game.showMessage("\u66f4\u6539\u516c\u544a\u6210\u529f"); // 更改公告成功
                            return;
                        case 5:
                            game.showMessage("\u9080\u8bf7\u5df2\u53d1\u9001"); // 邀请已发送
                            return;
                        case 4:
                            announcement = new RichTextView(in.readUTF(), MainMIDlet.font, 216, 124 - MainMIDlet.fontHeight);
                            announcement.setPosition(13, 33 + MainMIDlet.fontHeight);
                            announcement.setColor(16774102);
                            ((GameFrameCanvas) game).setCommands(new int[]{3, 24, 36});
                            return;
                        case 7:
                            {
                                // args[0] is true when the player left the guild; false means
                                // another member was removed, and the member list is reloaded from
                                // its first page.
                                if ((Boolean) packet.args[0]) {
                                    game.showMessage("\u6210\u529f\u9000\u51fa\u5e2e\u6d3e");
                                    game.player.getData().faction = null;
                                    return;
                                }
                                game.showMessage("\u8e22\u51fa\u6210\u529f");
                                extraView = null;
                                cursorRow3 = 0;
                                guildJoin = 1;
                                requestMembers(currentPage);
                                return;
                            }
                        case 8:
                            cursorRow3 = 0;
                            guildJoin = 1;
                            extraView = null;
                            requestMembers(currentPage);
                            return;
                        case 9:
                            guildRank = in.readInt();
                            // The menu grows with rank; rank 3 swaps entry 1 for entries 2 and 4.
                            // An unknown rank leaves guildMenu as it was.
                            switch (guildRank) {
                                case 0:
                                    actionMenu4 = new ScrollList(new String[]{actionLabelsB[0], actionLabelsB[1], actionLabelsB[5], actionLabelsB[6], actionLabelsB[7]});
                                    return;
                                case 1:
                                    actionMenu4 = new ScrollList(new String[]{actionLabelsB[0], actionLabelsB[1], actionLabelsB[3], actionLabelsB[5], actionLabelsB[6], actionLabelsB[7]});
                                    return;
                                case 2:
                                    actionMenu4 = new ScrollList(new String[]{actionLabelsB[0], actionLabelsB[1], actionLabelsB[3], actionLabelsB[5], actionLabelsB[6], actionLabelsB[7]});
                                    return;
                                case 3:
                                    actionMenu4 = new ScrollList(new String[]{actionLabelsB[0], actionLabelsB[2], actionLabelsB[3], actionLabelsB[4], actionLabelsB[5], actionLabelsB[6], actionLabelsB[7]});
                                    return;
                                default:
                                    return;
                            }
                        case 10:
                            {
                                guildPage = in.readInt();
                                memberCount = in.readInt();
                                Object[][] os = new Object[memberCount][5];
                                for (int i = 0; i < memberCount; i++) {
                                    Role role = new Role();
                                    Unit unit = role;
                                    role.readData(in, (byte) 7);
                                    os[i][0] = unit;
                                    // The wire sends column 2 before column 1, so the assignment
                                    // order mirrors the stream, not the column order.
                                    os[i][2] = new Integer(in.readInt());
                                    os[i][1] = new Integer(in.readInt());
                                    os[i][3] = new Integer(in.readInt());
                                    os[i][4] = new Integer(in.readInt());
                                    new StringBuffer().append("\u540d\u5b57 =").append(unit.name).append("\u804c\u52a1 = ")
                                            .append(os[i][2]).toString();
                                }
                                guildMembers = os;
                                if (confirmMenu3 != null) {
                                    confirmMenu3 = null;
                                }
                                ((GameFrameCanvas) game).setCommands(new int[]{1, 24, 36});
                                return;
                            }
                        case 12:
                            game.player.getData().faction = in.readUTF();
                            game.player.guildLevel = in.readInt();
                            game.player.guildPost = in.readInt();
                            ScreenManager.closeAll();
                            return;
                        case 18:
                            {
                                ((GameFrameCanvas) game).setCommands(new int[]{24});
                                guildInfo = new String[7];
                                guildInfo[0] = in.readUTF();
                                guildInfo[1] = Integer.toString(in.readInt());
                                guildInfo[2] = in.readUTF();
                                guildInfo[3] = in.readUTF();
                                guildInfo[4] = Integer.toString(in.readInt());
                                guildInfo[5] = in.readUTF();
                                guildInfo[6] = in.readUTF();
                                int readInt = in.readInt();
                                effectRowsAlt = new String[readInt][4];
                                for (int i = 0; i < readInt; i++) {
                                    effectRowsAlt[i][0] = Integer.toString(in.readInt());
                                    effectRowsAlt[i][1] = in.readUTF();
                                    effectRowsAlt[i][2] = Integer.toString(in.readInt());
                                    effectRowsAlt[i][3] = Integer.toString(in.readInt());
                                }
                                // Guild rows reuse the rank paging fields, with guildPageSize as
                                // the page size.
                                rankTotal = effectRowsAlt.length;
                                rankPageSize = pageRows;
                                maxOffset = rankTotal % rankPageSize == 0 ? rankTotal / rankPageSize : rankTotal / rankPageSize + 1;
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 28:
                    {
                        switch (packet.category) {
                            case 1:
                            case 6:
                                break;
                            case 2:
                                {
                                    int readInt = in.readInt();
                                    // The cost is subtracted from the selected horse's exp, then
                                    // each listed attribute index gets its new value.
                                    game.player.getData().horses[horseIndex].experience -= readInt;
                                    game.showMessage(new StringBuffer()
                                            .append("\u5347\u7ea7\u8be5\u9879\u5c5e\u6027\u6d88\u8017\u4e86")
                                            .append(readInt).append("\u7ecf\u9a8c").toString());
                                    int readInt1 = in.readInt();
                                    for (int i1 = 0; i1 < readInt1; i1++) {
                                        int readInt2 = in.readInt();
                                        game.player.getData().horses[horseIndex].attributes[readInt2] = in.readInt();
                                    }
                                    game.player.getData().readData(in, (byte) 1);
                                    game.player.getData().readData(in, (byte) 2);
                                    return;
                                }
                            case 3:
                                if (game.player.getSelected().getItem() instanceof Equipment) {
                                    SlotState slot = (SlotState) packet.args[0];
                                    new StringBuffer().append("\u5931\u53bb=").append(slot.getItem().name).append("_")
                                            .append(((Integer) packet.args[1]).intValue()).toString();
                                    game.player.getData().bag.addItem(slot.getItem(), -((Integer) packet.args[1]).intValue(), slot.enabled, slot.count);
                                }
                                break;
                            case 4:
                                game.player.getData().readData(in, (byte) 1);
                                game.player.getData().readData(in, (byte) 2);
                                game.player.getData().curHorseId = in.readInt();
                                // With rideState 0 the mount model follows the horse at
                                // horseIndex.
                                if (rideState == 0) {
                                    game.player.getData().curHorseType = game.player.getData().horses[horseIndex].age;
                                }
                                // A mountState of -1 means not mounted and restores the default
                                // look; any other value uses the mount model's body and head.
                                if (game.player.getData().curHorseId == -1) {
                                    game.player.sprite.setAnimation(HeroView.BODY_PARTS, HeroView.BODY_FRAMES, game.player.getData().getBodyImages());
                                } else {
                                    game.player.sprite.setAnimation(ResManager.getGrid(game.player.getData().curHorseType), ResManager.getGrid3(game.player.getData().curHorseType), game.player.getData().getBodyImages());
                                }
                                game.player.sprite.copyLook(game.player.sprite);
                                return;
                            case 5:
                                {
                                    Card oldCard = null;
                                    Equipment oldEquip = null;
                                    int i;
                                    if (this.currentItem != null) {
                                        // The equip's slot property minus 11 gives the index into
                                        // equips, so a property of 13 selects equips[2].
                                        i = ((Equipment) this.currentItem.getItem()).getStat(5) - 11;
                                        oldEquip = game.player.getData().horses[horseIndex].equipment[i];
                                    } else if (activeSlot == 1) {
                                        // slot 16 holds the horse's image card
                                        i = 16;
                                        if ((oldCard = game.player.getData().horses[horseIndex].mount) != null) {
                                            new StringBuffer().append("\u65e7\u5f62\u8c61\u5361 =").append(oldCard.timeLimit)
                                                    .toString();
                                        }
                                    } else {
                                        // activeSlot is offset by two from the equips index, so
                                        // activeSlot 3 selects equips[1]; activeSlot 1 is taken by
                                        // the card branch above.
                                        i = activeSlot - 2;
                                        oldEquip = game.player.getData().horses[horseIndex].equipment[i];
                                    }
                                    // The old equip and card were captured above because this
                                    // replacement drops the only references to them; reading them
                                    // after new Horse(in) would return the new horse's items
                                    // instead.
                                    game.player.getData().horses[horseIndex] = null;
                                    game.player.getData().horses[horseIndex] = new Horse(in);
                                    game.player.getData().readData(in, (byte) 1);
                                    game.player.getData().readData(in, (byte) 2);
                                    // 16 is only a marker that the card slot changed, never an
                                    // equips index; this branch returns before equips[i] is
                                    // touched.
                                    if (i == 16) {
                                        Card newCard = game.player.getData().horses[horseIndex].mount;
                                        if (oldCard != null) {
                                            game.player.getData().bag.addItem(oldCard, 1, true, oldCard.timeLimit);
                                        }
                                        if (newCard != null) {
                                            game.player.getData().bag.addItem(newCard, -1, true, newCard.timeLimit);
                                        }
                                        // After a card change the bag is reopened and the equip
                                        // steps below are skipped.
                                        game.player.openMenu(-1);
                                        return;
                                    }
                                    if (oldEquip != null) {
                                        game.player.getData().bag.addItem(oldEquip, 1, true, oldEquip.timeLimit);
                                        new StringBuffer().append("\u9a91\u5ba0\u88c5\u5907\u9650\u65f6ID= ")
                                                .append(oldEquip.timeLimit).toString();
                                    }
                                    if (game.player.getData().horses[horseIndex].equipment[i] != null) {
                                        // The new equip leaves the bag with the bound flag and
                                        // time id of the player's current bag slot, which is where
                                        // it was equipped from.
                                        game.player.getData().bag.addItem(game.player.getData().horses[horseIndex].equipment[i], -1, game.player.getSelected().enabled, game.player.getSelected().count);
                                    }
                                    equipChanged = false;
                                    // A pending equip reloads the horse screen and is then
                                    // cleared; otherwise the screen stays as it is.
                                    if (this.currentItem != null) {
                                        ScreenManager.reload("rHorse");
                                        this.currentItem = null;
                                        return;
                                    }
                                    return;
                                }
                            case 8:
                                {
                                    int readInt = in.readInt();
                                    removeHorse(game.player, readInt);
                                    sortHorses(game.player.getData().horses);
                                    resetHorseList();
                                    refreshHorseMenu();
                                    showHorse(game.player.getData().horses[horseIndex]);
                                    return;
                                }
                            case 12:
                                {
                                    game.player.getData().horses[horseIndex] = null;
                                    game.player.getData().horses[horseIndex] = new Horse(in);
                                    new StringBuffer().append("type = ").append(game.player.getData().horses[horseIndex]).toString();
                                    showHorse(game.player.getData().horses[horseIndex]);
                                    game.showMessage("\u8fdb\u5316\u6210\u529f");
                                    feedMenu = null;
                                    return;
                                }
                            case 13:
                                {
                                    String text = in.readUTF();
                                    String horseId = new StringBuffer().append("").append(game.player.getData().horses[horseIndex].horseId).toString();
                                    InfoCard dialog = new InfoCard(text);
                                    // Confirming the dialog sends module 28 command 14 with the
                                    // selected horse's id as text.
                                    dialog.setAction(1, ScreenManager.request(true, 28, 14, new Object[]{horseId}));
                                    dialog.setFooter(24, "!back");
                                    dialog.setProperty("listener", this);
                                    MainCanvas.showDialog(dialog);
                                    return;
                                }
                            case 14:
                                {
                                    in.readInt();
                                    game.player.getData().horses[horseIndex] = null;
                                    game.player.getData().horses[horseIndex] = new Horse(in);
                                    new StringBuffer().append(" \u5ba0\u7269\u54c1\u8d28\u63d0\u5347  type = ")
                                            .append(game.player.getData().horses[horseIndex]).toString();
                                    showHorse(game.player.getData().horses[horseIndex]);
                                    feedMenu = null;
                                    return;
                                }
                            default:
                                return;
                        }
                        // Commands 1, 3 and 6 reach this point because only their cases break out
                        // of the switch; all three carry a horse id followed by a full horse
                        // record.
                        int readInt = in.readInt();
                        for (int i = 0; i < game.player.getData().horses.length; i++) {
                            if (game.player.getData().horses[i] != null && game.player.getData().horses[i].horseId == readInt) {
                                // The horse is replaced where its id matches, but the view below
                                // always shows the horse at horseIndex.
                                game.player.getData().horses[i] = new Horse(readInt, in);
                                showHorse(game.player.getData().horses[horseIndex]);
                                updateHorse(game.player.getData().horses[i]);
                                break;
                            }
                        }
                        // These two blocks are read whether or not a horse matched, so the stream
                        // stays aligned for the next packet.
                        game.player.getData().readData(in, (byte) 1);
                        game.player.getData().readData(in, (byte) 2);
                        return;
                    }
                case 29:
                    switch (packet.category) {
                        case 1:
                        case 4:
                        case 6:
                            return;
                        case 2:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == -1) {
                                    game.player.getData().formationName = "";
                                } else if (findFormation(readInt) != null) {
                                    game.player.getData().formationName = findFormation(readInt).title;
                                }
                                // A formation id of -1 clears the name; an unknown id keeps the
                                // old name but still sets activeFormation to the lookup result.
                                activeFormation = findFormation(readInt);
                                activeFlag = in.readInt() == 1;
                                break;
                            }
                        case 3:
                            {
                                readFormations(in);
                                ScreenManager.show("rFrmt");
                                return;
                            }
                        case 5:
                            setFormationLevel(in.readInt());
                            return;
                        default:
                            break;
                    }
                    return;
                case 30:
                    switch (packet.category) {
                        case 1:
                            {
                                readLabels(in);
                                ScreenManager.show("rLabel");
                                return;
                            }
                        case 2:
                            game.player.getData().title = in.readUTF();
                            game.player.getData().titleColor = in.readInt();
                            game.player.getData().readData(in, (byte) 1);
                            game.player.getData().readData(in, (byte) 2);
                            // With no labels the command bar is set directly, and commonMode picks
                            // between 42 and 43.
                            if (titleNames.length == 0) {
                                ((GameFrameCanvas) game).setCommands(new int[]{1, !showFavorites ? 42 : 43, 24});
                                return;
                            }
                            showLabels(showFavorites);
                            return;
                        case 3:
                            {
                                int index = indexOfLabel(in.readUTF());
                                new StringBuffer().append("\u957f\u5ea6index = ").append(index).toString();
                                // An unknown label name leaves the flag int unread.
                                if (index != -1) {
                                    allTitleFavorites[index] = in.readInt() == 1;
                                }
                                if (showFavorites) {
                                    updateLabels(showFavorites);
                                    return;
                                }
                                break;
                            }
                        case 4:
                            {
                                in.readUTF();
                                String text = in.readUTF();
                                game.showMessage(text);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 31:
                    switch (packet.category) {
                        // A negative command shares its handler with the positive one.
                        case -6:
                        case 6:
                            {
                                ItemInventory depot = game.player.getData().depot;
                                Object[] args = packet.args;
                                SlotState slot = (SlotState) args[0];
                                int intValue = (Integer) args[1];
                                if (depot != null) {
                                    // The depot copy is skipped when the depot is not loaded, but
                                    // the bag is still reduced by the same count.
                                    depot.addItem(slot.getItem(), intValue, slot.enabled, slot.count);
                                }
                                new StringBuffer().append("__").append(slot.getItem().name).append("_").append(intValue)
                                        .append("_").append(slot.enabled).append("_").append(slot.count).toString();
                                game.player.getData().bag.addItem(slot.getItem(), -intValue, slot.enabled, slot.count);
                                game.player.buildList(game.player.mode, game.player.getData().bag);
                                return;
                            }
                        case -3:
                        case 3:
                            {
                                game.player.getData().depotSlots = in.readInt();
                                int readInt;
                                // A nonzero value is a count taken from the stack found by name,
                                // which must then exist.
                                if ((readInt = in.readInt()) != 0) {
                                    SlotState slot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0);
                                    game.player.getData().bag.addItem(slot.getItem(), -readInt, slot.enabled, slot.count);
                                    game.player.buildList(game.player.mode, game.player.getData().depot);
                                }
                                String text = in.readUTF();
                                if (!"".equals(text)) {
                                    game.showMessage(text);
                                    return;
                                }
                                return;
                            }
                        case -2:
                        case 2:
                            game.player.getData().depot = new ItemInventory(in);
                            game.player.buildList(-1, game.player.getData().depot);
                            // The depot counts as loaded, and any pending confirmation is cleared
                            // before the expansion values are read.
                            depotState = 3;
                            confirmPending = false;
                            expandSlots = in.readInt();
                            consumeAmount = in.readInt();
                            return;
                        case -1:
                        case 1:
                            {
                                game.player.getData().depotSlots = in.readInt();
                                new StringBuffer().append("DEPOT_UNSEAL = ").append(game.player.getData().depotSlots).toString();
                                return;
                            }
                        case 4:
                        case 5:
                            lastCode = in.readUTF();
                            game.player.getData().password = lastCode;
                            String text = in.readUTF();
                            if (!"".equals(text)) {
                                game.showMessage(text);
                            }
                            game.refreshDepot();
                            return;
                        case 7:
                            {
                                ItemInventory depot = game.player.getData().depot;
                                Object[] args = packet.args;
                                SlotState slot = (SlotState) args[0];
                                int intValue = (Integer) args[1];
                                if (depot != null) {
                                    // The reverse of case 6: the depot loses the count and the bag
                                    // gains it, then the busy flag is cleared.
                                    depot.addItem(slot.getItem(), -intValue, slot.enabled, slot.count);
                                }
                                game.player.getData().bag.addItem(slot.getItem(), intValue, slot.enabled, slot.count);
                                game.depotBusy = false;
                                game.player.buildList(-1, game.player.getData().depot);
                                depotState = 3;
                                return;
                            }
                        default:
                            return;
                    }
                case 100:
                    switch (packet.category) {
                        case 6:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    game.showMessage("\u60a8\u65e0\u5e10\u5355\u8bb0\u5f55");
                                    return;
                                }
                                String[][] ss = new String[readInt][6];
                                for (int i = 0; i < readInt; i++) {
                                    for (int i1 = 0; i1 < ss[i].length; i1++) {
                                        ss[i][i1] = in.readUTF();
                                        // Any field containing the marker text is replaced by the
                                        // marker alone and is not trimmed, even in the last
                                        // column.
                                        if (ss[i][i1].indexOf("\u5145\u503c") != -1) {
                                            ss[i][i1] = "\u5145\u503c";
                                        } else if (i1 == ss[i].length - 1) {
                                            // Keeps the 8 characters at indexes 2 to 9, so the
                                            // last field must be at least 10 characters long or
                                            // substring throws.
                                            ss[i][i1] = ss[i][i1].substring(2, 10);
                                        }
                                    }
                                }
                                accountRows = new String[readInt][4];
                                for (int i = 0; i < readInt; i++) {
                                    for (int i1 = 0; i1 < 4; i1++) {
                                        // Column 1 of "0" selects the alternate pair, columns 3
                                        // and 4, along with the second tag; column 5 is kept
                                        // either way.
                                        if (!ss[i][1].equals("0")) {
                                            accountRows[i][0] = new StringBuffer().append(ss[i][0]).append("[\u5b9d]").toString();
                                            accountRows[i][1] = ss[i][1];
                                            accountRows[i][2] = ss[i][2];
                                            accountRows[i][3] = ss[i][5];
                                        } else {
                                            accountRows[i][0] = new StringBuffer().append(ss[i][0]).append("[\u5e01]").toString();
                                            accountRows[i][1] = ss[i][3];
                                            accountRows[i][2] = ss[i][4];
                                            accountRows[i][3] = ss[i][5];
                                        }
                                    }
                                }
                                return;
                            }
                        case 12:
                            {
                                String text = in.readUTF();
                                // The height is rounded down to whole lines: with a 16 pixel font,
                                // 190 / 16 = 11 lines, giving 176.
                                guideEntry = new RichTextView(text, MainMIDlet.font, 190, 190 / MainMIDlet.fontHeight * MainMIDlet.fontHeight);
                                guideEntry.setAlign(3);
                                guideEntry.setPosition(120, 160);
                                guideEntry.setColor(16774102);
                                return;
                            }
                        case 16:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    game.showMessage("\u6682\u672a\u5f00\u653e\u5145\u503c,\u656c\u8bf7\u671f\u5f85!");
                                    ScreenManager.reload("sVoucher");
                                    return;
                                }
                                this.rowHeights = new int[readInt];
                                entries = new RichTextView[readInt];
                                itemLists = new Vector[readInt];
                                for (int i = 0; i < readInt; i++) {
                                    this.rowHeights[i] = in.readInt();
                                    String label = in.readUTF();
                                    // rowHeights[i] is used as an index into priceLabels, so the
                                    // array grows to that index plus one. With 4 labels and a code
                                    // of 6, the new array has 7 entries; entry 6 gets the label
                                    // and entries 4 and 5 stay null.
                                    if (this.rowHeights[i] >= priceLabels.length) {
                                        String[] ss = new String[this.rowHeights[i] + 1];
                                        System.arraycopy(priceLabels, 0, ss, 0, priceLabels.length);
                                        for (int i1 = 0; i1 < ss.length; i1++) {
                                            if (i1 == this.rowHeights[i]) {
                                                ss[i1] = label;
                                            }
                                        }
                                        priceLabels = ss;
                                    }
                                    RichTextView entry = new RichTextView(label, MainMIDlet.font, 200, 0);
                                    entry.setColor(16774102);
                                    entries[i] = entry;
                                    itemLists[i] = new Vector();
                                    int readInt1 = in.readInt();
                                    // The row's kind code fixes the layout of itemLists[i]. Kind 0
                                    // always holds three strings and ignores the count. Kind 8
                                    // stores four elements per entry and the other kinds three, so
                                    // readers must step by that stride.
                                    if (this.rowHeights[i] == 0) {
                                        itemLists[i].addElement(in.readUTF());
                                        itemLists[i].addElement(in.readUTF());
                                        itemLists[i].addElement(in.readUTF());
                                    } else if (this.rowHeights[i] == 5) {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(in.readUTF());
                                            itemLists[i].addElement(in.readUTF());
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                        }
                                    } else if (this.rowHeights[i] == 6) {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(in.readUTF());
                                        }
                                    } else if (this.rowHeights[i] == 8) {
                                        new StringBuffer().append(i).append("_cmcc length  =").append(readInt1)
                                                .toString();
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                            itemLists[i].addElement(in.readUTF());
                                            new StringBuffer().append("add_money_son[").append(i).append("]_add_")
                                                    .append(i1).append("_X4").toString();
                                        }
                                    } else if (this.rowHeights[i] == 12) {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            String code = in.readUTF();
                                            itemLists[i].addElement(code);
                                            // Kind 12 rows store the fixed string "11" in the
                                            // second position, where other kinds store a value
                                            // read from the stream.
                                            itemLists[i].addElement("11");
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                        }
                                    } else {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                        }
                                    }
                                }
                                game.showMessage("\u8bf7\u60a8\u5728\u5373\u5c06\u8fdb\u884c\u7684\u5145\u503c\u64cd\u4f5c\u4e2d\uff0c\u7279\u522b\u6ce8\u610f\uff1a\u8bf7\u9009\u62e9\u4e0e\u60a8\u5145\u503c\u5361\u9762\u503c\u76f8\u540c\u7684\u9009\u9879\uff0c\u5426\u5219\u4f1a\u5bfc\u81f4\u5145\u503c\u5931\u8d25\u4e14\u5145\u503c\u5361\u4f5c\u5e9f\u3002\u5404\u5730\u79fb\u52a8\u8425\u4e1a\u5385\u3001\u62a5\u4ead\u6709\u552e\u3002\uff08\u652f\u6301\u5168\u56fd\u548c\u5730\u65b9\u5145\u503c\u5361\uff09");
                                break;
                            }
                        case 17:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) > 0) {
                                    game.showMessage("\u5145\u503c\u6210\u529f");
                                    // Reached only after the pay panel was opened; the panel and
                                    // field are then dropped.
                                    if (cardEntryDialog != null) {
                                        cardEntryDialog.setVisible(false);
                                    }
                                    cardNumberField = null;
                                    cardEntryDialog = null;
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                default:
                    return;
            }
            // modules 8 and 10 continue here to handle a purchase result
            switch (packet.category) {
                // Only command 1 acts here; module 8's commands 7 to 9 also arrive but fall to
                // default.
                case 1:
                    {
                        SlotState slot;
                        if ((slot = (SlotState) packet.args[0]).getItem() instanceof Card && ((Card) slot.getItem()).height == 4) {
                            game.showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5728\u9a91\u5ba0\u680f\u5185\u67e5\u770b\u6b64\u9a91\u5ba0");
                        } else {
                            game.showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5728\u9053\u5177\u680f\u5185\u67e5\u770b\u6b64\u7269\u54c1");
                        }
                        int priceType = in.readInt();
                        new StringBuffer().append("\u8d2d\u4e70\u6210\u529f type = ").append(priceType).toString();
                        // The bought count comes from the request's own args, not the stream, and
                        // must parse as an int.
                        int boughtCount = Integer.parseInt(packet.args[1].toString());
                        int price = in.readInt();
                        int timeLimitId = in.readInt();
                        new StringBuffer().append("price = ").append(price).append(",type = ").append(priceType)
                                .append(",").append(slot.enabled).toString();
                        new StringBuffer().append("itemsP.getItem() name = ").append(slot.getItem().name).append(",")
                                .append(timeLimitId).toString();
                        // For type 2 the price is taken from the stack found by name, capped at
                        // the stack size: with 50 in the stack and a price of 80, all 50 are
                        // removed and the count never goes negative.
                        if (priceType == 2) {
                            game.player.getData().bag.addItem(slot.getItem(), boughtCount, slot.enabled, timeLimitId);
                            SlotState goldSlot;
                            if ((goldSlot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0)) != null) {
                                if (goldSlot.index < price) {
                                    game.player.getData().bag.addItem(goldSlot.getItem(), -goldSlot.index, false, goldSlot.count);
                                } else {
                                    game.player.getData().bag.addItem(goldSlot.getItem(), -price, false, goldSlot.count);
                                }
                            }
                        } else if (priceType == 1) {
                            game.player.getData().bag.addItem(slot.getItem(), boughtCount, slot.enabled, timeLimitId);
                        } else {
                            game.player.getData().bag.addItem(slot.getItem(), boughtCount, slot.enabled, timeLimitId);
                            game.player.getData().bag.addMoney(-price);
                        }
                        // Clears the busy flag only on this path.
                        game.setBusy(false);
                        break;
                    }
                default:
                    break;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }


	public final InfoCard buildConfirm(int count) {
		InfoCard info = new InfoCard(new StringBuffer().append("传送到此处需要消耗").append(count).append("个飞翔之羽，您是否确认飞行?").toString());
		info.bindPacket(20, 0, ScreenManager.buildSendPt(true, 2, 47, new Object[]{new Integer(1), new Integer(game.flyGuide.sessionId)}));
		info.bindKey(24, "!back");
		info.setAttr("listener", game.player);
		return info;
	}

	public final void switchScene(int index) {
		this.clipY = index;
		switch (this.clipX) {
			case 0 : 
				switch (this.clipY) {
					case 0 :		
						ScreenManager.pushScreen("rState");
						return;
					case 1 :		 
						ScreenManager.pushScreen("rHorse");
						return;
					case 2 :		 
						final ScreenManager screen4 = new ScreenManager("rProp");
						screen4.setAttr("own_pos", new Integer(-1));
						ScreenManager.addScreen(screen4);
						return;
					case 3 :								
						ScreenManager.pushScreen("rDepot");
						return;
					case 4 :		  
						ScreenManager.pushScreen("rTask");
						return;
					case 5 :		
						ScreenManager.pushScreen("rSkill");
						return;
					case 6 :        
						DataBuffer out = new DataBuffer();
						Command2 nm = new Command2((byte)29,(byte)3, game.player.id, 0, out);
						nm.listener = this;
						((GameFrameCanvas)game).wapConnection.send(nm);
						return;
					case 7 :        
						// The order of checks matters. The special-map refusal comes before the
						// party check, and in a party of more than one only the leader may return.
						// Returning copies the saved map, sub-map and area names into the current
						// ones.
						if (RiskScene.isSpecialMap(game.player.mapName)) {
							game.showMessage("新手村不能回城");
							return;
						}
						if (game.player.mover.units.size() > 1) {
							if (game.player.isLeader()) {
								ScreenManager.removeScreenNamed("Menu");
								game.player.mapName = game.player.bindMapName;
								game.player.mapX = game.player.bindMapX;	   
								game.player.mapY = game.player.bindMapY;
							} else {
								game.showMessage("只有队长可以回城");
								return;
							}
						} else {
							ScreenManager.removeScreenNamed("Menu");
							game.player.mapName = game.player.bindMapName;
							game.player.mapX = game.player.bindMapX;
							game.player.mapY = game.player.bindMapY;
						}
						return;
					case 8 :		 
						ScreenManager.pushScreen("rKyeff");
						return;
					default :
						return;
				}
			case 1 :
				switch (this.clipY) {
					case 0 :   
						ScreenManager.pushScreen("sBuy");
						return;
					case 1 :     
						ScreenManager.pushScreen("sVoucher");
						return;
					case 2 :     
						ScreenManager.pushScreen("sQuery");
						return;
					case 3 :   
						accountForm = ScreenManager.createForm("sChange", "转金条");
					    return;
					case 4 :	
					    ScreenManager.pushScreen("sHelp");
						return;
					default :
						return;
				}
			case 2 :
				switch (this.clipY) {
					case 0 :		
						ScreenManager.pushScreen("cMail");
						return;
					case 1 :	
						ScreenManager.pushScreen("sFriends");
						return;
					case 2 :	
						ScreenManager.pushScreen("sBlackName");
						return;
					case 3 :		
						ScreenManager.pushScreen("sGroup");
						return;
					case 4 :		
						ScreenManager.pushScreen("cFC");
						return;
					case 5 :		
						{
							DataBuffer out = new DataBuffer();
							Command2 nm = new Command2((byte)2,(byte)57, game.player.id, 0, out);
							nm.listener = this;
							((GameFrameCanvas)game).wapConnection.send(nm);
						}
 						return;
					case 6 :		
						{
							DataBuffer out = new DataBuffer();
							Command2 nm = new Command2((byte)30,(byte)1, game.player.id, 0, out);
							nm.listener = this;
							((GameFrameCanvas)game).wapConnection.send(nm);
						}
						return;
					case 7 :		
						 accountForm = ScreenManager.createForm("cGm", "联系GM");
					     return;
					default :
						return;
				}
			case 3 :
				// Tab 3 dispatches on attachCounts[clipY], not on the row itself, so which action
				// a row runs depends on the contents of attachCounts.
				switch (this.attachCounts[this.clipY]) {
					case 0 :
						// A null account, an empty account or one starting with "[免]" gets the
						// registration form. The Menu screen is left in place in that case; every
						// other path removes it.
						if (MainCanvas.userAccount == null || MainCanvas.userAccount.startsWith("[免]") || MainCanvas.userAccount.equals("")) {
							accountForm = ScreenManager.createForm("stRstU", "注册");
							return;
						}
						if (GameFrameCanvas.isVipRole()) {
							accountForm = ScreenManager.createForm("stRstP", "修改角色名称");
						}
						ScreenManager.removeScreenNamed("Menu");
						return;
					case 1 :  
						ScreenManager.pushScreen("stMap");
						return;
					case 2 :          
						DataBuffer out = new DataBuffer();
						Command2 nm = new Command2((byte)2,(byte)58, game.player.id, 0, out);
						nm.listener = this;
						((GameFrameCanvas)game).wapConnection.send(nm);
						return;
					case 3 :      
						ScreenManager.pushScreen("cTY");
						return;
					case 4 :		      
						ScreenManager.pushScreen("stSetting");
						return;
					case 5 :		
						this.menu = new ScrollList(labels);
						return;
					case 6 :    
						ScreenManager.pushScreen("sysQuit");
						return;    
				}
		}
	}

	public final void render(Graphics graphics) {
		Graphics g1 = graphics;
		GuildScreen self = this;
		GameFrameCanvas.drawTitledPanel(g1, 5, 5, 225, MAX_ROWS, "");
		for (int tab = 0; tab < tabNames.length; tab++) { 
			int color = tab == self.clipX ? 1 : 0;
			if (color != 0) {
				// Tab labels sit at x = 8 + 28 * (2 * tab + 1), which gives 36, 92, 148 and 204
				// for tabs 0 to 3. The selected tab uses a different colour.
				MainMIDlet.drawText(g1, tabNames[tab], 5 + 2 + (28 * (1 + (tab << 1))) + 1, 5 + self.titleOffset + 2, 17, 0, 16187136); 
			} else {
				MainMIDlet.drawText(g1, tabNames[tab], 5 + 2 + (28 * (1 + (tab << 1))) + 1, 5 + self.titleOffset + 2, 17, 0, 16774102); 
			}
			if (tab == self.clipX) {
				if (tab == tabNames.length - 1)  { 
					// The last tab's frame x is 245 - ROW_LIMIT instead of being derived from the
					// tab index.
					color = 235 - ROW_LIMIT + (1 + 1) * 5;
					self.paintFrame(g1, color, 5 + MAX_ROWS, self.currentMenuTexts[self.clipX].length);
					for (int row = 0; row < self.currentMenuTexts[self.clipX].length; row++) {
						if (row == self.clipY) { 
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), color + 8, 5 + MAX_ROWS + 5 + self.titleOffset + MainMIDlet.lineHeight * row, 20, 0, 16187136); 
						} else {
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), color + 8, 5 + MAX_ROWS + 5 + self.titleOffset + MainMIDlet.lineHeight * row, 20, 0, 16774102); 
						}
					}
				} else {
					color = tab * 57;
					self.paintFrame(g1, 5 + color, 5 + MAX_ROWS, self.currentMenuTexts[self.clipX].length);
					for (int row = 0; row < self.currentMenuTexts[self.clipX].length; row++) {
						if (row == self.clipY) {
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), tab * 60 + 8, 5 + MAX_ROWS + 2 + self.titleOffset + MainMIDlet.lineHeight * row + 2, 20, 0, 16187136); 
						} else {
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), tab * 60 + 8, 5 + MAX_ROWS + 2 + self.titleOffset + MainMIDlet.lineHeight * row + 2, 20, 0, 16774102); 
						}
					}
				}
			}
		}
		if (this.menu != null) {
			this.menu.paint(g1);
		}
	}
	public final void release() {
		this.backButton = null;
		this.friendCursor = null;
		this.detailPanel = null;
		this.game.stopInput();
		ResManager.clearRegistry();
	}
	

	public final boolean onKey(int key) {
		try {
			GuildScreen self = this;
			// While the popup list is open it takes every key and the call always returns true, so
			// tab navigation is frozen until key 16384 clears it.
			if (self.menu != null) {
				switch (key) {
					case 256 :    
					case 8192 :    
					case 8388608 :    
						boolean sub;
						// The second branch is used only when both pendingName and linkRows are
						// set. If either one is null, row 0 sends the request that carries the
						// client id.
						if (self.pendingName == null || self.systemMessages == null) {
							sub = false;
						} else {
							sub = true;
						}
						switch (self.menu.selected) {
							case 0 :	
							    if (!sub) {
									DataBuffer out = new DataBuffer();
									out.output.writeUTF(MainMIDlet.getClientInfo());
									Command2 nm = new Command2((byte)1,(byte)33, self.game.player.id, 0, out);
									nm.listener = self;
									((GameFrameCanvas) self.game).wapConnection.send(nm);
								} else {
									ScreenManager.pushScreen("sysLL");
								}
								break;
							case 1 :    
								ScreenManager.pushScreen("sInvite");
								break;
							case 2 :  
								ScreenManager.pushScreen("sysHelp");
								break;
						}
						break;
					case 16384 :   
						self.menu =null;
						break;
					default:
						self.menu.handleKey(key);
						break;
				}
				return true;
			} else {
				switch (key) {
					case 4 :     
						self.clipY = 0;
						// Left and right wrap over tabs 0..3, matching the four tabs switchScene
						// handles. The row resets to 0 because each tab may have fewer rows than
						// the last one.
						self.clipX = self.clipX > 0 ? self.clipX - 1 : 3;
						break;
					case 32 :      
						self.clipY = 0;
						self.clipX = self.clipX < 3 ? self.clipX + 1 : 0;
						break;
					case 2 :     
						self.clipY =self.clipY > 0 ? self.clipY - 1 : self.currentMenuTexts[self.clipX].length - 1;
						break;
					case 64 :   
						self.clipY = self.clipY < self.currentMenuTexts[self.clipX].length - 1 ? self.clipY + 1 : 0;
						break;
					case 256 :   
					case 8192 :    
						self.switchScene(self.clipY);
						break;
					case 16384 :    
						// Returning false leaves this key unhandled here, so the caller decides
						// what back does.
						return false;
					default:
						// number keys 1..9 pick a menu row directly
						int digit = GameFrameCanvas.lastKey - 48;
						if (digit > 0 && digit <= self.currentMenuTexts[self.clipX].length) {
							self.switchScene(digit - 1);
						}
				}
				return true;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void update() {
	}
	public final void resume() {
		GuildScreen self = this;
		((GameFrameCanvas) self.game).setMenuCommands(new int[]{1, 24});
	}
	private void paintFrame(Graphics g, int x, int y, int rowCount) {
		int width = 6 * MainMIDlet.charWidth;
		// Height adds one pixel per row plus 10 of padding. For example, rowHeight 16 with 4 rows
		// gives 17 * 4 + 10 = 78.
		int height = (this.lineHeight + 1) * rowCount + 10;
		GameFrameCanvas.drawBorderedBox(g, x - 2, y, width, height, GameFrameCanvas.panelColors, 2950917);
		GameFrameCanvas.drawMaskedImage(g, x - 2, y, width, height, "1111", ResManager.uiImages[4]);
		g.setColor(2950917);
		for (int row = 0; row < rowCount; row++) {
			int offset = row * this.lineHeight;
			offset += 1;
			// A separator goes above every row except the first. Anchor 17 is HCENTER|TOP, so it
			// is centred three character widths in.
			if (row != 0) {
				g.drawImage(ResManager.uiImages[24], x - 2 + 3 * MainMIDlet.charWidth, y + offset + 5, 17);
			}
		}
	}
	public final void onEnter(int mode) {
		GuildScreen self = this;
		// Resets selection and packet state on every entry so nothing carries over from a previous
		// visit.
		self.active = false;
		self.lastIndex = -1;
		self.currentPacket = null;
		self.pendingPacket = null;
		self.active2 = false;
		self.selectedIndex = 0;
		HeroView player = self.game.player;
		player.openMenu(mode);
		// Warns only when the bag capacity is exactly 40 and fewer than 6 slots are free. For
		// example, 35 items in 40 leaves 5 free. The static flag limits this to once per run, not
		// once per entry.
		if (player.getInventory().reserve - player.getInventory().bag.getEntryCount() < 6 && player.getInventory().reserve == 40 && bagWarningShown == false) {
			bagWarningShown = true;
			InfoCard infoCard = new InfoCard("扩充包裹容量", "您的包裹容量快要达到上限，达到上限后将无法获得物品，请点击左键进入商城购买乾坤袋扩充您的包裹容量上限");
			infoCard.bindScript(1, "addScrn(sBuy,江湖锦囊)");
			infoCard.bindKey(24, "!back");
			MainCanvas.showAlert(infoCard);
		}
		menuShown = true;
	}
	public final void onExit() {
		GuildScreen self = this;
		self.messageBox = null;
		// menuShown is static, so it tracks whether any instance is currently entered.
		menuShown = false;
	}
	private void equipOrSwap(SlotState item, int slotPos) {
		HeroView player = this.game.player;
		if (player.getInventory().getBuilding(slotPos) == null) {
			player.equipItem(item, slotPos);
		} else {
			player.replaceEquipment(slotPos, true);
		}
	}


	public final void equip(SlotState item, int pos) {
		pending = item;
		new StringBuffer().append("equip装备:").append(((Equipment) item.getOwner()).name).append(",").append(pos).toString();
		// Positions not listed here, such as 11, fall through and do nothing.
		switch (pos) {
			case 0 :   
			case 1 :  
			case 2 :   
			case 3 :  
			case 4 :     
			case 5 :   
			case 7 :    
			case 9 :    
			case 10 :    
				this.equipOrSwap(item, pos);
				break;
			// The left hand is refused only when slot 7 holds an item whose attribute 5 equals 8.
			// Any other item in slot 7 allows equipping.
			case 6 :    
				final HeroView player = this.game.player;
				if (player.getInventory().getBuilding(7) == null) {
					this.equipOrSwap(item, 6);   				
				} else if (player.getInventory().getBuilding(7).getStat(5) == 8) {  	
					this.game.showMessage("您已装备了双手武器,不能再在左手装备装备!");
					break;  
				} else {  
					this.equipOrSwap(item, 6);
				}					
				break;
			case 8 :	  
				// Position 8 equips into slot 7 and is refused while slot 6 holds anything.
				// Together with case 6, this keeps slot 6 and such an item from being worn at
				// once.
				final HeroView player3 = this.game.player;
				if (player3.getInventory().getBuilding(6) != null)
				{				   
					this.game.showMessage("您必须卸下左手上的装备才能装备双手武器");
					break;
				}
				else
				{	  
				    this.equipOrSwap(item, 7);
					break;
				}

		}
	}


    // bag screen key handling: item action menus, quantity prompts and gem inlaying
    /**
     * A key goes to the first active state in this order: comparison dialog, socket choice,
     * gem/equipment pairing, discard quantity, warehouse quantity, item action menu, then the bag
     * itself. Every state consumes the key and returns true. Only 16384 in the bag with no menu
     * open returns false, leaving it to the caller.
     */
    public final boolean handleKey3(int iKeyCode)
    {
        try {
        if (dialog != null)
        {
            switch (iKeyCode)
            {
            case 8192:
            case 16384:
                // While the dialog is open it takes every key: 8192 and 16384 close it, and other
                // keys go to the dialog.
                dialog = null;
                break;
            default:
                dialog.handleKey(iKeyCode);
                break;
            }
            return true;
        }
        // choosing the socket of the equipment to put the gem into
        if (active2)
        {
            switch (iKeyCode)
            {
            case 4:
               if(selectedIndex>0)selectedIndex--;
                break;

            case 32:
              // Keeps selectedIndex within 0..countSkills()-1 of the chosen equipment; line 79
              // keeps it at 0 or above.
              if(selectedIndex<((Equipment)currentPacket.getOwner()).countSkills()-1)selectedIndex++;
                break;

            default:
                break;
            case 256:
            case 8192:
                // An occupied socket is confirmed through a card carrying the gem, the equipment
                // and the socket index. Returning here leaves active2 and both slots set. An empty
                // socket is filled at once and the state is reset.
                if (((Equipment)currentPacket.getOwner()).skills[selectedIndex] > 0)
                {
                    InfoCard messageCard;
                    (messageCard = new InfoCard("是否确定进行宝石替换")).addCommand(4, "sDis");
                    messageCard.setBackCommand(25, "!back");
                    messageCard.setAttr("choose_besetstone", pendingPacket);
                    messageCard.setAttr("choose_beseteq", currentPacket);
                    messageCard.setAttr("beset_pos", new Integer(selectedIndex));
                    MainCanvas.showAlert(messageCard);
                    return true;
                }
                //替换宝石
                this.game.player.swapEquip(pendingPacket, currentPacket, selectedIndex);
                this.active2 = false;
                currentPacket = null;
                pendingPacket = null;
                selectedIndex = 0;
                break;
            case 16384:
                this.active2 = false;
                currentPacket = null;
                pendingPacket= null;
                break;
            }
            return true;
        }
        // one half of the gem/equipment pair is chosen, the other is picked from the bag
        if (currentPacket != null || pendingPacket != null)
        {
            switch (iKeyCode)
            {
            case 256:
            case 8192:
                // currentPacket is null when the gem was chosen first (line 449), so the selection
                // now is the equipment. Otherwise the equipment came first and the selection is
                // the gem.
                if (currentPacket == null) {
                    currentPacket = game.player.getSelected();//可能是装备
                    game.player.openMenu(-1);
                    game.player.listEmpty=1;
                    for (int i=0;i<game.player.rightItems.size();i++) {
                        SlotState st=(SlotState)game.player.rightItems.elementAt(i);
                        // There is no break, so the last entry whose owner id matches the chosen
                        // equipment wins. With no match the cursor keeps its value.
                        if (st.getOwner().id==currentPacket.getOwner().id) {
                            game.player.cursor=i;
                        }

                    }
                    // Rounds the cursor down to a multiple of 4 for the scroll position; for
                    // example, cursor 10 gives 8.
                    game.player.scrollRight=(game.player.cursor/4)<<2;

                    //pendingPacket 是宝石
                }  else {
                   pendingPacket=game.player.getSelected() ;//是宝石
                    game.player.openMenu(-1);
                    game.player.listEmpty=1;
                    // lastIndex was saved when the equipment was chosen first (line 458), so the
                    // bag returns to that equipment after the gem is picked.
                    game.player.cursor=lastIndex;
                    game.player.scrollRight=(game.player.cursor/4)<<2;
                }
                Equipment beseteq=(Equipment)currentPacket.getOwner();
                // preselect the first empty socket
                for(int b=0;b<beseteq.countSkills();b++){
                    if (beseteq.skills[b]==-1) {
                       selectedIndex=b;
                       break;

                    }


                }
                active2=true;
                break;
            case 16384:
                currentPacket = null;
                pendingPacket = null;
                // Cancelling drops both halves and the saved cursor.
                lastIndex=-1;
                this.game.player.openMenu(-1);
                break;
            default:
                this.game.player.handleKey(iKeyCode);
            }
            return true;
        }


        if (this.active)
            switch (iKeyCode)
            {
            case 256:
            case 8192:
                SlotState selected;
                Sprite2 owner = (
                                    selected = this.game.player.getSelected()
                                ).getOwner();
                // The typed quantity must not exceed what the bag holds of this slot and must be
                // nonzero. Either failure breaks out with active still true, so the prompt stays
                // open.
                if (this.game.inputValue > this.game.player.state.bag.getCount(selected))
                {
                    this.game.showMessage("数量已经超过您包裹中的数量");
                    break;
                }
                 if (this.game.inputValue == 0) {

                    this.game.showMessage("请输入您需要丢弃的物品数量");
                    break;
                }

                this.active = false;
                // Skills use the measure word 本, everything else 件.
                InfoCard messageCard = new InfoCard(new StringBuffer().append("您确认要将这\u226eCfb8cff").append(this.game.inputValue).append("\u226fC").append(owner instanceof Skill?"本":"件").append(owner.name).append("全部丢弃吗？").toString());
                // Each owner type gets its own send command. Equipment sends bound flag, id,
                // quantity and slot count; cards and skills send name, quantity and slot count.
                // Any other owner type gets a card with only the back command.
                if (owner instanceof Equipment) {
                       messageCard.addCommand(1,
                                       ScreenManager.buildSendPt(true, 4, 14, new Object[] {
                                new Integer(selected.enabled?1:0),
                                new Integer(owner.id),
                                new Integer(this.game.inputValue),
                                new Integer(selected.count)
                            }));
                 } else if (owner instanceof Card) {
                     messageCard.addCommand(1,
                             ScreenManager.buildSendPt(true, 5, 2, new Object[] {
                                              owner.name ,
                                              new Integer(this.game.inputValue),
                                new Integer(selected.count)
                            }));
                 } else if (owner instanceof Skill) {
                     messageCard.addCommand(1,
                             ScreenManager.buildSendPt(true, 6, 2, new Object[] {
                                owner.name,
                                              new Integer(this.game.inputValue),
                                new Integer(selected.count)
                            }));
             }
                messageCard.setBackCommand(24, "!back");
                messageCard.setAttr("listener", this.game.player);
                MainCanvas.showAlert(messageCard);

                       this.game.stopInput();
                       active = false;
                       game.setInputVisible(false);
                break;

            case 16384:
                this.game.setInputVisible(false);
                active = false;
                break;
            default:
                this.game.handleInputKey(iKeyCode);
                break;
            }
        else if (this.locked) {
            switch (iKeyCode)
            {
            case 256:
            case 8192:
                SlotState selected = this.game.player.getSelected();
                if (this.game.inputValue > this.game.player.state.bag.getCount(selected))
                {
                    this.game.showMessage("数量已经超过您包裹中的数量");
                    break;
                }
                else if (this.game.inputValue == 0) {
                    this.game.showMessage("请输入您需要放入仓库的物品数量");
                    break;
                }
                int count = this.game.inputValue;

                SlotState slotState= this.game.player.getSelected();
                DataBuffer temp = new DataBuffer();
                // Five ints are written in this order: asset id, kind, count, bound flag, slot
                // count. The single-item deposit at line 523 writes the same layout with count 1,
                // so keep both in step.
                temp.output.writeInt(slotState.getOwner().id);//<id>所操作的特定格子对应的asset ID
                temp.output.writeInt(slotState.getOwner().getKind() );
                temp.output.writeInt(count);  // <count> 要操作的asset数量
                temp.output.writeInt(slotState.enabled?1:0);
                temp.output.writeInt(slotState.count);
                Command2 m_this;
                ( m_this = new Command2((byte) 31, (byte) 6, this.game.player.id, 0, temp)).listener = this;
                ((GameFrameCanvas)this.game).wapConnection.send((Command2)m_this);
                m_this.setArgs(new Object[]{slotState,new Integer(count)});

                this.locked = false;
                this.game.stopInput();
                game.setInputVisible(false);
                new StringBuffer().append("__").append(slotState.getOwner().name).append("_").append(count).append("_").append(slotState.enabled).append("_").append(slotState.count).toString();
                break;
            case 16384:
                this.game.setInputVisible(false);
                locked = false;
                break;
            default:
                this.game.handleInputKey(iKeyCode);
                break;
            }
        }
        else if (this.menu2 != null)
        {
            switch (iKeyCode)
            {
            case 256:
            case 8192:
            case 8388608:
                if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[0]))
                {
                    Card card = (Card) this.game.player.getSelected().getOwner();
                    if (!this.game.player.getRole().canRecruit(card))
                    {
                        this.game.showMessage("这个道具不能使用或者您的等级还不能使用它");
                    }
                    else if (!((RiskScene)this.game.tabs[0]).canTrade)
                    {
                        this.game.showMessage("此场景不能使用道具");
                    }
                    else {
                         this.game.player.useItem(this.game.player.getSelected());
                    }
                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[1]))
                {
                    Equipment equip =(Equipment)this.game.player.getSelected().getOwner();
                    Role role = (Role) this.game.player.state;
                    // Stat 1 is compared with attribute 0, the level used by the other level
                    // checks here.
                    boolean levelOk = equip.getStat(1)<=role.getAttribute(0);

                    if (!levelOk)
                    {
                        this.game.showMessage("您的等级不够!");
                        this.menu2 = null;

                    }
                    else
                    {
                        Role userRole = this.game.player.getRole();
                       int role_grade = userRole.morale;
                        // jobFlags holds one character per morale value; '1' lets that class wear
                        // the item.
                        boolean morOk = equip.jobFlags[role_grade]=='1'?true:false;

                        if (!morOk)
                        {
                            this.game.showMessage("您不能装备这件武器");
                            this.menu2 = null;
                        }
                        else
                            if (equip.getStat(5) == -1) {
                                if (equip.getStat(2)==-2) {        //宝石
                                    this.game.showMessage("宝石不能装备");
                                } else {
                                    this.game.showMessage("此装备不能装备");
                                }
                                this.menu2 = null;

                        }
                        else
                        {
                            int indexPart;
                            int type = ( (Equipment) this.game.player.getSelected().getOwner()).getStat(5);
                            // Parts 11, 12 and 13 are not equipped here. The item is kept in
                            // currentItem and scene 1 takes over.
                            if (
                                (type != 11 && type != 12 && type != 13)
                            )
                            {
                                // In equip mode 2 with the shared menu open, the target part comes
                                // from the chosen slot rather than from the item's own part.
                                if (this.game.player.tab == 2 && sharedMenu != null) {
                                    indexPart = HeroView.slotTypes[this.game.player.selectedSlot];
                                }else {
                                    indexPart=equip.getStat(5);
                                }
                                // unbound equipment becomes bound when worn: ask first
                                if (this.game.player.getSelected().enabled==false) {
                                    InfoCard messageCard;
                                    (messageCard = new InfoCard("您穿上这件装备将会对这件装备绑定,是否装备?")).addOption(1, 0, "eBand");
                                    messageCard.setBackCommand(25,"!back");
                                    messageCard.setAttr("item",this.game.player.getSelected());
                                    messageCard.setAttr("menuObject",this);
                                   messageCard.setAttr("indexPart",new Integer(indexPart));

                                    MainCanvas.showAlert(messageCard);
                                    // Returning here skips line 546, so menu2 stays set while the
                                    // bind card is shown. The card carries the item, this screen
                                    // and the target part.
                                    return true;
                                }
                                this.equip(this.game.player.getSelected(),indexPart);
                            }
                            else
                            {
                                currentItem = this.game.player.getSelected();
                                this.switchScene(1);
                            }
                        }
                    }
                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[2]))
                {
                    this.active = true;
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    int j = this.game.player.getSelected().index;
                    // The prompt starts at the slot's quantity capped at 99, the same 99 passed to
                    // setInputLayout.
                    this.game.inputValue = j > 99 ? 99 : j;
                    game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160 - MainMIDlet.fontHeight, 99);

                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[3]))
                {
                    Skill skill = (Skill) this.game.player.getSelected().getOwner();
                    // Skills of type 2 also check requiredLevel, and every skill checks stats[0]
                    // against the level.
                    if (skill.skillType == 2 && skill.requiredLevel > this.game.player.state.getAttribute(0))
                    {
                        this.game.showMessage("您的等级不够！");
                    }
                    else
                    {
                        int i1 = 0;
                        if (skill.stats[i1] > this.game.player.state.getAttribute(0))
                        {
                            this.game.showMessage("您的等级不够！");
                        }
                        else
                        {
                            if (this.game.player.getRole().hasSkill(skill))
                            {
                                this.game.showMessage("您已学了这个技能");
                            }
                            else
                            {
                                i1 = 2;
                                // Bit grade of stats[2] must be set for the faction check. For
                                // example, stats[2] = 5 (binary 101) lets grades 0 and 2 learn the
                                // skill and rejects grade 1. Line 406 runs the same test with
                                // morale against stats[1].
                                int j = (skill.stats[i1] >> this.game.player.getRole().grade) & 0x1;
                                if (j != 1)
                                {
                                    this.game.showMessage("您不能学习其他势力的技能");
                                }
                                else
                                {
                                    i1 = 1;
                                    j = (skill.stats[i1] >> this.game.player.getRole().morale) & 0x1;
                                    if (j != 1)
                                    {
                                        this.game.showMessage("您的职业不能学习这个技能");
                                    }
                                    else
                                    {
                                        DataBuffer temp = new DataBuffer();
                                        temp.output.writeInt(skill.id);
                                        Command2 m_this;
                                        ( m_this = new Command2((byte) 6, (byte) 3, this.game.player.id, 0, temp)).ready =false;
                                        m_this.listener = this;
                                        ((GameFrameCanvas)this.game).wapConnection.send((Command2) m_this);
                                    }
                                }
                            }
                        }
                    }
                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[4]))
                {  // open an inlay socket
                    int t=( (Equipment) this.game.player.getSelected().getOwner()).getStat(2);
                    if(t==-2) {
                        this.game.showMessage("宝石不能开孔");
                    } else {
                        InfoCard messageCard;
                        (messageCard = new InfoCard("您是否要给这件装备开镶嵌孔")) .addOption(4, 0, "eOpen");
                        messageCard.setBackCommand(25,"!back");
                        SlotState selectedSlot = this.game.player.getSelected();
                        messageCard.setAttr("items", selectedSlot);
                        messageCard.setAttr("listener", this);
                        messageCard.setAttr("parame", selectedSlot);
                        MainCanvas.showAlert(messageCard);
                    }
                }

                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[5]))
                {
                    Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                    int t=equipment.getStat(2);
                    if (t==-2) {  //宝石
                        this.game.showMessage("请选择您想把这个宝石镶嵌到哪个装备");
                        // A gem chosen first sets lastIndex to 0 and opens menu -9 to pick the
                        // equipment. The pairing branch above then runs with currentPacket null.
                        lastIndex=0;
                        pendingPacket=this.game.player.getSelected();
                        game.player.openMenu(-9);
                    } else {
                          // Equipment without sockets stops here. Returning skips line 546, so
                          // menu2 stays open.
                          if (equipment.skills==null || equipment.countSkills()==0){
                            this.game.showMessage("这件装备不能镶嵌");
                            return true;
                          }
                              this.game.showMessage("请选择您要在这件装备上镶嵌哪个宝石");
                                // The cursor is saved so the bag can return to this equipment once
                                // the gem is picked.
                                lastIndex=game.player.cursor;
                              currentPacket=this.game.player.getSelected();
                          game.player.openMenu(-8);
                    }

                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[6]))
                {
                    // compare with the equipment worn in the same part
                    Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                    // Label 6 is offered only when something is worn in this part (lines 580, 589,
                    // 603, 613), so currentEquip is not null when reached from those menus.
                    Equipment currentEquip = this.game.player.getRole().getBuilding(equipment.getStat(5));
                    StringBuffer tips = compareItems(currentEquip, equipment);
                    dialog = new RichTextView(tips.toString(),
                                              MainMIDlet.font, 126, 145);
                    dialog.setOrigin(60, 88);
                    dialog.setColor(0xFFF3D6);
                    GameFrameCanvas.frameCounter = 0;

                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[7])) {
                       SlotState selectedSlot = this.game.player.getSelected();
                       int typeId=-1;
                        // The menus offer labels 7 and 8 only for equipment and cards, so typeId
                        // -1 does not come from them.
                        if (selectedSlot.getOwner() instanceof Equipment) {
                             typeId=0;
                        } else if (selectedSlot.getOwner() instanceof Card) {
                            typeId=1;
                        }


                       sendItemRequest(typeId,selectedSlot.getOwner().id, selectedSlot.count,0,   selectedSlot.getOwner() );

                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[8])) {
                    SlotState selectedSlot = this.game.player.getSelected();
                    int typeId=-1;
                    if (selectedSlot.getOwner() instanceof Equipment) {
                        typeId=0;
                    } else if (selectedSlot.getOwner() instanceof Card) {
                        typeId=1;
                    }
                       int assetId=selectedSlot.getOwner().id;
                    int vipFlag=selectedSlot.enabled?1:0;
                    int count =  selectedSlot.count;
                    new StringBuffer().append("是否续费:").append(typeId).append(",").append(assetId).append(",").append(count).append(",").append(vipFlag).toString();
                    InfoCard   messageCard = new InfoCard("是否续费");
                   String sendCmd= ScreenManager.buildSendPt(false, 2, 53, new Object[] {
                            new Integer(typeId),
                            new Integer(assetId),
                            new Integer(vipFlag),
                        new Integer(count),
                          new Integer(0)
                    });
                    messageCard.addCommand(4, sendCmd);
                    // This command has the same fields as the confirm command except the last
                    // value. Confirm carries 0 and the back command carries 1, so the back command
                    // is also a request.
                    String sendCmd2= ScreenManager.buildSendPt(false, 2, 53, new Object[] {
                            new Integer(typeId),
                            new Integer(assetId),
                            new Integer(vipFlag),
                            new Integer(count),
                            new Integer(1)
                    });
                    messageCard.setBackCommand(25, sendCmd2);
                    messageCard.setAttr("listener", this);
                    MainCanvas.showAlert(messageCard);
                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[9])) {
                    SlotState slotState= this.game.player.getSelected();
                    if (slotState!=null) {
                       // a single item is sent at once, otherwise ask for the quantity
                       if (slotState.index==1) {
                            DataBuffer temp = new DataBuffer();
                              temp.output.writeInt(slotState.getOwner().id);//<id>所操作的特定格子对应的asset ID
                               temp.output.writeInt(slotState.getOwner().getKind() );
                               temp.output.writeInt(1);  // <count> 要操作的asset数量
                               temp.output.writeInt(slotState.enabled?1:0);
                           temp.output.writeInt(slotState.count);
                           Command2 m_this;
                           ( m_this = new Command2((byte) 31, (byte) 6, this.game.player.id, 0, temp)).listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)m_this);
                           m_this.setArgs(new Object[]{slotState,new Integer(1)});


                       }else {
                            this.game.startInput();
                            this.game.setInputLabel("数量:");
                            this.game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160 - MainMIDlet.fontHeight, slotState.index);
                            this.game.setInputVisible(true);
                            this.game.inputValue = slotState.index;
                            this.game.inputWidth = 70+(MainMIDlet.padding<<1);
                            // locked sends the following keys to the warehouse deposit branch.
                            locked = true;
                       }
                    }
                }
                // Every handled label closes the menu, except the paths that return early.
                menu2 = null;
                break;

            case 16384:
                menu2 = null;
                break;
            default:
                menu2.handleKey(iKeyCode);
                break;

            }
        }
        else
            switch (iKeyCode) {
            case 256:
            case 8192:
            case 8388608:
                // build the action menu for the selected item
                if (this.game.player.getSelected() != null)
                {
                    new StringBuffer().append("选择装备的时间:").append(this.game.player.getSelected().getOwner().name).append(",").append(this.game.player.getSelected().count).toString();
                    if (this.game.player.getSelected().getOwner() instanceof Equipment)
                    {
                        if (this.game.player.mode == -1)
                        {
                            Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                                         int t=equipment.getStat(5);
                                // Parts 11 to 13 get only labels 1, 2 and 9, whatever the count or
                                // worn state.
                                if  (t==11||t==12||t==13) {
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1],menuLabels[2],menuLabels[9]});
                                    return true;
                                }

                            // A positive count adds labels 7 and 8. Label 6 is added only for
                            // non-gems with something already worn in the same part.
                            if (this.game.player.getSelected().count > 0) {
                                if (equipment.getStat(2)==-2 ||
                                    this.game.player.getRole().getBuilding(equipment.getStat(5)) == null)
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5], menuLabels[7],menuLabels[8],menuLabels[9]});
                                else
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5], menuLabels[6], menuLabels[7],menuLabels[8],menuLabels[9]});
                            }
                            else {
                                if (equipment.getStat(2)==-2 ||
                                    this.game.player.getRole().getBuilding(equipment.getStat(5)) == null)
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5],menuLabels[9]});
                                else
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5], menuLabels[6],menuLabels[9]});
                            }
                        }
                        else
                        {
                            // Outside mode -1 the menu never has labels 2, 4 or 5.
                            Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                            int due= equipment.getStat(5);
                            if (this.game.player.getSelected().count > 0) {
                                if ( this.game.player.getRole().getBuilding(due) == null)
                                 {
                                    this.menu2 = new ScrollList(new String[]
                                    {menuLabels[1], menuLabels[7],menuLabels[8],menuLabels[9]});
                                } else {
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[6], menuLabels[7], menuLabels[8], menuLabels[9]});
                                }
                            }
                            else {
                                if (this.game.player.getRole().getBuilding(due) == null)
                                 {
                                    this.menu2 = new ScrollList(new String[]
                                    {menuLabels[1], menuLabels[9]});
                                } else {
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[6],menuLabels[9]});
                                }
                            }

                        }


                    }
                    else if (this.game.player.getSelected().getOwner() instanceof Card)
                    {
                        // Cards always get labels 0, 2 and 9, plus labels 7 and 8 when count is
                        // positive.
                        if (this.game.player.getSelected().count > 0) {
                            this.menu2 = new ScrollList(new String[]
                                                        {menuLabels[0], menuLabels[2],menuLabels[7],menuLabels[8],menuLabels[9]});
                        } else
                        this.menu2 = new ScrollList(new String[]
                                                    {menuLabels[0],menuLabels[2],menuLabels[9]});
                                    }
                    else if (this.game.player.getSelected().getOwner() instanceof Skill) {
                        this.menu2 = new ScrollList(new String[]
                                                    {menuLabels[3],menuLabels[2],menuLabels[9]});
                    }
                }
                break;

            case 16384:
                // Back clears the shared menu and is reported as unhandled either way.
                if (sharedMenu != null) {
                    sharedMenu = null;
                    return false;
                }
                return false;

            case 524288:
            case 2097152:
            case 33554432:
            case 134217728:
                Sprite2 owner;
                // A shortcut is bound only for a non-skill owner of kind 1 that ShopScreen.isBound
                // does not report.
                if ( (owner = this.game.player.getSelected().getOwner()) != null && owner.getKind() == 1 && !(owner instanceof Skill)
                    && !ShopScreen.isBound(this.game.player.getSelected())) {
                    MainMIDlet.canvas.bindShortcut(iKeyCode, (owner).name, owner.getKind());
                }

                break;
            default:
                this.game.player.handleKey(iKeyCode);
                break;
            }


        return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * Draws the bag view, the equipment-slot action menus, the scrolling message box and the mount
     * stable, and routes their keys. Several fields are static (sharedMenu, menuShown, horsePanel,
     * attributeIndex, amount, frameIndices), so every instance shares them and a reset on one clears
     * the others.
     */
    public final StringBuffer compareItems(Equipment item1, Equipment item2) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("名称:").append(item1.name).append("-->").append(item2.name).append("\n");
        buffer.append("等级:").append(new StringBuffer().append(item1.stats[1]).append("级").toString()).append("-->").append(new StringBuffer().append(item2.stats[1]).append("级").toString()).append("\n");
        // getStat(3) must be a valid index into colorNames for both items.
        buffer.append("品质:").append(GameDataTables.colorNames[item1.getStat(3)]).append("-->").append(GameDataTables.colorNames[item2.getStat(3)]).append("\n");
        int minAttack1 = item1.getStat(8);
        int minAttack2 = item2.getStat(8);
        // A row appears when either item has a non-zero value, so a stat only one side has is
        // still compared against 0.
        if (minAttack1 != 0 || minAttack2 != 0) {
            buffer.append("最小攻击力:");
            appendCompareLine(buffer, minAttack1, minAttack2);
        }
        int maxAttack1 = item1.getStat(9);
        int maxAttack2 = item2.getStat(9);
        if (maxAttack1 != 0 || maxAttack2 != 0) {
            buffer.append("最大攻击力:");
            appendCompareLine(buffer, maxAttack1, maxAttack2);
        }
        int length = Equipment.bonusIds.length;
        // bonusSlots is indexed with the same i as bonusIds, so it must be at least as long as
        // bonusIds.
        for (int i = 0; i < length; i++) {
            int bonus1 = item1.getStat(Equipment.bonusSlots[i]);
            int bonus2 = item2.getStat(Equipment.bonusSlots[i]);

            if (bonus1 == 0 && bonus2 == 0) continue;

            buffer.append(GameDataTables.attributeNames[Equipment.bonusIds[i]]);

            // attributes 11, 12 and 13 are shown as percentages
            if (Equipment.bonusIds[i] == 11
                    || Equipment.bonusIds[i] == 12
                    || Equipment.bonusIds[i] == 13) {
                buffer.append(RichTextView.openTags[3] + compareColor(bonus1, bonus2))
                        .append(MainMIDlet.formatDecimal(bonus1, 100, 2) + "%")
                        .append(RichTextView.closeTags[3])
                        .append("-->")
                        .append(RichTextView.openTags[3] + compareColor(bonus2, bonus1))
                        .append(MainMIDlet.formatDecimal(bonus2, 100, 2) + "%")
                        .append(RichTextView.closeTags[3])
                        .append("\n");
            } else {
                appendCompareLine(buffer, bonus1, bonus2);
            }
        }
        return buffer;
    }

    private void appendCompareLine(StringBuffer buffer, int value, int other) {
        buffer.append(new StringBuffer().append(RichTextView.openTags[3]).append(compareColor(value, other)).toString()).append(value).append(RichTextView.closeTags[3]).append("-->").append(new StringBuffer().append(RichTextView.openTags[3]).append(compareColor(other, value)).toString()).append(other).append(RichTextView.closeTags[3]).append("\n");
    }

    /**
     * The side that is lower than the other gets "00ff00", the higher side gets "ff0000", and
     * equal values get "835e08". Callers pass the pair in both orders. For example, 5 against 8
     * shows 5 in 00ff00 and 8 in ff0000.
     */
    private static String compareColor(int value, int other) {
        if (value < other) {
            return "00ff00";
        }
        if (value > other) {
            return "ff0000";
        }
        return "835e08";
    }

    public final void paintBag(Graphics graphics) {
        this.game.player.drawMessage(graphics, "物品栏");
        graphics.setColor(0xfff3d6);
        graphics.drawString(new StringBuffer().append("容量:").append(this.game.player.getPlayerData().bag.getEntryCount()).append("/").append(this.game.player.getPlayerData().reserve).toString(), 23, 165 - (MainMIDlet.unit << 1), 20);
        MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + 2, ResManager.faceImages[23], this.game.player.getPlayerData().bag.money, 0);
        MainCanvas.drawImageCountWithBar(graphics, 131, MainCanvas.layoutC + 2, ResManager.faceImages[22], this.game.player.getPlayerData().gold, 0);
        // The box is drawn only until scrollY passes totalHeight. Each paint advances it by one
        // pixel, so text scrolls through and then stops drawing.
        if (menuShown && messageBox != null && messageBox.scrollY <= messageBox.totalHeight) {
            if (MainCanvas.chatBackground != null) {
                // Stacks one background strip per visible chat row, each unit high, upward from y
                // = 298.
                for (int i = GameFrameCanvas.settingValues[2][0]; i > 0; i--) {
                    MainCanvas.chatBackground.draw(graphics, 0, 298 - i * MainMIDlet.unit, 20);
                }
            }
            messageBox.paint(graphics);
            messageBox.scrollY++;
        }
        // An open dialog is painted alone; everything below in this method is skipped.
        if (dialog != null) {
            GameFrameCanvas.drawImagePanel(graphics, 50, 80, 140, 160, ResManager.uiImages[4], "11");
            dialog.paint(graphics);
            GameFrameCanvas.updatePanel(dialog);
            return;
        }
        if (active2) {
            if (((MainMIDlet.flags >> 2) & 1) == 1) {
                // Icon x depends on the skill count. With 1 skill it sits at 63. With 2 it is 53 +
                // 20 * selectedIndex, e.g. index 1 is 73. With 3 it is 51 + 12 * selectedIndex,
                // e.g. index 2 is 75. Other counts draw nothing.
                switch (((Equipment) this.currentPacket.getOwner()).skills.length) {
                    case 1:
                        Equipment.skillIconFont.drawSkillIcon(graphics, 0, 63, 75);
                        return;
                    case 2:
                        Equipment.skillIconFont.drawSkillIcon(graphics, 0, selectedIndex * 20 + 53, 75);
                        return;
                    case 3:
                        Equipment.skillIconFont.drawSkillIcon(graphics, 0, selectedIndex * 12 + 51, 75);
                }
            }
            return;
        }
        // Either pending packet suppresses the menu and the input line.
        if (currentPacket != null) {
            return;
        }
        if (pendingPacket != null) {
            return;
        }
        if (menu2 != null) {
            menu2.paint(graphics);
        }
        if (this.active || this.locked) {
            this.game.drawInput(graphics);
        }
    }

    /**
     * Does nothing unless menuShown is set. An empty message creates no box, but it is appended
     * when a box already exists.
     */
    public final void addMessage(String message) {
        if (menuShown) {
            if (messageBox == null) {
                if (!"".equals(message)) {
                    messageBox = MainCanvas.createRichText(new StringBuffer(message).append("\n").toString(), 0, MainCanvas.chatBottomY, 240, GameFrameCanvas.settingValues[2][0] * MainMIDlet.unit, 36);
                    messageBox.relayout();
                }
                return;
            }
            // The scroll offset used below is the box's visible height, the same rows * unit value
            // given at creation.
            int i = MainMIDlet.unit * GameFrameCanvas.settingValues[2][0];
            // While the current text is still scrolling, new messages are queued after it on a new
            // line. Otherwise the text is replaced and starts one full box height below view, then
            // scrolls up.
            if (messageBox.scrollY <= messageBox.totalHeight) {
                messageBox.setText(new String(new StringBuffer().append(String.valueOf(messageBox.text)).append("\n").append(message).toString()));
                messageBox.relayout();
                return;
            } else {
                messageBox.setText(message);
                messageBox.relayout();
                messageBox.setScrollY(-i);
                return;
            }
        }
    }

    public final void resetSelection() {
        sharedMenu = null;
        this.game.player.setFocus(0);
        inventoryOpen = false;
        this.game.player.choiceTitles = null;
        this.game.player.choiceTexts = null;
        this.game.player.listEntries = null;
        this.game.player.listMenu = null;
        dialog2 = null;
        promptTarget = "";
    }

    public final void clearSelection() {
        sharedMenu = null;
        inventoryOpen = false;
        promptTarget = "";
        this.game.player.choiceTitles = null;
        this.game.player.choiceTexts = null;
        this.game.player.listEntries = null;
        this.game.player.listMenu = null;
        dialog2 = null;
        this.game.player.setFocus(0);
    }

    /**
     * Pushes a confirm card only when points are pending, and reports whether it did. The confirm
     * flag is not read.
     */
    public final boolean promptAddPoints(boolean confirm) {
        if (this.game.player.getSpentPoints() != 0) {
            ScreenManager form;
            (form = new InfoCard("您分配了点数，是否确认加点")).setEntry(1, "addPt");
            form.setAltEntry(24, "addPtc");
            form.setAttr("listener", this.game.player);
            ScreenManager.addScreen(form);
            return true;
        }
        return false;
    }

    /**
     * Open layers are checked top-down: inventory preview, confirm box, info card, then list menu
     * and action menu. Each open layer consumes every key and returns true, so nothing underneath
     * reacts until it closes. Closing a layer restores the menu commands {21, 24, 40}.
     */
    public final boolean handleKey4(int i) {
        // checked IO errors from the request helpers are passed on unchecked
        try {
            if (inventoryOpen) {
                switch (i) {
                    case 8192:
                    case 16384:
                        inventoryOpen = false;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{
                            21, 24, 40
                        });
                        break;
                }
                return true;
            }
            if (confirmBox != null) {
                switch (i) {
                    case 8192:
                    case 16384:
                        confirmBox = null;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{
                            21, 24, 40
                        });
                        break;
                }
                return true;
            }
            if (dialog2 != null) {
                switch (i) {
                    case 256:
                    case 8192:
                        if (promptTarget.equals("")) {
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                21, 24, 40
                            });
                            dialog2 = null;
                        } else {
                            dialog2.onKey(i);
                            ScreenManager.removeScreenNamed("rState");
                        }
                        break;
                    case 16384:
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{
                            21, 24, 40
                        });
                        dialog2 = null;
                        break;
                    default:
                        dialog2.onKey(i);
                        break;
                }
                return true;
            }
            if (this.game.player.tab == 2) {
                if (this.game.player.listMenu != null) {
                    switch (i) {
                        case 2:
                        case 64:
                            this.game.player.listMenu.handleKey(i);
                            // Keeps the scrollbar text in step with the new selection after moving
                            // up or down.
                            this.game.player.listMenu.getScrollbar().setText(this.game.player.choiceTexts[this.game.player.listMenu.selected]);
                            break;
                        case 256:
                        case 8192:
                            int rawHeight;
                            // The panel height is rounded down to a whole number of text rows. For
                            // example, with unit 18: 320 - 126 - 20 = 174, and 174 is not a
                            // multiple of 18, so the height becomes 9 * 18 = 162. With unit 20 the
                            // raw 160 is kept.
                            int panelHeight = ((rawHeight = 320 - 7 * MainMIDlet.unit - 20) % MainMIDlet.unit == 0 ? rawHeight : (rawHeight / MainMIDlet.unit) * MainMIDlet.unit);
                            int panelTop = 4 * MainMIDlet.unit;
                            dialog2 = new InfoCard(this.game.player.listEntries[this.game.player.listMenu.selected][0], panelTop, panelHeight);
                            if (dialog2.textView != null) dialog2.textView.setOrigin(dialog2.textView.originX, 50 + (dialog2.textView.viewHeight >> 1) + 10);
                            dialog2.setPosition(dialog2.posX, 50);
                            // Column 1 of the selected entry is the action sent from the card. An
                            // empty string means the card can only be closed, which gives the
                            // back-only commands below.
                            promptTarget = this.game.player.listEntries[this.game.player.listMenu.selected][1];
                            if (promptTarget.equals("")) {
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                    0, 24
                                });
                                dialog2.setEntry(0, "!back");
                                dialog2.setAltEntry(24, "!back");
                            } else {
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                    13, 24, 0
                                });
                                dialog2.setEntry(13, this.game.player.listEntries[this.game.player.listMenu.selected][1]);
                                dialog2.setAltEntry(24, "!back");
                            }
                            // Only the menu is dropped here; the entry arrays stay, and dialog2
                            // now takes keys first.
                            this.game.player.listMenu = null;
                            break;
                        case 16384:
                            this.game.player.listMenu = null;
                            this.game.player.choiceTitles = null;
                            this.game.player.choiceTexts = null;
                            this.game.player.listEntries = null;
                            break;
                        default:
                            this.game.player.listMenu.handleKey(i);
                            break;
                    }
                    return true;
                }
                if (sharedMenu != null) {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // Entries are matched by label rather than by position, because the
                            // menu built below has a different length and order for each slot
                            // type.
                            if (sharedMenu.items[sharedMenu.selected][0].equals(actionLabels[0])) {
                                ScreenManager form;
                                (form = new ScreenManager("rProp")).setAttr("own_pos", new Integer(HeroView.slotTypes[this.game.player.selectedSlot]));
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                    21, 24, 40
                                });
                                ScreenManager.addScreen(form);
                            } else if (sharedMenu.items[sharedMenu.selected][0].equals(actionLabels[1])) {
                                // Slots 9 and 11 hold cards rather than equipment. Slot 9 maps to
                                // card 0 and type 14, slot 11 to card 1 and type 15.
                                if (this.game.player.selectedSlot != 9 && this.game.player.selectedSlot != 11) {
                                    this.game.player.replaceEquipment(HeroView.slotTypes[this.game.player.selectedSlot], false);
                                } else {
                                    Card card = this.game.player.getPlayerData().cards[this.game.player.selectedSlot == 9 ? 0 : 1];
                                    this.game.player.setCardEquipped(card, this.game.player.selectedSlot == 9 ? 14 : 15);
                                }
                                sharedMenu = null;
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                    21, 24, 40
                                });
                            } else if (sharedMenu.items[sharedMenu.selected][0].equals(actionLabels[2])) {
                                if (this.game.player.selectedSlot != 9 && this.game.player.selectedSlot != 11) {
                                    Equipment equipment;
                                    // findEquipment is dereferenced without a check. The menu
                                    // offers actionLabels[2] only when it returned non-null at
                                    // line 411. A tier above 0 goes to the server; tier 0 opens
                                    // the local preview instead.
                                    if ((equipment = this.game.player.getItem(HeroView.slotTypes[this.game.player.selectedSlot])).tier > 0) {
                                        new StringBuffer().append("选择的装备:").append(equipment.tier).toString();
                                        sendItemRequest(0, equipment.id, equipment.tier, 1, equipment);
                                    } else {
                                        this.inventoryOpen = true;
                                    }
                                } else {
                                    Card card = this.game.player.getPlayerData().cards[this.game.player.selectedSlot == 9 ? 0 : 1];
                                    new StringBuffer().append("选择的道具===").append(card.iconId).toString();
                                    sendItemRequest(1, card.id, card.iconId, 1, card);
                                }
                                sharedMenu = null;
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                    1, 24, 0
                                });
                            } else if (!sharedMenu.items[sharedMenu.selected][0].equals("隐藏头盔") && !sharedMenu.items[sharedMenu.selected][0].equals("显示头盔")) {
                                if (sharedMenu.items[sharedMenu.selected][0].equals("获得方式")) {
                                    this.game.player.sendRequest(HeroView.slotTypes[this.game.player.selectedSlot]);
                                    ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                        1, 24, 0
                                    });
                                    sharedMenu = null;
                                }
                            } else {
                                DataBuffer buf;
                                (buf = new DataBuffer()).output.writeInt(-13);
                                buf.output.writeInt(this.game.player.getPlayerData().visible ? 1 : 0);
                                Message msg  = new Command2((byte) 2, (byte) 40, this.game.player.id, 0, buf);
                                msg.listener = this;
                                ((GameFrameCanvas) game).wapConnection.send(msg);
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                    21, 24, 40
                                });
                            }
                            break;
                        case 16384:
                            sharedMenu = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                21, 24, 40
                            });
                            break;
                        default:
                            sharedMenu.handleKey(i);
                            break;
                    }
                    return true;
                }
                // With no menu open, only 256 and 8388608 open the action menu, unlike the menus
                // above, which also accept 8192.
                switch (i) {
                    case 256:
                    case 8388608:
                        if (this.game.player.selectedSlot != 9 && this.game.player.selectedSlot != 11) {
                            Equipment equipInSlot = this.game.player.getItem(HeroView.slotTypes[this.game.player.selectedSlot]);
                            if (equipInSlot != null) {
                                // The helmet show/hide entry appears only for slot type 0.
                                if (HeroView.slotTypes[this.game.player.selectedSlot] == 0) {
                                    sharedMenu = new ScrollList(new String[]{
                                        actionLabels[0], actionLabels[1], actionLabels[2], this.game.player.getPlayerData().visible ? "隐藏头盔" : "显示头盔", "获得方式"
                                    });
                                } else {
                                    sharedMenu = new ScrollList(new String[]{
                                        actionLabels[0], actionLabels[1], actionLabels[2], "获得方式"
                                    });
                                }
                            } else {
                                sharedMenu = new ScrollList(new String[]{
                                    actionLabels[0], "获得方式"
                                });
                            }
                        } else {
                            // On the card slots, unequip and the server request are offered only
                            // when the slot holds a card (targetId, owner). Otherwise only the source
                            // entry is listed.
                            if (this.game.player.selectedSlot == 9) {
                                if (this.game.player.getPlayerData().targetId != -1) {
                                    sharedMenu = new ScrollList(new String[]{
                                        actionLabels[1], actionLabels[2], "获得方式"
                                    });
                                } else {
                                    sharedMenu = new ScrollList(new String[]{
                                        "获得方式"
                                    });
                                }
                            }
                            if (this.game.player.selectedSlot == 11) {
                                if (this.game.player.getPlayerData().owner != -1) {
                                    sharedMenu = new ScrollList(new String[]{
                                        actionLabels[1], actionLabels[2], "获得方式"
                                    });
                                } else {
                                    sharedMenu = new ScrollList(new String[]{
                                        "获得方式"
                                    });
                                }
                            }
                        }
                        break;
                    case 16384:
                        // The result is returned as-is. With no pending points it is false, so the
                        // key counts as unhandled.
                        return promptAddPoints(true);
                    default:
                        this.game.player.handleKey9(i);
                        break;
                }
            } else {
                if (this.game.player.panelMode == 0) {
                    switch (i) {
                        case 16384:
                            return promptAddPoints(true);
                        default:
                            this.game.player.handleKey9(i);
                            break;
                    }
                    return true;
                }
                if (i == 16384) {
                    return promptAddPoints(true);
                } else {
                    this.game.player.handleKey9(i);
                }
                return true;
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sends command (2, 52) with three ints: kind, id, value. Kind 0 carries an equipment tier;
     * kind 1 carries a card iconId. The count and the item travel on the command as args, and
     * replies come back to this screen.
     */
    private void sendItemRequest(int kind, int itemId, int value, int count, Object item) throws IOException {
        DataBuffer buf;
        (buf = new DataBuffer()).output.writeInt(kind);
        buf.output.writeInt(itemId);
        buf.output.writeInt(value);
        Command2 request = new Command2((byte) 2, (byte) 52, game.player.id, 0, buf);
        request.setArgs(new Object[]{new Integer(count), item});
        request.listener = this;
        ((GameFrameCanvas) game).wapConnection.send(request);
    }

    /**
     * Uses the same 50, 80, 140 x 160 panel as the bag dialog and the confirm box.
     */
    public static void drawItemPreview(Graphics graphics, Equipment item) {
        GameFrameCanvas.drawImagePanel(graphics, 50, 80, 140, 160, ResManager.uiImages[4], "11");
        item.drawCard(graphics, 57, 90, 126, 150);
        graphics.drawImage(ResManager.faceImages[24], 47, 77, 3);
        item.drawAt(graphics, 47, 90);
    }


    /**
     * Later draws cover earlier ones. The confirm box ends on top, then the info card, the
     * inventory preview and the menus.
     */
    public final void paintOverlay(Graphics graphics) {
        if (this.game.player != null) {
            this.game.player.drawDetails(graphics);
        }
        if (sharedMenu != null) {
            sharedMenu.paint(graphics);
        }
        if (this.game.player.listMenu != null) {
            this.game.player.listMenu.paint(graphics);
        }
        if (inventoryOpen) {
            // inventoryOpen is set only after findEquipment returned an item of tier 0, so the
            // preview gets an item.
            drawItemPreview(graphics, this.game.player.getItem(HeroView.slotTypes[this.game.player.selectedSlot]));
        }
        if (dialog2 != null) {
            dialog2.drawPanelDetailed(graphics, 0x2d0705);
        }
        if (confirmBox != null) {
            GameFrameCanvas.drawImagePanel(graphics, 50, 80, 140, 160, ResManager.uiImages[4], "11");
            graphics.drawImage(ResManager.faceImages[24], 47, 77, 3);
            if (background != null) {
                graphics.drawImage(background, 47, 90, 33);
            }
            confirmBox.paint(graphics);
            GameFrameCanvas.updatePanel(confirmBox);
        }
    }

    public final void setHorse(Horse horse) {
        // Rebuilds the slot view only while "rHorse" is the top screen; the sprite and counters
        // are reset regardless.
        if (ScreenManager.topScreen() != null && ScreenManager.topScreen().key.equals("rHorse")) {
            refreshSlotView();
        }
        horsePanel = createHorseSprite(horse);
        cursorRow2 = 0;
        attributeIndex = 0;
        amount = 0;
    }

    public final void openStable(int mode) {
        detailsOpen = false;
        horseIndex = 0;
        // A held currentItem forces actionState 1 whatever mode is passed.
        if (this.currentItem != null) {
            this.actionState = 1;
        } else {
            this.actionState = mode;
        }
        refreshSlotView();
        // horses[0] may be null; createHorseSprite then returns null.
        horsePanel = createHorseSprite(this.game.player.getPlayerData().horses[horseIndex]);
        cursorRow2 = 0;
        attributeIndex = 0;
        amount = 0;
        // Only mode 0 replaces buttons, with grayscale copies of the frameIndices images. Other
        // modes keep whatever buttons already held.
        if (mode == 0) {
            PixelImage[] grayButtons = new PixelImage[frameIndices.length];
            for (int i = 0; i < frameIndices.length; i++) {
                grayButtons[i] = new PixelImage(ResManager.faceImages[frameIndices[i]]);
                grayButtons[i].toGrayscale();
            }
            buttons = grayButtons;
        }
        if (isStableEmpty(this.game.player, 0)) {
            this.game.showMessage("\u6b64\u9a91\u5ba0\u680f\u8fd8\u6ca1\u6709\u9a91\u5ba0\u6216\u5ba0\u7269\u86cb\uff0c\u8bf7\u5230\u226eCfb8cff\u5404\u52bf\u529b\u7b2c\u4e00\u4e2a\u6751\u5b50\u226fC\u627e\u226eCfb8cff\u4ed9\u5ba0\u9999\u9999\u226fC\u6216\u5230\u226eCfb8cff\u5546\u57ce\u226fC\u8d2d\u4e70\u9a91\u5ba0\u86cb\u3002\u201c\u9a91\u4e50\u65e0\u7a77\u201d\u7684\u611f\u89c9\u7b49\u60a8\u6765\u4f53\u9a8c");
        }
        // Built once and reused until clearHorse or clearCache drops it. Its size is 2 units by 1
        // unit. The ARGB value 0x66000000 has alpha 0x66 = 102, about 40% opaque black.
        if (selectedSprite == null) {
            selectedSprite = PixelImage.createSolid(2 * MainMIDlet.unit, MainMIDlet.unit, 0x66000000);
        }
    }

    /**
     * Type 0 uses image "14_0" with grid 0, facing 0, state 0. Other types fill only slot 8 of a
     * 9-image array. The source is tried first as image "14_" + age (e.g. age 3 gives "14_3"),
     * then as loaded grids for that age, then as image "14_1" with grid 1. Those sprites face 7 in
     * state 1.
     */
    public static CharSprite createHorseSprite(Horse horse) {
        if (horse == null) {
            return null;
        }
        new StringBuffer().append("构建骑宠形象 =").append(horse.type).toString();
        CharSprite actor;
        if (horse.type == 0) {
            Image[] images;
            (images = new Image[1])[0] = ResManager.loadImage("14_0");
            (actor = new CharSprite("", ResManager.getGrid(0), ResManager.getGrid3(0), images, 0x1010c02)).setDirection((byte) 0);
            actor.setState((byte) 0);
        } else {
            Image[] images = new Image[9];
            new StringBuffer().append("imgs_horse[8]==>").append("14_").append(horse.age).toString();
            images[8] = ResManager.loadImage(new StringBuffer().append("14_").append(horse.age).toString());
            if (images[8] != null) {
                actor = new CharSprite("", ResManager.getGrid(horse.age), ResManager.getGrid3(horse.age), images, 0x1010c02);
            } else if (ResManager.loadGrids(horse.age)) {
                images[8] = ResManager.getImage(horse.age);
                actor = new CharSprite("", ResManager.getGrid(horse.age), ResManager.getGrid3(horse.age), images, 0x1010c02);
            } else {
                images[8] = ResManager.loadImage("14_1");
                actor = new CharSprite("", ResManager.getGrid(1), ResManager.getGrid3(1), images, 0x1010c02);
            }
            actor.setDirection((byte) 7);
            actor.setState((byte) 1);
        }
        return actor;
    }

    private void resetAll() {
        sharedMenu = null;
        this.game.player.setFocus(0);
        feedMenu = null;
        actionMenu = null;
        confirmMenu = null;
        horsePanel = null;
        feedMode = false;
    }

    /**
     * Unlike clearCache, this also drops currentItem, so the next openStable uses the passed mode
     * again.
     */
    public final void clearHorse() {
        resetAll();
        selectedSprite = null;
        currentItem = null;
    }

    public final void clearCache() {
        selectedSprite = null;
    }

    private static void drawGauge(Graphics graphics, int x, int y, int total, int barWidth) {
        int color = graphics.getColor();
        graphics.setColor(0x10f5f2);
        graphics.drawRoundRect(116, y, 40, 4, 2, 2);
        graphics.setColor(0xfff3d6);
        graphics.fillRect(117, y + 1, barWidth - 2, 3);
        graphics.setColor(0xfff3d6);
        graphics.drawRect(117, y + 1, barWidth - 2, 2);
        graphics.setColor(color);
    }


    /**
     * Paints the stable screen for the horse at horseIndex. Type-0 and type-1 horses use different
     * layouts, and feed mode shows a slot grid.
     */
    public final void drawMenu(Graphics gfx)
    {
        // While a result is awaited, only the title and the dialog are painted.
        if(awaitingResult)
        {
            game.player.drawMessage(gfx, "喂养宠物");
            game.drawDialog(gfx);
            return;
        }
        GameFrameCanvas.drawTitleFrame(gfx);
        gfx.setColor(0xFFF3D6);
        for(int i = 0; i < buttonLabels.length; i++)
        {
            if(selectedSprite != null && i == horseIndex)
            {
                // Labels are centred (anchor 17) at 120+(i-1)*50-25, for example 45, 95 and 145
                // for i = 0, 1 and 2.
                selectedSprite.drawAligned(gfx, 120+(i-1)*50-25, 4, 17);
                GameFrameCanvas.drawMaskedImage(gfx, 120+(i-1)*50-25-MainMIDlet.lineHeight, 4, 2*MainMIDlet.lineHeight, MainMIDlet.lineHeight, "1001", ResManager.uiImages[7]);
                MainMIDlet.drawText(gfx, buttonLabels[i], 120+(i-1)*50-25, 4, 17, 0, 0xF6FF00);
            } else
            {
                MainMIDlet.drawText(gfx, buttonLabels[i], 120+(i-1)*50-25, 4, 17, 0, 0xFFF3D6);
            }
        }

        // Returns before the stable is indexed when the slot is free.
        if(isSlotFree(game.player, horseIndex)) return;
        // horsePanel is static and built only while null. It keeps the sprite of whichever horse
        // was shown when it was created.
        if(horsePanel == null) horsePanel = createHorseSprite(game.player.getStable().horses[horseIndex]);
        switch(game.player.getStable().horses[horseIndex].type)
        {
        case 0:
            if(game.player.getStable().horses[horseIndex] != null && game.player.getStable().horses[horseIndex].horseId != -1)
            {
                clipPanel(gfx);
                Horse horse = game.player.getStable().horses[horseIndex];
                Graphics panelGfx = gfx;
                GuildScreen screen = this;
                // Every panel y subtracts lineHeight*scrollRow, so the content scrolls by whole
                // text lines.
                GameFrameCanvas.drawColoredFrame(panelGfx, 13, 45 - MainMIDlet.lineHeight * screen.scrollRow, 90, 70, -1);
                if(horsePanel != null)
                {
                    horsePanel.state = 0;
                    horsePanel.render(panelGfx, 50, baseY + 70 - MainMIDlet.lineHeight * screen.scrollRow);
                }
                panelGfx.setColor(0xFFF3D6);
                panelGfx.drawString(horse.name, 13, screen.textY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20);
                MainMIDlet.drawText(panelGfx, "\u54c1\u9636:", 116, baseY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20, 0, 0xF6FF00);
                MainMIDlet.drawText(panelGfx,
                        (new StringBuffer()).append(horse.grade).append(horse.timeLimit != 0 ? "(\u9650\u65f6)" : "").toString(),
                        116 + MainMIDlet.font.stringWidth("\u54c1\u9636:"), baseY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20, 0,
                        0xFFF3D6);
                MainMIDlet.drawText(panelGfx, "\u54c1\u9636\u7ecf\u9a8c:", 116, baseY + MainMIDlet.lineHeight * (1 - screen.scrollRow), 20, 0,
                        0xF6FF00);
                MainMIDlet.drawText(panelGfx,
                        horse.maxGradeExp == 0 ? "\u6700\u5927"
                        : (new StringBuffer()).append(horse.gradeExp).append("/").append(horse.maxGradeExp).toString(), 116,
                        baseY + MainMIDlet.lineHeight * (2 - screen.scrollRow), 20, 0, 0xFFF3D6);
                // The gauge is 40 wide. A maxGradeExp of 0 means max grade: the bar is drawn full
                // and the division is skipped. Example: 30/120 gives 10.
                drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow) + 2, 40, horse.maxGradeExp == 0 ? 40 : 40 * horse.gradeExp / horse.maxGradeExp);
                MainMIDlet.drawText(panelGfx, "\u76f8\u6027\uff1a", 116, baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow) + 8, 20, 0,
                        0xF6FF00);
                // -1 shows the no-affinity text. Affinity 0 and 1 both map to attributeNames[0],
                // and any other n maps to n-1.
                MainMIDlet.drawText(panelGfx, horse.affinity == -1 ? "\u65e0" : attributeNames[horse.affinity == 0 ? 0 : horse.affinity - 1],
                        116 + MainMIDlet.font.stringWidth("\u76f8\u6027\uff1a"), baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow) + 8,
                        20, 0, 0xFFF3D6);
                MainMIDlet.drawText(panelGfx, "\u5b75\u5316\u8fdb\u5ea6\uff1a", 116, baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow) + 8,
                        20, 0, 0xF6FF00);
                MainMIDlet.drawText(panelGfx, (new StringBuffer()).append(horse.experience > 99 ? 99 : horse.experience).append("%").toString(),
                        116 + MainMIDlet.font.stringWidth("\u5b75\u5316\u8fdb\u5ea6\uff1a"),
                        baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow) + 8, 20, 0, 0xFFF3D6);
                // Experience is capped at 99, so the gauge reaches at most 40*99/100 = 39 and the
                // text never exceeds 99%.
                drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (5 - screen.scrollRow) + 8 + 2, 40,
                        40 * (horse.experience > 99 ? 99 : horse.experience) / 100);
                screen.drawAttributesPlain(horse, panelGfx, screen.textY + MainMIDlet.lineHeight * (2 - screen.scrollRow));
                // Restore the full clip before menus so they are not cut to the scrolled panel.
                clipFullScreen(gfx);
                // A confirm menu hides feedMenu and skips actionMenu and overlayB.
                if(confirmMenu != null)
                {
                    confirmMenu.paint(gfx);
                    return;
                }
                if(actionMenu != null)
                    actionMenu.paint(gfx);
                break;
            }
            // A type-0 horse with horseId -1 returns here, so actionMenu and overlayB are not
            // painted.
            return;

        case 1:
            if(feedMode)
            {
                if(game.player.getStable().horses[horseIndex] != null)
                {
                    if(horsePanel != null)
                    {
                        horsePanel.state = 1;
                        horsePanel.render(gfx, 120, 182);
                    }

                    // Slot layout: 0 is lineage, 1 is mount, and 2-4 are equipment[0..2] at
                    // slotPositions[i+2].
                    for(int i = 0; i < buttons.length; i++)
                    {
                        GameFrameCanvas.drawBorderedBox(gfx, slotPositions[i][0], slotPositions[i][1], 56, 56, MainCanvas.colorPairs, -1);
                        GameFrameCanvas.drawMaskedImage(gfx, slotPositions[i][0], slotPositions[i][1], 56, 56, "1111", ResManager.uiImages[18]);
                        if(activeSlot == i)
                            GameFrameCanvas.drawBorderedBox(gfx, slotPositions[i][0]+5, slotPositions[i][1]+5, 46, 46, colorPairs, -1);
                    }
                    for(int i = 0; i < 3; i++)
                        if(game.player.getStable().horses[horseIndex].equipment[i] != null)
                            game.player.getStable().horses[horseIndex].equipment[i].drawAt(gfx, slotPositions[i + 2][0]+28, slotPositions[i + 2][1]+56-8);
                        else
                        if(buttons != null)
                            buttons[i + 2].drawAligned(gfx, slotPositions[i + 2][0]+28, slotPositions[i + 2][1]+56-8, 33);

                    if(game.player.getStable().horses[horseIndex].lineage != -1)
                        gfx.drawImage(ResManager.faceImages[10], slotPositions[0][0]+28, slotPositions[0][1]+56-8, 33);
                    else
                    if(buttons[0] != null)
                        buttons[0].drawAligned(gfx, slotPositions[0][0]+28, slotPositions[0][1]+56-8, 33);
                    if(game.player.getStable().horses[horseIndex].mount != null)
                        gfx.drawImage(ResManager.faceImages[2], slotPositions[1][0]+28, slotPositions[1][1]+56-8, 33);
                    else
                        buttons[1].drawAligned(gfx, slotPositions[1][0]+28, slotPositions[1][1]+56-8, 33);

                }
                if(overlayA != null) overlayA.paint(gfx);
                // Slots 0 and 1 show details only when horseId is not -1. Slots 2 and up show
                // equipment[activeSlot-2]. Feed mode always returns before actionMenu and
                // overlayB.
                if(detailsOpen)
                    if(activeSlot == 0)
                    {
                        if(game.player.getStable().horses[horseIndex].horseId != -1)
                        {
                            // The lineage item is looked up in the stable's items and cast to
                            // HorseItem, so the first match must be a HorseItem.
                            drawSprite(gfx, (Card)game.player.getStable().bag.findById(game.player.getStable().horses[horseIndex].lineage, 1, 0).getOwner());
                            return;
                        }
                    } else if(activeSlot == 1)
                    {
                        if(game.player.getStable().horses[horseIndex].horseId != -1)
                        {
                            drawSprite(gfx, game.player.getStable().horses[horseIndex].mount);
                            return;
                        }
                    } else
                        drawSprite(gfx, game.player.getStable().horses[horseIndex].equipment[activeSlot - 2]);
                return;
            }
            clipPanel(gfx);
            if(actionState == 0)
                drawProgressBar(gfx, 231, 45, 230, attributeIndex + (attributeMode == 1 ? amount + 1 : amount), 9);
            Horse horse1 = game.player.getStable().horses[horseIndex];
            Graphics panelGfx = gfx;
            GuildScreen screen = this;
            panelGfx.setColor(0xFFF3D6);
            // An empty quality draws three header rows starting one line above textY. Otherwise
            // four rows start two lines above, so the quality line ends where the grade line would
            // be.
            if("".equals(horse1.quality))
            {
                panelGfx.drawString(horse1.name, 13, screen.textY - (screen.scrollRow - -1) * MainMIDlet.lineHeight, 20);
                panelGfx.drawString((new StringBuffer()).append("\u79cd\u7c7b:").append(horse1.species).toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * screen.scrollRow, 20);
                panelGfx.drawString((new StringBuffer()).append("\u54c1\u9636:").append(horse1.grade)
                        .append(horse1.timeLimit != 0 ? "(\u9650\u65f6)" : "").toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * (screen.scrollRow - 1), 20);
            } else
            {
                // The flag is static, so textY gains one lineHeight only on the first quality draw
                // for the whole class. Later screens keep the shifted textY only if this instance
                // is reused.
                if(active3)
                {
                    screen.textY += MainMIDlet.lineHeight;
                    active3 = false;
                }
                panelGfx.drawString(horse1.name, 13, screen.textY - (screen.scrollRow - -2) * MainMIDlet.lineHeight, 20);
                panelGfx.drawString((new StringBuffer()).append("\u79cd\u7c7b:").append(horse1.species).toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * (screen.scrollRow - -1), 20);
                panelGfx.drawString((new StringBuffer()).append("\u54c1\u9636:").append(horse1.grade)
                        .append(horse1.timeLimit != 0 ? "(\u9650\u65f6)" : "").toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * screen.scrollRow, 20);
                panelGfx.drawString((new StringBuffer()).append("\u54c1\u8d28:").append(horse1.quality).toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * (screen.scrollRow - 1), 20);
            }
            panelGfx.drawString("\u5c5e\u6027", 13, screen.textY + MainMIDlet.lineHeight * (2 - screen.scrollRow), 20);
            screen.drawAttributes(horse1, panelGfx, screen.textY + MainMIDlet.lineHeight * (3 - screen.scrollRow));
            MainMIDlet.drawText(panelGfx, "\u7ecf\u9a8c", 116, baseY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20, 0, 0xF6FF00);
            MainMIDlet.drawText(panelGfx, Integer.toString(horse1.experience), 116, baseY + MainMIDlet.lineHeight * (1 - screen.scrollRow), 20, 0,
                    0xFFF3D6);
            MainMIDlet.drawText(panelGfx, "\u9965\u997f\u5ea6", 116, baseY + MainMIDlet.lineHeight * (2 - screen.scrollRow), 20, 0,
                    0xF6FF00);
            MainMIDlet.drawText(panelGfx, (new StringBuffer()).append(horse1.hunger).append("/").append(1000).toString(), 116,
                    baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow), 20, 0, 0xFFF3D6);
            // Hunger is shown out of 1000. Example: 500 gives a 20-pixel bar.
            drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow), 40, 40 * horse1.hunger / 1000);
            MainMIDlet.drawText(panelGfx, "\u4eb2\u5bc6\u5ea6", 116, baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow) + 8, 20, 0,
                    0xF6FF00);
            MainMIDlet.drawText(panelGfx, (new StringBuffer()).append(horse1.intimacy).append("/").append(100).toString(), 116,
                    baseY + MainMIDlet.lineHeight * (5 - screen.scrollRow) + 8, 20, 0, 0xFFF3D6);
            // Intimacy is shown out of 100 on the same 40-pixel gauge. Example: 25 gives 10.
            drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (6 - screen.scrollRow) + 8, 40, 40 * screen.game.player.getStable().horses[screen.horseIndex].intimacy / 100);
            GameFrameCanvas.drawColoredFrame(panelGfx, 13, 45 - MainMIDlet.lineHeight * screen.scrollRow, 90, 70, -1);
            if(horsePanel != null)
            {
                horsePanel.state = 1;
                horsePanel.render(panelGfx, 50, baseY + 70 - MainMIDlet.lineHeight * screen.scrollRow - 6);
                // The frame advances once per paint, so the animation speed follows the repaint
                // rate.
                horsePanel.frame++;
            }
            // Attribute highlighting follows the same actionState 0 condition as the progress bar.
            if(actionState == 0)
                highlightAttribute(gfx, textY + MainMIDlet.lineHeight * (3 - scrollRow) - 2);
            gfx.setColor(0);
            // The black cell sits under the first label when this horse is the ridden one, and
            // under the label at 111 otherwise.
            if(game.player.getStable().curHorseId == game.player.getStable().horses[horseIndex].horseId)
                gfx.fillRect(leftValueX, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 1, barWidth, MainMIDlet.lineHeight);
            else
                gfx.fillRect(111, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 1, barWidth, MainMIDlet.lineHeight);
            for(int i = 0; i < rideStateLabels.length; i++)
            {
                // The red outline marks the chosen action only while actionState is 0 and
                // attributeMode is 1.
                if(actionState == 0 && attributeMode == 1 && amount == i)
                {
                    gfx.setColor(0xFF0000);
                    gfx.drawRect(i == 1 ? 111 : leftValueX, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 1, barWidth, MainMIDlet.lineHeight);
                }
                MainMIDlet.drawText(gfx, rideStateLabels[i], i == 1 ? 116 : leftValueX + MainMIDlet.padding,
                        textY + MainMIDlet.lineHeight * (7 - scrollRow) + 3, 20, 0, 0xFFF3D6);
            }
            MainMIDlet.drawText(gfx, "\u72b6\u6001:", 13, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 3, 20, 0, 0xF6FF00);
            clipFullScreen(gfx);
            break;

        default:
            break;
        }
        if(feedMenu != null)
            feedMenu.paint(gfx);
        if(overlayB != null)
            overlayB.paint(gfx);
    }

    private void drawAttributes(Horse horse, Graphics gfx, int y)
    {
       for(int i = 0; i < attributeNames.length; i++)
        {
            if("1.6.4".equals("1.6.9"))
            {
                if(horse.affinity == i)
                    MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xFF0000);
                else
                    MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xF6FF00);
            } else
            {
                int paintColor = 0xF6FF00;
                // Affinity is read from the stable's horse at horseIndex, not the horse parameter.
                // Affinity 0 and 1 both mark index 0, and affinity n marks n-1, matching the value
                // text in drawMenu.
                if((game.player.getStable().horses[horseIndex].affinity == 0 && i == 0) || (game.player.getStable().horses[horseIndex].affinity - 1) == i)
                    paintColor = 0xFF0000;
                MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, paintColor);
            }
            // Index 0 shows the range attributes[0]-attributes[1] and index i shows
            // attributes[i+1], so attributes needs attributeNames.length + 1 entries. Rows 0-3 go
            // in the column at 116, rows 4 and up in the column at 13.
            MainMIDlet.drawText(gfx, i != 0 ? Integer.toString(horse.attributes[i + 1]) : (new StringBuffer()).append(horse.attributes[i]).append("-").append(horse.attributes[i + 1]).toString(), (i / 4) != 0 ? leftValueX : rightValueX, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xFFF3D6);
        }

    }

    private void drawAttributesPlain(Horse horse, Graphics gfx, int y)
    {
        for(int i = 0; i < attributeNames.length; i++)
        {
            int paintColor = 0xF6FF00;
            if((game.player.getStable().horses[horseIndex].affinity == 0 && i == 0) || (game.player.getStable().horses[horseIndex].affinity - 1) == i)
                paintColor = 0xFF0000;
            MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, paintColor);
            MainMIDlet.drawText(gfx, i != 0 ? Integer.toString(horse.attributes[i + 1]) : (new StringBuffer()).append(horse.attributes[i]).append("-").append(horse.attributes[i + 1]).toString(), (i / 4) != 0 ? leftValueX : rightValueX, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xFFF3D6);
        }

    }

    private static void highlightAttribute(Graphics gfx, int y)
    {
        for(int i = 0; i < attributeNames.length; i++)
            if(attributeMode == 0 && attributeIndex == i)
            {
                gfx.setColor(0xFF0000);
                // Shifted 5 left so the outline covers the value text in that column.
                gfx.drawRect(((i / 4) != 0 ? leftValueX : rightValueX) - 5, y+MainMIDlet.lineHeight*(i % 4), barWidth, MainMIDlet.lineHeight);
            }

    }

    // Vertical bar: track, end caps and a thumb placed at value/total along its length
    public static void drawProgressBar(Graphics gfx, int x, int y, int width, int value, int total)
    {
        GameFrameCanvas.drawBorderedBox(gfx, x, y, 9, width, barBackground, 0x241303);
        gfx.drawRegion(ResManager.uiImages[29], 0, 0, ResManager.uiImages[29].getWidth(), ResManager.uiImages[29].getHeight(), 1, x, y, 6);
        gfx.drawImage(ResManager.uiImages[29], x, y+width, 6);
        // The thumb travels width-20 pixels, offset by 3. For example, width 230, value 4, total 9
        // gives y+3+210*4/9 = y+96. A total of zero would divide by zero.
        gfx.drawImage(ResManager.uiImages[28],x+2,y+3+(width-10-10)*value/total,20);
    }

    private void drawSprite(Graphics gfx, Sprite2 item)
    {
        if(detailPanel2 == null)
        {
            // Built on the first call only. The text comes from the item passed then and stays
            // until detailPanel2 is set back to null.
            detailPanel2 = new RichTextView(item.getInfoText(), MainMIDlet.font, 126, 146);
            detailPanel2.setOrigin(57, 90);
            detailPanel2.setColor(0xFFF3D6);
        }
        GameFrameCanvas.drawImagePanel(gfx, 50, 80, 140, 160, ResManager.uiImages[4], "11");
        detailPanel2.paint(gfx);
        gfx.drawImage(ResManager.faceImages[24],47,77,3);
        // The item is drawn over the frame corner image placed at 47,77 with anchor 3, which is
        // centred.
        item.drawAt(gfx, 47, 90);
    }


   // Key handler of the mount screen; returns false when the key leaves the screen.
   public final boolean handleKey5(int key) {
      try {
         // When the selected slot is free, only key 16384 leaves the screen. Every other key goes
         // to handleKey6, and none of the overlays below are consulted.
         if (isSlotFree(this.game.player, this.horseIndex)) {
            switch (key) {
               case 16384:
                  return false;
               default:
                  this.handleKey6(key);
                  return true;
            }
         }

         // Open overlays take keys in a fixed priority: overlayB first, then the item view, the
         // amount input, feed mode, and finally the per-type menus. Reordering these checks
         // changes which one consumes a key.
         if (this.overlayB != null) {
            switch (key) {
               case 256:
               case 8192:
               case 8388608: {
                  DataBuffer buffer = new DataBuffer();
                  buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                  buffer.output.writeInt(-4);
                  // The overlay index is shifted by 5 before sending, so the first entry sends 5
                  // and the second sends 6.
                  buffer.output.writeInt(this.overlayB.selected + 5);
                  Message message = new Command2((byte)28, (byte)1, this.game.player.id, 0, buffer);
                  message.listener = this;
                  ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                  // The static horsePanel is dropped together with the overlay once the request is
                  // queued, and the same happens at 426. Because it is static, this affects every
                  // instance.
                  horsePanel = null;
                  this.overlayB = null;
                  break;
               }
               case 16384:
                  this.overlayB = null;
                  break;
               default:
                  this.overlayB.handleKey(key);
                  break;
            }

            return true;
         }

         if (this.currentItem != null) {
            switch (key) {
               case 256:
               case 8192:
               case 8388608:
                  // A horseId of -1 is treated the same as no horse. The item is used only when
                  // the slot holds a real horse.
                  if (this.game.player.getStable().horses[this.horseIndex] != null && this.game.player.getStable().horses[this.horseIndex].horseId != -1) {
                     if (this.currentItem.getOwner() instanceof Card) {
                        this.useItem(this.currentItem, this.currentItem.enabled ? 1 : 0, 1);
                        break;
                     }

                     if (this.currentItem.getOwner() instanceof Equipment) {
                        // The equipment's stat 5 minus 11 gives the equipment index, so a stat of
                        // 13 targets index 2.
                        this.sendEquipItem(this.currentItem, ((Equipment)this.currentItem.getOwner()).getStat(5) - 11);
                     }
                     break;
                  }

                  // With no horse in the slot, a message is shown and the item view stays open.
                  this.game.showMessage("\u6b64\u680f\u6ca1\u6709\u9a91\u5ba0");
                  break;
               case 16384:
                  // Leaving the item view also clears the horse state, and returns false to leave
                  // the screen.
                  this.currentItem = null;
                  this.clearHorse();
                  return false;
               default:
                  this.handleKey6(key);
                  break;
            }

            return true;
         }

         // While awaiting a result, keys feed the amount input. Confirm acts on the item currently
         // selected by the player, not on currentItem.
         if (this.awaitingResult) {
            switch (key) {
               case 256:
               case 8192:
                  if (this.feedMode) {
                     if (this.game.player.getSelectedItem() != null) {
                        if (this.activeSlot == 0) {
                           Card card = (Card)this.game.player.getSelectedItem().getOwner();
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(-9);
                           buffer.output.writeInt(card.id);
                           Message message = new Command2((byte)28, (byte)1, this.game.player.id, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                        } else if (this.activeSlot == 1) {
                           (new StringBuffer()).append("\u9009\u62e9\u9a91\u5ba0\u9650\u65f6\u9053\u5177\uff1a").append(this.currentItem.count).append(",prop_:").append(((Card)this.currentItem.getOwner()).iconId).toString();
                        } else {
                           (new StringBuffer()).append("send_horse_equ horse_equ_index=").append(this.activeSlot).toString();
                           // Slots 2 to 4 map onto equipment indexes 0 to 2, so activeSlot 3 sends
                           // equipment index 1. The same offset is used at 259 and 351.
                           this.sendEquipItem(this.game.player.getSelectedItem(), this.activeSlot - 2);
                        }

                        // The flag is cleared only when an item was selected in feed mode. With
                        // nothing selected, input stays open. In the non-feed path the flag is
                        // left set after the item is used.
                        this.awaitingResult = false;
                     }
                  } else if (this.game.player.getSelectedItem() != null) {
                     this.useItem(this.game.player.getSelectedItem(), this.game.player.getSelectedItem().enabled ? 1 : 0, this.game.inputValue);
                  }

                  this.currentItem = null;
                  break;
               case 16384:
                  this.awaitingResult = false;
                  this.game.stopInput();
                  break;
               default:
                  // Other keys move the selection in the input. Direction keys also reload the
                  // amount from the newly selected item.
                  this.game.player.setLastKey(key);
                  this.game.handleInputKey(key);
                  switch (key) {
                     case 2:
                     case 4:
                     case 32:
                     case 64: {
                        if (this.game.player.getSelectedItem() == null) {
                           return true;
                        }
                        int itemCount = this.game.player.getSelectedItem().index;
                        // The input amount is capped at 99, matching the limit passed to
                        // setInputLayout. An index of 150 gives 99, and an index of 7 stays 7.
                        this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                        // The input box sits at x 120, or is right-aligned to 120 when alignMode
                        // is nonzero. For y, with cellHeight 20, gridCols 6 and gridRowOffset 1,
                        // the result is 167 + 20*(3-1) + 10 + 2 = 219.
                        this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth,
                              167 + MainMIDlet.cellHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.cellHeight / 2 + 2, 99);
                        return true;
                     }
                     default:
                        return true;
                  }
            }

            return true;
         }

         if (this.feedMode) {
            if (this.detailsOpen) {
               switch (key) {
                  case 256:
                  case 8192:
                  case 16384:
                  case 8388608:
                     this.detailsOpen = false;
                     this.detailPanel2 = null;
                     break;
                  default:
                     break;
               }

               return true;
            }

            if (this.overlayA != null) {
               switch (key) {
                  case 256:
                  case 8192:
                  case 8388608:
                     // Overlay choices are matched by label text, not by position, because the
                     // overlay is built from different subsets of actionLabels depending on the
                     // slot. The entries of actionLabels must therefore stay distinct.
                     if (this.overlayA.items[this.overlayA.selected][0].equals(this.actionLabels[0])) {
                        switch (this.activeSlot) {
                           case 0:
                              // Each equipment slot has its own onEnter code: slot 0 uses -10, and
                              // slots 2, 3 and 4 use 11, 12 and 13.
                              this.onEnter(-10);
                              break;
                           case 2:
                              this.onEnter(11);
                              break;
                           case 3:
                              this.onEnter(12);
                              break;
                           case 4:
                              this.onEnter(13);
                              break;
                           default:
                              break;
                        }

                        // For every option except the first, slot 1 sends no onEnter code, but the
                        // next keys still go to the amount input above.
                        this.awaitingResult = true;
                        break;
                     }

                     if (this.overlayA.items[this.overlayA.selected][0].equals(this.actionLabels[2])) {
                        if (this.activeSlot == 1) {
                           Horse horse = this.game.player.getStable().horses[this.horseIndex];
                           this.sendItemRequest(1, horse.mount.id, horse.mount.iconId, 1, horse.mount);
                           break;
                        }

                        this.detailsOpen = true;
                        break;
                     }

                     if (this.overlayA.items[this.overlayA.selected][0].equals(this.actionLabels[1])) {
                        if (this.activeSlot == 0) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(-9);
                           // Sending 0 in place of a card id is the slot-0 request for the second
                           // action. Compare 142, which sends the chosen card's id with the same
                           // -9 code.
                           buffer.output.writeInt(0);
                           Message message = new Command2((byte)28, (byte)1, this.game.player.id, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                           break;
                        }

                        if (this.activeSlot == 1) {
                           this.sendUnequipCard((Card)null, this.game.player.getStable().horses[this.horseIndex]);
                           break;
                        }

                        this.sendEquipItem(null, this.activeSlot - 2);
                     }
                     break;
                  case 16384:
                     break;
                  default:
                     this.overlayA.handleKey(key);
                     return true;
               }

               // Any confirm key or key 16384 closes the overlay. Other keys return early above,
               // so the overlay stays open.
               this.overlayA = null;
               return true;
            }

            // Slot cursor moves between a row of slots 0, 1 and 2 and a row of slots 3 and 4. Keys
            // 2 and 64 both jump rows: 0 or 1 go to 3, 2 goes to 4, 3 goes to 0 and 4 goes to 2.
            // So going down from 1 and back up lands on 0, not 1.
            switch (key) {
               case 2:
               case 64:
               case 1048576:
               case 67108864:
                  switch (this.activeSlot) {
                     case 0:
                     case 1:
                        this.activeSlot = 3;
                        break;
                     case 2:
                        this.activeSlot = 4;
                        break;
                     case 3:
                        this.activeSlot = 0;
                        break;
                     case 4:
                        this.activeSlot = 2;
                        break;
                     default:
                        break;
                  }
                  break;
               // Moving left wraps within each row: 0 goes to 2, 1 to 0, 2 to 1, 3 to 4 and 4 to
               // 3.
               case 4:
               case 4194304:
                  switch (this.activeSlot) {
                     case 0:
                        this.activeSlot = 2;
                        break;
                     case 1:
                     case 2:
                     case 4:
                        --this.activeSlot;
                        break;
                     case 3:
                        this.activeSlot = 4;
                        break;
                     default:
                        break;
                  }
                  break;
               // Moving right wraps within each row: 0 goes to 1, 1 to 2, 2 to 0, 3 to 4 and 4 to
               // 3.
               case 32:
               case 16777216:
                  switch (this.activeSlot) {
                     case 0:
                     case 1:
                     case 3:
                        ++this.activeSlot;
                        break;
                     case 2:
                        this.activeSlot = 0;
                        break;
                     case 4:
                        this.activeSlot = 3;
                        break;
                     default:
                        break;
                  }
                  break;
               case 256:
               case 8192:
               case 8388608:
                  // Slot 0 offers the second action only when lineage is not -1. Otherwise it
                  // offers just the first.
                  if (this.activeSlot == 0 && this.game.player.getStable().horses[this.horseIndex].lineage != -1) {
                     this.overlayA = new ScrollList(new String[]{this.actionLabels[0], this.actionLabels[1]});
                     break;
                  }

                  if (this.activeSlot == 0) {
                     this.overlayA = new ScrollList(new String[]{this.actionLabels[0]});
                     break;
                  }

                  // Slot 1 offers its actions only when a mount is present. With no mount the key
                  // does nothing and no overlay opens.
                  if (this.activeSlot == 1 && this.game.player.getStable().horses[this.horseIndex].mount != null) {
                     this.overlayA = new ScrollList(new String[]{this.actionLabels[1], this.actionLabels[2]});
                     break;
                  }

                  if (this.activeSlot != 1) {
                     // An empty equipment slot offers only the first action. A filled slot offers
                     // all of actionLabels.
                     if (this.game.player.getStable().horses[this.horseIndex].equipment[this.activeSlot - 2] == null) {
                        this.overlayA = new ScrollList(new String[]{this.actionLabels[0]});
                        break;
                     }

                     this.overlayA = new ScrollList(this.actionLabels);
                  }
                  break;
               case 16384:
                  this.feedMode = false;
                  break;
               default:
                  break;
            }

            return true;
         }

         // With no horse in the slot, every key is swallowed, including 16384, so the screen is
         // not left from here.
         if (this.game.player.getStable().horses[this.horseIndex] == null) {
            return true;
         }

         // Type 0 horses use actionMenu and confirmMenu, which are matched by label. Type 1 horses
         // use feedMenu, which is matched by fixed position 0 to 9. That fixed order must stay in
         // step with the entries buildHorseList creates.
         switch (this.game.player.getStable().horses[this.horseIndex].type) {
            case 0:
               if (this.confirmMenu != null) {
                  switch (key) {
                     case 256:
                     case 8192:
                     case 8388608:
                        switch (this.confirmMenu.selected) {
                           case 0:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 0);
                              return true;
                           case 1:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 1);
                              return true;
                           default:
                              return true;
                        }
                     case 16384:
                        this.confirmMenu = null;
                        break;
                     default:
                        this.confirmMenu.handleKey(key);
                        break;
                  }

                  return true;
               }

               if (this.actionMenu != null) {
                  switch (key) {
                     case 256:
                     case 8192:
                     case 8388608:
                        // Menu entries are matched against basicCommands and horseCommands by
                        // text. This works even when the menu is the concatenation built at 472.
                        if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[0])) {
                           this.awaitingResult = true;
                           this.game.player.openMenu(-2);
                           this.game.startInput();
                           // With nothing to feed, the input is hidden and the amount is forced to
                           // 0, so a later confirm cannot send a stale count.
                           if (this.game.player.getSelectedItem() == null) {
                              this.game.setInputVisible(false);
                              this.game.showMessage("\u6ca1\u6709\u9053\u5177\u53ef\u4ee5\u5582\u517b\u9a91\u5ba0");
                              this.game.inputValue = 0;
                           } else {
                              int itemCount = this.game.player.getSelectedItem().index;
                              this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                           }
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[1])) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(-1);
                           buffer.output.writeInt(1);
                           Message message = new Command2((byte)28, (byte)1, this.game.player.id, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                           horsePanel = null;
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[2])) {
                           this.confirmMenu = new ScrollList(new String[]{actionCommands[2], actionCommands[3]});
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[3])) {
                           InfoCard dialog = new InfoCard("\u786e\u5b9a\u8981\u4e22\u5f03\u8fd9\u4e2a\u9a91\u5ba0\u86cb\uff1f");
                           // The discard confirmation carries request 28/8 with this horse's id.
                           // The alert reports back to this screen through its listener attribute.
                           dialog.setOption(1, ScreenManager.buildSendPt(true, 28, 8, new Object[]{new Integer(this.game.player.getStable().horses[this.horseIndex].horseId)}));
                           dialog.setSoftKey(24, "!back");
                           dialog.setAttr("listener", this);
                           MainCanvas.showAlert(dialog);
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(horseCommands[0])) {
                           // overlayB comes from createSexMenu. Its confirm is handled at the top
                           // of this method with the +5 offset.
                           this.overlayB = createSexMenu();
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(horseCommands[2])) {
                           Horse horse = this.game.player.getStable().horses[this.horseIndex];
                           this.sendItemRequest(8, horse.horseId, horse.coat, 2, horse);
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(horseCommands[3])) {
                           this.showRenewDialog(this.game.player.getStable().horses[this.horseIndex]);
                        }

                        this.actionMenu = null;
                        break;
                     case 16384:
                        this.actionMenu = null;
                        this.showEmptyMenu();
                        break;
                     default:
                        this.actionMenu.handleKey(key);
                        break;
                  }

                  return true;
               }

               // handleKey6 gets first chance before the action menu opens. If it consumes the
               // key, no menu is built.
               if (this.handleKey6(key)) {
                  return true;
               }

               switch (key) {
                  case 256:
                  case 8192:
                  case 8388608:
                     // A nonzero coat with zero wins offers horseCommands. A nonzero coat with
                     // wins offers basicCommands followed by extraCommands. A zero coat offers
                     // basicCommands only.
                     if (this.game.player.getStable().horses[this.horseIndex].coat != 0) {
                        if (this.game.player.getStable().horses[this.horseIndex].wins == 0) {
                           this.actionMenu = new ScrollList(horseCommands);
                           break;
                        }

                        String[] commands = new String[basicCommands.length + extraCommands.length];
                        System.arraycopy(basicCommands, 0, commands, 0, basicCommands.length);
                        System.arraycopy(extraCommands, 0, commands, basicCommands.length, extraCommands.length);
                        this.actionMenu = new ScrollList(commands);
                        break;
                     }

                     this.actionMenu = new ScrollList(basicCommands);
                     break;
                  case 16384:
                     return false;
                  default:
                     break;
               }
               break;
            case 1:
               if (this.feedMenu != null) {
                  switch (key) {
                     case 256:
                     case 8192:
                     case 8388608:
                        switch (this.feedMenu.selected) {
                           case 0:
                              this.awaitingResult = true;
                              this.game.player.openMenu(-16);
                              this.game.startInput();
                              this.game.setInputLabel("\u6570\u91cf:");
                              if (this.game.player.getSelectedItem() == null) {
                                 this.game.showMessage("\u60a8\u6ca1\u6709\u88c5\u5907\u53ef\u4ee5\u5582\u517b\u9a91\u5ba0");
                                 this.game.setInputVisible(false);
                              } else {
                                 int itemCount = this.game.player.getSelectedItem().index;
                                 this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                              }

                              this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth,
                                    167 + MainMIDlet.cellHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.cellHeight / 2 + 2, 99);
                              ((GameFrameCanvas)this.game).setMenuCommands(new int[]{16, 0, 24});
                              break;
                           case 1:
                              this.awaitingResult = true;
                              this.game.player.openMenu(-10);
                              this.game.startInput();
                              this.game.setInputLabel("\u6570\u91cf:");
                              if (this.game.player.getSelectedItem() == null) {
                                 this.game.showMessage("\u60a8\u6ca1\u6709\u9053\u5177\u53ef\u4ee5\u5582\u517b\u9a91\u5ba0");
                                 this.game.setInputVisible(false);
                              } else {
                                 int itemCount = this.game.player.getSelectedItem().index;
                                 this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                                 this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth,
                                       167 + MainMIDlet.cellHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.cellHeight / 2 + 2, 99);
                              }

                              ((GameFrameCanvas)this.game).setMenuCommands(new int[]{16, 0, 24});
                              break;
                           case 2:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 0);
                              break;
                           case 3:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 1);
                              break;
                           case 4:
                              this.feedMode = true;
                              break;
                           case 5: {
                              // Only a horse other than the stable's current horse may be sent
                              // this request. Otherwise a message is shown instead.
                              if (this.game.player.getStable().curHorseId == this.game.player.getStable().horses[this.horseIndex].horseId) {
                                 this.game.showMessage("\u53ea\u6709\u4f11\u606f\u7684\u9a91\u5ba0\u624d\u80fd\u8fdb\u5316");
                                 break;
                              }

                              InfoCard dialog = new InfoCard((new StringBuffer()).append("\u662f\u5426\u60f3\u8fdb\u5316").append(this.game.player.getStable().horses[this.horseIndex].name).append("?").toString());
                              dialog.setOption(1, ScreenManager.buildSendPt(true, 28, 12, new Object[]{new Integer(this.game.player.getStable().horses[this.horseIndex].horseId)}));
                              dialog.setSoftKey(24, "!back");
                              dialog.setAttr("listener", this);
                              MainCanvas.showAlert(dialog);
                              break;
                           }
                           case 6: {
                              // Same rule as 538: the current horse is refused with a message
                              // before the request is built.
                              if (this.game.player.getStable().curHorseId == this.game.player.getStable().horses[this.horseIndex].horseId) {
                                 this.game.showMessage("\u53ea\u6709\u4f11\u606f\u7684\u5ba0\u7269\u624d\u53ef\u4ee5\u8fdb\u884c\u54c1\u8d28\u63d0\u5347");
                                 break;
                              }

                              DataBuffer buffer = new DataBuffer();
                              buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                              Message message = new Command2((byte)28, (byte)13, this.game.player.id, 0, buffer);
                              message.listener = this;
                              ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                              break;
                           }
                           case 7: {
                              InfoCard dialog = new InfoCard("\u786e\u5b9a\u8981\u4e22\u5f03\u8fd9\u4e2a\u9a91\u5ba0\uff1f");
                              dialog.setOption(1, ScreenManager.buildSendPt(true, 28, 8, new Object[]{new Integer(this.game.player.getStable().horses[this.horseIndex].horseId)}));
                              dialog.setSoftKey(24, "!back");
                              dialog.setAttr("listener", this);
                              MainCanvas.showAlert(dialog);
                              break;
                           }
                           case 8: {
                              Horse horse = this.game.player.getStable().horses[this.horseIndex];
                              this.sendItemRequest(8, horse.horseId, horse.coat, 2, horse);
                              break;
                           }
                           case 9:
                              this.showRenewDialog(this.game.player.getStable().horses[this.horseIndex]);
                              break;
                           default:
                              break;
                        }

                        return true;
                     case 16384:
                        // Backing out of feedMenu redraws whichever page attributeMode points to
                        // before the menu is dropped.
                        if (attributeMode == 0) {
                           this.showFeedMenu();
                        } else {
                           this.showTrainMenu();
                        }

                        this.feedMenu = null;
                        break;
                     default:
                        this.feedMenu.handleKey(key);
                        break;
                  }

                  return true;
               }

               // As for type 0, handleKey6 may consume the key before the attribute pages see it.
               if (this.handleKey6(key)) {
                  return true;
               }

               // attributeMode, attributeIndex and amount are static, so the page and cursor carry
               // over between instances of this screen.
               if (attributeMode == 0) {
                  switch (key) {
                     case 2:
                     case 1048576:
                        // Moving up stops at index 0. Moving down past the last attribute switches
                        // to page 1 instead of advancing.
                        if (attributeIndex != 0) {
                           --attributeIndex;
                        }
                        break;
                     case 64:
                     case 67108864:
                        (new StringBuffer()).append("horse_attribute_index = ").append(attributeIndex).toString();
                        if (attributeIndex == attributeNames.length - 1) {
                           attributeMode = 1;
                           this.showTrainMenu();
                           break;
                        }

                        ++attributeIndex;
                        break;
                     case 256:
                     case 8388608: {
                        if (attributeIndex == 0) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(0);
                           buffer.output.writeInt(1);
                           Message message = new Command2((byte)28, (byte)2, this.game.player.id, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                           break;
                        }

                        DataBuffer buffer = new DataBuffer();
                        buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                        // Index 0 is handled by the branch above, so here attributeIndex is at
                        // least 1 and is sent plus one. Index 1 sends 2, and the value 1 is never
                        // sent from this path.
                        buffer.output.writeInt(attributeIndex == 0 ? 0 : attributeIndex + 1);
                        buffer.output.writeInt(1);
                        Message message = new Command2((byte)28, (byte)2, this.game.player.id, 0, buffer);
                        message.listener = this;
                        ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                        break;
                     }
                     case 8192:
                        // Key 8192 opens the horse list, passing whether the coat is nonzero. The
                        // same happens at 703.
                        this.feedMenu = this.buildHorseList(this.game.player.getStable().horses[this.horseIndex].coat != 0);
                        break;
                     case 16384:
                        return false;
                     default:
                        break;
                  }
                  break;
               }

               // On page 1, amount is a two-position cursor, 0 or 1. Moving up from 0 returns to
               // page 0.
               if (attributeMode == 1) {
                  switch (key) {
                     case 2:
                     case 1048576:
                        if (amount == 0) {
                           attributeMode = 0;
                           this.showFeedMenu();
                           break;
                        }

                        if (amount == 1) {
                           amount = 0;
                        }
                        break;
                     case 64:
                     case 67108864:
                        if (amount == 0) {
                           amount = 1;
                        }
                        break;
                     case 256:
                     case 8388608: {
                        // Position 0 makes this horse current by sending the old and new ids, and
                        // only if it is not already current. Position 1 sends the current id with
                        // -1, and only when this horse is the current one.
                        int currentHorseId = this.game.player.getStable().curHorseId;
                        if (amount == 0) {
                           if (currentHorseId != this.game.player.getStable().horses[this.horseIndex].horseId) {
                              DataBuffer buffer = new DataBuffer();
                              buffer.output.writeInt(currentHorseId);
                              buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                              Message message = new Command2((byte)28, (byte)4, this.game.player.id, 0, buffer);
                              message.listener = this;
                              ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                           }
                           break;
                        }

                        if (currentHorseId == this.game.player.getStable().horses[this.horseIndex].horseId) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(currentHorseId);
                           buffer.output.writeInt(-1);
                           Message message = new Command2((byte)28, (byte)4, this.game.player.id, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)message);
                        }
                        break;
                     }
                     case 8192:
                        this.feedMenu = this.buildHorseList(this.game.player.getStable().horses[this.horseIndex].coat != 0);
                        break;
                     case 16384:
                        return false;
                     default:
                        break;
                  }
               }
               break;
            default:
               break;
         }

         return true;
      } catch (Throwable thrown) {
         // Every exception goes through rethrow, including the checked ones from the DataBuffer
         // writes. The throw statement also lets the method end without a return value.
         throw rethrow(thrown);
      }
   }


    // Horse stable screen: horse selection, feeding, equipping, sex and renewal menus,
    // the skill menu and the fly-to-task dialog, with the key handling for them.
   private static ScrollList createSexMenu() {
      ScrollList menu = new ScrollList(sexOptions);
      menu.setHeader(new RichTextView("请选择骑宠的向性", MainMIDlet.font, 220, MainMIDlet.fontHeight * 3));
      menu.getHeader().setPosition(120, 5);
      menu.getHeader().setAnchor(17);
      menu.getHeader().setColor(16774102);
      return menu;
   }

   public final void checkSexMenu(Horse horse) {
      // The sex menu is built only for type 1 horses whose gender is still -1.
      if(horse != null && horse.type == 1 && horse.gender == -1)
         this.overlayB = createSexMenu();

   }

   // Moves the non-null entries to the front, keeping their order.
   public static void sortHorses(Horse[] horses) {
      // Compacts in place and keeps order: [null, A, null, B] becomes [A, B, null, null]. The
      // target is the count of non-null entries placed so far, so it never passes the index.
      int target = 0;

      for(int index = 0; index < horses.length; ++index) {
         if(horses[index] != null) {
            if(target != index) {
               // The target is below the index here, so clearing the source never erases an entry
               // already moved.
               horses[target++] = horses[index];
               horses[index] = null;
            } else {
               ++target;
            }
         }
      }

   }

   private void useItem(SlotState slot, int modifierIndex, int originalCount) throws IOException {
      Sprite2 item = slot.getOwner();
      // An item no longer in the bag closes the screen named "rHorse" instead of sending.
      if (game.player.getData().bag.getCount(slot) <= 0) {
         game.showMessage("没有该物品");
         ScreenManager.removeScreenNamed("rHorse");
      } else {
         if (item instanceof Equipment) {
            Equipment equip = (Equipment)item;
            // Equipment whose stat 3 is 0 is refused before anything is sent.
            if (equip.getStat(3) == 0) {
               game.showMessage("您的骑宠不喜欢白色装备");
               return;
            }
         }

         if (item instanceof Card) {
            Card card = (Card)item;
            // A card qualifies only if it has a key containing "showHorse". A null key is refused
            // first so indexOf is never called on null.
            if (card.tag == null) {
               game.showMessage("宝宝不喜欢这个物品，请使用骑宠专用道具喂养。");
               return;
            }

            if (card.tag.indexOf("showHorse") == -1) {
               game.showMessage("宝宝不喜欢这个物品，请使用骑宠专用道具喂养。");
               return;
            }
         }

         // Write order is the request layout: horse id, kind, item id, modifier, bag position,
         // count.
         DataBuffer buf = new DataBuffer();
         buf.output.writeInt(game.player.getData().horses[horseIndex].horseId);
         buf.output.writeInt(item.getKind());
         buf.output.writeInt(item.id);
         buf.output.writeInt(modifierIndex);
         buf.output.writeInt(slot.count);
         buf.output.writeInt(originalCount);
         new StringBuffer().append("喂养数量=").append(originalCount).toString();
         Command2 feed = new Command2((byte)28, (byte)3, game.player.id, 0, buf);
         // The slot and count travel with the command, so the reply handler can update that bag
         // entry.
         feed.setArgs(new Object[]{slot, new Integer(originalCount)});
         feed.listener = this;
         ((GameFrameCanvas)game).wapConnection.send(feed);
         // The dialog closes and input stops right after sending, so a second feed cannot be
         // issued before the reply.
         feedDialogOpen = false;
         game.stopInput();
      }

   }

   private void handleKey6Sub(int actionId, int slotIndex) throws IOException {
      DataBuffer buf = new DataBuffer();
      buf.output.writeInt(actionId);
      buf.output.writeInt(slotIndex);
      Command2 request = new Command2((byte)28, (byte)6, game.player.id, 0, buf);
      request.listener = this;
      ((GameFrameCanvas)game).wapConnection.send(request);
   }

   private static ScrollList buildHorseList(boolean withExtras) {
      ScrollList list;
      if(withExtras) {
         // Action commands come first, so their indices match in both list variants.
         String[] commands = new String[actionCommands.length + extraCommands.length];
         System.arraycopy(actionCommands, 0, commands, 0, actionCommands.length);
         System.arraycopy(extraCommands, 0, commands, actionCommands.length, extraCommands.length);
         list = new ScrollList(commands);
      } else {
         list = new ScrollList(actionCommands);
      }

      return list;
   }

   private void showRenewDialog(Horse horse){
       int horseId = horse.horseId;
       // The two commands differ only in their last argument, 0 for the left key and 1 for the
       // right.
       int yunbiao = horse.bound == true ? 1 : 0;
       int age = horse.coat;
       new StringBuffer().append("是否续费:").append(8).append(",").append(horseId).append(",").append(age).append(",").append(yunbiao).toString();
       InfoCard alert = new InfoCard("是否续费");
       alert.setLeftCommand(4, ScreenManager.buildSendPt(false, 2, 53, new Object[]{new Integer(8), new Integer(horseId), new Integer(yunbiao), new Integer(age), new Integer(0)}));
       alert.setRightCommand(25, ScreenManager.buildSendPt(false, 2, 53, new Object[]{new Integer(8), new Integer(horseId), new Integer(yunbiao), new Integer(age), new Integer(1)}));
       alert.setAttribute("listener", this);
       MainCanvas.showAlert(alert);
   }

   public final boolean handleKey6(int keyMask) {
      switch (keyMask) {
         case 2:
         case 1048576:
            if (attributeMode == 0 && attributeIndex == 1) {
               cursorRow2 = 0;
            }
            break;
         case 4:
         case 4194304:
            // Switching horse resets the attribute view and cursor, so the new horse opens on its
            // first page.
            attributeMode = 0;
            attributeIndex = 0;
            cursorRow2 = 0;
            if (horseIndex == 0) {
               // Moving left from the first slot wraps to the last existing slot.
               horseIndex = game.player.getData().horses.length - 1;
            } else {
               --horseIndex;
            }

            // Menu commands are refreshed before the sprite is built, so an empty slot still gets
            // its own commands alongside the message.
            refreshSlotView();
            if (!isSlotFree(game.player, horseIndex)) {
               horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
               checkSexMenu(game.player.getData().horses[horseIndex]);
            } else {
               game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
            }

            return true;
         case 32:
         case 16777216:
            attributeMode = 0;
            attributeIndex = 0;
            cursorRow2 = 0;
            // Slot 3 always wraps to slot 0, before the array-length test below is consulted.
            if (horseIndex == 3) {
               horseIndex = 0;
               refreshSlotView();
               if (!isSlotFree(game.player, horseIndex)) {
                  horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
                  checkSexMenu(game.player.getData().horses[horseIndex]);
               } else {
                  game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
               }
            } else if (horseIndex + 1 >= game.player.getData().horses.length) {
               if (actionState == 0) {
                  InfoCard alert = null;
                  if (isSlotFree(game.player, horseIndex)) {
                     ((GameFrameCanvas)game).setMenuCommands(new int[]{0, 24, 0});
                  } else {
                     showEmptyMenu();
                  }

                  // Only stables of two or three slots get an offer. Any other length shows no
                  // alert.
                  if (game.player.getData().horses.length == 2) {
                     alert = new InfoCard("开放第三栏需要100金条，是否开放?");
                  } else if (game.player.getData().horses.length == 3) {
                     alert = new InfoCard("开放第四栏需要200金条，是否开放?");
                  }

                  if (alert != null) {
                     alert.setLeftCommandStyled(1, 0, ScreenManager.buildSendPt(true, 2, 50, (Object[])null));
                     alert.setRightCommand(24, "!back");
                     alert.setAttribute("listener", this);
                     MainCanvas.showAlert(alert);
                  }
               } else {
                  horseIndex = 0;
                  refreshSlotView();
                  if (!isSlotFree(game.player, horseIndex)) {
                     horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
                     checkSexMenu(game.player.getData().horses[horseIndex]);
                  } else {
                     game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
                  }
               }
            } else {
               ++horseIndex;
               refreshSlotView();
               if (!isSlotFree(game.player, horseIndex)) {
                  horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
                  checkSexMenu(game.player.getData().horses[horseIndex]);
               } else {
                  game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
               }
            }

            return true;
         case 64:
         case 67108864:
            if (attributeMode == 0 && attributeIndex == 1) {
               cursorRow2 = 4;
            }
            break;
      }

      return false;
   }

   public static boolean isSlotFree(HeroView host, int index) {
      // A slot counts as empty when it is null or holds a placeholder with horseId -1. The index
      // must be within the array.
      return host.getData().horses[index] == null || host.getData().horses[index].horseId == -1;
   }

   private void refreshSlotView() {
      // The checks run in priority order. A held item or action state 1 or 2 overrides anything
      // about the horse itself.
      if (currentItem != null || actionState == 1) {
         ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24});
      } else if (actionState == 2) {
         ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24});
      } else if (isSlotFree(game.player, horseIndex)) {
         ((GameFrameCanvas)game).setMenuCommands(new int[]{0, 24});
      } else if (game.player.getData().horses[horseIndex].type == 0) {
         showEmptyMenu();
      } else if (attributeMode == 0) {
         showFeedMenu();
      } else {
         showTrainMenu();
      }

   }

   private void showFeedMenu() {
      ((GameFrameCanvas)game).setMenuCommands(new int[]{16, 24, 32});
   }

   private void showTrainMenu() {
      ((GameFrameCanvas)game).setMenuCommands(new int[]{16, 24, 33});
   }

   private void showEmptyMenu() {
      ((GameFrameCanvas)game).setMenuCommands(new int[]{17, 24, 17});
   }

   public final void sendUnequipCard(Card card, Horse horse) throws IOException {
      activeSlot = 1;

      // If several horses match, the last match wins. With no match, horseIndex keeps its previous
      // value, so the return below fires only if it was already -1.
      for(int index = 0; index < game.player.getData().horses.length; ++index) {
         if (game.player.getData().horses[index] != null && game.player.getData().horses[index].horseId == horse.horseId) {
            horseIndex = index;
         }
      }

      if (horseIndex == -1) {
         return;
      }

      DataBuffer buf = new DataBuffer();
      buf.output.writeInt(horse.horseId);
      new StringBuffer().append("卸下骑宠ID").append(horse.horseId).toString();
      buf.output.writeInt(16);
      // Without a card, three zeros keep the record the same length, so the mounted-card id below
      // stays at the same offset.
      if (card == null) {
         buf.output.writeInt(0);
         buf.output.writeInt(0);
         buf.output.writeInt(0);
      } else {
         new StringBuffer().append("horseCard.ID = ").append(card.id).toString();
         buf.output.writeInt(card.id);
         buf.output.writeInt(1);
         buf.output.writeInt(card.timeLimit);
         new StringBuffer().append("horseCard.prop_timelimit = ").append(card.timeLimit).toString();
      }

      if (horse.mount != null) {
         buf.output.writeInt(horse.mount.id);
         new StringBuffer().append("要卸下的骑宠卡 : ").append(horse.mount.timeLimit).toString();
      } else {
         buf.output.writeInt(0);
      }

      buf.output.writeInt(1);
      Command2 request = new Command2((byte)28, (byte)5, game.player.id, 0, buf);
      request.listener = this;
      ((GameFrameCanvas)game).wapConnection.send(request);
   }

   private void sendEquipItem(SlotState item, int slot) throws IOException {
      DataBuffer buf = new DataBuffer();
      buf.output.writeInt(game.player.getData().horses[horseIndex].horseId);
      // A null item means unequip. The slot code is then slot + 11 (slot 0 sends 11) instead of
      // the equipment's stat 5.
      if (item == null) {
         buf.output.writeInt(slot + 11);
      } else {
         // The item's owner must be an Equipment, otherwise this cast throws.
         buf.output.writeInt(((Equipment)item.getOwner()).getStat(5));
      }

      if (item == null) {
         buf.output.writeInt(0);
         buf.output.writeInt(0);
         buf.output.writeInt(0);
      } else {
         buf.output.writeInt(item.getOwner().id);
         buf.output.writeInt(item.enabled ? 1 : 0);
         buf.output.writeInt(item.count);
      }

      // The id currently in the slot is sent last, or 0 if the slot is empty.
      if (game.player.getData().horses[horseIndex].equipment[slot] != null) {
         buf.output.writeInt(game.player.getData().horses[horseIndex].equipment[slot].id);
      } else {
         buf.output.writeInt(0);
      }

      buf.output.writeInt(1);
      Command2 request = new Command2((byte)28, (byte)5, game.player.id, 0, buf);
      request.listener = this;
      ((GameFrameCanvas)game).wapConnection.send(request);
   }

   public static void clearSlotById(HeroView host, int horseId) {
      // Only the first slot with that id is cleared. Later slots are not shifted down.
      for(int index = 0; index < host.getData().horses.length; ++index) {
         if (host.getData().horses[index] != null && host.getData().horses[index].horseId == horseId) {
            host.getData().horses[index] = null;
            return;
         }
      }

   }

   public static boolean addHorseToSlot(HeroView host, Horse horse) {
      // Fills the first empty slot, which may overwrite a placeholder. Returns false and stores
      // nothing when every slot is taken.
      for(int index = 0; index < host.getData().horses.length; ++index) {
         if (isSlotFree(host, index)) {
            host.getData().horses[index] = horse;
            return true;
         }
      }

      return false;
   }

   public final Horse getCurrentHorse() {
      // A placeholder with horseId -1 is reported as no horse.
      return game.player.getData().horses[horseIndex] != null && game.player.getData().horses[horseIndex].horseId != -1 ? game.player.getData().horses[horseIndex] : null;
   }

   private static void clipPanel(Graphics graphics) {
      // Drawing is clipped to the panel's inner area within the 240 by 320 screen.
      graphics.setClip(3, 38, 234, 259);
   }

   private static void clipFullScreen(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
   }

   public final void closeSkillMenu() {
      skillMenuView = null;
      game.player.openSkillList();
   }

   public final boolean handleSkillKey(int keyMask) {
      try {
         if(skillMenuView != null) {
            // The open menu receives every key first. Confirm keys then act on its selection.
            skillMenuView.handleKey(keyMask);
            switch(keyMask) {
            case 256:
            case 8192:
            case 1048576:
               switch(skillMenuView.selected) {
               case 0:
                  // A type 1 skill is usable only if every modifier has value at most 0, kind 2 or
                  // 25, and cost other than 1. One failing modifier blocks the whole skill.
                  if(game.player.getData().canUseSkill(game.player.currentSkill()) && game.player.currentSkill().getEnergyCost() != 1) {
                     Skill skill = game.player.currentSkill();
                     boolean usable = true;
                     if(skill.skillType == 1) {
                        for(int i = 0; i < skill.items.length; ++i) {
                           Modifier modifier = skill.items[i];
                           if(modifier.value > 0 || modifier.type != 2 && modifier.type != 25 || modifier.cost == 1) {
                              usable = false;
                              break;
                           }
                        }
                     }

                     if(usable) {
                        game.player.sendSkillUse(game.player.currentSkill());
                        skillMenuView = null;
                        return true;
                     }
                  }

                  // Every refusal path also closes the menu.
                  game.showMessage("对不起，现在您无法使用这个技能");
                  skillMenuView = null;
                  return true;
               case 1: {
                  DataBuffer buf = new DataBuffer();
                  buf.output.writeInt(game.player.currentSkill().id);
                  Command2 c2 = new Command2((byte)6, (byte)6, game.player.id, 0, buf);
                  // The command is marked not ready before sending, and this screen listens for
                  // the reply.
                  c2.ready = false;
                  c2.listener = this;
                  ((GameFrameCanvas)game).wapConnection.send(c2);
                  return true;
               }
               default:
                  return true;
               }
            case 16384:
               skillMenuView = null;
               break;
            default:
               break;
            }
            return true;
         }

         switch(keyMask) {
         case 256:
         case 8192:
         case 8388608:
            // The menu opens only when a skill is selected.
            if(game.player.currentSkill() != null) {
               skillMenuView = new ScrollList(itemUseLabels);
            }
            break;
         case 16384:
            // Returning false lets the caller handle this key.
            return false;
         case 524288:
         case 2097152:
         case 33554432:
         case 134217728:
            MainMIDlet.canvas.bindShortcut(keyMask, game.player.currentSkill().name, 2);
            break;
         default:
            game.player.scrollSkills(keyMask);
         }

         return true;
      } catch (Throwable thrown) {
         // Passes the unchecked-declared IOException from the network write through.
         throw rethrow(thrown);
      }
   }

   public final void paintSkillsPanel(Graphics graphics) {
      game.player.paintSkills(graphics);
      if(skillMenuView != null) {
         skillMenuView.paint(graphics);
      }

   }

   public static int getItemCount(HeroView host, String itemKey) {
      SlotState item = host.getData().bag.findByName(itemKey, 1, 0);
      return item != null ? item.index : 0;
   }

   public final void openFlyMenu() {
      flyMenu = null;
      ((GameFrameCanvas)game).setMenuCommands(new int[]{3, 24, 31});
      game.player.loadTasks();
      // Bound and unbound feathers count together toward the total shown in the dialog.
      flyCount = getItemCount(game.player, "飞翔之羽") + getItemCount(game.player, "飞翔之羽(绑定)");
   }

   private void trackTask(Task flytask) {
      InfoCard alert;
      // On special maps only a back command is offered, and no request is built.
      if (RiskScene.isSpecialMap(game.player.mapName)) {
         alert = new InfoCard("新手村无法体验飞行乐趣，请赶快到外面的世界去闯荡体验吧！");
         alert.setLeftCommand(1, "!back");
      } else {
         flyCount = getItemCount(game.player, "飞翔之羽") + getItemCount(game.player, "飞翔之羽(绑定)");
         alert = new InfoCard(new StringBuffer().append("是否飞行任务地图，需要飞翔之羽1个,您拥有").append(flyCount).append("个").toString());
         // The request carries the task's title and state.
         alert.setLeftCommandStyled(20, 0, ScreenManager.buildSendPt(true, 2, 47, new Object[]{new Integer(0), flytask.title, new Integer(flytask.state)}));
         alert.setAttr("listener", game.player);
      }

      alert.setRightCommand(24, "!back");
      MainCanvas.showAlert(alert);
   }


    public final boolean onTaskListKey(int key) {
        if (taskMenu != null) {
            switch (key) {
                case 256:
                case 8192:
                case 8388608:
                    {
                        Task task;
                        // With no selected task the method returns before taskMenu is cleared, so
                        // the action menu stays open.
                        if ((task = game.player.getSelectedTask()) == null) {
                            return true;
                        }
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24, 31});
                        switch (taskMenu.selected) {
                            case 0:
                                trackTask(task);
                                break;
                            case 1:
                                {
                                    shownTask = task;
                                    ScreenManager.push("taskShow");
                                    break;
                                }
                            case 2:
                                {
                                    // ask before abandoning the selected task
                                    InfoCard alert;
                                    (alert = new InfoCard(new StringBuffer().append("\u786e\u5b9a\u8981\u653e\u5f03\u4efb\u52a1[")
                                            .append(task.title).append("]\u5417").toString()))
                                            .setCommand(1, ScreenManager.buildRequest(false, 9, 2, new Object[]{new Integer(task.taskId), new Integer(0)}));
                                    alert.setAttr("listener", game.player);
                                    alert.setBackCommand(24, "!back");
                                    MainCanvas.showAlert(alert);
                                    break;
                                }
                            default:
                                break;
                        }
                        // The action menu closes after any selection key, even when the selected
                        // index matches no case.
                        taskMenu = null;
                        break;
                    }
                case 16384:
                    ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24, 31});
                    taskMenu = null;
                    break;
                default:
                    {
                        taskMenu.handleKey(key);
                        break;
                    }
            }
            return true;
        }
        switch (key) {
            case 256:
            case 8388608:
                {
                    // MIDP TextField with at most 6 characters and constraint 0, which is
                    // TextField.ANY.
                    petNameField = new TextField("\u602a\u7269\u540d\u5b57", null, 6, 0);
                    petNameDialog = new LoginForm("\u8bf7\u8f93\u5165\u60a8\u8981\u67e5\u8be2\u7684\u602a\u7269");
                    ((Form) petNameDialog).append(petNameField);
                    petNameDialog.setConfirmable(true);
                    petNameDialog.setListener(this);
                    break;
                }
            case 8192:
                {
                    // The action menu opens only when the player has at least one task; otherwise
                    // a message is shown.
                    if (taskMenu == null && game.player.getData().items.size() > 0) {
                        taskMenu = new ScrollList(taskActionLabels);
                        break;
                    }
                    game.showMessage("\u6ca1\u6709\u4efb\u52a1!");
                    break;
                }
            case 16384:
                // The only path here that returns false; every other key is reported as handled.
                return false;
            default:
                game.player.scrollTasks(key);
                break;
        }
        return true;
    }

    public final void paintTaskList(Graphics graphics) {
        game.player.drawTaskList(graphics);
        if (taskMenu != null) {
            taskMenu.paint(graphics);
        }
    }

    public final void openTaskDetail() {
        StringBuffer buffer;
        (buffer = shownTask.buildText(false)).append(RichTextView.openTags[3]).append("a4ee0c").append("\u4efb\u52a1\u5956\u52b1:\n").append(RichTextView.closeTags[3])
                .append(RichTextView.openTags[3]).append("fff78c")
                .append(new StringBuffer().append("\u7ecf\u9a8c:").append(shownTask.exp).toString()).append("   ");
        // Cleared first so rewards from a previously shown task are not listed again.
        itemRewards.removeAllElements();
        // reward types 0, 1 and 2 are listed below the text and can be selected
        for (int i = 0; i < shownTask.rewards.length; i++) {
            // Types 0, 1 and 2 go to itemRewards to be listed and selected; any other type is
            // written into the text. Types past the end of itemTypeNames get a fixed fallback
            // label, not an index error.
            if (shownTask.rewards[i].rewardType != 1 && shownTask.rewards[i].rewardType != 2 && shownTask.rewards[i].rewardType != 0) {
                buffer.append(shownTask.rewards[i].rewardType >= GameDataTables.itemCategoryNames.length ? "\u5176\u4ed6" : GameDataTables.itemCategoryNames[shownTask.rewards[i].rewardType]).append(":").append(shownTask.rewards[i].count)
                        .append("\n");
            } else {
                itemRewards.addElement(shownTask.rewards[i]);
            }
        }
        taskText = new RichTextView(buffer.toString(), MainMIDlet.font, 224, 270 - MainMIDlet.lineHeight - 6);
        taskText.setPosition(8, 33);
        // Anchor 20 is TOP | LEFT (16 + 4) in MIDP Graphics.
        taskText.setAnchor(20);
        taskText.setColor(10808844);
        // Starts at the top, matching page = 0 set at the end of this method.
        taskText.scrollY = 0;
        // Number of the last page, counted from zero, for text lines plus one line per item
        // reward. With textHeight 200, lineHeight 20, two rewards and linesPerPage 10: (10 + 2) /
        // 10 = 1, so two pages. linesPerPage must be nonzero before this runs.
        lastPage = (taskText.totalHeight / MainMIDlet.lineHeight + itemRewards.size()) / linesPerPage;
        if (itemRewards.size() > 0) {
            // rewardIndex -1 marks a task with no item rewards; the selection keys and the command
            // set below test for it.
            rewardIndex = 0;
        } else {
            rewardIndex = -1;
        }
        if (rewardIndex == -1) {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{20, 24});
        } else {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{20, 24, 31});
        }
        showingRewardDetail = false;
        page = 0;
    }

    public final void paintTaskDetail(Graphics graphics) {
        GameFrameCanvas.drawTitleFrame(graphics);
        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "\u4efb\u52a1\u8be6\u60c5");
        GameFrameCanvas.drawColoredFrame(graphics, 5, 28, 230, 270, 2950917);
        if (showingRewardDetail) {
            if (rewardDetail != null) {
                rewardDetail.paint(graphics);
                GameFrameCanvas.updatePanel(rewardDetail);
                return;
            }
        } else {
            taskText.paint(graphics);
            // item rewards are drawn under the text on the last page
            if (lastPage == page) {
                int remaining;
                // Height of task text still left on this page, never negative, so the reward rows
                // start right under it. With textHeight 120 on page 0 they start at 120; with
                // textHeight 200, lineHeight 20, linesPerPage 10 on page 1 it is 200 - 200 = 0 and
                // they start at the top.
                int top = (remaining = taskText.totalHeight - MainMIDlet.lineHeight * linesPerPage * page) > 0 ? remaining : 0;
                if (rewardIndex != -1) {
                    graphics.setColor(2950917);
                    // Same y formula as the reward rows below, so the highlight sits exactly on
                    // row rewardIndex.
                    graphics.fillRect(5, top + 32 + MainMIDlet.lineHeight * rewardIndex, 230, MainMIDlet.lineHeight);
                }
                graphics.setColor(10808844);
                for (int i = 0; i < itemRewards.size(); i++) {
                    Reward reward = (Reward) itemRewards.elementAt(i);
                    // Types 0 to 2 index itemTypeNames directly, so that table must hold at least
                    // three entries.
                    graphics.drawString(new StringBuffer().append(GameDataTables.itemCategoryNames[reward.rewardType]).append(":").append(reward.name).append("X")
                            .append(reward.count).toString(), 8, top + 32 + MainMIDlet.lineHeight * i, 20);
                }
            }
            graphics.setColor(16774102);
            // Pages are shown from 1, so page 0 of lastPage 1 reads "1/2".
            graphics.drawString(new StringBuffer().append(page + 1).append("/").append(lastPage + 1).toString(), 120, 295, 33);
        }
    }

    public final boolean onTaskDetailKey(int key) {
        try {
            // While a reward detail is open, any of these four keys returns to the task text and
            // all other keys are ignored.
            if (showingRewardDetail) {
                switch (key) {
                    case 256:
                    case 8192:
                    case 16384:
                    case 8388608:
                        showingRewardDetail = false;
                        rewardDetail = null;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{20, 24, 31});
                        break;
                    default:
                        break;
                }
            } else {
                switch (key) {
                    case 2:
                    case 1048576:
                        if (itemRewards.size() > 0) {
                            // Moving up from the first reward wraps to the last one; with no
                            // rewards the key does nothing.
                            if (rewardIndex == 0) {
                                rewardIndex = itemRewards.size() - 1;
                                break;
                            }
                            rewardIndex--;
                        }
                        break;
                    case 4:
                    case 4194304:
                        {
                            page--;
                            // Paging wraps both ways between page 0 and lastPage.
                            if (page < 0) {
                                page = lastPage;
                            }
                            taskText.scrollTo(MainMIDlet.lineHeight * linesPerPage * page);
                            new StringBuffer().append("task show key").append(page).toString();
                            break;
                        }
                    case 32:
                    case 16777216:
                        {
                            page++;
                            if (page > lastPage) {
                                page = 0;
                            }
                            taskText.scrollTo(MainMIDlet.lineHeight * linesPerPage * page);
                            new StringBuffer().append("task show key").append(page).toString();
                            break;
                        }
                    case 64:
                    case 67108864:
                        if (itemRewards.size() > 0) {
                            // Moving down from the last reward wraps to the first one.
                            if (rewardIndex == itemRewards.size() - 1) {
                                rewardIndex = 0;
                                break;
                            }
                            rewardIndex++;
                        }
                        break;
                    case 256:
                    case 8388608:
                        // Without item rewards there is nothing to open.
                        if (rewardIndex == -1) {
                            return true;
                        }
                        // without loaded details the task data is requested from the server first
                        if (((Reward) itemRewards.elementAt(rewardIndex)).item == null) {
                            DataBuffer buffer;
                            (buffer = new DataBuffer()).output.writeUTF(shownTask.title);
                            Command2 request = new Command2((byte) 9, (byte) 4, MainMIDlet.canvas.player.id, 0, buffer);
                            request.listener = MainMIDlet.canvas.player;
                            ((GameFrameCanvas) MainMIDlet.canvas).wapConnection.send(request);
                            return true;
                        }
                        showingRewardDetail = true;
                        rewardDetail = game.player.buildRewardText((Reward) itemRewards.elementAt(rewardIndex), 230, 264);
                        rewardDetail.setPosition(8, 30);
                        rewardDetail.setColor(16578817);
                        refreshCommands();
                        break;
                    case 8192:
                        trackTask(shownTask);
                        break;
                    case 16384:
                        ScreenManager.pop("taskShow");
                        break;
                    default:
                        break;
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void closeTaskDetail() {
        rewardDetail = null;
        itemRewards.removeAllElements();
    }

    /** The selected reward carries its record: only then may a 9/4 reply open it (else it would ask again). */
    final boolean rewardLoaded() {
        return rewardIndex >= 0 && rewardIndex < itemRewards.size() && ((Reward) itemRewards.elementAt(rewardIndex)).item != null;
    }

    public final void openBlacklist() {
        // Page numbers start at 1. The page count stays 0 until a reply sets it, so the next-page
        // key does nothing before then.
        blacklistPage = 1;
        blacklistPageCount = 0;
        requestBlacklist(0);
    }

    public final boolean onBlacklistKey(int key) {
        switch (key) {
            case 4:
            case 4194304:
                if (blacklistPage > 1) {
                    blacklistPage -= blacklistPage > 1 ? 1 : 0;
                    // Page numbers start at 1 and each page holds eight entries, so the start
                    // index is (page - 1) * 8, since minus binds tighter than shift: page 3 gives
                    // 16.
                    requestBlacklist(blacklistPage - 1 << 3);
                }
                break;
            case 32:
            case 16777216:
                // Paging only moves within 1..blacklistPageCount and sends a new request for that
                // page.
                if (blacklistPage < blacklistPageCount) {
                    blacklistPage += blacklistPage < blacklistPageCount ? 1 : 0;
                    requestBlacklist(blacklistPage - 1 << 3);
                }
                break;
            case 256:
            case 8388608:
                {
                    blacklistNameField = new TextField("\u5c4f\u853d\u540d\u5b57", null, 6, 0);
                    addBlacklistDialog = new LoginForm("\u6dfb\u52a0\u9ed1\u540d\u5355");
                    ((Form) addBlacklistDialog).append(blacklistNameField);
                    addBlacklistDialog.setConfirmable(true);
                    addBlacklistDialog.setListener(this);
                    break;
                }
            case 8192:
                if (blacklist != null) {
                    InfoCard alert;
                    (alert = new InfoCard("\u786e\u5b9a\u8981\u4ece\u9ed1\u540d\u5355\u4e2d\u5220\u9664\u8be5\u73a9\u5bb6\u5417\uff1f"))
                            .setCommand(1, ScreenManager.buildRequest(false, 14, 6, new Object[]{blacklist.getCell(1).toString()}));
                    alert.setBackCommand(24, "!back");
                    // The alert carries this screen as its listener.
                    alert.setProperty("listener", this);
                    MainCanvas.showAlert(alert);
                }
                break;
            case 16384:
                return false;
            default:
                if (blacklist != null) {
                    blacklist.handleKey(key);
                }
                break;
        }
        return true;
    }

    // requests eight blacklist entries starting at the given index
    private void requestBlacklist(int start) {
        try {
            DataBuffer buffer;
            (buffer = new DataBuffer()).output.writeInt(start);
            buffer.output.writeInt(8);
            Command2 request = new Command2((byte) 14, (byte) 7, game.player.id, 0, buffer);
            request.listener = this;
            ((GameFrameCanvas) game).wapConnection.send(request);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void closeBlacklist() {
        blacklist = null;
        effectPanel = null;
        MainMIDlet.requestRepaint();
    }

    public final void paintBlacklist(Graphics graphics) {
        GameFrameCanvas.drawFullBackground(graphics);
        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "\u9ed1\u540d\u5355\u5217\u8868");
        if (blacklist != null) {
            graphics.setColor(2950917);
            // selected % 8 is the row within the current page of eight, so selected 11 puts the
            // highlight on row 3.
            graphics.fillRect(12, 60 + blacklist.cursor % 8 * blacklist.rowHeight + listOffsetY, 216, blacklist.rowHeight);
            // Icon centred on the row's first line; anchor 6 is VCENTER | LEFT (2 + 4).
            graphics.drawImage(ResManager.uiImages[27], 12, 60 + blacklist.cursor % 8 * blacklist.rowHeight + (MainMIDlet.lineHeight >> 1) + listOffsetY, 6);
            blacklist.paint(graphics, 15, 65, true);
            GameFrameCanvas.drawProgressCount(graphics, 120, 290 - MainMIDlet.lineHeight, blacklistPage, blacklistPageCount);
        }
    }

    public final void openFriendList() {
        friendMenu = null;
        // Friend pages follow the blacklist scheme: numbered from 1, eight entries each, page
        // count 0 until a reply.
        friendPage = 1;
        friendPageCount = 0;
        requestFriendList(0);
    }

    public final void paintFriendList(Graphics graphics) {
        GameFrameCanvas.drawFullBackground(graphics);
        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "\u597d\u53cb\u5217\u8868");
        if (friendList != null) {
            // Same row-within-page rule as the blacklist, with the highlight moved down 4 pixels.
            GameFrameCanvas.drawSelectionBar(graphics, 12, 60 + friendList.cursor % 8 * friendList.rowHeight + 4, 216, friendList.rowHeight);
            friendList.paint(graphics, 15, 65, true);
            GameFrameCanvas.drawProgressCount(graphics, 120, 290 - MainMIDlet.lineHeight, friendPage, friendPageCount);
        }
        if (friendMenu != null) {
            friendMenu.paint(graphics);
        }
    }

    public final boolean onFriendListKey(int key) {
        try {
            if (friendMenu != null) {
                // The menu sees every key first, so its selection is already updated when the
                // selection keys are checked below.
                friendMenu.handleKey(key);
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                        if (friendList != null) {
                            // Every action uses the name in column 1 of the selected friend row.
                            switch (friendMenu.selected) {
                                case 0:
                                    game.startChat(friendList.getCell(1).toString());
                                    break;
                                case 1:
                                    {
                                        inputText2 = friendList.getCell(1).toString();
                                        ScreenManager.push("cMail");
                                        setMailMode(1);
                                        break;
                                    }
                                case 2:
                                    {
                                        DataBuffer buffer;
                                        (buffer = new DataBuffer()).output.writeUTF(friendList.getCell(1).toString());
                                        Command2 request = new Command2((byte) 14, (byte) 2, game.player.id, 0, buffer);
                                        request.ready = false;
                                        request.listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(request);
                                        break;
                                    }
                                case 3:
                                    {
                                        statusText = friendList.getCell(1).toString();
                                        ScreenManager.push("flower");
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16384:
                        friendMenu = null;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24, 34});
                        break;
                    default:
                        break;
                }
                return true;
            }
            switch (key) {
                case 4:
                case 4194304:
                    if (friendPage > 1) {
                        friendPage -= friendPage > 1 ? 1 : 0;
                        // Start index for page p is (p - 1) * 8, as for the blacklist.
                        requestFriendList(friendPage - 1 << 3);
                    }
                    break;
                case 32:
                case 16777216:
                    if (friendPage < friendPageCount) {
                        friendPage += friendPage < friendPageCount ? 1 : 0;
                        requestFriendList(friendPage - 1 << 3);
                    }
                    break;
                case 256:
                case 8388608:
                    {
                        friendNameField = new TextField("\u597d\u53cb\u540d\u5b57", null, 6, 0);
                        addFriendDialog = new LoginForm("\u6dfb\u52a0\u597d\u53cb");
                        ((Form) addFriendDialog).append(friendNameField);
                        addFriendDialog.setConfirmable(true);
                        addFriendDialog.setListener(this);
                        break;
                    }
                case 8192:
                    // The action menu only opens once a friend list has arrived.
                    if (friendMenu == null && friendList != null) {
                        friendMenu = new ScrollList(friendActionLabels);
                    }
                    break;
                case 16384:
                    return false;
                default:
                    if (friendList != null) {
                        friendList.handleKey(key);
                    }
                    break;
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void closeFriendList() {
        friendMenu = null;
        friendList = null;
        effectPanel = null;
        MainMIDlet.requestRepaint();
    }

    // requests eight friend entries starting at the given index
    private void requestFriendList(int start) {
        try {
            DataBuffer buffer;
            (buffer = new DataBuffer()).output.writeInt(start);
            buffer.output.writeInt(8);
            Command2 request = new Command2((byte) 14, (byte) 3, game.player.id, 0, buffer);
            request.listener = this;
            ((GameFrameCanvas) game).wapConnection.send(request);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void closeTeamMenus() {
        teamList = null;
        memberMenu = null;
    }

    public final void openTeam() {
        closeTeamMenus();
        // A team of one counts as being in no team, so the screen is popped and a message shown.
        if (game.player.mover.units.size() == 1) {
            ScreenManager.pop("sGroup");
            game.showMessage("\u60a8\u4e0d\u5728\u961f\u4f0d\u4e2d\uff01\u63a5\u8fd1\u73a9\u5bb6\u6309\u4e0b\u4e2d\u952e\uff0c\u5c31\u53ef\u4ee5\u7533\u8bf7\u7ec4\u961f\uff0c\u7ec4\u961f\u6218\u6597\u9047\u5230\u7684\u602a\u7269\u6570\u91cf\u5c06\u4f1a\u589e\u52a0");
        }
    }

    public final void paintTeam(Graphics graphics) {
        // Checked again on every paint, so the screen also closes when the team shrinks to one
        // while it is open.
        if (game.player.mover.units.size() == 1) {
            ScreenManager.pop("sGroup");
            game.showMessage("\u60a8\u4e0d\u5728\u961f\u4f0d\u4e2d\uff01\u63a5\u8fd1\u73a9\u5bb6\u6309\u4e0b\u4e2d\u952e\uff0c\u5c31\u53ef\u4ee5\u7533\u8bf7\u7ec4\u961f\uff0c\u7ec4\u961f\u6218\u6597\u9047\u5230\u7684\u602a\u7269\u6570\u91cf\u5c06\u4f1a\u589e\u52a0");
        } else {
            Object[][] rows = new Object[game.player.mover.units.size()][3];
            // At most four members are written into rows, whatever the team size.
            int count = 4 < game.player.mover.units.size() ? 4 : game.player.mover.units.size();
            for (int i = 0; i < count; i++) {
                Npc member = (Npc) game.player.mover.units.elementAt(i);
                rows[i][1] = member.name;
                rows[i][2] = new StringBuffer().append(member.state.getAttribute(0)).append("\u7ea7").toString();
            }
            // The list is built once and kept until closeTeamMenus, so later paints do not rebuild
            // it.
            if (teamList == null) {
                teamList = new ScrollList(rows);
            }
        }
        if (teamList != null) {
            teamList.paint(graphics);
        }
        if (memberMenu != null) {
            memberMenu.paint(graphics);
        }
    }

    public final boolean onTeamKey(int key) {
        try {
            if (memberMenu != null) {
                switch (key) {
                    case 256:
                    case 8192:
                        // Actions run only when the open menu has more than two entries.
                        if (memberMenu.items.length > 2) {
                            DataBuffer buffer = new DataBuffer();
                            switch (memberMenu.selected) {
                                case 0:
                                    game.startChat(((Npc) game.player.mover.units.elementAt(teamList.selected)).name);
                                    break;
                                case 1:
                                    {
                                        inputText2 = ((Npc) game.player.mover.units.elementAt(teamList.selected)).name;
                                        ScreenManager.push("cMail");
                                        setMailMode(1);
                                        break;
                                    }
                                case 2:
                                    {
                                        buffer.output.writeInt(((Npc) game.player.mover.units.elementAt(teamList.selected)).id);
                                        Command2 request = new Command2((byte) 10, (byte) 5, game.player.id, 0, buffer);
                                        request.listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(request);
                                        break;
                                    }
                                case 3:
                                    game.player.addFriend(((Npc) game.player.mover.units.elementAt(teamList.selected)).name);
                                    break;
                                case 4:
                                    {
                                        // only the leader may act on other members
                                        int memberId = game.player.mover.get(teamList.selected).id;
                                        if (game.player.isLeader() && memberId != game.player.id) {
                                            buffer.output.writeInt(memberId);
                                            Command2 request = new Command2((byte) 13, (byte) 7, game.player.id, 0, buffer);
                                            request.ready = false;
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            memberMenu = null;
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        int memberId = game.player.mover.get(teamList.selected).id;
                                        if (game.player.isLeader() && memberId != game.player.id) {
                                            buffer.output.writeInt(memberId);
                                            Command2 request = new Command2((byte) 13, (byte) 8, game.player.id, 0, buffer);
                                            request.ready = false;
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            memberMenu = null;
                                        }
                                        break;
                                    }
                                case 6:
                                    statusText = game.player.mover.get(teamList.selected).name;
                                    memberMenu = null;
                                    ScreenManager.push("flower");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16384:
                        memberMenu = null;
                        break;
                    default:
                        {
                            memberMenu.handleKey(key);
                            break;
                        }
                }
                return true;
            }
            switch (key) {
                case 256:
                case 8192:
                case 8388608:
                    if (game.player.mover.units.size() > 1) {
                        if (game.player.isLeader()) {
                            // A leader gets no menu on their own row.
                            if (game.player.mover.get(teamList.selected) != game.player) {
                                memberMenu = new ScrollList(memberActionLabels);
                            }
                            break;
                        }
                        // members that do not lead get the first four actions only
                        if (game.player.mover.get(teamList.selected) != game.player) {
                            memberMenu = new ScrollList(new String[]{memberActionLabels[0], memberActionLabels[1], memberActionLabels[2], memberActionLabels[3]});
                            break;
                        }
                        if (game.player.mover.get(teamList.selected) == game.player) {}
                    }
                    break;
                case 16384:
                    return false;
                default:
                    {
                        teamList.handleKey(key);
                        break;
                    }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void openChoice() {
        // -1 means nothing chosen yet; an existing choiceMenu is reused.
        choice = -1;
        if (choiceMenu == null) {
            choiceMenu = new ScrollList(choiceLabels);
            // All labels are visible at once, so the list never scrolls.
            choiceMenu.setVisibleCount(choiceLabels.length);
        }
    }

    public final void applyChoice() {
        switch (choice) {
            // With nothing chosen the menu is dropped, so the next openChoice builds a new one.
            case -1:
                choiceMenu = null;
                return;
            case 0:
                runFirstChoice();
                return;
            case 1:
                runSecondChoice();
                break;
            default:
                break;
        }
    }


    /**
     * handleSideMenuState runs before currentState is overwritten, so it still sees the previous
     * mode.
     */
    public final void setMode(int mode) {
        handleSideMenuState();
        mailMode = mode;
    switch (mode) {
            case -1:
                openSideMenu();
                break;
            case 0:
                openMailList();
                break;
            case 1:
                   {
                        // The recipient is limited to 6 characters and the body to 60. Both are
                        // created fresh on each entry to compose mode.
                        inputField3 = new TextField("\u6536\u4ef6\u4eba:", inputText2, 6, TextField.ANY);
                        bodyField = new TextField("\u4fe1\u4ef6\u5185\u5bb9", null, 60, TextField.ANY);
                        composeForm = new LoginForm("\u5199\u4fe1\u4ef6");
                        choiceGroup = new ChoiceGroup("\u73a9\u5bb6\u540d\u5b57", Choice.POPUP);
                        // The friend picker is added only when there are friend names. An empty
                        // ChoiceGroup is never appended, and the typed recipient field is always
                        // present.
                        if (MainCanvas.friendList.size() != 0) {
                            int i = 0;
                            for (; i < MainCanvas.friendList.size(); i++) {
                                choiceGroup.append(MainCanvas.friendList.elementAt(i).toString(), null);
                            }
                            composeForm.append(choiceGroup);
                        }
                        composeForm.append(inputField3);
                        composeForm.append(bodyField);
                        composeForm.append("\u6700\u591a\u53d1\u900160\u5b57!");
                        composeForm.setImageChoices(bodyField, HeroView.getChoices(), MainCanvas.optionFlags[0]);
                        composeForm.showScreen(true);
                        composeForm.setItemStateListener(new ChoiceStateListener(this));
                        composeForm.setListener(this);
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24, 33});
                        setWaiting(false);
                        // initSlots resets attachCursor to 0 before composeText reads
                        // slotDescriptions[attachCursor], so that index is always valid here.
                        initSlots();
                        // Panels are created only when absent. clearState and resetUi set them to
                        // null, so they are rebuilt on the next entry.
                        if (effectPanel == null) {
                            // as wide as the clipped attachment rows it marks (drawRGB past the screen throws in the host)
                            effectPanel = PixelImage.create(226, MainMIDlet.lineHeight, 1711276032);
                        }
                        if (frameTop == null) {
                            frameTop = PixelImage.create(232, 140, 1711276032);
                        }
                        if (frameBottom == null) {
                            frameBottom = PixelImage.create(232, MainCanvas.layoutA + (MainMIDlet.lineHeight << 1), 1711276032);
                        }
                        composeText = new RichTextView(mailHintTexts[this.attachCursor], MainMIDlet.font, 86, 110);
                        composeText.setOrigin(133, 37);
                        composeText.setColor(16774102);
                        blinkCounter = cursorRow2 = 0;
                    }
                    break;

            default:
                break;

        }
    }

    /**
     * Draws the screen for currentState: -1 is the side menu, 0 is either the mail list or an
     * opened mail (inMailList), and 1 is compose.
     */
    public final void paintScreen2(Graphics graphics) {
        switch (mailMode) {
            case -1:
                mailboxMenu.render(graphics);
                break;
            case 0:
                if (inMailList) {
                    GameFrameCanvas.drawFullBackground(graphics);
                    GameFrameCanvas.drawHeaderPanel(graphics, 120, 0, "\u90ae\u4ef6\u5305\u88f9");
                    drawMailFrames(graphics);
                    GameFrameCanvas.drawColoredFrame(graphics, 5, 25, 232, 140, 2950917);
                    GameFrameCanvas.drawColoredFrame(graphics, 5, 167, 232, MainCanvas.layoutA + (MainMIDlet.lineHeight << 1), 2950917);
                    GameFrameCanvas.drawFramedPanel(graphics, 5, 25, 232, 140);
                    setClipArea(graphics);
                    if (effectPanel != null) {
                        // Attachment rows sit at 179 + lineHeight * (row - cursorRow2). Rows 0..2
                        // are item slots, row 3 is the horse, and rows 4 and 5 are the amounts.
                        // With lineHeight 20 and cursorRow2 2, row 5 lands at 219.
                        effectPanel.draw(graphics, 7, 177 + MainMIDlet.lineHeight * (this.attachCursor - cursorRow2) + 2, 20);
                    }
                    if (horseAttached != null && horseAttached.horseId != -1) {
                        String label = "";
                        // Names longer than 7 characters are cut to their first 6 plus an
                        // ellipsis, so at most 7 characters are drawn. A name of exactly 7
                        // characters is shown whole.
                        if(horseAttached.name.length()>7){
                            label = horseAttached.name.substring(0,6)+"\u2026";
                        }else{
                            label = horseAttached.name;
                        }
                        graphics.setColor(16774102);
                        graphics.drawString(label, 10, 179 + MainMIDlet.lineHeight
                                * (3 - cursorRow2), 20);
                    }
                    graphics.setColor(16774102);
                    // Anchor 24 is TOP|RIGHT, so row labels end at x 232. Anchor 20 (TOP|LEFT) is
                    // used for the left column.
                    graphics.drawString(rowLabels[3], 232, 179 + MainMIDlet.lineHeight
                            * (3 - cursorRow2), 24);
                    // attachCursor 3 is the horse row; 0..2 are item slots.
                    if (attachCursor < 3) {
                        if (effectPanel != null) {
                            effectPanel.draw(graphics, 7, 177 + MainMIDlet.lineHeight * (this.attachCursor - cursorRow2) + 2, 20);
                        }
                        setClipArea(graphics);
                    }
                    int slot = attachments.length;
                    while (--slot >= 0) {
                        if (attachments[slot] != null) {
                           String label = null;
                           if(attachments[slot].getOwner().name.length()>7){
                               label = attachments[slot].getOwner().name.substring(0,6) +"\u2026";
                           }else{
                               label = attachments[slot].getOwner().name;
                           }
                           graphics.setColor(16774102);
                           graphics.drawString(
                                   label + " X" + attachments[slot].index,10, 179 + MainMIDlet.lineHeight * (slot - cursorRow2), 20);
                       }
                       graphics.setColor(16774102);
                       graphics.drawString(rowLabels[slot], 232, 179 + MainMIDlet.lineHeight * (slot - cursorRow2), 24);
                     }
                   MainCanvas.drawImageCountWithBar(graphics, 10, 179 + MainMIDlet.lineHeight
                           * (4 - cursorRow2), ResManager.faceImages[23], attachAmounts[0], attachCounts2[0]);
                     MainCanvas.drawImageCountWithBar(graphics, 10, 179 + MainMIDlet.lineHeight
                           * (5 - cursorRow2), ResManager.faceImages[23], attachAmounts[1], attachCounts2[1]);
                     MainCanvas.drawImageCountWithBar(graphics, 126, 179 + MainMIDlet.lineHeight
                           * (5 - cursorRow2), ResManager.faceImages[20], attachAmounts[2], attachCounts2[2]);
                     drawMailFrame(graphics);
                     graphics.setColor(16774102);
                     if (mailEntries != null) {
                        graphics.drawString("\u53d1\u4ef6\u4eba\uff1a"+mailEntries[mailIndex].title, 120, 25, 17);
                        graphics.drawString("\u65f6\u95f4:"+MainMIDlet.formatTime(mailEntries[mailIndex].timestamp, 0), 120, 25 + MainMIDlet.lineHeight, 17);
                     }
                     if (headerText != null) {
                        headerText.paint(graphics);
                        // The header text is advanced only while no attachment overlay is open, so
                        // it stays still under the overlay.
                        if (!isReading)
                            GameFrameCanvas.updatePanel(headerText);
                    }
                    if(actionMenu2 != null){
                        actionMenu2.render(graphics);
                    }
                    if (isReading) {
                        GameFrameCanvas.drawImagePanel(graphics,
                                30,
                                50,
                                180,
                                220,
                                ResManager.uiImages[4], "11");
                        // Cases 0..2 are reached only after the key handler has checked that the
                        // slot is occupied, so the slot is not null here.
                        switch (attachCursor) {
                            case 0:
                            case 1:
                            case 2:
                                GameFrameCanvas.drawMaskedImage(graphics, 90, 70, 60, 60, "1111",ResManager.uiImages[18]);
                                attachments[this.attachCursor].getOwner().drawCard(graphics, 35, 130, 170, 140);
                                attachments[this.attachCursor].getOwner().drawAt(graphics, 120, 120);
                                break;
                            case 3:
                                if (bodyText != null) {
                                    bodyText.paint(graphics);
                                    GameFrameCanvas.updatePanel(bodyText);
                                }
                                if (horsePanel != null) {
                                    horsePanel.state = (horseAttached.type == 0 ? (byte) 0 : (byte) 1);
                                    horsePanel.render(graphics, 120, 120);
                                    horsePanel.tick(false);
                                }
                                break;
                        }
                    }
                } else {
                    if (mailPager != null || inMailList) {
                        GameFrameCanvas.drawTitleFrame(graphics);
                        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "\u90ae\u4ef6\u5217\u8868");
                    }
                    if (mailPager != null) {
                        // mailIndex is recomputed here on every paint from the pager position
                        // (cursor + page * pageSize; for example, page 2 with pageSize 7 and
                        // cursor 3 gives 17). The key handlers index mailEntries with it, so they
                        // act on whatever row was last painted.
                        mailIndex = mailPager.cursor + mailPager.page * mailPager.rowsPerPage;
                        graphics.setColor(2950917);
                        // The highlight row is mailIndex % 7, so it lines up only if the pager
                        // shows seven rows per page. With lineHeight 20 and mailIndex 17 this
                        // gives 60 + 20 * 3 = 120, and the fill below then adds 5 to get 125.
                        int rowY = 60 + MainMIDlet.lineHeight * (this.mailIndex % 7);
                        graphics.fillRect(10, rowY += 5, listWidth - 10, MainMIDlet.lineHeight);
                        graphics.drawImage(ResManager.uiImages[27], 12, rowY + (MainMIDlet.lineHeight >> 1), 6);
                        mailPager.paint(graphics);
                        GameFrameCanvas.drawProgressCount(graphics,
                                120, 290 - MainMIDlet.lineHeight,
                                mailPager.page + 1, mailPager.pageCount);
                        if (attachMenu != null)
                            attachMenu.render(graphics);
                    }
                }
            break;
            case 1:
                paintCompose(graphics);
                break;

		}
    }

    /**
     * Returns false only for key 16384 on the side menu, leaving that key to the caller. Every
     * other key counts as consumed.
     */
    public final boolean handleKey7(int i) {
        // writeInt can throw a checked exception. Catching Throwable and throwing rethrow's result
        // keeps the method free of a throws clause.
        try {
        switch (mailMode) {
            case -1:
                switch (i) {
                    case 256:
                    case 8192:
                    case 8388608:
                        switch (mailboxMenu.selected) {
                            case 0:
                                this.setMode(0);
                                break;
                            case 1:
                                this.setMode(1);
                                break;
                            case 2:
                            {
                                InfoCard dialog;
                                (dialog = new InfoCard("\u5220\u9664\u90ae\u7bb1\u4e2d\u6240\u6709\u65e0\u5305\u88f9\u90ae\u4ef6,\u53ef\u8282\u7701\u60a8\u7684\u90ae\u7bb1\u7a7a\u95f4!")).setAction(1, ScreenManager.create(false, 19, 11, null));
                                dialog.setCommand(24, "!back");
                                dialog.setProperty("listener", this);
                                MainCanvas.showAlert(dialog);
                            }
                                break;
                            case 3:
                            {
                                InfoCard dialog;
                                (dialog = new InfoCard("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u6240\u6709\u90ae\u4ef6!")).setAction(1, ScreenManager.create(false, 19, 7, null));
                                dialog.setCommand(24, "!back");
                                dialog.setProperty("listener", this);
                                MainCanvas.showAlert(dialog);
                            }
                                break;
                        }
                        break;
                    case 16384:
                        return false;
                    default:
                        mailboxMenu.handleKey(i);
                        break;
                }
                break;
            case 0:
                // The menu sees every key first, so selected already reflects this key press when
                // the three action codes are handled.
                if (attachMenu != null) {
                    attachMenu.handleKey(i);
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            DataBuffer buffer = new DataBuffer();
                            buffer.output.writeInt(mailEntries[mailIndex].recordId);
                            Command2 packet = null;
                            if (mailEntries[mailIndex].hasPrize != 0) {
                                // With a parcel, the menu holds all three letterActionLabels, so
                                // selections 0, 1 and 2 map to actions 5 then 3, 8, and 4.
                                // Selection 0 sends two packets built on the same buffer, and both
                                // use this as listener.
                                switch (attachMenu.selected) {
                                    case 0:
                                        Command2 takePacket;
                                        (takePacket = new Command2((byte) 19, (byte) 5, game.player.id, 0, buffer)).listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(takePacket);
                                        packet = new Command2((byte) 19, (byte) 3, game.player.id, 0, buffer);
                                        break;
                                    case 1:
                                        packet = new Command2((byte) 19, (byte) 8, game.player.id, 0, buffer);
                                        break;
                                    case 2:
                                        packet = new Command2((byte) 19, (byte) 4, game.player.id, 0, buffer);
                                        break;
                                }
                            } else {
                                // Without a parcel, the menu was built from letterActionLabels[0]
                                // and [2] only. Selection 1 therefore means the third label and
                                // maps to action 4, not 8.
                                switch (attachMenu.selected) {
                                    case 0:
                                        packet = new Command2((byte) 19, (byte) 3, game.player.id, 0, buffer);
                                        break;
                                    case 1:
                                        packet = new Command2((byte) 19, (byte) 4, game.player.id, 0, buffer);
                                        break;
                                }
                            }
                            // packet is assigned only in the branches above, so any new menu entry
                            // needs its own case here.
                            packet.listener = this;
                            ((GameFrameCanvas) game).wapConnection.send(packet);
                            break;
                        case 16384:
                            attachMenu = null;
                            break;
                    }
                } else if (actionMenu2 != null) {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // Rows are matched by label text rather than by index, because the
                            // menu may hold only openMailActionLabels[1]. In that case index 0 is the
                            // reply entry, not the first action.
                            if (actionMenu2.items[actionMenu2.selected][0].equals(openMailActionLabels[0])) {
                                // If either amount is above zero, action 6 is sent only after the
                                // confirmation dialog, which carries the recordId in its
                                // ActionLog. Otherwise it is sent at once, and only when the mail
                                // has a parcel.
                                if (attachAmounts[2] > 0 || attachAmounts[1] > 0) {
                                   String prompt = "需要支付";
                                   if (attachAmounts[2] > 0) {
                                      prompt += "金条:" + attachAmounts[2] + ",";
                                   }
                                   if (attachAmounts[1] > 0) {
                                      prompt += "金币:" + attachAmounts[1];
                                   }
                                   InfoCard dialog;
                                   (dialog = new InfoCard(prompt)).setAction(4,ScreenManager.create(true, 19, 6,
                                          new Object[]{new Integer(mailEntries[mailIndex].recordId)}));
                                   dialog.setCommand(25, "!back");
                                   dialog.setProperty("listener", this);
                                   MainCanvas.showAlert(dialog);
                                } else {
                                    if (mailEntries[mailIndex].hasPrize != 0) {
                                        DataBuffer buffer = new DataBuffer();
                                        buffer.output.writeInt(mailEntries[mailIndex].recordId);
                                        Command2 packet;
                                        (packet = new Command2((byte) 19, (byte) 6, game.player.id, 0, buffer)).listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(packet);
                                    } else {
                                        game.showMessage("邮件包裹不存在");
                                    }
                                }
                            } else if (actionMenu2.items[actionMenu2.selected][0].equals(openMailActionLabels[1])) {
                                // inputText2 must be set before setMode(1), because the recipient
                                // TextField is created from it there.
                                inputText2 = mailEntries[mailIndex].title;
                                setMode(1);
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{3,
                                            24, 31});
                            } else if (actionMenu2.items[actionMenu2.selected][0].equals(openMailActionLabels[2])) {
                                DataBuffer buffer = new DataBuffer();
                                buffer.output.writeInt(mailEntries[mailIndex].recordId);
                                Command2 packet;
                                (packet = new Command2((byte) 19, (byte) 8, game.player.id, 0, buffer)).listener = this;
                                ((GameFrameCanvas) game).wapConnection.send(packet);
                                this.setMode(-1);
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{3,
                                            24, 31});
                            }
                            actionMenu2 = null;
                            break;
                        case 16384:
                            actionMenu2 = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24,
                                        31});
                            break;
                        default:
                            actionMenu2.handleKey(i);
                            break;
                    }
                } else if (isReading) {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 16384:
                        case 8388608:
                            isReading = false;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24,31});
                            break;
                    }
                } else if (inMailList) {
                    switch (i) {
                        // Moving up scrolls the view back before moving the cursor. Moving down
                        // moves the cursor (0..3) before scrolling (cursorRow2 0..2).
                        case 2:
                            if (cursorRow2 > 0) {
                                cursorRow2--;
                            } else if (this.attachCursor > 0) {
                                this.attachCursor--;
                            }
                            break;
                        case 64:
                            if (this.attachCursor < 3) {
                                this.attachCursor++;
                            } else if (cursorRow2 < 2) {
                                cursorRow2++;
                            }
                            break;
                        case 256:
                        case 8388608:
                            // An overlay opens only for an occupied item slot or for the horse row
                            // when a horse is attached. Empty rows ignore the key.
                            if ((this.attachCursor < 3
                                    && attachments[this.attachCursor] != null)
                                    || (this.attachCursor == 3 && horseAttached != null)) {
                                isReading = true;
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{1,
                                            24});
                            }
                            break;
                        case 8192:
                            if (mailEntries[mailIndex].hasPrize != 0) {
                                actionMenu2 = new ScrollList(openMailActionLabels);
                            } else {
                                actionMenu2 = new ScrollList(
                                        new String[]{
                                            openMailActionLabels[1]});
                            }
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
                            break;
                        case 16384:
                            needsRefresh = false;
                            openMailList();
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
                            break;
                    }
                } else {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // An empty or not-yet-loaded list ignores the action keys.
                            if (mailEntries == null
                                    || mailEntries.length == 0) {
                                break;
                            }
                            // Mails without a parcel get a two-entry menu. See the index mapping
                            // in the attachMenu branch above.
                            if (mailEntries[mailIndex].hasPrize == 0) {
                                attachMenu = new ScrollList(
                                        new String[]{letterActionLabels[0],
                                            letterActionLabels[2]});
                            } else {
                                attachMenu = new ScrollList(letterActionLabels);
                            }
                            break;
                        case 16384:
                            setMode(-1);
                            break;
                        default:
                            {
                                // page navigation of the mail list
                                DataGrid list = mailPager;
                                switch (i) {
                                    case 2:
                                    case 1048576:
                                        // At the top of a page that is not the first, this steps
                                        // to the previous page. The cursor is set to pageSize and
                                        // then decremented below, landing on the last row.
                                        if (list.cursor == 0 && list.page > 0) {
                                            list.page--;
                                            list.cursor = list.rowsPerPage;
                                        }
                                        list.cursor -= list.cursor > 0 ? 1 : 0;
                                        break;
                                    case 4:
                                    case 4194304:
                                        list.cursor = 0;
                                        list.page -= list.page > 0 ? 1 : 0;
                                        break;
                                    case 32:
                                    case 16777216:
                                        list.cursor = 0;
                                        // Page jumps reset the cursor to 0 and clamp the page to
                                        // 0..pageCount - 1.
                                        list.page += list.page < list.pageCount - 1 ? 1 : 0;
                                        break;
                                    case 64:
                                    case 67108864:
                                        if (list.cursor == list.rowsPerPage - 1 && list.page < list.pageCount - 1) {
                                            list.cursor = 0;
                                            list.page++;
                                            break;
                                        }
                                        // The cursor stops at the last existing item. For example,
                                        // with 17 items, pageSize 7 and page 2, the highest cursor
                                        // is 17 - 14 - 1 = 2.
                                        list.cursor += list.cursor < list.cells.length - list.rowsPerPage * list.page - 1 ? 1 : 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                    }
                }
                break;
            case 1:
                handleComposeKey(i);
                break;

        }
        return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Requests the mail list (19/2) with an empty body, and the reply goes to this. The current
     * non-zero page is kept in mailScroll first, because clearState drops the pager.
     */
    private void openMailList() {
        if (mailPager != null && mailPager.page != 0) {
            mailScroll = mailPager.page;
            new StringBuffer().append("旧 index = ").append(mailScroll).toString();
        }
        clearState();
        cursorRow = 0;
        // false selects the list view. The opened-mail view is shown only when inMailList is true.
        inMailList = false;
        Command2 packet;
        (packet = new Command2((byte) 19, (byte) 2, game.player.id, 0, new DataBuffer())).listener = this;
        ((GameFrameCanvas) game).wapConnection.send(packet);
        ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24});
        if (effectPanel == null) {
            effectPanel = PixelImage.create(226, MainMIDlet.lineHeight, 1711276032); // the attachment rows' width
        }
    }

    /**
     * Drops everything tied to one loaded mail list or opened mail, so the next server reply
     * rebuilds it.
     */
    private void clearState() {
        headerText = null;
        mailEntries = null;
        mailPager = null;
        horseAttached = null;
        horsePanel = null;
        bodyText = null;
        effectPanel = null;
    }

    /**
     * Three attachment slots, each with a parallel count and amount. attachCursor starts on slot
     * 0.
     */
    private void initSlots() {
        attachments = new SlotState[3];
        attachCursor = 0;
        attachCounts2 = new int[3];
        attachAmounts = new int[3];
    }

    /**
     * Leaves compose mode by dropping the form and the attachment view state, and by clearing the
     * game's waiting flag.
     */
    private void resetUi() {
        composeForm = null;
        choiceGroup = null;
        composeText = null;
        game.setWaiting(false);
        horseAttached = null;
        horsePanel = null;
        bodyText = null;
        cursorRow2 = 0;
        effectPanel = null;
    }

    /**
     * Stores the flag in inMailbox and always clears the game's input buffer, whatever the value.
     */
    private void setWaiting(boolean bool) {
        inMailbox = bool;
        game.resetInputBuffer();
    }


    /**
     * Screen logic for composing mail, the help pager, the settings menu and the in-game context menu.
     * Key handlers return false when the key should close the current view.
     */
    private void paintCompose(Graphics graphics) {
        // Nothing is painted while the recipient field holds senderNames[1] or while the native
        // compose form is on screen.
        if (inputField3 != null && (inputField3.getString() == null || !inputField3.getString().equals(GameDataTables.senderNames[1]))) {
            if (!((Displayable)composeForm).isShown()) {
                if (inMailbox) {
                    game.player.drawMessage(graphics, "邮件包裹");
                    // y is the middle of the list's centre line plus 2. With lineHeight 20,
                    // listLength 10 and listStart 2: 167 + 20*3 + 10 + 2 = 239.
                    game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - game.inputWidth, 167 + MainMIDlet.lineHeight * (game.player.cursor / 2 - game.player.scrollTop) + MainMIDlet.lineHeight / 2 + 2, 99);
                    game.drawInput(graphics);
                    return;
                }
                // While a stall is being chosen, the stable list replaces the compose view.
                if (dirty) {
                    drawMenu(graphics);
                    return;
                }
                GameFrameCanvas.drawFullBackground(graphics);
                GameFrameCanvas.drawColoredFrame(graphics, 5, 25, 232, 140, 2950917);
                GameFrameCanvas.drawColoredFrame(graphics, 5, 167, 232, (MainMIDlet.lineHeight << 1) + MainCanvas.layoutA, 2950917);
                GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "发邮件");
                GameFrameCanvas.drawPanelFrame(graphics, 123, 25, 116, 140, -1);
                GameFrameCanvas.drawPanelFrame(graphics, 5, 25, 116, 140, -1);
                if (attachCursor == 3) {
                    if (horseAttached != null) {
                        bodyText.paint(graphics);
                        GameFrameCanvas.updatePanel(bodyText);
                        if (horsePanel != null) {
                            horsePanel.tick(false);
                            horsePanel.render(graphics, 63, 105);
                        } else {
                            composeText.paint(graphics);
                            GameFrameCanvas.updatePanel(composeText);
                        }
                    }
                } else if (attachCursor < 3) {
                    effectPanel.drawAligned(graphics, 7, 177 + MainMIDlet.lineHeight * (attachCursor - cursorRow2) + 3, 20);
                    if (attachments[attachCursor] != null) {
                        attachments[attachCursor].getOwner().drawCard(graphics, 134, 37, 91, 115);
                        attachments[attachCursor].getOwner().drawAt(graphics, 63, 105);
                    } else {
                        // An empty slot shows its hint text scrolling one pixel per frame, then
                        // jumping back to the top once it reaches the bottom.
                        if (composeText.isAtBottom()) {
                            composeText.setScrollY(0);
                        } else {
                            composeText.scrollBy(1);
                        }
                        composeText.paint(graphics);
                    }
                } else {
                    // The hint for the amount rows waits 20 frames and then scrolls 2 pixels per
                    // frame. Reaching the bottom resets the counter, and if the text is still at
                    // the bottom at frame 19 it jumps back to the top.
                    blinkCounter++;
                    if (blinkCounter == 19 && composeText.isAtBottom()) {
                        blinkCounter = 0;
                        composeText.scrollY = 0;
                    }
                    if (blinkCounter >= 20) {
                        composeText.scrollBy(2);
                        if (composeText.isAtBottom()) {
                            blinkCounter = 0;
                        }
                    }
                    composeText.paint(graphics);
                }
                // Slot rows shift by cursorRow2, so they are clipped to the lower frame. The
                // full-screen clip is restored at the end.
                setClipArea(graphics);
                if (attachCursor == 3) {
                    effectPanel.drawAligned(graphics, 7, 177 + MainMIDlet.lineHeight * (3 - cursorRow2) + 3, 20);
                }
                if (horseAttached != null) {
                    graphics.setColor(16774102);
                    // Names longer than 7 characters show 6 characters plus an ellipsis. A
                    // 7-character name is shown whole.
                    graphics.drawString((horseAttached.name.length() > 7) ? (horseAttached.name.substring(0, 6) + "…") : horseAttached.name, 10, 179 + MainMIDlet.lineHeight * (3 - cursorRow2), 20);
                }
                graphics.setColor(16774102);
                graphics.drawString(rowLabels[3], 232, 179 + MainMIDlet.lineHeight * (3 - cursorRow2), 24);
                graphics.setColor(16774102);
                int length = attachments.length;
                // The label is drawn even for an empty slot. The label index equals the slot
                // index, and so does the row.
                while (--length >= 0) {
                    if (attachments[length] != null) {
                        String s = (attachments[length].getOwner().name.length() > 7) ? (attachments[length].getOwner().name.substring(0, 6) + "…") : attachments[length].getOwner().name;
                        // In an attachment, index holds the amount to send, not the bag stack
                        // size.
                        graphics.drawString(s + " X" + attachments[length].index, 10, 179 + MainMIDlet.lineHeight * (length - cursorRow2), 20);
                    }
                    graphics.drawString(rowLabels[length], 232, 179 + MainMIDlet.lineHeight * (length - cursorRow2), 24);
                }
                // The last argument is the focus flag set by handleComposeKey. Only the focused
                // amount field gets 1.
                MainCanvas.drawImageCountWithBar(graphics, 10, 177 + MainMIDlet.lineHeight * (4 - cursorRow2), ResManager.faceImages[23], attachAmounts[0], attachCounts2[0]);
                MainCanvas.drawImageCountWithBar(graphics, 10, 177 + MainMIDlet.lineHeight * (5 - cursorRow2), ResManager.faceImages[23], attachAmounts[1], attachCounts2[1]);
                MainCanvas.drawImageCountWithBar(graphics, 121, 177 + MainMIDlet.lineHeight * (5 - cursorRow2), ResManager.faceImages[20], attachAmounts[2], attachCounts2[2]);
                clipFullScreen(graphics);
            }
        }
    }

    private static void setClipArea(Graphics graphics) {
        graphics.setClip(7, 177, 226, 116);
    }

    /**
     * While the bag picker is up, keys go to it. While the stable is up, keys pick a horse.
     * Otherwise they move the compose cursor, edit amounts, or send.
     */
    private void handleComposeKey(int keyCode) {
        try {
            if (inMailbox) {
                game.player.handleKey(keyCode);
                switch (keyCode) {
                    case 256:
                    case 8192:
                        if (game.player.getSelectedItem() == null) {
                            setWaiting(false);
                            return;
                        }
                        // Over-stock is checked before zero, so a zero amount on a valid item
                        // reaches the second message.
                        if (game.inputValue > game.player.getSelectedItem().index) {
                            game.showMessage("您所要邮寄的物品数目少于您包裹中的数量");
                            return;
                        }
                        if (game.inputValue == 0) {
                            game.showMessage("您还没有输入你需要邮寄的数量");
                            return;
                        }
                        if (ShopScreen.isLocked(game.player.getSelectedItem())) {
                            game.showMessage("您选中的物品不能邮寄");
                            return;
                        }
                        final Sprite2 owner = game.player.getSelectedItem().getOwner();
                        // The slot keeps the typed amount and the item's own count. Both are sent.
                        attachments[attachCursor] = new SlotState(owner, game.inputValue, false, game.player.getSelectedItem().count);
                        setWaiting(false);
                        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                        return;
                    case 16384:
                        setWaiting(false);
                        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                        return;
                    default:
                        game.handleInputKey(keyCode);
                        return;
                }
            }
            if (dirty) {
                switch (keyCode) {
                    case 256:
                    case 8192:
                    case 8388608:
                        // debug text left in place; the result is unused
                        new StringBuffer().append("mc.playerCur.getCreature().horses[curHorseIndex].isBand = ").append(game.player.getData().horses[horseIndex].bound).toString();
                        // A null stall or horseId -1 counts as empty. Bound horses and the horse
                        // currently ridden cannot be mailed.
                        if (game.player.getData().horses[horseIndex] != null && game.player.getData().horses[horseIndex].horseId != -1) {
                            if (game.player.getData().horses[horseIndex].bound) {
                                game.showMessage("该骑宠已绑定，不能邮寄");
                                return;
                            }
                            if (game.player.getData().curHorseId == game.player.getData().horses[horseIndex].horseId) {
                                game.showMessage("该骑宠在骑乘状态，不能邮寄");
                                return;
                            }
                            horseAttached = game.player.getData().horses[horseIndex];
                            bodyText = null;
                            bodyText = horseAttached.buildInfoPanel(136, 37, 91, 115);
                            horsePanel = null;
                            horsePanel = createHorseSprite(horseAttached);
                            ((GameFrameCanvas)game).addCommand(((GameFrameCanvas)game).menuCommands[33]);
                            dirty = false;
                            // Puts the horse row (3) on the second visible line, keeping
                            // cursorRow2 == min(attachCursor, 2).
                            cursorRow2 = 2;
                            ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                            return;
                        }
                        game.showMessage("此栏没有骑宠");
                        return;
                    case 16384:
                        // Leaving the stable clears any horse and returns the cursor and scroll to
                        // the top row.
                        clearHorse();
                        dirty = false;
                        cursorRow2 = 0;
                        attachCursor = 0;
                        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                        return;
                    default:
                        handleKey6(keyCode);
                        return;
                }
            } else {
                switch (keyCode) {
                    case 2:
                        // mailHintTexts is indexed by attachCursor, so it needs an entry for every
                        // row 0 to 6.
                        if (attachCursor > 0) {
                            --attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                        }
                        // Moving up from row 2 or below scrolls back one line. From rows 3 to 6
                        // only the cursor moves.
                        if (attachCursor <= 1 && cursorRow2 > 0) {
                            --cursorRow2;
                            break;
                        }
                        break;
                    case 4:
                        if (attachCursor == 6) {
                            --attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                            break;
                        }
                        break;
                    case 32:
                        if (attachCursor == 5) {
                            ++attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                            break;
                        }
                        break;
                    case 64:
                        // Scrolling happens before the move, so leaving row 0 or row 1 scrolls one
                        // line and the offset stops at 2.
                        if (attachCursor <= 1) {
                            ++cursorRow2;
                        }
                        if (attachCursor < 6) {
                            ++attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                            break;
                        }
                        break;
                    case 256:
                        // Select opens a picker only on rows 0 to 3. Rows 4 to 6 are edited with
                        // digit keys in the default branch.
                        if (attachCursor < 4) {
                            switch (attachCursor) {
                                case 0:
                                    if (game.player.getData().bag.props.size() == 0) {
                                        game.showMessage("您包裹中≮Cf60c27无物品≯C，可通过≮C1fccd7打怪≯C来获得或在≮C1fccd7寄售NPC≯C处购买以及在魂魄NPC处兑换");
                                        return;
                                    }
                                    game.player.openMenu(-3);
                                    setWaiting(true);
                                    break;
                                case 1:
                                    if (game.player.getData().bag.props.size() == 0) {
                                        game.showMessage("您包裹中无道具");
                                        return;
                                    }
                                    game.player.openMenu(-2);
                                    setWaiting(true);
                                    break;
                                case 2:
                                    if (game.player.getData().bag.skills.size() == 0) {
                                        game.showMessage("您包裹中无技能");
                                        return;
                                    }
                                    game.player.openMenu(-4);
                                    setWaiting(true);
                                    break;
                                case 3:
                                    openStable(2);
                                    dirty = true;
                                    ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24});
                                    break;
                            }
                        }
                        break;
                    case 8192:
                        // Checks run in order: recipient, body, self-address, meeting room,
                        // charged mail without goods, name length. Only the first failing one is
                        // reported.
                        if (inputField3.getString() == null || inputField3.getString().equals("")) {
                            game.showMessage("无收件人");
                            break;
                        }
                        if (bodyField.getString() == null || bodyField.getString().equals("")) {
                            game.showMessage("信件无内容");
                            break;
                        }
                        if (inputField3.getString().equals(game.player.name)) {
                            game.showMessage("您不能给自己写信");
                            break;
                        }
                        if (((RiskScene)game.currentScene()).sceneType == 5) {
                            game.showMessage("会客室不能发邮件");
                            break;
                        }
                        // A non-zero amount in fields 1 or 2 needs at least one slot or a horse
                        // attached.
                        if ((attachAmounts[1] > 0 || attachAmounts[2] > 0) && attachments[0] == null && attachments[1] == null && attachments[2] == null && horseAttached == null) {
                            game.showMessage("寄出物品为空，不能发收费邮件");
                            break;
                        }
                        if (inputField3.getString().length() > 6) {
                            game.showMessage("名称最多六个字");
                            return;
                        }
                        // Wire order: recipient, body, amount 0, then per slot either 1 followed
                        // by id, amount and count, or a bare 0. Then horse id or 0, then amount 2,
                        // then amount 1. The receiver reads this order exactly.
                        final DataBuffer dataBuffer = new DataBuffer();
                        dataBuffer.output.writeUTF(inputField3.getString());
                        dataBuffer.output.writeUTF(bodyField.getString());
                        dataBuffer.output.writeInt(attachAmounts[0]);
                        int i = 0;
                        while (i < attachments.length) {
                            if (attachments[i] != null) {
                                dataBuffer.output.writeInt(1);
                                dataBuffer.output.writeInt(attachments[i].getOwner().id);
                                dataBuffer.output.writeInt(attachments[i].index);
                                dataBuffer.output.writeInt(attachments[i].count);
                            } else {
                                dataBuffer.output.writeInt(0);
                            }
                            ++i;
                        }
                        if (horseAttached != null) {
                            dataBuffer.output.writeInt(horseAttached.horseId);
                        } else {
                            dataBuffer.output.writeInt(0);
                        }
                        dataBuffer.output.writeInt(attachAmounts[2]);
                        dataBuffer.output.writeInt(attachAmounts[1]);
                        final Command2 command2 = new Command2((byte)19, (byte)1, game.player.id, 0, dataBuffer);
                        command2.listener = this;
                        // The attached horse travels with the command, so the reply can be matched
                        // to it.
                        command2.setArgs(new Object[] { horseAttached });
                        ((GameFrameCanvas)game).wapConnection.send(command2);
                        game.setInputVisible(false);
                        break;
                    case 16384:
                        composeForm.showScreen(true);
                        break;
                    default:
                        // Digit keys edit only the focused amount field, at index attachCursor -
                        // 4.
                        if (attachCursor >= 4) {
                            attachAmounts[attachCursor - 4] = MainCanvas.updateInputValue(keyCode, attachAmounts[attachCursor - 4]);
                        }
                        break;
                }
                // The focus flags are rebuilt after every key, marking only the amount field under
                // the cursor.
                if (attachCursor >= 4) {
                    (attachCounts2 = new int[3])[attachCursor - 4] = 1;
                    return;
                }
                attachCounts2 = new int[3];
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions from the buffer writes without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * With a connection manager present, it refreshes in place for the scene's visible flag and
     * detaches its client. Otherwise it sends request 20/1, then 20/2 carrying the player id. A
     * send failure is swallowed, so nothing arrives.
     */
    public final void requestMailList() {
        if (game.flyGuide != null) {
            game.flyGuide.refresh(game.currentScene().mapId);
            if (game.tabs[0].sceneType != 6) {
                FlyGuide.selected = game.currentScene().mapId;
            }
            game.flyGuide.client = null;
        } else {
            try {
                final DataBuffer dataBuffer = new DataBuffer();
                final Command2 command2 = new Command2((byte)20, (byte)1, game.player.id, 0, dataBuffer);
                command2.listener = this;
                ((GameFrameCanvas)game).wapConnection.send(command2);
                final DataBuffer dataBuffer2 = new DataBuffer();
                dataBuffer2.output.writeInt(game.player.id);
                final Command2 command3 = new Command2((byte)20, (byte)2, game.player.id, 0, dataBuffer2);
                command3.listener = this;
                ((GameFrameCanvas)game).wapConnection.send(command3);
            } catch (Exception ex) {}
        }
    }

    public final void paintOverlay2(final Graphics graphics) {
        GameFrameCanvas.drawFullBackground(graphics);
        if (game.flyGuide != null) {
            game.flyGuide.paint(graphics);
        }
    }

    /**
     * Until the fly guide comes (20/1 missing or refused) only back does anything: it leaves.
     */
    public final boolean isOverlayKeyConsumed(final int n) {
        if (game.flyGuide == null) {
            return n != 16384;
        }
        return game.flyGuide.handleKey(n);
    }

    public final void closeOverlay() {
        if (game.flyGuide != null) {
            game.flyGuide.client = null;
        }
    }

    public final void openHelp() {
        guidePage = 0;
        // View height is rounded down to whole lines. With lineHeight 18: 190 / 18 = 10, giving
        // 180.
        helpText = new RichTextView("游戏帮助\n基本操作\n2或上:向上\n8或下:向下\n4或左:向左\n6或右:向右\n5、左软键或OK键:确定\n左软键:菜单\n右软键:返回\n#键:具有删除输入的数字和文字的功能\n冒险中:\n#键:呼出输入聊天内容窗口\n*键:最大化聊天窗口\n上下键:\n在聊天窗口最大化时滚动聊天窗口\n0键:玩家名称和人物显示开关\nOK键:对周围玩家的操作\n", MainMIDlet.font, 190, 190 / MainMIDlet.lineHeight * MainMIDlet.lineHeight);
        // The backing panel is built once per open and dropped in closeHelp.
        if (helpScroll == null) {
            helpScroll = PixelImage.createSolid(240, screenWidth, 1711276032);
        }
        helpText.setColor(16774102);
        helpText.setOrigin(120, 160);
        helpText.setAlignment(3);
        helpText.alignLines(1);
        ((GameFrameCanvas)game).setMenuCommands(new int[] { 1, 0, 0 });
    }

    public final void closeHelp() {
        helpText = null;
        helpScroll = null;
    }

    public final void paintHelp(final Graphics graphics) {
        GameFrameCanvas.drawFullBackground(graphics);
        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "帮助");
        GameFrameCanvas.drawColoredFrame(graphics, 0, GuildScreen.screenHeight, 240, GuildScreen.screenWidth, 2950917);
        helpText.paint(graphics);
        // Text that fits is paged by the full view height. Longer text advances by the view minus
        // one line, so one line repeats between pages.
        if (helpText.totalHeight <= helpText.viewHeight) {
            GameFrameCanvas.drawProgressCount(graphics, 120, 300, guidePage + 1, helpText.totalHeight / helpText.viewHeight + ((helpText.totalHeight % helpText.viewHeight > 0) ? 1 : 0));
            return;
        }
        // With view 180, line 18 and total 500: 500 / 162 = 3, and 500 % 180 > 0 adds 1, giving 4
        // pages. handleHelpKey must use the same formula.
        GameFrameCanvas.drawProgressCount(graphics, 120, 300, guidePage + 1, helpText.totalHeight / (helpText.viewHeight - MainMIDlet.lineHeight) + ((helpText.totalHeight % helpText.viewHeight > 0) ? 1 : 0));
    }

    public final boolean handleHelpKey(final int n) {
        switch (n) {
            case 4:
                if (!helpText.isAtTop() && guidePage > 0) {
                    --guidePage;
                    helpText.scrollBy(-(helpText.viewHeight - MainMIDlet.lineHeight));
                    break;
                }
                break;
            case 32:
                // The last allowed page index is the page count from paintHelp minus 1.
                if (!helpText.isAtBottom() && guidePage < helpText.totalHeight / (helpText.viewHeight - MainMIDlet.lineHeight) + ((helpText.totalHeight % helpText.viewHeight > 0) ? 1 : 0) - 1) {
                    ++guidePage;
                    helpText.scrollBy(helpText.viewHeight - MainMIDlet.lineHeight);
                    break;
                }
                break;
            case 16384:
            case 8192:
                // These keys close help (back is 返回 in the help text). Every other key is consumed.
                return false;
        }
        return true;
    }

    public final void returnToMenu() {
        ((GameFrameCanvas)game).resetState();
        ((GameFrameCanvas)game).loggedIn = false;
        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 35});
    }

    public final void onLeave() {
        ((GameFrameCanvas)game).drawSettings();
    }

    public final boolean handleMenuKey(final int n) {
        switch (n) {
            // Confirm saves the settings and back reloads them, discarding edits. Both release
            // resources first and return false to leave.
            case 8192:
                ((GameFrameCanvas)game).releaseSettingsPanels();
                GameFrameCanvas.saveSettings();
                this.resume();
                return false;
            case 16384:
                ((GameFrameCanvas)game).releaseSettingsPanels();
                GameFrameCanvas.loadSettings();
                this.resume();
                return false;
            default:
                ((GameFrameCanvas)game).handleSettingsKey(n);
                return true;
        }
    }

    public final void openContextMenu() {
        // handleContextKey acts on the selection index, so the order here must match its cases 0,
        // 1 and 2.
        contextPanel = new ScrollList(new String[] { "重新选择角色", "更换区", "返回主菜单" });
    }

    public final void paintContextMenu(final Graphics graphics) {
        if (contextPanel != null) {
            contextPanel.paint(graphics);
        }
    }

    public final void closeContextMenu() {
        contextPanel = null;
        contextAction = null;
    }

    public final boolean handleContextKey(final int selected) {
        try {
            if (contextPanel != null) {
                switch (selected) {
                    case 256:
                    case 8192:
                    case 8388608:
                        switch (contextPanel.selected) {
                            // Reselect character: sends 2/44 with the user id and clears the scene
                            // state.
                            case 0: {
                                RiskScene.scale = 2;
                                final DataBuffer dataBuffer = new DataBuffer();
                                dataBuffer.output.writeInt(MainCanvas.userId);
                                final Command2 command2 = new Command2((byte)2, (byte)44, game.player.id, 0, dataBuffer);
                                command2.listener = this;
                                ((GameFrameCanvas)game).wapConnection.send(command2);
                                contextPanel = null;
                                RiskScene.clearState();
                                return true;
                            }
                            // Change zone: resets the network, leaves the main state and clears
                            // all screens. It then replays key 1 with pendingAction -3.
                            case 1: {
                                RiskScene.scale = 2;
                                game.resetNetwork();
                                game.exitMainState();
                                ScreenManager.clearAll();
                                contextPanel = null;
                                MainCanvas.inMenu = true;
                                GameFrameCanvas.pendingAction = -3;
                                game.setConnectStage(1);
                                RiskScene.clearState();
                                return true;
                            }
                            // Return to main menu: sends 2/9 marked ready; its reply leaves the
                            // network.
                            case 2: {
                                RiskScene.scale = 2;
                                final Command2 command2 = new Command2((byte)2, (byte)9, game.player.id, 0, new DataBuffer());
                                command2.listener = this;
                                command2.ready = true;
                                ((GameFrameCanvas)game).wapConnection.send(command2);
                                RiskScene.clearState();
                                return true;
                            }
                            default:
                                return true;
                        }
                    // Only back returns false. Every other key is consumed, also while no panel is
                    // open (2/44 sent, its reply missing or refused), when back leaves.
                    case 16384:
                        return false;
                    default:
                        contextPanel.handleKey(selected);
                        break;
                }
                return true;
            }
            return selected != 16384;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


   /**
    * Shows an info card when the current role has no guild; otherwise asks the server for guild
    * info, with the reply routed back to this screen.
    */
   public final void openGuildCreate() {
      if (this.game.player.getData().faction == null) {
         // No guild yet: explain how to found one and offer the shop
         InfoCard infoCard;
         (infoCard = new InfoCard("\u5efa\u5e2e\u7acb\u4e1a",
                 "\u60a8\u8fd8\u6ca1\u6709\u81ea\u5df1\u7684\u5e2e\u6d3e\uff0c\u60a8\u53ef\u4ee5\u53bb\u672c\u52bf\u529b\u4e3b\u57ce\u627e\u5230\u5e2e\u6d3e\u957f\u8001\u5efa\u7acb\u5e2e\u6d3e\u3002\u5efa\u7acb\u5e2e\u6d3e\u9700\u8981\u5c06\u519b\u4ee4\u548c10000\u91d1\u5e01\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5c06\u519b\u4ee4\u3002\u5e2e\u6d3e\u5efa\u7acb\u540e\uff0c\u60a8\u5c06\u62e5\u6709\u5e2e\u6d3e\u9a7b\u5730\uff0c\u8d2d\u4e70\u9ad8\u7ea7\u5e2e\u6d3e\u9053\u5177\u7b49\u7279\u6743"))
                 .setLeftAction(1, "addScrn(sBuy,\u6c5f\u6e56\u9526\u56ca)");
         infoCard.setRightAction(24, "!back");
         MainCanvas.showAlert(infoCard);
         ScreenManager.removeScreenNamed("cFC");
      } else {
         // Page -1 matches none of the member-list pages and the popup flag is cleared, so stale
         // columns and details stay hidden until the reply arrives.
         this.currentPage = -1;
         this.awaitingReply = false;
         DataBuffer dataBuffer = new DataBuffer();

         try {
            // writeUTF prefixes the player name with a two-byte length, so the server reads back
            // exactly this string.
            dataBuffer.output.writeUTF(this.game.player.name);
         } catch (IOException e) {
         }

         // Request the guild info; the reply comes back to this screen
         Message message = new Command2((byte) 21, (byte) 9, this.game.player.id, 0,
                 dataBuffer);
         // The handler must be set before send so that the reply is delivered to this screen.
         message.listener = this;
         ((GameFrameCanvas) this.game).wapConnection.send(message);
      }
   }

   /**
    * Only one view is drawn, in this order: war record (effectRowsAlt), effects (effectRows),
    * guild info (announcement), then actionMenu4.
    */
   public final void drawGuildInfo(Graphics g) {
      int index;
      if (this.effectRowsAlt != null) {
         GameFrameCanvas.drawTitleFrame(g);
         g.setColor(255, 255, 255);
         GameFrameCanvas.drawHeaderPanel(g, 120, 0, "\u5e2e\u6d3e\u5f81\u6218\u8bb0\u5f55");
         GameFrameCanvas.drawPanelFrame(g, 0, 0, 240, 300, -1);
         g.setColor(255, 255, 255);
         g.drawString("\u5e2e\u6d3e\u5f81\u6218\u65f6\u95f4 ", 120,
                 65 + -MainMIDlet.lineHeight, 17);
         String timeText = this.guildInfo[0];
         index = MainMIDlet.lineHeight;
         g.drawString(timeText, 120, 65 + 0, 17);
         // Slots 1 and 4 hold colours as decimal strings. A non-numeric value throws
         // NumberFormatException during paint.
         g.setColor(Integer.parseInt(this.guildInfo[1]));
         g.drawString(this.guildInfo[2], 60, 65 + MainMIDlet.lineHeight, 17);
         g.drawString(this.guildInfo[3], 60,
                 65 + (MainMIDlet.lineHeight << 1), 17);
         g.setColor(Integer.parseInt(this.guildInfo[4]));
         g.drawString(this.guildInfo[5], 180,
                 65 + MainMIDlet.lineHeight, 17);
         g.drawString(this.guildInfo[6], 180,
                 65 + (MainMIDlet.lineHeight << 1), 17);
         g.setColor(255, 255, 255);
         g.drawString("\u89d2\u8272 ", 15,
                 65 + MainMIDlet.lineHeight * 3, 20);
         g.drawString("\u51fb\u6740\u4eba\u6570", 95,
                 65 + MainMIDlet.lineHeight * 3, 20);
         g.drawString("\u88ab\u6740\u6b21\u6570", 165,
                 65 + MainMIDlet.lineHeight * 3, 20);
         this.lastRow = this.firstRow + this.pageRows;
         // Clamps the page end to the data. For example, firstRow 10, pageRows 8 and 15 rows give
         // lastRow 15, so only 5 rows are drawn.
         this.lastRow = this.lastRow <= this.effectRowsAlt.length
                 ? this.lastRow
                 : this.effectRowsAlt.length;

         for (int row = this.firstRow; row < this.lastRow; ++row) {
            int line;
            // line is the row's position on the page, while cursor2 counts from the scroll start,
            // so effectScroll is added back before comparing.
            if ((line = row - this.firstRow)
                    + this.effectScroll == this.cursor2) {
               // The four header lines sit above row 0, hence line + 4. The bar starts 5px above
               // the text's y of 65.
               GameFrameCanvas.drawSelectionBar(g, 7,
                       60 + MainMIDlet.lineHeight * (line + 4) + 5, 216, MainMIDlet.lineHeight);
            }

            // Each row holds a colour in slot 0 and three column texts in slots 1 to 3.
            g.setColor(Integer.parseInt(this.effectRowsAlt[row][0]));
            g.drawString(this.effectRowsAlt[row][1], 15,
                    65 + MainMIDlet.lineHeight * (line + 4), 20);
            g.drawString(this.effectRowsAlt[row][2], 105,
                    65 + MainMIDlet.lineHeight * (line + 4), 20);
            g.drawString(this.effectRowsAlt[row][3], 175,
                    65 + MainMIDlet.lineHeight * (line + 4), 20);
         }

         // scrollOffset is 0-based, and the counter shows it 1-based.
         GameFrameCanvas.drawProgressCount(g, 120, 320 - MainMIDlet.lineHeight,
                 this.scrollOffset + 1, this.maxOffset);
      } else if (this.effectRows != null) {
         GameFrameCanvas.drawTitleFrame(g);
         GameFrameCanvas.drawHeaderPanel(g, 120, 0, "\u5e2e\u6d3e\u6548\u679c");
         GameFrameCanvas.drawPanelFrame(g, 0, 0, 240, 300, -1);

         // Counts down from min(pageRows, length) - 1 to 0. paintEffectRow runs in the update
         // clause, after the bar, so the text lands on top of the highlight.
         for (int row = this.effectRows.length >= this.pageRows
                 ? this.pageRows
                 : this.effectRows.length; --row >= 0; this.paintEffectRow(g,
                 row, this.effectRows)) {
            if (row + this.effectScroll == this.cursor2) {
               GameFrameCanvas.drawSelectionBar(g, 20, 60 + MainMIDlet.lineHeight * row + 5, 200, MainMIDlet.lineHeight);
            }
         }
      } else if (this.announcement != null) {
         GameFrameCanvas.drawFullBackground(g);
         MainCanvas.drawTitle(g, "\u5e2e\u6d3e\u4fe1\u606f");
         GameFrameCanvas.drawColoredFrame(g, 5, 25, 232, 140, 2950917);
         GameFrameCanvas.drawColoredFrame(g, 5, 172, 232, 110, 2950917);
         GameFrameCanvas.drawBorderedBox(g, 5, 25, 232, 140, MainCanvas.colorPairs, -1);
         GameFrameCanvas.drawBorderedBox(g, 5, 172, 232, 110, MainCanvas.colorPairs, -1);
         g.setColor(65535);
         g.drawString("\u5e2e\u4f1a\u516c\u544a", 120, 33, 17);
         this.announcement.paint(g);
         GameFrameCanvas.updatePanel(this.announcement);
         // With no member list yet, only the announcement is drawn.
         if (this.guildMembers == null) {
            return;
         }

         Graphics memberGraphics = g;
         GuildScreen owner = this;
         index = this.guildMembers.length;

         // Member list; the right column depends on the selected page
         while (--index >= 0) {
            // cursorRow3 indexes guildMembers directly, so it is relative to the loaded page.
            if (index == owner.cursorRow3) {
               GameFrameCanvas.drawSelectionBar(memberGraphics, 10,
                       177 + MainMIDlet.lineHeight * owner.cursorRow3 + 4, 222,
                       MainMIDlet.lineHeight);
            }

            memberGraphics.setColor(16774102);
            // Member rows are laid out as: [0] Role, [1] line number (0 or less means offline),
            // [2] rank index, [3] contribution, [4] total contribution.
            Role member = (Role) owner.guildMembers[index][0];
            memberGraphics.drawString(member.name, 13,
                    182 + index * MainMIDlet.lineHeight, 20);
            if (owner.currentPage == 0) {
               memberGraphics.drawString(GameDataTables.guildRankNames[((Integer) owner.guildMembers[index][2]).intValue()],
                       110, 182 + index * MainMIDlet.lineHeight, 20);
               memberGraphics.drawString(
                       ((Integer) owner.guildMembers[index][1]).intValue() > 0
                               ? new StringBuffer()
                               .append(((Integer) owner.guildMembers[index][1]).intValue())
                               .append("\u7ebf").toString()
                               : "\u79bb\u7ebf",
                       180, 182 + index * MainMIDlet.lineHeight, 20);
            } else if (owner.currentPage == 1) {
               // Anchor 24 is TOP|RIGHT, so pages 1 and 2 end at x=180, while page 0 starts there
               // (anchor 20, TOP|LEFT).
               memberGraphics.drawString(
                       new StringBuffer().append(member.getStat(0)).append("\u7ea7").toString(),
                       180, 183 + index * MainMIDlet.lineHeight, 24);
            } else if (owner.currentPage == 2) {
               memberGraphics.drawString(
                       new StringBuffer().append((Integer) owner.guildMembers[index][3]).append("")
                               .toString(),
                       180, 182 + index * MainMIDlet.lineHeight, 24);
            }
         }

         // The total is guildPage / pageSize rounded up. For example, 23 and 10 give 3. A pageSize
         // of 0 would throw ArithmeticException.
         GameFrameCanvas.drawProgressCount(memberGraphics, 120,
                 297 - MainMIDlet.lineHeight - 15, owner.guildJoin, owner.guildPage / owner.pageSize + (owner.guildPage % owner.pageSize == 0 ? 0 : 1));
         // An open confirm menu is drawn alone, hiding extraView and the member popup.
         if (this.confirmMenu3 != null) {
            this.confirmMenu3.paint(g);
            return;
         }

         if (this.extraView != null) {
            this.extraView.paint(g);
         }

         Graphics popupGraphics = g;
         GuildScreen popupOwner = this;
         // Detail popup for the selected member
         if (this.awaitingReply) {
            GameFrameCanvas.drawImagePanel(popupGraphics, 20, 72, 200,
                    MainMIDlet.lineHeight * 5 + 16,
                    ResManager.uiImages[4], "11");
            popupGraphics.drawImage(ResManager.faceImages[24], 17, 77, 3);
            Role selected = (Role) popupOwner.guildMembers[popupOwner.cursorRow3][0];
            // The frame index is appearance[0] * 2 plus the last digit of variant. For example, 3
            // and 17 give 13.
            Npc.fontMain.draw(popupGraphics,
                    (selected.levels[0] << 1) + selected.variant % 10, 18, 77);
            popupGraphics.setColor(16774102);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u540d\u5b57:")
                            .append(((Role) popupOwner.guildMembers[popupOwner.cursorRow3][0]).name)
                            .toString(),
                    120, 80, 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u804c\u52a1:")
                            .append(GameDataTables.guildRankNames[((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][2]).intValue()])
                            .toString(),
                    120, 80 + MainMIDlet.lineHeight, 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u5728\u7ebf\u60c5\u51b5:")
                            .append(
                                    ((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][1]).intValue() > 0
                                            ? new StringBuffer()
                                            .append(((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][1]).intValue())
                                            .append("\u7ebf").toString()
                                            : "\u79bb\u7ebf")
                            .toString(),
                    120, 80 + (MainMIDlet.lineHeight << 1), 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u4e2a\u4eba\u8d21\u732e:")
                            .append((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][3])
                            .toString(),
                    120, 80 + MainMIDlet.lineHeight * 3, 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u4e2a\u4eba\u603b\u8d21\u732e:")
                            .append((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][4])
                            .toString(),
                    120, 80 + (MainMIDlet.lineHeight << 2), 17);
         }
      } else if (this.actionMenu4 != null) {
         this.actionMenu4.paint(g);
      }

   }

   /**
    * Builds a three-line description of the selected effect row. The slots are [0] type, [1]
    * modifier index, [2] value, [3] remaining milliseconds.
    */
   private void showEffectDetail(String[][] rows) {
      StringBuffer text = new StringBuffer("");
      int effectType;
      // Types 0–99 name an attribute, 100 and up index encounterOptionNames from 0, and negative
      // types index profileFieldNames by their absolute value (-3 gives 3).
      if ((effectType = Integer.parseInt(rows[this.cursor2][0])) >= 0 && effectType < 100) {
         text.append(GameDataTables.attributeNames[effectType]);
      } else if (effectType >= 100) {
         text.append(GameDataTables.encounterOptionNames[effectType
                 - 100]);
      } else if (effectType < 0) {
         text.append(GameDataTables.profileFieldNames[-effectType]);
      }

      text.append("\n");
      if (effectType == 104) {
         // For type 104 the value is a 1-based alignment index, so 1 selects alignmentNames[0].
         text.append(shopNames[Integer.parseInt(rows[this.cursor2][2])
                 - 1]);
      } else {
         text.append(new StringBuffer()
                 .append(GameDataTables.modifierWords[Integer.parseInt(rows[this.cursor2][1])])
                 .append(rows[this.cursor2][2]).append(
                         Integer.parseInt(rows[this.cursor2][1]) != 1
                                 && effectType != 100 ? "" : "\u500d").toString());
      }

      text.append("\n");
      // Remaining time is given in milliseconds; shown in minutes
      if (Long.parseLong(rows[this.cursor2][3]) != 0L) {
         text.append(new StringBuffer().append("\u5269\u4f59").append(
                 Long.parseLong(rows[this.cursor2][3])
                         / 60000L).append("\u5206\u949f").toString());
      }

      this.game.showMessage(text.toString());
   }


    /**
     * Guild and ranking screen. handleCommand routes each key code to the first open overlay in a
     * fixed order: effectRowsAlt, effectRows, confirmMenu3, extraView, announcement, then actionMenu4.
     * Dialogs opened over the member list are checked before it, so they take the keys while the list
     * stays behind.
     */
    /**
     * Returns true when the code was consumed. Only code 16384 on the base action menu returns
     * false, which leaves that code to the caller.
     */
    public final boolean handleCommand(final int n) {
        try {
            new StringBuffer().append("FTeff --").append(this.effectRows == null).append(n).toString();
            // Paged view: cursor2 is relative to firstRow, and firstRow always moves in whole
            // steps of pageRows, with scrollOffset counting the steps.
            if (this.effectRowsAlt != null) {
                switch (n) {
                    case 2: {
                        if (this.cursor2 > 0) {
                            --this.cursor2;
                            break;
                        }
                        // At the top row of a page, moving up goes to the last row of the previous
                        // page. On the first page it does nothing.
                        if (this.firstRow - this.pageRows >= 0) {
                            this.cursor2 = this.pageRows - 1;
                            this.firstRow -= this.pageRows;
                            --this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    case 64: {
                        // At the last row of the page, moving down goes to row 0 of the next page.
                        // Only code 32 recomputes lastRow, so this bound is the one from the last
                        // recompute.
                        if (this.cursor2 < this.lastRow - this.firstRow - 1) {
                            ++this.cursor2;
                            break;
                        }
                        if (this.firstRow + this.pageRows < this.effectRowsAlt.length) {
                            this.cursor2 = 0;
                            this.firstRow += this.pageRows;
                            ++this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    case 16384: {
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24 });
                        this.effectRowsAlt = null;
                        break;
                    }
                    case 4: {
                        if (this.firstRow - this.pageRows >= 0) {
                            this.firstRow -= this.pageRows;
                            --this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    case 32: {
                        if (this.firstRow + this.pageRows < this.effectRowsAlt.length) {
                            this.firstRow += this.pageRows;
                            ++this.scrollOffset;
                            // lastRow is clamped to the list length and cursor2 is pulled back
                            // onto the shorter last page. With 23 rows and pageRows 10, moving
                            // from firstRow 10 to 20 gives lastRow 23, and a cursor at 7 becomes
                            // 2.
                            final int lastRow = this.firstRow + this.pageRows;
                            this.lastRow = lastRow;
                            this.lastRow = ((lastRow <= this.effectRowsAlt.length) ? lastRow : this.effectRowsAlt.length);
                            if (this.cursor2 > this.lastRow - this.firstRow - 1) {
                                this.cursor2 = this.lastRow - this.firstRow - 1;
                            }
                            break;
                        }
                        break;
                    }
                }
                return true;
            }
            // Scrolling view: here cursor2 is an absolute row index and effectScroll is the first
            // visible row.
            if (this.effectRows != null) {
                switch (n) {
                    case 2: {
                        if (this.cursor2 > 0) {
                            --this.cursor2;
                            // Moving up past the top visible row scrolls so the cursor stays on
                            // screen.
                            if (this.effectScroll >= this.cursor2) {
                                this.effectScroll = this.cursor2;
                                break;
                            }
                            break;
                        }
                        else {
                            // Moving up from row 0 wraps to the last row. The view scrolls to the
                            // final page only when there are more rows than pageRows; otherwise
                            // effectScroll is left as it was.
                            this.cursor2 = this.effectRows.length - 1;
                            this.effectScroll = ((this.effectRows.length > this.pageRows) ? (this.effectRows.length - this.pageRows) : this.effectScroll);
                            break;
                        }
                    }
                    // The empty case block falls through, so 256 and 8388608 both open the cancel
                    // confirmation.
                    case 256: {}
                    case 8388608: {
                        // The length check keeps an empty list from indexing effectRows[cursor2].
                        if (this.effectRows.length > 0) {
                            final InfoCard card = new InfoCard("您是否要取消这个效果");
                            // Column 0 of an effect row is a numeric string and is sent as an
                            // Integer. A non-numeric value throws NumberFormatException, which the
                            // catch below rethrows.
                            card.setAction(1, ScreenManager.buildSendPt(false, 2, 29, new Object[] { Integer.valueOf(this.effectRows[this.cursor2][0]) }));
                            card.setCancelAction(24, "!back");
                            card.putParam("listener", this);
                            MainCanvas.showDialog(card);
                            break;
                        }
                        break;
                    }
                    case 8192: {
                        if (this.effectRows.length > 0) {
                            this.showEffectDetail(this.effectRows);
                            break;
                        }
                        break;
                    }
                    case 16384: {
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24 });
                        this.effectRows = null;
                        break;
                    }
                    case 64: {
                        if (this.cursor2 < this.effectRows.length - 1) {
                            ++this.cursor2;
                            // Keeps the cursor on the last visible row. With pageRows 5 and
                            // effectScroll 0, moving to row 5 sets effectScroll to 1.
                            if (this.effectScroll <= this.cursor2 - this.pageRows) {
                                this.effectScroll = this.cursor2 - this.pageRows + 1;
                                break;
                            }
                            break;
                        }
                        else {
                            // Moving down from the last row wraps to the top and resets the
                            // scroll.
                            this.cursor2 = 0;
                            this.effectScroll = 0;
                            break;
                        }
                    }
                }
                return true;
            }
            if (this.confirmMenu3 != null) {
                switch (n) {
                    case 256: {}
                    case 8388608: {}
                    case 8192: {
                        // A new selection restarts at page 1, row 0 before requesting the list for
                        // that choice.
                        this.currentPage = this.confirmMenu3.selected;
                        this.cursorRow3 = 0;
                        this.guildJoin = 1;
                        this.loadPage(this.currentPage);
                        break;
                    }
                    case 16384: {
                        this.confirmMenu3 = null;
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24, 36 });
                        break;
                    }
                    default: {
                        this.confirmMenu3.handleKey(n);
                        break;
                    }
                }
                return true;
            }
            if (this.extraView != null) {
                // While awaitingReply is set, every key is swallowed. Any select or back code only
                // clears the flag, and the action menu stays open.
                if (this.awaitingReply) {
                    switch (n) {
                        case 256: {}
                        case 16384: {}
                        case 8192: {}
                        case 8388608: {
                            this.awaitingReply = false;
                            break;
                        }
                    }
                    return true;
                }
                switch (n) {
                    case 256: {}
                    case 8192: {}
                    case 8388608: {
                        final String s = (String)this.extraView.items[this.extraView.selected][0];
                        // The chosen label is matched against actionLabelsA by value. This works
                        // because every extraView list is built from those same strings, so the
                        // labels must stay distinct.
                        if (s.equals(this.actionLabelsA[0])) {
                            this.game.player.addFriend(((Role)this.guildMembers[this.cursorRow3][0]).name);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[1])) {
                            this.game.openPrivateChat(((Role)this.guildMembers[this.cursorRow3][0]).name);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[2])) {
                            this.inputText2 = ((Role)this.guildMembers[this.cursorRow3][0]).name;
                            ScreenManager.show("cMail");
                            this.setMode(1);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[3])) {
                            final InfoCard card2 = new InfoCard("您真的要清理门户吗？");
                            card2.setAction(1, 0, "eFac");
                            card2.setCancelAction(24, "!back");
                            card2.putParam((Object)"roleName", (Object)((Role)this.guildMembers[this.cursorRow3][0]).name);
                            // The same "eFac" action also serves leaving the guild. ptpar false
                            // marks that roleName is another member; leaving passes true with the
                            // player's own name.
                            card2.putParam("ptpar", new Boolean(false));
                            card2.putParam("listener", this);
                            MainCanvas.showDialog(card2);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[4])) {
                            final InfoCard card3 = new InfoCard("是否要提高其帮派职务");
                            // Column 2 holds the member's rank. Promotion sends rank + 1 and
                            // demotion sends rank - 1; no range check is made here.
                            card3.setAction(1, 0, ScreenManager.buildSendPt(true, 21, 8, new Object[] { ((Role)this.guildMembers[this.cursorRow3][0]).name, new Integer(Integer.parseInt(this.guildMembers[this.cursorRow3][2].toString()) + 1) }));
                            card3.setCancelAction(24, "!back");
                            card3.putParam("listener", this);
                            MainCanvas.showDialog(card3);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[5])) {
                            final InfoCard card4 = new InfoCard("是否要降低其帮派职务");
                            card4.setAction(1, 0, ScreenManager.buildSendPt(true, 21, 8, new Object[] { ((Role)this.guildMembers[this.cursorRow3][0]).name, new Integer(Integer.parseInt(this.guildMembers[this.cursorRow3][2].toString()) - 1) }));
                            card4.setCancelAction(24, "!back");
                            card4.putParam("listener", this);
                            MainCanvas.showDialog(card4);
                            break;
                        }
                        else {
                            if (s.equals(this.actionLabelsA[6])) {
                                // Sets the flag that makes extraView swallow keys until the next
                                // select or back.
                                this.awaitingReply = true;
                                break;
                            }
                            if (s.equals(this.actionLabelsA[7])) {
                                GuildScreen.statusText = ((Role)this.guildMembers[this.cursorRow3][0]).name;
                                ScreenManager.show("flower");
                                break;
                            }
                            break;
                        }
                    }
                    case 16384: {
                        this.extraView = null;
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24, 36 });
                        break;
                    }
                    default: {
                        this.extraView.handleKey(n);
                        break;
                    }
                }
                return true;
            }
            if (this.announcement != null) {
                switch (n) {
                    case 2: {
                        // Row moves clamp at both ends and do not wrap, unlike the effect list.
                        this.cursorRow3 -= ((this.cursorRow3 > 0) ? 1 : 0);
                        break;
                    }
                    case 4: {
                        if (this.guildJoin > 1) {
                            --this.guildJoin;
                            this.cursorRow3 = 0;
                            this.loadPage(this.currentPage);
                            break;
                        }
                        break;
                    }
                    case 32: {
                        // Page count is guildPage / pageSize rounded up. With guildPage 23 and
                        // pageSize 10 that is 3 pages. pageSize must be non-zero, or this throws
                        // ArithmeticException.
                        if (this.guildJoin < this.guildPage / this.pageSize + ((this.guildPage % this.pageSize == 0) ? 0 : 1)) {
                            ++this.guildJoin;
                            this.cursorRow3 = 0;
                            this.loadPage(this.currentPage);
                            break;
                        }
                        break;
                    }
                    case 64: {
                        this.cursorRow3 += ((this.cursorRow3 < this.guildMembers.length - 1) ? 1 : 0);
                        break;
                    }
                    case 256: {}
                    case 8388608: {
                        this.confirmMenu3 = new ScrollList(this.optionTexts);
                        break;
                    }
                    case 8192: {
                        // Column 2 must hold an Integer, or this cast throws.
                        final int intValue = (Integer)this.guildMembers[this.cursorRow3][2];
                        // Which actions appear depends on guildSort and on the selected member's
                        // rank. A pair outside 0..3 leaves extraView null, so the select opens
                        // nothing.
                        switch (this.guildRank) {
                            case 0: {
                                // On the player's own row, several of these combinations offer
                                // only label 6.
                                if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                    this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                    break;
                                }
                                this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                break;
                            }
                            case 1: {
                                switch (intValue) {
                                    case 0: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 1: {
                                        if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                            this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                            break;
                                        }
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                    case 2: {
                                        if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                            this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                            break;
                                        }
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                    case 3: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                switch (intValue) {
                                    case 0: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 1: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[5], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 2: {
                                        if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                            this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                            break;
                                        }
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                    case 3: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                switch (intValue) {
                                    case 0: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 1: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[5], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 2: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[5], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 3: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 16384: {
                        // Going back clears the page choice and the loaded rows, so the next visit
                        // starts from a fresh request.
                        this.currentPage = -1;
                        this.announcement = null;
                        this.guildMembers = null;
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24 });
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
            switch (n) {
                case 256: {}
                case 8192: {}
                case 8388608: {
                    // Opens the member list. A request carrying the guild name is sent first, then
                    // page 1 of list 0. Both replies come back to this listener.
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[0])) {
                        this.cursorRow3 = 0;
                        this.guildJoin = 1;
                        final DataBuffer dataBuffer = new DataBuffer();
                        dataBuffer.output.writeUTF(this.game.player.getData().faction);
                        final Command2 request = new Command2((byte)21, (byte)4, this.game.player.id, 0, dataBuffer);
                        request.listener = this;
                        ((GameFrameCanvas)this.game).wapConnection.send(request);
                        this.currentPage = 0;
                        this.loadPage(this.currentPage);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[1])) {
                        final InfoCard card5 = new InfoCard("您确定退出帮派?");
                        card5.setAction(1, "eFac");
                        card5.setCancelAction(24, "!back");
                        card5.putParam((Object)"roleName", (Object)this.game.player.name);
                        // ptpar true marks leaving with the player's own name, in contrast to
                        // removing another member.
                        card5.putParam("ptpar", new Boolean(true));
                        card5.putParam("listener", this);
                        MainCanvas.showDialog(card5);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[2])) {
                        // Both text dialogs limit input to 50 characters and use this screen as
                        // their listener.
                        this.cardField = new TextField("公告内容", (String)null, 50, 0);
                        this.cardDialog = new LoginForm("帮派公告");
                        ((Form)this.cardDialog).append(this.cardField);
                        this.cardDialog.showScreen(true);
                        this.cardDialog.setListener(this);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[3])) {
                        this.cardField = new TextField("人物名字", (String)null, 50, 0);
                        this.cardDialog = new LoginForm("添加帮众");
                        ((Form)this.cardDialog).append(this.cardField);
                        this.cardDialog.showScreen(true);
                        this.cardDialog.setListener(this);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[4])) {
                        final InfoCard card6 = new InfoCard("您确定要解散帮派?");
                        card6.setAction(1, ScreenManager.buildSendPt(true, 21, 2, null));
                        card6.setCancelAction(24, "!back");
                        card6.putParam("listener", this);
                        MainCanvas.showDialog(card6);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[5])) {
                        // Blocked while the player's team has more than one member. The code is
                        // consumed without sending anything.
                        if (this.game.player.mover.units.size() > 1) {
                            this.game.showMessage("组队不能进入帮派驻地");
                            return true;
                        }
                        final Command2 request = new Command2((byte)21, (byte)12, this.game.player.id, 0, new DataBuffer());
                        request.listener = this;
                        ((GameFrameCanvas)this.game).wapConnection.send(request);
                        break;
                    }
                    else {
                        if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[6])) {
                            this.sendDisbandRequest();
                            break;
                        }
                        if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[7])) {
                            final Command2 request = new Command2((byte)21, (byte)18, this.game.player.id, 0, new DataBuffer());
                            request.listener = this;
                            ((GameFrameCanvas)this.game).wapConnection.send(request);
                            break;
                        }
                        break;
                    }
                }
                // Back on the base menu is not consumed, so the caller can close the screen.
                case 16384: {
                    return false;
                }
                default: {
                    this.actionMenu4.handleKey(n);
                    break;
                }
            }
            return true;
        }
        catch (Throwable thrown) {
            // passes checked I/O errors on unchecked
            throw rethrow(thrown);
        }
    }

    /**
     * Menu commands are reduced to 24 while the request is outstanding.
     */
    private void sendDisbandRequest() {
        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 24 });
        final Command2 request = new Command2((byte)2, (byte)28, this.game.player.id, 0, new DataBuffer());
        request.listener = this;
        ((GameFrameCanvas)this.game).wapConnection.send(request);
        // Resets the effect list cursor and scroll so the rows in the reply are shown from the
        // top.
        this.effectScroll = 0;
        this.cursor2 = 0;
    }

    /**
     * Request body: offset of the first row, row count, then the list selector n.
     */
    private void loadPage(final int n) throws IOException {
        final DataBuffer dataBuffer = new DataBuffer();
        // guildJoin is a 1-based page number. Page 3 with pageSize 10 asks for rows starting at
        // 20.
        dataBuffer.output.writeInt((this.guildJoin - 1) * this.pageSize);
        dataBuffer.output.writeInt(this.pageSize);
        dataBuffer.output.writeInt(n);
        final Command2 request = new Command2((byte)21, (byte)10, this.game.player.id, 0, dataBuffer);
        request.listener = this;
        ((GameFrameCanvas)this.game).wapConnection.send(request);
    }

    public final void open() {
        this.listView = new ScrollList(this.listItems);
        this.scrollOffset = 0;
        this.rankTotal = 0;
        // The header strip is built once and reused on later opens.
        if (this.headerImage == null) {
            this.headerImage = PixelImage.createSolid(240, MainMIDlet.fontHeight + 3, 1711276032);
        }
        this.highlightRow = 0;
    }

    public final void close() {
        this.listView = null;
    }

    public final void paint(final Graphics graphics) {
        int n = this.listView.selected;
        if (this.listView != null) {
            this.listView.paint(graphics);
        }
        // Nothing from the ranking is drawn when memberRows is null or empty.
        if (this.memberRows != null && this.memberRows.length > 0) {
            GameFrameCanvas.drawTitleFrame(graphics);
            GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "排行榜");
            MainMIDlet.drawText(graphics, this.columnTitles[this.columnKinds[n]], 120, 75 - MainMIDlet.fontHeight - 3, 17, 0, 16774102);
            // Rows start at y 75 with a stride of fontHeight + 3. With fontHeight 12, row 2 is at
            // y 105 and its bar at 102.
            GameFrameCanvas.drawSelectionBar(graphics, 120, 75 + this.highlightRow * (MainMIDlet.fontHeight + 3) - 3, 240, MainMIDlet.fontHeight + 3);
            for (int i = 0; i < this.memberRows.length; ++i) {
                // The first three rows get their own colours only on the first page, so only the
                // top three overall are highlighted.
                if (this.scrollOffset == 0) {
                    if (i < 3) {
                        graphics.setColor(GuildScreen.highlightColors[i]);
                    }
                    else {
                        graphics.setColor(16774102);
                    }
                }
                else {
                    graphics.setColor(16774102);
                }
                final Role itemEntry = (Role)this.memberRows[i][0];
                Npc.fontSmall.draw(graphics, itemEntry.getAttribute(0), 30, 75 + i * (MainMIDlet.fontHeight + 3) + 8);
                // Column kind 5 shows the guild name in place of the member name, and draws
                // nothing when it is null.
                if (this.columnKinds[n] == 5) {
                    if (itemEntry.faction != null) {
                        graphics.drawString(itemEntry.faction, 55, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                    }
                }
                else {
                    graphics.drawString(itemEntry.name, 55, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                }
                if (this.columnKinds[n] == 0) {
                    graphics.drawString((String)this.memberRows[i][1], GuildScreen.COLUMN_X_1, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                    // An empty spouseName shows the unmarried label. A null spouseName would throw
                    // here.
                    graphics.drawString(itemEntry.note.equals("") ? "未婚" : "已婚", GuildScreen.COLUMN_X_2, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                }
                else if (this.columnKinds[n] == 6) {
                    graphics.drawString((String)this.memberRows[i][1], GuildScreen.COLUMN_X_1, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                }
            }
            // scrollOffset is 0-based, so it is shown plus one against maxOffset.
            GameFrameCanvas.drawProgressCount(graphics, 120, 320 - MainMIDlet.fontHeight, this.scrollOffset + 1, this.maxOffset);
            if (this.actionMenu3 != null) {
                this.actionMenu3.paint(graphics);
            }
        }
    }


    public final boolean handleKey8(int i) {
        try {
            if (memberRows != null && memberRows.length != 0) {
                if (actionMenu3 != null) {
                    switch (i) {
                        case 256:
                        case 8192: {
                            Role role = (Role) memberRows[highlightRow][0];
                            // Actions on the player's own row are refused and the popup closes.
                            if (role.id == game.player.getData().id) {
                                game.showMessage("您不能对自己做该操作");
                                actionMenu3 = null;
                                return true;
                            }
                            switch (actionMenu3.selected) {
                                case 0:
                                    statusText = role.name;
                                    ScreenManager.pushScreen("flower");
                                    break;
                                case 1:
                                    game.openPrivateChat(role.name);
                                    break;
                                case 2: {
                                    DataBuffer outbs = new DataBuffer();
                                    outbs.output.writeUTF(role.name);
                                    Command2 checkCmd = new Command2((byte) 14, (byte) 1, game.player.id, 0, outbs);
                                    checkCmd.listener = game.player;
                                    ((GameFrameCanvas) game).wapConnection.send(checkCmd);
                                    break;
                                }
                                case 3:
                                    inputText2 = role.name;
                                    ScreenManager.pushScreen("cMail");
                                    setMode(1);
                                    break;
                                default:
                                    break;
                            }
                            // The popup closes after any choice, even one that does nothing, and
                            // the table's commands are restored.
                            actionMenu3 = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{2, 24});
                            break;
                        }
                        case 16384:
                            actionMenu3 = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{2, 24});
                            break;
                        default:
                            actionMenu3.handleKey(i);
                            break;
                    }
                    return true;
                }
                switch (i) {
                    case 2:
                    case 1048576:
                        // The selection wraps from the first row to the last.
                        highlightRow = highlightRow == 0 ? memberRows.length - 1 : highlightRow - 1;
                        break;
                    case 4:
                        // Page scrolling stays within 0 .. maxOffset - 1, and each change fetches
                        // the page again.
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            requestToplist();
                        }
                        break;
                    case 32:
                        if (scrollOffset < maxOffset - 1) {
                            scrollOffset++;
                            requestToplist();
                        }
                        break;
                    case 64:
                    case 67108864:
                        // The selection wraps from the last row to the first.
                        highlightRow = highlightRow == memberRows.length - 1 ? 0 : highlightRow + 1;
                        break;
                    case 256:
                    case 8192:
                        // Column kind 5 gets no action menu.
                        if (columnKinds[listView.selected] != 5) {
                            actionMenu3 = new ScrollList(contactActionLabels);
                        }
                        break;
                    case 16384:
                        // Clearing memberRows sends later keys to the column list branch below.
                        // Paging is reset for the next request.
                        memberRows = null;
                        scrollOffset = 0;
                        rankTotal = 0;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
                        break;
                    default:
                        break;
                }
                return true;
            }
            if (listView != null) {
                switch (i) {
                    case 256:
                    case 8192:
                    case 8388608:
                        requestToplist();
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{2, 24});
                        break;
                    case 16384:
                        // Back at list level is left to the caller.
                        return false;
                    default:
                        listView.handleKey(i);
                        break;
                }
            }
            return true;
        } catch (final Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Requests one page of the ranking for the column kind selected in listView. The start is
     * scrollOffset * rankPageSize and the count is rankPageSize, so offset 2 with page size 10
     * asks for rows 20 to 29. The reply comes back to this screen.
     */
    private void requestToplist() throws IOException {
        DataBuffer outDB = new DataBuffer();
        outDB.output.writeInt(columnKinds[listView.selected]);
        final String DEBUG_MSG =
            new StringBuffer().append("opToplist index = ")
                    .append(columnKinds[listView.selected]).toString();
        outDB.output.writeInt(scrollOffset * rankPageSize);
        outDB.output.writeInt(rankPageSize);
        Command2 checkCmd = new Command2((byte) 2, (byte) 11, game.player.id, 0, outDB);
        checkCmd.listener = this;
        ((GameFrameCanvas) game).wapConnection.send(checkCmd);
    }

    /**
     * Sends a mail to "GM" with the given text, followed by eight int fields all set to zero.
     */
    public final void sendGmMail(String contact) {
        try {
            DataBuffer outDB = new DataBuffer();
            outDB.output.writeUTF("GM");
            outDB.output.writeUTF(contact);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            Command2 checkCmd = new Command2((byte) 19, (byte) 1, game.player.id, 0, outDB);
            checkCmd.listener = this;
            attachments = null; // no parcel: the reply takes nothing off the bag (the last parcel's slots stay otherwise)
            ((GameFrameCanvas) game).wapConnection.send(checkCmd);
        } catch (final Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Confirms whichever input dialog is open. The checks run in a fixed order and only the first
     * open dialog is handled. Each dialog is dropped only once its request is sent, except the
     * pet-name and card dialogs, which close on any confirm.
     */
    public final void confirm() {
        try {
            if (composeForm != null) { // mail to GM
                if (inputField3.getString() != null) {
                    final String TEMP_CONTACT = inputField3.getString();
                    if (TEMP_CONTACT.equals("")) {
                        return;
                    }
                    // The system sender name is refused with a notice. Any name that does not
                    // match senderNames[1] once upper-cased is ignored silently, and so is an
                    // empty name.
                    if (TEMP_CONTACT.equals(GameDataTables.senderNames[0])) {
                        game.showMessage("不允许发邮件给系统，如果有任何问题请使用联系GM功能");
                        return;
                    }
                    if (!TEMP_CONTACT.toUpperCase().equals(GameDataTables.senderNames[1])) {
                        return;
                    }
                    // The form is closed and released only after a non-empty body is sent. An
                    // empty body keeps it open.
                    if (bodyField.getString() != null && !bodyField.getString().equals("")) {
                        sendGmMail(bodyField.getString());
                        composeForm.setVisible(false);
                        inputField3 = null;
                        bodyField = null;
                        composeForm = null;
                        return;
                    }
                    game.showMessage("请输入内容");
                    return;
                }
            } else {
                if (petNameDialog != null) {
                    if (petNameField.getString() != null && !petNameField.getString().equals("")) {
                        DataBuffer outdbs = new DataBuffer();
                        outdbs.output.writeUTF(petNameField.getString());
                        Command2 checkCmd = new Command2((byte) 7, (byte) 2, game.player.id, 0, outdbs);
                        checkCmd.listener = this;
                        ((GameFrameCanvas) game).wapConnection.send(checkCmd);
                        petNameField = null;
                        petNameDialog = null;
                        return;
                    }
                    game.showMessage("请输入怪物名字");
                    // An empty pet name shows a notice and still closes the dialog.
                    petNameField = null;
                    petNameDialog = null;
                    return;
                }
                if (cardDialog != null) {
                    // The request depends on the label selected in actionMenu4. actionLabelsB[2]
                    // sends sub-command 3 with the text as typed, and actionLabelsB[3] sends 5
                    // with the number trimmed. Any other selection closes the dialog without
                    // sending.
                    if (actionMenu4.items[actionMenu4.selected][0].equals(actionLabelsB[2])) {
                        DataBuffer outBuff = new DataBuffer();
                        outBuff.output.writeUTF(cardField.getString());
                        Command2 checkCmd = new Command2((byte) 21, (byte) 3, game.player.id, 0, outBuff);
                        checkCmd.listener = this;
                        ((GameFrameCanvas) game).wapConnection.send(checkCmd);
                    } else if (actionMenu4.items[actionMenu4.selected][0].equals(actionLabelsB[3])) {
                        String cardNo = cardField.getString().trim();
                        DataBuffer outBuff = new DataBuffer();
                        outBuff.output.writeUTF(cardNo);
                        Command2 checkCmd = new Command2((byte) 21, (byte) 5, game.player.id, 0, outBuff);
                        checkCmd.listener = this;
                        ((GameFrameCanvas) game).wapConnection.send(checkCmd);
                    }
                    cardField = null;
                    cardDialog = null;
                    return;
                }
                if (addFriendDialog != null) {
                    if (friendNameField.getString() != null && !friendNameField.getString().equals("")) {
                        // Names longer than six characters are refused and the dialog stays open.
                        if (friendNameField.getString().length() > 6) {
                            addFriendDialog.showScreen(true);
                            game.showMessage("名称最多六个字");
                            return;
                        }
                        DataBuffer outdbs = new DataBuffer();
                        outdbs.output.writeUTF(friendNameField.getString());
                        Command2 checkCmdToGame = new Command2((byte) 14, (byte) 1, game.player.id, 0, outdbs);
                        checkCmdToGame.listener = game.player;
                        ((GameFrameCanvas) game).wapConnection.send(checkCmdToGame);
                        addFriendDialog = null;
                        // Reloads the first friend page after the add request.
                        sendFriendPage(0);
                        return;
                    }
                    addFriendDialog.showScreen(true);
                    game.showMessage("请输入好友名字");
                    return;
                }
                if (addBlacklistDialog != null) {
                    if (blacklistNameField.getString() != null && !blacklistNameField.getString().equals("")) {
                        if (blacklistNameField.getString().length() > 6) {
                            addBlacklistDialog.showScreen(true);
                            game.showMessage("名称最多六个字");
                            return;
                        }
                        DataBuffer outdbs = new DataBuffer();
                        outdbs.output.writeUTF(blacklistNameField.getString());
                        Command2 checkCmdToGame = new Command2((byte) 14, (byte) 5, game.player.id, 0, outdbs);
                        checkCmdToGame.listener = this;
                        ((GameFrameCanvas) game).wapConnection.send(checkCmdToGame);
                        addBlacklistDialog = null;
                        return;
                    }
                    addBlacklistDialog.showScreen(true);
                    game.showMessage("请输入需屏蔽名字");
                    return;
                }
                if (cardEntryDialog != null) {
                    try {
                        // The checks run in order: card number, password, then captcha when
                        // required. Any failure keeps the dialog open. The captcha is upper-cased
                        // before it is compared with captchaAnswer.
                        if (cardNumberField.getString() == null || cardNumberField.getString().equals("")) {
                            cardEntryDialog.showScreen(true);
                            game.showMessage("请输入充值卡卡号");
                            return;
                        }
                        if (cardPasswordField.getString() == null || cardPasswordField.getString().equals("")) {
                            cardEntryDialog.showScreen(true);
                            game.showMessage("请输入充值卡密码");
                            return;
                        }
                        if (MainMIDlet.captchaEnabled()
                                && !captchaField.getString().toUpperCase().equals(captchaAnswer)) {
                            cardEntryDialog.showScreen(true);
                            game.showMessage("请输入正确的验证码");
                            return;
                        }
                        DataBuffer outBuff = new DataBuffer();
                        outBuff.output.writeUTF(MainMIDlet.CHINA_SOCKET_CODE);
                        outBuff.output.writeUTF(MainCanvas.userAccount);
                        // Each recharge entry takes three slots in itemLists[rowCount]. Slot
                        // detailIndex*3 is parsed as an int and slot +1 is sent as a string, so
                        // detailIndex 2 reads slots 6 and 7. If the number will not parse, the
                        // catch below logs it and the dialog stays open.
                        outBuff.output.writeInt(Integer.parseInt(itemLists[rowCount].elementAt(detailIndex * 3).toString()));
                        outBuff.output.writeUTF(itemLists[rowCount].elementAt(detailIndex * 3 + 1).toString());
                        outBuff.output.writeUTF(cardNumberField.getString());
                        outBuff.output.writeUTF(cardPasswordField.getString());
                        Command2 checkCmd = new Command2((byte) 100, (byte) 17, game.player.id, 0, outBuff);
                        checkCmd.listener = this;
                        ((GameFrameCanvas) game).wapConnection.send(checkCmd);
                        cardEntryDialog = null;
                        return;
                    } catch (Exception e) {
                        MainMIDlet.logError("recharge", e, 6);
                        return;
                    }
                }
                if (editForm != null) {
                    // Accepted text is trimmed and written into inputTarget after inputPrefix.
                    inputText = messageField.getString().trim();
                    if (inputText == null || inputText.equals("")) {
                        game.showMessage("请输入内容");
                        return;
                    }
                    inputTarget.setText(inputPrefix + inputText);
                    editForm.setVisible(false);
                    editForm = null;
                }
            }
        } catch (final Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Closes the open dialog, checking them in the same priority as confirm. On the compose form,
     * an open body view, popup, detail table or chat mode 2 is handled before plain closing. Plain
     * closing also resets the UI and the mode.
     */
    public final void cancel() {
        if (composeForm != null) {
            if (confirmMenu2 != null) {
                // Backing out of the body view returns to scene 3 and keeps the compose form.
                switchScene(3);
                confirmMenu2 = null;
                return;
            }
            if (friendList != null) {
                ScreenManager.removeScreenNamed("cMail");
                return;
            }
            if (detailTable != null) {
                ScreenManager.removeScreenNamed("cMail");
                return;
            }
            if (game.chatMode == 2) {
                ScreenManager.removeScreenNamed("cMail");
                return;
            }
            composeForm.setVisible(false);
            resetUi();
            setMode(-1);
            return;
        }
        if (petNameDialog != null) {
            petNameField = null;
            petNameDialog = null;
            return;
        }
        if (cardDialog != null) {
            cardDialog = null;
            return;
        }
        if (addFriendDialog != null) {
            addFriendDialog.setVisible(false);
            addFriendDialog = null;
            return;
        }
        if (cardEntryDialog != null) {
            cardEntryDialog.setVisible(false);
            cardNumberField = null;
            cardEntryDialog = null;
            return;
        }
        if (addBlacklistDialog != null) {
            addBlacklistDialog.setVisible(false);
            addBlacklistDialog = null;
        }
    }

    /**
     * 充值
     */
    public final void requestRechargeList() {
        // The selection is reset on every call, but the list is only requested while rowHeights is
        // null. Once the list has loaded it is reused. Failures to send are ignored.
        rowCount = 0;
        detailIndex = 0;
        rechargeScrollStart = 0;
        inRechargeDetail = false;
        if (rowHeights == null) {
            try {
                DataBuffer outBuff = new DataBuffer();
                outBuff.output.writeUTF(MainMIDlet.CHINA_SOCKET_CODE);
                outBuff.output.writeUTF(MainCanvas.pendingCode);
                outBuff.output.writeUTF(MainCanvas.userAccount);
                Command2 checkCmd = new Command2((byte) 100, (byte) 16, game.player.id, 0, outBuff);
                checkCmd.listener = this;
                ((GameFrameCanvas) game).wapConnection.send(checkCmd);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Key handler for the recharge list. rowHeights[r] is used as the kind code of row r (0, 5, 6,
     * 8, 9, 12 or other), and itemLists[r] holds that row's data slots. In detail mode detailIndex
     * picks an entry within the row; otherwise rowCount picks the row.
     */
    public final boolean handleRechargeKey(int i) {
        // false means the key was not handled, because no recharge list has arrived yet.
        if (rowHeights == null) {
            return false;
        }
        if (inRechargeDetail) {
            switch (i) {
                case 2: {
                    // entries of type 8 take four slots each, the others three
                    int l = 3;
                    if (rowHeights[rowCount] == 8) {
                        l = 4;
                    }
                    // Slot +2 of every entry is the label that drives scrolling. It is read before
                    // detailIndex changes, so its height and position are those of the entry being
                    // left.
                    RichTextView infoLabel = (RichTextView) itemLists[rowCount].elementAt(detailIndex * l + 2);
                    if (detailIndex == 0) {
                        // Moving up from the first entry wraps to the last, whose index is size /
                        // l - 1. For example, 12 slots with l = 3 gives 3.
                        detailIndex = itemLists[rowCount].size() / l - 1;
                        firstVisible = itemLists[rowCount].size() / l - 1;
                        int h = infoLabel.viewHeight;
                        int jj = detailIndex - 1;
                        // firstVisible steps back one entry per label height until the total
                        // passes 260, treating every entry as that height. With height 60 it steps
                        // back three, so four entries stay in view.
                        while ((h += infoLabel.viewHeight) <= 260 && jj >= 0) {
                            jj--;
                            firstVisible--;
                        }
                        break;
                    }
                    detailIndex--;
                    // If the label being left is at or above y 30, the entry above is off screen,
                    // so the view scrolls up one.
                    if (infoLabel.originY <= 30) {
                        firstVisible--;
                    }
                    break;
                }
                case 64: {
                    int l;
                    if (rowHeights[rowCount] == 8) {
                        l = 4;
                    } else {
                        l = 3;
                    }
                    RichTextView infoLabel = (RichTextView) itemLists[rowCount].elementAt(detailIndex * l + 2);
                    if (detailIndex == itemLists[rowCount].size() / l - 1) {
                        detailIndex = 0;
                        firstVisible = 0;
                        break;
                    }
                    detailIndex++;
                    // If the label being left reaches past y 290, the view scrolls down one.
                    if (infoLabel.originY + infoLabel.viewHeight > 290) {
                        int h = infoLabel.viewHeight;
                        firstVisible++;
                        for (; h < infoLabel.viewHeight; h += infoLabel.viewHeight) {
                            firstVisible++;
                        }
                    }
                    break;
                }
                case 256:
                case 8192:
                    switch (rowHeights[rowCount]) {
                        case 5:
                            MainMIDlet.canvas.connectToServer(8, itemLists[rowCount].elementAt(detailIndex * 3).toString());
                            inRechargeDetail = false;
                            return true;
                        case 8:
                            inRechargeDetail = false;
                            // An empty jarKey setting leads to the about commands instead of the
                            // card request. The notice below is shown either way.
                            if ("".equals(ResManager.handler.getString(ResManager.jarKey, ""))) {
                                game.showAboutCommands();
                            } else {
                                requestCardInfo();
                            }
                            game.showMessage("充值请求已发送，请稍后查询；如果充值成功，会收到短信提示");
                            return true;
                        case 12: {
                            String url = (String) itemLists[rowCount].elementAt(detailIndex * 3);
                            try {
                                ((MIDlet) MainMIDlet.instance).platformRequest(url);
                            } catch (final Throwable re) {
                                throw rethrow(re);
                            }
                            // The game loop stops right after the URL is handed to the platform.
                            GameFrameCanvas.stopRunning();
                            return true;
                        }
                        default:
                            openRechargeDialog();
                            return true;
                    }
                // Back only leaves detail mode and the key counts as handled. Back at list level
                // returns false to the caller instead.
                case 16384:
                    inRechargeDetail = false;
                    break;
                default:
                    break;
            }
            return true;
        }
        switch (i) {
            case 2:
                if (rowHeights.length != 0) {
                    if (rowCount == 0) {
                        // Moving up from the first row wraps to the last. rechargeScrollStart then
                        // steps back one row per row height added, until the total passes 260, so
                        // the last rows that fit stay in view.
                        rowCount = rowHeights.length - 1;
                        rechargeScrollStart = rowHeights.length - 1;
                        int h = entries[rowCount].viewHeight;
                        int j = rowHeights.length - 2;
                        while (j >= 0 && (h += entries[j].viewHeight) <= 260 && j >= 0) {
                            j--;
                            rechargeScrollStart--;
                        }
                    } else {
                        rowCount--;
                        // The row now selected starts above the top (originY < 0), so the view
                        // scrolls up one row.
                        if (entries[rowCount].originY < 0) {
                            rechargeScrollStart--;
                        }
                    }
                    final String DEBUG_MSG =
                        new StringBuffer().append("add_money_index = ").append(rowCount).toString();
                }
                break;
            case 64:
                if (rowHeights.length != 0) {
                    if (rowCount == rowHeights.length - 1) {
                        rowCount = 0;
                        rechargeScrollStart = 0;
                    } else {
                        rowCount++;
                        // The newly selected row runs past y 290, so the first visible row moves
                        // down.
                        if (entries[rowCount].originY + entries[rowCount].viewHeight > 290) {
                            int h = entries[rechargeScrollStart].viewHeight;
                            rechargeScrollStart++;
                            for (; h < entries[rowCount].viewHeight; h += entries[rechargeScrollStart].viewHeight) {
                                rechargeScrollStart++;
                            }
                        }
                    }
                    final String DEBUG_MSG1 =
                        new StringBuffer().append("add_money_index = ").append(rowCount).toString();
                }
                break;
            case 256:
            case 8192:
                if (rowHeights.length != 0) {
                    switch (rowHeights[rowCount]) {
                        case 5: {
                            InfoCard alertMsg = new InfoCard("您充值的为星点币，可以在商城购买星点币道具。(部分机型无法使用此充值,请您改用其他充值方式)");
                            alertMsg.setAction(1, "cShow");
                            alertMsg.setBackAction(24, "!back");
                            MainCanvas.showAlert(alertMsg);
                            break;
                        }
                        case 6:
                            game.showMessage(itemLists[rowCount].elementAt(0).toString());
                            return true;
                        default:
                            activateItem();
                            return true;
                    }
                }
                break;
            case 16384:
                return false;
            default:
                break;
        }
        return true;
    }

    public final void requestCardInfo() {
        // Type-8 entries take four slots, so (detailIndex << 2) + 3 is the last slot of the entry.
        // For example, detailIndex 2 gives slot 11.
        MainMIDlet.canvas.connectToServer(9, itemLists[rowCount]
                .elementAt((detailIndex << 2) + 3).toString());
    }

    public final void activateItem() {
        switch (rowHeights[rowCount]) {
            case 0: {
                // Slots 0, 1 and 2 are stored as sms_add, sms_mess and sms_price for the sSMSsend
                // action.
                InfoCard alertMsg = new InfoCard("发送:" + itemLists[rowCount].elementAt(0).toString()
                        + "\n内容:" + itemLists[rowCount].elementAt(1).toString());
                alertMsg.setAction(1, "sSMSsend");
                alertMsg.setBackAction(24, "!back");
                alertMsg.setAttr((Object) "sms_add", (Object) itemLists[rowCount].elementAt(0).toString());
                alertMsg.setAttr((Object) "sms_mess", (Object) itemLists[rowCount].elementAt(1).toString());
                alertMsg.setAttr((Object) "sms_price", (Object) itemLists[rowCount].elementAt(2).toString());
                MainCanvas.showAlert(alertMsg);
                return;
            }
            case 5:
                // More than three slots means more than one entry, so a detail list opens. A
                // single entry connects directly.
                if (itemLists[rowCount].size() > 3) {
                    inRechargeDetail = true;
                    detailIndex = 0;
                    firstVisible = 0;
                    return;
                }
                MainMIDlet.canvas.connectToServer(8, itemLists[rowCount]
                        .elementAt(detailIndex * 3).toString());
                return;
            case 6:
                return;
            case 8:
                // Type-8 entries take four slots, so more than four means several entries.
                if (itemLists[rowCount].size() > 4) {
                    inRechargeDetail = true;
                    detailIndex = 0;
                    firstVisible = 0;
                    return;
                }
                MainMIDlet.canvas.connectToServer(9, itemLists[rowCount]
                        .elementAt((detailIndex << 2) + 3).toString());
                return;
            case 9:
                ScreenManager.pushScreen("sCons");
                return;
            default:
                if (itemLists[rowCount].size() > 3) {
                    inRechargeDetail = true;
                    detailIndex = 0;
                    firstVisible = 0;
                    return;
                }
                openRechargeDialog();
                return;
        }
    }


    // This file is one section of the GuildScreen class. It covers the account, guide, effects,
    // items and recharge screens, with their drawing and key handling.
    // Members used here but declared in other sections:
    //   void requestEntry(int, int)
    //   void showEffectDetail(String[][])
    //   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  
  private void openRechargeDialog()
  {
    // rowHeights[rowCount] chooses the price label for the current list. The amount comes from
    // element detailIndex * 3 + 1 of the list, the same element is read twice, and both copies
    // must agree with the label.
    cardEntryDialog = new LoginForm(priceLabels[rowHeights[rowCount]]);
    cardNumberField = new TextField("充值卡卡号", null, 30, 0);
    cardPasswordField = new TextField("充值卡密码", null, 30, 0);
    StringBuffer sb = new StringBuffer("天域温馨提示：您选择的是");
    sb.append(itemLists[rowCount].elementAt(detailIndex * 3 + 1));
    sb.append("元");
    sb.append(priceLabels[rowHeights[rowCount]]);
    sb.append("，请务必核对您的充值卡面额是否为");
    sb.append(itemLists[rowCount].elementAt(detailIndex * 3 + 1));
    sb.append("元，否则可能出现吞卡的情况，我们无法给您退还！");
    cardEntryDialog.append(sb.toString());
    cardEntryDialog.append(cardNumberField);
    cardEntryDialog.append(cardPasswordField);
    if (MainMIDlet.captchaEnabled())
    {
      // The expected 4-character code is kept in captchaAnswer. It is shown to the player as plain
      // text next to the input field.
      captchaAnswer = MainMIDlet.randomCode(4);
      cardEntryDialog.append("请输入4位验证码:" + captchaAnswer);
      captchaField = new TextField("", null, 10, 0);
      cardEntryDialog.append(captchaField);
    }
    cardEntryDialog.showScreen(true);
    cardEntryDialog.setListener(this);
  }
  
  
  public final void paintList(Graphics g)
  {
    GameFrameCanvas.drawFullBackground(g);
    if (inRechargeDetail)
    {
      int top = 30;
      g.clipRect(17, 27, 206, 300);
      int step = 3;
      // Detail lists store 3 elements per entry, or 4 when rowHeights[rowCount] is 8. The text
      // view is always the element at offset 2.
      if (rowHeights[rowCount] == 8) {
        step = 4;
      }
      for (int i = firstVisible; i < itemLists[rowCount].size() / step; i++)
      {
        RichTextView l = (RichTextView)itemLists[rowCount].elementAt(i * step + 2);
        if (i < firstVisible)
        {
          l.setOrigin(20, top - l.viewHeight);
        }
        else if (top > 290)
        {
          l.setOrigin(20, top);
          top += l.viewHeight;
        }
        else
        {
          GameFrameCanvas.drawBorderedBox(g, 17, top, 206, l.viewHeight, MainCanvas.colorPairs, 2950917);
          // The highlight is filled before the text is painted, so the text draws over it.
          if (i == detailIndex)
          {
            g.setColor(3158064);
            g.fillRect(20, top, 200, l.viewHeight);
          }
          l.setOrigin(20, top);
          l.paint(g);
          top += l.viewHeight;
        }
      }
      // Restores the full 240 x 320 clip so drawing after this list is not cut off.
      g.setClip(0, 0, 240, 320);
      
      return;
    }
    if (entries == null) {
      return;
    }
    int top = 30;
    g.clipRect(17, 27, 206, 266);
    for (int x = 0; x < entries.length; x++) {
      // The entries array may be only partly filled. The first null ends the list.
      if (entries[x] == null) {
        break;
      }
      if (x < rechargeScrollStart)
      {
        entries[x].setOrigin(20, top - entries[rowCount].viewHeight);
      }
      else if (top > 290)
      {
        entries[x].setOrigin(20, top);
        top += entries[x].viewHeight;
      }
      else
      {
        GameFrameCanvas.drawBorderedBox(g, 17, top, 206, entries[x].viewHeight, MainCanvas.colorPairs, 2950917);
        if (x == rowCount)
        {
          g.setColor(3158064);
          g.fillRect(20, top, 200, entries[x].viewHeight);
        }
        entries[x].setOrigin(20, top);
        entries[x].paint(g);
        top += entries[x].viewHeight;
      }
    }
    g.setClip(0, 0, 240, 320);
  }
  
  public final void requestInfo()
  {
    try
    {
      // Sends the stored account name, the password and the fixed value 6. If building or sending
      // fails, the exception is ignored and the screen keeps its current state.
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeUTF(MainCanvas.userAccount);
      buffer.output.writeUTF(MainCanvas.userPassword);
      buffer.output.writeInt(6);
      Command2 command = new Command2((byte) 100, (byte) 6, game.player.id, 0, buffer);
      command.listener = this;
      ((GameFrameCanvas) game).wapConnection.send(command);
    }
    catch (Exception ignored) {}
  }
  
  public final void paintAccount(Graphics g)
  {
    GameFrameCanvas.drawTitleFrame(g);
    GameFrameCanvas.drawHeaderPanel(g, 120, 3, "帐单");
    g.setColor(16774102);
    if (accountRows == null) {
      return;
    }
    // The header line is drawn one line above y 80, and data row n is drawn at 80 + n *
    // lineHeight. No row may have more columns than accountColumns has entries.
    for (int row = 0; row < accountLabels.length; row++) {
      g.drawString(accountLabels[row], accountColumns[row], 80 - MainMIDlet.lineHeight, 17);
    }
    for (int row = 0; row < accountRows.length; row++) {
      for (int col = 0; col < accountRows[row].length; col++) {
        g.drawString(accountRows[row][col], accountColumns[col], 80 + row * MainMIDlet.lineHeight, 17);
      }
    }
  }
  
  public final boolean handleAccountKey(int key)
  {
    switch (key)
    {
    case 16384: 
      // Back clears the rows and returns false to leave the screen. Every other key keeps it open.
      accountRows = null;
      return false;
    }
    return true;
  }
  
  public final void requestGuide()
  {
    // The page is reset before the request, so the new guide opens at page 1.
    guidePage = 0;
    try
    {
      Command2 command = new Command2((byte) 100, (byte) 12, game.player.id, 0, new DataBuffer());
      command.listener = this;
      ((GameFrameCanvas) game).wapConnection.send(command);
    }
    catch (Exception ignored) {}
  }
  
  public final void paintGuide(Graphics g)
  {
    GameFrameCanvas.drawTitleFrame(g);
    GameFrameCanvas.drawHeaderPanel(g, 120, 3, "商城指南");
    if (guideEntry != null)
    {
      guideEntry.paint(g);
      // The page count is totalHeight divided by viewHeight, rounded up. For example, 250 over 100
      // gives 2 plus 1 for the remainder, so 3 pages.
      GameFrameCanvas.drawProgressCount(g, 120, 300, guidePage + 1, guideEntry.totalHeight / guideEntry.viewHeight + (guideEntry.totalHeight % guideEntry.viewHeight > 0 ? 1 : 0));
    }
  }
  
  public final boolean handleGuideKey(int key)
  {
    switch (key)
    {
    case 4: 
      // Keys 4 and 32 read guideEntry without a null check, so a guide entry must be loaded before
      // these keys reach this handler. Only 16384 works without one.
      if (guideEntry.isAtTop() || guidePage <= 0) {
        break;
      }
      guidePage--;
      // Each step scrolls one line less than a full view, so the last line of the previous page
      // stays visible at the top.
      guideEntry.scrollBy(-(guideEntry.viewHeight - MainMIDlet.lineHeight));
      
      break;
    case 32: 
      if ((guideEntry.isAtBottom()) || (guidePage >= guideEntry.totalHeight / (guideEntry.viewHeight - MainMIDlet.lineHeight) + (guideEntry.totalHeight % guideEntry.viewHeight > 0 ? 1 : 0) - 1)) {
        break;
      }
      guidePage += 1;
      guideEntry.scrollBy(guideEntry.viewHeight - MainMIDlet.lineHeight);
      
      break;
    case 16384: 
      guideEntry = null;
      return false;
    }
    return true;
  }
  
  public final void openEffects()
  {
    Command2 command = new Command2((byte) 2, (byte) 19, game.player.id, 0, new DataBuffer());
    command.listener = this;
    ((GameFrameCanvas) game).wapConnection.send(command);
    cursor2 = 0;
    effectScroll = 0;
    // The panel is created only when none exists. clearEffectPanel drops it, and the next open
    // creates it again.
    if (effectPanel == null) {
      effectPanel = PixelImage.createSolid(240, MainMIDlet.lineHeight, 1711276032);
    }
  }
  
  public final boolean handleEffectKey(int key)
  {
    // With no list loaded (its reply missing or refused), only back (16384) does anything: it leaves.
    if (effectList == null && key == 16384) {
      return false;
    }
    if (effectList != null) {
      switch (key)
      {
      case 2: 
      case 1048576: 
        if (cursor2 > 0)
        {
          cursor2 -= 1;
          // These checks keep effectScroll between 0 and length - pageRows, so the cursor row
          // stays inside the visible page.
          if (effectScroll >= cursor2) {
            effectScroll = cursor2;
          }
        }
        else
        {
          // Moving up from the first row wraps to the last row and scrolls to the last page. For
          // example, with 10 effects and pageRows 6, the cursor becomes 9 and the scroll becomes
          // 4.
          cursor2 = (effectList.length - 1);
          if (effectList.length > pageRows) {
            effectScroll = (effectList.length - pageRows);
          }
        }
        break;
      case 64: 
      case 67108864: 
        if (cursor2 < effectList.length - 1)
        {
          cursor2 += 1;
          // Scrolls only once the cursor passes the last visible row. For example, cursor 6 with
          // scroll 0 and pageRows 6 gives scroll 1.
          if (effectScroll <= cursor2 - pageRows) {
            effectScroll = (cursor2 - pageRows + 1);
          }
        }
        else
        {
          // Moving down from the last row wraps back to the top.
          cursor2 = (effectScroll = 0);
        }
        break;
      case 256: 
      case 8388608: 
        if (effectList.length > 0)
        {
          InfoCard dialog = new InfoCard("您是否要取消这个效果");
          // Confirming sends the id from column 0, so that column must be numeric.
          dialog.setLeftCommand(1, ScreenManager.buildSendPt(false, 2, 20, new Object[] { Integer.valueOf(effectList[cursor2][0]) }));
          dialog.setRightCommand(24, "!back");
          dialog.setProperty("listener", this);
          MainCanvas.showAlert(dialog);
        }
        break;
      case 8192: 
        if (effectList.length > 0) {
          showEffectDetail(effectList);
        }
        break;
      case 16384: 
        effectList = null;
        return false;
      }
    }
    return true;
  }
  
  public final void clearEffectPanel()
  {
    effectPanel = null;
  }
  
  public final void paintEffects(Graphics g)
  {
    GameFrameCanvas.drawTitleFrame(g);
    if (MainMIDlet.channelId.startsWith("027")) {
      GameFrameCanvas.drawHeaderPanel(g, 120, 3, "风云效果");
    } else {
      GameFrameCanvas.drawHeaderPanel(g, 120, 3, "天域效果");
    }
    if (effectList == null) {
      return;
    }
    // Draws at most pageRows rows, from the bottom row up. The highlight bar starts at y 60 + 5,
    // the same y as the row text drawn by paintEffectRow.
    for (int i = effectList.length >= pageRows ? pageRows : effectList.length; --i >= 0;)
    {
      if (i + effectScroll == cursor2)
      {
        g.setColor(2950917);
        g.fillRect(20, 60 + MainMIDlet.lineHeight * i + 5, 200, MainMIDlet.lineHeight);
        // Anchor 3 is HCENTER | VCENTER, so the icon is centred on the middle of the row.
        g.drawImage(ResManager.uiImages[27], 25, 60 + MainMIDlet.lineHeight * i + 5 + (MainMIDlet.lineHeight >> 1), 3);
      }
      paintEffectRow(g, i, effectList);
    }
  }
  
  /**
   * offset is the on-screen row. Adding effectScroll gives the row's index in the list.
   */
  private void paintEffectRow(Graphics g, int offset, String[][] nameString)
  {
    int i = 0;
    g.setColor(16774102);
    // Column 0 chooses the name table: 0 to 99 index attributeNames directly, 100 and up index
    // encounterOptionNames after subtracting 100, and negatives index profileFieldNames by their
    // absolute value. For example, 105 gives encounterOptionNames[5] and -3 gives
    // profileFieldNames[3].
    if ((i = Integer.parseInt(nameString[(offset + effectScroll)][0])) >= 0 && i < 100) {
      g.drawString(GameDataTables.attributeNames[i], 120, 65 + MainMIDlet.lineHeight * offset, 17);
    } else if (i >= 100) {
      g.drawString(GameDataTables.encounterOptionNames[(i - 100)], 120, 65 + MainMIDlet.lineHeight * offset, 17);
    } else if (i < 0) {
      g.drawString(GameDataTables.profileFieldNames[(-i)], 120, 65 + MainMIDlet.lineHeight * offset, 17);
    }
  }
  
  public final void openItems()
  {
    // Cached names open the list at once. Without them, the names are requested first.
    if (shopNames != null)
    {
      openLobbyItems = new ScrollList(shopNames);
    }
    else
    {
      Command2 command = new Command2((byte) 8, (byte) 8, game.player.id, 0, new DataBuffer());
      command.listener = this;
      ((GameFrameCanvas) game).wapConnection.send(command);
    }
  }
  
  public final boolean handleItemKey(int key)
  {
    try
    {
      // The shop panel takes priority over the lobby list. The lobby list only receives keys when
      // no shop panel is open.
      if (openBuilding2 != null)
      {
        if (game.inputVisible) {
          switch (key)
          {
          case 8192: 
            Sprite2 item = openBuilding2.getSelected().getOwner();
            // A quantity of 0 is refused with a message and nothing is sent.
            if (game.inputValue == 0)
            {
              game.showMessage("请填写购买数量");
            }
            else
            {
              DataBuffer ibuffer = new DataBuffer();
              // The write order is shop id, item kind, 0, item id, then quantity. The receiving
              // side reads the fields in this order.
              ibuffer.output.writeInt(openBuilding2.state.bag.index);
              ibuffer.output.writeInt(item.getKind());
              ibuffer.output.writeInt(0);
              ibuffer.output.writeInt(item.id);
              ibuffer.output.writeInt(game.inputValue);
              Command2 command2 = new Command2((byte) 10, (byte) 1, game.player.id, 0, ibuffer);
              // The selected entry and the quantity travel with the command as its arguments.
              command2.setArgs(new Object[] { openBuilding2.getSelected(), new Integer(game.inputValue) });
              command2.listener = this;
              ((GameFrameCanvas) game).wapConnection.send(command2);
            }
            break;
          // Back here only hides the quantity input. The shop panel stays open.
          case 16384: 
            game.setInputVisible(false);
            break;
          default: 
            game.handleInputKey(key);
          }
        } else {
          switch (key)
          {
          case 256: 
          case 8192: 
          case 8388608: 
            game.startInput();
            game.setInputLayout(120, 160, 99);
            game.setInputLabel("数量:");
            // The quantity input always starts at 1.
            game.inputValue = 1;
            break;
          case 16384: 
            // Closing the shop panel still returns true. The screen stays open and falls back to
            // the lobby list if there is one.
            openBuilding2 = null;
            break;
          default: 
            openBuilding2.handleKey(key);
          }
        }
      }
      else if (openLobbyItems != null) {
        switch (key)
        {
        case 256: 
        case 8192: 
        case 8388608: 
          DataBuffer ibuffer = new DataBuffer();
          ibuffer.output.writeUTF(shopNames[openLobbyItems.selected]);
          Command2 command2 = new Command2((byte) 8, (byte) 9, game.player.id, 0, ibuffer);
          command2.listener = this;
          ((GameFrameCanvas) game).wapConnection.send(command2);
          break;
        case 16384: 
          return false;
        default: 
          openLobbyItems.handleKey(key);
        }
      }
      // no list yet (8/8 missing or refused): back leaves
      else if (key == 16384) {
        return false;
      }
      return true;
    }
    catch (Throwable thrown)
    {
      // rethrows checked I/O errors from the buffer writes unchanged
      throw sneakyThrow(thrown);
    }
  }
  
  public final void closeItemDetail()
  {
    openLobbyItems = null;
  }
  
  public final void paintItems(Graphics g)
  {
    // The lobby list is painted first, so the shop panel draws over it.
    if (openLobbyItems != null) {
      openLobbyItems.paint(g);
    }
    if (openBuilding2 == null) {
      return;
    }
    openBuilding2.drawMessage(g, "收费道具");
    if (openBuilding2.getSelected() == null) {
      return;
    }
    game.drawInput(g);
    if (openBuilding2.state.bag.itemCounts != null)
    {
      g.setColor(16774102);
      // itemIndices maps the cursor position to the catalog index. A non-zero discount price shows
      // the original price at x 8 and the discounted price at x 123. Zero shows only the regular
      // price at x 123.
      int count = openBuilding2.state.bag.itemCounts[openBuilding2.state.bag.itemIds[openBuilding2.cursor]];
      if (count != 0)
      {
        g.drawString("折", 123, MainCanvas.layoutC + 3, 20);
        g.drawString("原", 8, MainCanvas.layoutC + 3, 20);
      }
      if ((openBuilding2.getSelected().getOwner() instanceof Card)) {
        if (((Card)openBuilding2.getSelected().getOwner()).height == 2) {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Card)openBuilding2.getSelected().getOwner()).attack);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Card)openBuilding2.getSelected().getOwner()).attack);
          }
        } else if (((Card)openBuilding2.getSelected().getOwner()).height == 4) {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).defense);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).defense);
          }
        } else if (count != 0)
        {
          MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).count);
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
        }
        else
        {
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).count);
        }
      } else if ((openBuilding2.getSelected().getOwner() instanceof Equipment)) {
        if (((Equipment)openBuilding2.getSelected().getOwner()).slot == 1)
        {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Equipment)openBuilding2.getSelected().getOwner()).count);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Equipment)openBuilding2.getSelected().getOwner()).count);
          }
        } else if (openBuilding2.getSelected().getOwner().height == 2)
        {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).count);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).count);
          }
        } else if (count != 0)
        {
          MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).count);
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
        }
        else
        {
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).count);
        }
      }
      // An empty hours string means no remaining time is shown for that item.
      if ((openBuilding2.state.bag.itemNames != null) && (!"".equals(openBuilding2.state.bag.itemNames[openBuilding2.state.bag.itemIds[openBuilding2.cursor]])))
      {
        g.drawString("剩余:", 63, 110, 17);
        g.drawString(openBuilding2.state.bag.itemNames[openBuilding2.state.bag.itemIds[openBuilding2.cursor]] + "小时", 63, 110 + MainMIDlet.lineHeight, 17);
      }
      return;
    }
    // Without discount prices there is no iconOffset, and only one price is drawn.
    if ((openBuilding2.getSelected().getOwner() instanceof Card))
    {
      if (((Card)openBuilding2.getSelected().getOwner()).height == 2) {
        MainCanvas.drawImageCount(g, 123, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Card)openBuilding2.getSelected().getOwner()).attack);
      } else {
        MainCanvas.drawImageCount(g, 123, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).defense);
      }
    }
    else {
      MainCanvas.drawImageCount(g, 123, MainCanvas.layoutC + 3, ResManager.faceImages[20], openBuilding2.getSelected().getOwner().count);
    }
  }
  
  private void showConfirmDialog(String text)
  {
    // A width that is not a multiple of lineHeight is rounded down to one and then reduced by 5.
    // For example, 240 with lineHeight 18 gives 13 * 18 - 5 = 229.
    int left = screenWidth % MainMIDlet.lineHeight == 0 ? screenWidth : screenWidth / MainMIDlet.lineHeight * MainMIDlet.lineHeight - 5;
    dialog3 = new InfoCard(text, left, left);
    dialog3.setLeftCommand(0, "!back");
    dialog3.setRightCommand(24, "!back");
    dialog3.textView.setAlignment(20);
    dialog3.textView.alignLines(0);
    dialog3.textView.setOrigin(10, screenHeight);
    // The dialog is placed at screenHeight, at the bottom edge of the screen.
    dialog3.setPosition(0, screenHeight);
    dialog3.icon = null;
    dialog3.layerMask = "00";
    ((GameFrameCanvas) game).setMenuCommands(new int[] { 0, 24, 0 });
  }
  
  public final void resetEntries()
  {
    // iconImages must already hold at least two slots. The first two are refilled here on every
    // reset.
    iconImages[0] = ResManager.faceImages[38];
    iconImages[1] = ResManager.faceImages[39];
    dialogShown = false;
    cursorRow4 = 0;
    itemScroll = 0;
    effectCount = 0;
    systemMessages = null;
    entryBlocks = null;
    StringBuffer sb = new StringBuffer();
    // These marker prefixes are compared by buildEntries with indexOf, so both must be set before
    // any entries are built.
    sb.append('≮').append('I').append("01我").append('≯').append('I');
    indentPrefix = sb.toString();
    sb.delete(0, sb.length());
    sb.append('≮').append('I').append("02我").append('≯').append('I');
    subIndentPrefix = sb.toString();
    requestEntry(0, 0);
  }
  
  private static String indent(int levelCount)
  {
    StringBuffer buff = new StringBuffer("");
    // Each level adds two spaces. For example, level 3 gives six spaces, while 0 or a negative
    // level gives an empty string.
    if (levelCount == 0) {
      return buff.toString();
    }
    for (int i = 0; i < levelCount; i++) {
      buff.append("  ");
    }
    return buff.toString();
  }
  
  /**
   * Rewrites data[i][1] in place, so callers see the marked and indented text afterwards. Each row
   * needs at least seven columns: [1] is the text, [3] is the flag and [6] is the indent level.
   */
  private RichTextView[] buildEntries(String[][] data)
  {
    RichTextView[] result = new RichTextView[data.length];
    
    for (int i = 0; i < result.length; i++)
    {
      result[i] = new RichTextView(data[i][1], MainMIDlet.font, entryWidth, 0);
      result[i].setTextColor(16774102);
      result[i].resources = iconImages;
      if ((data[i][3].equals("1")) && (data[i][1].indexOf(indentPrefix) == -1)) {
        data[i][1] = (indentPrefix + data[i][1]);
      }
      // A text that already holds a double space is treated as already indented and is left alone.
      // Together with the indexOf checks, this keeps a second build of the same rows from stacking
      // prefixes or indentation.
      if (data[i][1].indexOf("  ") == -1)
      {
        String in = indent(Integer.parseInt(data[i][6]));
        if ((data[i][1].indexOf(subIndentPrefix) == -1) && (data[i][1].indexOf(indentPrefix) == -1)) {
          data[i][1] = (subIndentPrefix + data[i][1]);
        }
        data[i][1] = (in + data[i][1]);
      }
      result[i].setText(data[i][1]);
    }
    return result;
  }
  
  // Removes every descendant of the given entry from entryTable and returns how many there were.
  private int countEffects(Hashtable effectTable, String effectId)
  {
    Enumeration values = effectTable.elements();
    int count = 0;
    while (values.hasMoreElements())
    {
      String[][] ss = (String[][])values.nextElement();
      for (int i = 0; i < ss.length; i++) {
        // Column 5 holds a row's parent id and column 0 its own id. The recursion follows those
        // links, so a cycle in the parent ids would never end.
        if (ss[i][5].equals(effectId))
        {
          // The effect id must parse as an int, because the table is keyed by Integer.
          effectTable.remove(new Integer(Integer.parseInt(effectId)));
          count++;
          count += countEffects(effectTable, ss[i][0]);
        }
      }
    }
    return count;
  }


    /**
     * Hosts several sub-screens: a collapsible entry list (handleList2Key/paintList2), a state-driven
     * invite and invitee-list screen (setScreenState/paintScreen3/handleScreen3Key) and a link row
     * menu.
     */
    /**
     * 处理宝典列表的按键；提示框显示时按键交给提示框处理
     * @param eventCode 按键码
     * @return 按键是否被处理
     */
    public final boolean handleList2Key(final int eventCode)
    {
        // While the confirm dialog is open, every key is consumed here and true is returned. 256
        // and 8192 do nothing, so only 16384 closes the dialog and restores the list soft keys.
        if (dialogShown && dialog3 != null)
        {
            switch (eventCode)
            {
                case 256: // '\u0100'
                case 8192: // '\u2000'
                {
                    break;
                }
                case 16384:
                {
                    dialogShown = false;
                    dialog3 = null;
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        1, 24, 0
                    });
                    break;
                }
                default:
                {
                    dialog3.onKey(eventCode);
                    break;
                }
            }
            return true;
        }
        RichTextView entryBlock;
        switch (eventCode)
        {
            // Code 2 moves the cursor toward row 0. From row 0 it wraps to the last row and sets
            // itemScroll so the last rows fill listHeight.
            case 2: // '\002'
            {
                entryBlock = this.entryBlocks[cursorRow4];
                if (cursorRow4 == 0)
                {
                    cursorRow4 = entryBlocks.length - 1;
                    itemScroll = entryBlocks.length - 1;
                    // Every row is counted with the height of the block that was under the cursor.
                    // Example: viewHeight 20, listHeight 100, 10 rows gives four decrements, so
                    // itemScroll is 5 and rows 5..9 show. k stops the scroll from going below row
                    // 0.
                    int l = entryBlock.viewHeight;
                    int k = cursorRow4 - 1;
                    for (; (l += entryBlock.viewHeight) <= listHeight && k >= 0; k--)
                        itemScroll--;

                } else
                {
                    cursorRow4--;
                    // Scrolls only when the row being left sits at or above the list top. originY
                    // is set by paintList2, so it reflects the last painted frame.
                    if (entryBlock.originY <= listY)
                        itemScroll--;
                }
                break;
            }
            case 64: // '@'
            {
                entryBlock = this.entryBlocks[cursorRow4];
                // Code 64 moves the cursor forward. From the last row it wraps to row 0 and resets
                // the scroll.
                if (cursorRow4 == this.entryBlocks.length - 1)
                {
                    cursorRow4 = 0;
                    itemScroll = 0;
                } else
                {
                    cursorRow4++;
                    // Scrolls once the row being left reaches within one line height of the list
                    // bottom.
                    if (entryBlock.originY + entryBlock.viewHeight >= listY + listHeight - MainMIDlet.lineHeight)
                    {
                        int k1 = entryBlock.viewHeight;
                        for (itemScroll++; k1 < entryBlock.viewHeight; itemScroll++)
                            k1 += entryBlock.viewHeight;

                    }
                }
                break;
            }
            case 256: // '\u0100'
            case 8192: // '\u2000'
            {
                // On an empty list the key is returned unhandled.
                if (entryRows.length == 0)
                    return false;
                // Column 3 "1" marks an entry that can expand. Column 4 non-empty marks it as
                // expanded. Column 2 non-empty holds text shown in a dialog instead of sending a
                // request. Column 0 is the entry id.
                if (entryRows[cursorRow4][3].equals("1"))
                {
                    currentEntryId = Integer.parseInt(entryRows[cursorRow4][0]);
                    if (!this.entryRows[cursorRow4][4].equals(""))
                    {
                        // 收起已展开的子项
                        final String aPlayerInfoDataGroup2[][] = new String[entryRows.length][6];
                        int dd = countEffects(effectTable, entryRows[cursorRow4][0]);
                        for (int s = 0; s < entryRows.length; s++)
                            if (s > cursorRow4 && s > cursorRow4 && s < cursorRow4 + dd + 1)
                                aPlayerInfoDataGroup2[s] = null;
                            else
                                aPlayerInfoDataGroup2[s] = entryRows[s];

                        final String aPlayerInfoDataGroup3[][] = new String[entryRows.length - dd][6];
                        for (int t = 0; t < aPlayerInfoDataGroup3.length; t++)
                            if (t <= cursorRow4)
                                aPlayerInfoDataGroup3[t] = aPlayerInfoDataGroup2[t];
                            else
                                aPlayerInfoDataGroup3[t] = aPlayerInfoDataGroup2[t + dd];

                        // Clearing column 4 makes the next press on this entry expand it again
                        // rather than collapse it.
                        aPlayerInfoDataGroup3[cursorRow4][4] = "";
                        entryRows = aPlayerInfoDataGroup3;
                        // entryBlocks is rebuilt so it stays parallel to entryRows; both are
                        // indexed by the same row number.
                        entryBlocks = buildEntries(entryRows);
                        break;
                    }
                    if (entryRows[cursorRow4][2].equals(""))
                    {
                        // Expandable entries are requested with type 1, leaves with type 0 and the
                        // back step with type 3.
                        requestEntry(Integer.parseInt(entryRows[cursorRow4][0]), 1);
                        break;
                    }
                    showConfirmDialog(entryRows[cursorRow4][2]);
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        0, 24
                    });
                    // Setting dialogShown sends the following keys to the dialog branch above.
                    dialogShown = true;
                    break;
                }
                if (entryRows[cursorRow4][2].equals(""))
                {
                    currentEntryId = Integer.parseInt(entryRows[cursorRow4][0]);
                    requestEntry(Integer.parseInt(entryRows[cursorRow4][0]), 0);
                    break;
                }
                showConfirmDialog(entryRows[cursorRow4][2]);
                ((GameFrameCanvas) game).setSoftKeys(new int[] {
                    0, 24
                });
                dialogShown = true;
                break;
            }
            case 16384:
            {
                // With currentEntryId 0 the back key is returned unhandled.
                if (currentEntryId == 0)
                    return false;
                // lastElement needs navHistory to hold at least one element.
                if (navHistory != null && navHistory.lastElement() != null)
                {
                    boolean flag = false;
                    // If any row's column 4 equals its own id, back asks the server for that row's
                    // column 5 entry and leaves the local history untouched.
                    for (int i2 = 0; i2 < entryRows.length; i2++)
                    {
                        if (entryRows[i2][4].equals("") || !entryRows[i2][4].equals(entryRows[i2][0]))
                            continue;
                        requestEntry(Integer.parseInt(entryRows[i2][5]), 3);
                        flag = true;
                        break;
                    }

                    if (flag)
                        break;
                    // 回到上一层的列表和光标位置
                    effectCount--;
                    final String aPlayerInfoDataGroup1[][] = (String[][])historyRows.get(new Integer(effectCount));
                    final int ai[] = (int[])historyCursors.get(new Integer(effectCount));
                    if (aPlayerInfoDataGroup1 == null)
                        return false;
                    // At least one element is kept in navHistory because the next step reads its
                    // last element.
                    if (navHistory.size() > 1)
                    {
                        final Integer integer = (Integer)navHistory.elementAt(navHistory.size() - 1);
                        navHistory.removeElementAt(navHistory.size() - 1);
                        effectTable.remove(integer);
                    }
                    currentEntryId = Integer.parseInt(navHistory.lastElement().toString());
                    entryBlocks = buildEntries(aPlayerInfoDataGroup1);
                    entryRows = aPlayerInfoDataGroup1;
                    // Snapshot slot 0 is the cursor row, slot 1 is the scroll offset.
                    cursorRow4 = ai[0];
                    itemScroll = ai[1];
                } else
                {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * 清除数据缓存
     */
    public final void clearCaches()
    {
        // handleList2Key indexes entryBlocks without a null check, so list data must be set again
        // before keys reach it after this.
        if (effectTable != null)
        {
            effectTable.clear();
            effectTable = null;
        }
        if (historyCursors != null)
        {
            historyCursors.clear();
            historyCursors = null;
        }
        if (historyRows != null)
        {
            historyRows.clear();
            historyRows = null;
        }
        entryBlocks = null;
        dialogShown = false;
        navHistory = null;
        dialog3 = null;
    }

    /**
     * 绘制宝典列表，提示框显示时只绘制提示框
     * @param g 图形对象
     */
    public final void paintList2(final Graphics g)
    {   try
        {
            GameFrameCanvas.drawTitleFrame(g);
            if (MainMIDlet.channelId.startsWith("027"))
                GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u98CE\u4E91\u5B9D\u5178");
            else
                GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u5929\u57DF\u5B9D\u5178");
            // The list is drawn only when no dialog is up. The return below skips the dialog
            // painting.
            if (!dialogShown && dialog3 == null)
            {
                int drawY = listY;
                // The clip keeps rows inside the list area. It is reset to the full 240x320 screen
                // once the rows are drawn.
                g.clipRect(listX - 3, listY - 3, entryWidth, listHeight);
                if (entryRows != null && entryBlocks != null)
                {
                    for (int k = itemScroll; k < entryRows.length; k++)
                    {
                        // Guards against entryRows and entryBlocks differing in length.
                        if (k < entryRows.length && k < entryBlocks.length && entryRows[k][1] != null && entryBlocks[k] != null)
                        {
                            final RichTextView block = entryBlocks[k];
                            if (k < itemScroll)
                                block.setOrigin(listX, drawY - block.viewHeight);
                            else if (drawY > listHeight + listY)
                            {
                                block.setOrigin(listX, drawY);
                                drawY += block.viewHeight;
                            } else
                            {
                                // The cursor row is highlighted across the full 240-pixel width.
                                if (k == cursorRow4)
                                {
                                    g.setColor(0x2d0705);
                                    g.fillRect(listX, drawY, 240, block.viewHeight);
                                }
                                block.setOrigin(listX, drawY);
                                block.paint(g);
                                drawY += block.viewHeight;
                            }
                        }
                    }

                }
                g.setClip(0, 0, 240, 320);
                return;
            }
            if (dialogShown && dialog3 != null)
                dialog3.paint(g, 0x2d0705);
        } catch (final Exception ignored) {}
    }

    /**
     * If building or sending the request throws, it is dropped without notice.
     */
    private void requestEntry(final int entryId, final int entryType)
    {
        try
        {
            final DataBuffer dos=new DataBuffer();
            dos.output.writeInt(entryId);
            final Command2 cmdDataGroup=new Command2((byte)2,(byte)43,game.player.id,0,dos);
            cmdDataGroup.setArgs(new Object[]{new Integer(entryType)});
            cmdDataGroup.listener=this;
            ((GameFrameCanvas) game).wapConnection.send(cmdDataGroup);
        }catch(final Exception e){;}
    }

    /**
     * Builds the top menu from ratingLabels and shows it as state -1.
     */
    public final void initRatingMenu()
    {
        friendMenu2 = new ScrollList(ratingLabels);
        setScreenState(-1);
    }

    /**
     * Asking for state 0 with no cached server list only sends the list request. screenState is
     * left unchanged, so the caller must set state 0 again later.
     */
    public final void setScreenState(final int screenState)
    {
        // 尚无区服列表时先向服务器请求
        if (screenState == 0 && ResManager.handler.getString(ResManager.serverListKey, "").equals(""))
            try
            {
                final DataBuffer dos=new DataBuffer();
                dos.output.writeUTF(MainMIDlet.channelId);
                final Command2 recPacket=new Command2((byte)1,(byte)51,game.player.id,0,dos);
                recPacket.listener=this;
                ((GameFrameCanvas) game).mainConnection.send(recPacket);
            }catch(final Exception e){;}
        else
        {
            this.screenState = screenState;
            switch (this.screenState)
            {
                case -1:
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        1, 24, 0
                    });
                    break;

                case 0: // '\0'
                    // The highlight sprites are built once and reused. Leaving state 0 nulls them
                    // so they are rebuilt.
                    if (phoneSprite == null)
                        phoneSprite = PixelImage.createSolid(240 - (buttonWidth << 1), boxHeight, 0x66ff0000);
                    if (messageSprite == null)
                        messageSprite = PixelImage.createSolid(240 - (buttonHeight << 1), listWidth2, 0x66ff0000);
                        int areaId = 1;
                        // 每项为 "区号,区名"，各项以 | 分隔
                        final String sdkStrings[] = MainMIDlet.split(ResManager.handler.getString(ResManager.serverListKey, ""), "|");
                        String areaName = "";
                        for (int k = 0, l = sdkStrings.length; k < l; k++)
                        {
                            areaName = sdkStrings[k].substring(0, sdkStrings[k].indexOf(","));
                            if (areaName.equals(MainCanvas.chargeAmount))
                            {
                                new StringBuffer().append("area_clip[i]=").append(sdkStrings[k]).toString();
                                areaId = Integer.parseInt(sdkStrings[k].substring(0, sdkStrings[k].indexOf(",")));
                                areaName = sdkStrings[k].substring(sdkStrings[k].indexOf(",", 0) + 1, sdkStrings[k].length());
                                break;
                            }
                        }

                        new StringBuffer().append("areaTemp==").append(areaName).append(",areaID = ").append(areaId).toString();
                        inputText = "进行游戏，精美的游戏画面，颠倒离奇的剧情，拉风的骑宠，深深吸引着我，赶快加入与我共同战斗吧！";
                        if (MainMIDlet.channelId.startsWith("027"))
                            inputPrefix = new StringBuffer().append("我正在《风云OnLine》的").append(areaName).toString();
                        else
                            inputPrefix = new StringBuffer().append(inviteTitle).append(areaName).toString();
                        inputTarget = new RichTextView(new StringBuffer().append(inputPrefix).append(inputText).toString(), MainMIDlet.font, 180, listWidth2 - 20);
                        inputTarget.setColor(0xfff3d6);
                        // Places the message text inside its input box.
                        inputTarget.setOrigin(buttonHeight + 10, listHeight2 + 15);
                        // Resets the auto-scroll counter, empties the phone number and puts focus
                        // on field 0.
                        blinkCounter = 0;
                        phoneNumber = "";
                        inputField = 0;
                        inviteUrl = new StringBuffer().append("http://promo.example/tj.jsp?RID=").append(MainCanvas.userId).append("&AID=").append(areaId).append("&cnl=").append(MainMIDlet.channelId).toString();
                        new StringBuffer().append("推荐地址:").append(inviteUrl).toString();
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        3, 24, 31
                    });
                    break;

                case 1: // '\001'
                    // Page number and page count both start at 1 before the first page is
                    // requested.
                    friendActionIndex =1;
                    flyIndex =1;
                    requestPage(0);
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        3, 24, 0
                    });
                    break;
            }
        }
    }

    /**
     * Sends the start offset followed by a page size of 8. Page 3 is requested with offset 16.
     */
    private void requestPage(final int pageId)
    {try{
        final DataBuffer dos=new DataBuffer();
        dos.output.writeInt(pageId);
        dos.output.writeInt(8);
        final Message cmdDataGroup=new Command2((byte)2,(byte)48,game.player.id,0,dos);
        cmdDataGroup.listener=this;
        ((GameFrameCanvas) game).wapConnection.send(cmdDataGroup);
    }catch(final Exception e){;}
    }

    public final void clearFriendViews()
    {
        friendMenu2 = null;
        inviteTarget = null;
        detailTable = null;
        effectPanel = null;
        phoneSprite = null;
        messageSprite = null;
    }

    public final void paintScreen3(final Graphics g)
    {
        PixelImage pixelImage;
        int k;
        switch (screenState)
        {
            case -1:
                if (friendMenu2 != null)
                {
                    friendMenu2.paint(g);
                }
                break;
            case 0: // '\0'
                GameFrameCanvas.drawFullBackground(g);
                MainMIDlet.drawText(g, "好友号码(按中键进通讯录)", startX, labelX, 20, 0, 0xfff3d6);
                MainMIDlet.drawText(g, "消息内容(按中键可修改)", startX, labelY, 20, 0, 0xfff3d6);
                switch (inputField)
                {
                    case 0: // '\0'
                        if (phoneSprite != null)
                            phoneSprite.drawAligned(g, buttonWidth, contentWidth, 20);
                        break;

                    case 1: // '\001'
                        if (messageSprite != null)
                            messageSprite.drawAligned(g, buttonHeight, listHeight2, 20);
                        break;
                }
                // 闪烁的输入光标
                if ((MainMIDlet.tick >> 1 & 1) == 1)
                    MainMIDlet.drawText(g, "|", buttonWidth + 5 + MainMIDlet.font.stringWidth(phoneNumber) + 1, contentWidth + 5, 20, 0, 0xfff3d6);
                MainMIDlet.drawText(g, phoneNumber, buttonWidth + 5, contentWidth + 5, 20, 0, 0xfff3d6);
                GameFrameCanvas.drawBorderedBox(g, buttonWidth, contentWidth, 240 - (buttonWidth << 1), boxHeight, MainCanvas.borderColor, -1);
                if (inputTarget != null)
                {
                    inputTarget.paint(g);
                    // After 20 frames the text scrolls 2 per frame. On reaching the bottom the
                    // counter restarts, which gives a pause. At count 19, text already at the
                    // bottom jumps back to the top.
                    blinkCounter += 1;
                    if (blinkCounter == 19 && inputTarget.isAtBottom())
                    {
                        blinkCounter = 0;
                        inputTarget.scrollY = 0;
                    }
                    if (blinkCounter >= 20)
                    {
                        inputTarget.scrollBy(2);
                        if (inputTarget.isAtBottom())
                            blinkCounter = 0;
                    }
                }
                break;

            case 1: // '\001'
                GameFrameCanvas.drawTitleFrame(g);
                GameFrameCanvas.drawHeaderPanel(g, 120, 3, "受邀人员");
                if (detailTable != null)
                {
                    if (effectPanel == null)
                    {
                        pixelImage = PixelImage.createSolid(240, detailTable.rowHeight, 0x66000000);
                        effectPanel = pixelImage;
                    }
                    // Highlight row y is 60 + (cursor mod 8) * rowHeight + 7, because a page holds
                    // 8 rows. Example: cursor 10, rowHeight 20 gives y 107; the icon sits 5
                    // higher, at 102.
                    k = 60 + detailTable.cursor % 8 * detailTable.rowHeight;
                    k += 7;
                    effectPanel.drawAligned(g, 0, k, 20);
                    k -= 5;
                    g.drawImage(ResManager.uiImages[27], 0, k, 20);
                    detailTable.paintGrid(g, 15, 65, true);
                    GameFrameCanvas.drawProgressCount(g, 120, 290 - MainMIDlet.lineHeight, friendActionIndex, flyIndex);
                }
                if (ratingMenu != null)
                {
                    ratingMenu.paint(g);
                }
                break;
        }
    }

    public final boolean handleScreen3Key(final int k)
    {
        try
        {
            switch (screenState)
            {
                case -1:
                    if (friendMenu2 != null)
                    {
                        switch (k)
                        {
                            case 16384:
                                return false;
                            case 256: // '\u0100'
                            case 8192: // '\u2000'
                                // The selected row index becomes the screen state directly, so the
                                // menu order must match states 0 and 1.
                                setScreenState(friendMenu2.selected);
                                break;
                            default:
                                friendMenu2.handleKey(k);
                                break;
                        }
                    }
                    break;


                case 0: // '\0'
                    switch (k)
                    {
                    case 8192: // '\u2000'
                        // The number must be non-empty and at most 20 characters. Digit entry
                        // below already stops at 11 digits.
                        if (phoneNumber.equals("") || phoneNumber.length() > 20)
                        {
                            game.showMessage("输入正确的手机号码");
                        } else
                        {
                            final DataBuffer dos=new DataBuffer();
                            dos.output.writeInt(MainCanvas.userId);
                            dos.output.writeInt(game.player.id);
                            // serverId must parse as an int, or the send fails before the SMS is
                            // started.
                            dos.output.writeInt(Integer.parseInt(MainCanvas.chargeAmount));
                            dos.output.writeUTF(phoneNumber);
                            final Command2 cmdDataGroup=new Command2((byte)1,(byte)29,game.player.id,0,dos);
                            cmdDataGroup.listener=this;
                            ((GameFrameCanvas) game).mainConnection.send(cmdDataGroup);
                            // The SMS body is the prefix, the message text and the invite link
                            // joined together.
                            final SmsSender smssender = new SmsSender(phoneNumber, new StringBuffer().append(inputPrefix).append(inputText).append(inviteUrl).toString(), "");
                            smssender.start();
                        }
                        break;
                    // Codes 64 and 2 move focus between the two fields, wrapping at both ends.
                    case 64: // '@'
                        inputField++;
                        if (inputField > 1)
                            inputField = 0;
                        break;

                    case 16384:
                        phoneSprite = null;
                        messageSprite = null;
                        inputField = 0;
                        setScreenState(-1);
                        break;
                    case 2: // '\002'
                        inputField--;
                        if (inputField < 0)
                            inputField = 1;
                        break;

                    case 256: // '\u0100'
                        switch (inputField)
                        {
                            case 0: // '\0'
                                game.showMessage("该系列不支持读取通讯录");
                                break;
                            case 1: // '\001'
                                editForm = new LoginForm("消息内容");
                                editForm.append(inputPrefix);
                                // The message can be edited up to 100 characters. The form's
                                // result comes back through this object as its listener.
                                messageField = new TextField("", inputText, 100, 0);
                                editForm.append(messageField);
                                editForm.showScreen(true);
                                editForm.setListener(this);
                                break;
                        }
                        break;
                    default:
                        switch (inputField)
                        {
                            case 0: // '\0'
                                // 数字键追加号码，清除键删去最后一位
                                if (GameFrameCanvas.lastKey >= 48 && GameFrameCanvas.lastKey <= 57)
                                {
                                    // lastKey 48..57 are the character codes '0'..'9'. The length
                                    // check allows at most 11 digits, which fits easily in a long.
                                    if (phoneNumber.length() <= 10)
                                        phoneNumber = String.valueOf(Long.parseLong(phoneNumber.equals("") ? "0" : phoneNumber) * 10L + (GameFrameCanvas.lastKey - 48));
                                    break;
                                }
                                // 0x10000 deletes the last digit. With one digit left the number
                                // becomes empty.
                                if (k == 0x10000)
                                    if (!phoneNumber.equals("") && phoneNumber.length() > 1)
                                        phoneNumber = String.valueOf(Long.parseLong(phoneNumber) / 10L);
                                    else
                                        phoneNumber = "";
                                break;
                        }
                        break;
                    }
                    break;

                case 1: // '\001'
                    if (ratingMenu != null)
                    {
                        switch (k)
                        {
                            case 8192: // '\u2000'
                                // Each popup action uses item 1 of the table's current row.
                                switch (ratingMenu.selected)
                                {
                                    case 0: // '\0'
                                    {
                                        final DataBuffer dos=new DataBuffer();
                                        dos.output.writeUTF(detailTable.getItem(1).toString());
                                        final Command2 recPacket=new Command2((byte)14,(byte)1,game.player.id,0,dos);
                                        recPacket.listener=game.player;
                                        ((GameFrameCanvas) game).wapConnection.send(recPacket);
                                        break;
                                    }

                                    case 1: // '\001'
                                        inputText2 = detailTable.getItem(1).toString();
                                        ScreenManager.pushScreen("cMail");
                                        setMode(1);
                                        break;

                                    case 2: // '\002'
                                        game.openPrivateChat(detailTable.getItem(1).toString());
                                        break;
                                }
                                break;

                            // Back here closes only the popup and keeps the invitee list.
                            case 16384:
                                ((GameFrameCanvas) game).setSoftKeys(new int[] {
                                    3, 24, 0
                                });
                                ratingMenu = null;
                                return true;

                            default:
                                ratingMenu.handleKey(k);
                                break;
                        }
                        break;
                    }
                    switch (k)
                    {
                        default:
                            if (detailTable != null)
                                detailTable.moveCursor(k);
                            break;

                        case 8192: // '\u2000'
                            if (detailTable != null)
                            {
                                // The action popup opens only when a table is present.
                                ratingMenu = new ScrollList(contactMenuLabels);
                            }
                            break;

                        case 16384:
                            effectPanel = null;
                            detailTable = null;
                            setScreenState(-1);
                            return true;

                        // 翻页，每页 8 条
                        case 32: // ' '
                        // friendActionIndex is the 1-based page and flyIndex the page count. (page
                        // - 1) << 3 is the offset; page 2 gives 8.
                        case 0x1000000:
                            if (friendActionIndex<flyIndex)
                            {
                                friendActionIndex+=friendActionIndex<flyIndex?1:0;
                                requestPage(friendActionIndex-1<<3);
                            }
                            break;

                        case 4: // '\004'
                        case 0x400000:
                            if (friendActionIndex>1)
                            {
                                friendActionIndex-=friendActionIndex>1?1:0;
                                requestPage(friendActionIndex-1<<3);
                            }
                            break;
                    }
                    break;
            }
            return true;
        } catch (final Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public final void buildRowMenu()
    {
        // Row labels come from column 1. linkData[0][2] supplies the panel text, so linkData must
        // be non-empty.
        final String actionStr[] = new String[systemMessages.length];
        for (int k = 0; k < actionStr.length; k++)
            actionStr[k] = systemMessages[k][1];

        linkMenu = new ScrollList(actionStr);
        linkMenu.setScrollbar(new RichTextView(systemMessages[0][2], MainMIDlet.font, ScrollList.defaultWidth, ScrollList.rowHeight));
        linkMenu.getScrollbar().setOrigin(120, 10);
        linkMenu.getScrollbar().setColor(0xfff3d6);
        linkMenu.getScrollbar().setAlignment(17);
    }

    public final void paintRowMenu(final Graphics g)
    {
        if (linkMenu != null)
            linkMenu.paint(g);
    }


    public final boolean handleLinkKey(int key) {
        switch (key) {
            case 2:
            case 64:
            case 1048576:
            case 67108864:
                linkMenu.handleKey(key);
                linkMenu.setScrollbar((RichTextView) null);
                // Moving the selection rebuilds the detail panel from column 2 of the newly
                // selected link entry.
                linkMenu.setScrollbar(new RichTextView(systemMessages[linkMenu.selected][2], MainMIDlet.font,
                        ScrollList.defaultWidth, ScrollList.rowHeight));
                linkMenu.getScrollbar().setOrigin(120, 10);
                linkMenu.getScrollbar().setColor(16774102);
                linkMenu.getScrollbar().setAlignment(17);
                return true;
            case 256:
            case 8192:
                // the role name is sent as underscore-separated character codes
                String name;
                // Each character goes out as its decimal code, joined by underscores, so the name
                // "Ab" becomes 65_98. Digits and underscores need no URL escaping.
                char[] achar = (name = canvas.player.name).toCharArray();
                StringBuffer sb = new StringBuffer();
                for (int n = 0; n < achar.length; n++) {
                    if (n != 0) {
                        sb.append("_");
                    }
                    sb.append((int) achar[n]);
                }
                try {
                ((MIDlet) MainMIDlet.instance)
                        .platformRequest(new StringBuffer().append(pendingName).append("?linkId=")
                                .append(systemMessages[linkMenu.selected][0]).append("&uId=").append(MainCanvas.userId)
                                .append("&roleId=").append(canvas.player.id).append("&areaId=")
                                .append(MainCanvas.chargeAmount).append("&channelId=").append(MainMIDlet.channelId)
                                .append("&rName=").append(sb.toString()).toString());
                } catch (javax.microedition.io.ConnectionNotFoundException e) {
                    // The platform cannot open the link; the screen closes as after a request.
                }
                // The link screen closes once the request has been handed to the platform.
                ScreenManager.removeScreenNamed("sysLL");
                return true;
            case 16384:
                return false;
        }
        // Keys other than back report handled, so only 16384 returns false.
        return true;
    }

    /** The link list (1/33) has rows; an empty one shows none and its keys only close it. */
    final boolean hasLinks() {
        return systemMessages.length > 0;
    }

    public final void closeLinks() {
        linkMenu = null;
    }

    public final void openAmountMenu() {
        amountMenu = new ScrollList(optionLabels);
        ((GameFrameCanvas) canvas).resetSoftKeys();
        ((GameFrameCanvas) canvas).setMenuCommands(new int[]{1, 24});
    }

    public final void paintAmountMenu(Graphics g) {
        if (amountMenu != null) {
            amountMenu.paint(g);
        }

    }

    public final boolean handleAmountKey(int key) {
        try {
            switch (key) {
                default:
                    break;

                case 256:
                case 8192:
                case 8388608:
                    // The two stages are told apart by whether the menu's first item still equals
                    // the first option label, so an amount list must never start with that label.
                    if (optionLabels[0].equals((String) amountMenu.items[0][0])) {
                        selectedOption = amountMenu.selected;
                        String s = (String) amountMenu.items[amountMenu.selected][0];
                        // The parity of the first menu's position picks the second menu: even
                        // positions use evenAmountLabels, odd ones oddAmountLabels. The position
                        // is kept in selectedOption for the request.
                        if ((amountMenu.selected & 1) == 0) {
                            amountMenu = null;
                            amountMenu = new ScrollList(evenAmountLabels);
                        } else {
                            amountMenu = null;
                            amountMenu = new ScrollList(oddAmountLabels);
                        }
                        amountMenu.setScrollbar(new RichTextView(new StringBuffer().append("\u8bf7\u9009\u62e9\u8981\u5411").append(statusText).append(s)
                                .append("\u7684\u6570\u91cf").toString(), MainMIDlet.font, 230, 640));
                    } else {
                        DataBuffer databuffer;
                        (databuffer = new DataBuffer()).output.writeUTF(statusText);
                        // selectedOption goes out split into its parity plus one and its half.
                        // Position 5 is sent as 2 and 2, and position 4 as 1 and 2.
                        databuffer.output.writeInt((selectedOption & 1) + 1);
                        databuffer.output.writeInt(selectedOption >> 1);
                        databuffer.output.writeInt(amountValues[amountMenu.selected]);
                        databuffer.output.writeInt(HeroView.roleTypeCodes[canvas.player.roleType]);
                        Message message = new Command2((byte) 2, (byte) 51, canvas.player.id, 0, databuffer);
                        message.listener = this;
                        ((GameFrameCanvas) canvas).wapConnection.send((Command2) message);
                    }
                    // Every key reports false here, whether it confirms, goes back or only moves
                    // the cursor.
                    return false;

                case 16384:
                    return false;
            }
            amountMenu.handleKey(key);
            return false;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /** Whether the amount list of 献花 is shown (its confirm sends 2/51). */
    public final boolean choosingAmount() {
        return amountMenu != null && !optionLabels[0].equals(amountMenu.items[0][0]);
    }

    public final void closeAmountMenu() {
        amountMenu = null;
        // The default soft keys come back only when no screen is left on top.
        if (ScreenManager.topScreen() == null) {
            ((GameFrameCanvas) canvas).setMenuCommands(new int[]{2, 30});
        }
    }

    public final void paintReputation(Graphics g) {
        GameFrameCanvas.drawTitleFrame(g);
        GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u58f0\u671b\u5217\u8868");
        g.drawString("\u540d\u79f0", nameColumnX, headerY, 20);
        g.drawString("\u5f53\u524d\u58f0\u671b", reputationColumnX, headerY, 20);
        g.drawString("\u7b49\u7ea7", levelColumnX, headerY, 20);
        for (int n = 0; n < reputationRows.length; n++) {
            // Column 3 holds a colour index, and values past the end of the table use its last
            // colour.
            int i1 = Integer.parseInt(reputationRows[n][3]);
            g.setColor(GameDataTables.rankListColors[i1 < GameDataTables.rankListColors.length ? i1
                    : GameDataTables.rankListColors.length - 1]);
            int j1 = firstRowY + MainMIDlet.lineHeight * n;
            g.drawString(reputationRows[n][0], nameColumnX, j1, 20);
            g.drawString(reputationRows[n][1], reputationColumnX, j1, 20);
            g.drawString(reputationRows[n][2], levelColumnX, j1, 20);
        }

    }

    public static void handleReputationKey(int key) {
        switch (key) {
            case 8192:
            case 16384:
                ScreenManager.removeScreenNamed("rPstg");
                break;
        }
    }

    public final void clearReputation() {
        reputationRows = null;
    }

    private void readReputation(DataInputStream datainputstream)
            throws IOException {
        int j1 = datainputstream.readInt();
        Vector rows = new Vector();
        for (int k1 = 0; k1 < j1; k1++) {
            String[] row = new String[4];
            row[0] = datainputstream.readUTF();
            // Column 2 is read before column 1. The array order, not the read order, matches the
            // drawn columns: column 1 goes under reputationColumnX and column 2 under
            // levelColumnX.
            row[2] = datainputstream.readUTF();
            // Two ints arrive for column 1 and are shown as "a/b".
            row[1] = new StringBuffer().append(datainputstream.readInt()).append("/")
                    .append(datainputstream.readInt()).toString();
            row[3] = Integer.toString(datainputstream.readInt());
            rows.addElement(row);
        }
        reputationRows = new String[rows.size()][];
        rows.copyInto(reputationRows);

    }

    public final void openTitles() {
        showFavorites = true;
        filterTitles(showFavorites);
    }

    /**
     * With no titles, command 1 replaces 3 in the soft-key set; 42 or 43 shows which view is
     * active.
     */
    private void updateTitleCommands() {
        if (titleNames.length == 0) {
            ((GameFrameCanvas) canvas).setMenuCommands(new int[]{1, !showFavorites ? 42 : 43, 24});
        } else {
            setTitleCommands(showFavorites);
        }
    }

    private void setTitleCommands(boolean favorites) {
        ((GameFrameCanvas) canvas).setMenuCommands(new int[]{3, !favorites ? 42 : 43, 24});
    }

    public final void paintTitles(Graphics g) {
        GameFrameCanvas.drawTitleFrame(g);
        GameFrameCanvas.drawHeaderPanel(g, 120, 3, showFavorites ? "\u5e38\u7528\u79f0\u53f7" : "\u5168\u90e8\u79f0\u53f7");
        if (titleNames == null) {
            return;
        }
        g.drawString(new StringBuffer().append("\u5f53\u524d\u79f0\u53f7:").append(canvas.player.getData().title).toString(),
                leftColumnX, dialogY, 20);
        // Titles are laid out sixteen per page in two columns of eight. titleCursor is the slot
        // within the page, so the list index is titleCursor + 16 * titlePage. With 20 titles, page
        // 1 draws indexes 16 to 19, and k1 is the last index drawn.
        int i1 = 16 * titlePage;
        int k1 = i1 + 16 <= titleNames.length - 1 ? i1 + 16 - 1 : titleNames.length - 1;
        if (titleNames != null) {
            for (int j1 = i1; j1 <= k1; j1++) {
                // Bit 3 of the index picks the column and the low three bits pick the row. Index
                // 26 has 26 & 15 = 10, so it goes in the right column on row 26 & 7 = 2.
                boolean flag = (j1 & 0xf) < 8;
                int j2 = titleListY + MainMIDlet.lineHeight * (j1 & 7);
                if (j1 == titleCursor + i1) {
                    GameFrameCanvas.drawSelectionBar(g, flag ? leftColumnX : rightColumnX, j2,
                            rightColumnX - leftColumnX, MainMIDlet.lineHeight);
                }
                g.setColor(titleColors[j1]);
                g.drawString(titleNames[j1], (flag ? leftColumnX : rightColumnX) + 5, j2, 20);
            }

        }
        g.setColor(16774102);
        g.drawString(new StringBuffer().append(titlePage + 1).append("/").append(pageCount).toString(), 120,
                titleListY + (MainMIDlet.lineHeight << 3), 17);
        if (titleActionMenu != null) {
            titleActionMenu.paint(g);
        }
    }

    public final void handleTitleKey(int key) {
        try {
            if (titleActionMenu != null) {
                switch (key) {
                    case 8388608:
                    case 256:
                    case 8192: {
                        // The label is taken from the title under the cursor, before the action
                        // menu is cleared, and is the name carried by each request below.
                        String label = titleNames[titleCursor + (titlePage << 4)];
                        new StringBuffer().append("label = ").append(titleNames.length).append(titleCursor + (titlePage << 4)).append("_")
                                .append(label).toString();
                        // Every action sends a category 30 request. Sub-command 2 carries the
                        // label, 4 carries the label, and 3 carries the label plus flag 1 or 0.
                        // The last action sends sub-command 2 with an empty name.
                        if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u4f7f\u7528")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            new StringBuffer().append("\u9009\u62e9\u79f0\u53f7 = ").append(label).toString();
                            Message msg = new Command2((byte) 30, (byte) 2, canvas.player.id, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u67e5\u770b")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            Message msg = new Command2((byte) 30, (byte) 4, canvas.player.id, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u79fb\u81f3\u5e38\u7528")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            new StringBuffer().append("\u79fb\u81f3\u5e38\u7528 SelectLabel = ").append(label)
                                    .append("_").append(1).toString();
                            dbf.output.writeInt(1);
                            Message msg = new Command2((byte) 30, (byte) 3, canvas.player.id, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u79fb\u81f3\u4e0d\u5e38\u7528")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            new StringBuffer().append("\u79fb\u81f3\u4e0d\u5e38\u7528 SelectLabel = ").append(label)
                                    .append("_").append(0).toString();
                            dbf.output.writeInt(0);
                            Message msg = new Command2((byte) 30, (byte) 3, canvas.player.id, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u4e0d\u4f7f\u7528\u79f0\u53f7")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF("");
                            Message msg = new Command2((byte) 30, (byte) 2, canvas.player.id, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        }
                        // The action menu closes whatever was chosen, and the soft keys go back to
                        // the list set.
                        titleActionMenu = null;
                        updateTitleCommands();
                        return;
                    }
                    case 16384: {
                        titleActionMenu = null;
                        updateTitleCommands();
                        return;
                    }
                    default: {
                        titleActionMenu.handleKey(key);
                        return;
                    }
                }
            }
            switch (key) {
                case 2:
                case 1048576: {
                    // Keys 2 and 1048576 move up inside the current column of eight and wrap to
                    // its bottom. The bottom is row 7 unless this column holds the list's last
                    // title. With 20 titles, the third column (page 1, left) holds indexes 16 to
                    // 19, so the cursor wraps to row (20 - 1) & 7 = 3.
                    if ((titleCursor & 7) == 0) {
                        int lastColumn = titleNames.length / 8;
                        int column = titleCursor / 8 + (titlePage << 1);
                        if (column == lastColumn) {
                            titleCursor += titleNames.length - 1 & 7;
                        } else {
                            titleCursor += 7;
                        }
                    } else {
                        titleCursor--;
                    }
                    break;
                }
                case 4:
                case 4194304: {
                    // Moving left from the right column keeps the row. From the left column it
                    // jumps to slot 0 of the previous page, and page 0 wraps to the last page.
                    if (titleCursor >= 8) {
                        titleCursor -= 8;
                    } else {
                        titleCursor = 0;
                        if (titlePage == 0) {
                            titlePage = pageCount - 1;
                        } else {
                            titlePage--;
                        }
                    }
                    break;
                }
                case 32:
                case 16777216: {
                    // Moving right from the left column keeps the row. If no title sits in that
                    // right-column slot, the recursive call runs with the cursor now at 8 or more,
                    // so it takes the next-page branch and lands on slot 0.
                    if (titleCursor < 8) {
                        titleCursor += 8;
                        if (titleCursor + (titlePage << 4) > titleNames.length - 1) {
                            handleTitleKey(32);
                        }
                    } else {
                        titleCursor = 0;
                        if (titlePage == pageCount - 1) {
                            titlePage = 0;
                        } else {
                            titlePage++;
                        }
                    }
                    break;
                }
                case 64:
                case 67108864: {
                    int column = titleCursor / 8;
                    if (titlePage == pageCount - 1) {
                        int k1;
                        // On the last page k1 is the slot of the final title; 21 titles give (21 -
                        // 1) & 15 = 4. When k1 is at most 7, only the left column is filled, so
                        // the cursor wraps from k1 to 0. Otherwise the left column wraps at 7 and
                        // the right column wraps from k1 back to 8.
                        if ((k1 = titleNames.length - 1 & 0xf) <= 7) {
                            if (titleCursor == k1) {
                                titleCursor = 0;
                            } else {
                                titleCursor++;
                            }
                        } else if (column == 0) {
                            if (titleCursor == 7) {
                                titleCursor = 0;
                            } else {
                                titleCursor++;
                            }
                        } else if (titleCursor == k1) {
                            titleCursor = 8;
                        } else {
                            titleCursor++;
                        }
                    } else if ((titleCursor & 7) == 7) {
                        titleCursor -= 7;
                    } else {
                        titleCursor++;
                    }
                    break;
                }
                // Key 256 toggles between favourites and all titles, and always returns to the
                // first page.
                case 256: {
                    showFavorites = !showFavorites;
                    filterTitles(showFavorites);
                    if (titleNames.length == 0) {
                        titleCursor = -1;
                    } else {
                        titleCursor = 0;
                    }
                    titlePage = 0;
                    break;
                }
                case 8192: {
                    if (titleNames.length == 0) {
                        ScreenManager.removeScreenNamed("rLabel");
                        return;
                    }
                    // The cursor is -1 after the list empties, so this stops a negative index.
                    if (titleCursor + (titlePage << 4) < 0) {
                        return;
                    }
                    // Favourite titles offer the first two titleActions plus the entry that sends
                    // flag 0. Other titles offer the first three titleActions. The entry that
                    // sends an empty name is added only while the current title name is not empty.
                    if (titleFavorites[titleCursor + (titlePage << 4)]) {
                        if (!"".equals(canvas.player.getData().title)) {
                            titleActionMenu = new ScrollList(new String[]{titleActions[0], titleActions[1], "\u79fb\u81f3\u4e0d\u5e38\u7528", "\u4e0d\u4f7f\u7528\u79f0\u53f7"});
                        } else {
                            titleActionMenu = new ScrollList(new String[]{titleActions[0], titleActions[1], "\u79fb\u81f3\u4e0d\u5e38\u7528"});
                        }
                    } else if (!"".equals(canvas.player.getData().title)) {
                        titleActionMenu = new ScrollList(new String[]{titleActions[0], titleActions[1], titleActions[2], "\u4e0d\u4f7f\u7528\u79f0\u53f7"});
                    } else {
                        titleActionMenu = new ScrollList(titleActions);
                    }
                    break;
                }
                case 16384: {
                    ScreenManager.removeScreenNamed("rLabel");
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void clearTitles() {
        titleNames = null;
        titleColors = null;
        titleFavorites = null;
    }

    /**
     * Each record is a UTF name, an int colour and an int flag, and only a flag of 1 counts as
     * favourite. Only the all* arrays are filled here, so the visible arrays change only when
     * filterTitles runs again.
     */
    private void readTitles(DataInputStream datainputstream)
            throws IOException {
        int j1 = datainputstream.readInt();
        Vector names = new Vector();
        Vector values = new Vector();
        for (int k1 = 0; k1 < j1; k1++) {
            names.addElement(datainputstream.readUTF());
            int color = datainputstream.readInt();
            int favorite = datainputstream.readInt();
            values.addElement(new int[]{color, favorite});
        }
        int count = names.size();
        allTitleNames = new String[count];
        allTitleColors = new int[count];
        allTitleFavorites = new boolean[count];
        for (int k1 = 0; k1 < count; k1++) {
            int[] value = (int[]) values.elementAt(k1);
            allTitleNames[k1] = (String) names.elementAt(k1);
            allTitleColors[k1] = value[0];
            allTitleFavorites[k1] = value[1] == 1;
        }

    }

    /**
     * The search is linear and needs an exact name match; it returns -1 when no title matches.
     */
    private int indexOfTitle(String s) {
        for (int i1 = 0; i1 < allTitleNames.length; i1++) {
            if (allTitleNames[i1].equals(s)) {
                return i1;
            }
        }

        return -1;
    }

    private void filterTitles(boolean favoritesOnly) {
        if (favoritesOnly) {
            int i1 = 0;
            // one-based positions of the favourite titles
            int picked[] = new int[allTitleNames.length];
            for (int j1 = 0; j1 < allTitleNames.length; j1++) {
                if (allTitleFavorites[j1]) {
                    picked[i1++] = j1 + 1;
                }
            }

            titleNames = new String[i1];
            titleColors = new int[i1];
            titleFavorites = new boolean[i1];
            for (int k1 = 0; k1 < i1; k1++) {
                titleNames[k1] = allTitleNames[picked[k1] - 1];
                titleColors[k1] = allTitleColors[picked[k1] - 1];
                titleFavorites[k1] = allTitleFavorites[picked[k1] - 1];
            }

        } else {
            // In the full view the visible arrays are the all* arrays themselves, not copies, so a
            // change made through either name shows in both.
            titleNames = allTitleNames;
            titleColors = allTitleColors;
            titleFavorites = allTitleFavorites;
        }
        if (titleNames != null) {
            // Integer division truncates toward zero, so an empty list still counts one page: (0 -
            // 1) / 16 + 1 = 1. Seventeen titles give 16 / 16 + 1 = 2.
            pageCount = (titleNames.length - 1) / 16 + 1;
            // An empty list leaves the cursor at -1; the select key checks for this before
            // indexing titleFavorites.
            if (titleNames.length == 0) {
                titleCursor = -1;
            } else {
                // The current page is kept when the view changes, unless the new list has fewer
                // pages.
                if (titlePage >= pageCount) {
                    titlePage = 0;
                }
                titleCursor = 0;
            }
        } else {
            pageCount = 1;
            titleCursor = -1;
        }
        updateTitleCommands();
    }

    public final void openFormations() {
        resetFormationInfo();
        if (formations.length > 0) {
            showFormation(formations[0]);
        }
        // pageCount is shared with the title screen, so it is recomputed here. Zero formations
        // give one page, and nine give three.
        pageCount = (formations.length - 1) / 4 + 1;
    }

    public final void paintFormations(Graphics g) {
        GameFrameCanvas.drawFullBackground(g);
        GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u9635\u6cd5\u5217\u8868");
        GameFrameCanvas.drawTiledBar(g, 0, screenHeight, 240, 300 - screenHeight);
        int i1 = 4 * formationPage;
        g.setColor(2950917);
        // The highlight is drawn before the rows, so the text lands on top of it.
        GameFrameCanvas.drawSelectionBar(g, 5, formationListY + MainMIDlet.lineHeight * formationCursor, 230, MainMIDlet.lineHeight);
        g.setColor(16774102);
        for (int j1 = 0; j1 < 4 && i1 + j1 < formations.length; j1++) {
            int k1 = formationListY + MainMIDlet.lineHeight * j1;
            MainMIDlet.drawBorderedString(g, formations[i1 + j1].title, 10, k1, 20, 0, 16774102);
            MainMIDlet.drawBorderedString(g, formations[i1 + j1].remainingText, 125, k1, 20, 0, 16774102);
        }

        // Anchor 33 is bottom centre, so the page label ends 5 pixels above pageLabelY.
        g.drawString(new StringBuffer().append(formationPage + 1).append("/").append(pageCount).toString(), 120, pageLabelY - 5, 33);
        if (formationDialog != null) {
            formationDialog.paint(g);
            GameFrameCanvas.updatePanel(formationDialog);
        }
        MainMIDlet.drawBorderedString(g, new StringBuffer().append("\u5f53\u524d\u9635\u6cd5:").append(activeFormation == null ? "\u65e0"
                : new StringBuffer().append(activeFormation.title).append("(").append(activeFlag ? "\u6fc0\u6d3b" : "\u672a\u6fc0\u6d3b").append(")").toString()).toString(), 5, 50, 20, 0, 16187136);
    }

    public final void handleFormationKey(int key) {
        try {
            switch (key) {
                case 2:
                case 1048576: {
                    if (formations.length > 0) {
                        if (formationCursor == 0) {
                            formationCursor = 3;
                        } else {
                            formationCursor--;
                        }
                        int j1;
                        // On a partly filled last page, the upward wrap to slot 3 may pass the end
                        // of the list. It then lands on the last formation. With 6 formations on
                        // page 1, index 7 becomes 5 with cursor 1.
                        if ((j1 = 4 * formationPage + formationCursor) >= formations.length) {
                            formationCursor = (formations.length - 1) % 4;
                            j1 = formations.length - 1;
                        }
                        new StringBuffer().append("curIndex = ").append(j1).append("formations.length =").append(formations.length).toString();
                        resetFormationInfo();
                        showFormation(formations[j1]);
                    }
                    break;
                }
                case 4:
                case 4194304: {
                    int previousPage = formationPage;
                    if (formationPage == 0) {
                        formationPage = pageCount - 1;
                    } else {
                        formationPage--;
                    }
                    // The cursor resets only when the page really changes, so with a single page
                    // it keeps its slot.
                    if (formationPage != previousPage) {
                        formationCursor = 0;
                    }
                    resetFormationInfo();
                    int i1 = 4 * formationPage + formationCursor;
                    showFormation(formations[i1]);
                    break;
                }
                case 32:
                case 16777216: {
                    int previousPage = formationPage;
                    if (formationPage == pageCount - 1) {
                        formationPage = 0;
                    } else {
                        formationPage++;
                    }
                    if (formationPage != previousPage) {
                        formationCursor = 0;
                    }
                    resetFormationInfo();
                    int j1 = 4 * formationPage + formationCursor;
                    showFormation(formations[j1]);
                    break;
                }
                case 64:
                case 67108864: {
                    if (formations.length > 0) {
                        if (formationCursor == 3) {
                            formationCursor = 0;
                        } else {
                            formationCursor++;
                        }
                        int k1;
                        // Moving down past the last formation wraps to the first slot of the page.
                        if ((k1 = 4 * formationPage + formationCursor) > formations.length - 1) {
                            k1 = 4 * formationPage;
                            formationCursor = 0;
                        }
                        new StringBuffer().append("curIndex = ").append(k1).append("formations.length =").append(formations.length).toString();
                        resetFormationInfo();
                        showFormation(formations[k1]);
                    }
                    break;
                }
                case 256:
                case 8388608: {
                    TimedOffer formation;
                    // A formation with id -1 offers no delete confirmation.
                    if ((formation = formations[4 * formationPage + formationCursor]).id == -1) {
                        return;
                    }
                    InfoCard confirmCard;
                    (confirmCard = new InfoCard(new StringBuffer().append("\u662f\u5426\u5220\u9664\u9635\u6cd5")
                            .append(formation.title).append("?").toString()))
                            .addAction(
                            1, ScreenManager.buildSendPt(true, 29, 5,
                                    new Object[]{new Integer(formation.id)}));
                    confirmCard.addCommand(24, "!back");
                    confirmCard.setAttribute("listener", this);
                    MainCanvas.showAlert(confirmCard);
                    break;
                }
                case 8192: {
                    DataBuffer dbf;
                    (dbf = new DataBuffer()).output.writeInt(formations[4 * formationPage + formationCursor].id);
                    Message msg = new Command2((byte) 29, (byte) 2, canvas.player.id, 0, dbf);
                    msg.listener = this;
                    ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                    break;
                }
                case 16384:
                    ScreenManager.removeScreenNamed("rFrmt");
                    break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    public final void reloadAll() {
        formations = null;
        refresh();
    }

    private void readFormations(DataInputStream stream) throws IOException {
        int total = stream.readInt();

        // Slot 0 is reserved for the "none" entry with id -1, so the array holds total + 1 entries
        // and the entries read from the stream start at index 1.
        formations = new TimedOffer[total + 1];
        formations[0] = new TimedOffer(-1, "无(不使用)", 0, 0, "当玩家选择(无)时，队伍中所有玩家不会拥有任何阵法效果", "");

        for (int i = 1; i <= total; ++i) {
            this.formations[i] = new TimedOffer(stream);
            new StringBuffer().append("id=").append(this.formations[i].id).append(";name=").append(this.formations[i].title).toString();
        }

        // The active formation is looked up by id only after the whole list is filled; an id that
        // is not in the list leaves activeFormation null.
        this.activeFormation = this.findDepot(stream.readInt());
        // Only the value 1 counts as true; any other int reads as false.
        this.activeFlag = stream.readInt() == 1;
    }

    /**
     * Drops the first entry whose id matches; depotId is expected to be present in depots.
     */
    private void removeDepot(int depotId) {
        TimedOffer[] remaining = new TimedOffer[this.formations.length - 1];
        int index = -1;
        if (this.formations != null) {
            for (int i = 0; i < this.formations.length; ++i) {
                if (this.formations[i].id == depotId) {
                    index = i;
                    break;
                }
            }
        }

        // The two copies close the gap at index: the entries before it keep their places and the
        // entries after it move down by one.
        System.arraycopy(this.formations, 0, remaining, 0, index);
        System.arraycopy(this.formations, index + 1, remaining, index, this.formations.length - index - 1);
        this.formations = remaining;
        if (this.formationCursor == 0) {
            // Four entries per page, e.g. 9 entries left gives (9 - 1) / 4 + 1 = 3 pages, and 4
            // entries gives 1 page.
            this.pageCount = (this.formations.length - 1) / 4 + 1;
            this.handleFormationKey(4);
        } else {
            this.handleFormationKey(2);
        }

    }

    private void resetFormationInfo() {
        // Command 41 is left out only when the combined position 4 * animFrame + extraRows is
        // zero.
        if (4 * this.formationPage + this.formationCursor == 0) {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
        } else {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 41, 24});
        }

    }

    private void showFormation(TimedOffer depot) {
        if (depot != null) {
            // A width of 230 with origin x 5 leaves a 5 px margin on each side of the 240 px wide
            // screen.
            formationDialog = new RichTextView(depot.getDescription(), MainMIDlet.font, 230, textTop);
            formationDialog.setOrigin(5, formationInfoY);
            formationDialog.setColor(16774102);
        } else {
            // A null depot still gets an empty view, so this method never leaves formationDialog
            // null.
            formationDialog = new RichTextView("", MainMIDlet.font, 230, textTop);
        }

    }

    private TimedOffer findDepot(int id) {
        if (formations != null) {
            for (int i = 0; i < formations.length; ++i) {
                if (formations[i].id == id) {
                    return formations[i];
                }
            }
        }

        return null;
    }

    public final void openDepotMenu() {
        confirmPending = false;
        // Capacity 0 means the depot is not unlocked yet. State 4 makes the next OK key close the
        // "rDepot" screen.
        if (this.game.player.getDepot().depotSlots == 0) {
            this.depotState = 4;
            this.game.showMessage("您还没有开启仓库功能。您的等级需要到12级，然后去各自主城的城主处通过任务获得≮Cff0000仓库之门≯C，使用后可激活仓库功能");
            ScreenManager.removeScreenNamed("rDepot");
            return;
        } else {
            // With no password set, the menu offers label 1 (set a password); otherwise it offers
            // label 2 (change the password).
            if ("".equals(this.game.player.getDepot().password)) {
                this.activeMenu = new ScrollList(new String[]{this.managementLabels[0], this.managementLabels[1]});
                this.game.showMessage("为了您的虚拟财产安全，请尽快设置仓库密码");
            } else {
                this.activeMenu = new ScrollList(new String[]{this.managementLabels[0], this.managementLabels[2]});
            }
        }
    }

    private void showInputBox() {
        game.setInputMode(1);
        // Widens the input by one padding on each side, then centers it: (240 - width) >> 1, e.g.
        // width 100 gives x 70.
        game.inputWidth = (MainMIDlet.padding << 1) + game.inputWidth;
        game.setInputLayout(240 - game.inputWidth >> 1, 160, 6);
    }

    public final void paintDepot(Graphics g) {
        GameFrameCanvas.drawFullBackground(g);
        if (this.confirmPending) {
            // The frame is two paddings wider than the input on each side and four lines tall,
            // centered on the 240x320 screen.
            int width = this.game.inputWidth + (MainMIDlet.padding << 2);
            int height = MainMIDlet.fontHeight << 2;
            GameFrameCanvas.drawPanelFrame(g, 240 - width >> 1, 320 - height >> 1, width, height, 2950917);
            this.game.drawInput(g);
            MainMIDlet.drawText(g, this.prompt, 120, 160, 33, 2950917, 16774102);
        } else {
            switch (depotState) {
            case 3:
            case 6:
                if (this.game.player.getDepot().depot != null) {
                    this.game.player.drawMenu(g, "仓库", this.game.player.getDepot().depot);
                    g.setColor(16774102);
                    g.drawString(new StringBuffer().append("容量:").append(this.game.player.getDepot().depot.getEntryCount()).append("/").append(this.game.player.getDepot().depotSlots).toString(), 23, 165 - (MainMIDlet.fontHeight << 1), 20);
                    // The input box is drawn over the list only while entering a quantity (state
                    // 6).
                    if (this.game.inputVisible && this.depotState == 6) {
                        this.game.drawInput(g);
                    }
                }
                break;
            default:
                break;
            }

            if (this.activeMenu != null) {
                this.activeMenu.paint(g);
            }

        }
    }

    public final boolean handleKey(int key) {
        try {
            if (this.activeMenu != null) {
                switch (key) {
                case 256:
                case 8192: {
                    // Column 0 of the selected row is its label. Actions are chosen by comparing
                    // labels, so the strings in managementLabels and depotOptions must all differ.
                    String selectedLabel = (String) this.activeMenu.items[this.activeMenu.selected][0];
                    if (this.managementLabels[0].equals(selectedLabel)) {
                        if (!"".equals(this.game.player.getDepot().password) && !this.game.player.getDepot().password.equals(this.lastCode)) {
                            if (this.lastCode != null && this.game.player.getDepot().password.equals(this.lastCode)) {
                                DataBuffer buffer = new DataBuffer();
                                buffer.output.writeUTF(this.lastCode);
                                // Command 31/2 asks the server to open the depot with the given
                                // password; replies go to this screen as listener.
                                Message message = new Command2((byte) 31, (byte) 2, this.game.player.id, 0, buffer);
                                Command2 command = (Command2) message;
                                message.listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(command);
                                this.depotState = 3;
                                this.game.inputValue = 0;
                            } else {
                                this.showInputBox();
                                this.prompt = "请输入密码";
                                this.game.inputVisible = true;
                                this.confirmPending = true;
                                this.depotState = 0;
                            }
                        } else {
                            // No password is needed, or it was already verified. The stock is
                            // requested from the server only while it is not cached; a cached
                            // stock is rebuilt locally.
                            this.depotState = 3;
                            if (this.game.player.getDepot().depot == null) {
                                DataBuffer buffer = new DataBuffer();
                                buffer.output.writeUTF(this.lastCode);
                                Message message = new Command2((byte) 31, (byte) 2, this.game.player.id, 0, buffer);
                                Command2 command = (Command2) message;
                                message.listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(command);
                                this.depotState = 3;
                                this.game.inputValue = 0;
                            } else {
                                this.game.player.buildList(-1, this.game.player.getDepot().depot);
                            }
                        }
                    } else if (this.managementLabels[1].equals(selectedLabel)) {
                        // Setting a first password skips the old-password check by starting at
                        // changeStep 1.
                        this.prompt = "请输入新密码";
                        this.game.inputVisible = true;
                        this.confirmPending = true;
                        this.depotState = 5;
                        this.changeStep = 1;
                        this.showInputBox();
                    } else if (this.managementLabels[2].equals(selectedLabel)) {
                        this.showInputBox();
                        this.prompt = "请输入密码";
                        this.game.inputVisible = true;
                        this.confirmPending = true;
                        this.depotState = 5;
                        // Changing a password starts at changeStep 0, which checks the old
                        // password first.
                        this.changeStep = 0;
                    } else if (this.depotOptions[0].equals(selectedLabel)) {
                        if (this.game.player.getSelected() != null) {
                            this.game.beginInput();
                            this.game.setInputLabel("数量:");
                            // The quantity starts at selected.index, the full amount available in
                            // the slot.
                            this.game.inputValue = this.game.player.getSelected().index;
                            this.game.inputVisible = true;
                            SlotState selected = this.game.player.getSelected();
                            this.depotState = 6;
                            this.game.inputWidth = 70 + (MainMIDlet.padding << 1);
                            this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, selected.index);
                        }
                    } else if (this.depotOptions[1].equals(selectedLabel)) {
                        InfoCard confirm = new InfoCard(new StringBuffer().append("您将消费").append(this.consumeAmount).append("金条扩充").append(this.expandSlots).append("格仓库位置，您确认要扩充仓库吗?").toString());
                        // Confirming sends command 31/3 with the argument 10.
                        confirm.setAction(1, ScreenManager.buildSendPt(true, 31, 3, new Object[]{new Integer(10)}));
                        confirm.addCommand(24, "!back");
                        MainCanvas.showDialog(confirm);
                    }

                    // Any confirmed choice closes the menu, including a label that matches none of
                    // the cases.
                    this.activeMenu = null;
                    break;
                }
                // Key 16384 returns false everywhere in this method, which leaves the key to the
                // caller.
                case 16384:
                    this.activeMenu = null;
                    return false;
                default:
                    this.activeMenu.handleKey(key);
                    break;
                }
                return true;
            }

            new StringBuffer().append("11111221313————depot_state=").append(this.depotState).toString();

            switch (this.depotState) {
            case 0: //INPUT_DEPOT_PASS
                switch (key) {
                case 256:
                case 8192:
                    if (this.confirmPending) {
                        String entered;
                        // The entry must have at least 6 characters and match the stored password
                        // exactly. Otherwise the buffer is cleared and input stays open.
                        if ((entered = this.game.getInputText()).length() >= 6 && this.game.player.getDepot().password.equals(entered)) {
                            this.lastCode = this.game.getInputText();
                            DataBuffer buffer = new DataBuffer();
                            buffer.output.writeUTF(this.lastCode);
                            Message message = new Command2((byte) 31, (byte) 2, this.game.player.id, 0, buffer);
                            Command2 command = (Command2) message;
                            message.listener = this;
                            ((GameFrameCanvas) this.game).wapConnection.send(command);
                            this.game.stopInput();
                            return true;
                        }

                        this.game.showMessage("请正确输入6位密码");
                        this.game.resetInputBuffer();
                        return true;
                    }

                    return true;
                case 16384:
                    return false;
                default:
                    new StringBuffer().append("mc.input_show").append(this.game.inputVisible).append("_").append(key).toString();
                    if (this.game.inputVisible) {
                        this.game.handleInputKey(key);
                    }
                    return true;
                }
            case 1:
            case 5:
                switch (key) {
                case 256:
                case 8192:
                    // Entries shorter than 6 are rejected before any step of the change sequence
                    // runs.
                    if (this.game.getInputLength() < 6) {
                        this.game.showMessage("请正确输入6位密码");
                        return true;
                    }
                    new StringBuffer().append("depot_change_pwd_state = ").append(this.changeStep).toString();
                    // The steps run in order: 0 checks the old password, 1 takes the new one, 2
                    // checks the repeated entry against it.
                    switch (this.changeStep) {
                    case 0:
                        this.lastCode = this.game.getInputText();
                        if (this.game.player.getDepot().password.equals(this.lastCode)) {
                            ++this.changeStep;
                            this.prompt = "请输入新密码";
                        } else {
                            this.game.resetInputBuffer();
                            this.game.showMessage("您输入密码有误，请重新输入");
                        }
                        // The buffer is cleared whether or not the old password matched.
                        this.game.resetInputBuffer();
                        return true;
                    case 1:
                        this.newPassword = this.game.getInputText();
                        this.game.resetInputBuffer();
                        ++this.changeStep;
                        this.prompt = "请重新输入新密码";
                        return true;
                    case 2: {
                        String repeated = this.game.getInputText();
                        if (!this.newPassword.equals(repeated)) {
                            this.game.showMessage("您输入新密码有误，修改失败");
                            this.openDepotMenu();
                            this.game.resetInputBuffer();
                            return true;
                        } else {
                            DataBuffer buffer = new DataBuffer();
                            Message message;
                            // Command 5 carries old, new and repeated passwords when one already
                            // exists. Command 4 carries only new and repeated when setting the
                            // first one.
                            if (!"".equals(this.game.player.getDepot().password)) {
                                buffer.output.writeUTF(this.lastCode);
                                buffer.output.writeUTF(this.newPassword);
                                buffer.output.writeUTF(repeated);
                                message = new Command2((byte) 31, (byte) 5, this.game.player.id, 0, buffer);
                            } else {
                                buffer.output.writeUTF(this.newPassword);
                                buffer.output.writeUTF(repeated);
                                message = new Command2((byte) 31, (byte) 4, this.game.player.id, 0, buffer);
                            }
                            message.listener = this;
                            ((GameFrameCanvas) this.game).wapConnection.send(message);
                            this.openDepotMenu();
                            this.game.resetInputBuffer();
                            return true;
                        }
                    }
                    default:
                        return true;
                    }
                case 16384:
                    return false;
                default:
                    if (this.confirmPending) {
                        this.game.handleInputKey(key);
                    }

                    return true;
                }
            case 3: //DEPOT_VIEW 显示
                switch (key) {
                case 256:
                case 8192:
                case 8388608:
                    // Key 8388608 also opens the options. With no slot selected, only the expand
                    // option (depotOptions[1]) is offered.
                    if (this.activeMenu == null) {
                        if (this.game.player.getSelected() == null) {
                            this.activeMenu = new ScrollList(new String[]{this.depotOptions[1]});
                            return true;
                        }
                        this.activeMenu = new ScrollList(this.depotOptions);
                    }
                    return true;
                case 16384:
                    new StringBuffer().append("Option =").append(activeMenu == null).toString();
                    if (this.activeMenu != null) {
                        this.activeMenu = null;
                        return true;
                    }
                    return false;
                default:
                    if (this.game.player.getDepot().depot != null) {
                        this.game.player.handleKey(key);
                    }
                    return true;
                }
            // Keys other than OK and back break out of this switch and reach the quantity handling
            // below, as state 6 does.
            case 4:
                switch (key) {
                case 256:
                case 8192:
                    ScreenManager.removeScreenNamed("rDepot");
                    return false;
                case 16384:
                    return false;
                default:
                    break;
                }
                break;
            case 6:
                break;
            default:
                return true;
            }

            // Quantity input for taking the selected item out of the depot
            switch (key) {
            case 256:
            case 8192: {
                SlotState selected;
                if ((selected = this.game.player.getSelected()) != null) {
                    // The amount must lie between 1 and selected.index. Zero is rejected
                    // separately so the server never gets an empty request.
                    if (selected.index < this.game.inputValue) {
                        this.game.showMessage("物品数量错误");
                        return true;
                    }

                    if (this.game.inputValue == 0) {
                        this.game.showMessage("请输入需要取出的物品数量");
                        return true;
                    }

                    DataBuffer buffer = new DataBuffer();
                    // The field order is owner id, owner count, amount, enabled as 0 or 1, then
                    // slot count. The receiver reads these fields in this order.
                    buffer.output.writeInt(selected.getOwner().id);
                    buffer.output.writeInt(selected.getOwner().count);
                    buffer.output.writeInt(this.game.inputValue);
                    buffer.output.writeInt(selected.enabled ? 1 : 0);
                    buffer.output.writeInt(selected.count);
                    Command2 command = new Command2((byte) 31, (byte) 7, this.game.player.id, 0, buffer);
                    command.listener = this;
                    // The slot and the amount travel with the command so the reply handler can
                    // apply the change to that slot.
                    command.setArgs(new Object[]{selected, new Integer(this.game.inputValue)});
                    ((GameFrameCanvas) this.game).wapConnection.send(command);
                    this.game.stopInput();
                }
                break;
            }
            case 16384:
                this.game.inputVisible = false;
                this.game.stopInput();
                // Back cancels the quantity entry and returns to the depot view (state 3).
                this.depotState = 3;
                break;
            default:
                if (this.game.inputVisible) {
                    this.game.handleInputKey(key);
                    switch (key) {
                    case 2:
                    case 4:
                    case 32:
                    case 64: {
                        SlotState selected = this.game.player.getSelected();
                        // Moves the input box to the cursor's row, with two slots per row. E.g.
                        // fontHeight 16, cursor 5, scrollTop 1 gives 167 + 16 * (2 - 1) + 8 + 2 =
                        // 193.
                        this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 167 + MainMIDlet.fontHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.fontHeight / 2 + 2, selected.index);
                        break;
                    }
                    default:
                        break;
                    }
                }
                break;
            }

            return true;
        } catch (Throwable thrown) {
            // The checked IOException from writeUTF/writeInt leaves this method without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns to state 0 with no menu and input stopped.
     */
    public final void resetState() {
        this.depotState = 0;
        this.activeMenu = null;
        this.game.stopInput();
    }

    public final void clearPassword() {
        // An empty lastCode no longer matches a set password, so the next open asks for it again.
        this.lastCode = "";
    }

    public final void buildRulesText() {
        // goldGiftHelpText must not be null, since StringBuffer(String) throws on null.
        StringBuffer text = new StringBuffer(goldGiftHelpText);
        // openTags[3] and closeTags[3] wrap a span that the given hex colour applies to.
        text.append(new StringBuffer().append(RichTextView.openTags[3]).append("ff0000").append("下载并安装运行").append(RichTextView.closeTags[3]).toString());
        text.append("一款Android免费应用软件即可").append(new StringBuffer().append(RichTextView.openTags[3]).append("ff0000").append("获得").append(RichTextView.closeTags[3]).toString()).append("与软件对应的").append(new StringBuffer().append(RichTextView.openTags[3]).append("ff0000").append("天域金条").append(RichTextView.closeTags[3]).toString()).append("\n");
        text.append("3.每个机器均只在首次下载并安装运行Android免费应用软件后获得赠送的天域金条,再次下载时将不再获得").append("\n");
        text.append("4.赠送金条请到邮件中提取。菜单→互动→邮件");
        this.rewardTextView = new RichTextView(text.toString(), MainMIDlet.font, 230, 0);
        this.rewardTextView.setAlignment(20);
        // Origin y 60 places the rules below the button rectangle, which spans y 28 to 53.
        this.rewardTextView.setOrigin(5, 60);
        this.rewardTextView.setColor(16774102);
    }

    public final void clearRewardView() {
        this.rewardTextView = null;
    }

    public final void paintReward(Graphics g) {
        MainCanvas.drawTitle(g, "金条赠送");
        g.setColor(16774102);
        g.drawString("点击获得赠送金条", 120, 30, 17);
        g.setColor(16711680);
        // The rectangle spans x 5 to 235, the same band as the rules text. The label at y 30 sits
        // inside it.
        g.drawRect(5, 28, 230, 25);
        if (this.rewardTextView != null) {
            this.rewardTextView.paint(g);
        }

    }

    /**
     * Only key 16384 closes; every other key keeps the screen open.
     */
    public static boolean shouldStayOpen(int key) {
        switch (key) {
        case 16384:
            return false;

        default:
            return true;
        }
    }

    /**
     * Static accessor that gives same-package code the screen's private choiceGroup.
     */
    static ChoiceGroup getChoiceGroup(GuildScreen screen) {
        return screen.choiceGroup;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The static tables of this class: the menu's labels, those of its screens, and their layout.
    static {
        // A role with a default name (vip) registers or names itself in tab 3 row 0; the others
        // get the world map there.
        vipMenus = new String[][]{{"状态", "骑宠", "物品", "仓库", "任务", "技能", "阵法", "回城", "效果"},
                {"收费道具", "充值", "帐单", "转金条", "商城指南"},
                {"邮件", "好友", "黑名单", "队伍", "帮派", "声望", "称号", "联系GM"},
                {"注册", "排行榜", "宝典", "设置", "更多", "退出"}};
        normalMenus = new String[][]{vipMenus[0], vipMenus[1], vipMenus[2],
                {"地图", "排行榜", "宝典", "设置", "更多", "退出"}};
        tabNames = new String[]{"角色", "商城", "互动", "系统"};
        // The "more" popup: the server's links, recommending friends by SMS, the help page.
        labels = new String[]{"专区", "推荐好友", "帮助"};
        MAX_ROWS = MainMIDlet.lineHeight + 10;
        ROW_LIMIT = 120;
        // Horse attributes (index 0 shows the min-max attack pair), in the hero's order.
        attributeNames = new String[]{"攻击", "防御", "武功", "抗性", "必杀", "闪躲", "命中", "力量"};
        rideStateLabels = new String[]{"骑乘", "休息"};
        taskActionLabels = new String[]{"任务飞行", "任务详情", "放弃任务"};
        // Mail parcel rows 0-3; the hints go with rows 0-6 (4 money sent, 5 and 6 money and gold
        // bars the receiver pays).
        rowLabels = new String[]{"物品", "道具", "技能", "骑宠"};
        mailHintTexts = new String[]{"按确定选择随信寄出的物品", "按确定选择随信寄出的道具", "按确定选择随信寄出的技能",
                "按确定选择随信寄出的骑宠", "用数字键输入随信寄出的金币", "用数字键输入收信人需付的金币", "用数字键输入收信人需付的金条"};
        accountLabels = new String[]{"名称", "数量", "金额", "时间"};
        accountColumns = new int[]{30, 90, 150, 210};
        COLUMN_X_1 = 55;
        COLUMN_X_2 = 175;
        // Content area of the full-screen pages: below the title bar (drawn at y 3, lineHeight + 6
        // high) down to y 300, above the soft keys.
        screenHeight = MainMIDlet.lineHeight + 11;
        screenWidth = 300 - screenHeight;
        // Stable screen (GuildScreen.5/.6/.7/.8): slot 0 lineage, 1 mount, 2-4 equipment, 56 px
        // boxes in two rows under the horse panel; attribute columns at x 13 and 116, each value
        // beside its label ("攻击:").
        frameIndices = new int[]{10, 2, 10, 10, 10};
        slotPositions = new int[][]{{8, 180}, {92, 180}, {176, 180}, {50, 240}, {134, 240}};
        barBackground = GameFrameCanvas.panelColors;
        baseY = 45;
        // textY (topOffset + 5 lines) puts a grown horse's name (textY - 1 line) 2 px below the
        // horse's frame (y 45, 70 high), which is painted after it.
        topOffset = baseY + 72 - MainMIDlet.lineHeight * 4;
        leftValueX = 13 + MainMIDlet.charWidth * 3;
        rightValueX = 116 + MainMIDlet.charWidth * 3;
        // The 骑乘 cell (at leftValueX) ends before the 休息 cell at 111, and the attribute outline
        // (value - 5) of the left column ends before the right column's labels at 116.
        barWidth = 60;
        // The horse's feed menu, picked by position: actionCommands 0-7, then for a time-limited
        // horse extraCommands (the time limit, its renewal). The egg's menus are picked by text:
        // basicCommands [+ extraCommands], or horseCommands, whose row 1 hatches as basicCommands[1].
        actionCommands = new String[]{"喂装备", "喂道具", "培育一", "培育二", "装备", "进化", "品质提升", "丢弃"};
        extraCommands = new String[]{"有效期", "续费"};
        horseCommands = new String[]{"向性", "孵化", "有效期", "续费"};
        basicCommands = new String[]{"喂养", "孵化", "培育", "丢弃"};
        sexOptions = new String[]{"雄性", "雌性"};
        // Toplist: the first three rows on the first page take the grade colours of GameDataTables.
        highlightColors = new int[]{0xff00a2, 0xfc7e03, 0xfff603};
        // Guide tree list (GuildScreen.15/.16), formation list (.17/.18) and mail list (.10).
        listX = 10;
        listY = 60;
        listHeight = 220;
        entryWidth = 220;
        formationListY = 60;
        pageLabelY = 300;
        formationInfoY = 200;
        textTop = 90;
        listWidth = 230;
        titleActions = new String[]{"使用", "查看", "移至常用"};
    }

    {
        choiceLabels = new String[]{"确定", "取消"};
    }


    // Members the slices call under a name that no slice declares; each does what its callers need.

    // The slices throw through rethrow, GuildScreen.18 declared it as sneakyThrow.
    private static RuntimeException rethrow(Throwable thrown) {
        return GuildScreen.<RuntimeException>sneakyThrow(thrown);
    }

    // Soft keys of the mail screen after a mail reply: an open mail keeps its own keys.
    private void updateMailCommands() {
        ((GameFrameCanvas) game).setCommands(inMailList ? new int[]{3, 24} : new int[]{1, 24});
    }

    // A horse was removed, so the stable starts again at its first horse.
    private void resetHorseList() {
        resetAll();
        horseIndex = 0;
    }

    private void setFormationLevel(int level) {
        removeDepot(level);
    }

    // The server cancelled the effect at the cursor (module 2, command 20).
    private void cancelEffect() {
        effectList = removeRow(effectList, cursor2);
        cursor2 = 0;
        effectScroll = 0;
    }

    // The server cancelled the guild buff at the cursor (module 2, command 29).
    private void cancelBuff() {
        effectRows = removeRow(effectRows, cursor2);
        cursor2 = 0;
        effectScroll = 0;
    }

    private static String[][] removeRow(String[][] rows, int index) {
        if (rows == null) {
            return null;
        }
        String[][] left = new String[rows.length - 1][];
        System.arraycopy(rows, 0, left, 0, index);
        System.arraycopy(rows, index + 1, left, index, rows.length - index - 1);
        return left;
    }

    // The reward detail is open: its keys only close it.
    private void refreshCommands() {
        ((GameFrameCanvas) game).setMenuCommands(new int[]{0, 24});
    }

    private void runFirstChoice() {
        choiceMenu = null;
    }

    private void runSecondChoice() {
        choiceMenu = null;
    }

    // Runs before mailMode changes: leaving mode -1 drops the mailbox menu.
    private void handleSideMenuState() {
        if (mailMode == -1) {
            mailboxMenu = null;
        }
    }

    // Mode -1: the mailbox menu (receive, send, delete mails without parcel, delete all).
    private void openSideMenu() {
        mailboxMenu = new ScrollList(mailboxLabels);
        ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
    }

    // Ends the clipped attachment rows.
    private void drawMailFrame(Graphics graphics) {
        clipFullScreen(graphics);
    }

    // Lays the two translucent frames (made when the mail form first opens) beneath the mail panels.
    private void drawMailFrames(Graphics graphics) {
        if (frameTop != null) {
            frameTop.drawAligned(graphics, 5, 25, 20);
        }
        if (frameBottom != null) {
            frameBottom.drawAligned(graphics, 5, 167, 20);
        }
    }

    // After a new login the menu ids follow the new role again.
    private void refresh() {
        init();
    }

    // GuildScreen.2 and .9 call these methods under the names below (two to four calls each).
    private void showHorse(Horse horse) {
        setHorse(horse);
    }

    private void requestMail(int mode) {
        setMode(mode);
    }

    // After a mail is deleted, emptied or returned: the mail list again (requestMailList is the world map's).
    private void reloadMails() {
        setMode(0);
    }

    private void setMailMode(int mode) {
        setMode(mode);
    }

    private void refreshBag(int mode) {
        onEnter(mode);
    }

    private static void removeHorse(HeroView host, int horseId) {
        clearSlotById(host, horseId);
    }

    private void requestBlackList(int start) {
        requestBlacklist(start);
    }

    private void requestMembers(int filter) throws IOException {
        loadPage(filter);
    }

    // One call each in another slice under these names.
    private void openServerList(int state) {
        setScreenState(state);
    }

    // Reply 6/6: the skill forgotten from the skill menu is gone, so its action menu closes.
    private void refreshEquip() {
        closeSkillMenu();
    }

    private void clearCompose() {
        resetUi();
    }

    private void refreshHorseMenu() {
        refreshSlotView();
    }

    private void updateHorse(Horse horse) {
        checkSexMenu(horse);
    }

    private void sendFriendPage(int start) {
        requestFriendList(start);
    }

    private void requestFriends(int start) {
        requestFriendList(start);
    }

    private InfoCard createFlyDialog(int count) {
        return buildConfirm(count);
    }

    private static CharSprite createHorseView(Horse horse) {
        return createHorseSprite(horse);
    }

    private static boolean isStableEmpty(HeroView host, int index) {
        return isSlotFree(host, index);
    }

    private void readLabels(DataInputStream in) throws IOException {
        readTitles(in);
    }

    private void readPrestige(DataInputStream in) throws IOException {
        readReputation(in);
    }

    private int indexOfLabel(String name) {
        return indexOfTitle(name);
    }

    private void showLabels(boolean favoritesOnly) {
        filterTitles(favoritesOnly);
    }

    private void updateLabels(boolean favorites) {
        filterTitles(favorites);
    }

    private RichTextView[] buildTreeTexts(String[][] rows) {
        return buildEntries(rows);
    }

    private TimedOffer findFormation(int id) {
        return findDepot(id);
    }
}
