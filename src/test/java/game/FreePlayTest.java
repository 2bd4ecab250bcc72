package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.ResManager;

/** Main menu, 免注册玩 with no stored account: a free account (1/27) is stored and enters the map (1/32). */
public class FreePlayTest {
    @Test
    public void freePlayStoresANewFreeAccountAndEntersTheMap() throws Exception {
        GameRun run = GameRun.toMainMenu("");
        run.key(GameRun.FIRE); // 免注册玩
        run.waitForMap();
        String account = ResManager.handler.getString("L_usn", "");
        assertTrue(account, account.startsWith("[\u514d]"));
        assertEquals(account, MainCanvas.userAccount);
        assertEquals("Stand-in town 10,10 \u5929\u57df\u8c6a\u6770", run.server.hero(account));
        assertEquals("Stand-in town", run.canvas.player.mapName);
    }
}
