package magnets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static magnets.Phone.FIRE;
import static magnets.Phone.LEFT;
import static magnets.Phone.LEFT_SOFT;
import static magnets.Phone.RIGHT;
import static magnets.Phone.UP;
import static magnets.Phone.DOWN;

/**
 * The board, the piece and the magnets, on the canvas of a MIDlet that was started and left
 * through its menus, so the canvas is set up as the game sets it up.
 */
public class MagnetCanvasTest
{
    static Magnets app;
    static MagnetCanvas canvas;

    @BeforeClass
    public static void startAndExit()
    {
        app = Phone.startAndExit();
        canvas = app.canvas;
    }

    @Before
    public void emptyBoard()
    {
        app.level = 1;
        canvas.state = canvas.stateGame;
        Phone.clearBoard(canvas);
        canvas.timeLimit = 100;
        canvas.elapsedSeconds = 0;
        canvas.moveCount = 0;
        canvas.penaltyCount = 0;
        canvas.selRow = -1;
        canvas.selCol = -1;
        canvas.clearKeys();
    }

    /**
     * One pass of playLevel's loop with the key held: handleInput, then tryCursorStep.
     */
    static void step(int key)
    {
        canvas.keyPressed(key);
        canvas.handleInput();
        canvas.tryCursorStep(true, true, true);
        canvas.moveDirection = MagnetCanvas.noCode;
        canvas.moveSign = -1;
        canvas.keyReleased(key);
    }

    static void piece(int row, int col, int dir)
    {
        canvas.curRow = row;
        canvas.curCol = col;
        canvas.curDir = dir;
    }

