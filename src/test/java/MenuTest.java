/*
 * Checks each main-menu item and the soft keys it offers, starting from a fresh game on the menu
 * every time. Cursor moves use KEY_NUM8 (56) and KEY_NUM2 (50), and -6 or FIRE selects the item.
 * Commands are pressed by label through Emulator, which fails when the current screen does not
 * offer that label. Private GameScreen fields such as inRound, actionIndex and nextPresses are
 * read by reflection to see the effect of a key press that leaves screenState unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and its screens, driven by keys and the soft-key commands. */
public class MenuTest {
    private Blackjack game;

    @Before
    public void startAtMenu() throws Exception {
        game = Emulator.toMenu();
    }

    @After
    public void stop() {
        Emulator.stop(game);
    }

    /** Moves the main menu's cursor down to the item and presses FIRE. */
    private void open(int item) {
        // Starts from the top item, so item counts KEY_NUM8 presses.
        for (int i = 0; i < item; i++) {
            Emulator.key(game, 56);
        }
        Emulator.key(game, game.screen.canvas.getKeyCode(Canvas.FIRE));
    }

    private boolean inRound() {
        // A round counts as started only once the screen also offers a right soft command, because
        // the flag can be set before the commands are.
        return (Boolean) Emulator.field(game.screen, "inRound") && Emulator.labels(game)[1] != null;
    }

    @Test
    public void playOpensTheTableAndMenuBetweenRoundsReturns() throws Exception {
        // -6 on the first item opens the table between rounds, state 20, and Menu there goes
        // straight back without asking.
        Emulator.key(game, -6);
        assertEquals(20, game.screen.screenState);
        Emulator.command(game, "Menu");
        assertEquals(2, game.screen.screenState);
        assertArrayEquals(new String[] {"Select", "Exit"}, Emulator.labels(game));
    }

    @Test
    public void menuDuringARoundAsksToForfeit() throws Exception {
        open(0);
        // Key 55 starts a round, which the test waits for before it tries Menu.
        Emulator.key(game, 55);
        Emulator.waitFor(this::inRound);
        Emulator.command(game, "Menu");
        assertEquals(22, game.screen.screenState);
        assertArrayEquals(new String[] {"Yes", "No"}, Emulator.labels(game));
        Emulator.command(game, "No");
        assertEquals(20, game.screen.screenState);
        assertTrue(inRound());
        Emulator.command(game, "Menu");
        Emulator.command(game, "Yes");
        assertEquals(2, game.screen.screenState);
        // Forfeiting with Yes loses the default bet in practice mode: 2000 - 50 leaves 1950 in
        // bankBalance.
        assertEquals(1950, game.bankBalance);
    }

    @Test
    public void optionsChangeSoundsAndGameModeOnlyWhenAllowed() throws Exception {
        open(2);
        assertEquals(8, game.screen.screenState);
        assertArrayEquals(new String[] {"Change", "Menu"}, Emulator.labels(game));
        // -6 on the sounds line steps themeMode from 1 to 2 and then, like Change, from 2 to 0.
        Emulator.key(game, -6);
        assertEquals(1, game.themeMode);
        Emulator.key(game, -6);
        assertEquals(2, game.themeMode);
        Emulator.command(game, "Change");
        assertEquals(0, game.themeMode);
        Emulator.key(game, 56);
        // Without a session, the mode line offers no Change command, and -6 leaves practice mode
        // as it is.
        assertArrayEquals(new String[] {null, "Menu"}, Emulator.labels(game));
        Emulator.key(game, -6);
        assertFalse(game.competeMode);
        // Setting a session id here is what allows the switch to compete mode.
        game.sessionId = "token";
        Emulator.key(game, 56);
        Emulator.key(game, 56);
        Emulator.command(game, "Change");
        assertTrue(game.competeMode);
        Emulator.command(game, "Menu");
        assertEquals(2, game.screen.screenState);
    }

    @Test
    public void helpListsThreeTopicsPagedWithNextAndBack() throws Exception {
        open(3);
        assertEquals(6, game.screen.screenState);
        assertArrayEquals(new String[] {"Select", "Menu"}, Emulator.labels(game));
        Emulator.key(game, 50);
        Emulator.key(game, -6);
        assertEquals(7, game.screen.screenState);
        // The topic that opens must read as strings[51], the entry at 49 + actionIndex.
        assertEquals(game.screen.strings[51], game.screen.strings[49 + (Integer) Emulator.field(game.screen, "actionIndex")]);
        assertArrayEquals(new String[] {"Next", "Back"}, Emulator.labels(game));
        Emulator.command(game, "Next");
        // Next on a help page counts a press rather than changing screenState.
        assertEquals(1, Emulator.field(game.screen, "nextPresses"));
        Emulator.command(game, "Back");
        assertEquals(6, game.screen.screenState);
        Emulator.command(game, "Menu");
        assertEquals(2, game.screen.screenState);
    }

    @Test
    public void payoutsAndAboutReturnToTheMenu() throws Exception {
        open(4);
        assertEquals(5, game.screen.screenState);
        assertArrayEquals(new String[] {null, "Menu"}, Emulator.labels(game));
        Emulator.command(game, "Menu");
        open(1);
        assertEquals(4, game.screen.screenState);
        Emulator.command(game, "Next");
        assertEquals(1, Emulator.field(game.screen, "nextPresses"));
        Emulator.command(game, "Menu");
        assertEquals(2, game.screen.screenState);
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Emulator.key(game, 50);
        Emulator.key(game, -6);
        assertEquals(3, game.screen.screenState);
        Emulator.command(game, "No");
        assertEquals(2, game.screen.screenState);
        Emulator.key(game, -6);
        Emulator.command(game, "Yes");
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        // The MIDlet is already destroyed, so clearing game keeps stop from calling exit a second
        // time.
        game = null;
    }
}
