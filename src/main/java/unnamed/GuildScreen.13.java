package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Guild and ranking screen. handleCommand routes each key code to the first open overlay in a
 * fixed order: effectRowsAlt, effectRows, confirmMenu3, extraView, announcement, then actionMenu4.
 * Dialogs opened over the member list are checked before it, so they take the keys while the list
 * stays behind.
 */
public final class GuildScreen implements Command3, Scene
{
    private MainCanvas game = MainMIDlet.canvas;
    private boolean loaded;
    private int[] attachCounts = new int[6];
    private static final int MAX_ROWS;
    public ScrollList menu2;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public int selectedIndex;
    public static ScrollList sharedMenu;
    private final String[] buttonLabels;
    public int horseIndex;
    private static int amount;
    public SlotState currentItem;
    public RichTextView bodyText;
    private TextField friendNameField;
    private ScrollList confirmMenu2;
    private int helpIndex;
    TextField inputField3;
    public String inputText2;
    boolean dirty;
    private String[] actionLabelsA;
    private String[] actionLabelsB;
    private String[] optionTexts;
    private int pageSize;
    private int cursorRow3;
    private int guildJoin;
    private int guildPage;
    private int guildSort;
    private Object[][] guildMembers;
    private RichTextView announcement;
    private String[][] effectRows;
    private String[][] effectRowsAlt;
    private String[] menuLabels;
    private ScrollList actionMenu4;
    private ScrollList extraView;
    private ScrollList confirmMenu3;
    private LoginForm cardDialog;
    private TextField cardField;
    private int currentPage;
    private boolean awaitingReply;
    private String[] columnTitles;
    private ScrollList listView;
    private ScrollList actionMenu3;
    private int scrollOffset;
    private int rankTotal;
    private int maxOffset;
    private int highlightRow;
    private PixelImage headerImage;
    private Object[][] memberRows;
    private String[] listItems;
    private int[] columnKinds;
    private static final int COLUMN_X_1;
    private static final int COLUMN_X_2;
    private static int[] highlightColors;
    public int[] rowHeights;
    private int cursor2;
    private int effectScroll;
    private int pageRows;
    private int firstRow;
    private int lastRow;
    public static int screenWidth;
    public static String statusText;

