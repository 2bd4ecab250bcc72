package game;

import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;

import server.ProtocolClient;
import server.SocialCalls;
import unnamed.GuildScreen;
import unnamed.ScreenManager;

/** The start and the keys shared by the social tests: the hero in the emulator, a second hero (Bob) played by a protocol client. */
abstract class SocialRun {
    static GameRun run;
    static ProtocolClient bob;

    static void start(String account) throws Exception {
        run = GameRun.toMap(account);
        bob = new ProtocolClient(run.server.getPort(), "bob", "secret");
        SocialCalls.call(bob, 2, 36, "Bob", "bob", 0); // a name of at most six, as the client's name fields take
        bob.heroName = "Bob";
        run.waitFor("bob on the map", () -> nearby().values().stream().anyMatch(u -> bob.heroName.equals(((unnamed.Npc) u).name)));
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    static Hashtable<?, ?> nearby() {
        return run.canvas.tabs[0].itemsByCode;
    }

    /** Waits until bob has polled a push of that module and command: its body. */
    static java.io.DataInputStream bobGets(int module, int command) throws Exception {
        return gets(bob, module, command);
    }

    static java.io.DataInputStream gets(ProtocolClient client, int module, int command) throws Exception {
        java.io.DataInputStream[] body = new java.io.DataInputStream[1];
        run.waitFor(client.heroName + " gets " + module + "/" + command, () -> {
            try {
                return (body[0] = SocialCalls.takePush(client, module, command)) != null;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        return body[0];
    }

    /** Left soft on the map opens the menu; the arrows go to the tab and row, fire runs it. */
    static void menu(int tab, int row) throws Exception {
        back();
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the menu", () -> ScreenManager.current() != null && "Menu".equals(ScreenManager.current().key));
        java.lang.reflect.Field tabField = GuildScreen.class.getDeclaredField("clipX");
        java.lang.reflect.Field rowField = GuildScreen.class.getDeclaredField("clipY");
        tabField.setAccessible(true);
        rowField.setAccessible(true);
        for (int i = 0; i < 8 && tabField.getInt(GuildScreen.getInstance()) != tab; i++) {
            run.key(GameRun.RIGHT);
        }
        for (int i = 0; i < 12 && rowField.getInt(GuildScreen.getInstance()) > 0; i++) {
            run.key(GameRun.UP);
        }
        for (int i = 0; i < row; i++) {
            run.key(GameRun.DOWN);
        }
        run.key(GameRun.FIRE);
    }

    /** Right soft until no screen is left over the map. */
    static void back() throws Exception {
        dismiss();
        for (int i = 0; i < 6 && !(ScreenManager.isStackEmpty() && run.current() == run.canvas); i++) {
            if (run.current() instanceof unnamed.LoginForm) { // a form's 返回
                unnamed.LoginForm form = (unnamed.LoginForm) run.current();
                form.commandAction(new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.BACK, 1), form);
                Thread.sleep(300);
            } else {
                run.key(GameRun.SOFT_RIGHT);
            }
        }
        assertTrue(ScreenManager.isStackEmpty());
    }

    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            run.key(key);
        }
    }

    static String screen() {
        ScreenManager top = ScreenManager.current();
        return top == null ? null : top.key;
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the canvas shows or queues that message. */
    static void shown(String text) throws Exception {
        run.waitFor("the message " + text, () -> {
            try {
                return text.equals(field(run.canvas, "messageText")) || ((java.util.Vector<?>) field(run.canvas, "messages")).contains(text);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        dismiss();
    }

    /** Takes the messages shown and queued off the screen (they would time out one after another). */
    static void dismiss() throws Exception {
        ((java.util.Vector<?>) field(run.canvas, "messages")).clear();
        java.lang.reflect.Field box = run.canvas.getClass().getDeclaredField("messageBox");
        box.setAccessible(true);
        box.set(run.canvas, null);
    }

    /** The form shown now: its first field gets the text, then OK. */
    static void fill(String text) throws Exception {
        fill(0, text);
    }

    static void fill(int item, String text) throws Exception {
        unnamed.LoginForm form = run.form();
        Object textField = item == -1 ? field(run.canvas, "chatField") : item == -2 ? gs("bodyField") : form.get(item);
        ((javax.microedition.lcdui.TextField) textField).setString(text);
        run.ok(form);
        run.waitFor("the canvas again", () -> run.current() == run.canvas);
    }

    /** Waits until the chat over the map has that line. */
    static void chatShows(String line) throws Exception {
        run.waitFor("the chat line " + line, () -> {
            try {
                for (Object row : (java.util.Vector<?>) field(run.canvas, "chatHistory")) {
                    if (line.equals(((Object[]) row)[1])) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static String utf(java.io.DataInputStream in) throws java.io.IOException {
        return in.readUTF();
    }

    static Object gs(String name) throws Exception {
        return field(GuildScreen.getInstance(), name);
    }

}
