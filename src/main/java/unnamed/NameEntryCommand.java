/*
 * Confirms or cancels the role-name form. Confirm copies the text field into the canvas's
 * role-name value. If hasNoSpace returns false it shows an error and clears the value; if the name
 * is longer than six characters it shows an error; otherwise it closes the form. Cancel drops the
 * field, the form and the value.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

final class NameEntryCommand implements FormListener {
	NameEntryCommand(NameForm nameForm) {
		form = nameForm;
	}

	public final void confirm() {
		MainCanvas.setRoleNameValue(NameForm.getCanvas(form), MainCanvas.getRoleNameField(NameForm.getCanvas(form))
				.getString());
		if (!MainCanvas.hasNoSpace(MainCanvas.getRoleName(NameForm.getCanvas(form)))) {
			NameForm.getCanvas(form).showError("角色名不合法");
			MainCanvas.setRoleNameValue(NameForm.getCanvas(form), "");
		} else if (MainCanvas.getRoleName(NameForm.getCanvas(form)).length() > 6) {
			NameForm.getCanvas(form).showError("名称最多六个字");
		} else {
			MainCanvas.getRoleNameForm(NameForm.getCanvas(form)).showScreen(false);
		}
	}

	public final void cancel() {
		MainCanvas.setRoleNameField(NameForm.getCanvas(form), (TextField) null);
		MainCanvas.setRoleNameForm(NameForm.getCanvas(form), (LoginForm) null);
		MainCanvas.setRoleNameValue(NameForm.getCanvas(form), "");
	}

	private final NameForm form;
}
