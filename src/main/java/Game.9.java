/*
 * Static core of a GameCanvas game with five jobs. It decides whether the player may act on an
 * object in World.objects and sets the player animation to match. It draws a shaking spotlight and
 * a scrolling tuning panel. It keeps a ten-entry high-score table and gives table-based sine and
 * cosine. It runs a tuning minigame in which key presses move two values toward a random hidden
 * target while a hint text is unmasked, and it feeds one shared media Player from a queue guarded
 * by lock. Every field is static, so all methods share one set of state. loadSounds must run
 * before playSound, and bufferBytes must be filled before sinFixed or cosFixed is called.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All fields and methods are static, so every instance of this canvas reads and writes the same
 * state.
 */
public final class Game extends GameCanvas implements Runnable {

    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * flags[19] switches canPerform, setIdleState and drawSpotlight into a separate mode;
     * flags[13] lets that mode skip the reach test, and resetFlag clears it.
     */
    public static boolean[] flags = new boolean[28];
    public static ByteArrayInputStream[] soundStreams = null;
    public static int[] defaultCounts = null;
    public static Player musicPlayer = null;
    /**
     * prepareSound always passes entry 2 of this array, so every sound chunk is handed to the
     * Player as MIDI.
     */
    public static String[] mediaTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    /**
     * prepareSound sets this to 0 whenever it prepares a sound; while it stays at or below 6, a
     * request for a different sound keeps the current player.
     */
    private static int frameTick = 0;
    public static final short[] frameDelays = new short[]{0, 0, 434, 0, 434, 0, 434};
    public static final short[] frameDurations;
    public static final short[] gridSizes;
    public static int keyReleased;
    public static int cooldown;
    public static boolean soundPlaying;
    public static short speed;
    public static boolean[] unlocked;
    private static byte phase;
    public static byte enemyCount2;
    public static final byte[] saveData;
    public static byte[] levelBytes;
    public static int[] tileIndices;
    public static int phase2;
    public static byte gameMode;
    public static long elapsedTime;
    public static Random random;
    public static int targetY;
    public static int bankIndex;
    public static int activeActors;
    public static final short[] dxTable;
    public static final short[] cosTable;
    public static int frameIndex;
    public static int spotlightWidth;
    public static int spotlightHeight;
    public static boolean[] actionDone;
    public static boolean[] actionFlags;
    public static Image[] images;
    public static short[] fontOffsetsB;
    public static short selectedSlot;
    public static byte activeIndex;
    public static Sprite hud;
    public static Actor[] actors;
    public static int[] actorIds;
    public static Actor player;
    public static byte levelIndex;
    public static short lastInput;
    public static short checksum;
    public static byte comboTimer;
    public static Random rngEffect;
    public static final short[] frameTable;
    public static String configValue;
    public static int readPos;
    public static int[][] cellMap;
    public static int delayTicks;
    public static int flashCounter;
    public static int charIndex;
    private static String[] lines;
    public static String[] messages;
    public static long[] playerScores;
    public static byte[] rankOrder;
    public static byte colorIndex;
    public static byte bitCount;
    public static byte subState;
    private static byte[] bufferBytes;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int cursorRow;
    private static int cursorCol;
    private static long phaseStartMillis;
    private static String hint;
    private static byte introPhase;
    private static byte flagIndex;
    private static int lastInputKey;
    private static int blinkFlag;
    public static int currentSound;
    /**
     * Guards eventQueue; the enqueue methods call notify on it after adding an element.
     */
    public static final Object lock;
    /**
     * Holds int arrays: {0, sound, loop flag} to play and {1} to stop, taken oldest first by
     * removeEvent.
     */
    private static Vector eventQueue;
    public static boolean exitRequested2;
    public static int soundCount;

    /**
     * Tries three actions in priority order: action 2 with amount 1, then action 3 or 4, chosen by
     * the active object's type and using that lane's ammo or score as the amount. Only the last
     * two nudge the player on success.
     */
    private static final boolean tryMove(int target) {
        if (canPerform(1225, (short)2, target, (short)1)) {
            return true;
        } else if (World.objects[activeIndex].type == 0 && canPerform(10404, (short)3, target, Actor.ammoCount[Actor.laneOf[0]])) {
            nudgeActor(target);
            return true;
        } else if (World.objects[activeIndex].type == 1 && canPerform(23716, (short)4, target, Actor.scoreArr[Actor.laneOf[1]])) {
            nudgeActor(target);
            return true;
        } else {
            return false;
        }
    }

