import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs that need no running phone: fixed-point motion, ranking rows, menu and video frames. */
public class RulesTest
{
	@Test
	public void fixedPointVectorsMoveRotateAndScale()
	{
		Vector2 v = new Vector2();
		v.set((short) 0, (short) -10);
		v.rotate((short) 90);
		// A delta of 1 allows for fixed-point rounding in rotate.
		assertEquals(10, v.x.get(), 1);
		assertEquals(0, v.y.get(), 1);
		v.rotate((short) -180);
		assertEquals(-10, v.x.get(), 1);
		v.scale((short) 3);
		assertEquals(-30, v.x.get(), 1);
		Vector2 w = new Vector2();
		w.set((short) 5, (short) 5);
		w.add(v);
		assertEquals(-25, w.x.get(), 1);
		w.x.negate();
		assertEquals(25, w.x.get(), 1);
		FixedValue half = new FixedValue();
		half.value = -128;
		// -128/256 is -0.5. get() gives -1, so it floors instead of truncating toward zero.
		assertEquals("whole units round down", -1, half.get());
	}

	@Test
	public void aScoreTakesTheFirstRowItBeatsAndTiesDoNot()
	{
		ScoreTable table = new ScoreTable();
		assertEquals(0, table.rankOf(table.scores[0] + 1));
		assertEquals(3, table.rankOf(table.scores[3] + 1));
		// A score equal to row 3 does not take that row; it goes to row 4.
		assertEquals(4, table.rankOf(table.scores[3]));
		// A score equal to the last row ranks nowhere, so rankOf gives -1.
		assertEquals(-1, table.rankOf(table.scores[4]));
	}

	@Test
	public void menuFramesAnimateWithinTheirVariant() throws Exception
	{
		Menu menu = new Menu();
		menu.load(getClass().getResourceAsStream("/p_sel.b"));
		menu.setVariant((byte) 2);
		int ticks = 0;
		while (!menu.changed)
		{
			menu.update();
			ticks++;
		}
		// The first change comes after 5 updates.
		assertEquals(5, ticks);
		menu.refresh();
		menu.changed = false;
		assertEquals(1, frame(menu));
		menu.refresh();
		assertEquals("wraps round", 0, frame(menu));
		menu.refresh();
		menu.setVariant((byte) 1);
		assertEquals("a new variant starts at its first frame", 0, frame(menu));
	}

	@Test
	public void theVideoPlaysItsFramesOnce()
	{
		VideoSprite video = new VideoSprite("/video.sprite", null);
		// After 8 updates the video is finished, and not before.
		for (int i = 0; i < 8; i++)
		{
			assertFalse(video.isFinished());
			video.update();
		}
		assertTrue(video.isFinished());
	}

	private static int frame(Menu menu) throws Exception
	{
		java.lang.reflect.Field f = Menu.class.getDeclaredField("frame");
		f.setAccessible(true);
		return f.getInt(menu);
	}
}
