/*
 * Keeps the guild screen's third input field in step with its choice group: whenever that group
 * changes, the field is set to the text of the selected entry.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ChoiceStateListener
implements ItemStateListener {
    private final GuildScreen screen;

    public final void itemStateChanged(Item item) {
        if (item.equals(GuildScreen.getChoiceGroup(this.screen))) {
            this.screen.inputField3.setString(GuildScreen.getChoiceGroup(this.screen).getString(GuildScreen.getChoiceGroup(this.screen).getSelectedIndex()));
        }
    }

    ChoiceStateListener(GuildScreen sCreateDialog) {
        this.screen = sCreateDialog;
    }
}
