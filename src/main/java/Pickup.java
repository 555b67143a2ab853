/*
 * Holds one item's state; start only clears free, so the caller sets kind, timers, position and
 * frames.
 */
import javax.microedition.lcdui.Image;

/**
 * 道具：0 炸弹，1 火力；先弹跳 bounceTime 帧，再飘出屏幕
 */
public final class Pickup
{
	boolean free = true;
	byte kind = 0;
	int bounceTime = 0;
	int dropTime = 0;
	Vector2 position = new Vector2();
	Vector2 velocity = new Vector2();
	Image frames[] = new Image[2];
	short bounds[] = new short[4];

	final void start()
	{
		free = false;
	}
}
