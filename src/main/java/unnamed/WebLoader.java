package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a page of the game's web portal (the main menu asks for /wap/cinit.jsp) on its own
 * thread, directly or, in net mode 1, through the carrier proxy. The page is read and dropped.
 */
final class WebLoader implements Runnable {
	private final String baseUrl;
	private int netMode;
	private MainCanvas handler;
	private String url;

	WebLoader(String baseUrl, int netMode) {
		this.baseUrl = baseUrl;
		this.netMode = netMode;
	}

	final void initSession(int netMode) {
		this.netMode = netMode;
	}

	final void setHandler(MainCanvas handler) {
		this.handler = handler;
	}

	/** url is "host:port/path"; wait runs the request on the calling thread. */
	final void request(int id, String url, Object data, boolean wait) {
		this.url = baseUrl + url;
		if (wait) {
			run();
		} else {
			final String target = this.url;
			final int mode = netMode;
			new Thread(new Runnable() {
				public void run() {
					fetch(target, mode);
				}
			}).start();
		}
	}

	public final void run() {
		fetch(url, netMode);
	}

	/** Reads the page at "host:port/path" (an "http://" in front is allowed) and drops it. */
	static void fetch(String url, int netMode) {
		if (url.startsWith("http://")) {
			url = url.substring(7);
		}
		HttpConnection connection = null;
		InputStream in = null;
		try {
			if (netMode == 1) {
				int slash = url.indexOf('/');
				String host = slash < 0 ? url : url.substring(0, slash);
				connection = (HttpConnection) Connector.open("http://" + GameFrameCanvas.proxyAddress + url.substring(host.length()));
				connection.setRequestProperty("X-Online-Host", host);
			} else {
				connection = (HttpConnection) Connector.open("http://" + url);
			}
			in = connection.openInputStream();
			byte[] chunk = new byte[512];
			while (in.read(chunk) > 0) {
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
