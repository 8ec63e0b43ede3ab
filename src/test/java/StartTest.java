/*
 * Drives the game through Emulator from a fresh launch. The first test answers the opening Yes/No
 * prompt and waits for the Select/Exit menu. The second starts from an empty file store, changes
 * the bet, exits and relaunches to check what was saved. The @After hook stops whichever game the
 * test last started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.After;
import org.junit.Test;

/** The start: the sound prompt, the logo and the main menu, and what a restart keeps. */
public class StartTest {
    private Blackjack game;

    @After
    public void stop() {
        Emulator.stop(game);
    }

    @Test
    public void soundPromptAnsweredYesLeadsThroughTheLogoToTheMainMenu() throws Exception {
        game = Emulator.start("memory");
        assertArrayEquals(new String[] {"Yes", "No"}, Emulator.labels(game));
        Emulator.command(game, "Yes");
        assertEquals(1, game.themeMode);
        Emulator.awaitMenu(game);
        assertArrayEquals(new String[] {"Select", "Exit"}, Emulator.labels(game));
    }

    @Test
    public void settingsAndStateSurviveARestart() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if (store.exists()) {
            // Deletes deepest paths first, since File.delete removes a directory only once it is
            // empty; the first launch then finds no saved data and shows 2000.
            Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        game = Emulator.start("file");
        assertEquals(2000, game.bankBalance);
        Emulator.command(game, "No");
        Emulator.awaitMenu(game);
        Emulator.toTable(game);
        // Key 9 (MIDP code 57) opens the bet list and key 2 (code 50) picks 100.
        Emulator.key(game, 57);
        Emulator.key(game, 50);
        Emulator.command(game, "Menu");
        Blackjack.exit();
        // The relaunch on the same file store must read back the 100 bet and the theme mode 0 set
        // by answering No.
        game = Emulator.start("file");
        assertEquals(100, game.betAmount);
        assertEquals(0, game.themeMode);
    }
}
