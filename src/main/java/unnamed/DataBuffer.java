/*
 * Holds one command payload in two directions: writes go to an in-memory byte stream through
 * output, while input reads bytes that were either received by readFrom or copied from the written
 * ones by sync. setCommands serializes a command list into output, and writeTo emits it behind the
 * int length prefix that readFrom expects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataBuffer {
	private int length;
	private ByteArrayOutputStream bytes;
	public DataInputStream input;
	public DataOutputStream output;
	private Message[] commands;
	public DataBuffer() {
		bytes = new ByteArrayOutputStream();
		output = new DataOutputStream(bytes);
	}
	public final void readFrom(DataInputStream in) throws IOException {
		length = in.readInt();
		if (length < 0) {
			throw new IOException("invalid length " + length);
		}
		byte[] buf = readBytes(in, length);
		// Closing a ByteArrayInputStream has no effect, so input stays readable after this close.
		input = new DataInputStream(new ByteArrayInputStream(buf));
		input.close();
	}
	public final void writeTo(DataOutputStream out) throws IOException {
		output.close();
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}
	public final int getSize() {
		return bytes.size();
	}
	public final int getLength() {
		return length;
	}
	public final String toString() {
		return new StringBuffer().append(" ct ").append(super.toString()).toString();
	}
	/**
	 * After sync, getLength equals getSize; any checked exception is rethrown unchecked.
	 */
	public final void sync() {
		try {
			output.close();
			byte[] data = bytes.toByteArray();
			length = data.length;
			input = new DataInputStream(new ByteArrayInputStream(data));
			input.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public final void setCommands(Message[] cmds) throws IOException {
		commands = cmds;
		// Same layout that Command2.readAll expects: an int count, then each command's own writeTo
		// output.
		output.writeInt(commands.length);
		int i = 0;
		for (int j = commands.length; i < j; i++) {
			commands[i].writeTo(output);
		}
	}
	public final Message[] getCommands() {
		return commands;
	}
	// Reads len bytes in chunks so memory grows only as data actually arrives.
	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			// For len 20000 this reads chunks of 8192, 8192 and 3616 bytes; readFully throws if
			// the stream ends first.
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
