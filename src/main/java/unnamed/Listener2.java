package unnamed;

/**
 * Told of a key or a selection in a ScrollList.
 */
public interface Listener2 {
	void handleKey(int key);
}
