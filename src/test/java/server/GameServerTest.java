/*
 * Logs the account "payer" in over a type-0 connection to a GameServer running on its own thread,
 * and gives the canvas a second, game connection to the same server. It then runs two SmsSender
 * sends, one while the sms Connection refuses to send and one while it accepts. The server must
 * end up holding exactly one report for "payer". The login connection, the game connection and the
 * server are closed in the finally block whether or not an assertion fails.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import game.MainMIDlet;
import unnamed.Cipher;
import unnamed.Command2;
import unnamed.DataBuffer;
import unnamed.HeroView;
import unnamed.Listener;
import unnamed.MainCanvas;
import unnamed.Message;
import unnamed.Role;
import unnamed.SmsSender;

/**
 * Paying by SMS: SmsSender sends through the sms stand-in and reports the payment (100/18) over the
 * game connection (the client's HttpTransport) to the stand-in game server on loopback.
 */
public class GameServerTest {
    @Test
    public void smsPaymentIsReportedOnlyWhenTheSendSucceeds() throws Exception {
        // the emulator's default device without a window, so that the canvas can be made
        Field emulator = Headless.class.getDeclaredField("emulator");
        // setAccessible lets the reflective read of the emulator field work whatever its access
        // is; initParams then sets up the default device with in-memory record stores.
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The device has to be set up before this line, because the canvas is built from it;
        // MainMIDlet.canvas is static, so the canvas also stays set for any test that runs after
        // this one.
        MainCanvas canvas = new MainCanvas();
        MainMIDlet.canvas = canvas;
        GameServer server = new GameServer(0);
        new Thread(server).start();
        Cipher login = Cipher.open(0);
        try {
            login.setAddress("127.0.0.1:" + server.getPort());
            login.setListener(canvas);
            // The login header; the game connection below sends a different second byte, just as
            // ProtocolClient replaces its header once it has logged in.
            login.setHeader(new byte[] {1, 0, 1, -1, -1});
            DataBuffer buffer = new DataBuffer();
            // Seven UTF fields in the order ProtocolClient also sends them, the last two being the
            // account and its password.
            for (String s : new String[] {"client", "0", "1.6.9", "", "", "payer", "secret"}) {
                buffer.output.writeUTF(s);
            }
            Command2 request = new Command2((byte) 1, (byte) 2, -1, 0, buffer);
            List<Message> replies = new ArrayList<>();
            request.listener = new Listener() {
                public void onMessage(Message m) {
                    synchronized (replies) {
                        replies.add(m);
                    }
                }

                // A failure reply to the login comes here and is dropped, so the loop below runs
                // until its deadline and assertNotNull then fails.
                public void onMessageSent(Message m) {
                }
            };
            login.send(request);
            // The loop checks every 50 ms for up to 10 s, which is at most about 200 checks.
            long end = System.currentTimeMillis() + 10000;
            while (replies.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertNotNull("logged in", replies.isEmpty() ? null : replies.get(0));
            // The name that smsReports is later queried with.
            MainCanvas.userAccount = "payer";
            canvas.player = new HeroView(new Role());
            canvas.wapConnection = Cipher.open(0);
            canvas.wapConnection.setAddress("127.0.0.1:" + server.getPort());
            canvas.wapConnection.setListener(canvas);
            canvas.wapConnection.setHeader(new byte[] {1, 1, 1, -1, -1});

            // With paid false, sms Connection.send throws "unpaid", so this send must leave no
            // report on the server.
            new SmsSender("10086", "first", "card").run(); // unpaid: refused, nothing is reported
            // paid is a static flag, so the finally block resets it to keep later sends refusing.
            org.microemu.cldc.sms.Connection.setPaid(true);
            try {
                new SmsSender("10086", "second", "card").run();
            } finally {
                org.microemu.cldc.sms.Connection.setPaid(false);
            }
            end = System.currentTimeMillis() + 10000;
            while (server.smsReports("payer").isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // A list with exactly this one entry shows that the second send, which succeeded, was
            // reported and the refused first send was not.
            assertEquals(Arrays.asList("10086|second|card"), server.smsReports("payer"));
        } finally {
            login.close();
            if (canvas.wapConnection != null) {
                canvas.wapConnection.close();
            }
            server.close();
        }
    }
}
