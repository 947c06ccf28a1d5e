import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The device's system font in one colour, drawing text that may hold '\n' line breaks.
 */
final class TextRenderer {
	int lineSpacing;
	int charWidth;
	private int colour;
	private Font font;

	TextRenderer(int colour, int size) {
		this.colour = colour;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		lineSpacing = font.getHeight();
		charWidth = font.charWidth('0');
	}

	// Breaks at the last space before a line gets wider than width. The text's own line breaks
	// stay, and a wrapped text wraps to itself.
	final char[] wrap(String text, int width) {
		char[] chars = text.toCharArray();
		int lineStart = 0;
		int space = -1;
		for(int i = 0; i < chars.length; i++) {
			if(chars[i] == '\n') {
				lineStart = i + 1;
				space = -1;
				continue;
			}
			if(space >= 0 && font.charsWidth(chars, lineStart, i + 1 - lineStart) > width) {
				chars[space] = '\n';
				lineStart = space + 1;
				space = -1;
			}
			if(chars[i] == ' ')
				space = i;
		}
		return chars;
	}

	// The height of the text's lines.
	final int measure(char[] text) {
		int lines = 1;
		for(int i = 0; i < text.length; i++)
			if(text[i] == '\n')
				lines++;
		return lines * lineSpacing;
	}

	// The width of the widest line.
	final int measure(String text) {
		int widest = 0;
		int start = 0;
		while(start <= text.length()) {
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			widest = Math.max(widest, font.substringWidth(text, start, end - start));
			start = end + 1;
		}
		return widest;
	}

	// Each line is placed by the anchor's horizontal bit, the block by its vertical bit.
	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		int top = y;
		if((anchor & Graphics.BOTTOM) != 0)
			top -= measure(text.toCharArray());
		else
		if((anchor & Graphics.VCENTER) != 0)
			top -= measure(text.toCharArray()) >> 1;
		g.setFont(font);
		g.setColor(colour);
		int start = 0;
		while(start <= text.length()) {
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			g.drawSubstring(text, start, end - start, x, top, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
			top += lineSpacing;
			start = end + 1;
		}
	}
}
