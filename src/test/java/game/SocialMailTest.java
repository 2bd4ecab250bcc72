package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.SocialCalls;
import unnamed.RiskScene;
import unnamed.ScreenManager;

/** Mail, GM mail and guild, against the stand-in, Bob played by a protocol client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialMailTest extends SocialRun {
    @BeforeClass
    public static void startSocial() throws Exception {
        start("postal");
    }

    @Test
    public void eMailFromBobReadAndItsMoneyAndItemsTakenThenAnsweredThenAllDeleted() throws Exception {
        back();
        // 50 money and two of his five 金创药 (a prop, slot 1), no price asked
        assertEquals(null, SocialCalls.call(bob, 19, 1, run.canvas.player.name, "Hello from Bob", 50, 0, 1, 201, 2, 0, 0, 0, 0, 0));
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
        int potions = run.canvas.player.getData().bag.findByName("\u91d1\u521b\u836f", 1, 0).index;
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
        unnamed.GuildScreen.getInstance().paintScreen2(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()); // drawn to its end
        run.key(GameRun.SOFT_LEFT); // 提取 回复 退信
        run.key(GameRun.FIRE); // 提取: the money comes to the bag, the list again
        run.waitFor("the money and the potions taken", () -> run.canvas.player.getData().bag.money == money + 50
                && run.canvas.player.getData().bag.findByName("\u91d1\u521b\u836f", 1, 0).index == potions + 2);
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
        assertEquals(null, ((Object[]) gs("attachments"))[1]); // the parcel is gone from its view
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
    public void eNoMailToAnUnknownName() throws Exception {
        menu(2, 0);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 发送邮件: the mail form
        run.form();
        ((javax.microedition.lcdui.TextField) gs("inputField3")).setString("Nobody");
        fill(-2, "Hello?");
        run.canvas.inputMax = 2; // the limit a 卖 left that kept 2 of a stack
        run.key(GameRun.FIRE); // the parcel's item row: the picker
        run.key('3');
        assertTrue("the amount box shown", run.canvas.inputVisible);
        assertEquals("held by the stack and 99 alone", 3, run.canvas.inputValue);
        run.key(GameRun.SOFT_RIGHT); // back, no item in the parcel
        keys(GameRun.DOWN, 4);
        run.key('5'); // 5 money sent with it
        run.key(GameRun.SOFT_LEFT); // send
        shown("No hero is called Nobody"); // the stand-in's refusal
    }

    @Test
    public void fGmMailFromTheMenuTheGmAnswersByMail() throws Exception {
        menu(2, 7); // 联系GM: the form
        int money = run.canvas.player.getData().bag.money;
        fill(0, "Where is the smith?");
        shown("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!"); // 邮件发送成功!
        assertEquals(money, run.canvas.player.getData().bag.money); // the last parcel (5 money to Nobody) is not taken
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
}
