package unnamed;

import game.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Hosts several sub-screens: a collapsible entry list (handleList2Key/paintList2), a state-driven
 * invite and invitee-list screen (setScreenState/paintScreen3/handleScreen3Key) and a link row
 * menu.
 */
public final class GuildScreen implements Command3, Scene
{
    private MainCanvas game = MainMIDlet.canvas;
    private static GuildScreen instance;
    private static final String[] labels;
    private ScrollList popupMenu;
    private int paddingY;
    private int lastIndex = 3;
    private final int rowHeight = MainMIDlet.lineHeight;
    public ScrollList menu;
    private int menuIndex;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public boolean active2;
    public int selectedIndex;
    private static boolean bagWarningShown;
    public static ScrollList sharedMenu;
    private final String[] buttonLabels;
    public SlotState currentItem;
    public RichTextView bodyText;
    private int friendActionIndex;
    private static int flyIndex;
    private ScrollList confirmMenu2;
    private int helpIndex;
    TextField inputField3;
    private int blinkCounter;
    public String inputText2;
    public int count;
    private String[] optionTexts;
    private String[] menuLabels;
    public int[] rowHeights;
    private PixelImage effectPanel;
    public static int screenWidth;
    private static int listX;
    private static int listY;
    private static int entryWidth;
    private static int listHeight;
    private boolean dialogShown;
    private InfoCard dialog3;
    private int cursorRow4;
    private int itemScroll;
    private String[][] entryRows;
    private RichTextView[] entryBlocks;
    private int currentEntryId;
    private Vector navHistory;
    private Hashtable effectTable;
    private Hashtable historyRows;
    private Hashtable historyCursors;
    private int effectCount;
    private String[] ratingLabels;
    private String[] contactMenuLabels;
    private ScrollList ratingMenu;
    private ScrollList friendMenu2;
    private int screenState;
    private DataGrid detailTable;
    private DataGrid inviteTarget;
    private PixelImage phoneSprite;
    private PixelImage messageSprite;
    private int inputField;
    private LoginForm editForm;
    private TextField inputField2;
    private RichTextView inputTarget;
    private String inviteTitle;
    private String inputText;
    private String inviteUrl;
    private String inputPrefix;
    private String phoneNumber;
    private int margin;
    private int listWidth2;
    private int contentWidth;
    private int listHeight2;
    private int boxHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int labelX;
    private int labelY;
    private String[][] linkData;
    private ScrollList linkMenu;
    public static String statusText;

