/*
 * Holds one map or battle actor (its script handlers, sprite, stats and place in a follower group)
 * together with the state of an item list screen drawn for it. Map code calls followLeader, update
 * and drawLabel each tick. Battle code feeds hit results to showResult or showFloats; update then
 * advances the frame counter that drawFloaters uses to lift numbers up from the sprite, and
 * tryCommand waits for the hit animation before it picks the next sprite state. The item screen
 * runs buildList (or openMenu), then drawMenu and handleKey as keys arrive, then getSelected, and
 * all of these share the mode, list, cursor, focus and scroll fields that buildList sets. Static
 * blocks load shared fonts, icon animations and the shake table before any instance exists, and
 * the helpers at the end draw bars and labels and read short arrays from a stream.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The static fonts, animations and tables are shared by every instance, while the list, floater
 * and shake fields belong to each actor.
 */
public class Npc {
    // --- Map event data ---
    public int        id;
    /**
     * drawStats draws this field above the bars, while drawLabel draws sprite.name instead.
     */
    public String     name;        // event name

    // --- Event handlers ---
    public ScriptQueue talkHandler;
    public ScriptQueue touchHandler;

    // --- Sprite and stats ---
    public CharSprite sprite;
    /**
     * Stat source: attribute 0 is shown as the level, attributes 2 over 4 and 3 over 5 fill the
     * first two bars, and attribute 1 fills the third bar in drawBars. Its bag is the inventory
     * that openMenu and drawMessage use.
     */
    public Unit state;

    /**
     * Follower group built around this actor. isLeader treats the actor as leader only when the
     * group's first member is this very object.
     */
    public UnitGroup mover = new UnitGroup(this);

    // --- State ---
    public boolean highlighted = false;
    /**
     * followLeader does nothing while this is null.
     */
    Npc leader = null;             // actor this one follows on the map

    // --- Map script animations ---
    public static Animation[] scriptFiles = new Animation[6];

    /**
     * Must stay within 0..5 when it is not -1, because drawLabel indexes scriptFiles with it
     * directly.
     */
    public int iconIndex = -1;     // index into scriptFiles, -1 for none
    public boolean visible = true;
    /** Read with the NPC's map data (RiskScene); 0 = its list gets no talk/transfer/title entry (ShopScreen.setOptions). */
    public int talkMode = 0;

    // --- Text labels (optional) ---
    public String[] texts = null;
    public int[] offsets = null;
    public int[] widths = null;
    public String[] altTexts = null;
    public int[] icons = null;

    // --- Shake effect data (used when hit) ---
    private static byte[] shakeTable;

    // --- Battle/action display ---
    private int frame = 0;          // action frame
    /**
     * Set to 5 * (n - 1) + 15 for n floaters, so each floater starts 5 frames after the one before
     * it and lasts 15 frames. A value of zero means nothing is drawn.
     */
    private int frameCount = 0;     // frames until the floating numbers are done
    /**
     * Runs from 0 up to half the table length, which is 8 with the 16-entry table, one step per
     * update. The starting value of 8 is the idle state; showResult sets 0 to start a shake, and a
     * highlighted draw puts it back to 8.
     */
    private int shakeIndex = shakeTable.length >> 1;
    /**
     * Each element is an int[2] of {type, value}. The type picks the font sheet frame and the
     * value the number, where zero means a label without a number and type -1 is a single fixed
     * marker.
     */
    private Vector floaters = new Vector();
    /**
     * For negative values of types 2, 3, 19 and 23, drawFloaters uses numberFonts[0] when this is
     * 0 and numberFonts[1] otherwise. showResult sets it from displayMode.
     */
    private int floatStyle;
    /**
     * Optional animation played over the sprite. update advances it, drawFloaters draws it at the
     * grid point, and tryCommand clears it once it has finished.
     */
    public Animation effect;

    //---- item list state ----//
    public Vector leftItems;
    /**
     * Right column in modes -7 and -1, and the whole grid in the default mode. buildList sets it
     * to null in several modes that only use leftItems.
     */
    public Vector rightItems;

    /**
     * Layout and key handling follow this value. -17, -15, -13, -10, -5, -4 and -2 use a
     * two-column grid over leftItems; -7 and -1 use two separate lists; any other value uses a
     * two-column grid over rightItems.
     */
    public int mode;
    /**
     * In the grid modes it instead follows the column of cursor, 0 for an even index and 1 for an
     * odd one, because the right key adds 1 to cursor and the left key subtracts 1.
     */
    public int listEmpty;          // 0: cursor in left list, 1: cursor in right list
    /**
     * Index into the focused list, or into the grid list in grid modes, where even indexes form
     * the left column.
     */
    public int cursor;
    /**
     * In grid modes this counts rows, so the first visible item is scrollTop << 1 and a page of 8
     * items moves it by 4. In modes -7 and -1 it is the index of the first visible left item,
     * moved 4 items per page.
     */
    public int scrollTop;
    /**
     * First visible index of the right list in modes -7 and -1, moved in steps of 4.
     */
    public int scrollRight;

    /**
     * When true, the next buildList resets cursor, focus and scroll. When false, that call keeps
     * them and sets this back to true, so clearing it preserves the position for exactly one
     * rebuild.
     */
    public static boolean firstOpen;
    /**
     * When set, mode -4 lists category 2 of this inventory instead of category 2 of the source
     * passed to buildList.
     */
    ItemInventory fallbackSource;

    /**
     * Digit drawn before a hotkey item. findIconIndex returns an even slot index and half of it
     * picks the entry, so slot 0 shows "1" and slot 4 shows "7".
     */
    private static final String[] LEVEL_DIGITS; // hotkey digits

    /**
     * Last item written by the draw loops. findIconIndex reads its count, so it must be set to the
     * row's item before that call.
     */
    private SlotState hoverItem;

    public static Cursor fontMain;
    public static Cursor fontSmall;
    /**
     * Draws the two-digit level numbers in drawStats and drawBars; its glyph string covers the ten
     * digits and a colon.
     */
    public static NumberFont numberFont;
    /**
     * drawNameLabel draws frame 10 of this font for "*", frame 11 for "#", and otherwise the frame
     * numbered by the marker's digit.
     */
    private static Cursor digitFont;

    /**
     * Only the lengths of these two arrays are read in this class: drawBars uses them, 5 each, as
     * vertical spacing between its bars.
     */
    private static int[] statusColors;
    private static int[] titleColors;

    /**
     * Each bar palette has five entries for drawBarColors. Index 0 outlines the bar, index 1 fills
     * its inside, and indexes 2 to 4 draw the three lines of the filled part.
     */
    private int[] hpColors = {9771790, 0, 16737544, 16737544, 16737544};
    private int[] mpColors = {996986, 0, 2211327, 2211327, 2211327};
    private int[] expColors = {5059844, 0, 12683021, 12683021, 12683021};

    static {
        // Six icon animations, indexed by iconIndex and drawn above the name by drawLabel.
        scriptFiles[0] = new Animation("", "hui.tsk");
        scriptFiles[1] = new Animation("", "zi!.tsk");
        scriptFiles[2] = new Animation("", "jin.tsk");
        scriptFiles[3] = new Animation("", "lv!.tsk");
        scriptFiles[4] = new Animation("", "jin2.tsk");
        scriptFiles[5] = new Animation("", "lv.tsk");
    }
    //anim table for shaking effect
    static {
        // Only the length of this table is read here; half of it, 8, is the idle value of
        // shakeIndex.
        shakeTable = new byte[]{-2, -2, 4, 4, -4, -4, 4, 4, -4, -4, 4, 4, -4, -4, 2, 2};
    }
    static {
        // firstOpen starts true, so the first list built for any actor opens at the top.
        firstOpen = true;
        LEVEL_DIGITS = new String[]{"1", "3", "7", "9"};
    }
    static {

        // face.pak is loaded once and shared through ResManager. The fonts below index into it, so
        // it has to be loaded before they are built, which this static block does ahead of any
        // instance.
        if (ResManager.faceImages == null) {
            ResManager.faceImages = ResManager.loadPak("/face.pak", null);
        }
        fontMain = new Cursor(ResManager.faceImages[28], 18, 1);
        digitFont = new Cursor(ResManager.faceImages[25], 12, 1);
        fontSmall = new Cursor(ResManager.faceImages[37], 3, 1);

        // numberFont maps each character of "0123456789:" to a frame of sheet 35.
        numberFont = new NumberFont(new Cursor(ResManager.faceImages[35], 11, 1), "0123456789:");
        numberFont.setAnchor(40);
        fontMain.spacing = 3;
        fontSmall.spacing = 3;
        statusColors = new int[]{13559585, 9771790, 16737544, 12586252, 9771790};
        titleColors = new int[]{13559585, 1397434, 2211327, 1397434, 2245000};

        int[] colorA = {13559585, 7688195, 16640297, 12683021, 7688195};
        int[] colorB = {5957590, 8016385};
    }

