// Part of the stand-in game server (not the game's real server): battles: monsters, encounters, server battles, rewards.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.GameServer.Cmd;
import server.GameServer.Hero;
import server.GameServer.Session;

final class BattleArea implements GameServer.Area {
    /** The experience a level takes (the hero stream's "experience to the next level"). */
    static final int LEVEL_EXP = 100;

    /** A monster the stand-in serves: its id, name and attributes 0..18 (attribute 1: the experience it gives). */
    private static final class Monster {
        final int id;
        final String name;
        final int[] attributes;

        Monster(int id, String name, int... attributes) {
            this.id = id;
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final Monster[] MONSTERS = {
        new Monster(77, "Wolf", 1, 20, 30, 10, 30, 10, 3, 5, 0, 0, 0, 0, 500, 8000, 5, 5, 5, 5, 0),
        new Monster(78, "Boar", 2, 35, 50, 10, 50, 10, 4, 8, 50, 0, 0, 0, 500, 8000, 5, 4, 5, 5, 0),
    };

    /** The foe of teams: the map's monsters (3/5) leave him out, so a phone asks for him (7/1) when a team meets him. */
    private static final Monster BANDIT = new Monster(79, "Bandit", 1, 25, 30, 10, 30, 10, 3, 5, 0, 0, 0, 0, 500, 8000, 5, 5, 5, 5, 0);

    /** One unit of a server battle. */
    private static final class Fighter {
        /** The group code (0: the monsters; a hero's group: his id) and the unit's id on the wire (a monster's place). */
        int group, id;
        String name;
        int[] attributes;
        /** A hero's Role sections 1 and 2 at the start: kind, the attributes, reserve. */
        int[] record;
        Monster monster;
        Hero hero;
        Session session;
        /** The action chosen for this round: command (6 attack, 7 skill, 8 item, 9 flee), side, target, skill or item id. */
        int[] choice;
        boolean fled;
    }

    private static final class Fight {
        final List<Fighter> units = new ArrayList<>();
    }

    private final GameServer server;
    private final Map<Hero, Fight> fights = new HashMap<>();
    /** The monsters of the hero's battle on the phone (26/23), rewarded at its report (26/24). */
    private final Map<Hero, List<Monster>> localFoes = new HashMap<>();
    /** The PNG of a hero's battle sprite, made once. */
    private static byte[] figure;

    BattleArea(GameServer server) {
        this.server = server;
        // monsters roam the newcomer village; its trainer starts a battle on the stand-in (26/3)
        server.fightMaps.add(WorldArea.VILLAGE);
        GameServer.MapNpc trainer = new GameServer.MapNpc(WorldArea.VILLAGE, "Trainer", "Monster trainer", 1, 12, 8);
        trainer.script = "func onTalk()\nbattle(\"Wolf\", \"Boar\")\nendfunc\n";
        server.npcs.add(trainer);
        // a practice battle played on the phone with the monsters the stand-in picks (26/25)
        GameServer.MapNpc master = new GameServer.MapNpc(WorldArea.VILLAGE, "Master", "Sparring master", 1, 8, 12);
        master.script = "func onTalk()\nsendPt(26, 25)\nendfunc\n";
        server.npcs.add(master);
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Hero hero = session.account.hero;
        switch (key) {
            case "3/5": // the monsters of the map, all on the shared ghost sprite
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(1);
                    out.writeInt(0);
                    out.writeInt(MONSTERS.length);
                    for (Monster m : MONSTERS) {
                        writeMonster(out, m, m.attributes);
                    }
                });
            case "7/1": { // monsters the phone has not cached
                List<Monster> asked = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    int id = in.readInt();
                    if (monster(id) == null) {
                        return GameServer.failure(request, session, "No such monster: " + id);
                    }
                    asked.add(monster(id));
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(asked.size());
                    for (Monster m : asked) {
                        writeMonster(out, m, m.attributes);
                        out.writeInt(0); // no frames: the ghost sprite
                    }
                });
            }
            case "26/23": { // a battle on the phone began: its monsters (id, place)
                List<Monster> foes = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    Monster m = monster(in.readInt());
                    in.readInt();
                    if (m != null) {
                        foes.add(m);
                    }
                }
                localFoes.put(hero, foes);
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "26/24": { // the phone's battle ended: result (0 won, 1 lost, 2 fled), hero, hp, mp, items used
                int result = in.readInt();
                in.readInt();
                int hp = in.readInt(), mp = in.readInt();
                for (int n = in.readInt(); n > 0; n--) {
                    takeItem(hero, in.readInt());
                    in.readInt();
                }
                List<Monster> foes = localFoes.remove(hero);
                if (foes == null) {
                    return GameServer.failure(request, session, "No battle to report");
                }
                List<Item> drops = new ArrayList<>();
                int[] gained = result == 0 ? reward(hero, foes, drops) : new int[2];
                endBattle(hero, hp, mp);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(result);
                    HeroArea.writeStats(out, hero); // won or lost: the level-up record; fled: Role#1 and Role#2
                    if (result == 0) {
                        Item.writeInventory(out, gained[0], drops);
                        out.writeInt(hero.souls);
                        out.writeInt(0); // tasks
                    }
                });
            }
            case "26/3": { // a battle with the monsters named (a script's battle, an encounter list)
                in.readInt();
                Fight fight = new Fight();
                fight.units.add(fighter(hero, session));
                for (int n = in.readInt(); n > 0; n--) {
                    String name = in.readUTF();
                    Monster m = null;
                    for (Monster each : MONSTERS) {
                        m = each.name.equals(name) ? each : m;
                    }
                    m = BANDIT.name.equals(name) ? BANDIT : m;
                    if (m == null) {
                        return GameServer.failure(request, session, "No such monster: " + name);
                    }
                    addMonster(fight, m);
                }
                fights.put(hero, fight);
                return GameServer.reply(request, 0, session, out -> writeGroups(out, fight, 3));
            }
            case "26/25": { // a practice battle on the phone (the Sparring master's script): one or two of the map's monsters
                List<Monster> foes = new ArrayList<>();
                for (int n = 1 + server.random.nextInt(2); n > 0; n--) {
                    foes.add(MONSTERS[server.random.nextInt(MONSTERS.length)]);
                }
                localFoes.put(hero, foes);
                GameServer.push(session, 26, 25, out -> {
                    out.writeInt(foes.size());
                    for (int i = 0; i < foes.size(); i++) {
                        out.writeInt(foes.get(i).id);
                        out.writeInt(i + 1);
                    }
                });
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "26/1": { // a team met monsters while walking: bandits, fought by the members on this map
                in.readInt();
                if (fights.containsKey(hero)) { // a second roll before the battle came: the battle stays as it is
                    return GameServer.reply(request, 0, session, out -> { });
                }
                for (Hero member : server.social.teamOf(hero)) {
                    Fight running = fights.get(member);
                    if (running != null && member.map.equals(hero.map) && running.units.stream().anyMatch(u -> u.hero == null)) {
                        // a mate fights monsters here: the hero joins his side, and everyone gets the battle as it stands,
                        // by the monsters' ids where the map's monsters (3/5) have them all, else by their records
                        Fighter joining = fighter(hero, session);
                        joining.group = self(running, member).group;
                        running.units.add(joining);
                        fights.put(hero, running);
                        int command = running.units.stream().anyMatch(u -> u.monster == BANDIT) ? 22 : 20;
                        pushAll(running, command);
                        return GameServer.reply(request, 0, session, out -> { });
                    }
                }
                Fight fight = new Fight();
                for (Hero member : server.social.teamOf(hero)) {
                    Session s = server.sessionOf(member.name);
                    if (s != null && member.map.equals(hero.map) && !fights.containsKey(member)) {
                        fight.units.add(fighter(member, s));
                        fight.units.get(fight.units.size() - 1).group = fight.units.get(0).id; // the team's code: its first member
                    }
                }
                for (int n = 1 + server.random.nextInt(2); n > 0; n--) {
                    addMonster(fight, BANDIT);
                }
                for (Fighter f : fight.units) {
                    if (f.hero != null) {
                        fights.put(f.hero, fight);
                    }
                }
                pushAll(fight, -1);
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "26/2": { // PK: a fight with the hero of that id, pushed to both
                in.readInt();
                int targetId = in.readInt();
                Session other = null;
                for (Session s : server.sessions.values()) {
                    other = s.entered && s.account.hero.id == targetId ? s : other;
                }
                if (other == null || other == session || !other.account.hero.map.equals(hero.map)) {
                    return GameServer.failure(request, session, "That hero is not here");
                }
                Fight running = fights.get(other.account.hero);
                if (running != null && running.units.stream().allMatch(u -> u.hero != null) && !fights.containsKey(hero)) {
                    // he fights another hero: the hero joins the other side, and everyone gets the battle as it stands
                    Fighter joining = fighter(hero, session);
                    int theirs = self(running, other.account.hero).group;
                    for (Fighter f : running.units) {
                        joining.group = f.group != theirs ? f.group : joining.group;
                    }
                    running.units.add(joining);
                    fights.put(hero, running);
                    pushAll(running, 21);
                    return GameServer.reply(request, 0, session, out -> { });
                }
                if (running != null) {
                    return GameServer.failure(request, session, other.account.hero.name + " is fighting already");
                }
                Fight fight = new Fight();
                fight.units.add(fighter(hero, session));
                fight.units.add(fighter(other.account.hero, other));
                for (Fighter f : fight.units) {
                    fights.put(f.hero, fight);
                }
                pushAll(fight, -2);
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "26/6":
            case "26/7":
            case "26/8":
            case "26/9": { // the hero's action this round: a round resolves once every hero has chosen
                Fight fight = fights.get(hero);
                if (fight == null) {
                    return GameServer.failure(request, session, "You are not in a battle");
                }
                int command = request.command;
                int[] choice = {command, command == 6 ? 1 : 0, -1, -1};
                if (command == 6) {
                    choice[2] = in.readInt();
                } else if (command != 9) {
                    choice[1] = in.readInt();
                    choice[2] = in.readInt();
                    choice[3] = in.readInt();
                }
                Item skill = command == 7 ? find(hero.skills, choice[3]) : null;
                if (command == 7 && (skill == null || skill.mp > self(fight, hero).attributes[3])) {
                    return GameServer.failure(request, session, skill == null ? "You have not learned that skill" : "Not enough mana");
                }
                if (command == 8 && find(hero.bag, choice[3]) == null) {
                    return GameServer.failure(request, session, "You have no such item");
                }
                self(fight, hero).choice = choice;
                for (Fighter f : fight.units) {
                    if (f.hero != null && f.attributes[2] > 0 && f.choice == null) {
                        return GameServer.reply(request, 0, session, out -> { });
                    }
                }
                resolve(fight);
                return GameServer.reply(request, 0, session, out -> { });
            }
            default:
                return null;
        }
    }

    /** A monster joins the fight; its id on the wire is its place (1, 2, ...). */
    private static void addMonster(Fight fight, Monster m) {
        Fighter f = new Fighter();
        f.id = (int) fight.units.stream().filter(u -> u.hero == null).count() + 1;
        f.name = m.name;
        f.monster = m;
        f.attributes = m.attributes.clone();
        fight.units.add(f);
    }

    private static Monster monster(int id) {
        for (Monster m : MONSTERS) {
            if (m.id == id) {
                return m;
            }
        }
        return id == BANDIT.id ? BANDIT : null;
    }

    private static Item find(List<Item> items, int id) {
        for (Item item : items) {
            if (item.id == id && item.count > 0) {
                return item;
            }
        }
        return null;
    }

    /** One item of that id used up. */
    private static Item takeItem(Hero hero, int id) {
        Item item = find(hero.bag, id);
        if (item != null && --item.count == 0) {
            hero.bag.remove(item);
        }
        return item;
    }

    /** What a won battle leaves: a herb, usable in battle. */
    private static Item herb() {
        Item herb = new Item(1701, Item.PROP, "Herb", "Heals 30 hp");
        herb.usable = true;
        herb.hp = 30;
        return herb;
    }

    /** The experience, money and herb for the monsters beaten, applied to the hero (a level every LEVEL_EXP). */
    private int[] reward(Hero hero, List<Monster> foes, List<Item> drops) {
        int[] gained = new int[2];
        drops.add(herb());
        Item carried = find(hero.bag, herb().id);
        if (carried != null) {
            carried.count++;
        } else {
            hero.bag.add(herb());
        }
        for (Monster m : foes) {
            gained[0] += 10 * m.attributes[0] + server.random.nextInt(10);
            gained[1] += m.attributes[1];
        }
        hero.money += gained[0];
        gainExp(hero, gained[1]);
        hero.souls += foes.size();
        return gained;
    }

    /** Experience gained (a battle's, a task's): a level every LEVEL_EXP. */
    static void gainExp(Hero hero, int exp) {
        hero.exp += exp;
        while (hero.exp >= LEVEL_EXP) {
            hero.exp -= LEVEL_EXP;
            hero.level++;
            hero.attributes[12] += 5; // points to add
        }
    }

    /** The hero's life and energy after a battle; one who fell is back at full strength, with a tenth of his experience lost. */
    private static void endBattle(Hero hero, int hp, int mp) throws IOException {
        int[] record = heroRecord(hero);
        hero.hp = hp > 0 ? Math.min(hp, record[5]) : record[5];
        hero.mp = hp > 0 ? Math.min(mp, record[6]) : record[6];
        hero.exp -= hp > 0 ? 0 : hero.exp / 10;
    }

    /** The hero's Role sections 1 and 2 as the hero stream has them (HeroArea): kind, the 19 attributes, reserve. */
    private static int[] heroRecord(Hero hero) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameServer.bytes(out -> HeroArea.writeStats(out, hero))));
        int[] record = new int[21];
        for (int i = 0; i < record.length; i++) {
            record[i] = in.readInt();
        }
        return record;
    }

    private static Fighter fighter(Hero hero, Session session) throws IOException {
        Fighter f = new Fighter();
        f.group = f.id = hero.id;
        f.name = hero.name;
        f.hero = hero;
        f.session = session;
        f.record = heroRecord(hero);
        f.attributes = Arrays.copyOfRange(f.record, 1, 20);
        return f;
    }

    private static Fighter self(Fight fight, Hero hero) {
        for (Fighter f : fight.units) {
            if (f.hero == hero) {
                return f;
            }
        }
        return null;
    }

    /** BattleUnit record: id, name, kind, the 19 attributes, reserve. */
    private static void writeMonster(DataOutputStream out, Monster m, int[] attributes) throws IOException {
        out.writeInt(m.id);
        out.writeUTF(m.name);
        out.writeInt(0);
        for (int value : attributes) {
            out.writeInt(value);
        }
        out.writeInt(0);
    }

    /** A unit's stats in 26/10 and 26/11: a monster's first 18 attributes, a hero's Role sections 1 and 2. */
    private static void writeStats(DataOutputStream out, Fighter f) throws IOException {
        if (f.group == 0) {
            for (int i = 0; i < 18; i++) {
                out.writeInt(f.attributes[i]);
            }
        } else {
            out.writeInt(f.record[0]);
            for (int value : f.attributes) {
                out.writeInt(value);
            }
            out.writeInt(f.record[20]);
        }
    }

    /** The battle as it stands (command 26/command) to every hero in it. */
    private static void pushAll(Fight fight, int command) throws IOException {
        for (Fighter f : fight.units) {
            if (f.hero != null) {
                GameServer.push(f.session, 26, command, out -> writeGroups(out, fight, command));
            }
        }
    }

    /**
     * A hero's sprite (ResManager.readSprite): the frames of the model his Role#0 names on the map (iconId 0,
     * /14_0.hrs: one 16x16 piece, eight rows of one frame) on a figure of his own, so that he is drawn while
     * his side waits (the battle menu draws only names and bars).
     */
    private static void writeSprite(DataOutputStream out) throws IOException {
        if (figure == null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x3050C0));
            g.fillOval(5, 0, 6, 6);
            g.fillRect(4, 6, 8, 10);
            g.dispose();
            figure = GameServer.png(image);
        }
        out.writeInt(1);
        out.writeInt(figure.length);
        out.write(figure);
        out.write(new byte[] {1, 5}); // the piece: image, x, y, w, h
        for (int value : new int[] {0, 0, 0, 16, 16}) {
            out.writeShort(value);
        }
        out.writeByte(8);
        for (int row = 0; row < 8; row++) {
            out.write(new byte[] {1, 3}); // one frame: piece 0 at (0, -8)
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(-8);
        }
        out.writeInt(1); // frame speed bits
    }

    /**
     * The battle's groups (SceneLoader.refreshGroups) for the command that carries them: the heroes by their
     * group (a team, or a hero alone), then the monsters: -1 by their ids (the phone has the map's), 20 by their
     * ids and stats, 3 and -3 by their records, 22 by their records as they stand; 20, 21 and 22 (a battle
     * joined while it runs) add each unit's modifiers.
     */
    private static void writeGroups(DataOutputStream out, Fight fight, int command) throws IOException {
        List<Fighter> monsters = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        for (Fighter f : fight.units) {
            if (f.hero == null) {
                monsters.add(f);
            } else if (!codes.contains(f.group)) {
                codes.add(f.group);
            }
        }
        boolean running = command >= 20;
        out.writeInt(monsters.isEmpty() ? codes.size() : codes.size() + 1);
        for (int code : codes) {
            List<Fighter> members = new ArrayList<>();
            for (Fighter f : fight.units) {
                if (f.hero != null && f.group == code) {
                    members.add(f);
                }
            }
            out.writeInt(code);
            out.writeInt(members.size());
            for (Fighter f : members) {
                GameServer.writeRole0(out, f.hero);
                writeStats(out, f);
                writeSprite(out);
                if (running) {
                    out.writeInt(0); // modifiers
                }
                out.writeInt(members.indexOf(f)); // column
            }
            out.writeInt(-1); // no offer
        }
        if (!monsters.isEmpty()) {
            out.writeInt(0);
            out.writeInt(monsters.size());
            for (Fighter f : monsters) {
                if (command == -1 || command == 20) {
                    out.writeInt(f.monster.id);
                    out.writeInt(f.id);
                    for (int i = 0; command == 20 && i < 18; i++) {
                        out.writeInt(f.attributes[i]);
                    }
                } else {
                    out.writeInt(0); // no frames: the ghost sprite
                    out.writeInt(1);
                    writeMonster(out, f.monster, f.attributes);
                    out.writeInt(f.id);
                }
                if (running) {
                    out.writeInt(0); // modifiers
                }
            }
            out.writeInt(-1); // no offer
        }
    }

    /**
     * One round: every unit alive acts by its agility (attribute 15), heroes as they chose, monsters
     * on a hero; each hero gets the actions (26/10) and everyone's stats (26/11), and the result
     * (26/12) when a side is beaten or has fled; a hero who fled gets his result after the actions, in
     * place of the stats, and leaves the battle. A battle a flee ended sends no stats: a phone takes a
     * unit that fled out of its group (BattleActionHandler.readAttack), and a group left empty has no
     * code for the stats' look-up (BattleScene.findUnitAt, UnitGroup.getCode); the actions carry the stats.
     */
    private void resolve(Fight fight) throws IOException {
        List<Fighter> order = new ArrayList<>(fight.units);
        order.sort((a, b) -> b.attributes[15] - a.attributes[15]);
        List<byte[]> records = new ArrayList<>();
        for (Fighter actor : order) {
            if (actor.attributes[2] <= 0 || over(fight)) {
                continue;
            }
            int[] choice = actor.choice != null ? actor.choice : new int[] {6, 1, -1, -1};
            actor.choice = null;
            records.add(GameServer.bytes(out -> act(out, fight, actor, choice)));
        }
        boolean fledOut = over(fight) && fight.units.stream().anyMatch(u -> u.fled);
        for (Fighter f : fight.units) {
            if (f.session == null) {
                continue;
            }
            GameServer.push(f.session, 26, 10, out -> {
                out.writeInt(records.size());
                for (byte[] record : records) {
                    out.write(record);
                }
            });
            if (fledOut || f.fled) {
                continue;
            }
            GameServer.push(f.session, 26, 11, out -> {
                List<Fighter> shown = new ArrayList<>();
                for (Fighter g : fight.units) {
                    if (!g.fled) {
                        shown.add(g);
                    }
                }
                List<Integer> codes = new ArrayList<>();
                for (Fighter g : shown) {
                    if (!codes.contains(g.group)) {
                        codes.add(g.group);
                    }
                }
                out.writeInt(codes.size());
                for (int code : codes) {
                    out.writeInt(code);
                    out.writeInt((int) shown.stream().filter(g -> g.group == code).count());
                    for (Fighter g : shown) {
                        if (g.group == code) {
                            out.writeInt(g.id);
                            out.writeInt(0); // modifiers
                            writeStats(out, g);
                        }
                    }
                }
            });
        }
        for (Fighter f : new ArrayList<>(fight.units)) {
            if (f.fled) { // no group of his won: nothing gained
                fight.units.remove(f);
                end(f, -1, List.of());
            }
        }
        if (over(fight)) {
            finish(fight);
        }
    }

    /** A side has no unit left standing (dead or fled). */
    private static boolean over(Fight fight) {
        List<Integer> standing = new ArrayList<>();
        for (Fighter f : fight.units) {
            if (!f.fled && f.attributes[2] > 0 && !standing.contains(f.group)) {
                standing.add(f.group);
            }
        }
        return standing.size() < 2;
    }

    /** 26/10 record: actor, its stats, the action and its targets with their stats. */
    private void act(DataOutputStream out, Fight fight, Fighter actor, int[] choice) throws IOException {
        List<Fighter> targets = new ArrayList<>();
        for (Fighter f : fight.units) {
            boolean enemy = f.group != actor.group;
            if (!f.fled && f.attributes[2] > 0 && enemy == (choice[1] == 1)) {
                targets.add(f.id == choice[2] ? 0 : targets.size(), f);
            }
        }
        Fighter target = choice[0] == 9 || targets.isEmpty() ? actor : targets.get(0);
        int hit = 0;
        String name = null;
        int command = choice[0];
        if (command == 6 || command == 7) {
            Item skill = command == 7 ? find(actor.hero.skills, choice[3]) : null;
            int[] a = actor.attributes;
            boolean crit = server.random.nextInt(10000) < a[11];
            int damage = a[6] + server.random.nextInt(Math.max(1, a[7] - a[6] + 1));
            damage = Math.max(1, damage * (crit ? 7 : 4) / 4 * Math.max(25, 100 - target.attributes[8] / 10) / 100);
            if (skill != null) {
                name = skill.name;
                a[3] -= skill.mp;
                damage += skill.attack;
            } else if (!crit && server.random.nextInt(10000) >= a[13] - target.attributes[12]) {
                damage = 0;
            }
            hit = crit ? 1 : 0;
            if (skill != null && choice[1] == 0) {
                target.attributes[2] = Math.min(target.attributes[4], target.attributes[2] + skill.hp);
            } else {
                target.attributes[2] = Math.max(0, target.attributes[2] - damage);
            }
        } else if (command == 8) {
            Item item = takeItem(actor.hero, choice[3]);
            name = item.name;
            target.attributes[2] = Math.min(target.attributes[4], target.attributes[2] + item.hp);
            target.attributes[3] = Math.min(target.attributes[5], target.attributes[3] + item.mp);
        } else {
            actor.fled = actor.hero.level <= 10 || server.random.nextInt(10) < 3;
        }
        out.writeInt(actor.group);
        out.writeInt(actor.id);
        out.writeInt(0); // modifiers
        writeStats(out, actor);
        if (command == 9) {
            out.writeInt(actor.fled ? 9 : -9);
            // a group's code is its first member's id (UnitGroup.getCode): the next one's once the first has gone
            Fighter head = fight.units.stream().filter(f -> f.group == actor.group && !f.fled).findFirst().orElse(null);
            for (Fighter f : fight.units) {
                f.group = head != null && f.group == actor.group && !f.fled ? head.id : f.group;
            }
            return;
        }
        out.writeInt(command);
        if (command != 6) {
            out.writeUTF(name);
        }
        if (command == 7) {
            out.writeUTF("bing"); // the effect's art
        }
        out.writeInt(1);
        out.writeInt(target.group);
        out.writeInt(target.id);
        if (command != 8) {
            out.writeInt(hit);
        }
        out.writeInt(0); // modifiers
        writeStats(out, target);
    }

    /** The battle is over: its end (26/12) to each hero in it. */
    private void finish(Fight fight) throws IOException {
        int winner = 0;
        List<Monster> beaten = new ArrayList<>();
        for (Fighter f : fight.units) {
            if (f.attributes[2] > 0) {
                winner = f.group;
            }
            if (f.monster != null) {
                beaten.add(f.monster);
            }
        }
        for (Fighter f : fight.units) {
            if (f.hero != null) {
                end(f, winner, beaten);
            }
        }
    }

    /** 26/12 to a hero who leaves the battle: the winning group, his stats, his reward if his group won, souls, no task progress. */
    private void end(Fighter f, int winner, List<Monster> beaten) throws IOException {
        fights.remove(f.hero);
        boolean won = f.group == winner;
        List<Item> drops = new ArrayList<>();
        int[] gained = won && !beaten.isEmpty() ? reward(f.hero, beaten, drops) : new int[2];
        endBattle(f.hero, f.attributes[2], f.attributes[3]);
        GameServer.push(f.session, 26, 12, out -> {
            out.writeInt(winner);
            HeroArea.writeStats(out, f.hero); // the level-up record
            Item.writeInventory(out, gained[0], drops);
            out.writeInt(f.hero.souls);
            out.writeInt(0); // tasks
        });
    }
}
