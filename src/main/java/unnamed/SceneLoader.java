/*
 * Prepares a battle before it starts. init() builds the owning BattleScene's two unit groups in
 * one of two ways: in hurry mode the player's hero stands alone against the scene's enemyGroup,
 * otherwise refreshGroups parses them from the active command's stream. init then places every
 * unit on fixed screen slots from buildSlots. When an actor in the code-0 group has no cached
 * data, init asks the server for it, and onMessage fills those units in and places them again. The
 * ready flag links these steps to update(), which waits for it and then hands control to scene 6
 * or 5 depending on attribute 2 of the menu hero.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Works as a sub-scene of one BattleScene; it has no drawing or key handling, and it does its work
 * through the owner's fields, BattleScene statics and one server request.
 */
final class SceneLoader implements Scene {
    public final void switchScene(int scene) {
    }

    /**
     * Set when the groups are complete, either at the end of init when nothing is missing or in
     * onMessage after the server reply; update does nothing until it is true.
     */
    private boolean ready = false;

    /**
     * Stays true unless refreshGroups meets an actor id that is absent from RiskScene.actorsById;
     * when false, init sends a request instead of setting ready.
     */
    private boolean fresh = true;

    private final BattleScene owner;

    SceneLoader(BattleScene owner) {
        super();
        this.owner = owner;
    }


    public final void init() {
        try {
            Config.drawAll = false;
            // The backdrop matches the 240 by 320 screen that the slot coordinates below are laid
            // out on.
            this.owner.image = PixelImage.createSolid(240, 320, -1124073472);
            ResManager.loadBattleImages();
            this.owner.unitGroups = new UnitGroup[2];
            // Hurry mode skips the command stream: side 0 holds only the player's hero, and side 1
            // reuses the owner's prepared enemyGroup.
            if(BattleScene.hurryMode) {
                this.owner.pending = new Vector();
                HeroView hero;
                // A role with terrain uses a copy of that sprite, set to state 3 with a single
                // column; otherwise HeroView builds a sprite itself with argument 2 and the hero
                // pose tables.
                if(AbstractScene.game.player.getRole().terrain != null) {
                    hero = new HeroView(AbstractScene.game.player.getRole());
                    hero.sprite = AbstractScene.game.player.getRole().terrain.copy();
                    hero.sprite.dirFrame = BattleUnit.zeroStats;
                    hero.sprite.stateFrame = BattleUnit.defaultFlags;
                    hero.sprite.setState((byte)3);
                    hero.sprite.setColumns((byte)1);
                } else {
                    hero = new HeroView(AbstractScene.game.player.getRole(), 2);
                    hero.sprite.dirFrame = HeroView.POSE_ACTIONS;
                    hero.sprite.stateFrame = HeroView.POSE_FRAMES;
                }

                // An hp of -1 is passed on as 0.
                hero.sprite.setEffect(hero.getData().hp != -1?hero.getData().hp:0);
                // Registered as the owner's menu hero first, because the group line, the mover
                // link and update() all read it back through getMenu.
                BattleScene.setMenu(this.owner, hero);
                hero.sprite.setDirection((byte)1);
                UnitGroup group;
                (group = new UnitGroup()).addUnit(BattleScene.getMenu(this.owner));
                BattleScene.getMenu(this.owner).mover = group;
                this.owner.unitGroups[0] = group;
                this.owner.unitGroups[1] = this.owner.enemyGroup;
            } else if(this.owner.activeButton != null) {
                this.refreshGroups(this.owner.activeButton);
            }

            // The slot tables are sized to each side's unit count and stored in BattleScene
            // statics, so onMessage can reuse them when it places units again.
            BattleScene.hitTables = this.buildSlots(0, this.owner.unitGroups[0].units.size());
            BattleScene.layouts = this.buildSlots(1, this.owner.unitGroups[1].units.size());
            int groupIndex = this.owner.unitGroups.length;

            // Walks both sides backwards: unit i of side 0 takes row i of hitTables, and unit i of
            // side 1 takes row i of layouts, both with z 0.
            while(--groupIndex >= 0) {
                int unitIndex = this.owner.unitGroups[groupIndex].units.size();
                while(--unitIndex >= 0) {
                    Npc unit = (Npc) this.owner.unitGroups[groupIndex].units.elementAt(unitIndex);
                    if(groupIndex == 0) {
                        unit.sprite.setPosition(BattleScene.hitTables[unitIndex][0], BattleScene.hitTables[unitIndex][1], 0);
                    } else if(groupIndex == 1) {
                        unit.sprite.setPosition(BattleScene.layouts[unitIndex][0], BattleScene.layouts[unitIndex][1], 0);
                    }
                }
            }

            // When fresh is false, some code-0 units are still placeholders, so ready waits for
            // the server's reply.
            if(this.fresh) {
                this.ready = true;
            } else {
                DataBuffer buffer = new DataBuffer();
                UnitGroup ownGroup = null;

                // Finds the group that reports code 0; since the loop runs downward and keeps the
                // last match, the lowest matching index wins.
                for (groupIndex = this.owner.unitGroups.length; --groupIndex >= 0; ) {
                    if (this.owner.unitGroups[groupIndex].getCode() == 0) {
                        ownGroup = this.owner.unitGroups[groupIndex];
                    }
                }

                // The request body is the unit count, then each unit id as an int, written from
                // the last unit to the first.
                buffer.output.writeInt(ownGroup.units.size());

                for (int unitIndex = ownGroup.units.size(); --unitIndex >= 0; ) {
                    buffer.output.writeInt(((Npc) ownGroup.units.elementAt(unitIndex)).id);
                }

                // Sent as subtype 7, category 1 with the player id; setting listener to this
                // routes the reply to onMessage.
                Command2 request = new Command2((byte) 7, (byte) 1, AbstractScene.game.player.id, 0, buffer);
                request.listener = this;
                ((GameFrameCanvas) AbstractScene.game).wapConnection.send(request);
            }
        } catch (Exception e) {
            // A failure here is only logged, so ready stays false unless a reply sets it later,
            // and update keeps waiting.
            MainMIDlet.logError("SBinit:loading", e, 11);
        }

    }


