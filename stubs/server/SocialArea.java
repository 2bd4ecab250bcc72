// Part of the stand-in game server (not the game's real server): mail, friends, team, flowers, invitations, guild, chat (issue 21).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class SocialArea implements GameServer.Area {
    private final GameServer server;

    SocialArea(GameServer server) {
        this.server = server;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
