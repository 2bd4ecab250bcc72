package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import server.SocialCalls;
import unnamed.Horse;
import unnamed.MailEntry;

/** Mail with a horse both ways, then returning, deleting one and deleting those without a parcel (a fresh start: SocialMailTest is long). */
public class SocialPostTest extends SocialRun {
    @BeforeClass
    public static void startSocial() throws Exception {
        start("parcels");
    }

    @Test
    public void aHorseMailedBothWaysThenOneMailReturnedOneDeletedAndThoseWithoutAParcelDeleted() throws Exception {
        menu(2, 0);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 发送邮件: the form
        run.form();
        ((javax.microedition.lcdui.TextField) gs("inputField3")).setString("Bob");
        fill(-2, "Take my egg");
        keys(GameRun.DOWN, 3);
        run.key(GameRun.FIRE); // the horse row: the stable
        run.key(GameRun.FIRE); // its first slot, the egg
        run.key(GameRun.SOFT_LEFT); // send
        shown("\u90ae\u4ef6\u53d1\u9001\u6210\u529f!"); // 邮件发送成功!
        assertTrue(!hasHorse(601)); // gone from the stable
        bobGets(19, 10);

        String me = run.canvas.player.name;
        assertEquals(null, SocialCalls.call(bob, 19, 1, me, "An egg for you", 0, 0, 0, 0, 601, 0, 0)); // his own egg
        assertEquals(null, SocialCalls.call(bob, 19, 1, me, "Plain", 0, 0, 0, 0, 0, 0, 0));
        assertEquals(null, SocialCalls.call(bob, 19, 1, me, "Return me", 0, 0, 1, 201, 1, 0, 0, 0, 0, 0));
        assertEquals(null, SocialCalls.call(bob, 19, 1, me, "Keep me", 0, 0, 1, 201, 1, 0, 0, 0, 0, 0));
        menu(2, 0);
        run.key(GameRun.FIRE); // 接收邮件
        mails(4);
        run.key(GameRun.FIRE); // 阅读 退信 删除
        run.key(GameRun.FIRE); // 阅读: the egg in the parcel
        run.waitFor("the egg in the opened mail", () -> {
            try {
                return Boolean.TRUE.equals(gs("inMailList")) && gs("horseAttached") != null && ((Horse) gs("horseAttached")).horseId == 601;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.SOFT_LEFT); // 提取 回复 退信
        run.key(GameRun.FIRE); // 提取: the egg comes to the stable
        run.waitFor("the egg in the stable", () -> hasHorse(601));

        mails(4);
        keys(GameRun.DOWN, 2);
        run.key(GameRun.FIRE); // "Return me": 阅读 退信 删除
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 退信
        shown("\u9000\u4fe1\u6210\u529f"); // 退信成功
        mails(3);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // "Plain": 阅读 删除
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 删除
        mails(2);

        menu(2, 0);
        keys(GameRun.DOWN, 2);
        run.key(GameRun.FIRE); // 无包裹邮件全删: the card
        run.key(GameRun.SOFT_LEFT); // 确定
        shown("\u90ae\u4ef6\u5df2\u5168\u90e8\u5220\u9664!"); // 邮件已全部删除!
        keys(GameRun.UP, 2);
        run.key(GameRun.FIRE); // 接收邮件: the one with a parcel is left
        mails(1);
        assertEquals(1, ((MailEntry[]) gs("mailEntries"))[0].hasPrize);
    }

    static boolean hasHorse(int id) {
        for (Horse horse : run.canvas.player.getData().horses) {
            if (horse != null && horse.horseId == id) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the mail list shows that many mails. */
    static void mails(int count) throws Exception {
        run.waitFor(count + " mails listed", () -> {
            try {
                return Boolean.FALSE.equals(gs("inMailList")) && gs("mailEntries") != null && ((MailEntry[]) gs("mailEntries")).length == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
