package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the stand-in game server over loopback in the client's framing (HttpTransport bodies and
 * the NetConnection socket variant), and reads every reply in the order the client's readers do.
 */
public class GameServerTest {
    private static final byte[] LOGIN_HEADER = {1, 0, 1, -1, -1};
    private GameServer server;
    private int sessionId = -1;
    private int messageId = 100;

    @Before
    public void start() throws IOException {
        server = new GameServer(0);
        new Thread(server).start();
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    /** A request as Command2.writeTo writes it, with the client's current session id. */
    private GameServer.Cmd request(int module, int command, DataOutputStreamWriter body) throws IOException {
        GameServer.Cmd cmd = new GameServer.Cmd();
        cmd.module = (byte) module;
        cmd.command = (byte) command;
        cmd.targetId = -1;
        cmd.sessionId = sessionId;
        cmd.messageId = ++messageId;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        cmd.payload = bytes.toByteArray();
        return cmd;
    }

    private interface DataOutputStreamWriter {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] body(byte[] header, GameServer.Cmd cmd) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        GameServer.write(cmd, new DataOutputStream(data));
        byte[] encoded = GameServer.transform(data.toByteArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1051311605);
        out.write(header);
        out.writeInt(encoded.length);
        out.write(encoded);
        return bytes.toByteArray();
    }

    /** Reads marker, length and command as HttpTransport and PacketReceiver do; keeps the session id. */
    private GameServer.Cmd readReply(DataInputStream in, GameServer.Cmd request) throws IOException {
        assertEquals(1051311605, in.readInt());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        GameServer.Cmd reply = GameServer.read(new DataInputStream(new ByteArrayInputStream(GameServer.transform(data))));
        assertEquals(request.messageId, reply.messageId);
        sessionId = reply.sessionId;
        return reply;
    }

