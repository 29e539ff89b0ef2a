import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: line of sight, path finding round walls, the save record and its
 * high-score table, menu item enabling, level scoring, damage and death.
 */
public class RulesTest extends Emu
{
	@BeforeClass
	public static void boot() throws Exception
	{
		start();
	}

	/** A map from rows of '.' (floor), '#' (wall) and 'o' (wall of tile type 2), 8 px a tile. */
	static void map(String... rows)
	{
		AppController.mapWidth = (byte)rows[0].length();
		AppController.mapHeight = (byte)rows.length;
		AppController.maxTileX = rows[0].length() * 8 - 1;
		AppController.maxTileY = rows.length * 8 - 1;
		AppController.tileKinds = new byte[] {0, 0x01, 0x41};
		AppController.mapData = new byte[rows.length * rows[0].length()];
		for(int i = 0;i < AppController.mapData.length;i++)
		{
			AppController.mapData[i] = (byte)".#o".indexOf(rows[i / rows[0].length()].charAt(i % rows[0].length()));
		}
		AppController.actors = new Actor[0];
		AppController.actorCount = 0;
	}

	@Test
	public void traceLineStopsAtTheFirstWallPixel()
	{
		map("........",
			"...#....",
			"...#..o.",
			"........");
		assertArrayEquals("open", new int[] {60, 4}, AppController.traceLine(4, 4, 60, 4, (byte)0, false));
		assertArrayEquals("shallow", new int[] {24, 13}, AppController.traceLine(4, 4, 60, 28, (byte)0, false));
		assertArrayEquals("steep, upward", new int[] {24, 15}, AppController.traceLine(20, 31, 27, 0, (byte)0, false));
		assertArrayEquals("filter 2 passes other walls", new int[] {48, 20}, AppController.traceLine(4, 20, 60, 20, (byte)2, false));
		assertArrayEquals("filter -1", new int[] {4, 20}, AppController.traceLine(4, 20, 60, 20, (byte)-1, false));
		// In the scope view an open marked line is recorded in flags[7]; a blocked one is not.
		AppController.flags[11] = true;
		AppController.flags[7] = false;
		AppController.traceLine(4, 12, 60, 12, (byte)0, true);
		assertFalse(AppController.flags[7]);
		AppController.traceLine(4, 4, 60, 4, (byte)0, true);
		assertTrue(AppController.flags[7]);
		AppController.flags[11] = false;
	}

	@Test
	public void planPathGoesRoundWalls()
	{
		// A wall in column 4 down to y 47 and a ledge in row 2. Area 0 (x 0-31) has waypoints
		// (28,12) and (20,56), area 1 (x 32-63) has (56,40) and (48,56); (20,56) leads on to
		// (48,56).
		map("....#...", "....#...", "###.#...", "....#...", "....#...", "....#...", "........", "........");
		AppController.gridSize = 2;
		AppController.nodeNextHop = new byte[] {-1, 1, 0, -1};
		AppController.nodeNext = new byte[] {-1, -1, 1, 1, 1, 1, -1, -1};
		AppController.nodeBounds = new short[] {0, 31, 0, 63, 32, 63, 0, 63};
		AppController.nodeCount = new byte[] {2, 2};
		AppController.nodeX = new short[][] {{28, 20}, {56, 48}};
		AppController.nodeY = new short[][] {{12, 56}, {40, 56}};
		AppController.nodeAdj = new byte[][] {{-1, 1, 0, -1}, {-1, 1, 0, -1}};
		Actor a = new Actor();
		assertTrue(AppController.planPath(a, (short)8, (short)8, (short)56, (short)8));
		assertEquals(4, a.pathLength);
		assertArrayEquals(new short[] {28, 20, 48, 56}, java.util.Arrays.copyOf(a.pathX, 4));
		assertArrayEquals(new short[] {12, 56, 56, 8}, java.util.Arrays.copyOf(a.pathY, 4));
		assertTrue("open line: the goal alone", AppController.planPath(a, (short)8, (short)8, (short)24, (short)4));
		assertEquals(1, a.pathLength);
		assertEquals(24, a.pathX[0]);
		AppController.nodeNextHop[1] = -1;
		assertFalse("no chain of areas", AppController.planPath(a, (short)8, (short)8, (short)56, (short)8));
		assertEquals(1, a.pathLength);
	}

