package unnamed;

/**
 * Told of a key or a selection in a ScrollList.
 */
public interface ListListener {
	void handleKey(int key);
}
