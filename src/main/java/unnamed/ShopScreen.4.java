package unnamed;

import game.MainMIDlet;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * 商店系统（买、卖、技能升级、魂魄换装、对话与寄售等界面）。
 */
public final class ShopScreen
        implements Command3, Scene {
    /**
     * Bound once, when the screen is built, to the canvas MainMIDlet holds at that moment.
     */
    private MainCanvas game = MainMIDlet.canvas;           // 游戏主画布
    /**
     * Static, so every ShopScreen shares the same NPC; release2 and clearTalk null it for all of
     * them.
     */
    public static Npc player;               // 当前商店 NPC
    private static int[][] table;
    private static SlotState[] slots;
    private static ShopRecord[] records;
    private int column;
    private int row;
    private int tabIndex = 0;
    /** 替换确认选项 */
    private String[] replaceOptions = {"替换", "取消"};
    /** 交易菜单标签 */
    private static final String[] tradeLabels = {"买", "卖", "购回"};

    // ---- 主菜单 ----
    /** 商店主菜单动作文本 */
    private static final String[] shopMenuLabels = {
        "买技能书", "出售物品", "升级技能", "购回"
    };
    /** 魂魄换装菜单标签 */
    private static final String[] soulSwapLabels = {
        "魂魄换装"
    };
    /** 寄售相关 */
    private static final String[] consignmentLabels = {
        "寄售商品", "寄售列表", "我的寄售"
    };

    private static final String[] recoverLabels =
            {"恢复", "设置回城点"};

    // ---- 帮派 ----
    private static final String[][] helpLabels = {
                                       {"创建帮派"},{"查询道具购买详情", "查看帮派信息"}
    };
    public static LoginForm mainCanvas;
    public static TextField inputField;
    public ScrollList menu;     // 状态机主菜单列表
    private String[] entries;        // 主菜单选项文本
    private String[] optionLabels;
    private int[] levels;
    private int[] requiredLevels;
    private String[] requiredReputations;
    private ScrollList subMenu;
    /** 种族 ID -> 名称 */
    private final String[] classNames = {
        "狂战士", "武士", "神射手", "道士"
    };
    private int state;
    private int phase;
    private int soulLevel;
    private int itemCount;
    private int maxCount;
    private int currentPage = 1;
    private int pageValue;
    private int subState;
    private boolean sellConfirmed;
    private ScrollList cancelMenu;
    private int pageIndex3 = 0;
    private boolean listReady;
    private LoginForm form;
    private TextField nameFilter;
    private ChoiceGroup categoryGroup;
    private TextField amountField;
    private TextField maxLevelField;
    private ChoiceGroup partnerChoice;
    /** 品质分类名称 */
    private final String[] stats = {"全部", "白色", "绿色", "黄色", "橙色",
            "紫色"};
    private int qualityIndex = 0;
    /**
     * Indexed in step with stats. "全部" maps to -1 and the colours map to 0 to 4, so popup index 3
     * gives 2.
     */
    private final int[] qualityValues = {-1, 0, 1, 2, 3, 4};
    private boolean confirmed = false;
    private Listing listing;
    private int cursorIndex;
    private int offsetY;
    private ListingDetail detail;
    private String message = null;
    private ScrollList choiceMenu;
    private SlotState[] ownedSlots;
    private int firstIndex;
    private int lastIndex;

    /** 商店各子状态的按键处理（-1 主菜单 / 0 购买 / 1 出售 / 2 升级 / 3 购回） */
    public final boolean handleStateKey(int keyCode) {
        // Packet writes can throw IOException, which this method does not declare; the catch below
        // rethrows it unchecked through sneakyThrow.
        try {
            switch (state) {
                case -1:
                    switch (keyCode) {
                        // In every state, 256, 8192 and 8388608 are handled alike as confirm, and
                        // 16384 as back.
                        case 256:
                        case 8192:
                        case 8388608:
                             enterSubMode(menu.selected);
                            break;

                        case 16384:
                            // Returning false hands the back key to the caller; in the sub-states
                            // back stays here and returns to this menu.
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
                                    // The name and the class name are sent as one UTF string.
                                    // subMenu.selected must be a valid index into the four
                                    // classNames.
                                    DataBuffer packet;
                                    (packet = new DataBuffer()).out
                                            .writeUTF(new StringBuffer().append(player.name)
                                                    .append(classNames[subMenu.selected]).toString());

                                    Command2 request;
                                    (request = new Command2(
                                            (byte) 8, (byte) 2, this.game.player.level, 0, packet)
                                ).owner = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(request);
                                }
                                break;

                            case 16384:
                                enterSubMode(-1);
                                // enterSubMode(-1) runs while subMenu is still set; only then is
                                // subMenu dropped.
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
                            // With an empty mover nothing is sent, and the key still counts as
                            // handled.
                            if (player.state.mover.isEmpty()) {
                                return true;
                            } else {
                                Sprite2 owner =
                                        player.getSelected().getOwner();

                                DataBuffer packet;
                                (packet = new DataBuffer()).out.writeInt(player.state.mover.id);
                                packet.out.writeInt(owner.getKind());
                                packet.out.writeInt(player.getSelected().enabled ? 1 : 0);
                                packet.out.writeInt(owner.id);
                                packet.out.writeInt(1);
                                packet.out.writeInt(player.getSelected().count);

                                Command2 request = new Command2(
                                        (byte) 10, (byte) 1, this.game.player.level, 0, packet);
                                // The request carries a SlotState built from the current
                                // selection, so its owner, enabled flag and count travel with the
                                // request.
                                request.setArgs(
                                        new Object[]{new SlotState(owner, 1,
                                                                   player.getSelected().enabled,
                                                                   player.getSelected().count)});
                                request.owner = this;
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
                            // Keys here reach the player list and the quantity input only while
                            // the input is visible; otherwise they are ignored.
                            if (game.inputVisible) {
                                game.player.handleKey(keyCode);
                                this.game.handleInputKey(keyCode);

                                switch (keyCode) {
                                    case 2:
                                    case 4:
                                    case 32:
                                    case 64:
                                        // After a move, the quantity is reset from the newly
                                        // selected entry's index field. It is capped at 99 while
                                        // the maximum stays the full value: 150 gives 99 with a
                                        // maximum of 150, and 40 gives 40 for both.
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
                                // cooldownTurns is used as the upgrade price. It is compared with
                                // the player's gold and shown as the money needed.
                                if (this.game.player.state.mover.gold <
                                    skill.cooldownTurns) {
                                    this.game.showMessage(new StringBuffer().append("升级需要金钱").append(skill.cooldownTurns)
                                            .append(",您的≮Cf60c27金钱不足≯C，可通过≮C1fccd7完成任务或打怪≯C来获得金钱").toString());
                                } else {
                                    DataBuffer packet;
                                    (packet = new DataBuffer()).out.writeUTF(player.name);
                                    packet.out.writeInt(skill.id);
                                    packet.out.writeInt(skill.power);

                                    Command2 request =
                                            new Command2((byte) 8, (byte) 4, this.game.player.level, 0,
                                                               packet);
                                    request.setArgs(
                                            new Object[]{player.getSelected().getOwner()});
                                    request.owner = this;
                                    ((GameFrameCanvas) this.game).wapConnection.send(request);
                                }
                            }

                            // The confirm key is handled in full here, so it returns without
                            // falling through to the outer break.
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

                            // Buy-back is refused when the entered quantity is greater than the
                            // selected entry's index field.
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
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 返回商店主菜单。
     */
    private void returnToMain() {
        game.stopInput();

        // entries and menu must still match the main menu. Leaving the upgrade entry
        // (shopMenuLabels[2]) clears fallbackSource.
        if (entries[menu.selected].equals(shopMenuLabels[2])) {
            player.fallbackSource = null;
        }

        state = -1;
    }

    /**
     * 魂魄换装阶段切换：0 请求魂魄装备数据，其它为任务对话选项。
     */
    private void changePhase(int index) throws IOException {
        // phase is stored before the checks. Every path that fails resets it to -1, so the soul
        // menu stays on screen.
        phase = index;
        switch (phase) {
            case -1:
                return;

            case 0:
                // The soul equipment data is requested only while the mover is empty; once it is
                // filled, event -6 is sent instead.
                if (player.state.mover.isEmpty()) {
                    DataBuffer packet;
                    (packet = new DataBuffer()).out.writeUTF(player.name);
                    Command2 request;
                    (request = new Command2(
                            (byte) 8, (byte) 2, this.game.player.level, 0, packet)
                    ).owner = this;
                    ((GameFrameCanvas) this.game).wapConnection.send(request);
                    return;
                }

                player.sendEvent(-6);
                return;

            default:
                // In levels, 0 means the level requirement is not met and 1 means the reputation
                // requirement is not met. Any other value lets the talk go ahead.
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
        changePhase(-1);
        soulLevel = 0;
        setOptions(soulSwapLabels);

        // When setOptions leaves entries null, the previous menu is kept.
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
        switch (phase) {
            case -1:
                if (menu != null) {
                    menu.draw(graphics);
                    drawFrame(graphics, menu.x, menu.y, menu.width, menu.height);
                    return;
                }
                break;

            case 0:
                if (player.state.mover.isEmpty()) {
                    return;
                }

                player.drawTitle(graphics, "魂魄装备");
                if (!player.state.mover.isEmpty() && player.getSelected() != null) {
                    // Drawing also updates soulLevel from the selected soul item. handleSoulKey
                    // sends that stored value, so it reflects the last frame drawn with a
                    // selection.
                    int level = ((Card) player.getSelected().getOwner()).level;
                    // The player's soul level is drawn two character widths plus 3 pixels from the
                    // left, and the item level at x 120. Both sit 7 pixels above the middle of the
                    // title bar.
                    MainCanvas.drawNumber(graphics, (MainMIDlet.font.charWidth('命') << 1) + 3,
                            MainCanvas.titleTop + (MainCanvas.titleHeight >> 1) - 7, ResManager.images[22],
                            this.game.player.getStats().soulLevel, 0);
                    soulLevel = level;
                    MainCanvas.drawNumber(graphics, 120,
                            MainCanvas.titleTop + (MainCanvas.titleHeight >> 1) - 7, ResManager.images[22],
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
        try {
            switch (phase) {
                case -1:
                    if (menu != null) {
                        // Unlike the shop main menu, every key goes to the menu first, including
                        // confirm, before phase changes.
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

                                // The soul item id and the stored soulLevel are sent only when
                                // there is both a selection and a non-empty mover.
                                if (player.state.mover.isEmpty()) {
                                    return true;
                                }

                                DataBuffer packet;
                                (packet = new DataBuffer()).out.writeUTF(player.name);
                                packet.out.writeInt(player.getSelected().getOwner().id);
                                packet.out.writeInt(soulLevel);

                                Command2 request;
                                (request = new Command2(
                                        (byte) 15, (byte) 3, this.game.player.level, 0, packet)
                                ).owner = this;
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
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 按当前选中项派发对话："对话"或 NPC 名称 -> "onTalk"/"onChat"；"传送" -> "onTalk"；其它 "onTalkTask"。
     */
    private void dispatchTalk(int index) {
        String method = "onTalk";
        String[] args = null;

        if (entries[index].equals("对话")
                || entries[index].equals(player.sprite.label)) {
            // Faction 3, or the same faction as the player, opens "onTalk"; any other faction
            // opens "onChat". showDefaultCommands is called once for each comparison.
            method = game.showDefaultCommands().faction == 3
                    || game.showDefaultCommands().faction == game.player.getStats().faction
                    ? "onTalk" : "onChat";
        } else if (entries[index].equals("传送")) {
            method = "onTalk";
        } else {
            method = "onTalkTask";
            args = new String[]{
                optionLabels[index]
            };
        }

        // The top screen is removed after the command is sent, whichever method was chosen.
        game.player.sendCommand(player.name, method, args, true);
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
            menu.draw(graphics);
            drawFrame(graphics, menu.x, menu.y, menu.width, menu.height);
        }
    }

    /**
     * 对话菜单按键处理。
     */
    public final boolean handleTalkKey(int keyCode) {
        if (pageValue == -1 && menu != null) {
            try {
                switch (keyCode) {
                    case 256:
                    case 8192:
                    case 8388608:
                        {
                            // pageValue and menu.selected hold the same index from here on, so the
                            // checks below may use either one.
                            pageValue = menu.selected;

                            // A selection of -1 rebuilds the talk menu from scratch instead of
                            // dispatching.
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
        pageValue = -1;
        setOptions((String[]) null);

        // The menu is rebuilt only for a non-empty entries array; otherwise the previous menu,
        // possibly null, stays.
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
        subState = mode;
        switch (subState) {
            case -1:
                resetMode();
                // Leaving the consignment modes also clears the resource registry.
                ResManager.clearRegistry();
                return;

            case 0:
                sellConfirmed = false;
                pageIndex3 = 0;
                cancelMenu = new ScrollList(GameText.consignLabels);
                return;

            case 1:
            {
                this.game.inputVisible = false;
                cursorIndex = 0;
                offsetY = 0;

                listReady = false;
                confirmed = false;

                this.form = new LoginForm("物品寄售查找");
                // TextField constraint 0 is ANY and 2 is NUMERIC, so the two level fields take at
                // most three digits.
                nameFilter = new TextField("物品名字关键字:", "", 20, 0);
                // ChoiceGroup type 4 is POPUP.
                categoryGroup = new ChoiceGroup("选择分类:", 4, this.types, null);
                amountField = new TextField("请输入开始等级:", "", 3, 2);
                maxLevelField = new TextField("请输入结束等级:", "", 3, 2);
                partnerChoice = new ChoiceGroup("品质分类:", 4,
                                                this.stats, null);
                // The append order sets the order of the fields on the search form.
                this.form.append(categoryGroup);
                this.form.append(partnerChoice);
                this.form.append(nameFilter);
                this.form.append(amountField);
                this.form.append(maxLevelField);
                this.form.append("道具、技能、骑宠是没有品质之分的。");

                this.form.showScreen(true);
                // The listener is attached after the form has been shown.
                this.form.setListener(new LevelFormListener(this));
            }
            return;

            case 2:
                cursorIndex = 0;
                offsetY = 0;
                // A new list starts on page 1, and the cursor and scroll offset are reset before
                // the list is requested.
                currentPage = 1;
                resetAndRequestList();
                listReady = false;
                resetSubMenus();
                return;

            default:
                // Any other mode is treated as a menu index and checked against the same level and
                // reputation rules as the soul and talk menus. subState returns to -1 on failure.
                if (levels[menu.selected] == 0) {
                    game.showMessage("您还没有达到此任务的≮Cfb8cff等级要求≯C"
                            + requiredLevels[menu.selected]
                            + "级，赶紧去升级吧");
                    subState = -1;

                    return;
                }

                if (levels[menu.selected] == 1) {
                    game.showMessage("您还没有达到此任务的≮Cfb8cff声望要求≯C:" +
                            requiredReputations[menu.selected]);
                    subState = -1;

                    return;
                }

                dispatchTalk(subState);
                return;
        }
    }

    /**
     * 恢复寄售主菜单。
     */
    public final void resetMode() {
        subState = -1;

        this.setOptions(consignmentLabels);

        if (this.entries != null) {
            this.menu = new ScrollList(this.entries);
        }
    }
}
