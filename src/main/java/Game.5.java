/*
 * Runs a MIDP game canvas: a loop on its own thread draws frames until quit is set, and static
 * state shared by all methods holds the level, HUD, camera and cursor. The active actor is always
 * read as World.actorList[activeIndex], and the cursor Actor is the point the player steers.
 * Numbered entries of flags tell the drawing code when the bottom bar must be repainted.
 * resetLevel prepares this state before play, and showMessage must run before drawMessages can
 * show any text. updateCamera and moveBy keep the camera and cursor inside world and screen
 * limits, calling clampCameraToView where needed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * As a Runnable, run is the body of the game thread. Almost all state is static, so every method
 * reads and writes the same values without passing them around.
 */
public final class Game extends GameCanvas implements Runnable {

    // camera positions
    public static int cameraX = 0;
    public static int cameraY = 0;

    public static boolean paused = false;
    public static boolean soundEnabled = false;
    /**
     * Indexed switches shared across methods: 8 starts the line pan in updateCamera, 9 asks for a
     * score redraw, 10 and 11 force a full bottom-bar repaint, 19 and 20 change how the camera
     * treats the cursor, 16 freezes the indicator animation.
     */
    public static boolean[] flags = new boolean[28];

    public static ByteArrayInputStream[] soundStreams = null;
    public static int[] defaultCounts = null;
    public static Player musicPlayer = null;
    private static int tickCount = 0;
    public static final short[] boundsOffsets = {0, 0, 127, 0, 127, 0, 127};
    public static final short[] valueTable;
    public static int selection;
    public static int inputDelay;
    public static boolean needsRedraw;
    public static short eventId;
    public static Actor currentActor;
    public static short[] levelData;
    private static byte typeDisable;
    private static byte phase;
    public static byte stage;
    public static InputStream resourceStream;
    public static byte[] levelBytes;
    public static int[] tableValues;
    public static boolean quit;
    public static boolean hidden;
    public static int screenState;
    public static byte gameMode;
    public static long startTime;

    // state of the stepwise camera pan towards (targetX, targetY)
    public static int lineError;
    public static int stepX;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    public static int deltaX;
    public static int deltaY;

    /**
     * Grows through incrementSpeed; moveBy turns it into a per-press step of (speedCap >> 2) + 1
     * pixels.
     */
    public static short speedCap;
    public static int selectedIndex;
    public static int hoverIndex;
    private static int loadStep;
    public static int[] eventValues;
    public static final byte[][] levelTables;
    public static int subState;
    /**
     * One redraw flag per HUD slot; drawGameScreen draws a slot only while its flag is true and
     * then clears it.
     */
    public static boolean[] newSelectHp;
    /**
     * Frames left before upTimer drops by one; showMessage sets both, and drawMessages counts them
     * down.
     */
    public static int delayRetract;
    public static int upTimer;
    public static int axisToMove;
    public static final short[] offsetTable;
    public static boolean[] featureFlags;
    public static boolean[] slotFlags;
    public static Image[] animImages;
    public static byte[] stageData;
    /**
     * -1 means none; while it is 0 or more, drawGameScreen and the normal camera follow return
     * early.
     */
    public static short activeFighter;
    public static int resultValue;
    public static byte activeIndex;
    private static int waitTicks;
    private static int[] savedValues;
    public static Actor bossSprite;
    public static Actor[] hudActors;
    public static byte[][] layoutData;
    public static byte selectedWorld;
    public static Actor cursor;
    public static Actor hudBar;
    public static byte option;
    public static long lastTime;
    public static int scrollOffset;
    public static String message;
    public static short elapsed;
    public static byte selectedOption;
    public static short[] lowerLeftHp;
    public static short[] lowerLeftHpBackup;
    public static short counter;
    public static final short[] timingTable;
    public static byte menuIndex;
    public long lastFrameTime;
    public static int cursorStep;
    public static byte switchFrame;
    public static int stepCount;
    /**
     * Number of entries of lines that drawMessages draws; showMessage resets it to 0 before
     * wrapping the text.
     */
    public static int messageLineCount;
    private static String[] lines;

    // ===================================================================================================================================================================

