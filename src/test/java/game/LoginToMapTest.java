package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Config;
import unnamed.LoginForm;
import unnamed.MainCanvas;

/** Main menu, 登陆游戏, 输入账号, account and password, the notice, 区列表, 线列表, the map, a walk. */
public class LoginToMapTest {
    @Test
    public void accountLoginEntersTheMapAndTheArrowsWalkTheHero() throws Exception {
        GameRun run = GameRun.toMainMenu("");
        // The map's clock (GMT+8), read here: the map would draw it with the same shared calendar.
        assertEquals("12:05", MainMIDlet.formatTime((4 * 60 + 5) * 60000L, 2));
        MainCanvas canvas = run.canvas;
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 登陆游戏: the login submenu
        run.key(GameRun.FIRE); // 输入账号
        LoginForm form = run.form();
        canvas.usernameField.setString("alice");
        run.ok(form); // no password: the text over the form, which comes back with the account
        SystemTest.alerted(run, form, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 密码不能为空
        canvas.passwordField.setString("secret");
        run.ok(form);
        run.waitFor("the notice of the login reply", () -> run.current() == canvas && MainCanvas.userId > 0);
        Thread.sleep(500);
        run.key(GameRun.SOFT_LEFT); // closes the notice: the server list is shown
        run.key(GameRun.FIRE); // the server: its line list
        run.waitFor("the line list", () -> canvas.friendNames != null);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // Line 2: the game connection
        run.nameHero("alice"); // a hero new at 登陆游戏 is named in the role-name form
        run.waitForMap();
        assertEquals("2", MainCanvas.chargePoints); // the line the stand-in saw in the header
        assertEquals("Stand-in town", canvas.player.mapName);
        assertEquals("Stand-in town 10,10 alice", run.server.hero("alice"));
        assertEquals(10, canvas.player.sprite.anchorX);
        assertEquals(10, canvas.player.sprite.anchorY);

        Config view = canvas.tabs[0].view;
        int cameraX = view.bx, cameraY = view.by;
        for (int i = 0; i < 4; i++) {
            run.key(GameRun.RIGHT);
            run.key(GameRun.DOWN);
        }
        Thread.sleep(1000);
        String walked = "Stand-in town " + canvas.player.sprite.anchorX + "," + canvas.player.sprite.anchorY + " alice";
        assertNotEquals("Stand-in town 10,10 alice", walked);
        assertTrue("the camera follows the hero", view.bx != cameraX || view.by != cameraY);
        // the position goes out with the scene's next poll (3/0, every few seconds)
        run.waitFor("the stand-in has the walked position", () -> walked.equals(run.server.hero("alice")));
    }
}
