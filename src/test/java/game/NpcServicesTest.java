package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ProtocolClient;
import unnamed.CharSprite;
import unnamed.InfoCard;
import unnamed.ItemInventory;
import unnamed.MainCanvas;
import unnamed.RiskScene;
import unnamed.ScreenManager;
import unnamed.ShopScreen;
import unnamed.SlotState;

/** The NPC services of the stand-in town: walk into the NPC, its screen opens, the service is done. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcServicesTest {
    static GameRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMap("npcbuyer");
    }

    /** Walks the hero with the arrows to two tiles below the NPC, then into it until its screen opens. */
    static void touch(String npc, String screen) throws InterruptedException {
        CharSprite sprite = ((RiskScene) run.canvas.tabs[0]).findNpc(npc).sprite;
        walk(sprite.gridX, sprite.gridY + 32, 8, null);
        walk(sprite.gridX, sprite.gridY, 0, screen);
        run.waitFor(screen + " open", () -> ScreenManager.isOpen(screen));
    }

    /** Arrows toward the pixel until the hero is that near it, or the screen is open. */
    static void walk(int x, int y, int near, String screen) throws InterruptedException {
        for (int i = 0; i < 300 && (screen == null || !ScreenManager.isOpen(screen)); i++) {
            int dx = x - run.canvas.player.sprite.gridX, dy = y - run.canvas.player.sprite.gridY;
            if (Math.abs(dx) <= near && Math.abs(dy) <= near) {
                return;
            }
            if (Math.abs(dx) > near / 2) {
                run.display().keyPressed(dx > 0 ? GameRun.RIGHT : GameRun.LEFT);
            }
            if (Math.abs(dy) > near / 2) {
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

    static ItemInventory bag() {
        return run.canvas.player.getInventory().bag;
    }

    @Test
    public void a_theShopSellsBuysAndBuysBack() throws Exception {
        touch("Shopkeeper", "tItem");
        assertEquals("Shopkeeper", ShopScreen.player.name);
        run.key(GameRun.FIRE); // 买: the goods (8/2)
        run.waitFor("the goods", () -> ShopScreen.player.getSelected() != null);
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
        run.key(GameRun.SOFT_LEFT); // sells the stone for half its price
        run.waitFor("the stone sold", () -> bag().findById(1102, 1, 0) == null);
        assertEquals(990, bag().money);
        run.key(GameRun.SOFT_RIGHT);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 购回: what was sold
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the stone bought back", () -> bag().findById(1102, 1, 0) != null);
        assertEquals(970, bag().money);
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
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 升级技能: the hero's skills (8/3)
        run.waitFor("his skills", () -> ShopScreen.player.getSelected() != null);
        int money = bag().money;
        run.key(GameRun.SOFT_LEFT); // raise the first (8/4)
        run.waitFor("the skill raised", () -> bag().money < money);
        assertTrue(shown("升级成功，花费" + (money - bag().money)));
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
    }

    @Test
    public void i_twoHeroesTrade() throws Exception {
        closeAll();
        try (ProtocolClient other = new ProtocolClient(run.server.getPort(), "npctrader", "secret")) {
            run.waitFor("the other hero on the map", () -> run.canvas.tabs[0].findState(other.heroId) != null);
            int money = bag().money;
            other.call(10, 5, out -> out.writeInt(run.canvas.player.id)); // invites the hero
            run.waitFor("the invitation card", () -> ScreenManager.topScreen() instanceof InfoCard);
            run.key(GameRun.SOFT_LEFT); // accepts (10/6): the trade screen
            run.waitFor("the trade screen", () -> ScreenManager.isOpen("tPlayer"));
            run.key(GameRun.SOFT_LEFT); // offers nothing (10/8)
            other.call(10, 8, out -> {
                for (int value : new int[] {100, 0, 0, 0, -1}) {
                    out.writeInt(value); // 100 money, no items, no horse
                }
            });
            run.waitFor("the other's offer", () -> field(ShopScreen.class, ShopScreen.getInstance(), "countB").equals(2));
            run.key(GameRun.SOFT_LEFT); // confirms (10/9)
            run.waitFor("waiting for the other side", () -> field(ShopScreen.class, ShopScreen.getInstance(), "countB").equals(3));
            other.call(10, 9, out -> { });
            run.waitFor("the trade done", () -> bag().money == money + 100);
            assertTrue(shown("交易成功"));
        }
    }
}

