/*
 * Runs a J2ME game's frame loop on a full-screen Canvas. Each paint works out which keys were
 * newly pressed, then updateFrame acts on gameState: splash screens (0, 1), gameplay (2), menus
 * (3), image loading (4), stage loading (5, 7) and menu loading (6). Stage loading is a step
 * machine that runs the step chosen by loadStep, and its last step restores or saves stats, resets
 * entities and switches to gameplay. Nearly all state is static and shared with GameWorld, Entity
 * and AnimatedSprite. Text is drawn from bitmap fonts by clipping one glyph at a time out of a
 * strip image.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameWorld level = null;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    /**
     * Shared switches read by number. For example, flags[7] makes loading keep the current world
     * and restore saved stats, and flags[1] changes what the loading screen draws.
     */
    public static boolean[] flags = new boolean[28];
    public static int speed = 1;
    public static ByteArrayInputStream[] soundStreams = null;
    /**
     * Element 0 is incremented at the start of every updateFrame call.
     */
    private static int[] tickCounter;
    private static int[] frameCounter;
    public static final short[] primaryTable;
    public static final short[] secondaryTable;
    public static int gameTimer;
    public static int gameCounter;
    public static int previousKeys;
    /**
     * Keys held now but not at the previous paint, computed as ~previousKeys & keysHeld. For
     * example, previousKeys 0x2 and keysHeld 0x6 give 0x4.
     */
    public static int newKeys;
    /**
     * keyPressed replaces this with the mask of the latest key rather than OR-ing it in, so at
     * most one key's bit is set.
     */
    public static int keysHeld;
    /**
     * Collects the bits of keys whose release arrived while their bit was not in keysHeld.
     */
    public static int keysReleased;
    /**
     * While this is above zero, keyPressed ignores presses, but releases are still processed.
     */
    public static int inputLock;
    public static short entityCount;
    public static Entity firstPropEntity;
    public static Entity secondPropEntity;
    /**
     * One entry per cell of the 3x3 grid in mode 2; all nine are set true when that mode is set
     * up.
     */
    public static boolean[] slotFree;
    public static short[] slotX;
    public static short[] slotRowY;
    private static byte menuCursor;
    private static byte menuScroll;
    public static byte waveIndex;
    public static byte waveSize;
    public static byte comboCount;
    /**
     * settings[8] picks gameMode at load step 0, and settings[0] and settings[1] pick the item
     * text of menu 1.
     */
    public static final byte[] settings;
    public static byte[] levelData;
    public static boolean paused;
    public static int gameState;
    public static byte gameMode;
    /**
     * Counts only the frames that end with the game still in state 2.
     */
    public static long playTicks;
    public static long elapsedTicks;
    public static short loadStep;
    public static byte loadTarget;
    public static Random random;
    public static int bonusScore;
    public static int levelScore;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static short inputEvent;
    public static int waitTimer;
    public static byte hudState;
    public static boolean[] hudFlags;
    public static int idleTimer;
    public static final short[] tertiaryTable;
    public static boolean[] stageFlags;
    public static Image[] images;
    public static byte[] smallGlyphWidths;
    public static byte[] gameGlyphWidths;
    public static byte[] threePartGlyphWidths;
    public static byte[] glyphIndex;
    public static short[] smallGlyphX;
    public static short[] gameGlyphX;
    public static short[] threePartGlyphX;
    public static int mapColumns;
    public static int mapRows;
    /**
     * Number of GameWorld.entities slots scanned when counting depth-sorted entities; mode 1
     * raises it by 30 and mode 2 sets it to 41.
     */
    public static int entityLimit;
    public static byte playerIndex;
    /**
     * Upper bound for the scans in clearEntityMarks and findEntityById.
     */
    public static int activeEntityCount;
    /**
     * Sized at load step 11 to exactly the number of entities whose sprite type is 1, along with
     * depthIndices.
     */
    public static int[] depthKeys;
    public static short[] depthIndices;
    private static int sortableCount;
    private static int sortedCount;
    public static AnimatedSprite menuSprite;
    public static byte menuIndex;
    public static Entity bossEntity;
    public static Entity overlayEntity;
    public static byte selectedCharacter;
    public static long stateStartTime;
    /**
     * Time spent hidden, set in showNotify and subtracted from the two-second splash timer.
     */
    public static long pausedDuration;
    public static Entity bonusEntity;
    public static int highScore;
    public static int lastScore;
    public static byte pageCount;
    public static short comboTimer;
    public static long levelStartTime;
    public static short[] stats;
    public static short[] savedStats;
    public static short statValue;
    public static short savedStatValue;
    public static Random effectRandom;
    public static byte menuAnimTick;
    /**
     * -999 means no key is currently recorded as pressed.
     */
    private static int lastKeyCode;
    public static boolean canPaint;
    /**
     * Stops a paint that overlaps another paint from running a second update.
     */
    public boolean painting = false;
    public static Graphics currentGraphics;
    public static long hiddenAt;
    public static int[][] menuItems;
    public static int menuId;
    public static int nextMenuId;
    public static byte fadeStep;
    public static byte fadeTimer;
    public static byte fadeMode;
    /**
     * Read from the "/sin" resource when the splash screens end.
     */
    private static byte[] sinTable;
    private static int sparkleAY;
    private static int sparkleAX;
    private static int sparkleBY;
    private static int sparkleBX;
    /**
     * Time of the last random move of sparkle B in game mode 5.
     */
    private static long sparkleMovedAt;
    public static int resumeMenu;

    /**
     * Fills the background, draws the underlay in some states and loads the menu images if they
     * are missing. For menu ids 5, 6, 17, 18 and 19 it stops there. Otherwise it draws a
     * full-screen panel and the two menu sprite frames stacked against the right edge.
     */
    private static void drawLoadingScreen(Graphics graphics) {
        fillScreen(graphics, 14277088);
        if (gameState == 3 && menuId != 24 || gameState == 5 || gameState == 7) {
            drawUnderlay(graphics);
        }
        if (images[2] == null) {
            loadMenuImages();
        }
        if (gameState == 3 && (menuId == 5 || menuId == 6 || menuId == 18 || menuId == 19 || menuId == 17)) {
            return;
        }
        graphics.setClip(0, 0, 132, 176);
        drawPanel(graphics, 0, 0, 132, 176);
        // Subtracting the frame width from cameraX2 + 132 puts the frame flush with the right edge
        // of the 132-pixel view.
        menuSprite.x = cameraX2 + 132 - AnimatedSprite.frameWidths[27][0];
        menuSprite.y = cameraY2;
        menuSprite.setFrame(0, 0);
        menuSprite.paint(graphics, 0);
        menuSprite.x = cameraX2 + 132 - AnimatedSprite.frameWidths[27][1];
        // Adding frame 0's height places frame 1 directly beneath it.
        menuSprite.y += AnimatedSprite.frameHeights[27][0];
        menuSprite.setFrame(0, 1);
        menuSprite.paint(graphics, 0);
        if (!flags[1] && gameState != 5 && gameState != 7) {
            // animated indicator, advancing every second frame
            menuSprite.setFrame(3, menuAnimTick++ >> 1);
            // menuAnimTick is post-incremented and halved, so each frame is shown twice. With a
            // 4-frame animation, the tick runs from 0 to 7, showing frames 0 to 3, and resets on
            // reaching 8.
            if (menuAnimTick == AnimatedSprite.animations[27][3].length << 1) {
                menuAnimTick = 0;
            }
        } else {
            if (gameState != 3 || menuId != 24) {
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0);
                // Black bars 31 pixels high at the top and bottom leave a band from y 31 to y 145.
                graphics.fillRect(0, 0, 132, 31);
                graphics.fillRect(0, 145, 132, 31);
            }
            menuSprite.setFrame(0, 2);
        }
        // Moves the sprite back to the top row, so the frame chosen above is drawn over frame 0's
        // position.
        menuSprite.x = cameraX2 + 132 - AnimatedSprite.frameWidths[27][0];
        menuSprite.y = cameraY2;
        if (gameState != 3 || menuId != 24) {
            menuSprite.paint(graphics, 0);
        }
    }

    /**
     * Runs the one step chosen by loadStep. Steps 0 and 1 release old data and load basics, 2 to 8
     * load image sets, 9 to 12 build the world, entities and items, 13 to 21 load sections, and 23
     * finishes. Step 22 and any unlisted value only draw the loading bar.
     */
    private static void updateLoading(Graphics graphics) {
        switch (loadStep) {
            case 0:
                GameWorld.releaseData();
                releaseMenu();
                gameMode = settings[8];
                // Game modes 0, 3 and 4 need the menu images loaded again after releaseMenu.
                if (gameMode == 3 || gameMode == 0 || gameMode == 4) {
                    loadMenuImages();
                }
                if (flags[4] || gameState == 7) {
                    reloadSprites(true);
                    flags[4] = false;
                }
                resetFrameTimer();
                delay(300);
                loadTarget = 23;
                drawLoadingScreen(graphics);
                break;
            case 1:
                if (!flags[6]) {
                    loadSounds();
                }
                if (!flags[7] || gameState == 7) {
                    // When a new stage is entered in state 5, one of two character images is
                    // dropped, chosen by the selected character's flag.
                    if (!flags[7] && gameState == 5) {
                        if (GameWorld.characterFlags[selectedCharacter]) {
                            images[3] = null;
                        } else {
                            images[29] = null;
                        }
                    }
                    // Level data and the bonus entity are created only once and kept across later
                    // loads.
                    if (levelData == null) {
                        loadLevelData();
                    }
                    if (bonusEntity == null) {
                        bonusEntity = new Entity(11, 0, 14, 0, (byte) 40, 0, 0);
                    }
                }
                delay(300);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Steps 2 to 8 map to image sets 0 to 6.
                loadImageSet(loadStep - 2);
                break;
            case 9:
                if (!flags[7]) {
                    level = null;
                    level = new GameWorld();
                    level.init();
                }
                GameWorld.loading = false;
                break;
            case 10:
                if (gameState == 7) {
                    // State 7 loads the level and builds a special stage instead of the normal
                    // layout.
                    level.load();
                    setupSpecialStage();
                    break;
                }
                GameWorld.buildLayout();
                break;
            case 11:
                if (gameState == 5) {
                    level.load();
                }
                if (!flags[7]) {
                    sortableCount = 0;
                    sortedCount = 0;
                    depthKeys = null;
                    depthIndices = null;
                    // Counts the entities whose sprite type is 1 so the depth arrays fit exactly.
                    // For example, 5 such entities among entityLimit slots give arrays of length
                    // 5.
                    for (int index = 0; index < entityLimit; index++) {
                        if (GameWorld.entities[index] != null && GameWorld.entities[index].sprite.type == 1) {
                            sortableCount++;
                        }
                    }
                    depthKeys = new int[sortableCount];
                    depthIndices = new short[sortableCount];
                    fillDepthArrays();
                }
                if (gameState == 5) {
                    placePlayer();
                    // A player whose state is not 0 keeps the camera placePlayer left, unless the
                    // mode is 4; otherwise the saved camera position is put back.
                    if (GameWorld.entities[playerIndex].state != 0 && gameMode != 4) {
                        break;
                    }
                    cameraX2 = savedCameraX;
                    cameraY2 = savedCameraY;
                }
                break;
            case 12:
                if (!flags[7] && gameState == 5) {
                    GameWorld.placeItems();
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                if (!flags[7]) {
                    // Steps 13 to 21 load parts 0 to 8 of the current section.
                    level.loadSection(level.currentSection, loadStep - 13);
                }
                break;
            case 23:
                drawLoadingBar(graphics);
                boolean reusedWorld = flags[7];
                // Reusing the world brings back the stats saved on the last full load. A full load
                // instead takes a new snapshot for later reloads.
                if (flags[7]) {
                    statValue = savedStatValue;
                    for (int index = 0; index < stats.length; index++) {
                        stats[index] = savedStats[index];
                    }
                } else {
                    savedStatValue = statValue;
                    for (int index = 0; index < stats.length; index++) {
                        savedStats[index] = stats[index];
                    }
                }
                flags[7] = false;
                loadStep = 0;
                fadeMode = 0;
                fadeTimer = 0;
                fadeStep = 0;
                for (int index = 0; index < GameWorld.entities.length; index++) {
                    resetEntity(GameWorld.entities[index]);
                }
                resetKeys();
                if (gameState == 5) {
                    if (!reusedWorld) {
                        initStage();
                    }
                    prepareStage();
                    // flags[5] asks for one snap of the camera, and the result becomes the saved
                    // position that step 11 restores on later loads.
                    if (flags[5]) {
                        updateCamera(false, true);
                        flags[5] = false;
                        savedCameraX = cameraX2;
                        savedCameraY = cameraY2;
                    }
                }
                flags[24] = false;
                // Switches to gameplay and restarts all timers. The return skips the loading bar
                // drawn by the other steps.
                gameState = 2;
                playTicks = 0L;
                elapsedTicks = 0L;
                idleTimer = 0;
                resetFrameTimer();
                levelStartTime = System.currentTimeMillis();
                return;
            default:
                break;
        }
        drawLoadingBar(graphics);
    }

    private static void updateFrame(Graphics graphics) {
        // Outside gameplay, menus and state 4, the keys are cleared every frame, so presses made
        // during splash or loading screens are not carried over.
        if (gameState != 3 && gameState != 2 && gameState != 4) {
            resetKeys();
        }
        frameCounter[0]++;
        tickCounter[0]++;
        switch (gameState) {
            case 0:
            case 1:
                {
                    int splashImage;
                    // splashImage equals the state (0 or 1) and is used as the image index. The
                    // first frame of state 0 loads the image and starts the timer.
                    if ((splashImage = gameState) == 0 && images[0] == null) {
                        stateStartTime = System.currentTimeMillis();
                        loadImage(splashImage);
                        pausedDuration = 0L;
                    }
                    fillScreen(graphics, 16777215);
                    // Centres the image. For example, a 100-pixel-wide image gets x (132 - 100) >>
                    // 1 = 16.
                    drawImageRegion(graphics, (byte) splashImage, 0, 0, images[splashImage].getWidth(), images[splashImage].getHeight(),
                            132 - images[splashImage].getWidth() >> 1, 176 - images[splashImage].getHeight() >> 1, 0, false);
                    // Keeps preloading while loadStep is at most 31; splash 1 does not end until
                    // loadStep passes 31.
                    if (loadStep - 17 <= 14) {
                        preloadStep();
                    }
                    // each splash screen stays at least two seconds, not counting time spent hidden
                    if (System.currentTimeMillis() - stateStartTime - pausedDuration >= 2000L) {
                        if (gameState == 0) {
                            try {
                                // A failed load is ignored, leaving images[1] as it was.
                                images[1] = Image.createImage("/d.png");
                            } catch (Exception ignored) {}
                            gameState++;
                        } else if (gameState == 1 && loadStep > 31) {
                            loadImage(splashImage + 1);
                            if (splashImage + 1 == 2) {
                                loadMenuImages();
                            }
                            gameState++;
                            sinTable = readResource("/sin");
                            // Both splash images are released once the menu state is entered.
                            images[0] = null;
                            images[1] = null;
                            gameState = 3;
                            if (flags[0]) {
                                setMenu(0, 0);
                            } else {
                                setMenu(1, 1);
                                // Items 1 and 2 of menu 1 show text 10 or 11 and 13 or 14, chosen
                                // by settings[0] and settings[1].
                                menuItems[1][1] = settings[0] == 0 ? 10 : 11;
                                menuItems[1][2] = settings[1] == 0 ? 13 : 14;
                            }
                        }
                        // The timer also restarts when splash 1 is still waiting for loadStep, so
                        // the check repeats two seconds later.
                        stateStartTime = System.currentTimeMillis();
                        pausedDuration = 0L;
                        return;
                    }
                    break;
                }
            case 2:
                switch (gameMode) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        runGameplay(graphics);
                        break;
                    case 2:
                        runSlotGame(graphics);
                        break;
                    case 5:
                        drawScene(graphics);
                        drawSparkle(graphics, sparkleAX, sparkleAY, 0);
                        drawSparkle(graphics, sparkleBX, sparkleBY, 1);
                        graphics.setClip(0, 0, 132, 176);
                        drawSceneHud(graphics);
                        if (System.currentTimeMillis() - sparkleMovedAt > 20000L) {
                            sparkleMovedAt = System.currentTimeMillis();
                            // Every 20 seconds, sparkle B moves to a random spot with x from 18 to
                            // 30 and y from 14 to 21.
                            sparkleBX = Math.abs(effectRandom.nextInt()) % 13 + 18;
                            sparkleBY = Math.abs(effectRandom.nextInt()) % 8 + 14;
                        }
                        // Mask 0x100 comes from key code 49; it opens menu 10 and dialog 3.
                        if ((newKeys & 0x100) != 0) {
                            setMenu(10, 0);
                            flags[1] = true;
                            flags[11] = true;
                            nextMenuId = 25;
                            openDialog(3, true);
                        }
                        break;
                    case 6:
                        runBonusGame(graphics);
                        break;
                    default:
                        break;
                }
                if (gameState == 2) {
                    playTicks += 1L;
                    return;
                }
                break;
            case 3:
                drawMenu(graphics, 45);
                if (menuId == 4) {
                    drawHelp(graphics);
                    return;
                }
                // drawMenu can change gameState, so the scores overlay is drawn only if the state
                // has not become 6.
                if (gameState != 6 && (menuId == 20 || menuId == 18)) {
                    drawScores(graphics);
                    return;
                }
                break;
            case 4:
                drawLoadingImages(graphics);
                break;
            case 5:
            case 7:
                updateLoading(graphics);
                return;
            case 6:
                loadMenuStep(loadStep);
                drawLoadingBar(graphics);
                // After menu loading passes step 14, the game returns to the menu state. Menu id 2
                // reopens menu 0, and menu id 18 reopens menu 2.
                if (loadStep > 14) {
                    gameState = 3;
                    if (menuId == 2) {
                        openMenu(0, true);
                        return;
                    }
                    if (menuId == 18) {
                        openMenu(2, true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one character by positioning a whole font strip image so that only the glyph falls
     * inside a clip. With draw false, it only returns the advance width, which is how wrapText
     * measures text. Uppercase is folded to lowercase before the glyphIndex lookup. Anchor 20 is
     * Graphics.TOP | LEFT.
     */
    private static int drawGlyph(Graphics graphics, int ch, int x, int y, byte font, boolean draw) {
        if (ch >= 65 && ch <= 90) {
            ch += 32;
        }
        byte glyph = glyphIndex[ch];
        int width;
        if (font == 4) {
            // Font 4 glyphs are 7 pixels high. The clip uses the full stored width, but the
            // advance is one pixel less, so neighbouring glyphs overlap by one column.
            width = smallGlyphWidths[glyph] - 1;
            if (!draw) {
                return width;
            }
            graphics.setClip(x, y, width + 1, 7);
            graphics.drawImage(images[4], x - smallGlyphX[glyph], y, 20);
        } else if (font == 25) {
            // Font 25 has glyphs only for entries 0 to 9; every other entry is drawn as entry 10.
            if (glyph > 9) {
                glyph = 10;
            }
            width = threePartGlyphWidths[glyph];
            if (!draw) {
                return width;
            }
            graphics.setClip(x, y, width, 6);
            graphics.drawImage(images[25], x - threePartGlyphX[glyph], y, 20);
        } else {
            width = gameGlyphWidths[glyph];
            if (!draw) {
                return width;
            }
            graphics.setClip(x, y, width, 8);
            graphics.drawImage(images[5], x - gameGlyphX[glyph], y, 20);
        }
        // Restores the full 132x176 clip for whatever is drawn next.
        graphics.setClip(0, 0, 132, 176);
        return width;
    }

    /**
     * Adds up advance widths with the same tables drawGlyph uses. Spaces count 2 pixels, and
     * control characters count nothing.
     */
    private static int textWidth(String text, byte font) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            int ch;
            // The two case steps together turn every letter into lowercase, the form glyphIndex is
            // looked up with.
            if ((ch = text.charAt(index)) >= 97 && ch <= 122) {
                ch -= 32;
            }
            if (ch >= 65 && ch <= 90) {
                ch += 32;
            }
            if (ch >= 32) {
                if (ch == 32) {
                    width += 2;
                } else if (font == 4) {
                    width += smallGlyphWidths[glyphIndex[ch]] - 1;
                } else if (font == 25) {
                    // In font 25, glyph 36 is measured as entry 10.
                    if (glyphIndex[ch] != 36) {
                        width += threePartGlyphWidths[glyphIndex[ch]];
                    } else {
                        width += threePartGlyphWidths[10];
                    }
                } else {
                    width += gameGlyphWidths[glyphIndex[ch]];
                }
            }
        }
        return width;
    }

    // Breaks text into lines of at most maxWidth pixels; "\n\r" marks the end of a page.
    private static String wrapText(Graphics graphics, String text, int height, byte font, int maxWidth) {
        String result = "";
        int lineCount = 0;
        int lineWidth = 0;
        // Lines fit height / 7 for 7-pixel fonts and height / 8 for font 5. For example, height 56
        // with font 4 allows 8 lines per page.
        int maxLines = height / 7;
        if (font == 5) {
            maxLines = height / 8;
        }
        int end;
        // Each pass measures one word together with the space that ends it, leaving end just past
        // that space. The next word then starts at end.
        for (int start = 0; start < text.length(); start = end - 1, start++) {
            end = start;
            char ch = 0;
            int wordWidth = 0;
            int wordStart = end;
            for (; ch != ' ' && end < text.length(); end++) {
                if ((ch = text.charAt(end)) == ' ') {
                    wordWidth += 2;
                } else {
                    wordWidth += drawGlyph(graphics, ch, 0, 0, font, false);
                }
            }
            // When a word would reach maxWidth on a line that already holds text, a line break is
            // added and end goes back to wordStart, so the same word is measured again on the
            // fresh line. Filling maxLines lines adds a "\n\r" page break and increments
            // pageCount.
            if ((lineWidth += wordWidth) >= maxWidth && lineWidth > wordWidth) {
                if (++lineCount >= maxLines) {
                    result = result + "\n\r";
                    lineCount = 0;
                    pageCount++;
                } else {
                    result = result + "\n";
                }
                lineWidth = 0;
                end = wordStart;
            } else {
                result = result + text.substring(start, end);
            }
        }
        return result + "\n\r";
    }

    /**
     * Draws text glyph by glyph, and does nothing if the font image is not loaded.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, byte font, int anchor, int areaWidth) {
        int offsetX = 0;
        if (images[font] == null) {
            return;
        }
        if ((anchor & 1) != 0) {
            // Anchor bit 1 centres the text and bit 8 right-aligns it within areaWidth. For
            // example, 40-pixel text in a 100-pixel area gets offset 30 with bit 1. The width is
            // that of the whole string, and lines after a '\n' start at offset 0.
            offsetX = areaWidth - textWidth(text, font) >> 1;
        } else if ((anchor & 8) != 0) {
            offsetX = areaWidth - textWidth(text, font);
        }
        // With bit 0x20 and font 25, y names the bottom of the 6-pixel glyphs.
        if ((anchor & 0x20) != 0 && font == 25) {
            y -= 6;
        }
        int lineHeight = 7;
        if (font == 5) {
            lineHeight = 8;
        }
        for (int index = 0; index < text.length(); index++) {
            char ch;
            // Only '\n' acts among control characters; '\r' and the others are skipped, so a
            // "\n\r" page mark draws as one line break.
            if ((ch = text.charAt(index)) < ' ') {
                if (ch == '\n') {
                    y += lineHeight;
                    offsetX = 0;
                }
            } else if (ch == ' ') {
                offsetX += 2;
            } else {
                offsetX += drawGlyph(graphics, ch, x + offsetX, y, font, true);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        // The previous key is released first, which also sets inputEvent, so only the newest key
        // is ever held.
        if (lastKeyCode != -999) {
            keyReleased(lastKeyCode);
        }
        keysHeld = getKeyMask(keyCode);
        lastKeyCode = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // A release of a key that is not in keysHeld, such as one dropped by a later press, is
        // recorded in keysReleased instead.
        if ((keysHeld & getKeyMask(keyCode)) != 0) {
            keysHeld &= ~getKeyMask(keyCode);
        } else {
            keysReleased |= getKeyMask(keyCode);
        }
        lastKeyCode = -999;
        inputEvent = 1;
    }

    // Maps device key codes to the game's key bit masks.
    private static int getKeyMask(int keyCode) {
        // Digit keys '0' to '9' (codes 48 to 57) map to bits 128 to 65536, '*' to 131072 and '#'
        // to 262144. Other listed codes share the low bits 1 to 64, and unknown codes give 0,
        // which leaves every mask unchanged.
        switch (keyCode) {
            case -62:
                return 16;
            case -61:
                return 8;
            case -60:
                return 4;
            case -59:
                return 2;
            case -26:
                return 1;
            case -4:
                return 64;
            case -1:
                return 32;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            case 4:
                return 16;
            case 5:
                return 1;
            case 6:
                return 32;
            case 7:
                return 64;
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
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    public final void paint(Graphics g) {
        if (!canPaint) {
            return;
        }
        // The check and set happen under one lock, so only one paint at a time runs the update.
        synchronized (this) {
            if (painting) {
                return;
            }
            painting = true;
        }
        // Key edges are computed once per paint, so newKeys holds only the presses made since the
        // last frame.
        newKeys = ~previousKeys & keysHeld;
        previousKeys = keysHeld;
        currentGraphics = g;
        updateFrame(g);
        painting = false;
    }

    public final void show() {
        // Does nothing while paused. Otherwise it makes this canvas current, full screen, and
        // starts a thread running this object.
        if (!paused) {
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
            setFullScreenMode(true);
            new Thread(this).start();
        }
    }

    public static void pause() {
        paused = true;
    }

    public final void showNotify() {
        resumeSound();
        resetKeys();
        // Records how long the canvas was hidden so the splash timer can leave that time out.
        if (hiddenAt != 0L) {
            pausedDuration = System.currentTimeMillis() - hiddenAt;
            hiddenAt = 0L;
        }
        // Coming back during gameplay pauses the game and opens menu 14. In menus, resumeMenu is
        // reopened under the listed conditions, unless menu 14 is already showing or coming next.
        if (gameState == 2) {
            pauseGame();
            setMenu(14, 0);
            flags[2] = true;
        } else if (menuId != 14 && nextMenuId != 14 && !flags[1] && (resumeMenu == 0 && gameState == 3 && menuId == 2 || resumeMenu == 1 && gameState == 3)) {
            openMenu(resumeMenu, true);
        }
        paused = false;
    }

    public final void hideNotify() {
        paused = true;
        hiddenAt = System.currentTimeMillis();
    }

    private static void clearEntityCaches() {
        Entity.imageCache = null;
        Entity.frameCache = null;
        Entity.dataCache = null;
    }

    private static void releaseProps() {
        if (secondPropEntity != null) {
            // destroy(true) is called before each reference is cleared, second prop first.
            secondPropEntity.destroy(true);
            secondPropEntity = null;
        }
        if (firstPropEntity != null) {
            firstPropEntity.destroy(true);
            firstPropEntity = null;
        }
    }

    /**
     * Game mode 1 adds 30 enemies beyond the current entityLimit around a centred boss. Mode 2
     * rebuilds the entity array as a 3x3 grid of 40 randomly placed targets. Both then clear the
     * combo and set common flags.
     */
    private static void setupSpecialStage() {
        if (gameMode == 1) {
            flags[21] = false;
            overlayEntity = new Entity(10, 200, 18, 0, (byte) 46, 0, 0);
            firstPropEntity = new Entity(10, 201, 15, 0, (byte) 42, 0, 0);
            secondPropEntity = new Entity(10, 202, 16, 0, (byte) 43, 0, 0);
            flags[23] = true;
            // Centres the boss across the scroll range. For example, scrollWidth 200 gives x (200
            // + 132) >> 1 = 166.
            bossEntity.setPosition(GameWorld.scrollWidth + 132 >> 1, 76);
            bossEntity.sprite.setFrame(11, 0);
            short firstSpawned = (short) entityLimit;
            entityLimit += 30;
            waveIndex = 0;
            waveSize = 30;
            GameWorld.entities[0] = new Entity(0, 0, 0, 0, (byte) 6, 0, 152);
            entityCount = firstSpawned;
            int[] rowY = {46, 72, 94};
            for (int index = firstSpawned; index < entityLimit; index++) {
                // even entities enter from the left edge, odd ones from the right
                GameWorld.entities[index] = new Entity(2, 0, 3, 0, (byte) 7, (index & 1) == 0 ? -15 : GameWorld.scrollWidth + 132 + 15, rowY[index % 3]);
                GameWorld.entities[index].timer = 0;
                entityCount++;
            }
        }
        if (gameMode == 2) {
            slotX = new short[3];
            slotX[0] = 24;
            slotX[1] = 56;
            slotX[2] = 88;
            slotRowY = new short[3];
            slotRowY[0] = 31;
            slotRowY[1] = 71;
            slotRowY[2] = 111;
            overlayEntity = new Entity(10, 200, 18, 0, (byte) 46, 0, 0);
            bossEntity.setPosition(66, 76);
            bossEntity.sprite.setFrame(11, 0);
            GameWorld.entities = null;
            GameWorld.entities = new Entity[41];
            entityLimit = 41;
            waveIndex = 0;
            GameWorld.entities[0] = new Entity(0, 0, 0, 0, (byte) 6, 0, 152);
            GameWorld.entities[0].active = false;
            GameWorld.entities[0].setPosition(cameraX2 + 66, GameWorld.entities[0].sprite.y);
            entityCount = 1;
            int normalCount = 0;
            int specialCount = 0;
            int unused = 0;
            // The rolls always yield exactly 30 normal and 10 special entities. A roll of 0 to 30
            // makes a normal one, and a higher roll a special one. After 30 normal ones the roll
            // is forced to 31, and after 10 special ones it is forced to 30.
            for (int index = 1; index < entityLimit; index++) {
                int roll;
                if (specialCount != 10) {
                    if (normalCount != 30) {
                        roll = Math.abs(random.nextInt()) % entityLimit;
                    } else {
                        roll = 31;
                    }
                } else {
                    roll = 30;
                }
                // The cell is 0 to 8, with column slot % 3 and row slot / 3. For example, slot 7
                // gives column 1 (x 56) and row 2.
                int slot = Math.abs(random.nextInt()) % 9;
                if (roll <= 30) {
                    GameWorld.entities[index] = new Entity(2, 0, 3, 0, (byte) 7, slotX[slot % 3], getSlotY((short) (slot % 3), (short) (slot / 3)) + 5);
                    GameWorld.entities[index].timer = 0;
                    normalCount++;
                } else {
                    GameWorld.entities[index] = new Entity(5, 3, 10, 0, (byte) 11, slotX[slot % 3], getSlotY((short) (slot % 3), (short) (slot / 3)) + 5);
                    GameWorld.entities[index].sprite.locked = true;
                    specialCount++;
                }
                GameWorld.entities[index].slot = (short) slot;
                GameWorld.entities[index].active = false;
                GameWorld.entities[index].layer = 4;
                GameWorld.entities[index].setState((byte) 0);
                entityCount++;
                bossEntity.id = 0;
                savedCameraY = 0;
                savedCameraX = 0;
            }
            // The grid scene does not scroll, so the scroll and camera are pinned at the origin
            // and every cell is marked free.
            GameWorld.scrollX = 0;
            GameWorld.scrollY = 0;
            cameraY2 = 0;
            cameraX2 = 0;
            waveIndex = 0;
            stats[4] = 0;
            slotFree = new boolean[9];
            for (int index = 0; index < 9; index++) {
                slotFree[index] = true;
            }
        }
        comboCount = 0;
        comboTimer = 0;
        hudFlags[0] = true;
        flags[10] = true;
        flags[20] = false;
        flags[19] = false;
        flags[13] = false;
    }

    private static void clearEntityMarks() {
        // Only the first activeEntityCount slots are cleared; null slots are skipped.
        for (int index = 0; index < activeEntityCount; index++) {
            if (GameWorld.entities[index] != null) {
                GameWorld.entities[index].marked = false;
            }
        }
    }

    /**
     * Returns the index of the first entity with the given id within activeEntityCount slots, or
     * -1 if none has it.
     */
    private static int findEntityById(int id) {
        for (int index = 0; index < activeEntityCount; index++) {
            if (GameWorld.entities[index] != null && GameWorld.entities[index].id == id) {
                return index;
            }
        }
        return -1;
    }
}
