package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.Refusals;
import unnamed.MainCanvas;
import unnamed.ScreenManager;

/** The in-game menu (left soft key on the map): its labels, the server's refusal texts, a way back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMap("menu");
    }

    /** 角色, row 7 (阵法) sends 29/3; the refusal's text reaches the player. */
    @Test
    public void b_refusedRequestShowsTheServersText() throws Exception {
        Refusals.refuse(run.server, "29/3", "no formations yet");
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the menu", () -> ScreenManager.isOpen("Menu"));
        for (int i = 0; i < 6; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE);
        run.waitFor("the refusal's text", () -> shown(run.canvas, "no formations yet"));
    }

    /** The canvas shows text in its message box, or has it waiting. */
    static boolean shown(MainCanvas canvas, String text) {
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
