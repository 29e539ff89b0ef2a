/*
 * Holds the game's shared state in static fields and draws sprites, a story screen and a dialog
 * screen from it. Images load lazily into a cache; for some slots the file bytes are patched from
 * offset tables chosen by currentCharacter before decoding. Sprites are painted in layers: actors,
 * then live effects, then bosses, and one kind is painted in typeId order after a quicksort. Both
 * text screens reveal storyText one word per timer tick through drawNextWord, which moves textPos,
 * textX and textY and clears flags[18] when a page is full. Bits in keysHeld then turn the page,
 * finish the screen or leave it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static int pendingAction = -1;
    public static int pendingMode = -1;
    public static int pendingSlot = -1;
    public static GameWorld level = null;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;

    /**
     * Indexed by fixed numbers: flags[18] is true while a text page is still being revealed, and
     * drawNextWord clears it; flags[11] is set when the dialog screen ends without a target.
     */
    public static boolean[] flags = new boolean[28];

    public static int speed = 1;
    public static byte difficulty = 3;

    public static ByteArrayInputStream[] soundStreams = null;
    public static int[] soundIds = null;
    public static Player[] players = null;

    private static int[] scratchA = new int[1];
    private static int[] scratchB = new int[1];
    /**
     * Read with frameOffsets at currentCharacter when loadImage builds image 3 or 29: this table
     * gives the source offset and frameOffsets the count n, and n*3+4 bytes are copied to offset
     * 41. For example, character 2 copies 34*3+4 = 106 bytes from offset 155. A zero offset leaves
     * the file unchanged. All these tables have seven entries, so currentCharacter must be 0..6
     * when patching runs.
     */
    public static final short[] glyphAdvance = {0, 0, 155, 0, 155, 0, 251};
    public static final short[] frameOffsets = {0, 0, 34, 0, 34, 0, 66};
    /**
     * The same scheme as glyphAdvance/frameOffsets, used for images 10 and 30: source offset here
     * and count in altSizes, so characters 2, 4 and 6 each copy 33*3+4 = 103 bytes from offset
     * 152.
     */
    public static final short[] altOffsets = {0, 0, 152, 0, 152, 0, 152};
    public static final short[] altSizes = {0, 0, 33, 0, 33, 0, 33};
    public static final byte[] cellTypes = {0, 1, 0, 0, 1, 2, 2};
    public static final byte[] cellFlags = {0, 0, 0, 3, 0, 0, 3};
    public static int frameCount2 = 0;
    public static int cols = 0;
    /**
     * keysHeld is tested with bit masks by the screens below; resetKeys zeroes it together with
     * keyState, idleTicks and cycleLength but leaves inputLocked alone.
     */
    public static int keyState = 0, keysHeld = 0, idleTicks = 0, cycleLength = 0, inputLocked = 0;
    public static boolean dirty = false;
    public static short cursorIndex = 0;
    public static Sprite primarySprite;
    public static Sprite secondarySprite;
    public static boolean[] extraFlags;
    public static short[] primaryValues;
    public static short[] secondaryValues;

    private static byte cellRow = 0;
    private static byte cellColumn = 0;
    public static byte enemyCount2 = 0;
    public static byte mode2 = 0;
    public static byte lastMode = 0;
    /**
     * Element 8 is the only one read here: a value of 2 makes loadImage skip every patch, a value
     * of 1 makes finishStoryScreen also set the exit fields, and the dialog screen copies it into
     * mode3 when it closes.
     */
    public static final byte[] saveRecord = new byte[1151];
    public static InputStream resourceStream = null;
    public static byte[] dataBuffer = null;

    public static int binCount = 0;
    public static int[] activeFlags = null;
    public static boolean exitRequested;
    public static boolean paused = false;
    public static int exitCode = 0;
    public static byte mode3 = 0;
    public static long startTime = 0L;
    public static long elapsedFrames = 0L;
    public static byte dirX = 0;
    public static short coins = 0;
    public static byte dirY = 0;
    public static Random random = new Random();
    public static int errorAccum = 0;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int cameraStartY = 0;
    public static int camY = 0;
    public static short currentStage = 4;
    public static int frame = 0;
    public static int bonusPoints2 = 0;
    public static byte activeSlot = -1;
    private static int pushDx;
    private static int pushDy;
    public static int[] cachedPosition = { -1, -1, -1, -1 };
    /**
     * Eight unit steps going clockwise from (0,-1), as {dx, dy} pairs.
     */
    public static final byte[][] dirOffsets = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 },
            { -1, -1 } };
    public static int selection;
    public static boolean[] slotDirty = new boolean[3];
    public static int count = 0;
    public static int enemyCount = 0;
    public static int stepCount;
    /**
     * Paired with dirDy: entry i is the step (dirDx[i], dirDy[i]), giving straight steps of length
     * 2 at even indexes and diagonal steps of length 1 at odd indexes, starting with (-2,0).
     */
    public static final short[] dirDx = { -2, -1, 0, 1, 2, 1, 0, -1 };
    public static final short[] dirDy = { 0, -1, -2, -1, 0, 1, 2, 1 };
    public static int frameIndex = 0;
    public static int logoWidth = 0;
    public static int logoHeight = 0;
    public static boolean[] achievements = new boolean[7];
    public static boolean[] handled = new boolean[3];
    /**
     * Cache filled by loadImage; a slot stays null until its image decodes, so a failed load is
     * tried again on the next call.
     */
    public static Image[] images = new Image[50];
    public static byte[] frameLengths = null;
    public static byte[] bossData = null;
    public static byte[] charMap = null;
    public static byte[] charIndex = null;
    public static short[] frameStartOffsets = null;
    public static short[] bossOffsets = null;
    public static short[] glyphOffsetBig = null;
    public static short count3;
    public static short activeIndex = -1;
    public static int frameCounter = -1;
    public static int lastEventStep = -1;
    public static int barSize = 16;
    public static int entityLimit;
    public static byte selectedIndex = -1;
    public static int activeEnemies = 0;
    /**
     * Parallel arrays filled by drawSortedSprites and kept in step by the sort: sortKeys holds
     * typeIds and drawOrder the matching sprite indexes. Both need room for entityLimit entries.
     */
    public static int[] sortKeys = null;
    public static short[] drawOrder = null;
    private static int pauseTimer = 0;
    private static int activeCount = 0;
    /**
     * Return slots for drawSortAndPartition: [0] is the new low bound and [1] the new high bound.
     */
    private static int[] hitCounts = new int[2];
    /**
     * Countdown between re-sorts: 0 forces a rebuild and then resets to 3, so the list is rebuilt
     * on one call in four.
     */
    private static byte needsCompact = 0;
    public static Sprite boss;
    public static Actor cursorSprite;
    public static Sprite[] effects = new Sprite[23];
    public static Sprite[] bosses = null;
    public static int[] bossOffsetX = null;
    public static int[] bossOffsetY = null;
    public static short[] playerStats = new short[6];
    /**
     * Four rows of three x offsets, paired row by row with formationYTable, so each row gives
     * three (x, y) points; for example, row 0 gives (0,0), (-8,-8) and (-8,8).
     */
    public static byte[][] formationXTable = { { 0, -8, -8 }, { 0, 8, 8 }, { 0, -8, 8 }, { 0, 0, 0 } };
    public static byte[][] formationYTable = { { 0, -8, 8 }, { 0, -8, 8 }, { 0, 0, 0 }, { 0, -8, 8 } };
    public static byte commandCount = 4;
    public static byte cmdTick = 0;
    public static Sprite player;
    public static Sprite companion;
    public static int animFrame = -1;
    public static byte currentCharacter = 0;
    public static long lastFrameTime = 0L;
    public static long frameTimeLimit = 0L;
    public static Sprite portraitSprite;
    public static Sprite sceneSprite;
    public static Sprite overlaySprite;
    public static int storyCounter = 0;
    public static int storyStep = 0;
    public static int storyScroll = 0;
    /**
     * Index in storyText of the next character drawNextWord will read.
     */
    public static int textPos = 0;
    public static int textTick = 0;
    public static int textStall = 0;
    public static short portraitFrame = 0;
    public static int messageIndex;
    public static String storyText;
    public static String currentWord;
    /**
     * Pen position for the next word: textX grows by each word's width, and textY drops 7 pixels
     * per line.
     */
    public static int textX = 0;
    public static int textY = 0;
    public static int textStartX = 0;
    public static int sceneAnimation = 0;
    /**
     * These hold the frame and time of the two animated parts of the story scene between calls,
     * because both parts share one sprite whose animation is reset for every part it draws.
     */
    public static int sceneAnimFrame = 0;
    public static int figureAnimFrame = 0;
    public static short sceneAnimTime = 0;
    public static short figureAnimTime = 0;
    public static int lineIndex = 0;
    /**
     * Pages still to show; the story screen decrements it on each skip and finishes once it
     * reaches 0.
     */
    public static byte pagesLeft = 0;
    public static short pendingDialog = -1;
    public static byte pendingSpeaker = -1;
    public static long lastFrameTime2;
    public static long lastTickTime;
    public static short[] buttonHeld = new short[6];
    public static short[] bestScores = new short[6];
    public static short totalScore;
    public static short storedLives;
    public static short bonusPoints;
    public static byte deathCount = 0;
    public static Random rng;
    public static final int[] xColors = { 43, 47, 50 };
    public static final int[] yColors = { 30, 33, 43 };
    public static final short[] animSpeeds = { 85, 77, 94, 103 };
    public static final short[] animStartFrames = { 155, 164, 164, 165 };
    public static final short[] animEndFrames = { 67, 67, 84 };
    public static final short[] animLoops = { 154, 163, 163 };
    public static final short[] animRepeats = { 33, 16, 16 };
    public static final short[] animTriggers = { 14, 6, 6, 9 };
    public static final short[] animOffsets = { 2, 104, 118 };
    public static String message = "";
    public static byte buttonState;
    public static byte prevButtonState;
    public static byte animFrame2;
    public static byte[] lineSpeeds;
    public static byte patrolIndex = 1;
    private static int fadeCounter = -999;
    public static boolean drawing = false;
    public boolean isActive = false;
    public static Graphics backBuffer;
    public static long lastSaveTime = 0L;
    public int frameDelay = 1;
    public static int eventCounter = 0;
    public static byte cursorSlot = 9;
    public static int recordPos = 0;
    /**
     * One row per menu, read together with menuFlags: every row has the same length in both
     * tables, so an index valid in one is valid in the other.
     */
    public static int[][] menuLayout = {
            {3, 4, 5, 6, 7, 8, 1, 0},
            {0, 10, 13, 55, 57},
            {0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0},
            {32, 33, 34, 53, 54},
            {37, 58, 15},
            {38, 59, 60},
            {38, 59, 60},
            {27, 40, 41, 42, 43, 44, 45, 46, 1, 2},
            {23, 10, 13, 3, 1, 2},
            {24, 31, 30, 1, 2},
            {31, 55, 2},
            {30, 0, 2},
            {25, 0, 2},
            {39, 53, 54},
            {28, 17, 62, 29, 147, 23, 24, 15, 26, 1, 2},
            {29, 53, 54},
            {68, 53, 54},
            {98, 29, 15, 1, 0},
            {99, 55, 0},
            {99, 64, 65, 17, 0},
            {22, 0, 2},
            {35, 53, 54},
            {36, 53, 54},
            {0, 55, 15},
            {28, 0, 2}
    };

    public static byte[][] menuFlags = {
            {0, 1, 1, 1, 1, 1, 1, 0},
            {0, 12, 12, 12, 22},
            {0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0},
            {0, 26, 26, 26, 27},
            {15, 15, 31},
            {16, 16, 17},
            {16, 16, 17},
            {0, 18, 18, 18, 18, 18, 18, 18, 18, 19},
            {0, 22, 22, 23, 12, 19},
            {0, 24, 25, 12, 19},
            {0, 0, 19},
            {0, 0, 19},
            {0, 0, 19},
            {26, 26, 27},
            {0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19},
            {26, 26, 27},
            {26, 26, 27},
            {0, 30, 31, 12, 0},
            {29, 29, 0},
            {0, 4, 4, 4, 0},
            {0, 0, 19},
            {26, 26, 27},
            {26, 26, 27},
            {26, 26, 31},
            {0, 0, 33},
    };
    public static int[] rainColors;
    public static int currentMenu;
    public static int currentState;
    public static int lineCount;
    public static int firstLine;
    public static int transitionDelay;
    public static int menuCursor;
    public static int menuScroll;
    private static String[] lines = new String[150];
    private static byte[][][] mapTiles;
    private static byte[][] textData;
    private static char[] keyChars = new char[4];
    private static int nameCursor = 0;
    private static String cacheKey;
    public static int mode = 0;
    public static String[] entries = new String[10];
    public static long[] playerScores = new long[10];
    public static byte[] playerRank = new byte[10];
    private static boolean canSee = true;
    private static boolean hasTarget = false;
    public static byte killTally = 0;
    public static byte hitTally = 0;
    public static byte autoSave = 0;
    private static byte[] lineSpeedsData;
    private static int animX = 33;
    private static int animY = 18;
    private static int animWidth = 0;
    private static int animHeight = 0;
    private static long animTimer = 0L;
    private static String pendingMessage;
    private static byte difficultyLevel = 0;
    private static byte cheatLevel = 0;
    private static int hudOffsetX = 0;
    private static int blinkFlip = 0;
    private static short[] particleX = new short[80];
    private static short[] particleY = new short[80];
    private static byte[] particleInfo = new byte[80];
    private static boolean canPlaySound = true;
    private static int[][] layoutGrid;
    private static int[][] valueGrid;
    private static int[][] stateGrid;
    private static short rainMoveToggle = 0;
    private static int lightningTimer = 0;
    public static byte[] recordBytes;
    public static int[] recordValues;
    public static int autoPlayMode = -1;
    public static boolean audioBusy = false;
    public static byte[] audioData = null;
    public static boolean audioReady = false;

    static {
        String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
    }

    /**
     * Returns at once if the slot is already filled. Otherwise it reads file "/i" + (index+1), so
     * index 3 reads "/i4", applies any patch for this slot, and decodes the bytes. Any exception
     * leaves the slot null.
     */
    public static void loadImage(int index) {
        if (images[index] != null) {
            return;
        }
        try {
            // image 49 is built from the data of file 9
            byte[] data = loadResource("/i" + ((index == 49 ? 8 : index) + 1));
            // Only slots 3, 29, 10, 30 and 49 are patched; every other slot decodes the file
            // unchanged.
            switch (index) {
                case 29:
                case 3:
                    int glyphOffset = glyphAdvance[currentCharacter];
                    // When saveRecord[8] is 2 the file is decoded unchanged for every
                    // character.
                    if (saveRecord[8] == 2) {
                        break;
                    }
                    if (glyphOffset != 0) {
                        // The copy goes into the same array, and System.arraycopy handles
                        // overlapping ranges as if through a temporary copy.
                        System.arraycopy(data, glyphOffset, data, 41, frameOffsets[currentCharacter] * 3 + 4);
                    }
                    break;
                case 30:
                case 10:
                    int altOffset = altOffsets[currentCharacter];
                    if (saveRecord[8] == 2) {
                        break;
                    }
                    if (altOffset != 0) {
                        System.arraycopy(data, altOffset, data, 41, altSizes[currentCharacter] * 3 + 4);
                    }
                    break;
                case 49:
                    // Slot 49 always copies 79 bytes from offset 128 to offset 41, whatever the
                    // character.
                    System.arraycopy(data, 128, data, 41, 64 + 15);
                    break;
            }
            // The patched array is decoded whole, so each copy overwrites bytes in place and never
            // changes the length.
            images[index] = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Increments the counter for index and adds points to totalScore. Both are shorts, so a total
     * beyond 32767 wraps to negative.
     */
    public static void recordScore(short index, short points) {
        buttonHeld[index]++;
        totalScore += points;
    }

    public static void resetKeys() {
        keyState = 0;
        keysHeld = 0;
        idleTicks = 0;
        cycleLength = 0;
    }

    /**
     * Paints in three layers, with later layers on top: every non-null actor, then effects that
     * still have life >= 0, then, only when drawBosses is set, the first four boss slots.
     */
    private static void drawPlayerSprites(Graphics g, boolean drawBosses) {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i] != null) {
                GameWorld.actors[i].paint(g);
            }
        }

        // Draw effects
        for (int i = 0; i < 23; i++) {
            // An effect whose life has dropped below zero stays in its slot but is no longer
            // painted.
            if (effects[i] != null && effects[i].life >= 0) {
                effects[i].paint(g);
            }
        }

        // Draw bosses when requested
        if (drawBosses) {
            // The null test on bosses sits inside the loop, so a null array simply skips all four
            // slots; a non-null array needs at least four entries.
            for (int i = 0; i < 4; i++) {
                if (bosses != null && bosses[i] != null) {
                    bosses[i].paint(g);
                }
            }
        }
    }

    /**
     * Paints the first entityLimit sprite slots whose actor kind matches kind and that are not
     * hidden, in slot order.
     */
    private static void drawEnemySprites(Graphics g, byte kind) {
        for (int i = 0; i < entityLimit; i++) {
            if (GameWorld.sprites[i] != null && GameWorld.sprites[i].actor.kind == kind && !GameWorld.sprites[i].hidden) {
                GameWorld.sprites[i].paint(g);
            }
        }
    }

    /**
     * A Hoare partition over sortKeys[low..high] that swaps drawOrder in step, so each key keeps
     * its sprite index. For keys [5,1,3] the pivot is 1; entries 0 and 1 swap to give [1,5,3], and
     * the bounds come back as low 1 and high 0.
     */
    private static void drawSortAndPartition(int low, int high) {
        // The middle element is the pivot; because it lies inside the range, the two scanning
        // loops always stop before leaving it.
        int pivot = sortKeys[(low + high) >> 1];
        for (;;) {
            while (sortKeys[low] < pivot) low++;
            while (sortKeys[high] > pivot) high--;
            if (low <= high) {
                int tempKey = sortKeys[low];
                sortKeys[low] = sortKeys[high];
                sortKeys[high] = tempKey;
                short tempIdx = drawOrder[low];
                drawOrder[low] = drawOrder[high];
                drawOrder[high] = tempIdx;
                low++;
                high--;
            }
            if (low > high) break;
        }
        // Java methods can return only one value, so both bounds go out through hitCounts.
        hitCounts[0] = low;
        hitCounts[1] = high;
    }

    /**
     * Sorts sortKeys[low..high] ascending, together with drawOrder, by recursing on the two ranges
     * the partition leaves.
     */
    private static void drawSort(int low, int high) {
        if (low < high) {
            drawSortAndPartition(low, high);
            // The new low bound is saved first because the recursive call below overwrites
            // hitCounts.
            int nextLow = hitCounts[0];
            drawSort(low, hitCounts[1]);
            drawSort(nextLow, high);
        }
    }

    /**
     * Paints visible, non-hidden kind-1 sprites in ascending typeId order, so higher typeIds are
     * drawn over lower ones.
     */
    private static void drawSortedSprites(Graphics g) {
        // Re-sort only every fourth frame
        if (needsCompact == 0) {
            activeCount = 0;
            // Rebuilds the list from scratch: each qualifying slot adds its typeId as the key and
            // its index as the draw entry.
            for (short i = 0; i < entityLimit; ++i) {
                if (GameWorld.sprites[i] != null && !GameWorld.sprites[i].hidden &&
                    GameWorld.sprites[i].actor.kind == 1 && GameWorld.sprites[i].visible) {
                    sortKeys[activeCount] = GameWorld.sprites[i].actor.typeId;
                    drawOrder[activeCount++] = i;
                }
            }
            // With no qualifying sprites, activeCount is 0, so the range is (0,-1) and drawSort
            // does nothing.
            drawSort(0, activeCount - 1);
            needsCompact = 3;
        } else {
            --needsCompact;
        }

        // Draw in sorted order
        for (int i = 0; i < activeCount; ++i) {
            // The three calls between rebuilds repaint the list unchanged, so a change in
            // visibility shows up at most three calls late.
            GameWorld.sprites[drawOrder[i]].paint(g);
        }
    }

    /**
     * Always clears flags[1]. Then autoSave picks what follows: 2 or 8 moves to state 18 and sets
     * the exit fields; 4 resets the story counters, moves to state 17 and plays track 3. Any other
     * value does nothing more.
     */
    private static void finishStoryScreen() {
        flags[1] = false;
        switch (autoSave) {
            case 2:
            case 8:
                changeState(18, 0);
                exitCode = 6;
                dirY = 14;
                coins = 0;
                flags[6] = false;
                break;
            // Case 4 sets the same exit fields as cases 2 and 8, but only when saveRecord[8]
            // is 1.
            case 4:
                storyStep = 0;
                storyCounter = 0;
                storyScroll = 0;
                changeState(17, 0);
                playTrack(3, true);
                if (saveRecord[8] == 1) {
                    exitCode = 6;
                    dirY = 14;
                    coins = 0;
                    flags[6] = false;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Paints one sprite several times at different positions and animations to build the scene. It
     * then draws the shared labels, reveals a word every 10th tick, and handles the page-turn and
     * leave keys.
     */
    private static void drawStoryScene(Graphics g) {
        sceneSprite.setPosition(0, 0);
        sceneSprite.actor.setAnimation(3, 0);
        sceneSprite.paint(g);
        g.setClip(0, 0, 132, 176);
        g.setColor(3153984);
        g.fillRect(0, 74, 132, 14);
        g.setColor(2759736);
        g.fillRect(0, 88, 132, 14);
        g.setColor(2234157);
        g.fillRect(0, 102, 132, 14);
        sceneSprite.setPosition(0, 18);
        // At the start of a page, textTick is 0 while text is still revealing. Animation 1 is
        // chosen if the current character's stage is not cleared; otherwise 2. Outside autoSave 4,
        // character 4 forces 6 and character 5 forces 5.
        if (textTick == 0 && flags[18]) {
            if (currentCharacter != -1 && !GameWorld.clearedStages[currentCharacter]) {
                sceneAnimation = 1;
            } else {
                sceneAnimation = 2;
            }
            if (autoSave != 4) {
                if (currentCharacter == 4) {
                    sceneAnimation = 6;
                } else if (currentCharacter == 5) {
                    sceneAnimation = 5;
                }
            }
            sceneSprite.actor.setAnimation(sceneAnimation, 0);
            sceneAnimFrame = 0;
            sceneSprite.actor.animChanged = true;
        }
        // Sets the animation, restores the saved time, paints, steps the actor, and saves frame
        // and time back, so this part keeps animating even though the sprite is reused for other
        // parts in between.
        sceneSprite.actor.setAnimation(sceneAnimation, sceneAnimFrame);
        sceneSprite.actor.animTime = sceneAnimTime;
        sceneSprite.paint(g);
        sceneSprite.actor.update();
        sceneAnimFrame = sceneSprite.actor.frame;
        sceneAnimTime = sceneSprite.actor.animTime;
        sceneSprite.setPosition(2, 26);
        sceneSprite.actor.setAnimation(4, 0);
        sceneSprite.paint(g);
        sceneSprite.setPosition(36, 56);
        // The figure animation restarts from frame 0 at the start of each page.
        if (textTick == 0 && flags[18]) {
            sceneSprite.actor.setAnimation(0, 0);
            sceneSprite.actor.animChanged = true;
            figureAnimFrame = 0;
        }
        sceneSprite.actor.setAnimation(0, figureAnimFrame);
        sceneSprite.actor.animTime = figureAnimTime;
        sceneSprite.paint(g);
        sceneSprite.actor.update();
        figureAnimFrame = sceneSprite.actor.frame;
        figureAnimTime = sceneSprite.actor.animTime;
        g.setColor(11911373);
        g.fillRect(0, 102, 132, 14);
        g.setColor(8073539);
        g.drawLine(0, 101, 132, 101);
        g.drawLine(0, 116, 132, 116);
        // The text area is cleared only when a page starts, so words drawn on earlier ticks stay
        // on screen.
        if (textTick == 0 && flags[18]) {
            g.setColor(790);
            g.fillRect(0, 117, 132, 59);
        }
        drawString(g, getString(204), 3, 105, (byte) 5, 4, 0);
        drawString(g, getString(15), 131, 167, (byte) 4, 8, 0);
        drawString(g, getString(55), 1, 167, (byte) 4, 4, 0);
        if (flags[18]) {
            if (textTick % 10 == 0) {
                drawNextWord(g, storyText, 142);
            }
            textTick++;
        }
        // Any of the bits in 0x1021 turns the page if pages are left, and otherwise finishes the
        // screen.
        if ((keysHeld & 0x1021) != 0) {
            if (pagesLeft > 0) {
                // skip to the start of the next page
                int pos = textPos;
                // Scans forward from textPos to just past the next '\r', so the next page starts
                // right after it.
                char ch = storyText.charAt(pos);
                while (pos < storyText.length()) {
                    if (ch == '\r') {
                        pos++;
                        break;
                    }
                    pos++;
                    ch = storyText.charAt(pos);
                }
                textPos = pos;
                pagesLeft--;
                // Setting -1 means the next call sees textTick -1, draws no word and increments it
                // to 0; the call after that runs the page-start branch, which clears the text
                // area.
                textTick = -1;
                textX = textStartX;
                textY = 119;
                flags[18] = true;
                return;
            }
            finishStoryScreen();
            return;
        }
        // Bit 0x40 leaves the story for state 16 with a 25-tick transition delay.
        if ((keysHeld & 0x40) != 0) {
            resetKeys();
            changeState(16, 0);
            transitionDelay = 25;
            flags[1] = true;
            flags[17] = true;
        }
    }

    // Draws the next word of the text; a '\r' ends the page, a '\n' starts a new line
    private static void drawNextWord(Graphics g, String text, int maxY) {
        // width is shared across the loop and counts pixels for the word being read.
        int width = 0;
        // Each call draws one word, together with the separator that ended it, and then returns; a
        // word ended by a newline is drawn, the pen moves down, and the scan goes on in the same
        // call.
        for (int start = textPos; start < text.length(); start = textPos) {
            int end = start;
            int ch = 0;
            while (ch != 32 && ch != 10 && ch != 13) {
                // Upper-case ASCII letters are lowered by 32 before the width lookup, so 'H' is
                // measured as 'h'; separators add no glyph width.
                if ((ch = text.charAt(end)) >= 65 && ch <= 90) {
                    ch += 32;
                }
                if (ch != 32 && ch != 10 && ch != 13) {
                    // A glyph's width is its frameLengths entry minus 1, looked up through
                    // charIndex by character code.
                    width += frameLengths[charIndex[ch]] - 1;
                }
                end++;
                if (end >= text.length()) {
                    break;
                }
            }
            // A word ended by a space or '\r' costs 2 more pixels, and the substring taken
            // includes that separator.
            if (ch != 10) {
                width += 2;
                currentWord = text.substring(start, end);
                // A word is drawn only if the pen is above maxY; otherwise textPos stays at its
                // start, flags[18] is cleared, and the page is treated as full.
                if (textY < maxY) {
                    textPos = end;
                    drawString(g, currentWord, textX, textY, (byte) 4, 4, 132);
                    textX += width;
                    return;
                }
                flags[18] = false;
                return;
            }
            // A '\r' right after the newline ends the page at once: the text read is drawn and
            // revealing stops.
            if (text.charAt(end) == '\r') {
                currentWord = text.substring(start, end);
                drawString(g, currentWord, textX, textY, (byte) 4, 4, 132);
                textPos = end;
                flags[18] = false;
                return;
            }
            if (textY >= maxY) {
                flags[18] = false;
                return;
            }
            currentWord = text.substring(start, end);
            drawString(g, currentWord, textX, textY, (byte) 4, 4, 132);
            // Moves the pen down one 7-pixel line and back to textStartX.
            textY += 7;
            textX = textStartX;
            textPos = end;
            width = 0;
        }
    }

    /**
     * Draws the dialog screen: on a page's first tick it redraws the scene, the HUD, the box
     * frames and the portrait. It reveals a word every 7th tick and handles the skip, next-page
     * and stall cases.
     */
    private static void drawDialogScreen(Graphics g) {
        // The full redraw happens only when textTick is 0, so later ticks draw over the existing
        // frame.
        if (textTick == 0) {
            drawScene(g);
            g.setClip(0, 0, 132, 176);
            textStall = 0;
            g.setColor(0);
            g.fillRect(0, 0, 132, 28);
            g.fillRect(0, 152, 132, 24);
            drawHud(g);
            g.setColor(0);
            g.fillRect(0, 144, 132, 21);
            g.setColor(3105880);
            g.drawRoundRect(0, 143, 25, 25, 3, 3);
            g.drawRoundRect(26, 143, 105, 25, 3, 3);
            // The portrait is placed relative to the camera offsets, inside the left box that
            // starts at y 143.
            portraitSprite.setPosition(cameraX2 + 0, cameraY2 + 141);
            portraitSprite.actor.setAnimation(portraitFrame, 0);
            portraitSprite.paint(g);
            drawString(g, getString(61), 0, 169, (byte) 4, 4, 132);
        }
        // Once the page is fully shown, the top bar is cleared and string 163 is drawn in it.
        if (!flags[18]) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 28);
            drawString(g, getString(163), 0, 10, (byte) 4, 3, 132);
        }
        // Only every 7th tick reveals a word, and only while flags[18] is set.
        if (textTick % 7 == 0 && flags[18]) {
            int previousPos = textPos;
            drawNextWord(g, storyText, 165);
            // Counts reveal ticks on which textPos did not move; two such ticks end the dialog
            // below.
            textStall += previousPos == textPos ? 1 : 0;
        }
        textTick++;
        // Bit 0x20 closes the dialog: with a valid activeIndex it sets frameCounter to that dialog
        // target, otherwise it sets flags[11].
        if ((keysHeld & 0x20) != 0) {
            mode3 = saveRecord[8];
            if (activeIndex >= 0) {
                frameCounter = GameWorld.dialogTargets[activeIndex];
                return;
            }
            flags[11] = true;
            return;
        }
        // The next-page keys work only after the current page has been fully revealed.
        if ((keysHeld & 0x1001) != 0 && !flags[18]) {
            // Set to -1 after this tick's increment, so the next call raises it to 0 and the call
            // after that redraws the frame for the new page.
            textTick = -1;
            textX = 28;
            textY = 144;
            // Steps textPos over the '\r' that ended the page, if the page ended with one.
            if (storyText.charAt(textPos) == '\r') {
                textPos++;
            }
            pagesLeft--;
            flags[18] = true;
        }
        // When processInput returns true, the stall check is skipped for this tick.
        if (processInput()) {
            return;
        }
        // When text stops advancing, mode3 is copied the same way as with the close key, but
        // flags[11] is set only when there is no active target.
        if (textStall >= 2 && flags[18]) {
            mode3 = saveRecord[8];
            if (activeIndex < 0) {
                flags[11] = true;
            }
        }
    }
}
