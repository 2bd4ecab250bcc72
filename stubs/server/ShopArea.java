// Part of the stand-in game server (not the game's real server): the NPC services: shops, skill shop, soul swap, recovery, consignment, refine, marriage, guild NPC, trade.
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

final class ShopArea implements GameServer.Area {
    /**
     * The NPC of each service on the starting map: name, kind, tile (a row along the top and two on the right, every other
     * tile, clear of the map world's NPCs, markers and the guard's walk).
     */
    static final String[] NPC_NAMES = {"Shopkeeper", "Skill master", "Soul trader", "Broker", "Smith", "Healer", "Guild clerk",
            "Guild steward", "Matchmaker"};
    /** The kind in bits 4-7 of the sprite bits; the guild NPCs' menu (4 create, 5 queries) in bits 10-15. */
    static final int[] NPC_KINDS = {2, 3, 4, 5, 6, 8, 9 | 4 << 6, 9 | 5 << 6, 11};
    static final int[][] NPC_TILES = {{1, 2}, {3, 2}, {5, 2}, {9, 2}, {11, 2}, {7, 2}, {13, 2}, {17, 8}, {17, 12}};
    static final String[] JOBS = {"狂战士", "武士", "神射手", "道士"};
    static final int SHOP_ID = 1, RECOVER_FEE = 10, POST_FEE = 10;
    static final String STONE = "精炼石", UPGRADE_STONE = "元素升级石", PROTECT_STONE = "保护石";
    static final int ELEMENT_FEE = 10, BREAK_FEE = 20, MOUNT = 8;

    /** One consignment post: the item (its count is what is left), the unit price, the seller. */
    static final class Post {
        int id, price, currency;
        Item item;
        /** A posted mount (its item the horse's id and name, kind 8), out of the seller's stable. */
        HeroArea.Horse horse;
        Hero seller;
        String sellerName;
        long start = System.currentTimeMillis();
    }

    private final GameServer server;
    /** What each NPC sells, by the name the client asks with (the skill master's with the job). */
    private final Map<String, List<Item>> goods = new HashMap<>();
    /** What each hero sold here, to be bought back. */
    private final Map<Hero, List<Item>> sold = new HashMap<>();
    /** The return point a hero set at the healer: map, x, y. */
    final Map<Hero, Object[]> bindPoints = new HashMap<>();
    /** Each hero's purchases at the shop: name, time, item, count (the guild steward's query). */
    private final Map<Hero, List<String[]>> purchases = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private int nextPost = 1;

    ShopArea(GameServer server) {
        this.server = server;
        for (int i = 0; i < NPC_NAMES.length; i++) {
            server.npcs.add(new GameServer.MapNpc(GameServer.MAP_NAME, NPC_NAMES[i], "", NPC_KINDS[i], NPC_TILES[i][0], NPC_TILES[i][1]));
        }
        Item sword = item(1101, Item.EQUIPMENT, "木剑", "一把木剑", 50);
        sword.part = 1;
        sword.attack = 5;
        Item potion = item(1103, Item.PROP, "金创药", "恢复50点生命", 10);
        potion.usable = true;
        potion.hp = 50;
        goods.put(NPC_NAMES[0], List.of(sword, item(1102, Item.PROP, STONE, "精炼装备用", 20), potion,
                item(1104, Item.PROP, "将军令", "创建帮派用", 200), item(1105, Item.PROP, "红宝石戒指", "结婚戒指", 100),
                item(1106, Item.PROP, "捧花", "一朵捧花", 5), item(1107, Item.PROP, UPGRADE_STONE, "元素升级用", 30)));
        for (int j = 0; j < JOBS.length; j++) {
            goods.put(NPC_NAMES[1] + JOBS[j], List.of(item(1201 + j, Item.BOOK, JOBS[j] + "秘籍", "学会技能" + JOBS[j] + "秘籍", 100)));
        }
        Item soulArmour = item(1301, Item.PROP, "魂甲", "用魂魄换取的护甲", 0);
        soulArmour.level = 30; // the soul points it costs
        goods.put(NPC_NAMES[2], List.of(soulArmour));
        Post post = new Post();
        post.id = nextPost++;
        post.item = potion.copy(5);
        post.price = 8;
        post.sellerName = "Old merchant";
        posts.add(post);
    }

