/*
 * Models many kinds of map object as one class, where the integer type and subtype choose the
 * branch taken in many methods. Units are built from level byte streams or from explicit
 * arguments, and each frame update, tick or updateRetreat drives them; these hand off to per-type
 * routines such as updateAi, updateHunt, updateGuard, updateFollow and updateWander. Movement is a
 * Bresenham walk: setTarget sets it up and stepToward advances it, while waypoint arrays supply
 * the next target. Targeting keeps a threatTable of offsets and squared distances to other
 * objects, with nearestUnit pointing at the chosen row. Static fields (zones, hotspot, timers,
 * squad counters), LevelMap.objects and Game.spawnSlots carry state shared between units, and the
 * static paint methods draw bars, beams and the HUD from it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Instances sit in LevelMap.objects and Game.spawnSlots, and other units are reached by index into
 * those arrays. setPosition stores x in sprite.posY and y in sprite.posX, so posY is the
 * horizontal coordinate throughout this class.
 */
public final class Unit
{
  /**
   * Maps a direction code from directionOf to a sequence index for the type 0, subtype 3 unit.
   * Entries of -1 mark codes that have no frame of their own.
   */
  public static final byte DIRECTION_FRAMES[] = {0, 1, 2, ((byte) - 1), ((byte) - 1), ((byte) - 1), ((byte) - 1), 3, 4, ((byte) - 1), ((byte) - 1), 5};
  /**
   * Direction-code-to-sequence table used by updateFollow. updateThreat adds 1 to an entry to get
   * the attack sequence for that direction.
   */
  public static final byte ALT_DIRECTION_FRAMES[] = {0, 2, 2, ((byte) - 1), ((byte) - 1), ((byte) - 1), ((byte) - 1), 4, 6, 2, ((byte) - 1), 8};
  /**
   * Indexed [heroIndex][slot], it gives the HUD bar column for a squad slot. In each row the
   * hero's own slot maps to column 0; for example hero 1, slot 0 maps to column 2.
   */
  public static final byte PLAYER_SLOT_MAP[][] = {{0, 2, 1}, {2, 0, 1}, {2, 1, 0}};
  /**
   * Indexed by subtype; used as the damage amount when a firing unit's animation finishes in
   * updateAi, updateRally and updateGuard.
   */
  public static final short UNIT_COST[] = {8, 30, 12, 200, 10, 80, 12, 8};
  public static final short START_VALUES[] = {150, 0, 0};
  public static final short DEFAULT_VALUES[] = {25, 0, 0};
  /**
   * Per-slot flag set when a slot is hit by a subtype 1 blast. The zone check in update consumes
   * it to skip one round of 200 zone damage.
   */
  public static final boolean ASSISTING_FLAGS[] = {false, false, false};
  /**
   * Indexed by a type 15 unit's subtype: 1000 health for subtype 0, or 2 added to an ammo counter
   * for subtypes 1 and 2.
   */
  public static final short BONUS_AMOUNTS[] = {1000, 2, 2};
  /**
   * Resting sequence for each type 18 subtype. update compares against it to know whether the unit
   * is still active.
   */
  public static final byte IDLE_FRAMES[] = {9, 8, 6, 5};
  /**
   * Negative means a reinforcement may be spawned. trySpawnReinforcement sets it to 15, and the
   * type 0, subtype 3 update in game mode 3 counts it down each frame.
   */
  public static int spawnCooldown = -1;
  /**
   * Length of waypointX/waypointY. It is read from a signed byte, so stream values above 127
   * become negative and leave the arrays unallocated.
   */
  public short waypointCount;
  public short waypointIndex;
  public short waypointX[];
  public short waypointY[];
  /**
   * Colour for paintTargetLine; it is XOR-toggled between two values to make the line flicker.
   */
  public static int pathColor = 0x88ff0000;
  /**
   * Set to 20 when a heal is applied and counted down by paintHud. Values 2..4 and 11..14 light
   * the healed slot's frame.
   */
  public static byte flashTimer = 0;
  public int type;
  public int subtype;
  /**
   * Used as this unit's own index in LevelMap.objects (claimZone, isNearZone, the hero's
   * targetIndex comparisons); trySpawnReinforcement sets it to the array index it fills.
   */
  public short ownerIndex = -1;
  /**
   * Game.spawnSlots index of the effect this unit last launched and still owns; -1 when none.
   */
  public byte carriedSlot = -1;
  public byte tempo;
  public byte charges;
  public byte mode;
  public boolean expired;
  /**
   * tryRespawn revives the unit once more than this many seconds have passed since startMillis.
   */
  public byte timeoutSeconds;
  public long startMillis;
  /**
   * Heading in degrees, normalised to 0..359 when read; updateSteering sweeps its search ray
   * around it.
   */
  public short heading;
  /**
   * Sweep counter for updateSteering. It runs 0..40 and back, with bobRising giving the direction.
   */
  public short bobPhase;
  public boolean bobRising = true;
  /**
   * End point of the search ray. updateSteering replaces the array with the clipped point returned
   * by LevelMap.traceLine.
   */
  public int targetXY[] = new int[2];
  public boolean finished;
  public int setId;
  public int baseFrame;
  public SpriteAnimation sprite;
  public boolean onScreen;
  public int pendingTarget = -1;
  public int targetIndex = -1;
  public boolean visible;
  /**
   * Behaviour state code; setState both chooses animation frames from it and stores it.
   */
  public byte state;
  /**
   * Frame counter whose meaning depends on state: delay before firing, wander time, or attack
   * repeat in updateThreat.
   */
  public short cooldown;
  /**
   * Facing 0..7; for most types it is added to a base sequence so that each facing has its own
   * animation row.
   */
  public byte facing;
  /**
   * True while setState has put the unit into a walking state. updateAi re-evaluates a target row
   * only when either side has this flag set.
   */
  public boolean moveRequested;
  /**
   * Row of threatTable holding the current target; only meaningful while that row's DIR_FIELD is
   * non-negative.
   */
  public int nearestUnit;
  /**
   * One row per object index, holding dx, dy, squared distance and direction code. A large
   * distance sentinel with direction -1 marks an object that cannot currently be targeted.
   */
  public int threatTable[][];
  public static int THREAT_FIELDS = 4;
  public static int DX_FIELD = 0;
  public static int DY_FIELD = 1;
  public static int DIST_FIELD = 2;
  public static int DIR_FIELD = 3;
  public int maxHealth = 256;
  public int health = 1;
  /**
   * Current Bresenham goal; stepToward walks sprite.posY toward targetX and sprite.posX toward
   * targetY.
   */
  public int targetX = -1;
  public int targetY = -1;
  /**
   * +1 or -1 per axis, set by setTarget from the sign of the offset to the goal.
   */
  public int stepX;
  public int stepY;
  public int deltaX;
  public int deltaY;
  /**
   * Bresenham error term. It is seeded by setTarget and updated per pixel in stepToward to decide
   * when the minor axis steps.
   */
  public int bresenhamError;
  /**
   * Direction code chosen by the last setTarget. stepToward restores facing from it if something
   * else turned the unit.
   */
  public byte direction = -1;
  /**
   * For entries in Game.spawnSlots, a negative value marks the slot free and any value ≥ 0 marks
   * it in use (an owner index, or 10000). For a type 2, subtype 2 unit it holds the regroup delay
   * read from the level.
   */
  public short homeX;
  /**
   * type 0: frames left to flag the unit on the HUD after damage. type 2, subtype 2: countdown
   * that sends the unit back to state 6.
   */
  public short regroupTimer;
  /**
   * Lets update run while Game.triggerTimer is non-negative, which otherwise freezes every type
   * except 10.
   */
  public boolean forceMove;
  public static byte lastCommandedIndex = -1;
  public static byte chaseTargetIndex = -1;
  /**
   * Lets update reposition the hero only once, the first time the single type 0, subtype 3 unit
   * picks a waypoint.
   */
  public static boolean firstMove = true;
  /**
   * Per-squad-slot counters, shown by paintScores and raised by type 15 pickups; ammoCountsA is
   * used when the hero's subtype is 0, ammoCountsB otherwise.
   */
  public static short ammoCountsA[] = {0, 0, 0};
  public static short ammoCountsB[] = {0, 0, 0};
  /**
   * Indexed by hero slot; selects which counter and HUD box belong to that hero.
   */
  public static byte squadSlots[] = {0, 0, 0};
  public static byte maxSquad = 3;
  public static short scoreA;
  public static short scoreB;
  /**
   * Chooses what the attack keys do to the hero's target in update: 0 ranged hit, 1 claimZone, 2
   * instant kill.
   */
  public static short combatMode = 0;
  public static byte bonusTimer = 0;
  public static byte lastSquadSlot = 0;
  /**
   * Hotspot damage in update applies only while this is 1; the spawnTimer sequence sets it to 2.
   */
  public static byte phase = 0;
  /**
   * When set while the type 0 unit is in state 0, update starts the state 12 sequence and clears
   * it.
   */
  public boolean recalled;
  /**
   * Nine zone slots; 0 is free, claimZone writes 2, and the damage checks act only on 1. The
   * arrays are allocated elsewhere.
   */
  public static byte zoneActive[];
  public static short zoneX[];
  public static short zoneY[];
  /**
   * Countdown that drives the hotspot effects in update; values above -10 are still running, and 0
   * ends it.
   */
  public static byte spawnTimer = -10;
  /**
   * Centre of the area that damages units within 100 pixels while phase is 1.
   */
  public static int hotspotX;
  public static int hotspotY;
  /**
   * Positive while counting down; reaching 0 sets Game.keys[4] and resets to -1. Negative values
   * enable the hero marker in paint.
   */
  public static byte holdTimer = -1;
  public static byte reinforceTimer = -1;
  /**
   * Squared distance from the last isInRange hit for hero 0 or 1; tryAttack uses it for falloff.
   */
  public static int lastDistSq = 0;
  /**
   * Per-frame change of the pulse ellipse size; the sign of both deltas flips at the ends of the
   * range in paintPulse.
   */
  public static int pulseDelta = -42;
  public static int pulseSpeedDelta = -28;
  public static int pulseRadiusX = 200;
  public static int pulseRadiusY = 150;
  /**
   * Record filled by the byte-stream constructor. Slot 0 is the record kind, slot 1 a short, and
   * other slots are filled only for the kinds that use them.
   */
  public short spawnData[];
  public int spawnCountdown;
  public int waveIndex;
  /**
   * Half-width of the overlap box used by isOverlapping, indexed by a type 2 unit's subtype.
   */
  public short attackRanges[];
  public short defaultRange;
  /**
   * Step length for updateFollow's stepToward; updateThreat resets it each frame from the vertical
   * distance to the hero.
   */
  public byte aimDirectionCode;
  /**
   * Counts finished loops of the resting sequence; at 18 an alternate sequence plays.
   */
  public int idleFrameCounter;
  /**
   * Reinforcements still available; trySpawnReinforcement consumes one per spawn and paintScores
   * displays it.
   */
  public static int pendingSpawns;

  /**
   * Parses a compact record from data: a kind byte, a short, then fields that depend on the kind.
   * No sprite is created, so this instance only holds spawnData.
   */
  public Unit(byte[] data)
  {
    recalled = false;
    spawnData = new short[11];
    spawnCountdown = 50;
    waveIndex = -1;
    attackRanges = new short[] {
      10, 10, 10, 4, 10, 10, 10, 10
    };
    defaultRange = 10;
    aimDirectionCode = 3;
    idleFrameCounter = 0;
    // The byte is cast to byte before widening, so stream values above 127 become negative kinds
    // that match no case.
    spawnData[0] = (short)(byte)Game.readByte(data);
    spawnData[1] = Game.readShort(data);
    // Kinds outside 0..10 read nothing more, leaving slots 2..10 at zero. For example, kind 3
    // reads one byte into slot 2 and two shorts into slots 6 and 7.
    switch(spawnData[0])
    {
    case 0: // '\0'
      spawnData[2] = Game.readByte(data);
      spawnData[8] = Game.readByte(data);
      spawnData[9] = Game.readByte(data);
      return;

    case 1: // '\001'
      spawnData[2] = Game.readByte(data);
      spawnData[3] = Game.readByte(data);
      return;

    case 2: // '\002'
      spawnData[2] = Game.readByte(data);
      spawnData[4] = Game.readByte(data);
      spawnData[5] = Game.readByte(data);
      return;

    case 3: // '\003'
      spawnData[2] = Game.readByte(data);
      spawnData[6] = Game.readShort(data);
      spawnData[7] = Game.readShort(data);
      return;

    case 4: // '\004'
      spawnData[9] = Game.readByte(data);
      return;

    case 5: // '\005'
    case 6: // '\006'
    case 7: // '\007'
    case 10: // '\n'
      spawnData[2] = Game.readByte(data);
      return;

    case 8: // '\b'
      spawnData[2] = Game.readByte(data);
      spawnData[10] = Game.readByte(data);
      spawnData[9] = Game.readByte(data);
      return;

    case 9: // '\t'
      spawnData[9] = Game.readByte(data);
      return;
    }
  }

  /**
   * Builds a unit from explicit values. A sprite is made only when sequence is not -1, and the
   * type then sets ownership, health and loop behaviour.
   */
  public Unit(int unitType, int unitSubtype, int animSet, int sequence, byte flip, int x, int y)
  {
    recalled = false;
    spawnData = new short[11];
    spawnCountdown = 50;
    waveIndex = -1;
    attackRanges = new short[] {
      10, 10, 10, 4, 10, 10, 10, 10
    };
    defaultRange = 10;
    aimDirectionCode = 3;
    idleFrameCounter = 0;
    type = unitType;
    subtype = unitSubtype;
    setId = animSet;
    // Game.animSeed is saved and restored around setAnimation, so loading an animation leaves the
    // shared seed as it was.
    if(sequence != -1)
    {
      sprite = new SpriteAnimation(sequence);
      int savedSeed = Game.animSeed;
      sprite.setAnimation(setId);
      Game.animSeed = savedSeed;
      sprite.sequenceIndex = sequence;
      sprite.paused = false;
      sprite.flipMode = flip;
      setPosition(x, y);
    }
    if(flip != -1)
      Game.prepareFlip(flip);
    // Default sprite state; the type 0, 2 and 5 cases below override it with 1.
    sprite.state = 2;
    // Types 0, 2, 5 and 10 return early. Type 6 and all other types end with homeX = -1, which
    // marks the unit as a free spawn slot.
    switch(type)
    {
    case 0: // '\0'
      ownerIndex = Game.playerSlot;
      sprite.state = 1;
      maxHealth = 1536;
      health = 1536;
      tempo = 32;
      return;

    case 2: // '\002'
    case 5: // '\005'
      ownerIndex = Game.playerSlot;
      sprite.state = 1;
      maxHealth = 128;
      health = 128;
      tempo = 1;
      return;

    case 6: // '\006'
      // For type 6, subtypes 0, 1, 5, 7 and 8 play once; the others loop.
      if(subtype == 1 || subtype == 0 || subtype == 5 || subtype == 7 || subtype == 8)
        sprite.loop = false;
      else
        sprite.loop = true;
      homeX = -1;
      return;

    case 10: // '\n'
      sprite.loop = true;
      ownerIndex = 127;
      return;
    }
    homeX = -1;
  }