    private static final void drawGrid(Graphics g, int x, int y, int width, int height) {
        g.setColor(9342368);

        for(int lineY = y - y % 4; lineY < y + height; lineY += 4) {
            g.drawLine(x, lineY, x + width, lineY);
        }

    }

    /**
     * Works only when flags[19] is set. Centres a hole of spotlightWidth-32 by spotlightHeight-32 pixels on the
     * player in screen coordinates, covers the 176 by 174 area around it with four grid bands,
     * then draws image 31 over the hole with a 16-pixel margin, offset by the current
     * dxTable/cosTable entry.
     */
    private static final void drawSpotlight(Graphics g) {
        if (flags[19]) {
            int holeWidth = spotlightWidth - 32;
            int holeHeight = spotlightHeight - 32;
            int holeX = player.sprite.posX - (holeWidth >> 1) - cameraX;
            int holeY = player.sprite.posY - (holeHeight >> 1) - cameraY;
            drawGrid(g, 0, 0, 176, holeY);
            drawGrid(g, 0, holeY, holeX, holeHeight);
            drawGrid(g, holeX + holeWidth, holeY, 176 - (holeX + holeWidth), holeHeight);
            // The bottom band's height runs from the hole's lower edge to screen row 174.
            drawGrid(g, 0, holeY + holeHeight, 176, 174 - holeHeight - holeY);
            g.setClip(0, 0, 176, 174);
            drawSprite(g, (byte)31, 0, 0, holeWidth + 32, holeHeight + 32, holeX + dxTable[frameIndex] - 16, holeY + cosTable[frameIndex] - 16, 0, false);
            if (player.sprite.animId == 14 || player.sprite.animId == 15) {
                // draw the player shaken by the same offset as the spotlight
                player.sprite.posX += dxTable[frameIndex];
                player.sprite.posY += cosTable[frameIndex];
                player.paint(g);
                // Undoes the offset so the shake only changes the drawing, not the player's stored
                // position.
                player.sprite.posX -= dxTable[frameIndex];
                player.sprite.posY -= cosTable[frameIndex];
            }
            // Cycles 0..7, advancing after both draws so they share one table entry.
            frameIndex = (frameIndex + 1) % 8;
        }

    }

    /**
     * Clearing flags[13] makes canPerform in flags[19] mode require a clear line again.
     */
    private static final void resetFlag() {
        flags[13] = false;
    }

    /**
     * Applies only to kind-2 objects whose tryStep(1) succeeds. The player then moves one pixel up
     * when the object's dyAbs is negative and one pixel down otherwise.
     */
    private static final void nudgeActor(int target) {
        if (World.objects[target].kind == 2 && World.objects[target].tryStep(1)) {
            if (World.objects[target].dyAbs < 0) {
                --player.sprite.posY;
            } else {
                ++player.sprite.posY;
            }
        }

    }