    // resets the per-level state before a level starts
    private static final void resetLevel() {
        // Values are set in dependency order: newSelectHp is allocated before resetDrawFlags fills
        // it, since that method loops over the array.
        cursor.linkedIndex = -1;
        if (gameMode == 3) {
            Actor.startDelay = 15;
        }
        // flags[25] mirrors whether option is nonzero when the level starts.
        flags[25] = option != 0;
        selectedOption = -1;
        Actor.hudOffsetX = -10;
        Actor.hudOffsetY = -28;
        Actor.hudBaseY = -21;
        Actor.hudLimitX = 146;
        Actor.hudLimitY = 110;
        Actor.selectedSlot = -1;
        // Copies the default value and maximum of each of the three slots, so changes made in one
        // level do not carry into the next.
        for (int i = 0; i < 3; i++) {
            Actor.slotValues[i] = Actor.defaultSlotValues[i];
            Actor.slotMaxValues[i] = Actor.defaultSlotMaxValues[i];
        }
        Actor.lives = 4;
        Actor.maxLives = 4;
        for (int i = 0; i < 3; i++) {
            Actor.slotActive[i] = false;
        }
        subState = 0;
        flags[9] = gameMode != 3;
        // A fresh array plus resetDrawFlags marks all three HUD slots as needing a redraw on the
        // first frame.
        newSelectHp = new boolean[3];
        resetDrawFlags();
        Actor.hudDirty = true;
        resetObjects();
        featureFlags = new boolean[7];
        slotFlags = new boolean[3];
        if (gameMode == 3) {
            featureFlags[0] = true;
        } else {
            featureFlags[0] = false;
        }
        Actor.itemStates = new byte[9];
        Actor.itemX = new short[9];
        Actor.itemY = new short[9];
        for (int i = 0; i < 9; i++) {
            Actor.itemStates[i] = 0;
            Actor.itemY[i] = 0;
            Actor.itemX[i] = 0;
        }
        Actor.slotCounters[2] = 0;
        Actor.slotCounters[1] = 0;
        Actor.slotCounters[0] = 0;
        // flags[20] is cleared and then reassigned, so its final value is simply whether gameMode
        // is 4.
        flags[20] = false;
        flags[19] = false;
        flags[13] = false;
        flags[20] = gameMode == 4;
        elapsed = 0;
        // flags[11] set to true makes the first drawGameScreen call repaint the whole bottom bar
        // rather than take its fast path.
        flags[11] = true;
        flags[14] = true;
        // With no fighter and no selection, the camera and HUD follow the active actor from the
        // first frame.
        activeFighter = -1;
        hoverIndex = -1;
        selectedIndex = -1;
        paused = false;
        soundEnabled = false;
    }

    // ===================================================================================================================================================================

    // the main game loop
    public final void run() {
        // Cleared on entry so the loop restarts even if an earlier run ended by setting quit.
        quit = false;
        while (!quit) {
            // more than 3 seconds since the last frame: treat it as hidden
            if (System.currentTimeMillis() - lastFrameTime > 3000L) {
                hideNotify();
            }
            // Yielding each pass lets other threads, such as input or media, run between frames.
            Thread.yield();
            // Counts down once per loop pass, so the delay is measured in frames, not
            // milliseconds.
            if (inputDelay > 0) {
                inputDelay--;
            }
            // The timestamp is taken after the 3-second check, so only a stall between two passes
            // can trigger hideNotify.
            lastFrameTime = System.currentTimeMillis();

            // While visible, one frame is drawn per pass; while hidden, showNotify is called on
            // every pass instead.
            if (!hidden) {
                renderTick();
                continue;
            }
            showNotify();
        }
        // Reached only once quit is true; the MIDlet is then destroyed unconditionally.
        CMIDlet.instance.destroyApp(true);
    }

    // ===================================================================================================================================================================

    // reads a resource whose content is prefixed by its 4-byte little-endian length
    public static final byte[] readResource(String paramString) {
        byte[] tempArray = null;
        try {
            resourceStream = paramString.getClass().getResourceAsStream(paramString);

            // get above bytes and store them into 1 int variable
            int contentSize = (resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8) + (((resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8)) << 16);

            // initialize size
            tempArray = new byte[contentSize];

            // read the content and store
            new DataInputStream(resourceStream).readFully(tempArray);

            resourceStream.close();
            resourceStream = null;
        } catch (Exception localException) {
        }

        return tempArray;
    }

    // ===================================================================================================================================================================

