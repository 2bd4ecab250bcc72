/*
 * Reacts to a list result on the login screen. The value 16384 is ignored; any other value
 * refreshes the screen with the stored rows and sets menu commands 1 and 24.
 */
package unnamed;

final class CommandHandler implements ListListener {
	CommandHandler(LoginScreen screen, String rows[][]) {
		owner = screen;
		labels = rows;
	}

	public final void handleKey(int i) {
		switch (i) {
		case 16384:
			break;

		default:
			LoginScreen.requestRefresh(owner, labels);
			((GameFrameCanvas) LoginScreen.getHost(owner)).setMenuCommands(new int[] { 1, 24 });
			break;
		}
	}

	private final LoginScreen owner;
	private final String labels[][];
}
