/*
 * Draws text from a strip of equal-width glyphs onto the static Graphics, which must be set first.
 * A character's index in the charset picks its cell, and unknown characters are skipped but keep
 * their space.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片字：图片中按 chars 的顺序横排每个字符
 */
public final class TextRenderer
{
	static Graphics graphics = null;
	Image image = null;
	private String chars = null;
	private int width = 0;
	private int height = 0;
	private int spacing = 0;

	final void init(String charSet, int w, int h, int space, Image img)
	{
		chars = charSet;
		width = w;
		height = h;
		spacing = space;
		image = img;
	}

	final void drawString(String text, int x, int y)
	{
		drawChars(text.toCharArray(), x, y, false);
	}

	// alignRight 为真时 x 为右端
	final void drawChars(char text[], int x, int y, boolean alignRight)
	{
		int advance = width + spacing;
		if (alignRight)
		{
			// Three glyphs 8 wide with spacing 1 start 27 px left of x.
			x -= text.length * advance;
		}
		for (int i = 0; i < text.length; i++)
		{
			int idx = chars.indexOf(text[i]);
			if (idx >= 0)
			{
				graphics.drawRegion(image, idx * width, 0, width, height, 0, x + i * advance, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