    // draws a part of an image and restores the clip of the current screen afterwards
    public static final void drawSprite(Graphics g, byte imgType, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, int flip, boolean fullRedraw) {
        // Culling: nothing is drawn when the rectangle lies fully left of or above the screen, or
        // starts at x 176 or beyond; rows from y 207 down are skipped unless fullRedraw is set.
        if ((((x + clipWidth) >= 0) && ((y + clipHeight) >= 0)) && (x < 176) && ((y < 207) || fullRedraw)) {
            // paint only if not null
            if (animImages[imgType] == null) {
                return;
            }
            // manage sprite flipping
            if (flip != 0) {
                // Mirrors the source rectangle across the image width: an image 64 wide with clipX
                // 8 and clipWidth 16 gives 64 - 8 - 16 = 40.
                clipX = animImages[imgType].getWidth() - clipX;
                clipX -= clipWidth;
            }

            // clipRect intersects with the current clip, so only the clipWidth by clipHeight
            // window at (x, y) shows the image.
            g.clipRect(x, y, clipWidth, clipHeight);
            // draw the image
            g.drawImage(animImages[imgType], x - clipX, y - clipY, 20);

            // The narrowed clip has to be widened again for later draws, and the width chosen
            // depends on the current screen: full screen, the band from y 42 in mode 1, a 24-pixel
            // row in mode 2, or the play area above the bar.
            if (fullRedraw == false) {
                if ((screenState == 3) || (screenState == 5) || (screenState == 7)) {
                    g.setClip(0, 0, 176, 207);
                } else if (gameMode == 1) {
                    g.setClip(0, 42, 176, 94);
                } else if (gameMode == 2) {
                    if ((phase == 1) && (typeDisable == 2)) {
                        g.setClip(0, 0, 176, 174);
                    } else {
                        // Row strip 24 pixels high whose bottom edge is at rowY(phase,
                        // typeDisable).
                        g.setClip(0, rowY(phase, typeDisable) + -24, 176, 24);
                    }
                } else {
                    g.setClip(0, 0, 176, 174);
                }
            } else {
                // update to cover the main screen
                g.setClip(0, 0, 176, 207);
            }
        }
    }

    // ===================================================================================================================================================================

    // prepares a text to be shown in the bottom bar
    public static final void showMessage(int messId) {
        messageLineCount = 0;
        String msg;
        if ((msg = getText(messId)) != null) {
            wrapText(msg, 172);
            // Spreads the 8-pixel lines evenly over the 33-pixel bar: with 2 lines the gap is (33
            // - 16) / 3 = 5, so the lines sit at y 179 and 192.
            axisToMove = (33 - (messageLineCount << 3)) / (messageLineCount + 1);
            delayRetract = 4;
            // Odd and even values alternate, and even ones show the text: 1 line gives 6, so the
            // text appears three times; 3 lines give (3 + 2) << 1 = 10.
            upTimer = (3 + ((messageLineCount > 1) ? messageLineCount - 1 : 0)) << 1;
        } else {
            // Without text both timers are zero, so drawMessages returns false at once and the
            // normal HUD is drawn.
            delayRetract = 0;
            upTimer = 0;
        }

    }

    // ===================================================================================================================================================================

    // this function when called after calling showMessage(), display the messages on the screen
    private static final boolean drawMessages(Graphics drawBuffer) {
        // draw only if messages are left to draw
        if (upTimer > 0) {
            // clip and paint
            drawBuffer.setClip(0, 174, 176, 33);
            // Clears the bar first, because the blinking phases rely on the text disappearing.
            drawBuffer.setColor(0x0);
            drawBuffer.fillRect(0, 174, 176, 33);

            // draw lowest bar
            drawHud2(drawBuffer);

            // the text blinks: it is drawn only on even steps
            if ((upTimer & 1) == 0) {
                int ii = 174 + axisToMove;
                for (int i = 0; i < messageLineCount; i++) {
                    drawText(drawBuffer, lines[i], 0, ii, (byte) 4, 1, 176);
                    ii += 8 + axisToMove;
                }
            }
            // Timing: from 4 a phase lasts 5 calls, and odd phases get 2, so 3 calls; with upTimer
            // 6 the text shows for 5 frames and hides for 3, three times over, for 24 calls in
            // total.
            if (--delayRetract < 0) {
                upTimer--;
                delayRetract = (upTimer & 1) == 0 ? 4 : 2;
            }
            if (upTimer <= 0) {
                // The message covered the normal panel, so a full repaint is requested once it
                // ends.
                flags[11] = true;
            }
            // true tells drawGameScreen that the bar is taken and nothing else should be drawn
            // there this frame.
            return true;
        } else {
            return false;
        }
    }

    // ===================================================================================================================================================================

    public static final void resetDrawFlags() {
        // Requires newSelectHp to be allocated; resetLevel does this just before calling.
        for (int i = 0; i < newSelectHp.length; i++) {
            newSelectHp[i] = true;
        }
    }

    // ===================================================================================================================================================================

    // draws the bottom bar
    private static final void drawHud2(Graphics g) {
        // Places the bar at the bottom of the current view, 174 pixels below the camera's top
        // edge.
        hudBar.setPosition(cameraX, cameraY + 207 - 33);
        // Sprite index 12 selects animation 11 for the bar; every other sprite uses animation 4.
        if (hudBar.spriteIndex == 12) {
            hudBar.sprite.setAnim(11, 0);
        } else {
            hudBar.sprite.setAnim(4, 0);
        }
        hudBar.sprite.paint(g, 0);
    }

