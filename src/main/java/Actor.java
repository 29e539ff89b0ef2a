/*
 * Holds one game entity's state and runs its per-tick behaviour, plus static sprite tables that
 * all actors share. Constructors read a record from the level-data stream at
 * AppController.readCursor and call loadLevel, which parses a level pack's tile, part and
 * animation tables once and caches them. Each tick, update() first refreshes onScreen and then
 * branches on type into walking, enemy AI, blast handling or effect logic. Most branches end in
 * advanceFrame, which steps the animation that paint/draw render from the same tables. Paths are
 * followed by calling setPath first and then moveAlongPath each tick. Actors also share static
 * state: the nine blast slots (spriteData, slotX, slotY), claims on AppController.extraSprites,
 * HIT_FLAGS and the phase/aim values.
 */
import javax.microedition.lcdui.Graphics;

/*
 * In-game entity: player characters, enemies, pickups and effect sprites.
 * Covers construction from level data, per-type update logic, path
 * following, target scoring, sprite rendering and animation.
 */
public final class Actor {
    /**
     * Animation id for each heading index 0..11 returned by dirFromDelta, read by the type-0
     * subtype-3 actor in update() when it turns or idles; the table has twelve entries so every
     * fine heading can index it.
     */
    public static final byte[] DIR_ANIM =
    {
        0, 1, 2, -1, -1, -1, -1, 3, 4, -1, -1, 5
    };
    /**
     * Heading-to-animation table for type-13 actors in updateEnemy; the entry plus one is used as
     * the attack animation in updateAiMode.
     */
    public static final byte[] DIR_ANIM_ALT =
    {
        0, 2, 2, -1, -1, -1, -1, 4, 6, 2, -1, 8
    };
    /**
     * Damage a type-2 attacker deals when its attack animation finishes, indexed by the attacker's
     * subtype (updateAI state 2).
     */
    public static final short DAMAGE_BY_TYPE[] =
    {
        8, 30, 12, 200, 10, 80, 12, 8
    };
    /*
     * Per player slot: set when a sweep attack has already damaged that slot,
     * so the next blast hit on it is skipped once.
     */
    public static final boolean HIT_FLAGS[] =
    {
        false, false, false
    };
    /**
     * Counted down once per boss-mode update of the subtype-3 actor; spawnClone needs it below 0
     * and resets it to 15, so clones come at most once every 16 such updates (15, 14 ... 0, then
     * -1).
     */
    public static int SPAWN_COOLDOWN = -1;

    /**
     * Leaves every field at its default and loads no level pack, so the sprite tables this actor
     * indexes must be filled before it is drawn or animated.
     */
    public Actor()
    {
        pathLength = 0;
        pathIndex = 0;
        type = 0;
        subtype = 0;
        teamId = -1;
        linkedSlot = -1;
        charges = 0;
        paused = false;
        respawnDelay = 0;
        lastTick = 0L;
        fadeTimer = 0;
        effectValues = new int[2];
        dead = false;
        levelIndex = 0;
        baseFrame = 0;
        onScreen = false;
        moveTarget = -1;
        targetId = -1;
        state = 0;
        stateTimer = 0;
        facing = 0;
        repath = false;
        targetSlot = 0;
        slotScores = (int[][])null;
        maxHealth = 256;
        health = 1;
        goalX = -1;
        goalY = -1;
        stepX = 0;
        stepY = 0;
        deltaX = 0;
        deltaY = 0;
        errorTerm = 0;
        dirIndex = -1;
        claimedBy = 0;
        hitTimer = 0;
        pendingHit = false;
        hitRadii = (new short[] {
            4, 4, 4, 4, 4, 4, 5, 4
        });
        defaultRadius = 6;
        aiMode = 3;
        idleCounter = 0;
        layer = 1;
        moving = false;
        waiting = false;
    }

    /**
     * Builds an actor from explicit values; when anim is -1 the animation, level pack and position
     * are left unset.
     */
    public Actor(int type, int subtype, int levelIndex, int anim, byte sprite, int x, int y)
    {
        pathLength = 0;
        pathIndex = 0;
        this.type = 0;
        this.subtype = 0;
        teamId = -1;
        linkedSlot = -1;
        charges = 0;
        paused = false;
        respawnDelay = 0;
        lastTick = 0L;
        fadeTimer = 0;
        effectValues = new int[2];
        dead = false;
        this.levelIndex = 0;
        baseFrame = 0;
        onScreen = false;
        moveTarget = -1;
        targetId = -1;
        state = 0;
        stateTimer = 0;
        facing = 0;
        repath = false;
        targetSlot = 0;
        slotScores = (int[][])null;
        maxHealth = 256;
        health = 1;
        goalX = -1;
        goalY = -1;
        stepX = 0;
        stepY = 0;
        deltaX = 0;
        deltaY = 0;
        errorTerm = 0;
        dirIndex = -1;
        claimedBy = 0;
        hitTimer = 0;
        pendingHit = false;
        hitRadii = (new short[] {
            4, 4, 4, 4, 4, 4, 5, 4
        });
        defaultRadius = 6;
        aiMode = 3;
        idleCounter = 0;
        layer = 1;
        moving = false;
        waiting = false;
        this.type = type;
        this.subtype = subtype;
        // levelIndex has to be set before loadLevel runs, since it is the pack that gets parsed.
        this.levelIndex = levelIndex;
        if(anim != -1)
        {
            resetAnim(anim);
            // loadLevel moves the shared AppController.readCursor cursor. The caller's stream
            // position is saved and restored around it so later reads continue where they left
            // off.
            int savedPos = AppController.readCursor;
            loadLevel(this.levelIndex);
            AppController.readCursor = savedPos;
            animId = anim;
            hidden = false;
            spriteId = sprite;
            setPos(x, y);
        }
        // Loading the image by sprite id is kept apart from the anim check, so a sprite can be
        // loaded even without an animation.
        if(sprite != -1)
            AppController.loadImage(sprite);
        // Type-10 actors keep claimedBy at 0, which the free-slot scans in setAnimFlags and update
        // treat as taken (they test >= 0); every other type starts at -1, meaning free.
        layer = 2;
        if(this.type != 10)
            claimedBy = -1;
        else
        {
            moving = true;
            teamId = 127;
        }
        // Type 6 loops its animation (moving) except for subtypes 0, 1, 5, 7 and 8, whose
        // animations stop on the last frame.
        if(this.type == 6)
        {
            moving = true;
            if(this.subtype == 1 || this.subtype == 0 || this.subtype == 5 || this.subtype == 7 || this.subtype == 8)
                moving = false;
        }
    }
    /*
     * Creates an actor from the level-data stream: position, animation,
     * type, level pack, sprite, optional charges/respawn delay and path.
     */


    public Actor(byte data[], short team)
    {
        // Field defaults come first; the stream read below overwrites the ones the record carries.
        pathLength = 0;
        pathIndex = 0;
        type = 0;
        subtype = 0;
        teamId = -1;
        linkedSlot = -1;
        charges = 0;
        paused = false;
        respawnDelay = 0;
        lastTick = 0L;
        fadeTimer = 0;
        effectValues = new int[2];
        dead = false;
        levelIndex = 0;
        baseFrame = 0;
        onScreen = false;
        moveTarget = -1;
        targetId = -1;
        state = 0;
        stateTimer = 0;
        facing = 0;
        repath = false;
        targetSlot = 0;
        slotScores = (int[][])null;
        maxHealth = 256;
        health = 1;
        goalX = -1;
        goalY = -1;
        stepX = 0;
        stepY = 0;
        deltaX = 0;
        deltaY = 0;
        errorTerm = 0;
        dirIndex = -1;
        claimedBy = 0;
        hitTimer = 0;
        pendingHit = false;
        hitRadii = (new short[] {
            4, 4, 4, 4, 4, 4, 5, 4
        });
        defaultRadius = 6;
        aiMode = 3;
        layer = 1;
        moving = false;
        waiting = false;
        // Record order: x and y as unsigned shorts, then one byte each for animation, type,
        // subtype and level pack. The pack is parsed between those fields and the sprite byte.
        short startX = AppController.readUnsignedShort(data);
        short startY = AppController.readUnsignedShort(data);
        resetAnim(AppController.readUnsignedByte(data));
        type = AppController.readUnsignedByte(data);
        subtype = AppController.readUnsignedByte(data);
        levelIndex = AppController.readUnsignedByte(data);
        // loadLevelData repositions the shared cursor to the pack's data, so the record position
        // is saved and restored to keep reading this record.
        int savedPos = AppController.readCursor;
        loadLevel(levelIndex);
        AppController.readCursor = savedPos;
        setPos(startX, startY);
        spriteId = AppController.readUnsignedByte(data);
        AppController.loadImage(spriteId);
        moving = true;
        layer = 1;
        // Subtype 6 of type 2 starts in state 6, the state in which damage() ignores all hits.
        if(type == 2 && subtype == 6)
            state = 6;
        // baseFrame is the first animation id for this actor; setState for type 2 adds per-state
        // offsets to it.
        baseFrame = animId;
        // One byte of the record is read and not used.
        AppController.readUnsignedByte(data);
        // Only type 2 subtype 4 records carry the charges and respawn-delay bytes; for every other
        // type they are absent from the stream.
        if(type == 2 && subtype == 4)
        {
            charges = (byte)AppController.readUnsignedByte(data);
            respawnDelay = (byte)AppController.readUnsignedByte(data);
        }
        // A byte count of waypoints follows, each as an (x, y) pair of unsigned shorts.
        pathLength = (byte)AppController.readUnsignedByte(data);
        if(pathLength > 0)
        {
            pathX = new short[pathLength];
            pathY = new short[pathLength];
            for(int k = 0; k < pathLength; k++)
            {
                pathX[k] = AppController.readUnsignedShort(data);
                pathY[k] = AppController.readUnsignedShort(data);
            }
        }
        if(type == 16)
            layer = 0;
        // Type 2 subtype 3 is drawn on layer 0 and starts hidden with no scoring table; other
        // type-2 subtypes get per-player scores.
        if(type == 2)
        {
            if(subtype == 3)
            {
                layer = 0;
                hidden = true;
            } else
            {
                initSlotScores();
                // In patrol state 4 the first step in updateAI pre-increments pathIndex; starting
                // at the last waypoint makes that step wrap to waypoint 0. Subtype 4 keeps index 0
                // so its first step goes to 1.
                if(state == 4 && subtype != 4)
                    pathIndex = (byte)(pathLength - 1);
            }
        }
        // teamId is used throughout as this actor's own index in AppController.actors
        // (useSlot(teamId), isSlotNear(teamId, ...), retire), so the caller must pass that index.
        teamId = team;
    }

    /**
     * Resets the per-player score table: direction -1 means "no target seen", and distance 4900
     * (70 squared) is the score for an unseen slot. An actor with a path is put into patrol state
     * 4 here.
     */
    private void initSlotScores()
    {
        if(pathLength > 0)
            state = 4;
        slotScores = new int[AppController.playerCount][FIELD_COUNT];
        // targetSlot must be valid before scoreSlot runs, because each call compares against
        // slotScores[targetSlot].
        targetSlot = 0;
        for(int i = 0; i < AppController.playerCount; i++)
        {
            slotScores[i][IDX_DIR] = -1;
            slotScores[i][IDX_DIST] = 4900;
            if(AppController.actors[i] != null)
                scoreSlot(i);
        }

    }

    /**
     * Drops the path arrays and, when asked, the image bytes; afterwards any call that reads a
     * waypoint (setPath, resetForRespawn, maybeRespawn) would need a new path first.
     */
    public final void clearSprite(boolean flag)
    {
        if(flag)
            AppController.imageData[spriteId] = null;
        pathX = null;
        pathY = null;
    }

