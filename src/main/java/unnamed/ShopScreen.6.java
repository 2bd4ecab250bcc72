package unnamed;

import game.MainMIDlet;
import java.util.Hashtable;
import javax.microedition.lcdui.TextField;

/**
 * Key handling for a screen driven by modeState. Mode -1 is the top menu. Mode 0 fills up to four
 * item slots plus one mount slot and sends a listing request (16, 1). Modes 1 and 2 browse rows
 * from slots and extraGoods and send buy requests (16, 3) or hand the row to other actions. Every
 * request names this object as its listener.
 */
public final class ShopScreen implements Command3, Scene {
    private int pageStart = 0;
    private int costValue;
    private int countB;
    private int[] costArray;
    private SlotState[] slotItems = null;
    /**
     * Maps item id to the entered value for each filled slot; its size sets the record count in
     * the listing request.
     */
    private Hashtable itemTable;
    /**
     * One row per slot: [0] is the quantity and [1] is the value typed with digit keys. Row 4
     * belongs to the mount.
     */
    private int[][] flagTable = null;
    private Horse pendingSubItem = null;
    private ScrollList listPanel;
    /**
     * True while a listing is being built in mode 0; when false, keys go to cancelMenu instead.
     */
    private boolean busy;
    private boolean confirmed = false;
    private static Horse[] extraGoods;
    private ScrollList confirmMenu;
    private GuildScreen detailView;
    private RichTextView textBox;
    public static Npc player;
    private ScrollList cancelMenu;
    private int modeState;
    private boolean busy2;
    private int gemCount;
    private CharSprite petDetail = null;
    private int pageIndex3 = 0;
    private ScrollList actionMenu;
    private int selectedIndex;
    private int cursorIndex;
    private int pageIndex2;

    private boolean awaitingConfirm;
    private int countA;
    private String selectedName = null;
    private String titleText;
    private int[] levels;
    private int[] requiredLevels;
    private String[] requiredReputations;
    private int menuLevel;
    private MainCanvas game = MainMIDlet.canvas;
    private ScrollList choiceMenu;
    private ScrollList popupMenu;
    private LoginForm leftPanel;
    private LoginForm rightPanel;
    private static final String[] buyLabels = new String[]{"\u4e70", "\u5356", "\u8d2d\u56de"};
    public ScrollList menu;
    /**
     * Slot under the cursor in mode 0, always 0 to 4; slot 4 is the mount slot.
     */
    private int selected;
    public static LoginForm mainCanvas;
    public static TextField inputField;
    private int braceletIndex;
    private static int[][] levelTable;
    private static final String[] shopMenuLabels = new String[]{"\u4e70\u6280\u80fd\u4e66", "\u51fa\u552e\u7269\u54c1",
            "\u5347\u7ea7\u6280\u80fd", "\u8d2d\u56de"};
    private String[] replaceCancelLabels = new String[]{"\u66ff\u6362", "\u53d6\u6d88"};
    /**
     * Static, so every instance shares it; mode 1 clears it on leaving.
     */
    private static SlotState[] slots;
    private static final String[] consignmentLabels = new String[]{"\u5bc4\u552e\u5546\u54c1", "\u5bc4\u552e\u5217\u8868",
            "\u6211\u7684\u5bc4\u552e"};
    private static final String[] recoverLabels = new String[]{"\u6062\u590d", "\u8bbe\u7f6e\u56de\u57ce\u70b9"};
    private static final String[][] helpLabels = new String[][]{{"\u521b\u5efa\u5e2e\u6d3e"},
            {"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"}};
    /**
     * Action menus are built from index lists into this array, and key handling maps menu
     * positions back to actions. Reordering it changes which action each position runs.
     */
    private String[] itemMenuLabels = new String[]{"\u7269\u54c1\u5c5e\u6027", "\u8be6\u7ec6\u4fe1\u606f", "\u8d2d\u4e70",
            "\u53d6\u6d88\u5bc4\u552e", "\u6bd4\u8f83"};
    private final String[] classNames = new String[]{"\u72c2\u6218\u58eb", "\u6b66\u58eb", "\u795e\u5c04\u624b", "\u9053\u58eb"};
    /**
     * Positions 0, 1 and 2 of confirmMenu open player menus -13, -4 and -14.
     */
    private String[] categoryLabels = new String[]{"\u7269\u54c1", "\u6280\u80fd", "\u88c5\u5907"};