    // ===================================================================================================================================================================

    // Handles the panel on the bottom of the screen
    private static final void drawGameScreen(Graphics buffer) {
        // Modes 0, 3 and 4 draw a panel for the active actor; modes 1 and 2 use the counter
        // display further down.
        if ((gameMode == 0) || (gameMode == 3) || (gameMode == 4)) {

            // while a message is shown, nothing else is drawn here
            if (drawMessages(buffer)) {
                return;
            }

            if (activeFighter >= 0) {
                return;
            }

            Actor playerObj = World.actorList[activeIndex];

            // check if the whole panel has to be redrawn
            if ((Actor.flashTimer > 0) || (Actor.collisionTimer > 0) || (subState == 7) || (playerObj == null) || (playerObj.health <= 0)) {
                flags[12] = true;
                flags[11] = true;
            }
            // clip hud area
            buffer.setClip(0, 174, 176, 33);

            if (flags[19]) {
                flags[11] = true;
            }

            // Fast path: when no full repaint is pending, only the scores are redrawn, and only
            // once, because flags[9] is cleared after drawing.
            if ((!flags[11]) && (!flags[10]) && (gameMode != 4)) {
                if ((flags[9]) && (gameMode != 4)) {
                    drawScores(buffer);
                    flags[9] = false;
                }
            } else { // else draw everything

                buffer.setColor(0);

                if (playerObj != null) {
                    if (gameMode == 3) {
                        drawOverlay(buffer);
                    } else {
                        drawPanel(buffer);
                    }
                }

                // Clearing both flags means later frames take the fast path until something
                // requests a repaint again.
                flags[10] = false;
                flags[11] = false;
            }

            if (playerObj != null) {

                // A positive cooldown on the player is shown by the red frame around the play
                // area.
                if (playerObj.cooldown > 0) {
                    drawBorder(buffer);
                }

                if (gameMode == 3) {
                    hudBar.sprite.frame = hudBar.animFrame3 + 1;
                    if (newSelectHp[0]) {
                        Actor.drawBar(buffer, (byte) 0, (short) 66, (short) 188, (short) 66, (short) 4);
                        newSelectHp[0] = false;
                        playerObj.nudge();
                    }
                } else if ((gameMode == 0) || (gameMode == 4) || (flags[19])) {
                    hudBar.sprite.setAnim(6 + playerObj.type, 0);
                    if (gameMode != 4) {
                        // Only slots flagged in newSelectHp are redrawn, and each flag is cleared
                        // once drawn.
                        for (byte ii = 0; ii < 3; ii++) {
                            if (newSelectHp[ii]) {
                                Actor.drawSlot(buffer, ii);
                                newSelectHp[ii] = false;
                            }
                        }
                    }
                }

                // set clip to full size
                buffer.setClip(0, 0, 176, 207);

                hudBar.setPosition(cameraX, cameraY + 207 - 33);
                hudBar.sprite.paint(buffer, 0);
            }

            return;
        } else if ((gameMode == 1) || (gameMode == 2)) {
            // flags[10] triggers the one-time repaint of the whole bar background; frame 1 is used
            // in mode 2 and frame 0 in mode 1.
            if (flags[10]) {

                hudBar.sprite.frame = gameMode == 2 ? 1 : 0;

                // clip hud area
                buffer.setClip(0, 174, 176, 33);
                buffer.setColor(0);

                buffer.fillRect(0, 174, 176, 33);

                hudBar.setPosition(cameraX, 174);
                hudBar.sprite.paint(buffer, hudBar.sprite.layer);

                flags[10] = false;
            }

            if (newSelectHp[0]) {
                Actor.drawBar(buffer, (byte) 0, (short) 13, (short) 185, (short) 68, (short) 5);
                newSelectHp[0] = false;
                hudBar.sprite.frame = 2;
                hudBar.setPosition(cameraX, 174);
                hudBar.sprite.paint(buffer, hudBar.sprite.layer);
            }

            // Frame 3 of the bar is painted every frame on top of the background.
            hudBar.sprite.frame = 3;
            hudBar.setPosition(cameraX, 174);
            hudBar.sprite.paint(buffer, hudBar.sprite.layer);

            // Shows the difference between lowerLeftHp[0] and its backup, placed at the first
            // hotspot of animation 2 of sprite 18, shifted right by a third of the frame width and
            // offset down by the bar's top at 174.
            drawText(buffer, (lowerLeftHp[0] - lowerLeftHpBackup[0]) + "", (Sprite.hotX[18][2][0] & 0xff) + Sprite.frameWidths[18][Sprite.frameIndex[18][2][0]] / 3,
                    174 + Sprite.hotY[18][2][0], (byte) 4, 4, 20);
            if (gameMode == 2) {
                // Mode 2 also shows lowerLeftHp[4] at the second hotspot, shifted right by half
                // the frame width.
                drawText(buffer, lowerLeftHp[4] + "", (Sprite.hotX[18][2][1] & 0xff) + (Sprite.frameWidths[18][Sprite.frameIndex[18][2][1]] >> 1),
                        174 + Sprite.hotY[18][2][1], (byte) 4, 4, 20);
            }

            // redraw border
            if ((World.actorList[0] != null) && (gameMode == 2) && (World.actorList[0].cooldown > 0)) {
                drawBorder(buffer);
            }
        }
    }

