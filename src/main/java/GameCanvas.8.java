/*
 * Runs game logic and drawing on a MIDP canvas, and keeps all of its state in static fields that
 * every method reads and writes directly. Targeting starts in chooseTarget. It picks a ready
 * sprite, then calls canEngage or tryAttackNearby, which both go through tryMove to check reach
 * and a clear path before changing the player's action; setPlayerAction is the fallback. When
 * flags[19] is set, drawScope frames the player with striped bands and a jittering overlay. A
 * tuning mini-game (initGame, updateMenu, shuffleText, drawMessageScreen, drawWaveform) hides
 * letters of a message until two tuned values match two hidden ones. The rest covers a sorted
 * score table, sine and cosine read from a packed table, a startup resource read and drifting
 * particles.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameWorld level = null;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    /**
     * Indexed switches shared across the game. Here 10, 11, 13, 14, 19 and 20 steer targeting,
     * scope drawing and the end of the mini-game.
     */
    public static boolean[] flags = new boolean[28];
    public static int speed = 1;
    public static final short[] glyphAdvance;
    public static int keysPressed;
    public static int keyState;
    public static short sceneId;
    public static Sprite primarySprite;
    public static Sprite secondarySprite;
    public static boolean[] stateFlags;
    public static short[] counters;
    public static byte phase;
    public static final byte[] settings;
    public static InputStream resourceStream;
    public static boolean ready;
    public static int exitCode;
    public static byte mode3;
    public static long startTime;
    public static Random random;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte menuIndex;
    /**
     * Per-frame jitter offsets indexed by frameIndex, which drawScope cycles through 0..7.
     */
    public static final short[] dirDx;
    public static final short[] dirDy;
    public static int frameIndex;
    public static int logoWidth;
    public static int logoHeight;
    public static Image[] images;
    public static short[] tileData;
    public static short activeIndex;
    public static byte selectedIndex;
    public static Sprite player;
    public static int animFrame;
    public static byte currentCharacter;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static short actionTimer;
    public static short bonusPoints;
    public static byte deathCount;
    public static Random rng;
    public static String message;
    public static int[][] menuLayout;
    public static int lineCount;
    public static int firstLine;
    private static String[] lines;
    public static String[] entries;
    public static long[] playerScores;
    public static byte[] playerRank;
    private static boolean canSee;
    private static boolean hasTarget;
    public static byte killTally;
    public static byte hitTally;
    public static byte autoSave;
    /**
     * Packed table of big-endian ints, four bytes per slot. The sine and cosine helpers read slots
     * 0..90 from it.
     */
    private static byte[] dataBuffer;
    /**
     * animX and animY are the values the player tunes with the keys; animWidth and animHeight are
     * the hidden targets they must match.
     */
    private static int animX;
    private static int animY;
    private static int animWidth;
    private static int animHeight;
    private static long animTimer;
    private static String pendingMessage;
    private static byte difficultyLevel;
    private static byte cheatLevel;
    private static int hudOffsetX;
    /**
     * Flips between 0 and 1 on every drawMessageScreen call, which gives the blink.
     */
    private static int blinkFlip;
    private static short[] particleX;
    private static short[] particleY;
    /**
     * Per particle: the high nibble holds the leftward speed (0..2), and the low bit chooses a
     * single pixel (1) or a small rectangle (0).
     */
    private static byte[] particleInfo;
    /**
     * When true, the next drawParticles reseeds all 80 particles and clears it again.
     */
    private static boolean canPlaySound;

    /**
     * The scan keeps the ready, active, unremoved sprite with the largest posY. The selected
     * sprite counts only if nothing else qualifies, because it is replaced by any later candidate.
     * For example, with selectedIndex 0 and candidates 0, 1 (posY 40) and 3 (posY 70), the result
     * is 3.
     */
    private static void chooseTarget(boolean keepTarget) {
        Sprite current = GameWorld.sprites[selectedIndex];
        Sprite target = null;
        // Reset so updatePath sees no target unless one is found below; otherwise it holds the
        // chosen sprite's index, not a slot.
        animFrame = -1;

        int targetIndex = -1;

        for (int i = 0; i < GameWorld.sprites.length; i++) {
            if (GameWorld.sprites[i] == null) {
                continue;
            }

            if (GameWorld.sprites[i].removed) {
                continue;
            }

            if (!GameWorld.sprites[i].active) {
                continue;
            }

            // Type-2 sprites whose action lies in 0x53..0x58 are skipped as targets.
            if (GameWorld.sprites[i].type == 2
                    && (GameWorld.sprites[i].actor.action >= 0x53)
                    && (GameWorld.sprites[i].actor.action <= 0x58)) {
                continue;
            }

            if (!GameWorld.sprites[i].isReady()) {
                continue;
            }

            if (targetIndex == -1
                    || ((GameWorld.sprites[targetIndex] != null)
                    && (GameWorld.sprites[i].actor.posY > GameWorld.sprites[targetIndex].actor.posY))
                    || (targetIndex == selectedIndex)) {
                targetIndex = i;
            }
        }

        // If the player had a target and none is left, keepTarget is overridden and flags[14] is
        // set, so the path check further down runs this frame.
        if (player.target != -1 && targetIndex == -1
                && !flags[14]) {
            keepTarget = false;
            flags[14] = true;
        }

        int offset = 0;
        // The target is stored before the early return below, so the player keeps the new slot
        // even when no action is chosen.
        player.target = targetIndex;

        if (current != null && current.state == 12 && current.handled != 11) {
            return;
        }
        if (targetIndex != -1) {
            animFrame = (target = GameWorld.sprites[targetIndex]).index;

            if (target.type == 16) {
                if (flags[20]) {
                    player.actor.setAction(0, 0);
                } else {
                    // Does nothing if the target's index also resolves to a slot other than the
                    // selected one, or if the player is already in action 9. Otherwise it starts
                    // action 9 and makes the current sprite follow the target.
                    if ((((offset = findSpriteById(target.index)) != -1) && (offset != selectedIndex))
                            || (player.actor.action == 9)) {
                        return;
                    }

                    player.actor.setAction(9, 0);
                    current.target = target.index;
                }

                return;
            }
            if ((target.type == 7) || (target.type == 15)) {
                setPlayerAction(true, target);
                return;
            }
            // In these pairings there is no attack attempt; the player just goes to action 1.
            if (((target.type == 5) && (target.subtype != 2))
                    || ((current.subtype != 2) && (target.type == 3))
                    || ((current.subtype == 2) && (target.type == 3)
                    && (target.actor.action == 3))) {
                setPlayerAction(false, target);
                return;
            }
            if (current.subtype == 2) {
                // A subtype-2 companion stops here if canEngage succeeded. If it failed, only a
                // type-3 target falls back to action 1; other targets drop through to the sight
                // check.
                if ((target.type == 14)
                        || !canEngage(target.index)) {
                    if (target.type == 3) {
                        setPlayerAction(false, target);
                        return;
                    }
                } else {
                    return;
                }
            } else if (((current.subtype == 0) || (current.subtype == 1))
                    && !((target.type == 2 && target.subtype == 3)
                    || (target.type == 0) || (target.type == 14))
                    && tryAttackNearby(target.index)) {
                return;
            }
        }
        // With flags[14] set, hasTarget is refreshed from player.hasPath(); otherwise it keeps
        // last frame's value.
        if (hasTarget = (flags[14]) ? player.hasPath() : hasTarget) {
            canSee = false;
            // Cancels the scope's action 15 when the target is gone or is a kind the scope cannot
            // hit.
            if (flags[19]
                    && !flags[13]
                    && (player.actor.action == 15)
                    && ((targetIndex == -1)
                    || ((target.type != 2)
                    && ((target.type != 5) || (target.subtype != 2))))) {
                player.actor.action = 0;
            }
        } else if (!keepTarget) {
            // Line of sight is recomputed only when keepTarget is false; otherwise canSee carries
            // over from the previous call.
            canSee = GameWorld.hasLineOfSight((short) current.actor.posX,
                    (short) current.actor.posY,
                    (short) player.actor.posX,
                    (short) player.actor.posY);
        }
        // target can be null here, and setPlayerAction accepts that.
        setPlayerAction(canSee, target);
    }

    /**
     * Type 0 is engaged only when damaged (mode 7), and a fully healed type 0 returns false. Type
     * 2 subtype 3 uses mode 6. Other type-2 sprites try mode 2 first, and anything except type 3
     * subtype 0 can then try mode 5 with Sprite.rangedDamage.
     */
    private static boolean canEngage(int index) {
        if (GameWorld.sprites[index].type == 0) {
            if (GameWorld.sprites[index].hitPoints != GameWorld.sprites[index].maxHitPoints) {
                if (tryMove(6561, (short) 7, index, Sprite.meleeDamage)) {
                    return true;
                }
                return false;
            }
        } else if ((GameWorld.sprites[index].type == 2) && (GameWorld.sprites[index].subtype == 3)) {
            if (tryMove(11881, (short) 6, index, (short) 1)) {
                return true;
            }
        } else {
            if ((GameWorld.sprites[index].type == 2) && (GameWorld.sprites[index].subtype != 3)
                    && tryMove(676, (short) 2, index, (short) 1)) {
                return true;
            }
            if (((GameWorld.sprites[index].type != 3)
                    || ((GameWorld.sprites[index].type == 3) && (GameWorld.sprites[index].subtype != 0)))
                    && tryMove(8649, (short) 5, index, Sprite.rangedDamage)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries mode 2 first, then the weapon tied to the companion's subtype: subtype 0 uses
     * weaponDamageA for slot 0 with mode 3, and subtype 1 uses weaponDamageB for slot 1 with mode
     * 4. Either weapon hit also nudges the player toward a moving target.
     */
    private static boolean tryAttackNearby(int index) {
        if (tryMove(676, (short) 2, index, (short) 1)) {
            return true;
        }
        if ((GameWorld.sprites[selectedIndex].subtype == 0)
                && tryMove(5476, (short) 3, index, Sprite.weaponDamageA[Sprite.weaponSlot[0]])) {
            nudgeVertical(index);
            return true;
        }
        if ((GameWorld.sprites[selectedIndex].subtype == 1)
                && tryMove(12544, (short) 4, index, Sprite.weaponDamageB[Sprite.weaponSlot[1]])) {
            nudgeVertical(index);
            return true;
        }

        return false;
    }

    /** Fills the area with horizontal lines on every third row. */
    private static void drawStripes(Graphics graphics, int x, int y, int w, int h) {
        // The clip is left narrowed after this call; drawScope resets it before drawing the
        // overlay.
        graphics.setClip(x, y, w, h);
        graphics.setColor(0x8E8DA0);
        // The start is rounded down to a multiple of 3, so adjacent calls share one stripe grid; y
        // = 10 starts at 9.
        for (int yy = y - (y % 3); yy < y + h; yy += 3) {
            graphics.drawLine(x, yy, x + w, yy);
        }
    }

    private static void drawScope(Graphics graphics) {
        if (flags[19]) {
            // The clear window is 24 pixels smaller than the logo in each direction and centred on
            // the player in screen coordinates.
            int innerWidth = logoWidth - 24;
            int innerHeight = logoHeight - 24;
            int offsetX = player.actor.posX - (innerWidth >> 1) - cameraX2;
            int offsetY = player.actor.posY - (innerHeight >> 1) - cameraY2;

            // Four bands cover the 132x152 play area outside the window: top full width, left,
            // right, then bottom full width.
            drawStripes(graphics, 0, 0, 132, offsetY);
            drawStripes(graphics, 0, offsetY, offsetX, innerHeight);
            drawStripes(graphics, offsetX + innerWidth, offsetY,
                    132 - (offsetX + innerWidth), innerHeight);
            drawStripes(graphics, 0, offsetY + innerHeight, 132,
                    (152 - innerHeight) - offsetY);

            graphics.setClip(0, 0, 132, 152);

            // Draws image 31 with its 12-pixel margin around the window, shifted by this frame's
            // jitter.
            drawSprite(graphics, (byte) 31, 0, 0, innerWidth + 24, innerHeight + 24,
                    offsetX + dirDx[frameIndex] - 12,
                    offsetY + dirDy[frameIndex] - 12, 0, false);

            // In scope actions 14 and 15 the player is painted with the jitter and then moved
            // back, so the world position stays unchanged. The jitter is the image's own, as the
            // index advances only after both draws.
            if ((player.actor.action == 14) || (player.actor.action == 15)) {
                player.actor.posX += dirDx[frameIndex];
                player.actor.posY += dirDy[frameIndex];
                player.paint(graphics);
                player.actor.posX -= dirDx[frameIndex];
                player.actor.posY -= dirDy[frameIndex];
            }

            frameIndex = (frameIndex + 1) % 8;
        }
    }

    /**
     * Clears flags[13], then asks for a path from the selected sprite to the sprite at slot
     * animFrame, if that slot is valid and filled.
     */
    private static void updatePath() {
        flags[13] = false;
        if ((animFrame != -1) && (animFrame < GameWorld.sprites.length)
                && (GameWorld.sprites[animFrame] != null)) {
            int targetX = 0;
            int targetY = 0;
            targetX = GameWorld.sprites[animFrame].actor.posX;
            targetY = GameWorld.sprites[animFrame].actor.posY;
            GameWorld.findPath(GameWorld.sprites[selectedIndex].actor.posX,
                    GameWorld.sprites[selectedIndex].actor.posY, targetX, targetY,
                    (byte) 1, true);
        }
    }

    /**
     * Moves the player one pixel along the sign of a moving type-2 target's velY; a velY of 0
     * counts as downward.
     */
    private static void nudgeVertical(int index) {
        if ((GameWorld.sprites[index].type == 2)
                && (GameWorld.sprites[index].isMoving())) {
            if (GameWorld.sprites[index].velY < 0) {
                player.actor.posY--;
            } else {
                player.actor.posY++;
            }
        }
    }

    /**
     * The destination is the player, or the target itself when it is type 2. The route must end
     * exactly on the destination, and findObstacle with 2 must then find nothing (-1).
     */
    private static boolean hasClearPath(int index, boolean diagonal) {
        int fromX = GameWorld.sprites[selectedIndex].actor.posX;
        int fromY = GameWorld.sprites[selectedIndex].actor.posY;
        int toX = player.actor.posX;
        int toY = player.actor.posY;

        if (GameWorld.sprites[index].type == 2) {
            toX = GameWorld.sprites[index].actor.posX;
            toY = GameWorld.sprites[index].actor.posY;
        }

        int[] path;
        // Direction mode 0 is used for diagonal checks and 1 otherwise.
        if (((path = GameWorld.findPath(fromX, fromY, toX, toY, diagonal ? (byte) 0 : (byte) 1, false))[0] != toX)
                || (path[1] != toY)) {
            return false;
        }

        return GameWorld.findObstacle(fromX, fromY, toX, toY, (byte) 2, (short) -1) == -1;
    }

    /**
     * Two sprite states are always refused. With flags[19] set, success only means the scope
     * action 14 started, and actionCode is ignored. Outside mode3 4, a distance of 0 or less, or a
     * blocked path without flags[13], sets action 15 and fails.
     */
    private static boolean tryMove(int actionCode, short mode, int index, short distance) {
        Sprite sprite;

        if (((sprite = GameWorld.sprites[index]).type == 2)
                && (sprite.subtype == 6) && (sprite.state == 6)) {
            return false;
        }
        if ((sprite.type == 5) && (sprite.subtype == 2) && (mode == 2)
                && !flags[19]) {
            return false;
        }
        if (flags[19]) {
            if (mode3 != 4) {
                if ((distance <= 0)
                        || (!flags[13] && !hasClearPath(index, mode == 0))) {
                    player.actor.setAction(15, 0);
                    return false;
                }
            }

            player.actor.setAction(14, 0);
            return true;
        }
        // Modes 5 and 6 skip the path test. Mode 2 checks with diagonal routing.
        if ((distance > 0) && sprite.canPerform(actionCode, mode)
                && ((mode == 5 || mode == 6 || hasClearPath(index, mode == 2)))) {
            // setAction is not called again when the mode is already current.
            if (player.actor.action != mode) {
                player.actor.setAction(mode, 0);
            }
            return true;
        }

        return false;
    }

    /**
     * In scope mode without flags[13], only actions 14 and 15 are dropped back to 1, and only when
     * there is no target or it is type 14; everything else is left alone.
     */
    private static void setPlayerAction(boolean engage, Sprite target) {
        if (flags[19] && !flags[13]) {
            if (((target == null) || (target.type == 14))
                    && ((player.actor.action == 14) || (player.actor.action == 15))) {
                player.actor.setAction(1, 0);
            }
            return;
        }
        if (engage) {
            if (player.actor.action != 0) {
                player.actor.setAction(0, 0);
            }
        } else {
            player.actor.setAction(1, 0);
        }
    }

    private static void recordEntity(Sprite sprite) {
        byte flag;

        // Runs only for flagged sprites or type 0, and not while autoSave is 2 or 8.
        if (((sprite.flagBits != 0) || (sprite.type == 0)) && ((autoSave != 2) && (autoSave != 8))) {
            // The two bounds together mean the low flag bit is 1.
            if (((flag = (byte) (sprite.flagBits & 1)) >= 1) && (flag <= 1)) {
                hitTally++;
            }
            if (sprite.type == 0) {
                // Only the first type-0 record while actionTimer is 0 counts a death and arms the
                // 3-tick timer.
                if (actionTimer == 0) {
                    actionTimer = 3;
                    deathCount++;
                }
                autoSave = 4;
            } else if ((killTally > 0) && (killTally == hitTally)) {
                autoSave = 2;
                actionTimer = 3;
            }
        }
    }

    /**
     * Counts sprites with the low flag bit into killTally; recordEntity compares this total
     * against hitTally.
     */
    private static void countEntity(Sprite sprite) {
        byte flag;

        if (sprite == null) {
            return;
        }

        if (((flag = (byte) (sprite.flagBits & 1)) >= 1) && (flag <= 1)) {
            killTally++;
        }
    }

    /**
     * Keeps up to 10 entries sorted by score, descending, with the count in settings[11]. For
     * scores 50, 30, 10 and a new 30, findInsertIndex gives 2; the count becomes 4, old slot 2
     * moves to 3, and the new entry goes to slot 2. When the table is full, the last entry is
     * overwritten by the shift.
     */
    private static void addEntry(String name) {
        int insertAt;
        // An index equal to the count means an append, which happens only while there is room.
        if ((insertAt = findInsertIndex()) == settings[11]) {
            if (settings[11] < 10) {
                entries[settings[11]] = new String(name);
                playerScores[settings[11]] = bonusPoints;
                playerRank[settings[11]] = settings[10];
                settings[11]++;
            }
        } else {
            if (settings[11] < 10) {
                settings[11]++;
            }
            for (int i = settings[11] - 1; i > insertAt; i--) {
                entries[i] = entries[i - 1];
                playerScores[i] = playerScores[i - 1];
                playerRank[i] = playerRank[i - 1];
            }
            entries[insertAt] = name;
            playerScores[insertAt] = bonusPoints;
            playerRank[insertAt] = settings[10];
        }
    }

    /**
     * Returns the first slot whose score is below bonusPoints, so a tie lands after existing equal
     * scores.
     */
    private static int findInsertIndex() {
        int count = 0;
        int index;

        for (index = 0; (index < settings[11])
                && (bonusPoints <= playerScores[index]);
             index++) {
        }

        return index;
    }

    /** Reads the big-endian int at the given slot of the packed table. */
    private static int readTableInt(int index) {
        // Four bytes per slot.
        int offset = (index << 2);

        return ((dataBuffer[offset] & 0xFF) << 24)
                | ((dataBuffer[offset + 1] & 0xFF) << 16)
                | ((dataBuffer[offset + 2] & 0xFF) << 8)
                | (dataBuffer[offset + 3] & 0xFF);
    }

    /**
     * Snaps to 0, 45, 65, 80 or 90 by thresholds; for example 60 gives 65 and 85 gives 90.
     */
    private static int quantizeAngle(int angle) {
        if (angle < 40) {
            return 0;
        }
        if (angle < 55) {
            return 45;
        }
        if (angle < 72) {
            return 65;
        }
        if (angle < 85) {
            return 80;
        }

        return 90;
    }

    /** Fixed-point sine read from the packed table. */
    public static int sinDegrees(int angle) {
        // Folds any angle into 0..90 using sine symmetry, so only table slots 0..90 are read. For
        // example, 200 gives -slot[20] and 450 recurses to 90.
        if (angle < 0) {
            return sinDegrees(angle + 360);
        }
        if (angle <= 90) {
            return readTableInt(angle);
        }
        if ((angle > 90) && (angle <= 180)) {
            return readTableInt(180 - angle);
        }
        if ((angle > 180) && (angle <= 270)) {
            return -readTableInt(angle - 180);
        }
        if ((angle > 270) && (angle <= 360)) {
            return -readTableInt(360 - angle);
        }
        return sinDegrees(angle - 360);
    }

    /** Fixed-point cosine read from the packed table. */
    public static int cosDegrees(int angle) {
        // Uses the same folding with cosine signs; 100 gives -slot[10] and 300 gives slot[30].
        if (angle < 0) {
            return cosDegrees(angle + 360);
        }
        if (angle <= 90) {
            return readTableInt(90 - angle);
        }
        if ((angle > 90) && (angle <= 180)) {
            return -readTableInt(angle - 90);
        }
        if ((angle > 180) && (angle <= 270)) {
            return -readTableInt(270 - angle);
        }
        if ((angle > 270) && (angle <= 360)) {
            return readTableInt(angle - 270);
        }
        return cosDegrees(angle - 360);
    }

    /**
     * Hidden targets are 15..27 for height and 15..22 for width. Starting values are 10..36 for
     * animY and 10..26 for animX. The reroll loop guarantees the puzzle never starts within 1 of
     * both targets, because shuffleText would snap that to solved.
     */
    private static void initGame() {
        mode3 = 5;
        settings[8] = 5;
        loadImage(20);
        rng = new Random(System.currentTimeMillis());
        animTimer = System.currentTimeMillis();
        difficultyLevel = 0;
        animHeight = Math.abs(rng.nextInt()) % 13 + 15;
        animWidth = Math.abs(rng.nextInt()) % 8 + 15;
        animY = Math.abs(Math.abs(rng.nextInt()) % 27 + 10);
        animX = Math.abs(Math.abs(rng.nextInt()) % 17 + 10);
        while ((Math.abs(animWidth - animX) < 2)
                && (Math.abs(animHeight - animY) < 2)) {
            animY = Math.abs(Math.abs(rng.nextInt()) % 27 + 10);
            animX = Math.abs(Math.abs(rng.nextInt()) % 17 + 10);
        }
        // Character 5 picks text 194 instead of 193.
        if (currentCharacter == 5) {
            cheatLevel = 1;
        } else {
            cheatLevel = 0;
        }
        pendingMessage = getText(193 + cheatLevel);
        shuffleText();
    }

    private static void drawMessageScreen(Graphics graphics) {
        int lineY;

        graphics.drawImage(images[20], 0, 0, 0x14);

        // While the success text shows, the text box is blacked out on every other frame, so it
        // blinks.
        if ((blinkFlip == 1) && (difficultyLevel == 1)) {
            graphics.setColor(0);
            graphics.fillRect(12, 117, 109, 32);
        }

        blinkFlip = 1 - blinkFlip;
        // The wave scrolls 6 pixels per frame. Past 109 it is pulled back by 2*animY up to 20
        // times, until it is below 27; with animY 20, 110 becomes 70, then 30, then -10.
        hudOffsetX += 6;

        if (hudOffsetX >= 109) {
            int loopCount = 0;

            do {
                loopCount++;
                hudOffsetX -= 2 * animY;
            } while (loopCount < 20 && hudOffsetX >= 27);
        }

        // Centres the wrapped lines, 7 pixels each, in the 32-pixel band at y = 117; two lines
        // start at 126.
        lineY = ((117 + ((32 - (7 * lineCount)) / 2)));

        for (int i = 0; i < lineCount; i++) {
            drawText(graphics, lines[i], 0, lineY + (7 * i), (byte) 4, 1, 132);
        }
    }

    /**
     * Each column is 2*step pixels wide and spans a full 360 degrees, so the angle is 180*i/step;
     * with step 10, i = 5 gives 90. The pixel height is the table value times amplitude divided by
     * 10000000, drawn as segments around baseline 56.
     */
    private static void drawWaveform(Graphics graphics, int step, int amplitude, int colorSel) {
        int y;
        int prev = 0;
        int col;
        int endCol;
        int startCol;

        graphics.setColor(colorSel == 0 ? -12137620 : -65536);

        graphics.setClip(12, 22, 109, 154);

        endCol = 109 / (2 * step) + 1;
        // Starting left of the box by the scroll amount keeps the scrolled wave covering the whole
        // width; pixels left of x = 0 are skipped.
        startCol = -(endCol + hudOffsetX / (2 * step));

        for (col = startCol; col < endCol; col++) {
            for (int i = 0; i < 2 * step; i++) {
                int x;

                if ((x = 12 + (2 * step) * col + i + hudOffsetX) < 0) {
                    continue;
                }

                if (x - 1 >= 0) {
                    y = sinDegrees(90 * i * 2 / step) * amplitude / 10000000;
                    graphics.drawLine(x - 1, 56 - prev, x, 56 - y);
                    prev = y;
                }
            }
        }
    }

    /**
     * difficultyLevel acts as the phase: 0 is tuning, 1 shows text 180 for 3 seconds, and 2 shows
     * the solved message for 3 more seconds, then awards the bonus and ends the screen.
     */
    private static void updateMenu(Graphics graphics) {
        if (difficultyLevel != 0) {
            if ((difficultyLevel == 1)
                    && ((System.currentTimeMillis() - animTimer) > 3000)) {
                animTimer = System.currentTimeMillis();
                difficultyLevel = 2;
                firstLine = 0;
                lineCount = 0;
                pendingMessage = getText(193 + cheatLevel);
                wrapText(getText(193 + cheatLevel), 104);
            } else if (((System.currentTimeMillis() - animTimer) > 3000)) {
                activeIndex = -1;
                actionTimer = 1;
                autoSave = 2;
                awardBonus(graphics);
                startTime = 0;
                flags[11] = flags[10] = true;
                resetDirtyFlags();
            }

            return;
        }

        if (handleButtonA()) {
            return;
        }

        // An exact match on both values solves the puzzle. Clearing pendingMessage makes later
        // shuffleText calls return at once.
        if ((Math.abs(animWidth - animX) == 0)
                && (Math.abs(animHeight - animY) == 0)) {
            animTimer = System.currentTimeMillis();
            playTrack(7, false);
            difficultyLevel = 1;
            firstLine = 0;
            lineCount = 0;
            pendingMessage = "";
            wrapText(getText(180), 104);
            return;
        }

        boolean keyHandled = false;

        // Only the first matching key group applies in a frame. animX is clamped to 7..28 and
        // animY to 9..60.
        if ((keyState & 0x202) != 0) {
            animX++;
            if (animX > 28) {
                animX = 28;
            }
            keyHandled = true;
        } else if ((keyState & 0x8004) != 0) {
            animX--;
            if (animX < 7) {
                animX = 7;
            }
            keyHandled = true;
        } else if ((keyState & 0x2010) != 0) {
            animY++;
            if (animY > 60) {
                animY = 60;
            }
            keyHandled = true;
        } else if ((keyState & 0x808) != 0) {
            animY--;
            if (animY < 9) {
                animY = 9;
            }
            keyHandled = true;
        }

        if (keyHandled) {
            shuffleText();
        }
    }

    /** Replaces letters of the pending message with dots, the more the further the tuning is off. */
    private static void shuffleText() {
        if (pendingMessage == "") {
            return;
        }

        // Being within 1 on both values counts as solved: they snap to the targets, and
        // updateMenu's exact test then passes.
        if ((Math.abs(animWidth - animX) < 2)
                && (Math.abs(animHeight - animY) < 2)) {
            animY = animHeight;
            animX = animWidth;
        }

        byte[] bytes = pendingMessage.getBytes();
        // The hidden count is the product of the two distances, or the single distance when the
        // other is 0. Distances of 3 and 2 hide 6 letters; 0 and 4 hide 4.
        int hiddenCount = Math.abs(animWidth - animX) * Math.abs(animHeight - animY);
        if (Math.abs(animWidth - animX) == 0) {
            hiddenCount = Math.abs(animHeight - animY);
        } else if (Math.abs(animHeight - animY) == 0) {
            hiddenCount = Math.abs(animWidth - animX);
        }

        if (hiddenCount > bytes.length) {
            for (int i = 0; i < bytes.length; i++) {
                // Spaces stay visible so word breaks survive wrapping.
                if (bytes[i] != 32) {
                    bytes[i] = 46;
                }
            }
        } else if (hiddenCount > 0) {
            int[] positions;
            // When more than half must be hidden, the positions to keep are drawn instead, which
            // means fewer random draws. For 20 bytes and 15 hidden, 5 are kept.
            if (hiddenCount > bytes.length / 2) {
                int count = bytes.length - hiddenCount;
                positions = new int[count];
            } else {
                positions = new int[hiddenCount];
            }

            for (int i = 0; i < positions.length; i++) {
                // Draws again until the position differs from all earlier picks. This ends because
                // there are never more picks than bytes.
                while (true) {
                    boolean used = false;
                    int g = Math.abs(rng.nextInt()) % bytes.length;
                    for (int j = 0; j < i; j++) {
                        if (positions[j] == g) {
                            used = true;
                            break;
                        }
                    }

                    if (!used) {
                        positions[i] = g;
                        break;
                    }
                }
            }

            if (hiddenCount > bytes.length / 2) {
                for (int i = 0; i < bytes.length; i++) {
                    boolean used = false;
                    for (int j = 0; j < positions.length; j++) {
                        if (positions[j] == i) {
                            used = true;
                            break;
                        }
                    }

                    if (!used) {
                        if (bytes[i] != 32) {
                            bytes[i] = 46;
                        }
                    }
                }
            } else {
                for (int i = 0; i < hiddenCount; i++) {
                    if (bytes[positions[i]] != 32) {
                        bytes[positions[i]] = 46;
                    }
                }
            }
        }

        firstLine = 0;
        lineCount = 0;
        wrapText(new String(bytes), 104);
    }

    private static void loadResource() {
        int readLen = 0;
        byte[] buf = new byte[1000];
        InputStream inputStream = null;

        try {
            // Reads at most 1000 bytes, and only the first read. Any exception is printed and
            // leaves readLen at 0, which ends the method.
            if ((inputStream = "a".getClass().getResourceAsStream("/gmg"))
                    != null) {
                readLen = inputStream.read(buf, 0, buf.length);
            }
        } catch (Exception ex) {
            System.out.println("Exception = " + ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }

        if (readLen == 0) {
            return;
        }

        int len = 0;
        message = new String(buf, len, 1);
        // The resource must start with "t" and a CRLF. The remainder becomes message, and unless
        // it reads NULL in any case, bit 0x80 of menuLayout[2][5] is cleared.
        if (message.compareTo("t") != 0) {
            return;
        }
        if (((buf[1] == '\r' && buf[2] == '\n'))) {
            message = new String(buf, (len = 3), readLen - len);
            if (message.toUpperCase().compareTo("NULL") == 0) {
                return;
            }
            menuLayout[2][5] &= ~0x80;
        }
    }

    private static void resetParticle(int i) {
        // Places the particle anywhere in the 132x152 area, with a speed of 0..2 and a random draw
        // style.
        particleX[i] = (short) (Math.abs(random.nextInt()) % 132);
        particleY[i] = (short) (Math.abs(random.nextInt()) % 152);
        int speed = Math.abs(random.nextInt()) % 3;
        particleInfo[i] = (byte) (speed << 4);
        speed = Math.abs(random.nextInt()) % 2;
        particleInfo[i] |= (byte) speed;
    }

    private static void drawParticles(Graphics g) {
        if (mode3 == 3) {
            return;
        }

        // When exitCode is 3, particles use the full 176-pixel height; otherwise they stay in the
        // 152-pixel area, and top shrinks the limit at which they respawn.
        int top = 24;
        if (exitCode == 3) {
            g.setClip(0, 0, 132, 176);
            top = 0;
        } else {
            g.setClip(0, 0, 132, 152);
        }

        int i;
        int x;
        if (canPlaySound) {
            canPlaySound = false;
            for (i = 0; i < 80; i++) {
                resetParticle(i);
            }
        }

        g.setColor(255, 255, 255);

        for (i = 0; i < 80; i++) {
            // Each frame a particle drifts left by its speed and down by 1, and is respawned once
            // it leaves the left edge or passes the bottom limit.
            particleX[i] -= ((particleInfo[i] & 0xf0) >> 4);
            particleY[i]++;

            if ((particleX[i] < 0) || (particleY[i] > 176 - top)) {
                resetParticle(i);
            }

            // One time in four, (speed + 2) mod 3 is ORed into the speed nibble.
            if ((x = Math.abs(random.nextInt()) % 4) == 2) {
                int tmp = (((particleInfo[i] & 0xf0) >> 4) + x) % 3;
                particleInfo[i] = (byte) (tmp << 4 | particleInfo[i]);
            }

            short cx = particleX[i];
            short cy = particleY[i];

            if ((particleInfo[i] & 0xf) == 1) {
                g.drawLine(cx, cy, cx, cy);
            } else {
                g.drawRect(cx, cy, 1, 1);
            }
        }
    }

}