  /**
   * Reads a level record in a fixed order: x and y shorts, sequence, type, subtype, animation set,
   * flip, tempo, optional subtype fields, then waypoint pairs. Reordering any read shifts every
   * field after it.
   */
  public Unit(byte[] data, short owner)
  {
    recalled = false;
    spawnData = new short[11];
    spawnCountdown = 50;
    waveIndex = -1;
    attackRanges = (new short[] {
      10, 10, 10, 4, 10, 10, 10, 10
    });
    defaultRange = 10;
    aimDirectionCode = 3;
    idleFrameCounter = 0;
    // x and y are read first but applied only after setAnimation has loaded the set.
    int x = Game.readShort(data);
    int y = Game.readShort(data);
    sprite = new SpriteAnimation(Game.readByte(data));
    type = Game.readByte(data);
    subtype = Game.readByte(data);
    setId = Game.readByte(data);
    // The shared animation seed is preserved across setAnimation, as in the other constructor.
    int savedSeed = Game.animSeed;
    sprite.setAnimation(setId);
    Game.animSeed = savedSeed;
    setPosition(x, y);
    sprite.flipMode = Game.readByte(data);
    Game.prepareFlip(sprite.flipMode);
    sprite.loop = true;
    sprite.state = 1;
    // A type 2, subtype 2 unit starts in state 6 with mode 7, and its regroup delay is the stored
    // byte plus a random value modulo 20.
    if(type == 2)
      if(subtype == 2)
      {
        homeX = Game.readByte(data);
        homeX += Math.abs(Game.random.nextInt()) % 20;
        state = 6;
        mode = 7;
      } else
      if(subtype == 6)
        state = 6;
    // Captures the sequence the record selected; setState later adds per-state offsets to this
    // base.
    baseFrame = sprite.sequenceIndex;
    tempo = (byte)Game.readByte(data);
    if(type == 2)
      switch(subtype)
      {
      case 4: // '\004'
        charges = (byte)Game.readByte(data);
        timeoutSeconds = (byte)Game.readByte(data);
        break;

      case 5: // '\005'
        heading = Game.readShort(data);
        // Negative headings are shifted into 0..359. For example -90 becomes 270, then (292/45)+2
        // = 8, and 8 & 7 gives facing 0; heading 0 gives facing 2.
        if(heading < 0)
          heading += 360;
        // heading in degrees mapped to one of eight facings
        facing = (byte)((heading + 22) / 45 + 2 & 7);
        // Sets the initial state-0 frame once facing is known; the waypoint data is read
        // afterwards.
        setState((byte)0);
        break;
      }
    // Waypoints are read as x,y short pairs; a count of zero or less leaves both arrays null.
    waypointCount = (short)(byte)Game.readByte(data);
    if(waypointCount > 0)
    {
      waypointX = new short[waypointCount];
      waypointY = new short[waypointCount];
      for(int l = 0; l < waypointCount; l++)
      {
        waypointX[l] = Game.readShort(data);
        waypointY[l] = Game.readShort(data);
      }

    }
    // Subtype 3 shows a paused frame. Other type 2 subtypes build a threat table, which puts units
    // with waypoints into state 4.
    if(type == 2)
      if(subtype == 3)
      {
        sprite.state = 0;
        sprite.paused = true;
      } else
      {
        initThreatTable();
        // A patroller starts at the last waypoint, so the first time its cooldown runs out
        // updateAi wraps the index to 0 and heads for waypoint 0.
        if(state == 4 && subtype != 4)
          waypointIndex = (short)(byte)(waypointCount - 1);
      }
    // Assigned last, after the threat table was built from positions alone.
    ownerIndex = owner;
  }

  /**
   * Sizes the threat table to Game.unitCount and resets every row to the 29584 (172²) sentinel
   * with direction -1. nearestUnit starts at 0, and the hero's row is evaluated against that state
   * on each pass.
   */
  public final void initThreatTable()
  {
    // Units with a path begin in state 4, the waypoint patrol handled by updateAi.
    if(waypointCount > 0)
      state = 4;
    threatTable = new int[Game.unitCount][THREAT_FIELDS];
    nearestUnit = 0;
    for(int i = 0; i < Game.unitCount; i++)
    {
      threatTable[i][DIR_FIELD] = -1;
      threatTable[i][DIST_FIELD] = 29584;
      evaluateTarget(Game.heroIndex);
    }

  }

  /**
   * Clears references so the unit can no longer be painted or updated; with releaseSprite it also
   * clears the sprite cache entry keyed by the flip mode.
   */
  public final void discard(boolean releaseSprite)
  {
    if(releaseSprite)
      Game.spriteCache[sprite.flipMode] = null;
    waypointX = null;
    waypointY = null;
    sprite = null;
  }

  /**
   * Traces from this unit toward (x, y) and returns true only if the trace ends exactly on that
   * point, that is, nothing stopped it first.
   */
  public final boolean hasClearLine(int x, int y, byte mode)
  {
    int hit[];
    if((hit = LevelMap.traceLine(sprite.posY, sprite.posX, x, y, mode, false))[0] == x && hit[1] == y)
      return true;
    return false;
  }

  /**
   * Decides whether object index becomes the new target. It rejects offsets of 172 or more on
   * either axis, and targets outside the facing half-plane unless their sprite state is 2. Squared
   * distance must be within range, no farther than the current target, and have a clear line. A
   * target that passes takes over nearestUnit and clears the old row's direction.
   */
  public final void evaluateTarget(int index)
  {
    SpriteAnimation sa = LevelMap.objects[index].sprite;
    threatTable[index][DX_FIELD] = sa.posY - sprite.posY;
    threatTable[index][DY_FIELD] = sa.posX - sprite.posX;
    // Cheap per-axis rejection before squaring; rejected rows get the sentinel so their direction
    // reads as -1.
    if(Math.abs(threatTable[index][DX_FIELD]) >= 172 || Math.abs(threatTable[index][DY_FIELD]) >= 172 || !isInDirection(facing, threatTable[index][DX_FIELD], threatTable[index][DY_FIELD]) && sa.state != 2)
    {
      threatTable[index][DIST_FIELD] = 29584;
      threatTable[index][DIR_FIELD] = -1;
      return;
    }
    // Example: dx = 100, dy = 50 gives 12500, inside the 139² = 19321 idle range; dx = 150, dy = 0
    // gives 22500, accepted only in states 2, 3 or 9, where the range is 211² = 44521.
    threatTable[index][DIST_FIELD] = threatTable[index][DX_FIELD] * threatTable[index][DX_FIELD] + threatTable[index][DY_FIELD] * threatTable[index][DY_FIELD];
    int range = state == 3 || state == 9 || state == 2 ? 44521 : 19321;
    // Uses > against the current nearest, so an equal distance at a later index still replaces it.
    if(threatTable[index][DIST_FIELD] > range || threatTable[index][DIST_FIELD] > threatTable[nearestUnit][DIST_FIELD] || sa.state != 2 && !hasClearLine(sa.posY, sa.posX, (byte)1))
    {
      threatTable[index][DIST_FIELD] = 29584;
      threatTable[index][DIR_FIELD] = -1;
      return;
    }
    // Clears the previous target's direction before the new row gets one, so at most one row marks
    // the current target.
    threatTable[nearestUnit][DIR_FIELD] = -1;
    threatTable[index][DIR_FIELD] = Unit.directionOf(threatTable[index][DX_FIELD], threatTable[index][DY_FIELD], false);
    nearestUnit = index;
  }

  /**
   * Ranged variant for the sweeping unit. It measures from the first child part of the current
   * frame to the target's vertical centre, caps each axis below 191 and the squared distance at
   * 190² = 36100, and uses 36120 as the out-of-reach sentinel.
   */
  public final void evaluateRangedTarget(int index)
  {
    SpriteAnimation targetSprite = LevelMap.objects[index].sprite;
    int targetCenterY = LevelMap.objects[index].getHitboxEdge(false);
    int originX = getSpriteOrigin(true);
    int originY = getSpriteOrigin(false);
    threatTable[index][DX_FIELD] = targetSprite.posY - originX;
    threatTable[index][DY_FIELD] = targetCenterY - originY;
    // The facing test is skipped for the current target, so a locked target stays tracked as it
    // moves behind the unit.
    if(Math.abs(threatTable[index][DX_FIELD]) >= 191 || Math.abs(threatTable[index][DY_FIELD]) >= 191 || nearestUnit != index && !isInDirection(facing, threatTable[index][DX_FIELD], threatTable[index][DY_FIELD]) && targetSprite.state != 2)
    {
      threatTable[index][DIST_FIELD] = 36120;
      threatTable[index][DIR_FIELD] = -1;
      return;
    }
    threatTable[index][DIST_FIELD] = threatTable[index][DX_FIELD] * threatTable[index][DX_FIELD] + threatTable[index][DY_FIELD] * threatTable[index][DY_FIELD];
    // Line of sight passes if either the target's position or its hitbox centre is reachable by
    // traceLine.
    if(threatTable[index][DIST_FIELD] > 36100 || threatTable[index][DIST_FIELD] > threatTable[nearestUnit][DIST_FIELD] || LevelMap.objects[index].sprite.state != 2 && !hasClearLine(targetSprite.posY, targetSprite.posX, (byte)1) && !hasClearLine(targetSprite.posY, targetCenterY, (byte)1))
    {
      threatTable[index][DIST_FIELD] = 36120;
      threatTable[index][DIR_FIELD] = -1;
      return;
    }
    threatTable[nearestUnit][DIR_FIELD] = -1;
    // The stored direction uses plain sprite positions, not the part origin used for the distance.
    threatTable[index][DIR_FIELD] = Unit.directionOf(targetSprite.posY - sprite.posY, targetSprite.posX - sprite.posX, false);
    nearestUnit = index;
  }

  /**
   * The horizontal value goes to posY and the vertical one to posX, the layout every method here
   * relies on.
   */
  public final void setPosition(int x, int y)
  {
    sprite.posY = x;
    sprite.posX = y;
  }

  /**
   * Draws the unit and any overlays. Type 7 is never drawn, type 10 hides while holdTimer is
   * positive unless on sequence 9, and the beam, selection bar, health bar and pulse overlays each
   * depend on type, state and game mode.
   */
  public final void paint(Graphics g)
  {
    if(type == 7)
      return;
    // Draws a 28 by 14 ellipse under the hero's type 0 unit while no hold countdown is running and
    // status flag 8 is not 4.
    if(Game.statusFlags[8] != 4 && type == 0 && subtype != 3 && ownerIndex == Game.heroIndex && holdTimer < 0)
    {
      g.setColor(0x40b010);
      g.fillArc((sprite.posY - Game.cameraX) - 13, (sprite.posX - Game.cameraY) - 7, 28, 14, 0, 360);
    }
    // Type 10 is drawn only when holdTimer is not positive or its sequence is 9.
    if(type != 10 || sprite.sequenceIndex == 9 || holdTimer <= 0)
      sprite.paintLayer(g, 0);
    // With a single unit on the map, the type 0, subtype 3 unit also advances and paints the
    // cursor, unless the hero's sprite is holding its last frame.
    if(type == 0 && subtype == 3 && Game.unitCount == 1)
    {
      if(!LevelMap.objects[Game.heroIndex].sprite.holdLast)
      {
        Game.cursor.sprite.advance();
        Game.refreshPanel();
        Game.cursor.sprite.paintLayer(g, 0);
      }
    } else
    if(type == 0 && Game.gameMode == 0 && (subtype == 1 && Game.keys[2] || subtype == 0 && Game.keys[2]))
      paintBeam(g, ownerIndex, -1);
    else
    if(type == 0 && subtype == 2 && holdTimer > 0 && holdTimer < 32)
      paintSelectionBar(g);
    else
    if(type == 2 && state == 2)
      if(subtype != 1 && (Game.gameMode == 0 || Game.gameMode == 3))
        paintBeam(g, ownerIndex, nearestUnit);
    // The health bar needs the unit both visible and on screen; a type 2, subtype 6 unit in state
    // 6 shows none.
    if(visible && onScreen && (type != 2 || subtype != 6 || state != 6))
      paintHealthBar(g);
    else
    if(type == 10 && sprite.sequenceIndex == 5)
      paintPulse(g);
  }

  /**
   * Animates an ellipse around the hero whose size bounces between bounds. From 200×150 with
   * deltas -42 and -28 it shrinks to 158×122, 116×94 and 74×66; below 100 the deltas flip and it
   * grows back to 200×150, where they flip again.
   */
  public static final void paintPulse(Graphics g)
  {
    if(spawnTimer > 0)
      g.setColor(0xff0000);
    else
      g.setColor(0x40b010);
    pulseRadiusX += pulseDelta;
    pulseRadiusY += pulseSpeedDelta;
    // Only the X radius is tested; the Y radius moves in step because both deltas flip together.
    if(pulseRadiusX < 100 || pulseRadiusX >= 200)
    {
      pulseDelta = -pulseDelta;
      pulseSpeedDelta = -pulseSpeedDelta;
    }
    // Subtracting half of each radius turns the hero position into the top-left corner that
    // drawArc expects.
    g.drawArc((Game.hero.sprite.posY - Game.cameraX) - (pulseRadiusX >> 1), (Game.hero.sprite.posX - Game.cameraY) - (pulseRadiusY >> 1), pulseRadiusX, pulseRadiusY, 0, 360);
  }

  /**
   * Tests whether (dx, dy) lies ahead of direction dir, using only the sign of each component of
   * Game.dirVectors. For a vector (1, 0) and dx = 5, k = 5 and the result is true.
   */
  public static final boolean isInDirection(byte dir, int dx, int dy)
  {
    int k = 0;
    if(Game.dirVectors[dir][0] < 0)
      k -= dx;
    else
    if(Game.dirVectors[dir][0] > 0)
      k += dx;
    if(Game.dirVectors[dir][1] < 0)
      k -= dy;
    else
    if(Game.dirVectors[dir][1] > 0)
      k += dy;
    // Strictly positive only, so an offset lying exactly sideways, or zero, counts as not ahead.
    if(k > 0)
      return true;
    return false;
  }

