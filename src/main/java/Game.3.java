/*
 * Runs the game canvas through shared static fields: a staged loader does one resource or setup
 * step per call, counted by idleCounter, and hands steps from 17 on to runStage, which builds the
 * TileMap scene. During play, updateGame reads input, advances and retires the slot-based objects
 * in TileMap.objects, reveals new ones, and draws the layers, highlights and player. When a level
 * ends, updateTimer counts down, adds bonuses to ammoCount, and then either opens a text page or
 * advances the level. drawFrame paints backdrops for non-play states, including a camera that
 * drifts around the map. Methods talk only through statics, so images[] entries and sprites must
 * be loaded before the drawing code reads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: shared static state, load steps, level timers and play field drawing.
public final class Game extends GameCanvas implements Runnable {
	/**
	 * Built by runStage step 1 and initialized in step 3; unloadLevel releases it and sets it to
	 * null unless flags[7] is set.
	 */
	public static TileMap mainScene = null;
	/**
	 * Scroll position; the drift in drawFrame keeps it within 0..TileMap.maxScrollX and copies it
	 * to TileMap.targetX.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static boolean paused = false;
	public static boolean soundEnabled = false;
	/**
	 * Indexed switches shared across methods: 17 is set while enterPage unloads so unloadLevel
	 * calls prepareUnload, 23 marks that drawDialog2 drew an edge arrow, 24 makes drawFrame show
	 * mapBuffer, and 7 keeps the scene, sprites and level data through unloadLevel.
	 */
	public static boolean flags[] = new boolean[28];
	public static final short X_OFFSET[] = {0, 0, 127, 0, 127, 0, 127};
	public static final short Y_OFFSET[];
	public static int gridX;
	public static short gridY;
	public static Actor buttonSprite;
	public static Actor cameraSprite;
	/**
	 * Indexed by object slot; true lets updateGame reveal an object in that slot, and it is set
	 * again when a type 2 or 5 object there finishes.
	 */
	public static boolean unlocked[];
	/**
	 * pageX holds one x per column and pageY one y per row; drawHighlight reads both through rowY.
	 */
	public static short pageX[];
	public static short pageY[];
	/**
	 * Scratch row and column of the slot being drawn; updateGame sets them just before
	 * drawHighlight reads them.
	 */
	private static byte phase;
	private static byte column;
	/**
	 * Count of revealed objects; updateGame reveals new ones only while it is below 3.
	 */
	public static byte shownCount;
	/**
	 * Raised once for each finished type 2 or 5 object; reaching actorCount - 1 ends the level
	 * with subState 2.
	 */
	public static byte difficulty;
	/**
	 * Entry 5 chooses a text page over a direct level advance, entry 8 records the menu choice
	 * from onMenuKey, and entry 11 being zero makes the loader build high scores.
	 */
	public static final byte[] saveData;
	public static int levelCount;
	public static int[] tileIndices;
	public static int phase2;
	public static byte gameMode;
	/**
	 * Step counter for both runLoadStep and drawProgressBar, each of which increments it once per
	 * call; onMenuKey resets it.
	 */
	public static short idleCounter;
	/**
	 * Denominator for the progress bar width, so it must be nonzero while drawProgressBar runs.
	 */
	public static byte delay;
	public static int cursorY;
	private static int dirX;
	public static int spotlightWidth;
	public static int spotlightHeight;
	public static boolean[] actionDone;
	public static Image images[];
	public static byte charWidths[];
	public static byte dataB[];
	public static byte dataC[];
	public static byte charCodeMap[];
	public static short enemyX[];
	public static short enemyY[];
	public static short fontOffsetsB[];
	public static int actorCount;
	public static int activeCount;
	public static int fieldA[];
	public static short activeIndices[];
	public static Sprite hud;
	public static Sprite cursor;
	public static Actor actors2[];
	public static Actor actors[];
	public static int actorIds[];
	public static int bulletIndices[];
	public static byte ammo2;
	public static Actor player;
	public static Actor buttonMiddle;
	public static byte levelIndex;
	public static Actor bonusActor;
	public static Actor balloonSprite;
	public static int balloonX;
	public static int balloonY;
	public static int balloonTimer;
	public static int textPos;
	public static int lastCommand;
	public static int blinkCount;
	public static String currentText;
	public static String currentWord;
	public static int textCursorX;
	public static int textCursorY;
	public static int textMarginX;
	public static int pageLine;
	public static byte lineCount;
	/**
	 * Level-end countdown: updateGame sets it to 2, updateTimer decrements it, and 0 means no
	 * countdown is pending.
	 */
	public static short lastInput;
	/**
	 * Play time in milliseconds, built from System.currentTimeMillis() minus playStartMillis.
	 */
	public static long elapsedMillis;
	public static long playStartMillis;
	/**
	 * Score total that updateTimer adds level-end bonuses to.
	 */
	public static short ammoCount;
	public static byte comboTimer;
	public static final short[] frameTable;
	public static byte bonusType;
	public static byte savedMode;
	public static byte[] moveTable;
	public static byte moveIndex;
	public static int accumulator;
	public static int delayTicks;
	private static String s2;
	/**
	 * Level-end state: 2 when enough objects are cleared, 4 when object 0 is gone; updateTimer
	 * counts down only for 2, 4 and 8.
	 */
	public static byte subState;
	private static int fieldWidth;
	private static int fieldHeight;
	private static int cursorCol;
	/**
	 * Because updateGame sets lastInput to 2 and then calls this in the same frame, the count
	 * reaches 1 there and the end step runs on the next frame.
	 */
	private static final void updateTimer(Graphics g) {
        switch (subState) {
            case 2:
            case 4:
            case 8:
                lastInput--;
                if (lastInput == 0) {
                    if (subState != 4) {
                        // Time bonus is 600 minus elapsed seconds; for example, 450 s elapsed
                        // gives 150 points, and 600 s or more gives none.
                        elapsedMillis += System.currentTimeMillis() - playStartMillis;
                        int time = 600 - (int) (elapsedMillis / 1000);
                        if (time > 0) {
                            ammoCount += time * 1;
                        }
                        if (gameMode != 5) {
                            // Outside mode 5, each object still in the map adds its points plus
                            // 100; two objects worth 50 each add 300.
                            for (int i = 0; i < activeCount; i++) {
                                if (TileMap.objects[i] != null) {
                                    ammoCount += TileMap.objects[i].points * 1 + 100;
                                }
                            }
                            // A clear by count (subState 2) earns 500 more; the object 0 loss
                            // (subState 4) skipped all of this scoring.
                            if (subState == 2) {
                                ammoCount += 500;
                            }
                        } else {
                            // Mode 5 gets no score here; it only drops image 20.
                            images[20] = null;
                        }
                    }
                    images[36] = null;
                    // Text pages appear only for levels 0 to 5 and only when saveData[5] is 1;
                    // otherwise the level advances at once.
                    if (levelIndex < 6 && saveData[5] == 1) {
                        enterPage(g, false);
                    } else {
                        advanceLevel(false);
                    }
                }
                break;
            default:
                return;
        }
    }
	/**
	 * When image 40 is absent, it first unloads the level with flags[17] raised so unloadLevel
	 * calls prepareUnload, frees level images, waits 500 ms and loads image 40. trophyOnly keeps
	 * the current pageLine and skips advancing the level.
	 */
	private static final void enterPage(Graphics g, boolean trophyOnly) {
        if (images[40] == null) {
            flags[17] = true;
            unloadLevel(true);
            clearImages();
            flags[17] = false;
            pause(500);
            loadImage(40);
        }
        if (!trophyOnly) {
            // Two pages per level, offset by one for subState 4; for example, level 3 with
            // subState 4 gives 179 + 6 + 1 - 1 = 185, and level 0 with subState 2 gives 179.
            pageLine = 179 + (2 * levelIndex) + (subState == 4 ? 1 : 0) - (levelIndex == 0 ? 0 : 1);
        }
        textPos = 0;
        lastCommand = 0;
        lineCount = 0;
        flags[18] = true;
        // Lines from 204 up have no text, so the page shows an empty string.
        if (pageLine >= 204) {
            currentText = "";
        } else {
            currentText = wrapText(g, getText(pageLine), 36, (byte) 4, 172);
        }
        currentWord = "";
        textCursorX = 2;
        textCursorY = 164;
        textMarginX = textCursorX;
        cameraY = 0;
        cameraX = 0;
        // The text state above is set before advanceLevel and loadHud run, so the page is ready
        // when the next level's HUD loads.
        requestStop();
        if (!trophyOnly) {
            advanceLevel(true);
            loadHud();
        }
    }
	/**
	 * Maps the chosen menu item n to a phase2 and a saveData[8] code; values with no branch only
	 * reset idleCounter and set flags[11].
	 */
	public static final void onMenuKey(int n) {
        idleCounter = 0;
        flags[11] = true;
        if (n == 2) {
            phase2 = 5;
            saveData[8] = 3;
        } else if (n == 4) {
            // Item 4 does nothing while a countdown is pending; on level 0 it starts the level-end
            // countdown with subState 2 instead of setting phase2.
            if (lastInput == 0) {
                if (levelIndex == 0) {
                    lastInput = 2;
                    subState = 2;
                } else {
                    phase2 = 5;
                    saveData[8] = 0;
                }
            }
        } else if (n == 0) {
            phase2 = 7;
            saveData[8] = 1;
        } else if (n == 1) {
            phase2 = 7;
            saveData[8] = 2;
            flags[4] = true;
        } else if (n == 6) {
            phase2 = 5;
            saveData[8] = 4;
        } else if (n == 3) {
            soundEnabled = true;
        }
    }
	private static final void updateGame(Graphics g) {
        // A true return from handleMenuKey or handleActionKey skips the whole frame, drawing
        // included.
        if (!handleMenuKey() && !handleActionKey()) {
            actionDone[1] = false;
            handleInput();
            // The level ends either when difficulty reaches actorCount - 1 or when object 0 is
            // gone; the lastInput test starts the countdown only once.
            if (TileMap.objects != null
                    && (difficulty == actorCount - 1 || TileMap.objects[0] == null) && lastInput == 0) {
                if (TileMap.objects[0] == null) {
                    comboTimer++;
                    subState = 4;
                } else {
                    subState = 2;
                }
                lastInput = 2;
            }
            updateTimer(g);
            // Reveals at most one object per frame, the first j from 1 up whose slot is free;
            // setting j to actorCount ends the loop.
            if (shownCount < 3 && TileMap.objects != null) {
                for (int j = 1; j < actorCount; j++) {
                    if (TileMap.objects[j] != null) {
                        if (unlocked[TileMap.objects[j].slot]) {
                            unlocked[TileMap.objects[j].slot] = false;
                            // The countdown of 9 holds the new object still for 9 frames before it
                            // updates.
                            TileMap.objects[j].timer = 80;
                            TileMap.objects[j].countdown = 9;
                            TileMap.objects[j].shown = true;
                            shownCount++;
                            j = actorCount;// exit for loop
                        }
                    }
                }
            }
            if (phase2 < 4) {
                if (TileMap.objects == null) {
                    TileMap.updateView();
                    TileMap.drawLayer(g, true);
                    TileMap.drawLayer(g, false);
                } else {
                    // Object 0 keeps updating during its countdown; any other object is frozen
                    // until its countdown reaches 0.
                    for (int j = 0; j < actorCount; j++) {
                        if (TileMap.objects[j] != null) {
                            boolean flag = true;
                            if (TileMap.objects[j].countdown > 0) {
                                TileMap.objects[j].countdown--;
                                flag = j == 0;
                            }
                            if (flag) {
                                // A finished object is removed only after its countdown ends;
                                // types 2 and 5 also free their slot and add to difficulty, so the
                                // next reveal can use that slot.
                                if (TileMap.objects[j].finished && TileMap.objects[j].countdown == 0) {
                                    if (TileMap.objects[j].type == 2
                                            || TileMap.objects[j].type == 5) {
                                        shownCount--;
                                        difficulty++;
                                        unlocked[TileMap.objects[j].slot] = true;
                                    }
                                    TileMap.objects[j].release(false);
                                    TileMap.objects[j] = null;
                                } else {
                                    TileMap.objects[j].update();
                                }
                            }
                        }
                    }
                    TileMap.updateView();
                    TileMap.drawLayer(g, true);
                    // Revealed objects are drawn between the two map layers, each clipped to its
                    // highlight.
                    for (int j = 1; j < actorCount; j++) {
                        if (TileMap.objects[j] != null && TileMap.objects[j].shown) {
                            // split the slot into a column (0..2) and a row
                            phase = 0;
                            column = (byte) TileMap.objects[j].slot;
                            // Slot 7, for example, gives column 1 and row 2, the cell that rowY
                            // and drawHighlight make taller.
                            while (column >= 3) {
                                column -= 3;
                                phase += 1;
                            }
                            // An anim.tick of 83 or more, or a type 5 object still counting down,
                            // gets the narrow 12-pixel highlight; otherwise the 24-pixel one, and
                            // only while the object is unfinished.
                            if (TileMap.objects[j].anim.tick >= 83
                                    || (TileMap.objects[j].countdown > 0 && TileMap.objects[j].type == 5)) {
                                drawHighlight(g, (byte) TileMap.objects[j].slot, true);
                                TileMap.objects[j].paint(g);
                            } else {
                                if (!TileMap.objects[j].finished) {
                                    drawHighlight(g, (byte) TileMap.objects[j].slot, false);
                                    TileMap.objects[j].paint(g);
                                }
                            }
                        }
                    }
                    TileMap.drawLayer(g, false);
                    // Resets the clip left by the last drawHighlight so the player and HUD draw
                    // over the whole 176x174 field.
                    g.setClip(0, 0, 176, 174);
                    player.paint(g);
                    drawGameScreen(g);
                }
            }
        }
    }

    /**
     * Uses the column and phase fields set by updateGame, not k. It fills black behind the slot
     * and leaves the clip on that rectangle, so the following paint stays inside it.
     */
    private static final void drawHighlight(Graphics g, byte k, boolean left) {
        g.setClip(0, 0, 176, 174);
        g.setColor(0);
        int i = 24;
        int j = 0;
        if (column == 1 && phase == 2) {
            i += 12;
        }
        // Height is 24, or 36 for column 1 row 2, cut so the bottom stays at 174; a top of 160
        // gives a height of 14.
        if ((j = rowY((short) column, (short) phase) - 24) + i > 174) {
            i = 174 - j;
        }
        if (left) {
            g.fillRect(pageX[column] - 6, rowY((short) column, (short) phase) - 24,
                    12, i);
            g.setClip(pageX[column] - 6, rowY((short) column, (short) phase) - 24,
                    12, i);
        } else {
            g.fillRect(pageX[column] - 12, rowY((short) column, (short) phase) - 24,
                    24, i);
            g.setClip(pageX[column] - 12, rowY((short) column, (short) phase) - 24,
                    24, i);
        }
    }
	/**
	 * Row y from pageY, except column 1 row 2, which sits 14 pixels lower.
	 */
	private static final short rowY(short column, short phase) {
        if (column == 1 && phase == 2) {
            return (short) (pageY[phase] + 12 + 2);
        }
        return pageY[phase];
    }
	/**
	 * Creates both sprites on first use. It draws buttonSprite's four frames at y 0 and y 136
	 * following cameraX, adds an edge arrow within 30 pixels of either scroll end, and steps the
	 * camera sprite's animation once per call.
	 */
	private static final void drawDialog2(Graphics g) {
        if (buttonSprite == null) {
            buttonSprite = new Actor(10, 201, 15, 0, (byte) 42, 0, 0);
        }
        if (cameraSprite == null) {
            cameraSprite = new Actor(10, 202, 16, 0, (byte) 43, 0, 0);
        }
        g.setClip(0, 0, 176, 207);
        buttonSprite.setPosition(cameraX, 0);
        buttonSprite.anim.setAnimation(0, 0);
        buttonSprite.paint(g);
        buttonSprite.setPosition(cameraX, 136);
        buttonSprite.anim.setAnimation(0, 1);
        buttonSprite.paint(g);
        g.setClip(0, 0, 176, 207);
        buttonSprite.setPosition(cameraX, 0);
        buttonSprite.anim.setAnimation(0, 2);
        buttonSprite.paint(g);
        buttonSprite.setPosition(cameraX, 136);
        buttonSprite.anim.setAnimation(0, 3);
        buttonSprite.paint(g);
        flags[23] = false;
        if (cameraX < 30) {
            buttonSprite.setPosition(0, 0);
            buttonSprite.anim.setAnimation(1, 0);
            buttonSprite.paint(g);
            flags[23] = true;
        } else if (cameraX > TileMap.maxScrollX - 30) {
            buttonSprite.setPosition(TileMap.maxScrollX, 0);
            buttonSprite.anim.setAnimation(2, 0);
            buttonSprite.paint(g);
            flags[23] = true;
        }
        cameraSprite.setPosition(cameraX + 44 + 88, 136);
        cameraSprite.paint(g);
        cameraSprite.anim.nextFrame();
    }
	/**
	 * Covers the whole 176x207 screen and leaves the color black for later drawing.
	 */
	private static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 207);
        g.fillRect(0, 0, 176, 207);
        g.setColor(0, 0, 0);
    }
	/**
	 * One step per call, so loading can spread across frames; idleCounter rises after every step.
	 * Steps must run in order: step 7 needs charWidths and dataC from step 5, and step 11 needs
	 * dataB from step 6.
	 */
	private static final void runLoadStep(Graphics g) {
        switch (idleCounter) {
            case 0:
                loadConfig();
                s2 = "AAAA";
                saveData[3] = -1;
                saveData[9] = 1;
                saveData[12] = (byte) 100;
                saveData[7] = 1;
                syncRecords(false, false);
                break;
            case 1:
                loadImage(4);
                break;
            case 2:
                loadImage(5);
                break;
            case 3:
                loadLevelData();
                cursor = new Sprite(0);
                cursor.setImage(27);
                cursor.spacing = 2;
                cursor.active = true;
                break;
            case 4:
                balloonSprite = new Actor(17, 0, 31, 0, (byte) 45, 0, 0);
                images[45] = null;
                clearLevelData();
                break;
            case 5:
                charWidths = readResource("/fs");
                dataC = readResource("/fss");
                loadImage(25);
                break;
            case 6:
                dataB = readResource("/fb");
                break;
            case 7:
                // Prefix sums give each glyph's start offset; widths 3, 5, 4 give offsets 0, 3, 8.
                enemyX = new short[charWidths.length];
                for (int k36 = 1; k36 < charWidths.length; k36++) {
                    enemyX[k36] = (short) (enemyX[k36 - 1] + charWidths[k36 - 1]);
                }
                fontOffsetsB = new short[dataC.length];
                for (int k37 = 1; k37 < dataC.length; k37++) {
                    fontOffsetsB[k37] = (short) (fontOffsetsB[k37 - 1] + dataC[k37 - 1]);
                }
                break;
            case 8:
                loadSounds();
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                enemyY = new short[dataB.length];
                for (int k40 = 1; k40 < dataB.length; k40++) {
                    enemyY[k40] = (short) (enemyY[k40 - 1] + dataB[k40 - 1]);
                }
                break;
            case 12:
                // Entries with no glyph stay -1. Digits map to 0..9, lowercase letters to 10..35,
                // and the listed symbols and accented letters to 36..73; character code 156 is set
                // by number.
                charCodeMap = new byte[256];
                for (int k = 0; k < charCodeMap.length; k++) {
                    charCodeMap[k] = -1;
                }
                for (int i = 48; i < 58; i++) {
                    charCodeMap[i] = (byte) (i - 48);
                }
                for (int i = 97; i <= 122; i++) {
                    charCodeMap[i] = (byte) (10 + (i - 97));
                }
                charCodeMap['/'] = 36;
                charCodeMap['!'] = 37;
                charCodeMap[':'] = 38;
                charCodeMap['?'] = 39;
                charCodeMap['.'] = 40;
                charCodeMap['-'] = 41;
                charCodeMap['\''] = 42;
                charCodeMap['ê'] = 43;
                charCodeMap['é'] = 44;
                charCodeMap['è'] = 45;
                charCodeMap['ç'] = 46;
                charCodeMap['ö'] = 47;
                charCodeMap['\"'] = 48;
                charCodeMap['à'] = 49;
                charCodeMap[','] = 50;
                charCodeMap['ú'] = 51;
                charCodeMap['ñ'] = 52;
                charCodeMap['â'] = 53;
                charCodeMap['ó'] = 54;
                charCodeMap['ª'] = 55;
                charCodeMap['¡'] = 56;
                charCodeMap['í'] = 57;
                charCodeMap['ò'] = 58;
                charCodeMap['ä'] = 59;
                charCodeMap['ü'] = 60;
                charCodeMap['ì'] = 61;
                charCodeMap['ù'] = 62;
                charCodeMap['¿'] = 63;
                charCodeMap['ô'] = 64;
                charCodeMap['ß'] = 65;
                charCodeMap[156] = 66;
                charCodeMap['á'] = 67;
                charCodeMap['#'] = 68;
                charCodeMap['*'] = 69;
                charCodeMap['+'] = 70;
                charCodeMap['î'] = 71;
                charCodeMap['©'] = 72;
                charCodeMap['û'] = 73;
                break;
            case 13:
                loadTexts(true);
                break;
            case 14:
                // High scores are created only when saveData[11] is still zero.
                if (saveData[11] == 0) {
                    initHighScores();
                }
                break;
            case 15:
                break;
            case 16:
                break;
            default:
                runStage(idleCounter - 17);
                break;
        }
        idleCounter++;
    }
	/**
	 * Loader steps from 17 on, each followed by a 50 ms pause.
	 */
	private static final void runStage(int step) {
        switch (step) {
            case 0:
                // camera drift steps: x deltas in 0..3, y deltas in 4..7
                moveTable = new byte[8];
                // Drift directions as (dx, dy) pairs: 0 is (-3,-3), 1 is (5,0), 2 is (-3,3), 3 is
                // (5,0).
                moveTable[0] = -3;
                moveTable[1] = 5;
                moveTable[2] = -3;
                moveTable[3] = 5;
                moveTable[4] = -3;
                moveTable[5] = 0;
                moveTable[6] = 3;
                moveTable[7] = 0;
                break;
            case 1:
                unloadLevel(true);
                mainScene = new TileMap();
                break;
            case 2:
                // Saves levelIndex and gameMode, then sets levelIndex to the first index where
                // screenModeFlags is true, so at least one entry must be true; step 5 restores
                // both.
                bonusType = levelIndex;
                savedMode = gameMode;
                levelIndex = 0;
                gameMode = 0;
                for (int j = 0; !TileMap.screenModeFlags[j]; j++) {
                    levelIndex += 1;
                }
                break;
            case 3:
                mainScene.init();
                break;
            case 4:
                break;
            case 5:
                levelIndex = bonusType;
                gameMode = savedMode;
                TileMap.scrollReady = false;
                cameraY = 0;
                cameraX = 0;
                // Drift starts in direction 1, moving right by 5 pixels per frame.
                moveIndex = 1;
                savedMode = 0;
                break;
            // Step 14 clears flags[24] and falls through to load a section like the others; step n
            // loads section n - 6, so step 6 loads section 0 and step 14 loads section 8.
            case 14:
                flags[24] = false;
            default:
                mainScene.loadSection(mainScene.pathData, step - 6);
                break;
        }
        pause(50);
    }
	/**
	 * Sleeps the current thread for the given number of milliseconds.
	 *
	 * @param ms duration in milliseconds
	 */
	public static final void pause(int ms) {
		// Asks for garbage collection before sleeping, and an interrupted sleep just returns
		// early.
		System.gc();
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}
	/**
	 * Draws a black band and a red bar whose fill is idleCounter/delay of the inner width, then
	 * increments idleCounter. With i of 4 the inner width is 168, so delay 40 and idleCounter 10
	 * fill 42 pixels.
	 */
	private static final void drawProgressBar(Graphics g) {
        if (flags[6]) {
            drawSprites(g);
        }
        int hp = 186;
        int i = 4;
        g.setColor(0);
        // Mode 5 without saveData[5] uses a smaller inset box, which moves the bar up to y 146 and
        // indents it by 16.
        if (delayTicks == 5 && accumulator != 17) {
            if (saveData[5] == 1 || (gameMode != 5 && savedMode != 5)) {
                g.fillRect(0, 162, 176, 46);
            } else {
                g.fillRect(12, 138, 152, 25);
                hp = 146;
                i += 12;
            }
        } else {
            if (accumulator == 18) {
                if (gameMode == 7 && delayTicks != 16) {
                    g.fillRect(0, 162, 176, 45);
                } else {
                    if (delayTicks == 16) {
                        hp = 191;
                        g.fillRect(0, 175, 176, 32);
                    } else {
                        g.fillRect(0, 174, 176, 33);
                    }
                }
            } else {
                g.fillRect(0, 166, 176, 41);
            }
        }
        g.setColor(16711680);
        // The clip is one pixel wider than the outline so drawRect's right edge is not cut off.
        g.setClip(i, hp, 176 - (i << 1) + 1, 9);
        g.drawRect(i, hp, 176 - (i << 1), 8);
        g.fillRect(i, hp, idleCounter * (176 - (i << 1)) / delay, 8);
        idleCounter++;
    }
	/**
	 * Builds one group per call n; across steps 1, 2, 3 and 6, actors2 slots 0 to 24 are filled,
	 * with slot 21 only in mode 0.
	 */
	private static final void initSprites(int n) {
        switch (n) {
            case 0:
                hud = new Sprite(0);
                hud.setImage(26);
                hud.spacing = 20;
                player = new Actor(10, 127, 2, 3, (byte) 48, 100, 285);
                if (gameMode == 0 || gameMode == 4) {
                    buttonMiddle = new Actor(10, 200, 12, 0, (byte) 24, 0, 0);
                } else if (gameMode == 3) {
                    buttonMiddle = new Actor(10, 200, 24, 0, (byte) 9, 0, 0);
                    // In mode 3 the variant follows the current level's screenModeFlags entry.
                    buttonMiddle.variant = TileMap.screenModeFlags[(int) levelIndex] ? 2 : 0;
                }
                break;
            case 1:
                for (int i = 13; i < 21; i++) {
                    actors2[i] = new Actor(6, 1, 7, 0, (byte) 23, 0, 0);
                }
                break;
            case 2:
                for (int i = 9; i < 13; i++) {
                    actors2[i] = new Actor(6, 3, 7, 3, (byte) 23, 0, 0);
                }
                break;
            case 3:
                for (int i = 5; i < 9; i++) {
                    actors2[i] = new Actor(6, 2, 7, 1, (byte) 23, 0, 0);
                }
                for (int i = 0; i < 5; i++) {
                    actors2[i] = new Actor(6, 0, 7, 4, (byte) 23, 0, 0);
                }
                for (int i = 22; i < 25; i++) {
                    actors2[i] = new Actor(6, 8, 7, 7, (byte) 23, 0, 0);
                }
                break;
            case 4:
                Sprite.preload(11);
                if (gameMode == 0) {
                    loadImage(36);
                }
                break;
            case 5:
                break;
            case 6:
                if (gameMode == 0) {
                    actors2[21] = new Actor(6, 7, 8, 0, (byte) 26, 0, 0);
                }
                bonusActor = new Actor(11, 0, 13, 0, (byte) 39, 0, 0);
                break;
        }
    }
	/**
	 * Releases every actor; when actors is set, all four entries must be non-null.
	 */
	private static final void releaseSprites() {
        for (int i = 0; i < 25; i++) {
            if (actors2[i] != null) {
                actors2[i].release(true);
                actors2[i] = null;
            }
        }
        if (actors != null) {
            for (int i = 0; i < 4; i++) {
                actors[i].release(true);
                actors[i] = null;
            }
            actors = null;
            actorIds = null;
            bulletIndices = null;
        }
        if (player != null) {
            player.release(true);
            player = null;
        }
        if (buttonMiddle != null) {
            buttonMiddle.release(true);
            buttonMiddle = null;
        }
        if (bonusActor != null) {
            bonusActor.release(true);
            bonusActor = null;
        }

    }
	private static final void loadLevelImages() {
        if (gameMode == 3) {
            loadImage(48);
            if (TileMap.screenModeFlags[levelIndex]) {
                loadImage(32);
                loadImage(33);
            } else {
                loadImage(8);
                loadImage(13);
            }
        } else if (gameMode == 0 || gameMode == 4) {
            loadImage(24);
            loadImage(31);
            // Mode 0 and 4 read the map size from image 31 right after loading it.
            spotlightWidth = images[31].getWidth();
            spotlightHeight = images[31].getHeight();
        }
    }
	/**
	 * Drops image references so their memory can be reclaimed; which set is cleared depends on
	 * gameMode 3 or not.
	 */
	private static final void clearImages() {
        if (gameMode == 3) {
            images[48] = null;
            images[8] = null;
            images[13] = null;
            images[35] = null;
            images[20] = null;
            images[32] = null;
            images[33] = null;
        } else {
            images[24] = null;
            images[31] = null;
        }
        images[47] = null;
        images[49] = null;
        images[7] = null;
        images[14] = null;
        images[15] = null;
        images[49] = null;
        images[18] = null;
        images[16] = null;
        images[28] = null;
        images[26] = null;
        images[17] = null;
        images[27] = null;
        images[6] = null;
        images[36] = null;
    }
	/**
	 * The order matters: prepareUnload runs while the scene still exists, records sync only when
	 * the level is live and all is false, and images are dropped before menus are released. With
	 * flags[7] set, the scene, sprites and level data are kept.
	 */
	private static final void unloadLevel(boolean all) {
        if (flags[17] && mainScene != null) {
            mainScene.prepareUnload();
        }
        if (!all && mainScene != null && player != null && player.anim != null) {
            syncRecords(true, false);
        }
        freeResources();
        for (int i = 0; i < levelCount; i++) {
            // Sprite images at these indices stay loaded across levels.
            if (i != 27 && i != 4 && i != 14 && i != 31 && i != 16 && i != 15 && i != 26) {
                Sprite.unload(i);
            }
        }
        if (mainScene != null) {
            mainScene.release();
            if (!flags[7]) {
                TileMap.releaseShared();
                images[mainScene.imageIndex] = null;
                mainScene = null;
            }
        }
        if (!flags[7]) {
            releaseSprites();
            if (gameMode != 5) {
                clearLevelData();
            }
            fieldA = null;
            activeIndices = null;
        }
        releaseMenus();
        images[31] = null;
    }
	/**
	 * Drops image 2 and waits 300 ms, in which pause also asks for collection.
	 */
	private static final void releaseBackground() {
        images[2] = null;
        pause(300);
    }
	private static final void loadHud() {
        loadImage(2);
        loadImage(22);
        loadImage(21);
    }
	/**
	 * Returns after the first case that matches. Mode 5 with flags[1] draws a panel; in phase2 3,
	 * states 5, 6 and 18 show image 37, state 19 shows image 44, and state 17 shows the balloon;
	 * otherwise the map is drawn with camera drift. flags[24] or flags[17] shows mapBuffer.
	 */
	private static final void drawFrame(Graphics g) {
		if (gameMode == 5 && flags[1]) {
            drawPanel(g, fieldHeight, fieldWidth);
        } else if (!flags[24]) {
            if (!flags[17]) {
                if (phase2 == 3 && (accumulator == 5 || accumulator == 6 || accumulator == 18)) {
                    if (images[37] == null) {
                        loadImage(37);
                    }
                    g.drawImage(images[37], 0, 0, 20);
                    g.setColor(2105360);
                    // Everything below image 37 is filled with a solid color, whatever the image
                    // height.
                    g.fillRect(0, images[37].getHeight(), 176, 207 - images[37].getHeight());
                    return;
                }
                if (accumulator == 19 && phase2 == 3) {
                    g.drawImage(images[44], 0, 0, 20);
                    return;
                }
                if (accumulator == 17 && phase2 == 3) {
                    fillScreen(g, 5190449);
                    balloonSprite.setPosition(cameraX, cameraY);
                    balloonSprite.anim.setAnimation(0, 0);
                    balloonSprite.paint(g);
                    balloonSprite.setPosition(cameraX, cameraY + Sprite.sizes[31][0]);
                    balloonSprite.anim.setAnimation(1, 0);
                    balloonSprite.paint(g);
                    balloonSprite.setPosition(cameraX, cameraY);
                    // On the first balloon frame both animations restart; balloonX and balloonY
                    // keep their frames between calls.
                    if (balloonTimer == 0) {
                        balloonSprite.anim.setAnimation(2, 0);
                        balloonSprite.anim.playing = true;
                        balloonX = 0;
                    }
                    balloonSprite.anim.setAnimation(2, balloonX);
                    balloonSprite.paint(g);
                    balloonSprite.anim.nextFrame();
                    balloonX = balloonSprite.anim.frame;
                    balloonSprite.setPosition(0, Sprite.sizes[31][2]);
                    if (balloonTimer == 0) {
                        balloonSprite.anim.setAnimation(3, 0);
                        balloonSprite.anim.playing = true;
                        balloonY = 0;
                    }
                    balloonSprite.anim.setAnimation(3, balloonY);
                    balloonSprite.paint(g);
                    balloonSprite.anim.nextFrame();
                    balloonY = balloonSprite.anim.frame;
                    balloonTimer++;
                    return;
                }
                if (!flags[1]) {
                    // drift the camera, turning to the next direction at the map border
                    cameraX += moveTable[moveIndex];
                    cameraY += moveTable[moveIndex + 4];
                    // A step that would leave the map is undone and the direction advances; the
                    // bottom limit is 33 pixels above TileMap.scaledBottom.
                    if (cameraX < 0 || cameraX > TileMap.maxScrollX || cameraY < 0 || cameraY > TileMap.scaledBottom - 33) {
                        cameraX -= moveTable[moveIndex];
                        cameraY -= moveTable[moveIndex + 4];
                        moveIndex++;
                    }
                    // After direction 3 the index wraps to 0, so the camera keeps cycling.
                    if (moveIndex == 4) {
                        moveIndex = 0;
                    }
                    TileMap.targetX = cameraX;
                    TileMap.posPixelY = cameraY;
                }

                TileMap.updateView();
                TileMap.drawLayer(g, true);
                TileMap.drawLayer(g, false);
                if (flags[1] && gameMode == 1) {
                    drawDialog2(g);
                }
                return;
            }
        }
        // Reached when flags[24] or flags[17] is set; mode 1 with flags[7] adds the dialog on top.
        g.drawImage(TileMap.mapBuffer, 0, 0, 20);
        if (gameMode == 1 && flags[7]) {
            drawDialog2(g);
        }
    }
}
