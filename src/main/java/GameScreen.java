/*
 * Draws every screen of a blackjack game into an off-screen buffer and runs the table's round
 * logic, from the main menu and bank screens to dealing, player actions and settlement. A repaint
 * timer calls tick every frameDelay milliseconds. tick advances the game object, times out server
 * requests, places bets, steps the deal through tickRound and expires queued messages; when
 * repaintPending is set it also pushes the buffer to the canvas. A second timer restarts the
 * repaint timer if tick has stalled. Keys arrive through handleKey and soft-key commands through
 * handleCommand, both dispatching on screenState. Most show methods draw into backBuffer between
 * waitForPaint(true) and clearing painting, then record their screenState and set repaintPending;
 * paintTo copies the buffer onto the canvas.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen {
	/**
	 * Current soft-key commands. setCommands removes the old pair from the canvas before adding
	 * new ones, and drawLabels reads their labels when the game draws its own soft keys.
	 */
	private Command leftCommand;
	private Command rightCommand;
	/**
	 * Frame corner images drawn by drawFrame. computeLayout also uses the top-left corner's height
	 * as the table's top and bottom margin.
	 */
	private Image cornerTopLeft;
	private Image cornerTopRight;
	private Image cornerBottomLeft;
	private Image cornerBottomRight;
	/**
	 * Eight strips, /x0.png to /x7.png, of 16 glyphs each, which drawSmallText uses as its text
	 * font. cardWidth and cardHeight are the size of one glyph, taken from strip 0.
	 */
	private Image[] cardFaces;
	/**
	 * Four suit symbols side by side; drawCard clips out one of width suitWidth.
	 */
	private Image suitsImage;
	/**
	 * Pointer drawn beside the selected item; several layouts subtract half its width to place it
	 * on an item's right edge.
	 */
	private Image cursorImage;
	/**
	 * Card back; its size sets cardBackWidth and cardBackHeight, which drive the table row heights
	 * and the spacing between cards.
	 */
	private Image cardBackImage;
	/**
	 * Only its height is used, as one lower bound for panelHeight in computeLayout.
	 */
	private Image iconImage;
	/**
	 * Rank strips of 13 glyphs, one red and one black. drawCard picks a strip with isRedCard and
	 * clips the glyph at rank * rankWidth.
	 */
	private Image redImage;
	private Image blackCardImage;
	/**
	 * Banner shown under the bank menu. It is loaded on the menu's first draw and dropped when the
	 * bank is left, so the next visit loads it again.
	 */
	public Image adImage;
	/**
	 * Banner on the table, drawn in the space computeLayout leaves at tipY; dropped when the
	 * player leaves the table.
	 */
	public Image gameAdImage;
	/**
	 * One colour per ring of the five-ring border drawn by drawFrame, outermost first.
	 */
	private static int[] frameColors = { 4662016, 7748610, 10506761, 3873536, 7748610 };
	/**
	 * Soft-key tag colours: drawSoftKey fills with entry 2 and draws a stripe with entry 1; entry
	 * 0 is not read there.
	 */
	private static int[] buttonColors = { 9651712, 16773823, 16768874 };
	/**
	 * Period in milliseconds of both timers. With the 250 ms set in the constructor, tickRound's
	 * every-fifth-tick step deals one card about every 1.25 s.
	 */
	public int frameDelay;
	/**
	 * Off-screen image of gameWidth by gameHeight that all screens draw into; paintTo copies it to
	 * the canvas at offsetX, offsetY.
	 */
	public Image backBuffer;
	public Graphics backGraphics;
	private Blackjack game;
	/**
	 * Drives tick. resetRepaintTimer cancels it and sets it to null before starting a new one,
	 * which is why both timer tasks test it for null.
	 */
	public Timer repaintTimer;
	public Timer watchdogTimer;
	/**
	 * Canvas size read by initScreenSize. finishTransition compares it with the canvas again and
	 * rebuilds the buffer if the size changed.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Margins that centre the game area on canvases larger than 352 by 416; zero otherwise.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Game area size: the canvas size capped at 352 by 416, which is also the size of backBuffer.
	 */
	private int gameWidth;
	private int gameHeight;
	/**
	 * Time the logo was drawn; tick leaves state 1 for the main menu once more than 20 ms have
	 * passed.
	 */
	private long transitionStart;
	/**
	 * Set by each show method: 1 logo, 2 main menu, 3 exit prompt, 4 about, 5 payouts, 6 help
	 * list, 7 help text, 8 options, 9 bank, 15 login form, 16 balances, 17 and 18 amount entry, 19
	 * sound prompt, 20 table, 21 bet list, 22 forfeit prompt. showScreen sets the rest.
	 */
	public int screenState;
	/**
	 * Set after drawing by refreshMenu, redraw and the show methods; the next tick repaints the
	 * canvas and clears it.
	 */
	private boolean repaintPending;
	/**
	 * Set while the buffer is being drawn or flushed; waitForPaint waits a bounded time for it to
	 * clear.
	 */
	private boolean painting;
	/**
	 * Size of one font glyph. It is the unit for most text-based layout, such as menu items spaced
	 * one and a half glyph heights apart.
	 */
	private int cardWidth;
	private int cardHeight;
	/**
	 * Text table indexed by number and filled by loadStrings; drawButtons may replace entries 71
	 * and 73 with short forms.
	 */
	public String[] strings;
	/**
	 * Main-menu labels in the order handleSelectMenu acts on them: play, bank, options, help,
	 * payouts, about, exit.
	 */
	private String[] menuLabels;
	/**
	 * Highlighted rows of the main menu (0 to 6), the options menu (0 or 1) and the bank menu (0
	 * to 3); handleMenuKey moves them with wrapIndex.
	 */
	private int menuSelection;
	private int changeOption;
	private int bankOption;
	/**
	 * Highlighted entry of betChoices on the bet screen.
	 */
	private int betIndex;
	/**
	 * The MIDlet-Version application property, shown in the about text.
	 */
	private static String versionName;
	/**
	 * Page of the text that drawPrompt shows. Each Next press adds one, and entering a text screen
	 * resets it.
	 */
	private int nextPresses;
	/**
	 * Set by drawPrompt to whether the last word of the text fell on the page just drawn.
	 */
	private boolean confirmed;
	/**
	 * Highlighted help item (0 gameplay, 1 controls, 2 game modes), which also chooses the help
	 * text and its header.
	 */
	private int actionIndex;
	/**
	 * When set, the game draws the soft-key commands itself as tags along the bottom edge.
	 */
	private boolean ownSoftKeys;
	/**
	 * When set, each soft-key tag also shows its key, * or #.
	 */
	private boolean softKeyHints;
	/**
	 * Dots appended to the busy text. showScreen adds one per animated call, up to seven, then
	 * starts again at one.
	 */
	public String statusSuffix;
	/**
	 * Text of the last showScreen call that passed one. A call with null text redraws with this,
	 * as tick does when it animates the dots.
	 */
	public String headerText;
	/**
	 * Start time of a pending server request, or 0 for none; tick gives up after 30 seconds.
	 */
	public long busyStart;
	/**
	 * Ticks since the busy screen was last drawn. tick redraws it when the count passes 4, and
	 * showScreen sets the count back to 0.
	 */
	private int retryCount;
	/**
	 * Last screen name and password entered; used to refill the login form and to log in straight
	 * from the main menu.
	 */
	private String accountName;
	private String accountPassword;
	/**
	 * Set once the balances screen has been shown, so withdraw can go straight to the amount
	 * screen without a server request. Cleared when the bank is left.
	 */
	private boolean summaryShown;
	/**
	 * Digits typed on the amount screens, passed as they are to sendTransfer.
	 */
	private String amountText;
	/**
	 * Height of the status panel at the top of the table, from computeLayout.
	 */
	private int panelHeight;
	private int panelTop;
	private int panelWidth;
	/**
	 * Height of one card row and of all card rows together (two or three of them) on the table.
	 */
	private int rowHeight;
	private int row3Height;
	private int panelLeft;
	/**
	 * Top of the card rows, 4 pixels below the status panel.
	 */
	private int rowsTop;
	/**
	 * Derived from panelHeight; the pop-up text uses it, less 7, as its line gap.
	 */
	private int columnWidth;
	private int cardBackWidth;
	private int cardBackHeight;
	/**
	 * Top of the button area, below the card rows and any ad space.
	 */
	private int bottomY;
	private int buttonRowHeight;
	/**
	 * Top of the table ad space; 0 tells drawGameAd there is no ad space.
	 */
	private int tipY;
	/**
	 * Button under the cursor, matching the number keys: 0 stand, 1 hit, 2 split and 3 double down
	 * during a round; 7 deal and 9 change bet between rounds.
	 */
	private int cursorRow;
	/**
	 * Bet sizes indexed by betIndex. betChoices[0] also serves as the smallest balance that allows
	 * play in compete mode.
	 */
	private final int[] betChoices = { 50, 100, 200 };
	/**
	 * When set, the next tick calls placeBet. Without dealerPlaying that starts a round; with it,
	 * it ends the player's turn.
	 */
	private boolean pendingSettle;
	/**
	 * Set when the player's turn ends and the dealer should draw. tickRound then plays the dealer
	 * until settling, and the dealer's second card is drawn face up.
	 */
	private boolean dealerPlaying;
	/**
	 * While set, the table ignores keys and shows no commands, and each tick runs tickRound.
	 */
	private boolean actionLocked;
	/**
	 * True from placeBet until the player's turn ends; chooses between the in-round and
	 * between-round buttons and keys.
	 */
	private boolean inRound;
	/**
	 * When the message in slot 0 started showing; 0 means no timed message is running.
	 */
	private long messageTime;
	/**
	 * Ticks counted in tickRound. Only every fifth one acts, so cards come about 1.25 s apart at
	 * 250 ms.
	 */
	private long tickCount;
	/**
	 * Size of one suit glyph and one rank glyph: the strip widths divided by 4 and by 13.
	 */
	private int suitWidth;
	private int suitHeight;
	private int rankWidth;
	private int rankHeight;
	/**
	 * Time tick last started. The watchdog restarts the repaint timer once this is more than 500
	 * ms old.
	 */
	private long lastRepaintTime;
	/**
	 * Animate flag of the last showScreen call, reused by tick when it redraws the busy screen.
	 */
	private boolean messageFlag;
	/**
	 * Set when help is opened from the state 24 prompt. Back from the help text then starts play
	 * instead of returning to the help menu.
	 */
	private boolean playAfterHelp;
	/**
	 * Cleared by computeLayout when the screen is too short for three card rows. Split is then
	 * unavailable, key 3 does nothing and the cursor skips the split button.
	 */
	private boolean advanceDeal;
	/**
	 * Set by the split branch of playerAction. While it is true, playingHand2 tells whether hand 2
	 * (true) or hand 1 is in play.
	 */
	private boolean splitHands;
	private boolean playingHand2;
	/**
	 * Set after a double down. tickRound spends one step clearing it before the dealer draws, and
	 * meanwhile the dealer's second card stays face down.
	 */
	private boolean doubleDownPause;
	private boolean dealingSplit;
	/**
	 * Outcome of each hand, set by settleRoundNow: 1 blackjack, 2 win, 3 push, 4 lose, 5 bust.
	 */
	private int result1;
	private int result2;
	/**
	 * Stake riding on hand 1 and on hand 2; a double down adds one more bet to the active hand's
	 * stake.
	 */
	private int stake1;
	private int stake2;
	/**
	 * Five-slot message queue in which slot 0 is shown and empty slots hold the literal "". Each
	 * slot also has a duration, a type and a pop-up flag; settleRoundNow uses type 0 for losses
	 * and 2 for wins.
	 */
	private String[] messages;
	private long[] messageDurations;
	private int[] messageTypes;
	private boolean[] messageFlags;
	/**
	 * Set to 2 when that hand busts and to 4 when it doubles down. settleRoundNow then adds 1 for
	 * a win or blackjack and 3 for a push, and 2 for a loss unless the count is already 2.
	 */
	private int flagCount;
	private int flagCount2;
	public GameCanvasHost canvas;
	private Image chooseBetImage = null;
	private Image playBgImage = null;
	private Image popUpImage = null;
	private Image[] bigButtons = null;
	private Image[] smallButtons = null;
	private Image panelImage = null;
	private Image[] actionButtons = null;
	private Image digitFontImage = null;
	/**
	 * Bitmap font for the balance, the bet and the button numbers, built over /textFontNum.png.
	 */
	private BitmapFont font;
	private Image cardBgImage = null;
	private Image cardSideImage = null;
	private Image handImage = null;
	private Image thumbImage = null;
	/**
	 * Set by playerAction when the player busts out; the round is then settled at once, without
	 * dealer play.
	 */
	public boolean roundOver = false;
	/**
	 * Box on the panel image, in buffer pixels, in which drawStatusBar centres the balance.
	 */
	public int balanceX = 36;
	public int balanceY = 4;
	public int balanceWidth = 63;
	public int balanceHeight = 18;
	/**
	 * Box on the panel image in which drawStatusBar centres the bet amount.
	 */
	public int payoutX = 183;
	public int payoutY = 4;
	public int payoutWidth = 44;
	public int payoutHeight = 18;
	/**
	 * Frame counter of the deal animation, shared by all cards; drawCard advances it on each draw
	 * of an animating card.
	 */
	public int flashCount = 0;
	/**
	 * How far the in-round buttons are lifted above the bottom edge.
	 */
	private int buttonMargin = 10;
	/**
	 * Layout of the bet list on the bet image: row i is centred in a betRowHeight box at betListY
	 * + i * (betRowHeight + betRowGap), which is 96 + 21i here.
	 */
	public int betListY = 96;
	/**
	 * Box on the bet image in which showBetScreen centres the balance.
	 */
	public int bankY = 213;
	public int betListX = 111;
	public int betListWidth = 85;
	public int betRowHeight = 14;
	public int bankX = 77;
	public int bankWidth = 95;
	public int bankHeight = 18;
	public int betRowGap = 7;

	/**
	 * Builds the screen and starts it, in an order the steps depend on. The buffer size must exist
	 * before loadStrings picks short or long labels. The images must load before the font, which
	 * draws /textFontNum.png. Everything must be ready before the timers start calling tick.
	 */
	public GameScreen(final Blackjack game, final GameCanvasHost canvas) {
		this.canvas = canvas;
		this.leftCommand = null;
		this.rightCommand = null;
		this.cornerTopLeft = null;
		this.cornerTopRight = null;
		this.cornerBottomLeft = null;
		this.cornerBottomRight = null;
		this.cardFaces = null;
		this.suitsImage = null;
		this.cursorImage = null;
		this.cardBackImage = null;
		this.iconImage = null;
		this.redImage = null;
		this.blackCardImage = null;
		this.adImage = null;
		this.gameAdImage = null;
		this.frameDelay = 250;
		this.transitionStart = 0L;
		this.screenState = 0;
		this.repaintPending = false;
		this.painting = false;
		this.cardWidth = 0;
		this.cardHeight = 0;
		this.menuSelection = 0;
		this.changeOption = 0;
		this.bankOption = 0;
		this.betIndex = 0;
		this.nextPresses = 0;
		this.confirmed = false;
		this.actionIndex = 0;
		this.ownSoftKeys = false;
		this.softKeyHints = false;
		this.statusSuffix = "";
		this.headerText = "";
		this.retryCount = 0;
		this.accountName = "";
		this.accountPassword = "";
		this.summaryShown = false;
		this.amountText = "";
		this.lastRepaintTime = 0L;
		this.messageFlag = false;
		this.playAfterHelp = false;
		this.advanceDeal = true;
		this.splitHands = false;
		this.playingHand2 = false;
		this.doubleDownPause = false;
		this.dealingSplit = false;
		this.result1 = 0;
		this.result2 = 0;
		this.stake1 = 0;
		this.stake2 = 0;
		this.messages = new String[5];
		this.messageDurations = new long[5];
		this.messageTypes = new int[5];
		this.messageFlags = new boolean[5];
		this.flagCount = 0;
		this.flagCount2 = 0;
		this.game = game;
		this.initScreenSize();
		this.loadImages();
		this.font = new BitmapFont(7, 12, new int[] {
			7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 6, 8, 8, 7, 7,
			7, 7, 7, 6, 7, 7, 9, 7, 7, 7, 7, 5, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 4, 4, 4, 4, 4, 9, 7, 9, 5, 5, 9,
			6, 4, 4, 6, 7, 5, 7, 7, 12 }, this.digitFontImage);
		this.loadStrings();
		// Timers start last because tick reads the images, strings and buffer set up above.
		this.startRepaintTimer();
		this.startWatchdog();
	}

	/**
	 * Narrows bankBalance to int. This is always the practice balance, whatever competeMode is.
	 */
	public final int getBalance() {
		return (int) this.game.bankBalance;
	}

	public static boolean isTrial() {
		return false;
	}

	// Watchdog: restarts the repaint timer when its task has stalled.
	private void startWatchdog() {
		this.watchdogTimer = new Timer();
		// Seeded so that the first watchdog run, 1 ms later, does not see a stale time and restart
		// the repaint timer at once.
		this.lastRepaintTime = System.currentTimeMillis();
		final TimerTask task = new TimerTask() {
			public final void run() {
				if (GameScreen.this.repaintTimer != null) {
					GameScreen.this.resetRepaintTimer();
				}
			}
		};
		// Runs every frameDelay ms, so a tick that stalls is noticed between 500 and about 750 ms
		// after it last started.
		this.watchdogTimer.schedule(task, 1L, this.frameDelay);
	}

	private void startRepaintTimer() {
		this.repaintTimer = new Timer();
		final TimerTask task = new TimerTask() {
			public final void run() {
				// The field is null only while resetRepaintTimer swaps timers; a run that falls in
				// that gap skips its tick.
				if (GameScreen.this.repaintTimer != null) {
					GameScreen.this.tick();
				}
			}
		};
		this.repaintTimer.schedule(task, 1L, this.frameDelay);
	}

	/**
	 * Called by the watchdog each period; does nothing while tick has started within the last 500
	 * ms. The cancelled timer runs no further tasks, but a tick already in progress finishes on
	 * its old thread.
	 */
	private void resetRepaintTimer() {
		if (this.lastRepaintTime + 500L < System.currentTimeMillis()) {
			this.repaintTimer.cancel();
			this.repaintTimer = null;
			this.startRepaintTimer();
		}
	}

	private void initScreenSize() {
		this.screenWidth = this.canvas.getWidth();
		this.screenHeight = this.canvas.getHeight();
		System.out.println("e................" + this.screenWidth + "=" + this.screenHeight);
		// Example: a 480 by 640 canvas gives offsets of 64 and 112 and a 352 by 416 game area,
		// while a 240 by 320 canvas gives zero offsets and a 240 by 320 area.
		this.offsetX = Math.max(0, (this.screenWidth - 352) / 2);
		this.offsetY = Math.max(0, (this.screenHeight - 416) / 2);
		this.gameWidth = Math.min(this.screenWidth, 352);
		this.gameHeight = Math.min(this.screenHeight, 416);
		this.backBuffer = Image.createImage(this.gameWidth, this.gameHeight);
		this.backGraphics = this.backBuffer.getGraphics();
	}

	/**
	 * Acts on a soft-key or internal command label according to screenState. Labels are compared
	 * with ==, so a match needs the same String object as the literal written here. The internal
	 * calls pass literals, which the language interns.
	 */
	public final void handleCommand(final String s) {
		if (s == "Exit") {
			if (this.ownSoftKeys) {
				this.drawSoftKeys();
			}
			// Exit from any screen shows the confirm prompt with Yes and No.
			this.showExitConfirm();
			this.setCommands("Yes", "No");
			return;
		}
		if (s == "Yes") {
			// Yes means: in state 3 quit, in 24 open the game-modes help (actionIndex 2) and play
			// afterwards, in 19 turn music on, in 22 forfeit the hand, in 23 switch to compete
			// mode.
			if (this.screenState == 3) {
				Blackjack.exit();
				return;
			}
			if (this.screenState == 24) {
				this.playAfterHelp = true;
				this.actionIndex = 2;
				this.openHelpText();
				return;
			}
			if (this.screenState == 19) {
				this.drawSoftKeys();
				this.game.themeMode = 1;
				this.game.stopMusic();
				this.showLogo();
				this.game.playTheme("logo", 1, 3250L, true);
				this.screenState = 1;
				return;
			}
			// Forfeiting clears the round without settling, so the stake placeBet took is not
			// returned. screenState is set back to 20 with inRound false so that the recursive
			// Menu call takes the return-to-menu path.
			if (this.screenState == 22) {
				this.inRound = false;
				this.splitHands = false;
				this.playingHand2 = false;
				this.doubleDownPause = false;
				this.dealingSplit = false;
				this.result1 = 0;
				this.result2 = 0;
				this.flagCount = 0;
				this.flagCount2 = 0;
				this.screenState = 20;
				this.handleCommand("Menu");
				return;
			}
			if (this.screenState == 23) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.game.competeMode = true;
				this.showBankMenu(true);
				return;
			}
		} else if (s == "No") {
			// No means: in state 3 back to the main menu, in 19 music off, in 22 back to the
			// table, in 23 stay in practice at the bank menu, in 24 start play.
			if (this.screenState == 3) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.refreshMenu();
				this.setCommands("Select", "Exit");
				return;
			}
			if (this.screenState == 19) {
				this.drawSoftKeys();
				this.game.themeMode = 0;
				this.game.stopMusic();
				this.showLogo();
				this.screenState = 1;
				return;
			}
			if (this.screenState == 22) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.redraw();
				return;
			}
			if (this.screenState == 23) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.showBankMenu(true);
				return;
			}
			if (this.screenState == 24) {
				this.beginGame();
				return;
			}
		} else if (s == "Menu") {
			// Menu from the about, payouts, help, options or bank screens, or from the table
			// between rounds, returns to the main menu; during a round it asks first.
			if (this.screenState == 4 || this.screenState == 5 || this.screenState == 6 || this.screenState == 7 || this.screenState == 8 || this.screenState == 9 || (this.screenState == 20 && !this.inRound)) {
				this.messageTime = 0L;
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				if (this.screenState == 8 || this.screenState == 9) {
					this.game.stopMusic();
				}
				// Drop the bank banner and the login form so that the next bank visit builds them
				// again.
				if (this.screenState == 9) {
					this.adImage = null;
					this.game.server.nameField = null;
					this.game.server.passField = null;
					this.game.server.form = null;
					this.summaryShown = false;
					System.gc();
				} else if (this.screenState == 20) {
					// Clearing the queue leaves no timed message, so tick's expiry step cannot
					// call shiftMessages, whose redraw would paint the table over the menu.
					this.queueMessage("", 0L, 1, false, true, false);
					this.game.saveState();
					this.gameAdImage = null;
					System.gc();
					if (this.game.themeMode == 1) {
						this.game.playTheme("theme", -1, -1L, true);
					}
				}
				this.refreshMenu();
				this.setCommands("Select", "Exit");
				return;
			}
			if (this.screenState == 20) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.messageTime = 0L;
				this.showForfeitPrompt();
				return;
			}
		} else if (s == "Next") {
			// Next shows the following page of the about or help text; drawPrompt reads the page
			// number from nextPresses.
			if (this.screenState == 4) {
				++this.nextPresses;
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.showAboutScreen();
				this.setCommands("Next", "Menu");
				return;
			}
			if (this.screenState == 7) {
				++this.nextPresses;
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.showHelpText();
				this.setCommands("Next", "Back");
				return;
			}
		} else {
			if (s == "Back" && this.screenState == 7) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				// Back from help that was opened from the state 24 prompt goes straight to play.
				if (this.playAfterHelp) {
					this.beginGame();
					return;
				}
				this.showHelpMenu();
				this.setCommands("Select", "Menu");
				return;
			}
			if (s == "Back" && (this.screenState == 16 || this.screenState == 17 || this.screenState == 18)) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.showBankMenu(true);
				return;
			}
			if (s == "Back" && this.screenState == 21) {
				this.redraw();
				return;
			}
			// OK on the state 14 notice returns to the bank menu.
			if (s == "OK" && this.screenState == 14) {
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				this.showBankMenu(true);
				return;
			}
			if (s == "OK" && this.screenState == 25) {
				this.showBalances();
				return;
			}
			if (s == "OK" && this.screenState == 26) {
				this.showWithdrawScreen();
				return;
			}
			if (s == "OK" && this.screenState == 15) {
				// The form's fields are read and trimmed and the canvas is shown again. The busy
				// screen arms the 30 s timeout in tick before the login starts.
				this.accountName = this.game.server.nameField.getString().trim();
				this.accountPassword = this.game.server.passField.getString().trim();
				this.game.display.setCurrent(this.canvas);
				this.busyStart = System.currentTimeMillis();
				this.statusSuffix = "";
				this.showScreen(10, this.strings[65], true);
				this.game.server.login(this.accountName, this.accountPassword);
				return;
			}
			if (s == "OK" && (this.screenState == 17 || this.screenState == 18)) {
				// State 18 is the deposit screen and 17 the withdraw screen; the typed digits go
				// out without checks and may be empty.
				final boolean deposit = this.screenState == 18;
				this.busyStart = System.currentTimeMillis();
				this.statusSuffix = "";
				this.showScreen(10, this.strings[65], true);
				this.game.server.sendTransfer(this.amountText, deposit);
				return;
			}
			if (s == "Cancel") {
				// Cancel stops the request and disarms the timeout. On the login form nothing more
				// is done; on other screens the bank menu comes back.
				this.game.server.running = false;
				this.busyStart = 0L;
				if (this.ownSoftKeys) {
					this.drawSoftKeys();
				}
				if (this.screenState == 15) {
					return;
				}
				this.showBankMenu(true);
				return;
			}
			if (s == "Practice" && this.screenState == 20) {
				// Switch to practice play from the table and put up the balance-and-bet status
				// line at once.
				this.game.competeMode = false;
				this.queueMessage(this.strings[1] + ((this.gameWidth >= 144) ? ": " : ":") + ServerRequest.formatMoney(this.game.competeMode ? this.game.localBalance : this.game.bankBalance, this.gameWidth < 144) + " \n " + this.strings[9] + ((this.gameWidth >= 144) ? ": " : ":") + ServerRequest.formatMoney(this.game.betAmount, false), 0L, 1, false, true, true);
				this.redraw();
				return;
			}
			if (s == "Change" && this.screenState == 8) {
				// Option 0 cycles themeMode 0, 1, 2 and back to 0 while sound is on; entering 1
				// starts the theme instead of saving. Option 1 flips the game mode only while
				// logged in.
				if (this.changeOption == 0 && this.game.soundOn) {
					this.game.themeMode = (this.game.themeMode + 1) % 3;
					if (this.game.themeMode != 1) {
						this.game.saveState();
					} else {
						this.game.playTheme("theme", -1, -1L, true);
					}
				} else if (this.changeOption == 1 && this.game.sessionId.length() > 0) {
					this.game.competeMode = !this.game.competeMode;
				}
				this.showOptionsMenu();
				return;
			}
			if (s == "Select" && this.screenState == 21) {
				// In compete mode a bet above localBalance is refused and the bet screen stays.
				if (this.game.competeMode && this.game.localBalance < this.betChoices[this.betIndex]) {
					this.showBetScreen();
					return;
				}
				// The accepted bet becomes betAmount and is announced for 2.5 s, and redraw
				// returns to the table.
				this.game.betAmount = this.betChoices[this.betIndex];
				this.queueMessage(this.strings[59] + ServerRequest.formatMoney(this.game.betAmount, false), 2500L, 1, true, true, false);
				this.redraw();
				return;
			}
			if (s == "Select" && this.screenState == 2) {
				this.handleSelectMenu();
				return;
			}
			if (s == "Select" && this.screenState == 6) {
				this.openHelpText();
				return;
			}
			if (s == "Select" && this.screenState == 9) {
				this.handleBankSelect();
				return;
			}
			// Table actions are ignored while the timer owns the table.
			if (s == "Select" && this.screenState == 20 && !this.actionLocked) {
				this.playerAction();
			}
		}
	}

	/**
	 * Resets every round flag and empties all three hands so the table shows no cards. It puts the
	 * cursor on deal, greets the player for 3 s and plays the start theme. Nothing is staked until
	 * deal is chosen.
	 */
	private void beginGame() {
		if (this.ownSoftKeys) {
			this.drawSoftKeys();
		}
		this.playAfterHelp = false;
		this.inRound = false;
		this.splitHands = false;
		this.playingHand2 = false;
		this.dealingSplit = false;
		this.doubleDownPause = false;
		this.pendingSettle = false;
		this.actionLocked = false;
		this.result1 = 0;
		this.result2 = 0;
		this.flagCount = 0;
		this.flagCount2 = 0;
		this.cursorRow = 7;
		for (int i = 0; i < 3; ++i) {
			this.game.server.handSizes[i] = 0;
		}
		String str = this.strings[25];
		// The user name is added only on areas at least 176 wide and only when one is set.
		if (this.gameWidth >= 176 && this.game.userName.length() > 0) {
			str = str + ", " + this.game.userName;
		}
		this.queueMessage(str + "!", 3000L, 2, true, true, false);
		this.redraw();
		this.game.playTheme("start", 1, 1500L, true);
	}

	/**
	 * Acts on the highlighted main-menu item; menuSelection follows the menuLabels order.
	 */
	private void handleSelectMenu() {
		if (this.menuSelection == 0) {
			this.game.saveState();
			// When online with lowBankCount over 4, play is sometimes interrupted. nextInt() % 5
			// lies in -4..4 and is 0 for about a fifth of values, so this happens about one time
			// in five. The state 24 prompt then offers the game-modes help.
			if (!this.game.offline && this.game.lowBankCount > 4L && Blackjack.random.nextInt() % 5 == 0) {
				this.showScreen(24, this.strings[78], false);
				return;
			}
			this.beginGame();
			return;
		}
		if (this.menuSelection == 1) {
			if (this.ownSoftKeys) {
				this.drawSoftKeys();
			}
			// When not logged in, log in at once with the stored name and password, which stay
			// empty until the form has been used.
			if (this.game.sessionId.length() == 0) {
				this.busyStart = System.currentTimeMillis();
				this.statusSuffix = "";
				this.showScreen(10, this.strings[65], true);
				this.game.server.login(this.accountName, this.accountPassword);
				return;
			}
			// When logged in but playing practice, ask first (state 23) whether to switch to
			// compete mode before the bank opens.
			if (this.game.sessionId.length() > 0 && !this.game.competeMode) {
				this.showScreen(23, this.strings[62], false);
				return;
			}
			this.showBankMenu(true);
			return;
		}
		if (this.menuSelection == 2) {
			if (this.ownSoftKeys) {
				this.drawSoftKeys();
			}
			this.showOptionsMenu();
			return;
		}
		if (this.menuSelection == 3) {
			if (this.ownSoftKeys) {
				this.drawSoftKeys();
			}
			this.showHelpMenu();
			this.setCommands("Select", "Menu");
			return;
		}
		if (this.menuSelection == 4) {
			// Payouts and about always start on page 0.
			this.nextPresses = 0;
			this.confirmed = false;
			if (this.ownSoftKeys) {
				this.drawSoftKeys();
			}
			this.showPayouts();
			this.setCommands(null, "Menu");
			return;
		}
		if (this.menuSelection == 5) {
			this.nextPresses = 0;
			this.confirmed = false;
			if (this.ownSoftKeys) {
				this.drawSoftKeys();
			}
			this.showAboutScreen();
			this.setCommands("Next", "Menu");
			return;
		}
		if (this.menuSelection == 6) {
			this.handleCommand("Exit");
		}
	}

	/**
	 * Shows the help text chosen by actionIndex, starting from its first page.
	 */
	private void openHelpText() {
		this.nextPresses = 0;
		this.confirmed = false;
		if (this.ownSoftKeys) {
			this.drawSoftKeys();
		}
		this.showHelpText();
		this.setCommands("Next", "Back");
	}

	/**
	 * Acts on the button under cursorRow: 7 deal and 9 change bet between rounds, 0 stand, 1 hit,
	 * 2 split and 3 double down during a round. A button whose conditions fail only redraws. Only
	 * compete mode checks the balance; with competeMode false no funds check is made. The
	 * animation wait below can block the calling thread for seconds.
	 */
	private void playerAction() {
		// Deal: save first, lock input and draw the locked buttons. The next tick's placeBet takes
		// the stake, and the timer then deals.
		if (!this.inRound && this.cursorRow == 7 && (this.game.localBalance >= this.game.betAmount || !this.game.competeMode)) {
			this.game.saveState();
			this.actionLocked = true;
			this.redraw();
			this.pendingSettle = true;
		} else if (!this.inRound && this.cursorRow == 9 && (this.game.localBalance >= this.betChoices[0] || !this.game.competeMode)) {
			// Change bet: preselect the entry equal to the current bet; if no entry is equal, the
			// previous betIndex stays.
			this.messageTime = 0L;
			for (int i = 0; i < this.betChoices.length; i++) {
				if (this.betChoices[i] == this.game.betAmount) {
					this.betIndex = i;
				}
			}
			this.showBetScreen();
		} else if (this.inRound && this.cursorRow == 0) {
			// After a split (splitHands) and while still on hand 1, stand moves play to hand 2
			// instead of ending the player's turn.
			if (this.splitHands && !this.playingHand2) {
				this.playingHand2 = true;
				this.redraw();
			} else {
				// Standing with a single hand, or on hand 2, hands the table to the timer:
				// placeBet ends the turn and tickRound plays the dealer.
				this.actionLocked = true;
				this.dealerPlaying = true;
				this.pendingSettle = true;
			}
		} else if (this.inRound && this.cursorRow == 1 && ((!this.playingHand2 && this.game.server.handValue(1) < 21) || (this.playingHand2 && this.game.server.handValue(2) < 21))) {
			// Hit is reached only while the active hand is under 21, and it deals one card to that
			// hand.
			if (!this.playingHand2) {
				this.game.server.dealTo(1);
				// A bust of hand 1 with no split ends the round at once. After a split it marks
				// hand 1 as busted (flagCount 2) and moves play to hand 2.
				if (this.game.server.handValue(1) > 21) {
					if (!this.splitHands) {
						this.roundOver = true;
					} else {
						this.flagCount = 2;
						this.playingHand2 = true;
						this.redraw();
						this.game.playTheme("bust", 1, 1000L, true);
					}
				} else {
					this.redraw();
				}
			} else {
				this.game.server.dealTo(2);
				// A bust of hand 2 while hand 1 has also busted ends the round without dealer
				// play; otherwise the dealer still plays against hand 1.
				if (this.game.server.handValue(2) > 21 && this.game.server.handValue(1) > 21) {
					this.roundOver = true;
				} else if (this.game.server.handValue(2) > 21) {
					this.flagCount2 = 2;
					this.actionLocked = true;
					this.dealerPlaying = true;
					this.pendingSettle = true;
				} else {
					this.redraw();
				}
			}
		} else if (this.inRound && this.cursorRow == 2 && this.advanceDeal && !this.splitHands && (!this.game.competeMode || this.game.localBalance >= this.game.betAmount)
				&& this.game.server.handSizes[1] == 2 && this.game.server.cardRank(1, 0) == this.game.server.cardRank(1, 1)) {
			// Split: the second card of hand 1 moves to hand 2
			if (this.game.competeMode) {
				// Split is reached only with advanceDeal set, no split yet, two cards of equal
				// rank in hand 1 and, in compete mode, a further bet's worth of local balance. The
				// extra bet comes out of the active mode's balance.
				this.game.localBalance = this.game.localBalance - this.game.betAmount;
			} else {
				// The practice balance may go negative but never below -99999; for example, -99950
				// less a bet of 100 gives -99999.
				this.game.bankBalance = Math.max(this.game.bankBalance - this.game.betAmount, -99999L);
			}
			// The split hand carries a stake equal to the bet, and stake1 keeps the original
			// stake.
			this.stake2 = (int) this.game.betAmount;
			this.splitHands = true;
			// One card moves: hand 1 keeps its first card and hand 2 gets the second.
			this.game.server.handSizes[1]--;
			this.game.server.handSizes[2]++;
			this.game.server.hands[2][0] = this.game.server.hands[1][1];
			// dealingSplit makes tickRound deal the second card of each split hand. actionLocked
			// hands control to the timer until that is done.
			this.dealingSplit = true;
			this.redraw();
			this.actionLocked = true;
		} else if (this.inRound && this.cursorRow == 3 && (!this.game.competeMode || this.game.localBalance >= this.game.betAmount)
				&& ((!this.playingHand2 && this.game.server.handSizes[1] == 2 && this.game.server.handValue(1) != 21)
						|| (this.playingHand2 && this.game.server.handSizes[2] == 2 && this.game.server.handValue(2) != 21))) {
			// Double down
			if (this.game.competeMode) {
				// Double down is reached only for a two-card active hand that is not 21, and in
				// compete mode only with a further bet's worth of local balance.
				this.game.localBalance = this.game.localBalance - this.game.betAmount;
			} else {
				this.game.bankBalance = Math.max(this.game.bankBalance - this.game.betAmount, -99999L);
			}
			// One card goes to the active hand only, and one more bet is added to that hand's
			// stake.
			if (this.splitHands && this.playingHand2) {
				this.game.server.dealTo(2);
				this.stake2 += (int) this.game.betAmount;
				this.flagCount2 = 4;
			} else {
				this.game.server.dealTo(1);
				this.stake1 += (int) this.game.betAmount;
				this.flagCount = 4;
			}
			// Doubling hand 1 of a split moves play to hand 2. Otherwise a bust of the only hand,
			// or of both split hands, ends the round. Any other case pauses for one step and then
			// lets the dealer play.
			if (this.splitHands && !this.playingHand2) {
				this.playingHand2 = true;
				this.redraw();
			} else if (!this.playingHand2 && this.game.server.handValue(1) > 21) {
				this.roundOver = true;
			} else if (this.playingHand2 && this.game.server.handValue(2) > 21 && this.game.server.handValue(1) > 21) {
				this.roundOver = true;
			} else {
				this.doubleDownPause = true;
				this.redraw();
				this.actionLocked = true;
				this.dealerPlaying = true;
				this.pendingSettle = true;
			}
		} else {
			this.redraw();
		}
		// If the newest card of hand 1 or 2 is still flagged as animating, this pumps seven
		// redraws 300 ms apart, about 2.1 s, so drawCard can run the deal animation one frame per
		// redraw. For an empty hand, index 0 is checked.
		if (this.game.server.cardAnimating[1][this.game.server.handSizes[1] - (this.game.server.handSizes[1] > 0 ? 1 : 0)]
				|| this.game.server.cardAnimating[2][this.game.server.handSizes[2] - (this.game.server.handSizes[2] > 0 ? 1 : 0)]) {
			for (int i = 0; i < 7; i++) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
				try {
					Thread.sleep(300L);
				} catch (Exception ex) {}
				this.redraw();
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}
		}
		// A bust that ends the round pauses 600 ms so the last card shows, then settles without
		// dealer play.
		if (this.roundOver) {
			try {
				Thread.sleep(600L);
			} catch (Exception ex) {}
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			this.roundOver = false;
			this.settleRoundNow();
		}
	}

	/**
	 * bankOption 0 logs in or out. Options 1–3 act only while competeMode is true; otherwise the
	 * bank menu is just redrawn.
	 */
	private void handleBankSelect() {
		// Logging out is refused while local money remains, with a state 14 notice. Otherwise the
		// session and compete mode end.
		if (this.bankOption == 0 && this.game.sessionId.length() > 0) {
			if (this.game.localBalance > 0L) {
				this.showScreen(14, this.strings[61], false);
				return;
			}
			this.game.competeMode = false;
			this.game.userName = "";
			this.game.sessionId = "";
			this.game.stopMusic();
			this.showBankMenu(false);
			return;
		}
		if (this.bankOption == 0 && this.game.sessionId.length() == 0) {
			// The form is built once and then refilled with the last name and password.
			if (this.game.server.form == null) {
				this.game.server.nameField = new TextField(this.strings[57] + ":", this.accountName, 20, TextField.ANY);
				this.game.server.passField = new TextField(this.strings[58] + ":", this.accountPassword, 20, TextField.PASSWORD);
				this.game.server.form = new Form("ORBIT " + this.strings[6]);
				this.game.server.form.append(this.game.server.nameField);
				this.game.server.form.append(this.game.server.passField);
				// setCommands creates the OK and Cancel commands, which are also placed on the
				// form with the server object as its listener.
				this.setCommands("OK", "Cancel");
				this.game.server.form.addCommand(this.leftCommand);
				this.game.server.form.addCommand(this.rightCommand);
				this.game.server.form.setCommandListener(this.game.server);
			} else {
				this.game.server.nameField.setString(this.accountName);
				this.game.server.passField.setString(this.accountPassword);
			}
			// The form replaces the canvas on the display; state 15 routes its OK and Cancel
			// through handleCommand.
			this.game.display.setCurrent(this.game.server.form);
			this.screenState = 15;
			return;
		}
		if (this.bankOption == 1) {
			if (!this.game.competeMode) {
				this.showBankMenu(false);
				return;
			}
			// Balances: show the busy screen, arm the timeout, then ask the server.
			this.busyStart = System.currentTimeMillis();
			this.statusSuffix = "";
			this.showScreen(10, this.strings[65], true);
			this.game.server.requestBalance(false);
			return;
		}
		if (this.bankOption == 2) {
			if (!this.game.competeMode) {
				this.showBankMenu(false);
				return;
			}
			this.amountText = "";
			// Withdraw skips the server request once the balances screen has been shown during
			// this bank visit.
			if (this.summaryShown) {
				this.showWithdrawScreen();
				return;
			}
			this.busyStart = System.currentTimeMillis();
			this.statusSuffix = "";
			this.showScreen(10, this.strings[65], true);
			this.game.server.requestBalance(true);
			return;
		}
		if (this.bankOption == 3) {
			if (!this.game.competeMode) {
				this.showBankMenu(false);
				return;
			}
			// Deposit needs no request, because its amount screen shows the local balance already
			// held.
			this.amountText = "";
			this.showDepositScreen();
		}
	}

	/**
	 * Keys reach the table only while actionLocked is clear, and the bet list only in state 21.
	 * Key code -7 opens the menu at the table and acts as Back on the bet list. The menus (states
	 * 2, 6, 8 and 9) and the amount screens (17 and 18) take their keys first.
	 */
	public final void handleKey(final int keyCode) {
		// Digit keys append their character, since KEY_NUM0 to KEY_NUM9 are the codes of '0' to
		// '9': pressing 5 then 0 gives "50". LEFT erases the last digit. Any key redraws the same
		// amount screen.
		if (this.screenState == 17 || this.screenState == 18) {
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				this.amountText = this.amountText + (char) keyCode;
			} else if (this.canvas.getGameAction(keyCode) == Canvas.LEFT && this.amountText.length() > 0) {
				this.amountText = this.amountText.substring(0, this.amountText.length() - 1);
			}
			if (this.screenState == 17) {
				this.showWithdrawScreen();
			} else {
				this.showDepositScreen();
			}
			return;
		}
		if (this.screenState == 2 || this.screenState == 6 || this.screenState == 8 || this.screenState == 9) {
			this.handleMenuKey(keyCode, this.canvas.getGameAction(keyCode));
			return;
		}
		if (this.screenState == 20 && !this.actionLocked) {
			if (keyCode == -7) {
				this.canvas.openMenu();
				return;
			}
			this.handleGameKey(keyCode, this.canvas.getGameAction(keyCode));
			return;
		}
		if (this.screenState == 21) {
			if (keyCode == -7) {
				this.handleCommand("Back");
				return;
			}
			this.handleBetKey(keyCode, this.canvas.getGameAction(keyCode));
		}
	}

	/**
	 * Up and down (and keys 2 and 8) move the cursor of the menu shown and redraw it; FIRE and the
	 * left soft key give Select, or Change on the options.
	 */
	private void handleMenuKey(final int keyCode, final int gameAction) {
		if (gameAction == Canvas.FIRE || keyCode == -6) {
			this.handleCommand(this.screenState == 8 ? "Change" : "Select");
			return;
		}
		int step = 0;
		if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			step = -1;
		} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			step = 1;
		}
		if (step == 0) {
			return;
		}
		// Each menu keeps its own index with its own count: 7 main items, 3 help items, 2 options
		// and 4 bank items.
		if (this.screenState == 2) {
			this.menuSelection = wrapIndex(this.menuLabels.length, this.menuSelection, step);
			this.refreshMenu();
		} else if (this.screenState == 6) {
			this.actionIndex = wrapIndex(3, this.actionIndex, step);
			this.showHelpMenu();
		} else if (this.screenState == 8) {
			this.changeOption = wrapIndex(2, this.changeOption, step);
			this.showOptionsMenu();
		} else {
			this.bankOption = wrapIndex(4, this.bankOption, step);
			this.showBankMenu(false);
		}
	}

	/**
	 * Steps an index by one with wrap-around at both ends: count 4, index 0 and step -1 give 3,
	 * while index 3 and step 1 give 0.
	 */
	private static int wrapIndex(final int count, final int index, final int step) {
		int next;
		if ((next = index + step) < 0) {
			next = count - 1;
		} else if (next >= count) {
			next = 0;
		}
		return next;
	}

	/**
	 * Number keys pick a button and act on it at once; arrows only move the cursor and redraw.
	 */
	private void handleGameKey(final int keyCode, final int gameAction) {
		// In a round, keys 1 to 4 are caught here first, so keys 2 and 4 never reach the cursor
		// moves below during a round. Key 3 also needs advanceDeal.
		if (this.inRound && (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || (keyCode == Canvas.KEY_NUM3 && this.advanceDeal) || keyCode == Canvas.KEY_NUM4)) {
			if (keyCode == Canvas.KEY_NUM1) {
				this.cursorRow = 0;
			} else if (keyCode == Canvas.KEY_NUM2) {
				this.cursorRow = 1;
			} else if (keyCode == Canvas.KEY_NUM3 && this.advanceDeal) {
				this.cursorRow = 2;
			} else if (keyCode == Canvas.KEY_NUM4) {
				this.cursorRow = 3;
			}
			this.handleCommand("Select");
			return;
		}
		if (!this.inRound && (keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9)) {
			if (keyCode == Canvas.KEY_NUM7) {
				this.cursorRow = 7;
			} else if (keyCode == Canvas.KEY_NUM9) {
				this.cursorRow = 9;
			}
			this.handleCommand("Select");
			return;
		}
		if (gameAction == Canvas.FIRE || keyCode == -6) {
			this.handleCommand("Select");
			return;
		}
		// Between rounds there are only two buttons, so any arrow or 2, 4, 6 or 8 toggles between
		// deal (7) and bet (9).
		if (!this.inRound && (gameAction == Canvas.LEFT || gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8)) {
			if (this.cursorRow == 7) {
				this.cursorRow = 9;
			} else {
				this.cursorRow = 7;
			}
		} else if (this.inRound && (gameAction == Canvas.LEFT || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4)) {
			// Moving back skips split when it is unavailable: from 3 the cursor goes to 2 and then
			// on to 1.
			this.cursorRow = wrapIndex(4, this.cursorRow, -1);
			if (this.cursorRow == 2 && !this.advanceDeal) {
				this.cursorRow = 1;
			}
		} else if (this.inRound && (gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8)) {
			// Moving forward from 1 goes to 3 when split is unavailable, and from 3 it wraps to 0.
			this.cursorRow = wrapIndex(4, this.cursorRow, 1);
			if (this.cursorRow == 2 && !this.advanceDeal) {
				this.cursorRow = 3;
			}
		}
		this.redraw();
	}

	/**
	 * Keys 1 to 3 pick a bet and confirm it at once. The arrows and keys 4 and 6 cycle through the
	 * list and redraw the bet screen.
	 */
	private void handleBetKey(final int keyCode, final int gameAction) {
		if (gameAction == Canvas.FIRE || keyCode == -6) {
			this.handleCommand("Select");
			return;
		}
		if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM3) {
			if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT || gameAction == Canvas.UP) {
				this.betIndex = wrapIndex(this.betChoices.length, this.betIndex, -1);
			} else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN) {
				this.betIndex = wrapIndex(this.betChoices.length, this.betIndex, 1);
			}
			this.showBetScreen();
			return;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			this.betIndex = 0;
		} else if (keyCode == Canvas.KEY_NUM2) {
			this.betIndex = 1;
		} else {
			this.betIndex = 2;
		}
		this.handleCommand("Select");
	}

	/**
	 * Runs on each tick while actionLocked is set. Only every fifth call deals or plays; the
	 * others just redraw, which advances the deal animation. The steps are checked in order:
	 * initial deal, split deal, double-down pause, dealer play.
	 */
	private void tickRound() {
		this.tickCount += 1L;
		if (this.tickCount % 5L != 0L) {
			this.redraw();
			return;
		}
		if (!this.dealerPlaying && !this.dealingSplit && !this.doubleDownPause) {
			// The initial deal alternates player and dealer (hands 1, 0, 1, 0). Once both have two
			// cards, the player gets control back.
			if (this.game.server.handSizes[1] == 0) {
				this.game.server.dealTo(1);
			} else if (this.game.server.handSizes[0] == 0) {
				this.game.server.dealTo(0);
			} else if (this.game.server.handSizes[1] == 1) {
				this.game.server.dealTo(1);
			} else if (this.game.server.handSizes[0] == 1) {
				this.game.server.dealTo(0);
			} else {
				this.actionLocked = false;
			}
		} else if (this.dealingSplit) {
			// The split deal gives hand 1 and then hand 2 their second card, then unlocks.
			if (this.game.server.handSizes[1] == 1) {
				this.game.server.dealTo(1);
			} else if (this.game.server.handSizes[2] == 1) {
				this.game.server.dealTo(2);
			} else {
				this.actionLocked = false;
				this.dealingSplit = false;
			}
		} else if (this.doubleDownPause) {
			this.doubleDownPause = false;
		} else {
			// Dealer draws until the house rules say stand
			boolean draw = true;
			// The dealer stands above 17, and on 17 unless hasAce(0), so it draws on 17 only when
			// hasAce(0) is true. It also stands at once when the only hand, or both split hands,
			// are blackjack or bust.
			if (this.game.server.handValue(0) > 17) {
				draw = false;
			} else if (this.game.server.handValue(0) == 17 && !this.game.server.hasAce(0)) {
				draw = false;
			} else if (!this.splitHands && (this.game.server.isBlackjack(1) || this.game.server.isBust(1))) {
				draw = false;
			} else if (this.splitHands && (this.game.server.isBlackjack(1) || this.game.server.isBust(1)) && (this.game.server.isBlackjack(2) || this.game.server.isBust(2))) {
				draw = false;
			}
			if (draw) {
				this.game.server.dealTo(0);
			} else {
				// actionLocked is cleared before settling, so the redraw inside settleRoundNow
				// draws the between-round buttons as available. That redraw is the last, so a
				// notice that settling sends the canvas to stays up.
				this.actionLocked = false;
				this.settleRoundNow();
				return;
			}
		}
		this.redraw();
	}

	/**
	 * Called by tick when pendingSettle is set. Without dealerPlaying it starts a round; with it,
	 * it only ends the player's turn. actionLocked stays set, so tickRound takes over on later
	 * ticks.
	 */
	private void placeBet() {
		this.pendingSettle = false;
		if (!this.dealerPlaying) {
			this.inRound = true;
			this.splitHands = false;
			this.doubleDownPause = false;
			this.playingHand2 = false;
			this.dealingSplit = false;
			this.result1 = 0;
			this.result2 = 0;
			this.flagCount = 0;
			this.flagCount2 = 0;
			// New round: reshuffle, empty the hands, put the cursor on stand and take the stake
			// from the active mode's balance.
			this.game.server.shuffleDeck();
			this.cursorRow = 0;
			for (int i = 0; i < 3; ++i) {
				this.game.server.handSizes[i] = 0;
			}
			if (this.game.competeMode) {
				this.game.localBalance = this.game.localBalance - this.game.betAmount;
			} else {
				this.game.bankBalance = Math.max(this.game.bankBalance - this.game.betAmount, -99999L);
			}
			// stake1 and stake2 hold the stake riding on each hand. settleRoundNow multiplies them.
			this.stake1 = (int) this.game.betAmount;
			this.stake2 = 0;
			this.game.handsPlayed += 1L;
			this.game.totalBet += this.game.betAmount;
			this.game.handCount += 1L;
			this.game.betCount += 1L;
			this.queueMessage(this.strings[24] + ServerRequest.formatMoney(this.game.betAmount, false), 3000L, 1, true, true, true);
		} else {
			// The player's turn ends. With inRound false, the table draws the locked between-round
			// buttons while the dealer draws.
			this.inRound = false;
			this.queueMessage(this.strings[40], 3000L, 1, true, true, true);
		}
		// The first deal or dealer draw comes on the fifth tick after this.
		this.tickCount = 0L;
	}

	/**
	 * Scores the round, pays out, queues the result messages and plays the matching theme. It is
	 * called from tickRound when the dealer stands and from playerAction when roundOver is set. A
	 * hand gets back three times its stake for blackjack, twice for a win, once for a push and
	 * nothing for a loss or bust.
	 */
	private void settleRoundNow() {
		System.out.println("~~~~~~~~~~settleRoundNow()~~~~~~~~~~~~");
		int winnings = 0;
		final int dealerValue = this.game.server.handValue(0);
		final int hand1Value = this.game.server.handValue(1);
		final int hand2Value = this.game.server.handValue(2);
		boolean dealerBlackjack = false;
		boolean hand1Blackjack = false;
		boolean hand2Blackjack = false;
		String summary = "";
		String hand1Text = "";
		String hand2Text = "";
		String dealerText = "";
		int messageType = 1;
		// A blackjack is 21 with exactly two cards; split hands are tested the same way.
		if (dealerValue == 21 && this.game.server.handSizes[0] == 2) {
			dealerBlackjack = true;
		}
		if (hand1Value == 21 && this.game.server.handSizes[1] == 2) {
			hand1Blackjack = true;
		}
		if (this.splitHands && hand2Value == 21 && this.game.server.handSizes[2] == 2) {
			hand2Blackjack = true;
		}
		// Hand 1 is judged in this order: a player bust loses even if the dealer busts; a player
		// blackjack beats a dealer without one; a dealer bust wins; two blackjacks push; a dealer
		// blackjack wins; then the totals are compared.
		if (hand1Value > 21) {
			this.result1 = 5;
			summary = this.strings[37];
			hand1Text = this.strings[85];
			messageType = 0;
		} else if (!dealerBlackjack && hand1Blackjack) {
			this.result1 = 1;
			summary = this.strings[35];
			hand1Text = this.strings[83];
			messageType = 2;
		} else if (dealerValue > 21) {
			this.result1 = 2;
			summary = this.strings[38];
			dealerText = this.strings[38];
			messageType = 2;
		} else if (dealerBlackjack && hand1Blackjack) {
			this.result1 = 3;
			summary = this.strings[82];
			dealerText = this.strings[36];
			hand1Text = this.strings[83];
			messageType = 1;
		} else if (dealerBlackjack && !hand1Blackjack) {
			this.result1 = 4;
			summary = this.strings[36];
			dealerText = this.strings[36];
			messageType = 0;
		} else if (dealerValue == hand1Value) {
			this.result1 = 3;
			summary = this.strings[21] + dealerValue + " \n" + this.strings[81] + hand1Value;
			dealerText = this.strings[21] + dealerValue;
			hand1Text = this.strings[89] + hand1Value;
			messageType = 1;
		} else if (dealerValue > hand1Value) {
			this.result1 = 4;
			summary = this.strings[21] + dealerValue + " \n" + this.strings[81] + hand1Value;
			dealerText = this.strings[21] + dealerValue;
			hand1Text = this.strings[89] + hand1Value;
			messageType = 0;
		} else if (dealerValue < hand1Value) {
			this.result1 = 2;
			summary = this.strings[21] + dealerValue + " \n" + this.strings[81] + hand1Value;
			dealerText = this.strings[21] + dealerValue;
			hand1Text = this.strings[89] + hand1Value;
			messageType = 2;
		}
		String resultText;
		// Example: a stake of 100 gets back 300 on blackjack, 200 on a win and 100 on a push, and
		// a doubled stake of 200 that wins gets back 400.
		if (this.result1 == 1) {
			winnings = this.stake1 * 3;
			resultText = this.strings[91];
			this.flagCount++;
		} else if (this.result1 == 3) {
			winnings = this.stake1;
			resultText = this.strings[87];
			this.flagCount += 3;
		} else if (this.result1 == 2) {
			winnings = this.stake1 * 2;
			resultText = this.strings[91];
			this.flagCount++;
		} else {
			resultText = this.strings[93];
			if (this.flagCount != 2) {
				this.flagCount += 2;
			}
		}
		// Hand 2 is judged the same way. Each win raises messageType by one and each loss lowers
		// it, and the result is clamped to 0..2; for example, hand 1 loses (0) and hand 2 wins,
		// giving 1.
		if (this.splitHands) {
			if (hand2Value > 21) {
				this.result2 = 5;
				hand2Text = this.strings[86];
				messageType--;
			} else if (!dealerBlackjack && hand2Blackjack) {
				this.result2 = 1;
				hand2Text = this.strings[84];
				messageType++;
			} else if (dealerValue > 21) {
				this.result2 = 2;
				dealerText = this.strings[38];
				messageType++;
			} else if (dealerBlackjack && hand2Blackjack) {
				this.result2 = 3;
				dealerText = this.strings[36];
				hand2Text = this.strings[84];
			} else if (dealerBlackjack && !hand2Blackjack) {
				this.result2 = 4;
				dealerText = this.strings[36];
				messageType--;
			} else if (dealerValue == hand2Value) {
				this.result2 = 3;
				dealerText = this.strings[21] + dealerValue;
				hand2Text = this.strings[90] + hand2Value;
			} else if (dealerValue > hand2Value) {
				this.result2 = 4;
				dealerText = this.strings[21] + dealerValue;
				hand2Text = this.strings[90] + hand2Value;
				messageType--;
			} else if (dealerValue < hand2Value) {
				this.result2 = 2;
				dealerText = this.strings[21] + dealerValue;
				hand2Text = this.strings[90] + hand2Value;
				messageType++;
			}
			if (this.result2 == 1) {
				winnings += this.stake2 * 3;
				resultText = resultText + " \n" + this.strings[92];
				this.flagCount2++;
			} else if (this.result2 == 3) {
				winnings += this.stake2;
				resultText = resultText + " \n" + this.strings[88];
				this.flagCount2 += 3;
			} else if (this.result2 == 2) {
				winnings += this.stake2 * 2;
				resultText = resultText + " \n" + this.strings[92];
				this.flagCount2++;
			} else {
				resultText = resultText + " \n" + this.strings[94];
				if (this.flagCount2 != 2) {
					this.flagCount2 += 2;
				}
			}
			if (messageType < 0) {
				messageType = 0;
			} else if (messageType > 2) {
				messageType = 2;
			}
		}
		this.inRound = false;
		this.dealerPlaying = false;
		// The round is done, so the cursor goes back to deal.
		this.cursorRow = 7;
		// A single hand gets one summary message that clears the queue. After a split, the dealer,
		// hand 1, hand 2 and result lines are each queued when non-empty, and only the first of
		// them clears the queue.
		if (!this.splitHands) {
			this.queueMessage(summary, 2500L, messageType, true, true, false);
		} else {
			boolean clear = true;
			if (dealerText.length() > 0) {
				this.queueMessage(dealerText, 2500L, messageType, true, true, false);
				clear = false;
			}
			if (hand1Text.length() > 0) {
				this.queueMessage(hand1Text, 2500L, messageType, true, clear, false);
				clear = false;
			}
			if (hand2Text.length() > 0) {
				this.queueMessage(hand2Text, 2500L, messageType, true, clear, false);
				clear = false;
			}
			if (resultText.length() > 0) {
				this.queueMessage(resultText, 3000L, messageType, true, clear, false);
			}
		}
		// Winnings go into the balance of the active mode.
		if (winnings > 0) {
			if (this.game.competeMode) {
				this.game.localBalance += winnings;
			} else {
				this.game.bankBalance += winnings;
			}
			// Net gain is winnings minus both stakes, and only a positive net counts in totalWon
			// and handsWon. For example, split stakes of 100 and 100 with one win and one loss
			// return 200, a net of 0, shown as strings[95].
			if (winnings - this.stake1 - this.stake2 > 0) {
				this.game.totalWon += winnings - this.stake1 - this.stake2;
				this.game.handsWon += 1L;
				if (this.canvas.soundEnabled) {
					Blackjack.playSound("win.mid");
				}
				this.queueMessage(this.strings[56] + ServerRequest.formatMoney(winnings - this.stake1 - this.stake2, this.gameWidth < 144), 2000L, 2, true, false, false);
			} else if (!this.splitHands) {
				this.queueMessage(this.strings[39], 2500L, 1, true, false, false);
			} else if (this.splitHands && winnings - this.stake1 - this.stake2 == 0) {
				this.queueMessage(this.strings[95], 2500L, 1, true, false, false);
			}
		} else if (!this.splitHands) {
			// A single hand with nothing back plays the lose sound and message; a split with
			// nothing back queues no further message.
			if (this.canvas.soundEnabled) {
				Blackjack.playSound("lose.mid");
			}
			this.queueMessage(this.strings[55], 2500L, 0, true, false, false);
		}
		// The first test reduces to hand 1 having blackjack while the dealer does not.
		if (!dealerBlackjack && (hand1Blackjack || dealerBlackjack)) {
			this.game.playTheme("blackjack", 1, 1500L, true);
		} else if (winnings > 0 && (hand1Value > dealerValue || hand2Value > dealerValue || dealerValue > 21)) {
			this.game.playTheme("win", 1, 1250L, true);
		} else if (winnings > 0) {
			this.game.playTheme("tie", 1, 750L, true);
		} else if (hand1Value > 21 && !this.splitHands) {
			this.game.playTheme("bust", 1, 1000L, true);
		} else if (hand2Value > 21) {
			this.game.playTheme("bust", 1, 1000L, true);
		} else {
			this.game.playTheme("lose", 1, 1000L, true);
		}
		this.redraw();
		this.game.stopMusic();
		// bankBalance is tested whatever competeMode is. At zero or below, the table is redrawn
		// five times 500 ms apart, then after another 300 ms the canvas is sent to screen 14. This
		// blocks the calling thread for about 2.8 s.
		if (this.game.bankBalance <= 0L) {
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			for (int i = 0; i < 5; ++i) {
				this.redraw();
				try {
					Thread.sleep(500L);
				} catch (Exception ex) {}
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}
			try {
				Thread.sleep(300L);
			} catch (Exception ex) {}
			this.messageTime = 0L;
			this.canvas.nextScreen = 14;
			this.canvas.repaint();
			this.canvas.serviceRepaints();
		}
	}

	/**
	 * Runs on the timer thread once per frameDelay: stamp the watchdog time, advance the game,
	 * handle a pending server request, step the round, expire messages, then flush a pending
	 * repaint or leave the logo.
	 */
	public final void tick() {
		this.lastRepaintTime = System.currentTimeMillis();
		this.game.tick();
		if (this.busyStart > 0L) {
			// After 30 s the request is stopped and its screen is redrawn with the error text, in
			// the same state. Otherwise every sixth tick redraws the busy text with another dot:
			// retryCount runs 0 to 5 before showScreen resets it, so about every 1.5 s at 250 ms.
			if (this.busyStart + 30000L < System.currentTimeMillis()) {
				this.busyStart = 0L;
				this.game.server.running = false;
				this.showScreen(this.screenState, this.strings[66], false);
			} else if (this.retryCount++ > 4) {
				this.showScreen(this.screenState, null, this.messageFlag);
			}
		}
		// Placing the bet takes priority; the round only steps on later ticks.
		if (this.pendingSettle) {
			this.placeBet();
		} else if (this.actionLocked) {
			this.tickRound();
		}
		// When the shown message expires and nothing follows, the status line is restored. In
		// compete mode with localBalance below the smallest bet it is a two-part low-bank
		// warning. Otherwise it is the balance and bet line, whose duration of 0 keeps it up.
		if (this.messageTime > 0L && this.messageTime + this.messageDurations[0] < System.currentTimeMillis() && !this.shiftMessages()) {
			if (!this.inRound && this.game.competeMode && this.game.localBalance < this.betChoices[0]) {
				this.queueMessage(this.strings[27], 5000L, 0, true, true, true);
				this.queueMessage(this.strings[63], 5000L, 0, true, false, true);
			} else {
				this.queueMessage(this.strings[1] + ((this.gameWidth >= 144) ? ": " : ":") + ServerRequest.formatMoney(this.game.competeMode ? this.game.localBalance : this.game.bankBalance, this.gameWidth < 144) + " \n " + this.strings[9] + ((this.gameWidth >= 144) ? ": " : ":") + ServerRequest.formatMoney(this.game.betAmount, false), 0L, 1, false, true, true);
			}
		}
		switch (this.screenState) {
			case 1:
				// The logo gives way to the main menu on the first tick more than 20 ms after it
				// was drawn.
				if (System.currentTimeMillis() - this.transitionStart > 20L) {
					this.screenState = 0;
					this.finishTransition();
					return;
				}
				break;
			default:
				if (this.repaintPending) {
					// The flush holds the painting flag while the canvas paints synchronously
					// through serviceRepaints, so drawing called from other threads waits briefly.
					this.waitForPaint(true);
					this.repaintPending = false;
					this.canvas.repaint();
					this.canvas.serviceRepaints();
					this.painting = false;
				}
				break;
		}
	}

	/**
	 * Called from the canvas's paint. It waits briefly for drawing to finish, then copies the
	 * buffer clipped to the game area, anchored top-left (20 is TOP | LEFT).
	 */
	public final void paintTo(final Graphics graphics) {
		this.waitForPaint(false);
		graphics.setClip(this.offsetX, this.offsetY, this.gameWidth, this.gameHeight);
		graphics.drawImage(this.backBuffer, this.offsetX, this.offsetY, 20);
	}

	/**
	 * Fills the text table. Some entries choose a short or long form by gameWidth, so
	 * initScreenSize must run first. In the longer texts "\n" starts a line and "\r" a page for
	 * drawWrappedText.
	 */
	private final void loadStrings() {
		versionName = this.game.getAppProperty("MIDlet-Version");
		this.strings = new String[96];
		this.strings[0] = "PLAY";
		this.strings[1] = "BANK";
		this.strings[2] = "HELP";
		this.strings[3] = "OPTIONS";
		this.strings[4] = "ABOUT";
		this.strings[5] = "EXIT";
		this.strings[6] = "LOG-IN";
		this.strings[7] = "DEAL";
		this.strings[8] = "DRAW";
		this.strings[9] = "BET";
		this.strings[10] = "ARE YOU SURE YOU WANT TO EXIT?";
		this.strings[11] = "HOLD";
		this.strings[52] = "YOU AND THE DEALER ARE DEALT TWO CARDS AND HAVE THE OPPORTUNITY TO TAKE MORE. THE HAND WITH THE HIGHEST TOTAL THAT DOESN'T EXCEED 21 WINS THE GAME; A HAND WITH A TOTAL OVER 21 IS CALLED A BUST AND LOSES. \n \nCARDS 2 TO 10 ARE WORTH THEIR FACE VALUE. FACE CARDS (JACK, QUEEN, KING) ARE WORTH 10. AN ACE'S VALUE IS 11 AS LONG AS IT DOESN'T RESULT IN A BUST; OTHERWISE IT'S VALUE IS 1. \n \nCHOOSING HIT WILL GIVE YOU ANOTHER CARD.  CHOOSING STAND INDICATES YOU WANT NO MORE CARDS. \n \nDOUBLE DOWN ALLOWS YOU TO DOUBLE YOUR BET WITH THE RESTRICTION THAT YOU MUST TAKE 1 AND ONLY 1 MORE CARD. \n \nSPLIT ALLOWS YOU TO PLAY TWO HANDS WHEN YOU ARE INITIALLY DEALT 2 OF THE SAME CARDS.";
		this.strings[54] = "PRACTICE MODE ALLOWS YOU TO PLAY THE GAME WITHOUT HAVING TO CONNECT TO THE SERVER. YOU START WITH AN INITIAL LOCAL BANK OF $2000 AND YOU CAN PLAY EVEN IF YOUR BALANCE REACHES 0. YOU CAN STILL EARN POINTS AND TROPHIES IF YOU LATER LOGIN. \rCOMPETE MODE MAKES USE OF YOUR ORBIT BANK, AND LETS YOU EARN POINTS AND TROPHIES. LOG-IN AT THE ORBIT BANK FROM THE MAIN MENU. IF YOU DO NOT HAVE A ORBIT SCREEN NAME, YOU CAN GET ONE FREE AT WAP.ORBIT.EXAMPLE. ONE LOGGED IN, WITHDRAW MONEY FROM THE BANK TO PLAY. MAKE SURE TO DEPOSIT ANY WINNINGS BACK TO YOUR ORBIT BANK FROM TIME TO TIME.";
		this.strings[53] = "-ARROW KEYS- \nMOVE POINTER \n \n-NUMBER KEYS- \n1:       STAND \n2:         HIT \n3:       SPLIT \n4: DOUBLE DOWN \n7:        DEAL \n9:  CHANGE BET";
		this.strings[12] = "\nBLACKJACK \nVERSION " + versionName + " \n\u00a92007 \nORBIT INC. \r-PROGRAMMERS- \n \nARLO VANCE \nDORIAN FELL \nMILO TRENT \r-ARTIST- \nIRIS COLE \n \n-QA/DESIGN- \nNOEL HART \nTESS MORROW \r-SOUNDS- \nOWEN PIKE \n \n-PRODUCERS- \nLENA ROOK \nGUS ALDER";
		this.strings[13] = "SOUNDS";
		this.strings[14] = "GAME MODE";
		this.strings[15] = "RESULT";
		this.strings[16] = "ON";
		this.strings[17] = "OFF";
		this.strings[69] = "NO MUSIC";
		this.strings[18] = "PRACTICE";
		this.strings[19] = "COMPETE";
		this.strings[22] = ((this.gameWidth >= 176) ? "CURRENT BALANCE" : "BALANCE");
		this.strings[23] = "PAYOUT";
		this.strings[24] = "YOU BET ";
		this.strings[25] = "WELCOME TO BLACKJACK";
		this.strings[26] = "IF YOU GO BACK TO THE MAIN MENU NOW, YOU WILL FORFEIT YOUR HAND! CONTINUE?";
		this.strings[27] = "BANK TOO LOW TO PLAY!";
		this.strings[63] = "PICK PRACTICE OR GOTO BANK";
		this.strings[28] = "WIN";
		this.strings[29] = "BLACKJACK";
		this.strings[30] = "PUSH";
		this.strings[31] = "2:1";
		this.strings[32] = "3:1";
		this.strings[33] = "1:1";
		this.strings[34] = "PAYS";
		this.strings[35] = "YOU HAVE BLACKJACK!";
		this.strings[36] = "HOUSE HAS BLACKJACK";
		this.strings[37] = "YOU ARE BUSTED!";
		this.strings[38] = "HOUSE BUSTED!";
		this.strings[39] = "PUSH";
		this.strings[40] = "GOOD LUCK!";
		this.strings[42] = ((this.gameWidth >= 176) ? "CHECK BALANCES" : "BALANCES");
		this.strings[43] = ((this.gameWidth >= 176) ? "WITHDRAW MONEY" : "WITHDRAW");
		this.strings[44] = ((this.gameWidth >= 176) ? "DEPOSIT MONEY" : "DEPOSIT");
		this.strings[45] = ((this.gameWidth >= 144) ? "ONLINE BALANCE" : "ONLINE");
		this.strings[46] = ((this.gameWidth >= 144) ? "LOCAL BALANCE" : "LOCAL");
		this.strings[67] = ((this.gameWidth >= 144) ? "ONLINE BALANCE" : "BALANCE");
		this.strings[68] = ((this.gameWidth >= 144) ? "LOCAL BALANCE" : "BALANCE");
		this.strings[47] = "ENTER AMOUNT";
		this.strings[48] = "LEFT TO ERASE";
		this.strings[49] = "GAMEPLAY";
		this.strings[50] = "CONTROLS";
		this.strings[51] = "GAME MODES";
		this.strings[55] = "SORRY,YOU LOST THE BET!";
		this.strings[56] = "YOU WON ";
		this.strings[57] = "Screen Name";
		this.strings[58] = "Password";
		this.strings[21] = "HOUSE HAS ";
		this.strings[20] = "ENABLE SOUNDS?";
		this.strings[59] = "YOUR BET IS NOW ";
		this.strings[60] = "CHOOSE ";
		this.strings[41] = "LOG-OUT ";
		this.strings[61] = "YOU WILL LOSE YOUR LOCAL BANK IF YOU LOG OUT!  PLEASE DEPOSIT ALL OF YOUR MONEY FIRST.";
		this.strings[62] = "YOU ARE IN PRACTICE MODE. CHANGE TO COMPETE MODE TO ENABLE BANK FUNCTIONS?";
		this.strings[64] = "PAYOUTS";
		this.strings[65] = "CONNECTING TO ORBIT SERVER \n";
		this.strings[66] = "ERROR CONNECTING TO SERVER. PLEASE TRY AGAIN LATER.";
		this.strings[70] = "LOG-IN SUCCESSFUL! WELCOME TO BLACKJACK, ";
		this.strings[71] = "STAND";
		this.strings[72] = "HIT";
		this.strings[73] = "SPLIT";
		this.strings[74] = "DOUBLE DOWN";
		this.strings[75] = "ST";
		this.strings[80] = "SP";
		this.strings[77] = "NEVER";
		this.strings[76] = "ASK ME";
		this.strings[78] = "";
		this.strings[79] = "ORBIT BANK GETTING TOO LOW? DON'T WORRY. WE'LL FILL IT BACK UP AS NEEDED.";
		this.strings[81] = "YOU HAVE ";
		this.strings[82] = "YOU BOTH HAVE BLACKJACK!";
		this.strings[83] = "HAND 1 HAS BLACKJACK!";
		this.strings[85] = "HAND 1 BUSTED!";
		this.strings[89] = "HAND 1 HAS ";
		this.strings[84] = "HAND 2 HAS BLACKJACK!";
		this.strings[86] = "HAND 2 BUSTED!";
		this.strings[90] = "HAND 2 HAS ";
		this.strings[91] = "HAND 1 WINS!";
		this.strings[92] = "HAND 2 WINS!";
		this.strings[93] = "HAND 1 LOSES";
		this.strings[94] = "HAND 2 LOSES";
		this.strings[87] = "HAND 1 PUSHES";
		this.strings[88] = "HAND 2 PUSHES";
		this.strings[95] = "YOU BREAK EVEN";
		// The menuLabels order fixes what each menuSelection value does in handleSelectMenu.
		this.menuLabels = new String[7];
		this.menuLabels[0] = this.strings[0];
		this.menuLabels[1] = this.strings[1];
		this.menuLabels[2] = this.strings[3];
		this.menuLabels[3] = this.strings[2];
		this.menuLabels[4] = this.strings[23];
		this.menuLabels[5] = this.strings[4];
		this.menuLabels[6] = this.strings[5];
	}

	/**
	 * Waits while painting is set, for at most five 20 ms sleeps, then goes on whether or not the
	 * flag cleared. With painting true it then claims the flag for the caller, who must clear it
	 * when done.
	 */
	private void waitForPaint(final boolean painting) {
		int n = 5;
		while (this.painting && n > 0) {
			try {
				Thread.sleep(20L);
				--n;
			} catch (Exception ex) {}
		}
		if (painting) {
			this.painting = true;
		}
	}

	/**
	 * Fills the whole canvas area white and centres the logo on it, then stamps transitionStart. A
	 * missing /logo.png leaves a white screen. The caller sets state 1.
	 */
	private void showLogo() {
		this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.backGraphics.setColor(255, 255, 255);
		this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		try {
			final Image image = Image.createImage("/logo.png");
			this.backGraphics.drawImage(image, this.screenWidth / 2, this.screenHeight / 2, 3);
		} catch (Exception ex) {}
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		this.transitionStart = System.currentTimeMillis();
	}

	/**
	 * Redraws the soft-key tags in the standard colours; drawLabels does nothing unless
	 * ownSoftKeys is set.
	 */
	private void drawSoftKeys() {
		this.drawLabels(buttonColors);
	}

	/**
	 * Puts the soft-key commands of the screen shown on the canvas; null leaves that key empty. The
	 * labels are the literals that handleCommand compares with ==. MicroEmulator's devices put the
	 * BACK to STOP types on the left soft key and OK to HELP on the right.
	 */
	private void setCommands(final String left, final String right) {
		if (this.leftCommand != null) {
			this.canvas.removeCommand(this.leftCommand);
		}
		if (this.rightCommand != null) {
			this.canvas.removeCommand(this.rightCommand);
		}
		this.leftCommand = left == null ? null : new Command(left, Command.STOP, 1);
		this.rightCommand = right == null ? null : new Command(right, Command.SCREEN, 1);
		if (this.leftCommand != null) {
			this.canvas.addCommand(this.leftCommand);
		}
		if (this.rightCommand != null) {
			this.canvas.addCommand(this.rightCommand);
		}
	}

	/**
	 * Leaves the logo for the main menu. It rebuilds the buffer if the canvas size changed since
	 * the buffer was made, and computes the table layout here, before any table drawing.
	 */
	private void finishTransition() {
		if (this.ownSoftKeys) {
			this.drawSoftKeys();
		}
		if (this.screenWidth != this.canvas.getWidth() || this.screenHeight != this.canvas.getHeight()) {
			this.initScreenSize();
		}
		this.updateLayout();
		this.refreshMenu();
		this.setCommands("Select", "Exit");
		if (this.game.themeMode == 1) {
			this.game.playTheme("theme", -1, -1L, true);
		}
	}

	/**
	 * Fills the game area in 2-pixel bands, lowering each colour channel by one per band until it
	 * reaches the target's value; a channel whose target is above its start never moves. A
	 * 320-high area has 160 bands, so each channel falls by at most 160.
	 */
	private final void drawGradient(final int from, final int to) {
		int red = (from & 0xFF0000) >> 16;
		int green = (from & 0xFF00) >> 8;
		int blue = from & 0xFF;
		final int endRed = (to & 0xFF0000) >> 16;
		final int endGreen = (to & 0xFF00) >> 8;
		final int endBlue = to & 0xFF;
		for (int y = 0; y < this.gameHeight; y += 2) {
			this.backGraphics.setColor(red, green, blue);
			this.backGraphics.fillRect(0, y, this.gameWidth, 2);
			if (red > endRed) {
				--red;
			}
			if (green > endGreen) {
				--green;
			}
			if (blue > endBlue) {
				--blue;
			}
		}
	}

	/**
	 * Loads each image only if not yet loaded. One try covers them all, so the first failure skips
	 * every later image and the exception is only printed.
	 */
	private final void loadImages() {
		try {
			if (this.handImage == null) {
				this.handImage = Image.createImage("/hand.png");
			}
			if (this.thumbImage == null) {
				this.thumbImage = Image.createImage("/thumb.png");
			}
			if (this.cardSideImage == null) {
				this.cardSideImage = Image.createImage("/cardSide.png");
			}
			if (this.cardBgImage == null) {
				this.cardBgImage = Image.createImage("/cardbg.png");
			}
			if (this.digitFontImage == null) {
				this.digitFontImage = Image.createImage("/textFontNum.png");
			}
			if (this.chooseBetImage == null) {
				this.chooseBetImage = Image.createImage("/choose_bet.png");
			}
			if (this.panelImage == null) {
				this.panelImage = Image.createImage("/panel.png");
			}
			if (this.popUpImage == null) {
				this.popUpImage = Image.createImage("/pop_up.png");
			}
			if (this.playBgImage == null) {
				this.playBgImage = Image.createImage("/playBg.png");
			}
			if (this.bigButtons == null) {
				(this.bigButtons = new Image[2])[0] = Image.createImage("/btn_big0.png");
				this.bigButtons[1] = Image.createImage("/btn_big1.png");
			}
			if (this.smallButtons == null) {
				(this.smallButtons = new Image[2])[0] = Image.createImage("/btn_small0.png");
				this.smallButtons[1] = Image.createImage("/btn_small1.png");
			}
			if (this.actionButtons == null) {
				(this.actionButtons = new Image[6])[0] = Image.createImage("/btn_deal.png");
				this.actionButtons[1] = Image.createImage("/btn_stand.png");
				this.actionButtons[2] = Image.createImage("/btn_hit.png");
				this.actionButtons[3] = Image.createImage("/btn_split.png");
				this.actionButtons[4] = Image.createImage("/btn_doubledown.png");
				this.actionButtons[5] = Image.createImage("/btn_bet.png");
			}
			if (this.cornerTopLeft == null) {
				this.cornerTopLeft = Image.createImage("/f0.png");
			}
			if (this.cornerTopRight == null) {
				this.cornerTopRight = Image.createImage("/f1.png");
			}
			if (this.cornerBottomLeft == null) {
				this.cornerBottomLeft = Image.createImage("/f2.png");
			}
			if (this.cornerBottomRight == null) {
				this.cornerBottomRight = Image.createImage("/f3.png");
			}
			if (this.cursorImage == null) {
				this.cursorImage = Image.createImage("/cursor.png");
			}
			if (this.suitsImage == null) {
				this.suitsImage = Image.createImage("/suits.png");
			}
			if (this.cardFaces == null) {
				this.cardFaces = new Image[8];
			}
			for (int i = 0; i < this.cardFaces.length; ++i) {
				if (this.cardFaces[i] == null) {
					this.cardFaces[i] = Image.createImage("/x" + i + ".png");
				}
			}
			// Strip 0 holds 16 glyphs, so a strip 112 pixels wide gives glyphs 7 wide.
			this.cardWidth = this.cardFaces[0].getWidth() / 16;
			this.cardHeight = this.cardFaces[0].getHeight();
			if (this.cardBackImage == null) {
				this.cardBackImage = Image.createImage("/cardBack.png");
			}
			if (this.iconImage == null) {
				this.iconImage = Image.createImage("/icon.png");
			}
			if (this.redImage == null) {
				this.redImage = Image.createImage("/red.png");
			}
			if (this.blackCardImage == null) {
				this.blackCardImage = Image.createImage("/black.png");
			}
			// The suit strip holds 4 glyphs and each rank strip 13.
			this.suitHeight = this.suitsImage.getHeight();
			this.suitWidth = this.suitsImage.getWidth() / 4;
			this.rankHeight = this.redImage.getHeight();
			this.rankWidth = this.redImage.getWidth() / 13;
			return;
		} catch (Exception ex) {
			System.out.println("IO Exception in Create Image " + ex);
			return;
		}
	}

	/**
	 * Width of s in glyphs, without spacing: the glyph width times the length, such as 7 * 5 = 35
	 * for a five-letter word.
	 */
	private int measureText(final String s) {
		return this.cardFaces[0].getWidth() / 16 * s.length();
	}

	// Draws text with the bitmap font strips /x0.png../x7.png, 16 glyphs per strip.
	private final void drawSmallText(final String text, int x, int y, final int spacing, final int anchor) {
		final char[] charArray = text.toCharArray();
		final int glyphWidth = this.cardFaces[0].getWidth() / 16;
		final int height = this.cardFaces[0].getHeight();
		int strip = 0;
		int glyph = 0;
		// The anchor bits are Graphics' own: BOTTOM (0x20) lifts the text by the glyph height and
		// VCENTER (0x2) by half of it, while HCENTER (0x1) shifts it left by half the total
		// advance and RIGHT (0x8) by all of it.
		if ((anchor & 0x20) != 0) {
			y -= height;
		}
		if ((anchor & 0x2) != 0) {
			y -= height >> 1;
		}
		if ((anchor & 0x1) != 0) {
			x -= charArray.length * (glyphWidth + spacing) >> 1;
		} else if ((anchor & 0x8) != 0) {
			x -= charArray.length * (glyphWidth + spacing);
		}
		int drawX = x;
		for (int i = 0; i < charArray.length; ++i) {
			char c;
			// Each character range maps to a strip and an index within it: '5' is strip 1 glyph 5,
			// 'B' strip 3 glyph 1, 'P' strip 4 glyph 2. A character outside every range reuses the
			// previous glyph, or strip 0 glyph 0 at the start.
			if ((c = charArray[i]) > '\u001f' && c < '0') {
				strip = 0;
				glyph = c - 32;
			} else if (c > '/' && c < ':') {
				strip = 1;
				glyph = c - 48;
			} else if (c > '9' && c < 'A') {
				strip = 2;
				glyph = c - 58;
			} else if (c > '@' && c < 'N') {
				strip = 3;
				glyph = c - 65;
			} else if (c > 'M' && c < '[') {
				strip = 4;
				glyph = c - 78;
			} else if (c > 'Z' && c < 'a') {
				strip = 5;
				glyph = c - 91;
			} else if (c == '\u00d1') {
				strip = 6;
				glyph = 0;
			} else if (c == '\u00a9') {
				strip = 6;
				glyph = 1;
			} else if (c > '`' && c < '{') {
				strip = 7;
				glyph = c - 97;
			}
			int charWidth = glyphWidth;
			if (c == '\u00a9') {
				charWidth++;
			}
			// Clip to one glyph cell and draw the whole strip shifted left, so that only the
			// wanted glyph shows.
			this.backGraphics.setClip(drawX, y, charWidth, height);
			this.backGraphics.drawImage(this.cardFaces[strip], drawX - glyph * glyphWidth, y, 20);
			drawX += charWidth + spacing;
		}
		// Leaves the clip on the whole game area.
		this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
	}

	/**
	 * Draws one line within x to x + width, centred or right-aligned by its measured width.
	 * Wrapped lines end in one space, which is dropped first. Example: ten glyphs 7 wide with
	 * spacing 1 measure 80, so centred in 100 they start at x + 10.
	 */
	private void drawAlignedText(String s, final int x, final int width, final int y, final int spacing, final int anchor, final boolean center, final boolean right) {
		if (s.endsWith(" ")) {
			s = s.substring(0, s.length() - 1);
		}
		int drawX = x;
		final int textWidth = this.measureText(s) + s.length() * spacing;
		if (center) {
			drawX = x + (width - textWidth) / 2;
		} else if (right) {
			drawX = x + width - textWidth;
		}
		this.drawSmallText(s, drawX, y, spacing, anchor);
	}

	// Word-wraps text into the box and draws the given page; "\n" starts a line, "\r" a page.
	private boolean drawWrappedText(final String text, final int page, final int x, final int y, final int width, final int height, final int spacing, final int lineGap, final int anchor) {
		final int charHeight = this.cardFaces[0].getHeight();
		boolean lastShown = false;
		final String[] words = ServerRequest.split(text);
		int line = 0;
		final int linesPerPage = height / (charHeight + lineGap);
		final boolean center = anchor == 17;
		final boolean right = anchor == 24;
		String current = "";
		int lineWidth = 0;
		for (int i = 0; i < words.length; ++i) {
			boolean newLine = false;
			boolean newPage = false;
			final boolean last = i == words.length - 1;
			String word;
			if ((word = words[i]).startsWith("\n")) {
				word = word.substring(1, word.length());
				newLine = true;
			}
			if (word.startsWith("\r")) {
				word = word.substring(1, word.length());
				newPage = true;
			}
			final int firstLine = linesPerPage * page;
			final int wordWidth = this.measureText(word) + word.length() * spacing;
			// A word wraps to the next line when adding it would reach the box width; the test is
			// made before the word is added.
			final boolean wrap = newLine || lineWidth + wordWidth >= width;
			if (wrap && !newPage) {
				final int lineY = y + (charHeight + lineGap) * (line - firstLine);
				if (line >= firstLine && line < firstLine + linesPerPage) {
					this.drawAlignedText(current, x, width, lineY, spacing, 20, center, right);
				}
				line++;
				current = word + " ";
				lineWidth = wordWidth + this.measureText(" ");
				if (line >= firstLine && line < firstLine + linesPerPage) {
					lastShown = last;
					if (last) {
						this.drawAlignedText(current, x, width, y + (charHeight + lineGap) * (line - firstLine), spacing, 20, center, right);
					}
				}
			} else if (newPage) {
				final int lineY = y + (charHeight + lineGap) * (line - firstLine);
				if (line >= firstLine && line < firstLine + linesPerPage) {
					this.drawAlignedText(current, x, width, lineY, spacing, 20, center, right);
				}
				if ((line + 1) % linesPerPage != 0) {
					line += linesPerPage - (line + 1) % linesPerPage;
				}
				line++;
				current = word + " ";
				lineWidth = wordWidth + this.measureText(" ");
				if (line >= firstLine && line < firstLine + linesPerPage) {
					lastShown = last;
					if (last) {
						this.drawAlignedText(current, x, width, y + (charHeight + lineGap) * (line - firstLine), spacing, 20, center, right);
					}
				}
			} else {
				current = current + word + " ";
				lineWidth += wordWidth + this.measureText(" ");
				if (line >= firstLine && line < firstLine + linesPerPage) {
					lastShown = last;
					if (last) {
						this.drawAlignedText(current, x, width, y + (charHeight + lineGap) * (line - firstLine), spacing, 20, center, right);
					}
				}
			}
		}
		// True when the final word is on the page drawn, which tells the caller that the text ends
		// on this page.
		return lastShown;
	}

	/**
	 * Draws one page (nextPresses) of wrapped text, right-aligned for align 8, centred for 1 and
	 * left-aligned otherwise, and stores in confirmed whether the text ends on that page.
	 */
	private void drawPrompt(final String title, final String text, final int x, final int y, final int width, final int height, final int spacing, final int lineGap, final int align) {
		final int page = this.nextPresses;
		if (title != null) {
			this.drawSmallText(title, this.canvas.getWidth() >> 1, 1, spacing, 17);
		}
		if (align == 8) {
			this.confirmed = this.drawWrappedText(text, page, x, y, width, height, spacing, lineGap, 24);
			return;
		}
		if (align == 1) {
			this.confirmed = this.drawWrappedText(text, page, x, y, width, height, spacing, lineGap, 17);
			return;
		}
		this.confirmed = this.drawWrappedText(text, page, x, y, width, height, spacing, lineGap, 20);
	}

	/**
	 * Draws five nested rectangle rings in the given colours, each one pixel wide, or two when
	 * gameWidth is over 176, so the border is 5 or 10 pixels in all; then the corner images. The
	 * bottom corners are placed using the top-right image's size.
	 */
	private final void drawFrame(final int[] colors) {
		int left = 0;
		int top = 0;
		int width = this.gameWidth - 1;
		int height = this.gameHeight - 1;
		int thickness = 100;
		if (this.gameWidth > 176) {
			thickness = 200;
		}
		for (int k = 0; k < 5; ++k) {
			for (int l = 0; l < thickness / 100; ++l) {
				this.backGraphics.setColor(colors[k]);
				this.backGraphics.drawRect(left, top, width, height);
				left++;
				top++;
				width -= 2;
				height -= 2;
			}
		}
		if (this.cornerTopLeft != null) {
			this.backGraphics.drawImage(this.cornerTopLeft, 0, 0, 20);
		}
		if (this.cornerTopRight != null) {
			this.backGraphics.drawImage(this.cornerTopRight, this.gameWidth - this.cornerTopRight.getWidth(), 0, 20);
		}
		if (this.cornerBottomRight != null) {
			this.backGraphics.drawImage(this.cornerBottomRight, this.gameWidth - this.cornerTopRight.getWidth(), this.gameHeight - this.cornerTopRight.getHeight(), 20);
		}
		if (this.cornerBottomLeft != null) {
			this.backGraphics.drawImage(this.cornerBottomLeft, 0, this.gameHeight - this.cornerTopRight.getHeight(), 20);
		}
	}

	/**
	 * Fills and outlines a box centred on x, y and widened by 2 pixels on each side; the stroke
	 * style stays set on backGraphics afterwards.
	 */
	private final void drawButtonBox(final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, final int strokeStyle) {
		this.backGraphics.setColor(fillColor);
		this.backGraphics.fillRect(x - (width >> 1) - 2, y - (height >> 1), width - 1 + 4, height);
		this.backGraphics.setColor(borderColor);
		this.backGraphics.setStrokeStyle(strokeStyle);
		this.backGraphics.drawRect(x - (width >> 1) - 2, y - (height >> 1), width - 1 + 4, height);
	}

	private final void drawHeader(final String s) {
		final int length = s.length();
		int boxWidth = (this.cardWidth + 1) * length + (this.cardWidth << 1);
		int boxHeight = this.cardHeight;
		final int lineWidth = this.gameWidth * 85 / 100;
		final int[] colors = { 16446395, 16313483, 8211712 };
		int lineThickness = 1;
		final int centerY = (this.gameHeight >= 176) ? 18 : 12;
		int lineY = centerY - 1;
		// The lines are 2 pixels thick on areas at least 176 wide, 1 pixel otherwise.
		if (this.gameWidth >= 176) {
			++lineThickness;
		}
		for (int i = 0; i < 3; ++i) {
			this.backGraphics.setColor(colors[i]);
			for (int j = 0; j < lineThickness; ++j) {
				this.backGraphics.fillRect(this.gameWidth / 2 - (lineWidth >> 1), lineY++, lineWidth, 1);
			}
		}
		this.backGraphics.setColor(colors[2]);
		this.backGraphics.fillRect(this.gameWidth / 2 - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight);
		boxWidth += 2;
		boxHeight -= 2;
		this.backGraphics.fillRect(this.gameWidth / 2 - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight);
		boxWidth -= 2;
		boxHeight += 2;
		this.backGraphics.setColor(colors[1]);
		this.backGraphics.fillRect(this.gameWidth / 2 - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight - 1);
		boxWidth += 2;
		boxHeight -= 2;
		this.backGraphics.fillRect(this.gameWidth / 2 - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight - 1);
		boxWidth -= 2;
		boxHeight += 2;
		final int highlightWidth = boxWidth * 95 / 100;
		this.backGraphics.setColor(colors[0]);
		this.backGraphics.fillRect(this.gameWidth / 2 - (highlightWidth >> 1), centerY - (boxHeight >> 1) + 1, highlightWidth, 1);
		this.drawSmallText(s, this.gameWidth / 2, centerY, 1, 3);
	}

	/**
	 * Draws a 10-pixel number box at the left edge of an item centred on x, y, with the number
	 * inside.
	 */
	private final void drawNumberBadge(final int number, final int x, final int y, final int width, final int height, final int color) {
		this.backGraphics.setColor(color);
		this.backGraphics.fillRect(x - (width >> 1) + 1, y - (height >> 1) + 1, 9, height - 1);
		this.backGraphics.setColor(1118481);
		this.backGraphics.drawRect(x - (width >> 1), y - (height >> 1), 10, height);
		this.drawSmallText(Integer.toString(number), x - (width >> 1) + (3 + this.cardWidth / 2), y, 1, 3);
	}

	/**
	 * Unlike drawMenuItem, x and y are the bar's top-left corner; the badge is centred on its left
	 * edge and the text starts 10 pixels in.
	 */
	private void drawLabeledBar(final int number, final int x, final int y, final int width, final String s, final int[] colors) {
		this.backGraphics.setColor(colors[1]);
		this.backGraphics.fillRect(x, y, width, this.cardHeight);
		this.drawNumberBadge(number, x, y + this.cardHeight / 2, this.cardWidth + 2, this.cardHeight, colors[0]);
		this.drawSmallText(s, x + 10, y, 1, 20);
	}

	/**
	 * Draws an item centred on x, y: the base colour, the top 40% in the highlight colour, an
	 * outline, the label three glyphs in from the left, and the number badge.
	 */
	private void drawMenuItem(final String s, final int number, final int x, final int y, final int width, final int height, final int[] colors, final int badgeColor) {
		this.backGraphics.setColor(colors[1]);
		this.backGraphics.fillRect(x - (width >> 1) + 1, y - height / 2 + 1, width - 1, height - 1);
		this.backGraphics.setColor(colors[0]);
		this.backGraphics.fillRect(x - (width >> 1) + 1, y - height / 2 + 2, width - 2, height * 40 / 100);
		this.backGraphics.setColor(1118481);
		this.backGraphics.drawRect(x - (width >> 1), y - height / 2, width, height);
		this.drawSmallText(s, x + this.cardWidth * 3 - (width >> 1) - 2, y - this.cardHeight / 2, 1, 20);
		this.drawNumberBadge(number, x, y, width, height, badgeColor);
	}

	/**
	 * Draws a tag in the bottom-left or bottom-right corner, as wide as its label plus two glyphs.
	 * With softKeyHints, a box at the tag's left end shows the key and the label is centred in the
	 * rest.
	 */
	private final void drawSoftKey(final String s, final String key, final int[] colors, final boolean left) {
		final int length = s.length();
		final int tagWidth = (this.cardWidth + 2) * length + (this.cardWidth << 1);
		final int tagHeight = this.cardHeight - 3;
		final int keyWidth = this.softKeyHints ? (this.cardWidth + 4) : 0;
		final int tagX = left ? 0 : (this.gameWidth - tagWidth - 1);
		final int tagY = this.gameHeight - tagHeight - 1;
		final int keyX = tagX + (keyWidth >> 1) + 1;
		final int centerX = tagX + keyWidth + (tagWidth - keyWidth >> 1);
		final int centerY = tagY + (tagHeight >> 1);
		this.backGraphics.setColor(colors[2]);
		this.backGraphics.fillRect(tagX, tagY, tagWidth, tagHeight);
		this.backGraphics.setColor(colors[1]);
		this.backGraphics.fillRect(tagX, tagY + 2, tagWidth, tagHeight / 3);
		this.backGraphics.setColor(1118481);
		this.backGraphics.drawRect(tagX, tagY, tagWidth, tagHeight);
		this.drawSmallText(s, centerX + 1, centerY, 1, 3);
		if (keyWidth > 0) {
			this.backGraphics.setColor(colors[2]);
			this.backGraphics.fillRect(tagX, tagY, keyWidth, tagHeight);
			this.backGraphics.setColor(1118481);
			this.backGraphics.drawRect(tagX, tagY, keyWidth, tagHeight);
			this.drawSmallText(key, keyX, centerY, 1, 3);
		}
	}

	/**
	 * Draws the current commands as tags, the left one with * and the right one with #, only when
	 * the game draws its own soft keys.
	 */
	private final void drawLabels(final int[] colors) {
		if (this.ownSoftKeys) {
			if (this.leftCommand != null) {
				this.drawSoftKey(this.leftCommand.getLabel(), "*", colors, true);
			}
			if (this.rightCommand != null) {
				this.drawSoftKey(this.rightCommand.getLabel(), "#", colors, false);
			}
		}
	}

	private final void drawCursor(final int x, final int y) {
		this.backGraphics.drawImage(this.cursorImage, x, y, 20);
	}

	/**
	 * Drops the shown message and moves the rest up one slot. The timer restarts only if the new
	 * head has a positive duration; a head with duration 0 stays until it is replaced. It always
	 * redraws the table, which sets screenState to 20, and returns whether a message is now at the
	 * head.
	 */
	private boolean shiftMessages() {
		boolean hasMessage = false;
		for (int i = 0; i < 4; ++i) {
			this.messages[i] = this.messages[i + 1];
			this.messageDurations[i] = this.messageDurations[i + 1];
			this.messageTypes[i] = this.messageTypes[i + 1];
			this.messageFlags[i] = this.messageFlags[i + 1];
		}
		this.messageTime = 0L;
		this.messages[4] = "";
		this.messageDurations[4] = 0L;
		this.messageTypes[4] = 0;
		this.messageFlags[4] = false;
		if (this.messages[0].length() > 0) {
			hasMessage = true;
			if (this.messageDurations[0] > 0L) {
				this.messageTime = System.currentTimeMillis();
			}
		}
		this.redraw();
		return hasMessage;
	}

	/**
	 * With clear, empties the queue and writes to slot 0. Otherwise it writes to the lowest empty
	 * slot, such as slot 1 when only slot 0 is filled, and drops the text when no slot holds "".
	 * Empty slots are found by reference to the literal "". The expiry timer starts only when slot
	 * 0 gets a positive duration.
	 */
	private void queueMessage(final String text, final long duration, final int type, final boolean popup, final boolean clear, final boolean repaint) {
		int slot = -1;
		if (clear) {
			for (int i = 0; i < 5; ++i) {
				this.messages[i] = "";
				this.messageDurations[i] = 0L;
				this.messageTypes[i] = 0;
				this.messageFlags[i] = false;
				slot = 0;
				this.messageTime = 0L;
			}
		} else {
			for (int i = 4; i >= 0; --i) {
				if (this.messages[i] == "") {
					slot = i;
				}
			}
		}
		if (slot != -1) {
			this.messages[slot] = text;
			this.messageDurations[slot] = duration;
			this.messageTypes[slot] = type;
			this.messageFlags[slot] = popup;
			if (repaint) {
				this.redraw();
			}
		}
		if (slot == 0 && duration > 0L) {
			this.messageTime = System.currentTimeMillis();
		}
	}

	/**
	 * Draws the main menu: menuLabels as numbered items, the cursor on menuSelection.
	 */
	private void refreshMenu() {
		// Like the other show methods: claim the buffer, draw, clear painting, set screenState and
		// flag a repaint for the next tick.
		this.waitForPaint(true);
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		final int[] colors = { 16766031, 16760870 };
		// Items sit 1.5 glyph heights apart around gameHeight / 2 + 5, item i offset by i - 3 for
		// the seven labels, so with 12-pixel glyphs item 0 is 54 pixels above the centre. Items
		// are 90 wide plus a quarter of any width over 128, which gives 118 at width 240.
		final int itemSpacing = this.cardHeight * 3 >> 1;
		final int boxHeight = itemSpacing * this.menuLabels.length + this.cardHeight;
		final int centerY = this.gameHeight / 2 + 5;
		final int itemWidth = 90 + Math.max(0, (this.gameWidth - 128) / 4);
		final int cursorY = centerY + itemSpacing * (this.menuSelection - this.menuLabels.length / 2);
		final int cursorX = (this.gameWidth + itemWidth) / 2 - this.cursorImage.getWidth() / 2;
		this.drawButtonBox(this.gameWidth / 2, centerY, Math.min(this.gameWidth * 17 / 20, itemWidth + 35), boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[29]);
		for (int i = 0; i < this.menuLabels.length; i++) {
			this.drawMenuItem(this.menuLabels[i], i + 1, this.gameWidth / 2, centerY + itemSpacing * (i - this.menuLabels.length / 2), itemWidth, this.cardHeight, colors, 16773119);
		}
		this.drawCursor(cursorX, cursorY);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 2;
		this.repaintPending = true;
	}

	/**
	 * Draws the exit question in a centred box on the menu background; handleCommand sets the Yes
	 * and No commands after this.
	 */
	private void showExitConfirm() {
		this.waitForPaint(true);
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2;
		final int boxWidth = this.gameWidth * 80 / 100;
		final int boxHeight = this.gameHeight * 45 / 100;
		final int textX = centerX - boxWidth / 2 + 1;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawWrappedText(this.strings[10], 0, textX, centerY - 16, boxWidth, boxHeight, 1, -2, 17);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 3;
		this.repaintPending = true;
	}

	/**
	 * Asks whether to enable sound; Yes and No set themeMode in handleCommand and then show the
	 * logo.
	 */
	public final void showSoundPrompt() {
		this.waitForPaint(true);
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2;
		final int boxWidth = this.gameWidth >= 128 ? this.gameWidth * 85 / 100 : this.gameWidth * 90 / 100;
		final int boxHeight = this.gameHeight * 60 / 100;
		final int textX = centerX - boxWidth / 2;
		final int textY = centerY - this.cardHeight / 2;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawPrompt(null, this.strings[20], textX, textY, boxWidth, boxHeight, 1, 0, 1);
		this.setCommands("Yes", "No");
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 19;
		this.repaintPending = true;
	}

	/**
	 * Draws page nextPresses of the about text; Next moves on to the following page.
	 */
	private void showAboutScreen() {
		this.waitForPaint(true);
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2 + 7;
		final int boxWidth = this.gameWidth >= 128 ? this.gameWidth * 85 / 100 : this.gameWidth * 90 / 100;
		final int boxHeight = this.gameHeight * 76 / 100;
		final int textX = centerX - boxWidth / 2;
		final int textY = centerY - 3 * this.cardHeight;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[4]);
		this.drawPrompt(null, this.strings[12], textX, textY, boxWidth, boxHeight, 1, 0, 1);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 4;
		this.repaintPending = true;
	}

	/**
	 * Draws a two-column table pairing the results strings[28..30] with the payouts
	 * strings[31..33]. The divider leaves the right column room for the PAYS heading plus two
	 * glyphs.
	 */
	private final void showPayouts() {
		this.waitForPaint(true);
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawHeader(this.strings[64]);
		final int tableWidth = this.gameWidth >= 176 ? this.gameWidth * 80 / 100 : this.gameWidth * 85 / 100;
		final int rowSpacing = 2 * this.cardHeight;
		final int tableHeight = 3 * rowSpacing + this.cardHeight;
		final int top = this.gameHeight >= 176 ? (this.gameHeight - tableHeight) / 2 : (this.gameHeight - tableHeight) / 2 + 7;
		final int left = (this.gameWidth - tableWidth) / 2;
		final int divider = left + tableWidth - (this.strings[34].length() + 2) * this.cardWidth;
		this.backGraphics.setColor(16313483);
		this.backGraphics.fillRect(left, top, tableWidth, tableHeight);
		this.backGraphics.setColor(8211712);
		this.backGraphics.drawRect(left, top, tableWidth, tableHeight);
		this.backGraphics.setColor(13206062);
		this.backGraphics.fillRect(left, top, tableWidth, this.cardHeight);
		this.backGraphics.setColor(8211712);
		this.backGraphics.drawRect(left, top, tableWidth, this.cardHeight);
		this.drawSmallText(this.strings[15], divider - (divider - left) / 2, top + 1, 1, 17);
		this.drawSmallText(this.strings[34], divider + (left + tableWidth - divider) / 2, top + 1, 1, 17);
		this.backGraphics.setColor(14005830);
		for (int i = 0; i < 3; i++) {
			final int rowY = top + this.cardHeight + 1 + i * rowSpacing;
			this.backGraphics.fillRect(left + 1, rowY, tableWidth - 1, 2);
			this.drawSmallText(this.strings[28 + i], divider - (divider - left) / 2, rowY + this.cardHeight / 2 + 1, 1, 17);
			this.drawSmallText(this.strings[31 + i], divider + (left + tableWidth - divider) / 2 + 1, rowY + this.cardHeight / 2, 1, 17);
		}
		this.backGraphics.setColor(8211712);
		this.backGraphics.drawLine(divider - 2, top, divider - 2, top + tableHeight);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 5;
		this.repaintPending = true;
	}

	/**
	 * Draws the three help items around the centre, item i offset by i - 1 rows, with the cursor
	 * on actionIndex.
	 */
	private final void showHelpMenu() {
		this.waitForPaint(true);
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		final int[] colors = { 16766031, 16760870 };
		final int itemSpacing = this.cardHeight * 3 >> 1;
		final int boxHeight = itemSpacing * 3 + this.cardHeight;
		final int centerY = this.gameHeight >= 176 ? this.gameHeight / 2 : this.gameHeight / 2 + 5;
		final int itemWidth = 90 + Math.max(0, (this.gameWidth - 128) / 4);
		final int cursorY = centerY + itemSpacing * (this.actionIndex - 1);
		final int cursorX = (this.gameWidth + itemWidth) / 2 - this.cursorImage.getWidth() / 2;
		this.drawButtonBox(this.gameWidth / 2, centerY, Math.min(this.gameWidth * 17 / 20, itemWidth + 35), boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[2]);
		for (int i = 0; i < 3; i++) {
			this.drawMenuItem(this.strings[49 + i], i + 1, this.gameWidth / 2, centerY + itemSpacing * (i - 1), itemWidth, this.cardHeight, colors, 16773119);
		}
		this.drawCursor(cursorX, cursorY);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 6;
		this.repaintPending = true;
	}

	/**
	 * Picks the text by actionIndex: controls (53) centred, or game modes (54) or gameplay (52)
	 * left-aligned, since align 4 falls into drawPrompt's left-aligned case.
	 */
	private final void showHelpText() {
		this.waitForPaint(true);
		int align = 4;
		int textIndex;
		if (this.actionIndex == 1) {
			textIndex = 53;
			align = 1;
		} else if (this.actionIndex == 2) {
			textIndex = 54;
		} else {
			textIndex = 52;
		}
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2 + 7;
		final int boxWidth = this.gameWidth >= 128 ? this.gameWidth * 85 / 100 : this.gameWidth * 90 / 100;
		final int boxHeight = this.gameHeight * 76 / 100;
		final int textX = centerX - boxWidth / 2 + 2;
		final int textY = centerY - boxHeight / 2 + 2;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[49 + this.actionIndex]);
		this.drawPrompt(null, this.strings[textIndex], textX, textY, boxWidth - 6, boxHeight - 4, 1, 0, align);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 7;
		this.repaintPending = true;
	}

	/**
	 * Draws the sound and game-mode rows. Sound shows ON, OFF or NO MUSIC for themeMode 1, 0 or 2
	 * and is greyed while sound is off; the mode row is greyed while logged out. Change is offered
	 * only when the highlighted row can change.
	 */
	private final void showOptionsMenu() {
		this.waitForPaint(true);
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		final int[] enabledColors = { 267382767, 16760870 };
		final int[] disabledColors = { 5464418, 13225421 };
		final int rowSpacing = 2 * this.cardHeight;
		final int boxHeight = 3 * rowSpacing;
		final int itemWidth = 90 + Math.max(0, (this.gameWidth - 128) / 4);
		final int boxWidth = Math.min(this.gameWidth * 17 / 20, itemWidth + 2 * this.cardWidth + 8);
		final int centerY = this.gameHeight >= 176 ? this.gameHeight / 2 : this.gameHeight / 2 + 7;
		final int left = (this.gameWidth - boxWidth) / 2 + 4;
		final int itemX = left + this.cardWidth;
		final int top = centerY - 5 * rowSpacing / 4 - 2;
		final int cursorY = top + rowSpacing / 2 + 3 * rowSpacing / 2 * this.changeOption + 2;
		final int cursorX = itemX + itemWidth - this.cursorImage.getWidth() / 2 - 3;
		String soundLabel = this.strings[16];
		if (this.game.themeMode == 0) {
			soundLabel = this.strings[17];
		} else if (this.game.themeMode == 2) {
			soundLabel = this.strings[69];
		}
		this.drawButtonBox(this.gameWidth / 2, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[3]);
		this.drawLabeledBar(1, itemX, top + rowSpacing / 2, itemWidth, soundLabel, this.game.soundOn ? enabledColors : disabledColors);
		this.drawLabeledBar(2, itemX, top + 2 * rowSpacing, itemWidth, this.game.competeMode ? this.strings[19] : this.strings[18], this.game.sessionId.length() <= 0 ? disabledColors : enabledColors);
		this.drawSmallText(this.strings[13], left, top, 1, 20);
		this.drawSmallText(this.strings[14], left, top + 3 * rowSpacing / 2, 1, 20);
		if (this.changeOption == 0 && this.game.soundOn || this.changeOption == 1 && this.game.sessionId.length() > 0 || this.changeOption == 2 && this.game.competeMode) {
			this.setCommands("Change", "Menu");
		} else {
			this.setCommands(null, "Menu");
		}
		this.drawCursor(cursorX, cursorY);
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 8;
		this.repaintPending = true;
	}

	/**
	 * Draws the bank menu with an ad below it. countVisit adds to the visit and banner counters;
	 * redraws caused by key moves pass false.
	 */
	private final void showBankMenu(final boolean countVisit) {
		this.waitForPaint(true);
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		final int[] enabledColors = { 16766031, 16760870 };
		final int[] disabledColors = { 11713210, 11713210 };
		final int itemSpacing = this.gameHeight >= 176 ? 3 * this.cardHeight / 2 : this.cardHeight + 2;
		final int boxHeight = itemSpacing * 4 + (this.gameHeight >= 144 ? this.cardHeight : 4);
		final int centerY = (this.gameHeight >= 176 ? 18 : 12) + boxHeight / 2 + this.cardHeight / 2 + 2 + Math.max(0, (this.gameHeight - 128) / 8);
		// The item width fits the withdraw label, plus the badge and a share of any extra screen
		// width.
		final int itemWidth = this.measureText(this.strings[43]) + this.strings[43].length() + this.cardWidth * 3 + Math.max(0, (this.gameWidth - 128) / 6) + 10;
		final int firstY = centerY - boxHeight / 2 + itemSpacing / 2 + (this.gameHeight >= 144 ? this.cardHeight : 4) / 2;
		final int cursorY = firstY + itemSpacing * this.bankOption - 2;
		final int cursorX = (this.gameWidth + itemWidth) / 2 - this.cursorImage.getWidth() / 2;
		// The ad area below the box is 95% of the width less a margin and 90% of the remaining
		// height, and these sizes are stored in the game object.
		final int adWidth = 95 * (this.gameWidth - (this.gameWidth <= 176 ? 10 : 20)) / 100;
		final int adTop = centerY + boxHeight / 2 + 2;
		final int adHeight = 90 * (this.gameHeight - (this.gameWidth <= 176 ? 5 : 10) - (this.softKeyHints ? this.cardHeight - 3 : 0) - adTop) / 100;
		if (adWidth != this.game.bankAdWidth || adHeight != this.game.bankAdHeight) {
			this.game.bankAdWidth = adWidth;
			this.game.bankAdHeight = adHeight;
		}
		this.drawButtonBox(this.gameWidth / 2, centerY, Math.min(this.gameWidth * 17 / 20, itemWidth + 35), boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[1]);
		this.drawMenuItem(this.game.sessionId.length() <= 0 ? this.strings[6] : this.strings[41], 1, this.gameWidth / 2, firstY, itemWidth, this.cardHeight, enabledColors, 16773119);
		for (int i = 1; i < 4; i++) {
			// Items 2 to 4 are greyed in practice mode, and the left command is withheld when one
			// of them is highlighted.
			this.drawMenuItem(this.strings[41 + i], i + 1, this.gameWidth / 2, firstY + i * itemSpacing, itemWidth, this.cardHeight, this.game.competeMode ? enabledColors : disabledColors, this.game.competeMode ? 16773119 : 5464418);
		}
		if (this.bankOption != 0 && !this.game.competeMode) {
			this.setCommands(null, "Menu");
		} else {
			this.setCommands("Select", "Menu");
		}
		// The ad is fetched or loaded once and kept until the bank is left.
		if (this.game.bankAdAvailable) {
			if (this.adImage == null) {
				this.adImage = Blackjack.fetchAd("BankAd");
			}
		} else {
			if (this.adImage == null) {
				try {
					this.adImage = Image.createImage("/defaultAd.png");
				} catch (Exception ex) {}
			}
		}
		final int minAdHeight = 75 * adHeight / 100;
		if (this.adImage != null) {
			// The ad box height is the image height plus 5, held between 75% of the area and the
			// whole area: in a 60-pixel area a 30-pixel image gets 45.
			final int adBoxHeight = Math.min(Math.max(minAdHeight, this.adImage.getHeight() + 5), adHeight);
			this.backGraphics.setClip((this.gameWidth - adWidth) / 2, adTop, adWidth, adBoxHeight);
			this.backGraphics.drawImage(this.adImage, this.gameWidth / 2, adTop + adBoxHeight / 2, 3);
			this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
		}
		this.drawCursor(cursorX, cursorY);
		this.drawLabels(buttonColors);
		if (countVisit) {
			this.game.bannerAdViews += 1L;
			this.game.bankVisitsTotal += 1L;
		}
		this.painting = false;
		this.screenState = 9;
		this.repaintPending = true;
	}

	/**
	 * Draws a centred message box for busy, notice and question screens and sets screenState to
	 * state. A null text keeps headerText, and animate adds a dot. The commands follow the state:
	 * Yes and No for 23 and 24, OK for 14, 25 and 26, otherwise only Cancel.
	 */
	public final void showScreen(final int state, final String text, final boolean animate) {
		this.waitForPaint(true);
		this.messageFlag = animate;
		this.nextPresses = 0;
		this.confirmed = false;
		if (!this.messageFlag) {
			this.statusSuffix = "";
		} else if (this.statusSuffix.length() < 7) {
			this.statusSuffix = this.statusSuffix + ".";
		} else {
			this.statusSuffix = ".";
		}
		if (text != null) {
			this.headerText = text;
		}
		final int boxHeight = Math.min(this.gameHeight * 80 / 100, 9 * this.cardHeight);
		final int boxWidth = this.gameWidth * 85 / 100;
		int textY = (this.gameHeight - boxHeight) / 2 + this.cardHeight;
		int textHeight = boxHeight - this.cardHeight;
		// On areas under 176 high, the long notices of states 14 and 23 get the box's full height
		// for text.
		if ((state == 14 || state == 23) && this.gameHeight < 176) {
			textY = (this.gameHeight - boxHeight) / 2 + 2;
			textHeight = boxHeight - 4;
		}
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(this.gameWidth / 2, this.gameHeight / 2, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawPrompt(null, this.headerText.toUpperCase() + this.statusSuffix, (this.gameWidth - boxWidth) / 2 + 2, textY, boxWidth - 4, textHeight, 1, 0, 1);
		if (state != 23 && state != 24) {
			if (state != 14 && state != 26 && state != 25) {
				this.setCommands(null, "Cancel");
			} else {
				this.setCommands("OK", null);
			}
		} else {
			this.setCommands("Yes", "No");
		}
		this.drawLabels(buttonColors);
		this.retryCount = 0;
		this.painting = false;
		this.screenState = state;
		this.repaintPending = true;
	}

	/**
	 * Shows the online and local balances in fields sized to the longer figure: one glyph plus one
	 * pixel per character, plus one more glyph.
	 */
	public final void showBalances() {
		this.waitForPaint(true);
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2 + 7 + Math.max(0, (this.gameHeight - 128) / 33);
		final int boxWidth = this.gameWidth >= 128 ? this.gameWidth * 85 / 100 : this.gameWidth * 90 / 100;
		final int boxHeight = this.gameHeight * 75 / 100;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawHeader(this.strings[42]);
		this.drawSmallText(this.strings[45], centerX, centerY - 5 * this.cardHeight / 2, 1, 17);
		this.drawSmallText(this.strings[46], centerX, centerY + this.cardHeight / 2, 1, 17);
		final String online = ServerRequest.formatMoney(this.game.accountBalance, false);
		final String local = ServerRequest.formatMoney(this.game.localBalance, false);
		final int fieldWidth = Math.max(online.length() + (online.length() + 1) * this.cardWidth, local.length() + (local.length() + 1) * this.cardWidth);
		this.backGraphics.setColor(16766031);
		this.backGraphics.fillRect(centerX - fieldWidth / 2, centerY - 3 * this.cardHeight / 2, fieldWidth, this.cardHeight);
		this.backGraphics.fillRect(centerX - fieldWidth / 2, centerY + 3 * this.cardHeight / 2, fieldWidth, this.cardHeight);
		this.drawSmallText(online, centerX, centerY - 3 * this.cardHeight / 2, 1, 17);
		this.drawSmallText(local, centerX, centerY + 3 * this.cardHeight / 2, 1, 17);
		this.setCommands(null, "Back");
		this.drawLabels(buttonColors);
		this.summaryShown = true;
		this.painting = false;
		this.screenState = 16;
		this.repaintPending = true;
	}

	/**
	 * Amount entry for a withdrawal: the typed digits appear as $digits_ in a white box, with the
	 * online balance below; handleKey redraws it on each key.
	 */
	public final void showWithdrawScreen() {
		this.waitForPaint(true);
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2 + 7 + Math.max(0, (this.gameHeight - 128) / 33);
		final int boxWidth = this.gameWidth >= 128 ? this.gameWidth * 85 / 100 : this.gameWidth * 90 / 100;
		final int boxHeight = this.gameHeight * 75 / 100;
		final int inset = this.gameWidth >= 144 ? this.cardHeight : this.cardHeight / 2;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawButtonBox(centerX, centerY - this.cardHeight - inset + 1, boxWidth * 90 / 100, this.cardHeight + 2, 0, 16777215, 0);
		this.drawHeader(this.strings[43]);
		this.drawSmallText(this.strings[47], centerX, centerY - 5 * this.cardHeight / 2 - inset, 1, 17);
		this.drawSmallText(this.strings[67], centerX, centerY - this.cardHeight / 2, 1, 17);
		this.drawSmallText(this.strings[48], centerX, centerY + 3 * this.cardHeight / 2 + inset, 1, 17);
		final String balance = ServerRequest.formatMoney(this.game.accountBalance, false);
		final int fieldWidth = balance.length() + (balance.length() + 1) * this.cardWidth;
		this.backGraphics.setColor(16766031);
		this.backGraphics.fillRect(centerX - fieldWidth / 2, centerY + this.cardHeight / 2, fieldWidth, this.cardHeight);
		this.drawSmallText(balance, centerX, centerY + this.cardHeight / 2, 1, 17);
		this.drawSmallText("$" + this.amountText + "_", centerX, centerY - 3 * this.cardHeight / 2 - inset + 1, 1, 17);
		this.setCommands("OK", "Back");
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 17;
		this.repaintPending = true;
	}

	/**
	 * Same layout as the withdraw screen, but it shows the local balance and sets state 18.
	 */
	private final void showDepositScreen() {
		this.waitForPaint(true);
		final int centerX = this.gameWidth / 2;
		final int centerY = this.gameHeight / 2 + 7 + Math.max(0, (this.gameHeight - 128) / 33);
		final int boxWidth = this.gameWidth >= 128 ? this.gameWidth * 85 / 100 : this.gameWidth * 90 / 100;
		final int boxHeight = this.gameHeight * 75 / 100;
		final int inset = this.gameWidth >= 144 ? this.cardHeight : this.cardHeight / 2;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawButtonBox(centerX, centerY - this.cardHeight - inset + 1, boxWidth * 90 / 100, this.cardHeight + 2, 0, 16777215, 0);
		this.drawHeader(this.strings[44]);
		this.drawSmallText(this.strings[47], centerX, centerY - 5 * this.cardHeight / 2 - inset, 1, 17);
		this.drawSmallText(this.strings[68], centerX, centerY - this.cardHeight / 2, 1, 17);
		this.drawSmallText(this.strings[48], centerX, centerY + 3 * this.cardHeight / 2 + inset, 1, 17);
		final String balance = ServerRequest.formatMoney(this.game.localBalance, false);
		final int fieldWidth = balance.length() + (balance.length() + 1) * this.cardWidth;
		this.backGraphics.setColor(16766031);
		this.backGraphics.fillRect(centerX - fieldWidth / 2, centerY + this.cardHeight / 2, fieldWidth, this.cardHeight);
		this.drawSmallText(balance, centerX, centerY + this.cardHeight / 2, 1, 17);
		this.drawSmallText("$" + this.amountText + "_", centerX, centerY - 3 * this.cardHeight / 2 - inset + 1, 1, 17);
		this.setCommands("OK", "Back");
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 18;
		this.repaintPending = true;
	}

	// Computes the table layout: status panel, card rows, ad space and button rows.
	private final void computeLayout() {
		// tipY stays 0 unless an ad space is found below.
		this.tipY = 0;
		this.cardBackWidth = this.cardBackImage.getWidth();
		this.cardBackHeight = this.cardBackImage.getHeight();
		this.panelHeight = Math.max(this.iconImage.getHeight() + 7, 9 + 2 * (this.cardHeight - 6));
		this.buttonRowHeight = 2 * (this.gameHeight >= 160 ? this.cardHeight + 4 : this.cardHeight);
		// Space for the card rows is the area less both corner margins, the panel, the buttons and
		// 8 pixels, or 6 pixels more with own soft keys. Example: height 320, corners 8, panel 30
		// and buttons 32 leave 234, or rows of 78.
		int freeHeight = this.gameHeight - 2 * this.cornerTopLeft.getHeight() - this.panelHeight - this.buttonRowHeight - 8;
		if (this.ownSoftKeys) {
			freeHeight -= 6;
		}
		this.rowHeight = freeHeight / 3;
		this.row3Height = 3 * this.rowHeight;
		int adSpace = this.rowHeight;
		// When rows are too short for a card, they are made just tall enough and the third row is
		// dropped (advanceDeal false, so no split). What is left becomes ad space if it is at
		// least 13 pixels; otherwise the whole space is split into two rows.
		if (this.rowHeight < this.cardBackHeight + 2) {
			this.rowHeight = this.cardBackHeight + 2;
			this.advanceDeal = false;
			if ((adSpace = freeHeight - this.rowHeight * 2) < 13) {
				adSpace = 0;
				this.rowHeight = freeHeight / 2;
			}
			this.row3Height = 2 * this.rowHeight;
		} else if (this.rowHeight > this.cardBackHeight * 150 / 100) {
			this.rowHeight = this.cardBackHeight * 133 / 100;
			this.row3Height = 3 * this.rowHeight;
		}
		this.panelWidth = this.gameWidth * 85 / 100;
		this.panelLeft = (this.gameWidth - this.panelWidth) / 2;
		this.columnWidth = (this.panelHeight - 2 * (this.cardHeight - 6)) / 3;
		int totalHeight = this.panelHeight + 4 + this.row3Height + 4 + this.buttonRowHeight;
		// A changed ad size is stored in the game object, and music is stopped.
		if (this.game.gameAdHeight != adSpace || this.game.gameAdWidth != this.panelWidth) {
			this.game.gameAdHeight = adSpace;
			this.game.gameAdWidth = this.panelWidth;
			this.game.stopMusic();
		}
		if (adSpace > 0 && !this.advanceDeal) {
			totalHeight += adSpace + 4;
		}
		int top = (this.gameHeight - totalHeight) / 2;
		if (this.ownSoftKeys) {
			top -= 4;
		}
		this.panelTop = Math.max(top, this.cornerTopLeft.getHeight() + 1);
		this.rowsTop = this.panelTop + this.panelHeight + 4;
		// With three rows, the ad shares the third row, where hand 2 is drawn, which is why redraw
		// leaves the ad out once the hands are split.
		if (adSpace > 0 && !this.advanceDeal) {
			this.tipY = this.rowsTop + this.row3Height;
			this.bottomY = this.tipY + adSpace + 2;
		} else if (adSpace > 0 && this.advanceDeal) {
			this.tipY = this.rowsTop + 2 * this.rowHeight;
		} else {
			this.tipY = this.rowsTop + this.row3Height;
		}
		this.bottomY = this.tipY + adSpace + 2;
	}

	/**
	 * Computes the layout, then computes it once more when the stored ad height exceeds one and a
	 * half rows.
	 */
	private final void updateLayout() {
		this.computeLayout();
		if (this.game.gameAdHeight > this.rowHeight * 3 / 2) {
			this.computeLayout();
		}
	}

	/**
	 * Centres the balance of the active mode in its panel box, then the bet in its own box. A head
	 * message of type 0 or 2 with its pop-up flag set also gets a pop-up; type 1 adds nothing
	 * here.
	 */
	private final void drawStatusBar() {
		final String balance = ServerRequest.formatMoney(this.game.competeMode ? this.game.localBalance : this.game.bankBalance, this.gameWidth < 144);
		final String bet = ServerRequest.formatMoney(this.game.betAmount, false);
		this.backGraphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.backGraphics.setClip(this.balanceX + (this.balanceWidth - this.font.stringWidth(balance)) / 2, this.balanceY + (this.balanceHeight - this.font.height) / 2, this.font.stringWidth(balance), this.font.height);
		this.font.drawString(this.backGraphics, balance, this.balanceX + (this.balanceWidth - this.font.stringWidth(balance)) / 2, this.balanceY + (this.balanceHeight - this.font.height) / 2);
		this.font.drawString(this.backGraphics, bet, this.payoutX + (this.payoutWidth - this.font.stringWidth(bet)) / 2, this.payoutY + (this.payoutHeight - this.font.height) / 2);
		this.backGraphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		if (this.messageTypes[0] == 2 && this.messageFlags[0]) {
			this.backGraphics.drawImage(this.popUpImage, (this.canvas.getWidth() - this.popUpImage.getWidth()) / 2, (this.canvas.getHeight() - this.popUpImage.getHeight()) / 2 - 10, 20);
			// The pop-up text wraps in 117 pixels, starting 8 pixels in from the image's left
			// edge.
			this.drawWrappedText(this.messages[0], 0, (this.canvas.getWidth() - this.popUpImage.getWidth()) / 2 + 8, (this.canvas.getHeight() - this.popUpImage.getHeight()) / 2 + 10, 117, this.panelHeight, this.gameWidth >= 176 ? 1 : 0, this.columnWidth - 7, 20);
			return;
		}
		if (this.messageTypes[0] == 0 && this.messageFlags[0]) {
			this.backGraphics.drawImage(this.popUpImage, (this.canvas.getWidth() - this.popUpImage.getWidth()) / 2, (this.canvas.getHeight() - this.popUpImage.getHeight()) / 2 - 10, 20);
			this.drawWrappedText(this.messages[0], 0, (this.canvas.getWidth() - this.popUpImage.getWidth()) / 2 + 8, (this.canvas.getHeight() - this.popUpImage.getHeight()) / 2 + 10, 117, this.panelHeight, this.gameWidth >= 176 ? 1 : 0, this.columnWidth - 7, 20);
		}
	}

	/**
	 * Draws one card near x, y, with the rank glyph a quarter of the way down the card and the
	 * suit three quarters of the way down.
	 */
	private final void drawCard(final int hand, final int index, final int x, final int y, final boolean faceDown) {
		final int rank = this.game.server.cardRank(hand, index);
		final int suit = this.game.server.cardSuit(hand, index);
		final int rankY = y + 2 + (this.cardBackHeight - 4) / 4 - this.rankHeight / 2;
		final int suitY = y + 2 + (this.cardBackHeight - 4) * 3 / 4 - this.suitHeight / 2;
		// Between rounds, the dealer's cards stop animating.
		if (!this.inRound && !this.dealerPlaying && hand == 0) {
			this.game.server.cardAnimating[hand][index] = false;
		}
		if (faceDown) {
			this.backGraphics.drawImage(this.cardBackImage, x + 2, y + 2, 20);
			return;
		}
		if (this.game.server.cardAnimating[hand][index]) {
			// Deal animation: hand with card first, then the card edge
			this.flashCount++;
			// flashCount 1 and 2 draw the hand holding a card, and 3 and 4 the card's edge. At 4
			// the count resets and the card is marked as dealt.
			if (this.flashCount <= 2) {
				this.backGraphics.drawImage(this.handImage, x + 10, y + 2 - this.handImage.getHeight() + 27, 20);
				this.backGraphics.drawImage(this.cardBackImage, x + 2, y + 11, 20);
				this.backGraphics.drawImage(this.thumbImage, x + 10, y - 1, 20);
			} else {
				this.backGraphics.drawImage(this.cardSideImage, x + 1 + (this.cardBgImage.getWidth() - this.cardSideImage.getWidth()) / 2,
						y + 1 + (this.cardBgImage.getHeight() - this.cardSideImage.getHeight()) / 2, 20);
			}
			if (this.flashCount >= 4) {
				this.flashCount = 0;
				this.game.server.cardAnimating[hand][index] = false;
				return;
			}
		} else {
			// The rank index picks one of 13 glyphs in the red or black strip, and the suit one of
			// 4.
			this.backGraphics.drawImage(this.cardBgImage, x + 1, y + 1, 20);
			this.backGraphics.setClip(x + (this.cardBackWidth - this.rankWidth) / 2, rankY, this.rankWidth, this.rankHeight);
			this.backGraphics.drawImage(this.game.server.isRedCard(hand, index) ? this.redImage : this.blackCardImage, x + (this.cardBackWidth - this.rankWidth) / 2 - rank * this.rankWidth, rankY, 20);
			this.backGraphics.setClip(x + (this.cardBackWidth - this.suitWidth) / 2, suitY - 2, this.suitWidth, this.suitHeight);
			this.backGraphics.drawImage(this.suitsImage, x + (this.cardBackWidth - this.suitWidth) / 2 - suit * this.suitWidth, suitY - 2, 20);
			this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Lays out each hand as overlapping cards 2/3 of a card width apart, centred on the canvas.
	 * Cards 45 wide step 30, so three span 90 and start at 75 on a 240-wide canvas. The dealer row
	 * is drawn 30 pixels above its computed row and hand 1 20 pixels below its own.
	 */
	private final void drawHands() {
		final int dealerY = this.rowsTop + (this.rowHeight - this.cardBackHeight) / 2 - 20;
		for (int i = 0; i < this.game.server.handSizes[0]; i++) {
			// The dealer's second card is face down during the player's turn and during the
			// double-down pause.
			this.drawCard(0, i, (this.canvas.getWidth() - this.cardBackWidth * 2 / 3 * this.game.server.handSizes[0]) / 2 + this.cardBackWidth * 2 / 3 * i, dealerY - 10,
					i == 1 && (!this.dealerPlaying && this.inRound || this.doubleDownPause));
		}
		final int hand1Y = this.rowsTop + this.rowHeight + (this.rowHeight - this.cardBackHeight) / 2;
		for (int i = 0; i < this.game.server.handSizes[1]; i++) {
			this.drawCard(1, i, (this.canvas.getWidth() - this.cardBackWidth * 2 / 3 * this.game.server.handSizes[1]) / 2 + this.cardBackWidth * 2 / 3 * i, hand1Y + 20, false);
		}
		// Hand 2 is drawn only after a split.
		if (!this.splitHands) {
			return;
		}
		final int hand2Y = this.rowsTop + 2 * this.rowHeight + (this.rowHeight - this.cardBackHeight) / 2;
		for (int i = 0; i < this.game.server.handSizes[2]; i++) {
			this.drawCard(2, i, (this.canvas.getWidth() - this.cardBackWidth * 2 / 3 * this.game.server.handSizes[2]) / 2 + this.cardBackWidth * 2 / 3 * i, hand2Y, false);
		}
	}

	/**
	 * Draws the table buttons into the bottom of the buffer with their number keys. It uses the
	 * greyed images bigButtons[1] or smallButtons[1] where an action is not available.
	 */
	private final void drawButtons() {
		final int width = this.panelWidth;
		final int left = (this.gameWidth - width) / 2;
		final int halfRow = (this.buttonRowHeight - 2) / 2;
		final int rowY = this.bottomY + this.buttonRowHeight / 4;
		// Between rounds: deal sits at bottom left, greyed while locked or while the bet exceeds
		// the local balance in compete mode. Bet sits at bottom right, greyed while locked or
		// while the compete local balance is under the smallest bet.
		if (!this.inRound) {
			if (this.game.localBalance < this.game.betAmount && this.game.competeMode || this.actionLocked) {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.bigButtons[0].getHeight(), this.canvas.getWidth(), this.bigButtons[0].getHeight());
				this.backGraphics.drawImage(this.bigButtons[1], 0, this.canvas.getHeight() - this.bigButtons[0].getHeight(), 20);
				this.backGraphics.drawImage(this.actionButtons[0], (this.bigButtons[0].getWidth() - this.actionButtons[1].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.actionButtons[0].getHeight()) / 2, 20);
				this.font.drawString(this.backGraphics, "7", 3, this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.font.height) / 2 + 2);
			} else {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.bigButtons[0].getHeight(), this.canvas.getWidth(), this.bigButtons[0].getHeight());
				this.backGraphics.drawImage(this.bigButtons[0], 0, this.canvas.getHeight() - this.bigButtons[0].getHeight(), 20);
				this.backGraphics.drawImage(this.actionButtons[0], (this.bigButtons[0].getWidth() - this.actionButtons[1].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.actionButtons[0].getHeight()) / 2, 20);
				this.font.drawString(this.backGraphics, "7", 3, this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.font.height) / 2 + 2);
			}
			if (!this.actionLocked && (this.game.localBalance >= this.betChoices[0] || !this.game.competeMode)) {
				this.backGraphics.setClip(this.canvas.getWidth() - this.bigButtons[0].getWidth(), this.canvas.getHeight() - this.bigButtons[0].getHeight(),
						this.canvas.getWidth(), this.bigButtons[0].getHeight());
				this.backGraphics.drawImage(this.bigButtons[0], this.canvas.getWidth() - this.bigButtons[0].getWidth(), this.canvas.getHeight() - this.bigButtons[0].getHeight(), 20);
				this.backGraphics.drawImage(this.actionButtons[5],
						this.canvas.getWidth() - this.bigButtons[0].getWidth() + (this.bigButtons[0].getWidth() - this.actionButtons[5].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.actionButtons[0].getHeight()) / 2, 20);
				this.font.drawString(this.backGraphics, "9", 3 + this.canvas.getWidth() - this.bigButtons[0].getWidth(),
						this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.font.height) / 2 + 2);
			} else {
				this.backGraphics.setClip(this.canvas.getWidth() - this.bigButtons[0].getWidth(), this.canvas.getHeight() - this.bigButtons[0].getHeight(),
						this.canvas.getWidth(), this.bigButtons[0].getHeight());
				this.backGraphics.drawImage(this.bigButtons[1], this.canvas.getWidth() - this.bigButtons[0].getWidth(), this.canvas.getHeight() - this.bigButtons[0].getHeight(), 20);
				this.backGraphics.drawImage(this.actionButtons[5],
						this.canvas.getWidth() - this.bigButtons[0].getWidth() + (this.bigButtons[0].getWidth() - this.actionButtons[5].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.actionButtons[0].getHeight()) / 2, 20);
				this.font.drawString(this.backGraphics, "9", 3 + this.canvas.getWidth() - this.bigButtons[0].getWidth(),
						this.canvas.getHeight() - this.bigButtons[0].getHeight() + (this.bigButtons[0].getHeight() - this.font.height) / 2 + 2);
			}
			this.backGraphics.setClip(0, this.canvas.getHeight() - this.bigButtons[0].getHeight(), this.canvas.getWidth(), this.bigButtons[0].getHeight());
			if (this.cursorRow == 7) {
				this.drawCursor(this.bigButtons[0].getWidth() - 20, this.canvas.getHeight() - this.bigButtons[0].getHeight());
			}
			if (this.cursorRow == 9) {
				this.drawCursor(this.canvas.getWidth() - 20, this.canvas.getHeight() - this.bigButtons[0].getHeight());
				return;
			}
		} else {
			// In a round, stand, hit and split form a row of three small buttons with equal gaps,
			// and double down is centred below. Each gap is (width - 3 * button) / 4, so on a
			// 240-wide canvas 64-pixel buttons sit at 12, 88 and 164.
			int spacing = 0;
			int standWidth = Math.max((this.strings[71].length() + 3) * this.cardWidth + this.strings[71].length(), width * 35 / 100);
			int hitWidth = Math.max((this.strings[72].length() + 3) * this.cardWidth + this.strings[72].length(), width * 25 / 100);
			int splitWidth = Math.max((this.strings[73].length() + 3) * this.cardWidth + this.strings[73].length(), width * 35 / 100);
			final int doubleWidth = Math.max((this.strings[74].length() + 3) * this.cardWidth + this.strings[74].length(), width * 35 / 100);
			int cursorX = 0;
			final int cursorY = rowY;
			// The label widths here only position the cursor. Without the split row the two-button
			// spacing is used. If the three labels do not fit, the short stand and split labels
			// replace the long ones in strings for all later draws.
			if (!this.advanceDeal) {
				spacing = (width - standWidth - hitWidth) / 3;
			} else if (standWidth + hitWidth + splitWidth > width) {
				// Not enough room: use the short labels
				this.strings[71] = this.strings[75];
				this.strings[73] = this.strings[80];
				standWidth = Math.max((this.strings[71].length() + 3) * this.cardWidth + this.strings[71].length(), width * 35 / 100);
				hitWidth = Math.max((this.strings[72].length() + 3) * this.cardWidth + this.strings[72].length(), width * 25 / 100);
				splitWidth = Math.max((this.strings[73].length() + 3) * this.cardWidth + this.strings[73].length(), width * 35 / 100);
			}
			final int standX = spacing != 0 ? left + spacing + standWidth / 2 : left + standWidth / 2;
			if (!this.actionLocked) {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, this.canvas.getWidth(),
						this.smallButtons[0].getHeight() * 2 + 8);
				this.backGraphics.drawImage(this.smallButtons[0], (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, 20);
				this.backGraphics.drawImage(this.actionButtons[1],
						7 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 + (this.smallButtons[0].getWidth() - this.actionButtons[1].getWidth()) / 2,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.actionButtons[1].getHeight()) / 2
								- this.buttonMargin, 20);
				this.font.drawString(this.backGraphics, "1", (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 + 3,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
			} else {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, this.canvas.getWidth(),
						this.smallButtons[0].getHeight() * 2 + 8);
				this.backGraphics.drawImage(this.smallButtons[1], (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, 20);
				this.backGraphics.drawImage(this.actionButtons[1],
						7 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 + (this.smallButtons[0].getWidth() - this.actionButtons[1].getWidth()) / 2,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.actionButtons[1].getHeight()) / 2
								- this.buttonMargin, 20);
				this.font.drawString(this.backGraphics, "1", (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 + 3,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
			}
			if (this.cursorRow == 0) {
				cursorX = standX + standWidth / 2 - (this.gameWidth >= 176 ? 20 : 12);
			}
			final int hitX = spacing != 0 ? left + 2 * spacing + standWidth + hitWidth / 2 : left + this.panelWidth / 2;
			// Hit is greyed while locked or while the active hand is at 21 or more.
			if (this.actionLocked || (this.playingHand2 || this.game.server.handValue(1) >= 21) && (!this.playingHand2 || this.game.server.handValue(2) >= 21)) {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, this.canvas.getWidth(),
						this.smallButtons[0].getHeight() * 2 + 8);
				this.backGraphics.drawImage(this.smallButtons[1], this.smallButtons[0].getWidth() + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 2,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, 20);
				this.backGraphics.drawImage(this.actionButtons[2],
						7 + this.smallButtons[0].getWidth() + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 2
								+ (this.smallButtons[0].getWidth() - this.actionButtons[2].getWidth()) / 2,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.actionButtons[2].getHeight()) / 2
								- this.buttonMargin, 20);
				this.font.drawString(this.backGraphics, "2", this.smallButtons[0].getWidth() + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 2 + 3,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
			} else {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, this.canvas.getWidth(),
						this.smallButtons[0].getHeight() * 2 + 8);
				this.backGraphics.drawImage(this.smallButtons[0], this.smallButtons[0].getWidth() + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 2,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, 20);
				this.backGraphics.drawImage(this.actionButtons[2],
						7 + this.smallButtons[0].getWidth() + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 2
								+ (this.smallButtons[0].getWidth() - this.actionButtons[2].getWidth()) / 2,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.actionButtons[1].getHeight()) / 2
								- this.buttonMargin, 20);
				this.font.drawString(this.backGraphics, "2", this.smallButtons[0].getWidth() + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 2 + 3,
						this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
			}
			if (this.cursorRow == 1) {
				cursorX = hitX + hitWidth / 2 - (this.gameWidth >= 176 ? 6 : 2);
			}
			if (this.advanceDeal) {
				boolean canSplit = false;
				final int splitX = left + this.panelWidth - splitWidth / 2;
				// Split shows as available under the same conditions playerAction checks, other
				// than advanceDeal, which the enclosing test covers.
				if (!this.splitHands && this.game.server.handSizes[1] == 2) {
					if (this.game.server.cardRank(1, 0) == this.game.server.cardRank(1, 1) && (!this.game.competeMode || this.game.localBalance >= this.game.betAmount)) {
						canSplit = true;
					}
				}
				if (canSplit && !this.actionLocked) {
					this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, this.canvas.getWidth(),
							this.smallButtons[0].getHeight() * 2 + 8);
					this.backGraphics.drawImage(this.smallButtons[0], this.smallButtons[0].getWidth() * 2 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 3,
							this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, 20);
					this.backGraphics.drawImage(this.actionButtons[3],
							7 + this.smallButtons[0].getWidth() * 2 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 3
									+ (this.smallButtons[0].getWidth() - this.actionButtons[3].getWidth()) / 2,
							this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8
									+ (this.smallButtons[0].getHeight() - this.actionButtons[1].getHeight()) / 2 - this.buttonMargin, 20);
					this.font.drawString(this.backGraphics, "3", this.smallButtons[0].getWidth() * 2 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 3 + 3,
							this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
				} else {
					this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, this.canvas.getWidth(),
							this.smallButtons[0].getHeight() * 2 + 8);
					this.backGraphics.drawImage(this.smallButtons[1], this.smallButtons[0].getWidth() * 2 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 3,
							this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 - this.buttonMargin, 20);
					this.backGraphics.drawImage(this.actionButtons[3],
							7 + this.smallButtons[0].getWidth() * 2 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 3
									+ (this.smallButtons[0].getWidth() - this.actionButtons[3].getWidth()) / 2,
							this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8
									+ (this.smallButtons[0].getHeight() - this.actionButtons[2].getHeight()) / 2 - this.buttonMargin, 20);
					this.font.drawString(this.backGraphics, "3", this.smallButtons[0].getWidth() * 2 + (this.canvas.getWidth() - this.smallButtons[0].getWidth() * 3) / 4 * 3 + 3,
							this.canvas.getHeight() - this.smallButtons[0].getHeight() * 2 - 8 + (this.smallButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
				}
				if (this.cursorRow == 2) {
					cursorX = splitX + splitWidth / 2 - (this.gameWidth >= 176 ? 8 : 2);
				}
			}
			final int doubleRowY = rowY + (halfRow + 2);
			final int doubleX = left + this.panelWidth / 2;
			// Double down shows as available under the same conditions playerAction checks.
			if (!this.actionLocked && (!this.game.competeMode || this.game.localBalance >= this.game.betAmount)
					&& ((!this.playingHand2 && this.game.server.handSizes[1] == 2 && this.game.server.handValue(1) != 21)
							|| (this.playingHand2 && this.game.server.handSizes[2] == 2 && this.game.server.handValue(2) != 21))) {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() - 4 - this.buttonMargin, this.canvas.getWidth(),
						this.smallButtons[0].getHeight() + 4);
				this.backGraphics.drawImage(this.bigButtons[0], (this.canvas.getWidth() - this.bigButtons[0].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() - 4 - this.buttonMargin, 20);
				this.backGraphics.drawImage(this.actionButtons[4],
						7 + (this.canvas.getWidth() - this.bigButtons[0].getWidth()) / 2 + (this.bigButtons[0].getWidth() - this.actionButtons[4].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() - 4 + (this.bigButtons[0].getHeight() - this.actionButtons[4].getHeight()) / 2 - this.buttonMargin,
						20);
				this.font.drawString(this.backGraphics, "4", (this.canvas.getWidth() - this.bigButtons[0].getWidth()) / 2 + 3,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() - 4 + (this.bigButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
			} else {
				this.backGraphics.setClip(0, this.canvas.getHeight() - this.smallButtons[0].getHeight() - 4 - this.buttonMargin, this.canvas.getWidth(),
						this.smallButtons[0].getHeight() + 4);
				this.backGraphics.drawImage(this.bigButtons[1], (this.canvas.getWidth() - this.bigButtons[0].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() - 4 - this.buttonMargin, 20);
				this.backGraphics.drawImage(this.actionButtons[4],
						7 + (this.canvas.getWidth() - this.bigButtons[0].getWidth()) / 2 + (this.bigButtons[0].getWidth() - this.actionButtons[4].getWidth()) / 2,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() - 4 + (this.bigButtons[0].getHeight() - this.actionButtons[4].getHeight()) / 2 - this.buttonMargin,
						20);
				this.font.drawString(this.backGraphics, "4", (this.canvas.getWidth() - this.bigButtons[0].getWidth()) / 2 + 3,
						this.canvas.getHeight() - this.bigButtons[0].getHeight() - 4 + (this.bigButtons[0].getHeight() - this.font.height) / 2 + 2 - this.buttonMargin);
			}
			if (this.cursorRow == 3) {
				cursorX = doubleX + doubleWidth / 2 - (this.gameWidth >= 176 ? 15 : 12);
			}
			this.backGraphics.setClip(0, this.canvas.getHeight() - this.bigButtons[0].getHeight() * 3, this.canvas.getWidth(), this.bigButtons[0].getHeight() * 3);
			this.drawCursor(cursorX, this.cursorRow != 3 ? cursorY : doubleRowY);
		}
	}

	/**
	 * Draws the table ad at tipY when there is ad space. The ad is fetched once, and the frame
	 * that fetches it does not draw it. Sizing follows the bank ad, between 75% and all of the
	 * space.
	 */
	private final void drawGameAd() {
		if (this.tipY != 0) {
			final int adHeight = (int) this.game.gameAdHeight;
			if (this.game.gameAdAvailable) {
				if (this.gameAdImage == null) {
					this.gameAdImage = Blackjack.fetchAd("GameAd");
					return;
				}
			} else {
				if (this.gameAdImage == null) {
					try {
						this.gameAdImage = Image.createImage("/defaultAd.png");
					} catch (Exception ex) {}
				}
			}
			final int minAdHeight = 75 * adHeight / 100;
			if (this.gameAdImage != null) {
				final int adBoxHeight = Math.min(Math.max(minAdHeight, this.gameAdImage.getHeight() + 4), adHeight);
				final int adWidth = (int) this.game.gameAdWidth;
				this.backGraphics.setClip((this.gameWidth - adWidth) / 2, this.tipY, adWidth, adBoxHeight);
				this.backGraphics.drawImage(this.gameAdImage, this.gameWidth / 2, this.tipY + adBoxHeight / 2, 3);
				this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
			}
		}
	}

	/**
	 * Draws the whole table screen: the background, the hands, the panel image over their top, the
	 * status and any pop-up, the buttons and the ad. Every call sets screenState to 20.
	 */
	private final void redraw() {
		this.waitForPaint(true);
		this.backGraphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.backGraphics.drawImage(this.playBgImage, 0, 0, 20);
		this.drawHands();
		this.backGraphics.drawImage(this.panelImage, 0, 0, 20);
		this.drawStatusBar();
		this.drawButtons();
		if (this.game.gameAdHeight > 0L && !this.splitHands) {
			this.drawGameAd();
		}
		// While locked no commands are shown. Between rounds in compete mode with a local balance
		// under the smallest bet, Practice is offered instead of Select.
		if (this.actionLocked) {
			this.setCommands(null, null);
		} else if (this.inRound && this.cursorRow < 5 || this.cursorRow == 7 && (this.game.localBalance >= this.game.betAmount || !this.game.competeMode)
				|| this.cursorRow == 9 && (this.game.localBalance >= this.betChoices[0] || !this.game.competeMode)) {
			this.setCommands("Select", "Menu");
		} else if (!this.inRound && this.game.competeMode && this.game.localBalance < this.betChoices[0]) {
			this.setCommands("Practice", "Menu");
		} else {
			this.setCommands("Select", "Menu");
		}
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 20;
		this.repaintPending = true;
	}

	/**
	 * Draws the bet image with the balance of the active mode and the three bet sizes. The cursor
	 * marks betIndex; index 2 puts it at y 96 + 42 + 2 = 140.
	 */
	private final void showBetScreen() {
		this.waitForPaint(true);
		this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
		this.backGraphics.drawImage(this.chooseBetImage, 0, 0, 20);
		this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
		final int listWidth = this.cardWidth * 9;
		final int cursorX = (this.gameWidth + listWidth) / 2 - this.cursorImage.getWidth() / 2;
		final String balance = ServerRequest.formatMoney(this.game.competeMode ? this.game.localBalance : this.game.bankBalance, false);
		this.backGraphics.setClip(this.bankX + (this.bankWidth - this.font.stringWidth(balance)) / 2, this.bankY + (this.bankHeight - this.font.height) / 2, this.font.stringWidth(balance), this.font.height);
		this.font.drawString(this.backGraphics, balance, this.bankX + (this.bankWidth - this.font.stringWidth(balance)) / 2, this.bankY + (this.bankHeight - this.font.height) / 2);
		this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
		for (int i = 0; i < this.betChoices.length; i++) {
			final String label = ServerRequest.formatMoney(this.betChoices[i], false);
			this.backGraphics.setClip(this.betListX + (this.betListWidth - this.font.stringWidth(label)) / 2, this.betListY + this.betRowHeight * i + (this.betRowHeight - this.font.height) / 2 + this.betRowGap * i,
					this.font.stringWidth(label), this.font.height);
			this.font.drawString(this.backGraphics, label, this.betListX + (this.betListWidth - this.font.stringWidth(label)) / 2, this.betListY + this.betRowHeight * i + (this.betRowHeight - this.font.height) / 2 + this.betRowGap * i);
		}
		this.backGraphics.setClip(0, 0, this.gameWidth, this.gameHeight);
		this.drawCursor(cursorX + 45, this.betListY + (this.betRowHeight + this.betRowGap) * this.betIndex + 2);
		this.setCommands("Select", "Back");
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 21;
		this.repaintPending = true;
	}

	/**
	 * Asks whether to leave mid-round, in a box at most 8 glyph rows high; Yes forfeits the hand
	 * and No returns to the table.
	 */
	private void showForfeitPrompt() {
		this.waitForPaint(true);
		final int boxHeight = Math.min(this.gameHeight * 80 / 100, 8 * this.cardHeight);
		final int boxWidth = this.gameWidth * 85 / 100;
		final int textY = (this.gameHeight - boxHeight) / 2 + this.cardHeight;
		final int textHeight = boxHeight - this.cardHeight;
		this.drawGradient(4179316, 1402164);
		this.drawFrame(frameColors);
		this.drawButtonBox(this.gameWidth / 2, this.gameHeight / 2, boxWidth, boxHeight, 8211712, 16313483, 0);
		this.drawPrompt(null, this.strings[26], (this.gameWidth - boxWidth) / 2 + 2, textY, boxWidth - 4, textHeight, 1, 0, 1);
		this.setCommands("Yes", "No");
		this.drawLabels(buttonColors);
		this.painting = false;
		this.screenState = 22;
		this.repaintPending = true;
	}
}
