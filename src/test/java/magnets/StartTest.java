/*
 * Starts the MIDlet through Phone.start, which picks the first flag, and checks that English texts
 * are loaded, the main menu is up, and the game thread runs.
 */
package magnets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    @Test
    public void startReachesTheMainMenuInTheChosenLanguage()
    {
        Magnets app = Phone.start();
        assertEquals(1, app.language);
        assertEquals(77, app.canvas.messages.length);
        assertEquals("PLAY", app.canvas.messages[9]);
        assertEquals(0, app.menuState);
        assertTrue(app.gameThread.isAlive());
    }
}
