package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.lang.reflect.Field;

import java.util.Vector;

import server.ProtocolClient;
import unnamed.Equipment;
import unnamed.GuildScreen;
import unnamed.MainCanvas;
import unnamed.HeroView;
import unnamed.RiskScene;
import unnamed.ScrollList;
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
        for (int i = 0; i < 4 && !ScreenManager.isOpen("Menu"); i++) {
            run.key(GameRun.SOFT_LEFT); // a message shown on the map takes the first key
            Thread.sleep(300);
        }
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

    /** 观察 in the action list (FIRE on the map): another hero's profile (2/5) with the helmet he wears. */
    @Test
    public void b_observe() throws Exception {
        try (ProtocolClient other = new ProtocolClient(run.server.getPort(), "other", "secret")) {
            other.call(4, 3, o -> {
                for (int value : new int[] {0, 101, 0, 0}) {
                    o.writeInt(value); // unbound 布帽 on the head
                }
            });
            RiskScene scene = (RiskScene) run.canvas.tabs[0];
            run.waitFor("him on the map", () -> scene.itemsByCode.size() > 1);
            run.key(GameRun.FIRE); // the action list
            run.key(GameRun.FIRE); // 观察: the names
            run.key(GameRun.FIRE);
            Object menu = scene.layers[4];
            Field viewed = menu.getClass().getDeclaredField("viewedHero");
            viewed.setAccessible(true);
            run.waitFor("his profile", () -> {
                try {
                    HeroView hero = (HeroView) viewed.get(menu);
                    return hero != null && hero.getData().name.equals(other.heroName)
                            && "布帽".equals(hero.getData().getBuilding(0).name);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            run.key(GameRun.SOFT_RIGHT);
        }
    }

    /** 物品 (row 3): use a potion (5/3), learn a skill book (6/3), open a socket (4/12) and inlay a gem (4/11), renew (2/53), discard (5/2), into the depot (31/6). */
    @Test
    public void c_bag() throws Exception {
        menu(3, "rProp");
        select("金创药");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(0)); // 使用
        run.waitFor("one potion used", () -> role().bag.findByName("金创药", 1, 0).index == 4);
        select("烈火诀");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(3)); // 学习
        run.waitFor("the skill learned", () -> role().findSkill("烈火诀") != null && role().bag.findByName("烈火诀", 2, 0) == null);
        select("布衣");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(4)); // 开孔
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("a socket opened", () -> ((Equipment) role().bag.findByName("布衣", 0, 0).getOwner()).countSkills() == 1);
        select("布衣");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(5)); // 镶嵌: the gems
        select("红宝石");
        run.key(GameRun.FIRE); // the gem: its socket
        run.key(GameRun.FIRE);
        run.waitFor("the gem inlaid", () -> role().bag.findByName("红宝石", 0, 0) == null
                && ((Equipment) role().bag.findByName("布衣", 0, 0).getOwner()).skills[0] == 103);
        select("限时灯笼");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(8)); // 续费
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("renewed", () -> shown("续费成功, 剩余时间: 14天"));
        select("限时灯笼");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(2)); // 丢弃: all of it
        run.key(GameRun.FIRE);
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("discarded", () -> role().bag.findByName("限时灯笼", 1, 7) == null);
        select("金创药");
        run.key(GameRun.FIRE);
        pick(guild().menu2, label(9)); // 放入仓库: all four
        run.key(GameRun.FIRE);
        run.waitFor("into the depot", () -> role().bag.findByName("金创药", 1, 0) == null);
        back();
    }

    /** 仓库 (row 4): its slots came after 2/59 (31/-1); open it (31/2), take out (31/7), set a password (31/4). */
    @Test
    public void d_depot() throws Exception {
        assertEquals(20, role().depotSlots);
        menu(4, "rDepot");
        run.key(GameRun.FIRE); // 进入仓库
        run.waitFor("the depot", () -> role().depot != null);
        assertEquals(4, role().depot.findByName("金创药", 1, 0).index); // put in from the bag
        select("回城符");
        run.key(GameRun.FIRE); // 放入背包 / 扩充仓库
        run.key(GameRun.FIRE); // 放入背包: the amount
        run.key(GameRun.FIRE);
        run.waitFor("taken out", () -> role().bag.findByName("回城符", 1, 0) != null && role().depot.findByName("回城符", 1, 0) == null);
        back();
        menu(4, "rDepot");
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 设置密码
        for (int i = 0; i < 2; i++) { // the new password, then again
            for (char c : "123456".toCharArray()) {
                run.key(c);
            }
            run.key(GameRun.FIRE);
        }
        run.waitFor("the password set", () -> "123456".equals(role().password));
        back();
    }

    /** 技能 (row 6): the list draws with blank skill art; 使用 (6/4), a shortcut key used on the map, 遗忘 (6/6). */
    @Test
    public void e_skills() throws Exception {
        int mp = role().getAttribute(3);
        menu(6, "rSkill");
        assertEquals("疾风", run.canvas.player.currentSkill().name);
        run.key(GameRun.FIRE); // 使用 / 遗忘
        run.key(GameRun.FIRE);
        run.waitFor("the skill used", () -> role().getAttribute(3) == mp - 5);
        run.key('1'); // on shortcut key 1
        back();
        run.key('1');
        run.waitFor("the skill used from the map", () -> role().getAttribute(3) == mp - 10);
        menu(6, "rSkill");
        run.key(GameRun.RIGHT); // the second column
        assertEquals("烈火诀", run.canvas.player.currentSkill().name);
        run.key(GameRun.FIRE);
        ScrollList menu = (ScrollList) field(guild(), "skillMenuView");
        pick(menu, (String) menu.items[1][0]); // 遗忘
        run.waitFor("the skill forgotten", () -> role().findSkill("烈火诀") == null);
        back();
    }

    /** The canvas shows text in its message box, or has it waiting. */
    static boolean shown(String text) {
        try {
            Field waiting = MainCanvas.class.getDeclaredField("messages");
            Field showing = MainCanvas.class.getDeclaredField("messageText");
            waiting.setAccessible(true);
            showing.setAccessible(true);
            return ((Vector<?>) waiting.get(run.canvas)).contains(text) || text.equals(showing.get(run.canvas));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field the screens keep to themselves. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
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
    static void pick(ScrollList menu, String text) throws InterruptedException {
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
