package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GuildScreen implements Command3, Scene {

    private ChoiceGroup choiceGroup;

    private MainCanvas game = MainMIDlet.canvas;
    private static GuildScreen instance;

    private static final String[] defaultLabels;
    private ScrollList menu;
    private int clipX;
    private int clipY;

    private boolean loaded;
    private int[] attachCounts = new int[6];
    private int[] indexes = {0, 2, 3, 4, 5, 6};
    private int[] altKeyCodes = {1, 2, 3, 4, 5, 6};
    private PixelImage backButton;
    private PixelImage friendCursor;
    private final int rowHeight = MainMIDlet.fontHeight;
    public ScrollList menu2;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public static ScrollList sharedMenu;
    private InfoCard dialog2;
    private RichTextView confirmBox;
    private Image background;

    private final String[] buttonLabels;

    public int horseIndex;
    private static int counter;
    public static final String[] attributeNames;
    private static int amount;
    private static String[] actionCommands;
    private static String[] basicCommands;

    private ScrollList feedMenu;
    public SlotState currentItem;

    public RichTextView bodyText;
    private boolean mailMode;
    private DataGrid bar;
    private ScrollList confirmMenu2;
    private int helpIndex;
    TextField inputField3;
    public String inputText2;
    public int count;
    private String[] menuLabels;
    public int[] rowHeights;
    public Vector[] itemLists;

    public static int currentIndex;
    private int pageCount;
    private int animFrame;
    private int extraRows;

    private TimedOffer activeFormation;
    private boolean activeFlag;
    private RichTextView formationDialog;
    private static int formationInfoY;
    private static int textTop;
    private TimedOffer[] depots;
    private String lastCode;
    private String newPassword;
    private boolean confirmPending;
    private String prompt;
    private int depotState;
    private int changeStep;
    private int consumeAmount;
    private int expandSlots;
    private ScrollList activeMenu;
    private String[] managementLabels;
    private String[] depotOptions;
    private RichTextView rewardTextView;
    private String goldGiftHelpText;

    public final void reset() {
        depots = null;
        refresh();
    }

    private void readDepots(DataInputStream stream) throws IOException {
        int total = stream.readInt();

        // Slot 0 is reserved for the "none" entry with id -1, so the array holds total + 1 entries
        // and the entries read from the stream start at index 1.
        depots = new TimedOffer[total + 1];
        depots[0] = new TimedOffer(-1, "无(不使用)", 0, 0, "当玩家选择(无)时，队伍中所有玩家不会拥有任何阵法效果", "");

        for (int i = 1; i <= total; ++i) {
            this.depots[i] = new TimedOffer(stream);
            new StringBuffer().append("id=").append(this.depots[i].id).append(";name=").append(this.depots[i].title).toString();
        }

        // The active formation is looked up by id only after the whole list is filled; an id that
        // is not in the list leaves activeFormation null.
        this.activeFormation = this.findDepot(stream.readInt());
        // Only the value 1 counts as true; any other int reads as false.
        this.activeFlag = stream.readInt() == 1;
    }

    /**
     * Drops the first entry whose id matches; depotId is expected to be present in depots.
     */
    private void removeDepot(int depotId) {
        TimedOffer[] remaining = new TimedOffer[this.depots.length - 1];
        int index = -1;
        if (this.depots != null) {
            for (int i = 0; i < this.depots.length; ++i) {
                if (this.depots[i].id == depotId) {
                    index = i;
                    break;
                }
            }
        }

        // The two copies close the gap at index: the entries before it keep their places and the
        // entries after it move down by one.
        System.arraycopy(this.depots, 0, remaining, 0, index);
        System.arraycopy(this.depots, index + 1, remaining, index, this.depots.length - index - 1);
        this.depots = remaining;
        if (this.extraRows == 0) {
            // Four entries per page, e.g. 9 entries left gives (9 - 1) / 4 + 1 = 3 pages, and 4
            // entries gives 1 page.
            this.pageCount = (this.depots.length - 1) / 4 + 1;
            this.setMode(4);
        } else {
            this.setMode(2);
        }

    }

    private void resetFormationView() {
        // Command 41 is left out only when the combined position 4 * animFrame + extraRows is
        // zero.
        if (4 * this.animFrame + this.extraRows == 0) {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
        } else {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 41, 24});
        }

    }

    private void showDepotTitle(TimedOffer depot) {
        if (depot != null) {
            // A width of 230 with origin x 5 leaves a 5 px margin on each side of the 240 px wide
            // screen.
            formationDialog = new RichTextView(depot.getDescription(), MainMIDlet.font, 230, textTop);
            formationDialog.setOrigin(5, formationInfoY);
            formationDialog.setColor(16774102);
        } else {
            // A null depot still gets an empty view, so this method never leaves formationDialog
            // null.
            formationDialog = new RichTextView("", MainMIDlet.font, 230, textTop);
        }

    }

    private TimedOffer findDepot(int id) {
        if (depots != null) {
            for (int i = 0; i < depots.length; ++i) {
                if (depots[i].id == id) {
                    return depots[i];
                }
            }
        }

        return null;
    }

    public final void openDepotMenu() {
        confirmPending = false;
        // Capacity 0 means the depot is not unlocked yet. State 4 makes the next OK key close the
        // "rDepot" screen.
        if (this.game.player.getDepot().capacity == 0) {
            this.depotState = 4;
            this.game.showMessage("您还没有开启仓库功能。您的等级需要到12级，然后去各自主城的城主处通过任务获得≮Cff0000仓库之门≯C，使用后可激活仓库功能");
            ScreenManager.removeScreenNamed("rDepot");
            return;
        } else {
            // With no password set, the menu offers label 1 (set a password); otherwise it offers
            // label 2 (change the password).
            if ("".equals(this.game.player.getDepot().password)) {
                this.activeMenu = new ScrollList(new String[]{this.managementLabels[0], this.managementLabels[1]});
                this.game.showMessage("为了您的虚拟财产安全，请尽快设置仓库密码");
            } else {
                this.activeMenu = new ScrollList(new String[]{this.managementLabels[0], this.managementLabels[2]});
            }
        }
    }

    private void showInputBox() {
        game.setInputMode(1);
        // Widens the input by one padding on each side, then centers it: (240 - width) >> 1, e.g.
        // width 100 gives x 70.
        game.inputWidth = (MainMIDlet.padding << 1) + game.inputWidth;
        game.setInputLayout(240 - game.inputWidth >> 1, 160, 6);
    }

    public final void paintDepot(Graphics g) {
        GameFrameCanvas.drawFullBackground(g);
        if (this.confirmPending) {
            // The frame is two paddings wider than the input on each side and four lines tall,
            // centered on the 240x320 screen.
            int width = this.game.inputWidth + (MainMIDlet.padding << 2);
            int height = MainMIDlet.fontHeight << 2;
            GameFrameCanvas.drawPanelFrame(g, 240 - width >> 1, 320 - height >> 1, width, height, 2950917);
            this.game.drawInput(g);
            MainMIDlet.drawOutlinedString(g, this.prompt, 120, 160, 33, 2950917, 16774102);
        } else {
            switch (depotState) {
            case 3:
            case 6:
                if (this.game.player.getDepot().stock != null) {
                    this.game.player.drawMenu(g, "仓库", this.game.player.getDepot().stock);
                    g.setColor(16774102);
                    g.drawString(new StringBuffer().append("容量:").append(this.game.player.getDepot().stock.getCount()).append("/").append(this.game.player.getDepot().capacity).toString(), 23, 165 - (MainMIDlet.fontHeight << 1), 20);
                    // The input box is drawn over the list only while entering a quantity (state
                    // 6).
                    if (this.game.inputVisible && this.depotState == 6) {
                        this.game.drawInput(g);
                    }
                }
                break;
            default:
                break;
            }

            if (this.activeMenu != null) {
                this.activeMenu.paint(g);
            }

        }
    }

    public final boolean handleKey(int key) {
        try {
            if (this.activeMenu != null) {
                switch (key) {
                case 256:
                case 8192: {
                    // Column 0 of the selected row is its label. Actions are chosen by comparing
                    // labels, so the strings in managementLabels and depotOptions must all differ.
                    String selectedLabel = (String) this.activeMenu.items[this.activeMenu.selected][0];
                    if (this.managementLabels[0].equals(selectedLabel)) {
                        if (!"".equals(this.game.player.getDepot().password) && !this.game.player.getDepot().password.equals(this.lastCode)) {
                            if (this.lastCode != null && this.game.player.getDepot().password.equals(this.lastCode)) {
                                DataBuffer buffer = new DataBuffer();
                                buffer.output.writeUTF(this.lastCode);
                                // Command 31/2 asks the server to open the depot with the given
                                // password; replies go to this screen as listener.
                                Message message = new Command2((byte) 31, (byte) 2, this.game.player.level, 0, buffer);
                                Command2 command = (Command2) message;
                                message.listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(command);
                                this.depotState = 3;
                                this.game.inputValue = 0;
                            } else {
                                this.showInputBox();
                                this.prompt = "请输入密码";
                                this.game.inputVisible = true;
                                this.confirmPending = true;
                                this.depotState = 0;
                            }
                        } else {
                            // No password is needed, or it was already verified. The stock is
                            // requested from the server only while it is not cached; a cached
                            // stock is rebuilt locally.
                            this.depotState = 3;
                            if (this.game.player.getDepot().stock == null) {
                                DataBuffer buffer = new DataBuffer();
                                buffer.output.writeUTF(this.lastCode);
                                Message message = new Command2((byte) 31, (byte) 2, this.game.player.level, 0, buffer);
                                Command2 command = (Command2) message;
                                message.listener = this;
                                ((GameFrameCanvas) this.game).wapConnection.send(command);
                                this.depotState = 3;
                                this.game.inputValue = 0;
                            } else {
                                this.game.player.buildList(-1, this.game.player.getDepot().stock);
                            }
                        }
                    } else if (this.managementLabels[1].equals(selectedLabel)) {
                        // Setting a first password skips the old-password check by starting at
                        // changeStep 1.
                        this.prompt = "请输入新密码";
                        this.game.inputVisible = true;
                        this.confirmPending = true;
                        this.depotState = 5;
                        this.changeStep = 1;
                        this.showInputBox();
                    } else if (this.managementLabels[2].equals(selectedLabel)) {
                        this.showInputBox();
                        this.prompt = "请输入密码";
                        this.game.inputVisible = true;
                        this.confirmPending = true;
                        this.depotState = 5;
                        // Changing a password starts at changeStep 0, which checks the old
                        // password first.
                        this.changeStep = 0;
                    } else if (this.depotOptions[0].equals(selectedLabel)) {
                        if (this.game.player.getSelected() != null) {
                            this.game.beginInput();
                            this.game.setInputLabel("数量:");
                            // The quantity starts at selected.index, the full amount available in
                            // the slot.
                            this.game.inputValue = this.game.player.getSelected().index;
                            this.game.inputVisible = true;
                            SlotState selected = this.game.player.getSelected();
                            this.depotState = 6;
                            this.game.inputWidth = 70 + (MainMIDlet.padding << 1);
                            this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160, selected.index);
                        }
                    } else if (this.depotOptions[1].equals(selectedLabel)) {
                        InfoCard confirm = new InfoCard(new StringBuffer().append("您将消费").append(this.consumeAmount).append("金条扩充").append(this.expandSlots).append("格仓库位置，您确认要扩充仓库吗?").toString());
                        // Confirming sends command 31/3 with the argument 10.
                        confirm.setAction(1, ScreenManager.buildSendPt(true, 31, 3, new Object[]{new Integer(10)}));
                        confirm.addCommand(24, "!back");
                        MainCanvas.showDialog(confirm);
                    }

                    // Any confirmed choice closes the menu, including a label that matches none of
                    // the cases.
                    this.activeMenu = null;
                    break;
                }
                // Key 16384 returns false everywhere in this method, which leaves the key to the
                // caller.
                case 16384:
                    this.activeMenu = null;
                    return false;
                default:
                    this.activeMenu.handleKey(key);
                    break;
                }
                return true;
            }

            new StringBuffer().append("11111221313————depot_state=").append(this.depotState).toString();

            switch (this.depotState) {
            case 0: //INPUT_DEPOT_PASS
                switch (key) {
                case 256:
                case 8192:
                    if (this.confirmPending) {
                        String entered;
                        // The entry must have at least 6 characters and match the stored password
                        // exactly. Otherwise the buffer is cleared and input stays open.
                        if ((entered = this.game.getInputText()).length() >= 6 && this.game.player.getDepot().password.equals(entered)) {
                            this.lastCode = this.game.getInputText();
                            DataBuffer buffer = new DataBuffer();
                            buffer.output.writeUTF(this.lastCode);
                            Message message = new Command2((byte) 31, (byte) 2, this.game.player.level, 0, buffer);
                            Command2 command = (Command2) message;
                            message.listener = this;
                            ((GameFrameCanvas) this.game).wapConnection.send(command);
                            this.game.stopInput();
                            return true;
                        }

                        this.game.showMessage("请正确输入6位密码");
                        this.game.resetInputBuffer();
                        return true;
                    }

                    return true;
                case 16384:
                    return false;
                default:
                    new StringBuffer().append("mc.input_show").append(this.game.inputVisible).append("_").append(key).toString();
                    if (this.game.inputVisible) {
                        this.game.handleInputKey(key);
                    }
                    return true;
                }
            case 1:
            case 5:
                switch (key) {
                case 256:
                case 8192:
                    // Entries shorter than 6 are rejected before any step of the change sequence
                    // runs.
                    if (this.game.getInputLength() < 6) {
                        this.game.showMessage("请正确输入6位密码");
                        return true;
                    }
                    new StringBuffer().append("depot_change_pwd_state = ").append(this.changeStep).toString();
                    // The steps run in order: 0 checks the old password, 1 takes the new one, 2
                    // checks the repeated entry against it.
                    switch (this.changeStep) {
                    case 0:
                        this.lastCode = this.game.getInputText();
                        if (this.game.player.getDepot().password.equals(this.lastCode)) {
                            ++this.changeStep;
                            this.prompt = "请输入新密码";
                        } else {
                            this.game.resetInputBuffer();
                            this.game.showMessage("您输入密码有误，请重新输入");
                        }
                        // The buffer is cleared whether or not the old password matched.
                        this.game.resetInputBuffer();
                        return true;
                    case 1:
                        this.newPassword = this.game.getInputText();
                        this.game.resetInputBuffer();
                        ++this.changeStep;
                        this.prompt = "请重新输入新密码";
                        return true;
                    case 2: {
                        String repeated = this.game.getInputText();
                        if (!this.newPassword.equals(repeated)) {
                            this.game.showMessage("您输入新密码有误，修改失败");
                            this.openDepotMenu();
                            this.game.resetInputBuffer();
                            return true;
                        } else {
                            DataBuffer buffer = new DataBuffer();
                            Message message;
                            // Command 5 carries old, new and repeated passwords when one already
                            // exists. Command 4 carries only new and repeated when setting the
                            // first one.
                            if (!"".equals(this.game.player.getDepot().password)) {
                                buffer.output.writeUTF(this.lastCode);
                                buffer.output.writeUTF(this.newPassword);
                                buffer.output.writeUTF(repeated);
                                message = new Command2((byte) 31, (byte) 5, this.game.player.level, 0, buffer);
                            } else {
                                buffer.output.writeUTF(this.newPassword);
                                buffer.output.writeUTF(repeated);
                                message = new Command2((byte) 31, (byte) 4, this.game.player.level, 0, buffer);
                            }
                            message.listener = this;
                            ((GameFrameCanvas) this.game).wapConnection.send(message);
                            this.openDepotMenu();
                            this.game.resetInputBuffer();
                            return true;
                        }
                    }
                    default:
                        return true;
                    }
                case 16384:
                    return false;
                default:
                    if (this.confirmPending) {
                        this.game.handleInputKey(key);
                    }

                    return true;
                }
            case 3: //DEPOT_VIEW 显示
                switch (key) {
                case 256:
                case 8192:
                case 8388608:
                    // Key 8388608 also opens the options. With no slot selected, only the expand
                    // option (depotOptions[1]) is offered.
                    if (this.activeMenu == null) {
                        if (this.game.player.getSelected() == null) {
                            this.activeMenu = new ScrollList(new String[]{this.depotOptions[1]});
                            return true;
                        }
                        this.activeMenu = new ScrollList(this.depotOptions);
                    }
                    return true;
                case 16384:
                    new StringBuffer().append("Option =").append(activeMenu == null).toString();
                    if (this.activeMenu != null) {
                        this.activeMenu = null;
                        return true;
                    }
                    return false;
                default:
                    if (this.game.player.getDepot().stock != null) {
                        this.game.player.handleKey(key);
                    }
                    return true;
                }
            // Keys other than OK and back break out of this switch and reach the quantity handling
            // below, as state 6 does.
            case 4:
                switch (key) {
                case 256:
                case 8192:
                    ScreenManager.removeScreenNamed("rDepot");
                    return false;
                case 16384:
                    return false;
                default:
                    break;
                }
                break;
            case 6:
                break;
            default:
                return true;
            }

            // Quantity input for taking the selected item out of the depot
            switch (key) {
            case 256:
            case 8192: {
                SlotState selected;
                if ((selected = this.game.player.getSelected()) != null) {
                    // The amount must lie between 1 and selected.index. Zero is rejected
                    // separately so the server never gets an empty request.
                    if (selected.index < this.game.inputValue) {
                        this.game.showMessage("物品数量错误");
                        return true;
                    }

                    if (this.game.inputValue == 0) {
                        this.game.showMessage("请输入需要取出的物品数量");
                        return true;
                    }

                    DataBuffer buffer = new DataBuffer();
                    // The field order is owner id, owner count, amount, enabled as 0 or 1, then
                    // slot count. The receiver reads these fields in this order.
                    buffer.output.writeInt(selected.getOwner().id);
                    buffer.output.writeInt(selected.getOwner().getCount());
                    buffer.output.writeInt(this.game.inputValue);
                    buffer.output.writeInt(selected.enabled ? 1 : 0);
                    buffer.output.writeInt(selected.count);
                    Command2 command = new Command2((byte) 31, (byte) 7, this.game.player.level, 0, buffer);
                    command.listener = this;
                    // The slot and the amount travel with the command so the reply handler can
                    // apply the change to that slot.
                    command.setArgs(new Object[]{selected, new Integer(this.game.inputValue)});
                    ((GameFrameCanvas) this.game).wapConnection.send(command);
                    this.game.stopInput();
                }
                break;
            }
            case 16384:
                this.game.inputVisible = false;
                this.game.stopInput();
                // Back cancels the quantity entry and returns to the depot view (state 3).
                this.depotState = 3;
                break;
            default:
                if (this.game.inputVisible) {
                    this.game.handleInputKey(key);
                    switch (key) {
                    case 2:
                    case 4:
                    case 32:
                    case 64: {
                        SlotState selected = this.game.player.getSelected();
                        // Moves the input box to the cursor's row, with two slots per row. E.g.
                        // fontHeight 16, cursor 5, scrollTop 1 gives 167 + 16 * (2 - 1) + 8 + 2 =
                        // 193.
                        this.game.setInputLayout(this.game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 167 + MainMIDlet.fontHeight * (this.game.player.cursor / 2 - this.game.player.scrollTop) + MainMIDlet.fontHeight / 2 + 2, selected.index);
                        break;
                    }
                    default:
                        break;
                    }
                }
                break;
            }

            return true;
        } catch (Throwable thrown) {
            // The checked IOException from writeUTF/writeInt leaves this method without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns to state 0 with no menu and input stopped.
     */
    public final void resetState() {
        this.depotState = 0;
        this.activeMenu = null;
        this.game.stopInput();
    }

    public final void clearPassword() {
        // An empty lastCode no longer matches a set password, so the next open asks for it again.
        this.lastCode = "";
    }

    public final void buildRulesText() {
        // goldGiftHelpText must not be null, since StringBuffer(String) throws on null.
        StringBuffer text = new StringBuffer(goldGiftHelpText);
        // openTags[3] and closeTags[3] wrap a span that the given hex colour applies to.
        text.append(new StringBuffer().append(RichTextView.openTags[3]).append("ff0000").append("下载并安装运行").append(RichTextView.closeTags[3]).toString());
        text.append("一款Android免费应用软件即可").append(new StringBuffer().append(RichTextView.openTags[3]).append("ff0000").append("获得").append(RichTextView.closeTags[3]).toString()).append("与软件对应的").append(new StringBuffer().append(RichTextView.openTags[3]).append("ff0000").append("天域金条").append(RichTextView.closeTags[3]).toString()).append("\n");
        text.append("3.每个机器均只在首次下载并安装运行Android免费应用软件后获得赠送的天域金条,再次下载时将不再获得").append("\n");
        text.append("4.赠送金条请到邮件中提取。菜单→互动→邮件");
        this.rewardTextView = new RichTextView(text.toString(), MainMIDlet.font, 230, 0);
        this.rewardTextView.setAlignment(20);
        // Origin y 60 places the rules below the button rectangle, which spans y 28 to 53.
        this.rewardTextView.setOrigin(5, 60);
        this.rewardTextView.setColor(16774102);
    }

    public final void clearRewardView() {
        this.rewardTextView = null;
    }

    public final void paintReward(Graphics g) {
        MainCanvas.drawTitle(g, "金条赠送");
        g.setColor(16774102);
        g.drawString("点击获得赠送金条", 120, 30, 17);
        g.setColor(16711680);
        // The rectangle spans x 5 to 235, the same band as the rules text. The label at y 30 sits
        // inside it.
        g.drawRect(5, 28, 230, 25);
        if (this.rewardTextView != null) {
            this.rewardTextView.paint(g);
        }

    }

    /**
     * Only key 16384 closes; every other key keeps the screen open.
     */
    public static boolean shouldStayOpen(int key) {
        switch (key) {
        case 16384:
            return false;

        default:
            return true;
        }
    }

    /**
     * Static accessor that gives same-package code the screen's private choiceGroup.
     */
    static ChoiceGroup getChoiceGroup(GuildScreen screen) {
        return screen.choiceGroup;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
