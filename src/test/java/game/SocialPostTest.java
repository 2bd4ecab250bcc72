package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.SocialCalls;
import unnamed.Horse;
import unnamed.MailEntry;
import unnamed.ScreenManager;

/** Mail with a horse both ways, returning and deleting mails; the guild master's actions (a fresh start: SocialMailTest is long). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    @Test
    public void bGuildFoundedAtTheClerkTheMasterChallengesChangesTheNoticeInvitesPromotesDemotesKicksAndDisbands() throws Exception {
        back();
        assertEquals(null, SocialCalls.call(bob, 21, 1, "Bands")); // Bob founds a guild (the NPC's form)
        NpcServicesTest.run = run;
        NpcServicesTest.touch("Guild clerk", "tFaction");
        run.key(GameRun.FIRE); // 创建帮派
        run.key(GameRun.SOFT_LEFT); // the name form
        fill("Lions"); // 21/1
        run.waitFor("the guild founded", () -> "Lions".equals(run.canvas.player.getRole().faction));
        back();
        unnamed.HeroView bobOnMap = (unnamed.HeroView) nearby().values().stream().filter(u -> "Bob".equals(((unnamed.Npc) u).name)).findFirst().get();
        for (int[] tile : NpcServicesTest.way(bobOnMap.sprite.anchorX, bobOnMap.sprite.anchorY + 1)) { // back to Bob
            NpcServicesTest.walk(unnamed.Config.toPixelX(tile[0], tile[1]), unnamed.Config.toPixelY(tile[0], tile[1]), 4, null);
        }
        run.waitFor("Bob's guild on the map", () -> "Bands".equals(bobOnMap.getRole().faction));

        run.key(GameRun.FIRE); // the action menu: 观察 献花 邀请入队 加入队伍 交易 好友 PK 聊天 邀请帮派 帮派征战
        keys(GameRun.DOWN, 9);
        run.key(GameRun.FIRE); // 帮派征战: the nearby heroes
        run.key(GameRun.FIRE); // Bob, master of Bands
        shown("\u5f81\u6218\u8bf7\u6c42\u5df2\u53d1\u9001"); // 征战请求已发送
        java.io.DataInputStream challenge = bobGets(21, -19);
        assertEquals("Lions", challenge.readUTF());
        assertEquals(run.canvas.player.name, challenge.readUTF());
        assertEquals(null, SocialCalls.call(bob, 21, 19, run.canvas.player.name)); // Bob challenges back: a card
        run.waitFor("the challenge card", () -> ScreenManager.current() instanceof unnamed.InfoCard);
        run.key(GameRun.SOFT_LEFT); // 接受: 21/20

        menu(2, 4); // the master's menu: 信息列表 更改公告 增加帮众 解散帮派 帮派驻地 帮派效果 帮派征战记录
        run.waitFor("the master's menu", () -> {
            try {
                return gs("actionMenu4") != null && ((unnamed.ScrollList) gs("actionMenu4")).items.length == 7;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        keys(GameRun.DOWN, 6);
        run.key(GameRun.FIRE); // 帮派征战记录: the war taken
        run.waitFor("the war in the record", () -> {
            try {
                return gs("guildInfo") != null && "Bands vs Lions".equals(((String[]) gs("guildInfo"))[0]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        run.key(GameRun.SOFT_RIGHT);
        keys(GameRun.UP, 5);
        run.key(GameRun.FIRE); // 更改公告: the form
        fill("Meet at noon");
        shown("\u66f4\u6539\u516c\u544a\u6210\u529f"); // 更改公告成功
        server.ProtocolClient carl = new server.ProtocolClient(run.server.getPort(), "carl", "secret");
        try {
            run.key(GameRun.DOWN);
            run.key(GameRun.FIRE); // 增加帮众: the form
            fill(carl.heroName);
            shown("\u9080\u8bf7\u5df2\u53d1\u9001"); // 邀请已发送
            gets(carl, 21, -5);
            assertEquals(null, SocialCalls.call(carl, 21, 6, carl.heroName, "Lions"));
            keys(GameRun.UP, 2);
            run.key(GameRun.FIRE); // 信息列表: the notice and the members, the master first
            memberRank(1, 0);
            run.key(GameRun.DOWN);
            run.key(GameRun.SOFT_LEFT); // 加为好友 私人聊天 发送邮件 清理门户 提升职务 ...
            keys(GameRun.DOWN, 4);
            run.key(GameRun.FIRE); // 提升职务: the card
            run.key(GameRun.SOFT_LEFT); // 确定: 21/8
            memberRank(1, 1);
            run.key(GameRun.DOWN);
            run.key(GameRun.SOFT_LEFT); // ... 清理门户 提升职务 降低职务 ...
            keys(GameRun.DOWN, 5);
            run.key(GameRun.FIRE); // 降低职务
            run.key(GameRun.SOFT_LEFT);
            memberRank(1, 0);
            run.key(GameRun.DOWN);
            run.key(GameRun.SOFT_LEFT);
            keys(GameRun.DOWN, 3);
            run.key(GameRun.FIRE); // 清理门户
            run.key(GameRun.SOFT_LEFT);
            shown("\u8e22\u51fa\u6210\u529f"); // 踢出成功
            run.waitFor("the master alone", () -> {
                try {
                    return ((Object[]) gs("guildMembers")).length == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            carl.close();
        }
        run.key(GameRun.SOFT_RIGHT);
        keys(GameRun.DOWN, 3);
        run.key(GameRun.FIRE); // 解散帮派: the card
        run.key(GameRun.SOFT_LEFT); // 确定: 21/2
        shown("\u5e2e\u6d3e\u5df2\u7ecf\u89e3\u6563!"); // 帮派已经解散!
        assertEquals(null, run.canvas.player.getRole().faction);
    }

    /** Waits until the member list's row has that rank (3 master, 0 plain member). */
    static void memberRank(int row, int rank) throws Exception {
        run.waitFor("row " + row + " of rank " + rank, () -> {
            try {
                Object[][] members = (Object[][]) gs("guildMembers");
                return members != null && members.length > row && Integer.valueOf(3).equals(members[0][2])
                        && Integer.valueOf(rank).equals(members[row][2]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
