// Part of the stand-in game server (not the game's real server): system jobs: notices, links, toplist, guide book, leaving the game, rename, error report (issue 22).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class SystemArea implements GameServer.Area {
    private final GameServer server;

    SystemArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
