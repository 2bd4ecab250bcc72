package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request of the game protocol and, once answered, its reply. The connection hands the finished
 * message to listener: onMessage for a reply of type 0, onMessageSent for any other type.
 */
public abstract class Message {
	public int messageId;
	public Listener listener;

	public abstract void writeTo(DataOutputStream out) throws IOException;

	public abstract void readFrom(DataInputStream in) throws IOException;

	public abstract void setArgs(Object[] args);
}
