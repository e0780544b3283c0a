/*
 * Runs a sliding-magnet puzzle on a MIDP full-screen canvas: it builds a 16 by 16 board of
 * blockers and two-cell magnets, lets the player slide and turn a two-cell piece that shoves like
 * ends away and picks up unlike ends, and ends the level when the selected magnet is pushed out
 * through the gap at exitCol in the top wall. Key handlers only record key state, and the blocking
 * loops read it each frame through handleInput and act through tryCursorStep. tryCursorStep
 * snapshots the board, moves or turns the piece, carries attached magnets with moveAttached and
 * spreads pushes through the recursive pushNeighbours, rolling back to the snapshot when anything
 * is blocked. The static scene is drawn once into backBuffer by drawBoard, while paint blits that
 * buffer and layers magnets, markers and notices on top according to state; flushRepaint forces
 * that paint before the loop continues.
 */
package magnets;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas for the magnet puzzle. It holds the board model, the back buffer, key and sound
 * state, and the blocking loops (playLevel, chooseMagnet, playTutorial, releaseMagnets), which
 * run on the calling thread and draw through flushRepaint.
 */
public final class MagnetCanvas extends FullCanvas
{
    /**
     * Owning MIDlet; it supplies language, soundMode, level, the score table and stage music
     * tracks, and runs the pause menu, scroll, score and result screens this canvas hands frames
     * to.
     */
    Magnets game=null;

    /**
     * Sprite height in pixels, narrowed to short; sprites[number] must already be loaded by
     * loadImage, since calling getHeight on an empty slot throws NullPointerException.
     */
    final short spriteHeight(int number)
    {
        return (short)(sprites[number].getHeight());
    }

    /**
     * Width counterpart of spriteHeight, with the same loaded-sprite precondition.
     */
    final short spriteWidth(int number)
    {
        return (short)(sprites[number].getWidth());
    }

    /**
     * Blanks the whole back buffer to black and resets its clip first, so a clip left over from
     * glyph or cell drawing cannot leave parts of the old frame behind.
     */
    final void clearScreen()
    {
        bufferGraphics.setClip(0,0,canvasWidth,canvasHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0,0,canvasWidth,canvasHeight);
    }

    /**
     * Measures a resource by reading it to the end in bufferSize chunks, overwriting
     * resourceBuffer each time, and returns the total byte count; loadSound uses that count to
     * size an exact array and then reopens the stream. The name is lower-cased before lookup. A
     * missing resource or an IOException gives 0.
     */
    final int readResource(String str)
    {
        int j=0;
        int i=-2;
        resourceBuffer=null;
        resourceStream=null;
        // The previous buffer and stream are dropped before asking for a collection, so the old
        // array can be reclaimed before the new one is allocated.
        System.gc();
        resourceBuffer=new byte[bufferSize];
        resourceStream=getClass().getResourceAsStream(str.toLowerCase());
        if (resourceStream==null) return 0;
        try
        {
            // Loops while read returns a positive count; i starts at -2 only so the loop is
            // entered. Example: a 2500-byte file with bufferSize 1024, if each read fills the
            // buffer, reads 1024, 1024, 452 and then -1, giving 2500.
            while ((i!=-1) & (i!=0))
            {
                i=resourceStream.read(resourceBuffer);
                if (i!=-1) j+=i;
            }
            resourceStream.close();
            return j;
        } catch (IOException ioException)
        {
            resourceStream=null;
            return 0;
        }
    }

    /**
     * Draws text from the bitmap font strip sprites[1] one glyph at a time and returns the drawn
     * width, which equals textWidth for the same spacing and type. Text is upper-cased first;
     * letters map to glyph indexes 0 to 25, digits to 26 to 35, '?' to 36, '!' to 37 and '.' to
     * 38, and any other character advances 3 pixels without drawing. anchor below zero left-aligns
     * at x, zero centres on x and above zero right-aligns at x.
     */
    final int drawText(Graphics g, int x, int y, String text, int anchor, int vspace, int type)
    {
        text=text.toUpperCase();
        int totalLength=0;
        // symbolLength is a prefix sum: symbolLength[c] is the x offset where character c starts,
        // before the vspace gaps are added. Example with type 0 and "AB": A is 7 wide and B is 6,
        // giving {0, 7, 13}.
        int symbolLength[]=new int[text.length()+1];
        symbolLength[0]=0;
        for (int c=1; c<=text.length(); c++)
        {
            char currentSymbol=text.charAt(c-1);
            if ((currentSymbol>='0') && (currentSymbol<='9'))
            {
                symbolLength[c]=symbolLength[c-1] + glyphWidths[type][currentSymbol-'0'+26];
            }
            else if ((currentSymbol>='A') && (currentSymbol<='Z'))
            {
                symbolLength[c]=symbolLength[c-1] + glyphWidths[type][currentSymbol-'A'];
            }
            else if (currentSymbol=='!') symbolLength[c]=symbolLength[c-1] + glyphWidths[type][37];
            else if (currentSymbol=='?') symbolLength[c]=symbolLength[c-1] + glyphWidths[type][36];
            else if (currentSymbol=='.') symbolLength[c]=symbolLength[c-1] + glyphWidths[type][38];
            else symbolLength[c]=symbolLength[c-1] + 3;
        }
        // vspace is added once per array slot, that is length + 1 times, so "AB" with vspace 1 is
        // 13 + 3 = 16 pixels, and centring shifts it left by 8.
        totalLength=symbolLength[symbolLength.length-1] + vspace * symbolLength.length;
        int anch=0;
        for (int f=0; f<text.length(); f++)
        {
            // The anchor shift is the same for every character; it is set inside the loop but does
            // not depend on f.
            if (anchor<0) anch=0;
            if (anchor==0) anch=-(totalLength >> 1);
            if (anchor>0) anch=-(totalLength);
            char currentSymbol=text.charAt(f);
            if ((currentSymbol>='0') & (currentSymbol<='9'))
            {
                // The clip is one glyph wide, and the whole strip is drawn shifted left by that
                // glyph's offset so only the glyph shows through; vspace * f adds the gaps before
                // character f.
                g.setClip(x+symbolLength[f]+vspace*f+anch,y,glyphWidths[type][currentSymbol-'0'+26],sprites[1].getHeight());
                g.drawImage(sprites[1],x-glyphOffsets[type][currentSymbol-'0'+26]+symbolLength[f]+vspace*f+anch,y,Graphics.TOP | Graphics.LEFT);
            }
            else if ((currentSymbol>='A') & (currentSymbol<='Z'))
            {
                g.setClip(x+symbolLength[f]+vspace*f+anch,y,glyphWidths[type][currentSymbol-'A'],sprites[1].getHeight());
                g.drawImage(sprites[1],x-glyphOffsets[type][currentSymbol-'A']+symbolLength[f]+vspace*f+anch,y,Graphics.TOP | Graphics.LEFT);
            }
            else if (currentSymbol=='!')
            {
                g.setClip(x+symbolLength[f]+vspace*f+anch,y,glyphWidths[type][37],sprites[1].getHeight());
                g.drawImage(sprites[1],x-glyphOffsets[type][37]+symbolLength[f]+vspace*f+anch,y,Graphics.TOP | Graphics.LEFT);
            }
            else if (currentSymbol=='?')
            {
                g.setClip(x+symbolLength[f]+vspace*f+anch,y,glyphWidths[type][36],sprites[1].getHeight());
                g.drawImage(sprites[1],x-glyphOffsets[type][36]+symbolLength[f]+vspace*f+anch,y,Graphics.TOP | Graphics.LEFT);
            }
            else if (currentSymbol=='.')
            {
                g.setClip(x+symbolLength[f]+vspace*f+anch,y,glyphWidths[type][38],sprites[1].getHeight());
                g.drawImage(sprites[1],x-glyphOffsets[type][38]+symbolLength[f]+vspace*f+anch,y,Graphics.TOP | Graphics.LEFT);
            }
            // Restores the full-canvas clip after each glyph so later drawing on g is not confined
            // to the last glyph's box.
            g.setClip(0,0,canvasWidth,canvasHeight);
        }
        return symbolLength[symbolLength.length-1]+vspace*symbolLength.length;
    }

    /**
     * Fills cosTable and sinTable strictly between two anchor indexes by straight-line
     * interpolation with integer division, which truncates toward zero. Example: from index 0 (cos
     * 128) to 22 (cos 117), index 11 gets 128 + (-11 * 11) / 22 = 128 - 5 = 123. Both anchors must
     * already be set.
     */
    final void interpolateTable(int from, int to)
    {
        int k=0;
        int cos1=cosTable[from];
        int cos2=cosTable[to];
        int sin1=sinTable[from];
        int sin2=sinTable[to];
        int d=to-from;
        for (k= from + 1; k<to; k++)
        {
            cosTable[k]=cos1 + (cos2-cos1) * (k - from) / d;
            sinTable[k]=sin1 + (sin2-sin1) * (k - from) / d;
        }
    }

    /**
     * Fixes the drawing area at w by h clamped to the real screen, makes a new back buffer of that
     * size and derives centres, font metrics and glyph widths. paint blits the buffer at offsetX,
     * offsetY, which centre it on the screen; example: a 176 by 208 screen asked for 176 by 180
     * gives offsetX 0 and offsetY 14. It must run before any drawing, because bufferGraphics and
     * glyphWidths are created here.
     */
    final void setSize(int w, int h)
    {
        if (w > getWidth())
        {
            canvasWidth = getWidth();
        }
        else
        {
            canvasWidth = w;
        }
        if (h > getHeight())
        {
            canvasHeight = getHeight();
        }
        else
        {
            canvasHeight = h;
        }
        backBuffer = null;
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = backBuffer.getGraphics();
        // Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; setFont
        // also installs the font on bufferGraphics, so the buffer must exist before this call.
        setFont(0, 0, 8);
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        fontHalfHeight = font.getHeight() >> 1;
        // Each glyph width is the distance between consecutive entries of glyphOffsets, so each
        // row has one width fewer than offsets; row 0 has 40 offsets and so 39 widths, indexes 0
        // to 38. Example: offsets 0, 7, 13 give A = 7 and B = 6.
        glyphWidths = new int[2][];
        glyphWidths[0] = new int[glyphOffsets[0].length - 1];
        glyphWidths[1] = new int[glyphOffsets[1].length - 1];
        for (int j = 0; j < 2; j++)
        {
            for (int k = 0; k < glyphWidths[j].length; k++)
            {
                glyphWidths[j][k] = glyphOffsets[j][k + 1] - glyphOffsets[j][k];
            }
        }
        offsetX = (getWidth() - canvasWidth) / 2;
        offsetY = (getHeight() - canvasHeight) / 2;
    }

    /**
     * Writes 17 anchor values roughly every 22.5 indexes from 0 to 360, as fixed-point values in
     * 128ths, then fills each of the 16 spans between neighbouring anchors with interpolateTable.
     * All anchors are written before any interpolation, because each call reads both ends of its
     * span.
     */
    final void initTables()
    {
        cosTable[0] = 128;
        cosTable[22] = 117;
        cosTable[45] = 89;
        cosTable[68] = 47;
        cosTable[90] = 0;
        cosTable[112] = -47;
        cosTable[135] = -89;
        cosTable[158] = -117;
        cosTable[180] = -128;
        cosTable[202] = -117;
        cosTable[225] = -89;
        cosTable[248] = -47;
        cosTable[270] = 0;
        cosTable[292] = 47;
        cosTable[315] = 89;
        cosTable[338] = 117;
        cosTable[360] = 128;
        sinTable[0] = 0;
        sinTable[22] = 47;
        sinTable[45] = 89;
        sinTable[68] = 117;
        sinTable[90] = 128;
        sinTable[112] = 117;
        sinTable[135] = 89;
        sinTable[158] = 47;
        sinTable[180] = 0;
        sinTable[202] = -47;
        sinTable[225] = -89;
        sinTable[248] = -117;
        sinTable[270] = -128;
        sinTable[292] = -117;
        sinTable[315] = -89;
        sinTable[338] = -47;
        sinTable[360] = 0;
        // Neighbouring spans share an endpoint, and interpolateTable writes only strictly inside a
        // span, so no anchor is overwritten by the call on either side of it.
        interpolateTable(0, 22);
        interpolateTable(22, 45);
        interpolateTable(45, 68);
        interpolateTable(68, 90);
        interpolateTable(90, 112);
        interpolateTable(112, 135);
        interpolateTable(135, 158);
        interpolateTable(158, 180);
        interpolateTable(180, 202);
        interpolateTable(202, 225);
        interpolateTable(225, 248);
        interpolateTable(248, 270);
        interpolateTable(270, 292);
        interpolateTable(292, 315);
        interpolateTable(315, 338);
        interpolateTable(338, 360);
    }

    /**
     * Restarts frame pacing for frameDelay: the next frame is measured from now, no lag is carried
     * over and waiting is allowed again. playTutorial calls it before its loop so setup time does
     * not count as a late frame.
     */
    final void resetTimer()
    {
        lastFrameTime = System.currentTimeMillis();
        frameLag = 0L;
        needsWait = true;
    }

    /**
     * Reads the pressed state recorded by keyPressed: non-negative codes index keysDown and
     * negative codes index extraKeysDown by their negation, so -6 reads extraKeysDown[6]. Codes
     * must lie between -149 and 149 to stay inside the 150-slot arrays.
     */
    final boolean isKeyHeld(int z)
    {
        if (z >= 0) return keysDown[z];
        return extraKeysDown[-z];
    }

    /**
     * Loads /res/<s>.png into slot j of sprites and reports success; on IOException the slot keeps
     * whatever it held before and false is returned.
     */
    final boolean loadImage(int j, String s)
    {
        String s1 = "/res/" + s + ".png";
        try
        {
            sprites[j] = Image.createImage(s1);
            System.out.println("LoadBob Successful: " + s1);
            return true;
        }
        catch(IOException e)
        {
            System.out.println("LoadBob Failed: " + s1);
        }
        return false;
    }

    /**
     * Replaces sound slot j with resource s in format k: a Sound already in the slot is released
     * first, readResource measures the file, and a second stream reads exactly that many bytes.
     * The slot's priority becomes j, so in playSound higher slots can cut off lower ones. On
     * IOException the slot stays empty.
     */
    final void loadSound(int j, String s, int k)
    {
        resourceStream = null;
        if (sounds[j] != null)
        {
            sounds[j].release();
            sounds[j] = null;
        }
        // readResource leaves resourceBuffer holding leftover chunks; it is replaced by an array
        // of the measured length so the Sound is built from the file's bytes only.
        int l = readResource(s.toLowerCase());
        resourceBuffer = null;
        resourceBuffer = new byte[l];
        try
        {
            resourceStream = getClass().getResourceAsStream(s.toLowerCase());
            new DataInputStream(resourceStream).readFully(resourceBuffer);
            resourceStream.close();
            soundPriority[j] = j;
            sounds[j] = new Sound(resourceBuffer, k);
        }
        catch(IOException e)
        {
        }
    }

    /**
     * Starts slot j, passing i1 to Sound.play as the loop count, unless soundMode refuses all
     * sound or the slot is empty. When a different slot is still playing, it keeps playing and
     * false is returned if its priority is higher than j's; otherwise it is stopped first.
     * Example: with slot 4 playing, a request for slot 2 is refused and a request for slot 6 stops
     * slot 4.
     */
    final boolean playSound(int j, int k, int l, int i1)
    {
      // In game.soundMode 2 all sounds are refused.
      if (game.soundMode==2) return false;
        if (sounds[j] == null) return false;
        // playingSound 0 doubles as "nothing current", so slot 0 is never treated as a sound that
        // others must outrank.
        if (playingSound > 0 && playingSound != j && sounds[playingSound].getState() == Sound.SOUND_PLAYING)
        {
            if (soundPriority[playingSound] > soundPriority[j]) return false;
            sounds[playingSound].stop();
            playingSound = 0;
        }
        try
        {
            if (sounds[j] != null && sounds[j].getState() == Sound.SOUND_PLAYING)
            {
                sounds[j].stop();
            }
            sounds[j].play(i1);
            playingSound = j;
            return true;
        }
        catch(Exception e)
        {
        }
        return false;
    }

