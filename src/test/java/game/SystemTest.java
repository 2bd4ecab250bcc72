package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GuildScreen;
import unnamed.InfoCard;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.ScreenManager;

/** The system jobs, one start: a hero new at 登陆游戏 is named, then the menu's system rows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {
    static GameRun run;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.enter("sysop1");
        canvas = run.canvas;
    }

    /** One of the two default names (a new free hero's): the menu offers renaming it. */
    static final String DEFAULT_NAME = "\u5929\u57df\u8c6a\u6770"; // 天域豪杰

    @Test
    public void a_roleNameFormRefusesASpaceThenNamesTheHero() throws Exception {
        run.waitForMapBehind();
        LoginForm form = run.form();
        assertEquals("", canvas.player.name);
        ((TextField) form.get(0)).setString("Sy s");
        run.ok(form);
        run.waitFor("the refusal", () -> shown("\u89d2\u8272\u540d\u4e0d\u5408\u6cd5")); // 角色名不合法
        assertSame(form, run.form());
        ((TextField) form.get(0)).setString(DEFAULT_NAME);
        run.ok(form);
        run.waitFor("the named hero", () -> DEFAULT_NAME.equals(canvas.player.name));
        assertEquals("Stand-in town 10,10 " + DEFAULT_NAME, run.server.hero("sysop1"));
        run.waitForMap();
    }

    @Test
    public void b_renameRowRenamesADefaultNamedHero() throws Exception {
        systemRow(0); // 修改角色名称 (only for a default name)
        LoginForm form = run.form();
        ((TextField) form.get(0)).setString("Sysop");
        run.ok(form);
        run.waitFor("the new name", () -> "Sysop".equals(canvas.player.name));
        assertEquals("Stand-in town 10,10 Sysop", run.server.hero("sysop1"));
        backToMap();
    }

    @Test
    public void c_noticesAndLinkCards() throws Exception {
        systemRow(4); // the "more" popup
        run.key(GameRun.FIRE); // its first row: the server's links (1/33)
        run.waitFor("the link list", () -> ScreenManager.findScreen("sysLL") != null);
        assertEquals("\u6e38\u620f\u516c\u544a", ((String[][]) get(GuildScreen.getInstance(), "systemMessages"))[0][1]);
        // the pushed notice (1/-10) and link card (28/-14) come on top; the notice closes with 返回,
        // the link card's OK follows the link, and the stand-in has the client fetch it (1/101)
        for (int i = 0; i < 2; i++) {
            run.waitFor("a card", () -> ScreenManager.topScreen() instanceof InfoCard);
            InfoCard card = (InfoCard) ScreenManager.topScreen();
            run.key(card.argLeft != null && card.argLeft.startsWith("sendPt") ? GameRun.SOFT_LEFT : GameRun.SOFT_RIGHT);
            run.waitFor("the card closed", () -> !ScreenManager.screens.contains(card));
        }
        run.waitFor("the link fetched", () -> run.server.system.seen().contains("GET /link?id=1&hero=" + canvas.player.id));
        assertEquals("sysLL", ScreenManager.topScreen().key);
        run.key(GameRun.FIRE); // opens the link with the platform and closes
        run.waitFor("the link list closed", () -> ScreenManager.findScreen("sysLL") == null);
        backToMap();
    }

    /** The in-game menu (left soft on the map), its system tab (3), the row, FIRE. */
    static void systemRow(int row) throws Exception {
        run.waitForMap();
        for (int i = 0; i < 3 && ScreenManager.findScreen("Menu") == null; i++) {
            run.key(GameRun.SOFT_LEFT); // the first may close a message box
            Thread.sleep(300);
        }
        run.waitFor("the menu", () -> ScreenManager.findScreen("Menu") != null);
        run.key(GameRun.LEFT); // from the first tab to the last
        for (int i = 0; i < row; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE);
    }

    /** The right soft key until no screen is left over the map. */
    static void backToMap() throws Exception {
        for (int i = 0; i < 6 && !ScreenManager.isStackEmpty(); i++) {
            run.key(GameRun.SOFT_RIGHT);
        }
        run.waitForMap();
        assertTrue(ScreenManager.isStackEmpty());
    }

    static Object get(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The canvas shows text in its message box, or has it waiting. */
    static boolean shown(String text) {
        try {
            Field waiting = MainCanvas.class.getDeclaredField("messages");
            Field showing = MainCanvas.class.getDeclaredField("messageText");
            waiting.setAccessible(true);
            showing.setAccessible(true);
            return ((Vector) waiting.get(canvas)).contains(text) || text.equals(showing.get(canvas));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
