// Part of the stand-in game server (not the game's real server): the mall and payments: mall, recharge, bill, guide, gold conversion.
// The account's gold bars (Account.gold) come only from a paid recharge, and only a test's own call pays one
// (GameServer.payCard, the SMS stand-in's setPaid) or credits them (GameServer.creditGold).
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.GameServer.Account;
import server.GameServer.Cmd;
import server.GameServer.Session;

final class MallArea implements GameServer.Area {
    /** The SMS recharge row (kind 0): number, text, and the gold bars a paid message credits (100/18). */
    static final String SMS_PHONE = "10660020", SMS_TEXT = "CZ10";
    static final int SMS_BARS = 10;
    /** The card recharge kind (GuildScreen.priceLabels[4]) and its denominations: code, amount in yuan = gold bars. */
    static final int CARD_KIND = 4;
    static final int[][] CARD_AMOUNTS = {{1, 10}, {2, 30}};

    private final GameServer server;
    /** The mall's shops in the order of the shop list (8/8), each with its goods (props priced in gold bars). */
    private final Map<String, List<Item>> shops = new LinkedHashMap<>();
    /** The tradable gold bar of the bag (5/5); the client pays the mall with it by its name (10/1 pay type 2). */
    private final Item goldBar = prop(20000, "\u91d1\u6761", "\u53ef\u6d41\u901a\u7684\u91d1\u6761", 0);
    /** Recharge card numbers a test has marked paid (GameServer.payCard); a card credits once. */
    final Set<String> paidCards = new HashSet<>();
    /** Each account's bill (100/6): rows of the 6 fields the client reads. */
    private final Map<Account, List<String[]>> bills = new HashMap<>();

    MallArea(GameServer server) {
        this.server = server;
        // the shops and goods the client's own hint cards send the player to (addScrn(sBuy,<shop>))
        shops.put("\u70ed\u529b\u63a8\u8350", List.of(prop(20001, "\u4fdd\u5e95\u7b26", "\u7cbe\u70bc\u5931\u8d25\u65f6\u4fdd\u4f4f\u88c5\u5907", 5),
                prop(20002, "\u5e78\u8fd0\u7b26", "\u63d0\u9ad8\u7cbe\u70bc\u7684\u6210\u529f\u7387", 3)));
        shops.put("\u5929\u5de5\u5f00\u7269", List.of(prop(20003, "\u4fdd\u62a4\u77f3", "\u5143\u7d20\u5347\u7ea7\u5931\u8d25\u65f6\u5143\u7d20\u4e0d\u635f\u574f", 2),
                prop(20004, "\u5143\u7d20\u5347\u7ea7\u77f3", "\u4e00\u4e2a\u4f4e\u7ea7\u5143\u7d20\u52a0\u4e00\u4e2a\u5347\u7ea7\u77f3\u53ef\u5347\u7ea7", 2)));
        shops.put("\u6c5f\u6e56\u9526\u56ca", List.of(prop(20005, "\u4e7e\u5764\u888b", "\u6269\u5145\u5305\u88f9\u5bb9\u91cf", 10),
                prop(20006, "\u5c06\u519b\u4ee4", "\u521b\u5efa\u5e2e\u6d3e\u6240\u9700", 20)));
    }

