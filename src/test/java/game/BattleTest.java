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
import unnamed.RiskScene;
import unnamed.Role;
import unnamed.SlotState;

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

    /** The hero of that name stands where the action menu lists him (RiskScene.findNearbyUnits: shown, two tiles at most). */
    static boolean standsNear(String name) {
        return canvas.tabs[0].itemsByCode.values().stream().anyMatch(unit -> name.equals(((Npc) unit).name) && ((Npc) unit).sprite.visible
                && Math.abs(((Npc) unit).sprite.anchorX - canvas.player.sprite.anchorX) <= 2
                && Math.abs(((Npc) unit).sprite.anchorY - canvas.player.sprite.anchorY) <= 2);
    }

    /** Steps left and back (one tile each, away from the NPCs) until a battle opens, then waits for its menu. */
    static void walkIntoBattle() throws Exception {
        for (int i = 0; i < 150 && battle() == null; i++) {
            int key = i % 2 == 0 ? GameRun.LEFT : GameRun.RIGHT;
            run.display().keyPressed(key);
            Thread.sleep(250);
            run.display().keyReleased(key);
            Thread.sleep(300);
        }
        run.waitFor("the battle menu", () -> battle() != null && battle().state == 5);
        run.waitFor("no message over it", () -> message() == null); // FIRE would close it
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
        long end = System.currentTimeMillis() + 120000;
        while (battle() != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not end in two minutes");
            }
            if (battle().state == 5) {
                boolean choose = battle().unitGroups[1].units.size() > 1; // one enemy is taken at once
                for (int key : turn) {
                    run.key(key);
                }
                if (choose) {
                    run.key(GameRun.FIRE); // the target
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

    /** The bag's first prop, the hero's 金创药. */
    static SlotState potion() {
        return (SlotState) hero().bag.getCategory(1).elementAt(0);
    }

    @Test
    public void b_itemUsedInBattleHealsAndLeavesTheBag() throws Exception {
        walkIntoBattle();
        int count = potion().index;
        hero().attributes[2] = 40; // hurt, so the potion shows in the hp
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 道具: the bag's props
        run.key(GameRun.FIRE); // the potion, on the hero himself
        run.waitFor("the potion used", () -> potion().index == count - 1);
        run.waitFor("the hp restored", () -> hero().getAttribute(2) > 40);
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

    /** The stand-in's encounter list of a Wolf, held by the phone before the walk: no roll of the map's own meets it. */
    static void wolfListed() throws Exception {
        BattleStandIn.pushEncounters(run.server, "fighter", 1000, "Wolf");
        Field names = RiskScene.class.getDeclaredField("loadedNames");
        names.setAccessible(true);
        while (names.get(null) == null) {
            Thread.sleep(100);
        }
    }

    @Test
    public void d_serverBattleEndsWithItsResult() throws Exception {
        int money = hero().bag.money;
        wolfListed();
        walkIntoBattle();
        assertTrue("a battle on the stand-in", !BattleScene.hurryMode);
        BattleStandIn.pushEncounters(run.server, "fighter", 0);
        fight(GameRun.DOWN, GameRun.FIRE);
        backOnMap("\u6218\u6597\u80dc\u5229"); // the result 26/12
        assertTrue(hero().bag.money > money);
    }

    @Test
    public void e_pkWithAnotherHeroWonWhenHeFlees() throws Exception {
        try (ProtocolClient rival = new ProtocolClient(run.server.getPort(), "rival", "secret")) {
            int x = canvas.player.sprite.anchorX, y = canvas.player.sprite.anchorY;
            BattleStandIn.walk(rival, x, y); // the rival walks up to the hero
            run.waitFor("the rival near", () -> standsNear(rival.heroName));
            run.key(GameRun.FIRE); // the player action menu
            for (int i = 0; i < 6; i++) {
                run.key(GameRun.DOWN);
            }
            run.key(GameRun.FIRE); // PK: the heroes near
            run.key(GameRun.FIRE); // the rival
            run.waitFor("the PK battle", () -> battle() != null && battle().state == 5);
            assertTrue("a battle on the stand-in", !BattleScene.hurryMode);
            assertTrue("the rival is in it too", BattleStandIn.received(rival, 26, -2));
            run.key(GameRun.DOWN);
            run.key(GameRun.FIRE); // 攻击 the rival
            BattleStandIn.flee(rival); // the round: the hero's attack, the rival flees
            backOnMap("\u6218\u6597\u80dc\u5229"); // 战斗胜利, the result 26/12
            assertTrue("the rival's result", BattleStandIn.received(rival, 26, 12));
            assertTrue("no error report", run.server.system.seen().stream().noneMatch(line -> line.startsWith("error report")));
        }
    }

    @Test
    public void f_aTeamMeetsBanditsTheMapDoesNotServe() throws Exception {
        try (ProtocolClient mate = new ProtocolClient(run.server.getPort(), "rival", "secret")) {
            BattleStandIn.walk(mate, canvas.player.sprite.anchorX, canvas.player.sprite.anchorY);
            run.key(GameRun.FIRE); // the player action menu
            run.key(GameRun.DOWN);
            run.key(GameRun.DOWN);
            run.key(GameRun.FIRE); // 邀请入队: the heroes near
            run.key(GameRun.FIRE); // the mate
            for (int i = 0; i < 50 && !BattleStandIn.received(mate, 13, 2); i++) {
                Thread.sleep(200);
            }
            BattleStandIn.join(mate, canvas.player.id);
            run.waitFor("a team of two", () -> canvas.player.mover.units.size() == 2);
            walkIntoBattle(); // the team's encounter (26/1) is the stand-in's battle
            assertTrue("a battle on the stand-in", !BattleScene.hurryMode);
            assertTrue("the mate is in it too", BattleStandIn.received(mate, 26, -1));
            // the map's monsters (3/5) leave the bandits out: the phone asks for them (7/1)
            run.waitFor("the bandits' records", () -> battle().unitGroups[1].units.stream().allMatch(unit -> "Bandit".equals(((Npc) unit).name)));
            BattleStandIn.flee(mate); // the hero fights on alone
            fight(GameRun.DOWN, GameRun.FIRE);
            backOnMap("\u6218\u6597\u80dc\u5229");
        }
    }

    @Test
    public void g_skillHitsAMonsterAndCostsMp() throws Exception {
        wolfListed();
        walkIntoBattle();
        BattleStandIn.pushEncounters(run.server, "fighter", 0);
        Npc wolf = (Npc) battle().unitGroups[1].units.elementAt(0);
        int hp = wolf.state.getAttribute(2), mp = hero().getAttribute(3);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 技能: the hero's skills
        run.key(GameRun.FIRE); // 疾风, on the one enemy
        run.waitFor("the Wolf hit", () -> wolf.state.getAttribute(2) < hp);
        run.waitFor("the skill's mana spent", () -> hero().getAttribute(3) == mp - 5);
        fight(GameRun.DOWN, GameRun.FIRE);
        backOnMap("\u6218\u6597\u80dc\u5229");
    }
}