    public Npc() {
    }

    public Npc(String name) {
        this.name = name;
    }

    /**
     * The level argument is stored as id, which getLevel returns and copy passes on.
     */
    public Npc(int level, String name) {
        this.id = level;
        this.name = name;
    }

    public final void setTalkHandler(ScriptQueue q) {
        this.talkHandler = q;
    }

    public final void setTouchHandler(ScriptQueue q) {
        this.touchHandler = q;
    }

    public final void setSprite(CharSprite p) {
        this.sprite = p;
    }

    public final void setState(Unit b) {
        this.state = b;
    }

    /**
     * Builds a new actor with the same id, name and talkHandler and with copies of sprite and
     * state made by their own copy methods. The follower group, touchHandler, icon, list and
     * floater fields start at their defaults in the copy.
     */
    public Npc copy() {
        Npc v = new Npc(id, name);
        v.talkHandler = talkHandler;
        v.sprite = sprite.copy();
        v.state = state.copy();
        return v;
    }

    /**
     * followLeader does nothing for the actor this returns true for.
     */
    public final boolean isLeader() {
        return mover.first() == this;
    }

    // --- Public getters ---
    public int getLevel() {
        // id doubles as the level here; the two-argument constructor fills it from its level
        // parameter.
        return id;
    }

    // Keeps this actor close to the one it follows.
    public final void followLeader() {
        // The leader's layer and depth are used as the target grid cell. While the leader's sprite
        // is in state 0, this actor catches up only when it is more than 64 px across or 32 px
        // down from the group's first member; otherwise it moves whenever its cell differs from
        // the target.
        if (!isLeader() && this.leader != null) {
            CharSprite leaderSprite = this.leader.sprite;
            if (leaderSprite.state == 0) {
                CharSprite focusSprite = mover.first().sprite;
                int dx = focusSprite.gridX - this.sprite.gridX;
                int dy = focusSprite.gridY - this.sprite.gridY;
                // Example: a gap of 70 px across moves the actor, while 40 px across and 20 px
                // down leaves it standing.
                if (Math.abs(dx) > 64 || Math.abs(dy) > 32) {
                    this.sprite.moveTo(leaderSprite.layer, leaderSprite.depth, leaderSprite.dir);
                }
                return;
            }
            if (this.sprite.gridX != leaderSprite.layer || this.sprite.gridY != leaderSprite.depth) {
                this.sprite.moveTo(leaderSprite.layer, leaderSprite.depth, leaderSprite.dir);
            }
        }
    }

    public final void triggerTouch() {
        // Runs one update of talkHandler, and nothing happens when no handler is set.
        if (talkHandler != null) talkHandler.update();
    }

    public void drawLabel(Graphics g) {
        // Position is the view offset plus the grid position. Drawing stops when there is no view
        // or sprite, or when the point lies on or outside the edges of the 240 by 320 screen.
        int[] pos = screenPosition();

        if (pos == null) return;
        if (pos[0] <= 0 || pos[0] >= 240 || pos[1] <= 0 || pos[1] >= 320) return;
        // The name is drawn when settings entry [0][4] is nonzero or the sprite's bit field 1 is
        // nonzero. Values other than 0 and 1 also append the npcTags entry at that index.
        if (GameFrameCanvas.settingValues[0][4] != 0 || sprite.getBits((byte) 1) != 0) {
            if (sprite.getBits((byte) 1) != 0 && sprite.getBits((byte) 1) != 1) {
                MainMIDlet.drawShadowText(g, sprite.name + GameDataTables.npcTags[sprite.getBits((byte) 1)], pos[0], pos[1] - sprite.bottomOffset, 33, 7354917, 651261);
            } else
                MainMIDlet.drawShadowText(g, sprite.name, pos[0], pos[1] - sprite.bottomOffset, 33, 7354917, 651261);
        }
        if (iconIndex != -1) {
            // Icon sits 3 px above the point where the label is drawn.
            scriptFiles[iconIndex].draw(g, pos[0], pos[1] - sprite.bottomOffset - 3);
        }
    }

    public final void setIconIndex(int i) {
        this.iconIndex = i;
    }

    // --- Animation frame update ---
    public final void update() {
        // Order per tick: the effect advances, then the sprite, then a finished state 5 (set by
        // showFloatsAlt) turns into state 3. After that shakeIndex climbs until it reaches 8 and
        // frame climbs until it reaches frameCount, so both counters rest once they are done.
        if (effect != null && !effect.isFinished()) effect.advance();
        sprite.tick(false);
        if (sprite.state == 5 && sprite.isAnimationDone()) sprite.setState((byte) 3);

        // Advance shake animation
        if (shakeIndex < shakeTable.length >> 1) shakeIndex++;

        // Advance action frame counter
        if (frame < frameCount) frame++;
    }

    /**
     * Floater i is drawn while frame runs from 5*i to 5*i+14 and rises 3 px per frame. Example:
     * with three floaters frameCount is 25, and the third shows from frame 10 to 24, moving from
     * the base to 42 px up.
     */
    public final void drawFloaters(Graphics g) {
        // Raw grid coordinates, without the view offset that screenPosition adds.
        int[] pos = {sprite.gridX, sprite.gridY};
        if (frame >= 0 && frame < frameCount) {
            int index = floaters.size();
            // Walks the list from its last element to its first.
            while (--index >= 0) {
                if (frame > index * 5 - 1 && frame < index * 5 + 15) {
                    int[] entry;
                    // A nonzero value draws the type frame plus a number; a zero value draws only
                    // a label frame.
                    if ((entry = (int[]) floaters.elementAt(index))[1] != 0) {
                        BattleScene.fontSheet.drawFrame(g, entry[0], pos[0] - 10, pos[1] - ((frame - index * 5) * 3));
                        // Positive values draw the last font sheet frame as a sign. Types 2 and 3
                        // then show "+value", types 11, 12 and 13 a percentage in hundredths (1250
                        // gives "12.50%"), and other types the plain number.
                        if (entry[1] > 0) {
                            BattleScene.fontSheet.drawFrame(g, BattleScene.fontSheet.frameCount - 1, pos[0] - 10, pos[1] - ((frame - index * 5) * 3));
                            if (entry[0] == 2 || entry[0] == 3) {
                                BattleScene.numberFonts[2].drawString(g, "+" + entry[1], pos[0], pos[1] - ((frame - index * 5) * 3));
                            } else if (entry[0] == 0xB || entry[0] == 0xD || entry[0] == 0xC) {
                                BattleScene.fontSheet.drawFrame(g, BattleScene.fontSheet.frameCount - 1, pos[0] - 10, pos[1] - ((frame - index * 5) * 3));
                                BattleScene.numberFonts[3].drawString(g, entry[1] / 100 + "." + (entry[1] % 100) + "%", pos[0], pos[1] - ((frame - index * 5) * 3));
                            } else {
                                BattleScene.fontSheet.drawFrame(g, BattleScene.fontSheet.frameCount - 1, pos[0] - 10, pos[1] - ((frame - index * 5) * 3));
                                BattleScene.numberFonts[3].drawString(g, Integer.toString(entry[1]), pos[0], pos[1] - ((frame - index * 5) * 3));
                            }
                        } else if (entry[1] < 0) {
                            // Negative values of types 2, 3, 19 and 23 keep their minus sign and
                            // take their font from floatStyle. Percentage types show the
                            // magnitude, and every other type draws the second to last frame
                            // before the magnitude.
                            if (entry[0] == 2 || entry[0] == 3 || entry[0] == 0x13 || entry[0] == 0x17) {
                                if (this.floatStyle == 0) {
                                    BattleScene.numberFonts[0].drawString(g, entry[1] + "", pos[0], pos[1] - ((frame - index * 5) * 3));
                                } else {
                                    BattleScene.numberFonts[1].drawString(g, entry[1] + "", pos[0], pos[1] - ((frame - index * 5) * 3));
                                }
                            } else if (entry[0] == 0xB || entry[0] == 0xD || entry[0] == 0xC) {
                                BattleScene.fontSheet.drawFrame(g, BattleScene.fontSheet.frameCount - 1, pos[0] - 10, pos[1] - ((frame - index * 5) * 3));
                                BattleScene.numberFonts[3].drawString(g, -entry[1] / 100 + "." + (-entry[1] % 100) + "%", pos[0], pos[1] - ((frame - index * 5) * 3));
                            } else {
                                BattleScene.fontSheet.drawFrame(g, BattleScene.fontSheet.frameCount - 2, pos[0] - 10, pos[1] - ((frame - index * 5) * 3));
                                BattleScene.numberFonts[3].drawString(g, -entry[1] + "", pos[0], pos[1] - ((frame - index * 5) * 3));
                            }
                        }
                    } else {
                        if (entry[0] == 2) {
                            BattleScene.fontSheet.drawFrame(g, 2, pos[0], pos[1] - ((frame - index * 5) * 3));
                        } else if (entry[0] == 3) {
                            BattleScene.fontSheet.drawFrame(g, 3, pos[0], pos[1] - ((frame - index * 5) * 3));
                        } else if (entry[0] == -1) {
                            // Type -1, the only entry showResult adds when it has nothing else to
                            // list, draws a fixed image 55 px above the grid point instead of
                            // rising.
                            BattleScene.shakeDraw(g, BattleScene.digitImages[3], pos[0], pos[1] - 55, 1, 1);
                        } else {
                            BattleScene.fontSheet.drawFrame(g, entry[0], pos[0], pos[1] - ((frame - index * 5) * 3));
                        }
                    }
                }
            }
        }

        // Draw trigger effect
        if (effect != null && !effect.isFinished()) {
            effect.draw(g, pos[0], pos[1]);
        }

        // Selection marker
        if (highlighted) {
            // Highlighting puts the shake back to its idle value, which stops any shake in
            // progress. The marker image uses anchor 40, BOTTOM|RIGHT in Graphics terms, at 10 px
            // left of prevX.
            shakeIndex = shakeTable.length >> 1;
            g.drawImage(ResManager.battleImages[8], sprite.prevX - 10, sprite.prevY - (sprite.bottomOffset >> 1), 40);
        }
    }

