package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Draws the bag view, the equipment-slot action menus, the scrolling message box and the mount
 * stable, and routes their keys. Several fields are static (sharedMenu, menuShown, horsePanel,
 * attributeIndex, amount, frameIndices), so every instance shares them and a reset on one clears
 * the others.
 */
public final class GuildScreen implements Command3, Scene {

    private MainCanvas game = MainMIDlet.canvas;
    private static boolean active3 = true;
    private static final String[] labels;
    private ScrollList menu;
    private static final int ROW_LIMIT;
    private int selectedSlot = 3;
    public ScrollList menu2;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public boolean active2;
    public int selectedIndex;
    private RichTextView messageBox;
    private static boolean menuShown;
    private boolean active;
    private boolean locked;
    private RichTextView dialog;
    private final String[] actionLabels;
    public static ScrollList sharedMenu;
    private boolean inventoryOpen;
    private InfoCard dialog2;
    private String promptTarget;
    private RichTextView confirmBox;
    private Image background;
    private final String[] buttonLabels;
    public int horseIndex;
    public static final String[] attributeNames;
    private boolean feedMode;
    private static int attributeIndex;
    private static int amount;
    private ScrollList feedMenu;
    private ScrollList actionMenu;
    private ScrollList confirmMenu;
    private static CharSprite horsePanel;
    private boolean detailsOpen;
    public SlotState currentItem;
    private int actionState;
    private PixelImage[] buttons;
    private static int[] frameIndices;
    private PixelImage selectedSprite;
    public RichTextView bodyText;
    private RichTextView detailBox;
    private LoginForm addFriendDialog;
    private ScrollList confirmMenu2;
    private int helpIndex;
    TextField inputField3;
    private int cursorRow2;
    private String[] menuLabels;
    public int[] rowHeights;
    public Vector[] itemLists;
    public int rowCount;
    public static int screenWidth;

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
                        .append(MainMIDlet.formatPercent(bonus1, 100, 2) + "%")
                        .append(RichTextView.closeTags[3])
                        .append("-->")
                        .append(RichTextView.openTags[3] + compareColor(bonus2, bonus1))
                        .append(MainMIDlet.formatPercent(bonus2, 100, 2) + "%")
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
        graphics.drawString(new StringBuffer().append("容量:").append(this.game.player.getPlayerData().bag.size()).append("/").append(this.game.player.getPlayerData().bagLimit).toString(), 23, 165 - (MainMIDlet.unit << 1), 20);
        MainCanvas.drawImageCount(graphics, 13, MainCanvas.layoutC + 2, ResManager.faceImages[23], this.game.player.getPlayerData().bag.used, 0);
        MainCanvas.drawImageCount(graphics, 131, MainCanvas.layoutC + 2, ResManager.faceImages[22], this.game.player.getPlayerData().gold, 0);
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
    public final void showMessage(String message) {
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
        this.game.player.listItems = null;
        this.game.player.listItemObjects = null;
        this.game.player.listEntries = null;
        this.game.player.listMenu = null;
        dialog2 = null;
        promptTarget = "";
    }

    public final void clearSelection() {
        sharedMenu = null;
        inventoryOpen = false;
        promptTarget = "";
        this.game.player.listItems = null;
        this.game.player.listItemObjects = null;
        this.game.player.listEntries = null;
        this.game.player.listMenu = null;
        dialog2 = null;
        this.game.player.resetState();
    }

