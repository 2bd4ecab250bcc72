package unnamed;

import game.MainMIDlet;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ShopScreen implements Command3, Scene {

    private MainCanvas game = MainMIDlet.canvas;

    public static Npc player;
    private static int[][] levelTable;
    private static SlotState[] slots;
    private static Horse[] extraGoods;

    private int selectedIndex;
    private int pageIndex2;
    private int pageIndex3 = 0;

    private String[] replaceCancelLabels = { "替换", "取消" };

    private static final String[] buyLabels = { "买", "卖", "购回" };

    private static final String[] shopMenuLabels = { "买技能书", "出售物品", "升级技能", "购回" };

    private static final String[] soulSwapLabels = { "魂魄换装" };

    private static final String[] consignmentLabels = { "寄售商品", "寄售列表", "我的寄售" };

    private static final String[] recoverLabels = { "恢复", "设置回城点" };

    private static final String[][] helpLabels = {
        {"创建帮派"},
        {"查询道具购买详情", "查看帮派信息"}
    };

    private ScrollList listPanel;

    private boolean awaitingConfirm;

    public static LoginForm mainCanvas;

    public static TextField inputField;

    public ScrollList menu;

    private static ShopScreen instance;

    private int[] levels;
    private int[] requiredLevels;

    private SlotState[] slotItems = null;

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

    private final String[] colorFilterNames = { "全部", "白色", "绿色", "黄色", "橙色", "紫色" };

    private int colorFilter = 0;

    private final int[] colorFilterValues = { -1, 0, 1, 2, 3, 4 };

    private boolean confirmed = false;

    private PixelImage avatarSprite;

    private PixelImage okButton;

    private PixelImage applyButton;

    private RichTextView textBox;

    private int[] costArray;

    private GuildScreen detailView;

    private CharSprite petDetail = null;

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
        clearSprites();
        // The cache is cleared before the reference is dropped.
        if (detailView != null) {
            detailView.clearCache();
        }
        detailView = null;
        player = null;
        // The shared registry is cleared last, after every field that refers to its resources has
        // been released.
        ResManager.clearRegistry();
    }

    /**
     * Each sprite is built lazily and only once, as a translucent black fill (alpha 0x66).
     * clearSprites makes the next call rebuild it.
     */
    private void createSprites() {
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

    private void clearSprites() {
        avatarSprite = null;
        okButton = null;
        applyButton = null;
    }

    private void drawPanelWithTitle(Graphics gameGraphics, String title) {
        MainCanvas.drawTitle(gameGraphics, title);
        // A sprite may be null before createSprites runs or after clearSprites, so it is skipped.
        if (avatarSprite != null) {
            avatarSprite.drawAligned(gameGraphics, 5, 25, 20);
        }
        if (okButton != null) {
            okButton.drawAligned(gameGraphics, 5, 167, 20);
        }
        GameFrameCanvas.drawBorderedBox(gameGraphics, 123, 25, 116, 140, MainCanvas.colorPairs, -1);
        GameFrameCanvas.drawPanelFrame(gameGraphics, 5, 25, 116, 140, -1);
    }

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
                // Page 0 uses icon 23 and page 1 uses icon 20. Any other page falls back to icon
                // 0.
                if (pageStart == 0) {
                    iconIndex = 23;
                } else if (pageStart == 1) {
                    iconIndex = 20;
                }
                // The confirm step takes over the whole screen. Nothing more is drawn while no
                // item is selected.
                if (awaitingConfirm) {
                    game.player.drawMessage(gameGraphics, "物品");
                    if (game.player.getSelected() == null) {
                        return;
                    }
                    // The cursor covers two items per row, so the row is cursor / 2 - scrollTop.
                    // For example, with lineHeight 20, cursor 5 and scrollTop 1, y = 167 + 20 + 10
                    // + 2 = 199. The x position moves left by inputWidth when listEmpty is
                    // non-zero.
                    game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - game.inputWidth, 167 + MainMIDlet.lineHeight * (game.player.cursor / 2 - game.player.scrollTop) + MainMIDlet.lineHeight / 2 + 2, 99);
                    game.drawInput(gameGraphics);
                    MainCanvas.drawImageCount(gameGraphics, (MainMIDlet.font.charWidth('命') << 1) + 3, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 15, ResManager.faceImages[23], game.player.state.mover.amount, 0);
                    return;
                }
                // A dirty detail view replaces the consignment panel entirely.
                if (detailView != null && detailView.dirty) {
                    detailView.drawMenu(gameGraphics);
                    return;
                }
                drawPanelWithTitle(gameGraphics, "寄售");
                gameGraphics.setColor(14397508);
                gameGraphics.drawString("道具名称", 9, 180 - MainMIDlet.lineHeight, 20);
                gameGraphics.drawString("物品单价", 120 + MainMIDlet.textOffset, 180 - MainMIDlet.lineHeight, 20);
                // Row 4 is the mount row, held in pendingSubItem rather than slotItems, so it is
                // never looked up in slotItems. flagTable needs at least five rows.
                if (selected != 4 && slotItems[selected] != null) {
                    slotItems[selected].getOwner().drawCard(gameGraphics, 136, 37, 91, 115);
                    slotItems[selected].getOwner().drawAt(gameGraphics, 63, 105);
                }
                if (applyButton != null) {
                    // The highlight bar sits 2 pixels above the selected row's text baseline.
                    applyButton.drawAligned(gameGraphics, 7, 177 + selected * MainMIDlet.lineHeight - 2, 20);
                }
                gameGraphics.setColor(16774102);
                for (int row = 0; row < slotItems.length; row++) {
                    if (slotItems[row] != null) {
                        // Every filled row's owner id must be in itemTable, or the cast and
                        // unboxing fail. The price is copied into flagTable on each paint, so
                        // column 1 tracks itemTable while this mode is shown.
                        int intValue = ((Integer) itemTable.get(new Integer(slotItems[row].getOwner().id))).intValue();
                        flagTable[row][1] = intValue;
                        Npc.drawNameLabel(gameGraphics, null, slotItems[row].getOwner().name, 9, row * MainMIDlet.lineHeight + 177 + 3, 20);
                        gameGraphics.drawString(new StringBuffer().append("X").append(flagTable[row][0]).toString(), 116, row * MainMIDlet.lineHeight + 177 + 3, 24);
                        MainCanvas.drawImageCount(gameGraphics, 120 + MainMIDlet.textOffset, 177 + row * MainMIDlet.lineHeight + 3, ResManager.faceImages[iconIndex], flagTable[row][1], row == selected ? 1 : 0);
                        // A zero price on an unselected row shows the unit-price hint in place of
                        // a number.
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
                    MainCanvas.drawImageCount(gameGraphics, 120 + 2 * MainMIDlet.lineHeight - 12, 177 + 4 * MainMIDlet.lineHeight + 3, ResManager.faceImages[iconIndex], flagTable[4][1], 4 == selected ? 1 : 0);
                    if (4 != selected && flagTable[4][1] == 0) {
                        gameGraphics.setColor(16774102);
                        gameGraphics.drawString("单价", 120 + 3 * MainMIDlet.lineHeight + 2, 177 + 4 * MainMIDlet.lineHeight + 1, 20);
                    }
                    if (selected == 4) {
                        // When the mount row is selected, its text comes from detailView, so
                        // detailView must be set whenever selected is 4.
                        if (detailView.bodyText != null) {
                            detailView.bodyText.paint(gameGraphics);
                            GameFrameCanvas.updatePanel(detailView.bodyText);
                        }
                        if (petDetail != null) {
                            petDetail.tick(false);
                            // The pose is reapplied every frame: type 0 gives state 0, and any
                            // other type gives state 1.
                            petDetail.state = pendingSubItem.type == 0 ? (byte) 0 : (byte) 1;
                            petDetail.render(gameGraphics, 63, 105);
                        }
                    }
                } else {
                    gameGraphics.setColor(8125951);
                    gameGraphics.drawString("请选择需要寄售的骑宠.", 6, 177 + 4 * MainMIDlet.lineHeight, 20);
                }
                // The list panel takes precedence over the confirm menu; at most one of them is
                // drawn.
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
            if (confirmed && slots != null) {
                // The title is indexed by colorFilter, which runs 0 to 5, so the label array needs
                // at least six entries.
                drawPanelWithTitle(gameGraphics, equipSlotLabels[colorFilter]);
                drawItemList(gameGraphics);
                // Only one overlay is drawn, in this order: sale detail, input, text box, then
                // action menu.
                if (busy2) {
                    drawSaleDetail(gameGraphics);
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
            // The list is drawn when either slots or extraGoods is set, so drawItemList must cope
            // with one of them being null.
            if (slots == null && extraGoods == null) {
                return;
            }
            drawPanelWithTitle(gameGraphics, "我的寄售");
            drawItemList(gameGraphics);
            if (actionMenu != null) {
                actionMenu.paint(gameGraphics);
            }
            // Here the sale detail is drawn over the action menu instead of replacing it.
            if (busy2) {
                drawSaleDetail(gameGraphics);
                return;
            } else {
                return;
            }
        default:
            return;
        }
    }

}
