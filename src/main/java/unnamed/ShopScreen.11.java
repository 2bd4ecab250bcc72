package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ShopScreen implements Command3,
	CommandHandler {
	private MainCanvas game = MainMIDlet.canvas;

	public static Npc player;
	private static int[][] levelTable;
	private static SlotState[] slots;
	private static Horse[] horses;
	private int selectedIndex;
	private int pageIndex2;
	private int pageIndex3 = 0;
	private static final String[] shopMenuLabels = { "买技能书", "出售物品", "升级技能", "购回" };
	private static final String[] consignmentLabels = { "寄售商品", "寄售列表", "我的寄售" };
	private static final String[][] helpLabels = { { "创建帮派" }, { "查询道具购买详情", "查看帮派信息" } };
	private static final String[] craftLabels = { "喜结良缘", "缘尽今生", "缘分详解" };
	public static LoginForm mainCanvas;
	public static TextField inputField;
	public ScrollList menu;
	private static ShopScreen instance;
	private String[] entries;
	private int[] levels;
	private int[] requiredLevels;
	private String[] requiredReputations;
	private ScrollList subMenu;
	private int cost;
	private String inputText;
	private int costValue;
	private int pending;
	private int maxValue;
	private int minValue;
	private int currentPage = 1;
	private ScrollList confirmMenu;
	private LoginForm form;
	private TextField nameFilter;
	private ChoiceGroup categoryGroup;
	private TextField amountField;
	private TextField maxLevelField;
	private ChoiceGroup partnerChoice;
	private final int[] menuOrder = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, noneId, anyId, allId, othersId, 11, 12, 13 };
	private int colorFilter = 0;
	private final int[] colorFilterValues = { -1, 0, 1, 2, 3, 4 };
	private boolean confirmed = false;
	private PixelImage avatarSprite;
	private PixelImage applyButton;
	private int cursorIndex;
	private int offsetY;
	private RichTextView textBox;
	private ScrollList choiceMenu;
	private int slotCount = 3;
	private SlotState[] braceletList;
	private int braceletIndex;
	private int countB;
	private final String[] ringNames = { "红宝石戒指", "黄金戒指", "白金戒指", "钻石戒指" };
	private final String[] bouquetNames = { "1朵捧花", "9朵捧花", "99朵捧花", "999朵捧花" };
	private final String[] bouquetCounts = { "1", "9", "99", "999" };
	private int bouquetIndex;
	private ScrollList bouquetMenu;
	private ScrollList bouquetExtra;

	/**
	 * Two-step flow: the first call only opens the quantity input and returns; the next call, with
	 * the input showing, builds and sends the request.
	 */
	private void buyItem() {
		try {
			Sprite2 item;
			if (!game.inputVisible) {
				game.startInput();
				game.setInputLabel("数量:");
				if (entries[menu.selected].equals("购回")) {
					int count = player.getSelected().index;
					// The prefilled quantity is capped at 99 but the maximum stays the full count,
					// e.g. 150 held gives a prefill of 99 and a limit of 150.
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
			// Payload order is shop id or -1, kind, enabled flag, item id, quantity, then count.
			// The SlotState in the args carries the same values for this listener.
			DataBuffer buffer = new DataBuffer();
			// -1 marks a buy-back instead of a regular purchase
			if (entries[menu.selected].equals("购回")) {
				buffer.output.writeInt(-1);
			} else {
				buffer.output.writeInt(player.shop.keeper.id);
			}

			buffer.output.writeInt(item.getKind());
			buffer.output.writeInt((player.getSelected().enabled) ? 1 : 0);
			buffer.output.writeInt(item.id);
			buffer.output.writeInt(game.inputValue);
			buffer.output.writeInt(player.getSelected().count);
			Message message = new Command2((byte) 10, (byte) 1, game.player.level, 0, buffer);
			message.setArgs(
					new Object[] { new SlotState(item, game.inputValue, player.getSelected().enabled, player.getSelected().count) });
			((Command2) message).listener = this;
			((GameFrameCanvas) game).wapConnection.send(message);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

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
				// When the single held item is asked for more than one, this message is shown and
				// the method does not return, so it goes on into the count-input path below.
				if (game.inputValue <= game.player.getSelected().index) {
					if (item instanceof Card && ((Card) item).valueAdded != 0) {
						game.showMessage("增值道具不能卖");
						return;
					}

					// A zero count marks an item as unsellable unless it is a Skill.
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
					Message message = new Command2((byte) 10, (byte) 2, game.player.level, 0, buffer);
					message.setArgs(new Object[] { item, new Integer(1), new Integer(game.player.getSelected().enabled ? 1 : 0) });
					((Command2) message).listener = this;
					((GameFrameCanvas) game).wapConnection.send(message);
					return;
				}
				game.showMessage("您没有这么多物品");
			}
			if (!game.inputVisible) {
				game.startInput();
				game.setInputLabel("数量:");
				count = game.player.getSelected().index;
				game.inputValue = count > 99 ? 99 : count;
				game.inputMax = count;
				// The input's x position shifts left by the input width unless listEmpty is 0.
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
			Message message = new Command2((byte) 10, (byte) 2, game.player.level, 0, buffer);
			message.setArgs(new Object[] { item, new Integer(game.inputValue), new Integer(game.player.getSelected().enabled ? 1 : 0) });
			((Command2) message).listener = this;
			((GameFrameCanvas) game).wapConnection.send(message);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public final void initMenu() {
		// -1 puts the key and paint handlers into main-menu mode.
		bouquetIndex = -1;
		setOptions(craftLabels);
		// The menu is rebuilt only when entries is non-null; otherwise the previous menu is kept.
		if (entries != null) {
			menu = new ScrollList(entries);
		}
	}

	public final void resetSubMenus() {
		bouquetExtra = null;
		bouquetMenu = null;
		release();
	}

	public final void paintMenu2(Graphics g) {
		switch (bouquetIndex) {
		// While open, the bouquet list is drawn instead of the ring list, not over it.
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
						buffer.output.writeUTF("捧花");
						buffer.output.writeUTF(bouquetCounts[bouquetExtra.selected]);
						Message message = new Command2((byte) 23, (byte) 1, game.player.level, 0, buffer);
						((Command2) message).listener = this;
						((GameFrameCanvas) game).wapConnection.send((Command2) message);
						ScreenManager.removeScreenNamed("tmarriage");
						return false;
					}
					// This closes only the bouquet list; the ring list stays open under it.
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
								.setScrollbar(new RichTextView("", null, 222, ScrollList.font));
						bouquetExtra.getScrollbar().setAlignment(17);
						bouquetExtra.getScrollbar().setOrigin(120, 10);
						bouquetExtra.getScrollbar().setColor(16774102);
						break;
					case 16384:
						// Closing the ring list returns false to the caller, while bouquetIndex is
						// left at -2.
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
						// The partner is read from member 1 only after size 1 and sizes above 2
						// are ruled out, so these checks must keep this order.
						if (game.player.team.members.size() == 1) {
							game.showMessage("您的队伍里没有您的另一半");
						} else if (game.player.getData().gender == 1 || !game.player.isFocused()) {
							game.showMessage("结婚发起者必须为男性");
						} else if (game.player.team.members.size() > 2) {
							game.showMessage("您队伍里人数超过结婚人数要求");
						} else if (((HeroView) game.player.team.members.elementAt(1)).getData().gender == 0) {
							game.showMessage("同性不能结婚");
						} else {
							bouquetMenu = new ScrollList(ringNames);
							bouquetMenu.setScrollbar(new RichTextView("请选择您准备好的结婚戒指", null, 222,
									ScrollList.font));
							bouquetMenu.getScrollbar().setAlignment(17);
							bouquetMenu.getScrollbar().setOrigin(120, 10);
							bouquetMenu.getScrollbar().setColor(16774102);
							bouquetIndex = -2;
						}
					} else if (entries[menu.selected].equals(craftLabels[1]) || selectedIndex == -3) {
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
		try {
			// A guild name is only sent while the name form is open and the sprite's byte-1 bits
			// equal 9.
			if (mainCanvas != null && player.sprite.getBits((byte) 1) == 9) {
				// The length limit is checked on the raw text before trimming, so surrounding
				// spaces count toward the six characters; blank names are rejected next.
				if (inputField.getString().length() > 6) {
					game.showMessage("帮派名称最多六个字");
					return;
				}

				if ((inputField.getString()).trim().equals("")) {
					game.showMessage("名字不合法");
					return;
				}

				DataBuffer buffer = new DataBuffer();
				buffer.output.writeUTF(inputField.getString());
				Message message = new Command2((byte) 21, (byte) 1, game.player.level, 0, buffer);
				message.setArgs(new Object[] { inputField.getString() });
				((Command2) message).listener = getInstance();
				((GameFrameCanvas) game).wapConnection.send(message);
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public final void cancel() {
		// Clearing the static form and field makes later confirm calls do nothing until a form is
		// opened again.
		if (mainCanvas != null) {
			mainCanvas.showScreen(false);
			inputField = null;
			mainCanvas = null;
		}
	}

	public static boolean isLocked(SlotState slot) {
		// A slot is locked if it is a kind-1 card whose permissions[1] is 0, if it is enabled, or
		// if it is bound.
		return ((slot.getOwner().getKind() == 1 && ((Card) slot.getOwner()).permissions[1] == 0) || slot.enabled
				|| isBound(slot));
	}

	public static boolean isBound(SlotState slot) {
		// Bound means a positive count; the same count is also written into buy and sell requests.
		return slot.count > 0;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
