// Stand-in game server (not the game's real server): a small loopback-only program that speaks the
// client's protocol (HTTP POST bodies and the socket variant, Cipher XOR transform, Command2 layout,
// 0/2 batches, pushes inside the 0/0 and 12/0 poll replies) and answers the way from login to the
// map from accounts, heroes and positions it keeps in memory. Usage: GameServer [port] [--seed [--proxy]]
// (port 0 = any free port; --seed writes the address into the emulator's RMS store THOL, --proxy
// also as the carrier proxy's address P_proxy).
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public final class GameServer implements Runnable {
    static final int MARKER = 1051311605;
    /** The same bytes as the client's Cipher.key; the transform is its own inverse. */
    static final byte[] KEY = {(byte) 0x5A, (byte) 0x3C, (byte) 0x71, (byte) 0x0E};
    static final int SERVER_ID = 1, LINE_ID = 1;
    static final String SERVER_NAME = "Stand-in", LINE_NAME = "Line 1", LIST_VERSION = "1";
    static final String MAP_NAME = "Stand-in town";
    /** The two names a new free hero gets (the client's GameFrameCanvas.isVipRole knows them). */
    static final String[] DEFAULT_NAMES = {"\u5929\u57df\u8c6a\u6770", "\u5929\u57df\u4fa0\u5973"};
    static final int MAP_WIDTH = 20, MAP_HEIGHT = 20;

    /** One decoded command: Command2's fields in wire order. */
    static final class Cmd {
        byte type, module, command;
        int targetId, sessionId, messageId;
        byte[] payload = new byte[0];
    }

    static final class Hero {
        int id, level = 1, exp, hp = 100, mp = 50, money = 1000;
        String name, map = MAP_NAME;
        /** The guild's name, "" for none (SocialArea keeps the guilds). */
        String faction = "";
        int x = MAP_WIDTH / 2, y = MAP_HEIGHT / 2;
        /** Placed by the stand-in (a flight) since the phone last told its place. */
        boolean placed;
        /** The bag: equipment, props and skill books, written as the client's ItemInventory. */
        final List<Item> bag = new ArrayList<>();
        /** The skills he has learned (Item.BOOK records are the client's Skill layout). */
        final List<Item> skills = new ArrayList<>();
        /** Attributes 6..18: attack min and max, defence, skill damage, resistance, critical, dodge and
         * hit (of 10000), strength, agility, constitution, inner power, points to add. */
        final int[] attributes = {20, 30, 10, 10, 10, 500, 500, 8000, 5, 5, 5, 5, 3};
        /** Soul points (the client's rank): each foe beaten adds one, the soul trader takes them; a new hero has some to try him. */
        int souls = 100;
    }

    /** An NPC standing on a map: its sprite model in the map reply, and its script if it has one. */
    static final class MapNpc {
        String map, name, title = "", script;
        int kind, x, y;

        MapNpc(String map, String name, String title, int kind, int x, int y) {
            this.map = map;
            this.name = name;
            this.title = title;
            this.kind = kind;
            this.x = x;
            this.y = y;
        }
    }

    static final class Account {
        String name, password;
        int userId;
        /** Gold bars: only a test's own call credits them (as paying would). */
        int gold;
        Hero hero;
        /** Payments reported after an SMS was sent (100/18): "phone|text|name". */
        final List<String> smsReports = new ArrayList<>();
    }

    static final class Session {
        int id;
        Account account;
        String token;
        boolean entered;
        final List<Cmd> pushes = new ArrayList<>();
        /** Chat pushes, delivered in the reply to the 12/0 poll. */
        final List<Cmd> chat = new ArrayList<>();
    }

    /** One part of the game the stand-in answers: null when the request is not its own. */
    interface Area {
        Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException;
    }

    private final ServerSocket listener;
    /** The NPCs of every map; the areas add their own. */
    final List<MapNpc> npcs = new ArrayList<>();
    /** The maps where random battles happen (the map header's fight flag). */
    final Set<String> fightMaps = new HashSet<>();
    final List<Area> areas = new ArrayList<>();
    /** Teams, friends, mail and guilds: the 3/0 groups follow its teams. */
    final SocialArea social;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<Integer, Session> sessions = new HashMap<>();
    final Random random = new Random();
    /** The system jobs' area: error reports, pages fetched and proxied requests reach it outside the game's requests. */
    public final SystemArea system = new SystemArea(this);
    private int nextUserId = 1000, nextHeroId = 5000;
    private byte[] tileImage;

    public GameServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        areas.add(new WorldArea(this));
        areas.add(new BattleArea(this));
        areas.add(new HeroArea(this));
        areas.add(new ShopArea(this));
        areas.add(new MallArea(this));
        areas.add(social = new SocialArea(this));
        areas.add(system);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 0;
        GameServer server = new GameServer(port);
        if (java.util.Arrays.asList(args).contains("--seed")) {
            String address = "127.0.0.1:" + server.getPort();
            // --proxy: the carrier proxy's address (P_proxy, for 网络设置 -> 代理) is the stand-in too
            RmsSeeder.seed(address, java.util.Arrays.asList(args).contains("--proxy") ? "P_proxy=" + address + "\n" : "");
        }
        System.out.println("GameServer listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    /** Accepts connections until the socket is closed; each one gets its own thread. */
    public void run() {
        try {
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        listener.close();
    }

    /** The SMS payments (100/18) reported for an account, as "phone|text|name". */
    synchronized List<String> smsReports(String account) {
        return new ArrayList<>(accounts.get(account).smsReports);
    }

    /** For tests only, as a paid recharge would: credits gold bars to an account. */
    public synchronized void creditGold(String account, int bars) {
        mall().credit(accounts.get(account), bars);
    }

    /** For tests only, as the card's seller would: marks a recharge card paid, so its 100/17 credits once. */
    public synchronized void payCard(String cardNumber) {
        mall().paidCards.add(cardNumber);
    }

    /** The gold bars an account holds. */
    public synchronized int gold(String account) {
        return accounts.get(account).gold;
    }

    private MallArea mall() {
        for (Area area : areas) {
            if (area instanceof MallArea) {
                return (MallArea) area;
            }
        }
        throw new IllegalStateException("no mall");
    }

    /** The hero of an account as "map x,y name", null for an unknown account. */
    public synchronized String hero(String account) {
        Hero h = accounts.containsKey(account) ? accounts.get(account).hero : null;
        return h == null ? null : h.map + " " + h.x + "," + h.y + " " + h.name;
    }

    /** A socket-variant connection starts with the marker; anything else is read as an HTTP request. */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.readInt();
            if (first == MARKER) {
                while (true) {
                    out.write(frame(handleFrame(in)));
                    out.flush();
                    if (in.readInt() != MARKER) {
                        return;
                    }
                }
            }
            String line = readLine(in), requestLine = new String(new byte[] {(byte) (first >> 24), (byte) (first >> 16),
                (byte) (first >> 8), (byte) first}, "ISO-8859-1") + line; // the first four bytes were read as an int
            while (!line.isEmpty()) { // the request line rest and the headers; the body frames itself
                line = readLine(in);
                if (line.toLowerCase().startsWith("x-online-host:")) { // through the carrier proxy (代理)
                    system.note("proxied " + requestLine.split(" ")[0] + " for" + line.substring(14));
                }
            }
            if (requestLine.startsWith("GET ")) {
                byte[] page = system.page(requestLine.split(" ")[1]).getBytes("UTF-8");
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + page.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(page);
                return;
            }
            if (in.readInt() != MARKER) {
                out.write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            byte[] body = frame(handleFrame(in));
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // connection ended
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Reads the rest of a request body after the marker: 5 header bytes, length, transformed command. */
    private byte[] handleFrame(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Cmd request = read(new DataInputStream(new ByteArrayInputStream(transform(data))));
        Cmd reply;
        synchronized (this) {
            reply = handle(request, header);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(reply, new DataOutputStream(bytes));
        return transform(bytes.toByteArray());
    }

    /** Reply frame: marker, length, transformed command bytes. */
    private static byte[] frame(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MARKER);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    static byte[] transform(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    static Cmd read(DataInputStream in) throws IOException {
        Cmd cmd = new Cmd();
        cmd.type = in.readByte();
        cmd.module = in.readByte();
        cmd.command = in.readByte();
        cmd.targetId = in.readInt();
        cmd.sessionId = in.readInt();
        cmd.messageId = in.readInt();
        in.readShort();
        cmd.payload = new byte[in.readInt()];
        in.readFully(cmd.payload);
        return cmd;
    }

    static void write(Cmd cmd, DataOutputStream out) throws IOException {
        out.writeByte(cmd.type);
        out.writeByte(cmd.module);
        out.writeByte(cmd.command);
        out.writeInt(cmd.targetId);
        out.writeInt(cmd.sessionId);
        out.writeInt(cmd.messageId);
        out.writeShort((short) System.currentTimeMillis());
        out.writeInt(cmd.payload.length);
        out.write(cmd.payload);
    }

    /** Builds a reply payload; body writes the fields. */
    public interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static Cmd reply(Cmd request, int type, Session session, Body body) throws IOException {
        Cmd reply = new Cmd();
        reply.type = (byte) type;
        reply.module = request.module;
        reply.command = request.command;
        reply.targetId = request.targetId;
        reply.sessionId = session != null ? session.id : request.sessionId;
        reply.messageId = request.messageId;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        reply.payload = bytes.toByteArray();
        return reply;
    }

    static Cmd failure(Cmd request, Session session, String text) throws IOException {
        return reply(request, 1, session, out -> out.writeUTF(text));
    }

    /** Answers one request; header[1] != 0 marks the game connection (server id, line id). */
    Cmd handle(Cmd request, byte[] header) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.payload));
        String key = request.module + "/" + request.command;
        System.out.println("request " + key + " session " + request.sessionId);
        switch (key) {
            case "1/2":
            case "1/32": {
                String[] fields = readStrings(in, 7);
                Account account = accounts.get(fields[5]);
                if (account == null) {
                    // an account new at 登陆游戏 (1/2) gets a hero without a name: the client asks for one
                    account = createAccount(fields[5], fields[6], key.equals("1/2") ? "" : null);
                } else if (!account.password.equals(fields[6])) {
                    // 1/32 (快速进入) reads type 1 as a server list: its refusal is type 2, a card
                    return key.equals("1/2") ? failure(request, null, "wrong password")
                            : reply(request, 2, null, out -> out.writeUTF("wrong password"));
                }
                Session session = newSession(account);
                Cmd reply;
                if (key.equals("1/2")) {
                    reply = reply(request, 0, session, out -> {
                        out.writeUTF("");
                        out.writeUTF("Notice"); // InfoCard title: LoginScreen styles its titleView
                        out.writeInt(0);
                        out.writeUTF("Welcome, " + session.account.name);
                        for (int i = 0; i < 6; i++) {
                            out.writeUTF("");
                        }
                        out.writeUTF(LIST_VERSION);
                    });
                } else {
                    reply = reply(request, 0, session, out -> {
                        out.writeInt(SERVER_ID);
                        out.writeInt(LINE_ID);
                        writeServerList(out);
                        out.writeUTF("");
                    });
                }
                reply.targetId = account.userId;
                return reply;
            }
            case "1/27": {
                int userId = nextUserId;
                Account account = createAccount("[\u514d]" + userId, Integer.toString(100000 + random.nextInt(900000)),
                    DEFAULT_NAMES[userId % 2]);
                Cmd reply = reply(request, 0, newSession(account), out -> {
                    out.writeUTF(account.name);
                    out.writeUTF(account.password);
                });
                reply.targetId = account.userId;
                return reply;
            }
            case "1/51":
                return reply(request, 0, sessions.get(request.sessionId), GameServer::writeServerList);
            case "1/52": {
                int serverId = in.readInt();
                if (serverId != SERVER_ID) {
                    return failure(request, sessions.get(request.sessionId), "no such server");
                }
                // two lines, so the client shows its line list (one line it would connect at once)
                return reply(request, 0, sessions.get(request.sessionId), out -> {
                    out.writeInt(2);
                    for (int line = LINE_ID; line <= LINE_ID + 1; line++) {
                        out.writeInt(line);
                        out.writeUTF(line == LINE_ID ? LINE_NAME : "Line " + line);
                        out.writeUTF("open");
                        out.writeInt(2); // status: open
                        out.writeInt(0); // address index
                    }
                });
            }
            case "1/22": { // register a free account, or change a password (the account unchanged)
                String[] fields = readStrings(in, 4);
                Account account = accounts.get(fields[0]);
                if (account == null || !fields[1].equals(account.password)) {
                    return failure(request, sessions.get(request.sessionId), "wrong account or password");
                }
                if (!fields[2].equals(fields[0]) && accounts.containsKey(fields[2])) {
                    return failure(request, sessions.get(request.sessionId), "account name taken");
                }
                if (fields[3].isEmpty()) {
                    return failure(request, sessions.get(request.sessionId), "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"); // 密码不能为空
                }
                accounts.remove(account.name);
                account.name = fields[2];
                account.password = fields[3];
                accounts.put(fields[2], account);
                return reply(request, 0, sessions.get(request.sessionId), out -> out.writeUTF("\u4fee\u6539\u6210\u529f")); // 修改成功
            }
            case "1/100": // error report: user agent, channel, version, user, hero, state, text, place
                readStrings(in, 3); // user agent, channel, version
                system.note("error report " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readUTF());
                return reply(request, 0, sessions.get(request.sessionId), out -> { });
            default:
                break;
        }
        Session session = sessions.get(request.sessionId);
        if (session == null) {
            return failure(request, null, "not logged in");
        }
        if (header[1] != 0 && !session.entered) {
            // first request of the game connection: the enter-game push waits for the next poll
            session.entered = true;
            Cmd push = new Cmd();
            push.module = 1;
            push.command = 102;
            push.payload = bytes(out -> {
                out.writeUTF(Byte.toString(header[1]));
                out.writeUTF(Byte.toString(header[2]));
                out.writeInt(session.account.hero.id);
                out.writeUTF(session.token);
                out.writeInt(session.id);
            });
            session.pushes.add(push);
        }
        Hero hero = session.account.hero;
        switch (key) {
            case "0/2": {
                int count = in.readInt();
                List<Cmd> replies = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    replies.add(handle(read(in), header));
                }
                return reply(request, 0, session, out -> {
                    out.writeInt(replies.size());
                    for (Cmd cmd : replies) {
                        write(cmd, out);
                    }
                });
            }
            case "0/0":
                return drain(request, session, session.pushes);
            case "12/0":
                return drain(request, session, session.chat);
            case "12/12": { // world chat: every hero in the game gets it (the sender too), but those who block him
                String text = in.readUTF();
                for (Session other : sessions.values()) {
                    if (other.entered && !social.blocks(other.account.hero, hero.name)) {
                        other.chat.add(push(12, -12, hero.name, text));
                    }
                }
                return reply(request, 0, session, out -> { });
            }
            case "12/9": { // private chat to a hero by name
                String target = in.readUTF();
                String text = in.readUTF();
                for (Session other : sessions.values()) {
                    if (other.entered && other.account.hero.name.equals(target)) {
                        if (social.blocks(other.account.hero, hero.name)) {
                            return failure(request, session, target + " has blocked you");
                        }
                        other.chat.add(push(12, -9, hero.name, text));
                        return reply(request, 0, session, out -> { });
                    }
                }
                return failure(request, session, target + " is not online");
            }
            case "2/59": {
                int heroId = in.readInt();
                if (heroId != hero.id || !in.readUTF().equals(session.token) || in.readInt() != session.id) {
                    return failure(request, session, "bad enter token");
                }
                push(session, 31, -1, out -> out.writeInt(HeroArea.state(hero).depotSlots)); // the depot's slots
                String depotPassword = HeroArea.state(hero).depotPassword;
                if (!depotPassword.isEmpty()) { // the phone asks for a set password itself (31/4 as its reply)
                    push(session, 31, 4, out -> {
                        out.writeUTF(depotPassword);
                        out.writeUTF("");
                    });
                }
                return reply(request, 0, session, out -> writeHero(out, hero));
            }
            case "3/1":
            case "3/4": {
                String map = in.readUTF();
                if (key.equals("3/1")) {
                    moveTo(hero, map, in.readInt(), in.readInt());
                }
                return reply(request, 0, session, out -> writeMap(out, hero));
            }
            case "3/0": // the phone's place; after a flight the 3/0 sent along with it still has the place before
                if (!hero.placed) {
                    moveTo(hero, hero.map, in.readInt(), in.readInt());
                }
                hero.placed = false;
                return reply(request, 0, session, out -> writeUnits(out, hero));
            case "3/2":
                return reply(request, 0, session, out -> writeUnits(out, hero));
            case "2/36": // rename the hero (RoleCreateAction: name, account, channel)
                hero.name = in.readUTF();
                return reply(request, 0, session, out -> { });
            case "1/35":
                return reply(request, 0, session, out -> out.writeInt(-1));
            case "100/18": {
                in.readUTF();
                in.readInt();
                String[] fields = readStrings(in, 3);
                session.account.smsReports.add(fields[0] + "|" + fields[1] + "|" + fields[2]);
                mall().smsPaid(session.account, fields[0], fields[1]);
                return reply(request, 0, session, out -> { });
            }
            default:
                for (Area area : areas) {
                    Cmd reply = area.handle(key, request, in, session);
                    if (reply != null) {
                        return reply;
                    }
                }
                return failure(request, session, "stand-in server: " + key + " not handled");
        }
    }

    /** A poll reply: i n, then the n queued pushes, each with the poll's ids. */
    private static Cmd drain(Cmd request, Session session, List<Cmd> queue) throws IOException {
        List<Cmd> pushes = new ArrayList<>(queue);
        queue.clear();
        return reply(request, 0, session, out -> {
            out.writeInt(pushes.size());
            for (Cmd push : pushes) {
                push.targetId = request.targetId;
                push.sessionId = session.id;
                push.messageId = request.messageId;
                write(push, out);
            }
        });
    }

    /** Queues a push for a session, delivered in its next 0/0 poll reply. */
    static void push(Session session, int module, int command, Body body) throws IOException {
        Cmd push = new Cmd();
        push.module = (byte) module;
        push.command = (byte) command;
        push.payload = bytes(body);
        session.pushes.add(push);
    }

    /** Money the stand-in gives (or takes, amount < 0): the phone hears of it in a 2/7 (i amount); offline (no session) from the hero stream. */
    static void money(Session session, Hero hero, int amount) throws IOException {
        hero.money += amount;
        if (session != null && amount != 0) {
            push(session, 2, 7, out -> out.writeInt(amount));
        }
    }

    /** The hero's level, experience, life and energy as the stand-in holds them: the phone reads them from a 2/8. */
    static void pushStats(Session session, Hero hero) throws IOException {
        push(session, 2, 8, out -> HeroArea.writeStats(out, hero));
    }

    /** A prop given: the gain push 5/1 (the Card record, i count, i time limit). */
    static void pushGain(Session session, Item item, int amount) throws IOException {
        push(session, 5, 1, out -> {
            item.write(out);
            out.writeInt(amount);
            out.writeInt(item.timeLimit);
        });
    }

    /** Items taken: the loss push, 4/2 (i bound, s name, i count, i time limit) or 5/2 (s name, i count, i time limit). */
    static void pushLoss(Session session, Item item, int amount) throws IOException {
        push(session, item.kind == Item.EQUIPMENT ? 4 : 5, 2, out -> {
            if (item.kind == Item.EQUIPMENT) {
                out.writeInt(item.bound ? 1 : 0);
            }
            out.writeUTF(item.name);
            out.writeInt(amount);
            out.writeInt(item.timeLimit);
        });
    }

    /** The game session of the entered hero of that name, null when he is not online. */
    Session sessionOf(String heroName) {
        for (Session other : sessions.values()) {
            if (other.entered && other.account.hero.name.equals(heroName)) {
                return other;
            }
        }
        return null;
    }

    /** A chat push: s from, s text. */
    static Cmd push(int module, int command, String from, String text) throws IOException {
        Cmd push = new Cmd();
        push.module = (byte) module;
        push.command = (byte) command;
        push.payload = bytes(out -> {
            out.writeUTF(from);
            out.writeUTF(text);
        });
        return push;
    }

    static String[] readStrings(DataInputStream in, int count) throws IOException {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readUTF();
        }
        return values;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** heroName null: "Hero" and the hero's id. */
    private Account createAccount(String name, String password, String heroName) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        account.userId = nextUserId++;
        account.hero = new Hero();
        account.hero.id = nextHeroId++;
        account.hero.name = heroName != null ? heroName : "Hero" + account.hero.id;
        accounts.put(name, account);
        return account;
    }

    private Session newSession(Account account) {
        sessions.values().removeIf(old -> old.account == account);
        Session session = new Session();
        do {
            session.id = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        } while (sessions.containsKey(session.id));
        session.account = account;
        session.token = Long.toHexString(random.nextLong());
        sessions.put(session.id, session);
        return session;
    }

    /** Server list (1/51, and inside 1/32): i n, n x (i id, s name). */
    private static void writeServerList(DataOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeInt(SERVER_ID);
        out.writeUTF(SERVER_NAME);
    }

    /** A position is taken only on a known map (WorldArea.MAPS, all of one size) and off its border. */
    static void moveTo(Hero hero, String map, int x, int y) {
        if (WorldArea.mapId(map) > 0 && x > 0 && y > 0 && x < MAP_WIDTH - 1 && y < MAP_HEIGHT - 1) {
            hero.map = map;
            hero.x = x;
            hero.y = y;
        }
    }

    /** Role.readData section 0. */
    static void writeRole0(DataOutputStream out, Hero hero) throws IOException {
        out.writeInt(hero.id);
        out.writeUTF(hero.name);
        out.writeInt(hero.id % 2); // variant: every other hero is a woman (marriage takes a man and a woman)
        for (int i = 0; i < 3; i++) {
            out.writeInt(0); // grade, goldCost, stars
        }
        out.writeUTF(hero.faction);
        for (int i = 0; i < 7; i++) {
            out.writeInt(0); // appearance 0..5, 7
        }
        out.writeInt(-1); // targetId
        out.writeInt(-1); // owner: -1 = sprite built from the appearance
        out.writeByte(0); // appearance 6
        out.writeInt(0); // morale
        out.writeUTF(HeroArea.state(hero).title);
        out.write(new byte[] {(byte) hero.level, 0, 0}); // levels
        out.writeByte(HeroArea.state(hero).helmetHidden ? 1 : 0); // 0 = visible
        out.writeByte(0); // weaponType
        out.writeInt(0); // iconId
        out.writeInt(0); // power
        out.writeInt(hero.hp);
        out.writeInt(0); // flag
        out.writeUTF(""); // note
        out.writeInt(hero.exp);
        out.writeUTF(""); // extraName
    }

    /** HeroView(DataInputStream): Role sections 0 1 2 3 8 4 5 6, map, bind map, notices, rank. */
    private static void writeHero(DataOutputStream out, Hero hero) throws IOException {
        writeRole0(out, hero);
        HeroArea.writeStats(out, hero);
        HeroArea.writeWorn(out, hero);
        out.writeInt(-1); // no sprite
        out.writeInt(hero.skills.size());
        for (Item skill : hero.skills) {
            skill.write(out);
        }
        out.writeInt(hero.souls); // rank: the soul points
        out.writeInt(0);
        Item.writeInventory(out, hero.money, hero.bag);
        out.writeInt(0); // tasks
        HeroArea.writeHorses(out, hero);
        out.writeUTF(hero.map);
        out.writeInt(hero.x);
        out.writeInt(hero.y);
        out.writeUTF(MAP_NAME);
        out.writeInt(MAP_WIDTH / 2);
        out.writeInt(MAP_HEIGHT / 2);
        out.writeInt(0); // MainCanvas.readNotices: no notices
        out.writeInt(0); // rankValue
        out.writeUTF(""); // rankName
    }

    /** 3/1 and 3/4: map header, the Config level stream, then the scripts. */
    private void writeMap(DataOutputStream out, Hero hero) throws IOException {
        out.writeInt(WorldArea.mapId(hero.map)); // scene id (the world map's)
        out.writeUTF(hero.map);
        out.writeUTF(WorldArea.title(hero.map));
        out.writeInt(0); // mode
        out.writeInt(0); // pendingIndex
        out.writeInt(0); // area index
        out.writeInt(0);
        out.writeInt(1); // can trade
        out.writeInt(fightMaps.contains(hero.map) ? 1 : 0); // fights: the monsters of 3/5 (BattleArea)
        out.writeInt(0);
        out.writeInt(0);
        if (tileImage == null) {
            tileImage = tilePng();
        }
        out.writeInt(1);
        out.writeInt(tileImage.length);
        out.write(tileImage);
        out.writeByte(1); // tile parts: rows, columns, {image, x, y, w, h, transform}
        out.writeByte(6);
        for (int value : new int[] {0, 0, 0, 32, 16, 0}) {
            out.writeShort(value);
        }
        out.writeByte(4); // tile info pairs {tile part, flags}: 1 = ground, 2 = blocked border
        for (int value : new int[] {0, 0, 0, 1}) {
            out.writeShort(value);
        }
        out.writeByte(0); // animations
        List<MapNpc> here = new ArrayList<>();
        for (MapNpc npc : npcs) {
            if (npc.map.equals(hero.map)) {
                here.add(npc);
            }
        }
        out.writeByte(here.size()); // sprites: the NPC models, 1x1 footprint, kind in bits 4-7
        for (MapNpc npc : here) {
            out.writeInt((1 << 24) | (1 << 16) | (npc.kind << 4) | 1);
            out.writeUTF(npc.title.isEmpty() ? npc.name : npc.name + "_" + npc.title);
            out.writeByte(12); // frame rows: one frame each, {part, dx, dy}
            for (int r = 0; r < 12; r++) {
                out.writeByte(1);
                out.writeByte(3);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
            }
        }
        List<WorldArea.Marker> markers = WorldArea.markers(hero.map);
        out.writeByte(markers.size()); // markers: kind, text
        for (WorldArea.Marker marker : markers) {
            out.writeByte(marker.kind);
            out.writeUTF(marker.text);
        }
        out.writeByte(MAP_HEIGHT);
        out.writeByte(MAP_WIDTH);
        for (int y = 0; y < MAP_HEIGHT; y++) {
            for (int x = 0; x < MAP_WIDTH; x++) {
                boolean border = x == 0 || y == 0 || x == MAP_WIDTH - 1 || y == MAP_HEIGHT - 1;
                int cell = border ? 2 : 1;
                for (int i = 0; i < here.size(); i++) {
                    if (here.get(i).x == x && here.get(i).y == y) {
                        cell |= (i + 1) << 16;
                    }
                }
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).x == x && markers.get(i).y == y) {
                        cell |= (i + 1) << 24;
                    }
                }
                out.writeInt(cell);
            }
        }
        List<MapNpc> scripted = new ArrayList<>();
        for (MapNpc npc : here) {
            if (npc.script != null) {
                scripted.add(npc);
            }
        }
        out.writeInt(scripted.size()); // scripts: owner, source
        for (MapNpc npc : scripted) {
            out.writeUTF(npc.name);
            out.writeUTF(npc.script);
        }
    }

    /** 3/0 and 3/2: every entered hero on the map, in the groups of their teams (leader first, at his place). */
    private void writeUnits(DataOutputStream out, Hero hero) throws IOException {
        List<Hero> heroes = new ArrayList<>();
        List<List<Hero>> groups = new ArrayList<>();
        for (Session other : sessions.values()) {
            Hero h = other.account.hero;
            if (other.entered && h.map.equals(hero.map) && !heroes.contains(h)) {
                heroes.addAll(social.teamOf(h));
                groups.add(social.teamOf(h));
            }
        }
        out.writeInt(groups.size());
        for (List<Hero> group : groups) {
            Hero leader = group.get(0);
            out.writeInt(group.size());
            for (Hero h : group) {
                h.x = leader.x;
                h.y = leader.y;
                writeRole0(out, h);
                out.writeInt(h.level);
                out.writeInt(h.x);
                out.writeInt(h.y);
            }
            out.writeInt(leader.x);
            out.writeInt(leader.y);
            out.writeInt(0);
        }
    }

    /** One 32x16 isometric ground tile. */
    private static byte[] tilePng() throws IOException {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4C8A3A));
        g.fillPolygon(new int[] {16, 32, 16, 0}, new int[] {0, 8, 16, 8}, 4);
        g.dispose();
        return png(image);
    }

    /** The image as a PNG file's bytes (the art the phone reads from a record). */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
