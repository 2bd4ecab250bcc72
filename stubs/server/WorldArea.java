// Part of the stand-in game server (not the game's real server): the map world: maps, NPCs, markers, scripts, tasks, world map, exam.
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.GameServer.Cmd;
import server.GameServer.Hero;
import server.GameServer.MapNpc;
import server.GameServer.Session;

final class WorldArea implements GameServer.Area {
    static final String TOWN = GameServer.MAP_NAME, FIELD = "Field", VILLAGE = "3_100";
    /** The maps: code and title; a map's id (world map, map reply) is its index + 1. A jump marker names
     * its target before the first '-', so the town ("Stand-in town") is reached by 回城 or a guide, not by a marker. */
    static final String[][] MAPS = {{TOWN, "Stand-in town"}, {FIELD, "Stand-in field"}, {VILLAGE, "Newcomer village"}};

    /** A marker on a map cell: kind 0 jump ("map-line1|line2#x,y"), 1 talk ("npc-"), 2 step event ("label-"). */
    static final class Marker {
        final String map, text;
        final int x, y, kind;

        Marker(String map, int x, int y, int kind, String text) {
            this.map = map;
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.text = text;
        }
    }

    static final List<Marker> MARKERS = List.of(
        new Marker(TOWN, 12, 12, 0, FIELD + "-To the|field#4,4"),
        new Marker(TOWN, 8, 16, 2, "Stone-Exam|stone"),
        new Marker(TOWN, 7, 9, 1, "Elder-"),
        new Marker(VILLAGE, 12, 12, 0, FIELD + "-To the|field#4,4"));

    /** A task: id, name, who gives it, who takes it back, the level it needs, its rewards (exp, money; props of which the hero picks one). */
    static final class Quest {
        final int id, level, exp, money;
        final String name, giver, taker, text;
        /** The prop rewards, as the bag holds them (ids of a new hero's kit, HeroArea.state). */
        Item[] props = {};
        int propCount;

        Quest(int id, String name, String giver, String taker, int level, int exp, int money, String text) {
            this.id = id;
            this.name = name;
            this.giver = giver;
            this.taker = taker;
            this.level = level;
            this.exp = exp;
            this.money = money;
            this.text = text;
        }
    }

    static final List<Quest> QUESTS = List.of(
        new Quest(101, "Visit the Hunter", "Elder", "Hunter", 1, 100, 50, "Walk to the field and talk to the Hunter."),
        new Quest(102, "Hunter's trial", "Hunter", "Elder", 10, 500, 200, "Bring the Hunter's word to the Elder."),
        new Quest(103, "Hunter's supplies", "Elder", "Hunter", 1, 50, 50, "Take the Hunter his supplies in the field."));

    static {
        Item potion = new Item(201, Item.PROP, "\u91d1\u521b\u836f", "\u6062\u590d50\u70b9\u751f\u547d"); // 金创药: 恢复50点生命
        potion.usable = true;
        potion.hp = 50;
        Item food = new Item(203, Item.PROP, "\u8349\u6599", "\u9a91\u5ba0\u7684\u98df\u7269"); // 草料: 骑宠的食物
        food.tag = "showHorse";
        QUESTS.get(0).props = new Item[] {potion, food}; // two of the one picked
        QUESTS.get(0).propCount = 2;
    }

    /** The Teacher's form (showUI) sends a gift code in a 24/1: this one gives money once. */
    static final String GIFT_CODE = "NEWBIE";
    static final int GIFT_MONEY = 100;

    /** The exam's pages: question, options, the right option. */
    static final String[][] EXAM = {{"1 + 1 = ?", "2", "3", "2"}, {"Who gives the first task?", "Elder", "Hunter", "Elder"}};

