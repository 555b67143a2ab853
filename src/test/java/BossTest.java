/*
 * Plays the paid part of the game through the Phone harness, reading fields by dotted name,
 * pressing keys, touching, and waiting on conditions with timeouts. One test takes a boss from
 * entry through shell and core to the chapter clear. The others save after a chapter and continue
 * it, buy from the shop, and run four chapters, the boss rush and the ending. Each test reaches
 * the menu, buys, starts a new game and stops the phone afterwards.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Boss fights, chapter clear, save and continue, the shop, the boss rush and the ending; all behind the purchase. */
public class BossTest
{
	private Phone p;

	@After
	public void stop() throws Exception
	{
		p.stop();
	}

	@Test
	public void theBossEntersFiresLosesItsShellThenItsCoreAndTheChapterClears() throws Exception
	{
		p = Phone.toMenu(true);
		p.buyFirst();
		p.newGame();
		p.waitFor("the boss", () -> p.num("subState") == 35, 30000);
		assertEquals("entering", 0, p.num("stage.phase"));
		p.waitFor("the boss in place with its shell", () -> p.shielded() && p.num("stage.phase") == 1, 10000);
		// Stage sets state 123 on reaching phase 1, so this ties that value to the armed shell.
		assertEquals("the shell hurts on contact", 123, p.num("stage.state"));
		// Boss shots are told apart from other enemy shots by identity with the boss pattern,
		// checked across the 256 slots.
		Object bossShot = p.get("bossData.pattern");
		p.waitFor("the boss's fire", () -> {
			for (int i = 0; i < 256; i++)
			{
				if (p.num("enemyShots." + i + ".active") == 1 && p.get("enemyShots." + i + ".pattern") == bossShot)
				{
					return true;
				}
			}
			return false;
		}, 10000);
		long core = p.num("stage.coreHealth");
		// Key 48 must lower coreHealth while the shell stands; Stage.hit sends phase-1 damage to
		// the shell, so this needs the direct core path of applyDamage.
		p.press(48);
		p.waitFor("the bomb to wear the core down through the shell", () -> p.num("stage.coreHealth") < core, 2000);
		p.waitFor("the shell to go", () -> {
			// Each poll steers to the boss's pixel x, its raw value over 256, at y 240.
			p.steer((int) p.num("stage.body.position.x.value") / 256, 240);
			return p.shielded() && p.num("stage.phase") == 2;
		}, 30000);
		assertEquals(1, p.num("bossData.shell.hidden"));
		assertFalse(p.num("stage.defeated") == 1);
		long score = p.num("score");
		p.fightBoss();
		assertEquals(1, p.num("stage.defeated"));
		// The bonus must add at least 10000 beyond whatever the fight scored before the defeat.
		assertTrue("the bonus", p.num("score") >= score + 10000);
		p.waitFor("the chapter-clear screen", () -> p.is(3, 34), 5000);
	}

