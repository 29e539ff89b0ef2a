/*
 * Runs one frame of play for a canvas: runFrame reads keys, advances scripted events, updates
 * actors, effects, bosses and camera, then draws through renderFrame. All state is shared through
 * public static fields here and in GameWorld, so every method reads and writes the same globals
 * rather than passing values. A scripted event starts when an actor comes near an event point. It
 * then advances one step per tick, and runScript executes each command scheduled for that step.
 * When the event ends or is skipped, finishLevel returns the actors to normal control.
 * advanceStage closes a stage by storing scores and progress and saving them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameWorld level = null;
	public static int cameraStartX = 0;
	public static int cameraStartY = 0;
	/**
	 * Shared boolean switches indexed by number; indexes 11, 14, 15, 16, 19 to 22, 25 and 26 are
	 * set or read in this class.
	 */
	public static boolean[] flags = new boolean[28];
	public static int speed = 1;
	public static ByteArrayInputStream[] soundStreams = null;
	public static int[] soundIds = null;
	private static int[] scratchA;
	private static int[] scratchB;
	public static final short[] glyphAdvance;
	public static final short[] altSizes;
	public static final byte[] cellTypes;
	public static final byte[] cellFlags;
	public static int keyState;
	public static int keysDirty;
	public static int keysPassive;
	public static int keysHeld;
	public static int keysForceRelease;
	public static boolean dirty;
	public static short savedScore;
	public static boolean[] handled;
	private static byte savedState;
	public static byte enemyCount2;
	public static byte mode2;
	public static byte dirY;
	/**
	 * Used as a small progress record: index 3 holds currentCharacter, 5 enables progression, 7
	 * and 9 track the furthest reached, 8 holds the mode to return to, 10 counts qualifying
	 * clears.
	 */
	public static final byte[] saveRecord;
	public static InputStream resourceStream;
	public static int loadStep;
	public static int[] slotValues;
	public static boolean fadeState;
	public static boolean alpha100;
	public static int exitCode;
	public static byte mode;
	public static long startTime;
	public static long elapsedFrames;
	public static byte animFrame;
	public static byte animStep;
	public static Random random;
	public static int camX;
	public static int camY;
	public static int animTimer;
	public static int animTimer2;
	public static short menuValue;
	public static byte stageIndex;
	public static int[] cachedPosition;
	public static final byte[][] dirOffsets;
	public static int count;
	public static int enemyCount;
	public static final short[] frameTable;
	public static int frameIndex;
	public static int turnCounter;
	public static boolean[] achievements;
	public static boolean[] visited;
	public static byte[] slotBytes;
	public static byte[] saveBytes;
	public static short eventPointCount;
	/**
	 * Index of the running scripted event, or -1 when none runs; most per-frame logic checks it
	 * before acting.
	 */
	public static short activeEvent;
	/**
	 * Step counter of the running event: -1 during the opening wipe, then 0 up to
	 * eventLength[activeEvent].
	 */
	public static int eventStep;
	/**
	 * Last step reached by normal stepping; tickPlayState compares it with eventStep to tell a
	 * finished event from a skipped one.
	 */
	public static int lastEventStep;
	/**
	 * Wipe counter for events, between 6 and 16; paintWipe draws black bars of 6 pixels per unit.
	 */
	public static int barSize;
	public static int entityLimit;
	public static byte selectedIndex;
	public static int activeCount;
	public static short[] drawOrder;
	private static int drawCount;
	/**
	 * Set to 0 whenever an actor slot is emptied.
	 */
	private static byte needsCompact;
	public static Sprite[] effects;
	public static Sprite[] bosses;
	public static int[] bossX;
	public static int[] bossY;
	public static byte menuMode;
	public static Sprite player;
	public static byte currentCharacter;
	public static int menuIndex;
	public static int messageX;
	public static int messageY;
	public static short fadeTimer;
	public static int textId;
	public static String currentText;
	public static String currentLine;
	public static int cursorX;
	public static int cursorY;
	public static int menuHeight;
	public static short actionTimer;
	public static short[] buttonHeld;
	public static short[] bestScores;
	public static short totalScore;
	public static short bonusPoints;
	public static byte deathCount;
	public static Graphics backBuffer;
	public static int currentState;
	/**
	 * End-of-stage outcome: 2 after triggerBonus or a cutscene end, 4 after the mode 4 time limit;
	 * advanceStage skips score recording on 4.
	 */
	public static byte autoSave;
	/**
	 * Counts up to 5, then restarts from a random negative value; only renderFrame changes it.
	 */
	private static int lightningTimer;

	/**
	 * Opens a text screen in mode 6. The previous mode is saved to saveRecord[8] only when not
	 * already in mode 6, so a second call does not overwrite the saved mode with 6. A value of 255
	 * for s selects the actor that triggered the current event. Text is wrapped by consolidateText
	 * before display.
	 */
	private static void enterStage(int i, short s) {
		playTrack(16, false);
		textId = i;
		fadeTimer = s == 255 ? GameWorld.currentActor : s;
		if (mode != 6) {
			saveRecord[8] = mode;
		}
		mode = 6;
		messageX = messageY = count = enemyCount = 0;
		currentText = consolidateText(backBuffer, getText(textId), 21, (byte) 4, 101);
		currentLine = "";
		cursorX = 28;
		cursorY = 144;
		menuHeight = cursorX;
		flags[18] = true;
	}

	/**
	 * Ends the running event. eventResults and eventEndsStage are read before activeEvent is reset
	 * to -1, so this order must be kept. Clearing scripted on every actor lets them update
	 * normally again, and the camera is pointed at the selected actor.
	 */
	private static void finishLevel() {
		GameWorld.eventStartTime = startTime;
		GameWorld.eventResult = GameWorld.eventResults[activeEvent];
		GameWorld.eventRunning = false;
		if (mode == 4 && flags[20]) {
			flags[19] = true;
		}
		if (GameWorld.eventEndsStage[activeEvent]) {
			triggerBonus();
		}
		activeEvent = -1;
		flags[11] = true;
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Sprite e;
			if ((e = GameWorld.actors[i]) != null) {
				e.scripted = false;
			}
		}
		setTarget(GameWorld.actors[selectedIndex].anim.x, GameWorld.actors[selectedIndex].anim.y);
	}

	/**
	 * While an event runs, tracks its phases. At barSize 16 it first runs commands scheduled at
	 * step 1111. The counter then drops to 6 over ten ticks, and eventStep climbs one step per
	 * tick, running commands whose params[1] equals the step. At the last step the counter climbs
	 * back to 16 before finishLevel. With no event running, it looks for an untriggered event
	 * point near any actor.
	 */
	private static void tickPlayState() {
		if (activeEvent >= 0) {
			if (selectedIndex == 1 && flags[19]) {
				flags[19] = false;
			}
			// Key 0x20 skips straight to the last step. lastEventStep is left behind, so the end phase
			// replays every command with skip set.
			if ((keysHeld & 0x20) != 0 && eventStep < GameWorld.eventLength[activeEvent]) {
				eventStep = GameWorld.eventLength[activeEvent];
				clearInput();
			}
			if (eventStep == -1 && barSize > 6) {
				if (barSize == 16) {
					for (short i = 0; i < GameWorld.eventCommands[activeEvent].length; i++) {
						Sprite e;
						if ((e = GameWorld.eventCommands[activeEvent][i]).params[1] == 1111) {
							runScript(e, false);
						}
					}
				}
				barSize--;
				return;
			}
			if (eventStep == GameWorld.eventLength[activeEvent]) {
				if (barSize < 16) {
					barSize++;
					return;
				}
				// Normal stepping sets lastEventStep equal to the last step, so commands are replayed
				// only after a skip.
				if (lastEventStep != eventStep) {
					for (short i = 0; i < GameWorld.eventCommands[activeEvent].length; i++) {
						Sprite e;
						runScript(e = GameWorld.eventCommands[activeEvent][i], true);
					}
				}
				finishLevel();
				return;
			}
			eventStep++;
			lastEventStep = eventStep;
			for (short i = 0; i < GameWorld.eventCommands[activeEvent].length; i++) {
				Sprite e;
				if ((e = GameWorld.eventCommands[activeEvent][i]).params[1] == eventStep) {
					runScript(e, false);
				}
			}
			return;
		}
		// Each event point fires once because eventDone is set. Once one event starts, activeEvent
		// is no longer negative, so the rest of this scan does nothing. Example: an actor 20 right
		// and 25 below a point gives 400 + 625 = 1025, which triggers; 24 and 24 gives 1152, which
		// does not.
		if (eventPointCount > 0 && startTime > 0) {
			for (short i = 0; i < eventPointCount; i++) {
				if (!GameWorld.eventDone[i] && activeEvent < 0) {
					for (short j = 0; j < activeCount; j++) {
						Sprite e;
						// 1089 = 33 * 33, the squared trigger radius
						if ((e = GameWorld.actors[j]) != null && (e.anim.x - GameWorld.eventX[i]) * (e.anim.x - GameWorld.eventX[i])
								+ (e.anim.y - GameWorld.eventY[i]) * (e.anim.y - GameWorld.eventY[i]) < 1089) {
							activeEvent = i;
							eventStep = -1;
							lastEventStep = -2;
							barSize = 16;
							if (mode == 4) {
								flags[19] = false;
							}
							GameWorld.eventDone[i] = true;
							GameWorld.currentActor = j;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * During an event, the bar height is 6 times barSize, with values above 16 mirrored as 32
	 * minus barSize. Example: barSize 10 gives 60 pixel bars at top and bottom, and the clip
	 * leaves the middle 56 rows for later drawing. Without an event, the clip excludes the bottom
	 * 24 rows.
	 */
	private static void paintWipe(Graphics g) {
		if (activeEvent >= 0) {
			g.setColor(0);
			g.setClip(0, 0, 132, 176);
			int wipe = 6 * (barSize > 16 ? 32 - barSize : barSize);
			g.fillRect(0, 0, 132, wipe);
			g.fillRect(0, 176 - wipe, 132, wipe);
			drawHud(g);
			drawText(g, getText(61), 0, 169, (byte) 4, 4, 132);
			g.setClip(0, wipe, 132, 176 - (wipe << 1));
		} else {
			g.setClip(0, 0, 132, 152);
		}
	}

	/**
	 * 255 stands for the actor that triggered the current event, stored in GameWorld.currentActor
	 * by tickPlayState.
	 */
	private static int resolveIndex(int i) {
		if (i == 255) {
			return GameWorld.currentActor;
		}
		return i;
	}

	/**
	 * Runs one event command. params[0] selects the action, [2] an actor slot, [3] a second actor,
	 * [4] a text id, [8] to [9] a range of path points, and [10] a direction. When skip is true,
	 * the command applies its end result at once instead of animating.
	 */
	private static void runScript(Sprite s, boolean skip) {
		switch (s.params[0]) {
			case 0 : {
				Sprite actor;
				if ((actor = GameWorld.actors[resolveIndex(s.params[2])]) != null) {
					if (skip) {
						actor.anim.x = GameWorld.pathX[activeEvent][s.params[9]];
						actor.anim.y = GameWorld.pathY[activeEvent][s.params[9]];
						int offset = actor.kind == 0 && actor.variant != 0
								? (actor.variant != 1 ? actor.variant == 2 ? 48 : 0 : 24) : 0;
						// Animation base depends on variant for kind 0 actors: variant 1 uses 24,
						// variant 2 uses 48, any other uses 0.
						actor.anim.setAnimation(offset, 0);
					} else {
						actor.scripted = true;
						// Path arrays are reused when already long enough, so pathLength, not the
						// array length, gives the number of points. Example: points 2 to 5 copy
						// four entries into indexes 0 to 3.
						actor.pathLength = (short) (s.params[9] - s.params[8] + 1);
						if (actor.pathX == null || actor.pathX.length < s.params[9] - s.params[8] + 1) {
							actor.pathX = new short[s.params[9] - s.params[8] + 1];
							actor.pathY = new short[s.params[9] - s.params[8] + 1];
						}
						for (short i = s.params[8]; i <= s.params[9]; i++) {
							actor.pathX[i - s.params[8]] = GameWorld.pathX[activeEvent][i];
							actor.pathY[i - s.params[8]] = GameWorld.pathY[activeEvent][i];
						}
						actor.pathIndex = 0;
						actor.headTo(actor.pathX[0], actor.pathY[0]);
					}
				}
				break;
			}
			case 1 : {
				Sprite actor = GameWorld.actors[s.params[2]];
				Sprite target = GameWorld.actors[s.params[3]];
				if (actor != null && target != null && !skip) {
					actor.scripted = true;
					actor.scripted = true;
					byte dir = Sprite.directionTo(target.anim.x - actor.anim.x, target.anim.y - actor.anim.y, false);
					// The animation is restarted only when the facing actually changes, so an
					// actor already facing the target keeps its running frame.
					if (actor.direction != dir) {
						actor.direction = dir;
						actor.anim.setAnimation(actor.direction + actor.animBase, 0);
					}
					actor.setState((byte) 2);
				}
				break;
			}
			case 2 :
				if (!skip) {
					enterStage(s.params[4], s.params[2]);
					// flags[25] stays set once text 85 has been shown, and flags[26] follows it.
					// The skip branch applies the same rule, so skipping leaves the flags as
					// playing would.
					if (s.params[4] == 85) {
						flags[25] = true;
						flags[26] = true;
					} else if (flags[25]) {
						flags[26] = true;
					} else {
						flags[26] = false;
					}
				} else if (s.params[4] == 85) {
					flags[25] = true;
					flags[26] = true;
				} else if (flags[25]) {
					flags[26] = true;
				} else {
					flags[26] = false;
				}
				break;
			case 3 :
				break;
			case 4 :
				setTarget(GameWorld.pathX[activeEvent][s.params[9]], GameWorld.pathY[activeEvent][s.params[9]]);
				break;
			case 5 : {
				Sprite sph;
				// Only actors of kind 14 and variant 0 respond. When skipped they are removed
				// directly instead of playing the non-looping animation 3.
				if ((sph = GameWorld.actors[s.params[2]]) != null && sph.kind == 14 && sph.variant == 0) {
					if (skip) {
						sph.removed = true;
						break;
					}
					sph.scripted = true;
					sph.anim.setAnimation(3, 0);
					sph.anim.looping = false;
				}
				break;
			}
			case 6 : {
				int i;
				Sprite sp;
				if ((sp = GameWorld.actors[i = resolveIndex(s.params[2])]) != null) {
					// The actor is parked in removedActors so that command 7 can bring it back
					// into the slot matching its own slot field.
					GameWorld.removedActors[GameWorld.removedCount++] = sp;
					GameWorld.actors[i] = null;
					needsCompact = 0;
				}
				break;
			}
			case 7 : {
				Sprite sp;
				for (int i = 0; i < GameWorld.removedCount; i++) {
					if ((sp = GameWorld.removedActors[i]) != null && sp.slot == s.params[2]) {
						sp.scripted = true;
						GameWorld.actors[s.params[2]] = sp;
						// removedCount is not reduced, so the entry is nulled to keep it from
						// being restored twice.
						GameWorld.removedActors[i] = null;
						break;
					}
				}
				break;
			}
			case 8 : {
				Sprite actor;
				if ((actor = GameWorld.actors[resolveIndex(s.params[2])]) != null) {
					actor.anim.x = GameWorld.pathX[activeEvent][s.params[9]];
					actor.anim.y = GameWorld.pathY[activeEvent][s.params[9]];
					int offset = actor.kind == 0 && actor.variant != 0 ? (actor.variant == 1 ? 24 : (actor.variant == 2 ? 48 : 0)) : 0;
					// Only the low three bits are used, giving a direction from 0 to 7; for
					// example, 13 becomes 5.
					actor.direction = (byte) (s.params[10] & 7);
					actor.anim.setAnimation(offset + actor.direction, 0);
					actor.setState((byte) 0);
					focusSelectedUnit();
				}
				break;
			}
			case 9 :
				if (!skip) {
					byte slot;
					// Finds the first effect slot from 13 to 20 whose effectState is negative. If
					// all eight are busy, no effect is spawned.
					for (slot = 13; slot < 21 && effects[slot].effectState >= 0; slot++) {
					}
					if (slot < 21) {
						(effects[slot]).effectState = 255;
						(effects[slot]).setPosition(GameWorld.pathX[activeEvent][s.params[9]], GameWorld.pathY[activeEvent][s.params[9]]);
						(effects[slot]).anim.delay = (short) Actor.frameData[7][0][0];
					}
				}
				break;
			case 10 :
				// 255 becomes -1 for selectUnit.
				selectUnit((short) (s.params[2] == 255 ? -1 : s.params[2]));
				focusSelectedUnit();
				break;
			default :
				break;
		}
	}

	/**
	 * Creates the four boss sprites only when the selected actor has variant 3. Their start points
	 * are offsets from that actor, from 810 up to 4000 units above it.
	 */
	private static void initBosses() {
		if (GameWorld.actors[selectedIndex].variant != 3)
			return;
		bosses = new Sprite[4];
		bossX = new int[4];
		bossY = new int[4];
		for (int i = 0; i < 4; i++) {
			bosses[i] = new Sprite(8, 0, 9, 0, (byte) 27, 0, 0);
		}
		bossX[0] = -80;
		bossY[0] = -810;
		bossX[1] = 30;
		bossY[1] = -1800;
		bossX[2] = 0;
		bossY[2] = -3100;
		bossX[3] = 58;
		bossY[3] = -4000;
		for (int i = 0; i < 4; i++) {
			bossX[i] += GameWorld.actors[selectedIndex].anim.x;
			bossY[i] += GameWorld.actors[selectedIndex].anim.y;
		}
	}

	/**
	 * Each call places every boss and then moves it one unit down, so bosses descend one unit per
	 * frame in modes 0 and 3.
	 */
	private static void updateBosses() {
		for (int i = 0; i < 4; i++) {
			if (bosses != null && bosses[i] != null && GameWorld.actors[selectedIndex] != null) {
				bosses[i].setPosition(bossX[i], bossY[i]);
				bossY[i]++;
			}
		}
	}

	/**
	 * With a nonzero currentCharacter and a kind 7 actor present, the actor's variant goes to
	 * handleMenuAction and nothing else happens. Otherwise the end-of-stage countdown starts with
	 * outcome 2.
	 */
	private static void triggerBonus() {
		if (currentCharacter != 0) {
			for (int i = 0; i < GameWorld.actors.length; i++) {
				Sprite e;
				if ((e = GameWorld.actors[i]) != null && e.kind == 7) {
					handleMenuAction(e.variant);
					return;
				}
			}
		}
		actionTimer = 3;
		autoSave = 2;
	}

	/**
	 * Returning true makes runFrame stop the frame after opening menu 14.
	 */
	private static boolean handleButtonA() {
		if ((keysHeld & 0x40) != 0) {
			pauseGame();
			enterMenu(14, 0);
			currentState = 0x19;
			return true;
		}
		return false;
	}

	private static boolean handleButtonB() {
		if ((keysHeld & 0x100) != 0) {
			clearInput();
			enterMenu(10, 0);
			flags[22] = flags[21];
			setSelectionFrame(false);
			flags[1] = flags[11] = true;
			currentState = 0x19;
			// Help page order matters: mode 0 with flags[19] set falls through to page 1, the same
			// page as modes 2 and 4.
			if (mode == 0 && !flags[19])
				splitHelp(0, true);
			else if (mode == 4 || flags[19] || mode == 2)
				splitHelp(1, true);
			else if (mode == 3)
				splitHelp(2, true);
			else if (mode == 1)
				splitHelp(4, true);
			return true;
		}
		return false;
	}

	/**
	 * Targeting toggles with key 0x20000 only for a selected variant 1 actor in mode 0, when the
	 * actor's action is not 12 and no event runs. Turning it off places the player marker 16 units
	 * per dirOffsets step ahead of the actor; for example, offset (1, 0) puts it 16 to the right.
	 */
	private static void runFrame(Graphics g) {
		Sprite sp = GameWorld.actors[selectedIndex];
		if ((keysHeld & 0x20000) != 0 && mode == 0 && sp.variant == 1 && sp.action != 12 && activeEvent < 0) {
			if (sp.charging) {
				sp.charging = false;
			}
			flags[20] = !flags[20];
			if (flags[20]) {
				frameIndex = 0;
				sp.startTargeting(sp.anim.x, sp.anim.y);
			} else {
				flags[19] = false;
				player.setPosition(sp.anim.x + (dirOffsets[sp.direction][0] << 4), sp.anim.y + (dirOffsets[sp.direction][1] << 4));
				setTarget(player.anim.x, player.anim.y);
				flags[14] = true;
				player.anim.setAnimation(0, 0);
			}
			clearInput();
		}
		if (actionTimer > 0) {
			clearInput();
		}
		if (mode == 0 || mode == 3 || mode == 4) {
			tickPlayState();
		}
		if (handleButtonA()) {
			return;
		}
		if (handleButtonB()) {
			return;
		}
		if (mode == 1) {
			achievements[1] = false;
			processKeys();
			if (flags[21] && GameWorld.actors[0] != null && GameWorld.actors[0].hintState == 0) {
				GameWorld.actors[0].hintState = 3;
				player.setMarker((byte) 0, (byte) 5, (byte) 4);
				achievements[1] = true;
			}
			mode2 = enemyCount2;
			enemyCount2 = 0;
		}
		awardBonus(g);
		if (exitCode >= 4) {
			return;
		}
		for (int i = 0; i < entityLimit; i++) {
			if (GameWorld.actors[i] == null) {
				continue;
			}
			if (!GameWorld.actors[i].dying) {
				if (mode == 1) {
					GameWorld.actors[i].updateCutscene();
				} else {
					GameWorld.actors[i].update();
				}
			} else {
				GameWorld.actors[i].updateDying();
			}
			// Removed actors, or kind 0 actors with status 11, are recorded and then reset,
			// revived as dying when lives remain, or disposed and cleared. Kind 0 variant 3 actors
			// in mode 3 are kept in their slot.
			if (GameWorld.actors[i].removed && (mode != 3 || !flags[16] || GameWorld.actors[i].kind != 0 || GameWorld.actors[i].variant != 3)
					|| GameWorld.actors[i].status == 11) {
				if (mode == 3 && GameWorld.actors[i].kind == 0 && GameWorld.actors[i].variant == 3) {
					flags[16] = true;
				}
				if (mode != 1) {
					GameWorld.actors[i].releaseImages();
				}
				if (mode == 0 && GameWorld.actors[i].itemSlot >= 0) {
					GameWorld.items[GameWorld.actors[i].itemSlot] = null;
				}
				recordEntity(GameWorld.actors[i]);
				if (mode == 3 && GameWorld.actors[i].kind == 13) {
					GameWorld.actors[i].reset();
				} else if (GameWorld.actors[i].kind == 2 && GameWorld.actors[i].variant == 4 && GameWorld.actors[i].lives > 0) {
					GameWorld.actors[i].removed = false;
					GameWorld.actors[i].dying = true;
					GameWorld.actors[i].deathTime = System.currentTimeMillis();
				} else if ((GameWorld.actors[i].kind != 0 || GameWorld.actors[i].variant != 3 || mode != 3)
						&& (GameWorld.actors[i].kind != 0 || GameWorld.actors[i].status != 11 || GameWorld.actors[i].removed)) {
					GameWorld.actors[i].dispose(false);
					GameWorld.actors[i] = null;
					needsCompact = 0;
				}
			}
		}
		// In mode 4, once 1260 frames have passed, outcome 4 is set and deathCount rises. The
		// check against 2 and 4 makes it fire once and keeps an earlier outcome.
		if (mode == 4 && elapsedFrames >= 1260L && autoSave != 2 && autoSave != 4) {
			autoSave = 4;
			actionTimer = 3;
			deathCount++;
		}
		if (mode == 0 || mode == 3 || mode == 4) {
			for (int i = 0; i < 9; i++) {
				if (Sprite.cooldowns[i] > 0) {
					Sprite.cooldowns[i]--;
				}
			}
		}
		if (mode == 0) {
			for (int i = 0; i < GameWorld.itemCount; i++) {
				if (GameWorld.items[i] != null) {
					GameWorld.items[i].update();
				}
			}
			// Clears cachedPosition[0] if it holds any slot index below entityLimit.
			for (int i = 0; i < entityLimit; i++) {
				if (cachedPosition[0] == i) {
					cachedPosition[0] = -1;
				}
			}
			for (int i = 1; i < 7; i++) {
				achievements[i] = false;
			}
			if (activeEvent < 0) {
				if (Sprite.stunTimer > 0) {
					Sprite.stunTimer--;
				}
			}
		}
		if (mode == 4) {
			achievements[2] = false;
		}
		if (mode == 0 || mode == 4) {
			if (activeEvent < 0) {
				handleTurnActions();
			}
		} else if (mode == 1 && dirY == 30 && actionTimer == 0) {
			autoSave = 2;
			actionTimer = 3;
		}
		updateEffects();
		updateCamera();
		// The camera values are copied after updateCamera, so this frame is drawn with the new
		// camera.
		GameWorld.cameraX = cameraStartX;
		GameWorld.cameraY = cameraStartY;
		if (mode == 0 || mode == 3) {
			updateBosses();
		}
		renderFrame(g, mode == 0);
	}

	/**
	 * A finished animation frees its slot by setting effectState to -1, which is the free mark
	 * that runScript command 9 looks for. Variant 7 effects shift by (-66, -88) on frame 0 and by
	 * (16, 22) on other frames.
	 */
	private static void updateEffects() {
		for (int i = 0; i < 23; i++) {
			if (effects[i] != null) {
				if (effects[i].anim.isFinished()) {
					effects[i].anim.frame = 0;
					effects[i].effectState = -1;
				}
				if (effects[i].effectState >= 0) {
					Sprite sprite;
					if ((sprite = effects[i]).variant == 7) {
						if (sprite.anim.frame == 0) {
							sprite.anim.x -= 66;
							sprite.anim.y -= 88;
						} else {
							sprite.anim.x += 16;
							sprite.anim.y += 22;
						}
					}
					sprite.anim.advance();
				}
			}
		}
	}

	private static void renderFrame(Graphics g, boolean showLabels) {
		GameWorld.prepare();
		GameWorld.paintLayer(g, true);
		paintSpritesByType(g, (byte) 0);
		paintSortedSprites(g);
		if ((mode == 3 && activeCount == 1) || mode == 1) {
			player.highlighted = -1;
			// Scans from the last drawn, topmost sprite downward, so the first highlightable one
			// found wins.
			for (int i = drawCount - 1; i >= 0; i--) {
				if (GameWorld.actors[drawOrder[i]].isHighlightable()) {
					player.highlighted = drawOrder[i];
					break;
				}
			}
		}
		GameWorld.paintLayer(g, false);
		if (mode == 0 && (keysHeld & 0x20000) != 0) {
			updatePath();
		}
		paintSpritesByType(g, (byte) 2);
		paintSprites(g, showLabels);
		if (mode == 0) {
			for (int i = 0; i < GameWorld.labelCount; i++) {
				if (GameWorld.actors[GameWorld.labelActors[i]] != null
						&& (GameWorld.actors[GameWorld.labelActors[i]].anim.id < 83 || GameWorld.actors[GameWorld.labelActors[i]].anim.id > 88)) {
					GameWorld.actors[GameWorld.labelActors[i]].paintLabel(g);
				}
			}
		}
		if (cellTypes[currentCharacter] == 1) {
			if (lightningTimer < 5) {
				lightningTimer++;
			} else {
				// The reset value is -300 to -599, because the remainder from 300 is at most 299
				// in size. Example: -450 takes 455 frames to count back up to 5.
				lightningTimer = -(300 + Math.abs(random.nextInt() % 300));
			}
			drawRain(g, false);
		} else if (cellTypes[currentCharacter] == 2) {
			drawParticles(g);
		}
		if (mode == 0 || mode == 3 || mode == 4) {
			paintWipe(g);
		}
		if (mode == 0 || mode == 4) {
			if (flags[19]) {
				updatePath();
			}
			if (activeEvent < 0 && !flags[19]) {
				player.paint(g);
			}
			drawScope(g);
		} else if (mode == 1) {
			player.paint(g);
			drawPlayerSprites(g);
		} else if (mode == 3) {
			player.paint(g);
		} else if (mode == 6) {
			if (activeEvent >= 0) {
				g.setColor(0);
				g.fillRect(0, 0, 132, 6 * (barSize));
			}
		}
		drawScreen(g);
	}

	/**
	 * Skips score recording when the outcome is 4. Otherwise it copies scores into bestScores
	 * (index 5 holds the total) and clears them. With saveRecord[5] set to 1, it advances
	 * currentCharacter. Example: 2 becomes 3 and raises saveRecord[7] from 3 to 4; reaching 7
	 * wraps to -1 and returns to mode 0. Progress is then written with accessRecordStore.
	 */
	private static void advanceStage(boolean quit) {
		if (autoSave != 4) {
			bestScores[5] = totalScore;
			for (int i = 0; i < 5; i++) {
				bestScores[i] = buttonHeld[i];
			}
			totalScore = 0;
			for (int i = 0; i < buttonHeld.length; i++) {
				buttonHeld[i] = 0;
			}
			if (saveRecord[5] == 1) {
				currentCharacter += 1;
				if (currentCharacter > saveRecord[7] - 1) {
					saveRecord[7] = (byte) (currentCharacter + 1);
				}
				if (currentCharacter == 7) {
					currentCharacter = -1;
					saveRecord[7] = 7;
					mode = 0;
				} else {
					saveRecord[8] = cellFlags[currentCharacter];
				}
				if (currentCharacter > saveRecord[9] - 1) {
					saveRecord[9] += 1;
				}
				saveRecord[3] = currentCharacter;
			}
			if (saveRecord[5] == 1) {
				bonusPoints += bestScores[5];
				// A clear counts in saveRecord[10] only with outcome 2, no deaths, and a
				// character other than 1.
				if (autoSave == 2 && deathCount == 0) {
					if (currentCharacter != 1) {
						saveRecord[10] += 1;
					}
					flags[15] = currentCharacter != 1;
				} else {
					flags[15] = false;
				}
			}
			accessRecordStore(true, false);
		}
		if (quit) {
			// exitCode 4 makes later runFrame calls return before updating actors.
			mode = 7;
			exitCode = 4;
		} else {
			updateMenu();
		}
	}
}
