/*
 * Lets the private-chat form react to its choices. When the chat-type group is moved to the entry
 * whose type code is 2, it fills the supplied choice group from noticeList and puts that group and
 * the target text field at the top of the form. Moving to any other entry empties the group and
 * takes both items back out. Picking a name copies it into the target field. Every change then
 * records the chat type for the selected entry.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ChatFormListener implements ItemStateListener {
	ChatFormListener(MainCanvas canvas, ChoiceGroup group) {
		owner = canvas;
		choiceGroup = group;
	}

	public final void itemStateChanged(Item item) {
		try {
			for (int i = 0; i < MainCanvas.getChatTypes(owner).length; i++) {
				if (MainCanvas.getChatTypes(owner)[i] == 2) {
					if (item.equals(MainCanvas.getChatTypeGroup(owner))
							&& MainCanvas.getChatTypeGroup(owner).getSelectedIndex() == i) {
						// Walks noticeList from its last element down to the first, so the most
						// recently added name is appended first.
						for (int j = MainCanvas.noticeList.size(); --j >= 0;) {
							choiceGroup.append(MainCanvas.noticeList.elementAt(j).toString(), null);
						}

						((Form) MainCanvas.getPrivateForm(owner)).insert(0, choiceGroup);
						((Form) MainCanvas.getPrivateForm(owner)).insert(1, MainCanvas.getPrivateTargetField(owner));
					} else if (MainCanvas.getChatTypeGroup(owner).getSelectedIndex() != i
							&& ((Form) MainCanvas.getPrivateForm(owner)).size() != 3
									+ MainCanvas.getPrivateForm(owner).imageItems.length) {
						choiceGroup.deleteAll();
						((Form) MainCanvas.getPrivateForm(owner)).delete(0);
						((Form) MainCanvas.getPrivateForm(owner)).delete(0);
					} else if (MainCanvas.getChatTypeGroup(owner).getSelectedIndex() != i) {
						// The items were already removed, so only the stale choices are cleared.
						choiceGroup.deleteAll();
					}
				}
			}

			if (choiceGroup != null && item.equals(choiceGroup)) {
				MainCanvas.getPrivateTargetField(owner).setString(choiceGroup.getString(choiceGroup.getSelectedIndex()));
			}
			// Runs on every item change, not only on chat-type changes, so the stored type always
			// follows the current selection.
			MainCanvas.setChatType(owner,
					MainCanvas.getChatTypes(owner)[MainCanvas.getChatTypeGroup(owner).getSelectedIndex()]);
		} catch (Exception exception) {
			// Any failure is printed and swallowed, so the form keeps running with whatever
			// partial changes were made.
			exception.printStackTrace();
		}
	}

	private final MainCanvas owner;
	private final ChoiceGroup choiceGroup;
}
