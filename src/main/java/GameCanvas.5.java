/*
 * Turns key input into cursor movement and unit orders, both on the map and on the 3x3 menu grid,
 * through static state shared by every method. handleFieldInput runs once per frame. It first
 * finishes actions left waiting in pendingActions, once the unit is back in state 0. It then moves
 * the cursor, or reads the cursor animation to choose which order the confirm bits start. Orders
 * that need a walk first only call moveTo and set a pending flag, so they finish on a later frame.
 * selectUnit and releaseSelectedUnit change which entity is driven, focusSelectedUnit brings the
 * cursor and camera to it, and setActionTarget records who acted and where.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int canvasState = 0;
    /**
     * Numbered switches read and written across these methods; for example, flags[21] is changed
     * only through setModeIndicator, and flags[19] and flags[20] are always cleared together.
     */
    public static boolean[] flags = new boolean[28];
    public static int gameSpeed = 1;
    public static Player[] soundPlayers = null;
    public static final short[] lookupTable;
    public static int tickCount;

    /* keys currently held, and keys newly pressed this frame */
    public static int keysHeld;
    /**
     * Key bits that went down this frame; several orders require keysHeld == keysPressed, which
     * means a fresh press with no other key still held.
     */
    public static int keysPressed;
    /**
     * When non-zero, it cancels a running actionTimer; it is cleared when the player switches
     * units.
     */
    public static int pendingKey;
    public static int timer;
    public static short textIndex;

    /* indicator sprite toggled between its two animations */
    public static Entity modeIndicator;
    public static boolean[] optionFlags;

    /* menu grid positions */
    public static short[] menuColumnX;
    public static short[] menuRowY;
    private static byte subState;
    public static byte screenId;
    public static final byte[] dataTable;
    /**
     * Values used here: 1 free cursor in menus, 2 grid cursor, 3 skips all field handling, 4
     * allows the secondary item without a stock check and skips setActionTarget.
     */
    public static byte controlMode;
    public static long currentTime;
    public static int menuColumn;
    public static int menuRow;
    /**
     * At 1 or below, the cursor going back to its plain animation after an order ends the action.
     */
    public static short missionIndex;

    /* last position a move order was given to */
    public static int lastTargetX;
    public static int lastTargetY;
    /**
     * 0 after a single-unit move and 1 after a group move, so the same spot can still be given to
     * the other kind of move.
     */
    public static byte lastMoveType;
    /**
     * Set by tryPush to -2, 0 or 2, with pushDirY set to -1, 0 or 1; handleFieldInput later reads
     * them to pick the push animation.
     */
    private static int pushDirX;
    private static int pushDirY;
    /**
     * Holds four ints: acting unit index, kind, x and y, written only by setActionTarget.
     */
    public static int[] actionTarget;

    /* x/y step for each of the facing directions */
    public static final byte[][] DIRECTIONS;
    public static int previousCursorAnim;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static boolean[] eventFlags;

    /* [0] push, [1] assist, [2] attack waiting for the unit to arrive */
    public static boolean[] pendingActions;
    public static short menuIndex;
    public static int activeCount;
    public static int entityCount;
    /**
     * Index into Level.entities; selectUnit cycles it through 0 to unitCount - 1.
     */
    public static byte selectedUnit;
    public static int unitCount;
    public static Entity selectionMarker;

    /* formation offsets used for group moves */
    public static short[] formationOffsets;
    /**
     * Indexed as [formationIndex][member]; a group move of three walks through the rows in order
     * and wraps at formationCount.
     */
    public static byte[][] formationX;
    public static byte[][] formationY;
    public static byte formationCount;
    public static byte formationIndex;
    public static Entity cursor;
    public static Entity targetMarker;
    public static Entity pathMarker;
    /**
     * Counts down by one per field frame from 15; a negative value means no timer is running.
     */
    public static byte actionTimer;
    public static byte markerAnim;

    /**
     * updateSelectionMarker()
     * <p/>
     * Place the marker above the selected unit, facing the cursor.
     *
     **/
    public static void updateSelectionMarker() {
        // While flags[16] is set, the marker only shows markerAnim and keeps its last position.
        if (flags[16]) {
            selectionMarker.sprite.setAnimation(markerAnim, 0);
            return;
        }
        byte type = (byte) Level.entities[selectedUnit].type;
        short frame = AnimData.animFrames[type][Level.entities[selectedUnit].sprite.animation][0];
        // The & 0xff reads the stored byte as 0..255, and the shift halves it, so a part 30 wide
        // gives 15.
        int halfWidth = (AnimData.partWidth[type][AnimData.frameParts[type][frame][0]] & 0xff) >> 1;
        int halfHeight = (AnimData.partHeight[type][AnimData.frameParts[type][frame][0]] & 0xff) >> 1;
        // Puts the marker at the centre of the frame's first part: for example, x 100 minus origin
        // 12 plus offset 4 plus half width 8 gives 100.
        int markerX = Level.entities[selectedUnit].sprite.x + -(AnimData.frameOriginX[type][frame] & 0xff)
                + (AnimData.partOffsetX[type][frame][0] & 0xff) + halfWidth;
        int markerY = Level.entities[selectedUnit].sprite.y + -(AnimData.frameOriginY[type][frame] & 0xff)
                + (AnimData.partOffsetY[type][frame][0] & 0xff) + halfHeight;
        selectionMarker.setPosition(markerX, markerY);
        // Facing is measured from the marker to the cursor, and the marker uses animation facing +
        // 1; animation 0 is only set in the flags[16] branch.
        byte facing = Entity.getDirection(cursor.sprite.x - markerX, cursor.sprite.y - markerY, false);
        // Only changes the animation when the facing changes, because setAnimation restarts at
        // frame 0.
        if (selectionMarker.sprite.animation != facing + 1) {
            selectionMarker.sprite.setAnimation(facing + 1, 0);
        }
    }

    /**
     * selectUnit()
     * <p/>
     * Select the given unit, or the next usable one when negative.
     *
     * @param index
     **/
    public static void selectUnit(short index) {
        // Limits the search to unitCount + 1 steps, so the loop ends even when every slot is empty
        // or type 11.
        int tries = 0;
        // Must run before selectedUnit changes, so the unit that is losing focus gets released.
        releaseSelectedUnit();
        if (index < 0) {
            do {
                // Wraps around; with unitCount 3, moving on from unit 2 gives unit 0.
                if (selectedUnit == unitCount - 1) {
                    selectedUnit = 0;
                } else {
                    selectedUnit++;
                }
                tries++;
            } while ((Level.entities[selectedUnit] == null || Level.entities[selectedUnit].type == 11)
                    && tries <= unitCount);
        } else {
            // A non-negative index is taken as given, even if that slot is empty or type 11.
            selectedUnit = (byte) index;
        }
        flags[11] = true;
        Entity.commandIndex = 0;
        // Only unit 1 keeps flags[19] and flags[20]; selecting any other unit clears both.
        if (selectedUnit != 1) {
            flags[19] = flags[20] = false;
        }
    }

    /**
     * focusSelectedUnit()
     * <p/>
     * Move the cursor in front of the selected unit.
     *
     **/
    public static void focusSelectedUnit() {
        if (Level.entities[selectedUnit] == null) {
            return;
        }
        // Puts the cursor 16 pixels ahead of the unit along its facing; a variant 3 unit leaves
        // the cursor where it is.
        if (Level.entities[selectedUnit].variant != 3) {
            cursor.setPosition(Level.entities[selectedUnit].sprite.x + (DIRECTIONS[Level.entities[selectedUnit].direction][0] << 4),
                    Level.entities[selectedUnit].sprite.y + (DIRECTIONS[Level.entities[selectedUnit].direction][1] << 4));
        }
        // Clamps after moving the cursor and before centring, so the camera aims at a point inside
        // the map.
        clampCursor();
        // When a variant 2 unit is selected, side 2 entities of variant 3 are hidden; any other
        // selection shows them again.
        if (Level.entities[selectedUnit].variant == 2) {
            for (int index = 0; index < entityCount; index++) {
                if (Level.entities[index] != null && Level.entities[index].side == 2 && Level.entities[index].variant == 3) {
                    Level.entities[index].sprite.visible = false;
                }
            }
        } else {
            for (int index = 0; index < entityCount; index++) {
                if (Level.entities[index] != null && Level.entities[index].side == 2 && Level.entities[index].variant == 3) {
                    Level.entities[index].sprite.visible = true;
                }
            }
        }
        // Variant 3 units get cursor animation 11; all others get the plain animation 0 and set
        // flags[14].
        if (Level.entities[selectedUnit].variant != 3) {
            flags[14] = true;
            cursor.sprite.setAnimation(0, 0);
        } else {
            cursor.sprite.setAnimation(11, 0);
        }
        centerCameraOn(cursor.sprite.x, cursor.sprite.y);
    }

    /**
     * updateMenuCursor()
     * <p/>
     * Cursor handling outside of the field: free movement or a 3x3 grid.
     *
     **/
    private static void updateMenuCursor() {
        // flags[14] is cleared on every call.
        flags[14] = false;
        // In free mode, held keys move the cursor on every frame. Only one direction applies per
        // frame, in the order +x, -x, -y, +y.
        if (controlMode == 1) {
            if ((keysHeld & 0x2010) != 0) {
                stopCursor();
                moveCursor(1, (short) 0);
            } else if ((keysHeld & 0x808) != 0) {
                stopCursor();
                moveCursor(-1, (short) 0);
            } else if ((keysHeld & 0x202) != 0) {
                stopCursor();
                moveCursor(0, (short) -1);
            } else if ((keysHeld & 0x8004) != 0) {
                stopCursor();
                moveCursor(0, (short) 1);
            }
        } else if ((keysPressed & 0x2010) != 0) {
            if (menuColumn < 2) {
                menuColumn++;
                cursor.targetIndex++;
            }
        } else if ((keysPressed & 0x808) != 0) {
            if (menuColumn > 0) {
                menuColumn--;
                cursor.targetIndex--;
            }
        } else if ((keysPressed & 0x202) != 0) {
            if (menuRow > 0) {
                menuRow--;
                cursor.targetIndex -= 3;
            }
        } else if ((keysPressed & 0x8004) != 0 && menuRow < 2) {
            menuRow++;
            cursor.targetIndex += 3;
        }
        // The confirm bits toggle the mode indicator in free mode. Otherwise, if entity 0 exists
        // and its cooldown is 0, they raise eventFlags[1] and play sound 14.
        if ((keysPressed & 0x1001) != 0) {
            if (controlMode == 1) {
                setModeIndicator(!flags[21]);
            } else if (Level.entities[0] != null && Level.entities[0].cooldown == 0) {
                eventFlags[1] = true;
                playSound(14, false);
            }
        }
        // The cursor is pinned to the cell position 8 pixels above the row line on every call, so
        // it cannot drift from the grid; cell (1, 2) sits 16 pixels lower.
        if (controlMode == 2) {
            cursor.setPosition(menuColumnX[menuColumn], menuRowY[menuRow] - 8);
            if (menuColumn == 1 && menuRow == 2) {
                cursor.sprite.y += 16;
            }
        }
    }

    /**
     * Stores the state in flags[21] and shows animation 1 when it is on and 0 when it is off;
     * without an indicator, nothing changes, including the flag.
     */
    private static void setModeIndicator(boolean enabled) {
        if (modeIndicator == null) {
            return;
        }
        flags[21] = enabled;
        if (flags[21]) {
            modeIndicator.sprite.setAnimation(1, 0);
            return;
        }
        modeIndicator.sprite.setAnimation(0, 0);
    }

    /**
     * Only marks the flag when the tutorial is at this exact step; checkTutorialStep reads the
     * flag when requireFlag is set.
     */
    public static void markTutorialStep(byte step) {
        if (Level.tutorialStep == step) {
            Level.tutorialFlag = true;
        }
    }

    /**
     * checkTutorialStep()
     * <p/>
     * Show the hint when the step is reached in time.
     *
     **/
    public static void checkTutorialStep(byte step, int timeLimit, short hintId, boolean requireFlag) {
        // Needs the matching step, the flag if one is required, and less than timeLimit elapsed
        // since tutorialStartTime, measured in currentTime units.
        if (Level.tutorialStep == step && (requireFlag && Level.tutorialFlag || !requireFlag)
                && currentTime - Level.tutorialStartTime < timeLimit) {
            showHint(hintId, (short) 4);
            // Resetting the step to 0 makes each hint show at most once.
            Level.tutorialStep = 0;
        }
    }

    /**
     * clampCursor()
     * <p/>
     * Keep the cursor frame inside the map.
     *
     **/
    private static void clampCursor() {
        // The bounds come from the first frame of the cursor's current animation; origins are read
        // unsigned through & 0xff.
        short left = (short) (AnimData.frameOriginX[cursor.type][AnimData.animFrames[cursor.type][cursor.sprite.animation][0]] & 0xff);
        short top = (short) (AnimData.frameOriginY[cursor.type][AnimData.animFrames[cursor.type][cursor.sprite.animation][0]] & 0xff);
        short width = AnimData.frameWidth[cursor.type][AnimData.animFrames[cursor.type][cursor.sprite.animation][0]];
        short height = AnimData.frameHeight[cursor.type][AnimData.animFrames[cursor.type][cursor.sprite.animation][0]];
        // A left bound equal to the origin keeps the frame's left edge from going below 0.
        if (cursor.sprite.x < left) {
            cursor.sprite.x = left;
        }
        if (cursor.sprite.y < top) {
            cursor.sprite.y = top;
        }
        // Keeps the frame's right edge inside the map: with scrollMaxX 100, width 20 and left 10,
        // x is capped at 221.
        if (cursor.sprite.x >= Level.scrollMaxX + 132 - width + left) {
            cursor.sprite.x = Level.scrollMaxX + 132 - width + left - 1;
        }
        if (cursor.sprite.y >= Level.scrollMaxY - 24 + 176 - height + top) {
            cursor.sprite.y = Level.scrollMaxY - 24 + 176 - height + top - 1;
        }
    }

    /**
     * handleFieldInput()
     * <p/>
     * Cursor movement and the orders given to the selected unit.
     *
     **/
    private static void handleFieldInput() {
        // The unit is null when the selected slot is empty; the main block below runs only for a
        // non-null unit.
        Entity unit = Level.entities[selectedUnit];
        // A busy unit is in state 12 and is not type 11; while it is busy, confirm releases it
        // instead of giving an order.
        boolean busy = unit != null && unit.state == 12 && unit.type != 11;
        // With the assist cursor showing, the unit's assistTarget becomes cursor.targetIndex when
        // that entity is among the first three and below its maxHealth.
        if (cursor.sprite.animation == 7 && !pendingActions[1]) {
            boolean found = false;
            for (int index = 0; index < 3; index++) {
                if (Level.entities[index] != null && Level.entities[index].health < Level.entities[index].maxHealth
                        && index == cursor.targetIndex) {
                    if (!found) {
                        found = true;
                        unit.assistTarget = index;
                    } else if (Level.entities[index].sprite.y > Level.entities[unit.assistTarget].sprite.y) {
                        Level.entities[selectedUnit].assistTarget = index;
                    }
                }
            }
        } else if (unitCount == 3 && !pendingActions[1] && Level.entities[2] != null && Level.entities[2].assistTarget >= 0) {
            Level.entities[2].assistTarget = -1;
        }
        // Leaving the push animation drops a waiting push and sets a running pushTimer to -1, the
        // idle value checked below.
        if (cursor.sprite.animation != 6) {
            pendingActions[0] = false;
            if (Entity.pushTimer > 0) {
                Entity.pushTimer = -1;
            }
        }

        /* a new order cancels the ones still waiting */
        if ((keysHeld & 0x1001) != 0) {
            if (pendingActions[1] && cursor.sprite.animation != 7) {
                pendingActions[1] = false;
            }
            if (pendingActions[2] && cursor.sprite.animation != 2) {
                pendingActions[2] = false;
            }
            if (unit != null && unit.linking && cursor.sprite.animation != 9) {
                unit.linking = false;
            }
            if (selectedUnit == 2 && cursor.sprite.animation != 6) {
                pendingActions[0] = false;
            }
        }
        // The assist finishes once entity 2 is back in state 0.
        if (pendingActions[1] && Level.entities[2].state == 0) {
            eventFlags[5] = true;
            pendingActions[1] = false;
        }
        // The attack finishes when the unit is back in state 0. If the target still exists, it
        // plays animation 68 plus the direction, plus 8 for variant 1 or 16 for variant 2; for
        // example, facing 3 with variant 2 gives 87. The pending flag is cleared even when the
        // target is gone.
        if (pendingActions[2] && unit.state == 0) {
            if (Level.entities[Entity.attackTarget] != null) {
                eventFlags[3] = true;
                actionTimer = 15;
                unit.sprite.setAnimation(68 + Entity.getDirection(Level.entities[Entity.attackTarget].sprite.x - unit.sprite.x,
                        Level.entities[Entity.attackTarget].sprite.y - unit.sprite.y, false), 0);
                if (unit.variant == 1) {
                    unit.sprite.animation += 8;
                } else if (unit.variant == 2) {
                    unit.sprite.animation += 16;
                }
                // The animation plays once, and attackTimer 20 blocks a new attack order until it
                // runs down.
                unit.sprite.loop = false;
                Entity.attackTimer = 20;
            }
            pendingActions[2] = false;
        }
        // A push starts only when the unit is back in state 0 with no push timer running. The
        // facing comes from the stored step: +x gives 1, +y gives 2, -x gives 3, and -y gives 0.
        if (pendingActions[0] && Entity.pushTimer < 0 && unit.state == 0 && cursor.sprite.animation == 6) {
            Entity.pushTimer = 24;
            int facing = 0;
            if (pushDirX > 0) {
                facing = 1;
            } else if (pushDirY > 0) {
                facing = 2;
            } else if (pushDirX < 0) {
                facing = 3;
            }
            // Only unit 2 plays the push animation 64 + facing and sound 12; the check keeps a
            // running animation from restarting.
            if (unit.sprite.animation != 64 + facing && selectedUnit == 2) {
                unit.sprite.setAnimation(64 + facing, 0);
                playSound(12, false);
            }
        }
        // Control mode 3 skips all field handling.
        if (unit != null && controlMode != 3) {
            cursor.state = 0;
            // With flags[8] set, the cursor state is reset but hover, movement and orders are all
            // skipped.
            if (flags[8]) {
                return;
            }
            // Kept so the code can tell when updateCursorHover changed the cursor animation this
            // frame.
            previousCursorAnim = cursor.sprite.animation;
            if (missionIndex == 1 && flags[14]) {
                updateCursorHover(false);
            } else {
                updateCursorHover(true);
            }
            // Holding confirm while the timer runs ends the action; any pending key just stops the
            // timer.
            if (actionTimer >= 0) {
                actionTimer--;
                if ((keysHeld & 0x1001) != 0) {
                    endAction();
                } else if (pendingKey != 0) {
                    actionTimer = -1;
                }
            }
            // Leaving the link animation without a link in progress drops the unit's target.
            if (previousCursorAnim == 9 && cursor.sprite.animation != 9 && !unit.linking) {
                unit.targetIndex = -1;
            }
            // Going from animation 3 or 4 back to 0 restarts the timer at 15.
            if ((previousCursorAnim == 3 || previousCursorAnim == 4) && cursor.sprite.animation == 0) {
                actionTimer = 15;
            }
            if (previousCursorAnim != cursor.sprite.animation) {
                // In early missions, the cursor going back to animation 0 from any order animation
                // ends the action.
                if (missionIndex <= 1 && (previousCursorAnim == 4 || previousCursorAnim == 3 || previousCursorAnim == 5
                        || previousCursorAnim == 2 || previousCursorAnim == 6) && cursor.sprite.animation == 0) {
                    endAction();
                }
                // Any change to or from the attack animation raises flags[10].
                if (previousCursorAnim == 2 || cursor.sprite.animation == 2) {
                    flags[10] = true;
                }
            }
            flags[14] = false;
            // Direction keys take priority, so confirm only gives an order on a frame with no
            // direction held, and never while the unit is busy.
            if ((keysHeld & 0x2010) != 0) {
                stopCursor();
                moveCursor(1, (short) 0);
            } else if ((keysHeld & 0x808) != 0) {
                stopCursor();
                moveCursor(-1, (short) 0);
            } else if ((keysHeld & 0x202) != 0) {
                stopCursor();
                moveCursor(0, (short) -1);
            } else if ((keysHeld & 0x8004) != 0) {
                stopCursor();
                moveCursor(0, (short) 1);
            } else if ((keysHeld & 0x1001) != 0 && !busy) {
                // Every order except attack sets flags[9].
                if (controlMode != 3 && cursor.sprite.animation != 2) {
                    flags[9] = true;
                }

                /* the cursor animation tells which order is given */
                switch (cursor.sprite.animation) {
                    case 0:
                        // A move needs a fresh single press, flags[19] off, and a spot different
                        // from the last target.
                        if (keysHeld == keysPressed && !flags[19]
                                && (lastTargetX != cursor.sprite.x || lastTargetY != cursor.sprite.y)) {
                            // The destination is 2 pixels short of the cursor along the unit's
                            // facing; the last target is recorded only when moveTo accepts it.
                            if (Level.entities[selectedUnit].moveTo(cursor.sprite.x - (DIRECTIONS[unit.direction][0] << 1),
                                    cursor.sprite.y - (DIRECTIONS[unit.direction][1] << 1))) {
                                lastTargetX = cursor.sprite.x;
                                lastTargetY = cursor.sprite.y;
                                lastMoveType = 0;
                                checkTutorialStep((byte) 1, 120, (short) 195, false);
                            }
                            // The press is consumed whether or not the move succeeded, so later
                            // checks this frame do not see it.
                            keysPressed = 0;
                        }
                        break;
                    case 2:
                        {
                            // An attack needs a fresh press, no attackTimer running, and a stored
                            // attackTarget that still exists.
                            if (keysHeld != keysPressed || (Entity.attackTimer >= 1 || Entity.attackTarget < 0
                                    || Level.entities[Entity.attackTarget] == null || unit == null)) {
                                break;
                            }
                            byte facing;
                            // The direction runs from the target to the unit. Values 3 to 5
                            // collapse to 4, and 0 or 7 become 0, so the approach point is one of
                            // 0, 1, 2, 4 or 6.
                            if ((facing = Entity.getDirection(unit.sprite.x - Level.entities[cursor.targetIndex].sprite.x,
                                    unit.sprite.y - Level.entities[cursor.targetIndex].sprite.y, false)) >= 1 && facing != 7) {
                                if (facing == 3 || facing == 4 || facing == 5) {
                                    facing = 4;
                                }
                            } else {
                                facing = 0;
                            }
                            // The unit walks to 4 pixels off the target; pendingActions[2] lets
                            // the check above strike once it arrives.
                            if (unit.moveTo(Level.entities[cursor.targetIndex].sprite.x + (DIRECTIONS[facing][0] << 2),
                                    Level.entities[cursor.targetIndex].sprite.y + (DIRECTIONS[facing][1] << 2))) {
                                pendingActions[2] = true;
                            }
                            break;
                        }
                    case 3:
                        // The primary item needs cooldown 0 and stock left of the unit's selected
                        // item.
                        if (unit.cooldown == 0 && Entity.primaryStock[Entity.selectedItem[selectedUnit]] > 0) {
                            unit.direction = Entity.getDirection(cursor.sprite.x - unit.sprite.x, cursor.sprite.y - unit.sprite.y, false);
                            // For a unit in state 1, the last target is reset so that the same
                            // spot can be ordered again.
                            if (unit.state == 1) {
                                lastTargetX = 0;
                                lastTargetY = 0;
                            }
                            unit.setState((byte) 2);
                            Entity.primaryStock[Entity.selectedItem[selectedUnit]]--;
                            Entity.lastItemUsed = (short) Entity.selectedItem[selectedUnit];
                            eventFlags[1] = true;
                            markTutorialStep((byte) 2);
                            playSound(14, false);
                            // Cooldown 4 here, compared with 25 for the secondary item.
                            unit.cooldown = 4;
                            setActionTarget(selectedUnit, 0, 0, 0);
                        }
                        break;
                    case 4:
                    case 14:
                        // Control mode 4 does not require secondary stock; animation 14 also marks
                        // tutorial step 8.
                        if (unit.cooldown == 0 && (controlMode == 4 || Entity.secondaryStock[Entity.selectedItem[selectedUnit]] > 0)) {
                            unit.direction = Entity.getDirection(cursor.sprite.x - unit.sprite.x, cursor.sprite.y - unit.sprite.y, false);
                            if (unit.state == 1) {
                                lastTargetX = 0;
                                lastTargetY = 0;
                            }
                            unit.setState((byte) 2);
                            Entity.secondaryStock[Entity.selectedItem[selectedUnit]]--;
                            Entity.lastItemUsed = (short) Entity.selectedItem[selectedUnit];
                            eventFlags[2] = true;
                            if (cursor.sprite.animation == 14) {
                                markTutorialStep((byte) 8);
                            }
                            playSound(14, false);
                            unit.cooldown = 25;
                            if (controlMode != 4) {
                                setActionTarget(selectedUnit, 0, 0, 0);
                            }
                        }
                        break;
                    case 5:
                        // A strike needs strikeTimer at -10 and a charge left; it uses one charge
                        // and sets the timer to 48.
                        if (Entity.strikeTimer == -10 && Entity.strikeCount > 0) {
                            Entity.strikeCount--;
                            Entity.strikeTimer = 48;
                            callStrike(unit);
                        }
                        break;
                    case 6:
                        // A push needs a fresh press and no push timer running.
                        if (keysHeld != keysPressed || Entity.pushTimer >= 0) {
                            break;
                        }
                        tryPush(unit);
                        break;
                    case 7:
                        if (keysHeld != keysPressed) {
                            break;
                        }
                        tryAssist(unit);
                        endAction();
                        break;
                    case 9:
                        {
                            // Skipped when the cursor has not moved since the last recorded
                            // target.
                            if (lastTargetX == cursor.sprite.x && lastTargetY == cursor.sprite.y) {
                                break;
                            }
                            Entity target = Level.entities[unit.targetIndex];
                            // The unit walks under the target: x is the target position less a 2
                            // pixel facing step. y is the bottom of the current frame, sprite y
                            // minus origin plus frame height (80 - 30 + 32 = 82), plus the step.
                            if (Level.entities[selectedUnit]
                                    .moveTo(target.getPosition(true) - (DIRECTIONS[unit.direction][0] << 1),
                                    target.sprite.y - (AnimData.frameOriginY[target.type][AnimData.animFrames[target.type][target.sprite.animation][target.sprite.frame]] & 0xff)
                                    + AnimData.frameHeight[target.type][AnimData.animFrames[target.type][target.sprite.animation][target.sprite.frame]]
                                    + (DIRECTIONS[Level.entities[selectedUnit].direction][1] << 1))) {
                                unit.linking = true;
                                Entity.pendingLink = -1;
                                endAction();
                            }
                            break;
                        }
                    default:
                        break;
                }
            } else if ((keysPressed & 0x80) != 0) {
                // Switching units needs flags[25] and any control mode except 4; a variant 1 unit
                // drops flags[19] and flags[20] first.
                if (controlMode != 4 && flags[25]) {
                    pendingKey = 0;
                    if (unit.variant == 1 && flags[20]) {
                        flags[19] = flags[20] = false;
                    }
                    selectUnit((short) -1);
                    focusSelectedUnit();
                }
            } else if ((keysPressed & 0x40000) != 0 && !flags[20]) {
                switch (cursor.sprite.animation) {
                    case 0:
                        {
                            /* move the whole group in formation */
                            if (lastTargetX == cursor.sprite.x && lastTargetY == cursor.sprite.y && lastMoveType == 1) {
                                break;
                            }
                            // Members are non-empty slots below unitCount that are not type 11.
                            int members = 0;
                            for (int index = 0; index < unitCount; index++) {
                                if (Level.entities[index] != null && Level.entities[index].type != 11) {
                                    members++;
                                }
                            }
                            int attempts = 0;
                            int moved;
                            do {
                                // Offsets are stored as (x, y) pairs per member: one member gets
                                // none, two get x of -8 and +8, and three take the current
                                // formation row. Any other count keeps the old offsets.
                                switch (members) {
                                    case 1:
                                        formationOffsets[0] = 0;
                                        formationOffsets[1] = 0;
                                        break;
                                    case 2:
                                        formationOffsets[0] = -8;
                                        formationOffsets[1] = 0;
                                        formationOffsets[2] = 8;
                                        formationOffsets[3] = 0;
                                        break;
                                    case 3:
                                        for (int slot = 0; slot < members << 1; slot += 2) {
                                            formationOffsets[slot] = (short) formationX[formationIndex][slot >> 1];
                                            formationOffsets[slot + 1] = (short) formationY[formationIndex][slot >> 1];
                                        }
                                        // Moves on to the next row with each attempt, so a retry
                                        // tries a different formation.
                                        formationIndex++;
                                        if (formationIndex == formationCount) {
                                            formationIndex = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // moved also chooses the offset slot, so a member whose moveTo
                                // fails leaves its slot to the next member; if the first member
                                // fails, the second uses pair 0.
                                moved = 0;
                                attempts++;
                                for (int index = 0; index < unitCount; index++) {
                                    if (Level.entities[index] != null && Level.entities[index].type != 11 && Level.entities[index]
                                            .moveTo(cursor.sprite.x - (DIRECTIONS[Level.entities[index].direction][0] << 1) + formationOffsets[moved << 1],
                                            cursor.sprite.y - (DIRECTIONS[Level.entities[index].direction][1] << 1) + formationOffsets[(moved << 1) + 1])) {
                                        moved++;
                                    }
                                }
                            } while (moved != members && attempts < formationCount);
                            // Any success at all, even a partial one, records the spot as a group
                            // move.
                            if (moved > 0) {
                                lastTargetX = cursor.sprite.x;
                                lastTargetY = cursor.sprite.y;
                                lastMoveType = 1;
                                onGroupMoved();
                            }
                            break;
                        }
                    default:
                        break;
                }
            } else if ((keysPressed & 0x20) != 0 && selectedUnit != 2) {
                nextItem();
            }
            if (busy) {
                // While the unit is busy, a confirm press releases it; otherwise a target is
                // picked, and a side 2 target raises eventFlags[6].
                if ((keysPressed & 0x1001) != 0) {
                    releaseSelectedUnit();
                    endAction();
                } else {
                    cursor.pickTarget((byte) 0, (byte) 5, (byte) 4);
                    if (cursor.targetIndex >= 0 && Level.entities[cursor.targetIndex].side == 2) {
                        eventFlags[6] = true;
                    }
                }
            }
            // The assist cursor is held at frame 0 while the unit is on cooldown.
            if (cursor.sprite.animation == 7 && unit.cooldown > 0) {
                cursor.sprite.setAnimation(cursor.sprite.animation, 0);
                return;
            }
            cursor.sprite.update();
            return;
        }
    }

    /**
     * tryAssist()
     * <p/>
     * Send the unit next to the entity under the cursor.
     *
     * @param unit
     **/
    private static void tryAssist(Entity unit) {
        // Uses the entity under the cursor and needs cooldown 0 and at least one assist charge; no
        // charge is spent here.
        Entity target = Level.entities[cursor.targetIndex];
        if (unit != null && target != null && unit.cooldown == 0 && Entity.assistCharges > 0) {
            byte facing = Entity.getDirection(unit.sprite.x - target.sprite.x, unit.sprite.y - target.sprite.y, false);
            // The unit walks to 4 pixels off the target on its own side. A unit already in
            // position gets the pending flag without moving.
            if (unit.isInPosition() || unit.moveTo(target.sprite.x + (DIRECTIONS[facing][0] << 2), target.sprite.y + (DIRECTIONS[facing][1] << 2))) {
                pendingActions[1] = true;
            }
        }
    }

    /**
     * tryPush()
     * <p/>
     * Reduce the cursor offset to one step along its main axis and walk there.
     *
     * @param unit
     **/
    private static void tryPush(Entity unit) {
        // Reduces the offset to its main axis; a tie goes to y. For example, (10, -3) becomes (2,
        // 0), and (3, 3) becomes (0, 1).
        pushDirX = cursor.sprite.x - unit.sprite.x;
        pushDirY = cursor.sprite.y - unit.sprite.y;
        if (Math.abs(pushDirX) > Math.abs(pushDirY)) {
            pushDirY = 0;
            if (pushDirX > 0) {
                pushDirX = 2;
            } else {
                pushDirX = -2;
            }
        } else {
            pushDirX = 0;
            if (pushDirY > 0) {
                pushDirY = 1;
            } else {
                pushDirY = -1;
            }
        }
        // The unit stops one step short of the cursor; the push itself starts once the unit is
        // back in state 0.
        if (unit.moveTo(cursor.getPosition(true) - pushDirX, cursor.getPosition(false) - pushDirY)) {
            pendingActions[0] = true;
        }
    }

    /**
     * Turns the unit toward the cursor, puts it in state 0, stores the strike point, records the
     * action and plays sound 7.
     */
    private static void callStrike(Entity unit) {
        unit.direction = Entity.getDirection(cursor.sprite.x - unit.sprite.x, cursor.sprite.y - unit.sprite.y, false);
        unit.setState((byte) 0);
        Entity.strikeX = cursor.sprite.x;
        Entity.strikeY = cursor.sprite.y;
        setActionTarget(selectedUnit, 0, 0, 0);
        playSound(7, false);
    }

    /**
     * Clears the unit's target and link. A busy unit in state 12 goes back to state 0, and the
     * cursor moves onto it.
     */
    private static void releaseSelectedUnit() {
        Entity unit;
        if ((unit = Level.entities[selectedUnit]) != null) {
            unit.targetIndex = -1;
            unit.linking = false;
            if (Level.entities[selectedUnit].state == 12) {
                unit.setState((byte) 0);
                cursor.sprite.x = unit.sprite.x;
                cursor.sprite.y = unit.sprite.y;
            }
        }
    }

    /**
     * nextItem()
     * <p/>
     * Switch the selected unit to its next item still in stock.
     *
     **/
    public static void nextItem() {
        // Tries at most four steps and wraps at itemTypeCount; unit 0 checks primary stock and all
        // other units check secondary stock.
        int tries = 0;
        byte previous = Entity.selectedItem[selectedUnit];
        short stock;
        do {
            tries++;
            Entity.selectedItem[selectedUnit]++;
            if (Entity.selectedItem[selectedUnit] == Entity.itemTypeCount) {
                Entity.selectedItem[selectedUnit] = 0;
            }
            stock = selectedUnit == 0 ? Entity.primaryStock[Entity.selectedItem[selectedUnit]]
                    : Entity.secondaryStock[Entity.selectedItem[selectedUnit]];
        } while ((Entity.selectedItem[selectedUnit] == previous || stock == 0) && tries < 4);
        // Whenever the count reaches four, the selection goes back to item 0.
        if (tries >= 4) {
            Entity.selectedItem[selectedUnit] = 0;
            // If unit 1 is in the flags[20] state and item 0 has no secondary stock, it drops back
            // to the plain cursor 16 pixels ahead, with the camera re-centred.
            if (selectedUnit == 1 && flags[20] && Entity.secondaryStock[Entity.selectedItem[selectedUnit]] == 0) {
                flags[19] = flags[20] = false;
                cursor.setPosition(Level.entities[selectedUnit].sprite.x + (DIRECTIONS[Level.entities[selectedUnit].direction][0] << 4),
                        Level.entities[selectedUnit].sprite.y + (DIRECTIONS[Level.entities[selectedUnit].direction][1] << 4));
                centerCameraOn(cursor.sprite.x, cursor.sprite.y);
                cursor.sprite.setAnimation(0, 0);
                flags[14] = true;
            }
        } else {
            // Sound 19 plays only when an item was found in under four tries; flags[10] is set
            // either way.
            playSound(19, false);
        }
        flags[10] = true;
    }

    /**
     * setActionTarget()
     * <p/>
     * Store the acting unit and the point it acts on; without a point the
     * unit's own position is used.
     *
     **/
    public static void setActionTarget(int unit, int kind, int x, int y) {
        // The unit index also selects the entity whose position fills in a missing point.
        actionTarget[0] = unit;
        actionTarget[1] = kind;
        // Only a positive x counts as a given point. With x 0, as every caller here passes, the
        // unit's own sprite position is stored, for example (64, 40).
        if (x > 0) {
            actionTarget[2] = x;
            actionTarget[3] = y;
            return;
        }
        actionTarget[2] = Level.entities[unit].sprite.x;
        actionTarget[3] = Level.entities[unit].sprite.y;
    }
}
