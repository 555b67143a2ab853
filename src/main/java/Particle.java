/*
 * Plays an effect strip once: update advances ticks, draw shows frame ticks / data[1], and
 * finished turns true after data[0] × data[1] ticks. start rearms it for reuse.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 爆炸等特效的一个实例，位置为中心
 */
public final class Particle
{
	boolean finished = true;
	EffectType effect = null;
	short x = 0;
	short y = 0;
	private int ticks = 0;

	final void start()
	{
		ticks = 0;
		finished = false;
	}

	final void update()
	{
		if (++ticks >= effect.data[0] * effect.data[1])
		{
			finished = true;
		}
	}

	final void draw(Graphics g)
	{
		int w = effect.image.getWidth() / effect.data[0];
		g.drawRegion(effect.image, ticks / effect.data[1] * w, 0, w, effect.image.getHeight(), 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
