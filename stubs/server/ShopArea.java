// Part of the stand-in game server (not the game's real server): the NPC services: shops, skill shop, soul swap, recovery, consignment, refine, marriage, guild NPC, trade (issue 19).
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
    /** The NPC of each service on the starting map: name, kind, tile (every other tile, free below each). */
    static final String[] NPC_NAMES = {"Shopkeeper", "Skill master", "Soul trader", "Broker", "Smith", "Healer", "Guild clerk",
            "Guild steward", "Matchmaker"};
    /** The kind in bits 4-7 of the sprite bits; the guild NPCs' menu (4 create, 5 queries) in bits 10-15. */
    static final int[] NPC_KINDS = {2, 3, 4, 5, 6, 8, 9 | 4 << 6, 9 | 5 << 6, 11};
    static final int[][] NPC_TILES = {{5, 4}, {7, 4}, {9, 4}, {11, 4}, {13, 4}, {15, 4}, {5, 8}, {7, 8}, {5, 12}};
    static final String[] JOBS = {"狂战士", "武士", "神射手", "道士"};
    static final int SHOP_ID = 1, RECOVER_FEE = 10, POST_FEE = 10, SOUL_POINTS = 100;
    static final String STONE = "精炼石";

    /** One consignment post: the item (its count is what is left), the unit price, the seller. */
    static final class Post {
        int id, price, currency;
        Item item;
        Hero seller;
        String sellerName;
        long start = System.currentTimeMillis();
    }

    private final GameServer server;
    /** What each NPC sells, by the name the client asks with (the skill master's with the job). */
    private final Map<String, List<Item>> goods = new HashMap<>();
    /** What each hero sold here, to be bought back. */
    private final Map<Hero, List<Item>> sold = new HashMap<>();
    private final Map<Hero, Integer> souls = new HashMap<>();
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
                item(1106, Item.PROP, "捧花", "一朵捧花", 5)));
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
        return item;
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
                    Item.writeInventory(out, hero.money, list);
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
                int price = item.price / 2;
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
                int points = souls.getOrDefault(hero, SOUL_POINTS);
                if (offered == null || points < offered.level) {
                    return GameServer.failure(request, session, offered == null ? "Not offered here" : "Not enough soul points");
                }
                souls.put(hero, points - offered.level);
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
        return null;
    }
}