    static Item item(int id, int kind, String name, String description, int price) {
        Item item = new Item(id, kind, name, description);
        item.price = price;
        item.part = kind == Item.PROP ? 1 : -1; // a prop sold for money: card type 1 (the buy screen shows type 4's defense in gold bars)
        return item;
    }

    /** The horse of that id in the hero's stable, null when it is not there. */
    static HeroArea.Horse stableHorse(Hero hero, int id) {
        for (HeroArea.Horse horse : HeroArea.state(hero).horses) {
            if (horse != null && horse.id == id) {
                return horse;
            }
        }
        return null;
    }

    /** The hero's item of that id and kind, null when he has none. */
    static Item find(Hero hero, int id, int kind) {
        for (Item item : hero.bag) {
            if (item.id == id && item.kind == kind) {
                return item;
            }
        }
        return null;
    }

    static Item findNamed(Hero hero, String name) {
        for (Item item : hero.bag) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** Takes count of the item out of the hero's bag. */
    static void take(Hero hero, Item item, int count) {
        item.count -= count;
        if (item.count <= 0) {
            hero.bag.remove(item);
        }
    }

    /** Puts count of the item into the hero's bag, on the stack of the same item if he has one. */
    static void give(Hero hero, Item item, int count) {
        Item own = find(hero, item.id, item.kind);
        if (own != null && own.bound == item.bound) {
            own.count += count;
        } else {
            hero.bag.add(item.copy(count));
        }
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Hero hero = session.account.hero;
        switch (key) {
            case "8/2": { // an NPC's goods: its name (the skill master's with the job)
                List<Item> list = goods.getOrDefault(in.readUTF(), List.of());
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(SHOP_ID);
                    Item.writeInventory(out, 0, list); // the NPC's goods carry no money
                });
            }
            case "10/1": { // buy: shop id (-1 buy back), kind, bound, item id, amount, time limit
                if (request.payload.length != 24) {
                    return null; // the mall's form (5 ints)
                }
                int shop = in.readInt(), kind = in.readInt(), bound = in.readInt(), id = in.readInt(), amount = in.readInt();
                Item offered = null;
                for (Item item : shop == -1 ? sold.getOrDefault(hero, List.of()) : allGoods()) {
                    if (item.id == id && item.kind == kind) {
                        offered = item;
                    }
                }
                if (offered == null || amount <= 0 || shop == -1 && offered.count < amount) {
                    return GameServer.failure(request, session, "That is not for sale here");
                }
                int price = offered.price;
                if (hero.money < price * amount) {
                    return GameServer.failure(request, session, "Not enough money: " + price * amount + " needed");
                }
                hero.money -= price * amount;
                if (shop == -1) {
                    offered.count -= amount;
                    sold.get(hero).removeIf(item -> item.count <= 0);
                }
                Item bought = offered.copy(amount);
                bought.bound = bound == 1;
                give(hero, bought, amount);
                purchases.computeIfAbsent(hero, h -> new ArrayList<>()).add(new String[] {hero.name,
                        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()), bought.name, "" + amount});
                return GameServer.reply(request, 0, session, out -> {
                    if (kind != Item.BOOK) {
                        out.writeInt(0); // paid with money
                        out.writeInt(0);
                        out.writeInt(bought.timeLimit);
                    }
                });
            }
            case "10/2": { // sell: NPC, kind, bound, item id, amount, time limit
                in.readUTF();
                int kind = in.readInt();
                in.readInt();
                Item item = find(hero, in.readInt(), kind);
                int amount = in.readInt();
                if (item == null || amount <= 0 || item.count < amount || item.bound) {
                    return GameServer.failure(request, session, "You cannot sell that");
                }
                int price = item.price / 4; // what the phone shows: a quarter of the value
                take(hero, item, amount);
                hero.money += price * amount;
                sold.computeIfAbsent(hero, h -> new ArrayList<>()).add(item.copy(amount));
                return GameServer.reply(request, 0, session, out -> out.writeInt(price));
            }
            case "8/3": { // the hero's skills the skill master can raise
                in.readUTF();
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(hero.skills.size());
                    for (Item skill : hero.skills) {
                        writeUpgrade(out, skill);
                    }
                });
            }
            case "8/4": { // raise a skill: NPC, skill id, its level
                in.readUTF();
                int id = in.readInt();
                Item skill = null;
                for (Item s : hero.skills) {
                    skill = s.id == id ? s : skill;
                }
                if (skill == null || hero.money < upgradeFee(skill)) {
                    return GameServer.failure(request, session, skill == null ? "You have not learned that skill" : "Not enough money");
                }
                int fee = upgradeFee(skill);
                hero.money -= fee;
                skill.level++;
                return GameServer.reply(request, 0, session, out -> out.writeInt(fee));
            }
            case "15/3": { // soul swap: NPC, item id, the soul points it costs
                List<Item> list = goods.getOrDefault(in.readUTF(), List.of());
                int id = in.readInt();
                Item offered = null;
                for (Item item : list) {
                    offered = item.id == id ? item : offered;
                }
                int points = hero.souls;
                if (offered == null || points < offered.level) {
                    return GameServer.failure(request, session, offered == null ? "Not offered here" : "Not enough soul points");
                }
                hero.souls -= offered.level;
                Item armour = new Item(offered.id, Item.EQUIPMENT, offered.name, offered.description);
                armour.part = 2;
                armour.defense = 10;
                armour.bound = true;
                give(hero, armour, 1);
                return GameServer.reply(request, 0, session, out -> {
                    armour.write(out);
                    out.writeInt(1);
                });
            }
            case "8/5": { // recover life and energy at the healer
                if (hero.money < RECOVER_FEE) {
                    return GameServer.failure(request, session, "Not enough money");
                }
                hero.money -= RECOVER_FEE;
                hero.hp = 100; // full, as the phone sets them (the most life and energy: HeroArea.writeStats)
                hero.mp = 50;
                return GameServer.reply(request, 0, session, out -> out.writeInt(RECOVER_FEE));
            }
            case "8/6": { // the return point: NPC, map, x, y
                in.readUTF();
                bindPoints.put(hero, new Object[] {in.readUTF(), in.readInt(), in.readInt()});
                return GameServer.reply(request, 0, session, out -> { });
            }
            default:
                return handleMore(key, request, in, session, hero);
        }
    }

    private List<Item> allGoods() {
        List<Item> all = new ArrayList<>();
        goods.values().forEach(all::addAll);
        return all;
    }

    static int upgradeFee(Item skill) {
        return 50 * skill.level;
    }

    /** A learned skill as the client's Skill record of type 2: its level as power, the fee as price. */
    static void writeUpgrade(DataOutputStream out, Item skill) throws IOException {
        out.writeInt(skill.id);
        out.writeUTF(skill.name);
        out.writeUTF(skill.description);
        out.writeInt(0);
        for (int value : new int[] {skill.level, 15, 15, skill.mp, 1, 0}) {
            out.writeInt(value);
        }
        out.writeInt(2);
        out.writeUTF("");
        for (int value : new int[] {skill.level, 0, 0, 1, upgradeFee(skill)}) {
            out.writeInt(value); // power (level), damage, energy, required level, price
        }
        out.writeInt(1);
        out.writeInt(0);
    }

    private Cmd handleMore(String key, Cmd request, DataInputStream in, Session session, Hero hero) throws IOException {
        switch (key) {
            case "16/1": { // post: NPC, currency, n x (item id, kind, amount, unit price, time limit)
                in.readUTF();
                int currency = in.readInt(), n = in.readInt();
                List<Post> added = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int id = in.readInt(), kind = in.readInt(), amount = in.readInt(), price = in.readInt();
                    in.readInt();
                    HeroArea.Horse horse = kind == MOUNT ? stableHorse(hero, id) : null;
                    Item item = kind == MOUNT ? horse == null || HeroArea.state(hero).riding == id ? null : new Item(id, MOUNT, horse.name, "")
                            : find(hero, id, kind);
                    if (item == null || amount <= 0 || item.count < amount || item.bound || price <= 0) {
                        return GameServer.failure(request, session, "That cannot be posted");
                    }
                    Post post = new Post();
                    post.item = item.copy(amount);
                    post.horse = horse;
                    post.price = price;
                    post.currency = currency;
                    post.seller = hero;
                    post.sellerName = hero.name;
                    added.add(post);
                }
                int fee = POST_FEE * n;
                if (hero.money < fee) {
                    return GameServer.failure(request, session, "Not enough money for the fee of " + fee);
                }
                hero.money -= fee;
                for (Post post : added) {
                    if (post.horse != null) {
                        List<HeroArea.Horse> stable = java.util.Arrays.asList(HeroArea.state(hero).horses);
                        stable.set(stable.indexOf(post.horse), null);
                    } else {
                        take(hero, find(hero, post.item.id, post.item.kind), post.item.count);
                    }
                    post.id = nextPost++;
                    posts.add(post);
                }
                return GameServer.reply(request, 0, session, out -> out.writeInt(fee));
            }
            case "16/2": // the posts: NPC, kind, quality, levels, keyword, page size, page
            case "16/4": { // my posts
                List<Post> list = new ArrayList<>();
                int size = 5, page = 1;
                String keyword = "";
                if (key.equals("16/2")) {
                    in.readUTF();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    keyword = in.readUTF();
                    size = Math.max(1, in.readInt());
                    page = Math.max(1, in.readInt());
                }
                for (Post post : posts) {
                    if (key.equals("16/2") ? post.item.name.contains(keyword) : post.seller == hero) {
                        list.add(post);
                    }
                }
                int pages = (list.size() + size - 1) / size, first = (page - 1) * size;
                List<Post> shown = list.subList(Math.min(first, list.size()), Math.min(first + size, list.size()));
                int current = page;
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(current - 1);
                    out.writeInt(pages);
                    out.writeInt(shown.size());
                    for (Post post : shown) {
                        out.writeInt(post.id);
                        out.writeInt(post.item.kind);
                        out.writeInt(post.item.id);
                        out.writeUTF(post.item.name);
                        out.writeInt(post.item.count);
                        out.writeInt(post.price);
                        out.writeInt(post.currency);
                    }
                });
            }
            case "16/3": // buy: NPC, post id, amount
            case "16/5": // withdraw my post: NPC, post id
            case "16/6": { // about a post: NPC, post id
                in.readUTF();
                int id = in.readInt();
                Post post = null;
                for (Post p : posts) {
                    post = p.id == id ? p : post;
                }
                if (post == null || key.equals("16/5") && post.seller != hero) {
                    return GameServer.failure(request, session, "That post is gone");
                }
                Post found = post;
                if (key.equals("16/6")) {
                    return GameServer.reply(request, 0, session, out -> {
                        out.writeUTF(found.item.name);
                        out.writeInt(found.item.count);
                        out.writeInt(found.price);
                        out.writeLong(found.start);
                        out.writeLong(found.start + 7 * 24 * 3600 * 1000L);
                        out.writeUTF(found.sellerName);
                    });
                }
                int amount = key.equals("16/5") ? post.item.count : in.readInt();
                HeroArea.Horse[] stable = HeroArea.state(hero).horses;
                int free = 0;
                while (post.horse != null && free < HeroArea.state(hero).horseSlots && stable[free] != null) {
                    free++;
                }
                if (post.horse != null && free == HeroArea.state(hero).horseSlots) {
                    return GameServer.failure(request, session, "No free place in the stable");
                }
                if (key.equals("16/3")) {
                    int cost = post.price * amount;
                    int have = post.currency == 1 ? session.account.gold : hero.money;
                    if (amount <= 0 || amount > post.item.count || post.seller == hero || have < cost) {
                        return GameServer.failure(request, session, post.seller == hero ? "That is your own post"
                                : have < cost ? "Not enough " + (post.currency == 1 ? "gold bars" : "money") : "Not that many");
                    }
                    if (post.currency == 1) {
                        session.account.gold -= cost;
                    } else {
                        hero.money -= cost;
                    }
                    if (post.seller != null) {
                        GameServer.money(server.sessionOf(post.seller.name), post.seller, post.currency == 1 ? 0 : cost);
                    }
                }
                post.item.count -= amount;
                if (post.item.count <= 0) {
                    posts.remove(post);
                }
                if (post.horse != null) {
                    stable[free] = post.horse;
                    return GameServer.reply(request, 0, session, out -> {
                        out.writeInt(found.horse.id);
                        found.horse.write(out);
                    });
                }
                give(hero, post.item, amount);
                return GameServer.reply(request, 0, session, out -> found.item.write(out));
            }
            case "28/9": { // a posted mount's record: its id
                int id = in.readInt();
                for (Post post : posts) {
                    if (post.horse != null && post.horse.id == id) {
                        return GameServer.reply(request, 0, session, out -> {
                            out.writeInt(id);
                            post.horse.write(out);
                        });
                    }
                }
                return null;
            }
            case "4/5": // an item's details: id, time limit
            case "5/4":
            case "6/5": {
                int id = in.readInt(), kind = key.equals("4/5") ? Item.EQUIPMENT : key.equals("5/4") ? Item.PROP : Item.BOOK;
                Item item = find(hero, id, kind);
                for (Post post : posts) {
                    item = post.item.id == id && post.item.kind == kind ? post.item : item;
                }
                if (item == null) {
                    return null;
                }
                Item found = item;
                return GameServer.reply(request, 0, session, out -> {
                    found.write(out);
                    if (kind != Item.BOOK) {
                        out.writeInt(found.timeLimit);
                    }
                });
            }
            case "17/28": { // refine: NPC, mode, equipment id, bound, stone id, charm ids
                in.readUTF();
                in.readInt();
                Item equipment = find(hero, in.readInt(), Item.EQUIPMENT);
                in.readInt();
                Item stone = find(hero, in.readInt(), Item.PROP);
                if (equipment == null || stone == null || !stone.name.equals(STONE)) {
                    return GameServer.failure(request, session, "Refining takes a piece of equipment and a " + STONE);
                }
                take(hero, stone, 1);
                for (int i = 0; i < 3; i++) {
                    Item charm = find(hero, in.readInt(), Item.PROP);
                    if (charm != null) {
                        take(hero, charm, 1);
                    }
                }
                hero.bag.remove(equipment);
                Item refined = new Item(equipment.id, Item.EQUIPMENT, refinedName(equipment.name), equipment.description);
                refined.part = equipment.part;
                refined.price = equipment.price;
                refined.attack = equipment.attack + 2;
                refined.defense = equipment.defense + 2;
                refined.bound = equipment.bound;
                hero.bag.add(refined);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(0);
                    refined.write(out);
                });
            }
            case "17/22": { // forge recipes: job, level, part
                int job = in.readInt(), level = in.readInt(), part = in.readInt();
                Item product = forged(job, level, part);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(1);
                    product.write(out);
                    out.writeInt(1);
                    out.writeUTF(STONE);
                    out.writeInt(2);
                });
            }
            case "17/23": { // forge: the product's id
                int id = in.readInt();
                Item stone = findNamed(hero, STONE);
                if (stone == null || stone.count < 2) {
                    return GameServer.failure(request, session, "Forging takes 2 " + STONE);
                }
                take(hero, stone, 2);
                Item product = forged(id / 10000, id / 100 % 100, id % 100);
                give(hero, product, 1);
                return GameServer.reply(request, 0, session, out -> product.write(out));
            }
            case "17/11": { // element upgrade: NPC, 1, element id, amount, bound, n, n x (stone id, amount)
                in.readUTF();
                in.readInt();
                Item element = find(hero, in.readInt(), Item.EQUIPMENT);
                int amount = in.readInt();
                in.readInt();
                Item protect = null, stone = null;
                for (int n = in.readInt(); n > 0; n--) {
                    Item used = find(hero, in.readInt(), Item.PROP);
                    in.readInt();
                    protect = used != null && used.name.equals(PROTECT_STONE) ? used : protect;
                    stone = used != null && used.name.equals(UPGRADE_STONE) ? used : stone;
                }
                int fee = ELEMENT_FEE * amount;
                if (element == null || !element.gem || element.count < amount || amount == 1 && stone == null || hero.money < fee) {
                    return GameServer.failure(request, session, hero.money < fee ? "The upgrade costs " + fee
                            : "Upgrading takes two elements, or one and an " + UPGRADE_STONE);
                }
                hero.money -= fee;
                if (amount == 1) { // one element and a stone: the stand-in's upgrade fails; a protection stone saves the element
                    if (protect != null) {
                        take(hero, protect, 1);
                    } else {
                        take(hero, element, 1);
                        take(hero, stone, 1);
                    }
                    return GameServer.reply(request, 1, session, out -> out.writeInt(fee));
                }
                take(hero, element, 2);
                Item result = new Item(element.id + 1, Item.EQUIPMENT, refinedName(element.name), element.description);
                result.gem = true;
                result.level = element.level + 1;
                result.attack = element.attack + 2;
                give(hero, result, 1);
                return GameServer.reply(request, 0, session, out -> {
                    result.write(out);
                    out.writeInt(result.bound ? 1 : 0);
                    out.writeInt(fee);
                });
            }
            case "17/21": // break a treasure down into an element: equipment id, bound, time limit
            case "17/25": { // break a piece down into refining stones
                Item equipment = find(hero, in.readInt(), Item.EQUIPMENT);
                boolean treasure = key.equals("17/21");
                if (equipment == null || equipment.gem || equipment.quality < (treasure ? 3 : 1) || treasure && equipment.level < 15) {
                    return GameServer.failure(request, session, "That piece cannot be broken down");
                }
                if (hero.money < BREAK_FEE) {
                    return GameServer.failure(request, session, "Breaking down costs " + BREAK_FEE);
                }
                hero.money -= BREAK_FEE;
                take(hero, equipment, 1);
                Item result = treasure ? new Item(1400 + equipment.level, Item.EQUIPMENT, equipment.level + "级元素", "元素升级用")
                        : goods.get(NPC_NAMES[0]).get(1).copy(1);
                result.gem = treasure;
                result.level = equipment.level;
                int count = treasure ? 1 : 1 + equipment.level / 20;
                give(hero, result, count);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(BREAK_FEE);
                    result.write(out);
                    if (!treasure) {
                        out.writeInt(count);
                    }
                });
            }
            case "21/15": { // the purchases: option (today, 10 days, a month), yyyymm
                int option = in.readInt();
                String month = in.readUTF();
                long now = System.currentTimeMillis();
                List<String[]> rows = new ArrayList<>();
                for (String[] row : purchases.getOrDefault(hero, List.of())) {
                    String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(now));
                    String tenDaysAgo = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(now - 9 * 24 * 3600 * 1000L));
                    if (option == 0 ? row[1].startsWith(day) : option == 1 ? row[1].compareTo(tenDaysAgo) >= 0
                            : month.length() == 6 && row[1].startsWith(month.substring(0, 4) + "-" + month.substring(4))) {
                        rows.add(row);
                    }
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(rows.size());
                    for (String[] row : rows) {
                        out.writeUTF(row[0]);
                        out.writeUTF(row[1]);
                        out.writeUTF(row[2]);
                        out.writeInt(Integer.parseInt(row[3]));
                    }
                });
            }
            case "21/16": { // the hero's guild at the steward: level, contribution, master, what the next level takes
                SocialArea.Guild guild = server.social.guilds.get(hero);
                if (guild == null) {
                    return GameServer.failure(request, session, "You are in no guild");
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(1);
                    out.writeInt(0);
                    out.writeUTF(guild.master);
                    out.writeInt(1); // the next level: money, contribution, one item
                    out.writeInt(10000);
                    out.writeInt(100);
                    out.writeUTF("将军令");
                    out.writeInt(1);
                });
            }
            default:
                return key.startsWith("23/") ? handleMarriage(key, request, in, session, hero) : handleTrade(key, request, in, session, hero);
        }
    }

    /** Husband and wife, both ways; a proposal waiting for the bride's answer: groom, ring, bouquet count. */
    private final Map<Hero, Hero> spouses = new HashMap<>();
    private final Map<Hero, Object[]> proposals = new HashMap<>();
    /** Who asked each hero for a divorce. */
    private final Map<Hero, Hero> divorces = new HashMap<>();

    private Cmd handleMarriage(String key, Cmd request, DataInputStream in, Session session, Hero hero) throws IOException {
        Hero spouse = spouses.get(hero);
        Session spouseSession = spouse == null ? null : server.sessionOf(spouse.name);
        switch (key) {
            case "23/1": { // propose to the other of a team of two: ring, "捧花", count
                String ring = in.readUTF(), bouquet = in.readUTF();
                int count = Integer.parseInt(in.readUTF());
                List<Hero> team = server.social.teamOf(hero);
                Hero bride = team.size() == 2 && team.get(0) == hero ? team.get(1) : null;
                Item rings = findNamed(hero, ring), flowers = findNamed(hero, bouquet);
                String refusal = bride == null ? "Propose in a team of two that you lead" : spouse != null || spouses.containsKey(bride)
                        ? "One of you is married already" : rings == null || flowers == null || flowers.count < count
                        ? "Bring the ring and " + count + " " + bouquet : server.sessionOf(bride.name) == null ? "She is not online" : null;
                if (refusal != null) {
                    return GameServer.failure(request, session, refusal);
                }
                proposals.put(bride, new Object[] {hero, ring, bouquet, count});
                GameServer.push(server.sessionOf(bride.name), 23, -1, out -> {
                    out.writeUTF(hero.name);
                    out.writeUTF(ring);
                    out.writeUTF(bouquet);
                    out.writeInt(count);
                });
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "23/2": // the bride says yes: ring, "捧花", count
            case "23/3": { // or no
                Object[] proposal = proposals.remove(hero);
                Hero groom = proposal == null ? null : (Hero) proposal[0];
                Session groomSession = groom == null ? null : server.sessionOf(groom.name);
                if (groomSession == null) {
                    return GameServer.failure(request, session, "The proposal is gone");
                }
                if (key.equals("23/3")) {
                    GameServer.push(groomSession, 23, -3, out -> { });
                    return GameServer.reply(request, 0, session, out -> { });
                }
                String ring = (String) proposal[1], bouquet = (String) proposal[2];
                int count = (Integer) proposal[3];
                Item rings = findNamed(groom, ring), flowers = findNamed(groom, bouquet);
                if (rings == null || flowers == null || flowers.count < count) {
                    return GameServer.failure(request, session, "He no longer has the ring and the flowers");
                }
                take(groom, rings, 1);
                take(groom, flowers, count);
                Item band = item(rings.id + 1000, Item.EQUIPMENT, ring.replace("戒指", "婚戒"), "结婚戒指", 0);
                band.part = 3;
                band.bound = true;
                give(groom, band, 1);
                give(hero, band, 1);
                spouses.put(groom, hero);
                spouses.put(hero, groom);
                GameServer.push(groomSession, 23, -2, out -> {
                    band.write(out);
                    out.writeUTF(ring);
                    out.writeUTF(bouquet);
                    out.writeInt(count);
                });
                return GameServer.reply(request, 0, session, out -> band.write(out));
            }
            case "23/4": { // divorce: asks the spouse, or forced when the spouse is away
                if (spouse == null) {
                    return GameServer.failure(request, session, "You are not married");
                }
                divorces.put(spouse, hero);
                if (spouseSession != null) {
                    GameServer.push(spouseSession, 23, -4, out -> out.writeUTF(hero.name));
                }
                return GameServer.reply(request, 0, session, out -> out.writeInt(spouseSession == null ? 1 : 0));
            }
            case "23/5": // agreed (by the spouse asked, or forced by the one asking)
            case "23/6": { // refused
                Hero asked = divorces.remove(hero);
                boolean forced = asked == null;
                divorces.remove(spouse);
                if (spouse == null || !forced && asked != spouse) {
                    return GameServer.failure(request, session, "Nobody asked you for a divorce");
                }
                if (key.equals("23/6")) {
                    if (spouseSession != null) {
                        GameServer.push(spouseSession, 23, -6, out -> { });
                    }
                    return GameServer.reply(request, 0, session, out -> { });
                }
                int cost = forced ? 5000 : 0;
                if (hero.money < cost) {
                    return GameServer.failure(request, session, "A forced divorce costs " + cost);
                }
                hero.money -= cost;
                spouses.remove(hero);
                spouses.remove(spouse);
                if (spouseSession != null) {
                    GameServer.push(spouseSession, 23, -5, out -> { });
                }
                return GameServer.reply(request, 0, session, out -> out.writeInt(cost));
            }
            default:
                return null;
        }
    }

    static String refinedName(String name) {
        int plus = name.lastIndexOf('+');
        return plus < 0 ? name + "+1" : name.substring(0, plus + 1) + (Integer.parseInt(name.substring(plus + 1)) + 1);
    }

    /** The forged piece of a job, level and body part (its id tells them). */
    static Item forged(int job, int level, int part) {
        Item product = item(job * 10000 + level * 100 + part, Item.EQUIPMENT, level + "级锻造装备", "用精炼石锻造", 10 * level);
        product.part = part;
        product.level = level;
        product.defense = level;
        product.quality = 3; // orange: a treasure that can be broken down
        return product;
    }

    /** A trade between two heroes: each side's offer (money, items) and whether he confirmed it. */
    static final class Trade {
        final Hero[] heroes;
        final int[] money = new int[2];
        final List<List<Item>> items = List.of(new ArrayList<>(), new ArrayList<>());
        final boolean[] offered = new boolean[2], confirmed = new boolean[2];

        Trade(Hero a, Hero b) {
            heroes = new Hero[] {a, b};
        }

        int side(Hero hero) {
            return heroes[0] == hero ? 0 : 1;
        }
    }

    /** Who invited each hero to trade, and the trades going on. */
    private final Map<Hero, Hero> tradeInvites = new HashMap<>();
    private final Map<Hero, Trade> trades = new HashMap<>();

    /** The game session of the entered hero with that id, null when he is not online. */
    Session sessionOf(int heroId) {
        for (Session other : server.sessions.values()) {
            if (other.entered && other.account.hero.id == heroId) {
                return other;
            }
        }
        return null;
    }

    private Cmd handleTrade(String key, Cmd request, DataInputStream in, Session session, Hero hero) throws IOException {
        Trade trade = trades.get(hero);
        Hero other = trade == null ? null : trade.heroes[1 - trade.side(hero)];
        Session otherSession = other == null ? null : server.sessionOf(other.name);
        switch (key) {
            case "10/5": { // invite: the other hero's id
                Session target = sessionOf(in.readInt());
                if (target == null || target == session || trades.containsKey(target.account.hero)) {
                    return GameServer.failure(request, session, "That hero cannot trade now");
                }
                tradeInvites.put(target.account.hero, hero);
                GameServer.push(target, 10, -5, out -> out.writeInt(hero.id));
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "10/6": { // accept: my id, the inviter's id
                in.readInt();
                Session inviter = sessionOf(in.readInt());
                if (inviter == null || tradeInvites.get(hero) != inviter.account.hero || trades.containsKey(inviter.account.hero)) {
                    return GameServer.failure(request, session, "The invitation is gone");
                }
                tradeInvites.remove(hero);
                Trade started = new Trade(inviter.account.hero, hero);
                trades.put(hero, started);
                trades.put(inviter.account.hero, started);
                GameServer.push(inviter, 10, -6, out -> {
                    out.writeInt(inviter.account.hero.id);
                    out.writeInt(hero.id);
                });
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(hero.id);
                    out.writeInt(inviter.account.hero.id);
                });
            }
            default:
                break;
        }
        if (!key.startsWith("10/") || trade == null) {
            return key.matches("10/(7|8|9|11)") ? GameServer.failure(request, session, "You are not trading") : null;
        }
        int side = trade.side(hero);
        switch (key) {
            case "10/8": { // my offer: money, equipment, props, books (id, amount, time limit each), horse
                int money = in.readInt();
                List<Item> items = new ArrayList<>();
                for (int kind = Item.EQUIPMENT; kind <= Item.BOOK; kind++) {
                    for (int n = in.readInt(); n > 0; n--) {
                        Item item = find(hero, in.readInt(), kind);
                        int amount = in.readInt();
                        in.readInt();
                        if (item == null || item.count < amount || item.bound) {
                            return GameServer.failure(request, session, "You cannot trade that");
                        }
                        items.add(item.copy(amount));
                    }
                }
                if (money < 0 || money > hero.money || in.readInt() != -1) {
                    return GameServer.failure(request, session, money > hero.money ? "Not enough money" : "Horses are not traded here");
                }
                trade.money[side] = money;
                trade.items.get(side).clear();
                trade.items.get(side).addAll(items);
                trade.offered[side] = true;
                GameServer.push(otherSession, 10, -8, out -> {
                    Item.writeInventory(out, money, items);
                    out.writeInt(-1);
                });
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "10/9": { // confirm
                if (!trade.offered[0] || !trade.offered[1]) {
                    return GameServer.failure(request, session, "Both sides must offer first");
                }
                trade.confirmed[side] = true;
                if (trade.confirmed[1 - side]) {
                    for (int s = 0; s < 2; s++) {
                        Hero from = trade.heroes[s], to = trade.heroes[1 - s];
                        from.money -= trade.money[s];
                        to.money += trade.money[s];
                        for (Item item : trade.items.get(s)) {
                            take(from, find(from, item.id, item.kind), item.count);
                            give(to, item, item.count);
                        }
                    }
                    trades.remove(hero);
                    trades.remove(other);
                    GameServer.push(session, 10, 10, out -> { });
                    GameServer.push(otherSession, 10, 10, out -> { });
                }
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "10/11": // take my offer back
                trade.offered[side] = trade.confirmed[0] = trade.confirmed[1] = false;
                GameServer.push(otherSession, 10, -11, out -> { });
                return GameServer.reply(request, 0, session, out -> { });
            case "10/7": // cancel
                trades.remove(hero);
                trades.remove(other);
                GameServer.push(otherSession, 10, -7, out -> { });
                return GameServer.reply(request, 0, session, out -> { });
            default:
                return null;
        }
    }
}
