package unnamed;

import java.util.Random;

/**
 * A connection to a game server: requests queued by send go out on the connection's own thread,
 * and the canvas is told of each reply. open picks the kind by connection type (0 direct HTTP,
 * 1 HTTP through the carrier proxy, 2 socket). The class also holds the protocol's transform.
 */
public abstract class Cipher implements Runnable {
	public static byte[] key = {(byte)0x5A, (byte)0x3C, (byte)0x71, (byte)0x0E};
	MainCanvas canvas;
	String host;
	int mode;
	volatile boolean running;
	Command2 current;
	boolean busy;
	final MessageQueue queue = new MessageQueue();
	private byte[] header;

	public static Cipher open(int connectionType) {
		if (connectionType == 2) {
			return new NetConnection();
		}
		Cipher connection = new HttpTransport();
		connection.mode = connectionType;
		return connection;
	}

	/**
	 * XOR with the key, repeated; its own inverse, so mode 1 (requests, stored values) and mode 2
	 * (replies) are the same.
	 */
	static byte[] transform(byte[] data, byte[] key, int mode) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	static byte[] crypt(byte[] data, byte[] key, int mode) {
		return transform(data, key, mode);
	}

	public void setAddress(String host) {
		this.host = host;
	}

	/** Takes one of the addresses, chosen at random. */
	public void setAddress(String[] hosts) {
		setAddress(hosts[new Random().nextInt(hosts.length)]);
	}

	public void setListener(MainCanvas canvas) {
		this.canvas = canvas;
	}

	/** The five bytes sent before every request on this connection. */
	public void setHeader(byte[] header) {
		this.header = header;
	}

	byte[] getHeader() {
		return header;
	}

	/** Queues a request; one that blocks the screen marks the connection busy until its reply. */
	public void send(Message message) {
		if (((Command2) message).isReadyOrChildReady()) {
			busy = true;
		}
		enqueue(message);
	}

	public void enqueue(Message message) {
		queue.add(message);
	}

	/**
	 * Stops once the requests still queued have gone out: a temporary connection (an error
	 * report's) is closed right after its send, before its thread has run.
	 */
	public void close() {
		if (queue.isPaused()) {
			stop();
			return;
		}
		new Thread() {
			public void run() {
				while (!queue.isPaused()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				stop();
			}
		}.start();
	}

	public abstract void stop();
}
