package unnamed;

import game.MainMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GuildScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    private int yOffset;
    private boolean team;
    private int[] Guild = new int[6];
    private static final String[] labels;
    public ScrollList menu;
    public SlotState selectedSlot;
    public SlotState targetSlot;
    public boolean active;
    public int value;
    public static ScrollList sharedMenu;
    private final String[] titles;
    private static int counter;
    private static String[] names;
    private static int stage;
    private int index;
    private boolean visible;
    private static CharSprite horsePanel;
    public SlotState currentSlot;
    public RichTextView bodyText;
    private DataGrid listPager;
    private ScrollList subMenu;
    private int currentState;
    private ScrollList menu2;
    private String[] letterActionLabels;
    private boolean inMailList;
    private boolean needsRefresh;
    private MailEntry[] mailEntries;
    private DataGrid mailPager;
    private RichTextView headerText;
    private int mailIndex;
    private ScrollList attachMenu;
    private int mailScroll;
    private int cursorRow;
    private ScrollList actionMenu2;
    private String[] actionLabels3;
    private boolean isReading;
    private PixelImage frameTop;
    private PixelImage frameBottom;
    private LoginForm composeForm;
    TextField inputField3;
    private TextField bodyField;
    private SlotState[] attachments;
    private int attachCursor;
    private int[] attachCounts2;
    private int[] attachAmounts;
    private static final String[] rowLabels;
    private static final String[] slotDescriptions;
    private RichTextView composeText;
    private int blinkCounter;
    public String inputText2;
    private ChoiceGroup choiceGroup;
    private boolean inMailbox;
    private Horse horseAttached;
    private int cursorRow2;
    public int count;
    private String[] options;
    public int[] musicList;
    public Vector[] roundList;
    public int rounds;
    private PixelImage effectPanel;
    public static int posX;
    public static int posY;
    private static int listWidth;
    public static String message;

    /**
     * handleSideMenuState runs before currentState is overwritten, so it still sees the previous
     * mode.
     */
    public final void setMode(int mode) {
        handleSideMenuState();
        currentState = mode;
    switch (mode) {
            case -1:
                openSideMenu();
                break;
            case 0:
                openMailList();
                break;
            case 1:
                   {
                        // The recipient is limited to 6 characters and the body to 60. Both are
                        // created fresh on each entry to compose mode.
                        inputField3 = new TextField("\u6536\u4ef6\u4eba:", inputText2, 6, TextField.ANY);
                        bodyField = new TextField("\u4fe1\u4ef6\u5185\u5bb9", null, 60, TextField.ANY);
                        composeForm = new LoginForm("\u5199\u4fe1\u4ef6");
                        choiceGroup = new ChoiceGroup("\u73a9\u5bb6\u540d\u5b57", Choice.POPUP);
                        // The friend picker is added only when there are friend names. An empty
                        // ChoiceGroup is never appended, and the typed recipient field is always
                        // present.
                        if (MainCanvas.friendNames.size() != 0) {
                            int i = 0;
                            for (; i < MainCanvas.friendNames.size(); i++) {
                                choiceGroup.append(MainCanvas.friendNames.elementAt(i).toString(), null);
                            }
                            composeForm.append(choiceGroup);
                        }
                        composeForm.append(inputField3);
                        composeForm.append(bodyField);
                        composeForm.append("\u6700\u591a\u53d1\u900160\u5b57!");
                        composeForm.setImageChoices(bodyField, HeroView.getChoices(), MainCanvas.optionFlags[0]);
                        composeForm.showScreen(true);
                        composeForm.setItemStateListener(new ChoiceStateListener(this));
                        composeForm.setListener(this);
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24, 33});
                        setWaiting(false);
                        // initSlots resets attachCursor to 0 before composeText reads
                        // slotDescriptions[attachCursor], so that index is always valid here.
                        initSlots();
                        // Panels are created only when absent. clearState and resetUi set them to
                        // null, so they are rebuilt on the next entry.
                        if (effectPanel == null) {
                            effectPanel = PixelImage.create(240, MainMIDlet.lineHeight, 1711276032);
                        }
                        if (frameTop == null) {
                            frameTop = PixelImage.create(232, 140, 1711276032);
                        }
                        if (frameBottom == null) {
                            frameBottom = PixelImage.create(232, MainCanvas.layoutA + (MainMIDlet.lineHeight << 1), 1711276032);
                        }
                        composeText = new RichTextView(slotDescriptions[this.attachCursor], MainMIDlet.font, 86, 110);
                        composeText.setOrigin(133, 37);
                        composeText.setColor(16774102);
                        blinkCounter = cursorRow2 = 0;
                    }
                    break;

            default:
                break;

        }
    }

    /**
     * Draws the screen for currentState: -1 is the side menu, 0 is either the mail list or an
     * opened mail (inMailList), and 1 is compose.
     */
    public final void paintScreen2(Graphics graphics) {
        switch (currentState) {
            case -1:
                menu2.render(graphics);
                break;
            case 0:
                if (inMailList) {
                    GameFrameCanvas.drawFullBackground(graphics);
                    GameFrameCanvas.drawHeaderPanel(graphics, 120, 0, "\u90ae\u4ef6\u5305\u88f9");
                    GameFrameCanvas.drawColoredFrame(graphics, 5, 25, 232, 140, 2950917);
                    GameFrameCanvas.drawColoredFrame(graphics, 5, 167, 232, MainCanvas.layoutA + (MainMIDlet.lineHeight << 1), 2950917);
                    GameFrameCanvas.drawFramedPanel(graphics, 5, 25, 232, 140);
                    setClipArea(graphics);
                    if (effectPanel != null) {
                        // Attachment rows sit at 179 + lineHeight * (row - cursorRow2). Rows 0..2
                        // are item slots, row 3 is the horse, and rows 4 and 5 are the amounts.
                        // With lineHeight 20 and cursorRow2 2, row 5 lands at 219.
                        effectPanel.draw(graphics, 7, 177 + MainMIDlet.lineHeight * (this.attachCursor - cursorRow2) + 2, 20);
                    }
                    if (horseAttached != null && horseAttached.id != -1) {
                        String label = "";
                        // Names longer than 7 characters are cut to their first 6 plus an
                        // ellipsis, so at most 7 characters are drawn. A name of exactly 7
                        // characters is shown whole.
                        if(horseAttached.name.length()>7){
                            label = horseAttached.name.substring(0,6)+"\u2026";
                        }else{
                            label = horseAttached.name;
                        }
                        graphics.setColor(16774102);
                        graphics.drawString(label, 10, 179 + MainMIDlet.lineHeight
                                * (3 - cursorRow2), 20);
                    }
                    graphics.setColor(16774102);
                    // Anchor 24 is TOP|RIGHT, so row labels end at x 232. Anchor 20 (TOP|LEFT) is
                    // used for the left column.
                    graphics.drawString(rowLabels[3], 232, 179 + MainMIDlet.lineHeight
                            * (3 - cursorRow2), 24);
                    // attachCursor 3 is the horse row; 0..2 are item slots.
                    if (attachCursor < 3) {
                        if (effectPanel != null) {
                            effectPanel.draw(graphics, 7, 177 + MainMIDlet.lineHeight * (this.attachCursor - cursorRow2) + 2, 20);
                        }
                        setClipArea(graphics);
                    }
                    int slot = attachments.length;
                    while (--slot >= 0) {
                        if (attachments[slot] != null) {
                           String label = null;
                           if(attachments[slot].getOwner().name.length()>7){
                               label = attachments[slot].getOwner().name.substring(0,6) +"\u2026";
                           }else{
                               label = attachments[slot].getOwner().name;
                           }
                           graphics.setColor(16774102);
                           graphics.drawString(
                                   label + " X" + attachments[slot].count,10, 179 + MainMIDlet.lineHeight * (slot - cursorRow2), 20);
                       }
                       graphics.setColor(16774102);
                       graphics.drawString(rowLabels[slot], 232, 179 + MainMIDlet.lineHeight * (slot - cursorRow2), 24);
                     }
                   MainCanvas.drawImageCount(graphics, 10, 179 + MainMIDlet.lineHeight
                           * (4 - cursorRow2), Images.faceImages[23], attachAmounts[0], attachCounts2[0]);
                     MainCanvas.drawImageCount(graphics, 10, 179 + MainMIDlet.lineHeight
                           * (5 - cursorRow2), Images.faceImages[23], attachAmounts[1], attachCounts2[1]);
                     MainCanvas.drawImageCount(graphics, 126, 179 + MainMIDlet.lineHeight
                           * (5 - cursorRow2), Images.faceImages[20], attachAmounts[2], attachCounts2[2]);
                     drawMailFrame(graphics);
                     graphics.setColor(16774102);
                     if (mailEntries != null) {
                        graphics.drawString("\u53d1\u4ef6\u4eba\uff1a"+mailEntries[mailIndex].title, 120, 25, 17);
                        graphics.drawString("\u65f6\u95f4:"+MainMIDlet.formatTime(mailEntries[mailIndex].timestamp, 0), 120, 25 + MainMIDlet.lineHeight, 17);
                     }
                     if (headerText != null) {
                        headerText.paint(graphics);
                        // The header text is advanced only while no attachment overlay is open, so
                        // it stays still under the overlay.
                        if (!isReading)
                            GameFrameCanvas.updatePanel(headerText);
                    }
                    if(actionMenu2 != null){
                        actionMenu2.render(graphics);
                    }
                    if (isReading) {
                        GameFrameCanvas.drawImagePanel(graphics,
                                30,
                                50,
                                180,
                                220,
                                ResManager.uiImages[4], "11");
                        // Cases 0..2 are reached only after the key handler has checked that the
                        // slot is occupied, so the slot is not null here.
                        switch (attachCursor) {
                            case 0:
                            case 1:
                            case 2:
                                GameFrameCanvas.drawMaskedImage(graphics, 90, 70, 60, 60, "1111",ResManager.uiImages[18]);
                                attachments[this.attachCursor].getOwner().drawInfo(graphics, 35, 130, 170, 140);
                                attachments[this.attachCursor].getOwner().draw(graphics, 120, 120);
                                break;
                            case 3:
                                if (bodyText != null) {
                                    bodyText.paint(graphics);
                                    GameFrameCanvas.updatePanel(bodyText);
                                }
                                if (horsePanel != null) {
                                    horsePanel.state = (horseAttached.type == 0 ? (byte) 0 : (byte) 1);
                                    horsePanel.render(graphics, 120, 120);
                                    horsePanel.tick(false);
                                }
                                break;
                        }
                    }
                } else {
                    if (mailPager != null || inMailList) {
                        GameFrameCanvas.drawTitleFrame(graphics);
                        GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "\u90ae\u4ef6\u5217\u8868");
                    }
                    if (mailPager != null) {
                        // mailIndex is recomputed here on every paint from the pager position
                        // (cursor + page * pageSize; for example, page 2 with pageSize 7 and
                        // cursor 3 gives 17). The key handlers index mailEntries with it, so they
                        // act on whatever row was last painted.
                        mailIndex = mailPager.cursor + mailPager.page * mailPager.pageSize;
                        graphics.setColor(2950917);
                        // The highlight row is mailIndex % 7, so it lines up only if the pager
                        // shows seven rows per page. With lineHeight 20 and mailIndex 17 this
                        // gives 60 + 20 * 3 = 120, and the fill below then adds 5 to get 125.
                        int rowY = 60 + MainMIDlet.lineHeight * (this.mailIndex % 7);
                        graphics.fillRect(10, rowY += 5, listWidth - 10, MainMIDlet.lineHeight);
                        graphics.drawImage(ResManager.uiImages[27], 12, rowY + (MainMIDlet.lineHeight >> 1), 6);
                        mailPager.paint(graphics);
                        GameFrameCanvas.drawProgressCount(graphics,
                                120, 290 - MainMIDlet.lineHeight,
                                mailPager.page + 1, mailPager.pageCount);
                        if (attachMenu != null)
                            attachMenu.render(graphics);
                    }
                }
            break;
            case 1:
                paintCompose(graphics);
                break;

		}
    }

    /**
     * Returns false only for key 16384 on the side menu, leaving that key to the caller. Every
     * other key counts as consumed.
     */
    public final boolean handleKey7(int i) {
        // writeInt can throw a checked exception. Catching Throwable and throwing rethrow's result
        // keeps the method free of a throws clause.
        try {
        switch (currentState) {
            case -1:
                switch (i) {
                    case 256:
                    case 8192:
                    case 8388608:
                        switch (menu2.selected) {
                            case 0:
                                this.setMode(0);
                                break;
                            case 1:
                                this.setMode(1);
                                break;
                            case 2:
                            {
                                InfoCard dialog;
                                (dialog = new InfoCard("\u5220\u9664\u90ae\u7bb1\u4e2d\u6240\u6709\u65e0\u5305\u88f9\u90ae\u4ef6,\u53ef\u8282\u7701\u60a8\u7684\u90ae\u7bb1\u7a7a\u95f4!")).setAction(1, ScreenManager.create(false, 19, 11, null));
                                dialog.setCommand(24, "!back");
                                dialog.setProperty("listener", this);
                                MainCanvas.showAlert(dialog);
                            }
                                break;
                            case 3:
                            {
                                InfoCard dialog;
                                (dialog = new InfoCard("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u6240\u6709\u90ae\u4ef6!")).setAction(1, ScreenManager.create(false, 19, 7, null));
                                dialog.setCommand(24, "!back");
                                dialog.setProperty("listener", this);
                                MainCanvas.showAlert(dialog);
                            }
                                break;
                        }
                        break;
                    case 16384:
                        return false;
                    default:
                        menu2.handleKey(i);
                        break;
                }
                break;
            case 0:
                // The menu sees every key first, so selected already reflects this key press when
                // the three action codes are handled.
                if (attachMenu != null) {
                    attachMenu.handleKey(i);
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            DataBuffer buffer = new DataBuffer();
                            buffer.output.writeInt(mailEntries[mailIndex].recordId);
                            Command2 packet = null;
                            if (mailEntries[mailIndex].hasPrize != 0) {
                                // With a parcel, the menu holds all three letterActionLabels, so
                                // selections 0, 1 and 2 map to actions 5 then 3, 8, and 4.
                                // Selection 0 sends two packets built on the same buffer, and both
                                // use this as listener.
                                switch (attachMenu.selected) {
                                    case 0:
                                        Command2 takePacket;
                                        (takePacket = new Command2((byte) 19, (byte) 5, game.player.id, 0, buffer)).listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(takePacket);
                                        packet = new Command2((byte) 19, (byte) 3, game.player.id, 0, buffer);
                                        break;
                                    case 1:
                                        packet = new Command2((byte) 19, (byte) 8, game.player.id, 0, buffer);
                                        break;
                                    case 2:
                                        packet = new Command2((byte) 19, (byte) 4, game.player.id, 0, buffer);
                                        break;
                                }
                            } else {
                                // Without a parcel, the menu was built from letterActionLabels[0]
                                // and [2] only. Selection 1 therefore means the third label and
                                // maps to action 4, not 8.
                                switch (attachMenu.selected) {
                                    case 0:
                                        packet = new Command2((byte) 19, (byte) 3, game.player.id, 0, buffer);
                                        break;
                                    case 1:
                                        packet = new Command2((byte) 19, (byte) 4, game.player.id, 0, buffer);
                                        break;
                                }
                            }
                            // packet is assigned only in the branches above, so any new menu entry
                            // needs its own case here.
                            packet.listener = this;
                            ((GameFrameCanvas) game).wapConnection.send(packet);
                            break;
                        case 16384:
                            attachMenu = null;
                            break;
                    }
                } else if (actionMenu2 != null) {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // Rows are matched by label text rather than by index, because the
                            // menu may hold only actionLabels3[1]. In that case index 0 is the
                            // reply entry, not the first action.
                            if (actionMenu2.rows[actionMenu2.selected][0].equals(actionLabels3[0])) {
                                // If either amount is above zero, action 6 is sent only after the
                                // confirmation dialog, which carries the recordId in its
                                // ActionLog. Otherwise it is sent at once, and only when the mail
                                // has a parcel.
                                if (attachAmounts[2] > 0 || attachAmounts[1] > 0) {
                                   String prompt = "需要支付";
                                   if (attachAmounts[2] > 0) {
                                      prompt += "金条:" + attachAmounts[2] + ",";
                                   }
                                   if (attachAmounts[1] > 0) {
                                      prompt += "金币:" + attachAmounts[1];
                                   }
                                   InfoCard dialog;
                                   (dialog = new InfoCard(prompt)).setAction(4,ScreenManager.create(true, 19, 6,
                                          new Object[]{new Integer(mailEntries[mailIndex].recordId)}));
                                   dialog.setCommand(25, "!back");
                                   dialog.setProperty("listener", this);
                                   MainCanvas.showAlert(dialog);
                                } else {
                                    if (mailEntries[mailIndex].hasPrize != 0) {
                                        DataBuffer buffer = new DataBuffer();
                                        buffer.output.writeInt(mailEntries[mailIndex].recordId);
                                        Command2 packet;
                                        (packet = new Command2((byte) 19, (byte) 6, game.player.id, 0, buffer)).listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(packet);
                                    } else {
                                        game.showMessage("邮件包裹不存在");
                                    }
                                }
                            } else if (actionMenu2.rows[actionMenu2.selected][0].equals(actionLabels3[1])) {
                                // inputText2 must be set before setMode(1), because the recipient
                                // TextField is created from it there.
                                inputText2 = mailEntries[mailIndex].title;
                                setMode(1);
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{3,
                                            24, 31});
                            } else if (actionMenu2.rows[actionMenu2.selected][0].equals(actionLabels3[2])) {
                                DataBuffer buffer = new DataBuffer();
                                buffer.output.writeInt(mailEntries[mailIndex].recordId);
                                Command2 packet;
                                (packet = new Command2((byte) 19, (byte) 8, game.player.id, 0, buffer)).listener = this;
                                ((GameFrameCanvas) game).wapConnection.send(packet);
                                this.setMode(-1);
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{3,
                                            24, 31});
                            }
                            actionMenu2 = null;
                            break;
                        case 16384:
                            actionMenu2 = null;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24,
                                        31});
                            break;
                        default:
                            actionMenu2.handleKey(i);
                            break;
                    }
                } else if (isReading) {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 16384:
                        case 8388608:
                            isReading = false;
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24,31});
                            break;
                    }
                } else if (inMailList) {
                    switch (i) {
                        // Moving up scrolls the view back before moving the cursor. Moving down
                        // moves the cursor (0..3) before scrolling (cursorRow2 0..2).
                        case 2:
                            if (cursorRow2 > 0) {
                                cursorRow2--;
                            } else if (this.attachCursor > 0) {
                                this.attachCursor--;
                            }
                            break;
                        case 64:
                            if (this.attachCursor < 3) {
                                this.attachCursor++;
                            } else if (cursorRow2 < 2) {
                                cursorRow2++;
                            }
                            break;
                        case 256:
                        case 8388608:
                            // An overlay opens only for an occupied item slot or for the horse row
                            // when a horse is attached. Empty rows ignore the key.
                            if ((this.attachCursor < 3
                                    && attachments[this.attachCursor] != null)
                                    || (this.attachCursor == 3 && horseAttached != null)) {
                                isReading = true;
                                ((GameFrameCanvas) game).setMenuCommands(new int[]{1,
                                            24});
                            }
                            break;
                        case 8192:
                            if (mailEntries[mailIndex].hasPrize != 0) {
                                actionMenu2 = new ScrollList(actionLabels3);
                            } else {
                                actionMenu2 = new ScrollList(
                                        new String[]{
                                            actionLabels3[1]});
                            }
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
                            break;
                        case 16384:
                            needsRefresh = false;
                            openMailList();
                            ((GameFrameCanvas) game).setMenuCommands(new int[]{1, 24});
                            break;
                    }
                } else {
                    switch (i) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // An empty or not-yet-loaded list ignores the action keys.
                            if (mailEntries == null
                                    || mailEntries.length == 0) {
                                break;
                            }
                            // Mails without a parcel get a two-entry menu. See the index mapping
                            // in the attachMenu branch above.
                            if (mailEntries[mailIndex].hasPrize == 0) {
                                attachMenu = new ScrollList(
                                        new String[]{letterActionLabels[0],
                                            letterActionLabels[2]});
                            } else {
                                attachMenu = new ScrollList(letterActionLabels);
                            }
                            break;
                        case 16384:
                            setMode(-1);
                            break;
                        default:
                            {
                                // page navigation of the mail list
                                DataGrid list = mailPager;
                                switch (i) {
                                    case 2:
                                    case 1048576:
                                        // At the top of a page that is not the first, this steps
                                        // to the previous page. The cursor is set to pageSize and
                                        // then decremented below, landing on the last row.
                                        if (list.cursor == 0 && list.page > 0) {
                                            list.page--;
                                            list.cursor = list.pageSize;
                                        }
                                        list.cursor -= list.cursor > 0 ? 1 : 0;
                                        break;
                                    case 4:
                                    case 4194304:
                                        list.cursor = 0;
                                        list.page -= list.page > 0 ? 1 : 0;
                                        break;
                                    case 32:
                                    case 16777216:
                                        list.cursor = 0;
                                        // Page jumps reset the cursor to 0 and clamp the page to
                                        // 0..pageCount - 1.
                                        list.page += list.page < list.pageCount - 1 ? 1 : 0;
                                        break;
                                    case 64:
                                    case 67108864:
                                        if (list.cursor == list.pageSize - 1 && list.page < list.pageCount - 1) {
                                            list.cursor = 0;
                                            list.page++;
                                            break;
                                        }
                                        // The cursor stops at the last existing item. For example,
                                        // with 17 items, pageSize 7 and page 2, the highest cursor
                                        // is 17 - 14 - 1 = 2.
                                        list.cursor += list.cursor < list.items.length - list.pageSize * list.page - 1 ? 1 : 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                    }
                }
                break;
            case 1:
                handleComposeKey(i);
                break;

        }
        return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Requests the mail list (19/2) with an empty body, and the reply goes to this. The current
     * non-zero page is kept in mailScroll first, because clearState drops the pager.
     */
    private void openMailList() {
        if (mailPager != null && mailPager.page != 0) {
            mailScroll = mailPager.page;
            new StringBuffer().append("旧 index = ").append(mailScroll).toString();
        }
        clearState();
        cursorRow = 0;
        // false selects the list view. The opened-mail view is shown only when inMailList is true.
        inMailList = false;
        Command2 packet;
        (packet = new Command2((byte) 19, (byte) 2, game.player.id, 0, new DataBuffer())).listener = this;
        ((GameFrameCanvas) game).wapConnection.send(packet);
        ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24});
        if (effectPanel == null) {
            effectPanel = PixelImage.create(240, MainMIDlet.lineHeight, 1711276032);
        }
    }

    /**
     * Drops everything tied to one loaded mail list or opened mail, so the next server reply
     * rebuilds it.
     */
    private void clearState() {
        headerText = null;
        mailEntries = null;
        mailPager = null;
        horseAttached = null;
        horsePanel = null;
        bodyText = null;
        effectPanel = null;
    }

    /**
     * Three attachment slots, each with a parallel count and amount. attachCursor starts on slot
     * 0.
     */
    private void initSlots() {
        attachments = new SlotState[3];
        attachCursor = 0;
        attachCounts2 = new int[3];
        attachAmounts = new int[3];
    }

    /**
     * Leaves compose mode by dropping the form and the attachment view state, and by clearing the
     * game's waiting flag.
     */
    private void resetUi() {
        composeForm = null;
        choiceGroup = null;
        composeText = null;
        game.setWaiting(false);
        horseAttached = null;
        horsePanel = null;
        bodyText = null;
        cursorRow2 = 0;
        effectPanel = null;
    }

    /**
     * Stores the flag in inMailbox and always clears the game's input buffer, whatever the value.
     */
    private void setWaiting(boolean bool) {
        inMailbox = bool;
        game.resetInputBuffer();
    }
}