  /**
   * Returns the centre of the current frame's box: left or top edge from the unmasked anchor, plus
   * half the width (partSpriteIds) or height (partFlags).
   */
  public final int getHitboxEdge(boolean horizontal)
  {
    short part = SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex];
    if(horizontal)
      return (sprite.posY - (SpriteAnimation.anchorX[setId][part] & 0xff)) + (SpriteAnimation.partSpriteIds[setId][part] >> 1);
    else
      return (sprite.posX - (SpriteAnimation.anchorY[setId][part] & 0xff)) + (SpriteAnimation.partFlags[setId][part] >> 1);
  }

  /**
   * Sets onScreen from the current frame's box against the view, 352 pixels wide and 356 tall,
   * measured relative to the camera.
   */
  public final boolean updateOnScreen()
  {
    int i;
    // Off screen if the right edge is left of 0 or the left edge is past 352.
    if((i = (sprite.posY - (SpriteAnimation.anchorX[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] & 0xff)) - Game.cameraX) + SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] < 0 || i > 352)
    {
      onScreen = false;
      return false;
    }
    int j;
    // Same test vertically; the limit is 356, the top of the bottom HUD strip painted by paintHud.
    if((j = (sprite.posX - (SpriteAnimation.anchorY[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] & 0xff)) - Game.cameraY) + SpriteAnimation.partFlags[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] < 0 || j > 356)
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
   * Switches to newState and picks matching animation frames per type; state is written at the
   * end, so the tests above see the previous state.
   */
  public final void setState(byte newState)
  {
    int k = 0;
    int l = 0;
    switch(type)
    {
    // For type 0 the sequence is offset + newState × 8 + facing, with offset 24 for subtype 1 and
    // 48 for subtype 2. For example subtype 1, state 1, facing 3 gives 24 + 8 + 3 = 35.
    case 0: // '\0'
      switch(subtype)
      {
      case 1: // '\001'
        k = 24;
        break;

      case 2: // '\002'
        k = 48;
        break;

      case 3: // '\003'
        if(state == newState)
          return;
        break;
      }
      // Only state 1 raises moveRequested; any other new state clears it.
      if(state != newState)
      {
        if(newState == 1)
          moveRequested = true;
        else
          moveRequested = false;
      } else
      {
        // Re-entering the same state keeps the current frame index, so a facing change does not
        // restart the cycle.
        l = sprite.frameIndex;
      }
      // Subtype 3 and state 12 do not use the state × 8 layout.
      if(subtype != 3 && newState != 12)
        sprite.setFrame(k + (newState << 3) + facing, l);
      if(newState == 2)
        sprite.loop = false;
      else
      if(newState == 1)
      {
        sprite.loop = true;
      } else
      {
        // State 12 snaps horizontally onto the unit at targetIndex and plays sequence 92 +
        // subtype.
        if(newState == 12)
        {
          Unit unit = LevelMap.objects[targetIndex];
          sprite.posY = unit.sprite.posY;
          sprite.setFrame(92 + subtype, 0);
        }
      }
      break;

    case 2: // '\002'
      // Type 2 frames are baseFrame plus facing plus a state offset; a negative facing counts as
      // 0.
      int i = facing >= 0 ? ((int) (facing)) : 0;
      sprite.loop = false;
      sprite.holdLast = false;
      switch(newState)
      {
      case 2: // '\002'
        // The firing offset depends on the set: +8 when baseFrame is 40, +32 for subtype 2 in mode
        // 7, +16 or +8 for subtype 5, +8 for subtype 6, and +16 otherwise.
        if(baseFrame == 40)
          i += 8;
        else
        if(subtype == 2)
        {
          if(mode == 7)
            i += 32;
        } else
        if(subtype == 5)
          i += baseFrame == 0 ? 16 : 8;
        else
        if(subtype == 6)
          i += 8;
        else
          i += 16;
        cooldown = 1;
        moveRequested = false;
        break;

      case 1: // '\001'
        i += 8;
        sprite.loop = true;
        cooldown = 1;
        moveRequested = true;
        break;

      case 3: // '\003'
      case 0: // '\0'
      case 9: // '\t'
        sprite.holdLast = true;
        cooldown = 30;
        if(newState == 3)
          cooldown = subtype != 5 ? ((short)(baseFrame != 40 ? 15 : 25)) : 40;
        moveRequested = false;
        if(subtype == 2 && mode == 7)
          i += 24;
        break;

      case 6: // '\006'
        if(subtype == 2)
        {
          i += 24;
          sprite.holdLast = true;
          // 40 minus a remainder of 0..39 gives 1..40, so the guard lasts 31..70 frames before
          // updateAi may move on.
          cooldown = (short)(30 + (40 - Math.abs(Game.random.nextInt()) % 40));
          regroupTimer = homeX;
          mode = 7;
        } else
        {
          // Offsets −2 and −1 select the two sequences just before baseFrame for a subtype 6 guard
          // and for state 7.
          i = -2;
        }
        break;

      case 7: // '\007'
        i = -1;
        break;

      case 4: // '\004'
        sprite.holdLast = true;
        // Patrol pause of 101..130 frames before the next waypoint.
        cooldown = (short)(100 + (30 - Math.abs(Game.random.nextInt()) % 30));
        moveRequested = false;
        break;

      case 5: // '\005'
      case 8: // '\b'
      default:
        break;
      }
      // Every type 2 state, including those with no case here, resets the frame from baseFrame +
      // i.
      sprite.setFrame(baseFrame + i, 0);
      break;

    // Type 14 only reacts to the walking state, using facing / 2 as four walking directions.
    case 14: // '\016'
      if(newState == 1)
      {
        int j = facing >> 1;
        sprite.setFrame((subtype != 1 ? 24 : 12) + j, 0);
        sprite.loop = true;
        sprite.holdLast = false;
        moveRequested = true;
      }
      break;

    case 13: // '\r'
      moveRequested = true;
      break;
    }
    state = newState;
  }

  /**
   * Per-frame logic for a type 0 unit's own states. It ends a finished state 2 animation, walks
   * the waypoint list in state 1, and keeps the state 0 frame matched to facing.
   */
  public final void updateHunt()
  {
    int i = 0;
    if(subtype == 1)
      i = 24;
    else
    if(subtype == 2)
      i = 48;
    switch(state)
    {
    case 2: // '\002'
      if(sprite.isFinished())
        setState((byte)0);
      break;

    case 1: // '\001'
      // If facing changed since the frame was picked (sequence − offset − 8 no longer equals
      // facing), re-entering state 1 picks the new row.
      if(sprite.sequenceIndex - i - 8 != facing)
        setState((byte)1);
      int j = Math.abs(sprite.posX - targetY);
      int k = Math.abs(sprite.posY - targetX);
      // A waypoint counts as reached within 4 pixels on both axes; after the last one the unit
      // stops and a pending game flag becomes event 14.
      if(j < 4 && k < 4)
      {
        waypointIndex++;
        if(waypointIndex >= waypointCount)
        {
          setState((byte)0);
          if(Game.pendingFlag)
          {
            Game.pendingFlag = false;
            Game.eventFlags[14] = true;
          }
        } else
        {
          setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
        }
        break;
      }
      stepToward((byte)4);
      break;

    case 0: // '\0'
      // The state 0 frame is not touched while latch flag 0 is set, or while a sequence numbered
      // 68 or higher is still playing.
      if(sprite.sequenceIndex - i != facing && !Game.latchFlags[0] && (sprite.sequenceIndex < 68 || sprite.sequenceIndex >= 68 && sprite.isFinished()))
        sprite.setFrame(facing + i, 0);
      break;

    case 3: // '\003'
    case 4: // '\004'
    case 5: // '\005'
    case 6: // '\006'
    case 7: // '\007'
    case 8: // '\b'
    default:
      break;
    }
  }

  /**
   * Turns toward the point in Game.targetSlots[2..3]. With no current target it adopts the object
   * index in targetSlots[0] and evaluates it, then enters state 9.
   */
  public final void beginRetarget()
  {
    facing = Unit.directionOf(Game.targetSlots[2] - sprite.posY, Game.targetSlots[3] - sprite.posX, false);
    if(threatTable[nearestUnit][DIR_FIELD] < 0)
    {
      nearestUnit = Game.targetSlots[0];
      threatTable[nearestUnit][DIR_FIELD] = facing;
      evaluateTarget(nearestUnit);
    }
    setState((byte)9);
  }

  /**
   * Occasionally turns the unit: j is 1..range, so facing rises when j is 20 and falls when j is
   * range − 20. For range 500 each turn has about a 1 in 500 chance per frame.
   */
  public final void jitterFacing(int range)
  {
    int j;
    if((j = range - Math.abs(Game.random.nextInt()) % range) == 20)
      facing++;
    if(j == range - 20)
      facing--;
    // Masking keeps facing in 0..7, so turning right from 7 gives 0.
    facing &= 7;
    sprite.setFrame(baseFrame + facing, 0);
    moveRequested = true;
  }

  /**
   * Calls claimZone on this unit when the other unit is within 21 pixels on both axes; nothing
   * happens for null or once this unit has finished.
   */
  public final void alertNear(Unit unit)
  {
    if(unit == null || finished)
      return;
    if(Math.abs(sprite.posY - unit.sprite.posY) < 21 && Math.abs(sprite.posX - unit.sprite.posX) < 21)
      claimZone(ownerIndex, (byte)0);
  }

  /**
   * AI for a type 2 unit. Subtype 3 only checks proximity; the others refresh targeting, then run
   * a state machine of idle (0), walk (1), patrol pause (4), guard (6), rise (7), turn (9), aim
   * (3) and fire (2), in which each state moves to the next through setState.
   */
  public final void updateAi()
  {
    // Subtype 3 reacts only to units within 21 pixels; in game mode 3 while on screen it also
    // checks the special objects listed by LevelMap.
    if(subtype == 3)
    {
      for(int i = 0; i < Game.unitCount; i++)
        alertNear(LevelMap.objects[i]);

      if(onScreen && Game.gameMode == 3)
      {
        for(int j = 0; j < LevelMap.specialIndices.length; j++)
          if(LevelMap.specialIndices[j] != -1)
            alertNear(LevelMap.objects[LevelMap.specialIndices[j]]);

      }
      return;
    }
    // Rows are re-evaluated only when this unit or the other one is walking, which keeps the
    // per-frame cost down; missing objects lose their direction.
    if(subtype != 5)
    {
      for(int k = 0; k < Game.unitCount; k++)
      {
        if(LevelMap.objects[k] == null)
        {
          threatTable[k][DIR_FIELD] = -1;
        } else
        if(moveRequested || LevelMap.objects[k].moveRequested)
          evaluateTarget(k);
      }

    } else
    {
      updateSteering();
    }
    // While the target uses animation set 11, which update gives a type 0 unit whose health has
    // run out, the AI freezes unless it is walking.
    if(LevelMap.objects[nearestUnit] != null && LevelMap.objects[nearestUnit].setId == 11 && state != 1)
      return;
    // The cooldown goes below 0 here; the states below wait for that.
    cooldown--;
    if(subtype == 2)
      regroupTimer--;
    switch(state)
    {
    // Idle: subtype 5 aims as soon as anything is tracked, subtype 2 goes to guard when its
    // cooldown runs out, and the others react to a shared retarget, then to a tracked target, then
    // wander.
    case 0: // '\0'
      if(subtype == 5)
      {
        if(threatTable[nearestUnit][DIST_FIELD] < 36120)
          setState((byte)3);
        return;
      }
      if(subtype == 2 && cooldown < 0)
      {
        setState((byte)6);
        return;
      }
      if(Game.targetSlots[0] >= 0)
      {
        beginRetarget();
        return;
      }
      if(threatTable[nearestUnit][DIR_FIELD] >= 0)
      {
        facing = (byte)threatTable[nearestUnit][DIR_FIELD];
        setState((byte)9);
        return;
      }
      // With no target the unit turns occasionally; subtypes other than 2 then wait 5 frames
      // before the next check.
      jitterFacing(500);
      if(subtype != 2)
      {
        cooldown = 5;
        return;
      }
      break;

    case 1: // '\001'
      stepToward((byte)2);
      if(threatTable[nearestUnit][DIR_FIELD] >= 0)
      {
        facing = (byte)threatTable[nearestUnit][DIR_FIELD];
        setState((byte)9);
        return;
      }
      if(Game.targetSlots[0] >= 0)
      {
        beginRetarget();
        return;
      }
      break;

    // Patrol pause: when the cooldown runs out the unit walks to the next waypoint, wrapping to 0,
    // or to 1 for subtype 4. Until then it turns occasionally.
    case 4: // '\004'
      if(cooldown < 0)
      {
        waypointIndex++;
        if(waypointIndex >= waypointCount)
          if(subtype != 4)
            waypointIndex = 0;
          else
            waypointIndex = 1;
        setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
      } else
      {
        jitterFacing(100);
      }
      if(Game.targetSlots[0] >= 0)
      {
        beginRetarget();
        return;
      }
      if(threatTable[nearestUnit][DIR_FIELD] >= 0)
      {
        facing = (byte)threatTable[nearestUnit][DIR_FIELD];
        setState((byte)9);
        return;
      }
      break;

    // Guard: a subtype 2 unit leaves when its cooldown runs out, unless the hero is targeting it.
    // A subtype 6 unit still in state 6 rises through state 7 before turning.
    case 6: // '\006'
      if(subtype == 2 && cooldown < 0 && ownerIndex != Game.hero.targetIndex)
        setState((byte)0);
      if(subtype == 2 && Game.targetSlots[0] >= 0)
      {
        beginRetarget();
        return;
      }
      if(threatTable[nearestUnit][DIR_FIELD] >= 0)
      {
        facing = (byte)threatTable[nearestUnit][DIR_FIELD];
        if(subtype == 6 && state == 6)
        {
          setState((byte)7);
          return;
        }
        setState((byte)9);
        return;
      }
      jitterFacing(500);
      // The guard pose is baseFrame + facing + 24, or sequence 65 for subtype 6.
      sprite.setFrame(subtype != 6 ? baseFrame + facing + 24 : 65, 0);
      return;

    case 7: // '\007'
      if(sprite.isFinished())
        setState((byte)9);
      break;

    // Turn: the unit keeps turning toward the target until it faces it and the squared distance is
    // at most 27919, then aims. The 30-frame cooldown restarts every frame a target is held.
    case 9: // '\t'
      if(subtype == 6 && sprite.sequenceIndex == 66 && sprite.isFinished())
        sprite.setFrame(facing + baseFrame, 0);
      if(threatTable[nearestUnit][DIR_FIELD] >= 0)
      {
        if(threatTable[nearestUnit][DIR_FIELD] != facing || threatTable[nearestUnit][DIST_FIELD] > 27919)
        {
          facing = (byte)threatTable[nearestUnit][DIR_FIELD];
          sprite.setFrame(facing + baseFrame, 0);
        } else
        {
          setState((byte)3);
        }
        cooldown = 30;
        return;
      }
      // When the target is lost for long enough, the unit resumes its path or returns to its
      // resting state; subtype 6 stays in state 9.
      if(cooldown < 0)
      {
        if(waypointCount > 0)
        {
          facing = Unit.directionOf(waypointX[waypointIndex] - sprite.posY, waypointY[waypointIndex] - sprite.posX, false);
          setState((byte)1);
          stepToward((byte)2);
          return;
        }
        if(subtype == 2)
        {
          setState((byte)6);
          return;
        }
        if(subtype != 6)
        {
          setState((byte)0);
          return;
        }
      }
      break;

    // Aim: subtype 5 gives up when its target row holds the 29584 sentinel. Otherwise it tracks
    // the target's direction and fires once the cooldown is below 0, falling back to turn (or idle
    // for subtype 5) when the target is lost.
    case 3: // '\003'
      if(subtype == 5 && threatTable[nearestUnit][DIST_FIELD] == 29584)
      {
        setState((byte)0);
        return;
      }
      if(threatTable[nearestUnit][DIR_FIELD] >= 0)
      {
        if(threatTable[nearestUnit][DIR_FIELD] != facing)
        {
          facing = (byte)threatTable[nearestUnit][DIR_FIELD];
          sprite.setFrame(facing + baseFrame, 0);
        }
        if(cooldown < 0)
          setState((byte)2);
        return;
      } else
      {
        setState(subtype != 5 ? (byte)9 : 0);
        return;
      }

    // Fire: damage is applied only once the animation has finished. Subtype 1 also damages slots
    // 0..2 within 60 pixels (3600 squared) of the target and claims a zone there; with a single
    // unit it launches an effect on the target instead.
    case 2: // '\002'
      if(subtype != 1)
        Game.setMessage(5, false);
      else
        Game.setMessage(6, false);
      if(sprite.isFinished())
      {
        if(LevelMap.objects[nearestUnit] != null)
        {
          if(subtype == 1)
            if(Game.unitCount != 1)
            {
              // The target slot is only flagged; the ASSISTING_FLAGS check in update then spares
              // it one round of zone damage.
              for(int i = 0; i < 3; i++)
                if(i == nearestUnit)
                {
                  ASSISTING_FLAGS[i] = true;
                } else
                {
                  if(LevelMap.objects[i] == null)
                    continue;
                  int l = LevelMap.objects[nearestUnit].sprite.posY - LevelMap.objects[i].sprite.posY;
                  int j1 = LevelMap.objects[nearestUnit].sprite.posX - LevelMap.objects[i].sprite.posX;
                  if(l * l + j1 * j1 < 3600)
                  {
                    ASSISTING_FLAGS[i] = true;
                    LevelMap.objects[i].takeDamage(UNIT_COST[subtype]);
                    Game.unitDirty[i] = true;
                  }
                }

              claimZone(nearestUnit, (byte)0);
            } else
            {
              LevelMap.objects[nearestUnit].spawnProjectile((byte)13, (byte)8, (byte)6);
              carriedSlot = -1;
            }
          // The main hit, and the return to aim, happen only while Game.triggerTimer is negative;
          // otherwise the unit drops back to idle.
          if(Game.triggerTimer < 0)
          {
            LevelMap.objects[nearestUnit].takeDamage(UNIT_COST[subtype]);
            Game.unitDirty[nearestUnit] = true;
          }
        }
        // A subtype 2 unit whose regroup countdown has gone below 0 returns to guard instead of
        // aiming again.
        if(Game.triggerTimer < 0)
        {
          setState((byte)3);
          if(subtype == 2 && regroupTimer < 0)
          {
            setState((byte)6);
            return;
          }
        } else
        {
          setState((byte)0);
        }
      }
      break;
    }
  }

  /**
   * Simpler attack cycle used from updateRetreat: the unit always faces 4, waits in state 3 until
   * the cooldown is exactly 0, then fires at slot 0.
   */
  public final void updateRally()
  {
    switch(state)
    {
    case 0: // '\0'
    case 4: // '\004'
      // The state is written directly, without setState, so the current animation keeps playing
      // into the firing check.
      state = 2;
      facing = 4;
      break;

    case 3: // '\003'
      // updateRetreat counts the cooldown down and stops at 0, so this equality test fires once
      // per cycle.
      if(cooldown == 0)
        setState((byte)2);
      break;

    case 2: // '\002'
      if(sprite.isFinished())
      {
        if(LevelMap.objects[0] != null)
        {
          LevelMap.objects[0].takeDamage(UNIT_COST[subtype]);
          Game.unitDirty[0] = true;
          Game.setMessage(5, false);
        }
        setState((byte)3);
      }
      break;
    }
  }

  /**
   * Per-frame routine called from tick. An off-screen idle unit picks a free spot at the edge of
   * the view and walks there; on screen it fires at slot 0 on a cooldown cycle. sprite.advance
   * runs at the end in every state.
   */
  public final void updateGuard()
  {
    switch(state)
    {
    case 4: // '\004'
      state = 0;
      break;

    case 0: // '\0'
      // Entries are limited by Game.spawnedCount: fewer than 8 for a new walk, at most 8 to return
      // to idle.
      if(onScreen)
      {
        state = 2;
        facing = 4;
      } else
      if(Game.spawnedCount < 8)
      {
        int i = 0;
        int k;
        int l;
        // A unit left of the hero picks x just inside the left edge of the view and searches
        // rightward in steps of half its width plus a random part of its width. Otherwise it
        // starts from the right edge and searches leftward.
        if(sprite.posY < Game.hero.sprite.posY)
        {
          k = Game.cameraX + Math.abs(Game.random.nextInt() % 88) + SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]];
          l = (SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] >> 1) + Math.abs(Game.random.nextInt() % SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]]);
        } else
        {
          k = (Game.cameraX + 352) - Math.abs(Game.random.nextInt() % 88) - SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]];
          l = -((SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] >> 1) + Math.abs(Game.random.nextInt() % SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]]));
        }
        // Caps x at mapPixelWidth + 176 once the unit is 256 or more pixels down.
        if(k > LevelMap.mapPixelWidth + 176 && sprite.posX >= 256)
          k = LevelMap.mapPixelWidth + 176;
        // Shifts x by the step until isPathClear finds no other unit straddling the spot.
        do
        {
          i = 0;
          if(!isPathClear(k))
          {
            i = 1;
            k += l;
          }
        } while(i != 0);
        setTarget(k, sprite.posX);
        Game.spawnedCount++;
        Game.actionCount++;
      }
      break;

    // Walks at speed 3 and turns idle again once off screen, clear, and past the capped x.
    case 1: // '\001'
      stepToward((byte)3);
      if(!onScreen && Game.spawnedCount <= 8 && isPathClear(sprite.posY) && sprite.posY > LevelMap.mapPixelWidth + 176 && sprite.posX >= 256)
        setState((byte)0);
      break;

    case 2: // '\002'
      if(sprite.isFinished())
      {
        if(LevelMap.objects[0] != null)
        {
          LevelMap.objects[0].takeDamage(UNIT_COST[subtype]);
          Game.unitDirty[0] = true;
          Game.setMessage(5, false);
        }
        setState((byte)3);
      }
      break;

    // Fires when the cooldown reaches 0, but goes back to idle as soon as the unit leaves the
    // screen.
    case 3: // '\003'
      if(cooldown == 0)
        setState((byte)2);
      if(!onScreen)
        setState((byte)0);
      break;
    }
    sprite.advance();
  }

  /**
   * Returns false if another unit (slot 1 upward, excluding this one) straddles either side edge,
   * x ± half this unit's width, and sits at or below this unit within that unit's height. For
   * halfWidth 8 and x = 100, a unit spanning 104..114 crosses edge 108 and blocks.
   */
  public final boolean isPathClear(int x)
  {
    for(int j = 1; j < Game.unitSlots; j++)
    {
      if(j == ownerIndex)
        continue;
      Unit unit;
      if((unit = LevelMap.objects[j]) == null)
        continue;
      int halfWidth = SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] >> 1;
      int otherWidth = SpriteAnimation.partSpriteIds[unit.setId][SpriteAnimation.frameParts[unit.setId][unit.sprite.sequenceIndex][unit.sprite.frameIndex]];
      // A walking unit is judged by its destination x rather than its current left edge, so two
      // units do not pick the same spot.
      int otherLeft = unit.state == 1 ? unit.targetX : unit.sprite.posY - SpriteAnimation.anchorX[unit.setId][SpriteAnimation.frameParts[unit.setId][unit.sprite.sequenceIndex][unit.sprite.frameIndex]];
      if(otherLeft < x + halfWidth && otherLeft + otherWidth > x + halfWidth || otherLeft < x - halfWidth && otherLeft + otherWidth > x - halfWidth)
      {
        if(unit.sprite.posX >= sprite.posX && unit.sprite.posX - sprite.posX <= SpriteAnimation.partFlags[unit.setId][SpriteAnimation.frameParts[unit.setId][unit.sprite.sequenceIndex][unit.sprite.frameIndex]])
          return false;
      }
    }

    return true;
  }

  /**
   * True when the object's hitbox centre is within 100 pixels (10000 squared) of the hotspot.
   */
  public static final boolean isNearHotspot(int index)
  {
    int j = hotspotX - LevelMap.objects[index].getHitboxEdge(true);
    int k = hotspotY - LevelMap.objects[index].getHitboxEdge(false);
    if(j * j + k * k > 10000)
      return false;
    else
      return true;
  }

  /**
   * True when the object's hitbox centre is within 60 pixels (3600 squared) of the zone; callers
   * first filter with a 60-pixel per-axis box.
   */
  public static final boolean isNearZone(int index, int zone)
  {
    int k = zoneX[zone] - LevelMap.objects[index].getHitboxEdge(true);
    int l = zoneY[zone] - LevelMap.objects[index].getHitboxEdge(false);
    if(k * k + l * l > 3600)
      return false;
    else
      return true;
  }

  /**
   * Per-frame routine of one mode. It refreshes visibility and counts actions; type 0 stays pinned
   * to the centre of the view; type 2 runs updateGuard and takes key-driven hits.
   */
  public final void tick()
  {
    updateOnScreen();
    // Units within 20 pixels of either end of the map width count as off screen whatever
    // updateOnScreen found.
    if(sprite.posY < 20 || sprite.posY > LevelMap.mapPixelWidth + 352 - 20)
      onScreen = false;
    if(onScreen || state == 1)
      Game.actionCount++;
    if(cooldown > 0)
      cooldown--;
    switch(type)
    {
    // The type 0 unit is held at cameraX + 176, the centre of the 352-pixel view, and is never
    // counted as on screen.
    case 0: // '\0'
      onScreen = false;
      setPosition(Game.cameraX + 176, sprite.posX);
      if(health <= 0)
        finished = true;
      break;

    case 2: // '\002'
      if(updateDying())
        return;
      updateGuard();
      // While the hero targets this unit and key 1 is held, it loses 120 health per frame and an
      // effect is launched from slots 0..4.
      if(Game.keys[1] && Game.hero.targetIndex == ownerIndex)
      {
        takeDamage(120);
        spawnProjectile((byte)0, (byte)5, (byte)5);
      }
      // playAction(83) starts a death sequence in 83..85; the next tick updateDying returns early,
      // so the reward and loss count are applied once.
      if(health <= 0)
      {
        playAction(83);
        awardKill();
        Game.lostCount++;
      }
      break;

    case 5: // '\005'
      if(subtype == 5 && Game.keys[1] && Game.hero.targetIndex == ownerIndex)
        takeDamage(120);
      if(health <= 0)
        finished = true;
      break;
    }
  }

  /**
   * Per-frame routine of another mode. It counts the cooldown down toward 0; type 2 runs
   * updateRally while on screen, and type 5 finishes when targeted or when its cooldown reaches 0.
   */
  public final void updateRetreat()
  {
    if(cooldown > 0)
      cooldown--;
    switch(type)
    {
    case 0: // '\0'
      if(health <= 0)
        finished = true;
      return;

    case 2: // '\002'
      if(!onScreen || updateDying())
        return;
      updateRally();
      // Here the hero's target is compared with homeX rather than ownerIndex.
      if(Game.keys[1] && Game.hero.targetIndex == homeX)
      {
        playAction(83);
        awardKill();
        regroupTimer = 5;
      }
      break;

    case 5: // '\005'
      // If the unit was targeted before its cooldown ran out, ammo[4] rises by one and 20 coins
      // are taken.
      if(Game.keys[1] && Game.hero.targetIndex == homeX || onScreen && cooldown == 0 && !finished)
      {
        finished = true;
        regroupTimer = 20;
        if(cooldown != 0)
        {
          Game.ammo[4]++;
          Game.coins -= 20;
        }
      }
      break;
    }
    sprite.advance();
  }

  /**
   * Main per-frame routine. It refreshes visibility, then runs the branch for this type; every
   * path that reaches the end advances the sprite once. Only type 10 or a unit with forceMove runs
   * while Game.triggerTimer is non-negative.
   */
  public final void update()
  {
    updateOnScreen();
    Unit hero = LevelMap.objects[Game.heroIndex];
    if(type != 10 && Game.triggerTimer >= 0 && !forceMove)
      return;
    switch(type)
    {
    case 0: // '\0'
      // Animation set 11 is the type 0 death state set below. It plays to the end, then marks the
      // unit finished; for the hero it also clears the spawn target and ends the turn.
      if(sprite.animId == 11)
      {
        Game.eventFlags[11] = true;
        Game.clearSelectionMarks();
        sprite.holdLast = false;
        if(!sprite.isFinished())
        {
          sprite.advance();
        } else
        {
          finished = true;
          Game.eventFlags[11] = true;
          if(ownerIndex == Game.heroIndex)
          {
            Game.setSpawnTarget((short)-1);
            Game.endTurn();
          }
        }
        return;
      }
      // Runs after the triggerTimer early return, so the cooldown is also frozen while that timer
      // is active.
      if(cooldown > 0)
        cooldown--;
      // While this damage countdown runs, events 11 and 12 force HUD repaints for non-hero units,
      // and the unit's bar is marked dirty.
      if(regroupTimer > 0)
      {
        regroupTimer--;
        if(subtype != 3)
        {
          if(ownerIndex != Game.heroIndex)
          {
            boolean flags[] = Game.eventFlags;
            Game.eventFlags[11] = true;
            flags[12] = true;
          }
          Game.unitDirty[ownerIndex] = true;
        }
      }
      // The type 0, subtype 3 unit in game mode 3 moves its attached effects, pans the camera 8
      // pixels per held key group, and may spawn reinforcements. While event 16 is set it runs
      // only updateCarry.
      if(subtype == 3)
      {
        if(Game.gameMode == 3)
        {
          spawnCooldown--;
          for(int i2 = 0; i2 < Game.spawnSlots.length; i2++)
          {
            // Effects linked to this unit by targetIndex follow its position; slots 22 and above
            // are left in place.
            if(Game.spawnSlots[i2] == null || Game.spawnSlots[i2].targetIndex != ownerIndex || i2 >= 22)
              continue;
            Game.spawnSlots[i2].setPosition(sprite.posY, sprite.posX);
          }

          if(Game.eventFlags[16])
          {
            updateCarry();
            return;
          }
          if((Game.keyMask & 0x2010) != 0)
            Game.panBy(8, 0);
          else
          if((Game.keyMask & 0x808) != 0)
            Game.panBy(-8, 0);
          if((Game.keyMask & 0x202) != 0)
            Game.panBy(0, -8);
          if((Game.keyMask & 0x8004) != 0)
            Game.panBy(0, 8);
          if((Game.keyMask & 0x1001) != 0)
            trySpawnReinforcement();
        }
        sprite.holdLast = false;
        sprite.loop = false;
        // With a single unit, the hero launches an effect from slots 0..4 every frame.
        if(Game.unitCount == 1)
          Game.hero.spawnProjectile((byte)0, (byte)5, (byte)4);
        // When a cycle ends, a unit with no direction holds frame 0; otherwise it shows the
        // sequence for its direction.
        if(sprite.isFinished())
          if(direction == -1)
          {
            sprite.frameIndex = 0;
            sprite.holdLast = true;
            sprite.loop = true;
          } else
          {
            byte frame = DIRECTION_FRAMES[direction];
            if(sprite.sequenceIndex != frame)
              sprite.setFrame(frame, 0);
            else
            if(sprite.sequenceIndex == DIRECTION_FRAMES[0])
            {
              // Every 18 finished cycles of the resting sequence, sequence 6 plays once; the
              // counter then restarts at nextInt() % 8, which is in −7..7, so the gap varies.
              idleFrameCounter++;
              if(idleFrameCounter == 18)
              {
                sprite.setFrame(6, 0);
                idleFrameCounter = Game.random.nextInt() % 8;
              }
            }
          }
        // Once the countdown passes −1, three effects from slots 22..24 fire on consecutive frames
        // (waveIndex 0, 1, 2). waveIndex then resets to −1 and the 50-frame countdown restarts.
        spawnCountdown--;
        if(spawnCountdown < 0 || waveIndex >= 0)
        {
          spawnCountdown = 50;
          waveIndex++;
          spawnProjectile((byte)22, (byte)3, (byte)7);
        }
        // Resetting here, after the third launch, is what stops the burst at three.
        if(waveIndex == 2)
          waveIndex = -1;
        // When not walking, the unit picks the next waypoint cyclically; with no waypoints it
        // exits the switch before the carry and health checks.
        if(state != 1)
        {
          if(waypointCount == 0)
            break;
          waypointIndex++;
          if(waypointIndex >= waypointCount)
            waypointIndex = 0;
          // The first move places the hero once at (264, 252 + mapPixelHeight) and stores that
          // offset in targetX/targetY.
          if(Unit.firstMove && Game.unitCount == 1)
          {
            Game.hero.targetX = 264;
            Game.hero.targetY = 252;
            Game.hero.sprite.posY = Game.hero.targetX;
            Game.hero.sprite.posX = Game.hero.targetY + LevelMap.mapPixelHeight;
            Unit.firstMove = false;
          }
          byte previousDirection = direction;
          setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
          // Turning between direction 0 and 7 plays sequence 5 and between 0 and 1 plays sequence
          // 4; any other move uses the direction's own sequence.
          if(previousDirection == 0 && direction == 7 || previousDirection == 7 && direction == 0)
            sprite.setFrame(5, 0);
          else
          if(previousDirection == 0 && direction == 1 || previousDirection == 1 && direction == 0)
            sprite.setFrame(4, 0);
          else
            sprite.setFrame(DIRECTION_FRAMES[direction], 0);
        } else
        {
          // Walks at speed 3. With a single unit the camera recentres and the hero is placed at
          // its stored offset from the camera, nudged up 3 pixels while the camera is at the top.
          stepToward((byte)3);
          if(Game.unitCount == 1)
          {
            if(Game.cameraY == 0)
              Game.hero.targetY -= 3;
            Game.centerOn(false, 0, 0);
            Game.hero.sprite.posY = Game.cameraX + Game.hero.targetX;
            Game.hero.sprite.posX = Game.cameraY + Game.hero.targetY;
          }
        }
        // A carried effect is moved onto the unit every frame.
        if(carriedSlot >= 0)
          Game.spawnSlots[carriedSlot].setPosition(sprite.posY, sprite.posX);
        if(health <= 0)
        {
          die(false);
          Game.hero.sprite.paused = true;
        }
        break;
      }
      if(reinforceTimer > 0)
        reinforceTimer--;
      // Starts the state 12 sequence either on recall from idle, or when the hero is in state 12
      // but its sprite has not reached sequence 3.
      if(recalled && state == 0 || ownerIndex == Game.heroIndex && state == 12 && Game.hero.sprite.sequenceIndex != 3)
      {
        recalled = false;
        Game.hero.sprite.setFrame(3, 0);
        Unit unit = LevelMap.objects[targetIndex];
        unit.bobPhase = 90;
        unit.targetXY[0] = 60;
        setState((byte)12);
        Game.selectUnit(ownerIndex, 0, 0, 0);
        Game.panBy(0, 0);
      }
      // Subtype 2 drives the hotspot sequence, the hold timer and the heal key.
      if(subtype == 2)
      {
        if(spawnTimer > -10)
        {
          spawnTimer--;
          // When spawnTimer equals the frame count of set 8, sequence 0, slot 21 is placed on the
          // hotspot.
          if(spawnTimer == SpriteAnimation.frameDelays[8][0].length)
          {
            Game.spawnSlots[21].homeX = ownerIndex;
            Game.spawnSlots[21].setPosition(hotspotX, hotspotY);
          }
          // When spawnTimer equals the first delay of set 7, up to three free slots among 13..20
          // are placed around the hotspot with staggered start ticks.
          if(spawnTimer == SpriteAnimation.frameDelays[7][0][0])
          {
            for(int j = 0; j < 3; j++)
            {
              byte slot;
              // Stops at the first slot whose homeX is negative, meaning free; if none is free
              // before 21 that effect is skipped.
              for(slot = 13; slot < 21 && Game.spawnSlots[slot].homeX >= 0; slot++);
              if(slot < 21)
              {
                Game.spawnSlots[slot].homeX = ownerIndex;
                if(j == 0)
                {
                  Game.spawnSlots[slot].setPosition(hotspotX - 50, hotspotY - 25);
                  Game.spawnSlots[slot].sprite.tick = (short)SpriteAnimation.frameDelays[7][0][0];
                } else
                if(j == 1)
                {
                  Game.spawnSlots[slot].setPosition(hotspotX - 25, hotspotY + 50);
                  Game.spawnSlots[slot].sprite.tick = (short)(SpriteAnimation.frameDelays[7][0][0] >> 1);
                } else
                {
                  Game.spawnSlots[slot].setPosition(hotspotX + 25, hotspotY - 25);
                }
              }
            }

          }
          // At zero the sequence ends: phase moves to 2 and event 7 fires.
          if(spawnTimer == 0)
          {
            phase = 2;
            spawnTimer = -1;
            Game.triggerEvent((byte)7);
          }
        }
        // When the countdown reaches 0, key 4 is latched on and latch flag 0 cleared, then the
        // timer parks at −1.
        if(holdTimer > 0)
          holdTimer--;
        if(holdTimer == 0)
        {
          holdTimer = -1;
          Game.keys[4] = true;
          Game.latchFlags[0] = false;
        }
        // Each use of key 5 costs one point of scoreA and heals 200 to the slot targeted by object
        // 2, capped at its maximum, then starts the hero's 60-frame cooldown.
        if(Game.keys[5] && scoreA > 0)
        {
          scoreA--;
          byte healTarget;
          // The target is read from object 2's nearestUnit.
          if((healTarget = (byte)LevelMap.objects[2].nearestUnit) >= 0)
          {
            Unit.flashTimer = 20;
            Game.unitDirty[healTarget] = true;
            if(LevelMap.objects[healTarget] != null)
              heal(healTarget, (short)200);
            LevelMap.objects[Game.heroIndex].cooldown = 60;
            Game.keys[5] = false;
            Game.eventFlags[9] = true;
          }
        }
      } else
      if(ownerIndex == Game.heroIndex)
      {
        // For a hero of another subtype, an empty counter for its squad slot calls
        // Game.checkRetreat.
        int k = subtype != 0 ? Unit.ammoCountsB[Unit.squadSlots[1]] : Unit.ammoCountsA[Unit.squadSlots[0]];
        if(k == 0)
          Game.checkRetreat();
      }
      updateHunt();
      // An active zone within 60 pixels deals 200 damage, unless the ASSISTING flag for this slot
      // is set, in which case the flag is cleared instead.
      for(int k1 = 0; k1 < 9; k1++)
        if(Unit.zoneActive[k1] == 1 && Math.abs(Unit.zoneX[k1] - sprite.posY) < 60 && Math.abs(Unit.zoneY[k1] - sprite.posX) < 60 && isNearZone(ownerIndex, k1))
          if(Unit.ASSISTING_FLAGS[ownerIndex])
          {
            Unit.ASSISTING_FLAGS[ownerIndex] = false;
          } else
          {
            takeDamage(200);
            Game.unitDirty[subtype] = true;
          }

      // While phase is 1, being within 100 pixels of the hotspot costs 128 health per frame.
      if(Unit.phase == 1 && Math.abs(hotspotX - sprite.posY) < 100 && Math.abs(hotspotY - sprite.posX) < 100 && isNearHotspot(ownerIndex))
      {
        takeDamage(128);
        Game.unitDirty[subtype] = true;
      }
      // At zero health the unit switches to animation set 11 and sequence subtype; the set-11
      // branch above then plays it out.
      if(health <= 0)
      {
        if(ownerIndex == Game.heroIndex)
        {
          Game.clearSelectionMarks();
          onScreen = false;
        }
        sprite.loop = false;
        sprite.animId = 11;
        setId = 11;
        sprite.flipMode = 36;
        sprite.setFrame(0 + subtype, 0);
      }
      break;

    case 2: // '\002'
      // Type 2 skips everything while its death sequence plays.
      if(updateDying())
        return;
      // Subtype 3 reacts to the hotspot and zones with claimZone, which for it calls die; other
      // subtypes take 128 or 200 damage.
      if(Unit.phase == 1 && Math.abs(hotspotX - sprite.posY) < 100 && Math.abs(hotspotY - sprite.posX) < 100 && isNearHotspot(ownerIndex))
        if(subtype == 3)
          claimZone(ownerIndex, (byte)2);
        else
          takeDamage(128);
      for(int i1 = 0; i1 < 9; i1++)
        if(Unit.zoneActive[i1] == 1 && Math.abs(Unit.zoneX[i1] - sprite.posY) < 60 && Math.abs(Unit.zoneY[i1] - sprite.posX) < 60 && isNearZone(ownerIndex, i1))
          if(subtype == 3)
            claimZone(ownerIndex, (byte)2);
          else
            takeDamage(200);

      // Handles the hero's actions on this unit; several paths break out before the AI runs.
      if(Game.hero.targetIndex == ownerIndex)
      {
        if(subtype == 3)
        {
          // A subtype 3 target is recorded during a hold, finishes with a notice once key 4 is
          // set, and ignores attacks while latch flag 0 is on.
          if(holdTimer > 0)
          {
            Unit.lastCommandedIndex = (byte)ownerIndex;
            break;
          }
          if(Game.keys[4])
          {
            Game.showNotice((byte)6, 400, (short)197, false);
            markFinished();
            break;
          }
          if(Game.latchFlags[0])
            break;
        }
        // While the hero's sprite is on sequence 2 this unit is marked as the chase target;
        // otherwise key 0 deals 15 damage with an effect.
        if(Game.hero.sprite.sequenceIndex == 2)
          Unit.chaseTargetIndex = (byte)ownerIndex;
        else
        if(Game.keys[0])
        {
          takeDamage(15);
          spawnProjectile((byte)0, (byte)5, (byte)5);
        } else
        if(Game.keys[2] || Game.keys[1])
        {
          if(Unit.combatMode == 0)
          {
            // Keys 2 and 1 use squared ranges 44521 and 19321 with damage 200 and 50; key 6 uses
            // 21904 and 300. A true result means the hero killed it, so the frame ends without
            // advancing the sprite.
            if(tryAttack(Game.keys[2] ? 44521 : 19321, Game.keys[2] ? 200 : 50))
              return;
          } else
          if(Unit.combatMode == 1)
            claimZone(ownerIndex, (byte)3);
          else
          if(Unit.combatMode == 2)
          {
            takeDamage(maxHealth);
            playAction(88);
          }
        } else
        if(Game.keys[6] && tryAttack(21904, 300))
          return;
      }
      // Key 3 on the chase target plays action 85 and ends the frame early.
      if(ownerIndex == Unit.chaseTargetIndex && Game.keys[3])
      {
        playAction(85);
        return;
      }
      // At zero health the death sequence starts unless one is already showing; otherwise the AI
      // runs.
      if(health <= 0)
      {
        if(sprite.sequenceIndex < 83 || sprite.sequenceIndex > 88)
          playAction(83);
      } else
      {
        updateAi();
      }
      break;

    case 3: // '\003'
      // Type 3, subtype 1 claims a zone near the active hotspot; otherwise it scans the zones.
      if(subtype == 1)
        if(Unit.phase == 1 && Math.abs(hotspotX - sprite.posY) < 100 && Math.abs(hotspotY - sprite.posX) < 100 && isNearHotspot(ownerIndex))
          claimZone(ownerIndex, (byte)2);
        else
          scanZones();
      break;

    case 5: // '\005'
      // Type 5, subtype 2 reacts to the hotspot and zones, and any attack key while the hero
      // targets it claims a zone and fires event 3.
      if(subtype == 2)
      {
        if(Unit.phase == 1 && Math.abs(hotspotX - sprite.posY) < 100 && Math.abs(hotspotY - sprite.posX) < 100 && isNearHotspot(ownerIndex))
          claimZone(ownerIndex, (byte)2);
        scanZones();
        if((Game.keys[1] || Game.keys[2] || Game.keys[0]) && Game.hero.targetIndex == ownerIndex)
        {
          claimZone(ownerIndex, (byte)0);
          Game.triggerEvent((byte)3);
        }
      }
      break;

    case 7: // '\007'
      // Within 24 pixels of the hero on both axes, subtypes 0..4 and 6 trigger their pickup.
      if(onScreen && Math.abs(LevelMap.objects[Game.heroIndex].sprite.posY - sprite.posY) < 24 && Math.abs(LevelMap.objects[Game.heroIndex].sprite.posX - sprite.posX) < 24)
        switch(subtype)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 6: // '\006'
          Game.triggerPickup(subtype);
          break;
        }
      break;

    case 13: // '\r'
      updateFollow();
      break;

    case 14: // '\016'
      updateWander();
      break;

    case 15: // '\017'
      // Type 15 is a bonus collected by the first of slots 0..2 within 24 pixels while it shows
      // sequence 0.
      if(hero == null)
        break;
      if(onScreen)
      {
        if(sprite.sequenceIndex == 0)
        {
          for(byte slot = 0; slot < 3; slot++)
          {
            if(LevelMap.objects[slot] == null || Math.abs(LevelMap.objects[slot].sprite.posY - sprite.posY) >= 24 || Math.abs(LevelMap.objects[slot].sprite.posX - sprite.posX) >= 24)
              continue;
            // Health 0 and event 27 mark the bonus as used; event 27 also stops the slot loop
            // after the first taker.
            health = 0;
            Game.eventFlags[27] = true;
            switch(subtype)
            {
            case 0: // '\0'
              heal(slot, BONUS_AMOUNTS[subtype]);
              sprite.setFrame(1, 0);
              break;

            case 1: // '\001'
            case 2: // '\002'
              // Subtypes 1 and 2 add 2 to squad counter 1 or 2 of the collector's list. A
              // collector of another subtype gains a point of scoreA instead, and subtype is reset
              // to 0 so sequence 1 plays.
              int squadSlot = subtype == 2 ? 2 : 1;
              if(LevelMap.objects[slot].subtype == 0)
              {
                Unit.ammoCountsA[squadSlot] += BONUS_AMOUNTS[subtype];
              } else
              if(LevelMap.objects[slot].subtype == 1)
              {
                Unit.ammoCountsB[squadSlot] += BONUS_AMOUNTS[subtype];
              } else
              {
                Unit.scoreA++;
                subtype = 0;
              }
              Game.eventFlags[9] = true;
              sprite.setFrame(1 + subtype, 0);
              Unit.lastSquadSlot = (byte)squadSlot;
              if(slot == Game.heroIndex)
                Unit.bonusTimer = 20;
              break;
            }
            // Stops at the first collector.
            if(Game.eventFlags[27])
              break;
          }

        }
      }
      // After pickup the non-zero sequence plays once; when it finishes the unit is done and a
      // notice is shown.
      if(sprite.sequenceIndex != 0)
        if(sprite.isFinished())
        {
          finished = true;
          Game.showNotice((byte)4, 400, (short)196, false);
        } else
        {
          sprite.loop = false;
        }
      break;

    case 16: // '\020'
      // Type 16 falls back to frame 0 unless the hero is in state 12 and not dying.
      if(hero == null || hero.state != 12 || hero.setId == 11)
        sprite.setFrame(0, 0);
      break;

    case 10: // '\n'
      // On sequence 9 the unit keeps the vertical offset computed from its anchor unit's frame top
      // and its own frame height, following that unit vertically.
      if(sprite.sequenceIndex == 9)
      {
        Unit anchorUnit;
        if((anchorUnit = LevelMap.objects[targetIndex]) != null)
          sprite.posX = anchorUnit.sprite.posX - (SpriteAnimation.anchorY[anchorUnit.setId][SpriteAnimation.frameParts[anchorUnit.setId][anchorUnit.sprite.sequenceIndex][anchorUnit.sprite.frameIndex]] & 0xff) - SpriteAnimation.partFlags[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]];
      }
      break;

    case 18: // '\022'
      // A type 18 unit not at rest resets when the hero hits it with key 0. Once its y passes the
      // hero's frame-derived limit, it resets and deals 10 damage to the hero.
      if(sprite.sequenceIndex != IDLE_FRAMES[subtype])
      {
        if(Game.keys[0] && Game.hero.targetIndex == ownerIndex)
          resetToIdle();
        else
        {
          Unit unit = LevelMap.objects[Game.heroIndex];
          int j2 = (unit.sprite.posX - SpriteAnimation.partFlags[unit.setId][SpriteAnimation.frameParts[unit.setId][unit.sprite.sequenceIndex][unit.sprite.frameIndex]]) + (SpriteAnimation.anchorY[unit.setId][SpriteAnimation.frameParts[unit.setId][unit.sprite.sequenceIndex][unit.sprite.frameIndex]] & 0xff);
          if(sprite.posX > j2)
          {
            resetToIdle();
            unit.takeDamage(10);
          }
        }
      }
      break;
    }
    sprite.advance();
  }

  /**
   * Puts the unit into its subtype's resting sequence, played once; update treats that sequence as
   * inactive.
   */
  public final void resetToIdle()
  {
    sprite.state = 0;
    sprite.setFrame(IDLE_FRAMES[subtype], 0);
    sprite.loop = false;
  }

  /**
   * Faces and starts walking toward the current waypoint, taking the first step at the given speed
   * in the same frame.
   */
  public final void advanceTo(byte speed)
  {
    facing = Unit.directionOf(waypointX[waypointIndex] - sprite.posY, waypointY[waypointIndex] - sprite.posX, false);
    setState((byte)1);
    setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
    stepToward(speed);
  }

  /**
   * Type 14 routine: it waits until the hero is within 154 pixels, then follows its waypoints at
   * speed 4 and finishes after the last one.
   */
  public final void updateWander()
  {
    switch(state)
    {
    case 0: // '\0'
      if(subtype == 0 && sprite.sequenceIndex == 3 && sprite.isFinished())
      {
        finished = true;
        return;
      }
      Unit unit;
      if((unit = LevelMap.objects[Game.heroIndex]) != null)
      {
        int i = Math.abs(unit.sprite.posY - sprite.posY);
        int j = Math.abs(unit.sprite.posX - sprite.posX);
        // Per-axis limits of 154 come before the squared test (154² = 23716), so the squares are
        // only computed for nearby heroes.
        if(waypointCount > 0 && i < 154 && j < 154 && i * i + j * j < 23716)
        {
          waypointIndex = 0;
          advanceTo((byte)4);
          return;
        }
      }
      break;

    case 1: // '\001'
      // Arrival uses the same 4-pixel tolerance as updateHunt.
      if(Math.abs(sprite.posX - targetY) < 4 && Math.abs(sprite.posY - targetX) < 4)
      {
        waypointIndex++;
        if(waypointIndex >= waypointCount)
        {
          finished = true;
          return;
        } else
        {
          advanceTo((byte)4);
          return;
        }
      }
      stepToward((byte)4);
      break;

    case 2: // '\002'
    default:
      break;
    }
  }

  /**
   * Heals the unit at index (not this one) by amount, capped at its maxHealth, and marks its bar
   * dirty; index must refer to a non-null object.
   */
  public final void heal(byte index, short amount)
  {
    LevelMap.objects[index].health += amount;
    if(LevelMap.objects[index].health > LevelMap.objects[index].maxHealth)
      LevelMap.objects[index].health = LevelMap.objects[index].maxHealth;
    Game.unitDirty[index] = true;
  }

  /**
   * Applies a distance-scaled hit, then a critical check. It returns true only when the hero is
   * inside this unit's second part, which adds eight times the damage and plays action 86.
   */
  public final boolean tryAttack(int rangeSq, int damage)
  {
    if(subtype == 2)
      damage >>= 1;
    // Uses lastDistSq from the last isInRange call. For rangeSq 19321, below 9660 takes full
    // damage, below 14491 half, and anything farther a quarter.
    if(Unit.lastDistSq < rangeSq >> 1)
      takeDamage(damage);
    else
    if(Unit.lastDistSq < rangeSq - (rangeSq >> 2))
      takeDamage(damage >> 1);
    else
      takeDamage(damage >> 2);
    // The critical hit also plays a sound; otherwise an effect is launched from slots 0..4.
    if(isHeroInFront(1))
    {
      Game.playSound(167);
      takeDamage(damage << 3);
      playAction(86);
      return true;
    } else
    {
      spawnProjectile((byte)0, (byte)5, (byte)5);
      return false;
    }
  }

  /**
   * While a sequence in 83..88 plays, the sprite advances here and true tells the caller to skip
   * all other logic. At its end the unit is marked finished and four notices are queued.
   */
  public final boolean updateDying()
  {
    if(sprite.sequenceIndex >= 83 && sprite.sequenceIndex <= 88)
    {
      sprite.holdLast = false;
      if(!sprite.isFinished())
      {
        sprite.advance();
      } else
      {
        finished = true;
        Game.showNotice((byte)2, 440, (short)194, true);
        Game.showNotice((byte)8, 800, (short)199, true);
        Game.showNotice((byte)7, 500, (short)198, true);
        Game.showNotice((byte)3, 300, (short)195, true);
      }
      return true;
    }
    return false;
  }

  /**
   * Plays an action sequence once and hides the unit.
   */
  public final void playAction(int action)
  {
    visible = false;
    sprite.loop = false;
    // Action 83 becomes 83, 84 or 85 at random.
    if(action == 83)
      action += Math.abs(Game.random.nextInt() % 3);
    // Subtype 6 always shows 87, except that action 88 is forced on the next line.
    sprite.setFrame(subtype != 6 ? action : 87, 0);
    if(action == 88)
      sprite.setFrame(88, 0);
    if(subtype == 4 && charges > 0)
      charges--;
  }

  /**
   * Calls claimZone for this unit when an active zone is within 60 pixels; a type 3 unit on
   * sequence 3 stops scanning.
   */
  public final void scanZones()
  {
    for(int i = 0; i < 9; i++)
      if(Unit.zoneActive[i] == 1 && Math.abs(Unit.zoneX[i] - sprite.posY) < 60 && Math.abs(Unit.zoneY[i] - sprite.posX) < 60)
      {
        if(type == 3 && sprite.sequenceIndex == 3)
          return;
        if(isNearZone(ownerIndex, i))
          claimZone(ownerIndex, (byte)2);
      }

  }

  /**
   * Kills a type 3 object at once. It then writes the object's position into the first free zone
   * slot and marks it 2. Type 0 (other than subtype 3) and type 2 (other than subtype 3) launch an
   * effect from slots 13..20; all others die. One slot at most is claimed per call.
   */
  public static final void claimZone(int index, byte tickOffset)
  {
    if(LevelMap.objects[index].type == 3)
    {
      LevelMap.objects[index].die(false);
      LevelMap.objects[index].sprite.loop = false;
    }
    // A call with no free zone slot does nothing beyond the type 3 kill.
    for(int j = 0; j < 9; j++)
    {
      if(Unit.zoneActive[j] != 0)
        continue;
      Unit.zoneActive[j] = 2;
      Unit.zoneX[j] = (short)LevelMap.objects[index].sprite.posY;
      Unit.zoneY[j] = (short)LevelMap.objects[index].sprite.posX;
      // Type 0 subtype 3 falls through both branches and launches no effect.
      if(LevelMap.objects[index].type == 0)
      {
        if(LevelMap.objects[index].subtype != 3)
          LevelMap.objects[index].spawnProjectile((byte)13, (byte)8, (byte)0);
      } else
      if(LevelMap.objects[index].type == 2 && LevelMap.objects[index].subtype != 3)
        LevelMap.objects[index].spawnProjectile((byte)13, (byte)8, (byte)0);
      else
        LevelMap.objects[index].die(false);
      // When the object carries an effect, that effect's start tick is set tickOffset below the
      // first delay of set 7.
      if(LevelMap.objects[index].carriedSlot != -1)
      {
        Game.spawnSlots[LevelMap.objects[index].carriedSlot].sprite.tick = (short)(SpriteAnimation.frameDelays[7][0][0] - tickOffset);
        return;
      }
      break;
    }

  }

  /**
   * Looks for a free spawn slot in firstSlot .. firstSlot + slotCount − 1, places the effect there
   * with the given sequence and records ownership. Nothing happens if every slot in the range has
   * homeX ≥ 0. For example (13, 8, 0) searches slots 13..20.
   */
  public final void spawnProjectile(byte firstSlot, byte slotCount, byte frame)
  {
    byte slot;
    // The loop stops at the first slot whose homeX is negative, the marker for a free slot.
    for(slot = firstSlot; slot < firstSlot + slotCount && Game.spawnSlots[slot].homeX >= 0; slot++);
    if(slot < firstSlot + slotCount)
    {
      // In game mode 3, a slot linked to the hero's unit is unlinked before reuse.
      if(Game.gameMode == 3 && Game.spawnSlots[slot] != null && Game.spawnSlots[slot].targetIndex == LevelMap.objects[Game.heroIndex].ownerIndex)
        Game.spawnSlots[slot].targetIndex = -1;
      // The type 0, subtype 3 unit links the effect to itself.
      if(type == 0 && subtype == 3)
      {
        Game.spawnSlots[slot].setPosition(sprite.posY, sprite.posX);
        Game.spawnSlots[slot].targetIndex = ownerIndex;
        // Slots from 13 or 22 are marked in use with 10000 instead of an owner, so the unit does
        // not carry them. Slot 22 effects start at the bottom edge of the unit's frame.
        if(firstSlot == 13 || firstSlot == 22)
        {
          Game.spawnSlots[slot].homeX = 10000;
          Game.spawnSlots[slot].sprite.setFrame(frame, 0);
          carriedSlot = -1;
          if(firstSlot == 22)
          {
            int posY = sprite.posY;
            int posX = (sprite.posX + SpriteAnimation.partFlags[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]]) - (SpriteAnimation.anchorY[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex]] & 0xff);
            Game.spawnSlots[slot].setPosition(posY, posX);
          }
          return;
        }
      }
      // Normal launches record this unit as owner and remember the slot as carried.
      Game.spawnSlots[slot].homeX = ownerIndex;
      Game.spawnSlots[slot].sprite.setFrame(frame, 0);
      carriedSlot = slot;
      // The launch point comes from the last child part of the frame-0 part of the current
      // sequence.
      short part = SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0];
      int i = SpriteAnimation.childSpriteIds[setId][part].length - 1;
      int j = 0;
      int k = 0;
      if(type == 10)
      {
        j = sprite.posY;
        k = sprite.posX;
      } else
      {
        // Places the effect at the right edge of part 0 minus half the last child's width, and
        // likewise at the bottom edge minus half its height; type 10 uses its raw position
        // instead.
        j = (sprite.posY - (SpriteAnimation.anchorX[setId][0] & 0xff)) + SpriteAnimation.partSpriteIds[setId][0] - ((SpriteAnimation.offsetY[setId][SpriteAnimation.childSpriteIds[setId][part][i]] & 0xff) >> 1);
        k = (sprite.posX - (SpriteAnimation.anchorY[setId][0] & 0xff)) + SpriteAnimation.partFlags[setId][0] - ((SpriteAnimation.flags[setId][SpriteAnimation.childSpriteIds[setId][part][i]] & 0xff) >> 1);
      }
      // Launches from a type 0 unit other than subtype 3 are scattered by up to 14 pixels on each
      // axis.
      if(type == 0 && subtype != 3)
      {
        byte scatter = (byte)(Math.abs(Game.random.nextInt()) % 15);
        if(Math.abs(Game.random.nextInt()) % 2 == 0)
          scatter = (byte)-scatter;
        j += scatter;
        scatter = (byte)(Math.abs(Game.random.nextInt()) % 15);
        if(Math.abs(Game.random.nextInt()) % 2 == 0)
          scatter = (byte)-scatter;
        k += scatter;
      }
      Game.spawnSlots[slot].setPosition(j, k);
      if(firstSlot == 13)
        Game.setMessage(6, false);
    }
  }

  /**
   * Switches the carried effect by health band while on screen. At or below a quarter of maxHealth
   * a slot 0..8 effect is released and one from 9..12 launched. Strictly between a quarter and a
   * half, one from 5..8 is launched if none is carried. Off screen the carried slot is released.
   */
  public final void updateCarry()
  {
    if(onScreen)
    {
      // With maxHealth 1536 the bands are ≤ 384 and 385..767; 768 and above launches nothing.
      if(health >= 0 && (health >= maxHealth >> 1 || health <= maxHealth >> 2))
      {
        if(health <= maxHealth >> 2)
        {
          if(carriedSlot >= 0 && carriedSlot < 9)
          {
            Game.spawnSlots[carriedSlot].homeX = -1;
            carriedSlot = -1;
          }
          if(carriedSlot < 0)
          {
            spawnProjectile((byte)9, (byte)4, (byte)3);
            return;
          }
        }
      } else
      if(carriedSlot < 0)
      {
        spawnProjectile((byte)5, (byte)4, (byte)1);
        return;
      }
    } else
    if(carriedSlot >= 0)
    {
      Game.spawnSlots[carriedSlot].homeX = -1;
      carriedSlot = -1;
    }
  }

  /**
   * Ends the unit, frees its carried slot and launches an effect from slots 13..20.
   */
  public final void die(boolean keepFrame)
  {
    visible = false;
    finished = true;
    if(carriedSlot >= 0)
      Game.spawnSlots[carriedSlot].homeX = -1;
    // That launch normally becomes the new carriedSlot; for type 0, subtype 3 it clears
    // carriedSlot instead.
    spawnProjectile((byte)13, (byte)8, (byte)0);
    // Unless keepFrame is set, the new effect starts at frame 1.
    if(!keepFrame && carriedSlot != -1)
      Game.spawnSlots[carriedSlot].sprite.frameIndex = 1;
  }

  public final void markFinished()
  {
    finished = true;
  }

  /**
   * Subtracts amount from health, except for two cases: a type 0 unit while Game.invulnerable is
   * 0, and a type 2, subtype 6 unit in state 6. Type 0 units also start a 3-frame HUD flag.
   */
  public final void takeDamage(int amount)
  {
    if(Game.invulnerable == 0 && type == 0 || type == 2 && subtype == 6 && state == 6)
      return;
    health -= amount;
    if(type == 0)
      regroupTimer = 3;
  }

  /**
   * Awards points by type: type 2 gives reward (0, 10), or (2, 5) for subtype 3; type 13 gives (1,
   * 20); type 3 gives (3, 30); other types give nothing.
   */
  public final void awardKill()
  {
    switch(type)
    {
    case 2: // '\002'
      if(subtype == 3)
        Game.addReward((short)2, (short)5);
      else
        Game.addReward((short)0, (short)10);
      break;

    case 13: // '\r'
      Game.addReward((short)1, (short)20);
      break;

    case 3: // '\003'
      Game.addReward((short)3, (short)30);
      break;
    }
  }

  /**
   * Asks Game.pathPlanner to fill this unit's waypoints from its position to (x, y) and starts
   * walking toward the first one; returns false without moving when planning fails.
   */
  public final boolean tryMoveTo(int x, int y)
  {
    if(!Game.pathPlanner.planPath(this, (short)sprite.posY, (short)sprite.posX, (short)x, (short)y))
      return false;
    waypointIndex = 0;
    setTarget(waypointX[0], waypointY[0]);
    return true;
  }

  /**
   * Prepares a Bresenham walk to (x, y) and enters state 1. A zero-length move returns before any
   * state change.
   */
  public final void setTarget(int x, int y)
  {
    targetX = x;
    targetY = y;
    deltaY = targetY - sprite.posX;
    deltaX = targetX - sprite.posY;
    if(deltaX == 0 && deltaY == 0)
      return;
    // Type 0, subtype 3 and type 13 use the extended direction codes; others use the eight basic
    // codes. Halving the offsets only changes the magnitudes, not the direction chosen.
    if(type == 0 && subtype == 3 || type == 13)
      facing = Unit.directionOf(deltaX >> 1, deltaY >> 1, true);
    else
      facing = Unit.directionOf(deltaX >> 1, deltaY >> 1, false);
    direction = facing;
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
    // Doubling lets the error term use integer halves. From (0, 0) to (10, 4), the doubled values
    // are 20 and 8, and the error starts at 8 − 10 = −2.
    deltaY <<= 1;
    deltaX <<= 1;
    // The larger doubled delta picks the major axis, the one stepped every pixel.
    if(deltaX > deltaY)
      bresenhamError = deltaY - (deltaX >> 1);
    else
      bresenhamError = deltaX - (deltaY >> 1);
    setState((byte)1);
  }

  /**
   * Moves up to speed pixels along the Bresenham line toward the target. Within speed pixels on
   * both axes it stops, entering state 4 for type 2 and state 0 for others.
   */
  public final void stepToward(byte speed)
  {
    int i = Math.abs(sprite.posX - targetY);
    int j = Math.abs(sprite.posY - targetX);
    // Arrival does not snap to the target; the unit stays up to speed − 1 pixels away.
    if(i < speed && j < speed)
    {
      if(type == 2)
        setState((byte)4);
      else
        setState((byte)0);
      return;
    }
    int k = speed;
    // If facing drifted from the walk direction, it is restored and the walking frame picked
    // again.
    if(facing != direction)
    {
      facing = direction;
      setState((byte)1);
    }
    // Continuing the (10, 4) example: the first step moves x to 1 and the error to 6; the next
    // step moves y to 1 and x to 2, leaving the error at −6.
    if(deltaX > deltaY)
    {
      while(sprite.posY != targetX && k > 0)
      {
        if(bresenhamError >= 0)
        {
          sprite.posX += stepY;
          bresenhamError -= deltaX;
        }
        sprite.posY += stepX;
        bresenhamError += deltaY;
        k--;
      }
    } else
    {
      for(; sprite.posX != targetY && k > 0; k--)
      {
        if(bresenhamError >= 0)
        {
          sprite.posY += stepX;
          bresenhamError -= deltaY;
        }
        sprite.posX += stepY;
        bresenhamError += deltaX;
      }

    }
  }

  /**
   * Steering for type 2, subtype 5. The first child part of the frame is the origin. A target that
   * is still valid is tracked, and otherwise a 190-unit ray sweeps ±20 around the heading and any
   * object it crosses is evaluated.
   */
  public final void updateSteering()
  {
    short part = SpriteAnimation.frameParts[sprite.animId][sprite.sequenceIndex][sprite.frameIndex];
    int i = sprite.posY - SpriteAnimation.anchorX[sprite.animId][part] + SpriteAnimation.childOffsetX[sprite.animId][part][0];
    int j = sprite.posX - SpriteAnimation.anchorY[sprite.animId][part] + SpriteAnimation.childOffsetY[sprite.animId][part][0];
    // A missing target, or one in animation set 11, is forced to the sentinel and dropped.
    if(LevelMap.objects[nearestUnit] == null || LevelMap.objects[nearestUnit].setId == 11)
    {
      threatTable[nearestUnit][DIST_FIELD] = 36120;
      threatTable[nearestUnit][DIR_FIELD] = -1;
    }
    // Re-evaluates only while the current target is still within reach.
    if(threatTable[nearestUnit][DIST_FIELD] < 36120)
      evaluateRangedTarget(nearestUnit);
    if(threatTable[nearestUnit][DIST_FIELD] == 36120)
    {
      // sweep the search ray back and forth around the heading
      if(bobRising)
      {
        bobPhase++;
        if(bobPhase == 40)
          bobRising = !bobRising;
      } else
      {
        bobPhase--;
        if(bobPhase == 0)
          bobRising = !bobRising;
      }
      // bobPhase runs 0..40 and back, so the angle offset runs from +20 down to −20 and back up.
      int k = heading + 1 * (20 - bobPhase);
      // The sine and cosine results are multiplied by 190 and divided by 10,000,000 to give the
      // ray's end offsets.
      targetXY[0] = i + (Game.sinOf(k) * 190) / 10000000;
      targetXY[1] = j + (Game.cosOf(k) * 190) / 10000000;
      // traceLine replaces the end point with where the ray is stopped, so the ray never passes
      // through a wall.
      targetXY = LevelMap.traceLine(i, j, targetXY[0], targetXY[1], (byte)1, false);
    }
    if(threatTable[nearestUnit][DIST_FIELD] == 36120)
    {
      // The first object crossing the ray that passes evaluateRangedTarget ends the search.
      for(int l = 0; l < Game.unitCount; l++)
      {
        if(LevelMap.objects[l] == null || LevelMap.objects[l].setId == 11)
          continue;
        if(LevelMap.rayIntersectObject(i, j, targetXY[0], targetXY[1], l)[0] == -1)
          continue;
        evaluateRangedTarget(l);
        if(threatTable[nearestUnit][DIST_FIELD] < 36120)
          break;
      }

    }
    // With no target the facing follows the heading, using the same formula as the constructor.
    if(threatTable[nearestUnit][DIST_FIELD] == 36120)
      facing = (byte)((heading + 22) / 45 + 2 & 7);
  }

  /**
   * Returns the screen-independent position of the current frame's first child part; used as the
   * sweep origin and the target-line start.
   */
  public final int getSpriteOrigin(boolean horizontal)
  {
    short part = SpriteAnimation.frameParts[sprite.animId][sprite.sequenceIndex][sprite.frameIndex];
    if(horizontal)
      return sprite.posY - SpriteAnimation.anchorX[sprite.animId][part] + SpriteAnimation.childOffsetX[sprite.animId][part][0];
    else
      return sprite.posX - SpriteAnimation.anchorY[sprite.animId][part] + SpriteAnimation.childOffsetY[sprite.animId][part][0];
  }

  /**
   * Draws a line from the origin to the current target's centre, or to the sweep ray's end when
   * nothing is tracked.
   */
  public final void paintTargetLine(Graphics g)
  {
    int i = getSpriteOrigin(true);
    int j = getSpriteOrigin(false);
    // The colour toggles only on frames where bits 1 and 3 of frameTicks are both clear.
    if((Game.frameTicks & 10L) == 0L)
      pathColor ^= 0x11110000;
    g.setColor(pathColor);
    if(threatTable[nearestUnit][DIST_FIELD] < 36120 && LevelMap.objects[nearestUnit] != null)
      g.drawLine(i - Game.cameraX, j - Game.cameraY, LevelMap.objects[nearestUnit].sprite.posY - Game.cameraX, LevelMap.objects[nearestUnit].getHitboxEdge(false) - Game.cameraY);
    else
      g.drawLine(i - Game.cameraX, j - Game.cameraY, targetXY[0] - Game.cameraX, targetXY[1] - Game.cameraY);
  }

  /**
   * Draws one random segment of a beam from sourceIndex's firing part toward targetIdx, or toward
   * the hero when targetIdx is negative. Nothing is drawn unless the source is in state 2 and the
   * target is alive, and the caller's colour is restored.
   */
  public static final void paintBeam(Graphics g, int sourceIndex, int targetIdx)
  {
    Unit unit = LevelMap.objects[sourceIndex];
    Unit unit1 = null;
    if(unit.state != 2)
      return;
    if(targetIdx >= 0)
      unit1 = LevelMap.objects[targetIdx];
    if(targetIdx >= 0 && (unit1 == null || unit1.setId == 11 || unit.sprite.sequenceIndex >= 83 && unit.sprite.sequenceIndex <= 88) || unit == null)
      return;
    // k in 1..3 places the start 1/2^k of the way along; l in 1..9 makes the segment 1/2^l of the
    // rest. For k = 1 the segment starts at the midpoint.
    int k = 3 - Math.abs(Game.random.nextInt()) % 3;
    int l = Math.abs(Game.random.nextInt()) % 9 + 1;
    int savedColor = g.getColor();
    g.setColor(0xfdcf51);
    int j1 = 0;
    int k1 = 0;
    int animSet = LevelMap.objects[sourceIndex].setId;
    if(targetIdx >= 0)
    {
      int targetSet = unit1.setId;
      j1 = unit1.sprite.posY - Game.cameraX + -(SpriteAnimation.anchorX[targetSet][0] & 0xff) + (SpriteAnimation.partSpriteIds[targetSet][0] >> 1);
      k1 = unit1.sprite.posX - Game.cameraY + -(SpriteAnimation.anchorY[targetSet][0] & 0xff) + (SpriteAnimation.partFlags[targetSet][0] >> 1);
    } else
    {
      j1 = Game.hero.sprite.posY - Game.cameraX;
      k1 = Game.hero.sprite.posX - Game.cameraY;
    }
    // The source point is the centre of the first child of the part shown at frame 1 of the
    // current sequence.
    short part = SpriteAnimation.frameParts[animSet][unit.sprite.sequenceIndex][1];
    int i3 = (SpriteAnimation.offsetY[animSet][SpriteAnimation.childSpriteIds[animSet][part][0]] & 0xff) >> 1;
    int j3 = (SpriteAnimation.flags[animSet][SpriteAnimation.childSpriteIds[animSet][part][0]] & 0xff) >> 1;
    int k3 = unit.sprite.posY - Game.cameraX + -(SpriteAnimation.anchorX[animSet][part] & 0xff) + (SpriteAnimation.childOffsetX[animSet][part][0] & 0xff) + i3;
    int l3 = unit.sprite.posX - Game.cameraY + -(SpriteAnimation.anchorY[animSet][part] & 0xff) + (SpriteAnimation.childOffsetY[animSet][part][0] & 0xff) + j3;
    int i4 = k3 + (j1 - k3 >> k);
    int j4 = l3 + (k1 - l3 >> k);
    g.drawLine(i4, j4, i4 + (j1 - i4 >> l), j4 + (k1 - j4 >> l));
    g.setColor(savedColor);
  }

  /**
   * Draws a 17 by 2 outline above the unit with a one-pixel fill whose colour and width follow the
   * health ratio.
   */
  public final void paintHealthBar(Graphics g)
  {
    int i = sprite.posY - Game.cameraX - 8;
    // The bar sits 45 pixels above the bottom edge of the frame-0 box.
    int l = sprite.posX - Game.cameraY - (SpriteAnimation.anchorY[setId][0] & 0xff) + SpriteAnimation.partFlags[setId][0] - 40 - 5;
    g.setColor(0);
    g.drawRect(i, l, 17, 2);
    if(health > maxHealth >> 1)
      g.setColor(0x40b010);
    else
    if(health > maxHealth >> 2)
      g.setColor(0xf0f000);
    else
      g.setColor(0xff0000);
    // The shift fits common maxima into the bar: 256 uses >> 4 and 512 uses >> 5, both giving
    // 0..16; 32 uses >> 1, giving 0..16; other maxima use >> 3, so 128 also fills 16.
    int i1 = health >> 3;
    if(maxHealth == 256)
      i1 = health >> 4;
    else
    if(maxHealth == 512)
      i1 = health >> 5;
    else
    if(maxHealth == 32)
      i1 = health >> 1;
    // At least one pixel is drawn, so a nearly dead unit still shows a mark.
    g.fillRect(i + 1, l + 1, i1 != 0 ? i1 : 1, 1);
  }

  /**
   * Draws the hold-progress bar over the last commanded unit; paint calls it only while holdTimer
   * is 1..31.
   */
  public static final void paintSelectionBar(Graphics g)
  {
    if(LevelMap.objects[lastCommandedIndex] == null)
      return;
    int i = LevelMap.objects[lastCommandedIndex].sprite.posY - Game.cameraX - 12;
    int j = LevelMap.objects[lastCommandedIndex].sprite.posX - Game.cameraY - (SpriteAnimation.anchorY[LevelMap.objects[lastCommandedIndex].setId][0] & 0xff) - 5;
    if(holdTimer > 16)
      g.setColor(0xf0f000);
    else
      g.setColor(0x40b010);
    g.drawRect(i, j, 25, 2);
    // The fill width is 27 − holdTimer, so it grows as the timer falls; at holdTimer 20 it is 7
    // pixels.
    g.fillRect(i, j + 1, 32 - holdTimer - 5, 1);
  }

  /**
   * Sets a colour along a red-to-green scale in proportion to how much of total has been used,
   * clamped to 0..255. For 1800 and 900 the value is 127, giving (128, 127, 0); invert swaps the
   * ends.
   */
  public static final void paintGauge(Graphics g, long total, long remaining, boolean invert)
  {
    int i;
    if((i = (int)((255L * (total - remaining)) / total)) > 255)
      i = 255;
    else
    if(i < 0)
      i = 0;
    if(invert)
      i = 255 - i;
    g.setColor(255 - i, i, 0);
  }

  /**
   * HUD for game mode 4: a 60-pixel strip at y 356 with a time bar that shrinks over 1800 paints,
   * plus the ammo text. Each call advances Game.elapsed, so the painting rate sets the clock.
   */
  public static final void paintMissionHud(Graphics g)
  {
    g.setClip(0, 356, 352, 60);
    g.fillRect(0, 356, 352, 60);
    Game.hudUnit.setPosition(Game.cameraX, (Game.cameraY + 416) - 60);
    Game.hudUnit.sprite.setFrame(10, 0);
    Game.hudUnit.sprite.paintLayer(g, 0);
    paintGauge(g, 1800L, Game.elapsed, false);
    // The bar is 100 × (1800 − elapsed) / 1800 pixels wide, so 100 at the start and 50 halfway.
    g.fillRect(90, 374, (short)(int)((100L * (1800L - Game.elapsed)) / 1800L), 10);
    Game.drawText(g, (Game.ammo[0] - Game.ammoUsed[0]) + "/" + Game.ammoCapacity, (SpriteAnimation.childOffsetX[12][SpriteAnimation.frameParts[12][10][0]][0] & 0xff) + (SpriteAnimation.offsetY[12][SpriteAnimation.childSpriteIds[12][SpriteAnimation.frameParts[12][10][0]][0]] >> 1) - 4, 356 + (SpriteAnimation.childOffsetY[12][SpriteAnimation.frameParts[12][10][0]][0] & 0xff) + (SpriteAnimation.flags[12][SpriteAnimation.childSpriteIds[12][SpriteAnimation.frameParts[12][10][0]][0]] >> 1), (byte)4, 4, 20);
    Game.elapsed++;
  }

  /**
   * Paints the bottom HUD. Event 11 repaints the whole strip and the squad portrait, and event 12
   * repaints the squad boxes and is cleared at the end.
   */
  public static final void paintHud(Graphics g)
  {
    if(Game.gameMode == 4)
      paintMissionHud(g);
    else
    if(LevelMap.objects[Game.heroIndex] != null)
    {
      if(Game.eventFlags[11])
        g.fillRect(0, 356, 352, 60);
      Game.hudUnit.setPosition(Game.cameraX, (Game.cameraY + 416) - 60);
      // Squad boxes are shown in columns from PLAYER_SLOT_MAP, excluding the hero. A box is
      // highlighted while its unit's damage timer runs, or while it is the healer's target during
      // a flash.
      if(Game.eventFlags[12])
      {
        for(byte slot = 0; slot < 3; slot++)
          if(slot != Game.heroIndex && LevelMap.objects[slot] != null)
          {
            // The damage highlight is skipped for a unit already in the set-11 death state.
            if(LevelMap.objects[slot].regroupTimer > 0 && LevelMap.objects[slot].setId != 11)
              g.setColor(0xff0000);
            else
            if(LevelMap.objects[2] != null && LevelMap.objects[2].nearestUnit == slot && (Game.hero.sprite.sequenceIndex == 7 && LevelMap.objects[2].cooldown == 0 || flashTimer > 1 && flashTimer < 5 || flashTimer < 15 && flashTimer > 10))
              g.setColor(0x40b010);
            else
              g.setColor(0);
            g.fillRect(Game.hudBarX[PLAYER_SLOT_MAP[Game.heroIndex][slot]] - 2, 356, 32, 34);
          }

        if(flashTimer > 0)
          flashTimer--;
      }
      g.setColor(0);
      if(Game.eventFlags[11])
      {
        g.fillRect(0, 356, Game.eventFlags[12] ? Game.hudBarX[1] - 2 : 352, 60);
        Game.hudUnit.sprite.setFrame(0 + Game.heroIndex, 0);
        int i = 0;
        // Each missing or dead teammate changes the portrait frame; with both gone frame 3 is
        // used.
        for(int k = 0; k < Game.unitCount; k++)
        {
          if(k == Game.heroIndex)
            continue;
          if(LevelMap.objects[k] == null || LevelMap.objects[k] != null && LevelMap.objects[k].health <= 0)
          {
            Game.hudUnit.sprite.setFrame(0 + Game.heroIndex, PLAYER_SLOT_MAP[Game.heroIndex][k]);
            i++;
          }
        }

        if(i == 2)
          Game.hudUnit.sprite.setFrame(0 + Game.heroIndex, 3);
        Game.hudUnit.sprite.paintLayer(g, 0);
        Game.drawScoreBoard();
      } else
      {
        g.fillRect(66, 356, 215, 60);
      }
      if(Game.hero.sprite.sequenceIndex == 2)
        Game.hudUnit.sprite.setFrame(9, 0);
      else
        Game.hudUnit.sprite.setFrame(3 + Game.heroIndex, 0);
      Game.hudUnit.sprite.paintLayer(g, 0);
      // Heroes other than slot 2 show a box around their squad slot and, during a bonus, around
      // the slot just topped up; slot 2 shows a fixed box instead.
      if(Game.heroIndex != 2)
      {
        if(Game.hudUnit.sprite.sequenceIndex != 9)
        {
          g.setColor(0xfab206);
          g.drawRect(Game.slotHudX[Unit.squadSlots[Game.heroIndex]], Game.slotHudY[Unit.squadSlots[Game.heroIndex]], Game.slotHudW[Unit.squadSlots[Game.heroIndex]], 18);
          if(Unit.bonusTimer > 1)
            g.drawRect(Game.slotHudX[Unit.lastSquadSlot], Game.slotHudY[Unit.lastSquadSlot], Game.slotHudW[Unit.lastSquadSlot], 18);
        }
      } else
      if(Unit.bonusTimer > 1)
      {
        g.setColor(0xfab206);
        g.drawRect(190, 371, 45, 30);
      }
      paintScores(g);
      Game.eventFlags[12] = false;
    }
    if(Unit.bonusTimer > 0)
      Unit.bonusTimer--;
  }

  /**
   * Prints the hero's counters: pending reinforcements for subtype 3, both scores for subtype 2,
   * and otherwise the three squad counters of its list. Each value's area is cleared before
   * drawing, and nothing is drawn while the hero is on sequence 2.
   */
  public static final void paintScores(Graphics g)
  {
    if(Game.hero.sprite.sequenceIndex == 2)
      return;
    Unit unit = LevelMap.objects[Game.heroIndex];
    g.setClip(0, 0, 352, 416);
    g.setColor(0);
    if(unit.subtype == 3)
    {
      g.fillRect(Game.hudLabelX[3], Game.hudY[3], Game.hudBarW[3] + 2, 9);
      Game.drawText(g, "" + Unit.pendingSpawns, Game.hudLabelX[3], Game.hudY[3], (byte)25, 20, 0);
    } else
    if(unit.subtype == 2)
    {
      g.fillRect(225, Game.hudY[1], Game.hudBarW[1], 9);
      Game.drawText(g, "" + Unit.scoreA, 225, Game.hudY[1], (byte)25, 20, 0);
      g.fillRect(168, Game.hudY[1], Game.hudBarW[1], 9);
      Game.drawText(g, "" + Unit.scoreB, 168, Game.hudY[1], (byte)25, 20, 0);
    } else
    {
      for(int i = 0; i < 3; i++)
      {
        String s = "" + (unit.subtype != 0 ? Unit.ammoCountsB[i] : Unit.ammoCountsA[i]);
        g.fillRect(Game.hudLabelX[i], Game.hudY[i], Game.hudBarW[i], 9);
        Game.drawText(g, s, Game.hudLabelX[i], Game.hudY[i], (byte)25, 20, 0);
      }

    }
  }

  /**
   * Draws a slot's health bar in its HUD column at y 388; the hero's bar is 56 pixels wide and
   * others 28.
   */
  public static final void paintUnitBar(Graphics g, byte slot)
  {
    paintBar(g, slot, Game.hudBarX[PLAYER_SLOT_MAP[Game.heroIndex][slot]], (short)388, Game.heroIndex != slot ? (short)28 : (short)56, (short)6);
  }

  /**
   * Draws a health gauge for slot inside a clip enlarged by 2 pixels. Background and frame appear
   * only for the hero or a slot with health, and a missing object leaves just the clip.
   */
  public static final void paintBar(Graphics g, byte slot, short x, short y, short width, short height)
  {
    int i = 0;
    if(LevelMap.objects[slot] != null)
      i = LevelMap.objects[slot].health;
    g.setClip(x - 2, y - 2, width + 4, height + 4);
    g.setColor(0);
    if(slot == Game.heroIndex || i > 0)
      g.fillRect(x - 2, y - 2, width + 3, height + 3);
    if(LevelMap.objects[slot] != null)
    {
      int j = LevelMap.objects[slot].maxHealth;
      paintGauge(g, j, i, true);
      // The fill is health × (width − 1) / maxHealth + 1; for width 28 and 64 of 128 health that
      // is 13 + 1 = 14 pixels.
      g.fillRect(x, y, ((i * (width - 1)) / j) + 1, height);
    }
    g.setColor(0x013c00);
    if(slot == Game.heroIndex || i > 0)
      g.drawRect(x - 2, y - 2, width + 3, height + 3);
  }

  /**
   * Repaints the bottom strip with the HUD unit's base frame and the counters, then marks slot 0's
   * bar dirty so it is redrawn.
   */
  public static final void paintPortrait(Graphics g)
  {
    g.setClip(0, 356, 352, 60);
    g.fillRect(0, 356, 352, 60);
    Game.hudUnit.setPosition(Game.cameraX, (Game.cameraY + 416) - 60);
    Game.hudUnit.sprite.sequenceIndex = Game.hudUnit.baseFrame;
    Game.hudUnit.sprite.paintLayer(g, 0);
    paintScores(g);
    Game.unitDirty[0] = true;
  }

  /**
   * Maps an offset to a direction code, with +dy meaning down: 0 up, 2 right, 4 down, 6 left, odd
   * codes diagonal. extended adds codes 8..11 for the steps between, and any steep slope gives 0
   * there.
   */
  public static final byte directionOf(int dx, int dy, boolean extended)
  {
    byte dir = 0;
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
      int absDy = dy <= 0 ? -dy : dy;
      int absDx = dx <= 0 ? -dx : dx;
      // slope |dy| / |dx| scaled by 256
      int slope;
      // 106 and 618 are tan 22.5° and tan 67.5° times 256. For dx = 10, dy = −3 the slope is 76,
      // giving code 2; with extended it is below 106 but not below 50, giving 9.
      if((slope = (absDy << 8) / absDx) < 106)
      {
        if(!extended)
          if(dx > 0)
            dir = 2;
          else
            dir = 6;
        else
        if(slope < 50)
          if(dx > 0)
            dir = 2;
          else
            dir = 6;
        else
        if(dx > 0)
          dir = 9;
        else
          dir = 10;
      } else
      if(slope < 618)
      {
        if(!extended)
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
        if(slope < 169)
        {
          if(dx > 0)
            dir = 9;
          else
            dir = 10;
        } else
        if(slope < 382)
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
      if(!extended)
      {
        if(dy > 0)
          dir = 4;
        else
          dir = 0;
      } else
      if(slope < 1292)
      {
        if(dx > 0)
          dir = 8;
        else
          dir = 11;
      } else
      {
        // With extended set, slopes of 1292 or more give 0 whether dy is positive or negative.
        dir = 0;
      }
    }
    return dir;
  }

  /**
   * Tests whether the hero's position falls inside this unit's hit box; a paused sprite never
   * overlaps.
   */
  public final boolean isOverlapping()
  {
    if(sprite.paused)
      return false;
    int i = Game.hero.sprite.posY;
    int j = Game.hero.sprite.posX;
    short part = SpriteAnimation.frameParts[setId][sprite.sequenceIndex][sprite.frameIndex];
    if(type == 13 || type == 2 || type == 0 && subtype != 3)
    {
      // Type 2 uses its subtype's half-width from attackRanges and other qualifying types use
      // defaultRange; the vertical span is the frame box.
      short range = type != 2 ? defaultRange : attackRanges[subtype];
      int i1 = sprite.posY;
      // While firing, frame 0's box is used so the area stays fixed during the animation.
      int j1 = state != 2 ? sprite.frameIndex : 0;
      int k1 = sprite.posX - (SpriteAnimation.anchorY[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][j1]] & 0xff);
      if(i >= i1 - range && i <= i1 + range && j >= k1 && j <= k1 + SpriteAnimation.partFlags[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][j1]])
        return true;
    } else
    if(type == 5 || type == 3 || type == 5 || type == 7 || type == 14 || type == 15 || type == 16 || type == 18)
    {
      // Static object types use the full box of the current frame.
      int k = sprite.posY - (SpriteAnimation.anchorX[setId][part] & 0xff);
      int j2 = sprite.posX - (SpriteAnimation.anchorY[setId][part] & 0xff);
      if(i >= k && i <= k + SpriteAnimation.partSpriteIds[setId][part] && j >= j2 && j <= j2 + SpriteAnimation.partFlags[setId][part])
        return true;
    }
    return false;
  }

  /**
   * Compares the squared distance from the hero to rangeSq. For hero 0 or 1 a hit also stores that
   * distance in lastDistSq for tryAttack.
   */
  public final boolean isInRange(int rangeSq, short kind)
  {
    // Hero 2 with squad slot 1 always reaches kind 2.
    if(kind == 2 && Game.heroIndex == 2 && Unit.squadSlots[2] == 1)
      return true;
    int j = LevelMap.objects[Game.heroIndex].sprite.posY - sprite.posY;
    int k = LevelMap.objects[Game.heroIndex].sprite.posX - sprite.posX;
    int l;
    // Hero 2 using kind 5 also needs at least 24 pixels (576 squared), so very close targets fail.
    if((l = j * j + k * k) <= rangeSq && (Game.heroIndex != 2 || kind != 5 || l >= 576))
    {
      if(Game.heroIndex == 0 || Game.heroIndex == 1)
        Unit.lastDistSq = l;
      return true;
    }
    return false;
  }

  /**
   * True when any corner of the frame-0 box lies on a solid tile, checked in the order top-left,
   * top-right, bottom-left, bottom-right.
   */
  public final boolean isBlocked()
  {
    int j = sprite.posY - (SpriteAnimation.anchorX[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0]] & 0xff);
    int k = sprite.posX - (SpriteAnimation.anchorY[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0]] & 0xff);
    if(LevelMap.isTileSolid(j, k) == 1)
      return true;
    if(LevelMap.isTileSolid(j + SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0]], k) == 1)
      return true;
    if(LevelMap.isTileSolid(j, k + SpriteAnimation.partFlags[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0]]) == 1)
      return true;
    return LevelMap.isTileSolid(j + SpriteAnimation.partSpriteIds[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0]], k + SpriteAnimation.partFlags[setId][SpriteAnimation.frameParts[setId][sprite.sequenceIndex][0]]) == 1;
  }

  /**
   * Type 13 routine: it takes zone damage, picks directional frames, follows waypoints when
   * requested or when more than 110 pixels below the hero, steps at aimDirectionCode speed, then
   * attacks through updateThreat.
   */
  public final void updateFollow()
  {
    for(int i = 0; i < 9; i++)
      if(Unit.zoneActive[i] == 1 && Math.abs(Unit.zoneX[i] - sprite.posY) < 60 && Math.abs(Unit.zoneY[i] - sprite.posX) < 60 && isNearZone(ownerIndex, i))
        takeDamage(200);

    // When a cycle ends the unit loops its direction's sequence, or frame 0 with no direction.
    if(sprite.isFinished())
    {
      sprite.loop = true;
      if(direction == -1)
        sprite.frameIndex = 0;
      else
      {
        byte frame = ALT_DIRECTION_FRAMES[direction];
        if(sprite.sequenceIndex != frame)
          sprite.setFrame(frame, 0);
      }
    }
    if(state != 1)
    {
      // Without a move request the cooldown is reset to 12 each frame, which holds back
      // updateThreat's attack.
      if(!moveRequested)
        cooldown = 12;
      if(moveRequested || LevelMap.objects[Game.heroIndex] != null && sprite.posX > LevelMap.objects[Game.heroIndex].sprite.posX + 110)
      {
        waypointIndex++;
        if(waypointIndex >= waypointCount)
          waypointIndex = 0;
        byte previousDirection = direction;
        setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
        sprite.loop = false;
        // Turning between direction 0 and 7 plays sequence 10, and between 0 and 1 sequence 11,
        // once.
        if(previousDirection == 0 && direction == 7 || previousDirection == 7 && direction == 0)
          sprite.setFrame(10, 0);
        else
        if(previousDirection == 0 && direction == 1 || previousDirection == 1 && direction == 0)
          sprite.setFrame(11, 0);
        else
        {
          sprite.setFrame(ALT_DIRECTION_FRAMES[direction], 0);
          sprite.loop = true;
        }
      }
    } else
    {
      // The step length is the speed code chosen by the last updateThreat.
      stepToward(aimDirectionCode);
    }
    updateThreat();
    if(Game.keys[0] && Game.hero.targetIndex == ownerIndex)
    {
      takeDamage(15);
      spawnProjectile((byte)0, (byte)5, (byte)5);
    }
    if(health <= 0)
      die(false);
  }

  /**
   * Chooses the step length from the vertical gap to the hero, compared with the limits for lane
   * ownerIndex % 3. It attacks once the cooldown is below 0 and the unit faces the hero.
   */
  public final void updateThreat()
  {
    int lane = ownerIndex % 3;
    if(LevelMap.objects[Game.heroIndex] == null)
      return;
    int i = sprite.posX - LevelMap.objects[Game.heroIndex].sprite.posX;
    // Event 16 forces speed 1; otherwise a gap above the lane maximum gives 5, below the minimum
    // 2, and anything between 3.
    if(Game.eventFlags[16])
      aimDirectionCode = 1;
    else
    if(i > Game.ySpanMax[lane])
      aimDirectionCode = 5;
    else
    if(i < Game.ySpanMin[lane])
      aimDirectionCode = 2;
    else
      aimDirectionCode = 3;
    // An attack needs the unit on screen with its walk direction equal to the extended direction
    // to the hero; it deals 3 damage and restarts a 12-frame cooldown.
    if(cooldown < 0)
    {
      if(onScreen)
      {
        byte heroDirection = Unit.directionOf(-sprite.posY + LevelMap.objects[Game.heroIndex].sprite.posY, -sprite.posX + LevelMap.objects[Game.heroIndex].sprite.posX, true);
        // The extended code matches the one setTarget stores for type 13, so the two values can be
        // compared directly.
        if(direction == heroDirection)
        {
          Game.setMessage(5, false);
          LevelMap.objects[Game.heroIndex].takeDamage(3);
          Game.unitDirty[Game.heroIndex] = true;
          sprite.loop = false;
          sprite.setFrame(Unit.ALT_DIRECTION_FRAMES[direction] + 1, 0);
          cooldown = 12;
        }
      }
    } else
    {
      cooldown--;
    }
  }

  /**
   * Restores health to 64, clears finished and moves the unit back along its waypoints, then
   * places it there.
   */
  public final void reset()
  {
    finished = false;
    maxHealth = 64;
    health = maxHealth;
    state = 0;
    // Steps back until two earlier waypoints lie below the screen bottom (cameraY + 416) or index
    // 0 is reached.
    for(int i = 0; i < 2 && waypointIndex > 0;)
    {
      waypointIndex--;
      if(waypointY[waypointIndex] > Game.cameraY + 416)
        i++;
    }

    setPosition(waypointX[waypointIndex], waypointY[waypointIndex]);
  }

  /**
   * True when the centre of the hero's frame lies inside the box of this sprite's second child
   * part; frames with a single child return false. The argument is not read.
   */
  public final boolean isHeroInFront(int unused)
  {
    short heroPart = SpriteAnimation.frameParts[Game.hero.sprite.animId][Game.hero.sprite.sequenceIndex][Game.hero.sprite.frameIndex];
    short part = SpriteAnimation.frameParts[sprite.animId][sprite.sequenceIndex][sprite.frameIndex];
    // Frames without a second child cannot take the critical hit.
    if(SpriteAnimation.childSpriteIds[sprite.animId][part].length == 1)
      return false;
    int j = Game.hero.sprite.posY - (SpriteAnimation.anchorX[Game.hero.sprite.animId][heroPart] & 0xff);
    int k = Game.hero.sprite.posX - (SpriteAnimation.anchorY[Game.hero.sprite.animId][heroPart] & 0xff);
    int l = j + (SpriteAnimation.partSpriteIds[Game.hero.sprite.animId][heroPart] >> 1);
    int i1 = k + (SpriteAnimation.partFlags[Game.hero.sprite.animId][heroPart] >> 1);
    short child = SpriteAnimation.childSpriteIds[sprite.animId][part][1];
    short childWidth = SpriteAnimation.offsetY[sprite.animId][child];
    short childHeight = SpriteAnimation.flags[sprite.animId][child];
    int j1 = sprite.posY - SpriteAnimation.anchorX[sprite.animId][part] + SpriteAnimation.childOffsetX[sprite.animId][part][1];
    int k1 = sprite.posX - SpriteAnimation.anchorY[sprite.animId][part] + SpriteAnimation.childOffsetY[sprite.animId][part][1];
    if(j1 <= l && l <= j1 + childWidth && k1 <= i1 && i1 <= k1 + childHeight)
      return true;
    else
      return false;
  }

  /**
   * Revives the unit once timeoutSeconds have passed since startMillis, resetting health,
   * visibility, target and cooldown, then runs a full update.
   */
  public final void tryRespawn()
  {
    if(System.currentTimeMillis() - startMillis > timeoutSeconds * 1000)
    {
      expired = false;
      finished = false;
      health = maxHealth;
      visible = true;
      targetIndex = -1;
      cooldown = 0;
      // With two or more waypoints the unit restarts its patrol at waypoint 0, using frame 4 when
      // waypoint 1 is lower and frame 0 otherwise.
      if(waypointCount > 1)
      {
        state = 4;
        waypointIndex = 0;
        setPosition(waypointX[0], waypointY[0]);
        if(waypointY[0] < waypointY[1])
          sprite.setFrame(4, 0);
        else
          sprite.setFrame(0, 0);
      } else
      {
        sprite.setFrame(4, 0);
        state = 0;
      }
      // The threat table is rebuilt before update so the AI starts from fresh rows.
      initThreatTable();
      update();
    }
  }

  /**
   * Places one reinforcement 35 pixels below the hero when the cooldown allows and some remain.
   */
  public final void trySpawnReinforcement()
  {
    if(Unit.spawnCooldown >= 0 || Unit.pendingSpawns <= 0)
      return;
    // The cooldown and the pending count are spent before the search, even if no entry is found.
    Unit.spawnCooldown = 15;
    Unit.pendingSpawns--;
    int i = LevelMap.objects[Game.heroIndex].sprite.posY;
    int j = LevelMap.objects[Game.heroIndex].sprite.posX + 35;
    Unit unit = null;
    int k;
    // Only the last 14 entries of LevelMap.objects are searched; the first empty or off-screen one
    // is used.
    for(k = LevelMap.objects.length - 14; k < LevelMap.objects.length; k++)
    {
      if(LevelMap.objects[k] == null || !LevelMap.objects[k].onScreen)
      {
        // An empty entry gets a new type 2, subtype 3 unit; an off-screen one is reused as it is.
        if(LevelMap.objects[k] == null)
          LevelMap.objects[k] = new Unit(2, 3, 4, 0, (byte)18, i, j);
        unit = LevelMap.objects[k];
        break;
      }
    }

    if(unit != null)
    {
      unit.setPosition(i, j);
      unit.sprite.state = 0;
      unit.sprite.loop = true;
      // The unit's ownerIndex becomes its array index, the identity the rest of the class uses.
      unit.ownerIndex = (short)k;
      Game.eventFlags[9] = true;
    }
  }

}
