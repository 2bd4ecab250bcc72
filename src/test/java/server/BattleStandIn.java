package server;

import java.io.IOException;

/** The stand-in state a battle test sets: fights on the map, an encounter list pushed to a hero. */
public final class BattleStandIn {
    private BattleStandIn() {
    }

    /** Random battles on the stand-in's town map. */
    public static void allowFights(GameServer server) {
        synchronized (server) {
            server.fightMaps.add(GameServer.MAP_NAME);
        }
    }

    /** Pushes 26/-31 to the hero of the account (monsters met while walking, the chance per mille) and waits for its poll. */
    public static void pushEncounters(GameServer server, String account, int perMille, String... names)
            throws IOException, InterruptedException {
        GameServer.Session session = null;
        synchronized (server) {
            for (GameServer.Session each : server.sessions.values()) {
                session = each.entered && each.account.name.equals(account) ? each : session;
            }
            GameServer.push(session, 26, -31, out -> {
                out.writeInt(perMille);
                out.writeInt(names.length);
                for (String name : names) {
                    out.writeUTF(name);
                }
            });
        }
        while (true) {
            synchronized (server) {
                if (session.pushes.isEmpty()) {
                    return;
                }
            }
            Thread.sleep(100);
        }
    }

    /** The second hero steps onto the map cell (3/0). */
    public static void walk(ProtocolClient hero, int x, int y) throws IOException {
        hero.call(3, 0, out -> {
            out.writeInt(x);
            out.writeInt(y);
        });
    }

    /** The second hero polls: has he received the push module/command by now? */
    public static boolean received(ProtocolClient hero, int module, int command) throws IOException {
        hero.poll();
        return hero.pushes.stream().anyMatch(push -> push.module == module && push.command == command);
    }

    /** The second hero's action this round in his battle: flee (26/9). */
    public static void flee(ProtocolClient hero) throws IOException {
        hero.call(26, 9, out -> { });
    }

    /** The second hero takes up the invitation of that leader (13/5) and joins his team. */
    public static void join(ProtocolClient hero, int leaderId) throws IOException {
        hero.call(13, 5, out -> {
            out.writeInt(hero.heroId);
            out.writeInt(leaderId);
        });
    }

    /** The NPC of that name stands in the stand-in's town, at the same tile. */
    public static void toTown(GameServer server, String npc) {
        synchronized (server) {
            server.npcs.stream().filter(each -> each.name.equals(npc)).forEach(each -> each.map = GameServer.MAP_NAME);
        }
    }

    /** The second hero starts a battle with the monsters named (26/3, as a script's battle does). */
    public static void battle(ProtocolClient hero, String... names) throws IOException {
        hero.call(26, 3, out -> {
            out.writeInt(0);
            out.writeInt(names.length);
            for (String name : names) {
                out.writeUTF(name);
            }
        });
    }

    /** The second hero attacks the hero of that id (PK, 26/2). */
    public static void pk(ProtocolClient hero, int targetId) throws IOException {
        hero.call(26, 2, out -> {
            out.writeInt(0);
            out.writeInt(targetId);
        });
    }
}
