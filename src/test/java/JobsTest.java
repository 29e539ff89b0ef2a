/*
 * Every test drives the one MIDlet that boot starts, through Emu's key and frame helpers, and
 * reads or sets AppController's statics to arrange a case and check its result. Because every test
 * shares that process, a test first writes the saveBuffer bytes it depends on (sound flag, saved
 * level, campaign flag, unlocked count) rather than trusting what an earlier job left. Several
 * jobs reset a saved byte and then reload the record store, so a value read back proves it was
 * written rather than left in memory. Screens are checked by screen() ids and by screenState (2 in
 * play, 3 in menus, 5 loading).
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test per job in README's list ("The jobs"), each driving the MIDlet started in MicroEmulator
 * through its keys. Jobs run in name order in one JVM; exit (job 18) ends the MIDlet, so its
 * name sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Emu
{
	/**
	 * start returns at once when a MIDlet is already running, so a second test class in the same
	 * JVM reuses this session and its state.
	 */
	@BeforeClass
	public static void boot() throws Exception
	{
		start();
	}

	@Test
	public void job01SplashAndLoading()
	{
		// Two splash screens of at least 2 s each, every startup step run, then the sound question.
		assertTrue(splashMillis >= 4000);
		// levelTable must be loaded and loadStep past 22 before the first menu is shown;
		// splashMillis is measured from the Headless launch to screenState 3.
		assertTrue(AppController.loadStep > 22);
		assertNotNull(AppController.levelTable);
		assertEquals(0, screen());
		// saveBuffer[10] holds the high-score entry count (RulesTest's insertion test raises it
		// from 3 to 5 and caps it at 10), so 10 means a full default table.
		assertEquals(10, AppController.saveBuffer[10]);
	}

	@Test
	public void job02SoundPrompt()
	{
		menu(0);
		// On screen 0, DOWN then FIRE takes the second answer, which stores 1 in saveBuffer[0]
		// (sound off, as job12's "sound off" check also reads it) and opens main menu 1.
		press(DOWN, FIRE);
		assertEquals(1, screen());
		assertEquals(1, AppController.saveBuffer[0]);
		assertEquals(5, ((byte[][])get("menuCodes"))[1][5]);
		// The setting is saved: it comes back from the record store.
		AppController.saveBuffer[0] = 0;
		call("accessRecordStore", false);
		assertEquals(1, AppController.saveBuffer[0]);
		// Main menu item 5 turns sound back on and starts the menu tune.
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(0, AppController.saveBuffer[0]);
		assertEquals(0, AppController.currentSound);
	}

	@Test
	public void job03MainMenu()
	{
		// A saved level of -1 disables Continue (item 2), so DOWN from item 1 jumps to 3, and two
		// UPs go 3 to 1 and then wrap to 8.
		AppController.saveBuffer[3] = -1;
		menu(1);
		press(DOWN);
		assertEquals("disabled Continue is skipped", 3, num("selectedIndex"));
		press(UP, UP);
		assertEquals("the selection wraps to the last item", 8, num("selectedIndex"));
		// Items 3 to 8 open mission select, high scores, help, about and the exit question; the
		// left soft key comes back.
		int[][] itemScreen = {{3, 6}, {4, 18}, {6, 7}, {7, 10}, {8, 11}};
		// Each pair is a menu item and the screen it opens; menu(1) is reopened every time so pick
		// counts down from the menu's fresh selection.
		for(int[] is : itemScreen)
		{
			menu(1);
			pick(is[0]);
			assertEquals(is[1], screen());
			press(SOFT_L);
			assertEquals(1, screen());
		}
		menu(1);
		// -5 has no constant in Emu; after DOWN lands on item 3, this key must open screen 6 as
		// FIRE would.
		press(DOWN, -5);
		assertEquals("the centre select key chooses as '5' does", 6, screen());
	}

	@Test
	public void job04NewGame()
	{
		// With no campaign running (saveBuffer[5] 0) and no saved level, New game goes straight to
		// the briefing without asking.
		AppController.saveBuffer[5] = 0;
		AppController.saveBuffer[3] = -1;
		menu(1);
		press(FIRE);
		assertEquals("briefing", 4, screen());
		assertTrue(lines().contains(text(89)));
		assertEquals(0, AppController.currentLevel);
		// Overwriting the saved level with 3 before reloading proves New game wrote 0 to the
		// record store.
		AppController.saveBuffer[3] = 3;
		call("accessRecordStore", false);
		assertEquals("campaign saved at level 0", 0, AppController.saveBuffer[3]);
		assertEquals(1, AppController.saveBuffer[5]);
		// With a campaign running, New game asks first: No keeps it, Yes starts again.
		press(SOFT_L);
		// Pretending a campaign is saved at level 3 makes FIRE open question screen 2; SOFT_L (No)
		// returns with level 3 intact, and FIRE then SOFT_R (Yes) resets it to 0.
		AppController.saveBuffer[3] = 3;
		press(FIRE);
		assertEquals(2, screen());
		press(SOFT_L);
		assertEquals(1, screen());
		assertEquals(3, AppController.saveBuffer[3]);
		press(FIRE, SOFT_R);
		assertEquals(4, screen());
		assertEquals(0, AppController.saveBuffer[3]);
	}

	@Test
	public void job05Continue()
	{
		// A campaign saved at level 3 continues there; one saved at boss level 2 replays level 1.
		byte[][] savedShown = {{3, 3, 95}, {2, 1, 92}};
		for(byte[] c : savedShown)
		{
			AppController.saveBuffer[3] = c[0];
			// Unfinished ([4] 0) and started ([6] 1) with a saved level enable Continue, so DOWN
			// then FIRE picks it.
			AppController.saveBuffer[4] = 0;
			AppController.saveBuffer[5] = 0;
			AppController.saveBuffer[6] = 1;
			menu(1);
			press(DOWN, FIRE);
			assertEquals(5, screen());
			assertEquals(c[1], AppController.currentLevel);
			assertEquals(1, AppController.saveBuffer[5]);
			assertTrue(lines().contains(text(c[2])));
		}
	}

	@Test
	public void job06LevelSelect()
	{
		AppController.saveBuffer[3] = -1;
		// Four unlocked levels list 0, 1 and 3 on rows 1-3 (boss level 2 has no row); selection
		// starts on row 3, DOWN skips locked row 4 and wraps to 1, and UP returns to 3.
		AppController.saveBuffer[7] = 4;
		menu(1);
		press(DOWN, FIRE);
		assertEquals(6, screen());
		assertEquals("starts on the last unlocked row", 3, num("selectedIndex"));
		press(DOWN);
		assertEquals("locked row 4 is skipped", 1, num("selectedIndex"));
		press(UP, FIRE);
		assertEquals(4, screen());
		assertEquals("row 3 is level 3 (boss level 2 is not listed)", 3, AppController.currentLevel);
		assertEquals("not a campaign", 0, AppController.saveBuffer[5]);
		assertTrue(lines().contains(text(95)));
	}

	@Test
	public void job07LevelLoading()
	{
		AppController.saveBuffer[5] = 0;
		AppController.saveBuffer[3] = -1;
		menu(1);
		// FIRE opens the briefing directly (no campaign), and its SOFT_R starts loading
		// (screenState 5), which must reach play within 40 frames.
		press(FIRE, SOFT_R);
		assertEquals(5, AppController.screenState);
		assertTrue(until(() -> AppController.screenState == 2, 40));
		assertEquals(3, AppController.playerCount);
		assertNotNull(AppController.hero);
		assertNotNull(AppController.nodeX);
		assertTrue(AppController.mapData.length > 0);
		for(int i = 0;i < 20;i++)
		{
			frame();
		}
	}

	@Test
	public void job08CursorSelectWalkAndGroupMove()
	{
		play(0);
		Actor[] a = AppController.actors;
		Actor hero = AppController.hero;
		// Holding a direction moves the cursor, faster the longer it is held.
		int x = hero.posX;
		// keyPressed without a release holds RIGHT through six frames, so the cursor (hero) moves
		// by hold, not by single steps, and must cover more than 12 px.
		app.keyPressed(RIGHT);
		for(int i = 0;i < 6;i++)
		{
			frame();
		}
		app.keyReleased(RIGHT);
		assertTrue(hero.posX - x > 12);
		// '0' cycles activeIndex through the three soldiers: one press gives 1, two more wrap back
		// to 0.
		press('0');
		assertEquals(1, AppController.activeIndex);
		press('0', '0');
		assertEquals(0, AppController.activeIndex);
		// '5' walks the soldier to the cursor in the room above, round the wall through its gap.
		hero.setPos(108, 84);
		// The frame after moving the cursor lets the game see its new place before FIRE issues the
		// order.
		frame();
		press(FIRE);
		// More than one path point means planPath had to add a waypoint, as the straight line to
		// the goal is blocked.
		assertTrue("a waypoint before the goal", a[0].pathLength > 1);
		assertTrue(walk(a[0]));
		assertTrue(Math.abs(a[0].posX - 108) < 6 && Math.abs(a[0].posY - 84) < 6);
		// '#' moves the whole squad to the cursor in formation.
		hero.setPos(60, 150);
		frame();
		press('#');
		assertTrue(walk(a[0]) && walk(a[1]) && walk(a[2]));
		for(int i = 0;i < 3;i++)
		{
			assertTrue(Math.abs(a[i].posX - 60) <= 12 && Math.abs(a[i].posY - 150) <= 12);
		}
	}

	/** Runs frames until the soldier stands still, failing if it ever stands in a wall. */
	static boolean walk(Actor s)
	{
		// The assertion inside the condition runs every frame, so a single frame with the soldier
		// on a solid tile fails the test; state 0 ends the wait within 300 frames.
		return until(() -> {
			assertEquals(0, AppController.isSolid(s.posX, s.posY));
			return s.state == 0;
		}, 300);
	}

	@Test
	public void job09Commands()
	{
		play(0);
		Actor heavy = find(2, 5);
		// aim returns the cursor mode, which here depends on distance: 40 px from the heavy gives
		// mode 3 (rifle), 12 px gives mode 2 (knife).
		assertEquals("rifle", 3, aim(0, heavy, -40, 0));
		press(FIRE);
		assertTrue(until(() -> heavy.health < 128, 10));
		assertEquals("knife", 2, aim(0, heavy, -12, 0));
		press(FIRE);
		// A killed enemy is taken out of the actors array, so contains turns false.
		assertTrue(until(() -> !Arrays.asList(AppController.actors).contains(heavy), 60));
		// Reloading level 0 gives fresh actors, since the heavy was already killed.
		play(0);
		Actor target = find(2, 5);
		aim(1, target, -40, 0);
		// '*' turns on the scope view (flags[11]); the second '*' below turns it off before the
		// grenade steps.
		press('*');
		frame();
		assertTrue("scope view", AppController.flags[11]);
		assertEquals("sniper in the scope", 9, aim(1, target, -40, 0));
		press(FIRE);
		assertTrue(until(() -> target.health <= 0, 10));
		press('*');
		Actor rifleman = find(2, 0), mine = find(2, 3), soldier = AppController.actors[0];
		assertEquals("grenade", 5, aim(2, rifleman, 40, 0));
		press(FIRE);
		assertTrue(until(() -> rifleman.health <= 0, 100));
		Actor crate = find(5, 2);
		// Actor.bonusTimer reaching -10 is taken as the previous grenade finished, so the next
		// throw is not blocked by it.
		assertTrue("the last grenade is done", until(() -> Actor.bonusTimer == -10, 20));
		assertEquals("grenade on the explosive target", 5, aim(2, crate, -40, 0));
		press(FIRE);
		assertTrue(until(() -> crate.dead, 100));
		assertEquals("disarm", 6, aim(2, mine, 20, 0));
		// Health is recorded before disarming; losing less than 100 afterwards shows the mine was
		// removed without exploding on soldier 2.
		int health = AppController.actors[2].health;
		press(FIRE);
		assertTrue(until(() -> mine.dead, 100));
		frame();
		frame();
		assertTrue("disarmed, not set off", AppController.actors[2].health > health - 100);
		// Lowering health to 300 leaves room for healing to bring it to 500.
		soldier.health = 300;
		assertEquals("heal", 7, aim(2, soldier, 30, 0));
		press(FIRE);
		assertTrue(until(() -> soldier.health == 500, 60));
		assertEquals("mounted gun", 8, aim(0, find(16, 0), -20, 0));
		press(FIRE);
		assertTrue(until(() -> soldier.state == 12, 60));
		// The manned gun, aimed at an enemy up the road, takes health from it.
		Actor gunner = find(2, 2);
		AppController.actors[1].setPos(60, 150);
		gunner.setPos(196, 84);
		int gunnerHealth = gunner.health;
		// Putting the cursor on the gunner's anchor points the manned gun at it; health must fall
		// within 60 frames.
		AppController.hero.setPos(gunner.getAnchor(true), gunner.getAnchor(false));
		assertTrue("gun fire hits", until(() -> gunner.health < gunnerHealth, 60));
	}

	/** Selects a soldier, stands it at an offset from target with the cursor on target; the cursor mode. */
	static int aim(int soldier, Actor target, int dx, int dy)
	{
		// Presses '0' until the wanted soldier is active; this relies on '0' cycling through every
		// player.
		while(AppController.activeIndex != soldier)
		{
			press('0');
		}
		AppController.actors[soldier].setPos(target.posX + dx, target.posY + dy);
		AppController.hero.setPos(target.getAnchor(true), target.getAnchor(false));
		// Four frames let the cursor settle on its mode for the new positions before animId is
		// read.
		for(int i = 0;i < 4;i++)
		{
			frame();
		}
		return AppController.hero.animId;
	}

	@Test
	public void job10EnemyAI() throws Exception
	{
		play(0);
		Actor patrol = find(2, 0), heavy = find(2, 5), soldier = AppController.actors[0];
		int x = patrol.posX, y = patrol.posY;
		soldier.setPos(heavy.posX - 40, heavy.posY);
		AppController.hero.setPos(heavy.posX - 60, heavy.posY);
		// Soldier 0 starts at 800 health in level 0 (RulesTest's damage check), so any hit brings
		// it below 800.
		assertTrue("shoots a soldier in sight", until(() -> soldier.health < 800, 100));
		assertTrue("patrols", until(() -> patrol.posX != x || patrol.posY != y, 200));
		play(0);
		// The ambusher lies hidden until a soldier comes into its sight, then rises.
		Actor ambusher = find(2, 6), fresh = AppController.actors[0];
		frame();
		assertEquals(6, ambusher.state);
		// dirOffsets[facing] is a one-step direction; times 30 it puts the soldier 30 px straight
		// ahead of the ambusher.
		fresh.setPos(ambusher.posX + AppController.dirOffsets[ambusher.facing][0] * 30, ambusher.posY + AppController.dirOffsets[ambusher.facing][1] * 30);
		assertTrue(until(() -> ambusher.state != 6, 30));
		assertEquals("rises", 7, ambusher.state);
		// The respawning enemy, once dead, comes back at its path's first point after its delay.
		Actor back = find(2, 4);
		back.health = 0;
		assertTrue(until(() -> back.paused, 100));
		long t = System.currentTimeMillis();
		// The respawn delay runs on wall-clock time, so frames are spaced by sleeps; it must take
		// over 1 s and is capped at 5 s.
		while(back.paused && System.currentTimeMillis() - t < 5000)
		{
			Thread.sleep(20);
			frame();
		}
		assertTrue(System.currentTimeMillis() - t > 1000);
		assertTrue(Arrays.asList(AppController.actors).contains(back));
		assertEquals(back.maxHealth, back.health);
		assertEquals(back.pathX[0], back.posX);
		assertEquals(back.pathY[0], back.posY);
	}

	@Test
	public void job11Hud()
	{
		play(0);
		frame();
		assertEquals("full health bar", 20, healthBar());
		int portrait = pixel(10, 110);
		AppController.actors[0].health = 400;
		frame();
		// The bar lights health*19/max+1 pixels: 400*19/800+1 = 10, and full health gives 20.
		assertEquals(400 * 19 / 800 + 1, healthBar());
		press('0');
		assertNotEquals("the next soldier's portrait", portrait, pixel(10, 110));
		AppController.actors[2].hitTimer = 3;
		frame();
		assertEquals("red frame while hit", 0xFF0000, pixel(1, 50));
	}

	static int pixel(int x, int y)
	{
		int[] p = new int[1];
		shot.getRGB(p, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte so pixels compare as plain 0xRRGGBB.
		return p[0] & 0xFFFFFF;
	}

	/** Lit pixels of the active soldier's health bar (row 119). */
	static int healthBar()
	{
		int n = 0;
		for(int x = 0;x < 22;x++)
		{
			int p = pixel(x, 119);
			// A pixel counts as lit when its red or green channel exceeds 100.
			n += Math.max(p >> 16 & 255, p >> 8 & 255) > 100 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void job12PauseMenuAndHelp()
	{
		// Sound starts on so pick(5) below switches it to off (1).
		AppController.saveBuffer[0] = 0;
		play(0);
		press(SOFT_R);
		assertEquals(12, screen());
		press(FIRE);
		assertEquals("resume", 2, AppController.screenState);
		set("playTime", 0L);
		set("levelStartMillis", System.currentTimeMillis() - 5000);
		// With playTime 0 and the level started 5 s ago, opening help must add those 5 s to
		// playTime.
		press('1');
		assertEquals("in-game help", 8, screen());
		press(SOFT_L);
		assertEquals(2, AppController.screenState);
		assertEquals("the 5 s played before help count", 5, ((Long)get("playTime")) / 1000);
		press(SOFT_R);
		set("levelStartMillis", System.currentTimeMillis() - 5000);
		app.hideNotify();
		assertEquals("a hide over the pause menu adds no time", 5, ((Long)get("playTime")) / 1000);
		pick(5);
		assertEquals("sound off", 1, AppController.saveBuffer[0]);
		pick(6);
		assertEquals(8, screen());
		press(SOFT_L);
		assertEquals(12, screen());
		// Moving soldier 0 away lets the restart show itself by putting it back at x 24.
		AppController.actors[0].setPos(100, 150);
		pick(3);
		assertEquals(13, screen());
		press(SOFT_R);
		assertTrue(until(() -> AppController.screenState == 2, 40));
		assertEquals("restarted", 24, AppController.actors[0].posX);
		press(SOFT_R);
		pick(4);
		press(SOFT_R);
		assertEquals("quit to the main menu", 1, screen());
		// Quitting clears the actors array to null.
		assertNull(AppController.actors);
		AppController.saveBuffer[0] = 0;
	}

	@Test
	public void job13LevelWonSummarySaved()
	{
		// With a campaign running, winning level 0 saves level 1 and goes on to the next briefing.
		AppController.saveBuffer[5] = 1;
		play(0);
		Actor exit = find(7, 0);
		AppController.actors[0].setPos(exit.posX - 4, exit.posY);
		AppController.hero.setPos(exit.posX - 20, exit.posY);
		assertTrue(until(() -> at(16), 20));
		assertTrue(AppController.lastLevelScore > 500);
		// Resetting the saved level first proves the 1 came from the record store.
		AppController.saveBuffer[3] = 0;
		call("accessRecordStore", false);
		assertEquals("saved at level 1", 1, AppController.saveBuffer[3]);
		press(SOFT_R);
		assertEquals("next briefing", 4, screen());
		assertTrue(lines().contains(text(92)));
	}

	@Test
	public void job14LevelLostAndRetry()
	{
		play(1);
		AppController.levelScore = 0;
		// Killing soldier 1 loses level 1; pick(1) on the lost screen retries, reloading soldiers
		// at full health (400 on this level).
		AppController.actors[1].health = 0;
		assertTrue(until(() -> at(15), 100));
		pick(1);
		assertTrue(until(() -> AppController.screenState == 2, 40));
		assertEquals(1, AppController.currentLevel);
		assertEquals("back to full health", 400, AppController.actors[1].health);
	}

	@Test
	public void job15BossLevel()
	{
		play(2);
		assertTrue(AppController.bossMode);
		Actor vehicle = AppController.actors[0];
		int y = vehicle.posY;
		int coins = Actor.coins;
		// The cursor on a pursuer wears it down; '5' drops a mine behind; the drive ends at the
		// exit.
		boolean hit = false, back = false;
		java.util.Map<Actor, Integer> last = new java.util.HashMap<>();
		// The loop stops when play ends or after 600 frames; goalX/goalY are screen coordinates,
		// hence the camera offset, with the cursor 5 px above the pursuer.
		for(int f = 0;f < 600 && AppController.screenState == 2;f++)
		{
			for(Actor p : AppController.actors)
			{
				if(p != null && p.type == 13 && p.onScreen)
				{
					AppController.hero.goalX = p.posX - AppController.cameraX;
					AppController.hero.goalY = p.posY - 5 - AppController.cameraY;
					hit |= p.health < 64;
					// A pursuer worn down to nothing is put back on its path at full health.
					back |= last.getOrDefault(p, 64) < 64 && p.health == 64;
					last.put(p, (int)p.health);
				}
			}
			if(f == 50)
			{
				// The single FIRE at frame 50 drops one mine, which costs one coin.
				press(FIRE);
			}
			frame();
		}
		assertTrue(hit);
		assertTrue("pursuer comes back", back);
		assertEquals(coins - 1, Actor.coins);
		assertTrue(vehicle.posY < y);
		assertEquals("won", 16, screen());
	}

	@Test
	public void job16CampaignEndNameHighScores()
	{
		// Level 5 ends the campaign; the starting score of 20000 means saveTimes[0] above 20000
		// shows the level's score was added.
		AppController.saveBuffer[5] = 1;
		set("totalScore", (short)20000);
		play(5);
		Actor exit = find(7, 0);
		AppController.actors[0].setPos(exit.posX, exit.posY);
		assertTrue(until(() -> at(16), 20));
		press(SOFT_R);
		assertEquals("campaign finished", 17, screen());
		press(SOFT_R);
		assertEquals("name entry", 3, screen());
		// From the name's starting letters, UP raises the first letter to B, RIGHT moves on, two
		// UPs make the second C, and SOFT_R confirms "BCAA".
		press(UP, RIGHT, UP, UP, SOFT_R);
		assertEquals(1, screen());
		byte[][] names = (byte[][])get("saveNames");
		assertEquals("BCAA", new String(names[0]));
		assertTrue(((long[])get("saveTimes"))[0] > 20000);
		call("accessRecordStore", false);
		assertEquals("saved", "BCAA", new String(((byte[][])get("saveNames"))[0]));
		pick(4);
		assertEquals("high scores", 18, screen());
	}

	@Test
	public void job17HelpLongTextAbout()
	{
		menu(1);
		pick(6);
		pick(1);
		assertEquals("quick help", 8, screen());
		String first = lines();
		int pages = 1;
		// menuCodes[8][1] stays nonzero while more help pages follow; 20 pages cap the loop.
		while(((byte[][])get("menuCodes"))[8][1] != 0 && pages < 20)
		{
			press(FIRE);
			assertNotEquals(first, lines());
			pages++;
		}
		assertEquals("one page per group of text 88", text(88).split(" ").length, pages);
		press(SOFT_L);
		// SOFT_L steps back one page, so the zero-based index drops from pages-1 to pages-2.
		assertEquals(pages - 2, num("pageIndex"));
		menu(7);
		press(DOWN, FIRE);
		assertEquals("long text", 9, screen());
		assertTrue(num("itemCount") > 6);
		press(DOWN, DOWN);
		assertEquals(2, num("scrollTop"));
		menu(1);
		pick(7);
		assertEquals("about", 10, screen());
		// The about text includes the MIDlet-Version property from game.jad.
		assertTrue(lines().contains(CMIDlet.midlet.getAppProperty("MIDlet-Version")));
	}

	@Test
	public void job19Sounds()
	{
		Object[] sounds = (Object[])get("sounds");
		AppController.saveBuffer[0] = 0;
		AppController.saveBuffer[5] = 0;
		menu(1);
		assertTrue("menu tune", playing(sounds, 0));
		press(FIRE);
		assertTrue("briefing", playing(sounds, 1) && !playing(sounds, 0));
		play(0);
		assertFalse("quiet in play", playing(sounds, 1));
		AppController.actors[0].health = 0;
		assertTrue(until(() -> playing(sounds, 4), 20));
		assertTrue("level lost", until(() -> playing(sounds, 2), 100));
		AppController.saveBuffer[0] = 1;
		menu(1);
		assertFalse("sound off", playing(sounds, 0));
	}

	static boolean playing(Object[] sounds, int i)
	{
		// A sound is taken as playing when its Sound state is 0.
		return ((com.nokia.mid.sound.Sound)sounds[i]).getState() == 0;
	}

	@Test
	public void lastJob18Exit()
	{
		menu(1);
		press(SOFT_L);
		assertEquals(11, screen());
		press(SOFT_L);
		assertEquals("No stays", 1, screen());
		press(SOFT_L, SOFT_R);
		// The exit question (screen 11) is answered No, reopened and answered Yes; destroying the
		// MIDlet sets CMIDlet.appController to null, checked for up to 1000 frames.
		assertTrue(until(() -> CMIDlet.appController == null, 1000));
	}
}
