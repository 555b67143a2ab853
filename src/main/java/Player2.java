/**
 * 主机：x为中心，y为顶端
 */
public final class Player2
{
	FixedValue x = new FixedValue();
	FixedValue y = new FixedValue();
	Profile ship = null;
	int lives = 0;
	int health = 0;
	int bombs = 0;
	int invincible = 0;
	int power = 0;
	byte stats[] = new byte[5]; // 0 速度，1 驾驶员，2 火力等级0~2，3 火力升级标记，4 炸弹上限序号
	boolean keys[] = new boolean[4]; // 上下左右
	boolean bombRequested = false;
	private int fireTime = 0;
	private int bombTime = 0;
	/**
	 * minY is never set, so the ship may rise to y 0.
	 */
	private FixedValue minX = new FixedValue();
	private FixedValue minY = new FixedValue();
	private FixedValue maxX = new FixedValue();
	private FixedValue maxY = new FixedValue();
	private Vector2 shot = new Vector2();

	final void init(Profile profile)
	{
		ship = profile;
		// x is the centre, so half the width stays free on each side of the 240-px screen; y is
		// the top, so the full height stays above 290.
		minX.set(ship.image.getWidth() / 2);
		maxX.set(240 - ship.image.getWidth() / 2);
		maxY.set(290 - ship.image.getHeight());
	}

	final void reset(boolean newGame)
	{
		if (newGame)
		{
			// A new game copies the first five ship bytes into stats and sets lives; reset(false)
			// keeps both.
			System.arraycopy(ship.data, 0, stats, 0, stats.length);
			lives = ship.data[5];
		}
		health = ship.maxHealth();
		bombs = maxBombs();
		power = ship.data[7];
		invincible = 0;
		bombTime = 0;
		bombRequested = false;
		x.set(120);
		y.set(240);
	}

	final int shipType()
	{
		return stats[1];
	}

	final int maxBombs()
	{
		// stats[4] offsets into the limits that start at data[37]: stats[4] of 1 reads data[38].
		return ship.data[stats[4] + 37];
	}

	final void setMaxHealth(int value)
	{
		ship.data[6] = (byte) value;
	}

	final void update()
	{
		if (!isAlive())
		{
			return;
		}
		int step = stats[0] << 8;
		if (keys[0])
			y.value -= step;
		if (keys[1])
			y.value += step;
		if (keys[2])
			x.value -= step;
		if (keys[3])
			x.value += step;
		GameCanvas.clampFixed(minX, x, maxX);
		GameCanvas.clampFixed(minY, y, maxY);
		if (invincible > 0)
		{
			invincible--;
		}
		ship.shield.hidden = !GameCanvas.shieldOn;
		ship.shield.position.x.value = x.value;
		// height << 7 raw is half the height in pixels, which puts the shield centre mid-ship,
		// since y is the top.
		ship.shield.position.y.value = y.value + (ship.image.getHeight() << 7);

		if (bombTime > 0)
		{
			bombTime--;
		}
		if (bombRequested)
		{
			// The request is cleared first, so a press during a running blast is dropped, not
			// queued.
			bombRequested = false;
			if (bombs > 0 && bombTime == 0)
			{
				bombs--;
				bombTime = ship.data[11];
			}
		}

		// Fires every data[10] frames; an interval of 0 fires every frame.
		if (--fireTime <= 0)
		{
			fire();
		}
	}

	// 火力0：一发；1：再加左右两发斜射；2：左右两发追踪最低处的敌机
	private void fire()
	{
		fireTime = ship.data[10];
		GameCanvas canvas = GameCanvas.instance;
		short sx = (short) x.get();
		short sy = (short) y.get();
		shot.set((short) 0, (short) -ship.data[9]);
		canvas.spawnPlayerShot(ship.shot, sx, sy, ship.data[8], shot.x, shot.y);
		if (stats[2] <= 0)
		{
			return;
		}
		for (int side = -1; side <= 1; side += 2)
		{
			shot.set((short) 0, (short) -ship.data[9]);
			// Side shots turn the upward vector by -10 and +10 degrees and start 8 px to either
			// side.
			shot.rotate((short) (side * 10));
			Bullet b = canvas.spawnPlayerShot(ship.shot, (short) (sx + side * 8), sy, ship.data[8], shot.x, shot.y);
			// Only a side shot that actually spawned gets a homing target.
			if (b != null && stats[2] >= 2)
			{
				b.target = canvas.findLowestEnemy();
			}
		}
	}

	// 炸弹爆炸期间覆盖全屏
	final boolean bombArea(int rect[])
	{
		if (bombTime <= 0)
		{
			return false;
		}
		rect[0] = 0;
		rect[1] = 0;
		rect[2] = 240;
		rect[3] = 320;
		return true;
	}

	final boolean isAlive()
	{
		return lives >= 0;
	}

	final void hit(int damage)
	{
		if (invincible > 0 || GameCanvas.shieldOn || !isAlive())
		{
			return;
		}
		health -= damage;
		// An emptied health bar costs a life, refills health and gives 40 frames of invincibility;
		// play ends once lives drops below 0.
		if (health <= 0)
		{
			lives--;
			GameCanvas.instance.spawnExplosion();
			invincible = 40;
			health = ship.maxHealth();
		}
	}

	final void crash()
	{
		// Dealing the current health makes any unprotected collision cost exactly one life.
		hit(health);
	}

	final void pickUp(byte kind)
	{
		if (kind == 0)
		{
			bombs = GameCanvas.clampShort((short) 0, (short) (bombs + 1), (short) maxBombs());
		} else
		{
			stats[2] = (byte) GameCanvas.clampShort((short) 0, (short) (stats[2] + 1), (short) 2);
		}
	}

	// 过关后不再受伤，直到下一关 reset
	final void onStageClear()
	{
		invincible = Integer.MAX_VALUE;
	}
}
