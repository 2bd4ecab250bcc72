// Part of the stand-in game server (not the game's real server): the NPC services: shops, skill shop, soul swap, recovery, consignment, refine, marriage, guild NPC, trade (issue 19).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class ShopArea implements GameServer.Area {
    private final GameServer server;

    ShopArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
