package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// 该类为游戏店铺界面类，可进行物品买卖、购回、购买与升级技能等操作。
public final class ShopScreen implements Command3, Scene {
    // 主游戏画布
    private MainCanvas game = MainMIDlet.canvas;
    public static Npc player;
    private static int[][] levelTable;
    /**
     * Shared by every ShopScreen instance.
     */
    private static SlotState[] slots;
    private static Horse[] extraGoods;
    private int selectedIndex;
    private int pageIndex2;
    private int pageIndex3 = 0;
    private static final String[] buyLabels = new String[]{"买", "卖", "购回"};
    private static final String[] shopMenuLabels = new String[]{"买技能书", "出售物品", "升级技能", "购回"};
    private static final String[] consignmentLabels = new String[]{"寄售商品", "寄售列表", "我的寄售"};
    private static final String[][] helpLabels = new String[][]{{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}};
    public static LoginForm mainCanvas;
    public static TextField inputField;
    public ScrollList menu;
    private String[] entries;
    /**
     * Per-entry code, read by index together with the main menu's selection.
     */
    private int[] levels;
    private int[] requiredLevels;
    private String[] requiredReputations;
    // 商店当前模式，-1 为主菜单
    private int menuLevel;
    private ScrollList subMenu;
    private final String[] classNames = new String[]{"狂战士", "武士", "神射手", "道士"};
    // 技能商店当前模式，-1 为主菜单
    private int levelValue;
    private int pending;
    private int maxValue;
    private boolean confirmed = false;
    private PixelImage applyButton;
    private String selectedName = null;
    private RichTextView helpBox;
    private int slotCount = 3;
    private SlotState[] braceletList;
    private int braceletIndex;
    private int countB;

