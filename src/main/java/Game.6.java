/*
 * Runs the game's shared static state and its cursor-driven command input. Each tick, updateActors
 * reads the key bitmasks and moves the cursor (the player actor) with incrementSpeed and moveBy.
 * It then acts on the cursor's current frame: it sends the actor at TileMap.objects[activeIndex]
 * to move, fire, follow or attack through tryMove and setState. selectSlot changes activeIndex and
 * is followed by focusSelected, which places the cursor in front of the new actor and recentres
 * the camera through clampCameraToView. That camera setup sets flags[8], and input is ignored
 * until the camera stepping clears it. readByte and readShort share the readPos cursor over a byte
 * array.
 */
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable
{
    /**
     * Camera scroll position; clampCameraToView measures its Bresenham deltas from these values.
     */
    public static int cameraX=0;
    public static int cameraY=0;

    /**
     * Flags addressed by fixed index. In this class, 8 is true while the camera has a pending
     * step, 11 is raised by selectSlot, 14 marks the cursor as freshly repositioned, and 21
     * mirrors the button sprite's frame. Indices 19 and 20 are always cleared together.
     */
    public static boolean [] flags = new boolean [28];

    private static int frameCounter = 0;

    public static final short [] frameDelays = { 0,0,434,0,434,0,434 };

    public static final short [] gridSizes;
    public static final byte [] layerIndex;

    /**
     * Key bitmasks. Each direction or action is tested against a two-bit mask such as 0x2010, so
     * either of two keys triggers it. Several actions also require keyReleased == keyState.
     */
    public static int keyReleased;
    public static int keyState;
    public static int keyRepeat;

    public static boolean cameraDirty;
    public static short speed;
    public static Actor cameraSprite;
    public static Actor buttonSprite;
    public static boolean [] onPage;
    public static short [] pageX;
    public static short [] pageY;
    private static byte phase;
    private static byte colIndex;

    public static final byte[] turnAngles;

    public static InputStream resourceStream;

    public static int[] targetPalettes;
    public static int palR2;
    public static byte gameState;

    public static long elapsedTime;
    public static long palG1;

    /**
     * Bresenham state for the camera, filled by clampCameraToView. The deltas are stored doubled
     * and stepX and stepY hold the sign, either 1 or -1. targetX and targetY are also used by
     * handleInput as the column and row of a 3x3 grid.
     */
    public static int bresenhamError;
    public static int stepX;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    public static int deltaY;
    public static int deltaX;

    public static short controlMode;

    /**
     * Cursor position at which the last move order succeeded. A repeated order at the same spot is
     * skipped. lastMoveType is 0 after a single-actor move and 1 after a group move.
     */
    public static int gridProbeX;
    public static int gridProbeY;
    public static byte lastMoveType;

    /**
     * Attack offset written by setAttackDir. updateActors reads its sign to choose the attack
     * frame 64..67.
     */
    private static int dirX;
    private static int dirY;

    /**
     * Four-entry command record: slot, type, x, y, written by setCommand.
     */
    public static int [] cmdArgs;

    public static final byte [][] animTable;

    public static int previousFrame;
    public static int counter;
    public static int timerValue;

    /**
     * actionFlags mark pending actions: 0 an attack, 1 a follow, 2 a frame-2 move. actionDone
     * records completed actions by index.
     */
    public static boolean [] actionDone;
    public static boolean [] actionFlags;

    public static short stage;
    public static int actorCount;
    public static byte activeIndex;
    public static int activeCount;
    public static Actor [] actorList;

    /**
     * Pairs of x,y offsets, one pair per actor placed in a group move. For three actors the spread
     * tables supply them from row spreadIndex, which cycles modulo spreadCount.
     */
    public static short [] formationOffsets;
    public static byte [][] spreadTableX;
    public static byte [][] spreadTableY;
    public static byte spreadCount;
    public static byte spreadIndex;

    public static Actor player;
    public static Actor spareActor;
    public static long lastTime;
    public static Actor markerActor;
    public static Actor effectActor;

    public static int pendingValue;
    public static int baseValue;
    public static int offsetValue;

    /**
     * Input-block countdown. While it is at least 0, an action press is swallowed; -1 means no
     * block.
     */
    public static byte touchBlocked;
    public static short selectedItem;

    /**
     * Read cursor shared by readByte and readShort. Each call advances it past the bytes consumed.
     */
    public static int readPos;

    /**
     * With a negative index, steps forward through the slots, wrapping from activeCount-1 to 0,
     * until it reaches a non-null slot whose spriteIndex is not 11. For example, with activeCount
     * 3, activeIndex 2, slot 0 null and slot 1 usable, the first step wraps to 0 and the second
     * stops on 1. The cycles bound ends the search after activeCount+1 steps, even if no slot
     * qualifies. A non-negative index is used directly, with no range check.
     */
    public static final void selectSlot(short index)
    {
        int cycles=0;

        // Must run before activeIndex changes, because resetSelected releases the actor at the
        // current index.
        resetSelected();

        if (index < 0)
        {
            do
            {
                if (activeIndex == activeCount - 1)
                    activeIndex = 0;
                else
                    activeIndex++;

                cycles++;
            }
            while((TileMap.objects[activeIndex]==null || TileMap.objects[activeIndex].spriteIndex == 11) && (cycles <= activeCount));
        }
        else activeIndex = (byte)index;

        flags[11] = true;
        Actor.frameTime=0;

        // flags 19 and 20 survive only while slot 1 is selected.
        if(activeIndex!=1) { flags[19]=flags[20]=false; }
    }

    /**
     * Puts the cursor 16 pixels ahead of the selected actor's facing direction: animTable entries
     * are shifted left by 4. A direction row of (1,0) places it 16 px to the right. A type-3 actor
     * leaves the cursor where it is and shows frame 11. Kind-2 type-3 objects are hidden while a
     * type-2 actor is selected and shown otherwise. The camera is then aimed at the cursor.
     */
    public static final void focusSelected()
    {
        // An empty slot leaves the cursor and camera untouched.
        if (TileMap.objects[activeIndex] == null) return;

        if(TileMap.objects[activeIndex].type != 3)
            player.setPosition(TileMap.objects[activeIndex].sprite.x+(animTable[TileMap.objects[activeIndex].direction][0]<<4),TileMap.objects[activeIndex].sprite.y+(animTable[TileMap.objects[activeIndex].direction][1]<<4));

        clampPlayer();

       if(TileMap.objects[activeIndex].type==2)
       {
            for (int i = 0; i < actorCount; i++) {
                if(TileMap.objects[i]!=null && TileMap.objects[i].kind == 2 && TileMap.objects[i].type == 3)
                    TileMap.objects[i].sprite.enabled=false;
            }
        } else
        {
            for (int i = 0; i < actorCount; i++) {
                if(TileMap.objects[i]!=null && TileMap.objects[i].kind == 2 && TileMap.objects[i].type == 3)
                    TileMap.objects[i].sprite.enabled=true;
            }
        }

        if(TileMap.objects[activeIndex].type != 3)
        {

            flags[14] = true;

            player.sprite.setFrame(0,0);
        } else { player.sprite.setFrame(11,0); }

        clampCameraToView(player.sprite.x, player.sprite.y);
    }

    /**
     * In gameState 1, released direction keys move the cursor freely. In other states, held keys
     * step a 3x3 grid with targetX and targetY each kept in 0..2. player.ownerId changes by 1 per
     * column and 3 per row, matching a row-major index. In gameState 2 the cursor is then placed
     * 12 px above the page coordinates of that cell.
     */
    private static final void handleInput()
    {
        flags[14]=false;

        if(gameState == 1)
        {
            if((keyReleased & 0x2010) != 0)		                   //Right
            {
                incrementSpeed();
                moveBy(1,0);
            }
            else if((keyReleased & 0x808) != 0)	                  //Left
            {
                incrementSpeed();
                moveBy(-1,0);
            }
            else if((keyReleased & 0x202) != 0)	                                                     //Up
            {
                incrementSpeed();
                moveBy(0,-1);
            }
            else if((keyReleased & 0x8004) != 0)				                                                     //Down
            {
                incrementSpeed();
                moveBy(0,1);
            }
        }
        else
        {
            if((keyState & 0x2010) != 0)		                   //Right
            {
                if(targetX<2) { targetX++; player.ownerId++; }
            }
            else if((keyState & 0x808) != 0)	                  //Left
            {
                if(targetX>0) { targetX--; player.ownerId--; }
            }
            else if((keyState & 0x202) != 0)	                                                     //Up
            {
                if(targetY>0) { targetY--; player.ownerId-=3; }
            }
            else if((keyState & 0x8004) != 0)				                                                     //Down
            {
                if(targetY<2) { targetY++;   player.ownerId+=3; }
            }
        }

        // The action mask toggles the cursor button in state 1. Otherwise it fires event 5, but
        // only when slot 0 exists and its timer has run out.
        if((keyState & 0x1001) != 0)
        {
            if(gameState == 1)
                setCursor(!flags[21]);
            else if(TileMap.objects[0]!=null && TileMap.objects[0].timer==0)
            {
                actionDone[1]=true;
                postEvent(5,false);
            }
        }

        if(gameState == 2)
        {
            player.setPosition(pageX[targetX],pageY[targetY]-12);

            // The centre cell of the bottom row sits 16 px lower than the others.
            if(targetX == 1 && targetY == 2) player.sprite.y+=16;
        }
    }

    /**
     * The assignment inside the condition stores check into flags[21] before choosing frame 1 for
     * true or 0 for false. Without a button sprite the flag is left unchanged.
     */
    private static final void setCursor(boolean check)
    {
        if (buttonSprite == null) return;

        if ((flags[21] = check))
            buttonSprite.sprite.setFrame(1,0);
        else buttonSprite.sprite.setFrame(0,0);
    }

    /**
     * Arms a paired trigger: marks the map loaded when its mode matches.
     */
    public static final void notifyTrigger(byte trigger)
    {
        if (TileMap.mode == trigger)
            TileMap.loaded = true;
    }

    /**
     * Awards points through addKill when the map mode matches. A paired trigger also needs
     * notifyTrigger to have run first. Less than ticks must have passed since TileMap.stateBits.
     * Setting mode to 0 makes it fire once. For example, tryTrigger(1,90,193,false) pays 193 if
     * fewer than 90 ticks have passed.
     */
    public static final void tryTrigger(byte trigger, int ticks, short points, boolean paired)
    {
        if (TileMap.mode == trigger)
            if ((paired && TileMap.loaded) || !paired)
                if (Game.elapsedTime - TileMap.stateBits < ticks)
                {
                    addKill(points, (short)4);
                    TileMap.mode = 0;
                }
    }

    public static final void clampPlayer()
    {
        // Offsets are masked with 0xff so the stored bytes read as 0..255. Only the first
        // frame-map entry of the current frame is used for the bounds.
        short clampX = (short)(Sprite.offsetX[player.spriteIndex][Sprite.frameMap[player.spriteIndex][player.sprite.frame][0]]&0xff);
        short clampY = (short)(Sprite.offsetY[player.spriteIndex][Sprite.frameMap[player.spriteIndex][player.sprite.frame][0]]&0xff);
        short clampW = Sprite.width[player.spriteIndex][Sprite.frameMap[player.spriteIndex][player.sprite.frame][0]];
        short clampH = Sprite.height[player.spriteIndex][Sprite.frameMap[player.spriteIndex][player.sprite.frame][0]];

        if(player.sprite.x<clampX) player.sprite.x=clampX;
        if(player.sprite.y<clampY) player.sprite.y=clampY;
        // Keeps x in [offset, maxScrollX+176-width+offset-1]. With offset 8, width 16 and
        // maxScrollX 0, x stays in 8..167. The vertical bound uses 207 and 33 the same way.
        if(player.sprite.x>=TileMap.maxScrollX+176-clampW+clampX) player.sprite.x=(TileMap.maxScrollX+176-clampW+clampX)-1;
        if(player.sprite.y>=TileMap.maxScrollY-33+207-clampH+clampY) player.sprite.y=(TileMap.maxScrollY-33+207-clampH+clampY)-1;
    }

    /**
     * Runs one tick of cursor-driven control. It first settles pending actions from earlier
     * presses, then lets updateTarget move the cursor. It then dispatches movement keys, the
     * action key by cursor frame, slot cycling, group moves and lane changes. The selected actor
     * is locked while it is in state 12, unless its spriteIndex is 11.
     */
    private static final void updateActors()
    {
        Actor selectedActor=TileMap.objects[activeIndex];
        int targetLocked=0;

        if(selectedActor!= null && selectedActor.state==12 && selectedActor.spriteIndex!=11) targetLocked=1;

        // On the follow frame, with no follow pending, records the damaged slot (hp below maxHp)
        // that the cursor owns as the selected actor's bestTarget.
        if(player.sprite.frame==7 && !actionFlags[1])
        {
            boolean mark=false;

            for(int i=0;i<3;i++)
            {
                if(TileMap.objects[i]!=null && TileMap.objects[i].hp<TileMap.objects[i].maxHp)
                {
                    if(i==player.ownerId)
                    {
                        if(!mark)
                        {
                            mark=true;
                            selectedActor.bestTarget=i;
                        }
                        else if(TileMap.objects[i].sprite.y>TileMap.objects[selectedActor.bestTarget].sprite.y)
                            TileMap.objects[activeIndex].bestTarget=i;
                    }
                }
            }
        }
        else if(activeCount==3)
        {
            if(!actionFlags[1] && TileMap.objects[2]!=null)
            {
                if(TileMap.objects[2].bestTarget>=0)
                    TileMap.objects[2].bestTarget=-1;
            }
        }

        // Leaving the attack frame drops the pending attack. A running shake becomes -1, which the
        // attack checks below treat as idle.
        if(player.sprite.frame!=6)
        {
            actionFlags[0]=false;

            if(Actor.shake>0)
                Actor.shake=-1;
        }

        // On an action press, pending flags are dropped once the cursor no longer shows the frame
        // that started them.
        if((keyReleased & 0x1001) != 0)
        {
            if(actionFlags[1] && player.sprite.frame!=7)
                actionFlags[1]=false;

            if(actionFlags[2] && player.sprite.frame!=2)
                actionFlags[2]=false;

            if(selectedActor!=null && selectedActor.nearTarget && player.sprite.frame!=9) selectedActor.nearTarget=false;

            if(activeIndex==2)
            {
                if(player.sprite.frame!=6)
                    actionFlags[0]=false;
            }
        }

        // A follow ends when slot 2 returns to state 0.
        if(actionFlags[1] && TileMap.objects[2].state==0)
        {
            actionDone[5]=true;
            actionFlags[1]=false;
        }

        // A frame-2 move finishes when the actor is back in state 0. The actor then turns toward
        // Actor.lastHit using frame 68+direction, plus 8 for type 1 or 16 for type 2; direction 3
        // on a type-1 actor gives frame 79. Setting lives to 20 stops case 2 below from repeating
        // until it drops under 1.
        if(actionFlags[2] && selectedActor.state==0)
        {
            if(TileMap.objects[Actor.lastHit]!=null)
            {
                actionDone[3]=true;

                touchBlocked = 15;

                selectedActor.sprite.setFrame(68+Actor.directionTo(TileMap.objects[Actor.lastHit].sprite.x-selectedActor.sprite.x,TileMap.objects[Actor.lastHit].sprite.y-selectedActor.sprite.y,false),0);

                if(selectedActor.type==1) selectedActor.sprite.frame+=8;
                else if(selectedActor.type==2) selectedActor.sprite.frame+=16;

                selectedActor.sprite.looping=false;

                Actor.lives=20;
            }

            actionFlags[2]=false;
        }

        // Starts an attack from the dominant axis set by setAttackDir: right 1, down 2, left 3,
        // otherwise 0. Only slot 2 changes frame and posts event 15, and only if it isn't already
        // facing that way.
        if(actionFlags[0] && Actor.shake<0 && selectedActor.state==0 && player.sprite.frame==6)
        {
            int dir=0;
            Actor.shake=24;

            if(dirX>0) dir=1;
            else if(dirY>0) dir=2;
            else if(dirX<0) dir=3;

            if(!(selectedActor.sprite.frame==(64+dir)) && activeIndex==2)
            {
                selectedActor.sprite.setFrame(64+dir,0);
                postEvent(15,false);
            }
        }

        // gameState 3 skips all input. A camera move in progress (flags[8]) returns before the
        // cursor moves.
        if(selectedActor != null && gameState != 3)
        {
            player.state=0;

            if(flags[8]) return;

            // Saved so frame changes made by updateTarget can be detected below.
            previousFrame = player.sprite.frame;

            if(controlMode == 1 && flags[14])
                updateTarget(false);
            else updateTarget(true);

            // While the block counts down, an action press clears the input. Any key repeat
            // cancels the block at once.
            if(touchBlocked >=0)
            {
                touchBlocked--;

                if((keyReleased & 0x1001) != 0)
                    resetInput();
                else if(keyRepeat!=0) touchBlocked =-1;
            }

            // Leaving frame 9 before the actor reached its target drops the actor's owner link.
            if(previousFrame == 9)
            {
                if(player.sprite.frame != 9 && !selectedActor.nearTarget)
                    selectedActor.ownerId=-1;
            }

            // Returning from frame 3 or 4 to frame 0 starts a 15-tick block.
            if(previousFrame == 3 || previousFrame == 4)
            {
                if(player.sprite.frame == 0)
                    touchBlocked =15;
            }

            if(previousFrame != player.sprite.frame)
            {
                // In control modes 0 and 1, returning to frame 0 from any action frame clears the
                // input.
                if((controlMode <= 1 && (previousFrame == 4 || previousFrame == 3 || previousFrame == 5 || previousFrame == 2 || previousFrame == 6)) && player.sprite.frame == 0)
                    resetInput();

                if(previousFrame == 2 || player.sprite.frame == 2)
                    flags[10]=true;
            }

            flags[14]=false;

            if((keyReleased & 0x2010) != 0)		                   //Right
            {
                incrementSpeed();
                moveBy(1,0);
            }
            else if((keyReleased & 0x808) != 0)	                  //Left
            {
                incrementSpeed();
                moveBy(-1,0);
            }
            else if((keyReleased & 0x202) != 0)	                                                     //Up
            {
                incrementSpeed();
                moveBy(0,-1);
            }
            else if((keyReleased & 0x8004) != 0)				                                                     //Down
            {
                incrementSpeed();
                moveBy(0,1);
            }
            else if((keyReleased & 0x1001) != 0 && targetLocked==0)
            {
                if(gameState!=3 && player.sprite.frame!=2)
                    flags[9]=true;

                // action depends on the cursor frame
                switch(player.sprite.frame)
                {
                    case 0:

                        // Move order: fresh press only, flags[19] clear, and the cursor must have
                        // moved since the last order. The target is 2 px behind the cursor along
                        // the actor's facing direction. keyState is cleared whether or not tryMove
                        // succeeds.
                        if(keyReleased == keyState && !flags[19])
                        {
                            if(!(gridProbeX ==player.sprite.x && gridProbeY ==player.sprite.y))
                            {
                                if(TileMap.objects[activeIndex].tryMove((player.sprite.x-(animTable[selectedActor.direction][0]<<1)),(player.sprite.y-(animTable[selectedActor.direction][1]<<1))))
                                {
                                    gridProbeX =player.sprite.x;
                                    gridProbeY =player.sprite.y;

                                    lastMoveType=0;

                                    tryTrigger((byte)1,90,(short)193,false);
                                }

                                keyState=0;
                            }
                        }

                        break;

                    case 2:

                        // Needs a fresh press, lives run down below 1, and a valid lastHit object.
                        if(keyReleased != keyState || Actor.lives>=1 || Actor.lastHit<0 || TileMap.objects[Actor.lastHit]==null || selectedActor==null)
                            break;

                        // Directions are folded onto the owner object: 0 and 7 become 0, 3, 4 and
                        // 5 become 4, and 1, 2 and 6 stay. So 5 gives 4 and 7 gives 0. The actor
                        // is sent 4 px from the owner in that direction.
                        byte dir = Actor.directionTo((selectedActor.sprite.x-TileMap.objects[player.ownerId].sprite.x), selectedActor.sprite.y - TileMap.objects[player.ownerId].sprite.y, false);

                        if(dir>=1&&dir!=7)
                        {
                            if (dir == 3 || dir == 4 || dir == 5)
                                dir = 4;
                        }
                        else dir=0;

                        if (selectedActor.tryMove((TileMap.objects[player.ownerId].sprite.x+(animTable[dir][0]<<2)),(TileMap.objects[player.ownerId].sprite.y+(animTable[dir][1]<<2))))
                            actionFlags[2]=true;

                        break;

                    case 3:

                        // Fire costs one unit of ammo from the actor's lane and sets a 4-tick
                        // timer. setCommand with x 0 records the actor's own position.
                        if(selectedActor.timer==0)
                        {
                            if(Actor.ammoCount[Actor.laneOf[activeIndex]]>0)
                            {
                                selectedActor.direction = Actor.directionTo(player.sprite.x-selectedActor.sprite.x,player.sprite.y-selectedActor.sprite.y,false);

                                // Zeroing the probe lets a later move order to the same cursor
                                // spot go through.
                                if(selectedActor.state == 1)
                                    gridProbeY = (gridProbeX = 0);

                                selectedActor.setState((byte)2);

                                Actor.ammoCount[Actor.laneOf[activeIndex]]--;
                                Actor.activeLane=(short)Actor.laneOf[activeIndex];

                                actionDone[1]=true;

                                notifyTrigger((byte)2);

                                postEvent(5,false);
                                selectedActor.timer=4;

                                setCommand(activeIndex,0,0,0);
                            }
                        }

                        break;

                    case 4:
                    case 14:

                        if(selectedActor.timer==0)
                        {
                            // gameState 4 skips the stock check. It still decrements scoreArr and
                            // never sets a command.
                            if(gameState == 4 || Actor.scoreArr[Actor.laneOf[activeIndex]]>0)
                            {
                                selectedActor.direction = Actor.directionTo(player.sprite.x-selectedActor.sprite.x,player.sprite.y-selectedActor.sprite.y,false);

                                if(selectedActor.state==1)
                                    gridProbeY = (gridProbeX = 0);

                                selectedActor.setState((byte)2);

                                Actor.scoreArr[Actor.laneOf[activeIndex]]--;

                                Actor.activeLane=(short)Actor.laneOf[activeIndex];

                                actionDone[2]=true;

                                if(player.sprite.frame==14)
                                    notifyTrigger((byte)8);

                                postEvent(5,false);

                                selectedActor.timer=25;

                                if(gameState != 4)
                                    setCommand(activeIndex,0,0,0);
                            }
                        }

                        break;

                    case 5:

                        // -10 in focusSlot marks it ready. Each use spends one point of
                        // Actor.score and sets focusSlot to 36.
                        if(Actor.focusSlot == -10)
                        {
                            if(Actor.score>0)
                            {
                                Actor.score--;
                                Actor.focusSlot = 36;

                                aimAt(selectedActor);
                            }
                        }

                        break;

                    case 6:

                        if(keyReleased != keyState || Actor.shake>=0) break;

                        setAttackDir(selectedActor);

                        break;

                    case 7:

                        if(keyReleased != keyState) break;

                        checkFollow(selectedActor);

                        resetInput();

                        break;

                    case 9:

                        // The actor is sent under its owner object. x is anchor(true) minus twice
                        // the facing dx. y is the bottom of the owner's current frame (y - offsetY
                        // + height) plus twice the facing dy.
                        if (gridProbeX == player.sprite.x && gridProbeY == player.sprite.y)
                            break;

                        Actor owner = TileMap.objects[selectedActor.ownerId];

                        if(TileMap.objects[activeIndex].tryMove((owner.anchor(true)-(animTable[selectedActor.direction][0]<<1)),((owner.sprite.y-(Sprite.offsetY[owner.spriteIndex][Sprite.frameMap[owner.spriteIndex][owner.sprite.frame][owner.sprite.frameIdx]]&0xff))+Sprite.height[owner.spriteIndex][Sprite.frameMap[owner.spriteIndex][owner.sprite.frame][owner.sprite.frameIdx]])+(animTable[TileMap.objects[activeIndex].direction][1]<<1)))
                        {
                            selectedActor.nearTarget=true;
                            Actor.selectedSlot =-1;

                            resetInput();
                        }

                        break;
                }
            }
            else if((keyState & 0x80) != 0)
            {
                if(gameState != 4 && flags[25])
                {
                    keyRepeat =0;

                    if(selectedActor.type==1 && flags[20])
                        flags[20]=flags[19]=false;

                    selectSlot((short)-1);
                    focusSelected();
                }
            }
            else if((keyState & 0x40000) != 0 && !flags[20])
            {
                switch(player.sprite.frame)
                {
                    case 0:

                        // A repeated group move to the spot of the last group move is skipped.
                        if((gridProbeX ==player.sprite.x && gridProbeY ==player.sprite.y) && lastMoveType==1) break;

                        int calls=0;
                        int actives2=0;

                        // Counts the slots that take part: non-null with spriteIndex other than
                        // 11.
                        for(int i=0;i<activeCount;i++)
                        {
                            if(TileMap.objects[i]==null || TileMap.objects[i].spriteIndex==11) continue;
                            actives2++;
                        }

                        int pass;

                        // Retries the formation until every counted actor is placed or spreadCount
                        // tries are used. Only the three-actor case draws a new spread row per
                        // try.
                        while(true)
                        {
                            // offsets that spread the actors around the cursor
                            switch(actives2)
                            {
                                case 1:
                                {
                                    formationOffsets[0]=0;
                                    formationOffsets[1]=0;
                                }
                                break;
                                case 2:
                                {
                                    formationOffsets[0]=-8;
                                    formationOffsets[1]=0;
                                    formationOffsets[2]=8;
                                    formationOffsets[3]=0;
                                }
                                break;
                                case 3:
                                {
                                    for(int i=0;i<(actives2<<1);i+=2)
                                    {
                                        formationOffsets[i]=spreadTableX[spreadIndex][i>>1];
                                        formationOffsets[i+1]=spreadTableY[spreadIndex][i>>1];
                                    }

                                    spreadIndex++;

                                    if(spreadIndex==spreadCount) spreadIndex=0;
                                }
                                break;

                            }

                            pass=0;
                            calls++;

                            // pass also selects the offset pair, so successful actors take
                            // consecutive pairs. With two actors, if the first fails the second
                            // gets (-8,0) instead of (8,0).
                            for(int i=0;i<activeCount;i++)
                            {
                                if((TileMap.objects[i]!=null && TileMap.objects[i].spriteIndex!=11) && TileMap.objects[i].tryMove((player.sprite.x-(animTable[TileMap.objects[i].direction][0]<<1))+formationOffsets[pass<<1],(player.sprite.y-(animTable[TileMap.objects[i].direction][1]<<1))+formationOffsets[(pass<<1)+1]))
                                    pass++;
                            }

                            if(pass==actives2)
                                break;
                            else if(calls>=spreadCount) break;
                        }

                        // If at least one actor moved, the spot is recorded as a group move.
                        if(pass>0)
                        {
                            gridProbeX =player.sprite.x;
                            gridProbeY =player.sprite.y;

                            lastMoveType=1;

                            clearDirtyFlags();
                        }

                    break;
                }
            } else if((keyState & 0x20) != 0)
            {
                if(activeIndex!=2)
                    advanceSelection();
            }

            // A locked actor is released by the action key. Otherwise the cursor enters mode
            // (0,5,4), and a kind-2 owner records actionDone[6].
            if(targetLocked!=0)
            {
                if((keyState & 0x1001) != 0)
                {
                    resetSelected();

                    resetInput();
                }
                else
                {
                    player.setMode((byte)0,(byte)5,(byte)4);

                    if(player.ownerId>=0 && TileMap.objects[player.ownerId].kind==2)
                        actionDone[6]=true;
                }
            }

            // While the follower's timer runs, the follow frame is held at its start and the
            // sprite is not advanced.
            if(player.sprite.frame==7 && selectedActor.timer>0)
            {
                player.sprite.setFrame(player.sprite.frame, 0);
                return;
            }

            player.sprite.update();
        }
    }

    /**
     * Needs the cursor's owner object, an idle actor and killCount above 0. An actor already in
     * reach is flagged at once. Otherwise it is sent 4 px from the captor along the
     * captor-to-actor direction, and flagged only if tryMove accepts.
     */
    private static final void checkFollow(Actor actor)
    {
        Actor captor = TileMap.objects[player.ownerId];

        if(actor!=null && captor!=null && actor.timer==0 && Actor.killCount>0)
        {
            byte direction = Actor.directionTo(actor.sprite.x-captor.sprite.x, actor.sprite.y - captor.sprite.y,false);

            if(actor.inReach())
                actionFlags[1]=true;
            else if (actor.tryMove((captor.sprite.x+(animTable[direction][0]<<2)),(captor.sprite.y+(animTable[direction][1]<<2))))
                actionFlags[1]=true;
        }
    }

    /**
     * Reduces the cursor offset to its dominant axis: ±2 horizontally or ±1 vertically, with ties
     * going vertical. With dx -10 and dy 4 this gives dirX -2, and the actor is sent to the cursor
     * anchor's x plus 2.
     */
    private static final void setAttackDir(Actor actor)
    {
        dirX = player.sprite.x-actor.sprite.x;
        dirY = player.sprite.y-actor.sprite.y;

        if(Math.abs(dirX)>Math.abs(dirY))
        {
            dirY=0;

            if(dirX>0)
                dirX=2;
            else dirX=-2;
        }
        else
        {
            dirX=0;

            if(dirY>0)
                dirY=1;
            else dirY=-1;
        }

        if(actor.tryMove((player.anchor(true)-dirX),player.anchor(false)-dirY)) {
            actionFlags[0]=true;
        }
    }

    /**
     * Turns the actor toward the cursor and puts it in state 0. The balloon point goes to the
     * cursor, and the actor's own position is recorded as the command.
     */
    private static final void aimAt(Actor actor)
    {
        actor.direction = Actor.directionTo(player.sprite.x-actor.sprite.x,player.sprite.y - actor.sprite.y,false);

        actor.setState((byte)0);

        Actor.balloonX = player.sprite.x;
        Actor.originY = player.sprite.y;

        setCommand(activeIndex,0,0,0);
    }

    /**
     * Releases the active actor's owner link. A state-12 actor returns to state 0 and the cursor
     * snaps onto it.
     */
    private static final void resetSelected()
    {
        Actor actor;

        if((actor = TileMap.objects[activeIndex])!=null)
        {
            actor.ownerId=-1;
            actor.nearTarget=false;

            if(TileMap.objects[activeIndex].state==12)
            {
                actor.setState((byte)0);

                player.sprite.x = actor.sprite.x;
                player.sprite.y = actor.sprite.y;
            }
        }
    }

    /**
     * Steps the active actor's lane modulo Actor.turns. Slot 0 checks ammoCount and others check
     * scoreArr, until it finds a different lane with stock or reaches four steps. With turns 3,
     * start lane 1 and lanes 0 and 2 empty, the steps visit 2, 0, 1, 2, then reset the lane to 0.
     */
    public static final void advanceSelection()
    {
        int timer=0;
        short traits;

        byte current=Actor.laneOf[activeIndex];

        do
        {
            timer++;

            Actor.laneOf[activeIndex]++;

            if(Actor.laneOf[activeIndex] == Actor.turns)
                Actor.laneOf[activeIndex] = 0;

            if(activeIndex==0) traits = Actor.ammoCount[Actor.laneOf[activeIndex]];
            else traits = Actor.scoreArr[Actor.laneOf[activeIndex]];

           if((Actor.laneOf[activeIndex] == current || traits==0) && timer<4) continue;
           else break;
        }
        while(true);

        if(timer>=4)
        {
            Actor.laneOf[activeIndex]=0;

            // If slot 1 ends on an empty lane while flags 20 is set, both flags drop and the
            // cursor returns in front of the actor.
            if(activeIndex==1)
            {
                if(flags[20] && Actor.scoreArr[Actor.laneOf[activeIndex]]==0)
                {
                    flags[20]=flags[19]=false;

                    player.setPosition((TileMap.objects[activeIndex].sprite.x+(animTable[TileMap.objects[activeIndex].direction][0]<<4)),(TileMap.objects[activeIndex].sprite.y+(animTable[TileMap.objects[activeIndex].direction][1]<<4)));

                    clampCameraToView(player.sprite.x,player.sprite.y);
                    player.sprite.setFrame(0,0);
                    flags[14]=true;
                }
            }
        }

        flags[10]=true;
    }

    /**
     * Only a positive x is taken as given. Zero or a negative x falls back to the slot's current
     * sprite position, so an explicit x of 0 can't be recorded.
     */
    public static final void setCommand(int slot, int type, int x, int y)
    {
        cmdArgs[0]=slot;
        cmdArgs[1]=type;

        if (x > 0)
        {
            cmdArgs[2]=x;
            cmdArgs[3]=y;
        }
        else
        {
            cmdArgs[2] = TileMap.objects[slot].sprite.x;
            cmdArgs[3] = TileMap.objects[slot].sprite.y;
        }
    }

    // centres the camera target on (x, y) and prepares a Bresenham step toward it
    private static final void clampCameraToView(int x, int y)
    {
        // 88 is half of the 176-pixel width used in clampPlayer, so the point lands near the
        // middle of the view. x is then clamped to 0..maxScrollX and y to 0..scaledBottom.
        x-=88;

        if(x<0) x=0;
        if(x>TileMap.maxScrollX) x=TileMap.maxScrollX;

        y-=87;

        if(y<=0) y=0;
        else if(y>=TileMap.scaledBottom) y=TileMap.scaledBottom;

        targetX=x;
        targetY=y;

        deltaY = (targetY-cameraY);
        deltaX = (targetX-cameraX);

        if(deltaY<0) { deltaY=-deltaY; stepY=-1; }
        else stepY=1;

        if (deltaX < 0) { deltaX = -deltaX; stepX=-1;}
        else stepX=1;

        if(deltaX==0&&deltaY==0) { flags[8] = false; }
        else
        {
            // Deltas are doubled, so the error starts at minor minus half the major. Going from
            // (0,0) to (40,10) gives deltaX 80, deltaY 20 and error -20.
            deltaY <<= 1;
            deltaX <<= 1;

            if (deltaX>deltaY) bresenhamError=deltaY-(deltaX>>1);
            else bresenhamError=deltaX-(deltaY>>1);

            flags[8] = true;
        }
    }

    /**
     * Reads one byte as unsigned, 0..255, and advances readPos by one.
     */
    public static final short readByte(byte [] array)
    {
        return (short) (array[readPos++] & 0xff);
    }

    // reads a little-endian 16-bit value
    public static final short readShort(byte [] array)
    {
        // Bytes 0x34 then 0x12 give 0x1234. The short cast makes results from 0x8000 upward
        // negative, so 0xFF 0xFF reads as -1.
        int result = (array[readPos]&0xff) + ((array[ readPos+1] & 0xff)<<8);

        readPos+=2;

        return (short)result;
    }
}
