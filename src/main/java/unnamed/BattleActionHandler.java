/*
 * Replays one battle command taken from the head of BattleScene.queuedCommands, reading its data
 * stream piece by piece across frames. init handles two command categories: category 10 stores a
 * record count in phase and reads the first action record through readAttack, while category 11
 * applies a round of per-unit modifier and attribute updates. update then polls each frame. While
 * phase is non-negative it waits for the acting unit and every hit unit to finish, reads the next
 * record, and calls switchScene(6) once phase reaches zero. Otherwise it waits for all units and
 * picks scene 5 or 6. render captions whichever actor readAttack last set.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class BattleActionHandler implements Scene
{
    /**
     * BattleScene whose command queue, unit groups and scene switching this handler drives.
     */
    private final BattleScene screen;
    /**
     * Number of action records still to read from stream. It is -1 when the command has no record
     * sequence (category 11 or any other), and readAttack lowers it once per record.
     */
    private int phase;
    /**
     * Acting unit of the record being played; render picks its caption from it and update waits on
     * it.
     */
    private Npc target;
    /**
     * Units hit by the current record, in stream order; null until a record with a target list has
     * been read.
     */
    private Npc[] rangeTargets;
    /**
     * Payload stream of the command being replayed; it stays open across frames because update
     * reads one record at a time.
     */
    private DataInputStream stream;
    /**
     * Name read from a skill record (type 7); when non-null, render shows the skill caption.
     */
    private String skillDescription;
    /**
     * Name read from an item record (type 8), also used to find the item in the acting unit's bag.
     */
    private String itemDescription;
    
    BattleActionHandler(final BattleScene screen) {
        this.screen = screen;
    }
    
    public void switchScene(final int n) {
    }
    
    public void init() {
        try {
            ((GameFrameCanvas)AbstractScene.game).resetSoftKeys();
            // Starts at -1 so that categories other than 10 skip the record loop in update and go
            // straight to the all-units wait.
            this.phase = -1;
            // Requires a non-empty queue; the command is consumed here, so the next init sees the
            // following queued command.
            final Command2 command2 = (Command2)this.screen.queuedCommands.elementAt(0);
            this.screen.queuedCommands.removeElementAt(0);
            this.stream = command2.payload.input;
            switch (command2.category) {
                case 10: {
                    // The first int is the record count, and readAttack uses one up; for example,
                    // a count of 3 leaves 2 records for update to read.
                    this.phase = this.stream.readInt();
                    this.readAttack(this.stream);
                    break;
                }
                case 11: {
                    // A category 11 command starts a new turn and counts down the unit cursor that
                    // a skill record may have raised.
                    BattleScene.nextTurn(this.screen);
                    if (BattleScene.getUnitCursor(this.screen) > 0) {
                        BattleScene.decrementUnitCursor(this.screen);
                    }
                    // Layout per group: group id, unit count, then for each unit its index, a list
                    // of three-int modifier entries and an attribute array.
                    for (int groupCount = this.stream.readInt(), j = 0; j < groupCount; ++j) {
                        final int groupId = this.stream.readInt();
                        int k = this.stream.readInt();
                        while (--k >= 0) {
                            final Npc unitAt = this.screen.findUnitAt(groupId, this.stream.readInt());
                            final int[][] showFloats = new int[this.stream.readInt()][3];
                            for (int n = 0; n < showFloats.length; ++n) {
                                showFloats[n][0] = this.stream.readInt();
                                showFloats[n][1] = this.stream.readInt();
                                showFloats[n][2] = this.stream.readInt();
                            }
                            unitAt.showFloats(showFloats);
                            // Unlike readAttack, which adds modifiers, this replaces the unit's
                            // whole modifier list before pruning expired entries.
                            unitAt.state.modifiers = showFloats;
                            unitAt.state.removeExpiredModifiers();
                            int[] values;
                            // Group 0 and other groups encode attributes differently: other groups
                            // carry one extra int that is skipped before readIntArrayB.
                            if (groupId == 0) {
                                values = BattleScene.readIntArrayA(this.screen, this.stream);
                            }
                            else {
                                this.stream.readInt();
                                values = BattleScene.readIntArrayB(this.screen, this.stream);
                            }
                            unitAt.state.attributes = values;
                        }
                    }
                    break;
                }
            }
            // Highlights are cleared on every unit whatever the command category.
            for (int l = this.screen.unitGroups.length; --l >= 0; ) {
                final UnitGroup unitGroup = this.screen.unitGroups[l];
                int n2 = unitGroup.units.size();
                while (--n2 >= 0) {
                    ((Npc)unitGroup.units.elementAt(n2)).highlighted = false;
                }
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public void release() {
    }
    
    public void resume() {
    }
    
    public void update() {
        try {
            // Record-playback mode, entered only from category 10.
            if (this.phase >= 0) {
                // Wait until the attacker and every target have finished their animations.
                if (this.target != null && !this.target.tryCommand()) {
                    return;
                }
                // Each hit unit must also finish before the next record starts, so records never
                // play over each other.
                if (this.rangeTargets != null) {
                    final Npc[] rangeTargets = this.rangeTargets;
                    for (int n = 0; n < rangeTargets.length; ++n) {
                        if (!rangeTargets[n].tryCommand()) {
                            return;
                        }
                    }
                }
                // Records remain: read the next one now and wait for its animations on the
                // following updates.
                if (this.phase > 0) {
                    this.readAttack(this.stream);
                    return;
                }
                // All records played: every unit whose attribute 2 is zero or below gets sprite
                // state 4 before the scene switch.
                for (int length2 = this.screen.unitGroups.length; --length2 >= 0; ) {
                    final UnitGroup unitGroup = this.screen.unitGroups[length2];
                    int size = unitGroup.units.size();
                    while (--size >= 0) {
                        final Npc npc = (Npc)unitGroup.units.elementAt(size);
                        if (npc.state.getAttribute(2) <= 0) {
                            npc.sprite.setState((byte)4);
                        }
                    }
                }
                this.screen.switchScene(6);
                return;
            }
            // Category 11 and other commands: wait until tryCommand returns true for every unit.
            // Units at attribute 2 <= 0 are set to state 4 on each pass, even while others are
            // still busy.
            boolean allReady = true;
            for (int length3 = this.screen.unitGroups.length; --length3 >= 0; ) {
                final UnitGroup unitGroup2 = this.screen.unitGroups[length3];
                int size2 = unitGroup2.units.size();
                while (--size2 >= 0) {
                    final Npc npc2 = (Npc)unitGroup2.units.elementAt(size2);
                    if (!npc2.tryCommand()) {
                        allReady = false;
                    }
                    if (npc2.state.getAttribute(2) <= 0) {
                        npc2.sprite.setState((byte)4);
                    }
                }
            }
            if (!allReady) {
                return;
            }
            // Scene 6 is chosen when the getMenu unit's attribute 2 is at or below zero, the unit
            // cursor is still positive, hasSpecialAbility holds, or more commands are queued; only
            // when none of these apply does it go to scene 5.
            if (BattleScene.getMenu(this.screen).state.getAttribute(2) <= 0 || BattleScene.getUnitCursor(this.screen) > 0 || BattleScene.hasSpecialAbility(this.screen) || this.screen.queuedCommands.size() > 0) {
                this.screen.switchScene(6);
                return;
            }
            this.screen.switchScene(5);
        }
        catch (Exception ex) {
            // Errors are logged rather than thrown, leaving phase and the current targets as they
            // were.
            MainMIDlet.logError("\u6218\u6597\u52a8\u4f5crun:screen_index=" + this.screen.state, ex, 11);
        }
    }
    
    /**
     * Reads one action record: actor group and id, actor modifiers and attributes, action type and
     * type-specific fields. Unless type 9 or -9 set shakeOffset, a list of hit units with their
     * own modifiers and attributes follows.
     */
    private void readAttack(final DataInputStream dataInputStream) {
        int attackType = -1;
        try {
            // Per-record state is cleared first so that render and update never act on the
            // previous record's actor or captions.
            this.target = null;
            this.rangeTargets = null;
            this.skillDescription = null;
            this.itemDescription = null;
            final BattleScene screen = this.screen;
            // Resets both the static shakeFrames and the screen's shakeOffset; only types 9 and -9
            // set shakeOffset again.
            BattleScene.shakeFrames = (screen.shakeOffset = 0);
            final int groupId;
            // A group id of -1 marks an empty record: it still uses up one count of phase and
            // reads nothing more.
            if ((groupId = dataInputStream.readInt()) == -1) {
                --this.phase;
                return;
            }
            final int unitId = dataInputStream.readInt();
            final int[][] showFloats = new int[dataInputStream.readInt()][3];
            for (int i = 0; i < showFloats.length; ++i) {
                showFloats[i][0] = dataInputStream.readInt();
                showFloats[i][1] = dataInputStream.readInt();
                showFloats[i][2] = dataInputStream.readInt();
            }
            this.target = this.screen.findUnitAt(groupId, unitId);
            int[] values;
            if (groupId == 0) {
                values = BattleScene.readIntArrayA(this.screen, dataInputStream);
            }
            else {
                dataInputStream.readInt();
                values = BattleScene.readIntArrayB(this.screen, dataInputStream);
            }
            attackType = dataInputStream.readInt();
            String effectName = "";
            // Type selects the effect animation name and the extra fields: 6 has none, 7 carries
            // two strings, 8 one string, and 9 and -9 none.
            switch (attackType) {
                case 6: {
                    effectName = "putong";
                    break;
                }
                case 7: {
                    this.skillDescription = dataInputStream.readUTF();
                    effectName = dataInputStream.readUTF();
                    final Skill skill;
                    // When the getMenu unit uses a skill whose stats[5] is positive, the unit
                    // cursor becomes stats[5] + 1, so 2 gives 3. update keeps choosing scene 6
                    // while the cursor stays above zero, and each category 11 command lowers it by
                    // one.
                    if (this.target.id == BattleScene.getMenu(this.screen).id && (skill = BattleScene.getMenu(this.screen).getProfile().findSkill(this.skillDescription)).stats[5] > 0) {
                        BattleScene.setUnitCursor(this.screen, skill.stats[5] + 1);
                        break;
                    }
                    break;
                }
                case 8: {
                    this.itemDescription = dataInputStream.readUTF();
                    effectName = "yiliao";
                    if (this.target.id == BattleScene.getMenu(this.screen).id) {
                        // For the getMenu unit, the used item is found by name in its bag and
                        // added with a count of -1. In hurryMode the same change is also queued on
                        // screen.pending.
                        final Card card = (Card)this.target.state.bag.findByName(this.itemDescription, 1, 0).getOwner();
                        this.target.state.bag.addItem(card, -1, false, 0);
                        if (BattleScene.hurryMode) {
                            this.screen.pending.addElement(new SlotState(card, -1, false, 0));
                        }
                        break;
                    }
                    break;
                }
                case 9: {
                    this.screen.shakeOffset = 1;
                    // If the acting unit is the getMenu unit itself, the scene switches at once,
                    // leaving phase and the rest of the record untouched.
                    if (groupId == BattleScene.getMenu(this.screen).mover.getCode() && unitId == BattleScene.getMenu(this.screen).id) {
                        this.screen.switchScene(6);
                        return;
                    }
                    // Otherwise the actor is detached from its leader, removed from the matching
                    // group and the record ends; if no group matches, it falls through with
                    // shakeOffset 1.
                    for (int l = this.screen.unitGroups.length; --l >= 0; ) {
                        if (this.screen.unitGroups[l].getCode() == groupId) {
                            final UnitGroup unitGroup = this.screen.unitGroups[l];
                            final Npc target = this.target;
                            target.leader = null;
                            unitGroup.units.removeElement(target);
                            this.target = null;
                            --this.phase;
                            return;
                        }
                    }
                    break;
                }
                case -9: {
                    this.screen.shakeOffset = 2;
                    break;
                }
            }
            // Only records where shakeOffset is still 0, meaning any type except 9 and -9, apply
            // the actor update and carry a hit-unit list. For types 9 and -9 the actor data read
            // above is left unused.
            if (this.screen.shakeOffset == 0) {
                this.target.showFloatsAlt(showFloats);
                this.target.state.addModifiers(showFloats);
                this.target.state.attributes = values;
                Animation skeleton = null;
                // An empty effect name, as for unlisted types, leaves skeleton null, so no
                // animation is attached.
                if (!effectName.equals("")) {
                    skeleton = ResManager.loadSkeleton(effectName);
                }
                this.rangeTargets = new Npc[dataInputStream.readInt()];
                for (int n = 0; n < this.rangeTargets.length; ++n) {
                    final int targetGroupId = dataInputStream.readInt();
                    final int targetUnitId = dataInputStream.readInt();
                    int hitFlag = 0;
                    // Item records (type 8) omit the per-target hit flag, so it stays 0 for them.
                    if (attackType != 8) {
                        hitFlag = dataInputStream.readInt();
                    }
                    final int[][] showFloats2 = new int[dataInputStream.readInt()][3];
                    for (int j = 0; j < showFloats2.length; ++j) {
                        showFloats2[j][0] = dataInputStream.readInt();
                        showFloats2[j][1] = dataInputStream.readInt();
                        showFloats2[j][2] = dataInputStream.readInt();
                    }
                    this.rangeTargets[n] = this.screen.findUnitAt(targetGroupId, targetUnitId);
                    int[] targetValues;
                    if (targetGroupId == 0) {
                        targetValues = BattleScene.readIntArrayA(this.screen, dataInputStream);
                    }
                    else {
                        dataInputStream.readInt();
                        targetValues = BattleScene.readIntArrayB(this.screen, dataInputStream);
                    }
                    // The shown change is the new attribute 2 minus the current one, taken before
                    // the attributes are overwritten below; for example, going from 50 to 38 shows
                    // -12.
                    if (this.rangeTargets[n].id != this.target.id) {
                        this.rangeTargets[n].showResult(new int[] { targetValues[2] - this.rangeTargets[n].state.getAttribute(2) }, showFloats2, this.target.equals(this.rangeTargets[n]), hitFlag, (skeleton == null) ? null : skeleton.copy());
                    }
                    else {
                        // When the actor is among its own targets, the effect animation is
                        // attached to it directly; every other target gets its own copy with the
                        // result display.
                        this.target.effect = skeleton;
                    }
                    this.rangeTargets[n].state.addModifiers(showFloats2);
                    this.rangeTargets[n].state.attributes = targetValues;
                }
            }
            // A completed record uses up one count.
            --this.phase;
        }
        catch (Exception ex) {
            // On a read error the sequence is abandoned: phase 0 makes the next update finish the
            // command.
            this.rangeTargets = null;
            this.phase = 0;
            MainMIDlet.logError("read_att:att_type=" + attackType, ex, 11);
        }
    }
    
    /**
     * The caption and icon follow whichever field readAttack set. A skill name uses
     * digitImages[1], an item name has no icon, and a positive shakeOffset uses digitImages[2]
     * with text chosen by whether it equals 1. Otherwise digitImages[0] is used. Icons are drawn
     * 50 pixels above the actor's previous sprite position.
     */
    public void render(final Graphics graphics) {
        if (this.target != null) {
            if (this.skillDescription != null) {
                MainMIDlet.drawBorderedString(graphics, this.target.name + "\u4f7f\u7528" + this.skillDescription, 120, 160, 17, 5251593, 16706818);
                BattleScene.shakeDraw(graphics, BattleScene.digitImages[1], this.target.sprite.prevX, this.target.sprite.prevY - 50, 1, 1);
            }
            else if (this.itemDescription != null) {
                MainMIDlet.drawBorderedString(graphics, this.target.name + "\u4f7f\u7528" + this.itemDescription, 120, 160, 17, 5251593, 16706818);
            }
            else if (this.screen.shakeOffset > 0) {
                MainMIDlet.drawBorderedString(graphics, this.target.name + "\u9003\u8dd1" + ((this.screen.shakeOffset == 1) ? "\u6210\u529f" : "\u5931\u8d25"), 120, 160, 17, 5251593, 16706818);
                BattleScene.shakeDraw(graphics, BattleScene.digitImages[2], this.target.sprite.prevX, this.target.sprite.prevY - 50, 1, 1);
            }
            else {
                MainMIDlet.drawBorderedString(graphics, this.target.name + "\u666e\u901a\u653b\u51fb", 120, 160, 17, 5251593, 16706818);
                BattleScene.shakeDraw(graphics, BattleScene.digitImages[0], this.target.sprite.prevX, this.target.sprite.prevY - 50, 1, 1);
            }
        }
    }
    
    public boolean onKey(final int n) {
        return true;
    }
    
    public void onMessage(final Message message) {
    }
    
    public void onMessageSent(final Message message) {
    }
    
    // Rethrows checked exceptions from methods whose interface declares none.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