    @Test
    public void aNewRoundPlacesItsMagnetsEachWithATypeAndKeepsTheExitAndThePieceFree()
    {
        canvas.placeCount = 12;
        canvas.setupLevel();

        int heads = 0;
        for (int i = 0; i < canvas.boardRows; i++)
        {
            for (int j = 0; j < canvas.boardCols; j++)
            {
                int cell = canvas.board[i][j];
                assertTrue("no reserved cell is left", cell != 3);
                if (cell >= 10)
                {
                    heads++;
                    int type = cell / 100;
                    assertTrue(type >= 1 && type <= 6);
                    int dir = (cell - 10) % (100 * type);
                    assertEquals(-10 - dir, canvas.board[canvas.stepRow(i, dir)][canvas.stepColumn(j, dir)]);
                }
            }
        }
        assertEquals(12, heads);
        assertEquals(12, canvas.remainingMoves);
        assertEquals(0, canvas.board[canvas.exitRow][canvas.exitCol]);
        assertEquals(0, canvas.board[canvas.curRow][canvas.curCol]);
        assertEquals(0, canvas.board[canvas.stepRow(canvas.curRow, canvas.curDir)][canvas.stepColumn(canvas.curCol, canvas.curDir)]);

        // the opening moves are tried silently: neither a turn off the board nor a turn whose
        // push meets a magnet that sticks holds up the setup with its notice
        long start = System.currentTimeMillis();
        Phone.clearBoard(canvas);
        piece(5, 0, 0);
        assertTrue(canvas.playFirstMoves());
        Phone.clearBoard(canvas);
        piece(5, 5, 0);
        canvas.placeMagnet(5, 6, 3, 1);
        canvas.placeMagnet(5, 9, 3, 1);
        assertTrue(canvas.playFirstMoves());
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void thePieceMovesAndTurns()
    {
        piece(8, 8, 0);
        step(RIGHT);
        step(DOWN);
        step(FIRE);
        assertEquals(9, canvas.curRow);
        assertEquals(9, canvas.curCol);
        assertEquals(1, canvas.curDir);
        assertEquals(3, canvas.moveCount);
    }

    @Test
    public void aLetterKeyUpToTheHighestCodeTheKeyArraysTakeLeavesTheGameKeysWorking()
    {
        piece(8, 8, 0);
        canvas.keyPressed(149);
        canvas.keyReleased(149);
        step(RIGHT);
        assertEquals(9, canvas.curCol);
    }

    @Test
    public void wallsAndTheBoardEdgeStopThePieceAndATurnOffTheBoardIsRefused()
    {
        canvas.board[1][1] = 2;
        piece(1, 0, 0);
        step(UP);
        step(LEFT);
        step(RIGHT);
        step(FIRE);
        assertEquals(1, canvas.curRow);
        assertEquals(0, canvas.curCol);
        assertEquals(0, canvas.curDir);
        assertEquals(0, canvas.moveCount);
    }

    /**
     * Piece at (8, 8) pointing up; a magnet of type 1 with its head at (10, 9) and its tail at
     * (9, 9). One step right puts the piece's head over that tail, so the magnet sticks.
     */
    static void stickAMagnetBelowThePiece()
    {
        piece(8, 8, 0);
        canvas.placeMagnet(10, 9, 0, 1);
        step(RIGHT);
    }

    @Test
    public void aMagnetTouchingThePieceWithTheOppositeEndIsCarriedAlong()
    {
        stickAMagnetBelowThePiece();
        assertTrue(canvas.hintA);

        step(RIGHT);
        assertEquals(10, canvas.curCol);
        assertEquals(110, canvas.board[10][10]);
        assertEquals(-10, canvas.board[9][10]);
        assertEquals(0, canvas.board[10][9]);
        assertEquals(0, canvas.board[9][9]);
    }

    @Test
    public void aPushAgainstAMagnetThatWouldStickIsUndoneAndCostsTime()
    {
        piece(8, 7, 0);
        // pushed by the piece's head: head (8, 9), tail (9, 9)
        canvas.placeMagnet(8, 9, 2, 1);
        // its tail at (8, 11) would meet the pushed magnet's head
        canvas.placeMagnet(8, 12, 1, 2);
        step(RIGHT);

        assertEquals(7, canvas.curCol);
        assertEquals(112, canvas.board[8][9]);
        assertEquals(-12, canvas.board[9][9]);
        assertEquals(0, canvas.board[8][10]);
        assertEquals(1, canvas.penaltyCount);
        assertEquals(10, canvas.elapsedSeconds);
    }

    @Test
    public void theLeftSoftKeyReleasesTheMagnetsAndThePieceMovesAwayAlone()
    {
        stickAMagnetBelowThePiece();
        canvas.keyPressed(LEFT_SOFT);
        canvas.handleInput();
        assertTrue(canvas.releasing);

        canvas.keyPressed(RIGHT);
        canvas.releaseMagnets();
        assertEquals(10, canvas.curCol);
        assertFalse(canvas.hintA);
        assertEquals(110, canvas.board[10][9]);
        assertEquals(-10, canvas.board[9][9]);
    }

    @Test
    public void aReleaseThatEndsStillTouchingTheMagnetIsCancelled()
    {
        stickAMagnetBelowThePiece();
        canvas.releaseMagnets();
        assertTrue(canvas.hintA);
        assertEquals(110, canvas.board[10][9]);

        // moved on, its tail ends under a magnet's tail that a wall keeps from being pushed away:
        // the piece goes back, still facing the same way
        Phone.clearBoard(canvas);
        piece(8, 7, 3);
        canvas.placeMagnet(6, 9, 2, 1);
        canvas.board[5][9] = 2;
        canvas.keyPressed(RIGHT);
        canvas.releaseMagnets();
        assertEquals(7, canvas.curCol);
        assertEquals(3, canvas.curDir);
    }

    @Test
    public void theChosenMagnetOfTheTurnsTypeLeavesThroughTheExitAndEndsTheTurn() throws Exception
    {
        for (int i = 0; i < canvas.magnetTypes; i++)
        {
            canvas.typeOnBoard[i] = i == 1;
            canvas.typeUsed[i] = false;
        }
        canvas.currentType = 0;
        // two magnets of type 2, heads in the top row and tails below: one at column 2, one in
        // the exit column 9
        canvas.placeMagnet(0, 2, 2, 2);
        canvas.placeMagnet(0, 9, 2, 2);
        piece(4, 9, 0);
        canvas.remainingMoves = 5;

        final boolean[] quit = new boolean[2];
        Thread chooser = new Thread(() -> quit[0] = canvas.chooseMagnet());
        chooser.start();
        Phone.waitFor("the choice", () -> canvas.state == canvas.stateLevel && canvas.selCol == 2);
        Phone.press(canvas, RIGHT);
        Phone.waitFor("the next magnet of the type", () -> canvas.selCol == 9);
        Phone.press(canvas, FIRE);
        chooser.join(10000);
        assertFalse(chooser.isAlive());
        assertFalse(quit[0]);
        assertEquals(2, canvas.selType);

        quit[1] = true;
        Thread play = new Thread(() -> quit[1] = canvas.playLevel(false));
        play.start();
        Phone.waitFor("play", () -> canvas.state == canvas.stateGame);
        Phone.press(canvas, UP);
        play.join(10000);
        assertFalse(play.isAlive());
        assertFalse(quit[1]);
        assertEquals(4, canvas.remainingMoves);
        assertEquals(0, canvas.board[0][9]);
        assertEquals(0, canvas.board[1][9]);
        assertEquals(212, canvas.board[0][2]);
    }
}
