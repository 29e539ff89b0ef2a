/*
 * Keeps the game's shared state in static fields and moves it between a fixed-size byte buffer,
 * the record store and bundled resource files, reading and writing through one shared cursor,
 * recordPos. accessRecordStore fills or reads the buffer from offset 13 and hands the game-state
 * section at offset 151 to saveGame; the read path of saveGame must consume fields in exactly the
 * order the write path produced them. loadTexts unpacks a text resource into per-id byte strings
 * that getText, getMenuText and splitHelp turn into strings. enterMenu sets up a menu;
 * navigateMenu, drawMenu and drawLines then handle it from key bits in keysHeld.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	// Fields
	public static int cameraX2 = 0;
	public static int cameraY2 = 0;
	public static boolean[] flags = new boolean[28];
	public static int speed = 1;
	public static ByteArrayInputStream[] soundStreams = null;
	public static int[] soundIds = null;
	public static Player[] players = null;
	private static int[] scratchA;
	public static final short[] glyphAdvance;
	public static final short[] altSizes;
	public static final byte[] cellTypes;
	public static final byte[] cellFlags;
	public static int cols;
	public static int keysHeld;
	public static boolean dirty;
	public static short cursorIndex;
	public static boolean[] enabledActions;
	public static byte mode2;
	public static byte lastMode;
	/**
	 * Buffer written to and read from the record store (1151 bytes per record); its low indexes
	 * hold settings that many methods test, and the save data starts at offset 13.
	 */
	public static final byte[] saveRecord;
	public static byte[] binData;
	public static int binCount;
	public static int[] activeFlags;
	public static int exitCode;
	public static long startTime;
	public static long elapsedFrames;
	public static byte dirY;
	public static int errorAccum;
	public static int coins2;
	public static int bonusTimer;
	public static int animTimer2;
	public static int cameraStartX;
	public static int cameraStartY;
	public static int camY;
	public static short currentStage;
	public static byte activeSlot;
	public static int count;
	public static int logoHeight;
	public static boolean[] achievements;
	public static boolean[] handled;
	public static short[] bossOffsets;
	public static short eventPointCount;
	public static short activeIndex;
	public static int frameCounter;
	public static int lastEventStep;
	public static int barSize;
	public static int entityLimit;
	public static byte selectedIndex;
	public static int activeEnemies;
	public static Actor cursorSprite;
	public static byte commandCount;
	public static Sprite player;
	public static Sprite headerSprite;
	public static Sprite characterSprite;
	public static short actionTimer;
	public static long elapsedMillis;
	public static long lastFrameTime2;
	public static short[] buttonHeld;
	public static short[] bestScores;
	public static short totalScore;
	public static short bonusPoints;
	public static byte deathCount;
	public static final short[] animSpeeds;
	public static final short[] animStartFrames;
	/**
	 * Shared read/write cursor for every byte helper below; each caller must set it before a
	 * sequence of reads or writes.
	 */
	public static int recordPos;
	/**
	 * One row per menu: index 0 is the title text id (low 7 bits), 1..length-3 are item text ids,
	 * and the last two are soft-key labels; bit 128 on an item hides it from navigation and
	 * drawing.
	 */
	public static int[][] menuLayout;
	/**
	 * Command ids passed to handleCommand, indexed like the matching menuLayout row.
	 */
	public static byte[][] menuFlags;
	public static int[] menuItems;
	public static int cameraX;
	public static int cameraY;
	public static int scrollSpeedX;
	public static int currentMenu;
	public static int currentState;
	public static int lineCount;
	public static int firstLine;
	/**
	 * Wrapped text lines filled by wrapText; lineCount counts them and firstLine is the first one
	 * shown.
	 */
	private static String[] lines;
	private static byte[][][] mapTiles;
	/**
	 * Text strings unpacked by loadTexts, indexed by text id.
	 */
	private static byte[][] textData;
	private static char[] keyChars;
	private static int nameCursor;
	private static String cacheKey;
	public static String[] entries;
	public static long[] playerScores;
	public static byte[] playerRank;
	public static byte autoSave;
	public static boolean disabled;

	// Prepares a stepwise (Bresenham-style) movement towards the given point.
	private static void setTarget(int x, int y) {
		// Offsets the point by fixed amounts and clamps it to the map, so the target never leaves
		// 0..mapWidth by 0..mapHeight.
		x -= 66;
		if (x < 0) x = 0;
		if (x > GameWorld.mapWidth) x = GameWorld.mapWidth;
		y -= 76;
		if (y <= 0) y = 0;
		else if (y >= GameWorld.mapHeight) y = GameWorld.mapHeight;
		animTimer2 = x;
		cameraStartX = y;
		// Absolute distances go into cameraStartY (vertical) and camY (horizontal), and their
		// signs into bonusTimer and coins2, so later steps only add a sign per step.
		cameraStartY = cameraStartX - cameraY2;
		camY = animTimer2 - cameraX2;
		if (cameraStartY < 0) {
			cameraStartY = -cameraStartY;
			bonusTimer = -1;
		} else {
			bonusTimer = 1;
		}

		if (camY < 0) {
			camY = -camY;
			coins2 = -1;
		} else {
			coins2 = 1;
		}

		// With no distance in either direction no move is started and flags[8] is cleared.
		if (camY == 0 && cameraStartY == 0) {
			flags[8] = false;
		} else {
			// Doubling lets the initial error use half a distance without fractions; e.g. dx 10,
			// dy 4 doubles to 20 and 8, and the larger axis gives errorAccum = 20 - 4 = 16.
			cameraStartY <<= 1;
			camY <<= 1;
			if (camY > cameraStartY) {
				errorAccum = camY - (cameraStartY >> 1);
			} else {
				errorAccum = cameraStartY - (camY >> 1);
			}

			flags[8] = true;
		}
	}

	public static short readU8(byte[] buf) {
		return (short)(buf[recordPos++] & 255);
	}

	/**
	 * Little-endian: bytes 1 and 2 give 1 + 2*256 = 513; the cast to short makes values above
	 * 32767 negative.
	 */
	public static short readU16(byte[] buf) {
		int i = (buf[recordPos] & 255) + ((buf[recordPos + 1] & 255) << 8);
		recordPos += 2;
		return (short)i;
	}

	private static int readInt(byte[] buf) {
		int i = (buf[recordPos] & 255) | (buf[recordPos + 1] & 255) << 8 | (buf[recordPos + 2] & 255) << 16 | (buf[recordPos + 3] & 255) << 24;
		recordPos += 4;
		return i;
	}

	/**
	 * Stores only the low 32 bits as two little-endian halves, the 4 bytes that readInt reads
	 * back.
	 */
	private static void writeLong(long v) {
		writeShort((int)(v & 65535L));
		writeShort((int)(v >> 16 & 65535L));
	}

	private static void writeShort(int v) {
		saveRecord[recordPos++] = (byte)(v & 255);
		saveRecord[recordPos++] = (byte)(v >> 8 & 255);
	}

	/**
	 * A one-byte length prefix followed by the raw bytes; readString reads this same layout.
	 */
	private static void writeString(byte[] b) {
		saveRecord[recordPos++] = (byte)b.length;
		System.arraycopy(b, 0, saveRecord, recordPos, b.length);
		recordPos += b.length;
	}

	private static String readString() {
		String s = new String(saveRecord, recordPos + 1, saveRecord[recordPos]);
		recordPos += saveRecord[recordPos] + 1;
		return s;
	}

	private static void accessRecordStore(boolean isWrite, boolean isSave) {
		// Starts after the header bytes at 0..12, which are still stored because the whole buffer
		// is written as one record.
		recordPos = 13;
		RecordStore rs = null;

		try {
			// Opens the store, creating it if missing; only the first record is ever read or
			// replaced.
			rs = RecordStore.openRecordStore("DF", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (isWrite) {
				writeString(cacheKey.getBytes());
				writeShort(bonusPoints);
				// saveRecord[11] sets how many score entries are stored, each as name, 4-byte
				// score and one rank byte.
				for (int i = 0; i < saveRecord[11]; i++) {
					writeString(entries[i].getBytes());
					writeLong(playerScores[i]);
					saveRecord[recordPos++] = playerRank[i];
				}

				// The full game state is added only when saveRecord[12] is not 100; isWrite is
				// passed so saveGame writes when this call writes and reads when it reads.
				if (isSave && saveRecord[12] != 100) {
					saveGame(isWrite);
				}

				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), saveRecord, 0, 1151);
				} else {
					rs.addRecord(saveRecord, 0, 1151);
				}
			} else if (re.hasNextElement()) {
				rs.getRecord(re.nextRecordId(), saveRecord, 0);
				cacheKey = readString();
				bonusPoints = readU16(saveRecord);

				for (int i = 0; i < saveRecord[11]; i++) {
					entries[i] = readString();
					playerScores[i] = readInt(saveRecord);
					playerRank[i] = saveRecord[recordPos++];
				}

				if (isSave && saveRecord[12] != 100) {
					saveGame(isWrite);
				}
			} else {
				// Reading with no stored record leaves the buffer as it was and only raises
				// flags[0].
				flags[0] = true;
			}

			re.destroy();
		} catch (Exception ignored) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
	}

	// Writes or restores the game state stored from offset 151 of the record buffer.
	private static void saveGame(boolean isSave) {
		// Nothing is saved or restored while saveRecord[8] is non-zero.
		if (saveRecord[8] != 0) {
			return;
		}

		recordPos = 151;
		int i;
		int id1;
		Sprite s1;
		Sprite entity;
		if (isSave) {
			saveRecord[recordPos++] = saveRecord[10];
			saveRecord[recordPos++] = deathCount;
			writeShort(bonusPoints);

			for (i = 0; i < eventPointCount; i++) {
				saveRecord[recordPos++] = (byte)(GameWorld.enemyAlive[i] ? 1 : 0);
			}

			// The enemy flags always take 20 bytes, so the fields after them stay at fixed
			// positions whatever eventPointCount is.
			recordPos += 20 - eventPointCount;

			for (i = 0; i < GameWorld.sprites.length; i++) {
				entity = GameWorld.sprites[i];

				// A sprite missing from GameWorld.sprites may still exist in spriteSlots under the
				// same slotIndex; that copy is saved instead.
				for (id1 = 0; id1 < GameWorld.count; id1++) {
					if (GameWorld.spriteSlots[id1] != null && GameWorld.spriteSlots[id1].slotIndex == i) {
						entity = GameWorld.spriteSlots[id1];
						break;
					}
				}

				// A sprite is stored only while it has hp or extra left; kind 0 adds its position
				// and kind 2 with subtype 4 adds its extra byte.
				if (entity != null && (entity == null || entity.hp > 0 || entity.extra > 0)) {
					saveRecord[recordPos++] = 1;
					writeShort(entity.hp);
					if (entity.kind == 0) {
						writeShort(entity.actor.x);
						writeShort(entity.actor.y);
					} else if (entity.kind == 2 && entity.subtype == 4) {
						saveRecord[recordPos++] = entity.extra;
					}
				} else {
					saveRecord[recordPos++] = 0;
				}
			}

			for (i = 0; i < buttonHeld.length; i++) {
				writeShort(buttonHeld[i]);
			}

			writeShort(cameraX2);
			writeShort(cameraY2);
			writeShort(player.actor.x);
			writeShort(player.actor.y);
			writeShort(totalScore);
			saveRecord[recordPos++] = selectedIndex;
			// elapsedMillis is stored in 4 bytes, so only its low 32 bits survive a round trip.
			writeLong(elapsedMillis);
			saveRecord[recordPos++] = (byte)(handled[0] ? 1 : 0);
			saveRecord[recordPos++] = (byte)(handled[2] ? 1 : 0);
			saveRecord[recordPos++] = (byte)(flags[20] ? 1 : 0);
			saveRecord[recordPos++] = (byte)(flags[19] ? 1 : 0);
			saveRecord[recordPos++] = (byte)(flags[5] ? 1 : 0);
			saveRecord[recordPos++] = (byte)player.actor.direction;
			saveRecord[recordPos++] = (byte)player.targetIndex;
			saveRecord[recordPos++] = (byte)(handled[1] ? 1 : 0);
			saveRecord[recordPos++] = Sprite.moveX;
			saveRecord[recordPos++] = Sprite.moveY;
			saveRecord[recordPos++] = Sprite.pendingCmd;
			saveRecord[recordPos++] = GameWorld.sprites[selectedIndex].frame;
			saveRecord[recordPos++] = (byte)GameWorld.sprites[selectedIndex].targetIndex;

			for (i = 0; i <= 2; i++) {
				writeShort(Sprite.pathX[i]);
				writeShort(Sprite.pathY[i]);
			}

			writeShort(Sprite.stepX);
			writeShort(Sprite.stepY);
		} else {
			// From here the load path must read each field in the same order and size the write
			// path above used.
			saveRecord[10] = saveRecord[recordPos++];
			deathCount = saveRecord[recordPos++];
			bonusPoints = readU16(saveRecord);

			for (i = 0; i < eventPointCount; i++) {
				GameWorld.enemyAlive[i] = saveRecord[recordPos++] == 1;
			}

			recordPos += 20 - eventPointCount;
			if (flags[26]) {
				flags[25] = true;
			}

			// Each living enemy is replayed through tickPlayState with activeIndex, frameCounter,
			// lastEventStep and barSize set first.
			for (id1 = 0; id1 < GameWorld.enemyAlive.length; id1++) {
				if (GameWorld.enemyAlive[id1]) {
					activeIndex = (short)id1;
					frameCounter = GameWorld.spriteFrames[activeIndex];
					lastEventStep = -2;
					barSize = 16;
					tickPlayState();
				}
			}

			for (i = 0; i < GameWorld.sprites.length; i++) {
				s1 = GameWorld.sprites[i];
				// A zero presence byte means the sprite was gone at save time, so the live one is
				// passed to recordEntity and removed.
				if (saveRecord[recordPos++] == 0) {
					if (GameWorld.sprites[i] != null) {
						recordEntity(GameWorld.sprites[i]);
						GameWorld.sprites[i] = null;
					}
				} else {
					if (s1 == null) {
						for (id1 = 0; id1 < GameWorld.spriteSlots.length; id1++) {
							if (GameWorld.spriteSlots[id1] != null && GameWorld.spriteSlots[id1].slotIndex == i) {
								s1 = GameWorld.spriteSlots[id1];
								break;
							}
						}
					}

					s1.hp = readU16(saveRecord);
					if (s1.kind == 0) {
						s1.actor.x = readU16(saveRecord);
						s1.actor.y = readU16(saveRecord);
						s1.refreshBounds();
					} else if (s1.kind == 2 && s1.subtype == 4) {
						s1.extra = saveRecord[recordPos++];
						// A restored kind-2, subtype-4 sprite with no hp is put straight into its
						// dying state, with the current time as its deathTime.
						if (s1.hp <= 0) {
							s1.active = false;
							s1.dying = true;
							s1.deathTime = System.currentTimeMillis();
						}
					}
				}
			}

			for (i = 0; i < buttonHeld.length; i++) {
				buttonHeld[i] = readU16(saveRecord);
				// bestScores starts out equal to the restored buttonHeld values.
				bestScores[i] = buttonHeld[i];
			}

			cameraX2 = readU16(saveRecord);
			cameraY2 = readU16(saveRecord);
			// The player position is held in locals and assigned only after focusSelectedUnit, so
			// the restored values are the last ones written here.
			short savedX = readU16(saveRecord);
			short savedY = readU16(saveRecord);
			totalScore = readU16(saveRecord);
			selectedIndex = saveRecord[recordPos++];
			elapsedMillis = readInt(saveRecord);

			for (i = 0; i < GameWorld.sprites.length; i++) {
				if (GameWorld.sprites[i] != null) {
					GameWorld.sprites[i].reset();
				}
			}

			focusSelectedUnit();
			player.actor.x = savedX;
			player.actor.y = savedY;
			handled[0] = saveRecord[recordPos++] == 1;
			handled[2] = saveRecord[recordPos++] == 1;
			flags[20] = saveRecord[recordPos++] == 1;
			flags[19] = saveRecord[recordPos++] == 1;
			flags[5] = saveRecord[recordPos++] == 1;
			player.actor.direction = saveRecord[recordPos++];
			player.targetIndex = saveRecord[recordPos++];
			// A saved target that no longer exists in GameWorld.sprites is dropped to -1.
			if (player.targetIndex != -1 && GameWorld.sprites[player.targetIndex] == null) {
				player.targetIndex = -1;
			}

			// disabled is true only while handleTurnActions runs during the restore.
			disabled = true;
			handleTurnActions();
			disabled = false;
			handled[1] = saveRecord[recordPos++] == 1;
			Sprite.moveX = saveRecord[recordPos++];
			Sprite.moveY = saveRecord[recordPos++];
			Sprite.pendingCmd = saveRecord[recordPos++];
			// A saved pendingCmd other than -10 is applied again through commitMove.
			if (Sprite.pendingCmd != -10) {
				commitMove(GameWorld.sprites[selectedIndex]);
			}

			if (Sprite.moveX < 0 && handled[0] && player.targetIndex != -1 && GameWorld.sprites[player.targetIndex].isReady()) {
				computePush(GameWorld.sprites[selectedIndex]);
			}

			// The saved frame byte is used only as a test: 12 marks the selected sprite stunned,
			// and non-zero allows the attack-range check below.
			id1 = saveRecord[recordPos++];
			GameWorld.sprites[selectedIndex].targetIndex = saveRecord[recordPos++];
			if (id1 == 12) {
				GameWorld.sprites[selectedIndex].stunned = true;
			}

			if (handled[1] && !achievements[5] && id1 != 0) {
				checkAttackRange(GameWorld.sprites[selectedIndex]);
			}

			for (i = 0; i <= 2; i++) {
				Sprite.pathX[i] = readU16(saveRecord);
				Sprite.pathY[i] = readU16(saveRecord);
			}

			Sprite.stepX = readU16(saveRecord);
			Sprite.stepY = readU16(saveRecord);
		}
	}

	private static void pauseGame() {
		// Adds the play time since lastFrameTime2 to elapsedMillis before the pause menu is set
		// up.
		elapsedMillis += System.currentTimeMillis() - lastFrameTime2;
		loadMenuImages();
		if (saveRecord[5] == 1 && autoSave == 1) {
			// Item 2 of menu 14 is shown only when saveRecord[5] is 1 and autoSave is 1;
			// otherwise bit 128 hides it.
			menuLayout[14][2] &= -129;
		} else {
			menuLayout[14][2] |= 128;
		}

		if (exitCode == 2) {
			flags[1] = true;
		}

		// flags[22] keeps the value flags[21] had when the game was paused.
		flags[22] = flags[21];
		setSelectionFrame(false);
		flags[6] = true;
	}

	private static void loadBinData() {
		binData = loadResource("/a.bin");
		recordPos = 0;
		// The file is a 16-bit count followed by that many 4-byte values.
		binCount = readU16(binData);
		activeFlags = new int[binCount];

		for (int i = 0; i < binCount; i++) {
			activeFlags[i] = readInt(binData);
		}
	}

	private static void unloadBinData() {
		binData = null;
		activeFlags = null;
	}

	private static void loadTexts(boolean data) {
		byte[] buf = null;
		recordPos = 0;
		int startA = 0;
		short count = 0;

		try {
			buf = loadResource("/texts.bin");
			// The file starts with a 16-bit string count and five 4-byte block sizes, then the
			// blocks themselves.
			count = readU16(buf);
			textData = new byte[count][];

			// skip the blocks that precede the selected one
			for (int i = 0; i < saveRecord[2]; i++) {
				startA += readInt(buf);
			}

			// Skips the remaining size fields and the earlier blocks; for block 2 the cursor goes
			// from 10 to 10 + 12 + s0 + s1, the start of block 2.
			recordPos += 4 * (5 - saveRecord[2]) + startA;

			// Each string is a 16-bit length followed by that many bytes.
			for (int i = 0; i < count; i++) {
				short l = readU16(buf);
				textData[i] = new byte[l];
				System.arraycopy(buf, recordPos, textData[i], 0, l);
				recordPos += l;
			}

			if (data) {
				mapTiles = new byte[5][3][];

				for (int i = 0; i < 5; i++) {
					// Every block is located again from offset 2, where the size table begins.
					recordPos = 2;
					int startB = 0;

					for (int jx = 0; jx < i; jx++) {
						startB += readInt(buf);
					}

					recordPos += 4 * (5 - i) + startB;

					for (int jx = 0; jx <= 3; jx++) {
						short l = readU16(buf);
						// The first string of each block is skipped; the next three go into
						// mapTiles[i][0..2].
						if (jx != 0) {
							mapTiles[i][jx - 1] = new byte[l];
							System.arraycopy(buf, recordPos, mapTiles[i][jx - 1], 0, l);
						}

						recordPos += l;
					}
				}
			}
		} catch (Exception ignored) {
		}

	}

	private static String getText(int id) {
		return bytesToString(textData[id]);
	}

	private static String bytesToString(byte[] b) {
		char[] val = new char[b.length];

		for (int i = 0; i < b.length; i++) {
			// Each byte maps to the char of the same value 0..255, so no platform charset is
			// involved.
			val[i] = (char)(b[i] & 255);
		}

		return String.valueOf(val);
	}

	private static String getMenuText(int id) {
		String s = getText(id);
		// In menu 0, text ids 1..3 are taken instead from the block chosen by scrollSpeedX.
		if (id > 0 && id <= 3 && currentMenu == 0) {
			s = bytesToString(mapTiles[scrollSpeedX - 1][id - 1]);
		}

		return s;
	}

	private static void enterMenu(int menuId, int sx) {
		// The menu being left is kept in currentState.
		currentState = currentMenu;
		currentMenu = menuId;
		menuItems = menuLayout[menuId];
		cameraX = 0;
		scrollSpeedX = sx;
		firstLine = 0;
		lineCount = 0;
		exitCode = 3;
		// Item 4 of menu 14 is hidden while saveRecord[8] is non-zero, saveRecord[5] is
		// not 1, or an enemy index is active.
		if (saveRecord[8] != 0 || saveRecord[5] != 1 || activeIndex >= 0) {
			menuLayout[14][4] |= 128;
		} else {
			menuLayout[14][4] &= -129;
		}

		if (menuId == 2) {
			playTrack(0, true);
		}

		if (saveRecord[12] != 100) {
			menuLayout[2][4] &= -129;
		}

		if (saveRecord[4] != 1 && saveRecord[6] != 0 && saveRecord[3] != -1) {
			menuLayout[2][2] &= -129;
		} else {
			menuLayout[2][2] |= 128;
		}

		// With a title present the starting selection moves down one.
		if (menuItems[0] != 0 && menuItems.length - 3 > 0) {
			scrollSpeedX++;
		}

		// cameraX ends up as the number of visible items; menus with more than 10 set flags[3].
		for (int i = 1; i <= menuItems.length - 3; i++) {
			if ((menuItems[i] & 128) == 0) {
				cameraX++;
			}
		}

		flags[3] = cameraX > 10;
	}

	private static boolean navigateMenu() {
		if ((keysHeld & 32) != 0) {
			// The two soft-key masks trigger the commands stored after the items and the select
			// mask triggers the selected item's command; handleCommand's result is returned so
			// drawMenu can stop drawing.
			return handleCommand(menuFlags[currentMenu][menuItems.length - 2]);
		} else if ((keysHeld & 64) != 0) {
			return handleCommand(menuFlags[currentMenu][menuItems.length - 1]);
		} else if ((keysHeld & 4097) != 0) {
			return handleCommand(menuFlags[currentMenu][scrollSpeedX]);
		} else {
			if (currentMenu == 19 || currentMenu == 3) {
				return false;
			}

			int visibleLines;
			// Item wrap-around only runs when at least one item is visible (cameraX > 0), so these
			// loops always find a visible item and end.
			if (cameraX > 0) {
				if ((keysHeld & 514) != 0) {
					do {
						if (--scrollSpeedX <= 0) {
							scrollSpeedX = menuItems.length - 3;
						}
					} while((menuItems[scrollSpeedX] & 128) != 0);

					// cameraY follows the selection and wraps between 0 and cameraX.
					cameraY--;
					if (cameraY < 0) {
						cameraY = cameraX;
					}
				} else if ((keysHeld & 32772) != 0) {
					do {
						if (++scrollSpeedX > menuItems.length - 3) {
							scrollSpeedX = 1;
						}
					} while((menuItems[scrollSpeedX] & 128) != 0);

					cameraY++;
					if (cameraY > cameraX) {
						cameraY = 0;
					}
				}
			} else {
				// Menus without visible items scroll their text instead, one line per key press,
				// showing 10 lines or 8 when flags[1] is set.
				visibleLines = 10;
				if (flags[1]) {
					visibleLines = 8;
				}

				if (lineCount > visibleLines) {
					if (firstLine < lineCount - visibleLines && (keysHeld & 32772) != 0) {
						firstLine++;
						flags[2] = true;
					} else if (firstLine > 0 && (keysHeld & 514) != 0) {
						firstLine--;
						flags[2] = true;
					}
				}
			}

			return false;
		}
	}

	private static int drawLines(Graphics g, int y, int lineCount2) {
		// Line pitch is 7 + spacing, so 10 pixels, or 9 when flags[1] is set; the y below the last
		// drawn line is returned.
		int spacing = 3;
		if (flags[1]) {
			--spacing;
		}

		for (int i = 0; i < lineCount2 && firstLine + i < lineCount; i++) {
			drawText(g, lines[firstLine + i], 7, y, (byte)4, 4, 118);
			y += 7 + spacing;
		}

		return y;
	}

	private static void drawMenu(Graphics g, int y) {
		if (navigateMenu() || exitCode == 6) {
			return;
		}

		drawBackground(g);
		// Drawing stops here when exitCode is 5 or more after the background is painted.
		if(exitCode >= 5) return;
		if (menuItems[0] != 0) {
			String fontSizeB = getText(menuItems[0] & 127);
			if (currentMenu == 0) {
				fontSizeB = bytesToString(mapTiles[scrollSpeedX - 1][2]);
			}

			drawText(g, fontSizeB, 0, y, (byte)5, 1, 132);
			y += 16;
		} else if (currentMenu == 2 || currentMenu == 1) {
			y += 16;
		}

		int visibleCount = 1;

		// i and visibleCount move together, so at most 10 items are drawn and scrollSpeedX
		// compares directly with the item index.
		for (int i = 1; i < menuItems.length - 2 && visibleCount <= 10; visibleCount++, i++) {
			if ((menuItems[i] & 128) != 0) {
				// A hidden item pulls y back by one row so that the next visible item takes its
				// slot: with item 1 hidden, item 2 is drawn at the original y.
				y -= 10;
			} else {
				int selectedOffset = y + (visibleCount - 1) * 10;
				if (scrollSpeedX == visibleCount) {
					// In menus 19 and 3 the first two items are fixed centred text without a
					// cursor.
					if ((currentMenu == 19 || currentMenu == 3) && i == 1) {
						drawText(g, getText(menuItems[i]), 0, y, (byte)5, 1, 132);
					} else {
						cursorSprite.x = 1 + cameraX2;
						cursorSprite.y = selectedOffset - 1 + cameraY2;
						cursorSprite.setFrame(currentMenu == 17 ? 2 : 1, 0);
						cursorSprite.paint(g, 0);
						drawText(g, getText(menuItems[i]), 2, selectedOffset, (byte)5, 4, 132);
					}
				} else if ((currentMenu == 19 || currentMenu == 3) && i == 2) {
					drawText(g, getText(menuItems[i]), 0, y + 8 + 2, (byte)5, 1, 132);
				} else {
					drawText(g, getText(menuItems[i]), 2, selectedOffset, (byte)4, 4, 132);
				}
			}
		}

		visibleCount = 10;
		if (flags[1]) {
			visibleCount = 8;
		}

		drawLines(g, y, visibleCount);
		drawArrows(g, firstLine > 0, firstLine + visibleCount < lineCount);
		visibleCount = menuItems.length - 2;
		if (menuItems[visibleCount] != 0) {
			drawText(g, getMenuText(menuItems[visibleCount]), 0, 169, (byte)4, 4, 131);
		}

		if (menuItems[visibleCount + 1] != 0) {
			drawText(g, getMenuText(menuItems[visibleCount + 1]), 0, 169, (byte)4, 8, 131);
		}

	}

	// Breaks the text into lines of at most maxWidth pixels, appended to lines.
	private static void wrapText(String text, int maxWidth) {
		int len = 0;
		int i = 0;
		int b;

		int width;
		for (width = 0; i <= text.length() - 1; i = b + 1) {
			b = text.indexOf(' ', i);
			if (b == -1) {
				b = text.length();
			}

			// Greedy wrap: when the next word would push the line past maxWidth, the line so far
			// is stored and a new one starts at that word; width holds the start index of the
			// current line.
			if (len + measureText(text.substring(i, b), (byte)4) > maxWidth) {
				lines[lineCount++] = text.substring(width, i);
				width = i;
				len = 0;
			}

			// The word is measured with its trailing space, except for the last word.
			len += measureText(text.substring(i, b == text.length() ? b : b + 1), (byte)4);
		}

		// After the loop i is one past the end of the text, so this takes the rest of the text.
		lines[lineCount++] = text.substring(width, i - 1);
	}

	private static void splitHelp(int idx, boolean drawWin) {
		String allText = getText(121);
		int i;
		// A non-zero idx is turned into the start of the word after the idx-th space of text 121.
		if (idx != 0) {
			int j = 0;

			for (i = 0; i < allText.length(); i++) {
				if (allText.charAt(i) == ' ' && ++j == idx) {
					idx = i + 1;
					break;
				}
			}
		}

		i = allText.indexOf(' ', idx);
		firstLine = 0;
		lineCount = 0;

		// each letter of the selected word picks one help text
		for (int j = idx; j < i; j++) {
			// Each lowercase letter of the chosen word selects text 107 + (letter - 'a'); for
			// example 'c' gives text 109.
			wrapText(getText(107 + (allText.charAt(j) - 97)), 118);
		}

		if (drawWin) {
			// Reconfigures menu 10 so that only item 2 remains, using command 19.
			menuLayout[10][1] = 0;
			menuFlags[10][1] = 0;
			menuFlags[10][0] = 0;
			menuLayout[10][2] = 2;
			menuFlags[10][2] = 19;
		}

	}

	private static void buildName() {
		cacheKey = "";

		for (int i = 0; i < 4; i++) {
			cacheKey = cacheKey + String.valueOf(keyChars[i]);
		}

	}

	private static void drawNameEntry(Graphics g) {
		if ((keysHeld & 32772) != 0) {
			// Letters wrap around, A back to Z and Z on to A.
			if (keyChars[nameCursor] > 'A') {
				--keyChars[nameCursor];
			} else {
				keyChars[nameCursor] = 'Z';
			}

			flags[2] = true;
		} else if ((keysHeld & 514) != 0) {
			if (keyChars[nameCursor] < 'Z') {
				++keyChars[nameCursor];
			} else {
				keyChars[nameCursor] = 'A';
			}

			flags[2] = true;
		}

		if ((keysHeld & 8208) != 0) {
			// The cursor moves between positions 0 and 3 without wrapping.
			if (nameCursor < 3) {
				++nameCursor;
			}

			flags[2] = true;
		} else if ((keysHeld & 2056) != 0) {
			if (nameCursor > 0) {
				--nameCursor;
			}

			flags[2] = true;
		}

		int x = 46;

		// The four letters are drawn 10 pixels apart from x 46, and a box marks the one under the
		// cursor.
		for (int i = 0; i < 4; i++) {
			drawText(g, String.valueOf(keyChars[i]), x, 71, (byte)4, 0, 132);
			if (nameCursor == i) {
				g.setColor(16711680);
				g.drawRect(x - 1, 70, 10, 9);
			}

			x += 10;
		}

		drawArrows(g, true, true);
	}

}
