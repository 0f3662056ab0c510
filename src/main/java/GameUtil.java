import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: images, text, random numbers and the plain boxes, bars and labels of the UI.
 */
public final class GameUtil {
	/** Inset of a label inside its text box, left and right. */
	public static final int padding = 4;
	/** Inset of a label inside its text box, top and bottom. */
	public static final int vPadding = 2;
	private static final Random random = new Random();
	private static GameUtil instance;

	public static final GameUtil getInstance() {
		if (instance == null) {
			instance = new GameUtil();
		}
		return instance;
	}

	/** Returns the image when it is already loaded, otherwise loads it from the path. */
	public static final Image loadImageCached(final Image image, final String path)
			throws IOException {
		if (image != null) {
			return image;
		}
		return Image.createImage(path);
	}

	/**
	 * MIDP has no call that frees an image: the callers drop their references, so nothing is left
	 * to do here.
	 */
	public static final void releaseImage(final Image image) {
	}

	/** Nothing here caches frames, so there is nothing to clear. */
	public static final void clearFrameCache() {
	}

	/** A value from lo up to hi - 1, or lo when hi is not above lo. */
	public static final int randomInt(final int lo, final int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + random.nextInt(hi - lo);
	}

	/** The integer square root, exact for values below 2^52; a negative value gives 0. */
	public static final long sqrtLong(final long value) {
		return (long) Math.sqrt(value);
	}

