/*
 * Drives the MIDlet's screens from the test thread: each blocking loop (playGame, enterHighScore,
 * runSettingsMenu, runPauseMenu, runOptionsMenu, showTextScreen) runs on a thread of its own,
 * while the test presses keys with Phone.press, waits on menuState or canvas.state with
 * Phone.waitFor, and finally joins that thread with end. The app and canvas are shared by every
 * test and created once, so aQuietStart puts level, sound, the score table, menu state and key
 * state back before each test. The other tests call scoring, ranking and record-store methods
 * directly, and check what a save restores by wiping fields and calling loadOnStart or
 * loadGameState.
 */
package magnets;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static magnets.Phone.DOWN;
import static magnets.Phone.FIRE;
import static magnets.Phone.LEFT;
import static magnets.Phone.LEFT_SOFT;
import static magnets.Phone.RIGHT;
import static magnets.Phone.RIGHT_SOFT;
import static magnets.Phone.UP;

/**
 * The MIDlet's own screens and records: rounds and their results, the end of a game, saving,
 * settings, high scores and texts, on a MIDlet that was started and left through its menus.
 */
public class MagnetsTest
{
    static Magnets app;
    static MagnetCanvas canvas;

    @BeforeClass
    public static void startAndExit()
    {
        // Phone.startAndExit returns only after the game thread has ended, so no loop competes
        // with the threads the tests start.
        app = Phone.startAndExit();
        canvas = app.canvas;
    }

    @Before
    public void aQuietStart()
    {
        app.level = 1;
        app.soundMode = 1;
        app.playing = false;
        app.totalScore = 0;
        // Scores inserted by one test would otherwise shift the ranks and slots that another test
        // asserts.
        app.clearScores();
        app.menuState = 0;
        // Starting from stateNone means a waitFor on stateGame, stateLevel or stateScores can only
        // succeed once the loop under test has set that state.
        canvas.state = canvas.stateNone;
        // a name typed by an earlier test must not be taken for the same key pressed again
        canvas.lastKeyTime = -1L;
        canvas.clearKeys();
    }

    /**
     * A game saved during play at the given stage and round: one magnet of type 2 is left, with
     * its head in the exit and its tail below, chosen; the piece stands under it, one step from
     * pushing it out.
     */
    static void oneMagnetLeftAtTheExit(int stage, int round)
    {
        canvas.stage = stage;
        canvas.round = round;
        canvas.timeCarry = 0;
        Phone.clearBoard(canvas);
        // Head at (0, 9) with value 212 and tail below it at (1, 9), matching selRow, selCol and
        // selType below.
        canvas.placeMagnet(0, 9, 2, 2);
        canvas.selRow = 0;
        canvas.selCol = 9;
        canvas.selType = 2;
        canvas.curRow = 4;
        canvas.curCol = 9;
        canvas.curDir = 0;
        // One magnet is still to be taken out, so the single UP press ends the round; the round
        // then counts 21 moves.
        canvas.remainingMoves = 1;
        canvas.elapsedSeconds = 50;
        canvas.moveCount = 20;
        canvas.penaltyCount = 0;
        canvas.magnetChosen = true;
    }

    static Thread playGame()
    {
        Thread game = new Thread(() -> app.playGame(false));
        // playGame blocks until the game ends, so it runs here while the caller presses keys; end
        // joins it.
        game.start();
        return game;
    }