	@Test
	public void aSavedChapterContinuesWithItsLivesAndFireThenGoesOn() throws Exception
	{
		p = Phone.toMenu(true);
		p.buyFirst();
		p.newGame();
		((java.util.Random) p.get("random")).setSeed(0); // the next drop is a fire level
		assertEquals(1, p.collect());
		p.fightBoss();
		p.waitFor("the chapter-clear screen", () -> p.is(3, 34), 5000);
		// Lives and fire level are kept from the clear to compare with the continued game.
		long lives = p.num("player.lives");
		long fire = p.num("player.stats.2");
		p.press(Phone.LEFT_SOFT);
		p.waitFor("saved", () -> p.is(3, 41), 5000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the second chapter", () -> p.is(3, 33) && p.num("chapterIndex") == 1, 10000);
		toMenu();

		// Menu item 1 continues from the save, which must put the game in the second chapter with
		// its background.
		p.choose(1);
		p.waitFor("the saved chapter", () -> p.is(3, 33), 10000);
		assertEquals(1, p.num("chapterIndex"));
		assertEquals("/bg2.png", p.get("levelData.backgroundPath"));
		assertEquals(lives, p.num("player.lives"));
		assertEquals(fire, p.num("player.stats.2"));
		p.fightBoss();
		p.waitFor("the chapter-clear screen", () -> p.is(3, 34), 5000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the chapter after", () -> p.is(3, 33), 10000);
		assertEquals(2, p.num("chapterIndex"));
		assertEquals("/bg3.png", p.get("levelData.backgroundPath"));
	}

	@Test
	public void theShopSellsAnUpgradeForPointsAndSaysWhyItCannot() throws Exception
	{
		p = Phone.toMenu(true);
		p.buyFirst();
		p.newGame();
		p.fightBoss();
		p.waitFor("the chapter-clear screen", () -> p.is(3, 34), 5000);
		p.touch(50, 180);
		p.waitFor("the shop", () -> p.is(3, 37), 5000);
		long score = p.num("score");
		p.press(Phone.DOWN);
		assertEquals(1, p.num("menuIndex"));
		p.press(Phone.LEFT_SOFT);
		assertEquals("兑换成功！", p.get("message"));
		// The upgrade costs exactly 10000 and writes 4 into data[37], the first bomb-limit slot.
		assertEquals(score - 10000, p.num("score"));
		assertEquals(4, p.num("profile.data.37"));
		p.waitFor("the message to go", () -> p.num("timer") <= 0, 5000);
		p.press(Phone.LEFT_SOFT);
		// A second purchase fails for lack of points and leaves the score alone.
		assertEquals("无法兑换，积分不足。", p.get("message"));
		assertEquals(score - 10000, p.num("score"));
		p.waitFor("the message to go", () -> p.num("timer") <= 0, 5000);
		p.touch(60, 190);
		assertEquals("a touch below the four items picks none", 1, p.num("menuIndex"));
		p.press(Phone.DOWN);
		assertEquals(2, p.num("menuIndex"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the next chapter", () -> p.is(3, 33), 10000);
		assertEquals(1, p.num("chapterIndex"));
		// reset refills bombs to maxBombs, so the new chapter starts with the bought limit.
		assertEquals("the bought bomb limit", 4, p.num("player.bombs"));
	}

	@Test
	public void fourChaptersThenTheBossRushThenTheEnding() throws Exception
	{
		p = Phone.toMenu(true);
		p.buyFirst();
		p.newGame();
		for (int chapter = 0; chapter < 4; chapter++)
		{
			assertEquals(chapter, p.num("chapterIndex"));
			p.fightBoss();
			p.waitFor("the chapter-clear screen", () -> p.is(3, 34), 5000);
			// Only the fourth clear is saved, so continuing later lands in the boss rush.
			if (chapter == 3)
			{
				p.press(Phone.LEFT_SOFT);
				p.waitFor("saved", () -> p.is(3, 41), 5000);
			}
			p.press(Phone.RIGHT_SOFT);
			p.waitFor("the next chapter", () -> p.is(3, 33), 10000);
		}
		assertEquals("the boss rush", 4, p.num("chapterIndex"));
		p.fightBoss();
		assertEquals("four bosses", 4, p.num("chapterNo"));
		p.waitFor("the ending", () -> p.is(3, 32), 5000);
		long score = p.num("score");
		p.press(Phone.LEFT_SOFT);
		// Left soft on the ending restarts at chapter 0 and keeps the score; right soft later
		// leads to the ranking instead.
		p.waitFor("the first chapter again", () -> p.is(3, 33), 10000);
		assertEquals(0, p.num("chapterIndex"));
		assertEquals("the score kept", score, p.num("score"));

		toMenu();
		p.choose(1);
		p.waitFor("the saved boss rush", () -> p.is(3, 33), 10000);
		assertEquals(4, p.num("chapterIndex"));
		p.fightBoss();
		p.waitFor("the ending", () -> p.is(3, 32), 5000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the ranking", () -> p.is(2, 27), 10000);
		// rankOf gives row 0 only for a score above the top row, so name entry opens there.
		assertEquals("a score that ranks enters a name", 0, p.num("rankRow"));
		assertEquals(1, p.num("nameEditing"));
	}

	// 暂停菜单 -> 返回菜单 -> 确定
	private void toMenu() throws Exception
	{
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.waitFor("the question", () -> p.is(3, 40), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the main menu", () -> p.is(2, 23), 10000);
	}
}
