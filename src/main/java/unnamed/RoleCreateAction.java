package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.TextField;

final class RoleCreateAction implements FormListener {

	RoleCreateAction(LoginForm panel, TextField nameField, MainCanvas canvas) {
		this.nameField = nameField;
		this.canvas = canvas;
		this.panel = panel;
	}

	/**
	 * A name that fails hasNoSpace is rejected before anything is sent.
	 */
	public void confirm() {
		if(!MainCanvas.hasNoSpace(nameField.getString())) {
			panel.showScreen(true);
			canvas.showMessage("角色名不合法");
			return;
		}
		try {
			DataBuffer buf = new DataBuffer();
			// Fields go out as name, account, then channel id; the reader must use the same order.
			// A non-numeric channel id throws: nothing is sent and the form comes back with a message.
			buf.output.writeUTF(nameField.getString());
			buf.output.writeUTF(MainCanvas.userAccount);
			buf.output.writeInt(Integer.parseInt(MainMIDlet.channelId));
			Command2 command = new Command2((byte) 2, (byte) 36, canvas.player.id,
					0, buf);
			command.listener = GuildScreen.getInstance();
			command.setArgs(new Object[] {
				nameField.getString()
			});
			((GameFrameCanvas) canvas).wapConnection.send(command);
		} catch(Exception e) {
			panel.showScreen(true);
			canvas.showMessage("创建失败，请重试");
		}
	}

	public void cancel() {
	}

	private final TextField nameField;

	private final MainCanvas canvas;

	private final LoginForm panel;
}
