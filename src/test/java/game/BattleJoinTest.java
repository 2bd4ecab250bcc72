package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.BattleStandIn;
import server.GameServerPeek;
import server.ProtocolClient;
import server.SocialCalls;
import unnamed.BattleScene;
import unnamed.Npc;
import unnamed.RiskScene;

/** Battles the stand-in starts by its own pushes: a practice on the phone (26/25), a battle joined while it runs (26/20, 21, 22). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJoinTest {
    static ProtocolClient mate;

    @BeforeClass
    public static void toMap() throws Exception {
        GameRun.beforeLogin = server -> BattleStandIn.toTown(server, "Master"); // the village's sparring master, (8,12)
        BattleTest.run = GameRun.toMap("joiner");
        BattleTest.canvas = BattleTest.run.canvas;
    }

    @AfterClass
    public static void close() throws Exception {
        if (mate != null) {
            mate.close();
        }
    }

    static GameRun run() {
        return BattleTest.run;
    }

    static BattleScene battle() {
        return BattleTest.battle();
    }

    /** A second hero that walks up to the hero. */
    static ProtocolClient near(String account) throws Exception {
        ProtocolClient hero = new ProtocolClient(run().server.getPort(), account, "secret");
        BattleStandIn.walk(hero, BattleTest.canvas.player.sprite.anchorX, BattleTest.canvas.player.sprite.anchorY);
        run().waitFor(account + " near", () -> BattleTest.standsNear(hero.heroName));
        return hero;
    }

    @Test
    public void a_theSparringMasterGivesABattleOnThePhone() throws Exception {
        int money = BattleTest.hero().bag.money;
        run().display().keyPressed(GameRun.LEFT); // from (10,10) into the master at (8,12)
        run().waitFor("the talk list", () -> unnamed.ScreenManager.isOpen("tNpc"));
        run().display().keyReleased(GameRun.LEFT);
        run().key(GameRun.FIRE); // his row: onTalk, sendPt(26, 25)
        run().waitFor("the practice battle", () -> battle() != null && battle().state == 5);
        assertTrue("a battle on the phone", BattleScene.hurryMode);
        int mp = BattleTest.hero().getAttribute(3);
        boolean choose = battle().unitGroups[1].units.size() > 1; // one monster is taken at once
        run().key(GameRun.DOWN);
        run().key(GameRun.DOWN);
        run().key(GameRun.FIRE); // 技能
        run().key(GameRun.FIRE); // 疾风
        if (choose) {
            run().key(GameRun.FIRE); // the first monster
        }
        run().waitFor("the skill's mana spent", () -> BattleTest.hero().getAttribute(3) == mp - 5);
        BattleTest.fight(GameRun.DOWN, GameRun.FIRE);
        BattleTest.backOnMap("\u6218\u6597\u80dc\u5229"); // the reply to the report 26/24
        assertTrue(BattleTest.hero().bag.money > money);
        run().key(GameRun.RIGHT); // a step back to (10,10), away from the master
    }

    @Test
    public void b_aPkJoinedOnTheOtherSide() throws Exception {
        try (ProtocolClient one = near("rival"); ProtocolClient other = near("third")) {
            BattleStandIn.pk(one, other.heroId);
            run().key(GameRun.FIRE); // the player action menu
            for (int i = 0; i < 6; i++) {
                run().key(GameRun.DOWN);
            }
            run().key(GameRun.FIRE); // PK: the heroes near
            run().key(GameRun.FIRE); // one of them: he fights already, the hero joins the battle (26/21)
            run().waitFor("the PK joined", () -> battle() != null && battle().state == 5);
            assertEquals("the hero and his side", 2, battle().unitGroups[0].units.size());
            assertTrue(BattleStandIn.received(one, 26, 21));
            run().key(GameRun.DOWN);
            run().key(GameRun.FIRE); // 攻击
            BattleStandIn.flee(one);
            BattleStandIn.flee(other);
            BattleTest.backOnMap("\u6218\u6597\u80dc\u5229");
            BattleStandIn.walk(other, 4, 4); // away: the rival alone is near for the team
        }
    }

    /** The hero's mate, in a team with him, starts a battle with that monster; the hero walks until he joins it. */
    static void joinMatesBattle(String monster, int command) throws Exception {
        if (mate == null) {
            mate = near("rival");
            run().key(GameRun.FIRE); // the player action menu
            run().key(GameRun.DOWN);
            run().key(GameRun.DOWN);
            run().key(GameRun.FIRE); // 邀请入队
            run().key(GameRun.FIRE); // the mate
            for (int i = 0; i < 50 && !BattleStandIn.received(mate, 13, 2); i++) {
                Thread.sleep(200);
            }
            BattleStandIn.join(mate, BattleTest.canvas.player.id);
            run().waitFor("a team of two", () -> BattleTest.canvas.player.mover.units.size() == 2);
        }
        BattleStandIn.battle(mate, monster);
        ((RiskScene) BattleTest.canvas.tabs[0]).canFight = true; // fights only for this walk: none met on the walks before
        BattleTest.walkIntoBattle(); // the team's encounter (26/1) joins the mate's battle
        assertEquals(command, battle().activeButton.category);
        assertTrue("the mate gets it too", BattleStandIn.received(mate, 26, command));
        assertEquals("the mate and the hero", 2, battle().unitGroups[0].units.size());
        assertEquals(monster, ((Npc) battle().unitGroups[1].units.elementAt(0)).name);
        SocialCalls.takePush(mate, 26, command); // the battle as the hero joined it
        SocialCalls.call(mate, 26, 1, 0); // a second roll from a hero who fights already (a slow reply)
        assertNull("the battle as it stands, not pushed again", SocialCalls.takePush(mate, 26, command));
        BattleStandIn.flee(mate);
        for (int key : new int[] {GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE}) {
            run().key(key); // 道具, the potion, on his side: the round the mate flees in, and no one beaten
        }
        assertTrue("the mate's result at once", GameServerPeek.awaitPush(mate, 26, 12));
        DataInputStream result = SocialCalls.takePush(mate, 26, 12);
        assertNotEquals("not his side's win", mate.heroId, result.readInt());
        result.skipBytes(21 * 4); // his stats
        assertEquals("no money for a flee", 0, result.readInt());
        run().waitFor("the hero fights on", () -> battle() != null && battle().state == 5);
        BattleTest.fight(GameRun.DOWN, GameRun.FIRE);
        BattleTest.backOnMap("\u6218\u6597\u80dc\u5229");
        assertNull("the mate left the battle", SocialCalls.takePush(mate, 26, 12));
    }

    @Test
    public void c_aMemberJoinsHisMatesBattleWithTheMapsMonster() throws Exception {
        joinMatesBattle("Wolf", 20); // the phone has the Wolf (3/5): by its id and stats
    }

    @Test
    public void d_aMemberJoinsHisMatesBattleWithABandit() throws Exception {
        joinMatesBattle("Bandit", 22); // not on the map: by its record
    }
}
