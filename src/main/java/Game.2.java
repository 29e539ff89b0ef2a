/*
 * Runs one frame of a level on a GameCanvas, with all state kept in static fields that TileMap,
 * Actor and Sprite also read and write. updateFrame is the per-frame entry point. It advances
 * counters, steps the scripted sequence in updateWave (which triggers node scripts through
 * runScriptCommand), handles menu and action keys, ticks and prunes TileMap.objects, and moves
 * effects, camera and turrets. renderFrame then draws everything. Flags set during a frame, such
 * as paused and soundEnabled, are consumed at the end of that same frame. advanceLevel copies
 * score counters into backups and writes level progress into saveData when a level ends.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The static methods below run against shared static state, not instance fields, so any of them
 * can be called without a Game reference.
 */
public final class Game extends GameCanvas implements Runnable {
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean paused = false;
    public static boolean soundEnabled = false;
    /**
     * Boolean switches addressed by fixed index; this class reads or writes indexes 1, 11, 14, 15,
     * 16, 19, 20, 21, 22, 25 and 26.
     */
    public static boolean[] flags = new boolean[28];

    public static ByteArrayInputStream[] soundStreams = null;
    public static Player musicPlayer = null;
    /**
     * MIME type strings for tone sequence, WAV and MIDI audio, in the form
     * javax.microedition.media uses to name content types.
     */
    public static String[] mediaTypes = new String[] {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    public static final short[] frameDelays = {0, 0, 434, 0, 434, 0, 434};

    public static final short[] frameDurations;
    public static final short[] gridSizes;
    public static final byte[] layerIndex;
    public static int keyPressed;
    /**
     * Bit mask of keys, tested below with the masks 32, 64, 256 and 131072; resetInput is called
     * after a key has been consumed.
     */
    public static int keyState;
    public static int frameCount;
    public static int cooldown;
    public static short speed;
    public static Actor cameraSprite;
    public static short[] pageX;
    public static short[] pageY;
    private static byte phase;
    public static byte enemyCount2;
    public static byte previousInput;
    public static byte difficulty;
    public static final byte[] saveData;
    public static InputStream resourceStream;
    public static byte[] levelBytes;
    public static int[] tileIndices;
    public static boolean exitRequested;
    public static int phase2;
    public static byte gameMode;
    public static long elapsedTime;
    public static long elapsedMillis2;
    public static short idleCounter;
    public static byte delay;
    public static Random random;
    public static int bresenhamError;
    public static int coins;
    public static short keyPending;
    private static int dirY;
    /**
     * updateFrame sets cmdArgs[0] to -1 in mode 0 whenever it holds an index from 0 to actorCount
     * - 1.
     */
    public static int[] cmdArgs;
    public static final byte[][] animTable;
    public static boolean[] hiddenFlags;
    public static int bankIndex;
    public static int activeActors;
    public static final short[] cosTable;
    public static int frameIndex;
    public static int spotlightWidth;
    /**
     * Per-frame flags: index 1 is cleared each frame in mode 1, indexes 1 to 6 each frame in mode
     * 0, and index 2 each frame in mode 4.
     */
    public static boolean[] actionDone;
    public static byte[] charWidths;
    public static short[] enemyY;
    public static short[] fontOffsetsB;
    public static short enemyCount;
    /**
     * Index of the running scripted node in the TileMap node arrays, or -1 when none runs; update
     * and draw branches throughout test it.
     */
    public static short selectedSlot;
    /**
     * Current script step of the running node; -1 while the opening bars close in, capped at that
     * node's nodeWeight.
     */
    public static int stepCounter;
    /**
     * Last step whose commands actually ran; it stays behind stepCounter when a skip key jumps
     * ahead, which tells updateWave to replay commands.
     */
    public static int lastEventStep;
    /**
     * Bar size for the scripted sequence, from 0 to 16; renderLevel draws bars 7 pixels tall per
     * unit at the top and bottom.
     */
    public static int barSize;
    public static int actorCount;
    /**
     * Index into TileMap.objects of the actor that updateFrame reads each frame and that
     * initTurrets anchors to.
     */
    public static byte activeIndex;
    public static int activeCount;
    public static short[] activeIndices;
    private static int animTick;
    private static int activeLength;
    /**
     * Reset to 0 every time an entry of TileMap.objects is removed.
     */
    private static byte dirtyFlag;
    public static Sprite cursor;
    /**
     * Pool of 25 effect actors; a negative waitTimer marks a free slot, and script command 9 only
     * uses slots 13 to 20.
     */
    public static Actor[] actors2;
    public static Actor[] actors;
    /**
     * Despite their names, actorIds holds X positions and bulletIndices holds Y positions of the
     * four actors in the actors array.
     */
    public static int[] actorIds;
    public static int[] bulletIndices;
    public static Actor player;
    public static byte levelIndex;
    public static Actor bonusActor;
    public static int balloonTimer;
    public static int blinkCount;
    public static String currentWord;
    public static short cloudSpeed;
    public static short lastInput;
    /**
     * advanceLevel copies hitCounts[0..4] and ammoCount into backupXs[0..5] before zeroing them.
     */
    public static short[] hitCounts;
    public static short[] backupXs;
    public static short ammoCount;
    public static short checksum;
    public static byte comboTimer;
    public static final short[] frameTable;
    public static byte animFrame3;
    public static byte blink;
    public static int[][] cellMap;
    public static int delayTicks;
    public static int loopCounter;
    public static int flashCounter;
    /**
     * Set to 2 or 4 together with lastInput = 2 when a level ends; advanceLevel skips all
     * bookkeeping when it is 4.
     */
    public static byte subState;
    private static int fieldHeight;

    /**
     * Ends the running scripted node. It stores elapsedTime and the node's kind into TileMap,
     * marks the map as not loaded, and, if the node is enabled, sets paused so updateFrame calls
     * advanceStage after drawing. It also clears flag10 on every object, the flag that script
     * commands set on the actors they drive.
     */
    private static final void endRound() {
        TileMap.stateBits = elapsedTime;
        TileMap.mode = TileMap.nodeKind[selectedSlot];
        TileMap.loaded = false;
        if (gameMode == 4 && flags[20]) flags[19] = true;
        if (TileMap.nodeEnabled[selectedSlot]) paused = true;
        // Cleared only after the two lookups above, which index the node arrays with it.
        selectedSlot = -1;
        flags[11] = true;
        for (int i = 0; i < TileMap.objects.length; ++i) {
            Actor actor;
            if ((actor = TileMap.objects[i]) == null) continue;
            actor.flag10 = false;
        }
    }

    /**
     * Steps the scripted sequence once per frame. With no node running, it looks for an unvisited
     * node near an actor. A triggered node starts at stepCounter -1 with barSize 16.
     * barSize then counts down to 6, and on the first of those frames commands whose header[1]
     * is 1111 run. Next, each frame advances one step and runs the commands tagged with that step.
     * At nodeWeight the bars grow back to 16 before endRound. Example with nodeWeight 3: 10 frames
     * of bars, then steps 0, 1, 2 and 3, then 10 frames back, then the end.
     */
    private static final void updateWave() {
        if (selectedSlot >= 0) {
            if (activeIndex == 1 && flags[19]) flags[19] = false;
            // A skip key jumps straight to the last step; lastEventStep keeps the last step actually
            // run, so the check below sees the gap.
            if ((keyState & 32) != 0 && stepCounter < TileMap.nodeWeight[selectedSlot]) {
                stepCounter = TileMap.nodeWeight[selectedSlot];
                Game.resetInput();
            }
            if (stepCounter == -1 && barSize > 6) {
                if (barSize == 16) {
                    for (short i = 0; i < TileMap.nodeObjects[selectedSlot].length; ++i) {
                        Actor actor;
                        if ((actor = TileMap.nodeObjects[selectedSlot][i]).header[1] != 1111) continue;
                        Game.runScriptCommand(actor, false);
                    }
                }
                --barSize;
                return;
            }
            if (stepCounter == TileMap.nodeWeight[selectedSlot]) {
                if (barSize < 16) {
                    ++barSize;
                    return;
                }
                // Steps were skipped, so every command of the node is replayed in skip mode to put
                // actors in their end state.
                if (lastEventStep != stepCounter) {
                    for (short i = 0; i < TileMap.nodeObjects[selectedSlot].length; ++i) {
                        Actor actor;
                        Game.runScriptCommand(actor = TileMap.nodeObjects[selectedSlot][i], true);
                    }
                }
                Game.endRound();
                return;
            }
            ++stepCounter;
            lastEventStep = stepCounter;
            for (short i = 0; i < TileMap.nodeObjects[selectedSlot].length; ++i) {
                Actor actor;
                if ((actor = TileMap.nodeObjects[selectedSlot][i]).header[1] != stepCounter) continue;
                Game.runScriptCommand(actor, false);
            }
        } else if (enemyCount > 0 && elapsedTime > 0L) {
            // Only nodes not yet visited can trigger. Once selectedSlot is set, later nodes are
            // passed over for the rest of this frame.
            for (short i = 0; i < enemyCount; ++i) {
                if (TileMap.nodeVisited[i] || selectedSlot >= 0) continue;
                for (short j = 0; j < activeCount; ++j) {
                    Actor actor;
                    // a node is triggered once an actor comes within 44 pixels of it
                    if ((actor = TileMap.objects[j]) == null || (actor.sprite.posX - TileMap.nodeTileX[i]) * (actor.sprite.posX - TileMap.nodeTileX[i]) + (actor.sprite.posY - TileMap.nodeTileY[i]) * (actor.sprite.posY - TileMap.nodeTileY[i]) >= 1936) continue;
                    // Example: an actor 30 pixels off in both axes gives 900 + 900 = 1800, below
                    // 1936, and triggers; offsets of 40 and 20 give 2000 and do not.
                    selectedSlot = i;
                    stepCounter = -1;
                    lastEventStep = -1;
                    barSize = 16;
                    if (gameMode == 4) flags[19] = false;
                    TileMap.nodeVisited[i] = true;
                    // Remembered so commands naming actor 255 act on the actor that triggered the
                    // node.
                    TileMap.lastHit = j;
                    break;
                }
            }
        }
    }

    /**
     * Draws the bars while a script runs and narrows the clip so later drawing stays between them.
     * n is 7 times barSize, for example 42 pixels at 6 and 112 at 16. At 16 the two bars cover
     * all 207 rows. With no script, the clip is simply the top 174 rows.
     */
    private static final void renderLevel(Graphics graphics) {
        if (selectedSlot >= 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 207);
            int n = 7 * (barSize > 16 ? 32 - barSize : barSize);
            graphics.fillRect(0, 0, 176, n);
            graphics.fillRect(0, 207 - n, 176, n);
            drawHud2(graphics);
            // Text 60 is drawn at y 199, over the bottom bar, before the clip is narrowed to the
            // gap.
            drawText(graphics, Game.getText(60), 0, 199, (byte)4, 4, 176);
            graphics.setClip(0, n, 176, 207 - (n << 1));
        } else {
            graphics.setClip(0, 0, 176, 174);
        }
    }

