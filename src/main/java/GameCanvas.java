/*
 * Runs a vertically scrolling shoot-'em-up on a fixed 240x320 full-screen canvas, where one object
 * paints the screens, takes key and touch input and, through run(), drives the game loop. Control
 * is a two-level state machine in mainState and subState: run() advances the current state once
 * per frame, paint() draws it, and the key and pointer handlers move between states. Transitions
 * go through changeState(), which only records the target and parks mainState at 4, so the next
 * loop frame frees the old state's resources and loads the new ones before the switch. During
 * play, fixed-size pools of enemies, shots, particles and pickups are reused by their active,
 * finished or free flags; updateGame() moves and collides them and drawGame() renders them with
 * the HUD. Progress is kept as one small record in a record store, and high scores go through
 * HighScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Score cost of each exchange, indexed by menuIndex inside exchangePoints(). Cases 0 to 6
	 * there read entries 0 to 6, while the shop's on-screen list and buildShopText() cover only
	 * the first four.
	 */
	private static int exchangeCosts[] = {10000, 10000, 20000, 20000, 50000, 20000, 1};
	/**
	 * Set by the constructor to the one canvas; drawGame() reads frameCounter through it for
	 * blinking, and other classes can reach the game through it.
	 */
	static GameCanvas instance = null;
	private boolean isPaused = false;
	private byte pendingState = 0;
	/**
	 * Values used in the code: 1 splash, 2 menus and front-end screens, 3 play and its result
	 * screens, 4 pending transition, 5 logo animation, 124 promo screen; subState picks the screen
	 * inside each.
	 */
	private byte mainState = -1;
	private byte subState = -1;
	/**
	 * prevState and prevSubState record where a transition came from, and nextState and
	 * nextSubState where it goes. changeState() fills them and run() resets all four to -1 once
	 * the switch is done, so -1 in both next fields means nothing is pending.
	 */
	private byte prevState = -1;
	private byte prevSubState = -1;
	private byte nextState = -1;
	private byte nextSubState = -1;
	/**
	 * Cleared to end the loop in run(), which then calls notifyDestroyed on the MIDlet.
	 */
	private boolean running = true;
	private boolean pauseMenuOpen = false;
	/**
	 * Current chapter 0 to 4; 4 selects the boss-only stage built by loadStage() instead of a
	 * scripted chapter from loadChapter().
	 */
	private byte chapterIndex = 0;
	public static byte mode = 0;
	LoaderThreadLevelLoader bossData = null;
	Stage stage = null;
	private Image background = null;
	private int scrollY = 0;
	short frameCounter = 0;
	LevelData levelData = null;
	/**
	 * Byte offset of the next 8-byte spawn record in levelData.spawnData; it counts down by 8, and
	 * spawning stops once it goes negative.
	 */
	private short spawnIndex = 0;
	/**
	 * Frame count, compared with elapsedFrames, at which the record at spawnIndex fires; it is the
	 * record's first byte times 20.
	 */
	private long nextSpawnTime = 0L;
	/**
	 * Chosen save slot, kept in 0..2 by wrapByte() on the slot screen; loadProgress() reads the
	 * matching profile.
	 */
	private byte saveSlot = 0;
	Player2 player = null;
	private Profile profile = new Profile();
	/**
	 * Pools created per level; during play their slots are reused through active, finished or free
	 * flags instead of being reallocated.
	 */
	private Enemy enemies[] = null;
	private Bullet enemyShots[] = null;
	private Bullet playerShots[] = null;
	private Particle particles[] = null;
	private Enemy visibleEnemies[] = null;
	private short visibleCount = 0;
	/**
	 * Fixed image slots shared by all screens; each state fills the indexes it draws (for example
	 * 0 to 10, 21 and 22 during play), and clearImages() nulls them all.
	 */
	private Image images[] = new Image[100];
	/**
	 * Path-keyed image cache used by loadImage(): the names and images arrays are parallel, and
	 * cachedImageCount marks how many entries are live, at most 100.
	 */
	private Image cachedImages[] = new Image[100];
	private String cachedImageNames[] = new String[100];
	private byte cachedImageCount = 0;
	private Pickup pickups[] = new Pickup[5];
	private TextRenderer scoreFont = null;
	private TextRenderer bigFont = null;
	/**
	 * Values copied to and from the save record; when a saved game resumes, savedFire is applied
	 * back as fire level savedFire - 1.
	 */
	private byte savedLives = 3;
	private byte savedFire = 1;
	int score = 0;
	static Random random = new Random();
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Scratch rectangles laid out as {x, y, width, height}. Collision code and the touch handlers
	 * both overwrite them, so a value holds only until the next method that fills them.
	 */
	static int hitRectA[] = new int[4];
	private static int rectTmpA[] = new int[4];
	private static int rectTmpB[] = new int[4];
	private static int touchRectC[] = new int[4];
	private static int touchRectD[] = new int[4];
	/**
	 * Shared countdown whose meaning depends on the screen: the delay before the game-over check,
	 * the pause after a boss falls, the delay after the video and the shop message's display time.
	 */
	private short timer = 0;
	private VideoSprite videoSprite = null;
	private byte menuIndex = 0;
	private byte menuDirection = 0;
	/**
	 * Frame budget in milliseconds for run(); the splash starts at 142, menus use 50 and the video
	 * 284.
	 */
	private long targetFrameMs;
	private byte pauseMenuIndex = 0;
	private int elapsedFrames = 0;
	private boolean rewardLevelOn = false;
	private String message;
	private boolean needsReset = false;
	private static boolean soundOn = true;
	private Player players[] = new Player[7];
	private Player currentPlayer = null;
	private boolean loading = false;
	private String introLines[] = null;
	private String endingLines[] = null;
	private String shopLines[] = null;
	private String creditLines[] = null;
	/**
	 * Help page count and current page; the key handlers clamp the page and taps wrap it within
	 * 0..menuCount-1.
	 */
	private short menuCount = 1;
	private short menuSelection = 0;
	private boolean firstRun = true;
	private byte chapterNo = 0;
	private boolean canvasReady = false;
	private Menu mainMenu = null;
	private Menu secondMenu = null;
	private Menu slotMenu = null;
	private boolean hasSave;
	/**
	 * Titles shown during the first 60 frames of play, indexed by chapterIndex.
	 */
	private String chapterNames[] = {"第一关：街道", "第二关：广场", "第三关：森林", "第四关：废墟", "特别关：BOSS大战"};
	private byte rankRow = -1;
	private byte nameCharPos = -1;
	private boolean nameEditing = false;
	private char nameChars[] = new char[3];
	private boolean nameInputDone = true;
	private int returnState = 0;
	private boolean mainMenuLoaded = false;
	private Image rewardImages[] = new Image[5];
	/**
	 * Y of the first text line on the scrolling story and ending screens; starting at 320 puts the
	 * text just below the screen, and each paint moves it up 4 pixels.
	 */
	private short scrollOffset = 320;
	private boolean introAllowed = true;
	boolean gameLoopRunning = true;
	private boolean shown = false;
	private boolean fromGame = false;
	/**
	 * Dialogue pages per chapter: the first index is the chapter, the second a page, the third the
	 * lines of that page.
	 */
	private String storyDialogues[][][] = {
		{
			{"总部：呼叫呼叫。"},
			{"我方：请说！"},
			{"总部：这是被", "寄生的地球方", "面移动要塞，"},
			{"攻击力强大，", "外壳脱落之后", "才是真正强大"},
			{"的敌人！"}
		}, {
			{"总部：请进行", "机体记录。"},
			{"我方：准备完", "毕。"},
			{"总部：原为赤", "道环自动防御", "主系统攻击形"},
			{"态，由于感染", "病毒，因此也", "将对你进行攻"},
			{"击！"}
		}, {
			{"总部：这是前", "哨战重火力战", "舰，被侵占后"},
			{"机械和生物相", "融合，破坏力", "无法估计！"},
			{"我方：誓死完", "成任务！"}
		}, {
			{"总部：这是相", "当于游离星的", "母系女王蜂，"},
			{"消灭它，成为", "全人类的英雄", "吧！"},
			{"我方：是！"}
		}, {
			{"遭遇战开始！"}
		}
	};
	/**
	 * Shield charges bought in the shop, capped at 3 by exchangePoints().
	 */
	private int protectCount = 0;
	static int pauseTicks = 0;
	/**
	 * shieldMs adds up shield time in milliseconds, while nowMs and lastMs hold the current and
	 * previous samples used by checkShieldTimeout(); a sample of 0 means there is no previous
	 * reading.
	 */
	private long shieldMs = 0L;
	private long nowMs = 0L;
	private long lastMs = 0L;
	static boolean shieldOn = false;
	/**
	 * Minimum step length in milliseconds for the logo animation, and also the hold time of most
	 * rows in introScript.
	 */
	private static int frameDelayMs = 40;
	private long lastFrameMs = 0L;
	private Image logo51 = null;
	private Image logo52 = null;
	private Image logoBackground = null;
	private Image logoFrames[];
	/**
	 * Row of introScript being shown; run() advances it and drawLogoIntro() reads it.
	 */
	private static int introStep = 0;
	/**
	 * Screen x of the three logo columns before the shared shift of 92 - introScroll, which is 32
	 * while introScroll is 60.
	 */
	private int introX[] = { 35, 88, 140 };
	/**
	 * Vertical offsets fed into introScript; drawLogoIntro() adds the chosen one to y 100.
	 */
	private int logoOffsets[] = { 16, 14, 5, 1, -3, -2, 2 };
	private int logo5Marks[];
	private int introScript[][];
	private static int introScroll = 60;
	/**
	 * Key used with SettingsStore; a stored value of 1 marks the game as registered.
	 */
	private static String saveKey = "hasPayed";
	private int pendingSave;
	private boolean showingPromo;
	/**
	 * When false, the boss phase switches to the promo screen once promoTicks reaches 50 unpaused
	 * boss-phase frames.
	 */
	private static boolean registered;
	private int promoTicks;

	/**
	 * Any exception from the player, including the NullPointerException raised when no player is
	 * set, is caught and ignored.
	 */
	private void stopMusic()
	{
		try
		{
			currentPlayer.stop();
		}
		catch (Exception ep)
		{
		}
	}

	/**
	 * Does nothing until the sound prompt screen sets canvasReady; after that it stops or starts
	 * currentPlayer to match soundOn and ignores player errors.
	 */
	private void updateMusic()
	{
		if (!canvasReady)
			return;

		if (!soundOn)
		{
			stopMusic();
			return;
		}
		if (soundOn)
		{
			try
			{
				currentPlayer.start();
			}
			catch (Exception ep)
			{
			}
		}
	}

	/**
	 * The names array is left as it is, but entries past cachedImageCount are never searched, so
	 * later loads overwrite them from index 0. The gc request helps free image memory before the
	 * next state loads.
	 */
	private void clearImageCache()
	{
		for (int i = 0; i < cachedImageCount; i++)
		{
			cachedImages[i] = null;
		}
		cachedImageCount = 0;
		System.gc();
	}

	/**
	 * Returns the cached image for a path, loading and appending it on first use, so repeated
	 * paths share one Image; images[7] and images[8], for example, both get the same "/b1.png"
	 * object. Returns null when the resource can't be read.
	 */
	public final Image loadImage(String path)
	{
		try
		{
			int idx = 0;
			for (; idx < cachedImageCount; idx++)
			{
				if (cachedImageNames[idx].equals(path))
				{
					break;
				}
			}
			// idx equals cachedImageCount only when the search found no match.
			if (idx >= cachedImageCount)
			{
				idx = cachedImageCount;
				cachedImages[cachedImageCount] = Image.createImage(path);
				cachedImageNames[cachedImageCount] = path;
				cachedImageCount = (byte) (cachedImageCount + 1);
			}
			return cachedImages[idx];
		} catch (IOException ep)
		{
			return null;
		}
	}

	/**
	 * Builds the logo animation script, then schedules the first transition to splash sub-state 10
	 * through changeState(), so run()'s first frame loads the game logo. Finally it reads the
	 * registration flag from SettingsStore.
	 */
	public GameCanvas()
	{
		// These offsets also serve as markers: for tile 5, drawLogoIntro() compares a row's offset
		// with them to choose an image instead of using the offset as a y shift.
		logo5Marks = new int[] { 18, 15, -2, 0 };
		// 片头动画脚本：每行三组（图块, 偏移），最后一列为停留毫秒数
		introScript = new int[][]
		{
			{ 2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], 500 },
			{ 2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2], frameDelayMs },
			{ 2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1], frameDelayMs },
			{ 2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0], frameDelayMs, 2 },
			{ -1, logo5Marks[0], -1, logo5Marks[0], -1, logo5Marks[0], frameDelayMs },
			{ -1, logo5Marks[0], 5, logo5Marks[0], -1, logo5Marks[0], frameDelayMs },
			{ -1, logo5Marks[0], 5, logo5Marks[1], -1, logo5Marks[0], frameDelayMs },
			{ -1, logo5Marks[0], 5, logo5Marks[2], -1, logo5Marks[0], frameDelayMs },
			{ -1, logo5Marks[0], 5, logo5Marks[3], -1, logo5Marks[0], frameDelayMs },
			{ -1, logo5Marks[0], 5, logo5Marks[0], -1, logo5Marks[0], frameDelayMs },
			{ -1, logo5Marks[0], 5, logo5Marks[1], 5, logo5Marks[0], frameDelayMs, 1 },
			{ -1, logo5Marks[0], 5, logo5Marks[2], 5, logo5Marks[1], frameDelayMs },
			{ 5, logo5Marks[0], 5, logo5Marks[3], 5, logo5Marks[2], frameDelayMs },
			{ 5, logo5Marks[1], 5, logo5Marks[0], 5, logo5Marks[3], frameDelayMs },
			{ 5, logo5Marks[2], 5, logo5Marks[1], 5, logo5Marks[0], frameDelayMs },
			{ 5, logo5Marks[3], 5, logo5Marks[2], 5, logo5Marks[1], frameDelayMs },
			{ 5, logo5Marks[0], 5, logo5Marks[3], 5, logo5Marks[2], frameDelayMs },
			{ 5, logo5Marks[1], 5, logo5Marks[0], 5, logo5Marks[3], frameDelayMs },
			{ 5, logo5Marks[2], 2, logoOffsets[0], 5, logo5Marks[0], frameDelayMs },
			{ 5, logo5Marks[3], 2, logoOffsets[1], 5, logo5Marks[1], frameDelayMs },
			{ 5, logo5Marks[0], 2, logoOffsets[2], 5, logo5Marks[2], frameDelayMs },
			{ 5, logo5Marks[1], 2, logoOffsets[3], 5, logo5Marks[3], frameDelayMs },
			{ 5, logo5Marks[2], 2, logoOffsets[4], 5, logo5Marks[0], frameDelayMs },
			{ 5, logo5Marks[3], 2, logoOffsets[5], 5, logo5Marks[1], frameDelayMs },
			{ 3, logoOffsets[0], 2, logoOffsets[6], 5, logo5Marks[2], frameDelayMs },
			{ 3, logoOffsets[1], 2, logoOffsets[6], 5, logo5Marks[3], frameDelayMs },
			{ 3, logoOffsets[2], 2, logoOffsets[6], 5, logo5Marks[0], frameDelayMs },
			{ 3, logoOffsets[3], 2, logoOffsets[6], 5, logo5Marks[1], frameDelayMs },
			{ 3, logoOffsets[4], 2, logoOffsets[6], 5, logo5Marks[2], frameDelayMs },
			{ 3, logoOffsets[5], 2, logoOffsets[6], 5, logo5Marks[3], frameDelayMs },
			{ 4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], frameDelayMs },
			{ 4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], frameDelayMs },
			{ 4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], frameDelayMs },
			{ 4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000 }
		};

		pendingSave = 0;
		promoTicks = 0;
		mainState = -1;
		subState = -1;
		// mainState becomes 4 here, so no state is painted before run() completes this transition.
		changeState(1, 10, false);
		setFullScreenMode(true);
		instance = this;
		if (SettingsStore.readInt(saveKey) == 1)
		{
			registered = true;
		} else
		{
			registered = false;
		}
	}

	/**
	 * Draws the screen for mainState and subState at fixed 240x320 coordinates. A few screens also
	 * move state forward here: the story and ending text scroll on each paint, the shop message
	 * countdown ticks, the slot menu updates, and the promo case returns to the main menu once the
	 * promo is no longer shown.
	 */
	protected final void paint(Graphics g)
	{
		switch (mainState)
		{
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			return;

		case 2:
			switch (subState)
			{
			case 20:
				videoSprite.draw(g, 144, 191);
				break;

			case 21:
				drawHelp(g, 1);
				break;

			// Main menu: menuIndex 0 to 6 selects the item mainMenu draws, and the menu variant
			// follows the sound setting.
			case 23:
				g.drawImage(images[4], 0, 0, Graphics.LEFT | Graphics.TOP);
				mainMenu.setVariant(soundOn ? (byte) 0 : (byte) 1);
				mainMenu.x = 120;
				mainMenu.y = 175;
				mainMenu.drawItem(g, menuIndex);
				g.setClip(56, 164, 16, 22);
				// images[7] is a strip of 16-pixel arrow frames seen through 16x22 clips. The left
				// clip at x 56 shows strip offset 0, or 16 while menuDirection is -1; the right
				// clip at 168, with the image at 136, shows offset 32, or 48 while menuDirection
				// is 1.
				g.drawImage(images[7], 56 - (menuDirection == -1 ? 16 : 0), 164, Graphics.LEFT | Graphics.TOP);
				g.setClip(168, 164, 16, 22);
				g.drawImage(images[7], 136 - (menuDirection == 1 ? 16 : 0), 164, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, 240, 320);
				if (menuIndex == 2)
				{
					g.drawImage(images[15], 120, 183, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;

			// Slot selection: update() runs on every paint, and refresh() runs only after the menu
			// reports a change; clearing the flag makes it refresh once per change.
			case 24:
				g.setColor(0x546314);
				g.fillRect(0, 0, 240, 320);
				slotMenu.x = 120;
				slotMenu.y = 160;
				slotMenu.update();
				if (slotMenu.changed)
				{
					slotMenu.refresh();
					slotMenu.changed = false;
				}
				slotMenu.draw(g);
				break;

			case 25:
				g.setColor(0x9F94FD);
				g.fillRect(0, 0, 240, 320);
				drawCredits(g);
				break;

			// Sound prompt. Setting canvasReady here lets updateMusic() act once the player
			// answers; both images come through the cache.
			case 26:
				canvasReady = true;
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setFont(font);
				images[0] = loadImage("/logo/gameLogo.png");
				images[3] = loadImage("/logo/soundAsk.png");
				g.drawImage(images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[3], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			case 27:
				g.setColor(0x9F94FD);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xFFFFFF);
				g.drawString("返回", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
				drawRanking(g);
				break;

			case 28:
				drawIntroStory(g);
				break;

			case 29:
				drawHelp(g, 0);
				break;

			case 30:
				g.setColor(0x9F94FD);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(images[14], 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("是否离开游戏?", 120, 135, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("确定", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("返回", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			case 31:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.setFont(font);
				g.drawString("开始新的游戏将会清空", 120, 2, Graphics.HCENTER | Graphics.TOP);
				g.drawString("以前的游戏记录，包括", 120, 22, Graphics.HCENTER | Graphics.TOP);
				g.drawString("关卡和分数。是否开始", 120, 42, Graphics.HCENTER | Graphics.TOP);
				g.drawString("新的游戏？", 120, 62, Graphics.HCENTER | Graphics.TOP);
				g.drawString("是", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("否", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			// Chapter select: entries 2 to 4 also show rewardImages[menuIndex - 2] above the menu.
			case 120:
				secondMenu.x = 120;
				secondMenu.y = 160;
				secondMenu.drawItem(g, menuIndex);
				if (menuIndex != 0 && menuIndex != 1)
				{
					if (menuIndex >= 2 && menuIndex <= 4)
					{
						g.drawImage(rewardImages[menuIndex - 2], getWidth() >> 1, 84, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;

			case 121:
				g.drawImage(images[14], 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setFont(font);
				g.setColor(0xffffff);
				g.drawString("你确定要访问游戏", 120, 140, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("频道并退出游戏吗？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xffffff);
				g.drawString("确认", 2, 300, Graphics.LEFT | Graphics.TOP);
				g.drawString("返回", 200, 300, Graphics.LEFT | Graphics.TOP);
				break;

			case 122:
				g.drawImage(images[14], 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setFont(font);
				g.setColor(0xffffff);
				g.drawString("更多精彩游戏", 120, 140, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("尽在游戏频道", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("wap.games.example", 120, 180, Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xffffff);
				g.drawString("确认", 2, 300, Graphics.LEFT | Graphics.TOP);
				g.drawString("退出", 200, 300, Graphics.LEFT | Graphics.TOP);
				break;

			default:
				break;
			}
			return;

		case 3:
			switch (subState)
			{
			case 32:
			{
				final String end = " -= 完 =-";
				// The ending text is wrapped on the first paint and kept for later paints.
				if (endingLines == null)
					endingLines = wrapText("最勇敢冒险者从神秘的世界回来之后并未带回任何东西，他明白遗迹文明只会给他们的世界带来毁灭和灾难。如精灵王很久以前留下的告诫一样，别为过去的东西而难过，请为拥有的东西而自豪，做一个知足的傻瓜吧。", 196, 0, font);
				// Scrolls 4 pixels per paint and clamps at endY, which is minus one line height
				// per text line, so scrolling stops once the last line has moved above the top.
				// Example: a font height of 12 gives fh 14; with 10 lines, endY is -140, and the
				// end mark, drawn 6 lines after the last one, rests at -140 + 14 * 16 = 84.
				scrollOffset -= 4;
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);
				g.setFont(font);
				int fh = font.getHeight() + 2;
				short endY = (short) (-(font.getHeight() + 2) * endingLines.length);
				if (scrollOffset < endY)
				{
					scrollOffset = endY;
				}
				// The clip leaves the bottom line free for the two soft-key labels, so scrolling
				// text never covers them.
				g.setClip(0, 0, 240, 320 - font.getHeight() - 2);
				g.setColor(0xffffff);
				// Every line uses the x that centres the first line; wrapText() makes lines of
				// about equal width, so the block stays roughly centred.
				int tx = (240 - font.stringWidth(endingLines[0])) / 2;
				int i = 0;
				for (; i < endingLines.length; i++)
					drawOutlinedText(g, endingLines[i], tx, scrollOffset + fh * i, 0xFFFFFF, 0x000000, Graphics.LEFT | Graphics.TOP);
				drawOutlinedText(g, end, 120, scrollOffset + fh * (i + 6), 0xFFFFFF, 0x000000, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, 240, 320);
				g.drawString("继续游戏", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("进入排行", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}

			case 33:
				drawGame(g);
				break;

			case 34:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString((new StringBuffer("积分：")).append(score).toString(), 120, 170, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("保存游戏", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("进入下一关", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			case 35:
				drawGame(g);
				break;

			case 36:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString("游戏结束！", 120, 40, Graphics.HCENTER | Graphics.TOP);
				g.drawString("再次继续本关？", 120, 65, Graphics.HCENTER | Graphics.TOP);
				g.drawString("确认", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("取消", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			case 37:
			{
				g.setFont(font);
				g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setFont(font);
				// The shop lists four entries; menuIndex picks the highlighted one and the detail
				// text shown beside it.
				drawMenu(g, new String[] { "血量上限", "炸弹上限", "生命上限", "火力升级" }, menuIndex);
				g.setColor(0xffffff);
				switch (menuIndex)
				{
				case 0:
					g.drawString("目前血量上限", 77, 39, Graphics.LEFT | Graphics.TOP);
					// Shows the current capacity: maxHealth() - 1 for health, player.lives + 1 for
					// lives and stats[2] + 1 for fire level.
					g.drawString(String.valueOf(player.ship.maxHealth() - 1), 77, 56, Graphics.LEFT | Graphics.TOP);
					break;

				case 1:
					g.drawString("目前炸弹上限", 77, 39, Graphics.LEFT | Graphics.TOP);
					g.drawString(String.valueOf(player.maxBombs()), 77, 56, Graphics.LEFT | Graphics.TOP);
					break;

				case 2:
					g.drawString("目前生命上限", 77, 39, Graphics.LEFT | Graphics.TOP);
					g.drawString(String.valueOf(player.lives + 1), 77, 56, Graphics.LEFT | Graphics.TOP);
					break;

				case 3:
					g.drawString("目前火力等级", 77, 39, Graphics.LEFT | Graphics.TOP);
					g.drawString(String.valueOf(player.stats[2] + 1), 77, 56, Graphics.LEFT | Graphics.TOP);
					break;

				case 4:
					g.drawString(rewardLevelOn ? "奖励关已启动" : "奖励关未启动", 72, 34, Graphics.LEFT | Graphics.TOP);
					break;

				case 5:
					g.drawString("启动超级变身", 72, 34, Graphics.LEFT | Graphics.TOP);
					g.drawString("未知秒后关闭", 72, 54, Graphics.LEFT | Graphics.TOP);
					break;

				case 6:
					g.drawString("目前护罩数量", 72, 34, Graphics.LEFT | Graphics.TOP);
					g.drawString((new StringBuffer()).append(protectCount).toString(), 72, 54, Graphics.LEFT | Graphics.TOP);
					break;

				default:
					break;
				}
				g.setColor(0xffffff);
				g.drawString((new StringBuffer("积分：")).append(String.valueOf(score)).toString(), 80, 113, Graphics.LEFT | Graphics.TOP);

				// shopLines is built on first use and rebuilt whenever the selection moves;
				// releaseLevel() clears it.
				if (shopLines == null)
					buildShopText();

				int topth = font.getHeight();
				g.setColor(0xFFFFFF);
				for (int i = 0; i < shopLines.length; i++)
				{
					if (shopLines[i] != null)
					{
						g.drawString(shopLines[i], 12, 140 + topth * i, Graphics.LEFT | Graphics.TOP);
					}
				}
				// The message box stays while timer counts down. exchangePoints() sets it to 20,
				// so the box shows for 21 paints, and keyPressed() ignores shop keys until timer
				// has fallen to 0.
				if (timer-- >= 0)
				{
					g.drawImage(images[4], 120, 120, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0xffffff);
					g.drawString(message, 120, 111, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			}

			case 38:
				g.setColor(0x9F94FD);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xFFFFFF);
				g.drawString("返回", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
				drawRanking(g);
				break;

			case 39:
				drawHelp(g, 1);
				break;

			case 40:
				g.setFont(font);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString("是否返回主菜单?", 120, 135, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("确定", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("返回", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			case 41:
				System.out.println("保存游戏");
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString("保存成功", 120, 170, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("进入下一关", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			default:
				break;
			}
			return;

		// Transition screen: the loading text is painted only when the transition asked for it,
		// and run() forces this paint before it starts loading.
		case 4:
			if (loading)
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString("游戏载入中 ...", 120, 160, Graphics.HCENTER | Graphics.TOP);
			}
			return;

		case 5:
			drawLogoIntro(g);
			break;

		// Promo screen; once showingPromo is cleared, the next paint schedules the main menu.
		case 124:
			if (showingPromo)
			{
				SplashScreen.draw(g);
				return;
			}
			changeState(2, 23, true);
			return;

		default:
			break;
		}
	}

	/**
	 * Starts effect fxType from the level's effect table at the given point, reusing the first
	 * finished particle; when all particles are busy, the effect is dropped.
	 */
	final void spawnParticle(byte fxType, short centerX, short centerY)
	{
		EffectType def = levelData.effects[fxType];
		for (int i = 0; i < particles.length; i++)
		{
			Particle e;
			if ((e = particles[i]).finished)
			{
				e.effect = def;
				e.start();
				e.x = centerX;
				e.y = centerY;
				return;
			}
		}
	}

	/**
	 * Adds the boss bonus and sets timer to 60, which the boss branch in run() counts down before
	 * the result screen.
	 */
	final void onLevelPass()
	{
		timer = 60;
		score += stage.boss.bonus;
	}

	/**
	 * Plays the enemy's death effect and adds its score value, both read from the enemy type data;
	 * enemies marked to drop an item leave a pickup.
	 */
	final void onEnemyKilled(Enemy enemy)
	{
		spawnParticle(enemy.type.data[2], (short) enemy.body.position.x.get(), (short) enemy.body.position.y.get());
		score += enemy.type.data[23];
		if (enemy.dropsItem)
		{
			// random.nextInt() & 0xFF is 0..255, so kind 0 drops when the value is below 85 (about
			// a third of the time) and kind 1 drops otherwise.
			int dropType = (random.nextInt() & 0xFF) < 85 ? 0 : 1;
			spawnPickup((short) enemy.body.position.x.get(), (short) enemy.body.position.y.get(), (byte) dropType);
		}
	}

	final void resetStageTimer()
	{
		timer = 60;
	}

	/**
	 * Four effect-2 bursts 10 pixels diagonally around the player, then a kind-1 pickup placed so
	 * its centre sits at the player's x and half the ship's height below player.y.
	 */
	final void spawnExplosion()
	{
		timer = 60;
		spawnParticle((byte) 2, (short) (player.x.get() - 10), (short) (player.y.get() - 10));
		spawnParticle((byte) 2, (short) (player.x.get() + 10), (short) (player.y.get() - 10));
		spawnParticle((byte) 2, (short) (player.x.get() - 10), (short) (player.y.get() + 10));
		spawnParticle((byte) 2, (short) (player.x.get() + 10), (short) (player.y.get() + 10));
		Pickup unit;
		if ((unit = spawnPickup((short) 0, (short) 0, (short) 1)) != null)
		{
			short centerX = (short) player.x.get();
			short centerY = (short) (player.y.get() + player.ship.image.getHeight() / 2);
			unit.position.x.set((short) (centerX - unit.frames[0].getWidth() / 2));
			unit.position.y.set((short) (centerY - unit.frames[0].getHeight() / 2));
			unit.start();
		}
	}

	/**
	 * Claims the first inactive slot of the player-shot pool and resets its target, damage,
	 * position, velocity, pattern and flags so nothing carries over from its last use; returns
	 * null when every slot is busy.
	 */
	final Bullet spawnPlayerShot(Pattern pattern, short x, short y, short damage, FixedValue velocityX, FixedValue velocityY)
	{
		for (int i = 0; i < playerShots.length; i++)
		{
			Bullet bullet;
			if (!(bullet = playerShots[i]).active)
			{
				bullet.active = true;
				bullet.target = null;
				bullet.damage = damage;
				bullet.position.set(x, y);
				bullet.velocity.assign(velocityX, velocityY);
				bullet.pattern = pattern;
				bullet.bouncing = false;
				bullet.hostile = true;
				return bullet;
			}
		}
		return null;
	}

	/**
	 * Claims the first inactive enemy-shot slot; when all 256 are busy, the shot is not fired and
	 * nothing reports it.
	 */
	final void spawnEnemyShot(Pattern pattern, short x, short y, short damage, FixedValue velocityX, FixedValue velocityY)
	{
		for (int i = 0; i < enemyShots.length; i++)
		{
			Bullet bullet;
			if (!(bullet = enemyShots[i]).active)
			{
				bullet.active = true;
				bullet.target = null;
				bullet.damage = damage;
				bullet.position.set(x, y);
				bullet.velocity.assign(velocityX, velocityY);
				bullet.pattern = pattern;
				bullet.hostile = false;
				if (bullet.pattern.data[9] == 1)
				{
					bullet.hostile = false;
					bullet.bouncing = false;
					return;
				}
				break;
			}
		}
	}

	/**
	 * Places a kind 0 or kind 1 pickup in the first of the five free slots and returns it, or null
	 * when none is free. It starts at speed 3, pointing straight down (0, 1) rotated by
	 * random.nextInt() % 45, a value from -44 to 44.
	 */
	private Pickup spawnPickup(short x, short y, short kind)
	{
		Pickup pi = null;
		for (int i = 0; i < pickups.length; i++)
		{
			if (!pickups[i].free)
				continue;
			Pickup j = pickups[i];
			Image a = kind == 0 ? images[7] : images[9];
			Image b = kind == 0 ? images[8] : images[10];
			j.position.set(x, y);
			j.velocity.set((short) 0, (short) 1);
			j.velocity.rotate((short) (random.nextInt() % 45));
			j.velocity.scale((short) 3);
			j.free = false;
			j.bounceTime = 240;
			j.dropTime = 240;
			j.kind = (byte) kind;
			j.frames[0] = a;
			j.frames[1] = b;
			j.bounds[0] = 0;
			j.bounds[1] = 0;
			j.bounds[2] = (short) (240 - a.getWidth());
			// The right and bottom bounds limit the image's top-left corner, so subtracting the
			// image size keeps the whole pickup inside x 0..240 and y 0..266.
			j.bounds[3] = (short) (266 - a.getHeight());
			(pi = pickups[i]).start();
			break;
		}
		return pi;
	}

	/**
	 * Overlap test for {x, y, width, height} rectangles with strict comparisons, so rectangles
	 * that only share an edge don't intersect. Example: (0,0,10,10) and (10,0,5,5) fail, because 0
	 * + 10 > 10 is false.
	 */
	static boolean intersects(int a[], int b[])
	{
		if (a[0] < b[0] + b[2] && a[0] + a[2] > b[0] && a[1] < b[1] + b[3] && a[1] + a[3] > b[1])
		{
			return true;
		}
		return false;
	}

	/**
	 * Applies the shop item at menuIndex. On success it deducts the cost and sets the success
	 * message; otherwise it reports the item at its limit (checked before the score) or too few
	 * points. timer = 20 makes paint() show the message and blocks shop keys meanwhile.
	 */
	private void exchangePoints()
	{
		timer = 20;
		int cost = exchangeCosts[menuIndex];
		switch (menuIndex)
		{
		case 0:
			if (player.ship.maxHealth() < 7 && score >= cost)
			{
				player.setMaxHealth(player.ship.maxHealth() + 1);
				message = "兑换成功！";
				score -= cost;
				return;
			}
			if (player.ship.maxHealth() >= 7)
			{
				message = "无法兑换，已到最大值";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
				return;
			}
			break;

		case 1:
		{
			int bombs;
			if ((bombs = player.maxBombs()) < 9 && score >= cost)
			{
				message = "兑换成功！";
				score -= cost;
				// Bomb capacity is not changed on the player here; the profile byte at 37 plus
				// player.stats[4] is raised instead.
				byte slot = player.stats[4];
				profile.data[slot + 37]++;
				return;
			}
			if (bombs >= 9)
			{
				message = "无法兑换，已到最大值";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
				return;
			}
			break;
		}

		case 2:
			if (player.lives + 1 < 7 && score >= cost)
			{
				player.lives++;
				message = "兑换成功！";
				score -= cost;
				return;
			}
			if (player.lives + 1 >= 7)
			{
				message = "无法兑换，已到最大值。";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
				return;
			}
			break;

		// Fire level is stored in stats[2] as 0..2 and shown as 1..3.
		case 3:
			if (player.stats[2] < 2 && score >= cost)
			{
				player.stats[2]++;
				player.stats[3] = 1;
				message = "兑换成功！";
				score -= cost;
				return;
			}
			if (player.stats[2] >= 2)
			{
				message = "无法兑换，已到最大值";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
				return;
			}
			break;

		case 4:
			if (!rewardLevelOn && score >= cost)
			{
				rewardLevelOn = true;
				message = "兑换成功！";
				score -= cost;
				return;
			}
			if (rewardLevelOn)
			{
				message = "无法兑换，已经启动了。";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
				return;
			}
			break;

		case 5:
			if (player.ship.maxHealth() < 7 && score >= cost)
			{
				player.setMaxHealth(player.ship.maxHealth() + 1);
				message = "兑换成功！";
				score -= cost;
				return;
			}
			if (player.ship.maxHealth() >= 7)
			{
				message = "无法兑换，已到最大值。";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
				return;
			}
			break;

		case 6:
			if (protectCount < 3 && score >= cost)
			{
				protectCount++;
				message = "兑换成功！";
				score -= cost;
				return;
			}
			if (protectCount >= 3)
			{
				message = "无法兑换，已到最大值。";
				return;
			}
			if (score < cost)
			{
				message = "无法兑换，积分不足。";
			}
			break;

		default:
			break;
		}
	}

	private void spawnBossEnemy()
	{
		// 敌机池的最后一格留给BOSS
		Enemy boss = enemies[enemies.length - 1];
		// Uses type 0 of the level's enemy list with flag value -2 and the boss stage's position.
		// The regular update and draw loops skip this last slot, so only the body-contact check
		// touches it.
		boss.init(levelData.enemyTypes[0], (short) -2);
		boss.body.position.copy(stage.body.position);
		boss.dropsItem = false;
		stage.bossEnemy = boss;
	}

	/**
	 * Walks visibleEnemies while the current enemy's y is greater than player.y - 20 and entries
	 * remain; the first pass reads entry 0 again. It returns the first enemy at or above that
	 * line, or the last visible one when none qualifies, and null when nothing is visible.
	 */
	final Enemy findLowestEnemy()
	{
		if (visibleCount > 0)
		{
			int m = 0;
			Enemy e = visibleEnemies[0];
			for (; e.body.position.y.get() > player.y.get() - 20 && m < visibleCount; )
			{
				e = visibleEnemies[m++];
			}
			return e;
		}
		return null;
	}

	private void clearImages()
	{
		for (int i = 0; i < images.length; i++)
		{
			images[i] = null;
		}
	}

	/**
	 * Frees everything a level loaded. The player is kept unless needsReset is set, so lives and
	 * upgrades carry into the next chapter.
	 */
	private void releaseLevel()
	{
		stage = null;
		bossData = null;
		background = null;
		if (needsReset)
			player = null;
		enemyShots = null;
		enemies = null;
		playerShots = null;
		levelData = null;
		particles = null;
		visibleEnemies = null;
		clearImageCache();
		shopLines = null;
		System.gc();
	}

	/**
	 * Called when leaving the splash state.
	 */
	private void unloadAll()
	{
		clearImages();
		clearImageCache();
		System.gc();
	}

	/**
	 * Sets up the boss-only chapter: level data from "/c4.b" with bossTime 5, so run() switches to
	 * the boss phase after five frames, and the boss from "b" + (chapterNo + 1) + ".b". The enemy
	 * pool holds only the boss slot.
	 */
	private int loadStage()
	{
		try
		{
			enemies = new Enemy[1];
			enemyShots = new Bullet[256];
			playerShots = new Bullet[128];
			particles = new Particle[30];
			visibleEnemies = new Enemy[1];
			visibleCount = 0;

			for (int i = 0; i < enemies.length; i++)
			{
				enemies[i] = new Enemy();
			}
			for (int i = 0; i < enemyShots.length; i++)
			{
				enemyShots[i] = new Bullet();
				enemyShots[i].index = (short) i;
			}
			for (int i = 0; i < playerShots.length; i++)
			{
				playerShots[i] = new Bullet();
			}
			levelData = new LevelData();
			levelData.load(getClass().getResourceAsStream("/c4.b"));
			levelData.bossTime = 5L;
			background = loadImage(levelData.backgroundPath);
			scrollY = 0;
			// A new player, built from a freshly reset profile, is created only when
			// releaseLevel() dropped the old one; a kept player only gets reset(false).
			if (player == null)
			{
				player = new Player2();
				profile.reset();
				player.init(profile);
				player.reset(true);
			} else
			{
				player.reset(false);
			}
			for (int i = 0; i < particles.length; i++)
			{
				particles[i] = new Particle();
			}
			images[1] = loadImage("/hud_b.png");
			images[2] = loadImage("/num.png");
			images[0] = loadImage("/hud_health.png");
			images[3] = loadImage("/hud_pts.png");
			images[4] = loadImage("/ball_false.png");
			images[5] = loadImage("/ball_true.png");
			images[7] = loadImage("/b1.png");
			images[8] = loadImage("/b1.png");
			images[9] = loadImage("/p1.png");
			images[10] = loadImage("/p1.png");
			images[22] = loadImage("/life.png");
			String[] loliImages = { "/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png" };
			// shipType() picks one of the three portrait images, so it must return 0..2.
			images[21] = loadImage(loliImages[player.shipType()]);

			scoreFont = new TextRenderer();
			scoreFont.init("0123456789=", 8, 8, -1, loadImage("/num.png"));
			bigFont = new TextRenderer();
			bigFont.init("0123456789/", 16, 25, -1, loadImage("/num_big.png"));
			for (int i = 0; i < pickups.length; i++)
			{
				pickups[i] = new Pickup();
			}
			bossData = new LoaderThreadLevelLoader();
			bossData.load(getClass().getResourceAsStream((new StringBuffer("b")).append(chapterNo + 1).append(".b").toString()));
			stage = new Stage();
			stage.init(bossData, (byte) 0);
		}
		catch (IOException ep)
		{
		}
		// Spawning starts from the record that lastSpawnIndex() returns; its first byte times 20
		// is the frame at which it fires.
		spawnIndex = levelData.lastSpawnIndex();
		nextSpawnTime = levelData.spawnData[spawnIndex] * 20;
		subState = 33;
		pauseMenuIndex = 0;
		pauseMenuOpen = false;
		elapsedFrames = 0;
		// firstRun marks a fresh start, which zeroes the score; chapters reached through
		// nextChapter() keep it.
		if (firstRun)
			score = 0;
		Enemy.globalTimer = 200;
		needsReset = false;
		// Tells the boss-phase ending in run() that this run came from loadStage(); loadChapter()
		// clears it.
		fromGame = true;
		return 100;
	}

	/**
	 * Loads the profile for saveSlot from "/g.b" and shows that slot in the slot menu; any failure
	 * is ignored.
	 */
	private void loadProgress()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/g.b");
			profile.load(in, saveSlot);
			slotMenu.setVariant(saveSlot);
		} catch (Exception ep)
		{
		}
	}

	private void drawCredits(Graphics g)
	{
		g.setFont(font);
		g.setColor(0xffffff);
		// The credits are wrapped on the first paint, dropped when the menu state is left, and
		// drawn 20 pixels apart.
		if (creditLines == null)
			creditLines = wrapText("雷龙战机III-穿越生死线\n示例游戏工作室\n客服电话：000-00000000\n邮箱：\nsupport@studio.example", 196, 0, font);

		for (int i = 0; i < creditLines.length; i++)
		{
			g.drawString(creditLines[i], 20, 20 + i * 20, Graphics.LEFT | Graphics.TOP);
		}
		g.drawString("返回", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Used for headings and scrolling text; the graphics colour is left at mainColor afterwards.
	 */
	private static void drawOutlinedText(Graphics g, String str, int x, int y, int mainColor, int outlineColor, int flags)
	{
		// 先画黑色底边（偏移1像素）
		g.setColor(outlineColor);
		g.drawString(str, x + 1, y + 1, flags);
		// 再画正文
		g.setColor(mainColor);
		g.drawString(str, x, y, flags);
	}

	private void drawGame(Graphics g)
	{
		// The background is drawn twice, one image height apart, so as scrollY runs from 0 to the
		// image height the two copies always cover the screen top without a gap.
		g.drawImage(background, 0, scrollY, Graphics.LEFT | Graphics.TOP); //贴背景地图
		g.drawImage(background, 0, scrollY - background.getHeight(), Graphics.LEFT | Graphics.TOP); //第2层背景地图
		// While ship.data[109] is 1 and the shield is visible, the whole screen flashes white on
		// every fourth frame, except when paused.
		if (player.ship.data[109] == 1 && !player.ship.shield.hidden && (frameCounter & 3) == 0 && !pauseMenuOpen)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
		}

		// The last slot, reserved by spawnBossEnemy(), is skipped here; the boss is drawn from the
		// stage parts below.
		for (int i = 0; i < enemies.length - 1; i++)
		{
			if (enemies[i].active)
			{
				enemies[i].draw(g); //画敌机
			}
		}

		// Boss parts by phase: phases 0 and 2 show only the core, and phase 1 also shows the shell
		// while it is not hidden.
		if (subState == 35 && stage != null && !stage.defeated)
		{
			Stage s = stage;
			switch (s.phase)
			{
				case 0:
				case 2:
					if (s.boss != null && s.boss.core != null)
					{
						s.boss.core.draw(g);
					}
					break;
				case 1:
					if (s.boss != null && s.boss.core != null)
					{
						s.boss.core.draw(g);
						if (!s.boss.shell.hidden)
						{
							s.boss.shell.draw(g);
						}
					}
					break;
				default:
					break;
			}
		}

		//画道具
		for (int i = 0; i < pickups.length; i++)
		{
			if (!pickups[i].free)
			{
				Pickup p = pickups[i];
				// Pickups alternate between their two frames every two frames.
				int sf = instance.frameCounter % 4 < 2 ? 0 : 1;
				g.drawImage(p.frames[sf], p.position.x.get(), p.position.y.get(), Graphics.LEFT | Graphics.TOP);
			}
		}

		for (int i = 0; i < particles.length; i++) //画爆炸
		{
			if (!particles[i].finished)
			{
				particles[i].draw(g);
			}
		}

		//画子弹
		Bullet bullet;
		for (int i = 0; i < enemyShots.length; i++)
		{
			if ((bullet = enemyShots[i]).active)
			{
				// Enemy shots are anchored at their top centre and player shots at their bottom
				// centre.
				bullet.draw(g, Graphics.HCENTER | Graphics.TOP);
			}
		}
		for (int i = 0; i < playerShots.length; i++)
		{
			if ((bullet = playerShots[i]).active)
			{
				bullet.draw(g, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		if (player.lives >= 0)
		{
			Player2 p = player;
			// While the player is invincible, the ship is drawn on even frames only, which makes
			// it blink.
			if (p.invincible <= 0 || p.invincible > 0 && instance.frameCounter % 2 == 0) // 无敌时闪烁
			{
				g.drawImage(p.ship.image, p.x.get(), p.y.get(), Graphics.HCENTER | Graphics.TOP); //画主机
			}
			if (!p.ship.shield.hidden) //画护盾
			{
				p.ship.shield.draw(g);
			}
		}

		g.drawImage(images[1], 188, 293, Graphics.LEFT | Graphics.TOP); //画火力图片
		TextRenderer.graphics = g;
		// Fire levels 1 and 2 draw "=" and the number with the digit font; at the top level, a
		// fixed 32x8 window of the digit strip starting 80 pixels into it is shown instead. The
		// bomb counter below does the same when bombs equal maxBombs().
		if (player.stats[2] <= 1)
		{
			scoreFont.drawString((new StringBuffer("=")).append(player.stats[2] + 1).toString(), 202, 296);
		} else
		{
			g.setClip(202, 296, 32, 8);
			g.drawImage(scoreFont.image, 122, 296, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 240, 320);
		}
		if (player.bombs != player.maxBombs()) //画炸弹
		{
			scoreFont.drawString((new StringBuffer("=")).append(player.bombs).toString(), 202, 309);
		} else
		{
			g.setClip(202, 309, 32, 8);
			g.drawImage(scoreFont.image, 122, 309, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 240, 320);
		}

		g.drawImage(images[0], 0, 290, Graphics.LEFT | Graphics.TOP);
		// One pip per point of max health, 8 pixels apart from x 33; pips below the current health
		// use images[5] and the rest images[4]. Example: max 5 with health 3 gives filled pips at
		// 33, 41 and 49 and empty ones at 57 and 65.
		int max = player.ship.maxHealth();
		for (int i = 0; i < max; i++)
		{
			int img = i < player.health ? 5 : 4;
			g.drawImage(images[img], 38 + (i << 3) - 5, 307, Graphics.LEFT | Graphics.TOP);
		}

		// Lives can go negative after the last death; Math.max then keeps the icon count at zero.
		max = Math.max(player.lives, 0);
		for (int i = 0; i < max; i++)
		{
			g.drawImage(images[22], 36 + (i << 3), 297, Graphics.LEFT | Graphics.TOP);
		}
		//画积分
		g.drawImage(images[3], 171, 0, Graphics.LEFT | Graphics.TOP);
		scoreFont.drawChars(String.valueOf(score).toCharArray(), 187, 9, false);

		g.drawImage(images[21], 5, 291, Graphics.LEFT | Graphics.TOP);
		// The chapter title shows during the first 60 unpaused frames.
		if (elapsedFrames < 60)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(0xFFDC1C);
			g.drawString(chapterNames[chapterIndex], 120, 160, Graphics.HCENTER | Graphics.TOP);
		}

		if (pauseMenuOpen)
		{
			drawPauseMenu(g);
		}
	}

	final void stopRunning()
	{
		running = false; // 标记主循环结束
	}

	/**
	 * run() calls this when the canvas stops being shown. It releases all four direction keys so
	 * the ship doesn't keep moving, stops the music and opens the pause menu if play was running.
	 */
	final void onHide()
	{
		if (player != null)
		{
			player.keys[0] = false;
			player.keys[1] = false;
			player.keys[2] = false;
			player.keys[3] = false;
		}
		stopMusic();
		if (mainState == 3 && (subState == 35 || subState == 33))
		{
			pauseMenuOpen = true;
		}
	}

	/**
	 * Prepares the ranking screen. A rank of -1 shows the table only; any other rank starts
	 * editing a three-letter name, all 'A', for that row. continueState is where the back key
	 * returns.
	 */
	private void beginNameInput(byte rank, int targetState, int continueState)
	{
		returnState = continueState;
		if (rank != -1)
		{
			rankRow = rank;
			nameCharPos = 0;
			nameEditing = true;
			for (int i = 0; i < nameChars.length; i++)
			{
				nameChars[i] = 'A';
			}
			nameInputDone = false;
			return;
		}
		rankRow = -1;
		nameCharPos = -1;
		nameEditing = false;
		nameInputDone = true;
	}

	private static char wrapLetter(char c)
	{
		// Letters cycle through A..Z, and one step past either end wraps to the other: 'Z' + 1
		// becomes 'A'.
		if (c < 'A') c = 'Z';
		else if (c > 'Z') c = 'A';
		return c;
	}

	/**
	 * While a name is being typed, left and right move the cursor within 0..2, up and down step
	 * the letter, and -5 stores the name. Otherwise -7 returns to returnState.
	 */
	private void handleNameKey(int k)
	{
		if (nameEditing && !nameInputDone)
		{
			switch (k)
			{
				case -5:
				{
					nameInputDone = true;
					HighScores ranking = HighScores.getInstance();
					ScoreTable table = ranking.table;
					int rank;
					// rankOf() is asked again with the current score; -1 means the score no longer
					// places, so nothing is written.
					if ((rank = table.rankOf(score)) != -1)
					{
						// 名次之后的记录依次下移
						for (int i = 3; i >= rank; i--)
						{
							// Entries from index 3 down to rank move one place down, so the table
							// needs at least five entries and the entry at index 4 is overwritten.
							// Example: rank 1 copies 3→4, 2→3 and 1→2, then writes row 1.
							table.scores[i + 1] = table.scores[i];
							table.names[i + 1] = table.names[i];
						}
						table.scores[rank] = score;
						table.names[rank] = String.valueOf(nameChars);
						table.owner.save();
					}
					ranking.save();
					break;
				}

				case -4:
				case KEY_NUM6:
					nameCharPos++;
					nameCharPos = clampByte((byte) 0, nameCharPos, (byte) 2);
					return;

				case -3:
				case KEY_NUM4:
					nameCharPos--;
					nameCharPos = clampByte((byte) 0, nameCharPos, (byte) 2);
					return;

				case -2:
				case KEY_NUM8:
					// Down (-2 or 8) moves to the next letter and up to the previous one.
					nameChars[nameCharPos] = wrapLetter((char) (nameChars[nameCharPos] + 1));
					return;

				case -1:
				case KEY_NUM2:
					nameChars[nameCharPos] = wrapLetter((char) (nameChars[nameCharPos] - 1));
					return;

				default:
					break;
			}
			return;
		}
		if (k == -7)
			subState = (byte) returnState;
	}

	/**
	 * Draws each table row 20 pixels apart from y 38; the row being named shows nameChars and the
	 * current score instead of the stored values.
	 */
	private void drawRanking(Graphics g)
	{
		g.setFont(font);
		drawOutlinedText(g, "排行榜", 120, 20, 0xFFE614, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		HighScores ranking = HighScores.getInstance();
		// After the name is confirmed, that row flashes red for 3 of every 8 frames.
		boolean blinking = nameEditing && nameInputDone;

		for (int i = 0; i < ranking.table.names.length; i++)
		{
			String name = ranking.table.names[i];
			int value = ranking.table.scores[i];
			if (i == rankRow)
			{
				name = new String(nameChars);
				value = score;
			}

			g.setColor(blinking && i == rankRow && (frameCounter & 7) < 3 ? 0xFF0000 : 0xFFFFFF);
			g.drawString(String.valueOf(i + 1), 26, 38 + i * 20, Graphics.LEFT | Graphics.TOP);
			g.drawString(name, 66, 38 + i * 20, Graphics.LEFT | Graphics.TOP);

			// 输入中的名字显示闪烁光标
			if (i == rankRow && nameEditing && !nameInputDone && (frameCounter & 7) < 3)
			{
				// The underscore sits after the letters before the cursor, measured with the
				// current font.
				String typed = String.valueOf(nameChars, 0, nameCharPos);
				g.drawString("_", font.stringWidth(typed) + 66, 38 + i * 20 + 2, Graphics.LEFT | Graphics.TOP);
			}
			g.drawString(String.valueOf(value), 214, 38 + i * 20, Graphics.RIGHT | Graphics.TOP);
		}
		if (nameEditing)
		{
			g.setColor(0xffffff);
			g.drawString("按中键结束输入。", 23, 288, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Pause overlay with three items at y 122, 142 and 162; the selected item is drawn in yellow.
	 */
	private void drawPauseMenu(Graphics g)
	{
		final String[] items = {"继续游戏", "返回菜单", "游戏帮助"};

		g.setColor(0xE96D44);
		g.fillRoundRect(80, 120, 80, 102, 8, 8);

		for (int i = 0; i < items.length; i++)
		{
			if (i == 3)
			{
				drawOutlinedText(g, items[i] + (soundOn ? "  开" : "  关"), 120, 122 + i * 20, (i == pauseMenuIndex) ? 0xE1D53C : 0xFFFFFF, 0x000000, Graphics.HCENTER | Graphics.TOP);
			} else if (i == 4)
			{
				drawOutlinedText(g, items[i] + (soundOn ? "  开" : "  关"), 120, 122 + i * 20, (i == pauseMenuIndex) ? 0xE1D53C : 0xFFFFFF, 0x000000, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				drawOutlinedText(g, items[i], 120, 122 + i * 20, (i == pauseMenuIndex) ? 0xE1D53C : 0xFFFFFF, 0x000000, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Story text: it is wrapped once, scrolled up 4 pixels per paint and replaced by the main menu
	 * once scrollOffset passes -320. From 320 that takes about 160 paints, whatever the text
	 * length.
	 */
	private void drawIntroStory(Graphics g)
	{
		if (introLines == null)
			introLines = wrapText("数千年前，由于人们过度的开发，大地起了效应变化，所有生物面临前所未有的毁灭危机，为了解救生灵，精灵王前往净化大陆。精灵王将部份于人民迁移至新世界并且把过去机械文明所残留下来的文化与物品封印在旧大陆的深处，让生活于新大陆的人们重新开始新的生活。直到有一天发现了奇妙的冰壁缺口，在进去之后，发现了另外一个不被外界所知的世界，这个失落的世界是机械文明的遗迹还是另一个全新的文明？", 196, 0, font);
		scrollOffset -= 4;
		g.setColor(0);
		g.setFont(font);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320 - font.getHeight() - 2);
		g.setColor(0xffffff);
		int fh = font.getHeight() + 2;
		int tx = (240 - font.stringWidth(introLines[0])) / 2;
		for (int i = 0; i < introLines.length; i++)
		{
			g.drawString(introLines[i], tx, scrollOffset + fh * i, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);
		g.drawString("跳过", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
		if (scrollOffset < -320)
		{
			subState = 23;
		}
	}

	/**
	 * Greedy wrapper: it appends one character at a time and ends a line when the text ends, when
	 * the character was '\n', or when the width reaches the limit. The character that reaches the
	 * limit stays, so a line can exceed maxWidth by one glyph. indent narrows only the first line,
	 * newlines become spaces, and at most 128 lines fit. Example: "ab\ncd" with a wide limit gives
	 * "ab " and "cd".
	 */
	private static String[] wrapText(String text, int maxWidth, int indent, Font font)
	{
		String[] lines = new String[128];
		int count = 0;
		int pos = 0;
		while (pos < text.length())
		{
			StringBuffer buffer = new StringBuffer();
			// 首行缩进 indent 像素
			int limit = maxWidth - (pos == 0 ? indent : 0);
			char c;
			do
			{
				c = text.charAt(pos);
				buffer.append(text.charAt(pos++));
			} while (font.stringWidth(buffer.toString()) < limit && pos < text.length() && c != '\n');
			String line = buffer.toString();
			lines[count++] = line.replace('\n', ' ');
		}
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/**
	 * Key handling by state. -1 to -4 are handled together with KEY_NUM2, 8, 4 and 6, and -5 with
	 * KEY_NUM5; -6 and -7 are the keys that the bottom-left and bottom-right touch areas stand
	 * for.
	 */
	protected final void keyPressed(int keyCode)
	{
		switch (mainState)
		{
		case 2:
			switch (subState)
			{
			case 21:
				if (keyCode == -7)
				{
					subState = 23;
					return;
				}
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					menuSelection++;
					menuSelection = clampShort((short) 0, menuSelection, (short) (menuCount - 1));
				}
				else if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					menuSelection--;
					menuSelection = clampShort((short) 0, menuSelection, (short) (menuCount - 1));
				}
				return;

			// Select acts on menuIndex, while left and right only set menuDirection to show the
			// pressed arrow; the index itself moves in keyReleased().
			case 23:
				switch (keyCode)
				{
					case -6:
					case -5:
					case KEY_NUM5:
						// New game: with a saved record, the player first confirms starting over
						// (31); without one, the game goes to slot selection (24).
						if (menuIndex == 0)
						{
							if (loadRecord())
							{
								subState = 31;
								System.out.println("有存档");
							}
							else
							{
								System.out.println("无存档");
								hasSave = false;
								subState = 24;
							}
							System.out.println("mSubState= " + subState);
						}
						else if (menuIndex == 1)
						{
							// Continue: loadRecord() restores slot, score, lives, chapter and fire
							// level, and hasSave makes run() apply lives and fire after the
							// chapter loads.
							hasSave = false;
							if (loadRecord())
							{
								System.out.println("继续游戏");
								hasSave = true;
								loadProgress();
								if (saveSlot >= 0 && saveSlot <= 2)
								{
									changeState(3, 30, true);
								}
							}
							else
							{
								subState = 24;
							}
						}
						else if (menuIndex == 2)
						{
							subState = 121;
						}
						else if (menuIndex == 3)
						{
							beginNameInput((byte) -1, 2, 23);
							subState = 27;
						}
						else if (menuIndex == 4)
						{
							subState = 21;
						}
						else if (menuIndex == 5)
						{
							subState = 25;
						}
						else if (menuIndex == 6)
						{
							subState = 30;
						}
						return;

					case -4:
					case KEY_NUM6:
						menuDirection = 1;
						return;

					case -3:
					case KEY_NUM4:
						menuDirection = -1;
						return;

					default:
						return;
				}

			case 24:
				switch (keyCode)
				{
				case -7:
					subState = 23;
					return;

				case -6:
				case -5:
				case KEY_NUM5:
					if (saveSlot >= 0 && saveSlot <= 2)
					{
						// Confirming a slot leads to the controls screen (29) with firstRun set,
						// so the score starts at zero; that screen's confirm key starts play.
						firstRun = true;
						subState = 29;
					}
					return;

				case -4:
				case KEY_NUM6:
					// Moving between slots reloads the profile so the menu shows the newly
					// selected slot.
					saveSlot++;
					saveSlot = wrapByte((byte) 0, saveSlot, (byte) 2);
					loadProgress();
					return;

				case -3:
				case KEY_NUM4:
					saveSlot--;
					saveSlot = wrapByte((byte) 0, saveSlot, (byte) 2);
					loadProgress();
					return;

				default:
					return;
				}

			case 25:
				if (keyCode == -7)
					subState = 23;
				return;

			case 26:
				// Answering the sound prompt starts the logo animation by setting mainState
				// directly, without a transition.
				canvasReady = true;
				if (keyCode == -7)
				{
					soundOn = false;
					updateMusic();
					loadLogo();
					mainState = 5;
					return;
				}
				if (keyCode == -6)
				{
					soundOn = true;
					updateMusic();
					loadLogo();
					mainState = 5;
				}
				return;

			case 27:
				handleNameKey(keyCode);
				return;

			case 28:
				if (keyCode == -6)
				{
					changeState(2, 23, true);
				}
				return;

			case 29:
				if (keyCode == -6)
				{
					changeState(3, 30, true);
				}
				return;

			case 30:
				if (keyCode == -6)
				{
					subState = 122;
				} else if (keyCode == -7)
				{
					subState = 23;
				}
				return;

			case 31:
				if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5)
				{
					// Starting over clears the values a saved game would restore.
					saveSlot = 0;
					score = 0;
					savedLives = 0;
					chapterIndex = 0;
					savedFire = 1;
					hasSave = false;
					subState = 24;
				} else if (keyCode == -7)
				{
					subState = 23;
					chapterIndex = 0;
				}
				return;

			case 120:
				switch (keyCode)
				{
				// Back returns to the main menu with entry 1 selected.
				case -7:
					subState = 23;
					menuIndex = 1;
					break;

				case -6:
				case -5:
				case KEY_NUM5:
					if (menuIndex >= 0 && menuIndex <= 4)
					{
						// The selection is already within 0..4 here, so wrapByte() leaves it
						// unchanged.
						chapterIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
						subState = 24;
					}
					break;

				case -4:
				case KEY_NUM6:
					menuIndex++;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
					break;

				case -3:
				case KEY_NUM4:
					menuIndex--;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
					break;

				default:
					break;
				}
				return;

			case 121:
				if (keyCode == -6)
				{
					// Leaving for the game channel also stops the loop, which ends the MIDlet.
					running = false;
					FlyMeMidlet.openGameChannel();
				} else if (keyCode == -7)
				{
					subState = 23;
				}
				return;

			case 122:
				if (keyCode == -6)
				{
					running = false;
					FlyMeMidlet.openGameChannel();
				} else if (keyCode == -7)
				{
					running = false;
				}
				return;

			default:
				return;
			}

		case 3:
			// In play, several independent checks follow one another, and a sub-state set by one
			// can be seen by a later check in the same call.
			if (subState == 32)
			{
				if (keyCode == -6)
				{
					chapterIndex = 0;
					firstRun = false;
					changeState(3, 30, true);
					images[18] = null;
				}
				else if (keyCode == -7)
				{
					needsReset = true;
					HighScores ranking = HighScores.getInstance();
					int rank;
					if ((rank = ranking.table.rankOf(score)) != -1)
					{
						beginNameInput((byte) rank, 2, 23);
						changeState(2, 27, false);
					} else
					{
						beginNameInput((byte) -1, 2, 23);
						changeState(2, 27, false);
					}
					images[18] = null;
				}
			}

			if (subState == 39)
			{
				if (keyCode == -7)
				{
					// keyCode is cleared so that the 33/35 block later in this call, where the
					// pause menu is still open, doesn't also treat this press as closing it.
					keyCode = 0;
					subState = (byte) returnState;
				}
				else if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					menuSelection++;
					menuSelection = clampShort((short) 0, menuSelection, (short) (menuCount - 1));
				}
				else if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					menuSelection--;
					menuSelection = clampShort((short) 0, menuSelection, (short) (menuCount - 1));
				}
			}

			if (subState == 40)
			{
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5)
				{
					// Leaving play releases the level, including the player, and goes to the menu
					// without a loading screen.
					needsReset = true;
					releaseLevel();
					changeState(2, 23, false);
				}
				if (keyCode == -7)
				{
					subState = 33;
				}
			} else if (subState == 36)
			{
				// On game over, any key marks the player for reset; -7 goes to the menu and -6
				// replays the chapter with the score zeroed.
				needsReset = true;
				if (keyCode == -7)
				{
					changeState(2, 23, false);
					if (images[6] != null)
					{
						images[6] = null;
					}
				} else if (keyCode == -6)
				{
					firstRun = true;
					changeState(3, 30, true);
					if (images[6] != null)
					{
						images[6] = null;
					}
				}
			} else if (subState == 38)
			{
				handleNameKey(keyCode);
			} else if (subState == 41)
			{
				if (keyCode == -7)
				{
					nextChapter();
				}
			} else if (subState == 34)
			{
				// Saving stores lives and fire level, writes the record and shows the saved screen
				// (41).
				if (keyCode == -6)
				{
					changeState(3, 41, false);
					savedLives = (byte) player.lives;
					savedFire = player.stats[2];
					saveRecord();
				}
				if (keyCode == -7)
				{
					nextChapter();
				}
			} else if (subState == 33 || subState == 35)
			{
				if (!pauseMenuOpen)
				{
					switch (keyCode)
					{
						case -6:
							pauseMenuOpen = true;
							pauseMenuIndex = 0;
							break;

						case -4:
						case KEY_NUM6:
							// keys[0..3] are up, down, left and right; they are set here and
							// cleared in keyReleased().
							player.keys[3] = true;
							break;

						case -3:
						case KEY_NUM4:
							player.keys[2] = true;
							break;

						case -2:
						case KEY_NUM8:
							player.keys[1] = true;
							break;

						case -1:
						case KEY_NUM2:
							player.keys[0] = true;
							break;

						case KEY_NUM0:
							player.bombRequested = true;
							break;

						case KEY_NUM9:
							// KEY_NUM9 turns the shield on; with no charges and the shield already
							// on, it only zeroes protectCount.
							if (protectCount <= 0 && shieldOn)
							{
								protectCount = 0;
								break;
							}
							shieldOn = true;
							break;

						default:
							break;
					}
				}
				else
				{
					if (keyCode == -1 || keyCode == KEY_NUM2)
					{
						pauseMenuIndex--;
						// The pause selection wraps over its three items, 0..2.
						pauseMenuIndex = wrapByte((byte) 0, pauseMenuIndex, (byte) 2);
					} else if (keyCode == -2 || keyCode == KEY_NUM8)
					{
						pauseMenuIndex++;
						pauseMenuIndex = wrapByte((byte) 0, pauseMenuIndex, (byte) 2);
					}
					if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5)
					{
						if (pauseMenuIndex == 0)
						{
							pauseMenuOpen = false;
						}
						else if (pauseMenuIndex == 1)
						{
							needsReset = true;
							subState = 40;
						}
						else if (pauseMenuIndex == 2)
						{
							returnState = subState;
							subState = 39; //游戏帮助
							menuSelection = 0;
						}
						else if (pauseMenuIndex == 3)
						{
							soundOn = !soundOn;
							updateMusic();
						}
					}
					if (keyCode == -7)
					{
						pauseMenuOpen = false;
					}
				}
			}

			// Shop keys are ignored while its message is showing; up and down wrap over the four
			// entries and rebuild the cost text.
			if (subState == 37 && timer <= 0)
			{
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5)
				{
					exchangePoints();
					return;
				}
				if (keyCode == -7)
				{
					nextChapter();
					return;
				}
				if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					menuIndex--;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
					buildShopText();
					return;
				}
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					menuIndex++;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
					buildShopText();
				}
			}
			return;

		// Promo keys follow SplashScreen.state: 1 offers the choice, 2 ignores keys, 3 accepts
		// registration and 4 returns to state 1.
		case 124:
			switch (SplashScreen.state)
			{
				case 1:
					if (keyCode == -6 && SplashScreen.option == 1)
					{
						SplashScreen.begin(16);
						SplashScreen.state = 2;
					}
					if (keyCode == -7)
					{
						running = false;
					}
					return;
				case 2:
					return;
				case 3:
					if (keyCode == -6)
					{
						// Registration is stored under saveKey so the constructor reads it on the
						// next start, and the display then goes back to the MIDlet's main screen.
						registered = true;
						pendingSave = 1;
						SettingsStore.writeInt(saveKey, pendingSave);
						Display.getDisplay(FlyMeMidlet.instance).setCurrent(FlyMeMidlet.mainScreen);
						showingPromo = false;
					}
					return;
				case 4:
					if (keyCode == -6)
					{
						SplashScreen.state = 1;
					}
					return;
				default:
					return;
			}

		default:
			break;
		}
	}

	/**
	 * Moves to the next chapter and keeps the score; past index 4 it throws RuntimeException.
	 */
	private void nextChapter()
	{
		chapterIndex++;
		if (chapterIndex > 4)
		{
			throw new RuntimeException();
		}
		firstRun = false;
		changeState(3, 30, true);
	}

	/**
	 * In the main menu, releasing left or right steps menuIndex over 0..6 and clears the pressed
	 * arrow; in play, a release frees the matching direction key.
	 */
	protected final void keyReleased(int keyCode)
	{
		switch (mainState)
		{
		case 2:
			switch (subState)
			{
			case 23:
				switch (keyCode)
				{
				case -3:
				case KEY_NUM4:
					menuDirection = 0;
					menuIndex--;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 6);
					return;

				case -4:
				case KEY_NUM6:
					menuDirection = 0;
					menuIndex++;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 6);
					return;

				default:
					return;
				}

			default:
				break;
			}
			break;

		case 3:
			switch (keyCode)
			{
				case -4:
				case KEY_NUM6:
					player.keys[3] = false;
					break;
				case -3:
				case KEY_NUM4:
					player.keys[2] = false;
					break;
				case -2:
				case KEY_NUM8:
					player.keys[1] = false;
					break;
				case -1:
				case KEY_NUM2:
					player.keys[0] = false;
					break;
				default:
					break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * One frame of play, in order: scripted spawns, shot movement, enemy updates with hits from
	 * player shots and bombs, pickup motion, player update, player hitbox, pickup collection,
	 * enemy shots against the player, boss and enemy contact, effects, background scroll and the
	 * game-over check.
	 */
	private void updateGame()
	{
		Enemy.globalTimer--;

		// The boss-only chapter has no spawn script.
		if (chapterIndex != 4)
		{
			// 每条刷怪记录占8字节，从后往前读取
			if (spawnIndex >= 0 && elapsedFrames >= nextSpawnTime)
			{
				// Record layout after the time byte: type index, count, x and y step between
				// units, init flags, then start x and y stored halved. Example: time 3, count 3,
				// step (20, 0) and start (10, 0) fire at frame 60 and place three enemies at x 20,
				// 40 and 60, y 0.
				byte typeIndex = levelData.spawnData[spawnIndex + 1];
				byte count = levelData.spawnData[spawnIndex + 2];
				byte stepX = levelData.spawnData[spawnIndex + 3];
				byte stepY = levelData.spawnData[spawnIndex + 4];
				byte flags = levelData.spawnData[spawnIndex + 5];
				short spawnX = (short) (2 * levelData.spawnData[spawnIndex + 6]);
				short spawnY = (short) (2 * levelData.spawnData[spawnIndex + 7]);
				// Only a lone enemy of type 0 carries an item drop.
				boolean dropsItem = typeIndex == 0 && count == 1;
				for (int n = 0; n < count; n++)
				{
					// When every regular slot is busy, that unit is skipped, but the position
					// still steps on for the next one.
					for (int k = 0; k < enemies.length - 1; k++)
					{
						Enemy unit;
						if (!(unit = enemies[k]).active)
						{
							unit.init(levelData.enemyTypes[typeIndex], flags);
							unit.body.position.set(spawnX, spawnY);
							unit.dropsItem = dropsItem;
							break;
						}
					}
					spawnX += stepX;
					spawnY += stepY;
				}
				// Records are read from the end backwards, and once spawnIndex goes negative
				// nothing more spawns.
				spawnIndex -= 8;
				if (spawnIndex >= 0)
				{
					nextSpawnTime = levelData.spawnData[spawnIndex] * 20;
				}
			}
		}

		int i;
		Bullet b;
		for (i = 0; i < playerShots.length; i++)
		{
			if ((b = playerShots[i]).active)
			{
				b.update();
			}
		}
		for (i = 0; i < enemyShots.length; i++)
		{
			if ((b = enemyShots[i]).active)
			{
				b.update();
			}
		}

		// visibleEnemies is rebuilt every frame from all active slots, the boss slot included.
		visibleCount = 0;
		Enemy e;
		for (i = 0; i < enemies.length; i++)
		{
			if ((e = enemies[i]).active)
			{
				visibleEnemies[visibleCount++] = e;

				if (i != enemies.length - 1)
				{
					// e.update() runs before the hit test, so shots test against the enemy's new
					// position. e.active is checked again for each shot, so no shot is used up
					// once the enemy is inactive.
					e.update();
					e.getBounds(hitRectA);
					for (int j = 0; j < playerShots.length; j++)
					{
						Bullet bullet;
						if ((bullet = playerShots[j]).active && e.active)
						{
							bullet.getBounds(rectTmpA);
							if (intersects(hitRectA, rectTmpA))
							{
								e.hit(bullet.damage);
								bullet.destroy();
								// Each hit adds the shot pattern's score byte, read unsigned, and
								// plays its hit effect 47 pixels above the shot.
								score += bullet.pattern.data[11] & 0xFF;
								spawnParticle(bullet.pattern.data[10], (short) bullet.position.x.get(), (short) (bullet.position.y.get() - 47));
							}
						}
					}
					// bombArea() writes an area into rectTmpA and returns whether it applies this
					// frame; an enemy inside takes player.power on every frame it stays there.
					boolean bombing = player.bombArea(rectTmpA);
					if (e.active && bombing && intersects(hitRectA, rectTmpA))
					{
						e.hit(player.power);
					}
				}
			}
		}

		for (i = 0; i < pickups.length; i++)
		{
			if (!pickups[i].free)
			{
				Pickup unit;
				// Pickup motion has three phases. First it falls for up to dropTime frames while
				// it is at or below the bottom bound, and that phase ends as soon as it is above
				// the bound. Then for bounceTime frames it reflects off the bounds. After that it
				// drifts until it is off screen and is freed.
				if ((unit = pickups[i]).bounceTime > 0)
				{
					if (unit.dropTime > 0)
					{
						if (unit.position.y.get() < unit.bounds[3])
						{
							unit.dropTime = 0;
						}
						else
						{
							unit.dropTime--;
						}
					}
					else
					{
						// 碰到边界时反弹
						if (unit.position.x.get() <= unit.bounds[0])
						{
							unit.position.x.set(unit.bounds[0]);
							unit.velocity.x.negate();
						}
						if (unit.position.x.get() >= unit.bounds[2])
						{
							unit.position.x.set(unit.bounds[2]);
							unit.velocity.x.negate();
						}
						if (unit.position.y.get() <= unit.bounds[1])
						{
							unit.position.y.set(unit.bounds[1]);
							unit.velocity.y.negate();
						}
						if (unit.position.y.get() >= unit.bounds[3])
						{
							unit.position.y.set(unit.bounds[3]);
							unit.velocity.y.negate();
						}
						unit.bounceTime--;
					}
					unit.position.add(unit.velocity);
				}
				else
				{
					unit.position.add(unit.velocity);
					// A pickup is freed once it is more than its own size beyond any screen edge.
					if (unit.position.x.get() < -unit.frames[0].getWidth() || unit.position.x.get() > 240 + unit.frames[0].getWidth() || unit.position.y.get() < -unit.frames[0].getHeight() || unit.position.y.get() > 320 + unit.frames[0].getHeight())
					{
						unit.free = true;
					}
				}
			}
		}

		player.update();

		Player2 p = player;
		int[] rect = hitRectA;
		if (shieldOn)
		{
			// The hitbox comes from ship.data[96..99] as offset and size, and the shield grows it
			// by 20 pixels on each side. Example: offset (-8, 4) and size 16x20 at player (120,
			// 250) give (112, 254, 16, 20), or (92, 234, 56, 60) with the shield.
			rect[0] = p.x.get() + p.ship.data[96] - 20;
			rect[1] = p.y.get() + p.ship.data[97] - 20;
			rect[2] = p.ship.data[98] + 40;
			rect[3] = p.ship.data[99] + 40;
		} else
		{
			rect[0] = p.x.get() + p.ship.data[96];
			rect[1] = p.y.get() + p.ship.data[97];
			rect[2] = p.ship.data[98];
			rect[3] = p.ship.data[99];
		}
		// The shield ends after 20 seconds of accumulated time; pausing resets the clock samples
		// so paused time isn't counted.
		if (shieldOn && checkShieldTimeout(20L))
		{
			shieldOn = false;
		}

		for (i = 0; i < pickups.length; i++)
		{
			Pickup pk;
			if (!(pk = pickups[i]).free)
			{
				rectTmpA[0] = pk.position.x.get();
				rectTmpA[1] = pk.position.y.get();
				rectTmpA[2] = pk.frames[0].getWidth();
				rectTmpA[3] = pk.frames[0].getHeight();
				if (intersects(hitRectA, rectTmpA))
				{
					player.pickUp(pk.kind);
					pk.free = true;
				}
			}
		}

		// While the player is invincible, this loop checks nothing, bomb clearing included.
		// Otherwise at most one shot hits per frame, because the loop stops at the first hit,
		// which also ends bomb clearing of later shots for that frame.
		boolean bombing = player.bombArea(rectTmpB);
		for (i = 0; i < enemyShots.length; i++)
		{
			if ((b = enemyShots[i]).active && player.invincible <= 0)
			{
				b.getBounds(rectTmpA);
				if (player.isAlive() && intersects(hitRectA, rectTmpA))
				{
					player.hit(b.damage);
					b.destroy();
					break;
				}
				if (bombing && intersects(rectTmpB, rectTmpA))
				{
					b.destroy();
				}
			}
		}
		Stage s;
		// Touching the boss shell in stage state 123 costs contactDamage; touching the core of an
		// undefeated boss is a crash.
		if (player.isAlive() && stage != null && ((s = stage).state == 123 && !s.boss.shell.hidden) && stage.boss.shell.collides(hitRectA, rectTmpA))
		{
			player.hit(stage.boss.contactDamage);
		}
		if (player.isAlive() && stage != null && stage.boss != null && stage.boss.core != null && !stage.defeated && stage.boss.core.collides(hitRectA, rectTmpA))
		{
			player.crash();
		}

		if (player.isAlive())
		{
			for (i = 0; i < enemies.length; i++)
			{
				// Enemies whose type data[25] is 0 hurt on contact, and player.crash() is called
				// for each one that overlaps.
				if ((e = enemies[i]).active && e.type.data[25] == 0)
				{
					e.getBounds(rectTmpA);
					if (intersects(hitRectA, rectTmpA))
					{
						player.crash();
					}
				}
			}
		}

		for (i = 0; i < particles.length; i++)
		{
			if (!particles[i].finished)
			{
				particles[i].update();
			}
		}

		// The background scrolls 1 pixel per frame until bossTime and wraps by the image height.
		if (elapsedFrames <= levelData.bossTime)
		{
			scrollY++;
			if (scrollY > background.getHeight())
			{
				scrollY -= background.getHeight();
			}
		}

		checkLevelEnd();
	}

	/**
	 * Acts once lives are below zero. timer counts down first, so the result appears only after it
	 * goes negative. A qualifying score opens name entry on the ranking (38), with game over (36)
	 * as its back target; otherwise the game goes straight to game over.
	 */
	private void checkLevelEnd()
	{
		if (player.lives < 0 && timer-- < 0)
		{
			HighScores ranking = HighScores.getInstance();
			int rank;
			if ((rank = ranking.table.rankOf(score)) != -1)
			{
				beginNameInput((byte) rank, 3, 36);
				subState = 38;
			} else
			{
				subState = 36;
			}
			needsReset = true;
		}
	}

	/**
	 * Builds a scripted chapter: pools of 32 enemies (31 regular plus the boss slot), 256 enemy
	 * shots, 128 player shots, 30 particles and 5 pickups; level data from "/c" + (chapter + 1) +
	 * ".b", e.g. "/c1.b" for chapter 0; and the boss from the level's bossPath.
	 */
	private byte loadChapter(byte chapter)
	{
		try
		{
			if (chapter == 0 && !introAllowed)
			{
				introAllowed = true;
			}

			enemies = new Enemy[32];
			enemyShots = new Bullet[256];
			playerShots = new Bullet[128];
			particles = new Particle[30];
			visibleEnemies = new Enemy[32];
			visibleCount = 0;

			for (int i = 0; i < enemies.length; i++)
			{
				enemies[i] = new Enemy();
			}
			for (int i = 0; i < enemyShots.length; i++)
			{
				enemyShots[i] = new Bullet();
				enemyShots[i].index = (short) i;
			}
			for (int i = 0; i < playerShots.length; i++)
			{
				playerShots[i] = new Bullet();
			}

			levelData = new LevelData();
			levelData.load(getClass().getResourceAsStream((new StringBuffer("/c")).append(chapter + 1).append(".b").toString()));
			background = loadImage(levelData.backgroundPath);
			scrollY = 0;

			// 初始化玩家战机
			if (player == null)
			{
				player = new Player2();
				profile.reset();
				player.init(profile);
				player.reset(true);
			} else
			{
				player.reset(false);
			}

			// 初始化粒子系统
			for (int i = 0; i < particles.length; i++)
			{
				particles[i] = new Particle();
			}

			images[1] = loadImage("/hud_b.png");
			images[2] = loadImage("/num.png");
			images[0] = loadImage("/hud_health.png");
			images[3] = loadImage("/hud_pts.png"); //积分图片
			images[4] = loadImage("/ball_false.png");
			images[5] = loadImage("/ball_true.png");
			images[7] = loadImage("/b1.png");
			images[8] = loadImage("/b1.png");
			images[9] = loadImage("/p1.png");
			images[10] = loadImage("/p1.png");
			images[22] = loadImage("/life.png"); //生命图标
			String[] loliImages = {"/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png"};
			images[21] = loadImage(loliImages[player.shipType()]);

			// chapterNo follows chapterIndex, so getChapter() reports this chapter.
			chapterNo = chapterIndex;

			scoreFont = new TextRenderer();
			scoreFont.init("0123456789=", 8, 8, 1, loadImage("/num.png"));
			bigFont = new TextRenderer();
			bigFont.init("0123456789/", 13, 25, -1, loadImage("/num_big.png"));

			// 初始化各种对象池
			for (int i = 0; i < pickups.length; i++)
			{
				pickups[i] = new Pickup();
			}

			bossData = new LoaderThreadLevelLoader();
			bossData.load(getClass().getResourceAsStream(levelData.bossPath));

			// 初始化主游戏舞台
			stage = new Stage();
			stage.init(bossData, (byte) 0);
		}
		catch (IOException ep)
		{
		}

		spawnIndex = levelData.lastSpawnIndex();
		nextSpawnTime = levelData.spawnData[spawnIndex] * 20;
		subState = 33;
		pauseMenuIndex = 0;
		pauseMenuOpen = false;
		elapsedFrames = 0;
		if (firstRun)
			score = 0;
		Enemy.globalTimer = 200;
		needsReset = false;
		fromGame = false;
		return 100;
	}

	/**
	 * Cost text for the selected shop entry, wrapped to 196 pixels with an 80-pixel indent, so the
	 * first line gets 116 pixels; menuIndex must be 0..3.
	 */
	private void buildShopText()
	{
		shopLines = wrapText(new String[] {
			"血量上限+1,消耗\n" + exchangeCosts[0] + "分,确定?",
			"炸弹上限+1,消耗\n" + exchangeCosts[1] + "分,确定?",
			"额外生命+1,消耗\n" + exchangeCosts[2] + "分,确定?",
			"攻击火力+1,消耗\n" + exchangeCosts[3] + "分,确定?"
		}[menuIndex], 196, 80, font);
	}

	/**
	 * Only records the request and parks mainState at 4. run() carries it out on the next frame,
	 * and showLoading decides whether the loading text is painted first.
	 */
	private void changeState(int nMainState, int nSubState, boolean showLoading)
	{
		loading = showLoading;
		prevState = mainState;
		prevSubState = subState;
		nextState = (byte) nMainState;
		nextSubState = (byte) nSubState;
		mainState = 4;
	}

	/**
	 * Game-loop thread: it skips frames while the canvas is hidden, ticks frameCounter, runs the
	 * current state's step, repaints and then waits out the rest of targetFrameMs.
	 */
	public final void run()
	{
		try
		{
			// A fixed seed makes item drops and pickup angles follow the same sequence on every
			// start.
			random.setSeed(0L);
			targetFrameMs = 142L;
			while (running)
			{
				// onHide() runs once for each change from shown to hidden.
				if (isShown() != shown)
				{
					shown = isShown();
					if (!shown)
					{
						onHide();
					}
				}
				if (!shown)
				{
					Thread.yield();
					continue;
				}
				long frameStart = System.currentTimeMillis();
				// Masking keeps frameCounter within 0..32767, so it never goes negative.
				frameCounter++;
				frameCounter &= 0x7fff;
				switch (mainState)
				{
				case 1:
					switch (subState)
					{
					// Splash: once frameCounter passes 14 it moves to 12, which loads the logo
					// images and enters the logo animation.
					case 10:
						if (frameCounter > 14)
						{
							subState = 12;
						}
						break;
					case 11:
						if (frameCounter > 28)
						{
							subState++;
							images[0] = loadImage("/logo3.png");
						}
						break;
					case 12:
						loadLogo();
						mainState = 5;
						break;
					default:
						break;
					}
					break;

				case 2:
					// The video plays until finished, then waits for timer, set to 2, to fall
					// below zero before going to the menu.
					if (subState == 20)
					{
						if (videoSprite.isFinished())
						{
							if (timer-- < 0)
							{
								changeState(mainState, 23, false);
							}
						}
						else
						{
							videoSprite.update();
						}
					}
					break;

				case 3:
					// While paused, elapsedFrames stops, the shield clock is reset and every music
					// player is stopped.
					if (!pauseMenuOpen)
					{
						elapsedFrames++;
					}
					if (pauseMenuOpen)
					{
						resetShieldClock();
						if (soundOn)
						{
							try
							{
								for (int i = 0; i < players.length; i++)
								{
									if (players[i] != null)
									{
										players[i].stop();
									}
								}
							}
							catch (Exception ep)
							{
								ep.printStackTrace();
							}
						}
					}
					try
					{
						switch (subState)
						{
						case 30:
							// Chapter 4 uses loadStage() with chapterNo 0; both loaders then move
							// on to sub-state 33.
							if (chapterIndex < 4)
							{
								loadChapter(chapterIndex);
							} else
							{
								chapterNo = 0;
								loadStage();
							}
							// A resumed save overrides lives and fire level after loading and
							// grants one kind-1 pickup.
							if (hasSave)
							{
								loadRecord();
								player.lives = savedLives;
								player.stats[2] = (byte) (savedFire - 1);
								player.pickUp((byte) 1);
								hasSave = false;
							}
							break;

						case 31:
							// timer -1 lets the shop take keys at once.
							timer = -1;
							subState = 37;
							break;

						case 33:
							if (!pauseMenuOpen)
							{
								updateGame();
								// Once elapsedFrames reaches bossTime, the boss slot is filled and
								// play moves to the boss phase (35).
								if (elapsedFrames >= levelData.bossTime)
								{
									subState = 35;
									spawnBossEnemy();
								}
							}
							break;

						case 34:
							if (!pauseMenuOpen)
							{
								updateGame();
								timer--;
							}
							break;

						case 35:
							if (!pauseMenuOpen)
							{
								// Unregistered games leave for the promo screen after 50
								// boss-phase frames.
								if (!registered)
								{
									promoTicks++;
									if (promoTicks >= 50)
									{
										showingPromo = true;
										mainState = 124;
										SplashScreen.state = 1;
										break;
									}
								}
								if (gameLoopRunning)
								{
									if (!stage.defeated)
									{
										stage.update();
										boolean bombing = player.bombArea(rectTmpB);
										for (int i = 0; i < playerShots.length; i++)
										{
											Bullet bullet;
											if ((bullet = playerShots[i]).active)
											{
												bullet.getBounds(rectTmpA);
												// Player shots that hit bossData.core damage the
												// stage and add the pattern score, and they show a
												// hit effect when bit 2 of the shot's index is
												// clear.
												if (bossData.core.collides(rectTmpA, hitRectA))
												{
													stage.hit(bullet.damage);
													bullet.destroy();
													score += bullet.pattern.data[11] & 0xFF;
													if ((bullet.index & 4) == 0)
													{
														spawnParticle(bullet.pattern.data[10], (short) bullet.position.x.get(), (short) (bullet.position.y.get() - 47));
													}
												}
											}
										}
										// A bomb over the core hits on every frame, and on every
										// fifth frame it adds blast damage and the ship's bomb
										// score.
										if (bombing && bossData.core.collides(rectTmpB, hitRectA))
										{
											stage.hit(player.power);
											if (frameCounter % 5 == 0)
											{
												stage.applyDamage(stage.boss.blastPower, (byte) 1);
												score += player.ship.data[110] & 0xFF;
											}
										}
									}
									else
									{
										// After the boss falls, timer (60 from onLevelPass())
										// counts down before the result.
										timer--;
										if (timer < 0)
										{
											// Scripted chapters go to game over or to the result
											// screen (34), with another 60-frame timer.
											if (chapterIndex != 4)
											{
												if (player.lives < 0)
												{
													checkLevelEnd();
												} else
												{
													player.onStageClear();
													subState = 34;
													timer = 60;
												}
											} else
											{
												// Boss-only chapter: the next of four bosses is
												// loaded by NextStageLoader on a separate thread,
												// and gameLoopRunning is false so this branch skips
												// boss logic meanwhile.
												chapterNo++;
												if (chapterNo != 4)
												{
													// 在后台线程中载入下一个BOSS
													bossData = null;
													stage = null;
													System.gc();
													gameLoopRunning = false;
													new NextStageLoader(this).start();
												} else
												{
													// After the fourth boss, introAllowed leads to the
													// ending text; otherwise fromGame decides between
													// the results and game over.
													if (introAllowed)
													{
														releaseStage();
														scrollOffset = 320;
														subState = 32;
														break;
													}
													if (!fromGame)
													{
														if (player.lives < 0)
														{
															releaseStage();
														} else
														{
															player.onStageClear();
															if (chapterIndex == 4)
															{
																subState = 32;
															} else
															{
																subState = 34;
															}
															timer = 60;
														}
													} else
													{
														releaseStage();
														subState = 36;
														needsReset = true;
													}
												}
											}
										}
									}
								}
								// The player, shots and enemies keep updating throughout the boss
								// phase.
								updateGame();
							}
							break;

						default:
							break;
						}
					}
					catch (Exception ep)
					{
						ep.printStackTrace();
					}
					break;

				case 4:
					// A transition frees the old state's resources, loads the new state's and then
					// commits. When a loading screen is wanted it is painted first, because
					// loading blocks this thread.
					if (nextState == -1 && nextSubState == -1)
					{
						break;
					}
					if (loading)
					{
						repaint();
						serviceRepaints();
					}
					switch (prevState)
					{
					case 1:
						unloadAll();
						break;
					case 2:
						unloadAll();
						images[4] = null;
						videoSprite = null;
						introLines = null;
						creditLines = null;
						mainMenu = null;
						secondMenu = null;
						slotMenu = null;
						if (rewardImages != null)
						{
							for (int i = 0; i < rewardImages.length; i++)
							{
								rewardImages[i] = null;
							}
							rewardImages = null;
						}
						clearImages();
						clearImageCache();
						break;
					case 3:
						releaseLevel();
						break;
					default:
						break;
					}
					System.gc();
					// Entering the menus resets chapterIndex. The video sub-state loads only the
					// video; every other sub-state loads the menus, slot data, profile slot 0 and
					// menu images.
					switch (nextState)
					{
					case 1:
						images[0] = loadImage("/logo/gameLogo.png");
						soundOn = false;
						break;
					case 2:
						chapterIndex = 0;
						switch (nextSubState)
						{
						case 20:
							videoSprite = new VideoSprite("/video.sprite", loadImage("/video.png"));
							timer = 2;
							targetFrameMs = 284L;
							break;
						default:
							try
							{
								mainMenuLoaded = false;
								mainMenu = new Menu();
								mainMenu.load(getClass().getResourceAsStream("/mainmenu.b"));
								mainMenu.image = loadImage("/mainmenu.png");
								slotMenu = new Menu();
								slotMenu.load(getClass().getResourceAsStream("/p_sel.b"));
								slotMenu.image = loadImage("/psel.png");
								InputStream in = getClass().getResourceAsStream("/g.b");
								saveSlot = 0;
								profile.load(in, saveSlot);
								System.gc();
								images[7] = loadImage("/m_lr.png");
								images[4] = loadImage("/m.png");
								images[14] = loadImage("/logo/last.png");
								images[15] = loadImage("/gd.png");
							} catch (IOException ep)
							{
							}
							targetFrameMs = 50L;
							break;
						}
						menuIndex = 0;
						break;
					default:
						break;
					}
					// The switch happens only after loading, so paint never sees the new state
					// half loaded.
					mainState = nextState;
					subState = nextSubState;
					prevState = -1;
					prevSubState = -1;
					nextState = -1;
					nextSubState = -1;
					break;

				case 5:
					repaint();
					serviceRepaints();
					// Each script row is held for the time in its column 6, then at least
					// frameDelayMs since the previous step is enforced. After the last row, the
					// logo images are dropped and the story (28) starts.
					Thread.sleep(introScript[introStep][6]);
					introStep++;
					long spent;
					if (lastFrameMs != 0L && (spent = System.currentTimeMillis() - lastFrameMs) < frameDelayMs)
					{
						Thread.sleep(frameDelayMs - spent);
					}
					lastFrameMs = System.currentTimeMillis();
					if (introStep >= introScript.length)
					{
						logoBackground = null;
						logoFrames = null;
						logo51 = null;
						logo52 = null;
						changeState(2, 28, false);
					}
					break;

				default:
					break;
				}
				repaint();
				serviceRepaints();
				// Yields in a busy loop until targetFrameMs minus 10 ms has passed since the frame
				// began. Example: with 50 ms and 15 ms of work, waitMs is 25, so it yields for
				// about 26 ms.
				long frameTime = System.currentTimeMillis() - frameStart;
				long waitMs = targetFrameMs - frameTime - 10L;
				long waitStart = System.currentTimeMillis();
				while (System.currentTimeMillis() - waitStart <= waitMs)
				{
					Thread.yield();
				}
			}
			// Reached only after running is cleared.
			FlyMeMidlet.instance.notifyDestroyed();
		}
		catch (Exception ep)
		{
		}
	}

	/**
	 * Clamps value into [min, max] in place.
	 */
	static void clampFixed(FixedValue min, FixedValue value, FixedValue max)
	{
		if (value.value < min.value)
		{
			value.value = min.value;
			return;
		}
		if (value.value > max.value)
		{
			value.value = max.value;
		}
	}

	/**
	 * Out-of-range values stop at the nearest end.
	 */
	public static short clampShort(short min, short value, short max)
	{
		if (value < min)
		{
			value = min;
		} else if (value > max)
		{
			value = max;
		}
		return value;
	}

	/**
	 * Wraps to the opposite end, which suits one-step moves: wrapShort(0, -1, 6) gives 6, and 7
	 * gives 0.
	 */
	public static short wrapShort(short min, short value, short max)
	{
		if (value < min)
		{
			value = max;
		} else if (value > max)
		{
			value = min;
		}
		return value;
	}

	private static byte clampByte(byte min, byte value, byte max)
	{
		if (value < min)
		{
			value = min;
		} else if (value > max)
		{
			value = max;
		}
		return value;
	}

	private static byte wrapByte(byte min, byte value, byte max)
	{
		if (value < min)
		{
			value = max;
		} else if (value > max)
		{
			value = min;
		}
		return value;
	}

	// 按象限和斜率(y/x*256)把方向量化为0~15
	static short directionIndex(Vector2 v)
	{
		// Quantizes a vector into 16 directions: 0 along +x, 4 along +y, 8 along -x, 12 along -y.
		// slope is |y| * 256 / |x|, or 10000 when x is 0. Example: (10, 10) gives 256, which is at
		// most 378 in the +x,+y quadrant, so the result is 2. The zero vector yields 4.
		int absX = Math.abs(v.x.value);
		int absY = Math.abs(v.y.value);
		int slope = 10000;
		if (absX != 0)
		{
			slope = (absY << 8) / absX;
		}
		int dir;
		if (v.x.value >= 0 && v.y.value >= 0)
		{
			if (slope <= 53)
			{
				dir = 0;
			} else if (slope <= 171)
			{
				dir = 1;
			} else if (slope <= 378)
			{
				dir = 2;
			} else if (slope <= 1203)
			{
				dir = 3;
			} else
			{
				dir = 4;
			}
		} else if (v.x.value <= 0 && v.y.value >= 0)
		{
			if (slope <= 53)
			{
				dir = 8;
			} else if (slope <= 171)
			{
				dir = 7;
			} else if (slope <= 378)
			{
				dir = 6;
			} else if (slope <= 1203)
			{
				dir = 5;
			} else
			{
				dir = 4;
			}
		} else if (v.x.value <= 0 && v.y.value <= 0)
		{
			if (slope <= 53)
			{
				dir = 8;
			} else if (slope <= 171)
			{
				dir = 9;
			} else if (slope <= 378)
			{
				dir = 10;
			} else if (slope <= 1203)
			{
				dir = 11;
			} else
			{
				dir = 12;
			}
		} else if (slope <= 53)
		{
			dir = 0;
		} else if (slope <= 171)
		{
			dir = 15;
		} else if (slope <= 378)
		{
			dir = 14;
		} else if (slope <= 1203)
		{
			dir = 13;
		} else
		{
			dir = 12;
		}
		return (short) dir;
	}

	/**
	 * Frees level data, boss and images after the boss-only chapter ends, but keeps the player and
	 * the enemy and shot pools.
	 */
	private void releaseStage()
	{
		System.gc();
		clearImageCache();
		background = null;
		System.gc();
		stage = null;
		bossData = null;
		levelData = null;
		visibleEnemies = null;
		particles = null;
		System.gc();
	}

	/**
	 * The selected entry is red and the others white, in rows 19 pixels apart centred on x 42.
	 */
	private synchronized void drawMenu(Graphics g, String[] items, int selected)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (i == selected)
			{
				g.setColor(0xFF0000);
			} else
			{
				g.setColor(0xFFFFFF);
			}
			g.drawString(items[i], 42, 40 + i * 19, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void resetShieldClock()
	{
		nowMs = 0L;
		lastMs = 0L;
	}

	/**
	 * Adds the time since the previous call to shieldMs. The first call after a reset only records
	 * lastMs, because the product of the two samples is then 0. Past seconds * 1000 ms it clears
	 * the shield and the clock and returns true; with 20, the shield ends after 20000 ms in total.
	 */
	private synchronized boolean checkShieldTimeout(long seconds)
	{
		nowMs = System.currentTimeMillis();
		if (nowMs * lastMs != 0L)
		{
			shieldMs += nowMs - lastMs;
		}
		if (shieldMs > seconds * 1000L)
		{
			resetShieldClock();
			shieldOn = false;
			pauseTicks = 0;
			shieldMs = 0L;
			return true;
		}
		lastMs = System.currentTimeMillis();
		return false;
	}

	/**
	 * Mode 0 is the pre-game controls screen with a skip label, and mode 1 is the help screen with
	 * a back label; lines sit at multiples of the font height plus 3.
	 */
	private void drawHelp(Graphics g, int mode)
	{
		int height = font.getHeight();
		g.setColor(0x9E96FF);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		switch (mode)
		{
			case 0:
				g.drawString("操作提示", 120, 2, Graphics.HCENTER | Graphics.TOP);
				g.drawString("跳过", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
				break;
			case 1:
				g.drawString("游戏帮助", 120, 2, Graphics.HCENTER | Graphics.TOP);
				g.drawString("返回", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			default:
				break;
		}
		g.drawString("1.方向键/2/4/6/8控制", 2, height + 3, Graphics.LEFT | Graphics.TOP);
		g.drawString("主角移动", 2, 3 + (height << 1), Graphics.LEFT | Graphics.TOP);
		g.drawString("2.0键施放绝招，可消除", 2, 3 + height * 3, Graphics.LEFT | Graphics.TOP);
		g.drawString("全屏幕敌人和子弹", 2, 3 + (height << 2), Graphics.LEFT | Graphics.TOP);
		g.drawString("3.左键系统选单", 2, 3 + height * 5, Graphics.LEFT | Graphics.TOP);
		g.drawString("4.屏幕下方显示血量，", 2, 3 + height * 6, Graphics.LEFT | Graphics.TOP);
		g.drawString("生命数，火力值和绝招", 2, 3 + height * 7, Graphics.LEFT | Graphics.TOP);
		g.drawString("剩余次数", 2, 3 + (height << 3), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Loads the backdrop, six frames and two extra images for the animation; a failure is only
	 * logged.
	 */
	private void loadLogo()
	{
		try
		{
			logoBackground = Image.createImage("/logo/bg.png");
			logoFrames = new Image[6];
			for (int i = 0; i < 6; i++)
			{
				logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
			}
			logo51 = Image.createImage("/logo/logo51.png");
			logo52 = Image.createImage("/logo/logo52.png");
		} catch (Exception ep)
		{
			System.out.println("there is a error when init");
		}
	}

	/**
	 * Each script row holds three (tile, offset) pairs, one per column. Tile -1 draws nothing,
	 * tiles 3 and 4 take the first and third column's x, and other tiles are centred at y 100 plus
	 * the offset. Tile 5 instead uses the offset to pick logo51, frame 5 or logo52, and
	 * logo5Marks[3] draws nothing. The shift of 92 - introScroll puts column 1 at 88 + 32 = 120,
	 * the screen centre.
	 */
	private void drawLogoIntro(Graphics g)
	{
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(logoBackground, 0, 0, 0);
		for (int i = 0; i < 3; i++)
		{
			if (introScript[introStep][i << 1] != -1)
			{
				int x = introX[i];
				if (introScript[introStep][i << 1] == 3)
					x = introX[0];
				else if (introScript[introStep][i << 1] == 4)
					x = introX[2];

				if (introScript[introStep][i << 1] == 5)
				{
					int[] offsets = { 0, -1, -1 };
					if (introScript[introStep][(i << 1) + 1] == logo5Marks[0])
					{
						g.drawImage(logo51, x + offsets[i] + 92 - introScroll, 73, Graphics.HCENTER | Graphics.TOP);
					} else if (introScript[introStep][(i << 1) + 1] == logo5Marks[1])
					{
						g.drawImage(logoFrames[introScript[introStep][i << 1]], x + 92 - introScroll, 100, Graphics.HCENTER | Graphics.VCENTER);
					} else if (introScript[introStep][(i << 1) + 1] == logo5Marks[2])
					{
						g.drawImage(logo52, x + offsets[i] + 92 - introScroll, 72, Graphics.HCENTER | Graphics.TOP);
					}
				}
				else
				{
					g.drawImage(logoFrames[introScript[introStep][i << 1]], x + 92 - introScroll, introScript[introStep][(i << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * The two bottom-corner 48x32 areas act as keys -6 and -7. In the main menu, the arrow areas
	 * step menuIndex on release, matching keyReleased().
	 */
	protected final void pointerReleased(int x, int y)
	{
		hitRectA[0] = 0;
		hitRectA[1] = 288;
		hitRectA[2] = 48;
		hitRectA[3] = 32;
		rectTmpA[0] = 192;
		rectTmpA[1] = 288;
		rectTmpA[2] = 48;
		rectTmpA[3] = 32;
		if (pointInRect(x, y, hitRectA))
		{
			keyReleased(-6);
			return;
		}
		if (pointInRect(x, y, rectTmpA))
		{
			keyReleased(-7);
			return;
		}
		switch (mainState)
		{
		case 2:
			if (subState == 23)
			{
				hitRectA[0] = 10;
				hitRectA[1] = 256;
				hitRectA[2] = 60;
				hitRectA[3] = 40;
				rectTmpA[0] = 190;
				rectTmpA[1] = 256;
				rectTmpA[2] = 50;
				rectTmpA[3] = 40;
				rectTmpB[0] = 66;
				rectTmpB[1] = 256;
				rectTmpB[2] = 110;
				rectTmpB[3] = 31;

				if (pointInRect(x, y, hitRectA))
				{
					menuDirection = 0;
					menuIndex--;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 6);
				}
				if (pointInRect(x, y, rectTmpA))
				{
					menuDirection = 0;
					menuIndex++;
					menuIndex = wrapByte((byte) 0, menuIndex, (byte) 6);
				}
			}
			break;

		default:
			break;
		}
	}

	private static boolean pointInRect(int x, int y, int rect[])
	{
		// Edges are inclusive, unlike intersects(): (0, 288, 48, 32) contains (48, 320).
		if (rect[0] <= x && x <= rect[0] + rect[2] && rect[1] <= y && y <= rect[1] + rect[3])
			return true;

		return false;
	}

	/**
	 * The bottom corners call keyPressed(-6 or -7) and return; other taps are tested against
	 * per-screen areas.
	 */
	protected final void pointerPressed(int x, int y)
	{
		hitRectA[0] = 0;
		hitRectA[1] = 288;
		hitRectA[2] = 48;
		hitRectA[3] = 32;
		rectTmpA[0] = 192;
		rectTmpA[1] = 288;
		rectTmpA[2] = 48;
		rectTmpA[3] = 32;
		if (pointInRect(x, y, hitRectA))
		{
			keyPressed(-6);
			return;
		}
		if (pointInRect(x, y, rectTmpA))
		{
			keyPressed(-7);
			return;
		}
		switch (mainState)
		{
		case 2:
			switch (subState)
			{
			case 20:
				changeState(mainState, 23, true);
				return;

			case 21:
				hitRectA[0] = 180;
				hitRectA[1] = 290;
				hitRectA[2] = 50;
				hitRectA[3] = 19;
				if (pointInRect(x, y, hitRectA))
				{
					subState = 23;
					return;
				}
				// Tapping elsewhere on a help page flips to the next page, wrapping over menuCount
				// pages.
				menuSelection++;
				menuSelection = wrapShort((short) 0, menuSelection, (short) (menuCount - 1));
				return;

			case 23:
				hitRectA[0] = 19;
				hitRectA[1] = 256;
				hitRectA[2] = 30;
				hitRectA[3] = 30;
				rectTmpA[0] = 193;
				rectTmpA[1] = 256;
				rectTmpA[2] = 30;
				rectTmpA[3] = 30;
				rectTmpB[0] = 66;
				rectTmpB[1] = 256;
				rectTmpB[2] = 110;
				rectTmpB[3] = 31;
				if (pointInRect(x, y, hitRectA))
				{
					menuDirection = -1;
					return;
				}
				if (pointInRect(x, y, rectTmpA))
				{
					menuDirection = 1;
					return;
				}
				// The centre button area runs the same actions as the select key.
				if (pointInRect(x, y, rectTmpB))
				{
					if (menuIndex == 0)
					{
						if (loadRecord())
						{
							subState = 31;
							System.out.println("有存档");
							hasSave = false;
							return;
						}
						System.out.println("无存档");
						hasSave = false;
						subState = 24;
						return;
					}
					if (menuIndex == 1)
					{
						hasSave = false;
						if (loadRecord())
						{
							System.out.println("继续游戏");
							hasSave = true;
							loadProgress();
							if (saveSlot >= 0 && saveSlot <= 2)
							{
								changeState(3, 30, true);
								return;
							}
							break;
						}
						subState = 24;
						return;
					}
					if (menuIndex == 2)
					{
						subState = 121;
						return;
					}
					if (menuIndex == 3)
					{
						beginNameInput((byte) -1, 2, 23);
						subState = 27;
						return;
					}
					if (menuIndex == 4)
					{
						subState = 21;
						return;
					}
					if (menuIndex == 5)
					{
						subState = 25;
						return;
					}
					if (menuIndex == 6)
					{
						subState = 30;
						return;
					}
				}
				break;

			case 24:
				hitRectA[0] = 9;
				hitRectA[1] = 296;
				hitRectA[2] = 53;
				hitRectA[3] = 19;
				if (pointInRect(x, y, hitRectA))
				{
					subState = 29;
					return;
				}
				hitRectA[0] = 177;
				hitRectA[1] = 296;
				hitRectA[2] = 53;
				hitRectA[3] = 19;
				if (pointInRect(x, y, hitRectA))
				{
					subState = 23;
					return;
				}
				// Tapping anywhere else cycles to the next slot.
				saveSlot++;
				saveSlot = wrapByte((byte) 0, saveSlot, (byte) 2);
				loadProgress();
				return;

			case 25:
				hitRectA[0] = 180;
				hitRectA[1] = 290;
				hitRectA[2] = 50;
				hitRectA[3] = 19;
				if (pointInRect(x, y, hitRectA))
				{
					subState = 23;
					return;
				}
				break;

			case 26:
				hitRectA[0] = 3;
				hitRectA[1] = 300;
				hitRectA[2] = 23;
				hitRectA[3] = 16;
				rectTmpA[0] = 217;
				rectTmpA[1] = 300;
				rectTmpA[2] = 23;
				rectTmpA[3] = 16;
				if (pointInRect(x, y, hitRectA))
				{
					soundOn = true;
					updateMusic();
					changeState(2, 28, true);
					return;
				}
				if (pointInRect(x, y, rectTmpA))
				{
					soundOn = false;
					updateMusic();
					changeState(2, 28, true);
					return;
				}
				break;

			case 27:
				hitRectA[0] = 100;
				hitRectA[1] = 200;
				hitRectA[2] = 140;
				hitRectA[3] = 120;
				if (pointInRect(x, y, hitRectA))
				{
					subState = 23;
					return;
				}
				break;

			case 28:
				changeState(2, 20, true);
				return;

			case 29:
				hitRectA[0] = 9;
				hitRectA[1] = 296;
				hitRectA[2] = 53;
				hitRectA[3] = 19;
				if (pointInRect(x, y, hitRectA))
				{
					firstRun = true;
					changeState(3, 30, true);
					return;
				}
				break;

			case 30:
				System.out.println("ss");
				hitRectA[0] = 180;
				hitRectA[1] = 290;
				hitRectA[2] = 50;
				hitRectA[3] = 19;
				rectTmpA[0] = 2;
				rectTmpA[1] = 290;
				rectTmpA[2] = 50;
				rectTmpA[3] = 19;
				System.out.println("dd");
				if (pointInRect(x, y, hitRectA))
				{
					subState = 23;
					return;
				}
				if (pointInRect(x, y, rectTmpA))
				{
					subState = 122;
				}
				break;

			default:
				break;
			}
			break;

		case 3:
			// Ending screen: the left area restarts from chapter 0 and keeps the score, and the
			// right area goes to the ranking.
			if (subState == 32)
			{
				hitRectA[0] = 0;
				hitRectA[1] = 208;
				hitRectA[2] = 48;
				hitRectA[3] = 32;
				rectTmpA[0] = 192;
				rectTmpA[1] = 288;
				rectTmpA[2] = 48;
				rectTmpA[3] = 32;
				if (pointInRect(x, y, hitRectA))
				{
					chapterIndex = 0;
					firstRun = false;
					targetFrameMs = 50L;
					changeState(3, 30, true);
				} else if (pointInRect(x, y, rectTmpA))
				{
					needsReset = true;
					HighScores ranking = HighScores.getInstance();
					int rank;
					if ((rank = ranking.table.rankOf(score)) != -1)
					{
						beginNameInput((byte) rank, 2, 23);
						changeState(2, 27, false);
					} else
					{
						beginNameInput((byte) -1, 2, 23);
						changeState(2, 27, false);
					}
				}
			}
			if (subState == 38)
			{
				rectTmpA[0] = 192;
				rectTmpA[1] = 288;
				rectTmpA[2] = 48;
				rectTmpA[3] = 32;
				if ((!nameEditing || nameInputDone) && pointInRect(x, y, rectTmpA))
				{
					subState = 36;
				}
			}
			if (subState == 36)
			{
				needsReset = true;
				hitRectA[0] = 13;
				hitRectA[1] = 274;
				hitRectA[2] = 32;
				hitRectA[3] = 32;
				rectTmpA[0] = 190;
				rectTmpA[1] = 274;
				rectTmpA[2] = 32;
				rectTmpA[3] = 32;
				if (pointInRect(x, y, hitRectA))
				{
					//重试
					firstRun = true;
					changeState(3, 30, true);
				} else if (pointInRect(x, y, rectTmpA))
				{
					//返回主菜单
					changeState(2, 23, false);
				}
			}
			// Result screen: the left half opens the shop through sub-state 31, and the right half
			// goes to the next chapter.
			if (subState == 34)
			{
				hitRectA[0] = 0;
				hitRectA[1] = 160;
				hitRectA[2] = 110;
				hitRectA[3] = 50;
				rectTmpA[0] = 130;
				rectTmpA[1] = 160;
				rectTmpA[2] = 110;
				rectTmpA[3] = 50;
				if (pointInRect(x, y, hitRectA))
				{
					changeState(3, 31, false);
					return;
				}
				if (pointInRect(x, y, rectTmpA))
				{
					nextChapter();
					return;
				}
			}
			else if (subState != 33 && subState != 35)
			{
				if (subState == 37)
				{
					if (timer <= 0)
					{
						hitRectA[0] = 9;
						hitRectA[1] = 296;
						hitRectA[2] = 53;
						hitRectA[3] = 19;
						if (pointInRect(x, y, hitRectA))
						{
							exchangePoints();
							return;
						}
						// The four shop rows are 31 pixels apart from y 55, and a tap selects one.
						for (int i = 0; i < 4; i++)
						{
							hitRectA[0] = 19;
							hitRectA[1] = 55 + i * 31;
							hitRectA[2] = 89;
							hitRectA[3] = 23;
							if (pointInRect(x, y, hitRectA))
							{
								menuIndex = (byte) i;
								buildShopText();
							}
						}
						hitRectA[0] = 177;
						hitRectA[1] = 296;
						hitRectA[2] = 53;
						hitRectA[3] = 19;
						if (pointInRect(x, y, hitRectA))
						{
							nextChapter();
							return;
						}
						return;
					}
				}
				else if (subState == 39)
				{
					hitRectA[0] = 194;
					hitRectA[1] = 290;
					hitRectA[2] = 30;
					hitRectA[3] = 30;
					rectTmpA[0] = 5;
					rectTmpA[1] = 290;
					rectTmpA[2] = 75;
					rectTmpA[3] = 30;
					if (pointInRect(x, y, hitRectA))
					{
						subState = (byte) returnState;
						return;
					}
					if (pointInRect(x, y, rectTmpA))
					{
						menuSelection++;
						menuSelection = wrapShort((short) 0, menuSelection, (short) (menuCount - 1));
					}
				}
			}
			else if (!pauseMenuOpen)
			{
				// During play, only the pause button area responds.
				hitRectA[0] = 130;
				hitRectA[1] = 293;
				hitRectA[2] = 38;
				hitRectA[3] = 21;
				rectTmpA[0] = 200;
				rectTmpA[1] = 293;
				rectTmpA[2] = 38;
				rectTmpA[3] = 21;
				if (pointInRect(x, y, hitRectA))
				{
					pauseMenuOpen = true;
					pauseMenuIndex = 0;
					return;
				}
				if (pointInRect(x, y, rectTmpA))
				{
					return;
				}
			}
			else
			{
				hitRectA[0] = 61;
				hitRectA[1] = 102;
				hitRectA[2] = 120;
				hitRectA[3] = 27;
				rectTmpA[0] = 61;
				rectTmpA[1] = 133;
				rectTmpA[2] = 120;
				rectTmpA[3] = 27;
				rectTmpB[0] = 61;
				rectTmpB[1] = 164;
				rectTmpB[2] = 120;
				rectTmpB[3] = 27;
				touchRectC[0] = 61;
				touchRectC[1] = 195;
				touchRectC[2] = 120;
				touchRectC[3] = 27;
				touchRectD[0] = 50;
				touchRectD[1] = 90;
				touchRectD[2] = 140;
				touchRectD[3] = 130;
				// 第一次点击选中菜单项，再次点击执行
				if (pointInRect(x, y, hitRectA))
				{
					// A tap outside touchRectD, which surrounds the panel, closes the menu.
					if (pauseMenuIndex == 0)
					{
						pauseMenuOpen = false;
					} else
					{
						pauseMenuIndex = 0;
					}
				} else if (pointInRect(x, y, rectTmpA))
				{
					if (pauseMenuIndex == 1)
					{
						needsReset = true;
						subState = 40;
					} else
					{
						pauseMenuIndex = 1;
					}
				} else if (pointInRect(x, y, rectTmpB))
				{
					if (pauseMenuIndex == 2)
					{
						returnState = subState;
						subState = 39; //游戏帮助
						menuSelection = 0;
					} else
					{
						pauseMenuIndex = 2;
					}
				} else if (pointInRect(x, y, touchRectC))
				{
					if (pauseMenuIndex == 3)
					{
						soundOn = !soundOn;
						updateMusic();
					} else
					{
						pauseMenuIndex = 3;
					}
				} else if (!pointInRect(x, y, touchRectD))
				{
					pauseMenuOpen = false;
				}
			}
			return;

		default:
			break;
		}
	}

	/**
	 * Writes one record: slot byte, score int, lives byte, chapterIndex + 1 byte and fire byte.
	 * Record 1 is replaced if it exists, otherwise the record is added; loadRecord() reads the
	 * same order, and any failure is ignored.
	 */
	private void saveRecord()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(saveSlot);
			out.writeInt(score);
			out.writeByte(savedLives);
			out.writeByte(chapterIndex + 1);
			out.writeByte(savedFire);
			data = bytes.toByteArray();
			bytes.close();
			out.close();
		} catch (Exception ep)
		{
		}
		try
		{
			RecordStore store;
			if ((store = RecordStore.openRecordStore("wudangkkkk999", true)).getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
				return;
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ep)
		{
		}
	}

	/**
	 * Returns false when the store has no records or reading fails. On success it overwrites
	 * saveSlot, score, savedLives, chapterIndex and savedFire in write order; a failure partway
	 * through can leave the earlier fields already changed.
	 */
	private boolean loadRecord()
	{
		try
		{
			RecordStore store;
			if ((store = RecordStore.openRecordStore("wudangkkkk999", true)).getNumRecords() <= 0)
			{
				store.closeRecordStore();
				return false;
			}
			byte[] b = store.getRecord(1);
			store.closeRecordStore();
			ByteArrayInputStream st = new ByteArrayInputStream(b);
			DataInputStream in = new DataInputStream(st);
			saveSlot = in.readByte();
			score = in.readInt();
			savedLives = in.readByte();
			chapterIndex = in.readByte();
			savedFire = in.readByte();
			in.close();
			return true;
		} catch (Exception ep)
		{
			return false;
		}
	}

	/**
	 * Static access for other classes to the current boss index; advanceLevel() places the boss
	 * enemy.
	 */
	static byte getChapter(GameCanvas canvas)
	{
		return canvas.chapterNo;
	}

	static void advanceLevel(GameCanvas canvas)
	{
		canvas.spawnBossEnemy();
	}
}
