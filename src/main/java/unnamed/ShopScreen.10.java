package unnamed;

import game.MainMIDlet;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ShopScreen implements Command3, Scene {

    private MainCanvas game = MainMIDlet.canvas;
    public static Npc player;
    private static int[][] levelTable;
    private static SlotState[] slots;
    private static Horse[] extraGoods;
    private int pageIndex;
    private int pageIndex2;
    private int pageIndex3 = 0;
    private String[] replaceCancelLabels = {"\u66ff\u6362", "\u53d6\u6d88"};
    private static final String[] buyLabels = {"\u4e70", "\u5356", "\u8d2d\u56de"};
    private static final String[] soulSwapLabels = {"\u9b42\u9b44\u6362\u88c5"};
    private static final String[] consignmentLabels = {"\u5bc4\u552e\u5546\u54c1", "\u5bc4\u552e\u5217\u8868",
            "\u6211\u7684\u5bc4\u552e"};
    private static final String[] recoverLabels = {"\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9"};
    private static final String[][] helpLabels = {{"\u521b\u5efa\u5e2e\u6d3e"},
            {"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"}};
    private ScrollList listPanel; //列表面板
    private boolean awaitingConfirm; //正在从包裹选择物品
    public static LoginForm mainCanvas;
    public static TextField inputField;
    public ScrollList menu;
    private static ShopScreen instance;
    private String[] optionLabels;
    private ScrollList subMenu;
    private final String[] colorFilterNames = {"\u5168\u90e8", "\u767d\u8272", "\u7eff\u8272", "\u9ec4\u8272", "\u6a59\u8272",
            "\u7d2b\u8272"};
    private int colorFilter = 0;
    /**
     * Each value pairs with colorFilterNames at the same index. The first entry maps to -1.
     */
    private final int[] colorFilterValues = {-1, 0, 1, 2, 3, 4};
    private boolean confirmed = false;
    private PixelImage avatarSprite;
    private PixelImage applyButton;
    private String selectedName = null;
    private ScrollList choiceMenu;
    /**
     * Number of item rows. The same value is also the index of the money row below them.
     */
    private int slotCount = 3;
    private SlotState[] leftSlots;
    private SlotState[] braceletList;
    private ItemInventory bagA;
    private ItemInventory bagB;
    private int myConfirm; //选中的一栏: 0 左边, 1 右边
    private int selectedIndex; //选中的行
    private int countB; //交易状态
    private String message;
    private boolean bagLoaded;
    private boolean pendingRefresh;
    private int[] hiddenCodes = {-240};
    private int bulkCount; //金钱
    private GuildScreen detailView;
    private Horse leftPet = null; //左边骑宠
    private Horse exchangeItem = null; //右边骑宠
    private boolean confirmed2 = false; //正在选择骑宠
    private CharSprite petDetail = null;
    private final int[][] borderColors = GameFrameCanvas.frameColors;
    private boolean refreshing;

    /**
     * Three modes, checked in this order: stable picker, bag quantity picker, then the trade panel
     * itself.
     */
    public final void paintTrade(Graphics graphics) {
        if (this.confirmed2) {
            this.detailView.drawMenu(graphics);
            return;
        }

        if (this.awaitingConfirm) {
            this.game.player.drawMessage(graphics, "包裹");
            if (!this.game.player.getRole().equipment.isFull()) {
                // The input x is 120 when listEmpty is 0. Otherwise it is shifted left by
                // inputOffset.
                int inputX = this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputOffset;
                // Converts the bag cursor into an on-screen row by subtracting the scroll offset
                // of the visible column. Example: cursor 7 with scrollTop 5 puts the quantity box
                // on row 2, at y = 167 + 2 * lineHeight + lineHeight / 2 + 2.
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
        // The row cursor is drawn only for item and pet rows. The money row (selectedIndex ==
        // slotCount) is highlighted by the last argument of drawImageCount below.
        if (this.selectedIndex < this.slotCount) {
            if (this.applyButton != null) {
                // Column x is 7 for the left side (myConfirm 0) and 125 for the right. Rows start
                // at y 177 and step by lineHeight.
                this.applyButton.drawAligned(graphics, 5 + (this.myConfirm == 0 ? 2 : 120), this.selectedIndex * MainMIDlet.lineHeight + 177 + 6, 20);
            }
            graphics.drawImage(ResManager.uiImages[27], 5 + (this.myConfirm == 0 ? 2 : 120), this.selectedIndex * MainMIDlet.lineHeight + 177 + 7, 20);
        }

        if (this.bagLoaded) {
            GameFrameCanvas.drawBorderedBox(graphics, 125, 169, 111, MainCanvas.layoutA - 4, this.borderColors, -1);
        }

        if (this.pendingRefresh) {
            GameFrameCanvas.drawBorderedBox(graphics, 7, 169, 111, MainCanvas.layoutA - 4, this.borderColors, -1);
        }

        // The extra row is row 0, the pet. Item row idx shows leftSlots[idx - 1].
        int leftRows = this.leftSlots.length + 1;
        for (int idx = 0; idx < leftRows; ++idx) {
            if (idx == 0) {
                // The left pet's details are drawn only while the left column's pet row is
                // selected.
                if (this.leftPet != null && this.selectedIndex == 0 && this.myConfirm == 0) {
                    this.detailView.bodyText.render(graphics);
                    GameFrameCanvas.updatePanel(this.detailView.bodyText);
                    if (this.petDetail != null) {
                        this.petDetail.tick(false);
                        // Sprite state 0 is used for pet type 0, and state 1 for every other type.
                        this.petDetail.state = this.leftPet.type == 0 ? (byte) 0 : (byte) 1;
                        this.petDetail.render(graphics, 63, 105);
                    }
                }
            } else if (this.leftSlots[idx - 1] != null) {
                // Equipment with stats is coloured by its stat 3. Everything else uses the default
                // text colour.
                if (this.leftSlots[idx - 1].getOwner() instanceof Equipment && ((Equipment) this.leftSlots[idx - 1].getOwner()).stats != null) {
                    graphics.setColor(ChatLabels.colorValues[((Equipment) this.leftSlots[idx - 1].getOwner()).getStat(3)]);
                } else {
                    graphics.setColor(16774102);
                }

                Npc.drawNameLabel(graphics, null, this.leftSlots[idx - 1].getOwner().name, 11, idx * MainMIDlet.lineHeight + 177 + 7, 20);
                // Anchor 24 is RIGHT | TOP, so the quantity is right-aligned at x 114.
                graphics.drawString("X" + this.leftSlots[idx - 1].index, 114, idx * MainMIDlet.lineHeight + 177 + 7, 24);
                if (this.myConfirm == 0 && idx == this.selectedIndex) {
                    this.leftSlots[idx - 1].getOwner().drawCard(graphics, 131, 35, 96, 120);
                    this.leftSlots[idx - 1].getOwner().drawAt(graphics, 63, 105);
                }
            } else {
                graphics.setColor(16774102);
                // An empty row shows only a placeholder label, right-aligned at the column edge.
                graphics.drawString("物品", 115, idx * MainMIDlet.lineHeight + 177 + 7, 24);
            }
        }

        int rowCount = this.braceletList.length + 1;

        for (int rIdx = 0; rIdx < rowCount; ++rIdx) {
            if (rIdx == 0) {
                // A horseId of -1 means the right side has no pet. It is the same marker this
                // screen writes for an empty left pet in the confirm packet.
                if (this.myConfirm == 1 && rIdx == this.selectedIndex && this.exchangeItem != null && this.exchangeItem.horseId != -1) {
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
                    graphics.setColor(ChatLabels.colorValues[((Equipment) this.braceletList[rIdx - 1].getOwner()).getStat(3)]);
                } else {
                    graphics.setColor(16774102);
                }

                Npc.drawNameLabel(graphics, null, this.braceletList[rIdx - 1].getOwner().name, 129, rIdx * MainMIDlet.lineHeight + 177 + 7, 20);
                graphics.drawString("X" + this.braceletList[rIdx - 1].index, 234, rIdx * MainMIDlet.lineHeight + 177 + 7, 24);
                if (this.myConfirm == 1 && rIdx == this.selectedIndex) {
                    this.braceletList[rIdx - 1].getOwner().drawCard(graphics, 131, 35, 96, 120);
                    this.braceletList[rIdx - 1].getOwner().drawAt(graphics, 63, 105);
                }
            } else {
                graphics.setColor(16774102);
                graphics.drawString("物品", 230, rIdx * MainMIDlet.lineHeight + 177 + 7, 24);
            }
        }

        graphics.setColor(16774102);
        // Anchor 40 is RIGHT | BOTTOM, so the pet names sit at the bottom of row 0 in each column.
        graphics.drawString(this.leftPet == null ? "骑宠" : this.leftPet.name, 115, 177 + MainMIDlet.lineHeight + 5, 40);
        graphics.drawString(this.exchangeItem != null && this.exchangeItem.horseId != -1 ? this.exchangeItem.name : "骑宠", 230, 177 + MainMIDlet.lineHeight + 5, 40);
        // Only the left money box can be highlighted. The right one always passes 0.
        MainCanvas.drawImageCount(graphics, 7, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.bagA.money, this.selectedIndex == this.slotCount ? 1 : 0);
        MainCanvas.drawImageCount(graphics, 123, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.bagB.money, 0);
        // The status message scrolls in the line just above the trade panel, which starts at y
        // 167.
        MainMIDlet.drawMarquee(graphics, this.message, 0, 167 - MainMIDlet.lineHeight, 240, 8, 240, this.hiddenCodes, 5251593, 65280);
        if (this.listPanel != null) {
            this.listPanel.paint(graphics);
        }

    }

    /**
     * Every path returns true, so this screen always consumes the key.
     */
    public final boolean keyPressed(int key) {
        try {
            if (this.confirmed2) {
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                    {
                        // Confirm takes the pet in the stable slot under the cursor. An empty slot
                        // shows a message and keeps the picker open.
                        if (GuildScreen.isSlotFree(this.game.player, this.detailView.horseIndex)) {
                            this.game.showMessage("此栏没有骑宠");
                        } else {
                            this.leftPet = this.game.player.getRole().modules[this.detailView.horseIndex];   //放宠物
                            this.detailView.bodyText = this.leftPet.buildInfoPanel(136, 37, 91, 115);  //宠物信息
                            this.petDetail = GuildScreen.createHorseSprite(this.leftPet);
                            this.confirmed2 = false;
                        }
                        break;
                    }
                    // Back leaves the picker and keeps the current left pet.
                    case 16384:
                    {
                        this.confirmed2 = false;
                        break;
                    }
                    default:
                        this.detailView.handleKey(key);
                }

                return true;
            } else {
                // The menu handles the key before its selection is read, so a confirm acts on the
                // entry that is highlighted after this key.
                if (this.listPanel != null) {   //替换 / 取消 菜单
                    this.listPanel.handleKey(key);
                    switch (key) {
                        case 256:
                        case 8192:
                        case 8388608:
                            switch (this.listPanel.selected) {
                                case 0:   //替换
                                    // Row 0 is the pet row. Replacing it opens the stable picker
                                    // instead of the bag quantity input.
                                    if (this.selectedIndex == 0) {
                                        this.detailView = GuildScreen.getInstance();
                                        this.detailView.openStable(2);
                                        this.confirmed2 = true;
                                        this.listPanel = null;
                                        return true;
                                    }
                                    this.game.player.openMenu(-1);

                                    this.game.startInput();
                                    this.game.setInputLabel("数量:");
                                    // The quantity starts at 1 each time the bag is opened from
                                    // this menu.
                                    this.game.inputValue = 1;
                                    ((GameFrameCanvas) this.game).setMenuCommands(new int[]{1, 24, 33});
                                    this.awaitingConfirm = true;
                                    this.listPanel = null;
                                    return true;
                                case 1: //从交易栏去掉
                                    if (this.selectedIndex == 0) {
                                        this.leftPet = null;
                                    } else {
                                        this.bagA.setCount(this.leftSlots[this.selectedIndex - 1].getOwner(), 0, false, 0);
                                        this.leftSlots = new SlotState[this.slotCount - 1];
                                        int target = 0;
                                        int source = 0;

                                        // Rebuilds the left rows from bagA in the fixed order
                                        // equipments, props, skills. This is the same order the
                                        // confirm packet writes, so row idx maps to leftSlots[idx
                                        // - 1] in both places.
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
                    // With an empty bag, input mode is closed right away, because there is nothing
                    // to pick.
                    if (this.game.player.getSelected() == null) {
                        this.game.showMessage("您包裹里没任何物品");
                        this.game.startInput();
                        this.awaitingConfirm = false;
                        return true;
                    } else {
                        // Both the input field and the bag list get every key, so digits edit the
                        // quantity while navigation keys move the bag cursor.
                        this.game.handleInputKey(key);
                        this.game.player.handleKey(key);
                        switch (key) {
                            case 256:
                            case 8192:
                            {
                                // A trade entry needs a nonzero quantity, no more than the stack
                                // held (index), and an item that is not locked. Any failure shows
                                // a message and keeps the bag open.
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

                                // Zeroes the item already in this row first, so choosing a new
                                // item replaces the row instead of adding a second entry.
                                if (this.leftSlots[this.selectedIndex - 1] != null) {
                                    this.bagA.setCount(this.leftSlots[this.selectedIndex - 1].getOwner(), 0, false, 0);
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
                                // Backing out resets the quantity to 1 for the next pick.
                                this.game.inputValue = 1;
                                this.awaitingConfirm = false;
                        }

                        return true;
                    }
                } else {
                    switch (key) {
                        case 2:
                            this.selectedIndex -= this.selectedIndex > 0 ? 1 : 0;
                            break;
                        case 4:
                            // Left and right are ignored on the money row, because only the left
                            // side has an editable money field.
                            if (this.selectedIndex == this.slotCount) {
                                return true;
                            }

                            // When switching columns, the pet panel and sprite are rebuilt for the
                            // column being entered. If that side has no pet, they are cleared.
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
                            if (this.selectedIndex == this.slotCount) {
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
                            // Only the left column without pendingRefresh can go down to the money
                            // row (index slotCount). Otherwise the lowest reachable row is
                            // slotCount - 1.
                            if (this.myConfirm == 0 && !this.pendingRefresh) {
                                this.selectedIndex += this.selectedIndex < this.slotCount ? 1 : 0;
                            } else {
                                this.selectedIndex += this.selectedIndex < this.slotCount - 1 ? 1 : 0;
                            }
                            break;
                        default:
                            break;
                    }

                    Command2 packet;
                    // The state in countB picks which keys act. In 0 the trade is editable. In 1
                    // only back does anything. In 2 a confirm can be sent once and back works. In
                    // 3 only the cancel packet can be sent.
                    switch (this.countB) {
                        case 0:
                            //钱
                            if (this.selectedIndex == this.slotCount && this.myConfirm == 0) {
                                this.bulkCount = MainCanvas.updateInputValue(key, this.bulkCount);
                                if (this.bulkCount >= this.game.player.state.mover.limit) {
                                    this.bulkCount = this.game.player.state.mover.limit;
                                }

                                this.bagA.money = this.bulkCount;
                            } else if (this.awaitingConfirm && this.myConfirm == 0) {
                                this.game.handleInputKey(key);
                            }

                            switch (key) {
                                case 256:
                                    // On the pet row, an existing pet offers the replace/cancel
                                    // menu. Without one, the stable opens directly.
                                    if (this.selectedIndex == 0) {
                                        if (this.leftPet != null) {  //替换取消
                                            this.listPanel = new ScrollList(this.replaceCancelLabels);
                                            break;
                                        }

                                        this.detailView.openStable(2);
                                        this.confirmed2 = true;
                                        break;
                                    }

                                    // A filled item row offers replace/cancel. An empty one opens
                                    // the bag with the quantity input.
                                    if (this.leftSlots[this.selectedIndex - 1] != null) {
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
                                    // Confirm-trade packet (action 10, 8): int money; then
                                    // equipments, props and skills, each as an int count followed
                                    // by that many (id, index, count) int triples; then the left
                                    // pet's horseId, or -1 for none. Example: money 100, one
                                    // equipment and nothing else gives 4 + 4 + 12 + 4 + 4 + 4 = 32
                                    // bytes.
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

                                    // The packet carries the player's level as its third argument,
                                    // like every packet this screen sends.
                                    packet = new Command2((byte) 10, (byte) 8, this.game.player.level, 0, dataBuffer);
                                    packet.owner = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    break;
                                }
                                case 16384:
                                    // Cancelling sends action 10, 7 with ready false, closes the
                                    // "tPlayer" screen and resets the typed money.
                                    packet = new Command2((byte) 10, (byte) 7, this.game.player.level, 0, new DataBuffer());
                                    packet.ready = false;
                                    packet.owner = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet); //取消交易
                                    ScreenManager.removeScreenNamed("tPlayer"); //移除画布
                                    this.bulkCount = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (key) {
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 11, this.game.player.level, 0, new DataBuffer());
                                    packet.owner = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (key) {
                                case 8192:
                                    // refreshing is cleared after sending, so repeated presses
                                    // send action 10, 9 only once until it is set again.
                                    if (this.refreshing) {
                                        packet = new Command2((byte) 10, (byte) 9, this.game.player.level, 0, new DataBuffer());
                                        packet.owner = this;
                                        ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                        this.refreshing = false;
                                    }
                                    break;
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 11, this.game.player.level, 0, new DataBuffer());
                                    packet.owner = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(packet);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (key) {
                                // In state 3, cancelling also closes the screen, but bulkCount is
                                // left as is.
                                case 16384:
                                    packet = new Command2((byte) 10, (byte) 7, this.game.player.level, 0, new DataBuffer());
                                    packet.ready = false;
                                    packet.owner = this;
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
            throw rethrow$(thrown);
        }

    }

}
