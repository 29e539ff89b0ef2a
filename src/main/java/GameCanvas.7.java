/*
 * Holds the game's shared state in static fields and turns menu action ids into changes of that
 * state. handleCommand is the hub: each id opens a menu through enterMenu, edits the
 * saveRecord slots and flags, saves through accessRecordStore, or sets exitCode. It returns
 * true when play should resume. It calls itself to reuse actions, for example 32 to show a
 * character and 28 to resume play. drawStatusPanel draws either a character stats block or a
 * ten-row score table that scrolls with mode. It uses drawPanel, drawLabelledValue and drawArrows
 * to do this. The table arrays are seeded by initNameTables.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Filled in before action 33 runs: pendingAction becomes exitCode and picks the branch,
     * pendingSlot becomes currentState in branch 3, and pendingMode is the menu entered in branch
     * 6.
     */
    public static int pendingAction = -1;
    public static int pendingMode = -1;
    public static int pendingSlot = -1;

    public static GameWorld level = null;
    /**
     * Added to screen positions before cursorSprite is painted in drawStatusPanel.
     */
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    /**
     * Indexed switches: flags[2] asks for a status panel redraw, and flags[1] makes menu returns
     * go to state 14 instead of state 2.
     */
    public static boolean[] flags = new boolean[28];

    public static ByteArrayInputStream[] soundStreams = null;
    public static final short[] glyphAdvance;
    public static final short[] altOffsets;
    public static final short[] altSizes;
    /**
     * Indexed by character number; action 18 copies the entry into saveRecord[8].
     */
    public static final byte[] cellFlags;
    /**
     * Help paging: maxCols is the last page index (spaces in text 121 minus one), and cols is the
     * page shown, from 0 to maxCols.
     */
    public static int maxCols;
    public static int cols;
    public static int keysHeld;
    public static boolean dirty;
    public static short cursorIndex;
    public static Sprite buttonSprite;
    public static boolean[] enabledActions;
    /**
     * Byte slots that are changed and then followed by accessRecordStore(true, ...): slot 0 is the
     * music toggle (0 plays), slot 1 the vibration toggle (0 vibrates), slot 2 the chosen item of
     * menu 0, slot 7 how many menu 7 items are open, and slot 12 a stored character.
     */
    public static final byte[] saveRecord;
    public static boolean exitRequested;
    public static int exitCode;
    public static byte mode3;
    public static long startTime;
    public static byte dirX;
    public static short coins;
    public static byte dirY;
    public static int coins2;
    public static int bonusTimer;
    public static int animTimer2;
    public static int playTicks;
    public static Image[] images;
    public static short activeIndex;
    public static int activeEnemies;
    public static Actor cursorSprite;
    public static int animFrame;
    public static byte currentCharacter;
    public static int frameCount;
    public static int frameTicks;
    public static short fadeLevel;
    public static int stageId;
    public static int cursorX;
    public static long elapsedMillis;
    public static long lastFrameTime2;
    public static short[] buttonHeld;
    public static short[] bestScores;
    public static short bonusPoints;
    public static byte deathCount;
    /**
     * Passed to platformRequest by action 6.
     */
    public static String message;

    public static Graphics backBuffer;
    // Per-menu item tables: menuLayout holds each item's entry, menuFlags the action id it triggers.
    public static int[][] menuLayout;
    public static byte[][] menuFlags;
    /**
     * Highlighted item of currentMenu. Actions 1 and 18 subtract one from it to get a zero-based
     * choice. Action 12 uses it directly as an index into menuFlags.
     */
    public static int scrollSpeedX;
    public static int currentMenu;
    public static int currentState;
    /**
     * Both are reset to zero before new text is wrapped in action 17/19.
     */
    public static int lineCount;
    public static int firstLine;
    /**
     * Four letters of the name being typed, set to 'A' when name entry opens from menu 19.
     */
    private static char[] keyChars;
    private static int nameCursor;
    private static String cacheKey;
    /**
     * First visible row of the score table, kept between 0 and 3 so rows mode to mode+6 fit within
     * the ten entries.
     */
    public static int mode;
    /**
     * Ten-entry score table: name, score and rank-animation offset share one index.
     */
    public static String[] entries;
    public static long[] playerScores;
    public static byte[] playerRank;
    private static String pendingMessage;
    private static byte difficultyLevel;
    private static byte cheatLevel;
    public static int autoPlayMode;
    public static boolean disabled;

    /**
     * Seeds the ten rows with names and scores that fall by 1000 per row (row 0 gets 10000, row 9
     * gets 1000) and sets every rank to 0. Needs all three arrays allocated with at least ten
     * slots.
     */
    private static void initNameTables() {
        String[] seedNames = {
            "Ada", "Bram", "Cleo", "Dirk", "Elsa",
            "Finn", "Gwen", "Hugo", "Iris", "Kurt"
        };
        for (int i = 0; i < 10; i++) {
            entries[i] = seedNames[i];
            playerScores[i] = (10 - i) * 1000L;
            playerRank[i] = 0;
        }
        // Slot 11 above 7 lets drawStatusPanel scroll the table, so this seeding turns scrolling
        // on.
        saveRecord[11] = 10;
    }

    /**
     * Draws a rounded box (arc 8) with optional fill, then inner horizontal stripes in innerRGB.
     * Resets the clip to the whole 132x176 screen first, so earlier clips do not cut it.
     */
    private static void drawPanel(Graphics out, int x, int y, int w, int h, int outerRGB, int innerRGB, int fillRGB, boolean filled) {
        out.setClip(0, 0, 132, 176);
        // An odd height is rounded up so the bottom line at y+h-2 falls on the same even step as
        // the stripes. For example, drawStatusPanel's 95 becomes 96.
        if (h % 2 != 0) {
            h++;
        }
        if (filled) {
            out.setColor(fillRGB);
            out.fillRoundRect(x, y, w, h, 8, 8);
        }
        out.setColor(outerRGB);
        out.drawRoundRect(x, y, w, h, 8, 8);
        out.setColor(innerRGB);
        // The top and bottom lines are inset two pixels more at each end than the stripes, where
        // the rounded corners curve in.
        out.drawLine(x + 1 + 2, y + 2, (x + w) - 1 - 2, y + 2);
        // Stripes go on every second row from y+4 up to, but not including, y+h-2. With h=96 that
        // is y+4 through y+92.
        for (int yy = y + 4; yy < (y + h) - 2; yy += 2) {
            out.drawLine(x + 1, yy, (x + w) - 1, yy);
        }
        out.drawLine(x + 1 + 2, (y + h) - 2, (x + w) - 1 - 2, (y + h) - 2);
    }

    /**
     * Draws the scroll arrows centred at x 66 at the screen bottom. images[21] is read for the
     * clip before loadImage(21) runs, so it must already be loaded.
     */
    private static void drawArrows(Graphics out, boolean up, boolean down) {
        out.setClip(0, (176 - (images[21].getHeight() << 1)) - 1, 132, 176);
        if (down) {
            loadImage(21);
            // Anchor 33 is HCENTER|BOTTOM, so the down arrow sits on the bottom edge.
            out.drawImage(images[21], 66, 176, 33);
        }
        if (up) {
            loadImage(22);
            // The up arrow's bottom is placed one pixel above the down arrow's height, which
            // stacks it directly over the down arrow.
            out.drawImage(images[22], 66, (176 - 1) - images[21].getHeight(), 33);
        }
    }

    // MENU COMMAND HANDLER: dispatches each menu-action ID to the action it performs.
    private static boolean handleCommand(int id) {
        // Only the low seven bits choose the case, so an id with bit 0x80 set runs the same action
        // as the id without it.
        switch (id & 127) {
            case 1:
                // Stores, reloads texts and saves only when the choice changed. For example,
                // scrollSpeedX 3 stores 2.
                if (saveRecord[2] != scrollSpeedX - 1) {
                    saveRecord[2] = (byte) (scrollSpeedX - 1);
                    loadTexts(false);
                    accessRecordStore(true, false);
                }
                flags[2] = true;
                if (currentState == 8) {
                    enterMenu(8, 1);
                    if (mode3 == 5) {
                        pendingMessage = getText(193 + cheatLevel);
                    }
                    // When coming from state 8, menu 8 is reopened at item 1 and the return state
                    // is chosen by flags[1].
                    currentState = flags[1] ? 14 : 2;
                } else {
                    enterMenu(1, 1);
                }
                break;
            case 3:
                // If progress exists, menu 3 asks first, and its yes path (action 26 in menu 3)
                // performs the same reset as below.
                if (saveRecord[5] != 0 || saveRecord[3] >= 1) {
                    enterMenu(3, 0);
                    break;
                }
                saveRecord[5] = 1;
                saveRecord[6] = 1;
                bonusPoints = 0;
                saveRecord[10] = 0;
                saveRecord[4] = 0;
                saveRecord[8] = 0;
                saveRecord[3] = 0;
                currentCharacter = 0;
                accessRecordStore(true, false);
                handleCommand(32);
                currentState = 2;
                break;
            case 4:
                // From menu 19 this starts name entry; otherwise it shows a character story.
                if (currentMenu == 19) {
                    nameCursor = 0;
                    for (int i = 0; i < 4; i++) {
                        keyChars[i] = 'A';
                    }
                    enterMenu(4, 0);
                } else {
                    currentCharacter = saveRecord[3];
                    // Slots 5 and 4 both equal to 1 force character 6.
                    if (saveRecord[5] == 1 && saveRecord[4] == 1) {
                        currentCharacter = 6;
                    }
                    saveRecord[5] = 1;
                    enterMenu(6, 0);
                    for (int i = 0; i < 3; i++) {
                        // Each character owns three consecutive texts: 122 + 3*character + 0..2.
                        // For example, character 6 reads 140 to 142.
                        wrapText(getText(122 + (currentCharacter * 3) + i), 118);
                    }
                    playTrack(1, true);
                }
                break;
            case 5:
                // Items 1 to length-3 of menu 7 get bit 0x80 when their index exceeds slot 7, and
                // lose it otherwise. With slot 7 equal to 2, items 1 and 2 are open and the rest
                // are marked. The last two entries are left untouched.
                for (int i = 1; i <= menuLayout[7].length - 3; i++) {
                    if (i > saveRecord[7]) {
                        menuLayout[7][i] |= 0x80;
                    } else {
                        menuLayout[7][i] &= ~0x80;
                    }
                }
                enterMenu(7, saveRecord[7] - 1);
                break;
            case 6:
                try {
                    ((MIDlet) CMIDlet.instance).platformRequest(message);
                    System.out.println(new StringBuffer().append("redirect successfuly to ").append(message).toString());
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error redirect to").append(message).toString());
                }
                exitRequested = true;
                break;
            case 7:
                enterMenu(20, 0);
                // Opening menu 20 shows the score table from its first row.
                mode = 0;
                break;
            case 8:
                // Label ids follow the toggles: item 1 shows 10 or 11 from slot 0, and item 2
                // shows 13 or 14 from slot 1. This is the same 10 + 3*index rule that action 22
                // uses.
                menuLayout[8][1] = saveRecord[0] == 0 ? 10 : 11;
                menuLayout[8][2] = saveRecord[1] == 0 ? 13 : 14;
                enterMenu(8, 0);
                break;
            case 9:
                enterMenu(9, 0);
                break;
            case 10:
                enterMenu(12, 0);
                for (int i = 0; i < 7; i++) {
                    // Text 104 gets the MIDlet-Version application property appended; the other
                    // six texts (100 to 106) are wrapped as they are.
                    if (i == 4) {
                        wrapText(new StringBuffer().append(getText(100 + i)).append(((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 118);
                    } else {
                        wrapText(getText(100 + i), 118);
                    }
                }
                break;
            case 11:
                enterMenu(13, 0);
                break;
            case 12:
                if (currentMenu == 1) {
                    accessRecordStore(true, false);
                    enterMenu(2, 1);
                } else {
                    // Outside menu 1, this runs the action stored for the highlighted item and
                    // passes back its result.
                    return handleCommand(menuFlags[currentMenu][scrollSpeedX]);
                }
                break;
            case 13:
                enterMenu(21, 0);
                break;
            case 14:
                enterMenu(22, 0);
                break;
            case 15:
                buildName();
                // The built name is added only when bonusPoints is nonzero; bonusPoints is cleared
                // either way.
                if (bonusPoints != 0) {
                    addEntry(cacheKey);
                }
                accessRecordStore(true, false);
                bonusPoints = 0;
                enterMenu(2, 1);
                break;
            case 16:
                coins = (short) 0;
                flags[7] = false;
                // Slot 8 picks the result: 0, 3 or 4 give 5; 1 or 2 give 7; 5 gives 5 and clears
                // the slot. Any other value leaves exitCode as it was.
                if (saveRecord[8] == 0 || saveRecord[8] == 3 || saveRecord[8] == 4) {
                    exitCode = 5;
                } else if (saveRecord[8] == 1 || saveRecord[8] == 2) {
                    exitCode = 7;
                } else if (saveRecord[8] == 5) {
                    exitCode = 5;
                    saveRecord[8] = 0;
                }
                flags[4] = true;
                flags[6] = false;
                elapsedMillis = 0;
                deathCount = (byte) 0;
                break;
            case 17:
            case 19:
                // From these states the return goes to state 14 while flags[1] is set, and to
                // state 2 otherwise.
                if (currentState == 0 || currentState == 10 || currentState == 11 || currentState == 6 || currentState == 5 || currentState == 17 || currentState == 18 || currentState == 19 || currentState == 3) {
                    if (flags[1]) {
                        currentState = 14;
                    } else {
                        currentState = 2;
                    }
                }
                if (mode3 == 5 && currentState == 25) {
                    // In mode3 5 at state 25, the text is refreshed by difficultyLevel: 0
                    // shuffles, 1 wraps text 180, and 2 wraps text 193+cheatLevel at 104 pixels.
                    if (difficultyLevel == 0) {
                        shuffleText();
                    } else {
                        if (difficultyLevel == 1) {
                            firstLine = 0;
                            lineCount = 0;
                            wrapText(getText(180), 104);
                        } else if (difficultyLevel == 2) {
                            firstLine = 0;
                            lineCount = 0;
                            wrapText(getText(193 + cheatLevel), 104);
                        }
                    }
                }
                // State numbers double as menu numbers here. State 2 reopens at item 1. Menu 14 or
                // state 25 instead resumes play through action 28 and returns true.
                if (currentMenu != 14 && currentState != 25) {
                    enterMenu(currentState, currentState == 2 ? 1 : 0);
                    break;
                } else {
                    handleCommand(28);
                    return true;
                }
            case 18:
                // Clearing slot 5 marks this as a chosen character. The old slot 8 is kept in dirX
                // so that actions 29 and 26 (menu 16) can restore it.
                saveRecord[5] = 0;
                // The menu's first selectable item is character 0.
                currentCharacter = (byte) (scrollSpeedX - 1);
                handleCommand(32);
                dirX = saveRecord[8];
                saveRecord[8] = cellFlags[currentCharacter];
                break;
            case 20:
                // Next help page. On the last page, item 1 is blanked (entry 0, action 0), and
                // item 2 always becomes the previous-page action 21.
                cols++;
                if (cols >= maxCols) {
                    cols = maxCols;
                    menuLayout[10][1] = 0;
                    menuFlags[10][1] = 0;
                }
                splitHelp(cols, false);
                menuLayout[10][2] = 56;
                menuFlags[10][2] = 21;
                break;
            case 21:
                // Previous help page. On page 0, item 2 becomes action 19 (leave); item 1 is
                // always restored to next-page.
                cols--;
                if (cols <= 0) {
                    cols = 0;
                    menuLayout[10][2] = 2;
                    menuFlags[10][2] = 19;
                }
                menuLayout[10][1] = 55;
                menuFlags[10][1] = 20;
                splitHelp(cols, false);
                break;
            case 22:
                int sndIdx = 0;
                // Item 2 toggles vibration (slot 1); any other item toggles music (slot 0).
                if (scrollSpeedX == 2) {
                    sndIdx = 1;
                }
                // 1 - v flips 0 and 1. The label then becomes 10/11 for music or 13/14 for
                // vibration.
                saveRecord[sndIdx + 0] = (byte) (1 - saveRecord[sndIdx + 0]);
                menuLayout[currentMenu][sndIdx + 1] = saveRecord[sndIdx + 0] == 0 ? 10 + (sndIdx * 3) : 11 + (sndIdx * 3);
                if (sndIdx == 1) {
                    if (saveRecord[1] == 0) {
                        // Turning vibration on (0) vibrates for 500 ms right away.
                        Display.getDisplay(CMIDlet.instance).vibrate(500);
                    }
                } else if (saveRecord[0] == 0) {
                    // Music restarts with track 0 only while flags[1] is clear; switching it off
                    // closes the player.
                    if (!flags[1]) {
                        playTrack(0, true);
                    }
                } else {
                    closePlayer();
                }
                break;
            case 23:
                // The last item of menu 0 is set to entry 2 with action 19 before the menu opens
                // at the choice stored in slot 2.
                menuLayout[0][menuLayout[0].length - 1] = 2;
                menuFlags[0][menuLayout[0].length - 1] = 19;
                enterMenu(0, saveRecord[2]);
                break;
            case 24:
                enterMenu(10, 0);
                String temp = getText(121);
                // Starts at -1 and counts spaces, so text 121 with three spaces gives maxCols 2,
                // which means pages 0, 1 and 2.
                maxCols = -1;
                cols = 0;
                for (int i = 0; i < temp.length(); i++) {
                    if (temp.charAt(i) == ' ') {
                        maxCols++;
                    }
                }
                splitHelp(0, true);
                menuLayout[10][1] = 55;
                menuFlags[10][1] = 20;
                break;
            case 25:
                enterMenu(11, 0);
                // Twenty-nine texts, 69 through 97, wrapped to 118 pixels.
                for (int i = 0; i < 29; i++) {
                    wrapText(getText(69 + i), 118);
                }
                break;
            case 26:
                // The "yes" answer of a confirmation menu, chosen by which menu is open.
                switch (currentMenu) {
                    case 3:
                        saveRecord[5] = 1;
                        saveRecord[6] = 1;
                        bonusPoints = 0;
                        saveRecord[10] = 0;
                        saveRecord[4] = 0;
                        saveRecord[8] = 0;
                        saveRecord[3] = 0;
                        currentCharacter = 0;
                        accessRecordStore(true, false);
                        handleCommand(32);
                        currentState = 2;
                        break;
                    case 13:
                        accessRecordStore(true, false);
                        exitRequested = true;
                        break;
                    case 15:
                        // Slot 8 equal to 5 restarts the game and resumes play at once.
                        if (saveRecord[8] == 5) {
                            initGame();
                            exitCode = 2;
                            return true;
                        }
                        coins = (short) 0;
                        flags[7] = true;
                        // mode3 6 or 4 gives 5 even when slot 8 is 1 or 2, because this test comes
                        // first.
                        if (saveRecord[8] == 0 || saveRecord[8] == 3 || mode3 == 6 || mode3 == 4) {
                            exitCode = 5;
                        } else if (saveRecord[8] == 1 || saveRecord[8] == 2 || saveRecord[8] == 5) {
                            exitCode = 7;
                        }
                        flags[6] = false;
                        elapsedMillis = 0;
                        break;
                    case 16:
                        // Restores the slot 8 value that action 18 stored in dirX.
                        if (saveRecord[5] == 0) {
                            saveRecord[8] = dirX;
                        }
                        if (currentState == 19) {
                            // Drops the image that action 29 loaded for state 19.
                            images[44] = null;
                        }
                        flags[1] = false;
                        flags[17] = false;
                        sleepMillis(500);
                        // disabled is true during enterMenu except in state 4, and it is cleared
                        // right after.
                        disabled = currentState == 4 ? false : true;
                        enterMenu(2, 1);
                        disabled = false;
                        // Outside state 4, the level is released and the run state is wiped,
                        // including every buttonHeld entry.
                        if (currentState != 4) {
                            releaseLevel(false);
                            flags[6] = false;
                            exitCode = 6;
                            coins = (short) 0;
                            dirY = (byte) 14;
                            for (int i = 0; i < buttonHeld.length; i++) {
                                buttonHeld[i] = (short) 0;
                            }
                            break;
                        } else {
                            break;
                        }
                    case 21:
                        saveRecord[12] = currentCharacter;
                        // Saves the current character in slot 12, then resumes play.
                        accessRecordStore(true, true);
                        handleCommand(28);
                        return true;
                    case 22:
                        flags[5] = true;
                        saveRecord[5] = 1;
                        saveRecord[8] = 0;
                        accessRecordStore(true, false);
                        exitCode = 5;
                        // Takes back the character stored in slot 12. Action 16 then sets exitCode
                        // to 5 again, because slot 8 is now 0.
                        currentCharacter = saveRecord[12];
                        handleCommand(16);
                        break;
                }
                break;
            case 27:
                // flags[17] means the open menu only needs updateMenu, and it is cleared
                // afterward.
                if (flags[17]) {
                    updateMenu();
                    flags[17] = false;
                } else {
                    enterMenu(currentState, currentState == 2 ? 1 : 0);
                }
                break;
            case 28:
                // Resumes play: resets the counters and input, loads images, sets exitCode 2, and
                // always returns true.
                playTicks = 0;
                if (activeIndex < 0) {
                    flags[11] = true;
                }
                flags[10] = true;
                resetDirtyFlags();
                exitCode = 2;
                setSelectionFrame(flags[22]);
                if (mode3 == 5) {
                    shuffleText();
                }
                // lastFrameTime2 restarts at the current time as play resumes.
                lastFrameTime2 = System.currentTimeMillis();
                flags[6] = false;
                releaseTitleImage();
                loadImages();
                clearInput();
                // In mode3 6, one frame is drawn into backBuffer before the stage is entered
                // again.
                if (mode3 == 6) {
                    runFrame(backBuffer);
                    enterStage(stageId, fadeLevel);
                }
                return true;
            case 29:
                coins = (short) 0;
                // With slot 5 at 1, slot 3 equal to -1 leads to menu 19 with image 44 and track 4,
                // after slot 10 is lowered and saved. Otherwise the current character is shown.
                if (saveRecord[5] == 1) {
                    if (saveRecord[3] != -1) {
                        handleCommand(32);
                        currentState = 2;
                    } else {
                        saveRecord[4] = 1;
                        saveRecord[5] = 0;
                        saveRecord[6] = 0;
                        saveRecord[10]--;
                        accessRecordStore(true, false);
                        enterMenu(19, 0);
                        loadImage(44);
                        playTrack(4, true);
                    }
                } else {
                    // With slot 5 at 0, slot 8 is restored from dirX and the menu 7 list is shown.
                    saveRecord[8] = dirX;
                    enterMenu(7, 0);
                }
                break;
            case 30:
                // In menu 17 this works out exitCode like action 16 and resumes; elsewhere it
                // opens confirmation menu 15.
                if (currentMenu == 17) {
                    coins = (short) 0;
                    // flags[7] is set unless slot 8 is 1; slot 8 values outside 0 to 4 leave
                    // exitCode unchanged.
                    if (saveRecord[8] != 1) {
                        flags[7] = true;
                    }
                    if (saveRecord[8] == 0 || saveRecord[8] == 3 ||  saveRecord[8] == 4) {
                        exitCode = 5;
                    } else if (saveRecord[8] == 1 || saveRecord[8] == 2) {
                        exitCode = 7;
                    }
                    flags[6] = false;
                    elapsedMillis = 0;
                    return true;
                }
                enterMenu(15, 0);
                break;
            case 31:
                enterMenu(16, 0);
                // flags[1] is cleared only when opened from state 4.
                if (currentState == 4) {
                    flags[1] = false;
                } else {
                    flags[1] = true;
                }
                break;
            case 32:
                playTrack(1, true);
                enterMenu(5, 0);
                for (int i = 0; i < 3; i++) {
                    wrapText(getText(122 + (currentCharacter * 3) + i), 118);
                }
                break;
            case 33:
                // Values other than 3 and 6 only set exitCode.
                exitCode = pendingAction;
                switch (pendingAction) {
                    case 3:
                        // Rebuilding states 5, 6, 10, 11 and 12 runs their actions so their
                        // wrapped text is filled again.
                        switch (currentState) {
                            case 5:
                            case 6:
                                handleCommand(32);
                                break;
                            case 10:
                                handleCommand(24);
                                break;
                            case 11:
                                handleCommand(25);
                                break;
                            case 12:
                                handleCommand(10);
                                break;
                            default:
                                enterMenu(currentState, currentState == 2 ? 1 : 0);
                                break;
                        }
                        currentState = pendingSlot;
                        if (currentMenu != 14 && currentState != 14 && !flags[1]) {
                            // exitCode is 3 at this point, so this plays autoPlayMode's track when
                            // it is 1, or when it is 0 and menu 2 is open.
                            if ((autoPlayMode == 0 && exitCode == 3 && currentMenu == 2) || (autoPlayMode == 1 && exitCode == 3)) {
                                playTrack(autoPlayMode, true);
                            }
                        }
                        break;
                        
                    case 6:
                        disabled = true;
                        enterMenu(pendingMode, pendingMode == 2 ? 1 : 0);
                        disabled = false;
                        exitCode = 6;
                        break;
                }
                break;
        }
        // Every action that does not return earlier reports false.
        return false;
    }

    /**
     * Draws a label and its value on one row and returns y+9 for the next row. With appendSpace
     * false, a nonzero value gets a minus sign: 3 shows as "-3" and 0 shows as "0".
     */
    private static int drawLabelledValue(Graphics dst, int y, String label, int value, boolean appendSpace) {
        drawText(dst, label, 7, y, (byte) 4, 4, 118);
        if (appendSpace || value == 0) {
            drawText(dst, new StringBuffer().append("").append(value).toString(), 7, y, (byte) 4, 8, 118);
        } else {
            drawText(dst, new StringBuffer().append("-").append(value).toString(), 7, y, (byte) 4, 8, 118);
        }
        int y2 = y + 9;
        return y2;
    }

    // Draws the character stats panel for menu 18, otherwise the scrollable high-score table.
    private static void drawStatusPanel(Graphics dst) {
        // Scrolling is allowed only once slot 11 exceeds 7. mode stays between 0 and 3, and each
        // scroll also sets flags[2].
        if (7 < saveRecord[11]) {
            if (mode < 3 && (keysHeld & 32772) != 0) {
                mode++;
                flags[2] = true;
            }
            if (mode > 0 && (keysHeld & 514) != 0) {
                mode--;
                flags[2] = true;
            }
        }
        // flags[2] is forced true, so the body runs on every call and clears it at the end.
        flags[2] = true;
        if (flags[2]) {
            // Content starts 52 pixels plus the height of image 5 below the top.
            int y = 52 + images[5].getHeight();
            if (currentMenu == 18) {
                // The sprite block takes text 165 (only when flags[15] is set), 9 pixels, 5
                // pixels, the frame and 8 more pixels. The else branch reserves 22 = 9+5+8 plus
                // frame 0's height, so the panel lands in the same place.
                if (saveRecord[5] == 1) {
                    if (flags[15]) {
                        drawText(dst, getText(165), 7, y, (byte) 4, 1, 118);
                    }
                    int labelBottom = y + 9;
                    cursorSprite.setAnimation(11 + saveRecord[10], 0);
                    int spriteTop = labelBottom + 5;
                    // Centre the sprite horizontally on the 132-pixel screen.
                    int left = 132 - (Actor.frameWidth[27][Actor.animFrames[27][11][cursorSprite.frame]] & 255) >> 1;
                    // Subtracting the frame's offsets places the frame's top-left corner at (left,
                    // spriteTop).
                    int drawY = spriteTop - (Actor.frameOffsetY[27][Actor.animFrames[27][11][cursorSprite.frame]] & 255);
                    int drawX = left - (Actor.frameOffsetX[27][Actor.animFrames[27][11][cursorSprite.frame]] & 255);
                    cursorSprite.x = drawX + cameraX2;
                    cursorSprite.y = drawY + cameraY2;
                    cursorSprite.paint(dst, 0);
                    y = spriteTop + (8 + (Actor.frameHeight[27][Actor.animFrames[27][11][cursorSprite.frame]] & 255));
                } else {
                    y += 22 + (Actor.frameHeight[27][Actor.animFrames[27][11][0]] & 255);
                }
            }
            int panelOffset = 0;
            int panelX = panelOffset + 3;
            int panelTop = y - 2;
            // The score panel fits 7 rows of 13 pixels, and the stats panel fits 6 rows of 9.
            int panelHeight = 95;
            if (currentMenu == 18) {
                panelHeight = 58;
            }
            // Outline and stripes only; filled is false, so the fill colour 0 is not drawn.
            drawPanel(dst, panelX, panelTop, 126, panelHeight, 13462801, 5580324, 0, false);
            if (currentMenu == 18) {
                int row = 0;
                while (row <= 5) {
                    // Rows 0 to 5 use texts 144 to 149 and bestScores[0..5]. Only row 4 can show a
                    // minus sign.
                    y = drawLabelledValue(dst, y, getText(row + 144), bestScores[row], row != 4);
                    row++;
                }
                // The bonus row (text 150) appears after a 9-pixel gap, and only in the sprite
                // layout.
                if (saveRecord[5] == 1) {
                    y += 9;
                    drawLabelledValue(dst, y, getText(150), bonusPoints, true);
                }
            } else {
                // Sets animation 4 first so that rankX comes from a frame of that animation.
                cursorSprite.setAnimation(4, 0);
                int rankX = 5 - (Actor.frameOffsetX[27][Actor.animFrames[27][4 + cursorSprite.variant][cursorSprite.frame]] & 255);
                // Shows seven rows starting at mode, never past row 9. For example, mode 3 shows
                // rows 3 to 9.
                int lastRow = mode + 7;
                if (lastRow > 10) {
                    lastRow = 10;
                }
                for (int row = mode; row < lastRow; row++) {
                    // The rank value picks animation 4+rank for this row's badge.
                    cursorSprite.setAnimation(4 + playerRank[row], 0);
                    int rankY = y - (Actor.frameOffsetY[27][Actor.animFrames[27][4 + cursorSprite.variant][cursorSprite.frame]] & 255);
                    cursorSprite.x = rankX + cameraX2;
                    cursorSprite.y = rankY + cameraY2;
                    dst.setClip(0, 0, 132, 176);
                    cursorSprite.paint(dst, 0);
                    // Centres the text on the badge by half of the frame height minus 7. For
                    // example, a 13-pixel frame gives an offset of 3.
                    int textY = rankY + (((Actor.frameHeight[27][Actor.animFrames[27][4 + cursorSprite.variant][cursorSprite.frame]] & 255) - 7) >> 1);
                    // Row number, name at x 30, then the score, with 22, 132 and 127 as their
                    // drawText width arguments.
                    drawText(dst, String.valueOf(row + 1), 0, textY, (byte) 4, 8, 22);
                    drawText(dst, entries[row], 30, textY, (byte) 4, 4, 132);
                    drawText(dst, new StringBuffer().append("").append(playerScores[row]).toString(), 0, textY, (byte) 4, 8, 127);
                    y += 13;
                }
                // The up arrow shows while rows are hidden above (mode > 0), and the down arrow
                // while rows remain below (mode < 3).
                drawArrows(dst, mode > 0, mode + 7 < 10);
            }
            flags[2] = false;
        }
    }
}
