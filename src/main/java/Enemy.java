/*
 * Moves an enemy by its type's velocity each frame and deactivates it past a wide margin around
 * the screen. Whenever the shared countdown is a multiple of its fire interval, it fires one aimed
 * shot through the canvas. hit reports a kill; bounds and drawing come from its Part.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 敌机：按种类的速度移动，按开火间隔朝主机开火，飞出屏幕后失效。
 * flags 第0位：水平速度反向
 */
public final class Enemy
{
	static int globalTimer = 0; // 关卡开始时为200，每帧减1；同间隔的敌机一齐开火
	boolean active = false;
	EnemyType type = null;
	Part body = new Part();
	boolean dropsItem = false;
	private Vector2 velocity = new Vector2();
	private Vector2 shot = new Vector2();
	private int health = 0;

	final void init(EnemyType enemyType, short flags)
	{
		type = enemyType;
		body.image = type.image;
		health = type.data[3];
		velocity.set(type.data[0], type.data[1]);
		if ((flags & 1) != 0)
		{
			velocity.x.negate();
		}
		active = true;
	}

	final void update()
	{
		body.position.add(velocity);
		int x = body.position.x.get();
		int y = body.position.y.get();
		GameCanvas canvas = GameCanvas.instance;
		Player2 p = canvas.player;
		int rate = type.data[4];
		if (rate > 0 && globalTimer % rate == 0 && y > 0 && p.isAlive())
		{
			// 瞄准主机中心
			int dx = p.x.get() - x;
			int dy = p.y.get() + p.ship.image.getHeight() / 2 - y;
			// Dividing by the larger axis distance gives the longer axis data[5] px per frame: dx
			// 30, dy 60 and speed 4 give raw 512 and 1024. The max with 1 avoids a zero divisor.
			int m = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
			shot.x.value = (dx << 8) * type.data[5] / m;
			shot.y.value = (dy << 8) * type.data[5] / m;
			canvas.spawnEnemyShot(type.pattern, (short) x, (short) y, type.data[6], shot.x, shot.y);
		}
		if (x < -60 || x > 300 || y < -160 || y > 360)
		{
			active = false;
		}
	}

	final void draw(Graphics g)
	{
		body.draw(g);
	}

	final void getBounds(int rect[])
	{
		body.getBounds(rect);
	}

	final void hit(int damage)
	{
		health -= damage;
		// The active check reports a kill only once, even if hits keep coming.
		if (health <= 0 && active)
		{
			active = false;
			GameCanvas.instance.onEnemyKilled(this);
		}
	}
}
