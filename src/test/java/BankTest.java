import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bank menu against the bank server stand-in: log-in, balances, transfers, log-out and ads. */
public class BankTest {
    private Blackjack game;

    @Before
    public void startAtMenu() throws Exception {
        game = Emulator.toMenu();
    }

    @After
    public void stop() {
        Emulator.stop(game);
    }

    private void await(int state) throws InterruptedException {
        // Polls every 50 ms and fails after 400 tries, which gives slow server answers about 20
        // seconds to arrive.
        Emulator.waitFor(() -> game.screen.screenState == state);
    }

    /** BANK from the main menu; without a session it first tries the stored name. */
    private void openBank() throws Exception {
        // Key 56 is Canvas.KEY_NUM8; it moves the cursor one item down to BANK, and -6 then opens
        // it.
        Emulator.key(game, 56);
        Emulator.key(game, -6);
    }

    private void logIn(String name, String password) throws Exception {
        Emulator.command(game, "Select");
        assertEquals(15, game.screen.screenState);
        // The form is a separate Displayable, so the test waits until Display makes it current
        // before it fills the fields.
        Emulator.waitFor(() -> game.display.getCurrent() == game.server.form);
        game.server.nameField.setString(name);
        game.server.passField.setString(password);
        // OK goes straight to the listener with the form as its source, as a real key press would;
        // the answer then comes back on the canvas in state 14.
        game.server.commandAction(new Command("OK", Command.OK, 1), game.server.form);
        Emulator.waitFor(() -> game.display.getCurrent() == game.screen.canvas);
        await(14);
    }

    /** Logs in as player and switches to compete mode, ending on the bank menu. */
    private void loggedIn() throws Exception {
        openBank();
        await(14);
        Emulator.command(game, "OK");
        logIn("player", "secret");
        // OK dismisses the log-in message, and the bank menu, state 9, follows.
        Emulator.command(game, "OK");
        await(9);
        // Compete mode is set directly so that the transfers work on localBalance rather than
        // bankBalance.
        game.competeMode = true;
    }

    /** Moves the bank cursor to the option and selects it. */
    private void choose(int option) throws Exception {
        // bankOption is private, so it is read by reflection; each KEY_NUM8 moves the cursor down
        // one option.
        while ((Integer) Emulator.field(game.screen, "bankOption") != option) {
            Emulator.key(game, 56);
        }
        Emulator.command(game, "Select");
    }

    private void type(String amount) {
        for (char c : amount.toCharArray()) {
            // A digit's char code is also its MIDP number-key code, so '3' presses KEY_NUM3.
            Emulator.key(game, c);
        }
    }

    @Test
    public void bankWithoutSessionShowsTheRefusalThenLogInChecksThePassword() throws Exception {
        // Without a session, BANK first shows the busy state 10 and then the refusal message in
        // state 14.
        openBank();
        assertEquals(10, game.screen.screenState);
        await(14);
        assertEquals("PLEASE ENTER YOUR SCREEN NAME AND PASSWORD.", game.screen.headerText);
        Emulator.command(game, "OK");
        assertEquals(9, game.screen.screenState);
        logIn("player", "wrong");
        assertEquals("WRONG SCREEN NAME OR PASSWORD.", game.screen.headerText);
        assertEquals("", game.sessionId);
        Emulator.command(game, "OK");
        logIn("ace", "a&b=c#d");
        Emulator.waitFor(() -> game.screen.headerText.startsWith(game.screen.strings[70]));
        assertEquals(game.screen.strings[70] + "ace.", game.screen.headerText);
        assertTrue(game.sessionId.length() > 0);
        // Both ads download after log-in, so the test waits for both flags before it checks that
        // each image is 120 pixels wide.
        Emulator.waitFor(() -> game.bankAdAvailable && game.gameAdAvailable);
        assertTrue(Emulator.bank.stats("ace").startsWith("st=0|0|0|0|0"));
        Emulator.command(game, "OK");
        assertEquals(120, game.screen.adImage.getWidth());
        Emulator.command(game, "Menu");
        Emulator.key(game, 50);
        Emulator.key(game, -6);
        assertEquals(20, game.screen.screenState);
        Emulator.waitFor(() -> game.screen.gameAdImage != null && game.screen.gameAdImage.getWidth() == 120);
    }

