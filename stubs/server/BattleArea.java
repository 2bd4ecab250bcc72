// Part of the stand-in game server (not the game's real server): battles: monsters, encounters, server battles, rewards (issue 17).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class BattleArea implements GameServer.Area {
    private final GameServer server;

    BattleArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
