package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AbstractScene;
import unnamed.HeroView;
import unnamed.InfoCard;
import unnamed.MainCanvas;
import unnamed.Reward;
import unnamed.RiskScene;
import unnamed.ScreenManager;
import unnamed.ScrollList;
import unnamed.ShopScreen;

/**
 * The map world from one start, in order: the Elder's talk list, his script's say and task, the jump
 * marker to the field, the task handed in to the Hunter (a prop picked from its rewards), a flight
 * on the world map, the exam at the stone, and 回城 refused in the newcomer village the Guide sends the hero to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static GameRun run;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        run = GameRun.toMap("wanderer");
        canvas = run.canvas;
        Thread.sleep(1000);
    }

    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String server() {
        return run.server.hero("wanderer");
    }

    static String at() {
        return canvas.player.mapName + " " + canvas.player.sprite.anchorX + "," + canvas.player.sprite.anchorY;
    }

    /** The text of the NPC's say box over the map, null when none is shown. */
    static String said() {
        InfoCard card = (InfoCard) field(canvas.tabs[0], AbstractScene.class, "effectPanel");
        return card == null ? null : new String(card.textView.text).trim();
    }

    static void closeSay() throws Exception {
        for (int i = 0; i < 3 && said() != null; i++) {
            run.key(GameRun.FIRE);
            Thread.sleep(300);
        }
        assertNull(said());
    }

    /** Any key first closes a message shown over the map. */
    static void closeMessage() throws Exception {
        for (int i = 0; i < 5 && (field(canvas, MainCanvas.class, "messageBox") != null
                || !((java.util.Vector) field(canvas, MainCanvas.class, "messages")).isEmpty()); i++) {
            run.key(GameRun.SOFT_RIGHT);
            Thread.sleep(300);
        }
    }

    static String message() {
        return (String) field(canvas, MainCanvas.class, "messageText");
    }

    static String[] talkRows() {
        return (String[]) field(ShopScreen.getInstance(), ShopScreen.class, "entries");
    }

    /** Holds the arrow key until the condition holds (the hero stops at an NPC or marker). */
    static void walkUntil(int key, String what, java.util.function.BooleanSupplier condition) throws Exception {
        run.display().keyPressed(key);
        try {
            run.waitFor(what, condition);
        } finally {
            run.display().keyReleased(key);
        }
        Thread.sleep(300);
    }

    /** Walks until the hero runs into an NPC: its talk list opens. */
    static void walkInto(int key) throws Exception {
        walkUntil(key, "the talk list", () -> ScreenManager.isOpen("tNpc"));
    }

    @Test
    public void a_talkListOfTheElderThenHisSay() throws Exception {
        walkInto(GameRun.UP); // from the start (10,10) into the Elder at (8,8)
        assertEquals("[Village elder, Visit the Hunter [1], Hunter's supplies [1]]", Arrays.toString(talkRows()));
        run.key(GameRun.FIRE); // the title row: onTalk
        run.waitFor("the Elder's say", () -> said() != null);
        assertEquals("Elder: welcome to the stand-in town. Ask me for a task.", said());
        closeSay();
    }

    @Test
    public void ab_theTaskRewardsShowTheirRows() throws Exception {
        walkInto(GameRun.UP);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // Visit the Hunter: the task overlay
        RiskScene scene = (RiskScene) canvas.tabs[0];
        run.waitFor("the task overlay", () -> scene.overlay != null);
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN);
        run.waitFor("查看奖励", () -> scene.overlay.selected == 2);
        run.key(GameRun.FIRE); // 9/4: the rewards with the props' records
        run.waitFor("查看奖励", () -> ScreenManager.isOpen("taskInfo"));
        assertEquals("[\u91d1\u521b\u836f 201, \u8349\u6599 203]", rewardRows());
        run.key(GameRun.SOFT_RIGHT);
        run.waitFor("查看奖励 closed", () -> !ScreenManager.isOpen("taskInfo"));
    }

    static String chat() {
        StringBuilder lines = new StringBuilder();
        for (Object row : (java.util.Vector<?>) field(canvas, MainCanvas.class, "chatHistory")) {
            lines.append(((Object[]) row)[1]).append('\n');
        }
        return lines.toString();
    }

    static String rewardRows() {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (Object r : (java.util.Vector<?>) field(null, HeroView.class, "rewards")) {
            rows.add(((Reward) r).name + " " + ((Reward) r).item.id);
        }
        return rows.toString();
    }

    @Test
    public void b_theElderScriptSetsTheTask() throws Exception {
        walkInto(GameRun.UP);
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // Visit the Hunter: onTalkTask -> setTask overlay
        RiskScene scene = (RiskScene) canvas.tabs[0];
        run.waitFor("the task overlay", () -> scene.overlay != null);
        run.key(GameRun.FIRE); // 领取任务 -> 9/1
        run.waitFor("the task held", () -> canvas.player.getData().findTask("Visit the Hunter") != null);
        run.waitFor("the Elder's say after the task (onAccept)", () -> said() != null);
        assertEquals("Elder: the Hunter waits in the field, through the gate south of here.", said());
        closeSay(); // the first key may close the notice of the new task
        walkInto(GameRun.UP); // the second task, beside the first
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE);
        run.waitFor("the second task's overlay", () -> scene.overlay != null);
        run.key(GameRun.FIRE);
        run.waitFor("two tasks in the task list", () -> canvas.player.getData().items.size() == 2 && said() != null);
        closeSay();
    }

    @Test
    public void c_theJumpMarkerTakesTheHeroToTheField() throws Exception {
        // from (9,9) down to the gate at (12,12)
        walkUntil(GameRun.DOWN, "the field", () -> canvas.player.mapName.equals("Field"));
        run.waitForMap();
        assertTrue(server(), server().startsWith("Field "));
    }

    @Test
    public void d_theTaskIsHandedInToTheHunter() throws Exception {
        // down the diagonal into the Hunter at (8,8)
        walkInto(GameRun.DOWN);
        assertEquals("[Field hunter, Visit the Hunter [1], Hunter's trial [10], Hunter's supplies [1]]", Arrays.toString(talkRows()));
        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // onTalkTask -> setTask(.., 3) -> 9/2
        run.waitFor("the task done", () -> canvas.player.getData().findTask("Visit the Hunter") == null);
        run.waitFor("the message", () -> message() != null && message().contains("已完成"));
        assertTrue(message(), message().contains("Visit the Hunter"));
        run.waitFor("the money handed in, its 100 exp a level", () -> canvas.player.getData().bag.money == 1050
                && canvas.player.getData().getStat(0) == 2 && canvas.player.getData().getStat(1) == 0);
        // its prop rewards: the choice list over the map; the second row (草料 x2) picked -> 5/2
        closeMessage();
        ScrollList choice = (ScrollList) field(canvas.player, HeroView.class, "taskActionList");
        assertEquals("[[\u91d1\u521b\u836f], [\u8349\u6599]]", Arrays.deepToString(choice.items));
        int food = canvas.player.getData().bag.findByName("\u8349\u6599", 1, 0).index;
        run.key(GameRun.DOWN);
        run.waitFor("the second row", () -> choice.selected == 1);
        run.key(GameRun.FIRE);
        run.waitFor("the picked prop", () -> canvas.player.getData().bag.findByName("\u8349\u6599", 1, 0).index == food + 2);
        assertTrue(chat(), chat().contains("\u5f97\u5230\u8349\u65992\u4e2a")); // 得到草料2个
        assertNull(field(canvas.player, HeroView.class, "taskActionList"));
    }

    @Test
    public void e_aFlightOnTheWorldMap() throws Exception {
        closeMessage();
        run.key(GameRun.SOFT_LEFT); // Menu
        run.key(GameRun.LEFT); // its last tab: 世界地图 first
        run.key(GameRun.FIRE);
        run.waitFor("the world map", () -> canvas.flyGuide != null && canvas.flyGuide.ready);
        run.key(GameRun.UP); // from the field to the town
        run.key(GameRun.FIRE); // 20/3: the town's NPCs
        run.waitFor("the town's NPCs", () -> canvas.flyGuide.menu != null);
        assertEquals("NPCGuide\u5750\u6807(5,13)", canvas.flyGuide.menu.items[1][0].toString());
        run.key(GameRun.DOWN);
        run.waitFor("the Guide's row", () -> canvas.flyGuide.menu.selected == 1);
        run.key(GameRun.FIRE); // the Guide: the flight card
        run.key(GameRun.SOFT_LEFT); // 2/47
        run.waitForMap();
        run.waitFor("the town", () -> "Stand-in town 6,14".equals(at()));
        assertTrue(server(), server().startsWith("Stand-in town 6,14 "));
    }

    @Test
    public void f_theExamAtTheStone() throws Exception {
        // from (6,14) down to the stone at (8,16)
        closeMessage();
        RiskScene scene = (RiskScene) canvas.tabs[0];
        walkUntil(GameRun.DOWN, "the exam", () -> field(scene, RiskScene.class, "panel") != null);
        run.key(GameRun.SOFT_LEFT); // 1 + 1 = 2
        run.key(GameRun.DOWN);
        run.key(GameRun.SOFT_LEFT); // Hunter: wrong; 24/3
        run.waitFor("the result", () -> message() != null && message().startsWith("\u60a8\u5728"));
        assertEquals("\u60a8\u5728\u8fd9\u6b21\u8003\u8bd5\u4e2d\u7b54\u5bf91\u9053\u9898\uff0c\u7b54\u95191\u9053\u9898", message());
    }

    @Test
    public void fa_aFlightOnHisOwnMap() throws Exception {
        closeMessage(); // from the stone beside the Guide (5,13) on the world map
        canvas.flyGuide = null;
        run.key(GameRun.SOFT_LEFT);
        run.key(GameRun.LEFT);
        run.key(GameRun.FIRE);
        run.waitFor("the world map", () -> canvas.flyGuide != null && canvas.flyGuide.ready);
        run.key(GameRun.FIRE); // the town, where he stands
        run.waitFor("the town's NPCs", () -> canvas.flyGuide.menu != null);
        run.key(GameRun.DOWN);
        run.waitFor("the Guide's row", () -> canvas.flyGuide.menu.selected == 1);
        run.key(GameRun.FIRE);
        run.key(GameRun.SOFT_LEFT); // 2/47
        run.waitFor("the hero beside the Guide", () -> "Stand-in town 6,14".equals(at()));
    }

    @Test
    public void g_noReturnToTownInTheNewcomerVillage() throws Exception {
        // up from the stone into the Guide at (5,13)
        closeMessage();
        walkInto(GameRun.UP);
        assertEquals("[\u4f20\u9001]", Arrays.toString(talkRows()));
        run.key(GameRun.FIRE); // 传送: onTalk -> opt
        RiskScene scene = (RiskScene) canvas.tabs[0];
        run.waitFor("the places", () -> scene.overlay != null);
        run.key(GameRun.DOWN);
        run.waitFor("the second place", () -> scene.overlay.selected == 1);
        run.key(GameRun.FIRE); // the newcomer village: onOpt 2 -> setScn
        run.waitFor("the village", () -> canvas.player.mapName.equals("3_100"));
        run.waitForMap();
        run.key(GameRun.SOFT_LEFT); // Menu, tab 0
        for (int i = 0; i < 7; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 回城
        run.waitFor("the refusal", () -> "\u65b0\u624b\u6751\u4e0d\u80fd\u56de\u57ce".equals(message()));
        assertEquals("3_100", canvas.player.mapName);
        assertTrue(server(), server().startsWith("3_100 "));
    }
}
