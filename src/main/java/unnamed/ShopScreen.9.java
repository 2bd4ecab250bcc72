package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Menu screen for recovery, guild queries, refining requests and player trading.
public final class ShopScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    public static Npc account;
    private static int[][] indices;
    private static Horse[] goods;
    private int selectedIndex;
    private int pageIndex;
    private int slotCount = 0;
    public ScrollList menu;
    private String[] entries;
    private int[] levels;
    private int[] requiredLevels;
    private String[] requiredReputations;
    private PixelImage applyButton;
    private RichTextView helpBox;

    private int recordIndex;
    private String inputText2;
    private int currentPage2;
    private PixelImage backdrop;

    private int countB;
    private String message;
    private boolean bagLoaded;
    private boolean pendingRefresh;

    private int bulkCount;

    private String[] replaceCancelLabels = {"替换", "取消"};
    private String[] queryLabels = {"按当天查询", "10天查询", "指定年月查询"};

    private static final String[] recoverLabels = {"恢复", "设置回城点"};
    private static final String[][] helpLabels = {{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}};

    private boolean refreshing;

    private ScrollList subMenu;
    private boolean awaitingConfirm;
    public static LoginForm popup;
    public static TextField inputField;
    private static ShopScreen instance;
    private SlotState[] refineSlots = null;
    private int listOffset;
    private int tradeSlotLimit = 3;
    private SlotState[] leftSlotItems;
    private SlotState[] slotItems;
    private ItemInventory bagA;
    private ItemInventory bagB;
    private int ownMoney;
    private int otherMoney;
    private GuildScreen bagPanel;
    private Horse ownHorse = null;
    private Horse otherHorse = null;

    // Builds the refine request; returns null when the equipment or refining stone slot is empty.
    private DataBuffer buildRefineRequest(int i) {
        DataBuffer dataBuffer = new DataBuffer();
        try {
            dataBuffer.output.writeUTF(account.accountName);
            dataBuffer.output.writeInt(0);
            if (this.refineSlots[0] == null) {
                this.game.showMessage("请选择装备！");
                return null;
            }
            dataBuffer.output.writeInt(this.refineSlots[0].getItem().id);
            dataBuffer.output.writeInt(this.refineSlots[0].bound ? 1 : 0);
            if (this.refineSlots[1] == null) {
                this.game.showMessage("请选择精炼石！");
                return null;
            }
            dataBuffer.output.writeInt(this.refineSlots[1].getItem().id);
            if (this.refineSlots[2] != null) {
                dataBuffer.output.writeInt(this.refineSlots[2].getItem().id);
            } else {
                dataBuffer.output.writeInt(0);
            }
            if (this.refineSlots[3] != null) {
                dataBuffer.output.writeInt(this.refineSlots[3].getItem().id);
            } else {
                dataBuffer.output.writeInt(0);
            }
            if (this.refineSlots[4] != null) {
                dataBuffer.output.writeInt(this.refineSlots[4].getItem().id);
            } else {
                dataBuffer.output.writeInt(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataBuffer;
    }

    public void initScreen() {
        setOptions(recoverLabels);

        if (entries != null) {
            this.menu = new ScrollList(entries);
        }
    }

    public void onShow() {
        release();
    }

    public void paintMenu(Graphics g) {
        if (this.menu != null) {
            this.menu.paint(g);
            drawVisibleRows(g, this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
        }
    }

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

                        // This is a reference comparison, not equals(). It matches only when
                        // entries holds the same String objects as recoverLabels or equal
                        // literals, which Java interns.
                        if (this.entries[selected] == recoverLabels[0]) {
                            Unit unit;
                            // Nothing is sent when attribute 4 equals attribute 2 and attribute 5
                            // equals attribute 3.
                            if ((unit = this.game.player.getUnit()).getAttribute(4) == unit.getAttribute(2) && unit.getAttribute(5) == unit.getAttribute(3)) {
                                this.game.showMessage("您不需要恢复");
                                return true;
                            }

                            dataBuffer.output.writeUTF(account.accountName);
                            Command2 command2 = new Command2((byte) 8, (byte) 5, this.game.player.level, 0, dataBuffer);
                            command2.owner = this;
                            ((GameFrameCanvas) this.game).wapConnection.send(command2);
                        } else {
                            if (this.entries[selected] == recoverLabels[1]) {
                                dataBuffer.output.writeUTF(account.accountName);
                                dataBuffer.output.writeUTF(this.game.showDefaultCommands().name);
                                dataBuffer.output.writeInt(this.game.player.sprite.anchorX);
                                dataBuffer.output.writeInt(this.game.player.sprite.anchorY);
                                Command2 command2 = new Command2((byte) 8, (byte) 6, this.game.player.level, 0, dataBuffer);
                                // The args repeat the map name and anchor coordinates that were
                                // just written into the buffer.
                                command2.setArgs(new Object[]{this.game.showDefaultCommands().name, new int[]{this.game.player.sprite.anchorX, this.game.player.sprite.anchorY}});
                                command2.ready = false;
                                command2.owner = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(command2);

                                return true;
                            }

                            // In levels, 0 means the level requirement is not met and 1 means the
                            // reputation requirement is not met. Any other value lets the talk go
                            // ahead.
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
                    // Returning false leaves this key to the caller. Every other path reports the
                    // key as consumed.
                    case 16384:
                        return false;
                }
            }

            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * recordIndex drives painting and key handling: -1 is the menu, 1 is the purchase query and
     * other values come from setState.
     */
    private void setState(int state) {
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
                // The alert carries its own actions, so the screen drops straight back to the menu
                // state.
                this.recordIndex = -1;
                return;

            case 1:
                if (this.entries[this.menu.selected].equals(helpLabels[1][0])) {
                    this.choiceMenu = new ScrollList(this.queryLabels);
                    // Each new query starts on page 1 with no pages counted and empty input text.
                    this.currentPage2 = 1;
                    this.dayValue = 0;
                    this.inputText2 = "";
                    this.recordIndex = 1;
                    return;
                }

                if (this.entries[this.menu.selected].equals(helpLabels[1][1])) {
                    Command2 command2 = new Command2((byte) 21, (byte) 16, this.game.player.level, 0, new DataBuffer());
                    command2.owner = this;
                    ((GameFrameCanvas) this.game).wapConnection.send(command2);
                }

                return;

            default:
                // When a requirement fails, the screen returns to -1. Otherwise recordIndex keeps
                // the passed state, which paintState does not draw.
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

        // Only bits 2 and up of profile value 2 are used. For example, 16 to 19 give 4 (create
        // guild) and 20 to 23 give 5 (query options). Any other result keeps the current entries.
        switch ((byte) (account.profile.getValue((byte) 2) >> 2)) {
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

                    // The header is indexed by choiceMenu.selected, so choiceMenu must stay
                    // non-null while helpBox is set.
                    GameFrameCanvas.drawHeaderPanel(g, 120, 3, this.queryLabels[this.choiceMenu.selected]);
                    this.helpBox.paint(g);
                    // Shows the page counter as currentPage2 of dayValue, one line above y 290.
                    GameFrameCanvas.drawProgressCount(g, 120, 290 - MainMIDlet.lineHeight, this.currentPage2, this.dayValue);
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
                        case 4:
                        case 4194304:
                            // Paging is clamped to the range 1 to dayValue, and the view scrolls
                            // only when the page actually changes. Each step moves pageLines *
                            // lineHeight pixels, for example 8 * 16 = 128.
                            if (this.currentPage2 <= 1) {
                                this.currentPage2 = 1;
                            } else {
                                this.currentPage2--;
                                this.helpBox.scrollBy(-this.pageLines * MainMIDlet.lineHeight);
                            }

                            return true;

                        case 32:
                        case 16777216:
                            if (this.currentPage2 >= this.dayValue) {
                                this.currentPage2 = this.dayValue;
                            } else {
                                this.currentPage2++;
                                this.helpBox.scrollBy(this.pageLines * MainMIDlet.lineHeight);
                            }

                            return true;

                        case 16384:
                            // Going back closes only the result view. recordIndex stays 1, so the
                            // choice menu is shown again.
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
                            // The entry must be six digits whose last two are at most 12. For
                            // example, 200901 passes and 200913 is rejected.
                            this.inputText2 = String.valueOf(this.game.inputValue);

                            if (this.inputText2.length() != 6) {
                                this.game.showMessage("输入不合法，请按正确格式输入≮Cf60c27（例如200901）≯C");
                                return true;
                            }

                            if (Integer.parseInt(this.inputText2.substring(this.inputText2.length() - 2, this.inputText2.length())) > 12) {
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
                            // Prefills the input from the last action time. formatDate(..., 4)
                            // must yield digits, or parseInt throws.
                            this.game.inputValue = Integer.parseInt(MainMIDlet.formatDate(MainCanvas.lastActionTimeB, 4));
                        } else {
                            // Options 0 and 1 send whatever inputText2 holds, which is "" right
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

    private void sendNameRequest(int selected) {
        try {
            DataBuffer dataBuffer = new DataBuffer();
            // Wire order is the option index, then the text.
            dataBuffer.output.writeInt(selected);
            dataBuffer.output.writeUTF(this.inputText2);
            Command2 command2 = new Command2((byte) 21, (byte) 15, this.game.player.level, 0, dataBuffer);
            command2.owner = this;
            ((GameFrameCanvas) this.game).wapConnection.send(command2);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Trade states: 0 selecting, 1 waiting for the other side to select, 2 confirming the other
     * side's offer, 3 waiting for the other side to confirm. Any other value only stores countB.
     */
    private void setTradeState(int state) {
        this.countB = state;

        switch (this.countB) {
            case 0:
                this.message = "请选择您要交易的物品和输入您要交易的金钱.";
                this.pendingRefresh = false;
                this.bagLoaded = false;
                this.bulkCount = 0;
                // Clears the flags set by states 1 and 2 and resets bulkCount, so a trade can
                // restart from selection.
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

    public void openTrade() {
        this.message = "请选择您要交易的物品";
        this.countB = 0;
        this.ownMoney = 0;
        this.otherMoney = 0;
        this.bagA = new ItemInventory();
        this.bagB = new ItemInventory();
        // Each side gets tradeSlotLimit - 1 slots, which is 2 with the default of 3.
        this.leftSlotItems = new SlotState[this.tradeSlotLimit - 1];
        this.slotItems = new SlotState[this.tradeSlotLimit - 1];
        this.awaitingConfirm = false;
        this.bagLoaded = false;
        this.pendingRefresh = false;
        this.bagPanel = GuildScreen.getInstance();
        // The button image is built once and reused until closeTrade clears it. 1711276032 is
        // 0x66000000 in hex.
        if (this.applyButton == null) {
            this.applyButton = PixelImage.createFilled(110, MainMIDlet.lineHeight, 1711276032);
        }
    }

    /**
     * Drops every per-trade object so openTrade must run again before the next trade. It also
     * tells the canvas trading has ended.
     */
    public void closeTrade() {
        this.leftSlotItems = null;
        this.slotItems = null;
        this.bagA = null;
        this.bagB = null;
        this.awaitingConfirm = false;
        this.bagLoaded = false;
        this.pendingRefresh = false;
        this.game.setTrading(false);
        this.bagPanel = null;
        this.applyButton = null;
        release();
        this.ownHorse = null;
        this.otherHorse = null;
    }

    private static final String[] consignmentLabels = {"寄售商品", "寄售列表", "我的寄售"};

    private static final String[] craftLabels = {"喜结良缘", "缘尽今生", "缘分详解"};
    private ScrollList choiceMenu;
    private int dayValue;
    private int pageLines;
}
