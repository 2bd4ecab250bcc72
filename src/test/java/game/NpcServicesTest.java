package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServerPeek;
import server.ProtocolClient;
import unnamed.Card;
import unnamed.CharSprite;
import unnamed.Config;
import unnamed.InfoCard;
import unnamed.ItemInventory;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.RiskScene;
import unnamed.ScreenManager;
import unnamed.ShopScreen;
import unnamed.SlotState;
import unnamed.Sprite;

/** The NPC services of the stand-in town: walk into the NPC, its screen opens, the service is done. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcServicesTest {
    static GameRun run;
    /** The other hero (a woman: every other hero is), for the trade and the marriage. */
    static ProtocolClient other;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMap("npcbuyer");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (other != null) {
            other.close();
        }
    }

    /**
     * Walks the hero with the arrows tile by tile, on a way clear of NPCs and markers, to the tile below the NPC, then up into
     * it until its screen opens.
     */
    static void touch(String npc, String screen) throws InterruptedException {
        CharSprite target = ((RiskScene) run.canvas.tabs[0]).findNpc(npc).sprite;
        for (int[] tile : way(target.anchorX + 1, target.anchorY + 1)) {
            walk(Config.toPixelX(tile[0], tile[1]), Config.toPixelY(tile[0], tile[1]), 4, null);
        }
        walk(target.gridX, target.gridY, 0, screen);
        run.waitFor(screen + " open", () -> ScreenManager.isOpen(screen));
        synchronized (field(MainCanvas.class, run.canvas, "turn")) { } // the reply that opened it has run to its end (its menu made)
        Thread.sleep(300);
        for (int i = 0; i < 9 && ShopScreen.getInstance().menu != null && ShopScreen.getInstance().menu.selected != 0; i++) {
            run.key(GameRun.DOWN); // a walking key that came as it opened moved its menu: back to the first row (it wraps)
        }
    }

    /** Whether an NPC (not the hero) or a marker is on the tile. */
    static boolean taken(Config view, int x, int y) {
        Sprite on = view.findOpen(x, y);
        return on != null && !on.visible && on != run.canvas.player.sprite || view.swapNodes(x, y) != null;
    }

    /** The tiles from the hero's to the goal (breadth first): each on the way has nothing taken around it. */
    static List<int[]> way(int goalX, int goalY) {
        Config view = run.canvas.tabs[0].view;
        int[][] from = new int[view.width * view.height][];
        int start = run.canvas.player.sprite.anchorY * view.width + run.canvas.player.sprite.anchorX;
        from[start] = new int[0];
        List<Integer> queue = new ArrayList<>(List.of(start));
        for (int i = 0; i < queue.size() && from[goalY * view.width + goalX] == null; i++) {
            int x = queue.get(i) % view.width, y = queue.get(i) / view.width;
            for (int n = 0; n < 9; n++) {
                int nx = x + n % 3 - 1, ny = y + n / 3 - 1;
                boolean goal = nx == goalX && ny == goalY, clear = nx > 0 && ny > 0 && nx < view.width - 1 && ny < view.height - 1;
                for (int m = 0; clear && m < 9; m++) {
                    clear = !taken(view, nx + m % 3 - 1, ny + m / 3 - 1) || goal && m != 4;
                }
                if (clear && from[ny * view.width + nx] == null) {
                    from[ny * view.width + nx] = new int[] {x, y};
                    queue.add(ny * view.width + nx);
                }
            }
        }
        assertTrue("a way to " + goalX + "," + goalY, from[goalY * view.width + goalX] != null);
        LinkedList<int[]> tiles = new LinkedList<>();
        for (int[] at = {goalX, goalY}; at.length > 0 && (at[0] != start % view.width || at[1] != start / view.width); at = from[at[1] * view.width + at[0]]) {
            tiles.addFirst(at);
        }
        return tiles;
    }

    /** Arrows toward the pixel until the hero is that near it, or the screen is open. */
    static void walk(int x, int y, int near, String screen) throws InterruptedException {
        for (int i = 0; i < 300 && (screen == null || !ScreenManager.isOpen(screen)); i++) {
            int dx = x - run.canvas.player.sprite.gridX, dy = y - run.canvas.player.sprite.gridY;
            if (Math.abs(dx) <= near && Math.abs(dy) <= near) {
                return;
            }
            if (Math.abs(dx) > near / 2 && Math.abs(dx) * 2 > Math.abs(dy)) {
                run.display().keyPressed(dx > 0 ? GameRun.RIGHT : GameRun.LEFT);
            }
            if (Math.abs(dy) > near / 2 && Math.abs(dy) * 4 > Math.abs(dx)) {
                run.display().keyPressed(dy > 0 ? GameRun.DOWN : GameRun.UP);
            }
            Thread.sleep(60);
            run.display().keyReleased(GameRun.FIRE);
            Thread.sleep(40);
        }
    }

    /** A private field of the screen's state. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the text is shown in the message box now or waits for it. */
    static boolean shown(String text) {
        return ((java.util.Vector<?>) field(MainCanvas.class, run.canvas, "messages")).contains(text)
                || text.equals(field(MainCanvas.class, run.canvas, "messageText"));
    }

    /** Whether a text with that part is shown now or waits. */
    static boolean shownWith(String part) {
        String now = (String) field(MainCanvas.class, run.canvas, "messageText");
        return now != null && now.contains(part)
                || ((java.util.Vector<?>) field(MainCanvas.class, run.canvas, "messages")).stream().anyMatch(t -> ((String) t).contains(part));
    }

    static ItemInventory bag() {
        return run.canvas.player.getInventory().bag;
    }

    @Test
    public void a_theShopSellsBuysAndBuysBack() throws Exception {
        touch("Shopkeeper", "tItem");
        assertEquals("Shopkeeper", ShopScreen.player.name);
        run.key(GameRun.FIRE); // 买: the goods (8/2)
        run.waitFor("the goods", () -> ShopScreen.player.getSelected() != null);
        Card stone = (Card) ShopScreen.player.getSelected().getOwner();
        assertTrue(stone.height != 4); // not a gold-bar card (whose defense the buy screen shows)
        assertEquals(20, stone.count); // the price the buy screen shows, with the money icon
        run.key(GameRun.SOFT_LEFT); // buy one of the first: 精炼石 for 20
        run.waitFor("the stone bought", () -> bag().findById(1102, 1, 0) != null);
        assertEquals(980, bag().money);
        assertTrue(shown("购买成功，请在道具栏内查看此物品"));
        run.key(GameRun.SOFT_RIGHT);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 卖: the bag
        for (int i = 0; i < 30 && !"精炼石".equals(run.canvas.player.getSelected().getOwner().name); i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.SOFT_LEFT); // sells the stone for what the screen shows: a quarter of its price
        run.waitFor("the stone sold", () -> bag().findById(1102, 1, 0) == null);
        assertEquals(980 + 20 / 4, bag().money);
        run.key(GameRun.SOFT_RIGHT);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 购回: what was sold
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the stone bought back", () -> bag().findById(1102, 1, 0) != null);
        assertEquals(965, bag().money);
    }

    /** Back until no screen is open over the map. */
    static void closeAll() throws InterruptedException {
        for (int i = 0; i < 8 && !ScreenManager.isStackEmpty(); i++) {
            run.key(GameRun.SOFT_RIGHT);
        }
        run.waitFor("the map", () -> ScreenManager.isStackEmpty());
    }

    @Test
    public void b_tooLittleMoneyIsRefusedWithItsText() throws Exception {
        closeAll();
        touch("Shopkeeper", "tItem");
        run.key(GameRun.FIRE); // 买
        run.waitFor("the goods", () -> ShopScreen.player.getSelected() != null);
        int money = bag().money;
        run.key(57);
        run.key(57); // 199 of the first (精炼石 at 20)
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the refusal", () -> shown("Not enough money: " + 20 * run.canvas.inputValue + " needed"));
        assertEquals(money, bag().money);
        // what the wedding takes (j): one ring, one bouquet
        run.key(GameRun.SOFT_RIGHT);
        run.key(GameRun.FIRE); // 买 again: the amount 1
        pick("红宝石戒指");
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the ring bought", () -> bag().findByName("红宝石戒指", 1, 0) != null);
        pick("捧花");
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the flowers bought", () -> bag().findByName("捧花", 1, 0) != null);
    }

    @Test
    public void c_theSkillMasterSellsABook() throws Exception {
        closeAll();
        touch("Skill master", "tSkill");
        run.key(GameRun.FIRE); // 买技能书: the jobs
        run.key(GameRun.FIRE); // 狂战士: the books (8/2)
        run.waitFor("the books", () -> ShopScreen.player.getSelected() != null);
        int money = bag().money;
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the book bought", () -> bag().findById(1201, 2, 0) != null);
        assertEquals(money - 100, bag().money);
        run.waitFor("the card offering to learn it", () -> ScreenManager.topScreen() instanceof InfoCard);
    }

    @Test
    public void cc_theSkillMasterRaisesALearnedSkill() throws Exception {
        closeAll();
        touch("Skill master", "tSkill");
        for (int i = 0; i < 6 && ShopScreen.getInstance().menu.selected != 2; i++) {
            run.key(GameRun.DOWN); // to 升级技能, until the menu shows it chosen
        }
        run.key(GameRun.FIRE); // 升级技能: the hero's skills (8/3)
        run.waitFor("his skills", () -> field(unnamed.Npc.class, ShopScreen.player, "fallbackSource") != null
                && !((ItemInventory) field(unnamed.Npc.class, ShopScreen.player, "fallbackSource")).isEmpty());
        int money = bag().money, skills = run.canvas.player.state.statuses.size();
        run.key(GameRun.SOFT_LEFT); // raise the first (8/4)
        run.waitFor("the skill raised", () -> bag().money < money);
        assertTrue(shown("升级成功，花费" + (money - bag().money)));
        assertEquals(skills, run.canvas.player.state.statuses.size()); // the raised skill replaces the old one
    }

    @Test
    public void d_theSoulTraderSwapsSoulsForArmour() throws Exception {
        closeAll();
        touch("Soul trader", "tFetch");
        run.key(GameRun.FIRE); // 魂魄换装: the goods (8/2)
        run.waitFor("the goods", () -> ShopScreen.player.getSelected() != null);
        run.key(GameRun.SOFT_LEFT); // swap (15/3)
        run.waitFor("the armour", () -> bag().findById(1301, 0, 0) != null);
        assertTrue(shown("交易成功"));
        assertEquals(100 - 30, run.canvas.player.getData().rank); // the soul points shown, less the armour's
    }

    @Test
    public void e_theHealerRecoversAndSetsTheReturnPoint() throws Exception {
        closeAll();
        touch("Healer", "tRelive");
        run.canvas.player.getData().attributes[2] = 40; // hurt, as after a fight
        int money = bag().money;
        run.key(GameRun.FIRE); // 恢复 (8/5)
        run.waitFor("life restored", () -> run.canvas.player.getData().attributes[2] == run.canvas.player.getData().getAttribute(4));
        assertEquals(money - 10, bag().money);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 设置回城点 (8/6): where the hero stands
        run.waitFor("the return point", () -> run.canvas.player.bindMapX == run.canvas.player.sprite.anchorX);
        assertEquals(run.canvas.player.sprite.anchorY, run.canvas.player.bindMapY);
        assertTrue(shown("复活和回城点已经修改成功"));
    }

    @Test
    public void f_theBrokerSellsAPostedItem() throws Exception {
        closeAll();
        touch("Broker", "tChecker");
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 寄售列表: the search form
        run.ok(run.form()); // any item (16/2)
        run.waitFor("the posts", () -> field(ShopScreen.class, ShopScreen.getInstance(), "slots") != null);
        int money = bag().money;
        run.key(GameRun.SOFT_LEFT); // the first post (5 金创药 at 8): its actions
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.SOFT_LEFT); // 购买: the amount
        run.key(50); // 2
        run.key(GameRun.SOFT_LEFT); // 16/3
        run.waitFor("the potions bought", () -> bag().findById(1103, 1, 0) != null);
        assertEquals(2, bag().findById(1103, 1, 0).index);
        assertEquals(money - 16, bag().money);
    }

    @Test
    public void g_theSmithRefinesArmour() throws Exception {
        closeAll();
        touch("Smith", "tSmith");
        run.key(GameRun.FIRE); // 装备精炼
        run.key(GameRun.FIRE); // the equipment slot: the hero's equipment
        run.key(GameRun.FIRE); // the first piece
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // the stone slot takes his 精炼石
        String name = ((SlotState) bag().equipments.elementAt(0)).getOwner().name;
        run.key(GameRun.SOFT_LEFT); // 17/28
        run.waitFor("the refined piece", () -> bag().findByName(name + "+1", 0, 0) != null);
        assertEquals(null, bag().findByName("精炼石", 1, 0)); // the stone used up
    }

    @Test
    public void h_theGuildClerkFoundsAGuildTheStewardTellsOfIt() throws Exception {
        closeAll();
        touch("Guild clerk", "tFaction");
        run.key(GameRun.FIRE); // 创建帮派: what it takes
        run.key(GameRun.SOFT_LEFT); // the name form
        LoginForm form = run.form();
        run.ok(form); // no name: the text over the form, which comes back
        SystemTest.alerted(run, form, "名字不合法");
        ((TextField) form.get(0)).setString("Npcs");
        int money = bag().money;
        run.ok(form); // 21/1
        run.waitFor("the guild founded", () -> "Npcs".equals(run.canvas.player.getInventory().faction));
        assertTrue(money > bag().money);
        assertTrue(shown("创建帮派成功!"));
        closeAll();
        touch("Guild steward", "tFaction");
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 查看帮派信息 (21/16)
        run.waitFor("the guild's level and master", () -> shownWith("帮派等级：1") && shownWith("帮主：" + run.canvas.player.name));
    }

    @Test
    public void i_twoHeroesTrade() throws Exception {
        closeAll();
        other = new ProtocolClient(run.server.getPort(), "npcbride", "secret");
        run.waitFor("the other hero on the map", () -> run.canvas.tabs[0].findState(other.heroId) != null);
        int money = bag().money;
        other.call(10, 5, out -> out.writeInt(run.canvas.player.id)); // invites the hero
        run.waitFor("the invitation card", () -> ScreenManager.topScreen() instanceof InfoCard);
        run.key(GameRun.SOFT_LEFT); // accepts (10/6): the trade screen
        run.waitFor("the trade screen", () -> ScreenManager.isOpen("tPlayer"));
        other.call(10, 8, out -> {
            for (int value : new int[] {100, 0, 0, 0, -1}) {
                out.writeInt(value); // 100 money, no items, no horse
            }
        });
        run.key(GameRun.SOFT_LEFT); // offers nothing (10/8); the other's offer comes with the reply
        run.waitFor("the other's offer", () -> field(ShopScreen.class, ShopScreen.getInstance(), "countB").equals(2));
        run.key(GameRun.SOFT_LEFT); // confirms (10/9)
        run.waitFor("waiting for the other side", () -> field(ShopScreen.class, ShopScreen.getInstance(), "countB").equals(3));
        other.call(10, 9, out -> { });
        run.waitFor("the trade done", () -> bag().money == money + 100);
        assertTrue(shown("交易成功"));
    }

    /** Through the NPC's goods (down each of the two lists) until the goods of that name are selected, then the amount 1. */
    static void pick(String name) throws InterruptedException {
        for (int i = 1; i < 30 && !name.equals(ShopScreen.player.getSelected().getOwner().name); i++) {
            int key = i % 10 != 0 ? GameRun.DOWN : i % 20 != 0 ? GameRun.RIGHT : GameRun.LEFT;
            run.display().keyPressed(key); // the screen takes the key at once
            run.display().keyReleased(key);
            Thread.sleep(50);
        }
        assertEquals(name, ShopScreen.player.getSelected().getOwner().name);
        if (run.canvas.inputValue == 0) {
            run.key(49); // the arrows took the amount down to 0
        }
    }

    @Test
    public void j_aCoupleMarriesAndDivorces() throws Exception {
        closeAll();
        ProtocolClient bride = other; // with the ring and the bouquet bought in b
        bride.call(13, 3, out -> out.writeInt(run.canvas.player.id)); // asks to join his team
        run.waitFor("her request", () -> ScreenManager.topScreen() instanceof InfoCard);
        run.key(GameRun.SOFT_LEFT); // takes her in (13/5)
        run.waitFor("a team of two", () -> run.canvas.player.mover.units.size() == 2);
        touch("Matchmaker", "tmarriage");
        run.key(GameRun.FIRE); // 喜结良缘: the rings
        run.key(GameRun.SOFT_LEFT); // 红宝石戒指: the bouquets
        run.key(GameRun.SOFT_LEFT); // 1朵捧花: the proposal (23/1)
        assertTrue(GameServerPeek.awaitPush(bride, 23, -1));
        bride.call(23, 2, out -> {
            out.writeUTF("红宝石戒指");
            out.writeUTF("捧花");
            out.writeUTF("1");
        });
        run.waitFor("married", () -> shown("恭喜您二位结为夫妻!"));
        assertEquals(null, bag().findByName("红宝石戒指", 1, 0));
        closeAll();
        touch("Matchmaker", "tmarriage");
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 缘尽今生: are you sure
        run.key(GameRun.SOFT_LEFT); // 23/4: she is asked
        assertTrue(GameServerPeek.awaitPush(bride, 23, -4));
        bride.call(23, 5, out -> { }); // she agrees
        run.waitFor("divorced", () -> shown("缘尽今生"));
    }
}


