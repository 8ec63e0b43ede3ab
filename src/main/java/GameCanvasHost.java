import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one Canvas the game draws on. GameScreen draws into its back buffer; this class copies it
 * out and hands the keys back.
 */
public final class GameCanvasHost extends Canvas {
	/**
	 * Follows the sound setting (themeMode not 0); Blackjack.tick keeps it current.
	 */
	public boolean soundEnabled;
	/**
	 * A screen state to show at the next paint with the low bank notice, strings[27]; 0 for none.
	 */
	public int nextScreen;
	private final Blackjack game;

	public GameCanvasHost(final Blackjack game) {
		this.game = game;
		this.soundEnabled = false;
		this.nextScreen = 0;
	}

	protected final void paint(final Graphics graphics) {
		if (this.nextScreen != 0) {
			final int state = this.nextScreen;
			this.nextScreen = 0;
			this.game.screen.showScreen(state, this.game.screen.strings[27], false);
		}
		this.game.screen.paintTo(graphics);
	}

	protected final void keyPressed(final int keyCode) {
		this.game.screen.handleKey(keyCode);
	}

	public final void openMenu() {
		this.game.screen.handleCommand("Menu");
	}
}
