/*
 * Drives the mall and payment rows of the in-game menu with key presses on one logged-in hero,
 * checking both the client screens and the server's gold balance. The tests run in name order and
 * share the static run, the menu singleton and the account, so each one starts where the last left
 * the screens and the balance. Gold moves through the tests as 6, 1, 11, 21 and 1 again. The
 * helpers read private GuildScreen and MainCanvas fields by reflection to tell when a server reply
 * has been handled.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import unnamed.GuildScreen;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.ScreenManager;
import unnamed.SlotState;

/**
 * Tab 1 of the in-game menu, the mall and payments, from the map: the mall (8/8, 8/9, 10/1), recharge by
 * card (100/17) and by SMS (SmsSender, 100/18), the bill (100/6), the guide (100/12), gold conversion (5/5)
 * and the gold-bar gift screen (recharge row "sCons"). Gold bars come only from the test's own calls.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest {
    static final String ACCOUNT = "buyer";
    static GameRun run;
    /**
     * The GuildScreen singleton whose private fields field() reads; it is fetched once, so every
     * test reads the same instance.
     */
    static GuildScreen menu;

    @BeforeClass
    public static void toMap() throws Exception {
        // One login for the whole class: every test runs on this hero, this server and this gold
        // balance.
        run = GameRun.toMap(ACCOUNT);
        menu = GuildScreen.getInstance();
    }

    @Test
    public void aMallRefusesWithoutGoldBarsThenSellsForThem() throws Exception {
        openRow(0); // 商城
        run.waitFor("the shop names", () -> field("openLobbyItems") != null);
        run.key(GameRun.FIRE); // the first shop
        run.waitFor("its goods", () -> field("openBuilding2") != null);
        run.key(GameRun.FIRE); // quantity 1
        run.key(GameRun.SOFT_LEFT); // buy
        run.waitFor("the refusal", () -> shown("Not enough gold bars: \u4fdd\u5e95\u7b26 x1 costs 5, you have 0"));
        assertNull(bagSlot("\u4fdd\u5e95\u7b26"));

        // Crediting 6 against the price of 5 leaves 1 after the buy, which the next tests start
        // from.
        run.server.creditGold(ACCOUNT, 6);
        // The quantity screen stays open after the refusal, so the same buy key now succeeds.
        run.key(GameRun.SOFT_LEFT);
        run.waitFor("the bought item in the bag", () -> bagSlot("\u4fdd\u5e95\u7b26") != null);
        // A bag slot's index holds its count, here 1.
        assertEquals(1, bagSlot("\u4fdd\u5e95\u7b26").index);
        assertEquals(1, run.server.gold(ACCOUNT));
        run.key(GameRun.SOFT_RIGHT); // the quantity input
        run.key(GameRun.SOFT_RIGHT); // the goods
        run.key(GameRun.SOFT_RIGHT); // the shop list
        // assertSame holds only because the screen key is the same string literal "Menu".
        assertSame("back at the menu", "Menu", ScreenManager.topScreen().key);
    }

    @Test
    public void bCardRechargeIsRefusedUnpaidAndCreditedOncePaid() throws Exception {
        openRow(1); // 充值
        run.waitFor("the recharge list", () -> menu.rowHeights != null);
        run.key(GameRun.DOWN); // the card row
        run.key(GameRun.FIRE); // its denominations
        run.key(GameRun.FIRE); // 10
        LoginForm form = run.form();
        // The card number is left empty so the client refuses locally; the form comes back under
        // the alert, so run.form() is fetched again.
        cardForm(form, "", "pw");
        run.waitFor("the form again under its message", () -> run.current() instanceof Alert // 请输入充值卡卡号
                && "\u8bf7\u8f93\u5165\u5145\u503c\u5361\u5361\u53f7".equals(((Alert) run.current()).getString()));
        cardForm(run.form(), "C-1", "pw");
        run.waitFor("the refusal", () -> shown("Card C-1 is not paid: the recharge was refused"));
        // The refused card leaves the balance of 1 from the mall test.
        assertEquals(1, run.server.gold(ACCOUNT));

        run.server.payCard("C-2");
        // After the refusal the denominations are shown again; FIRE picks 10 once more.
        run.key(GameRun.FIRE);
        cardForm(run.form(), "C-2", "pw");
        run.waitFor("the recharge", () -> shown("\u5145\u503c\u6210\u529f"));
        // 1 + 10 = 11.
        assertEquals(11, run.server.gold(ACCOUNT));
        // The number field is cleared only at the end of the reply's handling, so the top-screen
        // check below does not race it.
        run.waitFor("the reply handled to its end", () -> field("cardNumberField") == null);
        assertSame("the list still shown", "sVoucher", ScreenManager.topScreen().key);
    }

    @Test
    public void cSmsRechargeUnpaidCreditsNothingAndPaidIsCredited() throws Exception {
        // Starts on the denominations left open by the card test; back returns to the recharge
        // list.
        run.key(GameRun.SOFT_RIGHT); // the card's denominations
        run.key(GameRun.UP); // the SMS row
        run.key(GameRun.FIRE);
        run.key(GameRun.SOFT_LEFT); // send
        run.waitFor("the player told", () -> shown("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"));
        // Gives any late credit time to arrive, so that an unpaid send is shown to add nothing.
        Thread.sleep(1000);
        assertEquals(11, run.server.gold(ACCOUNT));

        // The paid flag is static in the SMS connection; the finally block resets it so later
        // sends are unpaid again.
        org.microemu.cldc.sms.Connection.setPaid(true);
        try {
            run.key(GameRun.FIRE);
            run.key(GameRun.SOFT_LEFT);
            // 11 + 10 = 21.
            run.waitFor("the payment reported", () -> run.server.gold(ACCOUNT) == 21);
        } finally {
            org.microemu.cldc.sms.Connection.setPaid(false);
        }
    }

    @Test
    public void dWebRowGoesToTheDeviceAndTheGiftRowOpensTheGiftScreen() throws Exception {
        run.key(GameRun.DOWN);
        run.key(GameRun.DOWN); // the web row
        run.key(GameRun.FIRE); // its notice
        // The web row's notice is a screen with no key.
        assertNull("its notice", ScreenManager.topScreen().key);
        Vector<String> device = new Vector<>();
        // Collects what the emulator hands to the device, so the recharge page can be matched by
        // the server's port.
        Message.addListener((level, title, text, thrown) -> device.add(title + " " + text));
        run.key(GameRun.SOFT_LEFT); // on to the device's browser
        run.waitFor("the page handed to the device", () -> device.toString().contains(run.server.getPort() + "/recharge"));
        assertSame("sVoucher", ScreenManager.topScreen().key);

        run.key(GameRun.DOWN); // the gift row
        run.key(GameRun.FIRE);
        assertSame("sCons", ScreenManager.topScreen().key);
        assertNotNull(field("rewardTextView"));
        run.key(GameRun.SOFT_RIGHT);
        assertSame("sVoucher", ScreenManager.topScreen().key);
        // The second back leaves the recharge list for the menu.
        run.key(GameRun.SOFT_RIGHT);
    }

    @Test
    public void eBillListsTheAccountsRecords() throws Exception {
        openRow(2); // 帐单
        run.waitFor("the bill", () -> field("accountRows") != null);
        String[][] rows = (String[][]) field("accountRows");
        // rows[1] is the mall purchase: 1 item for 5 gold bars, its last column eight characters
        // long.
        assertEquals(4, rows.length);
        assertEquals("\u5145\u503c[\u5b9d]", rows[0][0]);
        assertEquals("\u4fdd\u5e95\u7b26[\u5b9d]", rows[1][0]);
        assertEquals("1", rows[1][1]);
        assertEquals("5", rows[1][2]);
        assertEquals(8, rows[1][3].length());
        run.key(GameRun.SOFT_RIGHT);
    }

    @Test
    public void fGuideShowsItsPages() throws Exception {
        openRow(4); // 商城指南
        run.waitFor("the guide", () -> field("guideEntry") != null);
        run.key(GameRun.RIGHT);
        // RIGHT turns from page 0 to page 1.
        assertEquals(1, field("guidePage"));
        run.key(GameRun.SOFT_RIGHT);
    }

    @Test
    public void gGoldConversionChecksTheAmountAndConverts() throws Exception {
        openRow(3); // 转金条
        LoginForm form = run.form();
        // Submitting with no amount brings back the form under an alert.
        run.ok(form);
        run.waitFor("the message over the form", () -> run.current() instanceof Alert // 请输入您要转换的金条数目
                && "\u8bf7\u8f93\u5165\u60a8\u8981\u8f6c\u6362\u7684\u91d1\u6761\u6570\u76ee".equals(((Alert) run.current()).getString()));
        TextField amount = (TextField) run.form().get(0);
        amount.setString("50");
        run.ok(form);
        // 50 is more than the 21 held, so nothing is converted.
        run.waitFor("the refusal", () -> shown("Cannot convert 50 gold bars: the account holds 21"));

        openRow(3);
        form = run.form();
        ((TextField) form.get(0)).setString("20");
        run.ok(form);
        run.waitFor("the converted bars", () -> bagSlot("\u91d1\u6761") != null);
        // 20 bars reach the bag and 21 − 20 leaves 1 on the account.
        assertEquals(20, bagSlot("\u91d1\u6761").index);
        assertTrue(shown("\u8f6c\u6362\u6210\u529f"));
        assertEquals(1, run.server.gold(ACCOUNT));
    }

    /** The menu's tab 1, row n (the menu opened from the map when it is not open). */
    private static void openRow(int row) throws Exception {
        // Opens the menu only from the map; a menu still open from an earlier test is reused.
        if (!ScreenManager.isOpen("Menu")) {
            run.key(GameRun.SOFT_LEFT);
            run.waitFor("the menu", () -> ScreenManager.isOpen("Menu"));
        }
        // Both loops are bounded: if tab 1 or the row is not reached, the assert fails rather than
        // spinning forever.
        for (int i = 0; i < 4 && (Integer) field("clipX") != 1; i++) {
            run.key(GameRun.RIGHT);
        }
        // Only DOWN is pressed, so the row must be reachable within nine presses from wherever the
        // cursor is.
        for (int i = 0; i < 9 && (Integer) field("clipY") != row; i++) {
            run.key(GameRun.DOWN);
        }
        assertEquals(row, field("clipY"));
        run.key(GameRun.FIRE);
    }

    /**
     * Fields 1 and 2 of the form are the card number and password; ok() submits the form.
     */
    private static void cardForm(LoginForm form, String number, String password) {
        ((TextField) form.get(1)).setString(number);
        ((TextField) form.get(2)).setString(password);
        run.ok(form);
    }

    /**
     * Returns null when no slot has that name, which the waits use as "not bought yet".
     */
    private static SlotState bagSlot(String name) {
        return run.canvas.player.getData().bag.findByName(name, 1, 0);
    }

    /**
     * Turns reflection failures into AssertionError so the helper can be called inside the waitFor
     * lambdas without checked exceptions.
     */
    private static Object field(String name) {
        try {
            Field field = GuildScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(menu);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The canvas shows text in its message box, or has it waiting. */
    private static boolean shown(String text) {
        // Text counts as shown whether it is queued in messages or already in messageText, since a
        // reply may arrive while another message is up.
        try {
            Field waiting = MainCanvas.class.getDeclaredField("messages");
            Field showing = MainCanvas.class.getDeclaredField("messageText");
            waiting.setAccessible(true);
            showing.setAccessible(true);
            return ((Vector) waiting.get(run.canvas)).contains(text) || text.equals(showing.get(run.canvas));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
