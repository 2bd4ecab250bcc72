package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GuildScreen;
import unnamed.Role;
import unnamed.ScreenManager;

/** The hero's own screens from the in-game menu (left soft key on the map), against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroScreensTest {
    private static GameRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMap("hero");
    }

    static Role role() {
        return run.canvas.player.getData();
    }

    /** The menu's row of tab 0, picked by its digit. */
    static void menu(int row, String screen) throws InterruptedException {
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the menu", () -> ScreenManager.isOpen("Menu"));
        run.key('0' + row);
        if (screen != null) {
            run.waitFor(screen, () -> ScreenManager.isOpen(screen));
        }
    }

    static String top() {
        ScreenManager top = ScreenManager.topScreen();
        return top == null ? null : top.key;
    }

    /** Back to the map: the right soft key until no screen is left. */
    static void back() throws InterruptedException {
        for (int i = 0; i < 8 && !ScreenManager.isStackEmpty(); i++) {
            run.key(GameRun.SOFT_RIGHT);
        }
        run.waitFor("the map", () -> ScreenManager.isStackEmpty());
    }

    /** 角色 (row 1): a point added to 力量 (2/6), the helmet put on from its slot (4/3) and taken off (4/4). */
    @Test
    public void a_status() throws Exception {
        menu(1, "rState");
        run.key(GameRun.SOFT_LEFT); // tab 属性
        run.key(GameRun.FIRE); // + 力量
        run.key(GameRun.SOFT_LEFT); // 您分配了点数，是否确认加点
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the point added", () -> role().getStat(14) == 6 && role().getStat(18) == 2);
        run.key(GameRun.SOFT_LEFT); // tab 装备, slot 0
        run.key(GameRun.RIGHT); // slot 1: the head
        run.key(GameRun.FIRE); // 装备 / 获得方式
        run.key(GameRun.FIRE); // 装备: the bag shows what fits
        run.waitFor("the bag", () -> "rProp".equals(top()));
        select("布帽");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(1)); // 装备
        run.key(GameRun.SOFT_LEFT); // 绑定: yes
        run.waitFor("the helmet worn", () -> role().getBuilding(0) != null && "布帽".equals(role().getBuilding(0).name));
        run.key(GameRun.SOFT_RIGHT); // the slot menu stays open: closed
        run.key(GameRun.FIRE);
        pick(GuildScreen.sharedMenu, "卸下");
        run.waitFor("the helmet back in the bag", () -> role().getBuilding(0) == null
                && role().bag.findByName("布帽", 0, 0) != null);
        back();
    }

    static GuildScreen guild() {
        return GuildScreen.getInstance();
    }

    /** The bag's action label n (the menus are matched by their text). */
    static String label(int n) throws Exception {
        java.lang.reflect.Field f = GuildScreen.class.getDeclaredField("menuLabels");
        f.setAccessible(true);
        return ((String[]) f.get(guild()))[n];
    }

    /** DOWN through a menu to the row with that text, then FIRE. */
    static void pick(unnamed.ScrollList menu, String text) throws InterruptedException {
        for (int i = 0; i < 12 && !menu.items[menu.selected][0].equals(text); i++) {
            run.key(GameRun.DOWN);
        }
        assertEquals(text, menu.items[menu.selected][0]);
        run.key(GameRun.FIRE);
    }

    /** Moves the bag's cursor onto the item of that name (down each list, then the other list). */
    static void select(String name) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            unnamed.SlotState slot = run.canvas.player.getSelected();
            if (slot != null && name.equals(slot.getOwner().name)) {
                return;
            }
            run.key(i % 10 == 9 ? (run.canvas.player.listEmpty == 0 ? GameRun.RIGHT : GameRun.LEFT) : GameRun.DOWN);
        }
        throw new AssertionError(name + " not found in the bag");
    }
}
