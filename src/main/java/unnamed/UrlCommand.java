package unnamed;

/**
 * Opens a URL the server names (push 1/101): each run waits the delay, then fetches the page.
 */
final class UrlCommand implements Runnable {
	private MainCanvas listener;
	private int delay;
	private String url;

	final void setListener(MainCanvas listener) {
		this.listener = listener;
	}

	final void setDelay(int delay) {
		this.delay = delay;
	}

	final void setUrl(String url) {
		this.url = url;
	}

	public final void run() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		WebLoader.fetch(url, GameFrameCanvas.netMode);
	}
}
