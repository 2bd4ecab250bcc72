package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ProtocolClient;
import unnamed.GameFrameCanvas;
import unnamed.GuildScreen;
import unnamed.HeroView;
import unnamed.InfoCard;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.ResManager;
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
        alerted(run, form, "\u89d2\u8272\u540d\u4e0d\u5408\u6cd5"); // 角色名不合法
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

    @Test
    public void d_toplistKindsAndPages() throws Exception {
        for (int i = 0; i < 8; i++) { // more heroes than a page (7) holds
            new ProtocolClient(run.server.getPort(), "top" + i, "pw").close();
        }
        systemRow(1); // 排行榜: the kinds (2/58)
        run.waitFor("the toplist kinds", () -> ScreenManager.findScreen("sTop") != null);
        run.key(GameRun.FIRE); // 等级排行: its first page (2/11)
        run.waitFor("the first page", () -> rows() == 7);
        run.key(GameRun.RIGHT);
        run.waitFor("the second page", () -> rows() == 2);
        backToMap();
    }

    @Test
    public void e_guideBookOpensExpandsAndPages() throws Exception {
        systemRow(2); // 宝典: the first entries (2/43) on entry
        run.waitFor("the first entries", () -> entry(0).endsWith("\u65b0\u624b\u6307\u5357")); // 新手指南
        run.key(GameRun.FIRE); // expands it
        run.waitFor("the entries below it", () -> entry(1).endsWith("\u4efb\u52a1")); // 任务
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // its text
        assertEquals(Boolean.TRUE, get(GuildScreen.getInstance(), "dialogShown"));
        run.key(GameRun.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 活动: a page of its own
        run.waitFor("the next page", () -> entry(0).endsWith("\u6bcf\u65e5\u6d3b\u52a8")); // 每日活动
        backToMap();
    }

    @Test
    public void f_anEmptyLinkListShowsNoRows() throws Exception {
        systemRow(4);
        run.key(GameRun.FIRE); // the links again (the guide book cleared them): none left
        run.waitFor("the link list", () -> ScreenManager.findScreen("sysLL") != null);
        assertEquals(0, ((String[][]) get(GuildScreen.getInstance(), "systemMessages")).length);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE);
        backToMap();
    }

    @Test
    public void g_helpPages() throws Exception {
        systemRow(4);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 帮助
        run.waitFor("the help", () -> ScreenManager.findScreen("sysHelp") != null);
        run.key(GameRun.RIGHT);
        assertEquals(1, get(GuildScreen.getInstance(), "guidePage"));
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the help closed", () -> ScreenManager.findScreen("sysHelp") == null);
        backToMap();
    }

    @Test
    public void h_settingsChangeSaveAndApply() throws Exception {
        int quiet = GameFrameCanvas.settingValues[0][0];
        systemRow(3); // 设置
        run.waitFor("the settings", () -> ScreenManager.findScreen("stSetting") != null);
        run.key(GameRun.FIRE); // 基本: 免打扰
        run.key(GameRun.RIGHT); // 网络: changed only at the login screen
        int type = GameFrameCanvas.settingValues[1][0];
        run.key(GameRun.FIRE);
        assertEquals(type, GameFrameCanvas.settingValues[1][0]);
        assertTrue(shown(canvas, "\u8bf7\u5230\u767b\u5f55\u754c\u9762-\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u66f4\u6539\u8fde\u63a5\u65b9\u5f0f"));
        run.key(GameRun.SOFT_LEFT); // saved
        run.waitFor("the settings closed", () -> ScreenManager.findScreen("stSetting") == null);
        assertEquals(Integer.toString(1 - quiet), ResManager.handler.getString(ResManager.objKeyNames[0][0], ""));
        backToMap();
        int names = GameFrameCanvas.settingValues[0][4] * 2 + GameFrameCanvas.settingValues[0][5];
        run.key(48); // 0 on the map: names and players shown in turn
        assertNotEquals(names, GameFrameCanvas.settingValues[0][4] * 2 + GameFrameCanvas.settingValues[0][5]);
        assertEquals(Integer.toString(GameFrameCanvas.settingValues[0][4]), ResManager.handler.getString(ResManager.objKeyNames[0][4], ""));
    }

    @Test
    public void i_reselectRoleReentersTheHeroAndARefusalDoesNotFreeze() throws Exception {
        HeroView before = canvas.player;
        systemRow(5); // 退出
        run.waitFor("the quit menu", () -> ScreenManager.findScreen("sysQuit") != null);
        run.key(GameRun.FIRE); // 重新选择角色 (2/44): the stand-in announces the hero again
        run.waitFor("the hero entered again", () -> canvas.player != before && canvas.player != null
                && "Sysop".equals(canvas.player.name));
        run.waitForMap();
        systemRow(5);
        run.waitFor("the quit menu", () -> ScreenManager.findScreen("sysQuit") != null);
        run.key(GameRun.FIRE); // too soon again: refused
        run.waitFor("the quit menu closed", () -> ScreenManager.findScreen("sysQuit") == null);
        run.waitFor("the refusal's text", () -> shown(canvas, "\u8bf7\u7a0d\u540e\u518d\u9009\u62e9\u89d2\u8272")); // 请稍后再选择角色
        backToMap();
        run.key(GameRun.RIGHT); // the map still runs: the walk reaches the stand-in
        run.waitFor("the walked position", () -> !run.server.hero("sysop1").startsWith("Stand-in town 10,10 "));
    }

    @Test
    public void j_changeZoneGoesBackToTheServerList() throws Exception {
        systemRow(5);
        run.waitFor("the quit menu", () -> ScreenManager.findScreen("sysQuit") != null);
        run.key(GameRun.DOWN);
        String[] lines = canvas.friendNames;
        run.key(GameRun.FIRE); // 更换区: the account logs in again, no notice this time
        run.waitFor("the server list", () -> canvas.currentScreen == 0 && serverList() != null);
        run.key(GameRun.FIRE); // the server
        run.waitFor("the line list", () -> canvas.friendNames != lines);
        run.key(GameRun.FIRE);
        run.waitForMap();
        assertEquals("Sysop", canvas.player.name);
    }

    @Test
    public void k_mainMenuLeavesTheGame() throws Exception {
        systemRow(5);
        run.waitFor("the quit menu", () -> ScreenManager.findScreen("sysQuit") != null);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 返回主菜单 (2/9): its reply leaves the game
        run.waitFor("the main menu", () -> canvas.screenIndex == 0 && canvas.player == null);
    }

    /** The login screen's server list, null when none. */
    static Object serverList() {
        try {
            return get(canvas.screens[0], "menu");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int rows() {
        try {
            Object[][] rows = (Object[][]) get(GuildScreen.getInstance(), "memberRows");
            return rows == null ? -1 : rows.length;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String entry(int row) {
        try {
            String[][] rows = (String[][]) get(GuildScreen.getInstance(), "entryRows");
            return rows == null || rows.length <= row ? "" : rows[row][1];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The in-game menu (left soft on the map), its system tab (3), the row, FIRE. */
    static void systemRow(int row) throws Exception {
        run.waitForMap();
        for (int i = 0; i < 5 && ScreenManager.findScreen("Menu") == null; i++) {
            run.key(GameRun.SOFT_LEFT); // the first may close a message box
            for (int wait = 0; wait < 15 && ScreenManager.findScreen("Menu") == null; wait++) {
                Thread.sleep(100);
            }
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
        Class<?> type = owner.getClass();
        while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A message over the form (an alert), then the form again. */
    static void alerted(GameRun run, LoginForm form, String text) throws InterruptedException {
        run.waitFor("the message over the form", () -> run.current() instanceof Alert && text.equals(((Alert) run.current()).getString()));
        run.waitFor("the form again", () -> run.current() == form);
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