    // ===================================================================================================================================================================

    // draws a red frame around the play area
    private static final void drawBorder(Graphics g) {
        // Limits the frame to the 176 by 174 play area so it never paints over the bottom bar.
        g.setClip(0, 0, 176, 174);

        int ii = 0;
        g.setColor(0xff0000); // red
        // Four 4-pixel strips: top, left, bottom starting at y 170, and right starting at x 172.
        g.fillRect(ii, ii, 176, 4);
        g.fillRect(ii, ii, 4, 174);
        g.fillRect(ii, 170, 176, 4);
        g.fillRect(176 - 4, ii, 4, 174);
    }

    // ===================================================================================================================================================================

    // keeps the cursor and the active actor on one screen
    private static final void clampCameraToView() {
        int playerX = cursor.sprite.posX;
        int playerY = cursor.sprite.posY;

        // The origin values are offsets from a sprite's position to its frame's top-left corner;
        // boxW and boxH are the frame's box size.
        short halfWidth = (short) (Sprite.originX[cursor.spriteIndex][Sprite.frameRefs[cursor.spriteIndex][cursor.sprite.frame][0]] & 0xff);
        short halfHeight = (short) (Sprite.originY[cursor.spriteIndex][Sprite.frameRefs[cursor.spriteIndex][cursor.sprite.frame][0]] & 0xff);
        short defHalfW = Sprite.boxW[cursor.spriteIndex][Sprite.frameRefs[cursor.spriteIndex][cursor.sprite.frame][0]];
        short defHalfH = Sprite.boxH[cursor.spriteIndex][Sprite.frameRefs[cursor.spriteIndex][cursor.sprite.frame][0]];

        short leftX = (short) (World.actorList[activeIndex].sprite.posX - (Sprite.originX[World.actorList[activeIndex].spriteIndex][Sprite.frameRefs[World.actorList[activeIndex].spriteIndex][World.actorList[activeIndex].sprite.frame][0]] & 0xff));
        short topY = (short) (World.actorList[activeIndex].sprite.posY - (Sprite.originY[World.actorList[activeIndex].spriteIndex][Sprite.frameRefs[World.actorList[activeIndex].spriteIndex][World.actorList[activeIndex].sprite.frame][0]] & 0xff));
        short rightX = (short) (leftX + Sprite.boxW[World.actorList[activeIndex].spriteIndex][Sprite.frameRefs[World.actorList[activeIndex].spriteIndex][World.actorList[activeIndex].sprite.frame][0]]);
        short bottomY = (short) (topY + Sprite.boxH[World.actorList[activeIndex].spriteIndex][Sprite.frameRefs[World.actorList[activeIndex].spriteIndex][World.actorList[activeIndex].sprite.frame][0]]);

        // Each axis pulls the cursor back so the span reaches the limit exactly: rightX 300,
        // cursor box 10, origin 5 and posX 100 give 205 > 176, so posX becomes 300 + 10 - 5 - 176
        // = 129.
        if (((rightX - cursor.sprite.posX) + defHalfW) - halfWidth > 176) {
            cursor.sprite.posX = (((rightX + defHalfW) - halfWidth) - 176);
        } else if (((cursor.sprite.posX - leftX) + defHalfW) - halfWidth > 176) {
            cursor.sprite.posX = (((leftX - defHalfW) + halfWidth) + 176);
        }
        if (((bottomY - cursor.sprite.posY) + defHalfH) - halfHeight > 174) {
            // 207 - 33 equals the 174-pixel play height, so both vertical branches use the same
            // limit as the test above.
            cursor.sprite.posY = (((bottomY + defHalfH) - halfHeight) - 207 + 33);
        } else if (((cursor.sprite.posY - topY) + defHalfH) - halfHeight > 174) {
            cursor.sprite.posY = (((topY - defHalfH) + halfHeight) + 207 - 33);
        }

        // Only an actual move sets needsRedraw.
        if ((playerX != cursor.sprite.posX) || (playerY != cursor.sprite.posY)) {
            needsRedraw = true;
        }
    }

    // ===================================================================================================================================================================

