package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import server.GameServer.Cmd;

/**
 * A plain protocol client for tests: plays a second hero against the stand-in over the socket
 * framing (login 1/2, the game connection, 2/59, map 3/4, polls), so that two-hero jobs can be tried.
 */
public final class ProtocolClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private byte[] header = {1, 0, 1, -1, -1};
    private int sessionId = -1, messageId;
    public int heroId;
    public String heroName;
    /** Pushes received in polls (0/0 and 12/0), oldest first. */
    public final List<Cmd> pushes = new ArrayList<>();

    /** Logs the account in (made on first use) and enters its hero on the map. */
    public ProtocolClient(int port, String account, String password) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        Cmd login = call(1, 2, o -> {
            for (String s : new String[] {"client", "0", "1.6.9", "", "", account, password}) {
                o.writeUTF(s);
            }
        });
        sessionId = login.sessionId;
        header = new byte[] {1, (byte) GameServer.SERVER_ID, (byte) GameServer.LINE_ID, -1, -1};
        poll();
        Cmd enter = pushes.stream().filter(p -> p.module == 1 && p.command == 102).findFirst().orElseThrow();
        DataInputStream e = new DataInputStream(new ByteArrayInputStream(enter.payload));
        e.readUTF();
        e.readUTF();
        heroId = e.readInt();
        String token = e.readUTF();
        DataInputStream hero = new DataInputStream(new ByteArrayInputStream(call(2, 59, o -> {
            o.writeInt(heroId);
            o.writeUTF(token);
            o.writeInt(sessionId);
        }).payload));
        hero.readInt();
        heroName = hero.readUTF();
        if (heroName.isEmpty()) { // a hero new at login has no name: he is named after the account
            call(2, 36, o -> o.writeUTF(account));
            heroName = account;
        }
    }

    /** Sends a request and returns its reply (type 0 success, 1 failure with a text). */
    public synchronized Cmd call(int module, int command, GameServer.Body body) throws IOException {
        Cmd request = new Cmd();
        request.type = 0;
        request.module = (byte) module;
        request.command = (byte) command;
        request.sessionId = sessionId;
        request.messageId = ++messageId;
        request.payload = GameServer.bytes(body);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameServer.write(request, new DataOutputStream(bytes));
        byte[] data = GameServer.transform(bytes.toByteArray());
        out.writeInt(GameServer.MARKER);
        out.write(header);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        if (in.readInt() != GameServer.MARKER) {
            throw new IOException("bad reply marker");
        }
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return GameServer.read(new DataInputStream(new ByteArrayInputStream(GameServer.transform(reply))));
    }

    /** Polls 0/0 and 12/0; their pushes are added to the list. */
    public List<Cmd> poll() throws IOException {
        List<Cmd> received = new ArrayList<>();
        for (int module : new int[] {0, 12}) {
            DataInputStream reply = new DataInputStream(new ByteArrayInputStream(call(module, 0, o -> { }).payload));
            for (int i = reply.readInt(); i > 0; i--) {
                received.add(GameServer.read(reply));
            }
        }
        pushes.addAll(received);
        return received;
    }

    /** The text of a failure reply (type 1), null for a success. */
    public static String failureText(Cmd reply) throws IOException {
        return reply.type == 0 ? null : new DataInputStream(new ByteArrayInputStream(reply.payload)).readUTF();
    }

    public void close() throws IOException {
        socket.close();
    }
}
