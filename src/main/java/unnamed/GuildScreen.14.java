package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GuildScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    private static GuildScreen instance;
    private String[][] currentMenuTexts = null;
    private ScrollList menuList;
    private int[] indexes = {0, 2, 3, 4, 5, 6};
    private int[] altIndexes = {1, 2, 3, 4, 5, 6};
    private LoginForm panel;
    private static LoginForm sharedForm;
    public ScrollList menu2;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public int selectedIndex;
    public static ScrollList sharedMenu;
    private final String[] actionLabels;
    private static String[] actionCommands;
    private ScrollList feedMenu;
    public SlotState currentItem;
    public RichTextView infoBox;
    private LoginForm petNameDialog;
    private TextField petNameField;
    private LoginForm addBlacklistDialog;
    private TextField blacklistNameField;
    private DataGrid confirmPopup;
    private LoginForm addFriendDialog;
    private TextField friendNameField;
    private ScrollList bodyText;
    private int mode;
    private LoginForm composeForm;
    TextField inputField3;
    private TextField bodyField;
    public String inputText2;
    private String[] actionLabelsB;
    private String[] menuLabels;
    private ScrollList actionMenu4;
    private LoginForm cardDialog;
    private TextField cardField;
    private String[] contactActionLabels;
    private ScrollList listView;
    private ScrollList actionMenu3;
    private int scrollOffset;
    private int rankScroll;
    private int maxOffset;
    private int rankPageSize;
    private int highlightRow;
    private Object[][] memberRows;
    private int[] columnKinds;
    public int[] rowHeights;
    private RichTextView[] entries;
    public Vector[] itemLists;
    public int rowCount;
    private int rechargeScrollStart;
    public int detailIndex;
    private int firstVisible;
    private boolean inRechargeDetail;
    private LoginForm cardEntryDialog;
    private TextField cardNumberField;
    private TextField cardPasswordField;
    private TextField captchaField;
    private String captchaAnswer;
    public static int screenWidth;
    private DataGrid detailTable;
    private LoginForm editForm;
    private TextField inputField2;
    private RichTextView inputTarget;
    private String inputText;
    private String inputPrefix;
    public static String statusText;

    public final boolean handleKey8(int i) {
        try {
            if (memberRows != null && memberRows.length != 0) {
                if (actionMenu3 != null) {
                    switch (i) {
                        case 256:
                        case 8192: {
                            Role role = (Role) memberRows[highlightRow][0];
                            // Actions on the player's own row are refused and the popup closes.
                            if (role.id == game.player.getData().id) {
                                game.showMessage("您不能对自己做该操作");
                                actionMenu3 = null;
                                return true;
                            }
                            switch (actionMenu3.selected) {
                                case 0:
                                    statusText = role.name;
                                    ScreenManager.pushScreen("flower");
                                    break;
                                case 1:
                                    game.openPrivateChat(role.name);
                                    break;
                                case 2: {
                                    DataBuffer outbs = new DataBuffer();
                                    outbs.output.writeUTF(role.name);
                                    Command checkCmd = new Command2((byte) 14, (byte) 1, game.player.id, 0, outbs);
                                    checkCmd.callback = game.player;
                                    ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
                                    break;
                                }
                                case 3:
                                    inputText2 = role.name;
                                    ScreenManager.pushScreen("cMail");
                                    setMode(1);
                                    break;
                                default:
                                    break;
                            }
                            // The popup closes after any choice, even one that does nothing, and
                            // the table's commands are restored.
                            actionMenu3 = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{2, 24});
                            break;
                        }
                        case 16384:
                            actionMenu3 = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{2, 24});
                            break;
                        default:
                            actionMenu3.handleKey(i);
                            break;
                    }
                    return true;
                }
                switch (i) {
                    case 2:
                    case 1048576:
                        // The selection wraps from the first row to the last.
                        highlightRow = highlightRow == 0 ? memberRows.length - 1 : highlightRow - 1;
                        break;
                    case 4:
                        // Page scrolling stays within 0 .. maxOffset - 1, and each change fetches
                        // the page again.
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            requestToplist();
                        }
                        break;
                    case 32:
                        if (scrollOffset < maxOffset - 1) {
                            scrollOffset++;
                            requestToplist();
                        }
                        break;
                    case 64:
                    case 67108864:
                        // The selection wraps from the last row to the first.
                        highlightRow = highlightRow == memberRows.length - 1 ? 0 : highlightRow + 1;
                        break;
                    case 256:
                    case 8192:
                        // Column kind 5 gets no action menu.
                        if (columnKinds[listView.selected] != 5) {
                            actionMenu3 = new ScrollList(contactActionLabels);
                        }
                        break;
                    case 16384:
                        // Clearing memberRows sends later keys to the column list branch below.
                        // Paging is reset for the next request.
                        memberRows = null;
                        scrollOffset = 0;
                        rankScroll = 0;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
                        break;
                    default:
                        break;
                }
                return true;
            }
            if (listView != null) {
                switch (i) {
                    case 256:
                    case 8192:
                    case 8388608:
                        requestToplist();
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{2, 24});
                        break;
                    case 16384:
                        // Back at list level is left to the caller.
                        return false;
                    default:
                        listView.handleKey(i);
                        break;
                }
            }
            return true;
        } catch (final Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Requests one page of the ranking for the column kind selected in listView. The start is
     * scrollOffset * rankPageSize and the count is rankPageSize, so offset 2 with page size 10
     * asks for rows 20 to 29. The reply comes back to this screen.
     */
    private void requestToplist() throws IOException {
        DataBuffer outDB = new DataBuffer();
        outDB.output.writeInt(columnKinds[listView.selected]);
        final String DEBUG_MSG =
            new StringBuffer().append("opToplist index = ")
                    .append(columnKinds[listView.selected]).toString();
        outDB.output.writeInt(scrollOffset * rankPageSize);
        outDB.output.writeInt(rankPageSize);
        Command checkCmd = new Command2((byte) 2, (byte) 11, game.player.id, 0, outDB);
        checkCmd.callback = this;
        ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
    }

    /**
     * Sends a mail to "GM" with the given text, followed by eight int fields all set to zero.
     */
    public final void sendGmMail(String contact) {
        try {
            DataBuffer outDB = new DataBuffer();
            outDB.output.writeUTF("GM");
            outDB.output.writeUTF(contact);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            outDB.output.writeInt(0);
            Command checkCmd = new Command2((byte) 19, (byte) 1, game.player.id, 0, outDB);
            checkCmd.callback = this;
            ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
        } catch (final Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Confirms whichever input dialog is open. The checks run in a fixed order and only the first
     * open dialog is handled. Each dialog is dropped only once its request is sent, except the
     * pet-name and card dialogs, which close on any confirm.
     */
    public final void confirm() {
        try {
            if (composeForm != null) { // mail to GM
                if (inputField3.getString() != null) {
                    final String TEMP_CONTACT = inputField3.getString();
                    if (TEMP_CONTACT.equals("")) {
                        return;
                    }
                    // The system sender name is refused with a notice. Any name that does not
                    // match senderNames[1] once upper-cased is ignored silently, and so is an
                    // empty name.
                    if (TEMP_CONTACT.equals(GameDataTables.senderNames[0])) {
                        game.showMessage("不允许发邮件给系统，如果有任何问题请使用联系GM功能");
                        return;
                    }
                    if (!TEMP_CONTACT.toUpperCase().equals(GameDataTables.senderNames[1])) {
                        return;
                    }
                    // The form is closed and released only after a non-empty body is sent. An
                    // empty body keeps it open.
                    if (bodyField.getString() != null && !bodyField.getString().equals("")) {
                        sendGmMail(bodyField.getString());
                        composeForm.setVisible(false);
                        inputField3 = null;
                        bodyField = null;
                        composeForm = null;
                        return;
                    }
                    game.showMessage("请输入内容");
                    return;
                }
            } else {
                if (petNameDialog != null) {
                    if (petNameField.getString() != null && !petNameField.getString().equals("")) {
                        DataBuffer outdbs = new DataBuffer();
                        outdbs.output.writeUTF(petNameField.getString());
                        Command checkCmd = new Command2((byte) 7, (byte) 2, game.player.id, 0, outdbs);
                        checkCmd.callback = this;
                        ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
                        petNameField = null;
                        petNameDialog = null;
                        return;
                    }
                    game.showMessage("请输入怪物名字");
                    // An empty pet name shows a notice and still closes the dialog.
                    petNameField = null;
                    petNameDialog = null;
                    return;
                }
                if (cardDialog != null) {
                    // The request depends on the label selected in actionMenu4. actionLabelsB[2]
                    // sends sub-command 3 with the text as typed, and actionLabelsB[3] sends 5
                    // with the number trimmed. Any other selection closes the dialog without
                    // sending.
                    if (actionMenu4.items[actionMenu4.selected][0].equals(actionLabelsB[2])) {
                        DataBuffer outBuff = new DataBuffer();
                        outBuff.output.writeUTF(cardField.getString());
                        Command checkCmd = new Command2((byte) 21, (byte) 3, game.player.id, 0, outBuff);
                        checkCmd.callback = this;
                        ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
                    } else if (actionMenu4.items[actionMenu4.selected][0].equals(actionLabelsB[3])) {
                        String cardNo = cardField.getString().trim();
                        DataBuffer outBuff = new DataBuffer();
                        outBuff.output.writeUTF(cardNo);
                        Command checkCmd = new Command2((byte) 21, (byte) 5, game.player.id, 0, outBuff);
                        checkCmd.callback = this;
                        ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
                    }
                    cardField = null;
                    cardDialog = null;
                    return;
                }
                if (addFriendDialog != null) {
                    if (friendNameField.getString() != null && !friendNameField.getString().equals("")) {
                        // Names longer than six characters are refused and the dialog stays open.
                        if (friendNameField.getString().length() > 6) {
                            game.showMessage("名称最多六个字");
                            return;
                        }
                        DataBuffer outdbs = new DataBuffer();
                        outdbs.output.writeUTF(friendNameField.getString());
                        Command checkCmdToGame = new Command2((byte) 14, (byte) 1, game.player.id, 0, outdbs);
                        checkCmdToGame.callback = game.player;
                        ((GameFrameCanvas) game).connection.send((Command2) checkCmdToGame);
                        addFriendDialog = null;
                        // Reloads the first friend page after the add request.
                        sendFriendPage(0);
                        return;
                    }
                    game.showMessage("请输入好友名字");
                    return;
                }
                if (addBlacklistDialog != null) {
                    if (blacklistNameField.getString() != null && !blacklistNameField.getString().equals("")) {
                        if (blacklistNameField.getString().length() > 6) {
                            game.showMessage("名称最多六个字");
                            return;
                        }
                        DataBuffer outdbs = new DataBuffer();
                        outdbs.output.writeUTF(blacklistNameField.getString());
                        Command checkCmdToGame = new Command2((byte) 14, (byte) 5, game.player.id, 0, outdbs);
                        checkCmdToGame.callback = this;
                        ((GameFrameCanvas) game).connection.send((Command2) checkCmdToGame);
                        addBlacklistDialog = null;
                        return;
                    }
                    game.showMessage("请输入需屏蔽名字");
                    return;
                }
                if (cardEntryDialog != null) {
                    try {
                        // The checks run in order: card number, password, then captcha when
                        // required. Any failure keeps the dialog open. The captcha is upper-cased
                        // before it is compared with captchaAnswer.
                        if (cardNumberField.getString() == null || cardNumberField.getString().equals("")) {
                            game.showMessage("请输入充值卡卡号");
                            return;
                        }
                        if (cardPasswordField.getString() == null || cardPasswordField.getString().equals("")) {
                            game.showMessage("请输入充值卡密码");
                            return;
                        }
                        if (MainMIDlet.isCaptchaRequired()
                                && !captchaField.getString().toUpperCase().equals(captchaAnswer)) {
                            game.showMessage("请输入正确的验证码");
                            return;
                        }
                        DataBuffer outBuff = new DataBuffer();
                        outBuff.output.writeUTF(MainMIDlet.CHINA_SOCKET_CODE);
                        outBuff.output.writeUTF(MainCanvas.userAccount);
                        // Each recharge entry takes three slots in itemLists[rowCount]. Slot
                        // detailIndex*3 is parsed as an int and slot +1 is sent as a string, so
                        // detailIndex 2 reads slots 6 and 7. If the number will not parse, the
                        // catch below logs it and the dialog stays open.
                        outBuff.output.writeInt(Integer.parseInt(itemLists[rowCount].elementAt(detailIndex * 3).toString()));
                        outBuff.output.writeUTF(itemLists[rowCount].elementAt(detailIndex * 3 + 1).toString());
                        outBuff.output.writeUTF(cardNumberField.getString());
                        outBuff.output.writeUTF(cardPasswordField.getString());
                        Command checkCmd = new Command2((byte) 100, (byte) 17, game.player.id, 0, outBuff);
                        checkCmd.callback = this;
                        ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
                        cardEntryDialog = null;
                        return;
                    } catch (Exception e) {
                        MainMIDlet.logError("recharge", e, 6);
                        return;
                    }
                }
                if (editForm != null) {
                    // Accepted text is trimmed and written into inputTarget after inputPrefix.
                    inputText = inputField2.getString().trim();
                    if (inputText == null || inputText.equals("")) {
                        game.showMessage("请输入内容");
                        return;
                    }
                    inputTarget.setText(inputPrefix + inputText);
                    editForm.setVisible(false);
                    editForm = null;
                }
            }
        } catch (final Throwable re) {
            throw rethrow(re);
        }
    }

    /**
     * Closes the open dialog, checking them in the same priority as confirm. On the compose form,
     * an open body view, popup, detail table or chat mode 2 is handled before plain closing. Plain
     * closing also resets the UI and the mode.
     */
    public final void cancel() {
        if (composeForm != null) {
            if (bodyText != null) {
                // Backing out of the body view returns to scene 3 and keeps the compose form.
                switchScene(3);
                bodyText = null;
                return;
            }
            if (confirmPopup != null) {
                ScreenManager.removeScreenNamed("cMail");
                return;
            }
            if (detailTable != null) {
                ScreenManager.removeScreenNamed("cMail");
                return;
            }
            if (game.chatMode == 2) {
                ScreenManager.removeScreenNamed("cMail");
                return;
            }
            composeForm.setVisible(false);
            resetUi();
            setMode(-1);
            return;
        }
        if (petNameDialog != null) {
            petNameField = null;
            petNameDialog = null;
            return;
        }
        if (cardDialog != null) {
            cardDialog = null;
            return;
        }
        if (addFriendDialog != null) {
            addFriendDialog.setVisible(false);
            addFriendDialog = null;
            return;
        }
        if (cardEntryDialog != null) {
            cardEntryDialog.setVisible(false);
            cardNumberField = null;
            cardEntryDialog = null;
            return;
        }
        if (addBlacklistDialog != null) {
            addBlacklistDialog.setVisible(false);
            addBlacklistDialog = null;
        }
    }

    /**
     * 充值
     */
    public final void requestRechargeList() {
        // The selection is reset on every call, but the list is only requested while rowHeights is
        // null. Once the list has loaded it is reused. Failures to send are ignored.
        rowCount = 0;
        detailIndex = 0;
        rechargeScrollStart = 0;
        inRechargeDetail = false;
        if (rowHeights == null) {
            try {
                DataBuffer outBuff = new DataBuffer();
                outBuff.output.writeUTF(MainMIDlet.CHINA_SOCKET_CODE);
                outBuff.output.writeUTF(MainCanvas.pendingCode);
                outBuff.output.writeUTF(MainCanvas.userAccount);
                Command checkCmd = new Command2((byte) 100, (byte) 16, game.player.id, 0, outBuff);
                checkCmd.callback = this;
                ((GameFrameCanvas) game).connection.send((Command2) checkCmd);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Key handler for the recharge list. rowHeights[r] is used as the kind code of row r (0, 5, 6,
     * 8, 9, 12 or other), and itemLists[r] holds that row's data slots. In detail mode detailIndex
     * picks an entry within the row; otherwise rowCount picks the row.
     */
    public final boolean handleRechargeKey(int i) {
        // false means the key was not handled, because no recharge list has arrived yet.
        if (rowHeights == null) {
            return false;
        }
        if (inRechargeDetail) {
            switch (i) {
                case 2: {
                    // entries of type 8 take four slots each, the others three
                    int l = 3;
                    if (rowHeights[rowCount] == 8) {
                        l = 4;
                    }
                    // Slot +2 of every entry is the label that drives scrolling. It is read before
                    // detailIndex changes, so its height and position are those of the entry being
                    // left.
                    RichTextView infoLabel = (RichTextView) itemLists[rowCount].elementAt(detailIndex * l + 2);
                    if (detailIndex == 0) {
                        // Moving up from the first entry wraps to the last, whose index is size /
                        // l - 1. For example, 12 slots with l = 3 gives 3.
                        detailIndex = itemLists[rowCount].size() / l - 1;
                        firstVisible = itemLists[rowCount].size() / l - 1;
                        int h = infoLabel.viewHeight;
                        int jj = detailIndex - 1;
                        // firstVisible steps back one entry per label height until the total
                        // passes 260, treating every entry as that height. With height 60 it steps
                        // back three, so four entries stay in view.
                        while ((h += infoLabel.viewHeight) <= 260 && jj >= 0) {
                            jj--;
                            firstVisible--;
                        }
                        break;
                    }
                    detailIndex--;
                    // If the label being left is at or above y 30, the entry above is off screen,
                    // so the view scrolls up one.
                    if (infoLabel.originY <= 30) {
                        firstVisible--;
                    }
                    break;
                }
                case 64: {
                    int l;
                    if (rowHeights[rowCount] == 8) {
                        l = 4;
                    } else {
                        l = 3;
                    }
                    RichTextView infoLabel = (RichTextView) itemLists[rowCount].elementAt(detailIndex * l + 2);
                    if (detailIndex == itemLists[rowCount].size() / l - 1) {
                        detailIndex = 0;
                        firstVisible = 0;
                        break;
                    }
                    detailIndex++;
                    // If the label being left reaches past y 290, the view scrolls down one.
                    if (infoLabel.originY + infoLabel.viewHeight > 290) {
                        int h = infoLabel.viewHeight;
                        firstVisible++;
                        for (; h < infoLabel.viewHeight; h += infoLabel.viewHeight) {
                            firstVisible++;
                        }
                    }
                    break;
                }
                case 256:
                case 8192:
                    switch (rowHeights[rowCount]) {
                        case 5:
                            MainMIDlet.canvas.connectToServer(8, itemLists[rowCount].elementAt(detailIndex * 3).toString());
                            inRechargeDetail = false;
                            return true;
                        case 8:
                            inRechargeDetail = false;
                            // An empty jarKey setting leads to the about commands instead of the
                            // card request. The notice below is shown either way.
                            if ("".equals(ResManager.handler.getSetting(ResManager.jarKey, ""))) {
                                game.showAboutCommands();
                            } else {
                                requestCardInfo();
                            }
                            game.showMessage("充值请求已发送，请稍后查询；如果充值成功，会收到短信提示");
                            return true;
                        case 12: {
                            String url = (String) itemLists[rowCount].elementAt(detailIndex * 3);
                            try {
                                ((MIDlet) MainMIDlet.instance).platformRequest(url);
                            } catch (final Throwable re) {
                                throw rethrow(re);
                            }
                            // The game loop stops right after the URL is handed to the platform.
                            GameFrameCanvas.stopRunning();
                            return true;
                        }
                        default:
                            openRechargeDialog();
                            return true;
                    }
                // Back only leaves detail mode and the key counts as handled. Back at list level
                // returns false to the caller instead.
                case 16384:
                    inRechargeDetail = false;
                    break;
                default:
                    break;
            }
            return true;
        }
        switch (i) {
            case 2:
                if (rowHeights.length != 0) {
                    if (rowCount == 0) {
                        // Moving up from the first row wraps to the last. rechargeScrollStart then
                        // steps back one row per row height added, until the total passes 260, so
                        // the last rows that fit stay in view.
                        rowCount = rowHeights.length - 1;
                        rechargeScrollStart = rowHeights.length - 1;
                        int h = entries[rowCount].viewHeight;
                        int j = rowHeights.length - 2;
                        while (j >= 0 && (h += entries[j].viewHeight) <= 260 && j >= 0) {
                            j--;
                            rechargeScrollStart--;
                        }
                    } else {
                        rowCount--;
                        // The row now selected starts above the top (originY < 0), so the view
                        // scrolls up one row.
                        if (entries[rowCount].originY < 0) {
                            rechargeScrollStart--;
                        }
                    }
                    final String DEBUG_MSG =
                        new StringBuffer().append("add_money_index = ").append(rowCount).toString();
                }
                break;
            case 64:
                if (rowHeights.length != 0) {
                    if (rowCount == rowHeights.length - 1) {
                        rowCount = 0;
                        rechargeScrollStart = 0;
                    } else {
                        rowCount++;
                        // The newly selected row runs past y 290, so the first visible row moves
                        // down.
                        if (entries[rowCount].originY + entries[rowCount].viewHeight > 290) {
                            int h = entries[rechargeScrollStart].viewHeight;
                            rechargeScrollStart++;
                            for (; h < entries[rowCount].viewHeight; h += entries[rechargeScrollStart].viewHeight) {
                                rechargeScrollStart++;
                            }
                        }
                    }
                    final String DEBUG_MSG1 =
                        new StringBuffer().append("add_money_index = ").append(rowCount).toString();
                }
                break;
            case 256:
            case 8192:
                if (rowHeights.length != 0) {
                    switch (rowHeights[rowCount]) {
                        case 5: {
                            InfoCard alertMsg = new InfoCard("您充值的为星点币，可以在商城购买星点币道具。(部分机型无法使用此充值,请您改用其他充值方式)");
                            alertMsg.setAction(1, "cShow");
                            alertMsg.setBackAction(24, "!back");
                            MainCanvas.showAlert(alertMsg);
                            break;
                        }
                        case 6:
                            game.showMessage(itemLists[rowCount].elementAt(0).toString());
                            return true;
                        default:
                            activateItem();
                            return true;
                    }
                }
                break;
            case 16384:
                return false;
            default:
                break;
        }
        return true;
    }

    public final void requestCardInfo() {
        // Type-8 entries take four slots, so (detailIndex << 2) + 3 is the last slot of the entry.
        // For example, detailIndex 2 gives slot 11.
        MainMIDlet.canvas.connectToServer(9, itemLists[rowCount]
                .elementAt((detailIndex << 2) + 3).toString());
    }

    public final void activateItem() {
        switch (rowHeights[rowCount]) {
            case 0: {
                // Slots 0, 1 and 2 are stored as sms_add, sms_mess and sms_price for the sSMSsend
                // action.
                InfoCard alertMsg = new InfoCard("发送:" + itemLists[rowCount].elementAt(0).toString()
                        + "\n内容:" + itemLists[rowCount].elementAt(1).toString());
                alertMsg.setAction(1, "sSMSsend");
                alertMsg.setBackAction(24, "!back");
                alertMsg.setAttr((Object) "sms_add", (Object) itemLists[rowCount].elementAt(0).toString());
                alertMsg.setAttr((Object) "sms_mess", (Object) itemLists[rowCount].elementAt(1).toString());
                alertMsg.setAttr((Object) "sms_price", (Object) itemLists[rowCount].elementAt(2).toString());
                MainCanvas.showAlert(alertMsg);
                return;
            }
            case 5:
                // More than three slots means more than one entry, so a detail list opens. A
                // single entry connects directly.
                if (itemLists[rowCount].size() > 3) {
                    inRechargeDetail = true;
                    detailIndex = 0;
                    firstVisible = 0;
                    return;
                }
                MainMIDlet.canvas.connectToServer(8, itemLists[rowCount]
                        .elementAt(detailIndex * 3).toString());
                return;
            case 6:
                return;
            case 8:
                // Type-8 entries take four slots, so more than four means several entries.
                if (itemLists[rowCount].size() > 4) {
                    inRechargeDetail = true;
                    detailIndex = 0;
                    firstVisible = 0;
                    return;
                }
                MainMIDlet.canvas.connectToServer(9, itemLists[rowCount]
                        .elementAt((detailIndex << 2) + 3).toString());
                return;
            case 9:
                ScreenManager.pushScreen("sCons");
                return;
            default:
                if (itemLists[rowCount].size() > 3) {
                    inRechargeDetail = true;
                    detailIndex = 0;
                    firstVisible = 0;
                    return;
                }
                openRechargeDialog();
                return;
        }
    }
}
