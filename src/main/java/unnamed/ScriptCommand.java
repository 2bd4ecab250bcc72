/*
 * Models one script instruction run by a ScriptQueue: create maps a command name to its index in a
 * fixed name table, and that index selects the behaviour. The queue calls setStarted(true) when
 * the command reaches the head; instant commands set done there, while waiting ones leave done
 * false until update (per frame), onKey or a listener such as ChoiceListener sets it. Once done,
 * the queue removes it and calls notifyFinished, which for "opt" and "setTask" dispatches a result
 * event back into the owning queue. All commands share the static game canvas, and most act on the
 * scene in game.tabs[0].
 */
package unnamed;

import game.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ScriptCommand {
    /**
     * Set by setStarted, update, onKey or an outside listener; the owning ScriptQueue removes the
     * command from the head once this reads true.
     */
    public boolean done;
    /**
     * Per-opcode scratch value: remaining frames for "wait" and the one-based chosen option for
     * "opt"; notifyFinished reads it for "opt" and "setTask".
     */
    public int counter;
    public Vector args;
    /**
     * Index into COMMAND_NAMES, assigned by the constructor; every switch in this class branches
     * on it.
     */
    private byte opcode = -1;
    /**
     * update and onKey return at once while this is false.
     */
    private boolean started;

    /**
     * Shared by every command and by ChoiceListener; each construction reassigns it from
     * MainMIDlet.canvas.
     */
    protected static MainCanvas game;
    /**
     * Position is the opcode: "print" is 0 and "optr" is 25, matching the case labels in
     * setStarted, update, onKey and notifyFinished.
     */
    private static final String[] COMMAND_NAMES = new String[]{
        "print", "println", "say", "move", "setPos", "hide", "wait", "battle", "takeM",
        "takeA", "opt", "setDir", "setVPos", "moveV", "setTask", "msg", "setScn",
        "setMon", "cTitem", "chatWorld", "sendPt", "changename", "changestuff",
        "showUI", "showHorse", "optr"
    };
    /**
     * Copied from the owner's timedEvent at construction; when a timed command finishes through
     * ScriptQueue.update or onKey it is appended to the tail again instead of being dropped.
     */
    protected boolean timed;
    public ScriptQueue owner;

    private ScriptCommand(ScriptQueue q, byte id, Vector params) {
        new Hashtable();
        owner = q;
        timed = owner.timedEvent;
        game = MainMIDlet.canvas;
        args = params;
        opcode = id;
    }

    /**
     * Scans the table from the end and returns a command for the exact, case-sensitive match, or
     * null for an unknown name; ScriptQueue.query drops a null result.
     */
    public static ScriptCommand create(ScriptQueue o, String name, Vector params) {
        ScriptCommand cmd = null;
        int i = COMMAND_NAMES.length;
        while (--i >= 0) {
            if (COMMAND_NAMES[i].equals(name)) {
                cmd = new ScriptCommand(o, (byte)i, params);
                break;
            }
        }
        return cmd;
    }

    /**
     * Passing false only clears started and done. Passing true first resets done, so a re-started
     * timed command runs again. If the owner is not paused, the real action for the opcode runs;
     * if it is paused, the second switch below runs instead, touching only host state, and then
     * always marks the command done.
     */
    public final void setStarted(boolean s) {
        started = s;
        done = false;
        if (s) {
            if (!owner.paused) {
                switch (opcode) {
                    case 8: {
                        // Arguments are read in order as an Integer, a name and an Integer and
                        // passed straight to sendItemAction; the command finishes at once without
                        // waiting for any reply.
                        int value1 = (Integer)args.elementAt(0);
                        String value2 = (String)args.elementAt(1);
                        int value3 = (Integer)args.elementAt(2);
                        new StringBuffer().append("ScriptAc=").append(value2).toString();
                        game.player.sendItemAction(value1, value2, value3, true, 0);
                        done = true;
                        return;
                    }
                    case 25:
                        ScreenManager.reset();
                        // falls through: "optr" opens the same option list as "opt"
                    case 10: {
                        RiskScene scene = (RiskScene)game.tabs[0];
                        // With an overlay already showing, no list is built and done stays false.
                        if (scene.overlay != null) {
                            return;
                        }
                        // Arguments are userId, a flag, then text/button pairs. For example, 6
                        // elements give 6 / 2 - 1 = 2 choices, with i = 2 filling index 0 and i =
                        // 4 filling index 1.
                        String[] choices = new String[args.size() / 2 - 1];
                        scene.buttons = new String[args.size() / 2 - 1];
                        int userId = (Integer)args.elementAt(0);
                        // Only a second argument of exactly 1 lets ChoiceListener accept its
                        // cancel key.
                        boolean hasQuest = (Integer)args.elementAt(1) == 1;
                        for (int i = 2; i < args.size(); i += 2) {
                            choices[i / 2 - 1] = (String)args.elementAt(i);
                            scene.buttons[i / 2 - 1] = (String)args.elementAt(i + 1);
                        }
                        scene.overlay = new ScrollList(choices);
                        // The detail view starts with buttons[0], so at least one pair must be
                        // present; ChoiceListener gets the same choices array to range-check the
                        // selection.
                        scene.overlay.setScrollbar(new RichTextView(scene.buttons[0], MainMIDlet.font, 222, ScrollList.rowHeight));
                        scene.overlay.getScrollbar().setAlignment(17);
                        scene.overlay.getScrollbar().setOrigin(120, 10);
                        scene.overlay.getScrollbar().setColor(16774102);
                        scene.overlay.setListener(new ChoiceListener(this, hasQuest, scene, choices, userId));
                        return;
                    }
                    case 14: {
                        String taskName = (String)args.elementAt(0);
                        // Mode 1 shows an accept menu and waits for TaskAcceptAction; mode 3 opens
                        // the task and finishes; any other mode sends an accept at once and
                        // finishes.
                        int mode = (Integer)args.elementAt(1);
                        if (mode == 1) {
                            // The optional third argument goes into a one-element array for
                            // TaskAcceptAction; it stays 0 when absent.
                            int[] required = new int[1];
                            if (args.size() == 3) {
                                required[0] = (Integer)args.elementAt(2);
                            }
                            RiskScene scene = (RiskScene)game.tabs[0];
                            String[] options;
                            // On maps accepted by isSpecialMap the menu has two entries instead of
                            // three.
                            if (RiskScene.isSpecialMap(game.player.mapName)) {
                                options = new String[]{"领取任务", "查看奖励"};
                            } else {
                                options = new String[]{"领取任务", "任务飞行", "查看奖励"};
                            }
                            scene.overlay = new ScrollList(options);
                            // The count in the second prompt adds the player's stacks of two item
                            // names, each looked up with GuildScreen.getItemCount.
                            scene.buttons = new String[]{"是否接受任务:" + taskName + " ?", "是否飞行任务地图，需要飞翔之羽1个,您拥有" + (GuildScreen.getItemCount(game.player, "飞翔之羽") + GuildScreen.getItemCount(game.player, "飞翔之羽(绑定)")) + "个", "查看任务奖励信息"};
                            scene.overlay.setScrollbar(new RichTextView(scene.buttons[0], MainMIDlet.font, 210, MainMIDlet.lineHeight * 3));
                            scene.overlay.getScrollbar().setAlignment(17);
                            scene.overlay.getScrollbar().setOrigin(120, 10);
                            scene.overlay.getScrollbar().setColor(16774102);
                            scene.overlay.setListener(new TaskAcceptAction(this, taskName, scene, required, mode));
                            return;
                        }

                        if (mode == 3) {
                            ((GameFrameCanvas)game).setMenuCommands(new int[]{2, 30});
                            game.player.openTask(taskName, mode);
                            done = true;
                            return;
                        }
                        game.player.sendTaskAccept(taskName, mode);
                        done = true;
                        return;
                    }
                    case 16:
                        // Only the leader's stored map name and coordinates change; for any other
                        // player the command still finishes at once.
                        if (game.player.isLeader()) {
                            game.player.mapName = (String)args.elementAt(0);
                            game.player.mapX = (Integer)args.elementAt(1);
                            game.player.mapY = (Integer)args.elementAt(2);
                        }
                        done = true;
                        return;
                    case 17: {
                        String[] lines = new String[args.size()];
                        for (int idx = 0; idx < lines.length; idx++) {
                            lines[idx] = (String)args.elementAt(idx);
                        }
                        // An empty argument list passes null to setCommands rather than an empty
                        // array.
                        if (lines.length != 0) {
                            ((RiskScene)game.tabs[0]).setCommands(lines);
                        } else {
                            ((RiskScene)game.tabs[0]).setCommands((String[])null);
                        }
                        done = true;
                        return;
                    }
                    case 18: {
                        String taskName = (String)args.elementAt(0);
                        // Each condition of the named task is sent with its required amount
                        // negated, from the last condition to the first; this assumes findTask
                        // returns a task.
                        Task task = game.player.getData().findTask(taskName);
                        int sz = task.conditions.length;
                        while (--sz >= 0) {
                            game.player.sendItemAction(task.conditions[sz].kind, task.conditions[sz].name, -task.conditions[sz].required, false, 0);
                        }
                        done = true;
                        return;
                    }
                    case 19: {
                        // The command is left undone here; completion rests with the
                        // ShowInputAction that receives this command and the 40-character field.
                        TextField contentField = new TextField("广播内容:", null, 40, 0);
                        LoginForm form = new LoginForm("世界广播");
                        form.removeCommands();
                        ((Displayable)form).addCommand(LoginForm.okCommand);
                        ((Form)form).append(contentField);
                        ((Form)form).append("最多发送40字!");
                        form.setImageChoices(contentField, HeroView.loadSkillImages(), MainCanvas.optionFlags[0]);
                        form.showScreen(true);
                        form.setListener(new ShowInputAction(this, contentField));
                        return;
                    }
                    case 20:
                        try {
                            // Arguments are message type, id, then payload values. Each String is
                            // written with writeUTF and each Integer with writeInt, in order;
                            // values of other types are not written but are still kept in values.
                            // For example, [3, 7, "a", 5] writes "a" then 5 and attaches {"a", 5}
                            // through setArgs.
                            byte msgType = ((Integer)args.elementAt(0)).byteValue();
                            byte msgId = ((Integer)args.elementAt(1)).byteValue();
                            DataBuffer buffer = new DataBuffer();
                            Object[] values = new Object[args.size() - 2];
                            int size = args.size();

                            for (int j = 2; j < size; j++) {
                                if (args.elementAt(j) instanceof String) {
                                    buffer.output.writeUTF(args.elementAt(j).toString());
                                } else if (args.elementAt(j) instanceof Integer) {
                                    buffer.output.writeInt((Integer)args.elementAt(j));
                                }
                                values[j - 2] = args.elementAt(j);
                            }

                            Command2 request = new Command2(msgType, msgId, game.player.id, 0, buffer);
                            Message message = request;
                            request.setArgs(values);
                            AbstractScene scene = game.tabs[0];
                            // The scene in tab 0 is set as the message listener, so responses to
                            // this message are handed to it.
                            message.listener = scene;
                            ((GameFrameCanvas)game).wapConnection.send(message);
                            done = true;
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    case 23:
                        try {
                            String prompt = args.elementAt(0).toString();
                            // Layout: prompt, field count n, n labels, then type, id and an extra
                            // string at n + 2, n + 3 and n + 4. For example, with n = 2 the labels
                            // sit at 2 and 3, the type at 4, the id at 5 and the extra string at
                            // 6.
                            int fieldCount = (Integer)args.elementAt(1);
                            String[] labels = new String[fieldCount];
                            for (int j = 0; j < fieldCount; j++) {
                                labels[j] = (String)args.elementAt(j + 2);
                            }
                            byte msgType = ((Integer)args.elementAt(fieldCount + 2)).byteValue();
                            byte msgId = ((Integer)args.elementAt(fieldCount + 3)).byteValue();
                            String extra = args.elementAt(fieldCount + 4).toString();
                            LoginForm form = new LoginForm("");
                            ((Form)form).append(prompt);
                            TextField[] fields = new TextField[fieldCount];
                            for (int k = 0; k < fieldCount; k++) {
                                fields[k] = new TextField(labels[k], "", 50, 0);
                                ((Form)form).append(fields[k]);
                            }
                            form.showScreen(true);
                            // Completion is left to SubmitFormAction, which gets this command, the
                            // fields, the message type and id, and the extra string.
                            form.setListener(new SubmitFormAction(this, fieldCount, fields, msgType, msgId, extra));
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    case 22: {
                        // Layout: item count, then a name and needed amount for each item, with an
                        // attribute amount last; two items use indexes 1 to 4 and the amount sits
                        // at 5.
                        int itemCount = Integer.parseInt(args.elementAt(0).toString());

                        String[] itemNames = new String[itemCount];
                        int[] owned = new int[itemCount];
                        int[] needed = new int[itemCount];
                        boolean enough = true;

                        for (int idx = 0; idx < itemCount; idx++) {
                            itemNames[idx] = args.elementAt((idx << 1) + 1).toString();
                            Vector query = new Vector();
                            query.addElement(new Integer(1));
                            query.addElement(itemNames[idx]);
                            // If the count lookup throws, owned stays 0 and that item counts as
                            // short.
                            try {
                                owned[idx] = Integer.parseInt(owner.query("RMNum", query).toString());
                            } catch (Exception e) {
                            }

                            // idx + 1 << 1 parses as (idx + 1) << 1, the slot after the name: idx
                            // 0 reads its amount at 2, idx 1 reads at 4.
                            needed[idx] = Integer.parseInt(args.elementAt(idx + 1 << 1).toString());
                            // On the first shortfall a "say" command is inserted right after this
                            // one at index 1 and checking stops; no items are taken.
                            if (owned[idx] < needed[idx]) {
                                enough = false;
                                Vector sayArgs = new Vector();
                                sayArgs.addElement("您" + itemNames[idx] + "不够" + needed[idx] + "个");
                                owner.commands.insertElementAt(owner.createCommand("say", sayArgs), 1);
                                break;
                            }
                        }

                        if (enough) {
                            // Inserting each takeM at index 1 reverses their order, and takeA then
                            // goes to itemCount + 1, after all of them. With two items the queue
                            // becomes this command, takeM for item 1, takeM for item 0, takeA,
                            // then the rest.
                            for (int idx = 0; idx < itemCount; idx++) {
                                Vector takeArgs = new Vector();
                                takeArgs.addElement(new Integer(1));
                                takeArgs.addElement(itemNames[idx]);
                                takeArgs.addElement(new Integer(-needed[idx]));
                                owner.commands.insertElementAt(owner.createCommand("takeM", takeArgs), 1);
                            }
                            Vector attrArgs = new Vector();
                            attrArgs.addElement(new Integer(1));
                            // takeA receives attribute 1 and the final argument, which case 9
                            // casts to Integer as the amount.
                            attrArgs.addElement(args.elementAt(args.size() - 1));
                            owner.commands.insertElementAt(owner.createCommand("takeA", attrArgs), itemCount + 1);
                        }
                        done = true;
                        return;
                    }
                    case 24: {
                        // Removes the first registered queue and opens the "rHorse" screen with
                        // the player's selected item; done is left false.
                        ScriptQueue.removeCurrent();
                        GuildScreen guildScreen = GuildScreen.getInstance();
                        guildScreen.currentItem = game.player.getSelectedItem();
                        ScreenManager.pushScreen("rHorse");
                        break;
                    }
                    case 9: {
                        int attribute = (Integer)args.elementAt(0);
                        int amount = (Integer)args.elementAt(1);
                        game.player.changeAttribute(attribute, amount);
                        done = true;
                        return;
                    }
                    case 11:
                        // The first argument is narrowed to a byte frame index for the host
                        // sprite.
                        owner.host.sprite.setFrame((byte)((Integer)args.elementAt(0)).intValue());
                        done = true;
                        return;
                    case 15:
                        // Finishes only later, when onKey receives any key.
                        AbstractScene.showMessage(owner, (String)args.elementAt(0));
                        return;
                    case 12:
                        // Focus is cleared before the x and y arguments go to findClosed; the
                        // command finishes at once.
                        game.tabs[0].view.setFocus(null);
                        game.tabs[0].view.findClosed(((Integer)args.elementAt(0)).intValue(), ((Integer)args.elementAt(1)).intValue());
                        done = true;
                        return;
                    case 3:
                        // With a sprite, the command waits until update sees frameIndex back at 0;
                        // without one it breaks out with done still false.
                        if (owner.host.sprite != null) {
                            game.tabs[0].view.moveSpriteTo(owner.host.sprite, ((Integer)args.elementAt(0)).intValue(), ((Integer)args.elementAt(1)).intValue());
                            return;
                        }
                        break;
                    case 13:
                        game.tabs[0].view.setFocus(null);
                        // Only arguments 1 and 2 are read here; update finishes the command once
                        // game.showDefaultCommands().view.isRedrawing() is true.
                        game.tabs[0].view.setTarget((Integer)args.elementAt(1), (Integer)args.elementAt(2));
                        return;
                    case 4:
                        game.tabs[0].view.moveSprite(owner.host.sprite, ((Integer)args.elementAt(0)).intValue(), ((Integer)args.elementAt(1)).intValue(), 0);
                        done = true;
                        return;
                    case 6:
                        // Milliseconds become frames by integer division, and update decrements
                        // once per call, finishing at 0 or below. For example, 1000 with an
                        // interval of 50 takes 20 updates, and a value below one interval finishes
                        // on the first update.
                        counter = ((Integer)args.elementAt(0)).intValue() / MainMIDlet.frameInterval;
                        return;
                    case 5:
                        // 0 adds and 1 removes the host sprite; any other value only finishes the
                        // command.
                        switch ((Integer)args.elementAt(0)) {
                            case 0 -> game.tabs[0].view.addSprite((Sprite)owner.host.sprite);
                            case 1 -> game.tabs[0].view.removeSprite((Sprite)owner.host.sprite);
                        }
                        done = true;
                        return;
                    case 21:
                        done = true;
                        return;
                    case 7: {
                        String[] names = new String[args.size()];
                        int idx = names.length;
                        // Every argument is taken as a name and copied in its original order
                        // before challengeWith runs.
                        while (--idx >= 0) {
                            names[idx] = (String)args.elementAt(idx);
                        }
                        ((RiskScene)game.tabs[0]).challengeWith(names);
                        done = true;
                        return;
                    }
                    case 0:
                        done = true;
                        return;
                    case 1:
                        done = true;
                        return;
                    case 2:
                        // The dialog stays open until onKey sees one of its four accepted key
                        // codes.
                        game.tabs[0].showDialog(owner.host, (String)args.elementAt(0));
                        return;
                    default:
                        break;
                }
                return;
            }
            // Paused path: no scene work is done and every case ends with done set below.
            switch (opcode) {
                case 14:
                    switch ((Integer)args.elementAt(1)) {
                        case 1: {
                            int minStat = 0;
                            if (args.size() == 3) {
                                minStat = (Integer)args.elementAt(2);
                            }
                            // The optional minimum (default 0) is compared with stat 0 of the
                            // player's data to choose icon 2 or icon 0; in both cases the owner's
                            // remaining commands are cleared.
                            if (minStat <= game.player.getData().getStat(0)) {
                                owner.host.setIconIndex(2);
                                owner.commands.removeAllElements();
                            } else {
                                owner.host.setIconIndex(0);
                                owner.commands.removeAllElements();
                            }
                            break;
                        }
                        case 3:
                            owner.host.setIconIndex(4);
                            owner.commands.removeAllElements();
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    // While paused, "opt" picks option 1, so notifyFinished dispatches onOpt with
                    // 1.
                    counter = 1;
                    break;
                default:
                    break;
            }
            done = true;
        }
    }

    /**
     * Runs each frame for the started head command; only "move", "wait" and "moveV" can finish
     * here.
     */
    public final void update() {
        if (!started) {
            return;
        }
        switch(opcode) {
            case 3:
                if (owner.host.sprite != null && owner.host.sprite.frameIndex == 0) {
                    done = true;
                }
                break;
            case 6:
                if (--counter <= 0) {
                    done = true;
                }
                break;
            case 13:
                if (game.showDefaultCommands().view.isRedrawing()) {
                    done = true;
                }
        }
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isDone() {
        return done;
    }

    /**
     * "msg" finishes on any key. "say" finishes only on the four listed key codes, after calling
     * finish() on game.showDefaultCommands(); every other command ignores keys.
     */
    public final void onKey(int keyCode) {
        if (!started) {
            return;
        }
        switch(opcode) {
            case 15:
                done = true;
                break;
            case 2:
                switch(keyCode) {
                    case 256:
                    case 8192:
                    case 16384:
                    case 8388608:
                        game.showDefaultCommands().finish();
                        done = true;
                    default:
                }
        }
    }

    /**
     * Called by ScriptQueue after this command leaves the head. "opt" dispatches onOpt only for a
     * positive counter and resets counter to 0 afterwards; "setTask" always dispatches onTask with
     * the current counter.
     */
    public final void notifyFinished() {
        Vector params = new Vector();
        switch(opcode) {
            case 10:
                if (counter > 0) {
                    params.addElement(new Integer(counter));
                    counter = 0;
                    owner.dispatch("onOpt", params, true);
                }
                break;
            case 14:
                params.addElement(new Integer(counter));
                owner.dispatch("onTask", params, true);
        }
    }

    /**
     * Debug form is a leading space, then opcode, timed, started and done separated by spaces,
     * e.g. " 10 false true false".
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer(" ");
        sb.append(opcode).append(" ");
        sb.append(timed).append(" ");
        sb.append(started).append(" ");
        sb.append(done);
        return sb.toString();
    }
}
