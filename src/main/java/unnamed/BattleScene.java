/*
 * Battle scene that hands most of its work to one sub-screen chosen by state. switchScene releases
 * the old sub-screen, creates a loader (0), menu (5), turn handler (6), action handler (7) or
 * finisher (8), then calls its init and resume. Each update ticks every unit in unitGroups and
 * then the sub-screen. render draws the tab view, the background image, group owners and units,
 * then the sub-screen. Keys and most messages are passed on to the sub-screen; categories 10, 11
 * and 12 are queued, and category 30 marks a unit and may reorder the player's party.
 * Package-level static accessors expose private fields and shared caches to other classes in the
 * package.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
extends AbstractScene {
    public Vector pending;
    public Command2 hudButton;
    public Command2 activeButton;
    private Scene substate;
    /**
     * When set, buildCommands waits 8 seconds between polls instead of 4.
     */
    public static boolean hurryMode;
    public UnitGroup[] unitGroups;
    public UnitGroup enemyGroup;
    public int turnCounter;
    public boolean paused = false;
    public static Cursor fontSheet;
    public static Image[] digitImages;
    public static NumberFont[] numberFonts;
    /**
     * Filled by onMessage with messages of categories 10, 11 and 12.
     */
    Vector queuedCommands = new Vector();
    /**
     * Time of the last poll that got past the throttle in buildCommands; it starts at 0, so the
     * first call always passes.
     */
    private long lastActionTime;
    private HeroView currentMenu;
    private static Skill cachedA;
    private static Card cachedB;
    private static SlotState cachedC;
    private int unitCursor;
    /**
     * Starts at 1; nextTurn returns the current value and then increments it.
     */
    private int turnIndex = 1;
    private Animation hudRenderer;
    PixelImage image;
    int shakeOffset = 0;
    /**
     * Frame counter for shakeDraw. It is set to 0 when the class is loaded, and drawing stops once
     * it passes 20.
     */
    public static int shakeFrames;
    static int[][] hitTables;
    static int[][] layouts;
    public static int frameSeq;

    /**
     * Unless force is set, returns null when fewer than 4000 ms have passed since the last
     * accepted call (8000 ms in hurryMode). States 5 to 8 queue a category 12 command, and states
     * 5 and 6 also queue a category 0 command. Both commands are marked not ready, given priority
     * 3 and routed back to the current screen. Example: in state 6, 4500 ms after the last call
     * and not hurrying, the method returns two messages, category 12 first.
     */
    public final Message[] buildCommands(boolean force) {
        long now = System.currentTimeMillis();
        if (!force) {
            if (hurryMode) {
                if (now - this.lastActionTime < 8000L) {
                    return null;
                }
            } else if (now - this.lastActionTime < 4000L) {
                return null;
            }
        }
        // The timestamp is updated before the state is checked, so a call made in any other state
        // still restarts the wait.
        this.lastActionTime = now;
        Vector commands = new Vector();
        switch (this.state) {
            case 5: 
            case 6: 
            case 7: 
            case 8: {
                Command2 command = new Command2((byte)12, (byte)0, game.player.id, 0, new DataBuffer());
                command.ready = false;
                command.priority = 3;
                command.listener = game.screens[game.currentScreen];
                commands.addElement(command);
                break;
            }
        }
        switch (this.state) {
            case 5: 
            case 6: {
                Command2 command = new Command2((byte)0, (byte)0, game.player.id, 0, new DataBuffer());
                command.ready = false;
                command.priority = 3;
                command.listener = game.screens[game.currentScreen];
                commands.addElement(command);
                break;
            }
        }
        if (commands.isEmpty()) {
            return null;
        }
        Message[] result = new Message[commands.size()];
        commands.copyInto(result);
        return result;
    }

    /**
     * n must be one of 0, 5, 6, 7 or 8. For any other value, substate is still null when init is
     * called, because the old sub-screen has already been released.
     */
    public final void switchScene(int n) {
        if (this.substate != null) {
            this.substate.release();
            this.substate = null;
        }
        this.state = n;
        switch (this.state) {
            case 0: {
                this.substate = new SceneLoader(this);
                break;
            }
            case 5: {
                this.substate = new BattleMenuScreen(this);
                break;
            }
            case 6: {
                this.substate = new BattleTurnHandler(this);
                break;
            }
            case 7: {
                this.substate = new BattleActionHandler(this);
                break;
            }
            case 8: {
                this.substate = new BattleFinisher(this);
            }
        }
        this.substate.init();
        this.substate.resume();
    }

    /**
     * Three phases, chosen by the frame count. Below 5, the image is shifted down by 3*(3-frames)
     * pixels: 9 at frame 0 and -3 at frame 4. Frames 5 to 9 draw it in place. Frames 10 to 20 draw
     * two copies moved 2*(frames-5) pixels each way, which is 10 at frame 10. Anchor 17 is
     * TOP|HCENTER. After 21 calls nothing is drawn until shakeFrames is reset.
     */
    public static void shakeDraw(Graphics g, Image image, int x, int y, int width, int height) {
        if (shakeFrames > 20) {
            return;
        }
        if (shakeFrames < 5) {
            g.drawImage(image, x, y + 3 * (3 - shakeFrames), 17);
        } else if (shakeFrames < 10) {
            g.drawImage(image, x, y, 17);
        } else {
            MainMIDlet.drawImageFlipped(g, image, x - 2 * (shakeFrames - 5), y, 17, 1, 1, 0, 0);
            MainMIDlet.drawImageFlipped(g, image, x + 2 * (shakeFrames - 5), y, 17, 1, 1, 1, 0);
        }
        ++shakeFrames;
    }

    /**
     * Passes the panels from InfoCard.collectPanels(1) to the first tab, clears the screens, loads
     * the hud animation and enters state 0. It builds the digit images and number fonts only when
     * they are still null, because they are static and reused across battles. Each font slices its
     * sheet into one frame per character, so the 11 characters of "-0123456789" give 11 columns.
     * Any failure is logged under SceneBattleInit, and the remaining steps are skipped.
     */
    public final void init() {
        try {
            Vector guide = InfoCard.collectPanels(1);
            for (int i = 0; i < guide.size(); ++i) {
                InfoCard t = (InfoCard)guide.elementAt(i);
                ((RiskScene)game.tabs[0]).addMessage(t);
            }
            ScreenManager.clearAll();
            this.hudRenderer = new Animation("", "guihuo.d");
            this.switchScene(0);
            if (digitImages == null) {
                Cursor cs = new Cursor(ResManager.battleImages[0], 4, 1);
                BattleScene.digitImages = new Image[4];
                for (int i = 0; i < digitImages.length; ++i) {
                    BattleScene.digitImages[i] = cs.getFrame(i);
                }
            }
            if (numberFonts == null) {
                BattleScene.numberFonts = new NumberFont[4];
                BattleScene.numberFonts[0] = new NumberFont(new Cursor(ResManager.battleImages[7], 11, 1), "-0123456789");
                BattleScene.numberFonts[0].setSpacing(17);
                BattleScene.numberFonts[1] = new NumberFont(new Cursor(ResManager.battleImages[4], 11, 1), "-0123456789");
                BattleScene.numberFonts[1].setSpacing(17);
                BattleScene.numberFonts[2] = new NumberFont(new Cursor(ResManager.battleImages[6], 11, 1), "+0123456789");
                BattleScene.numberFonts[2].setSpacing(17);
                BattleScene.numberFonts[3] = new NumberFont(new Cursor(ResManager.battleImages[5], 12, 1), "0123456789.%");
                BattleScene.numberFonts[3].setSpacing(17);
                BattleScene.fontSheet = new Cursor(ResManager.battleImages[2], 27, 1);
                BattleScene.fontSheet.spacing = 24;
            }
        }
        catch (Exception e) {
            MainMIDlet.logError("SceneBattleInit", e, 11);
        }
    }

    public final void resume() {
    }

    public final void update() throws IOException {
        // A negative elapsed time means the clock now reads earlier than the canvas's last tick;
        // in that case "new" is dispatched to ScreenManager.
        if (System.currentTimeMillis() - GameFrameCanvas.lastTickTime < 0L) {
            ScreenManager.dispatchCommand("new", null);
        }
        // Outside state 0, every unit in every group is updated, from the last group and last unit
        // backwards, before the sub-screen.
        if (this.state != 0) {
            int n = this.unitGroups.length;
            while (--n >= 0) {
                int i = this.unitGroups[n].units.size();
                while (--i >= 0) {
                    Npc d;
                    d = (Npc)this.unitGroups[n].units.elementAt(i);
                    d.update();
                }
            }
        }
        this.substate.update();
    }

    public final void render(Graphics g) {
        boolean isPlayerSide;
        game.refreshView();
        if (game.tabs[0].view != null) {
            game.tabs[0].view.paint(g);
        }
        if (this.image != null) {
            this.image.drawAligned(g, 0, 0, 20);
        }
        if (this.state != 0) {
            int i;
            i = this.unitGroups.length;
            while (--i >= 0) {
                if (this.unitGroups[i].owner != null) {
                    isPlayerSide = i == 0;
                    g.setColor(16711680);
                    // Owner icons sit at x = 60*(1+2i): 60 for group 0 and 180 for group 1. Names
                    // use anchor 33 (BOTTOM|HCENTER) at y 300.
                    this.unitGroups[i].owner.drawIcon(g, 60 * (1 + (i << 1)), 147, isPlayerSide);
                    g.drawString(this.unitGroups[i].owner.title, 60 * (1 + (i << 1)), 300, 33);
                    if (isPlayerSide) {
                        g.setColor(this.unitGroups[i].owner.extraId);
                        g.drawString(this.unitGroups[i].owner.extraTag, 120, 300, 33);
                    }
                }
                for (int j = 0; j < this.unitGroups[i].units.size(); ++j) {
                    Npc u;
                    if ((u = (Npc)this.unitGroups[i].units.elementAt(j)) == null) continue;
                    // Units whose attribute 2 is zero or less are drawn as the hud animation at
                    // their grid position instead of their sprite. The player's own unit copies
                    // the state of the player's sprite.
                    if (u.state.getAttribute(2) <= 0) {
                        if (this.hudRenderer == null) continue;
                        this.hudRenderer.advance();
                        this.hudRenderer.draw(g, u.sprite.gridX, u.sprite.gridY);
                        continue;
                    }
                    u.sprite.render(g, 0, 0);
                    if (u.id != game.player.id) continue;
                    u.sprite.setState(game.player.sprite.getState());
                }
            }
            // Floaters are drawn in a second pass, so they appear above every unit of every group.
            i = this.unitGroups.length;
            while (--i >= 0) {
                for (int j = 0; j < this.unitGroups[i].units.size(); ++j) {
                    Npc u;
                    if ((u = (Npc)this.unitGroups[i].units.elementAt(j)) == null) continue;
                    u.drawFloaters(g);
                }
            }
        }
        if (this.substate != null) {
            this.substate.render(g);
        }
        game.drawLogo(g);
    }

    /**
     * In chat mode 2 with no screen stacked, each key goes only to the canvas. Otherwise key 65536
     * is also passed to the canvas when the stack is empty, and 131072 triggers menu navigation 2.
     * In both cases the key still reaches the sub-screen, and its answer is returned.
     */
    public final boolean onKey(int n) {
        if (game.chatMode == 2 && ScreenManager.isStackEmpty()) {
            game.dispatchKey(n);
            return true;
        }
        switch (n) {
            case 65536: {
                if (ScreenManager.isStackEmpty()) {
                    game.dispatchKey(n);
                }
                break;
            }
            case 131072: {
                game.navigateMenu(2);
                break;
            }
        }
        return this.substate.onKey(n);
    }

    public final void onMessage(Message message) throws IOException {
        Command2 event;
        switch (((Command2)(event = (Command2)message)).category) {
            // Reads a group code and a level, then highlights that unit. If the player's mover has
            // a different code, a new group is built: the unit whose id equals the code comes
            // first, if present, and the rest follow in their old order. Example: ids [3, 5, 7]
            // with code 5 become [5, 3, 7]. addUnit relinks each member's leader.
            case 30: {
                DataInputStream d = event.payload.input;
                int hc = d.readInt();
                Npc u = this.findUnitAt(hc, d.readInt());
                u.highlighted = true;
                if (game.player.mover != null && hc != game.player.mover.getCode()) {
                    UnitGroup nu = new UnitGroup();
                    if (game.player.mover.findById(hc) != null) {
                        nu.addUnit(game.player.mover.findById(hc));
                    }
                    for (int i = 0; i < game.player.mover.units.size(); ++i) {
                        int em;
                        if ((em = ((Npc)game.player.mover.units.elementAt(i)).id) == hc) continue;
                        nu.addUnit(game.player.mover.findById(em));
                    }
                    game.player.mover = nu;
                    break;
                }
                break;
            }
            default: {
                this.substate.onMessage(message);
                break;
            }
            case 11: {
                this.queuedCommands.addElement(event);
                break;
            }
            case 12: {
                this.queuedCommands.addElement(event);
                break;
            }
            case 10: {
                this.queuedCommands.addElement(event);
                break;
            }
            // Category 23 is ignored; categories not listed here go to the sub-screen.
            case 23: {
                return;
            }
        }
    }

    public final void onMessageSent(Message message) throws IOException {
        this.substate.onMessageSent(message);
    }

    /**
     * Matches the group by getCode and the unit by getLevel, scanning both from the end, and
     * returns null if nothing matches.
     */
    public final Npc findUnitAt(int gid, int level) {
        int i = this.unitGroups.length;
        while (--i >= 0) {
            if (this.unitGroups[i].getCode() != gid) continue;
            Vector team;
            int j = (team = this.unitGroups[i].units).size();
            while (--j >= 0) {
                if (((Npc)team.elementAt(j)).getLevel() != level) continue;
                return (Npc)team.elementAt(j);
            }
        }
        return null;
    }

    static HeroView setMenu(BattleScene battleScene, HeroView menu) {
        battleScene.currentMenu = menu;
        return menu;
    }

    static HeroView getMenu(BattleScene battleScene) {
        return battleScene.currentMenu;
    }

    /**
     * Reads one int per attribute name minus one: with 10 names, it reads 9 ints.
     */
    static int[] readIntArrayA(BattleScene battleScene, DataInputStream dataInputStream) throws IOException {
        int[] values = new int[GameDataTables.attributeNames.length - 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataInputStream.readInt();
        }
        return values;
    }

    static int getTurnIndex(BattleScene battleScene) {
        return battleScene.turnIndex;
    }

    static Skill getCachedSkill() {
        return BattleScene.cachedA;
    }

    static Card getCachedItem() {
        return BattleScene.cachedB;
    }

    static SlotState getCachedItemSlot() {
        return BattleScene.cachedC;
    }

    static Skill setCachedSkill(Skill skill) {
        BattleScene.cachedA = skill;
        return skill;
    }

    static Card setCachedItem(Card card) {
        BattleScene.cachedB = card;
        return card;
    }

    static SlotState setCachedItemSlot(SlotState slotState) {
        BattleScene.cachedC = slotState;
        return slotState;
    }

    static int getUnitCursor(BattleScene battleScene) {
        return battleScene.unitCursor;
    }

    /**
     * True when any modifier row of the current menu's unit data has 21 as its first element;
     * currentMenu must be set.
     */
    static boolean hasSpecialAbility(BattleScene battleScene) {
        int n;
        Unit s;
        if ((s = battleScene.currentMenu.getData()).modifiers != null) {
            n = 0;
            while (n < s.modifiers.length) {
                if (s.modifiers[n][0] == 21) {
                    return true;
                }
                ++n;
            }
        }
        return false;
    }

    /**
     * Post-increment, so the first call returns 1.
     */
    static int nextTurn(BattleScene battleScene) {
        return battleScene.turnIndex++;
    }

    /**
     * Returns the cursor value from before the decrement.
     */
    static int decrementUnitCursor(BattleScene battleScene) {
        return battleScene.unitCursor--;
    }

    /**
     * Reads one int per attribute name, then reads and discards one more int.
     */
    static int[] readIntArrayB(BattleScene battleScene, DataInputStream dataInputStream) throws IOException {
        int[] values = new int[GameDataTables.attributeNames.length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataInputStream.readInt();
        }
        dataInputStream.readInt();
        return values;
    }

    static int setUnitCursor(BattleScene battleScene, int n) {
        battleScene.unitCursor = n;
        return n;
    }

    static {
        int[] values = new int[4];
        values[0] = 2109407192;
        values[1] = 2113201471;
        values[2] = 2112011360;
        values[3] = 2097152000;
        shakeFrames = 0;
    }
}