    // 为可见的菜单行在左侧绘制附加图标
    private void drawVisibleRows(Graphics graphics, int x, int y, int start, int count) {
        // Stops after count rows or at the end of levels, whichever comes first. This keeps start
        // + row inside the array when the last page is short.
        for (int row = 0; row < count && start + row <= this.levels.length - 1; ++row) {
            // A negative entry in levels means that row gets no icon.
            if (this.levels[start + row] >= 0) {
                Npc.scriptFiles[this.levels[start + row]].drawAt(graphics, x + 10, y + ScrollList.rowGap(this.levels.length) + MainMIDlet.lineHeight + row * MainMIDlet.lineHeight - 8);
            }
        }
    }

    
    public final void enterMode(int mode) {
        try {
            this.menuLevel = mode;
            switch (this.menuLevel) {
                case -1: {
                    this.game.stopInput();
                    break;
                }
                case 0: {
                    // A non-empty list opens the local menu at once. An empty one sends command
                    // (8, 2) carrying the player name, with this screen recorded as its owner, and
                    // the input is started either way.
                    if (!player.state.equipment.isEmpty()) {
                        player.openMenu(-5);
                    } else {
                        DataBuffer buf = new DataBuffer();
                        buf.output.writeUTF(player.name);
                        Command2 cmd = new Command2((byte) 8, (byte) 2, this.game.player.level, 0, buf);
                        cmd.owner = this;
                        ((GameFrameCanvas)game).wapConnection.send(cmd);
                    }
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    this.game.inputValue = 1;
                    break;
                }
                case 1: {
                    if (this.game.player.getUnit().equipment.equipments.size() == 0 && this.game.player.getUnit().equipment.props.size() == 0 && this.game.player.getUnit().equipment.skills.size() == 0) {
                        this.game.showMessage("您没有可使用的物品，物品可通过≮Cfb8cff打败怪物≯C随机获得，在≮Cfb8cff杂货NPC≯C处购买或去≮Cfb8cff菜单中商城≯C购买高级道具");
                        // The mode is reset to -1 before returning, so the screen stays on the
                        // main menu instead of a half-opened sell mode.
                        this.menuLevel = -1;
                        return;
                    }
                    this.game.player.openMenu(-1);
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    int count = this.game.player.getSelected().index;
                    // The starting quantity is capped at 99 but the maximum keeps the full count.
                    // For example, a count of 150 starts the input at 99 and still allows up to
                    // 150.
                    this.game.inputValue = count > 99 ? 99 : count;
                    this.game.inputMax = count;
                    break;
                }
                case 2: {
                    // player.state must be a Bag here. Buyback opens only when its link list is
                    // non-null and non-empty.
                    if (!(((Bag) ShopScreen.player.state).link == null || ((Bag) ShopScreen.player.state).link.isEmpty())) ShopScreen.player.openMenu(-7);
                    else {
                        this.game.showMessage("您无购回物品≮Cfc7e03（购回功能可以让您将卖给NPC的物品重新买回到您身上）≯C");
                        this.menuLevel = -1;
                        return;
                    }
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    // Even with the buyback menu open, nothing may be selected. In that case the
                    // message is shown again and the input is hidden so no quantity can be
                    // entered.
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
                    // In levels, 0 marks an unmet level requirement and 1 an unmet reputation
                    // requirement. Both show a message and fall back to the main menu. Any other
                    // value goes on to dispatchTalk.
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
            // writeUTF can throw IOException, which this method does not declare, so everything
            // caught is passed through rethrow. enterSubMode declares IOException instead.
            throw rethrow(thrown);
        }
    }

    
    public final void initialize() {
        this.menuLevel = -1;
        // Emptying these lists here means the first buy in enterMode finds the equipment empty and
        // asks the server for a fresh list instead of reusing goods from an earlier visit. The
        // null check comes first because the Bag is only created further down.
        if (player.state != null && !player.state.equipment.isEmpty()) {
            if (player.state.equipment.equipments.size() > 0) {
                player.state.equipment.equipments.removeAllElements();
            }
            if (player.state.equipment.skills.size() > 0) {
                player.state.equipment.skills.removeAllElements();
            }
            if (player.state.equipment.props.size() > 0) {
                player.state.equipment.props.removeAllElements();
            }
        }
        // The menu is rebuilt only when setOptions left a non-null entries array.
        this.setOptions(buyLabels);
        if (this.entries != null) {
            this.menu = new ScrollList(this.entries);
        }
        if (player.state == null) {
            // A Bag is created only when no state exists, so an existing state is kept.
            player.state = new Bag(player.name);
        }
    }

    
    public final void exit() {
        this.game.stopInput();
        this.release();
    }

    
    public final void paintMode(Graphics graphics) {
        // Nothing is drawn until a menu has been built.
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
                // The buy list stays empty until the server reply fills it, so nothing is drawn in
                // the meantime.
                if (player.state.equipment.isEmpty()) {
                    return;
                }
                player.drawMessage(graphics, "买");
                if (player.getSelected() != null) {
                    // Card kind 5 shows its defense as a guild contribution text. Card kind 4 and
                    // Equipment in slot 2 show their value with face image 20. Everything else
                    // shows count with face image 23.
                    if (player.getSelected().getOwner() instanceof Card && ((Card) player.getSelected().getOwner()).kind == 5) {
                        graphics.setColor(5251593);
                        graphics.drawString("个人帮贡:" + ((Card) player.getSelected().getOwner()).defense, 90, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, 20);
                    } else if (player.getSelected().getOwner() instanceof Card && ((Card) player.getSelected().getOwner()).kind == 4) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[20], ((Card) player.getSelected().getOwner()).defense, 0);
                    } else if (player.getSelected().getOwner() instanceof Equipment && ((Equipment) player.getSelected().getOwner()).slot == 2) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[20], ((Equipment) player.getSelected().getOwner()).value, 0);
                    } else {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     player.getSelected().getOwner().count, 0);
                    }
                    // When listEmpty is non-zero, the input box is shifted left by its own width.
                    this.game.setInputLayout(player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                    this.game.drawInput(graphics);
                }
                // The money bar is drawn for everything except Card kind 5, which shows the
                // contribution instead.
                if (player.getSelected().getOwner() instanceof Card && ((Card) player.getSelected().getOwner()).kind != 5 || !(player.getSelected().getOwner() instanceof Card)) {
                    MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0); }
                break;
            }
            case 1: {
                // Only drawn while the highlighted main-menu entry is the sell label.
                if (this.entries[this.menu.selected].equals(buyLabels[1])) {
                    this.game.player.drawMessage(graphics, "卖");
                   
                    MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0);
                    if (this.game.player.getSelected() != null) {
                        // The sell price shown is a quarter of the value, by integer division. For
                        // example, 100 shows 25 and 7 shows 1.
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], this.game.player.getSelected().getOwner().count / 4, 0);
                        this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                        this.game.drawInput(graphics);
                    }
                }
                break;
            }
            // Money is drawn after the selected item, whether or not anything is selected.
            case 2: {
                player.drawMessage(graphics, "购回");
                if (player.getSelected() != null) {
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], player.getSelected().getOwner().count, 0);
                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, 99);
                    this.game.drawInput(graphics);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0);
                break;
            }
        }
    }

    
    public final boolean handleKey(int key) {
        switch (this.menuLevel) {
            case -1: {
                switch (key) {
                    case 8192: 
                    case 256: 
                    case 8388608: {
                        // These three codes all open the mode matching the highlighted entry.
                        this.enterMode(this.menu.selected);
                        break;
                    }
                    case 16384: {
                        // Returning false at the top level leaves this key to the caller.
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
                        // Keys reach the list and the input only while the input is visible. The
                        // layout is then recomputed because listEmpty may have changed.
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
                                // After these four codes the selection may have changed, so the
                                // quantity limits are reloaded from whatever is now selected,
                                // using the same cap of 99.
                                case 2: 
                                case 4: 
                                case 32: 
                                case 64: {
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
                        // Buyback may not exceed the quantity that was sold, which is held in
                        // index. The buy itself goes through the same buyItem path as mode 0.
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
        // Every other path reports the key as handled.
        return true;
    }

    
    /**
     * Mode handling for the skill shop. -1 is its main menu, 0 the class list, 1 sell, 2 skill
     * upgrade and 3 buyback.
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
                if (this.game.player.getUnit().equipment.equipments.size() == 0 && this.game.player.getUnit().equipment.props.size() == 0 && this.game.player.getUnit().equipment.skills.size() == 0) {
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
                // Unlike enterMode, the input is forced visible here.
                this.game.inputVisible = true;
                break;
            }
            case 2: {
                // The upgrade list reads from a fresh ItemInventory. showSubMenu clears it again
                // so other modes do not see it.
                player.fallbackSource = new ItemInventory();
                player.openMenu(-4);
                DataBuffer buf = new DataBuffer();
                buf.output.writeUTF(player.name);
                // Command 3 of group 8 asks for the upgrade data and carries the player name, in
                // the same way the buy list is requested.
                Command2 cmd = new Command2((byte) 8, (byte) 3, this.game.player.level, 0, buf);
                cmd.owner = this;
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
                // The input is made visible even when nothing is selected, in which case the
                // quantity values are left unchanged.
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

    
    public final void showSubMenu() {
        this.levelValue = -1;
        // Clearing fallbackSource undoes what upgrade mode set up.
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

    
    public final void closeSubMenu() {
        this.game.stopInput();
        // Both the registry and the class list are dropped before release.
        ResManager.clearRegistry();
        this.subMenu = null;
        this.release();
    }

    
    public final void paintSubMode(Graphics graphics) {
        switch (this.levelValue) {
            case -1: {
                this.menu.paint(graphics);
                drawVisibleRows(graphics , this.menu.posX, this.menu.posY, this.menu.offset, this.menu.visibleRows);
                break;
            }
            case 0: {
                // While the class list exists, only the list is drawn.
                if (this.subMenu != null) {
                    this.subMenu.paint(graphics);
                    return;
                }
                if (player.state.equipment.isEmpty()) break;
                player.drawMessage(graphics, "买技能");
                if (player.getSelected() != null) {
                    // The selected owner is cast to Skill without a check, so every entry in this
                    // list must be a Skill. skillType 2 shows cooldownTurns as its price.
                    if (((Skill) player.getSelected().getOwner()).skillType == 2) {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], ((Skill) player.getSelected().getOwner()).cooldownTurns, 0);
                    } else {
                        MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     player.getSelected().getOwner().count, 0);
                    }
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0);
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
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0);
                break;
            }
            case 2: {
                player.drawMessage(graphics, "升级技能");
                if (player.getSelected() != null) {
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], ((Skill) player.getSelected().getOwner()).cooldownTurns, 0);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0);
                break;
            }
            case 3: {
                player.drawMessage(graphics, "购回");
                if (player.getSelected() != null) {
                    MainCanvas.drawImageCountWithBar(graphics, 120, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23], player.getSelected().getOwner().count, 0);
                    // The input box follows the highlighted row. For example, with lineHeight 16,
                    // cursor 6 and scrollTop 1, y = 167 + 16 * (3 - 1) + 8 + 2 = 209.
                    this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 167 + MainMIDlet.lineHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.lineHeight / 2 + 2, 99);
                    this.game.drawInput(graphics);
                }
                MainCanvas.drawImageCountWithBar(graphics, 13, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 7, ResManager.faceImages[23],     this.game.player.state.equipment.money, 0);
            }
        }
    }

    
}