    private static Item prop(int id, String name, String description, int bars) {
        Item item = new Item(id, Item.PROP, name, description);
        item.part = 1;
        item.price = bars;
        return item;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Account account = session.account;
        switch (key) {
            case "8/8": // the shop names
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(shops.size());
                    for (String name : shops.keySet()) {
                        out.writeUTF(name);
                    }
                });
            case "8/9": { // a shop's goods: i shopId (its place in the list), the goods as an ItemInventory with its table
                String name = in.readUTF();
                if (!shops.containsKey(name)) {
                    return GameServer.failure(request, session, "No such shop: " + name);
                }
                int shopId = new ArrayList<>(shops.keySet()).indexOf(name);
                List<Item> goods = shops.get(name);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(shopId);
                    out.writeInt(0); // ItemInventory: money, no equipment, the props (qty 1), no books
                    out.writeInt(0);
                    out.writeInt(goods.size());
                    for (Item item : goods) {
                        item.write(out);
                        out.writeInt(1);
                        out.writeInt(item.timeLimit);
                    }
                    out.writeInt(0);
                    out.writeInt(goods.size()); // its table, so the list shows the prices: the goods in order, no discounts
                    for (int i = 0; i < goods.size(); i++) {
                        out.writeInt(i);
                    }
                    out.writeInt(goods.size());
                    for (int i = 0; i < goods.size(); i++) {
                        out.writeInt(0);
                        out.writeUTF("");
                    }
                });
            }
            case "10/1": { // the mall's buy: i shopId, i kind, i 0, i itemId, i qty (the NPC shop's has 6 ints)
                if (request.payload.length != 20) {
                    return null;
                }
                int shopId = in.readInt(), kind = in.readInt();
                in.readInt();
                int itemId = in.readInt(), count = in.readInt();
                List<List<Item>> goods = new ArrayList<>(shops.values());
                Item item = shopId >= 0 && shopId < goods.size() ? find(goods.get(shopId), itemId) : null;
                if (item == null || item.kind != kind || count < 1) {
                    return GameServer.failure(request, session, "The mall does not sell that");
                }
                int total = item.price * count;
                Item bars = find(account.hero.bag, goldBar.id);
                int payType;
                if (account.gold >= total) { // the account's bars (1: the client takes nothing from the bag)
                    account.gold -= total;
                    payType = 1;
                } else if (bars != null && bars.count >= total) { // the bag's bars (2: the client removes them)
                    bars.count -= total;
                    if (bars.count == 0) {
                        account.hero.bag.remove(bars);
                    }
                    payType = 2;
                } else {
                    return GameServer.failure(request, session, "Not enough gold bars: " + item.name + " x" + count
                            + " costs " + total + ", you have " + (account.gold + (bars == null ? 0 : bars.count)));
                }
                add(account.hero.bag, item, count);
                bill(account, item.name, count, total);
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(payType);
                    out.writeInt(total);
                    out.writeInt(item.timeLimit);
                });
            }
            case "100/16": // the recharge list: i n, n x (i kind, s label, i k, the kind's rows)
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(4);
                    out.writeInt(0); // SMS: s number, s text, s price
                    out.writeUTF("\u77ed\u4fe1\u5145\u503c" + SMS_BARS + "\u91d1\u6761");
                    out.writeInt(1);
                    out.writeUTF(SMS_PHONE);
                    out.writeUTF(SMS_TEXT);
                    out.writeUTF(Integer.toString(SMS_BARS));
                    out.writeInt(CARD_KIND); // card: k x (i code, i amount, s option)
                    out.writeUTF("\u795e\u5dde\u884c\u5145\u503c\u5361");
                    out.writeInt(CARD_AMOUNTS.length);
                    for (int[] card : CARD_AMOUNTS) {
                        out.writeInt(card[0]);
                        out.writeInt(card[1]);
                        out.writeUTF(card[1] + "\u5143 = " + card[1] + "\u91d1\u6761");
                    }
                    out.writeInt(5); // web payment, the device's browser: k x (s url, s amount, s option)
                    out.writeUTF("\u661f\u70b9\u5e01\u7f51\u9875\u5145\u503c");
                    out.writeInt(1);
                    out.writeUTF("127.0.0.1:" + server.getPort() + "/recharge");
                    out.writeUTF("10");
                    out.writeUTF("10\u5143");
                    out.writeInt(9); // the gold-bar gift screen (sCons), no rows
                    out.writeUTF("\u91d1\u6761\u8d60\u9001");
                    out.writeInt(0);
                });
            case "100/17": { // a card: s -, s account, i code, s amount, s card number, s password
                in.readUTF();
                in.readUTF();
                int code = in.readInt();
                in.readUTF();
                String card = in.readUTF();
                int amount = 0;
                for (int[] each : CARD_AMOUNTS) {
                    amount = each[0] == code ? each[1] : amount;
                }
                if (amount == 0 || !paidCards.remove(card)) {
                    return GameServer.failure(request, session, "Card " + card + " is not paid: the recharge was refused");
                }
                int bars = amount;
                credit(account, bars);
                return GameServer.reply(request, 0, session, out -> out.writeInt(bars));
            }
            case "100/6": { // the bill: s account, s password, i 6
                String name = in.readUTF();
                if (!name.equals(account.name) || !in.readUTF().equals(account.password)) {
                    return GameServer.failure(request, session, "Wrong account or password");
                }
                List<String[]> rows = bills.getOrDefault(account, List.of());
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(rows.size());
                    for (String[] row : rows) {
                        for (String field : row) {
                            out.writeUTF(field);
                        }
                    }
                });
            }
            case "100/12": { // the guide: each row of the mall tab, the shops' goods and prices, what the player holds
                Item bars = find(account.hero.bag, goldBar.id);
                StringBuilder text = new StringBuilder("\u5546\u57ce\u6307\u5357\n"
                        + "1.\u5546\u57ce: \u9009\u5546\u5e97\u548c\u5546\u54c1, \u8f93\u5165\u6570\u91cf\u540e\u5de6\u952e\u8d2d\u4e70\u3002\u5148\u7528\u5e10\u53f7\u7684\u91d1\u6761, \u4e0d\u591f\u65f6\u7528\u5305\u88f9\u91cc\u7684\u91d1\u6761\u3002\n"
                        + "2.\u5145\u503c: \u53d1\u77ed\u4fe1 " + SMS_TEXT + " \u5230 " + SMS_PHONE + " \u5f97" + SMS_BARS + "\u91d1\u6761; \u5145\u503c\u5361\u6bcf\u5143\u5f971\u91d1\u6761\u3002\n"
                        + "3.\u5e10\u5355: \u8d2d\u4e70, \u5145\u503c\u548c\u8f6c\u91d1\u6761\u7684\u8bb0\u5f55\u3002\n"
                        + "4.\u8f6c\u91d1\u6761: \u5e10\u53f7\u7684\u91d1\u67611\u6bd41\u8f6c\u4e3a\u5305\u88f9\u91cc\u53ef\u6d41\u901a\u7684\u91d1\u6761\u3002\n"
                        + "\u60a8\u7684\u5e10\u53f7\u6709" + account.gold + "\u91d1\u6761, \u5305\u88f9\u91cc\u6709" + (bars == null ? 0 : bars.count) + "\u91d1\u6761\u3002\n");
                shops.forEach((shop, goods) -> {
                    text.append("[").append(shop).append("]\n");
                    for (Item item : goods) {
                        text.append(item.name).append(": ").append(item.price).append("\u91d1\u6761, ").append(item.description).append('\n');
                    }
                });
                return GameServer.reply(request, 0, session, out -> out.writeUTF(text.toString()));
            }
            case "5/5": { // gold conversion: i amount of the account's bars into the bag's
                int amount = in.readInt();
                if (amount < 1 || amount > account.gold) {
                    return GameServer.failure(request, session, "Cannot convert " + amount + " gold bars: the account holds " + account.gold);
                }
                account.gold -= amount;
                add(account.hero.bag, goldBar, amount);
                bill(account, "\u8f6c\u91d1\u6761", amount, amount);
                return GameServer.reply(request, 0, session, out -> {
                    goldBar.write(out);
                    out.writeInt(amount);
                });
            }
            default:
                return null;
        }
    }

    /** A paid recharge (100/17, a test's credit): the gold bars are credited and billed. */
    void credit(Account account, int bars) {
        account.gold += bars;
        bill(account, "\u5145\u503c", 1, bars);
    }

    /** A paid SMS reported (100/18): the recharge row of that number and text is credited. */
    void smsPaid(Account account, String phone, String text) {
        if (phone.equals(SMS_PHONE) && text.equals(SMS_TEXT)) {
            credit(account, SMS_BARS);
        }
    }

    /** A bill row in gold bars (名称, 数量, 金额, 时间): name, count, bars paid or gained, the money pair 0, date (10+ chars). */
    private void bill(Account account, String name, int count, int bars) {
        bills.computeIfAbsent(account, a -> new ArrayList<>()).add(new String[] {name, Integer.toString(count),
                Integer.toString(bars), "0", "0", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())});
    }

    private static Item find(List<Item> bag, int id) {
        for (Item item : bag) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private static void add(List<Item> bag, Item item, int count) {
        Item held = find(bag, item.id);
        if (held != null) {
            held.count += count;
        } else {
            bag.add(item.copy(count));
        }
    }
}
