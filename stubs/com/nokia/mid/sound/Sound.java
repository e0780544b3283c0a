/*
 * Stand-in for the phone's Nokia UI API class of the same name, which no registry serves.
 * It plays nothing: it only keeps its state, playing after play() and stopped after stop()
 * or release(), which is all the game reads back.
 * It lives on the emulator's class path, not in the MIDlet jar.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public void release()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
