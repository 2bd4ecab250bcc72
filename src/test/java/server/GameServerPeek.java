package server;

import java.io.IOException;

/** For game.NpcServicesTest (GameServer.Cmd is package-private). */
public final class GameServerPeek {
    private GameServerPeek() {
    }

    /** The client polls until a push of that module and command came; whether it came. */
    public static boolean awaitPush(ProtocolClient client, int module, int command) throws IOException, InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (GameServer.Cmd push : client.pushes) {
                if (push.module == module && push.command == command) {
                    return true;
                }
            }
            client.poll();
            Thread.sleep(200);
        }
        return false;
    }
}
