package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ItemInventory;
import unnamed.ScreenManager;
import unnamed.ShopScreen;
import unnamed.SlotState;

/** More of the NPC services (a fresh hero): a post at the broker, the smith's forge and element upgrade, the steward's query. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcServicesMoreTest {
    static GameRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = NpcServicesTest.run = GameRun.toMap("npcsmith");
    }

    static ItemInventory bag() {
        return NpcServicesTest.bag();
    }

    static int potions() {
        return bag().findById(201, 1, 0) == null ? 0 : bag().findById(201, 1, 0).index;
    }

    static SlotState row() {
        return ((SlotState[]) NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "slots"))[0];
    }

    /** The row of the NPC's menu the cursor is on. */
    static int menuRow() {
        return ((unnamed.ScrollList) NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "menu")).selected;
    }

    @Test
    public void a_theBrokerPostsAnItemTellsOfItAndGivesItBack() throws Exception {
        NpcServicesTest.touch("Broker", "tChecker");
        run.key(GameRun.FIRE); // 寄售商品: the currencies
        run.key(GameRun.FIRE); // 金币寄售: the slots
        run.key(GameRun.FIRE); // the first slot: 物品/技能/装备
        run.key(GameRun.FIRE); // 物品: the bag's props, the amount their count
        for (int i = 0; i < 20 && !"金创药".equals(run.canvas.player.getSelected().getOwner().name); i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.SOFT_LEFT); // 5 金创药 in the slot
        run.key(51); // the unit price 3
        ShopScreen.getInstance().paintScreen(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()); // the posting screen, drawn within the screen
        int money = bag().money;
        run.key(GameRun.SOFT_LEFT); // 16/1
        run.waitFor("the post", () -> potions() == 0);
        assertEquals(money - 10, bag().money);
        assertTrue(NpcServicesTest.shown("寄售手续费：10"));
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 我的寄售 (16/4)
        run.waitFor("my posts", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "slots") != null);
        Object listed = row().getItem();
        run.key(GameRun.SOFT_LEFT); // the post's actions
        run.key(GameRun.SOFT_LEFT); // 物品属性 (5/4)
        run.waitFor("the item's record", () -> row().getItem() != listed);
        run.key(GameRun.SOFT_LEFT);
        run.key(GameRun.DOWN);
        run.key(GameRun.SOFT_LEFT); // 详细信息 (16/6)
        run.waitFor("the post's details", () -> "金创药".equals(NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "gemName")));
        run.key(GameRun.SOFT_LEFT); // closes them
        run.key(GameRun.SOFT_LEFT);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.SOFT_LEFT); // 取消寄售 (16/5)
        run.waitFor("the potions back", () -> potions() == 5);
        assertTrue(NpcServicesTest.shown("成功取消寄售"));
    }

    @Test
    public void b_theSmithForgesAndBreaksDownTwoPieces() throws Exception {
        NpcServicesTest.closeAll();
        NpcServicesTest.touch("Shopkeeper", "tItem");
        run.key(GameRun.FIRE); // 买: the goods, 精炼石 first
        run.waitFor("the goods", () -> ShopScreen.player.getSelected() != null);
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("a stone", () -> bag().findByName("精炼石", 1, 0) != null);
        for (int n = 2; n <= 6; n++) {
            run.key(GameRun.SOFT_LEFT);
            int stones = n;
            run.waitFor(n + " stones", () -> bag().findByName("精炼石", 1, 0).index == stones);
        }
        NpcServicesTest.pick("元素升级石"); // for the upgrade (c)
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the upgrade stone", () -> bag().findByName("元素升级石", 1, 0) != null);
        NpcServicesTest.closeAll();
        NpcServicesTest.touch("Smith", "tSmith");
        for (int n = 1; n <= 2; n++) {
            forge();
            assertEquals(6 - 2 * n, bag().findByName("精炼石", 1, 0).index);
            for (int i = 0; i < 10 && menuRow() != 2; i++) {
                run.key(GameRun.UP);
            }
            run.key(GameRun.FIRE); // 分解装备.宝: the pieces that can be broken down
            int money = bag().money, elements = n;
            run.key(GameRun.SOFT_LEFT); // 17/21
            run.waitFor("the element", () -> bag().findByName("15级元素", 0, 0) != null && bag().findByName("15级元素", 0, 0).index == elements);
            assertNull(bag().findByName("15级锻造装备", 0, 0));
            assertEquals(money - 20, bag().money);
        }
        forge();
        assertNull(bag().findByName("精炼石", 1, 0));
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 分解装备.材: the pieces that are not white
        run.key(GameRun.SOFT_LEFT); // 17/25
        run.waitFor("a stone back", () -> bag().findByName("精炼石", 1, 0) != null);
        assertNull(bag().findByName("15级锻造装备", 0, 0));
    }

    /** 装备锻造 of the first job and part at level 15 (17/22, 17/23): 2 精炼石 make a piece. */
    static void forge() throws InterruptedException {
        run.waitFor("the NPC's menu", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "menu") != null);
        for (int i = 0; i < 10 && menuRow() != 3; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 装备锻造: the jobs
        run.key(GameRun.FIRE); // the parts
        run.key(GameRun.FIRE); // the levels
        run.key(GameRun.FIRE); // level 15: the recipes (17/22)
        run.waitFor("the recipes", () -> ShopScreen.player.getSelected() != null);
        run.key(GameRun.SOFT_LEFT); // forge (17/23)
        run.waitFor("the forged piece", () -> bag().findByName("15级锻造装备", 0, 0) != null);
    }

    @Test
    public void c_anElementUpgradeFailsWithOneAndAStoneAndWorksWithTwo() throws Exception {
        NpcServicesTest.closeAll();
        NpcServicesTest.touch("Smith", "tSmith");
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 元素升级: the slots
        run.key(GameRun.FIRE); // the element slot: the hero's elements
        for (int i = 0; i < 20 && !"红宝石".equals(run.canvas.player.getSelected().getOwner().name); i++) {
            run.key(GameRun.DOWN);
        }
        run.key(49); // one
        run.key(GameRun.SOFT_LEFT);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // the upgrade stone slot takes his 元素升级石
        int money = bag().money;
        run.key(GameRun.SOFT_LEFT); // 17/11: fails, its refusal carries the fee
        run.waitFor("the failure", () -> NpcServicesTest.shown("锻造失败"));
        assertEquals(money - 10, bag().money);
        assertNull(bag().findByName("红宝石", 0, 0));
        assertNull(bag().findByName("元素升级石", 1, 0));
        for (int i = 0; i < 10 && menuRow() != 1; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 元素升级 again
        run.key(GameRun.FIRE); // the element slot
        for (int i = 0; i < 20 && !"15级元素".equals(run.canvas.player.getSelected().getOwner().name); i++) {
            run.key(GameRun.DOWN);
        }
        run.key(50); // two
        run.key(GameRun.SOFT_LEFT);
        run.key(GameRun.SOFT_LEFT); // 17/11: two elements make one of the next level
        run.waitFor("the upgraded element", () -> bag().findByName("15级元素+1", 0, 0) != null);
        assertNull(bag().findByName("15级元素", 0, 0));
        assertEquals(money - 10 - 20, bag().money);
    }

    @Test
    public void d_theStewardListsTodaysBuysAndRefusesTheGuildInfo() throws Exception {
        NpcServicesTest.closeAll();
        NpcServicesTest.touch("Guild steward", "tFaction");
        run.key(GameRun.FIRE); // 查询道具购买详情: the periods
        run.key(GameRun.FIRE); // 按当天 (21/15)
        run.waitFor("the buys", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "helpBox") != null);
        run.key(GameRun.SOFT_RIGHT); // the periods
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 指定年月: this month filled in
        run.key(GameRun.LEFT);
        run.key(48 + java.time.LocalDate.now().getMonthValue() % 10); // its last digit typed again
        run.key(GameRun.FIRE); // (21/15)
        run.waitFor("the month's buys", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "helpBox") != null);
        run.key(GameRun.SOFT_RIGHT);
        run.key(GameRun.SOFT_RIGHT); // the menu
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 查看帮派信息 (21/16): he has no guild
        run.waitFor("the refusal", () -> NpcServicesTest.shown("You are in no guild"));
        assertTrue(ScreenManager.isOpen("tFaction"));
    }

    /** Whether the hero's stable holds the horse of that id. */
    static boolean inStable(int id) {
        for (unnamed.Horse horse : run.canvas.player.getData().horses) {
            if (horse != null && horse.horseId == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void e_theBrokerPostsAMountListsItAndGivesItBack() throws Exception {
        NpcServicesTest.closeAll();
        NpcServicesTest.touch("Broker", "tChecker");
        run.key(GameRun.FIRE); // 寄售商品
        run.key(GameRun.FIRE); // 金币寄售
        run.key(GameRun.UP); // the mount row
        run.key(GameRun.FIRE); // the stable
        run.key(GameRun.FIRE); // its first: the egg 骑宠蛋
        run.key(53); // the price 5
        run.key(GameRun.SOFT_LEFT); // 16/1
        run.waitFor("the egg posted", () -> !inStable(601));
        NpcServicesTest.closeAll();
        NpcServicesTest.touch("Broker", "tChecker");
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 寄售列表: every post
        run.ok(run.form());
        run.waitFor("the posts", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "extraGoods") != null);
        run.key(GameRun.DOWN); // onto the egg's row: its panel
        run.waitFor("the egg's panel", () -> unnamed.GuildScreen.getInstance().bodyText != null);
        run.key(GameRun.SOFT_RIGHT);
        run.waitFor("the menu", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "slots") == null);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 我的寄售: the egg's row
        run.waitFor("my posts", () -> NpcServicesTest.field(ShopScreen.class, ShopScreen.getInstance(), "slots") != null);
        run.key(GameRun.SOFT_LEFT); // its actions: 详细信息, 取消寄售
        run.key(GameRun.DOWN);
        run.key(GameRun.SOFT_LEFT); // 16/5
        run.waitFor("the egg back in the stable", () -> inStable(601));
    }
}
