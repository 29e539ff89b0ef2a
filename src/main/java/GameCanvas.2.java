/*
 * Runs the game screen: loading, level flow, per-frame updates and drawing, all through static
 * state shared by every method. Loading happens one step per call: loadNextResource performs the
 * step chosen by the counter coins and then increments it, hands steps from 17 on to loadStage,
 * and drawProgressBar advances and reads the same counter. In play, updateAndDrawGame runs the
 * input handlers, activates, updates and releases GameWorld entities, and draws each one clipped
 * to its grid cell before the HUD. awardBonus then counts down actionTimer, scores the finished
 * level and moves on. Order matters: several steps read tables that earlier steps filled.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas principal del juego.
 * Contiene inicializacion, carga de recursos, renderizado y logica de juego.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // === Constantes de pantalla ===
    private static final int SCREEN_WIDTH = 132;
    private static final int SCREEN_HEIGHT = 176;
    /**
     * Rows from this height down hold the HUD; updateAndDrawGame clears the 16 px strip just above
     * it and clips sprites to the rows above it.
     */
    private static final int GAME_AREA_HEIGHT = 152; // Area de juego antes del HUD

    // === Colores ===
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_RED = 0xFF0000;

    public static GameWorld level = null;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;

    /**
     * Shared switches addressed by index. For example, index 7 makes releaseLevel keep the level,
     * index 23 records whether an edge marker was drawn, and index 24 makes paintGame show only
     * GameWorld.screenImage.
     */
    public static boolean[] flags = new boolean[28];
    public static int speed = 1;

    public static ByteArrayInputStream[] soundStreams = null;
    private static int[] scratchA;
    public static final short[] glyphAdvance;
    /**
     * paintGame indexes this table by character: 0 draws no overlay, 1 draws rain, and any other
     * value draws particles.
     */
    public static final byte[] cellTypes;
    public static int frameCount2;
    public static int cols;

    public static int keyState;
    public static int keysHeld;
    public static short cursorIndex;
    public static Sprite actionSprite;
    public static Sprite buttonSprite;
    public static boolean[] enabledActions;
    public static short[] columnX;
    public static short[] columnY;
    /**
     * Row of the entity being drawn, found by repeated subtraction in updateAndDrawGame and read
     * by clearSpriteArea.
     */
    private static byte cellRow;
    /**
     * Column (0 to 2) of the entity being drawn, paired with cellRow.
     */
    private static byte cellColumn;
    public static byte enemyCount2;

    public static byte mode2;
    public static byte lastMode;
    /**
     * Byte settings addressed by index. Load step 0 sets indices 3, 7, 9 and 12, handleMenuAction
     * writes index 8, index 5 decides whether awardBonus goes through startLevel, and index 11
     * decides whether load step 14 runs.
     */
    public static final byte[] saveRecord;
    /**
     * Upper bound for the Actor.unload loop in releaseLevel.
     */
    public static int binCount;

    public static int[] activeFlags;

    public static int exitCode;
    public static byte mode3;
    public static long startTime;
    /**
     * Step counter for both loadNextResource and drawProgressBar; handleMenuAction resets it to 0
     * so the next loading sequence starts at step 0.
     */
    public static short coins;
    /**
     * Total number of steps the progress bar divides by.
     */
    public static byte dirY;
    public static int errorAccum;
    public static int coins2;
    public static int bonusTimer;
    public static int animTimer2;
    public static int cameraStartX;
    public static int cameraStartY;
    public static int camY;
    public static short currentStage;
    public static boolean[] slotDirty;
    public static final short[] dirDx;
    public static final short[] dirDy;

    public static int frameIndex;
    public static int logoWidth;
    public static int logoHeight;
    public static boolean[] achievements;
    public static Image[] images;
    public static byte[] frameLengths;
    public static byte[] bossData;
    public static byte[] charMap;
    public static byte[] charIndex;
    public static short[] frameStartOffsets;
    public static short[] bossOffsets;
    public static short[] glyphOffsetBig;
    public static int barSize;
    public static int entityLimit;
    /**
     * Number of leading entity slots that awardBonus scores.
     */
    public static int activeEnemies;
    public static int[] sortKeys;
    public static short[] drawOrder;
    public static Actor cursorSprite;
    public static Sprite[] effects;
    public static Sprite[] bosses;
    public static int[] bossOffsetX;
    public static int[] bossOffsetY;
    public static byte commandCount;
    public static Sprite player;
    public static Sprite auxSprite;
    public static int animFrame;
    public static byte currentCharacter;
    public static Sprite exitSprite;
    public static Sprite characterSprite;
    public static int heroFrame;
    public static int frameCount;
    public static int frameTicks;
    public static int messageX;
    public static int messageY;
    public static int messageCount;
    public static String currentText;
    public static String currentLine;
    public static int cursorX;
    public static int cursorY;
    public static int menuHeight;
    public static int bannerY;
    public static byte bannerState;
    /**
     * Frames left before the level-end outcome is applied; 0 means no countdown is running, which
     * lets updateAndDrawGame start a new one.
     */
    public static short actionTimer;
    public static long elapsedMillis;
    public static long lastFrameTime2;
    public static short totalScore;
    public static byte deathCount;
    public static byte buttonState;
    public static byte prevButtonState;
    /**
     * Camera patrol moves: the x step for patrol index i is at i and the y step at i + 4. Filled
     * in by load step 0 of loadStage.
     */
    public static byte[] patrolSteps;
    /**
     * Current patrol index (0 to 3) into patrolSteps for the paintGame camera patrol.
     */
    public static byte patrolIndex;
    public static int currentMenu;
    public static int currentState;
    private static String cacheKey;
    /**
     * Level outcome code; awardBonus acts only on 2, 4 or 8.
     */
    public static byte autoSave;
    /**
     * Stays null until initLines runs; paintGame checks it before drawing rain.
     */
    private static int[][] lineX;

    /**
     * Cuenta atras del final de nivel; al terminar suma la bonificacion y pasa a la siguiente fase.
     */
    private static void awardBonus(Graphics graphics) {
        // Every outcome code other than 2, 4 or 8 falls through without touching the timer.
        switch (autoSave) {
            case 2:
            case 4:
            case 8:
                actionTimer--;
                if (actionTimer == 0) {
                    if (autoSave != 4) {
                        // Adds the time since lastFrameTime2 so that elapsedMillis covers the
                        // whole level before the time bonus is computed.
                        elapsedMillis += System.currentTimeMillis() - lastFrameTime2;
                        // Time bonus is 600 minus whole seconds played. For example, 245000 ms
                        // gives 245 s and a bonus of 355; after 600 s no time bonus is added.
                        int remaining = 600 - (int) (elapsedMillis / 1000L);
                        if (remaining > 0) {
                            totalScore += remaining * 1;
                        }
                        // Each entity still present in the first activeEnemies slots adds its
                        // energy plus 100, so energy 20 is worth 120.
                        for (int index = 0; index < activeEnemies; index++) {
                            if (GameWorld.entities[index] != null) {
                                totalScore += GameWorld.entities[index].energy * 1 + 100;
                            }
                        }
                        // Outcome 2 earns a flat 500 more. Outcome 4 skips all of this scoring.
                        if (autoSave == 2) {
                            totalScore += 500;
                        }
                    }
                    // This path goes through startLevel, which shows a banner text and then itself
                    // calls advanceStage(true). Every other case advances straight away with
                    // false.
                    if (currentCharacter < 6 && saveRecord[5] == 1) {
                        startLevel(graphics, false);
                        return;
                    }
                    advanceStage(false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void startLevel(Graphics graphics, boolean flag) {
        if (!flag) {
            // Text id of the banner. For character 2, outcome 2 gives 181 + 4 + 0 - 1 = 184, and
            // outcome 4 gives 185. Character 0 gives 181 or 182.
            bannerY = 181 + 2 * currentCharacter + (autoSave != 4 ? 0 : 1) - (currentCharacter == 0 ? 0 : 1);
        }
        messageX = 0;
        messageY = 0;
        bannerState = 0;
        flags[18] = true;
        // Ids of 206 and above produce no text, so getText is never called for them.
        if (bannerY >= 206) {
            currentText = "";
        } else {
            currentText = wrapText(graphics, getText(bannerY), 30, (byte) 4, 128);
        }
        currentLine = "";
        cursorX = 2;
        cursorY = 119;
        menuHeight = cursorX;
        cameraY2 = 0;
        cameraX2 = 0;
        stopPlayer();
        // When called with true, only the text, cursor and camera are reset; the stage does not
        // advance and menu images are not loaded.
        if (!flag) {
            advanceStage(true);
            loadMenuImages();
        }
    }

    public static void handleMenuAction(int action) {
        // Also sets flags[11], for every action including 5 and unknown values.
        coins = 0;
        flags[11] = true;
        switch (action) {
            case 2:
                exitCode = 5;
                saveRecord[8] = 3;
                break;

            case 4:
                // Ignored while a level-end countdown is already running.
                if (actionTimer != 0) {
                    break;
                }
                if (currentCharacter == 0) {
                    // Character 0 starts the same 3-frame countdown with outcome 2 that
                    // updateAndDrawGame uses, so awardBonus later scores the level and adds the
                    // 500 bonus.
                    actionTimer = 3;
                    autoSave = 2;
                } else {
                    exitCode = 5;
                    saveRecord[8] = 0;
                }
                break;

            case 0:
                exitCode = 7;
                saveRecord[8] = 1;
                break;

            case 1:
                exitCode = 7;
                saveRecord[8] = 2;
                flags[4] = true;
                break;

            case 6:
                exitCode = 5;
                saveRecord[8] = 4;
                break;

            case 3:
                initGame();
                break;

            case 5:
            default:
                break;
        }
    }

    /**
     * Update the entire level
     */
    private static void updateAndDrawGame(Graphics graphics) {
        // If either button handler returns true, nothing else is updated or drawn in this frame.
        if (handleButtonA()) {
            return;
        }
        if (handleButtonB()) {
            return;
        }
        achievements[1] = false;
        updateGameState();
        // The level ends when lastMode (the count of removed kind 2 and kind 5 entities) reaches
        // entityLimit - 1, or when entity 0 is gone, but only if no countdown is running.
        // Surviving gives outcome 2; losing entity 0 gives outcome 4 and counts a death.
        if (GameWorld.entities != null && (lastMode == entityLimit - 1 || GameWorld.entities[0] == null) && actionTimer == 0) {
            autoSave = GameWorld.entities[0] != null ? (byte) 2 : 4;
            deathCount += GameWorld.entities[0] != null ? 0 : 1;
            actionTimer = 3;
        }
        awardBonus(graphics);
        // At most one entity is activated per frame, and only while fewer than 3 are active. The
        // first one whose slot is enabled gets its slot disabled, counter 80 and delay 12. Setting
        // i to entityLimit ends the loop.
        if (enemyCount2 < 3 && GameWorld.entities != null) {
            for (int i = 1; i < entityLimit; i++) {
                if (GameWorld.entities[i] == null || !enabledActions[GameWorld.entities[i].slot]) {
                    continue;
                }
                enabledActions[GameWorld.entities[i].slot] = false;
                GameWorld.entities[i].counter = 80;
                GameWorld.entities[i].delay = 12;
                GameWorld.entities[i].active = true;
                enemyCount2++;
                i = entityLimit;
            }
        }

        // Exit codes of 4 and above skip all drawing for the frame.
        if (exitCode >= 4) {
            return;
        }

        // With no entity list, only the map is refreshed and both layers drawn.
        if (GameWorld.entities == null) {
            GameWorld.updateView();
            GameWorld.drawLayer(graphics, true);
            GameWorld.drawLayer(graphics, false);
            return;
        }

        for (int index = 0; index < entityLimit; index++) {
            if (GameWorld.entities[index] == null) {
                continue;
            }

            // An entity with a pending delay counts it down and skips its update this frame;
            // entity 0 is the exception. Inactive entities other than entity 0 are never updated.
            boolean flag = true;
            if (GameWorld.entities[index].delay > 0) {
                GameWorld.entities[index].delay--;
                flag = index == 0;
            }

            if (!GameWorld.entities[index].active && index != 0) {
                flag = false;
            }
            if (!flag) {
                continue;
            }

            // A finished entity is removed only once its delay has run out. Kinds 2 and 5 also
            // lower the active count, raise lastMode and re-enable their slot for activation.
            if (GameWorld.entities[index].finished && GameWorld.entities[index].delay == 0) {
                if (GameWorld.entities[index].kind == 2 || GameWorld.entities[index].kind == 5) {
                    enemyCount2--;
                    lastMode++;
                    enabledActions[GameWorld.entities[index].slot] = true;
                }

                GameWorld.entities[index].release(false);
                GameWorld.entities[index] = null;
            } else {
                GameWorld.entities[index].update();
            }
        }

        GameWorld.updateView();
        GameWorld.drawLayer(graphics, true);

        // Starts at 1, so entity 0 is never drawn by this loop.
        for (int index = 1; index < entityLimit; index++) {
            if (GameWorld.entities[index] == null || !GameWorld.entities[index].active) {
                continue;
            }

            // Fila y columna a partir del indice de la entidad (3 por fila)
            cellRow = 0;
            cellColumn = (byte) GameWorld.entities[index].slot;
            // For example, slot 7 ends with cellColumn 1 and cellRow 2 after two subtractions.
            while (cellColumn >= 3) {
                cellColumn -= 3;
                cellRow++;
            }

            // Sequences of 83 and above, and kind 5 while delayed, get the narrow 8 px cell. They
            // are drawn even when finished, whereas other finished entities are skipped.
            if (GameWorld.entities[index].animation.sequence >= 83 || (GameWorld.entities[index].delay > 0 && GameWorld.entities[index].kind == 5)) {
                clearSpriteArea(graphics, true);
                GameWorld.entities[index].draw(graphics);
                continue;
            }

            if (GameWorld.entities[index].finished) {
                continue;
            }

            clearSpriteArea(graphics, false);
            GameWorld.entities[index].draw(graphics);
        }
        GameWorld.drawLayer(graphics, false);

        // Blacks out rows 136 to 151, then restores the game-area clip before the player and HUD
        // are drawn.
        graphics.setClip(0, GAME_AREA_HEIGHT - 16, SCREEN_WIDTH, 16);
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, GAME_AREA_HEIGHT - 16, SCREEN_WIDTH, 16);
        graphics.setClip(0, 0, SCREEN_WIDTH, GAME_AREA_HEIGHT);
        player.draw(graphics);
        drawHud(graphics);
    }

    /**
     * Paints the cell of column cellColumn in row cellRow black and leaves the clip on that
     * cell, so the draw that follows cannot spill out. The box starts 16 px above the sprite y and
     * is 16 px high, or 24 px for column 1 row 2. Width is 8 px when narrow, otherwise 16, centred
     * on columnX. Example: column 1 row 2 has y = columnY[2] + 12, so the box spans from
     * columnY[2] - 4 for 24 px.
     */
    private static void clearSpriteArea(Graphics graphics, boolean narrow) {
        graphics.setClip(0, 0, SCREEN_WIDTH, GAME_AREA_HEIGHT);
        graphics.setColor(COLOR_BLACK);
        int heightModifier = 16;
        if (cellColumn == 1 && cellRow == 2) {
            heightModifier += 8;
        }

        if (narrow) {
            graphics.fillRect(columnX[cellColumn] - 4, getSpriteY((short) cellColumn, (short) cellRow) - 16, 8, heightModifier);
            graphics.setClip(columnX[cellColumn] - 4, getSpriteY((short) cellColumn, (short) cellRow) - 16, 8, heightModifier);
        } else {
            graphics.fillRect(columnX[cellColumn] - 8, getSpriteY((short) cellColumn, (short) cellRow) - 16, 16, heightModifier);
            graphics.setClip(columnX[cellColumn] - 8, getSpriteY((short) cellColumn, (short) cellRow) - 16, 16, heightModifier);
        }
    }

    private static short getSpriteY(short kind, short index) {
        // Only column 1 of row 2 sits 12 px lower; every other cell uses the row's columnY.
        return kind == 1 && index == 2 ? (short) (columnY[index] + 8 + 4) : columnY[index];
    }

    private static void drawPlayerSprites(Graphics graphics) {
        // Both sprites are created on first use and reused on later calls.
        if (actionSprite == null) {
            actionSprite = new Sprite(10, 201, 15, 0, (byte) 42, 0, 0);
        }
        if (buttonSprite == null) {
            buttonSprite = new Sprite(10, 202, 16, 0, (byte) 43, 0, 0);
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Draws frames 0 to 3 of animation 0 at y 0 and y 99 at the camera x; the second pair is
        // drawn over the first at the same positions.
        actionSprite.setPosition(cameraX2, 0);
        actionSprite.animation.setFrame(0, 0);
        actionSprite.draw(graphics);
        actionSprite.setPosition(cameraX2, 99);
        actionSprite.animation.setFrame(0, 1);
        actionSprite.draw(graphics);

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        actionSprite.setPosition(cameraX2, 0);
        actionSprite.animation.setFrame(0, 2);
        actionSprite.draw(graphics);
        actionSprite.setPosition(cameraX2, 99);
        actionSprite.animation.setFrame(0, 3);
        actionSprite.draw(graphics);
        flags[23] = false;

        // Within 22 px of either scroll edge, an edge marker is drawn at that edge and flags[23]
        // is set. Otherwise the flag stays false.
        if (cameraX2 < 22) {
            actionSprite.setPosition(0, 0);
            actionSprite.animation.setFrame(1, 0);
            actionSprite.draw(graphics);
            flags[23] = true;
        } else if (cameraX2 > GameWorld.scrollLimitX - 22) {
            actionSprite.setPosition(GameWorld.scrollLimitX, 0);
            actionSprite.animation.setFrame(2, 0);
            actionSprite.draw(graphics);
            flags[23] = true;
        }

        // Drawn at cameraX2 + 99, and advanced one frame per call so it animates.
        buttonSprite.setPosition(cameraX2 + 33 + 66, 99);
        buttonSprite.draw(graphics);
        buttonSprite.animation.nextFrame();
    }

    /**
     * Rellena el fondo de dibujado.
     */
    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Leaves the colour black for whatever draws next.
        graphics.setColor(0, 0, 0);
    }

    /**
     * Carga el siguiente recurso de la fase de arranque y avanza el paso.
     */
    private static void loadNextResource() {
        // Steps from 17 on are passed to loadStage shifted down by 17, so coins 17 runs
        // loadStage(0).
        switch (coins) {
            default:
                loadStage(coins - 17);
                break;

            case 0:
                initDefaults();
                cacheKey = "AAAA";
                saveRecord[3] = -1;
                saveRecord[9] = 1;
                saveRecord[12] = 100;
                saveRecord[7] = 1;
                accessRecordStore(false, false);
                break;

            case 3:
                initMenus();
                cursorSprite = new Actor(0);
                cursorSprite.setSource(27);
                cursorSprite.mode = 2;
                cursorSprite.playing = true;
                break;

            case 2:
                loadImage(5);
                break;

            case 1:
                loadImage(4);
                break;

            case 4:
                characterSprite = new Sprite(17, 0, 31, 0, (byte) 45, 0, 0);
                unloadBinData();
                break;

            case 5:
                frameLengths = loadResource("/fs");
                charMap = loadResource("/fss");
                loadImage(25);
                break;

            case 6:
                bossData = loadResource("/fb");
                break;

            case 7:
                // Needs frameLengths and charMap from step 5. Each offset is the sum of all
                // earlier lengths: lengths {3,5,2} give offsets {0,3,8}.
                frameStartOffsets = new short[frameLengths.length];
                for (int index = 1; index < frameLengths.length; index++) {
                    frameStartOffsets[index] = (short) (frameStartOffsets[index - 1] + frameLengths[index - 1]);
                }
                glyphOffsetBig = new short[charMap.length];
                for (int index = 1; index < charMap.length; index++) {
                    glyphOffsetBig[index] = (short) (glyphOffsetBig[index - 1] + charMap[index - 1]);
                }

                break;

            case 11:
                // Needs bossData from step 6 and builds the same running sums for it.
                bossOffsets = new short[bossData.length];
                for (int index = 1; index < bossData.length; index++) {
                    bossOffsets[index] = (short) (bossOffsets[index - 1] + bossData[index - 1]);
                }
                break;

            case 12:
                // Tabla de caracteres a indice de glifo (-1 = sin glifo)
                charIndex = new byte[256];
                for (int index = 0; index < charIndex.length; index++) {
                    charIndex[index] = -1;
                }
                // Codes 48 to 57 map to glyphs 0 to 9, and codes 97 to 122 to glyphs 10 to 35. The
                // single assignments below give glyphs 36 to 73.
                for (int index = 48; index < 58; index++) {
                    charIndex[index] = (byte) (index - 48);
                }
                for (int index = 97; index <= 122; index++) {
                    charIndex[index] = (byte) (10 + (index - 97));
                }
                charIndex[47] = 36;
                charIndex[33] = 37;
                charIndex[58] = 38;
                charIndex[63] = 39;
                charIndex[46] = 40;
                charIndex[45] = 41;
                charIndex[39] = 42;
                charIndex[234] = 43;
                charIndex[233] = 44;
                charIndex[232] = 45;
                charIndex[231] = 46;
                charIndex[246] = 47;
                charIndex[34] = 48;
                charIndex[224] = 49;
                charIndex[44] = 50;
                charIndex[250] = 51;
                charIndex[241] = 52;
                charIndex[226] = 53;
                charIndex[243] = 54;
                charIndex[170] = 55;
                charIndex[161] = 56;
                charIndex[237] = 57;
                charIndex[242] = 58;
                charIndex[228] = 59;
                charIndex[252] = 60;
                charIndex[236] = 61;
                charIndex[249] = 62;
                charIndex[191] = 63;
                charIndex[244] = 64;
                charIndex[223] = 65;
                charIndex[156] = 66;
                charIndex[225] = 67;
                charIndex[35] = 68;
                charIndex[42] = 69;
                charIndex[43] = 70;
                charIndex[238] = 71;
                charIndex[169] = 72;
                charIndex[251] = 73;
                break;

            case 13:
                loadTexts(true);
                break;

            case 14:
                if (saveRecord[11] == 0) {
                    loadOptions();
                }
                break;

            case 8:
            case 9:
            case 10:
                // Steps 8, 9 and 10 prepare music 0, 1 and 2.
                prepareMusic(coins - 8);
                break;

            case 15:
                loadImage(37);
                break;

            case 16:
                break;
        }
        // Incremented after the step runs, so the next call performs the following step.
        coins++;
    }

    /**
     * Establece la mecanica del personaje seleccionado y prepara los recursos del juego.
     */
    private static void loadStage(int step) {
        switch (step) {
            default:
                // Steps from 6 on each load one level part; for example step 6 loads part 0 of
                // level.stageId.
                level.loadPart(level.stageId, step - 6);
                break;

            case 5:
                // Restores the values saved in step 2, recentres the camera and starts the patrol
                // at index 1.
                currentCharacter = buttonState;
                mode3 = prevButtonState;
                GameWorld.dirty = false;
                cameraY2 = 0;
                cameraX2 = 0;
                patrolIndex = 1;
                prevButtonState = 0;
                break;

            case 0:
                // Under paintGame's pairing of x at i and y at i + 4, the moves are (-3,-3),
                // (5,0), (-3,3) and (5,0).
                patrolSteps = new byte[8];
                patrolSteps[0] = -3;
                patrolSteps[1] = 5;
                patrolSteps[2] = -3;
                patrolSteps[3] = 5;
                patrolSteps[4] = -3;
                patrolSteps[5] = 0;
                patrolSteps[6] = 3;
                patrolSteps[7] = 0;
                break;

            case 1:
                // Releases the previous level in keep-progress mode before a new world is created.
                releaseLevel(true);
                level = new GameWorld();
                break;

            case 2:
                // Keeps the chosen character and mode in buttonState and prevButtonState; step 5
                // restores them. Until then, currentCharacter holds the index of the first set
                // stage flag.
                buttonState = currentCharacter;
                prevButtonState = mode3;
                currentCharacter = 0;
                mode3 = 0;
                for (int index = 0; !GameWorld.stageFlags[index]; index++) {
                    currentCharacter++;
                }
                break;

            case 3:
                // Requires the GameWorld created in step 1.
                level.prepare();
                break;

            case 4:
                break;
        }
    }

    /**
     * Libera memoria y duerme el hilo actual por un tiempo especifico.
     */
    private static void sleepMillis(int millis) {
        System.gc();
        // An interrupted sleep simply returns early.
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Put a progress bar to loading
     */
    private static void drawProgressBar(Graphics graphics) {
        // When flags[6] is set, the background is redrawn under the bar first.
        if (flags[6]) {
            drawBackground(graphics);
        }
        int barY = 156;
        int barX = 4;

        graphics.setColor(COLOR_BLACK);
        // Chooses which area to blank under the bar depending on the menu, state and mode. The
        // narrow variant moves the bar to y 129 and indents it by 12 px more.
        if (currentState == 5 && currentMenu != 17) {
            if (saveRecord[5] != 1 && (mode3 == 5 || prevButtonState == 5)) {
                graphics.fillRect(12, 117, 108, 32);
                barY = 129;
                barX += 12;
            } else {
                graphics.fillRect(0, 117, SCREEN_WIDTH, 59);
            }
        } else if (currentMenu == 18) {
            if (mode3 == 7 && currentState != 16) {
                graphics.fillRect(0, 117, SCREEN_WIDTH, 59);
            } else if (currentState == 16) {
                barY = 162;
                graphics.fillRect(0, 148, SCREEN_WIDTH, 28);
            } else {
                graphics.fillRect(0, GAME_AREA_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT - GAME_AREA_HEIGHT);
            }
        } else {
            graphics.fillRect(0, 145, SCREEN_WIDTH, 31);
        }
        // With barX 4 the bar is 124 px wide; with barX 16 it is 100 px.
        int barWidth = SCREEN_WIDTH - (barX << 1);
        graphics.setColor(COLOR_RED);
        graphics.setClip(barX, barY, barWidth + 1, 8);

        graphics.drawRect(barX, barY, barWidth, 7);

        // Progreso: coins pasos de dirY en total
        int fillWidth = (coins * barWidth) / dirY;
        graphics.fillRect(barX, barY, fillWidth, 7);

        // Advances the same coins counter that the loader steps through.
        coins++;
    }

    /**
     * Crea los sprites del jugador, los efectos y la salida segun el grupo indicado.
     */
    private static void spawnEntities(int group) {
        switch (group) {
            default:
                break;
            case 0:
                player = new Sprite(10, 127, 2, 3, (byte) 48, 100, 285);
                // Only modes 0, 3 and 4 create auxSprite; any other mode leaves it as it was.
                if (mode3 == 0 || mode3 == 4) {
                    auxSprite = new Sprite(10, 200, 12, 0, (byte) 24, 0, 0);
                } else if (mode3 == 3) {
                    auxSprite = new Sprite(10, 200, 24, 0, (byte) 9, 0, 0);
                    auxSprite.variant = GameWorld.stageFlags[currentCharacter] ? 2 : 0;
                }
                break;

            case 1:
                // Effects use slots 0-4, 5-8, 9-12, 13-20, 21 and 22, which matches the 23 slots
                // releaseEntities clears.
                for (int index = 13; index < 21; index++) {
                    effects[index] = new Sprite(6, 1, 7, 0, (byte) 23, 0, 0);
                }
                break;

            case 2:
                for (int index = 9; index < 13; index++) {
                    effects[index] = new Sprite(6, 3, 7, 3, (byte) 23, 0, 0);
                }
                break;

            case 3:
                for (int index = 5; index < 9; index++) {
                    effects[index] = new Sprite(6, 2, 7, 1, (byte) 23, 0, 0);
                }
                for (int index = 0; index < 5; index++) {
                    effects[index] = new Sprite(6, 0, 7, 4, (byte) 23, 0, 0);
                }
                for (int index = 22; index < 23; index++) {
                    effects[22] = new Sprite(6, 8, 7, 7, (byte) 23, 0, 0);
                }
                break;

            case 4:
                Actor.load(11);
                loadImage(36);
                break;

            case 5:
                break;

            case 6:
                effects[21] = new Sprite(6, 7, 8, 0, (byte) 26, 0, 0);
                exitSprite = new Sprite(11, 0, 13, 0, (byte) 39, 0, 0);
                break;
        }
    }

    private static void releaseEntities() {
        // Walks all 23 effect slots and skips empty ones.
        for (int index = 0; index < 23; index++) {
            if (effects[index] != null) {
                effects[index].release(true);
                effects[index] = null;
            }
        }

        if (bosses != null) {
            // Expects all 4 boss entries to be present whenever the bosses array exists.
            for (int index = 0; index < 4; index++) {
                bosses[index].release(true);
                bosses[index] = null;
            }
            bosses = null;
            bossOffsetX = null;
            bossOffsetY = null;
        }

        if (player != null) {
            player.release(true);
            player = null;
        }

        if (auxSprite != null) {
            auxSprite.release(true);
            auxSprite = null;
        }

        if (exitSprite != null) {
            exitSprite.release(true);
            exitSprite = null;
        }
    }

    /**
     * Carga las imagenes del nivel.
     */
    private static void loadImages() {
        // Mode 3 loads a different image set; freeImages must be called with the same mode3 value
        // to drop exactly these images.
        if (mode3 == 3) {
            loadImage(48);
            loadImage(8);
            loadImage(13);
            loadImage(32);
            loadImage(33);
        } else {
            loadImage(24);
            loadImage(31);
            // The logo size is read from image 31 right after it is loaded.
            logoWidth = images[31].getWidth();
            logoHeight = images[31].getHeight();
        }
    }

    /**
     * Libera las imagenes del nivel.
     */
    private static void freeImages() {
        if (mode3 == 3) {
            images[48] = null;
            images[8] = null;
            images[13] = null;
            images[32] = null;
            images[33] = null;
        } else {
            images[24] = null;
            images[31] = null;
        }
    }

    /**
     * Cleanup level
     */
    private static void releaseLevel(boolean mode) {
        // Only for a normal release (false) with a level and an animated player does it call
        // accessRecordStore with true first. loadStage passes true and skips this call.
        if (!mode && level != null && player != null && player.animation != null) {
            accessRecordStore(true, false);
        }
        clearSpriteRefs();

        // Actor data 4, 14, 15, 16, 27 and 31 stays loaded. 27 feeds the menu cursor, and
        // paintGame reads frameData[31].
        for (int index = 0; index < binCount; index++) {
            if (index != 27 && index != 4 && index != 14 && index != 31 && index != 16 && index != 15) {
                Actor.unload(index);
            }
        }

        if (level != null) {
            GameWorld.clearEntities();
            // flags[7] keeps the map, the level image, the entity sprites and the sort tables, but
            // the entity list is always cleared.
            if (!flags[7]) {
                GameWorld.releaseMap();
                images[level.imageIndex] = null;
                level = null;
            }
        }

        if (!flags[7]) {
            releaseEntities();
            unloadBinData();
            sortKeys = null;
            drawOrder = null;
        }
        releaseSprites();
        // Image 31 is dropped whatever flags[7] says.
        images[31] = null;
        releaseLines();

    }

    /**
     * Release title screen
     */
    private static void releaseTitleImage() {
        // Dropping the reference lets the image be reclaimed; loadMenuImages reloads it.
        images[2] = null;
    }

    /**
     * Carga las imagenes del menu.
     */
    private static void loadMenuImages() {
        loadImage(2);
        loadImage(22);
        loadImage(21);
    }

    /**
     * Dibujado principal del juego
     */
    private static void paintGame(Graphics graphics) {
        short type;
        // Anchor 20 is TOP | LEFT, so the prebuilt screen image is drawn from the top-left corner.
        if (flags[24]) {
            graphics.drawImage(GameWorld.screenImage, 0, 0, 20);
            if (mode3 == 1 && flags[7]) {
                drawPlayerSprites(graphics);
            }
            return;
        }

        if (exitCode == 3) {
            if (currentMenu == 5 || currentMenu == 6 || currentMenu == 18) {
                graphics.drawImage(images[37], 0, 0, 20);
                return;
            }
            if (currentMenu == 19) {
                graphics.drawImage(images[44], 0, 0, 20);
                return;
            }
            // Character screen: animations 1 and 2 keep their own frame counters in heroFrame and
            // frameCount. Both restart at frame 0 whenever frameTicks is 0.
            if (currentMenu == 17) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                characterSprite.setPosition(cameraX2, cameraY2);
                characterSprite.animation.setFrame(0, 0);
                characterSprite.draw(graphics);

                characterSprite.setPosition(cameraX2, cameraY2);
                if (frameTicks == 0) {
                    characterSprite.animation.setFrame(1, 0);
                    characterSprite.animation.playing = true;
                    heroFrame = 0;
                }
                characterSprite.animation.setFrame(1, heroFrame);
                characterSprite.draw(graphics);
                characterSprite.animation.nextFrame();
                heroFrame = characterSprite.animation.frame;

                characterSprite.setPosition(0, (int) Actor.frameData[31][2]);
                if (frameTicks == 0) {
                    characterSprite.animation.setFrame(2, 0);
                    characterSprite.animation.playing = true;
                    frameCount = 0;
                }
                characterSprite.animation.setFrame(2, frameCount);
                characterSprite.draw(graphics);
                characterSprite.animation.nextFrame();
                frameCount = characterSprite.animation.frame;

                // frameTicks goes back to 0 when animation 1 wraps to frame 0, which restarts
                // animation 2 in step with it.
                frameTicks++;
                if (heroFrame == 0) {
                    frameTicks = 0;
                }
                // Rain lines are created on first use here, while the main overlay path below
                // skips rain until they exist.
                if (lineX == null) {
                    initLines();
                }
                drawRain(graphics, true);
                return;
            }
        }

        // Camera patrol: the camera moves by the current step. If that leaves 0..scrollLimitX
        // horizontally or 0..mapHeight - 24 vertically, the move is undone and the next step is
        // used, wrapping after 4. For example, at index 1 the camera moves 5 px right until it
        // would pass scrollLimitX, then switches to index 2.
        if (!flags[1]) {
            cameraX2 += patrolSteps[patrolIndex];
            cameraY2 += patrolSteps[patrolIndex + 4];
            if (cameraX2 < 0 || cameraX2 > GameWorld.scrollLimitX || cameraY2 < 0 || cameraY2 > GameWorld.mapHeight - 24) {
                cameraX2 -= patrolSteps[patrolIndex];
                cameraY2 -= patrolSteps[patrolIndex + 4];
                patrolIndex++;
            }
            if (patrolIndex == 4) {
                patrolIndex = 0;
            }
            GameWorld.viewX = cameraX2;
            GameWorld.viewY = cameraY2;
        }

        GameWorld.updateView();
        GameWorld.drawLayer(graphics, true);
        GameWorld.drawLayer(graphics, false);

        if (!flags[1] && exitCode == 3) {
            drawParticles(graphics);
        }

        if (flags[1] && mode3 == 1) {
            drawPlayerSprites(graphics);
        }
        // Usually the character index, one lower on menu 16 in state 25. A value of -1 is drawn as
        // rain without reading cellTypes.
        type = (short) currentCharacter;
        if (currentMenu == 16 && currentState == 25) {
            type--;
        }
        if (flags[1] && (type == -1 || cellTypes[type] != 0)) {
            if (type == -1 || cellTypes[type] == 1) {
                if (lineX == null) {
                    return;
                }
                drawRain(graphics, false);
            } else {
                drawParticles(graphics);
            }
        }
    }

}