    @Test
    public void bankWithSessionInPracticeModeAsksToCompete() throws Exception {
        loggedIn();
        // Practice mode is forced back after log-in, so BANK asks with Yes and No whether to
        // switch to compete.
        game.competeMode = false;
        Emulator.command(game, "Menu");
        Emulator.key(game, -6);
        assertEquals(23, game.screen.screenState);
        assertArrayEquals(new String[] {"Yes", "No"}, Emulator.labels(game));
        Emulator.command(game, "Yes");
        assertTrue(game.competeMode);
        assertEquals(9, game.screen.screenState);
    }

    @Test
    public void withdrawAndDepositMoveMoneyThenTheTablePlaysWithIt() throws Exception {
        loggedIn();
        choose(1);
        await(16);
        long online = game.accountBalance;
        assertTrue(online >= 2000);
        Emulator.command(game, "Back");
        choose(2);
        assertEquals(17, game.screen.screenState);
        assertArrayEquals(new String[] {"OK", "Back"}, Emulator.labels(game));
        type("3007");
        // Typing 3007 and then LEFT is expected to leave 300, so LEFT drops the last digit.
        Emulator.key(game, game.screen.canvas.getKeyCode(Canvas.LEFT));
        Emulator.command(game, "OK");
        await(16);
        // A withdrawal of 300 moves money from the account to the table: local 300 and account
        // online - 300. Depositing 100 then leaves 200 and online - 200.
        assertEquals(300, game.localBalance);
        assertEquals(online - 300, game.accountBalance);
        Emulator.command(game, "Back");
        choose(3);
        assertEquals(18, game.screen.screenState);
        type("100");
        Emulator.command(game, "OK");
        await(16);
        assertEquals(200, game.localBalance);
        assertEquals(online - 200, game.accountBalance);
        Emulator.command(game, "Back");
        Emulator.command(game, "Menu");
        Emulator.key(game, 50);
        Emulator.key(game, -6);
        // Key 55 starts a round, which takes the default bet of 50, so the table money drops from
        // 200 to 150.
        Emulator.key(game, 55);
        Emulator.waitFor(() -> game.localBalance == 150);
    }

    @Test
    public void emptyAmountIsRefusedWithTheServersMessage() throws Exception {
        loggedIn();
        choose(2);
        await(17);
        // OK with no digits typed brings back the server's message, and no money moves.
        Emulator.command(game, "OK");
        await(14);
        assertEquals("PLEASE ENTER AN AMOUNT.", game.screen.headerText);
        assertEquals(0, game.localBalance);
    }

    @Test
    public void logOutIsRefusedWhileLocalMoneyIsLeft() throws Exception {
        loggedIn();
        // Money still at the table, here 10, makes log-out refuse with strings[61]; at 0 the
        // session ends and the bank menu returns.
        game.localBalance = 10;
        Emulator.command(game, "Select");
        assertEquals(14, game.screen.screenState);
        assertEquals(game.screen.strings[61], game.screen.headerText);
        Emulator.command(game, "OK");
        game.localBalance = 0;
        Emulator.command(game, "Select");
        assertEquals("", game.sessionId);
        assertEquals(9, game.screen.screenState);
    }

    @Test
    public void cancelOnTheBusyScreenReturnsToTheBankMenu() throws Exception {
        loggedIn();
        // The choice is made while this thread holds Emulator.bank's monitor. The test expects the
        // busy state 10 at once, and Cancel to bring back the bank menu, state 9.
        synchronized (Emulator.bank) {
            choose(1);
            assertEquals(10, game.screen.screenState);
            Thread.sleep(300);
            Emulator.command(game, "Cancel");
            assertEquals(9, game.screen.screenState);
        }
        // The wait lets any late answer arrive, and the bank menu must still be showing after it.
        Thread.sleep(1000);
        assertEquals(9, game.screen.screenState);
    }
}
