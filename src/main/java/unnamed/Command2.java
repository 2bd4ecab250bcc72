/*
 * Builds, serializes and parses network commands: a 17-byte header of three bytes, three ints and
 * a short, then a DataBuffer payload sent as an int length and raw bytes. Outgoing commands take
 * the next value of a shared counter as messageId. ofCommands packs several commands into one
 * payload, and readAll splits that payload back out. sessionId is static, so reading any command
 * overwrites the value that every command writes.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Command2 extends Message {
	/**
	 * Shared by all instances, seeded at MainMIDlet.random(1000) plus one, and advanced once per
	 * command built by the private five-argument constructor.
	 */
	private static int counter = MainMIDlet.random(1000) + 1;
	public byte type;
	public byte subtype;
	public byte category;
	public int targetId;
	public static int sessionId = -1;
	public long timestamp;
	public DataBuffer payload;
	public boolean ready = true;
	public Object[] args;
	public int priority;
	public Command2() {
	}
	private Command2 (DataInputStream in) throws IOException {
		payload = new DataBuffer();
		readFrom(in);
	}
	public Command2(byte subtype, byte category, int targetId, int sessionId, DataBuffer buffer) {
		// type becomes -3 when GameFrameCanvas.settingValues[1][1] is positive, otherwise 0; the
		// other values pass through unchanged.
		this(GameFrameCanvas.settingValues[1][1] > 0 ? (byte) -3 : (byte) 0, subtype, category, targetId, buffer);
	}
	private Command2(byte type, byte subtype, byte category, int targetId, DataBuffer buffer) {
		counter++;
		initFields(type, subtype, category, targetId, counter, buffer);
	}
	private void initFields(byte type, byte subtype, byte category, int targetId, int sessionId, DataBuffer buffer) {
		this.type = type;
		this.subtype = subtype;
		this.category = category;
		this.targetId = targetId;
		this.messageId = sessionId;
		this.payload = buffer;
		this.timestamp = System.currentTimeMillis();
	}
	/**
	 * Reads only the header and discards the two-byte timestamp; the caller must consume the
	 * payload separately.
	 */
	public final void readFields(DataInputStream in) throws IOException {
		type = in.readByte();
		subtype = in.readByte();
		category = in.readByte();
		targetId = in.readInt();
		sessionId = in.readInt();
		messageId = in.readInt();
		in.readShort();
	}
	public final void copyFrom(Command2 other) {
		type = other.type;
		subtype = other.subtype;
		category = other.category;
		targetId = other.targetId;
		messageId = other.messageId;
	}
	public final void readFrom(DataInputStream in) throws IOException {
		byte type = in.readByte();
		byte subtype = in.readByte();
		byte category = in.readByte();
		int targetId = in.readInt();
		sessionId = in.readInt();
		int messageId = in.readInt();
		in.readShort();
		payload.readFrom(in);
		// initFields stamps timestamp with the local receive time, so the short read from the wire
		// is not kept.
		initFields(type, subtype, category, targetId, messageId, payload);
	}
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeByte(subtype);
		out.writeByte(category);
		out.writeInt(targetId);
		out.writeInt(sessionId);
		out.writeInt(messageId);
		timestamp = System.currentTimeMillis();
		out.writeShort((short)timestamp);
		payload.writeTo(out);
	}
	public final void setArgs(Object[] args) {
		this.args = args;
	}
	public static final Command2 ofCommands(Message[] commands) throws IOException {
		DataBuffer buffer = new DataBuffer();
		buffer.setCommands(commands);
		// The int -1 arguments select the public constructor, giving subtype 0 and category 2, the
		// pair that isReadyOrChildReady checks for.
		return new Command2((byte) 0, (byte) 2, -1, -1, buffer);
	}
	public static final Command2[] readAll(DataBuffer buffer) throws IOException {
		DataInputStream in = buffer.input;
		int count = in.readInt();
		// count may not exceed the bytes still available; e.g. count 1000 with 50 bytes left is
		// rejected before the array is allocated.
		if (count < 0 || count > in.available()) {
			throw new IOException("invalid command count " + count);
		}
		Command2[] result = new Command2[count];
		int i = 0;
		for (int j = result.length; i < j; i++) {
			result[i] = new Command2(in);
		}
		return result;
	}
	public final String toString() {
		return new StringBuffer().append(" cmd ").append(type).append(" ").append(subtype).append(" ").append(category).append(" rid=").append(targetId).append("   ").append(sessionId).append(" ").append(messageId).append(payload).toString();
	}
	public final int getSize() {
		// Counts the 17 header bytes plus the bytes written to the payload so far; the payload's
		// four-byte length prefix is not included.
		int i = 17;
		i += payload.getSize();
		return i;
	}
	public final int getDeclaredSize() {
		int i = 17;
		i += payload.getLength();
		return i;
	}
	public final boolean isReadyOrChildReady() {
		Message[] cmds = payload.getCommands();
		// Only batches built locally through setCommands have a commands array; received ones fall
		// back to their own ready flag.
		if (subtype == 0 && category == 2 && cmds != null) {
			int i = 0;
			for (int j = cmds.length; i < j; i++) {
				if (((Command2) cmds[i]).ready) {
					return true;
				}
			}
			return false;
		}
		return ready;
	}
}
