package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.BattleStandIn;
import server.ProtocolClient;
import unnamed.BattleScene;
import unnamed.MainCanvas;
import unnamed.Npc;
import unnamed.Role;

/** Battles from the map: on the phone (a random encounter) and on the stand-in (an encounter list). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameRun run;
    static MainCanvas canvas;

    @BeforeClass
    public static void toMap() throws Exception {
        GameRun.beforeLogin = BattleStandIn::allowFights;
        run = GameRun.toMap("fighter");
        canvas = run.canvas;
    }

    static Role hero() {
        return canvas.player.getData();
    }

    static BattleScene battle() {
        return canvas.tabs[1] instanceof BattleScene ? (BattleScene) canvas.tabs[1] : null;
    }

    /** Walks left and right until a battle opens, then waits for its menu. */
    static void walkIntoBattle() throws Exception {
        for (int i = 0; i < 40 && battle() == null; i++) {
            int key = i % 2 == 0 ? GameRun.LEFT : GameRun.RIGHT;
            run.display().keyPressed(key);
            Thread.sleep(1200);
            run.display().keyReleased(key);
            Thread.sleep(200);
        }
        run.waitFor("the battle menu", () -> battle() != null && battle().state == 5);
        Thread.sleep(500);
    }

    /** The text of the message box shown over the screen, null when none. */
    static String message() {
        try {
            Field box = MainCanvas.class.getDeclaredField("messageBox"), text = MainCanvas.class.getDeclaredField("messageText");
            box.setAccessible(true);
            text.setAccessible(true);
            return box.get(canvas) == null ? null : (String) text.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The battle closed, the hero on the map, the result's message shown; FIRE closes it. */
    static void backOnMap(String result) throws Exception {
        run.waitFor("the message " + result, () -> message() != null && message().startsWith(result));
        run.key(GameRun.FIRE);
        run.waitFor("the battle closed", () -> battle() == null);
        run.waitForMap();
    }

    /** Keys turn after turn until the battle is over and the hero is back on the map. */
    static void fight(int... turn) throws Exception {
        while (battle() != null) {
            if (battle().state == 5) {
                for (int key : turn) {
                    run.key(key);
                }
                if (battle() != null && battle().state == 5) {
                    run.key(GameRun.FIRE); // the target, when there are two
                }
            }
            Thread.sleep(200);
        }
    }

    @Test
    public void a_localBattleWonWithAttackGivesTheReward() throws Exception {
        int money = hero().bag.money, exp = hero().getAttribute(1) + 100 * hero().getAttribute(0);
        walkIntoBattle();
        assertTrue("a battle on the phone", BattleScene.hurryMode);
        fight(GameRun.DOWN, GameRun.FIRE); // 攻击
        backOnMap("\u6218\u6597\u80dc\u5229"); // 战斗胜利: the reply to the report 26/24
        assertTrue(hero().bag.money > money);
        assertTrue(hero().getAttribute(1) + 100 * hero().getAttribute(0) > exp);
        assertNotNull("the herb the monsters left", hero().bag.findByName("Herb", 1, 0));
    }

    @Test
    public void b_itemUsedInBattleHealsAndLeavesTheBag() throws Exception {
        walkIntoBattle();
        hero().attributes[2] = 50; // hurt, so the herb shows in the hp
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 道具: the bag's props
        run.key(GameRun.FIRE); // the herb, on the hero himself
        run.waitFor("the herb used", () -> hero().bag.findByName("Herb", 1, 0) == null);
        assertTrue(hero().getAttribute(2) > 50);
        fight(GameRun.DOWN, GameRun.FIRE);
        backOnMap("\u6218\u6597\u80dc\u5229");
    }

    @Test
    public void c_fleeEndsTheBattle() throws Exception {
        walkIntoBattle();
        for (int i = 0; i < 4; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 逃跑: 确定要逃跑吗?
        run.key(GameRun.SOFT_LEFT); // 确定
        backOnMap("\u9003\u8dd1\u6210\u529f"); // 逃跑成功
    }

    @Test
    public void d_serverBattleEndsWithItsResult() throws Exception {
        int money = hero().bag.money;
        BattleStandIn.pushEncounters(run.server, "fighter", 1000, "Wolf");
        walkIntoBattle();
        assertTrue("a battle on the stand-in", !BattleScene.hurryMode);
        BattleStandIn.pushEncounters(run.server, "fighter", 0);
        fight(GameRun.DOWN, GameRun.FIRE);
        backOnMap("\u6218\u6597\u80dc\u5229"); // the result 26/12
        assertTrue(hero().bag.money > money);
    }

    @Test
    public void e_pkWithAnotherHeroEndsForBoth() throws Exception {
        try (ProtocolClient rival = new ProtocolClient(run.server.getPort(), "rival", "secret")) {
            int x = canvas.player.sprite.anchorX, y = canvas.player.sprite.anchorY;
            BattleStandIn.walk(rival, x, y); // the rival walks up to the hero
            run.waitFor("the rival near", () -> canvas.tabs[0].itemsByCode.values().stream()
                    .anyMatch(unit -> rival.heroName.equals(((Npc) unit).name)));
            run.key(GameRun.FIRE); // the player action menu
            for (int i = 0; i < 6; i++) {
                run.key(GameRun.DOWN);
            }
            run.key(GameRun.FIRE); // PK: the heroes near
            run.key(GameRun.FIRE); // the rival
            run.waitFor("the PK battle", () -> battle() != null && battle().state == 5);
            assertTrue("a battle on the stand-in", !BattleScene.hurryMode);
            assertTrue("the rival is in it too", BattleStandIn.received(rival, 26, -2));
            while (battle() != null) {
                if (battle().state == 5) {
                    run.key(GameRun.DOWN);
                    run.key(GameRun.FIRE); // 攻击 the rival
                    BattleStandIn.attack(rival, canvas.player.id);
                }
                BattleStandIn.received(rival, 26, 12);
                Thread.sleep(200);
            }
            backOnMap("\u6218\u6597"); // 战斗胜利 or 战斗失败, the result 26/12
            assertTrue("the rival's result", BattleStandIn.received(rival, 26, 12));
        }
    }
}
