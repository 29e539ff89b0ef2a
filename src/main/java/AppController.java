/*
 * Runs the whole game on one full-screen canvas. A thread calls repaint about every 50 ms, and
 * paint turns key state into per-frame presses, then dispatches on screenState to splash loading,
 * level loading, menus or play. Assets come from packed resource files read through offset tables
 * (bitmapTable for "/b", levelTable for "/l"), and a table must be loaded before any of its
 * entries is read. A level is a tile map drawn into an off-screen buffer that scrolls a tile at a
 * time, a list of actors updated and drawn in depth order, and a waypoint graph that findRoute and
 * planPath search for paths around walls. Menus come from byte tables that map items to action
 * codes handled by runMenuAction, while progress and high scores live in a 137-byte buffer saved
 * to a record store; all state is static and one read cursor is shared by every parser.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class AppController extends FullCanvas implements Runnable
{
	/**
	 * One byte per map cell, row-major with mapWidth cells per row. The low six bits index
	 * tileKinds and the tile graphics, bits 6 and 7 request flips in drawTile, and the byte 255
	 * (read back as -1) draws nothing.
	 */
	public static byte[] mapData;
	/**
	 * Per-tile-kind attributes indexed by a cell's low six bits: isSolid looks at the low five
	 * bits and extractTileType at bits 5 to 7.
	 */
	public static byte[] tileKinds;
	public static byte mapWidth;
	public static byte mapHeight;
	/**
	 * Tile rows the renderer may scroll through. In boss mode it is four times mapHeight, and
	 * every row lookup takes the row modulo mapHeight, so the map repeats vertically.
	 */
	public static int viewRows;
	/**
	 * Largest camera y, equal to viewRows * 8 - 104; e.g. a 20-row map in boss mode gives (160 -
	 * 104) * 4 + 312 = 536 = 80 * 8 - 104.
	 */
	public static int maxCamYScaled;
	/**
	 * Camera position the tile renderer draws for. updateFrame copies cameraX/cameraY here just
	 * before drawing, and drawScene compares it with lastCamX/lastCamY to decide how far to
	 * scroll.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Map size in pixels minus the 128 x 104 play view, so the view never shows past the map edge.
	 */
	public static int maxCamX;
	public static int maxCamY;
	/**
	 * Read position used only by loadMapHeader; every other parser shares readCursor.
	 */
	public static int readPos;
	public static Actor[] actors;
	public static Actor projectile;
	public static byte gridSize;
	/**
	 * gridSize x gridSize routing table: entry [from * gridSize + to] is the next area on the way
	 * between two areas, or -1 (stored as 255) when there is none.
	 */
	public static byte[] nodeNextHop;
	/**
	 * Two bytes per ordered area pair at index (from * gridSize + to) * 2: the waypoint in the
	 * current area that leads on, then the waypoint where the route continues inside the next
	 * area.
	 */
	public static byte[] nodeNext;
	/**
	 * Four values per area at index area * 4: minimum x, maximum x, minimum y, maximum y. findPath
	 * only considers areas whose box contains the point.
	 */
	public static short[] nodeBounds;
	public static byte[] nodeCount;
	public static short[][] nodeX;
	public static short[][] nodeY;
	/**
	 * Per area, a nodeCount x nodeCount table: entry [from * count + target] is the next waypoint
	 * on the way from one waypoint toward another inside that area, or -1 when the walk ends.
	 */
	public static byte[][] nodeAdj;
	/**
	 * Route under construction as (area, waypoint) pairs, so the 100 entries hold 50 waypoints;
	 * pathLength counts pairs.
	 */
	public static short[] pathNodes = new short[100];
	public static short pathLength = 0;
	/**
	 * Waypoints already rejected by findPath, two shorts each, enough for its 25 attempts.
	 */
	public static short[] visitedNodes = new short[50];
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Mode switches shared across the class. For example, [3] marks a restart of the current level
	 * that keeps the loaded map, [4] means the camera is gliding toward the scroll target, [6]
	 * asks drawHud to redraw the status bar, and [11] turns on the shaded cursor view drawn by
	 * drawGhostPreview.
	 */
	public static boolean[] flags = new boolean[13];
	private static Sound[] sounds = null;
	private static int pageCount = 0;
	private static int pageIndex = 0;
	/**
	 * Key bit sets from keyToFlag. heldKeys holds the key currently down (only one at a time),
	 * prevKeys is heldKeys as of the last paint, pressedKeys holds the bits that became held since
	 * the paint before, and releasedKeys records releases of keys already replaced in heldKeys.
	 */
	public static int prevKeys = 0;
	public static int pressedKeys = 0;
	public static int heldKeys = 0;
	public static int releasedKeys = 0;
	/**
	 * Frames left during which keyPressed ignores presses; run decrements it once per frame.
	 */
	public static int inputBlock = 0;
	public static boolean cameraDirty = false;
	/**
	 * Save record image, always written as 137 bytes. Bytes 0 to 10 are single settings: 0 turns
	 * sound off when 1, 3 is the campaign level to continue (-1 for none), 5 is 1 in campaign
	 * play, 7 counts the unlocked levels, 9 counts levels finished without a death, and 10 is the
	 * number of high-score entries. From byte 11 on, accessRecordStore packs the name, total score
	 * and score table.
	 */
	public static final byte[] saveBuffer = new byte[137];
	private static InputStream resourceStream = null;
	/**
	 * Bytes of the last loaded offset table, with resourceOffsets holding its entries and
	 * resourceCount their number. bitmapTable and levelTable keep the tables for "/b" and "/l"
	 * after resourceOffsets is reused.
	 */
	public static byte[] resourceData = null;
	public static byte resourceCount = 0;
	public static short[] resourceOffsets = null;
	public static short[] bitmapTable = null;
	public static short[] levelTable = null;
	private static boolean exitRequested;
	private static boolean paused = false;
	/**
	 * Top-level mode dispatched by drawPaused: 0 and 1 are splash screens, 2 is play, 3 is menus
	 * and 5 is level loading.
	 */
	public static int screenState = 0;
	/**
	 * Step counter shared by runLoadStep during the splash and by runMenuInit while a level loads.
	 */
	public static byte loadStep = 0;
	/**
	 * Number of loading steps, used as the denominator of the progress bar.
	 */
	private static byte loadTotal = 0;
	public static Random random = new Random();
	private static int lineError = 0;
	/**
	 * Bresenham state for the camera glide, set up by setScrollTarget and stepped by updateCamera:
	 * the per-axis direction (+1 or -1), the doubled absolute distances and the running error
	 * term.
	 */
	private static int stepX;
	private static int stepY;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static int scrollDy = 0;
	private static int scrollDx = 0;
	/**
	 * Cursor acceleration. increaseSpeed adds 3 per frame while a direction is held, up to 31, and
	 * keyReleased drops it back to 1. moveHero moves (moveSpeed >> 2) + 1 pixels, so 1 pixel at
	 * first and 8 at full speed.
	 */
	private static short moveSpeed = 4;
	/**
	 * Cursor position where the last move order was issued. A repeated order from the same spot is
	 * ignored; -1 or 0 forces the next one through.
	 */
	private static int lastMoveX = 0;
	private static int lastMoveY = 0;
	/**
	 * Kind of the last move order: 0 for the active actor alone, 1 for the whole group.
	 */
	private static byte moveMode = -1;
	private static int dragDx;
	private static int dragDy;
	/**
	 * Last action report: actor index, mode, and the x, y of the action point. updateFrame clears
	 * the index every frame.
	 */
	public static int[] hitTargets = {-1, -1, -1, -1};
	/**
	 * Eight unit steps, starting upward and turning clockwise with y growing downward, indexed by
	 * an actor's facing.
	 */
	public static final byte[][] dirOffsets = {{0,-1},{1,-1},{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1}};
	private static int prevHeroState;
	public static boolean showHud;
	public static int flashTimer = 0;
	public static int messageTimer = 0;
	/**
	 * Eight offsets tracing a small loop of radius 2, used to jitter the cursor sprites in
	 * drawGhostPreview.
	 */
	public static final short[] shakeDx = {-2,-1,0,1,2,1,0,-1};
	public static final short[] shakeDy = {0,-1,-2,-1,0,1,2,1};
	private static int shakeIndex = 0;
	public static boolean[] hintFlags = new boolean[7];
	public static boolean[] assistFlags = new boolean[3];
	public static Image[] menuImages = new Image[4];
	/**
	 * Raw bytes of images with index 4 and up, kept undecoded for pixel drawing; index 20 holds
	 * the tile graphics.
	 */
	public static byte[][] imageData = new byte[21][];
	/**
	 * Proportional font widths, one byte per character from code 33 upward. charOffsets holds
	 * their running sums, which are the x positions of the glyphs in the font strip.
	 */
	private static byte[] charWidths = null;
	private static short[] charOffsets = null;
	public static int actorCount;
	/**
	 * Index of the actor the player controls; selectActor cycles it through slots 0 to playerCount
	 * - 1.
	 */
	public static byte activeIndex = -1;
	public static int playerCount = 0;
	/**
	 * Scratch arrays for the depth sort: actor y positions and their slot indices, sized at level
	 * load to the number of layer-1 actors. sortRange carries the split point back from partition.
	 */
	private static int[] sortKeys = null;
	private static short[] sortIndices = null;
	private static int sortSize = 0;
	private static int visibleCount = 0;
	private static int[] sortRange = new int[2];
	/**
	 * Frames left before drawSortedActors rebuilds its order; setting it to 0 forces a rebuild.
	 */
	private static byte refreshTimer = 0;
	public static Actor bossActor;
	public static Actor menuCursor;
	public static Actor[] extraSprites = new Actor[10];
	/**
	 * Per-member x, y offsets of the current group formation, two bytes per member.
	 * formationX/formationY give four three-member layouts, cycled by formationIndex.
	 */
	private static byte[] formationOffsets = new byte[6];
	private static byte[][] formationX = {{0,-8,-8},{0,8,8},{0,-8,8},{0,0,0}};
	private static byte[][] formationY = {{0,-8,8},{0,-8,8},{0,0,0},{0,-8,8}};
	private static byte formationCycle = 4;
	private static byte formationIndex = 0;
	/**
	 * Cursor sprite moved by the direction keys; move and action orders aim at its position, and
	 * its animId is the current command mode.
	 */
	public static Actor hero;
	public static Actor ghostSprite;
	private static int targetActorIndex = -1;
	/**
	 * Level index from 0 to 5. Levels 2 and 5 are played in boss mode, and -1 marks a finished
	 * campaign.
	 */
	public static byte currentLevel = 0;
	/**
	 * Splash timer start. pauseDuration first stores the hide time and, after showNotify, the
	 * length of the pause, which the splash timer subtracts.
	 */
	private static long levelStartTime = 0L;
	private static long pauseDuration = 0L;
	/**
	 * Countdown for the level-end sequence. updateLevelEnd acts when it reaches 0, and while it is
	 * positive updateFrame discards input.
	 */
	public static short stateTimer = -1;
	private static byte hintTimer = -1;
	/**
	 * Milliseconds played in the current level, added from levelStartMillis at pauses and at the
	 * end.
	 */
	private static long playTime;
	private static long levelStartMillis;
	public static short lastLevelScore;
	public static short killCount;
	public static short lastKillCount;
	public static short levelScore;
	private static short savedLevelScore;
	private static short totalScore;
	private static byte deathCount = 0;
	public static short[] menuXs;
	public static short[] menuYs;
	public static int specialCount = 0;
	/**
	 * Slots of up to three type-13 actors, filled by loadLevel.
	 */
	public static int[] specialIndices;
	public static boolean bossMode;
	/**
	 * Map and waypoint graph used by each level: loadMapHeader reads entry 1 + variant and
	 * loadNodeGraph reads entry 3 + variant of the level table.
	 */
	public static byte[] levelVariant = {0,1,0,0,1,0};
	public static int maxTileX;
	public static int maxTileY;
	public static int lastCamX;
	public static int lastCamY;
	/**
	 * Sub-tile scroll of the frame buffer (0 to 7) and the map cell at its top-left corner;
	 * drawScene blits the buffer at (-offsetX, -offsetY).
	 */
	public static int offsetX;
	public static int offsetY;
	public static int tileOffsetX;
	public static int tileOffsetY;
	/**
	 * True once the frame buffer holds the tiles for lastCamX/lastCamY, so drawScene may scroll it
	 * instead of redrawing it.
	 */
	public static boolean cameraSynced = false;
	/**
	 * Off-screen 136 x 112 image, one tile larger than the 128 x 104 view on each axis, so
	 * sub-tile scrolling never exposes an undrawn edge.
	 */
	public static Image frameBuffer = null;
	public static Graphics bufferGraphics = null;
	public static DirectGraphics bufferDirect;
	/**
	 * Key code currently held, or -999 when none; keyPressed uses it to release the old key first.
	 */
	private static int lastKey = -999;
	public static Graphics screenGraphics;
	public static DirectGraphics screenDirect;
	public static boolean pauseRequested = false;
	/**
	 * Frame length multiplier: run waits speed * 1000 / 20 ms per frame, which is 50 ms at speed
	 * 1.
	 */
	private static int speed = 1;
	private static int moveStep = 0;
	/**
	 * Shared cursor of readUnsignedByte, readUnsignedShort, readInt and the save-record writers.
	 * Each parser resets it before it starts.
	 */
	public static int readCursor = 0;
	/**
	 * Menu tables loaded at startup. For each screen, byte 0 is the title text, then come the
	 * items, then the left and right soft-key labels, and bit 7 of an item marks it disabled.
	 * menuActions holds the action code for each of these bytes.
	 */
	private static byte[][] menuCodes;
	private static byte[][] menuActions;
	private static byte[] currentMenu;
	private static byte selectableCount;
	/**
	 * One-based index of the highlighted item in currentMenu.
	 */
	private static byte selectedIndex;
	private static byte screenId;
	private static byte prevScreen;
	private static int blinkPhase = 0;
	private static byte itemCount;
	private static byte scrollTop;
	/**
	 * Wrapped text lines for the current screen: itemCount lines are in use and scrollTop is the
	 * first one shown.
	 */
	private static byte[][] textLines = new byte[123][];
	private static byte[][] textData;
	/**
	 * Lines wrapped from texts 43 to 69 at startup, copied back into textLines by menu action 25.
	 */
	private static byte[][] textBackup;
	private static byte[] nameBuffer = new byte[4];
	private static int nameCursor = 0;
	private static byte[] playerName;
	private static int listScroll = 0;
	/**
	 * High-score table, best first, with saveBuffer[10] entries in use.
	 */
	private static byte[][] saveNames = new byte[10][];
	private static long[] saveTimes = new long[10];
	private static byte[] saveLevels = new byte[10];
	private static boolean autoFollow = true;
	private static boolean aiAssist = false;
	public static int cachedSpriteW = -1;
	public static int cachedSpriteH = -1;
	public static byte endPhase = 0;
	/**
	 * Raw table that readAngleEntry reads as four bytes per whole degree from 0 to 90.
	 */
	private static byte[] angleTable;
	/**
	 * Index of the sound last started. savedSound keeps it across a hide so showNotify can restart
	 * it.
	 */
	public static int currentSound = -1;
	public static int savedSound = -1;

	/**
	 * Drops the map cells, the waypoint graph and the tile kinds together, so the next level must
	 * run loadMapHeader, loadNodeGraph and loadTileKinds again.
	 */
	private static void resetMapData()
	{
		mapData = null;
		clearNodeGraph();
		clearTileKinds();
	}

	private static void loadLevel() //地图信息初始化
	{
		flags[10] = false;
		// Actor records live at entry 5 + currentLevel of the level table. The first byte is the
		// actor count, and each Actor constructor receives the buffer and its slot index.
		byte[] dataBuffer = readResource("/l", 5 + currentLevel, levelTable);
		readCursor = 0;
		short actorTotal = readUnsignedByte(dataBuffer);
		// In boss mode, 14 empty slots follow the map's actors and actorCount covers them, so
		// every loop over actors must skip nulls.
		actorCount = bossMode ? actorTotal + 14 : actorTotal;
		if(bossMode)
		{
			actors = new Actor[actorTotal + 14];
			specialCount = 0;
			specialIndices = new int[]{ -1, -1, -1};
		}
		else
		{
			actors = new Actor[actorTotal];
		}
		playerCount = 0;
		activeIndex = -1;
		for(int i = 0;i < actorTotal;i++)
		{
			actors[i] = new Actor(dataBuffer, (short)i);
			if(actors[i].type == 0)
			{
				// Every type-0 actor counts as a player, except a subtype-3 actor that is not the
				// first. activeIndex ends at the last counted slot, which boss mode uses to place
				// bossActor.
				if(playerCount <= 0 || actors[i].subtype != 3)
				{
					activeIndex++;
					playerCount++;
				}
				Actor actor = actors[i];
				actors[i].maxHealth = 400;
				actor.health = 400;
				if(actors[i].subtype == 0)
				{
					Actor actor1 = actors[i];
					actors[i].maxHealth = 800;
					actor1.health = 800;
				}
				else if(actors[i].subtype == 3)
				{
					Actor actor1 = actors[i];
					actors[i].maxHealth = 350;
					actor1.health = 350;
				}
			}
			else if(actors[i].type == 2)
			{
				actors[i].health = 1;
				if(actors[i].subtype != 3)
				{
					Actor actor = actors[i];
					actors[i].maxHealth = 32;
					actor.health = 32;
					// playerCount here counts only the players read so far, so an enemy gets 32
					// health only if exactly one player precedes it in the data, and 128
					// otherwise.
					if(playerCount != 1)
					{
						Actor actor1 = actors[i];
						actors[i].maxHealth = 128;
						actor1.health = 128;
					}
				}
			}
			else if(actors[i].type == 13)
			{
				Actor actor = actors[i];
				actors[i].maxHealth = 64;
				actor.health = 64;
				specialIndices[specialCount++] = i;
			}
			else if(actors[i].type == 7)
			{
				// A type-7 actor gets a companion projectile at its position, linked back through
				// targetId. moveTarget 0 marks the actor so updateFrame drops the projectile when
				// the actor is removed.
				projectile = new Actor(10, 127, 2, 8, (byte)10, actors[i].posX, actors[i].posY);
				projectile.targetId = i;
				actors[i].moveTarget = 0;
			}
			else if(actors[i].type == 5 && (actors[i].subtype == 4 || actors[i].subtype == 5))
			{
				Actor actor = actors[i];
				actors[i].maxHealth = 256;
				actor.health = 256;
			}
		}
		if(bossMode)
		{
			Actor actor = actors[activeIndex];
			bossActor = new Actor(12, 0, 10, 1, (byte)15, actor.posX, actor.posY);
			bossActor.firstTurn = true;
			bossActor.waiting = false;
		}
		// Control always starts with slot 0, and focusHero places the cursor beside it.
		activeIndex = 0;
		focusHero();
	}

	private static void clearTileKinds()
	{
		tileKinds = null;
	}

	private static void clearNodeGraph()
	{
		nodeBounds = null;
		nodeNext = null;
		nodeCount = null;
		nodeNextHop = null;
		nodeX = null;
		nodeY = null;
		nodeAdj = null;
	}

	private static void loadNodeGraph()
	{
		readCursor = 0;
		// Data is read in this order: gridSize; gridSize² pairs for nodeNext; gridSize² bytes for
		// nodeNextHop; then, per area, its waypoint count, four bounds, the waypoint coordinates
		// and count² bytes of nodeAdj.
		byte[] buffer = readResource("/l", 3 + levelVariant[currentLevel], levelTable);
		gridSize = (byte)readUnsignedByte(buffer);
		int cells = gridSize * gridSize;
		nodeNext = new byte[cells << 1];
		for(int i = 0;i < cells;i++)
		{
			// Bytes are read unsigned and cast back to byte, so 255 in the data becomes the -1
			// that findRoute and routeCrosses treat as "no next".
			nodeNext[i << 1] = (byte)readUnsignedByte(buffer);
			nodeNext[(i << 1) + 1] = (byte)readUnsignedByte(buffer);
		}
		nodeNextHop = new byte[cells];
		for(int i = 0;i < cells;i++)
		{
			nodeNextHop[i] = (byte)readUnsignedByte(buffer);
		}
		nodeCount = new byte[gridSize];
		nodeBounds = new short[gridSize << 2];
		nodeX = new short[gridSize][];
		nodeY = new short[gridSize][];
		nodeAdj = new byte[gridSize][];
		for(int i = 0;i < gridSize;i++)
		{
			nodeCount[i] = (byte)readUnsignedByte(buffer);
			for(int c = 0;c < 4;c++)
			{
				nodeBounds[(i << 2) + c] = readUnsignedShort(buffer);
			}
			nodeX[i] = new short[nodeCount[i]];
			nodeY[i] = new short[nodeCount[i]];
			for(int c = 0;c < nodeCount[i];c++)
			{
				nodeX[i][c] = readUnsignedShort(buffer);
				nodeY[i][c] = readUnsignedShort(buffer);
			}
			int size = nodeCount[i] * nodeCount[i];
			nodeAdj[i] = new byte[size];
			for(int c = 0;c < size;c++)
			{
				nodeAdj[i][c] = (byte)readUnsignedByte(buffer);
			}
		}
	}

	/**
	 * Chooses the waypoint where a route enters the graph. Among waypoints of every area whose box
	 * contains the start, it picks the lowest start-to-waypoint plus waypoint-to-goal Manhattan
	 * distance not yet rejected; e.g. for start (10,10) and goal (50,10), waypoint (30,30) scores
	 * 40 + 40 = 80 and waypoint (30,12) scores 22 + 22 = 44 and wins. If the straight line to it
	 * is blocked, the waypoint is recorded in visitedNodes and the search repeats, at most 25
	 * times. The result is {area, waypoint} or {-1, -1}.
	 */
	private static short[] findPath(short startX, short startY, short goalX, short goalY, short size)
	{
		short bestNode = -1;
		short bestPort = -1;
		for(short attempt = 0;attempt < 25;attempt++)
		{
			int bestScore = Integer.MAX_VALUE;
			for(short node = 0;node < gridSize;node++)
			{
				if(startX < nodeBounds[(node << 2) + 0] || startX > nodeBounds[(node << 2) + 1] || startY < nodeBounds[(node << 2) + 2] || startY > nodeBounds[(node << 2) + 3])
				{
					continue;
				}
				for(short port = 0;port < nodeCount[node];port++)
				{
					int s = nodeDistance(startX, startY, node, port);
					s += nodeDistance(goalX, goalY, node, port);
					if(bestScore > s)
					{
						int skip = 0;
						for(int i = 0;i < attempt;i++)
						{
							if(visitedNodes[i << 1] == node && visitedNodes[(i << 1) + 1] == port)
							{
								skip = 1;
								break;
							}
						}
						if(skip != 0)
						{
							continue;
						}
						bestNode = node;
						bestPort = port;
						bestScore = s;
					}
				}
			}
			if(bestNode == -1)
			{
				return new short[] {-1, -1};
			}
			// isPathClear returns false for an open line, so this branch accepts the waypoint.
			if(!isPathClear(startX, startY, nodeX[bestNode][bestPort], nodeY[bestNode][bestPort], size))
			{
				return new short[] {bestNode, bestPort};
			}
			visitedNodes[attempt << 1] = bestNode;
			visitedNodes[(attempt << 1) + 1] = bestPort;
		}
		return new short[] {-1, -1};
	}

	/**
	 * Manhattan distance from a point to waypoint e of area n.
	 */
	private static int nodeDistance(short x1, short y1, short n, short e)
	{
		return Math.abs(nodeX[n][e] - x1) + Math.abs(nodeY[n][e] - y1);
	}

	// returns false when the straight segment is free of walls and actors, true otherwise
	private static boolean isPathClear(short x1, short y1, short x2, short y2, short size)
	{
		// Filter 0 stops the trace at the first blocking pixel, so the end point comes back only
		// when no wall lies between. The actor test then uses filter 1 and skips the actor whose
		// index is passed as size.
		int[] hit = traceLine(x1, y1, x2, y2, (byte)0, false);
		if(hit[0] == x2 && hit[1] == y2)
		{
			int actor = findTargetActor(x1, y1, x2, y2, (byte)1, size);
			if(hit[0] == x2 && hit[1] == y2 && actor == -1)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the waypoint list in pathNodes/pathLength from start to goal. Returns true with an
	 * empty list when the straight line is open, false when no entry waypoint, exit waypoint or
	 * area chain exists, and true otherwise. The actor standing at the start point is excluded
	 * from all blocking tests.
	 */
	private static boolean findRoute(short startX, short startY, short goalX, short goalY)
	{
		short size = (short)findActorAt(startX, startY, -1, (byte)0);
		pathLength = 0;
		if(!isPathClear(startX, startY, goalX, goalY, size))
		{
			return true;
		}
		short[] startNodes = findPath(startX, startY, goalX, goalY, size);
		// The same search run from the goal's side yields the waypoint where the route leaves the
		// graph near the goal.
		short[] goalNodes = findPath(goalX, goalY, startX, startY, size);
		short node = startNodes[0];
		short goalNode = goalNodes[0];
		if(node == -1 || goalNode == -1)
		{
			return false;
		}
		short port = startNodes[1];
		short goalPort = goalNodes[1];
		while(node != goalNode)
		{
			// Follows the precomputed next-hop table area by area. nextX is the waypoint in this
			// area that leads on, and nextY is the waypoint where the walk resumes in the next
			// area.
			short next = nodeNextHop[node * gridSize + goalNode];
			if(next == -1)
			{
				return false;
			}
			short nextX = nodeNext[((gridSize * node + next) << 1)];
			short nextY = nodeNext[((gridSize * node + next) << 1) + 1];
			if(routeCrosses(node, port, nextX, startX, startY, goalX, goalY, size))
			{
				return true;
			}
			node = next;
			port = nextY;
		}
		// In the goal's area the walk heads for the exit waypoint found from the goal's side.
		routeCrosses(node, port, goalPort, startX, startY, goalX, goalY, size);
		return true;
	}

	/**
	 * Walks waypoints inside one area from port toward waypoint nextNode through nodeAdj,
	 * appending each to pathNodes. A waypoint that can see the start restarts the list with
	 * itself, dropping the detour before it. One that can see the goal ends the route and returns
	 * true, and false means the walk ended without seeing the goal, so findRoute moves on to the
	 * next area.
	 */
	private static boolean routeCrosses(short node, short port, short nextNode, short x1, short y1, short x2, short y2, short size)
	{
		for(short p = port;p != -1;p = nodeAdj[node][p * nodeCount[node] + nextNode])
		{
			boolean added = false;
			if(!isPathClear(x1, y1, nodeX[node][p], nodeY[node][p], size))
			{
				pathLength = 0;
				addPathNode(node, p);
				added = true;
			}
			if(!isPathClear(nodeX[node][p], nodeY[node][p], x2, y2, size))
			{
				if(!added)
				{
					addPathNode(node, p);
				}
				return true;
			}
			if(!added)
			{
				addPathNode(node, p);
			}
		}
		return false;
	}

	/**
	 * Appends one (area, waypoint) pair; pathNodes has room for 50 pairs.
	 */
	private static void addPathNode(short node, short port)
	{
		pathNodes[pathLength << 1] = node;
		pathNodes[(pathLength << 1) + 1] = port;
		pathLength++;
	}

	/**
	 * Gives an actor a route to (goalX, goalY). Its pathX/pathY are filled with the waypoint
	 * coordinates from findRoute followed by the goal itself, so pathLength is waypoints + 1 and a
	 * direct route has length 1. Returns false, leaving the actor's path length unchanged, when no
	 * route exists.
	 */
	public static boolean planPath(Actor thisActor, short startX, short startY, short goalX, short goalY)
	{
		if(thisActor.pathX == null || thisActor.pathX.length < 50)
		{
			thisActor.pathX = new short[50];
			thisActor.pathY = new short[50];
		}
		if(!findRoute(startX, startY, goalX, goalY))
		{
			return false;
		}
		thisActor.pathLength = (short)(pathLength + 1);
		for(int i = 0;i < pathLength;i++)
		{
			thisActor.pathX[i] = nodeX[pathNodes[(i << 1)]][pathNodes[(i << 1) + 1]];
			thisActor.pathY[i] = nodeY[pathNodes[(i << 1)]][pathNodes[(i << 1) + 1]];
		}
		thisActor.pathX[pathLength] = goalX;
		thisActor.pathY[pathLength] = goalY;
		return true;
	}

	private static void loadTileKinds()//地图编号加载
	{
		tileKinds = readResource("/l", 0, levelTable);
	}

	/**
	 * Reads the map at entry 1 + levelVariant[currentLevel]: one skipped byte, the width and
	 * height in tiles, two skipped bytes, then width * height cell bytes. It also derives the
	 * camera limits, e.g. a 32 x 20 map gives maxCamX = 256 - 128 = 128 and maxCamY = 160 - 104 =
	 * 56, and it loads the tile graphics (image 20).
	 */
	private static boolean loadMapHeader()//地图布局信息
	{
		readPos = 0;
		byte[] data = readResource("/l", 1 + levelVariant[currentLevel], levelTable);
		readPos++;
		mapWidth = (byte)(data[readPos++] & 255);
		mapHeight = (byte)(data[readPos++] & 255);
		maxTileX = mapWidth * 8 - 1;
		maxTileY = mapHeight * 8 - 1;
		readPos += 2;
		mapData = new byte[mapWidth * mapHeight];
		for(int i = 0;i < mapWidth * mapHeight;i++)
		{
			mapData[i] = (byte)(data[readPos++] & 255);
		}
		maxCamX = mapWidth * 8 - 128;
		maxCamY = mapHeight * 8 - 104;
		loadImage(20);
		int scale = bossMode ? 4 : 1;
		viewRows = mapHeight * scale;
		maxCamYScaled = maxCamY * scale + 104 * (scale - 1);
		return true;
	}

	private static void disposeActors()
	{
		if(actors != null)
		{
			for(int i = 0;i < actorCount;i++)
			{
				if(actors[i] != null)
				{
					actors[i].clearSprite(true);
					actors[i] = null;
				}
			}
		}
		actors = null;
		projectile = null;
	}

	/**
	 * Returns the tileKinds entry of the cell that holds pixel (x, y). Rows wrap modulo mapHeight,
	 * so the repeated boss-mode map resolves to real cells.
	 */
	private static byte tileAt(int x, int y)//判断某个坐标有无地形方块
	{
		int col = x / 8;
		int row = (y / 8) % mapHeight;
		int idx = mapWidth * row + col;
		int kind;
		if((kind = mapData[idx] & 255) == 255)
		{
			return 0;
		}
		return tileKinds[kind & 63];
	}

	/**
	 * Tile type from bits 5 to 7 of a tileKinds entry, 0 to 7; traceLine compares it with a
	 * nonzero filter.
	 */
	private static byte extractTileType(byte value)
	{
		return (byte)(value >> 5 & 7);
	}

	/**
	 * Clamps the point into the map and returns 1 when the tile kind has any of its low five bits
	 * set, 0 otherwise. traceLine treats 1 as an obstacle and walks on through 0.
	 */
	public static int isSolid(int x, int y)
	{
		if(x < 0)
		{
			x = 0;
		}
		if(y < 0)
		{
			y = 0;
		}
		if(x > maxTileX)
		{
			x = maxTileX;
		}
		if(y > maxTileY)
		{
			y = maxTileY;
		}
		byte tile;
		if((byte)((tile = tileAt(x, y)) & 31) == 0)//判定点的坐标是否有地形方块
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Returns the first actor, other than index skip, whose current frame rectangle contains (x,
	 * y), or -1. Filter 0 accepts every actor; filter 1 accepts only on-screen actors that are not
	 * of type 0, 2, 14 or 16 and not type 5 subtype 2; filter 2 accepts only type 3.
	 */
	private static int findActorAt(int x, int y, int skip, byte typeFilter)
	{
		for(int i = 0;i < actorCount;i++)
		{
			if(i != skip && actors[i] != null && (typeFilter == 0 || typeFilter == 1 && actors[i].type != 2 && actors[i].type != 0
					&& actors[i].type != 14 && actors[i].type != 16 && (actors[i].type != 5 || actors[i].subtype != 2)
					|| typeFilter == 2 && actors[i].type == 3) && (typeFilter != 1 || actors[i].onScreen))
			{
				Actor a = actors[i];
				byte frame = Actor.frames[a.levelIndex][a.animId][a.frameIndex];
				// The rectangle starts at the position minus the frame's anchor (read unsigned)
				// and spans the frame's width and height, edges included.
				int left = a.posX - (Actor.anchorX[a.levelIndex][frame] & 255);
				int top = a.posY - (Actor.anchorY[a.levelIndex][frame] & 255);
				byte width = Actor.getExtent(a.levelIndex, frame, true);
				byte height = Actor.getExtent(a.levelIndex, frame, false);
				if(x >= left && x <= left + width && y >= top && y <= top + height)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Orientation of c relative to a→b, from the sign of the cross product: 1 or -1 for the two
	 * sides. For collinear points it returns 1 when c lies beyond b, 0 when c lies on the segment
	 * and -1 when c lies behind a; e.g. with a (0,0) and b (2,0), c (4,0) gives 1, c (1,0) gives 0
	 * and c (-1,0) gives -1.
	 */
	private static int orientation(int ax, int ay, int bx, int by, int cx, int cy)
	{
		int dx1 = bx - ax;
		int dy1 = by - ay;
		int dx2 = cx - ax;
		int dy2 = cy - ay;
		if(dx1 * dy2 > dy1 * dx2)
		{
			return 1;
		}
		if(dx1 * dy2 < dy1 * dx2)
		{
			return -1;
		}
		if(dx1 * dx2 >= 0 && dy1 * dy2 >= 0)
		{
			if(dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2)
			{
				return 1;
			}
			return 0;
		}
		return -1;
	}

	// intersection of the horizontal segment (x1..x2, y) with the segment (ax, ay)-(bx, by)
	private static int[] segmentIntersect(int x1, int x2, int y, int ax, int ay, int bx, int by)
	{
		// The segments cross or touch when neither one has both end points strictly on the same
		// side of the other; only then is the crossing x computed.
		if(orientation(x1, y, x2, y, ax, ay) * orientation(x1, y, x2, y, bx, by) <= 0 && orientation(ax, ay, bx, by, x1, y) * orientation(ax, ay, bx, by, x2, y) <= 0)
		{
			int dxa = x1 - x2;
			int cross1 = y * -1 * dxa;
			int dyc = by - ay;
			int dxc = ax - bx;
			int cross2 = bx * ay - ax * by;
			int denom;
			// A zero denominator means the other segment is horizontal, or the horizontal one has
			// zero length, so no single point is returned.
			if((denom = -dyc * dxa) == 0)
			{
				return new int[] {-1, -1};
			}
			// Solves the other segment's line at the given y: x = (bx*ay - ax*by + (ax - bx)*y) /
			// (ay - by). E.g. (0,0)-(4,4) at y = 2 gives -8 / -4 = 2; integer division truncates
			// toward zero.
			int px = (dxa * cross2 - dxc * cross1) / denom;
			return new int[] {px, y};
		}
		return new int[] {-1, -1};
	}

	// intersection of the vertical segment (x, y1..y2) with the segment (ax, ay)-(bx, by)
	private static int[] segmentIntersectV(int x, int y1, int y2, int ax, int ay, int bx, int by)
	{
		if(orientation(x, y1, x, y2, ax, ay) * orientation(x, y1, x, y2, bx, by) <= 0 && orientation(ax, ay, bx, by, x, y1) * orientation(ax, ay, bx, by, x, y2) <= 0)
		{
			int dyb = y2 - y1;
			int cross1 = x * -1 * dyb;
			int dyc = by - ay;
			int dxc = ax - bx;
			int cross2 = bx * ay - ax * by;
			int denom;
			if((denom = dyb * dxc) == 0)
			{
				return new int[] {-1, -1};
			}
			// Same idea for the vertical line: y = (-(by - ay)*x - (bx*ay - ax*by)) / (ax - bx);
			// (0,0)-(4,4) at x = 2 gives -8 / -4 = 2.
			int py = (dyc * cross1 - dyb * cross2) / denom;
			return new int[] {x, py};
		}
		return new int[] {-1, -1};
	}

	/**
	 * Tests the segment (x1,y1)-(x2,y2) against the box's top, right, bottom and left edges in
	 * that order, and returns the chosen crossing or {-1, -1}. Crossings are compared only by the
	 * signed x distance x1 - hitX. A later crossing replaces the current one when it is nearer on
	 * the same side, or whenever the current distance is 0.
	 */
	private static int[] nearestHit(int left, int top, int right, int bottom, int x1, int y1, int x2, int y2)
	{
		int bestDist = 0;
		int bestX = -1;
		int bestY = -1;
		int[] hit;
		if((hit = segmentIntersect(left, right, top, x1, y1, x2, y2))[0] != -1)
		{
			bestX = hit[0];
			bestY = hit[1];
			bestDist = x1 - hit[0];
		}
		int[] hit1;
		if((hit1 = segmentIntersectV(right, top, bottom, x1, y1, x2, y2))[0] != -1 && (bestDist < 0 && x1 - hit1[0] > bestDist || bestDist > 0 && x1 - hit1[0] < bestDist || bestDist == 0))
		{
			bestX = hit1[0];
			bestY = hit1[1];
			bestDist = x1 - hit1[0];
		}
		int[] hit2;
		if((hit2 = segmentIntersect(right, left, bottom, x1, y1, x2, y2))[0] != -1 && (bestDist < 0 && x1 - hit2[0] > bestDist || bestDist > 0 && x1 - hit2[0] < bestDist || bestDist == 0))
		{
			bestX = hit2[0];
			bestY = hit2[1];
			bestDist = x1 - hit2[0];
		}
		int[] hit3;
		if((hit3 = segmentIntersectV(left, bottom, top, x1, y1, x2, y2))[0] != -1 && (bestDist < 0 && x1 - hit3[0] > bestDist || bestDist > 0 && x1 - hit3[0] < bestDist || bestDist == 0))
		{
			bestX = hit3[0];
			bestY = hit3[1];
		}
		return new int[] {bestX, bestY};
	}

	/**
	 * Returns the actor whose frame box the segment from (x1,y1) to (x2,y2) crosses nearest to x1
	 * along x, or -1. A skip of -1 means "exclude whoever stands at the start point". Compared
	 * with findActorAt, filter 1 also excludes types 3, 7 and 15, and filter 2 considers only type
	 * 3.
	 */
	private static int findTargetActor(int x1, int y1, int x2, int y2, byte typeFilter, short skip)
	{
		if(skip == -1)
		{
			skip = (short)findActorAt(x1, y1, -1, (byte)0);
		}
		int bestDist = 0;
		int bestIndex = -1;
		for(int i = 0;i < actorCount;i++)
		{
			int[] hit;
			if(i != skip && actors[i] != null && (typeFilter == 0 || typeFilter == 1 && actors[i].type != 2 && actors[i].type != 0
					&& actors[i].type != 7 && actors[i].type != 14 && actors[i].type != 16 && actors[i].type != 15
					&& (actors[i].type != 5 || actors[i].subtype != 2) && actors[i].type != 3 || typeFilter == 2 && actors[i].type == 3)
					&& (typeFilter != 1 || actors[i].onScreen) && (hit = rayToActor(x1, y1, x2, y2, i))[0] != -1
					&& (bestDist < 0 && x1 - hit[0] > bestDist || bestDist > 0 && x1 - hit[0] < bestDist || bestDist == 0))
			{
				bestIndex = i;
				bestDist = x1 - hit[0];
			}
		}
		return bestIndex;
	}

	private static int[] rayToActor(int x1, int y1, int x2, int y2, int index)
	{
		Actor a = actors[index];
		byte frame = Actor.frames[a.levelIndex][a.animId][a.frameIndex];
		int left = a.posX - (Actor.anchorX[a.levelIndex][frame] & 255);
		int top = a.posY - (Actor.anchorY[a.levelIndex][frame] & 255);
		return nearestHit(left, top, left + Actor.getExtent(a.levelIndex, frame, true), top + Actor.getExtent(a.levelIndex, frame, false), x1, y1, x2, y2);
	}

	/**
	 * Walks pixel by pixel from (x1,y1) toward (x2,y2) with Bresenham's line algorithm and never
	 * tests the start pixel. Filter 0 stops at the first pixel where isSolid is 1, any other
	 * filter stops only at such a pixel whose tile type equals the filter, and -1 returns the
	 * start at once. The result is the stopping pixel or the end point.
	 */
	public static int[] traceLine(int x1, int y1, int x2, int y2, byte typeFilter, boolean markFlag)
	{
		if(typeFilter == -1)
		{
			return new int[] {x1, y1};
		}
		int dy = y2 - y1;
		int dx = x2 - x1;
		int stepXDir = 1;
		int stepYDir = 1;
		if(dx < 0)
		{
			dx = -dx;
			stepXDir = -1;
		}
		if(dy < 0)
		{
			dy = -dy;
			stepYDir = -1;
		}
		// Doubled deltas keep the error term integral. E.g. from (0,0) to (4,2): ax = 8, ay = 4,
		// err starts at 0, and the pixels visited are (1,1), (2,1), (3,2), (4,2).
		int ax = dx << 1;
		int ay = dy << 1;
		if(ax > ay)
		{
			int err = ay - (ax >> 1);
			while(x1 != x2)
			{
				if(err >= 0)
				{
					y1 += stepYDir;
					err -= ax;
				}
				x1 += stepXDir;
				err += ay;
				if(typeFilter == -1 || isSolid(x1, y1) == 0)
				{
					continue;
				}
				if(typeFilter == 0)
				{
					return new int[] {x1, y1};
				}
				byte tile;
				if((tile = extractTileType(tileAt(x1, y1))) == typeFilter)
				{
					return new int[] {x1, y1};
				}
			}
		}
		else
		{
			int err = ax - (ay >> 1);
			while(y1 != y2)
			{
				if(err >= 0)
				{
					x1 += stepXDir;
					err -= ay;
				}
				y1 += stepYDir;
				err += ax;
				if(typeFilter == -1 || isSolid(x1, y1) == 0)
				{
					continue;
				}
				if(typeFilter == 0)
				{
					return new int[] {x1, y1};
				}
				byte tile;
				if((tile = extractTileType(tileAt(x1, y1))) == typeFilter)
				{
					return new int[] {x1, y1};
				}
			}
		}
		// Reaching the end in the shaded cursor view with markFlag set records an open line in
		// flags[7], which tryCommand accepts in place of a fresh canReach.
		if(flags[11] && markFlag)
		{
			flags[7] = true;
		}
		return new int[] {x2, y2};
	}

	/**
	 * Draws one 8 x 8 map cell into the frame buffer. Cell value -1 (byte 255) is skipped, and
	 * bits 6 and 7 become the DirectGraphics flips FLIP_HORIZONTAL (8192) and FLIP_VERTICAL
	 * (16384). The low six bits pick the tile's 64 pixel bytes, which start at offset 52 + tile *
	 * 64 in image 20.
	 */
	private static void drawTile(int tile, int x, int y)
	{
		if(tile == -1)
		{
			return;
		}
		int extra = 0;
		if((tile & 64) != 0)
		{
			extra = 8192;
		}
		if((tile & 128) != 0)
		{
			extra |= 16384;
		}
		int index = tile & 63;
		bufferGraphics.setClip(x, y, 8, 8);
		int pos = 52 + (index << 6);
		for(int i = 0;i < 64;i++)
		{
			// Each pixel byte indexes a table of little-endian 16-bit colours at the start of
			// image 20 (entry n at offset 2n), giving the 4444 ARGB values that drawPixels
			// expects.
			Actor.pixelBuffer[i] = (short)(imageData[20][imageData[20][pos] << 1] & 0xFF | ((imageData[20][(imageData[20][pos] << 1) + 1] & 0xFF) << 8));
			pos++;
		}
		bufferDirect.drawPixels(Actor.pixelBuffer, true, 0, 8, x, y, 8, 8, extra, 4444);
	}

	/**
	 * Draws the map for the camera at targetX/targetY. A jump of 16 pixels or more on either axis,
	 * or an unsynced buffer, falls back to renderFull. Otherwise the buffer is shifted a tile at a
	 * time and only the newly exposed column or row is drawn.
	 */
	private static void drawScene(Graphics graphics, boolean redrawAll)
	{
		int dx = targetX - lastCamX;
		int dy = targetY - lastCamY;
		if(Math.abs(dx) >= 16 || Math.abs(dy) >= 16)
		{
			cameraSynced = false;
		}
		if(redrawAll && !cameraSynced || !redrawAll)
		{
			renderFull(graphics, redrawAll);
			return;
		}
		int shiftX = 0;
		int rowChanged = 0;
		int tileChanged = 0;
		// offsetX stays within 0..7. E.g. offsetX 6 with dx = 3 overflows to 9, so tileOffsetX
		// advances, offsetX becomes 1 and the buffer shifts 8 pixels left. At the map edge the
		// tile origin cannot advance, and offsetX is left unchanged.
		if(dx != 0)
		{
			if(dx < 0)
			{
				if(offsetX + dx < 0)
				{
					if(tileOffsetX > 0)
					{
						tileOffsetX--;
						offsetX += 8 + dx;
						tileChanged = 1;
						shiftX = 8;
					}
				}
				else
				{
					offsetX += dx;
				}
			}
			else if(offsetX + dx >= 8)
			{
				if(tileOffsetX < mapWidth - 1)
				{
					tileOffsetX++;
					offsetX += dx - 8;
					tileChanged = 1;
					shiftX = -8;
				}
			}
			else
			{
				offsetX += dx;
			}
		}
		if(dy != 0)
		{
			if(dy < 0)
			{
				if(offsetY + dy < 0)
				{
					if(tileOffsetY > 0)
					{
						tileOffsetY--;
						offsetY += 8 + dy;
						rowChanged = 1;
					}
				}
				else
				{
					offsetY += dy;
				}
			}
			else if(offsetY + dy >= 8)
			{
				if(tileOffsetY < viewRows - 1)
				{
					tileOffsetY++;
					offsetY += dy - 8;
					rowChanged = 1;
				}
			}
			else
			{
				offsetY += dy;
			}
		}
		// scroll the buffer contents before the uncovered tiles are drawn
		if(tileChanged != 0 || rowChanged != 0)
		{
			if(rowChanged != 0)
			{
				if(dy > 0)
				{
					// The buffer is copied onto itself in 8-pixel bands, starting from the side
					// the content moves toward, so each band is read before a later copy
					// overwrites it. When both a row and a column change, the x shift is applied
					// in this same pass.
					for(int i = 0;i < 104;i += 8)
					{
						bufferGraphics.setClip(0, i, 136, 8);
						bufferGraphics.drawImage(frameBuffer, shiftX, -8, 20);
					}
				}
				else
				{
					for(int i = 0;i < 104;i += 8)
					{
						bufferGraphics.setClip(0, 104 - i, 136, 8);
						bufferGraphics.drawImage(frameBuffer, shiftX, 8, 20);
					}
				}
			}
			else if(dx > 0)
			{
				for(int i = 0;i < 128;i += 8)
				{
					bufferGraphics.setClip(i, 0, 8, 112);
					bufferGraphics.drawImage(frameBuffer, -8, 0, 20);
				}
			}
			else
			{
				for(int i = 0;i < 128;i += 8)
				{
					bufferGraphics.setClip(128 - i, 0, 8, 112);
					bufferGraphics.drawImage(frameBuffer, 8, 0, 20);
				}
			}
		}
		if(tileChanged != 0)
		{
			if(dx < 0)
			{
				int row = 0;
				for(int py = tileOffsetY;row < 112 && py < viewRows;py++)
				{
					// A new left column comes from map column tileOffsetX. A new right column
					// comes from tileOffsetX + 16, the buffer's 17th column at x = 128.
					int idx = tileOffsetX + py % mapHeight * mapWidth;
					drawTile(mapData[idx], 0, row);
					row += 8;
				}
			}
			else if(tileOffsetX + 16 < mapWidth)
			{
				int row = 0;
				for(int py = tileOffsetY;row < 112 && py < viewRows;py++)
				{
					int idx = tileOffsetX + 16 + py % mapHeight * mapWidth;
					drawTile(mapData[idx], 128, row);
					row += 8;
				}
			}
		}
		if(rowChanged != 0)
		{
			if(dy < 0)
			{
				int col = 0;
				for(int px = tileOffsetX;col < 136 && px < mapWidth;px++)
				{
					// A new top row comes from tileOffsetY, and a new bottom row from tileOffsetY
					// + 13 at y = 104; rows wrap modulo mapHeight.
					int idx = px + tileOffsetY % mapHeight * mapWidth;
					drawTile(mapData[idx], col, 0);
					col += 8;
				}
			}
			else if(tileOffsetY + 13 < viewRows)
			{
				int col = 0;
				for(int px = tileOffsetX;col < 136 && px < mapWidth;px++)
				{
					int idx = px + (tileOffsetY + 13) % mapHeight * mapWidth;
					drawTile(mapData[idx], col, 104);
					col += 8;
				}
			}
		}
		graphics.setClip(0, 0, 128, 104);
		// Only the 128 x 104 play area is updated; the clip hides the buffer's extra tile of
		// margin.
		graphics.drawImage(frameBuffer, -offsetX, -offsetY, 20);
		lastCamX = targetX;
		lastCamY = targetY;
	}

	/**
	 * Redraws every visible cell (up to 17 x 14) starting from the cell under the camera. It then
	 * sets the sub-tile offsets to the camera position modulo 8 and marks the buffer synced. With
	 * drawTiles false it only sets the clip.
	 */
	private static void renderFull(Graphics graphics, boolean drawTiles)
	{
		graphics.setClip(0, 0, 128, 104);
		if(drawTiles)
		{
			tileOffsetX = targetX / 8;
			tileOffsetY = targetY / 8;
			int rows = 0;
			for(int py = tileOffsetY;py < viewRows && rows < 112;py++)
			{
				int rowBase = py % mapHeight * mapWidth;
				int cols = 0;
				for(int px = tileOffsetX;px < mapWidth && cols < 136;px++)
				{
					drawTile(mapData[px + rowBase], cols, rows);
					cols += 8;
				}
				rows += 8;
			}
			lastCamX = targetX;
			lastCamY = targetY;
			offsetX = targetX % 8;
			offsetY = targetY % ((bossMode ? 4 : 1) * 8) % 8;
			graphics.drawImage(frameBuffer, -offsetX, -offsetY, 20);
			cameraSynced = true;
		}
	}

	/**
	 * Starts run on a new thread; resumeGame, called from startApp, shows the canvas.
	 */
	public AppController() {
		new Thread(this).start();
	}

	private static void initSpriteTables()
	{
		menuXs = new short[3];
		menuXs[0] = 43;
		menuXs[1] = 47;
		menuXs[2] = 50;
		menuYs = new short[3];
		menuYs[0] = 30;
		menuYs[1] = 33;
		menuYs[2] = 43;
	}

	/**
	 * Reads image index from the "/b" file, so bitmapTable must already be loaded. Indices below 4
	 * are decoded into menuImages and their bytes dropped; 4 and above stay raw in imageData, with
	 * bytes 0 and 1 overwritten by 15. Images already loaded below 4 or above 4 are not read
	 * again.
	 */
	public static void loadImage(int index)
	{
		if(index < 4 && menuImages[index] != null || index > 4 && imageData[index] != null)
		{
			return;
		}
		imageData[index] = readResource("/b", index, bitmapTable);
		if(index >= 4)
		{
			byte[] data = imageData[index];
			imageData[index][1] = 15;
			data[0] = 15;
			return;
		}
		menuImages[index] = Image.createImage(imageData[index], 0, imageData[index].length);
		imageData[index] = null;
	}

	public static void resetInput()
	{
		prevKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Draws the non-paused actors of one layer in slot order, without depth sorting.
	 */
	private static void drawActorsOfKind(Graphics graphics, byte kind)
	{
		for(int i = 0;i < actorCount;i++)
		{
			if(actors[i] != null && actors[i].layer == kind && !actors[i].paused)
			{
				actors[i].paint(graphics);
			}
		}
	}

	/**
	 * Hoare-style partition of sortKeys, with sortIndices moved alongside, around the middle key;
	 * lo + hi >> 1 parses as (lo + hi) >> 1. The left part ends at sortRange[1] and the right part
	 * starts at sortRange[0]; e.g. keys [5, 1, 3] with pivot 1 become [1, 5, 3] with i = 1 and j =
	 * 0.
	 */
	private static void partition(int lo, int hi)//快速排序
	{
		int pivot = sortKeys[lo + hi >> 1];
		int i = lo;
		int j = hi;
		while(true)
		{
			if(sortKeys[i] < pivot)
			{
				i++;
				continue;
			}
			while(sortKeys[j] > pivot)
			{
				j--;
			}
			if(i <= j)
			{
				int tmpKey = sortKeys[i];
				sortKeys[i] = sortKeys[j];
				sortKeys[j] = tmpKey;
				short tmpIndex = sortIndices[i];
				sortIndices[i] = sortIndices[j];
				sortIndices[j] = tmpIndex;
				i++;
				j--;
			}
			if(i > j)
			{
				sortRange[0] = i;
				sortRange[1] = j;
				return;
			}
		}
	}

	/**
	 * Sorts sortKeys[lo..hi] in place by recursing on both sides of the split; empty and
	 * one-element ranges stop.
	 */
	private static void quickSortRange(int lo, int hi)//快速排序
	{
		if(lo < hi)
		{
			partition(lo, hi);
			int mid = sortRange[0];
			quickSortRange(lo, sortRange[1]);
			quickSortRange(mid, hi);
		}
	}

	/**
	 * Draws on-screen layer-1 actors from smallest to largest posY, so lower actors overlap higher
	 * ones. The order is rebuilt only every fourth frame and reused in between, which is why
	 * updateFrame zeroes refreshTimer whenever it removes an actor.
	 */
	private static void drawSortedActors(Graphics graphics)
	{
		int count = 0;
		if(refreshTimer == 0)//定期排序让角色保持精灵遮罩
		{
			visibleCount = 0;
			for(short i = 0;i < actorCount;i++)
			{
				if(actors[i] != null && !actors[i].paused && actors[i].layer == 1 && actors[i].onScreen)
				{
					sortKeys[count] = actors[i].posY;
					sortIndices[count++] = i;
					visibleCount++;
				}
			}
			quickSortRange(0, visibleCount - 1);
			refreshTimer = 3;
		}
		else
		{
			refreshTimer--;
		}
		for(int i = 0;i < visibleCount;i++)
		{
			actors[sortIndices[i]].paint(graphics);
		}
	}

	/**
	 * Key bit 64, or a pause that hideNotify deferred, opens pause menu 12. prevScreen 21 makes
	 * that menu's back action resume play through action 28.
	 */
	private static boolean checkPauseKey()
	{
		if((pressedKeys & 64) != 0 || pauseRequested)
		{
			pauseRequested = false;
			pauseLevel();
			changeScreen((byte)12, 0);
			prevScreen = 21;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Key bit 256 ('1') opens the help screen with the page set for the current mode: 0 in normal
	 * play, 1 in the shaded cursor view, 2 in boss mode.
	 */
	private static boolean checkStartKey()
	{
		if((pressedKeys & 256) != 0)
		{
			playTime += System.currentTimeMillis() - levelStartMillis;
			resetInput();
			changeScreen((byte)8, 0);
			flags[0] = true;
			flags[6] = true;
			prevScreen = 21;
			if(!bossMode && !flags[11])
			{
				loadHelpText(0, true);
			}
			else if(flags[11])
			{
				loadHelpText(1, true);
			}
			else if(bossMode)
			{
				loadHelpText(2, true);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Runs one gameplay frame: key handling, the level-end countdown, actor updates and removals,
	 * timers, player input, the camera and drawing, in that order. A player actor's death, or a
	 * switch to another screen, returns early, so the rest of the frame does not run or draw.
	 */
	private static void updateFrame(Graphics graphics)
	{
		Actor hudActor = actors[activeIndex];
		// Key bit 131072 ('*') toggles the shaded cursor view for a subtype-1 actor. Leaving the
		// view puts the cursor 16 pixels in front of the actor and glides the camera back to it.
		if((pressedKeys & 131072) != 0 && !bossMode && hudActor.subtype == 1 && hudActor.state != 12)
		{
			if(hudActor.pendingHit)
			{
				hudActor.pendingHit = false;
			}
			flags[12] = !flags[12];
			if(flags[12])
			{
				shakeIndex = 0;
				hudActor.tryPathTo(hudActor.posX, hudActor.posY);
			}
			else
			{
				flags[11] = false;
				hero.setPos(hudActor.posX + (dirOffsets[hudActor.facing][0] << 4), hudActor.posY + (dirOffsets[hudActor.facing][1] << 4));
				setScrollTarget(hero.posX, hero.posY);
				flags[8] = true;
				hero.setAnim(0, 0);
			}
			resetInput();
		}
		// While the level-end countdown runs, input is discarded every frame.
		if(stateTimer > 0)
		{
			resetInput();
		}
		if(checkPauseKey())
		{
			return;
		}
		if(checkStartKey())
		{
			return;
		}
		updateLevelEnd();
		if(screenState >= 4)
		{
			return;
		}
		for(int i = 0;i < actorCount;i++)
		{
			if(actors[i] == null)
			{
				continue;
			}
			if(!actors[i].paused)
			{
				actors[i].update();
			}
			else
			{
				actors[i].maybeRespawn();
			}
			// An actor counts as removed when it is dead (except the boss-mode subtype-3 player
			// once flags[10] is set) or when its animId is 64.
			if(actors[i].dead && (!bossMode || !flags[10] || actors[i].type != 0 || actors[i].subtype != 3) || actors[i].animId == 64)
			{
				if(bossMode && actors[i].type == 0 && actors[i].subtype == 3)
				{
					flags[10] = true;
				}
				if(actors[i].type == 2 || actors[i].type == 13)
				{
					killCount++;
					// Removing a type-13 actor scores 20 and a type-2 actor scores 10.
					levelScore += actors[i].type != 2 ? 20 : 10;
				}
				if(!bossMode && actors[i].moveTarget >= 0)
				{
					projectile = null;
				}
				if(actors[i].type == 0)
				{
					if(stateTimer == 0)
					{
						stateTimer = 3;
						deathCount++;
					}
					endPhase = 4;
					return;
				}
				if(bossMode && actors[i].type == 13)
				{
					actors[i].resetForRespawn();
				}
				else if(actors[i].type == 2 && actors[i].subtype == 4 && actors[i].charges > 0)
				{
					// A subtype-4 enemy with charges left is revived in a paused state instead of
					// being removed; lastTick stamps when that began.
					actors[i].dead = false;
					actors[i].paused = true;
					actors[i].lastTick = System.currentTimeMillis();
				}
				else if((actors[i].type != 0 || actors[i].subtype != 3 || !bossMode) && (actors[i].type != 0 || actors[i].animId != 64 || actors[i].dead))
				{
					actors[i].clearSprite(false);
					actors[i] = null;
					// Removing an actor forces drawSortedActors to rebuild its order on the next
					// draw, so the freed slot is never drawn.
					refreshTimer = 0;
				}
			}
		}
		// Nine per-slot counters in Actor.spriteData count down to 0, one step per frame.
		for(int i = 0;i < 9;i++)
		{
			if(Actor.spriteData[i] > 0)
			{
				Actor.spriteData[i]--;
			}
		}
		if(!bossMode)
		{
			if(projectile != null)
			{
				projectile.update();
			}
			// Clears the reported acting actor every frame; any index in range resets it.
			for(int i = 0;i < actorCount;i++)
			{
				if(hitTargets[0] == i)
				{
					hitTargets[0] = -1;
				}
			}
			for(int i = 1;i < 7;i++)
			{
				hintFlags[i] = false;
			}
			if(Actor.phase > 0)
			{
				Actor.phase--;
			}
		}
		if(!bossMode)
		{
			handlePlayerInput();
		}
		updateExtraSprites();
		updateCamera();
		// The renderer follows the camera computed this frame.
		targetX = cameraX;
		targetY = cameraY;
		drawFrame(graphics);
	}

	/**
	 * Runs the animation of each visible effect sprite, and rewinds and hides (claimedBy -1) one
	 * that has finished. A subtype-7 sprite starts 64 pixels up and left of its spot and then
	 * moves 16 pixels down and right each frame.
	 */
	private static void updateExtraSprites()
	{
		for(int i = 0;i < 10;i++)
		{
			if(extraSprites[i] != null)
			{
				if(extraSprites[i].animDone())
				{
					extraSprites[i].frameIndex = 0;
					extraSprites[i].claimedBy = -1;
				}
				if(extraSprites[i].claimedBy >= 0)
				{
					Actor sprite;
					if((sprite = extraSprites[i]).subtype == 7)
					{
						if(sprite.frameIndex == 0)
						{
							sprite.posX -= 64;
							sprite.posY -= 64;
						}
						else
						{
							sprite.posX += 16;
							sprite.posY += 16;
						}
					}
					sprite.advanceFrame();
				}
			}
		}
	}

	/**
	 * Draws back to front: tiles, layer 0, the depth-sorted layer 1, layer 2, projectile, effect
	 * sprites, the cursor and its shade, and finally the HUD.
	 */
	private static void drawFrame(Graphics graphics)
	{
		drawScene(graphics, true);
		drawActorsOfKind(graphics, (byte)0);
		drawSortedActors(graphics);
		if(bossMode && playerCount == 1)
		{
			hero.targetId = -1;
			// In boss mode with one player, the cursor targets the targetable actor with the
			// largest posY, found by walking the sorted list backward.
			for(int i = visibleCount - 1;i >= 0;i--)
			{
				if(actors[sortIndices[i]].containsPoint())
				{
					hero.targetId = sortIndices[i];
					break;
				}
			}
		}
		if(!bossMode && (pressedKeys & 131072) != 0)
		{
			updateAimTarget();
		}
		drawActorsOfKind(graphics, (byte)2);
		if(projectile != null)
		{
			projectile.paint(graphics);
		}
		for(int i = 0;i < 10;i++)
		{
			if(extraSprites[i] != null && extraSprites[i].claimedBy >= 0)
			{
				extraSprites[i].draw(graphics);
			}
		}
		if(!bossMode)
		{
			if(flags[11])
			{
				updateAimTarget();
			}
			if(!flags[11])
			{
				hero.paint(graphics);
			}
			drawGhostPreview(graphics);
		}
		else if(bossMode)
		{
			hero.paint(graphics);
		}
		drawHud(graphics);
	}

	/**
	 * Runs the countdown of a win (endPhase 2) or a loss (endPhase 4). At zero, a win scores 600
	 * minus the seconds played if positive, plus each surviving player's health plus 100, plus
	 * 500; e.g. 245 s with one player at 300 health gives 355 + 400 + 500 = 1255. It then advances
	 * the level, saves and opens the summary (16) or goes straight into a boss level; a loss opens
	 * screen 15.
	 */
	private static void updateLevelEnd()
	{
		switch(endPhase)//关底画面信息
		{
		case 2:
		case 4:
			stateTimer--;
			if(stateTimer == 0)
			{
				if(endPhase == 2)
				{
					playTime += System.currentTimeMillis() - levelStartMillis;
					int timeBonus;
					if((timeBonus = 600 - (int)(playTime / 1000L)) > 0)
					{
						levelScore += timeBonus * 1;
					}
					for(int i = 0;i < playerCount;i++)
					{
						if(actors[i] != null)
						{
							levelScore += actors[i].health * 1 + 100;
						}
					}
					if(endPhase == 2)
					{
						levelScore += 500;
					}
					lastLevelScore = levelScore;
					lastKillCount = killCount;
					killCount = 0;
					levelScore = 0;
					// Campaign play also unlocks levels and counts a deathless level unless the
					// next one is a boss level. After level 5, currentLevel becomes -1, the
					// finished marker, with all six levels unlocked.
					if(saveBuffer[5] == 1)
					{
						currentLevel++;
						if(currentLevel > saveBuffer[7] - 1)
						{
							saveBuffer[7] = (byte)(currentLevel + 1);
						}
						if(currentLevel == 6)
						{
							currentLevel = -1;
							saveBuffer[7] = 6;
						}
						if(currentLevel > saveBuffer[8] - 1)
						{
							saveBuffer[8]++;
						}
						saveBuffer[3] = currentLevel;
						totalScore += lastLevelScore;
						if(deathCount == 0 && currentLevel != 2 && currentLevel != 5)
						{
							saveBuffer[9]++;
							flags[9] = true;
						}
						else
						{
							flags[9] = false;
						}
					}
					if(saveBuffer[5] != 1)
					{
						currentLevel++;
						if(currentLevel == 6)
						{
							currentLevel = -1;
						}
					}
					accessRecordStore(true);
					playSound(1, true);
					if(currentLevel != 2 && currentLevel != 5)
					{
						changeScreen((byte)16, 0);
					}
					else
					{
						// Boss levels 2 and 5 skip the summary: action 29 starts loading them at
						// once.
						runMenuAction(29);
						loadStep = 0;
						flags[3] = false;
						screenState = 5;
						playTime = 0L;
					}
				}
				else
				{
					changeScreen((byte)15, 0);
					playSound(2, true);
				}
				flags[0] = false;
			}
			return;
		default:
			return;
		}
	}

	private static void drawScreenFill(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.setClip(0, 0, 128, 128);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(0, 0, 0);
	}

	/**
	 * Performs one startup step per splash frame and advances loadStep; steps 10 to 12 do nothing.
	 * The order matters: the "/b" table must exist before step 1, changeScreen needs the menu
	 * tables from step 2, and the default high-score names in step 14 need the texts from step 13.
	 */
	private static void runLoadStep()
	{
		switch(loadStep)
		{
		case 0:
			initSpriteTables();
			playerName = new byte[4];
			// Default player name "AAAA" as character codes.
			playerName[0] = 65;
			playerName[1] = 65;
			playerName[2] = 65;
			playerName[3] = 65;
			saveBuffer[3] = -1;
			saveBuffer[8] = 1;
			saveBuffer[7] = 1;
			accessRecordStore(false);
			break;
		case 1:
			loadImage(3);
			break;
		case 2:
			charWidths = readResource("/b", 4, bitmapTable);
			readCursor = 0;
			// Menu table layout in bitmap entry 4: the number of screens, then for each screen a
			// byte count and that many (code, action) byte pairs. charWidths serves as a scratch
			// buffer here until step 5 loads the real widths.
			menuCodes = new byte[charWidths[readCursor]][];
			menuActions = new byte[charWidths[readCursor]][];
			readCursor++;
			for(int i = 0;i < charWidths[0];i++)
			{
				byte count = charWidths[readCursor++];
				menuCodes[i] = new byte[count];
				menuActions[i] = new byte[count];
				for(int j = 0;j < count;j++)
				{
					menuCodes[i][j] = charWidths[readCursor++];
					menuActions[i][j] = charWidths[readCursor++];
				}
			}
			break;
		case 3:
			loadResourceTable("/a");
			menuCursor = new Actor();
			menuCursor.loadLevel(11);
			menuCursor.spriteId = 16;
			menuCursor.firstTurn = true;
			break;
		case 4:
			releaseResources();
			break;
		case 5:
			charWidths = readResource("/b", 5, bitmapTable);
			loadImage(2);
			break;
		case 6:
			loadResourceTable("/l");
			// The level table is kept in levelTable before releaseResources drops resourceOffsets.
			levelTable = resourceOffsets;
			releaseResources();
			break;
		case 7:
			charOffsets = new short[charWidths.length];
			for(int i = 1;i < charWidths.length;i++)
			{
				// Running sum of glyph widths: widths 3, 4, 5 give offsets 0, 3, 7 in the font
				// strip.
				charOffsets[i] = (short)(charOffsets[i - 1] + charWidths[i - 1]);
			}
			break;
		case 8:
			sounds = new Sound[5];
			break;
		case 9:
			sounds = new Sound[5];
			for(int i = 0;i < 5;i++)
			{
				// The five sounds are entries 21 to 25 of the bitmap file.
				byte[] data = readResource("/b", 21 + i, bitmapTable);
				sounds[i] = new Sound(data, 1);
			}
			break;
		case 13:
			loadTexts();
			break;
		case 14:
			// With no stored high scores, ten defaults are created, scoring from 10000 down to
			// 1000. Their names come from texts 109 to 118 in reverse order, and those texts are
			// then freed.
			if(saveBuffer[10] == 0)
			{
				saveBuffer[10] = 10;
				for(int i = 0;i < 10;i++)
				{
					saveLevels[i] = 0;
					saveTimes[i] = 10000 - 1000 * i;
					saveNames[9 - i] = getText(109 + i);
					textData[109 + i] = null;
				}
			}
			break;
		default:
			break;
		}
		loadStep = (byte)(loadStep + 1);
	}

	/**
	 * Runs the garbage collector and sleeps; an interruption only shortens the wait.
	 */
	private static void sleepMillis(int millis)
	{
		System.gc();
		try
		{
			Thread.sleep(millis);
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Draws the loading background and progress bar, then advances loadStep; runMenuInit relies on
	 * this increment to reach its next step. The bar is loadStep * 120 / loadTotal pixels wide,
	 * e.g. step 7 of 14 fills 60.
	 */
	private static void drawLoadingScreen(Graphics graphics)
	{
		drawScreenFill(graphics, 2768681);
		if(imageData[16] != null && Actor.tileW[11] != null)
		{
			drawCursorSprite(graphics, 0, 0, 0);
		}
		graphics.setColor(16711680);
		graphics.drawRect(4, 108, 120, 7);
		graphics.fillRect(4, 108, loadStep * 120 / loadTotal, 7);
		loadStep = (byte)(loadStep + 1);
	}

	/**
	 * Creates the level sprites for loading kind 0 to 6. Kind 0 makes hero and ghostSprite; kinds
	 * 1, 2, 3 and 6 make effect sprites in fixed extraSprites slots.
	 */
	private static void spawnLevelActors(int kind)
	{
		switch(kind)
		{
		case 0:
			hero = new Actor(10, 127, 2, 3, (byte)10, 100, 285);
			if(!bossMode)
			{
				ghostSprite = new Actor(10, 200, 12, 0, (byte)11, 0, 0);
				return;
			}
			if(bossMode)
			{
				ghostSprite = new Actor(10, 200, 13, 0, (byte)9, 0, 0);
				ghostSprite.baseFrame = 0;
				return;
			}
			break;
		case 1:
			for(int i = 5;i < 8;i++)
			{
				extraSprites[i] = new Actor(6, 1, 7, 0, (byte)12, 0, 0);
			}
			return;
		case 2:
			for(int i = 3;i < 5;i++)
			{
				extraSprites[i] = new Actor(6, 3, 7, 2, (byte)12, 0, 0);
			}
			return;
		case 3:
			for(int i = 2;i < 3;i++)
			{
				extraSprites[2] = new Actor(6, 2, 7, 1, (byte)12, 0, 0);
			}
			for(int i = 0;i < 2;i++)
			{
				extraSprites[i] = new Actor(6, 0, 7, 3, (byte)12, 0, 0);
			}
			return;
		case 4:
			return;
		case 5:
			return;
		case 6:
			if(!bossMode)
			{
				extraSprites[8] = new Actor(6, 7, 8, 0, (byte)19, 0, 0);
			}
			return;
		default:
			return;
		}
	}

	private static void clearActors()
	{
		for(int i = 0;i < 10;i++)
		{
			if(extraSprites[i] != null)
			{
				extraSprites[i].clearSprite(true);
				extraSprites[i] = null;
			}
		}
		if(hero != null)
		{
			hero.clearSprite(true);
			hero = null;
		}
		if(ghostSprite != null)
		{
			ghostSprite.clearSprite(true);
			ghostSprite = null;
		}
	}

	/**
	 * Loads the "/a" table and calls Actor.loadLevelData for every entry except the last. With
	 * keepSome (boss mode), entries 0, 5, 8 and 12 are skipped; otherwise 1, 9 and 13 are. The
	 * table is dropped afterwards.
	 */
	private static void reloadResources(boolean keepSome)
	{
		loadResourceTable("/a");
		for(int i = 0;i < resourceCount - 1;i++)
		{
			if(!keepSome || i != 12 && i != 5 && i != 8 && i != 0)
			{
				if(keepSome || i != 1 && i != 9 && i != 13)
				{
					Actor.loadLevelData(i);
				}
			}
		}
		resourceData = null;
		resourceOffsets = null;
		System.gc();
	}

	/**
	 * Calls Actor.unloadLevel for every "/a" entry except 11; resourceCount still holds the count
	 * from the last table read.
	 */
	private static void unloadSprites()
	{
		for(int i = 0;i < resourceCount;i++)
		{
			if(i != 11)
			{
				Actor.unloadLevel(i);
			}
		}
	}

	private static void loadLevelImages()
	{
		if(!bossMode)
		{
			loadImage(11);
		}
		else if(bossMode)
		{
			loadImage(10);
			loadImage(8);
			loadImage(13);
		}
	}

	private static void releaseLevelImages()
	{
		if(!bossMode)
		{
			imageData[11] = null;
			imageData[6] = null;
			imageData[17] = null;
		}
		else if(bossMode)
		{
			imageData[10] = null;
			imageData[8] = null;
			imageData[13] = null;
			imageData[15] = null;
		}
	}

	/**
	 * Frees level objects. Actors, sprites, the frame buffer and the bitmap caches always go; the
	 * map, tiles, graph, level images and sort arrays go only when the same level is not being
	 * restarted (flags[3]).
	 */
	private static void unloadLevel()
	{
		clearBitmapCaches();
		disposeActors();
		if(!flags[3])
		{
			imageData[20] = null;
		}
		frameBuffer = null;
		bufferGraphics = null;
		bufferDirect = null;
		clearActors();
		if(!flags[3])
		{
			releaseLevelImages();
			unloadSprites();
			resetMapData();
			sortKeys = null;
			sortIndices = null;
		}
	}

	/**
	 * Draws menuCursor's animation anim at screen point (x, y). The camera offset is added to the
	 * position, the same way drawLevelSummary places the sprite.
	 */
	private static void drawCursorSprite(Graphics graphics, int anim, int x, int y)
	{
		menuCursor.posX = x + cameraX;
		menuCursor.posY = y + cameraY;
		menuCursor.setAnim(anim, 0);
		menuCursor.draw(graphics);
	}

	/**
	 * Loads a level over several frames, one case per loadStep: unload and choose boss mode (0),
	 * sprite resources (1), sprites (2 to 8), map (9), tile kinds (10), actors and game state
	 * (11), waypoint graph (12) and finishing (14). Steps that would reload data kept for a
	 * restart are skipped when flags[3] is set.
	 */
	private static void runMenuInit(Graphics graphics)
	{
		switch(loadStep)
		{
		case 0:
			unloadLevel();
			loadImage(16);
			stopSounds();
			sleepMillis(300);
			loadTotal = 14;
			drawScreenFill(graphics, 2768681);
			drawCursorSprite(graphics, 0, 0, 0);
			bossMode = false;
			// Levels 2 and 5 always run in boss mode.
			if(currentLevel == 2 || currentLevel == 5)
			{
				bossMode = true;
			}
			break;
		case 1:
			if(!flags[3])
			{
				reloadResources(bossMode);
			}
			sleepMillis(300);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			spawnLevelActors(loadStep - 2);
			break;
		case 9:
			if(!flags[3])
			{
				loadMapHeader();
			}
			cameraSynced = false;
			break;
		case 10:
			loadTileKinds();
			break;
		case 11:
			loadLevel();
			if(!flags[3])
			{
				sortSize = 0;
				visibleCount = 0;
				sortKeys = null;
				sortIndices = null;
				for(int i = 0;i < actorCount;i++)
				{
					if(actors[i] != null && actors[i].layer == 1)
					{
						sortSize++;
					}
				}
				sortKeys = new int[sortSize];
				sortIndices = new short[sortSize];
			}
			resetGameState();
			// When the first actor is subtype 0, the camera jumps straight to the glide target
			// instead of gliding.
			if(actors[activeIndex].subtype == 0)
			{
				cameraX = scrollTargetX;
				cameraY = scrollTargetY;
			}
			break;
		case 12:
			if(!flags[3])
			{
				loadNodeGraph();
			}
			break;
		case 14:
			drawLoadingScreen(graphics);
			if(flags[3])
			{
				// A restart restores the score and kills recorded when the level was first
				// entered; a fresh start records them.
				levelScore = savedLevelScore;
				killCount = lastKillCount;
			}
			else
			{
				savedLevelScore = levelScore;
				lastKillCount = killCount;
			}
			flags[3] = false;
			loadStep = 0;
			endPhase = 0;
			resetInput();
			for(int i = 0;i < textLines.length;i++)
			{
				textLines[i] = null;
			}
			System.gc();
			// The frame buffer survives restarts and is created only after unloadLevel has dropped
			// it.
			if(frameBuffer == null)//双缓存机制
			{
				frameBuffer = Image.createImage(136, 112);
				bufferGraphics = frameBuffer.getGraphics();
				bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
			}
			loadLevelImages();
			screenState = 2;
			stopSounds();
			levelStartMillis = System.currentTimeMillis();
			return;
		default:
			break;
		}
		drawLoadingScreen(graphics);
	}

	/**
	 * Screen dispatcher, called from paint every frame. Splash screens 0 and 1 run startup steps
	 * for at least 2 seconds each, play (2) runs updateFrame, menus (3) draw the menu plus name
	 * entry or score screens, and 5 steps through level loading. Input is dropped on screens that
	 * do not read it.
	 */
	private static void drawPaused(Graphics graphics)
	{
		if(screenState != 3 && screenState != 2 && screenState != 4)
		{
			resetInput();
		}
		switch(screenState)
		{
		case 0:
		case 1:
		{
			int index;
			if((index = 0 + screenState) == 0 && menuImages[0] == null)
			{
				loadResourceTable("/b");
				bitmapTable = resourceOffsets;
				releaseResources();
				levelStartTime = System.currentTimeMillis();
				loadImage(index);
				pauseDuration = 0L;
			}
			drawScreenFill(graphics, 16777215);
			graphics.drawImage(menuImages[index], 64, 64, 3);
			// loadStep - 17 <= 5 holds up to step 22; calls past step 14 do nothing.
			if(loadStep - 17 <= 5)
			{
				runLoadStep();
			}
			// Paused time is subtracted, so a hide does not cut the splash short.
			if(System.currentTimeMillis() - levelStartTime - pauseDuration >= 2000L)
			{
				if(screenState == 0)
				{
					try
					{
						// A missing second splash image is ignored, and menuImages[1] stays null.
						menuImages[1] = Image.createImage("/d.png");
					}
					catch(Exception e)
					{
					}
					screenState++;
				}
				else if(screenState == 1 && loadStep > 22)
				{
					loadImage(16);
					screenState++;
					angleTable = readResource("/b", 1, bitmapTable);
					menuImages[0] = null;
					menuImages[1] = null;
					changeScreen((byte)0, saveBuffer[0]);
				}
				levelStartTime = System.currentTimeMillis();
				pauseDuration = 0L;
				return;
			}
			break;
		}
		case 2:
			updateFrame(graphics);
			return;
		case 3:
			drawMenu(graphics, 32);
			if(screenId == 3)
			{
				drawNameEntry(graphics);
				return;
			}
			if(screenId != 18 && screenId != 16)
			{
				break;
			}
			drawLevelSummary(graphics);
			return;
		case 5:
			runMenuInit(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws or measures one glyph at (x, y) and returns its width. Font 3 is proportional, folds
	 * uppercase to lowercase and takes glyph c from charOffsets[c - 33]. Font 2 draws 4 x 4
	 * digits, e.g. '7' uses the strip from x = 28, and any code above '9' uses glyph 10.
	 */
	private static int drawChar(Graphics graphics, int c, int x, int y, byte type, boolean draw)
	{
		if(c >= 65 && c <= 90)
		{
			c += 32;
		}
		byte width = 0;
		if(type == 3)
		{
			width = charWidths[c - 32 - 1];
			if(!draw)
			{
				return width;
			}
			graphics.setClip(x, y, width, 7);
			graphics.drawImage(menuImages[3], x - charOffsets[c - 32 - 1], y, 20);
		}
		else if(type == 2)
		{
			c -= 48;
			if(c > 9)
			{
				c = 10;
			}
			width = 4;
			if(!draw)
			{
				return 4;
			}
			graphics.setClip(x, y, 4, 4);
			graphics.drawImage(menuImages[2], x - 4 * c, y, 20);
		}
		graphics.setClip(0, 0, 128, 128);
		return width;
	}

	/**
	 * Sums the glyph widths of text[from..to) in the given font: 3 pixels per space, nothing for
	 * codes below 32, the font widths for font 3 and 4 per glyph for font 2. Letters are folded to
	 * lowercase first, the case that drawChar draws.
	 */
	private static int measureText(byte[] text, int from, int to, byte type)
	{
		int total = 0;
		for(int i = from;i < to;i++)
		{
			int c;
			if((c = text[i] & 255) >= 97 && c <= 122)
			{
				c -= 32;
			}
			if(c >= 65 && c <= 90)
			{
				c += 32;
			}
			if(c >= 32)
			{
				if(c == 32)
				{
					total += 3;
				}
				else if(type == 3)
				{
					total += charWidths[c - 32 - 1];
				}
				else if(type == 2)
				{
					total += 4;
				}
			}
		}
		return total;
	}

	public static void drawText(Graphics graphics, byte[] text, int x, int y, byte type, int flags2, int width)
	{
		int offset = 0;
		if(menuImages[type] == null)
		{
			return;
		}
		if((flags2 & 1) != 0)
		{
			offset = width - measureText(text, 0, text.length, type) >> 1;
		}
		else if((flags2 & 8) != 0)
		{
			offset = width - measureText(text, 0, text.length, type);
		}
		int nextExtraStart = -1;
		// text wider than the box: break it at the last space that still fits
		if(offset < 0)
		{
			int next = 0;
			do
			{
				// The loop stops at the space before the first word that makes the head reach
				// width, or at the last space; only this one break is made.
				nextExtraStart = next;
				next = indexOf(text, (byte)32, nextExtraStart + 1);
			}
			while(measureText(text, 0, next, type) < width && next != -1);
			// Adding half the tail width makes the centred offset centre the head alone: (width -
			// head - tail) / 2 + tail / 2 = (width - head) / 2. The break space then starts a
			// second line centred on the tail.
			offset += measureText(text, nextExtraStart, text.length, type) >> 1;
		}
		if((flags2 & 32) != 0 && type == 2)
		{
			y -= 4;
		}
		for(int i = 0;i < text.length;i++)
		{
			int c;
			if((c = text[i] & 255) >= 32 && i != nextExtraStart)
			{
				if(c == 32)
				{
					offset += 3;
				}
				else
				{
					offset += drawChar(graphics, c, x + offset, y, type, true);
				}
			}
			else if(c == 10 || i == nextExtraStart)
			{
				y += 7;
				offset = 0;
				if(i == nextExtraStart)
				{
					offset = width - measureText(text, nextExtraStart, text.length, type) >> 1;
				}
			}
		}
	}

	/**
	 * Only one key is tracked: a new press first releases the previous key, then replaces heldKeys
	 * rather than combining with it.
	 */
	public final void keyPressed(int keyCode)
	{
		if(inputBlock > 0)
		{
			return;
		}
		if(lastKey != -999)
		{
			keyReleased(lastKey);
		}
		heldKeys = keyToFlag(keyCode);
		lastKey = keyCode;
	}

	/**
	 * Clears the key's bit if it is still held; a release of a key already replaced by another is
	 * recorded in releasedKeys instead. Any release resets the cursor speed.
	 */
	public final void keyReleased(int keyCode)
	{
		if((heldKeys & keyToFlag(keyCode)) != 0)
		{
			heldKeys &= ~keyToFlag(keyCode);
		}
		else
		{
			releasedKeys |= keyToFlag(keyCode);
		}
		lastKey = -999;
		moveSpeed = 1;
	}

	/**
	 * Maps key codes to bit flags. '1' to '9' (49 to 57) give 256 doubling up to 65536, '0' gives
	 * 128, '*' gives 131072 and '#' gives 262144, and the negative codes -1 to -7 give 2, 4, 8, 16,
	 * 1, 32 and 64. Each movement mask pairs a digit with a negative code, e.g. 514 is '2' or -1,
	 * and 4097 is '5' or the select key -5; unknown codes give 0.
	 */
	private static int keyToFlag(int keyCode)
	{
		if(keyCode == 49)
		{
			return 256;
		}
		if(keyCode == 50)
		{
			return 512;
		}
		if(keyCode == 51)
		{
			return 1024;
		}
		if(keyCode == 52)
		{
			return 2048;
		}
		if(keyCode == 53)
		{
			return 4096;
		}
		if(keyCode == 54)
		{
			return 8192;
		}
		if(keyCode == 55)
		{
			return 16384;
		}
		if(keyCode == 56)
		{
			return 32768;
		}
		if(keyCode == 57)
		{
			return 65536;
		}
		if(keyCode == 48)
		{
			return 128;
		}
		if(keyCode == 42)
		{
			return 131072;
		}
		if(keyCode == 35)
		{
			return 262144;
		}
		if(keyCode == -1)
		{
			return 2;
		}
		if(keyCode == -2)
		{
			return 4;
		}
		if(keyCode == -3)
		{
			return 8;
		}
		if(keyCode == -4)
		{
			return 16;
		}
		if(keyCode == -5)
		{
			return 1;
		}
		if(keyCode == -6)
		{
			return 32;
		}
		if(keyCode == -7)
		{
			return 64;
		}
		return 0;
	}

	public final void paint(Graphics screen)//绘制游戏的核心循环
	{
		// Edge detection once per frame: pressedKeys holds the bits held now but not at the
		// previous paint. E.g. holding '2' gives 512 on the first frame and 0 after that.
		pressedKeys = ~prevKeys & heldKeys;
		prevKeys = heldKeys;
		screenGraphics = screen;
		screenDirect = DirectUtils.getDirectGraphics(screen);
		drawPaused(screen);
	}

	/**
	 * Brings the canvas back onto the display unless the game is paused.
	 */
	public final void resumeGame()
	{
		if(!paused)
		{
			Display.getDisplay(CMIDlet.midlet).setCurrent(this);
		}
	}

	public static void pauseGame()
	{
		paused = true;
	}

	/**
	 * Called when the canvas becomes visible. It ends the pause, turns the stored hide time into
	 * the pause length, requests redraws, restarts the saved music only on certain menu screens,
	 * and drops any stale key state.
	 */
	public final void showNotify()
	{
		paused = false;
		flags[6] = true;
		pauseDuration = System.currentTimeMillis() - pauseDuration;
		if(screenId != 12 && prevScreen != 12 && !flags[0] && (currentSound == 0 && screenState == 3 && screenId == 1 || currentSound == 1 && screenState == 3 && screenId != 17 && screenId != 3 && screenId != 16 && screenId != 15))
		{
			playSound(savedSound, true);
		}
		flags[1] = true;
		messageTimer = 0;
		lastKey = -999;
		resetInput();
	}

	/**
	 * Called on hide. It stops sound, freezes the level timer, sends play to pause menu 12, defers
	 * the pause of a level still loading through pauseRequested, and records the hide time.
	 */
	public final void hideNotify()
	{
		paused = true;
		stopSounds();
		resetInput();
		if(screenState == 2)
		{
			pauseLevel();
		}
		if(screenState == 2)
		{
			changeScreen((byte)12, 0);
		}
		if(screenState == 5)
		{
			pauseRequested = true;
		}
		drawScreenFill(screenGraphics, 0);
		pauseDuration = System.currentTimeMillis();
		flags[1] = true;
		lastKey = -999;
	}

	private static void clearBitmapCaches()
	{
		Actor.spriteData = null;
		Actor.slotX = null;
		Actor.slotY = null;
	}

	private static void resetActorFlags()
	{
		for(int i = 0;i < playerCount;i++)
		{
			if(actors[i] != null)
			{
				actors[i].pendingHit = false;
			}
		}
	}

	/**
	 * Returns the player slot whose targetId equals id, or -1; only the first playerCount slots
	 * are searched.
	 */
	private static int findActorIndexById(int id)
	{
		for(int i = 0;i < playerCount;i++)
		{
			if(actors[i] != null && actors[i].targetId == id)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Resets per-level counters and Actor statics to their starting values, gives boss mode 15
	 * Actor.coins, and clears the nine Actor sprite slots. It runs after the actors are created in
	 * loading step 11.
	 */
	private static void resetGameState()
	{
		if(bossMode)
		{
			Actor.coins = 15;
		}
		hintTimer = -1;
		Actor.bonusTimer = -10;
		Actor.arcStepW = -28;
		Actor.arcStepH = -21;
		Actor.arcW = 106;
		Actor.arcH = 80;
		Actor.flashTimer = -1;
		Actor.scoreA = 150;
		Actor.scoreB = 25;
		Actor.countB = 4;
		Actor.countA = 4;
		Actor.HIT_FLAGS[0] = false;
		Actor.HIT_FLAGS[1] = false;
		Actor.HIT_FLAGS[2] = false;
		prevHeroState = 0;
		flags[5] = !bossMode;
		showHud = true;
		Actor.firstTurn = true;
		resetActorFlags();
		hintFlags = new boolean[7];
		assistFlags = new boolean[3];
		if(bossMode)
		{
			hintFlags[0] = true;
		}
		else
		{
			hintFlags[0] = false;
		}
		Actor.spriteData = new byte[9];
		Actor.slotX = new short[9];
		Actor.slotY = new short[9];
		for(int i = 0;i < 9;i++)
		{
			Actor.slotX[i] = Actor.slotY[i] = Actor.spriteData[i] = 0;
		}
		flags[12] = flags[11] = flags[7] = flags[12] = false;
		stateTimer = 0;
		flags[6] = true;
		flags[8] = true;
		lastMoveY = -1;
		lastMoveX = -1;
	}

	/**
	 * Frame loop: each frame repaints, then busy-waits with yields until 50 ms have passed since
	 * the frame began. While paused it only yields, and once exitRequested is set it destroys the
	 * MIDlet.
	 */
	public final void run()
	{
		exitRequested = false;
		long frameStart = 0L;
		while(!exitRequested)
		{
			Thread.yield();
			if(paused)
			{
				continue;
			}
			if(inputBlock > 0)
			{
				inputBlock--;
			}
			frameStart = System.currentTimeMillis();
			// serviceRepaints returns only after paint has run, so one frame's logic finishes
			// before the next frame's timing starts.
			repaint();
			serviceRepaints();
			while(System.currentTimeMillis() - frameStart < speed * 1000 / 20)
			{
				Thread.yield();
			}
		}
		CMIDlet.midlet.destroyApp(true);
	}

	/**
	 * Reads one entry of a packed resource file that starts with a 32-bit little-endian length;
	 * without offsets, that many bytes are returned. With a table, entry index spans
	 * offsets[index] to offsets[index + 1], counted from the end of the table (a 2-byte count plus
	 * 4 bytes per entry); e.g. offsets 0, 100, 250 make entry 1 150 bytes long, starting at 4 + 14
	 * + 100. Exceptions are swallowed, so a missing file yields null.
	 */
	static byte[] readResource(String path, int index, short[] offsets)
	{
		byte[] data = null;
		try
		{
			resourceStream = path.getClass().getResourceAsStream(path);
			// Bytes 0 to 3 form the little-endian payload length, used only when no table is
			// given.
			int size = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) + (((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)) << 16);
			if(offsets != null)
			{
				size = offsets[index + 1] - offsets[index];
				// skip may stop short; a byte read then moves on, or ends the skip at the file's end.
				long left = offsets[index] + offsets.length * 4 + 2;
				while(left > 0 && (left -= resourceStream.skip(left)) > 0 && resourceStream.read() >= 0)
				{
					left--;
				}
			}
			data = new byte[size];
			new DataInputStream(resourceStream).readFully(data);
			resourceStream.close();
			resourceStream = null;
		}
		catch(Exception e)
		{
		}
		return data;
	}

	/**
	 * Reads a file's offset table into resourceOffsets: a 16-bit count, then 32-bit offsets
	 * narrowed to short. The raw bytes stay in resourceData until releaseResources.
	 */
	private static void loadResourceTable(String path)
	{
		resourceData = readResource(path, 0, null);
		readCursor = 0;
		resourceCount = (byte)readUnsignedShort(resourceData);
		resourceOffsets = new short[resourceCount];
		for(int i = 0;i < resourceCount;i++)
		{
			resourceOffsets[i] = (short)readInt(resourceData);
		}
	}

	private static void releaseResources()
	{
		resourceData = null;
		resourceOffsets = null;
	}

	/**
	 * Draws the 24-pixel panel below the play area. A pending message blinks text 108; otherwise
	 * the status bar is redrawn only when flags[6] asks for it, a notice when flags[5] does, and
	 * red frames mark hurt actors.
	 */
	private static void drawHud(Graphics graphics)
	{
		if(messageTimer > 0)
		{
			graphics.setClip(0, 104, 128, 24);
			graphics.setColor(0);
			graphics.fillRect(0, 104, 128, 24);
			if((messageTimer & 1) == 0)
			{
				drawText(graphics, getText(108), 0, 112, (byte)3, 1, 128);
			}
			// Each message phase lasts until flashTimer drops below 0: 7 frames for even
			// messageTimer values, when the text shows, and 4 frames for odd ones.
			flashTimer--;
			if(flashTimer < 0)
			{
				messageTimer--;
				flashTimer = (messageTimer & 1) == 0 ? 6 : 3;
			}
			if(messageTimer <= 0)
			{
				flags[6] = true;
			}
			return;
		}
		Actor actor = actors[activeIndex];
		if(Actor.cueTimer > 0 || prevHeroState == 7 || actor == null || actor.health <= 0)
		{
			flags[6] = true;
		}
		graphics.setClip(0, 104, 128, 24);
		if(flags[6])
		{
			graphics.setColor(0);
			if(actor != null)
			{
				if(bossMode)
				{
					Actor.drawBottomBar(graphics);
				}
				else
				{
					Actor.drawHud(graphics);
				}
			}
			flags[6] = false;
		}
		else if(flags[5])
		{
			Actor.drawCounters(graphics);
			flags[5] = false;
		}
		if(!bossMode)
		{
			for(byte i = 0;i < 3;i++)
			{
				Actor other;
				if((other = actors[i]) != null && other.hitTimer > 0)
				{
					drawHudRedFrame(graphics);
				}
			}
		}
		if(actor != null)
		{
			if(bossMode)
			{
				if(actor.hitTimer > 0)
				{
					drawHudRedFrame(graphics);
				}
				if(showHud)
				{
					Actor.drawHealthBar(graphics, (byte)0, (short)48, (short)114, (short)48, (short)2);
				}
				actor.clearClaims();
				return;
			}
			if(!bossMode || flags[11])
			{
				Actor.drawHealthBar(graphics, activeIndex, (short)1, (short)119, (short)20, (short)1);
			}
		}
	}

	private static void drawHudRedFrame(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(16711680);
		graphics.fillRect(0, 0, 128, 4);
		graphics.fillRect(0, 0, 4, 104);
		graphics.fillRect(0, 100, 128, 4);
		graphics.fillRect(124, 0, 4, 104);
	}

	/**
	 * Keeps the cursor within one screen of the active actor. If the span from one's frame edge to
	 * the other's exceeds 128 horizontally or 104 vertically, the cursor is pulled back to exactly
	 * that span. Frame sizes come from frame 0 of each animation, and cameraDirty is set when the
	 * cursor moves.
	 */
	private static void clampHeroCamera()
	{
		int oldX = hero.posX;
		int oldY = hero.posY;
		short frameX = (short)(Actor.anchorX[hero.tableIndex][Actor.frames[hero.tableIndex][hero.animId][0]] & 255);
		short frameY = (short)(Actor.anchorY[hero.tableIndex][Actor.frames[hero.tableIndex][hero.animId][0]] & 255);
		short frameW = Actor.getExtent(hero.tableIndex, Actor.frames[hero.tableIndex][hero.animId][0], true);
		short frameH = Actor.getExtent(hero.tableIndex, Actor.frames[hero.tableIndex][hero.animId][0], false);
		short tx = (short)(actors[activeIndex].posX - (Actor.anchorX[actors[activeIndex].tableIndex][Actor.frames[actors[activeIndex].tableIndex][actors[activeIndex].animId][0]] & 255));
		short ty = (short)(actors[activeIndex].posY - (Actor.anchorY[actors[activeIndex].tableIndex][Actor.frames[actors[activeIndex].tableIndex][actors[activeIndex].animId][0]] & 255));
		short tx2 = (short)(tx + Actor.getExtent(actors[activeIndex].tableIndex, Actor.frames[actors[activeIndex].tableIndex][actors[activeIndex].animId][0], true));
		short ty2 = (short)(ty + Actor.getExtent(actors[activeIndex].tableIndex, Actor.frames[actors[activeIndex].tableIndex][actors[activeIndex].animId][0], false));
		if(tx2 - hero.posX + frameW - frameX > 128)
		{
			hero.posX = tx2 + frameW - frameX - 128;
		}
		else if(hero.posX - tx + frameW - frameX > 128)
		{
			hero.posX = tx - frameW + frameX + 128;
		}
		if(ty2 - hero.posY + frameH - frameY > 104)
		{
			hero.posY = ty2 + frameH - frameY - 128 + 24;
		}
		else if(hero.posY - ty + frameH - frameY > 104)
		{
			hero.posY = ty - frameH + frameY + 128 - 24;
		}
		if(oldX != hero.posX || oldY != hero.posY)
		{
			cameraDirty = true;
		}
	}

	/**
	 * Sets cameraX/cameraY. A subtype-3 actor is simply centred. Otherwise, unless flags[4] makes
	 * the camera glide toward the scroll target, it centres on the midpoint between actor and
	 * cursor, or on the cursor in the shaded view, clamped to the map.
	 */
	private static void updateCamera()
	{
		Actor actor;
		if((actor = actors[activeIndex]) == null)
		{
			return;
		}
		int x = actor.posX;
		int y = actor.posY;
		if(actor.subtype == 3)
		{
			x -= 64;
			if(x < 0)
			{
				x = 0;
			}
			if(x > maxCamX)
			{
				x = maxCamX;
			}
			y -= 52;
			if(y <= 0)
			{
				y = 0;
			}
			else if( y >= maxCamYScaled)
			{
				y = maxCamYScaled;
			}
		}
		else if(!flags[4])
		{
			int hx = hero.posX;
			int hy = hero.posY;
			// The midpoint is computed with a shift: e.g. an actor at 200 and the cursor at 260
			// give 260 - 30 = 230, then 166 after subtracting half the view width.
			x = hx > x ? hx - (hx - x >> 1) : x - (x - hx >> 1);
			y = hy > y ? hy - (hy - y >> 1) : y - (y - hy >> 1);
			if(actor.subtype == 1 && flags[11])
			{
				x = hero.posX;
				y = hero.posY;
			}
			x -= 64;
			y -= 52;
			if(actor.subtype != 1 || !flags[12])
			{
				clampHeroCamera();
			}
			if(flags[12])
			{
				flags[11] = true;
			}
			if(x < 0)
			{
				x = 0;
			}
			else if(x > maxCamX)
			{
				x = maxCamX;
			}
			if(y <= 0)
			{
				y = 0;
			}
			else if(y >= maxCamYScaled)
			{
				y = maxCamYScaled;
			}
		}
		else
		{
			int dyAbs = Math.abs(cameraY - scrollTargetY);
			int dxAbs = Math.abs(cameraX - scrollTargetX);
			// The glide ends at once, without moving, when both distances are under 1000 pixels;
			// otherwise it takes up to 1000 Bresenham steps per frame.
			if(dyAbs < 1000 && dxAbs < 1000)
			{
				flags[4] = false;
				return;
			}
			int budget = 1000;
			x = cameraX;
			y = cameraY;
			if(scrollDx > scrollDy)
			{
				for(;x != scrollTargetX && budget > 0;budget--)
				{
					if(lineError >= 0)
					{
						y += stepY;
						lineError -= scrollDx;
					}
					x += stepX;
					lineError += scrollDy;
				}
			}
			else
			{
				for(;y != scrollTargetY && budget > 0;budget--)
				{
					if(lineError >= 0)
					{
						x += stepX;
						lineError -= scrollDy;
					}
					y += stepY;
					lineError += scrollDx;
				}
			}
		}
		cameraX = x;
		cameraY = y;
	}

	private static void increaseSpeed()
	{
		if(moveSpeed < 31)
		{
			moveSpeed += 3;
		}
	}

	/**
	 * Boss-mode cursor limits in screen coordinates. With seek, it returns false when the goal
	 * leaves the 128 x 104 view; a goal within about 28 pixels of the active actor (squared
	 * distance under 792) is pushed away 4 pixels vertically after a horizontal move, or 4 or 10
	 * pixels horizontally after a vertical one. Without seek, the goal is clamped into the view.
	 */
	public static boolean steerHero(boolean seek, int mode)
	{
		int dx = actors[activeIndex].posX - cameraX;
		int dy = actors[activeIndex].posY - cameraY;
		if(seek)
		{
			if(hero.goalX >= 0 && hero.goalY >= 0 && hero.goalX <= 128 && hero.goalY <= 104)
			{
				int ex = dx - hero.goalX;
				int ey = dy - hero.goalY;
				int dist2;
				if((dist2 = ex * ex + ey * ey) < 792)
				{
					if(mode != 0)
					{
						if(hero.goalY < dy)
						{
							hero.goalY = hero.goalY - 4;
						}
						else
						{
							hero.goalY = hero.goalY + 4;
						}
					}
					else
					{
						int state;
						if((state = actors[activeIndex].animId) != 6 && state != 0)
						{
							moveStep = 10;
						}
						else
						{
							moveStep = 4;
						}
						if(hero.goalX < dx)
						{
							hero.goalX = hero.goalX - moveStep;
						}
						else
						{
							hero.goalX = hero.goalX + moveStep;
						}
					}
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		if(hero.goalX < 0)
		{
			hero.goalX = 0;
		}
		if(hero.goalY < 0)
		{
			hero.goalY = 0;
		}
		if(hero.goalX >= 128)
		{
			hero.goalX = 127;
		}
		if(hero.goalY >= 104)
		{
			hero.goalY = 103;
		}
		return true;
	}

	/**
	 * Maps the quantized angles 45 to 135 to facing indices for dirOffsets; any other value, 0
	 * included, gives 0.
	 */
	private static int mapAngleToDir(int angle)
	{
		switch(angle)
		{
		case 45:
			return 4;
		case 65:
			return 3;
		case 80:
			return 2;
		case 90:
			return 1;
		case 100:
			return 7;
		case 115:
			return 6;
		case 135:
			return 5;
		default:
			return 0;
		}
	}

	/**
	 * Moves the cursor one step. In boss mode the aim goal moves, and the move is undone if it
	 * leaves the view. Otherwise, when the active actor is in state 12 holding a target, the keys
	 * change that target's arm length and angle and the cursor follows the arm's end; if not, the
	 * cursor moves (moveSpeed >> 2) + 1 pixels.
	 */
	public static void moveHero(int dx, int dy)
	{
		Actor actor = actors[activeIndex];
		if(bossMode)
		{
			hero.goalX += dx;
			hero.goalY += dy;
			if(!steerHero(true, dx))
			{
				hero.goalX -= dx;
				hero.goalY -= dy;
			}
			updateBossTarget();
			return;
		}
		Actor target = null;
		boolean moved = actor != null && actor.state == 12 && actor.animId != 64;
		flags[8] = true;
		int stepXv = dx > 0 ? (moveSpeed >> 2) + 1 : dx == 0 ? 0 : -(moveSpeed >> 2) - 1;
		int stepYv = dy > 0 ? (moveSpeed >> 2) + 1 : dy == 0 ? 0 : -(moveSpeed >> 2) - 1;
		if(moved)
		{
			(target = actors[actor.targetId]).effectValues[0] -= stepYv;
			stepXv = dx == 0 ? 0 : dx > 0 ? -5 : 5;
			target.fadeTimer += stepXv;
		}
		else
		{
			hero.posX += stepXv;
			hero.posY += stepYv;
		}
		if(!bossMode)
		{
			if(moved)
			{
				// Arm length stays within 32..79 and the angle within 40..140; a step past either
				// limit is reversed.
				if(target.effectValues[0] < 32 || target.effectValues[0] > 79)
				{
					target.effectValues[0] += stepYv;
				}
				if(target.fadeTimer < 40 || target.fadeTimer > 140)
				{
					target.fadeTimer -= stepXv;
				}
				// Polar placement: x uses sin(90 - angle), the cosine, and y subtracts the sine
				// because screen y grows downward. sinScaled results are divided by 10000000 here.
				hero.posX = target.posX + sinScaled(90 - target.fadeTimer) * target.effectValues[0] / 10000000;
				hero.posY = target.posY - sinScaled(target.fadeTimer) * target.effectValues[0] / 10000000;
				// Angles above 90 are mirrored through 180 before quantizing: 60 → 65 → facing 3,
				// and 120 → 180 - 65 = 115 → facing 6.
				target.setAnim(mapAngleToDir(target.fadeTimer <= 90 ? quantizeAngle(target.fadeTimer) : 180 - quantizeAngle(180 - target.fadeTimer)), target.frameIndex);
				target.firstTurn = true;
			}
			clampHeroToMap();
			if(!flags[11])
			{
				clampHeroCamera();
			}
			if(actor.state != 1)
			{
				hero.state = 1;
				actor.facing = Actor.dirFromDelta(hero.posX - actor.posX, hero.posY - actor.posY, false);
			}
		}
	}

	/**
	 * Places bossActor at the centre of the first part of the active actor's current frame and
	 * points it toward the cursor. setAnim runs only when the direction changes, so the
	 * animation is not restarted every frame; once flags[10] is set it plays action 9 instead.
	 */
	public static void updateBossTarget()
	{
		if(flags[10])
		{
			bossActor.setAnim(9, 0);
			return;
		}
		byte type = (byte)actors[activeIndex].tableIndex;
		byte frame = Actor.frames[type][actors[activeIndex].animId][0];
		int halfW = (Actor.tileW[type][Actor.partIndex[type][frame][0]] & 255) >> 1;
		int halfH = (Actor.tileH[type][Actor.partIndex[type][frame][0]] & 255) >> 1;
		int px = actors[activeIndex].posX + -(Actor.anchorX[type][frame] & 255) + (Actor.partX[type][frame][0] & 255) + halfW;
		int py = actors[activeIndex].posY + -(Actor.anchorY[type][frame] & 255) + (Actor.partY[type][frame][0] & 255) + halfH;
		bossActor.setPos(px, py);
		byte dir = Actor.dirFromDelta(hero.posX - px, hero.posY - py, false);
		if(bossActor.animId != dir + 1)
		{
			bossActor.setAnim(dir + 1, 0);
		}
	}

	/**
	 * A negative index selects the next player slot after activeIndex, wrapping at playerCount and
	 * skipping empty slots and animId 64, and gives up after playerCount + 1 tries. Selecting any
	 * slot other than 1 ends the shaded cursor view.
	 */
	public static void selectActor(short index)
	{
		int count = 0;
		clearSelection();
		if(index < 0)
		{
			do
			{
				if(activeIndex == playerCount - 1)
				{
					activeIndex = 0;
				}
				else
				{
					activeIndex++;
				}
				count++;
			}
			while((actors[activeIndex] == null || actors[activeIndex].animId == 64) && count <= playerCount);
		}
		else
		{
			activeIndex = (byte)index;
		}
		flags[6] = true;
		if(activeIndex != 1)
		{
			boolean[] fl = flags;
			flags[11] = false;
			fl[12] = false;
		}
	}

	/**
	 * Places the cursor 16 pixels in front of the active actor (unless it is subtype 3) and keeps
	 * it on the map. It also hides subtype-3 enemies unless the active actor is subtype 2,
	 * and starts a camera glide to the cursor.
	 */
	public static void focusHero()
	{
		if(actors[activeIndex] == null)
		{
			return;
		}
		if(actors[activeIndex].subtype != 3)
		{
			hero.setPos(actors[activeIndex].posX + (dirOffsets[actors[activeIndex].facing][0] << 4), actors[activeIndex].posY + (dirOffsets[actors[activeIndex].facing][1] << 4));
		}
		clampHeroToMap();
		for(int i = 0;i < actorCount;i++)
		{
			if(actors[i] != null && actors[i].type == 2 && actors[i].subtype == 3)
			{
				actors[i].hidden = actors[activeIndex].subtype != 2;
			}
		}
		if(actors[activeIndex].subtype != 3)
		{
			flags[8] = true;
			hero.setAnim(0, 0);
		}
		setScrollTarget(hero.posX, hero.posY);
	}

	/**
	 * Clamps the cursor so its frame 0 stays inside the map; the right limit maxCamX + 128 and the
	 * bottom limit maxCamY + 104 are the map's pixel width and height.
	 */
	private static void clampHeroToMap()
	{
		short frameX = (short)(Actor.anchorX[hero.tableIndex][Actor.frames[hero.tableIndex][hero.animId][0]] & 255);
		short frameY = (short)(Actor.anchorY[hero.tableIndex][Actor.frames[hero.tableIndex][hero.animId][0]] & 255);
		short frameW = Actor.getExtent(hero.tableIndex, Actor.frames[hero.tableIndex][hero.animId][0], true);
		short frameH = Actor.getExtent(hero.tableIndex, Actor.frames[hero.tableIndex][hero.animId][0],false);
		if(hero.posX < frameX)
		{
			hero.posX = frameX;
		}
		if(hero.posY < frameY)
		{
			hero.posY = frameY;
		}
		if(hero.posX >= maxCamX + 128 - frameW + frameX)
		{
			hero.posX = maxCamX + 128 - frameW + frameX - 1;
		}
		if(hero.posY >= maxCamY - 24 + 128 - frameH + frameY)
		{
			hero.posY = maxCamY - 24 + 128 - frameH + frameY - 1;
		}
	}

	/**
	 * Per-frame control of the active actor. chooseTarget first sets the cursor mode (hero.animId)
	 * from what lies under it. The direction keys then move the cursor, '5' (mask 4097) carries
	 * out the current mode, '0' switches actors, and '#' sends the group in formation.
	 */
	private static void handlePlayerInput() //键盘控制
	{
		Actor actor = actors[activeIndex];
		boolean holdLimit = actor != null && actor.state == 12 && actor.animId != 64;
		if(hero.animId == 7 && !assistFlags[1])
		{
			int found = 0;
			for(int i = 0;i < 3;i++)
			{
				if(actors[i] != null && actors[i].health < actors[i].maxHealth && i == hero.targetId)
				{
					if(found == 0)
					{
						found = 1;
						actor.targetSlot = i;
					}
					else if(actors[i].posY > actors[actor.targetSlot].posY)
					{
						actors[activeIndex].targetSlot = i;
					}
				}
			}
		}
		else if(playerCount == 3 && !assistFlags[1] && actors[2] != null && actors[2].targetSlot >= 0)
		{
			actors[2].targetSlot = -1;
		}
		if(hero.animId != 6)
		{
			assistFlags[0] = false;
			if(Actor.flashTimer > 0)
			{
				Actor.flashTimer = -1;
			}
		}
		// Holding '5' cancels assist states whose mode no longer matches the cursor.
		if((prevKeys & 4097) != 0)
		{
			if(assistFlags[1] && hero.animId != 7)
			{
				assistFlags[1] = false;
			}
			if(assistFlags[2] && hero.animId != 2)
			{
				assistFlags[2] = false;
			}
			if(actor != null && actor.pendingHit && hero.animId != 8)
			{
				actor.pendingHit = false;
			}
			if(activeIndex == 2 && hero.animId != 6)
			{
				assistFlags[0] = false;
			}
		}
		if(assistFlags[1] && actors[2].state == 0)
		{
			hintFlags[5] = true;
			assistFlags[1] = false;
		}
		if(assistFlags[2] && actor.state == 0)
		{
			if(actors[Actor.attackSlot] != null)
			{
				hintFlags[3] = true;
				Actor.cooldown = 20;
			}
			assistFlags[2] = false;
		}
		if(assistFlags[0] && Actor.flashTimer < 0 && actor.state == 0 && hero.animId == 6)
		{
			Actor.flashTimer = 24;
		}
		if(actor != null && !bossMode)
		{
			hero.state = 0;
			if(flags[4])
			{
				return;
			}
			prevHeroState = hero.animId;
			if(moveSpeed == 1 && flags[8])
			{
				chooseTarget(false);
			}
			else
			{
				chooseTarget(true);
			}
			if(hintTimer >= 0)
			{
				hintTimer--;
				if((prevKeys & 4097) != 0)
				{
					resetInput();
				}
				else if(heldKeys != 0)
				{
					hintTimer = -1;
				}
			}
			if(prevHeroState == 8 && hero.animId != 8 && !actor.pendingHit)
			{
				actor.targetId = -1;
			}
			if((prevHeroState == 3 || prevHeroState == 4) && hero.animId == 0)
			{
				hintTimer = 15;
			}
			if(prevHeroState != hero.animId)
			{
				if(moveSpeed <= 1 && (prevHeroState == 4 || prevHeroState == 3 || prevHeroState == 5 || prevHeroState == 2 || prevHeroState == 6) && hero.animId == 0)
				{
					resetInput();
				}
				if(prevHeroState == 2 || hero.animId == 2)
				{
					flags[6] = true;
				}
			}
			flags[8] = false;
			if((prevKeys & 8208) != 0)
			{
				increaseSpeed();
				moveHero(1, 0);
			}
			else if((prevKeys & 2056) != 0)
			{
				increaseSpeed();
				moveHero(-1, 0);
			}
			else if((prevKeys & 514) != 0)
			{
				increaseSpeed();
				moveHero(0, -1);
			}
			else if((prevKeys & 32772) != 0)
			{
				increaseSpeed();
				moveHero(0, 1);
			}
			else if((prevKeys & 4097) != 0 && !holdLimit)
			{
				if(!bossMode && hero.animId != 2)
				{
					flags[5] = true;
				}
				switch(hero.animId)
				{
				case 0:
					// prevKeys == pressedKeys holds only on the frame the key was first pressed,
					// so most actions do not repeat while it is held. Here the actor walks to just
					// behind the cursor, unless an order was already given from this cursor
					// position.
					if(prevKeys == pressedKeys && !flags[11] && (lastMoveX != hero.posX || lastMoveY != hero.posY))
					{
						if(actors[activeIndex].tryPathTo(hero.posX - (dirOffsets[actor.facing][0] << 1), hero.posY - (dirOffsets[actor.facing][1] << 1)))
						{
							lastMoveX = hero.posX;
							lastMoveY = hero.posY;
							moveMode = 0;
						}
						pressedKeys = 0;
					}
					break;
				case 2:
				{
					if(prevKeys != pressedKeys || (Actor.cooldown >= 1 || Actor.attackSlot < 0 || actors[Actor.attackSlot] == null || actor == null))
					{
						break;
					}
					byte dir;
					// Approach side: directions 3 to 5 collapse to 4, 0 and 7 collapse to 0, and
					// 1, 2 and 6 stay.
					if((dir = Actor.dirFromDelta(actor.posX - actors[hero.targetId].posX, actor.posY - actors[hero.targetId].posY, false)) >= 1 && dir != 7)
					{
						if(dir == 3 || dir == 4 || dir == 5)
						{
							dir = 4;
						}
					}
					else
					{
						dir = 0;
					}
					if(actor.tryPathTo(actors[hero.targetId].posX + (dirOffsets[dir][0] << 2), actors[hero.targetId].posY + (dirOffsets[dir][1] << 2)))
					{
						assistFlags[2] = true;
					}
					break;
				}
				case 3:
					// Modes 3 and 4/9 each spend one unit of Actor.scoreA or Actor.scoreB and set
					// stateTimer to 4 or 25 frames before the next use.
					if(actor.stateTimer == 0 && Actor.scoreA > 0)
					{
						actor.facing = Actor.dirFromDelta(hero.posX - actor.posX, hero.posY - actor.posY, false);
						if(actor.state == 1)
						{
							lastMoveX = 0;
							lastMoveY = 0;
						}
						actor.setState((byte)2);
						Actor.scoreA--;
						hintFlags[1] = true;
						actor.stateTimer = 4;
						setTargetActors(activeIndex, 0, 0, 0);
					}
					break;
				case 4:
				case 9:
					if(actor.stateTimer == 0 && Actor.scoreB > 0)
					{
						actor.facing = Actor.dirFromDelta(hero.posX - actor.posX, hero.posY - actor.posY, false);
						if(actor.state == 1)
						{
							lastMoveX = 0;
							lastMoveY = 0;
						}
						actor.setState((byte)2);
						Actor.scoreB--;
						hintFlags[2] = true;
						actor.stateTimer = 25;
						setTargetActors(activeIndex, 0, 0, 0);
					}
					break;
				case 5:
					if(Actor.bonusTimer == -10 && Actor.countB > 0)
					{
						Actor.countB--;
						Actor.bonusTimer = 48;
						actor.facing = Actor.dirFromDelta(hero.posX - actor.posX, hero.posY - actor.posY, false);
						actor.setState((byte)0);
						Actor.aimX = hero.posX;
						Actor.aimY = hero.posY;
						setTargetActors(activeIndex, 0, 0, 0);
						playSound(4, false);
					}
					break;
				case 6:
					if(prevKeys != pressedKeys || Actor.flashTimer >= 0)
					{
						break;
					}
					dragDx = hero.posX - actor.posX;
					dragDy = hero.posY - actor.posY;
					// The drag direction is reduced to its dominant axis, 2 pixels horizontally or
					// 1 vertically, and subtracted from the aim point.
					if(Math.abs(dragDx) > Math.abs(dragDy))
					{
						dragDy = 0;
						if(dragDx > 0)
						{
							dragDx = 2;
						}
						else
						{
							dragDx = -2;
						}
					}
					else
					{
						dragDx = 0;
						if(dragDy > 0)
						{
							dragDy = 1;
						}
						else
						{
							dragDy = -1;
						}
					}
					if(actor.tryPathTo(hero.getAnchor(true) - dragDx, hero.getAnchor(false) - dragDy))
					{
						assistFlags[0] = true;
					}
					break;
				case 7:
					if(prevKeys != pressedKeys)
					{
						break;
					}
					// Mode 7 needs a target, no attack delay and some Actor.countA left. The order
					// succeeds if the active actor already targets, or can path to, the aim point.
					if(actor != null && actors[hero.targetId] != null && actor.stateTimer == 0 && Actor.countA > 0 && (actors[activeIndex].containsPoint() || actors[activeIndex].tryPathTo(hero.getAnchor(true), hero.getAnchor(false))))
					{
						assistFlags[1] = true;
					}
					resetInput();
					break;
				case 8:
				{
					if(lastMoveX == hero.posX && lastMoveY == hero.posY)
					{
						break;
					}
					Actor target;
					byte reach = Actor.getExtent((target = actors[actor.targetId]).tableIndex, Actor.frames[target.tableIndex][target.animId][target.frameIndex], true);
					if(actors[activeIndex].tryPathTo(target.getAnchor(true) - (dirOffsets[actor.facing][0] << 1), target.posY - (Actor.anchorY[target.tableIndex][Actor.frames[target.tableIndex][target.animId][target.frameIndex]] & 255) + reach + (dirOffsets[actors[activeIndex].facing][1] << 1)))
					{
						actor.pendingHit = true;
						Actor.carriedIndex = -1;
						resetInput();
					}
					break;
				}
				default:
					break;
				}
			}
			else if((pressedKeys & 128) != 0)
			{
				// '0' leaves the shaded view and selects the next living player.
				heldKeys = 0;
				if(actor.subtype == 1 && flags[12])
				{
					boolean[] fl = flags;
					flags[11] = false;
					fl[12] = false;
				}
				selectActor((short)-1);
				focusHero();
			}
			else if((pressedKeys & 262144) != 0 && !flags[12])
			{
				switch(hero.animId)
				{
				case 0:
				{
					if(lastMoveX == hero.posX && lastMoveY == hero.posY && moveMode == 1)
					{
						break;
					}
					// Counts living players, then tries up to formationCycle layouts until every
					// one accepts a path; with three players the layouts rotate through
					// formationX/formationY.
					int count = 0;
					for(int i = 0;i < playerCount;i++)
					{
						if(actors[i] != null && actors[i].animId != 64)
						{
							count++;
						}
					}
					int slot = 0;
					int placed;
					do
					{
						switch(count)
						{
						case 1:
							formationOffsets[0] = 0;
							formationOffsets[1] = 0;
							break;
						case 2:
							formationOffsets[0] = -8;
							formationOffsets[1] = 0;
							formationOffsets[2] = 8;
							formationOffsets[3] = 0;
							break;
						case 3:
							for(int i = 0;i < count << 1;i += 2)
							{
								formationOffsets[i] = formationX[formationIndex][i >> 1];
								formationOffsets[i + 1] = formationY[formationIndex][i >> 1];
							}
							formationIndex++;
							if(formationIndex == formationCycle)
							{
								formationIndex = 0;
							}
							break;
						default:
							break;
						}
						placed = 0;
						slot++;
						for(int i = 0;i < playerCount;i++)
						{
							if(actors[i] == null || actors[i].animId == 64)
							{
								continue;
							}
							if(actors[i].tryPathTo(hero.posX - (dirOffsets[actors[i].facing][0] << 1) + formationOffsets[placed << 1], hero.posY - (dirOffsets[actors[i].facing][1] << 1) + formationOffsets[(placed << 1) + 1]))
							{
								placed++;
							}
						}
					}
					while(placed != count && slot < formationCycle);
					// A successful group order is remembered, so the same order is not repeated
					// from the same spot.
					if(placed > 0)
					{
						lastMoveX = hero.posX;
						lastMoveY = hero.posY;
						moveMode = 1;
						resetActorFlags();
					}
					break;
				}
				default:
					break;
				}
			}
			// In the held state, '5' releases the hold; otherwise the cursor animates with state
			// (0, 2, 3) and shows a hint over type-2 or type-5 targets.
			if(holdLimit)
			{
				if((pressedKeys & 4097) != 0)
				{
					clearSelection();
					resetInput();
				}
				else
				{
					hero.setAnimFlags((byte)0, (byte)2, (byte)3);
					if(hero.targetId >= 0 && (actors[hero.targetId].type == 2 || actors[hero.targetId].type == 5))
					{
						hintFlags[6] = true;
					}
				}
			}
			if(hero.animId == 7 && actor.stateTimer > 0)
			{
				hero.setAnim(hero.animId, 0);
				return;
			}
			hero.advanceFrame();
			return;
		}
	}

	/**
	 * Clears the active actor's target. An actor in state 12 returns to state 0, and the
	 * cursor snaps onto it.
	 */
	static void clearSelection()
	{
		Actor actor;
		if((actor = actors[activeIndex]) != null)
		{
			actor.targetId = -1;
			actor.pendingHit = false;
			if(actors[activeIndex].state == 12)
			{
				actor.setState((byte)0);
				hero.posX = actor.posX;
				hero.posY = actor.posY;
			}
		}
	}

	/**
	 * Records an action: actor index, mode and point; x <= 0 means use the actor's own position.
	 */
	public static void setTargetActors(int actorIndex, int mode, int x, int y)
	{
		hitTargets[0] = actorIndex;
		hitTargets[1] = mode;
		if(x > 0)
		{
			hitTargets[2] = x;
			hitTargets[3] = y;
			return;
		}
		hitTargets[2] = actors[actorIndex].posX;
		hitTargets[3] = actors[actorIndex].posY;
	}

	/**
	 * Starts a camera glide toward centring (x, y). The target is clamped as in updateCamera, then
	 * the Bresenham deltas are doubled and the error term seeded; e.g. camera (0,0) and glide
	 * target (30,10) give scrollDx 60, scrollDy 20 and lineError 20 - 30 = -10. A zero distance
	 * leaves flags[4] clear.
	 */
	private static void setScrollTarget(int x, int y)
	{
		x -= 64;
		if(x < 0)
		{
			x = 0;
		}
		if(x > maxCamX)
		{
			x = maxCamX;
		}
		y -= 52;
		if(y <= 0)
		{
			y = 0;
		}
		else if(y >= maxCamYScaled)
		{
			y = maxCamYScaled;
		}
		scrollTargetX = x;
		scrollTargetY = y;
		scrollDy = scrollTargetY - cameraY;
		scrollDx = scrollTargetX - cameraX;
		if(scrollDy < 0)
		{
			scrollDy = -scrollDy;
			stepY = -1;
		}
		else
		{
			stepY = 1;
		}
		if(scrollDx < 0)
		{
			scrollDx = -scrollDx;
			stepX = -1;
		}
		else
		{
			stepX = 1;
		}
		if(scrollDx == 0 && scrollDy == 0)
		{
			flags[4] = false;
			return;
		}
		scrollDy <<= 1;
		scrollDx <<= 1;
		if(scrollDx > scrollDy)
		{
			lineError = scrollDy - (scrollDx >> 1);
		}
		else
		{
			lineError = scrollDx - (scrollDy >> 1);
		}
		flags[4] = true;
	}

	/**
	 * Little-endian readers that advance readCursor. readUnsignedShort casts its result to short,
	 * so values from 32768 up come back negative.
	 */
	public static short readUnsignedByte(byte[] data)
	{
		return (short)(data[readCursor++] & 255);
	}

	public static short readUnsignedShort(byte[] data)
	{
		int value = (data[readCursor] & 255) + ((data[readCursor + 1] & 255) << 8);
		readCursor += 2;
		return (short)value;
	}

	private static int readInt(byte[] data)
	{
		int value = data[readCursor] & 255 | (data[readCursor + 1] & 255) << 8 | (data[readCursor + 2] & 255) << 16 | (data[readCursor + 3] & 255) << 24;
		readCursor += 4;
		return value;
	}

	/**
	 * Writes only the low 32 bits, as two little-endian 16-bit halves; readInt reads them back.
	 */
	private static void writeLong(long value)
	{
		writeShort((int)(value & 65535L));
		writeShort((int)(value >> 16 & 65535L));
	}

	private static void writeShort(int value)
	{
		saveBuffer[readCursor++] = (byte)(value & 255);
		saveBuffer[readCursor++] = (byte)(value >> 8 & 255);
	}

	/**
	 * Writes a length-prefixed byte string with the length in one byte; readBytes reads it back.
	 */
	private static void writeBytes(byte[] data)
	{
		saveBuffer[readCursor++] = (byte)data.length;
		System.arraycopy(data, 0, saveBuffer, readCursor, data.length);
		readCursor += data.length;
	}

	private static byte[] readBytes()
	{
		byte[] data = new byte[saveBuffer[readCursor]];
		System.arraycopy(saveBuffer, readCursor + 1, data, 0, data.length);
		readCursor += saveBuffer[readCursor] + 1;
		return data;
	}

	/**
	 * Loads or saves the single record of record store "DF" through saveBuffer. From byte 11 come
	 * the length-prefixed player name, the total score as 16 bits, then saveBuffer[10] entries of
	 * name, 32-bit score and level byte, at most 11 + 5 + 2 + 10 × 10 = 118 bytes. Bytes 0 to 10
	 * travel unchanged, so loading also restores the settings. Errors are printed, and the store
	 * is closed either way.
	 */
	private static void accessRecordStore(boolean save)
	{
		readCursor = 11;
		RecordStore store = null;
		try
		{
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("DF", true)).enumerateRecords(null, null, false);
			if(save)
			{
				writeBytes(playerName);
				writeShort(totalScore);
				for(int i = 0;i < saveBuffer[10];i++)
				{
					writeBytes(saveNames[i]);
					writeLong(saveTimes[i]);
					saveBuffer[readCursor++] = saveLevels[i];
				}
				// The first existing record is overwritten; a new one is added only when the store
				// is empty.
				if(enumeration.hasNextElement())
				{
					store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, 137);
				}
				else
				{
					store.addRecord(saveBuffer, 0, 137);
				}
			}
			else if(enumeration.hasNextElement())
			{
				store.getRecord(enumeration.nextRecordId(), saveBuffer, 0);
				playerName = readBytes();
				totalScore = readUnsignedShort(saveBuffer);
				for(int i = 0;i < saveBuffer[10];i++)
				{
					saveNames[i] = readBytes();
					saveTimes[i] = (long)readInt(saveBuffer);
					saveLevels[i] = saveBuffer[readCursor++];
				}
			}
			enumeration.destroy();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if(store != null)
			{
				store.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Freezes the level timer, loads image 16 for the menu, and enables pause-menu item 2 only for
	 * a campaign level already won (bit 128 disables an item). flags[0] marks a menu opened from
	 * play.
	 */
	private static void pauseLevel()
	{
		playTime += System.currentTimeMillis() - levelStartMillis;
		loadImage(16);
		if(saveBuffer[5] == 1 && endPhase == 2)
		{
			menuCodes[12][2] &= -129;
		}
		else
		{
			menuCodes[12][2] |= 128;
		}
		if(screenState == 2)
		{
			flags[0] = true;
		}
	}

	/**
	 * Parses "/texts.bin": a 16-bit count, four skipped bytes, then each text as a 16-bit length
	 * followed by its bytes. Texts 43 to 69 are word-wrapped into textLines and freed, and the
	 * lines are kept in textBackup.
	 */
	private static void loadTexts()
	{
		readCursor = 0;
		try
		{
			byte[] data;
			short count;
			textData = new byte[count = readUnsignedShort(data = readResource("/texts.bin", 0, null))][];
			readInt(data);
			for(int i = 0;i < count;i++)
			{
				short len = readUnsignedShort(data);
				textData[i] = new byte[len];
				System.arraycopy(data, readCursor, textData[i], 0, len);
				readCursor += len;
			}
			for(int i = 0;i < 27;i++)
			{
				wrapText(getText(43 + i), 112);
				textData[43 + i] = null;
			}
			textBackup = new byte[itemCount][];
			for(int i = 0;i < itemCount;i++)
			{
				textBackup[i] = textLines[i];
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Index of the first byte equal to target at or after from, or -1.
	 */
	private static int indexOf(byte[] data, byte target, int from)
	{
		for(int i = from;i < data.length;i++)
		{
			if(data[i] == target)
			{
				return i;
			}
		}
		return -1;
	}

	private static byte[] getText(int index)
	{
		return textData[index];
	}

	/**
	 * Opens menu screen newScreen with param as the initial selection and switches to menu mode.
	 * Menus with a title and items get a one-based selection, items with bit 128 are left out of
	 * the count, and more than four selectable items set flags[2]. Item 2 of menu 1 is enabled
	 * only when a saved campaign level exists.
	 */
	private static void changeScreen(byte newScreen, int param)
	{
		prevScreen = screenId;
		screenId = newScreen;
		currentMenu = menuCodes[newScreen];
		selectableCount = 0;
		selectedIndex = (byte)param;
		scrollTop = 0;
		itemCount = 0;
		screenState = 3;
		if(newScreen == 1)
		{
			playSound(0, true);
		}
		if(saveBuffer[4] != 1 && saveBuffer[6] != 0 && saveBuffer[3] != -1)
		{
			menuCodes[1][2] &= ~128;
		}
		else
		{
			menuCodes[1][2] |= 128;
		}
		if(currentMenu[0] != 0 && currentMenu.length - 3 > 0)
		{
			selectedIndex++;
		}
		for(int i = 1;i <= currentMenu.length - 3;i++)
		{
			if((currentMenu[i] & 128) == 0)
			{
				selectableCount++;
			}
		}
		flags[2] = selectableCount > 4;
	}

	/**
	 * Up and down move the selection cyclically over enabled items, or scroll the text when a
	 * screen has no items and more than 6 lines. Key 32 runs the left soft-key action, 64 the
	 * right one, and '5' the selected item's action; the result is that action's return value.
	 */
	private static boolean handleMenuInput()
	{
		if(selectableCount > 0)
		{
			if((pressedKeys & 514) != 0)
			{
				do
				{
					selectedIndex--;
					if(selectedIndex <= 0)
					{
						selectedIndex = (byte)(currentMenu.length - 3);
					}
				}
				while((currentMenu[selectedIndex] & 128) != 0);
			}
			else if((pressedKeys & 32772) != 0)
			{
				do
				{
					selectedIndex++;
					if(selectedIndex > currentMenu.length - 3)
					{
						selectedIndex = 1;
					}
				}
				while((currentMenu[selectedIndex] & 128) != 0);
			}
		}
		else if(itemCount > 6)
		{
			if(scrollTop < itemCount - 6 && (pressedKeys & 32772) != 0)
			{
				scrollTop = (byte)(scrollTop + 1);
				flags[1] = true;
			}
			else if(scrollTop > 0 && (pressedKeys & 514) != 0)
			{
				scrollTop = (byte)(scrollTop - 1);
				flags[1] = true;
			}
		}
		if((pressedKeys & 32) != 0)
		{
			return runMenuAction(menuActions[screenId][currentMenu.length - 2]);
		}
		if((pressedKeys & 64) != 0)
		{
			return runMenuAction(menuActions[screenId][currentMenu.length - 1]);
		}
		if((pressedKeys & 4097) != 0)
		{
			return runMenuAction(menuActions[screenId][selectedIndex]);
		}
		return false;
	}

	/**
	 * Draws up to count wrapped lines from scrollTop, 8 pixels apart, and returns the y below the
	 * last one.
	 */
	private static int drawMenuItems(Graphics graphics, int y, int count)
	{
		for(int i = 0;i < count;i++)
		{
			if(scrollTop + i >= itemCount)
			{
				break;
			}
			drawText(graphics, textLines[scrollTop + i], 8, y, (byte)3, 4, 112);
			y += 8;
		}
		return y;
	}

	/**
	 * Draws the title, up to four items 15 pixels apart, the text lines, the scroll arrows and the
	 * soft-key labels. Once the selection passes item 2 it stays in the second row, and disabled
	 * items take no space.
	 */
	private static void drawMenu(Graphics graphics, int y)
	{
		if(handleMenuInput())
		{
			return;
		}
		drawScreenFill(graphics, 2768681);
		drawCursorSprite(graphics, 0, 0, 0);
		if(screenState >= 5)
		{
			return;
		}
		if(screenId == 17 || screenId == 16 && saveBuffer[5] == 0)
		{
			y += 30;
		}
		drawText(graphics, getText(currentMenu[0] & 127), 0, y, (byte)3, 1, 128);
		y += 30;
		int first = 1;
		int cursorRow = 0;
		int rowIndex = 0;
		int maxRows = 4;
		int lastRow = currentMenu.length - 2 - 4;
		int scrollBase;
		// E.g. with selection 5, scrollBase is 3, items 4 to 7 are shown, and row 2 + 3 matches
		// the selection. lastRow keeps the window from running past the last item.
		if((scrollBase = selectedIndex - 2 - 0) >= 1)
		{
			first = scrollBase + 1;
		}
		else
		{
			scrollBase = 0;
		}
		if(first > lastRow && lastRow > 0)
		{
			scrollBase -= first - lastRow;
			first = lastRow;
		}
		int row = 1;
		for(;first < currentMenu.length - 2 && row <= maxRows;first++)
		{
			if((currentMenu[first] & 128) != 0)
			{
				// A disabled item moves y back one row while still counting it, so later items
				// shift up and row + scrollBase still matches item numbers.
				y -= 15;
				row++;
				maxRows++;
			}
			else
			{
				int rowY = y + (row - 1) * 15;
				if(selectedIndex == row + scrollBase)
				{
					drawText(graphics, getText(currentMenu[first]), 6, rowY, (byte)3, 1, 116);
					if((screenId == 17 || screenId == 2) && first == 1)
					{
						continue;
					}
					graphics.setClip(0, 0, 128, 128);
					drawCursorSprite(graphics, 1, 3 - (blinkPhase >> 1), rowY);
					drawCursorSprite(graphics, 2, 122 - (blinkPhase >> 1), rowY);
					// The arrows sway 0 to 2 pixels over a six-frame cycle.
					blinkPhase = (blinkPhase + 1) % 6;
				}
				else
				{
					drawText(graphics, getText(currentMenu[first]), 6, rowY, (byte)3, 1, 116);
				}
				row++;
			}
		}
		drawMenuItems(graphics, y, 6);
		drawSoftKeys(graphics, scrollTop > 0, scrollTop + 6 < itemCount);
		int last = currentMenu.length - 2;
		drawText(graphics, getText(currentMenu[last]), 0, 121, (byte)3, 4, 128);
		drawText(graphics, getText(currentMenu[last + 1]), 0, 121, (byte)3, 8, 128);
	}

	/**
	 * Greedy word wrap of text into textLines from itemCount on, using font 3 and the given width.
	 * Each word is measured with its trailing space, and when adding it would exceed width the
	 * line so far, trailing space included, is closed; e.g. words 50, 50 and 30 pixels wide at
	 * width 112 give two lines.
	 */
	private static void wrapText(byte[] text, int width)
	{
		int start = 0;
		int lineStart = 0;
		int lineWidth = 0;
		int lineBegin = 0;
		int end;
		for(;start <= text.length - 1;start = end + 1)
		{
			if((end = indexOf(text, (byte)32, start)) == -1)
			{
				end = text.length;
			}
			if(lineWidth + measureText(text, start, end, (byte)3) > width)
			{
				textLines[itemCount] = new byte[start - lineBegin];
				System.arraycopy(text, lineBegin, textLines[itemCount], 0, start - lineBegin);
				itemCount++;
				lineWidth = 0;
				lineBegin = start;
			}
			lineWidth += measureText(text, start, end == text.length ? end : end + 1, (byte)3);
		}
		textLines[itemCount] = new byte[start - 1 - lineBegin];
		System.arraycopy(text, lineBegin, textLines[itemCount], 0, start - 1 - lineBegin);
		itemCount++;
	}

	/**
	 * Loads a help page into textLines. Text 88 holds groups of lowercase letters separated by
	 * spaces: page index selects the group after the index-th space, and each letter picks text 78
	 * + (letter - 'a'), so "ac" wraps texts 78 and 80. With reset it also sets help screen 8's
	 * items for the first page.
	 */
	private static void loadHelpText(int index, boolean reset)
	{
		byte[] text = getText(88);
		if(index != 0)
		{
			int spaces = 0;
			for(int i = 0;i < text.length;i++)
			{
				if(text[i] == 32 && ++spaces == index)
				{
					index = i + 1;
					break;
				}
			}
		}
		int end = indexOf(text, (byte)32, index);
		scrollTop = 0;
		itemCount = 0;
		for(int i = index;i < end;i++)
		{
			wrapText(getText(78 + (text[i] - 97)), 112);
		}
		if(reset)
		{
			menuCodes[8][1] = 0;
			menuActions[8][1] = 0;
			menuActions[8][0] = 0;
			menuCodes[8][2] = 2;
			menuActions[8][2] = 19;
		}
	}

	/**
	 * Four-letter name editor. Up and down step the letter under the cursor cyclically between 'A'
	 * and 'Z', left and right move the cursor within 0..3, and the letters are drawn 10 pixels
	 * apart with a frame round the current one.
	 */
	private static void drawNameEntry(Graphics graphics)
	{
		if((pressedKeys & 32772) != 0)
		{
			if(nameBuffer[nameCursor] > 65)
			{
				nameBuffer[nameCursor]--;
			}
			else
			{
				nameBuffer[nameCursor] = 90;
			}
			flags[1] = true;
		}
		else if((pressedKeys & 514) != 0)
		{
			if(nameBuffer[nameCursor] < 90)
			{
				nameBuffer[nameCursor]++;
			}
			else
			{
				nameBuffer[nameCursor] = 65;
			}
			flags[1] = true;
		}
		if((pressedKeys & 8208) != 0)
		{
			if(nameCursor < 3)
			{
				nameCursor++;
			}
			flags[1] = true;
		}
		else if((pressedKeys & 2056) != 0)
		{
			if(nameCursor > 0)
			{
				nameCursor--;
			}
			flags[1] = true;
		}
		byte[] one = new byte[1];
		int x = 44;
		for(int i = 0;i < 4;i++)
		{
			one[0] = nameBuffer[i];
			drawText(graphics, one, x, 70, (byte)3, 0, 128);
			if(nameCursor == i)
			{
				graphics.setColor(16711680);
				graphics.drawRect(x - 1, 69, 10, 9);
			}
			x += 10;
		}
		drawSoftKeys(graphics, true, true);
	}

	/**
	 * Rounded box with horizontal lines every 2 pixels inside; an odd height is rounded up to even
	 * so the lines fit.
	 */
	private static void drawRoundBox(Graphics graphics, int x, int y, int w, int h, int borderColor, int lineColor, int fillColor, boolean filled)
	{
		graphics.setClip(0, 0, 128, 128);
		if(h % 2 != 0)
		{
			h++;
		}
		if(filled)
		{
			graphics.setColor(fillColor);
			graphics.fillRoundRect(x, y, w, h, 8, 8);
		}
		graphics.setColor(borderColor);
		graphics.drawRoundRect(x, y, w, h, 8, 8);
		graphics.setColor(lineColor);
		graphics.drawLine(x + 1 + 2, y + 2, x + w - 1 - 2, y + 2);
		for(int yy = y + 4;yy < y + h - 2;yy += 2)
		{
			graphics.drawLine(x + 1, yy, x + w - 1, yy);
		}
		graphics.drawLine(x + 1 + 2, y + h - 2, x + w - 1 - 2, y + h - 2);
	}

	/**
	 * Scroll arrows in the soft-key row, shown only when there is more to scroll in that
	 * direction.
	 */
	private static void drawSoftKeys(Graphics graphics, boolean left, boolean right)
	{
		graphics.setClip(0, 116, 128, 128);
		if(right)
		{
			drawCursorSprite(graphics, 2, 64, 122);
		}
		if(left)
		{
			drawCursorSprite(graphics, 1, 64, 116);
		}
	}

	/**
	 * Performs menu action code action & 127 and returns true only when play resumes; most actions
	 * switch screens or start loads.
	 */
	private static boolean runMenuAction(int action)
	{
		int code;
		switch(code = action & 127)
		{
		case 3:
			// Starts a new campaign at level 0 with the score and counters cleared and saved; if a
			// campaign is already running, confirmation screen 2 opens instead.
			if(saveBuffer[5] == 0)
			{
				saveBuffer[5] = 1;
				saveBuffer[6] = 1;
				totalScore = 0;
				saveBuffer[9] = 0;
				saveBuffer[4] = 0;
				byte[] save = saveBuffer;
				currentLevel = 0;
				save[3] = currentLevel;
				accessRecordStore(true);
				runMenuAction(32);
				prevScreen = 1;
				break;
			}
			changeScreen((byte)2, 0);
			break;
		case 4:
		{
			if(screenId == 17)
			{
				nameCursor = 0;
				for(int i = 0;i < 4;i++)
				{
					nameBuffer[i] = 65;
				}
				changeScreen((byte)3, 0);
				break;
			}
			currentLevel = saveBuffer[3];
			// Continue: a finished campaign resumes at level 5. Briefings are indexed by non-boss
			// level (0, 1, 3, 4 → 0 to 3), and continuing at boss level 2 or 5 restarts from level
			// 1 or 4.
			if(saveBuffer[5] == 1 && saveBuffer[4] == 1)
			{
				currentLevel = 5;
			}
			saveBuffer[5] = 1;
			changeScreen((byte)5, 0);
			int back = 0;
			if(currentLevel == 5)
			{
				currentLevel = 3;
				back = 1;
			}
			else if(currentLevel == 2)
			{
				currentLevel = 1;
			}
			else if(currentLevel > 2)
			{
				currentLevel--;
				back = 1;
			}
			for(int i = 0;i < 3;i++)
			{
				wrapText(getText(89 + currentLevel * 3 + i), 112);
			}
			if(back != 0)
			{
				currentLevel++;
			}
			playSound(1, true);
			break;
		}
		case 5:
		{
			int row;
			// Level select lists only unlocked non-boss levels: saveBuffer[7] is reduced past the
			// boss levels, e.g. 4 unlocked gives 3 rows, and items beyond that are disabled.
			if((row = saveBuffer[7]) > 2)
			{
				row--;
			}
			if(row == 5)
			{
				row--;
			}
			for(int i = 1;i <= menuCodes[6].length - 3;i++)
			{
				if(i > row)
				{
					menuCodes[6][i] |= 128;
				}
				else
				{
					menuCodes[6][i] &= ~128;
				}
			}
			changeScreen((byte)6, row - 1);
			break;
		}
		case 7:
			changeScreen((byte)18, 0);
			listScroll = 0;
			break;
		case 9:
			changeScreen((byte)7, 0);
			break;
		case 10:
			changeScreen((byte)10, 0);
			for(int i = 0;i < 6;i++)
			{
				if(i == 4)
				{
					// The version string is copied into the last 10 bytes of a padded copy of text
					// 76.
					byte[] buf = new byte[(getText(72 + i)).length + 10];
					System.arraycopy(getText(72 + i), 0, buf, 0, (getText(72 + i)).length);
					byte[] version;
					System.arraycopy((version = ((MIDlet)CMIDlet.midlet).getAppProperty("MIDlet-Version").getBytes()), 0, buf, buf.length - 10, version.length);
					wrapText(buf, 112);
				}
				else
				{
					wrapText(getText(72 + i), 112);
				}
			}
			break;
		case 11:
			changeScreen((byte)11, 0);
			break;
		case 12:
			return runMenuAction(menuActions[screenId][selectedIndex]);
		case 15:
			playerName = new byte[4];
			System.arraycopy(nameBuffer, 0, playerName, 0, 4);
			// Only a nonzero total score enters the high-score table.
			if(totalScore != 0)
			{
				storeRecord(playerName);
			}
			accessRecordStore(true);
			totalScore = 0;
			changeScreen((byte)1, 1);
			break;
		case 16:
			loadStep = 0;
			flags[3] = false;
			screenState = 5;
			playTime = 0L;
			deathCount = 0;
			break;
		case 17:
		case 19:
		{
			// Back from these screens goes to pause menu 12 while a level is in progress
			// (flags[0]), otherwise to main menu 1. From the pause menu itself, or when prevScreen
			// is 21, play resumes.
			if(prevScreen == 8 || prevScreen == 9 || prevScreen == 5 || prevScreen == 4 || prevScreen == 15 || prevScreen == 16 || prevScreen == 17 || prevScreen == 2)
			{
				if(flags[0])
				{
					prevScreen = 12;
				}
				else
				{
					prevScreen = 1;
				}
			}
			if(screenId != 12 && prevScreen != 21)
			{
				changeScreen(prevScreen, prevScreen == 1 ? 1 : 0);
				break;
			}
			runMenuAction(28);
			return true;
		}
		case 18:
		{
			saveBuffer[5] = 0;
			// Maps the selected row to a level, skipping boss level 2: rows 1 to 4 give levels 0,
			// 1, 3 and 4.
			currentLevel = (byte)(selectedIndex - 1);
			if(currentLevel == 3)
			{
				currentLevel = 4;
			}
			else if(currentLevel == 2)
			{
				currentLevel = 3;
			}
			runMenuAction(32);
			break;
		}
		case 20:
			// Help paging: on the last page the next-page item is removed and the left soft key
			// becomes "previous" (action 21). Going back brings the next-page item back, and page 0
			// the original soft key.
			pageIndex++;
			if(pageIndex >= pageCount)
			{
				pageIndex = pageCount;
				menuCodes[8][1] = 0;
				menuActions[8][1] = 0;
			}
			loadHelpText(pageIndex, false);
			menuCodes[8][2] = 32;
			menuActions[8][2] = 21;
			break;
		case 21:
			pageIndex--;
			if(pageIndex <= 0)
			{
				pageIndex = 0;
				menuCodes[8][2] = 2;
				menuActions[8][2] = 19;
			}
			menuCodes[8][1] = 31;
			menuActions[8][1] = 20;
			loadHelpText(pageIndex, false);
			break;
		case 22:
			// On screen 0 the choice sets sound off (1) or on (0), along with menu 1's toggle
			// label; on other screens the setting flips.
			if(screenId == 0)
			{
				saveBuffer[0] = (byte)(selectedIndex - 1);
				accessRecordStore(true);
				changeScreen((byte)1, 1);
				menuCodes[1][5] = (byte)(saveBuffer[0] == 0 ? 4 : 5);
			}
			else
			{
				saveBuffer[0] = (byte)(1 - saveBuffer[0]);
				menuCodes[screenId][selectedIndex] = (byte)(saveBuffer[0] == 0 ? 4 : 5);
			}
			if(saveBuffer[0] == 0)
			{
				if(!flags[0])
				{
					playSound(0, true);
				}
				break;
			}
			stopSounds();
			break;
		case 24:
		{
			changeScreen((byte)8, 0);
			byte[] term = getText(88);
			pageCount = -1;
			pageIndex = 0;
			for(int i = 0;i < term.length;i++)
			{
				if(term[i] == 32)
				{
					pageCount++;
				}
			}
			loadHelpText(0, true);
			menuCodes[8][1] = 31;
			menuActions[8][1] = 20;
			break;
		}
		case 25:
			changeScreen((byte)9, 0);
			for(int i = 0;i < textBackup.length;i++)
			{
				textLines[i] = textBackup[i];
			}
			itemCount = (byte)textBackup.length;
			break;
		case 26:
			// Confirmation result by screen: 2 starts a new campaign, 11 saves and quits, 13
			// restarts the level keeping the loaded data, and 14 leaves the level for the main
			// menu.
			switch(screenId)
			{
			case 2:
			{
				saveBuffer[5] = 1;
				saveBuffer[6] = 1;
				totalScore = 0;
				saveBuffer[9] = 0;
				saveBuffer[4] = 0;
				byte[] saveSlots = saveBuffer;
				currentLevel = 0;
				saveSlots[3] = currentLevel;
				accessRecordStore(true);
				runMenuAction(32);
				prevScreen = 1;
				break;
			}
			case 11:
				accessRecordStore(true);
				exitRequested = true;
				break;
			case 13:
				loadStep = 0;
				flags[3] = true;
				screenState = 5;
				playTime = 0L;
				break;
			case 14:
				flags[0] = false;
				sleepMillis(500);
				changeScreen((byte)1, 1);
				accessRecordStore(true);
				unloadLevel();
				killCount = 0;
				break;
			default:
				break;
			}
			break;
		case 27:
			changeScreen(prevScreen, prevScreen == 1 ? 1 : 0);
			break;
		case 28:
			messageTimer = 0;
			flags[6] = true;
			showHud = true;
			screenState = 2;
			levelStartMillis = System.currentTimeMillis();
			loadLevelImages();
			resetInput();
			return true;
		case 29:
			// After a boss level, a finished campaign (-1) closes the campaign, saves and opens
			// name entry 17; otherwise the next briefing opens.
			loadStep = 0;
			if(saveBuffer[5] == 1)
			{
				if(saveBuffer[3] == -1)
				{
					saveBuffer[4] = 1;
					saveBuffer[5] = 0;
					saveBuffer[6] = 0;
					saveBuffer[9]--;
					accessRecordStore(true);
					changeScreen((byte)17, 0);
					playSound(1, true);
					break;
				}
				runMenuAction(32);
				prevScreen = 1;
				break;
			}
			changeScreen((byte)6, 0);
			break;
		case 30:
			// Retry after a loss reloads the level as a restart.
			if(screenId == 15)
			{
				loadStep = 0;
				flags[3] = true;
				screenState = 5;
				playTime = 0L;
				break;
			}
			changeScreen((byte)13, 0);
			break;
		case 31:
			changeScreen((byte)14, 0);
			if(prevScreen == 3)
			{
				flags[0] = false;
				break;
			}
			flags[0] = true;
			break;
		case 32:
		{
			// Briefing screen 4 shows the three texts for the level's non-boss index, as in action
			// 4.
			playSound(1, true);
			changeScreen((byte)4, 0);
			int back = 0;
			if(currentLevel > 2)
			{
				currentLevel--;
				back = 1;
			}
			for(int i = 0;i < 3;i++)
			{
				wrapText(getText(89 + currentLevel * 3 + i), 112);
			}
			if(back != 0)
			{
				currentLevel++;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Draws the level result (screen 16) or the high-score list (18). The result shows a sprite
	 * animation chosen by saveBuffer[9], the kills, the level score and, in a campaign, the total
	 * score. The list shows 3 of 10 rows, scrolled by listScroll from 0 to 7.
	 */
	private static void drawLevelSummary(Graphics graphics)//关底信息
	{
		if(3 < saveBuffer[10])
		{
			if(listScroll < 7 && (pressedKeys & 32772) != 0)
			{
				listScroll++;
				flags[1] = true;
			}
			if(listScroll > 0 && (pressedKeys & 514) != 0)
			{
				listScroll--;
				flags[1] = true;
			}
		}
		// flags[1] is forced on, so the screen is redrawn every frame.
		flags[1] = true;
		if(flags[1])
		{
			int y = 47;
			if(screenId != 16)
			{
				y += 7;
			}
			if(screenId == 16 && saveBuffer[5] == 1)
			{
				if(flags[9])
				{
					drawText(graphics, getText(105), 8, y, (byte)3, 1, 112);
				}
				y += 10;
				menuCursor.setAnim(5 + saveBuffer[9], 0);
				int rowY;
				int spriteY = rowY = y + 7;
				int baseX = 128 - (Actor.getExtent(11, Actor.frames[11][5][menuCursor.frameIndex], true) & 255) >> 1;
				int offY = rowY - (Actor.anchorY[11][Actor.frames[11][5][menuCursor.frameIndex]] & 255);
				int offX = baseX - (Actor.anchorX[11][Actor.frames[11][5][menuCursor.frameIndex]] & 255);
				menuCursor.posX = offX + cameraX;
				menuCursor.posY = offY + cameraY;
				menuCursor.draw(graphics);
				y = spriteY + (7 + Actor.getExtent(11, Actor.frames[11][5][menuCursor.frameIndex] & 255, false));
			}
			if(screenId == 16 && saveBuffer[5] != 1)
			{
				y += 37;
			}
			int listY = y - 5;
			int boxH = 55;
			if(screenId == 16)
			{
				boxH = 30;
			}
			else
			{
				listY += 10;
				y += 10;
			}
			drawRoundBox(graphics, 5, listY, 118, boxH, 13462801, 5580324, 0, false);
			if(screenId == 16)
			{
				int nextY = drawStat(graphics, drawStat(graphics, y, getText(101), lastKillCount), getText(102), lastLevelScore);
				if(saveBuffer[5] == 1)
				{
					nextY += 10;
					drawStat(graphics, nextY, getText(103), totalScore);
				}
			}
			else
			{
				menuCursor.setAnim(3, 0);
				int baseX = 10 - (Actor.anchorX[11][Actor.frames[11][3 + menuCursor.animId][menuCursor.frameIndex]] & 255);
				int limit;
				if((limit = listScroll + 3) > 10)
				{
					limit = 10;
				}
				for(int i = listScroll;i < limit;i++)
				{
					Actor cursor = menuCursor;
					if(saveLevels[i] == 0)
					{
					}
					cursor.setAnim(3, 0);
					int rowY = y - (Actor.anchorY[11][Actor.frames[11][3][menuCursor.frameIndex]] & 255);
					menuCursor.posX = baseX + cameraX;
					menuCursor.posY = rowY + cameraY;
					graphics.setClip(0, 0, 128, 128);
					menuCursor.draw(graphics);
					int textY = rowY + ((Actor.getExtent(11, Actor.frames[11][3][menuCursor.frameIndex], false) & 255) - 7 >> 1);
					drawText(graphics, String.valueOf(i + 1).getBytes(), 0, textY, (byte)3, 8, 40);
					drawText(graphics, saveNames[i], 55, textY, (byte)3, 4, 128);
					drawText(graphics, (new StringBuffer()).append("").append(saveTimes[i]).toString().getBytes(), 0, textY, (byte)3, 8, 118);
					y += 15;
				}
				drawSoftKeys(graphics, listScroll > 0, listScroll + 3 < 10);
			}
			flags[1] = false;
		}
	}

	/**
	 * Draws the label left-aligned and the value right-aligned on one row, and returns the next
	 * row's y.
	 */
	private static int drawStat(Graphics graphics, int y, byte[] label, int value)
	{
		drawText(graphics, label, 8, y, (byte)3, 4, 112);
		drawText(graphics, (new StringBuffer()).append("").append(value).toString().getBytes(), 8, y, (byte)3, 8, 112);
		y += 10;
		return y;
	}

	/**
	 * Picks what the cursor points at and sets its mode. Among targetable on-screen actors it
	 * takes the one with the largest posY, preferring any other over the active actor; the
	 * candidate's type then decides the mode through mode 8, applyHeroMode or tryCommand. With no
	 * usable candidate, the mode shows whether the active actor can reach the cursor, found by
	 * findRoute unless fromSeek.
	 */
	private static void chooseTarget(boolean fromSeek)
	{
		Actor actor = actors[activeIndex];
		Actor candidate = null;
		targetActorIndex = -1;
		int best = -1;
		for(int i = 0;i < actors.length;i++)
		{
			if(actors[i] == null || actors[i].paused || !actors[i].onScreen || actors[i].type == 2 && actors[i].animId == 58 || !actors[i].containsPoint())
			{
				continue;
			}
			if(best == -1 || actors[best] != null && actors[i].posY > actors[best].posY || best == activeIndex)
			{
				best = i;
			}
		}
		if(hero.targetId != -1 && best == -1 && !flags[8])
		{
			fromSeek = false;
			flags[8] = true;
		}
		hero.targetId = best;
		if(actor != null && actor.state == 12 && actor.animId != 64)
		{
			return;
		}
		if(best != -1)
		{
			targetActorIndex = (candidate = actors[best]).teamId;
			if(candidate.type == 16)
			{
				if(flags[12])
				{
					hero.setAnim(0, 0);
					return;
				}
				int slot = findActorIndexById(candidate.teamId);
				if(hero.animId != 8 && (slot == -1 || slot == activeIndex))
				{
					hero.setAnim(8, 0);
					actor.targetId = candidate.teamId;
				}
				return;
			}
			else if(candidate.type == 7)
			{
				applyHeroMode(true, candidate);
				return;
			}
			else if(candidate.type == 5 && candidate.subtype != 2 || actor.subtype != 2 && candidate.type == 3 || actor.subtype == 2 && candidate.type == 3 && candidate.animId == 3)
			{
				applyHeroMode(false, candidate);
				return;
			}
			else if(actor.subtype == 2)
			{
				if(canAttackActor(candidate.teamId))
				{
					return;
				}
				else if(candidate.type == 3)
				{
					applyHeroMode(false, candidate);
					return;
				}
			}
			else if((actor.subtype == 0 || actor.subtype == 1) && (candidate.type != 2 || candidate.subtype != 3) && candidate.type != 0 && canDeploy(candidate.teamId))
			{
				return;
			}
		}
		// After a move order, aiAssist follows whether the cursor stands on a blocked tile;
		// otherwise it keeps its previous value.
		if(aiAssist = flags[8] ? hero.isOnTile() : aiAssist)
		{
			autoFollow = false;
			if(flags[11] && !flags[7] && hero.animId == 10 && (best == -1 || candidate.type != 2))
			{
				hero.animId = 0;
			}
		}
		else if(!fromSeek)
		{
			autoFollow = findRoute((short)actor.posX, (short)actor.posY, (short)hero.posX, (short)hero.posY);
		}
		applyHeroMode(autoFollow, candidate);
	}

	/**
	 * Tries, in priority order, the commands a subtype-2 actor may give to actor i, each with its
	 * own distance limit, mode and cost counter; returns whether one was set.
	 */
	private static boolean canAttackActor(int i)
	{
		if(actors[i].type == 0)
		{
			if(actors[i].health != actors[i].maxHealth)
			{
				if(tryCommand(14641, (short)7, i, Actor.countA))
				{
					return true;
				}
				return false;
			}
		}
		else if(actors[i].type == 2 && actors[i].subtype == 3)
		{
			if(tryCommand(11236, (short)6, i, (short)1))
			{
				return true;
			}
		}
		else
		{
			if(actors[i].type == 2 && actors[i].subtype != 3 && tryCommand(361, (short)2, i, (short)1))
			{
				return true;
			}
			else if((actors[i].type != 3 || actors[i].type == 3 && actors[i].subtype != 0) && tryCommand(8100, (short)5, i, Actor.countB))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Commands for a subtype-0 or subtype-1 actor: mode 2 first, then mode 3 (subtype 0, costing
	 * scoreA) or mode 4 (subtype 1, costing scoreB). Either of the last two nudges the cursor
	 * toward a moving type-2 target.
	 */
	private static boolean canDeploy(int i)
	{
		if(tryCommand(361, (short)2, i, (short)1))
		{
			return true;
		}
		if(actors[activeIndex].subtype == 0 && tryCommand(5476, (short)3, i, Actor.scoreA))
		{
			nudgeActor(i);
			return true;
		}
		if(actors[activeIndex].subtype == 1 && tryCommand(12544, (short)4, i, Actor.scoreB))
		{
			nudgeActor(i);
			return true;
		}
		return false;
	}

	/**
	 * Tiles pixelBuffer as a 32 x 32 pattern over the rectangle, cut off at the play-area height
	 * of 104; a negative size draws nothing.
	 */
	private static void drawPatternFill(Graphics graphics, int x, int y, int w, int h)
	{
		if(y + h > 104)
		{
			h = 104 - y;
		}
		if(h < 0 || w < 0)
		{
			return;
		}
		graphics.setClip(x, y, w, h);
		int startX = x / 32 * 32;
		int startY = y / 32 * 32;
		int endX = startX + w / 32 * 32 + 32;
		int endY = startY + h / 32 * 32 + 64;
		for(int px = startX;px < endX;px += 32)
		{
			for(int py = startY;py < endY;py += 32)
			{
				screenDirect.drawPixels(Actor.pixelBuffer, true, 0, 32, px, py, 32, 32, 0, 4444);
			}
		}
	}

	/**
	 * Width of frame 0 of animation 6 of sprite set 12, computed once and cached.
	 */
	private static int getCursorWidth()
	{
		if(cachedSpriteW == -1)
		{
			cachedSpriteW = Actor.getExtent(12, Actor.frames[12][6][0], true);
		}
		return cachedSpriteW;
	}

	private static int getCursorHeight()
	{
		if(cachedSpriteH == -1)
		{
			cachedSpriteH = Actor.getExtent(12, Actor.frames[12][6][0], false);
		}
		return cachedSpriteH;
	}

	// darkens everything outside a window around the aiming cursor with a checkerboard pattern
	private static void drawGhostPreview(Graphics graphics)
	{
		if(flags[11])
		{
			int w = getCursorWidth() - 16;
			int h = getCursorHeight() - 16;
			int x = hero.posX - (w >> 1) - cameraX;
			int y = hero.posY - (h >> 1) - cameraY;
			for(int i = 0;i < 32;i++)
			{
				for(int j = 0;j < 32;j++)
				{
					// The parity of i + j (32i is even) gives a checkerboard of values 0 and -1.
					Actor.pixelBuffer[32 * i + j] = ((32 * i + j) + i) % 2 == 0 ? (short)0 : (short)-1;
				}
			}
			// Four rectangles surround the window: above it, left, right and below.
			drawPatternFill(graphics, 0, 0, 128, y);
			drawPatternFill(graphics, 0, y, x, h);
			drawPatternFill(graphics, x + w, y, 128 - x - w, h);
			drawPatternFill(graphics, 0, y + h, 128, 104 - y - h);
			int px = x + shakeDx[shakeIndex];
			int py = y + shakeDy[shakeIndex];
			int gx = px + Actor.partX[12][6][Actor.partX[12][6].length - 1] + cameraX - 8;
			int gy = py + Actor.partY[12][6][Actor.partY[12][6].length - 1] + cameraY - 8;
			graphics.setClip(0, 0, 128, 104);
			ghostSprite.animId = 6;
			ghostSprite.setPos(gx, gy);
			ghostSprite.draw(graphics);
			if(hero.animId == 9 || hero.animId == 10)
			{
				hero.posX += shakeDx[shakeIndex];
				hero.posY += shakeDy[shakeIndex];
				hero.draw(graphics);
				hero.posX -= shakeDx[shakeIndex];
				hero.posY -= shakeDy[shakeIndex];
			}
			shakeIndex = (shakeIndex + 1) % 8;
		}
	}

	/**
	 * Clears flags[7] and sets it again only if a filter-1 trace from the active actor reaches the
	 * chosen target.
	 */
	private static void updateAimTarget()
	{
		flags[7] = false;
		if(targetActorIndex != -1)
		{
			int targetX2 = actors[targetActorIndex].posX;
			int targetY2 = actors[targetActorIndex].posY;
			traceLine(actors[activeIndex].posX, actors[activeIndex].posY, targetX2, targetY2, (byte)1, true);
		}
	}

	private static void nudgeActor(int i)
	{
		if(actors[i].type == 2 && actors[i].moving)
		{
			if(actors[i].stepY < 0)
			{
				hero.posY--;
				return;
			}
			hero.posY++;
		}
	}

	/**
	 * Line of sight from the active actor to the cursor, or to actor index when that actor is type
	 * 2. The trace must reach the end (filter 0 when fromTarget, else 1), and no type-3 actor may
	 * cross the line.
	 */
	private static boolean canReach(int index, boolean fromTarget)
	{
		int ax = actors[activeIndex].posX;
		int ay = actors[activeIndex].posY;
		int bx = hero.posX;
		int by = hero.posY;
		if(actors[index].type == 2)
		{
			bx = actors[index].posX;
			by = actors[index].posY;
		}
		int[] hit;
		if((hit = traceLine(ax, ay, bx, by, fromTarget ? (byte)0 : (byte)1, false))[0] == bx && hit[1] == by)
		{
			return findTargetActor(ax, ay, bx, by, (byte)2, (short)-1) == -1;
		}
		return false;
	}

	/**
	 * Sets the cursor mode when actor index can receive command mode. In the shaded view, success
	 * gives mode 9 and failure mode 10. Otherwise it needs cost > 0,
	 * Actor.inRange(distLimit, mode) and, except for modes 5 and 6, line of sight.
	 */
	private static boolean tryCommand(int distLimit, short mode, int index, short cost)
	{
		Actor actor;
		if((actor = actors[index]).type == 2 && actor.subtype == 6 && actor.state == 6)
		{
			return false;
		}
		if(actor.type == 5 && actor.subtype == 2 && mode == 2 && !flags[11])
		{
			return false;
		}
		if(flags[11])
		{
			if(cost > 0 && (flags[7] || canReach(index, mode == 0)))
			{
				hero.setAnim(9, 0);
				return true;
			}
			hero.setAnim(10, 0);
			return false;
		}
		else if(cost > 0 && actor.inRange(distLimit, mode) && (mode == 5 || mode == 6 || canReach(index, mode == 2)))
		{
			if(hero.animId != mode)
			{
				hero.setAnim(mode, 0);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets the cursor animation: outside the shaded view, or once its aim line is clear, 0 when
	 * seek and 1 otherwise. In the shaded view with no target, modes 9 and 10 fall back to 1.
	 */
	private static void applyHeroMode(boolean seek, Actor target)
	{
		if(!flags[11] || flags[7])
		{
			if(seek)
			{
				if(hero.animId != 0)
				{
					hero.setAnim(0, 0);
					return;
				}
			}
			else
			{
				hero.setAnim(1, 0);
			}
		}
		else if(target == null && (hero.animId == 9 || hero.animId == 10))
		{
			hero.setAnim(1, 0);
		}
	}

	/**
	 * Inserts totalScore into the high-score table, which is kept in descending order with ties
	 * placed after equal scores; e.g. 900, 500, 300 plus a new 500 gives 900, 500, 500, 300. A
	 * full table drops its last entry, and a score below every entry of a full table is not added.
	 */
	private static void storeRecord(byte[] name)//存储记录
	{
		int slot = 0;
		int i2;
		for(i2 = 0;i2 < saveBuffer[10] && totalScore <= saveTimes[i2];i2++)
		{
		}
		if(i2 == saveBuffer[10])
		{
			if(saveBuffer[10] < 10)
			{
				saveNames[i2] = new byte[4];
				System.arraycopy(name, 0, saveNames[i2], 0, 4);
				saveTimes[i2] = (long)totalScore;
				saveLevels[i2] = saveBuffer[9];
				saveBuffer[10]++;
				return;
			}
		}
		else
		{
			if(saveBuffer[10] < 10)
			{
				saveBuffer[10]++;
			}
			for(int i3 = saveBuffer[10] - 1;i3 > i2;i3--)
			{
				saveNames[i3] = saveNames[i3 - 1];
				saveTimes[i3] = saveTimes[i3 - 1];
				saveLevels[i3] = saveLevels[i3 - 1];
			}
			saveNames[i2] = name;
			saveTimes[i2] = (long)totalScore;
			saveLevels[i2] = saveBuffer[9];
		}
	}

	// big-endian 32-bit entry of the angle table loaded from the resources
	private static int readAngleEntry(int toAngle)
	{
		// Four bytes per degree.
		int offset = toAngle << 2;
		return ((angleTable[offset] & 255) << 24) | ((angleTable[offset + 1] & 255) << 16) | ((angleTable[offset + 2] & 255) << 8) | (angleTable[offset + 3] & 255);
	}

	/**
	 * Buckets an angle for mapAngleToDir: below 40 gives 0, 40 to 54 gives 45, 55 to 71 gives 65,
	 * 72 to 84 gives 80, and 85 or more gives 90.
	 */
	private static int quantizeAngle(int angle)
	{
		if(angle < 40)
		{
			return 0;
		}
		if(angle < 55)
		{
			return 45;
		}
		if(angle < 72)
		{
			return 65;
		}
		if(angle < 85)
		{
			return 80;
		}
		return 90;
	}

	/**
	 * Sine from the quarter-wave table by symmetry: e.g. 200 gives -entry(20), and -30 becomes
	 * 330, giving -entry(30); values above 360 wrap round.
	 */
	private static int sinScaled(int angle)
	{
		if(angle < 0)
		{
			return sinScaled(angle + 360);
		}
		if(angle <= 90)
		{
			return readAngleEntry(angle);
		}
		if(angle > 90 && angle <= 180)
		{
			return readAngleEntry(180 - angle);
		}
		if(angle > 180 && angle <= 270)
		{
			return -readAngleEntry(angle - 180);
		}
		if(angle > 270 && angle <= 360)
		{
			return -readAngleEntry(360 - angle);
		}
		return sinScaled(angle - 360);
	}

	/**
	 * Starts sound index unless sound is off, the index is outside 0..4, or it is already the
	 * current sound and its state is 0. restart stops everything first, and any sound still in
	 * state 0 is stopped before playing.
	 */
	public static void playSound(int index, boolean restart)
	{
		if(saveBuffer[0] != 1 && index >= 0 && index < 5 && (sounds[index] == null || currentSound != index || sounds[index].getState() != 0))
		{
			if(restart)
			{
				stopSounds();
			}
			try
			{
				if(isSoundPlaying())
				{
					stopSounds();
				}
				if(sounds[index] != null)
				{
					sounds[index].play(1);
				}
				currentSound = index;
			}
			catch(Exception e)
			{
				return;
			}
		}
	}

	private static boolean isSoundPlaying()
	{
		try
		{
			if(sounds != null)
			{
				for(int i = 0;i < sounds.length;i++)
				{
					if(sounds[i] != null && sounds[i].getState() == 0)
					{
						return true;
					}
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Stops every sound; while paused it first remembers the current one, so showNotify can
	 * restart it.
	 */
	private static void stopSounds()
	{
		if(paused)
		{
			savedSound = currentSound;
		}
		try
		{
			if(sounds != null)
			{
				for(int i = 0;i < sounds.length;i++)
				{
					if(sounds[i] != null)
					{
						sounds[i].stop();
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
}