    /**
     * Pushes a confirm card only when points are pending, and reports whether it did. The confirm
     * flag is not read.
     */
    public final boolean promptAddPoints(boolean confirm) {
        if (this.game.player.getPendingPoints() != 0) {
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
            if (this.game.player.screenType == 2) {
                if (this.game.player.listMenu != null) {
                    switch (i) {
                        case 2:
                        case 64:
                            this.game.player.listMenu.handleKey(i);
                            // Keeps the scrollbar text in step with the new selection after moving
                            // up or down.
                            this.game.player.listMenu.getScrollbar().setText(this.game.player.listItemObjects[this.game.player.listMenu.selected]);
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
                            dialog2.bodyText.setOrigin(dialog2.bodyText.originX, 50 + (dialog2.bodyText.viewHeight >> 1) + 10);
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
                            this.game.player.listItems = null;
                            this.game.player.listItemObjects = null;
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
                                    this.game.player.setEquipped(HeroView.slotTypes[this.game.player.selectedSlot], false);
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
                                    if ((equipment = this.game.player.findEquipment(HeroView.slotTypes[this.game.player.selectedSlot])).tier > 0) {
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
                                    this.game.player.obtainItem(HeroView.slotTypes[this.game.player.selectedSlot]);
                                    ((GameFrameCanvas) game).setMenuCommands(new int[]{
                                        1, 24, 0
                                    });
                                    sharedMenu = null;
                                }
                            } else {
                                DataBuffer buf;
                                (buf = new DataBuffer()).output.writeInt(-13);
                                buf.output.writeInt(this.game.player.getPlayerData().hidesHead != true ? 0 : 1);
                                Message msg  = new Command2((byte) 2, (byte) 40, this.game.player.level, 0, buf);
                                Command2 cmd1 = (Command2) msg;
                                GuildScreen self = this;
                                Command2 cmd2 = (Command2) msg;
                                msg.listener = self;
                                ((GameFrameCanvas) game).wapConnection.send(cmd1);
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
                            Equipment equipInSlot = this.game.player.findEquipment(HeroView.slotTypes[this.game.player.selectedSlot]);
                            if (equipInSlot != null) {
                                // The helmet show/hide entry appears only for slot type 0.
                                if (HeroView.slotTypes[this.game.player.selectedSlot] == 0) {
                                    sharedMenu = new ScrollList(new String[]{
                                        actionLabels[0], actionLabels[1], actionLabels[2], this.game.player.getPlayerData().hidesHead ? "隐藏头盔" : "显示头盔", "获得方式"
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
                            // when headSlot or headSlot2 is not -1. Otherwise only the source
                            // entry is listed.
                            if (this.game.player.selectedSlot == 9) {
                                if (this.game.player.getPlayerData().headSlot != -1) {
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
                                if (this.game.player.getPlayerData().headSlot2 != -1) {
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
                        this.game.player.handleNpcKey(i);
                        break;
                }
            } else {
                if (this.game.player.screenType == 0) {
                    switch (i) {
                        case 16384:
                            return promptAddPoints(true);
                        default:
                            this.game.player.handleNpcKey(i);
                            break;
                    }
                    return true;
                }
                if (i == 16384) {
                    return promptAddPoints(true);
                } else {
                    this.game.player.handleNpcKey(i);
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
        Command2 cmd1 = new Command2((byte) 2, (byte) 52, game.player.level, 0, buf);
        Message msg = cmd1;
        cmd1.setArgs(new Object[]{new Integer(count), item});
        GuildScreen self = this;
        Command2 cmd2 = (Command2) msg;
        msg.listener = self;
        ((GameFrameCanvas) game).wapConnection.send(msg);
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
            drawItemPreview(graphics, this.game.player.findEquipment(HeroView.slotTypes[this.game.player.selectedSlot]));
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
        if (ScreenManager.topScreen() != null && ScreenManager.topScreen().name.equals("rHorse")) {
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
        this.game.player.resetState();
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

    private static void drawBar(Graphics graphics, int x, int y, int total, int barWidth) {
        int color = graphics.getColor();
        graphics.setColor(0x10f5f2);
        graphics.drawRoundRect(116, y, 40, 4, 2, 2);
        graphics.setColor(0xfff3d6);
        graphics.fillRect(117, y + 1, barWidth - 2, 3);
        graphics.setColor(0xfff3d6);
        graphics.drawRect(117, y + 1, barWidth - 2, 2);
        graphics.setColor(color);
    }

}