    /**
     * True only while slot i holds a Sound in state SOUND_PLAYING; an empty slot counts as silent,
     * which is what lets the game loops restart stage music through playSound.
     */
    final boolean isSoundPlaying(int i)
    {
        if (sounds[i] != null)
        {
            if (sounds[i].getState() == Sound.SOUND_PLAYING)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Draws sprite i at (j, k) with anchor l and swallows every exception, so an empty slot or a
     * bad anchor draws nothing instead of stopping the frame.
     */
    final void drawSprite(Graphics g, int i, int j, int k, int l)
    {
        try
        {
            g.drawImage(sprites[i], j, k, l);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Draws one of five 15 by 10 striped badges chosen by j at (k, l) on the back buffer, with an
     * optional grey shadow offset by i1 pixels, and restores the caller's colour afterwards. Style
     * 1 is a blue field with two white diagonals and a red cross, 2 and 3 are three vertical
     * stripes, 4 and 5 are three horizontal bands; any other j draws only the shadow.
     */
    final void drawButton(int j, int k, int l, int i1)
    {
        int j1 = bufferGraphics.getColor();
        if (i1 != 0)
        {
            bufferGraphics.setColor(100, 100, 100);
            drawPrimitive(2, k + i1, l + i1, 15, 10);
        }
        if (j == 1)
        {
            bufferGraphics.setColor(0, 0, 190);
            drawPrimitive(2, k, l, 15, 10);
            bufferGraphics.setColor(230, 230, 230);
            drawPrimitive(0, k + 1, l, k + 15, l + 9);
            drawPrimitive(0, k + 14, l, k, l + 9);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, k + 7, l, 2, 10);
            drawPrimitive(2, k, l + 4, 15, 2);
        }
        else if (j == 2)
        {
            bufferGraphics.setColor(0, 190, 0);
            drawPrimitive(2, k, l, 5, 10);
            bufferGraphics.setColor(230, 230, 230);
            drawPrimitive(2, k + 5, l, 5, 10);
            bufferGraphics.setColor(0xff, 0, 0);
            drawPrimitive(2, k + 10, l, 5, 10);
        }
        else if (j == 3)
        {
            bufferGraphics.setColor(0, 0, 230);
            drawPrimitive(2, k, l, 5, 10);
            bufferGraphics.setColor(230, 230, 230);
            drawPrimitive(2, k + 5, l, 5, 10);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, k + 10, l, 5, 10);
        }
        else if (j == 4)
        {
            bufferGraphics.setColor(0, 0, 0);
            drawPrimitive(2, k, l, 15, 3);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, k, l + 3, 15, 4);
            bufferGraphics.setColor(190, 190, 0);
            drawPrimitive(2, k, l + 7, 15, 3);
        }
        else if (j == 5)
        {
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, k, l, 15, 3);
            bufferGraphics.setColor(230, 230, 0);
            drawPrimitive(2, k, l + 3, 15, 4);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, k, l + 7, 15, 3);
        }
        bufferGraphics.setColor(j1);
    }

    /**
     * Dispatches on j over bufferGraphics: 0 is a line between two points, 1 an outlined and 2 a
     * filled rectangle given width and height, 5 a line given a start and an offset; any other
     * code draws nothing.
     */
    final void drawPrimitive(int j, int k, int l, int i1, int j1)
    {
        if (j == 0) bufferGraphics.drawLine(k, l, i1, j1);
        if (j == 1) bufferGraphics.drawRect(k, l, i1, j1);
        if (j == 2) bufferGraphics.fillRect(k, l, i1, j1);
        if (j == 5) bufferGraphics.drawLine(k, l, k + i1, l + j1);
    }

    /**
     * Returns a value from 0 to k - 1 from a Random seeded with the clock plus j. Calls in the
     * same millisecond with the same j return the same value, so callers pass a j that changes
     * with their loop position, such as placed * 1000, letting consecutive calls still differ.
     */
    final int randomInt(long j, int k)
    {
        Random random = new Random(System.currentTimeMillis() + j);
        return Math.abs(random.nextInt()) % k;
    }

    /**
     * Same as randomInt with no extra seed term; generateBoard calls it repeatedly inside one
     * loop, where calls within the same millisecond repeat the same stride.
     */
    final int randomBelow(int j)
    {
        Random random = new Random(System.currentTimeMillis());
        return Math.abs(random.nextInt()) % j;
    }

    /**
     * Returns the first held key in the fixed order of digit codes 48 to 57 ('0' to '9'), then -6,
     * then -7, or noCode when none is held, and then clears every key flag, so each press is
     * reported once and other keys held at the same moment are dropped.
     */
    final int pollKey()
    {
        int i = noCode; // no key
        if (isKeyHeld(48)) i = 48;
        else if (isKeyHeld(49)) i = 49;
        else if (isKeyHeld(50)) i = 50;
        else if (isKeyHeld(51)) i = 51;
        else if (isKeyHeld(52)) i = 52;
        else if (isKeyHeld(53)) i = 53;
        else if (isKeyHeld(54)) i = 54;
        else if (isKeyHeld(55)) i = 55;
        else if (isKeyHeld(56)) i = 56;
        else if (isKeyHeld(57)) i = 57;
        else if (isKeyHeld(-6)) i = -6;
        else if (isKeyHeld(-7)) i = -7;
        clearKeys();
        return i;
    }

    /**
     * Marks one key as handled, so the next frame does not act on it again while it is still
     * physically held; only a new press sets it again.
     */
    final void releaseKey(int key)
    {
        if (key >= 0) keysDown[key] = false;
        else extraKeysDown[-key] = false;
    }

    /**
     * Forgets all key and game-action state; used after a notice so presses made while it was
     * showing are not replayed as moves.
     */
    final void clearKeys()
    {
        for (int l = 0; l < keysDown.length; l++)
        {
            keysDown[l] = false;
        }
        for (int i1 = 0; i1 < extraKeysDown.length; i1++)
        {
            extraKeysDown[i1] = false;
        }
        for (int j1 = 0; j1 < gameActionHeld.length; j1++)
        {
            gameActionHeld[j1] = false;
        }
    }

    /**
     * Stops slot j; playingSound is reset only when that slot was actually playing, so stopping an
     * idle slot keeps the current one tracked.
     */
    final void stopSound(int j)
    {
        if (sounds[j] != null)
        {
            if (isSoundPlaying(j)) playingSound = 0;
            sounds[j].stop();
        }
    }

    /**
     * Paces a frame to about i milliseconds. frameLag accumulates target minus actual frame time;
     * a positive lag is busy-waited off, while a negative lag lets the frame run at once and also
     * skips waiting on the next positive lag. Example with i = 100: a 60 ms frame gives lag 40 and
     * a 40 ms spin; a 150 ms frame gives lag -50, and the following frames run unpaced until that
     * debt is repaid. A lag below -8 * i, -800 here, is dropped to 0 so one long stall does not
     * cause a burst of unpaced frames.
     */
    final void frameDelay(int i)
    {
        long l = System.currentTimeMillis();
        long j = l - lastFrameTime;
        frameLag += i - j;
        if (frameLag > 0L)
        {
            if (needsWait)
            {
                long i1 = 0L;
                // Spins, measuring from l, the time this call began, until the outstanding lag has
                // passed; the measured wait is then subtracted, so any overshoot carries into the
                // next frame as negative lag.
                for (; (frameLag - i1) > 0L; i1 = System.currentTimeMillis() - l);
                frameLag -= i1;
            }
            needsWait = true;
        }
        else
        {
            needsWait = false;
            if (frameLag < (-(i << 3)))
            {
                needsWait = true;
                frameLag = 0L;
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Repaints only the centred canvas area and then blocks in serviceRepaints until paint has
     * run, so each blocking loop sees its frame on screen before it continues.
     */
    final void flushRepaint()
    {
        repaint(offsetX,offsetY,canvasWidth,canvasHeight);
        serviceRepaints();
    }

    /**
     * Requests the pause menu; playLevel and chooseMagnet check pauseRequested on their next frame
     * and clear it once the menu returns.
     */
    final void setPaused()
    {
        if (!pauseRequested) pauseRequested = true;
    }

    /**
     * Left-pads with zeros up to length j; longer strings come back unchanged. Example:
     * padLeft("7", 2) is "07" and padLeft("123", 2) is "123".
     */
    final String padLeft(String str, int j)
    {
        String s1 = str;
        for (int k = 0; k < j - str.length(); k++)
        {
            s1 = "0" + s1;
        }
        return s1;
    }

    /**
     * Charges penaltySeconds[game.level - 1] against the remaining time, capped at what is
     * left. game.level must be between 1 and the table length (3).
     */
    final void addPenaltyTime()
    {
        // penaltyCount records how many penalties were charged this level; setupLevel resets it to
        // 0.
        penaltyCount++;
        int penalty=penaltySeconds[game.level-1];
        // Example: at level 2 the charge is 15 seconds, but with only 10 seconds left just 10 are
        // charged, so elapsedSeconds reaches timeLimit exactly and playLevel's time-up test fires.
        if (penalty>(timeLimit - elapsedSeconds))
          penalty=timeLimit- elapsedSeconds;
        elapsedSeconds =elapsedSeconds + penalty;
        // Moving clockStart back by the same amount keeps playLevel's per-second test, wall time
        // since clockStart against elapsedSeconds * 1000 - pauseOffset, in step with the added
        // seconds; without it the clock would stall until wall time caught up.
        clockStart=clockStart-penalty*1000;
    }

    /**
     * Draws a two-line grey box centred on the canvas, as wide as the wider line plus margins and
     * two glyph rows high, and writes both lines centred in it; used for the warning screen and
     * the tutorial's dialog text.
     */
    final void drawDialog(Graphics g, String line1, String line2)
    {
        g.setClip(0,0,canvasWidth,canvasHeight);
        int wid = Math.max(textWidth(line1, 1, 0), textWidth(line2, 1, 0)) / 2 + 3;
        int hei = spriteHeight(1) + 6;
        g.setColor(0xcecece);
        g.fillRect(centerX - wid - 1, centerY - hei - 1, 2 * wid, 2 * hei);
        g.setColor(0x5a5a5a);
        g.drawRect(centerX - wid, centerY - hei, 2 * (wid - 1), 2 * (hei - 1));
        // For game.language 4 the lines are drawn with no gap between glyphs, for every other
        // language with a 1-pixel gap; the box is measured with a 1-pixel gap either way.
        if (game.language==4)
        {
            drawText(g, centerX, centerY - spriteHeight(1), line1, 0, 0, 0);
            drawText(g, centerX, centerY + 1, line2, 0, 0, 0);
        }
        else
        {
            drawText(g, centerX, centerY - spriteHeight(1), line1, 0, 1, 0);
            drawText(g, centerX, centerY + 1, line2, 0, 1, 0);
        }
    }

    /**
     * Draws the top bar: the count of magnets of the current type, the remaining seconds beside
     * sprite 3, the move count beside sprite 2, and a frame around the current-type icon. With
     * introPhaseOnly the live counts are replaced by fixed tutorial values and two boxed
     * system-font captions are added, messages[40] at the top and messages[41] in the bottom-right
     * corner.
     */
    final void drawHud(Graphics g, boolean drawLevelIcon, boolean introPhaseOnly)
    {
        // Counts are zero-padded to fixed widths, 2 digits for the type count and 4 for moves and
        // time, so the bar keeps its layout as they change; longer values simply widen.
        String str=padLeft(typeCount+"",2);

        String str1;
        if (introPhaseOnly)
            str1=padLeft("0",4);
        else str1=padLeft(moveCount+"",4);

        String str2;
        if (introPhaseOnly)
            str2=padLeft("500",4);
        else str2= padLeft((timeLimit-elapsedSeconds)+"",4);

        g.setClip(0,0,canvasWidth,canvasHeight);
        g.setColor(0);

        drawText(g,boardX + spriteWidth(12) + 9,fontHalfHeight+4,str,-1,1,0);

        // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so sprite 3 ends 5 pixels left of where the
        // left-aligned time text begins.
        drawSprite(g, 3, centerX - spriteWidth(3) - 5 - 2, 3 + 3, 24);

        drawText(g, centerX - spriteWidth(3) - 2, fontHalfHeight + 4, str2, -1, 1, 0);

        // The moves icon is right-anchored just left of the right-aligned move count, so its
        // position follows the measured width of that text.
        drawSprite(g, 2, canvasWidth - borderWidth - 5 - textWidth(str1, 1, 0) - 5, 3 + 3, 24);
        drawText(g, canvasWidth - borderWidth - 5, fontHalfHeight + 4, str1, 1, 1, 0);
        g.drawRect(boardX - borderWidth + 4, 4, spriteWidth(12)+ 3, spriteHeight(12)+ 3);

        drawHints(g);

        if (drawLevelIcon)
        {
            // currentType 0 means no type has been chosen and no icon is drawn; sprite 11 + type
            // is the same magnet image the board uses, drawn whole here with anchor 20, TOP |
            // LEFT.
            if (currentType > 0)
                drawSprite(g, 11 + currentType, boardX - borderWidth + 6, 6, 20);
        }

        if (introPhaseOnly)
        {
            g.setClip(0,0,canvasWidth,canvasHeight);
            // The caption boxes use the system font set by setSize rather than the bitmap font, so
            // they are sized with font.stringWidth and font.getHeight.
            int wid=(font.stringWidth(messages[40]) >> 1)+3;
            int hei=(font.getHeight() >> 1)+3;
            g.setColor(0);
            g.fillRect(centerX - wid - 1, 7, 2 * wid, 2 * hei);
            g.setColor(0xff0000);
            g.drawRect(centerX - wid - 1, 7, 2 * wid, 2 * hei);
            g.drawString(messages[40], centerX, 12, Graphics.TOP | Graphics.HCENTER);

            wid=font.stringWidth(messages[41]) + 4;
            hei=font.getHeight() + 4;
            g.setColor(0);
            g.fillRect(canvasWidth - wid - 1, canvasHeight - hei - 1, wid, hei);
            g.setColor(0xff0000);
            g.drawRect(canvasWidth - wid - 1, canvasHeight - hei - 1, wid, hei);
            g.drawString(messages[41], canvasWidth-1, canvasHeight - hei + 4, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Draws sprite 10 for the blocker at row i, column j; the clip confines the sprite to that one
     * cell.
     */
    final void drawBlock(Graphics g2, int i, int j)
    {
        int k = boardX + j * cellSize;
        int l = boardY + i * cellSize;
        g2.setClip(k, l, cellSize, cellSize);
        drawSprite(g2, 10, k, l, Graphics.TOP | Graphics.LEFT);
    }

    // Funzioni animazione posizioni di spostamento
    final void drawMoveArrows(Graphics g)
    {
        // Advances the arrow animation one of three frames on every paint, so its speed follows
        // the paint rate, not tickAnimation. Each arrow sprite holds its frames side by side along
        // the arrow's axis, and shifting it by animPhase * arrowHeight under a one-arrow clip
        // picks the frame.
        animPhase = (animPhase + 1) % 3;

        // The first four blocks mark edges of the piece's own cell and the last four edges of its
        // tail cell; which flag marks which screen edge depends on curDir. Example for curDir 0
        // (tail above): hintA marks the bottom edge, hintB the left and hintH the right edge of
        // the piece's cell, while hintE, hintD and hintF mark the top, left and right edges of the
        // tail cell.
        if (((curDir == 0) & (hintA)) | ((curDir == 1) & (hintB)) | ((curDir == 3) & (hintH)))
        {
            int i = boardX + curCol * cellSize + (cellSize - arrowWidth) / 2;
            int k = boardY + (curRow + 1) * cellSize - (arrowHeight >> 1);
            g.setClip(i, k, arrowWidth, arrowHeight);
            drawSprite(g, 22, i, k - animPhase * arrowHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (((curDir == 2) & (hintA)) | ((curDir == 1) & (hintH)) | ((curDir == 3) & (hintB)))
        {
            int j = boardX + curCol * cellSize + (cellSize - arrowWidth) / 2;
            int l = boardY + curRow * cellSize - (arrowHeight >> 1);
            g.setClip(j, l, arrowWidth, arrowHeight);
            drawSprite(g, 22, j, l - animPhase * arrowHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (((curDir == 0) & (hintB)) | ((curDir == 2) & (hintH)) | ((curDir == 3) & (hintA)))
        {
            int k1 = boardX + curCol * cellSize - (arrowHeight >> 1);
            int i2 = boardY + curRow * cellSize + (cellSize - arrowWidth) / 2;
            g.setClip(k1, i2, arrowHeight, arrowWidth);
            drawSprite(g, 21, k1 - animPhase * arrowHeight, i2, Graphics.TOP | Graphics.LEFT);
        }

        if (((curDir == 0) & (hintH)) | ((curDir == 1) & (hintA)) | ((curDir == 2) & (hintB)))
        {
            int l1 = boardX + (curCol + 1) * cellSize - (arrowHeight >> 1);
            int j2 = boardY + curRow * cellSize + (cellSize - arrowWidth) / 2;
            g.setClip(l1, j2, arrowHeight, arrowWidth);
            drawSprite(g, 21, l1 - animPhase * arrowHeight, j2, Graphics.TOP | Graphics.LEFT);
        }

        // i1 and k2 are the tail cell, used by the four blocks below.
        int i1 = stepRow(curRow, curDir);
        int k2 = stepColumn(curCol, curDir);

        if (((curDir == 2) & (hintE)) | ((curDir == 3) & (hintF)) | ((curDir == 1) & (hintD)))
        {
            int i3 = boardX + k2 * cellSize + (cellSize - arrowWidth) / 2;
            int k3 = boardY + (i1+1) * cellSize - (arrowHeight >> 1);
            g.setClip(i3, k3, arrowWidth, arrowHeight);
            drawSprite(g, 22, i3, k3 - animPhase * arrowHeight, Graphics.TOP | Graphics.LEFT);
        }

        if ((curDir == 0) & hintE | (curDir == 1) & hintF | (curDir == 3) & hintD)
        {
            int i4 = boardX + k2 * cellSize + (cellSize - arrowWidth) / 2;
            int j3 = boardY + i1 * cellSize - (arrowHeight >> 1);
            g.setClip(i4, j3, arrowWidth, arrowHeight);
            drawSprite(g, 22, i4, j3 - animPhase * arrowHeight, Graphics.TOP | Graphics.LEFT);
        }

        if ((curDir == 0) & hintD | (curDir == 1) & hintE | (curDir == 2) & hintF)
        {
            int l2;
            l2 = boardX + k2 * cellSize - (arrowHeight >> 1);
            int l4 = boardY + i1 * cellSize + (cellSize - arrowWidth) / 2;
            g.setClip(l2, l4, arrowHeight, arrowWidth);
            drawSprite(g, 21, l2 - animPhase * arrowHeight, l4, Graphics.TOP | Graphics.LEFT);
        }

        if ((curDir == 0) & hintF | (curDir == 3) & hintE | (curDir == 2) & hintD)
        {
            int i5 = boardX + (k2 + 1) * cellSize - (arrowHeight >> 1);
            int j5 = boardY + i1 * cellSize + (cellSize - arrowWidth) / 2;
            g.setClip(i5, j5, arrowHeight, arrowWidth);
            drawSprite(g, 21, i5 - animPhase * arrowHeight, j5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the magnet leaving through the exit while dropCell moves fallY upward. Both halves are
     * clipped so nothing shows above the outer edge of the top wall, boardY - borderWidth, which
     * makes the magnet vanish into the gap. For fallDir 0 the sprite is drawn whole; for 2 its
     * halves are swapped so the head half is on top and the tail half below, as on the board.
     */
    final void drawLeavingMagnet(Graphics g)
    {
        int i = boardX + exitCol * cellSize;
        if (fallDir == 0)
        {
            int j1 = Math.max(fallY, (boardY - borderWidth));
            g.setClip(i,j1,cellSize,fallY+cellSize-j1);
            drawSprite(g, 11+selType, i, fallY, Graphics.TOP | Graphics.LEFT);
            j1 = Math.max(fallY + cellSize, (boardY - borderWidth));
            g.setClip(i,j1,cellSize,fallY+2*cellSize-j1);
            drawSprite(g, 11+selType, i, fallY, Graphics.TOP | Graphics.LEFT);
        }
        else if (fallDir == 2)
        {
            int j = Math.max(fallY, (boardY - borderWidth));
            g.setClip(i,j,cellSize,fallY+cellSize-j);
            drawSprite(g, 11+selType, i, fallY - cellSize, Graphics.TOP | Graphics.LEFT);
            j = Math.max(fallY + cellSize, (boardY - borderWidth));
            g.setClip(i,j,cellSize,fallY+2*cellSize-j);
            drawSprite(g, 11+selType, i, fallY + cellSize, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the lower half of the two-cell sprite 11 + type in the head's cell by drawing the
     * sprite one cell higher under a one-cell clip; drawTail shows the upper half, so sprites are
     * never rotated and a head looks the same whatever its direction.
     */
    final void drawHead(Graphics g, int i, int j)
    {
        int k = boardX + j * cellSize;
        int l = boardY + i * cellSize;
        int i1 = board[i][j] / 100;
        g.setClip(k,l,cellSize,cellSize);
        drawSprite(g, 11 + i1, k, l-cellSize, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the player's piece with sprite 11, the type-0 magnet image: its lower half in the
     * piece's own cell and its upper half in the tail cell chosen by curDir, each under its own
     * one-cell clip.
     */
    final void drawPiece(Graphics g)
    {
        int i = boardX + curCol * cellSize;
        int j = boardY + curRow * cellSize;
        g.setClip(i, j, cellSize, cellSize);
        drawSprite(g, 11, i, j - cellSize, Graphics.TOP | Graphics.LEFT);
        if (curDir == 0) j = j - cellSize;
        else if (curDir == 1) i = i - cellSize;
        else if (curDir == 2) j = j + cellSize;
        else if (curDir == 3) i = i + cellSize;
        g.setClip(i, j, cellSize, cellSize);
        drawSprite(g, 11, i, j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Finds the head that owns this tail by stepping back against the tail's direction, so it can
     * show the upper half of that magnet's own sprite. Example: tail value -12 has direction 2, so
     * its head is one row above it.
     */
    final void drawTail(Graphics g, int i, int j)
    {
        int k = boardX + j * cellSize;
        int l = boardY + i * cellSize;
        int i1 = -((board[i][j]+10));
        int i2 = stepRowBack(i, i1);
        int i3 = stepColBack(j, i1);
        int j1=board[i2][i3]/100;
        g.setClip(k, l, cellSize, cellSize);
        drawSprite(g, 11 + j1, k, l, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the key hints along the bottom for 5 seconds: both hints after messageStart while
     * playing, only messages[75] after levelStartTime while choosing a magnet. playLevel resets
     * messageStart at the start and after the pause menu, so the hints reappear then.
     */
    final void drawHints(Graphics g)
    {
        if(((System.currentTimeMillis()-messageStart)<5000) & (state==stateGame))
        {
            drawText(g,1,canvasHeight-spriteHeight(1)-1, messages[76],-1,1,0);
            drawText(g,canvasWidth-1,canvasHeight-spriteHeight(1)-1, messages[75],1,1,0);
        }
        else if (((System.currentTimeMillis()-levelStartTime)<5000) & (state==stateLevel))
        {
            drawText(g,canvasWidth-1,canvasHeight-spriteHeight(1)-1, messages[75],1,1,0);
        }
    }

    /**
     * Draws animated rings around the joint between the selected head and its tail, one to four
     * rings as animFrameIdx runs from 0 to 3. For direction 0 or 2 each ring is two arcs above and
     * below the horizontal joint line; for 1 or 3 two arcs left and right of the vertical joint.
     * Nothing is drawn unless the selection is on the board and holds a head.
     */
    final void drawTargetMarks(Graphics g)
    {if ((selRow < 0) | (selRow >= boardRows) | (selCol < 0) | (selCol >= boardCols))
            return;
        if(board[selRow][selCol] <= 0) return;
        int t=board[selRow][selCol]/100;
        if (t==0) return;
        // Same decoding as attachedState: for a head of type t, (value - 10) % (100 * t) is its
        // direction. Example: 312 with t = 3 gives 302 % 300 = 2.
        int level=(board[selRow][selCol] - 10)%(100*(t)) ;
        int nextrow=stepRow(selRow, level),
                nextcol=stepColumn(selCol, level);
        int x;
        int y=x=0;
        g.setColor(0xff0000);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        for (int i = 0; i <= animFrameIdx; i++)
        {
            if(level == 0)
            {
                // Example for direction 0 with ring size r: the ellipse is r wide and 2r tall,
                // centred on the column and on the top edge of the head cell, which is where the
                // tail above meets it.
                x = boardX+nextcol*cellSize+(cellSize - ringSizes[i]) / 2 - 1;
                y = boardY+selRow*cellSize - ringSizes[i] - 1;
                g.drawArc(x, y, ringSizes[i], (2 << 0) * ringSizes[i], 45, 90);
                g.drawArc(x, y, ringSizes[i], (2 << 0) * ringSizes[i], 225, 90);
            }
            else if(level == 1)
            {
                x = boardX+selCol*cellSize- ringSizes[i] - 1;
                y = boardY+selRow*cellSize+(cellSize - ringSizes[i]) / 2 - 1;
                g.drawArc(x, y, (2 << 0) * ringSizes[i], ringSizes[i], 315, 90);
                g.drawArc(x, y, (2 << 0) * ringSizes[i], ringSizes[i], 135, 90);
            }
            else if(level == 2)
            {
                x = boardX+nextcol*cellSize+(cellSize - ringSizes[i]) / 2 - 1;
                y = boardY+nextrow*cellSize - ringSizes[i] - 1;
                g.drawArc(x, y, ringSizes[i], (2 << 0) * ringSizes[i], 45, 90);
                g.drawArc(x, y, ringSizes[i], (2 << 0) * ringSizes[i], 225, 90);
            }
            else if(level == 3)
            {
                x= boardX+nextcol*cellSize - ringSizes[i] - 1;
                y= boardY+selRow*cellSize+ (cellSize - ringSizes[i]) / 2 - 1;
                g.drawArc(x, y, (2 << 0) * ringSizes[i], ringSizes[i], 315, 90);
                g.drawArc(x, y, (2 << 0) * ringSizes[i], ringSizes[i], 135, 90);
            }
        }

    }

    /**
     * Blinks sprite 6 at a tutorial target by toggling showHints on every paint: phase 46 points
     * at the lower-right corner of the exit cell, 48 at that corner of the piece's cell and 52 at
     * the current-type icon in the bar. In every other phase showHints is cleared, so no mark
     * shows.
     */
    final void drawCursorMark(Graphics g)
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int markX=0,markY=0;

        if (introPhase==46)
        {
            showHints=!showHints;
            markX=boardX+(exitCol+1)*cellSize;
            markY=boardY+(exitRow+1)*cellSize;
        }
        else if (introPhase==48)
        {
            showHints=!showHints;
            markX=boardX+(curCol+1)*cellSize;
            markY=boardY+(curRow+1)*cellSize;
        }
        else if (introPhase==52)
        {
            showHints=!showHints;
            markX = (boardX-borderWidth+9)+cellSize;
            markY = 3+3+cellSize;
        }
        else showHints=false;

        if (showHints) drawSprite(g,6,markX,markY,20);
    }

    /**
     * Turns at most one held key into an action per call and releases that key, so a key held
     * across frames acts once per press. Returns true only for key -7, which the loops treat as a
     * pause request. Digit keys 2, 4, 6, 8 or the arrow codes set moveDirection to 1 up, 2 left, 5
     * right, 6 down; fire (digit 5, FIRE or -5) sets moveSign 1 for a quarter turn while playing,
     * or confirms the choice while choosing.
     */
    final boolean handleInput()
    {
        if (isKeyHeld(-6))
        {
            releaseKey(-6);
             // The left soft key starts the release phase (releaseMagnets) only while something is
             // attached. D and H are not part of this test.
             if ((hintA) | (hintB) | (hintC) | (hintE) | (hintF) | (hintG)) releasing=true;
        }
        else if (isKeyHeld(-7))
        {
            releaseKey(-7);
            return true;
        }

        else if (isKeyHeld(53) || isKeyHeld(keyAction) || isKeyHeld(-5))
        {
            releaseKey(53);
            releaseKey(keyAction);
            releaseKey(-5);
            if( (state==stateGame) ) moveSign = 1;
            else if (state==stateLevel) magnetChosen=true;
        }

        else if (isKeyHeld(50) || isKeyHeld(keyUp))
        {
            releaseKey(50);
            releaseKey(keyUp);
            moveDirection = 1;
        }
        else if (isKeyHeld(52) || isKeyHeld(keyLeft))
        {
            releaseKey(52);
            releaseKey(keyLeft);
            moveDirection = 2;
        }
        else if (isKeyHeld(54) || isKeyHeld(keyRight))
        {
            releaseKey(54);
            releaseKey(keyRight);
            moveDirection = 5;
        }
        else if (isKeyHeld(56) || isKeyHeld(keyDown))
        {
            releaseKey(56);
            releaseKey(keyDown);
            moveDirection = 6;
        }
        return false;
    }

    // Removes the selected magnet from the board and animates it leaving through the exit
    final void dropCell(int i)
    {
        // pauseOffset is set to the elapsed time in milliseconds, the same rebasing playLevel does
        // when it resumes.
        pauseOffset = elapsedSeconds * 1000;
        // The magnet at selRow, selCol is removed with i as its direction before the animation, so
        // its cells are already free when the animation ends.
        removeCell(selRow, selCol, i);
        fallDir = i;
        showFalling = true;
        fallY = boardY;
        // Moves the sprite up one pixel per 100 ms frame for two cell heights; with a 10-pixel
        // cell that is 20 frames, about 2 seconds, each painted before the next.
        while (fallY > boardY - 2 * cellSize)
        {
            flushRepaint();
            frameDelay(100);
            fallY--;
        }
        showFalling = false;
        // magnetOut becomes tryCursorStep's result and ends playLevel's loop; remainingMoves
        // counts down once per magnet taken out.
        magnetOut = true;
        remainingMoves--;
    }

    /**
     * Draws a pattern index from 0 to l - 1 for block (j, k), never the one used most so far (the
     * first on a tie), and counts the choice. Example: uses {2, 1, 0, 0} forbid 0, so a draw of 0
     * is repeated until it differs. The seed is the clock plus max(j, k) * 1000, so repeats inside
     * one millisecond return the same value and the loop runs until the clock moves on.
     */
    final int pickRandomPattern(int j, int k, int l)
    {
        int i1 = 0;
        int j1 = 0;
        for (i1 = 0; i1 < l; i1++)
        {
            if (patternUses[i1] > patternUses[j1])
                j1 = i1;
        }

        int k1;
        do
            k1 = randomInt(Math.max(j, k) * 1000, l);
        while (k1 == j1);
        patternUses[k1]++;
        return k1;
    }

    /**
     * Accepts a freshly generated board only if the piece can make at least one of the five test
     * moves in firstMoves, tried in order until one changes the piece's position or direction.
     * Each try saves a snapshot before moving, so isAtSnapshot is false exactly when the last try
     * moved. That move is then undone with restoreSnapshot, leaving the board as generated; redraw
     * false keeps the tries free of notices and penalties.
     */
    final boolean playFirstMoves()
    {
        int i = 0;
        saveSnapshot();
        while (i < firstMoves.length && isAtSnapshot())
        {
            moveDirection = firstMoves[i][0];
            moveSign = firstMoves[i][1];
            try
            {
                tryCursorStep(true,true,false);
            }
            catch(Exception e)
            {
                System.out.println("Problema nella first move!");
            }
            i++;
        }

        // Clears the test input so the first real frame does not replay the last tried move.
        moveDirection = noCode;
        moveSign = -1;

        if (isAtSnapshot())
        {
            return false;
        }
        restoreSnapshot();
        return true;
    }

    /**
     * Returns the smallest index whose stored score is below score, or game.scoreCount when none
     * is. Example: scores {90, 70, 50} with score 60 give 2, score 95 gives 0 and score 40 gives
     * 3.
     */
    final int findScorePosition(int score)
    {
        int i = game.scoreCount;
        for (int j = game.scoreCount - 1; j >= 0; j--)
        {
            if (game.scores[j] < score)
                i = j;
        }

        return i;
    }

    /**
     * Reads one cell of a 4 by 4 obstacle pattern under transform r: 0 as stored, 1 with rows
     * flipped, 2 with columns flipped, 3 with both. isLayoutBad first rejects transforms that
     * would form one of its corner arrangements, advancing r until one is accepted, and leaves the
     * accepted r recorded in layoutGrid. Example: r 1 at row 0, column 2 reads
     * layoutPatterns[pat][3][2].
     */
    final int patternCell(int row, int col, int pat, int r)
    {
        while(isLayoutBad(row,col,r))
            r = (r + 1) % 4;
        if(r == 1)
            return(layoutPatterns[pat][tileSize - 1 - row][col]);
        if(r == 2)
            return(layoutPatterns[pat][row][tileSize - 1 - col]);
        if(r == 3)
            return(layoutPatterns[pat][tileSize - 1 - row][tileSize - 1 - col]);
        else
            return(layoutPatterns[pat][row][col]);
    }

    /**
     * Column of the cell one step from col in board direction dir: 1 is left, 3 is right, and 0
     * and 2 keep the column.
     */
    final int stepColumn(int col, int dir)
    {
        if (dir == 1) return col - 1;
        if (dir == 3) return col + 1;
        return col;
    }

    /**
     * Row counterpart of stepColumn: 0 is up, 2 is down. Together they give a head's tail cell
     * from its direction.
     */
    final int stepRow(int row, int dir)
    {
        if (dir == 0) return row - 1;
        if (dir == 2) return row + 1;
        return row;
    }

    /**
     * Moves 2 (left) and 5 (right) shift the column.
     */
    final int stepColumnByMove(int col, int move)
    {
        if (move == 2) return col - 1;
        if (move == 5) return col + 1;
        return col;
    }

    /**
     * Moves 1 (up) and 6 (down) shift the row.
     */
    final int stepRowByMove(int row, int move)
    {
        if (move == 1) return row - 1;
        if (move == 6) return row + 1;
        return row;
    }


    //Opposite direction (used for moving block)
    final int oppositeDir(int i)
    {
        // Reverses a move code; anything else, a rotation's noCode included, gives noCode, which
        // moveCursorFrom reads as "turn back".
        if (i == 1) return 6;
        if (i == 6) return 1;
        if (i == 2) return 5;
        if (i == 5) return 2;
        return noCode;
    }


    /**
     * Inverse of stepColumn, from a tail back to its head. Example: a tail in direction 1 lies
     * left of its head, so the head is at col + 1.
     */
    final int stepColBack(int col, int dir)
    {
        if (dir == 1) return col + 1;
        if (dir == 3) return col - 1;
        return col;
    }

    /**
     * Inverse of stepRow for the same purpose. Example: a tail in direction 0 lies above its head,
     * so the head is at row + 1.
     */
    final int stepRowBack(int i, int j)
    {
        if (j == 0) return i + 1;
        if (j == 2) return i - 1;
        return i;
    }

    /**
     * Measures text exactly as drawText lays it out, without drawing: the sum of glyph widths plus
     * pixelWidth once per character and once more. Example: "AB" in type 0 with pixelWidth 1 is 7
     * + 6 + 3 = 16.
     */
    final int textWidth(String str, int pixelWidth, int type)
    {
        str = str.toUpperCase();
        int i = 0;
        int intSymbol[] = new int[str.length() + 1];
        intSymbol[0] = 0;
        for (int j = 1; j <= str.length(); j++)
        {
            char c = str.charAt(j - 1);
            if (c>='0' & c<='9')
                intSymbol[j] = intSymbol[j-1] + glyphWidths[type][c - '0' + 26];
            else if (c>='A' & c<='Z')
                intSymbol[j] = intSymbol[j-1] + glyphWidths[type][c - 'A'];
            else if (c=='!')
                intSymbol[j] = intSymbol[j-1] + glyphWidths[type][37];
            else if (c=='?')
                intSymbol[j] = intSymbol[j-1] + glyphWidths[type][36];
            else if (c=='.')
                intSymbol[j] = intSymbol[j-1] + glyphWidths[type][38];
            else
                intSymbol[j] = intSymbol[j-1] + 3;
        }

        i = intSymbol[intSymbol.length-1] + pixelWidth * intSymbol.length;
        return i;
    }

    /**
     * Probes a cell beside the tail end of the piece being moved and pushes a magnet whose tail is
     * there one step with move i1. Mode 0 means pushed, with row, col and dir giving that magnet's
     * new head; -1 means it could not move; 1 means a head is there, which pushNeighbours treats
     * as a pull; 2 means nothing magnetic. A null result marks a magnet about to leave through the
     * exit, kept in pendingMove and pendingDir for pushNeighbours to finish.
     */
    final MagnetState probeMagnet(int j, int k, int i1)
    {
        MagnetState astate = new MagnetState();
        if ((board[j][k] <= -10))
        {
            int l1;
            l1=-((board[j][k] + 10));
            int i2 = stepRowBack(j, l1);
            int j2 =  stepColBack(k, l1);
            // The exit case: pushing up (move 1) a magnet whose head is in the selected row and in
            // exitCol, and which lies across rows 0 and 1 either way round, sends it out through
            // the gap in the top wall.
            if (i1 == 1 & i2 == selRow & j2 == exitCol)
            {
                if (i2 == 0 & l1 == 2 || i2 == 1 & l1 == 0)
                {
                    pendingDir = l1;
                    pendingMove = true;
                    return null;
                }
            }
            // staysOnBoard is checked before isPairFree because isPairFree reads the shifted cells
            // without bounds checks.
            if (staysOnBoard(i2, j2, l1, i1))
            {
                if (isPairFree(i2, j2, l1, i1, false))
                {
                    // The magnet is lifted before being placed one step on, so its own old cells
                    // do not count as occupied.
                    int k2 = removeCell(i2, j2, l1);
                    placeMagnet( stepRowByMove(i2, i1),  stepColumnByMove(j2, i1), l1, k2);
                    // When the pushed magnet is the selection, the selection follows it.
                    if (i2 == selRow && j2 == selCol)
                    {
                        selRow =  stepRowByMove(i2, i1);
                        selCol =  stepColumnByMove(j2, i1);
                    }
                    astate.row =  stepRowByMove(i2, i1);
                    astate.col =  stepColumnByMove(j2, i1);
                    astate.dir = l1;
                    astate.move = i1;
                    astate.mode = 0;
                }
                else
                    astate.mode = -1;
            }
            else
                astate.mode = -1;
        }
        else if ((board[j][k] >= 10))
        {
            astate.mode = 1;
        }
        else
            astate.mode = 2;
        return astate;
    }

    /**
     * Mirror of probeMagnet for a cell beside the head end of the piece being moved: a head there
     * is pushed (mode 0 or -1), a tail gives mode 1 for a pull, and anything else gives mode 2.
     * The same exit case applies to a head in the selected row and exitCol pushed up.
     */
    final MagnetState probeCell(int j, int k, int i1)
    {
        MagnetState astate = new MagnetState();
        if ((board[j][k] >= 10))
        {
            // The direction is below 100 whatever the type, so heads that assignTypes has not
            // typed yet (board setup's test step) decode too.
            int dir = (board[j][k] - 10) % 100;
            if (i1 == 1 & (j == selRow && k == exitCol))
                if (j == 0 & dir == 2 || j == 1 & dir == 0)
                {
                    pendingDir = dir;
                    pendingMove = true;
                    return null;
                }
            if (staysOnBoard(j, k, dir, i1))
            {
                if (isPairFree(j, k, dir, i1, false))
                {
                    int removedType = removeCell(j, k, dir);
                    placeMagnet( stepRowByMove(j, i1),  stepColumnByMove(k, i1), dir, removedType);
                    if (j == selRow && k == selCol)
                    {
                        selRow =  stepRowByMove(j, i1);
                        selCol =  stepColumnByMove(k, i1);
                    }
                    astate.row =  stepRowByMove(j, i1);
                    astate.col =  stepColumnByMove(k, i1);
                    astate.dir = dir;
                    astate.move = i1;
                    astate.mode = 0;
                }
                else
                    astate.mode = -1;
            }
            else
                astate.mode = -1;
        }
        else if ((board[j][k] <= -10))
        {
            astate.mode = 1;
        }
        else
            astate.mode = 2;
        return astate;
    }

    /**
     * Tells whether the magnet with its head at (row, col) and direction dir sits in an attracting
     * spot next to the player's piece: its tail beside the piece's own cell, on the three sides
     * away from the piece's tail, or its head beside the piece's tail cell on that cell's three
     * free sides. pushNeighbours leaves such a magnet where it is instead of moving it back after
     * a blocked push.
     */
    final boolean isNearCursor(int row, int col, int dir)
    {
        int i1 = stepRow(row, dir);
        int j1 = stepColumn(col, dir);
        if (curDir == 0)
        {
            if (i1 == curRow && j1 == curCol + 1 ||
                    i1 == curRow && j1 == curCol - 1 ||
                    i1 == curRow + 1 && j1 == curCol)
                return true;
            else if (row == curRow - 1 && col == curCol + 1 ||
                    row == curRow - 1 && col == curCol - 1 ||
                    row == curRow - 2 && col == curCol)
                return true;
        }
        else if (curDir == 1)
        {
            if (i1 == curRow - 1 && j1 == curCol ||
                    i1 == curRow + 1 && j1 == curCol ||
                    i1 == curRow && j1 == curCol + 1)
                return true;
            else if (row == curRow - 1 && col == curCol - 1 ||
                    row == curRow + 1 && col == curCol - 1 ||
                    row == curRow && col == curCol - 2)
                return true;
        }
        // This is a plain if rather than else-if, but curDir holds one value, so at most one of
        // the four blocks can match.
        if (curDir == 2)
        {
            if (i1 == curRow && j1 == curCol + 1 ||
                    i1 == curRow && j1 == curCol - 1 ||
                    i1 == curRow - 1 && j1 == curCol)
                return true;
            else if (row == curRow + 1 && col == curCol + 1 ||
                    row == curRow + 1 && col == curCol - 1 ||
                    row == curRow + 2 && col == curCol)
                return true;
        }
        else if (curDir == 3)
        {
            if (i1 == curRow - 1 && j1 == curCol ||
                    i1 == curRow + 1 && j1 == curCol ||
                    i1 == curRow && j1 == curCol - 1)
                return true;
            else if (row == curRow - 1 && col == curCol + 1 ||
                    row == curRow + 1 && col == curCol + 1 ||
                    row == curRow && col == curCol + 2)
                return true;
        }
        return false;
    }

    /**
     * Writes pat into layoutGrid at (row, col) and checks four corner arrangements of the grid; if
     * one appears, the write is undone and true is returned, otherwise the new value is kept, so a
     * false result also records the accepted transform. Example: layoutGrid[0][0] = 0 with [0][1]
     * = 3 and [1][0] = 3 is refused.
     */
    final boolean isLayoutBad(int row, int col, int pat)
    {
        int tmp = layoutGrid[row][col];
        layoutGrid[row][col] = pat;
        if (layoutGrid[0][0] == 0 &&
                layoutGrid[0][1] == 3 &&
                layoutGrid[1][0] == 3)
        {
            layoutGrid[row][col] = tmp;
            return true;
        }
        if (layoutGrid[gridSize - 1][gridSize - 1] == 3 &&
                layoutGrid[gridSize - 2][gridSize - 1] == 0 &&
                layoutGrid[gridSize - 1][gridSize - 2] == 0)
        {
            layoutGrid[row][col] = tmp;
            return true;
        }
        if (layoutGrid[0][gridSize - 1] == 2 &&
                layoutGrid[0][gridSize - 2] == 1 &&
                layoutGrid[1][gridSize - 1] == 1)
        {
            layoutGrid[row][col] = tmp;
            return true;
        }
        if (layoutGrid[gridSize - 1][0] == 1 &&
                layoutGrid[gridSize - 2][0] == 2 &&
                layoutGrid[gridSize - 1][1] == 2)
        {
            layoutGrid[row][col] = tmp;
            return true;
        }
        return false;
    }

    /**
     * True when the other cell a magnet at (row, col) with direction dir would need is on the
     * board and empty; generateBoard uses it to find a direction for a new magnet. Any other dir
     * value gives false.
     */
    final boolean isFreeDir(int row, int col, int dir)
    {
        if (dir == 0 && row > 0)
        {
            if (board[row - 1][col] == 0)
                return true;
            else
                return false;
        }
        if (dir == 1 && col > 0)
        {
            if (board[row][col - 1] == 0)
                return true;
            else
                return false;
        }
        if (dir == 2 && row < boardRows - 1)
        {
            if (board[row + 1][col] == 0)
                return true;
            else
                return false;
        }
        if (dir == 3 && col < boardCols - 1)
        {
            if (board[row][col + 1] == 0)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    // Checks that a piece moved one step in the given direction stays inside the board
    final boolean staysOnBoard(int row, int col, int dir, int move)
    {
        // Example: moving left (2) at column 1 with the tail pointing left (1) would put the tail
        // in column -1, so it is refused. Codes other than 1, 2, 5 and 6, noCode and -noCode
        // included, always pass.
        if (move == 2)
        {
            if (col == 0)
                return false;
            if (col == 1 && dir == 1)
                return false;
        }
        else if (move == 5)
        {
            if (col == boardCols - 1)
                return false;
            if (col == boardCols - 2 && dir == 3)
                return false;
        }
        else if (move == 1)
        {
            if (row == 0)
                return false;
            if (row == 1 && dir == 0)
                return false;
        }
        else if (move == 6)
        {
            if (row == boardRows - 1)
                return false;
            if (row == boardRows - 2 && dir == 2)
                return false;
        }
        return true;
    }

    /**
     * Checks the two cells a piece would occupy after one move, its own cell and its tail cell
     * each shifted by the move. With lookForEmpties both must be empty; otherwise neither may be a
     * blocker (2), since magnets in the way are pushed or carried afterwards. The cells are read
     * without bounds checks, so callers test staysOnBoard first; a non-move code checks the
     * unshifted cells.
     */
    final boolean isPairFree(int row, int col, int dir, int movement, boolean lookForEmpties)
    {
        int sideRow1=row,
                sideCol1=col,
                sideRow2 = stepRow(row, dir),
                sideCol2 = stepColumn(col, dir);
        if (movement == 2)
        {
            sideCol1--;
            sideCol2--;
        }
        else if (movement == 1)
        {
            sideRow1--;
            sideRow2--;
        }
        if (movement == 5)
        {
            sideCol1++;
            sideCol2++;
        }
        else if (movement  == 6)
        {
            sideRow1++;
            sideRow2++;
        }
        if (lookForEmpties)
        {
            if (board[sideRow1][sideCol1] == 0 && board[sideRow2][sideCol2] == 0)
                return true;
            else return false;
        }
        else
        {
            if (board[sideRow1][sideCol1] != 2 && board[sideRow2][sideCol2] != 2 ) return true;
            else return false;
        }
    }

    /**
     * Checks that the tail stays on the board after a quarter turn: direction d becomes d + 1, so
     * up turns left, left turns down, down turns right and right turns up. Example: direction 0 at
     * column 0 would put the tail in column -1.
     */
    final boolean isEdgeOpen(int row, int col, int dir)
    {
        if (dir == 0 && col == 0)
            return false;
        if (dir == 1 && row == boardRows - 1)
            return false;
        if (dir == 2 && col == boardCols - 1)
            return false;
        if (dir == 3 && row == 0)
            return false;
        return true;
    }

    /**
     * Checks the single cell the tail moves into after a quarter turn, the cell isEdgeOpen has
     * just kept on the board; it indexes without bounds checks, so it must run only after
     * isEdgeOpen passes. Example: direction 0 turns to 1, so the cell left of the piece is tested.
     */
    final boolean isSideFree(int row, int col, int dir, boolean checkLarger)
    {
        // checkLarger: the side cell must be empty, otherwise it only must not be a blocker
        if (checkLarger)
        {
        if (dir == 0 && board[row][col - 1] != 0)
            return false;
        if (dir == 1 && board[row + 1][col] != 0)
            return false;
        if (dir == 2 && board[row][col + 1] != 0)
            return false;
        if (dir == 3 && board[row - 1][col] != 0)
            return false;
        }
        else
        {
        if (dir == 0 && board[row][col - 1] == 2)
            return false;
        if (dir == 1 && board[row + 1][col] == 2)
            return false;
        if (dir == 2 && board[row][col + 1] == 2)
            return false;
        if (dir == 3 && board[row - 1][col] == 2)
            return false;
        }
        return true;
    }

    /**
     * Lifts the whole magnet whose tail lies at offset (l, i1) from (j, k) and returns type * 100
     * + tail direction so replaceMagnet can rebuild it; pieceMoved[j1] records whether it was the
     * selection. Example: a type 2 magnet with direction 0 gives 200.
     */
    final int pushMagnet(int j, int k, int l, int i1, int j1)
    {
        int k1=-((board[j + l][k + i1] + 10));
        int l1 = stepRowBack(j + l, k1);
        int i2 = stepColBack(k + i1, k1);
        int j2 = removeCell(l1, i2, k1);
        pieceMoved[j1] = (l1 == selRow && i2 == selCol);
        return j2 * 100 + k1;
    }

    /**
     * Like pushMagnet for a head at the offset, read directly; (value - 10) % 100 yields the
     * direction for any type because directions are below 100.
     */
    final int pushMagnetSolid(int i, int j, int k, int l, int i1)
    {
        int j1 = (board[i + k][j + l] / 100);
        int k1 = (board[i + k][j + l] - 10) % 100;
        removeCell(i + k, j + l, k1);
        pieceMoved[i1] = (i + k == selRow && j + l == selCol);
        return j1 * 100 + k1;
    }

    /**
     * Empties a head and its partner cell in direction k and returns the head's type, value / 100;
     * a tail value would give 0 here, so callers always pass the head cell.
     */
    final int removeCell(int i, int j, int k)
    {
        int l = board[i][j] / 100;
        board[i][j] = 0;
        if (k == 0)
            board[i - 1][j] = 0;
        else if (k == 1)
            board[i][j - 1] = 0;
        else if (k == 2)
            board[i + 1][j] = 0;
        else if (k == 3)
            board[i][j + 1] = 0;
        return l;
    }

    /**
     * Counts heads of type j, values j * 100 + 10 to j * 100 + 99; tails are negative and never
     * counted. Example: type 2 counts values 210 to 299.
     */
    final int countType(int j)
    {
        int i1 = 0;
        for (int j1 = 0; j1 < boardRows; j1++)
        {
            for (int k1 = 0; k1 < boardCols; k1++)
                if (board[j1][k1] >= j * 100 + 10 && board[j1][k1] < (j + 1) * 100)
                    i1++;
        }

        return i1;
    }

    // Lets the attached magnets go while the cursor blinks
    final void releaseMagnets()
    {
        // The snapshot taken here still holds the attachment flags, so a release that is undone
        // brings the magnets back attached.
        saveSnapshot();
        // Eight toggles 200 ms apart make the piece blink for about 1.6 seconds; every frame still
        // reads keys and steps the piece with pull false, so it slides only into empty cells and
        // carries nothing.
        int i = 8;
        long l = 200L;
        long i1 = 0L;
        long j1;
        // Clearing every flag detaches all magnets; the push after the loop decides which ones
        // move away.
        cursorBlink = false;
        hintA = false;
        hintB = false;
        hintC = false;
        hintD = false;
        hintE = false;
        hintF = false;
        hintG = false;
        hintH = false;
        for (; i > 0; flushRepaint())
        {
            if (!isSoundPlaying(game.stageTracks[stage]))
                playSound(game.stageTracks[stage], 0, 0, 1);
            Thread.yield();
            handleInput();
            tickAnimation();
            tryCursorStep(false,false,true);
            moveDirection = noCode;
            moveSign = -1;
            if ((j1 = System.currentTimeMillis()) - i1 > l)
            {
                i1 = j1;
                cursorBlink = !cursorBlink;
                i--;
            }
            frameDelay(100);
            needsWait = true;
        }

        cursorBlink = true;
        // -noCode is a non-idle code that staysOnBoard and isPairFree accept without moving the
        // piece, so this step only runs pushNeighbours at the final position, pushing like ends
        // away and marking any unlike ends as attached again.
        moveDirection = -noCode;
        tryCursorStep(true,false,true);
        // If a like end still touches the piece, the push could not clear it, and the whole
        // release is undone to the snapshot taken at the start.
        if (!noNeighbours())
        {
            System.out.println("ce sto");
            restoreSnapshot();
        }
    }

    /**
     * Draws every cell that holds a head, a tail or a blocker; empty cells keep the background
     * drawBoard put in the buffer.
     */
    final void drawMagnets(Graphics g)
    {
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
                if (board[i][j] >= 10)
                    drawHead(g, i, j);
                else if (board[i][j] <= -10)
                    drawTail(g, i, j);
                else if (board[i][j] == 2)
                    drawBlock(g, i, j);
        }
    }

    /**
     * Paints the static scene into the back buffer: sprite 5 centred at the top (anchor 17, TOP |
     * HCENTER), the checkerboard in the stage colours, grey walls on the left, bottom and right,
     * and a top wall with a one-cell gap over exitCol marked by the game's up arrow. Magnets are
     * not drawn here; paint adds them each frame. playLevel and chooseMagnet rerun it after the
     * pause menu.
     */
    final void drawBoard()
    {
        clearScreen();
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        // Testo in alto
        drawSprite(bufferGraphics, 5, centerX,0, 17);

        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                // The board colours come from boardColors[stage], in two shades that
                // alternate like a checkerboard.
                if ((i + j) % 2 == 0)
                    bufferGraphics.setColor(boardColors[stage][0]);
                else
                    bufferGraphics.setColor(boardColors[stage][1]);
                bufferGraphics.fillRect(boardX + j * cellSize, boardY + i * cellSize, cellSize, cellSize);
            }
        }
        bufferGraphics.setColor(0xbdbdbd);

        // The five fills are the left wall, the bottom wall, the right wall, and the top wall in
        // two pieces either side of the exit. Example with exitCol 9: the left piece covers
        // columns 0 to 8 plus the corner, and the right piece starts at column 10.
        bufferGraphics.fillRect(boardX-borderWidth,boardY-1,borderWidth-1,boardRows*cellSize+borderWidth+1);
        bufferGraphics.fillRect(boardX-1,boardY+boardRows*cellSize+1,(boardRight+borderWidth)-boardX+1,borderWidth-1);
        bufferGraphics.fillRect(boardRight+1,boardY-borderWidth,borderWidth-1,boardRows*cellSize+1+borderWidth);
        bufferGraphics.fillRect(boardX-borderWidth,boardY-borderWidth,exitCol*cellSize+borderWidth,borderWidth-1);
        bufferGraphics.fillRect(boardX+(exitCol+1)*cellSize,boardY-borderWidth,(boardRight+borderWidth)-(boardX+(exitCol+1)*cellSize),borderWidth-1);
        int x = boardX + cellSize * exitCol + (cellSize >> 1);
        game.drawUpArrow(bufferGraphics, x - 5, boardY);
        flushRepaint();
    }

    // Places the blocker tiles block by block, avoiding the block that holds the exit
    final void placeObstacles()
    {
        // layoutGrid and patternUses are reset so transforms and counts from an earlier board do
        // not steer this one.
        for (int i = 0; i < gridSize; i++)
        {
            for (int j = 0; j < gridSize; j++)
            {
                layoutGrid[i][j] = 0;
            }
        }
        patternUses = new int[patternCount + 1];
        for (int i = 0; i < patternCount + 1; i++)
        {
            patternUses[i] = 0;
        }
        for (int i = 0; i < gridSize; i++)
        {
            for (int j = 0; j < gridSize; j++)
            {
                // The most used pattern so far is never drawn, which spreads patterns across
                // blocks. With patternCount 3 there are four choices, 0 to 3.
                int pattern = pickRandomPattern(i, j, patternCount + 1);
                // The transform comes from the pattern and block position rather than its own
                // draw; patternCell may still advance it.
                int rotation = (pattern + i + j) % 4;
                // Patterns 0 and 1 leave a block empty, and 2 and 3 copy layoutPatterns[1] and
                // [2]; the block holding the exit is forced to 0. Example: with exitRow 0, exitCol
                // 9 and tileSize 4, block (0, 2) stays empty.
                if (containsExit(i, j)) pattern = 0;
                if (pattern > 1)
                {
                    for (int k = 0; k < tileSize; k++)
                    {
                        for (int l = 0; l < tileSize; l++)
                        {
                            board[i * tileSize + k][j * tileSize + l] = patternCell(k, l, pattern - 1, rotation);
                        }
                    }
                }
            }
        }
    }

    // Builds a random board; the last piece placed becomes the cursor
    final boolean generateBoard()
    {
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                board[i][j] = 0;
            }
        }
        placeObstacles();
        // The exit cell is reserved with 3 while placing, so no magnet starts on it; every 3 is
        // cleared once placing ends.
        board[exitRow][exitCol] = 3;
        int attempts = 0;
        int placed = 0;
        int dir = 0;
        // Places remainingMoves magnets plus the player's piece, eleven pieces at level start with
        // placeCount 10. Every failed step counts toward maxAttempts, and reaching it returns
        // false so setupLevel tries a new board.
        while (placed <= remainingMoves)
        {
            int row = randomInt(placed * 1000, boardRows);
            int col = randomInt(placed * 1000, boardCols);
            int tried = 4;
            while (tried == 4)
            {
                tried = 0;
                // look for an empty cell
                while (board[row][col] != 0)
                {
                    // Hops right by a random stride, wrapping into later rows and back to the top;
                    // cells reserved with 3 around earlier magnets count as occupied, which keeps
                    // magnets apart.
                    col += randomBelow(boardCols);
                    if (col >= boardCols)
                    {
                        col = 0;
                        row += randomBelow(boardRows);
                        if (row >= boardRows) row = 0;
                    }
                    attempts++;
                    if (attempts == maxAttempts) return false;
                }
                // Starts from a random direction and tries the other three in turn until the
                // partner cell is free.
                dir = randomInt(placed * 1000, 4);
                while (tried < 4 && !isFreeDir(row, col, dir))
                {
                    dir = (dir + 1) % 4;
                    tried++;
                    attempts++;
                    if (attempts == maxAttempts) return false;
                }
                // No neighbour is free, and none can become free: reserving the cell makes the
                // next pass hop on to another one.
                if (tried == 4) board[row][col] = 3;
            }
            // The last piece becomes the player's piece: only curRow, curCol and curDir are set,
            // and its cells are not written into board.
            if (placed == remainingMoves)
            {
                curRow = row;
                curCol = col;
                curDir = dir;
            }
            else placeWithMargin(row, col, dir);
            placed++;
        }
        // Reserved cells become empty again, leaving the gaps around each magnet free for play.
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                if (board[i][j] == 3) board[i][j] = 0;
            }
        }
        hintA = false;
        hintB = false;
        hintC = false;
        hintD = false;
        hintE = false;
        hintF = false;
        hintG = false;
        hintH = false;
        // The board is kept only if the piece can move at all; see playFirstMoves.
        return playFirstMoves();
    }

    /**
     * Builds a new level: generates boards until one is accepted, resets the clock, move and
     * penalty counts, gives every head a random type and starts from type 1. remainingMoves is
     * reset first because generateBoard places that many magnets and dropCell counts it down.
     */
    final void setupLevel()
    {
        pauseOffset = 0L;
        remainingMoves = placeCount;
        while (!generateBoard())
        {
            System.out.println("Configurazione abortita");
        }
        System.out.println("Configurazione piazzata");
        elapsedSeconds = 0;
        moveCount = 0;
        penaltyCount = 0;
        assignTypes();
        currentType = 1;
        flushRepaint();
    }

    /**
     * Gives every head a random type from 1 to magnetTypes by adding type * 100. Before this, heads
     * hold 10 to 13.
     */
    final void assignTypes()
    {
        for (int i = 0; i < magnetTypes; i++)
        {
            typeOnBoard[i] = false;
            typeUsed[i] = false;
        }
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                if (board[i][j] >= 10)
                {
                    // Example: a head of 12 (direction 2) given type 3 becomes 312.
                    int type = randomInt((i + j) * 1000, magnetTypes) + 1;
                    board[i][j] += type * 100;
                    // typeOnBoard[t] here means type t + 1 occurs on the board. nextType only offers
                    // such types.
                    typeOnBoard[type - 1] = true;
                }
            }
        }
    }

    /**
     * Selects the first head of currentType scanning rows top to bottom and each row left to
     * right; with no such head the selection keeps its old value. It also clears magnetOut for the
     * coming round.
     */
    final void selectFirstOfType()
    {
        magnetOut = false;
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                if (board[i][j] >= currentType * 100 + 10 && board[i][j] < (currentType + 1) * 100)
                {
                    selRow = i;
                    selCol = j;
                    return;
                }
            }
        }
    }

    // True when no magnet touches the cursor piece
    final boolean noNeighbours()
    {
        // row and col are the piece's tail cell. For each direction the six tests look at the
        // three free sides of the piece's own cell for a head and the three free sides of the tail
        // cell for a tail, each guarded against the board edge; those like ends are what
        // pushNeighbours pushes, so true means none is left touching.
        int row = stepRow(curRow, curDir);
        int col = stepColumn(curCol, curDir);
        if (curDir == 0)
        {
            if (curRow < boardRows - 1 && board[curRow + 1][curCol] >= 10) return false;
            if (curCol > 0 && board[curRow][curCol - 1] >= 10) return false;
            if (col > 0 && board[row][col - 1] <= -10) return false;
            if (row > 0 && board[row - 1][col] <= -10) return false;
            if (col < boardCols - 1 && board[row][col + 1] <= -10) return false;
            if (curCol < boardCols - 1 && board[curRow][curCol + 1] >= 10) return false;
        }
        else if (curDir == 1)
        {
            if (curCol < boardCols - 1 && board[curRow][curCol + 1] >= 10) return false;
            if (curRow < boardRows - 1 && board[curRow + 1][curCol] >= 10) return false;
            if (row < boardRows - 1 && board[row + 1][col] <= -10) return false;
            if (col > 0 && board[row][col - 1] <= -10) return false;
            if (row > 0 && board[row - 1][col] <= -10) return false;
            if (curRow > 0 && board[curRow - 1][curCol] >= 10) return false;
        }
        else if (curDir == 2)
        {
            if (curRow > 0 && board[curRow - 1][curCol] >= 10) return false;
            if (curCol < boardCols - 1 && board[curRow][curCol + 1] >= 10) return false;
            if (col < boardCols - 1 && board[row][col + 1] <= -10) return false;
            if (row < boardRows - 1 && board[row + 1][col] <= -10) return false;
            if (col > 0 && board[row][col - 1] <= -10) return false;
            if (curCol > 0 && board[curRow][curCol - 1] >= 10) return false;
        }
        else if (curDir == 3)
        {
            if (curCol > 0 && board[curRow][curCol - 1] >= 10) return false;
            if (curRow > 0 && board[curRow - 1][curCol] >= 10) return false;
            if (row > 0 && board[row - 1][col] <= -10) return false;
            if (col < boardCols - 1 && board[row][col + 1] <= -10) return false;
            if (row < boardRows - 1 && board[row + 1][col] <= -10) return false;
            if (curRow < boardRows - 1 && board[curRow + 1][curCol] >= 10) return false;
        }
        return true;
    }

    /**
     * Records a press for handleInput and the wait loops: keyPressedFlag ends waitOrKey early, the
     * game action is marked, and codes up to 149 set keysDown or, for negative codes,
     * extraKeysDown by negation.
     */
    public final void keyPressed(int key)
    {
        keyPressedFlag = true;
        gameActionHeld[getGameAction(key)] = true;
        if (key > 149) return;
        if (key >= 0) keysDown[key] = true;
        else extraKeysDown[-key] = true;
    }

    /**
     * Clears what keyPressed set and stamps game.lastInputTime with game.currentTime; a key
     * already released by handleInput is simply cleared again.
     */
    public final void keyReleased(int key)
    {
        game.lastInputTime = game.currentTime;
        gameActionHeld[getGameAction(key)] = false;
        if (key > 149) return;
        if (key >= 0) keysDown[key] = false;
        else extraKeysDown[-key] = false;
    }

    /**
     * True when either cell of the piece is off the board or on a blocker (2); other magnets are
     * not checked, since they are carried or pushed after this test.
     */
    final boolean isOutOfBounds()
    {
        if (curRow < 0) return true;
        if (curRow >= boardRows) return true;
        if (curCol < 0) return true;
        if (curCol >= boardCols) return true;
        int row = stepRow(curRow, curDir);
        int col = stepColumn(curCol, curDir);
        if (row < 0) return true;
        if (row >= boardRows) return true;
        if (col < 0) return true;
        if (col >= boardCols) return true;
        if (board[curRow][curCol] == 2) return true;
        if (board[row][col] == 2) return true;
        return false;
    }

    /**
     * True when the piece's position and direction match the last snapshot; board and flags are
     * not compared. playFirstMoves uses it to tell whether a test move happened.
     */
    final boolean isAtSnapshot()
    {
        if (curRow != savedRow) return false;
        if (curCol != savedCol) return false;
        if (curDir != savedDir) return false;
        return true;
    }

    /**
     * True when the block at block row i, block column j, each tileSize cells square, holds the
     * exit cell. Example: exitRow 0, exitCol 9 and tileSize 4 fall in block (0, 2), which covers
     * columns 8 to 11.
     */
    final boolean containsExit(int i, int j)
    {
        if (exitRow < i * tileSize) return false;
        if (exitRow >= (i + 1) * tileSize) return false;
        if (exitCol < j * tileSize) return false;
        if (exitCol >= (j + 1) * tileSize) return false;
        return true;
    }

    // Pushes or pulls the magnets around the cursor piece; -1 when one of them is blocked
    final int pushNeighbours(int row, int col, int dir, int move, boolean attach)
    {
        // Works on the piece with its head at (row, col) and direction dir, moving with code move;
        // with attach true it is the player's piece, otherwise a magnet just pushed. It probes the
        // six cells around the piece, which pushes like ends one step along their outward move,
        // while attached magnets are not probed but taken as already moved, since moveAttached
        // carried them. Each magnet that moved then has its own neighbours pushed recursively.
        MagnetState back = null;
        MagnetState nearLeft = null;
        MagnetState farLeft = null;
        MagnetState front = null;
        MagnetState farRight = null;
        MagnetState nearRight = null;
        // Slots are relative to the piece: back is behind its head, nearLeft and nearRight beside
        // the head, farLeft and farRight beside the tail, front beyond the tail; each guard keeps
        // the probed cell on the board, and each probe pushes outward, for example the cell to the
        // left with move 2.
        if (dir == 0)
        {
            if (row > 1)
            {
                if (attach && hintE) front = attachedState(row - 2, col, 1, true);
                else front = probeMagnet(row - 2, col, 1);
            }
            if (col < boardCols - 1)
            {
                if (attach && hintF) farRight = attachedState(row - 1, col + 1, 5, true);
                else farRight = probeMagnet(row - 1, col + 1, 5);
                if (attach && hintG) nearRight = attachedState(row, col + 1, 5, false);
                else nearRight = probeCell(row, col + 1, 5);
            }
            if (col > 0)
            {
                if (attach && hintC) farLeft = attachedState(row - 1, col - 1, 2, true);
                else farLeft = probeMagnet(row - 1, col - 1, 2);
                if (attach && hintB) nearLeft = attachedState(row, col - 1, 2, false);
                else nearLeft = probeCell(row, col - 1, 2);
            }
            if (row < boardRows - 1)
            {
                if (attach && hintA) back = attachedState(row + 1, col, 6, false);
                else back = probeCell(row + 1, col, 6);
            }
        }
        else if (dir == 1)
        {
            if (row > 0)
            {
                if (attach && hintG) nearRight = attachedState(row - 1, col, 1, false);
                else nearRight = probeCell(row - 1, col, 1);
                if (attach && hintF) farRight = attachedState(row - 1, col - 1, 1, true);
                else farRight = probeMagnet(row - 1, col - 1, 1);
            }
            if (col < boardCols - 1)
            {
                if (attach && hintA) back = attachedState(row, col + 1, 5, false);
                else back = probeCell(row, col + 1, 5);
            }
            if (col > 1)
            {
                if (attach && hintE) front = attachedState(row, col - 2, 2, true);
                else front = probeMagnet(row, col - 2, 2);
            }
            if (row < boardRows - 1)
            {
                if (attach && hintB) nearLeft = attachedState(row + 1, col, 6, false);
                else nearLeft = probeCell(row + 1, col, 6);
                if (attach && hintC) farLeft = attachedState(row + 1, col - 1, 6, true);
                else farLeft = probeMagnet(row + 1, col - 1, 6);
            }
        }
        else if (dir == 2)
        {
            if (row > 0)
            {
                if (attach && hintA) back = attachedState(row - 1, col, 1, false);
                else back = probeCell(row - 1, col, 1);
            }
            if (col < boardCols - 1)
            {
                if (attach && hintB) nearLeft = attachedState(row, col + 1, 5, false);
                else nearLeft = probeCell(row, col + 1, 5);
                if (attach && hintC) farLeft = attachedState(row + 1, col + 1, 5, true);
                else farLeft = probeMagnet(row + 1, col + 1, 5);
            }
            if (col > 0)
            {
                if (attach && hintG) nearRight = attachedState(row, col - 1, 2, false);
                else nearRight = probeCell(row, col - 1, 2);
                if (attach && hintF) farRight = attachedState(row + 1, col - 1, 2, true);
                else farRight = probeMagnet(row + 1, col - 1, 2);
            }
            if (row < boardRows - 2)
            {
                if (attach && hintE) front = attachedState(row + 2, col, 6, true);
                else front = probeMagnet(row + 2, col, 6);
            }
        }
        else if (dir == 3)
        {
            if (row > 0)
            {
                if (attach && hintB) nearLeft = attachedState(row - 1, col, 1, false);
                else nearLeft = probeCell(row - 1, col, 1);
                if (attach && hintC) farLeft = attachedState(row - 1, col + 1, 1, true);
                else farLeft = probeMagnet(row - 1, col + 1, 1);
            }
            if (col < boardCols - 2)
            {
                if (attach && hintE) front = attachedState(row, col + 2, 5, true);
                else front = probeMagnet(row, col + 2, 5);
            }
            if (col > 0)
            {
                if (attach && hintA) back = attachedState(row, col - 1, 2, false);
                else back = probeCell(row, col - 1, 2);
            }
            if (row < boardRows - 1)
            {
                if (attach && hintG) nearRight = attachedState(row + 1, col, 6, false);
                else nearRight = probeCell(row + 1, col, 6);
                if (attach && hintF) farRight = attachedState(row + 1, col + 1, 6, true);
                else farRight = probeMagnet(row + 1, col + 1, 6);
            }
        }
        // Paints the probes' pushes before the chain continues.
        flushRepaint();
        // Probes skipped at an edge, or returning null for the exit case, are replaced by a fresh
        // MagnetState so the tests below can read them.
        if (back == null) back = new MagnetState();
        if (nearLeft == null) nearLeft = new MagnetState();
        if (farLeft == null) farLeft = new MagnetState();
        if (front == null) front = new MagnetState();
        if (farRight == null) farRight = new MagnetState();
        if (nearRight == null) nearRight = new MagnetState();
        // Mode 1 means an unlike end touches this piece: for the player's piece that attaches the
        // magnet, while for a pushed magnet it stops the whole move, charges the penalty and shows
        // the notice.
        if (back.mode == 1 || nearLeft.mode == 1 || farLeft.mode == 1 || front.mode == 1 || farRight.mode == 1 || nearRight.mode == 1)
        {
            if (!attach)
            {
                moveBlocked = true;
                // The notice and the time charge happen once per cursor step. tryCursorStep clears
                // warnedOnce before each push it draws.
                if (!warnedOnce)
                {
                    warnedOnce = true;
                    addPenaltyTime();
                    long start = System.currentTimeMillis();
                    showNotice = true;
                    flushRepaint();
                    waitMillis(2000);
                    showNotice = false;
                    clockStart += System.currentTimeMillis() - start;
                }
                pendingMove = false;
                pendingDir = -1;
                return -1;
            }
            // hintD and hintH record pulls beside the left of the tail and the right of the head;
            // the carried flag hintC is set from hintD only while hintB is clear, and hintG from
            // hintH only while hintF is clear.
            hintA |= back.mode == 1;
            hintB |= nearLeft.mode == 1;
            hintD |= farLeft.mode == 1;
            hintC |= hintD && !hintB;
            hintE |= front.mode == 1;
            hintF |= farRight.mode == 1;
            hintH |= nearRight.mode == 1;
            hintG |= hintH && !hintF;
        }
        // Recursion: each magnet that moved pushes its own like neighbours in the same direction,
        // and a -1 from any of them marks this push as blocked.
        if (back.mode == 0) back.mode = pushNeighbours(back.row, back.col, back.dir, back.move, false);
        if (nearLeft.mode == 0) nearLeft.mode = pushNeighbours(nearLeft.row, nearLeft.col, nearLeft.dir, nearLeft.move, false);
        if (farLeft.mode == 0) farLeft.mode = pushNeighbours(farLeft.row, farLeft.col, farLeft.dir, farLeft.move, false);
        if (front.mode == 0) front.mode = pushNeighbours(front.row, front.col, front.dir, front.move, false);
        if (farRight.mode == 0) farRight.mode = pushNeighbours(farRight.row, farRight.col, farRight.dir, farRight.move, false);
        if (nearRight.mode == 0) nearRight.mode = pushNeighbours(nearRight.row, nearRight.col, nearRight.dir, nearRight.move, false);
        int result = 0;
        // On a block, a pushed magnet steps back by oppositeDir unless it now sits in an
        // attracting spot by the player's piece; for the player's piece itself, the piece steps or
        // turns back and carries its magnets back with it.
        if (back.mode == -1 || nearLeft.mode == -1 || farLeft.mode == -1 || front.mode == -1 || farRight.mode == -1 || nearRight.mode == -1)
        {
            result = -1;
            if (move == noCode && !attach)
                System.out.println("ACHTUNG: direzione non specificata per magnete generico!");
            int opposite = oppositeDir(move);
            if (attach)
            {
                // opposite is noCode for a rotation, and moveCursorFrom then rotates back instead
                // of stepping. The release's -noCode push did not move the piece: nothing to undo.
                if (move != -noCode) moveCursorFrom(row, col, opposite);
                // If the attachment flags differ from the snapshot, the step is marked blocked so
                // tryCursorStep rolls back to it.
                if (hintA != savedHintA || hintB != savedHintB || hintC != savedHintC || hintE != savedHintE || hintF != savedHintF || hintG != savedHintG)
                    moveBlocked = true;
            }
            else if (!isNearCursor(row, col, dir))
            {
                int type = removeCell(row, col, dir);
                placeMagnet(stepRowByMove(row, opposite), stepColumnByMove(col, opposite), dir, type);
                if (selRow == row && selCol == col)
                {
                    selRow = stepRowByMove(row, opposite);
                    selCol = stepColumnByMove(col, opposite);
                }
            }
        }
        // An exit push found by a probe is carried out only when nothing in this push was blocked;
        // the pending fields are cleared either way so they cannot leak into the next push.
        if (result == 0 && pendingMove) dropCell(pendingDir);
        pendingMove = false;
        pendingDir = -1;
        return result;
    }

    /**
     * Writes a magnet of the given type with its head at (row, col) and tail in direction dir,
     * returning true only if both cells were on the board and empty beforehand. Cells are written
     * even when occupied, and when the tail would leave the board the head stays written;
     * tryCursorStep rolls back to its snapshot when moveAttached reports such a false. Example:
     * row 4, col 7, dir 3, type 2 writes 213 at (4, 7) and -13 at (4, 8).
     */
    final boolean placeMagnet(int row, int col, int dir, int type)
    {
        if (row >= 0 && row < boardRows && col >= 0 && col < boardCols)
        {
            boolean free = board[row][col] == 0;
            board[row][col] = 10 + dir + type * 100;
            if (dir == 0)
            {
                if (row == 0) return false;
                free &= board[row - 1][col] == 0;
                board[row - 1][col] = -10 - dir;
            }
            else if (dir == 1)
            {
                if (col == 0) return false;
                free &= board[row][col - 1] == 0;
                board[row][col - 1] = -10 - dir;
            }
            else if (dir == 2)
            {
                if (row == boardRows - 1) return false;
                free &= board[row + 1][col] == 0;
                board[row + 1][col] = -10 - dir;
            }
            else if (dir == 3)
            {
                if (col == boardCols - 1) return false;
                free &= board[row][col + 1] == 0;
                board[row][col + 1] = -10 - dir;
            }
            return free;
        }
        return false;
    }

    // Places a magnet and reserves (3) the free cells around it
    final void placeWithMargin(int i, int j, int dir)
    {
        // Example: direction 0 at (5, 5) writes head 10 at (5, 5) and tail -10 at (4, 5), then
        // reserves any empty cells among (3, 5), (6, 5), (5, 4), (4, 4), (5, 6) and (4, 6). Heads
        // are untyped here, 10 to 13, until assignTypes adds the type; the tail cell is written
        // without a bounds check because isFreeDir has already checked it.
        board[i][j] = 10 + dir;
        if (dir == 0)
        {
            board[i - 1][j] = -10 - dir;
            if (i > 1 && board[i - 2][j] == 0) board[i - 2][j] = 3;
            if (i < boardRows - 1 && board[i + 1][j] == 0) board[i + 1][j] = 3;
            if (j > 0)
            {
                if (board[i][j - 1] == 0) board[i][j - 1] = 3;
                if (board[i - 1][j - 1] == 0) board[i - 1][j - 1] = 3;
            }
            if (j < boardCols - 1)
            {
                if (board[i][j + 1] == 0) board[i][j + 1] = 3;
                if (board[i - 1][j + 1] == 0) board[i - 1][j + 1] = 3;
            }
            return;
        }
        if (dir == 1)
        {
            board[i][j - 1] = -10 - dir;
            if (j > 1 && board[i][j - 2] == 0) board[i][j - 2] = 3;
            if (j < boardCols - 1 && board[i][j + 1] == 0) board[i][j + 1] = 3;
            if (i > 0)
            {
                if (board[i - 1][j] == 0) board[i - 1][j] = 3;
                if (board[i - 1][j - 1] == 0) board[i - 1][j - 1] = 3;
            }
            if (i < boardRows - 1)
            {
                if (board[i + 1][j] == 0) board[i + 1][j] = 3;
                if (board[i + 1][j - 1] == 0) board[i + 1][j - 1] = 3;
            }
            return;
        }
        if (dir == 2)
        {
            board[i + 1][j] = -10 - dir;
            if (i > 0 && board[i - 1][j] == 0) board[i - 1][j] = 3;
            if (i < boardRows - 2 && board[i + 2][j] == 0) board[i + 2][j] = 3;
            if (j > 0)
            {
                if (board[i][j - 1] == 0) board[i][j - 1] = 3;
                if (board[i + 1][j - 1] == 0) board[i + 1][j - 1] = 3;
            }
            if (j < boardCols - 1)
            {
                if (board[i][j + 1] == 0) board[i][j + 1] = 3;
                if (board[i + 1][j + 1] == 0) board[i + 1][j + 1] = 3;
            }
            return;
        }
        if (dir == 3)
        {
            board[i][j + 1] = -10 - dir;
            if (j > 0 && board[i][j - 1] == 0) board[i][j - 1] = 3;
            if (j < boardCols - 2 && board[i][j + 2] == 0) board[i][j + 2] = 3;
            if (i > 0)
            {
                if (board[i - 1][j] == 0) board[i - 1][j] = 3;
                if (board[i - 1][j + 1] == 0) board[i - 1][j + 1] = 3;
            }
            if (i < boardRows - 1)
            {
                if (board[i + 1][j] == 0) board[i + 1][j] = 3;
                if (board[i + 1][j + 1] == 0) board[i + 1][j + 1] = 3;
            }
        }
    }

    /**
     * Single-line version of drawDialog: a grey box sized to the text, one glyph row plus margins,
     * centred on the canvas, for the short notices paint shows.
     */
    final void drawMessage(Graphics g, String text, int color)
    {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int wid = textWidth(text, 1, 0) / 2 + 3;
        int halfHeight = spriteHeight(1) >> 1;
        int hei = halfHeight + 4;
        g.setColor(0xcecece);
        g.fillRect(centerX - wid - 1, centerY - hei - 1, 2 * wid, 2 * hei);
        g.setColor(0x5a5a5a);
        g.drawRect(centerX - wid, centerY - hei, 2 * (wid - 1), 2 * (hei - 1));
        drawText(g, centerX, centerY - halfHeight - 1, text, 0, 1, 0);
    }

    /**
     * Draws one frame on the real screen: the back buffer first, translated to the centred offset,
     * then everything that changes. Pause, scroll, score and result states hand the frame to the
     * game object; the warning state adds the bar and a dialog; any other state outside game,
     * level and intro shows just the buffer.
     */
    protected final void paint(Graphics g)
    {
        g.translate(offsetX, offsetY);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        if (state == statePause)
        {
            game.drawMenuItems(g);
            return;
        }
        if (state == stateScroll)
        {
            game.drawScrollingText(g);
            return;
        }
        if (state == stateScores)
        {
            game.drawScores(g);
            return;
        }
        if (state == stateResult)
        {
            game.drawResultText(g);
            return;
        }
        if (state != stateGame && state != stateLevel && state != stateIntro)
        {
            if (state == stateWarning)
            {
                drawHud(g, false, false);
                drawDialog(g, messages[6], messages[7]);
            }
            return;
        }
        // Layer order: magnets over the board, selection rings, the blinking piece, the leaving
        // magnet, arrows, then the bar and at most one notice on top.
        drawMagnets(g);
        drawTargetMarks(g);
        if (cursorBlink) drawPiece(g);
        if (showFalling) drawLeavingMagnet(g);
        drawMoveArrows(g);
        drawHud(g, true, state == stateIntro);
        if (state == stateIntro)
        {
            drawCursorMark(g);
            // The tutorial's dialog shows messages[introPhase] and the entry after it, so each
            // phase uses two consecutive messages; otherwise only the first raised notice flag in
            // the chain below is drawn.
            drawDialog(g, messages[introPhase], messages[introPhase + 1]);
        }
        else if (showNotice) drawMessage(g, messages[3], 0xff0000);
        else if (showChoose) drawMessage(g, messages[4], 0xffee36);
        else if (showSuccess) drawMessage(g, messages[5], 0x00ff00);
        else if (showCannotTurn) drawMessage(g, messages[8], 0xff0000);
        else if (showTimeOver) drawMessage(g, messages[25], 0xff0000);
        else if (showSaved) drawMessage(g, messages[38], 0x00ff00);
    }

    // Lets the player pick which magnet of the current type to take out; true when the game was quit
    final boolean chooseMagnet()
    {
        // nextType runs first so that a type whose magnets are all gone is replaced by the next
        // unused type on the board.
        nextType();
        state = stateLevel;
        magnetChosen = false;
        boolean quit = false;
        selectFirstOfType();
        typeCount = countType(currentType);
        levelStartTime = System.currentTimeMillis();
        // With only one magnet of the type there is nothing to choose, and it is taken straight
        // away.
        if (typeCount > 1)
        {
            showChoose = true;
            flushRepaint();
            waitMillis(2000);
            showChoose = false;
            // Runs until fire in stateLevel sets magnetChosen, or the pause menu quits.
            while (!magnetChosen && !quit)
            {
                if (!isSoundPlaying(game.stageTracks[stage]))
                    playSound(game.stageTracks[stage], 0, 0, 1);
                Thread.yield();
                tickAnimation();
                if (pauseRequested || handleInput())
                {
                    state = statePause;
                    if (!(quit = game.runPauseMenu()))
                    {
                        drawBoard();
                        state = stateLevel;
                        if (showSaved)
                        {
                            flushRepaint();
                            waitMillis(2000);
                            showSaved = false;
                        }
                        // levelStartTime restarts after the menu, so the key hint shows again for
                        // 5 seconds.
                        levelStartTime = System.currentTimeMillis();
                    }
                    pauseRequested = false;
                }
                // selectNext reads the moveDirection handleInput just set and does nothing when it
                // is idle; moveDirection is then reset so each press moves the selection once.
                selectNext();
                moveDirection = noCode;
                moveSign = -1;
                if (!quit) flushRepaint();
                frameDelay(100);
            }
        }
        if (!quit)
        {
            // selType picks the sprite used by drawLeavingMagnet when this magnet leaves the board.
            selType = board[selRow][selCol] / 100;
            showSuccess = true;
            flushRepaint();
            waitMillis(2000);
            showSuccess = false;
        }
        return quit;
    }

    // Main play loop of a level; true when the game was quit
    final boolean playLevel(boolean resume)
    {
        state = stateGame;
        boolean finished = false;
        boolean levelDone = false;
        boolean quit = false;
        timeUp = false;
        // On resume, pauseOffset holds the time already used so the per-second test continues from
        // it with a fresh clockStart.
        if (resume) pauseOffset = 1000 * elapsedSeconds;
        clockStart = System.currentTimeMillis();
        messageStart = clockStart;
        // One pass per frame: music, input and the pause menu, a pending release, one step of the
        // piece, the clock and a paint; the loop ends when the game is quit, the magnet has left
        // or time runs out.
        for (; !finished; finished = quit | levelDone | timeUp)
        {
            if (!isSoundPlaying(game.stageTracks[stage]))
                playSound(game.stageTracks[stage], 0, 0, 1);
            Thread.yield();
            tickAnimation();
            if (pauseRequested || handleInput())
            {
                // Time spent in the pause menu is added to clockStart afterwards, so it does not
                // count against the level.
                long pauseStart = System.currentTimeMillis();
                state = statePause;
                if (!(quit = game.runPauseMenu()))
                {
                    drawBoard();
                    state = stateGame;
                    if (showSaved)
                    {
                        flushRepaint();
                        waitMillis(2000);
                        showSaved = false;
                    }
                    messageStart = System.currentTimeMillis();
                    clockStart += messageStart - pauseStart;
                }
                pauseRequested = false;
            }
            if (!quit)
            {
                // A release requested by key -6 runs to completion inside this frame before the
                // normal step.
                if (releasing)
                {
                    releaseMagnets();
                    releasing = false;
                }
                levelDone = tryCursorStep(true, true, true);
                moveDirection = noCode;
                moveSign = -1;
                // Counts at most one second per frame. Example: with pauseOffset 0 and
                // elapsedSeconds 5, the sixth second is counted once more than 5000 ms have passed
                // since clockStart.
                if (System.currentTimeMillis() - clockStart > elapsedSeconds * 1000 - pauseOffset)
                    elapsedSeconds++;
                timeUp = elapsedSeconds >= timeLimit;
                flushRepaint();
            }
            frameDelay(150);
        }
        if (timeUp)
        {
            showTimeOver = true;
            flushRepaint();
            waitMillis(2000);
            showTimeOver = false;
            state = statePause;
            game.showTimeUp();
        }
        // A normal finish pauses one second before returning; a quit returns at once.
        if (!quit) waitMillis(1000);
        return quit;
    }

    /**
     * Plays the scripted demonstration on a fixed board: introPhase starts at 42 and rises by 2
     * every 4 seconds, each phase showing its two dialog lines, until it passes 70; key -7 jumps
     * to phase 70. Phase 50 walks the selection right every 500 ms, phase 52 moves it to (2, 5),
     * and phases 54 to 68 except 64 replay introMoves every 500 ms up to that phase's limit.
     */
    final void playTutorial()
    {
        introPhase = 42;
        introStep = 0;
        setupTutorialBoard();
        drawBoard();
        state = stateIntro;
        flushRepaint();
        long phaseDelay = 4000L;
        long stepDelay = 500L;
        resetTimer();
        long phaseStart = System.currentTimeMillis();
        long stepStart = System.currentTimeMillis();
        selRow = 0;
        selCol = 0;
        boolean jumpSelection = false;
        long blinkDelay = 200L;
        long lastBlink = 0L;
        hintA = false;
        hintB = false;
        hintC = false;
        hintD = false;
        hintE = false;
        hintF = false;
        hintG = false;
        hintH = false;
        while (introPhase <= 70)
        {
            if (!isSoundPlaying(game.stageTracks[stage]))
                playSound(game.stageTracks[stage], 0, 0, 1);
            Thread.yield();
            long now = System.currentTimeMillis();
            if (now - phaseStart > phaseDelay)
            {
                introPhase += 2;
                if (introPhase == 52) jumpSelection = true;
                phaseStart = now;
            }
            if (isKeyHeld(-7))
            {
                releaseKey(-7);
                introPhase = 70;
            }
            if (introPhase == 50)
            {
                // The first pass through phase 50 starts the walk from (1, 12).
                if (selRow == 0 && selCol == 0)
                {
                    selRow = 1;
                    selCol = 12;
                }
                if (now - stepStart > stepDelay)
                {
                    moveDirection = 5;
                    selectNext();
                    moveDirection = noCode;
                    stepStart = now;
                }
            }
            if (introPhase > 70) break;
            // introLimit1 to introLimit7 are cumulative end indexes into introMoves: phase 54
            // plays moves 0 to 3, 56 plays 4 to 8, and so on up to 68, which plays 25 to 28.
            if (now - stepStart > stepDelay && (introPhase == 54 && introStep < introLimit1 || introPhase == 56 && introStep < introLimit2
                    || introPhase == 58 && introStep < introLimit3 || introPhase == 60 && introStep < introLimit4
                    || introPhase == 62 && introStep < introLimit5 || introPhase == 66 && introStep < introLimit6
                    || introPhase == 68 && introStep < introLimit7))
            {
                tutorialStep();
                stepStart = now;
                introStep++;
            }
            if (releasing)
            {
                // A scripted release blinks the piece every 200 ms until its moves are done: past
                // move 16 in phase 60 and past move 27 in phase 68, following the release entries
                // 13 and 25.
                if (introStep > 16 && introPhase == 60 || introStep > 27 && introPhase == 68)
                {
                    releasing = false;
                    cursorBlink = true;
                }
                else if (now - lastBlink > blinkDelay)
                {
                    lastBlink = now;
                    cursorBlink = !cursorBlink;
                }
            }
            if (jumpSelection)
            {
                selRow = 2;
                selCol = 5;
                jumpSelection = false;
            }
            tickAnimation();
            flushRepaint();
            frameDelay(150);
        }
        // Leaves the piece steady and the release off so whatever runs next does not inherit them.
        releasing = false;
        cursorBlink = true;
    }

    /**
     * Replays introMoves[introStep] as move code, moveSign and a release flag. A release entry
     * clears every attachment and sets releasing, and while releasing stays set each step moves
     * the piece without carrying or saving, the release entry's own step included.
     */
    final void tutorialStep()
    {
        moveDirection = introMoves[introStep][0];
        moveSign = introMoves[introStep][1];
        if (introMoves[introStep][2] > 0)
        {
            releasing = true;
            hintA = false;
            hintB = false;
            hintC = false;
            hintD = false;
            hintE = false;
            hintF = false;
            hintG = false;
            hintH = false;
        }
        tryCursorStep(!releasing, !releasing, true);
        moveDirection = noCode;
        moveSign = -1;
    }

    // Multi-tap text entry; true when the entry is confirmed
    final boolean typeKey(int key)
    {
        if (key == -7)
        {
            // Key -7 deletes the last character and forgets the multi-tap timer, so the next press
            // starts a new character.
            int length = typedText.length();
            if (length > 0)
            {
                typedText = typedText.substring(0, length - 1);
                game.inputTicks--;
                lastKeyTime = -1L;
            }
        }
        else
        {
            // -6 confirms the entry; the caller stops reading keys when true comes back.
            if (key == -6) return true;
            int i = 0;
            boolean found = false;
            for (; i < keyCodes.length && !found; i++)
            {
                if (keyCodes[i] == key) found = true;
            }
            if (!found)
            {
                System.out.println("tasto sconosciuto");
                return false;
            }
            // The loop increments i once more after the match, so it is stepped back to the
            // matching index.
            i--;
            keyIndex = i;
            // Example in letter mode: '2' pressed twice within keyWindow (500 ms) types "a" and
            // then replaces it with "b"; a fourth press gives "2" and a fifth wraps to "a". A
            // longer pause, or a different key, starts a new character.
            if (inputMode == 0)
            {
                boolean newChar = false;
                if (System.currentTimeMillis() - lastKeyTime > keyWindow) lastKeyTime = -1L;
                if (lastKeyTime != -1L && keyIndex == prevKeyIndex)
                {
                    int length = keyLetters[keyIndex].length;
                    charCycle = (charCycle + 1) % length;
                }
                else
                {
                    charCycle = 0;
                    newChar = true;
                }
                if (newChar)
                {
                    // A new letter is refused once game.inputTicks reaches game.nameLength.
                    // Cycling the last letter is still allowed.
                    if (game.inputTicks == game.nameLength) return false;
                    typedText = typedText + keyLetters[keyIndex][charCycle];
                    game.inputTicks++;
                }
                else
                {
                    int length = typedText.length();
                    typedText = typedText.substring(0, length - 1) + keyLetters[keyIndex][charCycle];
                }
                lastKeyTime = System.currentTimeMillis();
            }
            else
            {
                // In digit mode each press appends its key's digit, with no cycling.
                typedText = typedText + keyDigits[keyIndex];
            }
        }
        prevKeyIndex = keyIndex;
        return false;
    }

    /**
     * Moves the player's piece back after a blocked push: a rotation, dir noCode, is turned back,
     * otherwise the piece is placed one step from (row, col) by move dir. The magnets attached at
     * the old position are then carried to the new one.
     */
    final void moveCursorFrom(int row, int col, int dir)
    {
        int oldRow = curRow;
        int oldCol = curCol;
        int oldDir = curDir;
        if (dir == noCode)
        {
            rotateBack();
        }
        else
        {
            curRow = stepRowByMove(row, dir);
            curCol = stepColumnByMove(col, dir);
        }
        moveAttached(oldRow, oldCol, oldDir);
    }

    /**
     * Puts back everything saveSnapshot stored: piece, attachment flags, selection and a
     * cell-by-cell copy of the board. Counters, timers and pending exit state are not restored.
     */
    final void restoreSnapshot()
    {
        curRow = savedRow;
        curCol = savedCol;
        curDir = savedDir;
        hintA = savedHintA;
        hintB = savedHintB;
        hintC = savedHintC;
        hintD = savedHintD;
        hintE = savedHintE;
        hintF = savedHintF;
        hintG = savedHintG;
        hintH = savedHintH;
        selRow = savedSelRow;
        selCol = savedSelCol;
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                board[i][j] = boardSnapshot[i][j];
            }
        }
    }

    /**
     * Quarter turn: directions run up 0, left 1, down 2, right 3, so adding 1 turns the tail
     * counter-clockwise on screen.
     */
    final void rotateCursor()
    {
        curDir = (curDir + 1) % 4;
    }

    /**
     * Copies the piece, attachment flags, selection and board into the saved fields; tryCursorStep
     * calls it before each saved step, releaseMagnets before a release and playFirstMoves before
     * its tests.
     */
    final void saveSnapshot()
    {
        savedRow = curRow;
        savedCol = curCol;
        savedDir = curDir;
        savedHintA = hintA;
        savedHintB = hintB;
        savedHintC = hintC;
        savedHintD = hintD;
        savedHintE = hintE;
        savedHintF = hintF;
        savedHintG = hintG;
        savedHintH = hintH;
        savedSelRow = selRow;
        savedSelCol = selCol;
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                boardSnapshot[i][j] = board[i][j];
            }
        }
    }

    /**
     * Describes an attached magnet without moving it, because moveAttached has already carried it;
     * mode 0 makes pushNeighbours push that magnet's own like neighbours. head says whether (row,
     * col) holds the magnet's head or its tail.
     */
    final MagnetState attachedState(int row, int col, int move, boolean head)
    {
        MagnetState astate = new MagnetState();
        // The move code, then the head row, head column and direction, as probeMagnet and
        // probeCell fill them in.
        astate.move = move;
        astate.mode = 0;
        if (head)
        {
            int type = board[row][col] / 100;
            astate.dir = (board[row][col] - 10) % (type * 100);
            astate.row = row;
            astate.col = col;
        }
        else
        {
            astate.dir = -(board[row][col] + 10);
            astate.row = stepRowBack(row, astate.dir);
            astate.col = stepColBack(col, astate.dir);
        }
        return astate;
    }

    /**
     * Fetches a font by face, style and size and installs it on the back buffer; paint installs
     * the same font on the screen Graphics.
     */
    final void setFont(int face, int style, int size)
    {
        font = Font.getFont(face, style, size);
        bufferGraphics.setFont(font);
    }

    /**
     * Builds the fixed tutorial board: three obstacle blocks, eleven magnets placed with their
     * types, and the piece at (2, 2) with its tail pointing down. currentType 2 and selType 2 fix
     * the type the script works with.
     */
    final void setupTutorialBoard()
    {
        for (int i = 0; i < boardRows; i++)
        {
            for (int j = 0; j < boardCols; j++)
            {
                board[i][j] = 0;
            }
        }
        for (int i = 0; i < tileSize; i++)
        {
            for (int j = 0; j < tileSize; j++)
            {
                // patternCell is asked for transform 0, but isLayoutBad can still advance it
                // depending on what layoutGrid holds from earlier boards.
                board[0 * tileSize + i][3 * tileSize + j] = patternCell(i, j, 2, 0);
                board[3 * tileSize + i][2 * tileSize + j] = patternCell(i, j, 1, 0);
                board[2 * tileSize + i][1 * tileSize + j] = patternCell(i, j, 2, 0);
            }
        }
        placeMagnet(1, 0, 2, 1);
        placeMagnet(2, 5, 0, 2);
        placeMagnet(0, 12, 3, 2);
        placeMagnet(1, 11, 2, 4);
        placeMagnet(11, 9, 1, 2);
        placeMagnet(8, 15, 2, 3);
        placeMagnet(13, 13, 0, 4);
        placeMagnet(13, 5, 3, 3);
        placeMagnet(13, 2, 2, 5);
        placeMagnet(10, 1, 1, 5);
        placeMagnet(7, 0, 2, 4);
        curRow = 2;
        curCol = 2;
        curDir = 2;
        currentType = 2;
        typeCount = countType(currentType);
        selType = 2;
    }

    /**
     * Nothing to do when the canvas is shown; frames are drawn by the loops through flushRepaint.
     */
    protected final void showNotify()
    {
    }

    /**
     * Shows the cannot-turn notice for up to 2 seconds or until a key is pressed, drops any keys
     * pressed meanwhile, and moves clockStart forward by the time shown so the notice uses no
     * level time.
     */
    final void rotationBlocked()
    {
        long start = System.currentTimeMillis();
        showCannotTurn = true;
        flushRepaint();
        waitOrKey(2000, true);
        showCannotTurn = false;
        clearKeys();
        clockStart += System.currentTimeMillis() - start;
    }

    /**
     * Busy-waits until millis have passed or keyPressed has set keyPressedFlag, which is cleared
     * on entry so only presses made during the wait count.
     */
    final void waitOrKey(int millis, boolean anyKey)
    {
        boolean pressed = false;
        keyPressedFlag = false;
        long start = System.currentTimeMillis();
        for (; System.currentTimeMillis() - start <= millis && !pressed; pressed = keyPressedFlag);
    }

    /**
     * Used for the 2-second notices; like waitOrKey it ends early on any key press.
     */
    final void waitMillis(int millis)
    {
        waitOrKey(millis, false);
    }

    /**
     * Inverse of rotateCursor: adding 3 modulo 4 is one quarter turn clockwise and keeps the
     * result non-negative.
     */
    final void rotateBack()
    {
        curDir = (curDir + 3) % 4;
    }

    // Moves the magnets stuck to the cursor along with it
    final boolean moveAttached(int row, int col, int dir)
    {
        // pieceMoved is reset so only magnets lifted in this call can move the selection.
        pieceMoved[0] = false;
        pieceMoved[1] = false;
        pieceMoved[2] = false;
        pieceMoved[3] = false;
        pieceMoved[4] = false;
        pieceMoved[5] = false;
        boolean moved = true;
        // turn is the number of quarter turns the piece made, plus 4 so (dir + turn) % 4 stays
        // non-negative. Example: from direction 3 to 0 gives turn 1; a pure slide gives 4, which
        // leaves directions unchanged.
        int turn = curDir - dir + 4;
        int backPiece = 0;
        int nearLeftPiece = 0;
        int leftPiece = 0;
        int frontPiece = 0;
        int rightPiece = 0;
        int nearRightPiece = 0;
        // All attached magnets are lifted first, at offsets for the old direction, so none blocks
        // another's new place. Slots 0, 1 and 5 hold tails next to the piece's own cell, lifted
        // through their heads by pushMagnet; slots 2, 3 and 4 hold heads next to the tail cell,
        // read directly by pushMagnetSolid.
        if (hintA) backPiece = pushMagnet(row, col, directions[0][dir][0], directions[0][dir][1], 0);
        if (hintB) nearLeftPiece = pushMagnet(row, col, directions[1][dir][0], directions[1][dir][1], 1);
        if (hintC) leftPiece = pushMagnetSolid(row, col, directions[2][dir][0], directions[2][dir][1], 2);
        if (hintE) frontPiece = pushMagnetSolid(row, col, directions[3][dir][0], directions[3][dir][1], 3);
        if (hintF) rightPiece = pushMagnetSolid(row, col, directions[4][dir][0], directions[4][dir][1], 4);
        if (hintG) nearRightPiece = pushMagnet(row, col, directions[5][dir][0], directions[5][dir][1], 5);
        // Each magnet is rebuilt at its slot's offset for the new direction, turned with the
        // piece. Example: the piece at (5, 5) turns from 0 to 1 with a back magnet whose tail was
        // at (6, 5) and head at (7, 5): the tail goes to (5, 6), direction 0 becomes 1, and the
        // head lands at (5, 7). Any overlap or off-board placement makes the result false.
        if (hintA)
        {
            int type = backPiece / 100;
            int pieceDir = backPiece % 100;
            moved = replaceMagnet(directions[0][curDir][0], directions[0][curDir][1], pieceDir, turn, 0, type);
        }
        if (hintB)
        {
            int type = nearLeftPiece / 100;
            int pieceDir = nearLeftPiece % 100;
            moved &= replaceMagnet(directions[1][curDir][0], directions[1][curDir][1], pieceDir, turn, 1, type);
        }
        if (hintC)
        {
            int type = leftPiece / 100;
            int pieceDir = leftPiece % 100;
            moved &= replaceSolid(directions[2][curDir][0], directions[2][curDir][1], pieceDir, turn, 2, type);
        }
        if (hintE)
        {
            int type = frontPiece / 100;
            int pieceDir = frontPiece % 100;
            moved &= replaceSolid(directions[3][curDir][0], directions[3][curDir][1], pieceDir, turn, 3, type);
        }
        if (hintF)
        {
            int type = rightPiece / 100;
            int pieceDir = rightPiece % 100;
            moved &= replaceSolid(directions[4][curDir][0], directions[4][curDir][1], pieceDir, turn, 4, type);
        }
        if (hintG)
        {
            int type = nearRightPiece / 100;
            int pieceDir = nearRightPiece % 100;
            moved &= replaceMagnet(directions[5][curDir][0], directions[5][curDir][1], pieceDir, turn, 5, type);
        }
        return moved;
    }

    /**
     * Keeps the current type while magnets of it remain; otherwise steps to the next type present
     * on the board and not yet offered, marks it offered and returns with typeCount from the last
     * count.
     */
    final void nextType()
    {
        if (currentType != 0)
        {
            typeCount = countType(currentType);
            if (typeCount > 0) return;
        }
        // Moves to the next type that is on the board and not yet used, wrapping from magnetTypes
        // to 1. The first call starts from 0, so it begins at 1.
        do
        {
            currentType++;
            if (currentType > magnetTypes) currentType = 1;
        }
        while (!typeOnBoard[currentType - 1] || typeUsed[currentType - 1]);
        typeUsed[currentType - 1] = true;
    }

    // Moves or rotates the cursor piece; true when a magnet left the board
    final boolean tryCursorStep(boolean pull, boolean save, boolean redraw)
    {
        // Example: moving right (5) with the tail pointing right at the second-to-last column
        // would push the tail off the board, so nothing happens.
        if (!staysOnBoard(curRow, curCol, curDir, moveDirection)) return false;
        // With pull false (releaseMagnets) both target cells must be empty. Otherwise
        // only blockers stop the move, since carried and pushed magnets are handled afterwards.
        if (!isPairFree(curRow, curCol, curDir, moveDirection, !pull)) return false;
        // The snapshot is taken only after the cheap checks pass, so a step refused by them leaves
        // the previous snapshot intact.
        if (save) saveSnapshot();
        // moveSign 1 is a quarter turn. isEdgeOpen and isSideFree test the single cell the tail
        // will occupy after rotateCursor. A refused turn shows its notice only when the step is
        // drawn: playFirstMoves' silent test step (redraw false) must not stop board setup.
        if (moveSign == 1)
        {
            if (!isEdgeOpen(curRow, curCol, curDir))
            {
                if (redraw) rotationBlocked();
                return false;
            }
            if (!isSideFree(curRow, curCol, curDir, !pull))
            {
                if (redraw) rotationBlocked();
                return false;
            }
            rotateCursor();
        }
        // Move codes 2 left, 5 right, 1 up and 6 down; a turn and a slide can happen in the same
        // step.
        if (moveDirection == 2) curCol--;
        else if (moveDirection == 5) curCol++;
        else if (moveDirection == 1) curRow--;
        else if (moveDirection == 6) curRow++;
        // Covers the cases staysOnBoard cannot see, such as a rotated tail landing on a blocker or
        // off the board.
        if (isOutOfBounds())
        {
            restoreSnapshot();
            if (moveSign == 1 && redraw) rotationBlocked();
            return false;
        }
        // With pull false, as during a release, the piece moves alone: nothing is carried or
        // pushed and only the move is counted.
        if (!pull)
        {
            if (moveDirection != noCode || moveSign == 1) moveCount++;
            return false;
        }
        // Carries attached magnets from the position saved before this step; if any cannot be
        // placed, the whole step is undone.
        if (!moveAttached(savedRow, savedCol, savedDir))
        {
            restoreSnapshot();
            if (moveSign == 1 && redraw) rotationBlocked();
            return false;
        }
        // -noCode (releaseMagnets) counts as no move but still triggers the push below, because
        // it differs from noCode.
        if (moveDirection != noCode && moveDirection != -noCode || moveSign == 1) moveCount++;
        if (redraw) flushRepaint();
        // Lets pushNeighbours show its blocked-move notice once for this step, and never for
        // playFirstMoves' silent test step (redraw false), which must not stop board setup.
        warnedOnce = !redraw;
        // Pushes run for any real step or turn, and for -noCode; an idle frame with no move and no
        // turn skips them.
        if (moveDirection != noCode || moveSign != -1)
            pushNeighbours(curRow, curCol, curDir, moveDirection, true);
        // pushNeighbours sets moveBlocked when a push chain is blocked, and the step then rolls
        // back to the snapshot.
        if (moveBlocked)
        {
            restoreSnapshot();
            moveBlocked = false;
        }
        // magnetOut is set only by dropCell, and only when the selected magnet left through
        // the exit.
        return magnetOut;
    }

    // Moves the selection to the next magnet of the current type in the pressed direction
    final void selectNext()
    {
        // Right (5) scans rows left to right, wrapping to the next row and from the bottom back to
        // the top; down (6) scans columns top to bottom in the same way; left (2) and up (1) run
        // those two orders backwards. The scan stops at the first head of currentType after the
        // current selection, coming back to it when it is the only one; other codes do nothing.
        int row = selRow;
        int col = selCol;
        if (moveDirection == 5)
        {
            boolean found = false;
            while (!found)
            {
                col++;
                if (col == boardCols)
                {
                    col = 0;
                    row++;
                    if (row == boardRows) row = 0;
                }
                if (found = board[row][col] >= currentType * 100 + 10 && board[row][col] < (currentType + 1) * 100)
                {
                    selRow = row;
                    selCol = col;
                }
            }
            return;
        }
        if (moveDirection == 6)
        {
            boolean found = false;
            while (!found)
            {
                row++;
                if (row == boardRows)
                {
                    row = 0;
                    col++;
                    if (col == boardCols) col = 0;
                }
                if (found = board[row][col] >= currentType * 100 + 10 && board[row][col] < (currentType + 1) * 100)
                {
                    selRow = row;
                    selCol = col;
                }
            }
            return;
        }
        if (moveDirection == 2)
        {
            boolean found = false;
            while (!found)
            {
                if (--col == -1)
                {
                    col = boardCols - 1;
                    if (--row == -1) row = boardRows - 1;
                }
                if (found = board[row][col] >= currentType * 100 + 10 && board[row][col] < (currentType + 1) * 100)
                {
                    selRow = row;
                    selCol = col;
                }
            }
            return;
        }
        if (moveDirection == 1)
        {
            boolean found = false;
            while (!found)
            {
                if (--row == -1)
                {
                    row = boardRows - 1;
                    if (--col == -1) col = boardCols - 1;
                }
                if (found = board[row][col] >= currentType * 100 + 10 && board[row][col] < (currentType + 1) * 100)
                {
                    selRow = row;
                    selCol = col;
                }
            }
        }
    }

    /**
     * Advances animFrameIdx through 0 to 3 at most once per animDelay, 250 ms, whatever the frame
     * rate; drawTargetMarks draws animFrameIdx + 1 rings.
     */
    final void tickAnimation()
    {
        long now = System.currentTimeMillis();
        if (now - lastAnimTime > animDelay)
        {
            animFrameIdx = (animFrameIdx + 1) % 4;
            lastAnimTime = now;
        }
    }

    /**
     * Rebuilds a lifted magnet whose tail belongs at offset (dRow, dCol) from the piece's new
     * position: its direction turns by turn quarter turns and its head goes one step back from the
     * tail. If the magnet was the selection, the selection follows its head.
     */
    final boolean replaceMagnet(int dRow, int dCol, int dir, int turn, int piece, int type)
    {
        int row = curRow + dRow;
        int col = curCol + dCol;
        int newDir = (dir + turn) % 4;
        int headRow = stepRowBack(row, newDir);
        int headCol = stepColBack(col, newDir);
        if (!placeMagnet(headRow, headCol, newDir, type)) return false;
        if (pieceMoved[piece])
        {
            selRow = headRow;
            selCol = headCol;
        }
        return true;
    }

    /**
     * Same as replaceMagnet for a magnet whose head belongs at the offset, so the head is placed
     * there directly.
     */
    final boolean replaceSolid(int dRow, int dCol, int dir, int turn, int piece, int type)
    {
        int row = curRow + dRow;
        int col = curCol + dCol;
        if (!placeMagnet(row, col, (dir + turn) % 4, type)) return false;
        if (pieceMoved[piece])
        {
            selRow = row;
            selCol = col;
        }
        return true;
    }

    /**
     * Requests the pause menu when the system hides the canvas and tells the game object.
     */
    protected final void hideNotify()
    {
         setPaused();
         game.notifyPaused();
    }

    /**
     * Image slots by number; used here are 1 for the font strip, 2 and 3 for bar icons, 5 for the
     * picture at the top, 6 for the tutorial mark, 10 for blockers, 11 upward for magnets by type
     * with 11 as the player's piece, and 21 and 22 for arrow strips.
     */
    Image sprites[]                              ;
    /**
     * Current stage, indexing boardColors and game.stageTracks.
     */
    int stage                                    ;
    /**
     * How often each pattern index was drawn for this board; placeObstacles recreates it with
     * patternCount + 1 entries.
     */
    int patternUses[]                            ;
    /**
     * Test moves for playFirstMoves as {move code, moveSign}.
     */
    int firstMoves[][]                           ;

    // General game variables
    static int noCode=-4500;
    /**
     * Set by pushNeighbours when a step must be undone; tryCursorStep restores the snapshot and
     * clears it.
     */
    boolean moveBlocked                          ;
    /**
     * 1 asks for a quarter turn in the next step, -1 for none; reset after every step.
     */
    int moveSign                                 ;
    /**
     * Move code, or noCode when idle. -noCode is the "push without moving" value used by
     * releaseMagnets.
     */
    int moveDirection                            ;
    boolean pauseRequested                       ;

    /**
     * Set by fire while choosing, ending chooseMagnet's loop.
     */
    boolean magnetChosen                         ;
    /**
     * An exit push found by a probe, finished by dropCell in direction pendingDir once the whole
     * push has succeeded; pendingDir is -1 when none is pending.
     */
    boolean pendingMove                          ;
    int pendingDir                               ;
    /**
     * frameDelay's pacing state: needsWait allows the next wait, frameLag is accumulated target
     * minus actual time, reset by resetTimer.
     */
    boolean needsWait                            ;
    long frameLag                                ;
    long lastFrameTime                           ;
    /**
     * True while dropCell animates, so paint draws the leaving magnet at fallY.
     */
    boolean showFalling                          ;
    /**
     * Arrow frame 0 to 2, advanced on every paint.
     */
    int animPhase                                ;
    int animFrameIdx                             ;
    /**
     * Ring sizes in pixels for drawTargetMarks, one per animation frame.
     */
    int ringSizes[]                              ;
    long animDelay                               ;
    long lastAnimTime                            ;
    /**
     * Board size in cells; placeObstacles fills gridSize * tileSize cells each way, which matches
     * the 16 by 16 set in the constructor.
     */
    int boardRows                                ;
    int boardCols                                ;
    int arrowHeight                              ;
    int arrowWidth                               ;
    /**
     * Pixel size of one cell; boardX and boardY give the top-left corner of cell (0, 0).
     */
    int cellSize                                 ;
    int borderWidth                              ;
    /**
     * Type being played, 1 to magnetTypes, or 0 before any type is chosen.
     */
    int currentType                              ;
    /**
     * Set by dropCell when the selected magnet has left; tryCursorStep returns it.
     */
    boolean magnetOut                            ;
    /**
     * Exit cell on the top row; its column is the gap in the top wall.
     */
    int exitRow                                  ;
    int exitCol                                  ;
    int moveCount                                ;
    /**
     * Selected magnet's head cell; it follows the magnet when it is pushed or carried.
     */
    int selRow                                   ;
    int selCol                                   ;
    /**
     * Type of the chosen magnet, picking its sprite as it leaves.
     */
    int selType                                  ;
    /**
     * Start times for the 5-second key hints in drawHints.
     */
    long messageStart                            ;
    long levelStartTime                          ;
    /**
     * Notice flags read by paint; the code that raises one paints it, holds it for about 2 seconds
     * and clears it.
     */
    boolean showNotice                           ;
    boolean showChoose                           ;
    boolean showSuccess                          ;
    boolean showTimeOver                         ;
    boolean showCannotTurn                       ;
    boolean showSaved                            ;
    /**
     * True once the current step has shown the blocked-move notice and charged its penalty.
     */
    boolean warnedOnce                           ;

    /**
     * Highest pattern index placeObstacles may draw; indexes run 0 to patternCount.
     */
    int patternCount                             ;
    /**
     * Failure limit per generateBoard call before the board is abandoned.
     */
    int maxAttempts                              ;
    /**
     * Magnets placed per level besides the player's piece.
     */
    int placeCount                               ;
    int remainingMoves                           ;
    /**
     * Snapshot fields written by saveSnapshot and read by restoreSnapshot and isAtSnapshot.
     */
    int savedRow                                 ;
    int savedCol                                 ;
    int savedSelRow                              ;
    int savedSelCol                              ;
    int savedDir                                 ;
    boolean savedHintA                           ;
    boolean savedHintB                           ;
    boolean savedHintC                           ;
    boolean savedHintD                           ;
    boolean savedHintE                           ;
    boolean savedHintF                           ;
    boolean savedHintG                           ;
    boolean savedHintH                           ;
    /**
     * Per carried slot 0 to 5, whether the lifted magnet was the selection, so the rebuild moves
     * the selection too.
     */
    boolean pieceMoved[]                         ;

    /**
     * Direction and y position of the leaving magnet during dropCell.
     */
    int fallDir                                  ;
    int fallY                                    ;
    int penaltyCount                             ;
    /**
     * Seconds charged per blocked push, indexed by game.level - 1.
     */
    int penaltySeconds[]                         ;

    // Rendering variables
    int gridSize                                 ;
    /**
     * Obstacle layout: the board is gridSize by gridSize blocks of tileSize by tileSize cells, and
     * layoutGrid records per position inside a tile the transform isLayoutBad accepted.
     */
    int tileSize                                 ;
    int layoutGrid[][]                           ;

    /**
     * Pixel layout: boardX and boardY are the board's top-left corner, boardRight the x of its
     * right edge, offsetX and offsetY the buffer's place on screen.
     */
    int boardX                                   ;
    int boardY                                   ;
    int boardRight                               ;
    int offsetX, offsetY                         ;
    int canvasWidth                              ;
    int canvasHeight                             ;
    int centerX                                  ;
    int centerY                                  ;

    int spareY                                   ;

    /**
     * Whether paint draws the piece this frame; toggled to blink during releases.
     */
    boolean cursorBlink                          ;

    // board[][] encoding:
    //   0       = empty
    //   2       = blocker
    //   3       = cell reserved while the board is generated
    //   N>=10   = magnet head (type = N/100, direction = (N-10)%(type*100))
    //   N<=-10  = magnet tail (direction = -(N+10))
    int board[][]                                ;
    /**
     * Board copy for snapshots, same size and encoding as board.
     */
    int boardSnapshot[][]                        ;

    // - Variabili movimento

    boolean releasing                            ;
    /**
     * Blink phase for drawCursorMark in the tutorial.
     */
    boolean showHints                            ;
    /**
     * The player's piece: its own cell here and, through curDir, its tail cell; the piece is not
     * stored in board.
     */
    int curRow                                   ;
    int curCol                                   ;
    /**
     * Attachment flags by slot around the piece: A behind its own cell, B and G beside it, C and F
     * beside the tail cell, E beyond the tail; D and H record pulls on the left of the tail and
     * the right of the own cell, and C and G are set from them. drawMoveArrows shows A, B, D, E, F
     * and H.
     */
    boolean hintA                                ;
    boolean hintB                                ;
    boolean hintC                                ;
    boolean hintD                                ;
    boolean hintE                                ;
    boolean hintF                                ;
    boolean hintG                                ;
    boolean hintH                                ;
    int curDir                                   ;

    int reserved                                 ;

    /**
     * Position within the current key's letters in multi-tap entry.
     */
    int charCycle                                ;

    // Parametri grafici e audio
    int bottomBarHeight                          ;
    int topBarHeight                             ;
    /**
     * Two checkerboard colours per stage as 0xRRGGBB.
     */
    int boardColors[][]                          ;

    /**
     * Set by every key press; waitOrKey watches it.
     */
    boolean keyPressedFlag                       ;
    /**
     * Pressed state of key codes 0 to 149. extraKeysDown holds negative codes by their negation.
     */
    boolean keysDown[]                           ;
    boolean extraKeysDown[]                      ;
    /**
     * Game actions by getGameAction code, set on press and cleared on release.
     */
    boolean gameActionHeld[]                     ;

    // Messages
    String messages[]                            ;

    // - Sprite e audio

    Sound sounds[]                               ;
    /**
     * Chunk size readResource reads with.
     */
    int bufferSize                               ;
    byte resourceBuffer[]                        ;
    InputStream resourceStream                   ;
    /**
     * Screen state codes; paint and the loops compare state against these fields.
     */
    int stateNone                                ;
    int statePause                               ;
    int stateGame                                ;
    int stateScroll                              ;
    int stateResult                              ;
    int stateScores                              ;
    int stateOther                               ;
    int stateLevel                               ;
    int stateWarning                             ;
    int stateIntro                               ;

    // Stato attuale
    int state                                    ;
    /**
     * Sound slot last started, 0 for none.
     */
    int playingSound                             ;
    /**
     * Priority per sound slot, set to the slot number by loadSound.
     */
    int soundPriority[]                          ;
    /**
     * 0 selects multi-tap letters in typeKey, any other value digit entry.
     */
    int inputMode                                ;

    // KEYPAD INPUT
    long lastKeyTime                             ;
    /**
     * Multi-tap timing: a press on the same key within keyWindow ms of lastKeyTime cycles the
     * letter, and lastKeyTime -1 forces a new one.
     */
    long keyWindow                               ;
    int keyIndex                                 ;
    int prevKeyIndex                             ;
    /**
     * Letters per key, in the order keyCodes lists the keys, '1' to '9' then '0'.
     */
    String keyLetters[][]                        ;
    String keyDigits[]                           ;
    /**
     * Key codes typeKey accepts; a code's index picks its letters or digit, and -6 confirms.
     */
    int keyCodes[]                               ;

    String typedText                             ;
    /**
     * Magnets of the current type on the board, shown in the bar.
     */
    int typeCount                                ;
    int spareTicks                               ;
    /**
     * Per type at index type - 1: present on the board after assignTypes, and already offered by
     * nextType.
     */
    boolean typeOnBoard[]                        ;
    boolean typeUsed[]                           ;
    int magnetTypes                              ;

    /**
     * Cumulative end indexes into introMoves for tutorial phases 54, 56, 58, 60, 62, 66 and 68.
     */
    int introLimit1                              ;
    int introLimit2                              ;
    int introLimit3                              ;
    int introLimit4                              ;
    int introLimit5                              ;
    int introLimit6                              ;
    int introLimit7                              ;

    /**
     * Tutorial phase, also the index of the first of its two dialog messages.
     */
    int introPhase                               ;

    /**
     * Level clock: clockStart is shifted forward for pauses and notices and back for penalties,
     * and elapsedSeconds counts seconds used.
     */
    long clockStart                              ;
    int elapsedSeconds                           ;

    /**
     * Milliseconds already used when the clock was rebased, subtracted in playLevel's per-second
     * test.
     */
    long pauseOffset                             ;
    /**
     * Seconds allowed for the level; playLevel sets timeUp once elapsedSeconds reaches it.
     */
    int timeLimit                                ;
    boolean timeUp                               ;
    /**
     * Round within the stage, 0 to roundsPerStage - 1. -1 in a saved game marks
     * that none can be continued yet.
     */
    int round                                    ;
    int roundsPerStage                           ;
    int stageCount                               ;
    /**
     * Seconds left over from the rounds cleared so far, added to the next time limit.
     */
    int timeCarry                                ;
    /**
     * Place of the last game's score in the high-score table.
     */
    int rank                                     ;
    boolean gameOver                             ;
    boolean redrawAll                            ;

    /**
     * Half the system font's height, used to place text in the bar.
     */
    int fontHalfHeight                           ;
    int secondsPerMagnet[]                       ;

    // Costanti pulsanti

    int keyUp                                    ;
    int keyDown                                  ;
    int keyLeft                                  ;
    int keyRight                                 ;
    int keyAction                                ;

    // FONTS

    int glyphWidths[][]                          ;
    /**
     * Start x of each glyph in the font strip, per font type; setSize derives glyphWidths from
     * consecutive entries.
     */
    int glyphOffsets[][]                         ;
    Font font                                    ;

    /**
     * Index of the next introMoves entry tutorialStep plays.
     */
    int introStep                                ;
    /**
     * Scripted tutorial steps as {move code, moveSign, release flag}.
     */
    int introMoves[][]                           ;
    // Vettore coseni e seni precalcolati

    int cosTable[]                               ;
    /**
     * Tables indexed by degree 0 to 360 in 128ths, filled by initTables.
     */
    int sinTable[]                               ;

    /**
     * Off-screen image holding the static scene; paint copies it first each frame.
     */
    Image backBuffer                             ;
    Graphics bufferGraphics                      ;
    /**
     * Obstacle tiles with 2 marking a blocker, read through patternCell's transforms.
     */
    int layoutPatterns[][][]                     ;

    /**
     * Offsets from the piece's own cell to each carried slot as {row, column}, indexed
     * [slot][direction] in the slot order back, near left, far left, front, far right, near right.
     * Example: slot 3, front, for direction 0 is (-2, 0), two rows above, just beyond the tail.
     */
    int directions[][][]                         ;

    /**
     * Fills the tables and starting values; drawing needs setSize to have built the back buffer,
     * and sprites and sounds are filled later through loadImage and loadSound.
     */
    public MagnetCanvas(Magnets midlet)
    {
        // Row 0 has 40 offsets for 39 glyphs: 26 letters, 10 digits, then '?', '!' and '.'; row 1
        // has 30 offsets.
        glyphOffsets=new int[][]
                             { {0,7,13,19,26,32,38,45,52,55,60,66,71,80,87,94,100,108,114,
                                                                                      119,126,133,140,149,156,163,170,176,181,186,191,197,203,209,215,221,227,233,
                                                                                      236,239},
                                     {0,6,11,16,22,27,32,38,44,46,50,55,59,67,73,79,84,90,95,99,105,111,117,125,131,137,143,145,150,152}};


        // paint and the game loops compare state against these fields.
        stateNone=0;
        statePause=1;
        stateGame=2;
        stateScroll=3;
        stateResult=4;
        stateScores=5;
        stateOther=6;
        stateLevel=7;
        stateWarning=8;
        stateIntro=9;

        state=stateNone;

        showHints=true;

        introLimit1=4;
        introLimit2=9;
        introLimit3=13;
        introLimit4=17;
        introLimit5=21;
        introLimit6=25;
        introLimit7=29;
        introStep=0;
        // Rows 13 and 25 carry the release flag and start the two scripted releases.
        introMoves = new int[][] {
                {5, -1, 0}, {5, -1, 0}, {5, -1, 0}, {1, -1, 0}, {5, -1, 0}, {6, -1, 0}, {5, -1, 0}, {5, -1, 0},
                {1, -1, 0}, {noCode, 1, 0}, {noCode, 1, 0}, {noCode, 1, 0}, {noCode, 1, 0}, {noCode, -1, 1},
                {2, -1, 0}, {noCode, -1, 0}, {noCode, -1, 0}, {noCode, 1, 0}, {noCode, -1, 0}, {noCode, -1, 0},
                {noCode, -1, 0}, {5, -1, 0}, {1, -1, 0}, {1, -1, 0}, {noCode, -1, 0}, {noCode, -1, 1},
                {6, -1, 0}, {6, -1, 0}, {5, -1, 0}
        };

        messages = null;
        ringSizes = new int[4];
        animFrameIdx = 0;
        animDelay = 250L;
        lastAnimTime = 0L;
        pauseRequested = false;


        maxAttempts = 500;

        cosTable = new int[361];
        sinTable = new int[361];

        // Tried in order by playFirstMoves: turn, right, up, down, left.
        firstMoves = new int[][] {
                new int[] {noCode, 1},
                new int[] {5, -1},
                new int[] {1, -1},
                new int[] {6, -1},
                new int[] {2, -1}
        };
        currentType = 0;
        magnetTypes = 6;
        typeOnBoard = new boolean[magnetTypes];
        typeUsed = new boolean[magnetTypes];
        inputMode = 0;

        lastKeyTime = -1L;
        keyWindow = 500L;
        keyIndex = 0;
        prevKeyIndex = -1;
        charCycle = 0;
        // Each key's list ends with the key's own digit, so cycling past the letters types the
        // digit.
        keyLetters = new String[][] {
                new String[] {"1"}, new String[] {"a", "b", "c", "2"},
                new String[] {"d", "e", "f", "3"}, new String[] {"g", "h", "i", "4"},
                new String[] {"j", "k", "l", "5"}, new String[] {"m", "n", "o", "6"},
                new String[] {"p", "q", "r", "s", "7"}, new String[] {"t", "u", "v", "8"},
                new String[] {"w", "x", "y", "z", "9"}, new String[] {"0"}
        };
        keyDigits = new String[] {
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
        };
        // Digits as their character codes, which are the MIDP key codes for the keypad digits,
        // plus -6 for confirm.
        keyCodes = new int[] {
                '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', -6
        };
        typedText = "";
        spareTicks = 100;
        typeCount = 0;
        secondsPerMagnet = new int[] { 20, 16, 12 };
        timeUp = false;
        pauseOffset = 0L;

        // Arrow keys as negative codes, which handleInput reads from extraKeysDown; keyAction
        // takes the platform's code for FIRE.
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyAction = getKeyCode(FIRE);
        moveDirection=noCode;
        moveSign = -1;
        releasing=false;
        cursorBlink=true;
        magnetChosen=false;
        curDir = 0;
        hintA = false;
        hintB = false;
        hintC = false;
        hintE = false;
        hintF = false;
        hintG = false;
        hintD = false;
        hintH = false;
        moveCount = 0;
        directions = new int[][][] {
                { {1, 0}, {0, 1}, {-1, 0}, {0, -1} },
                { {0, -1}, {1, 0}, {0, 1}, {-1, 0} },
                { {-1, -1}, {1, -1}, {1, 1}, {-1, 1} },
                { {-2, 0}, {0, -2}, {2, 0}, {0, 2} },
                { {-1, 1}, {-1, -1}, {1, -1}, {1, 1} },
                { {0, 1}, {-1, 0}, {0, -1}, {1, 0} }
        };

        pieceMoved = new boolean[6];

        showFalling = false;
        magnetOut = false;
        moveBlocked = false;

        showNotice = false;
        showChoose = false;
        showSuccess = false;
        showCannotTurn = false;

        showTimeOver = false;
        showSaved = false;
        warnedOnce = false;


        penaltyCount = 0;
        penaltySeconds = new int[] { 10, 15, 20 };

        pendingMove = false;
        pendingDir = -1;

        boardRows = 16;
        boardCols = 16;

        // The exit is row 0, column 9, where drawBoard leaves the top wall open.
        exitCol = 9;
        exitRow = 0;
        borderWidth = 3;

        tileSize = 4;
        gridSize = 4;
        patternCount = 3;
        layoutPatterns = new int[][][] {
                { {0, 0, 0, 0},
                        {0, 0, 0, 0},
                        {0, 2, 2, 0},
                        {0, 0, 2, 2} },
                { {0, 0, 0, 0},
                        {0, 0, 0, 0},
                        {0, 0, 0, 2},
                        {0, 0, 2, 2} },
                { {0, 0, 0, 0},
                        {0, 0, 0, 0},
                        {0, 0, 2, 2},
                        {0, 0, 2, 2} }
        };
        layoutGrid = new int[gridSize][gridSize];
        placeCount = 10;
        round = 0;
        roundsPerStage = 3;
        // One stage per game.stageTracks entry, boardColors row and muro_N image.
        stageCount = 4;
        timeCarry = 0;
        rank = 0;
        gameOver = false;
        redrawAll = false;
        board = new int[boardRows][boardCols];
        boardSnapshot = new int[boardRows][boardCols];
        spareY = 0;

        stage = 0;
        bottomBarHeight = 5;
        topBarHeight = 4;

        boardColors = new int[][] {
                {0xefefef, 0xffffff},
                {0xcce0cc, 0xb5d2b5},
                {0xe0cccc, 0xd1b3b3},
                {0xdfddcb, 0xd1cdb3}
        };

        keyPressedFlag = false;
        // 150 slots match keyPressed's limit of codes up to 149 of either sign.
        keysDown = new boolean[150];
        extraKeysDown = new boolean[150];
        gameActionHeld = new boolean[100];
        sprites = new Image[100];
        // Ten sound slots; the slot number doubles as the priority.
        sounds = new Sound[10];
        resourceBuffer = null;
        bufferSize = 1024;
        playingSound = 0;
        soundPriority = new int[10];
        this.game = midlet;
    }
}
