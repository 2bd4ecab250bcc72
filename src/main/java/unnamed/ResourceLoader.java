/*
 * Runs on its own thread to load the phone number for the given index and store it in
 * MainCanvas.phoneNumber; the canvas passed to the constructor is not kept.
 */
package unnamed;

import game.MainMIDlet;

final class ResourceLoader extends Thread
{
    private final int index;
    ResourceLoader(GameFrameCanvas canvas, int index)
    {
        this.index = index;
    }

    @Override
    public final void run()
    {
        MainCanvas.phoneNumber = PhoneNumberLoader.load(this.index, MainMIDlet.canvas);
    }
}
