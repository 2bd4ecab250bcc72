// Part of the stand-in game server (not the game's real server): the hero's own screens: status, bag, depot, skills, formations, effects, titles, reputation, horses.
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

final class HeroArea implements GameServer.Area {
    /** Role#3 equipment slots: body parts 0..7, then 9 (护腿) and 10 (肩膀). */
    static final int BAG_CAPACITY = 40, PUNCH = 301;
    static final String[] FORMATIONS = {"锋矢阵", "鹤翼阵"};
    static final String[] TITLES = {"新手", "勇者", "侠客"};
    /** The titles' colours, RGB as the client draws them. */
    static final int[] TITLE_COLOURS = {0xffffff, 0x00ff00, 0x33ccff};

    /** One horse (or egg) in the stable, written in the layout Horse.java reads. */
    static final class Horse {
        int id, type, age, gender = 5, grade = 1, gradeExp, experience = 100, hunger = 50, intimacy, speed = 5, days;
        String name, quality = "普通";
        int[] attributes = {10, 10, 10, 10, 10, 10, 10, 10, 10};

        Horse(int id, String name, int type, int days) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.days = days;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            for (int value : new int[] {type, age, gender, grade, gradeExp, 100, experience, 0, days > 0 ? 1 : 0,
                    0, hunger, intimacy, 0, speed, days > 0 ? 1 : 0, 0, 0}) {
                out.writeInt(value); // type .. bound: coat = the time limit id, timeLimit, isNew, bound
            }
            out.writeUTF(quality);
            out.writeUTF(type == 0 ? "蛋" : "马");
            out.writeInt(attributes.length);
            for (int value : attributes) {
                out.writeInt(value);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(0); // no mount card, no horse gear
            }
        }
    }

    /** What the hero's screens keep for one hero. */
    static final class State {
        final Item[] worn = new Item[10];
        int depotSlots = 20, formation = -1, riding = -1, horseSlots = 2;
        boolean helmetHidden;
        String depotPassword = "", title = "";
        final List<Item> depot = new ArrayList<>();
        final List<Integer> formations = new ArrayList<>(List.of(1, 2));
        final List<Integer> effects = new ArrayList<>(List.of(0, 1));
        final List<String> titles = new ArrayList<>(List.of(TITLES));
        final List<String> favourite = new ArrayList<>(List.of(TITLES[0]));
        final Horse[] horses = new Horse[4];
    }

    private static final Map<Hero, State> STATES = new HashMap<>();
    private final GameServer server;

    HeroArea(GameServer server) {
        this.server = server;
    }

    /** The hero's state; a new hero is seeded with a few of each thing his screens show. */
    static synchronized State state(Hero hero) {
        State s = STATES.get(hero);
        if (s == null) {
            s = new State();
            STATES.put(hero, s);
            Item helmet = new Item(101, Item.EQUIPMENT, "布帽", "一顶布帽");
            helmet.part = 0;
            helmet.defense = 3;
            Item armour = new Item(102, Item.EQUIPMENT, "布衣", "一件布衣");
            armour.part = 2;
            armour.defense = 5;
            armour.sockets = new int[0];
            Item gem = new Item(103, Item.EQUIPMENT, "红宝石", "镶嵌后攻击+2");
            gem.gem = true;
            gem.attack = 2;
            Item potion = new Item(201, Item.PROP, "金创药", "恢复50点生命");
            potion.count = 5;
            potion.usable = true;
            potion.hp = 50;
            Item punch = new Item(PUNCH, Item.PROP, "开孔器", "给装备开一个镶嵌孔");
            Item lamp = new Item(202, Item.PROP, "限时灯笼", "限时道具");
            lamp.timeLimit = 7;
            lamp.days = 7;
            Item food = new Item(203, Item.PROP, "草料", "骑宠的食物");
            food.count = 5;
            food.tag = "showHorse";
            Item book = new Item(401, Item.BOOK, "烈火诀", "学会技能烈火");
            book.mp = 10;
            Item skill = new Item(402, Item.BOOK, "疾风", "攻击一个敌人");
            skill.mp = 5;
            skill.target = 1;
            hero.bag.addAll(List.of(helmet, armour, gem, potion, punch, lamp, food, book));
            hero.skills.add(skill);
            s.depot.add(new Item(204, Item.PROP, "回城符", "回到城里"));
            s.horses[0] = new Horse(601, "骑宠蛋", 0, 0);
            s.horses[1] = new Horse(602, "小白马", 1, 30);
        }
        return s;
    }

    /** Role#1 and Role#2: level, experience, life and energy, attributes 6..18, the bag's capacity. */
    static void writeStats(DataOutputStream out, Hero hero) throws IOException {
        State s = state(hero);
        int attack = 0, defense = 0;
        for (Item item : s.worn) {
            if (item != null) {
                attack += item.attack;
                defense += item.defense;
            }
        }
        out.writeInt(100); // kind: experience to the next level (the status bars divide by it)
        for (int value : new int[] {hero.level, hero.exp, hero.hp, hero.mp, 100, 50}) {
            out.writeInt(value);
        }
        int[] a = hero.attributes;
        for (int value : new int[] {a[0] + attack, a[1] + attack, a[2] + defense, a[3], a[4], a[5], a[6], a[7],
                a[8], a[9], a[10], a[11], a[12]}) {
            out.writeInt(value); // attributes 6..18 (11..13 are x100 %)
        }
        out.writeInt(BAG_CAPACITY); // reserve: the bag's capacity
    }

    /** Role#3: the 10 worn slots, then the 2 card slots (empty). */
    static void writeWorn(DataOutputStream out, Hero hero) throws IOException {
        for (Item item : state(hero).worn) {
            if (item == null) {
                out.writeInt(0);
            } else {
                item.write(out);
                out.writeInt(0); // tier
            }
        }
        out.writeInt(0);
        out.writeInt(0);
    }

    /** Role#6: the stable's slots, one entry a slot (-1 = empty). */
    static void writeHorses(DataOutputStream out, Hero hero) throws IOException {
        State s = state(hero);
        out.writeInt(s.horseSlots);
        out.writeInt(s.horseSlots); // one entry an open slot (the stable offers the next one past them)
        for (int i = 0; i < s.horseSlots; i++) {
            Horse horse = s.horses[i];
            if (horse == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(horse.id);
                horse.write(out);
            }
        }
    }

    static int slotOf(int part) {
        return part <= 7 ? part : part - 1;
    }

    static Item find(List<Item> items, int kind, int id, int timeLimit) {
        for (Item item : items) {
            if (item.kind == kind && item.id == id && item.timeLimit == timeLimit) {
                return item;
            }
        }
        return null;
    }

    static Item findByName(List<Item> items, int kind, String name) {
        for (Item item : items) {
            if (item.kind == kind && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** Takes amount of an item out of a list; the stack goes when it is empty. */
    static void take(List<Item> items, Item item, int amount) {
        item.count -= amount;
        if (item.count <= 0) {
            items.remove(item);
        }
    }

    /** Puts amount of an item into a list, onto a stack of the same item where there is one. */
    static void put(List<Item> items, Item item, int amount) {
        Item same = find(items, item.kind, item.id, item.timeLimit);
        if (same != null && same.bound == item.bound) {
            same.count += amount;
        } else {
            items.add(item.copy(amount));
        }
    }

    /** Takes the horse of that id out of the hero's stable (a mailed horse): null when he has no such horse or rides it. */
    static synchronized Horse takeHorse(Hero hero, int id) {
        State s = state(hero);
        for (int i = 0; i < s.horses.length; i++) {
            if (s.horses[i] != null && s.horses[i].id == id && s.riding != id) {
                Horse horse = s.horses[i];
                s.horses[i] = null;
                return horse;
            }
        }
        return null;
    }

    /** Puts a horse into the first free open slot of the hero's stable: false when it is full. */
    static synchronized boolean stableHorse(Hero hero, Horse horse) {
        State s = state(hero);
        for (int i = 0; i < s.horseSlots; i++) {
            if (s.horses[i] == null) {
                s.horses[i] = horse;
                return true;
            }
        }
        return false;
    }

    Horse horse(State s, int id) {
        for (Horse horse : s.horses) {
            if (horse != null && horse.id == id) {
                return horse;
            }
        }
        return null;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Hero hero = session.account.hero;
        State s = state(hero);
        switch (key) {
            case "2/6": { // add points: the new 力敏体内
                int[] wanted = new int[4];
                int added = 0;
                for (int i = 0; i < 4; i++) {
                    wanted[i] = in.readInt();
                    added += wanted[i] - hero.attributes[8 + i];
                }
                if (added > hero.attributes[12]) {
                    return GameServer.failure(request, session, "没有足够的点数可分配");
                }
                System.arraycopy(wanted, 0, hero.attributes, 8, 4);
                hero.attributes[12] -= added;
                return GameServer.reply(request, 0, session, out -> writeStats(out, hero));
            }
            case "2/5": { // look at another hero
                int id = in.readInt();
                for (Session other : server.sessions.values()) {
                    Hero h = other.account.hero;
                    if (other.entered && h.id == id) {
                        return GameServer.reply(request, 0, session, out -> {
                            GameServer.writeRole0(out, h);
                            writeStats(out, h);
                            writeWorn(out, h);
                        });
                    }
                }
                return GameServer.failure(request, session, "对方不在线");
            }
            case "4/3": { // equip: bound, id, part, time limit
                in.readInt();
                int id = in.readInt(), part = in.readInt();
                Item item = find(hero.bag, Item.EQUIPMENT, id, in.readInt());
                if (item == null || item.part < 0 || item.gem) {
                    return GameServer.failure(request, session, "这件装备不能穿戴");
                }
                if (s.worn[slotOf(part)] != null) {
                    return GameServer.failure(request, session, "请先卸下这个部位的装备");
                }
                take(hero.bag, item, 1);
                s.worn[slotOf(part)] = item.copy(1);
                s.worn[slotOf(part)].bound = true;
                return GameServer.reply(request, 0, session, out -> writeStats(out, hero));
            }
            case "4/4": { // take off: id, part, time limit
                int id = in.readInt(), part = in.readInt(), timeLimit = in.readInt();
                Item item = s.worn[slotOf(part)];
                if (item == null || item.id != id) {
                    return GameServer.failure(request, session, "这个部位没有装备");
                }
                if (hero.bag.size() >= BAG_CAPACITY) {
                    return GameServer.failure(request, session, "背包已满");
                }
                s.worn[slotOf(part)] = null;
                put(hero.bag, item, 1);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(id);
                    out.writeInt(part);
                    out.writeInt(timeLimit);
                    writeStats(out, hero);
                });
            }
            case "4/16": { // where a part's gear comes from: title, text, card text, action
                int part = in.readInt();
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(1);
                    out.writeUTF("商店");
                    out.writeUTF((part == 0 ? "帽子" : "装备") + "可以在城里的商人处买到");
                    out.writeUTF("");
                    out.writeUTF("");
                });
            }
            case "2/40": { // -13: hide (1) or show (0) the helmet
                in.mark(8);
                if (in.readInt() != -13) {
                    in.reset(); // another setting: not this area's
                    return null;
                }
                s.helmetHidden = in.readInt() == 1;
                // the reply sets the flag; the phone redraws the hero from a 28/-4 (as after a ride)
                GameServer.push(session, 28, -4, out -> {
                    writeStats(out, hero);
                    out.writeInt(s.riding);
                });
                return GameServer.reply(request, 0, session, out -> GameServer.writeRole0(out, hero));
            }
            case "5/3": { // use a prop: name, 1, time limit
                Item item = findByName(hero.bag, Item.PROP, in.readUTF());
                if (item == null || !item.usable) {
                    return GameServer.failure(request, session, "这个道具不能使用");
                }
                take(hero.bag, item, 1);
                hero.hp = Math.min(100, hero.hp + item.hp);
                return GameServer.reply(request, 0, session, out -> {
                    item.write(out);
                    out.writeInt(1);
                    out.writeInt(item.timeLimit);
                    writeStats(out, hero);
                });
            }
            case "5/2": // discard a prop or a book: name, amount, time limit
            case "6/2": {
                String name = in.readUTF();
                int amount = in.readInt();
                Item item = findByName(hero.bag, key.equals("5/2") ? Item.PROP : Item.BOOK, name);
                if (item == null || amount <= 0 || amount > item.count) {
                    return GameServer.failure(request, session, "物品数量不对");
                }
                take(hero.bag, item, amount);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(name);
                    out.writeInt(amount);
                    out.writeInt(item.timeLimit);
                });
            }
            case "4/14": { // discard equipment: bound, id, amount, time limit
                int bound = in.readInt(), id = in.readInt(), amount = in.readInt(), timeLimit = in.readInt();
                Item item = find(hero.bag, Item.EQUIPMENT, id, timeLimit);
                if (item == null || amount <= 0 || amount > item.count) {
                    return GameServer.failure(request, session, "物品数量不对");
                }
                take(hero.bag, item, amount);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(bound);
                    out.writeInt(id);
                    out.writeInt(amount);
                    out.writeInt(timeLimit);
                });
            }
            case "6/3": { // learn a skill book: the skill id
                Item book = find(hero.bag, Item.BOOK, in.readInt(), 0);
                if (book == null) {
                    return GameServer.failure(request, session, "没有这本技能书");
                }
                for (Item skill : hero.skills) {
                    if (skill.id == book.id) {
                        return GameServer.failure(request, session, "您已学了这个技能");
                    }
                }
                take(hero.bag, book, 1);
                hero.skills.add(book.copy(1));
                return GameServer.reply(request, 0, session, book::write);
            }
            case "6/4": { // use a skill: id, target
                int id = in.readInt();
                for (Item skill : hero.skills) {
                    if (skill.id == id) {
                        if (hero.mp < skill.mp) {
                            return GameServer.failure(request, session, "内力不足");
                        }
                        hero.mp -= skill.mp;
                        return GameServer.reply(request, 0, session, out -> writeStats(out, hero));
                    }
                }
                return GameServer.failure(request, session, "您没有这个技能");
            }
            case "6/6": { // forget a skill
                int id = in.readInt();
                return hero.skills.removeIf(skill -> skill.id == id) ? GameServer.reply(request, 0, session, out -> { })
                        : GameServer.failure(request, session, "您没有这个技能");
            }
            case "4/12": { // open a socket: bound, id, time limit; takes a 开孔器
                in.readInt();
                Item item = find(hero.bag, Item.EQUIPMENT, in.readInt(), in.readInt());
                Item punch = find(hero.bag, Item.PROP, PUNCH, 0);
                if (item == null || item.gem) {
                    return GameServer.failure(request, session, "这件装备不能开孔");
                }
                if (punch == null) {
                    return GameServer.failure(request, session, "您没有开孔器");
                }
                take(hero.bag, punch, 1);
                int[] sockets = item.sockets == null ? new int[0] : item.sockets;
                item.sockets = java.util.Arrays.copyOf(sockets, sockets.length + 1);
                item.sockets[sockets.length] = -1;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(PUNCH);
                    out.writeInt(0);
                    item.write(out);
                    out.writeInt(item.timeLimit);
                });
            }
            case "4/11": { // inlay: gem bound, gem id, bound, id, socket, time limit
                in.readInt();
                Item gem = find(hero.bag, Item.EQUIPMENT, in.readInt(), 0);
                in.readInt();
                int id = in.readInt(), socket = in.readInt();
                Item item = find(hero.bag, Item.EQUIPMENT, id, in.readInt());
                if (gem == null || !gem.gem || item == null || item.sockets == null || socket < 0
                        || socket >= item.sockets.length) {
                    return GameServer.failure(request, session, "这件装备不能镶嵌");
                }
                take(hero.bag, gem, 1);
                take(hero.bag, item, 1);
                Item inlaid = item.copy(1);
                inlaid.sockets = item.sockets.clone();
                inlaid.sockets[socket] = gem.id;
                inlaid.attack += gem.attack;
                hero.bag.add(inlaid);
                return GameServer.reply(request, 0, session, out -> {
                    inlaid.write(out);
                    out.writeInt(inlaid.bound ? 1 : 0);
                    out.writeInt(inlaid.timeLimit);
                });
            }
            case "2/52": { // time info: kind (0 equipment, 1 prop, 8 horse), id, time limit
                int kind = in.readInt(), id = in.readInt(), timeLimit = in.readInt();
                int days = -1;
                if (kind == 8) {
                    days = horse(s, id) == null ? -1 : horse(s, id).days;
                } else {
                    Item item = find(hero.bag, kind == 0 ? Item.EQUIPMENT : Item.PROP, id, timeLimit);
                    days = item == null ? -1 : item.days;
                }
                if (days < 0) {
                    return GameServer.failure(request, session, "没有这个物品");
                }
                String text = days > 0 ? "剩余时间: " + days + "天" : "不限时";
                return GameServer.reply(request, 0, session, out -> out.writeUTF(text));
            }
            case "2/53": { // renew: kind, id, bound, time limit, 0 (yes) | 1 (no); 7 days for 100 money
                int kind = in.readInt(), id = in.readInt();
                in.readInt();
                int timeLimit = in.readInt();
                if (in.readInt() == 1) { // the right key: not now
                    return GameServer.reply(request, 0, session, out -> out.writeUTF(""));
                }
                Item item = kind == 8 ? null : find(hero.bag, kind == 0 ? Item.EQUIPMENT : Item.PROP, id, timeLimit);
                Horse horse = kind == 8 ? horse(s, id) : null;
                if (item == null && horse == null) {
                    return GameServer.failure(request, session, "没有这个物品");
                }
                if (hero.money < 100) {
                    return GameServer.failure(request, session, "金钱不足, 续费需要100金钱");
                }
                GameServer.money(session, hero, -100);
                int days = item != null ? (item.days += 7) : (horse.days += 7);
                return GameServer.reply(request, 0, session, out -> out.writeUTF("续费成功, 剩余时间: " + days + "天"));
            }
            case "31/6": { // into the depot: id, kind, amount, bound, time limit
                int id = in.readInt(), kind = in.readInt(), amount = in.readInt();
                in.readInt();
                Item item = find(hero.bag, kind, id, in.readInt());
                if (item == null || amount <= 0 || amount > item.count) {
                    return GameServer.failure(request, session, "物品数量不对");
                }
                if (s.depot.size() >= s.depotSlots && find(s.depot, kind, id, item.timeLimit) == null) {
                    return GameServer.failure(request, session, "仓库已满");
                }
                take(hero.bag, item, amount);
                put(s.depot, item, amount);
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "31/7": { // out of the depot: id, -, amount, bound, time limit
                int id = in.readInt();
                in.readInt();
                int amount = in.readInt();
                in.readInt();
                int timeLimit = in.readInt();
                for (Item item : s.depot) {
                    if (item.id == id && item.timeLimit == timeLimit && amount > 0 && amount <= item.count) {
                        if (hero.bag.size() >= BAG_CAPACITY) {
                            return GameServer.failure(request, session, "背包已满");
                        }
                        take(s.depot, item, amount);
                        put(hero.bag, item, amount);
                        return GameServer.reply(request, 0, session, out -> { });
                    }
                }
                return GameServer.failure(request, session, "仓库里没有这个物品");
            }
            case "31/2": { // open the depot: password
                if (!in.readUTF().equals(s.depotPassword)) {
                    return GameServer.failure(request, session, "仓库密码不对");
                }
                return GameServer.reply(request, 0, session, out -> {
                    Item.writeInventory(out, 0, s.depot);
                    out.writeInt(10); // slots an expansion adds
                    out.writeInt(100); // its gold bar cost
                });
            }
            case "31/3": { // expand the depot by 10 slots for 100 gold bars
                if (session.account.gold < 100) {
                    return GameServer.failure(request, session, "金条不足, 扩充仓库需要100金条");
                }
                session.account.gold -= 100;
                s.depotSlots += in.readInt();
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(s.depotSlots);
                    out.writeInt(100);
                    out.writeUTF("仓库扩充成功");
                });
            }
            case "31/4": // set the password: new, repeat
            case "31/5": { // change it: old, new, repeat
                if (key.equals("31/5") && !in.readUTF().equals(s.depotPassword)) {
                    return GameServer.failure(request, session, "原密码不对");
                }
                if (key.equals("31/4") && !s.depotPassword.isEmpty()) {
                    return GameServer.failure(request, session, "仓库已有密码, 请用修改密码");
                }
                String password = in.readUTF();
                if (!password.equals(in.readUTF())) {
                    return GameServer.failure(request, session, "两次输入的密码不一样");
                }
                s.depotPassword = password;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(password);
                    out.writeUTF("仓库密码已设置");
                });
            }
            case "29/3": // formations: id, title, limit type, icon, description, remaining time; the active one
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(s.formations.size());
                    for (int id : s.formations) {
                        out.writeInt(id);
                        out.writeUTF(FORMATIONS[id - 1]);
                        out.writeInt(0);
                        out.writeInt(id - 1);
                        out.writeUTF(FORMATIONS[id - 1] + ": 队伍中所有玩家攻击+" + (5 * id));
                        out.writeUTF("不限时");
                    }
                    out.writeInt(s.formation);
                    out.writeInt(s.formation == -1 ? 0 : 1);
                });
            case "29/2":
            case "29/5": {
                int id = in.readInt();
                if (id != -1 && !s.formations.contains(id)) {
                    return GameServer.failure(request, session, "没有这个阵法");
                }
                if (key.equals("29/5")) {
                    s.formations.remove((Integer) id);
                    s.formation = s.formation == id ? -1 : s.formation;
                    return GameServer.reply(request, 0, session, out -> out.writeInt(id));
                }
                s.formation = id;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(id);
                    out.writeInt(1);
                });
            }
            case "2/19": // effects: type (attribute index), modifier word, value, time left
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(s.effects.size());
                    for (int type : s.effects) {
                        out.writeInt(type == 0 ? 14 : 101);
                        out.writeInt(0);
                        out.writeUTF(type == 0 ? "5" : "20%");
                        out.writeLong(3600000L * (type + 1));
                    }
                });
            case "2/20": { // cancel an effect: its type
                int type = in.readInt();
                return s.effects.remove((Integer) (type == 14 ? 0 : type == 101 ? 1 : -1))
                        ? GameServer.reply(request, 0, session, out -> { })
                        : GameServer.failure(request, session, "没有这个效果");
            }
            case "30/1": // titles: name, colour, favourite
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(s.titles.size());
                    for (String title : s.titles) {
                        out.writeUTF(title);
                        out.writeInt(TITLE_COLOURS[s.titles.indexOf(title) % 3]);
                        out.writeInt(s.favourite.contains(title) ? 1 : 0);
                    }
                });
            case "30/2": { // use a title ("" = none)
                String title = in.readUTF();
                if (!title.isEmpty() && !s.titles.contains(title)) {
                    return GameServer.failure(request, session, "您没有这个称号");
                }
                s.title = title;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(title);
                    out.writeInt(title.isEmpty() ? 0xffff00 : TITLE_COLOURS[s.titles.indexOf(title) % 3]);
                    writeStats(out, hero);
                });
            }
            case "30/3": { // to or from the favourites
                String title = in.readUTF();
                int flag = in.readInt();
                s.favourite.remove(title);
                if (flag == 1 && s.titles.contains(title)) {
                    s.favourite.add(title);
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(title);
                    out.writeInt(flag);
                });
            }
            case "30/4": { // about a title
                String title = in.readUTF();
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF(title);
                    out.writeUTF(title + ": " + (s.titles.contains(title) ? "已获得" : "未获得"));
                });
            }
            case "2/57": // reputation: name, level text, current, max, colour
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(2);
                    for (String name : new String[] {"势力", "江湖"}) {
                        out.writeUTF(name);
                        out.writeUTF(hero.level < 10 ? "默默无闻" : "小有名气");
                        out.writeInt(10 * hero.level);
                        out.writeInt(100);
                        out.writeInt(0);
                    }
                });
            default:
                return horses(key, request, in, session, hero, s);
        }
    }

    /** The stable (module 28) and its slots (2/50). */
    private Cmd horses(String key, Cmd request, DataInputStream in, Session session, Hero hero, State s) throws IOException {
        if (key.equals("2/50")) { // open the next stable slot: 100 gold bars for the third, 200 for the fourth
            int cost = s.horseSlots == 2 ? 100 : 200;
            if (s.horseSlots >= 4 || session.account.gold < cost) {
                return GameServer.failure(request, session, "金条不足, 开放这一栏需要" + cost + "金条");
            }
            session.account.gold -= cost;
            s.horseSlots++;
            return GameServer.reply(request, 0, session, out -> { });
        }
        if (key.equals("28/9")) {
            return null; // a consignment post's mount (ShopArea)
        }
        if (!key.startsWith("28/") || key.equals("28/14")) {
            return key.equals("28/14") ? quality(request, in, session, s) : null;
        }
        int id = in.readInt();
        Horse horse = horse(s, id);
        if (key.equals("28/4")) { // ride: current, horse (-1 = rest)
            int next = in.readInt();
            if (next != -1 && (horse(s, next) == null || horse(s, next).type == 0)) {
                return GameServer.failure(request, session, "骑宠蛋不能骑乘");
            }
            s.riding = next;
            return GameServer.reply(request, 0, session, out -> {
                writeStats(out, hero);
                out.writeInt(next);
            });
        }
        if (horse == null) {
            return GameServer.failure(request, session, "没有这个骑宠");
        }
        switch (key) {
            case "28/1": { // op -4 sex, -1 hatch, -9 a mount card
                int op = in.readInt(), arg = in.readInt();
                if (op == -4) {
                    horse.gender = arg;
                } else if (op == -1) {
                    if (horse.hunger < 100) {
                        return GameServer.failure(request, session, "骑宠蛋还没有喂饱, 不能孵化");
                    }
                    horse.type = 1;
                    horse.name = "小马";
                }
                return horseReply(request, session, hero, horse);
            }
            case "28/3": { // feed: kind, item id, bound, time limit, amount
                int kind = in.readInt(), itemId = in.readInt();
                in.readInt();
                int timeLimit = in.readInt(), amount = in.readInt();
                Item food = find(hero.bag, kind, itemId, timeLimit);
                if (food == null || amount <= 0 || amount > food.count) {
                    return GameServer.failure(request, session, "没有这个食物");
                }
                take(hero.bag, food, amount);
                GameServer.pushLoss(session, food, amount);
                horse.hunger = Math.min(100, horse.hunger + 25 * amount);
                horse.experience += 10 * amount;
                return horseReply(request, session, hero, horse);
            }
            case "28/2": { // train an attribute: its index in the horse's attributes (0 = the attack, drawn as attributes[0]-attributes[1])
                int attr = in.readInt();
                if (horse.experience < 10) {
                    return GameServer.failure(request, session, "骑宠经验不足");
                }
                horse.experience -= 10;
                int[] raised = attr == 0 ? new int[] {0, 1} : new int[] {attr};
                for (int index : raised) {
                    horse.attributes[index]++;
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(10);
                    out.writeInt(raised.length);
                    for (int index : raised) {
                        out.writeInt(index);
                        out.writeInt(horse.attributes[index]);
                    }
                    writeStats(out, hero);
                });
            }
            case "28/8": // discard
                for (int i = 0; i < s.horses.length; i++) {
                    s.horses[i] = s.horses[i] == horse ? null : s.horses[i];
                }
                s.riding = s.riding == id ? -1 : s.riding;
                return GameServer.reply(request, 0, session, out -> out.writeInt(id));
            case "28/12": // evolve
                if (horse.type == 0 || horse.grade >= 5) {
                    return GameServer.failure(request, session, "这个骑宠不能进化");
                }
                horse.grade++;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(horse.id);
                    horse.write(out);
                });
            case "28/13": // quality: what it would cost; the player confirms with 28/14
                return GameServer.reply(request, 0, session, out -> out.writeUTF("提升" + horse.name + "的品质需要100金钱, 是否提升?"));
            default:
                return null;
        }
    }

    private Cmd quality(Cmd request, DataInputStream in, Session session, State s) throws IOException {
        Hero hero = session.account.hero;
        in.mark(0);
        String id = in.readUTF();
        if (!id.matches("-?\\d+")) {
            in.reset();
            return null; // a link card's (28,14): SystemArea's
        }
        Horse horse = horse(s, Integer.parseInt(id));
        if (horse == null || hero.money < 100) {
            return GameServer.failure(request, session, horse == null ? "没有这个骑宠" : "金钱不足");
        }
        GameServer.money(session, hero, -100);
        horse.quality = "优秀";
        return GameServer.reply(request, 0, session, out -> {
            out.writeInt(horse.id);
            out.writeInt(horse.id);
            horse.write(out);
        });
    }

    /** 28/1, 28/3: the horse's id, its record, Role#1, Role#2. */
    private static Cmd horseReply(Cmd request, Session session, Hero hero, Horse horse) throws IOException {
        return GameServer.reply(request, 0, session, out -> {
            out.writeInt(horse.id);
            horse.write(out);
            writeStats(out, hero);
        });
    }
}
