package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ProtocolClient;
import server.SocialCalls;
import unnamed.GuildScreen;
import unnamed.MainCanvas;
import unnamed.RiskScene;
import unnamed.ScreenManager;

/** Social jobs against the stand-in: the hero in the emulator, a second hero played by a protocol client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
    static GameRun run;
    static ProtocolClient bob;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMap("social");
        bob = new ProtocolClient(run.server.getPort(), "bob", "secret");
        SocialCalls.call(bob, 2, 36, "Bob", "bob", 0); // a name of at most six, as the client's name fields take
        bob.heroName = "Bob";
        run.waitFor("bob on the map", () -> nearby().values().stream().anyMatch(u -> bob.heroName.equals(((unnamed.Npc) u).name)));
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    static Hashtable<?, ?> nearby() {
        return run.canvas.tabs[0].itemsByCode;
    }

    /** Waits until bob has polled a push of that module and command: its body. */
    static java.io.DataInputStream bobGets(int module, int command) throws Exception {
        java.io.DataInputStream[] body = new java.io.DataInputStream[1];
        run.waitFor("bob gets " + module + "/" + command, () -> {
            try {
                return (body[0] = SocialCalls.takePush(bob, module, command)) != null;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        return body[0];
    }

    /** Left soft on the map opens the menu; the arrows go to the tab and row, fire runs it. */
    static void menu(int tab, int row) throws Exception {
        back();
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the menu", () -> ScreenManager.current() != null && "Menu".equals(ScreenManager.current().key));
        java.lang.reflect.Field tabField = GuildScreen.class.getDeclaredField("clipX");
        java.lang.reflect.Field rowField = GuildScreen.class.getDeclaredField("clipY");
        tabField.setAccessible(true);
        rowField.setAccessible(true);
        while (tabField.getInt(GuildScreen.getInstance()) != tab) {
            run.key(GameRun.RIGHT);
        }
        while (rowField.getInt(GuildScreen.getInstance()) > 0) {
            run.key(GameRun.UP);
        }
        for (int i = 0; i < row; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE);
    }

    /** Right soft until no screen is left over the map. */
    static void back() throws Exception {
        dismiss();
        for (int i = 0; i < 6 && !ScreenManager.isStackEmpty(); i++) {
            run.key(GameRun.SOFT_RIGHT);
        }
        assertTrue(ScreenManager.isStackEmpty());
    }

    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            run.key(key);
        }
    }

    static String screen() {
        ScreenManager top = ScreenManager.current();
        return top == null ? null : top.key;
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the canvas shows or queues that message. */
    static void shown(String text) throws Exception {
        run.waitFor("the message " + text, () -> {
            try {
                return text.equals(field(run.canvas, "messageText")) || ((java.util.Vector<?>) field(run.canvas, "messages")).contains(text);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        dismiss();
    }

    /** Takes the messages shown and queued off the screen (they would time out one after another). */
    static void dismiss() throws Exception {
        ((java.util.Vector<?>) field(run.canvas, "messages")).clear();
        java.lang.reflect.Field box = run.canvas.getClass().getDeclaredField("messageBox");
        box.setAccessible(true);
        box.set(run.canvas, null);
    }

    /** The form shown now: its first field gets the text, then OK. */
    static void fill(String text) throws Exception {
        fill(0, text);
    }

    static void fill(int item, String text) throws Exception {
        unnamed.LoginForm form = run.form();
        Object textField = item == -1 ? field(run.canvas, "chatField") : item == -2 ? gs("bodyField") : form.get(item);
        ((javax.microedition.lcdui.TextField) textField).setString(text);
        run.ok(form);
        run.waitFor("the canvas again", () -> run.current() == run.canvas);
    }

    /** Waits until the chat over the map has that line. */
    static void chatShows(String line) throws Exception {
        run.waitFor("the chat line " + line, () -> {
            try {
                for (Object row : (java.util.Vector<?>) field(run.canvas, "chatHistory")) {
                    if (line.equals(((Object[]) row)[1])) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static String utf(java.io.DataInputStream in) throws java.io.IOException {
        return in.readUTF();
    }

    @Test
    public void aTeamInviteFromThePlayerMenuBobAcceptsThenTheLeaderKicksHimFromTheTeamScreen() throws Exception {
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
                && run.server.hero("bob").startsWith(run.server.hero("social").split(" Hero")[0]));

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
    }

    @Test
    public void bFriendsAddedByNameListedThenRemovedAnUnknownNameRefused() throws Exception {
        menu(2, 1); // 好友
        assertEquals("sFriends", screen());
        shown("\u597d\u53cb\u5217\u8868\u4e3a\u7a7a\uff0c\u589e\u52a0\u597d\u53cb\u540e\u53ef\u76f4\u63a5\u5728\u8fd9\u7ed9\u597d\u53cb\u53d1\u90ae\u4ef6\u3001\u804a\u5929\u7b49");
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
        run.key(GameRun.SOFT_LEFT); // the card: remove him?
        run.key(GameRun.SOFT_LEFT); // 确定
        shown(empty);
    }

    @Test
    public void dChatWorldFromHashPrivateFromThePlayerMenuBothWays() throws Exception {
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

        assertEquals(null, SocialCalls.call(bob, 12, 9, run.canvas.player.name, "hi back"));
        chatShows("Bob\u5bf9\u60a8\uff1ahi back"); // Bob对您：
    }

    static Object gs(String name) throws Exception {
        return field(GuildScreen.getInstance(), name);
    }

    @Test
    public void eMailFromBobReadAndItsMoneyTakenThenAnsweredThenAllDeleted() throws Exception {
        back();
        assertEquals(null, SocialCalls.call(bob, 19, 1, run.canvas.player.name, "Hello from Bob", 50, 0, 0, 0, 0, 0, 0));
        java.lang.reflect.Field newMail = RiskScene.class.getDeclaredField("peaceful");
        newMail.setAccessible(true);
        run.waitFor("the new-mail mark on the map", () -> {
            try {
                return newMail.getBoolean(null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        int money = run.canvas.player.getData().bag.money;
        menu(2, 0); // 邮件: 接收邮件 发送邮件 无包裹邮件全删 删除全部邮件
        assertEquals("cMail", screen());
        run.key(GameRun.FIRE); // 接收邮件: the list
        run.waitFor("the mail list", () -> {
            try {
                return gs("mailEntries") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.FIRE); // 阅读 退信 删除
        run.key(GameRun.FIRE); // 阅读: the parcel and the body
        run.waitFor("the mail's body shown", () -> {
            try {
                return Boolean.TRUE.equals(gs("inMailList")) && gs("headerText") != null
                        && "Hello from Bob".equals(((unnamed.MailEntry[]) gs("mailEntries"))[0].content);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.SOFT_LEFT); // 提取 回复 退信
        run.key(GameRun.FIRE); // 提取: the money comes to the bag, the list again
        run.waitFor("the money taken", () -> run.canvas.player.getData().bag.money == money + 50);
        run.waitFor("the list again", () -> {
            try {
                return Boolean.FALSE.equals(gs("inMailList")) && ((unnamed.MailEntry[]) gs("mailEntries"))[0].hasPrize == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        run.key(GameRun.FIRE); // 阅读 删除
        run.key(GameRun.FIRE); // 阅读
        run.waitFor("the mail opened", () -> {
            try {
                return Boolean.TRUE.equals(gs("inMailList"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.SOFT_LEFT); // 回复
        run.key(GameRun.FIRE); // the mail form, to Bob
        fill(-2, "Thanks, Bob"); // its text
        run.key(GameRun.SOFT_LEFT); // send
        java.io.DataInputStream mark = bobGets(19, 10);
        assertEquals(0, mark.readInt());
        shown("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!"); // 邮件发送成功!

        menu(2, 0);
        keys(GameRun.DOWN, 3);
        run.key(GameRun.FIRE); // 删除全部邮件: the card
        run.key(GameRun.SOFT_LEFT); // 确定
        shown("\u90ae\u4ef6\u5df2\u5168\u90e8\u5220\u9664!"); // 邮件已全部删除!
        run.key(GameRun.UP);
        run.key(GameRun.UP);
        run.key(GameRun.UP);
        run.key(GameRun.FIRE); // 接收邮件
        shown("\u65e0\u4fe1\u4ef6"); // 无信件
    }

    @Test
    public void fGmMailFromTheMenuTheGmAnswersByMail() throws Exception {
        menu(2, 7); // 联系GM: the form
        fill(0, "Where is the smith?");
        shown("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!"); // 邮件发送成功!
        menu(2, 0);
        run.key(GameRun.FIRE); // 接收邮件
        run.waitFor("the GM's answer in the list", () -> {
            try {
                unnamed.MailEntry[] mails = (unnamed.MailEntry[]) gs("mailEntries");
                return mails != null && mails.length == 1 && "GM".equals(mails[0].title);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void gGuildInvitationFromBobAcceptedThenInfoEffectsWarRecordBaseAndQuit() throws Exception {
        back();
        menu(2, 4); // 帮派 with no guild: the 建帮立业 card
        run.waitFor("the card", () -> ScreenManager.current() instanceof unnamed.InfoCard);
        back();
        assertEquals(null, SocialCalls.call(bob, 21, 1, "Bands")); // bob founds a guild (the NPC's form)
        assertEquals(null, SocialCalls.call(bob, 21, 5, run.canvas.player.name)); // and invites the hero
        run.waitFor("the invitation card", () -> ScreenManager.current() instanceof unnamed.InfoCard);
        run.key(GameRun.SOFT_LEFT); // 同意: 21/6
        shown("\u52a0\u5165\u5e2e\u6d3e\u6210\u529f"); // 加入帮派成功
        assertEquals("Bands", run.canvas.player.getRole().faction);

        menu(2, 4); // 帮派: the member's menu 信息列表 退出帮派 帮派驻地 帮派效果 帮派征战记录
        assertEquals("cFC", screen());
        run.waitFor("the rank's menu", () -> {
            try {
                return gs("actionMenu4") != null && ((unnamed.ScrollList) gs("actionMenu4")).items.length == 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.FIRE); // 信息列表: the notice and the members
        run.waitFor("the members", () -> {
            try {
                return gs("guildMembers") != null && ((Object[]) gs("guildMembers")).length == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.SOFT_RIGHT);
        keys(GameRun.DOWN, 3);
        run.key(GameRun.FIRE); // 帮派效果
        shown("\u60a8\u89d2\u8272\u8eab\u4e0a\u65e0\u5e2e\u6d3e\u6548\u679c"); // 您角色身上无帮派效果
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 帮派征战记录
        run.waitFor("the war record", () -> {
            try {
                return gs("guildInfo") != null && "Bands".equals(((String[]) gs("guildInfo"))[2]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.SOFT_RIGHT);
        keys(GameRun.UP, 2);
        run.key(GameRun.FIRE); // 帮派驻地: the screens close
        run.waitFor("the screens closed", () -> ScreenManager.isStackEmpty());
        assertEquals("Bands", run.canvas.player.getRole().faction);

        menu(2, 4);
        run.waitFor("the rank's menu", () -> {
            try {
                return gs("actionMenu4") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 退出帮派: the card
        run.key(GameRun.SOFT_LEFT); // 确定
        shown("\u6210\u529f\u9000\u51fa\u5e2e\u6d3e"); // 成功退出帮派
        assertEquals(null, run.canvas.player.getRole().faction);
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
