import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: it builds the server link, the canvas and the screen, and holds the game's money,
 * counters and settings, which it keeps in the record store "Blackjack".
 */
public final class Blackjack extends MIDlet {
	public static Random random = new Random();
	private static Blackjack midlet;
	public Display display;
	public GameScreen screen;
	public ServerRequest server;
	private GameCanvasHost canvas;
	private Player music;
	private long musicEnd;
	/**
	 * Whether the device plays MIDI: MMAPI gave a player for the game's own MIDI at the start.
	 */
	public boolean soundOn;
	/**
	 * 0 sounds off, 1 on, 2 sounds without the theme music.
	 */
	public int themeMode = 1;
	/**
	 * True in COMPETE mode, which plays with localBalance; false in PRACTICE, with bankBalance.
	 */
	public boolean competeMode;
	public boolean loggedIn;
	public boolean online;
	public boolean offline;
	public String userName = "";
	public String sessionId = "";
	public long bankBalance = 2000L;
	public long localBalance;
	public long accountBalance;
	public long betAmount = 50L;
	public long lastFailure;
	public long lowBankCount;
	public long handsPlayed;
	public long handsWon;
	public long handsLost;
	public long handsPushed;
	public long blackjackCount;
	public long handCount;
	public long betCount;
	public long totalBet;
	public long totalWon;
	public long bankVisitsTotal;
	public int bannerAdId;
	public int gameAdId;
	public boolean bankAdAvailable;
	public boolean gameAdAvailable;
	public long bannerAdViews;
	public long bannerAdClicks;
	public long gameAdViews;
	public long gameAdClicks;
	public long bankAdWidth;
	public long bankAdHeight;
	public long gameAdWidth;
	public long gameAdHeight;

	public Blackjack() {
		midlet = this;
		this.musicEnd = -1L;
	}

	protected final void startApp() {
		if (this.screen != null) {
			return;
		}
		try {
			Manager.createPlayer(Blackjack.class.getResourceAsStream("/start.mid"), "audio/midi").close();
			this.soundOn = true;
		} catch (final Exception ex) {
			// No MIDI player (null or an exception) leaves the SOUNDS option off.
		}
		ServerResponse.serverUrl = this.getAppProperty("Blackjack-Server");
		this.loadState();
		this.server = new ServerRequest(this);
		this.canvas = new GameCanvasHost(this);
		this.screen = new GameScreen(this, this.canvas);
		this.server.linkScreen();
		this.canvas.setCommandListener(this.server);
		this.display = Display.getDisplay(this);
		this.display.setCurrent(this.canvas);
		this.screen.showSoundPrompt();
	}

	protected final void pauseApp() {
		this.stopMusic();
	}

	protected final void destroyApp(final boolean unconditional) {
		this.stopMusic();
		if (this.screen != null) {
			this.screen.watchdogTimer.cancel();
			this.screen.repaintTimer.cancel();
			this.saveState();
		}
	}

	public static void exit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Called first in every GameScreen tick: ends a theme whose time is up and keeps the canvas's
	 * sound flag in step with the setting.
	 */
	public final void tick() {
		if (this.music != null && this.musicEnd >= 0L && System.currentTimeMillis() > this.musicEnd) {
			this.stopMusic();
		}
		this.canvas.soundEnabled = this.themeMode != 0;
	}

	/**
	 * Plays /name.mid loops times (-1 for ever) and stops it after duration ms (-1 for never). With
	 * replace, a theme that is playing is stopped first; without it, the playing one goes on.
	 */
	public final void playTheme(final String name, final int loops, final long duration, final boolean replace) {
		if (this.themeMode == 0 || (this.music != null && !replace)) {
			return;
		}
		this.stopMusic();
		this.music = startPlayer("/" + name + ".mid", loops);
		this.musicEnd = duration < 0L ? -1L : System.currentTimeMillis() + duration;
	}

	public final void stopMusic() {
		if (this.music != null) {
			this.music.close();
			this.music = null;
		}
	}

	public static void playSound(final String name) {
		startPlayer("/" + name, 1);
	}

	private static Player startPlayer(final String resource, final int loops) {
		try {
			final Player player = Manager.createPlayer(Blackjack.class.getResourceAsStream(resource), "audio/midi");
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * The ad image that ServerResponse.loadAd kept in the record store of that name, or null.
	 */
	public static Image fetchAd(final String store) {
		try {
			final byte[] data = readRecord(store);
			return Image.createImage(data, 0, data.length);
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Each record store here holds one record: the saved game, or an ad image.
	 */
	static byte[] readRecord(final String store) throws RecordStoreException {
		final RecordStore records = RecordStore.openRecordStore(store, false);
		final byte[] data = records.getRecord(1);
		records.closeRecordStore();
		return data;
	}

	static void writeRecord(final String store, final byte[] data) throws RecordStoreException {
		final RecordStore records = RecordStore.openRecordStore(store, true);
		if (records.getNumRecords() == 0) {
			records.addRecord(data, 0, data.length);
		} else {
			records.setRecord(1, data, 0, data.length);
		}
		records.closeRecordStore();
	}

	/**
	 * Settings and game state live in one record, so saving either saves both.
	 */
	public final void saveSettings() {
		this.saveState();
	}

	public final void saveState() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.themeMode);
			out.writeBoolean(this.competeMode);
			out.writeUTF(this.userName);
			out.writeUTF(this.sessionId);
			final long[] values = this.counters();
			for (int i = 0; i < values.length; i++) {
				out.writeLong(values[i]);
			}
			out.writeInt(this.bannerAdId);
			out.writeInt(this.gameAdId);
			out.writeBoolean(this.bankAdAvailable);
			out.writeBoolean(this.gameAdAvailable);
			writeRecord("Blackjack", bytes.toByteArray());
		} catch (final Exception ex) {
			System.out.println("Cannot save the game: " + ex);
		}
	}

	private long[] counters() {
		return new long[] { this.bankBalance, this.localBalance, this.accountBalance, this.betAmount, this.lowBankCount, this.handsPlayed, this.handsWon,
				this.handsLost, this.handsPushed, this.blackjackCount, this.handCount, this.betCount, this.totalBet, this.totalWon, this.bankVisitsTotal,
				this.bannerAdViews, this.bannerAdClicks, this.gameAdViews, this.gameAdClicks };
	}

	private void loadState() {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("Blackjack")));
			this.themeMode = in.readInt();
			this.competeMode = in.readBoolean();
			this.userName = in.readUTF();
			this.sessionId = in.readUTF();
			final long[] values = new long[this.counters().length];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readLong();
			}
			this.bankBalance = values[0];
			this.localBalance = values[1];
			this.accountBalance = values[2];
			this.betAmount = values[3];
			this.lowBankCount = values[4];
			this.handsPlayed = values[5];
			this.handsWon = values[6];
			this.handsLost = values[7];
			this.handsPushed = values[8];
			this.blackjackCount = values[9];
			this.handCount = values[10];
			this.betCount = values[11];
			this.totalBet = values[12];
			this.totalWon = values[13];
			this.bankVisitsTotal = values[14];
			this.bannerAdViews = values[15];
			this.bannerAdClicks = values[16];
			this.gameAdViews = values[17];
			this.gameAdClicks = values[18];
			this.bannerAdId = in.readInt();
			this.gameAdId = in.readInt();
			this.bankAdAvailable = in.readBoolean();
			this.gameAdAvailable = in.readBoolean();
		} catch (final Exception ex) {
			// A first start has no record yet and keeps the defaults.
		}
	}
}
