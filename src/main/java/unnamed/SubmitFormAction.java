/*
 * On confirm, reads a form's text fields and sends them to the server as a message whose type and
 * subtype were fixed at construction, packing the command string and the values in a layout chosen
 * by that pair. An empty field stops the submit with a message and leaves the command unfinished.
 * Type 12 subtype 12 and type 24 subtype 4 send one text limited to three line breaks, type 24
 * subtype 1 sends a numeric command and every value, and any other type sends the command string,
 * the count and every value. Both confirm and cancel reset the menu commands and mark the owning
 * script command done.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.TextField;

final class SubmitFormAction implements FormListener
{
    private final int fieldCount;
    private final TextField[] inputs;
    private final byte type;
    private final byte subtype;
    private final String command;
    private final ScriptCommand owner;

    SubmitFormAction(ScriptCommand owner, int fieldCount, TextField[] inputs, byte type, byte subtype, String command)
    {
        this.owner = owner;
        this.fieldCount = fieldCount;
        this.inputs = inputs;
        this.type = type;
        this.subtype = subtype;
        this.command = command;
    }

    @Override
    public final void confirm()
    {
        try
        {
            String[] values = new String[fieldCount];
            for (int i = 0; i < this.fieldCount; i++)
            {
                values[i] = inputs[i].getString();
                // An empty field shows a message and returns before owner.done is set; later
                // fields are not read.
                if (values[i].equals(""))
                {
                    ScriptCommand.game.showMessage("内容不能为空");
                    values[i] = "";
                    return;
                }
            }
            ((GameFrameCanvas)ScriptCommand.game).setMenuCommands(new int[]{2, 30});
            // The menu commands are reset before this switch, so they stay reset even when a
            // line-break check below refuses the text.
            switch (this.type)
            {
                case 12:
                    switch (this.subtype)
                    {
                        case 12:
                            // A text with three line breaks passes; one with four is refused and
                            // the command stays unfinished.
                            if (MainMIDlet.countOccurrences(values[0], "\n") > 3)
                            {
                                ScriptCommand.game.showMessage("您输入格式错误,一条信息中不能输入超过3个换行");
                                values[0] = "";
                                return;
                            }
                            DataBuffer output2 = new DataBuffer();
                            output2.output.writeUTF(this.command);
                            // Only the first field is sent in this layout; any further fields are
                            // ignored.
                            output2.output.writeUTF(values[0]);
                            Command2 message2 = new Command2(this.type, this.subtype,
                                    ScriptCommand.game.player.id, 0, output2);
                            // Replies to the message are routed to the game's first tab.
                            message2.listener = ScriptCommand.game.tabs[0];
                            message2.ready = false;
                            ((GameFrameCanvas)ScriptCommand.game).wapConnection.send(message2);
                            break;
                    }
                    // A type 12 or 24 message with a subtype not listed sends nothing, yet still
                    // reaches the line that marks the command done.
                    break;
                case 24:
                    switch (this.subtype)
                    {
                        case 4:
                            if (MainMIDlet.countOccurrences(values[0], "\n") > 3)
                            {
                                ScriptCommand.game.showMessage("您输入格式错误,一条信息中不能输入超过3个换行");
                                values[0] = "";
                                return;
                            }
                            DataBuffer output4 = new DataBuffer();
                            output4.output.writeUTF(this.command);
                            output4.output.writeUTF(values[0]);
                            // Extra script arguments are appended from index fieldCount + 5 on;
                            // with two fields and nine arguments, indices 7 and 8 are sent.
                            for (int i = this.fieldCount + 5; i < owner.args.size(); i++)
                            {
                                output4.output.writeUTF(owner.args.elementAt(i).toString());
                            }
                            Command2 message4 = new Command2(this.type, this.subtype,
                                    ScriptCommand.game.player.id, 0, output4);
                            message4.listener = ScriptCommand.game.tabs[0];
                            message4.ready = false;
                            ((GameFrameCanvas)ScriptCommand.game).wapConnection.send(message4);
                            // Only this branch calls ScreenManager.clearAll after sending.
                            ScreenManager.clearAll();
                            break;
                        case 1:
                            DataBuffer output1 = new DataBuffer();
                            // The command string must hold a decimal integer here; otherwise
                            // NumberFormatException is passed on by rethrow before owner.done is
                            // set.
                            output1.output.writeInt(Integer.parseInt(this.command));
                            output1.output.writeInt(this.fieldCount);
                            for (int i = 0; i < this.fieldCount; i++)
                            {
                                output1.output.writeUTF(values[i]);
                            }
                            Command2 message1 = new Command2(this.type, this.subtype,
                                    ScriptCommand.game.player.id, 0, output1);
                            message1.listener = ScriptCommand.game.tabs[0];
                            message1.ready = false;
                            ((GameFrameCanvas)ScriptCommand.game).wapConnection.send(message1);
                            break;
                    }
                    break;
                default:
                    // Layout: the command as UTF, the field count as a four-byte int, then each
                    // value as UTF in field order.
                    DataBuffer output = new DataBuffer();
                    output.output.writeUTF(this.command);
                    output.output.writeInt(this.fieldCount);
                    for (int i = 0; i < this.fieldCount; i++)
                    {
                        output.output.writeUTF(values[i]);
                    }
                    Command2 message = new Command2(this.type, this.subtype,
                            ScriptCommand.game.player.id, 0, output);
                    message.listener = ScriptCommand.game.tabs[0];
                    message.ready = false;
                    ((GameFrameCanvas)ScriptCommand.game).wapConnection.send(message);
            }

            // Reached only after a send or a subtype that sends nothing; every early return above
            // skips it.
            owner.done = true;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void cancel()
    {
        ((GameFrameCanvas)ScriptCommand.game).setMenuCommands(new int[]{2, 30});
        // Cancel reads no field and sends nothing.
        owner.done = true;
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
