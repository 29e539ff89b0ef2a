/*
 * Runs the whole game on one MIDP canvas. A background thread repaints about every 50 ms, and each
 * paint turns raw key state into newly pressed keys, then dispatches on gameState to the splash
 * loader, the level loader, the menu screens or the in-game update and draw. Game data lives in
 * static fields shared by every method: the unit array, the tile map with an offscreen scroll
 * buffer, waypoint tables for path finding, and the save record. Resources come from packed files
 * read through readResource with offset tables. All binary parsing and save serialising advance
 * the shared cursor readPos, so two of those parses must never interleave.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for its frame thread and CommandListener so that soft-key commands are fed
 * back in as ordinary key presses.
 */
public final class GameCore extends Canvas implements Runnable, CommandListener {
	/**
	 * 主游戏画布，负责初始化资源、驱动主循环并调度状态、绘制和输入处理。
	 */

	public static byte[] tileMap;

	/**
	 * Attribute byte per tile number. A nonzero value in the low 5 bits makes the tile solid, and
	 * bits 5 to 7 give the layer that traceLine can filter on.
	 */
	public static byte[] tileTypes;

	public static byte mapWidth;

	public static byte mapHeight;

	/**
	 * Number of tile rows the view can scroll through. In coop mode the map repeats vertically
	 * four times, so rows are always taken modulo mapHeight.
	 */
	public static int scrollRows;

	/**
	 * The largest vertical view offset in pixels. For example, mapHeight 20 in coop mode gives
	 * 55*4 + 105*3 = 535, which equals 4*160 - 105.
	 */
	public static int maxViewOffsetY;

	/**
	 * View position used for this frame's map drawing. drawScrolling compares it with
	 * lastCameraX/lastCameraY to find how far to shift the buffer.
	 */
	public static int cameraTargetX;

	public static int cameraTargetY;

	/**
	 * Largest horizontal view offset: the map width in pixels minus the 128-pixel screen width.
	 */
	public static int maxViewX;

	public static int maxViewY;

	/**
	 * Read cursor used only while loadMapHeader parses its resource.
	 */
	public static int scratchIndex;

	/**
	 * All units of the level. Other methods treat slots 0 to playerCount-1 as the player's units,
	 * and a slot becomes null when its unit is removed.
	 */
	public static Unit[] units;

	public static Unit bonusUnit;

	/**
	 * Number of navigation regions. The region-to-region tables are levelSize by levelSize.
	 */
	public static byte levelSize;

	/**
	 * Next-hop table. moveTable[from*levelSize+to] is the next region on the way between two
	 * regions, or -1 when there is no route.
	 */
	public static byte[] moveTable;

	/**
	 * Two bytes per ordered region pair: the node to leave by in the current region, then the node
	 * to enter by in the next region.
	 */
	public static byte[] linkTable;

	/**
	 * Four values per region, in the order left, right, top, bottom. They are compared inclusively
	 * against a point.
	 */
	public static short[] regionBounds;

	public static byte[] nodeCounts;

	public static short[][] nodeX;

	public static short[][] nodeY;

	/**
	 * For each region, a nodeCount by nodeCount table. Entry [from*count+to] is the next node
	 * toward to, and -1 ends the walk.
	 */
	public static byte[][] nodeEdges;
	/**
	 * Waypoints stored as region/node pairs. Its 100 entries therefore hold at most 50 steps,
	 * matching the 50-entry path arrays in buildPath.
	 */
	public static short[] pathBuffer = new short[100];

	public static short pathLength = 0;
	/**
	 * Region/node pairs already rejected by findNearestNode, one pair per attempt. Its 25 attempts
	 * fit the 50 entries.
	 */
	public static short[] visitedBuffer = new short[50];

	public static int viewX = 0;
	public static int viewY = 0;
	/**
	 * Shared state bits read across methods. Examples: 4 means a camera pan is running, 7 means
	 * the line to the target is clear, 3 means the same level is reloaded with its map kept, 11
	 * and 12 are aiming states, and 5 and 6 request HUD redraws.
	 */
	public static boolean[] flags = new boolean[13];
	private static int menuMax = 0;
	private static int menuIndex = 0;
	/**
	 * Key mask as seen on the previous paint. paint derives pressedKeys = ~prevKeys & keysDown, so
	 * pressedKeys holds only keys that went down since then.
	 */
	public static int prevKeys = 0;

	public static int pressedKeys = 0;

	/**
	 * Live key mask, written on the event thread by keyPressed and keyReleased.
	 */
	public static int keysDown = 0;

	public static int keyDelay = 0;

	public static boolean needsRedraw = false;

	/**
	 * The 137-byte save record. Bytes 0 to 10 hold settings and progress; from offset 11
	 * syncRecordStore serialises the name, the total score and the score table.
	 */
	public static byte[] saveData = new byte[137];

	private static InputStream resourceStream = null;

	public static byte[] rawData = null;

	public static byte levelCount = 0;
	/**
	 * Offset table filled by loadTexts(String). It is moved into spriteOffsets or resourceIndex
	 * before unloadOffsets clears it.
	 */
	public static short[] offsets = null;

	public static short[] spriteOffsets = null;

	public static short[] resourceIndex = null;

	/**
	 * Setting this to true stops the frame loop in run(); run() starts it at false.
	 */
	private static boolean stopRequested;

	private static boolean paused = false;

	/**
	 * 0 splash, 1 start-up loading, 2 playing, 3 menus, 5 level loading. runState dispatches on it
	 * every frame.
	 */
	public static int gameState = 0;

	/**
	 * Step counter for the multi-frame loaders, advanced once per paint.
	 */
	public static byte stateStep = 0;

	private static byte progressMax = 0;
	public static Random random = new Random();

	/**
	 * Bresenham error term for the camera pan set up by drawTargetLine. stepX, stepY, deltaX,
	 * deltaY, targetX and targetY belong to the same pan.
	 */
	private static int accumulator = 0;

	private static int stepX;

	private static int stepY;

	private static int targetX;

	private static int targetY;

	private static int deltaY = 0;

	private static int deltaX = 0;

	/**
	 * Cursor speed. It grows by 3 per held frame up to 31 and drops back to 1 on any key release;
	 * moveCursor moves moveSpeed/4 + 1 pixels per frame.
	 */
	private static short moveSpeed = 4;

	private static int lastMoveX = 0;

	private static int lastMoveY = 0;

	/**
	 * Which order set lastMoveX/lastMoveY: 0 for a single-unit move, 1 for a group move. Repeating
	 * the same order at the same spot is then ignored.
	 */
	private static byte lastMoveKind = -1;

	private static int selectDX;

	private static int selectDY;

	/**
	 * Unit index and coordinates recorded by selectUnit. updateGame clears slot 0 on the following
	 * frame.
	 */
	public static int[] selectedUnits = { -1, -1, -1, -1 };

