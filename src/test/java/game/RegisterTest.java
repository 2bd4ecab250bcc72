package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.LoginForm;
import unnamed.MainCanvas;

/**
 * Main menu, 注册账号: a new free account enters the map through the server list, where the
 * register form upgrades it (1/22) and the rename form names the hero (2/36).
 */
public class RegisterTest {
    @Test
    public void registerFromTheMainMenuRefusesAnEmptyAccountThenRegistersOnTheMap() throws Exception {
        GameRun run = GameRun.toMainMenu("");
        MainCanvas canvas = run.canvas;
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 注册账号
        run.waitFor("the server list for the new free account", () -> MainCanvas.userId > 0);
        Thread.sleep(500);
        run.key(GameRun.FIRE); // the server
        run.waitFor("the line list", () -> canvas.friendNames != null);
        run.key(GameRun.FIRE); // the first line
        LoginForm form = run.form();
        assertEquals("\u6ce8\u518c", form.getTitle()); // 注册
        run.waitForMapBehind();
        String free = MainCanvas.userAccount;
        assertTrue(free.startsWith("[\u514d]"));

        run.ok(form);
        // 帐号不能为空 over the form, which comes back after it
        run.waitFor("the message over the form", () -> run.current() instanceof Alert
                && "\u5e10\u53f7\u4e0d\u80fd\u4e3a\u7a7a".equals(((Alert) run.current()).getString()));
        run.waitFor("the form again", () -> run.current() == form);
        assertNull(run.server.hero("carol"));

        ((TextField) form.get(0)).setString("carol1");
        ((TextField) form.get(1)).setString("pw1234");
        ((TextField) form.get(form.size() - 1)).setString("1380000");
        run.ok(form);
        run.waitFor("the rename form", () -> run.current() instanceof LoginForm && run.current() != form);
        assertEquals("Stand-in town 10,10 \u5929\u57df\u8c6a\u6770", run.server.hero("carol1"));
        assertNull(run.server.hero(free));
        LoginForm rename = run.form();
        ((TextField) rename.get(0)).setString("Carol");
        run.ok(rename);
        run.waitFor("the renamed hero", () -> "Carol".equals(canvas.player.name));
        assertEquals("Stand-in town 10,10 Carol", run.server.hero("carol1"));
        run.waitForMap();
    }
}
