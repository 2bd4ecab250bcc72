package unnamed;

import java.util.Vector;

/**
 * The requests a connection has still to send. It counts as paused while it is empty.
 */
final class MessageQueue {
	private final Vector messages = new Vector();

	final synchronized void add(Message message) {
		messages.addElement(message);
	}

	final synchronized boolean isPaused() {
		return messages.isEmpty();
	}

	final synchronized Message[] drain() {
		Message[] result = new Message[messages.size()];
		messages.copyInto(result);
		messages.removeAllElements();
		return result;
	}
}
