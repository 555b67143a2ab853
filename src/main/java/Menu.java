/*
 * Animates one variant of image regions at a time: update counts ticks and raises changed once the
 * frame's hold count is reached, and refresh, a separate call, moves to the next frame through
 * GameCanvas.wrapShort. Menu never clears changed itself, so the caller must do it. setVariant
 * restarts the animation only on a real change.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片菜单：数据为若干组(variant)，每组若干帧，每帧是图片中的一块(x, y, w, h)和停留帧数；
 * 画在 (x, y) 中心。主菜单每帧是一个菜单项，选机菜单每组是一架战机的动画
 */
public final class Menu
{
	Image image = null;
	int x = 0;
	int y = 0;
	boolean changed = false;
	private short frames[][][] = null;
	private int variant = 0;
	private int frame = 0;
	private int ticks = 0;

	final void load(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		// Per variant: a byte frame count, then five shorts per frame: x, y, w, h and hold ticks.
		frames = new short[din.readByte()][][];
		for (int v = 0; v < frames.length; v++)
		{
			frames[v] = new short[din.readByte()][5];
			for (int f = 0; f < frames[v].length; f++)
			{
				for (int k = 0; k < 5; k++)
				{
					frames[v][f][k] = din.readShort();
				}
			}
		}
		din.close();
	}

	final void setVariant(byte v)
	{
		if (v != variant)
		{
			variant = v;
			frame = 0;
			ticks = 0;
		}
	}

	// 当前帧停留够了就标记 changed，由 refresh 换到下一帧
	final void update()
	{
		if (++ticks >= frames[variant][frame][4])
		{
			ticks = 0;
			changed = true;
		}
	}

	final void refresh()
	{
		frame = GameCanvas.wrapShort((short) 0, (short) (frame + 1), (short) (frames[variant].length - 1));
	}

	final void draw(Graphics g)
	{
		drawItem(g, frame);
	}

	final void drawItem(Graphics g, int item)
	{
		short f[] = frames[variant][item];
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