    private final GameServer server;
    /** Each hero's tasks held (by id) and done. */
    private final Map<Hero, Set<Integer>> held = new HashMap<>(), done = new HashMap<>();
    private final Set<Hero> gifted = new HashSet<>();
    /** The task whose prop reward a hero may still pick (submitted, not picked yet). */
    private final Map<Hero, Quest> picking = new HashMap<>();

    WorldArea(GameServer server) {
        this.server = server;
        npc(TOWN, "Elder", "Village elder", 1, 8, 8,
            "func onTalk()\nsay(\"Elder: welcome to the stand-in town. Ask me for a task.\")\nendfunc\n"
            + "func onAccept()\nsay(\"Elder: the Hunter waits in the field, through the gate south of here.\")\nendfunc\n");
        npc(TOWN, "Guide", "", 12, 5, 13,
            "func onTalk()\nsay(\"Guide: talk to me to travel.\")\nendfunc\n");
        npc(TOWN, "Guard", "Town guard", 10, 16, 6,
            "func onTalk()\nsay(\"Guard: all quiet.\")\nendfunc\n");
        npc(FIELD, "Hunter", "Field hunter", 7, 8, 8,
            "func onTalk()\nsay(\"Hunter: the field is wide.\")\nendfunc\n"
            + "func onAccept()\nsay(\"Hunter: tell the Elder I am ready.\")\nendfunc\n");
        // kind 10, walk speed 2 (bits 10-15) for its patrol (its own timed script); a move ends when the
        // sprite is drawn, so it walks in sight of the field's arrival (4,4), away from the walks of the tests
        npc(FIELD, "Scout", "Field scout", 10 | 2 << 6, 6, 2,
            "func onTime()\nmove(6, 4)\nwait(1500)\nmove(6, 2)\nwait(1500)\nendfunc\n"
            + "func onTalk()\nsay(\"Scout: all quiet.\")\nendfunc\n");
        npc(FIELD, "Ferryman", "", 12, 2, 6,
            "func onTalk()\nsay(\"Ferryman: talk to me to travel.\")\nendfunc\n");
        npc(VILLAGE, "Teacher", "Village teacher", 1, 8, 8,
            "func onTalk()\nsay(\"Teacher: newcomers get a gift. Its code is " + GIFT_CODE + ".\")\nendfunc\n");
    }

    private void npc(String map, String name, String title, int kind, int x, int y, String script) {
        MapNpc npc = new MapNpc(map, name, title, kind, x, y);
        npc.script = script;
        server.npcs.add(npc);
    }

    static int mapId(String map) {
        for (int i = 0; i < MAPS.length; i++) {
            if (MAPS[i][0].equals(map)) {
                return i + 1;
            }
        }
        return 0;
    }

    static String title(String map) {
        return mapId(map) == 0 ? map : MAPS[mapId(map) - 1][1];
    }

    static List<Marker> markers(String map) {
        List<Marker> list = new ArrayList<>();
        for (Marker m : MARKERS) {
            if (m.map.equals(map)) {
                list.add(m);
            }
        }
        return list;
    }

    private MapNpc findNpc(String map, String name) {
        for (MapNpc npc : server.npcs) {
            if (npc.map.equals(map) && npc.name.equals(name)) {
                return npc;
            }
        }
        return null;
    }

    private static Quest quest(String name) {
        for (Quest q : QUESTS) {
            if (q.name.equals(name)) {
                return q;
            }
        }
        return null;
    }

    private Set<Integer> held(Hero hero) {
        return held.computeIfAbsent(hero, h -> new HashSet<>());
    }

