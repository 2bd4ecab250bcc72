package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ShopScreen implements Command3, Scene {
	private MainCanvas dialogs = MainMIDlet.canvas;
	public static Npc game;
	private static int[][] levelTable;
	private static SlotState[] slots;
	private static Horse[] horses;
	private int selectedIndex;
	private int scrollOffset;
	private int batchSize = 1;
	private int pageIndex3 = 0;
	private String[] replaceCancelLabels = { "替换", "取消" };
	private static final String[] buyLabels = { "买", "卖", "购回" };
	private static final String[] shopMenuLabels = { "买技能书", "出售物品", "升级技能", "购回" };
	private static final String[] soulSwapLabels = { "魂魄换装" };
	private static final String[] consignmentLabels = { "寄售商品", "寄售列表", "我的寄售" };
	private static final String[] recoverLabels = { "恢复", "设置回城点" };
	private static final String[] craftMenuItems = { "装备精炼", "元素升级", "分解装备.宝", "装备锻造", "分解装备.材" };
	private static final String[][] helpLabels = { { "创建帮派" }, { "查询道具购买详情", "查看帮派信息" } };
	private static final String[] craftLabels = { "喜结良缘", "缘尽今生", "缘分详解" };
	private ScrollList listPanel;
	private boolean awaitingConfirm;
	public static LoginForm mainCanvas;
	public static TextField inputField;
	public ScrollList menu;
	private static ShopScreen instance;
	private String[] entries;
	private String[] optionLabels;
	private int[] levels;
	private int[] requiredLevels;
	private String[] requiredReputations;
	private int menuLevel;
	private ScrollList subMenu;

	private final String[] classNames = { "狂战士", "武士", "神射手", "道士" };
	private int levelValue;
	private int countValue;
	private int cost;

	private String inputText;

	private int costValue;
	private int pending;
	private int maxValue;
	private int minValue;
	private int currentPage = 1;
	private int pageValue;
	private SlotState[] slotItems = null;
	private String[] itemMenuLabels = { "物品属性", "详细信息", "购买", "取消寄售", "比较" };
	private String[] categoryLabels = { "物品", "技能", "装备" };
	private ScrollList confirmMenu;
	private int modeState;
	private boolean busy;
	private ScrollList cancelMenu;
	private int pageStart = 0;
	private ScrollList actionMenu;
	private boolean busy2;
	private int selected;
	private Hashtable itemTable;
	private int[][] flagTable = null;
	private Horse pendingSubItem = null;
	private LoginForm form;
	private TextField nameFilter;
	private ChoiceGroup categoryGroup;
	private TextField amountField;
	private TextField maxLevelField;
	private ChoiceGroup partnerChoice;
	private final String[] equipSlotLabels = { "头", "颈", "胸", "脚", "饰物", "左手", "右手", "双手", "裤子", "肩膀", "道具", "技能书", "元素",
			"骑宠", "缰绳", "鞭子", "鞍子" };
	private int noneId = -1, anyId = -2, allId = -3, othersId = -4;
	/**
	 * Parallel to equipSlotLabels, 17 entries each. Index 5 is skipped, and the four negative ids
	 * mark the label positions that have no slot number.
	 */
	private final int[] menuOrder = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, noneId, anyId, allId, othersId, 11, 12, 13 };
	private final String[] colorFilterNames = { "全部", "白色", "绿色", "黄色", "橙色", "紫色" };
	private int colorFilter = 0;
	/**
	 * Parallel to colorFilterNames; the first entry, -1, stands for showing every color.
	 */
	private final int[] colorFilterValues = { -1, 0, 1, 2, 3, 4 };
	private boolean confirmed = false;
	private PixelImage avatarSprite;
	private PixelImage okButton;
	private PixelImage applyButton;
	private int cursorIndex;
	private int offsetY;
	private RichTextView textBox;
	private int gemCount;
	private String gemName;
	private int gemLevel;
	private int gemSlot;
	private long startTime;
	private long endTime;
	private String ownerTitle;
	private int state;
	private ScrollList forgeMenu;
	private ScrollList stoneView;
	private ScrollList jewelView;
	private int pageIndex = 0;
	private int rareNone = -1;
	private int rareFlag = 0;
	private int[] costArray;
	private RichTextView animation;
	private int animationFrame;
	private final String[] armorLabels = { "头盔", "胸甲", "鞋子", "盾牌", "武器", "护腿", "披风" };
	private final String[] levelLabels = { "15级", "30级", "45级", "60级", "70级", "80级", "85级", "90级", "95级" };
	private final String[] forgeTips = { "怪物掉落的宝石。相同的2个宝石有一定几率可以合成一个更高级的宝石。",
			"宝石升级失败时保护元素升级石和低级元素不受损坏。宝石升级时若使用保护石，每失败一次保护石消失一个。保护石可在商城购买。",
			"一个低级元素和一个元素升级石可合成一个更高级的宝石，每对单个低级元素升级一次消耗一个元素升级石。保护石可在商城购买。" };
	private final String[] forgeRules = {
			"可以选择背包内橙色和紫色装备进行精炼。成功后装备精炼等级提升一级。失败后装备会损坏消失。",
			"由特殊怪物掉落用于精炼装备的精炼石。每次精炼将消耗一个精炼石。",
			"精炼装备失败时保底符可使装备不受损坏但精炼等级会降低一级。精炼装备时使用保底符，每次精炼消耗一个保底符。保底符可以在商城购买。",
			"精炼装备时使用幸运符可以提高精炼装备的成功几率。精炼装备时使用幸运符，每次精炼消耗一个幸运符。幸运符可以在商城购买。",
			"精炼装备时使用必成符，可以对相应精炼等级或相应精炼等级以下的装备精炼100%成功。" };
	/**
	 * Parallel to levelLabels: each label's number matches the rate at the same index.
	 */
	private final int[] levelRates = { 15, 30, 45, 60, 70, 80, 85, 90, 95 };
	private final int[] fusionLevels = { 0, 2, 3, 6, 7, 9, 10 };
	private ItemInventory craftList;
	private String[] lowGemLabels = { "低级元素", ItemNames.elementItems[2], ItemNames.elementItems[1] };
	private PixelImage cursorIcon;
	private String[] forgeSubLabels = { "精炼装备", ItemNames.refineItems[0], ItemNames.refineItems[1],
			ItemNames.refineItems[2], ItemNames.refineItems[3] };
	private String selectedName = null;
	private Hashtable recipeTable;
	private int recordIndex;
	private ScrollList choiceMenu;
	private String[] queryLabels = { "按当天查询", "10天查询", "指定年月查询" };
	private RichTextView helpBox;
	private String inputText2;
	private int pageLines;
	private int currentPage2;
	private int dayValue;
	private PixelImage backdrop;
	private int slotCount = 3;
	private SlotState[] leftSlots;
	private SlotState[] braceletList;
	private ItemInventory bagA;
	private ItemInventory bagB;
	private int myConfirm;
	private int braceletIndex;
	private int countB;
	private String message;
	private boolean bagLoaded;
	private boolean pendingRefresh;
	private int[] hiddenCodes = { -240 };
	private int bulkCount;
	private GuildScreen detailView;
	private Horse leftPet = null;
	private Horse exchangeItem = null;
	private boolean confirmed2 = false;
	private CharSprite petDetail = null;
	private final int[][] borderColors = GameFrameCanvas.colors;
	private boolean refreshing;
	private final String[] ringNames = { "红宝石戒指", "黄金戒指", "白金戒指", "钻石戒指" };
	private final String[] bouquetNames = { "1朵捧花", "9朵捧花", "99朵捧花", "999朵捧花" };
	/**
	 * Parallel to bouquetNames, index for index.
	 */
	private final String[] bouquetCounts = { "1", "9", "99", "999" };
	private int bouquetIndex;
	private ScrollList bouquetMenu;
	private ScrollList bouquetExtra;

	private ShopScreen() {
	}

	/**
	 * The constructor is private, so this lazily created instance is the only ShopScreen.
	 */
	public static ShopScreen getInstance() {
		if (instance == null) {
			instance = new ShopScreen();
		}
		return instance;
	}

	public final void render(Graphics graphics) {
	}

	/**
	 * After release, game is null, so setOptions and init need game to be set again before they
	 * run.
	 */
	public final void release() {
		game = null;
		menu = null;
		entries = null;
		dialogs.setInputVisible(false);
	}

	private final void setOptions(String[] options) {
		String prefix;
		if (game.npc.getValue((byte) 1) == 12) {
			// The prefix entry appears only when talkMode is non-zero; its text depends on whether
			// the NPC's value 1 is 12 and whether the NPC has a title.
			prefix = game.talkMode == 0 ? "" : "传送";
		} else if (game.npc.title != null) {
			prefix = game.talkMode == 0 ? "" : game.npc.title;
		} else {
			prefix = game.talkMode == 0 ? "" : "对话";
		}
		if (options != null) {
			int[] indexes = new int[options.length];
			for (int k = 0; k < indexes.length; k++) {
				indexes[k] = -1;
			}
			entries = options;
			levels = indexes;
			// levels and requiredLevels share one array of -1 here, so writing through one changes
			// the other until the merge below replaces both.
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

		String[] names = game.optionNames;
		int[] values = game.optionIds;
		int[] counts = game.optionCounts;
		String[] labels = game.optionTexts;
		int count = 0;
		if (!prefix.equals("")) {
			count++;
		}
		String[] texts = null;
		// names, optionIds, optionCounts and optionTexts are read as parallel arrays; a counts or
		// ids array shorter or longer than names throws here or in the copies below.
		if (names != null) {
			count += names.length;
			texts = new String[names.length];
			for (int j = 0; j < texts.length; j++) {
				Object unused1 = null;
				// Each shown entry reads as the name followed by its count in brackets, e.g. a
				// name with count 5 reads "name [5]".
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
				// namesA[0] and labelsA[0] are non-null only when the prefix was stored, and
				// valuesA[0] and countsA[0] are -1 only then, so every copy starts at 1 after a
				// prefix and at 0 without one.
				System.arraycopy(texts, 0, namesA, namesA[0] == null ? 0 : 1, texts.length);
				System.arraycopy(values, 0, valuesA, valuesA[0] == -1 ? 1 : 0, values.length);
				System.arraycopy(counts, 0, countsA, countsA[0] == -1 ? 1 : 0, counts.length);
				System.arraycopy(labels, 0, labelsA, labelsA[0] == null ? 0 : 1, labels.length);
				System.arraycopy(names, 0, namesB, namesB[0] == null ? 0 : 1, names.length);
			}
			// The result is the given options followed by the prefix and the game options.
			// Example: 2 options, a prefix and 3 names give count 4 and arrays of length 6.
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

	public final void init() {
		// The bag is created on first use and kept for later visits.
		if (game.bag == null) {
			game.bag = new Bag(game.owner);
		}

		// NPC value 1 picks a dedicated screen; any other value falls through to the generic NPC
		// list.
		switch (game.npc.getValue((byte) 1)) {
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

		ScreenManager.pushScreen("tNpc");
		// The list screen is pushed first and removed again when there are no entries, so it never
		// stays open empty.
		if (entries == null || entries.length == 0) {
			ScreenManager.removeScreenNamed("tNpc");
		}
	}

	public final boolean onKey(int key) {
		return true;
	}

	public final void update() {

	}

	public final void resume() {
	}

	public final void switchScene(int key) {
	}

	public final void onPacket(Message packet1) throws IOException {
		Command2 packet;
		// The packet must be an ActionPacket, or the cast throws. It is dispatched on subtype,
		// then category, then type; unlisted combinations are ignored.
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
								// The payload starts with the gold spent, which is taken off the
								// player's gold.
								dialogs.player.info.gold.add(-input.readInt());
								// Forge failure. When slot 1 holds elementItems[2], only that item
								// loses one unit; otherwise slot 0 loses costArray[0] units and
								// slot 2 loses one, and each is skipped when its slot is empty.
								if (slotItems[1] != null && slotItems[1].getItem().name.equals(ItemNames.elementItems[2])) {
									dialogs.player.getHero().inventory.addItem(slotItems[1].getItem(), -1,
											slotItems[1].row,
											slotItems[1].column);
								} else {
									if (slotItems[0] != null) {
										dialogs.player.getHero().inventory.addItem(slotItems[0].getItem(),
												-costArray[0],
												slotItems[0].row, slotItems[0].column);
									}
									if (slotItems[2] != null) {
										dialogs.player.getHero().inventory.addItem(slotItems[2].getItem(), -1,
												slotItems[2].row, slotItems[2].column);
									}
								}

								// The state is reset and the cursor icon dropped before the
								// message is shown, so the message does not appear over a stale
								// selection.
								enterState(-1);
								ShopScreen shop = this;

								cursorIcon = null;
								dialogs.showMessage("锻造失败");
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
						setState(-1);
						return;
					// Any category other than 1 brings mainCanvas back into view.
					default:
						mainCanvas.setVisible(true);
				}
				return;
		}
		return;
	}
}
