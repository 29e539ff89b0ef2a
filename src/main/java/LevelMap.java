/*
 * Loads a level's tile grid, object list, waypoint graph and tile attribute table from resource
 * files into static arrays, then answers line-of-sight and route queries over them and draws the
 * map. loadLevel reads the grid and builds the tileset frame table and a 384x448 off-screen image.
 * loadObjects builds the Unit array and per-node tables, and loadPathData fills the group and
 * waypoint tables that canReach and planPath walk. Line queries combine traceLine, which tests
 * tiles, with findTargetObject, which tests object boxes. Drawing keeps tileColumn, tileRow and
 * the scroll offsets between frames, so drawMapView can shift the cached image by one tile instead
 * of redrawing it. readPos, pathBuffer, pathLength and visitedNodes are shared scratch state that
 * each call overwrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {
  /**
   * One byte per cell, row-major, mapWidth*mapHeight long; each value indexes frameX/frameY and
   * tileColors, and -1 (read as 255) marks an empty cell.
   */
  public static byte[] tileMap;
  /**
   * Overlay grid read only when mapFormat is 2; it lives only while loadTileImages runs and is
   * released at its end.
   */
  public static byte[] tileSprites;
  /**
   * Attribute byte per tile: a nonzero value in the low 5 bits makes the tile solid, and bits 5-7
   * give the kind that traceLine matches.
   */
  public static byte[] tileColors;
  public static short mapWidth;
  public static short mapHeight;
  /**
   * First byte of the level file; 2 means an overlay grid comes before the main grid, and
   * drawObjects draws nothing when it is 1.
   */
  public static short mapFormat;
  /**
   * Number of rows the view may scroll over; in mode 3 it is four times mapHeight and rows are
   * taken modulo mapHeight, so the grid repeats vertically.
   */
  public static int scaledHeight;
  public static int scrollMaxY;
  public static int targetX;
  public static int targetY;
  /**
   * Scroll limits: map size in pixels minus the 352x356 view area.
   */
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Cursor for readUnsignedByte only; loadObjects and loadPathData read through Game.readPos
   * instead.
   */
  public static int readPos;
  /**
   * Per-node arrays, all sized Game.spawnPointCount and filled from the second section of the
   * objects file.
   */
  public static short[] nodeCol;
  public static short[] nodeRow;
  public static short[] nodeCost;
  public static boolean[] nodeWalkable;
  public static boolean[] nodeBlocked;
  public static byte[] nodeDirection;
  public static long lastUpdateTime;
  public static byte lastStatus;
  public static boolean animating;
  /**
   * Jagged per-node arrays; each row is sized by a count read from the file and can be empty.
   */
  public static Unit[][] nodeEdges;
  public static short[][] edgeX;
  public static short[][] edgeY;
  public static short lastCount;
  public static Unit[] objects;
  /**
   * Indices into objects of type-2, subtype-5 entries; there are five slots.
   */
  public static int[] switchIndices = new int[5];
  public static int switchCount = 0;
  /**
   * Cleared to null on every loadObjects; effectCount resets with it.
   */
  public static Unit[] effectPool = new Unit[10];
  public static int effectCount = 0;
  /**
   * One helper Unit per type-7 object, cross-linked with it through pendingTarget and targetIndex;
   * there are 21 slots.
   */
  public static Unit[] turretPool = new Unit[21];
  public static int turretCount;
  /**
   * Number of waypoint groups read from the path file; nextNode and nextPosTable are
   * gridSize*gridSize tables over them.
   */
  public static byte gridSize;
  /**
   * Entry [from*gridSize+to] names the next group on the way from one group to another, or -1 when
   * there is none.
   */
  public static byte[] nextNode;
  /**
   * Two bytes per group pair: the exit waypoint in the current group and the entry waypoint in the
   * next group.
   */
  public static byte[] nextPosTable;
  /**
   * Four shorts per group: min x, max x, min y, max y. findPath only considers groups whose box
   * contains the start point.
   */
  public static short[] nodeBounds;
  /**
   * Waypoint count per group; it sizes that group's nodeX, nodeY and adjacency rows.
   */
  public static byte[] nodeDegree;
  public static short[][] nodeX;
  public static short[][] nodeY;
  /**
   * Per group, a degree*degree table where [node*degree+target] gives the next waypoint toward
   * target; hasSafeRoute walks it until -1.
   */
  public static byte[][] adjacency;
  /**
   * Route as (group, node) pairs: 140 shorts hold 70 pairs, matching the 70-entry waypoint arrays
   * planPath allocates.
   */
  public static short[] pathBuffer = new short[140];
  public static short pathLength = 0;
  /**
   * Up to 15 (group, node) pairs that findPath has already rejected.
   */
  public static short[] visitedNodes = new short[30];
  /**
   * Indexed by Game.currentLevel; true selects tileset 29, overlay sheet 30 and the l1col color
   * table.
   */
  public static final boolean[] isSpecialLevel = new boolean[] {false, false, false, true, false, true, true};
  public int specialCount = 0;
  /**
   * Indices of type-13 objects, up to three; allocated only in mode 3.
   */
  public static int[] specialIndices;
  /**
   * Target position at the last draw, so drawMapView can compute how far the view moved.
   */
  public static int lastTargetX;
  public static int lastTargetY;
  /**
   * Pixel offset of the view inside the top-left cached tile, kept in 0..15.
   */
  public static int scrollOffsetX;
  public static int scrollOffsetY;
  /**
   * Map column and row of the tile at the cached image's top-left corner.
   */
  public static int tileColumn;
  public static int tileRow;
  /**
   * Set true once drawFullMap has filled the cache while scrolling; drawMapView scrolls
   * incrementally only while it is true.
   */
  public static boolean cacheValid = false;
  /**
   * Cached map view, 24x28 tiles of 16 pixels, created once and reused across levels; the visible
   * area is clipped to at most 352x416.
   */
  public static Image mapImage = null;
  public static Graphics mapGraphics = null;
  public int tilesetIndex = 0;
  public int overlayIndex = 0;
  /**
   * Overlay tiles, one 16x16 image per distinct overlay id, with positions flattened into
   * tileX/tileY/tileImageIds.
   */
  public static Image[] tileImages = null;
  public static byte[] imageIndexByTile = null;
  public static byte[] tileImageIds = null;
  public static short[] tileX = null;
  public static short[] tileY = null;
  public static int tileCount = 0;
  /**
   * Pixel origin of each map column and row, used by drawObjects to place overlay tiles.
   */
  public static short[] columnX = null;
  public static short[] rowY = null;
  /**
   * Source pixel origin of each tileset frame, indexed by tile value.
   */
  public static short[] frameX = null;
  public static short[] frameY = null;

  /**
   * Resets the group count and tile arrays; the rest of the static state keeps its values until
   * the load methods replace it.
   */
  public LevelMap() {
    gridSize = 0;
    tileMap = null;
    tileSprites = null;
  }

  /**
   * Drops references to every per-level array, including the path and color tables, so the next
   * level's loads can allocate fresh ones.
   */
  public static final void releaseLevelData() {
    tileMap = null;
    tileSprites = null;
    frameX = null;
    frameY = null;
    tileImages = null;
    imageIndexByTile = null;
    tileImageIds = null;
    tileX = null;
    tileY = null;
    columnX = null;
    rowY = null;
    releaseNodeData();
    releaseColorData();
  }

  /**
   * Reads src[readPos] as 0..255 and advances the cursor; Java bytes are signed, so a stored -16
   * comes back as -16+256 = 240.
   */
  public static final short readUnsignedByte(byte[] src) {
    short value = (short) src[readPos];
    ++readPos;
    if(value < 0) {
      value = (short)(value + 256);
    }

    return value;
  }

  /**
   * Reads the level's objects file, whose prefix depends on the mode (1 gives b, 3 gives j, 4
   * gives s, otherwise the l team file). It builds the Unit array with per-type health, registers
   * switches, turrets and special objects, then reads the node records. Mode 3 reserves 14 extra
   * slots and counts them in Game.objectCount. Mode 1 reserves 30 extra slots that objectCount
   * does not count.
   */
  public final void loadObjects() {
    Game.flags[16] = false;
    byte[] objectData;
    if(Game.gameMode2 == 1) {
      objectData = Game.loadResource("/b" + Game.currentLevel + "_objs.bin");
    } else if(Game.gameMode2 == 3) {
      objectData = Game.loadResource("/j" + Game.currentLevel + "_objs.bin");
    } else if(Game.gameMode2 == 4) {
      objectData = Game.loadResource("/s" + Game.currentLevel + "_objs.bin");
    } else {
      objectData = Game.loadResource("/l" + Game.currentLevel + "_team_objs.bin");
    }

    // Game.readShort2 and Game.readShort read from Game.readPos, so it must start at the object
    // count.
    Game.readPos = 0;
    int objectCount = Game.readShort2(objectData);
    Game.objectCount = Game.gameMode2 != 3?objectCount:14 + objectCount;
    if(Game.gameMode2 == 3) {
      objects = new Unit[objectCount + 14];
      this.specialCount = 0;
      specialIndices = new int[]{-1, -1, -1};
    } else if(Game.gameMode2 == 1) {
      objects = new Unit[objectCount + 30];
    } else {
      objects = new Unit[objectCount];
    }

    // These counters are rebuilt by the loop below and would otherwise carry over from the
    // previous level.
    Game.enemyTotal = 0;
    Game.playerIndex = -1;
    turretCount = 0;
    switchCount = 0;

    for(int index = 0; index < objectCount; ++index) {
      objects[index] = new Unit(objectData, (short)index);
      if(objects[index].type == 0) {
        // playerIndex and enemyTotal rise together for each type-0 object, except that a subtype-3
        // one is skipped once at least one has been counted; playerIndex therefore ends as
        // count-1.
        if(Game.enemyTotal <= 0 || objects[index].subtype != 3) {
          ++Game.playerIndex;
          ++Game.enemyTotal;
        }

        // Health by subtype: 0 gets 800, 3 gets 512, any other gets 400.
        if(objects[index].subtype == 0) {
          objects[index].maxHealth = 800;
          objects[index].health = 800;
        } else if(objects[index].subtype == 3) {
          objects[index].maxHealth = 512;
          objects[index].health = 512;
        } else {
          objects[index].maxHealth = 400;
          objects[index].health = 400;
        }
      } else if(objects[index].type == 2) {
        // Subtype 3 only gets health 1. Other type-2 objects get 128 and become visible, unless
        // exactly one type-0 object has been counted so far in file order, in which case they get
        // 32.
        if(objects[index].subtype != 3) {
          if(Game.enemyTotal != 1) {
            objects[index].visible = true;
            objects[index].maxHealth = 128;
            objects[index].health = 128;
          } else {
            objects[index].maxHealth = 32;
            objects[index].health = 32;
          }
        } else {
          objects[index].health = 1;
        }

        if(objects[index].subtype == 5) {
          switchIndices[switchCount++] = index;
        }
      } else if(objects[index].type == 13) {
        objects[index].maxHealth = 64;
        objects[index].health = 64;
        // specialCount was reset above to index into the three-slot array.
        specialIndices[this.specialCount++] = index;
      } else if(objects[index].type == 7) {
        // Places the helper at the object's sprite position, passing posY then posX as the other
        // Unit constructions in this method do.
        turretPool[turretCount] = new Unit(10, 127, 2, 9, (byte)48, objects[index].sprite.posY, objects[index].sprite.posX);
        // Cross-link: the object stores its turret slot, and the turret stores the object's index.
        objects[index].pendingTarget = turretCount;
        turretPool[turretCount].targetIndex = index;
        ++turretCount;
      } else if(objects[index].type == 5) {
        if(objects[index].subtype == 4 || objects[index].subtype == 5) {
          objects[index].maxHealth = 256;
          objects[index].health = 256;
        }
      } else if(objects[index].type == 15) {
        // The file's starting sequence index is moved into subtype, and the sprite restarts at
        // sequence 0 and loops.
        objects[index].subtype = objects[index].sprite.sequenceIndex;
        objects[index].sprite.sequenceIndex = 0;
        objects[index].sprite.loop = true;
      }
    }

    // Runs before playerIndex is reset to 0 below, so it follows the last counted type-0 object.
    if(Game.gameMode2 == 3) {
      Unit player = objects[Game.playerIndex];
      Game.followSprite = new Unit(12, 0, 19, 1, (byte)47, player.sprite.posY, player.sprite.posX);
      Game.followSprite.sprite.loop = true;
      Game.followSprite.sprite.holdLast = false;
    }

    effectCount = 0;

    for(int index = 0; index < effectPool.length; ++index) {
      effectPool[index] = null;
    }

    // Node section: each record holds col, row, cost, a walkable flag (1 means true), a direction,
    // edgeCount coordinate pairs, then unitCount embedded Unit records.
    Game.spawnPointCount = Game.readShort2(objectData);
    nodeCol = new short[Game.spawnPointCount];
    nodeRow = new short[Game.spawnPointCount];
    nodeCost = new short[Game.spawnPointCount];
    nodeWalkable = new boolean[Game.spawnPointCount];
    nodeDirection = new byte[Game.spawnPointCount];
    nodeBlocked = new boolean[Game.spawnPointCount];
    nodeEdges = new Unit[Game.spawnPointCount][];
    edgeX = new short[Game.spawnPointCount][];
    edgeY = new short[Game.spawnPointCount][];

    for(int node = 0; node < Game.spawnPointCount; ++node) {
      nodeCol[node] = Game.readShort(objectData);
      nodeRow[node] = Game.readShort(objectData);
      nodeCost[node] = Game.readShort(objectData);
      nodeWalkable[node] = Game.readShort2(objectData) == 1;
      nodeDirection[node] = (byte)Game.readShort2(objectData);
      short edgeCount = Game.readShort2(objectData);
      edgeX[node] = new short[edgeCount];
      edgeY[node] = new short[edgeCount];

      for(int edge = 0; edge < edgeCount; ++edge) {
        edgeX[node][edge] = Game.readShort(objectData);
        edgeY[node][edge] = Game.readShort(objectData);
      }

      short unitCount = Game.readShort2(objectData);
      nodeEdges[node] = new Unit[unitCount];

      for(int unit = 0; unit < unitCount; ++unit) {
        nodeEdges[node][unit] = new Unit(objectData);
      }
    }

    // Selection always starts at index 0 once loading is done.
    Game.playerIndex = 0;
    Game.focusSelected();
  }

  public static final void releaseColorData() {
    tileColors = null;
  }

  public static final void releaseNodeData() {
    nodeBounds = null;
    nextPosTable = null;
    nodeDegree = null;
    nextNode = null;
    nodeX = null;
    nodeY = null;
    adjacency = null;
  }

  /**
   * Reads the path file into the group tables. The order is gridSize, then gridSize^2 exit/entry
   * pairs, then gridSize^2 next-group bytes, then for each group its degree, four bounds, degree
   * waypoint coordinates and a degree^2 adjacency table. For example, gridSize 3 gives 9 group
   * pairs and an 18-byte nextPosTable. Indices are stored as bytes, so they must fit -128..127,
   * with -1 meaning none.
   */
  public final void loadPathData() {
    Game.readPos = 0;
    byte[] pathData = Game.loadResource("/l" + Game.currentLevel + "path.bin");
    gridSize = (byte)Game.readShort2(pathData);
    int cellCount = gridSize * gridSize;
    nextPosTable = new byte[cellCount << 1];

    for(int cell = 0; cell < cellCount; ++cell) {
      nextPosTable[cell << 1] = (byte)Game.readShort2(pathData);
      nextPosTable[(cell << 1) + 1] = (byte)Game.readShort2(pathData);
    }

    nextNode = new byte[cellCount];

    for(int cell = 0; cell < cellCount; ++cell) {
      nextNode[cell] = (byte)Game.readShort2(pathData);
    }

    nodeDegree = new byte[gridSize];
    nodeBounds = new short[gridSize << 2];
    nodeX = new short[gridSize][];
    nodeY = new short[gridSize][];
    adjacency = new byte[gridSize][];

    for(int group = 0; group < gridSize; ++group) {
      nodeDegree[group] = (byte)Game.readShort2(pathData);

      for(int bound = 0; bound < 4; ++bound) {
        nodeBounds[(group << 2) + bound] = Game.readShort(pathData);
      }

      nodeX[group] = new short[nodeDegree[group]];
      nodeY[group] = new short[nodeDegree[group]];

      for(int node = 0; node < nodeDegree[group]; ++node) {
        nodeX[group][node] = Game.readShort(pathData);
        nodeY[group][node] = Game.readShort(pathData);
      }

      int linkCount = nodeDegree[group] * nodeDegree[group];
      adjacency[group] = new byte[linkCount];

      for(int link = 0; link < linkCount; ++link) {
        adjacency[group][link] = (byte)Game.readShort2(pathData);
      }
    }
  }

  // Picks the nearest reachable waypoint, skipping up to 15 blocked candidates.
  public static final short[] findPath(short fromX, short fromY, short toX, short toY, short ignoreIndex) {
    // Kept across attempts; a new candidate replaces them only when it is closer and not in
    // visitedNodes.
    short bestGroup = -1;
    short bestNode = -1;

    // Each attempt scores every waypoint of every group whose box contains the start point by
    // Manhattan distance from the start plus distance to the goal. For example, a waypoint at
    // (5,3) between (0,0) and (10,0) scores 8+8 = 16.
    for(short attempt = 0; attempt < 15; ++attempt) {
      int bestDistance = Integer.MAX_VALUE;

      for(short group = 0; group < gridSize; ++group) {
        if(fromX >= nodeBounds[(group << 2) + 0] && fromX <= nodeBounds[(group << 2) + 1] && fromY >= nodeBounds[(group << 2) + 2] && fromY <= nodeBounds[(group << 2) + 3]) {
          for(short node = 0; node < nodeDegree[group]; ++node) {
            int distance = nodeDistance(fromX, fromY, group, node) + nodeDistance(toX, toY, group, node);
            if(bestDistance > distance) {
              boolean visited = false;

              for(int previous = 0; previous < attempt; ++previous) {
                if(visitedNodes[previous << 1] == group && visitedNodes[(previous << 1) + 1] == node) {
                  visited = true;
                  break;
                }
              }

              if(!visited) {
                bestGroup = group;
                bestNode = node;
                bestDistance = distance;
              }
            }
          }
        }
      }

      // No group contains the start point, or none has a candidate.
      if(bestGroup == -1) {
        return new short[]{-1, -1};
      }

      // The candidate is accepted only if the straight line to it is free of solid tiles and
      // filtered objects.
      if(!isPathBlocked(fromX, fromY, nodeX[bestGroup][bestNode], nodeY[bestGroup][bestNode], ignoreIndex)) {
        return new short[]{bestGroup, bestNode};
      }

      // Attempt n stores its pair at 2n and 2n+1, so the 15 attempts use all 30 slots.
      visitedNodes[attempt << 1] = bestGroup;
      visitedNodes[(attempt << 1) + 1] = bestNode;
    }

    return new short[]{-1, -1};
  }

  /**
   * Manhattan distance from (x, y) to the waypoint's stored coordinates.
   */
  public static final int nodeDistance(short x, short y, short group, short node) {
    return Math.abs(nodeX[group][node] - x) + Math.abs(nodeY[group][node] - y);
  }

  /**
   * The segment is clear only when traceLine with stop kind 0 reaches the exact end point and
   * findTargetObject with filter 1 finds no object on it. ignoreIndex keeps the mover itself out
   * of the object test, and the start pixel itself is never tested for solidity.
   */
  public static final boolean isPathBlocked(short fromX, short fromY, short toX, short toY, short ignoreIndex) {
    int[] hit = traceLine(fromX, fromY, toX, toY, (byte)0, false);
    if(hit[0] == toX && hit[1] == toY) {
      int blocker = findTargetObject(fromX, fromY, toX, toY, (byte)1, ignoreIndex);
      if(hit[0] == toX && hit[1] == toY && blocker == -1) {
        return false;
      }
    }

    return true;
  }

  /**
   * Fills pathBuffer with a route from start to goal. It tries the direct line first and leaves
   * pathLength 0 if it is clear. Otherwise it picks a reachable entry waypoint near each end and
   * walks groups along nextNode toward the goal's group. In each group, hasSafeRoute follows the
   * adjacency chain to the exit waypoint. Reaching the goal's group counts as success, and the
   * final hasSafeRoute call there only adds its waypoints to pathBuffer.
   */
  public static final boolean canReach(short fromX, short fromY, short toX, short toY) {
    // The object under the start point is excluded from blocking tests so the mover does not block
    // itself.
    short ignoreIndex = (short)findObjectAt(fromX, fromY, -1, (byte)0);
    pathLength = 0;
    if(!isPathBlocked(fromX, fromY, toX, toY, ignoreIndex)) {
      return true;
    }

    short[] start = findPath(fromX, fromY, toX, toY, ignoreIndex);
    // Searched from the goal's side, so it yields a waypoint that can see the goal.
    short[] end = findPath(toX, toY, fromX, fromY, ignoreIndex);
    short startGroup = start[0];
    short endGroup = end[0];
    if(startGroup != -1 && endGroup != -1) {
      short startNode = start[1];
      short endNode = end[1];
      short group = startGroup;
      short node = startNode;

      while(group != endGroup) {
        short nextGroup = (short)nextNode[group * gridSize + endGroup];
        if(nextGroup == -1) {
          return false;
        }

        // The shift applies to the whole sum: with gridSize 4, group 1 and nextGroup 2, cell 6
        // gives bytes 12 (exit) and 13 (entry).
        short exitNode = (short)nextPosTable[gridSize * group + nextGroup << 1];
        short entryNode = (short)nextPosTable[(gridSize * group + nextGroup << 1) + 1];
        if(hasSafeRoute(group, node, exitNode, fromX, fromY, toX, toY, ignoreIndex)) {
          return true;
        }

        group = nextGroup;
        // The next group's walk starts at the entry waypoint reached by leaving through exitNode.
        node = entryNode;
      }

      hasSafeRoute(group, node, endNode, fromX, fromY, toX, toY, ignoreIndex);
      return true;
    }

    return false;
  }

  /**
   * Walks waypoints from startNode toward endNode using the group's adjacency table until it
   * yields -1. A waypoint visible from the start restarts pathBuffer from it, so earlier detours
   * are dropped. A waypoint that can see the goal ends the walk with true. Every other waypoint is
   * appended. Each visited waypoint is recorded once, whichever branch records it.
   */
  private static final boolean hasSafeRoute(short group, short startNode, short endNode, short fromX, short fromY, short toX, short toY, short ignoreIndex) {
    for(short node = startNode; node != -1; node = (short)adjacency[group][node * nodeDegree[group] + endNode]) {
      boolean recorded = false;
      if(!isPathBlocked(fromX, fromY, nodeX[group][node], nodeY[group][node], ignoreIndex)) {
        pathLength = 0;
        recordVisit(group, node);
        recorded = true;
      }

      if(!isPathBlocked(nodeX[group][node], nodeY[group][node], toX, toY, ignoreIndex)) {
        if(!recorded) {
          recordVisit(group, node);
        }

        return true;
      }

      if(!recorded) {
        recordVisit(group, node);
      }
    }

    return false;
  }

  /**
   * Appends one (group, node) pair; pathLength counts pairs, not shorts.
   */
  private static final void recordVisit(short group, short node) {
    pathBuffer[pathLength << 1] = group;
    pathBuffer[(pathLength << 1) + 1] = node;
    ++pathLength;
  }

  /**
   * Turns a canReach route into the unit's waypoint list. The arrays are reallocated only when
   * missing or shorter than 70. The goal is always the last entry: a route of 2 waypoints gives
   * waypointCount 3, and a clear direct line gives one waypoint at (toX, toY).
   */
  public final boolean planPath(Unit unit, short fromX, short fromY, short toX, short toY) {
    if(unit.waypointX == null || unit.waypointX.length < 70) {
      unit.waypointX = new short[70];
      unit.waypointY = new short[70];
    }

    if(!canReach(fromX, fromY, toX, toY)) {
      return false;
    } else {
      unit.waypointCount = (short)(pathLength + 1);

      for(int step = 0; step < pathLength; ++step) {
        unit.waypointX[step] = nodeX[pathBuffer[step << 1]][pathBuffer[(step << 1) + 1]];
        unit.waypointY[step] = nodeY[pathBuffer[step << 1]][pathBuffer[(step << 1) + 1]];
      }

      unit.waypointX[pathLength] = toX;
      unit.waypointY[pathLength] = toY;
      return true;
    }
  }

  /**
   * Chooses the attribute table by level: special levels use l1col, all others l0col.
   */
  public final void loadColorTable() {
    if(isSpecialLevel[Game.currentLevel]){
      tileColors = Game.loadResource("/l1col.bin");
    }
    else {
      tileColors = Game.loadResource("/l0col.bin");
    }
  }

  /**
   * Reads the level file: modes 0, 3 and 4 use the l prefix, 1 uses b and 2 uses t. When mapFormat
   * is 2, an overlay header and grid come first. loadTileImages consumes the overlay grid and
   * advances readPos, so the main header below lines up with the bytes that follow it. Returns
   * true once every table is built.
   */
  public final boolean loadLevel() {
    byte[] levelData = null;
    readPos = 0;
    if(Game.gameMode2 != 0 && Game.gameMode2 != 3 && Game.gameMode2 != 4) {
      if(Game.gameMode2 == 1) {
        levelData = Game.loadResource("/b" + Game.currentLevel + ".bin");
      } else if(Game.gameMode2 == 2) {
        levelData = Game.loadResource("/t" + Game.currentLevel + ".bin");
      }
    } else {
      levelData = Game.loadResource("/l" + Game.currentLevel + ".bin");
    }

    mapFormat = readUnsignedByte(levelData);
    if(mapFormat == 2) {
      mapWidth = readUnsignedByte(levelData);
      mapHeight = readUnsignedByte(levelData);
      // Two header bytes that are skipped, both here and for the main grid.
      readUnsignedByte(levelData);
      readUnsignedByte(levelData);
      tileSprites = new byte[mapWidth * mapHeight];
      this.loadTileImages(levelData);
    }

    mapWidth = readUnsignedByte(levelData);
    mapHeight = readUnsignedByte(levelData);
    readUnsignedByte(levelData);
    readUnsignedByte(levelData);
    tileMap = new byte[mapWidth * mapHeight];

    for(int cell = 0; cell < mapWidth * mapHeight; ++cell) {
      tileMap[cell] = (byte)readUnsignedByte(levelData);
    }

    // For example, 40 columns give 640 - 352 = 288 pixels of horizontal scroll.
    mapPixelWidth = mapWidth * 16 - 352;
    mapPixelHeight = mapHeight * 16 - 356;
    this.tilesetIndex = 3;
    if(isSpecialLevel[Game.currentLevel] || Game.gameMode2 == 1) {
      this.tilesetIndex = 29;
    }

    if(Game.images[this.tilesetIndex] == null) {
      Game.loadImage(this.tilesetIndex);
    }

    // The cache image is allocated only once and reused by later levels.
    if(mapImage == null) {
      mapImage = Image.createImage(384, 448);
      mapGraphics = mapImage.getGraphics();
    }

    // Frame f sits at column f%columns, row f/columns of the tileset: with a 128-pixel-wide sheet,
    // 8 columns, frame 10 starts at (32, 16).
    short columns = (short)(Game.images[this.tilesetIndex].getWidth() / 16);
    short rows = (short)(Game.images[this.tilesetIndex].getHeight() / 16);
    frameX = new short[columns * rows];
    frameY = new short[columns * rows];

    for(int frame = 0; frame < columns * rows; ++frame) {
      frameX[frame] = (short)(frame % columns * 16);
      frameY[frame] = (short)(frame / columns * 16);
    }

    // Mode 3 stacks the map four times: scrollMaxY = 4*(16*mapHeight - 356) + 3*356 = 64*mapHeight
    // - 356, the scaled height minus the view height.
    int heightScale = Game.gameMode2 == 3?4:1;
    scaledHeight = mapHeight * heightScale;
    scrollMaxY = mapPixelHeight * heightScale + 356 * (heightScale - 1);
    return true;
  }

  /**
   * Calls discard(true) on each object up to Game.objectCount, then clears the object and turret
   * references so the next level starts empty.
   */
  public final void unloadObjects() {
    if(objects != null) {
      for(int index = 0; index < Game.objectCount; ++index) {
        if(objects[index] != null) {
          objects[index].discard(true);
          objects[index] = null;
        }
      }
    }

    objects = null;

    for(int index = 0; index < turretCount; ++index) {
      if(turretPool[index] != null) {
        turretPool[index] = null;
      }
    }

    turretCount = 0;
  }

  /**
   * Returns the attribute byte of the tile under pixel (x, y). The row wraps modulo mapHeight, so
   * the stacked rows of mode 3 map back into the grid; the column does not wrap.
   */
  private static final byte getTileAt(int x, int y) {
    int column = x / 16;
    int row = y / 16 % mapHeight;
    int cell = mapWidth * row + column;
    byte tile = tileMap[cell];
    // 255 (stored as -1) marks an empty cell
    if(tile == -1) {
      return 0;
    } else {
      return tileColors[tile];
    }
  }

  /**
   * Kind is bits 5-7: an attribute of 69 gives 69>>5 = 2, while its low bits 5 also make it solid.
   */
  private static final byte getTileKind(byte color) {
    return (byte)(7 & color >> 5);
  }

  public static final int isTileSolid(int x, int y) {
    if((byte)(getTileAt(x, y) & 31) == 0) {
      return 0;
    }

    return 1;
  }

  /**
   * Returns the first object whose current frame part box contains (x, y), edges included, or -1.
   * Filter 0 accepts any object. Filter 1 accepts only on-screen objects that are not types 0, 2,
   * 14, 16 or type 5 subtype 2. Filter 2 accepts only type 3. The box is taken from
   * SpriteAnimation's anchor, width and height tables for the active part.
   */
  public static final int findObjectAt(int x, int y, int ignoreIndex, byte filter) {
    for(int index = 0; index < Game.objectCount; ++index) {
      if(index != ignoreIndex && objects[index] != null && (filter == 0 || filter == 1 && objects[index].type != 2 && objects[index].type != 0 && objects[index].type != 14 && objects[index].type != 16 && (objects[index].type != 5 || objects[index].subtype != 2) || filter == 2 && objects[index].type == 3) && (filter != 1 || objects[index].onScreen)) {
        SpriteAnimation sprite = objects[index].sprite;
        short part = SpriteAnimation.frameParts[sprite.animId][sprite.sequenceIndex][sprite.frameIndex];
        int left = sprite.posY - (SpriteAnimation.anchorX[sprite.animId][part] & 255);
        int top = sprite.posX - (SpriteAnimation.anchorY[sprite.animId][part] & 255);
        if(x >= left && x <= left + SpriteAnimation.partSpriteIds[sprite.animId][part] && y >= top && y <= top + SpriteAnimation.partFlags[sprite.animId][part]) {
          return index;
        }
      }
    }

    return -1;
  }

  // Turn direction of (x2, y2) relative to the segment (x0, y0)-(x1, y1); collinear points get 0 when inside it.
  public static final int orientation(int x0, int y0, int x1, int y1, int x2, int y2) {
    int dx1 = x1 - x0;
    int dy1 = y1 - y0;
    int dx2 = x2 - x0;
    int dy2 = y2 - y0;
    if(dx1 * dy2 > dy1 * dx2) {
      return 1;
    } else if(dx1 * dy2 < dy1 * dx2) {
      return -1;
    } else if(dx1 * dx2 >= 0 && dy1 * dy2 >= 0) {
      if(dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2) {
        return 1;
      }

      return 0;
    } else {
      return -1;
    }
  }

  // Intersection of the horizontal segment (startX..endX, y) with the segment (ax, ay)-(bx, by).
  public static final int[] intersectLineX(int startX, int endX, int y, int ax, int ay, int bx, int by) {
    // Both segments must straddle each other's line; products of 0 include touching endpoints.
    if(orientation(startX, y, endX, y, ax, ay) * orientation(startX, y, endX, y, bx, by) <= 0 && orientation(ax, ay, bx, by, startX, y) * orientation(ax, ay, bx, by, endX, y) <= 0) {
      // Writes both lines as a*x + b*y + c = 0 and solves by Cramer's rule; the horizontal line
      // has a = 0. The division truncates toward zero.
      int spanX = startX - endX;
      int lineConst = y * -1 * spanX;
      int otherDy = by - ay;
      int otherDx = ax - bx;
      int otherConst = bx * ay - ax * by;
      int denominator = -otherDy * spanX;
      // Zero when the other segment is also horizontal, so no single crossing point exists.
      if(denominator == 0) {
        return new int[]{-1, -1};
      }

      int hitX = (spanX * otherConst - otherDx * lineConst) / denominator;
      return new int[]{hitX, y};
    }

    return new int[]{-1, -1};
  }

  // Intersection of the vertical segment (x, startY..endY) with the segment (ax, ay)-(bx, by).
  public static final int[] intersectLineY(int x, int startY, int endY, int ax, int ay, int bx, int by) {
    // Same straddle test as intersectLineX, for a vertical line.
    if(orientation(x, startY, x, endY, ax, ay) * orientation(x, startY, x, endY, bx, by) <= 0 && orientation(ax, ay, bx, by, x, startY) * orientation(ax, ay, bx, by, x, endY) <= 0) {
      int spanY = endY - startY;
      int lineConst = x * -1 * spanY;
      int otherDy = by - ay;
      int otherDx = ax - bx;
      int otherConst = bx * ay - ax * by;
      // Zero when the other segment is vertical, parallel to this one.
      int denominator = spanY * otherDx;
      if(denominator == 0) {
        return new int[]{-1, -1};
      }

      int hitY = (otherDy * lineConst - spanY * otherConst) / denominator;
      return new int[]{x, hitY};
    }

    return new int[]{-1, -1};
  }

  /**
   * Tests the box's top, right, bottom and left edges against segment (ax, ay)-(bx, by). It keeps
   * the hit whose signed horizontal gap ax - hitX is closest to zero, compared only within the
   * same sign. A stored gap of 0 is always replaced by a later hit. Returns {-1, -1} when no edge
   * is crossed.
   */
  public static final int[] nearestIntersection(int left, int top, int right, int bottom, int ax, int ay, int bx, int by) {
    int bestDistance = 0;
    int hitX = -1;
    int hitY = -1;
    int[] hit;
    if((hit = intersectLineX(left, right, top, ax, ay, bx, by))[0] != -1) {
      hitX = hit[0];
      hitY = hit[1];
      bestDistance = ax - hit[0];
    }

    if((hit = intersectLineY(right, top, bottom, ax, ay, bx, by))[0] != -1 && (bestDistance < 0 && ax - hit[0] > bestDistance || bestDistance > 0 && ax - hit[0] < bestDistance || bestDistance == 0)) {
      hitX = hit[0];
      hitY = hit[1];
      bestDistance = ax - hit[0];
    }

    if((hit = intersectLineX(right, left, bottom, ax, ay, bx, by))[0] != -1 && (bestDistance < 0 && ax - hit[0] > bestDistance || bestDistance > 0 && ax - hit[0] < bestDistance || bestDistance == 0)) {
      hitX = hit[0];
      hitY = hit[1];
      bestDistance = ax - hit[0];
    }

    // Last edge, so its gap is not stored.
    if((hit = intersectLineY(left, bottom, top, ax, ay, bx, by))[0] != -1 && (bestDistance < 0 && ax - hit[0] > bestDistance || bestDistance > 0 && ax - hit[0] < bestDistance || bestDistance == 0)) {
      hitX = hit[0];
      hitY = hit[1];
    }

    return new int[]{hitX, hitY};
  }

  /**
   * Returns the index of the filtered object whose box the segment crosses nearest to fromX
   * horizontally, or -1. When ignoreIndex is -1, the object under the start point is ignored.
   * Filter 1 here also skips types 7, 15 and 3, which findObjectAt's filter 1 keeps.
   */
  public static final int findTargetObject(int fromX, int fromY, int toX, int toY, byte filter, short ignoreIndex) {
    if(ignoreIndex == -1) {
      ignoreIndex = (short)findObjectAt(fromX, fromY, -1, (byte)0);
    }

    int bestDistance = 0;
    int bestIndex = -1;

    for(int index = 0; index < Game.objectCount; ++index) {
      if(index != ignoreIndex && objects[index] != null && (filter == 0 || filter == 1 && objects[index].type != 2 && objects[index].type != 0 && objects[index].type != 7 && objects[index].type != 14 && objects[index].type != 16 && objects[index].type != 15 && (objects[index].type != 5 || objects[index].subtype != 2) && objects[index].type != 3 || filter == 2 && objects[index].type == 3) && (filter != 1 || objects[index].onScreen)) {
        int[] hit;
        if((hit = rayIntersectObject(fromX, fromY, toX, toY, index))[0] != -1 && (bestDistance < 0 && fromX - hit[0] > bestDistance || bestDistance > 0 && fromX - hit[0] < bestDistance || bestDistance == 0)) {
          bestIndex = index;
          bestDistance = fromX - hit[0];
        }
      }
    }

    return bestIndex;
  }

  /**
   * Builds the same part box as findObjectAt for this object and returns the nearest edge crossing
   * of the segment, or {-1, -1}.
   */
  public static final int[] rayIntersectObject(int fromX, int fromY, int toX, int toY, int objectIndex) {
    SpriteAnimation sprite = objects[objectIndex].sprite;
    short part = SpriteAnimation.frameParts[sprite.animId][sprite.sequenceIndex][sprite.frameIndex];
    int left = sprite.posY - (SpriteAnimation.anchorX[sprite.animId][part] & 255);
    int top = sprite.posX - (SpriteAnimation.anchorY[sprite.animId][part] & 255);
    return nearestIntersection(left, top, left + SpriteAnimation.partSpriteIds[sprite.animId][part], top + SpriteAnimation.partFlags[sprite.animId][part], fromX, fromY, toX, toY);
  }

  // Walks the line with Bresenham's algorithm and returns the first tile matching stopKind, or the end point.
  public static final int[] traceLine(int x, int y, int endX, int endY, byte stopKind, boolean reportClear) {
    // Stop kind -1 disables tile tests, so the start point comes back unchanged.
    if(stopKind == -1) {
      return new int[]{x, y};
    }

    int dy = endY - y;
    int dx = endX - x;
    int stepX = 1;
    int stepY = 1;
    if(dx < 0) {
      dx = -dx;
      stepX = -1;
    }

    if(dy < 0) {
      dy = -dy;
      stepY = -1;
    }

    int doubleDx = dx << 1;
    int doubleDy = dy << 1;
    // The longer axis takes a step every pixel. For example, (0,0) to (4,2) gives error 0 at first
    // and visits (1,1), (2,1), (3,2), (4,2).
    if(doubleDx > doubleDy) {
      int error = doubleDy - (doubleDx >> 1);

      while(x != endX) {
        if(error >= 0) {
          y += stepY;
          error -= doubleDx;
        }

        x += stepX;
        error += doubleDy;
        // Stop kind 0 stops on any solid tile, 5 stops on kinds 1 or 2, and any other value stops
        // only on its exact kind.
        if(stopKind != -1 && isTileSolid(x, y) != 0) {
          if(stopKind == 0) {
            return new int[]{x, y};
          }

          byte kind = getTileKind(getTileAt(x, y));
          if(stopKind == 5) {
            if(kind == 1 || kind == 2) {
              return new int[]{x, y};
            }
          } else if(kind == stopKind) {
            return new int[]{x, y};
          }
        }
      }
    } else {
      int error = doubleDx - (doubleDy >> 1);

      while(y != endY) {
        if(error >= 0) {
          x += stepX;
          error -= doubleDy;
        }

        y += stepY;
        error += doubleDx;
        if(stopKind != -1 && isTileSolid(x, y) != 0) {
          if(stopKind == 0) {
            return new int[]{x, y};
          }

          byte kind = getTileKind(getTileAt(x, y));
          if(stopKind == 5) {
            if(kind == 1 || kind == 2) {
              return new int[]{x, y};
            }
          } else if(kind == stopKind) {
            return new int[]{x, y};
          }
        }
      }
    }

    // Reaching the end sets flags[13] when flags[19] is set and the caller asked for it.
    if(Game.flags[19] && reportClear) {
      Game.flags[13] = true;
    }

    return new int[]{endX, endY};
  }

  /**
   * Reads the overlay grid from the level data at readPos, then cuts each distinct overlay id out
   * of sheet 10 (30 on special levels or in mode 1) into its own 16x16 Image. Cell positions are
   * flattened into tileX/tileY/tileImageIds for drawObjects. imageIndexByTile maps an id to its
   * cut image. The sheet and tileSprites are then released, so only the cut images stay.
   */
  public final void loadTileImages(byte[] levelData) {
    int uniqueCount = 0;
    this.overlayIndex = 10;
    if(isSpecialLevel[Game.currentLevel]) {
      this.overlayIndex = 30;
    }

    if(Game.gameMode2 == 1) {
      this.overlayIndex = 30;
    }

    Game.loadImage(this.overlayIndex);
    int columns = Game.images[this.overlayIndex].getWidth() / 16;
    int rows = Game.images[this.overlayIndex].getHeight() / 16;
    int cellCount = columns * rows;
    byte[] uniqueTiles = new byte[cellCount];
    imageIndexByTile = new byte[cellCount];

    for(int cell = 0; cell < cellCount; ++cell) {
      uniqueTiles[cell] = -1;
      imageIndexByTile[cell] = 0;
    }

    for(int cell = 0; cell < mapWidth * mapHeight; ++cell) {
      tileSprites[cell] = (byte)readUnsignedByte(levelData);
      if(tileSprites[cell] != -1) {
        ++tileCount;
        int mismatches = 0;

        // An id that differs from every slot, all cellCount of them, is new and gets the next free
        // slot.
        for(int known = 0; known < cellCount; ++known) {
          if(uniqueTiles[known] != tileSprites[cell]) {
            ++mismatches;
          }
        }

        if(mismatches == cellCount) {
          uniqueTiles[uniqueCount++] = tileSprites[cell];
        }
      }
    }

    tileImages = new Image[uniqueCount];
    tileImageIds = new byte[tileCount];
    tileX = new short[tileCount];
    tileY = new short[tileCount];
    // The first pass only sized the arrays; the count is rebuilt as the fill index.
    tileCount = 0;

    for(int cell = 0; cell < mapWidth * mapHeight; ++cell) {
      if(tileSprites[cell] != -1) {
        tileImageIds[tileCount] = tileSprites[cell];
        tileX[tileCount] = (short)((cell % mapWidth) * 16);
        tileY[tileCount] = (short)((cell / mapWidth) * 16);
        ++tileCount;
      }
    }

    columnX = new short[mapWidth];
    rowY = new short[mapHeight];

    for(short column = 0; column < mapWidth; ++column) {
      columnX[column] = (short)(column * 16);
    }

    for(short row = 0; row < mapHeight; ++row) {
      rowY[row] = (short)(row * 16);
    }

    for(int image = 0; image < uniqueCount; ++image) {
      // For example, in a sheet with 8 columns, id 9 is cut from (16, 16).
      int sourceX = (uniqueTiles[image] % columns) * 16;
      int sourceY = (uniqueTiles[image] / columns) * 16;
      imageIndexByTile[uniqueTiles[image]] = (byte)image;
      tileImages[image] = Image.createImage(Game.images[this.overlayIndex], sourceX, sourceY, 16, 16, 0);
    }

    Game.images[this.overlayIndex] = null;
    tileSprites = null;
  }

  /**
   * Clips to the 16x16 destination cell and draws the whole tileset offset so that the chosen
   * frame lands in it; anchor 20 is TOP|LEFT. Frame -1, an empty cell, draws nothing.
   */
  public final void drawTileImage(int frame, int x, int y) {
    if(frame != -1) {
      mapGraphics.setClip(x, y, 16, 16);
      mapGraphics.drawImage(Game.images[this.tilesetIndex], x - frameX[frame], y - frameY[frame], 20);
    }
  }

  /**
   * Scrolls the cached map by the change in target since the last draw. A jump of 16 pixels or
   * more on either axis, a stale cache, or a non-scrolling call hands off to drawFullMap.
   * Otherwise the sub-tile offsets absorb the move. When an offset crosses a tile edge, the cache
   * shifts one tile and only the exposed column or row is redrawn. For example, offset 12 plus
   * deltaX 6 makes 18: tileColumn rises by one, the offset becomes 2 and the cache shifts 16
   * pixels left.
   */
  public final void drawMapView(Graphics graphics, boolean scrolling) {
    int deltaX = targetX - lastTargetX;
    int deltaY = targetY - lastTargetY;
    if(Math.abs(deltaX) >= 16 || Math.abs(deltaY) >= 16) {
      cacheValid = false;
    }

    if(scrolling && !cacheValid || !scrolling) {
      this.drawFullMap(graphics, scrolling);
      return;
    }

    int shiftX = 0;
    boolean rowShifted = false;
    boolean columnShifted = false;
    if(deltaX != 0) {
      if(deltaX < 0) {
        if(scrollOffsetX + deltaX < 0) {
          // At the map edge the column and offset stay unchanged, so the view stops there.
          if(tileColumn > 0) {
            --tileColumn;
            scrollOffsetX += 16 + deltaX;
            columnShifted = true;
            shiftX = 16;
          }
        } else {
          scrollOffsetX += deltaX;
        }
      } else if(scrollOffsetX + deltaX >= 16) {
        if(tileColumn < mapWidth - 1) {
          ++tileColumn;
          scrollOffsetX += deltaX - 16;
          columnShifted = true;
          shiftX = -16;
        }
      } else {
        scrollOffsetX += deltaX;
      }
    }

    if(deltaY != 0) {
      if(deltaY < 0) {
        if(scrollOffsetY + deltaY < 0) {
          if(tileRow > 0) {
            --tileRow;
            scrollOffsetY += 16 + deltaY;
            rowShifted = true;
          }
        } else {
          scrollOffsetY += deltaY;
        }
      } else if(scrollOffsetY + deltaY >= 16) {
        if(tileRow < scaledHeight - 1) {
          ++tileRow;
          scrollOffsetY += deltaY - 16;
          rowShifted = true;
        }
      } else {
        scrollOffsetY += deltaY;
      }
    }

    // Shift the cached map image by one tile, strip by strip.
    if(columnShifted || rowShifted) {
      // A row shift also carries shiftX, so a diagonal tile crossing shifts both axes in one pass.
      // Strips go in an order where each strip's source is read before it is overwritten: top-down
      // when moving content up, bottom-up when moving it down.
      if(rowShifted) {
        if(deltaY > 0) {
          for(int offset = 0; offset < 432; offset += 16) {
            mapGraphics.setClip(0, offset, 384, 16);
            mapGraphics.drawImage(mapImage, shiftX, -16, 20);
          }
        } else {
          for(int offset = 0; offset < 432; offset += 16) {
            mapGraphics.setClip(0, 432 - offset, 384, 16);
            mapGraphics.drawImage(mapImage, shiftX, 16, 20);
          }
        }
      } else if(deltaX > 0) {
        // Same strip ordering for a horizontal-only shift: left to right when moving content left,
        // right to left when moving it right.
        for(int offset = 0; offset < 368; offset += 16) {
          mapGraphics.setClip(offset, 0, 16, 448);
          mapGraphics.drawImage(mapImage, -16, 0, 20);
        }
      } else {
        for(int offset = 0; offset < 368; offset += 16) {
          mapGraphics.setClip(368 - offset, 0, 16, 448);
          mapGraphics.drawImage(mapImage, 16, 0, 20);
        }
      }
    }

    // Fill in the newly exposed column.
    if(columnShifted) {
      if(deltaX < 0) {
        int row = tileRow;

        for(int y = 0; y < 448 && row < scaledHeight; ++row, y += 16) {
          int cell = tileColumn + row % mapHeight * mapWidth;
          this.drawTileImage(tileMap[cell], 0, y);
        }
      } else if(tileColumn + 23 < mapWidth) {
        int row = tileRow;

        for(int y = 0; y < 448 && row < scaledHeight; ++row, y += 16) {
          int cell = tileColumn + 23 + row % mapHeight * mapWidth;
          this.drawTileImage(tileMap[cell], 368, y);
        }
      }
    }

    // Fill in the newly exposed row.
    if(rowShifted) {
      if(deltaY < 0) {
        int column = tileColumn;

        for(int x = 0; x < 384 && column < mapWidth; ++column, x += 16) {
          int cell = column + tileRow % mapHeight * mapWidth;
          this.drawTileImage(tileMap[cell], x, 0);
        }
      } else if(tileRow + 27 < scaledHeight) {
        int column = tileColumn;

        for(int x = 0; x < 384 && column < mapWidth; ++column, x += 16) {
          int cell = column + (tileRow + 27) % mapHeight * mapWidth;
          this.drawTileImage(tileMap[cell], x, 432);
        }
      }
    }

    // Visible area: the 352x356 play area in state 2, a 211-pixel band at y 75 in mode 1,
    // otherwise 352x416.
    if(Game.gameState == 2) {
      if(Game.gameMode2 == 1) {
        graphics.setClip(0, 75, 352, 211);
      } else {
        graphics.setClip(0, 0, 352, 356);
      }
    } else {
      graphics.setClip(0, 0, 352, 416);
    }

    graphics.drawImage(mapImage, -scrollOffsetX, -scrollOffsetY, 20);
    lastTargetX = targetX;
    lastTargetY = targetY;
  }

  /**
   * Draws the overlay tiles from loadTileImages relative to the cached top-left tile and the given
   * offsets, skipping tiles outside the view. A tile above the current row (modulo mapHeight) is
   * pushed down one map height, so the overlay repeats with the stacked grid. The bottom 60 pixels
   * are left out except in state 3 with flags[1] clear.
   */
  public final void drawObjects(Graphics graphics, int offsetX, int offsetY) {
    if(mapFormat != 1) {
      int bottomMargin = 0;
      if(Game.gameState != 3 || Game.flags[1]) {
        bottomMargin = 60;
      }

      for(int tile = 0; tile < tileCount; ++tile) {
        int x = tileX[tile] - columnX[tileColumn] - offsetX;
        int y = tileY[tile] - rowY[tileRow % mapHeight] - offsetY;
        if(tileY[tile] < tileRow % mapHeight * 16) {
          y += mapHeight * 16;
        }

        if(x > -16 && y > -16 && x - offsetX < 352 && y < 416 - bottomMargin) {
          graphics.drawImage(tileImages[imageIndexByTile[tileImageIds[tile]]], x, y, 20);
        }
      }
    }
  }

  /**
   * When scrolling, rebuilds the whole cache from the target position, sets the sub-tile offsets,
   * blits it, and marks the cache valid for drawMapView. For example, targetX 37 gives column 2
   * and offset 5. Otherwise it draws only the overlay layer at the current offsets.
   */
  public final void drawFullMap(Graphics graphics, boolean scrolling) {
    if(Game.gameState != 3) {
      graphics.setClip(0, 0, 352, 356);
    }

    if(scrolling) {
      tileColumn = targetX / 16;
      tileRow = targetY / 16;
      int row = tileRow;

      for(int y = 0; row < scaledHeight && y < 448; ++row, y += 16) {
        int rowOffset = row % mapHeight * mapWidth;
        int column = tileColumn;

        for(int x = 0; column < mapWidth && x < 384; ++column, x += 16) {
          this.drawTileImage(tileMap[column + rowOffset], x, y);
        }
      }

      lastTargetX = targetX;
      lastTargetY = targetY;
      scrollOffsetX = targetX % 16;
      // 64 is a multiple of 16, so this equals targetY % 16 in every mode: 70 gives 6 either way.
      scrollOffsetY = targetY % (Game.gameMode2 == 3?64:16) % 16;
      if(Game.gameMode2 == 1) {
        graphics.setClip(0, 75, 352, 211);
      }

      graphics.drawImage(mapImage, -scrollOffsetX, -scrollOffsetY, 20);
      cacheValid = true;
    } else {
      this.drawObjects(graphics, scrollOffsetX, scrollOffsetY);
    }
  }
}