	@Test
	public void cursorOverAWallShowsNoWay()
	{
		// Level 0's 3x5 wall block spans x 144-167, y 120-159; the cursor steps in from the floor.
		play(0);
		AppController.hero.setPos(132, 140);
		press(RIGHT);
		assertEquals("walk ring on the floor", 0, AppController.hero.animId);
		AppController.hero.setPos(156, 140);
		press(RIGHT);
		assertEquals("red cross on the wall", 1, AppController.hero.animId);
		AppController.hero.setPos(132, 140);
		press(RIGHT);
		assertEquals(0, AppController.hero.animId);
	}

	@Test
	public void saveRecordRoundTrip() throws Exception
	{
		byte[] settings = {1, 0, 0, 4, 0, 1, 1, 5, 5, 2};
		System.arraycopy(settings, 0, AppController.saveBuffer, 0, 10);
		set("playerName", "ZOEY".getBytes());
		set("totalScore", (short)31000);
		long[] times = (long[])get("saveTimes");
		times[0] = 70000;
		byte[][] names = ((byte[][])get("saveNames")).clone();
		long[] timesBefore = times.clone();
		byte[] levelsBefore = ((byte[])get("saveLevels")).clone();
		call("accessRecordStore", true);
		call("accessRecordStore", true);
		java.util.Arrays.fill(AppController.saveBuffer, (byte)0);
		set("playerName", null);
		set("totalScore", (short)0);
		java.util.Arrays.fill(times, 0);
		java.util.Arrays.fill((byte[][])get("saveNames"), null);
		call("accessRecordStore", false);
		for(int i = 0;i < 10;i++)
		{
			assertEquals(settings[i], AppController.saveBuffer[i]);
			assertArrayEquals(names[i], ((byte[][])get("saveNames"))[i]);
		}
		assertEquals(10, AppController.saveBuffer[10]);
		assertArrayEquals(timesBefore, times);
		assertArrayEquals(levelsBefore, (byte[])get("saveLevels"));
		assertEquals("ZOEY", new String((byte[])get("playerName")));
		assertEquals((short)31000, get("totalScore"));
		RecordStore store = RecordStore.openRecordStore("DF", false);
		assertEquals("saving again overwrites the one record", 1, store.getNumRecords());
		assertEquals(137, store.getRecordSize(store.getNextRecordID() - 1));
		store.closeRecordStore();
	}

	@Test
	public void highScoreInsertion()
	{
		long[] times = (long[])get("saveTimes");
		byte[][] names = (byte[][])get("saveNames");
		long[] start = {900, 500, 300};
		System.arraycopy(start, 0, times, 0, 3);
		AppController.saveBuffer[10] = 3;
		// A tie goes after the equal score; a score below all is appended while there is room.
		insert("TIES", 500);
		insert("LAST", 100);
		assertArrayEquals(new long[] {900, 500, 500, 300, 100}, java.util.Arrays.copyOf(times, 5));
		assertEquals("TIES", new String(names[2]));
		assertEquals("LAST", new String(names[4]));
		for(int i = 0;i < 10;i++)
		{
			times[i] = 1000 - 100 * i;
		}
		AppController.saveBuffer[10] = 10;
		// A full table drops its last entry for a better score and takes no worse one.
		insert("MIDL", 550);
		insert("WORS", 50);
		assertEquals(10, AppController.saveBuffer[10]);
		assertArrayEquals(new long[] {1000, 900, 800, 700, 600, 550, 500, 400, 300, 200}, times);
		assertEquals("MIDL", new String(names[5]));
	}

	static void insert(String name, int score)
	{
		set("totalScore", (short)score);
		AppController.saveBuffer[9] = 3;
		call("storeRecord", (Object)name.getBytes());
	}

