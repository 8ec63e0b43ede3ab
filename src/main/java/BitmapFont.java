import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional bitmap font cut from one strip image: the glyphs stand side by side in the order
 * of GLYPHS, each as wide as its entry in widths. A space, or a character the strip lacks, only
 * advances by spaceWidth.
 */
public final class BitmapFont {
	private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$.,:;'%?&()@-!\"/+*=#\u00a9";
	public final int height;
	private final int spaceWidth;
	private final int[] widths;
	private final int[] offsets;
	private final Image image;

	public BitmapFont(final int spaceWidth, final int height, final int[] widths, final Image image) {
		this.spaceWidth = spaceWidth;
		this.height = height;
		this.widths = widths;
		this.image = image;
		this.offsets = new int[widths.length];
		for (int i = 1; i < widths.length; i++) {
			this.offsets[i] = this.offsets[i - 1] + widths[i - 1];
		}
	}

	public final int stringWidth(final String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			final int glyph = GLYPHS.indexOf(s.charAt(i));
			width += glyph < 0 ? this.spaceWidth : this.widths[glyph];
		}
		return width;
	}

	/**
	 * Draws s with its top left corner at x, y. Each glyph is copied with drawRegion, so the clip
	 * that the caller set stays as it is.
	 */
	public final void drawString(final Graphics graphics, final String s, int x, final int y) {
		for (int i = 0; i < s.length(); i++) {
			final int glyph = GLYPHS.indexOf(s.charAt(i));
			if (glyph < 0) {
				x += this.spaceWidth;
				continue;
			}
			graphics.drawRegion(this.image, this.offsets[glyph], 0, this.widths[glyph], this.height, 0, x, y, 20);
			x += this.widths[glyph];
		}
	}
}
