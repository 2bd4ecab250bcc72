package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Holds the state of many menus and lists, and applies incoming packets to them by module and
 * command.
 */
public final class GuildScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    private ScrollList actionList;
    private boolean renaming;
    private Object overlay;
    private static LoginForm currentPanel;
    private static final int LIST_STYLE;
    private final int lineHeight = MainMIDlet.fontHeight;
    public ScrollList mainMenu;
    public SlotState selectedSlot;
    public boolean editing;
    public int mode;
    public static ScrollList sharedMenu;
    private RichTextView itemInfoText;
    private Image itemIcon;
    private final String[] tabNames;
    public int horseIndex;
    private static int listOffset;
    private boolean confirmed;
    private static int rideState;
    private ScrollList actionMenu4;
    private ScrollList subMenu;
    private static CharSprite horseView;
    public SlotState pendingEquip;
    public RichTextView horseInfo;
    private boolean equipChanged;
    private int activeSlot;
    private RichTextView noticeText;
    private DataGrid blackListGrid;
    private int blackListPage;
    private static int blackListPageCount;
    private DataGrid friendGrid;
    private RichTextView infoPanel;
    private TextField searchField;
    private int friendPage;
    private static int friendPageCount;
    private ScrollList contactMenu;
    private int mailMode;
    private boolean readingMail;
    private boolean takingAttachment;
    private MailEntry[] mails;
    private DataGrid mailGrid;
    private RichTextView mailText;
    private int selectedMail;
    private ScrollList mailMenu;
    private int mailScroll;
    private int unreadCount;
    private LoginForm composePanel;
    TextField mailContentField;
    private SlotState[] attachments;
    /**
     * [0] is the gold charged for sending, [1] the gold charged when an attachment is taken, and
     * [2] the count taken from the stack found by name when an attachment is taken.
     */
    private int[] mailCosts;
    private Horse mailHorse;
    private int attachmentIndex;
    public int flyCost;
    private String[] guildActions;
    private int memberScroll;
    private int memberPage;
    private int memberTotal;
    private int guildRank;
    private int memberCount;
    private Object[][] memberRows;
    private RichTextView guildNotice;
    private String[][] guildBuffs;
    private String[][] guildRows;
    private String[] guildInfo;
    private ScrollList guildMenu;
    private ScrollList memberMenu;
    private ScrollList memberActions;
    private int memberFilter;
    private int rankTotal;
    private int rankPageCount;
    private int rankPageSize;
    private int rankPageIndex;
    private Object[][] rankRows;
    private String[] listItems;
    private int[] columnKinds;
    private String[] priceLabels;
    /**
     * Holds each row's kind code from module 100 command 16, not a pixel height; it picks the
     * layout of itemLists[i] and indexes priceLabels.
     */
    public int[] rowHeights;
    private RichTextView[] entries;
    public Vector[] itemLists;
    private LoginForm payPanel;
    private TextField cardField;
    private String[][] accountRows;
    private RichTextView guideEntry;
    private String[][] guildEffects;
    private int guildPageSize;
    public static int listTop;
    public static int listCursor;
    private static String[] shopNames;
    private Npc shopNpc;
    private ScrollList shopMenu;
    private int treeCursor;
    private int treeScroll;
    /**
     * Each row has seven string columns: [0] id, [1] and [2] text, [3] an int as text, [4] the
     * parent id of expanded children or empty, [5] the parent id, and [6] the depth.
     */
    private String[][] treeRows;
    private RichTextView[] treeTexts;
    private int treeParent;
    private Vector treeHistory;
    private Hashtable treeNodes;
    private Hashtable savedTrees;
    private Hashtable savedCursors;
    private int treeDepth;
    private String[][] treeChildren;
    private DataGrid onlineGrid;
    private String pendingName;
    private String[][] systemMessages;
    private String[] labelNames;
    private boolean[] allUsableFlags;
    private boolean commonMode;
    private TimedOffer activeFormation;
    private boolean activeFlag;
    private String lastCode;
    private boolean confirmPending;
    private int depotState;
    private int consumeAmount;
    private int expandSlots;

    /**
     * Reads each packet's fields in exact wire order. Reading one field too many or too few shifts
     * every later field of that packet, so each case must consume exactly what the server sends
     * for that module and command.
     */
    public final void handlePacket(Message message) {
        try {
            Command2 packet = (Command2) message;
            DataInputStream in = packet.data.input;
            switch (packet.module) {
                case 1:
                    switch (packet.command) {
                        case 22:
                            {
                                MainCanvas.account = packet.args[0].toString();
                                MainCanvas.password = packet.args[1].toString();
                                MainCanvas.saveAccount();
                                ScreenManager.open("stRstP", "\u4fee\u6539\u89d2\u8272\u540d\u79f0");
                                return;
                            }
                        case 33:
                            {
                                pendingName = in.readUTF();
                                int readInt = in.readInt();
                                systemMessages = new String[readInt][3];
                                for (int i = 0; i < readInt; i++) {
                                    // The int id is kept as decimal text so the row stays a String
                                    // array.
                                    systemMessages[i][0] = new StringBuffer().append(in.readInt()).append("").toString();
                                    systemMessages[i][1] = in.readUTF();
                                    systemMessages[i][2] = in.readUTF();
                                }
                                ScreenManager.show("sysLL");
                                break;
                            }
                        case 51:
                            {
                                String[] ss = new String[in.readInt()];
                                int[] is = new int[ss.length];
                                StringBuffer buffer = new StringBuffer();
                                for (int i = 0; i < ss.length; i++) {
                                    is[i] = in.readInt();
                                    ss[i] = in.readUTF();
                                    buffer.append(is[i]).append(",").append(ss[i]).append("|");
                                }
                                // Servers are saved as "id,name|" pairs, so ids 3 and 7 give
                                // "3,A|7,B|" for names A and B.
                                MainCanvas.saveRecord(ResManager.serverKey, buffer.toString());
                                openServerList(0);
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                case 2:
                    switch (packet.command) {
                        case 9:
                            try {
                                // Screens close and the player and caches are cleared before the
                                // frame is switched, so nothing drawn there refers to old data.
                                ScreenManager.closeAll();
                                game.player = null;
                                ResManager.clearImages();
                                ResManager.clearCache();
                                ((GameFrameCanvas) game).switchTo(0);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        case 11:
                            {
                                rankTotal = in.readInt();
                                // Ceiling division: 17 entries at 8 per page give 3 pages and 16
                                // give 2. rankPageSize must be non-zero here.
                                rankPageCount = rankTotal % rankPageSize == 0 ? rankTotal / rankPageSize : rankTotal / rankPageSize + 1;
                                new StringBuffer().append("\u6392\u884c\u699c\u603b\u6570:").append(rankTotal).toString();
                                rankRows = new Object[in.readInt()][2];
                                for (int i = 0; i < rankRows.length; i++) {
                                    new StringBuffer().append("ROLE_TOPLIST = ").append(i).toString();
                                    Role role = new Role();
                                    Unit unit = role;
                                    role.readData(in, (byte) 0);
                                    unit.setAttribute(0, in.readInt());
                                    rankRows[i][0] = unit;
                                    rankRows[i][1] = in.readUTF();
                                    new StringBuffer().append("role 1 = ").append(unit.name).toString();
                                    new StringBuffer().append("role 2 = ").append(rankRows[i][1]).toString();
                                }
                                rankPageIndex = 0;
                                return;
                            }
                        case 19:
                            {
                                int readInt;
                                // The command set depends on whether there are effects; the array
                                // is allocated even for a count of 0.
                                if ((readInt = in.readInt()) > 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{7, 24, 37});
                                } else {
                                    ((GameFrameCanvas) game).setCommands(new int[]{0, 24, 0});
                                }
                                guildEffects = new String[readInt][4];
                                for (int i = 0; i < readInt; i++) {
                                    guildEffects[i][0] = Integer.toString(in.readInt());
                                    guildEffects[i][1] = Integer.toString(in.readInt());
                                    guildEffects[i][2] = in.readUTF();
                                    guildEffects[i][3] = Long.toString(in.readLong());
                                }
                                return;
                            }
                        case 20:
                            {
                                cancelEffect();
                                game.showMessage("\u53d6\u6d88\u6210\u529f");
                                return;
                            }
                        case 28:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) > 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{7, 24, 37});
                                    guildBuffs = new String[readInt][4];
                                    for (int i = 0; i < readInt; i++) {
                                        guildBuffs[i][0] = Integer.toString(in.readInt());
                                        guildBuffs[i][1] = Integer.toString(in.readInt());
                                        guildBuffs[i][2] = in.readUTF();
                                        guildBuffs[i][3] = Long.toString(in.readLong());
                                    }
                                    return;
                                }
                                game.showMessage("\u60a8\u89d2\u8272\u8eab\u4e0a\u65e0\u5e2e\u6d3e\u6548\u679c");
                                return;
                            }
                        case 29:
                            {
                                cancelBuff();
                                game.showMessage("\u53d6\u6d88\u6210\u529f");
                                return;
                            }
                        case 36:
                            {
                                renaming = false;
                                game.player.nickname = packet.args[0].toString();
                                game.showMessage("\u4fee\u6539\u6210\u529f");
                                return;
                            }
                        case 40:
                            game.player.getData().readData(in, (byte) 0);
                            // Cleared so the shared menu is rebuilt from the data just read.
                            sharedMenu = null;
                            return;
                        case 42:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 3) {
                                    SlotState slot;
                                    if ((slot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0)) != null && slot.count >= 100) {
                                        game.player.getData().bag.add(slot.getItem(), -100, false, slot.timeId);
                                    }
                                } else {
                                    SlotState slot;
                                    if (readInt == 4 && (slot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0)) != null
                                            && slot.count >= 200) {
                                        game.player.getData().bag.add(slot.getItem(), -200, false, slot.timeId);
                                    }
                                }
                                Horse[] horses = game.player.getData().horses;
                                // The horse array is resized to the count from the server, and
                                // existing horses keep their index. The stack found by name is
                                // charged 100 for a size of 3 and 200 for a size of 4, and only
                                // when it holds that many.
                                game.player.getData().horses = new Horse[readInt];
                                for (int i = 0; i < horses.length; i++) {
                                    if (horses[i] != null) {
                                        game.player.getData().horses[i] = horses[i];
                                    }
                                }
                                return;
                            }
                        case 43:
                            {
                                if (treeNodes == null) {
                                    treeNodes = new Hashtable();
                                }
                                if (savedTrees == null) {
                                    savedTrees = new Hashtable();
                                }
                                if (savedCursors == null) {
                                    savedCursors = new Hashtable();
                                }
                                if (treeHistory == null) {
                                    treeHistory = new Vector();
                                }
                                int readInt = in.readInt();
                                int readInt1;
                                String[][] ss = new String[readInt1 = in.readInt()][7];
                                treeChildren = new String[readInt1][7];
                                // args[0] picks the mode: 0 opens a new level and saves the
                                // current one, 3 replaces the list and resets the cursor, and any
                                // other value expands in place under treeCursor.
                                int intValue = (Integer) packet.args[0];
                                for (int i = 0; i < readInt1; i++) {
                                    ss[i][0] = Integer.toString(in.readInt());
                                    ss[i][1] = in.readUTF();
                                    ss[i][2] = in.readUTF();
                                    ss[i][3] = Integer.toString(in.readInt());
                                    ss[i][4] = "";
                                    ss[i][5] = Integer.toString(readInt);
                                    ss[i][6] = "0";
                                    treeChildren[i][0] = ss[i][0];
                                    treeChildren[i][1] = ss[i][1];
                                    treeChildren[i][2] = ss[i][2];
                                    treeChildren[i][3] = ss[i][3];
                                    treeChildren[i][4] = ss[i][4];
                                    treeChildren[i][5] = ss[i][5];
                                    treeChildren[i][6] = ss[i][6];
                                }
                                String[][] ss1;
                                if (intValue != 0 && intValue != 3) {
                                    // insert the children right below the expanded row, one level deeper
                                    ss1 = new String[treeRows.length + treeChildren.length][7];
                                    for (int i = 0; i < ss1.length; i++) {
                                        if (i <= treeCursor) {
                                            System.arraycopy(treeRows[i], 0, ss1[i], 0, ss1[i].length);
                                        } else if (i > treeCursor && i < treeCursor + treeChildren.length + 1) {
                                            System.arraycopy(treeChildren[i - treeCursor - 1], 0, ss1[i], 0, ss1[i].length);
                                            // Children sit one level below the expanded row, so a
                                            // row at depth 2 gets children at depth 3.
                                            ss1[i][6] = Integer.toString(Integer.valueOf(ss1[treeCursor][6]).intValue() + 1);
                                        } else {
                                            System.arraycopy(treeRows[i - treeChildren.length], 0, ss1[i], 0, ss1[i].length);
                                        }
                                    }
                                    // Column 4 of the expanded row records which parent id its
                                    // inserted children came from.
                                    ss1[treeCursor][4] = Integer.toString(readInt);
                                } else {
                                    ss1 = treeChildren;
                                    if (intValue == 3) {
                                        treeCursor = 0;
                                    }
                                    if (intValue != 3) {
                                        treeHistory.addElement(new Integer(treeParent));
                                    }
                                }
                                if (intValue == 0) {
                                    // With parent id 0 the new list is saved for this depth;
                                    // otherwise the rows shown before the change are saved.
                                    savedTrees.put(new Integer(treeDepth), readInt == 0 ? ss1 : treeRows);
                                    // Cursor and scroll are saved under the depth before treeDepth
                                    // is raised, so going back can restore both.
                                    savedCursors.put(new Integer(treeDepth), new int[]{treeCursor, treeScroll});
                                    treeCursor = 0;
                                    treeDepth++;
                                }
                                treeRows = ss1;
                                treeParent = readInt;
                                // Children are cached by parent id in their unindented form, with
                                // depth column "0".
                                treeNodes.put(new Integer(readInt), ss);
                                treeTexts = buildTreeTexts(treeRows);
                                return;
                            }
                        case 44:
                            // The connection is dropped and screens closed before loadStep is
                            // reset and state 2 is entered.
                            game.disconnect();
                            ScreenManager.closeAll();
                            game.loadStep = 0;
                            game.enterState(2);
                            return;
                        case 48:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) <= 0) {
                                    return;
                                }
                                // The online list shares friendPageCount and the 8 row page size
                                // with the friend list. A total of 0 or less returns and leaves
                                // the old grid in place.
                                friendPageCount = readInt % 8 == 0 ? readInt / 8 : readInt / 8 + 1;
                                int readInt1;
                                int[] is = new int[readInt1 = in.readInt()];
                                Role[] roles = new Role[readInt1];
                                for (int i = 0; i < readInt1; i++) {
                                    roles[i] = new Role();
                                    roles[i].readData(in, (byte) 7);
                                    is[i] = in.readInt();
                                }
                                Object[][] os = new Object[readInt1][4];
                                for (int i = 0; i < readInt1; i++) {
                                    // Picks the portrait by doubling the appearance value and
                                    // adding the profession's last digit: appearance 3 and
                                    // profession 12 give 6 + 2 = 8.
                                    os[i][0] = Npc.fontMain.getImage((roles[i].appearance[0] << 1) + roles[i].profession % 10);
                                    os[i][1] = roles[i].name;
                                    os[i][2] = new StringBuffer().append(roles[i].getAttribute(0)).append("\u7ea7").toString();
                                    // A positive value shows the line number, 0 shows the other
                                    // label, and a negative value leaves column 3 null.
                                    if (is[i] > 0) {
                                        os[i][3] = new StringBuffer().append(is[i]).append("\u7ebf").toString();
                                    } else if (is[i] == 0) {
                                        os[i][3] = "\u79bb";
                                    }
                                }
                                if (onlineGrid == null) {
                                    onlineGrid = new DataGrid(os, true);
                                    onlineGrid.setPageSize(8);
                                } else {
                                    onlineGrid.setRows(os);
                                }
                                onlineGrid.setColor(16774102);
                                return;
                            }
                        case 50:
                            {
                                Horse[] horses = game.player.getData().horses;
                                // Adds one empty slot at the end; existing horses keep their
                                // index.
                                game.player.getData().horses = new Horse[game.player.getData().horses.length + 1];
                                for (int i = 0; i < horses.length; i++) {
                                    if (horses[i] != null) {
                                        game.player.getData().horses[i] = horses[i];
                                    }
                                }
                                return;
                            }
                        case 52:
                            if (packet.args != null) {
                                int intValue = (Integer) packet.args[0];
                                Object o = packet.args[1];
                                // The description is read before the type checks, so it is
                                // consumed even when no branch matches.
                                String desc = in.readUTF();
                                switch (intValue) {
                                    case 0:
                                        if (o instanceof Card) {
                                            Sprite2 item = (Card) o;
                                            StringBuffer buffer = new StringBuffer(item.name).append("\n").append(desc);
                                            game.showMessage(buffer.toString());
                                            break;
                                        }
                                        if (o instanceof Equipment) {
                                            Sprite2 item = (Equipment) packet.args[1];
                                            StringBuffer buffer = new StringBuffer(item.name).append("\n").append(desc);
                                            game.showMessage(buffer.toString());
                                            break;
                                        }
                                        return;
                                    case 1:
                                        if (o instanceof Card) {
                                            Sprite2 item = (Card) o;
                                            StringBuffer buffer = new StringBuffer(item.name).append("\n").append(desc);
                                            game.showMessage(buffer.toString());
                                            break;
                                        }
                                        if (o instanceof Equipment) {
                                            Equipment equip = (Equipment) packet.args[1];
                                            String text = new StringBuffer(equip.describe()).append("\n").append(desc).append("\n")
                                                    .toString();
                                            itemInfoText = new RichTextView(text, MainMIDlet.font, 126, 150);
                                            itemInfoText.setPosition(57, 90);
                                            // A non-negative value indexes numberFont, and -1
                                            // takes a face image through icons[props[5]]. Any
                                            // other negative value leaves itemIcon unchanged.
                                            if (equip.props[2] >= 0) {
                                                itemIcon = Equipment.numberFont.getImage(equip.props[2]);
                                            } else if (equip.props[2] == -1) {
                                                itemIcon = ResManager.faceImages[equip.icons[equip.props[5]]];
                                            }
                                            itemInfoText.setColor(16774102);
                                            break;
                                        }
                                        return;
                                    case 2:
                                        if (o instanceof Horse) {
                                            Horse horse = (Horse) packet.args[1];
                                            String text = new StringBuffer(horse.name).append("\n").append(desc).append("\n")
                                                    .toString();
                                            game.showMessage(text);
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                            break;
                        case 53:
                            {
                                String text;
                                if (!(text = in.readUTF()).equals("")) {
                                    game.showMessage(text);
                                    return;
                                }
                                break;
                            }
                        case 57:
                            {
                                readPrestige(in);
                                ScreenManager.show("rPstg");
                                return;
                            }
                        case 58:
                            {
                                int readInt = in.readInt();
                                listItems = new String[readInt];
                                columnKinds = new int[readInt];
                                for (int i = 0; i < readInt; i++) {
                                    listItems[i] = in.readUTF();
                                    columnKinds[i] = in.readInt();
                                }
                                ScreenManager.show("sTop");
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 4:
                    switch (packet.command) {
                        case 12:
                            {
                                SlotState slot = (SlotState) packet.args[0];
                                // The slotted item leaves the bag first, then the second item
                                // named by id and time id, and only then is the new equip added
                                // under the original slot's bound flag.
                                game.player.getData().bag.add(slot.getItem(), -1, slot.bound, slot.timeId);
                                int readInt = in.readInt();
                                int readInt1 = in.readInt();
                                Equipment equip = new Equipment(in);
                                int readInt2 = in.readInt();
                                game.player.getData().bag.add(game.player.getData().bag.findById(readInt, 1, readInt1).getItem(), -1, false, readInt1);
                                game.player.getData().bag.add(equip, 1, slot.bound, readInt2);
                                refreshBag(-1);
                                game.player.bagMode = 1;
                                game.player.cursor = game.player.getData().bag.items.size() - 1;
                                if (game.player.cursor > 3) {
                                    // Scrolls to the first cell of the last row of a four column
                                    // grid: 10 slots give (9 / 4) << 2 = 8. Division happens
                                    // before the shift.
                                    game.player.scrollTop = (game.player.slots.size() - 1) / 4 << 2;
                                }
                                game.showMessage("\u5f00\u5b54\u6210\u529f");
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 5:
                    switch (packet.command) {
                        case 5:
                            {
                                // The card record is read before the count because arguments are
                                // evaluated left to right.
                                game.player.getData().bag.add(new Card(in), in.readInt(), false, 0);
                                game.showMessage("\u8f6c\u6362\u6210\u529f");
                                return;
                            }
                        case 12:
                            {
                                MainCanvas.qqLinkId = in.readUTF();
                                new StringBuffer().append("QQLinkID:").append(MainCanvas.qqLinkId).toString();
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 6:
                    switch (packet.command) {
                        case 3:
                            {
                                Card item = new Card(in);
                                game.player.role.bag.add(item, -1, false, 0);
                                game.player.role.applyItem(item);
                                game.player.updateBag(game.player.getData().bag);
                                refreshBag(-1);
                                return;
                            }
                        case 6:
                            game.player.getData().removeEquip(game.player.selectedItem());
                            refreshEquip();
                            break;
                        default:
                            break;
                    }
                    return;
                case 7:
                    switch (packet.command) {
                        case 2:
                            {
                                StringBuffer buffer = new StringBuffer("");
                                int readInt = in.readInt();
                                // Runs readInt times; a count of 0 or less appends nothing, and
                                // the empty result then shows the second message.
                                while (--readInt >= 0) {
                                    buffer.append(in.readUTF()).append("\n");
                                }
                                if (buffer.toString() != null && !buffer.toString().equals("")) {
                                    game.showMessage(new StringBuffer().append("\u6b64\u602a\u7269\u51fa\u73b0\u5728:")
                                            .append(buffer.toString()).toString());
                                    break;
                                }
                                game.showMessage("\u6b64\u602a\u7269\u4e0d\u5728\u4efb\u4f55\u5730\u56fe\u4e0a\u968f\u673a\u51fa\u73b0");
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                case 8:
                    switch (packet.command) {
                        case 7:
                            shopNpc = new Npc();
                            shopNpc.setRole(new Role());
                            shopNpc.role.bag = new ItemInventory(in);
                            shopNpc.openBag(-2);
                            break;
                        case 8:
                            shopNames = new String[in.readInt()];
                            for (int i = 0; i < shopNames.length; i++) {
                                shopNames[i] = in.readUTF();
                            }
                            shopMenu = new ScrollList(shopNames);
                            break;
                        case 9:
                            {
                                shopNpc = new Npc();
                                shopNpc.setRole(new Role());
                                ItemInventory items = new ItemInventory();
                                // Capacity is set before read fills the list.
                                items.capacity = in.readInt();
                                items.read(in);
                                shopNpc.role.bag = items;
                                shopNpc.openBag(-2);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 10:
                    break;
                case 13:
                    switch (packet.command) {
                        case 7:
                        case 8:
                            ScreenManager.reload("sFriends");
                            break;
                        default:
                            break;
                    }
                    return;
                case 14:
                    switch (packet.command) {
                        case 2:
                            friendPage = 1;
                            friendPageCount = 0;
                            requestFriends(0);
                            return;
                        case 3:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    friendGrid = null;
                                    game.showMessage("\u597d\u53cb\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u597d\u53cb\u540e\u53ef\u76f4\u63a5\u5728\u8fd9\u7ed9\u597d\u53cb\u53d1\u90ae\u4ef6\u3001\u804a\u5929\u7b49");
                                    return;
                                }
                                friendPageCount = readInt % 8 == 0 ? readInt / 8 : readInt / 8 + 1;
                                int readInt1;
                                int[] is = new int[readInt1 = in.readInt()];
                                Role[] roles = new Role[readInt1];
                                for (int i = 0; i < readInt1; i++) {
                                    roles[i] = new Role();
                                    roles[i].readData(in, (byte) 7);
                                    is[i] = in.readInt();
                                }
                                Object[][] os = new Object[readInt1][4];
                                for (int i = 0; i < readInt1; i++) {
                                    os[i][0] = Npc.fontMain.getImage((roles[i].appearance[0] << 1) + roles[i].profession % 10);
                                    os[i][1] = roles[i].name;
                                    os[i][2] = new StringBuffer().append(roles[i].getAttribute(0)).append("\u7ea7").toString();
                                    if (is[i] > 0) {
                                        os[i][3] = new StringBuffer().append(is[i]).append("\u7ebf").toString();
                                    } else if (is[i] == 0) {
                                        os[i][3] = "\u79bb";
                                    }
                                }
                                if (friendGrid == null) {
                                    friendGrid = new DataGrid(os, true);
                                    friendGrid.setPageSize(8);
                                } else {
                                    friendGrid.setRows(os);
                                }
                                friendGrid.setColor(16774102);
                                break;
                            }
                        case 5:
                            game.player.onFriendMessage(message);
                            requestBlackList(0);
                            return;
                        case 6:
                            blackListPage = 1;
                            blackListPageCount = 0;
                            requestBlackList(0);
                            return;
                        case 7:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{0, 24, 34});
                                    blackListGrid = null;
                                    game.showMessage("\u9ed1\u540d\u5355\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u73a9\u5bb6\u9ed1\u540d\u5355\u540e\uff0c\u5c4f\u853d\u8be5\u73a9\u5bb6\u5728\u5404\u4e2a\u9891\u9053\u804a\u5929");
                                    return;
                                }
                                blackListPageCount = readInt % 8 == 0 ? readInt / 8 : readInt / 8 + 1;
                                int readInt1;
                                int[] is = new int[readInt1 = in.readInt()];
                                Role[] roles = new Role[readInt1];
                                Object[][] os = new Object[readInt1][4];
                                for (int i = 0; i < readInt1; i++) {
                                    roles[i] = new Role();
                                    roles[i].readData(in, (byte) 7);
                                    is[i] = in.readInt();
                                    os[i][0] = Npc.fontMain.getImage((roles[i].appearance[0] << 1) + roles[i].profession % 10);
                                    os[i][1] = roles[i].name;
                                    os[i][2] = new StringBuffer().append(roles[i].getAttribute(0)).append("\u7ea7").toString();
                                    if (is[i] == 1) {
                                        os[i][3] = "";
                                    } else if (is[i] == 0) {
                                        os[i][3] = "";
                                    }
                                }
                                if (blackListGrid == null) {
                                    blackListGrid = new DataGrid(os, true);
                                    blackListGrid.setPageSize(8);
                                } else {
                                    blackListGrid.setRows(os);
                                }
                                // Commands are changed only while the blacklist screen is current.
                                if (ScreenManager.current().key.equals("sBlackName")) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{14, 24, 34});
                                }
                                blackListGrid.setColor(16774102);
                                return;
                            }
                        default:
                            break;
                    }
                    return;
                case 19:
                    switch (packet.command) {
                        case 1:
                            {
                                ((GameFrameCanvas) game).clearCommands();
                                if (readingMail && mailMode == 1) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{3, 24});
                                } else {
                                    ((GameFrameCanvas) game).setCommands(new int[]{1, 24});
                                }
                                // With no attachments and no horse the packet ends early, before
                                // the fee int is read.
                                if (attachments == null && (packet.args == null || (Horse) packet.args[0] == null)) {
                                    game.showMessage("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!");
                                    return;
                                }
                                int readInt = in.readInt();
                                if (attachments != null) {
                                    int length = attachments.length;
                                    // Each sent attachment is removed from the bag with its full
                                    // count, bound flag and time id, so the bag entry matches
                                    // exactly.
                                    while (--length >= 0) {
                                        if (attachments[length] != null) {
                                            game.player.getData().bag.add(attachments[length].getItem(), -attachments[length].count, attachments[length].bound, attachments[length].timeId);
                                        }
                                    }
                                }
                                if (mailCosts != null) {
                                    game.player.getData().bag.addGold(-mailCosts[0]);
                                }
                                // A nonzero value is an extra fee taken from gold on top of
                                // mailCosts[0].
                                if (readInt == 0) {
                                    game.showMessage("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!");
                                } else {
                                    game.player.role.bag.addGold(-readInt);
                                    game.showMessage(new StringBuffer()
                                            .append("\u90ae\u4ef6\u53d1\u9001\u6210\u529f\uff01\u6bcf\u4ef6\u7269\u54c1\u4ef7\u683c\u6536\u53d610\u91d1\u5e01\u624b\u7eed\u8d39,\u5171\u8ba1:")
                                            .append(readInt).append("\u91d1\u5e01").toString());
                                }
                                if (packet.args != null && (Horse) packet.args[0] != null) {
                                    removeHorse(game.player, ((Horse) packet.args[0]).id);
                                    sortHorses(game.player.getData().horses);
                                }
                                if (composePanel != null) {
                                    composePanel.setVisible(false);
                                }
                                if (mailContentField != null) {
                                    // The draft text is saved before clearCompose runs.
                                    MainCanvas.saveRecord(MainCanvas.mailDraftKey, mailContentField.getString());
                                }
                                clearCompose();
                                // The reload checks are tried in order and the first match wins;
                                // mailMode 1 with any contact list still open reloads the mail
                                // screen.
                                if (mailMode == 1 && memberMenu != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1 && friendGrid != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1 && contactMenu != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1 && onlineGrid != null) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (readingMail && mailMode == 1) {
                                    requestMail(0);
                                    return;
                                }
                                if (currentPanel != null && currentPanel.key.equals("cGm")) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (game.openMode == 2) {
                                    ScreenManager.reload("cMail");
                                    return;
                                }
                                if (mailMode == 1) {
                                    requestMail(-1);
                                    return;
                                }
                                break;
                            }
                        case 2:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    game.showMessage("\u65e0\u4fe1\u4ef6");
                                    requestMail(-1);
                                    return;
                                }
                                mails = new MailEntry[readInt];
                                Object[][] os = new Object[readInt][];
                                for (int i = 0; i < readInt; i++) {
                                    mails[i] = new MailEntry(in);
                                    os[i] = mails[i].toRow();
                                    if (mails[i].state == 0) {
                                        unreadCount++;
                                    }
                                }
                                mailGrid = new DataGrid(os, false);
                                mailGrid.setColor(16774102);
                                mailGrid.setPageSize(7);
                                mailGrid.setSpacing(6, 8);
                                mailGrid.setPosition(25, 65);
                                // The previous selection is restored only while it still fits the
                                // new list.
                                if (mailScroll < mailGrid.rowCount) {
                                    mailGrid.selected = mailScroll;
                                }
                                updateMailCommands();
                                return;
                            }
                        case 3:
                            {
                                readingMail = true;
                                // The first two fields are skipped; the third is the body, stored
                                // on the mail at selectedMail, which must be a valid index into
                                // mails.
                                in.readUTF();
                                in.readLong();
                                mails[selectedMail].setContent(in.readUTF());
                                // The text area sits below two header lines: with a 16 pixel font
                                // it is 140 - 32 - 5 = 103 high and starts at y 57.
                                mailText = new RichTextView(mails[selectedMail].content, MainMIDlet.font, 222, 140 - (MainMIDlet.fontHeight << 1) - 5);
                                mailText.setAlign(17);
                                mailText.setPosition(126, 25 + (MainMIDlet.fontHeight << 1));
                                mailText.setColor(16774102);
                                mailMenu = null;
                                // Mail with an attachment gets the extra command and returns
                                // before updateMailCommands.
                                if (mails[selectedMail].attachmentFlag != 0) {
                                    ((GameFrameCanvas) game).setCommands(new int[]{3, 24, 31});
                                    return;
                                }
                                ((GameFrameCanvas) game).setCommands(new int[]{3, 24});
                                updateMailCommands();
                                return;
                            }
                        case 4:
                            mailMenu = null;
                            reloadMails();
                            return;
                        case 5:
                            {
                                updateMailCommands();
                                attachmentIndex = 0;
                                mailMenu = null;
                                // mailCosts is written into, not allocated here, so it must
                                // already exist before this packet arrives.
                                mailCosts[0] = in.readInt();
                                attachments = new SlotState[3];
                                // The three attachment slots are fixed by position: 0 holds an
                                // equip, 1 a card and 2 a misc item. Only the equip carries a
                                // bound flag; a count of 0 or less leaves the slot null.
                                for (int i = 0; i < 3; i++) {
                                    int readInt;
                                    if ((readInt = in.readInt()) > 0) {
                                        new StringBuffer().append("mailAnum==").append(readInt).append(",").append(i)
                                                .toString();
                                        switch (i) {
                                            case 0:
                                                // Java evaluates arguments left to right, so the
                                                // equip record is read first, then count, bound flag
                                                // and time id; reordering these arguments would
                                                // misread the stream.
                                                attachments[i] = new SlotState(new Equipment(in), in.readInt(), in.readInt() == 1,
                                                        in.readInt());
                                                break;
                                            case 1:
                                                attachments[i] = new SlotState(new Card(in), in.readInt(), false, in.readInt());
                                                break;
                                            case 2:
                                                attachments[i] = new SlotState(new Card(in), in.readInt(), false, in.readInt());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                in.readInt();
                                mailHorse = null;
                                int readInt1;
                                // -1 means no horse is attached; any other value is the horse id,
                                // and its record follows.
                                if ((readInt1 = in.readInt()) != -1) {
                                    mailHorse = new Horse(readInt1, in);
                                    horseInfo = mailHorse.createInfo(40, 130, 170, 135);
                                    horseView = createHorseView(mailHorse);
                                }
                                // The wire sends index 2 before index 1.
                                mailCosts[2] = in.readInt();
                                mailCosts[1] = in.readInt();
                                ((GameFrameCanvas) game).setCommands(new int[]{6, 24});
                                return;
                            }
                        case 6:
                            {
                                if (mailCosts[2] > 0) {
                                    // The by-name lookup must succeed whenever mailCosts[2] is
                                    // positive; a null result throws here.
                                    game.player.getData().bag.add(game.player.getData().bag.findByName("\u91d1\u6761", 1, 0).getItem(), -mailCosts[2], false, 0);
                                }
                                new StringBuffer().append("pag::").append(game.player.role.bag).toString();
                                game.player.role.bag.gold -= mailCosts[1];
                                ItemInventory items = new ItemInventory(in);
                                int readInt = in.readInt();
                                new StringBuffer().append("\u9a91\u5ba0:").append(readInt).toString();
                                if (readInt != -1) {
                                    addHorseToSlot(game.player, new Horse(readInt, in));
                                }
                                ItemInventory.merge(game.player.role.bag, items);
                                takingAttachment = false;
                                reloadMails();
                                return;
                            }
                        case 7:
                            {
                                game.showMessage("\u90ae\u4ef6\u5df2\u5168\u90e8\u5220\u9664!");
                                return;
                            }
                        case 8:
                            {
                                mailMenu = null;
                                reloadMails();
                                game.showMessage("\u9000\u4fe1\u6210\u529f");
                                return;
                            }
                        case 11:
                            {
                                game.showMessage("\u90ae\u4ef6\u5df2\u5168\u90e8\u5220\u9664!");
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 20:
                    switch (packet.command) {
                        case 1:
                            try {
                                game.flyGuide = new FlyGuide(in);
                                return;
                            } catch (Exception e) {
                                game.flyGuide = null;
                                return;
                            }
                        case 2:
                            FlyGuide.selected = in.readInt();
                            // Relies on the guide built by command 1; a failed command 1 leaves
                            // flyGuide null.
                            game.flyGuide.select(FlyGuide.selected);
                            game.flyGuide.ready = true;
                            return;
                        case 3:
                            {
                                String text = in.readUTF();
                                int readInt = in.readInt();
                                this.flyCost = 0;
                                if (readInt > 0) {
                                    game.flyGuide.npcs = new String[readInt][4];
                                    String[] ss = new String[readInt];
                                    for (int i = 0; i < readInt; i++) {
                                        // Column 0 is a string and columns 1 to 3 are ints stored
                                        // as decimal text; columns 2 and 3 appear in parentheses
                                        // in the label.
                                        for (int i1 = 0; i1 < 4; i1++) {
                                            if (i1 == 0) {
                                                game.flyGuide.npcs[i][i1] = in.readUTF();
                                            } else {
                                                game.flyGuide.npcs[i][i1] = new StringBuffer().append(in.readInt()).append("")
                                                        .toString();
                                            }
                                        }
                                        ss[i] = new StringBuffer().append("NPC").append(game.flyGuide.npcs[i][0])
                                                .append("\u5750\u6807(").append(game.flyGuide.npcs[i][2]).append(",")
                                                .append(game.flyGuide.npcs[i][3]).append(")").toString();
                                    }
                                    // -2 and -1 select fixed notices; any other value is shown as
                                    // the cost.
                                    this.flyCost = in.readInt();
                                    game.flyGuide.menu = new ScrollList(ss);
                                    ((GameFrameCanvas) game).setCommands(new int[]{1, 24});
                                    switch (this.flyCost) {
                                        case -2:
                                            game.flyGuide.menu.setDescription(new RichTextView("\u60a8\u6240\u5728\u573a\u666f\u4e0d\u5141\u8bb8\u98de\u51fa\u54e6\uff01\u5076\u5c14\u953b\u70bc\u4e00\u4e0b\u8eab\u4f53\u5427\uff0c\u8dd1\u8dd1\u66f4\u5065\u5eb7",
                                                    MainMIDlet.font, 210, MainMIDlet.fontHeight * 3));
                                            break;
                                        case -1:
                                            game.flyGuide.menu.setDescription(new RichTextView("\u6b64\u573a\u666f\u7981\u6b62\u98de\u5165",
                                                    MainMIDlet.font, 210, MainMIDlet.fontHeight * 3));
                                            break;
                                        default:
                                            game.flyGuide.menu.setDescription(new RichTextView(new StringBuffer()
                                                    .append("\u4f20\u9001\u5230\u6b64\u5904\u9700\u8981\u6d88\u8017")
                                                    .append(this.flyCost)
                                                    .append("\u4e2a\u98de\u7fd4\u4e4b\u7fbd\uff0c\u60a8\u662f\u5426\u786e\u8ba4\u98de\u884c\uff1f")
                                                    .toString(), MainMIDlet.font, 210, MainMIDlet.fontHeight * 3));
                                            break;
                                    }
                                } else {
                                    // The cost is read even with no entries, so the stream stays
                                    // aligned and the checks below still see it.
                                    this.flyCost = in.readInt();
                                }
                                // When the text holds the marker substring and no entries were
                                // listed, the cost decides between the two notices and the fly
                                // dialog; otherwise a listed result just breaks.
                                if (text != null) {
                                    if (text.indexOf("\u6ca1\u6709\u602a\u7269") != -1) {
                                        if (readInt <= 0) {
                                            switch (this.flyCost) {
                                                case -2:
                                                    {
                                                        game.showMessage("\u60a8\u6240\u5728\u573a\u666f\u4e0d\u5141\u8bb8\u98de\u51fa\u54e6\uff01\u5076\u5c14\u953b\u70bc\u4e00\u4e0b\u8eab\u4f53\u5427\uff0c\u8dd1\u8dd1\u66f4\u5065\u5eb7");
                                                        return;
                                                    }
                                                case -1:
                                                    {
                                                        game.showMessage("\u6b64\u573a\u666f\u7981\u6b62\u98de\u5165");
                                                        return;
                                                    }
                                                default:
                                                    MainCanvas.showDialog(createFlyDialog(this.flyCost));
                                                    return;
                                            }
                                        }
                                        break;
                                    }
                                    switch (this.flyCost) {
                                        case -2:
                                            {
                                                game.showMessage("\u60a8\u6240\u5728\u573a\u666f\u4e0d\u5141\u8bb8\u98de\u51fa\u54e6\uff01\u5076\u5c14\u953b\u70bc\u4e00\u4e0b\u8eab\u4f53\u5427\uff0c\u8dd1\u8dd1\u66f4\u5065\u5eb7");
                                                return;
                                            }
                                        case -1:
                                            {
                                                game.showMessage("\u6b64\u573a\u666f\u7981\u6b62\u98de\u5165");
                                                return;
                                            }
                                        default:
                                            {
                                                InfoCard dialog = new InfoCard(text);
                                                dialog.addButton(1, 0, "rFly");
                                                dialog.setFooter(24, "!back");
                                                MainCanvas.showDialog(dialog);
                                                return;
                                            }
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 21:
                    switch (packet.command) {
                        case 2:
                            {
                                game.showMessage("\u5e2e\u6d3e\u5df2\u7ecf\u89e3\u6563!");
                                game.player.getData().guild = null;
                                ScreenManager.reload("cFC");
                                return;
                            }
                        case 4:
                            guildNotice = new RichTextView(in.readUTF(), MainMIDlet.font, 216, 124 - MainMIDlet.fontHeight);
                            guildNotice.setPosition(13, 33 + MainMIDlet.fontHeight);
                            guildNotice.setColor(16774102);
                            ((GameFrameCanvas) game).setCommands(new int[]{3, 24, 36});
                            return;
                        case 7:
                            {
                                // args[0] is true when the player left the guild; false means
                                // another member was removed, and the member list is reloaded from
                                // its first page.
                                if ((Boolean) packet.args[0]) {
                                    game.showMessage("\u6210\u529f\u9000\u51fa\u5e2e\u6d3e");
                                    game.player.getData().guild = null;
                                    return;
                                }
                                game.showMessage("\u8e22\u51fa\u6210\u529f");
                                memberMenu = null;
                                memberScroll = 0;
                                memberPage = 1;
                                requestMembers(memberFilter);
                                return;
                            }
                        case 8:
                            memberScroll = 0;
                            memberPage = 1;
                            memberMenu = null;
                            requestMembers(memberFilter);
                            return;
                        case 9:
                            guildRank = in.readInt();
                            // The menu grows with rank; rank 3 swaps entry 1 for entries 2 and 4.
                            // An unknown rank leaves guildMenu as it was.
                            switch (guildRank) {
                                case 0:
                                    guildMenu = new ScrollList(new String[]{guildActions[0], guildActions[1], guildActions[5], guildActions[6], guildActions[7]});
                                    return;
                                case 1:
                                    guildMenu = new ScrollList(new String[]{guildActions[0], guildActions[1], guildActions[3], guildActions[5], guildActions[6], guildActions[7]});
                                    return;
                                case 2:
                                    guildMenu = new ScrollList(new String[]{guildActions[0], guildActions[1], guildActions[3], guildActions[5], guildActions[6], guildActions[7]});
                                    return;
                                case 3:
                                    guildMenu = new ScrollList(new String[]{guildActions[0], guildActions[2], guildActions[3], guildActions[4], guildActions[5], guildActions[6], guildActions[7]});
                                    return;
                                default:
                                    return;
                            }
                        case 10:
                            {
                                memberTotal = in.readInt();
                                memberCount = in.readInt();
                                Object[][] os = new Object[memberCount][5];
                                for (int i = 0; i < memberCount; i++) {
                                    Role role = new Role();
                                    Unit unit = role;
                                    role.readData(in, (byte) 7);
                                    os[i][0] = unit;
                                    // The wire sends column 2 before column 1, so the assignment
                                    // order mirrors the stream, not the column order.
                                    os[i][2] = new Integer(in.readInt());
                                    os[i][1] = new Integer(in.readInt());
                                    os[i][3] = new Integer(in.readInt());
                                    os[i][4] = new Integer(in.readInt());
                                    new StringBuffer().append("\u540d\u5b57 =").append(unit.name).append("\u804c\u52a1 = ")
                                            .append(os[i][2]).toString();
                                }
                                memberRows = os;
                                if (memberActions != null) {
                                    memberActions = null;
                                }
                                ((GameFrameCanvas) game).setCommands(new int[]{1, 24, 36});
                                return;
                            }
                        case 12:
                            game.player.guildName = in.readUTF();
                            game.player.guildLevel = in.readInt();
                            game.player.guildPost = in.readInt();
                            ScreenManager.closeAll();
                            return;
                        case 18:
                            {
                                ((GameFrameCanvas) game).setCommands(new int[]{24});
                                guildInfo = new String[7];
                                guildInfo[0] = in.readUTF();
                                guildInfo[1] = Integer.toString(in.readInt());
                                guildInfo[2] = in.readUTF();
                                guildInfo[3] = in.readUTF();
                                guildInfo[4] = Integer.toString(in.readInt());
                                guildInfo[5] = in.readUTF();
                                guildInfo[6] = in.readUTF();
                                int readInt = in.readInt();
                                guildRows = new String[readInt][4];
                                for (int i = 0; i < readInt; i++) {
                                    guildRows[i][0] = Integer.toString(in.readInt());
                                    guildRows[i][1] = in.readUTF();
                                    guildRows[i][2] = Integer.toString(in.readInt());
                                    guildRows[i][3] = Integer.toString(in.readInt());
                                }
                                // Guild rows reuse the rank paging fields, with guildPageSize as
                                // the page size.
                                rankTotal = guildRows.length;
                                rankPageSize = guildPageSize;
                                rankPageCount = rankTotal % rankPageSize == 0 ? rankTotal / rankPageSize : rankTotal / rankPageSize + 1;
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 28:
                    {
                        switch (packet.command) {
                            case 1:
                            case 6:
                                break;
                            case 2:
                                {
                                    int readInt = in.readInt();
                                    // The cost is subtracted from the selected horse's exp, then
                                    // each listed attribute index gets its new value.
                                    game.player.getData().horses[horseIndex].exp -= readInt;
                                    game.showMessage(new StringBuffer()
                                            .append("\u5347\u7ea7\u8be5\u9879\u5c5e\u6027\u6d88\u8017\u4e86")
                                            .append(readInt).append("\u7ecf\u9a8c").toString());
                                    int readInt1 = in.readInt();
                                    for (int i1 = 0; i1 < readInt1; i1++) {
                                        int readInt2 = in.readInt();
                                        game.player.getData().horses[horseIndex].attrs[readInt2] = in.readInt();
                                    }
                                    game.player.getData().readData(in, (byte) 1);
                                    game.player.getData().readData(in, (byte) 2);
                                    return;
                                }
                            case 3:
                                if (game.player.currentSlot().getItem() instanceof Equipment) {
                                    SlotState slot = (SlotState) packet.args[0];
                                    new StringBuffer().append("\u5931\u53bb=").append(slot.getItem().name).append("_")
                                            .append(((Integer) packet.args[1]).intValue()).toString();
                                    game.player.getData().bag.add(slot.getItem(), -((Integer) packet.args[1]).intValue(), slot.bound, slot.timeId);
                                }
                                break;
                            case 4:
                                game.player.getData().readData(in, (byte) 1);
                                game.player.getData().readData(in, (byte) 2);
                                game.player.getData().mountState = in.readInt();
                                // With rideState 0 the mount model follows the horse at
                                // horseIndex.
                                if (rideState == 0) {
                                    game.player.getData().mountModel = game.player.getData().horses[horseIndex].model;
                                }
                                // A mountState of -1 means not mounted and restores the default
                                // look; any other value uses the mount model's body and head.
                                if (game.player.getData().mountState == -1) {
                                    game.player.avatar.setLook(HeroView.defaultBody, HeroView.defaultHead, game.player.getData().getLook());
                                } else {
                                    game.player.avatar.setLook(ResManager.bodyOf(game.player.getData().mountModel), ResManager.headOf(game.player.getData().mountModel), game.player.getData().getLook());
                                }
                                game.player.avatar.copyLook(game.player.avatar);
                                return;
                            case 5:
                                {
                                    Card oldCard = null;
                                    Equipment oldEquip = null;
                                    int i;
                                    if (this.pendingEquip != null) {
                                        // The equip's slot property minus 11 gives the index into
                                        // equips, so a property of 13 selects equips[2].
                                        i = ((Equipment) this.pendingEquip.getItem()).getProp(5) - 11;
                                        oldEquip = game.player.getData().horses[horseIndex].equips[i];
                                    } else if (activeSlot == 1) {
                                        // slot 16 holds the horse's image card
                                        i = 16;
                                        if ((oldCard = game.player.getData().horses[horseIndex].card) != null) {
                                            new StringBuffer().append("\u65e7\u5f62\u8c61\u5361 =").append(oldCard.timeId)
                                                    .toString();
                                        }
                                    } else {
                                        // activeSlot is offset by two from the equips index, so
                                        // activeSlot 3 selects equips[1]; activeSlot 1 is taken by
                                        // the card branch above.
                                        i = activeSlot - 2;
                                        oldEquip = game.player.getData().horses[horseIndex].equips[i];
                                    }
                                    // The old equip and card were captured above because this
                                    // replacement drops the only references to them; reading them
                                    // after new Horse(in) would return the new horse's items
                                    // instead.
                                    game.player.getData().horses[horseIndex] = null;
                                    game.player.getData().horses[horseIndex] = new Horse(in);
                                    game.player.getData().readData(in, (byte) 1);
                                    game.player.getData().readData(in, (byte) 2);
                                    // 16 is only a marker that the card slot changed, never an
                                    // equips index; this branch returns before equips[i] is
                                    // touched.
                                    if (i == 16) {
                                        Card newCard = game.player.getData().horses[horseIndex].card;
                                        if (oldCard != null) {
                                            game.player.getData().bag.add(oldCard.toItem(), 1, true, oldCard.timeId);
                                        }
                                        if (newCard != null) {
                                            game.player.getData().bag.add(newCard.toItem(), -1, true, newCard.timeId);
                                        }
                                        // After a card change the bag is reopened and the equip
                                        // steps below are skipped.
                                        game.player.openBag(-1);
                                        return;
                                    }
                                    if (oldEquip != null) {
                                        game.player.getData().bag.add(oldEquip, 1, true, oldEquip.timeId);
                                        new StringBuffer().append("\u9a91\u5ba0\u88c5\u5907\u9650\u65f6ID= ")
                                                .append(oldEquip.timeId).toString();
                                    }
                                    if (game.player.getData().horses[horseIndex].equips[i] != null) {
                                        // The new equip leaves the bag with the bound flag and
                                        // time id of the player's current bag slot, which is where
                                        // it was equipped from.
                                        game.player.getData().bag.add(game.player.getData().horses[horseIndex].equips[i], -1, game.player.currentSlot().bound, game.player.currentSlot().timeId);
                                    }
                                    equipChanged = false;
                                    // A pending equip reloads the horse screen and is then
                                    // cleared; otherwise the screen stays as it is.
                                    if (this.pendingEquip != null) {
                                        ScreenManager.reload("rHorse");
                                        this.pendingEquip = null;
                                        return;
                                    }
                                    return;
                                }
                            case 8:
                                {
                                    int readInt = in.readInt();
                                    removeHorse(game.player, readInt);
                                    sortHorses(game.player.getData().horses);
                                    resetHorseList();
                                    refreshHorseMenu();
                                    showHorse(game.player.getData().horses[horseIndex]);
                                    return;
                                }
                            case 12:
                                {
                                    game.player.getData().horses[horseIndex] = null;
                                    game.player.getData().horses[horseIndex] = new Horse(in);
                                    new StringBuffer().append("type = ").append(game.player.getData().horses[horseIndex]).toString();
                                    showHorse(game.player.getData().horses[horseIndex]);
                                    game.showMessage("\u8fdb\u5316\u6210\u529f");
                                    actionMenu4 = null;
                                    return;
                                }
                            case 13:
                                {
                                    String text = in.readUTF();
                                    String horseId = new StringBuffer().append("").append(game.player.getData().horses[horseIndex].id).toString();
                                    InfoCard dialog = new InfoCard(text);
                                    // Confirming the dialog sends module 28 command 14 with the
                                    // selected horse's id as text.
                                    dialog.setAction(1, ScreenManager.request(true, 28, 14, new Object[]{horseId}));
                                    dialog.setFooter(24, "!back");
                                    dialog.setProperty("listener", this);
                                    MainCanvas.showDialog(dialog);
                                    return;
                                }
                            case 14:
                                {
                                    in.readInt();
                                    game.player.getData().horses[horseIndex] = null;
                                    game.player.getData().horses[horseIndex] = new Horse(in);
                                    new StringBuffer().append(" \u5ba0\u7269\u54c1\u8d28\u63d0\u5347  type = ")
                                            .append(game.player.getData().horses[horseIndex]).toString();
                                    showHorse(game.player.getData().horses[horseIndex]);
                                    actionMenu4 = null;
                                    return;
                                }
                            default:
                                return;
                        }
                        // Commands 1, 3 and 6 reach this point because only their cases break out
                        // of the switch; all three carry a horse id followed by a full horse
                        // record.
                        int readInt = in.readInt();
                        for (int i = 0; i < game.player.getData().horses.length; i++) {
                            if (game.player.getData().horses[i] != null && game.player.getData().horses[i].id == readInt) {
                                // The horse is replaced where its id matches, but the view below
                                // always shows the horse at horseIndex.
                                game.player.getData().horses[i] = new Horse(readInt, in);
                                showHorse(game.player.getData().horses[horseIndex]);
                                updateHorse(game.player.getData().horses[i]);
                                break;
                            }
                        }
                        // These two blocks are read whether or not a horse matched, so the stream
                        // stays aligned for the next packet.
                        game.player.getData().readData(in, (byte) 1);
                        game.player.getData().readData(in, (byte) 2);
                        return;
                    }
                case 29:
                    switch (packet.command) {
                        case 1:
                        case 4:
                        case 6:
                            return;
                        case 2:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == -1) {
                                    game.player.getData().formationName = "";
                                } else if (findFormation(readInt) != null) {
                                    game.player.getData().formationName = findFormation(readInt).name;
                                }
                                // A formation id of -1 clears the name; an unknown id keeps the
                                // old name but still sets activeFormation to the lookup result.
                                activeFormation = findFormation(readInt);
                                activeFlag = in.readInt() == 1;
                                break;
                            }
                        case 3:
                            {
                                readFormations(in);
                                ScreenManager.show("rFrmt");
                                return;
                            }
                        case 5:
                            setFormationLevel(in.readInt());
                            return;
                        default:
                            break;
                    }
                    return;
                case 30:
                    switch (packet.command) {
                        case 1:
                            {
                                readLabels(in);
                                ScreenManager.show("rLabel");
                                return;
                            }
                        case 2:
                            game.player.getData().labelName = in.readUTF();
                            game.player.getData().labelId = in.readInt();
                            game.player.getData().readData(in, (byte) 1);
                            game.player.getData().readData(in, (byte) 2);
                            // With no labels the command bar is set directly, and commonMode picks
                            // between 42 and 43.
                            if (labelNames.length == 0) {
                                ((GameFrameCanvas) game).setCommands(new int[]{1, !commonMode ? 42 : 43, 24});
                                return;
                            }
                            showLabels(commonMode);
                            return;
                        case 3:
                            {
                                int index = indexOfLabel(in.readUTF());
                                new StringBuffer().append("\u957f\u5ea6index = ").append(index).toString();
                                // An unknown label name leaves the flag int unread.
                                if (index != -1) {
                                    allUsableFlags[index] = in.readInt() == 1;
                                }
                                if (commonMode) {
                                    updateLabels(commonMode);
                                    return;
                                }
                                break;
                            }
                        case 4:
                            {
                                in.readUTF();
                                String text = in.readUTF();
                                game.showMessage(text);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                case 31:
                    switch (packet.command) {
                        // A negative command shares its handler with the positive one.
                        case -6:
                        case 6:
                            {
                                ItemInventory depot = game.player.getData().depot;
                                Object[] args = packet.args;
                                SlotState slot = (SlotState) args[0];
                                int intValue = (Integer) args[1];
                                if (depot != null) {
                                    // The depot copy is skipped when the depot is not loaded, but
                                    // the bag is still reduced by the same count.
                                    depot.add(slot.getItem(), intValue, slot.bound, slot.timeId);
                                }
                                new StringBuffer().append("__").append(slot.getItem().name).append("_").append(intValue)
                                        .append("_").append(slot.bound).append("_").append(slot.timeId).toString();
                                game.player.getData().bag.add(slot.getItem(), -intValue, slot.bound, slot.timeId);
                                game.player.showList(game.player.bagTab, game.player.getData().bag);
                                return;
                            }
                        case -3:
                        case 3:
                            {
                                game.player.getData().depotSlots = in.readInt();
                                int readInt;
                                // A nonzero value is a count taken from the stack found by name,
                                // which must then exist.
                                if ((readInt = in.readInt()) != 0) {
                                    SlotState slot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0);
                                    game.player.getData().bag.add(slot.getItem(), -readInt, slot.bound, slot.timeId);
                                    game.player.showList(game.player.bagTab, game.player.getData().depot);
                                }
                                String text = in.readUTF();
                                if (!"".equals(text)) {
                                    game.showMessage(text);
                                    return;
                                }
                                return;
                            }
                        case -2:
                        case 2:
                            game.player.getData().depot = new ItemInventory(in);
                            game.player.showList(-1, game.player.getData().depot);
                            // The depot counts as loaded, and any pending confirmation is cleared
                            // before the expansion values are read.
                            depotState = 3;
                            confirmPending = false;
                            expandSlots = in.readInt();
                            consumeAmount = in.readInt();
                            return;
                        case -1:
                        case 1:
                            {
                                game.player.getData().depotSlots = in.readInt();
                                new StringBuffer().append("DEPOT_UNSEAL = ").append(game.player.getData().depotSlots).toString();
                                return;
                            }
                        case 4:
                        case 5:
                            lastCode = in.readUTF();
                            game.player.getData().depotCode = lastCode;
                            if (!"".equals(in.readUTF())) {
                                game.showMessage(in.readUTF());
                            }
                            game.refreshDepot();
                            return;
                        case 7:
                            {
                                ItemInventory depot = game.player.getData().depot;
                                Object[] args = packet.args;
                                SlotState slot = (SlotState) args[0];
                                int intValue = (Integer) args[1];
                                if (depot != null) {
                                    // The reverse of case 6: the depot loses the count and the bag
                                    // gains it, then the busy flag is cleared.
                                    depot.add(slot.getItem(), -intValue, slot.bound, slot.timeId);
                                }
                                game.player.getData().bag.add(slot.getItem(), intValue, slot.bound, slot.timeId);
                                game.depotBusy = false;
                                game.player.showList(-1, game.player.getData().depot);
                                depotState = 3;
                                return;
                            }
                        default:
                            return;
                    }
                case 100:
                    switch (packet.command) {
                        case 6:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    game.showMessage("\u60a8\u65e0\u5e10\u5355\u8bb0\u5f55");
                                    return;
                                }
                                String[][] ss = new String[readInt][6];
                                for (int i = 0; i < readInt; i++) {
                                    for (int i1 = 0; i1 < ss[i].length; i1++) {
                                        ss[i][i1] = in.readUTF();
                                        // Any field containing the marker text is replaced by the
                                        // marker alone and is not trimmed, even in the last
                                        // column.
                                        if (ss[i][i1].indexOf("\u5145\u503c") != -1) {
                                            ss[i][i1] = "\u5145\u503c";
                                        } else if (i1 == ss[i].length - 1) {
                                            // Keeps the 8 characters at indexes 2 to 9, so the
                                            // last field must be at least 10 characters long or
                                            // substring throws.
                                            ss[i][i1] = ss[i][i1].substring(2, 10);
                                        }
                                    }
                                }
                                accountRows = new String[readInt][4];
                                for (int i = 0; i < readInt; i++) {
                                    for (int i1 = 0; i1 < 4; i1++) {
                                        // Column 1 of "0" selects the alternate pair, columns 3
                                        // and 4, along with the second tag; column 5 is kept
                                        // either way.
                                        if (!ss[i][1].equals("0")) {
                                            accountRows[i][0] = new StringBuffer().append(ss[i][0]).append("[\u5b9d]").toString();
                                            accountRows[i][1] = ss[i][1];
                                            accountRows[i][2] = ss[i][2];
                                            accountRows[i][3] = ss[i][5];
                                        } else {
                                            accountRows[i][0] = new StringBuffer().append(ss[i][0]).append("[\u5e01]").toString();
                                            accountRows[i][1] = ss[i][3];
                                            accountRows[i][2] = ss[i][4];
                                            accountRows[i][3] = ss[i][5];
                                        }
                                    }
                                }
                                return;
                            }
                        case 12:
                            {
                                String text = in.readUTF();
                                // The height is rounded down to whole lines: with a 16 pixel font,
                                // 190 / 16 = 11 lines, giving 176.
                                guideEntry = new RichTextView(text, MainMIDlet.font, 190, 190 / MainMIDlet.fontHeight * MainMIDlet.fontHeight);
                                guideEntry.setAlign(3);
                                guideEntry.setPosition(120, 160);
                                guideEntry.setColor(16774102);
                                return;
                            }
                        case 16:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) == 0) {
                                    game.showMessage("\u6682\u672a\u5f00\u653e\u5145\u503c,\u656c\u8bf7\u671f\u5f85!");
                                    ScreenManager.reload("sVoucher");
                                    return;
                                }
                                this.rowHeights = new int[readInt];
                                entries = new RichTextView[readInt];
                                itemLists = new Vector[readInt];
                                for (int i = 0; i < readInt; i++) {
                                    this.rowHeights[i] = in.readInt();
                                    String label = in.readUTF();
                                    // rowHeights[i] is used as an index into priceLabels, so the
                                    // array grows to that index plus one. With 4 labels and a code
                                    // of 6, the new array has 7 entries; entry 6 gets the label
                                    // and entries 4 and 5 stay null.
                                    if (this.rowHeights[i] >= priceLabels.length) {
                                        String[] ss = new String[this.rowHeights[i] + 1];
                                        System.arraycopy(priceLabels, 0, ss, 0, priceLabels.length);
                                        for (int i1 = 0; i1 < ss.length; i1++) {
                                            if (i1 == this.rowHeights[i]) {
                                                ss[i1] = label;
                                            }
                                        }
                                        priceLabels = ss;
                                    }
                                    RichTextView entry = new RichTextView(label, MainMIDlet.font, 200, 0);
                                    entry.setColor(16774102);
                                    entries[i] = entry;
                                    itemLists[i] = new Vector();
                                    int readInt1 = in.readInt();
                                    // The row's kind code fixes the layout of itemLists[i]. Kind 0
                                    // always holds three strings and ignores the count. Kind 8
                                    // stores four elements per entry and the other kinds three, so
                                    // readers must step by that stride.
                                    if (this.rowHeights[i] == 0) {
                                        itemLists[i].addElement(in.readUTF());
                                        itemLists[i].addElement(in.readUTF());
                                        itemLists[i].addElement(in.readUTF());
                                    } else if (this.rowHeights[i] == 5) {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(in.readUTF());
                                            itemLists[i].addElement(in.readUTF());
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                        }
                                    } else if (this.rowHeights[i] == 6) {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(in.readUTF());
                                        }
                                    } else if (this.rowHeights[i] == 8) {
                                        new StringBuffer().append(i).append("_cmcc length  =").append(readInt1)
                                                .toString();
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                            itemLists[i].addElement(in.readUTF());
                                            new StringBuffer().append("add_money_son[").append(i).append("]_add_")
                                                    .append(i1).append("_X4").toString();
                                        }
                                    } else if (this.rowHeights[i] == 12) {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            String code = in.readUTF();
                                            itemLists[i].addElement(code);
                                            // Kind 12 rows store the fixed string "11" in the
                                            // second position, where other kinds store a value
                                            // read from the stream.
                                            itemLists[i].addElement("11");
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                        }
                                    } else {
                                        for (int i1 = 0; i1 < readInt1; i1++) {
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            itemLists[i].addElement(new Integer(in.readInt()));
                                            RichTextView option = new RichTextView(in.readUTF(), MainMIDlet.font, 200, 0);
                                            option.setColor(16774102);
                                            itemLists[i].addElement(option);
                                        }
                                    }
                                }
                                game.showMessage("\u8bf7\u60a8\u5728\u5373\u5c06\u8fdb\u884c\u7684\u5145\u503c\u64cd\u4f5c\u4e2d\uff0c\u7279\u522b\u6ce8\u610f\uff1a\u8bf7\u9009\u62e9\u4e0e\u60a8\u5145\u503c\u5361\u9762\u503c\u76f8\u540c\u7684\u9009\u9879\uff0c\u5426\u5219\u4f1a\u5bfc\u81f4\u5145\u503c\u5931\u8d25\u4e14\u5145\u503c\u5361\u4f5c\u5e9f\u3002\u5404\u5730\u79fb\u52a8\u8425\u4e1a\u5385\u3001\u62a5\u4ead\u6709\u552e\u3002\uff08\u652f\u6301\u5168\u56fd\u548c\u5730\u65b9\u5145\u503c\u5361\uff09");
                                break;
                            }
                        case 17:
                            {
                                int readInt;
                                if ((readInt = in.readInt()) > 0) {
                                    game.showMessage("\u5145\u503c\u6210\u529f");
                                    // Reached only after the pay panel was opened; the panel and
                                    // field are then dropped.
                                    payPanel.setVisible(false);
                                    cardField = null;
                                    payPanel = null;
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                default:
                    return;
            }
            // modules 8 and 10 continue here to handle a purchase result
            switch (packet.command) {
                // Only command 1 acts here; module 8's commands 7 to 9 also arrive but fall to
                // default.
                case 1:
                    {
                        SlotState slot;
                        if ((slot = (SlotState) packet.args[0]).getItem() instanceof Card && ((Card) slot.getItem()).kind == 4) {
                            game.showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5728\u9a91\u5ba0\u680f\u5185\u67e5\u770b\u6b64\u9a91\u5ba0");
                        } else {
                            game.showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5728\u9053\u5177\u680f\u5185\u67e5\u770b\u6b64\u7269\u54c1");
                        }
                        int readInt = in.readInt();
                        new StringBuffer().append("\u8d2d\u4e70\u6210\u529f type = ").append(readInt).toString();
                        // The bought count comes from the request's own args, not the stream, and
                        // must parse as an int.
                        int parseInt = Integer.parseInt(packet.args[1].toString());
                        int readInt1 = in.readInt();
                        int readInt2 = in.readInt();
                        new StringBuffer().append("price = ").append(readInt1).append(",type = ").append(readInt)
                                .append(",").append(slot.bound).toString();
                        new StringBuffer().append("itemsP.getItem() name = ").append(slot.getItem().name).append(",")
                                .append(readInt2).toString();
                        // For type 2 the price is taken from the stack found by name, capped at
                        // the stack size: with 50 in the stack and a price of 80, all 50 are
                        // removed and the count never goes negative.
                        if (readInt == 2) {
                            game.player.getData().bag.add(slot.getItem(), parseInt, slot.bound, readInt2);
                            SlotState goldSlot;
                            if ((goldSlot = game.player.getData().bag.findByName("\u91d1\u6761", 1, 0)) != null) {
                                if (goldSlot.count < readInt1) {
                                    game.player.getData().bag.add(goldSlot.getItem(), -goldSlot.count, false, goldSlot.timeId);
                                } else {
                                    game.player.getData().bag.add(goldSlot.getItem(), -readInt1, false, goldSlot.timeId);
                                }
                            }
                        } else if (readInt == 1) {
                            game.player.role.bag.add(slot.getItem(), parseInt, slot.bound, readInt2);
                        } else {
                            game.player.role.bag.add(slot.getItem(), parseInt, slot.bound, readInt2);
                            game.player.getData().bag.addGold(-readInt1);
                        }
                        // Clears the busy flag only on this path.
                        game.setBusy(false);
                        break;
                    }
                default:
                    break;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
}
