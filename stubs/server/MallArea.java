// Part of the stand-in game server (not the game's real server): the mall and payments: mall, recharge, bill, guide, gold conversion (issue 20).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class MallArea implements GameServer.Area {
    private final GameServer server;

    MallArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