    public final void release() {
    }


    public final void resume() {
    }

    /**
     * Once ready, goes to scene 6 when attribute 2 of the menu hero is zero or less, otherwise to
     * scene 5; getMenu must return a hero by then.
     */
    public final void update() {
        if(this.ready) {
            if(BattleScene.getMenu(this.owner).getData().getAttribute(2) <= 0) {
                this.owner.switchScene(6);
            } else {
                this.owner.switchScene(5);
            }

        }
    }


    public final void render(Graphics graphics) {
    }
    /**
     * Returns true for every key without acting on it.
     */
    public final boolean onKey(int key) {
        return true;
    }

    /**
     * Only subtype 7, category 1 (the reply to init's request) is acted on; any other message
     * returns without effect.
     */
    public final void onMessage(Message message) throws IOException {
        Command2 command = (Command2)message;
        byte subtype = command.subtype;
        byte category = command.category;
        DataInputStream input = command.payload.input;

        switch(subtype) {
            case 7:
                switch(category) {
                    case 1: {
                        UnitGroup ownGroup = null;

                        // Picks the code-0 group with the same downward search as init, so both
                        // methods settle on the same group.
                        for(int groupIndex = this.owner.unitGroups.length; --groupIndex >= 0; ) {
                            if(this.owner.unitGroups[groupIndex].getCode() == 0) {
                                ownGroup = this.owner.unitGroups[groupIndex];
                            }
                        }

                        // The reply is a count, then for each entry an id followed by the data
                        // that loadFrom reads from the same stream.
                        int count = input.readInt();

                        for(int i = 0; i < count; ++i) {
                            int unitId = input.readInt();
                            for(int unitIndex = ownGroup.units.size(); --unitIndex >= 0; ) {
                                BattleUnit unit = (BattleUnit)ownGroup.units.elementAt(unitIndex);
                                // Each id must match a unit whose state is still null, since
                                // loadFrom is the call that consumes that entry's data; the break
                                // stops a second unit with the same id from being filled.
                                if(unit.id == unitId && unit.state == null) {
                                    unit.loadFrom(unitId, input);
                                    // Direction 5 and the zeroStats and defaultFlags frames are
                                    // the same values refreshGroups gives every code-0 unit.
                                    unit.sprite.setDirection((byte)5);
                                    unit.sprite.dirFrame = BattleUnit.zeroStats;
                                    unit.sprite.stateFrame = BattleUnit.defaultFlags;
                                    break;
                                }
                            }
                        }

                        // Places the units again with the same slot tables as init, then sets
                        // ready so update can move on.
                        for(int groupIndex = this.owner.unitGroups.length; --groupIndex >= 0; ) {
                            for(int unitIndex = this.owner.unitGroups[groupIndex].units.size(); --unitIndex >= 0; ) {
                                Npc unit = (Npc)this.owner.unitGroups[groupIndex].units.elementAt(unitIndex);
                                if(groupIndex == 0) {
                                    unit.sprite.setPosition(BattleScene.hitTables[unitIndex][0], BattleScene.hitTables[unitIndex][1], 0);
                                } else if(groupIndex == 1) {
                                    unit.sprite.setPosition(BattleScene.layouts[unitIndex][0], BattleScene.layouts[unitIndex][1], 0);
                                }
                            }
                        }

                        this.ready = true;
                        return;
                    }
                    default:
                        return;
                }
            default:
        }
    }

