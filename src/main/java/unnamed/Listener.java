package unnamed;

import java.io.IOException;

/**
 * Receives a finished request: onMessage gets a reply of type 0 and reads its payload,
 * onMessageSent gets a reply of any other type (a failure; types 1 and 2 carry a text).
 */
public interface Listener {
	void onMessage(Message m) throws IOException;

	void onMessageSent(Message m) throws IOException;
}