    private Set<Integer> done(Hero hero) {
        return done.computeIfAbsent(hero, h -> new HashSet<>());
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Hero hero = session == null ? null : session.account.hero;
        switch (key) {
            case "3/9": // NPC models shown (one kept image), then each NPC's talk rows
                pushTalkRows(session, hero);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(1);
                    out.writeInt(0);
                });
            case "3/6": {
                String map = in.readUTF(), npc = in.readUTF(), event = in.readUTF();
                String[] args = GameServer.readStrings(in, in.readInt());
                event(session, hero, map, npc, event, args);
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "9/1": {
                Quest q = quest(in.readUTF());
                if (q == null) {
                    return GameServer.failure(request, session, "No such task");
                }
                if (held(hero).contains(q.id) || done(hero).contains(q.id)) {
                    return GameServer.failure(request, session, "You already took this task");
                }
                if (hero.level < q.level) {
                    return GameServer.failure(request, session, "Level " + q.level + " needed");
                }
                held(hero).add(q.id);
                pushTalkRows(session, hero);
                return GameServer.reply(request, 0, session, out -> writeTask(out, q, false));
            }
            case "9/4": {
                Quest q = quest(in.readUTF());
                if (q == null) {
                    return GameServer.failure(request, session, "No such task");
                }
                return GameServer.reply(request, 0, session, out -> writeTask(out, q, true));
            }
            case "9/2": { // i id, i state: 3 submit, 0 abandon
                int id = in.readInt(), state = in.readInt();
                if (!held(hero).contains(id)) {
                    return GameServer.failure(request, session, "You do not have this task");
                }
                Quest q = QUESTS.stream().filter(t -> t.id == id).findFirst().get();
                if (state == 3) {
                    MapNpc taker = findNpc(hero.map, q.taker);
                    if (taker == null) {
                        return GameServer.failure(request, session, "Hand it in to " + q.taker);
                    }
                    done(hero).add(id);
                    BattleArea.gainExp(hero, q.exp);
                    GameServer.money(session, hero, q.money);
                    GameServer.pushStats(session, hero);
                    if (q.props.length > 0) {
                        picking.put(hero, q);
                    }
                }
                held(hero).remove(id);
                pushTalkRows(session, hero);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(id);
                    out.writeInt(state);
                });
            }
            case "5/2": { // a negative amount: the prop picked from a submitted task's rewards (others: HeroArea's discard)
                in.mark(1 << 16);
                String name = in.readUTF();
                int amount = in.readInt();
                Quest q = picking.get(hero);
                Item item = HeroArea.findByName(hero.bag, Item.PROP, name);
                if (amount >= 0 || q == null || Arrays.stream(q.props).noneMatch(p -> p.name.equals(name)) || item == null) {
                    in.reset();
                    return null;
                }
                picking.remove(hero);
                item.count += q.propCount;
                GameServer.pushGain(session, item, q.propCount);
                return GameServer.reply(request, 0, session, out -> { // nothing lost: the gain comes in its push
                    out.writeUTF(name);
                    out.writeInt(0);
                    out.writeInt(item.timeLimit);
                });
            }
            case "20/1": // the world map: i n, n x (i id, s name)
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(MAPS.length);
                    for (int i = 0; i < MAPS.length; i++) {
                        out.writeInt(i + 1);
                        out.writeUTF(MAPS[i][1]);
                    }
                });
            case "20/2":
                return GameServer.reply(request, 0, session, out -> out.writeInt(mapId(hero.map)));
            case "20/3": { // a map's fly targets: s text, i n, n x (s npc, i target, i x, i y), i cost (-1: no fly in)
                int id = in.readInt();
                String map = id > 0 && id <= MAPS.length ? MAPS[id - 1][0] : "";
                List<MapNpc> here = new ArrayList<>();
                for (MapNpc npc : server.npcs) {
                    if (npc.map.equals(map) && !map.equals(VILLAGE)) {
                        here.add(npc);
                    }
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(title(map) + ": \u6ca1\u6709\u602a\u7269");
                    out.writeInt(here.size());
                    for (MapNpc npc : here) {
                        out.writeUTF(npc.name);
                        out.writeInt(server.npcs.indexOf(npc) + 1);
                        out.writeInt(npc.x);
                        out.writeInt(npc.y);
                    }
                    out.writeInt(map.equals(VILLAGE) ? -1 : 0);
                });
            }
            case "2/47": { // fly: i 1, i target (world map) or i 0, s task, i state (to the task's NPC)
                MapNpc to = null;
                if (in.readInt() == 1) {
                    int target = in.readInt() - 1;
                    to = target >= 0 && target < server.npcs.size() ? server.npcs.get(target) : null;
                } else {
                    Quest q = quest(in.readUTF());
                    for (MapNpc npc : server.npcs) {
                        if (q != null && held(hero).contains(q.id) && npc.name.equals(q.taker)) {
                            to = npc;
                        }
                    }
                }
                if (to == null || to.map.equals(VILLAGE)) {
                    return GameServer.failure(request, session, "You cannot fly there");
                }
                GameServer.moveTo(hero, to.map, to.x + 1, to.y + 1);
                hero.placed = true;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(0);
                    out.writeUTF(hero.map);
                    out.writeInt(hero.x);
                    out.writeInt(hero.y);
                });
            }
            case "24/1": { // the gift form: i form, i n, n x s -> the gift as an ItemInventory
                in.readInt();
                String[] values = GameServer.readStrings(in, in.readInt());
                if (values.length == 0 || !values[0].equalsIgnoreCase(GIFT_CODE)) {
                    return GameServer.failure(request, session, "Wrong gift code");
                }
                if (!gifted.add(hero)) {
                    return GameServer.failure(request, session, "You already have the gift");
                }
                hero.money += GIFT_MONEY;
                return GameServer.reply(request, 0, session, out -> Item.writeInventory(out, GIFT_MONEY, new ArrayList<>()));
            }
            case "24/3": { // i pages, i n, n x (i page, s answer) -> i right, i wrong
                in.readInt();
                int n = in.readInt(), right = 0;
                for (int i = 0; i < n; i++) {
                    int page = in.readInt();
                    String answer = in.readUTF();
                    if (page >= 1 && page <= EXAM.length && EXAM[page - 1][3].equals(answer)) {
                        right++;
                    }
                }
                int r = right, wrong = EXAM.length - right;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(r);
                    out.writeInt(wrong);
                });
            }
            default:
                return null;
        }
    }

    /** The answer to a script event (3/6) comes as pushes: a script (27/1), exam pages (24/2). */
    private void event(Session session, Hero hero, String map, String npc, String event, String[] args) throws IOException {
        MapNpc who = findNpc(map, npc);
        switch (event) {
            case "onTalk":
            case "onChat":
                if (who != null && who.kind == 12) {
                    StringBuilder opt = new StringBuilder("opt(1, 1");
                    for (String[] to : MAPS) {
                        if (!to[0].equals(map)) {
                            opt.append(", \"").append(to[1]).append("\", \"Travel to ").append(to[1]).append('"');
                        }
                    }
                    script(session, who, opt + ")");
                } else if (who != null && who.map.equals(VILLAGE) && who.name.equals("Teacher")) { // the gift form: 24/1 (i 1, i 1, s code)
                    script(session, who, "onTalk()\nshowUI(\"Gift code\", 1, \"Code\", 24, 1, \"1\")");
                } else if (who != null) {
                    script(session, who, "onTalk()");
                }
                break;
            case "onOpt": // [choice (1-based), user id]
                if (who != null && who.kind == 12) {
                    List<String> others = new ArrayList<>();
                    for (String[] to : MAPS) {
                        if (!to[0].equals(map)) {
                            others.add(to[0]);
                        }
                    }
                    int choice = Integer.parseInt(args[0]) - 1;
                    if (choice >= 0 && choice < others.size()) {
                        script(session, who, "setScn(\"" + others.get(choice) + "\", 10, 10)");
                    }
                }
                break;
            case "onTalkTask": { // [task]: the giver offers it, the taker takes it back
                Quest q = args.length > 0 ? quest(args[0]) : null;
                if (who == null || q == null) {
                    break;
                }
                if (q.taker.equals(npc) && held(hero).contains(q.id)) {
                    script(session, who, "setTask(\"" + q.name + "\", 3)");
                } else if (q.giver.equals(npc)) {
                    script(session, who, "setTask(\"" + q.name + "\", 1, " + q.level + ")");
                }
                break;
            }
            case "onTask": // [1 accepted / 0 declined / 3 submitted, task]
                if (who != null && args.length > 1 && args[0].equals("1") && quest(args[1]) != null && held(hero).contains(quest(args[1]).id)) {
                    script(session, who, "onAccept()");
                }
                break;
            case "onStep":
                if (npc.equals("Stone")) {
                    GameServer.push(session, 24, 2, out -> {
                        out.writeInt(EXAM.length);
                        out.writeInt(EXAM.length);
                        for (int i = 0; i < EXAM.length; i++) {
                            out.writeInt(i + 1);
                            out.writeUTF(EXAM[i][0]);
                            out.writeInt(2);
                            out.writeUTF(EXAM[i][1]);
                            out.writeUTF(EXAM[i][2]);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /** 27/1: the NPC's own functions and the lines to run now. */
    private static void script(Session session, MapNpc npc, String lines) throws IOException {
        GameServer.push(session, 27, 1, out -> {
            out.writeUTF(npc.name);
            out.writeUTF(npc.script + lines + "\n");
        });
    }

    /** 3/7: each world NPC of the hero's map with its task rows (state 0 level too low, 2 offered, 4 to hand in). */
    private void pushTalkRows(Session session, Hero hero) throws IOException {
        List<MapNpc> here = new ArrayList<>();
        for (MapNpc npc : server.npcs) {
            if (npc.map.equals(hero.map) && npc.script != null) {
                here.add(npc);
            }
        }
        GameServer.push(session, 3, 7, out -> {
            out.writeInt(here.size());
            for (MapNpc npc : here) {
                List<Object[]> rows = new ArrayList<>();
                for (Quest q : QUESTS) {
                    if (q.taker.equals(npc.name) && held(hero).contains(q.id)) {
                        rows.add(new Object[] {4, q});
                    } else if (q.giver.equals(npc.name) && !held(hero).contains(q.id) && !done(hero).contains(q.id)) {
                        rows.add(new Object[] {hero.level < q.level ? 0 : 2, q});
                    }
                }
                out.writeUTF(npc.name);
                out.writeInt(1); // visible
                out.writeInt(1); // talk mode: the first row is the title (传送 for kind 12)
                out.writeInt(rows.size());
                for (Object[] row : rows) {
                    Quest q = (Quest) row[1];
                    out.writeInt((Integer) row[0]);
                    out.writeUTF(q.name);
                    out.writeInt(0);
                    out.writeInt(q.level);
                    out.writeUTF("");
                }
            }
        });
    }

    /** Task(in, detailed): id, title, level, -, state, -, exp, text, no condition, one reward (money). */
    private static void writeTask(DataOutputStream out, Quest q, boolean detailed) throws IOException {
        out.writeInt(q.id);
        out.writeUTF(q.name);
        out.writeInt(q.level);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(q.exp);
        out.writeUTF(q.text);
        out.writeInt(0); // no item or monster conditions: the task is handed in by talking
        out.writeInt(1 + q.props.length);
        out.writeInt(4); // money: its name, count, bonus (the same in both forms)
        out.writeUTF("\u91d1\u94b1");
        out.writeInt(q.money);
        out.writeInt(0);
        for (Item prop : q.props) { // a prop (type 1): its Card record in the detailed form, else its name; count, bonus
            out.writeInt(1);
            if (detailed) {
                prop.write(out);
            } else {
                out.writeUTF(prop.name);
            }
            out.writeInt(q.propCount);
            out.writeInt(0);
        }
        out.writeInt(0);
        out.writeInt(0);
    }
}
