/*
 * Holds and runs the command list for one script. dispatch calls a script function, and query
 * takes keys from the script: names starting with "R" are read-only lookups, and any other name
 * becomes a ScriptCommand, added to commands for timed events or to bufferedCommands otherwise.
 * processQueue starts the head command and keeps removing commands that finish at once; a command
 * left waiting moves on later through update or onKey. The static activeQueues list holds
 * registered queues, which runStep updates each frame and setRunning(false) removes.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Vector;

public final class ScriptQueue extends ScriptParser {
    /**
     * May be null; when set, the constructor makes this queue its talk handler.
     */
    public Npc host;
    /**
     * Index 0 is the command being run; commands such as "changestuff" insert follow-ups at index
     * 1 so they run next.
     */
    public Vector commands;
    private boolean running;
    /**
     * Collects commands from an untimed event so dispatch can put them ahead of commands as one
     * batch.
     */
    private Vector bufferedCommands;
    protected boolean paused = false;
    /**
     * Set by dispatch: true after an onTime call and false after any other call; it decides where
     * query puts new commands and what each new command copies into its timed flag.
     */
    protected boolean timedEvent;
    /**
     * Shared by all queues; register adds without duplicates, and runStep walks it from back to
     * front.
     */
    private static Vector activeQueues = new Vector();

    public ScriptQueue(String script, Npc npcHost) {
        commands = new Vector();
        bufferedCommands = new Vector();
        host = npcHost;
        if (npcHost != null) {
            npcHost.setTalkHandler(this);
        }
        // Any exception from compile() is reported and not rethrown, so construction always completes.
        load(script);
        try {
            compile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setPaused(boolean pause) {
        paused = pause;
    }

    /**
     * An "R" key returns a value and queues nothing, and any "R" key or case not handled below
     * gives null. Any other key is a command name with context as its arguments, and the result is
     * null.
     */
    public final Object query(String key, Vector context) {
        MainCanvas game = MainMIDlet.canvas;
        if (key.startsWith("R")) {
            if (key.equals("RMNum")) {
                // Context is a bag index then a name. Indexes 0 to 2 return the index of the slot
                // findByName finds (0 when none), 4 returns money, 5 returns reputation, and any
                // other index gives null.
                String name = (String)context.elementAt(1);
                int bagIndex = ((Integer)context.elementAt(0)).intValue();
                switch(bagIndex) {
                    case 0:
                    case 1:
                    case 2:
                        SlotState slot = game.player.state.bag.findByName(name, bagIndex, 0);
                        return new Integer(slot == null ? 0 : slot.index);
                    case 3:
                        break;
                    case 4:
                        return new Integer(game.player.state.bag.money);
                    case 5:
                        return new Integer(game.player.getData().reputation);
                    case 6:
                        break;
                }
            } else if (key.equals("RgetTask")) {
                Task task = game.player.getData().findTask((String)context.elementAt(0));
                return task != null ? new Integer(task.refreshState()) : new Integer(0);
            } else if (key.equals("RgetA")) {
                // Indexes -8 to -1 select fixed player fields: -6 gives 1 when ownerName is null
                // and 0 otherwise, and -2 gives a String rather than an Integer. Any other index
                // goes to getStat.
                int stat = ((Integer)context.elementAt(0)).intValue();
                switch(stat) {
                    case -8:
                        return new Integer(game.player.mover.units.size());
                    case -7:
                        return new Integer(game.player.getData().gold);
                    case -6:
                        return game.player.getData().ownerName == null ? new Integer(1) : new Integer(0);
                    case -5:
                        return new Integer(game.player.getData().dayCount);
                    case -4:
                        return new Integer(game.player.getData().vipLevel);
                    case -3:
                        return new Integer(game.player.getData().accountType);
                    case -2:
                        return game.player.name;
                    case -1:
                        return new Integer(game.player.id);
                    default:
                        return new Integer(game.player.getData().getStat(stat));
                }
            } else if (key.equals("Rram")) {
                // The first context value is passed to MainMIDlet.random as its argument.
                int func = MainMIDlet.random(((Integer)context.elementAt(0)).intValue());
                return new Integer(func);
            } else if (key.equals("RgetSVar")) {
                return getVariable((String)context.elementAt(0));
            } else if (key.equals("RgetGA")) {
                int index = ((Integer)context.elementAt(0)).intValue();
                int guild = ((Integer)context.elementAt(1)).intValue();
                return new Integer(game.player.mover.computeStat(guild, index));
            } else if (key.equals("RgetMID")) {
                return game.player.mapName;
            } else if (key.equals("RgetMIDXY")) {
                int coord = ((Integer)context.elementAt(0)).intValue();
                // Only coordinate 0 (anchorX) or 1 (anchorY) returns a value; any other gives
                // null.
                if (coord == 0) {
                    return new Integer(game.player.sprite.anchorX);
                }
                if (coord == 1) {
                    return new Integer(game.player.sprite.anchorY);
                }
            }
        } else {
            ScriptCommand cmd = createCommand(key, context);
            if (cmd != null) {
                // Timed commands join the live queue at once; untimed ones wait in
                // bufferedCommands until dispatch or activate moves them in.
                if (timedEvent) {
                    commands.addElement(cmd);
                } else {
                    bufferedCommands.addElement(cmd);
                }
            }
        }
        return null;
    }

    /**
     * Any exception while creating the command yields null, the same as an unknown name.
     */
    protected final ScriptCommand createCommand(String name, Vector args) {
        ScriptCommand cmd = null;
        try {
            ScriptCommand result = null;
            result = ScriptCommand.create(this, name, args);
            cmd = result;
        } catch (Exception e) {
        }
        return cmd;
    }

    /**
     * Starting runs processQueue; stopping removes this queue from activeQueues, so runStep no
     * longer updates it.
     */
    private void setRunning(boolean run) {
        running = run;
        if (run) {
            processQueue();
        } else {
            activeQueues.removeElement(this);
        }
    }

    /**
     * Replaces commands with the buffered commands, dropping whatever was queued, then starts
     * running.
     */
    public final void activate(boolean skipInit) {
        running = true;
        commands = new Vector();
        // Walking backwards and inserting at 0 keeps the buffered order, so a buffer of [a, b]
        // yields [a, b].
        for (int i = bufferedCommands.size(); --i >= 0;) {
            commands.insertElementAt(bufferedCommands.elementAt(i), 0);
        }
        processQueue();
    }

    /**
     * Each pass starts the head command. If it finishes at once, it is removed, the queue stops
     * when the list empties or when an untimed command hands over to a timed head, and
     * notifyFinished runs. The loop then starts the next head and ends at the first command that
     * stays undone or when the list is empty.
     */
    private void processQueue() {
        ScriptCommand cmd;
        do {
            cmd = null;
            if (commands.size() > 0) {
                cmd = (ScriptCommand)commands.elementAt(0);
                cmd.setStarted(true);
                if (cmd.isDone()) {
                    commands.removeElement(cmd);
                    if (commands.size() == 0) {
                        setRunning(false);
                    } else if (!cmd.timed && ((ScriptCommand)commands.elementAt(0)).timed) {
                        setRunning(false);
                    }
                    cmd.notifyFinished();
                }
            } else {
                setRunning(false);
            }
        } while (cmd != null && cmd.isDone());
    }

    /**
     * Advances only a started head command. When it finishes, a timed command moves to the tail to
     * repeat and an untimed one is reset with setStarted(false). The next head is then started,
     * unless the list is empty, which stops the queue; notifyFinished runs last.
     */
    public final void update() {
        if (!running) return;

        if (commands.size() > 0) {
            ScriptCommand cmd = (ScriptCommand)commands.elementAt(0);
            if (cmd != null && cmd.isStarted()) {
                cmd.update();
                if (cmd.isDone()) {
                    commands.removeElement(cmd);
                    if (cmd.timed) {
                        commands.addElement(cmd);
                    } else {
                        cmd.setStarted(false);
                    }
                    if (commands.size() == 0) {
                        setRunning(false);
                    } else if (!cmd.timed && ((ScriptCommand)commands.elementAt(0)).timed) {
                        setRunning(false);
                        processQueue();
                    } else {
                        processQueue();
                    }
                    cmd.notifyFinished();
                }
            }
        } else {
            setRunning(false);
        }
    }

    /**
     * Same hand-off as update, but driven by a key and run whether or not the queue is running.
     */
    public final void onKey(int keyCode) {
        if (commands.size() > 0) {
            ScriptCommand cmd = (ScriptCommand)commands.elementAt(0);
            if (cmd != null && cmd.isStarted()) {
                cmd.onKey(keyCode);
                if (cmd.isDone()) {
                    commands.removeElement(cmd);
                    if (cmd.timed) {
                        commands.addElement(cmd);
                    } else {
                        cmd.setStarted(false);
                    }
                    if (commands.size() == 0) {
                        setRunning(false);
                    } else {
                        if (!cmd.timed && ((ScriptCommand)commands.elementAt(0)).timed) {
                            setRunning(false);
                        }
                        processQueue();
                    }
                    cmd.notifyFinished();
                }
            }
        } else {
            setRunning(false);
        }
    }

    public final void fire(String method, Vector args) {
        dispatch(method, args, true);
    }

    /**
     * Runs the script function named by method. "onTime" adds timed commands straight to the
     * queue; any other event builds an untimed batch and puts it ahead of what is already queued.
     * Any exception from the script is reported and not rethrown.
     */
    public final void dispatch(String method, Vector args, boolean forceRun) {
        try {
            if (method.equals("onTime")) {
                timedEvent = true;
                callFunction(method, args);
                setRunning(true);
                return;
            }
            timedEvent = false;
            // A fresh buffer per call means only commands issued by this call are moved ahead.
            bufferedCommands = new Vector();
            callFunction(method, args);
            // Inserting backwards at 0 puts the batch ahead of existing commands in its own order:
            // existing [x] plus batch [a, b] gives [a, b, x].
            for (int i = bufferedCommands.size(); --i >= 0;) {
                commands.insertElementAt(bufferedCommands.elementAt(i), 0);
            }
            if (commands.size() > 0) {
                // Only a queue with pending commands is registered for runStep.
                register(this);
                if (!paused && !method.equals("onRsBoss")) {
                }
            } else if (!paused && method.equals("onTalk")) {
                dispatch("onChat", null, true);
            }
            // With an empty list this stops again at once, because processQueue finds nothing and
            // calls setRunning(false).
            setRunning(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void register(ScriptQueue queue) {
        if (!activeQueues.contains(queue)) {
            activeQueues.addElement(queue);
        }
    }

    /**
     * Returns the first registered queue; Vector.elementAt throws ArrayIndexOutOfBoundsException
     * when none is registered.
     */
    public static ScriptQueue current() {
        return (ScriptQueue)activeQueues.elementAt(0);
    }

    public static void clearAll() {
        activeQueues.removeAllElements();
    }

    public static void removeCurrent() {
        // Also throws ArrayIndexOutOfBoundsException when no queue is registered.
        activeQueues.removeElementAt(0);
    }

    public static boolean isIdle() {
        return activeQueues.isEmpty();
    }

    /**
     * Walking from back to front means a queue that removes itself during update shifts only
     * entries already visited. The result tells whether any queue was registered when the step
     * began.
     */
    public static boolean runStep() {
        if (!activeQueues.isEmpty()) {
            int i = activeQueues.size();
            while (--i >= 0) {
                ScriptQueue q = (ScriptQueue)activeQueues.elementAt(i);
                q.update();
            }
            return true;
        }
        return false;
    }
}