    /**
     * traceLine returns the point where the line from this actor stops; the target counts as
     * reachable only when that point is exactly (x, y).
     */
    private boolean canReach(int x, int y, byte mode)
    {
        int reached[];
        if((reached = AppController.traceLine(posX, posY, x, y, mode, false))[0] == x && reached[1] == y)
            return true;
        else
            return false;
    }
    /*
     * Scores a player slot: a slot that is close, ahead and reachable becomes
     * the new target when it is nearer than the current one.
     */


    private void scoreSlot(int slot)
    {
        // Offsets are stored even when the slot loses, but the distance and direction are reset
        // below in that case.
        Actor other = AppController.actors[slot];
        slotScores[slot][IDX_DX] = other.posX - posX;
        slotScores[slot][IDX_DY] = other.posY - posY;
        // A candidate must lie inside a 70-pixel box on both axes and be ahead of the facing
        // direction, unless the other actor is on layer 2, which skips the facing test and the
        // line trace.
        if(Math.abs(slotScores[slot][IDX_DX]) < 70 && Math.abs(slotScores[slot][IDX_DY]) < 70 && (isAhead(facing, slotScores[slot][IDX_DX], slotScores[slot][IDX_DY]) || other.layer == 2))
        {
            slotScores[slot][IDX_DIST] = slotScores[slot][IDX_DX] * slotScores[slot][IDX_DX] + slotScores[slot][IDX_DY] * slotScores[slot][IDX_DY];
            // Squared limits: 74 pixels normally, 112 pixels in states 2, 3 and 9. For example, dx
            // 30 and dy 40 gives 2500, which passes both limits.
            int maxDist = state != 3 && state != 9 && state != 2 ? 5476 : 12544;
            // The `<=` against the current target lets the current target keep itself: when slot
            // equals targetSlot its own fresh distance is the comparison value.
            if(slotScores[slot][IDX_DIST] <= maxDist && slotScores[slot][IDX_DIST] <= slotScores[targetSlot][IDX_DIST] && (other.layer == 2 || canReach(other.posX, other.posY, (byte)1)))
            {
                // Only the old target's direction is cleared, so callers checking
                // slotScores[targetSlot][IDX_DIR] >= 0 see the new winner.
                slotScores[targetSlot][IDX_DIR] = -1;
                slotScores[slot][IDX_DIR] = dirFromDelta(slotScores[slot][IDX_DX], slotScores[slot][IDX_DY], false);
                targetSlot = slot;
                return;
            }
        }
        slotScores[slot][IDX_DIST] = 4900;
        slotScores[slot][IDX_DIR] = -1;
    }
    /* ===== Position ===== */


