package unnamed;

/**
 * In these implementations all work happens in confirm, and cancel is empty.
 */
public interface Command3 {
	public void confirm();

	public void cancel();
}
