package unnamed;

import game.MainMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GuildScreen implements Command3, Scene {
    private MainCanvas game = MainMIDlet.canvas;
    private PixelImage panelImage;
    private static LoginForm sharedForm;
    public ScrollList menu;
    public Horse horse;
    public Horse otherHorse;
    public boolean active;
    public int state;
    public static ScrollList popupMenu;
    private final String[] optionLabels;
    public int selection;
    public static final String[] optionNames;
    private int pendingAction;
    public Horse selectedHorse;
    public RichTextView textView;
    private ScrollList taskMenu;
    private LoginForm monsterQueryForm;
    private TextField monsterNameField;
    private static final String[] taskActionLabels;
    private Task shownTask;
    private RichTextView taskText;
    private int rewardIndex;
    private int linesPerPage;
    Vector itemRewards;
    private int lastPage;
    private int page;
    private boolean showingRewardDetail;
    private RichTextView rewardDetail;
    private DataGrid blacklist;
    private int blacklistPage;
    private static int blacklistPageCount;
    private LoginForm blacklistForm;
    private TextField blacklistNameField;
    private final String[] friendActionLabels;
    private ScrollList friendMenu;
    private DataGrid friendList;
    private LoginForm friendForm;
    private TextField friendNameField;
    private int friendPage;
    private static int friendPageCount;
    private final String[] memberActionLabels;
    private ScrollList teamList;
    private ScrollList memberMenu;
    private int choice;
    private String[] choiceLabels;
    private ScrollList choiceMenu;
    private int listOffsetY;
    TextField inputField;
    public String mailRecipient;
    boolean modified;
    public int counter;
    private String[] extraLabels;
    public int[] rowHeights;
    public Vector[] itemLists;
    public int rowCount;
    private PixelImage listImage;
    public static int screenWidth;
    public static int screenHeight;
    public static String flowerRecipient;

    public final boolean onTaskListKey(int key) {
        if (taskMenu != null) {
            switch (key) {
                case 256:
                case 8192:
                case 8388608:
                    {
                        Task task;
                        // With no selected task the method returns before taskMenu is cleared, so
                        // the action menu stays open.
                        if ((task = game.player.getSelectedTask()) == null) {
                            return true;
                        }
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24, 31});
                        switch (taskMenu.selected) {
                            case 0:
                                trackTask(task);
                                break;
                            case 1:
                                {
                                    shownTask = task;
                                    ScreenManager.push("taskShow");
                                    break;
                                }
                            case 2:
                                {
                                    // ask before abandoning the selected task
                                    InfoCard alert;
                                    (alert = new InfoCard(new StringBuffer().append("\u786e\u5b9a\u8981\u653e\u5f03\u4efb\u52a1[")
                                            .append(task.name).append("]\u5417").toString()))
                                            .setCommand(1, ScreenManager.buildRequest(false, 9, 2, new Object[]{new Integer(task.id), new Integer(0)}));
                                    alert.setBackCommand(24, "!back");
                                    MainCanvas.showAlert(alert);
                                    break;
                                }
                            default:
                                break;
                        }
                        // The action menu closes after any selection key, even when the selected
                        // index matches no case.
                        taskMenu = null;
                        break;
                    }
                case 16384:
                    ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24, 31});
                    taskMenu = null;
                    break;
                default:
                    {
                        taskMenu.handleKey(key);
                        break;
                    }
            }
            return true;
        }
        switch (key) {
            case 256:
            case 8388608:
                {
                    // MIDP TextField with at most 6 characters and constraint 0, which is
                    // TextField.ANY.
                    monsterNameField = new TextField("\u602a\u7269\u540d\u5b57", null, 6, 0);
                    monsterQueryForm = new LoginForm("\u8bf7\u8f93\u5165\u60a8\u8981\u67e5\u8be2\u7684\u602a\u7269");
                    ((Form) monsterQueryForm).append(monsterNameField);
                    monsterQueryForm.setConfirmable(true);
                    monsterQueryForm.setListener(this);
                    break;
                }
            case 8192:
                {
                    // The action menu opens only when the player has at least one task; otherwise
                    // a message is shown.
                    if (taskMenu == null && game.player.getTasks().count() > 0) {
                        taskMenu = new ScrollList(taskActionLabels);
                        break;
                    }
                    game.showMessage("\u6ca1\u6709\u4efb\u52a1!");
                    break;
                }
            case 16384:
                // The only path here that returns false; every other key is reported as handled.
                return false;
            default:
                game.player.handleTaskListKey(key);
                break;
        }
        return true;
    }

    public final void paintTaskList(Graphics graphics) {
        game.player.drawTaskList(graphics);
        if (taskMenu != null) {
            taskMenu.paint(graphics);
        }
    }

    public final void openTaskDetail() {
        StringBuffer buffer;
        (buffer = shownTask.describe(false)).append(RichTextView.colorOpen[3]).append("a4ee0c").append("\u4efb\u52a1\u5956\u52b1:\n").append(RichTextView.colorClose[3])
                .append(RichTextView.colorOpen[3]).append("fff78c")
                .append(new StringBuffer().append("\u7ecf\u9a8c:").append(shownTask.exp).toString()).append("   ");
        // Cleared first so rewards from a previously shown task are not listed again.
        itemRewards.removeAllElements();
        // reward types 0, 1 and 2 are listed below the text and can be selected
        for (int i = 0; i < shownTask.rewards.length; i++) {
            // Types 0, 1 and 2 go to itemRewards to be listed and selected; any other type is
            // written into the text. Types past the end of itemTypeNames get a fixed fallback
            // label, not an index error.
            if (shownTask.rewards[i].type != 1 && shownTask.rewards[i].type != 2 && shownTask.rewards[i].type != 0) {
                buffer.append(shownTask.rewards[i].type >= GameDataTables.itemTypeNames.length ? "\u5176\u4ed6" : GameDataTables.itemTypeNames[shownTask.rewards[i].type]).append(":").append(shownTask.rewards[i].count)
                        .append("\n");
            } else {
                itemRewards.addElement(shownTask.rewards[i]);
            }
        }
        taskText = new RichTextView(buffer.toString(), MainMIDlet.font, 224, 270 - MainMIDlet.lineHeight - 6);
        taskText.setPosition(8, 33);
        // Anchor 20 is TOP | LEFT (16 + 4) in MIDP Graphics.
        taskText.setAnchor(20);
        taskText.setColor(10808844);
        // Starts at the top, matching page = 0 set at the end of this method.
        taskText.scrollOffset = 0;
        // Number of the last page, counted from zero, for text lines plus one line per item
        // reward. With textHeight 200, lineHeight 20, two rewards and linesPerPage 10: (10 + 2) /
        // 10 = 1, so two pages. linesPerPage must be nonzero before this runs.
        lastPage = (taskText.textHeight / MainMIDlet.lineHeight + itemRewards.size()) / linesPerPage;
        if (itemRewards.size() > 0) {
            // rewardIndex -1 marks a task with no item rewards; the selection keys and the command
            // set below test for it.
            rewardIndex = 0;
        } else {
            rewardIndex = -1;
        }
        if (rewardIndex == -1) {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{20, 24});
        } else {
            ((GameFrameCanvas) game).setMenuCommands(new int[]{20, 24, 31});
        }
        showingRewardDetail = false;
        page = 0;
    }

    public final void paintTaskDetail(Graphics graphics) {
        GameFrameCanvas.drawDetailBackground(graphics);
        GameFrameCanvas.drawTitle(graphics, 120, 3, "\u4efb\u52a1\u8be6\u60c5");
        GameFrameCanvas.drawPanel(graphics, 5, 28, 230, 270, 2950917);
        if (showingRewardDetail) {
            if (rewardDetail != null) {
                rewardDetail.paint(graphics);
                GameFrameCanvas.updateScroll(rewardDetail);
                return;
            }
        } else {
            taskText.paint(graphics);
            // item rewards are drawn under the text on the last page
            if (lastPage == page) {
                int remaining;
                // Height of task text still left on this page, never negative, so the reward rows
                // start right under it. With textHeight 120 on page 0 they start at 120; with
                // textHeight 200, lineHeight 20, linesPerPage 10 on page 1 it is 200 - 200 = 0 and
                // they start at the top.
                int top = (remaining = taskText.textHeight - MainMIDlet.lineHeight * linesPerPage * page) > 0 ? remaining : 0;
                if (rewardIndex != -1) {
                    graphics.setColor(2950917);
                    // Same y formula as the reward rows below, so the highlight sits exactly on
                    // row rewardIndex.
                    graphics.fillRect(5, top + 32 + MainMIDlet.lineHeight * rewardIndex, 230, MainMIDlet.lineHeight);
                }
                graphics.setColor(10808844);
                for (int i = 0; i < itemRewards.size(); i++) {
                    Reward reward = (Reward) itemRewards.elementAt(i);
                    // Types 0 to 2 index itemTypeNames directly, so that table must hold at least
                    // three entries.
                    graphics.drawString(new StringBuffer().append(GameDataTables.itemTypeNames[reward.type]).append(":").append(reward.name).append("X")
                            .append(reward.count).toString(), 8, top + 32 + MainMIDlet.lineHeight * i, 20);
                }
            }
            graphics.setColor(16774102);
            // Pages are shown from 1, so page 0 of lastPage 1 reads "1/2".
            graphics.drawString(new StringBuffer().append(page + 1).append("/").append(lastPage + 1).toString(), 120, 295, 33);
        }
    }

    public final boolean onTaskDetailKey(int key) {
        try {
            // While a reward detail is open, any of these four keys returns to the task text and
            // all other keys are ignored.
            if (showingRewardDetail) {
                switch (key) {
                    case 256:
                    case 8192:
                    case 16384:
                    case 8388608:
                        showingRewardDetail = false;
                        rewardDetail = null;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{20, 24, 31});
                        break;
                    default:
                        break;
                }
            } else {
                switch (key) {
                    case 2:
                    case 1048576:
                        if (itemRewards.size() > 0) {
                            // Moving up from the first reward wraps to the last one; with no
                            // rewards the key does nothing.
                            if (rewardIndex == 0) {
                                rewardIndex = itemRewards.size() - 1;
                                break;
                            }
                            rewardIndex--;
                        }
                        break;
                    case 4:
                    case 4194304:
                        {
                            page--;
                            // Paging wraps both ways between page 0 and lastPage.
                            if (page < 0) {
                                page = lastPage;
                            }
                            taskText.scrollTo(MainMIDlet.lineHeight * linesPerPage * page);
                            new StringBuffer().append("task show key").append(page).toString();
                            break;
                        }
                    case 32:
                    case 16777216:
                        {
                            page++;
                            if (page > lastPage) {
                                page = 0;
                            }
                            taskText.scrollTo(MainMIDlet.lineHeight * linesPerPage * page);
                            new StringBuffer().append("task show key").append(page).toString();
                            break;
                        }
                    case 64:
                    case 67108864:
                        if (itemRewards.size() > 0) {
                            // Moving down from the last reward wraps to the first one.
                            if (rewardIndex == itemRewards.size() - 1) {
                                rewardIndex = 0;
                                break;
                            }
                            rewardIndex++;
                        }
                        break;
                    case 256:
                    case 8388608:
                        // Without item rewards there is nothing to open.
                        if (rewardIndex == -1) {
                            return true;
                        }
                        // without loaded details the task data is requested from the server first
                        if (((Reward) itemRewards.elementAt(rewardIndex)).detail == null) {
                            DataBuffer buffer;
                            (buffer = new DataBuffer()).output.writeUTF(shownTask.name);
                            Command2 request = new Command2((byte) 9, (byte) 4, MainMIDlet.canvas.player.id, 0, buffer);
                            request.listener = MainMIDlet.canvas.player;
                            ((GameFrameCanvas) MainMIDlet.canvas).wapConnection.send(request);
                            return true;
                        }
                        showingRewardDetail = true;
                        rewardDetail = game.player.createRewardView((Reward) itemRewards.elementAt(rewardIndex), 230, 264);
                        rewardDetail.setPosition(8, 30);
                        rewardDetail.setColor(16578817);
                        refreshCommands();
                        break;
                    case 8192:
                        trackTask(shownTask);
                        break;
                    case 16384:
                        ScreenManager.pop("taskShow");
                        break;
                    default:
                        break;
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void closeTaskDetail() {
        rewardDetail = null;
        itemRewards.removeAllElements();
    }

    public final void openBlacklist() {
        // Page numbers start at 1. The page count stays 0 until a reply sets it, so the next-page
        // key does nothing before then.
        blacklistPage = 1;
        blacklistPageCount = 0;
        requestBlacklist(0);
    }

    public final boolean onBlacklistKey(int key) {
        switch (key) {
            case 4:
            case 4194304:
                if (blacklistPage > 1) {
                    blacklistPage -= blacklistPage > 1 ? 1 : 0;
                    // Page numbers start at 1 and each page holds eight entries, so the start
                    // index is (page - 1) * 8, since minus binds tighter than shift: page 3 gives
                    // 16.
                    requestBlacklist(blacklistPage - 1 << 3);
                }
                break;
            case 32:
            case 16777216:
                // Paging only moves within 1..blacklistPageCount and sends a new request for that
                // page.
                if (blacklistPage < blacklistPageCount) {
                    blacklistPage += blacklistPage < blacklistPageCount ? 1 : 0;
                    requestBlacklist(blacklistPage - 1 << 3);
                }
                break;
            case 256:
            case 8388608:
                {
                    blacklistNameField = new TextField("\u5c4f\u853d\u540d\u5b57", null, 6, 0);
                    blacklistForm = new LoginForm("\u6dfb\u52a0\u9ed1\u540d\u5355");
                    ((Form) blacklistForm).append(blacklistNameField);
                    blacklistForm.setConfirmable(true);
                    blacklistForm.setListener(this);
                    break;
                }
            case 8192:
                if (blacklist != null) {
                    InfoCard alert;
                    (alert = new InfoCard("\u786e\u5b9a\u8981\u4ece\u9ed1\u540d\u5355\u4e2d\u5220\u9664\u8be5\u73a9\u5bb6\u5417\uff1f"))
                            .setCommand(1, ScreenManager.buildRequest(false, 14, 6, new Object[]{blacklist.getCell(1).toString()}));
                    alert.setBackCommand(24, "!back");
                    // The alert carries this screen as its listener.
                    alert.setProperty("listener", this);
                    MainCanvas.showAlert(alert);
                }
                break;
            case 16384:
                return false;
            default:
                if (blacklist != null) {
                    blacklist.handleKey(key);
                }
                break;
        }
        return true;
    }

    // requests eight blacklist entries starting at the given index
    private void requestBlacklist(int start) {
        try {
            DataBuffer buffer;
            (buffer = new DataBuffer()).output.writeInt(start);
            buffer.output.writeInt(8);
            Command2 request = new Command2((byte) 14, (byte) 7, game.player.id, 0, buffer);
            request.listener = this;
            ((GameFrameCanvas) game).wapConnection.send(request);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void closeBlacklist() {
        blacklist = null;
        listImage = null;
        MainMIDlet.requestRepaint();
    }

    public final void paintBlacklist(Graphics graphics) {
        GameFrameCanvas.drawListBackground(graphics);
        GameFrameCanvas.drawTitle(graphics, 120, 3, "\u9ed1\u540d\u5355\u5217\u8868");
        if (blacklist != null) {
            graphics.setColor(2950917);
            // selected % 8 is the row within the current page of eight, so selected 11 puts the
            // highlight on row 3.
            graphics.fillRect(12, 60 + blacklist.selected % 8 * blacklist.rowHeight + listOffsetY, 216, blacklist.rowHeight);
            // Icon centred on the row's first line; anchor 6 is VCENTER | LEFT (2 + 4).
            graphics.drawImage(ResManager.icons[27], 12, 60 + blacklist.selected % 8 * blacklist.rowHeight + (MainMIDlet.lineHeight >> 1) + listOffsetY, 6);
            blacklist.paint(graphics, 15, 65, true);
            GameFrameCanvas.drawPageIndicator(graphics, 120, 290 - MainMIDlet.lineHeight, blacklistPage, blacklistPageCount);
        }
    }

    public final void openFriendList() {
        friendMenu = null;
        // Friend pages follow the blacklist scheme: numbered from 1, eight entries each, page
        // count 0 until a reply.
        friendPage = 1;
        friendPageCount = 0;
        requestFriendList(0);
    }

    public final void paintFriendList(Graphics graphics) {
        GameFrameCanvas.drawListBackground(graphics);
        GameFrameCanvas.drawTitle(graphics, 120, 3, "\u597d\u53cb\u5217\u8868");
        if (friendList != null) {
            // Same row-within-page rule as the blacklist, with the highlight moved down 4 pixels.
            GameFrameCanvas.drawHighlight(graphics, 12, 60 + friendList.selected % 8 * friendList.rowHeight + 4, 216, friendList.rowHeight);
            friendList.paint(graphics, 15, 65, true);
            GameFrameCanvas.drawPageIndicator(graphics, 120, 290 - MainMIDlet.lineHeight, friendPage, friendPageCount);
        }
        if (friendMenu != null) {
            friendMenu.paint(graphics);
        }
    }

    public final boolean onFriendListKey(int key) {
        try {
            if (friendMenu != null) {
                // The menu sees every key first, so its selection is already updated when the
                // selection keys are checked below.
                friendMenu.handleKey(key);
                switch (key) {
                    case 256:
                    case 8192:
                    case 8388608:
                        if (friendList != null) {
                            // Every action uses the name in column 1 of the selected friend row.
                            switch (friendMenu.selected) {
                                case 0:
                                    game.startChat(friendList.getCell(1).toString());
                                    break;
                                case 1:
                                    {
                                        mailRecipient = friendList.getCell(1).toString();
                                        ScreenManager.push("cMail");
                                        setMailMode(1);
                                        break;
                                    }
                                case 2:
                                    {
                                        DataBuffer buffer;
                                        (buffer = new DataBuffer()).output.writeUTF(friendList.getCell(1).toString());
                                        Command2 request = new Command2((byte) 14, (byte) 2, game.player.id, 0, buffer);
                                        request.ready = false;
                                        request.listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(request);
                                        break;
                                    }
                                case 3:
                                    {
                                        flowerRecipient = friendList.getCell(1).toString();
                                        ScreenManager.push("flower");
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16384:
                        friendMenu = null;
                        ((GameFrameCanvas) game).setMenuCommands(new int[]{3, 24, 34});
                        break;
                    default:
                        break;
                }
                return true;
            }
            switch (key) {
                case 4:
                case 4194304:
                    if (friendPage > 1) {
                        friendPage -= friendPage > 1 ? 1 : 0;
                        // Start index for page p is (p - 1) * 8, as for the blacklist.
                        requestFriendList(friendPage - 1 << 3);
                    }
                    break;
                case 32:
                case 16777216:
                    if (friendPage < friendPageCount) {
                        friendPage += friendPage < friendPageCount ? 1 : 0;
                        requestFriendList(friendPage - 1 << 3);
                    }
                    break;
                case 256:
                case 8388608:
                    {
                        friendNameField = new TextField("\u597d\u53cb\u540d\u5b57", null, 6, 0);
                        friendForm = new LoginForm("\u6dfb\u52a0\u597d\u53cb");
                        ((Form) friendForm).append(friendNameField);
                        friendForm.setConfirmable(true);
                        friendForm.setListener(this);
                        break;
                    }
                case 8192:
                    // The action menu only opens once a friend list has arrived.
                    if (friendMenu == null && friendList != null) {
                        friendMenu = new ScrollList(friendActionLabels);
                    }
                    break;
                case 16384:
                    return false;
                default:
                    if (friendList != null) {
                        friendList.handleKey(key);
                    }
                    break;
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void closeFriendList() {
        friendMenu = null;
        friendList = null;
        listImage = null;
        MainMIDlet.requestRepaint();
    }

    // requests eight friend entries starting at the given index
    private void requestFriendList(int start) {
        try {
            DataBuffer buffer;
            (buffer = new DataBuffer()).output.writeInt(start);
            buffer.output.writeInt(8);
            Command2 request = new Command2((byte) 14, (byte) 3, game.player.id, 0, buffer);
            request.listener = this;
            ((GameFrameCanvas) game).wapConnection.send(request);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void closeTeamMenus() {
        teamList = null;
        memberMenu = null;
    }

    public final void openTeam() {
        closeTeamMenus();
        // A team of one counts as being in no team, so the screen is popped and a message shown.
        if (game.player.team.members.size() == 1) {
            ScreenManager.pop("sGroup");
            game.showMessage("\u60a8\u4e0d\u5728\u961f\u4f0d\u4e2d\uff01\u63a5\u8fd1\u73a9\u5bb6\u6309\u4e0b\u4e2d\u952e\uff0c\u5c31\u53ef\u4ee5\u7533\u8bf7\u7ec4\u961f\uff0c\u7ec4\u961f\u6218\u6597\u9047\u5230\u7684\u602a\u7269\u6570\u91cf\u5c06\u4f1a\u589e\u52a0");
        }
    }

    public final void paintTeam(Graphics graphics) {
        // Checked again on every paint, so the screen also closes when the team shrinks to one
        // while it is open.
        if (game.player.team.members.size() == 1) {
            ScreenManager.pop("sGroup");
            game.showMessage("\u60a8\u4e0d\u5728\u961f\u4f0d\u4e2d\uff01\u63a5\u8fd1\u73a9\u5bb6\u6309\u4e0b\u4e2d\u952e\uff0c\u5c31\u53ef\u4ee5\u7533\u8bf7\u7ec4\u961f\uff0c\u7ec4\u961f\u6218\u6597\u9047\u5230\u7684\u602a\u7269\u6570\u91cf\u5c06\u4f1a\u589e\u52a0");
        } else {
            Object[][] rows = new Object[game.player.team.members.size()][3];
            // At most four members are written into rows, whatever the team size.
            int count = 4 < game.player.team.members.size() ? 4 : game.player.team.members.size();
            for (int i = 0; i < count; i++) {
                Npc member = (Npc) game.player.team.members.elementAt(i);
                rows[i][1] = member.name;
                rows[i][2] = new StringBuffer().append(member.stats.get(0)).append("\u7ea7").toString();
            }
            // The list is built once and kept until closeTeamMenus, so later paints do not rebuild
            // it.
            if (teamList == null) {
                teamList = new ScrollList(rows);
            }
        }
        if (teamList != null) {
            teamList.paint(graphics);
        }
        if (memberMenu != null) {
            memberMenu.paint(graphics);
        }
    }

    public final boolean onTeamKey(int key) {
        try {
            if (memberMenu != null) {
                switch (key) {
                    case 256:
                    case 8192:
                        // Actions run only when the open menu has more than two entries.
                        if (memberMenu.items.length > 2) {
                            DataBuffer buffer = new DataBuffer();
                            switch (memberMenu.selected) {
                                case 0:
                                    game.startChat(((Npc) game.player.team.members.elementAt(teamList.selected)).name);
                                    break;
                                case 1:
                                    {
                                        mailRecipient = ((Npc) game.player.team.members.elementAt(teamList.selected)).name;
                                        ScreenManager.push("cMail");
                                        setMailMode(1);
                                        break;
                                    }
                                case 2:
                                    {
                                        buffer.output.writeInt(((Npc) game.player.team.members.elementAt(teamList.selected)).id);
                                        Command2 request = new Command2((byte) 10, (byte) 5, game.player.id, 0, buffer);
                                        request.listener = this;
                                        ((GameFrameCanvas) game).wapConnection.send(request);
                                        break;
                                    }
                                case 3:
                                    game.player.addFriend(((Npc) game.player.team.members.elementAt(teamList.selected)).name);
                                    break;
                                case 4:
                                    {
                                        // only the leader may act on other members
                                        int memberId = game.player.team.getMember(teamList.selected).id;
                                        if (game.player.isLeader() && memberId != game.player.id) {
                                            buffer.output.writeInt(memberId);
                                            Command2 request = new Command2((byte) 13, (byte) 7, game.player.id, 0, buffer);
                                            request.ready = false;
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            memberMenu = null;
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        int memberId = game.player.team.getMember(teamList.selected).id;
                                        if (game.player.isLeader() && memberId != game.player.id) {
                                            buffer.output.writeInt(memberId);
                                            Command2 request = new Command2((byte) 13, (byte) 8, game.player.id, 0, buffer);
                                            request.ready = false;
                                            request.listener = this;
                                            ((GameFrameCanvas) game).wapConnection.send(request);
                                            memberMenu = null;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16384:
                        memberMenu = null;
                        break;
                    default:
                        {
                            memberMenu.handleKey(key);
                            break;
                        }
                }
                return true;
            }
            switch (key) {
                case 256:
                case 8192:
                case 8388608:
                    if (game.player.team.members.size() > 1) {
                        if (game.player.isLeader()) {
                            // A leader gets no menu on their own row.
                            if (game.player.team.getMember(teamList.selected) != game.player) {
                                memberMenu = new ScrollList(memberActionLabels);
                            }
                            break;
                        }
                        // members that do not lead get the first four actions only
                        if (game.player.team.getMember(teamList.selected) != game.player) {
                            memberMenu = new ScrollList(new String[]{memberActionLabels[0], memberActionLabels[1], memberActionLabels[2], memberActionLabels[3]});
                            break;
                        }
                        if (game.player.team.getMember(teamList.selected) == game.player) {}
                    }
                    break;
                case 16384:
                    return false;
                default:
                    {
                        teamList.handleKey(key);
                        break;
                    }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void openChoice() {
        // -1 means nothing chosen yet; an existing choiceMenu is reused.
        choice = -1;
        if (choiceMenu == null) {
            choiceMenu = new ScrollList(choiceLabels);
            // All labels are visible at once, so the list never scrolls.
            choiceMenu.setVisibleCount(choiceLabels.length);
        }
    }

    public final void applyChoice() {
        switch (choice) {
            // With nothing chosen the menu is dropped, so the next openChoice builds a new one.
            case -1:
                choiceMenu = null;
                return;
            case 0:
                runFirstChoice();
                return;
            case 1:
                runSecondChoice();
                break;
            default:
                break;
        }
    }
}