    /**
     * Maps 255 to the actor that triggered the current node and passes every other index through
     * unchanged.
     */
    private static final int resolveActorIndex(int n) {
        if (n == 255) {
            return TileMap.lastHit;
        }
        return n;
    }

    /**
     * Runs one node command, choosing the opcode from header[0]. header[2] usually names the
     * target actor, and header[8] to header[9] index points of the node, with X in linkTargets and
     * Y in linkCosts. bl true is skip mode: commands apply their end state at once instead of
     * starting motion, and some do nothing.
     */
    private static final void runScriptCommand(Actor actor, boolean bl) {
        switch (actor.header[0]) {
            case 0: {
                Actor actor2;
                if ((actor2 = TileMap.objects[Game.resolveActorIndex(actor.header[2])]) == null) break;
                // Skip mode puts the actor on the last point, header[9], and shows frame 0, 24 or
                // 48 for kind 0 types 0, 1 or 2.
                if (bl) {
                    actor2.sprite.posX = TileMap.linkTargets[selectedSlot][actor.header[9]];
                    actor2.sprite.posY = TileMap.linkCosts[selectedSlot][actor.header[9]];
                    int n = 0;
                    if (actor2.kind == 0) {
                        n = actor2.type == 0 ? 0 : (actor2.type == 1 ? 24 : (actor2.type == 2 ? 48 : 0));
                    }
                    actor2.sprite.setFrame(0 + n, 0);
                    break;
                }
                actor2.flag10 = true;
                // Example: header[8] 2 and header[9] 5 give a 4-point path, with node points 2 to
                // 5 copied to path slots 0 to 3; the arrays are reused when they are already long
                // enough.
                actor2.pathLength = (short) (actor.header[9] - actor.header[8] + 1);
                if (actor2.pathX == null || actor2.pathX.length < actor.header[9] - actor.header[8] + 1) {
                    actor2.pathX = new short[actor.header[9] - actor.header[8] + 1];
                    actor2.pathY = new short[actor.header[9] - actor.header[8] + 1];
                }
                for (short i = actor.header[8]; i <= actor.header[9]; ++i) {
                    actor2.pathX[i - actor.header[8]] = TileMap.linkTargets[selectedSlot][i];
                    actor2.pathY[i - actor.header[8]] = TileMap.linkCosts[selectedSlot][i];
                }
                actor2.pathIndex = 0;
                actor2.setPathPoint(actor2.pathX[0], actor2.pathY[0]);
                break;
            }
            case 1: {
                Actor actor3 = TileMap.objects[actor.header[2]];
                Actor actor4 = TileMap.objects[actor.header[3]];
                if (actor3 == null || actor4 == null || bl) break;
                actor3.flag10 = true;
                actor3.flag10 = true;
                // Turns actor header[2] to face actor header[3] and sets state 2; skip mode leaves
                // both unchanged.
                byte by = Actor.directionTo(actor4.sprite.posX - actor3.sprite.posX, actor4.sprite.posY - actor3.sprite.posY, false);
                if (actor3.direction != by) {
                    actor3.direction = by;
                    actor3.sprite.setFrame(actor3.direction + actor3.baseFrame, 0);
                }
                actor3.setState((byte)2);
                break;
            }
            case 2: {
                // The message is shown only outside skip mode; the flag rules below are the same
                // in both modes.
                if (!bl) {
                    Game.showMessage(actor.header[4], actor.header[2]);
                    if (actor.header[4] == 83) {
                        flags[25] = true;
                        flags[26] = true;
                        break;
                    }
                    if (flags[25]) {
                        flags[26] = true;
                        break;
                    }
                    flags[26] = false;
                    break;
                }
                // Message 83 sets both flags 25 and 26; for any other message, flags[26] becomes a
                // copy of flags[25].
                if (actor.header[4] == 83) {
                    flags[25] = true;
                    flags[26] = true;
                    break;
                }
                if (flags[25]) {
                    flags[26] = true;
                    break;
                }
                flags[26] = false;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                Game.initLine(TileMap.linkTargets[selectedSlot][actor.header[9]], TileMap.linkCosts[selectedSlot][actor.header[9]]);
                break;
            }
            case 5: {
                Actor actor5;
                // Acts only on kind 14, type 0 actors: skip mode marks them finished, otherwise
                // they are held on frame 3 with animation stopped.
                if ((actor5 = TileMap.objects[actor.header[2]]) == null || actor5.kind != 14 || actor5.type != 0) break;
                if (bl) {
                    actor5.finished = true;
                    break;
                }
                actor5.flag10 = true;
                actor5.sprite.setFrame(3, 0);
                actor5.sprite.animating = false;
                break;
            }
            case 6: {
                int n = Game.resolveActorIndex(actor.header[2]);
                Actor actor6;
                if ((actor6 = TileMap.objects[n]) == null) break;
                // Moves the actor out of the live object list into the effect pool, from where
                // command 7 can bring it back.
                TileMap.effectPool[TileMap.effectCount++] = actor6;
                TileMap.objects[n] = null;
                dirtyFlag = 0;
                break;
            }
            case 7: {
                // Puts back the first pooled actor whose targetId equals header[2], at that same
                // object index, and empties its pool slot.
                for (int i = 0; i < TileMap.effectCount; ++i) {
                    Actor actor7;
                    if ((actor7 = TileMap.effectPool[i]) == null || actor7.targetId != actor.header[2]) continue;
                    actor7.flag10 = true;
                    TileMap.objects[actor.header[2]] = actor7;
                    TileMap.effectPool[i] = null;
                    break;
                }
                break;
            }
            case 8: {
                Actor actor8;
                if ((actor8 = TileMap.objects[Game.resolveActorIndex(actor.header[2])]) == null) break;
                actor8.sprite.posX = TileMap.linkTargets[selectedSlot][actor.header[9]];
                actor8.sprite.posY = TileMap.linkCosts[selectedSlot][actor.header[9]];
                int n = 0;
                if (actor8.kind == 0) {
                    n = actor8.type == 0 ? 0 : (actor8.type == 1 ? 24 : (actor8.type == 2 ? 48 : 0));
                }
                // Only the low three bits give the direction, 0 to 7; for example header[10] of 13
                // gives direction 5.
                actor8.direction = (byte)(actor.header[10] & 7);
                actor8.sprite.setFrame(n + actor8.direction, 0);
                actor8.setState((byte)0);
                break;
            }
            case 9: {
                if (!bl) {
                    byte by;
                    // find the first free effect slot between 13 and 20
                    for (by = 13; by < 21 && actors2[by].waitTimer >= 0; ++by) {
                    }
                    // When slots 13 to 20 are all busy, the effect is dropped. waitTimer 255 marks
                    // the slot busy until updateActors2 sees the animation end.
                    if (by >= 21) break;
                    actors2[by].waitTimer = 255;
                    actors2[by].setPosition(TileMap.linkTargets[selectedSlot][actor.header[9]], TileMap.linkCosts[selectedSlot][actor.header[9]]);
                    actors2[by].sprite.imageId = (short) Sprite.frameData[7][0][0];
                    break;
                }
                break;
            }
            case 10: {
                // 255 clears the selection to -1 instead of naming a slot.
                Game.selectSlot(actor.header[2] == 255 ? (short) -1 : actor.header[2]);
                Game.focusSelected();
                break;
            }
        }
    }

