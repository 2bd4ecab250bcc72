package game;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import server.GameServer;
import server.RmsSeeder;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.RiskScene;

/**
 * Starts the stand-in game server on loopback and the MIDlet game.MainMIDlet in MicroEmulator's
 * headless mode, with the RMS store THOL pointing the client at the server, as the README's start
 * command does. One run a JVM: the emulator keeps its state in statics (surefire forks a JVM per class).
 */
final class GameRun {
    /** Device key codes: the arrows, fire, the left (OK) and right (back) soft keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final GameServer server;
    MainCanvas canvas;

    private GameRun(GameServer server) {
        this.server = server;
    }

    /** rmsLines: more key=value lines of THOL, e.g. a stored account ("{port}" stands for the stand-in's port). */
    static GameRun start(String rmsLines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameServer server = new GameServer(0);
        new Thread(server).start();
        RmsSeeder.seed("127.0.0.1:" + server.getPort(), rmsLines.replace("{port}", Integer.toString(server.getPort())));
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "game.MainMIDlet"})).start();
        GameRun run = new GameRun(server);
        // MainMIDlet is loaded by the emulator first: its statics need the emulated device
        run.waitFor("the canvas is shown", () -> run.current() != null && run.current() == MainMIDlet.canvas);
        run.canvas = MainMIDlet.canvas;
        return run;
    }

    /** Started, then keys through the splash and loading screens to the main menu (row 0 selected). */
    static GameRun toMainMenu(String rmsLines) throws Exception {
        GameRun run = start(rmsLines);
        for (int i = 0; i < 100 && run.canvas.screenIndex != 0; i++) {
            run.key(FIRE);
        }
        run.waitFor("the main menu", () -> run.canvas.screenIndex == 0);
        return run;
    }

    /** What toMap sets in the stand-in before it logs in (e.g. fights on the map); nothing by default. */
    static Consumer<GameServer> beforeLogin = server -> { };

    /** Started, then logged in with the account (made on first use) through 区列表 and 线列表 onto the map. */
    static GameRun toMap(String account) throws Exception {
        GameRun run = enter(account);
        run.nameHero(account.length() > 6 ? account.substring(0, 6) : account);
        run.waitForMap();
        return run;
    }

    /** As toMap, up to the choice of the line: the hero is on his way to the map. */
    static GameRun enter(String account) throws Exception {
        GameRun run = toMainMenu("");
        beforeLogin.accept(run.server);
        run.login(account);
        return run;
    }

    /** From the main menu: 登陆游戏, 输入账号, the account (password "secret"), 区列表, 线列表 (Line 1). */
    void login(String account) throws InterruptedException {
        GameRun run = this;
        run.key(DOWN);
        run.key(FIRE); // 登陆游戏
        run.key(FIRE); // 输入账号
        LoginForm form = run.form();
        canvas.usernameField.setString(account);
        canvas.passwordField.setString("secret");
        run.ok(form);
        run.waitFor("the notice of the login reply", () -> run.current() == canvas && MainCanvas.userId > 0);
        Thread.sleep(500);
        run.key(SOFT_LEFT); // closes the notice
        run.key(FIRE); // the server
        run.waitFor("the line list", () -> canvas.friendNames != null);
        run.key(FIRE); // Line 1
    }

    /** A hero new at 登陆游戏 has no name: the role-name form shows on the map; it gets name. */
    void nameHero(String name) throws Exception {
        waitForMapBehind();
        waitFor("the role-name form or the named hero", () -> current() instanceof LoginForm
                || current() == canvas && canvas.player != null && !"".equals(canvas.player.name));
        if (current() instanceof LoginForm) {
            LoginForm form = form();
            ((javax.microedition.lcdui.TextField) form.get(0)).setString(name);
            ok(form);
            waitFor("the named hero", () -> name.equals(canvas.player.name));
            waitForNoMessage(); // 修改成功: its box would take the next key
        }
    }

    /** No message box is shown over the game (a key would only close it). */
    void waitForNoMessage() throws Exception {
        java.lang.reflect.Field box = MainCanvas.class.getDeclaredField("messageBox");
        box.setAccessible(true);
        Thread.sleep(300);
        waitFor("the message box closed", () -> {
            try {
                return box.get(canvas) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    /** A key pressed and released on the current screen, then a few frames for the game loop. */
    void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(120);
        display().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** The form shown now (waits for it). */
    LoginForm form() throws InterruptedException {
        waitFor("a form", () -> current() instanceof LoginForm);
        return (LoginForm) current();
    }

    /** The form's OK, as the emulator runs it. */
    void ok(LoginForm form) {
        form.commandAction(LoginForm.okCommand, form);
    }

    /** The hero is on the map scene, in its walking layer (4), with his sprite placed. */
    void waitForMap() throws InterruptedException {
        waitFor("the hero on the map", () -> canvas.currentScreen == 1 && canvas.tabs != null
                && canvas.tabs[0] instanceof RiskScene && canvas.tabs[0].state == 4 && !canvas.paused
                && canvas.player != null && canvas.player.sprite != null && current() == canvas);
    }

    /** As waitForMap, with a form shown over the canvas. */
    void waitForMapBehind() throws InterruptedException {
        waitFor("the hero on the map", () -> canvas.currentScreen == 1 && canvas.tabs != null
                && canvas.tabs[0] instanceof RiskScene && canvas.tabs[0].state == 4 && !canvas.paused);
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(100);
        }
    }
}
