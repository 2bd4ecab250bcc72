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

    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            run.key(key);
        }
    }

    static String screen() {
        ScreenManager top = ScreenManager.current();
        return top == null ? null : top.key;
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
                && run.server.hero("bob").startsWith(run.server.hero("social").split(" social")[0]));

        menu(2, 3); // 队伍
        assertEquals("sGroup", screen());
        run.key(GameRun.DOWN); // bob's row
        run.key(GameRun.FIRE);
        keys(GameRun.DOWN, 4);
        run.key(GameRun.FIRE); // 踢出队伍
        run.waitFor("the team is gone", () -> run.canvas.player.mover.units.size() == 1);
        assertEquals("Menu", screen()); // the team screen closes with the team
    }
}
