// Part of the stand-in game server (not the game's real server): the NPC services: shops, skill shop, soul swap, recovery, consignment, refine, marriage, guild NPC, trade (issue 19).
package server;

import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;
import server.GameServer.Session;

final class ShopArea implements GameServer.Area {
    private final GameServer server;

    /** The NPC of each service on the starting map: name, kind, tile (every other tile, free below each). */
    static final String[] NPC_NAMES = {"Shopkeeper", "Skill master", "Soul trader", "Broker", "Smith", "Healer", "Guild clerk",
            "Guild steward", "Matchmaker"};
    /** The kind in bits 4-7 of the sprite bits; the guild NPCs' menu (4 create, 5 queries) in bits 10-15. */
    static final int[] NPC_KINDS = {2, 3, 4, 5, 6, 8, 9 | 4 << 6, 9 | 5 << 6, 11};
    static final int[][] NPC_TILES = {{5, 4}, {7, 4}, {9, 4}, {11, 4}, {13, 4}, {15, 4}, {5, 8}, {7, 8}, {5, 12}};

    ShopArea(GameServer server) {
        this.server = server;
        for (int i = 0; i < NPC_NAMES.length; i++) {
            server.npcs.add(new GameServer.MapNpc(GameServer.MAP_NAME, NPC_NAMES[i], "", NPC_KINDS[i], NPC_TILES[i][0], NPC_TILES[i][1]));
        }
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        switch (key) {
            default:
                return null;
        }
    }
}