    /**
     * Builds four actors only when the active actor has type 3, storing their points as fixed
     * offsets from that actor. Example: active actor at (100, 5000) puts the first one at (20,
     * 4190).
     */
    private static final void initTurrets() {
        if (TileMap.objects[Game.activeIndex].type != 3) {
            return;
        }
        Game.actors = new Actor[4];
        Game.actorIds = new int[4];
        Game.bulletIndices = new int[4];
        for (int i = 0; i < 4; ++i) {
            Game.actors[i] = new Actor(8, 0, 9, 0, (byte)27, 0, 0);
        }
        Game.actorIds[0] = -80;
        Game.bulletIndices[0] = -810;
        Game.actorIds[1] = 30;
        Game.bulletIndices[1] = -1800;
        Game.actorIds[2] = 0;
        Game.bulletIndices[2] = -3100;
        Game.actorIds[3] = 58;
        Game.bulletIndices[3] = -4000;
        for (int i = 0; i < 4; ++i) {
            Game.actorIds[i] += TileMap.objects[Game.activeIndex].sprite.posX;
            Game.bulletIndices[i] += TileMap.objects[Game.activeIndex].sprite.posY;
        }
    }

    /**
     * Each frame places the four actors at their stored points, then adds 1 to each Y, so they
     * move down one pixel per frame. It does nothing until initTurrets has built them, or once the
     * active actor is gone.
     */
    private static final void updateTurrets() {
        for (int i = 0; i < 4; ++i) {
            if (Game.actors == null || Game.actors[i] == null || TileMap.objects[Game.activeIndex] == null) continue;
            Game.actors[i].setPosition(Game.actorIds[i], Game.bulletIndices[i]);
            ++Game.bulletIndices[i];
        }
    }

