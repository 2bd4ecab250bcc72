// Part of the stand-in game server (not the game's real server): mail, friends, team, flowers, invitations, guild, chat.
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
    private final Map<Hero, List<String>> friends = new HashMap<>(), blacklists = new HashMap<>();
    private final Map<Hero, List<Mail>> mailboxes = new HashMap<>();
    /** Mail to "GM" (the 联系GM form). */
    final List<String> gmMails = new ArrayList<>();
    private final Map<Hero, Integer> flowers = new HashMap<>();
    /** The phone numbers each hero recommended the game to (1/29). */
    private final Map<Hero, List<String>> invitedPhones = new HashMap<>();
    final Map<Hero, Guild> guilds = new HashMap<>();
    private int nextMailId = 1;
    static final int GUILD_COST = 100;

    static final class Mail {
        int id, state, fee, goldBars, gold;
        String from, body;
        long time = System.currentTimeMillis();
        /** Attachment slots: equipment, prop, skill book (null = empty). */
        final Item[] items = new Item[3];
        HeroArea.Horse horse;

        boolean hasParcel() {
            return items[0] != null || items[1] != null || items[2] != null || horse != null || fee > 0;
        }
    }

    static final class Guild {
        String name, notice = "", master;
        /** Members in joining order; rank 3 master, 0 plain member. */
        final Map<Hero, Integer> ranks = new java.util.LinkedHashMap<>();
        final List<Hero> invited = new ArrayList<>();
        final List<String> wars = new ArrayList<>();
    }

    SocialArea(GameServer server) {
        this.server = server;
    }

    /** The hero's team, leader first; a hero with no team is a team of one. */
    List<Hero> teamOf(Hero hero) {
        return teams.containsKey(hero) ? teams.get(hero) : List.of(hero);
    }

    /** Whether owner has blocked the hero of that name (his chat does not reach owner). */
    boolean blocks(Hero owner, String name) {
        return blacklists.getOrDefault(owner, List.of()).contains(name);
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
                return handleOther(key, request, in, session, hero);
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

    private Cmd handleOther(String key, Cmd request, DataInputStream in, Session session, Hero hero) throws IOException {
        switch (key) {
            case "14/1": // add a friend, block: name
            case "14/5": {
                String name = in.readUTF();
                List<String> list = (key.equals("14/1") ? friends : blacklists).computeIfAbsent(hero, h -> new ArrayList<>());
                Hero other = heroNamed(name);
                String refusal = other == null ? "No hero is called " + name : other == hero ? "That is you"
                    : list.contains(name) ? name + " is on the list already" : null;
                if (refusal != null) {
                    return GameServer.failure(request, session, refusal);
                }
                list.add(name);
                return empty(request, session);
            }
            case "14/2": // remove a friend, unblock: name
            case "14/6":
                if (!(key.equals("14/2") ? friends : blacklists).getOrDefault(hero, new ArrayList<>()).remove(in.readUTF())) {
                    return GameServer.failure(request, session, "Not on the list");
                }
                return empty(request, session);
            case "14/3": // a page of the friend list, blacklist: start, count
            case "14/7": {
                List<Hero> list = new ArrayList<>();
                for (String name : (key.equals("14/3") ? friends : blacklists).getOrDefault(hero, List.of())) {
                    list.add(heroNamed(name));
                }
                return page(request, session, list, in.readInt(), in.readInt(), null);
            }
            case "2/48": { // the heroes whose account is a phone number this hero recommended: start, count
                List<Hero> list = new ArrayList<>();
                for (String phone : invitedPhones.getOrDefault(hero, List.of())) {
                    if (server.accounts.containsKey(phone)) {
                        list.add(server.accounts.get(phone).hero);
                    }
                }
                return page(request, session, list, in.readInt(), in.readInt(), null);
            }
            case "1/29": { // recommend the game: role id, hero id, server id, phone (the SMS is the client's)
                in.readInt();
                in.readInt();
                in.readInt();
                String phone = in.readUTF();
                if (phone.isEmpty()) {
                    return GameServer.failure(request, session, "No phone number");
                }
                invitedPhones.computeIfAbsent(hero, h -> new ArrayList<>()).add(phone);
                return empty(request, session);
            }
            case "2/51": { // flowers or eggs: target, kind (1 flower, 2 egg), anonymous, amount (-1 all), role type
                Hero target = heroNamed(in.readUTF());
                int kind = in.readInt();
                boolean anonymous = in.readInt() == 1;
                int amount = in.readInt();
                if (target == null || target == hero) {
                    return GameServer.failure(request, session, target == null ? "No such hero" : "Not to yourself");
                }
                amount = amount < 0 ? 99 : amount;
                flowers.merge(target, kind == 1 ? amount : -amount, Integer::sum);
                String what = amount + (kind == 1 ? " flowers" : " eggs");
                Session other = server.sessionOf(target.name);
                if (other != null) {
                    other.chat.add(system((anonymous ? "Someone" : hero.name) + " gave you " + what + " (charm " + flowers.get(target) + ")"));
                }
                session.chat.add(system("You gave " + target.name + " " + what));
                return empty(request, session);
            }
            default:
                return handleMail(key, request, in, session, hero);
        }
    }

    /** A system chat line (12/-2: i -, s text, i type). */
    private static Cmd system(String text) throws IOException {
        Cmd push = new Cmd();
        push.module = 12;
        push.command = -2;
        push.payload = GameServer.bytes(out -> {
            out.writeInt(0);
            out.writeUTF(text);
            out.writeInt(0);
        });
        return push;
    }

    /** i total, i n, n x (Role#7, i line, then the extra ints of each row). */
    private Cmd page(Cmd request, Session session, List<Hero> list, int start, int count, java.util.function.Function<Hero, int[]> extra)
            throws IOException {
        return GameServer.reply(request, 0, session, out -> {
            out.writeInt(list.size());
            List<Hero> rows = list.subList(Math.min(start, list.size()), Math.min(start + count, list.size()));
            out.writeInt(rows.size());
            for (Hero h : rows) {
                int[] before = extra == null ? new int[0] : extra.apply(h);
                writeRole7(out, h);
                if (before.length > 0) {
                    out.writeInt(before[0]);
                }
                out.writeInt(server.sessionOf(h.name) != null ? GameServer.LINE_ID : 0);
                for (int i = 1; i < before.length; i++) {
                    out.writeInt(before[i]);
                }
            }
        });
    }

    /** Role.readData section 7: id, name, variant, grade, morale, level, appearance 0, flag. */
    private static void writeRole7(DataOutputStream out, Hero hero) throws IOException {
        out.writeInt(hero.id);
        out.writeUTF(hero.name);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(hero.level);
        out.writeInt(0);
        out.writeInt(0);
    }

    private Cmd handleMail(String key, Cmd request, DataInputStream in, Session session, Hero hero) throws IOException {
        List<Mail> box = mailboxes.computeIfAbsent(hero, h -> new ArrayList<>());
        switch (key) {
            case "19/1": { // send: to, body, money, 3 x (1, item id, amount, time | 0), horse, gold bars, gold asked
                String to = in.readUTF();
                Mail mail = new Mail();
                mail.from = hero.name;
                mail.body = in.readUTF();
                mail.fee = in.readInt();
                List<Item> taken = new ArrayList<>();
                for (int slot = 0; slot < 3; slot++) {
                    if (in.readInt() == 1) {
                        int id = in.readInt();
                        int amount = in.readInt();
                        in.readInt();
                        for (Item item : hero.bag) {
                            if (item.id == id && item.kind == slot && item.count >= amount) {
                                mail.items[slot] = item.copy(amount);
                                taken.add(mail.items[slot]);
                            }
                        }
                        if (mail.items[slot] == null) {
                            return GameServer.failure(request, session, "You have no such item to send");
                        }
                    }
                }
                int horseId = in.readInt();
                mail.goldBars = in.readInt();
                mail.gold = in.readInt();
                Hero target = to.equals("GM") ? null : heroNamed(to);
                int postage = 10 * taken.size();
                if (target == null && !to.equals("GM")) {
                    return GameServer.failure(request, session, "No hero is called " + to);
                }
                if (hero.money < mail.fee + postage) {
                    return GameServer.failure(request, session, "Not enough money");
                }
                if (horseId != 0 && (target == null || (mail.horse = HeroArea.takeHorse(hero, horseId)) == null)) {
                    return GameServer.failure(request, session, "That horse cannot be sent");
                }
                if (target == null) { // the GM answers by mail
                    gmMails.add(hero.name + ": " + mail.body);
                    Mail answer = new Mail();
                    answer.id = nextMailId++;
                    answer.from = "GM";
                    answer.body = "We have your message (" + mail.body + ") and will look into it.";
                    box.add(answer);
                    GameServer.push(session, 19, 10, out -> out.writeInt(0));
                    return GameServer.reply(request, 0, session, out -> out.writeInt(0));
                }
                for (Item item : taken) {
                    Item own = find(hero.bag, item.id, item.kind);
                    own.count -= item.count;
                    if (own.count == 0) {
                        hero.bag.remove(own);
                    }
                }
                hero.money -= mail.fee + postage;
                mail.id = nextMailId++;
                mailboxes.computeIfAbsent(target, h -> new ArrayList<>()).add(mail);
                Session other = server.sessionOf(to);
                if (other != null) {
                    GameServer.push(other, 19, 10, out -> out.writeInt(0));
                }
                return GameServer.reply(request, 0, session, out -> out.writeInt(postage));
            }
            case "19/2":
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(box.size());
                    for (Mail mail : box) {
                        out.writeInt(mail.id);
                        out.writeUTF(mail.from);
                        out.writeLong(mail.time);
                        out.writeInt(mail.state);
                        out.writeInt(mail.hasParcel() ? 1 : 0);
                    }
                });
            case "19/7": // delete all, all without a parcel
            case "19/11":
                box.removeIf(mail -> key.equals("19/7") || !mail.hasParcel());
                return empty(request, session);
            case "19/3": // read, parcel, take, delete, return: the mail's id
            case "19/4":
            case "19/5":
            case "19/6":
            case "19/8":
                break;
            default:
                return handleGuild(key, request, in, session, hero);
        }
        int id = in.readInt();
        Mail mail = box.stream().filter(m -> m.id == id).findFirst().orElse(null);
        if (mail == null) {
            return GameServer.failure(request, session, "No such mail");
        }
        switch (key) {
            case "19/3":
                mail.state = 1;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(mail.from);
                    out.writeLong(mail.time);
                    out.writeUTF(mail.body);
                });
            case "19/5":
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(mail.fee);
                    for (Item item : mail.items) {
                        out.writeInt(item == null ? 0 : item.count);
                        if (item != null) {
                            item.write(out);
                            out.writeInt(item.count);
                            if (item.kind == Item.EQUIPMENT) {
                                out.writeInt(item.bound ? 1 : 0);
                            }
                            out.writeInt(item.timeLimit);
                        }
                    }
                    out.writeInt(0);
                    writeHorse(out, mail.horse);
                    out.writeInt(mail.goldBars);
                    out.writeInt(mail.gold);
                });
            case "19/6": {
                if (hero.money < mail.gold || session.account.gold < mail.goldBars) {
                    return GameServer.failure(request, session, "You cannot pay what the sender asks");
                }
                if (mail.horse != null && !HeroArea.stableHorse(hero, mail.horse)) {
                    return GameServer.failure(request, session, "Your stable has no free slot");
                }
                HeroArea.Horse horse = mail.horse;
                mail.horse = null;
                hero.money += mail.fee - mail.gold;
                session.account.gold -= mail.goldBars;
                Hero sender = heroNamed(mail.from);
                if (sender != null) {
                    GameServer.money(server.sessionOf(sender.name), sender, mail.gold);
                }
                List<Item> items = new ArrayList<>();
                for (int slot = 0; slot < 3; slot++) {
                    if (mail.items[slot] != null) {
                        items.add(mail.items[slot]);
                        Item own = find(hero.bag, mail.items[slot].id, slot);
                        if (own != null) {
                            own.count += mail.items[slot].count;
                        } else {
                            hero.bag.add(mail.items[slot].copy(mail.items[slot].count));
                        }
                        mail.items[slot] = null;
                    }
                }
                int money = mail.fee;
                mail.fee = mail.gold = mail.goldBars = 0;
                return GameServer.reply(request, 0, session, out -> {
                    Item.writeInventory(out, money, items);
                    writeHorse(out, horse);
                });
            }
            case "19/8": { // back to its sender
                Hero sender = heroNamed(mail.from);
                if (sender == null || mail.from.equals(hero.name)) {
                    return GameServer.failure(request, session, "This mail cannot be returned");
                }
                mail.from = hero.name;
                mail.state = 0;
                mailboxes.computeIfAbsent(sender, h -> new ArrayList<>()).add(mail);
                box.remove(mail);
                return empty(request, session);
            }
            default: // 19/4
                box.remove(mail);
                return empty(request, session);
        }
    }

    /** A mailed horse: its id and record, -1 for none. */
    private static void writeHorse(DataOutputStream out, HeroArea.Horse horse) throws IOException {
        out.writeInt(horse == null ? -1 : horse.id);
        if (horse != null) {
            horse.write(out);
        }
    }

    private static Item find(List<Item> bag, int id, int kind) {
        for (Item item : bag) {
            if (item.id == id && item.kind == kind) {
                return item;
            }
        }
        return null;
    }

    private Cmd handleGuild(String key, Cmd request, DataInputStream in, Session session, Hero hero) throws IOException {
        Guild guild = guilds.get(hero);
        int rank = guild == null ? -1 : guild.ranks.get(hero);
        if (key.equals("21/1")) { // found a guild: name
            String name = in.readUTF();
            String refusal = guild != null ? "You are in a guild already" : name.isEmpty() || guildNamed(name) != null
                ? "That guild name cannot be taken" : hero.money < GUILD_COST ? "A guild costs " + GUILD_COST + " money" : null;
            if (refusal != null) {
                return GameServer.failure(request, session, refusal);
            }
            Guild founded = new Guild();
            founded.name = name;
            founded.master = hero.name;
            join(founded, hero, 3);
            hero.money -= GUILD_COST;
            return GameServer.reply(request, 0, session, out -> out.writeInt(GUILD_COST));
        }
        if (key.equals("21/6")) { // accept an invitation: my name, the guild
            in.readUTF();
            Guild joining = guildNamed(in.readUTF());
            if (guild != null || joining == null || !joining.invited.remove(hero)) {
                return GameServer.failure(request, session, "The invitation is no longer open");
            }
            join(joining, hero, 0);
            return empty(request, session);
        }
        if (!key.startsWith("21/") && !key.equals("2/28") && !key.equals("2/29")) {
            return null;
        }
        if (guild == null) {
            return GameServer.failure(request, session, "You are in no guild");
        }
        switch (key) {
            case "21/9": // my rank
                return GameServer.reply(request, 0, session, out -> out.writeInt(rank));
            case "21/4": // the notice
                return GameServer.reply(request, 0, session, out -> out.writeUTF(guild.notice));
            case "21/10": { // members: start, count, sort (0 joined, 1 level, 2 contribution)
                List<Hero> members = new ArrayList<>(guild.ranks.keySet());
                int start = in.readInt();
                int count = in.readInt();
                if (in.readInt() == 1) {
                    members.sort((a, b) -> b.level - a.level);
                }
                return page(request, session, members, start, count, h -> new int[] {guild.ranks.get(h), 0, 0});
            }
            case "21/3": // a new notice (the master)
                if (rank < 3) {
                    return GameServer.failure(request, session, "Only the master changes the notice");
                }
                guild.notice = in.readUTF();
                return empty(request, session);
            case "21/5": { // invite a hero by name
                Hero target = heroNamed(in.readUTF());
                String refusal = rank < 1 ? "Your rank cannot invite" : target == null ? "No such hero"
                    : guilds.containsKey(target) ? target.name + " is in a guild already" : null;
                if (refusal != null) {
                    return GameServer.failure(request, session, refusal);
                }
                Session other = server.sessionOf(target.name);
                if (other == null) {
                    return GameServer.failure(request, session, target.name + " is not online");
                }
                guild.invited.add(target);
                GameServer.push(other, 21, -5, out -> {
                    out.writeUTF(hero.name);
                    out.writeUTF(guild.name);
                });
                return empty(request, session);
            }
            case "21/7": // quit (my own name) or kick a member
            case "21/8": { // member, new rank
                Hero member = heroNamed(in.readUTF());
                int newRank = key.equals("21/8") ? in.readInt() : -1;
                boolean self = member == hero;
                if (member == null || !guild.ranks.containsKey(member) || (self ? rank == 3 : rank <= guild.ranks.get(member))
                        || newRank >= rank && !self || key.equals("21/8") && self) {
                    return GameServer.failure(request, session, self && rank == 3 ? "The master disbands the guild instead" : "Your rank cannot do that");
                }
                if (key.equals("21/8")) {
                    guild.ranks.put(member, Math.max(0, newRank));
                } else {
                    guild.ranks.remove(member);
                    guilds.remove(member);
                    member.faction = "";
                }
                return empty(request, session);
            }
            case "21/2": // disband (the master)
                if (rank < 3) {
                    return GameServer.failure(request, session, "Only the master disbands the guild");
                }
                for (Hero member : guild.ranks.keySet()) {
                    guilds.remove(member);
                    member.faction = "";
                }
                return empty(request, session);
            case "21/12": // the guild's base: its name, level and my post (the stand-in's one map has no base to go to)
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(guild.name);
                    out.writeInt(1);
                    out.writeInt(rank);
                });
            case "2/28": // guild effects on the hero: none are sold here
                return GameServer.reply(request, 0, session, out -> out.writeInt(0));
            case "21/18": // the war record
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(guild.wars.isEmpty() ? "-" : guild.wars.get(guild.wars.size() - 1));
                    out.writeInt(0xFF0000);
                    out.writeUTF(guild.name);
                    out.writeUTF(guild.master);
                    out.writeInt(0x0000FF);
                    out.writeUTF("");
                    out.writeUTF("");
                    out.writeInt(guild.ranks.size());
                    for (Hero member : guild.ranks.keySet()) {
                        out.writeInt(0xFF0000);
                        out.writeUTF(member.name);
                        out.writeInt(0);
                        out.writeInt(0);
                    }
                });
            case "21/19": { // challenge the guild of a hero
                Hero target = heroNamed(in.readUTF());
                Guild other = target == null ? null : guilds.get(target);
                Session master = other == null ? null : server.sessionOf(other.master);
                if (other == null || other == guild || master == null) {
                    return GameServer.failure(request, session, other == null ? "That hero has no guild" : "No one can answer for that guild now");
                }
                GameServer.push(master, 21, -19, out -> {
                    out.writeUTF(guild.name);
                    out.writeUTF(hero.name);
                });
                return empty(request, session);
            }
            case "21/20": // the challenge taken (20) or refused (21): the challenger's name
            case "21/21": {
                Hero challenger = heroNamed(in.readUTF());
                Guild other = challenger == null ? null : guilds.get(challenger);
                if (other == null || rank < 3) {
                    return GameServer.failure(request, session, "No challenge to answer");
                }
                if (key.equals("21/20")) {
                    String war = other.name + " vs " + guild.name;
                    other.wars.add(war);
                    guild.wars.add(war);
                }
                return empty(request, session);
            }
            default: // 2/29 and the rest: nothing to cancel or change
                return GameServer.failure(request, session, "Nothing of that kind in your guild");
        }
    }

    private void join(Guild guild, Hero hero, int rank) {
        guild.ranks.put(hero, rank);
        guilds.put(hero, guild);
        hero.faction = guild.name;
    }

    private Guild guildNamed(String name) {
        for (Guild guild : guilds.values()) {
            if (guild.name.equals(name)) {
                return guild;
            }
        }
        return null;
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
