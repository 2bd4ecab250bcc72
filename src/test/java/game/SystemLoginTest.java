package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ProtocolClient;
import unnamed.GameFrameCanvas;
import unnamed.InfoCard;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.ResManager;
import unnamed.ScreenManager;

/**
 * A fresh start with a stored phone number that cannot be read (its error report goes out on the
 * temporary connection) and the carrier proxy's address set to the stand-in (P_proxy); then the
 * main menu's 忘记密码, 修改密码 and a login through 代理.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemLoginTest {
    static GameRun run;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMainMenu("C_Ph=x\nP_proxy=127.0.0.1:{port}\n");
        canvas = run.canvas;
    }

    @Test
    public void a_errorReportReachesTheStandInOnTheTemporaryConnection() throws Exception {
        run.waitFor("the report of the unreadable phone number", () -> run.server.system.seen().stream()
                .anyMatch(line -> line.startsWith("error report -1 -1 1 loadRmsData_err")));
    }

    @Test
    public void b_forgottenPasswordShowsTheServiceLines() throws Exception {
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 登陆游戏
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 忘记密码
        run.waitFor("the card", () -> ScreenManager.topScreen() instanceof InfoCard);
        assertTrue(new String(((InfoCard) ScreenManager.topScreen()).textView.text).startsWith("\u5ba2\u670d\u7535\u8bdd")); // 客服电话
        run.key(GameRun.SOFT_RIGHT);
        run.waitFor("the main menu", () -> canvas.screenIndex == 0);
    }

    @Test
    public void c_changePasswordRefusesAnEmptyOneThenStoresTheNewOne() throws Exception {
        new ProtocolClient(run.server.getPort(), "carol", "old").close();
        firstRow();
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 登陆游戏
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 修改密码
        LoginForm form = run.form();
        ((TextField) form.get(0)).setString("carol");
        ((TextField) form.get(1)).setString("old");
        run.ok(form);
        SystemTest.alerted(run, form, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 密码不能为空
        ((TextField) form.get(2)).setString("new1");
        run.ok(form);
        run.waitFor("the main menu", () -> canvas.screenIndex == 0 && run.current() == canvas);
        assertTrue(SystemTest.shown(canvas, "\u4fee\u6539\u6210\u529f")); // 修改成功
        assertEquals("new1", ResManager.handler.getString("L_usp", ""));
        new ProtocolClient(run.server.getPort(), "carol", "new1").close(); // logs in with the new password
    }

    @Test
    public void d_loginThroughTheProxy() throws Exception {
        firstRow();
        for (int i = 0; i < 4; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 网络设置
        run.waitFor("the network settings", () -> canvas.screenIndex == 2);
        run.key(GameRun.FIRE); // 直连 -> 代理
        run.key(GameRun.SOFT_LEFT); // saved
        run.waitFor("the main menu", () -> canvas.screenIndex == 0);
        assertEquals(1, GameFrameCanvas.settingValues[1][0]);
        firstRow();
        run.login("dave");
        run.nameHero("dave");
        run.waitForMap();
        String host = " for 127.0.0.1:" + run.server.getPort();
        assertTrue(run.server.system.seen().contains("proxied POST" + host));
    }

    /** The main menu's cursor back on its first row (it stays where a submenu left it). */
    static void firstRow() throws Exception {
        for (int i = 0; i < 8 && (Integer) SystemTest.get(canvas, "selection") != 0; i++) {
            run.key(GameRun.UP);
        }
    }
}
