import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs FlyMeMidlet in MicroEmulator without a window (RMS in files under user.home),
 * sends keys and touches to the running canvas the way the device does, and reads the game back.
 */
final class Phone
{
	/**
	 * Negative codes are the device's soft and arrow keys. Digit keys are sent by their character
	 * code, so 48 is '0', 50 is '2' and 57 is '9'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
	static final List<String> messages = new ArrayList<String>();
	final MIDlet midlet;
	final Object canvas;

	static
	{
		// Registered once per JVM, so every Phone shares this list. Nothing here ever clears it.
		Message.addListener((level, title, text, error) -> messages.add(text));
	}

	private Phone(MIDlet midlet, Object canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the game; a fresh phone has no saved records. */
	static Phone start(boolean fresh) throws Exception
	{
		if (fresh)
		{
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// Remembered so that a restart in the same JVM waits for a new MIDlet and does not return
		// the one that was stopped.
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "FlyMeMidlet" });
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != old && m.getClass().getName().equals("FlyMeMidlet"))
			{
				// Loaded through the MIDlet's own class loader, so this reads the static of the
				// class the running game uses. It stays null until the canvas exists, hence the
				// retry.
				Object c = staticField(m.getClass().getClassLoader().loadClass("GameCanvas"), "instance");
				if (c != null)
				{
					return new Phone(m, c);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Starts the game and skips the story to the main menu. */
	static Phone toMenu(boolean fresh) throws Exception
	{
		Phone p = start(fresh);
		p.waitFor("the story", () -> p.is(2, 28), 20000);
		p.press(LEFT_SOFT);
		p.waitFor("the main menu", () -> p.is(2, 23), 10000);
		return p;
	}

	/** Ends the game the way the phone does (destroyApp), if it still runs. */
	void stop() throws Exception
	{
		if (!destroyed())
		{
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			waitFor("the game to end", this::destroyed, 5000);
		}
		Thread.sleep(300);
	}

	/** From the main menu: new game (over a save), the first ship, the hint, then play. */
	void newGame() throws Exception
	{
		choose(0);
		waitFor("the overwrite question or ship select", () -> is(2, 31) || is(2, 24), 5000);
		if (is(2, 31))
		{
			press(LEFT_SOFT);
		}
		waitFor("ship select", () -> is(2, 24), 5000);
		press(LEFT_SOFT);
		waitFor("the controls hint", () -> is(2, 29), 5000);
		press(LEFT_SOFT);
		waitFor("play", () -> is(3, 33), 10000);
	}

	/** Holds the arrow keys that move the ship toward (x, y); a negative target leaves that axis alone. */
	void steer(int x, int y)
	{
		// Positions have 8 fraction bits, so dividing by 256 gives pixels; for example, 25600 is
		// pixel 100.
		hold(LEFT, RIGHT, x < 0 ? 0 : x - (int) num("player.x.value") / 256);
		hold(UP, DOWN, y < 0 ? 0 : y - (int) num("player.y.value") / 256);
	}

	private void hold(int less, int more, int diff)
	{
		// Within 3 pixels of the target, both keys are released so the ship does not shake about
		// it. The opposite key is always released first, so the two are never held together.
		if (diff > 3)
		{
			up(less);
			down(more);
		} else if (diff < -3)
		{
			up(more);
			down(less);
		} else
		{
			up(less);
			up(more);
		}
	}

	/** Keeps the shield (key 9) up and the ship under the boss until the chapter-clear screen or the ending. */
	void fightBoss() throws Exception
	{
		waitFor("the boss", () -> num("subState") == 35, 30000);
		waitFor("the boss to be beaten", () -> {
			if (shielded() && get("stage") != null)
			{
				steer((int) num("stage.body.position.x.value") / 256, 240);
			}
			return num("subState") != 35;
		}, 90000);
		steer(-1, -1);
	}

	/** Shoots the next enemy that drops a pickup, then steers onto the pickup; returns its kind. */
	long collect() throws Exception
	{
		waitFor("a dropped pickup", () -> {
			for (int e = 0; e < 31; e++)
			{
				if (num("enemies." + e + ".active") == 1 && num("enemies." + e + ".dropsItem") == 1)
				{
					steer((int) num("enemies." + e + ".body.position.x.value") / 256, 240);
				}
			}
			// The loop below takes the first slot that is not free as the dropped pickup.
			return active("pickups", "free") < 5;
		}, 30000);
		int i = 0;
		while (num("pickups." + i + ".free") == 1)
		{
			i++;
		}
		String pk = "pickups." + i;
		long kind = num(pk + ".kind");
		waitFor("the ship to reach the pickup", () -> {
			steer((int) num(pk + ".position.x.value") / 256 + 8, (int) num(pk + ".position.y.value") / 256 - 6);
			// The slot is freed again once the pickup is gone.
			return num(pk + ".free") == 1;
		}, 20000);
		steer(-1, -1);
		return kind;
	}

	/** Raises the shield (key 9) whenever it is down; always true. */
	boolean shielded() throws InterruptedException
	{
		// Only presses during play (mainState 3). It returns true so it can be chained with &&
		// inside a waitFor check.
		if (num("shieldOn") == 0 && num("mainState") == 3)
		{
			press(57);
		}
		return true;
	}

	/** The way behind the purchase check: the stand-in is told to answer paid, and the game is bought. */
	void buyFirst() throws Exception
	{
		call("BillingService", "answerPaid", true);
		newGame();
		waitFor("the purchase screen", () -> shielded() && num("mainState") == 124, 30000);
		press(LEFT_SOFT);
		waitFor("paid", () -> ((Integer) stat("SplashScreen", "state")) == 3, 5000);
		press(LEFT_SOFT);
		waitFor("the main menu", () -> is(2, 23), 10000);
	}

	int active(String array, String flag)
	{
		int n = 0;
		for (int i = Array.getLength(get(array)) - 1; i >= 0; i--)
		{
			n += num(array + "." + i + "." + flag) == 1 ? 1 : 0;
		}
		return n;
	}

	Object invoke(String method) throws Exception
	{
		Method m = canvas.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(canvas);
	}

	boolean is(int mainState, int subState)
	{
		return num("mainState") == mainState && num("subState") == subState;
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void down(int key)
	{
		display().keyPressed(key);
	}

	void up(int key)
	{
		// After the game has ended, a release does nothing, so a test can let go of keys after the
		// MIDlet is gone.
		if (!destroyed())
		{
			display().keyReleased(key);
		}
	}

	void press(int key) throws InterruptedException
	{
		down(key);
		// Each press keeps the key down for 60 ms and then waits 60 ms more, 120 ms in all.
		Thread.sleep(60);
		up(key);
		Thread.sleep(60);
	}

	void touch(int x, int y) throws InterruptedException
	{
		display().pointerPressed(x, y);
		Thread.sleep(60);
		display().pointerReleased(x, y);
		Thread.sleep(60);
	}

	/** Picks main menu item 0..6 by the right key, then selects it. */
	void choose(int item) throws InterruptedException
	{
		// Relies on RIGHT wrapping from the last item back to the first.
		while (num("menuIndex") != item)
		{
			press(RIGHT);
		}
		press(SELECT);
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	void waitFor(String what, Check check, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		// The check runs before any sleep, so a condition that is already true returns at once.
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (state " + num("mainState") + "/" + num("subState") + ")");
			}
			Thread.sleep(20);
		}
	}

	/** A field of the canvas, or a path through it such as "player.lives" or "enemies.3.active". */
	Object get(String path)
	{
		return of(canvas, path);
	}

	static Object of(Object o, String path)
	{
		for (String part : path.split("\\."))
		{
			// An all-digit part indexes an array; any other part names a field. For example,
			// "enemies.3.active" is canvas.enemies[3].active.
			o = part.matches("\\d+") ? Array.get(o, Integer.parseInt(part)) : field(o.getClass(), o, part);
		}
		return o;
	}

	long num(String path)
	{
		Object o = get(path);
		// Booleans become 1 or 0 so flags compare like numbers. Any other non-Number value throws
		// ClassCastException.
		return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).longValue();
	}

	void set(String path, Object value) throws Exception
	{
		int dot = path.lastIndexOf('.');
		// With no dot, lastIndexOf gives -1, so the field is looked up on the canvas and
		// substring(0) is the whole path.
		Object o = dot < 0 ? canvas : get(path.substring(0, dot));
		Field f = find(o.getClass(), path.substring(dot + 1));
		f.set(o, value);
	}

	Class<?> gameClass(String name) throws ClassNotFoundException
	{
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	Object stat(String cls, String name) throws Exception
	{
		return staticField(gameClass(cls), name);
	}

	Object call(String cls, String method, Object... args) throws Exception
	{
		for (Method m : gameClass(cls).getDeclaredMethods())
		{
			// Only static methods can be called, because invoke gets null as its target. Among
			// overloads with the same number of parameters, the first one declared is taken.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	boolean destroyed()
	{
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	private static Object staticField(Class<?> c, String name) throws Exception
	{
		return find(c, name).get(null);
	}

	private static Object field(Class<?> c, Object o, String name)
	{
		try
		{
			return find(c, name).get(o);
		} catch (Exception e)
		{
			// Made unchecked so that get and num need no throws clause. The message is the part of
			// the path that failed.
			throw new IllegalArgumentException(name, e);
		}
	}

	private static Field find(Class<?> c, String name) throws NoSuchFieldException
	{
		// Walks up the superclasses so that inherited private fields are found too.
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void delete(File f)
	{
		// listFiles gives null for a plain file or a missing folder. Children go first because
		// File.delete fails on a folder that is not empty.
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
			{
				delete(c);
			}
		}
		f.delete();
	}
}
