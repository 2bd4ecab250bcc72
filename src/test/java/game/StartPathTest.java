package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ResManager;

/** The main menu's other rows: 网络设置 (saved to RMS), 关于我们, 退出游戏. */
public class StartPathTest {
    @Test
    public void networkSettingsAreSavedTheAboutPageClosesAndQuitEndsTheMidlet() throws Exception {
        GameRun run = GameRun.toMainMenu("");
        for (int i = 0; i < 4; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE); // 网络设置
        assertEquals(2, run.canvas.screenIndex);
        run.key(GameRun.FIRE); // the connection type: 0 (seeded) -> 1
        run.key(GameRun.SOFT_LEFT); // saves and returns
        assertEquals(0, run.canvas.screenIndex);
        assertEquals("1", ResManager.handler.getString("S_connectLogon", ""));

        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 关于我们
        assertEquals(4, run.canvas.screenIndex);
        run.key(GameRun.SOFT_LEFT);
        assertEquals(0, run.canvas.screenIndex);

        run.key(GameRun.DOWN);
        run.key(GameRun.FIRE); // 退出游戏: the prompt with the link
        run.key(GameRun.SOFT_RIGHT); // no: the game loop ends and the MIDlet is destroyed
        run.waitFor("the MIDlet is destroyed", () -> MainMIDlet.instance == null);
    }
}
