/*
 * Advances a shot each frame in 8.8 fixed point, steering toward a live target by nudging only its
 * horizontal speed, and deactivates it once its whole-pixel position leaves a margin around the
 * screen. Drawing and bounds both split the pattern image into data[0] equal-width frames; bounds
 * are centred on the position, while draw uses the caller's anchor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 子弹：主机的子弹(hostile)打敌机，敌机的子弹打主机；有target时追踪该敌机
 */
public final class Bullet
{
	boolean active = false;
	Enemy target = null;
	short damage = 0;
	Vector2 position = new Vector2();
	Vector2 velocity = new Vector2();
	Pattern pattern = null;
	boolean bouncing = false;
	boolean hostile = false;
	short index = 0;

	final void update()
	{
		if (target != null)
		{
			if (target.active)
			{
				// 每帧向目标偏转一点
				int turn = target.body.position.x.value < position.x.value ? -96 : 96;
				// Clamped to ±1024 raw, which is ±4 px per frame; at 96 raw per frame, turning
				// from -4 to +4 px takes 22 frames.
				velocity.x.value = Math.max(-1024, Math.min(1024, velocity.x.value + turn));
			} else
			{
				target = null;
			}
		}
		position.add(velocity);
		int x = position.x.get();
		int y = position.y.get();
		if (x < -16 || x > 256 || y < -16 || y > 336)
		{
			active = false;
		}
	}

	final void draw(Graphics g, int anchor)
	{
		int w = pattern.image.getWidth() / pattern.data[0];
		int frame = GameCanvas.directionIndex(velocity) % pattern.data[0];
		g.drawRegion(pattern.image, frame * w, 0, w, pattern.image.getHeight(), 0, position.x.get(), position.y.get(), anchor);
	}

	final void getBounds(int rect[])
	{
		int w = pattern.image.getWidth() / pattern.data[0];
		int h = pattern.image.getHeight();
		rect[0] = position.x.get() - w / 2;
		rect[1] = position.y.get() - h / 2;
		rect[2] = w;
		rect[3] = h;
	}

	final void destroy()
	{
		active = false;
		target = null;
	}
}
