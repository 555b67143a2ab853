import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The purchase screen, bought through the billing stand-in. */
public class PurchaseTest
{
	private Phone p;

	@After
	public void stop() throws Exception
	{
		p.stop();
	}

	private int state() throws Exception
	{
		return (Integer) p.stat("SplashScreen", "state");
	}

	@Test
	public void unpaidThePurchaseFailsBackToTheOfferAndTheRightSoftKeyLeaves() throws Exception
	{
		p = Phone.toMenu(true);
		p.newGame();
		p.waitFor("the purchase screen", () -> p.shielded() && p.num("mainState") == 124, 30000);
		assertEquals(1, state());
		// The purchase screen comes exactly 50 frames after bossTime.
		assertEquals("50 frames into the boss fight", p.num("levelData.bossTime") + 50, p.num("elapsedFrames"));
		p.press(Phone.LEFT_SOFT);
		// The stub answers unpaid unless answerPaid was called, which leaves state 4.
		p.waitFor("the stand-in's answer", () -> state() == 4, 5000);
		p.press(Phone.LEFT_SOFT);
		assertEquals("back to the offer", 1, state());
		assertEquals(0, p.num("registered"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the game to close", p::destroyed, 5000);

		// false keeps the records, so a refusal must persist across a restart.
		p = Phone.toMenu(false);
		assertEquals("still unregistered", 0, p.num("registered"));
	}

	@Test
	public void paidTheGameIsRegisteredFightsItsBossAndNeverAsksAgain() throws Exception
	{
		p = Phone.toMenu(true);
		p.buyFirst();
		assertEquals(1, p.num("registered"));
		// Payment is stored under "hasPayed", which is what lets it survive the restart below.
		assertEquals(1, p.call("SettingsStore", "readInt", "hasPayed"));
		p.newGame();
		p.fightBoss();
		p.waitFor("the chapter-clear screen", () -> p.is(3, 34), 5000);

		p.stop();
		p = Phone.toMenu(false);
		assertEquals(1, p.num("registered"));
		p.newGame();
		p.waitFor("60 frames of the boss fight", () -> p.shielded() && p.num("elapsedFrames") > p.num("levelData.bossTime") + 60, 30000);
		assertEquals("no purchase screen", 3, p.num("mainState"));
	}
}