    public final void onMessageSent(Message message) {
    }

    /**
     * Decodes the groups in a command payload. Each group starts with its code and a member count.
     * Code-0 groups are read in a layout chosen by the command category, and other groups hold
     * player roles, so every read must follow the stream order exactly.
     */
    private void refreshGroups(Command2 command) {
        // Declared outside the try so the log line can show the category; it stays -1 if the
        // failure comes before the category is read.
        byte cmdSub = -1;
        try {
            cmdSub = command.category;
            DataInputStream input = command.payload.input;
            int groupCount = input.readInt();

            for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                UnitGroup group = new UnitGroup();
                int groupCode = input.readInt();
                int memberCount = input.readInt();
                // A code-0 group always ends up on side 1; categories -3 and 3 share one layout,
                // and -1 and 1 share another.
                if(groupCode == 0) {
                    switch(command.category) {
                        case -3:
                        case 3:
                            // Each member is one sprite template followed by unitCount units built
                            // from it, so memberCount counts templates, not units.
                            for(int i = 0; i < memberCount; ++i) {
                                int frameCount = input.readInt();
                                CharSprite actor;
                                // Each frame arrives as a byte length and then the image bytes;
                                // after the frames come the values read by readShort2 and
                                // readShort3 and one int for CharSprite. Zero frames falls back to
                                // the shared animation.
                                if(frameCount != 0) {
                                    Image[] frames = new Image[frameCount];
                                    for(int j = 0; j < frames.length; ++j) {
                                        byte[] data = new byte[input.readInt()];
                                        input.readFully(data);
                                        frames[j] = Image.createImage(data, 0, data.length);
                                    }

                                    (actor = new CharSprite("", Npc.readShort2(input), Npc.readShort3(input), frames, input.readInt())).setColumns((byte)1);
                                } else {
                                    actor = BattleUnit.getSharedAnim("");
                                }

                                int unitCount = input.readInt();

                                for(int j = 0; j < unitCount; ++j) {
                                    BattleUnit unit;
                                    (unit = new BattleUnit(actor.copy(), input)).groupCode = input.readInt();
                                    unit.sprite.dirFrame = BattleUnit.zeroStats;
                                    unit.sprite.stateFrame = BattleUnit.defaultFlags;
                                    unit.sprite.setDirection((byte) 5);
                                    group.addUnit(unit);
                                    unit.mover = group;
                                }
                            }
                            break;
                        case -1:
                        case 1:
                            // Each member is an actor id. A cached actor is copied; otherwise a
                            // placeholder with an empty sprite is added and fresh is cleared, so
                            // init fetches its data. Both paths read the group code next, which
                            // keeps the stream aligned.
                            for(int i = 0; i < memberCount; ++i) {
                                int actorId = input.readInt();
                                if(RiskScene.actorsById != null && RiskScene.actorsById.get(new Integer(actorId)) != null) {
                                    BattleUnit unit = (BattleUnit)((BattleUnit)RiskScene.actorsById.get(new Integer(actorId))).copy();
                                    unit.groupCode = input.readInt();
                                    unit.sprite.setDirection((byte)5);
                                    unit.sprite.dirFrame = BattleUnit.zeroStats;
                                    unit.sprite.stateFrame = BattleUnit.defaultFlags;
                                    group.addUnit(unit);
                                    unit.mover = group;
                                } else {
                                    // actor not cached: the server has to send its data
                                    this.fresh = false;
                                    BattleUnit unit = new BattleUnit(actorId);
                                    unit.groupCode = input.readInt();
                                    unit.sprite = new CharSprite();
                                    unit.sprite.setDirection((byte)5);
                                    unit.sprite.dirFrame = BattleUnit.zeroStats;
                                    unit.sprite.stateFrame = BattleUnit.defaultFlags;
                                    group.addUnit(unit);
                                    unit.mover = group;
                                }
                            }
                            break;
                        case 20:
                            // Category 20 copies cached actors and replaces their attributes and
                            // modifiers with lists from the stream; the lookup result is used
                            // unchecked, so every id must be in actorsById.
                            for(int i = 0; i < memberCount; ++i) {
                                int actorId = input.readInt();
                                BattleUnit unit;
                                (unit = (BattleUnit)((BattleUnit)RiskScene.actorsById.get(new Integer(actorId))).copy()).groupCode = input.readInt();
                                int[] stats = BattleScene.readIntArrayA(this.owner, input);
                                unit.state.attributes = stats;
                                int modifierCount;
                                // Modifiers arrive as a count followed by three ints per entry;
                                // for example, a count of 2 reads six ints into a 2 by 3 array.
                                int[][] modifiers = new int[modifierCount = input.readInt()][3];

                                for(int j = 0; j < modifierCount; ++j) {
                                    modifiers[j][0] = input.readInt();
                                    modifiers[j][1] = input.readInt();
                                    modifiers[j][2] = input.readInt();
                                }
                                unit.state.modifiers = modifiers;

                                unit.sprite.setDirection((byte)5);
                                unit.sprite.dirFrame = BattleUnit.zeroStats;
                                unit.sprite.stateFrame = BattleUnit.defaultFlags;
                                // Units whose attribute 2 is zero or below start in sprite state
                                // 4.
                                if(unit.state.getAttribute(2) <= 0) {
                                    unit.sprite.setState((byte)4);
                                }

                                group.addUnit(unit);
                                unit.mover = group;
                            }
                            break;
                        case 22:
                            // Category 22 reads templates as in category 3, then reads a modifier
                            // list for each unit and applies the same state 4 check.
                            for(int i = 0; i < memberCount; ++i) {
                                int frameCount = input.readInt();
                                CharSprite actor = null;
                                if(frameCount != 0) {
                                    Image[] frames = new Image[frameCount];
                                    for(int j = 0; j < frames.length; ++j) {
                                        byte[] data = new byte[input.readInt()];
                                        input.readFully(data);
                                        frames[j] = Image.createImage(data, 0, data.length);
                                    }
                                    (actor = new CharSprite("",
                                        Npc.readShort2(input),
                                        Npc.readShort3(input), frames,
                                        input.readInt()))
                                    .setColumns((byte)1);
                                }
                                if(actor == null) {
                                    actor = BattleUnit.getSharedAnim(""); // no frames: the ghost, as in case 3
                                }

                                int unitCount = input.readInt();

                                for(int j = 0; j < unitCount; ++j) {
                                    BattleUnit unit;
                                    (unit = new BattleUnit(actor.copy(), input)).groupCode = input.readInt();
                                    int modifierCount;
                                    int[][] modifiers = new int[modifierCount = input.readInt()][3];

                                    for(int k = 0; k < modifierCount; ++k) {
                                        modifiers[k][0] = input.readInt();
                                        modifiers[k][1] = input.readInt();
                                        modifiers[k][2] = input.readInt();
                                    }

                                    unit.state.modifiers = modifiers;
                                    unit.sprite.dirFrame = BattleUnit.zeroStats;
                                    unit.sprite.stateFrame = BattleUnit.defaultFlags;
                                    if(unit.state.getAttribute(2) <= 0) {
                                        unit.sprite.setState((byte)4);
                                    }

                                    unit.sprite.setDirection((byte) 5);
                                    group.addUnit(unit);
                                    unit.mover = group;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // After the members, an offer id of -1 means no offer; any other id is
                    // followed by the TimedOffer's own data, one int and one UTF string.
                    int offerId = input.readInt();
                    if(offerId == -1) {
                        group.owner = null;
                    } else {
                        group.owner = new TimedOffer(offerId, input);
                        group.owner.setExtra(input.readInt(), input.readUTF());
                    }

                    this.owner.unitGroups[1] = group;
                } else {
                    // Non-zero groups list roles; part 0 of each role is read first to learn its
                    // id.
                    for(int i = 0; i < memberCount; ++i) {
                        Role role = new Role();
                        role.readData(input, (byte)0);
                        HeroView hero;
                        // The player's own entry is read into the existing player role, so this
                        // hero wraps that same role and becomes the owner's menu hero; every other
                        // role gets a fresh object.
                        if(role.id == AbstractScene.game.player.id) {
                            AbstractScene.game.player.getRole().readData(input, (byte)1);
                            AbstractScene.game.player.getRole().readData(input, (byte)2);
                            CharSprite sprite = ResManager.readSprite(input);
                            hero = new HeroView(AbstractScene.game.player.getRole());
                            if(sprite != null) {
                                hero.setSprite(sprite);
                                hero.sprite.setEffect(hero.getData().hp == -1?0:hero.getData().hp);
                            }

                            BattleScene.setMenu(this.owner, hero);
                        } else {
                            role.readData(input, (byte)1);
                            role.readData(input, (byte)2);
                            hero = new HeroView(role);
                            CharSprite sprite;
                            if((sprite = ResManager.readSprite(input)) != null) {
                                hero.setSprite(sprite);
                            }
                        }

                        // Categories 20, 21 and 22 append a modifier list to each role, using the
                        // same three-int entries.
                        if(command.category == 20 || command.category == 22 || command.category == 21) {
                            int modifierCount = input.readInt();
                            int[][] modifiers = new int[modifierCount][3];

                            for(int j = 0; j < modifierCount; ++j) {
                                modifiers[j][0] = input.readInt();
                                modifiers[j][1] = input.readInt();
                                modifiers[j][2] = input.readInt();
                            }

                            hero.getData().modifiers = modifiers;
                        }

                        // The trailing int is the hero's column, which setAttrs uses below.
                        hero.column = input.readInt();
                        hero.mover = group;
                        group.addUnit(hero);
                    }

                    int offerId = input.readInt();
                    if(offerId == -1) {
                        group.owner = null;
                    } else {
                        group.owner = new TimedOffer(offerId, input);
                        group.owner.setExtra(input.readInt(), input.readUTF());
                    }

                    // Side 0 is chosen when a menu hero exists and its mover group reports the
                    // same code as this group; otherwise the group goes to side 1.
                    if(BattleScene.getMenu(this.owner) != null && BattleScene.getMenu(this.owner).mover.getCode() == groupCode) {
                        this.owner.unitGroups[0] = group;
                        for(int i = 0; i < memberCount; ++i) {
                            HeroView hero;
                            // A hero without a received sprite gets one built with argument 2, the
                            // hero poses and direction 1; a received sprite goes through
                            // ResManager.remapSprite instead.
                            if((hero = (HeroView)group.units.elementAt(i)).sprite == null) {
                                hero.rebuildSprite(2);
                                hero.sprite.dirFrame = HeroView.POSE_ACTIONS;
                                hero.sprite.stateFrame = HeroView.POSE_FRAMES;
                                hero.sprite.setDirection((byte)1);
                            } else {
                                ResManager.remapSprite(hero.sprite);
                            }

                            hero.setAttrs(0, hero.column, 1, -1);
                            if(hero.getData().getAttribute(2) <= 0) {
                                hero.sprite.setState((byte)4);
                            }
                        }
                    } else {
                        this.owner.unitGroups[1] = group;

                        // Side-1 heroes without a sprite are built with argument 1 and face
                        // direction 5, like the code-0 units; received sprites are left as they
                        // are.
                        for(int i = 0; i < memberCount; ++i) {
                            HeroView hero;
                            if((hero = (HeroView)group.units.elementAt(i)).sprite == null) {
                                hero.rebuildSprite(1);
                                hero.sprite.dirFrame = HeroView.POSE_ACTIONS;
                                hero.sprite.stateFrame = HeroView.POSE_FRAMES;
                                hero.sprite.setDirection((byte)5);
                            }

                            hero.setAttrs(0, hero.column, 1, -1);
                            if(hero.getData().getAttribute(2) <= 0) {
                                hero.sprite.setState((byte)4);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MainMIDlet.logError("SB:refreshGroups>cmdsub=" + cmdSub, e, 11);
        }

    }

    /**
     * Fixed screen points: side 0 has four slots in a column at x 30, and side 1 has two columns
     * of four at x 200 and 150, with rows 55 pixels apart.
     */
    private final int[][] leftSlots = new int[][]{{30, 110}, {30, 165}, {30, 220}, {30, 275}};
    private final int[][] rightSlots = new int[][]{{200, 110}, {200, 165}, {200, 220}, {200, 275}, {150, 110}, {150, 165}, {150, 220}, {150, 275}};

    /**
     * Row n-1 lists the slots that n units use; for example, one unit uses slot 1 and two units
     * use slots 1 and 2, so small teams sit near the middle of the column.
     */
    private final int[][] leftOrder = new int[][]{{1}, {1, 2}, {0, 1, 2}, {0, 1, 2, 3}};
    private final int[][] rightOrder = new int[][]{{1}, {1, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 5, 6}, {0, 1, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 4, 5, 6, 7}};

    // picks screen positions for the given side (0 left, 1 right) and unit count
    private int[][] buildSlots(int side, int count) {
        // count must be 0 to 4 on side 0 and 0 to 8 on side 1. With 5 units on side 1,
        // rightOrder[4] picks slots 0 to 3 and 5, giving four units at x 200 and one at (150,
        // 165). The returned rows are the slot arrays themselves, not copies, and any side other
        // than 0 or 1 leaves all rows at zero.
        int[][] result = new int[count][2];
        int i;
        if(side == 0) {
            for(i = 0; i < count; ++i) {
                result[i] = this.leftSlots[this.leftOrder[count - 1][i]];
            }
        } else if(side == 1) {
            for(i = 0; i < count; ++i) {
                result[i] = this.rightSlots[this.rightOrder[count - 1][i]];
            }
        }

        return result;
    }
}