    public final void setPos(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /**
     * Draws this actor in screen space; type 7 is never drawn.
     */
    public final void paint(Graphics g)
    {
        if(type == 7)
            return;
        // marker ellipse under the local player's character
        if(type == 0 && subtype != 3 && teamId == AppController.activeIndex && flashTimer < 0)
        {
            int x = (posX - AppController.cameraX) - 5;
            int y = (posY - AppController.cameraY) - 5;
            byte frame = frames[tableIndex][animId][frameIndex];
            byte width = getExtent(tableIndex, frame, true);
            byte height = getExtent(tableIndex, frame, false);
            // Mirrored frames move the ellipse by a quarter of the frame's height or width so it
            // stays under the flipped sprite.
            if((frameFlags[tableIndex][animId][frameIndex] & 0x80) != 0)
                y -= height >> 2;
            if((frameFlags[tableIndex][animId][frameIndex] & 0x40) != 0)
                x -= width >> 2;
            g.setColor(0x40b010);
            g.fillArc(x, y, 14, 10, 0, 360);
        }
        // Type-10 sprites are hidden while flashTimer is positive, unless they show animation 8.
        if(type != 10 || animId == 8 || flashTimer <= 0)
            draw(g);
        if(type == 0)
            if(subtype == 3 && AppController.playerCount == 1)
            {
                if(!AppController.actors[AppController.activeIndex].waiting)
                {
                    AppController.bossActor.advanceFrame();
                    AppController.updateBossTarget();
                    AppController.bossActor.draw(g);
                }
            } else
            if(subtype == 2 && flashTimer > 0 && flashTimer < 24)
                drawFocusBar(g);
        if(type == 10 && animId == 5)
            drawArcEffect(g);
    }

    /**
     * Draws a pulsing ellipse centred on the hero; the size is static, so every call advances it
     * once.
     */
    private static void drawArcEffect(Graphics g)
    {
        if(bonusTimer > 0)
            g.setColor(0xff0000);
        else
            g.setColor(0x40b010);
        // Starting at 106 x 80 with steps -15/-10, the width goes 91, 76, 61, 46. At 46, below 53,
        // both steps flip, and the width climbs back to 106, where they flip again, so the width
        // cycles 46..106 and the height 40..80.
        arcW += arcStepW;
        arcH += arcStepH;
        if(arcW < 53 || arcW >= 106)
        {
            arcStepW = -arcStepW;
            arcStepH = -arcStepH;
        }
        g.drawArc((AppController.hero.posX - AppController.cameraX) - (arcW >> 1), (AppController.hero.posY - AppController.cameraY) - (arcH >> 1), arcW, arcH, 0, 360);
    }
    /*
     * True when the offset (dx, dy) lies in front of the given direction.
     */


    private static boolean isAhead(byte dir, int dx, int dy)
    {
        // k is a dot product of the offset with the signs of the direction's dirOffsets entry. For
        // a direction with offsets (+, 0), dx 5 gives k 5, which is ahead; a perpendicular or zero
        // offset gives 0, which is not ahead.
        int k = 0;
        if(AppController.dirOffsets[dir][0] < 0)
            k = 0 - dx;
        else
        if(AppController.dirOffsets[dir][0] > 0)
            k = 0 + dx;
        if(AppController.dirOffsets[dir][1] < 0)
            k -= dy;
        else
        if(AppController.dirOffsets[dir][1] > 0)
            k += dy;
        if(k > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the centre of the current frame's bounding box in world coordinates, x when flag is
     * set and y otherwise. It indexes tables by levelIndex, whereas drawing uses tableIndex;
     * loadLevel sets both to the same pack.
     */
    public final int getAnchor(boolean flag)
    {
        byte frame = frames[levelIndex][animId][frameIndex];
        if(flag)
            return (posX - (anchorX[levelIndex][frame] & 0xff)) + (getExtent(levelIndex, frame, true) >> 1);
        else
            return (posY - (anchorY[levelIndex][frame] & 0xff)) + (getExtent(levelIndex, frame, false) >> 1);
    }

    /**
     * Tests the frame's box against the 128 x 104 play area above the 24-pixel HUD strip and
     * records the result in onScreen, which update() refreshes first each tick.
     */
    private boolean updateOnScreen()
    {
        byte frame = frames[levelIndex][animId][frameIndex];
        int x = (posX - (anchorX[levelIndex][frame] & 0xff)) - AppController.cameraX;
        byte width = getExtent(levelIndex, frame, true);
        byte height = getExtent(levelIndex, frame, false);
        if(x + width < 0 || x > 128)
        {
            onScreen = false;
            return false;
        }
        int y;
        if((y = (posY - (anchorY[levelIndex][frame] & 0xff)) - AppController.cameraY) + height < 0 || y > 104)
        {
            onScreen = false;
            return false;
        } else
        {
            onScreen = true;
            return true;
        }
    }

    /**
     * Switches the behaviour state and picks the matching animation. The new state is stored only
     * at the end, so the checks inside still see the old one.
     */
    public final void setState(byte newState)
    {
        int animBase = 0;
        int startFrame = 0;
        switch(type)
        {
        case 0:
            switch(subtype)
            {
            // Type-0 animation ids are animBase + state * 8 + facing, eight headings per state.
            // Subtype 1, state 1, facing 3 gives 24 + 8 + 3 = 35.
            case 1:
                animBase = 24;
                break;

            case 2:
                animBase = 48;
                break;

            // Subtype 3 ignores a request for the state it is already in, so repeated calls from
            // moveAlongPath do not disturb it.
            case 3:
                if(state == newState)
                    return;
                break;
            }
            // repath is raised only when entering walk state 1, so updateAI of enemies rescores
            // this player; re-entering the same state instead keeps the current frame so the
            // animation does not restart.
            if(state != newState)
            {
                if(newState == 1)
                    repath = true;
                else
                    repath = false;
            } else
            {
                startFrame = frameIndex;
            }
            // The kept frame is clamped to the new animation's length, and state 12 is left out
            // because it picks its own animation below.
            if(subtype != 3 && newState != 12)
            {
                if(startFrame >= frames[levelIndex][animBase + (newState << 3) + facing].length)
                    startFrame = 0;
                setAnim(animBase + (newState << 3) + facing, startFrame);
            }
            if(newState == 2)
                moving = false;
            else
            if(newState == 1)
                moving = true;
            else
            if(newState == 12)
            {
                posX = AppController.actors[targetId].posX;
                setAnim(65, 0);
            }
            break;

        case 2:
        {
            // A negative facing is treated as 0 so the offset from baseFrame never goes below it.
            int offset = facing >= 0 ? facing : 0;
            moving = false;
            waiting = false;
            switch(newState)
            {
            // States 0, 3 and 9 wait (animation held) for 30 ticks; wind-up state 3 uses 25 ticks
            // for baseFrame 24 and 15 otherwise.
            case 0:
            case 3:
            case 9:
                waiting = true;
                stateTimer = 30;
                if(newState == 3)
                    stateTimer = (short)(baseFrame == 24 ? 25 : 15);
                repath = false;
                break;

            case 1:
                offset += 8;
                moving = true;
                stateTimer = 1;
                repath = true;
                break;

            case 2:
                if(baseFrame == 24)
                    offset += 8;
                else
                if(subtype == 6)
                    offset += 8;
                else
                    offset += 16;
                stateTimer = 1;
                repath = false;
                break;

            // Patrol pause: 100 + (30 - r % 30) gives 101..130 ticks before the next waypoint.
            case 4:
                waiting = true;
                stateTimer = (short)(100 + (30 - (Math.abs(AppController.random.nextInt()) % 30)));
                repath = false;
                break;

            // States 6 and 7 replace the facing offset entirely, so their animations sit just
            // before baseFrame.
            case 6:
                offset = -2;
                break;

            case 7:
                offset = -1;
                break;
            }
            setAnim(baseFrame + offset, 0);
            break;
        }

        case 13:
            repath = true;
            break;
        }
        state = newState;
    }

    /**
     * Drives a player character: idle facing, end of the stop animation, and walking waypoint to
     * waypoint.
     */
    private void updateWalk()
    {
        // animBase is 0 for subtype 0 and 24 << (subtype - 1) otherwise: 24 for subtype 1, 48 for
        // 2.
        int animBase = subtype != 0 ? 24 << subtype - 1 : 0;
        // While idle, the animation is realigned to the facing unless assistFlags[0] holds it.
        if(state == 0 && animId - animBase != facing && !AppController.assistFlags[0])
        {
            setAnim((short)(facing + animBase), 0);
            return;
        }
        if(state == 2 && animDone())
        {
            setState((byte)0);
            return;
        }
        if(state != 1)
            return;
        // The walk animation id is animBase + 8 + facing; setState(1) on the same state keeps the
        // current frame, so this only corrects the heading.
        if(animId - animBase - 8 != facing)
            setState((byte)1);
        int distY = Math.abs(posY - goalY);
        int distX = Math.abs(posX - goalX);
        // Within 4 pixels on both axes counts as arrival. That matches the speed-4 threshold of
        // moveAlongPath, so the waypoint advance happens here rather than there.
        if(distY < 4 && distX < 4)
        {
            if(++pathIndex >= pathLength)
            {
                setState((byte)0);
                // Finishing a path while cameraDirty is set hands off to the controller through
                // flags[8], and does so once.
                if(AppController.cameraDirty)
                {
                    AppController.cameraDirty = false;
                    AppController.flags[8] = true;
                }
            } else
            {
                setPath(pathX[pathIndex], pathY[pathIndex]);
            }
        } else
        {
            moveAlongPath((byte)4);
            return;
        }
    }

    /**
     * Turns toward the point in hitTargets[2..3] and enters state 9. If the current target has no
     * direction, the slot in hitTargets[0] becomes the target and is rescored.
     */
    private void chaseTarget()
    {
        facing = dirFromDelta(AppController.hitTargets[2] - posX, AppController.hitTargets[3] - posY, false);
        if(slotScores[targetSlot][IDX_DIR] < 0)
        {
            targetSlot = AppController.hitTargets[0];
            slotScores[targetSlot][IDX_DIR] = facing;
            scoreSlot(targetSlot);
        }
        setState((byte)9);
    }

    /**
     * roll is in 1..range. Exactly 20 turns clockwise and range - 20 turns counter-clockwise; for
     * range 100 those are rolls 20 and 80, each a 1-in-100 chance per call.
     */
    private void randomTurn(int range)
    {
        int roll;
        if((roll = range - (Math.abs(AppController.random.nextInt()) % range)) == 20)
            facing++;
        if(roll == range - 20)
            facing--;
        // The heading wraps into 0..7. The animation is reset on every call, even without a turn,
        // and repath makes the next updateAI rescore.
        facing &= 7;
        setAnim(baseFrame + facing, 0);
        repath = true;
    }

    /**
     * Contact test: a live actor closer than 11 pixels on both axes sets off a blast at this
     * actor's own slot.
     */
    private void tryHit(Actor other)
    {
        if(other != null && !dead && Math.abs(posX - other.posX) < 11 && Math.abs(posY - other.posY) < 11)
            useSlot(teamId, (byte)0);
    }

    /**
     * Enemy brain for type 2, run once per tick from update while health is above 0.
     */
    private void updateAI()
    {
        // Subtype 3 does no targeting; it only blows up on contact with players, and in boss mode
        // while on screen also with the actors listed in specialIndices.
        if(subtype == 3)
        {
            for(int i = 0; i < AppController.playerCount; i++)
                tryHit(AppController.actors[i]);

            if(onScreen && AppController.bossMode)
            {
                for(int j = 0; j < AppController.specialIndices.length; j++)
                    if(AppController.specialIndices[j] != -1)
                        tryHit(AppController.actors[AppController.specialIndices[j]]);

            }
            return;
        }
        // Scores are refreshed only when this actor or that player has repath set, which keeps the
        // line traces to ticks where something moved.
        for(int j = 0; j < AppController.playerCount; j++)
            if(AppController.actors[j] == null)
                slotScores[j][IDX_DIR] = -1;
            else
            if(repath || AppController.actors[j].repath)
                scoreSlot(j);

        // While the current target plays animation 64 (the dying animation in update type 0),
        // everything but walking pauses.
        if(AppController.actors[targetSlot] != null && AppController.actors[targetSlot].animId == 64 && state != 1)
            return;
        // The timer is decremented before the switch, so states test stateTimer < 0 to mean
        // "expired".
        stateTimer--;
        switch(state)
        {
        case 0:
            if(AppController.hitTargets[0] >= 0)
            {
                chaseTarget();
                return;
            }
            // A seen target takes priority over random idling and moves the actor to alert state
            // 9.
            if(slotScores[targetSlot][IDX_DIR] >= 0)
            {
                facing = (byte)slotScores[targetSlot][IDX_DIR];
                setState((byte)9);
                return;
            }
            // Idle turns are rare (2 in 500 per call), and stateTimer 5 keeps the state from
            // expiring.
            randomTurn(500);
            stateTimer = 5;
            return;

        // Walking at 2 pixels per tick; arrival inside moveAlongPath switches to patrol state 4.
        case 1:
            moveAlongPath((byte)2);
            if(slotScores[targetSlot][IDX_DIR] >= 0)
            {
                facing = (byte)slotScores[targetSlot][IDX_DIR];
                setState((byte)9);
                return;
            }
            if(AppController.hitTargets[0] >= 0)
            {
                chaseTarget();
                return;
            }
            break;

        // Attack state: damage lands once, when the attack animation has played to its end, and
        // then wind-up state 3 follows.
        case 2:
            if(subtype != 1)
                AppController.playSound(3, false);
            if(animDone())
            {
                if(AppController.actors[targetSlot] != null)
                {
                    // Subtype 1 also produces an effect. In single-player it is an effect sprite
                    // on the target. Otherwise it is a sweep that damages every other player
                    // within 32 pixels (squared distance under 1024) and drops a blast on the
                    // target slot.
                    if(subtype == 1)
                    {
                        if(AppController.playerCount == 1)
                        {
                            AppController.actors[targetSlot].setAnimFlags((byte)5, (byte)3, (byte)0);
                            linkedSlot = -1;
                        } else
                        {
                            // sweep: every other player slot close to the target is hit too
                            for(int k = 0; k < 3; k++)
                                if(k == targetSlot)
                                {
                                    // HIT_FLAGS marks players already hurt by the sweep, so the
                                    // blast from useSlot below skips them once in update type 0.
                                    HIT_FLAGS[k] = true;
                                } else
                                if(AppController.actors[k] != null)
                                {
                                    int dx = AppController.actors[targetSlot].posX - AppController.actors[k].posX;
                                    int dy = AppController.actors[targetSlot].posY - AppController.actors[k].posY;
                                    if(dx * dx + dy * dy < 1024)
                                    {
                                        HIT_FLAGS[k] = true;
                                        AppController.actors[k].damage(DAMAGE_BY_TYPE[subtype]);
                                        AppController.showHud = true;
                                    }
                                }

                            useSlot(targetSlot, (byte)0);
                        }
                    }
                    AppController.actors[targetSlot].damage(DAMAGE_BY_TYPE[subtype]);
                    AppController.showHud = true;
                }
                setState((byte)3);
                return;
            }
            break;

        // Wind-up: keeps turning to the target and attacks once the timer expires; losing the
        // target returns to alert state 9.
        case 3:
            if(slotScores[targetSlot][IDX_DIR] >= 0)
            {
                if(slotScores[targetSlot][IDX_DIR] != facing)
                {
                    facing = (byte)slotScores[targetSlot][IDX_DIR];
                    setAnim(facing + baseFrame, 0);
                }
                if(stateTimer < 0)
                {
                    setState((byte)2);
                    return;
                }
                break;
            }
            setState((byte)9);
            return;

        // When the patrol pause expires, the actor heads for the next waypoint, which wraps to 0
        // (or to 1 for subtype 4); setPath itself switches to walk state 1.
        case 4:
            if(stateTimer < 0)
            {
                if(++pathIndex >= pathLength)
                {
                    if(subtype != 4)
                        pathIndex = 0;
                    else
                        pathIndex = 1;
                }
                setPath(pathX[pathIndex], pathY[pathIndex]);
            } else
            {
                randomTurn(100);
            }
            if(AppController.hitTargets[0] >= 0)
            {
                chaseTarget();
                return;
            }
            if(slotScores[targetSlot][IDX_DIR] >= 0)
            {
                facing = (byte)slotScores[targetSlot][IDX_DIR];
                setState((byte)9);
                return;
            }
            break;

        // Subtype 6 reacts to a seen target with state 7 and its own animation; with no target it
        // idles on animation 40.
        case 6:
            if(slotScores[targetSlot][IDX_DIR] >= 0)
            {
                facing = (byte)slotScores[targetSlot][IDX_DIR];
                if(subtype == 6)
                {
                    setState((byte)7);
                    return;
                }
                break;
            }
            randomTurn(500);
            setAnim(40, 0);
            return;

        case 7:
            if(animDone())
            {
                setState((byte)9);
                return;
            }
            break;

        // Alert state: attacks only when already facing the target and within a squared distance
        // of 7086 (about 84 pixels); otherwise it turns and keeps waiting another 30 ticks.
        case 9:
            if(subtype == 6 && animId == 41 && animDone())
                setAnim(facing + baseFrame, 0);
            if(slotScores[targetSlot][IDX_DIR] >= 0)
            {
                if(slotScores[targetSlot][IDX_DIR] == facing && slotScores[targetSlot][IDX_DIST] <= 7086)
                    setState((byte)3);
                else
                {
                    facing = (byte)slotScores[targetSlot][IDX_DIR];
                    setAnim(facing + baseFrame, 0);
                }
                stateTimer = 30;
                return;
            }
            // With no target, once the timer expires, the actor resumes its path toward the
            // current waypoint or drops to idle; subtype 6 stays alert.
            if(stateTimer < 0)
            {
                if(pathLength > 0)
                {
                    facing = dirFromDelta(pathX[pathIndex] - posX, pathY[pathIndex] - posY, false);
                    setState((byte)1);
                    moveAlongPath((byte)2);
                    return;
                }
                if(subtype != 6)
                {
                    setState((byte)0);
                    return;
                }
            }
            break;
        }
    }

    /**
     * True when the static aim point lies within 53 pixels (2809 = 53 squared) of the slot actor's
     * frame centre.
     */
    private static boolean inRangeOfSlot(int slot)
    {
        int dx = aimX - AppController.actors[slot].getAnchor(true);
        int dy = aimY - AppController.actors[slot].getAnchor(false);
        if(dx * dx + dy * dy > 2809)
            return false;
        else
            return true;
    }

    /**
     * True when blast slot `blast` lies within 32 pixels (1024 = 32 squared) of the slot actor's
     * frame centre; callers first prefilter with a 32-pixel box test.
     */
    private static boolean isSlotNear(int slot, int blast)
    {
        int dx = slotX[blast] - AppController.actors[slot].getAnchor(true);
        int dy = slotY[blast] - AppController.actors[slot].getAnchor(false);
        if(dx * dx + dy * dy > 1024)
            return false;
        else
            return true;
    }

    /**
     * Per-tick entry point. Branches that return early skip advanceFrame at the end.
     */
    public final void update()
    {
        // onScreen is refreshed first because several branches and scoring rely on it this tick.
        updateOnScreen();
        Actor playerActor = AppController.actors[AppController.activeIndex];
        switch(type)
        {
        case 0:
            // Animation 64 is played out as a death; when it ends the actor is marked dead, and if
            // it was the active player the selection moves back to the hero.
            if(animId == 64)
            {
                AppController.clearSelection();
                waiting = false;
                if(!animDone())
                {
                    advanceFrame();
                    return;
                }
                AppController.flags[6] = true;
                dead = true;
                if(teamId == AppController.activeIndex)
                {
                    AppController.selectActor((short)-1);
                    AppController.focusHero();
                }
                return;
            }
            if(stateTimer > 0)
                stateTimer--;
            // For 3 ticks after damage() the HUD is redrawn; flags[6] is raised only for
            // characters other than the active one.
            if(hitTimer > 0)
            {
                hitTimer--;
                if(subtype != 3)
                {
                    if(teamId != AppController.activeIndex)
                        AppController.flags[6] = true;
                    AppController.showHud = true;
                }
            }
            // The subtype-3 character: it steers from keys in boss mode, carries the effect
            // sprites aimed at it, and runs along its path.
            if(subtype == 3)
            {
                if(AppController.bossMode)
                {
                    SPAWN_COOLDOWN--;
                    // Only extraSprites below index 9 that target this actor follow it.
                    for(int i = 0; i < AppController.extraSprites.length; i++)
                        if(AppController.extraSprites[i] != null && AppController.extraSprites[i].targetId == teamId && i < 9)
                            AppController.extraSprites[i].setPos(posX, posY);

                    // With flags[10] set, only the damage effects are updated and the animation is
                    // not advanced this tick.
                    if(AppController.flags[10])
                    {
                        clearClaims();
                        return;
                    }
                    if((AppController.prevKeys & 0x2010) != 0)
                        AppController.moveHero(4, 0);
                    else
                    if((AppController.prevKeys & 0x808) != 0)
                        AppController.moveHero(-4, 0);
                    if((AppController.prevKeys & 0x202) != 0)
                        AppController.moveHero(0, -4);
                    if((AppController.prevKeys & 0x8004) != 0)
                        AppController.moveHero(0, 4);
                    if((AppController.prevKeys & 0x1001) != 0)
                        spawnClone();
                }
                waiting = false;
                moving = false;
                // In single-player, this claims a hero effect from sprite slots 0..1 on every call
                // while one is free.
                if(AppController.playerCount == 1)
                    AppController.hero.setAnimFlags((byte)0, (byte)2, (byte)3);
                if(animDone())
                {
                    // With no heading (dirIndex -1) the animation holds on frame 0.
                    if(dirIndex == -1)
                    {
                        frameIndex = 0;
                        waiting = true;
                        moving = true;
                    } else
                    {
                        byte dirAnim = DIR_ANIM[dirIndex];
                        if(animId != dirAnim)
                            setAnim(dirAnim, 0);
                        else
                        if(animId == DIR_ANIM[0])
                        {
                            // After 18 loops of the heading-0 animation, animation 6 plays once.
                            // The counter then restarts at nextInt() % 8, which is -7..7, so the
                            // next one comes after 11 to 25 loops.
                            idleCounter++;
                            if(idleCounter == 18)
                            {
                                setAnim(6, 0);
                                idleCounter = AppController.random.nextInt() % 8;
                            }
                        }
                    }
                }
                // When not walking, the actor picks the next waypoint, wrapping to 0, and turns
                // toward it. A path-less actor stops here.
                if(state != 1)
                {
                    if(pathLength == 0)
                        break;
                    if(++pathIndex >= pathLength)
                        pathIndex = 0;
                    // On the first turn in single-player, the hero's goal is set to (96, 72), and
                    // its position to that goal shifted down by offsetY.
                    if(firstTurn && AppController.playerCount == 1)
                    {
                        AppController.hero.goalX = 96;
                        AppController.hero.goalY = 72;
                        AppController.hero.posX = AppController.hero.goalX;
                        AppController.hero.posY = AppController.hero.goalY + AppController.offsetY;
                        firstTurn = false;
                    }
                    byte previousDir = dirIndex;
                    setPath(pathX[pathIndex], pathY[pathIndex]);
                    // Turning between headings 0 and 7 or between 0 and 1 plays the dedicated turn
                    // animations 5 and 4 instead of the heading animation.
                    if(previousDir == 0 && dirIndex == 7 || previousDir == 7 && dirIndex == 0)
                        setAnim(5, 0);
                    else
                    if(previousDir == 0 && dirIndex == 1 || previousDir == 1 && dirIndex == 0)
                        setAnim(4, 0);
                    else
                        setAnim(DIR_ANIM[dirIndex], 0);
                } else
                {
                    // Moves 3 pixels per tick. In single-player the hero's goal is then steered,
                    // and the hero is kept at that goal relative to the camera.
                    moveAlongPath((byte)3);
                    if(AppController.playerCount == 1)
                    {
                        if(AppController.cameraY == 0)
                            AppController.hero.goalY -= 3;
                        AppController.steerHero(false, 0);
                        AppController.hero.posX = AppController.cameraX + AppController.hero.goalX;
                        AppController.hero.posY = AppController.cameraY + AppController.hero.goalY;
                    }
                }
                // The linked effect sprite rides along with this actor.
                if(linkedSlot >= 0)
                    AppController.extraSprites[linkedSlot].setPos(posX, posY);
                if(health <= 0)
                {
                    releaseRiders(false);
                    AppController.hero.hidden = true;
                }
                break;
            }
            // The static cooldown ticks down once per update of each non-subtype-3 character.
            if(cooldown > 0)
                cooldown--;
            // Triggered either by a pending hit while idle or, for the active player in state 12,
            // whenever the hero is not showing animation 3. Setting the hero to 3 keeps the second
            // case from repeating.
            if(pendingHit && state == 0 || teamId == AppController.activeIndex && state == 12 && AppController.hero.animId != 3)
            {
                pendingHit = false;
                AppController.hero.setAnim(3, 0);
                Actor target = AppController.actors[targetId];
                target.fadeTimer = 90;
                target.effectValues[0] = 32;
                setState((byte)12);
                AppController.setTargetActors(teamId, 0, 0, 0);
                AppController.moveHero(0, 0);
            }
            // Subtype 2 runs the static bonus countdown: one effect at the aim point, then up to
            // three blast effects around it, then phase 2.
            if(subtype == 2)
            {
                if(bonusTimer > -10)
                {
                    bonusTimer--;
                    // When the countdown equals the length of animation 0 in pack 8,
                    // extraSprites[8] is placed at the aim point.
                    if(bonusTimer == frameFlags[8][0].length)
                    {
                        AppController.extraSprites[8].claimedBy = teamId;
                        AppController.extraSprites[8].setPos(aimX, aimY);
                        AppController.playSound(4, false);
                    }
                    // When the countdown equals the first frame duration of animation 0 in pack 7,
                    // free sprites among slots 5..7 are placed at aim offsets (-26,-13), (-13,+26)
                    // and (+13,-13). The first two get their frameTick set from that duration
                    // (full, then half); slots already claimed are skipped.
                    if(bonusTimer == (frameFlags[7][0][0] & 0x3f))
                    {
                        for(int i = 0; i < 3; i++)
                        {
                            int slot;
                            for(slot = 5; slot < 8 && AppController.extraSprites[slot].claimedBy >= 0; slot++) {}

                            if(slot < 8)
                            {
                                AppController.extraSprites[slot].claimedBy = teamId;
                                if(i == 0)
                                {
                                    AppController.extraSprites[slot].setPos(aimX - 26, aimY - 13);
                                    AppController.extraSprites[slot].frameTick = (short)(frameFlags[7][0][0] & 0x3f);
                                } else
                                if(i == 1)
                                {
                                    AppController.extraSprites[slot].setPos(aimX - 13, aimY + 26);
                                    AppController.extraSprites[slot].frameTick = (short)((frameFlags[7][0][0] & 0x3f) >> 1);
                                } else
                                {
                                    AppController.extraSprites[slot].setPos(aimX + 13, aimY - 13);
                                }
                            }
                        }

                    }
                    // Reaching 0 ends the bonus with phase 2. The timer then keeps falling to -10,
                    // where it stops.
                    if(bonusTimer == 0)
                    {
                        phase = 2;
                        bonusTimer = -1;
                    }
                }
                if(flashTimer > 0)
                    flashTimer--;
                // When flashTimer reaches 0 it is parked at -1, so the hint and assist flags
                // change only once.
                if(flashTimer == 0)
                {
                    flashTimer = -1;
                    AppController.hintFlags[4] = true;
                    AppController.assistFlags[0] = false;
                }
                // countA is spent on each tick the hint is set, until actors[2] has a target slot;
                // that slot is then healed by 200, capped at its maximum.
                if(AppController.hintFlags[5] && countA > 0)
                {
                    countA--;
                    byte healTarget;
                    if((healTarget = (byte)AppController.actors[2].targetSlot) >= 0)
                    {
                        cueTimer = 12;
                        AppController.showHud = true;
                        if(AppController.actors[healTarget] != null)
                            healSlot(healTarget, (short)200);
                        AppController.actors[AppController.activeIndex].stateTimer = 60;
                        AppController.hintFlags[5] = false;
                        AppController.flags[5] = true;
                    }
                }
            }
            updateWalk();
            // A blast slot in state 1 that is within 32 pixels hits for 200, unless this
            // character's HIT_FLAGS entry says the sweep already hurt it; that flag is consumed
            // instead.
            for(int i = 0; i < 9; i++)
            {
                if(spriteData[i] != 1 || Math.abs(slotX[i] - posX) >= 32 || Math.abs(slotY[i] - posY) >= 32 || !isSlotNear(teamId, i))
                    continue;
                if(HIT_FLAGS[teamId])
                {
                    HIT_FLAGS[teamId] = false;
                    continue;
                }
                damage(200);
                AppController.showHud = true;
            }

            // During phase 1, a character within 53 pixels of the aim point takes 128 damage on
            // every tick it stays there.
            if(phase == 1 && Math.abs(aimX - posX) < 53 && Math.abs(aimY - posY) < 53 && inRangeOfSlot(teamId))
            {
                damage(128);
                AppController.showHud = true;
            }
            // At zero health animation 64 starts; the next update then runs the dying branch at
            // the top of this case.
            if(health <= 0)
            {
                if(teamId == AppController.activeIndex)
                {
                    AppController.clearSelection();
                    onScreen = false;
                }
                moving = false;
                setAnim(64, 0);
                AppController.playSound(4, false);
            }
            break;

        case 2:
            // State 20, set by retire, plays the death animation and then marks the actor dead.
            if(state == 20)
            {
                waiting = false;
                if(!animDone())
                {
                    advanceFrame();
                    return;
                }
                dead = true;
                return;
            }
            // Clones (subtype 3) set off a blast at themselves instead of taking damage from the
            // aim zone or from blasts.
            if(phase == 1 && Math.abs(aimX - posX) < 53 && Math.abs(aimY - posY) < 53 && inRangeOfSlot(teamId))
            {
                if(subtype == 3)
                    useSlot(teamId, (byte)2);
                else
                    damage(128);
            }
            for(int i = 0; i < 9; i++)
            {
                if(spriteData[i] != 1 || Math.abs(slotX[i] - posX) >= 32 || Math.abs(slotY[i] - posY) >= 32 || !isSlotNear(teamId, i))
                    continue;
                if(subtype == 3)
                    useSlot(teamId, (byte)2);
                else
                    damage(200);
            }

            // Reactions while the hero targets this enemy: subtype 3 may be focused, killed
            // outright by hintFlags[4], or left alone while assistFlags[0] is set.
            if(AppController.hero.targetId == teamId)
            {
                if(subtype == 3)
                {
                    if(flashTimer > 0)
                    {
                        focusSlot = (byte)teamId;
                        break;
                    }
                    if(AppController.hintFlags[4])
                    {
                        setDead();
                        break;
                    }
                    if(AppController.assistFlags[0])
                        break;
                }
                if(AppController.hero.animId == 2)
                    attackSlot = (byte)teamId;
                else
                if(AppController.hintFlags[0])
                    damage(15);
                else
                if(AppController.hintFlags[2] || AppController.hintFlags[1])
                {
                    // Larger range and power when hintFlags[2] is set: a squared range of 12544
                    // with power 200, against 5476 with power 50.
                    if(useAbility(AppController.hintFlags[2] ? 12544 : 5476, AppController.hintFlags[2] ? 200 : 50))
                        return;
                } else
                if(AppController.hintFlags[6] && useAbility(6241, 300))
                    return;
            }
            // attackSlot is recorded while the hero's animation is 2; when hintFlags[3] is later
            // set, that enemy retires.
            if(teamId == attackSlot && AppController.hintFlags[3])
            {
                retire();
                return;
            }
            if(health <= 0)
                retire();
            else
                updateAI();
            break;

        // Type 3 subtype 1 and type 5 subtype 2 never take damage themselves; in the aim zone or
        // near a blast they set off their own blast.
        case 3:
            if(subtype == 1)
                if(phase == 1 && Math.abs(aimX - posX) < 53 && Math.abs(aimY - posY) < 53 && inRangeOfSlot(teamId))
                    useSlot(teamId, (byte)2);
                else
                    hitSlotsNearby();
            break;

        case 5:
            if(subtype == 2)
            {
                if(phase == 1 && Math.abs(aimX - posX) < 53 && Math.abs(aimY - posY) < 53 && inRangeOfSlot(teamId))
                    useSlot(teamId, (byte)2);
                hitSlotsNearby();
                // Any of these hint flags, while the hero targets this actor, also sets off its
                // blast.
                if((AppController.hintFlags[1] || AppController.hintFlags[2] || AppController.hintFlags[0] || AppController.hintFlags[6]) && AppController.hero.targetId == teamId)
                    useSlot(teamId, (byte)0);
            }
            break;

        // Reaching this actor on screen (within 11 pixels of the active player) ends the phase;
        // setting AppController.stateTimer to 3 keeps this branch from firing again until it is
        // back at 0.
        case 7:
            if(onScreen && Math.abs(playerActor.posX - posX) < 12 && Math.abs(playerActor.posY - posY) < 12 && AppController.stateTimer == 0)
            {
                AppController.endPhase = 2;
                AppController.stateTimer = 3;
            }
            break;

        // Animation 8 stacks this sprite on its carrier: its y is the carrier's frame top minus
        // this frame's height.
        case 10:
        {
            Actor carrier;
            // follow the carrying actor, stacked on top of it
            if(animId == 8 && (carrier = AppController.actors[targetId]) != null)
            {
                byte height = getExtent(levelIndex, frames[levelIndex][animId][frameIndex], false);
                byte carrierFrame = frames[carrier.levelIndex][carrier.animId][carrier.frameIndex];
                posY = (short)((carrier.posY - (anchorY[carrier.levelIndex][carrierFrame] & 0xff)) - height);
            }
            break;
        }

        case 13:
            updateEnemy();
            break;

        // Falls back to animation 0 whenever the active player is missing, is not in state 12, or
        // is dying.
        case 16:
            if(playerActor == null || playerActor.state != 12 || playerActor.animId == 64)
                setAnim(0, 0);
            break;
        }
        advanceFrame();
    }

    /**
     * Adds health to a slot actor and clamps it at maxHealth; the slot must be non-null.
     */
    private static void healSlot(byte slot, short amount)
    {
        AppController.actors[slot].health += amount;
        if(AppController.actors[slot].health > AppController.actors[slot].maxHealth)
            AppController.actors[slot].health = AppController.actors[slot].maxHealth;
        AppController.showHud = true;
    }

    /**
     * Damage falls with the squared distance distToPlayer, which inRange stores. With range 5476
     * and power 50: 2000 gives 50, 3000 gives 25 and 5000 gives 12. A hero inside the frame's
     * attack part adds power * 8 more, and the enemy retires.
     */
    private boolean useAbility(int range, int power)
    {
        if(distToPlayer < range >> 1)
            damage(power);
        else
        if(distToPlayer < range - (range >> 2))
            damage(power >> 1);
        else
            damage(power >> 2);
        if(inAttackZone())
        {
            AppController.flashTimer = 6;
            AppController.messageTimer = 4;
            damage(power << 3);
            retire();
            // true tells update to return at once, so this tick neither runs the AI nor advances
            // the frame.
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Starts the death of an enemy. Clones instead explode through the actor at index teamId and
     * keep their state.
     */
    private void retire()
    {
        if(subtype == 3)
        {
            AppController.actors[teamId].releaseRiders(false);
            return;
        }
        // State 20 is assigned directly rather than through setState, so no per-state animation
        // offset applies; animation 58 plays instead.
        state = 20;
        if(subtype == 4 && charges > 0)
            charges--;
        moving = false;
        setAnim(58, 0);
        AppController.playSound(4, false);
    }

    /**
     * Sets off this actor's blast when a live blast slot lies within 32 pixels of it.
     */
    private void hitSlotsNearby()
    {
        for(int i = 0; i < 9; i++)
        {
            if(spriteData[i] != 1 || Math.abs(slotX[i] - posX) >= 32 || Math.abs(slotY[i] - posY) >= 32)
                continue;
            // Type 3 showing animation 3 ignores blasts completely.
            if(type == 3 && animId == 3)
                return;
            if(isSlotNear(teamId, i))
                useSlot(teamId, (byte)2);
        }

    }

    /**
     * Places a new blast at a slot actor's position in the first free blast slot, state 0 to 2.
     * With all nine slots taken no blast is placed, but type 3 is still released and stopped.
     */
    private static void useSlot(int slot, byte tickOffset)
    {
        if(AppController.actors[slot].type == 3)
        {
            AppController.actors[slot].releaseRiders(false);
            AppController.actors[slot].moving = false;
        }
        for(int j = 0; j < 9; j++)
        {
            if(spriteData[j] != 0)
                continue;
            spriteData[j] = 2;
            slotX[j] = (short)AppController.actors[slot].posX;
            slotY[j] = (short)AppController.actors[slot].posY;
            // Characters and enemies other than subtype 3 get an effect sprite from slots 5..7;
            // everything else goes through releaseRiders, which also marks it dead.
            if(AppController.actors[slot].type == 0)
            {
                if(AppController.actors[slot].subtype != 3)
                    AppController.actors[slot].setAnimFlags((byte)5, (byte)3, (byte)0);
            } else
            if(AppController.actors[slot].type == 2 && AppController.actors[slot].subtype != 3)
                AppController.actors[slot].setAnimFlags((byte)5, (byte)3, (byte)0);
            else
                AppController.actors[slot].releaseRiders(false);
            // A linked effect sprite has its frameTick set to the first frame duration of
            // animation 0 in pack 7 minus tickOffset. Callers pass 0 or 2.
            if(AppController.actors[slot].linkedSlot != -1)
            {
                AppController.extraSprites[AppController.actors[slot].linkedSlot].frameTick = (short)((frameFlags[7][0][0] & 0x3f) - tickOffset);
                return;
            }
            break;
        }

    }
    /*
     * Claims the first free spawn slot in [first, first + count), starts the
     * given animation on it and places it at this actor.
     */


    public final void setAnimFlags(byte first, byte count, byte anim)
    {
        // The scan stops at the first sprite whose claimedBy is negative; a range with no free
        // sprite leaves everything unchanged.
        byte slot;
        for(slot = first; slot < first + count && AppController.extraSprites[slot].claimedBy >= 0; slot++) {}

        if(slot >= first + count)
            return;
        // In boss mode, a sprite that was following the active player's actor is detached before
        // it is reused.
        if(AppController.bossMode && AppController.extraSprites[slot] != null && AppController.extraSprites[slot].targetId == AppController.actors[AppController.activeIndex].teamId)
            AppController.extraSprites[slot].targetId = -1;
        // For the subtype-3 character the sprite follows it through targetId. Ranges starting at 5
        // or 9 mark it claimed with 10000 and leave linkedSlot at -1.
        if(type == 0 && subtype == 3)
        {
            AppController.extraSprites[slot].setPos(posX, posY);
            AppController.extraSprites[slot].targetId = teamId;
            if(first == 5 || first == 9)
            {
                AppController.extraSprites[slot].claimedBy = 10000;
                AppController.extraSprites[slot].setAnim(anim, 0);
                linkedSlot = -1;
                return;
            }
        }
        AppController.extraSprites[slot].claimedBy = teamId;
        AppController.extraSprites[slot].setAnim(anim, 0);
        linkedSlot = slot;
        // The sprite goes near the bottom-right of the frame-0 box, pulled back by half the size
        // of the last part of the current animation's first frame.
        byte frame = frames[levelIndex][animId][0];
        int lastPart = partIndex[levelIndex][frame].length - 1;
        int x;
        int y;
        if(type == 10)
        {
            x = posX;
            y = posY;
        } else
        {
            byte width = getExtent(levelIndex, 0, true);
            byte height = getExtent(levelIndex, 0, false);
            x = ((posX - (anchorX[levelIndex][0] & 0xff)) + width) - ((tileW[levelIndex][partIndex[levelIndex][frame][lastPart]] & 0xff) >> 1);
            y = ((posY - (anchorY[levelIndex][0] & 0xff)) + height) - ((tileH[levelIndex][partIndex[levelIndex][frame][lastPart]] & 0xff) >> 1);
        }
        // Player characters get a random offset of -4..4 pixels on each axis so repeated effects
        // do not stack exactly.
        if(type == 0 && subtype != 3)
        {
            byte jitterX = (byte)(Math.abs(AppController.random.nextInt()) % 5);
            if(Math.abs(AppController.random.nextInt()) % 2 == 0)
                jitterX = (byte)-jitterX;
            x += jitterX;
            byte jitterY = (byte)(Math.abs(AppController.random.nextInt()) % 5);
            if(Math.abs(AppController.random.nextInt()) % 2 == 0)
                jitterY = (byte)-jitterY;
            y += jitterY;
        }
        AppController.extraSprites[slot].setPos(x, y);
        if(first == 5)
            AppController.playSound(4, false);
    }

    /**
     * Picks a health effect for an on-screen actor. With maxHealth 256, health 128 or more changes
     * nothing, 65..127 claims slot 2 with animation 1, and 0..64 frees a slot-0..2 link and claims
     * from 3..4 with animation 2.
     */
    public final void clearClaims()
    {
        if(onScreen)
        {
            if(health >= 0 && (health >= maxHealth >> 1 || health <= maxHealth >> 2))
            {
                if(health <= maxHealth >> 2)
                {
                    if(linkedSlot >= 0 && linkedSlot < 3)
                    {
                        AppController.extraSprites[linkedSlot].claimedBy = -1;
                        linkedSlot = -1;
                    }
                    if(linkedSlot < 0)
                    {
                        setAnimFlags((byte)3, (byte)2, (byte)2);
                        return;
                    }
                }
            } else
            if(linkedSlot < 0)
            {
                setAnimFlags((byte)2, (byte)1, (byte)1);
                return;
            }
        } else
        if(linkedSlot >= 0)
        {
            AppController.extraSprites[linkedSlot].claimedBy = -1;
            linkedSlot = -1;
        }
    }

    /**
     * Marks this actor dead, frees its linked sprite and starts an effect from slots 5..7, which
     * may relink linkedSlot. Without the flag, the new sprite starts at frame 1.
     */
    private void releaseRiders(boolean flag)
    {
        dead = true;
        if(linkedSlot >= 0)
            AppController.extraSprites[linkedSlot].claimedBy = -1;
        setAnimFlags((byte)5, (byte)3, (byte)0);
        if(!flag && linkedSlot != -1)
            AppController.extraSprites[linkedSlot].frameIndex = 1;
    }

    private void setDead()
    {
        dead = true;
    }

    /**
     * Subtracts health with no lower bound; type-2 subtype 6 in state 6 takes no damage at all.
     */
    private void damage(int amount)
    {
        if(type == 2 && subtype == 6 && state == 6)
            return;
        health -= amount;
        // The 3-tick hitTimer is what update type 0 counts down to redraw the HUD.
        if(type == 0)
            hitTimer = 3;
    }

    /**
     * Asks the controller to plan a route; only on success does walking start toward the first
     * point, and this method changes nothing else otherwise.
     */
    public final boolean tryPathTo(int x, int y)
    {
        if(!AppController.planPath(this, (short)posX, (short)posY, (short)x, (short)y))
            return false;
        pathIndex = 0;
        setPath(pathX[0], pathY[0]);
        return true;
    }
    /*
     * Sets up a Bresenham-style line walk from the current position to (x, y).
     */


    private void setPath(int x, int y)
    {
        // Reaching the goal already (zero delta) leaves the state and heading untouched.
        goalX = x;
        goalY = y;
        deltaY = goalY - posY;
        deltaX = goalX - posX;
        if(deltaX == 0 && deltaY == 0)
            return;
        // Halving the deltas does not change their ratio, except that a delta of 1 rounds to 0.
        // Subtype-3 characters and type-13 actors use fine headings (up to 12) for the
        // twelve-entry animation tables.
        if(type == 0 && subtype == 3 || type == 13)
            facing = dirFromDelta(deltaX >> 1, deltaY >> 1, true);
        else
            facing = dirFromDelta(deltaX >> 1, deltaY >> 1, false);
        dirIndex = facing;
        if(deltaY < 0)
        {
            deltaY = -deltaY;
            stepY = -1;
        } else
        {
            stepY = 1;
        }
        if(deltaX < 0)
        {
            deltaX = -deltaX;
            stepX = -1;
        } else
        {
            stepX = 1;
        }
        // Both deltas are doubled, and the error term starts at 2*minor - major. From (0,0) to
        // (10,4): deltaX 20, deltaY 8 and error -2; the first step moves only x and leaves the
        // error at 6, and the next step also moves y and leaves the error at -6.
        deltaY <<= 1;
        deltaX <<= 1;
        if(deltaX > deltaY)
            errorTerm = deltaY - (deltaX >> 1);
        else
            errorTerm = deltaX - (deltaY >> 1);
        setState((byte)1);
    }

    /**
     * Advances up to `speed` pixels along the major axis per call; setPath must have run first to
     * set up the goal and error term.
     */
    private void moveAlongPath(byte speed)
    {
        int distY = Math.abs(posY - goalY);
        int distX = Math.abs(posX - goalX);
        // Within `speed` pixels on both axes counts as arrival: enemies go to patrol state 4,
        // everyone else to 0.
        if(distY < speed && distX < speed)
        {
            if(type == 2)
                setState((byte)4);
            else
                setState((byte)0);
            return;
        }
        int steps = speed;
        // A heading change since setPath restarts the walk animation for the new facing.
        if(facing != dirIndex)
        {
            facing = dirIndex;
            setState((byte)1);
        }
        if(deltaX > deltaY)
        {
            // The loop stops on reaching the goal's major coordinate; steps left over in this call
            // are dropped.
            for(; posX != goalX && steps > 0; steps--)
            {
                if(errorTerm >= 0)
                {
                    posY += stepY;
                    errorTerm -= deltaX;
                }
                posX += stepX;
                errorTerm += deltaY;
            }

        } else
        {
            for(; posY != goalY && steps > 0; steps--)
            {
                if(errorTerm >= 0)
                {
                    posX += stepX;
                    errorTerm -= deltaY;
                }
                posY += stepY;
                errorTerm += deltaX;
            }

        }
    }

    /**
     * Draws a bar above the focused slot actor that fills as flashTimer falls, using one color
     * above 12 and the marker color otherwise.
     */
    private static void drawFocusBar(Graphics g)
    {
        if(AppController.actors[focusSlot] != null)
        {
            int x = (AppController.actors[focusSlot].posX - AppController.cameraX) - 4;
            int y = (AppController.actors[focusSlot].posY - AppController.cameraY) - (anchorY[AppController.actors[focusSlot].levelIndex][0] & 0xff) - 5;
            if(flashTimer > 12)
                g.setColor(0xf0f000);
            else
                g.setColor(0x40b010);
            g.drawRect(x, y, 9, 2);
            g.fillRect(x + 1, y + 1, 24 - flashTimer >> 1, 1);
        }
    }

    /**
     * Sets a red-to-green color by health fraction, with long arithmetic so 255 * (max - current)
     * cannot overflow. With flag set, full health gives (0, 255, 0) and zero health gives (255, 0,
     * 0).
     */
    private static void setHealthColor(Graphics g, long max, long current, boolean flag)
    {
        int i;
        if((i = (int)(255L * (max - current) / max)) > 255)
            i = 255;
        else
        if(i < 0)
            i = 0;
        if(flag)
            i = 255 - i;
        g.setColor(255 - i, i, 0);
    }

    /**
     * Draws the bottom HUD strip for the active slot: a full-width background when flags[6] is
     * set, a narrower middle box otherwise, then the portrait sprite and counters.
     */
    public static void drawHud(Graphics g)
    {
        if(AppController.actors[AppController.activeIndex] != null)
        {
            if(AppController.flags[6])
                g.fillRect(0, 104, 128, 24);
            // ghostSprite sits at camera y plus 104, so draw() subtracting the camera puts it at
            // screen row 104.
            AppController.ghostSprite.setPos(AppController.cameraX, (AppController.cameraY + 128) - 24);
            g.setColor(0);
            if(AppController.flags[6])
            {
                g.fillRect(0, 104, 128, 24);
                AppController.ghostSprite.setAnim((short)(0 + AppController.activeIndex), (byte)0);
            } else
            {
                g.fillRect(24, 104, 79, 24);
            }
            // The portrait animation is 3 + activeIndex while the hero shows animation 2, and 0 +
            // activeIndex otherwise.
            if(AppController.hero.animId == 2)
                AppController.ghostSprite.setAnim((short)(3 + AppController.activeIndex), (byte)0);
            else
                AppController.ghostSprite.setAnim((short)(0 + AppController.activeIndex), (byte)0);
            AppController.ghostSprite.draw(g);
            drawCounters(g);
        }
    }

    /**
     * Prints the counter that fits the active character: coins for subtype 3, countA and countB
     * for subtype 2, and scoreB or scoreA for the rest. Each number is drawn over a small box
     * cleared first.
     */
    public static void drawCounters(Graphics g)
    {
        if(AppController.hero.animId == 2)
            return;
        Actor current = AppController.actors[AppController.activeIndex];
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        if(current.subtype == 3)
        {
            g.fillRect(101, 108, 12, 4);
            AppController.drawText(g, (new StringBuffer()).append("").append(coins).toString().getBytes(), 101, 108, (byte)2, 20, 0);
        } else
        if(current.subtype == 2)
        {
            g.fillRect(75, 109, 4, 4);
            AppController.drawText(g, (new StringBuffer()).append("").append(countA).toString().getBytes(), 75, 109, (byte)2, 20, 0);
            g.fillRect(57, 109, 4, 4);
            AppController.drawText(g, (new StringBuffer()).append("").append(countB).toString().getBytes(), 57, 109, (byte)2, 20, 0);
        } else
        {
            String s = (new StringBuffer()).append("").append(current.subtype != 0 ? ((int) (scoreB)) : ((int) (scoreA))).toString();
            g.fillRect(81, 109, 12, 4);
            AppController.drawText(g, s.getBytes(), 81, 109, (byte)2, 20, 0);
        }
    }

    /**
     * Fill width is current * (width - 1) / max + 1: with width 20, max 256 and current 128 this
     * gives 9 + 1 = 10 pixels, and at full health 20.
     */
    public static void drawHealthBar(Graphics g, byte slot, short x, short y, short width, short height)
    {
        int current = 0;
        if(AppController.actors[slot] != null)
            current = AppController.actors[slot].health;
        g.setClip(x - 2, y - 2, width + 4, height + 4);
        g.setColor(0);
        // Dead non-active slots get neither background nor outline, only the fill.
        if(slot == AppController.activeIndex || current > 0)
            g.fillRect(x - 2, y - 2, width + 3, height + 3);
        if(AppController.actors[slot] != null)
        {
            int max = AppController.actors[slot].maxHealth;
            setHealthColor(g, max, current, true);
            g.fillRect(x, y, current * (width - 1) / max + 1, height);
        }
        g.setColor(0x013c00);
        if(slot == AppController.activeIndex || current > 0)
            g.drawRect(x - 2, y - 2, width + 3, height + 3);
    }

    /**
     * Fills the strip with whatever color is current, resets the portrait to its base animation
     * and asks for a HUD redraw.
     */
    public static void drawBottomBar(Graphics g)
    {
        g.setClip(0, 104, 128, 24);
        g.fillRect(0, 104, 128, 24);
        AppController.ghostSprite.setPos(AppController.cameraX, (AppController.cameraY + 128) - 24);
        AppController.ghostSprite.animId = AppController.ghostSprite.baseFrame;
        AppController.ghostSprite.draw(g);
        drawCounters(g);
        AppController.showHud = true;
    }
    /*
     * Maps a delta to a direction index; with 'fine' set, shallow and steep
     * diagonals get their own indices (8..11).
     */


    public static byte dirFromDelta(int dx, int dy, boolean fine)
    {
        // Heading indices run clockwise from 0: 0 is negative y, 2 positive x, 4 positive y and 6
        // negative x, with 1, 3, 5 and 7 as the diagonals between them.
        byte dir;
        if(dx == 0)
        {
            if(dy > 0)
                dir = 4;
            else
                dir = 0;
        } else
        if(dy == 0)
        {
            if(dx > 0)
                dir = 2;
            else
                dir = 6;
        } else
        {
            // ratio is |dy| * 256 / |dx|. The coarse cut-offs 106 and 618 give slopes of about
            // 0.41 and 2.41, splitting the circle into eight 45-degree sectors.
            int scaledDy = (dy > 0 ? dy : -dy) << 8;
            int ratio;
            if((ratio = scaledDy / (dx > 0 ? dx : -dx)) < 106)
            {
                // In fine mode the result depends only on the sign of dx, and ratios of 1292 or
                // more give 0. For dx 10, dy -4 the ratio is 102: coarse mode gives 2, fine mode
                // gives 9.
                if(!fine)
                {
                    if(dx > 0)
                        dir = 2;
                    else
                        dir = 6;
                } else
                if(ratio < 50)
                {
                    if(dx > 0)
                        dir = 2;
                    else
                        dir = 6;
                } else
                if(dx > 0)
                    dir = 9;
                else
                    dir = 10;
            } else
            if(ratio < 618)
            {
                if(!fine)
                {
                    if(dx > 0)
                    {
                        if(dy > 0)
                            dir = 3;
                        else
                            dir = 1;
                    } else
                    if(dy < 0)
                        dir = 7;
                    else
                        dir = 5;
                } else
                if(ratio < 169)
                {
                    if(dx > 0)
                        dir = 9;
                    else
                        dir = 10;
                } else
                if(ratio < 382)
                {
                    if(dx > 0)
                        dir = 1;
                    else
                        dir = 7;
                } else
                if(dx > 0)
                    dir = 8;
                else
                    dir = 11;
            } else
            if(!fine)
            {
                if(dy > 0)
                    dir = 4;
                else
                    dir = 0;
            } else
            if(ratio < 1292)
            {
                if(dx > 0)
                    dir = 8;
                else
                    dir = 11;
            } else
            {
                dir = 0;
            }
        }
        return dir;
    }

    /**
     * Tests whether the hero's position falls on this actor.
     */
    public final boolean containsPoint()
    {
        if(hidden)
            return false;
        int px = AppController.hero.posX;
        int py = AppController.hero.posY;
        byte frame = frames[levelIndex][animId][frameIndex];
        // Characters and enemies use a narrow column of ±radius around posX, spanning the frame's
        // height. Type 2 takes its radius from hitRadii by subtype, and attacking type 2 measures
        // frame 0 so the swinging frames do not change the area.
        if(type == 13 || type == 2 || type == 0 && subtype != 3)
        {
            short radius;
            if(type == 2)
                radius = hitRadii[subtype];
            else
                radius = defaultRadius;
            int x = posX;
            int frameUsed = state != 2 ? frameIndex : 0;
            int top = posY - (anchorY[levelIndex][frames[levelIndex][animId][frameUsed]] & 0xff);
            if(px >= x - radius && px <= x + radius && py >= top && py <= top + getExtent(levelIndex, frames[levelIndex][animId][frameUsed], false))
                return true;
            else
                return false;
        }
        // Types 3, 5, 7 and 16 use the full frame box; other types are never hit.
        if(type == 5 || type == 3 || type == 5 || type == 7 || type == 16)
        {
            int left = posX - (anchorX[levelIndex][frame] & 0xff);
            int top = posY - (anchorY[levelIndex][frame] & 0xff);
            byte width = getExtent(levelIndex, frame, true);
            byte height = getExtent(levelIndex, frame, false);
            if(px >= left && px <= left + width && py >= top && py <= top + height)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Squared distance test to the active actor. Slot 2 in mode 5 also needs at least 12 pixels
     * (144). Only slots 0 and 1 store the distance in distToPlayer for useAbility.
     */
    public final boolean inRange(int maxDistSq, short mode)
    {
        int dx = AppController.actors[AppController.activeIndex].posX - posX;
        int dy = AppController.actors[AppController.activeIndex].posY - posY;
        int distSq;
        if((distSq = dx * dx + dy * dy) <= maxDistSq && (AppController.activeIndex != 2 || mode != 5 || distSq >= 144))
        {
            if(AppController.activeIndex == 0 || AppController.activeIndex == 1)
                distToPlayer = distSq;
            return true;
        }
        return false;
    }

    /**
     * True when any corner of the first frame's box is on a cell where isSolid returns 1.
     */
    public final boolean isOnTile()
    {
        int left = posX - (anchorX[levelIndex][frames[levelIndex][animId][0]] & 0xff);
        int top = posY - (anchorY[levelIndex][frames[levelIndex][animId][0]] & 0xff);
        byte width = getExtent(levelIndex, frames[levelIndex][animId][0], true);
        byte height = getExtent(levelIndex, frames[levelIndex][animId][0], false);
        if(AppController.isSolid(left, top) == 1 || AppController.isSolid(left + width, top) == 1 || AppController.isSolid(left, top + height) == 1 || AppController.isSolid(left + width, top + height) == 1)
            return true;
        else
            return false;
    }

    /**
     * Per-tick logic for type 13: blast damage, path stepping, speed and attacks, and death
     * through releaseRiders.
     */
    private void updateEnemy()
    {
        for(int i = 0; i < 9; i++)
        {
            if(spriteData[i] != 1 || Math.abs(slotX[i] - posX) >= 32 || Math.abs(slotY[i] - posY) >= 32 || !isSlotNear(teamId, i))
                continue;
            damage(200);
        }

        // After a one-shot animation (turn or attack) ends, the heading animation loops again.
        if(animDone())
        {
            moving = true;
            setAnim(DIR_ANIM_ALT[dirIndex], 0);
        }
        if(state != 1)
        {
            if(!repath)
                stateTimer = 12;
            // A new waypoint is taken when repath is set or when this actor lies more than 110
            // pixels below the active player; the path wraps to 0.
            if(repath || AppController.actors[AppController.activeIndex] != null && posY > AppController.actors[AppController.activeIndex].posY + 110)
            {
                if(++pathIndex >= pathLength)
                    pathIndex = 0;
                byte previousDir = dirIndex;
                setPath(pathX[pathIndex], pathY[pathIndex]);
                moving = false;
                // Turning between headings 0 and 7 or between 0 and 1 plays turn animations 10 and
                // 11, with looping off.
                if(previousDir == 0 && dirIndex == 7 || previousDir == 7 && dirIndex == 0)
                    setAnim(10, 0);
                else
                if(previousDir == 0 && dirIndex == 1 || previousDir == 1 && dirIndex == 0)
                    setAnim(11, 0);
                else
                {
                    setAnim(DIR_ANIM_ALT[dirIndex], 0);
                    moving = true;
                }
            }
        } else
        {
            // aiMode, set by updateAiMode, is the step count per tick.
            moveAlongPath(aiMode);
        }
        updateAiMode();
        if(AppController.hintFlags[0] && AppController.hero.targetId == teamId)
            damage(15);
        if(health <= 0)
            releaseRiders(false);
    }

    /**
     * Chooses walking speed from the vertical offset to the active player, using per-lane limits
     * (lane = teamId % 3): 5 when far below, 2 when above, 3 in between and 1 while flags[10] is
     * set.
     */
    private void updateAiMode()
    {
        int lane = teamId % 3;
        if(AppController.actors[AppController.activeIndex] != null)
        {
            int dy = posY - AppController.actors[AppController.activeIndex].posY;
            if(AppController.flags[10])
                aiMode = 1;
            else
            if(dy > AppController.menuXs[lane])
                aiMode = 5;
            else
            if(dy < AppController.menuYs[lane])
                aiMode = 2;
            else
                aiMode = 3;
            // When the timer has run out, an on-screen actor whose heading points at the active
            // player deals 9 damage to actors[targetSlot], stops and waits 12 ticks; otherwise the
            // timer stays negative and the check repeats.
            if(stateTimer < 0)
            {
                if(onScreen)
                {
                    byte dir = dirFromDelta(-posX + AppController.actors[AppController.activeIndex].posX, -posY + AppController.actors[AppController.activeIndex].posY, true);
                    if(dirIndex == dir)
                    {
                        AppController.playSound(3, false);
                        AppController.actors[targetSlot].damage(9);
                        AppController.showHud = true;
                        moving = false;
                        setAnim(DIR_ANIM_ALT[dirIndex] + 1, 0);
                        stateTimer = 12;
                        return;
                    }
                }
            } else
            {
                stateTimer--;
            }
        }
    }

    /**
     * Revives an enemy at 64/64 health, moved back along its path until it has stepped over two
     * waypoints lying below the view (y > cameraY + 128), or to waypoint 0.
     */
    public final void resetForRespawn()
    {
        dead = false;
        maxHealth = 64;
        health = 64;
        state = 0;
        int i = 0;
        // From index 5 with waypoints 4 and 3 both below the view, this stops at 3; if none lie
        // below, it walks back to 0.
        while(i < 2 && pathIndex > 0) 
        {
            pathIndex--;
            if(pathY[pathIndex] > AppController.cameraY + 128)
                i++;
        }
        setPos(pathX[pathIndex], pathY[pathIndex]);
    }

    /**
     * True when the hero's position lies inside the second part of the current frame; frames with
     * one part have no attack area.
     */
    public final boolean inAttackZone()
    {
        byte frame = frames[tableIndex][animId][frameIndex];
        if(partIndex[tableIndex][frame].length == 1)
            return false;
        int px = AppController.hero.posX;
        int py = AppController.hero.posY;
        byte part = partIndex[tableIndex][frame][1];
        byte width = tileW[tableIndex][part];
        byte height = tileH[tableIndex][part];
        int left = (posX - anchorX[tableIndex][frame]) + partX[tableIndex][frame][1];
        int top = (posY - anchorY[tableIndex][frame]) + partY[tableIndex][frame][1];
        if(left <= px && px <= left + width && top <= py && py <= top + height)
            return true;
        else
            return false;
    }

    /**
     * Brings a dead enemy back once respawnDelay seconds have passed since lastTick, restoring
     * health, path start, scores and one update.
     */
    public final void maybeRespawn()
    {
        if(System.currentTimeMillis() - lastTick > respawnDelay * 1000)
        {
            paused = false;
            dead = false;
            health = maxHealth;
            targetId = -1;
            stateTimer = 0;
            if(pathLength > 1)
            {
                state = 4;
                pathIndex = 0;
                setPos(pathX[0], pathY[0]);
                // At the start of a patrol, animation 4 is chosen when the next waypoint lies
                // lower (larger y), and animation 0 otherwise.
                if(pathY[0] < pathY[1])
                    setAnim(4, 0);
                else
                    setAnim(0, 0);
            } else
            {
                setAnim(4, 0);
                state = 0;
            }
            initSlotScores();
            update();
        }
    }

    /**
     * Spends a coin to place a clone 15 pixels below the active actor, in one of the last 14 actor
     * slots.
     */
    private static void spawnClone()
    {
        if(SPAWN_COOLDOWN >= 0 || coins <= 0)
            return;
        SPAWN_COOLDOWN = 15;
        coins--;
        int x = AppController.actors[AppController.activeIndex].posX;
        int y = AppController.actors[AppController.activeIndex].posY + 15;
        Actor clone = null;
        int slot;
        // reuse the first empty or off-screen slot among the last 14
        for(slot = AppController.actors.length - 14; slot < AppController.actors.length; slot++)
        {
            if(AppController.actors[slot] != null && AppController.actors[slot].onScreen)
                continue;
            // Empty slots get a new subtype-3 enemy; off-screen occupants are reused as they are,
            // only repositioned.
            if(AppController.actors[slot] == null)
                AppController.actors[slot] = new Actor(2, 3, 4, 0, (byte)18, x, y);
            clone = AppController.actors[slot];
            break;
        }

        if(clone != null)
        {
            clone.setPos(x, y);
            clone.layer = 0;
            clone.moving = true;
            // teamId is set to the slot so the clone's blasts and retire find it at
            // actors[teamId].
            clone.teamId = (short)slot;
            AppController.flags[5] = true;
        }
    }

    /**
     * Sets the animation, shows the actor on layer 0 and restarts the tick count; frameIndex is
     * left unchanged.
     */
    private void resetAnim(int anim)
    {
        animId = anim;
        layer = 0;
        hidden = false;
        frameTick = 0;
    }

    /**
     * Points drawing (tableIndex) at the pack and parses it. The per-pack outer arrays are created
     * once, sized by resourceCount, on the first call.
     */
    public final void loadLevel(int level)
    {
        tableIndex = level;
        if(tileW == null)
        {
            tileW = new byte[AppController.resourceCount][];
            tileH = new byte[AppController.resourceCount][];
            pixelOffset = new short[AppController.resourceCount][];
            anchorX = new byte[AppController.resourceCount][];
            anchorY = new byte[AppController.resourceCount][];
            partIndex = new byte[AppController.resourceCount][][];
            partX = new byte[AppController.resourceCount][][];
            partY = new byte[AppController.resourceCount][][];
            partFlags = new byte[AppController.resourceCount][][];
            frames = new byte[AppController.resourceCount][][];
            frameFlags = new byte[AppController.resourceCount][][];
        }
        loadLevelData(level);
    }
    /*
     * Parses the tile, frame-part and animation tables of a level pack from
     * levelBuf; mirror bits become flags 0x40 (horizontal) and 0x80 (vertical).
     */


    public static void loadLevelData(int level)
    {
        // Already-parsed packs are kept, so repeated loads are cheap and leave the cursor
        // untouched.
        if(tileW[level] != null)
            return;
        // Moves the shared readCursor to this pack's data, which is why constructors restore the
        // cursor afterwards.
        AppController.readCursor = AppController.resourceOffsets[level] + AppController.resourceCount * 4 + 2;
        AppController.readUnsignedByte(AppController.resourceData);
        int tileCount = AppController.readUnsignedByte(AppController.resourceData);
        tileW[level] = new byte[tileCount];
        tileH[level] = new byte[tileCount];
        pixelOffset[level] = new short[tileCount];
        // Each tile record is width, height and a 16-bit offset into the sprite's image bytes.
        for(int t = 0; t < tileCount; t++)
        {
            tileW[level][t] = AppController.resourceData[AppController.readCursor++];
            tileH[level][t] = AppController.resourceData[AppController.readCursor++];
            pixelOffset[level][t] = AppController.readUnsignedShort(AppController.resourceData);
        }

        int frameCount = AppController.readUnsignedByte(AppController.resourceData);
        anchorX[level] = new byte[frameCount];
        anchorY[level] = new byte[frameCount];
        partIndex[level] = new byte[frameCount][];
        partX[level] = new byte[frameCount][];
        partY[level] = new byte[frameCount][];
        partFlags[level] = new byte[frameCount][];
        // Each frame is an anchor pair, a part count and four bytes per part: tile, x, y and
        // mirror bits.
        for(int f = 0; f < frameCount; f++)
        {
            anchorX[level][f] = AppController.resourceData[AppController.readCursor++];
            anchorY[level][f] = AppController.resourceData[AppController.readCursor++];
            int partCount = AppController.readUnsignedByte(AppController.resourceData);
            partIndex[level][f] = new byte[partCount];
            partX[level][f] = new byte[partCount];
            partY[level][f] = new byte[partCount];
            partFlags[level][f] = new byte[partCount];
            for(int p = 0; p < partCount; p++)
            {
                partIndex[level][f][p] = AppController.resourceData[AppController.readCursor++];
                partX[level][f][p] = AppController.resourceData[AppController.readCursor++];
                partY[level][f][p] = AppController.resourceData[AppController.readCursor++];
                byte mirror;
                if(((mirror = AppController.resourceData[AppController.readCursor++]) & 1) == 1)
                    partFlags[level][f][p] |= 0x40;
                if((mirror & 2) == 2)
                    partFlags[level][f][p] |= 0x80;
            }

        }

        int animCount = AppController.readUnsignedByte(AppController.resourceData);
        frames[level] = new byte[animCount][];
        frameFlags[level] = new byte[animCount][];
        // Each animation is a length and three bytes per frame: frame index, a flags byte whose
        // low 6 bits are the frame duration, and mirror bits.
        for(int a = 0; a < animCount; a++)
        {
            int length = AppController.readUnsignedByte(AppController.resourceData);
            frames[level][a] = new byte[length];
            frameFlags[level][a] = new byte[length];
            for(int n = 0; n < length; n++)
            {
                frames[level][a][n] = AppController.resourceData[AppController.readCursor++];
                frameFlags[level][a][n] = AppController.resourceData[AppController.readCursor++];
                byte mirror;
                if(((mirror = AppController.resourceData[AppController.readCursor++]) & 1) == 1)
                    frameFlags[level][a][n] |= 0x40;
                if((mirror & 2) == 2)
                    frameFlags[level][a][n] |= 0x80;
            }

        }

    }

    /**
     * Forgets a pack's tables so the next loadLevelData parses it again; actors still using it
     * must not draw until then.
     */
    public static void unloadLevel(int level)
    {
        tileW[level] = null;
        tileH[level] = null;
        pixelOffset[level] = null;
        anchorX[level] = null;
        anchorY[level] = null;
        partIndex[level] = (byte[][])null;
        partX[level] = (byte[][])null;
        partY[level] = (byte[][])null;
        partFlags[level] = (byte[][])null;
        frames[level] = (byte[][])null;
        frameFlags[level] = (byte[][])null;
    }

    /**
     * Hidden actors are skipped.
     */
    public final void draw(Graphics g)
    {
        if(!hidden)
            drawSprite();
    }
    /*
     * Draws each part of the current frame, decoding 4-bit palette pixels
     * from the sprite data into 16-bit pixels.
     */


    private void drawSprite()
    {
        // Mirrored frames measure the anchor from the opposite edge, so the sprite flips around
        // its anchor point.
        byte frame = frames[tableIndex][animId][frameIndex];
        byte width = getExtent(tableIndex, frame, true);
        byte height = getExtent(tableIndex, frame, false);
        int base = posY;
        int top;
        if((frameFlags[tableIndex][animId][frameIndex] & 0x80) != 0)
            top = base - (height - anchorY[tableIndex][frame]);
        else
            top = base - anchorY[tableIndex][frame];
        base = posX;
        int left;
        if((frameFlags[tableIndex][animId][frameIndex] & 0x40) != 0)
            left = base - (width - anchorX[tableIndex][frame]);
        else
            left = base - anchorX[tableIndex][frame];
        left -= AppController.cameraX;
        top -= AppController.cameraY;
        // Parts are drawn from last to first, so part 0 ends up on top.
        for(int k = partIndex[tableIndex][frame].length - 1; k >= 0; k--)
        {
            byte tile = partIndex[tableIndex][frame][k];
            int x;
            if((frameFlags[tableIndex][animId][frameIndex] & 0x40) != 0)
                x = left + (width - 1 - partX[tableIndex][frame][k] - tileW[tableIndex][tile]);
            else
                x = left + partX[tableIndex][frame][k];
            int y;
            if((frameFlags[tableIndex][animId][frameIndex] & 0x80) != 0)
                y = top + (height - 1 - partY[tableIndex][frame][k] - tileH[tableIndex][tile]);
            else
                y = top + partY[tableIndex][frame][k];
            int manipulation = 0;
            // The flip bits are set when exactly one of the frame and the part is mirrored, so two
            // mirrors cancel out.
            if(((frameFlags[tableIndex][animId][frameIndex] & 0x40) != 0) ^ ((partFlags[tableIndex][frame][k] & 0x40) != 0))
                manipulation = 0x2000;
            if(((frameFlags[tableIndex][animId][frameIndex] & 0x80) != 0) ^ ((partFlags[tableIndex][frame][k] & 0x80) != 0))
                manipulation |= 0x4000;
            short offset = pixelOffset[tableIndex][tile];
            int out = 0;
            int byteCount;
            // A tile's byte count is the gap to the next tile's offset; the last tile runs to the
            // end of the image data.
            if(tile < pixelOffset[tableIndex].length - 1)
                byteCount = pixelOffset[tableIndex][tile + 1] - pixelOffset[tableIndex][tile];
            else
                byteCount = AppController.imageData[spriteId].length - pixelOffset[tableIndex][tile];
            if(byteCount <= 0)
                continue;
            // Each byte holds two pixels, high nibble first; a nibble picks a 16-bit little-endian
            // palette entry at byte index nibble * 2. pixelBuffer holds 1024 pixels, so one tile
            // can use at most 512 bytes.
            for(int n = 0; n < byteCount; n++)
            {
                int color = (AppController.imageData[spriteId][offset + n] & 0xf0) >> 4;
                pixelBuffer[out++] = (short)((AppController.imageData[spriteId][color << 1] & 0xff) | ((AppController.imageData[spriteId][(color << 1) + 1] & 0xff) << 8));
                color = AppController.imageData[spriteId][offset + n] & 0xf;
                pixelBuffer[out++] = (short)((AppController.imageData[spriteId][color << 1] & 0xff) | ((AppController.imageData[spriteId][(color << 1) + 1] & 0xff) << 8));
            }

            AppController.screenDirect.drawPixels(pixelBuffer, true, 0, tileW[tableIndex][tile], x, y, tileW[tableIndex][tile], tileH[tableIndex][tile], manipulation, 4444);
        }

    }

    /**
     * Steps the animation once per call. A frame with duration d stays for d calls; durations 0
     * and 1 both advance on every call.
     */
    public final void advanceFrame()
    {
        if(hidden)
            return;
        if(frameTick < (frameFlags[tableIndex][animId][frameIndex] & 0x3f) - 1)
        {
            frameTick++;
            return;
        }
        // waiting holds the current frame. On the last frame only looping (moving) actors restart;
        // the others stay on it.
        if(!waiting)
            if(frameIndex < frames[tableIndex][animId].length - 1)
            {
                frameIndex++;
                frameTick = 0;
            } else
            if(moving)
            {
                frameTick = 0;
                frameIndex = 0;
            }
    }

    /**
     * Restarts an animation at the given frame with no range check, so the frame must exist in the
     * animation.
     */
    public final void setAnim(int anim, int frame)
    {
        animId = anim;
        frameTick = 0;
        frameIndex = frame;
    }

    /**
     * True only on the last tick of the last frame of a non-looping animation; looping actors and
     * animation -1 are never done.
     */
    public final boolean animDone()
    {
        if(animId == -1 || moving || frameIndex < frames[tableIndex][animId].length - 1 || frameTick < (frameFlags[tableIndex][animId][frameIndex] & 0x3f) - 1)
            return false;
        else
            return true;
    }
    /*
     * Width (horizontal) or height of a frame's bounding box over all parts.
     */


    public static byte getExtent(int level, int frame, boolean horizontal)
    {
        // Measures the union of the frame's parts; the result is cast to byte, so callers rely on
        // extents below 128.
        int minY = 0x7fffffff;
        int minX = 0x7fffffff;
        int maxY = 0x80000000;
        int maxX = 0x80000000;
        int count = partIndex[level][frame].length;
        for(int p = 0; p < count; p++)
            if(horizontal)
            {
                int x;
                if((x = partX[level][frame][p]) < minX)
                    minX = x;
                int right;
                if((right = x + tileW[level][partIndex[level][frame][p]]) > maxX)
                    maxX = right;
            } else
            {
                int y;
                if((y = partY[level][frame][p]) < minY)
                    minY = y;
                int bottom;
                if((bottom = y + tileH[level][partIndex[level][frame][p]]) > maxY)
                    maxY = bottom;
            }

        if(horizontal)
            return (byte)(maxX - minX);
        else
            return (byte)(maxY - minY);
    }

    /**
     * Number of waypoints in pathX/pathY and the index of the one being walked to.
     */
    public short pathLength;
    public short pathIndex;
    public short pathX[];
    public short pathY[];
    public static byte cueTimer = 0;
    public int type;
    public int subtype;
    /**
     * This actor's own index in AppController.actors.
     */
    public short teamId;
    /**
     * Index in AppController.extraSprites of the effect sprite tied to this actor, or -1.
     */
    public byte linkedSlot;
    public byte charges;
    public boolean paused;
    public byte respawnDelay;
    public long lastTick;
    public short fadeTimer;
    public int effectValues[];
    public boolean dead;
    public int levelIndex;
    public int baseFrame;
    public boolean onScreen;
    public int moveTarget;
    public int targetId;
    /**
     * Behaviour state; setState picks the animation for it, except for state 20, which retire sets
     * directly.
     */
    public byte state;
    /**
     * Counts down per tick in the AI; most states treat a negative value as expired.
     */
    public short stateTimer;
    public byte facing;
    public boolean repath;
    public int targetSlot;
    /**
     * Per player slot: dx, dy, squared distance and heading, addressed through the IDX_*
     * constants.
     */
    public int slotScores[][];
    public static int FIELD_COUNT = 4;
    public static int IDX_DX = 0;
    public static int IDX_DY = 1;
    public static int IDX_DIST = 2;
    public static int IDX_DIR = 3;
    public int maxHealth;
    public int health;
    public int goalX;
    public int goalY;
    public short stepX;
    public short stepY;
    public int deltaX;
    public int deltaY;
    public int errorTerm;
    public byte dirIndex;
    /**
     * Claim on this actor when it serves as an effect sprite: negative means free, otherwise the
     * owner's teamId or 10000.
     */
    public short claimedBy;
    public short hitTimer;
    public static byte focusSlot = -1;
    public static byte attackSlot = -1;
    // Cleared to -1 by AppController when a mount order starts; nothing reads it yet.
    public static byte carriedIndex = -1;
    public static boolean firstTurn = true;
    public static short scoreA = 0;
    public static short scoreB = 0;
    public static short countA;
    public static short countB;
    /**
     * 1 makes the aim zone around aimX/aimY deal damage each tick; the bonus countdown ends by
     * setting 2.
     */
    public static byte phase = 0;
    public boolean pendingHit;
    /**
     * State of the nine blast slots: 0 is free, useSlot marks 2, and 1 is the state that damages
     * nearby actors.
     */
    public static byte spriteData[];
    public static short slotX[];
    public static short slotY[];
    public static byte bonusTimer = -10;
    public static int aimX;
    public static int aimY;
    public static byte flashTimer = -1;
    public static byte cooldown = -1;
    /**
     * Squared distance to the active actor, stored by inRange and read by useAbility.
     */
    public static int distToPlayer = 0;
    public static int arcStepW = -15;
    public static int arcStepH = -10;
    public static int arcW = 106;
    public static int arcH = 80;
    /**
     * Half-widths of the hit column for each type-2 subtype, used by containsPoint.
     */
    public short hitRadii[];
    public short defaultRadius;
    /**
     * Steps per tick for type 13, chosen by updateAiMode.
     */
    public byte aiMode;
    public int idleCounter;
    public static int coins;
    public static byte tileW[][];
    public static byte tileH[][];
    public static short pixelOffset[][];
    public static byte anchorX[][];
    public static byte anchorY[][];
    public static byte partIndex[][][];
    public static byte partX[][][];
    public static byte partY[][][];
    public static byte partFlags[][][];
    public static byte frames[][][];
    /**
     * Per pack, animation and frame: low 6 bits are the duration, 0x40 and 0x80 the horizontal and
     * vertical mirror.
     */
    public static byte frameFlags[][][];
    /**
     * Scratch pixels for one tile in drawSprite, shared by every actor.
     */
    public static short pixelBuffer[] = new short[1024];
    public int frameIndex;
    public short frameTick;
    public boolean hidden;
    public int posX;
    public int posY;
    public int spriteId;
    public int animId;
    /**
     * Pack used for drawing and frame stepping; levelIndex is the one used for bounds and anchors.
     */
    public int tableIndex;
    public byte layer;
    /**
     * Loops the animation and keeps animDone false.
     */
    public boolean moving;
    /**
     * Freezes the current frame in advanceFrame.
     */
    public boolean waiting;

}