    /**
     * Traces a line from the active object to the player, or to the target itself when it is kind
     * 2. Reach holds only if the trace ends exactly on that point and findObjectNear finds no
     * kind-2 object between them. The direct flag selects traceLine mode 0 instead of 1.
     */
    private static final boolean canReach(int target, boolean direct) {
        int fromX = World.objects[activeIndex].sprite.posX;
        int fromY = World.objects[activeIndex].sprite.posY;
        int toX = player.sprite.posX;
        int toY = player.sprite.posY;
        if (World.objects[target].kind == 2) {
            toX = World.objects[target].sprite.posX;
            toY = World.objects[target].sprite.posY;
        }

        int[] hit;
        if ((hit = World.traceLine(fromX, fromY, toX, toY, direct ? (byte)0 : (byte)1, false))[0] == toX && hit[1] == toY) {
            if (World.findObjectNear(fromX, fromY, toX, toY, (byte)2, (short)-1) != -1) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false early for a kind-2 type-6 target in state 6, and for a kind-5 type-2 target
     * asked for action 2 outside flags[19] mode. After those checks the two modes differ in their
     * tests and in the animation they set.
     */
    private static final boolean canPerform(int rangeSq, short action, int target, short amount) {
        Actor actor;
        if ((actor = World.objects[target]).kind == 2 && actor.type == 6 && actor.state == 6) {
            return false;
        } else if (actor.kind == 5 && actor.type == 2 && action == 2 && !flags[19]) {
            return false;
        } else {
            if (flags[19]) {
                // Outside gameMode 4, this mode needs a positive amount and also either flags[13]
                // or a clear line. It shows animation 15 on refusal and 14 on success.
                if (gameMode != 4 && (amount <= 0 || !flags[13] && !canReach(target, action == 0))) {
                    player.sprite.setAnim(15, 0);
                    return false;
                }

                player.sprite.setAnim(14, 0);
            } else {
                // In normal mode the target's own canAct test must pass as well as the amount
                // check, and actions 5 and 6 skip the line test.
                if (amount <= 0 || !actor.canAct(rangeSq, action)) {
                    return false;
                }

                if (action != 5 && action != 6 && !canReach(target, action == 2)) {
                    return false;
                }

                // The player's animation id equals the action code; it is only set when it
                // differs, so repeating an action does not call setAnim again each time.
                if (player.sprite.animId != action) {
                    player.sprite.setAnim(action, 0);
                }
            }

            return true;
        }
    }

    /**
     * In flags[19] mode with flags[13] clear, it only turns animations 14 or 15 back to 1, and
     * only when no actor or a kind-14 actor is involved. Otherwise standing gives animation 0 (set
     * only if not already 0) and moving gives 1.
     */
    private static final void setIdleState(boolean standing, Actor actor) {
        if (flags[19] && !flags[13]) {
            if (actor == null || actor.kind == 14) {
                if (player.sprite.animId == 14 || player.sprite.animId == 15) {
                    player.sprite.setAnim(1, 0);
                }
            }

        } else {
            if (standing) {
                if (player.sprite.animId != 0) {
                    player.sprite.setAnim(0, 0);
                }
            } else {
                player.sprite.setAnim(1, 0);
            }

        }
    }

    /**
     * Ignored while subState is 2 or 8, and for actors with animPhase 0 unless they are kind 0. A
     * kind-0 actor sets subState 4, and sets lastInput to 2 and bumps comboTimer only if lastInput
     * was 0. Any other actor sets subState 2 once bitCount reaches a nonzero colorIndex.
     */
    private static final void trackLevelState(Actor actor) {
        byte marked;
        if ((actor.animPhase != 0 || actor.kind == 0) && subState != 2 && subState != 8) {
            // Both bounds together mean the low bit of animPhase is 1.
            if ((marked = (byte)(actor.animPhase & 1)) >= 1 && marked <= 1) {
                ++bitCount;
            }

            if (actor.kind == 0) {
                if (lastInput == 0) {
                    lastInput = 2;
                    ++comboTimer;
                }

                subState = 4;
            } else if (colorIndex > 0 && colorIndex == bitCount) {
                subState = 2;
                lastInput = 2;
            }

        }
    }

    /**
     * Counts actors with the low animPhase bit into colorIndex; trackLevelState compares its own
     * count of such actors, bitCount, against this total.
     */
    private static final void countMarked(Actor actor) {
        if (actor != null) {
            byte marked;
            if ((marked = (byte)(actor.animPhase & 1)) >= 1 && marked <= 1) {
                ++colorIndex;
            }

        }
    }

    /**
     * Keeps up to 10 records in descending score order, using saveData[11] as the count and
     * storing checksum as the score and saveData[10] in rankOrder. When the new score ranks below
     * every record, it is appended only if there is room. Otherwise the count grows (capped at 10)
     * and lower records shift down, so a full table drops its last record.
     */
    private static final void addRecord(String name) {
        int index;
        if ((index = findRecordIndex()) == saveData[11]) {
            if (saveData[11] < 10) {
                messages[saveData[11]] = new String(name);
                playerScores[saveData[11]] = checksum;
                rankOrder[saveData[11]] = saveData[10];
                ++saveData[11];
            }

        } else {
            if (saveData[11] < 10) {
                ++saveData[11];
            }

            // shift lower records down to make room
            for(int i = saveData[11] - 1; i > index; --i) {
                messages[i] = messages[i - 1];
                playerScores[i] = playerScores[i - 1];
                rankOrder[i] = rankOrder[i - 1];
            }

            messages[index] = name;
            playerScores[index] = checksum;
            rankOrder[index] = saveData[10];
        }
    }

    /**
     * Returns the first slot whose score is below checksum, so a tie ranks after existing equal
     * scores; for example, {90, 60} with 60 gives 2.
     */
    private static final int findRecordIndex() {
        int start = 0;

        int index;
        for(index = 0; index < saveData[11] && checksum <= playerScores[index]; ++index) {
            ;
        }

        return index;
    }

    // reads a big-endian int from the lookup table
    private static final int readIntAt(int index) {
        // Each entry takes 4 bytes, so entry n starts at byte 4n.
        index <<= 2;
        return (bufferBytes[index] & 255) << 24 | (bufferBytes[index + 1] & 255) << 16 | (bufferBytes[index + 2] & 255) << 8 | bufferBytes[index + 3] & 255;
    }

    /**
     * Maps a value to the floor of its band: below 40 gives 0, 40..54 gives 45, 55..71 gives 65,
     * 72..84 gives 80, and higher gives 90. For example, 60 gives 65.
     */
    private static final int bucketFor(int value) {
        if (value < 40) {
            return 0;
        } else if (value < 55) {
            return 45;
        } else if (value < 72) {
            return 65;
        } else if (value < 85) {
            return 80;
        } else {
            return 90;
        }
    }

    // scaled sine of an angle in degrees, from a quarter-wave table
    public static final int sinFixed(int angle) {
        // Entry n of the table is the value for n degrees, 0..90; other quadrants come from
        // symmetry, and angles outside 0..360 are shifted by 360 and retried. For example, 150
        // reads entry 30 and 200 gives minus entry 20.
        if (angle < 0) {
            return sinFixed(angle + 360);
        } else if (angle <= 90) {
            return readIntAt(angle);
        } else if (angle > 90 && angle <= 180) {
            return readIntAt(180 - angle);
        } else if (angle > 180 && angle <= 270) {
            return -readIntAt(angle - 180);
        } else {
            return angle > 270 && angle <= 360 ? -readIntAt(360 - angle) : sinFixed(angle - 360);
        }
    }

    // scaled cosine of an angle in degrees, from a quarter-wave table
    public static final int cosFixed(int angle) {
        // Uses cos a = sin(90 - a) on the same table; for example, 60 reads entry 30 and 120 gives
        // minus entry 30.
        if (angle < 0) {
            return cosFixed(angle + 360);
        } else if (angle <= 90) {
            return readIntAt(90 - angle);
        } else if (angle > 90 && angle <= 180) {
            return -readIntAt(angle - 90);
        } else if (angle > 180 && angle <= 270) {
            return -readIntAt(270 - angle);
        } else {
            return angle > 270 && angle <= 360 ? readIntAt(angle - 270) : cosFixed(angle - 360);
        }
    }

    /**
     * Enters mode 5 and seeds rngEffect from the clock. It picks the target values cursorCol
     * 15..33 and cursorRow 15..27, and starting values fieldHeight 10..47 and fieldWidth 10..36.
     * fieldWidth is matched against cursorRow and fieldHeight against cursorCol.
     */
    private static final void startGame() {
        clearImages();
        gameMode = 5;
        unloadLevel(true);
        saveData[8] = 5;
        loadImage(20);
        rngEffect = new Random(System.currentTimeMillis());
        phaseStartMillis = System.currentTimeMillis();
        introPhase = 0;
        cursorCol = Math.abs(rngEffect.nextInt()) % 19 + 15;
        cursorRow = Math.abs(rngEffect.nextInt()) % 13 + 15;
        fieldHeight = Math.abs(Math.abs(rngEffect.nextInt()) % 38 + 10);
        fieldWidth = Math.abs(Math.abs(rngEffect.nextInt()) % 27 + 10);

        // do not start too close to the target
        while(Math.abs(cursorRow - fieldWidth) < 2 && Math.abs(cursorCol - fieldHeight) < 2) {
            fieldHeight = Math.abs(Math.abs(rngEffect.nextInt()) % 38 + 10);
            fieldWidth = Math.abs(Math.abs(rngEffect.nextInt()) % 27 + 10);
        }

        // Level 5 selects the second of the two hint texts, 191 and 192.
        if (levelIndex == 5) {
            flagIndex = 1;
        } else {
            flagIndex = 0;
        }

        hint = getText(191 + flagIndex);
        shuffleHint();
    }

    /**
     * Draws the two HUD frames and the panel box at 12,138 (153 by 25), which blinks black on
     * alternate calls while introPhase is 1. It also advances the wave scroll.
     */
    private static final void drawPanel(Graphics g, int x, int y) {
        hud.posX = cameraX;
        hud.posY = cameraY;
        hud.setAnim(0, 0);
        hud.draw(g, 0);
        hud.posY += Sprite.hudOffsets[26][0];
        hud.setAnim(1, 0);
        g.setClip(0, 0, 176, 207);
        hud.draw(g, 0);
        g.setColor(1188123);
        g.fillRect(12, 138, 153, 25);
        if (blinkFlag == 1 && introPhase == 1 && phase2 != 3) {
            g.setColor(0);
            g.fillRect(12, 138, 153, 25);
        }

        blinkFlag = 1 - blinkFlag;
        // Scrolls 4 pixels per call; past 153 it steps back by whole wave cycles of 2*fieldHeight
        // until below 38, or after at most 20 steps.
        lastInputKey += 4;
        if (lastInputKey >= 153) {
            for(int i = 0; i < 20; ++i) {
                lastInputKey -= 2 * fieldHeight;
                if (lastInputKey < 38) {
                    break;
                }
            }
        }

        // Centres the wrapped lines vertically in the 25-pixel box; for example, two lines give
        // 138 + (25 - 16) / 2 = 142.
        int top = 138 + (25 - 8 * flashCounter) / 2;
        if (phase2 != 3) {
            for(int i = 0; i < flashCounter; ++i) {
                drawText(g, lines[i], 0, 8 * i + top, (byte)4, 1, 176);
            }
        }
    }

    /**
     * Each cycle is 2*period pixels wide, and step maps to 180*step/period degrees, so a cycle
     * covers 0..360. For example, period 10 and step 5 give 90 degrees, the peak. Heights are
     * scaled by amplitude, divided by 10000000, and drawn around row 82.
     */
    private static final void drawWave(Graphics g, int period, int amplitude, int colorMode) {
        g.setColor(colorMode == 0 ? -12137620 : -65536);
        g.setClip(12, 28, 153, 179);
        int lastY = 0;
        int cells = 153 / (2 * period) + 1;
        // Starts far enough left to cover the scroll offset lastInputKey, so the clipped area has
        // no gap.
        int firstCell = -(cells + lastInputKey / (2 * period));

        for(int cell = firstCell; cell < cells; ++cell) {
            for(int step = 0; step < 2 * period; ++step) {
                int x;
                // lastY carries over between segments so the curve is continuous; the first
                // visible segment starts from height 0.
                if ((x = 12 + 2 * period * cell + step + lastInputKey) >= 0 && x - 1 >= 0) {
                    int y = sinFixed(90 * step * 2 / period) * amplitude / 10000000;
                    g.drawLine(x - 1, 82 - lastY, x, 82 - y);
                    lastY = y;
                }
            }
        }

    }

    /**
     * Phase 0 is tuning: when both values hit the target, it moves to phase 1 and shows text 178.
     * Phase 1 switches to phase 2 after 3 seconds and shows the hint unmasked. Phase 2 ends after
     * another 3 seconds, setting subState 2 and flags 10 and 11.
     */
    private static final void updateMenu(Graphics g) {
        if (introPhase != 0) {
            if (introPhase == 1 && System.currentTimeMillis() - phaseStartMillis > 3000L) {
                phaseStartMillis = System.currentTimeMillis();
                introPhase = 2;
                charIndex = 0;
                flashCounter = 0;
                hint = getText(191 + flagIndex);
                wrapText(getText(191 + flagIndex), 134);
                return;
            }

            if (System.currentTimeMillis() - phaseStartMillis > 3000L) {
                selectedSlot = -1;
                lastInput = 1;
                subState = 2;
                updateTimer(g);
                elapsedTime = 0L;
                flags[11] = true;
                flags[10] = true;
                resetDrawFlags();
            }

        } else if (!handleMenuKey()) {
            if (Math.abs(cursorRow - fieldWidth) == 0 && Math.abs(cursorCol - fieldHeight) == 0) {
                phaseStartMillis = System.currentTimeMillis();
                introPhase = 1;
                charIndex = 0;
                flashCounter = 0;
                hint = "";
                wrapText(getText(178), 134);
                return;
            } else {
                boolean changed = false;
                // Each mask tests two keyReleased bits for one direction. fieldWidth is clamped to
                // 10..38 and fieldHeight to 15..60, and any change reshuffles the hint.
                if ((keyReleased & 0x202) != 0) {
                    ++fieldWidth;
                    if (fieldWidth > 38) {
                        fieldWidth = 38;
                    }

                    changed = true;
                } else if ((keyReleased & 0x8004) != 0) {
                    --fieldWidth;
                    if (fieldWidth < 10) {
                        fieldWidth = 10;
                    }

                    changed = true;
                } else if ((keyReleased & 0x2010) != 0) {
                    ++fieldHeight;
                    if (fieldHeight > 60) {
                        fieldHeight = 60;
                    }

                    changed = true;
                } else if ((keyReleased & 0x808) != 0) {
                    --fieldHeight;
                    if (fieldHeight < 15) {
                        fieldHeight = 15;
                    }

                    changed = true;
                }

                if (changed) {
                    shuffleHint();
                }

            }
        }
    }

    // hides hint characters behind dots, the more the farther the tuned values are from the target
    private static final void shuffleHint() {
        // Within 1 of the target on both axes, the values snap onto it, which the next updateMenu
        // call treats as a match.
        if (hint != "") {
            if (Math.abs(cursorRow - fieldWidth) < 2 && Math.abs(cursorCol - fieldHeight) < 2) {
                fieldWidth = cursorRow;
                fieldHeight = cursorCol;
            }

            byte[] text = hint.getBytes();
            int rowDistance = Math.abs(cursorRow - fieldWidth);
            int colDistance = Math.abs(cursorCol - fieldHeight);
            // Hidden count is the product of the distances, or the single nonzero distance. For
            // example, distances 3 and 2 hide 6 characters, while 0 and 4 hide 4.
            int hidden = rowDistance * colDistance;
            if (rowDistance == 0) {
                hidden = colDistance;
            } else if (colDistance == 0) {
                hidden = rowDistance;
            }

            if (hidden > text.length) {
                for(int i = 0; i < text.length; ++i) {
                    // Spaces (32) are never turned into dots (46), so word breaks stay visible and
                    // fewer characters than hidden may change.
                    if (text[i] != 32) {
                        text[i] = 46;
                    }
                }
            } else if (hidden > 0) {
                int[] picked;
                // For more than half, it picks the fewer positions to keep visible instead of the
                // many to hide, so the picking loop stays short.
                if (hidden > text.length / 2) {
                    picked = new int[text.length - hidden];
                } else {
                    picked = new int[hidden];
                }

                // pick distinct random positions
                for(int i = 0; i < picked.length; ++i) {
                    boolean taken;
                    int position;

                    // Retries until the position differs from all earlier picks; it always ends
                    // because at most text.length distinct positions are needed.
                    do {
                        taken = false;
                        position = Math.abs(rngEffect.nextInt()) % text.length;

                        for(int j = 0; j < i; ++j) {
                            if (picked[j] == position) {
                                taken = true;
                                break;
                            }

                            taken = false;
                        }
                    } while(taken);

                    picked[i] = position;
                }

                if (hidden > text.length / 2) {
                    // picked positions stay visible
                    for(int i = 0; i < text.length; ++i) {
                        boolean keep = false;

                        for(int j = 0; j < picked.length; ++j) {
                            if (picked[j] == i) {
                                keep = true;
                                break;
                            }
                        }

                        if (!keep && text[i] != 32) {
                            text[i] = 46;
                        }
                    }
                } else {
                    for(int i = 0; i < hidden; ++i) {
                        if (text[picked[i]] != 32) {
                            text[picked[i]] = 46;
                        }
                    }
                }
            }

            // Resets the text reveal counters so the new text is wrapped again from the start at
            // width 134.
            charIndex = 0;
            flashCounter = 0;
            wrapText(new String(text), 134);
        }
    }

    /**
     * Reads up to 1000 bytes of resource /gmg in one read call. The first byte must be 't',
     * followed by CR and LF. The rest becomes configValue, and unless it equals NULL in any case,
     * bit 0x80 of cellMap[2][5] is cleared.
     */
    private static final void loadConfig() {
        byte[] buffer = new byte[1000];
        int length = 0;

        InputStream in = null;
        try {
            if ((in = "a".getClass().getResourceAsStream("/gmg")) != null) {
                length = in.read(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            System.out.println("Exception = " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

        if (length == 0) {
            return;
        } else {
            configValue = new String(buffer, 0, 1);
            if (configValue.compareTo("t") != 0) {
                return;
            } else {
                if (buffer[1] == 13 && buffer[2] == 10) {
                    configValue = new String(buffer, 3, length - 3);
                    if (configValue.toUpperCase().compareTo("NULL") == 0) {
                        return;
                    }

                    cellMap[2][5] &= ~0x80;
                }

            }
        }
    }

    /**
     * Queues a play request instead of playing directly; takeEvent returns queued events oldest
     * first, or null when the queue is empty.
     */
    public static final void postEvent(int sound, boolean loop) {
        enqueueEvent(sound, loop);
    }

    private static final void enqueueEvent(int sound, boolean loop) {
        synchronized(lock) {
            eventQueue.addElement(new int[]{0, sound, loop ? 1 : 0});

            try {
                // notify wakes at most one thread waiting on lock.
                lock.notify();
            } catch (Exception e) {
                ;
            }

        }
    }

    private static final void enqueueStop() {
        synchronized(lock) {
            eventQueue.addElement(new int[]{1});

            try {
                lock.notify();
            } catch (Exception e) {
                ;
            }

        }
    }

    private static final int[] removeEvent() {
        synchronized(lock) {
            int[] event = null;
            if (eventQueue.size() > 0) {
                event = (int[])eventQueue.firstElement();
                eventQueue.removeElementAt(0);
            }

            return event;
        }
    }

    /**
     * The resource starts with a short count and count int offsets; chunk i spans offsets i..i+1
     * counted from readPos after the header. So count offsets give count-1 sounds; for example,
     * {0, 100, 250} gives chunks of 100 and 150 bytes. A failed chunk leaves a null slot.
     */
    public static final void loadSounds() {
        byte[] data = readResource("/m");
        readPos = 0;
        short count;
        defaultCounts = new int[count = readShort(data)];

        for(int i = 0; i < count; ++i) {
            defaultCounts[i] = readInt(data);
        }

        soundCount = count - 1;
        soundStreams = new ByteArrayInputStream[soundCount];

        for(int i = 0; i < soundCount; ++i) {
            try {
                byte[] chunk = new byte[defaultCounts[i + 1] - defaultCounts[i]];
                System.arraycopy(data, defaultCounts[i] + readPos, chunk, 0, chunk.length);
                soundStreams[i] = new ByteArrayInputStream(chunk);
            } catch (Exception e) {
                ;
            }
        }

        defaultCounts = null;
    }

    public static final void playSound(int sound, boolean loop) {
        // Sounds above 5 and all sounds after exitRequested2 are ignored, as is everything while
        // saveData[0] is 1 or the index is out of range.
        if (exitRequested2 || sound > 5) {
            return;
        }

        if (saveData[0] == 1 || sound < 0 || sound >= soundCount) {
            return;
        }

        try {
            // prepareSound may keep the current player; start then resumes whatever it holds.
            prepareSound(sound);
            musicPlayer.start();
        } catch (Exception e) {
            ;
        }

    }

    public static final void prepareSound(int sound) {
        try {
            if (musicPlayer != null) {
                // A switch within the first few ticks after the last prepare is refused, so the
                // current sound stays loaded.
                if (frameTick <= 6) {
                    return;
                }

                if (currentSound != sound) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
            }

            if (musicPlayer == null) {
                // The stream is shared across players, so it is rewound to its start before each
                // new player reads it.
                soundStreams[sound].reset();
                musicPlayer = Manager.createPlayer(soundStreams[sound], mediaTypes[2]);
                musicPlayer.realize();
                musicPlayer.prefetch();
                // Sound 5 gets volume level 60; all others get 40.
                if (sound == 5) {
                    ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(60);
                } else {
                    ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(40);
                }
            }

            currentSound = sound;
            frameTick = 0;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sound 5 keeps its Player object: stop when STARTED (400) and deallocate when PREFETCHED
     * (300), which stop leaves it in. Any other sound is closed and dropped, so the next
     * prepareSound builds a new player.
     */
    public static final void stopSound() {
        if (musicPlayer != null) {
            try {
                if (currentSound == 5) {
                    if (musicPlayer.getState() == 400) {
                        musicPlayer.stop();
                    }

                    if (musicPlayer.getState() == 300) {
                        musicPlayer.deallocate();
                    }
                } else {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Queues a stop request as {1} instead of stopping the player directly.
     */
    public static final void requestStop() {
        enqueueStop();
    }

    public static final int[] takeEvent() {
        return removeEvent();
    }
}
