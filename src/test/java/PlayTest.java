import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Playing a chapter. */
public class PlayTest
{
	private Phone p;

	@After
	public void stop() throws Exception
	{
		p.stop();
	}

	@Test
	public void aChapterScrollsSpawnsFiresMovesScoresAndReachesTheBoss() throws Exception
	{
		p = Phone.toMenu(true);
		p.newGame();
		long scroll = p.num("scrollY");
		p.waitFor("the first enemy", () -> p.active("enemies", "active") > 0, 5000);
		// Fewer than 30 finished particles means an explosion is still playing.
		p.waitFor("the ship's shots to destroy it and score", () -> p.num("score") >= 20 && p.active("particles", "finished") < 30, 10000);
		assertNotEquals("the background scrolls", scroll, p.num("scrollY"));
		p.waitFor("enemy fire", () -> p.active("enemyShots", "active") > 0, 15000);

		p.down(Phone.RIGHT);
		// The ship's x stops at 240 minus 12, that is 228. The hold after reaching it checks that
		// the ship does not pass it.
		p.waitFor("the ship at the right edge", () -> p.num("player.x.value") / 256 == 240 - 12, 5000);
		Thread.sleep(300);
		assertEquals("it stays inside the screen", 240 - 12, p.num("player.x.value") / 256);
		p.up(Phone.RIGHT);
		// Key '2' moves the ship up, just as UP does.
		p.down(50);
		p.waitFor("the ship at the top", () -> p.num("player.y.value") == 0, 5000);
		p.up(50);

		p.waitFor("the boss after bossTime", () -> p.num("subState") == 35, 20000);
		assertTrue(p.num("elapsedFrames") >= p.num("levelData.bossTime"));
	}

	@Test
	public void pickupsBounceAndGiveABombOrAFireLevel() throws Exception
	{
		p = Phone.toMenu(true);
		p.newGame();
		// Key '0' throws a bomb. The game starts with 3 bombs, so one throw leaves 2.
		p.press(48);
		p.waitFor("a bomb thrown", () -> p.num("player.bombs") == 2, 2000);
		((java.util.Random) p.get("random")).setSeed(2); // the next drop is a bomb
		assertEquals(0, p.collect());
		assertEquals(3, p.num("player.bombs"));

		((java.util.Random) p.get("random")).setSeed(0); // the next drop is a fire level
		assertEquals(0, p.num("player.stats.2"));
		assertFalse("one straight shot", angledShot());
		assertEquals(1, p.collect());
		assertEquals(1, p.num("player.stats.2"));
		p.waitFor("the side shots of fire level 1", this::angledShot, 2000);
	}

	@Test
	public void aBombClearsItsBlastOnlyWhileBombsLastAndTheShieldTakesTheShots() throws Exception
	{
		p = Phone.toMenu(true);
		p.newGame();
		p.waitFor("enemies and their fire", () -> onScreen() >= 2 && p.active("enemyShots", "active") > 0, 20000);
		p.press(48);
		assertEquals(2, p.num("player.bombs"));
		p.waitFor("the blast to clear enemies and enemy shots", () -> onScreen() == 0 && p.active("enemyShots", "active") == 0, 1000);
		// Throws the last two bombs, each only after the previous blast has ended. Here left is
		// the count expected after that throw.
		for (int left = 1; left >= 0; left--)
		{
			p.waitFor("the blast to end", () -> p.num("player.bombTime") == 0, 2000);
			p.press(48);
			assertEquals(left, p.num("player.bombs"));
		}
		p.waitFor("the blast to end", () -> p.num("player.bombTime") == 0, 2000);
		p.press(48);
		Thread.sleep(200);
		// With 0 bombs, key '0' starts no blast.
		assertEquals("no bomb left, no blast", 0, p.num("player.bombTime"));

		long health = p.num("player.health");
		p.press(57);
		assertEquals(1, p.num("shieldOn"));
		p.waitFor("the shield", () -> p.num("player.ship.shield.hidden") == 0, 1000);
		p.waitFor("enemy fire", () -> p.active("enemyShots", "active") > 0, 10000);
		Thread.sleep(6000);
		assertEquals("shots on the shield do no harm", health, p.num("player.health"));
	}