    private GameServer.Cmd post(byte[] header, GameServer.Cmd request) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getPort());
        HttpURLConnection http = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(body(header, request));
        assertEquals(200, http.getResponseCode());
        try (DataInputStream in = new DataInputStream(http.getInputStream())) {
            return readReply(in, request);
        }
    }

    private static DataInputStream payload(GameServer.Cmd reply, int type) {
        assertEquals(type, reply.type);
        return new DataInputStream(new ByteArrayInputStream(reply.payload));
    }

    private static DataOutputStreamWriter account(String name, String password) {
        return out -> {
            for (String s : new String[] {"client", "0", "1.6.9", "", "", name, password}) {
                out.writeUTF(s);
            }
        };
    }

    /** Role.readData section 0. */
    private static int readRole0(DataInputStream in) throws IOException {
        int id = in.readInt();
        in.readUTF();
        in.skipBytes(16);
        in.readUTF();
        in.skipBytes(4 * 9 + 1 + 4);
        in.readUTF();
        in.skipBytes(3 + 1 + 1 + 4 * 4);
        in.readUTF();
        in.readInt();
        in.readUTF();
        return id;
    }

    @Test
    public void loginListsServersAndLines() throws IOException {
        GameServer.Cmd login = request(1, 2, account("alice", "secret"));
        GameServer.Cmd reply = post(LOGIN_HEADER, login);
        DataInputStream in = payload(reply, 0);
        in.readUTF(); // pendingCode
        in.readUTF(); // InfoCard title, RichTextView resources and text, three command pairs
        assertEquals(0, in.readInt());
        in.readUTF();
        for (int i = 0; i < 6; i++) {
            in.readUTF();
        }
        assertEquals("1", in.readUTF());
        assertEquals(0, in.available());
        int userId = reply.targetId;

        in = payload(post(LOGIN_HEADER, request(1, 51, out -> out.writeUTF("0"))), 0);
        assertEquals(1, in.readInt());
        int serverId = in.readInt();
        assertEquals("Stand-in", in.readUTF());

        in = payload(post(LOGIN_HEADER, request(1, 52, out -> {
            out.writeInt(serverId);
            out.writeUTF("1.6.9");
            out.writeInt(0);
            out.writeUTF("0");
        })), 0);
        assertEquals(1, in.readInt());
        in.readInt();
        in.readUTF();
        in.readUTF();
        assertEquals(2, in.readInt()); // open
        assertEquals(0, in.readInt()); // address index
        assertEquals(0, in.available());

        // an unknown server is refused with a text (LoginScreen shows type 1), a wrong password too
        assertEquals("no such server", payload(post(LOGIN_HEADER, request(1, 52, out -> {
            out.writeInt(99);
            out.writeUTF("1.6.9");
            out.writeInt(0);
            out.writeUTF("0");
        })), 1).readUTF());
        payload(post(LOGIN_HEADER, request(1, 2, account("alice", "wrong"))), 1);
        assertEquals(userId, post(LOGIN_HEADER, request(1, 2, account("alice", "secret"))).targetId);
    }

    @Test
    public void freeAccountEntersTheMapOverTheSocket() throws IOException {
        DataInputStream in = payload(post(LOGIN_HEADER, request(1, 27, out -> {
            out.writeUTF("platform");
            out.writeUTF("0");
            out.writeUTF("1.6.9");
            out.writeUTF("");
            out.writeUTF("");
            out.writeInt(1);
        })), 0);
        String name = in.readUTF();
        String password = in.readUTF();
        assertTrue(name.startsWith("[\u514d]"));

        in = payload(post(LOGIN_HEADER, request(1, 32, out -> {
            account(name, password).write(out);
            out.writeInt(-1);
            out.writeInt(-1);
        })), 0);
        byte serverId = (byte) in.readInt();
        byte lineId = (byte) in.readInt();
        assertEquals(1, in.readInt());
        in.readInt();
        in.readUTF();
        in.readUTF();
        assertEquals(0, in.available());

        byte[] gameHeader = {1, serverId, lineId, -1, -1};
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream sin = new DataInputStream(socket.getInputStream());
            // the first request of the game connection: its poll reply carries the 1/102 push
            GameServer.Cmd poll = request(0, 0, o -> { });
            out.write(body(gameHeader, poll));
            in = payload(readReply(sin, poll), 0);
            assertEquals(1, in.readInt());
            GameServer.Cmd push = GameServer.read(in);
            assertEquals(102, push.command);
            assertEquals(poll.messageId, push.messageId);
            in = payload(push, 0);
            assertEquals(Byte.toString(serverId), in.readUTF());
            assertEquals(Byte.toString(lineId), in.readUTF());
            int heroId = in.readInt();
            String token = in.readUTF();
            assertEquals(sessionId, in.readInt());

            GameServer.Cmd enter = request(2, 59, o -> {
                o.writeInt(heroId);
                o.writeUTF(token);
                o.writeInt(sessionId);
                for (int i = 0; i < 8; i++) {
                    o.writeUTF("");
                }
            });
            out.write(body(gameHeader, enter));
            in = payload(readReply(sin, enter), 0);
            // HeroView: Role sections 0 1 2 3 8 4 5 6, map, bind map, notices, rank
            assertEquals(heroId, readRole0(in));
            in.skipBytes(4 * 7 + 4 * 14 + 4 * (GameServer.EQUIP_SLOTS + GameServer.CARD_SLOTS));
            assertEquals(-1, in.readInt());
            in.skipBytes(4 * 3);
            assertEquals(1000, in.readInt());
            in.skipBytes(4 * 4 + 4 + 4 + 4);
            String map = in.readUTF();
            in.skipBytes(8);
            in.readUTF();
            in.skipBytes(8);
            assertEquals(0, in.readInt());
            in.readInt();
            in.readUTF();
            assertEquals(0, in.available());

            GameServer.Cmd load = request(3, 4, o -> o.writeUTF(map));
            out.write(body(gameHeader, load));
            in = payload(readReply(sin, load), 0);
            in.readInt();
            assertEquals(map, in.readUTF());
            in.readUTF();
            in.skipBytes(4 * 8);
            // Config: images, tile parts, tile info, animations, sprites, markers, cells
            assertEquals(1, in.readInt());
            in.skipBytes(in.readInt());
            in.skipBytes(in.readByte() * in.readByte() * 2);
            in.skipBytes(in.readByte() * 2);
            assertEquals(0, in.readByte());
            assertEquals(0, in.readByte());
            assertEquals(0, in.readByte());
            in.skipBytes(in.readByte() * in.readByte() * 4);
            assertEquals(0, in.readInt());
            assertEquals(0, in.available());

            // a batch: the move and the chat poll come back in order, under their own ids
            GameServer.Cmd move = request(3, 0, o -> {
                o.writeInt(3);
                o.writeInt(4);
            });
            GameServer.Cmd chat = request(12, 0, o -> { });
            GameServer.Cmd batch = request(0, 2, o -> {
                o.writeInt(2);
                GameServer.write(move, o);
                GameServer.write(chat, o);
            });
            out.write(body(gameHeader, batch));
            in = payload(readReply(sin, batch), 0);
            assertEquals(2, in.readInt());
            GameServer.Cmd moved = GameServer.read(in);
            assertEquals(move.messageId, moved.messageId);
            assertEquals(chat.messageId, GameServer.read(in).messageId);
            in = payload(moved, 0);
            assertEquals(1, in.readInt());
            assertEquals(1, in.readInt());
            assertEquals(heroId, readRole0(in));
            in.readInt();
            assertEquals(3, in.readInt());
            assertEquals(4, in.readInt());

            GameServer.Cmd unknown = request(21, 9, o -> o.writeUTF("x"));
            out.write(body(gameHeader, unknown));
            payload(readReply(sin, unknown), 1).readUTF();
        }
    }

    @Test
    public void registerRenamesTheFreeAccount() throws IOException {
        DataInputStream in = payload(post(LOGIN_HEADER, request(1, 27, out -> {
            for (int i = 0; i < 5; i++) {
                out.writeUTF("");
            }
            out.writeInt(1);
        })), 0);
        String name = in.readUTF();
        String password = in.readUTF();
        payload(post(LOGIN_HEADER, request(1, 32, out -> {
            account(name, password).write(out);
            out.writeInt(-1);
            out.writeInt(-1);
        })), 0);
        byte[] gameHeader = {1, 1, 1, -1, -1};
        DataOutputStreamWriter register = out -> {
            for (String s : new String[] {name, password, "bob", "pw", "pw2", "", "client", "0", "1.6.9"}) {
                out.writeUTF(s);
            }
        };
        payload(post(gameHeader, request(1, 22, register)), 0);
        payload(post(gameHeader, request(1, 22, register)), 1); // the old account is gone
        payload(post(LOGIN_HEADER, request(1, 2, account("bob", "x"))), 1);
        payload(post(LOGIN_HEADER, request(1, 2, account("bob", "pw"))), 0);
    }
}
