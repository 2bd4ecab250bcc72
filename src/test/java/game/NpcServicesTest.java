package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CharSprite;
import unnamed.InfoCard;
import unnamed.ItemInventory;
import unnamed.MainCanvas;
import unnamed.RiskScene;
import unnamed.ScreenManager;
import unnamed.ShopScreen;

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

    /** Whether the text is shown in the message box now or waits for it. */
    static boolean shown(String text) {
        try {
            java.lang.reflect.Field queue = MainCanvas.class.getDeclaredField("messages"), now = MainCanvas.class.getDeclaredField("messageText");
            queue.setAccessible(true);
            now.setAccessible(true);
            return ((java.util.Vector<?>) queue.get(run.canvas)).contains(text) || text.equals(now.get(run.canvas));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
}
