/*
 * Base class for scenes. It keeps lookup tables of units and items, keyed by name or by numeric
 * code, and copies their sprites into the view. It also drives one speech panel that is tied to
 * one acting unit. addUnit and addItem register both the table entry and the sprite, so view must
 * be set before they run; addItem returns without doing anything when view is null. showDialog
 * arms the panel, paintEffect and handleKey act only while both the panel and its actor are set,
 * and finish clears them. Subclasses supply buildCommands.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractScene
implements Scene {
    public int state;
    protected static MainCanvas game;
    public Hashtable unitsById = new Hashtable();
    public Hashtable itemsByKey = new Hashtable();
    public Hashtable itemsByCode = new Hashtable();
    private Hashtable unitsByCode = new Hashtable();
    public int mapId;
    public int height;
    public Config view;
    public Npc selectedUnit;
    private InfoCard effectPanel;
    private Npc activeUnit;
    public Scene[] layers;
    public int sceneType;
    public String title;
    public String sceneCode;

    /**
     * Drops the view and the name table, resets the canvas menu commands and requests a garbage
     * collection. Because of this, release must come after the scene's last use of addUnit or
     * findNpc.
     */
    public void release() {
        this.view = null;
        this.unitsById = null;
        ((GameFrameCanvas)game).setMenuCommands(new int[]{2, 30});
        System.gc();
    }

    public void switchScene(int n) {
    }

    public void onResume() {
    }

    public abstract Message[] buildCommands(boolean force) throws IOException;

    /**
     * Keyed by name, so a second unit with the same name replaces the first table entry, while its
     * sprite is still added to the view.
     */
    public final void addUnit(Npc item) {
        this.unitsById.put(item.name, item);
        this.view.addSprite(item.sprite);
    }

    public final Npc findNpc(String name) {
        return (Npc)this.unitsById.get(name);
    }

    public final void setCurrentItem(HeroView u) {
        this.selectedUnit = u;
        this.view.setFocus(u.sprite);
    }

    /**
     * The argument is matched against HeroView.id values, because addItem stores items under their
     * id. Returns null if no item has that id.
     */
    public final HeroView findState(int quality) {
        return (HeroView)this.itemsByCode.get(new Integer(quality));
    }

    /**
     * Sprites are added only the first time an id is seen. Adding an item again with the same id
     * refreshes both maps without adding its sprite again. If the item's name has changed, the old
     * name key stays in itemsByKey.
     */
    public final void addItem(HeroView item) {
        if (this.view == null) {
            return;
        }
        if (!this.itemsByCode.containsKey(new Integer(item.id))) {
            this.view.addSprite(item.sprite);
            this.view.addSprite((Sprite)item.sprite);
        }
        this.itemsByKey.put(item.name, item);
        this.itemsByCode.put(new Integer(item.id), item);
    }

    /**
     * Removes the entries by the item's current name and id; view must be non-null here.
     */
    public final void removeItem(HeroView item) {
        this.view.removeSprite(item.sprite);
        this.view.removeSprite((Sprite)item.sprite);
        this.itemsByKey.remove(item.name);
        this.itemsByCode.remove(new Integer(item.id));
    }

    /**
     * Walks the group from last member to first. HeroView members go through addItem. BattleUnit
     * members are keyed by getLevel in unitsByCode, and their sprite is added only for a code not
     * seen before. Other Npc types are skipped.
     */
    public final void registerGroup(UnitGroup list) {
        int n = list.units.size();
        while (--n >= 0) {
            Npc t;
            if ((t = (Npc)list.units.elementAt(n)) instanceof HeroView) {
                this.addItem((HeroView)t);
                continue;
            }
            if (t instanceof BattleUnit) {
                BattleUnit d = (BattleUnit)t;
                if (!this.unitsByCode.containsKey(new Integer(d.getLevel()))) {
                    this.view.addSprite(d.sprite);
                    this.view.addSprite((Sprite)d.sprite);
                }
                this.unitsByCode.put(new Integer(d.getLevel()), d);
            }
        }
    }

    public static void showMessage(ScriptQueue parent, String infoText) {
        InfoCard completeInfo = new InfoCard(infoText);
        completeInfo.setText(1, "sMess");
        completeInfo.setTextAt(26, "sMess");
        completeInfo.setScript("script", parent);
        completeInfo.needsRedraw = true;
        MainCanvas.showAlert(completeInfo);
    }

    /**
     * The panel size is derived from the line height: with lineHeight 12 the two size arguments
     * are 48 and 72.
     */
    public final void showDialog(Npc effectActor, String text) {
        this.activeUnit = effectActor;
        this.effectPanel = new InfoCard(text, MainMIDlet.lineHeight << 2, MainMIDlet.lineHeight * 6);
    }

    public final void finish() {
        this.activeUnit = null;
        this.effectPanel = null;
    }

    public final void paintEffect(Graphics g) {
        if (this.activeUnit == null || this.effectPanel == null) {
            return;
        }
        this.effectPanel.drawScreen(g);
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on x 20, three pixels above the
        // panel's top.
        g.drawImage(ResManager.faceImages[24], 20, this.effectPanel.posY - 3, 3);
        this.activeUnit.sprite.render(g, 20 - this.activeUnit.sprite.gridX, this.effectPanel.posY - this.activeUnit.sprite.gridY);
    }

    /**
     * Returns true whenever a panel is active, even for unhandled keys and when a handler throws,
     * so the caller treats every key as consumed while the panel is shown. Keys 4 and 32 go to the
     * panel; 256, 8192, 8388608 and 16384 go to the actor's talkHandler. Any exception from either
     * handler is swallowed.
     */
    public final boolean handleKey(int gameKey) {
        if (this.activeUnit == null || this.effectPanel == null) {
            return false;
        }
        try {
            switch (gameKey) {
                case 4: 
                case 32: {
                    this.effectPanel.onKey(gameKey);
                    break;
                }
                case 256: 
                case 8192: 
                case 8388608: {
                    this.activeUnit.talkHandler.onKey(gameKey);
                    break;
                }
                case 16384: {
                    this.activeUnit.talkHandler.onKey(16384);
                }
            }
        }
        catch (Exception ignored) {
        }
        return true;
    }

    static {
        // game is read from MainMIDlet.canvas once, when the class is first loaded, and is shared
        // by all scenes.
        game = MainMIDlet.canvas;
    }

    public AbstractScene() {
        new Vector();
    }
}
