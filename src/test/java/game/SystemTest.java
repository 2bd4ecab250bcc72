package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.LoginForm;
import unnamed.MainCanvas;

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

    @Test
    public void a_roleNameFormRefusesASpaceThenNamesTheHero() throws Exception {
        run.waitForMapBehind();
        LoginForm form = run.form();
        assertEquals("", canvas.player.name);
        ((TextField) form.get(0)).setString("Sy s");
        run.ok(form);
        run.waitFor("the refusal", () -> shown("\u89d2\u8272\u540d\u4e0d\u5408\u6cd5")); // 角色名不合法
        assertTrue(run.form() == form);
        ((TextField) form.get(0)).setString("Sysop");
        run.ok(form);
        run.waitFor("the named hero", () -> "Sysop".equals(canvas.player.name));
        assertEquals("Stand-in town 10,10 Sysop", run.server.hero("sysop1"));
        run.waitForMap();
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
