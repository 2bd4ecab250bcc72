// Part of the stand-in game server (not the game's real server): the map world: maps, NPCs, markers, scripts, tasks, world map, exam (issue 16).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class WorldArea implements GameServer.Area {
    private final GameServer server;

    WorldArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
