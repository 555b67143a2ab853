/*
 * Covers the screens before play: the startup logo, animation and scrolling story, the video
 * reached by touching the story, and wrapping through the seven menu items by keys and touch. It
 * also covers the ranking, help and credits screens, the exit and game-channel questions, and a
 * new game through the overwrite question and ship select. Each test boots a phone with its own
 * flag and stops it afterwards.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The screens before play. */
public class MenuTest
{
	private Phone p;

	@After
	public void stop() throws Exception
	{
		p.stop();
	}

	@Test
	public void startShowsTheLogoItsAnimationAndTheStoryThenTheMenu() throws Exception
	{
		p = Phone.start(true);
		p.waitFor("the logo", () -> p.num("mainState") == 1, 5000);
		p.waitFor("the logo animation", () -> p.num("mainState") == 5, 10000);
		p.waitFor("the story", () -> p.is(2, 28), 20000);
		long offset = p.num("scrollOffset");
		// The story only has to scroll within two seconds: scrollOffset must fall below its first
		// value.
		p.waitFor("the story to scroll", () -> p.num("scrollOffset") < offset, 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the main menu", () -> p.is(2, 23), 10000);
	}

	@Test
	public void touchingTheStoryPlaysTheVideoThenTheMenu() throws Exception
	{
		p = Phone.start(true);
		p.waitFor("the story", () -> p.is(2, 28), 20000);
		p.touch(120, 100);
		p.waitFor("the video", () -> p.is(2, 20), 5000);
		p.waitFor("the main menu", () -> p.is(2, 23), 10000);
	}

	@Test
	public void theMenuGoesRoundItsSevenItemsByKeysAndByTouch() throws Exception
	{
		p = Phone.toMenu(true);
		// Seven presses visit every item and wrap from 6 back to 0.
		for (int i = 1; i <= 7; i++)
		{
			p.press(Phone.RIGHT);
			assertEquals(i % 7, p.num("menuIndex"));
		}
		// From 0, key 52 moves to 6 and key 54 back to 0, the same wrap as left and right.
		p.press(52);
		assertEquals(6, p.num("menuIndex"));
		p.press(54);
		assertEquals(0, p.num("menuIndex"));
		p.press(Phone.LEFT);
		assertEquals(6, p.num("menuIndex"));
		// Touches near the bottom right and left step forward and back with the same wrap.
		p.touch(205, 270);
		assertEquals(0, p.num("menuIndex"));
		p.touch(30, 270);
		assertEquals(6, p.num("menuIndex"));
	}

	@Test
	public void rankingHelpAndCreditsShowAndGoBack() throws Exception
	{
		p = Phone.toMenu(true);
		// Items and screens pair by position; right soft returns from each screen.
		int[] items = { 3, 4, 5 };
		int[] screens = { 27, 21, 25 };
		for (int i = 0; i < items.length; i++)
		{
			p.choose(items[i]);
			int screen = screens[i];
			p.waitFor("screen " + screen, () -> p.is(2, screen), 2000);
			p.press(Phone.RIGHT_SOFT);
			p.waitFor("the menu", () -> p.is(2, 23), 2000);
		}
		// getInstance is called by name; the table must hold five rows whether loaded or left at
		// defaults.
		assertEquals(5, ((String[]) Phone.of(p.call("HighScores", "getInstance"), "table.names")).length);
	}

	@Test
	public void exitAsksThenTheMoreGamesScreenClosesTheGame() throws Exception
	{
		p = Phone.toMenu(true);
		p.choose(6);
		p.waitFor("the exit question", () -> p.is(2, 30), 2000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the menu", () -> p.is(2, 23), 2000);
		p.choose(6);
		p.waitFor("the exit question", () -> p.is(2, 30), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("more games", () -> p.is(2, 122), 2000);
		// Messages are counted first, so closing from this screen is shown to log nothing new.
		int before = Phone.messages.size();
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the game to close", p::destroyed, 5000);
		assertEquals("no channel opened", before, Phone.messages.size());
	}

	@Test
	public void theGameChannelAsksThenOpensTheChannelAndCloses() throws Exception
	{
		p = Phone.toMenu(true);
		p.choose(2);
		p.waitFor("the channel question", () -> p.is(2, 121), 2000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the menu", () -> p.is(2, 23), 2000);
		p.choose(2);
		p.waitFor("the channel question", () -> p.is(2, 121), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the game to close", p::destroyed, 5000);
		// The channel address handed to the platform must appear among the logged messages.
		p.waitFor("the channel", () -> Phone.messages.toString().contains("http://wap.games.example"), 2000);

		// Cleared so the first run's request cannot satisfy the second check.
		Phone.messages.clear();
		p = Phone.toMenu(false);
		p.choose(6);
		p.waitFor("the exit question", () -> p.is(2, 30), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("more games", () -> p.is(2, 122), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the game to close", p::destroyed, 5000);
		p.waitFor("the channel", () -> Phone.messages.toString().contains("http://wap.games.example"), 2000);
	}

	@Test
	public void newGameAsksBeforeOverwritingThenShipSelectLoadsTheFirstChapter() throws Exception
	{
		p = Phone.toMenu(true);
		p.choose(0);
		p.waitFor("ship select with no save", () -> p.is(2, 24), 2000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the menu", () -> p.is(2, 23), 2000);
		// saveRecord makes a save directly, so New Game now asks before overwriting.
		p.invoke("saveRecord");
		p.choose(0);
		p.waitFor("the overwrite question", () -> p.is(2, 31), 2000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor("the menu", () -> p.is(2, 23), 2000);
		p.choose(0);
		p.waitFor("the overwrite question", () -> p.is(2, 31), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("ship select", () -> p.is(2, 24), 2000);

		int[] slots = { 1, 2, 0 };
		// Right steps the slot from 0 to 1, 2 and back to 0; each step reloads the ship, whose
		// data[1] equals the slot, and switches the slot menu.
		for (int slot : slots)
		{
			p.press(Phone.RIGHT);
			assertEquals(slot, p.num("saveSlot"));
			assertEquals("the ship read from /g.b", slot, p.num("profile.data.1"));
			assertEquals("the slot menu shows the slot", slot, p.num("slotMenu.variant"));
		}
		// Left from 0 wraps to 2, and that ship's stats[1] is still 2 in the first chapter.
		p.press(Phone.LEFT);
		assertEquals(2, p.num("saveSlot"));
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the controls hint", () -> p.is(2, 29), 2000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor("the first chapter", () -> p.is(3, 33), 10000);
		assertEquals(0, p.num("chapterIndex"));
		assertEquals("/bg1.png", p.get("levelData.backgroundPath"));
		assertEquals(2, p.num("player.stats.1"));
	}
}
