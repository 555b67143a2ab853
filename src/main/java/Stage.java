/**
 * BOSS战：phase 0 入场，1 带外壳(外壳先挨打，撞上有伤害)，2 外壳脱落只剩核心
 */
public final class Stage
{
	LoaderThreadLevelLoader boss = null;
	Part body = new Part();
	Enemy bossEnemy = null;
	boolean defeated = false;
	int phase = 0;
	int state = 0;
	private int coreHealth = 0;
	private int shellHealth = 0;
	private int ticks = 0;
	private int direction = 1;
	private Vector2 shot = new Vector2();

	final void init(LoaderThreadLevelLoader loader, byte startPhase)
	{
		boss = loader;
		phase = startPhase;
		coreHealth = boss.data[2];
		shellHealth = boss.data[3];
		boss.shell.hidden = false;
		body.position.set((short) 120, (short) -40);
	}

	final void update()
	{
		Vector2 pos = body.position;
		if (phase == 0)
		{
			// Descends 2 px per frame until its centre reaches y 70, which takes 55 frames from
			// -40.
			pos.y.value += 2 << 8;
			if (pos.y.get() >= 70)
			{
				phase = 1;
				state = 123;
			}
		} else
		{
			// Moves sideways at data[7] px per frame; the direction flips past 60 or 180 and takes
			// effect on the next frame.
			pos.x.value += direction * boss.data[7] << 8;
			if (pos.x.get() < 60)
			{
				direction = 1;
			} else if (pos.x.get() > 180)
			{
				direction = -1;
			}
			// ticks counts only after entry, so shots come every data[4] frames of the fight.
			if (++ticks % boss.data[4] == 0)
			{
				// 扇形五发，整体随机偏一点
				int spread = GameCanvas.random.nextInt() % 10;
				for (int k = -2; k <= 2; k++)
				{
					// Five shots at -40, -20, 0, 20 and 40 degrees from straight down, all shifted
					// by spread, which ranges from -9 to 9 because nextInt may be negative.
					shot.set((short) 0, boss.data[5]);
					shot.rotate((short) (k * 20 + spread));
					GameCanvas.instance.spawnEnemyShot(boss.pattern, (short) pos.x.get(), (short) pos.y.get(), boss.data[6], shot.x, shot.y);
				}
			}
		}
		// Core, shell and the boss enemy share the body position; bossEnemy must be set before
		// update.
		boss.core.position.copy(pos);
		boss.shell.position.copy(pos);
		bossEnemy.body.position.copy(pos);
	}

	final void hit(int damage)
	{
		applyDamage(damage, phase == 1 ? (byte) 0 : (byte) 1);
	}

	// part 0 打外壳，1 打核心(炸弹直接打核心)
	final void applyDamage(int damage, byte part)
	{
		if (phase == 0 || defeated)
		{
			return;
		}
		GameCanvas canvas = GameCanvas.instance;
		short x = (short) body.position.x.get();
		short y = (short) body.position.y.get();
		if (part == 0)
		{
			// Excess shell damage is discarded, not carried over to the core.
			shellHealth -= damage;
			if (shellHealth <= 0)
			{
				phase = 2;
				state = 0;
				boss.shell.hidden = true;
				canvas.spawnParticle((byte) 1, x, y);
				canvas.resetStageTimer();
			}
			return;
		}
		coreHealth -= damage;
		if (coreHealth <= 0)
		{
			// defeated turns later hits into no-ops, so the level pass is reported once.
			defeated = true;
			bossEnemy.active = false;
			canvas.spawnParticle((byte) 2, x, y);
			canvas.onLevelPass();
		}
	}
}
