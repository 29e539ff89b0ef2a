/*
 * Runs the game's main canvas. Each stepFrame call works out which keys were newly pressed, then
 * renderState dispatches on phase2 to one of these: the splash screens, the step-by-step level
 * load in updateState, play for the current gameMode, the menu pages or a dialog; the result is
 * then flushed to the screen. Almost all state lives in public static fields shared with the other
 * classes, so phase2, idleCounter, gameMode, flags and the TileMap object table act as one global
 * state machine. keyPressed and keyReleased fill the held-key mask that stepFrame turns into
 * edges, while showNotify and hideNotify suspend and resume that machine. Text is measured and
 * drawn from image font atlases, clipped one glyph at a time.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {

    public static TileMap mainScene = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean paused = false;
    public static boolean soundEnabled = false;

    /**
     * Boolean switches shared across the game, addressed by fixed index; for example flags[7]
     * makes the load sequence keep the current map and restore the backed-up counters, and
     * flags[1] selects the letterboxed backdrop in drawScene.
     */
    public static boolean[] flags = new boolean[28];
    /**
     * MIME types for tone sequences, WAV and MIDI audio.
     */
    public static String[] mediaTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
    private static int frameTick = 0;
    private static int frameCounter = 0;

    public static final short[] frameDelays = { 0, 0, 434, 0, 434, 0, 434 };
    public static final short[] boundsOffsets = { 0, 0, 127, 0, 127, 0, 127 };

    public static final short[] frameDurations;
    public static final short[] gridSizes;
    public static final byte[] layerIndex;
    /**
     * Held-key mask as of the previous stepFrame, kept so the next frame can find keys that went
     * down in between.
     */
    public static int previousKeys;
    /**
     * Keys that went down since the previous frame: bits set in frameCount but not in
     * previousKeys.
     */
    public static int keyState;
    /**
     * Bit mask of the key currently held, replaced by keyPressed and cleared by keyReleased.
     */
    public static int frameCount;
    /**
     * Collects the bits of keys released while their bit was not in frameCount; it is only ever
     * ORed into here.
     */
    public static int actionState;
    /**
     * While positive, keyPressed drops every press.
     */
    public static int cooldown;
    public static short speed;
    public static Actor cameraSprite;
    public static Actor buttonSprite;
    public static boolean[] unlocked;
    public static short[] pageX;
    public static short[] pageY;
    private static byte phase;
    public static byte enemyCount2;
    public static byte previousInput;
    public static byte difficulty;
    public static final byte[] saveData;
    public static byte[] levelBytes;
    public static int[] tileIndices;
    /**
     * True while the canvas is hidden; showDisplay does nothing until showNotify clears it.
     */
    public static boolean dirty;
    /**
     * Top-level state read by renderState every frame: 0 and 1 are the splash images, 2 is play, 3
     * the menu pages, 4 a dialog, 5 and 7 level loading, and 6 the runStage steps.
     */
    public static int phase2;
    public static byte gameMode;
    public static long elapsedTime;
    public static long elapsedMillis2;
    /**
     * Step index for the load sequence in updateState and for the splash and runStage phases;
     * updateState puts it back to 0 when loading completes.
     */
    public static short idleCounter;
    public static byte delay;

    public static Random random;
    public static int bresenhamError;
    public static int targetX;
    public static int targetY;
    public static int cursorY;
    public static int combo;
    public static short keyPending;
    private static int dirX;
    public static boolean[] hiddenFlags;
    public static int bankIndex;
    public static int activeActors;

    public static int levelIndex;
    public static Image[] images;
    public static byte[] charWidths;
    public static byte[] dataB;
    public static byte[] dataC;
    public static byte[] charCodeMap;
    public static short[] enemyX;
    public static short[] enemyY;
    public static short[] fontOffsetsB;
    public static short enemyCount;
    public static short selectedSlot;
    public static int auxValue;
    public static int actorCount;
    public static byte activeIndex;
    public static int activeCount;
    public static int[] fieldA;
    public static short[] activeIndices;
    private static int animTick;
    private static int activeLength;
    public static SpriteSheet hud;
    public static SpriteSheet cursor;
    public static Actor[] actors2;
    public static Actor[] actors;
    public static Actor player;
    public static Actor buttonMiddle;
    public static byte levelIndexByte;
    public static long splashStartMillis;
    /**
     * During the splash screens this holds the time spent hidden, which is subtracted from the
     * splash timer; while the canvas is hidden it holds the moment of hiding.
     */
    public static long frameTime;
    public static Actor dialogSprite;
    public static int balloonY;
    public static int balloonTimer;
    public static int lastCommand;
    public static String currentWord;
    public static int textCursorY;
    public static byte lineCount;
    public static short lastInput;
    public static long playStartMillis;
    public static short[] hitCounts;
    public static short[] backupXs;
    public static short ammoCount;
    public static short backupScore;
    public static Random rngEffect;
    public static final short[] frameTable;
    public static byte animFrame2;
    /**
     * -999 means no key is currently held.
     */
    private static int lastKeyCode;

    /**
     * Re-entrancy guard so a nested stepFrame does not render into the back buffer while a frame
     * is in progress.
     */
    public boolean isDirty = false;

    public static Graphics backBuffer;
    public static int[][] cellMap;     // grid
    public static int accumulator;
    public static int delayTicks;

    public static int respawnX;
    public static int loopCounter;
    public static int flashCounter;

    public static int charIndex;
    public static byte colorIndex;
    public static byte bitCount;
    public static byte subState;

    private static byte[] bufferBytes;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int cursorRow;
    private static int cursorCol;
    private static long phaseStartMillis;
    private static byte introPhase;
    public static int currentSound;

    /**
     * Draws the backdrop and the animated sprite layers.
     */
    private static final void drawScene(Graphics g) {
        fillScreen(g, 9856150);
        pauseFrame(g);
        // The HUD images are loaded lazily the first time the backdrop is needed.
        if (images[2] == null) {
            loadHud();
        }
        // On these menu pages only the fill and pauseFrame output are drawn; the sprite layers are
        // skipped.
        if (phase2 == 3 && (accumulator == 5 || accumulator == 6 || accumulator == 18 || accumulator == 19
                || accumulator == 17)) {
            return;
        }

        g.setClip(0, 0, 176, 207);
        drawGrid(g, 0, 0, 176, 207);

        // The band below the two stacked pieces of sheet 27 is filled, starting 3 pixels above
        // their combined height so the fill overlaps the lower piece's edge.
        int offset = SpriteSheet.pieceHeights[27][0] + SpriteSheet.pieceHeights[27][1] - 3;
        g.setColor(2104851);
        g.fillRect(0, offset, 176, 207 - offset);

        // Each piece is right-aligned against the 176-pixel screen width, offset by cameraX, and
        // stacked downward from cameraY.
        cursor.x = cameraX + 176 - SpriteSheet.pieceWidths[27][0];
        cursor.y = cameraY;
        cursor.setAnim(0, 0);
        cursor.render(g, 0);

        cursor.x = cameraX + 176 - SpriteSheet.pieceWidths[27][1];
        cursor.y += SpriteSheet.pieceHeights[27][0];
        cursor.setAnim(0, 1);
        cursor.render(g, 0);

        // While flags[1] is set or a level is loading, black bars 41 pixels high cover the top and
        // bottom (166 + 41 = 207), and the top piece uses static frame 2 instead of animating.
        if ((flags[1] || phase2 == 5 || phase2 == 7)) {
            g.setClip(0, 0, 176, 207);
            g.setColor(0);
            g.fillRect(0, 0, 176, 41);
            g.fillRect(0, 166, 176, 41);
            cursor.setAnim(0, 2);
        } else {
            // The >> 1 holds each frame for two ticks; with 4 frames animFrame2 runs 0..7 and
            // shows frames 0,0,1,1,2,2,3,3 before wrapping to 0.
            cursor.setAnim(3, (animFrame2++) >> 1);
            if (animFrame2 == (SpriteSheet.pieceFrames[27][3].length << 1)) {
                animFrame2 = 0;
            }
        }
        // The top piece is drawn a second time so it lies over the piece below it.
        cursor.x = cameraX + 176 - SpriteSheet.pieceWidths[27][0];
        cursor.y = cameraY;
        cursor.render(g, 0);

    }

    /**
     * Drives the level-load sequence, one step per frame.
     */
    private static final void updateState(Graphics g) {
        // Each value of idleCounter selects one load step. Value 22 has no case and only draws the
        // progress bar; value 23 finishes the load and resets the counter.
        switch (idleCounter) {
            case 0: {
                if (!flags[24]) {
                    mainScene.refreshView();
                }
                clearImages();
                // saveData[8] decides which gameMode the loaded level runs in.
                gameMode = saveData[8];
                // Phase 7 or flags[4] unloads the whole level; otherwise only the sprites and map
                // objects of the current scene are released, and the scene itself is kept.
                if (flags[4] || phase2 == 7) {
                    unloadLevel(true);
                    flags[4] = false;
                } else if (mainScene != null) {
                    releaseSprites();
                    mainScene.unloadObjects();
                }

                pause(300);

                // Modes 0, 3 and 4 need the HUD images, so they are reloaded after the clearImages
                // call above.
                if (gameMode == 3 || gameMode == 0 || gameMode == 4) {
                    loadHud();
                }
                delay = 23;
                drawScene(g);
                break;
            }
            case 1: {
                if (!flags[6]) {
                    releaseBackground();
                }
                // With flags[7] set, the background, level data and dialog sprite are kept as they
                // are, unless this is phase 7.
                if (!flags[7] || phase2 == 7) {
                    if (!flags[7] && phase2 == 5) {
                        if (TileMap.screenModeFlags[levelIndexByte]) {
                            images[3] = null;
                        } else {
                            images[29] = null;
                        }
                    }

                    // Level bytes and the dialog actor are created only if absent, so repeated
                    // loads reuse them.
                    if (levelBytes == null) {
                        loadLevelData();
                    }
                    if (dialogSprite == null) {
                        dialogSprite = new Actor(11, 0, 14, 0, (byte) 40, 0, 0);
                    }
                    images[40] = null;
                }
                pause(300);
                break;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Steps 2 to 8 call initSprites with batch numbers 0 to 6, one batch per frame.
                initSprites(idleCounter - 2);
                break;
            }
            case 9: {
                // A fresh TileMap is built only when the current map is not being kept by
                // flags[7].
                if (!flags[7]) {
                    mainScene = null;
                    mainScene = new TileMap();
                    mainScene.loadLevel();
                }

                TileMap.scrollReady = false;
                break;
            }
            case 10: {
                // Phase 7 places its objects through initLevel here; phase 5 loads collision data
                // instead and gets its objects in the next step.
                if (phase2 == 7) {
                    mainScene.loadObjects();
                    initLevel();
                } else {
                    mainScene.loadCollisionData();
                }
                break;
            }
            case 11: {
                if (phase2 == 5) {
                    mainScene.loadObjects();
                }

                if (!flags[7]) {
                    animTick = 0;
                    activeLength = 0;
                    fieldA = null;
                    activeIndices = null;
                    // Counts the objects among the first actorCount slots whose sprite mode is 1;
                    // the count sizes fieldA and activeIndices before initTurrets runs.
                    for (int i = 0; i < actorCount; i++) {
                        if (TileMap.objects[i] != null
                                && TileMap.objects[i].sprite.mode == 1) {
                            animTick++;
                        }
                    }
                    fieldA = new int[animTick];
                    activeIndices = new short[animTick];
                    initTurrets();
                }

                if (phase2 == 5) {
                    initGameState();

                    // The camera jumps straight to targetX and targetY when the active object has
                    // type 0 or the mode is 4.
                    if (TileMap.objects[activeIndex].type != 0
                            && gameMode != 4) {
                    } else {
                        cameraX = targetX;
                        cameraY = targetY;
                    }
                }

                break;
            }
            case 12: {
                if (!flags[7] && phase2 == 5) {
                    mainScene.loadPathData();
                }
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                if (!flags[7]) {
                    // Steps 13 to 21 pass indexes 0 to 8 to setLevel for the current level name.
                    mainScene.setLevel(mainScene.levelName, idleCounter - 13);
                }

                break;
            }
            case 23: {
                drawProgressBar(g);

                // flags[7] restores ammoCount and hitCounts from the backups; otherwise the
                // current values are copied into backupScore and backupXs, so a later reload with
                // flags[7] set can bring them back.
                if (flags[7]) {
                    ammoCount = backupScore;
                    for (int i = 0; i < hitCounts.length; i++) {
                        hitCounts[i] = backupXs[i];
                    }
                } else {
                    backupScore = ammoCount;
                    for (int i = 0; i < hitCounts.length; i++) {
                        backupXs[i] = hitCounts[i];
                    }
                }

                boolean keepMap = flags[7];
                flags[7] = false;
                idleCounter = 0;

                // These three counters are zeroed before countMarked visits every object slot,
                // including null ones.
                subState = 0;
                bitCount = 0;
                colorIndex = 0;
                for (int i = 0; i < TileMap.objects.length; i++) {
                    countMarked(TileMap.objects[i]);
                }

                resetInput();

                if (phase2 == 5) {
                    if (!keepMap) {
                        startLevel();
                    }

                    loadLevelImages();

                    // flags[5] syncs records once and makes the current camera position the new
                    // target.
                    if (flags[5]) {
                        syncRecords(false, true);
                        flags[5] = false;
                        targetX = cameraX;
                        targetY = cameraY;
                    }
                }

                showPanels();

                pause(500);
                flags[24] = false;
                // Switches to play, zeroes both timers and stamps playStartMillis. The method returns
                // early so the progress bar drawn at the top of this step is not drawn a second time.
                phase2 = 2;
                elapsedTime = 0;

                elapsedMillis2 = 0;
                requestStop();

                playStartMillis = System.currentTimeMillis();
                return;
            }
        }

        // Every step except 23 ends by drawing the progress bar for the current idleCounter.
        drawProgressBar(g);
    }

    /**
     * Dispatches the frame step for the current state.
     */
    private static final void renderState(Graphics g) {
        // Outside play, the menu pages and dialogs, input is discarded every frame, so key presses
        // made during splash or loading do not carry over.
        if (phase2 != 3 && phase2 != 2 && phase2 != 4) {
            resetInput();
        }
        frameCounter++;
        frameTick++;
        switch (phase2) {
            case 0:
            case 1: {
                // In phase 0 or 1 the index equals phase2, so image 0 or image 1 is drawn.
                int index = 0 + phase2;
                // The first splash frame loads image 0 and starts the splash timer.
                if (index == 0 && images[0] == null) {
                    splashStartMillis = System.currentTimeMillis();

                    loadImage(index);

                    frameTime = 0;
                }

                fillScreen(g, 0x00ffffff);

                // The image is centred on the 176x207 screen; for example an image 100 pixels wide
                // gets x = (176 - 100) >> 1 = 38.
                drawSprite(g, (byte) index, 0, 0,
                        images[index].getWidth(), images[index].getHeight(),
                        (176 - images[index].getWidth()) >> 1,
                        (207 - images[index].getHeight()) >> 1, 0, false);

                // Load steps keep running alongside the splash while idleCounter is at most 31.
                if ((idleCounter - 17) <= 14) {
                    runLoadStep(g);
                }

                // Time spent hidden (frameTime) is subtracted, so each splash stays up for 2000 ms
                // of visible time.
                if (System.currentTimeMillis() - splashStartMillis - frameTime >= 2000) {
                    // A failed load of the second splash image is ignored here.
                    if (phase2 == 0) {
                        try {
                            images[1] = Image.createImage("/d.png");
                        } catch (Exception e) {
                        }

                        phase2++;
                    } else if (phase2 == 1 && idleCounter > 31) {
                        loadImage(index + 1);

                        if (index + 1 == 2) {
                            loadHud();
                        }

                        phase2++;

                        bufferBytes = readResource("/sin");

                        images[0] = null;
                        images[1] = null;

                        // This overrides the increment above: the game goes straight to the menu
                        // pages, after "/sin" has been read and both splash images dropped.
                        phase2 = 3;

                        if (flags[0]) {
                            enterPage(0, 0);
                        } else {
                            enterPage(1, 1);

                            // Cells of page 1 switch between values 10/11 and 13/14 depending on
                            // saveData[0] and saveData[1].
                            cellMap[1][1] = saveData[0] == 0 ? 10 : 11;
                            cellMap[1][2] = saveData[1] == 0 ? 13 : 14;
                        }
                    }

                    splashStartMillis = System.currentTimeMillis();

                    frameTime = 0;
                }
                break;
            }
            case 2: {
                // Modes 0, 1, 3 and 4 share updateFrame, mode 2 has its own loop, and modes 5 and
                // 6 are drawn directly here.
                switch (gameMode) {
                    case 0:
                    case 1:
                    case 3:
                    case 4: {
                        updateFrame(g);
                        break;
                    }
                    case 2: {
                        updateGame(g);
                        break;
                    }
                    case 5: {
                        drawPanel(g, fieldHeight, fieldWidth);
                        drawWave(g, fieldHeight, fieldWidth, 0);
                        drawWave(g, cursorCol, cursorRow, 1);
                        g.setClip(0, 0, 176, 207);

                        updateMenu(g);

                        // Every 20 seconds, measured from phaseStartMillis, the second wave gets a new
                        // random column in 30..48 and row in 20..32.
                        if (System.currentTimeMillis() - phaseStartMillis > 20000) {
                            phaseStartMillis = System.currentTimeMillis();
                            cursorCol = Math.abs(rngEffect.nextInt()) % 19 + 30;
                            cursorRow = Math.abs(rngEffect.nextInt()) % 13 + 20;
                        }

                        // Bit 0x100 is the mask keyToMask gives key code 49, the '1' key; pressing
                        // it leaves this mode for page 10 with message 3.
                        if ((keyState & 0x100) != 0) {
                            hidePanels();

                            enterPage(10, 0);
                            flags[1] = true;
                            flags[11] = true;

                            delayTicks = 24;
                            setMessage(3, true);
                        }

                        break;
                    }
                    case 6: {
                        drawHud(g);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // elapsedTime counts frames only while the frame handler has left the game in
                // play.
                if (phase2 == 2) {
                    elapsedTime++;
                    return;
                }
                break;
            }
            case 3: {
                drawPageMenu(g, 57);

                // drawPageMenu runs first; name entry is overlaid on page 4, and high scores on
                // pages 18 and 20, unless drawPageMenu has just switched to phase 6.
                if (accumulator == 4) {
                    drawNameEntry(g);
                } else if (phase2 != 6
                    && (accumulator == 20 || accumulator == 18)) {
                    paintHighScores(g);
                } else {
                    return;
                }
                break;
            }
            case 4: {
                drawDialog(g);
                break;
            }
            case 5:
            case 7: {
                updateState(g);
                return;
            }
            case 6: {
                runStage(idleCounter);

                drawProgressBar(g);

                // After step 14 the staged work ends and the menu reopens at the page stored in
                // respawnX and loopCounter.
                if (idleCounter > 14) {
                    phase2 = 3;
                    enterPage(respawnX, loopCounter);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws a single character from one of the font atlases, or only measures it
     * when the draw flag is false.
     *
     * Returns the pixel width consumed by the glyph so the caller can advance the
     * cursor.
     */
    private static final int drawChar(Graphics g, int c, int x, int y,
            byte mode, boolean y2) {
        // Upper-case letters are folded to lower case before the charCodeMap lookup, so both cases
        // share one glyph.
        if (c >= 65 && c <= 90) {
            c += 32;
        }

        int ret = 0;
        byte idx = charCodeMap[c];
        // The mode also picks the atlas image: mode 4 uses images[4] with 8-pixel rows, mode 25
        // uses images[25] with 6-pixel rows, and every other mode uses images[5] with 10-pixel
        // rows.
        if (mode == 4) {
            ret = charWidths[idx];
            if (!y2) {
                return ret;
            }
            g.setClip(x, y, ret, 8);
            // The clip shows only this glyph's cell while the whole atlas is drawn shifted left by
            // the glyph's offset; anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(images[4], x - enemyX[idx], y, 20);
        } else if (mode == 25) {
            // The mode 25 atlas holds glyphs 0 to 9 and one more; every index above 9 draws entry
            // 10.
            if (idx > 9) {
                idx = 10;
            }
            ret = dataC[idx];
            if (!y2) {
                return ret;
            }
            g.setClip(x, y, ret, 6);
            g.drawImage(images[25], x - fontOffsetsB[idx], y, 20);
        } else {
            ret = dataB[idx];
            if (!y2) {
                return ret;
            }
            g.setClip(x, y, ret, 10);
            g.drawImage(images[5], x - enemyY[idx], y, 20);
        }

        // The full-screen clip is restored so later drawing is not confined to the last glyph.
        g.setClip(0, 0, 176, 207);

        return ret;
    }

    /**
     * Returns the pixel width of the given string in the given font.
     */
    private static final int measureText(String text, byte mode) {
        int ret = 0;

        int c;
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            // Together, these two steps leave every letter lower case, the same folding drawChar
            // applies.
            if (c >= 'a' && c <= 'z') {
                c -= 'a' - 'A';
            }
            if (c >= 'A' && c <= 'Z') {
                c += 'a' - 'A';
            }

            // Control characters such as '\n' and '\r' add no width.
            if (c < 32) {
                continue;
            }

            // A space always counts as 2 pixels, whatever the font.
            if (c == 32) {
                ret += 2;
            } else if (mode == 4) {
                ret += charWidths[charCodeMap[c]];
            } else if (mode == 25) {
                // In mode 25, glyph index 36 is measured with entry 10; other indexes use their
                // own width.
                if (charCodeMap[c] != 36) {
                    ret += dataC[charCodeMap[c]];
                } else {
                    ret += dataC[10];
                }
            } else {
                ret += dataB[charCodeMap[c]];
            }
        }

        return ret;
    }

    /**
     * Wraps text to the given width and returns the wrapped string while updating
     * the line count.
     */
    private static final String wrapText(Graphics g, String text, int pageHeight,
            byte mode, int maxLineWidth) {
        String ret = "";
        int lineWidth = 0;
        int pageLine = 0;
        // The line budget is pageHeight / 8, or pageHeight / 10 for mode 5; after that many breaks
        // the break becomes "\n\r" and lineCount is incremented.
        int linesPerPage = pageHeight / 8;

        if (mode == 5) {
            linesPerPage = pageHeight / 10;
        }

        int z;
        int t;
        for (int i = 0; i < text.length(); i++) {
            t = i;
            char c = 0;
            int wordWidth = 0;
            z = i;
            // Measures one word together with its trailing space; afterwards i points just past
            // that space, or at the end of the text.
            while (c != 32 && i < text.length()) {
                c = text.charAt(i);
                if (c == 32) {
                    wordWidth += 2;
                } else {
                    wordWidth += drawChar(g, c, 0, 0, mode, false);
                }
                i++;
            }

            // Example with 4-pixel letters and maxLineWidth = 12: "ab " measures 10 and is
            // appended; "cd" brings the total to 18, which is at least 12, so "\n" is added and "cd"
            // is measured again from 0 and appended, giving "ab \ncd\n\r".
            lineWidth += wordWidth;
            if (lineWidth >= maxLineWidth && lineWidth > wordWidth) {
                pageLine++;
                if (pageLine >= linesPerPage) {
                    ret += "\n\r";
                    pageLine = 0;
                    lineCount++;
                } else {
                    ret += "\n";
                }
                lineWidth = 0;
                // Rewinding to the word's start makes the next pass append that word on the new
                // line; the i-- below cancels the loop's i++.
                i = z;
            } else {
                ret += text.substring(t, i);
            }

            i--;
        }

        // The result always ends in "\n\r", so every wrapped string ends with a line break.
        ret += "\n\r";
        return ret;
    }

    /**
     * Renders a string at {@code (x, y)} using the requested font, alignment
     * and line breaks.
     */
    public static final void drawText(Graphics g, String str, int x, int y,
            byte mode, int alignment, int a) {
        int dx = 0;
        // The mode doubles as the index of the font atlas; text in an unloaded font is skipped
        // entirely.
        if (images[mode] == null) {
            return;
        }
        // Alignment bit 1 centres the text within width a, and bit 8 right-aligns it; both use
        // measureText, which counts every line of the string together.
        if ((alignment & 1) != 0) {
            dx = (a - measureText(str, mode)) >> 1;
        } else if ((alignment & 8) != 0) {
            dx = a - measureText(str, mode);
        }

        // Bit 32 raises mode 25 text by its 6-pixel height.
        if ((alignment & 32) != 0) {
            if (mode == 25) {
                y -= 6;
            }
        }

        int c;
        int h = 8;

        if (mode == 5) {
            h = 10;
        }

        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (c < 32) {
                // A line break moves down one font height and restarts at x itself, not at the
                // aligned offset; '\r' and other control characters are ignored.
                if (c == '\n') {
                    y += h;
                    dx = 0;
                }
            } else if (c == 32) {
                dx += 2;
            } else {
                dx += drawChar(g, c, x + dx, y, mode, true);
            }
        }
    }

    /**
     * Handles a key press, first releasing any key still held.
     */
    public final void keyPressed(int key_code) {
        // While cooldown is running, presses are dropped completely and no release is synthesized.
        if (cooldown > 0) {
            return;
        }

        // Only one key is tracked at a time: any key still held gets a synthetic release before
        // the new one replaces the mask.
        if (lastKeyCode != -999) {
            keyReleased(lastKeyCode);
        }
        // Replaces the mask rather than ORing into it; key codes unknown to keyToMask leave it 0.
        frameCount = keyToMask(key_code);
        lastKeyCode = key_code;
    }

    public final void keyReleased(int key_code) {
        // A release clears the key's bit if it is still held; a key whose bit was already gone,
        // for example one replaced by a later press, is recorded in actionState instead.
        if ((frameCount & keyToMask(key_code)) != 0) {
            frameCount = (frameCount & (~keyToMask(key_code)));
        } else {
            actionState |= keyToMask(key_code);
        }
        // The sentinel marks that no key is held, and keyPending signals that a release happened.
        lastKeyCode = -999;
        keyPending = 1;
    }

    /**
     * Maps raw key codes (numeric, arrow or soft keys) to internal key bits.
     */
    private static final int keyToMask(int keyCode) {
        // Codes 48 to 56 are Canvas.KEY_NUM0 to KEY_NUM8 (55 has no entry), 35 is KEY_POUND and 42
        // is KEY_STAR; each known code gets its own bit.
        switch (keyCode) {
            case -203:
                return 64;
            case -202:
                return 32;
            case -5:
                return 1;
            case -4:
                return 16;
            case -3:
                return 8;
            case -2:
                return 4;
            case -1:
                return 2;
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 128;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 56:
                return 32768;
        }

        // Any other code maps to 0, so keyPressed and keyReleased change nothing for it.
        return 0;
    }

    /**
     * Left empty because all drawing goes to the off-screen buffer in stepFrame and reaches the
     * display through flushGraphics.
     */
    public final void paint(Graphics g) {

    }

    public final void stepFrame() {
        // Edge detection: if the previous mask was 0 and the current one is 4, keyState is 4 for
        // this frame and 0 on the next while the key stays held.
        keyState = ~previousKeys & frameCount;
        previousKeys = frameCount;
        // A nested call returns here, after the key edges are updated but without rendering or
        // flushing.
        if (isDirty) {
            return;
        }
        isDirty = true;

        // The GameCanvas off-screen Graphics is fetched once and reused for every frame.
        if (backBuffer == null) {
            backBuffer = getGraphics();
        }
        renderState(backBuffer);
        isDirty = false;
        flushGraphics();
    }

    public final void showDisplay() {
        // While the canvas is marked hidden, the request to show it is ignored.
        if (!dirty) {
            Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        }
    }

    public final void markHidden() {
        dirty = true;
    }

    public final void showNotify() {
        flags[11] = true;
        // hideNotify left the hiding timestamp in frameTime, so this turns it into the hidden
        // duration; for example hidden at 500 and shown at 3500 gives 3000, which the splash timer
        // subtracts.
        frameTime = System.currentTimeMillis() - frameTime;

        // The current sound is restarted only outside these pages and messages, and only on the
        // menu pages: sound 0 on page 2, or sound 1 on any page.
        if (accumulator != 14
                && delayTicks != 14 && !flags[1]) {
            if ((currentSound == 0
                    && phase2 == 3 && accumulator == 2)
                    || (currentSound == 1 && phase2 == 3)) {
                postEvent(currentSound, true);
            }
        }

        flags[2] = true;
        lastCommand = -1;
        activeActors = 0;
        // A dialog that was open when the canvas was hidden is restored into the back buffer.
        if (phase2 == 4) {
            restoreDialog(backBuffer, true);
        }

        // Resuming mode 5 from intro phase 2 restarts the 20-second wave timer and its counters.
        if (saveData[8] == 5 && introPhase == 2) {
            phaseStartMillis = System.currentTimeMillis();
            introPhase = 1;
            charIndex = 0;
            flashCounter = 0;
        }

        // Any key held before hiding is forgotten, so no release is expected for it.
        lastKeyCode = -999;

        pause(500);
        resetInput();

        dirty = false;
    }

    public final void hideNotify() {
        requestStop();
        resetInput();
        // Hiding the canvas during play saves progress and switches to page 14, so play resumes
        // from a menu page.
        if (phase2 == 2) {
            saveProgress();
            enterPage(14, 0);
        }
        // The timestamp here is what showNotify converts into the hidden duration.
        frameTime = System.currentTimeMillis();
        flags[2] = true;
        lastKeyCode = -999;

        dirty = true;
    }

    /**
     * Drops the shared actor tables.
     */
    private static final void clearCaches() {
        // Any later use of these tables must rebuild them first.
        Actor.slotUsed = null;
        Actor.slotX = null;
        Actor.slotY = null;
    }

    /**
     * Releases the two extra sprites created by initLevel.
     */
    private static final void releaseMenus() {
        // Only the two sprites that initLevel creates in mode 1 are released here; buttonMiddle is
        // left as it is.
        if (buttonSprite != null) {
            buttonSprite.release(true);
            buttonSprite = null;
        }

        if (cameraSprite != null) {
            cameraSprite.release(true);
            cameraSprite = null;
        }
    }

    /**
     * Places the player and on-screen objects in their starting coordinates for the
     * loaded level.
     */
    private static final void initLevel() {
        // Mode 1 appends 30 objects after the existing actorCount, so TileMap.objects must already
        // have at least actorCount + 30 slots.
        if (gameMode == 1) {
            flags[21] = false;

            buttonMiddle = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);

            cameraSprite = new Actor(10, 201, 15, 0, (byte) 42, 0, 0);

            buttonSprite = new Actor(10, 202, 16, 0, (byte) 43, 0, 0);

            flags[23] = true;

            // The player is centred on the scrollable width; for example maxScrollX = 224 gives x
            // = (224 + 176) >> 1 = 200.
            player.setPosition((TileMap.maxScrollX + 176) >> 1, 87);
            player.sprite.setAnim(11, 0);

            short k = (short) actorCount;
            actorCount += 30;
            enemyCount2 = 0;
            previousInput = 30;
            TileMap.objects[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 174);

            speed = k;
            int[] ys = { 76, 103, 126 };

            // objects entering alternately from the left and right edge
            for (int i = k; i < actorCount; i++) {
                // Even slots start 15 pixels left of the map and odd slots 15 pixels past its
                // right edge; y cycles through 76, 103 and 126 by slot index mod 3.
                TileMap.objects[i] = new Actor(2,

                        0, 3, 0, (byte) 7,

                        (i & 1) == 0 ? -15 : ((TileMap.maxScrollX + 176) + 15), ys[i % 3]);

                TileMap.objects[i].bestTarget = 0;
                speed++;

            }
        }
        // Mode 2 lays out a 3x3 grid, with column x taken from pageX and row y from rowY; it
        // replaces the object table with 41 fresh slots.
        if (gameMode == 2) {
            pageX = new short[3];
            pageX[0] = 36;
            pageX[1] = 84;
            pageX[2] = 132;

            pageY = new short[3];
            pageY[0] = 34;
            pageY[1] = 94;
            pageY[2] = 154;

            buttonMiddle = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);

            player.setPosition(88, 87);
            player.sprite.setAnim(11, 0);

            TileMap.objects = null;
            TileMap.objects = new Actor[41];
            actorCount = 41;
            enemyCount2 = 0;

            TileMap.objects[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 174);
            TileMap.objects[0].onScreen = false;

            TileMap.objects[0].setPosition(cameraX + 88,
                    TileMap.objects[0].sprite.y);

            speed = 1;

            int z = 0;
            int bx = 0;
            int n;
            int d;
            for (int i = 1; i < actorCount; i++) {
                // The counters ensure exactly 30 type-2 objects and 10 locked type-5 objects fill
                // the 40 slots: a random d of 30 or less gives type 2, a larger one gives type 5,
                // and once either quota is full the other type is forced.
                if (bx != 10) {
                    if (z != 30) {
                        d = Math.abs(random.nextInt()) % actorCount;
                    } else {
                        d = 31;
                    }
                } else {
                    d = 30;
                }

                // Each object gets a random cell n in 0..8, with column n % 3 and row n / 3; n =
                // 7, for example, places it at x 84 in row 2, and n is also stored as its
                // waitTimer.
                n = Math.abs(random.nextInt()) % 9;
                if (d <= 30) {

                    TileMap.objects[i] = new Actor(2,

                            0, 3, 0, (byte) 7,

                            pageX[n % 3], rowY((short) (n % 3), (short) (n / 3))
                                    + 5);

                    TileMap.objects[i].bestTarget = 0;
                    z++;
                } else {
                    TileMap.objects[i] = new Actor(5,
                            3, 10, 0, (byte) 11,
                            pageX[n % 3], rowY((short) (n % 3), (short) (n / 3))
                                    + 5);
                    TileMap.objects[i].sprite.locked = true;

                    bx++;
                }
                TileMap.objects[i].waitTimer = (short) n;
                TileMap.objects[i].onScreen = false;

                TileMap.objects[i].direction = 4;
                TileMap.objects[i].setState((byte) 0);
                speed++;

                player.ownerId = 0;
                targetY = targetX = 0;
            }

            TileMap.posPixelY = 0;
            TileMap.targetX = 0;
            cameraY = cameraX = 0;
            enemyCount2 = 0;
            hitCounts[4] = 0;

            // All nine grid cells start unlocked.
            unlocked = new boolean[9];
            for (int i = 0; i < 9; i++) {
                unlocked[i] = true;
            }
        }

        // These resets run for every mode, including modes other than 1 and 2.
        difficulty = 0;
        lastInput = 0;
        hiddenFlags[0] = true;
        flags[10] = true;
        flags[20] = false;
        flags[19] = false;
        flags[13] = false;
    }

    /**
     * Resets a per-actor flag on every actor slot in use.
     */
    private static final void clearDirtyFlags() {
        // Only the first activeCount slots are visited, and empty slots are skipped.
        for (int i = 0; i < activeCount; i++) {
            if (TileMap.objects[i] == null) {
                continue;
            }
            TileMap.objects[i].scrollReady = false;
        }
    }

    /**
     * Locates a loaded level object by owner id, returning its slot or {@code -1}
     * when not found.
     */
    private static final int findObjectIndex(int id) {
        for (int i = 0; i < activeCount; i++) {
            if (TileMap.objects[i] == null) {
                continue;
            }

            // With several matches, the lowest slot index wins.
            if (TileMap.objects[i].ownerId == id) {
                return i;
            }
        }

        return -1;
    }
}
