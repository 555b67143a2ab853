/*
 * Loads a clip as a byte frame count and four shorts per frame, then moves one frame per update.
 * isFinished turns true past the last frame, while draw keeps showing that frame. An IOException
 * while reading is ignored.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 过场动画：数据为帧数和每帧在图片中的一块(x, y, w, h)，每次 update 播下一帧，只播一遍
 */
public final class VideoSprite
{
	private Image image;
	private short frames[][] = new short[0][];
	private int frame = 0;

	VideoSprite(String path, Image img)
	{
		image = img;
		try
		{
			DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));
			frames = new short[din.readByte()][4];
			for (int f = 0; f < frames.length; f++)
			{
				for (int k = 0; k < 4; k++)
				{
					frames[f][k] = din.readShort();
				}
			}
			din.close();
		}
		catch (IOException ep)
		{
		}
	}

	final void update()
	{
		frame++;
	}

	final boolean isFinished()
	{
		return frame >= frames.length;
	}

	final void draw(Graphics g, int x, int y)
	{
		// With 3 frames, frame 5 draws index 2.
		short f[] = frames[Math.min(frame, frames.length - 1)];
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
