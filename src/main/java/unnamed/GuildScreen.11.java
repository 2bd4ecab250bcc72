package unnamed;

import game.MainMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen logic for composing mail, the help pager, the settings menu and the in-game context menu.
 * Key handlers return false when the key should close the current view.
 */
public final class GuildScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    private static GuildScreen instance;
    private static boolean active3 = true;
    private static String[][] guideTexts;
    private static String[][] effectNames;
    private String[][] pendingNews = null;
    private static final String[] labels;
    private ScrollList menu;
    private int clipX;
    private int clipY;
    private boolean loaded;
    private int[] attachCounts = new int[6];
    private PixelImage backButton;
    private static final String[] tabNames;
    private final int rowHeight = MainMIDlet.lineHeight;
    public ScrollList menu2;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public boolean active2;
    public int selectedIndex;
    private RichTextView messageBox;
    public static ScrollList sharedMenu;
    private Image background;
    private final String[] buttonLabels;
    public int horseIndex;
    public static final String[] attributeNames;
    private static int amount;
    private ScrollList actionMenu;
    private static CharSprite horsePanel;
    public SlotState currentItem;
    public RichTextView bodyText;
    private DataGrid bar;
    private ScrollList confirmMenu2;
    private int helpIndex;
    private LoginForm composeForm;
    TextField inputField3;
    private TextField bodyField;
    private SlotState[] attachments;
    /**
     * Compose cursor row. Rows 0 to 2 are the attachment slots, row 3 is the horse, and rows 4 to
     * 6 are the amount fields. Row 6 sits beside row 5 and is reached with left and right.
     */
    private int attachCursor;
    private int[] attachCounts2;
    /**
     * Indexed by attachCursor - 4. Index 0 is written before the attachment slots. Indexes 2 and 1
     * are written, in that order, after the horse id.
     */
    private int[] attachAmounts;
    private static final String[] equipmentCategoryNames;
    private static final String[] mailHintTexts;
    private RichTextView composeText;
    private int blinkCounter;
    public String inputText2;
    private boolean inMailbox;
    private Horse horseAttached;
    /**
     * Scroll offset of the compose rows. The navigation keeps it equal to min(attachCursor, 2), so
     * cursor 4 draws at visible line 2.
     */
    private int cursorRow2;
    boolean dirty;
    public int count;
    private RichTextView helpText;
    private PixelImage helpScroll;
    private int guidePage;
    private ScrollList contextPanel;
    private InfoCard contextAction;
    private String[] menuLabels;
    public int[] rowHeights;
    public Vector[] itemLists;
    public int rowCount;
    private PixelImage effectPanel;
    public static int screenWidth;
    public static int screenHeight;
    public static String statusText;

    private void paintCompose(Graphics graphics) {
        // Nothing is painted while the recipient field holds senderNames[1] or while the native
        // compose form is on screen.
        if (inputField3 != null && (inputField3.getString() == null || !inputField3.getString().equals(GameDataTables.senderNames[1]))) {
            if (!((Displayable)composeForm).isShown()) {
                if (inMailbox) {
                    game.player.drawLabel(graphics, "邮件包裹");
                    // y is the middle of the list's centre line plus 2. With lineHeight 20,
                    // listLength 10 and listStart 2: 167 + 20*3 + 10 + 2 = 239.
                    game.setInputLayout(game.player.scrollOffset == 0 ? 120 : 120 - game.inputWidth, 167 + MainMIDlet.lineHeight * (game.player.listLength / 2 - game.player.listStart) + MainMIDlet.lineHeight / 2 + 2, 99);
                    game.drawInput(graphics);
                    return;
                }
                // While a stall is being chosen, the stable list replaces the compose view.
                if (dirty) {
                    drawMenu(graphics);
                    return;
                }
                GameFrameCanvas.drawFullBackground(graphics);
                GameFrameCanvas.drawColoredFrame(graphics, 5, 25, 232, 140, 2950917);
                GameFrameCanvas.drawColoredFrame(graphics, 5, 167, 232, (MainMIDlet.lineHeight << 1) + MainCanvas.layoutA, 2950917);
                GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "发邮件");
                GameFrameCanvas.drawPanelFrame(graphics, 123, 25, 116, 140, -1);
                GameFrameCanvas.drawPanelFrame(graphics, 5, 25, 116, 140, -1);
                if (attachCursor == 3) {
                    if (horseAttached != null) {
                        bodyText.paint(graphics);
                        GameFrameCanvas.updatePanel(bodyText);
                        if (horsePanel != null) {
                            horsePanel.tick(false);
                            horsePanel.render(graphics, 63, 105);
                        } else {
                            composeText.paint(graphics);
                            GameFrameCanvas.updatePanel(composeText);
                        }
                    }
                } else if (attachCursor < 3) {
                    effectPanel.drawAligned(graphics, 7, 177 + MainMIDlet.lineHeight * (attachCursor - cursorRow2) + 3, 20);
                    if (attachments[attachCursor] != null) {
                        attachments[attachCursor].getOwner().drawAt(graphics, 134, 37, 91, 115);
                        attachments[attachCursor].getOwner().drawAt(graphics, 63, 105);
                    } else {
                        // An empty slot shows its hint text scrolling one pixel per frame, then
                        // jumping back to the top once it reaches the bottom.
                        if (composeText.isAtBottom()) {
                            composeText.setScrollY(0);
                        } else {
                            composeText.scrollBy(1);
                        }
                        composeText.paint(graphics);
                    }
                } else {
                    // The hint for the amount rows waits 20 frames and then scrolls 2 pixels per
                    // frame. Reaching the bottom resets the counter, and if the text is still at
                    // the bottom at frame 19 it jumps back to the top.
                    blinkCounter++;
                    if (blinkCounter == 19 && composeText.isAtBottom()) {
                        blinkCounter = 0;
                        composeText.scrollY = 0;
                    }
                    if (blinkCounter >= 20) {
                        composeText.scrollBy(2);
                        if (composeText.isAtBottom()) {
                            blinkCounter = 0;
                        }
                    }
                    composeText.paint(graphics);
                }
                // Slot rows shift by cursorRow2, so they are clipped to the lower frame. The
                // full-screen clip is restored at the end.
                setClipArea(graphics);
                if (attachCursor == 3) {
                    effectPanel.drawAligned(graphics, 7, 177 + MainMIDlet.lineHeight * (3 - cursorRow2) + 3, 20);
                }
                if (horseAttached != null) {
                    graphics.setColor(16774102);
                    // Names longer than 7 characters show 6 characters plus an ellipsis. A
                    // 7-character name is shown whole.
                    graphics.drawString((horseAttached.name.length() > 7) ? (horseAttached.name.substring(0, 6) + "…") : horseAttached.name, 10, 179 + MainMIDlet.lineHeight * (3 - cursorRow2), 20);
                }
                graphics.setColor(16774102);
                graphics.drawString(equipmentCategoryNames[3], 232, 179 + MainMIDlet.lineHeight * (3 - cursorRow2), 24);
                graphics.setColor(16774102);
                int length = attachments.length;
                // The label is drawn even for an empty slot. The label index equals the slot
                // index, and so does the row.
                while (--length >= 0) {
                    if (attachments[length] != null) {
                        String s = (attachments[length].getOwner().name.length() > 7) ? (attachments[length].getOwner().name.substring(0, 6) + "…") : attachments[length].getOwner().name;
                        // In an attachment, index holds the amount to send, not the bag stack
                        // size.
                        graphics.drawString(s + " X" + attachments[length].index, 10, 179 + MainMIDlet.lineHeight * (length - cursorRow2), 20);
                    }
                    graphics.drawString(equipmentCategoryNames[length], 232, 179 + MainMIDlet.lineHeight * (length - cursorRow2), 24);
                }
                // The last argument is the focus flag set by handleComposeKey. Only the focused
                // amount field gets 1.
                MainCanvas.drawImageCountWithBar(graphics, 10, 177 + MainMIDlet.lineHeight * (4 - cursorRow2), ResManager.faceImages[23], attachAmounts[0], attachCounts2[0]);
                MainCanvas.drawImageCountWithBar(graphics, 10, 177 + MainMIDlet.lineHeight * (5 - cursorRow2), ResManager.faceImages[23], attachAmounts[1], attachCounts2[1]);
                MainCanvas.drawImageCountWithBar(graphics, 121, 177 + MainMIDlet.lineHeight * (5 - cursorRow2), ResManager.faceImages[20], attachAmounts[2], attachCounts2[2]);
                clipFullScreen(graphics);
            }
        }
    }

    private static void setClipArea(Graphics graphics) {
        graphics.setClip(7, 177, 226, 116);
    }

    /**
     * While the bag picker is up, keys go to it. While the stable is up, keys pick a horse.
     * Otherwise they move the compose cursor, edit amounts, or send.
     */
    private void handleComposeKey(int keyCode) {
        try {
            if (inMailbox) {
                game.player.onSelectKey(keyCode);
                switch (keyCode) {
                    case 256:
                    case 8192:
                        if (game.player.getSelectedItem() == null) {
                            setWaiting(false);
                            return;
                        }
                        // Over-stock is checked before zero, so a zero amount on a valid item
                        // reaches the second message.
                        if (game.inputValue > game.player.getSelectedItem().index) {
                            game.showMessage("您所要邮寄的物品数目少于您包裹中的数量");
                            return;
                        }
                        if (game.inputValue == 0) {
                            game.showMessage("您还没有输入你需要邮寄的数量");
                            return;
                        }
                        if (ShopScreen.isLocked(game.player.getSelectedItem())) {
                            game.showMessage("您选中的物品不能邮寄");
                            return;
                        }
                        final Sprite2 owner = game.player.getSelectedItem().getOwner();
                        // The slot keeps the typed amount and the item's own count. Both are sent.
                        attachments[attachCursor] = new SlotState(owner, game.inputValue, false, game.player.getSelectedItem().count);
                        setWaiting(false);
                        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                        return;
                    case 16384:
                        setWaiting(false);
                        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                        return;
                    default:
                        game.handleInputKey(keyCode);
                        return;
                }
            }
            if (dirty) {
                switch (keyCode) {
                    case 256:
                    case 8192:
                    case 8388608:
                        // debug text left in place; the result is unused
                        new StringBuffer().append("mc.playerCur.getCreature().horses[curHorseIndex].isBand = ").append(game.player.getCreature().horses[horseIndex].bound).toString();
                        // A null stall or horseId -1 counts as empty. Bound horses and the horse
                        // currently ridden cannot be mailed.
                        if (game.player.getCreature().horses[horseIndex] != null && game.player.getCreature().horses[horseIndex].horseId != -1) {
                            if (game.player.getCreature().horses[horseIndex].bound) {
                                game.showMessage("该骑宠已绑定，不能邮寄");
                                return;
                            }
                            if (game.player.getCreature().mountId == game.player.getCreature().horses[horseIndex].horseId) {
                                game.showMessage("该骑宠在骑乘状态，不能邮寄");
                                return;
                            }
                            horseAttached = game.player.getCreature().horses[horseIndex];
                            bodyText = null;
                            bodyText = horseAttached.buildInfoPanel(136, 37, 91, 115);
                            horsePanel = null;
                            horsePanel = createHorseSprite(horseAttached);
                            ((GameFrameCanvas)game).addCommand(((GameFrameCanvas)game).menuCommands[33]);
                            dirty = false;
                            // Puts the horse row (3) on the second visible line, keeping
                            // cursorRow2 == min(attachCursor, 2).
                            cursorRow2 = 2;
                            ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                            return;
                        }
                        game.showMessage("此栏没有骑宠");
                        return;
                    case 16384:
                        // Leaving the stable clears any horse and returns the cursor and scroll to
                        // the top row.
                        clearHorse();
                        dirty = false;
                        cursorRow2 = 0;
                        attachCursor = 0;
                        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 33});
                        return;
                    default:
                        handleKey6(keyCode);
                        return;
                }
            } else {
                switch (keyCode) {
                    case 2:
                        // mailHintTexts is indexed by attachCursor, so it needs an entry for every
                        // row 0 to 6.
                        if (attachCursor > 0) {
                            --attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                        }
                        // Moving up from row 2 or below scrolls back one line. From rows 3 to 6
                        // only the cursor moves.
                        if (attachCursor <= 1 && cursorRow2 > 0) {
                            --cursorRow2;
                            break;
                        }
                        break;
                    case 4:
                        if (attachCursor == 6) {
                            --attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                            break;
                        }
                        break;
                    case 32:
                        if (attachCursor == 5) {
                            ++attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                            break;
                        }
                        break;
                    case 64:
                        // Scrolling happens before the move, so leaving row 0 or row 1 scrolls one
                        // line and the offset stops at 2.
                        if (attachCursor <= 1) {
                            ++cursorRow2;
                        }
                        if (attachCursor < 6) {
                            ++attachCursor;
                            composeText.setText(mailHintTexts[attachCursor]);
                            break;
                        }
                        break;
                    case 256:
                        // Select opens a picker only on rows 0 to 3. Rows 4 to 6 are edited with
                        // digit keys in the default branch.
                        if (attachCursor < 4) {
                            switch (attachCursor) {
                                case 0:
                                    if (game.player.getCreature().inventory.items.size() == 0) {
                                        game.showMessage("您包裹中≮Cf60c27无物品≯C，可通过≮C1fccd7打怪≯C来获得或在≮C1fccd7寄售NPC≯C处购买以及在魂魄NPC处兑换");
                                        return;
                                    }
                                    game.player.setCategory(-3);
                                    setWaiting(true);
                                    break;
                                case 1:
                                    if (game.player.getCreature().inventory.tools.size() == 0) {
                                        game.showMessage("您包裹中无道具");
                                        return;
                                    }
                                    game.player.setCategory(-2);
                                    setWaiting(true);
                                    break;
                                case 2:
                                    if (game.player.getCreature().inventory.skills.size() == 0) {
                                        game.showMessage("您包裹中无技能");
                                        return;
                                    }
                                    game.player.setCategory(-4);
                                    setWaiting(true);
                                    break;
                                case 3:
                                    openStable(2);
                                    dirty = true;
                                    ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24});
                                    break;
                            }
                        }
                        break;
                    case 8192:
                        // Checks run in order: recipient, body, self-address, meeting room,
                        // charged mail without goods, name length. Only the first failing one is
                        // reported.
                        if (inputField3.getString() == null || inputField3.getString().equals("")) {
                            game.showMessage("无收件人");
                            break;
                        }
                        if (bodyField.getString() == null || bodyField.getString().equals("")) {
                            game.showMessage("信件无内容");
                            break;
                        }
                        if (inputField3.getString().equals(game.player.playerName)) {
                            game.showMessage("您不能给自己写信");
                            break;
                        }
                        if (((RiskScene)game.currentScene()).pendingIndex == 5) {
                            game.showMessage("会客室不能发邮件");
                            break;
                        }
                        // A non-zero amount in fields 1 or 2 needs at least one slot or a horse
                        // attached.
                        if ((attachAmounts[1] > 0 || attachAmounts[2] > 0) && attachments[0] == null && attachments[1] == null && attachments[2] == null && horseAttached == null) {
                            game.showMessage("寄出物品为空，不能发收费邮件");
                            break;
                        }
                        if (inputField3.getString().length() > 6) {
                            game.showMessage("名称最多六个字");
                            return;
                        }
                        // Wire order: recipient, body, amount 0, then per slot either 1 followed
                        // by id, amount and count, or a bare 0. Then horse id or 0, then amount 2,
                        // then amount 1. The receiver reads this order exactly.
                        final DataBuffer dataBuffer = new DataBuffer();
                        dataBuffer.output.writeUTF(inputField3.getString());
                        dataBuffer.output.writeUTF(bodyField.getString());
                        dataBuffer.output.writeInt(attachAmounts[0]);
                        int i = 0;
                        while (i < attachments.length) {
                            if (attachments[i] != null) {
                                dataBuffer.output.writeInt(1);
                                dataBuffer.output.writeInt(attachments[i].getOwner().id);
                                dataBuffer.output.writeInt(attachments[i].index);
                                dataBuffer.output.writeInt(attachments[i].count);
                            } else {
                                dataBuffer.output.writeInt(0);
                            }
                            ++i;
                        }
                        if (horseAttached != null) {
                            dataBuffer.output.writeInt(horseAttached.horseId);
                        } else {
                            dataBuffer.output.writeInt(0);
                        }
                        dataBuffer.output.writeInt(attachAmounts[2]);
                        dataBuffer.output.writeInt(attachAmounts[1]);
                        final Command2 command2 = new Command2((byte)19, (byte)1, game.player.playerId, 0, dataBuffer);
                        command2.listener = this;
                        // The attached horse travels with the command, so the reply can be matched
                        // to it.
                        command2.setArgs(new Object[] { horseAttached });
                        ((GameFrameCanvas)game).wapConnection.send(command2);
                        game.setInputVisible(false);
                        break;
                    case 16384:
                        composeForm.showScreen(true);
                        break;
                    default:
                        // Digit keys edit only the focused amount field, at index attachCursor -
                        // 4.
                        if (attachCursor >= 4) {
                            attachAmounts[attachCursor - 4] = MainCanvas.processKeyValue(keyCode, attachAmounts[attachCursor - 4]);
                        }
                        break;
                }
                // The focus flags are rebuilt after every key, marking only the amount field under
                // the cursor.
                if (attachCursor >= 4) {
                    (attachCounts2 = new int[3])[attachCursor - 4] = 1;
                    return;
                }
                attachCounts2 = new int[3];
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions from the buffer writes without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * With a connection manager present, it refreshes in place for the scene's visible flag and
     * detaches its client. Otherwise it sends request 20/1, then 20/2 carrying the player id. A
     * send failure is swallowed, so nothing arrives.
     */
    public final void requestMailList() {
        if (game.connectionManager != null) {
            game.connectionManager.refresh(game.currentScene().visibleFlag);
            if (game.tabs[0].currentVisible != 6) {
                FlyGuide.focusId = game.currentScene().visibleFlag;
            }
            game.connectionManager.client = null;
        } else {
            try {
                final DataBuffer dataBuffer = new DataBuffer();
                final Command2 command2 = new Command2((byte)20, (byte)1, game.player.playerId, 0, dataBuffer);
                command2.listener = this;
                ((GameFrameCanvas)game).wapConnection.send(command2);
                final DataBuffer dataBuffer2 = new DataBuffer();
                dataBuffer2.output.writeInt(game.player.playerId);
                final Command2 command3 = new Command2((byte)20, (byte)2, game.player.playerId, 0, dataBuffer2);
                command3.listener = this;
                ((GameFrameCanvas)game).wapConnection.send(command3);
            } catch (Exception ex) {}
        }
    }

    public final void paintOverlay2(final Graphics graphics) {
        GameFrameCanvas.drawFullBackground(graphics);
        if (game.connectionManager != null) {
            game.connectionManager.paint(graphics);
        }
    }

    /**
     * Requires connectionManager to be set.
     */
    public final boolean isOverlayKeyConsumed(final int n) {
        return game.connectionManager.handleKey(n);
    }

    public final void closeOverlay() {
        if (game.connectionManager != null) {
            game.connectionManager.client = null;
        }
    }

    public final void openHelp() {
        guidePage = 0;
        // View height is rounded down to whole lines. With lineHeight 18: 190 / 18 = 10, giving
        // 180.
        helpText = new RichTextView("游戏帮助\n基本操作\n2或上:向上\n8或下:向下\n4或左:向左\n6或右:向右\n5、左软键或OK键:确定\n左软键:菜单\n右软键:返回\n#键:具有删除输入的数字和文字的功能\n冒险中:\n#键:呼出输入聊天内容窗口\n*键:最大化聊天窗口\n上下键:\n在聊天窗口最大化时滚动聊天窗口\n0键:玩家名称和人物显示开关\nOK键:对周围玩家的操作\n", MainMIDlet.font, 190, 190 / MainMIDlet.lineHeight * MainMIDlet.lineHeight);
        // The backing panel is built once per open and dropped in closeHelp.
        if (helpScroll == null) {
            helpScroll = PixelImage.createSolid(240, screenWidth, 1711276032);
        }
        helpText.setColor(16774102);
        helpText.setOrigin(120, 160);
        helpText.setAlignment(3);
        helpText.alignLines(1);
        ((GameFrameCanvas)game).setMenuCommands(new int[] { 1, 0, 0 });
    }

    public final void closeHelp() {
        helpText = null;
        helpScroll = null;
    }

    public final void paintHelp(final Graphics graphics) {
        GameFrameCanvas.drawFullBackground(graphics);
        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "帮助");
        GameFrameCanvas.drawColoredFrame(graphics, 0, GuildScreen.screenHeight, 240, GuildScreen.screenWidth, 2950917);
        helpText.paint(graphics);
        // Text that fits is paged by the full view height. Longer text advances by the view minus
        // one line, so one line repeats between pages.
        if (helpText.totalHeight <= helpText.viewHeight) {
            GameFrameCanvas.drawProgressCount(graphics, 120, 300, guidePage + 1, helpText.totalHeight / helpText.viewHeight + ((helpText.totalHeight % helpText.viewHeight > 0) ? 1 : 0));
            return;
        }
        // With view 180, line 18 and total 500: 500 / 162 = 3, and 500 % 180 > 0 adds 1, giving 4
        // pages. handleHelpKey must use the same formula.
        GameFrameCanvas.drawProgressCount(graphics, 120, 300, guidePage + 1, helpText.totalHeight / (helpText.viewHeight - MainMIDlet.lineHeight) + ((helpText.totalHeight % helpText.viewHeight > 0) ? 1 : 0));
    }

    public final boolean handleHelpKey(final int n) {
        switch (n) {
            case 4:
                if (!helpText.isAtTop() && guidePage > 0) {
                    --guidePage;
                    helpText.scrollBy(-(helpText.viewHeight - MainMIDlet.lineHeight));
                    break;
                }
                break;
            case 32:
                // The last allowed page index is the page count from paintHelp minus 1.
                if (!helpText.isAtBottom() && guidePage < helpText.totalHeight / (helpText.viewHeight - MainMIDlet.lineHeight) + ((helpText.totalHeight % helpText.viewHeight > 0) ? 1 : 0) - 1) {
                    ++guidePage;
                    helpText.scrollBy(helpText.viewHeight - MainMIDlet.lineHeight);
                    break;
                }
                break;
            case 8192:
                // Only this key closes help. Every other key is consumed.
                return false;
        }
        return true;
    }

    public final void returnToMenu() {
        ((GameFrameCanvas)game).resetState();
        ((GameFrameCanvas)game).loggedIn = false;
        ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24, 35});
    }

    public final void onLeave() {
        ((GameFrameCanvas)game).drawSettings();
    }

    public final boolean handleMenuKey(final int n) {
        switch (n) {
            // Confirm saves the settings and back reloads them, discarding edits. Both release
            // resources first and return false to leave.
            case 8192:
                ((GameFrameCanvas)game).releaseResources();
                GameFrameCanvas.saveSettings();
                this.resume();
                return false;
            case 16384:
                ((GameFrameCanvas)game).releaseResources();
                GameFrameCanvas.loadSettings();
                this.resume();
                return false;
            default:
                ((GameFrameCanvas)game).handleSettingsKey(n);
                return true;
        }
    }

    public final void openContextMenu() {
        // handleContextKey acts on the selection index, so the order here must match its cases 0,
        // 1 and 2.
        contextPanel = new ScrollList(new String[] { "重新选择角色", "更换区", "返回主菜单" });
    }

    public final void paintContextMenu(final Graphics graphics) {
        if (contextPanel != null) {
            contextPanel.paint(graphics);
        }
    }

    public final void closeContextMenu() {
        contextPanel = null;
        contextAction = null;
    }

    public final boolean handleContextKey(final int selected) {
        try {
            if (contextPanel != null) {
                switch (selected) {
                    case 256:
                    case 8192:
                    case 8388608:
                        switch (contextPanel.selected) {
                            // Reselect character: sends 2/44 with the user id and clears the scene
                            // state.
                            case 0: {
                                RiskScene.scale = 2;
                                final DataBuffer dataBuffer = new DataBuffer();
                                dataBuffer.output.writeInt(MainCanvas.userId);
                                final Command2 command2 = new Command2((byte)2, (byte)44, game.player.playerId, 0, dataBuffer);
                                command2.listener = this;
                                ((GameFrameCanvas)game).wapConnection.send(command2);
                                contextPanel = null;
                                RiskScene.clearState();
                                return true;
                            }
                            // Change zone: resets the network, leaves the main state and clears
                            // all screens. It then replays key 1 with pendingAction -3.
                            case 1: {
                                RiskScene.scale = 2;
                                game.resetNetwork();
                                game.exitMainState();
                                ScreenManager.clearAll();
                                contextPanel = null;
                                MainCanvas.inMenu = true;
                                GameFrameCanvas.pendingAction = -3;
                                game.processKey(1);
                                RiskScene.clearState();
                                return true;
                            }
                            // Return to main menu: sends 2/9 marked ready, then resets the
                            // network.
                            case 2: {
                                RiskScene.scale = 2;
                                final Command2 command2 = new Command2((byte)2, (byte)9, game.player.playerId, 0, new DataBuffer());
                                command2.listener = this;
                                command2.ready = true;
                                ((GameFrameCanvas)game).wapConnection.send(command2);
                                game.resetNetwork();
                                RiskScene.clearState();
                                return true;
                            }
                            default:
                                return true;
                        }
                    // Only back returns false. Every other key, including any key while no panel
                    // is open, is consumed.
                    case 16384:
                        return false;
                    default:
                        contextPanel.handleKey(selected);
                        break;
                }
                return true;
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