    private static final void updateCamera() {
        int moveXUnused = 0;
        int moveY = 0;
        Actor cameraObject = World.actorList[activeIndex];
        int moveX;

        // Only mode 1 scrolls, and only sideways, following the cursor; in mode 2 the camera stays
        // where it is.
        if ((gameMode != 0) && (gameMode != 3) && (gameMode != 4)) {
            if (gameMode != 1) {
                return;
            }
            moveX = cursor.sprite.posX;
            // 88 is half the 176-pixel width, so the tracked point ends up centred; the result is
            // then kept within 0 to World.maxIndex.
            moveX -= 88;
            if (moveX < 0) {
                moveX = 0;
            }
            if (moveX > World.maxIndex) {
                moveX = World.maxIndex;
            }
        } else {
            // Without an active actor the camera keeps its last position.
            if (cameraObject == null) {
                return;
            }
            moveX = cameraObject.sprite.posX;
            moveY = cameraObject.sprite.posY;

            // Type 3 actors are followed directly and centred; 87 is used for the vertical half of
            // the view.
            if (cameraObject.type == 3) {
                moveX -= 88;
                if (moveX < 0) {
                    moveX = 0;
                }
                if (moveX > World.maxIndex) {
                    moveX = World.maxIndex;
                }

                moveY -= 87;
                if (moveY <= 0) {
                    moveY = 0;
                } else if (moveY >= World.bottomLimit) {
                    moveY = World.bottomLimit;
                }
            } else if (!flags[8]) {
                if (activeFighter >= 0) {
                    return;
                }
                // center between the actor and the cursor
                int cursorX = cursor.sprite.posX;
                int cursorY = cursor.sprite.posY;
                // Midpoint of actor and cursor: actor at x 100 and cursor at 160 give 160 - (60 >>
                // 1) = 130.
                moveX = cursorX > moveX ? cursorX - ((cursorX - moveX) >> 1) : moveX - ((moveX - cursorX) >> 1);
                moveY = cursorY > moveY ? cursorY - ((cursorY - moveY) >> 1) : moveY - ((moveY - cursorY) >> 1);
                // With flags[19] set, a type 1 actor lets the camera follow the cursor alone.
                if ((cameraObject.type == 1) && (flags[19])) {
                    moveX = cursor.sprite.posX;
                    moveY = cursor.sprite.posY;
                }
                moveX -= 88;
                moveY -= 87;
                if ((cameraObject.type != 1) || (!flags[20])) {
                    // clampCameraToView moves the cursor, not the camera, so the camera target
                    // already computed this frame is unchanged.
                    clampCameraToView();
                }
                if (flags[20]) {
                    flags[19] = true;
                }
                if (moveX < 0) {
                    moveX = 0;
                } else if (moveX > World.maxIndex) {
                    moveX = World.maxIndex;
                }

                if (moveY <= 0) {
                    moveY = 0;
                } else if (moveY >= World.bottomLimit) {
                    moveY = World.bottomLimit;
                }
            } else {
                // pan towards the target, at most 15 steps of a line per frame
                int yDist = Math.abs(cameraY - targetY);
                int xDist = Math.abs(cameraX - targetX);
                if ((yDist < 15) && (xDist < 15)) {
                    flags[8] = false;
                    return;
                }

                // At most 15 single steps per frame, so a long pan takes several frames.
                int loopCount = 15;
                moveX = cameraX;
                moveY = cameraY;
                // Each pass moves the longer axis by its step and adds the other axis's delta to
                // lineError; once the error is not negative, the other axis also steps and the
                // error drops by the longer axis's delta.
                if (deltaX > deltaY) {
                    for (; (moveX != targetX) && (loopCount > 0); loopCount--) {
                        if (lineError >= 0) {
                            moveY += stepY;
                            lineError -= deltaX;
                        }
                        moveX += stepX;
                        lineError += deltaY;
                    }
                } else {
                    for (; (moveY != targetY) && (loopCount > 0); loopCount--) {
                        if (lineError >= 0) {
                            moveX += stepX;
                            lineError -= deltaY;
                        }
                        moveY += stepY;
                        lineError += deltaX;
                    }
                }
            }
        }

        // update the camera final position here
        cameraX = moveX;
        cameraY = moveY;
    }

    // ===================================================================================================================================================================

    // increment the speed of camera/keys
    private static final void incrementSpeed() {
        // Starting from 0, speedCap rises in steps of 3 and stops at 60 after 20 calls, which
        // makes the largest moveBy step (60 >> 2) + 1 = 16 pixels.
        if (speedCap < 59) {
            speedCap += 3;
        }
    }

    // ===================================================================================================================================================================