    /**
     * 处理宝典列表的按键；提示框显示时按键交给提示框处理
     * @param eventCode 按键码
     * @return 按键是否被处理
     */
    public final boolean handleList2Key(final int eventCode)
    {
        // While the confirm dialog is open, every key is consumed here and true is returned. 256
        // and 8192 do nothing, so only 16384 closes the dialog and restores the list soft keys.
        if (dialogShown && dialog3 != null)
        {
            switch (eventCode)
            {
                case 256: // '\u0100'
                case 8192: // '\u2000'
                {
                    break;
                }
                case 16384:
                {
                    dialogShown = false;
                    dialog3 = null;
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        1, 24, 0
                    });
                    break;
                }
                default:
                {
                    dialog3.handleKey(eventCode);
                    break;
                }
            }
            return true;
        }
        RichTextView entryBlock;
        switch (eventCode)
        {
            // Code 2 moves the cursor toward row 0. From row 0 it wraps to the last row and sets
            // itemScroll so the last rows fill listHeight.
            case 2: // '\002'
            {
                entryBlock = this.entryBlocks[cursorRow4];
                if (cursorRow4 == 0)
                {
                    cursorRow4 = entryBlocks.length - 1;
                    itemScroll = entryBlocks.length - 1;
                    // Every row is counted with the height of the block that was under the cursor.
                    // Example: viewHeight 20, listHeight 100, 10 rows gives four decrements, so
                    // itemScroll is 5 and rows 5..9 show. k stops the scroll from going below row
                    // 0.
                    int l = entryBlock.viewHeight;
                    int k = cursorRow4 - 1;
                    for (; (l += entryBlock.viewHeight) <= listHeight && k >= 0; k--)
                        itemScroll--;

                } else
                {
                    cursorRow4--;
                    // Scrolls only when the row being left sits at or above the list top. originY
                    // is set by paintList2, so it reflects the last painted frame.
                    if (entryBlock.originY <= listY)
                        itemScroll--;
                }
                break;
            }
            case 64: // '@'
            {
                entryBlock = this.entryBlocks[cursorRow4];
                // Code 64 moves the cursor forward. From the last row it wraps to row 0 and resets
                // the scroll.
                if (cursorRow4 == this.entryBlocks.length - 1)
                {
                    cursorRow4 = 0;
                    itemScroll = 0;
                } else
                {
                    cursorRow4++;
                    // Scrolls once the row being left reaches within one line height of the list
                    // bottom.
                    if (entryBlock.originY + entryBlock.viewHeight >= listY + listHeight - MainMIDlet.lineHeight)
                    {
                        int k1 = entryBlock.viewHeight;
                        for (itemScroll++; k1 < entryBlock.viewHeight; itemScroll++)
                            k1 += entryBlock.viewHeight;

                    }
                }
                break;
            }
            case 256: // '\u0100'
            case 8192: // '\u2000'
            {
                // On an empty list the key is returned unhandled.
                if (entryRows.length == 0)
                    return false;
                // Column 3 "1" marks an entry that can expand. Column 4 non-empty marks it as
                // expanded. Column 2 non-empty holds text shown in a dialog instead of sending a
                // request. Column 0 is the entry id.
                if (entryRows[cursorRow4][3].equals("1"))
                {
                    currentEntryId = Integer.parseInt(entryRows[cursorRow4][0]);
                    if (!this.entryRows[cursorRow4][4].equals(""))
                    {
                        // 收起已展开的子项
                        final String aPlayerInfoDataGroup2[][] = new String[entryRows.length][6];
                        int dd = countEffects(effectTable, entryRows[cursorRow4][0]);
                        for (int s = 0; s < entryRows.length; s++)
                            if (s > cursorRow4 && s > cursorRow4 && s < cursorRow4 + dd + 1)
                                aPlayerInfoDataGroup2[s] = null;
                            else
                                aPlayerInfoDataGroup2[s] = entryRows[s];

                        final String aPlayerInfoDataGroup3[][] = new String[entryRows.length - dd][6];
                        for (int t = 0; t < aPlayerInfoDataGroup3.length; t++)
                            if (t <= cursorRow4)
                                aPlayerInfoDataGroup3[t] = aPlayerInfoDataGroup2[t];
                            else
                                aPlayerInfoDataGroup3[t] = aPlayerInfoDataGroup2[t + dd];

                        // Clearing column 4 makes the next press on this entry expand it again
                        // rather than collapse it.
                        aPlayerInfoDataGroup3[cursorRow4][4] = "";
                        entryRows = aPlayerInfoDataGroup3;
                        // entryBlocks is rebuilt so it stays parallel to entryRows; both are
                        // indexed by the same row number.
                        entryBlocks = buildEntries(entryRows);
                        break;
                    }
                    if (entryRows[cursorRow4][2].equals(""))
                    {
                        // Expandable entries are requested with type 1, leaves with type 0 and the
                        // back step with type 3.
                        requestEntry(Integer.parseInt(entryRows[cursorRow4][0]), 1);
                        break;
                    }
                    showConfirmDialog(entryRows[cursorRow4][2]);
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        0, 24
                    });
                    // Setting dialogShown sends the following keys to the dialog branch above.
                    dialogShown = true;
                    break;
                }
                if (entryRows[cursorRow4][2].equals(""))
                {
                    currentEntryId = Integer.parseInt(entryRows[cursorRow4][0]);
                    requestEntry(Integer.parseInt(entryRows[cursorRow4][0]), 0);
                    break;
                }
                showConfirmDialog(entryRows[cursorRow4][2]);
                ((GameFrameCanvas) game).setSoftKeys(new int[] {
                    0, 24
                });
                dialogShown = true;
                break;
            }
            case 16384:
            {
                // With currentEntryId 0 the back key is returned unhandled.
                if (currentEntryId == 0)
                    return false;
                // lastElement needs navHistory to hold at least one element.
                if (navHistory != null && navHistory.lastElement() != null)
                {
                    boolean flag = false;
                    // If any row's column 4 equals its own id, back asks the server for that row's
                    // column 5 entry and leaves the local history untouched.
                    for (int i2 = 0; i2 < entryRows.length; i2++)
                    {
                        if (entryRows[i2][4].equals("") || !entryRows[i2][4].equals(entryRows[i2][0]))
                            continue;
                        requestEntry(Integer.parseInt(entryRows[i2][5]), 3);
                        flag = true;
                        break;
                    }

                    if (flag)
                        break;
                    // 回到上一层的列表和光标位置
                    effectCount--;
                    final String aPlayerInfoDataGroup1[][] = (String[][])historyRows.get(new Integer(effectCount));
                    final int ai[] = (int[])historyCursors.get(new Integer(effectCount));
                    if (aPlayerInfoDataGroup1 == null)
                        return false;
                    // At least one element is kept in navHistory because the next step reads its
                    // last element.
                    if (navHistory.size() > 1)
                    {
                        final Integer integer = (Integer)navHistory.elementAt(navHistory.size() - 1);
                        navHistory.removeElementAt(navHistory.size() - 1);
                        effectTable.remove(integer);
                    }
                    currentEntryId = Integer.parseInt(navHistory.lastElement().toString());
                    entryBlocks = buildEntries(aPlayerInfoDataGroup1);
                    entryRows = aPlayerInfoDataGroup1;
                    // Snapshot slot 0 is the cursor row, slot 1 is the scroll offset.
                    cursorRow4 = ai[0];
                    itemScroll = ai[1];
                } else
                {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * 清除数据缓存
     */
    public final void clearCaches()
    {
        // handleList2Key indexes entryBlocks without a null check, so list data must be set again
        // before keys reach it after this.
        if (effectTable != null)
        {
            effectTable.clear();
            effectTable = null;
        }
        if (historyCursors != null)
        {
            historyCursors.clear();
            historyCursors = null;
        }
        if (historyRows != null)
        {
            historyRows.clear();
            historyRows = null;
        }
        entryBlocks = null;
        dialogShown = false;
        navHistory = null;
        dialog3 = null;
    }

    /**
     * 绘制宝典列表，提示框显示时只绘制提示框
     * @param g 图形对象
     */
    public final void paintList2(final Graphics g)
    {   try
        {
            GameFrameCanvas.drawTitleFrame(g);
            if (MainMIDlet.channel.startsWith("027"))
                GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u98CE\u4E91\u5B9D\u5178");
            else
                GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u5929\u57DF\u5B9D\u5178");
            // The list is drawn only when no dialog is up. The return below skips the dialog
            // painting.
            if (!dialogShown && dialog3 == null)
            {
                int drawY = listY;
                // The clip keeps rows inside the list area. It is reset to the full 240x320 screen
                // once the rows are drawn.
                g.clipRect(listX - 3, listY - 3, entryWidth, listHeight);
                if (entryRows != null && entryBlocks != null)
                {
                    for (int k = itemScroll; k < entryRows.length; k++)
                    {
                        // Guards against entryRows and entryBlocks differing in length.
                        if (k < entryRows.length && k < entryBlocks.length && entryRows[k][1] != null && entryBlocks[k] != null)
                        {
                            final RichTextView block = entryBlocks[k];
                            if (k < itemScroll)
                                block.setOrigin(listX, drawY - block.viewHeight);
                            else if (drawY > listHeight + listY)
                            {
                                block.setOrigin(listX, drawY);
                                drawY += block.viewHeight;
                            } else
                            {
                                // The cursor row is highlighted across the full 240-pixel width.
                                if (k == cursorRow4)
                                {
                                    g.setColor(0x2d0705);
                                    g.fillRect(listX, drawY, 240, block.viewHeight);
                                }
                                block.setOrigin(listX, drawY);
                                block.paint(g);
                                drawY += block.viewHeight;
                            }
                        }
                    }

                }
                g.setClip(0, 0, 240, 320);
                return;
            }
            if (dialogShown && dialog3 != null)
                dialog3.paint(g, 0x2d0705);
        } catch (final Exception ignored) {}
    }

    /**
     * If building or sending the request throws, it is dropped without notice.
     */
    private void requestEntry(final int entryId, final int entryType)
    {
        try
        {
            final DataBuffer dos=new DataBuffer();
            dos.output.writeInt(entryId);
            final Command2 cmdDataGroup=new Command2((byte)2,(byte)43,game.player.playerId,0,dos);
            cmdDataGroup.setArgs(new Object[]{new Integer(entryType)});
            cmdDataGroup.owner=this;
            ((GameFrameCanvas) game).wapConnection.send(cmdDataGroup);
        }catch(final Exception e){;}
    }

    /**
     * Builds the top menu from ratingLabels and shows it as state -1.
     */
    public final void initRatingMenu()
    {
        friendMenu2 = new ScrollList(ratingLabels);
        setScreenState(-1);
    }

    /**
     * Asking for state 0 with no cached server list only sends the list request. screenState is
     * left unchanged, so the caller must set state 0 again later.
     */
    public final void setScreenState(final int screenState)
    {
        // 尚无区服列表时先向服务器请求
        if (screenState == 0 && ResManager.handler.get(ResManager.serverListKey, "").equals(""))
            try
            {
                final DataBuffer dos=new DataBuffer();
                dos.output.writeUTF(MainMIDlet.channel);
                final Command2 recPacket=new Command2((byte)1,(byte)51,game.player.playerId,0,dos);
                recPacket.owner=this;
                ((GameFrameCanvas) game).mainConnection.send(recPacket);
            }catch(final Exception e){;}
        else
        {
            this.screenState = screenState;
            switch (this.screenState)
            {
                case -1:
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        1, 24, 0
                    });
                    break;

                case 0: // '\0'
                    // The highlight sprites are built once and reused. Leaving state 0 nulls them
                    // so they are rebuilt.
                    if (phoneSprite == null)
                        phoneSprite = PixelImage.createSolid(240 - (buttonWidth << 1), boxHeight, 0x66ff0000);
                    if (messageSprite == null)
                        messageSprite = PixelImage.createSolid(240 - (buttonHeight << 1), listWidth2, 0x66ff0000);
                        int areaId = 1;
                        // 每项为 "区号,区名"，各项以 | 分隔
                        final String sdkStrings[] = MainMIDlet.split(ResManager.handler.get(ResManager.serverListKey, ""), "|");
                        String areaName = "";
                        for (int k = 0, l = sdkStrings.length; k < l; k++)
                        {
                            areaName = sdkStrings[k].substring(0, sdkStrings[k].indexOf(","));
                            if (areaName.equals(MainCanvas.serverId))
                            {
                                new StringBuffer().append("area_clip[i]=").append(sdkStrings[k]).toString();
                                areaId = Integer.parseInt(sdkStrings[k].substring(0, sdkStrings[k].indexOf(",")));
                                areaName = sdkStrings[k].substring(sdkStrings[k].indexOf(",", 0) + 1, sdkStrings[k].length());
                                break;
                            }
                        }

                        new StringBuffer().append("areaTemp==").append(areaName).append(",areaID = ").append(areaId).toString();
                        inputText = "进行游戏，精美的游戏画面，颠倒离奇的剧情，拉风的骑宠，深深吸引着我，赶快加入与我共同战斗吧！";
                        if (MainMIDlet.channel.startsWith("027"))
                            inputPrefix = new StringBuffer().append("我正在《风云OnLine》的").append(areaName).toString();
                        else
                            inputPrefix = new StringBuffer().append(inviteTitle).append(areaName).toString();
                        inputTarget = new RichTextView(new StringBuffer().append(inputPrefix).append(inputText).toString(), MainMIDlet.font, 180, listWidth2 - 20);
                        inputTarget.setColor(0xfff3d6);
                        // Places the message text inside its input box.
                        inputTarget.setOrigin(buttonHeight + 10, listHeight2 + 15);
                        // Resets the auto-scroll counter, empties the phone number and puts focus
                        // on field 0.
                        blinkCounter = 0;
                        phoneNumber = "";
                        inputField = 0;
                        inviteUrl = new StringBuffer().append("http://promo.example/tj.jsp?RID=").append(MainCanvas.roleId).append("&AID=").append(areaId).append("&cnl=").append(MainMIDlet.channel).toString();
                        new StringBuffer().append("推荐地址:").append(inviteUrl).toString();
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        3, 24, 31
                    });
                    break;

                case 1: // '\001'
                    // Page number and page count both start at 1 before the first page is
                    // requested.
                    friendActionIndex =1;
                    flyIndex =1;
                    requestPage(0);
                    ((GameFrameCanvas) game).setSoftKeys(new int[] {
                        3, 24, 0
                    });
                    break;
            }
        }
    }

    /**
     * Sends the start offset followed by a page size of 8. Page 3 is requested with offset 16.
     */
    private void requestPage(final int pageId)
    {try{
        final DataBuffer dos=new DataBuffer();
        dos.output.writeInt(pageId);
        dos.output.writeInt(8);
        final Message cmdDataGroup=new Command2((byte)2,(byte)48,game.player.playerId,0,dos);
        cmdDataGroup.owner=this;
        ((GameFrameCanvas) game).wapConnection.send(cmdDataGroup);
    }catch(final Exception e){;}
    }

    public final void clearFriendViews()
    {
        friendMenu2 = null;
        inviteTarget = null;
        detailTable = null;
        effectPanel = null;
        phoneSprite = null;
        messageSprite = null;
    }

    public final void paintScreen3(final Graphics g)
    {
        PixelImage pixelImage;
        int k;
        switch (screenState)
        {
            case -1:
                if (friendMenu2 != null)
                {
                    friendMenu2.paint(g);
                }
                break;
            case 0: // '\0'
                GameFrameCanvas.drawFullBackground(g);
                MainMIDlet.drawString(g, "好友号码(按中键进通讯录)", margin, labelX, 20, 0, 0xfff3d6);
                MainMIDlet.drawString(g, "消息内容(按中键可修改)", margin, labelY, 20, 0, 0xfff3d6);
                switch (inputField)
                {
                    case 0: // '\0'
                        if (phoneSprite != null)
                            phoneSprite.drawAligned(g, buttonWidth, contentWidth, 20);
                        break;

                    case 1: // '\001'
                        if (messageSprite != null)
                            messageSprite.drawAligned(g, buttonHeight, listHeight2, 20);
                        break;
                }
                // 闪烁的输入光标
                if ((MainMIDlet.frameCount >> 1 & 1) == 1)
                    MainMIDlet.drawString(g, "|", buttonWidth + 5 + MainMIDlet.font.stringWidth(phoneNumber) + 1, contentWidth + 5, 20, 0, 0xfff3d6);
                MainMIDlet.drawString(g, phoneNumber, buttonWidth + 5, contentWidth + 5, 20, 0, 0xfff3d6);
                GameFrameCanvas.drawBorderedBox(g, buttonWidth, contentWidth, 240 - (buttonWidth << 1), boxHeight, MainCanvas.borderColor, -1);
                if (inputTarget != null)
                {
                    inputTarget.paint(g);
                    // After 20 frames the text scrolls 2 per frame. On reaching the bottom the
                    // counter restarts, which gives a pause. At count 19, text already at the
                    // bottom jumps back to the top.
                    blinkCounter += 1;
                    if (blinkCounter == 19 && inputTarget.isAtBottom())
                    {
                        blinkCounter = 0;
                        inputTarget.scrollY = 0;
                    }
                    if (blinkCounter >= 20)
                    {
                        inputTarget.scrollBy(2);
                        if (inputTarget.isAtBottom())
                            blinkCounter = 0;
                    }
                }
                break;

            case 1: // '\001'
                GameFrameCanvas.drawTitleFrame(g);
                GameFrameCanvas.drawHeaderPanel(g, 120, 3, "受邀人员");
                if (detailTable != null)
                {
                    if (effectPanel == null)
                    {
                        pixelImage = PixelImage.createSolid(240, detailTable.rowHeight, 0x66000000);
                        effectPanel = pixelImage;
                    }
                    // Highlight row y is 60 + (cursor mod 8) * rowHeight + 7, because a page holds
                    // 8 rows. Example: cursor 10, rowHeight 20 gives y 107; the icon sits 5
                    // higher, at 102.
                    k = 60 + detailTable.cursor % 8 * detailTable.rowHeight;
                    k += 7;
                    effectPanel.drawAligned(g, 0, k, 20);
                    k -= 5;
                    g.drawImage(ResManager.uiImages[27], 0, k, 20);
                    detailTable.paintGrid(g, 15, 65, true);
                    GameFrameCanvas.drawProgressCount(g, 120, 290 - MainMIDlet.lineHeight, friendActionIndex, flyIndex);
                }
                if (ratingMenu != null)
                {
                    ratingMenu.paint(g);
                }
                break;
        }
    }

    public final boolean handleScreen3Key(final int k)
    {
        try
        {
            switch (screenState)
            {
                case -1:
                    if (friendMenu2 != null)
                    {
                        switch (k)
                        {
                            case 16384:
                                return false;
                            case 256: // '\u0100'
                            case 8192: // '\u2000'
                                // The selected row index becomes the screen state directly, so the
                                // menu order must match states 0 and 1.
                                setScreenState(friendMenu2.selected);
                                break;
                            default:
                                friendMenu2.handleKey(k);
                                break;
                        }
                    }
                    break;


                case 0: // '\0'
                    switch (k)
                    {
                    case 8192: // '\u2000'
                        // The number must be non-empty and at most 20 characters. Digit entry
                        // below already stops at 11 digits.
                        if (phoneNumber.equals("") || phoneNumber.length() > 20)
                        {
                            game.showMessage("输入正确的手机号码");
                        } else
                        {
                            final DataBuffer dos=new DataBuffer();
                            dos.output.writeInt(MainCanvas.roleId);
                            dos.output.writeInt(game.player.playerId);
                            // serverId must parse as an int, or the send fails before the SMS is
                            // started.
                            dos.output.writeInt(Integer.parseInt(MainCanvas.serverId));
                            dos.output.writeUTF(phoneNumber);
                            final Command2 cmdDataGroup=new Command2((byte)1,(byte)29,game.player.playerId,0,dos);
                            cmdDataGroup.owner=this;
                            ((GameFrameCanvas) game).mainConnection.send(cmdDataGroup);
                            // The SMS body is the prefix, the message text and the invite link
                            // joined together.
                            final SmsSender smssender = new SmsSender(phoneNumber, new StringBuffer().append(inputPrefix).append(inputText).append(inviteUrl).toString(), "");
                            smssender.start();
                        }
                        break;
                    // Codes 64 and 2 move focus between the two fields, wrapping at both ends.
                    case 64: // '@'
                        inputField++;
                        if (inputField > 1)
                            inputField = 0;
                        break;

                    case 16384:
                        phoneSprite = null;
                        messageSprite = null;
                        inputField = 0;
                        setScreenState(-1);
                        break;
                    case 2: // '\002'
                        inputField--;
                        if (inputField < 0)
                            inputField = 1;
                        break;

                    case 256: // '\u0100'
                        switch (inputField)
                        {
                            case 0: // '\0'
                                game.showMessage("该系列不支持读取通讯录");
                                break;
                            case 1: // '\001'
                                editForm = new LoginForm("消息内容");
                                editForm.append(inputPrefix);
                                // The message can be edited up to 100 characters. The form's
                                // result comes back through this object as its listener.
                                inputField2 = new TextField("", inputText, 100, 0);
                                editForm.append(inputField2);
                                editForm.showScreen(true);
                                editForm.setListener(this);
                                break;
                        }
                        break;
                    default:
                        switch (inputField)
                        {
                            case 0: // '\0'
                                // 数字键追加号码，清除键删去最后一位
                                if (GameFrameCanvas.lastKey >= 48 && GameFrameCanvas.lastKey <= 57)
                                {
                                    // lastKey 48..57 are the character codes '0'..'9'. The length
                                    // check allows at most 11 digits, which fits easily in a long.
                                    if (phoneNumber.length() <= 10)
                                        phoneNumber = String.valueOf(Long.parseLong(phoneNumber.equals("") ? "0" : phoneNumber) * 10L + (GameFrameCanvas.lastKey - 48));
                                    break;
                                }
                                // 0x10000 deletes the last digit. With one digit left the number
                                // becomes empty.
                                if (k == 0x10000)
                                    if (!phoneNumber.equals("") && phoneNumber.length() > 1)
                                        phoneNumber = String.valueOf(Long.parseLong(phoneNumber) / 10L);
                                    else
                                        phoneNumber = "";
                                break;
                        }
                        break;
                    }
                    break;

                case 1: // '\001'
                    if (ratingMenu != null)
                    {
                        switch (k)
                        {
                            case 8192: // '\u2000'
                                // Each popup action uses item 1 of the table's current row.
                                switch (ratingMenu.selected)
                                {
                                    case 0: // '\0'
                                    {
                                        final DataBuffer dos=new DataBuffer();
                                        dos.output.writeUTF(detailTable.getItem(1).toString());
                                        final Command2 recPacket=new Command2((byte)14,(byte)1,game.player.playerId,0,dos);
                                        recPacket.owner=game.player;
                                        ((GameFrameCanvas) game).wapConnection.send(recPacket);
                                        break;
                                    }

                                    case 1: // '\001'
                                        inputText2 = detailTable.getItem(1).toString();
                                        ScreenManager.pushScreen("cMail");
                                        setMode(1);
                                        break;

                                    case 2: // '\002'
                                        game.openPrivateChat(detailTable.getItem(1).toString());
                                        break;
                                }
                                break;

                            // Back here closes only the popup and keeps the invitee list.
                            case 16384:
                                ((GameFrameCanvas) game).setSoftKeys(new int[] {
                                    3, 24, 0
                                });
                                ratingMenu = null;
                                return true;

                            default:
                                ratingMenu.handleKey(k);
                                break;
                        }
                        break;
                    }
                    switch (k)
                    {
                        default:
                            if (detailTable != null)
                                detailTable.moveCursor(k);
                            break;

                        case 8192: // '\u2000'
                            if (detailTable != null)
                            {
                                // The action popup opens only when a table is present.
                                ratingMenu = new ScrollList(contactMenuLabels);
                            }
                            break;

                        case 16384:
                            effectPanel = null;
                            detailTable = null;
                            setScreenState(-1);
                            return true;

                        // 翻页，每页 8 条
                        case 32: // ' '
                        // friendActionIndex is the 1-based page and flyIndex the page count. (page
                        // - 1) << 3 is the offset; page 2 gives 8.
                        case 0x1000000:
                            if (friendActionIndex<flyIndex)
                            {
                                friendActionIndex+=friendActionIndex<flyIndex?1:0;
                                requestPage(friendActionIndex-1<<3);
                            }
                            break;

                        case 4: // '\004'
                        case 0x400000:
                            if (friendActionIndex>1)
                            {
                                friendActionIndex-=friendActionIndex>1?1:0;
                                requestPage(friendActionIndex-1<<3);
                            }
                            break;
                    }
                    break;
            }
            return true;
        } catch (final Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public final void buildRowMenu()
    {
        // Row labels come from column 1. linkData[0][2] supplies the panel text, so linkData must
        // be non-empty.
        final String actionStr[] = new String[linkData.length];
        for (int k = 0; k < actionStr.length; k++)
            actionStr[k] = linkData[k][1];

        linkMenu = new ScrollList(actionStr);
        linkMenu.setScrollbar(new RichTextView(linkData[0][2], MainMIDlet.font, ScrollList.panelHeight, ScrollList.rowHeight));
        linkMenu.getScrollbar().setOrigin(120, 10);
        linkMenu.getScrollbar().setColor(0xfff3d6);
        linkMenu.getScrollbar().setAlignment(17);
    }

    public final void paintRowMenu(final Graphics g)
    {
        if (linkMenu != null)
            linkMenu.paint(g);
    }

}
