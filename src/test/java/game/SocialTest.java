package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ProtocolClient;
import server.SocialCalls;
import unnamed.MainCanvas;
import unnamed.ScreenManager;

/** Team, friends, blacklist, flowers, chat and recommending a friend, against the stand-in, Bob played by a protocol client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest extends SocialRun {
    @BeforeClass
    public static void startSocial() throws Exception {
        start("social");
    }

    @Test
    public void aTeamInviteAcceptedWalkFlowersKickThenAskToJoinAcceptedAndDismissed() throws Exception {
        run.key(GameRun.FIRE); // the player action menu (solo): 观察 献花 邀请入队 ...
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 邀请入队: the nearby heroes
        run.key(GameRun.FIRE); // bob
        assertEquals(run.canvas.player.id, bobGets(13, 2).readInt());
        assertEquals(null, SocialCalls.call(bob, 13, 5, bob.heroId, run.canvas.player.id));
        run.waitFor("a team of two on the map", () -> run.canvas.player.mover.units.size() == 2);
        assertTrue(run.canvas.player.isLeader());

        keys(GameRun.RIGHT, 2); // the team walks together: bob is where the leader is
        run.waitFor("bob walked with the leader", () -> !run.server.hero("bob").startsWith("Stand-in town 10,10")
                && run.server.hero("bob").replace(" Bob", "").equals(run.server.hero("social").replace(" social", "")));
        run.waitFor("bob's sprite with the leader's", () -> nearby().values().stream().anyMatch(u -> "Bob".equals(((unnamed.Npc) u).name)
                && ((unnamed.Npc) u).sprite.anchorX == run.canvas.player.sprite.anchorX && ((unnamed.Npc) u).sprite.anchorY == run.canvas.player.sprite.anchorY));

        menu(2, 3); // 队伍
        assertEquals("sGroup", screen());
        run.key(GameRun.DOWN); // bob's row
        run.key(GameRun.FIRE); // 密语 发邮件 交易 加为好友 踢出队伍 任命队长 献花
        keys(GameRun.DOWN, 6);
        run.key(GameRun.FIRE); // 献花: the flower screen
        assertEquals("flower", screen());
        run.key(GameRun.FIRE); // 献花
        assertEquals("flower", screen());
        run.key(GameRun.FIRE); // 1朵: sent, the screen closes
        java.io.DataInputStream line = bobGets(12, -2); // a system line: i -, s text
        line.readInt();
        assertEquals(run.canvas.player.name + " gave you 1 flowers (charm 1)", line.readUTF());
        assertEquals("sGroup", screen());

        run.key(GameRun.FIRE);
        keys(GameRun.DOWN, 4);
        run.key(GameRun.FIRE); // 踢出队伍
        run.waitFor("the team is gone", () -> run.canvas.player.mover.units.size() == 1);
        assertEquals("Menu", screen()); // the team screen closes with the team

        back();
        assertEquals(null, SocialCalls.call(bob, 13, 3, run.canvas.player.id)); // Bob asks to join: a card
        run.waitFor("the card", () -> ScreenManager.current() instanceof unnamed.InfoCard);
        run.key(GameRun.SOFT_LEFT); // 是: 13/5
        run.waitFor("a team of two again", () -> run.canvas.player.mover.units.size() == 2);
        run.key(GameRun.FIRE); // the leader's action menu: 观察 献花 邀请入队 解散队伍 ...
        keys(GameRun.DOWN, 3);
        run.key(GameRun.FIRE); // 解散队伍
        run.waitFor("the team dismissed", () -> run.canvas.player.mover.units.size() == 1);
    }

    @Test
    public void bFriendsAnUnknownNameRefusedThenAddedByNameListedAndRemoved() throws Exception {
        menu(2, 1); // 好友
        assertEquals("sFriends", screen());
        shown("\u597d\u53cb\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u597d\u53cb\u540e\u53ef\u76f4\u63a5\u5728\u8fd9\u7ed9\u597d\u53cb\u53d1\u90ae\u4ef6\u3001\u804a\u5929\u7b49");
        run.key(GameRun.FIRE); // 添加好友
        fill("Nobody");
        shown("No hero is called Nobody"); // the stand-in's refusal
        run.key(GameRun.FIRE); // 添加好友
        fill("Bob");
        shown("\u6dfb\u52a0\u6210\u529f"); // 添加成功
        run.waitFor("Bob in the friend list", () -> MainCanvas.friendList.contains("Bob"));
        run.key(GameRun.SOFT_LEFT); // 聊天 发邮件 删除 献花
        keys(GameRun.DOWN, 2);
        run.key(GameRun.FIRE); // 删除
        shown("\u597d\u53cb\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u597d\u53cb\u540e\u53ef\u76f4\u63a5\u5728\u8fd9\u7ed9\u597d\u53cb\u53d1\u90ae\u4ef6\u3001\u804a\u5929\u7b49");
    }

    @Test
    public void cBlacklistAddedByNameThenRemovedFromItsCard() throws Exception {
        String empty = "\u9ed1\u540d\u5355\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u73a9\u5bb6\u9ed1\u540d\u5355\u540e\uff0c\u5c4f\u853d\u8be5\u73a9\u5bb6\u5728\u5404\u4e2a\u9891\u9053\u804a\u5929";
        menu(2, 2); // 黑名单
        assertEquals("sBlackName", screen());
        shown(empty);
        run.key(GameRun.FIRE); // 添加黑名单
        fill("Bob");
        shown("\u6dfb\u52a0\u6210\u529f"); // 添加成功
        assertEquals(null, SocialCalls.call(bob, 12, 12, "blocked?"));
        assertEquals("Bob", utf(bobGets(12, -12))); // the sender sees his own line, the blocker does not get it
        assertEquals(run.canvas.player.name + " has blocked you", SocialCalls.call(bob, 12, 9, run.canvas.player.name, "hi?"));
        run.key(GameRun.SOFT_LEFT); // the card: remove him?
        run.key(GameRun.SOFT_LEFT); // 确定
        shown(empty);
    }

    @Test
    public void dChatWorldFromHashPrivateFromThePlayerMenuBothWaysAnUnknownNameRefused() throws Exception {
        back();
        run.canvas.keyPressed(35); // '#': the chat form, 世界 selected
        run.canvas.keyReleased(35);
        fill(-1, "hello world"); // the text field
        chatShows(run.canvas.player.name + "\uff1ahello world"); // the stand-in echoes a world line to its sender
        java.io.DataInputStream line = bobGets(12, -12);
        assertEquals(run.canvas.player.name, line.readUTF());
        assertEquals("hello world", line.readUTF());

        run.key(GameRun.FIRE); // the player action menu: 观察 献花 邀请入队 加入队伍 交易 好友 PK 聊天
        keys(GameRun.DOWN, 7);
        run.key(GameRun.FIRE); // 聊天: the nearby heroes
        run.key(GameRun.FIRE); // Bob: the chat form, 私聊 to him
        fill(-1, "hi Bob");
        chatShows("\u60a8\u5bf9Bob\uff1ahi Bob"); // 您对Bob：
        line = bobGets(12, -9);
        assertEquals(run.canvas.player.name, line.readUTF());
        assertEquals("hi Bob", line.readUTF());

        run.key(GameRun.FIRE); // 聊天 to a name no one has
        keys(GameRun.DOWN, 7);
        run.key(GameRun.FIRE);
        run.key(GameRun.FIRE);
        javax.microedition.lcdui.ChoiceGroup names = (javax.microedition.lcdui.ChoiceGroup) run.form().get(0); // the recent names
        ((javax.microedition.lcdui.TextField) field(run.canvas, "privateTargetField")).setString("x");
        names.setSelectedIndex(0, true);
        names.notifyStateChanged(); // Bob picked: his name in the target field
        assertEquals("Bob", ((javax.microedition.lcdui.TextField) field(run.canvas, "privateTargetField")).getString());
        ((javax.microedition.lcdui.TextField) field(run.canvas, "privateTargetField")).setString("Nobody");
        fill(-1, "anyone?");
        shown("Nobody is not online"); // the stand-in's refusal

        assertEquals(null, SocialCalls.call(bob, 12, 9, run.canvas.player.name, "hi back"));
        chatShows("Bob\u5bf9\u60a8\uff1ahi back"); // Bob对您：
    }

    @Test
    public void hRecommendAFriendBySmsRefusedUnpaidThenTheInviteeListed() throws Exception {
        menu(3, 4); // the more popup: 系统公告 推荐好友 帮助
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 推荐好友: 推荐好友 推荐查询
        assertEquals("sInvite", screen());
        run.key(GameRun.FIRE); // 推荐好友: the phone number and the message
        run.waitFor("the invitation form", () -> {
            try {
                return Integer.valueOf(0).equals(gs("screenState"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        for (char digit : "13800138000".toCharArray()) {
            run.key(digit);
        }
        assertEquals("13800138000", gs("phoneNumber"));
        run.key(GameRun.SOFT_LEFT); // send: 1/29, then the SMS, which the stand-in leaves unpaid
        shown("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"); // 短信发送失败

        ProtocolClient friend = new ProtocolClient(run.server.getPort(), "13800138000", "secret"); // he comes
        try {
            run.key(GameRun.SOFT_RIGHT); // back to 推荐好友 推荐查询
            run.key(GameRun.DOWN);
            run.key(GameRun.FIRE); // 推荐查询: 2/48
            run.waitFor("the invitee in the list", () -> {
                try {
                    return gs("detailTable") != null && friend.heroName.equals(((unnamed.DataGrid) gs("detailTable")).getItem(1));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            friend.close();
        }
    }
}