    /**
     * Replaces the floater list with only the rows of types 2, 3 and 19, in input order, each
     * keeping its value; rows of any other type are dropped. Example: rows {2,50}, {7,9} and
     * {19,0} give two floaters and a frameCount of 20.
     */
    public final void showFloats(int[][] data) {
        this.floaters = new Vector();
        this.frame = 0;
        this.frameCount = 0;
        this.floatStyle = 0;
        int i = 0;
        for (; i < data.length; i++)

            if (data[i][0] == 2) {
                this.floaters.addElement(new int[]{data[i][0], data[i][1]});

            } else if (data[i][0] == 3) {
                this.floaters.addElement(new int[]{data[i][0], data[i][1]});

            } else if (data[i][0] == 19) {
                this.floaters.addElement(new int[]{data[i][0], data[i][1]});

            }
        // With no matching rows frameCount stays 0, so drawFloaters shows nothing.
        if (floaters.size() != 0) this.frameCount = 5 * (floaters.size() - 1) + 15;
    }

    /**
     * Puts the sprite into state 5, which update turns into 3 when its animation ends and which
     * tryCommand waits on. Rows are read from last to first. Types 2, 3 and 19 or above with a
     * nonzero third field become labels with value 0, and every other row keeps its value.
     */
    public final void showFloatsAlt(int[][] data) {
        sprite.setState((byte) 5);
        this.floaters = new Vector();
        this.frame = 0;
        this.frameCount = 0;
        this.floatStyle = 0;
        int i = data.length;
        while (--i >= 0) {
            if (data[i][0] == 2 && data[i][2] != 0) {
                this.floaters.addElement(new int[]{data[i][0], 0});
            } else if (data[i][0] == 3 && data[i][2] != 0) {
                this.floaters.addElement(new int[]{data[i][0], 0});
            } else if (data[i][0] >= 19 && data[i][2] != 0) {
                this.floaters.addElement(new int[]{data[i][0], 0});
            } else
                this.floaters.addElement(new int[]{data[i][0], data[i][1]});
        }
        if (floaters.size() != 0) this.frameCount = 5 * (floaters.size() - 1) + 15;
    }

    /**
     * effect is replaced on every call, but the floaters and counters are rebuilt only when mode
     * is false; with mode true the earlier floaters stay in place.
     */
    public final void showResult(int[] damages, int[][] actions, boolean mode, int displayMode, Animation effect) {
        this.effect = effect;
        if (!mode) {
            this.floaters = new Vector();
            this.frameCount = 0;
            this.frame = 0;
            this.floatStyle = 0;
            this.floatStyle = displayMode;
            int i = 0;
            int length = damages.length;
            // Each nonzero damages[i] becomes a floater of type i + 2, so damages[0] gives type 2
            // and damages[1] gives type 3.
            for (; i < length; i++) {
                if (damages[i] != 0) {
                    this.floaters.addElement(new int[]{i + 2, damages[i]});
                }
            }
            // Actions are read from last to first. Types 2 and 3 appear only as labels and only
            // when their third field is nonzero, types 19 and up always appear as labels, and
            // other types appear with their value.
            length = actions.length;
            while (--length >= 0) {
                if (actions[length][0] == 2) {
                    if (actions[length][2] != 0) {
                        this.floaters.addElement(new int[]{actions[length][0], 0});

                    }
                } else if (actions[length][0] == 3 && actions[length][2] != 0) {
                    this.floaters.addElement(new int[]{actions[length][0], 0});
                } else if (actions[length][0] >= 19) {
                    this.floaters.addElement(new int[]{actions[length][0], 0});
                } else {
                    this.floaters.addElement(new int[]{actions[length][0], actions[length][1]});
                }
            }
            // With nothing to show, a single type -1 floater plays for 15 frames.
            if (this.floaters.size() == 0) {
                if (!mode) {
                    this.floaters.addElement(new int[]{-1, 0});
                    this.frameCount = 15;
                    return;
                }
                this.frameCount = 0;
                return;
            }
            this.frameCount = 5 * (this.floaters.size() - 1) + 15;
            // The last nonzero damage, found by scanning from the end, decides the shake: a
            // negative one starts it by setting shakeIndex to 0, and a positive one leaves it
            // alone. Example: {-30, 0} shakes, while {-30, 12} does not.
            length = damages.length;
            while (--length >= 0) {
                if (damages[length] < 0) {
                    shakeIndex = 0;
                    break;
                } else if (damages[length] > 0) break;
            }
        }
    }

    /**
     * Returns false while the hit animation or effect is still playing,
     * otherwise picks the next sprite state from the current value of attribute 2.
     */
    public final boolean tryCommand() {
        // The actor is still busy while in state 5 with its animation unfinished or an effect
        // playing.
        if (sprite.state == 5 && (!sprite.isAnimationDone() || effect != null && !effect.isFinished())) {
            return false;
        }
        effect = null;
        // Attribute 2 above zero selects state 3, and zero or below selects state 4; for example,
        // a value of 0 selects 4.
        if (state.getAttribute(2) > 0) {

            sprite.setState((byte) 3);
        } else if (state.getAttribute(2) <= 0) {
            sprite.setState((byte) 4);
        }
        return true;
    }

    public final int[] screenPosition() {
        // Adds the current scene view's bx and by to the grid position, returning a new
        // two-element array on each call.
        Config map = MainMIDlet.canvas.getScene().view;
        if (map == null || sprite == null) return null;
        return new int[]{map.bx + sprite.gridX, map.by + sprite.gridY};
    }

    //--- item bag ----//
    public final void openMenu(int i) {
        // Uses the actor's own bag. i becomes the mode, so negative values choose the layouts
        // listed at mode.
        buildList(i, state.bag);
    }

