package magnets;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet as the phone does, in MicroEmulator's headless runner (one per test JVM), and
 * presses its keys the way the device's key events do.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone()
    {
    }

    /**
     * Starts the MIDlet, picks the first flag (English) when the ring brings it to the bottom, and
     * returns once the main menu is up.
     */
    static Magnets start()
    {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/magnets.jad", "magnets.Magnets"});
        final Magnets app = (Magnets) MIDletBridge.getCurrentMIDlet();
        final MagnetCanvas canvas = app.canvas;
        waitFor("the ring of flags", () -> canvas.sprites[0] != null && canvas.sprites[2] == null);
        // Flag 1 is chosen while the ring's angle for it lies in [72, 144); this waits until its
        // top edge is as low as at 80 to 100 degrees.
        int bottom = canvas.centerY - 5 + (canvas.sinTable[80] >> 1);
        int[] row = new int[canvas.canvasWidth];
        int top = -1;
        long end = System.currentTimeMillis() + 30000;
        while (top < bottom && System.currentTimeMillis() < end)
        {
            pause(20);
            top = -1;
            for (int y = canvas.canvasHeight - 1; y >= 0; y--)
            {
                canvas.backBuffer.getRGB(row, 0, row.length, 0, y, row.length, 1);
                for (int x = 0; x < row.length; x++)
                {
                    if ((row[x] & 0xffffff) == 0x0000be)
                    {
                        top = y;
                    }
                }
            }
        }
        press(canvas, FIRE);
        waitFor("the main menu", () -> canvas.state == canvas.statePause && canvas.isSoundPlaying(1));
        return app;
    }

    /**
     * Chooses Exit in the main menu, confirms it and waits for the game thread to end. The
     * canvas is then shown again on the emulator's display, so that the tests can drive the
     * game's loops on it from their own threads.
     */
    static void exit(Magnets app)
    {
        MagnetCanvas canvas = app.canvas;
        press(canvas, UP);
        waitFor("Exit selected", () -> app.selection[0] == 5);
        press(canvas, FIRE);
        waitFor("the confirm dialog", () -> app.menuState == 4);
        press(canvas, DOWN);
        waitFor("Yes selected", () -> app.selection[4] == 3);
        press(canvas, FIRE);
        try
        {
            app.gameThread.join(10000);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        if (app.gameThread.isAlive())
        {
            fail("the game thread did not end");
        }
        // The emulator's launcher takes the display once the MIDlet is gone; the canvas goes on
        // its display only after that, and the pause its hiding asked for is dropped.
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        waitFor("the launcher", () -> display.getCurrent() != null && display.getCurrent().isShown());
        display.setCurrent(canvas);
        waitFor("the canvas shown again", canvas::isShown);
        canvas.pauseRequested = false;
    }

    /**
     * Starts the MIDlet and leaves it through its menus: the canvas is then set up as the game
     * sets it up, and no game thread runs beside the tests.
     */
    static Magnets startAndExit()
    {
        Magnets app = start();
        exit(app);
        return app;
    }

    /**
     * Empties the board and lets go of every magnet stuck to the piece.
     */
    static void clearBoard(MagnetCanvas canvas)
    {
        for (int i = 0; i < canvas.boardRows; i++)
        {
            for (int j = 0; j < canvas.boardCols; j++)
            {
                canvas.board[i][j] = 0;
            }
        }
        canvas.hintA = canvas.hintB = canvas.hintC = canvas.hintD = false;
        canvas.hintE = canvas.hintF = canvas.hintG = canvas.hintH = false;
    }

    /**
     * Holds the key until the running loop has taken it: menus clear its game action, the game
     * loops release its code.
     */
    static void press(final MagnetCanvas canvas, final int key)
    {
        final int action = canvas.getGameAction(key);
        canvas.keyPressed(key);
        waitFor("key " + key + " to be taken", () -> !canvas.gameActionHeld[action] || !canvas.isKeyHeld(key));
        canvas.keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