    static void end(Thread thread) throws InterruptedException
    {
        // The 20-second join gives a stuck loop a failure instead of a hang.
        thread.join(20000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void theRoundResultScoresTheMagnetsTakenOutByLevelAndMoves()
    {
        app.level = 2;
        app.totalScore = 50;
        canvas.placeCount = 10;
        canvas.remainingMoves = 2;
        canvas.moveCount = 100;
        // The key is held before the call so that the result screen, run on the test's own thread,
        // can be left without another thread pressing it.
        canvas.keyPressed(LEFT_SOFT);
        app.showLevelResult();
        assertEquals(6, app.menuState);
        // Worked: 10 placed minus 2 left is 8 taken, and (500 - 100) / 500 is 4/5, so 704 is 880 ×
        // 4/5, or 110 per magnet at level 2; the total becomes 50 + 704 = 754.
        assertEquals(704, app.roundScore);
        assertEquals(754, app.totalScore);
    }

    @Test
    public void pastFiveHundredMovesARoundScoresNothing()
    {
        canvas.placeCount = 10;
        canvas.remainingMoves = 0;
        canvas.moveCount = 600;
        canvas.keyPressed(LEFT_SOFT);
        app.showLevelResult();
        // With 600 moves the factor (500 - 600) would be negative, yet the round scores 0 rather
        // than taking points away.
        assertEquals(0, app.roundScore);
        assertEquals(0, app.totalScore);
    }

    @Test
    public void clearingARoundShowsItsResultAndCarriesTheTimeLeftIntoTheNextRound() throws Exception
    {
        oneMagnetLeftAtTheExit(0, 0);
        Thread game = playGame();
        Phone.waitFor("play", () -> canvas.state == canvas.stateGame);
        Phone.press(canvas, UP);
        Phone.waitFor("the round result", () -> app.menuState == 6);
        int used = canvas.elapsedSeconds;
        assertEquals(0, canvas.remainingMoves);
        // Level 1 gives 100 per magnet, and 10 magnets at (500 - 21) / 500 make 479000 / 500 =
        // 958.
        assertEquals(100 * 10 * (500 - 21) / 500, app.roundScore);
        Phone.press(canvas, LEFT_SOFT);

        Phone.waitFor("the next round's choice", () -> canvas.state == canvas.stateLevel);
        assertEquals(1, canvas.round);
        // The next round places one more magnet.
        assertEquals(11, canvas.placeCount);
        assertEquals(200 - used, canvas.timeCarry);
        // Each magnet gives 20 seconds and the unused time is carried: if used were 51, the carry
        // would be 149 and the limit 220 + 149 = 369. The 200 fits the same rule for the first
        // round, where 10 magnets and no carry give 200.
        assertEquals(11 * 20 + 200 - used, canvas.timeLimit);

        // The right soft key opens the pause menu (menuState 3); the entry reached by UP leads to
        // the confirm dialog (4), DOWN then FIRE confirms it, and FIRE leaves the game-over screen
        // (5).
        Phone.press(canvas, RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> app.menuState == 3);
        Phone.press(canvas, UP);
        Phone.press(canvas, FIRE);
        Phone.waitFor("the confirm dialog", () -> app.menuState == 4);
        Phone.press(canvas, DOWN);
        Phone.press(canvas, FIRE);
        Phone.waitFor("the game-over screen", () -> app.menuState == 5);
        Phone.press(canvas, FIRE);
        end(game);
    }

    @Test
    public void timeRunningOutEndsTheGame() throws Exception
    {
        oneMagnetLeftAtTheExit(0, 0);
        // none of the round's ten magnets is out yet, so the game scores nothing
        canvas.remainingMoves = 10;
        // One second short of the 200 the first round allows, so the game ends without any key.
        canvas.elapsedSeconds = 199;
        Thread game = playGame();
        Phone.waitFor("the round result", () -> app.menuState == 6);
        // The round result is shown first even when time ran out; the game-over screen follows it.
        assertTrue(canvas.gameOver);
        assertEquals(200, canvas.elapsedSeconds);
        Phone.press(canvas, LEFT_SOFT);
        Phone.waitFor("the game-over screen", () -> app.menuState == 5);
        Phone.press(canvas, FIRE);
        end(game);
        // A game lost on time leaves no time to carry.
        assertEquals(0, canvas.timeCarry);
    }

    @Test
    public void clearingTheLastRoundWinsAndTheScoreEntersTheTable() throws Exception
    {
        // Stage 3, round 2 is the last round, so taking out its only magnet wins the game.
        oneMagnetLeftAtTheExit(3, 2);
        app.totalScore = 5000;
        Thread game = playGame();
        Phone.waitFor("play", () -> canvas.state == canvas.stateGame);
        // the continued game shows the wall of its own stage
        int[] wall = new int[1];
        canvas.sprites[10].getRGB(wall, 0, 1, 0, 0, 1, 1);
        // Only the RGB bits are compared; the alpha byte is masked off.
        assertEquals(0x605840, wall[0] & 0xffffff);
        Phone.press(canvas, UP);
        Phone.waitFor("the round result", () -> app.menuState == 6);
        Phone.press(canvas, LEFT_SOFT);
        Phone.waitFor("the win screen", () -> app.menuState == 7);
        // The stage counter moves one past the last stage.
        assertEquals(4, canvas.stage);
        Phone.press(canvas, FIRE);
        Phone.waitFor("the name entry", () -> canvas.state == canvas.stateResult);
        // One press of 2 gives its first letter, a.
        Phone.press(canvas, '2');
        Phone.press(canvas, LEFT_SOFT);
        Phone.waitFor("the table", () -> canvas.state == canvas.stateScores);
        Phone.press(canvas, LEFT_SOFT);
        end(game);
        // The stored name is padded with spaces to six characters.
        assertEquals("a     ", app.scoreNames[0]);
        assertEquals(5000 + app.roundScore, app.scores[0]);
    }

    @Test
    public void aNameIsTypedByMultiTapWithDeleteAndASixLetterCap() throws Exception
    {
        canvas.rank = 3;
        app.totalScore = 120;
        Thread entry = new Thread(() -> app.enterHighScore());
        entry.start();
        // 2 twice within half a second is b; 3 adds d, which the right soft key deletes
        for (int key : new int[] {'2', '2', '3', RIGHT_SOFT, '4', '5', '6', '7', '8', '9'})
        {
            Phone.press(canvas, key);
        }
        // Worked: 2 2 gives b, 3 adds d, which RIGHT_SOFT deletes, and 4 to 8 add g, j, m, p and
        // t; that makes six letters, so the 9 adds nothing.
        assertEquals("bgjmpt", canvas.typedText);
        Phone.press(canvas, LEFT_SOFT);
        Phone.waitFor("the table", () -> canvas.state == canvas.stateScores);
        Phone.press(canvas, LEFT_SOFT);
        end(entry);
        assertEquals("bgjmpt", app.scoreNames[3]);
        assertEquals(120, app.scores[3]);
    }

    @Test
    public void aScoreIsRankedAndInsertedAndTheTableIsKeptAcrossARestart()
    {
        app.insertScore(0, "ann", 900);
        app.insertScore(1, "bob", 500);
        // 600 falls between 900 and 500.
        assertEquals(1, canvas.findScorePosition(600));
        // A score of 0 is not placed above the empty entries, which also hold 0, so the answer is
        // scoreCount.
        assertEquals(app.scoreCount, canvas.findScorePosition(0));

        // Inserting at 1 moves bob down to 2.
        app.insertScore(1, "cy", 600);
        app.saveScores();
        // The table is emptied so that only the record store can put the entries back.
        app.clearScores();
        app.loadOnStart();
        // Names come back padded to six characters.
        assertArrayEquals(new String[] {"ann   ", "cy    ", "bob   "}, java.util.Arrays.copyOf(app.scoreNames, 3));
        // The 0 in the fourth place shows that the round trip added no entry.
        assertArrayEquals(new int[] {900, 600, 500, 0}, java.util.Arrays.copyOf(app.scores, 4));
    }

    @Test
    public void difficultyAndSoundAreKeptAcrossARestartAndSoundOffStaysSilent() throws Exception
    {
        Thread settings = new Thread(() -> app.runSettingsMenu());
        settings.start();
        // From level 1 and sound mode 1 these keys leave level 3 and sound mode 2.
        for (int key : new int[] {RIGHT, RIGHT, RIGHT, DOWN, LEFT, DOWN, FIRE})
        {
            Phone.press(canvas, key);
        }
        end(settings);
        assertEquals(3, app.level);
        assertEquals(2, app.soundMode);
        // In sound mode 2 playSound refuses to play and nothing is reported as playing.
        assertFalse(canvas.playSound(1, 0, 0, 1));
        assertFalse(canvas.isSoundPlaying(1));

        app.saveSettings();
        // The values are reset so that only the saved settings can bring back 3 and 2.
        app.level = 1;
        app.soundMode = 1;
        app.loadOnStart();
        assertEquals(3, app.level);
        assertEquals(2, app.soundMode);
    }

    @Test
    public void theDifficultyCannotChangeDuringAGame() throws Exception
    {
        app.playing = true;
        Thread settings = new Thread(() -> app.runSettingsMenu());
        settings.start();
        // With a game in progress, the RIGHT that would change the difficulty has no effect.
        for (int key : new int[] {RIGHT, UP, FIRE})
        {
            Phone.press(canvas, key);
        }
        end(settings);
        assertEquals(1, app.level);
    }

    @Test
    public void savingFromThePauseMenuAndContinuingRestoresTheGame() throws Exception
    {
        canvas.placeCount = 10;
        // setupLevel gives the board a real layout, so the board comparison after loading covers
        // magnets and walls, not only zeros.
        canvas.setupLevel();
        canvas.stage = 2;
        canvas.round = 1;
        canvas.curRow = 7;
        canvas.curCol = 3;
        canvas.curDir = 2;
        canvas.selRow = 5;
        canvas.selCol = 6;
        canvas.selType = 4;
        canvas.currentType = 4;
        canvas.typeCount = 2;
        canvas.hintA = true;
        canvas.hintF = true;
        canvas.moveCount = 17;
        canvas.elapsedSeconds = 33;
        canvas.remainingMoves = 7;
        canvas.penaltyCount = 2;
        canvas.timeCarry = 12;
        canvas.magnetChosen = true;
        canvas.typeUsed[3] = true;
        app.totalScore = 450;
        app.level = 2;
        int[][] board = new int[canvas.boardRows][];
        for (int i = 0; i < board.length; i++)
        {
            // Each row is cloned because cloning the outer array alone would share its rows with
            // the board that gets wiped below.
            board[i] = canvas.board[i].clone();
        }

        app.playing = true;
        Thread pause = new Thread(() -> assertFalse(app.runPauseMenu()));
        pause.start();
        // Three DOWNs reach the save entry, and FIRE saves.
        for (int key : new int[] {DOWN, DOWN, DOWN, FIRE})
        {
            Phone.press(canvas, key);
        }
        end(pause);
        assertTrue(canvas.showSaved);
        // After a save, the game counts as started before.
        assertFalse(app.firstRun);
        // every save since the start has replaced the one record
        RecordStore store = RecordStore.openRecordStore(app.storeName, false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // Every saved field is wiped first, so each assertion after loadGameState proves a value
        // came back from the record.
        for (int i = 0; i < board.length; i++)
        {
            java.util.Arrays.fill(canvas.board[i], 0);
        }
        canvas.curRow = canvas.curCol = canvas.selRow = canvas.selCol = canvas.round = canvas.stage = 0;
        canvas.hintA = canvas.hintF = canvas.magnetChosen = canvas.typeUsed[3] = false;
        canvas.moveCount = canvas.elapsedSeconds = canvas.remainingMoves = canvas.penaltyCount = canvas.timeCarry = 0;
        app.totalScore = 0;
        app.level = 1;

        app.loadGameState(true);
        assertArrayEquals(board, canvas.board);
        assertEquals(2, canvas.stage);
        assertEquals(1, canvas.round);
        assertEquals(7, canvas.curRow);
        assertEquals(3, canvas.curCol);
        assertEquals(2, canvas.curDir);
        assertEquals(5, canvas.selRow);
        assertEquals(6, canvas.selCol);
        assertEquals(4, canvas.selType);
        assertEquals(4, canvas.currentType);
        assertEquals(2, canvas.typeCount);
        // hintB was never set, so it must load as false.
        assertTrue(canvas.hintA && canvas.hintF && !canvas.hintB);
        assertEquals(17, canvas.moveCount);
        assertEquals(33, canvas.elapsedSeconds);
        assertEquals(7, canvas.remainingMoves);
        assertEquals(2, canvas.penaltyCount);
        assertEquals(12, canvas.timeCarry);
        assertTrue(canvas.magnetChosen);
        assertTrue(canvas.typeUsed[3]);
        assertEquals(450, app.totalScore);
        assertEquals(2, app.level);
        app.restoreLevel();
        // restoreLevel sets the level back to 1, the value it held when loadGameState was called.
        assertEquals(1, app.level);
    }

    @Test
    public void aFirstStartLeavesNoGameToContinueAndThePlayMenuSkipsContinue() throws Exception
    {
        RecordStore.deleteRecordStore(app.storeName);
        app.loadOnStart();
        app.firstRun = false;
        // firstRun is forced to false first, so its turning true again shows that loadOnStart sets
        // it from the empty store.
        app.loadOnStart();
        assertTrue(app.firstRun);

        Thread menu = new Thread(() -> app.runOptionsMenu());
        menu.start();
        Phone.press(canvas, DOWN);
        // One DOWN lands on entry 2, so the continue entry is passed over when no game is saved.
        assertEquals(2, app.selection[2]);
        Phone.press(canvas, FIRE);
        end(menu);
    }

    @Test
    public void helpAndCreditsAreReadLineByLineAndTheCreditsEndInTheVersion() throws Exception
    {
        String[] help = app.readLines(app.loadTextResource("/res/help_E.txt", -1, -1, false));
        assertEquals(80, help.length);
        // helpOffset[0] indexes the first section's heading in the line array.
        assertEquals("KEYS", help[app.helpOffset[0]]);

        Thread credits = new Thread(() -> app.showTextScreen(0, false));
        credits.start();
        // The credits are checked only once their lines are loaded and scrolling.
        Phone.waitFor("the credits", () -> app.scrolling && app.textLines != null);
        assertEquals("VERSION 1.0.0", app.textLines[5]);
        Phone.press(canvas, FIRE);
        end(credits);
        // Leaving the screen drops its lines.
        assertNull(app.textLines);
    }

    @Test
    public void aLineWiderThanTheScreenWrapsAtItsLastSpace()
    {
        // The same file is read twice: whole keeps each line as it is, and lines is wrapped to the
        // screen.
        String[] whole = app.readLines(app.loadTextResource("/wrap.txt", -1, -1, true));
        String[] lines = app.readLines(app.loadTextResource("/wrap.txt", -1, -1, false));
        assertEquals(2, whole.length);
        assertTrue(lines.length > 2);
        assertEquals("short", lines[lines.length - 1]);
        String joined = "";
        for (int i = 0; i < lines.length - 1; i++)
        {
            // Each wrapped piece fits the width minus 10 pixels.
            assertTrue(canvas.font.stringWidth(lines[i]) <= canvas.canvasWidth - 10);
            joined += (i == 0 ? "" : " ") + lines[i];
        }
        // Joining the pieces with single spaces gives back the original line, so every break fell
        // on a space and only that space was dropped.
        assertEquals(whole[0], joined);
    }
}