    public final void buildList(int category, ItemInventory source) {
        hoverItem = null;
        // An inventory with itemIds always forces mode -15 and fills only leftItems, whatever
        // category was asked for. Otherwise both lists start empty and mode takes the category.
        if (source.itemIds != null) {
            this.leftItems = new Vector();
            category = mode = -15;
        } else {
            leftItems = new Vector();
            rightItems = new Vector();
            mode = category;
        }

        // A normal rebuild starts on the first item of the left list.
        if (firstOpen) {
            listEmpty = cursor = scrollTop = scrollRight = 0;
        } else {
            firstOpen = true;
        }

        if (source.itemIds != null) {
            int count = 0;
            // itemIds index one combined range: equipments first, then props, then skills. Example
            // with 3 equipments and 2 props: id 1 is equipments[1], id 4 is props[1], id 5 is
            // skills[0], and an id beyond all three adds nothing.
            while (count < source.itemIds.length) {
                if (source.itemIds[count] < source.equipments.size()) {
                    leftItems.addElement(source.equipments.elementAt(source.itemIds[count]));
                } else if (source.itemIds[count] - source.equipments.size() < source.props.size()) {
                    leftItems.addElement(source.props.elementAt(source.itemIds[count] - source.equipments.size()));
                } else if (source.itemIds[count] - source.props.size() - source.equipments.size() < source.skills.size()) {
                    leftItems.addElement(source.skills.elementAt(source.itemIds[count] - source.props.size() - source.equipments.size()));
                }
                ++count;
            }
        } else {
            switch (category) {
                case -13: {
                    int i;
                    rightItems = null;
                    Vector skills = source.getCategory(1);
                    i = skills.size();
                    while (--i >= 0) {
                        SlotState slot;
                        // Keeps the skills that isLocked reports as not locked. The loop runs from
                        // the end, so the list comes out in reverse order.
                        if (!ShopScreen.isLocked(slot = (SlotState) skills.elementAt(i))) {
                            leftItems.addElement(skills.elementAt(i));
                        }
                    }
                    break;
                }
                case -17: {
                    int i;
                    rightItems = null;
                    Vector skills = source.getCategory(1);
                    i = skills.size();
                    while (--i >= 0) {
                        Card card;
                        // Keeps cards of height 4 whose name contains the given text, in reverse
                        // order as in -13.
                        if ((card = (Card) ((SlotState) skills.elementAt(i)).getOwner()).height == 4 && card.name.indexOf("\u5fc5\u6210\u7b26") != -1) {
                            leftItems.addElement(skills.elementAt(i));
                        }
                    }
                    break;
                }
                case -16: {
                    leftItems = null;
                    Vector equipments = source.getCategory(0);
                    // There is one bucket for every colorNames entry except the last. An equipment
                    // with stat 3 equal to c goes into bucket c - 1, and stat 0 or below leaves it
                    // out. The buckets are appended in order, so rightItems is sorted by stat 3 in
                    // ascending order and keeps source order within each value.
                    Vector[] equipmentListByColor = new Vector[GameDataTables.colorNames.length - 1];
                    for (int i = 0; i < equipmentListByColor.length; ++i) {
                        equipmentListByColor[i] = new Vector();
                    }

                    for (int i = 0; i < equipments.size(); ++i) {
                        Equipment equipment = (Equipment) ((SlotState) equipments.elementAt(i)).getOwner();
                        int color;
                        if ((color = equipment.getStat(3)) > 0) {
                            equipmentListByColor[color - 1].addElement(equipments.elementAt(i));
                        }
                    }

                    for (int i = 0; i < equipmentListByColor.length; ++i) {
                        int j = 0;
                        while (j < equipmentListByColor[i].size()) {
                            rightItems.addElement(equipmentListByColor[i].elementAt(j));
                            ++j;
                        }
                    }
                    break;
                }

                // Reached only when itemIds is null, and the lists then stay empty.
                case -15:
                    return;
                case -10: {
                    int i;
                    rightItems = null;
                    Vector skillList = source.getCategory(1);
                    i = skillList.size();
                    while (--i >= 0) {
                        Card card;
                        // Keeps cards of height 4, in reverse order.
                        if ((card = (Card) ((SlotState) skillList.elementAt(i)).getOwner()).height == 4) {
                            leftItems.addElement(skillList.elementAt(i));
                        }
                    }
                    break;
                }
                case -7: {
                    int i;
                    int j;
                    int k;
                    // This mode reads from the Bag's link rather than from source: category 0
                    // becomes the right list, and categories 1 then 2 become the left list.
                    Bag shopItem = (Bag) state;
                    rightItems = shopItem.link.getCategory(0);
                    leftItems = new Vector();
                    j = shopItem.link.getCategory(1).size();
                    for (i = 0; i < j; ++i) {
                        leftItems.addElement(shopItem.link.getCategory(1).elementAt(i));
                    }

                    k = shopItem.link.getCategory(2).size();
                    i = 0;
                    while (i < k) {
                        leftItems.addElement(shopItem.link.getCategory(2).elementAt(i));
                        ++i;
                    }
                    // When the left list is empty, focus starts on the right list.
                    if (leftItems.size() == 0) {
                        listEmpty = 1;
                        break;
                    }
                    return;
                }
                case -5: {
                    // The left list gets categories 1 and 2 through fillItems, and category 0 is
                    // appended after them.
                    fillItems(source);
                    int count = source.getCategory(0).size();
                    for (int i = 0; i < count; ++i) {
                        leftItems.addElement(source.getCategory(0).elementAt(i));
                    }
                    break;
                }
                case -4: {
                    if (fallbackSource == null) {
                        leftItems = source.getCategory(2);
                    } else {
                        leftItems = fallbackSource.getCategory(2);
                    }
                    rightItems = null;
                    break;
                }
                case -3: {
                    leftItems = null;
                    rightItems = source.getCategory(0);
                    break;
                }
                case -2: {
                    rightItems = null;
                    leftItems = source.getCategory(1);
                    break;
                }
                case -1: {
                    // The right column is category 0 and the left column holds categories 1 and 2.
                    // When the left one is empty focus starts on the right, and if both are empty
                    // while the actor's own bag is shown, a hint message appears first.
                    rightItems = source.getCategory(0);
                    fillItems(source);
                    if (leftItems.size() == 0) {
                        if (rightItems.size() == 0 && source.equals(state.bag)) {
                            MainMIDlet.canvas.showMessage(
                                    "\u60a8\u6ca1\u6709\u53ef\u4f7f\u7528\u7684\u7269\u54c1\uff0c\u7269\u54c1\u53ef\u901a\u8fc7\u226eCfb8cff\u6253\u8d25\u602a\u7269\u226fC\u968f\u673a\u83b7\u5f97\uff0c\u5728\u226eCfb8cff\u6742\u8d27NPC\u226fC\u5904\u8d2d\u4e70\u6216\u53bb\u226eCfb8cff\u83dc\u5355\u4e2d\u5546\u57ce\u226fC\u8d2d\u4e70\u9ad8\u7ea7\u9053\u5177");
                        }
                        listEmpty = 1;
                        break;
                    }
                    return;
                }
                default: {
                    // Any other category is handed to filterItems and shown as a grid over
                    // rightItems.
                    rightItems = source.filterItems(category);
                }
            }
        }
    }

    /**
     * Replaces leftItems with a new list holding category 1 followed by category 2 of the given
     * inventory. It returns at once when leftItems is null, so the caller must have created that
     * list beforehand.
     */
    public final void fillItems(ItemInventory state) {
        if (leftItems == null) return;
        Vector items = new Vector();
        this.leftItems = items;

        int i = state.getCategory(1).size();
        int j = 0;
        while (j < i) {
            items.addElement(state.getCategory(1).elementAt(j));
            ++j;
        }
        i = state.getCategory(2).size();
        j = 0;
        while (j < i) {
            items.addElement(state.getCategory(2).elementAt(j));
            ++j;
        }
    }

