package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GuildScreen implements Command3, Scene {

    private MainCanvas canvas = MainMIDlet.canvas;

    private static boolean defaultEnabled = true;

    private static String[][] commandTable;

    private static String[][] extraCommandTable;

    private String[][] activityArgs = null;

    private int fileIndex;

    private boolean uploadAuthorized;

    private int[] creditCounts = new int[6];

    private int[] slotOrder = {0, 2, 3, 4, 5, 6};

    private int[] slotIds = {1, 2, 3, 4, 5, 6};

    private static final int LIMIT;

    private int maxVisibleRows = 3;

    public ScrollList menu;

    public SlotState itemA;

    public SlotState itemB;

    public boolean loaded;

    public int monsterCount;

    private RichTextView textView;

    private static boolean sharedFlag;

    private boolean pending = false;

    private boolean waiting = false;

    private RichTextView hintView;

    private final String[] questFiles;

    private boolean confirmed;

    private final String[] fileLabels;

    private static String[] alertMessages;

    public SlotState itemC;

    public RichTextView faceView;

    private boolean busy;

    private ScrollList listMenu;

    private int listIndex;

    TextField inputField;

    public int monsterIndex;

    private String[] commandNames;

    public static int screenOffset;

    public static int contentTop;

    private String linkUrl;

    private String[][] linkEntries;

    private ScrollList linkMenu;

    private String[] optionLabels;

    private int selectedOption;

    private String[] evenAmountLabels;

    private String[] oddAmountLabels;

    private int[] amountValues;

    public static String targetName;

    private ScrollList amountMenu;

    private String[][] reputationRows;

    private int nameColumnX;

    private int reputationColumnX;

    private int levelColumnX;

    private int headerY;

    private int firstRowY;

    private ScrollList titleActionMenu;

    private String[] titleNames;

    private int[] titleColors;

    private String[] allTitleNames;

    private int[] allTitleColors;

    private boolean[] titleFavorites;

    private boolean[] allTitleFavorites;

    private boolean showFavorites;

    private static String[] titleActions;

    private int titlePage;

    private int titleCursor;

    private int leftColumnX;

    private int rightColumnX;

    private int currentTitleY;

    private int titleListY;

    private int pageCount;

    private int formationPage;

    private int formationCursor;

    private static int formationListY;

    private TimedOffer activeFormation;

    private boolean formationActivated;

    private RichTextView formationInfoView;

    private static int pageLabelY;

    private TimedOffer[] formations;

    public final boolean handleLinkKey(int key) {
        switch (key) {
            case 2:
            case 64:
            case 1048576:
            case 67108864:
                linkMenu.handleKey(key);
                linkMenu.setScrollbar((RichTextView) null);
                // Moving the selection rebuilds the detail panel from column 2 of the newly
                // selected link entry.
                linkMenu.setScrollbar(new RichTextView(linkEntries[linkMenu.selected][2], MainMIDlet.font,
                        ScrollList.panelHeight, ScrollList.rowHeight));
                linkMenu.getScrollbar().setOrigin(120, 10);
                linkMenu.getScrollbar().setColor(16774102);
                linkMenu.getScrollbar().setAlignment(17);
                return true;
            case 256:
            case 8192:
                // the role name is sent as underscore-separated character codes
                String name;
                // Each character goes out as its decimal code, joined by underscores, so the name
                // "Ab" becomes 65_98. Digits and underscores need no URL escaping.
                char[] achar = (name = canvas.player.name).toCharArray();
                StringBuffer sb = new StringBuffer();
                for (int n = 0; n < achar.length; n++) {
                    if (n != 0) {
                        sb.append("_");
                    }
                    sb.append((int) achar[n]);
                }
                ((MIDlet) MainMIDlet.instance)
                        .platformRequest(new StringBuffer().append(linkUrl).append("?linkId=")
                                .append(linkEntries[linkMenu.selected][0]).append("&uId=").append(MainCanvas.userId)
                                .append("&roleId=").append(canvas.player.level).append("&areaId=")
                                .append(MainCanvas.chargeAmount).append("&channelId=").append(MainMIDlet.channelId)
                                .append("&rName=").append(sb.toString()).toString());
                // The link screen closes once the request has been handed to the platform.
                ScreenManager.removeScreenNamed("sysLL");
                return true;
            case 16384:
                return false;
        }
        // Keys other than back report handled, so only 16384 returns false.
        return true;
    }

    public final void closeLinks() {
        linkMenu = null;
    }

    public final void openAmountMenu() {
        amountMenu = new ScrollList(optionLabels);
        ((GameFrameCanvas) canvas).resetSoftKeys();
        ((GameFrameCanvas) canvas).setMenuCommands(new int[]{1, 24});
    }

    public final void paintAmountMenu(Graphics g) {
        if (amountMenu != null) {
            amountMenu.paint(g);
        }

    }

    public final boolean handleAmountKey(int key) {
        try {
            switch (key) {
                default:
                    break;

                case 256:
                case 8192:
                case 8388608:
                    // The two stages are told apart by whether the menu's first item still equals
                    // the first option label, so an amount list must never start with that label.
                    if (optionLabels[0].equals((String) amountMenu.items[0][0])) {
                        selectedOption = amountMenu.selected;
                        String s = (String) amountMenu.items[amountMenu.selected][0];
                        // The parity of the first menu's position picks the second menu: even
                        // positions use evenAmountLabels, odd ones oddAmountLabels. The position
                        // is kept in selectedOption for the request.
                        if ((amountMenu.selected & 1) == 0) {
                            amountMenu = null;
                            amountMenu = new ScrollList(evenAmountLabels);
                        } else {
                            amountMenu = null;
                            amountMenu = new ScrollList(oddAmountLabels);
                        }
                        amountMenu.setScrollbar(new RichTextView(new StringBuffer().append("\u8bf7\u9009\u62e9\u8981\u5411").append(targetName).append(s)
                                .append("\u7684\u6570\u91cf").toString(), MainMIDlet.font, 230, 640));
                    } else {
                        DataBuffer databuffer;
                        (databuffer = new DataBuffer()).output.writeUTF(targetName);
                        // selectedOption goes out split into its parity plus one and its half.
                        // Position 5 is sent as 2 and 2, and position 4 as 1 and 2.
                        databuffer.output.writeInt((selectedOption & 1) + 1);
                        databuffer.output.writeInt(selectedOption >> 1);
                        databuffer.output.writeInt(amountValues[amountMenu.selected]);
                        databuffer.output.writeInt(HeroView.roleTypeCodes[canvas.player.roleType]);
                        Message message = new Command2((byte) 2, (byte) 51, canvas.player.level, 0, databuffer);
                        message.listener = this;
                        ((GameFrameCanvas) canvas).wapConnection.send((Command2) message);
                    }
                    // Every key reports false here, whether it confirms, goes back or only moves
                    // the cursor.
                    return false;

                case 16384:
                    return false;
            }
            amountMenu.handleKey(key);
            return false;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void closeAmountMenu() {
        amountMenu = null;
        // The default soft keys come back only when no screen is left on top.
        if (ScreenManager.topScreen() == null) {
            ((GameFrameCanvas) canvas).setMenuCommands(new int[]{2, 30});
        }
    }

    public final void paintReputation(Graphics g) {
        GameFrameCanvas.drawTitleFrame(g);
        GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u58f0\u671b\u5217\u8868");
        g.drawString("\u540d\u79f0", nameColumnX, headerY, 20);
        g.drawString("\u5f53\u524d\u58f0\u671b", reputationColumnX, headerY, 20);
        g.drawString("\u7b49\u7ea7", levelColumnX, headerY, 20);
        for (int n = 0; n < reputationRows.length; n++) {
            // Column 3 holds a colour index, and values past the end of the table use its last
            // colour.
            int i1 = Integer.parseInt(reputationRows[n][3]);
            g.setColor(GameDataTables.rankListColors[i1 < GameDataTables.rankListColors.length ? i1
                    : GameDataTables.rankListColors.length - 1]);
            int j1 = firstRowY + MainMIDlet.lineHeight * n;
            g.drawString(reputationRows[n][0], nameColumnX, j1, 20);
            g.drawString(reputationRows[n][1], reputationColumnX, j1, 20);
            g.drawString(reputationRows[n][2], levelColumnX, j1, 20);
        }

    }

    public static void handleReputationKey(int key) {
        switch (key) {
            case 8192:
            case 16384:
                ScreenManager.removeScreenNamed("rPstg");
                break;
        }
    }

    public final void clearReputation() {
        reputationRows = null;
    }

    private void readReputation(DataInputStream datainputstream)
            throws IOException {
        int j1 = datainputstream.readInt();
        Vector rows = new Vector();
        for (int k1 = 0; k1 < j1; k1++) {
            String[] row = new String[4];
            row[0] = datainputstream.readUTF();
            // Column 2 is read before column 1. The array order, not the read order, matches the
            // drawn columns: column 1 goes under reputationColumnX and column 2 under
            // levelColumnX.
            row[2] = datainputstream.readUTF();
            // Two ints arrive for column 1 and are shown as "a/b".
            row[1] = new StringBuffer().append(datainputstream.readInt()).append("/")
                    .append(datainputstream.readInt()).toString();
            row[3] = Integer.toString(datainputstream.readInt());
            rows.addElement(row);
        }
        reputationRows = new String[rows.size()][];
        rows.copyInto(reputationRows);

    }

    public final void openTitles() {
        showFavorites = true;
        filterTitles(showFavorites);
    }

    /**
     * With no titles, command 1 replaces 3 in the soft-key set; 42 or 43 shows which view is
     * active.
     */
    private void updateTitleCommands() {
        if (titleNames.length == 0) {
            ((GameFrameCanvas) canvas).setMenuCommands(new int[]{1, !showFavorites ? 42 : 43, 24});
        } else {
            setTitleCommands(showFavorites);
        }
    }

    private void setTitleCommands(boolean favorites) {
        ((GameFrameCanvas) canvas).setMenuCommands(new int[]{3, !favorites ? 42 : 43, 24});
    }

    public final void paintTitles(Graphics g) {
        GameFrameCanvas.drawTitleFrame(g);
        GameFrameCanvas.drawHeaderPanel(g, 120, 3, showFavorites ? "\u5e38\u7528\u79f0\u53f7" : "\u5168\u90e8\u79f0\u53f7");
        if (titleNames == null) {
            return;
        }
        g.drawString(new StringBuffer().append("\u5f53\u524d\u79f0\u53f7:").append(canvas.player.getTitleInfo().name).toString(),
                leftColumnX, currentTitleY, 20);
        // Titles are laid out sixteen per page in two columns of eight. titleCursor is the slot
        // within the page, so the list index is titleCursor + 16 * titlePage. With 20 titles, page
        // 1 draws indexes 16 to 19, and k1 is the last index drawn.
        int i1 = 16 * titlePage;
        int k1 = i1 + 16 <= titleNames.length - 1 ? i1 + 16 - 1 : titleNames.length - 1;
        if (titleNames != null) {
            for (int j1 = i1; j1 <= k1; j1++) {
                // Bit 3 of the index picks the column and the low three bits pick the row. Index
                // 26 has 26 & 15 = 10, so it goes in the right column on row 26 & 7 = 2.
                boolean flag = (j1 & 0xf) < 8;
                int j2 = titleListY + MainMIDlet.lineHeight * (j1 & 7);
                if (j1 == titleCursor + i1) {
                    GameFrameCanvas.drawSelectionBar(g, flag ? leftColumnX : rightColumnX, j2,
                            rightColumnX - leftColumnX, MainMIDlet.lineHeight);
                }
                g.setColor(titleColors[j1]);
                g.drawString(titleNames[j1], (flag ? leftColumnX : rightColumnX) + 5, j2, 20);
            }

        }
        g.setColor(16774102);
        g.drawString(new StringBuffer().append(titlePage + 1).append("/").append(pageCount).toString(), 120,
                titleListY + (MainMIDlet.lineHeight << 3), 17);
        if (titleActionMenu != null) {
            titleActionMenu.paint(g);
        }
    }

    public final void handleTitleKey(int key) {
        try {
            if (titleActionMenu != null) {
                switch (key) {
                    case 8388608:
                    case 256:
                    case 8192: {
                        // The label is taken from the title under the cursor, before the action
                        // menu is cleared, and is the name carried by each request below.
                        String label = titleNames[titleCursor + (titlePage << 4)];
                        new StringBuffer().append("label = ").append(titleNames.length).append(titleCursor + (titlePage << 4)).append("_")
                                .append(label).toString();
                        // Every action sends a category 30 request. Sub-command 2 carries the
                        // label, 4 carries the label, and 3 carries the label plus flag 1 or 0.
                        // The last action sends sub-command 2 with an empty name.
                        if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u4f7f\u7528")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            new StringBuffer().append("\u9009\u62e9\u79f0\u53f7 = ").append(label).toString();
                            Message msg = new Command2((byte) 30, (byte) 2, canvas.player.level, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u67e5\u770b")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            Message msg = new Command2((byte) 30, (byte) 4, canvas.player.level, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u79fb\u81f3\u5e38\u7528")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            new StringBuffer().append("\u79fb\u81f3\u5e38\u7528 SelectLabel = ").append(label)
                                    .append("_").append(1).toString();
                            dbf.output.writeInt(1);
                            Message msg = new Command2((byte) 30, (byte) 3, canvas.player.level, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u79fb\u81f3\u4e0d\u5e38\u7528")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF(label);
                            new StringBuffer().append("\u79fb\u81f3\u4e0d\u5e38\u7528 SelectLabel = ").append(label)
                                    .append("_").append(0).toString();
                            dbf.output.writeInt(0);
                            Message msg = new Command2((byte) 30, (byte) 3, canvas.player.level, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        } else if (titleActionMenu.items[titleActionMenu.selected][0].equals("\u4e0d\u4f7f\u7528\u79f0\u53f7")) {
                            DataBuffer dbf;
                            (dbf = new DataBuffer()).output.writeUTF("");
                            Message msg = new Command2((byte) 30, (byte) 2, canvas.player.level, 0, dbf);
                            msg.listener = this;
                            ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                        }
                        // The action menu closes whatever was chosen, and the soft keys go back to
                        // the list set.
                        titleActionMenu = null;
                        updateTitleCommands();
                        return;
                    }
                    case 16384: {
                        titleActionMenu = null;
                        updateTitleCommands();
                        return;
                    }
                    default: {
                        titleActionMenu.handleKey(key);
                        return;
                    }
                }
            }
            switch (key) {
                case 2:
                case 1048576: {
                    // Keys 2 and 1048576 move up inside the current column of eight and wrap to
                    // its bottom. The bottom is row 7 unless this column holds the list's last
                    // title. With 20 titles, the third column (page 1, left) holds indexes 16 to
                    // 19, so the cursor wraps to row (20 - 1) & 7 = 3.
                    if ((titleCursor & 7) == 0) {
                        int lastColumn = titleNames.length / 8;
                        int column = titleCursor / 8 + (titlePage << 1);
                        if (column == lastColumn) {
                            titleCursor += titleNames.length - 1 & 7;
                        } else {
                            titleCursor += 7;
                        }
                    } else {
                        titleCursor--;
                    }
                    break;
                }
                case 4:
                case 4194304: {
                    // Moving left from the right column keeps the row. From the left column it
                    // jumps to slot 0 of the previous page, and page 0 wraps to the last page.
                    if (titleCursor >= 8) {
                        titleCursor -= 8;
                    } else {
                        titleCursor = 0;
                        if (titlePage == 0) {
                            titlePage = pageCount - 1;
                        } else {
                            titlePage--;
                        }
                    }
                    break;
                }
                case 32:
                case 16777216: {
                    // Moving right from the left column keeps the row. If no title sits in that
                    // right-column slot, the recursive call runs with the cursor now at 8 or more,
                    // so it takes the next-page branch and lands on slot 0.
                    if (titleCursor < 8) {
                        titleCursor += 8;
                        if (titleCursor + (titlePage << 4) > titleNames.length - 1) {
                            handleTitleKey(32);
                        }
                    } else {
                        titleCursor = 0;
                        if (titlePage == pageCount - 1) {
                            titlePage = 0;
                        } else {
                            titlePage++;
                        }
                    }
                    break;
                }
                case 64:
                case 67108864: {
                    int column = titleCursor / 8;
                    if (titlePage == pageCount - 1) {
                        int k1;
                        // On the last page k1 is the slot of the final title; 21 titles give (21 -
                        // 1) & 15 = 4. When k1 is at most 7, only the left column is filled, so
                        // the cursor wraps from k1 to 0. Otherwise the left column wraps at 7 and
                        // the right column wraps from k1 back to 8.
                        if ((k1 = titleNames.length - 1 & 0xf) <= 7) {
                            if (titleCursor == k1) {
                                titleCursor = 0;
                            } else {
                                titleCursor++;
                            }
                        } else if (column == 0) {
                            if (titleCursor == 7) {
                                titleCursor = 0;
                            } else {
                                titleCursor++;
                            }
                        } else if (titleCursor == k1) {
                            titleCursor = 8;
                        } else {
                            titleCursor++;
                        }
                    } else if ((titleCursor & 7) == 7) {
                        titleCursor -= 7;
                    } else {
                        titleCursor++;
                    }
                    break;
                }
                // Key 256 toggles between favourites and all titles, and always returns to the
                // first page.
                case 256: {
                    showFavorites = !showFavorites;
                    filterTitles(showFavorites);
                    if (titleNames.length == 0) {
                        titleCursor = -1;
                    } else {
                        titleCursor = 0;
                    }
                    titlePage = 0;
                    break;
                }
                case 8192: {
                    if (titleNames.length == 0) {
                        ScreenManager.removeScreenNamed("rLabel");
                        return;
                    }
                    // The cursor is -1 after the list empties, so this stops a negative index.
                    if (titleCursor + (titlePage << 4) < 0) {
                        return;
                    }
                    // Favourite titles offer the first two titleActions plus the entry that sends
                    // flag 0. Other titles offer the first three titleActions. The entry that
                    // sends an empty name is added only while the current title name is not empty.
                    if (titleFavorites[titleCursor + (titlePage << 4)]) {
                        if (!"".equals(canvas.player.getTitleInfo().name)) {
                            titleActionMenu = new ScrollList(new String[]{titleActions[0], titleActions[1], "\u79fb\u81f3\u4e0d\u5e38\u7528", "\u4e0d\u4f7f\u7528\u79f0\u53f7"});
                        } else {
                            titleActionMenu = new ScrollList(new String[]{titleActions[0], titleActions[1], "\u79fb\u81f3\u4e0d\u5e38\u7528"});
                        }
                    } else if (!"".equals(canvas.player.getTitleInfo().name)) {
                        titleActionMenu = new ScrollList(new String[]{titleActions[0], titleActions[1], titleActions[2], "\u4e0d\u4f7f\u7528\u79f0\u53f7"});
                    } else {
                        titleActionMenu = new ScrollList(titleActions);
                    }
                    break;
                }
                case 16384: {
                    ScreenManager.removeScreenNamed("rLabel");
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void clearTitles() {
        titleNames = null;
        titleColors = null;
        titleFavorites = null;
    }

    /**
     * Each record is a UTF name, an int colour and an int flag, and only a flag of 1 counts as
     * favourite. Only the all* arrays are filled here, so the visible arrays change only when
     * filterTitles runs again.
     */
    private void readTitles(DataInputStream datainputstream)
            throws IOException {
        int j1 = datainputstream.readInt();
        Vector names = new Vector();
        Vector values = new Vector();
        for (int k1 = 0; k1 < j1; k1++) {
            names.addElement(datainputstream.readUTF());
            int color = datainputstream.readInt();
            int favorite = datainputstream.readInt();
            values.addElement(new int[]{color, favorite});
        }
        int count = names.size();
        allTitleNames = new String[count];
        allTitleColors = new int[count];
        allTitleFavorites = new boolean[count];
        for (int k1 = 0; k1 < count; k1++) {
            int[] value = (int[]) values.elementAt(k1);
            allTitleNames[k1] = (String) names.elementAt(k1);
            allTitleColors[k1] = value[0];
            allTitleFavorites[k1] = value[1] == 1;
        }

    }

    /**
     * The search is linear and needs an exact name match; it returns -1 when no title matches.
     */
    private int indexOfTitle(String s) {
        for (int i1 = 0; i1 < allTitleNames.length; i1++) {
            if (allTitleNames[i1].equals(s)) {
                return i1;
            }
        }

        return -1;
    }

    private void filterTitles(boolean favoritesOnly) {
        if (favoritesOnly) {
            int i1 = 0;
            // one-based positions of the favourite titles
            int picked[] = new int[allTitleNames.length];
            for (int j1 = 0; j1 < allTitleNames.length; j1++) {
                if (allTitleFavorites[j1]) {
                    picked[i1++] = j1 + 1;
                }
            }

            titleNames = new String[i1];
            titleColors = new int[i1];
            titleFavorites = new boolean[i1];
            for (int k1 = 0; k1 < i1; k1++) {
                titleNames[k1] = allTitleNames[picked[k1] - 1];
                titleColors[k1] = allTitleColors[picked[k1] - 1];
                titleFavorites[k1] = allTitleFavorites[picked[k1] - 1];
            }

        } else {
            // In the full view the visible arrays are the all* arrays themselves, not copies, so a
            // change made through either name shows in both.
            titleNames = allTitleNames;
            titleColors = allTitleColors;
            titleFavorites = allTitleFavorites;
        }
        if (titleNames != null) {
            // Integer division truncates toward zero, so an empty list still counts one page: (0 -
            // 1) / 16 + 1 = 1. Seventeen titles give 16 / 16 + 1 = 2.
            pageCount = (titleNames.length - 1) / 16 + 1;
            // An empty list leaves the cursor at -1; the select key checks for this before
            // indexing titleFavorites.
            if (titleNames.length == 0) {
                titleCursor = -1;
            } else {
                // The current page is kept when the view changes, unless the new list has fewer
                // pages.
                if (titlePage >= pageCount) {
                    titlePage = 0;
                }
                titleCursor = 0;
            }
        } else {
            pageCount = 1;
            titleCursor = -1;
        }
        updateTitleCommands();
    }

    public final void openFormations() {
        resetFormationInfo();
        if (formations.length > 0) {
            showFormation(formations[0]);
        }
        // pageCount is shared with the title screen, so it is recomputed here. Zero formations
        // give one page, and nine give three.
        pageCount = (formations.length - 1) / 4 + 1;
    }

    public final void paintFormations(Graphics g) {
        GameFrameCanvas.drawFullBackground(g);
        GameFrameCanvas.drawHeaderPanel(g, 120, 3, "\u9635\u6cd5\u5217\u8868");
        GameFrameCanvas.drawTiledBar(g, 0, contentTop, 240, 300 - contentTop);
        int i1 = 4 * formationPage;
        g.setColor(2950917);
        // The highlight is drawn before the rows, so the text lands on top of it.
        GameFrameCanvas.drawSelectionBar(g, 5, formationListY + MainMIDlet.lineHeight * formationCursor, 230, MainMIDlet.lineHeight);
        g.setColor(16774102);
        for (int j1 = 0; j1 < 4 && i1 + j1 < formations.length; j1++) {
            int k1 = formationListY + MainMIDlet.lineHeight * j1;
            MainMIDlet.drawBorderedString(g, formations[i1 + j1].title, 10, k1, 20, 0, 16774102);
            MainMIDlet.drawBorderedString(g, formations[i1 + j1].remainingText, 125, k1, 20, 0, 16774102);
        }

        // Anchor 33 is bottom centre, so the page label ends 5 pixels above pageLabelY.
        g.drawString(new StringBuffer().append(formationPage + 1).append("/").append(pageCount).toString(), 120, pageLabelY - 5, 33);
        if (formationInfoView != null) {
            formationInfoView.paint(g);
            GameFrameCanvas.updatePanel(formationInfoView);
        }
        MainMIDlet.drawBorderedString(g, new StringBuffer().append("\u5f53\u524d\u9635\u6cd5:").append(activeFormation == null ? "\u65e0"
                : new StringBuffer().append(activeFormation.title).append("(").append(formationActivated ? "\u6fc0\u6d3b" : "\u672a\u6fc0\u6d3b").append(")").toString()).toString(), 5, 50, 20, 0, 16187136);
    }

    public final void handleFormationKey(int key) {
        try {
            switch (key) {
                case 2:
                case 1048576: {
                    if (formations.length > 0) {
                        if (formationCursor == 0) {
                            formationCursor = 3;
                        } else {
                            formationCursor--;
                        }
                        int j1;
                        // On a partly filled last page, the upward wrap to slot 3 may pass the end
                        // of the list. It then lands on the last formation. With 6 formations on
                        // page 1, index 7 becomes 5 with cursor 1.
                        if ((j1 = 4 * formationPage + formationCursor) >= formations.length) {
                            formationCursor = (formations.length - 1) % 4;
                            j1 = formations.length - 1;
                        }
                        new StringBuffer().append("curIndex = ").append(j1).append("formations.length =").append(formations.length).toString();
                        resetFormationInfo();
                        showFormation(formations[j1]);
                    }
                    break;
                }
                case 4:
                case 4194304: {
                    int previousPage = formationPage;
                    if (formationPage == 0) {
                        formationPage = pageCount - 1;
                    } else {
                        formationPage--;
                    }
                    // The cursor resets only when the page really changes, so with a single page
                    // it keeps its slot.
                    if (formationPage != previousPage) {
                        formationCursor = 0;
                    }
                    resetFormationInfo();
                    int i1 = 4 * formationPage + formationCursor;
                    showFormation(formations[i1]);
                    break;
                }
                case 32:
                case 16777216: {
                    int previousPage = formationPage;
                    if (formationPage == pageCount - 1) {
                        formationPage = 0;
                    } else {
                        formationPage++;
                    }
                    if (formationPage != previousPage) {
                        formationCursor = 0;
                    }
                    resetFormationInfo();
                    int j1 = 4 * formationPage + formationCursor;
                    showFormation(formations[j1]);
                    break;
                }
                case 64:
                case 67108864: {
                    if (formations.length > 0) {
                        if (formationCursor == 3) {
                            formationCursor = 0;
                        } else {
                            formationCursor++;
                        }
                        int k1;
                        // Moving down past the last formation wraps to the first slot of the page.
                        if ((k1 = 4 * formationPage + formationCursor) > formations.length - 1) {
                            k1 = 4 * formationPage;
                            formationCursor = 0;
                        }
                        new StringBuffer().append("curIndex = ").append(k1).append("formations.length =").append(formations.length).toString();
                        resetFormationInfo();
                        showFormation(formations[k1]);
                    }
                    break;
                }
                case 256:
                case 8388608: {
                    TimedOffer formation;
                    // A formation with id -1 offers no delete confirmation.
                    if ((formation = formations[4 * formationPage + formationCursor]).id == -1) {
                        return;
                    }
                    InfoCard confirmCard;
                    (confirmCard = new InfoCard(new StringBuffer().append("\u662f\u5426\u5220\u9664\u9635\u6cd5")
                            .append(formation.title).append("?").toString()))
                            .addAction(
                            1, ScreenManager.buildSendPt(true, 29, 5,
                                    new Object[]{new Integer(formation.id)}));
                    confirmCard.addCommand(24, "!back");
                    confirmCard.setAttribute("listener", this);
                    MainCanvas.showAlert(confirmCard);
                    break;
                }
                case 8192: {
                    DataBuffer dbf;
                    (dbf = new DataBuffer()).output.writeInt(formations[4 * formationPage + formationCursor].id);
                    Message msg = new Command2((byte) 29, (byte) 2, canvas.player.level, 0, dbf);
                    msg.listener = this;
                    ((GameFrameCanvas) canvas).wapConnection.send((Command2) msg);
                    break;
                }
                case 16384:
                    ScreenManager.removeScreenNamed("rFrmt");
                    break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