	/** True when every character of the text is a digit. */
	public static final boolean isDigits(final String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** The pieces between the separators, empty ones included; a text without one gives itself. */
	public static final String[] splitString(final String text, final char sep) {
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(sep, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Breaks the text at each separator, then wherever the next character would pass width pixels
	 * of UiResources.fontMetrics. A line holds at least one character, the result at least one
	 * line.
	 */
	public static final String[] wrapText(final String text, final char sep, final int width) {
		final Vector lines = new Vector();
		final StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == sep) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			final int charWidth = UiResources.fontMetrics.charWidth(c);
			if (lineWidth + charWidth > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += charWidth;
		}
		lines.addElement(line.toString());
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the w x h region at (sx, sy) of the image, untransformed, its top-left at (x, y),
	 * through a clip, so a region that reaches past the image draws only the part inside it.
	 */
	public static final void drawImageAt(final Graphics g, final Image image, final int sx,
			final int sy, final int w, final int h, final int x, final int y) {
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** Like drawImageAt, with a Sprite.TRANS_* transform of the region. */
	public final void drawRegionPart(final Graphics g, final Image image, final int sx,
			final int sy, final int w, final int h, final int transform, final int x, final int y) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws frame number frame, counted row by row, of an image cut into cols x rows frames. */
	public static final void drawImageFrame(final Graphics g, final Image image, final int cols,
			final int rows, final int frame, final int x, final int y) {
		final int w = image.getWidth() / cols;
		final int h = image.getHeight() / rows;
		drawImageAt(g, image, frame % cols * w, frame / cols * h, w, h, x, y);
	}

	/**
	 * Draws the text left to right from a strip cut into glyphs equal glyphs: the digits 0 to 9,
	 * then the strip's one symbol ('/' or '+'), which stands for any character that is not a digit.
	 */
	public static final void drawNumberString(final Graphics g, final Image strip,
			final int glyphs, final String text, final int x, final int y) {
		final int w = strip.getWidth() / glyphs;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			final int glyph = c >= '0' && c <= '9' ? c - '0' : glyphs - 1;
			drawImageAt(g, strip, glyph * w, 0, w, strip.getHeight(), x + i * w, y);
		}
	}

	/** Draws the text in the outline colour one pixel around (x, y), then in the text colour. */
	public static final void drawOutlinedText(final Graphics g, final String text, final int x,
			final int y, final int outline, final int color, final int anchor) {
		g.setColor(outline);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				g.drawString(text, x + dx, y + dy, anchor);
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** Draws one character per row downwards, in the current colour. */
	public static final void drawVerticalText(final Graphics g, final String text, final int x,
			final int y) {
		for (int i = 0; i < text.length(); i++) {
			g.drawChar(text.charAt(i), x, y + i * UiResources.fontMetrics.height(),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A box filled with one colour and outlined in another; the outline colour stays set. */
	public static final void drawPanel(final Graphics g, final int x, final int y, final int w,
			final int h, final int fill, final int border) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The light slot box that black text is written on. */
	public static final void drawGreenBox(final Graphics g, final int x, final int y, final int w,
			final int h) {
		drawPanel(g, x, y, w, h, 0xA8D098, 0x2E5A2E);
	}

	/** The highlight of the selected slot, drawn over its green box. */
	public static final void drawWhiteBox(final Graphics g, final int x, final int y, final int w,
			final int h) {
		drawPanel(g, x, y, w, h, 0xFFFFFF, 0x2E5A2E);
	}

	/** A dark box: a selected slot, a tooltip or a small dialog. */
	public static final void drawDarkBox(final Graphics g, final int x, final int y, final int w,
			final int h) {
		drawPanel(g, x, y, w, h, 0x444477, 0xCFD1EE);
	}

	/**
	 * The box of a label of chars wide characters, padding and vPadding around the text; a selected
	 * one has a white outline. The caller's colour is kept for the label.
	 */
	public static final void drawTextBox(final Graphics g, final int chars, final int x,
			final int y, final boolean selected) {
		final int color = g.getColor();
		drawPanel(g, x, y, chars * UiResources.fontMetrics.charWidth('\u4f60') + 2 * padding,
				UiResources.fontMetrics.height() + 2 * vPadding, 0x444477,
				selected ? 0xFFFFFF : 0x000033);
		g.setColor(color);
	}

	/**
	 * Soft-key labels in text boxes at the bottom-left and bottom-right corners. The labels index
	 * UiResources.menuLabels and are chars characters long; -1 leaves a corner empty.
	 */
	public static final void drawButtonPair(final Graphics g, final int chars, final int left,
			final int right) {
		final int w = chars * UiResources.fontMetrics.charWidth('\u4f60') + 2 * padding;
		final int y = 320 - UiResources.fontMetrics.height() - 2 * vPadding - 3;
		final int[] labels = { left, right };
		for (int i = 0; i < 2; i++) {
			if (labels[i] != -1) {
				final int x = i == 0 ? 3 : 240 - w - 3;
				g.setColor(0xFFFFFF);
				drawTextBox(g, chars, x, y, false);
				g.drawString(UiResources.menuLabels[labels[i]], x + padding, y + vPadding,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** A filled triangle, tip at (x, y) and size long, pointing left (dir 0) or right (dir 1). */
	public static final void drawArrow(final Graphics g, final int x, final int y, final int size,
			final int dir, final int color) {
		final int d = dir == 0 ? size : -size;
		g.setColor(color);
		g.fillTriangle(x, y, x + d, y - size / 2, x + d, y + size / 2);
	}

	/** Short corner lines just outside the info panel at (10, 15)-(229, 125). */
	public static final void drawCornerMarks(final Graphics g) {
		g.setColor(0xCFD1EE);
		for (int i = 0; i < 4; i++) {
			final int x = i % 2 == 0 ? 7 : 232;
			final int y = i < 2 ? 12 : 128;
			g.drawLine(x, y, x + (i % 2 == 0 ? 6 : -6), y);
			g.drawLine(x, y, x, y + (i < 2 ? 6 : -6));
		}
	}

	/**
	 * The trough of a progress bar whose fill, w wide and 8 high, starts at (x + 7, y + 3). Its
	 * outline colour stays set for a fill drawn without a colour of its own.
	 */
	public static final void drawHeaderBar(final Graphics g, final int x, final int y,
			final int w) {
		drawPanel(g, x, y, w + 14, 14, 0x050A33, 0xCFD1EE);
	}

	/** The fill of a progress bar, w wide, in the current colour. */
	public static final void drawDrinkBar(final Graphics g, final int x, final int y, final int w) {
		g.fillRect(x, y, w, 8);
	}
}
