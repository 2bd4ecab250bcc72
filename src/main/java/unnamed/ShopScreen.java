/*
 * Drives every NPC service screen from one shared instance: the shop, the skill shop, the
 * soul-equipment swap, the consignment market, the smith, the recovery point, the guild desk,
 * player trade, the marriage desk and the plain talk menu. init reads the NPC type bits from the
 * static player and pushes a screen key; ScreenManager then calls openView, paintView, keyView and
 * closeView with that key, which route to the matching group of methods. Each group keeps its own
 * state field (menuLevel, levelValue, phase, pageValue, modeState, state, recordIndex, countB,
 * bouquetIndex) and reuses the menu, entries and level arrays built by setOptions. Actions send
 * Command2 packets with this object as listener; onMessage applies the success replies to the bag,
 * money and view, and onMessageSent handles the failure and refusal replies.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ShopScreen implements FormListener, Scene {
    // 主游戏画布
	private MainCanvas game = MainMIDlet.canvas;           // 游戏主画布
    /**
     * Static, and used only by the forge confirmation paint, where the other modes use
     * game.player.
     */
	// 当前商店 NPC
	public static Npc player;
	/**
	 * One row per listed consignment entry, filled by the 16/2 and 16/4 replies as {entryId, kind,
	 * price, currency} in display order. [0] goes back in buy, detail and cancel requests, [1] is
	 * copied to gemCount (8 for a horse), [2] is the unit price and [3] picks money (0) or gold
	 * bars (1). Because the order matches the display, a row index equals the cursor index
	 * currentDisplay.
	 */
	private static int[][] levelTable;
	/**
	 * Non-horse goods of the current consignment page, in reply order; a detail reply (4/5, 5/4,
	 * 6/5) replaces the entry under the cursor with a fully decoded item while keeping its listed
	 * quantity.
	 */
	private static SlotState[] slots;
	/**
	 * Horses of the current consignment page, drawn after the goods rows; a 28/9 reply replaces
	 * the entry under the cursor with the full horse.
	 */
	private static Horse[] extraGoods;
	/**
	 * Number of goods rows on the page, set to slots.length by the list reply; it is the boundary
	 * at which horse rows begin.
	 */
	private int selectedIndex;
	/**
	 * Number of horse rows on the page; drawItemList stops drawing at selectedIndex +
	 * extraGoodsCount, and the own-listing view only opens a horse menu below that bound.
	 */
	private int extraGoodsCount;
	/**
	 * Total pages reported by the 16/2 reply; moveCursor only requests a further page while
	 * currentPage is below it.
	 */
	private int pageCount = 1;
	/**
	 * Set to 1 by moveCursor when paging back, so the next list reply puts the cursor on the last
	 * row of the previous page instead of the first; the reply sets it back to 0.
	 */
	private int pageIndex3 = 0;
    /** 替换确认选项 */
	private String[] replaceCancelLabels = { "替换", "取消" };
    /** 交易菜单标签 */
    /**
     * Label strings used by shop options (buy/sell/buy back).
     */
	private static final String[] buyLabels = { "买", "卖", "购回" };
    // ---- 主菜单 ----
    /** 商店主菜单动作文本 */
	private static final String[] shopMenuLabels = { "买技能书", "出售物品", "升级技能", "购回" };
    /** 魂魄换装菜单标签 */
	private static final String[] soulSwapLabels = { "魂魄换装" };
    /** 寄售相关 */
	private static final String[] consignmentLabels = { "寄售商品", "寄售列表", "我的寄售" };
	/**
	 * Menu of the recovery NPC; handleCommand sends the 8/5 restore request for the first entry
	 * and the 8/6 bind-point request for the second.
	 */
	private static final String[] recoverLabels = { "恢复", "设置回城点" };
	/**
	 * Smith menu; enterState receives the selected index, so this order fixes the states: 0
	 * refine, 1 element upgrade, 2 decompose (.宝), 3 forge, 4 decompose (.材). Script rows appended
	 * after them reach enterState's default branch.
	 */
	private static final String[] craftMenuItems = { "装备精炼", "元素升级", "分解装备.宝", "装备锻造", "分解装备.材" };
    // ---- 帮派 ----
    /**
     * Help labels for guild-related tasks.
     */
	private static final String[][] helpLabels = { { "创建帮派" }, { "查询道具购买详情", "查看帮派信息" } };
    /**
     * Labels for the marriage options.
     */
	private static final String[] craftLabels = { "喜结良缘", "缘尽今生", "缘分详解" };
	//列表面板
	private ScrollList listPanel;
    /**
     * When {@code true}, the UI is awaiting confirmation or extra input,
     * and regular key handling is overridden until state changes back.
     */
	//正在从包裹选择物品
	private boolean awaitingConfirm;
	/**
	 * Guild-name form; confirm only acts while it is set and the NPC type bits are 9, a refused
	 * name shows it again through onMessageSent, and cancel or a successful 21/1 reply drops it.
	 */
	public static LoginForm mainCanvas;
	/**
	 * Name field read by confirm; the text must be at most six characters and not blank, and is
	 * sent both as the 21/1 payload and as the request argument the reply stores.
	 */
	public static TextField inputField;
	public ScrollList menu;     // 状态机主菜单列表
	/**
	 * Single instance returned by getInstance; all NPC screens share it, so fields one screen
	 * leaves behind stay until that screen's close method clears them.
	 */
	private static ShopScreen instance;
	// 主菜单选项文本
	private String[] entries;
	/**
	 * Parallel to entries; built-in rows repeat their label, and script rows hold the bare name
	 * without the " [n]" suffix, which dispatchTalk passes to onTalkTask.
	 */
	private String[] optionLabels;
	/**
	 * Parallel to entries: -1 for built-in rows and the NPC's offsets value for script rows. Every
	 * open path treats 0 as an unmet level requirement and 1 as an unmet reputation requirement,
	 * and drawVisibleRows draws Npc.scriptFiles[value] for each value of 0 or more.
	 */
	private int[] levels;
	/**
	 * Parallel to entries; the level shown in the unmet-level message, taken from the NPC's widths
	 * (the same number shown in brackets in the row text), and -1 for built-in rows.
	 */
	private int[] requiredLevels;
	/**
	 * Parallel to entries; the reputation text shown in the unmet-reputation message, and "" for
	 * built-in rows.
	 */
	private String[] requiredReputations;
    // 商店当前模式，-1 为主菜单
	private int menuLevel;
	/**
	 * Class picker shown in skill-shop mode 0; while it is set, keys go to it, and the 8/2 goods
	 * reply clears it so the goods list takes over.
	 */
	private ScrollList subMenu;

    /** 种族 ID -> 名称 */
	private final String[] classNames = { "狂战士", "武士", "神射手", "道士" };
    // 技能商店当前模式，-1 为主菜单
	private int levelValue;
	private int countValue;
	private int cost;

	/**
	 * Name keyword of the consignment search, set by LevelFormListener through setInputText and
	 * written as a UTF string in every 16/2 request.
	 */
	private String inputText;

	/**
	 * Category code of the consignment search, written first among the filters of the 16/2
	 * request; findItem also looks it up in menuOrder to decide whether the compare option
	 * appears.
	 */
	private int costValue;
	/**
	 * Quality filter of the search, set through setScrollStep and sent right after costValue in
	 * the 16/2 request.
	 */
	private int pending;
	/**
	 * maxValue and minValue are the level bounds of the search, set through setSelectedPage and
	 * getChoiceIndex; requestListPage sends minValue first, then maxValue.
	 */
	private int maxValue;
	private int minValue;
	/**
	 * 1-based page of the consignment list, sent in 16/2; moveCursor steps it and undoes the step
	 * if the request throws.
	 */
	private int currentPage = 1;
	/**
	 * Talk-menu state: -1 while the menu accepts keys, the chosen row index while it is being
	 * dispatched.
	 */
	private int pageValue;
	/**
	 * Input slots of whichever screen is open: four item slots for consignment (the horse is kept
	 * apart in pendingSubItem), five for refining and three for element upgrade. The replies read
	 * these entries back to take the consumed items out of the bag, so they must stay as they were
	 * when the request was sent.
	 */
	private SlotState[] slotItems = null;
	/**
	 * Action labels that the result views pick by index through ScrollList.pickItems. By the
	 * handlers, index 0 requests the item's attributes, 1 the sale details (16/6), 2 buying, 3
	 * cancelling a listing (16/5) and 4 comparing with the worn equipment.
	 */
	private String[] itemMenuLabels = new String[]{"\u7269\u54c1\u5c5e\u6027", "\u8be6\u7ec6\u4fe1\u606f", "\u8d2d\u4e70",
            "\u53d6\u6d88\u5bc4\u552e", "\u6bd4\u8f83"};
	/**
	 * Bag choices offered for an empty consignment slot; the confirm handler opens bag list -13,
	 * -4 or -14 for positions 0, 1 and 2.
	 */
	private String[] categoryLabels = { "物品", "技能", "装备" };
	private ScrollList confirmMenu;
	/**
	 * Consignment state: -1 menu, 0 listing goods for sale, 1 search form and results, 2 the
	 * player's own listings; higher values are script row indexes.
	 */
	private int modeState;
	/**
	 * True once a goods type is chosen in cancelMenu; mode 0 then shows the five-row slot editor
	 * instead of the type list.
	 */
	private boolean busy;
	/**
	 * List of consignment goods types; its selection becomes pageStart.
	 */
	private ScrollList cancelMenu;
	/**
	 * Goods type chosen in cancelMenu, sent as the second field of 16/1; paintScreen uses
	 * faceImages[23] as the price icon for type 0 and faceImages[20] for type 1.
	 */
	private int pageStart = 0;
	/**
	 * Per-entry action menu of the search results and the own-listing view; while it is null the
	 * arrow keys move the cursor through the list.
	 */
	private ScrollList actionMenu;
	/**
	 * Set by the 16/6 reply; while true, drawSubItem shows the sale details and confirm or back
	 * closes them.
	 */
	private boolean saleDetailShown;
    /**
     * Slot under the cursor in mode 0, always 0 to 4; slot 4 is the mount slot.
     */
    // index of the selected slot
	private int selected;
	/**
	 * Item id to unit price, both as Integer, for the consignment editor. An entry is added with
	 * price 0 when an item is placed, so its size is the number of filled item slots, and a second
	 * slot with the same id is refused.
	 */
	private Hashtable itemTable;
	/**
	 * Five rows of {quantity, unit price} for the consignment editor; rows 0 to 3 follow slotItems
	 * and row 4 is the horse. paintScreen copies each item's price from itemTable into column 1 on
	 * every frame.
	 */
	private int[][] flagTable = null;
	/**
	 * Horse placed in editor row 4; it counts as one more entry in the 16/1 request and leaves the
	 * stable when 16/1 succeeds.
	 */
	private Horse pendingSubItem = null;
	/**
	 * Consignment search form; LevelFormListener reads it through getPreviousHost and replaces it
	 * through clearPreviousHost.
	 */
	private LoginForm form;
	private TextField nameFilter;
	private ChoiceGroup categoryGroup;
	private TextField amountField;
	private TextField maxLevelField;
	private ChoiceGroup partnerChoice;
	/**
	 * Search categories, one choice each; menuOrder holds a code per choice, and the results are
	 * titled equipSlotLabels[colorFilter].
	 */
	private final String[] equipSlotLabels = { "头", "颈", "胸", "脚", "饰物", "左手", "右手", "双手", "裤子", "肩膀", "道具", "技能书", "元素",
			"骑宠", "缰绳", "鞭子", "鞍子" };
	/**
	 * Negative codes placed in menuOrder; findItem only accepts a match of 0 or more, so these
	 * categories never get the compare option.
	 */
	private int noneId = -1, anyId = -2, allId = -3, othersId = -4;
	/**
	 * One code per equipSlotLabels choice (17 each), read by LevelFormListener through
	 * getMenuOrder.
	 */
	private final int[] menuOrder = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, noneId, anyId, allId, othersId, 11, 12, 13 };
    /** 品质分类名称 */
	private final String[] colorFilterNames = { "全部", "白色", "绿色", "黄色", "橙色", "紫色" };
	/**
	 * Index set through setScrollOffset; paintScreen uses it to title the search results from
	 * equipSlotLabels.
	 */
	private int colorFilter = 0;
	/**
	 * Parallel to colorFilterNames and read through getScrollSteps; the first choice maps to -1.
	 */
	private final int[] colorFilterValues = { -1, 0, 1, 2, 3, 4 };
	/**
	 * Set by LevelFormListener through setConfirmed; search results are drawn and keyed only while
	 * it is true and slots is loaded.
	 */
	private boolean confirmed = false;
	/**
	 * avatarSprite, okButton and applyButton are translucent panels made lazily by
	 * prepareConsignment and dropped by rebuildMenus; applyButton is the row highlight, and
	 * openTrade makes its own 110-pixel version for the trade rows.
	 */
	private PixelImage avatarSprite;
	private PixelImage okButton;
	private PixelImage applyButton;
	/**
	 * Cursor row over the whole page, goods first and horses after, so it indexes levelTable
	 * directly and extraGoods at currentDisplay - selectedIndex.
	 */
	private int currentDisplay;
	/**
	 * First of the five visible rows; the list reply and moveCursor keep it a multiple of 5.
	 */
	private int firstDisplay;
	/**
	 * Comparison text shown over the results; confirm or back drops it.
	 */
	private RichTextView textBox;
	/**
	 * Kind code ([1] of levelTable) of the entry last bought or cancelled; the 16/3 and 16/5
	 * replies decode a Horse when it is 8 and an item of the listed entry's class otherwise.
	 */
	private int gemCount;
	/**
	 * gemName through ownerTitle hold the 16/6 sale details in read order: the name, the number
	 * drawn after " x ", the amount drawn with the currency icon, the start and end times, and the
	 * consignor's text.
	 */
	private String gemName;
	private int gemLevel;
	private int gemSlot;
	private long startTime;
	private long endTime;
	private String ownerTitle;
    /**
     * Currently active sub-screen; {@code -1} is the top-level menu
     * driven by {@link #menu}.
     */
	private int state;
	/**
	 * forgeMenu, stoneView and jewelView are the three forge pickers, opened in that order; onKey2
	 * and paint use the innermost one that is set, and back drops it.
	 */
	private ScrollList forgeMenu;
	private ScrollList stoneView;
	private ScrollList jewelView;
	/**
	 * forgeMenu selection, sent first in the 17/22 recipe request.
	 */
	private int pageIndex = 0;
	/**
	 * fusionLevels value of the stoneView choice, sent third in 17/22; -1 until chosen.
	 */
	private int rareNone = -1;
	/**
	 * levelRates value of the jewelView choice, sent second in 17/22.
	 */
	private int rareFlag = 0;
	/**
	 * Units of each slot used by the smith request and removed from the bag by its reply; refine
	 * slots take 1 and the element slot 1 or 2.
	 */
	private int[] costArray;
	/**
	 * Tip text in the empty-slot panel; paint scrolls it and the cursor keys swap in the tip of
	 * the selected slot.
	 */
	private RichTextView animation;
	/**
	 * Frames since the tip last came to rest; scrolling starts at frame 20.
	 */
	private int animationFrame;
	/**
	 * Stone-view labels, one per fusionLevels entry (7 each).
	 */
	private final String armorLabels[] = {
        "\u5934\u76d4", "\u80f8\u7532", "\u978b\u5b50", "\u76fe\u724c", "\u6b66\u5668", "\u62a4\u817f", "\u62ab\u98ce"
    };
	/**
	 * Jewel-view labels, one per levelRates entry (9 each).
	 */
	private final String levelLabels[] = {
        "15\u7ea7", "30\u7ea7", "45\u7ea7", "60\u7ea7", "70\u7ea7", "80\u7ea7", "85\u7ea7", "90\u7ea7", "95\u7ea7"
    };
	/**
	 * Element-upgrade tips, one per slot of the three-slot screen.
	 */
	private final String[] forgeTips = { "怪物掉落的宝石。相同的2个宝石有一定几率可以合成一个更高级的宝石。",
			"宝石升级失败时保护元素升级石和低级元素不受损坏。宝石升级时若使用保护石，每失败一次保护石消失一个。保护石可在商城购买。",
			"一个低级元素和一个元素升级石可合成一个更高级的宝石，每对单个低级元素升级一次消耗一个元素升级石。保护石可在商城购买。" };
	/**
	 * Refine tips, one per slot of the five-slot screen.
	 */
	private final String[] refineTips = {
			"可以选择背包内橙色和紫色装备进行精炼。成功后装备精炼等级提升一级。失败后装备会损坏消失。",
			"由特殊怪物掉落用于精炼装备的精炼石。每次精炼将消耗一个精炼石。",
			"精炼装备失败时保底符可使装备不受损坏但精炼等级会降低一级。精炼装备时使用保底符，每次精炼消耗一个保底符。保底符可以在商城购买。",
			"精炼装备时使用幸运符可以提高精炼装备的成功几率。精炼装备时使用幸运符，每次精炼消耗一个幸运符。幸运符可以在商城购买。",
			"精炼装备时使用必成符，可以对相应精炼等级或相应精炼等级以下的装备精炼100%成功。" };
	/**
	 * Value sent as rareFlag for each levelLabels row; row 2 sends 45.
	 */
	private final int levelRates[] = {
        15, 30, 45, 60, 70, 80, 85, 90, 95
    };
	/**
	 * Value sent as rareNone for each armorLabels row; row 3 sends 6.
	 */
	private final int fusionLevels[] = {
        0, 2, 3, 6, 7, 9, 10
    };
	/**
	 * Forge products from the 17/22 reply; the reply installs it as the NPC's bag so list -3 shows
	 * it.
	 */
	private ItemInventory craftList;
	/**
	 * Row labels of the three element slots; onKey2 lets slot 1 take only gemToolNames[2] and slot
	 * 2 only gemToolNames[1].
	 */
	private String[] lowGemLabels = { "低级元素", GameDataTables.gemToolNames[2], GameDataTables.gemToolNames[1] };
	/**
	 * Highlight bar for the smith slot cursor; leaving refine or element upgrade clears it.
	 */
	private PixelImage cursorIcon;
	/**
	 * Row labels of the five refine slots; slots 1 to 3 only take enhanceCharmNames[0] to [2], and
	 * slot 4 any card.
	 */
	private String[] forgeSubLabels = { "精炼装备", GameDataTables.enhanceCharmNames[0], GameDataTables.enhanceCharmNames[1],
			GameDataTables.enhanceCharmNames[2], GameDataTables.enhanceCharmNames[3] };
	/**
	 * Name of the forge product under the cursor, used as the recipeTable key.
	 */
	private String selectedName = null;
	/**
	 * Product name to its materials as {name, count text} pairs; the 17/23 reply subtracts each
	 * pair from the bag and paint shows them.
	 */
	private Hashtable recipeTable;
	/**
	 * Guild-desk state: -1 menu, 1 purchase-record query or results; 0 only shows the create
	 * dialog and falls back to -1.
	 */
	private int recordIndex;
	/**
	 * Query choices of the purchase-record view; its selection picks the query and the results
	 * header.
	 */
	private ScrollList choiceMenu;
	/**
	 * The selection index goes first in 21/15, and only choice 2 asks for a year and month.
	 */
	private String[] queryLabels = { "按当天查询", "10天查询", "指定年月查询" };
	private RichTextView helpBox;
	/**
	 * Year-month text typed for choice 2 and sent by sendNameRequest; setState(1) empties it.
	 */
	private String queryMonth;
	/**
	 * Text lines per result page: (200 - 2 * lineHeight) / lineHeight, e.g. 8 for a 20-pixel line.
	 */
	private int pageLines;
	/**
	 * Current result page, 1-based; left and right keys move it.
	 */
	private int resultPage;
	/**
	 * Number of result pages from the 21/15 reply; the right key stops there.
	 */
	private int dayValue;
	private PixelImage backdrop;
	/**
	 * Trade rows: row 0 is the horse, rows 1 to slotCount - 1 hold items and row slotCount is
	 * money, so 3 gives two item rows.
	 */
	private int slotCount = 3;
	/**
	 * Own offered items shown in rows 1 and 2, rebuilt from bagA in equipment, prop, skill order.
	 */
	private SlotState[] leftSlots;
	/**
	 * Partner's offered items taken from bagB by the -8 reply in the same order.
	 */
	private SlotState[] braceletList;
	/**
	 * Own offer: setCount adds or removes items and money holds bulkCount; the 10/8 request
	 * serializes it and a completed trade subtracts it from the bag.
	 */
	private ItemInventory bagA;
	/**
	 * Partner's offer from the -8 reply; a completed trade adds it to the bag.
	 */
	private ItemInventory bagB;
	//选中的一栏: 0 左边, 1 右边
	private int myConfirm;
	//选中的行
	private int braceletIndex;
	//交易状态
	private int countB;
	/**
	 * Status line scrolled above the trade panel.
	 */
	private String message;
	/**
	 * True once the partner's offer has arrived; the right panel gets a border and a later own
	 * lock goes straight to state 2.
	 */
	private boolean bagLoaded;
	/**
	 * True once the own offer is locked; the left panel gets a border and the cursor can no longer
	 * reach the money row.
	 */
	private boolean pendingRefresh;
	private int[] hiddenCodes = { -240 };
	//金钱
	private int bulkCount;
	/**
	 * GuildScreen instance used as the horse stable picker and as the holder of the horse info
	 * panel (bodyText).
	 */
	private GuildScreen detailView;
	//左边骑宠
	private Horse leftPet = null;
	//右边骑宠
	private Horse exchangeItem = null;
	//正在选择骑宠
	private boolean pickingPet = false;
	/**
	 * Animated sprite of the horse whose panel is shown.
	 */
	private CharSprite petDetail = null;
	private final int[][] borderColors = GameFrameCanvas.boxColors;
	/**
	 * Lets the final-confirm 10/9 go out once per entry to state 0 or 2.
	 */
	private boolean refreshing;
	/**
	 * Ring choices of the marriage desk; the chosen name is sent first in 23/1.
	 */
	private final String[] ringNames = { "红宝石戒指", "黄金戒指", "白金戒指", "钻石戒指" };
	/**
	 * Bouquet choices, parallel to bouquetCounts, whose text is sent in 23/1.
	 */
	private final String[] bouquetNames = { "1朵捧花", "9朵捧花", "99朵捧花", "999朵捧花" };
	private final String[] bouquetCounts = { "1", "9", "99", "999" };
	/**
	 * Marriage-desk state: -1 menu, -2 ring list, with the bouquet list over it while bouquetExtra
	 * is set.
	 */
	private int bouquetIndex;
	private ScrollList bouquetMenu;
	private ScrollList bouquetExtra;
	/**
	 * Soul-swap state: -1 menu, 0 soul equipment list; other values are script rows.
	 */
	private int phase;
	/**
	 * Level of the soul item under the cursor, taken when the list is drawn; sent in 15/3 and
	 * taken off the player's rank when 15/3 succeeds.
	 */
	private int soulLevel;
	private int itemCount;
	private int maxCount;
	private SlotState[] ownedSlots;
	private int firstIndex;
	private int lastIndex;
	private int countA;
	private String titleText;
	private ScrollList popupMenu;
	private LoginForm leftPanel;
	private LoginForm rightPanel;
	private int cursorRow;
	private int cursorColumn;
	private int listOffset;
	private String[] stringArray;

	/**
	 * Private so that getInstance is the only way to obtain the screen.
	 */
	private ShopScreen() {
	}

	/**
	 * Creates the instance on first use; confirm registers it as the listener for the guild
	 * request.
	 */
	public static ShopScreen getInstance() {
		if (instance == null) {
			instance = new ShopScreen();
		}
		return instance;
	}

	/**
	 * Drawing for a screen key that paintView does not know; draws nothing.
	 */
	public final void render(Graphics graphics) {
	}

	/**
	 * Common last step of the close methods: drops the NPC, the menu and its entries and hides the
	 * input box. Nearly every other method reads the static player, so it must be set again before
	 * init.
	 */
	public final void release() {
		player = null;
		menu = null;
		entries = null;
		game.setInputVisible(false);
	}

	/**
	 * Builds entries and its parallel arrays from the built-in options plus the NPC's script rows.
	 * When talkMode is not 0 a prefix row comes first: "传送" for type 12, else the sprite label,
	 * else "对话". For options {买,卖,购回}, talkMode 1, label "甲" and one script row "任务" with width 10
	 * and offset 2, entries becomes {买,卖,购回,甲,任务 [10]} and levels {-1,-1,-1,-1,2}.
	 */
	private final void setOptions(String[] options) {
		String prefix;
		if (player.sprite.getBits((byte) 1) == 12) {
			prefix = player.talkMode == 0 ? "" : "传送";
		} else if (player.sprite.label != null) {
			prefix = player.talkMode == 0 ? "" : player.sprite.label;
		} else {
			prefix = player.talkMode == 0 ? "" : "对话";
		}
		// With null options only the prefix and script rows are built, which is what the talk menu
		// uses.
		if (options != null) {
			// Built-in rows get -1 as level and required level, so the requirement checks let them
			// through and no row icon is drawn.
			int[] indexes = new int[options.length];
			for (int k = 0; k < indexes.length; k++) {
				indexes[k] = -1;
			}
			entries = options;
			levels = indexes;
			requiredLevels = indexes;
			optionLabels = entries;
			requiredReputations = new String[options.length];
			for (int k = 0; k < requiredReputations.length; k++) {
				requiredReputations[k] = "";
			}
		} else {
			entries = new String[0];
			optionLabels = entries;
			levels = new int[0];
			requiredLevels = new int[0];
			requiredReputations = new String[0];
		}

		String[] names = player.texts;
		int[] values = player.offsets;
		int[] counts = player.widths;
		String[] labels = player.altTexts;
		int count = 0;
		// An empty prefix means talkMode 0, and then no prefix row is added.
		if (!prefix.equals("")) {
			count++;
		}
		String[] texts = null;
		if (names != null) {
			count += names.length;
			texts = new String[names.length];
			for (int j = 0; j < texts.length; j++) {
				Object unused1 = null;
				// Shown text of a script row: the name followed by its required level in brackets,
				// e.g. "任务 [10]".
				texts[j] = new StringBuffer().append(names[j]).append(" [").append(counts[j]).append("]").toString();
			}
		}
		Object unused2 = null;
		Object unused3 = null;
		Object unused4 = null;
		Object unused5 = null;
		Object unused6 = null;
		if (count > 0) {
			// 合併後的陣列
			String[] namesA = new String[count];
			String[] namesB = new String[count];
			int[] valuesA = new int[count];
			int[] countsA = new int[count];
			String[] labelsA = new String[count];
			if (!prefix.equals("")) {
				namesA[0] = prefix;
				namesB[0] = prefix;
				valuesA[0] = -1;
				countsA[0] = -1;
				labelsA[0] = "";
			}
			if (names != null) {
				// The destination offset is 1 exactly when the prefix row took index 0; valuesA
				// and countsA test for the -1 marker instead of null because they are int arrays.
				System.arraycopy(texts, 0, namesA, namesA[0] == null ? 0 : 1, texts.length);
				System.arraycopy(values, 0, valuesA, valuesA[0] == -1 ? 1 : 0, values.length);
				System.arraycopy(counts, 0, countsA, countsA[0] == -1 ? 1 : 0, counts.length);
				System.arraycopy(labels, 0, labelsA, labelsA[0] == null ? 0 : 1, labels.length);
				System.arraycopy(names, 0, namesB, namesB[0] == null ? 0 : 1, names.length);
			}
			// Built-in rows first, then the prefix and script rows, in every parallel array.
			String[] entriesOut = new String[entries.length + namesA.length];
			String[] optionsOut = new String[optionLabels.length + namesB.length];
			int[] levelsOut = new int[levels.length + valuesA.length];
			int[] requiredOut = new int[requiredLevels.length + countsA.length];
			String[] reputationOut = new String[requiredReputations.length + labelsA.length];

			System.arraycopy(entries, 0, entriesOut, 0, entries.length);
			System.arraycopy(namesA, 0, entriesOut, entries.length, namesA.length);
			System.arraycopy(optionLabels, 0, optionsOut, 0, optionLabels.length);
			System.arraycopy(namesB, 0, optionsOut, optionLabels.length, namesB.length);
			System.arraycopy(levels, 0, levelsOut, 0, levels.length);
			System.arraycopy(valuesA, 0, levelsOut, levels.length, valuesA.length);
			System.arraycopy(requiredLevels, 0, requiredOut, 0, requiredLevels.length);
			System.arraycopy(countsA, 0, requiredOut, requiredLevels.length, countsA.length);
			System.arraycopy(requiredReputations, 0, reputationOut, 0, requiredReputations.length);
			System.arraycopy(labelsA, 0, reputationOut, requiredReputations.length, labelsA.length);

			entries = entriesOut;
			optionLabels = optionsOut;
			levels = levelsOut;
			requiredLevels = requiredOut;
			requiredReputations = reputationOut;
		}
	}

	/**
	 * Entry point when an NPC is used; needs the static player set. The NPC type bits choose the
	 * screen key: 0 trade, 2 shop, 3 skill shop, 4 soul swap, 5 consignment, 6 smith, 8 recovery,
	 * 9 guild, 11 marriage; any other type gets the talk menu.
	 */
	public final void init() {
		// The shop paths read and replace player.state.bag, so a Bag exists before any screen
		// opens.
		if (player.state == null) {
			player.state = new Bag(player.name);
		}

		switch (player.sprite.getBits((byte) 1)) {
			case 0: {
				ScreenManager.pushScreen("tPlayer");
				return;
			}

			case 2: {
				ScreenManager.pushScreen("tItem");
				return;
			}

			case 3: {
				ScreenManager.pushScreen("tSkill");
				return;
			}

			case 4: {
				ScreenManager.pushScreen("tFetch");
				return;
			}

			case 5: {
				ScreenManager.pushScreen("tChecker");
				return;
			}

			case 6: {
				ScreenManager.pushScreen("tSmith");
				return;
			}

			case 8: {
				ScreenManager.pushScreen("tRelive");
				return;
			}

			// 帮派
			case 9: {

				ScreenManager.pushScreen("tFaction");
				return;
			}

			// 结婚
			case 11: {
				ScreenManager.pushScreen("tmarriage");
				return;
			}
		}

		// entries is checked after the push, since initTalkMenu, run through openView for tNpc, is
		// what fills it; with nothing to show the screen is removed again.
		ScreenManager.pushScreen("tNpc");
		if (entries == null || entries.length == 0) {
			ScreenManager.removeScreenNamed("tNpc");
		}
	}

	/**
	 * Key handling for a screen key that keyView does not know: the key counts as handled and the
	 * screen stays open.
	 */
	public final boolean onKey(int key) {
		return true;
	}

	public final void update() {

	}

	public final void resume() {
	}

	public final void switchScene(int key) {
	}

	/**
	 * Handles replies that undo or reset a view, switching on subtype, then category, then type:
	 * 10/11 resets the trade, 16/2 and 16/4 return the consignment view to its menu, 17/11 type 1
	 * charges a failed element upgrade, and subtype 21 reshows the guild form or the guild menu.
	 */
	public final void onMessageSent(Message packet1) throws IOException {
		Command2 packet;
		// Every request this class sends is a Command2, so the reply is read as one.
		byte subtype = (packet = (Command2) packet1).subtype;
		byte category = packet.category;
		byte type = packet.type;
		DataInputStream input = packet.payload.input;
		switch (subtype) {
			case 10:
				switch (category) {
					case 11:
						setTradeState(0);
						break;
					default:
						break;
				}

				return;
			case 16:
				switch (category) {
					case 2:
					case 4:
						setMode(-1);
						break;
					default:
						break;
				}

				return;
			case 17:
				switch (category) {
					case 11:
						switch (type) {
							case 1:
								// The failed upgrade still costs the fee read from the payload.
								game.player.getData().bag.addMoney(-input.readInt());
								// With the protection stone (gemToolNames[2]) in slot 1 only that
								// stone is used up; otherwise the elements (costArray[0] units)
								// and the upgrade stone in slot 2 are.
								if (slotItems[1] != null && slotItems[1].getItem().name.equals(GameDataTables.gemToolNames[2])) {
									game.player.getData().bag.addItem(slotItems[1].getItem(), -1,
											slotItems[1].enabled,
											slotItems[1].count);
								} else {
									if (slotItems[0] != null) {
										game.player.getData().bag.addItem(slotItems[0].getItem(),
												-costArray[0],
												slotItems[0].enabled, slotItems[0].count);
									}
									if (slotItems[2] != null) {
										game.player.getData().bag.addItem(slotItems[2].getItem(), -1,
												slotItems[2].enabled, slotItems[2].count);
									}
								}

								// Back to the smith menu with the slot highlight dropped.
								enterState(-1);
								ShopScreen shop = this;

								cursorIcon = null;
								game.showMessage("锻造失败");
								return;
							default:
								return;
						}
					default:
						break;
				}
				return;
			case 21:
				switch (category) {
					case 1:
						mainCanvas.setVisible(true);
						return;
					// A refused guild name brings its form (mainCanvas) back into view; any other
					// refusal (21/15, 21/16 at the steward, who has no form) returns to the menu.
					default:
						setState(-1);
				}
				return;
		}
		return;
	}

  /**
   * Applies a success reply, switching on the subtype (4, 5, 6 and 28 for item and horse details,
   * 8 NPC services, 10 shop and trade, 15 soul swap, 16 consignment, 17 smith, 21 guild) and then
   * on the category. Replies read the payload in the order the server writes it and often read
   * back request arguments (response.args) or slot fields set when the request was sent, so those
   * must be unchanged until the reply arrives.
   */
  public final void onMessage(Message packet) throws IOException
  {
    Command2 response;
    byte category = (response = (Command2)packet).subtype;
    byte command = response.category;
    DataInputStream input = response.payload.input;
    dispatch: switch (category)
    {
    // Detail replies to sendSelectedItemRequest: the cursor entry becomes the decoded item,
    // keeping its listed quantity, and the trailing int fills the SlotState's count field (skills
    // get 0).
    case 4:
      switch (command) {
      case 5:
        slots[currentDisplay] = new SlotState(new Equipment(input), slots[currentDisplay].index, false, input.readInt());
        break;
      default:
        break;
      }
      return;
    case 5:
      switch (command) {
      case 4:
        slots[currentDisplay] = new SlotState(new Card(input), slots[currentDisplay].index, false, input.readInt());
        break;
      default:
        break;
      }
      return;
    case 6:
      switch (command) {
      case 5:
        slots[currentDisplay] = new SlotState(new Skill(input), slots[currentDisplay].index, false, 0);
        break;
      default:
        break;
      }
      return;
    case 8:
      switch (command) {
      // Goods of the NPC, installed as its bag. An empty list ends the shop, skill and soul
      // screens with a message; otherwise the skill NPC (type 3) shows list -4 and the others list
      // -5.
      case 2:
        {
          ItemInventory list;
          (list = new ItemInventory()).index = input.readInt();
          list.load(input);
          player.state.bag = list;
          if (player.state.bag.isEmpty()) {
            enterMode(-1);
            game.showMessage("NPC等级不足,没有可出售物品");
            ScreenManager.removeScreenNamed("tFetch");
            ScreenManager.removeScreenNamed("tSkill");
            ScreenManager.removeScreenNamed("tItem");
            return;
          }
          if (player.sprite.getBits((byte)1) == 3)
            player.openMenu(-4);
          else
            player.openMenu(-5);
          // Drops the skill-shop class picker so paintSubMode and handleStateKey show the goods
          // list.
          subMenu = null;
          break;
        }
      // Upgradeable skills for mode 2: each is added to fallbackSource, which enterSubMode(2)
      // created; none ends mode 2 with a message.
      case 3:
        {
          int count;
          if ((count = input.readInt()) == 0) {
            game.showMessage("您的技能≮Cf60c27无法进行升级≯C或技能没有达到≮Cf60c27升级要求≯C");
            player.fallbackSource = null;
            levelValue = -1;
            return;
          }
          for (int m = 0; m < count; m++)
            player.fallbackSource.addItem(new Skill(input), 0, false, 0);
          break dispatch;
        }
      // Upgrade done: the fee is paid, the skill sent as the request argument updates the player,
      // and enterSubMode(2) asks for the list again so the costs are current.
      case 4:
        {
          int fee = input.readInt();
          game.player.state.bag.addMoney(-fee);
          game.player.state.updateStatus((Skill)response.args[0]);
          enterSubMode(2);
          game.showMessage("升级成功，花费" + fee);
          break dispatch;
        }
      // Restore done: the fee is paid and attributes 4 and 5 are copied into 2 and 3, the same
      // pairs handleCommand compares to decide that no restore is needed.
      case 5:
        {
          int fee = input.readInt();
          Unit role;
          (role = game.player.getInventory()).bag.addMoney(-fee);
          int firstLimit = role.getAttribute(4);
          int firstIndex = 2;
          Role firstView = (Role)role;
          role.attributes[firstIndex] = firstLimit;
          int secondLimit = role.getAttribute(5);
          int secondIndex = 3;
          Role secondView = (Role)role;
          role.attributes[secondIndex] = secondLimit;
          if (fee != 0) {
            game.addChatMessage(1, 6, null, "恢复花费" + fee);
            break dispatch;
          }
          game.addChatMessage(1, 6, null, "免费恢复");
          break dispatch;
        }
      // Bind point saved: the map name and the anchor x, y come from the arguments handleCommand
      // attached to the request.
      case 6:
        {
          game.player.bindMapName = (String)response.args[0];
          int[] point = (int[])response.args[1];
          game.player.bindMapX = point[0];
          game.player.bindMapY = point[1];
          game.showMessage("复活和回城点已经修改成功");
          break dispatch;
        }
      default:
        break;
      }
      return;
    case 10:
      switch (command) {
      case -11:
        setTradeState(0);
        return;
      // Partner's offer: an inventory, then a horse id (-1 for none) followed by the horse.
      // Anything beyond the two partner rows is not shown; with 1 equipment and 3 props, the rows
      // hold the equipment and the first prop. If the own offer is already locked the trade moves
      // to state 2.
      case -8:
        {
          bagB = new ItemInventory(input);
          int horseId;
          if ((horseId = input.readInt()) != -1) {
            exchangeItem = new Horse(horseId, input);
          }
          else {
            exchangeItem = null;
          }
          // gather the partner's offer from all three lists into one array
          int slot = 0;
          braceletList = new SlotState[slotCount - 1];
          int k = 0;
          int size = bagB.equipments.size();
          while (k < size && slot < braceletList.length) {
            braceletList[slot] = (SlotState)bagB.equipments.elementAt(k);
            k++;
            slot++;
          }
          int m = 0;
          int size1 = bagB.props.size();
          while (m < size1 && slot < braceletList.length) {
            braceletList[slot] = (SlotState)bagB.props.elementAt(m);
            m++;
            slot++;
          }
          int n = 0;
          int size2 = bagB.skills.size();
          while (n < size2 && slot < braceletList.length) {
            braceletList[slot] = (SlotState)bagB.skills.elementAt(n);
            n++;
            slot++;
          }
          if (pendingRefresh) {
            setTradeState(2);
          }
          bagLoaded = true;
          return;
        }
      // Purchase done; args[0] is the SlotState buyItem attached, with the bought quantity in
      // index. A skill costs goldPrice times quantity when priceType is 2 and count times quantity
      // otherwise, and the player is then asked whether to learn it at once.
      case 1:
        {
          SlotState bought;
          if ((bought = (SlotState)response.args[0]).getItem() instanceof Skill) {
            if (((Skill)bought.getItem()).priceType == 2)
              game.player.state.bag.addMoney(-((Skill)bought.getItem()).goldPrice * bought.index);
            else {
              game.player.state.bag.addMoney(-bought.getItem().count * bought.index);
            }
            game.player.state.bag.addItem(bought.getItem(), bought.index, bought.enabled, 0);

            InfoCard dialog;
            (dialog = new InfoCard("你是否直接学习这个技能")).setAction(4, "sendPt(true,6,3," + bought.getItem().id + ")");

            dialog.setBackAction(25, "!back");
            dialog.put("listener", GuildScreen.getInstance());

            MainCanvas.showAlert(dialog);
          }
          else {
            // For other goods the reply names the payment: 2 takes barCount gold bars (at most
            // what the bag holds), 1 takes nothing here, anything else takes the item's count
            // times the quantity in money, e.g. 50 times 3 is 150.
            int payType = input.readInt();
            int barCount = input.readInt();
            int extra = input.readInt();

            if (payType == 2) {
              game.player.state.bag.addItem(bought.getItem(), bought.index, bought.enabled, extra);

              SlotState bars;
              if ((bars = game.player.getInventory().bag.findByName("金条", 1, 0)) != null) {
                if (bars.index < barCount)
                  game.player.getInventory().bag.addItem(bars.getItem(), -bars.index, bars.enabled, bars.count);
                else
                  game.player.getInventory().bag.addItem(bars.getItem(), -barCount, bars.enabled, bars.count);
              }
            }
            else if (payType == 1) {
              game.player.state.bag.addItem(bought.getItem(), bought.index, bought.enabled, extra);
            }
            else {
              game.player.state.bag.addMoney(-bought.getItem().count * bought.index);

              game.player.state.bag.addItem(bought.getItem(), bought.index, bought.enabled, extra);
            }
          }

          // From the buy-back list (-7): the bought units leave the NPC's sold-items inventory and
          // the list reopens.
          if (player.mode == -7) {
            ((Bag) player.state).link.addItem(bought.getItem(), -bought.index, bought.enabled, bought.count);
            player.openMenu(-7);
          }

          game.resetInput();
          game.setInputLabel("数量:");
          // For buy-back the quantity box is reset to the remaining stack, capped at 99.
          if ((entries != null) && (entries[menu.selected].equals("购回")) && (player.getSelected() != null)) {
            int count = player.getSelected().index;
            game.inputValue = (count > 99 ? 99 : count);
            game.inputMax = count;
          }
          else {
            game.inputValue = 1;
          }
          // A card with height 3 goes to the mount page, so its message differs.
          if ((bought.getItem() instanceof Card) && (((Card) bought.getItem()).height == 3)) {
            game.showMessage("购买成功，请在骑宠栏内查看此骑宠");
            return;
          }
          game.showMessage("购买成功，请在道具栏内查看此物品");
          return;
        }
      // Sale done; args hold the item, the quantity and the enabled flag. The money gained is the
      // per-unit price read from the reply times the quantity (10 times 4 adds 40), and the units
      // go into the NPC's buy-back inventory (link), made on the first sale.
      case 2:
        {
          Sprite2 item = (Sprite2)response.args[0];
          int count = (Integer)response.args[1];
          int price = input.readInt();
          game.player.state.bag.addItem(item, -count, ((Integer)response.args[2]).intValue() == 1, 0);

          game.player.state.bag.addMoney(price * count);
          if (((Bag) player.state).link == null) {
            ((Bag) player.state).link = new ItemInventory();
          }
          ((Bag) player.state).link.addItem(item, count, ((Integer)response.args[2]).intValue() == 1, 0);

          game.resetInput();
          game.setInputLabel("数量:");
          if (game.player.getSelected() != null) {
            int remaining = game.player.getSelected().index;
            game.inputValue = (remaining > 99 ? 99 : remaining);
            game.inputMax = remaining;
          }
          // Reopens the player's bag list so the sold stack's new size shows.
          Npc.firstOpen = false;
          game.player.openMenu(-1);
          game.showMessage("卖出成功");
          return;
        }
      // Own lock accepted: state 2 if the partner's offer is already in, else state 1 to wait; the
      // cursor returns to row 0.
      case 8:
        if (bagLoaded)
          setTradeState(2);
        else
          setTradeState(1);
        braceletIndex = 0;
        return;
      // Own final confirm accepted: wait for the partner in state 3.
      case 9:
        setTradeState(3);
        break;
      // Trade finished: the own offer leaves the bag and the partner's arrives; the own horse
      // leaves its stable slot and the current horse is refreshed, the partner's horse is placed
      // at 0, 0 and added, and the trade screen closes.
      case 10:
        {
          ((GameFrameCanvas)game).setMenuCommands(new int[] { 2, 30 });
          ItemInventory.subtractAll(game.player.getInventory().bag, bagA);
          ItemInventory.addAll(game.player.getInventory().bag, bagB);
          if (leftPet != null) {
            GuildScreen.clearSlotById(game.player, leftPet.horseId);
            GuildScreen.getInstance().setHorse(game.player.getInventory().getItem(game.player.getInventory().curHorseId));
          }

          if (exchangeItem != null) {
            exchangeItem.x = 0;
            exchangeItem.y = 0;
            GuildScreen.addHorseToSlot(game.player, exchangeItem);
          }

          ScreenManager.removeScreenNamed("tPlayer");
          game.showMessage("交易成功");
          return;
        }
      case 11:
        setTradeState(0);
        return;
      default:
        break;
      }
      break;
    case 15:
      switch (command) {
      case 2:
        break dispatch;
      // Soul swap done: the new equipment is added (a flag of 1 sets enabled) and the soul level
      // sent in the request is taken from the player's rank.
      case 3:
        {
          game.player.getInventory().bag.addItem(new Equipment(input), 1, input.readInt() == 1, 0);
          game.refresh();
          game.showMessage("交易成功");
          game.player.getInventory().rank -= soulLevel;
          break;
        }
      default:
        break;
      }
      return;
    case 16:
      switch (command) {
      // Listing done: each filled slot gives up its listed quantity (flagTable[m][0]), the horse
      // leaves the stable and its panel is dropped, the fee read from the reply is paid and the
      // view returns to the consignment menu.
      case 1:
        {
          for (int m = 0; m < slotItems.length; m++) {
            if (slotItems[m] != null) {
              game.player.getInventory().bag.addItem(slotItems[m].getItem(), -flagTable[m][0], slotItems[m].enabled, slotItems[m].count);
            }
          }
          if (pendingSubItem != null) {
            GuildScreen.clearSlotById(game.player, pendingSubItem.horseId);
            GuildScreen.getInstance().setHorse(game.player.getInventory().getItem(game.player.getInventory().curHorseId));
            pendingSubItem = null;
            detailView.bodyText = null;
          }
          int fee = input.readInt();
          setMode(-1);
          game.showMessage("寄售手续费：" + fee);
          game.player.getInventory().bag.addMoney(-fee);
          break dispatch;
        }
      // A page of listings (16/2 search, 16/4 own listings). The reply starts with an int that
      // times 5 becomes firstIndex, then the page count and the row count; zero rows ends the view
      // with a message chosen by the selected menu entry.
      case 2:
      case 4:
        {
          slots = null;
          extraGoods = null;
          levelTable = null;
          int firstIndex = input.readInt() * 5;
          pageCount = input.readInt();
          int total;
          if ((total = input.readInt()) == 0) {
            if (entries[modeState].equals(consignmentLabels[1])) {
              game.showMessage("无该类物品寄售");
            }
            else if (entries[modeState].equals(consignmentLabels[2])) {
              game.showMessage("您没有寄售任何物品，如果您有想出售的物品，请在≮C1fccd7寄售商品≯C中进行物品寄售");
            }
            setMode(-1);
            return;
          }

          Vector goods = new Vector();
          Vector horses = new Vector();

          levelTable = new int[total][3];
          levelTable = new int[total][4];
          int[][] itemRows = new int[total][3];
          int itemRowCount = 0;
          int[][] horseRows = new int[total][3];
          int horseRowCount = 0;
          // Each row holds the entry id, kind and item id, then a name; kinds 0, 1 and 2 reuse the
          // item from the player's bag when the id is found, and the name is read anyway so the
          // stream stays aligned. Kind 8 is a horse.
          for (int row = 0; row < total; row++) {
            int entryId = input.readInt();
            int kind = input.readInt();
            int itemId = input.readInt();
            Sprite2 item = null;
            Horse horse = null;
            switch (kind) {
            case 0:
              {
                SlotState owned;
                if ((owned = game.player.getInventory().bag.findById(itemId, 0, 0)) != null) {
                  input.readUTF();
                  item = owned.getItem();
                  break;
                }
                item = new Equipment(itemId, input.readUTF());
                break;
              }
            case 1:
              {
                SlotState owned;
                if ((owned = game.player.getInventory().bag.findById(itemId, 1, 0)) != null) {
                  input.readUTF();
                  item = owned.getItem();
                  break;
                }
                item = new Card(itemId, input.readUTF());
                break;
              }
            case 2:
              {
                SlotState owned;
                if ((owned = game.player.getInventory().bag.findById(itemId, 2, 0)) != null) {
                  input.readUTF();
                  item = owned.getItem();
                  break;
                }
                item = new Skill(itemId, input.readUTF());
                break;
              }
            case 8:
              horse = new Horse(itemId, input.readUTF());
              break;
            default:
              break;
            }
            // Horse rows skip one int and keep the next two; goods rows read the quantity into the
            // SlotState and then the same two ints, price and currency.
            if (kind == 8) {
              horses.addElement(horse);
              input.readInt();

              horseRows[(horseRowCount++)] = new int[] { entryId, kind, input.readInt(), input.readInt() };
            }
            else {
              goods.addElement(new SlotState(item, input.readInt(), false, 0));

              itemRows[(itemRowCount++)] = new int[] { entryId, kind, input.readInt(), input.readInt() };
            }
          }

          // item rows come first, horse rows after them
          System.arraycopy(itemRows, 0, levelTable, 0, itemRowCount);
          System.arraycopy(horseRows, 0, levelTable, itemRowCount, horseRowCount);
          // selectedIndex becomes the number of goods rows and extraGoodsCount the number of horse
          // rows.
          if (horses.size() >= 0) {
            extraGoods = new Horse[horses.size()];
            for (int row = 0; row < extraGoods.length; row++) {
              extraGoods[row] = ((Horse)horses.elementAt(row));
            }
            extraGoodsCount = extraGoods.length;
          }
          else {
            extraGoodsCount = 0;
          }
          if (goods.size() >= 0) {
            slots = new SlotState[goods.size()];
            for (int row = 0; row < slots.length; row++) {
              slots[row] = ((SlotState)goods.elementAt(row));
            }
            selectedIndex = slots.length;
          }
          else {
            selectedIndex = 0;
          }

          // place the selection on the requested entry and align the page of five around it
          if (pageIndex3 == 1) {
            // With a first value of 1, firstIndex is 5: the cursor goes to row 4, firstDisplay
            // starts at 5, drops to 0 because 4 - 5 is negative, and stays there, so the fifth row
            // is selected on the first screen.
            pageIndex3 = firstIndex;
            currentDisplay = pageIndex3 - 1;
            firstDisplay = (pageIndex3 % 5 == 0 ? pageIndex3 / 5 * 5 : (pageIndex3 / 5 + 1) * 5);

            if (currentDisplay - firstDisplay < 0)
              firstDisplay -= 5;
            if ((currentDisplay - (5 + firstDisplay) >= 0) && (pageIndex3 - firstDisplay - 5 > 0))
              firstDisplay += 5;
            pageIndex3 = 0;
            break dispatch;
          }
          break;
        }
      // Purchase done. For goods the item is decoded with the class of the listed entry and added
      // in the typed quantity, and price times quantity is paid; for a horse (gemCount 8) it joins
      // the stable and one price is paid. The page is then requested again from row 0.
      case 3:
        if (gemCount != 8) {
          Sprite2 item;
          if ((item = slots[currentDisplay].getItem()) instanceof Equipment) {
            item = new Equipment(input);
          }
          else if (item instanceof Card) {
            item = new Card(input);
          }
          else if (item instanceof Skill) {
            item = new Skill(input);
          }

          game.player.getInventory().bag.addItem(item, game.inputValue, false, slots[currentDisplay].count);

          game.player.getInventory().bag.addMoney(-levelTable[currentDisplay][2] * game.inputValue);
        }
        else
        {
          Horse horse = new Horse(input);
          GuildScreen.addHorseToSlot(game.player, horse);

          game.player.getInventory().bag.addMoney(-levelTable[currentDisplay][2]);
        }

        currentDisplay = 0;
        firstDisplay = 0;
        requestListPage();
        game.refresh();
        break dispatch;
      // Listing cancelled: goods go back to the bag with their listed quantity, a horse goes back
      // to the stable, and the own listings are reloaded.
      case 5:
        {
          game.showMessage("成功取消寄售");
          if (gemCount != 8) {
            Sprite2 item;
            if ((item = slots[currentDisplay].getItem()) instanceof Equipment) {
              item = new Equipment(input);
            }
            else if (item instanceof Card) {
              item = new Card(input);
            }
            else if (item instanceof Skill) {
              item = new Skill(input);
            }

            game.player.getInventory().bag.addItem(item, slots[currentDisplay].index, false, slots[currentDisplay].count);

            actionMenu = null;
            resetAndRequestList();
            break dispatch;
          }
          GuildScreen.addHorseToSlot(game.player, new Horse(input));

          actionMenu = null;
          resetAndRequestList();
          break dispatch;
        }
      // Sale details, read in this order and drawn by drawSubItem.
      case 6:
        gemName = input.readUTF();
        gemLevel = input.readInt();
        gemSlot = input.readInt();
        startTime = input.readLong();
        endTime = input.readLong();
        ownerTitle = input.readUTF();
        saleDetailShown = true;
        break;
      default:
        break;
      }
      return;
    case 17:
      switch (command) {
      // Element upgrade done: costArray[0] elements are used up, and the upgrade stone when slot 2
      // holds gemToolNames[1]; the protection stone in slot 1 stays. The new item is added with
      // the enabled flag that follows it, then the fee after that is paid.
      case 11:
        {
          game.player.getInventory().bag.addItem(slotItems[0].getItem(), -costArray[0], slotItems[0].enabled, slotItems[0].count);
          if (slotItems[2] != null && slotItems[2].getItem().name.equals(GameDataTables.gemToolNames[1])) {
            game.player.getInventory().bag.addItem(slotItems[2].getItem(), -1, slotItems[2].enabled, slotItems[2].count);
          }
          Sprite2 result = new Equipment(input);
          game.player.getInventory().bag.addItem(result, 1, input.readInt() == 1, 0);
          enterState(-1);
          ShopScreen screen = this;
          cursorIcon = null;
          game.showMessage("升级成功\n您得到" + result.name);
          game.player.state.bag.addMoney(-input.readInt());
          break dispatch;
        }
      // Decompose (.宝) done: the selected equipment goes, the fee is paid and the resulting
      // equipment is added with the old item's enabled flag.
      case 21:
        {
          SlotState selected = game.player.getSelected();

          game.player.getInventory().bag.addItem(selected.getItem(), -1, selected.enabled, selected.count);

          game.player.state.bag.addMoney(-input.readInt());

          Sprite2 result = new Equipment(input);
          game.player.getInventory().bag.addItem(result, 1, selected.enabled, 0);

          enterState(-1);
          game.showMessage("分解装备成功\n您得到" + result.name);
          break dispatch;
        }
      // Forge recipes: each product is followed by its materials as name and count. Each product
      // gets the text "所需物品:" and then "name count 个," per material, e.g. "铁3 个,", and the list
      // becomes the NPC's bag so list -3 shows it; awaitingConfirm makes onKey2 treat the next
      // confirm as choosing a product.
      case 22:
        {
          int recipeCount = input.readInt();
          int start = 0;
          Object previous = null;
          recipeTable = new Hashtable();
          Object current = null;
          this.craftList = new ItemInventory();
          Object last = null;
          for (int row = 0; row < recipeCount; row++) {
            Equipment product = new Equipment(input);
            int partCount;
            String[][] parts = new String[partCount = input.readInt()][2];

            for (int m = 0; m < partCount; m++) {
              parts[m][0] = input.readUTF();
              parts[m][1] = Integer.toString(input.readInt());
            }
            recipeTable.put(product.name, parts);
            for (int m = 0; m < partCount; m++) {
              if (m == 0) {
                product.appendText("所需物品:");
              }
              product.appendText(parts[m][0].concat(parts[m][1]).concat(" 个,"));
            }

            this.craftList.addItem(product, 1, false, 0);
          }
          Unit state = player.state;
          ItemInventory craftList = this.craftList;
          Unit stateCopy = state;
          state.bag = craftList;
          player.openMenu(-3);
          awaitingConfirm = true;
          break dispatch;
        }
      // Forge done: each material of the chosen recipe that is found in the bag under its name is
      // reduced by the recipe count, and the product is added.
      case 23:
        {
          selectedName = ((Equipment)player.getSelected().getItem()).name;
          String[][] parts = (String[][])recipeTable.get(selectedName);
          for (int m = 0; m < parts.length; m++) {
            SlotState owned;
            if ((owned = game.player.getInventory().bag.findByName(parts[m][0], 1, player.getSelected().count)) != null) {
              game.player.getInventory().bag.addItem(owned.getItem(), -Integer.parseInt(parts[m][1]), owned.enabled, owned.count);
            }
          }
          Sprite2 result = new Equipment(input);
          game.player.getInventory().bag.addItem(result, 1, false, 0);
          enterState(-1);
          game.showMessage("锻造成功\n您得到" + result.name);
          break dispatch;
        }
      // Decompose (.材) done: the selected equipment goes, the fee is paid and the resulting card
      // is added in the count the reply gives.
      case 25:
        {
          SlotState selected = game.player.getSelected();

          game.player.getInventory().bag.addItem(selected.getItem(), -1, selected.enabled, selected.count);

          int fee = input.readInt();
          game.player.state.bag.addMoney(-fee);

          Sprite2 result = new Card(input);
          int resultCount = input.readInt();
          game.player.getInventory().bag.addItem(result, resultCount, false, 0);

          enterState(-1);
          game.showMessage("分解成功\n您得到" + result.name + resultCount + "个" + ",失去" + fee + "金币");
          break;
        }
      // Refine result: -2 removes the equipment from the bag; -1 and 0 replace it with the refined
      // equipment, keeping its enabled flag; 1 and 2 come with a question text, and the dialog
      // resends 17/28 with the same slots and that value as the mode, where buildRefineRequest
      // sends 0.
      case 28:
        {
          int result;
          switch (result = input.readInt()) {
          case -2:
            {
              if (slotItems[0] != null) {
                game.player.getInventory().bag.addItem(slotItems[0].getItem(), -1, slotItems[0].enabled, slotItems[0].count);
              }
              enterState(-1);
              ShopScreen screen = this;
              cursorIcon = null;
              return;
            }
          case -1:
          case 0:
            {
              Equipment refined = new Equipment(input);
              game.player.getInventory().bag.addItem(slotItems[0].getItem(), -1, slotItems[0].enabled, slotItems[0].count);
              // the stone and the charms in the other slots are used up
              for (int m = 1; m < slotItems.length; m++) {
                if (slotItems[m] != null) {
                  game.player.getInventory().bag.addItem(slotItems[m].getItem(), -1, slotItems[m].enabled, slotItems[m].count);
                }
              }

              game.player.getInventory().bag.addItem(refined, 1, slotItems[0].enabled, 0);

              enterState(-1);
              ShopScreen screen = this;
              cursorIcon = null;
              return;
            }
          case 1:
          case 2:
            {
              String text = input.readUTF();
              InfoCard dialog = new InfoCard(text);

              // The argument list repeats the buildRefineRequest layout: NPC name, mode, equipment
              // id and enabled flag, stone id, then the three optional slots with 0 for each empty
              // one.
              int mode = result;
              ShopScreen screen = this;
              Object[] args;
              (args = new Object[8])[0] = player.name;
              args[1] = new Integer(mode);
              Object[] built;
              if (screen.slotItems[0] != null)
              {
                args[2] = new Integer(screen.slotItems[0].getItem().id);
                args[3] = new Integer(screen.slotItems[0].enabled ? 1 : 0);
                if (screen.slotItems[1] != null)
                {
                  args[4] = new Integer(screen.slotItems[1].getItem().id);
                  if (screen.slotItems[2] != null)
                    args[5] = new Integer(screen.slotItems[2].getItem().id);
                  else {
                    args[5] = new Integer(0);
                  }
                  if (screen.slotItems[3] != null)
                    args[6] = new Integer(screen.slotItems[3].getItem().id);
                  else {
                    args[6] = new Integer(0);
                  }
                  if (screen.slotItems[4] != null)
                    args[7] = new Integer(screen.slotItems[4].getItem().id);
                  else
                    args[7] = new Integer(0);
                  built = args;
                }
                else {
                  screen.game.showMessage("请选择精炼石！");
                  built = null;
                }
              }
              else {
                screen.game.showMessage("请选择装备！");
                built = null;
              }
              Object[] request = built;
              if (built == null) {
                return;
              }
              dialog.setAction(1, ScreenManager.buildSendPt(true, 17, 28, request));
              dialog.setBackAction(24, "!back");
              dialog.put("listener", this);
              MainCanvas.showAlert(dialog);
              break;
            }
          default:
            break;
          }
          break dispatch;
        }
      default:
        break;
      }
      return;
    case 21:
      switch (response.category) {
      // Guild created: the fee is paid and the name confirm sent (args[0]) becomes the player's
      // faction.
      case 1:
        {
          mainCanvas = null;
          game.player.getInventory().bag.money -= response.payload.input.readInt();

          game.player.getInventory().faction = response.args[0].toString();

          ScreenManager.removeScreenNamed("tFaction");
          game.showMessage("创建帮派成功!");
          menu = null;
          break dispatch;
        }
      // Purchase records, one line each with name, time, item and count. The page count rounds the
      // line count up by pageLines: with 8 lines a page, 20 lines give 3 pages and fewer than 8
      // give 1.
      case 15:
        {
          int recordCount;
          if ((recordCount = input.readInt()) == 0) {
            game.showMessage("在您输入的时间内≮Cfb8cff无道具购买记录≯C，请您重新输入");
            break dispatch;
          }
          StringBuffer buffer = new StringBuffer();
          for (int m = 0; m < recordCount; m++) {
            buffer.append("  名字:").append(input.readUTF()).append("  时间:").append(input.readUTF()).append("  道具名:").append(input.readUTF()).append("  数量:").append(String.valueOf(input.readInt())).append("\n");
          }

          // The text box is exactly pageLines lines high, so a scroll of pageLines * lineHeight
          // shows the next page.
          helpBox = new RichTextView(buffer.toString(), MainMIDlet.font, 190, 200 - (MainMIDlet.lineHeight << 1));

          helpBox.setAlign(3);
          helpBox.setPosition(120, 170);
          helpBox.setColor(16774102);
          if (backdrop == null) {
            backdrop = PixelImage.create(240, 300, 1711276032);
          }
          helpBox.setScrollable(true);

          resultPage = 1;
          pageLines = ((200 - (MainMIDlet.lineHeight << 1)) / MainMIDlet.lineHeight);

          int lines = helpBox.totalHeight / MainMIDlet.lineHeight;
          dayValue = (lines < pageLines ? 1 : lines % pageLines == 0 ? lines / pageLines : lines / pageLines + 1);

          ((GameFrameCanvas)game).setMenuCommands(new int[] { 0, 24 });
          break;
        }
      // Guild information: level, contribution and leader, then either the top-level note (a count
      // of -1) or the money, the contribution and that many item needs for the next level, the
      // last ending the line.
      case 16:
        {
          StringBuffer buffer;
          (buffer = new StringBuffer()).append("帮派等级：").append(input.readInt()).append("\n").append("帮派贡献: ").append(input.readInt()).append("\n").append("帮主：").append(input.readUTF()).append("\n");
          int needCount;
          if ((needCount = input.readInt()) == -1)
            buffer.append("当前为最高等级");
          else {
            buffer.append("下一级需要:").append("金钱  ").append(input.readInt()).append(",").append("\n").append("帮贡 ").append(input.readInt()).append(",");
            for (int m = 0; m < needCount; m++) {
              if (m == needCount - 1)
                buffer.append(input.readUTF()).append(input.readInt()).append("个").append("\n");
              else {
                buffer.append(input.readUTF()).append(input.readInt()).append("个");
              }
            }
          }
          setState(-1);
          game.showMessage(buffer.toString());
          break dispatch;
        }
      default:
        break;
      }
      return;
    // Full horse for the row under the cursor; its sprite and info panel replace the current ones.
    case 28:
      switch (command) {
      case 9:
        if (detailView == null) {
          detailView = GuildScreen.getInstance();
        }

        // horses are listed after the items, so the horse index is offset by the item count
        extraGoods[(currentDisplay - this.selectedIndex)] = new Horse(input);
        petDetail = GuildScreen.createHorseSprite(extraGoods[(currentDisplay - this.selectedIndex)]);
        petDetail.mode = (extraGoods[(currentDisplay - this.selectedIndex)].type == 0 ? (byte)0 : (byte)1);

        detailView.bodyText = extraGoods[(currentDisplay - this.selectedIndex)].buildInfoPanel(136, 37, 91, 115);
        break;
      default:
        break;
      }
      return;
    default:
      break;
    }
  }

