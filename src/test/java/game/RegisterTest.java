package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.ProtocolClient;
import unnamed.InfoCard;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.ScreenManager;

/**
 * Main menu, 注册账号: a new free account enters the map through the server list, where the
 * register form upgrades it (1/22) and the rename form names the hero (2/36).
 */
public class RegisterTest {
    @Test
    public void registerFromTheMainMenuRefusesAnEmptyAccountThenRegistersOnTheMap() throws Exception {
        GameRun run = GameRun.toMainMenu("");
        MainCanvas canvas = run.canvas;
        // Connecting once as dave with secret gives the server that account, so the login with
        // "wrong" below is refused for its password rather than for an unknown name.
        new ProtocolClient(run.server.getPort(), "dave", "secret").close();
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 登陆游戏
        run.key(GameRun.FIRE); // 输入账号
        LoginForm login = run.form();
        canvas.usernameField.setString("dave");
        canvas.passwordField.setString("wrong");
        run.ok(login);
        run.waitFor("the refusal", () -> run.current() instanceof Alert);
        run.waitFor("the form again", () -> run.current() == login);
        // The back command is built here and passed straight to the form's handler, which has the
        // same effect as pressing it.
        login.commandAction(new Command("\u8fd4\u56de", Command.BACK, 1), login); // 返回: the main menu, the form's account dropped
        run.waitFor("the main menu", () -> run.current() == canvas && canvas.screenIndex == 0);
        run.key(GameRun.FIRE); // 快速进入 with the refused pair: the refusal's card over the main menu
        run.waitFor("the refusal's card", () -> ScreenManager.topScreen() instanceof InfoCard);
        // The card's text comes from the server's refusal.
        assertEquals("wrong password", new String(((InfoCard) ScreenManager.topScreen()).textView.text));
        run.key(GameRun.SOFT_RIGHT);
        run.waitFor("the main menu", () -> ScreenManager.isStackEmpty() && canvas.screenIndex == 0);
        assertTrue("no error report", run.server.system.seen().stream().noneMatch(line -> line.startsWith("error report")));
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 注册账号
        // A userId above 0 shows the free account exists, which happens before the server list
        // appears.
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
        // The empty submit must not have created the carol account.
        assertNull(run.server.hero("carol"));

        ((TextField) form.get(0)).setString("carol1");
        ((TextField) form.get(1)).setString("pw1234");
        ((TextField) form.get(form.size() - 1)).setString("1380000");
        run.ok(form);
        run.waitFor("the rename form", () -> run.current() instanceof LoginForm && run.current() != form);
        // The hero now belongs to carol1 and still has its default name.
        assertTrue(run.server.hero("carol1").startsWith("Stand-in town 10,10 \u5929\u57df")); // 天域豪杰 or 天域侠女
        // The free account no longer has a hero, so registering moved the hero to the new account
        // rather than copying it.
        assertNull(run.server.hero(free));
        LoginForm rename = run.form();
        ((TextField) rename.get(0)).setString("Carol");
        run.ok(rename);
        run.waitFor("the renamed hero", () -> "Carol".equals(canvas.player.name));
        // The server also stores the new name, not only the canvas.
        assertEquals("Stand-in town 10,10 Carol", run.server.hero("carol1"));
        run.waitForMap();
    }
}
