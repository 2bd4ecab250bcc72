package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.MainCanvas;

/** Main menu with a stored account: row 0 is 快速进入, which enters the map with it (1/32). */
public class QuickEnterTest {
    @Test
    public void quickEnterLogsInTheStoredAccountAndEntersTheMap() throws Exception {
        GameRun run = GameRun.toMainMenu("L_usn=bob\nL_usp=pw\n");
        run.key(GameRun.FIRE); // 快速进入
        run.waitForMap();
        assertEquals("bob", MainCanvas.userAccount);
        assertEquals("Stand-in town 10,10 Hero5000", run.server.hero("bob"));
        assertEquals(5000, run.canvas.player.id);
    }
}
