package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.RiskScene;

/** Main menu with a stored account: row 0 is 快速进入, which enters the map with it (1/32). */
public class QuickEnterTest {
    @Test
    public void quickEnterLogsInTheStoredAccountAndEntersTheMap() throws Exception {
        GameRun run = GameRun.toMainMenu("L_usn=bob\nL_usp=pw\n");
        run.key(GameRun.FIRE); // 快速进入
        while (!(run.canvas.currentScene() instanceof RiskScene)) { // keys pressed while the map loads
            if (run.canvas.currentScreen == 1) {
                run.display().keyPressed(GameRun.FIRE);
                run.display().keyReleased(GameRun.FIRE);
            }
            Thread.sleep(5);
        }
        run.waitForMap();
        assertTrue("no error report", run.server.system.seen().stream().noneMatch(line -> line.startsWith("error report")));
        assertEquals("bob", MainCanvas.userAccount);
        assertEquals("Stand-in town 10,10 Hero5000", run.server.hero("bob"));
        assertEquals(5000, run.canvas.player.id);
    }
}
