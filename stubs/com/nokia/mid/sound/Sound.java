package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia handset tone player (no registry serves that API, and there is no
 * audio device here): it plays nothing and keeps the playing/stopped state the game reads.
 */
public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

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

	public int getState()
	{
		return state;
	}
}