	@Test
	public void menuItemEnabling()
	{
		// Continue needs a saved level, a started campaign and one not finished.
		byte[][] levelFinishedStartedEnabled = {{-1, 0, 1, 0}, {3, 0, 1, 1}, {3, 1, 1, 0}, {3, 0, 0, 0}};
		for(byte[] c : levelFinishedStartedEnabled)
		{
			AppController.saveBuffer[3] = c[0];
			AppController.saveBuffer[4] = c[1];
			AppController.saveBuffer[6] = c[2];
			menu(1);
			assertEquals(c[3] == 1, (((byte[][])get("menuCodes"))[1][2] & 128) == 0);
		}
		// Level select lists the unlocked non-boss levels: 2, 3 and 6 unlocked levels give 2, 2
		// and 4 rows, the last selected.
		int[][] unlockedRows = {{2, 2}, {3, 2}, {6, 4}};
		for(int[] c : unlockedRows)
		{
			AppController.saveBuffer[7] = (byte)c[0];
			call("runMenuAction", 5);
			byte[] m = ((byte[][])get("menuCodes"))[6];
			for(int row = 1;row <= 4;row++)
			{
				assertEquals("unlocked " + c[0] + " row " + row, row <= c[1], (m[row] & 128) == 0);
			}
			assertEquals(c[1], num("selectedIndex"));
		}
	}

	@Test
	public void levelScoring()
	{
		AppController.saveBuffer[5] = 1;
		AppController.saveBuffer[7] = 1;
		AppController.saveBuffer[9] = 0;
		set("totalScore", (short)100);
		// Level 0 won in 245 s with 30 kill points, players at 300 and 100 health and one lost:
		// 30 + (600 - 245) + (300 + 100) + (100 + 100) + 500.
		end(2, 0, 245, 30, 300, -1, 100);
		assertEquals(1485, AppController.lastLevelScore);
		assertEquals(0, AppController.levelScore);
		assertEquals(1585, ((Number)get("totalScore")).intValue());
		assertEquals(1, AppController.currentLevel);
		assertEquals("level 1 unlocked", 2, AppController.saveBuffer[7]);
		assertEquals(1, AppController.saveBuffer[3]);
		assertEquals("no losses", 1, AppController.saveBuffer[9]);
		assertEquals("summary", 16, screen());
		// Over 600 s gives no time bonus; the next level, boss level 2, loads at once and earns no
		// no-loss count.
		end(2, 1, 700, 0, 400);
		assertEquals(1000, AppController.lastLevelScore);
		assertEquals(1, AppController.saveBuffer[9]);
		assertEquals(5, AppController.screenState);
		// Winning level 5 finishes the campaign with every level unlocked.
		end(2, 5, 10, 0, 400);
		assertEquals(-1, AppController.currentLevel);
		assertEquals(-1, AppController.saveBuffer[3]);
		assertEquals(6, AppController.saveBuffer[7]);
		end(4, 3, 10, 0, 400);
		assertEquals("lost", 15, screen());
		assertEquals(3, AppController.currentLevel);
	}

	/** Runs the last step of a level's end (phase 2 won, 4 lost); health -1 is a lost player. */
	static void end(int phase, int level, int seconds, int points, int... health)
	{
		Actor[] a = new Actor[health.length];
		for(int i = 0;i < a.length;i++)
		{
			if(health[i] >= 0)
			{
				a[i] = new Actor();
				a[i].health = health[i];
			}
		}
		AppController.actors = a;
		AppController.actorCount = AppController.playerCount = a.length;
		set("playTime", seconds * 1000L);
		set("levelStartMillis", System.currentTimeMillis());
		set("deathCount", (byte)0);
		AppController.levelScore = (short)points;
		AppController.currentLevel = (byte)level;
		AppController.endPhase = (byte)phase;
		AppController.stateTimer = 1;
		call("updateLevelEnd");
	}

	@Test
	public void damageAndDeath()
	{
		AppController.currentLevel = 0;
		call("runMenuAction", 16);
		assertTrue(until(() -> AppController.screenState == 2, 40));
		Actor p = AppController.actors[0];
		int e = 3;
		while(AppController.actors[e].type != 2 || AppController.actors[e].subtype == 3)
		{
			e++;
		}
		Actor enemy = AppController.actors[e];
		assertEquals(128, enemy.health);
		// A blast takes 200 from a player once, and kills an enemy, which then scores 10.
		blast(0, p);
		blast(1, enemy);
		frame();
		frame();
		assertEquals(800 - 200, p.health);
		frame();
		assertEquals(800 - 200, p.health);
		final int k = e;
		assertTrue(until(() -> AppController.actors[k] == null, 100));
		assertEquals(10, AppController.levelScore);
		assertEquals(1, AppController.killCount);
	}

	static void blast(int slot, Actor at)
	{
		Actor.spriteData[slot] = 2;
		Actor.slotX[slot] = (short)at.getAnchor(true);
		Actor.slotY[slot] = (short)at.getAnchor(false);
	}
}