    /**
     * On levels other than 0, hands the type of the first kind 7 object to onMenuKey. If there is
     * none, or on level 0, it ends the level the way updateFrame does, with lastInput and subState
     * both 2.
     */
    private static final void advanceStage() {
        if (levelIndex != 0) {
            for (int i = 0; i < TileMap.objects.length; ++i) {
                Actor actor;
                if ((actor = TileMap.objects[i]) == null || actor.kind != 7) continue;
                Game.onMenuKey(actor.type);
                return;
            }
        }
        lastInput = 2;
        subState = 2;
    }

    /**
     * On key bit 64, saves and opens page 14. It clears bit 128 of cellMap[14][4] (and with -129
     * is and with not 128) only when saveData[8] is 0, saveData[5] is 1 and no script runs;
     * otherwise it sets that bit. Returning true makes updateFrame stop before ticking or drawing
     * actors.
     */
    private static final boolean handleMenuKey() {
        if ((keyState & 64) != 0) {
            Game.saveProgress();
            Game.enterPage(14, 0);
            if (saveData[8] == 0 && saveData[5] == 1 && selectedSlot < 0) {
                cellMap[14][4] = cellMap[14][4] & -129;
            } else {
                cellMap[14][4] = cellMap[14][4] | 128;
            }
            delayTicks = 24;
            return true;
        }
        return false;
    }

