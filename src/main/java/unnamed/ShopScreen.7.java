package unnamed;

import game.MainMIDlet;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

// NPC service screen: equipment refining, element upgrade, decomposition and forging.
public final class ShopScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    /**
     * Static, and used only by the forge confirmation paint, where the other modes use
     * game.player.
     */
    public static Npc player;
    private int state;
    public ScrollList menu;

    private PixelImage cursorIcon;
    private ScrollList forgeMenu;
    private ScrollList stoneView;
    private ScrollList jewelView;
    private RichTextView animation;
    private int animationFrame;
    // index of the selected slot
    private int selected;
    private int pageIndex = 0;
    private boolean awaitingConfirm;

    /**
     * The first label heads the list; the remaining four come from refineLabels. Its length fixes
     * the row count painted in state 0.
     */
    private String[] forgeSubLabels = {"精炼装备", GameDataTables.refineLabels[0], GameDataTables.refineLabels[1],
            GameDataTables.refineLabels[2], GameDataTables.refineLabels[3]};

    /**
     * Reset to -1 and 0 each time forging is entered.
     */
    private int rareNone = -1;
    private int rareFlag = 0;
    private ItemInventory craftList;
    private PixelImage applyButton;

    private SlotState[] slotItems = null;
    private int[] costArray;

    /**
     * Three labels, matching the three slots of state 1.
     */
    private String[] lowGemLabels = {"低级元素", GameDataTables.gemLabels[2], GameDataTables.gemLabels[1]};
    private ScrollList listPanel;
    private static SlotState[] slots;
    private int cursorRow;
    private int cursorColumn;
    private static final String[] soulSwapLabels = {"魂魄换装"};
    private static final String[] consignmentLabels = {"寄售商品", "寄售列表", "我的寄售"};
    private static final String[] craftMenuItems = {"装备精炼", "元素升级", "分解装备.宝", "装备锻造", "分解装备.材"};

    private int[] levels;
    private int[] requiredLevels;
    private String[] requiredReputations;
    private String[] entries;

    private String selectedName = null;
    private Hashtable recipeTable;
    private static final String[][] helpLabels = {{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}};
    private ScrollList choiceMenu;

    /**
     * Switches the screen mode. -1 is the idle menu, 0 refine, 1 element upgrade, 2 and 4
     * decompose, 3 forge, and any other value is a gated talk entry.
     */
    private void enterState(int state) {
        this.state = state;
        switch (state) {
            case 0: {
                this.animation = new RichTextView(this.refineTips[0], MainMIDlet.font, 91, 115);
                this.animation.setOrigin(133, 38);
                this.animation.setAlignment(Graphics.TOP | Graphics.LEFT);
                this.animation.setColor(0xFFF3D6);
                this.animationFrame = 0;
                this.awaitingConfirm = false;
                // Five slots, one per forgeSubLabels entry; paint indexes slotItems by that label
                // count, so both lengths must stay equal.
                this.slotItems = new SlotState[5];
                this.costArray = new int[5];
                this.selected = 0;

                // Created once and reused across modes; close() clears it so it is rebuilt on the
                // next entry.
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
                // Three slots, matching lowGemLabels, which paint iterates over.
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
                // An empty bag is reported and drops back to the idle state before the scan below
                // runs.
                if (this.game.player.getInventory().bag.items.size() == 0) {
                    this.game.showMessage("您包裹中无装备，只有≮Cf60c27 15级≯C以上的≮Cfc7e03橙色≯C和≮C7e2ebb紫色≯C装备才能分解");
                    // fall back to the idle state
                    enterState(-1);
                    return;
                }
                boolean decomposable = false;
                int size = this.game.player.getInventory().bag.items.size();
                for (int i = 0; i < size; i++) {
                    Equipment equipment = (Equipment) ((SlotState) this.game.player.getInventory().bag.items.elementAt(i)).getOwner();
                    // Only an item whose stats[3] exceeds 2 makes the bag qualify. Every bag
                    // entry's owner is cast to Equipment here.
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
                // Clearing both sub-views makes paint fall back to forgeMenu.
                this.forgeMenu = new ScrollList(GameDataTables.forgeMenuLabels);
                this.stoneView = null;
                this.jewelView = null;
                return;
            }

            case 4: {
                this.awaitingConfirm = false;
                // Unlike state 2, this path checks only that the bag is non-empty and does not
                // filter by stats.
                if (this.game.player.getInventory().bag.items.size() == 0) {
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
                // levels per menu entry gates the talk: 0 means the level requirement in
                // requiredLevels is unmet, 1 means the reputation requirement in
                // requiredReputations is unmet, and any other value goes on to dispatchTalk.
                if (this.levels[this.menu.count] == 0) {
                    this.game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C" + this.requiredLevels[this.menu.count] + "级，赶紧去升级吧");
                    // state is set directly rather than through enterState(-1), so the menu
                    // commands already installed stay as they are.
                    this.state = -1;
                    break;
                }
                if (this.levels[this.menu.count] == 1) {
                    this.game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" + this.requiredReputations[this.menu.count]);
                    this.state = -1;
                    break;
                }

                dispatchTalk(state);
            }
        }
    }

    public final void paint(Graphics graphics) {
        switch (this.state) {
            case -1: {
                // Nothing is drawn in idle mode until a menu exists.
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
                    GameFrameCanvas.drawColoredFrame(graphics, 123, 25, 116, 140, MainCanvas.colorPairs, 0xFFFFFFFF);

                    if (this.slotItems[this.selected] != null) {
                        this.slotItems[this.selected].getOwner().drawCard(graphics, 136, 35, 96, 120);
                        this.slotItems[this.selected].getOwner().drawAt(graphics, 63, 105);
                    } else {
                        this.animation.paint(graphics);

                        this.animationFrame++;

                        // Scroll cycle: frames 1 to 19 hold still, and if the text is already at
                        // the bottom on frame 19 it jumps back to the top. From frame 20 it
                        // scrolls every paint until the bottom resets the counter, which gives a
                        // pause at the bottom, a jump to the top and a pause before scrolling
                        // again. Text that fits entirely is just reset every 19 frames.
                        if (this.animationFrame == 19 && this.animation.isAtBottom()) {
                            this.animationFrame = 0;
                            this.animation.scrollY = 0;
                        }

                        if (this.animationFrame >= 20) {
                            // Scroll step is settingValues[2][1] pixels per frame; a zero setting
                            // is treated as 1 so the text still moves.
                            this.animation.scrollBy(GameFrameCanvas.settingValues[2][1] == 0 ? 1 : GameFrameCanvas.settingValues[2][1]);
                            if (this.animation.isAtBottom()) this.animationFrame = 0;
                        }
                    }

                    if (this.cursorIcon != null) {
                        this.cursorIcon.drawAligned(graphics, 7, 177 + this.selected * MainMIDlet.lineHeight, Graphics.TOP | Graphics.LEFT);
                        // Anchor 3 is HCENTER | VCENTER, so the marker centres vertically on the
                        // selected row.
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
                    // cursor / 2 gives the list row, so two entries share a row; subtracting
                    // scrollTop makes it a visible row. For example, with cursor 5, scrollTop 1
                    // and lineHeight 20 the result is 167 + 20 + 12 = 199.
                    int inputY = 167 + MainMIDlet.lineHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + (MainMIDlet.lineHeight / 2 + 2);
                    this.game.setInputLayout(inputX, inputY, 99);
                    this.game.drawInput(graphics);
                } else {
                    MainCanvas.drawTitle(graphics, "元素升级");

                    GameFrameCanvas.drawPanelFrame(graphics, 5, 25, 116, 140, 0xFFFFFFFF);
                    GameFrameCanvas.drawColoredFrame(graphics, 123, 25, 116, 140, MainCanvas.colorPairs, 0xFFFFFFFF);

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
                        // Element rows are drawn two rows down from the refine layout, so slot i
                        // sits at row i + 2.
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
                    this.selectedName = ((Equipment) this.player.getSelected().getOwner()).name;
                    String[][] recipe = (String[][]) this.recipeTable.get(this.selectedName);
                    String s = "";
                    // Each recipe row is {name, count}, so rows {A, 3} and {B, 2} yield "A3 个, B2
                    // 个, ".
                    for (int i = 0; i < recipe.length; i++)
                        s = s + recipe[i][0].concat(recipe[i][1]).concat(" 个, ");

                    graphics.setColor(0x5ECF4);
                    graphics.drawString(s, 30, MainCanvas.panelY + (MainCanvas.panelHeight >> 1) - 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Only one view draws, with jewelView taking precedence over stoneView, which
                    // takes precedence over forgeMenu.
                    if (this.jewelView != null) this.jewelView.paint(graphics);
                    else if (this.stoneView != null) this.stoneView.paint(graphics);
                    else if (this.forgeMenu != null) this.forgeMenu.paint(graphics);
                }
                return;
            }
        }
    }

    public final void open() {
        // Set directly without enterState(-1), so the menu commands are left untouched.
        this.state = -1;
        this.animation = new RichTextView(this.forgeTips[0], MainMIDlet.font, 91, 115);
        this.animation.setOrigin(133, 38);
        this.animation.setAlignment(Graphics.TOP | Graphics.LEFT);
        this.animation.setColor(0xFFF3D6);
        this.animationFrame = 0;
        setOptions(craftMenuItems);
        // menu is replaced only when entries is non-null; otherwise the previous menu is kept.
        if (this.entries != null) this.menu = new ScrollList(this.entries);
    }

    public final void close() {
        // Drops the views so each mode rebuilds them on its next entry.
        this.listPanel = null;
        this.animation = null;
        this.forgeMenu = null;
        this.stoneView = null;
        this.jewelView = null;
        this.cursorIcon = null;
        release();
    }

}