// 该类为游戏店铺界面类，可进行物品买卖、购回、购买与升级技能等操作。

    // 为可见的菜单行在左侧绘制附加图标
    private void drawVisibleRows(Graphics graphics, int x, int y, int start, int count) {
        // Walks the visible rows from the menu's scroll offset and draws the Npc.scriptFiles icon
        // of each row whose level is 0 or more at x + 10; built-in rows (-1) get none, and the
        // loop stops at the last entry.
        for (int row = 0; row < count && start + row <= this.levels.length - 1; ++row) {
            if (this.levels[start + row] >= 0) {
                Npc.scriptFiles[this.levels[start + row]].drawAt(graphics, x + 10, y + ScrollList.rowGap(this.levels.length) + MainMIDlet.lineHeight + row * MainMIDlet.lineHeight - 8);
            }
        }
    }

    
    /**
     * Opens an item-shop mode from a menu index: 0 buys from the NPC, requesting its goods (8/2)
     * when its bag is empty, 1 sells from the player's bag, 2 buys back what was sold to this NPC.
     * Higher indexes are script rows, checked for level and reputation before dispatchTalk; errors
     * are rethrown unchecked.
     */
    public final void enterMode(int mode) {
        try {
            this.menuLevel = mode;
            switch (this.menuLevel) {
                case -1: {
                    this.game.stopInput();
                    break;
                }
                case 0: {
                    if (!player.state.bag.isEmpty()) {
                        player.openMenu(-5);
                    } else {
                        DataBuffer buf = new DataBuffer();
                        buf.output.writeUTF(player.name);
                        // The reply (onMessage 8/2) installs the goods and opens the list.
                        Command2 cmd = new Command2((byte) 8, (byte) 2, this.game.player.id, 0, buf);
                        cmd.listener = this;
                        ((GameFrameCanvas)game).wapConnection.send(cmd);
                    }
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    this.game.inputValue = 1;
                    break;
                }
                case 1: {
                    // Selling needs at least one equipment, prop or skill; otherwise the mode
                    // stays -1.
                    if (this.game.player.getData().bag.equipments.size() == 0 && this.game.player.getData().bag.props.size() == 0 && this.game.player.getData().bag.skills.size() == 0) {
                        this.game.showMessage("您没有可使用的物品，物品可通过≮Cfb8cff打败怪物≯C随机获得，在≮Cfb8cff杂货NPC≯C处购买或去≮Cfb8cff菜单中商城≯C购买高级道具");
                        this.menuLevel = -1;
                        return;
                    }
                    this.game.player.openMenu(-1);
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    // The quantity starts at the whole stack, capped at 99: a stack of 150 starts
                    // at 99 with a maximum of 150.
                    int count = this.game.player.getSelected().index;
                    this.game.inputValue = count > 99 ? 99 : count;
                    this.game.inputMax = count;
                    break;
                }
                case 2: {
                    // Buy-back needs a non-empty sold-items inventory (link).
                    if (!(((Bag) ShopScreen.player.state).link == null || ((Bag) ShopScreen.player.state).link.isEmpty())) ShopScreen.player.openMenu(-7);
                    else {
                        this.game.showMessage("您无购回物品≮Cfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）≯C");
                        this.menuLevel = -1;
                        return;
                    }
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    if (ShopScreen.player.getSelected() == null) {
                        this.game.showMessage("您无购回物品≮Cfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）≯C");
                        this.game.setInputVisible(false);
                    } else {
                        int count = ShopScreen.player.getSelected().index;
                        this.game.inputValue = count > 99 ? 99 : count;
                        this.game.inputMax = count;
                    }
                    this.game.setInputLayout(120, 160, 99 );
                    break;
                }
                default: {
                    if (this.levels[this.menu.selected] == 0) {
                        this.game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C" + this.requiredLevels[this.menu.selected] + "级，赶紧去升级吧");
                        this.menuLevel = -1;
                        return;
                    }

                    else if (this.levels[this.menu.selected] == 1) {
                        this.game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" + this.requiredReputations[this.menu.selected]);
                        this.menuLevel = -1;
                        return;
                    }
                    
                    dispatchTalk(this.menu.selected);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    
    /**
     * Opening the shop empties the NPC's goods lists, so the first buy reloads them with 8/2.
     */
    public final void initialize() {
        this.menuLevel = -1;
        if (player.state != null && !player.state.bag.isEmpty()) {
            if (player.state.bag.equipments.size() > 0) {
                player.state.bag.equipments.removeAllElements();
            }
            if (player.state.bag.skills.size() > 0) {
                player.state.bag.skills.removeAllElements();
            }
            if (player.state.bag.props.size() > 0) {
                player.state.bag.props.removeAllElements();
            }
        }
        this.setOptions(buyLabels);
        if (this.entries != null) {
            this.menu = new ScrollList(this.entries);
        }
        if (player.state == null) {
            player.state = new Bag(player.name);
        }
    }

    
    public final void exit() {
        this.game.stopInput();
        this.release();
    }

    
    /**
     * Draws the current shop mode. In mode 0 the price shown depends on the goods: a card with
     * height 5 shows the guild contribution text, a card with height 4 and equipment with slot 2
     * use faceImages[20], anything else faceImages[23] with the item's count; the player's money
     * is drawn except for height-5 cards.
     */
    public final void paintMode(Graphics graphics) {
        if (this.menu == null) {
            return;
        }
        switch (this.menuLevel) {
            case -1: {
                this.menu.paint(graphics);
                drawVisibleRows(graphics, this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
                break;
            }
            case 0: {
                if (player.state.bag.isEmpty()) {
                    return;
                }
                player.drawMessage(graphics, "买");
                if (player.getSelected() != null) {
                    if (player.getSelected().getOwner() instanceof Card && ((Card) player.getSelected().getOwner()).height == 5) {
                        graphics.setColor(5251593);
                        graphics.drawString("个人帮贡:" + ((Card) player.getSelected().getOwner()).defense, 90, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, 20);
                    } else if (player.getSelected().getOwner() instanceof Card && ((Card) player.getSelected().getOwner()).height == 4) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[20], ((Card) player.getSelected().getOwner()).defense, 0);
                    } else if (player.getSelected().getOwner() instanceof Equipment && ((Equipment) player.getSelected().getOwner()).slot == 2) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[20], ((Equipment) player.getSelected().getOwner()).count, 0);
                    } else {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     player.getSelected().getOwner().count, 0);
                    }
                    // The input box sits at x 120, or just left of it when listEmpty is not 0.
                    this.game.setInputLayout(player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                    this.game.drawInput(graphics);
                }
                if (player.getSelected().getOwner() instanceof Card && ((Card) player.getSelected().getOwner()).height != 5 || !(player.getSelected().getOwner() instanceof Card)) {
                    MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0); }
                break;
            }
            case 1: {
                if (this.entries[this.menu.selected].equals(buyLabels[1])) {
                    this.game.player.drawMessage(graphics, "卖");
                   
                    MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0);
                    if (this.game.player.getSelected() != null) {
                        // The sell value shown is a quarter of the item's count: 100 shows 25.
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.game.player.getSelected().getOwner().count / 4, 0);
                        this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                        this.game.drawInput(graphics);
                    }
                }
                break;
            }
            case 2: {
                player.drawMessage(graphics, "购回");
                if (player.getSelected() != null) {
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], player.getSelected().getOwner().count, 0);
                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                    this.game.drawInput(graphics);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0);
                break;
            }
        }
    }

    
    /**
     * Keys for the item shop: in the menu, 8192, 256 and 8388608 open the selected mode and 16384
     * returns false so the screen closes; in a mode, 8192 buys or sells, 16384 goes back to the
     * menu and other keys move the list and edit the quantity.
     */
    public final boolean handleKey(int key) {
        switch (this.menuLevel) {
            case -1: {
                switch (key) {
                    case 8192: 
                    case 256: 
                    case 8388608: {
                        this.enterMode(this.menu.selected);
                        break;
                    }
                    case 16384: {
                        return false;
                    }
                    default: {
                        this.menu.handleKey(key);
                    }
                }
                break;
            }
            case 0: {
                switch (key) {
                    case 8192: {
                        if (player.getSelected() == null) {
                            return true;
                        }
                        this.buyItem();
                        break;
                    }
                    case 16384: {
                        this.enterMode(-1);
                        break;
                    }
                    default: {
                        if (this.game.inputVisible) {
                            player.handleKey(key);
                            this.game.handleInputKey(key);
                            this.game.setInputLayout(player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                        }
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case 8192: {
                        this.sellItem();
                        break;
                    }
                    case 16384: {
                        this.enterMode(-1);
                        break;
                    }
                    default: {
                        if (this.game.inputVisible) {
                            this.game.player.handleKey(key);
                            this.game.handleInputKey(key);
                            switch (key) {
                                case 2: 
                                case 4: 
                                case 32: 
                                case 64: {
                                    // The arrow keys change the selected stack, so the quantity
                                    // resets to its size, capped at 99.
                                    if (this.game.player.getSelected() == null) break;
                                    int count = this.game.player.getSelected().index;
                                    this.game.inputValue = count > 99 ? 99 : count;
                                    this.game.inputMax = count;
                                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case 8192: {
                        if (player.getSelected() == null) break;
                        // Buy-back may not exceed the units sold.
                        if (this.game.inputValue > player.getSelected().index) {
                            this.game.showMessage("您不能购回比您卖的还多的数量");
                            return true;
                        }
                        this.buyItem();
                        break;
                    }
                    case 16384: {
                        this.enterMode(-1);
                        break;
                    }
                    default: {
                        if (this.game.inputVisible) {
                            player.handleKey(key);
                            this.game.handleInputKey(key);
                            switch (key) {
                                case 2: 
                                case 4: 
                                case 32: 
                                case 64: {
                                    this.game.inputValue = player.getSelected().index;
                                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    
    /**
     * Opens a skill-shop mode from a menu index: 0 shows the class picker, 1 sells, 2 asks for the
     * upgradeable skills (8/3) into a new fallbackSource, 3 buys back; higher indexes are script
     * rows.
     */
    public final void enterSubMode(int mode) throws IOException {
        this.levelValue = mode;
        switch (this.levelValue) {
            case -1: {
                ResManager.clearRegistry();
                break;
            }
            case 0: {
                this.subMenu = new ScrollList(this.classNames);
                break;
            }
            case 1: {
                if (this.game.player.getData().bag.equipments.size() == 0 && this.game.player.getData().bag.props.size() == 0 && this.game.player.getData().bag.skills.size() == 0) {
                    this.game.showMessage("您没有可使用的物品，物品可通过≮Cfb8cff打败怪物≯C随机获得，在≮Cfb8cff杂货NPC≯C处购买或去≮Cfb8cff菜单中商城≯C购买高级道具");
                    this.levelValue = -1;
                    return;
                }
                this.game.player.openMenu(-1);
                this.game.startInput();
                this.game.setInputLabel("数量:");
                int count = this.game.player.getSelected().index;
                this.game.inputValue = count > 99 ? 99 : count;
                this.game.inputMax = count;
                this.game.inputVisible = true;
                break;
            }
            case 2: {
                player.fallbackSource = new ItemInventory();
                player.openMenu(-4);
                DataBuffer buf = new DataBuffer();
                buf.output.writeUTF(player.name);
                // The 8/3 reply fills fallbackSource and leaves the list open in mode 2.
                Command2 cmd = new Command2((byte) 8, (byte) 3, this.game.player.id, 0, buf);
                cmd.listener = this;
                ((GameFrameCanvas)game).wapConnection.send(cmd);
                break;
            }
            case 3: {
                if (!(((Bag) ShopScreen.player.state).link == null || ((Bag) ShopScreen.player.state).link.isEmpty())) ShopScreen.player.openMenu(-7);
                else {
                    this.game.showMessage("您无可购回的东西");
                    this.levelValue = -1;
                    return;
                }
                this.game.startInput();
                this.game.setInputLabel("数量:");
                if (player.getSelected() != null) {
                    int count = player.getSelected().index;
                    this.game.inputValue = count > 99 ? 99 : count;
                    this.game.inputMax = count;
                }
                this.game.inputVisible = true;
                break;
            }
            default: {
                if (this.levels[this.menu.selected] == 0) {
                    this.game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C" + this.requiredLevels[this.menu.selected] + "级，赶紧去升级吧");
                    this.levelValue = -1;
                    return;
                }
                
                else if (this.levels[this.menu.selected] == 1) {
                    this.game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" + this.requiredReputations[this.menu.selected]);
                    this.levelValue = -1;
                    return;
                }

                dispatchTalk(this.menu.selected);
            }
        }
    }

    
    /**
     * Opens the skill shop in mode -1 with the four shop entries, dropping an upgrade list left
     * from a previous visit.
     */
    public final void showSubMenu() {
        this.levelValue = -1;
        if (player.fallbackSource != null) {
            player.fallbackSource = null;
        }
        this.setOptions(shopMenuLabels);
        if (this.entries != null) {
            this.menu = new ScrollList(this.entries);
        }
        if (player.state == null) {
            player.state = new Bag(player.name);
        }
    }

    
    /**
     * Closes the skill shop, clearing the resource registry and the class picker.
     */
    public final void closeSubMenu() {
        this.game.stopInput();
        ResManager.clearRegistry();
        this.subMenu = null;
        this.release();
    }

    
    /**
     * Draws the skill shop. A skill with skillType 2 shows cooldownTurns as its price and others
     * their count; mode 2 shows cooldownTurns, the value handleStateKey checks the money against.
     */
    public final void paintSubMode(Graphics graphics) {
        switch (this.levelValue) {
            case -1: {
                this.menu.paint(graphics);
                drawVisibleRows(graphics , this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
                break;
            }
            case 0: {
                if (this.subMenu != null) {
                    this.subMenu.paint(graphics);
                    return;
                }
                if (player.state.bag.isEmpty()) break;
                player.drawMessage(graphics, "买技能");
                if (player.getSelected() != null) {
                    if (((Skill) player.getSelected().getOwner()).skillType == 2) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], ((Skill) player.getSelected().getOwner()).cooldownTurns, 0);
                    } else {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     player.getSelected().getOwner().count, 0);
                    }
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0);
                break;
            }
            case 1: {
                this.game.player.drawMessage(graphics, "卖");
                if (this.game.player.getSelected() != null) {
                    if (this.game.player.getSelected().getOwner() instanceof Skill && ((Skill) this.game.player.getSelected().getOwner()).skillType == 2) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], ((Skill) this.game.player.getSelected().getOwner()).cooldownTurns / 4, 0);
                    }
                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.game.player.getSelected().getOwner().count / 4, 0);
                    this.game.drawInput(graphics);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0);
                break;
            }
            case 2: {
                player.drawMessage(graphics, "升级技能");
                if (player.getSelected() != null) {
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], ((Skill) player.getSelected().getOwner()).cooldownTurns, 0);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0);
                break;
            }
            case 3: {
                player.drawMessage(graphics, "购回");
                if (player.getSelected() != null) {
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], player.getSelected().getOwner().count, 0);
                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 167 + MainMIDlet.lineHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.lineHeight / 2 + 2, 99);
                    this.game.drawInput(graphics);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.bag.money, 0);
            }
        }
    }

/**
 * 商店系统（买、卖、技能升级、魂魄换装、对话与寄售等界面）。
 */

    /** 商店各子状态的按键处理（-1 主菜单 / 0 购买 / 1 出售 / 2 升级 / 3 购回） */
    public final boolean handleStateKey(int keyCode) {
        // In mode 0 with the class picker open, confirm sends 8/2 with the NPC name followed by
        // the class name, e.g. "甲狂战士"; once the goods arrive, confirm buys exactly one of the
        // selected skill with no quantity box. Mode 2 sends the upgrade (8/4) only when the list
        // is not empty and the money covers cooldownTurns.
        try {
            switch (levelValue) {
                case -1:
                    switch (keyCode) {
                        case 256:
                        case 8192:
                        case 8388608:
                             enterSubMode(menu.selected);
                            break;

                        case 16384:
                            return false;

                        default:
                            menu.handleKey(keyCode);
                            break;
                    }

                    break;

                case 0:
                    if (subMenu != null) {
                        switch (keyCode) {
                            case 256:
                            case 8192:
                            case 8388608:
                                 {
                                    DataBuffer packet;
                                    (packet = new DataBuffer()).output
                                            .writeUTF(new StringBuffer().append(player.name)
                                                    .append(classNames[subMenu.selected]).toString());

                                    Command2 request;
                                    (request = new Command2(
                                            (byte) 8, (byte) 2, this.game.player.id, 0, packet)
                                ).listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(request);
                                }
                                break;

                            case 16384:
                                enterSubMode(-1);
                                subMenu = null;
                                break;

                            default:
                                subMenu.handleKey(keyCode);
                                break;
                        }

                        return true;
                    }

                    switch (keyCode) {

                        case 8192:
                            if (player.state.bag.isEmpty()) {
                                return true;
                            } else {
                                Sprite2 owner =
                                        player.getSelected().getOwner();

                                // Purchase payload: goods list index, kind, enabled flag, id,
                                // quantity 1 and the count field; the attached SlotState is what
                                // the 10/1 reply charges for.
                                DataBuffer packet;
                                (packet = new DataBuffer()).output.writeInt(player.state.bag.index);
                                packet.output.writeInt(owner.getKind());
                                packet.output.writeInt(player.getSelected().enabled ? 1 : 0);
                                packet.output.writeInt(owner.id);
                                packet.output.writeInt(1);
                                packet.output.writeInt(player.getSelected().count);

                                Command2 request = new Command2(
                                        (byte) 10, (byte) 1, this.game.player.id, 0, packet);
                                request.setArgs(
                                        new Object[]{new SlotState(owner, 1,
                                                                   player.getSelected().enabled,
                                                                   player.getSelected().count)});
                                request.listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(request);
                            }

                            break;

                        case 16384:
                            returnToMain();
                            break;

                        default:
                            player.handleKey(keyCode);
                            break;
                    }

                    break;

                case 1:
                    switch (keyCode) {
                        case 8192:
                            sellItem();
                            break;

                        case 16384:
                            returnToMain();
                            break;

                        default:
                            if (game.inputVisible) {
                                game.player.handleKey(keyCode);
                                this.game.handleInputKey(keyCode);

                                switch (keyCode) {
                                    case 2:
                                    case 4:
                                    case 32:
                                    case 64:
                                        if (game.player.getSelected() != null) {
                                            int count = game.player.getSelected().index;
                                            this.game.inputValue = count > 99 ? 99 : count;
                                            this.game.inputMax = count;
                                        }

                                        break;
                                }
                            }

                            break;
                    }

                    break;

                case 2:
                    switch (keyCode) {

                        case 8192:
                            if (player.getSelected() == null) {
                                return true;
                            } else if (player.fallbackSource.isEmpty()) {
                                this.game.showMessage("您的技能≮Cf60c27无法进行升级≯C或技能没有达到≮Cf60c27升级要求≯C");
                            } else {
                                Skill skill = (Skill) player.getSelected().getOwner();
                                if (this.game.player.state.bag.money <
                                    skill.cooldownTurns) {
                                    this.game.showMessage(new StringBuffer().append("升级需要金钱").append(skill.cooldownTurns)
                                            .append(",您的≮Cf60c27金钱不足≯C，可通过≮C1fccd7完成任务或打怪≯C来获得金钱").toString());
                                } else {
                                    DataBuffer packet;
                                    (packet = new DataBuffer()).output.writeUTF(player.name);
                                    // Upgrade payload: NPC name, skill id and power; the skill
                                    // itself travels as the argument the 8/4 reply applies.
                                    packet.output.writeInt(skill.id);
                                    packet.output.writeInt(skill.power);

                                    Command2 request =
                                            new Command2((byte) 8, (byte) 4, this.game.player.id, 0,
                                                               packet);
                                    request.setArgs(
                                            new Object[]{player.getSelected().getOwner()});
                                    request.listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(request);
                                }
                            }

                            return true;

                        case 16384:
                            returnToMain();
                            break;

                        default:
                            player.handleKey(keyCode);
                            break;
                    }

                    break;

                case 3:
                    switch (keyCode) {
                        case 8192:
                            if (player.getSelected() == null) {
                                return true;
                            }

                            if (game.inputValue > player.getSelected().index) {
                                this.game.showMessage("您不能购回比您卖的还多的数量");
                                return true;
                            }

                            buyItem();
                            break;

                        case 16384:
                            returnToMain();
                            break;

                        default:
                            player.handleKey(keyCode);
                            this.game.handleInputKey(keyCode);

                            switch (keyCode) {
                                case 2:
                                case 4:
                                case 32:
                                case 64:
                                    if (game.player.getSelected() != null) {
                                        int count =
                                                game.player.getSelected().index;
                                        this.game.inputValue = count > 99 ? 99 : count;
                                        this.game.inputMax = count;
                                    }

                                    break;
                            }

                            break;
                    }

                    break;

                default:
                    break;
            }

            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 返回商店主菜单。
     */
    private void returnToMain() {
        game.stopInput();

        // Leaving the upgrade entry drops its list, so coming back asks the server again.
        if (entries[menu.selected].equals(shopMenuLabels[2])) {
            player.fallbackSource = null;
        }

        levelValue = -1;
    }

    /**
     * 魂魄换装阶段切换：0 请求魂魄装备数据，其它为任务对话选项。
     */
    private void changePhase(int index) throws IOException {
        // Phase 0 asks for the soul goods (8/2) when the NPC's bag is empty, and the reply opens
        // the list; otherwise list -6 opens at once.
        phase = index;
        switch (phase) {
            case -1:
                return;

            case 0:
                if (player.state.bag.isEmpty()) {
                    DataBuffer packet;
                    (packet = new DataBuffer()).output.writeUTF(player.name);
                    Command2 request;
                    (request = new Command2(
                            (byte) 8, (byte) 2, this.game.player.id, 0, packet)
                    ).listener = this;
                    ((GameFrameCanvas) this.game).wapConnection.send(request);
                    return;
                }

                player.openMenu(-6);
                return;

            default:
                if (levels[menu.selected] == 0) {
                    game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C"
                            + requiredLevels[menu.selected]
                            + "级，赶紧去升级吧");
                    phase = -1;
                    return;
                }

                if (levels[menu.selected] == 1) {
                    game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" +
                            requiredReputations[menu.selected]);
                    phase = -1;
                    return;
                }

                dispatchTalk(phase);
                return;
        }
    }

    /**
     * 初始化魂魄换装菜单。
     */
    public final void initSoulMenu() throws IOException {
        // Opens the soul swap on its menu, with the single swap entry and no soul level taken.
        changePhase(-1);
        soulLevel = 0;
        setOptions(soulSwapLabels);

        if (entries != null) {
            menu = new ScrollList(entries);
        }
    }

    /**
     * 清空当前 NPC 并释放界面。
     */
    public final void release2() {
        player = null;
        release();
    }

    /**
     * 魂魄换装界面绘制。
     */
    public final void drawSoulPanel(Graphics graphics) {
        // Besides drawing, phase 0 copies the level of the soul item under the cursor into
        // soulLevel, so the value sent on confirm is the one last drawn; the player's rank is
        // drawn beside it.
        switch (phase) {
            case -1:
                if (menu != null) {
                    menu.paint(graphics);
                    drawVisibleRows(graphics, menu.posX, menu.posY, menu.offset, menu.visibleRows);
                    return;
                }
                break;

            case 0:
                if (player.state.bag.isEmpty()) {
                    return;
                }

                player.drawMessage(graphics, "魂魄装备");
                if (!player.state.bag.isEmpty() && player.getSelected() != null) {
                    int level = ((Card) player.getSelected().getOwner()).level;
                    MainCanvas.drawImageCountWithBar(graphics, (MainMIDlet.font.charWidth('命') << 1) + 3,
                            MainCanvas.titleTop + (MainCanvas.titleHeight >> 1) - 7, ResManager.uiImages[22],
                            this.game.player.getData().rank, 0);
                    soulLevel = level;
                    MainCanvas.drawImageCountWithBar(graphics, 120,
                            MainCanvas.titleTop + (MainCanvas.titleHeight >> 1) - 7, ResManager.uiImages[22],
                            level, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 魂魄换装界面按键处理。
     */
    public final boolean handleSoulKey(int keyCode) {
        // The menu takes the key before the switch, so confirm acts on the row the key left
        // selected. In phase 0 confirm sends 15/3 with NPC name, item id and soulLevel.
        try {
            switch (phase) {
                case -1:
                    if (menu != null) {
                        menu.handleKey(keyCode);
                        switch (keyCode) {
                            case 256:
                            case 8192:
                            case 8388608:
                                changePhase(menu.selected);
                                break;

                            case 16384:
                                return false;

                            default:
                                break;
                        }
                    }
                    break;

                case 0:
                    switch (keyCode) {
                        case 8192:
                            {
                                if (player.getSelected() == null) {
                                    return true;
                                }

                                if (player.state.bag.isEmpty()) {
                                    return true;
                                }

                                DataBuffer packet;
                                (packet = new DataBuffer()).output.writeUTF(player.name);
                                packet.output.writeInt(player.getSelected().getOwner().id);
                                packet.output.writeInt(soulLevel);

                                Command2 request;
                                (request = new Command2(
                                        (byte) 15, (byte) 3, this.game.player.id, 0, packet)
                                ).listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(request);
                                return true;
                            }

                        case 16384:
                            changePhase(-1);
                            return true;

                        default:
                            player.handleKey(keyCode);
                            return true;
                    }

                default:
                    break;
            }

            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 按当前选中项派发对话："对话"或 NPC 名称 -> "onTalk"/"onChat"；"传送" -> "onTalk"；其它 "onTalkTask"。
     */
    private void dispatchTalk(int index) {
        // Ends a menu by sending a script event to the NPC and closing the top screen. Talk rows
        // use onTalk when the value from game.showDefaultCommands() has faction 3 or the player's
        // grade and onChat otherwise; the teleport row uses onTalk; other rows use onTalkTask with
        // their bare name from optionLabels.
        String method = "onTalk";
        String[] args = null;

        if (entries[index].equals("对话")
                || entries[index].equals(player.sprite.label)) {
            method = game.showDefaultCommands().faction == 3
                    || game.showDefaultCommands().faction == game.player.getData().grade
                    ? "onTalk" : "onChat";
        } else if (entries[index].equals("传送")) {
            method = "onTalk";
        } else {
            method = "onTalkTask";
            args = new String[]{
                optionLabels[index]
            };
        }

        game.player.sendScriptEvent(player.name, method, args, true);
        ScreenManager.removeScreen(ScreenManager.topScreen());
    }

    /**
     * 关闭对话界面并清空数据。
     */
    public final void clearTalk() {
        slots = null;
        menu = null;
        game.stopInput();
        player = null;
    }

    /**
     * 对话菜单绘制。
     */
    public final void drawTalk(Graphics graphics) {
        if (pageValue == -1 && menu != null) {
            menu.paint(graphics);
            drawVisibleRows(graphics, menu.posX, menu.posY, menu.offset, menu.visibleRows);
        }
    }

    /**
     * 对话菜单按键处理。
     */
    public final boolean handleTalkKey(int keyCode) {
        // Exceptions in the talk menu are swallowed and the key counts as handled.
        if (pageValue == -1 && menu != null) {
            try {
                switch (keyCode) {
                    case 256:
                    case 8192:
                    case 8388608:
                        {
                            pageValue = menu.selected;

                            if (pageValue == -1) {
                                clearTalk();
                                initTalkMenu();
                                break;
                            }

                            if (levels[pageValue] == 0) {
                                game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C"
                                        + requiredLevels[menu.selected]
                                        + "级，赶紧去升级吧");
                                pageValue = -1;
                                break;
                            }

                            if (levels[menu.selected] == 1) {
                                game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" +
                                        requiredReputations[menu.selected]);
                                pageValue = -1;
                                break;
                            }

                            dispatchTalk(pageValue);
                            break;
                        }

                    case 16384:
                        return false;

                    default:
                        menu.handleKey(keyCode);
                        break;
                }

                return true;
            } catch (Exception ex) {
                return true;
            }
        }

        return true;
    }

    /**
     * 初始化对话菜单。
     */
    public final void initTalkMenu() {
        // Builds the talk menu from the prefix and script rows only; with none, no menu is made
        // and init removes the screen.
        pageValue = -1;
        setOptions((String[]) null);

        if (entries != null && entries.length != 0) {
            menu = new ScrollList(entries);
        }
    }

    // ---- 寄售相关 ----

    /**
     * 寄售模式切换，重建对应的输入表单与列表。
     *
     * @param mode 新模式
     */
    public final void setMode(int mode) {
        // Switches the consignment view: -1 rebuilds the menu, 0 shows the goods types, 1 opens
        // the search form whose LevelFormListener receives the filters through the static
        // accessors below, 2 asks for the own listings (16/4); higher values are script rows.
        modeState = mode;
        switch (modeState) {
            case -1:
                resetMode();
                ResManager.clearRegistry();
                return;

            case 0:
                busy = false;
                pageStart = 0;
                // The type list waits for a choice in handleKeyPress, which starts the editor.
                cancelMenu = new ScrollList(GameDataTables.consignmentTypeNames);
                return;

            case 1:
            {
                // Results stay hidden (confirmed false) until the listener marks them loaded.
                this.game.inputVisible = false;
                currentDisplay = 0;
                firstDisplay = 0;

                saleDetailShown = false;
                confirmed = false;

                this.form = new LoginForm("物品寄售查找");
                nameFilter = new TextField("物品名字关键字:", "", 20, 0);
                categoryGroup = new ChoiceGroup("选择分类:", 4, this.equipSlotLabels, null);
                amountField = new TextField("请输入开始等级:", "", 3, 2);
                maxLevelField = new TextField("请输入结束等级:", "", 3, 2);
                partnerChoice = new ChoiceGroup("品质分类:", 4,
                                                this.colorFilterNames, null);
                this.form.append(categoryGroup);
                this.form.append(partnerChoice);
                this.form.append(nameFilter);
                this.form.append(amountField);
                this.form.append(maxLevelField);
                this.form.append("道具、技能、骑宠是没有品质之分的。");

                this.form.showScreen(true);
                // The form takes over the display; its listener writes the filters back here and
                // requests the page.
                this.form.setListener(new LevelFormListener(this));
            }
            return;

            case 2:
                currentDisplay = 0;
                firstDisplay = 0;
                currentPage = 1;
                resetAndRequestList();
                saleDetailShown = false;
                clearSaleInfo();
                return;

            default:
                if (levels[menu.selected] == 0) {
                    game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C"
                            + requiredLevels[menu.selected]
                            + "级，赶紧去升级吧");
                    modeState = -1;

                    return;
                }

                if (levels[menu.selected] == 1) {
                    game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" +
                            requiredReputations[menu.selected]);
                    modeState = -1;

                    return;
                }

                dispatchTalk(modeState);
                return;
        }
    }

    /**
     * 恢复寄售主菜单。
     */
    public final void resetMode() {
        // Back to the consignment menu with the three consignment entries.
        modeState = -1;

        this.setOptions(consignmentLabels);

        if (this.entries != null) {
            this.menu = new ScrollList(this.entries);
        }
    }

    /**
     * Closes the consignment screen: drops its listings, editor data and overlays, clears the
     * horse view's cache and forgets the NPC.
     */
    public final void resetAll() {
        itemTable = null;
        slots = null;
        extraGoods = null;
        actionMenu = null;
        cancelMenu = null;
        pendingSubItem = null;
        slotItems = null;
        costArray = null;
        game.stopInput();
        selected = 0;
        rebuildMenus();
        if (detailView != null) {
            detailView.clearCache();
        }
        detailView = null;
        player = null;
        ResManager.clearRegistry();
    }

    /**
     * Makes the three translucent panels once per editor session; rebuildMenus drops them.
     */
    private void prepareConsignment() {
        if (avatarSprite == null) {
            avatarSprite = PixelImage.createSolid(232, 140, 0x66000000);
        }
        if (okButton == null) {
            okButton = PixelImage.createSolid(232, MainCanvas.layoutA + MainCanvas.layoutB, 0x66000000);
        }
        if (applyButton == null) {
            applyButton = PixelImage.createSolid(228, MainMIDlet.lineHeight, 0x66000000);
        }
    }

    private void rebuildMenus() {
        avatarSprite = null;
        okButton = null;
        applyButton = null;
    }

    /**
     * Common frame of the consignment views: title, left preview panel, bottom list panel and
     * right bordered box.
     */
    private void drawPanelWithTitle(Graphics gameGraphics, String title) {
        MainCanvas.drawTitle(gameGraphics, title);
        if (avatarSprite != null) {
            avatarSprite.drawAligned(gameGraphics, 5, 25, 20);
        }
        if (okButton != null) {
            okButton.drawAligned(gameGraphics, 5, 167, 20);
        }
        GameFrameCanvas.drawBorderedBox(gameGraphics, 123, 25, 116, 140, MainCanvas.colorPairs, -1);
        GameFrameCanvas.drawPanelFrame(gameGraphics, 5, 25, 116, 140, -1);
    }

    /**
     * Draws the consignment view for modeState. In the editor, the bag list while picking replaces
     * everything, then the horse picker, then the five rows with the replace/remove or goods-kind
     * menus drawn on top.
     */
    public final void paintScreen(Graphics gameGraphics) {
        switch (modeState) {
        case -1:
            menu.paint(gameGraphics);
            drawVisibleRows(gameGraphics, menu.posX, menu.posY, menu.offset, menu.visibleRows);
            return;
        case 0:
            if (busy) {
                // the price icon depends on the current page
                int iconIndex = 0;
                if (pageStart == 0) {
                    iconIndex = 23;
                } else if (pageStart == 1) {
                    iconIndex = 20;
                }
                // While picking from the bag, the quantity box follows the selected line of the
                // list.
                if (awaitingConfirm) {
                    game.player.drawMessage(gameGraphics, "物品");
                    if (game.player.getSelected() == null) {
                        return;
                    }
                    game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - game.inputWidth, 167 + MainMIDlet.lineHeight * (game.player.cursor / 2 - game.player.scrollTop) + MainMIDlet.lineHeight / 2 + 2, 99);
                    game.drawInput(gameGraphics);
                    MainCanvas.drawImageCountWithBar(gameGraphics, (MainMIDlet.font.charWidth('命') << 1) + 3, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 15, ResManager.faceImages[23], game.player.state.bag.money, 0);
                    return;
                }
                // The stable picker covers the editor while it is marked dirty.
                if (detailView != null && detailView.dirty) {
                    detailView.drawMenu(gameGraphics);
                    return;
                }
                drawPanelWithTitle(gameGraphics, "寄售");
                gameGraphics.setColor(14397508);
                gameGraphics.drawString("道具名称", 9, 180 - MainMIDlet.lineHeight, 20);
                gameGraphics.drawString("物品单价", 120 + MainMIDlet.charWidth, 180 - MainMIDlet.lineHeight, 20);
                // Row 4 is the horse, so the item preview only applies to rows 0 to 3.
                if (selected != 4 && slotItems[selected] != null) {
                    slotItems[selected].getOwner().drawCard(gameGraphics, 136, 37, 91, 115);
                    slotItems[selected].getOwner().drawAt(gameGraphics, 63, 105);
                }
                if (applyButton != null) {
                    applyButton.drawAligned(gameGraphics, 7, 177 + selected * MainMIDlet.lineHeight - 2, 20);
                }
                gameGraphics.setColor(16774102);
                for (int row = 0; row < slotItems.length; row++) {
                    if (slotItems[row] != null) {
                        // Copies the price typed for this item into flagTable so the drawn price
                        // follows itemTable.
                        int intValue = ((Integer) itemTable.get(new Integer(slotItems[row].getOwner().id))).intValue();
                        flagTable[row][1] = intValue;
                        Npc.drawNameLabel(gameGraphics, null, slotItems[row].getOwner().name, 9, row * MainMIDlet.lineHeight + 177 + 3, 20);
                        gameGraphics.drawString(new StringBuffer().append("X").append(flagTable[row][0]).toString(), 116, row * MainMIDlet.lineHeight + 177 + 3, 24);
                        MainCanvas.drawImageCountWithBar(gameGraphics, 120 + MainMIDlet.charWidth, 177 + row * MainMIDlet.lineHeight + 3, ResManager.faceImages[iconIndex], flagTable[row][1], row == selected ? 1 : 0);
                        // Unselected rows still at price 0 get the "单价" hint.
                        if (row != selected && flagTable[row][1] == 0) {
                            gameGraphics.setColor(16774102);
                            gameGraphics.drawString("单价", 120 + 3 * MainMIDlet.lineHeight + 2, 177 + row * MainMIDlet.lineHeight + 1, 20);
                        }
                    } else {
                        gameGraphics.setColor(16774102);
                        gameGraphics.drawString("请选择需要寄售的物品.", 6, 177 + row * MainMIDlet.lineHeight, 20);
                    }
                }
                if (pendingSubItem != null) {
                    gameGraphics.setColor(16774102);
                    gameGraphics.drawString(pendingSubItem.name, 124, 4 * MainMIDlet.lineHeight + 177 + 3, 24);
                    MainCanvas.drawImageCountWithBar(gameGraphics, 120 + 2 * MainMIDlet.lineHeight - 12, 177 + 4 * MainMIDlet.lineHeight + 3, ResManager.faceImages[iconIndex], flagTable[4][1], 4 == selected ? 1 : 0);
                    if (4 != selected && flagTable[4][1] == 0) {
                        gameGraphics.setColor(16774102);
                        gameGraphics.drawString("单价", 120 + 3 * MainMIDlet.lineHeight + 2, 177 + 4 * MainMIDlet.lineHeight + 1, 20);
                    }
                    if (selected == 4) {
                        if (detailView.bodyText != null) {
                            detailView.bodyText.paint(gameGraphics);
                            GameFrameCanvas.updatePanel(detailView.bodyText);
                        }
                        if (petDetail != null) {
                            petDetail.tick(false);
                            petDetail.state = pendingSubItem.type == 0 ? (byte) 0 : (byte) 1;
                            petDetail.render(gameGraphics, 63, 105);
                        }
                    }
                } else {
                    gameGraphics.setColor(8125951);
                    gameGraphics.drawString("请选择需要寄售的骑宠.", 6, 177 + 4 * MainMIDlet.lineHeight, 20);
                }
                // Only one row menu is open at a time; the replace/remove menu wins over the
                // goods-kind menu.
                if (listPanel != null) {
                    listPanel.paint(gameGraphics);
                    return;
                } else if (confirmMenu != null) {
                    confirmMenu.paint(gameGraphics);
                    return;
                } else {
                    return;
                }
            } else if (cancelMenu != null) {
                cancelMenu.paint(gameGraphics);
                return;
            } else {
                return;
            }
        case 1:
            // Results show only after the search has loaded (confirmed) and slots exists; sale
            // details, the quantity box, the comparison text or the action menu are drawn over the
            // list in that priority.
            if (confirmed && slots != null) {
                drawPanelWithTitle(gameGraphics, equipSlotLabels[colorFilter]);
                drawItemList(gameGraphics);
                if (saleDetailShown) {
                    drawSubItem(gameGraphics);
                    return;
                } else if (game.inputVisible) {
                    game.drawInput(gameGraphics);
                    return;
                } else if (textBox != null) {
                    GameFrameCanvas.drawImagePanel(gameGraphics, 50, 80, 140, 160, ResManager.uiImages[4], "11");
                    textBox.paint(gameGraphics);
                    GameFrameCanvas.updatePanel(textBox);
                    return;
                } else if (actionMenu != null) {
                    actionMenu.paint(gameGraphics);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        case 2:
            if (slots == null && extraGoods == null) {
                return;
            }
            drawPanelWithTitle(gameGraphics, "我的寄售");
            drawItemList(gameGraphics);
            if (actionMenu != null) {
                actionMenu.paint(gameGraphics);
            }
            if (saleDetailShown) {
                drawSubItem(gameGraphics);
                return;
            } else {
                return;
            }
        default:
            return;
        }
    }


    /**
     * Keys for the consignment views, with the open layer taking the key. In the editor (mode 0,
     * busy) the order is: goods-kind menu, replace/remove menu, picking from the bag, picking a
     * horse, then the five rows. 16384 from the consignment menu returns false and closes the
     * screen.
     */
    public final boolean handleKeyPress(int keyCode) {
        try {
            switch (modeState) {
                case -1:
                    this.menu.handleKey(keyCode);
                    switch (keyCode) {
                        case 256:
                        case 8192:
                        case 8388608:
                            setMode(this.menu.selected);
                            break;
                        case 16384:
                            return false;
                    }
                    return true;
                case 0:
                    if (busy) {
                        if (confirmMenu != null) {
                            switch (keyCode) {
                                case 256:
                                case 8192:
                                    // Opens the bag list for the chosen goods kind and switches to
                                    // picking, with the quantity box set to the selected stack.
                                    switch (confirmMenu.selected) {
                                        case 0:
                                            game.player.openMenu(-13);
                                            break;
                                        case 1:
                                            game.player.openMenu(-4);
                                            break;
                                        case 2:
                                            game.player.openMenu(-14);
                                            break;
                                    }
                                    // The quantity box is only prepared when the opened list has a
                                    // selection.
                                    awaitingConfirm = true;
                                    if (game.player.getSelected() != null) {
                                        game.startInput();
                                        game.setInputLabel("\u6570\u91cf:");
                                        int j = game.player.getSelected().index;
                                        game.inputValue = (j > 99) ? 99 : j;
                                        game.inputMax = j;
                                    }
                                    confirmMenu = null;
                                    break;
                                case 16384:
                                    confirmMenu = null;
                                    ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                    break;
                                default:
                                    confirmMenu.handleKey(keyCode);
                                    break;
                            }
                        } else if (listPanel != null) {
                            listPanel.handleKey(keyCode);
                            switch (keyCode) {
                                case 8192:
                                    // Replace (0) opens the horse picker for row 4 or the bag for
                                    // an item row; remove (1) clears the row and, for an item, its
                                    // itemTable entry.
                                    switch (listPanel.selected) {
                                        case 0:
                                            if (selected == 4) {
                                                detailView = GuildScreen.getInstance();
                                                detailView.openStable(2);
                                                detailView.dirty = true;
                                                pendingSubItem = null;
                                                listPanel = null;
                                            } else {
                                                awaitingConfirm = true;
                                                game.startInput();
                                                game.setInputLabel("\u6570\u91cf:");
                                                listPanel = null;
                                            }
                                            ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24});
                                            break;
                                        case 1:
                                            if (selected == 4) {
                                                pendingSubItem = null;
                                                listPanel = null;
                                            } else {
                                                // Removing the itemTable entry keeps its size equal
                                                // to the filled item rows, which the 16/1 count
                                                // relies on.
                                                this.itemTable.remove(new Integer(slotItems[this.selected].getItem().id));
                                                slotItems[this.selected] = null;
                                            }
                                            ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                            listPanel = null;
                                            break;
                                    }
                                    break;
                                case 16384:
                                    ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                    listPanel = null;
                                    break;
                            }
                        } else if (awaitingConfirm) {
                            switch (keyCode) {
                                case 8192:
                                    SlotState k;
                                    // Placing an item needs a quantity from 1 to the stack size
                                    // and an item that isLocked lets through. The row's previous
                                    // item is removed first, then the same id elsewhere is
                                    // refused; the new row starts at price 0 and the input box
                                    // switches to price entry.
                                    if (((k = game.player.getSelected()) != null)) {
                                        if (game.inputValue == 0) {
                                            game.showMessage("\u8bf7\u5148\u8f93\u5165\u5bc4\u552e\u7269\u54c1\u7684\u6570\u91cf\uff01");
                                        } else if (game.inputValue > k.index) {
                                            game.showMessage("\u60a8\u5305\u88f9\u4e2d\u7684\u7269\u54c1\u6570\u91cf\u4e0d\u591f!");
                                        } else if (isLocked(game.player.getSelected())) {
                                            game.showMessage("\u60a8\u9009\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u5bc4\u552e");
                                        } else {
                                            SlotState slotState;
                                            if ((slotState = this.slotItems[this.selected]) != null) {
                                                slotItems[selected] = null;
                                                itemTable.remove(new Integer(slotState.getItem().id));
                                            }
                                            // Because the row's own entry was removed above,
                                            // putting the same item back in its own row is
                                            // accepted, while the same id in another row is
                                            // refused.
                                            if (itemTable.containsKey(new Integer(k.getItem().id))) {
                                                game.showMessage("\u60a8\u5df2\u7ecf\u6dfb\u52a0\u4e86\u8be5\u7269\u54c1");
                                            } else {
                                                itemTable.put(new Integer(k.getItem().id), new Integer(0));
                                                flagTable[selected][0] = game.inputValue;
                                                slotItems[selected] = game.player.getSelected();
                                                awaitingConfirm = false;
                                                game.startInput();
                                                game.setInputLabel("\u5355\u4ef7");
                                                ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                            }
                                        }
                                    }
                                    break;
                                case 16384:
                                    awaitingConfirm = false;
                                    game.startInput();
                                    game.setInputLabel("");
                                    ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                    break;
                                default:
                                    game.handleInputKey(keyCode);
                                    game.player.handleKey(keyCode);
                                    switch (keyCode) {
                                        case 2:
                                        case 4:
                                        case 32:
                                        case 64:
                                            if (game.player.getSelected() != null) {
                                                int j = game.player.getSelected().index;
                                                game.inputValue = (j > 99) ? 99 : j;
                                                game.inputMax = j;
                                            }
                                            break;
                                    }
                                    break;
                            }
                        } else if (detailView != null && detailView.dirty) {
                            switch (keyCode) {
                                case 256:
                                case 8192:
                                case 8388608:
                                    // The stable slot under the cursor becomes the horse row
                                    // unless it is bound; its sprite and panel replace the current
                                    // ones.
                                    pendingSubItem = detailView.getCurrentHorse();
                                    if (pendingSubItem != null) {
                                        if (pendingSubItem.bound) {
                                            game.showMessage("\u8be5\u9a91\u5ba0\u5df2\u7ed1\u5b9a\uff0c\u4e0d\u80fd\u90ae\u5bc4");
                                        } else {
                                            petDetail = GuildScreen.createHorseSprite(pendingSubItem);
                                            detailView.bodyText = pendingSubItem.buildInfoPanel(136, 37, 91, 115);
                                            detailView.dirty = false;
                                            ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                        }
                                    }
                                    break;
                                case 16384:
                                    detailView.dirty = false;
                                    detailView.bodyText = null;
                                    ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 34});
                                    break;
                                default:
                                    detailView.handleKey6(keyCode);
                                    break;
                            }
                        } else {
                            switch (keyCode) {
                                // Up and down wrap over the five rows.
                                case 2:
                                    selected--;
                                    if (selected < 0) {
                                        selected = 4;
                                    }
                                    break;
                                case 64:
                                    selected++;
                                    if (selected > 4) {
                                        selected = 0;
                                    }
                                    break;
                                case 256:
                                    // The fifth slot holds a mount instead of an item
                                    if (selected == 4) {
                                        if (pendingSubItem == null) {
                                            detailView = GuildScreen.getInstance();
                                            detailView.openStable(2);
                                            detailView.dirty = true;
                                            pendingSubItem = null;
                                            detailView.bodyText = null;
                                        } else {
                                            listPanel = new ScrollList(replaceCancelLabels);
                                        }
                                    } else if (slotItems[selected] == null) {
                                        confirmMenu = new ScrollList(categoryLabels);
                                    } else {
                                        listPanel = new ScrollList(replaceCancelLabels);
                                    }
                                    break;
                                case 8192:
                                    // Submitting needs at least one filled row and no price of 0.
                                    if (isSelectionEmpty()) {
                                        game.showMessage("\u60a8\u6ca1\u6709\u5bc4\u552e\u4efb\u4f55\u7269\u54c1!");
                                    } else if (hasPendingEntries()) {
                                        game.showMessage("\u5bc4\u552e\u7269\u54c1\u7684\u5355\u4ef7\u4e0d\u80fd\u4e3a0!");
                                    } else {
                                        DataBuffer dataBuffer = new DataBuffer();
                                        dataBuffer.output.writeUTF(player.name);
                                        dataBuffer.output.writeInt(pageStart);
                                        // One entry per itemTable entry plus the horse. Each item
                                        // writes id, kind, quantity, price and count field; the
                                        // horse writes its id, kind 8, quantity 1, its price and
                                        // 0. One item (id 7, 3 units at 20) and a horse (55 at
                                        // 100) give: name, pageStart, 2, {7, kind, 3, 20, count},
                                        // {55, 8, 1, 100, 0}.
                                        int n = itemTable.size();
                                        if (pendingSubItem != null) {
                                            n++;
                                        }
                                        if (n > 0) {
                                            dataBuffer.output.writeInt(n);
                                            for (int i = 0; i < slotItems.length; i++) {
                                                if (slotItems[i] != null) {
                                                    dataBuffer.output.writeInt(slotItems[i].getItem().id);
                                                    dataBuffer.output.writeInt(slotItems[i].getItem().getKind());
                                                    dataBuffer.output.writeInt(flagTable[i][0]);
                                                    dataBuffer.output.writeInt(Integer.parseInt(this.itemTable.get(new Integer(slotItems[i].getItem().id)).toString()));
                                                    dataBuffer.output.writeInt(slotItems[i].count);
                                                }
                                            }
                                            if (pendingSubItem != null) {
                                                dataBuffer.output.writeInt(pendingSubItem.horseId);
                                                dataBuffer.output.writeInt(8);
                                                dataBuffer.output.writeInt(1);
                                                dataBuffer.output.writeInt(flagTable[4][1]);
                                                dataBuffer.output.writeInt(0);
                                            }
                                            Command2 request = new Command2((byte) 16, (byte) 1, game.player.id, 0, dataBuffer);
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                        }
                                        game.stopInput();
                                    }
                                    break;
                                case 16384:
                                    busy = false;
                                    itemTable = null;
                                    costArray = null;
                                    slotItems = null;
                                    pendingSubItem = null;
                                    rebuildMenus();
                                    if (detailView != null) {
                                        detailView.clearCache();
                                    }
                                    game.stopInput();
                                    break;
                                default:
                                    // Other keys edit the price of the selected row through
                                    // MainCanvas.updateInputValue; item prices go into itemTable
                                    // as well.
                                    if (pendingSubItem != null && 4 == selected) {
                                        flagTable[4][1] = MainCanvas.updateInputValue(keyCode, flagTable[4][1]);
                                    } else if (slotItems[selected] != null) {
                                        this.flagTable[selected][1] = MainCanvas.updateInputValue(keyCode, this.flagTable[selected][1]);
                                        this.itemTable.put(new Integer(slotItems[selected].getItem().id), new Integer(flagTable[selected][1]));
                                    }
                                    break;
                            }
                        }
                    } else if (cancelMenu != null) {
                        cancelMenu.handleKey(keyCode);
                        switch (keyCode) {
                            case 256:
                            case 8192:
                            case 8388608:
                                // Choosing a goods type starts an empty editor: four item slots,
                                // five {quantity, price} rows and the cursor on row 0.
                                pageStart = cancelMenu.selected;
                                busy = true;
                                itemTable = new Hashtable();
                                awaitingConfirm = false;
                                slotItems = new SlotState[4];
                                flagTable = new int[5][2];
                                selected = 0;
                                prepareConsignment();
                                ((GameFrameCanvas) this.game).setMenuCommands(new int[]{1, 24, 34});
                                break;
                            case 16384:
                                setMode(-1);
                                cancelMenu = null;
                                break;
                        }
                    }
                    return true;
                case 1:
                    // Rows below selectedIndex come from slots. Rows from selectedIndex up to
                    // selectedIndex + extraGoodsCount come from extraGoods at cursorIndex -
                    // selectedIndex, so selectedIndex 6 and cursorIndex 8 read extraGoods[2].
                    // levelTable is indexed by the full cursorIndex in both ranges.
                    if (currentDisplay < selectedIndex) {
                        if (confirmed && slots != null) {
                            if (textBox != null) {
                                switch (keyCode) {
                                    case 8192:
                                    case 16384:
                                        textBox = null;
                                        break;
                                    default:
                                        textBox.handleKey(keyCode);
                                        break;
                                }
                            } else if (saleDetailShown) {
                                switch (keyCode) {
                                    case 8192:
                                    case 16384:
                                        clearSaleInfo();
                                        saleDetailShown = false;
                                        break;
                                }
                            } else if (game.inputVisible) {
                                game.handleInputKey(keyCode);
                                switch (keyCode) {
                                    case 8192:
                                        int i = 0;
                                        SlotState slotState;
                                        // Buying from the results: the quantity must be 1 to the
                                        // listed amount; currency 0 needs money of at least price
                                        // times quantity (price 30 for 4 units needs 120), and
                                        // currency 1 compares that total against the stack
                                        // findByName returns. The request sends entry id and
                                        // quantity, and gemCount keeps the kind for the reply.
                                        if ((slotState = this.game.player.state.bag.findByName("\u91d1\u6761", 1, 0)) != null) {
                                            i = slotState.index;
                                        }
                                        if (game.inputValue == 0) {
                                            game.showMessage("\u8bf7\u8f93\u5165\u8981\u4e70\u7684\u6570\u91cf\uff01");
                                        } else if (game.inputValue > slots[currentDisplay].index) {
                                            game.showMessage("\u60a8\u8f93\u5165\u7684\u503c\u8d85\u8fc7\u4e86\u88ab\u62cd\u5356\u7269\u54c1\u7684\u6570\u91cf\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
                                        } else if (levelTable[currentDisplay][3] == 0 && game.player.getData().bag.money < levelTable[currentDisplay][2] * game.inputValue) {
                                            game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u5e01\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5b8c\u6210\u4efb\u52a1\u6216\u6253\u602a\u226fC\u6765\u83b7\u5f97\u91d1\u5e01\u3002");
                                        } else if (levelTable[currentDisplay][3] == 1 && i < levelTable[currentDisplay][2] * game.inputValue) {
                                            game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u6761\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5145\u503c\u226fC\u6765\u83b7\u5f97\u91d1\u6761\u3002");
                                        } else {
                                            if (game.inputValue > slots[currentDisplay].index) {
                                                game.inputValue = slots[currentDisplay].index;
                                            }
                                            DataBuffer dataBuffer = new DataBuffer();
                                            dataBuffer.output.writeUTF(player.name);
                                            dataBuffer.output.writeInt(levelTable[currentDisplay][0]);
                                            dataBuffer.output.writeInt(game.inputValue);
                                            Command2 request = new Command2((byte) 16, (byte) 3, game.player.id, 0, dataBuffer);
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            actionMenu = null;
                                            gemCount = levelTable[currentDisplay][1];
                                        }
                                        break;
                                    case 16384:
                                        game.stopInput();
                                        break;
                                }
                            } else if (this.actionMenu != null) {
                                switch (keyCode) {
                                    case 8192:
                                        if ((slots[currentDisplay].getItem()) instanceof Equipment) {
                                            switch (this.actionMenu.selected) {
                                                case 0:
                                                    sendUseRequest();
                                                    actionMenu = null;
                                                    break;
                                                case 1:
                                                    game.startInput();
                                                    game.setInputLabel("\u6570\u91cf:");
                                                    game.inputValue = 1;
                                                    game.setInputLayout((240 - game.inputWidth) >> 1, 160, 99);
                                                    game.inputVisible = true;
                                                    break;
                                                case 2:
                                                    // The comparison text comes from
                                                    // GuildScreen.compareItems with the listed equipment
                                                    // and the worn one that findItem returns.
                                                    StringBuffer tooltip = GuildScreen.getInstance().compareItems((Equipment) (slots[currentDisplay]).getItem(), findItem(costValue));
                                                    textBox = new RichTextView(tooltip.toString(), MainMIDlet.font, 126, 145);
                                                    textBox.setOrigin(60, 88);
                                                    textBox.setColor(8609288);
                                                    GameFrameCanvas.frameCounter = 0;
                                                    break;
                                            }
                                        } else {
                                            switch (this.actionMenu.selected) {
                                                case 0:
                                                    sendSelectedItemRequest();
                                                    actionMenu = null;
                                                    break;
                                                case 1:
                                                    sendUseRequest();
                                                    actionMenu = null;
                                                    break;
                                                case 2:
                                                    game.startInput();
                                                    game.setInputLabel("\u6570\u91cf:");
                                                    game.setInputLayout((240 - game.inputWidth) >> 1, 160, 99);
                                                    game.inputVisible = true;
                                                    break;
                                            }
                                        }
                                        break;
                                    case 16384:
                                        actionMenu = null;
                                        break;
                                    default:
                                        this.actionMenu.handleKey(keyCode);
                                        break;
                                }
                            } else {
                                switch (keyCode) {
                                    case 8192:
                                        // The option set built here is what the action-menu branch
                                        // above decodes: equipment gets label indexes 1, 2 and,
                                        // when findItem finds a worn item, 4 (details, quantity
                                        // box, comparison); other goods get 0, 1 and 2
                                        // (attributes, details, quantity box).
                                        if (slots.length > 0) {
                                            if ((slots[this.currentDisplay].getItem()) instanceof Equipment) {
                                                int[] j;
                                                if (findItem(this.costValue) != null) {
                                                    j = new int[]{1, 2, 4};
                                                } else {
                                                    j = new int[]{1, 2};
                                                }
                                                actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                            } else {
                                                int[] j = new int[]{0, 1, 2};
                                                actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                            }
                                        }
                                        break;
                                    case 16384:
                                        // Leaving the results returns to the consignment menu and
                                        // drops the page.
                                        setMode(-1);
                                        slots = null;
                                        levelTable = null;
                                        rebuildMenus();
                                        if (detailView != null) {
                                            detailView.clearCache();
                                        }
                                        break;
                                    default:
                                        moveCursor(keyCode);
                                        break;
                                }
                            }
                        }
                    } else if (saleDetailShown) {
                        switch (keyCode) {
                            case 8192:
                            case 16384:
                                clearSaleInfo();
                                saleDetailShown = false;
                                break;
                        }
                    } else if (actionMenu != null) {
                        switch (keyCode) {
                            case 8192:
                                // Horse rows: a horse whose isNew is false gets labels 1 and 2
                                // (details, buy one after the currency check); otherwise 0, 1 and
                                // 2 (horse data by 28/9, details, buy one).
                                if (!extraGoods[currentDisplay - selectedIndex].isNew) {
                                    switch (actionMenu.selected) {
                                        case 0:
                                            sendUseRequest();
                                            actionMenu = null;
                                            break;
                                        case 1:
                                            int i = 0;
                                            SlotState slotState;
                                            if ((slotState = this.game.player.state.bag.findByName("\u91d1\u6761", 1, 0)) != null) {
                                                i = slotState.index;
                                            }
                                            if (levelTable[currentDisplay][3] == 0 && game.player.getData().bag.money < levelTable[currentDisplay][2]) {
                                                game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u5e01\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5b8c\u6210\u4efb\u52a1\u6216\u6253\u602a\u226fC\u6765\u83b7\u5f97\u91d1\u94b1");
                                            } else if (levelTable[currentDisplay][3] == 1 && i < levelTable[currentDisplay][2]) {
                                                game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u6761\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5145\u503c\u226fC\u6765\u83b7\u5f97\u91d1\u6761");
                                            } else {
                                                DataBuffer dataBuffer = new DataBuffer();
                                                dataBuffer.output.writeUTF(player.name);
                                                dataBuffer.output.writeInt(levelTable[currentDisplay][0]);
                                                dataBuffer.output.writeInt(1);
                                                Command2 request = new Command2((byte) 16, (byte) 3, game.player.id, 0, dataBuffer);
                                                request.listener = this;
                                                ((GameFrameCanvas) game).wapConnection.send(request);
                                                actionMenu = null;
                                                gemCount = levelTable[currentDisplay][1];
                                            }
                                            break;
                                    }
                                } else {
                                    switch (actionMenu.selected) {
                                        case 0:
                                            sendSelectedItemRequest();
                                            actionMenu = null;
                                            break;
                                        case 1:
                                            sendUseRequest();
                                            actionMenu = null;
                                            break;
                                        case 2:
                                            DataBuffer dataBuffer = new DataBuffer();
                                            dataBuffer.output.writeUTF(player.name);
                                            dataBuffer.output.writeInt(levelTable[currentDisplay][0]);
                                            dataBuffer.output.writeInt(1);
                                            Command2 request = new Command2((byte) 16, (byte) 3, game.player.id, 0, dataBuffer);
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            actionMenu = null;
                                            gemCount = levelTable[currentDisplay][1];
                                            break;
                                    }
                                }
                                break;
                            case 16384:
                                this.actionMenu = null;
                                break;
                            default:
                                this.actionMenu.handleKey(keyCode);
                                break;
                        }
                    } else {
                        switch (keyCode) {
                            case 8192:
                                // extraGoodsCount counts the extraGoods rows; with none, no menu opens.
                                if (extraGoodsCount > 0) {
                                    if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                                        int[] j = new int[]{1, 2};
                                        actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                    } else {
                                        int[] j = new int[]{0, 1, 2};
                                        actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                    }
                                }
                                break;
                            case 16384:
                                setMode(-1);
                                slots = null;
                                levelTable = null;
                                if (detailView != null) {
                                    detailView.clearCache();
                                }
                                break;
                            default:
                                moveCursor(keyCode);
                                break;
                        }
                    }
                    return true;
                case 2:
                    // Own listings: labels 1 and 3 (details, cancel) for equipment and horses
                    // whose isNew is false, 0, 1 and 3 (attributes, details, cancel) for the rest;
                    // sendPendingRequest and processPendingAction decode them.
                    if (saleDetailShown) {
                        switch (keyCode) {
                            case 8192:
                            case 16384:
                                clearSaleInfo();
                                saleDetailShown = false;
                                break;
                        }
                    } else if (slots != null && actionMenu != null) {
                        // Here the action menu takes the key before the switch, so confirm acts on
                        // the row it leaves selected.
                        actionMenu.handleKey(keyCode);
                        switch (keyCode) {
                            case 8192:
                                if (currentDisplay < selectedIndex) {
                                    if ((slots[currentDisplay].getItem()) instanceof Equipment) {
                                        sendPendingRequest();
                                    } else {
                                        processPendingAction();
                                    }
                                } else if (selectedIndex <= currentDisplay && currentDisplay < selectedIndex + extraGoodsCount) {
                                    if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                                        sendPendingRequest();
                                    } else {
                                        processPendingAction();
                                    }
                                }
                                break;
                            case 16384:
                                this.actionMenu = null;
                                break;
                        }
                    } else {
                        switch (keyCode) {
                            case 8192:
                            case 8388608:
                                if (selectedIndex > 0 && currentDisplay < selectedIndex) {
                                    if ((slots[currentDisplay].getItem()) instanceof Equipment) {
                                        int[] j = new int[]{1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                    } else {
                                        int[] j = new int[]{0, 1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                    }
                                } else if ((selectedIndex <= currentDisplay) && (currentDisplay < selectedIndex + extraGoodsCount)) {
                                    if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                                        int[] ai1 = new int[]{1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(ai1, itemMenuLabels));
                                    } else {
                                        int[] ai = new int[]{0, 1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(ai, itemMenuLabels));
                                    }
                                }
                                break;
                            case 16384:
                                rebuildMenus();
                                if (detailView != null) {
                                    detailView.clearCache();
                                }
                                setMode(-1);
                                break;
                            default:
                                moveCursor(keyCode);
                                break;
                        }
                    }
                    return true;
            }
            return true;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

// NPC service screen: equipment refining, element upgrade, decomposition and forging.

    private void enterState(int state) {
        // Opens a smith state from a menu index. Refine (0) and element upgrade (1) reset their
        // slots (five and three), the tip and the highlight; decompose (.宝, 2) needs an equipment
        // with stats[3] above 2 and decompose (.材, 4) any equipment, both then wait on a bag list;
        // forge (3) starts at the first picker. -1 is the menu and higher values are script rows.
        this.state = state;
        switch (state) {
            case 0: {
                this.animation = new RichTextView(this.refineTips[0], MainMIDlet.font, 91, 115);
                this.animation.setOrigin(133, 38);
                this.animation.setAlignment(Graphics.TOP | Graphics.LEFT);
                this.animation.setColor(0xFFF3D6);
                this.animationFrame = 0;
                this.awaitingConfirm = false;
                this.slotItems = new SlotState[5];
                this.costArray = new int[5];
                this.selected = 0;

                if (this.cursorIcon == null) {
                    this.cursorIcon = PixelImage.createSolid(228, MainMIDlet.lineHeight, 0x66000000);
                }

                ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 33});

                break;
            }

            case 1: {
                this.animation = new RichTextView(this.forgeTips[0], MainMIDlet.font, 91, 115);
                this.animation.setOrigin(133, 38);
                this.animation.setAlignment(Graphics.TOP | Graphics.LEFT);
                this.animation.setColor(0xFFF3D6);
                this.animationFrame = 0;
                this.awaitingConfirm = false;
                this.slotItems = new SlotState[3];
                this.costArray = new int[3];
                this.selected = 0;

                if (this.cursorIcon == null) {
                    this.cursorIcon = PixelImage.createSolid(228, MainMIDlet.lineHeight, 0x66000000);
                }

                ((GameFrameCanvas) MainMIDlet.canvas).setMenuCommands(new int[]{1, 24, 33});

                break;
            }

            case 2: {
                this.awaitingConfirm = false;
                if (this.game.player.getInventory().bag.equipments.size() == 0) {
                    this.game.showMessage("您包裹中无装备，只有≮Cf60c27 15级≯C以上的≮Cfc7e03橙色≯C和≮C7e2ebb紫色≯C装备才能分解");
                    // fall back to the idle state
                    enterState(-1);
                    return;
                }
                boolean decomposable = false;
                int size = this.game.player.getInventory().bag.equipments.size();
                for (int i = 0; i < size; i++) {
                    Equipment equipment = (Equipment) ((SlotState) this.game.player.getInventory().bag.equipments.elementAt(i)).getOwner();
                    // Only an equipment with stats[3] of 3 or more qualifies here; the key handler
                    // also requires stats[1] of at least 15.
                    if (equipment.stats[3] > 2) {
                        decomposable = true;
                        break;
                    }
                }

                if (!decomposable) {
                    this.game.showMessage("您包裹中没有可分解装备，只有≮Cf60c27 15级≯C以上的≮Cfc7e03橙色≯C和≮C7e2ebb紫色≯C装备才能分解");
                    enterState(-1);
                    return;
                }
                this.game.player.openMenu(-11);
                this.awaitingConfirm = true;
                return;
            }

            case 3: {
                this.awaitingConfirm = false;
                this.craftList = new ItemInventory();
                this.pageIndex = 0;
                this.rareNone = -1;
                this.rareFlag = 0;
                this.forgeMenu = new ScrollList(GameDataTables.forgeMenuLabels);
                this.stoneView = null;
                this.jewelView = null;
                return;
            }

            case 4: {
                this.awaitingConfirm = false;
                if (this.game.player.getInventory().bag.equipments.size() == 0) {
                    this.game.showMessage("您包裹中无可分解装备，除≮Cf60c27白色以外的装备≯C均可分解");
                    enterState(-1);
                } else {
                    this.game.player.openMenu(-12);
                    this.awaitingConfirm = true;
                }
                return;
            }

            case -1: {
                ((GameFrameCanvas) this.game).setMenuCommands(new int[]{1, 24});
                break;
            }

            default: {
                if (this.levels[this.menu.selected] == 0) {
                    this.game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C" + this.requiredLevels[this.menu.selected] + "级，赶紧去升级吧");
                    this.state = -1;
                    break;
                }
                if (this.levels[this.menu.selected] == 1) {
                    this.game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" + this.requiredReputations[this.menu.selected]);
                    this.state = -1;
                    break;
                }

                dispatchTalk(state);
            }
        }
    }

    /**
     * Draws the smith state: the menu, a slot panel for refine and element upgrade, the bag list
     * while picking, or the forge pickers.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case -1: {
                if (this.menu != null) {
                    this.menu.paint(graphics);
                    drawVisibleRows(graphics, this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
                }
                return;
            }

            case 0: {
                if (this.awaitingConfirm) {
                    this.game.player.drawMessage(graphics, "装备精炼");

                    if (this.game.player.getSelected() == null) return;
                } else {
                    MainCanvas.drawTitle(graphics, "装备精炼");

                    GameFrameCanvas.drawPanelFrame(graphics, 5, 25, 116, 140, 0xFFFFFFFF);
                    GameFrameCanvas.drawBorderedBox(graphics, 123, 25, 116, 140, MainCanvas.colorPairs, 0xFFFFFFFF);

                    if (this.slotItems[this.selected] != null) {
                        this.slotItems[this.selected].getOwner().drawCard(graphics, 136, 35, 96, 120);
                        this.slotItems[this.selected].getOwner().drawAt(graphics, 63, 105);
                    } else {
                        // With an empty slot the tip scrolls: frames 1 to 18 pause, at frame 19 a
                        // tip already at its end jumps to the top, and from frame 20 it scrolls by
                        // the speed setting (1 when that is 0) until its end resets the counter,
                        // so the text rests about 19 frames at the bottom and 20 at the top.
                        this.animation.paint(graphics);

                        this.animationFrame++;

                        if (this.animationFrame == 19 && this.animation.isAtBottom()) {
                            this.animationFrame = 0;
                            this.animation.scrollY = 0;
                        }

                        if (this.animationFrame >= 20) {
                            this.animation.scrollBy(GameFrameCanvas.settingValues[2][1] == 0 ? 1 : GameFrameCanvas.settingValues[2][1]);
                            if (this.animation.isAtBottom()) this.animationFrame = 0;
                        }
                    }

                    if (this.cursorIcon != null) {
                        this.cursorIcon.drawAligned(graphics, 7, 177 + this.selected * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(ResManager.uiImages[4], 9, 177 + this.selected * MainMIDlet.lineHeight + (MainMIDlet.lineHeight >> 1), 3);
                    }

                    graphics.setColor(0xFFF3D6);

                    for (int i = 0, length = this.forgeSubLabels.length; i < length; i++) {
                        if (this.slotItems[i] != null) {
                            Npc.drawNameLabel(graphics, null, this.slotItems[i].getOwner().name, 25, 177 + i * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("X" + this.costArray[i], 115, 177 + i * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString(this.forgeSubLabels[i], 230, 177 + i * MainMIDlet.lineHeight, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                return;
            }

            case 1: {
                if (this.awaitingConfirm) {
                    this.game.player.drawMessage(graphics, "元素升级");

                    if (this.game.player.getSelected() == null) return;

                    int inputX = this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth;
                    int inputY = 167 + MainMIDlet.lineHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + (MainMIDlet.lineHeight / 2 + 2);
                    this.game.setInputLayout(inputX, inputY, 99);
                    this.game.drawInput(graphics);
                } else {
                    MainCanvas.drawTitle(graphics, "元素升级");

                    GameFrameCanvas.drawPanelFrame(graphics, 5, 25, 116, 140, 0xFFFFFFFF);
                    GameFrameCanvas.drawBorderedBox(graphics, 123, 25, 116, 140, MainCanvas.colorPairs, 0xFFFFFFFF);

                    if (this.slotItems[this.selected] != null) {
                        this.slotItems[this.selected].getOwner().drawCard(graphics, 136, 35, 96, 120);
                        this.slotItems[this.selected].getOwner().drawAt(graphics, 63, 105);
                    } else {
                        this.animation.paint(graphics);

                        this.animationFrame++;
                        if (this.animationFrame == 19 && this.animation.isAtBottom()) {
                            this.animationFrame = 0;
                            this.animation.scrollY = 0;
                        }

                        if (this.animationFrame >= 20) {
                            this.animation.scrollBy(GameFrameCanvas.settingValues[2][1] == 0 ? 1 : GameFrameCanvas.settingValues[2][1]);

                            if (this.animation.isAtBottom()) this.animationFrame = 0;
                        }
                    }

                    if (this.cursorIcon != null) {
                        // Element rows sit two lines below the refine rows, hence selected + 2 and
                        // i + 2.
                        this.cursorIcon.drawAligned(graphics, 7, 177 + (this.selected + 2) * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(ResManager.uiImages[4], 9, 177 + (this.selected + 2) * MainMIDlet.lineHeight + (MainMIDlet.lineHeight >> 1), 3);
                    }

                    graphics.setColor(0xFFF3D6);

                    for (int i = 0, length = this.lowGemLabels.length; i < length; i++) {
                        if (this.slotItems[i] != null) {
                            Npc.drawNameLabel(graphics, null, this.slotItems[i].getOwner().name, 25, 177 + (i + 2) * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("X" + this.costArray[i], 115, 177 + (i + 2) * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString(this.lowGemLabels[i], 230, 177 + (i + 2) * MainMIDlet.lineHeight, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                return;
            }

            case 2: {
                if (this.awaitingConfirm) {
                    this.game.player.drawMessage(graphics, "分解装备");
                }
                return;
            }

            case 4: {
                if (this.awaitingConfirm) {
                    this.game.player.drawMessage(graphics, "装备分解");
                }
                return;
            }

            case 3: {
                if (this.awaitingConfirm) {
                    this.player.drawMessage(graphics, "装备锻造");
                    // While a product is being chosen, its recipe is drawn as "name count 个, " per
                    // material, rebuilt on every frame from recipeTable.
                    this.selectedName = ((Equipment) this.player.getSelected().getOwner()).name;
                    String[][] recipe = (String[][]) this.recipeTable.get(this.selectedName);
                    String s = "";
                    for (int i = 0; i < recipe.length; i++)
                        s = s + recipe[i][0].concat(recipe[i][1]).concat(" 个, ");

                    graphics.setColor(0x5ECF4);
                    graphics.drawString(s, 30, MainCanvas.panelY + (MainCanvas.panelHeight >> 1) - 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (this.jewelView != null) this.jewelView.paint(graphics);
                    else if (this.stoneView != null) this.stoneView.paint(graphics);
                    else if (this.forgeMenu != null) this.forgeMenu.paint(graphics);
                }
                return;
            }
        }
    }

    /**
     * Opens the smith on its menu with the first element tip ready and the five smith entries.
     */
    public final void open() {
        this.state = -1;
        this.animation = new RichTextView(this.forgeTips[0], MainMIDlet.font, 91, 115);
        this.animation.setOrigin(133, 38);
        this.animation.setAlignment(Graphics.TOP | Graphics.LEFT);
        this.animation.setColor(0xFFF3D6);
        this.animationFrame = 0;
        setOptions(craftMenuItems);
        if (this.entries != null) this.menu = new ScrollList(this.entries);
    }

    /**
     * Closes the smith, dropping its pickers, tip and highlight before releasing.
     */
    public final void close() {
        this.listPanel = null;
        this.animation = null;
        this.forgeMenu = null;
        this.stoneView = null;
        this.jewelView = null;
        this.cursorIcon = null;
        release();
    }


    /**
     * Keys for the smith. Each state has a picking phase (awaitingConfirm) in which the bag list
     * takes the keys and confirm puts its selection into the slot, and a slot phase in which the
     * arrows move between slots, select fills or clears a slot and 8192 sends the request; 16384
     * returns to the smith menu.
     */
    public final boolean onKey2(int keyCode)
    {
        try
        {
        switch (this.state)
        {
            default:
                break;

            case -1:
                if (this.menu != null)
                {
                    switch (keyCode)
                    {
                    case 0x00000100:
                    case 0x00002000:
                    case 0x00800000:
                        enterState(this.menu.selected);
                        break;

                    case 0x00004000:
                        return false;

                    default:
                        this.menu.handleKey(keyCode);
                        break;
                    }
                }
                break;

            case 0: // '\0'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                            Sprite2 owner;
                            // Equipment may go into the current slot; a card only into slot 4 or
                            // into the charm slot whose name it carries.
                            if ((owner = screen.game.player.getSelected().getOwner()) instanceof Equipment)
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else if (owner instanceof Card)
                            if (screen.selected == 4)
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else if ((screen.selected == 1 && owner.name.equals(GameDataTables.enhanceCharmNames[0])) || (screen.selected == 2 && owner.name.equals(GameDataTables.enhanceCharmNames[1])) || (screen.selected == 3 && owner.name.equals(GameDataTables.enhanceCharmNames[2])))
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else {
                                screen.game.showMessage("\u8bf7\u6309\u5bf9\u5e94\u9879\u8fdb\u884c\u9009\u62e9");
                                return true;
                            }
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        default:
                            screen.game.handleInputKey(keyCode);
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                    break;
                }
                switch (keyCode)
                {
                case 0x00000002:
                case 0x00100000:
                    screen.selected--;
                    if (screen.selected < 0)
                    {
                        screen.selected = screen.slotItems.length - 1;
                    }
                    // The tip follows the slot cursor, one refine tip per slot.
                    screen.animation.setText(screen.refineTips[screen.selected]);
                    break;

                case 0x00000040:
                case 0x04000000:
                    screen.selected++;
                    if (screen.selected > screen.slotItems.length - 1)
                    {
                        screen.selected = 0;
                    }
                    screen.animation.setText(screen.refineTips[screen.selected]);
                    break;

                case 0x00000100:
                case 0x00800000:
                    if (screen.game.player.getRole() == null)
                    {
                        return true;
                    }
                    // Selecting a filled slot empties it. Slot 0 must be filled before the others
                    // and slot 1 before slots 2 to 4.
                    if (screen.slotItems[screen.selected] != null)
                    {
                        screen.slotItems[screen.selected] = null;
                        screen.costArray[screen.selected] = 0;
                        return true;
                    }
                    if (screen.slotItems[0] == null && screen.selected != 0)
                    {
                        screen.game.showMessage("\u8bf7\u5148\u9009\u62e9\u226eCf60c27\u7cbe\u70bc\u88c5\u5907\u226fC\u3002");
                        return true;
                    }
                    if (screen.slotItems[1] == null && screen.selected != 1 && screen.selected != 0)
                    {
                        screen.game.showMessage("\u8bf7\u5148\u9009\u62e9\u226eCf60c27\u7cbe\u70bc\u77f3\u226fC\u3002");
                        return true;
                    }
                    // Slot 0 opens the equipment list; slots 1 to 3 take the first matching charm
                    // straight from the bag or explain how to get one; slot 4 opens list -17 and
                    // needs at least one entry. Only the list cases go on to the picking phase.
                    switch (screen.selected)
                    {
                    case 0:
                        if (screen.game.player.getRole().bag.equipments.size() > 0)
                        {
                            screen.game.player.openMenu(-3);
                        } else
                        {
                            screen.game.showMessage("\u60a8\u6ca1\u6709\u7528\u4e8e\u226eCf60c27\u7cbe\u70bc\u7684\u88c5\u5907\u226fC\uff0c\u53ef\u4ee5\u901a\u8fc7\u226eC1fccd7\u953b\u9020\u226fC\u83b7\u5f97\u3002");
                            return true;
                        }
                        break;

                    case 1:
                        SlotState found1;
                        if ((found1 = screen.game.player.getRole().bag.findByName(GameDataTables.enhanceCharmNames[0], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found1;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            screen.game.showMessage("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u7cbe\u70bc\u77f3\u226fC\uff0c\u53ef\u4ee5\u901a\u8fc7\u51fb\u6740\u7279\u5b9a\u226eC1fccd7\u526f\u672c\u602a\u7269\u226fC\u83b7\u5f97\u3002");
                        }
                        return true;

                    case 2:
                        SlotState found2;
                        if ((found2 = screen.game.player.getRole().bag.findByName(GameDataTables.enhanceCharmNames[1], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found2;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u4fdd\u5e95\u7b26\u226fC\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u4fdd\u5e95\u7b26\u3002"))
                            .setAction(1, "addScrn(sBuy,\u70ed\u529b\u63a8\u8350)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        return true;

                    case 3:
                        SlotState found3;
                        if ((found3 = screen.game.player.getRole().bag.findByName(GameDataTables.enhanceCharmNames[2], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found3;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u5e78\u8fd0\u7b26\u226fC\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5e78\u8fd0\u7b26\u3002"))
                            .setAction(1, "addScrn(sBuy,\u70ed\u529b\u63a8\u8350)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        return true;

                    case 4:
                        screen.game.player.openMenu(-17);
                        if (screen.game.player.leftItems.size() == 0)
                        {
                            screen.game.showMessage("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u5fc5\u6210\u7b26\u226fC\uff0c\u53ef\u4ee5\u901a\u8fc7\u53c2\u52a0\u5404\u79cd\u226eC1fccd7\u7cbe\u5f69\u6d3b\u52a8\u226fC\u83b7\u5f97\u3002");
                            return true;
                        }
                        break;

                    default:
                        return true;
                    }
                    screen.awaitingConfirm = true;
                    return true;

                case 0x00002000:
                    DataBuffer db;
                    // buildRefineRequest returns null after its own message when slot 0 or 1 is
                    // empty.
                    if ((db = screen.buildRefineRequest(0)) != null)
                    {
                        Message message = new Command2((byte)17, (byte)28, screen.game.player.id, 0, db);
                        message.listener = screen;
                        ((GameFrameCanvas)screen.game).wapConnection.send((Command2)message);
                    }
                    break;

                case 0x00004000:
                    screen.enterState(-1);
                    screen.cursorIcon = null;
                    break;

                default:
                    return true;
                }
                break;
            }

            case 1: // '\001'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                            Sprite2 owner;
                            if ((owner = screen.game.player.getSelected().getOwner()) instanceof Equipment)
                            {
                                // The element count must be 1 or 2 and at most the stack size.
                                if (screen.game.inputValue == 0)
                                {
                                    screen.game.showMessage("\u8bf7\u60a8\u8f93\u5165\u8981\u5347\u7ea7\u7684\u5143\u7d20\u7684\u6570\u91cf");
                                    return true;
                                }
                                if (screen.game.inputValue > screen.game.player.getSelected().index)
                                {
                                    screen.game.showMessage("\u60a8\u5305\u88f9\u4e2d\u6570\u91cf\u4e0d\u591f");
                                    return true;
                                }
                                if (screen.game.inputValue > 2)
                                {
                                    screen.game.showMessage("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                                    return true;
                                }
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = screen.game.inputValue;
                            } else if (owner instanceof Card)
                            if ((screen.selected == 1 && owner.name.equals(GameDataTables.gemToolNames[2])) || (screen.selected == 2 && owner.name.equals(GameDataTables.gemToolNames[1])))
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else
                            {
                                screen.game.showMessage("\u8bf7\u6309\u5bf9\u5e94\u9879\u8fdb\u884c\u9009\u62e9");
                                return true;
                            }
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        default:
                            screen.game.handleInputKey(keyCode);
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                    break;
                }
                switch (keyCode)
                {
                case 0x00000002:
                case 0x00100000:
                    screen.selected--;
                    if (screen.selected < 0)
                    {
                        screen.selected = screen.slotItems.length - 1;
                    }
                    screen.animation.setText(screen.forgeTips[screen.selected]);
                    break;

                case 0x00000040:
                case 0x04000000:
                    screen.selected++;
                    if (screen.selected > screen.slotItems.length - 1)
                    {
                        screen.selected = 0;
                    }
                    screen.animation.setText(screen.forgeTips[screen.selected]);
                    break;

                case 0x00000100:
                case 0x00800000:
                    if (screen.game.player.getRole() == null)
                    {
                        return true;
                    }
                    // Upgrading needs at least one bag item matching filter -8.
                    if (screen.game.player.getRole().bag.filterItems(-8).size() <= 0)
                    {
                        screen.game.showMessage("\u60a8\u6ca1\u6709\u226eCf60c27\u5347\u7ea7\u7684\u5143\u7d20\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u6253\u602a\u226fC\u83b7\u5f97\u6216\u226eC1fccd7\u5bc4\u552eNPC\u226fC\u5904\u8d2d\u4e70");
                        return true;
                    }
                    if (screen.slotItems[screen.selected] != null)
                    {
                        screen.slotItems[screen.selected] = null;
                        screen.costArray[screen.selected] = 0;
                        return true;
                    }
                    switch (screen.selected)
                    {
                    // Slot 0 opens the element list with a quantity box; slot 1 takes a protection
                    // stone from the bag or offers the shop; slot 2 needs an element, fewer than 2
                    // of them, and an upgrade stone.
                    case 0: // '\0'
                        screen.game.player.openMenu(-8);
                        screen.game.startInput();
                        screen.game.setInputLabel("\u6570\u91cf");
                        screen.awaitingConfirm = true;
                        break;

                    case 1: // '\001'
                        SlotState found1;
                        if ((found1 = screen.game.player.getRole().bag.findByName(GameDataTables.gemToolNames[2], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found1;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u5b89\u5168\u4fdd\u62a4", "\u4fdd\u62a4\u77f3\u53ef\u4ee5\u4fdd\u8bc1\u5143\u7d20\u5347\u7ea7\u5931\u8d25\u65f6\uff0c\u5143\u7d20\u4e0d\u4f1a\u635f\u574f\uff08\u4fdd\u62a4\u77f3\u6d88\u5931\uff09\uff0c\u60a8\u73b0\u5728\u6ca1\u6709\u4fdd\u62a4\u77f3\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u4fdd\u62a4\u77f3"))
                            .setAction(1, "addScrn(sBuy,\u5929\u5de5\u5f00\u7269)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        break;

                    case 2: // '\002'
                        if (screen.slotItems[0] == null)
                        {
                            screen.game.showMessage("\u8bf7\u60a8\u5148\u9009\u62e9\u8981\u5347\u7ea7\u7684\u5143\u7d20");
                            return true;
                        }
                        if (screen.costArray[0] >= 2)
                        {
                            screen.game.showMessage("\u5df2\u67092\u4e2a\u5143\u7d20\u4e0d\u9700\u8981\u5347\u7ea7\u77f3!");
                            return true;
                        }
                        SlotState found2;
                        if ((found2 = screen.game.player.getRole().bag.findByName(GameDataTables.gemToolNames[1], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found2;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u5143\u7d20\u5347\u7ea7", "\u4e00\u4e2a\u4f4e\u7ea7\u5143\u7d20\u52a0\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u53ef\u8fdb\u884c\u5143\u7d20\u5347\u7ea7\uff0c\u60a8\u6ca1\u6709\u5143\u7d20\u5347\u7ea7\u77f3\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5143\u7d20\u5347\u7ea7\u77f3"))
                            .setAction(1, "addScrn(sBuy,\u5929\u5de5\u5f00\u7269)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        break;
                    }
                    break;

                case 0x00002000:
                    DataBuffer db;
                    (db = new DataBuffer()).output.writeUTF(player.name);
                    // Payload: NPC name, 1, element id and count, enabled flag, the number of
                    // filled stone slots, then id and count of each filled stone slot in slot
                    // order.
                    db.output.writeInt(1);
                    if (screen.slotItems[0] != null)
                    {
                        db.output.writeInt(screen.slotItems[0].getOwner().id);
                        db.output.writeInt(screen.costArray[0]);
                    } else
                    {
                        screen.game.showMessage("\u8bf7\u9009\u62e9\u4f4e\u7ea7\u5143\u7d20\uff01");
                        return true;
                    }
                    db.output.writeInt(screen.slotItems[0].enabled ? 1 : 0);
                    int filledCount = 0;

                    // count the filled slots after the element slot
                    for (int slot = 1; slot < screen.slotItems.length; slot++)
                    {
                        if (screen.slotItems[slot] != null)
                        {
                            filledCount++;
                        }
                    }

                    db.output.writeInt(filledCount);
                    if (screen.slotItems[1] != null)
                    {
                        db.output.writeInt(screen.slotItems[1].getOwner().id);
                        db.output.writeInt(screen.costArray[1]);
                    }
                    if (screen.slotItems[2] != null)
                    {
                        db.output.writeInt(screen.slotItems[2].getOwner().id);
                        db.output.writeInt(screen.costArray[2]);
                    }
                    // Rejected combinations: one element with no stones, or one element with only
                    // the protection stone; so one element needs the upgrade stone, while two
                    // elements may go with or without protection.
                    if ((screen.costArray[0] == 1 && screen.slotItems[1] == null && screen.slotItems[2] == null) || (screen.costArray[0] == 1 && screen.costArray[1] == 1 && screen.slotItems[2] == null))
                    {
                        screen.game.showMessage("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                        return true;
                    }
                    Message message = new Command2((byte)17, (byte)11, screen.game.player.id, 0, db);
                    message.listener = screen;
                    ((GameFrameCanvas)screen.game).wapConnection.send((Command2)message);
                    break;

                case 0x00004000:
                    screen.enterState(-1);
                    screen.cursorIcon = null;
                    break;

                default:
                    return true;
                }
                break;
            }

            case 2: // '\002'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00002000:
                            Sprite2 owner;
                            if ((owner = screen.game.player.getSelected().getOwner()) != null)
                            {
                                // Decompose (.宝) needs stats[3] of at least 3 and stats[1] of at
                                // least 15; the request (17/21) sends id, enabled flag and count
                                // field.
                                if (((Equipment)owner).stats[3] < 3 || ((Equipment)owner).stats[1] < 15)
                                {
                                    screen.game.showMessage("\u8be5\u88c5\u5907\u4e0d\u80fd\u5206\u89e3, \u53ea\u6709\u226eCf60c2715\u7ea7\u226fC\u4ee5\u4e0a\u7684\u226eCfc7e03\u6a59\u8272\u226fC\u548c\u226eC7e2ebb\u7d2b\u8272\u226fC\u88c5\u5907\u624d\u80fd\u5206\u89e3");
                                    break;
                                }
                                DataBuffer db;
                                (db = new DataBuffer()).output.writeInt(((Equipment)screen.game.player.getSelected().getOwner()).id);
                                db.output.writeInt(screen.game.player.getSelected().enabled ? 1 : 0);
                                db.output.writeInt(screen.game.player.getSelected().count);
                                Message message = new Command2((byte)17, (byte)21, screen.game.player.id, 0, db);
                                message.listener = screen;
                                ((GameFrameCanvas)screen.game).wapConnection.send((Command2)message);
                            }
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.enterState(-1);
                            break;

                        default:
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                }
            }
            break;

            case 3: // '\003'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                            // Choosing a product sends its id (17/23); the reply subtracts the
                            // materials.
                            if ((player.getSelected()) != null)
                            {
                                screen.selectedName = ((Equipment)player.getSelected().getOwner()).name;
                                DataBuffer db;
                                (db = new DataBuffer()).output.writeInt(((Equipment)player.getSelected().getOwner()).id);
                                Message message = new Command2((byte)17, (byte)23, screen.game.player.id, 0, db);
                                message.listener = screen;
                                ((GameFrameCanvas)screen.game).wapConnection.send((Command2)message);
                            }
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            break;

                        default:
                            player.handleKey(keyCode);
                            break;
                    }
                    break;
                }
                // Pickers are handled innermost first, and each confirm opens the next: forgeMenu
                // sets pageIndex and opens stoneView, stoneView sets rareNone from fusionLevels
                // and opens jewelView, jewelView sets rareFlag from levelRates and sends 17/22
                // with pageIndex, rareFlag, rareNone. Choosing rows 1, 3 and 2 sends 1, 45, 6.
                if (screen.jewelView != null)
                {
                    screen.jewelView.handleKey(keyCode);
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                        case 0x00800000:
                            screen.rareFlag = screen.levelRates[screen.jewelView.selected];
                            DataBuffer db;
                            (db = new DataBuffer()).output.writeInt(screen.pageIndex);
                            db.output.writeInt(screen.rareFlag);
                            db.output.writeInt(screen.rareNone);
                            Message message = new Command2((byte)17, (byte)22, screen.game.player.id, 0, db);
                            message.listener = screen;
                            ((GameFrameCanvas)screen.game).wapConnection.send((Command2)message);
                            break;

                        case 0x00004000:
                            screen.jewelView = null;
                            break;
                    }
                } else if (screen.stoneView != null)
                {
                    screen.stoneView.handleKey(keyCode);
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                        case 0x00800000:
                            screen.rareNone = screen.fusionLevels[screen.stoneView.selected];
                            screen.jewelView = new ScrollList(screen.levelLabels);
                            break;

                        case 0x00004000:
                            screen.stoneView = null;
                            break;
                    }
                } else if (screen.forgeMenu != null)
                {
                    screen.forgeMenu.handleKey(keyCode);
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                        case 0x00800000:
                            screen.pageIndex = screen.forgeMenu.selected;
                            screen.stoneView = new ScrollList(screen.armorLabels);
                            break;

                        case 0x00004000:
                            screen.enterState(-1);
                            screen.forgeMenu = null;
                            break;
                    }
                }
                break;
            }

            case 4: // '\004'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00002000:
                            Sprite2 owner;
                            // Decompose (.材) rejects stats[3] of 0 or less, bound items and
                            // stats[2] of -2, then sends id, enabled flag and count field (17/25).
                            if ((owner = screen.game.player.getSelected().getOwner()) == null)
                            {
                                return true;
                            }
                            if (((Equipment)owner).stats[3] <= 0)
                            {
                                screen.game.showMessage("\u8be5\u88c5\u5907\u4e0d\u80fd\u5206\u89e3\uff0c\u8bf7\u9009\u62e9\u9664\u226eCf60c27\u767d\u8272\u4ee5\u5916\u7684\u88c5\u5907\u226fC\u8fdb\u884c\u5206\u89e3");
                                return true;
                            }
                            if (isBound(screen.game.player.getSelected()))
                            {
                                screen.game.showMessage("\u8be5\u7269\u54c1\u4e0d\u80fd\u88ab\u7cbe\u7ec3");
                                return true;
                            }
                            if (((Equipment)owner).stats[2] == -2)
                            {
                                screen.game.showMessage("\u5b9d\u77f3\u4e0d\u80fd\u7cbe\u7ec3!");
                                return true;
                            }
                            DataBuffer db;
                            (db = new DataBuffer()).output.writeInt(owner.id);
                            db.output.writeInt(screen.game.player.getSelected().enabled ? 1 : 0);
                            db.output.writeInt(screen.game.player.getSelected().count);
                            Message message = new Command2((byte)17, (byte)25, screen.game.player.id, 0, db);
                            message.listener = screen;
                            ((GameFrameCanvas)screen.game).wapConnection.send((Command2)message);
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.enterState(-1);
                            break;

                        default:
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                    return true;
                }
            }
            break;
        }
        return true;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

// Menu screen for recovery, guild queries, refining requests and player trading.

    // Builds the refine request; returns null when the equipment or refining stone slot is empty.
    private DataBuffer buildRefineRequest(int i) {
        // Layout: NPC name, mode 0, equipment id and enabled flag, stone id, then the ids of slots
        // 2 to 4 with 0 for each empty one. A write failure is printed and the buffer is still
        // returned.
        DataBuffer dataBuffer = new DataBuffer();
        try {
            dataBuffer.output.writeUTF(player.name);
            dataBuffer.output.writeInt(0);
            if (this.slotItems[0] == null) {
                this.game.showMessage("请选择装备！");
                return null;
            }
            dataBuffer.output.writeInt(this.slotItems[0].getItem().id);
            dataBuffer.output.writeInt(this.slotItems[0].enabled ? 1 : 0);
            if (this.slotItems[1] == null) {
                this.game.showMessage("请选择精炼石！");
                return null;
            }
            dataBuffer.output.writeInt(this.slotItems[1].getItem().id);
            if (this.slotItems[2] != null) {
                dataBuffer.output.writeInt(this.slotItems[2].getItem().id);
            } else {
                dataBuffer.output.writeInt(0);
            }
            if (this.slotItems[3] != null) {
                dataBuffer.output.writeInt(this.slotItems[3].getItem().id);
            } else {
                dataBuffer.output.writeInt(0);
            }
            if (this.slotItems[4] != null) {
                dataBuffer.output.writeInt(this.slotItems[4].getItem().id);
            } else {
                dataBuffer.output.writeInt(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataBuffer;
    }

    /**
     * Opens the recovery NPC on its two-entry menu.
     */
    public void initScreen() {
        setOptions(recoverLabels);

        if (entries != null) {
            this.menu = new ScrollList(entries);
        }
    }

    /**
     * Closing the recovery screen only releases the shared state.
     */
    public void onShow() {
        release();
    }

    public void paintMenu(Graphics g) {
        if (this.menu != null) {
            this.menu.paint(g);
            drawVisibleRows(g, this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
        }
    }

    /**
     * Keys for the recovery NPC: restore sends 8/5 unless attributes 4 and 5 already equal 2 and
     * 3; the bind-point entry sends 8/6 with the scene code and the player's anchor, attaching
     * both for the reply; other rows are checked and dispatched as script rows.
     */
    public boolean handleCommand(int command) {
        try {
            if (this.menu != null) {
                switch (command) {
                    default:
                        this.menu.handleKey(command);
                        break;
                    case 256:
                    case 8192:
                    case 8388608:
                        int selected = this.menu.selected;
                        DataBuffer dataBuffer = new DataBuffer();

                        if (this.entries[selected] == recoverLabels[0]) {
                            Unit unit;
                            // Attributes 2 and 3 already equal to 4 and 5 mean nothing to restore.
                            if ((unit = this.game.player.getData()).getAttribute(4) == unit.getAttribute(2) && unit.getAttribute(5) == unit.getAttribute(3)) {
                                this.game.showMessage("您不需要恢复");
                                return true;
                            }

                            dataBuffer.output.writeUTF(player.name);
                            Command2 command2 = new Command2((byte) 8, (byte) 5, this.game.player.id, 0, dataBuffer);
                            command2.listener = this;
                            ((GameFrameCanvas) this.game).wapConnection.send(command2);
                        } else {
                            if (this.entries[selected] == recoverLabels[1]) {
                                dataBuffer.output.writeUTF(player.name);
                                // The scene code and the anchor are written here and also attached
                                // as arguments, which the 8/6 reply stores.
                                dataBuffer.output.writeUTF(this.game.showDefaultCommands().sceneCode);
                                dataBuffer.output.writeInt(this.game.player.sprite.anchorX);
                                dataBuffer.output.writeInt(this.game.player.sprite.anchorY);
                                Command2 command2 = new Command2((byte) 8, (byte) 6, this.game.player.id, 0, dataBuffer);
                                command2.setArgs(new Object[]{this.game.showDefaultCommands().sceneCode, new int[]{this.game.player.sprite.anchorX, this.game.player.sprite.anchorY}});
                                command2.ready = false;
                                command2.listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(command2);

                                return true;
                            }

                            if (this.levels[this.menu.selected] == 0) {
                                this.game.showMessage(new StringBuffer().append("您还没有达到此任务的≮Cfb8cff等级要求≯C").append(this.requiredLevels[this.menu.selected]).append("级，赶紧去升级吧").toString());
                                return true;
                            }

                            if (this.levels[this.menu.selected] == 1) {
                                this.game.showMessage(new StringBuffer().append("您还没有达到此任务的≮Cfb8cff声望要求≯C:").append(this.requiredReputations[this.menu.selected]).toString());
                                return true;
                            }

                            dispatchTalk(this.menu.selected);
                        }

                        return true;
                    case 16384:
                        return false;
                }
            }

            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private void setState(int state) {
        // Guild-desk states: -1 rebuilds the menu, 0 shows the create dialog (action "fCrt") and
        // stays on the menu, 1 opens the record query choices or sends the guild information
        // request 21/16; higher values are script rows.
        this.recordIndex = state;

        switch (this.recordIndex) {
            case -1:
                loadMenuTabs();
                return;

            case 0:
                InfoCard infoCard;
                (infoCard = new InfoCard("创建帮派需要将军令和10000金币")).setPrimaryAction(1, "fCrt");
                infoCard.setSecondaryAction(24, "!back");
                MainCanvas.showAlert(infoCard);
                this.recordIndex = -1;
                return;

            case 1:
                if (this.entries[this.menu.selected].equals(helpLabels[1][0])) {
                    this.choiceMenu = new ScrollList(this.queryLabels);
                    this.resultPage = 1;
                    this.dayValue = 0;
                    this.queryMonth = "";
                    this.recordIndex = 1;
                    return;
                }

                if (this.entries[this.menu.selected].equals(helpLabels[1][1])) {
                    // The 21/16 reply shows the information and returns to the menu.
                    Command2 command2 = new Command2((byte) 21, (byte) 16, this.game.player.id, 0, new DataBuffer());
                    command2.listener = this;
                    ((GameFrameCanvas) this.game).wapConnection.send(command2);
                }

                return;

            default:
                if (this.levels[this.menu.selected] == 0) {
                    this.game.showMessage(new StringBuffer().append("您还没有达到此任务的≮Cfb8cff等级要求≯C").append(this.requiredLevels[this.menu.selected]).append("级，赶紧去升级吧").toString());
                    this.recordIndex = -1;
                    return;
                }

                if (this.levels[this.menu.selected] == 1) {
                    this.game.showMessage(new StringBuffer().append("您还没有达到此任务的≮Cfb8cff声望要求≯C:").append(this.requiredReputations[this.menu.selected]).toString());
                    this.recordIndex = -1;
                    return;
                }

                dispatchTalk(this.menu.selected);
                return;
        }

    }

    public void loadMenuTabs() {
        this.recordIndex = -1;

        // NPC sprite bits 2 shifted right by 2 choose the desk: 4 offers creating a guild, 5 the
        // two queries.
        switch ((byte) (player.sprite.getBits((byte) 2) >> 2)) {
            case 4:
                setOptions(helpLabels[0]);
                break;

            case 5:
                setOptions(helpLabels[1]);
                break;
        }

        if (this.entries != null) {
            this.menu = new ScrollList(this.entries);
        }
    }

    public void clearSelections() {
        this.backdrop = null;
        this.choiceMenu = null;
        this.helpBox = null;
        release();
    }

    /**
     * Draws the guild desk: the menu, the query choices with the month box, or the result page
     * over a full background.
     */
    public void paintState(Graphics g) {
        switch (this.recordIndex) {
            case -1:
                if (this.menu != null) {
                    this.menu.paint(g);
                    drawVisibleRows(g, this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
                }

                return;

            case 1:
                if (this.helpBox != null) {
                    GameFrameCanvas.drawFullBackground(g);

                    if (this.backdrop != null) {
                        this.backdrop.drawAligned(g, 0, 0, 20);
                    }

                    GameFrameCanvas.drawHeaderPanel(g, 120, 3, this.queryLabels[this.choiceMenu.selected]);
                    this.helpBox.paint(g);
                    // Shows the page counter as resultPage of dayValue, one line above y 290.
                    GameFrameCanvas.drawProgressCount(g, 120, 290 - MainMIDlet.lineHeight, this.resultPage, this.dayValue);
                    return;
                }

                if (this.choiceMenu != null) {
                    this.choiceMenu.paint(g);
                }

                if (this.game.inputVisible) {
                    this.game.drawInput(g);
                }

                return;

            default:
        }
    }

    /**
     * Keys for the guild desk. In the results, left and right move one page and scroll by
     * pageLines lines, stopping at 1 and dayValue; back closes the results and leaves the query
     * choices.
     */
    public boolean handleKeyState(int key) {
        switch (this.recordIndex) {
            case -1:
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                        if (this.entries[this.menu.selected].equals(helpLabels[1][0]) || this.entries[this.menu.selected].equals(helpLabels[1][1])) {
                            setState(1);
                        } else if (this.entries[this.menu.selected].equals(helpLabels[0][0])) {
                            setState(0);
                        } else {
                            setState(3);
                        }

                        return true;

                    case 16384:
                        return false;

                    default:
                        this.menu.handleKey(key);
                        return true;
                }

            case 1:
                if (this.helpBox != null) {
                    switch (key) {
                        case MainCanvas.LEFT_PRESSED:
                        case 4194304:
                            if (this.resultPage <= 1) {
                                this.resultPage = 1;
                            } else {
                                this.resultPage--;
                                this.helpBox.scrollBy(-this.pageLines * MainMIDlet.lineHeight);
                            }

                            return true;

                        case MainCanvas.RIGHT_PRESSED:
                        case 16777216:
                            if (this.resultPage >= this.dayValue) {
                                this.resultPage = this.dayValue;
                            } else {
                                this.resultPage++;
                                this.helpBox.scrollBy(this.pageLines * MainMIDlet.lineHeight);
                            }

                            return true;

                        case 16384:
                            this.helpBox = null;
                            this.game.inputVisible = false;
                            this.backdrop = null;
                            return true;

                        default:
                            return true;
                    }
                }

                if (this.game.inputVisible) {
                    switch (key) {
                        case 256:
                        case 8192:
                            this.queryMonth = String.valueOf(this.game.inputValue);

                            // A typed year-month must have six digits and a last pair of at most
                            // 12: 200913 is refused and 200901 is sent.
                            if (this.queryMonth.length() != 6) {
                                this.game.showMessage("输入不合法，请按正确格式输入≮Cf60c27（例如200901）≯C");
                                return true;
                            }

                            if (Integer.parseInt(this.queryMonth.substring(this.queryMonth.length() - 2, this.queryMonth.length())) > 12) {
                                this.game.showMessage("输入不合法，请按正确格式输入≮Cf60c27（例如200901）≯C");
                                return true;
                            }

                            sendNameRequest(this.choiceMenu.selected);
                            return true;

                        case 16384:
                            this.game.inputVisible = false;
                            return true;

                        default:
                            this.game.handleInputKey(key);
                            return true;
                    }
                }

                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                        if (this.choiceMenu.selected == 2) {
                            this.game.startInput();
                            // Choice 2 starts the box from the current time formatted with pattern
                            // 4.
                            this.game.inputValue = Integer.parseInt(MainMIDlet.formatTime(MainCanvas.lastActionTimeB, 4));
                        } else {
                            // Options 0 and 1 send whatever queryMonth holds, which is "" right
                            // after setState(1).
                            sendNameRequest(this.choiceMenu.selected);
                        }

                        return true;

                    case 16384:
                        this.choiceMenu = null;
                        this.recordIndex = -1;
                        return true;

                    default:
                        this.choiceMenu.handleKey(key);
                        return true;
                }
        }

        return true;
    }

    /**
     * Sends the purchase-record query (21/15) with the choice index and queryMonth.
     */
    private void sendNameRequest(int selected) {
        try {
            DataBuffer dataBuffer = new DataBuffer();
            dataBuffer.output.writeInt(selected);
            dataBuffer.output.writeUTF(this.queryMonth);
            Command2 command2 = new Command2((byte) 21, (byte) 15, this.game.player.id, 0, dataBuffer);
            command2.listener = this;
            ((GameFrameCanvas) this.game).wapConnection.send(command2);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private void setTradeState(int state) {
        // Moves the trade to a state and sets its status line; state 0 also clears the money and
        // both offer flags and allows the final confirm again, state 2 marks both offers in.
        this.countB = state;

        switch (this.countB) {
            case 0:
                this.message = "请选择您要交易的物品和输入您要交易的金钱.";
                this.pendingRefresh = false;
                this.bagLoaded = false;
                this.bulkCount = 0;
                this.refreshing = true;
                return;

            case 1:
                this.message = "选择完毕,等待对方选择完毕.";
                this.pendingRefresh = true;
                return;

            case 2:
                this.message = "请确定对方选择的交易物品和金钱是否正确,最后确定交易.";
                this.pendingRefresh = true;
                this.bagLoaded = true;
                this.refreshing = true;
                return;

            case 3:
                this.message = "您已经确定交易了,等待对方确定交易.";
                return;

            default:
        }
    }

    /**
     * Starts a trade with empty offers, the cursor on the horse row of the own column, and the
     * horse view as detailView.
     */
    public void openTrade() {
        this.message = "请选择您要交易的物品";
        this.countB = 0;
        this.myConfirm = 0;
        this.braceletIndex = 0;
        this.bagA = new ItemInventory();
        this.bagB = new ItemInventory();
        this.leftSlots = new SlotState[this.slotCount - 1];
        this.braceletList = new SlotState[this.slotCount - 1];
        this.awaitingConfirm = false;
        this.bagLoaded = false;
        this.pendingRefresh = false;
        this.detailView = GuildScreen.getInstance();
        if (this.applyButton == null) {
            this.applyButton = PixelImage.createFilled(110, MainMIDlet.lineHeight, 1711276032);
        }
    }

    /**
     * Ends a trade, taking the canvas out of trading mode and dropping both offers and horses.
     */
    public void closeTrade() {
        this.leftSlots = null;
        this.braceletList = null;
        this.bagA = null;
        this.bagB = null;
        this.awaitingConfirm = false;
        this.bagLoaded = false;
        this.pendingRefresh = false;
        this.game.setTrading(false);
        this.detailView = null;
        this.applyButton = null;
        release();
        this.leftPet = null;
        this.exchangeItem = null;
    }

    /**
     * Draws the trade: the horse picker or the bag list while choosing, otherwise two columns of
     * horse, item and money rows with a highlight at (myConfirm, braceletIndex). The preview panel
     * shows the item or horse under the cursor of the active column.
     */
    public final void paintTrade(Graphics graphics) {
        if (this.pickingPet) {
            this.detailView.drawMenu(graphics);
            return;
        }

        if (this.awaitingConfirm) {
            this.game.player.drawMessage(graphics, "包裹");
            if (this.game.player.getRole().bag.getEntryCount() < this.game.player.getRole().reserve) {
                int inputX = this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputOffset;
                int row = this.game.player.cursor - (this.game.player.listEmpty == 1 ? this.game.player.scrollRight : this.game.player.scrollTop);
                //数量输入框
                this.game.setInputLayout(inputX,
                        167 + MainMIDlet.lineHeight * row + MainMIDlet.lineHeight / 2 + 2,
                        99);
                this.game.drawInput(graphics);
            }
            return;
        }
        MainCanvas.drawTitle(graphics, "交易");
        GameFrameCanvas.drawColoredFrame(graphics, 5, 167, 232, MainCanvas.layoutA + MainCanvas.layoutB, 2950917);
        GameFrameCanvas.drawPanelFrame(graphics, 123, 25, 116, 140, -1);
        GameFrameCanvas.drawPanelFrame(graphics, 5, 25, 116, 140, -1);
        // The highlight is drawn on horse and item rows; the money row highlights its money bar
        // instead.
        if (this.braceletIndex < this.slotCount) {
            if (this.applyButton != null) {
                this.applyButton.drawAligned(graphics, 5 + (this.myConfirm == 0 ? 2 : 120), this.braceletIndex * MainMIDlet.lineHeight + 177 + 6, 20);
            }
            graphics.drawImage(ResManager.uiImages[27], 5 + (this.myConfirm == 0 ? 2 : 120), this.braceletIndex * MainMIDlet.lineHeight + 177 + 7, 20);
        }

        if (this.bagLoaded) {
            GameFrameCanvas.drawBorderedBox(graphics, 125, 169, 111, MainCanvas.layoutA - 4, this.borderColors, -1);
        }

        if (this.pendingRefresh) {
            GameFrameCanvas.drawBorderedBox(graphics, 7, 169, 111, MainCanvas.layoutA - 4, this.borderColors, -1);
        }

        int leftRows = this.leftSlots.length + 1;
        for (int idx = 0; idx < leftRows; ++idx) {
            if (idx == 0) {
                // Row 0 of the own column shows the horse panel only while it has the cursor.
                if (this.leftPet != null && this.braceletIndex == 0 && this.myConfirm == 0) {
                    this.detailView.bodyText.render(graphics);
                    GameFrameCanvas.updatePanel(this.detailView.bodyText);
                    if (this.petDetail != null) {
                        this.petDetail.tick(false);
                        this.petDetail.state = this.leftPet.type == 0 ? (byte) 0 : (byte) 1;
                        this.petDetail.render(graphics, 63, 105);
                    }
                }
            } else if (this.leftSlots[idx - 1] != null) {
                // Equipment names take the colour of their quality stat (getStat(3)).
                if (this.leftSlots[idx - 1].getOwner() instanceof Equipment && ((Equipment) this.leftSlots[idx - 1].getOwner()).stats != null) {
                    graphics.setColor(GameDataTables.colorValues[((Equipment) this.leftSlots[idx - 1].getOwner()).getStat(3)]);
                } else {
                    graphics.setColor(16774102);
                }

                Npc.drawNameLabel(graphics, null, this.leftSlots[idx - 1].getOwner().name, 11, idx * MainMIDlet.lineHeight + 177 + 7, 20);
                graphics.drawString("X" + this.leftSlots[idx - 1].index, 114, idx * MainMIDlet.lineHeight + 177 + 7, 24);
                if (this.myConfirm == 0 && idx == this.braceletIndex) {
                    this.leftSlots[idx - 1].getOwner().drawCard(graphics, 131, 35, 96, 120);
                    this.leftSlots[idx - 1].getOwner().drawAt(graphics, 63, 105);
                }
            } else {
                graphics.setColor(16774102);
                graphics.drawString("物品", 115, idx * MainMIDlet.lineHeight + 177 + 7, 24);
            }
        }

        int rowCount = this.braceletList.length + 1;

        for (int rIdx = 0; rIdx < rowCount; ++rIdx) {
            if (rIdx == 0) {
                if (this.myConfirm == 1 && rIdx == this.braceletIndex && this.exchangeItem != null && this.exchangeItem.horseId != -1) {
                    if (this.exchangeItem != null) {
                        if (this.detailView.bodyText != null) {
                            this.detailView.bodyText.render(graphics);
                            GameFrameCanvas.updatePanel(this.detailView.bodyText);
                        }

                        if (this.petDetail != null) {
                            this.petDetail.tick(false);
                            this.petDetail.state = this.exchangeItem.type == 0 ? (byte) 0 : (byte) 1;
                            this.petDetail.render(graphics, 63, 105);
                        }
                    }
                }
            } else if (this.braceletList[rIdx - 1] != null) {
                if (this.braceletList[rIdx - 1].getOwner() instanceof Equipment) {
                    graphics.setColor(GameDataTables.colorValues[((Equipment) this.braceletList[rIdx - 1].getOwner()).getStat(3)]);
                } else {
                    graphics.setColor(16774102);
                }

                Npc.drawNameLabel(graphics, null, this.braceletList[rIdx - 1].getOwner().name, 129, rIdx * MainMIDlet.lineHeight + 177 + 7, 20);
                graphics.drawString("X" + this.braceletList[rIdx - 1].index, 234, rIdx * MainMIDlet.lineHeight + 177 + 7, 24);
                if (this.myConfirm == 1 && rIdx == this.braceletIndex) {
                    this.braceletList[rIdx - 1].getOwner().drawCard(graphics, 131, 35, 96, 120);
                    this.braceletList[rIdx - 1].getOwner().drawAt(graphics, 63, 105);
                }
            } else {
                graphics.setColor(16774102);
                graphics.drawString("物品", 230, rIdx * MainMIDlet.lineHeight + 177 + 7, 24);
            }
        }

        graphics.setColor(16774102);
        graphics.drawString(this.leftPet == null ? "骑宠" : this.leftPet.name, 115, 177 + MainMIDlet.lineHeight + 5, 40);
        graphics.drawString(this.exchangeItem != null && this.exchangeItem.horseId != -1 ? this.exchangeItem.name : "骑宠", 230, 177 + MainMIDlet.lineHeight + 5, 40);
        // Own offered money on the left, partner's on the right.
        MainCanvas.drawImageCountWithBar(graphics, 7, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.bagA.money, this.braceletIndex == this.slotCount ? 1 : 0);
        MainCanvas.drawImageCountWithBar(graphics, 123, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.bagB.money, 0);
        MainMIDlet.drawScrollingString(graphics, this.message, 0, 167 - MainMIDlet.lineHeight, 240, 8, 240, this.hiddenCodes, 5251593, 65280);
        if (this.listPanel != null) {
            this.listPanel.paint(graphics);
        }

    }

    /**
     * Keys for the trade, with the open layer first: horse picker, replace/remove menu, quantity
     * entry from the bag, then row and column movement followed by the action of the current trade
     * state.
     */
    public final boolean keyPressed(int key) {
        try {
            if (this.pickingPet) {
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                    {
                        if (GuildScreen.isSlotFree(this.game.player, this.detailView.horseIndex)) {
                            this.game.showMessage("此栏没有骑宠");
                        } else {
                            // A non-empty stable slot becomes the own horse and its panel and
                            // sprite are shown.
                            this.leftPet = this.game.player.getRole().horses[this.detailView.horseIndex];   //放宠物
                            this.detailView.bodyText = this.leftPet.buildInfoPanel(136, 37, 91, 115);  //宠物信息
                            this.petDetail = GuildScreen.createHorseSprite(this.leftPet);
                            this.pickingPet = false;
                        }
                        break;
                    }
                    case 16384:
                    {
                        this.pickingPet = false;
                        break;
                    }
                    default:
                        this.detailView.handleKey6(key);
                }

                return true;
            } else {
                if (this.listPanel != null) {   //替换 / 取消 菜单
                    this.listPanel.handleKey(key);
                    switch (key) {
                        case 256:
                        case 8192:
                        case 8388608:
                            switch (this.listPanel.selected) {
                                case 0:   //替换
                                    if (this.braceletIndex == 0) {
                                        this.detailView = GuildScreen.getInstance();
                                        this.detailView.openStable(2);
                                        this.pickingPet = true;
                                        this.listPanel = null;
                                        return true;
                                    }
                                    this.game.player.openMenu(-1);

                                    this.game.startInput();
                                    this.game.setInputLabel("数量:");
                                    this.game.inputValue = 1;
                                    ((GameFrameCanvas) this.game).setMenuCommands(new int[]{1, 24, 33});
                                    this.awaitingConfirm = true;
                                    this.listPanel = null;
                                    return true;
                                case 1: //从交易栏去掉
                                    if (this.braceletIndex == 0) {
                                        this.leftPet = null;
                                    } else {
                                        // Removing an item zeroes it in bagA and rebuilds the two
                                        // rows from what is left, in equipment, prop, skill order.
                                        this.bagA.setCount(this.leftSlots[this.braceletIndex - 1].getOwner(), 0, false, 0);
                                        this.leftSlots = new SlotState[this.slotCount - 1];
                                        int target = 0;
                                        int source = 0;

                                        for (int size = this.bagA.equipments.size(); source < size; ++target) {
                                            this.leftSlots[target] = (SlotState) this.bagA.equipments.elementAt(source);
                                            ++source;
                                        }

                                        source = 0;

                                        for (int size = this.bagA.props.size(); source < size; ++target) {
                                            this.leftSlots[target] = (SlotState) this.bagA.props.elementAt(source);
                                            ++source;
                                        }

                                        source = 0;

                                        for (int size = this.bagA.skills.size(); source < size; ++target) {
                                            this.leftSlots[target] = (SlotState) this.bagA.skills.elementAt(source);
                                            ++source;
                                        }
                                    }

                                    this.listPanel = null;
                                    ((GameFrameCanvas) this.game).setMenuCommands(new int[]{1, 24, 33});
                                    return true;
                                default:
                                    return true;
                            }
                        case 16384:
                            ((GameFrameCanvas) this.game).setMenuCommands(new int[]{1, 24, 33});
                            this.listPanel = null;
                            return true;
                    }
                    return true;
                } else if (this.awaitingConfirm) {
                    if (this.game.player.getSelected() == null) {
                        this.game.showMessage("您包裹里没任何物品");
                        this.game.startInput();
                        this.awaitingConfirm = false;
                        return true;
                    } else {
                        this.game.handleInputKey(key);
                        this.game.player.handleKey(key);
                        switch (key) {
                            case 256:
                            case 8192:
                            {
                                // An offered quantity must be from 1 to the stack size and the
                                // item must pass isLocked; it replaces the row's previous item in
                                // bagA, then the rows are rebuilt in equipment, prop, skill order.
                                if (this.game.inputValue == 0) {
                                    this.game.showMessage("请输入数量");
                                    return true;
                                }

                                if (this.game.inputValue > this.game.player.getSelected().index) {
                                    this.game.showMessage("您包裹中的数量不够");
                                    return true;
                                }

                                //物品是否能交易
                                if (isLocked(this.game.player.getSelected())) {
                                    this.game.showMessage("您选中的物品不能交易");
                                    return true;
                                }

                                // The row's previous item is taken out of bagA first, so each row
                                // holds one item.
                                if (this.leftSlots[this.braceletIndex - 1] != null) {
                                    this.bagA.setCount(this.leftSlots[this.braceletIndex - 1].getOwner(), 0, false, 0);
                                }
                                this.bagA.setCount(this.game.player.getSelected().getOwner(), this.game.inputValue, false, 0);
                                int target = 0;
                                int source = 0;
                                //交易格
                                for (int size = this.bagA.equipments.size(); source < size; ++target) {
                                    this.leftSlots[target] = (SlotState) this.bagA.equipments.elementAt(source);
                                    ++source;
                                }

                                source = 0;

                                for (int size = this.bagA.props.size(); source < size; ++target) {
                                    this.leftSlots[target] = (SlotState) this.bagA.props.elementAt(source);
                                    ++source;
                                }

                                source = 0;

                                for (int size = this.bagA.skills.size(); source < size; ++target) {
                                    this.leftSlots[target] = (SlotState) this.bagA.skills.elementAt(source);
                                    ++source;
                                }
                                this.game.startInput();
                                this.awaitingConfirm = false;
                                break;
                            }
                            case 16384:
                                this.game.startInput();
                                this.game.inputValue = 1;
                                this.awaitingConfirm = false;
                        }

                        return true;
                    }
                } else {
                    switch (key) {
                        case 2:
                            // Up stops at row 0; left and right switch columns (not from the money
                            // row) and show the horse panel of the column being entered; down
                            // reaches the money row only in the own column before locking.
                            this.braceletIndex -= this.braceletIndex > 0 ? 1 : 0;
                            break;
                        case 4:
                            if (this.braceletIndex == this.slotCount) {
                                return true;
                            }

                            if (this.myConfirm == 1) {
                                if (this.leftPet != null) {
                                    this.petDetail = GuildScreen.createHorseSprite(this.leftPet);
                                    this.detailView.bodyText = this.leftPet.buildInfoPanel(136, 37, 91, 115);
                                } else {
                                    this.petDetail = null;
                                    this.detailView.bodyText = null;
                                }
                            }

                            this.myConfirm -= this.myConfirm == 1 ? 1 : 0;
                            break;
                        case 32:
                            if (this.braceletIndex == this.slotCount) {
                                return true;
                            }

                            if (this.myConfirm == 0) {
                                if (this.exchangeItem != null) {
                                    this.detailView.bodyText = this.exchangeItem.buildInfoPanel(136, 37, 91, 115);
                                    this.petDetail = GuildScreen.createHorseSprite(this.exchangeItem);
                                } else {
                                    this.petDetail = null;
                                    this.detailView.bodyText = null;
                                }
                            }

                            this.myConfirm += this.myConfirm == 0 ? 1 : 0;
                            break;
                        case 64:
                            if (this.myConfirm == 0 && !this.pendingRefresh) {
                                this.braceletIndex += this.braceletIndex < this.slotCount ? 1 : 0;
                            } else {
                                this.braceletIndex += this.braceletIndex < this.slotCount - 1 ? 1 : 0;
                            }
                            break;
                        default:
                            break;
                    }

                    Command2 packet;
                    switch (this.countB) {
                        case 0:
                            //钱
                            if (this.braceletIndex == this.slotCount && this.myConfirm == 0) {
                                // On the money row, digits edit the offered money, capped at the
                                // bag's money: typing 9999 while holding 500 offers 500.
                                this.bulkCount = MainCanvas.updateInputValue(key, this.bulkCount);
                                if (this.bulkCount >= this.game.player.state.bag.money) {
                                    this.bulkCount = this.game.player.state.bag.money;
                                }

                                this.bagA.money = this.bulkCount;
                            } else if (this.awaitingConfirm && this.myConfirm == 0) {
                                this.game.handleInputKey(key);
                            }

                            switch (key) {
                                case 256:
                                    // Select on the horse row opens the stable picker, or the
                                    // replace/remove menu when a horse is already offered; on an
                                    // item row it opens that menu for a filled row or the bag with
                                    // a quantity box for an empty one.
                                    if (this.braceletIndex == 0) {
                                        if (this.leftPet != null) {  //替换取消
                                            this.listPanel = new ScrollList(this.replaceCancelLabels);
                                            break;
                                        }

                                        this.detailView.openStable(2);
                                        this.pickingPet = true;
                                        break;
                                    }

                                    if (this.leftSlots[this.braceletIndex - 1] != null) {
                                        this.listPanel = new ScrollList(this.replaceCancelLabels);
                                        return true;
                                    } else {
                                        this.game.player.openMenu(-1);
                                        this.game.startInput();
                                        this.game.setInputLabel("数量:");
                                        this.awaitingConfirm = true;
                                    }
                                    break;
                                case 8192:  //确认交易
                                {
                                    // Locking the offer (10/8) sends money, then for equipment,
                                    // props and skills a count followed by id, quantity and count
                                    // field per item, then the horse id or -1.
                                    DataBuffer dataBuffer = new DataBuffer();
                                    DataOutputStream dataOutput = dataBuffer.output;
                                    dataOutput.writeInt(this.bagA.money);

                                    dataOutput.writeInt(this.bagA.equipments.size());
                                    int size = this.bagA.equipments.size();
                                    for (int n = 0; n < size; ++n) {
                                        dataOutput.writeInt(((SlotState) this.bagA.equipments.elementAt(n)).getOwner().id);
                                        dataOutput.writeInt(((SlotState) this.bagA.equipments.elementAt(n)).index);
                                        dataOutput.writeInt(((SlotState) this.bagA.equipments.elementAt(n)).count);
                                    }

                                    dataOutput.writeInt(this.bagA.props.size());
                                    size = this.bagA.props.size();
                                    for (int n = 0; n < size; ++n) {
                                        dataOutput.writeInt(((SlotState) this.bagA.props.elementAt(n)).getOwner().id);
                                        dataOutput.writeInt(((SlotState) this.bagA.props.elementAt(n)).index);
                                        dataOutput.writeInt(((SlotState) this.bagA.props.elementAt(n)).count);
                                    }

                                    dataOutput.writeInt(this.bagA.skills.size());
                                    size = this.bagA.skills.size();
                                    for (int n = 0; n < size; ++n) {
                                        dataOutput.writeInt(((SlotState) this.bagA.skills.elementAt(n)).getOwner().id);
                                        dataOutput.writeInt(((SlotState) this.bagA.skills.elementAt(n)).index);
                                        dataOutput.writeInt(((SlotState) this.bagA.skills.elementAt(n)).count);
                                    }
                                    if (this.leftPet != null) {
                                        dataBuffer.output.writeInt(this.leftPet.horseId);
                                    } else {
                                        dataBuffer.output.writeInt(-1);
                                    }

                                    packet = new Command2((byte) 10, (byte) 8, this.game.player.id, 0, dataBuffer);
                                    packet.listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    break;
                                }
                                // Back cancels the trade (10/7) and closes the screen.
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 7, this.game.player.id, 0, new DataBuffer());
                                    packet.ready = false;
                                    packet.listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet); //取消交易
                                    ScreenManager.removeScreenNamed("tPlayer"); //移除画布
                                    this.bulkCount = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // While waiting, back unlocks the offer (10/11), and the reply returns to
                        // state 0.
                        case 1:
                            switch (key) {
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 11, this.game.player.id, 0, new DataBuffer());
                                    packet.listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (key) {
                                case 8192:
                                    // The final confirm (10/9) goes out once; state 0 or 2 allows
                                    // it again.
                                    if (this.refreshing) {
                                        packet = new Command2((byte) 10, (byte) 9, this.game.player.id, 0, new DataBuffer());
                                        packet.listener = this;
                                        ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                        this.refreshing = false;
                                    }
                                    break;
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 11, this.game.player.id, 0, new DataBuffer());
                                    packet.listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (key) {
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 7, this.game.player.id, 0, new DataBuffer());
                                    packet.ready = false;
                                    packet.listener = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    ScreenManager.removeScreenNamed("tPlayer");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    return true;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

	/**
	 * Two-step buy: the first confirm opens the quantity box, starting at the stack size capped at
	 * 99 for buy-back and at 1 otherwise; the next confirm sends 10/1. After the list field come
	 * kind, enabled flag, id, quantity and count field.
	 */
	private void buyItem() {
		try {
			Sprite2 item;
			if (!game.inputVisible) {
				game.startInput();
				game.setInputLabel("数量:");
				if (entries[menu.selected].equals("购回")) {
					int count = player.getSelected().index;
					game.inputValue = count > 99 ? 99 : count;
					game.inputMax = count;
					return;
				}
				game.inputValue = 1;
				return;
			}
			item = player.getSelected().getOwner();
			if (game.inputValue == 0) {
				game.showMessage("请填写购买数量");
				return;
			}
			DataBuffer buffer = new DataBuffer();
			// -1 marks a buy-back instead of a regular purchase
			if (entries[menu.selected].equals("购回")) {
				// For a regular purchase, the NPC goods list index identifies the list.
				buffer.output.writeInt(-1);
			} else {
				buffer.output.writeInt(player.state.bag.index);
			}

			buffer.output.writeInt(item.getKind());
			buffer.output.writeInt((player.getSelected().enabled) ? 1 : 0);
			buffer.output.writeInt(item.id);
			buffer.output.writeInt(game.inputValue);
			buffer.output.writeInt(player.getSelected().count);
			// The attached SlotState carries the quantity that the 10/1 reply charges for and
			// adds.
			Message message = new Command2((byte) 10, (byte) 1, game.player.id, 0, buffer);
			message.setArgs(
					new Object[] { new SlotState(item, game.inputValue, player.getSelected().enabled, player.getSelected().count) });
			((Command2) message).listener = this;
			((GameFrameCanvas) game).wapConnection.send(message);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Sells the player's selected stack. Larger stacks take two confirms: the first opens the
	 * quantity box at the stack size capped at 99, the next sends 10/2. Cards with valueAdded,
	 * non-skill items with count 0 and bound items are refused.
	 */
	private void sellItem() {
		try {
			Sprite2 item;
			DataBuffer buffer;
			int count;
			// a single item is sold at once without asking for a count
			if (game.player.getSelected() != null && game.player.getSelected().index == 1) {
				item = game.player.getSelected().getOwner();
				if (item == null) {
					return;
				}
				// A typed quantity above 1 shows a message and the normal path below continues.
				if (game.inputValue <= game.player.getSelected().index) {
					if (item instanceof Card && ((Card) item).valueAdded != 0) {
						game.showMessage("增值道具不能卖");
						return;
					}

					if (item.count == 0 && !(item instanceof Skill)) {
						game.showMessage("此物品无法卖出");
						return;
					}

					if (isBound(game.player.getSelected())) {
						game.showMessage("此物品无法卖出");
						return;
					}
					(buffer = new DataBuffer()).output.writeUTF(player.name);
					buffer.output.writeInt(item.getKind());
					buffer.output.writeInt(game.player.getSelected().enabled ? 1 : 0);
					buffer.output.writeInt(item.id);
					buffer.output.writeInt(1);
					buffer.output.writeInt(game.player.getSelected().count);
					// The reply reads the item, the quantity and the enabled flag back from these
					// arguments.
					Message message = new Command2((byte) 10, (byte) 2, game.player.id, 0, buffer);
					message.setArgs(new Object[] { item, new Integer(1), new Integer(game.player.getSelected().enabled ? 1 : 0) });
					((Command2) message).listener = this;
					((GameFrameCanvas) game).wapConnection.send(message);
					return;
				}
				game.showMessage("您没有这么多物品");
			}
			// First confirm on a larger stack only prepares the quantity box.
			if (!game.inputVisible) {
				game.startInput();
				game.setInputLabel("数量:");
				count = game.player.getSelected().index;
				game.inputValue = count > 99 ? 99 : count;
				game.inputMax = count;
				game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - game.inputWidth, 160, 99);
				return;
			}
			if (game.player.getSelected() == null) {
				return;
			}
			item = game.player.getSelected().getOwner();
			if (game.inputValue == 0) {
				game.showMessage("请填写卖出数量");
				return;
			}
			if (item instanceof Card && ((Card) item).valueAdded != 0) {
				game.showMessage("增值道具不能卖");
				return;
			}

			if (game.inputValue > game.player.getSelected().index) {
				game.showMessage("您没有这么多物品");
				return;
			}

			if (item.count == 0 && !(item instanceof Skill)) {
				game.showMessage("任务物品不能卖");
				return;
			}
			if (isBound(game.player.getSelected())) {
				game.showMessage("此物品无法卖出");
				return;
			}
			(buffer = new DataBuffer()).output.writeUTF(player.name);
			buffer.output.writeInt(item.getKind());
			buffer.output.writeInt(game.player.getSelected().enabled ? 1 : 0);
			buffer.output.writeInt(item.id);
			buffer.output.writeInt(game.inputValue);
			buffer.output.writeInt(game.player.getSelected().count);
			Message message = new Command2((byte) 10, (byte) 2, game.player.id, 0, buffer);
			message.setArgs(new Object[] { item, new Integer(game.inputValue), new Integer(game.player.getSelected().enabled ? 1 : 0) });
			((Command2) message).listener = this;
			((GameFrameCanvas) game).wapConnection.send(message);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Opens the marriage desk on its menu.
	 */
	public final void initMenu() {
		bouquetIndex = -1;
		setOptions(craftLabels);
		if (entries != null) {
			menu = new ScrollList(entries);
		}
	}

	public final void resetSubMenus() {
		bouquetExtra = null;
		bouquetMenu = null;
		release();
	}

	/**
	 * Menu state -1 draws the menu; -2 draws the bouquet list while it is open, else the ring
	 * list.
	 */
	public final void paintMenu2(Graphics g) {
		switch (bouquetIndex) {
		case -2:
			if (bouquetExtra != null) {
				bouquetExtra.paint(g);
				break;
			}
			if (bouquetMenu != null) {
				bouquetMenu.paint(g);
			}
			break;
		case -1:
			if (menu != null) {
				menu.paint(g);
				drawVisibleRows(g, menu.posX, menu.posY, menu.offset, menu.visibleRows);
			}
		default: {

		}
		}
	}

	/**
	 * Keys for the marriage desk. The wedding entry needs a party of exactly two led by the
	 * player, the player's variant not 1 and the partner's not 0 (per the messages, a male
	 * initiator and opposite sexes); then the ring list opens. Confirming a ring opens the bouquet
	 * list, and confirming a bouquet sends 23/1 with the ring name, "捧花" and its count text, e.g.
	 * "99", and closes the screen.
	 */
	public final boolean handleKey2(int key) {
		try {
			switch (bouquetIndex) {
			case -2:
				// -2: ring list is open, and possibly the bouquet list on top of it
				if (bouquetExtra != null) {
					switch (key) {
					case 8192: {
						DataBuffer buffer;
						(buffer = new DataBuffer()).output.writeUTF(bouquetMenu.items[bouquetMenu.selected][0].toString());
						// The bouquet count is sent as text taken from bouquetCounts, not as an
						// int.
						buffer.output.writeUTF("捧花");
						buffer.output.writeUTF(bouquetCounts[bouquetExtra.selected]);
						Message message = new Command2((byte) 23, (byte) 1, game.player.id, 0, buffer);
						((Command2) message).listener = this;
						((GameFrameCanvas) game).wapConnection.send((Command2) message);
						ScreenManager.removeScreenNamed("tmarriage");
						return false;
					}
					case 16384:
						bouquetExtra = null;
						break;
					default:
						bouquetExtra.handleKey(key);
					}
					return true;
				}
				if (bouquetMenu != null) {
					switch (key) {
					case 8192:
						bouquetExtra = new ScrollList(bouquetNames);
						bouquetExtra
								.setScrollbar(new RichTextView("", null, 222, ScrollList.rowHeight));
						bouquetExtra.getScrollbar().setAlignment(17);
						bouquetExtra.getScrollbar().setOrigin(120, 10);
						bouquetExtra.getScrollbar().setColor(16774102);
						break;
					case 16384:
						bouquetMenu = null;
						return false;
					default:
						bouquetMenu.handleKey(key);
					}
				}
				break;
			case -1:
				switch (key) {
				case 256:
				case 8192:
				case 8388608: {
					int selectedIndex = menu.selected;
					if (entries[menu.selected].equals(craftLabels[0]) || selectedIndex == -2) {
						// A party of one holds only the player.
						if (game.player.mover.units.size() == 1) {
							game.showMessage("您的队伍里没有您的另一半");
						} else if (game.player.getData().variant == 1 || !game.player.isLeader()) {
							game.showMessage("结婚发起者必须为男性");
						} else if (game.player.mover.units.size() > 2) {
							game.showMessage("您队伍里人数超过结婚人数要求");
						} else if (((HeroView) game.player.mover.units.elementAt(1)).getData().variant == 0) {
							game.showMessage("同性不能结婚");
						} else {
							bouquetMenu = new ScrollList(ringNames);
							bouquetMenu.setScrollbar(new RichTextView("请选择您准备好的结婚戒指", null, 222,
									ScrollList.rowHeight));
							bouquetMenu.getScrollbar().setAlignment(17);
							bouquetMenu.getScrollbar().setOrigin(120, 10);
							bouquetMenu.getScrollbar().setColor(16774102);
							bouquetIndex = -2;
						}
					} else if (entries[menu.selected].equals(craftLabels[1]) || selectedIndex == -3) {
						// The separation entry asks for confirmation first; the dialog's action
						// sends 23/4.
						InfoCard dialog;
						(dialog = new InfoCard("千年修得同船渡，万年修得共枕眠，您真的要和您的伴侣分道扬镳吗？"))
								.setPosition(1, ScreenManager.buildSendPt(
										true, 23, 4, null));
						dialog.addOption(24, "!back");
						MainCanvas.showAlert(dialog);
						ScreenManager.removeScreenNamed("tmarriage");
					} else if (entries[menu.selected].equals(craftLabels[2])) {
						game.showMessage("这定情之物价值的确不菲,在商城有卖.带上定情信物,和您的爱人一起回来找我吧.");
					} else if (levels[menu.selected] == 0) {
						game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C" + requiredLevels[menu.selected] + "级，赶紧去升级吧");
						bouquetIndex = -1;
					} else if (levels[menu.selected] == 1) {
						game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" + requiredReputations[menu.selected]);
						bouquetIndex = -1;
					} else {
						dispatchTalk(menu.selected);
					}
					break;
				}
				case 16384:
					return false;
				default:
					menu.handleKey(key);
				}
				break;
			}
			return true;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public final void confirm() {
		// Sends the guild name (21/1) when the form is open at a guild NPC (type 9); names over
		// six characters or blank reshow the form with a message.
		try {
			if (mainCanvas != null && player.sprite.getBits((byte) 1) == 9) {
				if (inputField.getString().length() > 6) {
					mainCanvas.showScreen(true); // the text comes over the form
					game.showMessage("帮派名称最多六个字");
					return;
				}

				if ((inputField.getString()).trim().equals("")) {
					mainCanvas.showScreen(true); // the text comes over the form
					game.showMessage("名字不合法");
					return;
				}

				DataBuffer buffer = new DataBuffer();
				buffer.output.writeUTF(inputField.getString());
				Message message = new Command2((byte) 21, (byte) 1, game.player.id, 0, buffer);
				message.setArgs(new Object[] { inputField.getString() });
				((Command2) message).listener = getInstance();
				((GameFrameCanvas) game).wapConnection.send(message);
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Closes the guild-name form and forgets it and its field.
	 */
	public final void cancel() {
		if (mainCanvas != null) {
			mainCanvas.showScreen(false);
			inputField = null;
			mainCanvas = null;
		}
	}

	/**
	 * A slot cannot be traded or consigned when it is a card (kind 1) whose permissions[1] is 0,
	 * is enabled, or is bound.
	 */
	public static boolean isLocked(SlotState slot) {
		return ((slot.getOwner().getKind() == 1 && ((Card) slot.getOwner()).permissions[1] == 0) || slot.enabled
				|| isBound(slot));
	}

	/**
	 * A positive count field marks the slot as bound, which blocks selling, trading and
	 * decomposing.
	 */
	public static boolean isBound(SlotState slot) {
		return slot.count > 0;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so checked exceptions pass without
		// a throws clause; callers write throw rethrow(...) so the compiler sees the branch end.
		throw (T) thrown;
	}


    private Equipment findItem(int id) {

        // The search category is looked up in menuOrder; a match of 0 or more means the listed
        // equipment may have a worn counterpart, fetched by the equipment's stat 5 through
        // getBuilding. A negative code or an empty worn slot gives null, and then no compare
        // option is offered.
        int h0 = -1;
        // the last two entries of the type list are not searched
        for (int i = 0; i < menuOrder.length - 2; i++) {

            if (id == menuOrder[i]) {
                h0 = menuOrder[i];
                break;
            }

        }

        if (h0 >= 0) {
            h0 = ((Equipment) slots[currentDisplay].getOwner()).getStat(5);
            Equipment d;
            if ((d = this.game.player.getInventory().getBuilding(h0)) == null) {
                return null;
            }
            return d;
        }
        return null;
    }

    /**
     * Own-listing actions for the {1, 3} menu: details (16/6) or cancel (16/5), keeping the kind
     * in gemCount for the cancel reply.
     */
    private void sendPendingRequest() throws IOException {
        switch (actionMenu.selected) {
        case 0:
            sendUseRequest();
            actionMenu = null;
            return;
        case 1:
            DataBuffer dos = new DataBuffer();
            dos.output.writeUTF(player.name);
            dos.output.writeInt(levelTable[currentDisplay][0]);
            Command2 pkt18 = new Command2((byte) 16, (byte) 5, this.game.player.id, 0, dos);
            pkt18.listener = this;
            ((GameFrameCanvas) this.game).wapConnection.send(pkt18);
            gemCount = levelTable[currentDisplay][1];
            break;
        default:
            break;
        }
    }

    /**
     * Own-listing actions for the {0, 1, 3} menu: attributes, details or cancel.
     */
    private void processPendingAction() throws IOException {
        switch (actionMenu.selected) {
        case 0:
            sendSelectedItemRequest();
            actionMenu = null;
            return;
        case 1:
            sendUseRequest();
            actionMenu = null;
            return;
        case 2:
            DataBuffer dos = new DataBuffer();
            dos.output.writeUTF(player.name);
            dos.output.writeInt(levelTable[currentDisplay][0]);
            Command2 pkt18 = new Command2((byte) 16, (byte) 5, this.game.player.id, 0, dos);
            pkt18.listener = this;
            ((GameFrameCanvas) this.game).wapConnection.send(pkt18);
            gemCount = levelTable[currentDisplay][1];
            break;
        default:
            break;
        }
    }

    /**
     * Draws five result rows from firstDisplay: goods show name, quantity and price, horses name
     * and price, each price with the money or gold-bar icon of its currency. Below come the
     * preview of the cursor entry, the page counter and the player's money or gold bars for that
     * entry's currency.
     */
    private void drawItemList(Graphics g) {
        g.setColor(14397508);
        g.drawString("道具名称", 9, 180 - MainMIDlet.lineHeight, 20);
        g.drawString("物品单价", 120 + MainMIDlet.charWidth, 180 - MainMIDlet.lineHeight, 20);

        if (applyButton != null) {
            this.applyButton.drawAligned(g, 7, 177 + (currentDisplay - firstDisplay) * MainMIDlet.lineHeight + 2, 20);
        }

        if (slots == null) {
            return;
        }

        g.setColor(16774102);
        for (int i = 0; i < 5; i++) {
            // Rows past the last goods or horse entry are left empty.
            if (i + firstDisplay >= selectedIndex + extraGoodsCount) {
                continue;
            }

            int currencyIcon;

            if (levelTable[i + firstDisplay][3] == 0) {
                currencyIcon = 23;
            } else {
                currencyIcon = 20;
            }

            if (i + firstDisplay < selectedIndex) {
                Npc.drawNameLabel(g, null, slots[i + firstDisplay].getOwner().name, 9, i * MainMIDlet.lineHeight + 177 + 3, 20);
                g.drawString("X" + slots[i + firstDisplay].index, 116, i * MainMIDlet.lineHeight + 177 + 3, 24);
                MainCanvas.drawImageCountWithBar(g, 120 + MainMIDlet.charWidth, 177 + MainMIDlet.lineHeight * i + 3, ResManager.faceImages[currencyIcon], levelTable[i + firstDisplay][2], 0);
            } else {
                Npc.drawNameLabel(g, null, extraGoods[i + firstDisplay - selectedIndex].name, 9, i * MainMIDlet.lineHeight + 177 + 3, 20);
                MainCanvas.drawImageCountWithBar(g, 120 + MainMIDlet.charWidth, 177 + MainMIDlet.lineHeight * i + 3, ResManager.faceImages[currencyIcon], levelTable[i + firstDisplay][2], 0);
            }
        }

        // Goods with info text get a card preview; horses whose isNew is false get the horse panel
        // and sprite.
        if (currentDisplay < selectedIndex) {
            if (slots[currentDisplay].getOwner().getInfoText() != null) {
                slots[currentDisplay].getOwner().drawCard(g, 134, 37, 92, 116);
                slots[currentDisplay].getOwner().drawAt(g, 63, 105);
            }
        } else if (extraGoodsCount > 0 && !extraGoods[currentDisplay - selectedIndex].isNew) {
            if (detailView != null) {
                if (detailView.bodyText != null) {
                    detailView.bodyText.paint(g);
                    GameFrameCanvas.updatePanel(detailView.bodyText);
                }
            }
            if (petDetail != null) {
                petDetail.tick(false);
                if ((extraGoods[currentDisplay - selectedIndex]).type == 0) {
                    petDetail.state = 0;
                } else {
                    petDetail.state = 1;
                }
                petDetail.render(g, 63, 105);
            }
        }

        int amount = 0;
        int currencyIcon = 0;
        // Currency 0 shows the bag's money, currency 1 the size of the gold-bar stack (0 when
        // none).
        if (levelTable[currentDisplay][3] == 0) {
            amount = game.player.state.bag.money;
            currencyIcon = 23;
        } else if (levelTable[currentDisplay][3] == 1) {
            SlotState goldBars = game.player.state.bag.findByName("金条", 1, 0);
            if (goldBars != null) {
                amount = goldBars.index;
            } else {
                amount = 0;
            }
            currencyIcon = 20;
        }

        GameFrameCanvas.drawProgressCount(g, 120, 320 - MainMIDlet.lineHeight, currentPage, pageCount);
        MainCanvas.drawImageCountWithBar(g, 120 + MainMIDlet.charWidth, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 5, ResManager.faceImages[currencyIcon], amount, 0);
    }

    /**
     * Moves the result cursor over goods then horses, paging at the ends. Up from row 0 of a page
     * after the first requests the previous page with pageIndex3 set, so the reply selects its
     * last row; down past the last row requests the next page at row 0. Landing on a horse row
     * shows its panel.
     */
    private void moveCursor(int key) {
        int cnt = 0;
        if (slots != null) {
            cnt = slots.length + 0;
        }

        if (extraGoods != null) {
            cnt += extraGoods.length;
        }

        switch (key) {
        case MainCanvas.UP_PRESSED:
            currentDisplay -= currentDisplay >= 0 ? 1 : 0;

            if (currentDisplay < 0) {
                currentDisplay = 0;
                firstDisplay = 0;
                // Paging back only happens from the top row of a later page.
                if (currentPage > 1) {
                    currentPage--;
                    pageIndex3 = 1;
                    currentDisplay = pageIndex3 - 1;
                    firstDisplay = pageIndex3 % 5 == 0 ? pageIndex3 / 5 * 5 : (pageIndex3 / 5 + 1) * 5;
                    if (currentDisplay - firstDisplay < 0) {
                        firstDisplay -= 5;
                    }

                    if (currentDisplay - (5 + firstDisplay) >= 0 && pageIndex3 - firstDisplay - 5 > 0) {
                        firstDisplay += 5;
                    }

                    // A failed request puts currentPage back and shows a message.
                    try {
                        requestListPage();
                    } catch (Exception ex) {
                        currentPage++;
                        pageIndex3 = 0;
                        game.showMessage("翻页失败");
                    }

                    return;
                }
            }

            if (currentDisplay - firstDisplay < 0) {
                firstDisplay -= 5;
            }

            // A horse row whose isNew is false builds its panel here; others clear it.
            if (currentDisplay >= selectedIndex) {
                if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                    this.petDetail = GuildScreen.createHorseSprite(extraGoods[currentDisplay - selectedIndex]);
                    detailView = GuildScreen.getInstance(); // the panel is the horse view's, as the 28/9 reply takes it
                    detailView.bodyText = extraGoods[currentDisplay - selectedIndex].buildInfoPanel(136, 37, 91, 115);
                    return;
                }

                this.petDetail = null;
                if (detailView != null) {
                    if (detailView.bodyText != null) {
                        detailView.bodyText = null;
                        return;
                    }
                }
            }
            break;
        case MainCanvas.DOWN_PRESSED:
            // With 7 rows and the cursor on row 6: it moves to 7, is put back to 6 with
            // firstDisplay 5, and the next page is requested if there is one.
            if (cnt - currentDisplay > 0) {
                currentDisplay++;
            }

            if (currentDisplay > cnt - 1) {
                currentDisplay = cnt - 1;
                firstDisplay = cnt % 5 == 0 ? cnt / 5 * 5 : (cnt / 5 + 1) * 5;
                if (currentDisplay - firstDisplay < 0) {
                    firstDisplay -= 5;
                }

                if (currentPage < pageCount) {
                    currentPage++;
                    currentDisplay = 0;
                    firstDisplay = 0;

                    try {
                        requestListPage();
                    } catch (Exception ex) {
                        currentPage--;
                        game.showMessage("翻页失败");
                    }
                }
            }

            // Scrolls by five once the cursor leaves the visible window: cursor 5 with
            // firstDisplay 0 and 7 rows moves firstDisplay to 5.
            if (currentDisplay - (5 + firstDisplay) >= 0 && cnt - firstDisplay - 5 > 0) {
                firstDisplay += 5;
            }

            if (currentDisplay >= selectedIndex) {
                if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                    this.petDetail = GuildScreen.createHorseSprite(extraGoods[currentDisplay - selectedIndex]);
                    detailView = GuildScreen.getInstance(); // the panel is the horse view's, as the 28/9 reply takes it
                    detailView.bodyText = extraGoods[currentDisplay - selectedIndex].buildInfoPanel(136, 37, 91, 115);
                    return;
                }

                this.petDetail = null;
                if (detailView != null) {
                    if (detailView.bodyText != null) {
                        detailView.bodyText = null;
                    }
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Asks for the full data of the cursor entry: equipment 4/5, cards 5/4 and skills 6/5 with id
     * and count field, horses 28/9 with the horse id; onMessage replaces the entry with the reply.
     */
    private void sendSelectedItemRequest() throws IOException {
        if (currentDisplay < selectedIndex) {
            Sprite2 unit = slots[currentDisplay].getOwner();
            DataBuffer dos = new DataBuffer();
            dos.output.writeInt(unit.id);
            dos.output.writeInt(slots[currentDisplay].count);

            Command2 pkt = null;
            if (unit instanceof Equipment) {
                pkt = new Command2((byte) 4, (byte) 5, this.game.player.id, 0, dos);
            } else if (unit instanceof Card) {
                pkt = new Command2((byte) 5, (byte) 4, this.game.player.id, 0, dos);
            } else if (unit instanceof Skill) {
                pkt = new Command2((byte) 6, (byte) 5, this.game.player.id, 0, dos);
            }

            pkt.listener = this;
            ((GameFrameCanvas) this.game).wapConnection.send(pkt);
        } else {
            Horse hd = extraGoods[currentDisplay - selectedIndex];
            DataBuffer dos = new DataBuffer();
            dos.output.writeInt(hd.horseId);

            Command2 pkt09 = new Command2((byte) 28, (byte) 9, this.game.player.id, 0, dos);
            pkt09.listener = this;
            ((GameFrameCanvas) this.game).wapConnection.send(pkt09);
        }
    }

    /**
     * Asks for the sale details (16/6) of the cursor entry by its entry id.
     */
    private void sendUseRequest() throws IOException {
        DataBuffer dos = new DataBuffer();
        dos.output.writeUTF(player.name);
        dos.output.writeInt(levelTable[currentDisplay][0]);

        Command2 pkt17 = new Command2((byte) 16, (byte) 6, this.game.player.id, 0, dos);
        pkt17.listener = this;
        ((GameFrameCanvas) this.game).wapConnection.send(pkt17);
    }

    /**
     * Draws the sale details in a 240-wide box. Rows start at (320 - 7h) / 2 - 20 for font height
     * h and step by h: with h 16 the title is at 84 and the consignor row at 180.
     */
    private void drawSubItem(Graphics g) {
        int height = g.getFont().getHeight();
        int currencyIcon = 0;

        if (levelTable[currentDisplay][3] == 0) {
            currencyIcon = 23;
        } else if (levelTable[currentDisplay][3] == 1) {
            currencyIcon = 20;
        }

        GameFrameCanvas.drawImagePanel(g, 0, 50, 240, height * 9 + 20, ResManager.uiImages[4], "11");

        g.setColor(8125951);
        g.drawString(gemName + " x " + gemLevel, 120, (320 - height * 7 >> 1) - 20, 17);
        g.drawString("寄售时间 :", 27, (320 - height * 7 >> 1) + height * 2 - 20, 20);
        g.drawString("结束时间 :", 27, (320 - height * 7 >> 1) + height * 4 - 20, 20);
        g.drawString("寄售人 :  ", 27, (320 - height * 7 >> 1) + height * 6 - 20, 20);
        MainCanvas.drawImageCountWithBar(g, 60, (320 - height * 7 >> 1) + height - 20, ResManager.faceImages[currencyIcon], gemSlot, 0);
        g.setColor(16776854);
        g.drawString(MainMIDlet.formatTime(startTime, 1), 120, (320 - height * 7 >> 1) + height * 3 - 20, 17);
        g.drawString(MainMIDlet.formatTime(endTime, 1), 120, (320 - height * 7 >> 1) + height * 5 - 20, 17);
        g.drawString(ownerTitle, 27 + 4 * MainMIDlet.charWidth, (320 - height * 7 >> 1) + height * 6 - 20, 20);
    }

    private void clearSaleInfo() {
        gemName = null;
        ownerTitle = null;
    }

    /**
     * Requests the own listings (16/4) from the top; the reply reads the same layout as 16/2.
     */
    private void resetAndRequestList() {
        currentDisplay = 0;
        firstDisplay = 0;

        DataBuffer dos = new DataBuffer();
        Command2 pkt17 = new Command2((byte) 16, (byte) 4, this.game.player.id, 0, dos);
        pkt17.listener = this;
        ((GameFrameCanvas) this.game).wapConnection.send(pkt17);
    }

    /**
     * Search page request (16/2): NPC name, category, quality, the two level bounds, keyword, 5
     * rows a page and the page number.
     */
    private void requestListPage() throws IOException {
        DataBuffer dos = new DataBuffer();

        dos.output.writeUTF(player.name);
        dos.output.writeInt(costValue);
        dos.output.writeInt(pending);
        dos.output.writeInt(minValue);
        dos.output.writeInt(maxValue);
        dos.output.writeUTF(inputText);
        dos.output.writeInt(5);
        dos.output.writeInt(currentPage);
        Command2 pkt16 = new Command2((byte) 16, (byte) 2, this.game.player.id, 0, dos);
        pkt16.listener = this;
        ((GameFrameCanvas) this.game).wapConnection.send(pkt16);
    }

    /**
     * True when the horse row or any item still has price 0; each itemTable value is a price.
     */
    private boolean hasPendingEntries() {
        if (pendingSubItem != null && flagTable[4][1] == 0) {
            return true;
        }

        Enumeration entries = itemTable.elements();

        for (int remaining = itemTable.size(); --remaining >= 0;) {
            if (((Integer) entries.nextElement()).intValue() == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when no item slot and no horse is filled.
     */
    private boolean isSelectionEmpty() {
        if (pendingSubItem != null) {
            return false;
        } else {
            for (int i = 0; i < slotItems.length; i++) {
                if (slotItems[i] != null) {
                    return false;
                }
            }

            return true;
        }
    }

	// LevelFormListener (the consignment search form) reaches the search fields through these.
	static void setInputText(ShopScreen screen, int type) { screen.costValue = type; }
	static void setInputText(ShopScreen screen, String name) { screen.inputText = name; }
	static int[] getMenuOrder(ShopScreen screen) { return screen.menuOrder; }
	static ChoiceGroup getChoices(ShopScreen screen) { return screen.categoryGroup; }
	static TextField getNameInput(ShopScreen screen) { return screen.nameFilter; }
	static TextField getCountInput(ShopScreen screen) { return screen.amountField; }
	static TextField getNoteInput(ShopScreen screen) { return screen.maxLevelField; }
	static ChoiceGroup getPartnerChoice(ShopScreen screen) { return screen.partnerChoice; }
	static int[] getScrollSteps(ShopScreen screen) { return screen.colorFilterValues; }
	static LoginForm getPreviousHost(ShopScreen screen) { return screen.form; }
	static void clearPreviousHost(ShopScreen screen, LoginForm form) { screen.form = form; }
	static MainCanvas getHost(ShopScreen screen) { return screen.game; }
	/**
	 * getChoiceIndex and setSelectedPage set the level bounds, resetOffsetX and resetOffsetY set
	 * the cursor and first row, and refreshMenus sends the 16/2 page request.
	 */
	static void getChoiceIndex(ShopScreen screen, int level) { screen.minValue = level; }
	static void setSelectedPage(ShopScreen screen, int level) { screen.maxValue = level; }
	static void setScrollOffset(ShopScreen screen, int category) { screen.colorFilter = category; }
	static void setScrollStep(ShopScreen screen, int quality) { screen.pending = quality; }
	static void resetPageStep(ShopScreen screen, int page) { screen.currentPage = page; }
	static void resetOffsetX(ShopScreen screen, int row) { screen.currentDisplay = row; }
	static void resetOffsetY(ShopScreen screen, int row) { screen.firstDisplay = row; }
	static void refreshMenus(ShopScreen screen) throws IOException { screen.requestListPage(); }
	static void setConfirmed(ShopScreen screen, boolean done) { screen.confirmed = done; }
	static void resetSelection(ShopScreen screen) { screen.clearSaleInfo(); }
	static void resetDialogs(ShopScreen screen) { screen.rebuildMenus(); }

	// The NPC screens that init pushes ("t" keys) show these views; ScreenManager calls the four
	// methods below with the screen's key when it opens, closes, draws or passes a key to one.
	public final void openView(String key) {
		// Runs the open method of the screen key, e.g. tItem opens the shop menu; errors are
		// rethrown unchecked.
		try {
			switch (key) {
				case "tPlayer": openTrade(); break;
				case "tItem": initialize(); break;
				case "tSkill": showSubMenu(); break;
				case "tFetch": initSoulMenu(); break;
				case "tChecker": resetMode(); break;
				case "tSmith": open(); break;
				case "tRelive": initScreen(); break;
				case "tFaction": loadMenuTabs(); break;
				case "tmarriage": initMenu(); break;
				case "tNpc": initTalkMenu(); break;
				default: break;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void closeView(String key) {
		// Each close method ends by releasing the shared state; an unknown key only releases.
		switch (key) {
			case "tPlayer": closeTrade(); break;
			case "tItem": exit(); break;
			case "tSkill": closeSubMenu(); break;
			case "tFetch": release2(); break;
			case "tChecker": resetAll(); break;
			case "tSmith": close(); break;
			case "tRelive": onShow(); break;
			case "tFaction": clearSelections(); break;
			case "tmarriage": resetSubMenus(); break;
			case "tNpc": clearTalk(); break;
			default: release(); break;
		}
	}

	public final void paintView(String key, Graphics g) {
		// Routes drawing to the view of the screen key; an unknown key draws nothing.
		switch (key) {
			case "tPlayer": paintTrade(g); break;
			case "tItem": paintMode(g); break;
			case "tSkill": paintSubMode(g); break;
			case "tFetch": drawSoulPanel(g); break;
			case "tChecker": paintScreen(g); break;
			case "tSmith": paint(g); break;
			case "tRelive": paintMenu(g); break;
			case "tFaction": paintState(g); break;
			case "tmarriage": paintMenu2(g); break;
			case "tNpc": drawTalk(g); break;
			default: render(g); break;
		}
	}

	/**
	 * False when the view leaves the key unhandled (back from its top menu): the screen closes.
	 */
	public final boolean keyView(String key, int keyCode) {
		switch (key) {
			case "tPlayer": return keyPressed(keyCode);
			case "tItem": return handleKey(keyCode);
			case "tSkill": return handleStateKey(keyCode);
			case "tFetch": return handleSoulKey(keyCode);
			case "tChecker": return handleKeyPress(keyCode);
			case "tSmith": return onKey2(keyCode);
			case "tRelive": return handleCommand(keyCode);
			case "tFaction": return handleKeyState(keyCode);
			case "tmarriage": return handleKey2(keyCode);
			case "tNpc": return handleTalkKey(keyCode);
			default: return onKey(keyCode);
		}
	}
}