    public final boolean handleKeyPress(int keyCode) {
        try {
            switch (modeState) {
                case -1:
                    // The menu handles the key first, so setMode gets the selection after any
                    // movement.
                    this.menu.handleKey(keyCode);
                    switch (keyCode) {
                        case 256:
                        case 8192:
                        case 8388608:
                            setMode(this.menu.selected);
                            break;
                        case 16384:
                            // This is the only path that returns false; every other key in every
                            // mode returns true.
                            return false;
                    }
                    return true;
                case 0:
                    if (busy) {
                        if (confirmMenu != null) {
                            switch (keyCode) {
                                case 256:
                                case 8192:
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
                                    // awaitingConfirm is set even when nothing is selected, so
                                    // later keys go to the quantity branch. Input only starts when
                                    // a selection exists.
                                    awaitingConfirm = true;
                                    if (game.player.getSelected() != null) {
                                        game.startInput();
                                        game.setInputLabel("\u6570\u91cf:");
                                        int j = game.player.getSelected().index;
                                        // The default quantity is capped at 99 while inputMax
                                        // keeps the full stack size. A stack whose index is 150
                                        // starts at 99 with a maximum of 150.
                                        game.inputValue = (j > 99) ? 99 : j;
                                        game.inputMax = j;
                                    }
                                    // Clearing confirmMenu hands later keys to the next branch.
                                    // The else-if order confirmMenu, listPanel, awaitingConfirm,
                                    // detailView, slot grid sets which open layer gets the key.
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
                                                // The key must be removed while the slot still holds
                                                // the item, because the id is read from it. Clearing
                                                // the slot first would leave a stale key in
                                                // itemTable.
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
                                    if (((k = game.player.getSelected()) != null)) {
                                        if (game.inputValue == 0) {
                                            game.showMessage("\u8bf7\u5148\u8f93\u5165\u5bc4\u552e\u7269\u54c1\u7684\u6570\u91cf\uff01");
                                        } else if (game.inputValue > k.index) {
                                            game.showMessage("\u60a8\u5305\u88f9\u4e2d\u7684\u7269\u54c1\u6570\u91cf\u4e0d\u591f!");
                                        } else if (isLocked(game.player.getSelected())) {
                                            game.showMessage("\u60a8\u9009\u4e2d\u7684\u7269\u54c1\u4e0d\u80fd\u5bc4\u552e");
                                        } else {
                                            SlotState slotState;
                                            // The slot's previous item leaves itemTable before the
                                            // duplicate check, so putting the same item back into
                                            // the same slot is accepted. If the check then fails,
                                            // the slot stays empty.
                                            if ((slotState = this.slotItems[this.selected]) != null) {
                                                slotItems[selected] = null;
                                                itemTable.remove(new Integer(slotState.getItem().id));
                                            }
                                            // A given item id may sit in only one slot at a time.
                                            if (itemTable.containsKey(new Integer(k.getItem().id))) {
                                                game.showMessage("\u60a8\u5df2\u7ecf\u6dfb\u52a0\u4e86\u8be5\u7269\u54c1");
                                            } else {
                                                // A new entry starts with value 0.
                                                // flagTable[selected][0] takes the quantity just
                                                // confirmed, and flagTable[selected][1] is changed
                                                // later by the digit keys.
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
                                    // These keys move the player's selection, so the default
                                    // quantity and its maximum are refreshed for the newly
                                    // selected stack.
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
                                    // When no mount comes back, nothing changes and detailView
                                    // stays open.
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
                                // selected cycles through 0 to 4: key 2 at 0 wraps to 4, and key
                                // 64 at 4 wraps to 0.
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
                                    if (isSelectionEmpty()) {
                                        game.showMessage("\u60a8\u6ca1\u6709\u5bc4\u552e\u4efb\u4f55\u7269\u54c1!");
                                    } else if (hasPendingEntries()) {
                                        game.showMessage("\u5bc4\u552e\u7269\u54c1\u7684\u5355\u4ef7\u4e0d\u80fd\u4e3a0!");
                                    } else {
                                        DataBuffer dataBuffer = new DataBuffer();
                                        dataBuffer.output.writeUTF(player.name);
                                        dataBuffer.output.writeInt(pageStart);
                                        // The count written must match the records that follow.
                                        // itemTable holds one key per non-null entry in slotItems,
                                        // added when a slot is filled and removed when it is
                                        // cleared, and the mount adds one more. Two filled slots
                                        // and a mount give n = 3 and three five-int records.
                                        int n = itemTable.size();
                                        if (pendingSubItem != null) {
                                            n++;
                                        }
                                        if (n > 0) {
                                            dataBuffer.output.writeInt(n);
                                            // Each record is five ints: item id, category,
                                            // quantity from flagTable[i][0], the value from
                                            // itemTable, then status. Empty slots are skipped, so
                                            // records follow slot order.
                                            for (int i = 0; i < slotItems.length; i++) {
                                                if (slotItems[i] != null) {
                                                    dataBuffer.output.writeInt(slotItems[i].getItem().id);
                                                    dataBuffer.output.writeInt(slotItems[i].getItem().getCategory());
                                                    dataBuffer.output.writeInt(flagTable[i][0]);
                                                    // The value field is read back from itemTable, not
                                                    // from flagTable[i][1]. Both hold the same number
                                                    // because every digit edit to flagTable[i][1] is
                                                    // copied into itemTable. The lookup only works
                                                    // because each non-null slot has a key for its item
                                                    // id.
                                                    dataBuffer.output.writeInt(Integer.parseInt(this.itemTable.get(new Integer(slotItems[i].getItem().id)).toString()));
                                                    dataBuffer.output.writeInt(slotItems[i].status);
                                                }
                                            }
                                            // The mount uses the same five-field layout. It sends
                                            // the fixed values 8 and 1 in the second and third
                                            // fields, its value from flagTable row 4, and 0 last.
                                            if (pendingSubItem != null) {
                                                dataBuffer.output.writeInt(pendingSubItem.horseId);
                                                dataBuffer.output.writeInt(8);
                                                dataBuffer.output.writeInt(1);
                                                dataBuffer.output.writeInt(flagTable[4][1]);
                                                dataBuffer.output.writeInt(0);
                                            }
                                            Command2 request = new Command2((byte) 16, (byte) 1, game.player.level, 0, dataBuffer);
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                        }
                                        // stopInput runs whether or not a request was sent.
                                        game.stopInput();
                                    }
                                    break;
                                case 16384:
                                    // Leaving drops every per-listing table and clears busy, so
                                    // the next key goes back to cancelMenu. Picking an entry there
                                    // allocates a fresh set.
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
                                    // Digit keys change the mount's value when slot 4 holds one.
                                    // For item slots the new value is also written into itemTable,
                                    // which is what the request reads.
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
                                // The position picked in cancelMenu becomes pageStart, which is
                                // sent as the second field of the listing request.
                                pageStart = cancelMenu.selected;
                                busy = true;
                                itemTable = new Hashtable();
                                awaitingConfirm = false;
                                // slotItems has four entries while flagTable has five rows. Row 4
                                // belongs to the mount held in pendingSubItem, and its value lives
                                // in flagTable[4][1].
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
                    // selectedIndex + pageIndex2 come from extraGoods at cursorIndex -
                    // selectedIndex, so selectedIndex 6 and cursorIndex 8 read extraGoods[2].
                    // levelTable is indexed by the full cursorIndex in both ranges.
                    if (cursorIndex < selectedIndex) {
                        if (confirmed && slots != null) {
                            if (textBox != null) {
                                switch (keyCode) {
                                    case 8192:
                                    case 16384:
                                        // Either key closes the text box, and no other key is
                                        // acted on while it is open.
                                        textBox = null;
                                        break;
                                    default:
                                        textBox.handleKey(keyCode);
                                        break;
                                }
                            } else if (busy2) {
                                switch (keyCode) {
                                    case 8192:
                                    case 16384:
                                        clearSaleInfo();
                                        busy2 = false;
                                        break;
                                }
                            } else if (game.inputVisible) {
                                game.handleInputKey(keyCode);
                                switch (keyCode) {
                                    case 8192:
                                        int i = 0;
                                        SlotState slotState;
                                        // i stays 0 when no matching stack is found, so a row with
                                        // column 3 = 1 then fails its check.
                                        if ((slotState = this.game.player.backpack.items.find("\u91d1\u6761", 1, 0)) != null) {
                                            i = slotState.index;
                                        }
                                        // The checks run in order: zero quantity, more than the
                                        // row's stack holds, then too little to pay. The request
                                        // is sent only when all three pass.
                                        if (game.inputValue == 0) {
                                            game.showMessage("\u8bf7\u8f93\u5165\u8981\u4e70\u7684\u6570\u91cf\uff01");
                                        } else if (game.inputValue > slots[cursorIndex].index) {
                                            game.showMessage("\u60a8\u8f93\u5165\u7684\u503c\u8d85\u8fc7\u4e86\u88ab\u62cd\u5356\u7269\u54c1\u7684\u6570\u91cf\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
                                        } else if (levelTable[cursorIndex][3] == 0 && game.player.getStats().wealth.gold < levelTable[cursorIndex][2] * game.inputValue) {
                                            game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u5e01\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5b8c\u6210\u4efb\u52a1\u6216\u6253\u602a\u226fC\u6765\u83b7\u5f97\u91d1\u5e01\u3002");
                                        } else if (levelTable[cursorIndex][3] == 1 && i < levelTable[cursorIndex][2] * game.inputValue) {
                                            game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u6761\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5145\u503c\u226fC\u6765\u83b7\u5f97\u91d1\u6761\u3002");
                                        } else {
                                            if (game.inputValue > slots[cursorIndex].index) {
                                                game.inputValue = slots[cursorIndex].index;
                                            }
                                            DataBuffer dataBuffer = new DataBuffer();
                                            dataBuffer.output.writeUTF(player.name);
                                            // The buy body is the static player's name, levelTable
                                            // column 0 and the quantity. Column 1 is copied to
                                            // gemCount when the request is sent.
                                            dataBuffer.output.writeInt(levelTable[cursorIndex][0]);
                                            dataBuffer.output.writeInt(game.inputValue);
                                            Command2 request = new Command2((byte) 16, (byte) 3, game.player.level, 0, dataBuffer);
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            actionMenu = null;
                                            gemCount = levelTable[cursorIndex][1];
                                        }
                                        break;
                                    case 16384:
                                        game.stopInput();
                                        break;
                                }
                            } else if (this.actionMenu != null) {
                                switch (keyCode) {
                                    case 8192:
                                        if ((slots[cursorIndex].getItem()).equipStats != null) {
                                            // Positions follow the list built from itemMenuLabels
                                            // indices {1, 2} or {1, 2, 4}. Position 0 sends the
                                            // use request, 1 opens quantity input and 2 compares.
                                            // Position 2 exists only when findItem(costValue)
                                            // returned non-null.
                                            switch (this.actionMenu.selected) {
                                                case 0:
                                                    sendUseRequest();
                                                    actionMenu = null;
                                                    break;
                                                case 1:
                                                    game.startInput();
                                                    game.setInputLabel("\u6570\u91cf:");
                                                    game.inputValue = 1;
                                                    // (240 - inputWidth) >> 1 centres the input box
                                                    // across a width of 240; an inputWidth of 100 puts
                                                    // it at x = 70.
                                                    game.setInputLayout((240 - game.inputWidth) >> 1, 160, 99);
                                                    game.inputVisible = true;
                                                    break;
                                                case 2:
                                                    StringBuffer tooltip = GuildScreen.getInstance().buildCompareText((Equipment) (slots[cursorIndex]).getItem(), findItem(costValue));
                                                    textBox = new RichTextView(tooltip.toString(), MainMIDlet.font, 126, 145);
                                                    textBox.setOrigin(60, 88);
                                                    textBox.setColor(8609288);
                                                    GameFrameCanvas.frameCounter = 0;
                                                    break;
                                            }
                                        } else {
                                            // Items without equipStats get the list from {0, 1,
                                            // 2}. Positions 0, 1 and 2 map to the selected-item
                                            // request, the use request and quantity input.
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
                                        // Checks that slots is not empty before slots[cursorIndex]
                                        // is read.
                                        if (slots.length > 0) {
                                            if ((slots[this.cursorIndex].getItem()).equipStats != null) {
                                                int[] j;
                                                // Index 4 is offered only when findItem(costValue)
                                                // finds something, because choosing it passes that
                                                // result to buildCompareText.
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
                                    // slots and levelTable are static, so clearing them here
                                    // empties them for every ShopScreen, not just this one.
                                    case 16384:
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
                    } else if (busy2) {
                        switch (keyCode) {
                            case 8192:
                            case 16384:
                                clearSaleInfo();
                                busy2 = false;
                                break;
                        }
                    } else if (actionMenu != null) {
                        switch (keyCode) {
                            case 8192:
                                // For extraGoods rows the list is {1, 2} when isNew is false and
                                // {0, 1, 2} when it is true. The same position therefore runs
                                // different actions in the two branches.
                                if (!extraGoods[cursorIndex - selectedIndex].isNew) {
                                    switch (actionMenu.selected) {
                                        case 0:
                                            sendUseRequest();
                                            actionMenu = null;
                                            break;
                                        case 1:
                                            int i = 0;
                                            SlotState slotState;
                                            if ((slotState = this.game.player.backpack.items.find("\u91d1\u6761", 1, 0)) != null) {
                                                i = slotState.index;
                                            }
                                            // Buying from this menu always uses a quantity of 1,
                                            // so the cost check is column 2 of the row alone.
                                            if (levelTable[cursorIndex][3] == 0 && game.player.getStats().wealth.gold < levelTable[cursorIndex][2]) {
                                                game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u5e01\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5b8c\u6210\u4efb\u52a1\u6216\u6253\u602a\u226fC\u6765\u83b7\u5f97\u91d1\u94b1");
                                            } else if (levelTable[cursorIndex][3] == 1 && i < levelTable[cursorIndex][2]) {
                                                game.showMessage("\u60a8\u7684\u226eCf60c27\u91d1\u6761\u4e0d\u8db3\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u5145\u503c\u226fC\u6765\u83b7\u5f97\u91d1\u6761");
                                            } else {
                                                DataBuffer dataBuffer = new DataBuffer();
                                                dataBuffer.output.writeUTF(player.name);
                                                dataBuffer.output.writeInt(levelTable[cursorIndex][0]);
                                                dataBuffer.output.writeInt(1);
                                                Command2 request = new Command2((byte) 16, (byte) 3, game.player.level, 0, dataBuffer);
                                                request.listener = this;
                                                ((GameFrameCanvas) game).wapConnection.send(request);
                                                actionMenu = null;
                                                gemCount = levelTable[cursorIndex][1];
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
                                            dataBuffer.output.writeInt(levelTable[cursorIndex][0]);
                                            dataBuffer.output.writeInt(1);
                                            Command2 request = new Command2((byte) 16, (byte) 3, game.player.level, 0, dataBuffer);
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            actionMenu = null;
                                            gemCount = levelTable[cursorIndex][1];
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
                                // pageIndex2 counts the extraGoods rows; with none, no menu opens.
                                if (pageIndex2 > 0) {
                                    if (!(extraGoods[cursorIndex - selectedIndex]).isNew) {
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
                    if (busy2) {
                        switch (keyCode) {
                            case 8192:
                            case 16384:
                                clearSaleInfo();
                                busy2 = false;
                                break;
                        }
                    } else if (slots != null && actionMenu != null) {
                        // The menu takes every key first, including 8192, so the confirmed
                        // position reflects the last move.
                        actionMenu.handleKey(keyCode);
                        switch (keyCode) {
                            case 8192:
                                if (cursorIndex < selectedIndex) {
                                    if ((slots[cursorIndex].getItem()).equipStats != null) {
                                        sendPendingRequest();
                                    } else {
                                        processPendingAction();
                                    }
                                } else if (selectedIndex <= cursorIndex && cursorIndex < selectedIndex + pageIndex2) {
                                    if (!(extraGoods[cursorIndex - selectedIndex]).isNew) {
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
                                // selectedIndex > 0 ensures slots has rows before
                                // slots[cursorIndex] is read.
                                if (selectedIndex > 0 && cursorIndex < selectedIndex) {
                                    if ((slots[cursorIndex].getItem()).equipStats != null) {
                                        int[] j = new int[]{1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                    } else {
                                        int[] j = new int[]{0, 1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(j, itemMenuLabels));
                                    }
                                } else if ((selectedIndex <= cursorIndex) && (cursorIndex < selectedIndex + pageIndex2)) {
                                    if (!(extraGoods[cursorIndex - selectedIndex]).isNew) {
                                        int[] ai1 = new int[]{1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(ai1, itemMenuLabels));
                                    } else {
                                        int[] ai = new int[]{0, 1, 3};
                                        actionMenu = new ScrollList(ScrollList.pickItems(ai, itemMenuLabels));
                                    }
                                }
                                break;
                            case 16384:
                                // Unlike mode 1, leaving here keeps slots and levelTable.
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
            // handleKeyPress declares no checked exceptions, so failures from the output writes
            // must be caught here. The throw statement also tells the compiler that no return
            // follows.
            throw rethrow(error);
        }
    }
}
