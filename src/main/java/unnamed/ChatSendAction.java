/*
 * Confirming passes the field's text to the guild screen's sendGmMail; cancelling does nothing.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

final class ChatSendAction implements FormListener {
	ChatSendAction(LoginForm panel, TextField contentField, MainCanvas canvas) {
		this.panel = panel;
		this.contentField = contentField;
		this.canvas = canvas;
	}

	public final void cancel() {
	}

	public final void confirm() {
		// Null or empty text sends nothing: the form is shown again along with a prompt asking for
		// content.
		if(contentField.getString() == null
				|| contentField.getString().equals("")) {
			panel.showScreen(true);
			canvas.showMessage("请输入内容!");
			return;
		}
		GuildScreen.getInstance().sendGmMail(contentField.getString());
	}

	private final TextField contentField;
	private final MainCanvas canvas;
	private final LoginForm panel;
}
