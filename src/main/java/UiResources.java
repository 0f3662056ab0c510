/*
 * Shares layout constants through an interface, so implementing classes such as Screen read them
 * unqualified. FontMetrics wraps the small plain system font for width and height queries.
 */
import javax.microedition.lcdui.Font;

public interface UiResources {
	class FontMetrics {
		public Font font;

		public FontMetrics() {
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		public final int charWidth(final char c) {
			return this.font.charWidth(c);
		}

		public final int height() {
			return this.font.getHeight();
		}

		public final int stringWidth(final String s) {
			return this.font.stringWidth(s);
		}
	}

	/**
	 * A single instance shared by every implementor and created once with the interface.
	 */
	FontMetrics fontMetrics = new FontMetrics();
	String[] menuLabels = { "\u62a4\u7532", "\u6b66\u5668", "\u7269\u54c1", "\u884c\u56ca", "\u4e22\u5f03", "\u8fd4\u56de",
			"\u53d6\u6d88", "\u786e\u5b9a", "\u4f7f\u7528", "\u88c5\u5907", "\u6b66\u529f", "\u5356\u51fa",
			"\u51fa\u552e", "\u5378\u4e0b", "\u4e22\u5f03", "\u662f", "\u5426", "\u5b66\u4e60" };
}
