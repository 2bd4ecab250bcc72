/*
 * Two callbacks a form action implements: confirm for submitted input, cancel for dismissal.
 */
package unnamed;

public interface FormListener {
	public void confirm();

	public void cancel();
}