	/**
	 * Eight unit steps, starting at (0,-1) and turning clockwise, indexed by a unit's facing.
	 */
	public static final byte[][] directions = { { 0, -1 }, { 1, -1 }, { 1, 0 },
			{ 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };

	private static int lastHighlight;

	public static boolean cursorVisible;

	public static int messageTimer = 0;

	public static int messagePending = 0;

	/**
	 * Together with dirOffsetY, eight offsets tracing a diamond of radius 2 that drawOverlay
	 * cycles through to jitter the aiming cursor.
	 */
	public static final short[] dirOffsetX = { -2, -1, 0, 1, 2, 1, 0, -1 };

	public static final short[] dirOffsetY = { 0, -1, -2, -1, 0, 1, 2, 1 };

	private static int pulseIndex = 0;

	public static boolean[] hints = new boolean[7];
	/**
	 * Orders in progress: 0 for the cursor-mode-6 order, 1 for mode 7, 2 for mode 2.
	 * updateControls clears each one when the unit is back in mode 0 or the cursor mode changes.
	 */
	public static boolean[] commandFlags = new boolean[3];

	/**
	 * Decoded images by resource index. 20 is the tile sheet, and 3 and 2 are the two fonts.
	 */
	public static Image[] sprites = new Image[22];

	public static byte[][] spriteData = new byte[21][];
	/**
	 * Pixel width of each font-3 glyph, indexed by character code minus 33.
	 */
	private static byte[] charWidths = null;

	/**
	 * Running sums of charWidths, giving each glyph's x position in the font strip.
	 */
	private static short[] charOffsets = null;

	public static int unitCount;

	public static byte selectedIndex = -1;

	public static int playerCount = 0;

	/**
	 * Y positions used as sort keys. sortIndex holds the matching unit indexes, which
	 * drawSortedUnits orders back to front.
	 */
	private static int[] sortKeys = null;

	private static short[] sortIndex = null;

	/**
	 * Number of team-1 units at level load. sortKeys and sortIndex are sized to it.
	 */
	private static int sortCapacity = 0;

	private static int sortedCount = 0;

	private static int[] partitionBounds = new int[2];

	/**
	 * Frames left before the next depth sort. Setting it to 0 forces a sort on the next draw.
	 */
	private static byte resortTimer = 0;

	public static Unit helperUnit;
	public static Unit textSprite;

	public static Unit[] effects = new Unit[10];

	private static byte[] offsetScratch = new byte[6];

	/**
	 * Row k of dirTableA (x) and dirTableB (y) gives the offsets of the three formation slots for
	 * a three-unit group move. Row 0 gives (0,0), (-8,-8) and (-8,8).
	 */
	private static byte[][] dirTableA = { { 0, -8, -8 }, { 0, 8, 8 },
			{ 0, -8, 8 }, { 0, 0, 0 } };

	private static byte[][] dirTableB = { { 0, -8, 8 }, { 0, -8, 8 },
			{ 0, 0, 0 }, { 0, -8, 8 } };

	private static byte formationCount = 4;
	private static byte formationIndex = 0;
	public static Unit cursor;
	public static Unit overlayUnit;
	private static int targetUnit = -1;
	public static byte levelIndex = 0;
	private static long lastFrameTime = 0L;
	private static long pausedTime = 0L;
	/**
	 * Frames until a pending level end is acted on. updateGame discards input while it is above 0.
	 */
	public static short delayTimer = -1;
	private static byte hideTimer = -1;
	private static long elapsedTime;
	private static long levelStartTime;
	public static short lastScore;
	public static short killCount;
	public static short lastKills;
	public static short score;
	private static short savedScore;
	private static short totalScore;
	private static byte deathCount = 0;
	public static short[] spawnXs;
	public static short[] spawnYs;
	public static boolean exitRequested = false;
	public static int reserveCount = 0;

	public static int[] reserveSlots;
	public static boolean coopMode;
	/**
	 * Added to the resource numbers of the map header and the waypoint file. Levels 1 and 4
	 * therefore read resources 2 and 4, and the other levels read 1 and 3.
	 */
	public static byte[] levelAdvance = { 0, 1, 0, 0, 1, 0 };
	public static int maxCellX;
	public static int maxCellY;
	public static int lastCameraX;
	public static int lastCameraY;
	public static int offsetX;
	public static int offsetY;
	public static int cellX;
	public static int cellY;
	public static boolean viewDirty = false;
	/**
	 * 136x112 offscreen tile image, one 8-pixel column and row larger than the 128x105 view.
	 * Shifting it by offsetX/offsetY of up to 7 pixels never exposes an undrawn edge.
	 */
	public static Image mapBuffer = null;
	public static Graphics mapGraphics = null;
	public static short[] tileXs = null;
	public static short[] tileYs = null;
	/**
	 * Value written to saveData[7] after winning level n, but only when it is larger than the
	 * stored value.
	 */
	public static byte[] levelBonus = { 2, 2, 3, 4, 4, 4 };
	public static boolean splashShown = false;
	public static long lastPaintTime = 0L;
	public static long lastTickTime = 0L;
	public static Graphics currentGraphics;
	private static int gameSpeed = 1;
	private static int moveStep = 0;
	public static int readPos = 0;
	/**
	 * One row per menu screen. Entry 0 is the title text id, the middle entries are line text ids,
	 * and the last two are the soft-key labels; bit 0x80 on a line hides it.
	 */
	private static byte[][] screenTable = { { 0, 1, 2, 3, 4, 5, 7, 6 }, { 9, 10, 11, 7, 6 },
			{ 6, 13, 14, 15, 16, 17, 18, 19, 20, 21, 7, 6 }, { 28, 29, 33, 34 }, { 30, 37, 123 }, { 31, 38, 39 },
			{ 31, 38, 39 }, { 22, 93, 96, 99, 102, 7, 8 }, { 18, 10, 0, 7, 8 }, { 19, 27, 26, 7, 8 }, { 27, 35, 8 },
			{ 26, 6, 8 }, { 20, 6, 8 }, { 32, 33, 34 }, { 23, 14, 41, 25, 18, 19, 12, 21, 7, 8 }, { 25, 33, 34 },
			{ 46, 33, 34 }, { 74, 25, 12, 7, 6 }, { 75, 35, 6 }, { 43, 75, 14, 6 }, { 17, 6, 8 } };
	/**
	 * Parallel to screenTable: the action code that runScreenAction runs when the matching line or
	 * soft key is chosen.
	 */
	private static byte[][] screenLinks = { { 0, 1, 1, 1, 1, 1, 1, 0 }, { 0, 22, 22, 22, 0 },
			{ 0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0 }, { 0, 26, 26, 27 }, { 15, 15, 31 }, { 16, 16, 17 },
			{ 16, 16, 17 }, { 0, 18, 18, 18, 18, 18, 19 }, { 0, 22, 33, 12, 19 }, { 0, 24, 25, 12, 19 }, { 0, 0, 19 },
			{ 0, 0, 19 }, { 0, 0, 19 }, { 26, 26, 27 }, { 0, 28, 29, 30, 8, 9, 31, 11, 12, 19 }, { 26, 26, 27 },
			{ 26, 26, 27 }, { 0, 30, 31, 12, 0 }, { 29, 29, 0 }, { 0, 4, 4, 0 }, { 0, 0, 19 } };
	private static byte[] currentScreen;
	private static byte lineTotal;
	private static byte selectedLine;
	private static byte screenId;
	private static byte prevScreenId;
	private static int animFrame = 0;
	private static byte textLines;
	private static byte scrollOffset;
	/**
	 * Wrapped text lines filled by wrapText. textLines counts them and scrollOffset picks the
	 * first one shown.
	 */
	private static byte[][] textLinesBuf = new byte[120][];
	private static byte[][] textData;
	public static byte savedSlot;
	private static byte[] nameChars = new byte[4];
	private static int nameCursor = 0;
	private static byte[] playerName;
	public static int lastAction;
	private static int listScroll = 0;
	/**
	 * Score table of saveData[10] entries, kept in descending order by insertScore. scoreValues
	 * holds the scores and scoreLevels holds saveData[9] as it was when each entry was added.
	 */
	private static byte[][] scoreNames = new byte[10][];
	private static long[] scoreValues = new long[10];
	private static byte[] scoreLevels = new byte[10];
	private static boolean canMove = true;
	private static boolean wantsAttack = false;
	public static byte pendingAction = 0;
	private static byte[] sinTable;
	public static boolean keyHeldFlag;
	private static String lastLeftLabel;
	private static String lastRightLabel;
	private static Command leftCommand;
	private static Command rightCommand;
	/**
	 * Two-letter language codes. The index of the match found by detectLocale becomes the
	 * text-file number.
	 */
	public static final String[] localeCodes = { "en", "fr", "de", "it", "es" };

	private static void clearLevelData() {
		tileMap = null;
		tileXs = null;
		tileYs = null;
		clearNavigation();
		clearTileTypes();
	}

	/**
	 * Builds the units array from the level's unit file: the first byte is the count, then each
	 * Unit reads its own record from data. Coop mode adds 14 spare slots after the loaded units
	 * and resets the three reserve slots that type 13 units register into. Player units (type 0)
	 * get health by subtype, and playerCount counts them, taking a subtype 3 unit only if it is
	 * the first. The cursor must already exist, because focusSelectedUnit moves it.
	 */
	private static void loadLevel() {
		flags[10] = false;
		byte[] data = readResource("/l", 5 + levelIndex, resourceIndex);
		readPos = 0;
		short count = readUnsignedByte(data);
		unitCount = coopMode ? count + 14 : (int) count;
		if (coopMode) {
			units = new Unit[count + 14];
			reserveCount = 0;
			reserveSlots = new int[] { -1, -1, -1 };
		} else {
			units = new Unit[count];
		}
		playerCount = 0;
		selectedIndex = -1;
		for (int index = 0; index < count; index++) {
			units[index] = new Unit(data, (short) index);
			if (units[index].type == 0) {
				if (playerCount <= 0 || units[index].subtype != 3) {
					selectedIndex++;
					playerCount++;
				}
				units[index].health = units[index].maxHealth = 400;
				if (units[index].subtype == 0) {
					units[index].health = units[index].maxHealth = 800;
				} else if (units[index].subtype == 3) {
					units[index].health = units[index].maxHealth = 412;
				}
			} else if (units[index].type == 2) {
				units[index].health = 1;
				if (units[index].subtype != 3) {
					units[index].health = units[index].maxHealth = 32;
					if (playerCount != 1) {
						units[index].health = units[index].maxHealth = 128;
					}
				}
			} else if (units[index].type == 13) {
				units[index].health = units[index].maxHealth = 64;
				// reserveSlots is allocated only in coop mode above, and it holds three entries.
				reserveSlots[reserveCount++] = index;
			} else if (units[index].type == 7) {
				// A type 7 unit gets a companion bonusUnit at its position, which stores the
				// owner's index in targetIndex.
				bonusUnit = new Unit(10, 127, 2, 8, (byte) 10, units[index].posX, units[index].posY);
				bonusUnit.targetIndex = index;
				units[index].spawnLink = 0;
			} else if (units[index].type == 5 && (units[index].subtype == 4 || units[index].subtype == 5)) {
				units[index].health = units[index].maxHealth = 256;
			}
		}
		if (coopMode) {
			Unit leader = units[selectedIndex];
			helperUnit = new Unit(12, 0, 10, 1, (byte) 15, leader.posX, leader.posY);
			helperUnit.dirty = true;
			helperUnit.visible = false;
		}
		// selectedIndex served as a counter above, so it is reset to the first player before
		// focusing.
		selectedIndex = 0;
		focusSelectedUnit();
	}

	private static void clearTileTypes() {
		tileTypes = null;
	}

	private static void clearNavigation() {
		regionBounds = null;
		linkTable = null;
		nodeCounts = null;
		moveTable = null;
		nodeX = null;
		nodeY = null;
		nodeEdges = null;
	}

	/**
	 * Parses the navigation file in this order: region count, linkTable pairs, moveTable, then for
	 * each region its node count, four bounds, node coordinates and a node-by-node next-hop table.
	 * For example, levelSize 3 gives 18 link bytes and 9 move bytes before the first region. It
	 * reads through readPos, so no other parse may run in between.
	 */
	private static void loadMapTables() {
		readPos = 0;
		byte[] data;
		levelSize = (byte) readUnsignedByte(data = readResource("/l", 3 + levelAdvance[levelIndex], resourceIndex));
		int cells;
		linkTable = new byte[(cells = levelSize * levelSize) << 1];
		for (int index = 0; index < cells; index++) {
			linkTable[index << 1] = (byte) readUnsignedByte(data);
			linkTable[(index << 1) + 1] = (byte) readUnsignedByte(data);
		}
		moveTable = new byte[cells];
		for (int index = 0; index < cells; index++) {
			moveTable[index] = (byte) readUnsignedByte(data);
		}
		nodeCounts = new byte[levelSize];
		regionBounds = new short[levelSize << 2];
		nodeX = new short[levelSize][];
		nodeY = new short[levelSize][];
		nodeEdges = new byte[levelSize][];
		for (int region = 0; region < levelSize; region++) {
			nodeCounts[region] = (byte) readUnsignedByte(data);
			for (int side = 0; side < 4; side++) {
				regionBounds[(region << 2) + side] = readUnsignedShort(data);
			}
			nodeX[region] = new short[nodeCounts[region]];
			nodeY[region] = new short[nodeCounts[region]];
			for (int node = 0; node < nodeCounts[region]; node++) {
				nodeX[region][node] = readUnsignedShort(data);
				nodeY[region][node] = readUnsignedShort(data);
			}
			int edges = nodeCounts[region] * nodeCounts[region];
			nodeEdges[region] = new byte[edges];
			for (int edge = 0; edge < edges; edge++) {
				nodeEdges[region][edge] = (byte) readUnsignedByte(data);
			}
		}
	}

	// Picks the closest waypoint of the region containing the start point that is not blocked.
	private static short[] findNearestNode(short fromX, short fromY, short toX, short toY, short ignore) {
		short bestRegion = -1;
		short bestNode = -1;
		// Each attempt picks the unrejected node with the smallest sum of Manhattan distances to
		// both endpoints, searching all regions whose bounds contain the start. If the straight
		// line to that node is blocked, the node is recorded in visitedBuffer and the next best is
		// tried, up to 25 times.
		for (short attempt = 0; attempt < 25; attempt++) {
			int bestDistance = Integer.MAX_VALUE;
			for (short region = 0; region < levelSize; region++) {
				if (fromX >= regionBounds[(region << 2) + 0] && fromX <= regionBounds[(region << 2) + 1]
						&& fromY >= regionBounds[(region << 2) + 2] && fromY <= regionBounds[(region << 2) + 3]) {
					for (short node = 0; node < nodeCounts[region]; node++) {
						int distance = nodeDistance(fromX, fromY, region, node) + nodeDistance(toX, toY, region, node);
						if (bestDistance > distance) {
							boolean visited = false;
							for (int previous = 0; previous < attempt; previous++) {
								if (visitedBuffer[previous << 1] == region && visitedBuffer[(previous << 1) + 1] == node) {
									visited = true;
									break;
								}
							}
							if (!visited) {
								bestRegion = region;
								bestNode = node;
								bestDistance = distance;
							}
						}
					}
				}
			}
			// No containing region, or every candidate has already been rejected.
			if (bestRegion == -1) {
				return new short[] { -1, -1 };
			}
			if (!isPathBlocked(fromX, fromY, nodeX[bestRegion][bestNode], nodeY[bestRegion][bestNode], ignore)) {
				return new short[] { bestRegion, bestNode };
			}
			visitedBuffer[attempt << 1] = bestRegion;
			visitedBuffer[(attempt << 1) + 1] = bestNode;
		}
		return new short[] { -1, -1 };
	}

	private static int nodeDistance(short x, short y, short region, short node) {
		return Math.abs(nodeX[region][node] - x) + Math.abs(nodeY[region][node] - y);
	}

	/**
	 * A line counts as open only if traceLine with layer 0 reaches the exact end point and no unit
	 * chosen by filter 1, other than ignore, lies on it.
	 */
	private static boolean isPathBlocked(short fromX, short fromY, short toX, short toY, short ignore) {
		int[] end = traceLine(fromX, fromY, toX, toY, (byte) 0, false);
		if (end[0] == toX && end[1] == toY) {
			int blocker = firstUnitOnLine(fromX, fromY, toX, toY, (byte) 1, ignore);
			if (end[0] == toX && end[1] == toY && blocker == -1) {
				return false;
			}
		}
		return true;
	}

	// Builds the waypoint list in pathBuffer from one point to another.
	private static boolean tryMoveCursor(short fromX, short fromY, short toX, short toY) {
		// The unit standing at the start point is excluded from every blocking check below.
		short ignore = (short) unitAt(fromX, fromY, -1, (byte) 0);
		pathLength = 0;
		// A direct line leaves pathBuffer empty and still reports success.
		if (!isPathBlocked(fromX, fromY, toX, toY, ignore)) {
			return true;
		}
		short[] start = findNearestNode(fromX, fromY, toX, toY, ignore);
		short[] end = findNearestNode(toX, toY, fromX, fromY, ignore);
		short region = start[0];
		short endRegion = end[0];
		if (region != -1 && endRegion != -1) {
			short startNode = start[1];
			short endNode = end[1];
			short current = region;
			short node = startNode;
			// Hops region by region along moveTable. Each region is walked from its entry node to
			// the node that links to the next region, and the whole walk can end early once the
			// destination is visible.
			while (current != endRegion) {
				short next;
				if ((next = (short) moveTable[current * levelSize + endRegion]) == -1) {
					return false;
				}
				short exitNode = (short) linkTable[levelSize * current + next << 1];
				short entryNode = (short) linkTable[(levelSize * current + next << 1) + 1];
				if (walkRegion(current, node, exitNode, fromX, fromY, toX, toY, ignore)) {
					return true;
				}
				current = next;
				node = entryNode;
			}
			// In the last region the walk heads for the node nearest the destination. Its result
			// is ignored, and success is reported with whatever waypoints were collected.
			walkRegion(current, node, endNode, fromX, fromY, toX, toY, ignore);
			return true;
		}
		return false;
	}

	/**
	 * Follows nodeEdges from startNode toward endNode. A node visible from the start point
	 * restarts the path at that node, dropping earlier waypoints so the route takes a shortcut. A
	 * node that sees the destination ends the walk with true. Example: for nodes A, B, C where the
	 * start sees B and C sees the target, the path is B, C.
	 */
	private static boolean walkRegion(short region, short startNode, short endNode, short fromX, short fromY,
			short toX, short toY, short ignore) {
		for (short node = startNode; node != -1; node = (short) nodeEdges[region][node * nodeCounts[region] + endNode]) {
			boolean added = false;
			if (!isPathBlocked(fromX, fromY, nodeX[region][node], nodeY[region][node], ignore)) {
				pathLength = 0;
				addPathNode(region, node);
				added = true;
			}
			if (!isPathBlocked(nodeX[region][node], nodeY[region][node], toX, toY, ignore)) {
				if (!added) {
					addPathNode(region, node);
				}
				return true;
			}
			if (!added) {
				addPathNode(region, node);
			}
		}
		return false;
	}

	private static void addPathNode(short region, short node) {
		pathBuffer[pathLength << 1] = region;
		pathBuffer[(pathLength << 1) + 1] = node;
		pathLength++;
	}

	/**
	 * Converts the region/node path into coordinates in the unit's own arrays and appends the
	 * destination as the last point, so pathSize is the waypoint count plus one. The arrays are
	 * reallocated only when missing or shorter than 50. On failure it returns false and leaves the
	 * unit's path as it was.
	 */
	public static boolean buildPath(Unit unit, short fromX, short fromY, short toX, short toY) {
		if (unit.pathX == null || unit.pathX.length < 50) {
			unit.pathX = new short[50];
			unit.pathY = new short[50];
		}
		if (!tryMoveCursor(fromX, fromY, toX, toY)) {
			return false;
		}
		unit.pathSize = (short) (pathLength + 1);
		for (int index = 0; index < pathLength; index++) {
			unit.pathX[index] = nodeX[pathBuffer[index << 1]][pathBuffer[(index << 1) + 1]];
			unit.pathY[index] = nodeY[pathBuffer[index << 1]][pathBuffer[(index << 1) + 1]];
		}
		unit.pathX[pathLength] = toX;
		unit.pathY[pathLength] = toY;
		return true;
	}

	private static void loadIndexTable() {
		tileTypes = readResource("/l", 0, resourceIndex);
	}

	/**
	 * Reads the map width and height from bytes 1 and 2 of the header, skips two more bytes, then
	 * reads one tile byte per cell. It also loads the tile sheet and precomputes each tile's
	 * source position: with a 64-pixel-wide sheet (8 columns), tile 10 sits at (16, 8).
	 */
	private static boolean loadMapHeader() {
		scratchIndex = 0;
		byte[] data = readResource("/l", 1 + levelAdvance[levelIndex], resourceIndex);
		scratchIndex++;
		mapWidth = (byte) (data[scratchIndex++] & 0xff);
		mapHeight = (byte) (data[scratchIndex++] & 0xff);
		maxCellX = mapWidth * 8 - 1;
		maxCellY = mapHeight * 8 - 1;
		scratchIndex += 2;
		tileMap = new byte[mapWidth * mapHeight];
		for (int index = 0; index < mapWidth * mapHeight; index++) {
			tileMap[index] = (byte) (data[scratchIndex++] & 0xff);
		}
		maxViewX = mapWidth * 8 - 128;
		// The play area is 105 pixels tall; the lower 23 rows of the 128-pixel screen belong to
		// the HUD.
		maxViewY = mapHeight * 8 - 105;
		loadSprite(20);
		short columns = (short) (sprites[20].getWidth() / 8);
		short rows = (short) (sprites[20].getHeight() / 8);
		tileXs = new short[columns * rows];
		tileYs = new short[columns * rows];
		for (int index = 0; index < columns * rows; index++) {
			tileXs[index] = (short) (index % columns * 8);
			tileYs[index] = (short) (index / columns * 8);
		}
		int repeat = coopMode ? 4 : 1;
		scrollRows = mapHeight * repeat;
		maxViewOffsetY = maxViewY * repeat + 105 * (repeat - 1);
		return true;
	}

	private static void unloadUnits() {
		if (units != null) {
			for (int index = 0; index < unitCount; index++) {
				if (units[index] != null) {
					units[index].release(true);
					units[index] = null;
				}
			}
		}
		units = null;
		bonusUnit = null;
	}

	/**
	 * Rows wrap modulo mapHeight, so y positions in the repeated coop map read the same tiles. x
	 * is not wrapped; isSolidAt clamps it first.
	 */
	private static byte tileTypeAt(int x, int y) {
		int column = x / 8;
		int row = y / 8 % mapHeight;
		int cell = mapWidth * row + column;
		int tile;
		if ((tile = tileMap[cell] & 0xff) == 255) {
			return 0;
		}
		return tileTypes[tile & 0x3f];
	}

	/**
	 * Layer number from bits 5 to 7 of a tile type, 0 to 7. For example, type 0x45 gives layer 2.
	 */
	private static byte tileLayer(byte type) {
		return (byte) (7 & type >> 5);
	}

	/**
	 * Clamps the point into the map before looking up its tile, so points outside read the nearest
	 * edge tile. Returns 1 when the low 5 bits of the tile type are nonzero.
	 */
	public static int isSolidAt(int x, int y) {
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x > maxCellX) {
			x = maxCellX;
		}
		if (y > maxCellY) {
			y = maxCellY;
		}
		if ((byte) (tileTypeAt(x, y) & 0x1f) == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Returns the first unit whose current frame rectangle contains the point, edges included,
	 * skipping ignore. Filter 0 accepts any unit. Filter 1 accepts only selectable units other
	 * than types 0, 2, 14 and 16 and type 5 subtype 2. Filter 2 accepts only type 3.
	 */
	private static int unitAt(int x, int y, int ignore, byte filter) {
		for (int index = 0; index < unitCount; index++) {
			if (index != ignore && units[index] != null
					&& (filter == 0 || filter == 1 && units[index].type != 2 && units[index].type != 0
							&& units[index].type != 14 && units[index].type != 16
							&& (units[index].type != 5 || units[index].subtype != 2)
							|| filter == 2 && units[index].type == 3)
					&& (filter != 1 || units[index].selectable)) {
				Unit unit = units[index];
				byte frame = Unit.frames[unit.imageSet][unit.animState][unit.frame];
				int left = unit.posX - (Unit.originX[unit.imageSet][frame] & 0xff);
				int top = unit.posY - (Unit.originY[unit.imageSet][frame] & 0xff);
				byte width = Unit.spriteDim(unit.imageSet, frame, true);
				byte height = Unit.spriteDim(unit.imageSet, frame, false);
				if (x >= left && x <= left + width && y >= top && y <= top + height) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Sign of the cross product of AB and AC: 1 for one turn direction, -1 for the other. For
	 * collinear points it returns 1 when C lies beyond B, 0 when C lies between A and B, and -1
	 * when C is behind A. The intersect tests multiply two results, so a product of 0 or less
	 * means the points straddle or touch the line.
	 */
	private static int orientation(int ax, int ay, int bx, int by, int cx, int cy) {
		int abX = bx - ax;
		int abY = by - ay;
		int acX = cx - ax;
		int acY = cy - ay;
		if (abX * acY > abY * acX) {
			return 1;
		}
		if (abX * acY < abY * acX) {
			return -1;
		}
		if (abX * acX >= 0 && abY * acY >= 0) {
			if (abX * abX + abY * abY < acX * acX + acY * acY) {
				return 1;
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Intersects the horizontal segment x1..x2 at height y with segment A-B. The orientation
	 * products confirm that they cross, then x is solved from A-B's line equation. Example:
	 * A(0,0), B(10,10), y 5, x1 0, x2 10 gives dx -10, c1 50, c2 0, det 100 and x 5. Returns {-1,
	 * -1} when they do not cross or when det is 0.
	 */
	private static int[] intersectHorizontal(int x1, int x2, int y, int ax, int ay, int bx, int by) {
		if (orientation(x1, y, x2, y, ax, ay) * orientation(x1, y, x2, y, bx, by) <= 0
				&& orientation(ax, ay, bx, by, x1, y) * orientation(ax, ay, bx, by, x2, y) <= 0) {
			int dx = x1 - x2;
			int c1 = y * -1 * dx;
			int lineY = by - ay;
			int lineX = ax - bx;
			int c2 = bx * ay - ax * by;
			int det;
			if ((det = -lineY * dx) == 0) {
				return new int[] { -1, -1 };
			}
			int hitX = (dx * c2 - lineX * c1) / det;
			return new int[] { hitX, y };
		}
		return new int[] { -1, -1 };
	}

	/**
	 * Vertical counterpart of intersectHorizontal: x is fixed and y is solved from A-B. det is 0
	 * when A-B is vertical or the segment has no length.
	 */
	private static int[] intersectVertical(int x, int y1, int y2, int ax, int ay, int bx, int by) {
		if (orientation(x, y1, x, y2, ax, ay) * orientation(x, y1, x, y2, bx, by) <= 0
				&& orientation(ax, ay, bx, by, x, y1) * orientation(ax, ay, bx, by, x, y2) <= 0) {
			int dy = y2 - y1;
			int c1 = x * -1 * dy;
			int lineY = by - ay;
			int lineX = ax - bx;
			int c2 = bx * ay - ax * by;
			int det;
			if ((det = dy * lineX) == 0) {
				return new int[] { -1, -1 };
			}
			int hitY = (lineY * c1 - dy * c2) / det;
			return new int[] { x, hitY };
		}
		return new int[] { -1, -1 };
	}

	/**
	 * Tests the edges in the order top, right, bottom, left. A hit is kept by comparing ax - hitX
	 * with the current best: any hit is taken while best is 0, otherwise a value larger than a
	 * negative best or smaller than a positive best. Returns {-1, -1} when no edge is crossed.
	 */
	private static int[] intersectRect(int left, int top, int right, int bottom, int ax, int ay, int bx, int by) {
		int best = 0;
		int hitX = -1;
		int hitY = -1;
		int[] hit;
		if ((hit = intersectHorizontal(left, right, top, ax, ay, bx, by))[0] != -1) {
			hitX = hit[0];
			hitY = hit[1];
			best = ax - hit[0];
		}
		int[] hit1;
		if ((hit1 = intersectVertical(right, top, bottom, ax, ay, bx, by))[0] != -1
				&& (best < 0 && ax - hit1[0] > best || best > 0 && ax - hit1[0] < best || best == 0)) {
			hitX = hit1[0];
			hitY = hit1[1];
			best = ax - hit1[0];
		}
		int[] hit2;
		if ((hit2 = intersectHorizontal(right, left, bottom, ax, ay, bx, by))[0] != -1
				&& (best < 0 && ax - hit2[0] > best || best > 0 && ax - hit2[0] < best || best == 0)) {
			hitX = hit2[0];
			hitY = hit2[1];
			best = ax - hit2[0];
		}
		int[] hit3;
		if ((hit3 = intersectVertical(left, bottom, top, ax, ay, bx, by))[0] != -1
				&& (best < 0 && ax - hit3[0] > best || best > 0 && ax - hit3[0] < best || best == 0)) {
			hitX = hit3[0];
			hitY = hit3[1];
		}
		return new int[] { hitX, hitY };
	}

	/**
	 * Uses the same filter scheme as unitAt, except that filter 1 also leaves out types 3, 7 and
	 * 15. When ignore is -1, the unit at the start point is looked up and skipped, so a unit never
	 * blocks its own line. Among the hits, the same x-distance rule as intersectRect chooses the
	 * result.
	 */
	private static int firstUnitOnLine(int fromX, int fromY, int toX, int toY, byte filter, short ignore) {
		if (ignore == -1) {
			ignore = (short) unitAt(fromX, fromY, -1, (byte) 0);
		}
		int best = 0;
		int found = -1;
		for (int index = 0; index < unitCount; index++) {
			int[] hit;
			if (index != ignore && units[index] != null
					&& (filter == 0 || filter == 1 && units[index].type != 2 && units[index].type != 0
							&& units[index].type != 7 && units[index].type != 14 && units[index].type != 16
							&& units[index].type != 15 && (units[index].type != 5 || units[index].subtype != 2)
							&& units[index].type != 3 || filter == 2 && units[index].type == 3)
					&& (filter != 1 || units[index].selectable)
					&& (hit = intersectUnit(fromX, fromY, toX, toY, index))[0] != -1
					&& (best < 0 && fromX - hit[0] > best || best > 0 && fromX - hit[0] < best || best == 0)) {
				found = index;
				best = fromX - hit[0];
			}
		}
		return found;
	}

	/**
	 * The unit's rectangle is its position minus the frame origin, sized by spriteDim for the
	 * current frame.
	 */
	private static int[] intersectUnit(int fromX, int fromY, int toX, int toY, int index) {
		Unit unit = units[index];
		byte frame = Unit.frames[unit.imageSet][unit.animState][unit.frame];
		int left = unit.posX - (Unit.originX[unit.imageSet][frame] & 0xff);
		int top = unit.posY - (Unit.originY[unit.imageSet][frame] & 0xff);
		return intersectRect(left, top, left + Unit.spriteDim(unit.imageSet, frame, true),
				top + Unit.spriteDim(unit.imageSet, frame, false), fromX, fromY, toX, toY);
	}

	// Walks a line over the tile map and stops at the first solid tile of the given layer.
	public static int[] traceLine(int x, int y, int toX, int toY, byte layer, boolean markClear) {
		// Layer -1 turns the trace off and reports the start point.
		if (layer == -1) {
			return new int[] { x, y };
		}
		int dy = toY - y;
		int dx = toX - x;
		int stepXDir = 1;
		int stepYDir = 1;
		if (dx < 0) {
			dx = -dx;
			stepXDir = -1;
		}
		if (dy < 0) {
			dy = -dy;
			stepYDir = -1;
		}
		// Doubling the deltas keeps the Bresenham error term an integer. The major axis steps one
		// pixel per loop, and the minor axis steps when the error is non-negative. Example: from
		// (0,0) to (4,2) visits (1,1), (2,1), (3,2), (4,2).
		int dx2 = dx << 1;
		int dy2 = dy << 1;
		if (dx2 > dy2) {
			int error = dy2 - (dx2 >> 1);
			while (x != toX) {
				if (error >= 0) {
					y += stepYDir;
					error -= dx2;
				}
				x += stepXDir;
				error += dy2;
				// Layer 0 stops at any solid tile; any other layer stops only at solid tiles whose
				// layer bits match.
				if (layer != -1 && isSolidAt(x, y) != 0) {
					if (layer == 0) {
						return new int[] { x, y };
					}
					if (tileLayer(tileTypeAt(x, y)) == layer) {
						return new int[] { x, y };
					}
				}
			}
		} else {
			int error = dx2 - (dy2 >> 1);
			while (y != toY) {
				if (error >= 0) {
					x += stepXDir;
					error -= dy2;
				}
				y += stepYDir;
				error += dx2;
				if (layer != -1 && isSolidAt(x, y) != 0) {
					if (layer == 0) {
						return new int[] { x, y };
					}
					if (tileLayer(tileTypeAt(x, y)) == layer) {
						return new int[] { x, y };
					}
				}
			}
		}
		// Reaching the end unblocked while aiming (flags[11]) with markClear set records a clear
		// shot in flags[7].
		if (flags[11] && markClear) {
			flags[7] = true;
		}
		return new int[] { toX, toY };
	}

	/**
	 * Bit 0x40 selects transform 2 (mirror) and bit 0x80 adds 1 (mirror rotated 180, a vertical
	 * flip), so both bits together give 3, a 180-degree rotation. A byte of 0xFF arrives as -1 and
	 * draws nothing. The clip limits drawRegion to the 8x8 cell.
	 */
	private static void drawTile(int tile, int x, int y) {
		if (tile != -1) {
			int transform = 0;
			if ((tile & 0x40) != 0) {
				transform = 2;
			}
			if ((tile & 0x80) != 0) {
				transform |= 1;
			}
			int index = tile & 0x3f;
			mapGraphics.setClip(x, y, 8, 8);
			mapGraphics.drawRegion(sprites[20], tileXs[index], tileYs[index], 8, 8, transform, x, y, 20);
		}
	}

	/**
	 * Scrolls mapBuffer incrementally. offsetX/offsetY track the 0 to 7 pixel position inside a
	 * tile, and cellX/cellY the top-left tile. When an offset crosses a tile boundary, the buffer
	 * is copied onto itself 8 pixels over, and only the newly exposed column or row is drawn. A
	 * jump of 16 pixels or more, or a buffer that is not yet valid, takes the full redraw path
	 * instead.
	 */
	private static void drawScrolling(Graphics graphics, boolean incremental) {
		int moveX = cameraTargetX - lastCameraX;
		int moveY = cameraTargetY - lastCameraY;
		if (Math.abs(moveX) >= 16 || Math.abs(moveY) >= 16) {
			viewDirty = false;
		}
		if (incremental && !viewDirty || !incremental) {
			redrawMap(graphics, incremental);
			return;
		}
		int shiftX = 0;
		boolean rowShifted = false;
		boolean columnShifted = false;
		if (moveX != 0) {
			if (moveX < 0) {
				// Example: offsetX 2 with moveX -5 gives -3, so cellX drops by one and offsetX
				// becomes 2 + 8 - 5 = 5.
				if (offsetX + moveX < 0) {
					if (cellX > 0) {
						cellX--;
						offsetX += 8 + moveX;
						columnShifted = true;
						shiftX = 8;
					}
				} else {
					offsetX += moveX;
				}
			} else if (offsetX + moveX >= 8) {
				if (cellX < mapWidth - 1) {
					cellX++;
					offsetX += moveX - 8;
					columnShifted = true;
					shiftX = -8;
				}
			} else {
				offsetX += moveX;
			}
		}
		if (moveY != 0) {
			if (moveY < 0) {
				if (offsetY + moveY < 0) {
					if (cellY > 0) {
						cellY--;
						offsetY += 8 + moveY;
						rowShifted = true;
					}
				} else {
					offsetY += moveY;
				}
			} else if (offsetY + moveY >= 8) {
				if (cellY < scrollRows - 1) {
					cellY++;
					offsetY += moveY - 8;
					rowShifted = true;
				}
			} else {
				offsetY += moveY;
			}
		}
		if (columnShifted || rowShifted) {
			if (rowShifted) {
				if (moveY > 0) {
					// Source and destination are the same image, so strips are copied in the order
					// of travel; each strip is read before it gets overwritten.
					for (int line = 0; line < 104; line += 8) {
						mapGraphics.setClip(0, line, 136, 8);
						// When a column also changed, shiftX applies the horizontal 8-pixel shift
						// in the same pass.
						mapGraphics.drawImage(mapBuffer, shiftX, -8, 20);
					}
				} else {
					for (int line = 0; line < 104; line += 8) {
						mapGraphics.setClip(0, 104 - line, 136, 8);
						mapGraphics.drawImage(mapBuffer, shiftX, 8, 20);
					}
				}
			} else if (moveX > 0) {
				for (int column = 0; column < 128; column += 8) {
					mapGraphics.setClip(column, 0, 8, 112);
					mapGraphics.drawImage(mapBuffer, -8, 0, 20);
				}
			} else {
				for (int column = 0; column < 128; column += 8) {
					mapGraphics.setClip(128 - column, 0, 8, 112);
					mapGraphics.drawImage(mapBuffer, 8, 0, 20);
				}
			}
		}
		if (columnShifted) {
			if (moveX < 0) {
				// Fills the new left column from the tile map, wrapping rows by mapHeight.
				for (int row = cellY, drawY = 0; drawY < 112 && row < scrollRows; row++, drawY += 8) {
					int cell = cellX + row % mapHeight * mapWidth;
					drawTile(tileMap[cell], 0, drawY);
				}
			} else if (cellX + 16 < mapWidth) {
				// The new right column is buffer column 16 (x 128), the extra column beyond the
				// visible sixteen.
				for (int row = cellY, drawY = 0; drawY < 112 && row < scrollRows; row++, drawY += 8) {
					int cell = cellX + 16 + row % mapHeight * mapWidth;
					drawTile(tileMap[cell], 128, drawY);
				}
			}
		}
		if (rowShifted) {
			if (moveY < 0) {
				for (int column = cellX, drawX = 0; drawX < 136 && column < mapWidth; column++, drawX += 8) {
					int cell = column + cellY % mapHeight * mapWidth;
					drawTile(tileMap[cell], drawX, 0);
				}
			} else if (cellY + 13 < scrollRows) {
				// The new bottom row is tile row cellY + 13, drawn at y 104 as the fourteenth
				// buffer row.
				for (int column = cellX, drawX = 0; drawX < 136 && column < mapWidth; column++, drawX += 8) {
					int cell = column + (cellY + 13) % mapHeight * mapWidth;
					drawTile(tileMap[cell], drawX, 104);
				}
			}
		}
		graphics.setClip(0, 0, 128, 105);
		// The sub-tile offsets shift the buffer so the view lands on exact pixels.
		graphics.drawImage(mapBuffer, -offsetX, -offsetY, 20);
		lastCameraX = cameraTargetX;
		lastCameraY = cameraTargetY;
	}

	/**
	 * Repaints only when full is true. It draws the whole 17x14 tile window starting at the
	 * camera's tile, sets the offsets from the pixel remainder, and sets viewDirty so later frames
	 * can scroll incrementally. The vertical remainder taken modulo 32 in coop before modulo 8
	 * equals plain modulo 8.
	 */
	private static void redrawMap(Graphics graphics, boolean full) {
		graphics.setClip(0, 0, 128, 105);
		if (full) {
			cellX = cameraTargetX / 8;
			cellY = cameraTargetY / 8;
			for (int row = cellY, drawY = 0; row < scrollRows && drawY < 112; row++, drawY += 8) {
				int rowBase = row % mapHeight * mapWidth;
				for (int column = cellX, drawX = 0; column < mapWidth && drawX < 136; column++, drawX += 8) {
					drawTile(tileMap[column + rowBase], drawX, drawY);
				}
			}
			lastCameraX = cameraTargetX;
			lastCameraY = cameraTargetY;
			offsetX = cameraTargetX % 8;
			offsetY = cameraTargetY % ((coopMode ? 4 : 1) * 8) % 8;
			graphics.drawImage(mapBuffer, -offsetX, -offsetY, 20);
			viewDirty = true;
		}
	}

	/**
	 * Shows the canvas, then starts the frame thread; soft-key commands arrive through
	 * commandAction.
	 */
	public GameCore() {
		Display.getDisplay(CMIDlet.instance).setCurrent(this);

		new Thread(this).start();
		((Displayable) this).setCommandListener(this);
	}

	private static void initSpawns() {
		spawnXs = new short[3];

		spawnXs[0] = 43;

		spawnXs[1] = 47;

		spawnXs[2] = 50;

		spawnYs = new short[3];

		spawnYs[0] = 30;

		spawnYs[1] = 33;

		spawnYs[2] = 43;
	}

	/**
	 * Draws a w by h region of a sheet at (x, y) by clipping and offsetting the whole image.
	 * Regions fully off the 128-pixel-wide screen are skipped, and outside menus (gameState 3)
	 * every sheet except 9 and 11 stays above the HUD line at y 105. A nonzero flipMode only
	 * mirrors the source column: sheet width 64, srcX 8 and w 16 give srcX 40.
	 */
	public static void drawSprite(Graphics graphics, byte spriteIndex,
			int srcX, int srcY, int w, int h, int x, int y, int flipMode) {

		if (x + w < 0 || y + h < 0 || x >= 128
				|| (y >= 105 && spriteIndex != 11 && spriteIndex != 9
						&& gameState != 3)) {
			return;
		}

		if (flipMode != 0) {

			srcX = sprites[spriteIndex].getWidth() - srcX - w;
		}

		graphics.setClip(x, y, w, h);

		if (spriteIndex != 11 && spriteIndex != 9 && gameState != 3) {
			graphics.clipRect(0, 0, 128, 105);
		}

		graphics.drawImage(sprites[spriteIndex], x - srcX, y - srcY, 20);

		graphics.setClip(0, 0, 128, 105);
	}

	/**
	 * Skips sheets that are already decoded. Otherwise it reads the packed bytes through
	 * spriteOffsets, which runState sets before the first load, decodes them as an image and drops
	 * the bytes so that only the Image is kept.
	 */
	public static void loadSprite(int index) {

		if (index < 22 && sprites[index] != null) {
			return;
		}

		if (index > 22 && spriteData[index] != null) {
			return;
		}

		spriteData[index] = readResource("/b", index, spriteOffsets);

		sprites[index] = Image.createImage(spriteData[index], 0,
				spriteData[index].length);

		spriteData[index] = null;
	}

	/**
	 * Clears all three masks, so a key that is still held counts for nothing until its next
	 * keyPressed event.
	 */
	public static void resetInput() {

		pressedKeys = prevKeys = keysDown = 0;
	}

	/**
	 * Draws the living units of one team in array order. Team 1 goes through drawSortedUnits
	 * instead.
	 */
	private static void drawUnitsOfKind(Graphics graphics, byte kind) {
		for (int index = 0; index < unitCount; index++) {
			if (units[index] != null && units[index].team == kind
					&& !units[index].dying) {
				units[index].draw(graphics);
			}
		}
	}

	/**
	 * One Hoare partition pass around the middle key, swapping keys and unit indexes together.
	 * Afterwards partitionBounds holds the start of the right half and the end of the left half.
	 * Example: keys 5 1 4 with pivot 1 become 1 5 4 with bounds [1, 0].
	 */
	private static void sortByKey(int low, int high) {
		int pivot = sortKeys[low + high >> 1];

		while (true) {
			while (sortKeys[low] < pivot) {
				low++;
			}

			while (sortKeys[high] > pivot) {
				high--;
			}

			if (low <= high) {
				int tmpKey = sortKeys[low];
				sortKeys[low] = sortKeys[high];
				sortKeys[high] = tmpKey;

				short tmpIndex = sortIndex[low];
				sortIndex[low] = sortIndex[high];
				sortIndex[high] = tmpIndex;

				low++;
				high--;
			}

			if (low > high) {
				break;
			}
		}

		partitionBounds[0] = low;

		partitionBounds[1] = high;
	}

	/**
	 * The partition result is copied out of the shared partitionBounds before recursing, because
	 * every nested call overwrites it.
	 */
	private static void quickSort(int low, int high) {
		if (low < high) {
			sortByKey(low, high);

			int split = partitionBounds[0];

			quickSort(low, partitionBounds[1]);

			quickSort(split, high);
		}
	}

	/**
	 * Every fourth frame, rebuilds the list of living, selectable team-1 units keyed by y and
	 * sorts it. Units lower on screen are then drawn later and overlap those above. Between sorts
	 * the cached order is reused.
	 */
	private static void drawSortedUnits(Graphics graphics) {
		int count = 0;

		if (resortTimer == 0) {
			sortedCount = 0;

			for (short index = 0; index < unitCount; index++) {
				if (units[index] != null && !units[index].dying
						&& units[index].team == 1 && units[index].selectable) {

					sortKeys[count] = units[index].posY;

					sortIndex[count++] = index;

					sortedCount++;
				}
			}

			quickSort(0, sortedCount - 1);

			resortTimer = 3;
		} else {
			resortTimer--;
		}

		for (int i = 0; i < sortedCount; i++) {
			units[sortIndex[i]].draw(graphics);
		}
	}

	/**
	 * Key code -202 (mask 0x40) stops the level and opens pause screen 14. prevScreenId 21 makes
	 * the back action resume play through action 28.
	 */
	private static boolean handlePause() {
		if ((pressedKeys & 0x40) != 0) {

			stopLevel();

			setScreen((byte) 14, 0);

			prevScreenId = 21;

			return true;
		}

		return false;
	}

	/**
	 * Key '1' (mask 0x100) opens text screen 10. The page set is 0 in normal play, 1 while aiming
	 * and 2 in coop.
	 */
	private static boolean handleRestart() {
		if ((pressedKeys & 0x100) != 0) {
			elapsedTime += (System.currentTimeMillis() - levelStartTime);

			resetInput();

			setScreen((byte) 10, 0);

			flags[0] = true;

			flags[6] = true;

			prevScreenId = 21;
			if (!coopMode && !flags[11]) {
				loadTexts(0, true);
			} else if (flags[11]) {
				loadTexts(1, true);
			} else if (coopMode) {
				loadTexts(2, true);
			}

			return true;
		}

		return false;
	}

	/**
	 * One game frame in fixed order: the '*' key (0x20000) toggles aiming for a subtype-1 unit;
	 * the pause and restart keys may leave the frame; a pending level end is processed; every unit
	 * is updated, and finished units are scored and freed; cooldowns tick; then controls, effects
	 * and camera run before drawing. A player unit finishing starts the countdown to the loss
	 * screen and ends the frame early.
	 */
	private static void updateGame(Graphics graphics) {
		Unit unit = units[selectedIndex];

		if ((pressedKeys & 0x20000) != 0 && !coopMode && unit.subtype == 1
				&& unit.mode != 12) {

			if (unit.selected) {
				unit.selected = false;
			}

			flags[12] = !flags[12];

			if (flags[12]) {

				pulseIndex = 0;

				unit.tryMoveTo(unit.posX, unit.posY);
			} else {

				flags[11] = false;

				// Leaving aim mode puts the cursor 16 pixels ahead of the unit in its facing
				// direction and starts a pan to it.
				cursor.setPosition(
						unit.posX + (directions[unit.facing][0] << 4),
						unit.posY + (directions[unit.facing][1] << 4));

				drawTargetLine(cursor.posX, cursor.posY);

				flags[8] = true;

				cursor.setAnim(0, 0);
			}

			resetInput();
		}

		if (delayTimer > 0) {

			resetInput();
		}

		if (handlePause()) {
			return;
		}

		if (handleRestart()) {
			return;
		}

		updateLevelEnd();

		if (gameState >= 4) {
			return;
		}

		for (int index = 0; index < unitCount; index++) {
			if (units[index] != null) {
				if (!units[index].dying) {

					units[index].update();
				} else {

					units[index].updateDying();
				}
				// A unit counts as finished when inactive or when its animState is 64. In coop,
				// the subtype-3 player is handled once only, guarded by flags[10].
				if (units[index].active
						&& (!coopMode || !flags[10] || units[index].type != 0 || units[index].subtype != 3)
						|| units[index].animState == 64) {
					if (coopMode && units[index].type == 0
							&& units[index].subtype == 3) {

						flags[10] = true;
					}

					if (units[index].type == 2 || units[index].type == 13) {

						killCount++;

						// A type 2 kill scores 10 and a type 13 kill scores 20.
						score += (units[index].type == 2) ? 10 : 20;
					}

					if (!coopMode && units[index].spawnLink >= 0) {
						bonusUnit = null;
					}

					if (units[index].type == 0) {

						// Only the first finish starts the 3-frame countdown and counts toward
						// deathCount. A deathCount of 0 at level end earns the saveData[9] award.
						if (delayTimer == 0) {

							delayTimer = 3;

							deathCount++;
						}

						pendingAction = 4;

						return;
					}
					if (coopMode && units[index].type == 13) {

						units[index].explode();
					} else if (units[index].type == 2
							&& units[index].subtype == 4
							&& units[index].ammo > 0) {

						// A type 2 subtype 4 unit with ammo left is switched to dying instead of
						// being removed.
						units[index].active = false;

						units[index].dying = true;

						units[index].deathTime = System.currentTimeMillis();
					} else if ((units[index].type != 0 || units[index].subtype != 3 || !coopMode)
							&& (units[index].type != 0
									|| units[index].animState != 64 || units[index].active)) {

						units[index].release(false);

						units[index] = null;

						// Forces a re-sort so drawSortedUnits never indexes the slot just cleared.
						resortTimer = 0;
					}
				}
			}
		}

		for (int index = 0; index < 9; index++) {
			if (Unit.cooldowns[index] > 0) {

				Unit.cooldowns[index]--;
			}
		}

		if (!coopMode) {
			if (bonusUnit != null) {

				bonusUnit.update();
			}

			// Clears the unit record that selectUnit left on the previous frame.
			for (int index = 0; index < unitCount; index++) {
				if (selectedUnits[0] == index) {
					selectedUnits[0] = -1;
				}
			}

			for (int index = 1; index < 7; index++) {

				hints[index] = false;
			}

			if (Unit.shieldTimer > 0) {
				Unit.shieldTimer--;
			}
		}

		if (!coopMode) {

			updateControls();
		}

		updateEffects();

		updateCamera();

		// Map drawing uses the view position computed in this frame.
		cameraTargetX = viewX;

		cameraTargetY = viewY;

		drawFrame(graphics);
	}

	/**
	 * A finished effect is parked with nextAnim -1 and skipped until something restarts it. Type 7
	 * effects jump 64 pixels up-left on frame 0 and move 16 pixels down-right on every other
	 * frame.
	 */
	private static void updateEffects() {
		for (int index = 0; index < 10; index++) {
			if (effects[index] != null) {
				if (effects[index].isFinished()) {
					effects[index].frame = 0;

					effects[index].nextAnim = -1;
				}

				if (effects[index].nextAnim >= 0) {
					Unit effect;
					if ((effect = effects[index]).type == 7) {
						if (effect.frame == 0) {
							effect.posX -= 64;
							effect.posY -= 64;
						} else {
							effect.posX += 16;
							effect.posY += 16;
						}
					}

					effect.step();
				}
			}
		}
	}

	/**
	 * The draw order decides overlap: map, team 0, depth-sorted team 1, team 2, bonus unit,
	 * effects, then the cursor and aiming overlay, and the HUD last. In coop with a single player,
	 * the cursor targets the lowest unit that canTarget, found by scanning the sorted list from
	 * the bottom.
	 */
	private static void drawFrame(Graphics graphics) {

		drawScrolling(graphics, true);

		drawUnitsOfKind(graphics, (byte) 0);

		drawSortedUnits(graphics);
		if (coopMode && playerCount == 1) {

			cursor.targetIndex = -1;

			for (int index = sortedCount - 1; index >= 0; index--) {
				if (units[sortIndex[index]].canTarget()) {

					cursor.targetIndex = sortIndex[index];
					break;
				}
			}
		}

		if (!coopMode && (pressedKeys & 0x20000) != 0) {

			drawTargetLineToCursor();
		}

		drawUnitsOfKind(graphics, (byte) 2);

		if (bonusUnit != null) {

			bonusUnit.draw(graphics);
		}

		for (int index = 0; index < 10; index++) {
			if (effects[index] != null && effects[index].nextAnim >= 0) {

				effects[index].draw(graphics);
			}
		}

		if (!coopMode) {
			if (flags[11]) {

				drawTargetLineToCursor();
			}

			if (!flags[11]) {
				cursor.draw(graphics);
			}

			drawOverlay(graphics);
		} else if (coopMode) {

			cursor.draw(graphics);
		}
		drawHud(graphics);
	}

	/**
	 * While pendingAction is 2 (won) or 4 (lost), counts delayTimer down. At 0, a win adds the
	 * score bonuses, advances levelIndex, saves and shows the result screen, while a loss opens
	 * screen 17.
	 */
	private static void updateLevelEnd() {
		switch (pendingAction) {
			case 2 :
			case 4 :
				delayTimer--;

				if (delayTimer == 0) {
					if (pendingAction == 2) {
						elapsedTime += (System.currentTimeMillis()
								- levelStartTime);

						int timeBonus;
						// The time bonus is 600 minus whole seconds played: 245 s gives 355, and
						// 600 s or more gives nothing.
						if ((timeBonus = 600 - (int) (elapsedTime / 1000L)) > 0) {

							score += timeBonus
									* 1;
						}

						// Each surviving player unit adds its health plus 100, so 800 health gives
						// 900.
						for (int index = 0; index < playerCount; index++) {

							if (units[index] != null) {

								score += units[index].health
										* 1 + 100;
							}
						}
						if (pendingAction == 2) {
							score += 500;
						}

						lastScore = score;

						lastKills = killCount;

						killCount = 0;

						score = 0;

						// saveData[5] 1 marks campaign play. It also raises the unlocked count,
						// adds to totalScore and gives the saveData[9] award for a deathless
						// finish when the next index is 1, 2, 4 or 5.
						if (saveData[5] == 1) {

							levelIndex++;

							if (levelIndex != 0
									&& saveData[7] < levelBonus[levelIndex - 1]) {

								saveData[7] = levelBonus[levelIndex - 1];
							}

							// After the last level (index 5), levelIndex becomes -1 and
							// saveData[7] is set to 4.
							if (levelIndex == 6) {

								levelIndex = -1;

								saveData[7] = 4;
							}

							saveData[3] = levelIndex;

							totalScore += lastScore;

							if (deathCount == 0
									&& (levelIndex % 2 == 0 || levelIndex == 1 || levelIndex == 5)) {

								saveData[9]++;
								flags[9] = true;
							} else {
								flags[9] = false;
							}
						}

						if (saveData[5] != 1) {

							levelIndex++;

							if (levelIndex == 6) {
								levelIndex = -1;
							}
						}
						syncRecordStore(true);
						// Before coop levels 2 and 5, the score screen is skipped and the next
						// level starts loading at once (gameState 5).
						if (levelIndex != 2 && levelIndex != 5) {
							SoundPlayer.playSound(4);
						}
						if (levelIndex != 2 && levelIndex != 5) {
							setScreen((byte) 18, 0);
						} else {
							runScreenAction(29);

							stateStep = 0;

							flags[3] = false;
							gameState = 5;
							elapsedTime = 0L;
						}
					} else {

						setScreen((byte) 17, 0);

						SoundPlayer.playSound(2);
					}

					flags[0] = false;
				}
				break;
			default :
				break;
		}
	}

	private static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, 128, 128);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(0, 0, 0);
	}

	/**
	 * Start-up loading spread over frames, one stateStep per paint so the bar advances. The steps
	 * cover the save record and its defaults, fonts, offset tables, sounds, screen texts and a
	 * default score table. The bar is stateStep*120/17 pixels wide, capped at 120; step 8 gives
	 * 56.
	 */
	private static void runLoadingStep(Graphics graphics) {
		switch (stateStep) {
			case 0 :
				initSpawns();
				screenTable[2][4] |= 0x80;
				if (UrlLauncher.loadUrl())
					screenTable[2][4] &= ~0x80;
				playerName = new byte[4];
				playerName[0] = 65;
				playerName[1] = 65;
				playerName[2] = 65;
				playerName[3] = 65;
				saveData[3] = -1;
				saveData[8] = 1;
				saveData[7] = 1;
				saveData[2] = -1;
				// Defaults are set before reading, so if no record exists they stay in place.
				syncRecordStore(false);
				break;
			case 1 :
				loadSprite(3);
				break;
			case 3 :
				loadTexts("/a");
				textSprite = new Unit();
				textSprite.setSprite(11);
				textSprite.size = 16;
				textSprite.dirty = true;
				break;
			case 4 :
				unloadOffsets();
				break;
			case 5 :
				charWidths = readResource("/b", 5, spriteOffsets);
				loadSprite(2);
				break;
			case 6 :
				loadTexts("/l");
				// The level file's table is kept as resourceIndex for every later level read.
				resourceIndex = offsets;
				unloadOffsets();
				break;
			case 7 :
				// charOffsets[i] is the sum of all earlier widths: widths 3, 5, 4 give offsets 0,
				// 3, 8.
				charOffsets = new short[charWidths.length];
				for (int i = 1; i < charWidths.length; i++)
					charOffsets[i] = (short) (charOffsets[i - 1]
							+ charWidths[i - 1]);
				break;
			case 8 :
				SoundPlayer.loadSounds();
				break;
			case 13 :
				loadScreenText(0);
				break;
			case 14 :
				// An empty score table gets ten default entries, scoring 10000 down to 1000, named
				// with texts 113 to 122 in reverse order.
				if (saveData[10] == 0) {
					saveData[10] = 10;
					for (int i = 0; i < 10; i++) {
						scoreLevels[i] = 0;
						scoreValues[i] = 10000 - 1000 * i;
						scoreNames[9 - i] = getText(113 + i);
					}
				}
				break;
			default :
				break;
		}
		if (gameState != 0) {
			progressMax = 17;
			fillScreen(graphics, 2768681);
			if (spriteData[16] != null && Unit.partDx[11] != null)
				drawSelectionLabel(graphics, 0, 0, 0);
			graphics.setColor(16711680);
			graphics.drawRect(4, 108, 120, 7);
			if (stateStep * 120 / progressMax < 120)
				graphics.fillRect(4, 108, stateStep * 120 / progressMax, 7);
			else
				graphics.fillRect(4, 108, 120, 7);
			stateStep++;
		}
	}

	/**
	 * Runs the garbage collector, then sleeps; an interrupted sleep is ignored.
	 */
	private static void delayAndSetup(int millis) {
		System.gc();
		try {
			Thread.sleep(millis);
		} catch (Exception localException) {
		}
	}

	/**
	 * Bar width is stateStep*120/progressMax without a cap, so stateStep has to stay within
	 * progressMax.
	 */
	private static void drawLoadingBar(Graphics graphics) {
		fillScreen(graphics, 2768681);
		if (spriteData[16] != null && Unit.partDx[11] != null)
			drawSelectionLabel(graphics, 0, 0, 0);
		graphics.setColor(16711680);
		graphics.drawRect(4, 108, 120, 7);
		graphics.fillRect(4, 108, stateStep * 120 / progressMax, 7);
		stateStep++;
	}

	/**
	 * Creates the level's cursor, overlay and effect units, one loader step at a time (0 to 6,
	 * called from drawState steps 2 to 8). Steps 4 and 5 create nothing. The effects fill slots
	 * 5-7, 3-4, 2 and 0-1, plus slot 8 outside coop.
	 */
	private static void setCameraTarget(int key) {
		switch (key) {
			case 0 :
				cursor = new Unit(10, 127, 2, 3, (byte) 10, 100, 285);
				if (!coopMode) {
					overlayUnit = new Unit(10, 200, 12, 0, (byte) 11, 0, 0);
					return;
				}
				if (coopMode) {
					overlayUnit = new Unit(10, 200, 13, 0, (byte) 9, 0, 0);
					overlayUnit.phase = 0;
					return;
				}
				break;
			case 1 :
				for (int i = 5; i < 8; i++)
					effects[i] = new Unit(6, 1, 7, 0, (byte) 12, 0, 0);
				break;
			case 2 :
				for (int i = 3; i < 5; i++)
					effects[i] = new Unit(6, 3, 7, 2, (byte) 12, 0, 0);
				break;
			case 3 :
				for (int i = 2; i < 3; i++)
					effects[2] = new Unit(6, 2, 7, 1, (byte) 12, 0, 0);
				for (int i = 0; i < 2; i++)
					effects[i] = new Unit(6, 0, 7, 3, (byte) 12, 0, 0);
				break;
			case 4 :
				return;
			case 5 :
				return;
			case 6 :
				if (!coopMode)
					effects[8] = new Unit(6, 7, 8, 0, (byte) 19, 0, 0);
				break;
			default :
				break;
		}
	}

	private static void unloadLevelSprites() {
		for (int i = 0; i < 10; i++)
			if (effects[i] != null) {
				effects[i].release(true);
				effects[i] = null;
			}
		if (cursor != null) {
			cursor.release(true);
			cursor = null;
		}
		if (overlayUnit != null) {
			overlayUnit.release(true);
			overlayUnit = null;
		}
	}

	/**
	 * Re-reads the '/a' offset table, then unloads Unit banks except those the coming mode keeps:
	 * coop keeps 0, 5, 8 and 12, otherwise 1, 9 and 13 are kept. The table is dropped afterwards.
	 */
	private static void unloadLevelAssets(boolean flag) {
		loadTexts("/a");
		for (int i = 0; i < levelCount - 1; i++) {
			if (!flag || (i != 12 && i != 5 && i != 8 && i != 0))
				if (flag || (i != 1 && i != 9 && i != 13))
					Unit.unloadBank(i);
		}
		rawData = null;
		offsets = null;
		System.gc();
	}

	private static void loadAllBanks() {
		for (int i = 0; i < levelCount; i++)
			if (i != 11)
				Unit.loadBank(i);
	}

	private static void loadLevelSprites() {
		if (coopMode) {
			loadSprite(10);
			loadSprite(8);
			loadSprite(13);
		} else {
			loadSprite(11);
		}
	}

	private static void unloadLevelSprites2() {
		if (coopMode) {
			spriteData[10] = null;
			sprites[10] = null;
			spriteData[9] = null;
			sprites[9] = null;
			spriteData[8] = null;
			sprites[8] = null;
			spriteData[13] = null;
			sprites[13] = null;
			spriteData[15] = null;
			sprites[15] = null;
		} else {
			spriteData[11] = null;
			sprites[11] = null;
			spriteData[6] = null;
			sprites[6] = null;
			spriteData[17] = null;
			sprites[17] = null;
			spriteData[10] = null;
			sprites[10] = null;
		}
	}

	/**
	 * With flags[3] set (the same level restarted), the tile sheet, map, navigation tables and
	 * sort buffers stay loaded, and only units and per-level sprites are released.
	 */
	private static void unloadLevel() {
		releaseLevelCaches();
		unloadUnits();
		if (!flags[3])
			spriteData[20] = null;
		mapGraphics = null;
		unloadLevelSprites();
		if (!flags[3]) {
			unloadLevelSprites2();
			loadAllBanks();
			clearLevelData();
			sortKeys = null;
			sortIndex = null;
		}
	}

	private static void releaseLevelCaches() {
		Unit.cooldowns = null;
		Unit.cooldownTimers = null;
		Unit.cooldownLimits = null;
	}

	/**
	 * textSprite works in map coordinates, so the view offset is added to place it at screen
	 * position (x, y).
	 */
	private static void drawSelectionLabel(Graphics graphics, int anim, int x,
			int y) {
		textSprite.posX = x + viewX;
		textSprite.posY = y + viewY;
		textSprite.setAnim(anim, 0);
		textSprite.drawInfo(graphics);
	}

	/**
	 * Level loader, one step per frame. Step 0 tears down the old level and picks coop for levels
	 * 2 and 5; step 1 unloads banks; steps 2 to 8 create the cursor and effects; then come the map
	 * header, tile types, units and waypoint tables; step 14 restores or records the score, builds
	 * mapGraphics and starts play (gameState 2). With flags[3] set, the map and its tables are
	 * reused.
	 */
	private static void drawState(Graphics graphics) {
		Unit.hudItemCount = 0;
		switch (stateStep) {
			case 0 :
				setSoftKeyLabels(getText(6), getText(6));
				unloadLevel();
				loadSprite(16);
				SoundPlayer.stopSound();
				delayAndSetup(300);
				progressMax = 14;
				fillScreen(graphics, 2768681);
				drawSelectionLabel(graphics, 0, 0, 0);
				coopMode = false;
				if (levelIndex == 2 || levelIndex == 5)
					coopMode = true;
				break;
			case 1 :
				if (!flags[3])
					unloadLevelAssets(coopMode);
				delayAndSetup(300);
				break;
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
				setCameraTarget(stateStep - 2);
				break;
			case 9 :
				if (!flags[3])
					loadMapHeader();
				viewDirty = false;
				break;
			case 10 :
				loadIndexTable();
				break;
			case 11 :
				loadLevel();
				if (!flags[3]) {
					// The sort arrays are sized to the team-1 unit count, giving drawSortedUnits
					// one slot per possible entry.
					sortCapacity = 0;
					sortedCount = 0;
					sortKeys = null;
					sortIndex = null;
					for (int i = 0; i < unitCount; i++)
						if (units[i] != null && units[i].team == 1)
							sortCapacity++;
					sortKeys = new int[sortCapacity];
					sortIndex = new short[sortCapacity];
				}
				initLevelState();
				// A subtype-0 leader starts with the view already at the pan target that
				// focusSelectedUnit set during loadLevel.
				if (units[selectedIndex].subtype == 0) {
					viewX = targetX;
					viewY = targetY;
				}
				break;
			case 12 :
				if (!flags[3])
					loadMapTables();
				break;
			case 14 :
				drawLoadingBar(graphics);
				// A restart sets score and kills back to their values at the level's first start.
				if (flags[3]) {
					score = savedScore;
					killCount = lastKills;
				} else {
					savedScore = score;
					lastKills = killCount;
				}
				flags[3] = false;
				stateStep = 0;
				pendingAction = 0;
				resetInput();
				for (int i = 0; i < textLinesBuf.length; i++)
					textLinesBuf[i] = null;
				System.gc();
				mapGraphics = mapBuffer.getGraphics();
				loadLevelSprites();
				gameState = 2;
				SoundPlayer.stopSound();
				levelStartTime = System.currentTimeMillis();
				return;
			default :
				break;
		}
		drawLoadingBar(graphics);
	}

	/**
	 * Dispatches on gameState; outside play and menus, input is discarded every frame. States 0
	 * and 1 show the splash while runLoadingStep runs up to step 22. Once 3 seconds minus paused
	 * time have passed, state 0 loads a second image and moves on, and state 1 finishes loading
	 * and opens language screen 0 on first run, or screen 1 otherwise.
	 */
	private static void runState(Graphics graphics) {
		if (gameState != 3 && gameState != 2 && gameState != 4)
			resetInput();
		switch (gameState) {
			case 0 :
				try {
					// Offscreen buffer used for map scrolling.
					mapBuffer = Image.createImage(136, 112);
				} catch (Exception localException) {
				}
				break;
			case 1 :
				break;
			case 2 :
				updateGame(graphics);
				return;
			case 3 :
				drawMenu(graphics, 58);
				if (screenId == 4)
					updateNameEntry(graphics);
				else if (screenId == 20 || screenId == 18)
					drawScores(graphics);
				return;
			case 5 :
				drawState(graphics);
				return;
			default :
				return;
		}
		int splashIndex;
		// First frame only: reads the '/b' offset table and loads splash sprite 0.
		if ((splashIndex = 0 + gameState) == 0 && sprites[0] == null) {
			loadTexts("/b");
			spriteOffsets = offsets;
			unloadOffsets();
			lastFrameTime = System.currentTimeMillis();
			loadSprite(splashIndex);
			pausedTime = 0L;
		}
		fillScreen(graphics, 16777215);
		if (!splashShown)
			graphics.drawImage(sprites[splashIndex], 64, 64, 3);
		if (stateStep - 17 <= 5)
			runLoadingStep(graphics);
		if (System.currentTimeMillis() - lastFrameTime - pausedTime < 3000L) {
			return;
		}
		if (gameState == 0) {
			try {
				sprites[1] = Image.createImage("/d.png");
			} catch (Exception localException1) {
			}
			long startTime = System.currentTimeMillis();
			// Busy-waits 4 seconds on the paint thread before moving on to state 1.
			while (System.currentTimeMillis() - 4000L <= startTime) {
			}
			splashShown = true;

			gameState += 1;
		} else if (gameState == 1 && stateStep > 22) {

			loadSprite(16);

			gameState += 1;

			sinTable = readResource("/b", 1, spriteOffsets);
			sprites[0] = null;
			sprites[1] = null;
			if (saveData[2] == -1) {
				detectLocale();
				setScreen((byte) 0, 0);
			} else {
				setScreen((byte) 1, saveData[0]);
			}
		}
		// Reloads the screen texts for the stored language each time the 3-second interval passes.
		loadScreenText(saveData[2]);

		lastFrameTime = System.currentTimeMillis();

		pausedTime = 0L;
	}

	/**
	 * Font 3 is proportional. Uppercase letters fold to lowercase, and code c uses
	 * charOffsets[c-33] and charWidths[c-33]; 'a' (97) uses entry 64. Font 2 has 4-pixel digit
	 * cells and draws any code above '9' as cell 10. With draw false, only the width is returned.
	 */
	private static int drawChar(Graphics graphics, int charCode, int x, int y,
			byte fontType, boolean draw) {
		if (charCode >= 65 && charCode <= 90) {
			charCode += 32;
		}
		byte width = 0;
		if (fontType == 3) {

			width = charWidths[charCode - 32 - 1];

			if (!draw) {
				return width;
			}

			graphics.setClip(x, y, width, 7);

			graphics.drawImage(sprites[3], x
					- charOffsets[charCode - 32 - 1], y, 20);
		} else if (fontType == 2) {

			charCode -= 48;
			if (charCode > 9) {
				charCode = 10;
			}

			width = 4;

			if (!draw) {
				return width;
			}

			graphics.setClip(x, y, 4, 4);

			graphics.drawImage(sprites[2], x - 4 * charCode, y, 20);
		}

		graphics.setClip(0, 0, 128, 128);

		return width;
	}

	/**
	 * Sums glyph widths over text[start..end). Spaces count 3, control bytes below 32 count 0, and
	 * letters of either case use the lowercase glyph.
	 */
	private static int measureText(byte[] text, int start, int end,
			byte fontType) {
		int total = 0;

		for (int index = start; index < end; index++) {
			int code;

			if ((code = text[index] & 0xff) >= 97 && code <= 122) {
				code -= 32;
			}

			if (code >= 65 && code <= 90) {
				code += 32;
			}

			if (code >= 32) {
				if (code == 32) {

					total += 3;
				} else {

					if (fontType == 3) {

						total += charWidths[code - 32 - 1];
					} else if (fontType == 2) {

						total += 4;
					}
				}
			}
		}

		return total;
	}

	/**
	 * Align bit 1 centres the text in width, bit 8 right-aligns it, and bit 0x20 raises font 2 by
	 * 4 pixels. A newline (10) moves down 7 pixels and back to the left. Text too wide for one
	 * line is broken at one space, and the second line is centred on its own width.
	 */
	public static void drawText(Graphics graphics, byte[] text, int x, int y,
			byte fontType, int align, int width) {
		int offset = 0;
		if (sprites[fontType] == null) {
			return;
		}
		if ((align & 1) != 0) {

			offset = width
					- measureText(text, 0, text.length, fontType) >> 1;
		} else if ((align & 8) != 0) {

			offset = width
					- measureText(text, 0, text.length, fontType);
		}

		int breakIndex = -1;

		if (offset < 0) {
			// Too wide for one line: break at the last space that still fits.
			int nextSpace = 0;
			do {
				breakIndex = nextSpace;
				nextSpace = indexOf(text, (byte) 32, breakIndex + 1);
			} while (measureText(text, 0, nextSpace, fontType) < width && nextSpace != -1);

			offset += measureText(text, breakIndex, text.length, fontType) >> 1;
		}

		if ((align & 0x20) != 0 && fontType == 2) {
			y -= 4;
		}

		for (int index = 0; index < text.length; index++) {
			int code;
			if ((code = text[index] & 0xff) >= 32 && index != breakIndex) {
				if (code == 32) {
					offset += 3;
				} else {

					offset += drawChar(graphics, code, x + offset, y,
							fontType, true);
				}
			} else if (code == 10 || index == breakIndex) {

				y += 7;

				offset = 0;
				if (index == breakIndex) {
					// The second line is centred on the width of what remains.
					offset = width
							- measureText(text, breakIndex,
									text.length, fontType) >> 1;
				}
			}
		}
	}

	/**
	 * Ignored while keyDelay is positive. The mask replaces keysDown instead of being added to it,
	 * so only the latest key counts. keyHeldFlag marks the two soft keys and -5, which paint
	 * releases after one frame.
	 */
	public final void keyPressed(int keyCode) {
		if (keyDelay <= 0) {
			keysDown = keyToMask(keyCode);
			keyHeldFlag = keyCode == -202 || keyCode == -203 || keyCode == -5;
		}
	}
	/**
	 * Any release also drops the cursor speed back to 1.
	 */
	public final void keyReleased(int keyCode) {

		if ((keysDown & keyToMask(keyCode)) != 0)
			keysDown &= ~keyToMask(keyCode);
		moveSpeed = 1;
	}

	/**
	 * Codes 48 to 57 are keypad '0' to '9', and 42 and 35 are '*' and '#'. Combined masks
	 * elsewhere pair a digit with a negative code: 0x202 is '2' or -1, 0x8004 '8' or -2, 0x808 '4'
	 * or -3, 0x2010 '6' or -4, and 0x1001 '5' or -5.
	 */
	private static int keyToMask(int keyCode) {
		if (keyCode == 49)
			return 256;
		if (keyCode == 50)
			return 512;
		if (keyCode == 51)
			return 1024;
		if (keyCode == 52)
			return 2048;
		if (keyCode == 53)
			return 4096;
		if (keyCode == 54)
			return 8192;
		if (keyCode == 55)
			return 16384;
		if (keyCode == 56)
			return 32768;
		if (keyCode == 57)
			return 65536;
		if (keyCode == 48)
			return 128;
		if (keyCode == 42)
			return 131072;
		if (keyCode == 35)
			return 262144;
		if (keyCode == -1)
			return 2;
		if (keyCode == -2)
			return 4;
		if (keyCode == -3)
			return 8;
		if (keyCode == -4)
			return 16;
		if (keyCode == -5)
			return 1;
		if (keyCode == -202)
			return 64;
		if (keyCode == -203)
			return 32;
		return 0;
	}

	/**
	 * True when no paint has run for over a second, or when lastPaintTime has been reset to 0.
	 */
	private static boolean isFrameLate() {
		long now;
		if ((now = System.currentTimeMillis()) > lastPaintTime + 1000L)
			return true;
		return false;
	}
	/**
	 * A late frame outside level loading waits 200 ms and restarts the music of the current menu
	 * screen. A late frame during play instead removes the gap from the play time, pauses into
	 * screen 14 and returns without drawing. Otherwise it computes newly pressed keys, runs the
	 * state and then releases the keys marked by keyHeldFlag.
	 */
	public final void paint(Graphics graphics) {
		if (isFrameLate() && gameState != 5) {
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - 200L <= startTime) {
			}

			SoundPlayer.stopSound();
			if (screenId == 2)
				SoundPlayer.playSound(0);
			else if (screenId == 5)
				SoundPlayer.playSound(1);
			else if (screenId == 6)
				SoundPlayer.playSound(1);
		}
		if (lastPaintTime != 0L && isFrameLate() && gameState == 2) {
			long now;
			// Only gaps longer than a second are taken off elapsedTime; stopLevel then adds the
			// time since levelStartTime.
			if ((now = System.currentTimeMillis()) > lastTickTime + 1000L)
				elapsedTime -= now - lastTickTime;
			stopLevel();
			SoundPlayer.stopSound();
			setScreen((byte) 14, 0);
			// With lastPaintTime at 0, the next paint restarts the menu music but skips this pause
			// branch.
			lastPaintTime = 0L;
			return;
		}
		lastPaintTime = System.currentTimeMillis();
		lastTickTime = System.currentTimeMillis();
		// Keeps only keys that are down now and were not down on the last frame.
		pressedKeys = (~prevKeys & keysDown);
		prevKeys = keysDown;
		currentGraphics = graphics;
		runState(graphics);
		if (keyHeldFlag) {
			keyReleased(-202);
			keyReleased(-203);
			// -5 is released here only during play of a level with a valid index.
			if (levelIndex >= 0 && gameState == 2)
				keyReleased(-5);
			keyHeldFlag = false;
		}
	}
	public final void restoreDisplay() {
		if (!paused)
			Display.getDisplay(CMIDlet.instance).setCurrent(this);
	}
	public static void setPaused() {
		paused = true;
	}
	/**
	 * pausedTime held the moment of hiding; subtracting turns it into the hidden duration, which
	 * runState removes from the splash timing. Hidden at 10000 and shown at 15000 gives 5000.
	 */
	public final void showNotify() {
		paused = false;
		flags[6] = true;
		pausedTime = System.currentTimeMillis() - pausedTime;
		flags[1] = true;
		messagePending = 0;
		resetInput();
	}
	/**
	 * Stops an active level into pause screen 14 and records the hiding time for showNotify.
	 */
	public final void hideNotify() {
		paused = true;
		SoundPlayer.stopSound();
		resetInput();
		if (gameState == 2)
			stopLevel();
		if (gameState == 2)
			setScreen((byte) 14, 0);
		fillScreen(currentGraphics, 0);
		pausedTime = System.currentTimeMillis();
		flags[1] = true;
	}

	private static void clearUnitFlagsReset() {
		for (int index = 0; index < playerCount; index++) {

			if (units[index] != null) {

				units[index].selected = false;
			}
		}
	}

	/**
	 * Returns the first player unit whose targetIndex equals the given id, or -1.
	 */
	private static int findUnitByGroup(int group) {
		for (int index = 0; index < playerCount; index++) {

			if (units[index] != null && units[index].targetIndex == group) {

				return index;
			}
		}

		return -1;
	}

	/**
	 * Resets per-level shared state in Unit and here before play starts: ammo stocks 150, 25, 4
	 * and 4, nine cleared cooldown slots, the HUD rectangle, hints, command flags and aiming
	 * flags. flags[5] is set only outside coop, so drawHud draws status C once.
	 */
	private static void initLevelState() {
		if (coopMode) {

			Unit.startDelay = 15;
		}

		hideTimer = -1;

		Unit.reloadTimer = -10;

		Unit.hudX = -28;

		Unit.hudY = -21;

		Unit.hudW = 106;

		Unit.hudH = 80;

		Unit.specialTimer = -1;

		Unit.shieldTimer = 0;

		Unit.ammoA = 150;

		Unit.ammoB = 25;

		Unit.ammoC = 4;

		Unit.ammoD = 4;
		for (int index = 0; index < 3; index++) {

			Unit.deployed[index] = false;
		}

		lastHighlight = 0;

		flags[5] = !coopMode;

		cursorVisible = true;

		Unit.roundActive = true;

		clearUnitFlagsReset();

		hints = new boolean[7];

		commandFlags = new boolean[3];

		if (coopMode) {

			hints[0] = true;
		} else {

			hints[0] = false;
		}

		Unit.cooldowns = new byte[9];

		Unit.cooldownTimers = new short[9];

		Unit.cooldownLimits = new short[9];
		for (int index = 0; index < 9; index++) {

			Unit.cooldowns[index] = 0;
			Unit.cooldownLimits[index] = 0;
			Unit.cooldownTimers[index] = 0;
		}

		flags[12] = flags[11] = flags[7] = flags[12] = false;

		delayTimer = 0;

		flags[6] = true;

		flags[8] = true;

		lastMoveX = lastMoveY = -1;
	}
	/**
	 * Frame loop. While not stopped and not paused, it repaints, waits for the paint to finish,
	 * then yields until 50 ms (gameSpeed 1 * 1000 / 20) have passed since the frame started. Once
	 * stopRequested is set, an exit request opens the URL before the MIDlet is destroyed.
	 */
	public final void run() {
		stopRequested = false;

		long startTime = 0L;

		while (!stopRequested) {
			Thread.yield();

			if (paused) {
				continue;
			}
			if (keyDelay > 0)
				keyDelay--;
			startTime = System.currentTimeMillis();

			repaint();
			serviceRepaints();
			while (System.currentTimeMillis() - startTime < gameSpeed * 1000
					/ 20)
				Thread.yield();
		}
		if (exitRequested) {
			try {
				UrlLauncher.openUrl();
			} catch (Exception localException) {
			}
			exitRequested = false;
			stopRequested = true;
		}
		CMIDlet.instance.destroyApp(true);
	}
	/**
	 * Reads a packed resource whose first 4 bytes are a little-endian total size. With a table,
	 * entry index is the slice from table[index] to table[index+1]; since 4 bytes are already
	 * read, skipping table[index] + 4*table.length + 2 reaches it. Example: a 10-entry table with
	 * table[3] = 500 skips 542 bytes. Exceptions are swallowed and give null.
	 */
	public static byte[] readResource(String path, int index, short[] table) {
		byte[] data = null;
		try {
			resourceStream = path.getClass().getResourceAsStream(path);
			int size = (resourceStream.read() & 0xff)
					+ ((resourceStream.read() & 0xff) << 8)
					+ ((resourceStream.read() & 0xff)
							+ ((resourceStream.read() & 0xff) << 8) << 16);
			if (table != null) {
				size = table[index + 1] - table[index];
				long remaining = table[index] + table.length * 4 + 2;
				while (remaining > 0) {
					long skipped = resourceStream.skip(remaining);
					if (skipped <= 0) {
						if (resourceStream.read() < 0)
							break;
						skipped = 1;
					}
					remaining -= skipped;
				}
			}
			data = new byte[size];
			int filled = 0;
			while (filled < size) {
				int count = resourceStream.read(data, filled, size - filled);
				if (count < 0)
					break;
				filled += count;
			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception localException) {
		}
		return data;
	}

	/**
	 * Reads a file's offset table: a 2-byte count stored in levelCount, then one 4-byte offset per
	 * entry, truncated to short into offsets. rawData keeps the whole file until unloadOffsets.
	 */
	private static void loadTexts(String path) {
		rawData = readResource(path, 0, null);

		readPos = 0;

		levelCount = (byte) readUnsignedShort(rawData);

		offsets = new short[levelCount];
		for (int index = 0; index < levelCount; index++)
			offsets[index] = (short) readInt(rawData);
	}

	private static void unloadOffsets() {
		rawData = null;
		offsets = null;
	}

	/**
	 * Draws the HUD in the 23-pixel strip below the play area. While messagePending counts down,
	 * the strip blinks text 112: shown on even counts for 7 frames, blank on odd counts for 4
	 * frames. At the end a full status redraw is requested.
	 */
	private static void drawHud(Graphics graphics) {
		if (messagePending > 0) {

			graphics.setClip(0, 105, 128, 23);

			graphics.setColor(0);
			graphics.fillRect(0, 105, 128, 23);
			if ((messagePending & 1) == 0)
				drawText(graphics, getText(112), 0, 113, (byte) 3, 1, 128);
			messageTimer--;
			if (messageTimer < 0) {

				messagePending--;
				messageTimer = (messagePending & 1) == 0 ? 6 : 3;
			}

			if (messagePending <= 0) {
				flags[6] = true;
			}
			return;
		}

		Unit unit = units[selectedIndex];
		// The status panel is redrawn when an alert is active, the last cursor mode was 7, or the
		// selected unit is missing or dead; otherwise it is redrawn only when requested.
		if (Unit.alertTimer > 0 || lastHighlight == 7 || unit == null
				|| unit.health <= 0) {

			flags[6] = true;
		}

		graphics.setClip(0, 105, 128, 23);

		if (flags[6]) {

			graphics.setColor(0);
			if (unit != null) {
				if (coopMode)
					Unit.drawStatusA(graphics);
				else
					Unit.drawStatusB(graphics);
			}

			flags[6] = false;
		} else if (flags[5]) {

			Unit.drawStatusC(graphics);

			flags[5] = false;
		}

		if (unit != null) {
			// While any of the first four units flashes from a hit, a 2-pixel border is drawn
			// around the play area.
			if (units[0] != null
					&& ((units[0] != null && units[0].hitFlash > 0)
							|| (units[1] != null && units[1].hitFlash > 0)
							|| (units[2] != null && units[2].hitFlash > 0) || (units[3] != null && units[3].hitFlash > 0))) {

				graphics.setClip(0, 0, 128, 128);

				graphics.setColor(16711680);
				graphics.fillRect(0, 0, 128, 2);
				graphics.fillRect(0, 0, 2, 105);
				graphics.fillRect(0, 103, 128, 2);
				graphics.fillRect(126, 0, 2, 105);
			}
			if (coopMode) {

				if (cursorVisible)
					Unit.drawSlot(graphics, (byte) 0, (short) 48,
							(short) 114, (short) 48, (short) 2);

				unit.updateStatus();
			} else if (!coopMode || flags[11]) {
				Unit.drawSlot(graphics, selectedIndex, (short) 1,
						(short) 124, (short) 20, (short) 1);
			}
		}

		// Soft-key labels are refreshed every frame; setSoftKeyLabels rebuilds commands only when
		// the texts change.
		setSoftKeyLabels(getText(6), getText(23));
	}

	/**
	 * Keeps the cursor and the selected unit's sprite within one screen of each other: at most 128
	 * pixels apart horizontally and 105 vertically. The camera, centred between them, can then
	 * show both. needsRedraw is set if the cursor moved.
	 */
	private static void followCursor() {
		int startX = cursor.posX;

		int startY = cursor.posY;

		short dirX = (short) (Unit.originX[cursor.spriteSet][Unit.frames[cursor.spriteSet][cursor.animState][0]] & 0xff);

		short dirY = (short) (Unit.originY[cursor.spriteSet][Unit.frames[cursor.spriteSet][cursor.animState][0]] & 0xff);

		short sizeW = (short) Unit.spriteDim(cursor.spriteSet,
				Unit.frames[cursor.spriteSet][cursor.animState][0], true);

		short sizeH = (short) Unit.spriteDim(cursor.spriteSet,
				Unit.frames[cursor.spriteSet][cursor.animState][0], false);

		short selX = (short) (units[selectedIndex].posX - (Unit.originX[units[selectedIndex].spriteSet][Unit.frames[units[selectedIndex].spriteSet][units[selectedIndex].animState][0]] & 0xff));

		short selY = (short) (units[selectedIndex].posY - (Unit.originY[units[selectedIndex].spriteSet][Unit.frames[units[selectedIndex].spriteSet][units[selectedIndex].animState][0]] & 0xff));

		short selRight = (short) (selX
				+ Unit.spriteDim(units[selectedIndex].spriteSet,
						Unit.frames[units[selectedIndex].spriteSet][units[selectedIndex].animState][0], true));

		short selBottom = (short) (selY
				+ Unit.spriteDim(units[selectedIndex].spriteSet,
						Unit.frames[units[selectedIndex].spriteSet][units[selectedIndex].animState][0], false));
		if (selRight - cursor.posX + sizeW - dirX > 128)
			cursor.posX = selRight + sizeW - dirX
					- 128;
		else if (cursor.posX - selX + sizeW - dirX > 128)
			cursor.posX = selX - sizeW + dirX
					+ 128;
		if (selBottom - cursor.posY + sizeH - dirY > 105)
			cursor.posY = selBottom + sizeH - dirY
					- 128 + 23;
		else if (cursor.posY - selY + sizeH - dirY > 105)
			cursor.posY = selY - sizeH + dirY
					+ 128 - 23;
		if (startX != cursor.posX || startY != cursor.posY)
			needsRedraw = true;
	}

	/**
	 * Subtype-3 units are centred directly. Otherwise, with no pan running, the view centres on
	 * the midpoint of unit and cursor (or on the cursor while aiming), minus half the play area
	 * (64, 52), then clamped. For example, unit x 200 and cursor x 260 give 230 - 64 = 166.
	 */
	private static void updateCamera() {
		Unit unit;
		if ((unit = units[selectedIndex]) == null) {
			return;
		}
		int targetX2 = unit.posX;
		int targetY2 = unit.posY;
		if (unit.subtype == 3) {
			targetX2 -= 64;
			if (targetX2 < 0) {
				targetX2 = 0;
			}
			if (targetX2 > maxViewX) {
				targetX2 = maxViewX;
			}
			targetY2 -= 52;
			if (targetY2 <= 0) {
				targetY2 = 0;
			} else if (targetY2 >= maxViewOffsetY) {
				targetY2 = maxViewOffsetY;
			}
		} else if (!flags[4]) {
			int cursorX = cursor.posX;
			int cursorY = cursor.posY;
			targetX2 = cursorX > targetX2 ? cursorX
					- (cursorX - targetX2 >> 1)
					: targetX2
							- (targetX2 - cursorX >> 1);
			targetY2 = cursorY > targetY2 ? cursorY
					- (cursorY - targetY2 >> 1)
					: targetY2
							- (targetY2 - cursorY >> 1);
			if (unit.subtype == 1 && flags[11]) {
				targetX2 = cursor.posX;
				targetY2 = cursor.posY;
			}
			targetX2 -= 64;
			targetY2 -= 52;
			if (unit.subtype != 1 || !flags[12]) {
				followCursor();
			}
			if (flags[12]) {
				flags[11] = true;
			}
			if (targetX2 < 0) {
				targetX2 = 0;
			} else if (targetX2 > maxViewX) {
				targetX2 = maxViewX;
			}
			if (targetY2 <= 0) {
				targetY2 = 0;
			} else if (targetY2 >= maxViewOffsetY) {
				targetY2 = maxViewOffsetY;
			}
		} else {
			// A running pan (flags[4]) steps with Bresenham only when the target is at least 1000
			// pixels away on an axis, up to 1000 steps. Otherwise the pan flag is cleared and the
			// view keeps its position this frame.
			int absY = Math.abs(viewY - targetY);
			int absX = Math.abs(viewX - targetX);
			if (absY >= 1000 || absX >= 1000) {
				int guard = 1000;
				targetX2 = viewX;
				targetY2 = viewY;
				if (deltaX > deltaY) {
					while (targetX2 != targetX && guard > 0) {
						if (accumulator >= 0) {
							targetY2 += stepY;
							accumulator -= deltaX;
						}
						targetX2 += stepX;
						accumulator += deltaY;
						guard--;
					}
				} else {
					while (targetY2 != targetY && guard > 0) {
						if (accumulator >= 0) {
							targetX2 += stepX;
							accumulator -= deltaY;
						}
						targetY2 += stepY;
						accumulator += deltaX;
						guard--;
					}
				}
			} else {
				flags[4] = false;
				return;
			}

		}
		viewX = targetX2;
		viewY = targetY2;
	}

	private static void accelerateMove() {
		if (moveSpeed < 31) {
			moveSpeed += 3;
		}
	}

	/**
	 * Coop aiming, in screen coordinates relative to the view. With active true, a new aim point
	 * is accepted only inside the 128x105 play area. When it lies within about 28 pixels of the
	 * unit (squared distance under 792), it is pushed away: vertically by 4 when axis is nonzero,
	 * otherwise horizontally by 4 or 10 depending on the unit's animation. With active false, the
	 * aim is clamped into the play area.
	 */
	public static boolean applyCursorAction(boolean active, int axis) {
		int dx = units[selectedIndex].posX - viewX;

		int dy = units[selectedIndex].posY - viewY;
		if (active) {
			if (cursor.aimX >= 0 && cursor.aimY >= 0 && cursor.aimX <= 128
					&& cursor.aimY <= 105) {
				int ddx = dx - cursor.aimX;
				int ddy = dy - cursor.aimY;
				if (ddx * ddx + ddy * ddy < 792) {
					if (axis != 0) {

						if (cursor.aimY < dy)

							cursor.aimY -= 4;
						else {

							cursor.aimY += 4;
						}
					} else {
						int state;
						if ((state = units[selectedIndex].animState) != 0
								&& state != 0)
							moveStep = 10;
						else
							moveStep = 4;

						if (cursor.aimX < dx) {

							cursor.aimX -= moveStep;
						} else {

							cursor.aimX += moveStep;
						}
					}
				}
				return true;
			}
			return false;
		}
		if (cursor.aimX < 0) {
			cursor.aimX = 0;
		}
		if (cursor.aimY < 0) {
			cursor.aimY = 0;
		}
		if (cursor.aimX >= 128) {
			cursor.aimX = 127;
		}
		if (cursor.aimY >= 105) {
			cursor.aimY = 104;
		}
		return true;
	}

	/**
	 * Maps the quantized angles to facing numbers: 90 is 1, smaller angles give 2, 3 and 4, larger
	 * angles give 7, 6 and 5, and anything else gives 0.
	 */
	private static int angleToDirection(int angle) {
		switch (angle) {
			case 45 :
				return 4;
			case 65 :
				return 3;
			case 80 :
				return 2;
			case 90 :
				return 1;
			case 100 :
				return 7;
			case 115 :
				return 6;
			case 135 :
				return 5;
			default :
				return 0;
		}
	}

	/**
	 * In coop, moves the aim point and undoes the move if applyCursorAction rejects it. Otherwise
	 * the cursor moves moveSpeed/4 + 1 pixels, so moveSpeed 13 moves 4. With a mode-12 unit, the
	 * keys instead change the target unit's radius (32 to 79) and angle (40 to 140), reverting
	 * out-of-range changes, and the cursor is placed on that circle.
	 */
	public static void moveCursor(int dx, int dy) {
		Unit unit = units[selectedIndex];
		if (coopMode) {

			cursor.aimX += dx;

			cursor.aimY += dy;
			if (!applyCursorAction(true, dx)) {

				cursor.aimX -= dx;

				cursor.aimY -= dy;
			}

			updateHelper();

			return;
		}

		Unit helper = null;
		int helperActive = (unit != null && unit.mode == 12 && unit.animState != 64) ? 1
				: 0;

		flags[8] = true;
		int speedX = dx > 0 ? (moveSpeed >> 2) + 1
				: dx == 0 ? 0 : -(moveSpeed >> 2) - 1;
		int speedY = dy > 0 ? (moveSpeed >> 2) + 1
				: dy == 0 ? 0 : -(moveSpeed >> 2) - 1;
		if (helperActive != 0) {

			(helper = units[unit.targetIndex]).radius[0] -= speedY;

			speedX = (dx == 0) ? 0 : (dx > 0 ? -5 : 5);
			helper.angle += speedX;
		} else {

			cursor.posX += speedX;
			cursor.posY += speedY;
		}
		if (!coopMode) {
			if (helperActive != 0) {

				if (helper.radius[0] < 32 || helper.radius[0] > 79) {
					helper.radius[0] += speedY;
				}
				if (helper.angle < 40 || helper.angle > 140) {
					helper.angle -= speedX;
				}

				// sinDeg(90 - angle) acts as the cosine, so the cursor sits radius along the angle
				// from the +x axis; y is subtracted, so angles point upward.
				cursor.posX = helper.posX + sinDeg(90 - helper.angle)
						* helper.radius[0] / 10000000;

				cursor.posY = helper.posY - sinDeg(helper.angle)
						* helper.radius[0] / 10000000;
				int direction;
				// Angles above 90 mirror around 90: 120 quantizes its mirror 60 to 65 and becomes
				// 115, which is direction 6.
				if (helper.angle <= 90)
					direction = quantizeAngle(helper.angle);
				else
					direction = 180 - quantizeAngle(180 - helper.angle);

				helper.setAnim(angleToDirection(direction), helper.frame);

				helper.dirty = true;
			}

			clampCursor();
			if (!flags[11]) {

				followCursor();
			}
			if (unit.mode != 1) {

				cursor.mode = 1;

				unit.facing = Unit.directionOf((cursor.posX
						- unit.posX),
						(cursor.posY - unit.posY),
						false);
			}
		}
	}

	/**
	 * Puts the coop helper at the centre of the first part of the selected unit's current frame
	 * and turns it toward the cursor. The animation changes only when the direction changes;
	 * direction d uses animation d + 1.
	 */
	public static void updateHelper() {
		if (flags[10]) {

			helperUnit.setAnim(9, 0);
			return;
		}

		byte helperType = (byte) units[selectedIndex].spriteSet;

		byte frameSet = Unit.frames[helperType][units[selectedIndex].animState][0];

		int helperX = (Unit.partDx[helperType][Unit.partIndex[helperType][frameSet][0]] & 0xff) >> 1;

		int helperY = (Unit.partDy[helperType][Unit.partIndex[helperType][frameSet][0]] & 0xff) >> 1;

		int posX = units[selectedIndex].posX + -(Unit.originX[helperType][frameSet] & 0xff) + (Unit.partOffX[helperType][frameSet][0] & 0xff)
				+ helperX;

		int posY = units[selectedIndex].posY + -(Unit.originY[helperType][frameSet] & 0xff) + (Unit.partOffY[helperType][frameSet][0] & 0xff)
				+ helperY;

		helperUnit.setPosition(posX, posY);

		byte dir = Unit.directionOf(cursor.posX - posX,
				cursor.posY - posY, false);
		if (helperUnit.animState != dir + 1) {

			helperUnit.setAnim(dir + 1, 0);
		}
	}

	/**
	 * A negative step cycles to the next player slot that exists and is not in animState 64,
	 * wrapping after playerCount - 1 and giving up after playerCount + 1 tries. Otherwise step is
	 * used directly as the index.
	 */
	public static void selectNextUnit(short step) {
		int attempts = 0;

		cancelUnitAction();
		if (step < 0) {
			do {
				if (selectedIndex == playerCount - 1) {

					selectedIndex = 0;
				} else {

					selectedIndex++;
				}

				attempts++;
			} while (((units[selectedIndex] == null || units[selectedIndex].animState == 64) && attempts <= playerCount));
		} else {

			selectedIndex = (byte) step;
		}

		flags[6] = true;
		if (selectedIndex != 1) {

			flags[12] = flags[11] = false;
		}
	}

	/**
	 * Puts the cursor 16 pixels ahead of the selected unit and clamps it. Sets the flip of type 2
	 * subtype 3 units according to whether the new unit is subtype 2, then starts a camera pan to
	 * the cursor.
	 */
	public static void focusSelectedUnit() {
		if (units[selectedIndex] == null) {
			return;
		}
		if (units[selectedIndex].subtype != 3) {

			cursor.setPosition(units[selectedIndex].posX
					+ (directions[units[selectedIndex].facing][0] << 4),
					units[selectedIndex].posY
							+ (directions[units[selectedIndex].facing][1] << 4));
		}

		clampCursor();
		for (int index = 0; index < unitCount; index++) {
			if (units[index] != null && units[index].type == 2
					&& units[index].subtype == 3) {

				units[index].flip = units[selectedIndex].subtype != 2;
			}
		}

		if (units[selectedIndex].subtype != 3) {

			flags[8] = true;

			cursor.setAnim(0, 0);
		}

		drawTargetLine(cursor.posX, cursor.posY);
	}

	/**
	 * Keeps the cursor sprite inside the map. maxViewX + 128 equals the map width in pixels, and
	 * maxViewY - 23 + 128 equals the map height; both limits are reduced by the sprite's extent
	 * past its origin.
	 */
	private static void clampCursor() {
		short left = (short) (Unit.originX[cursor.spriteSet][Unit.frames[cursor.spriteSet][cursor.animState][0]] & 0xff);

		short top = (short) (Unit.originY[cursor.spriteSet][Unit.frames[cursor.spriteSet][cursor.animState][0]] & 0xff);

		short width = (short) Unit.spriteDim(cursor.spriteSet,
				Unit.frames[cursor.spriteSet][cursor.animState][0], true);

		short height = (short) Unit.spriteDim(cursor.spriteSet,
				Unit.frames[cursor.spriteSet][cursor.animState][0], false);
		if (cursor.posX < left) {
			cursor.posX = left;
		}
		if (cursor.posY < top) {
			cursor.posY = top;
		}
		if (cursor.posX >= maxViewX + 128 - width + left) {
			cursor.posX = maxViewX + 128 - width + left - 1;
		}
		if (cursor.posY >= maxViewY - 23 + 128 - height + top) {
			cursor.posY = maxViewY - 23 + 128 - height + top - 1;
		}
	}

	/**
	 * Non-coop control handling for one frame. It keeps the order flags in step with the cursor
	 * mode, updates the cursor's target and mode through redrawBottomLeft, then acts on keys:
	 * direction keys move the cursor, '5' or -5 issues the order for the current cursor mode, '0'
	 * selects the next unit, and '#' sends all living players to the cursor in formation.
	 */
	private static void updateControls() {
		Unit unit = units[selectedIndex];
		boolean helperFlag = (unit != null && unit.mode == 12 && unit.animState != 64) ? true
				: false;
		// In mode 7, the selected unit's guardIndex goes to a wounded unit among the first three
		// that the cursor targets.
		if (cursor.animState == 7 && !commandFlags[1]) {
			int found = 0;
			for (int index = 0; index < 3; index++) {
				if (units[index] != null
						&& units[index].health < units[index].maxHealth
						&& index == cursor.targetIndex) {
					if (found == 0) {

						found = 1;

						unit.guardIndex = index;
					} else if (units[index].posY > units[unit.guardIndex].posY)
						units[selectedIndex].guardIndex = index;
				}
			}
		} else if (playerCount == 3 && !commandFlags[1]) {
			if (units[2] != null && units[2].guardIndex >= 0) {
				units[2].guardIndex = -1;
			}
		}
		if (cursor.animState != 6) {

			commandFlags[0] = false;
			if (Unit.specialTimer > 0) {
				Unit.specialTimer = -1;
			}
		}
		// While fire is held, any order flag whose cursor mode no longer matches is dropped.
		if ((prevKeys & 0x1001) != 0) {
			if (commandFlags[1] && cursor.animState != 7) {

				commandFlags[1] = false;
			}
			if (commandFlags[2] && cursor.animState != 2) {

				commandFlags[2] = false;
			}
			if (unit.selected && cursor.animState != 8) {

				unit.selected = false;
			}
			if (selectedIndex == 2 && cursor.animState != 6) {

				commandFlags[0] = false;
			}
		}

		// An order counts as done once the unit is back in mode 0, and the matching hint is
		// raised.
		if (commandFlags[1] && units[2].mode == 0) {

			hints[5] = true;

			commandFlags[1] = false;
		}
		if (commandFlags[2] && unit.mode == 0) {
			if (units[Unit.helperIndex] != null) {

				hints[3] = true;

				Unit.delayTimer = 20;
			}

			commandFlags[2] = false;
		}
		if (commandFlags[0] && Unit.specialTimer < 0 && unit.mode == 0
				&& cursor.animState == 6) {

			Unit.specialTimer = 24;
		}

		if (unit == null || coopMode) {

			return;
		}

		cursor.mode = 0;
		if (flags[4]) {
			return;
		}
		lastHighlight = cursor.animState;
		// The path to the cursor is recomputed only when the cursor is at rest (speed 1) and has
		// moved.
		if (moveSpeed == 1 && flags[8])
			redrawBottomLeft(false);
		else
			redrawBottomLeft(true);
		// For 15 frames after leaving mode 3 or 4, a held fire key is swallowed, so it does not
		// turn into a move order.
		if (hideTimer >= 0) {
			hideTimer--;
			if ((prevKeys & 0x1001) != 0)
				resetInput();
			else if (keysDown != 0)
				hideTimer = -1;
		}
		if (lastHighlight == 8 && cursor.animState != 8 && !unit.selected) {

			unit.targetIndex = -1;
		}
		if ((lastHighlight == 3 || lastHighlight == 4) && cursor.animState == 0) {

			hideTimer = 15;
		}
		if (lastHighlight != cursor.animState) {
			if (moveSpeed <= 1
					&& (lastHighlight == 4 || lastHighlight == 3
							|| lastHighlight == 5 || lastHighlight == 2 || lastHighlight == 6)
					&& cursor.animState == 0)
				resetInput();

			if (lastHighlight == 2 || cursor.animState == 2) {

				flags[6] = true;
			}
		}

		// moveCursor raises flags[8] again whenever the cursor moves.
		flags[8] = false;
		if ((prevKeys & 0x2010) != 0) {

			accelerateMove();

			moveCursor(1, 0);
		} else if ((prevKeys & 0x808) != 0) {

			accelerateMove();

			moveCursor(-1, 0);
		} else if ((prevKeys & 0x202) != 0) {

			accelerateMove();

			moveCursor(0, -1);
		} else if ((prevKeys & 0x8004) != 0) {

			accelerateMove();

			moveCursor(0, 1);
		} else if ((prevKeys & 0x1001) != 0 && !helperFlag) {

			if (!coopMode && cursor.animState != 2) {

				flags[5] = true;
			}

			switch (cursor.animState) {
				case 0 :

					// A move order needs a fresh press (prevKeys equal to pressedKeys) and a
					// cursor position different from the last order. The destination is 2 pixels
					// short along the unit's facing.
					if (prevKeys == pressedKeys && !flags[11]
							&& (lastMoveX != cursor.posX || lastMoveY != cursor.posY)) {
						if (units[selectedIndex].tryMoveTo(cursor.posX
								- (directions[unit.facing][0] << 1),
								cursor.posY
										- (directions[unit.facing][1] << 1))) {

							lastMoveX = cursor.posX;

							lastMoveY = cursor.posY;

							lastMoveKind = 0;
						}

						pressedKeys = 0;
					}
					break;
				case 2 :

					if (prevKeys != pressedKeys
							|| Unit.delayTimer >= 1
							|| Unit.helperIndex < 0
							|| units[Unit.helperIndex] == null
							|| unit == null) {
						break;
					}
					byte approach;
					// Approach side: directions 0 and 7 become 0, 3 to 5 become 4, and 1, 2 and 6
					// are kept. The unit aims 4 pixels out from the target on that side.
					if ((approach = Unit.directionOf(unit.posX
							- units[cursor.targetIndex].posX,
							unit.posY - units[cursor.targetIndex].posY,
							false)) >= 1 && approach != 7) {
						if (approach == 3 || approach == 4 || approach == 5) {
							approach = 4;
						}
					} else {

						approach = 0;
					}
					if (unit
							.tryMoveTo(units[cursor.targetIndex].posX
									+ (directions[approach][0] << 2),
									units[cursor.targetIndex].posY
											+ (directions[approach][1] << 2))) {

						commandFlags[2] = true;
					}
					break;
				case 3 :

					if (unit.cooldown == 0 && Unit.ammoA > 0) {

						unit.facing = Unit.directionOf(cursor.posX
								- unit.posX,
								cursor.posY - unit.posY, false);
						if (unit.mode == 1) {

							lastMoveX = lastMoveY = 0;
						}

						unit.setMode((byte) 2);

						Unit.ammoA--;

						hints[1] = true;

						unit.cooldown = 4;

						selectUnit(selectedIndex, 0, 0, 0);
					}

					break;
				case 4 :

					if (unit.cooldown == 0 && Unit.ammoB > 0) {

						unit.facing = Unit.directionOf(cursor.posX
								- unit.posX,
								cursor.posY - unit.posY, false);
						if (unit.mode == 1) {

							lastMoveX = lastMoveY = 0;
						}

						unit.setMode((byte) 2);

						Unit.ammoB--;

						hints[2] = true;

						unit.cooldown = 25;

						selectUnit(selectedIndex, 0, 0, 0);
					}

					break;
				case 5 :

					if (Unit.reloadTimer == -10 && Unit.ammoC > 0) {

						Unit.ammoC--;

						Unit.reloadTimer = 48;

						unit.facing = Unit.directionOf(cursor.posX
								- unit.posX,
								cursor.posY - unit.posY, false);

						unit.setMode((byte) 0);

						Unit.throwX = cursor.posX;

						Unit.throwY = cursor.posY;

						selectUnit(selectedIndex, 0, 0, 0);
					}

					break;
				case 6 :

					if (prevKeys != pressedKeys || Unit.specialTimer >= 0) {
						break;
					}
					// Mode 6 moves to the cursor's edge point, backed off along the dominant axis
					// by 2 pixels horizontally or 1 vertically.
					selectDX = cursor.posX
							- unit.posX;
					selectDY = cursor.posY
							- unit.posY;
					if (Math.abs(selectDX) > Math.abs(selectDY)) {
						selectDY = 0;
						if (selectDX > 0) {
							selectDX = 2;
						} else {
							selectDX = -2;
						}
					} else {
						selectDX = 0;
						if (selectDY > 0) {
							selectDY = 1;
						} else {
							selectDY = -1;
						}
					}
					if (unit.tryMoveTo(
							cursor.edgeCoord(true) - selectDX,
							cursor.edgeCoord(false) - selectDY)) {

						commandFlags[0] = true;
					}
					break;
				case 7 :

					if (prevKeys != pressedKeys) {
						break;
					}
					if (unit != null
							&& units[cursor.targetIndex] != null
							&& unit.cooldown == 0
							&& Unit.ammoD > 0
							&& (units[selectedIndex].canTarget() || units[selectedIndex]
									.tryMoveTo(cursor.edgeCoord(true),
											cursor.edgeCoord(false)))) {

						commandFlags[1] = true;
					}
					resetInput();
					break;
				case 8 :

					// Mode 8 walks to the target's edge x and to its top plus its width, each
					// offset 2 pixels along the unit's facing.
					if (lastMoveX == cursor.posX
							&& lastMoveY == cursor.posY)
						break;
					Unit target;
					byte targetWidth = Unit.spriteDim(
							(target = units[unit.targetIndex]).spriteSet,
							Unit.frames[target.spriteSet][target.animState][target.frame],
							true);

					if (units[selectedIndex]
							.tryMoveTo(
									target.edgeCoord(true)
											- (directions[unit.facing][0] << 1),
									target.posY
											- (Unit.originY[target.spriteSet][Unit.frames[target.spriteSet][target.animState][target.frame]] & 0xff)
											+ targetWidth
											+ (directions[units[selectedIndex].facing][1] << 1))) {

						unit.selected = true;

						Unit.mountState = -1;

						resetInput();
					}
					break;
				case 9 :

					if (unit.cooldown == 0 && Unit.ammoB > 0) {

						unit.facing = Unit.directionOf(cursor.posX
								- unit.posX,
								cursor.posY - unit.posY, false);
						if (unit.mode == 1) {

							lastMoveX = lastMoveY = 0;
						}

						unit.setMode((byte) 2);

						Unit.ammoB--;

						hints[2] = true;

						unit.cooldown = 25;

						selectUnit(selectedIndex, 0, 0, 0);
					}
					break;
				default :
					break;
			}
		} else if ((pressedKeys & 0x80) != 0) {

			keysDown = 0;
			if (unit.subtype == 1 && flags[12])

				flags[12] = flags[11] = false;

			selectNextUnit((short) -1);

			focusSelectedUnit();
		} else if ((pressedKeys & 0x40000) != 0 && !flags[12]) {
			switch (cursor.animState) {
				case 0 :

					if (lastMoveX == cursor.posX
							&& lastMoveY == cursor.posY
							&& lastMoveKind == 1) {
						break;
					}
					// Group move: counts living player units, then tries up to formationCount
					// offset patterns until all of them accept. One unit goes to the cursor, two
					// go 8 pixels left and right, and three use the next row of
					// dirTableA/dirTableB. hitCount counts the units that accepted and also picks
					// each unit's offset slot.
					int aliveCount = 0;
					for (int index = 0; index < playerCount; index++)
						if (units[index] != null
								&& units[index].animState != 64)
							aliveCount++;
					int tries = 0;
					int hitCount;
					// Try formation offsets until every living unit finds a reachable spot.
					do {
						switch (aliveCount) {
							case 1 :

								offsetScratch[0] = offsetScratch[1] = 0;
								break;
							case 2 :
								offsetScratch[0] = -8;
								offsetScratch[1] = 0;
								offsetScratch[2] = 8;
								offsetScratch[3] = 0;
								break;
							case 3 :
								for (int slot = 0; slot < (aliveCount << 1); slot += 2) {
									offsetScratch[slot] = dirTableA[formationIndex][slot >> 1];
									offsetScratch[slot + 1] = dirTableB[formationIndex][slot >> 1];
								}

								formationIndex++;
								if (formationIndex == formationCount) {
									formationIndex = 0;
								}
								break;
							default :
								break;
						}

						hitCount = 0;

						tries++;
						for (int slot = 0; slot < playerCount; slot++) {
							if (units[slot] != null
									&& units[slot].animState != 64
									&& units[slot]
											.tryMoveTo(
													cursor.posX
															- (directions[units[slot].facing][0] << 1)
															+ offsetScratch[hitCount << 1],
													cursor.posY
															- (directions[units[slot].facing][1] << 1)
															+ offsetScratch[(hitCount << 1) + 1])) {
								hitCount++;
							}
						}
					} while (hitCount != aliveCount && tries < formationCount);
					if (hitCount > 0) {

						lastMoveX = cursor.posX;

						lastMoveY = cursor.posY;

						lastMoveKind = 1;

						clearUnitFlagsReset();
					}
					break;
				default :
					break;
			}
		}

		// With a mode-12 unit, fire cancels the action. Otherwise the cursor state is refreshed
		// each frame, and hint 6 shows when the target is a type 2 or 5 unit.
		if (helperFlag) {
			if ((pressedKeys & 0x1001) != 0) {
				cancelUnitAction();
				resetInput();
			} else {
				cursor.applyState((byte) 0, (byte) 2, (byte) 3);
				if (cursor.targetIndex >= 0
						&& (units[cursor.targetIndex].type == 2 || units[cursor.targetIndex].type == 5)) {

					hints[6] = true;
				}
			}
		}

		// In mode 7 the cursor animation is held at frame 0 while the unit cools down.
		if (cursor.animState == 7 && unit.cooldown > 0) {
			cursor.setAnim(cursor.animState, 0);
			return;
		}

		cursor.step();
	}

	/**
	 * Clears the selected unit's target and selection. A mode-12 unit returns to mode 0, and the
	 * cursor snaps to it.
	 */
	private static void cancelUnitAction() {
		Unit unit;
		if ((unit = units[selectedIndex]) != null) {

			unit.targetIndex = -1;

			unit.selected = false;
			if (units[selectedIndex].mode == 12) {

				unit.setMode((byte) 0);

				cursor.posX = unit.posX;
				cursor.posY = unit.posY;
			}
		}
	}

	/**
	 * A y of 0 or less records the unit's own position in place of y and z.
	 */
	public static void selectUnit(int index, int x, int y, int z) {
		selectedUnits[0] = index;
		selectedUnits[1] = x;
		if (y > 0) {
			selectedUnits[2] = y;
			selectedUnits[3] = z;
			return;
		}

		selectedUnits[2] = units[index].posX;

		selectedUnits[3] = units[index].posY;
	}

	// Starts a camera pan towards the given map point.
	private static void drawTargetLine(int x, int y) {
		// The point becomes a view position by subtracting half the play area (64, 52) and
		// clamping to the map.
		x -= 64;
		if (x < 0) {
			x = 0;
		}
		if (x > maxViewX) {
			x = maxViewX;
		}
		y -= 52;
		if (y <= 0) {
			y = 0;
		} else if (y >= maxViewOffsetY) {
			y = maxViewOffsetY;
		}
		targetX = x;
		targetY = y;
		deltaY = targetY - viewY;
		deltaX = targetX - viewX;

		if (deltaY < 0) {

			deltaY = -deltaY;
			stepY = -1;
		} else {

			stepY = 1;
		}
		if (deltaX < 0) {

			deltaX = -deltaX;
			stepX = -1;
		} else {

			stepX = 1;
		}
		// With no distance to cover, any running pan ends.
		if (deltaX == 0 && deltaY == 0) {

			flags[4] = false;
			return;
		}

		// Doubling keeps the initial error, minor delta minus half the major delta, an integer;
		// updateCamera steps from here. Example: a pan of 10 by 4 gives deltaX 20, deltaY 8 and
		// accumulator 8 - 10 = -2.
		deltaY <<= 1;
		deltaX <<= 1;
		if (deltaX > deltaY) {

			accumulator = deltaY - (deltaX >> 1);
		} else {

			accumulator = deltaX - (deltaY >> 1);
		}

		flags[4] = true;
	}

	/**
	 * Every reader here advances the shared readPos, so callers set it before starting a parse.
	 */
	public static short readUnsignedByte(byte[] data) {
		return (short) (data[readPos++] & 0xff);
	}

	/**
	 * Little-endian 16 bits. Values above 32767 come back negative after the cast to short.
	 */
	public static short readUnsignedShort(byte[] data) {
		int value = (data[readPos] & 0xff)
				+ ((data[readPos + 1] & 0xff) << 8);

		readPos += 2;

		return (short) value;
	}

	/**
	 * Little-endian 32 bits, the same byte order that writeLong produces.
	 */
	private static int readInt(byte[] data) {
		int value = (data[readPos] & 0xff)
				| ((data[readPos + 1] & 0xff) << 8)
				| ((data[readPos + 2] & 0xff) << 16)
				| ((data[readPos + 3] & 0xff) << 24);
		readPos += 4;
		return value;
	}

	/**
	 * Stores only the low 32 bits, as two little-endian shorts, which readInt reads back on load.
	 */
	private static void writeLong(long val) {
		writeShort((int) (val & 0xFFFFL));
		writeShort((int) (val >> 16 & 0xFFFFL));
	}

	private static void writeShort(int val) {
		saveData[(readPos++)] = (byte) (val & 0xFF);
		saveData[(readPos++)] = (byte) (val >> 8 & 0xFF);
	}

	/**
	 * Writes a length byte followed by the bytes, the layout readBytes expects.
	 */
	private static void writeBytes(byte[] bytes) {
		saveData[(readPos++)] = (byte) bytes.length;
		System.arraycopy(bytes, 0, saveData, readPos, bytes.length);
		readPos += bytes.length;
	}

	private static byte[] readBytes() {
		byte[] bytes = new byte[saveData[readPos]];
		System.arraycopy(saveData, readPos + 1, bytes, 0, bytes.length);
		readPos += (saveData[readPos] + 1);
		return bytes;
	}

	/**
	 * Loads or saves saveData in record store "DF"; on save the first record is overwritten, or
	 * created when none exists. Bytes 0 to 10 are stored as they are. From offset 11 come the
	 * player name, totalScore and saveData[10] score entries (name, 4-byte score, level byte).
	 * When loading with no record, saveData is left unchanged. Errors are printed and ignored, and
	 * an opened store is closed.
	 */
	private static void syncRecordStore(boolean write) {
		readPos = 11;
		RecordStore store = null;
		try {
			RecordEnumeration enumeration = (store = RecordStore
					.openRecordStore("DF", true)).enumerateRecords(null, null,
					false);
			if (write) {
				writeBytes(playerName);
				writeShort(totalScore);
				for (int index = 0; index < saveData[10]; index++) {
					writeBytes(scoreNames[index]);
					writeLong(scoreValues[index]);
					saveData[(readPos++)] = scoreLevels[index];
				}
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), saveData, 0,
							137);
				} else {

					store.addRecord(saveData, 0, 137);
				}
			} else if (enumeration.hasNextElement()) {

				store.getRecord(enumeration.nextRecordId(), saveData, 0);

				playerName = readBytes();

				totalScore = readUnsignedShort(saveData);
				for (int index = 0; index < saveData[10]; index++) {

					scoreNames[index] = readBytes();

					scoreValues[index] = readInt(saveData);

					scoreLevels[index] = saveData[(readPos++)];
				}
			}
			enumeration.destroy();
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
			return;
		} catch (Exception localException2) {
			return;
		}
	}

	private static void stopLevel() {
		elapsedTime += (System.currentTimeMillis() - levelStartTime);
		loadSprite(16);
		if (saveData[5] == 1 && pendingAction == 2)
			screenTable[14][2] &= ~0x80;
		else {
			screenTable[14][2] |= 0x80;
		}
		if (gameState == 2)
			flags[0] = true;
	}

	/**
	 * Loads "/texts<index>.bin": a 2-byte count, 4 skipped bytes, then each string as a 2-byte
	 * length followed by its bytes. Exceptions are swallowed.
	 */
	private static void loadScreenText(int index) {
		readPos = 0;
		try {
			byte[] data;
			short count;
			textData = new byte[count = readUnsignedShort(data = readResource(
					new StringBuffer().append("/texts").append(index).append(
							".bin").toString(), 0, null))][];
			readInt(data);
			for (int i = 0; i < count; i++) {
				short length = readUnsignedShort(data);
				textData[i] = new byte[length];
				System.arraycopy(data, readPos, textData[i], 0, length);
				readPos += length;
			}
		} catch (Exception localException) {
		}
	}

	private static int indexOf(byte[] bs, byte target, int from) {
		for (int i = from; i < bs.length; i++) {
			if (bs[i] == target) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] getText(int index) {
		return textData[index];
	}

	private static void setScreen(byte screen, int param) {
		prevScreenId = screenId;
		screenId = screen;
		currentScreen = screenTable[screen];
		lineTotal = 0;
		selectedLine = (byte) param;
		scrollOffset = 0;
		textLines = 0;

		gameState = 3;

		if (screen == 2) {

			SoundPlayer.playSound(0);
		}

		if (saveData[4] != 1 && saveData[6] != 0 && saveData[3] != -1)

			screenTable[2][2] &= ~0x80;
		else {

			screenTable[2][2] |= 0x80;
		}
		if (currentScreen[0] != 6 && currentScreen.length - 3 > 0) {

			selectedLine += 1;
		}
		for (int index = 1; index <= currentScreen.length - 3; index++) {
			if ((currentScreen[index] & 0x80) == 0) {

				lineTotal = (byte) (lineTotal + 1);
			}
		}

		flags[2] = lineTotal > 4;
	}

	/**
	 * Up and down move the selection with wrap-around, skipping hidden lines; on language screen 0
	 * every move switches language and reloads the texts. A screen without lines scrolls its
	 * wrapped text one line at a time when there are more than 5. The soft keys run the last two
	 * links, and fire runs the selected line's link; the result tells drawMenu to stop drawing.
	 */
	private static boolean handleNavigation() {
		if (lineTotal > 0) {
			if ((pressedKeys & 0x202) != 0) {
				do {

					selectedLine -= 1;
					if (selectedLine <= 0) {

						selectedLine = (byte) (currentScreen.length - 3);
					}

					if (screenId == 0) {

						saveData[2] = (byte) (selectedLine - 1);

						loadScreenText(saveData[2]);
					}
				} while ((currentScreen[selectedLine] & 0x80) != 0);
			} else if ((pressedKeys & 0x8004) != 0) {
				do {

					selectedLine += 1;
					if (selectedLine > currentScreen.length - 3) {

						selectedLine = 1;
					}

					if (screenId == 0) {

						saveData[2] = (byte) (selectedLine - 1);

						loadScreenText(saveData[2]);
					}
				} while ((currentScreen[selectedLine] & 0x80) != 0);
			}
		} else if (textLines > 5)
			if (scrollOffset < textLines - 5 && (pressedKeys & 0x8004) != 0) {
				scrollOffset += 1;
				flags[1] = true;
			} else if (scrollOffset > 0 && (pressedKeys & 0x202) != 0) {
				scrollOffset -= 1;
				flags[1] = true;
			}

		if ((pressedKeys & 0x20) != 0)
			return runScreenAction(screenLinks[screenId][currentScreen.length - 2]);
		if ((pressedKeys & 0x40) != 0)
			return runScreenAction(screenLinks[screenId][currentScreen.length - 1]);
		if ((pressedKeys & 0x1001) != 0) {
			return runScreenAction(screenLinks[screenId][selectedLine]);
		}
		return false;
	}

	/**
	 * Draws up to count wrapped text lines from scrollOffset, 8 pixels apart, and returns the y
	 * below them.
	 */
	private static int drawNamedScore(Graphics graphics, int y, int count) {
		for (int index = 0; index < count && scrollOffset + index < textLines; index++) {

			drawText(graphics, textLinesBuf[(scrollOffset + index)],
					8, y, (byte) 3, 4, 112);

			y += 8;
		}
		return y;
	}

	/**
	 * Draws the current screen: the title, a window of four lines around the selection with
	 * animated arrows beside the selected line, then any wrapped text, scroll arrows and soft-key
	 * labels. Hidden lines take no row. Input is handled first, so a screen change takes effect
	 * before anything is drawn.
	 */
	private static void drawMenu(Graphics graphics, int y) {
		if (handleNavigation()) {
			return;
		}
		if (screenId == 19 && levelIndex >= 6) {

			saveData[3] = -1;
		}

		fillScreen(graphics, 2768681);
		drawSelectionLabel(graphics, 0, 7, 0);
		if (gameState >= 5) {
			return;
		}
		if (screenId == 19 || (screenId == 18 && saveData[5] == 0)) {

			y += 22;
		}

		drawText(graphics, getText(currentScreen[0] & 0x7f), 0, y, (byte) 3, 1,
				128);

		y += 14;
		int firstLine = 1;

		int lineShift = 0;

		int visibleMax = 4;

		int lastLine = currentScreen.length - 2 - 4;

		int rowOffset;
		if ((rowOffset = selectedLine - 2 - lineShift) >= 1) {
			firstLine = rowOffset + 1;
		} else {

			rowOffset = 0;
		}

		if (firstLine > lastLine && lastLine > 0) {

			rowOffset -= firstLine - lastLine;

			firstLine = lastLine;
		}

		int row = 1;

		for (; (firstLine < currentScreen.length - 2 && row <= visibleMax); firstLine++) {
			if ((currentScreen[firstLine] & 0x80) != 0) {

				y -= 11;

				row++;

				visibleMax++;
			} else {
				int rowY = y + (row - 1) * 11;
				if (selectedLine == row + rowOffset) {

					drawText(graphics, getText(currentScreen[firstLine]),
							6, rowY, (byte) 3, 1, 116);
					if ((screenId == 19 || screenId == 3) && firstLine == 1) {
						continue;
					}

					graphics.setClip(0, 0, 128, 128);
					int textWidth = measureText(getText(currentScreen[firstLine]),
							0,
							getText(currentScreen[firstLine]).length,
							(byte) 3);
					// The arrows sit 10 pixels outside the centred text and move out by 0 to 3
					// pixels as animFrame cycles from 0 to 7.
					drawSelectionLabel(graphics, 12, (128 - textWidth >> 1)
							- 10 - (animFrame >> 1), rowY);

					drawSelectionLabel(graphics, 13, (128 + textWidth >> 1)
							+ 10 + (animFrame >> 1), rowY);

					animFrame = (animFrame + 1) % 8;
				} else {

					drawText(graphics, getText(currentScreen[firstLine]),
							6, rowY, (byte) 3, 1, 116);
				}

				row++;
			}
		}

		int bottomY = y;

		drawNamedScore(graphics, bottomY, 5);

		drawBottomPanel(graphics, scrollOffset > 0, scrollOffset + 5 < textLines);

		int lastIndex = currentScreen.length - 2;
		if (screenId == 2 || screenId == 0 || screenId == 14 || screenId == 7) {

			drawBottomPanel(graphics, true, true);
		}

		setSoftKeyLabels(getText(currentScreen[lastIndex]),
				getText(currentScreen[(lastIndex + 1)]));
	}

	/**
	 * Greedy word wrap into textLinesBuf. Each word is measured with its trailing space, and a
	 * line is cut before the word that would pass width. Example: words 40, 50 and 30 pixels wide
	 * with spaces, in width 112, give lines of 90 and 30.
	 */
	private static void wrapText(byte[] text, int width) {
		int start = 0;

		int lineWidth = 0;

		int lineBegin = 0;
		int next;

		while (start <= text.length - 1) {
			if ((next = indexOf(text, (byte) 32, start)) == -1) {
				next = text.length;
			}
			if (lineWidth + measureText(text, start, next, (byte) 3) > width) {

				textLinesBuf[textLines] = new byte[start - lineBegin];
				System.arraycopy(text, lineBegin,
						textLinesBuf[textLines], 0, start - lineBegin);

				textLines = (byte) (textLines + 1);

				lineBegin = start;
				lineWidth = 0;
			}

			lineWidth += measureText(text, start,
					next == text.length ? next : next + 1, (byte) 3);

			start = next + 1;
		}

		textLinesBuf[textLines] = new byte[start - 1 - lineBegin];
		System.arraycopy(text, lineBegin, textLinesBuf[textLines], 0, start - 1
				- lineBegin);

		textLines = (byte) (textLines + 1);
	}

	/**
	 * Text 92 is a list of letter groups separated by spaces. Group index, found after that many
	 * spaces, is wrapped letter by letter, each letter c selecting text 82 + (c - 'a'). A group is
	 * read only up to the next space, so a group with no space after it adds nothing. With flag
	 * true, screen 10's line and link entries are reset.
	 */
	private static void loadTexts(int index, boolean flag) {
		byte[] text = getText(92);
		if (index != 0) {
			int count = 0;
			for (int i = 0; i < text.length; i++) {
				if (text[i] == 32) {
					count++;
					if (count == index) {
						index = i + 1;
						break;
					}
				}
			}
		}
		int end = indexOf(text, (byte) 32, index);

		scrollOffset = 0;
		textLines = 0;
		for (int i = index; i < end; i++) {
			wrapText(getText(82 + (text[i] - 97)), 112);
		}
		if (flag) {
			screenTable[10][1] = 6;
			screenLinks[10][1] = 0;
			screenLinks[10][0] = 0;
			screenTable[10][2] = 8;
			screenLinks[10][2] = 19;
		}
	}

	/**
	 * Four letters from A to Z with wrap-around: down steps back a letter, up steps forward, and
	 * left/right move between positions 0 and 3. Letters are drawn 10 pixels apart from x 44, with
	 * a box around the current one.
	 */
	private static void updateNameEntry(Graphics graphics) {
		if ((pressedKeys & 0x8004) != 0) {
			if (nameChars[nameCursor] > 65) {
				nameChars[nameCursor] = (byte) (nameChars[nameCursor] - 1);
			} else
				nameChars[nameCursor] = 90;

			flags[1] = true;
		} else if ((pressedKeys & 0x202) != 0) {
			if (nameChars[nameCursor] < 90) {
				nameChars[nameCursor] = (byte) (nameChars[nameCursor] + 1);
			} else
				nameChars[nameCursor] = 65;

			flags[1] = true;
		}

		if ((pressedKeys & 0x2010) != 0) {
			if (nameCursor < 3)
				nameCursor += 1;
			flags[1] = true;
		} else if ((pressedKeys & 0x808) != 0) {
			if (nameCursor > 0) {
				nameCursor -= 1;
			}
			flags[1] = true;
		}

		byte[] glyph = new byte[1];
		int x = 44;

		for (int index = 0; index < 4; index++) {

			glyph[0] = nameChars[index];

			drawText(graphics, glyph, x, 70, (byte) 3, 0, 128);
			if (nameCursor == index) {

				graphics.setColor(16711680);
				graphics.drawRect(x - 1, 69, 10, 9);
			}

			x += 10;
		}

		drawBottomPanel(graphics, true, true);
	}

	/**
	 * Odd heights are rounded up to even so the 2-pixel line pattern fits. The rounded rectangle
	 * gets horizontal lines every 2 pixels, and the first and last lines are inset 2 more pixels
	 * to clear the corners.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int w,
			int h, int borderColor, int lineColor, int fillColor, boolean filled) {
		graphics.setClip(0, 0, 128, 128);
		if (h % 2 != 0) {
			h++;
		}
		if (filled) {

			graphics.setColor(fillColor);
			graphics.fillRoundRect(x, y, w, h, 8, 8);
		}

		graphics.setColor(borderColor);
		graphics.drawRoundRect(x, y, w, h, 8, 8);

		graphics.setColor(lineColor);
		graphics.drawLine(x + 1 + 2, y + 2, x + w - 1 - 2, y + 2);
		for (int row = y + 4; row < y + h - 2; row += 2) {
			graphics.drawLine(x + 1, row, x + w - 1, row);
		}

		graphics.drawLine(x + 1 + 2, y + h - 2, x + w - 1 - 2, y + h - 2);
	}

	/**
	 * Scroll arrows in the bottom strip: down arrow at y 122, up arrow at y 116.
	 */
	private static void drawBottomPanel(Graphics graphics, boolean upArrow,
			boolean downArrow) {
		graphics.setClip(0, 116, 128, 128);
		if (downArrow) {
			drawSelectionLabel(graphics, 2, 61, 122);
		}

		if (upArrow) {
			drawSelectionLabel(graphics, 1, 61, 116);
		}
	}

	/**
	 * Runs a menu action code, ignoring bit 0x80, and records it in lastAction. Actions open
	 * screens, change settings, start level loading (gameState 5 with stateStep 0) or resume play.
	 * True means play resumed, and the caller must stop drawing this frame.
	 */
	private static boolean runScreenAction(int action) {
		int code;
		lastAction = code = action & 0x7f;
		switch (code) {
			case 1 :
				if (selectedLine - 1 != saveData[2]) {
					saveData[2] = (byte) (selectedLine - 1);
					loadScreenText(saveData[2]);
				}
				if (prevScreenId != 8)
					setScreen((byte) 1, saveData[0]);
				else {
					prevScreenId = 8;
					setScreen((byte) 8, 1);
				}
				syncRecordStore(true);
				break;
			case 3 :
				// A new campaign with none in progress resets progress, saves, and shows level 0's
				// text through action 32; otherwise confirmation screen 3 opens.
				if (saveData[5] == 0 && saveData[3] < 1) {

					saveData[5] = 1;

					saveData[6] = 1;

					totalScore = 0;

					saveData[9] = 0;

					saveData[4] = 0;

					levelIndex = 0;

					saveData[3] = 0;
					syncRecordStore(true);
					runScreenAction(32);
					prevScreenId = 2;
					break;
				}
				setScreen((byte) 3, 0);
				break;
			case 4 : {
				if (screenId == 19) {

					nameCursor = 0;
					for (int index = 0; index < 4; index++) {
						nameChars[index] = 65;
					}
					setScreen((byte) 4, 0);
					break;
				}
				// Continues from the saved level, then remaps the index before wrapping the three
				// texts at 93 + 3*index.
				levelIndex = saveData[3];
				if (saveData[5] == 1 && saveData[4] == 1) {
					levelIndex = 5;
				}
				saveData[5] = 1;
				setScreen((byte) 6, 0);
				boolean flag = false;
				if (levelIndex == 5) {
					levelIndex = 3;
					flag = true;
				} else if (levelIndex == 2) {
					levelIndex = 1;
				} else if (levelIndex > 2) {
					levelIndex--;
					flag = true;
				}
				for (int i = 0; i < 3; i++) {
					wrapText(getText(93 + levelIndex * 3 + i), 112);
				}
				if (flag) {
					levelIndex++;
				}
				if (levelIndex != 2 && levelIndex != 2) {
					SoundPlayer.playSound(1);
				}
				break;
			}
			case 5 : {
				for (int index = 1; index <= screenTable[7].length - 3; index++)
					if (index > saveData[7]) {
						screenTable[7][index] |= 0x80;
					} else
						screenTable[7][index] &= ~0x80;
				int selectIndex;
				if ((selectIndex = saveData[7] - 1) == 5) {
					selectIndex--;
					if (selectIndex > 2) {
						selectIndex--;
					}
				}
				setScreen((byte) 7, selectIndex);
				break;
			}
			case 6 :
				stopRequested = true;

				exitRequested = true;
				break;
			case 7 :
				setScreen((byte) 20, 0);

				listScroll = 0;
				break;
			case 8 :
				screenTable[8][1] = (byte) (saveData[0] == 0 ? 10 : 11);
				setScreen((byte) 8, 0);
				break;
			case 9 :
				setScreen((byte) 9, 0);
				break;
			case 10 :
				setScreen((byte) 12, 0);
				for (int index = 0; index < 6; index++) {
					if (index == 4) {
						// Text 80 gets 10 extra bytes, and the MIDlet-Version property is copied
						// into that tail.
						byte[] joined = new byte[getText(76 + index).length + 10];
						System.arraycopy(getText(76 + index), 0, joined, 0,
								getText(76 + index).length);
						byte[] version;
						System.arraycopy(
								version = ((MIDlet) CMIDlet.instance)
										.getAppProperty("MIDlet-Version")
										.getBytes(), 0, joined,
								joined.length - 10, version.length);
						wrapText(joined, 112);
					} else {
						wrapText(getText(76 + index), 112);
					}
				}
				break;
			case 11 :
				setScreen((byte) 13, 0);
				break;
			case 12 :
				return runScreenAction(screenLinks[screenId][selectedLine]);
			case 15 :
				// Stores the entered name and, when totalScore is nonzero, inserts it into the
				// score table before totalScore is reset.
				playerName = new byte[4];

				System.arraycopy(nameChars, 0, playerName, 0, 4);
				if (totalScore != 0)
					insertScore(playerName);
				syncRecordStore(true);

				totalScore = 0;

				setScreen((byte) 2, 1);
				break;
			case 16 :
				// Starts a fresh level load with a new timer and death count.
				stateStep = 0;

				flags[3] = false;
				gameState = 5;
				elapsedTime = 0L;

				deathCount = 0;
				break;
			case 17 :
			case 19 :
				if (screenId == 0) {

					saveData[2] = savedSlot;

					loadScreenText(saveData[2]);
				}
				// Back from these screens goes to pause screen 14 while a level is suspended
				// (flags[0]), otherwise to main screen 2. From the pause screen, or when play was
				// interrupted (prevScreenId 21), it resumes play through action 28.
				if (prevScreenId == 10 || prevScreenId == 11
						|| prevScreenId == 6 || prevScreenId == 5
						|| prevScreenId == 17 || prevScreenId == 18
						|| prevScreenId == 19 || prevScreenId == 3
						|| prevScreenId == 0)
					if (flags[0])
						prevScreenId = 14;
					else
						prevScreenId = 2;
				if (screenId != 14 && prevScreenId != 21) {
					setScreen(prevScreenId, prevScreenId == 2 ? 1 : 0);
					break;
				}
				runScreenAction(28);
				return true;
			case 18 :
				saveData[5] = 0;

				levelIndex = (byte) (selectedLine - 1);
				if (levelIndex == 3)
					levelIndex = 4;
				else if (levelIndex == 2)
					levelIndex = 3;

				runScreenAction(32);
				break;
			// Next text page; the last page replaces the forward entry of screen 10.
			case 20 :
				menuIndex++;
				if (menuIndex >= menuMax) {
					menuIndex = menuMax;
					screenTable[10][1] = 6;
					screenLinks[10][1] = 0;
				}
				loadTexts(menuIndex, false);
				screenTable[10][2] = 36;
				screenLinks[10][2] = 21;
				break;
			case 21 :
				menuIndex--;
				if (menuIndex == 0) {
					screenTable[10][2] = 8;
					screenLinks[10][2] = 19;
				} else {
					screenTable[10][1] = 35;
					screenLinks[10][1] = 20;
				}
				loadTexts(menuIndex, false);
				break;
			// On screen 1 this sets the sound choice and opens main screen 2; elsewhere it toggles
			// the choice and updates the line's text. 0 plays music unless a level is suspended.
			case 22 :
				if (screenId == 1) {

					saveData[0] = (byte) (selectedLine - 1);

					setScreen((byte) 2, 1);

					screenTable[0][7] = 8;
					screenLinks[0][7] = 19;
				} else {
					saveData[0] = (byte) (1 - saveData[0]);
					screenTable[screenId][selectedLine] = (byte) (saveData[0] == 0 ? 10
							: 11);
				}
				if (saveData[0] == 0) {
					if (!flags[0])
						SoundPlayer.playSound(0);
				} else
					SoundPlayer.stopSound();
				break;
			case 24 : {
				setScreen((byte) 10, 0);
				byte[] bs = getText(92);
				// menuMax becomes the number of spaces minus one, the index of the last page
				// group.
				menuMax = -1;
				menuIndex = 0;
				for (int index = 0; index < bs.length; index++) {
					if (bs[index] == 32) {
						menuMax++;
					}
				}
				loadTexts(0, true);

				screenTable[10][1] = 35;

				screenLinks[10][1] = 20;
				break;
			}
			case 25 :
				setScreen((byte) 11, 0);
				for (int index = 0; index < 27; index++) {
					wrapText(getText(47 + index), 112);
				}
				break;
			// Confirms the question on the current screen: new campaign (3), quit (13), restart
			// the same level with its map kept (15), or abandon the level (16).
			case 26 :
				switch (screenId) {
					case 3 :
						saveData[5] = 1;

						saveData[6] = 1;

						totalScore = 0;
						syncRecordStore(true);

						saveData[9] = 0;

						saveData[4] = 0;

						levelIndex = 0;

						saveData[3] = 0;
						runScreenAction(32);
						prevScreenId = 2;
						break;
					case 13 :
						syncRecordStore(true);

						stopRequested = true;
						break;
					case 15 :
						stateStep = 0;

						flags[3] = true;
						gameState = 5;

						elapsedTime = 0L;
						break;
					case 16 :

						flags[0] = false;
						delayAndSetup(500);
						setScreen((byte) 2, 1);
						syncRecordStore(true);
						unloadLevel();
						killCount = 0;
						break;
					default :
						break;
				}
				break;
			case 27 :
				setScreen(prevScreenId, prevScreenId == 2 ? 1 : 0);
				break;
			case 28 :
				SoundPlayer.stopSound();
				messagePending = 0;
				flags[6] = true;
				cursorVisible = true;
				gameState = 2;
				levelStartTime = System.currentTimeMillis();
				loadLevelSprites();
				resetInput();
				return true;
			// After a won level: finishing the campaign (saveData[3] -1) records completion and
			// opens name entry screen 19. Otherwise the campaign shows the next level's text, and
			// single-level play returns to level select 7.
			case 29 :
				stateStep = 0;
				if (saveData[5] == 1) {
					if (saveData[3] == -1) {
						saveData[4] = 1;
						saveData[5] = 0;
						saveData[6] = 0;
						saveData[9]--;
						syncRecordStore(true);
						setScreen((byte) 19, 0);
						SoundPlayer.playSound(5);
						break;
					}
					runScreenAction(32);
					prevScreenId = 2;
					break;
				}
				setScreen((byte) 7, 0);
				break;
			case 30 :
				if (screenId == 17) {
					stateStep = 0;

					flags[3] = true;
					gameState = 5;

					elapsedTime = 0L;
				} else {
					setScreen((byte) 15, 0);
				}
				break;
			case 31 :
				setScreen((byte) 16, 0);
				if (prevScreenId == 4) {

					flags[0] = false;
				} else {

					flags[0] = true;
				}
				break;
			case 32 : {
				// Shows the level's three texts; coop levels 2 and 5 use the texts of the level
				// before them.
				if (levelIndex != 2 && levelIndex != 5) {
					SoundPlayer.playSound(1);
				}
				setScreen((byte) 5, 0);
				boolean flag = false;
				if (levelIndex == 2 || levelIndex == 5) {
					levelIndex--;
					flag = true;
				}
				for (int i = 0; i < 3; i++) {
					if (levelIndex < 3) {
						wrapText(getText(93 + levelIndex * 3 + i), 112);
					} else if (levelIndex == 3) {
						wrapText(getText(99 + i), 112);
					} else if (levelIndex == 4) {
						wrapText(getText(102 + i), 112);
					}
				}
				if (flag) {
					levelIndex++;
				}
				break;
			}
			case 33 :
				// Remembers the current language so back can restore it, then switches to text
				// file 0 while on language screen 0.
				savedSlot = saveData[2];

				loadScreenText(0);

				prevScreenId = 8;
				setScreen((byte) 0, 0);
				break;
			default :
				break;
		}

		return false;
	}

	/**
	 * Result screen 18 shows kills and score, plus the total in campaign play. Screen 20 lists two
	 * score entries at a time from listScroll, 23 pixels apart, each with rank, name and score. Up
	 * and down scroll while more than two entries exist.
	 */
	private static void drawScores(Graphics graphics) {
		if (2 < saveData[10]) {
			if (listScroll < 8 && (pressedKeys & 0x8004) != 0) {
				listScroll += 1;
				flags[1] = true;
			}
			if (listScroll > 0 && (pressedKeys & 0x202) != 0) {
				listScroll -= 1;
				flags[1] = true;
			}
		}
		flags[1] = true;
		if (flags[1]) {
			int y = 61;

			y += 7;
			if (screenId == 18 && saveData[5] == 1) {
				if (flags[9]) {
					drawText(graphics, getText(109), 8, 68, (byte) 3, 1,
							112);
				}
				textSprite.setAnim(5 + saveData[9], 0);
				int labelX = 128
						- (Unit.spriteDim(11,
								Unit.frames[11][5][textSprite.frame],
								true) & 0xff) >> 1;

				int barY = 78
						- (Unit.originY[11][Unit.frames[11][5][textSprite.frame]] & 0xff);

				int originX = labelX
						- (Unit.originX[11][Unit.frames[11][5][textSprite.frame]] & 0xff);

				textSprite.posX = originX + viewX;
				textSprite.posY = barY + viewY - 3
						+ 2;
				textSprite.drawInfo(graphics);

				y = 78 + (3 + Unit.spriteDim(11, Unit.frames[11][5][textSprite.frame] & 0xff, false));
			}
			if (screenId == 18 && saveData[5] != 1) {
				y += 26;
			}
			int listTop = y - 2;
			int listHeight = 47;
			if (screenId == 18) {
				listHeight = 32;
			}
			drawPanel(graphics, 4, listTop + 1, 120, listHeight, 13462801,
					5580324, 0, false);
			if (screenId == 18) {
				int rowY = drawNamedScore2(graphics, drawNamedScore2(graphics, y,
						getText(105), lastKills) - 3, getText(106), lastScore);
				if (saveData[5] == 1) {
					rowY += 7;
					drawNamedScore2(graphics, rowY - 3, getText(107),
							totalScore);
				}
			} else {
				textSprite.setAnim(3, 0);
				int nameX = 10
						- (Unit.originX[11][Unit.frames[11][3 + textSprite.animState][textSprite.frame]] & 0xff);
				int count;
				if ((count = listScroll + 2) > 10) {
					count = 10;
				}
				for (int index = listScroll; index < count; index++) {
					if (scoreLevels[index] != 0) {
						textSprite.setAnim(5 + scoreLevels[index] + 1, 0);
					} else {
						textSprite.setAnim(5, 0);
					}
					int rowY = y
							- (Unit.originY[11][Unit.frames[11][3 + textSprite.animState][textSprite.frame]] & 0xff);
					textSprite.posX = nameX + viewX;

					textSprite.posY = rowY + viewY;

					graphics.setClip(0, 0, 128, 128);

					textSprite.drawInfo(graphics);
					int textY = rowY
							+ ((Unit.spriteDim(11, Unit.frames[11][3 + textSprite.animState][textSprite.frame], false) & 0xff) - 7 >> 1);

					drawText(graphics, String.valueOf(index + 1).getBytes(), 0,
							textY + 10, (byte) 3, 8, 20);

					drawText(graphics, scoreNames[index], 35, textY + 10,
							(byte) 3, 4, 128);

					drawText(graphics,
							new StringBuffer().append("").append(
									scoreValues[index]).toString().getBytes(), 0,
							textY + 10, (byte) 3, 8, 118);

					y += 23;
				}

				drawBottomPanel(graphics, listScroll > 0, listScroll + 2 < 10);
			}
			flags[1] = false;
		}
	}

	/**
	 * Draws a label left-aligned and its value right-aligned on the row at x, which is used as y,
	 * and returns the next row's position, 11 pixels lower.
	 */
	private static int drawNamedScore2(Graphics graphics, int x, byte[] label,
			int value) {
		drawText(graphics, label, 8, x, (byte) 3, 4, 112);
		drawText(graphics,
				new StringBuffer().append("").append(value).toString()
						.getBytes(), 8, x, (byte) 3, 8, 112);
		x += 11;
		return x;
	}

	/**
	 * Chooses what the cursor is over and sets its mode. Among living, selectable units that
	 * canTarget, it takes the lowest on screen, preferring any other unit to the selected one.
	 * Type 16 gives mode 8 when free, and type 7 and some type 3/5 units go to moveCursorTo.
	 * Otherwise subtype-2 units check attack orders and subtypes 0 and 1 help orders. With no
	 * order, reachability of the cursor picks mode 0 or 1.
	 */
	private static void redrawBottomLeft(boolean skipPath) {
		Unit unit = units[selectedIndex];

		Unit helper = null;
		targetUnit = -1;

		int bestIndex = -1;
		for (int index = 0; index < units.length; index++) {
			if (units[index] != null && !units[index].dying
					&& units[index].selectable
					&& (units[index].type != 2 || units[index].animState != 58)
					&& units[index].canTarget()) {
				if (bestIndex == -1
						|| (units[bestIndex] != null && units[index].posY > units[bestIndex].posY)
						|| bestIndex == selectedIndex)
					bestIndex = index;
			}
		}
		if (cursor.targetIndex != -1 && bestIndex == -1 && !flags[8]) {
			skipPath = false;
			flags[8] = true;
		}
		cursor.targetIndex = bestIndex;
		if (unit != null && unit.mode == 12 && unit.animState != 64) {
			return;
		}
		if (bestIndex != -1) {

			targetUnit = (helper = units[bestIndex]).id;
			if (helper.type == 16) {
				if (flags[12]) {

					cursor.setAnim(0, 0);
					return;
				}

				int helperSlot = findUnitByGroup(helper.id);
				if (cursor.animState != 8
						&& (helperSlot == -1 || helperSlot == selectedIndex)) {

					cursor.setAnim(8, 0);

					unit.targetIndex = helper.id;
				}
				return;
			}
			if (helper.type == 7) {

				moveCursorTo(true, helper);
				return;
			}
			if ((helper.type == 5 && helper.subtype != 2)
					|| (unit.subtype != 2 && helper.type == 3)
					|| (unit.subtype == 2 && helper.type == 3 && helper.animState == 3)) {
				moveCursorTo(false, helper);
				return;
			}

			if (unit.subtype == 2) {

				if (canAttackUnit(helper.id))
					return;
				if (helper.type == 3) {

					moveCursorTo(false, helper);
					return;
				}
			} else if ((unit.subtype == 0 || unit.subtype == 1)
					&& (helper.type != 2 || helper.subtype != 3)) {
				if (!(helper.type == 0)) {
					if (canHelpUnit(helper.id))
						return;
				}
			}
		}
		// wantsAttack is refreshed from cursor.reachedTarget only when the cursor moved
		// (flags[8]); otherwise the previous result stands. When it is false, the path to the
		// cursor is rebuilt unless skipPath is set.
		if (wantsAttack = flags[8] ? cursor.reachedTarget()
				: wantsAttack) {

			canMove = false;
			if (flags[11] && !flags[7] && cursor.animState == 10
					&& (bestIndex == -1 || helper.type != 2)) {
				cursor.animState = 0;
			}
		} else if (!skipPath) {

			canMove = tryMoveCursor((short) unit.posX,
					(short) unit.posY, (short) cursor.posX,
					(short) cursor.posY);
		}

		moveCursorTo(canMove, helper);
	}

	/**
	 * Order checks for a subtype-2 unit: a wounded player unit gives mode 7 using ammoD, a type 2
	 * subtype 3 unit gives mode 6, other type 2 units give mode 2, and most remaining units give
	 * mode 5 using ammoC.
	 */
	private static boolean canAttackUnit(int index) {
		if (units[index].type == 0) {
			if (units[index].health != units[index].maxHealth) {
				if (tryCommand(14641, (short) 7, index, Unit.ammoD)) {
					return true;
				}
				return false;
			}
		} else if (units[index].type == 2 && units[index].subtype == 3) {
			if (tryCommand(11236, (short) 6, index, (short) 1)) {
				return true;
			}
		} else {
			if (units[index].type == 2 && units[index].subtype != 3
					&& tryCommand(361, (short) 2, index, (short) 1)) {
				return true;
			}
			if ((units[index].type != 3 || units[index].type == 3 && units[index].subtype != 0)
					&& tryCommand(8100, (short) 5, index, Unit.ammoC)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For subtypes 0 and 1, mode 2 is tried first, then mode 3 with ammoA for subtype 0 or mode 4
	 * with ammoB for subtype 1, nudging the cursor along with a moving target.
	 */
	private static boolean canHelpUnit(int index) {
		if (tryCommand(361, (short) 2, index, (short) 1)) {
			return true;
		}
		if (units[selectedIndex].subtype == 0
				&& tryCommand(5476, (short) 3, index,
						Unit.ammoA)) {
			nudgeCursor(index);
			return true;
		}
		if (units[selectedIndex].subtype == 1
				&& tryCommand(12544, (short) 4, index, Unit.ammoB)) {
			nudgeCursor(index);
			return true;
		}

		return false;
	}

	/**
	 * While aiming, the cursor is drawn shifted by the next diamond step, and the shift is removed
	 * afterwards, so its stored position is unchanged. The HUD is flagged for redraw when the
	 * overlay reaches into it.
	 */
	private static void drawOverlay(Graphics graphics) {
		if (flags[11]) {
			byte overlayH = Unit.spriteDim(12, Unit.frames[12][6][0], false);

			graphics.setClip(0, 0, 128, 105);

			overlayUnit.animState = 6;

			cursor.posX += dirOffsetX[pulseIndex];
			cursor.posY += dirOffsetY[pulseIndex];
			if (cursor.animState == 9 || cursor.animState == 10) {

				cursor.draw(graphics);
			}

			overlayUnit.setPosition(cursor.posX,
					cursor.posY);

			overlayUnit.drawInfo(graphics);
			if (cursor.posY - viewY + (overlayH >> 1) + 2 > 105) {

				flags[6] = true;
			}

			cursor.posX -= dirOffsetX[pulseIndex];
			cursor.posY -= dirOffsetY[pulseIndex];

			pulseIndex = (pulseIndex + 1) % 8;
		}
	}

	// Checks the line of fire to the current target; traceLine sets flags[7] when it is clear.
	private static void drawTargetLineToCursor() {
		flags[7] = false;
		// Layer 1 is used, so only solid tiles of that layer block the shot.
		if (targetUnit != -1) {
			int toX = units[targetUnit].posX;
			int toY = units[targetUnit].posY;
			traceLine(units[selectedIndex].posX, units[selectedIndex].posY, toX, toY, (byte) 1, true);
		}
	}

	/**
	 * Moves the cursor one pixel up or down with a moving type 2 unit, following the sign of its
	 * moveDir.
	 */
	private static void nudgeCursor(int index) {
		if (units[index].type == 2 && units[index].canMove()) {
			if (units[index].moveDir < 0) {

				cursor.posY--;
				return;
			}

			cursor.posY++;
		}
	}

	/**
	 * Line check from the selected unit to the cursor, or to the unit itself for type 2. With
	 * anyWall, any solid tile blocks; otherwise only layer-1 tiles do. A type 3 unit on the line
	 * also blocks.
	 */
	private static boolean canReachUnit(int index, boolean anyWall) {
		int fromX = units[selectedIndex].posX;
		int fromY = units[selectedIndex].posY;
		int toX = cursor.posX;
		int toY = cursor.posY;
		if (units[index].type == 2) {
			toX = units[index].posX;
			toY = units[index].posY;
		}
		int[] end;
		if ((end = traceLine(fromX, fromY, toX, toY, anyWall ? (byte) 0 : (byte) 1, false))[0] == toX
				&& end[1] == toY) {
			if (firstUnitOnLine(fromX, fromY, toX, toY, (byte) 2, (short) -1) != -1) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Decides whether an order of the given type applies to unit index, and sets the cursor to
	 * that mode. A cost (remaining ammo) of 0 or less refuses. While aiming, it only picks mode 9
	 * for a clear or reachable shot, else mode 10. Otherwise tryCommandAt must accept the range,
	 * and every type except 5 and 6 also needs a reachable line.
	 */
	private static boolean tryCommand(int range, short type, int index,
			short cost) {
		Unit unit;
		if ((unit = units[index]).type == 2 && unit.subtype == 6
				&& unit.mode == 6) {
			return false;
		}
		if (unit.type == 5 && unit.subtype == 2 && type == 2 && !flags[11]) {
			return false;
		}
		if (flags[11]) {
			if (cost > 0
					&& (flags[7] || canReachUnit(index, type == 0))) {

				cursor.setAnim(9, 0);
				return true;
			}

			cursor.setAnim(10, 0);
			return false;
		}

		if (cost > 0
				&& unit.tryCommandAt(range, type)
				&& (type == 5 || type == 6 || canReachUnit(index, type == 2))) {
			if (cursor.animState != type)
				cursor.setAnim(type, 0);
			return true;
		}
		return false;
	}

	/**
	 * Sets mode 0 when moving is possible and mode 1 when not. While aiming without a clear line,
	 * it only turns modes 9 and 10 back to 1, and only when nothing is targeted.
	 */
	private static void moveCursorTo(boolean flag, Unit unit) {
		if (flags[11] && !flags[7]) {
			if (unit == null
					&& (cursor.animState == 9 || cursor.animState == 10)) {
				cursor.setAnim(1, 0);
			}
		} else if (flag) {
			if (cursor.animState != 0) {
				cursor.setAnim(0, 0);
			}
		} else
			cursor.setAnim(1, 0);
	}

	/**
	 * Finds the first entry with a lower score. With none, it appends if the table has room.
	 * Otherwise later entries shift down one, dropping the tenth when the table is full, and the
	 * new entry is inserted. Example: scores 900, 500, 300 and a new 600 land in slot 1.
	 */
	private static void insertScore(byte[] name) {
		int slot;
		for (slot = 0; slot < saveData[10]; slot++) {
			if (totalScore > scoreValues[slot]) {
				break;
			}
		}
		if (slot == saveData[10]) {
			if (saveData[10] < 10) {
				scoreNames[slot] = new byte[4];
				System.arraycopy(name, 0, scoreNames[slot], 0, 4);
				scoreValues[slot] = totalScore;
				scoreLevels[slot] = saveData[9];
				saveData[10] = (byte) (saveData[10] + 1);
			}
		} else {
			if (saveData[10] < 10) {

				saveData[10] = (byte) (saveData[10] + 1);
			}
			for (int index = saveData[10] - 1; index > slot; index--) {

				scoreNames[index] = scoreNames[index - 1];

				scoreValues[index] = scoreValues[index - 1];

				scoreLevels[index] = scoreLevels[index - 1];
			}

			scoreNames[slot] = name;

			scoreValues[slot] = totalScore;

			scoreLevels[slot] = saveData[9];
		}
	}
	/**
	 * Four big-endian bytes per degree from sinTable, for angles 0 to 90.
	 */
	private static int readSin(int angle) {
		int index = angle << 2;
		return ((((sinTable[index] & 0xff) << 24) | ((sinTable[(index + 1)] & 0xff) << 16)
				| ((sinTable[(index + 2)] & 0xff) << 8) | sinTable[(index + 3)] & 0xff));
	}
	/**
	 * Snaps 0 to 90 onto 0, 45, 65, 80 or 90; 60 becomes 65.
	 */
	private static int quantizeAngle(int angle) {
		if (angle < 40)
			return 0;
		if (angle < 55)
			return 45;
		if (angle < 72)
			return 65;
		if (angle < 85)
			return 80;
		return 90;
	}
	/**
	 * Folds any angle into 0 to 90 by quadrant symmetry: 150 reads 30, 200 reads minus the value
	 * at 20, and -30 becomes 330, which reads minus the value at 30.
	 */
	private static int sinDeg(int angle) {
		if (angle < 0)
			return sinDeg(angle + 360);
		if (angle <= 90)
			return readSin(angle);
		if (angle > 90 && angle <= 180)
			return readSin(180 - angle);
		if (angle > 180 && angle <= 270)
			return -readSin(angle - 180);
		if (angle > 270 && angle <= 360)
			return -readSin(360 - angle);
		return sinDeg(angle - 360);
	}

	/**
	 * Labels are upper-cased. The right text becomes leftCommand (OK type, priority 1) and the
	 * left text becomes rightCommand (CANCEL type). The cache compares the same pairing, so
	 * commands are replaced only when either text changes. Nothing happens before
	 * CMIDlet.controller exists.
	 */
	private static void setSoftKeyLabels(byte[] leftBytes, byte[] rightBytes) {
		String leftText = new String(leftBytes);
		String rightText = new String(rightBytes);
		String leftUpper = leftText.toUpperCase();
		String rightUpper = rightText.toUpperCase();
		String leftValue = leftUpper;
		String rightValue = rightUpper;

		String leftFinal = leftValue;
		try {
			if (rightValue == null || leftFinal == null)
				return;
			if (CMIDlet.controller == null)
				return;

			if (lastLeftLabel == null
					|| lastRightLabel == null
					|| (rightValue.compareTo(lastLeftLabel) != 0 || leftFinal
							.compareTo(lastRightLabel) != 0)) {
				if (leftCommand != null) {
					((Displayable) CMIDlet.controller).removeCommand(leftCommand);
					leftCommand = null;
				}
				if (rightCommand != null) {
					((Displayable) CMIDlet.controller).removeCommand(rightCommand);
					rightCommand = null;
				}

				lastLeftLabel = rightValue;
				lastRightLabel = leftFinal;

				leftCommand = new Command(rightValue, 4, 1);

				rightCommand = new Command(leftFinal, 3, 2);
				((Displayable) CMIDlet.controller).addCommand(rightCommand);
				((Displayable) CMIDlet.controller).addCommand(leftCommand);
			}
		} catch (Exception localException) {
		}
	}
	/**
	 * Commands come back as the soft-key codes, which keyToMask turns into 64 and 32 and which
	 * paint releases after one frame.
	 */
	public final void commandAction(Command action, Displayable source) {
		if (action == leftCommand) {

			keyPressed(-202);
			return;
		}
		if (action == rightCommand) {

			keyPressed(-203);
		}
	}

	/**
	 * Defaults to index 0, then matches the first two letters of microedition.locale against
	 * localeCodes; "fr-FR" gives 1.
	 */
	private static void detectLocale() {
		saveData[2] = 0;
		String locale = System.getProperty("microedition.locale")
				.substring(0, 2);
		for (byte index = 0; index < localeCodes.length; index = (byte) (index + 1))
			if (locale.compareTo(localeCodes[index]) == 0)
				saveData[2] = index;
	}
}
