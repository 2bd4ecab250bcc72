/*
 * Shows a loading screen while a map is entered and sends the entry requests. init hands pending
 * info cards to the first tab, clears the script, screen and image caches, builds a tip panel,
 * places the party at the player's map position and sends two requests. The first request's reply
 * comes back to this scene and the second goes to the RiskScene. onMessage loads the map from the
 * first reply under the scene's lock and puts the player into it. render draws a progress bar that
 * grows at a fixed rate per frame, with a copy of the player sprite running along its end.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MapEntryScene implements Scene
{
    /**
     * Map scene being loaded; it is also the lock for loading and the listener for the second
     * request.
     */
    private final RiskScene scene;
    private RichTextView panel;
    /**
     * Bar width in pixels, grown by 4 on each render up to 160.
     */
    private int progress;
    private CharSprite loadingEffect;
    
    public final void render(final Graphics graphics) {
        // Reaches 160 after 40 frames and then stays there; the bar spans x 40 to 200 inside the
        // 162-pixel inner frame.
        this.progress += ((this.progress >= 160) ? 0 : 4);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(9008407);
        graphics.fillRect(38, 298, 164, 8);
        graphics.setColor(659761);
        graphics.fillRect(39, 299, 162, 6);
        graphics.setColor(1474764);
        graphics.fillRect(40, 300, this.progress, 4);
        if (this.panel != null) {
            // Panel height is the larger of four lines and the text height plus 20, centred on y =
            // 87 plus two lines. For example, with a 16-pixel line and 30-pixel text, the height
            // is 64 and the top is 87.
            GameFrameCanvas.drawImagePanel(graphics, 0, 87 + (MainMIDlet.lineHeight << 1) - (((this.panel.totalHeight + 20 < (MainMIDlet.lineHeight << 2)) ? (MainMIDlet.lineHeight << 2) : (this.panel.totalHeight + 20)) >> 1), 240, (this.panel.totalHeight + 20 < (MainMIDlet.lineHeight << 2)) ? (MainMIDlet.lineHeight << 2) : (this.panel.totalHeight + 20), ResManager.uiImages[4], "11");
            this.panel.paint(graphics);
        }
        if (this.loadingEffect != null) {
            ++this.loadingEffect.frameIndex;
            // The clone's frame index advances every render, and the clone is drawn at the growing
            // end of the bar.
            this.loadingEffect.render(graphics, 40 + this.progress, 292);
        }
    }
    
    public final void update() {
        // A clock that reads earlier than the last tick time dispatches the "new" command.
        if (System.currentTimeMillis() - GameFrameCanvas.lastTickTime < 0L) {
            ScreenManager.dispatchCommand("new", null);
        }
    }
    
    public final void resume() {
        ((GameFrameCanvas)AbstractScene.game).resetSoftKeys();
    }
    
    public final void release() {
        this.panel = null;
        this.loadingEffect = null;
    }
    
    public final void init() {
        try {
            // Info cards collected so far are handed to the first tab before the managers are
            // cleared.
            final Vector collectPanels = InfoCard.collectPanels(1);
            for (int v = 0; v < collectPanels.size(); ++v) {
                ((RiskScene)AbstractScene.game.tabs[0]).addMessage((InfoCard)collectPanels.elementAt(v));
            }
            ScreenManager.clearAll();
            ScriptQueue.clearAll();
            RiskScene.actorsById = null;
            ResManager.clearImageCache();
            (this.panel = new RichTextView(MainMIDlet.getLoadingTip(), MainMIDlet.font, 220, 0)).setAlignment(3);
            this.panel.setOrigin(120, 80 + (MainMIDlet.lineHeight << 1) + 5);
            this.panel.alignLines(1);
            this.panel.setColor(16774102);
            final DataBuffer dataBuffer = new DataBuffer();
            // Every unit of the player's party is moved to the player's map coordinates before the
            // request goes out.
            for (int i = AbstractScene.game.player.mover.units.size(); --i >= 0; ) {
                ((Npc)AbstractScene.game.player.mover.units.elementAt(i)).sprite.setLocation(AbstractScene.game.player.mapX, AbstractScene.game.player.mapY, 0);
            }
            Command2 command2;
            // With a known map position the request carries the map name and coordinates;
            // otherwise it carries only the map name, under a different second code byte.
            if (AbstractScene.game.player.hasMapPosition()) {
                dataBuffer.output.writeUTF(AbstractScene.game.player.mapName);
                dataBuffer.output.writeInt(AbstractScene.game.player.mapX);
                dataBuffer.output.writeInt(AbstractScene.game.player.mapY);
                command2 = new Command2((byte)3, (byte)1, AbstractScene.game.player.id, 0, dataBuffer);
            }
            else {
                dataBuffer.output.writeUTF(AbstractScene.game.player.mapName);
                command2 = new Command2((byte)3, (byte)4, AbstractScene.game.player.id, 0, dataBuffer);
            }
            command2.listener = this;
            command2.ready = false;
            ((GameFrameCanvas)AbstractScene.game).wapConnection.send(command2);
            final DataBuffer dataBuffer2 = new DataBuffer();
            dataBuffer2.output.writeUTF(AbstractScene.game.player.mapName);
            // This second request is answered to the RiskScene rather than to this scene.
            final Command2 command3 = new Command2((byte)3, (byte)5, AbstractScene.game.player.id, 0, dataBuffer2);
            command3.listener = this.scene;
            command3.ready = false;
            ((GameFrameCanvas)AbstractScene.game).wapConnection.send(command3);
            (this.loadingEffect = AbstractScene.game.player.sprite.cloneActor()).setState((byte)1);
            this.loadingEffect.setDirection((byte)7);
            this.loadingEffect.setEffect(-1);
            this.scene.sendPending();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    MapEntryScene(final RiskScene scene) {
        this.scene = scene;
        this.progress = 0;
        this.loadingEffect = null;
    }
    
    public final void onMessage(final Message message) {
        final Command2 command2 = (Command2)message;
        final byte subtype = command2.subtype;
        final byte category = command2.category;
        final DataInputStream input = command2.payload.input;
        // Only replies with subtype 3 and category 1 or 4 are handled; anything else is ignored.
        switch (subtype) {
            case 3: {
                switch (category) {
                    case 1:
                    case 4: {
                        // Loading runs under the scene's lock, so other code synchronized on the
                        // scene cannot see it half built.
                        synchronized (this.scene) {
                            try {
                                // Scene data is read from the reply first; then the party and the
                                // player are added, the view is positioned on the player's anchor
                                // and the scene resumes.
                                RiskScene.loadScene(this.scene, input);
                                this.scene.registerGroup(AbstractScene.game.player.mover);
                                this.scene.addUnit(AbstractScene.game.player);
                                // the hero is the scene's own unit: the camera follows him, the mini map marks him
                                this.scene.setCurrentItem(AbstractScene.game.player);
                                this.scene.view.findClosed(AbstractScene.game.player.sprite.anchorX, AbstractScene.game.player.sprite.anchorY);
                                this.scene.onResume();
                                // If a fly guide exists it selects the current map, and
                                // FlyGuide.selected is updated too unless tabs[0].sceneType is 6.
                                if (AbstractScene.game.flyGuide != null) {
                                    AbstractScene.game.flyGuide.select(AbstractScene.game.showDefaultCommands().mapId);
                                    if (AbstractScene.game.tabs[0].sceneType != 6) {
                                        FlyGuide.selected = AbstractScene.game.showDefaultCommands().mapId;
                                    }
                                }
                            }
                            catch (Exception ex) {
                                MainMIDlet.logError("SceneRisk MAP_ENTRY:", ex, 12);
                            }
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
    
    public final boolean onKey(final int n) {
        return true;
    }
    
    public final void switchScene(final int n) {
    }
    
    public final void onMessageSent(final Message message) {
    }
    
    // Rethrows checked exceptions from methods whose interface declares none.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
