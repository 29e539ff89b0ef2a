/*
 * Loads a level's tile map, overlay pieces, actors, waypoint graph and collision codes from
 * resource files, then scrolls and paints the map and answers line-of-sight and routing queries.
 * All state is static and shared. loadLevel reads the map header, and sliceTiles fills tileIndex
 * and the per-tile images. loadObjects builds the actor list and node graph, while loadPathData
 * and loadCollisionData load the region graph and collision table. updateCamera keeps a wrapping
 * 16-by-19 tile buffer in step with targetX and posPixelY, and paintView copies it to the screen.
 * traceLine, findObjectNear and the region tables feed hasObstacle, canReach and buildRoute, which
 * turns a found route into waypoints on an Actor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
  /**
   * Target pixel position recorded at the end of the last updateCamera; paintView uses it to place
   * the view inside the buffer.
   */
  public static int lastX = 0;
  public static int lastY = 0;
  /**
   * Map column and row of the buffer's logical top-left tile; the buffer always covers columns
   * camCol..camCol+15 and rows camRow..camRow+18.
   */
  public static int camCol = 0;
  public static int camRow = 0;
  /**
   * Buffer column (0..15) and row (0..18) that currently hold camCol and camRow, so scrolling
   * rotates a ring instead of moving pixels.
   */
  public static int colWrap = 0;
  public static int rowWrap = 0;
  /**
   * When set, setScreenClip intersects the requested rectangle with the 176x207 view instead of
   * replacing the clip.
   */
  public static boolean clipToMap = false;
  /**
   * Tileset cell per map cell, row-major with mapCols cells per row; filled by sliceTiles.
   */
  public static byte tileIndex[];
  /**
   * Overlay piece type per map cell, only alive while buildPieceTable runs.
   */
  public static byte rawCells[];
  /**
   * Collision code per tileset cell: isSolid tests the low five bits and typeBits reads the
   * upper three.
   */
  public static byte collisionData[];
  public static short mapCols;
  public static short mapRows;
  public static short mapType;
  /**
   * Row count used to clamp the camera: four times mapRows in game mode 3, where the map repeats
   * vertically, and mapRows otherwise.
   */
  public static int scaledRows;
  public static int scaledBottom;
  /**
   * Target position at the previous updateCamera; the difference to the new target adjusts
   * pixelOffX and pixelOffY.
   */
  public static int prevTargetX;
  public static int prevTargetY;
  /**
   * Sub-tile pixel offsets and scroll tile used by paintView to place overlay pieces.
   */
  public static int pixelOffX;
  public static int pixelOffY;
  public static int scrollCol;
  public static int scrollRow;
  /**
   * False makes updateCamera recompute the camera from the target and redraw the whole buffer.
   */
  public static boolean scrollReady = false;
  /**
   * Off-screen 192x228 image, 16 by 19 tiles of 12 pixels, created once and kept across levels.
   */
  public static Image mapBuffer = null;
  public static Graphics mapGraphics = null;
  /**
   * Game.images slot of the tileset, 3 or 29, set by loadLevel and read by sliceTiles.
   */
  public int imageIndex = 0;
  public static int imageOffset = 0;
  /**
   * Maps an overlay piece type (0..15) to its slot in pieceImages.
   */
  public static byte typeToSlot[] = null;
  public static Image cellImages[] = null;
  public static Image pieceImages[] = null;
  /**
   * Maps a tileset cell to its cropped image in cellImages; -1 until the cell is first met.
   */
  public static short cellToImage[] = null;
  public static int cellCount = 0;
  public static byte pieceTypes[] = null;
  /**
   * Pixel position of each overlay piece, its top-left corner at column*12, row*12.
   */
  public static short pieceX[] = null;
  public static short pieceY[] = null;
  /**
   * Lookup tables of column*12 and row*12, so paintView needs no multiply per piece.
   */
  public static short colPixels[] = null;
  public static short rowPixels[] = null; 
  /**
   * Next free slot in cellImages, advanced each time sliceTiles crops a new cell.
   */
  public short nextImageIndex = 0;
  public static int mapWidthPx;
  public static int mapHeightPx;
  /**
   * Pixel position the camera follows; callers set it before updateCamera.
   */
  public static int targetX;
  public static int posPixelY;
  public static int maxScrollX;
  public static int maxScrollY;
  public static int readPos;
  /**
   * Waypoint node data read by loadObjects and indexed by node number; linkTargets and linkCosts
   * hold each node's outgoing links in parallel.
   */
  public static short nodeTileX[];
  public static short nodeTileY[];
  public static short nodeWeight[];
  public static boolean nodeEnabled[];
  public static boolean nodeVisited[];
  public static byte nodeKind[];
  public static long stateBits;  
  public static byte mode;
  public static boolean loaded;
  public static Actor nodeObjects[][];
  public static short linkTargets[][];
  public static short linkCosts[][];
  public static short lastHit;
  public static Actor objects[];
  public static int triggerIds[] = new int[5];
  public static int triggerCount = 0;
  public static Actor effectPool[] = new Actor[10];
  public static int effectCount = 0;
  public static Actor guardPool[] = new Actor[21];
  public static int guardCount;
  /**
   * Number of regions in the path graph, and the side of the square nextHopTable and hopPairs
   * tables.
   */
  public static byte gridSide;
  /**
   * Entry [from*gridSide + to] is the next region on the way from region from to region to, or -1
   * if there is none.
   */
  public static byte nextHopTable[];
  /**
   * Two bytes per region pair: the exit cell in the source region and the entry cell in the next
   * region.
   */
  public static byte hopPairs[];
  /**
   * Four shorts per region: minimum x, maximum x, minimum y and maximum y, as tested by findPath.
   */
  public static short regionBounds[];
  public static byte regionLinkCount[];
  public static short regionX[][];
  public static short regionY[][];  
  /**
   * Per region, entry [cell*count + goal] is the next cell from cell towards goal; -1 ends the
   * chain.
   */
  public static byte regionNext[][];    
  /**
   * Region and cell pairs of the route canReach builds; 140 shorts give room for 70 steps,
   * matching the 70-entry actor path arrays.
   */
  public static short pathBuffer[] = new short[140];
  public static short pathLen = 0;
  /**
   * Region and cell pairs already rejected by findPath; 30 shorts hold the 15 attempts it makes.
   */
  public static short visitedRegions[] = new short[30];
  /**
   * Indexed by Game.levelIndex; a true entry selects the alternate tileset, piece images and
   * collision file.
   */
  public static final boolean screenModeFlags[] = { 
    false, false, false, true, false, true, true };
  public int switchCount = 0;
  public static int switchIds[];
  public byte pathData[] = null;
  public static int maxPixelX;
  public static int maxPixelY;
  
  /**
   * Clears the region count and tile layers; every other field is static and set by the load
   * methods.
   */
  public TileMap() 
  {
    gridSide = 0;
    tileIndex = null;
    rawCells = null;
  }
  
  /**
   * Drops the map, image and path arrays so they can be collected; mapBuffer and mapGraphics are
   * kept for loadLevel to reuse.
   */
  public static final void releaseMap()
  {
    tileIndex = null;
    rawCells = null;  
    cellToImage = null;
    pieceImages = null;   
    cellImages = null;
    releasePathData();
    releaseCollision();
  }
  
  /**
   * Reads the byte at readPos as 0..255 and advances the cursor, so byte -1 becomes 255. This
   * cursor is separate from Game.readPos, which loadObjects and loadPathData use.
   */
  public static final short readUnsignedByte(byte data[])
  {
    short value = (short)(data[readPos]);
    readPos++;
    if(value < 0)
    {
      value += 256;
    }
    return value;
  }
  
  // Reads one of nine slices (0..8) of the tile layer and cuts the tiles it uses out of the tileset.
  public final void sliceTiles(byte data[], int part)
  {
    // The nine parts split the cell range into sixteenths and then eighths. For a 40x40 map (1600
    // cells), part 0 reads 0..99, part 1 reads 100..199 and part 2 reads 200..399, then 200 cells
    // each up to part 8 at 1400..1599. Parts must be called in order 0 to 8, because each reads
    // its bytes from the current readPos.
    int end = mapCols * mapRows;	
    int start = end;
    switch(part)
    {
      case 0:
        start = 0;
        end = end >> 4;
        break;
      case 1:
        start = start >> 4;
        end = end >> 3;
        break;
      case 2:
        start = start >> 3;
        end = end >> 2;
        break;
      case 3:
        start = start >> 2;
        end = (3 * end) >> 3;
        break;
      case 4:
        start = (3 * start) >> 3;
        end = end >> 1;
        break;
      case 5:
        start = start >> 1;
        end = (5 * end) >> 3;
        break;
      case 6:
        start = (5 * start) >> 3;
        end = (3 * end) >> 2;
        break;
      case 7:
        start = (3 * start) >> 2;
        end = (7 * end) >> 3;
        break;
      case 8:
        start = (7 * start) >> 3;
        break;
      default:
        break;
    }
  
    // Tileset columns of 12-pixel cells; cell number c sits at column c % cols and row c / cols.
    int cols = Game.images[imageIndex].getWidth() / 12;
    int rows = Game.images[imageIndex].getHeight() / 12;
    int srcX = 0;
    int srcY = 0;
    for(int i = start; i < end; i++)
    {
      byte cell = (byte)(readUnsignedByte(data));
      // A byte of 255 reads back as -1 and leaves the map cell at its default of 0.
      if(cell == -1)
      {
        continue;
      }
      tileIndex[i] = cell;
      // Each tileset cell is cropped only once; later uses share the image recorded in
      // cellToImage.
      if(cellToImage[cell] != -1)
      {
        continue;
      }	
      cellToImage[cell] = nextImageIndex;
      cellImages[nextImageIndex] = Image.createImage(12, 12);  
      srcX = (cell % cols) * 12;
      srcY = (cell / cols) * 12;
      Graphics tileGraphics = cellImages[nextImageIndex].getGraphics();
      // Drawing the tileset shifted by the cell's origin onto a 12x12 image keeps only that cell;
      // anchor 20 is TOP|LEFT.
      tileGraphics.drawImage(Game.images[imageIndex], -srcX, -srcY, 20);
      nextImageIndex++;
    }
    // After the last part every used cell has been cropped, so the full tileset image is released.
    if(part == 8)
    {
      Game.images[imageIndex] = null;
    }
  }
    
  /**
   * Reads one overlay byte per map cell into rawCells, then builds a compact list of pieces with
   * their positions and one image per distinct type. Piece types must be 0..15, because typeToSlot
   * and typeList have 16 entries. cellCount must be 0 on entry, since it first counts the pieces
   * and is then reused as the fill index.
   */
  public final void buildPieceTable(byte data[])
  {
    int typeCount = 0;
    // Base index of the piece images in Game.images; the alternate set starts 16 higher.
    imageOffset = 50;
    if(screenModeFlags[Game.levelIndex])
    {
      imageOffset = 66;
    }
    Game.loadImage(imageOffset);
    byte typeList[] = new byte[16];
    typeToSlot = new byte[16];
  
    for(int i = 0; i < 16; i++)
    {
      typeList[i] = -1;
      typeToSlot[i] = 0;
    }
    
    for(int i = 0; i < mapCols * mapRows; i++)
    {
      rawCells[i] = (byte)(readUnsignedByte(data));
      if(rawCells[i] == -1)
      {
        continue;
      }
      cellCount++;
      // Counts list entries that differ from this cell; a count of 16 means the type is new and is
      // appended. Unused entries hold -1, which no kept cell equals.
      int mismatches = 0;
      for(int k = 0; k < 16; k++)
      {
        if(typeList[k] != rawCells[i])
        {
          mismatches++;
        }
      }
      if(mismatches == 16)
      {
        typeList[typeCount++] = rawCells[i];
      }
    }
     
    pieceImages = new Image[typeCount];
    pieceTypes = new byte[cellCount];
    pieceX = new short[cellCount];
    pieceY = new short[cellCount];
    // Reset so the second pass can use it as the write index; it ends equal to the piece count
    // again.
    cellCount = 0;
    
    for(int i = 0; i < mapCols * mapRows; i++)
    {
      if(rawCells[i] == -1)
      {
        continue;
      }
      pieceTypes[cellCount] = rawCells[i];
      pieceX[cellCount] = (short)((i % mapCols) * 12);
      pieceY[cellCount] = (short)((i / mapCols) * 12);
      cellCount++;
    }
    
    colPixels = new short[mapCols];
    rowPixels = new short[mapRows];
    for(short col = 0; col < mapCols; col++)
    {
      colPixels[col] = (short)(col * 12);
    }
    for(short row = 0; row < mapRows; row++)
    {
      rowPixels[row] = (short)(row * 12);
    }
   
    // Each distinct type gets its slot and a 12x12 crop of the top-left corner of its own image,
    // after which the source image is dropped.
    for(int slot = 0; slot < typeCount; slot++)
    {
      typeToSlot[typeList[slot]] = (byte)(slot);
      Game.loadImage(imageOffset + typeList[slot]);
      pieceImages[slot] = Image.createImage(Game.images[imageOffset + typeList[slot]], 
    		  0, 0, 12, 12, 0);
      Game.images[imageOffset + typeList[slot]] = null;
    }
    rawCells = null;
  }

  /**
   * Reads the actor file for the current game mode and level, creates an Actor per entry with
   * starting hit points by kind and type, then reads the waypoint nodes. Game.readPos is reset so
   * Actor and Game.readByte consume the buffer in file order: object count, objects, node count,
   * nodes.
   */
  public final void loadObjects()
  {
    byte data[] = null;
    Game.flags[16] = false;
    
    if(Game.gameMode == 1)
    {
    	data = Game.readResource("/b" + Game.levelIndex + "_objs.bin");
    }
    else if(Game.gameMode == 3)
    {
    	data = Game.readResource("/j" + Game.levelIndex + "_objs.bin");
    }
    else if(Game.gameMode == 4)
    {
    	data = Game.readResource("/s" + Game.levelIndex + "_objs.bin");
    }
    else
    {
    	data = Game.readResource("/l" + Game.levelIndex + "_team_objs.bin");
    }
    
    Game.readPos = 0;
    short count = Game.readByte(data);
    // Modes 3 and 1 reserve spare slots after the file's objects (14 and 30). Only mode 3 counts
    // its spare slots in Game.actorCount.
    Game.actorCount = (Game.gameMode == 3) ? count + 14 : count;
    if(Game.gameMode == 3)
    {
      objects = new Actor[count + 14];
      // Kind 13 objects register in switchIds, which is allocated only here. They are therefore
      // expected only in mode 3, and at most three per level.
      switchCount = 0;
      switchIds = new int[]{ -1, -1, -1 };
    }
    else if(Game.gameMode == 1)
    {
      objects = new Actor[count + 30];
    }
    else
    {
      objects = new Actor[count];
    }
    Game.activeCount = 0;
    Game.activeIndex = -1;
    guardCount = 0;
    triggerCount = 0;
    for(int index = 0; index < count; index++)
    {
      objects[index] = new Actor(data, (short)index);
      if(objects[index].kind == 0)
      {
        // Every kind 0 object advances the active count, except a type 3 one once at least one
        // object has been counted. activeIndex ends on the last counted object.
        if(Game.activeCount <= 0 || objects[index].type != 3)
        {
          Game.activeIndex++;				
          Game.activeCount++;
        }
        if(objects[index].type == 0)
        {
          objects[index].maxHp = 800;
          objects[index].hp = 800;
        }
        else if(objects[index].type == 3)
        {
          objects[index].maxHp = 512;
          objects[index].hp = 512;
        }
        else
        {
          objects[index].maxHp = 400;
          objects[index].hp = 400;
        }
      }
      else if(objects[index].kind == 2)
      {
        if(objects[index].type != 3)
        {
          // A kind 2 object other than type 3 starts active with 128 hit points, unless exactly
          // one kind 0 object has been counted so far; in that case it gets 32 and its active flag
          // is left as created.
          if(Game.activeCount != 1)
          {
            objects[index].active = true;
            objects[index].maxHp = 128;
            objects[index].hp = 128;
          }
          else
          {
            objects[index].maxHp = 32;
            objects[index].hp = 32;
          }
        }
        else
        {
          objects[index].hp = 1;
        }
        if(objects[index].type == 5)
        {
          // Up to five type 5 triggers fit in triggerIds.
          triggerIds[triggerCount++] = index;
        }
      }
      else if(objects[index].kind == 13)
      {
        objects[index].maxHp = 64;
        objects[index].hp = 64;
        objects[index].rangeIndex = switchCount;
        switchIds[switchCount++] = index;
      }
      else if(objects[index].kind == 7)
      {
        int spare = 0;
        // Each kind 7 object gets a companion Actor at its position in guardPool, which holds 21;
        // targetSlot and ownerId link the two both ways.
        guardPool[guardCount] = new Actor(10, 127, 2, 9, (byte)48, 
          objects[index].sprite.posX, objects[index].sprite.posY);
        objects[index].targetSlot = guardCount;
        guardPool[guardCount].ownerId = index;
        guardCount++;
      }
      else if(objects[index].kind == 5)
      {
        if(objects[index].type == 4 || objects[index].type == 5)
        {
          objects[index].maxHp = 256;
          objects[index].hp = 256;
        }
      }
      else if(objects[index].kind == 15)
      {
        // For kind 15 the file's frame value carries the type; the sprite is then reset to frame 0
        // and locked.
        objects[index].type = objects[index].sprite.frame;
        objects[index].sprite.frame = 0;
        objects[index].sprite.locked = true;
      }
    }
    // In mode 3 a locked, non-animated boss sprite is placed on the last counted kind 0 object.
    if(Game.gameMode == 3)
    {  	
      Actor trigger = objects[Game.activeIndex];
      Game.bossSprite = new Actor(12, 0, 19, 1, (byte)47, 
         trigger.sprite.posX, trigger.sprite.posY);
      Game.bossSprite.sprite.locked = true;
      Game.bossSprite.sprite.animated = false;
    }
    effectCount = 0;
    for(int i = 0; i < effectPool.length; i++)
    {
      effectPool[i] = null;
    }
    // The node count is stored in Game.enemyCount and sizes every node array.
    Game.enemyCount = Game.readByte(data);
    nodeTileX = new short[Game.enemyCount];
    nodeTileY = new short[Game.enemyCount];
    nodeWeight = new short[Game.enemyCount];
    nodeEnabled = new boolean[Game.enemyCount];
    nodeKind = new byte[Game.enemyCount];
    nodeVisited = new boolean[Game.enemyCount];
    nodeObjects = new Actor[Game.enemyCount][];
    linkTargets = new short[Game.enemyCount][];
    linkCosts = new short[Game.enemyCount][];
    // Per node: x, y and weight as shorts, enabled and kind bytes, a link count followed by target
    // and cost pairs, then an actor count followed by that many actors.
    for(int i = 0; i < Game.enemyCount; i++)
    {
    	nodeTileX[i] = Game.readShort(data);
        nodeTileY[i] = Game.readShort(data);
        nodeWeight[i] = Game.readShort(data);
        nodeEnabled[i] = (Game.readByte(data) == 1);
        nodeKind[i] = (byte)(Game.readByte(data));
        short linkCount = Game.readByte(data);
        linkTargets[i] = new short[linkCount];
        linkCosts[i] = new short[linkCount];
        for(int k = 0; k < linkCount; k++)
        {
          linkTargets[i][k] = Game.readShort(data);
          linkCosts[i][k] = Game.readShort(data);
        }
        short nodeCount = Game.readByte(data);
        nodeObjects[i] = new Actor[nodeCount];
        for(int k = 0; k < nodeCount; k++)
        {
          nodeObjects[i][k] = new Actor(data);
        }
    }
    // Selection is reset to the first active object before focusing it.
    Game.activeIndex = 0;
    Game.focusSelected();
  }
  
  public static final void releaseCollision()
  {
    collisionData = null;
  }
  
  public static final void releasePathData()
  {
    regionBounds = null;
    hopPairs = null;
    regionLinkCount = null;
    nextHopTable = null;
    regionX = null;
    regionY = null;	
    regionNext = null;	
  }
  
  /**
   * Reads the level's region graph. It holds the region count, a pair table and a next-hop table
   * of gridSide*gridSide entries, then per region its cell count, bounds, cell coordinates and a
   * cell-to-cell next-step table. It must run before findPath, canReach or buildRoute, which index
   * these arrays directly.
   */
  public final void loadPathData()
  {
    // Reset before reading, so Game.readByte and Game.readShort start at the file's first byte.
    Game.readPos = 0;
    byte data[] = Game.readResource("/l" + Game.levelIndex + "path.bin");
    gridSide = (byte)(Game.readByte(data));
    hopPairs = new byte[(gridSide * gridSide) << 1];
    for(int index = 0; index < gridSide * gridSide; index++)
    {
      hopPairs[index << 1] = (byte)(Game.readByte(data));
      hopPairs[(index << 1) + 1] = (byte)(Game.readByte(data));
    }
    nextHopTable = new byte[gridSide * gridSide];
    for(int index = 0; index < gridSide * gridSide; index++)
    {
      nextHopTable[index] = (byte)(Game.readByte(data));
    }	
    regionLinkCount = new byte[gridSide];
    regionBounds = new short[gridSide << 2];
    regionX = new short[gridSide][];
    regionY = new short[gridSide][];
    regionNext = new byte[gridSide][];
    for(int region = 0; region < gridSide; region++)
    {
      regionLinkCount[region] = (byte)(Game.readByte(data));
      for(int k = 0; k < 4; k++)
      {
        regionBounds[(region << 2) + k] = Game.readShort(data);
      }
      regionX[region] = new short[regionLinkCount[region]];
      regionY[region] = new short[regionLinkCount[region]];
      for(int k = 0; k < regionLinkCount[region]; k++)
      {
        regionX[region][k] = Game.readShort(data);
        regionY[region][k] = Game.readShort(data);
      }
      // A region with n cells stores n*n next-step bytes, one for every pair of cells.
      int regionCells = regionLinkCount[region] * regionLinkCount[region];
      regionNext[region] = new byte[regionCells];
      for(int k = 0; k < regionCells; k++)
      {
        regionNext[region][k] = (byte)(Game.readByte(data));
      }
    }
  }
    
  // Picks the cheapest region waypoint reachable in a straight line, skipping ones already tried.
  public static final short[] findPath(short fromX, short fromY, short toX, short toY, short radius)
  {
    // Makes up to 15 rounds. Each round looks at regions whose bounds contain the start and picks
    // the unvisited cell with the smallest sum of Manhattan distances to start and goal. If
    // hasObstacle finds the straight line from the start to that cell clear, its region and cell
    // are returned. A blocked candidate goes into visitedRegions so the next round skips it. {-1,
    // -1} means no region holds the start or every try was blocked.
    short bestRegion = -1;
    short bestCell = -1;
    for(short step = 0; step < 15; step++)
    {
      int bestCost = Integer.MAX_VALUE;
      for(short region = 0; region < gridSide; region++)
      {
        if(fromX < regionBounds[(region << 2) + 0] || fromX > regionBounds[(region << 2) + 1] 
          || fromY < regionBounds[(region << 2) + 2] || fromY > regionBounds[(region << 2) + 3])
        {
          continue;
        }
        for(short cell = 0; cell < regionLinkCount[region]; cell++)
        {
          int cost = heuristic(fromX, fromY, region, cell) + heuristic(toX, toY, region, cell);
          // The visited scan runs only for cells that would beat the current best.
          if(bestCost > cost)
          {
            int visited = 0;
            for(int k = 0; k < step; k++)
            {
              if(visitedRegions[k << 1] == region && visitedRegions[(k << 1) + 1] == cell)
              {
                visited = 1;
                break;
              }
            }
            if(visited == 0)
            {
              bestRegion = region;
              bestCell = cell;
              bestCost = cost;
            }
          }
        }
      }
      if(bestRegion == -1)
      {
        return new short[]{ -1, -1 };
      }
      // radius travels on to findObjectNear as the index of the actor to ignore.
      if(!hasObstacle(fromX, fromY, regionX[bestRegion][bestCell], regionY[bestRegion][bestCell], radius))
      {
        return new short[]{ bestRegion, bestCell };
      }	
      visitedRegions[step << 1] = bestRegion;
      visitedRegions[(step << 1) + 1] = bestCell;
    }
    return new short[]{ -1, -1 };
  }
  
  /**
   * Manhattan distance from a point to a region cell; cell (30, 40) and point (10, 70) give 20 +
   * 30 = 50.
   */
  public static final int heuristic(short afterX, short afterY, short startRegion, short startCell)
  {
    return Math.abs(regionX[startRegion][startCell] - afterX) 
      + Math.abs(regionY[startRegion][startCell] - afterY);
  }
  
  /**
   * Returns false only when traceLine with stop type 0 reaches the end point and no actor of
   * filter class 1 lies across the segment. radius is the index of an actor findObjectNear skips;
   * -1 makes it look up the actor at the start point.
   */
  public static final boolean hasObstacle(short fromX, short fromY, short toX, short toY, short radius)
  {
    int[] hit = traceLine(fromX, fromY, toX, toY, (byte)(0), false);
    int spare = 0;
    if(hit[0] == toX && hit[1] == toY)
    {
      int blocker = findObjectNear(fromX, fromY, toX, toY, (byte)(1), radius);
      if(hit[0] == toX && hit[1] == toY && blocker == -1)
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Answers whether a route exists and leaves it in pathBuffer; a clear direct line returns true
   * with pathLen 0. Otherwise findPath picks a cell near each end, and the route follows
   * nextHopTable region by region. In each region walkCorridor walks from the current cell to the
   * exit cell, and the first cell with a clear line to the goal ends the search.
   */
  public static final boolean canReach(short fromX, short fromY, short toX, short toY)
  {
    // Index of the actor standing at the start, or -1; it is passed on as the actor to ignore when
    // testing lines.
    short clearance = (short)(findObjectAt(fromX, fromY, -1, (byte)(0)));
    pathLen = 0;
    if(!hasObstacle(fromX, fromY, toX, toY, clearance))
    {
      return true;
    }
    short[] routeA = findPath(fromX, fromY, toX, toY, clearance);
    // Searched from the goal side, so cellB is a cell that can see the goal.
    short[] routeB = findPath(toX, toY, fromX, fromY, clearance);
    short regionA = routeA[0];
    short regionB = routeB[0];
    if(regionA == -1 || regionB == -1)
    {
      return false;
    }
    short cellA = routeA[1];
    short cellB = routeB[1];
    short curRegion = regionA;
    short curCell = cellA;
    while(curRegion != regionB)
    {
      short nextRegion = (short)(nextHopTable[curRegion * gridSide + regionB]);
      if(nextRegion == -1)
      {
        return false;
      }
      // Shift binds looser than addition, so this reads entry (gridSide*curRegion + nextRegion)*2
      // and the byte after it: the exit and entry cells for this region pair.
      short exitCell = (short)(hopPairs[gridSide * curRegion + nextRegion << 1]);
      short entryCell = (short)(hopPairs[(gridSide * curRegion + nextRegion << 1) + 1]);
      if(walkCorridor(curRegion, curCell, exitCell, fromX, fromY, toX, toY, clearance))
      {
        return true;
      }
      curRegion = nextRegion;
      curCell = entryCell;
    }
    // On reaching the goal's region, the last corridor is walked towards cellB to fill pathBuffer;
    // true is returned whatever that walk reports.
    walkCorridor(curRegion, curCell, cellB, fromX, fromY, toX, toY, clearance);
    return true;
  }
  
  /**
   * Follows regionNext from cell towards neighbor and records each cell visited. A cell with a
   * clear line from the start restarts the path there, dropping the steps before it. A cell with a
   * clear line to the goal ends the walk with true, and false is returned once the chain reaches
   * -1.
   */
  private static final boolean walkCorridor(short region, short cell, short neighbor, 
      short fromX, short fromY, short toX, short toY,  short clearance)
  {
    for(short step = cell; step != -1; step = (short)(regionNext[region][step * regionLinkCount[region] + neighbor]))
    {
      int recorded = 0;
      if(!hasObstacle(fromX, fromY, regionX[region][step], regionY[region][step], clearance))
      {
        pathLen = 0;
        recordStep(region, step);
        recorded = 1;
      }
      if(!hasObstacle(regionX[region][step], regionY[region][step], toX, toY, clearance))
      {
        if(recorded == 0)
        {
          recordStep(region, step);
        }
        return true;
      }
      if(recorded == 0)
      {
        recordStep(region, step);
      }
    }
    return false;
  }
  
  /**
   * Appends a region and cell pair; the buffer has room for 70 pairs.
   */
  private static final void recordStep(short region, short cell)
  {
    pathBuffer[pathLen << 1] = region;
    pathBuffer[(pathLen << 1) + 1] = cell;
    pathLen++;
  }
  
  /**
   * Fills the actor's path with the cell coordinates of the route canReach found, followed by the
   * goal, so pathLength is pathLen + 1 and a clear direct line gives a one-point path. The arrays
   * are replaced only when missing or shorter than 70, matching pathBuffer's capacity. Returns
   * false, leaving the actor's path length untouched, when no route exists.
   */
  public final boolean buildRoute(Actor actor, 
      short fromX, short fromY, short toX, short toY)
  {
    if(actor.pathX == null || actor.pathX.length < 70)
    {
      actor.pathX = new short[70];
      actor.pathY = new short[70];
    }
    if(!canReach(fromX, fromY, toX, toY))
    {
      return false;
    }
    actor.pathLength = (short)(pathLen + 1);
    for(int index = 0; index < pathLen; index++)
    {
      actor.pathX[index] = regionX[pathBuffer[index << 1]][pathBuffer[(index << 1) + 1]];
      actor.pathY[index] = regionY[pathBuffer[index << 1]][pathBuffer[(index << 1) + 1]];
    }
    actor.pathX[pathLen] = toX;
    actor.pathY[pathLen] = toY;
    return true;
  }
  
  /**
   * One collision table per tileset; the same screenModeFlags entry that picks the alternate
   * tileset in loadLevel picks the alternate file here.
   */
  public final void loadCollisionData()
  {
    if(screenModeFlags[Game.levelIndex])
    {
      collisionData = Game.readResource("/l1col.bin");
    }
    else
    {
      collisionData = Game.readResource("/l0col.bin");
    }
  }
  
  /**
   * Reads the level header from the readPos cursor. First comes a map type byte; for type 2 it is
   * followed by an overlay layer (columns, rows, two skipped bytes, one byte per cell) handled by
   * buildPieceTable. Then come the tile layer's columns, rows and two skipped bytes; the tile
   * bytes are left at readPos for sliceTiles. Also prepares the tileset image, cell tables and
   * scroll limits, and always returns true.
   */
  public final boolean loadLevel()
  {
    readPos = 0;
    if(Game.gameMode == 0 || Game.gameMode == 3 || Game.gameMode == 4)
    {
      pathData = Game.readResource("/l" + Game.levelIndex + ".bin");
    }
    else if(Game.gameMode == 1)
    {
      pathData = Game.readResource("/b" + Game.levelIndex + ".bin");
    }
    else if(Game.gameMode == 2)
    {
      pathData = Game.readResource("/t" + Game.levelIndex + ".bin");
    }
    mapType = (short)(readUnsignedByte(pathData));
    if(mapType == 2)
    {
      mapCols = (short)(readUnsignedByte(pathData));
      mapRows = (short)(readUnsignedByte(pathData));
      readUnsignedByte(pathData); 
      readUnsignedByte(pathData); 
      rawCells = new byte[mapCols * mapRows];
      buildPieceTable(pathData);
    }
    mapCols = (short)(readUnsignedByte(pathData));
    mapRows = (short)(readUnsignedByte(pathData));
    // Last valid pixel coordinates; isSolid clamps points to them.
    maxPixelX = mapCols * 12 - 1;
    maxPixelY = mapRows * 12 - 1;
    readUnsignedByte(pathData); 
    readUnsignedByte(pathData); 
    tileIndex = new byte[mapCols * mapRows];
    imageIndex = 3;
    if(screenModeFlags[Game.levelIndex])
    {
      imageIndex = 29;
    }
    if(Game.images[imageIndex] == null)
    {
    	Game.loadImage(imageIndex);
    }
    // The buffer is created once and survives releaseMap.
    if(mapBuffer == null)
    {
      mapBuffer = Image.createImage(192, 228);
      mapGraphics = mapBuffer.getGraphics();
    }
    int cols = Game.images[imageIndex].getWidth() / 12;
    int rows = Game.images[imageIndex].getHeight() / 12;
    int cellTotal = cols * rows;
    cellToImage = new short[cellTotal];
    
    // Every tileset cell starts uncropped (-1), so sliceTiles crops it on first use.
    for(int i = 0; i < cellTotal; i++)
    {
      cellToImage[i] = -1;
    }
    cellImages = new Image[cellTotal];
    mapWidthPx = mapCols * 12;
    mapHeightPx = mapRows * 12;
    // Largest top-left scroll position that keeps a 176x174 window inside the map; negative when
    // the map is smaller.
    maxScrollX = mapWidthPx - 176;
    maxScrollY = mapHeightPx - 174;  
    // In mode 3 the map repeats four times vertically, and the bottom limit equals
    // scale*mapHeightPx - 174. A 40-row map gives maxScrollY 306 and scaledBottom 306*4 + 174*3 =
    // 1746 = 1920 - 174.
    int scale = (Game.gameMode == 3) ? 4 : 1;
    scaledRows = mapRows * scale;
    scaledBottom = maxScrollY * scale + 174 * (scale - 1);
    return true;
  }
  
  /**
   * Releases every actor up to Game.actorCount, including mode 3's spare slots, then empties the
   * guard pool. Game.actorCount must still match the objects array when this runs.
   */
  public final void unloadObjects()
  {
    if(objects != null)
    {
      for(int index = 0; index < Game.actorCount; index++)
      {
        if(objects[index] != null)
        {
          objects[index].release(true);
          objects[index] = null;
        }
      }
    }
 
    objects = null;
    for(int index = 0; index < guardCount; index++)
    {
      if(guardPool[index] != null)
      {
        guardPool[index] = null;
      }
    }
    guardCount = 0;
  }
  
  /**
   * Draws a tileset cell's cropped image with its top-left at x, y (anchor 20); sliceTiles must
   * already have met the cell.
   */
  private static final void drawCell(Graphics graphics, int cell, int x, int y)
  {
    graphics.drawImage(cellImages[cellToImage[cell]], x, y, 20);
  }
  
  // Scrolls the wrapping 16x19 tile buffer towards the target, redrawing only the newly exposed strips.
  public static final void updateCamera()
  {
    // Without a valid camera only the sub-tile offsets are taken from the target, and the buffer
    // is rebuilt further down.
    if(!scrollReady)
    {
      pixelOffX = targetX % 12;
      pixelOffY = posPixelY % 12;
    }
    boolean reset = false;
    if(!scrollReady)
    {
      reset = true;
    }
    if(!reset)
    {	
      // Horizontal distance of the target from the buffer's left column. Moving left by any amount
      // pulls in ceil(-frameDX/12) columns: targetX 100 with camCol 9 (pixel 108) gives frameDX -8
      // and (8+11)/12 = 1 column.
      int frameDX = targetX - (camCol * 12);
      pixelOffX -= (prevTargetX - targetX);
      if(frameDX < 0)
      {
        int colSteps = (-frameDX + 11) / 12;
        // A jump of 16 or more columns would replace the whole buffer, so a full reset is done
        // instead of strips.
        if(colSteps >= 16)
        {
          reset = true;
        }	
        else
        {
          camCol -= colSteps;
          colWrap -= colSteps;
          if(scrollCol > 0)
          {
            scrollCol--;
            pixelOffX += 12;
          }
          if(colWrap < 0)
          {
            colWrap += 16;
          }
          int edge = 0;
          // When the window reaches past the map's last row, one row fewer is redrawn.
          if(camRow + 19 > mapRows)
          {
            edge = 1;
          }
          redrawRegion(camCol, camRow, colSteps, 19 - edge);
        }
      }
      else if(frameDX > 12)
      {
        // Moving right is followed only once the target is more than one tile past camCol; frameDX
        // 25 gives (25-1)/12 = 2 columns.
        int colSteps = (frameDX - 1) / 12;
        if(colSteps >= 16)
        {
          reset = true;
        }	
        else
        {
          camCol += colSteps;
          colWrap += colSteps;
          if(scrollCol < mapCols - 1)
          {
            scrollCol++;
            pixelOffX -= 12;
          }
          if(colWrap >= 16)
          {
            colWrap -= 16;
          }
          int edge = 0;
          if(camRow + 19 > mapRows)
          {
            edge = 1;
          }
          // The new columns are the last colSteps of the window, from camCol+16-colSteps onwards.
          redrawRegion(camCol + 16 - colSteps, camRow, colSteps, 19 - edge);
        }
      }
    }
    if(!reset)
    {
      // Vertical movement uses the same scheme with 19 rows, but scrolling down starts only when
      // the target is more than 21 pixels below camRow.
      int frameDY = posPixelY - (camRow * 12);
      pixelOffY -= (prevTargetY - posPixelY);
      if(frameDY < 0)
      {
        int rowSteps = (-frameDY + 11) / 12;
        if(rowSteps >= 19)
        {
          reset = true;
        }
        else
        {
          camRow -= rowSteps;
          rowWrap -= rowSteps;
          if(scrollRow > 0)
          {
            scrollRow--;
            pixelOffY += 12;
          }
          if(rowWrap < 0)
          {
            rowWrap += 19;
          }
          // Rows scrolled in at the top are drawn across all 16 columns.
          redrawRegion(camCol, camRow, 16, rowSteps);
        }
      }
      else if(frameDY > 21)
      {
        int rowSteps = (frameDY - 1) / 12;
        if(rowSteps >= 19)
        {
          reset = true;
        }
        else
        {	
          camRow += rowSteps;
          rowWrap += rowSteps;
          if(scrollRow < mapRows - 1)
          {
            scrollRow++;
            pixelOffY -= 12;
          }
          if(rowWrap >= 19)
          {
            rowWrap -= 19;
          }
          int edge = 0;
          if(camRow + 19 > mapRows)
          {
            edge = 1;
          }
          // New bottom rows, one fewer when the window passes the map's last row.
          redrawRegion(camCol, camRow + 19 - rowSteps, 16, rowSteps - edge);
        }
      }
    }
    // Stored before the reset, so the next call measures movement from this target.
    prevTargetX = targetX;
    prevTargetY = posPixelY;
    // Reset starts the window at the target's tile, clamped so 16 columns and 19 rows fit. Any
    // excess from clamping moves into colWrap and rowWrap; camCol 50 on a 60-column map becomes 44
    // with colWrap 6.
    if(reset)
    {
      camCol = targetX / 12;
      camRow = posPixelY / 12;
      scrollCol = camCol;
      scrollRow = camRow;
      colWrap = 0;
      rowWrap = 0;
      if(camCol > mapCols - 16)
      {
    	  colWrap = camCol - (mapCols - 16);
        camCol = mapCols - 16;
      }
      if(camRow > scaledRows - 19)
      {
    	  rowWrap = camRow - (scaledRows - 19);
        camRow = scaledRows - 19;
      }
      redrawRegion(camCol, camRow, 16, 19);
    }
    // lastX and lastY let paintView place the screen inside the buffer.
    scrollReady = true;
    lastX = targetX;
    lastY = posPixelY; 
  }

  /**
   * Redraws map columns startCol..startCol+width-1 and rows startRow..startRow+height-1 into the
   * buffer, after clipping them to the window camCol..camCol+15 and camRow..camRow+18. Each map
   * cell lands at buffer slot (col + colWrap - camCol) % 16 and (row + rowWrap - camRow) % 19.
   * Pixel positions past 192 or 228 wrap back to 0.
   */
  public static final void redrawRegion(int startCol, int startRow, int width, int height)
  {
    int endCol = startCol + width;
    int endRow = startRow + height;
    if(startCol < camCol)
    {
      startCol = camCol;
    }	
    if(endCol > camCol + 16)
    {
      endCol = camCol + 16;
    }
    if(startRow < camRow)
    {
      startRow = camRow;
    }
    if(endRow > camRow + 19)
    {
      endRow = camRow + 19;
    }
    if(startCol >= endCol || startRow >= endRow)
    {
      return;
    }
    // The whole buffer is opened for drawing, whatever clip an earlier caller left.
    setClipRect(0, 0, 192, 228);
    // The row wraps modulo mapRows, so the mode 3 camera can run past the map's last row and show
    // it again from the top.
    int tileRow = (startRow % mapRows) * mapCols;
    int wrapCol = (startCol + colWrap - camCol) % 16;
    int screenX = (wrapCol * 12);
    int wrapRow = (startRow + rowWrap - camRow) % 19;
    int screenY = (wrapRow * 12);
    // A one-column strip, a one-row strip and a block each get their own loop over the clipped
    // range.
    if(width == 1)
    {
      int pixelY = screenY;
      for(int line = startRow; line < endRow; line++)
      {
        if(pixelY >= 228)
        {
          pixelY -= 228;
        }
        int index = tileRow + startCol;
        // An index outside the tile array is folded back, negative to 0 and too large modulo the
        // length, so tileIndex is always read in range.
        if(index < 0 || index >= tileIndex.length)
        {
          if(index < 0)
          {
            index = 0;
          }
          else
          {
            index = index % tileIndex.length;
          }
        }
        drawCell(mapGraphics, tileIndex[index], screenX, pixelY);
        tileRow += mapCols;
        pixelY += 12;
      }
    }
    else if(height == 1)
    {
      int pixelX = screenX;
      for(int column = startCol; column < endCol; column++)
      {
        if(pixelX >= 192)
        {
          pixelX -= 192;
        }
        int index = column + tileRow;
        if(index < 0 || index >= tileIndex.length)
        {
          if(index < 0)
          {
            index = 0;
          }
          else
          {
            index = index % tileIndex.length;
          }
        }
        drawCell(mapGraphics, tileIndex[index], pixelX, screenY);
        pixelX += 12;
      }
    }
    else
    {
      int pixelX = screenX;
      for(int column = startCol; column < endCol; column++)
      {
        if(pixelX >= 192)
        {
          pixelX -= 192;
        }
        int rowTile = tileRow;
        int pixelY = screenY;
        for(int line = startRow; line < endRow; line++)
        {
          if(pixelY >= 228)
          {
            pixelY -= 228;
          }
          
          int index = column + rowTile;
          if(index < 0 || index >= tileIndex.length)
          {
            if(index < 0)
            {
              index = 0;
            }
            else
            {
              index = index % tileIndex.length;
            }
          }
          drawCell(mapGraphics, tileIndex[index], pixelX, pixelY);
          rowTile += mapCols;
          pixelY += 12;
        }
        pixelX += 12;
      }
    }
  }
  
  private static final void setClipRect(int x, int y, int w, int h)
  {
    mapGraphics.setClip(x, y, w, h);
  }
  
  // Clips to the visible play area, leaving out the HUD strips of the current screen.
  private static final void setScreenClip(int x, int y, int w, int h, Graphics graphics)
  {
    // The insets depend on Game.phase2: 33 at the top in every phase but 3, and 41 at top and
    // bottom in phases 5 and 7. With an inset, y is kept between bottomInset and 207 - topInset,
    // and h is trimmed so the rectangle ends at 207 - topInset. With topInset 33, y + h stops at
    // 174.
    int topInset = 0;
    int bottomInset = 0;
    if(Game.phase2 != 3)
    {
      topInset = 33;
    }
    if(Game.phase2 == 5 || Game.phase2 == 7)
    {
      topInset = 41;
      bottomInset = 41;
    }
    if(topInset != 0)
    {
      if(y < bottomInset)
      {
        y = bottomInset;
      }
      if(y >= 207 - topInset)
      {
        y = 207 - topInset;
      }
      if(y + h >= 207 - topInset)
      {
        h = 207 - topInset - y;
      }
    }
    if(clipToMap)
    {
      graphics.setClip(0, 0, 176, 207);
      graphics.clipRect(x, y, w, h);
    }
    else
    {
      graphics.setClip(x, y, w, h);
    }
  }
  
  /**
   * With force, copies the wrapped buffer to the 176x207 view in one, two or four pieces; without
   * it, draws overlay pieces for type 2 maps.
   */
  public static final void paintView(Graphics graphics, boolean force)
  {
    if(force)
    {	
      int wrapX = colWrap * 12;
      int wrapY = rowWrap * 12;
      // Buffer pixel that should appear at the view's left and top edges: the target's offset from
      // camCol plus the buffer slot of camCol. A value past the buffer size is wrapped once.
      int offX = (colWrap - camCol) * 12 + lastX;
      int offY = (rowWrap - camRow) * 12 + lastY;
      if(offX > 192)
      {
        offX -= 192;
      }
      if(offY > 228)
      {
        offY -= 228;
      }
      // When the edge lies before the wrap point or is at most 16 (21 vertically), that axis is
      // drawn in one piece; otherwise the view is split where the buffer wraps.
      int xFlat = (offX >= wrapX && offX > 16) ? 0 : 1;
      int yFlat = (offY >= wrapY && offY > 21) ? 0 : 1;	
      if(xFlat != 0)
      {	
        if(yFlat != 0)
        {
          paintWindow(0, 0, 176, 207, 
        		 0 - offX, 0 - offY, graphics);
        }
        else
        {
          // Buffer rows from offY to the bottom fill screen rows 0..splitY-1, and the buffer's top
          // rows continue from splitY; offY 200 gives splitY 28.
          int splitY = 228 - offY;
          paintWindow(0, 0, 176, splitY, 
        		  0 - offX, 0 - offY, graphics);
          paintWindow(0, splitY, 176, 207 - splitY, 
        		  0 - offX, 0 + splitY, graphics);
        }
      }
      else
      {
        if(yFlat != 0)
        {
          int splitX = 192 - offX;
          paintWindow(0, 0, splitX, 207, 
        		  0 - offX, 0 - offY, graphics);
          paintWindow(splitX, 0, 176 - splitX, 207, 
        		  0 + splitX, 0 - offY, graphics);
        }
        else
        {
          int splitX = 192 - offX;
          int splitY = 228 - offY;
          paintWindow(0, 0, splitX, splitY, 
        		  0 - offX, 0 - offY, graphics);
          paintWindow(splitX, 0, 176 - splitX, splitY, 
        		  0 + splitX, 0 - offY, graphics);
          paintWindow(0, splitY, splitX, 207 - splitY, 
        		  0 - offX, 0 + splitY, graphics);
          paintWindow(splitX, splitY, 176 - splitX, 207 - splitY, 
        		  0 + splitX, 0 + splitY, graphics);
        }
      }
      // Leaves graphics clipped to the whole view for later drawing.
      setScreenClip(0, 0, 176, 207, graphics);
      return;
    }    
    if(mapType == 2)
    {
      // Pieces stop 33 pixels short of the view's bottom, except in phase 3 with Game.flags[1]
      // clear.
      int bottomInset = (Game.phase2 == 3 && !Game.flags[1]) ? 0 : 33;
      graphics.setClip(0, 0, 176, 207 - bottomInset);
      for(int index = 0; index < cellCount; index++)
      {
        // A piece's screen position is its map pixel minus the scroll tile's pixel and the
        // sub-tile offset.
        int pieceScreenX = pieceX[index] - colPixels[scrollCol] - pixelOffX;
        int pieceScreenY = pieceY[index] - rowPixels[scrollRow % mapRows] - pixelOffY;
        // In mode 3, pieces above the scroll row are moved down one map height, so the repeated
        // map shows them again below.
        if(Game.gameMode == 3 && pieceY[index] < ((scrollRow % mapRows) - 1) * 12)
        {
          pieceScreenY += mapRows * 12;
        }
        // Pieces wholly outside the clipped view are skipped.
        if(pieceScreenX <= -12 || pieceScreenY <= -12 
          || pieceScreenX >= 176 || pieceScreenY >= 207 - bottomInset)
        {
          continue;
        }
        graphics.drawImage(pieceImages[typeToSlot[pieceTypes[index]]], pieceScreenX, pieceScreenY, 20);
      }
    }
  }
  
  /**
   * Draws the whole buffer at imgX, imgY, with the clip limiting it to one screen rectangle;
   * paintView calls this once per piece of a wrapped view.
   */
  public static final void paintWindow(int x, int y, int w, int h, 
    int imgX, int imgY, Graphics graphics)
  {
    setScreenClip(x, y, w, h, graphics);
    graphics.drawImage(mapBuffer, imgX, imgY, 20);
  }
  
  
  /**
   * Forces a camera reset and full buffer rebuild, then runs both paint passes onto mapGraphics;
   * type 1 maps skip all of it. Sets Game.flags[24] unless Game.flags[17] is set.
   */
  public final void refreshView()
  {
    if(mapType == 1)
    {
      return;
    }
    scrollReady = false;
    updateCamera();
    paintView(mapGraphics, true);
    paintView(mapGraphics, false);
    if(!Game.flags[17])
    {
      Game.flags[24] = true;
    }
  }
  
  /**
   * Converts a pixel position to its map cell and returns that cell's collision code. In mode 3
   * rows wrap modulo mapRows, matching the vertically repeated map.
   */
  private static final byte tileCodeAt(int x, int y)
  {
    int col = x / 12;
    int row = y / 12;
    if(Game.gameMode == 3)
    {
      row = row % mapRows;
    }
    int index = mapCols * row + col;
    byte tile;
    if((tile = tileIndex[index]) == 255)
    {
      return 0;
    }
    return collisionData[tile];
  }
  
  // The upper three bits of a collision code hold the surface type.
  private static final byte typeBits(byte bits)
  {
    // The & 7 removes sign-extended bits: code 0xA3 is byte -93, -93 >> 5 is -3, and -3 & 7 is 5,
    // the same as 163 >> 5.
    return (byte)(bits >> 5 & 7);
  }

  /**
   * Returns 1 when the collision code at the point has any of its low five bits set, else 0.
   * Points outside the map are clamped to the edge, so they read the nearest border cell.
   */
  public static final int isSolid(int x, int y) 
  {
    byte tile;
    if(x < 0)
    {
      x = 0;
    }
    if(y < 0)
    {
      y = 0;
    }
    if(x > maxPixelX)
    {
      x = maxPixelX;
    }
    if(y > maxPixelY)
    {
      y = maxPixelY;
    }
    tile = tileCodeAt(x, y);
    if((byte)(tile & 0x1F) == 0)
    {
      return 0;
    }
    return 1;
  }


  /**
   * Returns the first actor other than exclude whose current frame rectangle contains the point,
   * edges included, or -1. Filter 0 accepts every actor. Filter 1 accepts on-screen actors outside
   * kinds 0, 2, 14 and 16 and outside kind 5 type 2, and filter 2 accepts only kind 3.
   */
  public static final int findObjectAt(int x, int y, int exclude, byte targetType)
  {
    for(int index = 0; index < Game.actorCount; index++)
    {
      if(index == exclude || objects[index] == null)
      {
        continue;
      }
      if(!(targetType == 0 
    		|| (targetType == 1 && objects[index].kind != 2 && objects[index].kind != 0 
    		&& objects[index].kind != 14 && objects[index].kind != 16 
    		&& (objects[index].kind != 5 || objects[index].type != 2)) 
            || (targetType == 2 && objects[index].kind == 3)))
      {
        continue;
      }
      if(!(targetType != 1 || objects[index].onScreen))
      {
        continue;
      }
      Sprite sprite = objects[index].sprite;
      // The frame rectangle starts at the sprite position minus the frame's unsigned offsets; posX
      // 100 with offset 8 and width 16 spans x 92..108.
      short frame = Sprite.frameMap[sprite.sheet][sprite.frame][sprite.frameIndex];
      int left = sprite.posX - (Sprite.offsetX[sprite.sheet][frame] & 0xFF);
      int top = sprite.posY - (Sprite.offsetY[sprite.sheet][frame] & 0xFF);
      if(x >= left && x <= left + Sprite.frameWidth[sprite.sheet][frame] 
         && y >= top && y <= top + Sprite.frameHeight[sprite.sheet][frame])
      {  
        return index;
      }
    }
    return -1;
  }
  
  // Orientation of point p relative to the line a-b; collinear points return 1 past b, 0 on the segment, -1 behind a.
  public static final int crossSign(int ax, int ay, int bx, int by, int px, int py)
  {
    // With a (0,0) and b (4,0), p (2,1) gives 4*1 > 0 and so 1, p (6,0) lies on the line beyond b
    // and gives 1, and p (-2,0) gives -1.
    int dx1 = bx - ax;
    int dy1 = by - ay;
    int dx2 = px - ax;
    int dy2 = py - ay;
    if(dx1 * dy2 > dy1 * dx2)
    {
      return 1;
    }
    if(dx1 * dy2 < dy1 * dx2)
    {
      return -1;
    }
    if(dx1 * dx2 >= 0 && dy1 * dy2 >= 0)
    {
      if(dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2)
      {
        return 1;
      }
      return 0;	
    }
    return -1;
  }
  
  /**
   * Tests the horizontal edge from (x1, y) to (x2, y) against segment a-b; each must have the
   * other's end points on opposite sides or touching. The hit's x solves the line through a and b
   * at height y: -((ax-bx)*y + bx*ay - ax*by)/(by-ay). For example, a (0,0), b (4,4) and y 2 give
   * x 2. A horizontal a-b gives a zero denominator, and {-1, -1} marks no hit.
   */
  public static final int[] intersectHorizontal(int x1, int x2, int y,
    int ax, int ay, int bx, int by)
  {
    if(crossSign(x1, y, x2, y, ax, ay) * crossSign(x1, y, x2, y, bx, by) <= 0
       && crossSign(ax, ay, bx, by, x1, y) * crossSign(ax, ay, bx, by, x2, y) <= 0)
    {
      int spanX = x1 - x2;
      int constant = y * -1 * spanX;
      int spanY = by - ay;
      int spanX2 = ax - bx;
      int cross = bx * ay - ax * by;
      int denom = -(spanY) * spanX;
      if(denom == 0)
      {
        return new int[]{ -1, -1 };
      }
      int ix = (spanX * cross - spanX2 * constant) / denom;
      return new int[]{ ix, y };
    }
    return new int[]{ -1, -1 };
  }

  /**
   * Does the same for the vertical edge from (x, y1) to (x, y2), with y = -((by-ay)*x + bx*ay -
   * ax*by)/(ax-bx). For example, a (0,0), b (4,4) and x 3 give y 3; a vertical a-b gives no hit.
   */
  public static final int[] intersectVertical(int x, int y1, int y2, 
    int ax, int ay, int bx, int by)
  {
    if(crossSign(x, y1, x, y2, ax, ay) * crossSign(x, y1, x, y2, bx, by) <= 0
       && crossSign(ax, ay, bx, by, x, y1) * crossSign(ax, ay, bx, by, x, y2) <= 0)
    {
      int spanY = y2 - y1;
      int constant = x * -1 * spanY;
      int spanY2 = by - ay;
      int spanX = ax - bx;
      int cross = bx * ay - ax * by;
      int denom = spanY * spanX;
      if(denom == 0)
      {
        return new int[]{ -1, -1 };
      }
      int iy = (spanY2 * constant - spanY * cross) / denom;
      return new int[]{ x, iy }; 
    }
    return new int[]{ -1, -1 };
  }

  // Intersects the segment a-b with the four edges of the rectangle and keeps the hit nearest to a in x.
  public static final int[] nearestIntersection(int x1, int y1, int x2, int y2,
    int ax, int ay, int bx, int by)
  {
    // Edges are tested in the order top (y1), right (x2), bottom (y2), left (x1), and the offset
    // is a's x minus the hit's x. When the kept offset is negative, any larger offset replaces it;
    // when positive, any smaller one does; while it is 0, any hit does.
    int bestOffset = 0;
    int bestX = -1;
    int bestY = -1;
    int[] hitA;
    if((hitA = intersectHorizontal(x1, x2, y1, ax, ay, bx, by))[0] != -1)
    {
      bestX = hitA[0];
      bestY = hitA[1];
      bestOffset = ax - hitA[0];
    }
    int[] hitB;
    if((hitB = intersectVertical(x2, y1, y2, ax, ay, bx, by))[0] != -1)
    {
      if((bestOffset < 0 && ax - hitB[0] > bestOffset)
        || (bestOffset > 0 && ax - hitB[0] < bestOffset) 
        || bestOffset == 0)
      {
        bestX = hitB[0];
        bestY = hitB[1];
        bestOffset = ax - hitB[0];
      }
    }
    int[] hitC;
    if((hitC = intersectHorizontal(x2, x1, y2, ax, ay, bx, by))[0] != -1)
    {
      if((bestOffset < 0 && ax - hitC[0] > bestOffset)
        || (bestOffset > 0 && ax - hitC[0] < bestOffset) 
        || bestOffset == 0)
      {
        bestX = hitC[0];
        bestY = hitC[1];
        bestOffset = ax - hitC[0];
      }
    }
    int[] hitD;
    if((hitD = intersectVertical(x1, y2, y1, ax, ay, bx, by))[0] != -1)
    {
      if((bestOffset < 0 && ax - hitD[0] > bestOffset)
        || (bestOffset > 0 && ax - hitD[0] < bestOffset) 
        || bestOffset == 0)
      {
        bestX = hitD[0];
        bestY = hitD[1];
      }
    }
    return new int[]{ bestX, bestY };
  }

  /**
   * Returns the actor whose frame rectangle the segment crosses, chosen by the x-offset comparison
   * used in nearestIntersection, or -1. Filter 1 here also leaves out kinds 3, 7 and 15. An
   * exclude of -1 is replaced by the actor standing at the start point.
   */
  public static final int findObjectNear(int x1, int y1, int x2, int y2, 
    byte type, short exclude)
  {
	if(exclude == -1)
    {
      exclude = (short)(findObjectAt(x1, y1, -1, (byte)(0)));
    }
    int bestOffset = 0;
    int bestIndex = -1;
    for(int index = 0; index < Game.actorCount; index++)
    {
      int[] hit;
      if(index == exclude || objects[index] == null)
      {
        continue;
      }
      if(!(type == 0 
        || (type == 1 && objects[index].kind != 2 && objects[index].kind != 0 
            && objects[index].kind != 7 && objects[index].kind != 14 
            && objects[index].kind != 16 && objects[index].kind != 15 
            && (objects[index].kind != 5 || objects[index].type != 2) 
            && objects[index].kind != 3)
        || (type == 2 && objects[index].kind == 3)))
      {
        continue;
      }
      if(!(type != 1 || objects[index].onScreen))
      {
        continue;
      }
      if((hit = rayHit(x1, y1, x2, y2, index))[0] == -1)
      {
    	continue;  
      }
      if((bestOffset < 0 && x1 - hit[0] > bestOffset)
        || (bestOffset > 0 && x1 - hit[0] < bestOffset) 
        || bestOffset == 0)
      {
        bestIndex = index;
        bestOffset = x1 - hit[0];
      }
    }
    return bestIndex;
  }
  
  /**
   * Builds the actor's current frame rectangle as findObjectAt does and intersects the segment
   * with it.
   */
  public static final int[] rayHit(int x1, int y1, int x2, int y2, int index)
  {
    Sprite sprite;
    sprite = objects[index].sprite;
    short frame = Sprite.frameMap[sprite.sheet][sprite.frame][sprite.frameIndex];
    int left = sprite.posX - (Sprite.offsetX[sprite.sheet][frame] & 0xFF);
    int top = sprite.posY - (Sprite.offsetY[sprite.sheet][frame] & 0xFF);
    return nearestIntersection(left, top, left + Sprite.frameWidth[sprite.sheet][frame], 
      top + Sprite.frameHeight[sprite.sheet][frame], x1, y1, x2, y2);
  }
   
  // Walks the line with Bresenham's algorithm and returns the first blocking point, or the end point.
  public static final int[] traceLine(int x1, int y1, int x2, int y2, byte stopType, boolean markTrigger)
  {
    // Stop type -1 returns the start at once. Each step moves first and then checks the new cell,
    // so the start point is never tested. Stop type 0 halts at any cell with low bits set, and 5
    // at such a cell whose type bits are 1 or 2. Any other value halts at such a cell whose type
    // bits equal it.
    int spare = 0;
    if(stopType == -1)
    {
      return new int[]{ x1, y1 };
    }
    int dy = y2 - y1;
    int dx = x2 - x1;
    int stepX = 1;
    int stepY = 1;
    if(dx < 0)
    {
      dx = -dx;
      stepX = -1;
    }
    if(dy < 0)
    {
      dy = -dy;
      stepY = -1;
    }
    int dx2 = dx << 1;
    int dy2 = dy << 1;
    // x-major case: from (0,0) to (4,2), dx2 is 8, dy2 is 4 and err starts at 0, and the steps
    // visit (1,1), (2,1), (3,2), (4,2).
    if(dx2 > dy2)
    {
	  int err = dy2 - (dx2 >> 1);
	  while(x1 != x2)
	  { 
        if(err >= 0)
        {
          y1 += stepY;
          err -= dx2;
        }
        x1 += stepX;
        err += dy2;
        if(stopType != -1 && isSolid(x1, y1) != 0)
        {
          if(stopType == 0)
          {
            return new int[]{ x1, y1 };
          }
          else
          {
            byte tileType = typeBits(tileCodeAt(x1, y1));
            if(stopType == 5)
            {
              if(tileType != 1 && tileType != 2)
              {
                continue;
              }
              return new int[]{ x1, y1 };
            }
            if(tileType == stopType)
            {
              return new int[]{ x1, y1 };
            }
          }
        }
	  }
	}
    else
    {
      int err = dx2 - (dy2 >> 1);
      while(y1 != y2)
      {
        if(err >= 0)
        {
          x1 += stepX;
          err -= dy2;
        }
        y1 += stepY;
        err += dx2;
        if(stopType != -1 && isSolid(x1, y1) != 0)
        {
          if(stopType == 0)
          {
            return new int[]{ x1, y1 };
          }
          else
          {
            byte tileType = typeBits(tileCodeAt(x1, y1));
            if(stopType == 5)
            {
              if(tileType != 1 && tileType != 2)
              {
                continue;
              }
              return new int[]{ x1, y1 };
            }
            if(tileType == stopType)
            {
              return new int[]{ x1, y1 };
            }
          }
        }
      }		
    }
	// Only a trace that reaches its end point, with Game.flags[19] set and markTrigger true, sets
	// Game.flags[13].
	if(Game.flags[19] && markTrigger)
    {
      Game.flags[13] = true;
    }
    return new int[]{ x2, y2 };
  }
}
