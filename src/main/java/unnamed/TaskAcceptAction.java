/*
 * Handles the player's choice in a task offer list held in target.overlay. The owning command is
 * marked done and the menu reset first. Key code 16384 declines, the row labelled 查看奖励 sends the
 * task name as a type 9, subtype 4 request, and otherwise the task is accepted only if stat 0
 * meets requiredLevels[0] and fewer than 8 tasks are held. Each path that completes clears
 * target.overlay, so the list must still be set when handleKey runs.
 */
package unnamed;

import game.MainMIDlet;

final class TaskAcceptAction implements ListListener
{
    private final String taskName;
    private final RiskScene target;
    private final int[] requiredLevels;
    private final int slot;
    private final ScriptCommand owner;

    TaskAcceptAction(ScriptCommand owner, String taskName, RiskScene target, int[] requiredLevels, int slot)
    {
        this.owner = owner;
        this.taskName = taskName;
        this.target = target;
        this.requiredLevels = requiredLevels;
        this.slot = slot;
    }

    @Override
    public final void handleKey(int choice)
    {
        try
        {
            owner.done = true;
            ((GameFrameCanvas)ScriptCommand.game).setMenuCommands(new int[]{2, 30});
            // Key 16384 sets counter to 0 and reports onTask with 0 and the task name to the host
            // script, so the script sees the decline.
            if (choice == 16384)
            {
                owner.counter = 0;
                ScriptCommand.game.player.sendScriptEvent(owner.owner.host.name, "onTask",
                        new String[]{Integer.toString(owner.counter), taskName}, true);
                target.overlay = null;
                return;
            }
            // The label is read from column 0 of the selected row of the overlay's items.
            if ("查看奖励".equals(target.overlay.items[target.overlay.selected][0]))
            {
                DataBuffer output = new DataBuffer();
                output.output.writeUTF(taskName);
                Command2 message = new Command2((byte) 9, (byte) 4,
                        MainMIDlet.canvas.player.id, 0, output);
                message.listener = MainMIDlet.canvas.player;
                ((GameFrameCanvas)MainMIDlet.canvas).wapConnection.send(message);
                target.overlay = null;
                return;
            }
            // With requiredLevels[0] = 10 and stat 0 at 9, the player is told 10 is needed and
            // nothing is sent.
            if (this.requiredLevels[0] > ScriptCommand.game.player.getData().getStat(0))
            {
                ScriptCommand.game.showMessage(new StringBuffer().append("您等级不够接此任务,需要:").append(this.requiredLevels[0]).toString());
                target.overlay = null;
                return;
            }
            // Eight held tasks is the limit; the check is >= so a ninth accept is refused.
            if (ScriptCommand.game.player.getData().taskCount() >= 8)
            {
                ScriptCommand.game.showMessage("您任务栏已满,不能再接新任务了!");
                target.overlay = null;
                return;
            }
            // Counter 1 marks acceptance for the onTask event, which is sent after the accept
            // request.
            owner.counter = 1;
            ScriptCommand.game.player.sendTaskAccept(taskName, slot);
            ScriptCommand.game.player.sendScriptEvent(owner.owner.host.name, "onTask", new String[]{Integer.toString(owner.counter), taskName}, true);

            // Only when row 1 is selected is a further type 2, subtype 47 message sent, carrying
            // 0, the task name and 1.
            switch (target.overlay.selected)
            {
                case 1:
                    DataBuffer output = new DataBuffer();
                    output.output.writeInt(0);
                    output.output.writeUTF(taskName);
                    output.output.writeInt(1);
                    Command2 message2 = new Command2((byte) 2, (byte) 47,
                            MainMIDlet.canvas.player.id, 0, output);
                    message2.listener = MainMIDlet.canvas.player;
                    ((GameFrameCanvas)MainMIDlet.canvas).wapConnection.send(message2);
                    break;
            }

            this.target.overlay = null;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
