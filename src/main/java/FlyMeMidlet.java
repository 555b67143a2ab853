/*
 * Creates the game canvas and its thread only on the first startApp, and later calls after a pause
 * just reshow it. Pause and destroy are passed to the canvas, and openGameChannel asks the
 * platform to open a page, ignoring any failure.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：建立游戏画面并启动它的线程
 */
public final class FlyMeMidlet extends MIDlet
{
	static FlyMeMidlet instance = null;
	static Displayable mainScreen = null;
	private GameCanvas canvas = null;

	protected final void startApp()
	{
		instance = this;
		if (canvas == null)
		{
			canvas = new GameCanvas();
			mainScreen = canvas;
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(mainScreen);
	}

	protected final void pauseApp()
	{
		canvas.onHide();
	}

	protected final void destroyApp(boolean unconditional)
	{
		canvas.stopRunning();
	}

	// 访问游戏频道
	static void openGameChannel()
	{
		try
		{
			instance.platformRequest("http://wap.games.example");
		} catch (Exception ep)
		{
		}
	}
}
