package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia handset tone player (no registry serves that API, and there is no
 * audio device here): it plays nothing. From the tone's own bytes, a Smart Messaging ringing tone
 * (tempo, note and pause durations), it works out how long the tone plays; getState answers
 * playing from play until that time has passed or stop is called.
 */
public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	/** Beats per minute of the tempo codes 0 to 31. */
	private static final int[] BPM = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};
	/** Bits that follow each instruction id: 1 note, 2 scale, 3 style, 4 tempo, 5 volume. */
	private static final int[] ARGUMENT_BITS = {0, 9, 2, 2, 5, 4};
	/** A note's length factor for specifiers 0 to 3: 1, 3/2, 7/4, 2/3. */
	private static final int[] SPECIFIER_TIMES = {1, 3, 7, 2};
	private static final int[] SPECIFIER_PER = {1, 2, 4, 3};

	private final byte[] data;
	private int bit;
	private long lengthMillis;
	private long endMillis;

	public Sound(byte[] data, int type)
	{
		this.data = data;
		// The command part: its length, then one byte per command ("ringing tone", "sound").
		bit = 8 * (1 + (data[0] & 0xFF));
		read(3);
		for(int n = read(4);n > 0;n--)
		{
			read(8);
		}
		int bpm = BPM[8];
		for(int patterns = read(8);patterns > 0;patterns--)
		{
			read(9);
			for(int n = read(8);n > 0;n--)
			{
				int id = read(3);
				int argument = read(ARGUMENT_BITS[id]);
				if(id == 4)
				{
					bpm = BPM[argument];
				}
				else if(id == 1)
				{
					// A whole note (duration 0) is four beats; each code halves it. The specifier
					// makes it dotted (3/2), double dotted (7/4) or a triplet (2/3).
					int specifier = argument & 3;
					lengthMillis += 240000L * SPECIFIER_TIMES[specifier] / SPECIFIER_PER[specifier] / (bpm << (argument >> 2 & 7));
				}
			}
		}
	}

	private int read(int bits)
	{
		int value = 0;
		for(;bits > 0;bits--, bit++)
		{
			value = value << 1 | data[bit >> 3] >> (7 - (bit & 7)) & 1;
		}
		return value;
	}

	/** Plays the tone loop times; 0 repeats it until stop. */
	public void play(int loop)
	{
		endMillis = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + loop * lengthMillis;
	}

	public void stop()
	{
		endMillis = 0;
	}

	public int getState()
	{
		return System.currentTimeMillis() < endMillis ? SOUND_PLAYING : SOUND_STOPPED;
	}
}
