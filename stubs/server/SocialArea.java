// Part of the stand-in game server (not the game's real server): mail, friends, team, flowers, invitations, guild, chat (issue 21).
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.GameServer.Cmd;
import server.GameServer.Hero;
import server.GameServer.Session;

final class SocialArea implements GameServer.Area {
    private final GameServer server;
    /** Each teamed hero's team, leader first (the team code is the leader's id). */
    private final Map<Hero, List<Hero>> teams = new HashMap<>();

    SocialArea(GameServer server) {
        this.server = server;
    }

    /** The hero's team, leader first; a hero with no team is a team of one. */
    List<Hero> teamOf(Hero hero) {
        return teams.containsKey(hero) ? teams.get(hero) : List.of(hero);
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Hero hero = session.account.hero;
        switch (key) {
            case "13/1": { // invite: target id, my team code
                Hero target = heroById(in.readInt());
                String refusal = target == null ? "No such hero" : teams.containsKey(target) ? target.name + " is in a team already"
                    : teamOf(hero).get(0) != hero ? "Only the leader can invite" : null;
                return refusal != null ? GameServer.failure(request, session, refusal) : pushTo(request, session, target, 13, 2, hero.id);
            }
            case "13/3": { // ask to join the team of that code (its leader's id)
                Hero leader = heroById(in.readInt());
                if (leader == null || teams.containsKey(hero)) {
                    return GameServer.failure(request, session, leader == null ? "No such team" : "Leave your team first");
                }
                return pushTo(request, session, leader, 13, 4, hero.id);
            }
            case "13/5": { // accept: the joining hero, the team code
                Hero joining = heroById(in.readInt());
                Hero leader = heroById(in.readInt());
                if (joining == null || leader == null || teams.containsKey(joining) || teamOf(leader).get(0) != leader) {
                    return GameServer.failure(request, session, "The team cannot take this hero");
                }
                if (teamOf(leader).size() >= 4) {
                    return GameServer.failure(request, session, "The team is full");
                }
                List<Hero> team = teams.computeIfAbsent(leader, h -> new ArrayList<>(List.of(h)));
                team.add(joining);
                teams.put(joining, team);
                joining.x = leader.x;
                joining.y = leader.y;
                return empty(request, session);
            }
            case "13/7": // kick, appoint: member id (the leader only)
            case "13/8": {
                Hero member = heroById(in.readInt());
                List<Hero> team = teamOf(hero);
                if (team.get(0) != hero || member == hero || !team.contains(member)) {
                    return GameServer.failure(request, session, "Only the leader can do that to a member");
                }
                if (key.equals("13/7")) {
                    leave(member);
                } else {
                    team.remove(member);
                    team.add(0, member);
                }
                return empty(request, session);
            }
            case "13/9": // dismiss (the leader), leave
            case "13/10": {
                List<Hero> team = teamOf(hero);
                if (key.equals("13/9") && team.get(0) != hero) {
                    return GameServer.failure(request, session, "Only the leader can dismiss the team");
                }
                for (Hero member : new ArrayList<>(key.equals("13/9") ? team : List.of(hero))) {
                    leave(member);
                }
                return empty(request, session);
            }
            default:
                return null;
        }
    }

    private void leave(Hero hero) {
        List<Hero> team = teams.remove(hero);
        if (team != null) {
            team.remove(hero);
            if (team.size() == 1) {
                teams.remove(team.get(0));
            }
        }
    }

    /** Pushes module/command with one int to the target's session; refused when he is not online. */
    private Cmd pushTo(Cmd request, Session session, Hero target, int module, int command, int value) throws IOException {
        Session other = server.sessionOf(target.name);
        if (other == null) {
            return GameServer.failure(request, session, target.name + " is not online");
        }
        GameServer.push(other, module, command, out -> out.writeInt(value));
        return empty(request, session);
    }

    private static Cmd empty(Cmd request, Session session) throws IOException {
        return GameServer.reply(request, 0, session, out -> { });
    }

    Hero heroById(int id) {
        for (GameServer.Account account : server.accounts.values()) {
            if (account.hero != null && account.hero.id == id) {
                return account.hero;
            }
        }
        return null;
    }

    Hero heroNamed(String name) {
        for (GameServer.Account account : server.accounts.values()) {
            if (account.hero != null && account.hero.name.equals(name)) {
                return account.hero;
            }
        }
        return null;
    }
}
