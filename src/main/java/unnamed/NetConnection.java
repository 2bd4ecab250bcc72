package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection (connection type 2). Each request goes out as the HTTP body does: marker,
 * the five header bytes, length, transformed command. Its PacketReceiver reads the replies and
 * matches them to the requests registered with it.
 */
final class NetConnection extends Cipher {
	private StreamConnection socket;
	private DataInputStream input;
	private DataOutputStream output;
	private PacketReceiver receiver;

	static DataInputStream getInput(NetConnection connection) {
		return connection.input;
	}

	public final void enqueue(Message message) {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
		super.enqueue(message);
	}

	/** Sends the queued requests, with the canvas's own commands, about every 100 ms. */
	public final void run() {
		while (running) {
			try {
				Message[] commands = queue.isPaused() ? null : queue.drain();
				Message[] extra = canvas == null ? null : canvas.collectCommands(this, commands != null);
				if (commands == null) {
					commands = extra;
				} else if (extra != null) {
					Message[] all = new Message[commands.length + extra.length];
					System.arraycopy(commands, 0, all, 0, commands.length);
					System.arraycopy(extra, 0, all, commands.length, extra.length);
					commands = all;
				}
				if (commands != null) {
					sendRequest(commands.length == 1 ? commands[0] : Command2.ofCommands(commands));
				}
				synchronized (this) {
					wait(100);
				}
			} catch (Exception e) {
			}
		}
	}

	private synchronized void sendRequest(Message command) throws IOException {
		canvas.logOutgoing(command);
		if (socket == null) {
			reconnect();
			if (socket == null) {
				return;
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		command.writeTo(out);
		out.close();
		byte[] buffer = Cipher.crypt(data.toByteArray(), Cipher.key, 1);
		current = (Command2) command;
		receiver.addPacket(command);
		try {
			output.writeInt(1051311605);
			output.write(getHeader());
			output.writeInt(buffer.length);
			output.write(buffer);
			output.flush();
		} catch (IOException e) {
			canvas.handleCommandFailure(command, "无法连接服务器，正在尝试重新连接");
			disconnect();
		}
	}

	/** Opens the socket to host and starts a reader for it. */
	final synchronized void reconnect() {
		try {
			socket = (StreamConnection) Connector.open("socket://" + host, Connector.READ_WRITE);
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
		} catch (IOException e) {
			disconnect();
			canvas.onServerError("无法连接服务器");
			return;
		}
		receiver = new PacketReceiver(this);
	}

	/** Stops the reader and closes the socket; the next request opens it again. */
	final synchronized void disconnect() {
		if (receiver != null) {
			receiver.stop();
			receiver = null;
		}
		try {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		input = null;
		output = null;
		socket = null;
	}

	public final void stop() {
		running = false;
		disconnect();
	}
}