    // with keyPressed set, checks the cursor is on screen and pushes it away from the active actor when too close;
    // otherwise clamps the cursor target to the screen
    public static final boolean moveTargetTowards(boolean keyPressed, int moveX, int moveY) {
        // Screen position of the active actor, in the same coordinates as the cursor target.
        int dirX = World.actorList[activeIndex].sprite.posX - cameraX;
        int dirY = World.actorList[activeIndex].sprite.posY - cameraY;
        int distance = 0;
        int left = 0;
        int top = 0;
        int bottom = 0;
        if (keyPressed) {
            // The target only counts if it lies on screen, with 176 and 174 themselves included.
            if (cursor.targetX >= 0 && cursor.targetY >= 0 && cursor.targetX <= 176 && cursor.targetY <= 174) {
                int deltaX = dirX - cursor.targetX;
                int deltaY = dirY - cursor.targetY;
                int sqDist;
                // A squared distance below 1499 means the target is within about 38 pixels of the
                // actor, so it is pushed aside.
                if ((sqDist = deltaX * deltaX + deltaY * deltaY) < 1499) {
                    if (moveX != 0) { // move in y direction
                        if (cursor.targetY < dirY) {
                            cursor.targetY = cursor.targetY - 8;
                        } else {
                            cursor.targetY = cursor.targetY + 8;
                        }
                    } else { // move in x direction
                        int currMode;
                        // Frames other than 6 and 0 push the target by 10 pixels instead of 8.
                        if ((currMode = World.actorList[activeIndex].sprite.frame) != 6 && currMode != 0) {
                            cursorStep = 10;
                        } else {
                            cursorStep = 8;
                        }
                        if (cursor.targetX < dirX) {
                            cursor.targetX = cursor.targetX - cursorStep;
                        } else {
                            cursor.targetX = cursor.targetX + cursorStep;
                        }
                    }
                }
                return true;
            }
            // moveBy reacts to false by taking back the move it just made.
            return false; // out from screen
        }
        // Without a key press, the target is only clamped to the range 0 to 175 by 0 to 173.
        if (cursor.targetX < 0) {
            cursor.targetX = 0;
        }
        if (cursor.targetY < 0) {
            cursor.targetY = 0;
        }
        if (cursor.targetX >= 176) {
            cursor.targetX = 175;
        }
        if (cursor.targetY >= 174) {
            cursor.targetY = 173;
        }
        return true;
    }

    // ===================================================================================================================================================================

    // maps an angle to an animation direction
    private static final int keyToDirection(int pressedKey) {
        // Only these exact angles match and any other value gives 0. Angles past 90 come from 180
        // - bucketFor(180 - b) in moveBy, so 45/135, 65/115 and 80/100 form mirrored pairs.
        switch (pressedKey) {
            case 45: {
                return 4;
            }
            case 65: {
                return 3;
            }
            case 80: {
                return 2;
            }
            case 90: {
                return 1;
            }
            case 100: {
                return 7;
            }
            case 115: {
                return 6;
            }
            case 135: {
                return 5;
            }
            default: {
                return 0;
            }
        }
    }

    // ===================================================================================================================================================================

