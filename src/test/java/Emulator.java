import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless runner, against the bank server stand-in. */
final class Emulator {
    static BankServer bank;

    private Emulator() {
    }

    /** Starts Blackjack with the given record store kind and waits for its sound prompt. */
    static Blackjack start(String rms) throws Exception {
        if (bank == null) {
            bank = BankServer.start(0, "stubs/accounts.txt");
        }
        File jad = File.createTempFile("blackjack", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Version: 1.0.0\nBlackjack-Server: http://localhost:" + bank.port() + "/\n");
        }
        Object previous = MIDletBridge.getCurrentMIDlet();
        String[] args = {"--rms", rms, "--appclassloader", "system", "--propertiesjad", jad.getPath(),
            "--device", "org/microemu/device/resizable/device240.xml", "Blackjack"};
        new Thread(() -> Headless.main(args)).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() != null
                && ((Blackjack) MIDletBridge.getCurrentMIDlet()).screen != null);
        Blackjack game = (Blackjack) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> game.screen.screenState == 19);
        return game;
    }

    /** Starts the game, answers No to sounds and waits for the main menu. */
    static Blackjack toMenu() throws Exception {
        Blackjack game = start("memory");
        command(game, "No");
        awaitMenu(game);
        return game;
    }

    /** Waits for the main menu and its commands, which its callers set after drawing it. */
    static void awaitMenu(Blackjack game) throws InterruptedException {
        waitFor(() -> game.screen.screenState == 2 && "Select".equals(labels(game)[0]));
    }

    /** From the main menu: PLAY, and wait for the table between rounds. */
    static void toTable(Blackjack game) throws Exception {
        command(game, "Select");
        waitFor(() -> game.screen.screenState == 20);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The labels of the soft-key commands the screen offers, left then right. */
    static String[] labels(Blackjack game) {
        Command left = soft(game, "leftCommand");
        Command right = soft(game, "rightCommand");
        return new String[] {left == null ? null : left.getLabel(), right == null ? null : right.getLabel()};
    }

    /** Presses the soft key that carries this label, as the host does: through the listener. */
    static void command(Blackjack game, String label) throws Exception {
        for (String name : new String[] {"leftCommand", "rightCommand"}) {
            Command command = soft(game, name);
            if (command != null && command.getLabel().equals(label)) {
                game.server.commandAction(command, game.screen.canvas);
                return;
            }
        }
        fail("no " + label + " command; the screen offers " + String.join(",", String.valueOf(labels(game)[0]), String.valueOf(labels(game)[1])));
    }

    static void key(Blackjack game, int keyCode) {
        game.screen.canvas.keyPressed(keyCode);
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Command soft(Blackjack game, String name) {
        return (Command) field(game.screen, name);
    }

    static void stop(Blackjack game) {
        if (game != null) {
            Blackjack.exit();
        }
    }
}
