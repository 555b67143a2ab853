/*
 * Draws its image centred on a fixed-point position and reports the same rectangle as x, y, width
 * and height for collisions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 部件：BOSS的机体、核心、外壳和主机的护盾，位置为图片中心
 */
public final class Part
{
	Vector2 position = new Vector2();
	Image image = null;
	boolean hidden = false;

	final void draw(Graphics g)
	{
		g.drawImage(image, position.x.get(), position.y.get(), Graphics.HCENTER | Graphics.VCENTER);
	}

	// 把自身范围写入scratch，返回是否与rect相交
	final boolean collides(int rect[], int scratch[])
	{
		getBounds(scratch);
		return GameCanvas.intersects(rect, scratch);
	}

	final void getBounds(int rect[])
	{
		// Whole pixels with the image centre at the position: an odd width of 15 puts the left
		// edge 7 px off.
		rect[0] = position.x.get() - image.getWidth() / 2;
		rect[1] = position.y.get() - image.getHeight() / 2;
		rect[2] = image.getWidth();
		rect[3] = image.getHeight();
	}
}
