/*
 * Stand-in for the phone's Nokia UI API class of the same name, which no registry serves.
 * It is a plain MIDP Canvas in full-screen mode, with nothing more than the game uses.
 * It lives on the emulator's class path, not in the MIDlet jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
