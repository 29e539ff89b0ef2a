/*
 * Runs a full-screen game canvas whose state lives almost entirely in static fields that the rest
 * of the program reads and writes. The constructor shows the canvas and starts two threads: the
 * main loop on this Runnable, and a worker that drains queued sound requests whenever the shared
 * lock is notified. Images are loaded lazily into a fixed cache, some after palette bytes are
 * patched in place for the current level. Drawing helpers paint guards, pooled actors and
 * depth-sorted map objects. A message system pages wrapped text one word per tick; showMessage
 * must run first, since it sets up the text, cursor and saved mode that drawHud and drawDialog
 * then consume.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class Game extends GameCanvas implements Runnable {
	public static TileMap mainScene = null;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static boolean paused = false;
	public static boolean soundEnabled = false;
	/**
	 * Shared switches addressed by index; here flags[18] stays true while the current page still
	 * has words to lay out, and the layout code clears it at the end of a page or at the bottom
	 * limit.
	 */
	public static boolean[] flags = new boolean[28];
	public static ByteArrayInputStream[] soundStreams = null;
	public static int[] soundTypes = null;
	public static Player soundPlayer = null;
	public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
	private static int loadedSound = 0;
	private static int soundCount = 0;
	/**
	 * These five tables are indexed by levelIndex; a zero offset means loadImage leaves that image
	 * unpatched, e.g. level 2 copies 127*3+4 = 385 bytes from offset 434 over the bytes starting
	 * at 41.
	 */
	public static final short[] paletteOffsets = { 0, 0, 434, 0, 434, 0, 434 };
	public static final short[] paletteLengths = { 0, 0, 127, 0, 127, 0, 127 };
	/**
	 * A nonzero entry makes loadImage read images 50 to 81 from a second resource range, unless
	 * saveData[8] is 2.
	 */
	public static final short[] altImageFlags = { 0, 0, 440, 0, 440, 0, 272 };
	public static final short[] paletteOffsetsB = { 0, 0, 0, 209, 0, 209, 209 };
	public static final short[] paletteLengthsB = { 0, 0, 0, 52, 0, 52, 52 };
	public static final byte[] stageVariants = { 0, 0, 0, 3, 0, 0, 3 };
	public static int frameCount = 0;
	public static int keyPressed = 0;
	public static int keyReleased = 0;
	public static int keyState = 0;
	public static int keyState2 = 0;
	public static int actionState = 0;
	public static int cooldown = 0;
	public static boolean cameraDirty = false;
	public static short speed = 0;
	private static byte phase = 0;
	private static byte colIndex = 0;
	public static byte enemyCount2 = 0;
	public static byte previousInput = 0;
	public static byte difficulty = 0;
	/**
	 * saveData[8] holds the game mode to return to after a message, written by showMessage and
	 * restored by drawHud; loadImage also checks it before patching palettes.
	 */
	public static final byte[] saveData = new byte[1151];
	public static InputStream resourceStream = null;
	public static byte[] levelBytes = null;
	public static int levelCount = 0;
	public static int[] tileIndices = null;
	public static boolean exitRequested;
	public static boolean dirty = false;
	public static int phase2 = 0;
	public static byte gameMode = 0;
	public static long elapsedTime = 0L;
	public static long elapsedMillis2 = 0L;
	public static byte pauseTimer = 0;
	public static short idleCounter = 0;
	public static byte delay = 0;
	public static Random random = new Random();
	public static int bresenhamError = 0;
	public static int coins;
	public static int bonus;
	public static int targetX;
	public static int targetY;
	public static int cursorY = 0;
	public static int combo = 0;
	public static short keyPending = 4;
	public static int bossHealth = 0;
	public static int bossPhase = 0;
	public static byte lastKey = -1;
	private static int dirX;
	private static int dirY;
	public static int[] cmdArgs = new int[] { -1, -1, -1, -1 };
	/**
	 * Eight unit steps going clockwise from straight up in screen coordinates, where y grows
	 * downward.
	 */
	public static final byte[][] directions = new byte[][] { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 },
			{ -1, 1 }, { -1, 0 }, { -1, -1 } };
	public static int enemyCount3;
	public static boolean[] hiddenFlags = new boolean[3];
	public static int bankIndex = 0;
	public static int activeActors = 0;
	public static int ammo;
	/**
	 * Paired with dyTable, eight points at distance 2 forming a diamond, starting at (-2, 0).
	 */
	public static final short[] dxTable = new short[] { -2, -1, 0, 1, 2, 1, 0, -1 };
	public static final short[] dyTable = new short[] { 0, -1, -2, -1, 0, 1, 2, 1 };
	public static int frameIndex = 0;
	public static int spotlightWidth = 0;
	public static int spotlightHeight = 0;
	public static boolean[] actionDone = new boolean[7];
	public static boolean[] actionFlags = new boolean[3];
	/**
	 * Lazy image cache; a null slot means not loaded yet, so clearing a slot forces loadImage to
	 * read it again.
	 */
	public static Image[] images = new Image[82];
	public static byte[] charWidths = null;
	public static byte[] dataB = null;
	public static byte[] dataC = null;
	public static byte[] charCodeMap = null;
	public static short[] enemyX = null;
	public static short[] enemyY = null;
	public static short[] fontOffsetsB = null;
	public static short enemyCount;
	public static short selectedSlot = -1;
	public static int focusIndex = -1;
	public static int lastEventStep = -1;
	public static int barSize = 16;
	public static int actorCount;
	public static byte activeIndex = -1;
	public static int activeCount = 0;
	/**
	 * sortKeys and activeIndices are parallel arrays, always swapped together so each index keeps
	 * its depth key.
	 */
	public static int[] sortKeys = null;
	public static short[] activeIndices = null;
	private static int animTick = 0;
	private static int activeLength = 0;
	/**
	 * Receives the crossed low and high bounds from partition, since Java cannot return both.
	 */
	private static int[] partitionResult = new int[2];
	/**
	 * Countdown for drawSortedSprites: at 0 the order is rebuilt and the counter reset to 3, so
	 * sorting happens on one call in four.
	 */
	private static byte dirtyFlag = 0;
	public static Actor bossSprite;
	public static Sprite hud;
	public static Sprite cursor;
	public static Actor[] actorPool = new Actor[25];
	public static Actor[] actors = null;
	public static int[] actorIds = null;
	public static int[] bulletIndices = null;
	public static short[] cooldowns = new short[6];
	public static byte[][] spreadTableX = new byte[][] { { 0, -8, -8 }, { 0, 8, 8 }, { 0, -8, 8 }, { 0, 0, 0 } };
	public static byte[][] spreadTableY = new byte[][] { { 0, -8, 8 }, { 0, -8, 8 }, { 0, 0, 0 }, { 0, -8, 8 } };
	public static byte ammo2 = 4;
	public static byte jumpState = 0;
	public static Actor player;
	public static Actor companion;
	public static byte levelIndex = 0;
	public static long splashStartMillis = 0L;
	public static long frameTime = 0L;
	public static Actor bonusActor;
	public static Actor dialogSprite;
	public static Actor balloonSprite;
	public static int balloonX = 0;
	public static int balloonY = 0;
	public static int balloonTimer = 0;
	public static int textPos = 0;
	public static int lastCommand = 0;
	public static int blinkCount = 0;
	public static short bulletSpeed = 0;
	public static int messageId;
	public static String currentText;
	public static String currentWord;
	public static int textCursorX = 0;
	public static int textCursorY = 0;
	public static int textMarginX = 0;
	public static int scrollOffset = 0;
	public static short cloudSpeed = 0;
	public static int pageLine = 0;
	public static byte lineCount = 0;
	public static short lastInput = -1;
	public static byte cooldown2 = -1;
	public static long elapsedMillis;
	public static long playStartMillis;
	public static short[] hitCounts = new short[6];
	public static short[] backupXs = new short[6];
	public static short ammoCount;
	public static short backupScore;
	public static short checksum;
	public static byte comboTimer = 0;
	public static Random rngEffect;
	public static final int[] scoreTable = new int[] { 65, 70, 75 };
	public static final int[] scoreThresholds = new int[] { 45, 50, 65 };
	public static final short[] arrowX = new short[] { 119, 107, 131, 156 };
	public static final short[] arrowY = new short[] { 179, 193, 193, 187 };
	public static final short[] rowCounts = new short[] { 90, 90, 114 };
	public static final short[] rowOffsets = new short[] { 176, 188, 188 };
	public static final short[] rowStarts = new short[] { 48, 24, 24 };
	public static final short[] rowSizes = new short[] { 14, 6, 6, 8 };
	public static final short[] frameTable = new short[] { 3, 142, 160 };
	public static byte animFrame3 = 0;
	public static byte blink = 0;
	public static String configValue = "";
	public static byte bonusType;
	public static byte savedMode;
	public static byte animFrame2;
	public static byte[] moveTable;
	public static byte moveIndex = 1;
	private static int lastSeen = -999;
	public boolean started = false;
	public static Graphics backBuffer;
	public long lastTick;
	public static int shotCooldown = 0;
	public static byte cursorFrame = 9;
	public static int readPos = 0;
	public static int[][] cellMap = new int[][] { { 3, 4, 5, 6, 7, 8, 1, 0 }, { 0, 10, 13, 54, 56 },
			{ 0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0 }, { 32, 33, 52, 53 }, { 36, 57, 15 },
			{ 37, 58, 59 }, { 37, 58, 59 }, { 27, 39, 40, 41, 42, 43, 44, 45, 1, 2 }, { 23, 10, 13, 3, 1, 2 },
			{ 24, 31, 30, 1, 2 }, { 31, 54, 2 }, { 30, 0, 2 }, { 25, 0, 2 }, { 38, 52, 53 },
			{ 28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2 }, { 29, 52, 53 }, { 66, 52, 53 }, { 96, 29, 15, 1, 0 },
			{ 97, 54, 0 }, { 63, 97, 17, 0 }, { 22, 0, 2 }, { 34, 52, 53 }, { 35, 52, 53 }, { 0, 54, 15 } };
	/**
	 * Each row has the same length as the cellMap row at the same position, giving one entry here
	 * per cell entry there.
	 */
	public static byte[][] menuActions = new byte[][] { { 0, 1, 1, 1, 1, 1, 1, 0 }, { 0, 12, 12, 12, 22 },
			{ 0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0 }, { 0, 26, 26, 27 }, { 15, 15, 31 }, { 16, 16, 17 },
			{ 16, 16, 17 }, { 0, 18, 18, 18, 18, 18, 18, 18, 18, 19 }, { 0, 22, 22, 23, 12, 19 },
			{ 0, 24, 25, 12, 19 }, { 0, 0, 19 },
			{ 0, 0, 19 }, { 0, 0, 19 }, { 26, 26, 27 }, { 0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19 }, { 26, 26, 27 },
			{ 26, 26, 27 }, { 0, 30, 31, 12, 0 }, { 29, 29, 0 }, { 0, 4, 4, 0 }, { 0, 0, 19 }, { 26, 26, 27 },
			{ 26, 26, 27 }, { 26, 26, 31 } };
	public static int[] currentPage;
	public static int hpLimit;
	public static int bonusCount;
	public static int accumulator;
	public static int delayTicks;
	public static int respawnX;
	public static int loopCounter;
	public static int flashCounter;
	public static int charIndex;
	private static String[] lines = new String[150];
	private static byte[][][] stageData;
	private static byte[][] stageRows;
	private static char[] nameChars = new char[4];
	private static int nameLength = 0;
	private static String message;
	public static int eventCount = 0;
	public static String[] messages = new String[10];
	public static long[] playerScores = new long[10];
	public static byte[] rankOrder = new byte[10];
	private static boolean firstRun = true;
	private static boolean pending = false;
	public static byte colorIndex = 0;
	public static byte bitCount = 0;
	public static byte subState = 0;
	private static byte[] bufferBytes;
	private static int fieldWidth = 39;
	private static int fieldHeight = 24;
	private static int lineStep = 0;
	private static int cursorCol = 0;
	private static long phaseStartMillis = 0L;
	private static String rawText;
	private static byte introPhase = 0;
	private static byte flagIndex = 0;
	private static int lastInputKey = 0;
	private static int blinkFlag = 0;
	public static int currentSound = -1;
	/**
	 * Monitor the sound worker waits on; posting code must notify it for queued requests to run.
	 */
	public static final Object lock = new Object();
	private static Vector eventQueue = new Vector();
	public static boolean queueBusy = false;
	public static int queueSize;

	public Game() {
		// Passing false keeps key events flowing to the canvas key callbacks as well as to the
		// polled key state.
		super(false);
		Display.getDisplay(CMIDlet.instance).setCurrent(this);
		// Starts this canvas's own run method as the main loop thread.
		new Thread(this).start();
		setFullScreenMode(true);
		// Worker thread that handles queued sound requests
		new Thread(new Runnable() {
			public final void run() {
				while (!exitRequested) {
					try {
						synchronized (lock) {
							// Blocks until notified unless requests are already queued; an
							// interrupt is swallowed and the queue is drained anyway.
							if (eventQueue.isEmpty()) {
								lock.wait();
							}
						}
					} catch (InterruptedException ie) {
					}
					int[] array = null;
					do {
						// When the queue is empty, continue jumps to the while test, which sees
						// null and ends the drain so the thread goes back to waiting.
						if ((array = takeEvent()) == null)
							continue;
						// Request layout is {command, sound id, loop flag}: 0 plays array[1] and
						// treats array[2] == 1 as true, 1 stops, 2 loads all sounds, 4 prepares
						// one; other codes are ignored.
						switch (array[0]) {
						case 0:
							playSound(array[1], array[2] == 1);
							break;
						case 1:
							stopSound();
							break;
						case 2:
							loadSounds();
							break;
						case 4:
							prepareSound(array[1]);
							break;
						default:
							break;
						}
					} while (array != null);
				}
			}
		}).start();
	}

	public static final void loadImage(int index) {
		// Already cached images are never reloaded, which also means a palette change takes effect
		// only after the slot is cleared.
		if (images[index] != null) {
			return;
		}
		try {
			// Index 49 reads the same resource as index 8, then differs only by the byte copy
			// below; names are one-based, so index 3 reads "/i4".
			int i = index == 49 ? 8 : index;
			byte[] data = Game
					.readResource(new StringBuffer().append("/i").append((i + 1)).toString());
			switch (index) {
			case 3:
			case 29:
				// The patch rewrites the palette region of the image bytes before decoding, so the
				// same resource yields level-specific colours.
				if ((Game.paletteOffsets[Game.levelIndex] != 0) && (Game.saveData[8] != 2)) {
					System.arraycopy(data, Game.paletteOffsets[Game.levelIndex], data, 41,
							(Game.paletteLengths[Game.levelIndex] * 3 + 4));
				}
				break;
			case 7:
				if (Game.paletteOffsetsB[Game.levelIndex] != 0) {
					System.arraycopy(data, Game.paletteOffsetsB[Game.levelIndex], data, 41,
							(Game.paletteLengthsB[Game.levelIndex] * 3 + 4));
				}
				break;
			case 49:
				System.arraycopy(data, 128, data, 41, 79);
				break;
			default:
				// For images 50 to 81 the resource number is shifted by 32, e.g. index 50 reads
				// "/i83" instead of "/i51".
				if (index >= 50 && index <= 81 && Game.altImageFlags[Game.levelIndex] != 0
						&& Game.saveData[8] != 2) {
					data = Game.readResource(
							new StringBuffer().append("/i").append(index + 1 + 32).toString());
				}
				break;
			}
			Game.images[index] = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			pause(300);
		}
	}

	public static final void addKill(short vSys, short stepX) {
		// vSys must be 0 to 5 to fit hitCounts; stepX is added to ammoCount unchecked.
		hitCounts[vSys]++;
		ammoCount += stepX;
	}

	/**
	 * keyPressed is left alone, so only the polled and released state is cleared.
	 */
	public static final void resetInput() {
		keyReleased = 0;
		keyState = 0;
		keyState2 = 0;
		actionState = 0;
	}

	/**
	 * Paint order sets layering: guards first, then pool actors with a slot assigned, then up to
	 * four extra actors on top when flag is set.
	 */
	private static final void drawSprites(Graphics graphics, boolean flag) {
		for (int i = 0; i < TileMap.guardCount; i++) {
			if (TileMap.guardPool[i] != null) {
				TileMap.guardPool[i].paint(graphics);
			}
		}
		for (int i = 0; i < 25; i++) {
			if (actorPool[i] != null && actorPool[i].selectedSlot >= 0) {
				actorPool[i].paint(graphics);
			}
		}
		if (flag) {
			for (int i = 0; i < 4; i++) {
				if (actors != null && actors[i] != null) {
					actors[i].paint(graphics);
				}
			}
		}
	}

	private static final void drawSpritesOfType(Graphics graphics, byte vSys) {
		// Only the first actorCount map objects are scanned, and wandering ones are skipped.
		for (int i = 0; i < actorCount; i++) {
			if (TileMap.objects[i] != null && TileMap.objects[i].sprite.kind == vSys
					&& !TileMap.objects[i].wandering) {
				TileMap.objects[i].paint(graphics);
			}
		}
	}

	// Quicksort partition step; the resulting bounds are left in partitionResult
	private static final void partition(int low, int high) {
		// Hoare-style partition around the middle key; loops stop on keys equal to the pivot, so
		// equal keys may land on either side. For keys {5,1,3} on 0..2 the pivot is 1, positions 0
		// and 1 swap to {1,5,3}, and the bounds end as low 1, high 0.
		int pivot = sortKeys[((low + high) >> 1)];
		while (true) {
			while (sortKeys[low] < pivot) {
				low++;
			}
			while (sortKeys[high] > pivot) {
				high--;
			}
			if (low <= high) {
				int tmpInt = sortKeys[low];
				sortKeys[low] = sortKeys[high];
				sortKeys[high] = tmpInt;
				short tmpShort = activeIndices[low];
				activeIndices[low] = activeIndices[high];
				activeIndices[high] = tmpShort;
				low++;
				high--;
			}
			if (low > high) {
				partitionResult[0] = low;
				partitionResult[1] = high;
				return;
			}
		}
	}

	private static final void quickSort(int low, int high) {
		if (low < high) {
			partition(low, high);
			// The left bound is copied before recursing because the first recursive call
			// overwrites partitionResult.
			int l = partitionResult[0];
			quickSort(low, partitionResult[1]);
			quickSort(l, high);
		}
	}

	// Draws visible objects of kind 1 ordered by depth; the order is rebuilt every fourth frame
	private static final void drawSortedSprites(Graphics graphics) {
		int count = 0;
		// Only visible kind-1 objects are collected, keyed by depth, and sorted ascending so
		// deeper values paint later and appear on top.
		if (dirtyFlag == 0) {
			activeLength = 0;
			short i = 0;
			while (i < actorCount) {
				if ((TileMap.objects[i] != null)
						&& (!TileMap.objects[i].wandering)
						&& (TileMap.objects[i].sprite.kind == 1)
						&& (TileMap.objects[i].onScreen)) {
					sortKeys[count] = TileMap.objects[i].sprite.depth;
					activeIndices[(count++)] = i;
					activeLength += 1;
				}
				i = (short) (i + 1);
			}
			// With no visible objects this becomes quickSort(0, -1), which does nothing, and the
			// paint loop below draws nothing.
			quickSort(0, activeLength - 1);
			dirtyFlag = 3;
		} else {
			dirtyFlag -= 1;
		}
		// On the three calls between rebuilds the cached index list is repainted as it stands.
		for (int i = 0; i < activeLength; i++) {
			TileMap.objects[activeIndices[i]].paint(graphics);
		}
	}

	/**
	 * Leaves the dialog: subStates 2 and 8 request screen 18, subState 4 resets the balloon and
	 * requests screen 17 with image 45 loaded, others only clear images.
	 */
	private static final void onMenuSelect() {
		flags[1] = false;
		clearImages();
		switch (subState) {
		case 2:
		case 8:
			setScreen(18, 0);
			break;
		case 4:
			balloonY = 0;
			balloonX = 0;
			balloonTimer = 0;
			loadImage(45);
			setScreen(17, 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Does not switch at once; it records the target screen and row and arms phase2 and delay for
	 * the loop that reads them.
	 */
	public static final void setScreen(int screen, int row) {
		phase2 = 6;
		delay = 14;
		idleCounter = 0;
		flags[6] = false;
		respawnX = screen;
		loopCounter = row;
	}

	private static final void drawDialog(Graphics graphics) {
		graphics.setClip(0, 0, 176, 207);
		// One 23-pixel band per palette colour forms the backdrop.
		for (int i = 0; i < Palette.colors.length; i++) {
			graphics.setColor(Palette.colors[i]);
			graphics.fillRect(0, 23 * i, 176, 23);
		}
		dialogSprite.setPosition(0, 0);
		// On the first frame of a page with text pending, the scrolling sprite is reset and
		// mirrored.
		if ((lastCommand == 0) && flags[18]) {
			dialogSprite.sprite.moveTo(0, 0);
			dialogSprite.sprite.mirror = true;
			scrollOffset = 0;
		}
		// Scroll position and step are carried in statics between frames and fed back after
		// advance.
		dialogSprite.sprite.moveTo(0, scrollOffset);
		dialogSprite.sprite.scrollStep = cloudSpeed;
		dialogSprite.paint(graphics);
		dialogSprite.sprite.advance();
		scrollOffset = dialogSprite.sprite.scrollPos;
		cloudSpeed = dialogSprite.sprite.scrollStep;
		graphics.setColor(11911373);
		graphics.fillRect(0, 147, 176, 14);
		graphics.setColor(8073539);
		graphics.drawLine(0, 146, 176, 146);
		graphics.drawLine(0, 161, 176, 161);
		if ((lastCommand == 0) && flags[18]) {
			graphics.setColor(790);
			graphics.fillRect(0, 162, 176, 46);
		}
		drawText(graphics, getText(202), 3, 150, (byte) 5, 4, 0);
		drawText(graphics, getText(15), 175, 197, (byte) 4, 8, 0);
		drawText(graphics, getText(54), 1, 197, (byte) 4, 4, 0);
		if (flags[18]) {
			// A new word is laid out only every tenth frame, giving a typewriter pace.
			if (lastCommand % 10 == 0) {
				drawWrappedText(graphics, currentText, 164, 192);
			}
			lastCommand += 1;
		}
		if ((keyState & 0x1021) != 0) {
			if (lineCount > 0) {
				// Skip to the start of the next page, past the next '\r'
				int pos = textPos;
				char c = currentText.charAt(pos);
				while (pos < currentText.length()) {
					if (c != '\r') {
						pos++;
						c = currentText.charAt(pos);
					} else {
						pos++;
						break;
					}
				}
				textPos = pos;
				int count = 0;
				lineCount -= 1;
				// Setting lastCommand to -1 means the increment next frame brings it to 0, so the
				// page after that restarts exactly like the first frame.
				lastCommand = -1;
				// x returns to the textMarginX margin and y restarts at 164.
				textCursorX = textMarginX;
				textCursorY = 164;
				flags[18] = true;
			} else {
				// Dropping image 40 frees it and makes loadImage read it again next time.
				images[40] = null;
				onMenuSelect();
			}
		} else if ((keyState & 0x40) != 0) {
			resetInput();
			images[40] = null;
			enterPage(16, 0);
			delayTicks = 24;
			flags[1] = true;
			flags[17] = true;
		}
	}

	// Lays out the next word of the text; stops at the bottom limit or at the end of a page
	private static final void drawWrappedText(Graphics graphics, String text, int x, int bottom) {
		// Each call emits at most one word: it scans from textPos to the next space, '\n' or '\r',
		// lower-casing A to Z so the width lookup through charCodeMap and charWidths works on one
		// case.
		int count = 0;
		int i = 0;
		for (int j = textPos; j < text.length(); j++) {
			int k = j;
			int c = 0;
			while ((c != ' ') && (c != '\n') && (c != '\r')) {
				if ((c = text.charAt(k)) >= 'A' && c <= 'Z') {
					c += 32;
				}
				if ((c != ' ') && (c != '\n') && (c != '\r')) {
					count += charWidths[charCodeMap[c]];
				}
				k++;
				if (k >= text.length()) {
					break;
				}
			}
			// For a space or '\r' terminator, 2 pixels of spacing are added and the word is drawn
			// at the cursor, which then moves right by its width; e.g. "Go " adds the widths of
			// 'g' and 'o' plus 2. At the bottom limit the page is marked done instead.
			if (c != '\n') {
				count += 2;
				currentWord = text.substring(j, k);
				textPos = textCursorY < bottom ? k : j - 1;
				if (textCursorY < bottom) {
					drawText(graphics, currentWord, textCursorX, textCursorY, (byte) 4, 4, 176);
					textCursorX += count;
					return;
				}
				flags[18] = false;
				return;
			}
			// After a '\n', a following '\r' draws the pending text and ends the page; otherwise
			// the text is drawn, the cursor drops 8 pixels to the margin and scanning goes on.
			if (text.charAt(k) == '\r') {
				currentWord = text.substring(j, k);
				drawText(graphics, currentWord, textCursorX, textCursorY, (byte) 4, 4, 176);
				textPos = k;
				flags[18] = false;
				return;
			}
			if (textCursorY >= bottom) {
				textPos = j - 1;
				flags[18] = false;
				return;
			}
			currentWord = text.substring(j, k);
			drawText(graphics, currentWord, textCursorX, textCursorY, (byte) 4, 4, 176);
			textCursorY += 8;
			textCursorX = textMarginX;
			textPos = k;
			count = 0;
			j = Math.max(j, k - 1);
		}
	}

	private static final void drawHud(Graphics graphics) {
		// The first frame of a message draws the fixed frame: spotlight, black bands, HUD, border
		// boxes and bonusActor showing frame bulletSpeed near the camera origin.
		if (lastCommand == 0) {
			drawSpotlight(graphics);
			graphics.setClip(0, 0, 176, 207);
			blinkCount = 0;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 40);
			graphics.fillRect(0, 174, 176, 33);
			drawHud2(graphics);
			graphics.setColor(0);

			graphics.fillRect(0, 169, 176, 24);
			graphics.setColor(3105880);
			graphics.drawRoundRect(0, 169, 39, 28, 3, 3);
			graphics.drawRoundRect(40, 169, 136, 28, 3, 3);

			bonusActor.setPosition(cameraX + 0, cameraY + 158 + 2);
			bonusActor.sprite.moveTo(bulletSpeed, 0);
			bonusActor.paint(graphics);
			drawText(graphics, getText(60), 0, 199, (byte) 4, 4, 176);
		}
		// Once the page is fully laid out, the top band is cleared and text 161 is shown there.
		if (!flags[18]) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 40);
			drawText(graphics, getText(161), 0, 16, (byte) 4, 3, 176);
		}
		// A word is laid out every seventh frame; blinkCount counts calls that did not move
		// textPos, which happens once textPos reaches the end of the text while flags[18] stays
		// set.
		if ((lastCommand % 7 == 0) && flags[18]) {
			int count = textPos;
			drawWrappedText(graphics, currentText, 169, 193);
			blinkCount += (count == textPos ? 1 : 0);
		}
		lastCommand += 1;
		int i = keyState;
		// This key restores the saved mode and either focuses the weight of the selected node or,
		// with no slot selected, raises flags[11].
		if ((i & 0x20) != 0) {
			gameMode = saveData[8];
			if (selectedSlot >= 0) {
				focusIndex = TileMap.nodeWeight[selectedSlot];
			} else {
				flags[11] = true;
			}
		} else {
			// Advancing only after a page is done: the cursor resets to (42, 171), textPos skips
			// one separator character and one page is counted off.
			if (((i & 0x1001) != 0) && !flags[18]) {
				lastCommand = -1;
				textCursorX = 42;
				textCursorY = 171;
				textPos += 1;
				lineCount -= 1;
				flags[18] = true;
			}
			if (handleMenuKey()) {
				return;
			}
			// Two stalled layout calls mean the text has run out, so the message closes on its
			// own.
			if ((blinkCount >= 2) && flags[18]) {
				gameMode = saveData[8];
				if (selectedSlot < 0) {
					flags[11] = true;
				}
			}
		}
	}

	public static final void showMessage(int id, short s) {
		postEvent(20, false);
		messageId = id;
		// A value of 255 means to show TileMap.lastHit as the bonus frame instead of s.
		bulletSpeed = s == 255 ? TileMap.lastHit : s;
		// The previous mode is saved only when not already in mode 6, so a message opened over
		// another keeps the original mode to return to.
		if (gameMode != 6) {
			saveData[8] = gameMode;
		}
		gameMode = 6;
		textPos = 0;
		lastCommand = 0;
		bankIndex = 0;
		activeActors = 0;
		// Text is pre-wrapped once here; the paging code later relies on the '\n' and '\r' markers
		// in currentText.
		currentText = wrapText(backBuffer, getText(messageId), 24, (byte) 4, 131);
		currentWord = "";
		// Layout starts at x 42, y 171, and 42 also becomes the left margin that each new line
		// returns to.
		textCursorX = 42;
		textCursorY = 171;
		textMarginX = textCursorX;
		flags[18] = true;
	}
}