	@Test
	public void hitsCostHealthThenLivesThenTheGameEndsAndTheRankingKeepsTheName() throws Exception
	{
		p = Phone.toMenu(true);
		p.newGame();
		p.waitFor("a hit", () -> {
			// Steers the ship 14 pixels above the first active enemy shot so that the shot hits
			// it.
			for (int b = 0; b < 256; b++)
			{
				if (p.num("enemyShots." + b + ".active") == 1)
				{
					p.steer((int) p.num("enemyShots." + b + ".position.x.value") / 256, (int) p.num("enemyShots." + b + ".position.y.value") / 256 - 14);
					break;
				}
			}
			return p.num("player.health") < 5;
		}, 30000);
		// One hit costs health, not a life.
		assertEquals(2, p.num("player.lives"));
		p.waitFor("a score that ranks", () -> p.num("score") > 10, 30000);
		// charge always gives false, so it only steers the ship on each poll.
		p.waitFor("a crash", () -> p.num("player.lives") < 2 || charge(), 30000);
		assertEquals(1, p.num("player.lives"));
		assertTrue("a spell of invincibility", p.num("player.invincible") > 0);
		assertTrue("an explosion", p.active("particles", "finished") < 30);
		p.waitFor("the ranking's name entry", () -> p.is(3, 38) || charge(), 60000);
		p.steer(-1, -1);
		Thread.sleep(200);
		p.press(Phone.LEFT);
		p.press(Phone.LEFT);
		// The expected name: UP on the first letter steps it back and DOWN on the second steps it
		// forward, both wrapping round A..Z.
		char[] name = ((char[]) p.get("nameChars")).clone();
		name[0] = name[0] == 'A' ? 'Z' : (char) (name[0] - 1);
		name[1] = name[1] == 'Z' ? 'A' : (char) (name[1] + 1);
		p.press(Phone.UP);
		p.press(Phone.RIGHT);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		int rank = (int) p.num("rankRow");
		Object table = Phone.of(p.call("HighScores", "getInstance"), "table");
		assertEquals(new String(name), Phone.of(table, "names." + rank));
		assertEquals(p.num("score"), ((Number) Phone.of(table, "scores." + rank)).longValue());
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("game over", () -> p.is(3, 36), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the chapter again", () -> p.is(3, 33), 10000);
		assertEquals(2, p.num("player.lives"));
		assertEquals(0, p.num("score"));

		p.waitFor("game over again", () -> p.is(3, 36) || p.is(3, 38) || charge(), 60000);
		p.steer(-1, -1);
		// The second run may or may not score enough to rank.
		if (p.is(3, 38))
		{
			p.press(Phone.SELECT);
			p.press(Phone.RIGHT_SOFT);
		}
		p.waitFor("game over", () -> p.is(3, 36), 2000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the main menu", () -> p.is(2, 23), 10000);

		p.stop();
		// false keeps the record files, so the ranking must come back from storage.
		p = Phone.toMenu(false);
		String[] names = (String[]) Phone.of(p.call("HighScores", "getInstance"), "table.names");
		assertTrue("the ranking keeps the name after a restart", java.util.Arrays.asList(names).contains(new String(name)));
	}

	@Test
	public void thePauseMenuContinuesShowsHelpAndLeavesAfterAsking() throws Exception
	{
		p = Phone.toMenu(true);
		p.newGame();
		p.press(Phone.LEFT_SOFT);
		assertEquals(1, p.num("pauseMenuOpen"));
		long frames = p.num("elapsedFrames");
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.waitFor("help", () -> p.is(3, 39), 1000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the game", () -> p.is(3, 33), 1000);
		// elapsedFrames did not change while help was shown, so the game stayed paused.
		assertEquals("paused", frames, p.num("elapsedFrames"));
		p.press(Phone.UP);
		p.press(Phone.UP);
		p.press(Phone.SELECT);
		assertEquals(0, p.num("pauseMenuOpen"));
		p.waitFor("play to go on", () -> p.num("elapsedFrames") > frames, 1000);

		p.press(Phone.LEFT_SOFT);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.waitFor("the question", () -> p.is(3, 40), 1000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the game", () -> p.is(3, 33), 1000);
		p.press(Phone.SELECT);
		p.waitFor("the question", () -> p.is(3, 40), 1000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the main menu", () -> p.is(2, 23), 10000);
	}

	private int onScreen()
	{
		int n = 0;
		for (int e = 0; e < 31; e++)
		{
			long y = p.num("enemies." + e + ".body.position.y.value") / 256;
			n += p.num("enemies." + e + ".active") == 1 && y > 10 && y < 300 ? 1 : 0;
		}
		return n;
	}

	// 向屏幕上的一架敌机撞过去；总是返回 false
	private boolean charge()
	{
		for (int e = 0; e < 31; e++)
		{
			long y = p.num("enemies." + e + ".body.position.y.value") / 256;
			if (p.num("enemies." + e + ".active") == 1 && y > 10 && y < 280)
			{
				// 从侧面靠近，免得先把它打掉
				int x = (int) p.num("enemies." + e + ".body.position.x.value") / 256;
				// If the ship is more than 8 pixels off the enemy's line, it aims 40 pixels to the
				// side. For an enemy at x 200, the target is x 160.
				int side = Math.abs(p.num("player.y.value") / 256 - (y - 14)) > 8 ? (x > 160 ? -40 : 40) : 0;
				p.steer(x + side, (int) y - 14);
				break;
			}
		}
		return false;
	}

	private boolean angledShot()
	{
		for (int i = 0; i < 128; i++)
		{
			// Fire level 0 shoots only straight, so a shot with any sideways speed comes from a
			// higher level.
			if (p.num("playerShots." + i + ".active") == 1 && p.num("playerShots." + i + ".velocity.x.value") != 0)
			{
				return true;
			}
		}
		return false;
	}
}