    /**
     * Highlight bar for the selected row: a strip 117 px wide and one line high starting 3 px
     * right of x, with uiImages[27] centred on its left edge. The caller's colour is restored
     * afterwards.
     */
    public static void drawGaugeFrame(javax.microedition.lcdui.Graphics g, int x, int y) {
        int c = g.getColor();
        g.setColor(2425860);
        g.fillRect(x + 3, y, 117, MainMIDlet.lineHeight);
        g.drawImage(ResManager.uiImages[27], x + 3, y + (MainMIDlet.lineHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(c);
    }

    public final void drawMessage(javax.microedition.lcdui.Graphics g, String title) {
        // Uses the actor's own bag as the inventory.
        drawMenu(g, title, state.bag);
    }

    /**
     * Draws the title, three framed areas and two 116 by 140 panels, then the list for the current
     * mode. The selected item's picture goes at (63, 105) and its card text in the 91 by 115 box
     * at (136, 37). Rows start at y 167 and are MainMIDlet.lineHeight apart; the left column text
     * starts at x 10 and the right column at x 128.
     */
    public final void drawMenu(Graphics g, String title, ItemInventory source) {
        MainCanvas.drawTitle(g, title);
        GameFrameCanvas.drawColoredFrame(g, 5, 25, 232, 140, 2950917);
        GameFrameCanvas.drawColoredFrame(g, 5, 167, 232, MainCanvas.listHeight, 2950917);
        GameFrameCanvas.drawColoredFrame(g, 5, MainCanvas.footerY, 232, MainCanvas.footerHeight, 2950917);
        GameFrameCanvas.drawBorderedBox(g, 5, 25, 116, 140, MainCanvas.colorPairs, -1);
        GameFrameCanvas.drawBorderedBox(g, 123, 25, 116, 140, MainCanvas.colorPairs, -1);
        GameFrameCanvas.drawMaskedImage(g, 5, 25, 116, 140, "1111", ResManager.uiImages[8]);
        GameFrameCanvas.drawMaskedImage(g, 123, 25, 116, 140, "1111", ResManager.uiImages[8]);

        switch (mode) {
            // two-column list built from leftItems
            case -17:
            case -15:
            case -13:
            case -10:
            case -5:
            case -4:
            case -2:
            {
                // An empty list leaves only the frames on screen.
                if (leftItems.size() == 0) break;

                // If the list has shrunk below the cursor, the cursor moves up one row, and the
                // window scrolls back a page if that row has left it. Example: cursor 8 in a list
                // of 8 becomes 6, and with scrollTop 4 (first visible item 8) the window moves
                // back to 0.
                if (cursor >= leftItems.size()) {
                    cursor -= 2;
                    if (cursor - (scrollTop << 1) < 0) scrollTop -= 4;
                }
                // In mode -2 a selected Skill ends the drawing here, so neither its preview nor
                // the rows are drawn.
                if (mode == -2 && ((SlotState) leftItems.elementAt(cursor)).getOwner() instanceof Skill) break;
                // item image
                Sprite2 sprite2 = ((SlotState) leftItems.elementAt(cursor)).getOwner();
                // In mode -15 with per-item counts, a nonzero count for the selected id shows
                // faceImages[31] instead of the item picture. itemCounts is indexed by the id, not
                // by the list position.
                if (mode == -15 && source.itemCounts != null) {
                    if (source.itemCounts[source.itemIds[cursor]] != 0) g.drawImage(ResManager.faceImages[31], 63, 105, Graphics.BOTTOM | Graphics.HCENTER);
                    else sprite2.drawAt(g, 63, 105);
                } else {
                    sprite2.drawAt(g, 63, 105);
                }

                // text frame
                sprite2.drawCard(g, 136, 37, 91, 115);

                // Eight slots in four rows of two: slot i is item (scrollTop << 1) + i, with even
                // slots on the left and odd slots on the right. Slots past the end of the list are
                // skipped.
                for (int i = 0; i < 8; i++) {
                    if (i + (scrollTop << 1) >= leftItems.size()) continue;

                    hoverItem = (SlotState) leftItems.elementAt(i + (scrollTop << 1));

                    // Colour precedence: in mode -4 a nonzero width comes first, then in mode -4 a
                    // level above the player's attribute 0, then an equipment's stat 3 colour, and
                    // otherwise the default.
                    if (mode == -4 && hoverItem.getOwner().width != 0) g.setColor(8847094);
                    else if (mode == -4 && hoverItem.getOwner().getLevel() > MainMIDlet.canvas.player.getData().getAttribute(0))
                        g.setColor(16711680);
                    else if (hoverItem.getOwner() instanceof Equipment) g.setColor(GameDataTables.colorValues[((Equipment) hoverItem.getOwner()).getStat(3)]);
                    else if (mode == -4 && hoverItem.getOwner().width != 0) g.setColor(8847094);
                    else g.setColor(16774102);

                    // The gauge column follows the slot parity, and its row is i / 2.
                    if (cursor == i + (scrollTop << 1))
                        drawGaugeFrame(g, (i & 1) == 0 ? 5 : 121, 167 + MainMIDlet.lineHeight * (i / 2) + 2);
                    // hotkey digit, item name, count
                    int j = findIconIndex(hoverItem.getOwner());
                    // findIconIndex reads hoverItem, which has just been set to this slot's item.
                    // The right column shows the hotkey digit only when the second hotkey set
                    // exists.
                    if ((i & 1) == 0) {
                        if (j != -1) {
                            drawNameLabel(g, LEVEL_DIGITS[j / 2], hoverItem.getOwner().name, 10, 167 + MainMIDlet.lineHeight * (i / 2) + 3, 0x14);
                        } else {
                            drawNameLabel(g, null, hoverItem.getOwner().name, 10, 167 + MainMIDlet.lineHeight * (i / 2) + 3, 0x14);
                        }
                        // The index field is drawn as a ×n count only when it is nonzero. Anchor
                        // 0x18 is TOP|RIGHT, so the count ends at x 118.
                        if (hoverItem.index != 0) g.drawString("×" + hoverItem.index, 118, 167 + MainMIDlet.lineHeight * (i / 2) + 3, 0x18);
                    } else {
                        if (j != -1 && MainMIDlet.canvas.hotkeySets[1] != null) {
                            drawNameLabel(g, LEVEL_DIGITS[j / 2], hoverItem.getOwner().name, 128, 167 + MainMIDlet.lineHeight * (i / 2) + 3, 0x14);
                        } else {
                            drawNameLabel(g, null, hoverItem.getOwner().name, 128, 167 + MainMIDlet.lineHeight * (i / 2) + 3, 0x14);
                        }
                        if (hoverItem.index != 0) g.drawString("×" + hoverItem.index, 236, 167 + MainMIDlet.lineHeight * (i / 2) + 3, 0x18);
                    }
                }
                break;
            }
            // leftItems in the left column, rightItems in the right column
            case -7:
            case -1: {
                Sprite2 sprite2;
                int j;
                // Focus is corrected before drawing. A shrunken list pulls the cursor back by one,
                // and an empty focused list hands focus to the other list at its top.
                if (listEmpty == 0) {
                    if (leftItems.size() != 0) {
                        if (cursor >= leftItems.size()) {
                            --cursor;
                            if (cursor - scrollTop < 0) {
                                scrollTop -= 4;
                            }
                        }
                    } else if (rightItems.size() != 0) {
                        cursor = 0;
                        listEmpty = 1;
                    }
                }
                if (leftItems.size() != 0) {
                    if (listEmpty == 0) {
                        drawGaugeFrame(g, 5, 167 + MainMIDlet.lineHeight * (cursor - scrollTop) + 2);
                    }
                    // Draws at most 4 rows from scrollTop; for example, 6 items with scrollTop 4
                    // draw 2 rows.
                    int maxDrawCount = 4 < leftItems.size() - scrollTop ? 4 : leftItems.size() - scrollTop;
                    for (int i = 0; i < maxDrawCount; i++) {
                        hoverItem = (SlotState) leftItems.elementAt(i + scrollTop);
                        // Skills with a nonzero width get the alternative colour.
                        if (hoverItem.getOwner() instanceof Skill && hoverItem.getOwner().width != 0)
                            g.setColor(8847094);
                        else g.setColor(16774102);

                        if ((j = findIconIndex(hoverItem.getOwner())) != -1) {
                            drawNameLabel(g, LEVEL_DIGITS[j / 2], hoverItem.getOwner().name, 10, 167 + MainMIDlet.lineHeight * i + 3, 0x14);
                        } else {
                            drawNameLabel(g, null, hoverItem.getOwner().name, 10, 167 + MainMIDlet.lineHeight * i + 3, 0x14);
                        }
                        if (hoverItem.index != 0) g.drawString("×" + hoverItem.index, 118, 167 + MainMIDlet.lineHeight * i + 3, 0x18);
                    }

                    // Only the focused list draws the preview and card.
                    if (listEmpty == 0) {
                        (sprite2 = ((SlotState) leftItems.elementAt(cursor)).getOwner()).drawCard(g, 136, 37, 91, 115);
                        sprite2.drawAt(g, 63, 105);
                    }
                }
                // The right list gets the same correction as the left.
                if (listEmpty == 1) {
                    if (rightItems.size() != 0) {
                        if (cursor >= rightItems.size()) {
                            --cursor;
                            if (cursor - scrollRight < 0) {
                                scrollRight -= 4;
                            }
                        }
                    } else if (leftItems.size() != 0) {
                        cursor = 0;
                        listEmpty = 0;
                    }
                }


                if (rightItems.size() != 0) {

                    if (listEmpty == 1) {
                        drawGaugeFrame(g, 121, 167 + MainMIDlet.lineHeight * (cursor - scrollRight) + 2);
                    }
                    int maxDrawCount = 4 < rightItems.size() - scrollRight ? 4 : rightItems.size() - scrollRight;
                    for (int i = 0; i < maxDrawCount; i++) {
                        hoverItem = (SlotState) rightItems.elementAt(i + scrollRight);
                        // Right list rows are cast to Equipment to read their stat 3 colour, so
                        // only equipment may be placed there. An enabled slot gets the "*" marker.
                        g.setColor(GameDataTables.colorValues[((Equipment) hoverItem.getOwner()).getStat(3)]);
                        drawNameLabel(g, hoverItem.enabled ? "*" : null, hoverItem.getOwner().name, 128, 167 + MainMIDlet.lineHeight * i + 3, 0x14);
                        if (hoverItem.index != 0) g.drawString("×" + hoverItem.index, 233, 167 + MainMIDlet.lineHeight * i + 3, 0x18);
                    }

                    if (listEmpty == 1) {
                        (sprite2 = ((SlotState) rightItems.elementAt(cursor)).getOwner()).drawCard(g, 136, 37, 91, 115);
                        sprite2.drawAt(g, 63, 105);
                    }
                }
                break;
            }
            // two-column list built from rightItems
            default: {
                Sprite2 sprite2;
                // A null or empty rightItems leaves only the frames.
                if (rightItems == null || rightItems.size() == 0) break;
                if (cursor >= rightItems.size()) {
                    cursor -= 2;
                    if (cursor - (scrollTop << 1) < 0) {
                        scrollTop -= 4;
                    }
                }

                // The gauge column comes from cursor parity, and its row from the cursor's
                // position inside the window. Example: cursor 11 with scrollTop 4 sits on the
                // right, at row (11 - 8) / 2 = 1.
                drawGaugeFrame(g, cursor % 2 == 0 ? 5 : 121, 167 + MainMIDlet.lineHeight * ((cursor - (scrollTop << 1)) / 2) + 2);
                (sprite2 = ((SlotState) rightItems.elementAt(cursor)).getOwner()).drawCard(g, 136, 37, 91, 115);
                sprite2.drawAt(g, 63, 105);
                for (int j = 0; j < 8; ++j) {
                    if (j + (scrollTop << 1) >= rightItems.size()) continue;
                    hoverItem = (SlotState) rightItems.elementAt(j + (scrollTop << 1));
                    if (hoverItem.getOwner() instanceof Equipment) g.setColor(GameDataTables.colorValues[((Equipment) hoverItem.getOwner()).getStat(3)]);
                    else if (mode == -4 && hoverItem.getOwner().width != 0) g.setColor(8847094);
                    else g.setColor(16774102);

                    // Even slots go in the left column and odd slots in the right, and each draws
                    // its count only when index is nonzero.
                    if ((j & 1) == 0) {
                        drawNameLabel(g, hoverItem.enabled ? "*" : null, hoverItem.getOwner().name, 10, 167 + MainMIDlet.lineHeight * (j / 2) + 3, 0x14);
                        if (hoverItem.index != 0) g.drawString("×" + hoverItem.index, 118, 167 + MainMIDlet.lineHeight * (j / 2) + 3, 0x18);
                        continue;
                    }
                    drawNameLabel(g, hoverItem.enabled ? "*" : null, hoverItem.getOwner().name, 128, 167 + MainMIDlet.lineHeight * (j / 2) + 3, 0x14);
                    if (hoverItem.index == 0) continue;
                    g.drawString("×" + hoverItem.index, 236, 167 + MainMIDlet.lineHeight * (j / 2) + 3, 0x18);
                }
            }
        }
    }


    /**
     * Moves the cursor for key codes 2 (up), 4 (left), 32 (right) and 64 (down); any other key
     * does nothing. Grid modes step 2 vertically and 1 sideways, while the two-list modes step 1
     * within a list and switch lists sideways.
     */
    public final void handleKey(int key) {
        switch (this.mode) {
            case -17:
            case -15:
            case -13:
            case -10:
            case -5:
            case -4:
            case -2: {
                switch (key) {
                    case 64: { // down
                        int maxCount;
                        // Going down past the last row wraps to the top of the current column and
                        // resets scrollTop. With 7 items, cursor 4 goes to 6, and from 6 (7 - 6 =
                        // 1) or from 5 (7 - 5 = 2) the cursor wraps to 0 or 1.
                        if ((maxCount = leftItems.size()) % 2 == 1) {
                            if (maxCount - cursor > 2) {
                                cursor += 2;
                            } else if (maxCount - cursor > 1) {
                                cursor = listEmpty > 0 ? 1 : 0;
                                scrollTop = 0;
                            } else {
                                cursor = listEmpty > 0 ? 1 : 0;
                                scrollTop = 0;
                            }
                            // Scrolls one page (4 rows) when the cursor falls below the 8 visible
                            // slots and items remain past them; for example, cursor 8 with
                            // scrollTop 0 sets scrollTop to 4.
                            if (cursor - (scrollTop << 1) - 8 < 0 || maxCount - (scrollTop << 1) - 8 <= 0) break;
                            scrollTop += 4;
                            break;
                        }
                        if (maxCount - cursor > 2) {
                            cursor += 2;
                        } else {
                            cursor = listEmpty > 0 ? 1 : 0;
                            scrollTop = 0;
                        }
                        if (cursor - (scrollTop << 1) - 8 < 0 || maxCount - (scrollTop << 1) - 8 <= 0) break;
                        scrollTop += 4;
                        break;
                    }
                    case 32: { // right
                        // Only works from the left column, and only when an item exists to the
                        // right of the cursor.
                        if (listEmpty != 0 || cursor >= leftItems.size() - 1) break;
                        ++cursor;
                        listEmpty = 1;
                        break;
                    }
                    case 4: { // left
                        if (listEmpty != 1) break;
                        // Only works from the right column, and moves to the item on its left.
                        cursor -= cursor > 0 ? 1 : 0;
                        listEmpty = 0;
                        break;
                    }
                    case 2: { // up
                        // From the top row, up wraps to the last row in the same column. With 8
                        // items, cursor 0 becomes 6 and cursor 1 becomes 7. With 7 items, 0
                        // becomes 6 and 1 becomes 5, because the last row holds only a left item.
                        if ((cursor == 0 || cursor == 1) && scrollTop == 0) {
                            int maxCount = leftItems.size();
                            if (leftItems.size() % 2 == 0) { // even number check
                                cursor = leftItems.size() - 2 + cursor;
                            } else {
                                cursor = leftItems.size() - 1 - cursor;
                            }

                            // The window is then placed on the last page. A count of exactly 8
                            // keeps scrollTop at 0. Otherwise scrollTop becomes (count / 8) * 4,
                            // pulled back 4 rows when the count is a multiple of 8, or when the
                            // remainder is 1 and focus is in the right column. Example: 9 items
                            // take cursor 1 to 7 with scrollTop 0, and 10 items take cursor 0 to 8
                            // with scrollTop 4.
                            if (maxCount / 8 == 1 && maxCount % 8 == 0) break;
                            int leftEmptySpace = maxCount % 8;
                            int maxScroll = maxCount / 8;
                            scrollTop = maxScroll << 2;
                            if (listEmpty == 1 && leftEmptySpace % 8 == 1 || leftEmptySpace % 8 == 0) {
                                scrollTop -= 4;
                                break;
                            }
                            if (cursor - (scrollTop << 1) - 8 != 0) {
                                break;
                            }
                            scrollTop -= 4;
                            break;
                        }
                        // Anywhere else, up moves one row and scrolls back a page when the cursor
                        // leaves the window.
                        cursor -= cursor > 1 ? 2 : 0;
                        if (cursor - (scrollTop << 1) >= 0) break;
                        scrollTop -= 4;
                        break;
                    }
                }
                break;
            }
            case -7:
            case -1: {
                switch (key) {
                    case 64: // down
                    {
                        // Down in the focused list wraps from its last item to the top and resets
                        // that list's scroll. Otherwise it moves one item and pages forward by 4
                        // when the cursor leaves the 4-row window and more items follow.
                        if (listEmpty == 0) {
                            if (cursor == leftItems.size() - 1) {
                                cursor = 0;
                                scrollTop = 0;
                                break;
                            }
                            cursor += cursor < leftItems.size() - 1 ? 1 : 0;
                            if (cursor - scrollTop - 4 < 0 || leftItems.size() - scrollTop - 4 <= 0) break;
                            scrollTop += 4;
                            break;
                        }
                        if (cursor == this.rightItems.size() - 1) {
                            cursor = 0;
                            scrollRight = 0;
                            break;
                        }
                        cursor += cursor < this.rightItems.size() - 1 ? 1 : 0;
                        if (cursor - scrollRight - 4 < 0 || this.rightItems.size() - scrollRight - 4 <= 0) break;
                        scrollRight += 4;
                        break;
                    }
                    case 32: { // right
                        if (listEmpty == 0) {
                            // Right keeps the same visible row, at cursor - scrollTop +
                            // scrollRight. Example: left cursor 6 with scrollTop 4 and scrollRight
                            // 0 becomes right cursor 2. A right list that is too short puts the
                            // cursor on its last item, and an empty right list keeps focus on the
                            // left.
                            if (cursor - scrollTop + scrollRight < rightItems.size()) {
                                cursor = cursor - scrollTop + scrollRight;
                                listEmpty = 1;
                                break;
                            }
                            if (rightItems.size() == 0) break;
                            cursor = rightItems.size() - 1;
                            listEmpty = 1;
                        }
                        break;
                    }
                    case 4: { // left
                        if (listEmpty == 1) {
                            // Left mirrors the right key, mapping the row back through scrollRight
                            // and scrollTop.
                            if (cursor - scrollRight + scrollTop < leftItems.size()) {
                                cursor = cursor - scrollRight + scrollTop;
                                listEmpty = 0;
                                break;
                            }
                            if (leftItems.size() == 0) break;
                            cursor = leftItems.size() - 1;
                            listEmpty = 0;
                        }
                        break;
                    }
                    case 2: // up
                    {
                        // Up from the first item wraps to the last item of the focused list and,
                        // when that item lies past the first window, scrolls to the page that
                        // holds it. Example: 10 items give cursor 9 and a scroll of (9 / 4) << 2 =
                        // 8.
                        if (cursor == 0) {
                            cursor = leftItems.size() - 1;
                            if (listEmpty == 0) {
                                if (cursor > 3) scrollTop = (leftItems.size() - 1) / 4 << 2;
                            } else {
                                cursor = rightItems.size() - 1;
                                if (cursor > 3) scrollRight = (rightItems.size() - 1) / 4 << 2;
                            }
                            break;
                        }
                        // Otherwise up moves one item and pages the focused list back by 4 when
                        // the cursor leaves its window.
                        cursor -= cursor > 0 ? 1 : 0;
                        if (listEmpty == 0) {
                            if (cursor - scrollTop >= 0) break;
                            scrollTop -= 4;
                            break;
                        }
                        if (cursor - scrollRight >= 0) break;
                        scrollRight -= 4;
                        break;
                    }
                }
                break;
            }
            default: {
                switch (key) {
                    case 2: // up
                    {
                        // Same wrap and last-page placement as the grid modes, applied to
                        // rightItems.
                        if ((cursor == 0 || cursor == 1) && scrollTop == 0) {
                            int maxCount = rightItems.size();
                            if (rightItems.size() % 2 == 0) { // even number check
                                cursor = rightItems.size() - 2 + cursor;
                            } else {
                                cursor = rightItems.size() - 1 - cursor;
                            }
                            if (maxCount / 8 == 1 && maxCount % 8 == 0) break;
                            int leftEmptySpace = maxCount % 8;
                            int maxScroll = maxCount / 8;
                            scrollTop = maxScroll << 2;
                            if (listEmpty == 1 && leftEmptySpace % 8 == 1 || leftEmptySpace % 8 == 0) {
                                scrollTop -= 4;
                                break;
                            }
                            if (cursor - (scrollTop << 1) - 8 != 0) break;
                            scrollTop -= 4;
                            break;
                        }
                        cursor -= cursor > 1 ? 2 : 0;
                        if (cursor - (scrollTop << 1) >= 0) break;
                        scrollTop -= 4;
                        break;
                    }
                    case 4: // left
                    {
                        if (listEmpty != 1) break;
                        cursor -= cursor > 0 ? 1 : 0;
                        listEmpty = 0;
                        break;
                    }
                    case 32: { // right
                        if (listEmpty != 0 || cursor >= rightItems.size() - 1) break;
                        ++cursor;
                        listEmpty = 1;
                        break;
                    }
                    case 64: { // down
                        int maxCount;
                        if ((maxCount = rightItems.size()) % 2 == 1) {
                            if (maxCount - cursor > 2) {
                                cursor += 2;
                            } else if (maxCount - cursor > 1) {
                                cursor = listEmpty > 0 ? 1 : 0;
                                scrollTop = 0;
                            } else {
                                cursor = listEmpty > 0 ? 1 : 0;
                                scrollTop = 0;
                            }
                            if (cursor - (scrollTop << 1) - 8 < 0 || maxCount - (scrollTop << 1) - 8 <= 0) break;
                            scrollTop += 4;
                            break;
                        }
                        if (maxCount - cursor > 2) {
                            cursor += 2;
                        } else {
                            cursor = listEmpty > 0 ? 1 : 0;
                            scrollTop = 0;
                        }
                        if (cursor - (scrollTop << 1) - 8 < 0 || maxCount - (scrollTop << 1) - 8 <= 0) break;
                        scrollTop += 4;
                        break;
                    }
                }
            }
        }
        return;
    }

    /**
     * Returns the same item as getSelected.
     */
    public final SlotState getSelectedItem() {
        return getSelected();
    }

    /** Focus on list 0 (left) or 1 (right), first row, as openMenu starts. */
    public final void setFocus(int list) {
        listEmpty = list;
        cursor = scrollTop = scrollRight = 0;
    }

    /** A key the quantity input passes on: it moves the item selection (handleKey). */
    public final void setLastKey(int key) {
        handleKey(key);
    }

    /**
     * Returns the same item as getSelected.
     */
    public final SlotState getSelectedSlot() {
        return getSelected();
    }

    /**
     * Returns the item under the cursor in the list the current mode draws from, or null when that
     * list is empty. Grid modes read leftItems, modes -7 and -1 read the focused list, and every
     * other mode reads rightItems, which may also be null.
     */
    public final SlotState getSelected() {
        switch (mode) {
            case -17:
            case -15:
            case -13:
            case -10:
            case -5:
            case -4:
            case -2:
                if (leftItems.size() == 0) return null;
                return (SlotState) leftItems.elementAt(cursor);


            case -7:
            case -1:
                if (listEmpty == 0) {
                    if (leftItems.size() == 0) return null;
                    return (SlotState) leftItems.elementAt(cursor);
                }
                if (rightItems.size() == 0) return null;
                return (SlotState) rightItems.elementAt(cursor);
            default:
                break;
        }
        if (rightItems == null || rightItems.size() == 0) return null;
        return (SlotState) rightItems.elementAt(cursor);
    }

    // Index of the item in the hotkey name table, or -1 when no hotkey digit is shown.
    private int findIconIndex(Sprite2 sprite2) {
        // A hotkey digit is offered only for the player's own actor, and never for skills, in a
        // RiskScene of sceneType 5, or when the hovered slot's count is positive. Otherwise the
        // name is compared with every second entry of slotNames, and the even index of the first
        // match is returned.
        String name = sprite2.name;
        if (this.id != MainMIDlet.canvas.player.id) return -1;
        if (sprite2 instanceof Skill) return -1;

        if (MainMIDlet.canvas.getScene() instanceof RiskScene && MainMIDlet.canvas.getScene().sceneType == 5) return -1;
        if (hoverItem.count > 0) return -1;
        int i = 0;
        while (i < GameFrameCanvas.slotNames.length) {
            if (name.equals(GameFrameCanvas.slotNames[i])) return i;
            i += 2;
        }
        return -1;
    }

    public final void talk() {
        // Fires the handler's onTalk entry when a handler is set, then resets the sprite whether
        // or not a handler exists.
        if (talkHandler != null) talkHandler.dispatch("onTalk", null, true);
        if (sprite != null) sprite.reset();
    }


    public void drawStats(Graphics g, int layout) {
        try {
            // Two bars 30 px wide and 3 px apart: the first scales attribute 2 against 4 and the
            // second attribute 3 against 5, so 45 of 90 fills 15 px. Any exception here, such as
            // one from a zero maximum in these divisions, ends the drawing silently.
            int curA = state.getAttribute(2);
            int maxA = state.getAttribute(4);
            int curB = state.getAttribute(3);
            int maxB = state.getAttribute(5);
            int label = state.getAttribute(0);
            // centerX is the sprite's prevX (the horizontal centre) and barY the vertical
            // position. Layout 1 centres the name; 2 left-aligns it, raises it 6 px more and puts
            // the level after it; 3 right-aligns it.
            int centerX = sprite.prevX;
            int barY = sprite.prevY - 32 - 6;
            if (layout == 2)
                barY -= 6;
            g.setColor(7631988);
            g.fillRect(centerX - 15, barY, 30, 2);
            g.fillRect(centerX - 15, barY + 3, 30, 2);
            g.setColor(16711680);
            g.fillRect(centerX - 15, barY, curA * 30 / maxA, 2);
            g.setColor(62664);
            g.fillRect(centerX - 15, barY + 3, curB * 30 / maxB, 2);
            switch (layout) {
                case 1: {
                    MainMIDlet.drawText(g, name, centerX, barY, 0x21, 0, 16711680);
                }
                break;
                case 2: {
                    MainMIDlet.drawText(g, name, centerX - 15, barY, 0x24, 0, 16711680);
                    // The level is padded to two digits, so 7 becomes "07", and is placed 6 px
                    // after the name's width in the current font.
                    numberFont.drawString(g, label > 9 ? String.valueOf(label) : "0" + String.valueOf(label), centerX - 15 + g.getFont().stringWidth(name) + 6, barY - 4);
                }
                break;

                case 3: {
                    MainMIDlet.drawText(g, name, centerX + 15, barY, 0x28, 0, 16711680);
                    // In this layout the level is placed 6 px to the left of the right-aligned
                    // name.
                    numberFont.drawString(g, label > 9 ? String.valueOf(label) : "0" + String.valueOf(label), centerX + 15 - g.getFont().stringWidth(name) - 6, barY - 4);

                }
                break;
            }
            return;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Three stacked bars 54, 46 and 38 px wide, for attribute 2 over 4, attribute 3 over 5 and
     * attribute 1 over max. Their vertical offsets reuse the lengths of statusColors and
     * titleColors, which gives y, y + 8 and y + 16.
     */
    public final void drawBars(Graphics g, int x, int y, int max) {
        int label = state.getAttribute(0);
        int curA = state.getAttribute(2);
        int maxA = state.getAttribute(4);
        int curB = state.getAttribute(3);
        int maxB = state.getAttribute(5);
        int curC = state.getAttribute(1);
        drawBarColors(g, x, y, 54, curA * 54 / maxA, hpColors);
        drawBarColors(g, x, y + statusColors.length + 3, 46, curB * 46 / maxB, mpColors);
        // Above 10,000,000 the maximum is divided first, so curC * 38 cannot overflow an int.
        // Example: max 20,000,000 gives a step of 526,315, and curC 5,000,000 fills 9 px.
        drawBarColors(g, x, y + statusColors.length + 6 + titleColors.length, 38, max > 10000000 ? curC / (max / 38) : curC * 38 / max, expColors);

        // level badge below the bars
        int iconY = y + MainMIDlet.lineHeight + 12;
        // The badge is a 24 by 18 image placed 8 px above iconY, with the two-digit level drawn at
        // its centre column.
        int iconX = x - 2;
        GameFrameCanvas.drawMaskedImage(g, iconX, iconY - 8, 24, 18, "1111", ResManager.uiImages[37]);
        numberFont.drawString(g, label > 9 ? String.valueOf(label) : "0" + String.valueOf(label), iconX + 12, iconY + 4);
    }

    /**
     * Draws an outline of width by colors.length - 1 (4 px with five colours), then an inner fill,
     * then one line per remaining colour from x + 1 to x + curw - 1. curw is clamped to width, and
     * the caller's colour is restored afterwards.
     */
    private static final void drawBarColors(Graphics g, int x, int y, int width,
                                            int curw, int[] colors) {
        int c = g.getColor();


        if (curw > width)
            curw = width;
        int i = 0;
        while (i < colors.length) {
            g.setColor(colors[i]);
            if (i == 0) {

                g.drawRect(x, y, width, colors.length - 1);
            } else if (i == 1) {
                g.fillRect(x + 1, y + 1, width - 1, colors.length - 2);

            } else {
                g.drawLine(x + 1, y + i - 1, x + curw - 1, y + i - 1);
            }
            ++i;
        }
        g.setColor(c);
    }

    /**
     * Reads a jagged array: a count byte, then for each entry a count byte, and for each sub-entry
     * a count byte followed by that many shorts. Counts come from the signed readByte, so each is
     * 0 to 127; a byte of 128 or more reads as negative and makes the array creation throw
     * NegativeArraySizeException.
     */
    public static short[][][] readShort3(DataInputStream dis) throws IOException {
        int i;
        short[][][] result;

        i = 0;

        result = new short[dis.readByte()][][];
        while (i < result.length) {
            result[i] = new short[dis.readByte()][];
            int i2 = 0;
            while (i2 < result[i].length) {
                result[i][i2] = new short[dis.readByte()];
                int i3 = 0;
                while (i3 < result[i][i2].length) {
                    result[i][i2][i3] = dis.readShort();
                    ++i3;
                }
                ++i2;
            }
            ++i;
        }

        return result;
    }

    /**
     * Reads a row count byte and a column count byte, then rows × columns shorts in row order.
     * Example: bytes 2 and 3 are followed by six shorts, the first three filling row 0.
     */
    public static short[][] readShort2(DataInputStream dis) throws IOException {


        short[][] result;
        int i;
        result = new short[dis.readByte()][dis.readByte()];
        i = 0;
        while (i < result.length) {
            int i2 = 0;
            while (i2 < result[i].length) {
                result[i][i2] = dis.readShort();
                ++i2;
            }
            ++i;
        }
        return result;
    }


    /**
     * An optional marker glyph from digitFont ("*" as frame 10, "#" as frame 11, otherwise the
     * frame of its parsed digit) shifts the text 12 px to the right. Names longer than 4
     * characters, or 3 with a marker, are cut to 3 characters plus an ellipsis. "ABCDE" alone
     * becomes "ABC…", and "ABCD" stays whole alone but becomes "ABC…" with a marker.
     */
    public static void drawNameLabel(Graphics g, String marker, String name, int x, int y, int anchor) {
        int textOffset = 0;

        if (marker != null) {
            textOffset = 12;
            if (marker.equals("*")) digitFont.drawFrame(g, 10, x, y + 2);
            else if (marker.equals("#")) digitFont.drawFrame(g, 11, x, y + 2);
            else digitFont.drawFrame(g, Integer.parseInt(marker), x, y + 2);
        }

        int maxChars = marker != null ? 3 : 4;
        if (name.length() <= maxChars) {
            g.drawString(name, x + textOffset, y, anchor);
        } else {
            g.drawString(name.substring(0, 3) + "…", x + textOffset, y, anchor);
        }
    }
}
