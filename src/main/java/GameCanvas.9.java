/*
 * Drives a rain effect and a single-slot sound player for a phone game canvas. initLines fills
 * per-layer drop positions, speeds and colors; drawRain moves and draws them each call, and
 * releaseLines drops the arrays. Sounds come from one packed resource that loadSounds splits into
 * streams over three staged calls (0, 1, then 2). playTrack then starts a track through
 * preparePlayer, which reuses or replaces the one Player in players[0].
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public
final
class GameCanvas
extends Canvas
implements Runnable
{
	//
	// Constants
	//

	/*
 	 * Job: Width of the hardware screen.
	 */
	public static final int SCRN_WIDTH = 132;

	/*
 	 * Job: Height of the hardware screen.
	 */
	public static final int SCRN_HEIGHT = 152;

	public static int cameraX2 = 0;

	/*
 	 * Job: Number of sound streams packed in the sound resource.
	 */
	public static int soundCount = 1;

	/*
 	 * Job: Highest number of players that may already be playing when a new
 	 * track is started.
 	 */
	public static byte maxPlaying = 3;

	/*
 	 * Job: One stream per packed sound.
	 */
	public static ByteArrayInputStream[] soundStreams = null;

	/*
 	 * Job: Offsets of each sound inside the packed sound data; the length of
 	 * a sound is the distance to the next offset.
	 */
	public static int[] soundIds = null;

	/*
 	 * Job: Player used for the sounds.
	 */
	public static Player[] players = null;

	// [0]: ticks since the player was last (re)started.
	private static int[] scratchA;

	private static int[] scratchB;

	/**
	 * Indexed by currentCharacter in drawRain; a nonzero entry picks the second rain palette.
	 */
	public static final short[] glyphAdvance;

	public static int keysHeld;
	public static byte enemyCount2;

	/*
	 * Job: Settings; [0] == 1 turns sound off.
	 */
	public static final byte[] settings;

	public static int exitCode;

	public static byte mode3;

	public static long startTime;

	public static Random random;

	public static int frame;

	public static byte currentCharacter;

	public static int messageY;

	public static int messageCount;

	public static int messageIndex;

	public static int cursorX;

	public static int cursorY;

	/*
	 * Job: Offset added to the sound offsets when the streams are cut out of
	 * the packed sound data.
	 */
	public static int dataOffset;

	/**
	 * Start x of each drop, indexed [layer][drop]; each layer holds 20 drops.
	 */
	private static int[][] lineX;

	private static int[][] lineY;

	/**
	 * Height of the clip band for each drop, so only that much of its line shows.
	 */
	private static int[][] lineLength;

	// Toggles every frame; the drops only move when it is 0.
	private static short rainMoveToggle;

	/**
	 * Picks the drop density in drawRain; from 0 upward, a nonnegative value also selects the
	 * backdrop in drawBackground2.
	 */
	private static int lightningTimer;

	/**
	 * Pixels each layer's drops move down per step.
	 */
	public static byte[] lineSpeeds;

	// Rain colors: three per palette.
	public static int[] rainColors;

	/*
	 * Job: Index of the track held by the player.
	 */
	public static int currentTrack;

	public static boolean soundPaused;

	/*
	 * Job: Packed sound data while the streams are being built.
	 */
	public static byte[] soundData;

	public static boolean yieldOnRetry;

	/**
	 * Drops are dealt round-robin: k=0,1,2 fill rows 0..2 of column 0, k=3 starts column 1. x
	 * spreads evenly, e.g. k=0 gives -33, k=30 gives 66, k=59 gives 161. y lands in 0..175 and
	 * length in 10..24.
	 */
	private static void initLines() {
		lineSpeeds = new byte[3];
		lineSpeeds[0] = 0x2d;
		lineSpeeds[1] = 0x24;
		lineSpeeds[2] = 0x19;
		rainColors = new int[3 * 3];
		rainColors[0] = 10462126;
		rainColors[1] = 9871022;
		rainColors[2] = 9342602;
		rainColors[3] = 4277301;
		rainColors[4] = 5598366;
		rainColors[5] = 2838949;
		rainColors[6] = 3484986;
		rainColors[7] = 6442055;
		rainColors[8] = 6375266;
		// Starts in -599..-300, so the backdrop stays off until it reaches 0.
		lightningTimer = -(300 + Math.abs(random.nextInt() % 300));
		lineX = new int[3][20];
		lineY = new int[3][20];
		lineLength = new int[3][20];
		int column = 0;
		int row = 0;
		for (int k = 0; k < 20 * 3; k++) {
			if (row == 3) {
				row = 0;
				column++;
			}
			lineX[row][column] = -33 + 198 * k / (20 * 3);
			lineY[row][column] = Math.abs(random.nextInt()) % 176;
			lineLength[row][column] = 10 + Math.abs(random.nextInt()) % 15;
			row++;
		}
		rainMoveToggle = 0;
	}

	/**
	 * Checks each array for null, so it may run before initLines or twice without failing.
	 */
	private static void releaseLines() {
		for (int i = 0; i < 3; i++) {
			if (lineX != null) {
				lineX[i] = (int[]) null;
			}
			if (lineY != null) {
				lineY[i] = (int[]) null;
			}
			if (lineLength != null) {
				lineLength[i] = (int[]) null;
			}
		}
		lineX = (int[][]) null;
		lineY = (int[][]) null;
		lineLength = (int[][]) null;
	}

	/**
	 * Cycles on lightningTimer % 5: 0 and 1 give black, 2 and 3 stripes, 4 white. For example 7 gives
	 * 2, so stripes. It is only called once lightningTimer is nonnegative, so the remainder is never
	 * negative.
	 */
	private static void drawBackground2(Graphics graphics) {
		graphics.setClip(0, 0, SCRN_WIDTH, SCRN_HEIGHT);
		if (lightningTimer % 5 < 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, SCRN_WIDTH, SCRN_HEIGHT);
			return;
		}
		if (lightningTimer % 5 < 4) {
			drawStripes(graphics, 0, 0, SCRN_WIDTH, SCRN_HEIGHT);
			return;
		} else {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, SCRN_WIDTH, SCRN_HEIGHT);
			return;
		}
	}

	/**
	 * fullScreen picks the wide form: a wrap height of 176 instead of 151, a far end point, the
	 * third palette and no clip to the screen. Each drop is a line toward the fixed end point,
	 * shown only through its band.
	 */
	private static void drawRain(Graphics graphics, boolean fullScreen) {
		//
		// Declarations
		//
		int height, endX, endY, color;

		int step;

		if (mode3 == 3) {
			return;
		} else {
			if (exitCode == 2 && (mode3 == 0 || mode3 == 3) && lightningTimer >= 0) {
				// The guard in playTrack skips this when track 20 is already started, so a repeat
				// call at 0 does not restart it.
				if (lightningTimer == 0) {
					playTrack(20, false);
				}
				drawBackground2(graphics);
			}
			if (rainMoveToggle == 1) {
				rainMoveToggle = 0;
			} else {
				rainMoveToggle++;
			}

			height = (fullScreen ? 176 : 151);
			endX = 136;
			endY = 352;
			if (fullScreen) {
				endX = 264;
				endY = 1408;
			}
			// Fewer drops are drawn while the phase counter is far below zero.
			step = lightningTimer > -150 ? 3 : lightningTimer > -300 ? 2 : 1;
			for (int j = 0; j < 3; j++) {
				color = (fullScreen ? rainColors[j + 6] :
						(glyphAdvance[currentCharacter] != 0 ? rainColors[j + 3] :
						 rainColors[j]));
				graphics.setColor(color);
				for (int i = 0; i < 20; i += step) {
					if (rainMoveToggle == 0) {
						lineY[j][i] += lineSpeeds[j];
					}
					if (lineY[j][i] > height) {
						// Wraps to the top, e.g. 155 with height 151 becomes 4.
						lineY[j][i] -= height;
					}
					graphics.setClip(0, lineY[j][i], SCRN_WIDTH, lineLength[j][i]);
					if (!fullScreen) {
						graphics.clipRect(0, 0, SCRN_WIDTH, SCRN_HEIGHT);
					}
					graphics.drawLine(lineX[j][i], lineY[j][i], endX, endY);
				}
			}
			graphics.setClip(0, 0, SCRN_WIDTH, SCRN_HEIGHT);
		}
	}

	/*
	 * Job: Loads the sounds in stages: 0 reads the packed data and its offset
	 * table, 1 cuts out one stream per sound, 2 frees the packed data and sets
	 * up the player array.
	 */
	private static void loadSounds(int stage) {
		// Stage 1 needs soundData and soundIds from stage 0, and stage 2 discards both, so the
		// stages must run in order.
		if (stage == 0) {
			soundData = loadResource("/m");
			dataOffset = 0;
			short count;
			soundIds = new int[count = readShort(soundData)];
			for (int i = 0; i < count; i++) {
				soundIds[i] = readInt(soundData);
			}
			// n offsets bound n-1 sounds. For example offsets {0,100,250} give two sounds of 100
			// and 150 bytes.
			soundCount = count - 1;
			scratchA = null;
			scratchB = null;
			scratchA = new int[1];
			scratchB = new int[1];
			soundStreams = new ByteArrayInputStream[soundCount];
			return;
		}
		if (stage == 1) {
			for (int i = 0; i < soundCount; i++) {
				try {
					byte[] bytes = new byte[soundIds[i + 1] - soundIds[i]];
					System.arraycopy(soundData, soundIds[i] + dataOffset, bytes, 0, bytes.length);
					soundStreams[i] = new ByteArrayInputStream(bytes);
				} catch (Exception e) {}
			}
			return;
		}
		if (stage == 2) {
			soundData = null;
			soundIds = null;
			createPlayers();
		}
	}

	/**
	 * Builds only the array with one slot and keeps an existing one; the Player itself is created
	 * in preparePlayer.
	 */
	private static void createPlayers() {
		if (soundStreams == null) {
			return;
		}
		if (players == null) {
			players = new Player[1];
		}
	}

	/*
	 * Job: Makes the player hold the given track, replacing the current one
	 * unless it was (re)started too recently.
	 */
	private static void preparePlayer(int track) {
		// attempts < 1 allows a single try; a failure clears the slot and gives up.
		int done = 0;
		int attempts = 0;
		while (done == 0 && attempts < 1) {
			try {
				if (players[0] != null) {
					// A player that is no older than 12 ticks is kept, even for a different track.
					if (scratchA[0] <= 12) {
						return;
					}
					if (currentTrack != track) {
						players[0].stop();
						players[0].deallocate();
						players[0].close();
						players[0] = null;
					}
				}
				currentTrack = track;
				if (players[0] == null) {
					// Rewinds the shared stream so the new player reads the sound from its start.
					soundStreams[track].reset();
					players[0] = Manager.createPlayer(soundStreams[track], Resources.soundTypes[track]);
					players[0].prefetch();
				}
				scratchA[0] = 0;
				done = 1;
			} catch (Exception e) {
				done = 0;
				attempts++;
				if (players[0] != null) {
					try {
						players[0].close();
					} catch (Exception e2) {}
				}
				players[0] = null;
				if (yieldOnRetry) {
					try {
						Thread.yield();
					} catch (Exception e2) {}
				}
			}
		}
	}

	/**
	 * Does nothing when sound is off, the track is out of range or disabled, or the same track is
	 * already started. stopFirst closes the player first, so preparePlayer skips its 12-tick hold.
	 */
	public static void playTrack(int track, boolean stopFirst) {
		if (!soundPaused && players != null) {
			if (settings[0] != 1 && track >= 0 && track < soundCount && Resources.soundEnabled[track]
					&& (players == null || players[0] == null || currentTrack != track || players[0].getState() != Player.STARTED)) {
				if (stopFirst) {
					stopAndClosePlayer();
				}
				preparePlayer(track);
				try {
					if (playingCount() <= maxPlaying && currentTrack == track && players[0].getState() != Player.STARTED) {
						players[0].start();
						currentTrack = track;
						scratchA[0] = 0;
						scratchB[0] = 0;
					}
					return;
				} catch (Exception e) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * The stop and the close each sit in their own try, so close still runs when stop throws.
	 */
	private static void stopAndClosePlayer() {
		if (players == null) {
			return;
		}
		stopPlayer();
		if (players[0] != null) {
			try {
				players[0].stop();
			} catch (Exception e) {}
			try {
				players[0].close();
			} catch (Exception e) {}
			players[0] = null;
		}
	}

	/**
	 * Assumes players is not null; it gives 0 or 1 because there is one slot.
	 */
	private static int playingCount() {
		if (players[0] != null && players[0].getState() == Player.STARTED) {
			return 1;
		}
		return 0;
	}

	private static void stopPlayer() {
		if (players == null) {
			return;
		}
		try {
			if (players[0] != null && players[0].getState() == Player.STARTED) {
				players[0].stop();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}
}
