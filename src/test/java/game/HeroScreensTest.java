package game;

import static org.junit.Assert.assertEquals;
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
import unnamed.Horse;
import unnamed.InfoCard;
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

    /** The menu's row of tab 0 picked by its digit; a negative row is one of tab 2 (RIGHT twice). */
    static void menu(int row, String screen) throws InterruptedException {
        openMenu();
        if (row < 0) {
            run.key(GameRun.RIGHT);
            run.key(GameRun.RIGHT);
        }
        run.key('0' + Math.abs(row));
        if (screen != null) {
            run.waitFor(screen, () -> ScreenManager.isOpen(screen));
        }
    }

    static void openMenu() throws InterruptedException {
        for (int i = 0; i < 4 && !ScreenManager.isOpen("Menu"); i++) {
            run.key(GameRun.SOFT_LEFT); // a message shown on the map takes the first key
            Thread.sleep(300);
        }
        run.waitFor("the menu", () -> ScreenManager.isOpen("Menu"));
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

    /** 角色 (row 1): a point added to 力量 (2/6), the helmet put on from its slot (4/3),
     * hidden (2/40: the hero redrawn by the 28/-4 push) and taken off (4/4). */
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
        Object look = run.canvas.player.sprite.images;
        pick(GuildScreen.sharedMenu, "隐藏头盔");
        run.waitFor("the hero redrawn without the helmet", () -> !role().visible && run.canvas.player.sprite.images != look);
        run.key(GameRun.FIRE);
        pick(GuildScreen.sharedMenu, "卸下");
        run.waitFor("the helmet back in the bag", () -> role().getBuilding(0) == null
                && role().bag.findByName("布帽", 0, 0) != null);
        back();
    }

    /** 获得方式 on the head slot (4/16): the source's card opens, though its text is empty. */
    @Test
    public void aa_gearSource() throws Exception {
        menu(1, "rState");
        run.key(GameRun.SOFT_LEFT); // tab 属性
        run.key(GameRun.SOFT_LEFT); // tab 装备
        run.key(GameRun.RIGHT);
        run.key(GameRun.FIRE); // 装备 / 获得方式
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE);
        run.waitFor("the sources", () -> run.canvas.player.listMenu != null);
        run.key(GameRun.FIRE);
        run.waitFor("the card", () -> {
            try {
                return field(guild(), "dialog2") != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue("no error report", run.server.system.seen().stream().noneMatch(line -> line.startsWith("error report")));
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
            run.waitFor("him on the map", () -> scene.itemsByCode.values().stream()
                    .anyMatch(unit -> other.heroName.equals(((HeroView) unit).name)));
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

    /** 仓库 (row 4): its slots came after 2/59 (31/-1); open it (31/2), take out (31/7), set a password (31/4), asked for after a new login. */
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
        run.waitFor("the password set, with the server's message", () -> "123456".equals(role().password) && shown("仓库密码已设置"));
        back();
        HeroView before = run.canvas.player; // a new login (系统 退出 重新选择角色): the password is asked
        openMenu();
        run.key(GameRun.LEFT); // 系统
        run.key('6'); // 退出
        run.waitFor("the quit menu", () -> ScreenManager.isOpen("sysQuit"));
        run.key(GameRun.FIRE); // 重新选择角色
        run.waitFor("the hero entered again", () -> run.canvas.player != before && "123456".equals(role().password));
        run.waitForMap();
        menu(4, "rDepot");
        run.key(GameRun.FIRE); // 进入仓库: 请输入密码
        run.waitFor("the password asked", () -> run.canvas.inputVisible);
        for (char c : "123456".toCharArray()) {
            run.key(c);
        }
        run.key(GameRun.FIRE);
        run.waitFor("the depot", () -> role().depot != null);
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
        run.key(GameRun.RIGHT); // 烈火诀: 疾风 is aimed at an enemy, which the map has not
        run.key('1'); // on shortcut key 1
        back();
        run.key('1');
        run.waitFor("the skill used from the map", () -> role().getAttribute(3) == mp - 15);
        menu(6, "rSkill");
        run.key(GameRun.RIGHT); // the second column
        assertEquals("烈火诀", run.canvas.player.currentSkill().name);
        run.key(GameRun.FIRE);
        ScrollList menu = (ScrollList) field(guild(), "skillMenuView");
        pick(menu, (String) menu.items[1][0]); // 遗忘
        run.waitFor("the skill forgotten", () -> role().findSkill("烈火诀") == null);
        back();
    }

    /** 阵法 (row 7, 29/3): use one (29/2), delete another (29/5). */
    @Test
    public void f_formations() throws Exception {
        menu(7, "rFrmt");
        run.key(GameRun.DOWN); // 锋矢阵 (row 0 is 无)
        run.key(GameRun.SOFT_LEFT); // 使用
        run.waitFor("the formation used", () -> "锋矢阵".equals(role().formationName));
        run.key(GameRun.DOWN); // 鹤翼阵
        run.key(GameRun.FIRE); // 删除?
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the formation deleted", () -> {
            try {
                return ((Object[]) field(guild(), "formations")).length == 2;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        back();
    }

    /** 效果 (row 9, 2/19): the hero's effects listed, one cancelled (2/20). */
    @Test
    public void g_effects() throws Exception {
        menu(9, "rKyeff");
        run.waitFor("the effects", () -> effects() != null && effects().length == 2);
        run.key(GameRun.FIRE); // 您是否要取消这个效果
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the effect cancelled", () -> effects().length == 1);
        back();
    }

    static String[][] effects() {
        try {
            return (String[][]) field(guild(), "effectList");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** 称号 (tab 3 row 7, 30/1): 使用 makes it the hero's title (30/2), 查看 tells about it (30/4), 移至不常用 takes it out of the favourites shown (30/3). */
    @Test
    public void h_titles() throws Exception {
        menu(-7, "rLabel"); // 常用: 新手
        pick(actions(), "使用"); // 使用 / 查看 / 移至常用
        run.waitFor("the title used, in its colour", () -> "新手".equals(role().title) && role().titleColor == 0xffffff);
        pick(actions(), "查看");
        run.waitFor("about the title", () -> shown("新手: 已获得"));
        pick(actions(), "移至不常用");
        run.waitFor("the favourites without it", () -> titles().length == 0);
        back();
    }

    static String[] titles() {
        try {
            return (String[]) field(guild(), "titleNames");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The title's actions (left soft key; a message shown takes the first key). */
    static ScrollList actions() throws Exception {
        for (int i = 0; i < 4 && field(guild(), "titleActionMenu") == null; i++) {
            run.key(GameRun.SOFT_LEFT);
        }
        return (ScrollList) field(guild(), "titleActionMenu");
    }

    /** 声望 (tab 3 row 6, 2/57): the hero's reputation rows. */
    @Test
    public void i_reputation() throws Exception {
        menu(-6, "rPstg");
        String[][] rows = (String[][]) field(guild(), "reputationRows");
        assertEquals("势力", rows[0][0]);
        assertEquals("10/100", rows[0][1]);
        back();
    }

    /** 骑宠 (row 2): feed the egg (28/3) and hatch it (28/1), train (28/2), ride and rest (28/4), evolve (28/12); the other horse's time (2/52), renewal (2/53), quality (28/13, 28/14), discard (28/8). */
    @Test
    public void j_horses() throws Exception {
        menu(2, "rHorse");
        Horse[] horses = role().horses;
        assertEquals(0, horses[0].type); // an egg
        pick(horseMenu("actionMenu"), "喂养");
        select("草料");
        run.key(GameRun.FIRE); // all five
        run.waitFor("the egg fed", () -> role().horses[0].hunger == 100);
        run.key(GameRun.SOFT_RIGHT); // the feeding ends
        pick(horseMenu("actionMenu"), "孵化");
        run.waitFor("hatched", () -> role().horses[0].type == 1);
        run.key(GameRun.FIRE); // train the first attribute
        run.waitFor("攻击 trained: both ends of its range", () -> role().horses[0].attributes[0] == 11 && role().horses[0].attributes[1] == 11);
        run.key(GameRun.DOWN); // 防御, shown from attributes[2]
        run.key(GameRun.FIRE);
        run.waitFor("防御 trained", () -> role().horses[0].attributes[2] == 11 && role().horses[0].attributes[1] == 11);
        for (int i = 0; i < 7; i++) {
            run.key(GameRun.DOWN); // past the attributes: 骑乘 / 休息
        }
        run.key(GameRun.FIRE);
        run.waitFor("riding", () -> role().curHorseId == 601);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE);
        run.waitFor("resting", () -> role().curHorseId == -1);
        pick(horseMenu("feedMenu"), "喂装备"); // no coloured gear: nothing to feed, yet the arrows still move
        run.waitFor("nothing to feed", () -> shown("您没有装备可以喂养骑宠"));
        run.key(GameRun.DOWN);
        run.key(GameRun.SOFT_RIGHT);
        pick(horseMenu("feedMenu"), "进化");
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("evolved", () -> role().horses[0].grade == 2);
        run.key(GameRun.RIGHT); // 小白马, timed
        pick(horseMenu("feedMenu"), "有效期");
        run.waitFor("its time", () -> shown("小白马\n剩余时间: 30天\n"));
        pick(horseMenu("feedMenu"), "续费");
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("renewed", () -> shown("续费成功, 剩余时间: 37天"));
        pick(horseMenu("feedMenu"), "品质提升");
        run.key(GameRun.SOFT_LEFT); // the cost: yes
        run.waitFor("its quality", () -> "优秀".equals(role().horses[1].quality));
        pick(horseMenu("feedMenu"), "丢弃");
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("discarded", () -> role().horses[1] == null);
        assertTrue("no error report", run.server.system.seen().stream().noneMatch(line -> line.startsWith("error report")));
        back();
    }

    /** Refused: opening the stable's third slot costs 100 gold bars, and the hero has none; the text shows. */
    @Test
    public void z_refused() throws Exception {
        menu(2, "rHorse");
        for (int i = 0; i < 3 && !(ScreenManager.topScreen() instanceof InfoCard); i++) {
            run.key(GameRun.RIGHT); // past the last slot: 开放第三栏需要100金条，是否开放?
        }
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the refusal's text", () -> shown("金条不足, 开放这一栏需要100金条"));
        assertEquals(2, role().horses.length);
        back();
    }

    /** A stable menu: the left soft key (feedMenu) or FIRE (actionMenu) until it shows. */
    static ScrollList horseMenu(String name) throws Exception {
        for (int i = 0; i < 4 && field(guild(), name) == null; i++) {
            run.key(name.equals("feedMenu") ? GameRun.SOFT_LEFT : GameRun.FIRE);
        }
        return (ScrollList) field(guild(), name);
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
