/*
 * Handles a selection on the option list that ScriptCommand opens for "opt" and "optr". A valid
 * choice closes the overlay, marks the waiting command done and sends an "onOpt" event through
 * game.player.sendScriptEvent with the one-based choice and the stored value; the cancel path
 * sends nothing and leaves command.counter untouched.
 */
package unnamed;

final class ChoiceListener implements ListListener {
    private final RiskScene scene;
    private final String[] options;
    private final int value;
    private final ScriptCommand command;
    private final boolean cancelable;

    ChoiceListener(ScriptCommand cmd, boolean allowCancel, RiskScene s, String[] opts, int val) {
        command = cmd;
        cancelable = allowCancel;
        scene = s;
        options = opts;
        value = val;
    }

    public final void handleKey(int selection) {
        if (cancelable && selection == 16384) {
            ((GameFrameCanvas)ScriptCommand.game).setMenuCommands(new int[]{2, 30});
            scene.overlay = null;
            command.done = true;
        } else {
            // Selection is zero-based and counter one-based, so selection 0 gives 1, which is
            // accepted only while it is at most options.length. An out-of-range value is still
            // written to counter, but the list stays open and done stays false.
            command.counter = selection + 1;
            if (command.counter > 0 && command.counter <= options.length) {
                scene.overlay = null;
                command.done = true;
                ((GameFrameCanvas)ScriptCommand.game).setMenuCommands(new int[]{2, 30});
                ScriptCommand.game.player.sendScriptEvent(command.owner.host.name, "onOpt", new String[]{Integer.toString(command.counter), Integer.toString(value)}, true);
            }
        }
    }
}