    // moves the cursor, or the aim of a carried actor, by the pressed direction
    public static final void moveBy(int moveX, int moveY) {
        Actor playerObj = World.actorList[activeIndex];

        // Mode 3 moves the target by the raw amount and undoes it when moveTargetTowards reports
        // the target off screen.
        if (gameMode == 3) {
            cursor.targetX += moveX;
            cursor.targetY += moveY;
            if (!moveTargetTowards(true, moveX, moveY)) {
                cursor.targetX -= moveX;
                cursor.targetY -= moveY;
            }
            return;
        }

        int offset = 0;
        Actor normalSprite = null;
        // A player in state 12 whose sprite index is not 11 steers its owner's aim instead of
        // moving the cursor.
        boolean carryable = playerObj != null && playerObj.state == 12 && playerObj.spriteIndex != 11;
        flags[14] = true;
        // The step keeps the sign of the input: with speedCap 12 a press to the right moves (12 >>
        // 2) + 1 = 4 pixels, and a press to the left moves -4.
        int newX = moveX > 0 ? (speedCap >> 2) + 1 : moveX == 0 ? 0 : -(speedCap >> 2) - 1;
        int newY = moveY > 0 ? (speedCap >> 2) + 1 : moveY == 0 ? 0 : -(speedCap >> 2) - 1;

        if (carryable) {
            (normalSprite = World.actorList[playerObj.ownerEntityId]).aimPoint[0] -= newY;
            newX = moveX == 0 ? 0 : moveX > 0 ? -5 : 5;
            normalSprite.bobOffset += newX;
        } else {
            cursor.sprite.posX += newX;
            cursor.sprite.posY += newY;
        }

        if ((gameMode != 4) && (gameMode != 0)) {
            if (gameMode == 1) {
                // Mode 1 keeps the cursor 16 pixels inside both ends of the scrolled world and
                // within y 43 to 131.
                if (cursor.sprite.posX >= World.maxIndex + 176 - 15) {
                    cursor.sprite.posX = World.maxIndex + 176 - 15 - 1;
                }
                if (cursor.sprite.posY >= 132) {
                    cursor.sprite.posY = 131;
                }
                if (cursor.sprite.posX < 15) {
                    cursor.sprite.posX = 16;
                }
                if (cursor.sprite.posY < 42) {
                    cursor.sprite.posY = 43;
                    return;
                }
            } else if (gameMode == 2) {
                if (cursor.sprite.posX >= 176) {
                    cursor.sprite.posX = 175;
                }
                if (cursor.sprite.posY >= 174) {
                    cursor.sprite.posY = 173;
                }
                if (cursor.sprite.posX < 0) {
                    cursor.sprite.posX = 1;
                }
                if (cursor.sprite.posY < 0) {
                    cursor.sprite.posY = 1;
                }
            }
        } else {
            if (carryable) {
                // undo the change when the aim leaves its range
                if ((normalSprite.aimPoint[0] < 44) || (normalSprite.aimPoint[0] > 109)) {
                    normalSprite.aimPoint[0] += newY;
                }
                if ((normalSprite.bobOffset < 40) || (normalSprite.bobOffset > 140)) {
                    normalSprite.bobOffset -= newX;
                }

                // place the cursor on the circle around the carried actor
                cursor.sprite.posX = normalSprite.sprite.posX + cosFixed(normalSprite.bobOffset) * normalSprite.aimPoint[0] / 10000000;
                cursor.sprite.posY = normalSprite.sprite.posY - sinFixed(normalSprite.bobOffset) * normalSprite.aimPoint[0] / 10000000;

                // Angles above 90 are mirrored through 180 before bucketing, so both sides of
                // vertical map to matching directions.
                int angle = normalSprite.bobOffset <= 90 ? bucketFor(normalSprite.bobOffset) : 180 - bucketFor(180 - normalSprite.bobOffset);
                normalSprite.sprite.setAnim(keyToDirection(angle), normalSprite.sprite.rate);
                normalSprite.sprite.changed = true;
            }
            clampPlayer();
            if (!flags[19] && playerObj != null) {
                clampCameraToView();
            }

            // Apart from state 1, the player is turned to face the cursor after every move.
            if (playerObj != null && playerObj.state != 1) {
                cursor.state = 1;
                playerObj.direction = Actor.directionTo(cursor.sprite.posX - playerObj.sprite.posX, cursor.sprite.posY - playerObj.sprite.posY, false);
                return;
            }
        }
    }

    // ===================================================================================================================================================================

    // places the indicator on the active actor and turns it towards the cursor
    public static final void updateCursor() {
        if (flags[16]) {
            // While flags[16] is set, the indicator only shows frame switchFrame and is not moved.
            bossSprite.sprite.setAnim(switchFrame, 0);
            return;
        }
        byte spriteToUse = (byte) World.actorList[activeIndex].spriteIndex;
        short frame = Sprite.frameRefs[spriteToUse][World.actorList[activeIndex].sprite.frame][0];
        // half the size of the frame being used
        int xChange = (Sprite.frameWidths[spriteToUse][Sprite.frameIndex[spriteToUse][frame][0]] & 0xff) >> 1;
        int yChange = (Sprite.frameHeights[spriteToUse][Sprite.frameIndex[spriteToUse][frame][0]] & 0xff) >> 1;
        // Hotspot of the actor's current frame in world coordinates: position minus origin plus
        // hotspot offset, plus half the frame size to reach its centre.
        int newX = World.actorList[activeIndex].sprite.posX +
                -(Sprite.originX[spriteToUse][frame] & 0xff) +
                (Sprite.hotX[spriteToUse][frame][0] & 0xff) +
                xChange;
        int newY = World.actorList[activeIndex].sprite.posY +
                -(Sprite.originY[spriteToUse][frame] & 0xff) +
                (Sprite.hotY[spriteToUse][frame][0] & 0xff) +
                yChange;

        bossSprite.setPosition(newX, newY); // set the indicator position
        byte direction = Actor.directionTo(cursor.sprite.posX - newX, cursor.sprite.posY - newY, false);
        // Frames are numbered from 1 per direction, and the animation is set again only when the
        // direction changes, not on every frame.
        if (bossSprite.sprite.frame != (direction + 1)) {
            bossSprite.sprite.setAnim(direction + 1, 0);
        }
    }

}
