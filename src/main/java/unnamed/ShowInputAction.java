/*
 * On confirm, sends the text of one field to the server as a type 12, subtype 12 message, then
 * marks the owning script command done and clears its owner's command queue; cancel does nothing.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

final class ShowInputAction implements FormListener
{
    private final TextField input;
    private final ScriptCommand owner;

    ShowInputAction(ScriptCommand owner, TextField input)
    {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void confirm()
    {
        try
        {
            DataBuffer output = new DataBuffer();
            // writeUTF writes a two-byte length and then modified UTF-8, so the receiver must read
            // it with readUTF.
            output.output.writeUTF(input.getString());
            Command2 message = new Command2((byte) 12, (byte) 12,
                    ScriptCommand.game.player.id, 0, output);
            message.ready = false;
            message.listener = ScriptCommand.game;
            ((GameFrameCanvas)ScriptCommand.game).wapConnection.send(message);
            // These steps run only after send returns; if writing or sending throws, the command
            // is left unfinished and the queue untouched.
            owner.done = true;
            owner.owner.commands.removeAllElements();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void cancel()
    {
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
