import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the game server and its answer. The server answers plain UTF-8 text, one value a
 * line: first a status, 0 for success; then the values in order, or after another status the
 * message to show (no line when it has none).
 */
public final class ServerResponse {
	/**
	 * The server's address, the MIDlet property Blackjack-Server; the request is this followed by
	 * the action, '?' and the query.
	 */
	public static String serverUrl;
	public String errorMessage;
	private String[] values;
	private int nextValue;

	public ServerResponse() {
		this.errorMessage = "";
		this.values = new String[0];
		this.nextValue = 0;
	}

	/**
	 * Returns 0 on success, else the server's status, or -1 when no answer came.
	 */
	public final int send(final String action, final String query) {
		final byte[] body = download(serverUrl + action + "?" + encode(query, "&=%"));
		if (body == null) {
			return -1;
		}
		String text;
		try {
			text = new String(body, "UTF-8");
		} catch (final Exception ex) {
			return -1;
		}
		int count = 0;
		final String[] lines = new String[text.length() + 1];
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			lines[count++] = text.substring(start, end).trim();
			start = end + 1;
		}
		int status;
		try {
			status = Integer.parseInt(lines[0]);
		} catch (final Exception ex) {
			return -1;
		}
		this.values = new String[count - 1];
		System.arraycopy(lines, 1, this.values, 0, count - 1);
		if (status != 0 && this.values.length > 0) {
			this.errorMessage = this.values[0];
		}
		return status;
	}

	public final boolean hasString() {
		return this.nextValue < this.values.length;
	}

	public final String nextString() {
		return this.values[this.nextValue++];
	}

	public final boolean hasInt() {
		try {
			Integer.parseInt(this.values[this.nextValue]);
			return true;
		} catch (final Exception ex) {
			return false;
		}
	}

	public final int nextInt() {
		return Integer.parseInt(this.nextString());
	}

	/**
	 * Downloads an ad image and keeps it in the record store that Blackjack.fetchAd reads: "BankAd"
	 * for the bank's banner, "GameAd" for the table's.
	 */
	public static boolean loadAd(final String url, final Blackjack game, final boolean banner) {
		final byte[] image = download(url);
		if (image == null) {
			return false;
		}
		try {
			Blackjack.writeRecord(banner ? "BankAd" : "GameAd", image);
			return true;
		} catch (final Exception ex) {
			return false;
		}
	}

	/**
	 * Percent-encodes what a URL may not hold as it is, such as the '|' between the stats, but
	 * keeps the characters in keep: for a whole query the '&' and '=' that join its pairs and the
	 * '%' of values already encoded; for one value, such as a name or password, none.
	 */
	public static String encode(final String text, final String keep) {
		final StringBuffer out = new StringBuffer();
		try {
			final byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				final int b = bytes[i] & 0xFF;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0 || keep.indexOf(b) >= 0) {
					out.append((char) b);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (final Exception ex) {}
		return out.toString();
	}

	/**
	 * The body of an HTTP GET, or null when the request fails or the status is not 200.
	 */
	private static byte[] download(final String url) {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			in = connection.openInputStream();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} catch (final Exception ex) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {}
		}
	}
}
