package unnamed;

import game.MainMIDlet;

/**
 * Started by the loading screen: loads the image archives and the settings store, the header
 * file and the stored account and addresses, then sets the canvas's loaded flag.
 */
final class LoaderThread extends Thread {
    private final GameFrameCanvas canvas;

    LoaderThread(GameFrameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            // loadAssets reads the settings store that loadSettings and loadRmsData use. The
            // stored addresses are read after the header file so that they win.
            ResManager.loadAssets();
            GameFrameCanvas.loadSettings();
            GameFrameCanvas.loadHeaderFile();
            GameFrameCanvas.loadRmsData();
        } catch (Exception e) {
            MainMIDlet.logError("LoaderThread.run", e, 2);
        }
        canvas.loaded = true;
    }
}