    /**
     * Returns true when the code was consumed. Only code 16384 on the base action menu returns
     * false, which leaves that code to the caller.
     */
    public final boolean handleCommand(final int n) {
        try {
            new StringBuffer().append("FTeff --").append(this.effectRows == null).append(n).toString();
            // Paged view: cursor2 is relative to firstRow, and firstRow always moves in whole
            // steps of pageRows, with scrollOffset counting the steps.
            if (this.effectRowsAlt != null) {
                switch (n) {
                    case 2: {
                        if (this.cursor2 > 0) {
                            --this.cursor2;
                            break;
                        }
                        // At the top row of a page, moving up goes to the last row of the previous
                        // page. On the first page it does nothing.
                        if (this.firstRow - this.pageRows >= 0) {
                            this.cursor2 = this.pageRows - 1;
                            this.firstRow -= this.pageRows;
                            --this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    case 64: {
                        // At the last row of the page, moving down goes to row 0 of the next page.
                        // Only code 32 recomputes lastRow, so this bound is the one from the last
                        // recompute.
                        if (this.cursor2 < this.lastRow - this.firstRow - 1) {
                            ++this.cursor2;
                            break;
                        }
                        if (this.firstRow + this.pageRows < this.effectRowsAlt.length) {
                            this.cursor2 = 0;
                            this.firstRow += this.pageRows;
                            ++this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    case 16384: {
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24 });
                        this.effectRowsAlt = null;
                        break;
                    }
                    case 4: {
                        if (this.firstRow - this.pageRows >= 0) {
                            this.firstRow -= this.pageRows;
                            --this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    case 32: {
                        if (this.firstRow + this.pageRows < this.effectRowsAlt.length) {
                            this.firstRow += this.pageRows;
                            ++this.scrollOffset;
                            // lastRow is clamped to the list length and cursor2 is pulled back
                            // onto the shorter last page. With 23 rows and pageRows 10, moving
                            // from firstRow 10 to 20 gives lastRow 23, and a cursor at 7 becomes
                            // 2.
                            final int lastRow = this.firstRow + this.pageRows;
                            this.lastRow = lastRow;
                            this.lastRow = ((lastRow <= this.effectRowsAlt.length) ? lastRow : this.effectRowsAlt.length);
                            if (this.cursor2 > this.lastRow - this.firstRow - 1) {
                                this.cursor2 = this.lastRow - this.firstRow - 1;
                            }
                            break;
                        }
                        break;
                    }
                }
                return true;
            }
            // Scrolling view: here cursor2 is an absolute row index and effectScroll is the first
            // visible row.
            if (this.effectRows != null) {
                switch (n) {
                    case 2: {
                        if (this.cursor2 > 0) {
                            --this.cursor2;
                            // Moving up past the top visible row scrolls so the cursor stays on
                            // screen.
                            if (this.effectScroll >= this.cursor2) {
                                this.effectScroll = this.cursor2;
                                break;
                            }
                            break;
                        }
                        else {
                            // Moving up from row 0 wraps to the last row. The view scrolls to the
                            // final page only when there are more rows than pageRows; otherwise
                            // effectScroll is left as it was.
                            this.cursor2 = this.effectRows.length - 1;
                            this.effectScroll = ((this.effectRows.length > this.pageRows) ? (this.effectRows.length - this.pageRows) : this.effectScroll);
                            break;
                        }
                    }
                    // The empty case block falls through, so 256 and 8388608 both open the cancel
                    // confirmation.
                    case 256: {}
                    case 8388608: {
                        // The length check keeps an empty list from indexing effectRows[cursor2].
                        if (this.effectRows.length > 0) {
                            final InfoCard card = new InfoCard("您是否要取消这个效果");
                            // Column 0 of an effect row is a numeric string and is sent as an
                            // Integer. A non-numeric value throws NumberFormatException, which the
                            // catch below rethrows.
                            card.setAction(1, ScreenManager.buildSendPt(false, 2, 29, new Object[] { Integer.valueOf(this.effectRows[this.cursor2][0]) }));
                            card.setCancelAction(24, "!back");
                            card.putParam("listener", this);
                            MainCanvas.showDialog(card);
                            break;
                        }
                        break;
                    }
                    case 8192: {
                        if (this.effectRows.length > 0) {
                            this.showEffectDetail(this.effectRows);
                            break;
                        }
                        break;
                    }
                    case 16384: {
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24 });
                        this.effectRows = null;
                        break;
                    }
                    case 64: {
                        if (this.cursor2 < this.effectRows.length - 1) {
                            ++this.cursor2;
                            // Keeps the cursor on the last visible row. With pageRows 5 and
                            // effectScroll 0, moving to row 5 sets effectScroll to 1.
                            if (this.effectScroll <= this.cursor2 - this.pageRows) {
                                this.effectScroll = this.cursor2 - this.pageRows + 1;
                                break;
                            }
                            break;
                        }
                        else {
                            // Moving down from the last row wraps to the top and resets the
                            // scroll.
                            final int n2 = 0;
                            this.cursor2 = n2;
                            this.effectScroll = n2;
                            break;
                        }
                    }
                }
                return true;
            }
            if (this.confirmMenu3 != null) {
                switch (n) {
                    case 256: {}
                    case 8388608: {}
                    case 8192: {
                        // A new selection restarts at page 1, row 0 before requesting the list for
                        // that choice.
                        this.currentPage = this.confirmMenu3.selected;
                        this.cursorRow3 = 0;
                        this.guildJoin = 1;
                        this.loadPage(this.currentPage);
                        break;
                    }
                    case 16384: {
                        this.confirmMenu3 = null;
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24, 36 });
                        break;
                    }
                    default: {
                        this.confirmMenu3.handleKey(n);
                        break;
                    }
                }
                return true;
            }
            if (this.extraView != null) {
                // While awaitingReply is set, every key is swallowed. Any select or back code only
                // clears the flag, and the action menu stays open.
                if (this.awaitingReply) {
                    switch (n) {
                        case 256: {}
                        case 16384: {}
                        case 8192: {}
                        case 8388608: {
                            this.awaitingReply = false;
                            break;
                        }
                    }
                    return true;
                }
                switch (n) {
                    case 256: {}
                    case 8192: {}
                    case 8388608: {
                        final String s = (String)this.extraView.items[this.extraView.selected][0];
                        // The chosen label is matched against actionLabelsA by value. This works
                        // because every extraView list is built from those same strings, so the
                        // labels must stay distinct.
                        if (s.equals(this.actionLabelsA[0])) {
                            this.game.player.addFriend(((Role)this.guildMembers[this.cursorRow3][0]).name);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[1])) {
                            this.game.openPrivateChat(((Role)this.guildMembers[this.cursorRow3][0]).name);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[2])) {
                            this.inputText2 = ((Role)this.guildMembers[this.cursorRow3][0]).name;
                            ScreenManager.show("cMail");
                            this.setMode(1);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[3])) {
                            final InfoCard card2 = new InfoCard("您真的要清理门户吗？");
                            card2.setAction(1, 0, "eFac");
                            card2.setCancelAction(24, "!back");
                            card2.putParam((Object)"roleName", (Object)((Role)this.guildMembers[this.cursorRow3][0]).name);
                            // The same "eFac" action also serves leaving the guild. ptpar false
                            // marks that roleName is another member; leaving passes true with the
                            // player's own name.
                            card2.putParam("ptpar", new Boolean(false));
                            card2.putParam("listener", this);
                            MainCanvas.showDialog(card2);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[4])) {
                            final InfoCard card3 = new InfoCard("是否要提高其帮派职务");
                            // Column 2 holds the member's rank. Promotion sends rank + 1 and
                            // demotion sends rank - 1; no range check is made here.
                            card3.setAction(1, 0, ScreenManager.buildSendPt(true, 21, 8, new Object[] { ((Role)this.guildMembers[this.cursorRow3][0]).name, new Integer(Integer.parseInt(this.guildMembers[this.cursorRow3][2].toString()) + 1) }));
                            card3.setCancelAction(24, "!back");
                            card3.putParam("listener", this);
                            MainCanvas.showDialog(card3);
                            break;
                        }
                        if (s.equals(this.actionLabelsA[5])) {
                            final InfoCard card4 = new InfoCard("是否要降低其帮派职务");
                            card4.setAction(1, 0, ScreenManager.buildSendPt(true, 21, 8, new Object[] { ((Role)this.guildMembers[this.cursorRow3][0]).name, new Integer(Integer.parseInt(this.guildMembers[this.cursorRow3][2].toString()) - 1) }));
                            card4.setCancelAction(24, "!back");
                            card4.putParam("listener", this);
                            MainCanvas.showDialog(card4);
                            break;
                        }
                        else {
                            if (s.equals(this.actionLabelsA[6])) {
                                // Sets the flag that makes extraView swallow keys until the next
                                // select or back.
                                this.awaitingReply = true;
                                break;
                            }
                            if (s.equals(this.actionLabelsA[7])) {
                                GuildScreen.statusText = ((Role)this.guildMembers[this.cursorRow3][0]).name;
                                ScreenManager.show("flower");
                                break;
                            }
                            break;
                        }
                    }
                    case 16384: {
                        this.extraView = null;
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24, 36 });
                        break;
                    }
                    default: {
                        this.extraView.handleKey(n);
                        break;
                    }
                }
                return true;
            }
            if (this.announcement != null) {
                switch (n) {
                    case 2: {
                        // Row moves clamp at both ends and do not wrap, unlike the effect list.
                        this.cursorRow3 -= ((this.cursorRow3 > 0) ? 1 : 0);
                        break;
                    }
                    case 4: {
                        if (this.guildJoin > 1) {
                            --this.guildJoin;
                            this.cursorRow3 = 0;
                            this.loadPage(this.currentPage);
                            break;
                        }
                        break;
                    }
                    case 32: {
                        // Page count is guildPage / pageSize rounded up. With guildPage 23 and
                        // pageSize 10 that is 3 pages. pageSize must be non-zero, or this throws
                        // ArithmeticException.
                        if (this.guildJoin < this.guildPage / this.pageSize + ((this.guildPage % this.pageSize == 0) ? 0 : 1)) {
                            ++this.guildJoin;
                            this.cursorRow3 = 0;
                            this.loadPage(this.currentPage);
                            break;
                        }
                        break;
                    }
                    case 64: {
                        this.cursorRow3 += ((this.cursorRow3 < this.guildMembers.length - 1) ? 1 : 0);
                        break;
                    }
                    case 256: {}
                    case 8388608: {
                        this.confirmMenu3 = new ScrollList(this.optionTexts);
                        break;
                    }
                    case 8192: {
                        // Column 2 must hold an Integer, or this cast throws.
                        final int intValue = (Integer)this.guildMembers[this.cursorRow3][2];
                        // Which actions appear depends on guildSort and on the selected member's
                        // rank. A pair outside 0..3 leaves extraView null, so the select opens
                        // nothing.
                        switch (this.guildSort) {
                            case 0: {
                                // On the player's own row, several of these combinations offer
                                // only label 6.
                                if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                    this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                    break;
                                }
                                this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                break;
                            }
                            case 1: {
                                switch (intValue) {
                                    case 0: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 1: {
                                        if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                            this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                            break;
                                        }
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                    case 2: {
                                        if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                            this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                            break;
                                        }
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                    case 3: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                switch (intValue) {
                                    case 0: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 1: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[5], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 2: {
                                        if (((Role)this.guildMembers[this.cursorRow3][0]).id != this.game.player.id) {
                                            this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                            break;
                                        }
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                    case 3: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                switch (intValue) {
                                    case 0: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 1: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[4], this.actionLabelsA[5], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 2: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[0], this.actionLabelsA[1], this.actionLabelsA[2], this.actionLabelsA[3], this.actionLabelsA[5], this.actionLabelsA[6], this.actionLabelsA[7] });
                                        break;
                                    }
                                    case 3: {
                                        this.extraView = new ScrollList(new String[] { this.actionLabelsA[6] });
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 16384: {
                        // Going back clears the page choice and the loaded rows, so the next visit
                        // starts from a fresh request.
                        this.currentPage = -1;
                        this.announcement = null;
                        this.guildMembers = null;
                        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 1, 24 });
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
            switch (n) {
                case 256: {}
                case 8192: {}
                case 8388608: {
                    // Opens the member list. A request carrying the guild name is sent first, then
                    // page 1 of list 0. Both replies come back to this listener.
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[0])) {
                        this.cursorRow3 = 0;
                        this.guildJoin = 1;
                        final DataBuffer dataBuffer = new DataBuffer();
                        dataBuffer.out.writeUTF(this.game.player.getRoleInfo().guildName);
                        final Command2 request = new Command2((byte)21, (byte)4, this.game.player.id, 0, dataBuffer);
                        request.listener = this;
                        ((GameFrameCanvas)this.game).wapConnection.send(request);
                        this.currentPage = 0;
                        this.loadPage(this.currentPage);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[1])) {
                        final InfoCard card5 = new InfoCard("您确定退出帮派?");
                        card5.setAction(1, "eFac");
                        card5.setCancelAction(24, "!back");
                        card5.putParam((Object)"roleName", (Object)this.game.player.name);
                        // ptpar true marks leaving with the player's own name, in contrast to
                        // removing another member.
                        card5.putParam("ptpar", new Boolean(true));
                        card5.putParam("listener", this);
                        MainCanvas.showDialog(card5);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[2])) {
                        // Both text dialogs limit input to 50 characters and use this screen as
                        // their listener.
                        this.cardField = new TextField("公告内容", (String)null, 50, 0);
                        this.cardDialog = new LoginForm("帮派公告");
                        ((Form)this.cardDialog).append(this.cardField);
                        this.cardDialog.showScreen(true);
                        this.cardDialog.setListener(this);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[3])) {
                        this.cardField = new TextField("人物名字", (String)null, 50, 0);
                        this.cardDialog = new LoginForm("添加帮众");
                        ((Form)this.cardDialog).append(this.cardField);
                        this.cardDialog.showScreen(true);
                        this.cardDialog.setListener(this);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[4])) {
                        final InfoCard card6 = new InfoCard("您确定要解散帮派?");
                        card6.setAction(1, ScreenManager.buildSendPt(true, 21, 2, null));
                        card6.setCancelAction(24, "!back");
                        card6.putParam("listener", this);
                        MainCanvas.showDialog(card6);
                        break;
                    }
                    if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[5])) {
                        // Blocked while the player's team has more than one member. The code is
                        // consumed without sending anything.
                        if (this.game.player.team.members.size() > 1) {
                            this.game.showMessage("组队不能进入帮派驻地");
                            return true;
                        }
                        final Command2 request = new Command2((byte)21, (byte)12, this.game.player.id, 0, new DataBuffer());
                        request.listener = this;
                        ((GameFrameCanvas)this.game).wapConnection.send(request);
                        break;
                    }
                    else {
                        if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[6])) {
                            this.sendDisbandRequest();
                            break;
                        }
                        if (this.actionMenu4.items[this.actionMenu4.selected][0].equals(this.actionLabelsB[7])) {
                            final Command2 request = new Command2((byte)21, (byte)18, this.game.player.id, 0, new DataBuffer());
                            request.listener = this;
                            ((GameFrameCanvas)this.game).wapConnection.send(request);
                            break;
                        }
                        break;
                    }
                }
                // Back on the base menu is not consumed, so the caller can close the screen.
                case 16384: {
                    return false;
                }
                default: {
                    this.actionMenu4.handleKey(n);
                    break;
                }
            }
            return true;
        }
        catch (Throwable thrown) {
            // passes checked I/O errors on unchecked
            throw rethrow(thrown);
        }
    }

    /**
     * Menu commands are reduced to 24 while the request is outstanding.
     */
    private void sendDisbandRequest() {
        ((GameFrameCanvas)this.game).setMenuCommands(new int[] { 24 });
        final Command2 request = new Command2((byte)2, (byte)28, this.game.player.id, 0, new DataBuffer());
        request.listener = this;
        ((GameFrameCanvas)this.game).wapConnection.send(request);
        // Resets the effect list cursor and scroll so the rows in the reply are shown from the
        // top.
        this.effectScroll = 0;
        this.cursor2 = 0;
    }

    /**
     * Request body: offset of the first row, row count, then the list selector n.
     */
    private void loadPage(final int n) throws IOException {
        final DataBuffer dataBuffer = new DataBuffer();
        // guildJoin is a 1-based page number. Page 3 with pageSize 10 asks for rows starting at
        // 20.
        dataBuffer.out.writeInt((this.guildJoin - 1) * this.pageSize);
        dataBuffer.out.writeInt(this.pageSize);
        dataBuffer.out.writeInt(n);
        final Command2 request = new Command2((byte)21, (byte)10, this.game.player.id, 0, dataBuffer);
        request.listener = this;
        ((GameFrameCanvas)this.game).wapConnection.send(request);
    }

    public final void open() {
        this.listView = new ScrollList(this.listItems);
        this.scrollOffset = 0;
        this.rankTotal = 0;
        // The header strip is built once and reused on later opens.
        if (this.headerImage == null) {
            this.headerImage = PixelImage.createSolid(240, MainMIDlet.fontHeight + 3, 1711276032);
        }
        this.highlightRow = 0;
    }

    public final void close() {
        this.listView = null;
    }

    public final void paint(final Graphics graphics) {
        int n = this.listView.selected;
        if (this.listView != null) {
            this.listView.paint(graphics);
        }
        // Nothing from the ranking is drawn when memberRows is null or empty.
        if (this.memberRows != null && this.memberRows.length > 0) {
            GameFrameCanvas.drawTitleFrame(graphics);
            GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "排行榜");
            MainMIDlet.drawText(graphics, this.columnTitles[this.columnKinds[n]], 120, 75 - MainMIDlet.fontHeight - 3, 17, 0, 16774102);
            // Rows start at y 75 with a stride of fontHeight + 3. With fontHeight 12, row 2 is at
            // y 105 and its bar at 102.
            GameFrameCanvas.drawSelectionBar(graphics, 120, 75 + this.highlightRow * (MainMIDlet.fontHeight + 3) - 3, 240, MainMIDlet.fontHeight + 3);
            for (int i = 0; i < this.memberRows.length; ++i) {
                // The first three rows get their own colours only on the first page, so only the
                // top three overall are highlighted.
                if (this.scrollOffset == 0) {
                    if (i < 3) {
                        graphics.setColor(GuildScreen.highlightColors[i]);
                    }
                    else {
                        graphics.setColor(16774102);
                    }
                }
                else {
                    graphics.setColor(16774102);
                }
                final Role itemEntry = (Role)this.memberRows[i][0];
                Npc.fontSmall.draw(graphics, itemEntry.level, 30, 75 + i * (MainMIDlet.fontHeight + 3) + 8);
                // Column kind 5 shows the guild name in place of the member name, and draws
                // nothing when it is null.
                if (this.columnKinds[n] == 5) {
                    if (itemEntry.guildName != null) {
                        graphics.drawString(itemEntry.guildName, 55, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                    }
                }
                else {
                    graphics.drawString(itemEntry.name, 55, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                }
                if (this.columnKinds[n] == 0) {
                    graphics.drawString((String)this.memberRows[i][1], GuildScreen.COLUMN_X_1, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                    // An empty spouseName shows the unmarried label. A null spouseName would throw
                    // here.
                    graphics.drawString(itemEntry.spouseName.equals("") ? "未婚" : "已婚", GuildScreen.COLUMN_X_2, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                }
                else if (this.columnKinds[n] == 6) {
                    graphics.drawString((String)this.memberRows[i][1], GuildScreen.COLUMN_X_1, 75 + i * (MainMIDlet.fontHeight + 3), 20);
                }
            }
            // scrollOffset is 0-based, so it is shown plus one against maxOffset.
            GameFrameCanvas.drawProgressCount(graphics, 120, 320 - MainMIDlet.fontHeight, this.scrollOffset + 1, this.maxOffset);
            if (this.actionMenu3 != null) {
                this.actionMenu3.paint(graphics);
            }
        }
    }
}
