// Part of the stand-in game server (not the game's real server): one item a hero carries, and the
// client's record layouts it is written in (Equipment, Card, Skill, ItemInventory).
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

final class Item {
    static final int EQUIPMENT = 0, PROP = 1, BOOK = 2;

    final int id, kind;
    final String name, description;
    int count = 1, price, level = 1;
    /** Equipment: the body part it is worn on (-1 not wearable). Prop: the card type (1..4). */
    int part = -1;
    /** Prop: usable from the bag (the card's first permission). */
    boolean usable;
    /** Prop: its script tag ("" = used through the server). */
    String tag = "";
    int attack, defense, hp, mp, timeLimit;
    boolean bound;
    /** Equipment: a gem (inlaid into a socket); its sockets (gem id, -1 = empty; null = none). */
    boolean gem;
    int[] sockets;
    /** Equipment: its quality (0 white ... 3 orange, 4 purple). */
    int quality;
    /** A timed item: the days it has left (0 = not timed). */
    int days;
    /** Skill: its target, 1 an enemy (an attack skill), else the hero's own side. */
    int target;

    Item(int id, int kind, String name, String description) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.description = description;
    }

    Item copy(int amount) {
        Item item = new Item(id, kind, name, description);
        item.count = amount;
        item.price = price;
        item.level = level;
        item.part = part;
        item.usable = usable;
        item.tag = tag;
        item.attack = attack;
        item.defense = defense;
        item.hp = hp;
        item.mp = mp;
        item.timeLimit = timeLimit;
        item.bound = bound;
        item.gem = gem;
        item.quality = quality;
        item.sockets = sockets;
        item.days = days;
        item.target = target;
        return item;
    }

    /** The item's record, id first, in the reader of its kind. */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        if (kind == EQUIPMENT) {
            out.writeUTF(name);
            out.writeUTF(description);
            out.writeInt(0); // sort order
            out.writeInt(price);
            out.writeInt(part); // slot
            int[] stats = new int[20];
            stats[1] = level;
            stats[2] = gem ? -2 : 0;
            stats[3] = quality;
            stats[5] = part;
            stats[8] = attack; // 伤害 stats[8]-stats[9]
            stats[9] = attack;
            stats[10] = defense; // 防御力
            for (int stat : stats) {
                out.writeInt(stat);
            }
            out.writeInt(0);
            out.writeInt(0); // rarity
            out.writeInt(15); // job mask: every class
            out.writeInt(1); // width
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
            out.writeUTF("");
            out.writeUTF("");
            out.writeInt(0); // modifiers
            out.writeInt(sockets == null ? 0 : sockets.length);
            for (int i = 0; sockets != null && i < sockets.length; i++) {
                out.writeInt(sockets[i]);
            }
            out.writeInt(0); // extra count
        } else if (kind == PROP) {
            out.writeInt(part < 1 ? 4 : part); // card type
            out.writeInt(price);
            out.writeUTF(name);
            out.writeUTF(description);
            out.writeInt(price); // count
            out.writeInt(level);
            out.writeInt(usable ? 1 : 0); // permissions
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(attack);
            out.writeInt(defense);
            out.writeInt(0); // value added
            out.writeUTF(""); // image key
            out.writeInt(1); // width
            out.writeInt(0); // icon tier
            out.writeInt(0); // speed
            out.writeInt(0); // range
            out.writeInt(hp);
            out.writeInt(mp);
            out.writeUTF(tag);
            out.writeUTF("");
            out.writeInt(hp > 0 ? 1 : 0); // modifiers: a battle on the phone restores hp by them
            if (hp > 0) {
                for (int value : new int[] {2, 0, 0, hp, 0, 0, 0}) {
                    out.writeInt(value); // type 2 (hp), level, rank, value, turns, cost, price
                }
            }
        } else {
            out.writeUTF(name);
            out.writeUTF(description);
            out.writeInt(price); // the client's count: the price
            out.writeInt(level); // stats: level, class mask, faction mask, mp cost, targets, -
            out.writeInt(15);
            out.writeInt(15);
            out.writeInt(mp);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(target == 1 ? 0 : 1); // type 0: an attack skill, aimed at an enemy; 1: no extra ints
            out.writeUTF("bing"); // model key: the art of its effect in battle (the placeholder bing.skl)
            if (target == 1) {
                out.writeInt(100); // the attack's share in percent
                out.writeInt(0); // more critical hits, in percent
            }
            out.writeInt(1); // width
            out.writeInt(0); // modifiers
        }
    }

    /** ItemInventory.load: money, equipment (qty, bound, time limit), props and books (qty, time limit), no table. */
    static void writeInventory(DataOutputStream out, int money, List<Item> items) throws IOException {
        out.writeInt(money);
        for (int kind = EQUIPMENT; kind <= BOOK; kind++) {
            int n = 0;
            for (Item item : items) {
                n += item.kind == kind ? 1 : 0;
            }
            out.writeInt(n);
            for (Item item : items) {
                if (item.kind == kind) {
                    item.write(out);
                    out.writeInt(item.count);
                    if (kind == EQUIPMENT) {
                        out.writeInt(item.bound ? 1 : 0);
                    }
                    out.writeInt(item.timeLimit);
                }
            }
        }
        out.writeInt(0);
    }
}
