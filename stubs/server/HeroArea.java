// Part of the stand-in game server (not the game's real server): the hero's own screens: status, bag, depot, skills, formations, effects, titles, reputation, horses (issue 18).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class HeroArea implements GameServer.Area {
    private final GameServer server;

    HeroArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
