package unnamed;

import javax.microedition.lcdui.TextField;

final class GoldConvertAction implements FormListener {
	GoldConvertAction(LoginForm panel, TextField amountField, MainCanvas canvas) {
		this.panel = panel;
		this.amountField = amountField;
		this.canvas = canvas;
	}

	public final void cancel() {
	}

	public final void confirm() {
		// Only empty input is rejected here. Non-numeric or out-of-range text makes parseInt throw
		// below, which is caught, so nothing is sent and the user is prompted again.
		if(amountField.getString() == null || amountField.getString().equals("")) {
			panel.showScreen(true);
			canvas.showMessage(
					"请输入您要转换的金条数目");
			return;
		}
		try {
			DataBuffer buf = new DataBuffer();
			buf.output.writeInt(Integer.parseInt(amountField.getString()));
			Command2 command = new Command2((byte) 5, (byte) 5, canvas.player.id,
					0, buf);
			command.listener = GuildScreen.getInstance();
			((GameFrameCanvas) canvas).wapConnection.send(command);
		} catch(NumberFormatException e) {
			panel.showScreen(true);
			canvas.showMessage(
					"请输入您要转换的金条数目");
		} catch(Exception e) {
		}
	}

	private final TextField amountField;
	private final MainCanvas canvas;
	private final LoginForm panel;
}
