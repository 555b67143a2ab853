/*
 * Loads the next boss file on its own thread, builds a phase-0 Stage from it, publishes both to
 * the canvas and advances the level. The game loop flag is set back to true even after an
 * IOException.
 */
import java.io.IOException;

/**
 * BOSS大战中在后台载入下一个BOSS
 */
public final class NextStageLoader extends Thread
{
	private GameCanvas canvas;

	NextStageLoader(GameCanvas gameCanvas)
	{
		canvas = gameCanvas;
	}

	public final void run()
	{
		try
		{
			LoaderThreadLevelLoader loader = new LoaderThreadLevelLoader();
			loader.load(getClass().getResourceAsStream("b" + (GameCanvas.getChapter(canvas) + 1) + ".b"));
			Stage stage = new Stage();
			stage.init(loader, (byte) 0);
			canvas.bossData = loader;
			canvas.stage = stage;
			GameCanvas.advanceLevel(canvas);
		}
		catch (IOException ep)
		{
		}
		canvas.gameLoopRunning = true;
	}
}
