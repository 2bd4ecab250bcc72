package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.Refusals;
import unnamed.GuildScreen;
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

    /** The menu on the map: four tabs, each row of each tab named, a hero with his own name gets the world map. */
    @Test
    public void a_menuTabsAndRowsHaveLabels() throws Exception {
        openMenu();
        String[] tabs = (String[]) field(GuildScreen.class, "tabNames").get(null);
        String[][] rows = (String[][]) field(GuildScreen.class, "currentMenuTexts").get(GuildScreen.getInstance());
        assertEquals(4, tabs.length);
        for (int tab = 0; tab < 4; tab++) {
            assertFalse(tabs[tab].trim().isEmpty());
            assertEquals(rows[tab].length, new HashSet<>(Arrays.asList(rows[tab])).size());
            for (String row : rows[tab]) {
                assertFalse(row.trim().isEmpty());
            }
        }
        assertEquals("\u5730\u56fe", rows[3][0]); // 地图
        backToMap();
    }

    /** 角色, row 7 (阵法) sends 29/3; the refusal's text reaches the player. */
    @Test
    public void b_refusedRequestShowsTheServersText() throws Exception {
        Refusals.refuse(run.server, "29/3", "no formations yet");
        openMenu();
        for (int i = 0; i < 6; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE);
        run.waitFor("the refusal's text", () -> shown(run.canvas, "no formations yet"));
        backToMap();
    }

    /** 角色, row 9 (效果) opens the effects screen and sends 2/19; refused, back still leaves it. */
    @Test
    public void c_effectsScreenIsLeftWithBackWhenItsListIsRefused() throws Exception {
        Refusals.refuse(run.server, "2/19", "no effects yet");
        openMenu();
        for (int i = 0; i < 8; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE);
        assertTrue(ScreenManager.isOpen("rKyeff"));
        run.waitFor("the refusal in the message box", () -> "no effects yet".equals(get(MainCanvas.class, "messageText", run.canvas))
                && get(MainCanvas.class, "messageBox", run.canvas) != null);
        run.key(GameRun.SOFT_RIGHT);
        assertFalse(ScreenManager.isOpen("rKyeff"));
        assertEquals("Menu", ScreenManager.topScreen().key);
        backToMap();
    }

    private static Object get(Class<?> type, String name, Object owner) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void openMenu() throws Exception {
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the menu", () -> ScreenManager.isOpen("Menu"));
    }

    /** Back, the message box closed first, until no screen is over the map. */
    private static void backToMap() throws Exception {
        for (int i = 0; i < 10 && !(ScreenManager.isStackEmpty() && field(MainCanvas.class, "messageBox").get(run.canvas) == null); i++) {
            run.key(GameRun.SOFT_RIGHT);
        }
        assertTrue(ScreenManager.isStackEmpty());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The canvas shows text in its message box, or has it waiting. */
    static boolean shown(MainCanvas canvas, String text) {
        try {
            return ((Vector) field(MainCanvas.class, "messages").get(canvas)).contains(text)
                    || text.equals(field(MainCanvas.class, "messageText").get(canvas));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