    /**
     * On key bit 256, opens page 10 and picks a message by mode. Mode 0 without flags[19] gets 0;
     * mode 4, mode 2 or flags[19] gets 1; mode 3 gets 2; mode 1 gets 4; other modes get none. The
     * test order matters, since mode 0 with flags[19] falls through to 1.
     */
    private static final boolean handleActionKey() {
        if ((keyState & 256) != 0) {
            Game.resetInput();
            Game.hidePanels();
            Game.enterPage(10, 0);
            flags[22] = flags[21];
            Game.setCursor(false);
            flags[1] = true;
            flags[11] = true;
            delayTicks = 24;
            if (gameMode == 0 && !flags[19]) {
                Game.setMessage(0, true);
            } else if (gameMode == 4 || flags[19] || gameMode == 2) {
                Game.setMessage(1, true);
            } else if (gameMode == 3) {
                Game.setMessage(2, true);
            } else if (gameMode == 1) {
                Game.setMessage(4, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Main per-frame update and draw. The order is: counters, key toggle, updateWave, menu keys
     * (which may end the frame early), HUD, object ticking and removal, mode timers, actor
     * updates, camera, and renderFrame. The one-shot flags soundEnabled and paused are handled
     * last, after drawing.
     */
    private static final void updateFrame(Graphics graphics) {
        // animFrame3 cycles 0, 1, 2 and blink alternates 0 and 1 each frame.
        ++animFrame3;
        if (animFrame3 == 3) {
            animFrame3 = 0;
        }
        blink = (byte)(1 - blink);
        Actor actor = TileMap.objects[activeIndex];
        // Key bit 131072 toggles flags[20] for a type 1 active actor in mode 0 outside scripts.
        // Turning it off places the player 16 pixels per animTable unit ahead of the actor in its
        // direction; for example, a row holding 1 and 0 puts it 16 pixels to the right.
        if ((keyState & 131072) != 0 && gameMode == 0 && actor != null && actor.type == 1 && actor.state != 12 && selectedSlot < 0) {
            if (actor.nearTarget) {
                actor.nearTarget = false;
            }
            flags[20] = !flags[20];
            if (flags[20]) {
                frameIndex = 0;
                actor.snapTo(actor.sprite.posX, actor.sprite.posY);
            } else {
                flags[19] = false;
                player.setPosition(actor.sprite.posX + (animTable[actor.direction][0] << 4), actor.sprite.posY + (animTable[actor.direction][1] << 4));
                Game.initLine(player.sprite.posX, player.sprite.posY);
                flags[14] = true;
                player.sprite.setFrame(0, 0);
            }
            Game.resetInput();
        }
        if (lastInput > 0) {
            Game.resetInput();
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            Game.updateWave();
        }
        if (Game.handleMenuKey()) {
            return;
        }
        if (Game.handleActionKey()) {
            return;
        }
        if (gameMode == 1) {
            actionDone[1] = false;
            Game.handleInput();
            if (flags[21] && TileMap.objects[0] != null && TileMap.objects[0].timer == 0) {
                TileMap.objects[0].timer = 3;
                player.canMove((byte)0, (byte)5, (byte)4);
                actionDone[1] = true;
            }
            previousInput = enemyCount2;
            enemyCount2 = 0;
        }
        Game.drawHud(graphics);
        // Once phase2 reaches 4, as advanceLevel sets it, only the HUD is drawn.
        if (phase2 >= 4) {
            return;
        }
        // actors falling this far below the view are dropped
        int n = cameraY + 207 + 20;
        for (int i = 0; i < actorCount; ++i) {
            if (TileMap.objects[i] == null) continue;
            // Only one such object is removed per frame, and the break leaves the remaining
            // objects unticked this frame.
            if (gameMode == 3 && TileMap.objects[i].kind == 2 && TileMap.objects[i].sprite.posY > n) {
                TileMap.objects[i].release(false);
                TileMap.objects[i] = null;
                dirtyFlag = 0;
                break;
            }
            if (!TileMap.objects[i].tickPaused) {
                if (gameMode == 1) {
                    TileMap.objects[i].tick();
                } else {
                    TileMap.objects[i].tickAll();
                }
            } else {
                TileMap.objects[i].tickHidden();
            }
            // Goes on for finished objects, except the mode 3 kind 0 type 3 object once flags[16]
            // is set, and always for objects with spriteIndex 11.
            if (!(TileMap.objects[i].finished && (gameMode != 3 || !flags[16] || TileMap.objects[i].kind != 0 || TileMap.objects[i].type != 3) || TileMap.objects[i].spriteIndex == 11)) continue;
            if (gameMode == 3 && TileMap.objects[i].kind == 0 && TileMap.objects[i].type == 3) {
                flags[16] = true;
            }
            if (gameMode != 1) {
                TileMap.objects[i].onFinished();
            }
            if (gameMode == 0 && TileMap.objects[i].targetSlot >= 0) {
                TileMap.guardPool[TileMap.objects[i].targetSlot] = null;
            }
            Game.trackLevelState(TileMap.objects[i]);
            if (gameMode == 3 && TileMap.objects[i].kind == 13) {
                TileMap.objects[i].onDespawn();
                continue;
            }
            // Kind 2 type 4 objects with ammo left are kept and paused instead of removed, with
            // the current time stored in lastTime.
            if (TileMap.objects[i].kind == 2 && TileMap.objects[i].type == 4 && TileMap.objects[i].ammo > 0) {
                TileMap.objects[i].finished = false;
                TileMap.objects[i].tickPaused = true;
                TileMap.objects[i].lastTime = System.currentTimeMillis();
                continue;
            }
            // The mode 3 kind 0 type 3 object and unfinished spriteIndex 11 objects stay in the
            // list; everything else that reaches here is released.
            if (TileMap.objects[i].kind == 0 && TileMap.objects[i].type == 3 && gameMode == 3 || TileMap.objects[i].kind == 0 && TileMap.objects[i].spriteIndex == 11 && !TileMap.objects[i].finished) continue;
            TileMap.objects[i].release(false);
            TileMap.objects[i] = null;
            dirtyFlag = 0;
        }
        // Ends a mode 4 level once elapsedMillis2 reaches 990, only once, because subState 4
        // blocks a repeat; the raised comboTimer later stops advanceLevel from setting flags[15].
        if (gameMode == 4 && elapsedMillis2 >= 990L && subState != 2 && subState != 4) {
            subState = 4;
            lastInput = 2;
            ++comboTimer;
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            for (int i = 0; i < 9; ++i) {
                // Counts each used slot down by one per frame, stopping at 0.
                if (Actor.slotUsed[i] <= 0) continue;
                --Actor.slotUsed[i];
            }
        }
        if (gameMode == 0) {
            for (int i = 0; i < TileMap.guardCount; ++i) {
                if (TileMap.guardPool[i] == null) continue;
                TileMap.guardPool[i].tickAll();
            }
            for (int i = 0; i < actorCount; ++i) {
                if (cmdArgs[0] == i) {
                    cmdArgs[0] = -1;
                }
            }
            for (int i = 1; i < 7; ++i) {
                actionDone[i] = false;
            }
            // The alarm only counts down while no script is running.
            if (selectedSlot < 0 && Actor.alarm > 0) {
                --Actor.alarm;
            }
        }
        if (gameMode == 4) {
            actionDone[2] = false;
        }
        if (gameMode != 0 && gameMode != 4) {
            // In mode 1, reaching difficulty 30 ends the level unless an end is already pending.
            if (gameMode == 1 && difficulty == 30 && lastInput == 0) {
                subState = 2;
                lastInput = 2;
            }
        } else if (selectedSlot < 0) {
            Game.updateActors();
        }
        Game.updateActors2();
        Game.updateCamera();
        // Copied after updateCamera so map drawing uses this frame's camera.
        TileMap.posPixelX = cameraX;
        TileMap.posPixelY = cameraY;
        if (gameMode == 0 || gameMode == 3) {
            Game.updateTurrets();
        }
        Game.renderFrame(graphics, gameMode == 0);
        if (soundEnabled) {
            Game.startGame();
            soundEnabled = false;
        }
        if (paused) {
            // Set by endRound; running it here, after drawing, lets the finished script's last
            // frame be shown first.
            Game.advanceStage();
            paused = false;
        }
    }

    /**
     * Moves the 25 effect slots one frame on. A slot whose animation is done is freed (waitTimer
     * -1, step 0) before the busy test, so it is not advanced that frame. Type 7 effects move by
     * -88, -103 on a frame whose step is 0 and by 22, 25 on the other frames.
     */
    private static final void updateActors2() {
        for (int i = 0; i < 25; ++i) {
            if (actors2[i] == null) continue;
            if (actors2[i].sprite.isDone()) {
                actors2[i].sprite.animStep = 0;
                actors2[i].waitTimer = -1;
            }
            if (actors2[i].waitTimer < 0) continue;
            Actor actor;
            if ((actor = actors2[i]).type == 7) {
                if (actor.sprite.animStep == 0) {
                    actor.sprite.posX = actor.sprite.posX + -88;
                    actor.sprite.posY = actor.sprite.posY + -103;
                } else {
                    actor.sprite.posX = actor.sprite.posX + 22;
                    actor.sprite.posY = actor.sprite.posY + 25;
                }
            }
            actor.sprite.advance();
        }
    }

    /**
     * Draws in layers: the map layer with true, type 0 sprites, depth-sorted sprites, the map
     * layer with false over them, type 2 sprites, the rest, aim markers, bars, player and
     * overlays, then drawGameScreen last. Because renderLevel narrows the clip, the player and
     * overlays drawn after it are limited to the gap between the bars.
     */
    private static final void renderFrame(Graphics graphics, boolean bl) {
        TileMap.updateCamera();
        TileMap.paintView(graphics, true);
        Game.drawSpritesOfType(graphics, (byte)0);
        Game.drawSortedSprites(graphics);
        if (gameMode == 3 && activeCount == 1 || gameMode == 1) {
            // The player's ownerId becomes the last available entry of activeIndices, searching
            // from the end, or -1 if none is available.
            player.ownerId = -1;
            for (int i = activeLength - 1; i >= 0; --i) {
                if (!TileMap.objects[activeIndices[i]].isAvailable()) continue;
                player.ownerId = activeIndices[i];
                break;
            }
        }
        TileMap.paintView(graphics, false);
        if (gameMode == 0 && (keyState & 131072) != 0) {
            Game.resetFlag();
        }
        Game.drawSpritesOfType(graphics, (byte)2);
        Game.drawSprites(graphics, bl);
        if (gameMode == 0) {
            for (int i = 0; i < TileMap.triggerCount; ++i) {
                // Trigger actors showing frames 83 to 88 get no aim marker.
                if (TileMap.objects[TileMap.triggerIds[i]] == null || TileMap.objects[TileMap.triggerIds[i]].sprite.frame >= 83 && TileMap.objects[TileMap.triggerIds[i]].sprite.frame <= 88) continue;
                TileMap.objects[TileMap.triggerIds[i]].drawAim(graphics);
            }
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            Game.renderLevel(graphics);
        }
        if (gameMode == 0 || gameMode == 4) {
            if (flags[19]) {
                Game.resetFlag();
            }
            if (selectedSlot < 0 && !flags[19]) {
                player.paint(graphics);
            }
            Game.drawSpotlight(graphics);
        } else if (gameMode == 1) {
            player.paint(graphics);
            Game.drawDialog2(graphics);
        } else if (gameMode == 3) {
            player.paint(graphics);
        } else if (gameMode == 6 && selectedSlot >= 0) {
            // Mode 6 draws only a top bar, 7 pixels per barSize unit.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 7 * barSize);
        }
        Game.drawGameScreen(graphics);
    }

    /**
     * Closes a level. Unless it ended by subState 4, it backs up and zeroes the counters, then,
     * when saveData[5] is 1, advances levelIndex and raises the stored progress. With bl, it
     * leaves for mode 7 with phase2 4; otherwise it calls onMenuSelect.
     */
    private static final void advanceLevel(boolean bl) {
        if (subState != 4) {
            backupXs[5] = ammoCount;
            for (int i = 0; i < 5; ++i) {
                backupXs[i] = hitCounts[i];
            }
            ammoCount = 0;
            for (int i = 0; i < hitCounts.length; ++i) {
                hitCounts[i] = 0;
            }
            if (saveData[5] == 1) {
                ++levelIndex;
                // saveData[7] holds the highest level plus one; for example, moving from level 2
                // to 3 raises it from 3 to 4 if it was lower.
                if (levelIndex > saveData[7] - 1) {
                    saveData[7] = (byte)(levelIndex + 1);
                }
                // Reaching level 7 wraps to -1 and returns to mode 0, so layerIndex is only read
                // at indexes below 7.
                if (levelIndex == 7) {
                    levelIndex = -1;
                    saveData[7] = 7;
                    gameMode = 0;
                } else {
                    saveData[8] = layerIndex[levelIndex];
                }
                // saveData[9] rises by one at most per call, even if levelIndex is further ahead.
                if (levelIndex > saveData[9] - 1) {
                    saveData[9] = (byte)(saveData[9] + 1);
                }
                saveData[3] = levelIndex;
            }
            if (saveData[5] == 1) {
                checksum += backupXs[5];
                // flags[15] is set only for a level ended by subState 2 with comboTimer still 0,
                // and only when the new level is not 1.
                if (subState == 2 && comboTimer == 0) {
                    if (levelIndex != 1) {
                        saveData[10] = (byte)(saveData[10] + 1);
                    }
                    flags[15] = levelIndex != 1;
                } else {
                    flags[15] = false;
                }
            }
            Game.syncRecords(true, false);
        }
        if (bl) {
            gameMode = 7;
            phase2 = 4;
        } else {
            Game.onMenuSelect();
        }
    }

}
