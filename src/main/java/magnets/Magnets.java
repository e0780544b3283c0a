/*
 * Runs the whole MIDlet on one background thread, started by the constructor: splash, language
 * wheel and resource loading come first, then blocking menu loops repeat until the player confirms
 * quitting, after which settings are saved and the MIDlet destroys itself. Each menu loop polls
 * key flags on canvas, moves selection[menuState] and repaints every 100 ms. The draw helpers read
 * menuState, selection and menuY to render the current menu. Scores, one saved game and the
 * settings share a single RecordStore record at fixed byte offsets, loaded whole by readRecord and
 * written back by saveRecord. playGame drives stages and rounds through canvas and turns their
 * results into scores and high-score entries.
 */
package magnets;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Magnets extends MIDlet implements Runnable
{
	MagnetCanvas canvas;
	Display display;

	Thread gameThread = null;
	boolean started = false;

	int menuCount = 8;
	int[] menuSizes = new int[]{6, 5, 3, 5, 4, 3, 7, 3};
	/**
	 * Selected row per menu. Menus 0 to 4 reset their entry when opened, so the initial values
	 * only matter for menus 5 and 7, whose highlighted row nothing changes.
	 */
	int[] selection = new int[]{0, 1, 0, 0, 2, 1, 0, 1};
	/**
	 * Each entry indexes canvas.messages for a row's label. A -1 draws no label, so that row shows
	 * only what drawMenuItems adds, and the runSettingsMenu cursor steps over it.
	 */
	int[][] menuIcons = new int[][]{{9, 10, 11, 12, 13, 14}, {15, -1, 72, -1, 14}, {35, 36, 14}, {20, 10, 12, 37, 21},
			{-1, 22, 23, 24}, {-1, 26, -1}, {15, 0, 1, 2, 27, 34, 28}, {-1, 39, -1}};
	int[][] menuY = new int[menuCount][];
	int infoLineCount = 3;
	int[] infoY = new int[infoLineCount];
	/**
	 * Chooses what the draw helpers render: 0 start, 1 settings, 2 new or continued game, 3 pause,
	 * 4 confirmation, 6 round result, and 5 or 7 the end screen without or with every stage
	 * completed. Submenus overwrite it, so each caller restores its own value after they return.
	 */
	int menuState = 0;

	/**
	 * Difficulty from 1 to maxLevel. It selects canvas.secondsPerMagnet[level - 1] and the label
	 * messages[16 + level], and in showLevelResult it adds 10 to the base of 100 for each step
	 * above 1.
	 */
	int level = 1;
	int soundMode = 1, highlight = -1;
	int savedLevel;
	/**
	 * Degrees the language wheel turns per frame. rotationStep starts at angleStep, so the wheel
	 * drifts before any key is pressed. Keys then set it to 2 * angleStep or to 360 - 2 *
	 * angleStep, which turns the other way modulo 360.
	 */
	int angleStep = 2, rotationStep = angleStep;

	String[] languageCodes = new String[]{"E", "I", "F", "D", "S"};
	int[] helpOffset = new int[]{57, 67, 66, 74, 56};
	int language = 0;

	/**
	 * Byte offsets into the shared record. Scores fill bytes 0 to 99, as 10 entries of a 6-byte
	 * name and a 4-byte int. The saved game starts at dataOffset, and level and soundMode sit at
	 * settingsOffset.
	 */
	int dataOffset = 100, settingsOffset = 1213;
	int scoreCount = 10, nameLength = 6;
	boolean firstRun = true;
	int totalScore;

	int animFrame = 0;
	int margin = 0, electroOffset = 0, iconOffsetY = 0;

	boolean playing = false;
	boolean[] languageEnabled = new boolean[]{true, true, true, true, true};
	int maxLevel = 3;

	String storeName = "magnets";
	String[] scoreNames = new String[scoreCount];
	int[] scores = new int[scoreCount];
	/**
	 * Read cursor shared by readInt, readBoolean and readString, each of which moves it past what
	 * it read. Callers must first set it to the offset of the section they read.
	 */
	int readPos = 0;

	RecordStore recordStore = null;
	/**
	 * The whole record as one byte array. Every writer calls readRecord first and fills its own
	 * section in place, so the other sections are written back unchanged.
	 */
	byte[] recordData = null;
	int recordId, recordSize = 2048;

	int textBufferSize = 6000;
	byte[] textBuffer = new byte[textBufferSize];

	String[] textLines = null;
	boolean scrolling = false;
	int scrollSpeed, scrollStep = 2, textY, scrollAngle, topLimit;
	int textScroll = 0, scrollLimit = 5;
	int inputTicks = 0;
	/**
	 * The canvas copies currentTime into lastInputTime on every key release.
	 */
	long lastInputTime, currentTime;
	int roundScore;
	String[] infoLines = new String[infoLineCount];

	/**
	 * Sound slot played during each stage, indexed by canvas.stage. runSequence loads slots 1 to
	 * 3, and slot 1 is also the menu music.
	 */
	int[] stageTracks = new int[]{2, 3, 2, 1};


	public Magnets()
	{
		scrollSpeed = scrollStep;
		canvas = new MagnetCanvas(this);
		display = Display.getDisplay(this);
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void startApp()
	{
		try
		{
			display.setCurrent(canvas);
		}
		catch(Exception e)
		{
		}
		started = true;
	}

	protected final void pauseApp()
	{
		canvas.setPaused();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public final void run()
	{
		runSequence();
	}

	final void runSequence()
	{
		canvas.setSize(200, 300);
		canvas.initTables();
		canvas.resetTimer();
		showSplash();
		// The language must be chosen before the menu texts load, because their file name ends in
		// languageCodes[language - 1]; language 2 loads /res/menuTexts_I.txt.
		language = pickLanguage();
		showLoadingScreen();
		canvas.messages = readLines(loadTextResource("/res/menuTexts_" + languageCodes[language - 1] + ".txt", -1, -1, true));
		drawProgress(10);
		canvas.loadSound(1, "/res/fast.ott", 1);
		canvas.loadSound(2, "/res/slow.ott", 1);
		canvas.loadSound(3, "/res/fantasy.ott", 1);
		drawProgress(20);
		loadSprites();
		drawProgress(100);
		runStartMenu();
		saveSettings();
		destroyApp(false);
	}

	final void runStartMenu()
	{
		loadOnStart();

		selection[0] = 0;
		computeLayout();
		canvas.state = canvas.statePause;

		boolean cond = false;

		canvas.resetTimer();
		canvas.clearScreen();
		drawBackground();
		canvas.flushRepaint();
		while (!cond)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			canvas.flushRepaint();
			canvas.frameDelay(100);
			// Each frame handles at most one key. FIRE or 5 opens the selected entry, and 8 or 2
			// moves down or up. A movement flag is cleared after use, so it moves the cursor one
			// row until the canvas sets it again.
			if (canvas.gameActionHeld[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5))
			{
				canvas.clearKeys();
				if (selection[0] == 0)
				{
					runOptionsMenu();
					// Submenus change menuState and the canvas state, so both are restored before
					// this menu is redrawn.
					menuState = 0;
					canvas.state = canvas.statePause;
					drawBackground();
					canvas.flushRepaint();
				}
				else if (selection[0] == 1)
				{
					runSettingsMenu();
					menuState = 0;
					drawBackground();
					canvas.flushRepaint();
				}
				else if (selection[0] == 2)
				{
					canvas.state = canvas.stateScores;
					waitForBack();
					canvas.state = canvas.statePause;
					menuState = 0;
					drawBackground();
					canvas.flushRepaint();
				}
				else if (selection[0] == 3)
				{
					canvas.state = canvas.stateScroll;
					showTextScreen(1, false);
					canvas.state = canvas.statePause;
					menuState = 0;
					drawBackground();
					canvas.flushRepaint();
				}
				else if (selection[0] == 4)
				{
					canvas.state = canvas.stateScroll;
					showTextScreen(0, false);
					canvas.state = canvas.statePause;
					menuState = 0;
					drawBackground();
					canvas.flushRepaint();
				}
				else if (selection[0] == 5)
				{
					cond = confirmDialog();
					menuState = 0;
					if (!cond)
					{
						drawBackground();
						canvas.flushRepaint();
					}
				}
			}
			else if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))
			{
				canvas.gameActionHeld[Canvas.DOWN] = false;
				canvas.releaseKey(Canvas.KEY_NUM8);
				// Wraps around: down from row 5 gives row 0. Going up adds menuSizes[0] before the
				// modulo so the result stays non-negative, and up from row 0 gives row 5.
				selection[0] = (selection[0] + 1) % menuSizes[0];
			}
			else if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))
			{
				canvas.gameActionHeld[Canvas.UP] = false;
				canvas.releaseKey(Canvas.KEY_NUM2);
				selection[0] = (selection[0] - 1 + menuSizes[0]) % menuSizes[0];
			}
		}
		if (canvas.isSoundPlaying(1))
		{
			canvas.stopSound(1);
		}
	}

	final void runOptionsMenu()
	{
		// Row 0 starts a new game, row 1 continues the saved one, and row 2 returns without
		// playing. The cursor starts on row 0.
		menuState = 2;
		selection[2] = 0;
		canvas.state = canvas.statePause;

		boolean cond = false;

		canvas.resetTimer();
		canvas.clearScreen();

		drawBackground();
		canvas.flushRepaint();
		while (!cond)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			if (!cond)
			{
				canvas.flushRepaint();
			}
			canvas.frameDelay(100);
			if (canvas.gameActionHeld[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5))
			{
				canvas.clearKeys();
				canvas.state = canvas.stateGame;

				if (canvas.isSoundPlaying(1) && selection[2] != 2)
				{
					canvas.stopSound(1);
				}

				if (selection[2] == 0)
				{
					playGame(true);
				}

				else if (selection[2] == 1)
				{
					// loadGameState(true) leaves the saved level in effect while the game is
					// played. restoreLevel then brings back the level chosen in settings.
					loadGameState(true);
					playGame(false);
					restoreLevel();
				}
				cond = true;
			}
			else if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))
			{
				canvas.gameActionHeld[Canvas.DOWN] = false;
				canvas.releaseKey(Canvas.KEY_NUM8);
				selection[2] = (selection[2] + 1) % menuSizes[2];
				// With no saved progress, row 1 is skipped: down from 0 lands on 2, and up from 2
				// lands on 0.
				if (firstRun && selection[2] == 1)
				{
					selection[2] = 2;
				}
			}
			else if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))
			{
				canvas.gameActionHeld[Canvas.UP] = false;
				canvas.releaseKey(Canvas.KEY_NUM2);
				selection[2] = (selection[2] - 1 + menuSizes[2]) % menuSizes[2];
				if (firstRun && selection[2] == 1)
				{
					selection[2] = 0;
				}
			}
		}
	}

	/**
	 * Runs rounds until every stage is done, the game is over or the player quits, then shows the
	 * end screen and, unless the game was aborted, offers name entry. A new game resets stage,
	 * round, score and carried time; a continued game starts from the fields loadGameState put on
	 * canvas.
	 */
	final void playGame(boolean newGame)
	{
		boolean update = newGame; // false только в начале продолженной игры
		playing = true;

		boolean aborted = false;
		canvas.gameOver = false;

		if (newGame)
		{
			canvas.stage = 0;
			canvas.round = 0;
			totalScore = 0;
			canvas.timeCarry = 0; // время, перенесённое с прошлых уровней
			loadWallSprite(canvas.stage);
			canvas.playTutorial();
			canvas.magnetChosen = false;
		}
		// The number of magnets to place grows by one per round across stages. If roundsPerStage
		// were 4, stage 1 round 2 would give 10 + 4 + 2 = 16.
		canvas.placeCount = 10 + canvas.stage * canvas.roundsPerStage + canvas.round;

		while (!aborted && (canvas.stage < canvas.stageCount) && !canvas.gameOver)
		{
			if (!canvas.isSoundPlaying(stageTracks[canvas.stage]))
			{
				canvas.playSound(stageTracks[canvas.stage], 0, 0, 1);
			}
			// The limit is placeCount times the level's secondsPerMagnet, plus time carried over
			// from earlier rounds. For example, 12 magnets at 5 each plus 7 carried gives 67.
			canvas.timeLimit = canvas.placeCount * canvas.secondsPerMagnet[level - 1] + canvas.timeCarry;

			// A stage's wall is loaded at its first round, and a continued game (update still
			// false) loads its stage's wall whatever the round.
			if (canvas.round == 0 || !update) loadWallSprite(canvas.stage);
			if (!canvas.magnetChosen)
			{
				// A fresh round shows stateWarning while canvas.setupLevel runs and keeps it on
				// screen for at least 2000 ms. If setup took 600 ms, the thread waits 1400 ms
				// more.
				long startTime = System.currentTimeMillis();
				if (update)
				{
					canvas.state = canvas.stateWarning;
					canvas.drawBoard();
					canvas.flushRepaint();
					canvas.setupLevel();
					long endTime = System.currentTimeMillis();
					if (endTime - startTime < 2000L)
					{
						canvas.waitMillis(2000 - (int) (endTime - startTime));
					}
				}
			}
			canvas.drawBoard();
			canvas.flushRepaint();
			while (!aborted && (canvas.remainingMoves > 0) && !canvas.gameOver)
			{
				if (!canvas.isSoundPlaying(stageTracks[canvas.stage]))
				{
					canvas.playSound(stageTracks[canvas.stage], 0, 0, 1);
				}

				if (!canvas.magnetChosen)
				{
					aborted = canvas.chooseMagnet();
				}
				if (!aborted)
				{
					// playLevel gets true only on the first pass of a continued game, while update
					// is still false.
					aborted = canvas.playLevel(!update);
					canvas.magnetChosen = false;
				}
				if (canvas.gameOver || (canvas.remainingMoves == 0))
				{
					showLevelResult();
				}
				update = true;
			}
			if (canvas.remainingMoves == 0)
			{
				// Only a completed round carries its leftover time. With timeLimit 67 and 50
				// elapsed, 17 is added to the next round's limit.
				canvas.timeCarry = (canvas.timeLimit - canvas.elapsedSeconds);
			}
			canvas.round++;
			canvas.placeCount++;
			if (canvas.round == canvas.roundsPerStage)
			{
				canvas.stage++;
				canvas.round = 0;
			}
		}
		// won is true only when every stage was completed with no game over and no abort; it makes
		// the end screen menu 7 instead of 5.
		waitForKey((canvas.stage == canvas.stageCount) && !canvas.gameOver && !aborted);
		playing = false;
		if (!aborted)
		{
			canvas.rank = canvas.findScorePosition(totalScore);
			if (canvas.rank < scoreCount)
			{
				canvas.state = canvas.stateResult;
				enterHighScore();
				canvas.state = canvas.statePause;
			}
		}
	}

	final void showLevelResult()
	{
		canvas.state = canvas.statePause;
		menuState = 6;
		int time = 0;
		boolean cond = false;

		int magnetsOut = canvas.placeCount - canvas.remainingMoves;
		// The base is 100 plus 10 per level step. It is multiplied by the magnets placed
		// (placeCount - remainingMoves) and scaled by the moves left out of 500. Level 2 with 12
		// placed and 100 moves gives 110 * 12 * 400 / 500 = 1056. Multiplying before dividing
		// keeps the integer fraction.
		roundScore = (100 + (level - 1) * 10) * magnetsOut * (500 - canvas.moveCount) / 500;
		roundScore = Math.max(0, roundScore);
		totalScore += roundScore;

		canvas.redrawAll = true;
		drawBackground();
		canvas.drawText(canvas.bufferGraphics, 1, canvas.canvasHeight - canvas.spriteHeight(1) - 1, canvas.messages[30], -1, 1, 0);
		canvas.flushRepaint();

		while (!cond)
		{
			if (canvas.isKeyHeld(-6))
			{
				canvas.clearKeys();
				cond = true;
			}
			canvas.frameDelay(150);
		}
	}

	/**
	 * Called by the canvas when the round's time runs out: the game is over, so playGame shows the
	 * round result and then the game-over screen.
	 */
	final void showTimeUp()
	{
		canvas.gameOver = true;
	}

	/**
	 * Returns true only when quitting is confirmed. Row 0 resumes, row 1 opens settings, row 2
	 * opens help at the in-game offset, row 3 saves and resumes, and row 4 asks for confirmation.
	 */
	final boolean runPauseMenu()
	{
		boolean cond = false;

		selection[3] = 0;
		menuState = 3;

		boolean finished = false;

		canvas.clearScreen();

		drawBackground();
		canvas.flushRepaint();
		while (!finished)
		{
			// Outside a game the title music loops; inside one, the stage track is stopped while
			// the game is paused.
			if (!playing && !canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			else if (playing && canvas.isSoundPlaying(stageTracks[canvas.stage]))
			{
				canvas.stopSound(stageTracks[canvas.stage]);
			}
			Thread.yield();
			if (!finished)
			{
				canvas.flushRepaint();
			}
			canvas.frameDelay(100);
			if (canvas.gameActionHeld[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5))
			{
				canvas.clearKeys();
				if (selection[3] == 0)
				{
					finished = true;
				}

				else if (selection[3] == 1)
				{
					runSettingsMenu();
					menuState = 3;
					drawBackground();
					canvas.flushRepaint();
				}

				else if (selection[3] == 2)
				{
					canvas.state = canvas.stateScroll;
					showTextScreen(1, true);
					canvas.state = canvas.statePause;
					menuState = 3;
					drawBackground();
					canvas.flushRepaint();
				}

				else if (selection[3] == 3)
				{
					// Saving clears firstRun, so from then on runOptionsMenu no longer skips its
					// continue row.
					saveGameState();
					canvas.showSaved = true;
					firstRun = false;
					finished = true;
				}

				else if (selection[3] == 4)
				{
					cond = confirmDialog();
					menuState = 3;
					if (!cond)
					{
						drawBackground();
						canvas.flushRepaint();
					}
					finished = cond;
				}
			}
			else if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))
			{
				canvas.gameActionHeld[Canvas.DOWN] = false;
				canvas.releaseKey(Canvas.KEY_NUM8);
				selection[3] = (selection[3] + 1) % menuSizes[3];
			}
			else if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))
			{
				canvas.gameActionHeld[Canvas.UP] = false;
				canvas.releaseKey(Canvas.KEY_NUM2);
				selection[3] = (selection[3] - 1 + menuSizes[3]) % menuSizes[3];
			}
		}
		if (canvas.isSoundPlaying(1))
		{
			canvas.stopSound(1);
		}
		return cond;
	}

	final void waitForBack()
	{
		drawBackground();
		boolean finished = false;
		while (!finished)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			if (canvas.isKeyHeld(-6))
			{
				canvas.releaseKey(-6);
				finished = true;
			}
			canvas.flushRepaint();
			canvas.frameDelay(100);
		}
	}

	final void waitForKey(boolean won)
	{
		if (won)
		{
			menuState = 7;
		}
		else
		{
			menuState = 5;
		}
		boolean finished = false;

		canvas.resetTimer();
		canvas.clearScreen();

		drawBackground();
		canvas.flushRepaint();

		while (!finished)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			if ((canvas.gameActionHeld[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5)))
			{
				canvas.clearKeys();
				finished = true;
			}
			canvas.flushRepaint();
			canvas.frameDelay(100);
		}
	}

	/**
	 * Scrolls the credits (screen 0) or help (screen 1) upward until FIRE or 5 is pressed, or
	 * until drawScrollingText sees the last line pass topLimit. Holding down raises the speed by 1
	 * per frame up to scrollLimit, and holding up lowers it to -scrollLimit, which reverses the
	 * scroll. Releasing both keys returns the speed to scrollStep.
	 */
	final void showTextScreen(int screen, boolean inGame)
	{
		boolean upHeld = false, downHeld = false; // the scroll keys held
		textScroll = 0;
		if (screen == 0)
		{
			textLines = readLines(loadTextResource("/res/credits_" + languageCodes[language - 1] + ".txt", -1, -1, false));
			textLines[5] = textLines[5] + getAppProperty("MIDlet-Version");
		}
		else if (screen == 1)
		{
			textLines = readLines(loadTextResource("/res/help_" + languageCodes[language - 1] + ".txt", -1, -1, false));
			if (inGame)
			{
				textScroll = helpOffset[language - 1];
			}
		}
		// Line i is drawn at textY + i * 20, so subtracting textScroll * 20 makes line textScroll
		// the first one to appear at the bottom. With textScroll 57, textY starts at canvasHeight
		// - margin - 1 - 1140.
		textY = canvas.canvasHeight - margin - 1 - textScroll * 20;
		topLimit = margin;
		scrollAngle = 0;

		drawBackground();

		scrolling = true;
		while (scrolling)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();

			textY -= scrollSpeed;
			scrollAngle = (scrollAngle + 15) % 360;
			if (canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.gameActionHeld[Canvas.FIRE])
			{
				canvas.clearKeys();
				scrolling = false;
			}
			else if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))
			{
				upHeld = true;
			}
			else if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))
			{
				downHeld = true;
			}
			else
			{
				canvas.clearKeys();
				upHeld = false;
				downHeld = false;
				scrollSpeed = scrollStep;
			}
			if (downHeld)
			{
				if (scrollSpeed < scrollLimit)
				{
					scrollSpeed++;
				}
			}
			else if (upHeld)
			{
				if (scrollSpeed > -scrollLimit)
				{
					scrollSpeed--;
				}
			}
			canvas.flushRepaint();
			canvas.frameDelay(100);
		}
		textLines = null;
		System.gc();
	}

	/**
	 * Spins five language buttons, placed 72 degrees apart on a circle, until FIRE picks an
	 * enabled one. Returns the 1-based index of the language, derived from the wheel's rotation.
	 */
	final int pickLanguage()
	{
		canvas.clearKeys();
		int choice = 0;
		int rotation = 0, diff = 0;
		int[] iconX = new int[5], iconY = new int[5];
		boolean cond = false;

		while (!cond)
		{
			if (canvas.gameActionHeld[Canvas.LEFT] || canvas.gameActionHeld[Canvas.UP])
			{
				canvas.gameActionHeld[Canvas.LEFT] = false;
				canvas.gameActionHeld[Canvas.UP] = false;
				rotationStep = 360 - 2 * angleStep;
			}
			else if (canvas.gameActionHeld[Canvas.RIGHT] || canvas.gameActionHeld[Canvas.DOWN])
			{
				canvas.gameActionHeld[Canvas.RIGHT] = false;
				canvas.gameActionHeld[Canvas.DOWN] = false;
				rotationStep = 2 * angleStep;
			}
			else if (canvas.gameActionHeld[Canvas.FIRE])
			{
				canvas.gameActionHeld[Canvas.FIRE] = false;
				cond = true;
				// Maps the rotation sector to a language: 0 to 71 gives 7 % 5 = 2, 72 to 143 gives
				// 1, 144 to 215 gives 0 (turned into 5), 216 to 287 gives 4, and 288 to 359 gives
				// 3.
				choice = (8 - (rotation / 72 + 1)) % 5;
				if (choice == 0) choice = 5;
			}
			if (!cond)
			{
				rotation = (rotation + rotationStep) % 360;
			}
			else
			{
				// Choosing a disabled language keeps the wheel turning. FIRE was already cleared,
				// so another press is needed.
				if (!languageEnabled[choice - 1]) // a disabled language was chosen
				{
					cond = false;
				}
				else
				{
					// Snaps the wheel 15 degrees into the chosen sector, so 150 becomes 144 + 15 =
					// 159 for the final frame.
					rotation = 72 * (rotation / 72) + 15;
				}
			}
			canvas.clearScreen();
			for (int i = 0; i < 5; i++)
			{

				diff = (rotation + i * 72) % 360;
				iconX[i] = canvas.centerX - 10 + (canvas.cosTable[diff] >> 1);
				iconY[i] = canvas.centerY - 5 + (canvas.sinTable[diff] >> 1); // отвечает за координаты кругового меню
				if (languageEnabled[i])
				{
					canvas.drawButton(i + 1, iconX[i], iconY[i], 1);
				}
				else
				{
					canvas.bufferGraphics.setColor(0xffffff);
					canvas.bufferGraphics.drawRect(iconX[i], iconY[i], 15, 10);
				}
			}
			canvas.flushRepaint();
			canvas.frameDelay(100);
		}
		canvas.waitMillis(2000);
		return choice;
	}

	final void showSplash()
	{
		canvas.loadImage(0, "splash");
		canvas.loadImage(2, "micrologo");
		canvas.clearScreen();
		canvas.redrawAll = true;
		canvas.drawSprite(canvas.bufferGraphics, 2, canvas.centerX, canvas.centerY, 3);
		canvas.flushRepaint();
		canvas.waitMillis(2000);
		canvas.clearScreen();
		canvas.drawSprite(canvas.bufferGraphics, 0, canvas.centerX, canvas.centerY, 3);
		canvas.flushRepaint();
		canvas.waitMillis(2000);
		canvas.sprites[2] = null;
		System.gc();
	}

	final void showLoadingScreen()
	{
		canvas.clearScreen();
		canvas.bufferGraphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
		canvas.drawSprite(canvas.bufferGraphics, 0, canvas.centerX, canvas.centerY, 3);
		canvas.flushRepaint();
		canvas.sprites[0] = null;
		System.gc();
	}

	final void drawProgress(int value)
	{
		// The bar is value percent of canvasWidth wide: 30 on a 200-pixel canvas fills 60 pixels.
		// Each call draws over the last one without clearing it.
		int percentage = value * canvas.canvasWidth / 100;
		canvas.bufferGraphics.setColor(0xff0000);
		canvas.bufferGraphics.fillRect(canvas.centerX - canvas.canvasWidth / 2, canvas.canvasHeight - 10, percentage, 10);
		canvas.flushRepaint();
	}

	final void drawBackground()
	{
		margin = (canvas.canvasHeight - canvas.spriteHeight(0)) / 2;
		canvas.bufferGraphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
		canvas.drawSprite(canvas.bufferGraphics, 0, canvas.centerX, canvas.centerY, 3);
		int[] step = new int[3];
		for (int i = 0; i < 3; i++)
		{
			// The step is fixed-point with 7 fraction bits, but only its integer part (step >> 7)
			// is added per row. With margin 50, 255 * 128 / 50 = 652 and 652 >> 7 = 5, so rows 0
			// to 50 brighten from 5 to 255 in equal grey steps, drawn from both the top and the
			// bottom edge.
			step[i] = 255 * 128 / margin;
		}
		int[] color = new int[3];
		for (int i = 0; i <= margin; i++)
		{
			color[0] = color[0] + (step[0] >> 7);
			color[1] = color[1] + (step[1] >> 7);
			color[2] = color[2] + (step[2] >> 7);

			color[0] = Math.min(255, Math.max(0, color[0]));
			color[1] = Math.min(255, Math.max(0, color[1]));
			color[2] = Math.min(255, Math.max(0, color[2]));

			canvas.bufferGraphics.setColor(color[0], color[1], color[2]);
			canvas.bufferGraphics.drawLine(0, i, canvas.canvasWidth, i);
			canvas.bufferGraphics.drawLine(0, canvas.canvasHeight - i, canvas.canvasWidth, canvas.canvasHeight - i);
		}
	}

	/**
	 * Draws every row of the menu given by menuState, with the selected row in the highlight
	 * style. The round result screen (6) appends getStatusLine values and shows no selection.
	 * Settings rows 1 and 3 also draw the level and sound values.
	 */
	final void drawMenuItems(Graphics g)
	{
		int style;
		for (int i = 0; i < menuSizes[menuState]; i++)
		{
			style = 1;
			if (menuState != 6)
			{
				if (selection[menuState] == i)
				{
					style = highlight;
				}
			}
			if (menuIcons[menuState][i] > -1)
			{
				String icon = canvas.messages[menuIcons[menuState][i]];
				if (menuState == 6)
				{
					icon = icon + getStatusLine(i);
				}
				canvas.drawText(g, canvas.centerX, menuY[menuState][i], icon, 0, style, 0);
			}
			if (menuState == 1 && i == 1)
			{
				if (!playing)
				{
					// The level arrows sit half the label's width out from centre. The left arrow
					// appears only above level 1 and the right one only below maxLevel, and
					// neither is drawn during a game, when the level is locked.
					int dif = canvas.textWidth(canvas.messages[16 + level], style, 0) >> 1;
					if (level > 1) drawLeftArrow(g, canvas.centerX - dif - 10, menuY[menuState][i] - 1);
					if (level < maxLevel) drawRightArrow(g, canvas.centerX + dif + 5, menuY[menuState][i] - 1);
				}
				canvas.drawText(g, canvas.centerX, menuY[menuState][i], canvas.messages[16 + level], 0, style, 0);
			}
			else if (menuState == 1 && i == 3)
			{
				int difIcon = canvas.textWidth(canvas.messages[72 + soundMode], style, 0) >> 1;
				if (soundMode == 1) drawLeftArrow(g, canvas.centerX - difIcon - 8, menuY[menuState][i] - 1);
				if (soundMode == 2) drawRightArrow(g, canvas.centerX + difIcon + 4, menuY[menuState][i] - 1);
				canvas.drawText(g, canvas.centerX, menuY[menuState][i], canvas.messages[72 + soundMode], 0, style, 0);
			}
		}
		if (menuState != 6)
		{
			drawSelectionHighlight(g);
		}
	}

	final void drawLeftArrow(Graphics g, int x, int y)
	{
		g.setClip(x, y, 5, 10);
		canvas.drawSprite(g, 4, x, y, 20);
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
	}

	final void drawRightArrow(Graphics g, int x, int y)
	{
		g.setClip(x, y, 5, 10);
		canvas.drawSprite(g, 4, x - 5, y, 20);
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
	}

	final void drawDownArrow(Graphics g, int x, int y)
	{
		g.setClip(x, y, 10, 5);
		canvas.drawSprite(g, 4, x, y - 5, 20);
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
	}

	final void drawUpArrow(Graphics g, int x, int y)
	{
		g.setClip(x, y, 10, 5);
		canvas.drawSprite(g, 4, x, y, 20);
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
	}

	// выводим содержимое "очков"
	final void drawScores(Graphics g)
	{
		canvas.drawText(g, canvas.centerX, 2, canvas.messages[29], 0, 1, 0);

		int maxWidth = canvas.centerX, itemHeight = (canvas.canvasHeight - 2 * margin) / scoreCount;
		int width1 = maxWidth / 3;
		g.setColor(0x000000);
		String str1;
		int width2;
		for (int i = 0; i < scoreCount; i++)
		{
			str1 = Integer.toString(i + 1);
			width2 = canvas.font.stringWidth(str1);

			g.drawString(str1, width1 - width2, margin + i * itemHeight, 20);

			g.drawString(scoreNames[i], 2 * width1, margin + i * itemHeight, 20);

			str1 = Integer.toString(scores[i]);
			width2 = canvas.font.stringWidth(str1);
			g.drawString(str1, canvas.canvasWidth - width1 - width2, margin + i * itemHeight, 20);
		}
		canvas.drawText(g, 1, canvas.canvasHeight - canvas.spriteHeight(1) - 1, canvas.messages[30], -1, 1, 0);
	}

	/**
	 * Draws the final score, a prompt and the name typed so far, each centred. While the name is
	 * shorter than nameLength, a '_' cursor follows it.
	 */
	final void drawResultText(Graphics g)
	{
		infoLines[0] = canvas.messages[32] + " " + totalScore + "!";
		infoLines[1] = canvas.messages[33];
		infoLines[2] = canvas.typedText;

		String str1;
		int sw1, len;
		g.setColor(0x000000);
		for (int i = 0; i < infoLineCount; i++)
		{
			sw1 = (canvas.centerX - canvas.font.stringWidth(infoLines[i]) / 2);
			g.drawString(infoLines[i], sw1, infoY[i], 20);

			str1 = infoLines[i];
			// The loop adds the width of every character except the last, leaving sw1 at the x
			// where the last character starts.
			for (int j = 0; j < str1.length(); j++)
			{
				if (j > 0)
				{
					sw1 += canvas.font.stringWidth(str1.substring(j - 1, j));
				}
			}
			if (i == 2)
			{
				if ((len = canvas.typedText.length()) < nameLength)
				{
					if (len > 0)
					{
						// Adding the last character's width moves sw1 to the end of the typed
						// text, where the cursor goes. An empty name leaves the cursor at centerX.
						sw1 += canvas.font.stringWidth(str1.substring(len - 1, len));
					}
					g.drawString("_", sw1, infoY[i], 20);
				}
			}
		}
		canvas.drawText(g, 1, canvas.canvasHeight - canvas.spriteHeight(1) - 1, canvas.messages[30], -1, 1, 0);
		canvas.drawText(g, canvas.canvasWidth - 1, canvas.canvasHeight - canvas.spriteHeight(1) - 1, canvas.messages[31], 1, 1, 0);
	}

	final void drawScrollingText(Graphics g)
	{
		g.setColor(0x000000);
		int y;
		for (int i = textScroll; i < textLines.length; i++)
		{
			y = textY + i * 20;
			if (y >= topLimit && y < (canvas.canvasHeight - margin))
			{
				g.drawString(textLines[i], canvas.centerX, y, 17);
			}
			if ((i == textLines.length - 1) && y < topLimit)
			{
				scrolling = false;
			}
		}
		// The arrows shift with the speed: at speed 5, dif2 = 3 lowers the down arrow by 3; at -5,
		// dif1 = -7 raises the up arrow by 7.
		int dif1 = Math.min(scrollSpeed - scrollStep, 0);
		int dif2 = Math.max(scrollSpeed - scrollStep, 0);
		drawUpArrow(g, canvas.canvasWidth - 11, canvas.centerY - 2 + dif1 - 5);
		drawDownArrow(g, canvas.canvasWidth - 11, canvas.centerY + 2 + dif2);
	}

	/**
	 * Frames the selected row with sprite 11 on each side and sprite 21 tiled between them.
	 * animFrame cycles 0, 1, 2 per call. Shifting sprite 21 left by animFrame * arrowHeight inside
	 * each clipped tile shows one of its three frames, each arrowHeight wide.
	 */
	final void drawSelectionHighlight(Graphics g)
	{
		animFrame++;
		if (animFrame == 3)
		{
			animFrame = 0;
		}
		int width = canvas.textWidth(canvas.messages[menuIcons[menuState][selection[menuState]]], highlight, 0) / 2;
		int x2 = canvas.centerX + width + 4;
		int x1 = canvas.centerX - width - 4;
		int y = menuY[menuState][selection[menuState]] + electroOffset;
		int y1 = y - electroOffset + iconOffsetY;
		g.setClip(x1 - canvas.spriteWidth(11), y1, canvas.spriteWidth(11), canvas.spriteWidth(11));
		canvas.drawSprite(g, 11, x1 - canvas.spriteWidth(11), y1, 20);
		// Tiles of arrowHeight pixels cover x1 to x2, and the last one is clipped at x2. A
		// 50-pixel span with 12-pixel tiles ends with a 2-pixel tile.
		for (; x1 < x2; x1 += canvas.arrowHeight)
		{
			g.setClip(x1, y, Math.min(x2, x1 + canvas.arrowHeight) - x1, canvas.arrowWidth);
			canvas.drawSprite(g, 21, x1 - animFrame * canvas.arrowHeight, y, 20);
		}
		g.setClip(x2 + 2, y1, canvas.spriteWidth(11), canvas.spriteWidth(11));
		canvas.drawSprite(g, 11, x2 + 2, y1 - canvas.spriteWidth(11), 20);
	}

	/**
	 * Only rows 0 (level), 2 (sound mode) and 4 can be selected. Left/right or 4/6 change the
	 * value on the current row, and FIRE acts only on row 4, which closes the menu.
	 */
	final void runSettingsMenu()
	{
		selection[1] = 0;
		menuState = 1;
		boolean cond = false;

		canvas.clearScreen();
		drawBackground();
		canvas.flushRepaint();
		while (!cond)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			canvas.flushRepaint();
			canvas.frameDelay(100);
			if (canvas.gameActionHeld[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5))
			{
				canvas.clearKeys();
				if (selection[1] == 4)
				{
					cond = true;
				}
			}
			else if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))
			{
				canvas.gameActionHeld[Canvas.DOWN] = false;
				canvas.releaseKey(Canvas.KEY_NUM8);
				// The do-while skips rows whose menuIcons entry is -1: down from row 0 lands on 2,
				// and down from 4 wraps to 0.
				do
				{
					selection[1] = (selection[1] + 1) % menuSizes[1];
				}
				while (menuIcons[1][selection[1]] == -1);
			}
			else if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))
			{
				canvas.gameActionHeld[Canvas.UP] = false;
				canvas.releaseKey(Canvas.KEY_NUM2);
				do
				{
					selection[1] = (selection[1] - 1 + menuSizes[1]) % menuSizes[1];
				}
				while (menuIcons[1][selection[1]] == -1);
			}
			else if (canvas.gameActionHeld[Canvas.LEFT] || canvas.isKeyHeld(Canvas.KEY_NUM4))
			{
				canvas.gameActionHeld[Canvas.LEFT] = false;
				canvas.releaseKey(Canvas.KEY_NUM4);
				if (selection[1] == 0 && !playing)
				{
					if (level > 1)
					{
						level--;
					}
				}
				else
				{
					if (selection[1] == 2 && soundMode == 1)
					{
						soundMode = 2;
						canvas.stopSound(1);
					}
				}
			}
			else if (canvas.gameActionHeld[Canvas.RIGHT] || canvas.isKeyHeld(Canvas.KEY_NUM6))
			{
				canvas.gameActionHeld[Canvas.RIGHT] = false;
				canvas.releaseKey(Canvas.KEY_NUM6);
				if (selection[1] == 0 && !playing)
				{
					if (level < maxLevel)
					{
						level++;
					}
				}
				else if (selection[1] == 2 && soundMode == 2)
				{
					soundMode = 1;
				}
			}
		}
	}

	/**
	 * A two-choice dialog on rows 2 and 3 of menu 4 that starts on row 2. It returns true only if
	 * FIRE is pressed on row 3, and up/down do not wrap.
	 */
	final boolean confirmDialog()
	{
		boolean cond = false;

		selection[4] = 2;
		menuState = 4;

		boolean finished = false;

		canvas.clearScreen();
		drawBackground();

		canvas.flushRepaint();
		while (!finished)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			canvas.flushRepaint();

			canvas.frameDelay(100);
			if (canvas.gameActionHeld[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5))
			{
				canvas.clearKeys();
				if (selection[4] == 3)
				{
					cond = true;
				}
				finished = true;
			}
			else if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))
			{
				canvas.gameActionHeld[Canvas.DOWN] = false;
				canvas.releaseKey(Canvas.KEY_NUM8);
				if (selection[4] == 2)
				{
					selection[4] = 3;
				}
			}
			else if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))
			{
				canvas.gameActionHeld[Canvas.UP] = false;
				canvas.releaseKey(Canvas.KEY_NUM2);
				if (selection[4] == 3)
				{
					selection[4] = 2;
				}
			}
		}
		return cond;
	}

	final boolean isLineTooLong(int start, int end, boolean force)
	{
		if (force)
		{
			return false;
		}
		String s = new String(textBuffer, start, end - start);
		if (canvas.font.stringWidth(s) > canvas.canvasWidth - 10)
		{
			return true;
		}
		return false;
	}

	final void saveScores()
	{
		readRecord();
		int pos = 0;
		for (int i = 0; i < scoreCount; i++)
		{
			pos = writeString(scoreNames[i], recordData, pos);
			pos = writeInt(scores[i], recordData, pos);
		}
		saveRecord();
	}

	/**
	 * Little-endian: 300 is written as 0x2C, 0x01, 0x00, 0x00. Returns the next free position.
	 */
	final int writeInt(int value, byte[] data, int pos)
	{
		data[pos] = (byte) value;
		data[pos + 1] = (byte) (value >> 8);
		data[pos + 2] = (byte) (value >> 16);
		data[pos + 3] = (byte) (value >> 24);
		return pos + 4;
	}

	/**
	 * Writes exactly nameLength bytes in the default charset. Shorter names are padded with
	 * spaces, so 'AB' becomes 'AB    ', and longer ones are cut to six bytes.
	 */
	final int writeString(String value, byte[] data, int pos)
	{
		byte[] bytes = value.getBytes();
		for (int j = 0; j < nameLength; j++)
		{
			if (j < bytes.length)
			{
				data[pos + j] = bytes[j];
			}
			else
			{
				data[pos + j] = 0x20;
			}
		}
		return pos + nameLength;
	}

	final int writeBoolean(boolean value, byte[] data, int pos)
	{
		int tmp1 = 0;
		if (value)
		{
			tmp1 = 1;
		}
		data[pos] = (byte) tmp1;
		return pos + 1;
	}

	private final boolean readBoolean(byte[] data)
	{
		readPos++;
		byte value = data[readPos - 1];
		if (value == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds a writeInt value from the most significant byte down. Adding 256 turns negative
	 * bytes back into 0 to 255, so 0x2C, 0x01, 0, 0 reads as 300.
	 */
	final int readInt(byte[] data)
	{
		int result;
		result = data[readPos + 3] < 0 ? data[readPos + 3] + 256 : data[readPos + 3];
		result <<= 8;
		result += data[readPos + 2] < 0 ? data[readPos + 2] + 256 : data[readPos + 2];
		result <<= 8;
		result += data[readPos + 1] < 0 ? data[readPos + 1] + 256 : data[readPos + 1];
		result <<= 8;
		result += data[readPos] < 0 ? data[readPos] + 256 : data[readPos];
		readPos += 4;
		return result;
	}

	final String readString(byte[] data)
	{
		byte[] bytes = new byte[nameLength];
		for (int j = 0; j < nameLength; j++)
		{
			bytes[j] = data[readPos + j];
		}
		readPos += nameLength;
		String result = new String(bytes);
		return result;
	}

	/**
	 * Value suffix for row i of the round result screen: level label, moves, elapsed seconds,
	 * magnets placed, penalties, round score and total. Any other row gets an empty string.
	 */
	final String getStatusLine(int i)
	{
		if (i == 0)
		{
			return ": " + canvas.messages[16 + level];
		}
		else if (i == 1)
		{
			return " " + canvas.moveCount;
		}
		else if (i == 2)
		{
			return " " + canvas.elapsedSeconds;
		}
		else if (i == 3)
		{
			return " " + (canvas.placeCount - canvas.remainingMoves);
		}
		else if (i == 4)
		{
			return " " + canvas.penaltyCount;
		}
		else if (i == 5)
		{
			return " " + roundScore;
		}
		else if (i == 6)
		{
			return " " + totalScore;
		}
		return "";
	}

	final void clearScores()
	{
		for (int i = 0; i < scoreCount; i++)
		{
			scoreNames[i] = "";
			for (int j = 0; j < nameLength; j++)
			{
				scoreNames[i] = scoreNames[i] + " ";
			}
			scores[i] = 0;
		}
	}

	/**
	 * loadOnStart reads round -1 back to set firstRun, which marks that no game has been saved.
	 */
	final void resetProgress()
	{
		canvas.round = -1;
	}

	/**
	 * Centres each menu vertically, with rows one font-sprite height tall and 14 pixels apart. For
	 * 6 rows of height 10 on a 300-pixel canvas, menuHeight = 60 + 70 = 130, so the first row is
	 * at 85 and each next row 24 lower. The info lines follow the same rule.
	 */
	final void computeLayout()
	{
		int menuHeight;
		int useableHeight;

		for (int i = 0; i < menuCount; i++)
		{
			menuY[i] = new int[menuSizes[i]];
			menuHeight = menuSizes[i] * canvas.spriteHeight(1) + (menuSizes[i] - 1) * 14;
			useableHeight = (canvas.canvasHeight - menuHeight) / 2;
			for (int j = 0; j < menuSizes[i]; j++)
			{
				menuY[i][j] = useableHeight + j * (canvas.spriteHeight(1) + 14);
			}
		}

		menuHeight = infoLineCount * canvas.spriteHeight(1) + (infoLineCount - 1) * 14;
		useableHeight = (canvas.canvasHeight - menuHeight) / 2;
		for (int i = 0; i < infoLineCount; i++)
		{
			infoY[i] = useableHeight + i * (canvas.spriteHeight(1) + 14);
		}
		menuState = 0;
	}

	final void loadSprites()
	{
		canvas.loadImage(0, "fondo_menu");
		canvas.loadImage(1, "font");
		canvas.loadImage(2, "move");
		canvas.loadImage(3, "clessidra");
		drawProgress(30);
		canvas.loadImage(4, "frecce");
		canvas.loadImage(5, "fondino");
		canvas.loadImage(6, "arrow");
		canvas.loadImage(11, "cursore");
		canvas.loadImage(21, "electro_h");
		drawProgress(50);
		// Sprite 21 is split into three equal frames, so one frame is a third of its width.
		canvas.arrowHeight = canvas.spriteWidth(21) / 3;
		canvas.arrowWidth = canvas.spriteHeight(21);
		electroOffset = (canvas.spriteHeight(1) - canvas.spriteHeight(21)) / 2;
		iconOffsetY = (canvas.spriteHeight(1) - canvas.spriteWidth(11)) / 2; // отвечает за то, чтобы текст и иконки были параллельны
		loadWallSprite(0);
		canvas.loadImage(22, "electro_v");
		drawProgress(70);
		canvas.loadImage(12, "magnete_a");
		canvas.loadImage(13, "magnete_b");
		canvas.loadImage(14, "magnete_g");
		canvas.loadImage(15, "magnete_r");
		drawProgress(90);
		canvas.loadImage(16, "magnete_v");
		canvas.loadImage(17, "magnete_y");
		canvas.cellSize = canvas.spriteHeight(10);

		canvas.ringSizes[0] = -1;
		canvas.ringSizes[1] = canvas.cellSize + 2;
		canvas.ringSizes[2] = canvas.cellSize + 4;
		canvas.ringSizes[3] = canvas.cellSize + 6;

		// With centerX 100, 8 columns and 16-pixel cells, boardX = 36 and boardRight = 164.
		canvas.boardX = canvas.centerX - canvas.boardCols * canvas.cellSize / 2;
		canvas.boardRight = canvas.boardX + canvas.boardCols * canvas.cellSize;
		int h = canvas.canvasHeight - canvas.bottomBarHeight - canvas.boardRows * canvas.cellSize;
		canvas.boardY = (4 * canvas.topBarHeight + 2 + h) / 2;
	}

	final void loadWallSprite(int index)
	{
		// The previous wall image is dropped before muro_<index> loads into the same slot.
		canvas.sprites[10] = null;
		canvas.loadImage(10, "muro_" + index);
	}

	final void restoreLevel()
	{
		level = savedLevel;
	}

	/**
	 * Reads the saved game from dataOffset in exactly the order saveGameState writes it, so a
	 * change to one must be mirrored in the other. savedLevel keeps the current level: with flag
	 * false it is put back at once, and with true the saved level stays until restoreLevel.
	 */
	final void loadGameState(boolean flag)
	{
		savedLevel = level;

		readRecord();
		readPos = dataOffset;

		canvas.stage = readInt(recordData);
		canvas.round = readInt(recordData);
		canvas.curCol = readInt(recordData);
		canvas.curRow = readInt(recordData);
		canvas.curDir = readInt(recordData);
		canvas.moveCount = readInt(recordData);
		canvas.elapsedSeconds = readInt(recordData);
		canvas.remainingMoves = readInt(recordData);
		canvas.penaltyCount = readInt(recordData);
		totalScore = readInt(recordData);
		canvas.selType = readInt(recordData);
		canvas.selCol = readInt(recordData);
		canvas.selRow = readInt(recordData);
		canvas.hintA = readBoolean(recordData);
		canvas.hintB = readBoolean(recordData);
		canvas.hintC = readBoolean(recordData);
		canvas.hintD = readBoolean(recordData);
		canvas.hintE = readBoolean(recordData);
		canvas.hintF = readBoolean(recordData);
		canvas.hintG = readBoolean(recordData);
		canvas.hintH = readBoolean(recordData);
		canvas.currentType = readInt(recordData);
		canvas.typeCount = readInt(recordData);
		canvas.magnetChosen = readBoolean(recordData);
		level = readInt(recordData);
		canvas.timeCarry = readInt(recordData);

		for (int i = 0; i < canvas.boardRows; i++)
		{
			for (int j = 0; j < canvas.boardCols; j++)
			{
				canvas.board[i][j] = readInt(recordData);
			}
		}
		for (int i = 0; i < canvas.magnetTypes; i++)
		{
			canvas.typeOnBoard[i] = readBoolean(recordData);
			canvas.typeUsed[i] = readBoolean(recordData);
		}
		closeRecordStore();
		if (!flag)
		{
			restoreLevel();
		}
	}

	/**
	 * loadOnStart calls this after loadGameState(false), so the stored settings, not the saved
	 * game, decide the starting level.
	 */
	final void loadSettings()
	{
		readRecord();
		readPos = settingsOffset;
		level = readInt(recordData);
		soundMode = readInt(recordData);
		// Writes the record back after reading.
		saveRecord();
	}

	final void loadScores()
	{
		readRecord();
		readPos = 0;
		for (int i = 0; i < scoreCount; i++)
		{
			scoreNames[i] = readString(recordData);
			scores[i] = readInt(recordData);
		}
		closeRecordStore();
	}

	/**
	 * Opens the store, creating it if it is absent. On failure recordStore stays null, and later
	 * calls on it end in their catch blocks.
	 */
	final void openRecordStore()
	{
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
		}
		catch (Exception e)
		{
		}
	}

	final void closeRecordStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		recordStore = null;
	}

	final void saveRecord()
	{
		try
		{
			// Every save replaces the record that readRecord read, the one with the highest id, so
			// the store does not grow. Only an empty store gets a record added.
			if (recordStore.getNumRecords() == 0)
			{
				recordId = recordStore.addRecord(recordData, 0, recordSize);
			}
			recordStore.setRecord(recordId, recordData, 0, recordSize);
		}
		catch (Exception e)
		{
		}
		// Every save closes the store, so each readRecord opens it again.
		closeRecordStore();
	}

	/**
	 * Always reads the record with the highest id, which is the one saveRecord writes.
	 * If the store is empty or the read throws, a zero-filled buffer of recordSize bytes is used,
	 * so the callers still find every offset in range.
	 */
	final void readRecord()
	{
		openRecordStore();
		recordData = null;
		try
		{
			// Record ids start at 1 and grow, so the next id minus 1 is the newest record.
			recordId = recordStore.getNextRecordID() - 1;
			recordData = recordStore.getRecord(recordId);
		}
		catch (Exception e)
		{
		}
		if (recordData == null)
		{
			recordData = new byte[recordSize];
		}
	}

	/**
	 * With no record, writes an empty table, a game with round -1 and the current settings, each
	 * in its own read-and-save cycle; the first save adds the record. Otherwise loads the scores,
	 * then the saved game (keeping the current level), then the settings, and sets firstRun from
	 * the loaded round.
	 */
	final void loadOnStart()
	{
		if (!hasSavedGame())
		{
			clearScores();
			resetProgress();
			saveScores();
			saveGameState();
			saveSettings();
		}
		else
		{
			loadScores();
			loadGameState(false);
			firstRun = canvas.round == -1; // состояние первого прохождения
			loadSettings();
		}
	}

	/**
	 * Keys go to canvas.typeKey until it returns true. Once inputTicks exceeds nameLength, only
	 * keys -6 and -7 are passed on. The name and total are then inserted at canvas.rank and saved,
	 * and the table is shown until -6 is pressed.
	 */
	final void enterHighScore()
	{
		drawBackground();
		canvas.charCycle = 0;
		canvas.typedText = "";
		inputTicks = 0;

		boolean done = false;
		int key; // the key taken for the name
		while (!done)
		{
			if (!canvas.isSoundPlaying(1))
			{
				canvas.playSound(1, 0, 0, 1);
			}
			Thread.yield();
			canvas.flushRepaint();
			canvas.frameDelay(100);
			if ((key = canvas.pollKey()) != MagnetCanvas.noCode)
			{
				if (!(inputTicks > nameLength) || (key == -6) || (key == -7))
				{
					done = canvas.typeKey(key);
				}
			}
		}
		insertScore(canvas.rank, canvas.typedText, totalScore);
		saveScores();
		canvas.state = canvas.stateScores;
		waitForBack();
		canvas.state = canvas.stateResult;
	}

	/**
	 * Shifts the entries from rank downward and drops the last one. For rank 3, entries 3 to 8
	 * move to 4 to 9 and the old tenth entry is lost. rank must be below scoreCount.
	 */
	final void insertScore(int rank, String name, int score)
	{
		for (int i = scoreCount - 2; i >= rank; i--)
		{
			scoreNames[i + 1] = scoreNames[i];
			scores[i + 1] = scores[i];
		}

		while (name.length() < nameLength)
		{
			name += " ";
		}
		scoreNames[rank] = name;
		scores[rank] = score;
	}

	/**
	 * Opens the store without creating it, so a missing store yields false. Returns true only when
	 * the store holds at least one record, and closes it only then.
	 */
	final boolean hasSavedGame()
	{
		int recordCount = 0;
		RecordStore r = null;
		try
		{
			r = RecordStore.openRecordStore(storeName, false);
			recordCount = r.getNumRecords();
		}
		catch (Exception e)
		{
		}

		if (recordCount > 0)
		{
			try
			{
				r.closeRecordStore();
			}
			catch (Exception e1)
			{
			}
		}
		if (recordCount > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes the game from dataOffset: 13 ints, 8 flags, 2 ints, 1 flag and 2 ints (77 bytes),
	 * then the board cells and two flags per magnet type, and saves the whole record.
	 */
	final void saveGameState()
	{
		readRecord();
		int pos = dataOffset;

		pos = writeInt(canvas.stage, recordData, pos);
		pos = writeInt(canvas.round, recordData, pos);
		pos = writeInt(canvas.curCol, recordData, pos);
		pos = writeInt(canvas.curRow, recordData, pos);
		pos = writeInt(canvas.curDir, recordData, pos);
		pos = writeInt(canvas.moveCount, recordData, pos);
		pos = writeInt(canvas.elapsedSeconds, recordData, pos);
		pos = writeInt(canvas.remainingMoves, recordData, pos);
		pos = writeInt(canvas.penaltyCount, recordData, pos);
		pos = writeInt(totalScore, recordData, pos);
		pos = writeInt(canvas.selType, recordData, pos);
		pos = writeInt(canvas.selCol, recordData, pos);
		pos = writeInt(canvas.selRow, recordData, pos);
		pos = writeBoolean(canvas.hintA, recordData, pos);
		pos = writeBoolean(canvas.hintB, recordData, pos);
		pos = writeBoolean(canvas.hintC, recordData, pos);
		pos = writeBoolean(canvas.hintD, recordData, pos);
		pos = writeBoolean(canvas.hintE, recordData, pos);
		pos = writeBoolean(canvas.hintF, recordData, pos);
		pos = writeBoolean(canvas.hintG, recordData, pos);
		pos = writeBoolean(canvas.hintH, recordData, pos);
		pos = writeInt(canvas.currentType, recordData, pos);
		pos = writeInt(canvas.typeCount, recordData, pos);
		pos = writeBoolean(canvas.magnetChosen, recordData, pos);
		pos = writeInt(level, recordData, pos);
		pos = writeInt(canvas.timeCarry, recordData, pos);

		for (int i = 0; i < canvas.boardRows; i++)
		{
			for (int j = 0; j < canvas.boardCols; j++)
			{
				pos = writeInt(canvas.board[i][j], recordData, pos);
			}
		}
		for (int i = 0; i < canvas.magnetTypes; i++)
		{
			pos = writeBoolean(canvas.typeOnBoard[i], recordData, pos);
			pos = writeBoolean(canvas.typeUsed[i], recordData, pos);
		}
		saveRecord();
	}

	final void saveSettings()
	{
		readRecord();
		int pos = settingsOffset;
		pos = writeInt(level, recordData, pos);
		pos = writeInt(soundMode, recordData, pos);
		saveRecord();
	}

	/**
	 * Copies a resource byte by byte into textBuffer and returns its line count, counting each
	 * '\n' and each wrap point. An offset and bytesToRead of -1 read the whole stream. With
	 * wrapping on, when a line grows wider than the screen, the nearest earlier space becomes
	 * '\r', which readLines treats as a line end.
	 */
	final int loadTextResource(String fileName, long offset, long bytesToRead, boolean nowrap)
	{
		int nextLine = 0;
		byte skey = 0;
		for (int i = 0; i < textBufferSize; i++)
		{
			// Because of this pre-fill, every scan in readLines ends at a line break, even past
			// the loaded text.
			textBuffer[i] = '\n';
		}

		// A request larger than the buffer loads nothing and returns 0, which readLines turns into
		// null.
		if (bytesToRead - offset > textBufferSize)
		{
			return 0;
		}

		int lineCount = 0;
		InputStream inStream = getClass().getResourceAsStream(fileName);
		int pos = 0;
		try
		{
			if (offset != -1)
			{
				inStream.skip(offset);
			}
			boolean cond = ((skey = (byte) inStream.read()) == -1);
			if ((offset != -1) && (bytesToRead != -1))
			{
				cond |= (0 >= (bytesToRead - offset));
			}
			while (!cond)
			{
				textBuffer[pos++] = skey;
				if (skey == '\n')
				{
					nextLine = pos;
					lineCount++;
				}
				else
				{
					if (isLineTooLong(nextLine, pos - 1, nowrap))
					{
						// переносим строку на последнем пробеле
						int breakPos = pos;
						while ((textBuffer[breakPos - 1] != ' ') && ((breakPos - 1) > 0))
						{
							breakPos--;
						}

						nextLine = breakPos;
						textBuffer[breakPos - 1] = '\r';

						lineCount++;
					}
				}

				cond = ((skey = (byte) inStream.read()) == -1);
				if ((offset != -1) && (bytesToRead != -1))
				{
					cond |= (pos >= (bytesToRead - offset));
				}
			}
			inStream.close();
			return lineCount;
		}
		catch (IOException e)
		{
		}

		return lineCount;
	}

	/**
	 * Splits textBuffer at '\r' or '\n'. A 0x0a after '\r' is skipped as well, so a CRLF pair ends
	 * only one line.
	 */
	final String[] readLines(int lineCount)
	{
		if (lineCount <= 0)
		{
			return null;
		}

		String textLines[] = new String[lineCount];
		int pos = 0;
		for (int i = 0; i < lineCount; i++)
		{
			textLines[i] = "";

			while (textBuffer[pos] != '\r' && textBuffer[pos] != '\n')
			{
				textLines[i] += (char) textBuffer[pos++];
			}

			if (textBuffer[pos] == '\r' && textBuffer[pos + 1] == 0x0a)
			{
				pos += 2;
			}
			else
			{
				pos++;
			}
		}
		return textLines;
	}
}
