/*
 * Sets up a windowless device through its own EmulatorContext and starts one GameServer for the
 * whole class. Each test then sends Command2 requests through Cipher connections of type 0 and
 * type 2. Recorder listeners check that each reply reaches onMessage of its own request, and that
 * a failure reaches onMessageSent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.MainMIDlet;
import server.GameServer;

/**
 * Requests go through HttpTransport (connection type 0) and NetConnection (type 2) to the stand-in
 * game server on loopback, and the canvas hands each reply to the listener of its request.
 */
public class NetTest {
	/**
	 * Started once in start() and closed in stop(), so both tests share this server.
	 */
	private static GameServer server;

	/** Keeps what the canvas hands over: a reply of type 0, or a failure. */
	static final class Recorder implements Listener {
		Command2 reply;
		Command2 failure;
		String failureText;

		public synchronized void onMessage(Message m) {
			reply = (Command2) m;
			notifyAll();
		}

		public synchronized void onMessageSent(Message m) {
			failure = (Command2) m;
			try {
				// If readUTF throws, failureText stays null and the assertNotNull in the failure
				// test fails.
				failureText = failure.payload.input.readUTF(); // read here: the canvas shows what is left unread
			} catch (IOException e) {
				// no text
			}
			notifyAll();
		}

		/**
		 * On timeout this returns without any error, so the caller's assertions are what report
		 * the missing reply; wait(100) checks the condition again at least every 100 ms.
		 */
		synchronized void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (reply == null && failure == null && System.currentTimeMillis() < end) {
				wait(100);
			}
		}
	}

	@BeforeClass
	public static void start() throws IOException {
		// the emulator's default device without a window, so that the canvas can be made
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Class.getResourceAsStream reads a name without a leading slash relative to this
			// class's package.
			public java.io.InputStream getResourceAsStream(String name) {
				return NetTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// The device has to be installed before MainCanvas is built on the next line.
		DeviceFactory.setDevice(DeviceImpl.create(context, NetTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		MainMIDlet.canvas = new MainCanvas();
		server = new GameServer(0);
		new Thread(server).start();
	}

	@AfterClass
	public static void stop() throws IOException {
		server.close();
	}

	/**
	 * Every connection gives the canvas its replies and uses the same header as the login.
	 */
	private static Cipher connect(int connectionType) {
		Cipher connection = Cipher.open(connectionType);
		connection.setAddress("127.0.0.1:" + server.getPort());
		connection.setListener(MainMIDlet.canvas);
		connection.setHeader(new byte[] {1, 0, 1, -1, -1});
		return connection;
	}

	/**
	 * Request 1/2 with the same seven-field layout that GameServerTest uses.
	 */
	private static Command2 login(String account) throws IOException {
		DataBuffer buffer = new DataBuffer();
		String[] fields = {"client", "channel", "1.6.9", "", "", account, "secret"};
		for (int i = 0; i < fields.length; i++) {
			buffer.output.writeUTF(fields[i]);
		}
		return new Command2((byte) 1, (byte) 2, -1, 0, buffer);
	}

	private static Recorder send(Cipher connection, Command2 command) {
		Recorder recorder = new Recorder();
		command.listener = recorder;
		connection.send(command);
		return recorder;
	}

	@Test
	public void repliesReachTheirListenersThroughHttpAndSocket() throws Exception {
		// Each connection type logs in its own account, "net0" or "net2".
		int[] types = {0, 2};
		for (int t = 0; t < types.length; t++) {
			Cipher connection = connect(types[t]);
			try {
				Recorder login = send(connection, login("net" + types[t]));
				login.await();
				assertNull(login.failure);
				assertNotNull("login reply, connection type " + types[t], login.reply);
				// The login reply echoes module 1 in subtype and command 2 in category.
				assertEquals(1, login.reply.subtype);
				assertEquals(2, login.reply.category);
				// two requests queued together: each reply finds its own listener by messageId
				Recorder first = send(connection, new Command2((byte) 3, (byte) 9, -1, 0, new DataBuffer()));
				Recorder second = send(connection, new Command2((byte) 12, (byte) 0, -1, 0, new DataBuffer()));
				first.await();
				second.await();
				assertEquals(9, first.reply.category);
				assertEquals(12, second.reply.subtype);
				// Request 12/0 is a poll whose reply starts with a count of pushes; a new session
				// has 0 waiting.
				assertEquals(0, second.reply.payload.input.readInt());
			} finally {
				connection.close();
			}
		}
	}

	@Test
	public void aFailureReplyGoesToOnMessageSent() throws Exception {
		Cipher connection = connect(2);
		try {
			// The server answers 21/9 with a failure.
			Recorder recorder = send(connection, new Command2((byte) 21, (byte) 9, -1, 0, new DataBuffer()));
			recorder.await();
			assertNull(recorder.reply);
			assertNotNull(recorder.failure);
			// A type of 1 marks a failure, as in ProtocolClient.failureText.
			assertEquals(1, recorder.failure.type);
			assertEquals(21, recorder.failure.subtype);
			assertNotNull(recorder.failureText);
		} finally {
			connection.close();
		}
	}
}
