/*
 * Contract for a screen on top of Listener: set-up and tear-down, an update step that may throw
 * IOException, drawing, keys with a boolean result, resuming, and switching by index.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public interface Scene extends Listener {
	public abstract void init();

	public abstract void release();

	public abstract void update() throws IOException;

	public abstract void resume();

	public abstract void render(Graphics g);

	public abstract boolean onKey(int i);

	public abstract void switchScene(int i);
}
