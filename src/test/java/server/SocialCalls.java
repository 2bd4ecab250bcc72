package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import server.GameServer.Cmd;

/** The second hero's side of the social jobs, for game.SocialTest and BattleJoinTest (GameServer.Cmd is package-private). */
public final class SocialCalls {
    private SocialCalls() {
    }

    /** A request whose fields are Integers and Strings; the failure text, null on success. */
    public static String call(ProtocolClient client, int module, int command, Object... fields) throws IOException {
        return ProtocolClient.failureText(client.call(module, command, out -> {
            for (Object field : fields) {
                if (field instanceof Integer) {
                    out.writeInt((Integer) field);
                } else {
                    out.writeUTF((String) field);
                }
            }
        }));
    }

    /** Polls, then takes the oldest push of that module and command: its body, null when none came. */
    public static DataInputStream takePush(ProtocolClient client, int module, int command) throws IOException {
        client.poll();
        for (Cmd push : client.pushes) {
            if (push.module == module && push.command == command) {
                client.pushes.remove(push);
                return new DataInputStream(new ByteArrayInputStream(push.payload));
            }
        }
        return null;
    }
}
