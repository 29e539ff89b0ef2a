/*
 * Holds the game's shared static state and runs the main loop, one frame per run() call: each
 * frame repaints synchronously, waits out the frame budget, then queues itself again on the
 * display. initGame2 resets sprite, slot, item and flag state before play, and resetDirtyFlags
 * marks the bottom-panel slots for redrawing. drawScreen paints the 24-pixel panel under the
 * playfield, choosing its layout by mode3 and by entries of flags that other code sets. moveBy
 * moves the player sprite or swings it around a holder sprite, while updateCamera points the
 * camera at the selected sprite, at the midpoint with the player, or steps it towards (targetX,
 * targetY). loadResource reads length-prefixed resource files into byte arrays.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/** 
 *
 * Main loop for game play
 */

public final class GameCanvas extends Canvas implements Runnable {

    public static int pendingSlot = -1;

    public static GameWorld level = null;

    // Camera position in the level
    public static int cameraX = 0;
    public static int cameraY = 0;

    /**
     * In this code index 8 turns on stepping the camera towards the target, 9 requests a status
     * draw, 10 and 11 request a panel redraw, and 20 makes the camera update set 19, which then
     * stops moveBy from calling clampCamera.
     */
    public static boolean[] flags = new boolean[28];

    public static byte difficulty = 3;

    public static Player players[] = null;

    public static final short glyphAdvance[];
    public static final short frameOffsets[];
    public static final short altOffsets[];
    public static final short altSizes[];
    public static final byte cellTypes[];
    public static final byte cellFlags[];

    public static int scrollX;
    public static int scrollY;
    public static int cursorRow;
    public static int inputLocked;
    public static boolean dirty;
    public static short cursorIndex;

    public static boolean[] enabledActions;

    public static short columnX[];
    public static short columnY[];

    private static byte timerA;
    private static byte timerB;

    public static final byte saveRecord[];

    public static InputStream resourceStream;
    public static int binCount;

    public static boolean exitRequested;
    public static boolean paused;
    public static int exitCode;

    public static byte mode3;

    public static long startTime;
    public static byte dirX;
    public static Random random;

    // Line stepping state used to move the camera towards (targetX, targetY)
    public static int errorAccum;
    /**
     * Added to the camera coordinates on each stepping iteration; deltaX and deltaY are compared
     * to pick which axis advances every iteration.
     */
    public static int stepX;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    public static int deltaY;
    public static int deltaX;

    /**
     * raiseScrollSpeed adds 2 while it is below 44, and scrollStep turns it into a move of
     * (scrollSpeed >> 1) + 1 pixels, so 44 gives 23 pixels.
     */
    public static short scrollSpeed;
    public static int frame;
    public static int bonusPoints2;
    public static int prevActionState;
    public static boolean[] slotDirty;

    // Message box blinking state
    public static int blinkFrames;
    /**
     * Blink phase counter for the message box: text is drawn while it is even, and the message
     * ends when it reaches zero.
     */
    public static int blinkPhases;
    /**
     * Vertical gap in pixels between message lines and around them, filled in by showMessage.
     */
    public static int lineSpacing;

    public static final short offsetTable[];
    public static int menuCount;
    public static int gridWidth;
    public static boolean[] achievements;
    public static boolean[] handled;
    public static Image images[];

    public static byte mapData[];
    public static short eventPointCount;
    public static short activeIndex;
    public static int barSize;

    public static byte selectedIndex;
    private static int[] hitCounts;

    public static byte commandCount;
    public static Sprite player;
    public static Sprite auxSprite;

    public static byte currentCharacter;

    public static Sprite headerSprite;
    public static Sprite characterSprite;

    public static int messageY;

    public static short actionTimer;

    public static byte actionDelay;

    public static short[] buttonHeld;

    public static short[] bestScores;

    public static short totalScore;

    public static final short animSpeeds[];
    public static final short animStartFrames[];
    public static byte[] patrolSteps;

    public static boolean drawing;

    /**
     * Frame budget multiplier: run waits frameDelay * 1000 / 12 ms per frame, so 1 gives 83 ms.
     */
    public int frameDelay = 1;

    public static int eventCounter;
    public static int lineCount;
    private static String lines[];
    private static int lightningTimer;

    /**
     * Resets per-level state before play; random must already be set because it is used for
     * lightningTimer, and currentCharacter must be set because it indexes cellTypes.
     */
    private static void initGame2()
    {
    	if (mode3 == 3)
            Sprite.bonusLimit = 15;
    	// Set for every character except character 0.
    	flags[25] = (currentCharacter != 0);
    	actionDelay = -1;
    	if (cellTypes[currentCharacter] == 1)
    		initLines();
        // Sprite bounds for this layout, extending past the 132-pixel-wide playfield on each side.
        Sprite.offsetBase = -10;
        Sprite.boundLeft = -28;
        Sprite.boundTop = -21;
        Sprite.boundRight = 130;
        Sprite.boundBottom = 98;
        Sprite.selectedSlot = -1;
        Sprite.slotOffset = 0;
        // Copies the default value and limit into each of the three slots so earlier play does not
        // carry over.
        for (int i = 0; i < 3; i++) {
            Sprite.slotValues[i] = Sprite.defaultSlotValues[i];
            Sprite.slotLimits[i] = Sprite.defaultSlotLimits[i];
        }
        Sprite.maxCharges = 4;
        Sprite.charges = 4;
        
        for (int i = 0; i < 3; i++)
            Sprite.slotUsed[i] = false;
    
        prevActionState = 0;
        flags[9]  =(mode3 != 3);
        // Must be allocated before resetDirtyFlags, which loops over its length and sets every
        // entry so the first drawScreen redraws all three slots.
        slotDirty = new boolean[3];
        resetDirtyFlags();
        Sprite.needsRedraw = true;
        clearSpriteFlags();
        achievements = new boolean[7];
        handled = new boolean[3];
        // achievements[0] starts true in mode 3 and false in every other mode.
        if (mode3 == 3) 
        	achievements[0] = true;
        else
        	achievements[0] = false;
        Sprite.itemTypes =new byte[9];
        Sprite.itemX = new short[9];
        Sprite.itemY = new short[9];
         
        
        for(int i = 0; i < 9; i++)
        {
            Sprite.itemX[i] = Sprite.itemY[i] = Sprite.itemTypes[i] = 0;
        }
       
        
        Sprite.counters[0] = Sprite.counters[1] = Sprite.counters[2] = 0;
        flags[20] = flags[19] = flags[13] = false;
        // In mode 4, flags[20] makes updateCamera set flags[19] on its next pass.
        if (mode3 == 4)
        	flags[20] = true;

        actionTimer =0;
        // nextInt() % 300 lies in -299..299, so after abs the result runs from -300 down to -599.
        lightningTimer = -(300 + Math.abs(random.nextInt() % 300));
        flags[11] = true;
        flags[14] = true;
        
        // -1 means no active index; while it is 0 or more, drawScreen and updateCamera return
        // early.
        activeIndex = -1;
        bonusPoints2 = -1;
        frame = -1;
    }

    
    
    
    
    public final void run() // one frame of the game loop
    {
        // Cleared at the start of each frame, so an exit only happens when it is set during this
        // frame's repaint.
        exitRequested = false;
        long time = 0L;
        if (!exitRequested && !paused) {
            Thread.yield();
            if (inputLocked > 0)
                inputLocked--; // count down input lock delay

            // This local shadows the static startTime field and times only this frame.
            long startTime = System.currentTimeMillis(); // before render
            drawing = true;
            // serviceRepaints blocks until paint has finished, so the wait below counts rendering
            // time as part of the frame.
            repaint();
            serviceRepaints();
            drawing = false;
            // With frameDelay 1 this is 1000 / 12 = 83 ms, about twelve frames a second.
            int delay = frameDelay * 1000/ 12;
            // Busy-waits with yields until the budget has passed; a frame slower than the budget
            // skips the wait.
            while (System.currentTimeMillis() - startTime < delay) {
                Thread.yield();
            }         
        }
        if (exitRequested) {
            CMIDlet.instance.destroyApp(true);
            return;
        }
        // Queues the next frame on the display's event thread; the loop goes on for as long as
        // each frame queues this call again.
        CMIDlet.display.callSerially(this);
    }

    // Calls read() until the buffer is full
    private static void readFully(InputStream in, byte[] b) throws IOException 
    {
        // len counts the bytes read so far; each read asks only for the part of the buffer still
        // empty.
        int len = 0;
        while (len < b.length) len += in.read(b, len, b.length - len);
    }


    
    /**
     * Returns null when anything fails, such as a missing resource, because data keeps its initial
     * value.
     */
    public static byte[] loadResource(String url)
    {
        byte data[] = null;
        // url.getClass() is String, so the path is resolved by String's class, and an absolute
        // path like "/texts.bin" is looked up from the resource root.
        try {
            // Get stream
            resourceStream = url.getClass().getResourceAsStream(url);
            
            // Read first four bytes for length
            int len = (resourceStream.read() & 0xFF) + 
                    ((resourceStream.read() & 0xFF) << 8) + 
                    ((resourceStream.read() & 0xFF) << 16) + 
                    ((resourceStream.read() & 0xFF) << 24);

            // The four header bytes are little-endian, so bytes 0x10, 0x02, 0, 0 give 0x210 = 528;
            // for "/texts.bin" the count is 4 less than this header value.
            if (url.equals("/texts.bin"))
                len -= 4;
            data = new byte[len];
            readFully(resourceStream, data);
            resourceStream.close();
            // Clearing the shared field means a later caller never sees a closed stream.
            resourceStream = null;
        }
        catch (Exception e) { }
        return data;
    }
    
    /**
     * Skips drawing when the target rectangle lies wholly off the 132x176 screen; the bottom edge
     * is tested only when fullScreen is false.
     */
    public static void drawSprite(Graphics g, byte e, int xSrc, int ySrc, int width, int height, int xDest, int yDest, int flip, boolean fullScreen)
	{
		if (xDest + width >= 0 && yDest + height >= 0 && xDest < 132 && (yDest < 176 || fullScreen))
		{

		// Mirrors the source x within the image: width 64, xSrc 8, region 16 gives 64 - 8 - 16 =
		// 40; drawRegion is still called with no transform.
		if (flip != 0)
		{
			xSrc = images[e].getWidth() -xSrc;
			xSrc -= width;
		}
        int imageWidth = images[e].getWidth();
        int imageHeight = images[e].getHeight();
        // Trims the region so it never reads past the image's right or bottom edge.
        if (xSrc + width > imageWidth)
            width = imageWidth - xSrc;
        if (ySrc + height > imageHeight)
            height = imageHeight - ySrc;
         g.drawRegion(images[e], xSrc, ySrc, width, height, 0, xDest, yDest, Graphics.TOP|Graphics.LEFT);

		// Resets the clip after each draw: the whole screen for fullScreen or exitCode 3, 5 or 7,
		// the strip from y 31 to 99 in mode 1, unchanged in mode 2, and the 152-pixel playfield
		// otherwise.
		if (!fullScreen)
		{
			if (exitCode == 3 || exitCode == 5 || exitCode == 7) g.setClip(0, 0, 132, 176);
			else if (mode3 == 1) g.setClip(0, 31, 132, 68);
			else if (mode3 == 2) {}
			else g.setClip(0, 0, 132, 152);
		}
		else g.setClip(0, 0, 132, 176);
		}
	}
    
    // Wraps the text into lines and starts the blinking message box
    public static void showMessage(int textIndex)
    {
    	// Reset first so an unknown text index leaves no old lines counted.
    	lineCount = 0;
     	String count = getText(textIndex);  
    	if (count != null)
    	{
    		wrapText(count, 126);
         	lineSpacing =(24 - lineCount * 7) / (lineCount + 1);
    		// Frames left in the current blink phase.
    		blinkFrames =6;
    		// Twice the number of show phases, one more per extra line: one line gives 6, three
    		// lines give 10.
    		blinkPhases =(3 + (lineCount > 1 ? lineCount -1 : 0 )) << 1;
    	}
    	else blinkFrames = blinkPhases = 0;
    }
    
    /**
     * Returns true while a message is showing, and drawScreen then skips the rest of the panel.
     */
    private static boolean drawMessage(Graphics g)
	 {
	  if (blinkPhases > 0 )
	  { 
	   g.setClip(0, 152, 132, 24);
	   
	   g.setColor(0);
	   g.fillRect(0, 152,132, 24);
	   drawHud(g);
	   // Text appears only on even phases, so a count starting at 6 shows the text, hides it, and
	   // so on.
	   if ((blinkPhases & 0x1) == 0) {
	    // Draw message
	    int y = 152 + lineSpacing; // at this line
	    for (int i = 0; i < lineCount; i++) {
	     drawText(g, lines[i], 0, y, (byte)4, 1, 132);
	     // increment to next line
	     y += 7 + lineSpacing;
	    }
	   }
	   // Decrement the count by which to show the message
	   blinkFrames--;
	   // Starting from 6 the text is visible for seven frames (5 down to -1); odd phases restart
	   // from 3 and stay blank for four.
	   if (blinkFrames < 0) {
	    blinkPhases--;
	    blinkFrames =((blinkPhases & 0x1) == 0) ? 6 : 3;
	   }
	   if (blinkPhases <= 0) {
	    // Asks drawScreen to repaint the panel now that the message is gone.
	    flags[11] =true;
	   }
	   return true;
	  }
	  return false;
    }
    
    
    
    /**
     * slotDirty must already be allocated; each true entry makes drawScreen redraw that slot
     * once and then clear it.
     */
    public static void resetDirtyFlags()
    {
        for(int i = 0 ;i < slotDirty.length; ++i)
            slotDirty[i] = true;
    }

    private static void drawHud(Graphics g)
 	{   	
 		// Places the panel sprite 152 pixels below the camera origin, the top of the 24-pixel
 		// strip.
 		auxSprite.setPosition(cameraX, cameraY + 176 - 24);
 		// Type 12 uses animation 11 and every other type uses animation 4.
 		auxSprite.anim.setAnimation((auxSprite.type == 12) ? 11 : 4, 0 );
 		auxSprite.anim.draw(g, 0);
 	}

    private static void drawScreen(Graphics g)
	  {
	   if (mode3 == 0 || mode3 == 3 || mode3 == 4) 
	   {
	    // If message is ready to show, show it

	    if (drawMessage(g) == true)
	     return;
	    
	    // Nothing else on the panel is drawn while an active index is set.
	    if (activeIndex >= 0)
	    {
	    	return;
	    }

	    Sprite activeSprite = GameWorld.sprites[selectedIndex];
        // Hit or flash timers, action state 7, a missing selected sprite or a busy timer at zero
        // all force a full panel repaint.
        if (Sprite.hitTimer > 0 || Sprite.flashTimer > 0 || prevActionState == 7
                || activeSprite == null || activeSprite.busyTimer <= 0) {
            flags[12] = flags[11] = true;
        }

	    // Clear the drawHud clip
	    g.setClip(0, 152, 132, 24);
	    if (flags[19]) {
            flags[11] = true;
	    }

        // With no repaint requested, only the status is drawn, and only once for each flags[9]
        // request.
        if (!flags[11] && !flags[10] && mode3 != 4) {
            if (flags[9] && mode3 != 4) {
                Sprite.drawStatus(g);
                flags[9] = false;
            }
        } else {
            g.setColor(0);
            if (activeSprite != null) {
                if (mode3 == 3)
                    Sprite.drawModePanel(g);
                else
                    Sprite.drawPanel(g);
            }
            // Both requests are consumed here so the full panel is not redrawn every frame.
            flags[10] = flags[11] = false;
        }

	    if (activeSprite != null) {
            if (activeSprite.hurtTimer > 0)
                drawBorder(g);

            // Mode 3 shows the variant's animation and a 45-pixel bar; modes 0 and 4, or
            // flags[19], show the sprite's state animation.
            if (mode3 == 3) {
                auxSprite.anim.animation = auxSprite.variant + 1;
                if(slotDirty[0]) {
                    Sprite.drawBar(g, (byte)0, (short) 49, (short) 162, (short) 45, (short) 2);
                    slotDirty[0] = false;
                }
                activeSprite.refresh();                
            }
            else if (mode3 == 0 || mode3 == 4 || flags[19]) {
                auxSprite.anim.setAnimation(6 + activeSprite.state, 0);

                if (mode3 != 4) {
                    // Redraws only the slots marked in slotDirty and clears each mark, so a
                    // slot is drawn again only after it is marked.
                    for (byte i = 0; i < 3; i++) {
                        if (slotDirty[i]) {
                            Sprite.drawSlot(g, i);
                            slotDirty[i] =false;
                        }
                    }
                }
            }
	    	g.setClip(0, 0, 132, 176);
	    	auxSprite.setPosition(cameraX, cameraY + 176 - 24);
	    	auxSprite.anim.draw( g, 0);
   	    	}
	   }
	   
	  else if (mode3 == 1 || mode3 == 2) 
	  {
	  // flags[10] repaints the panel background once; animation 1 is used in mode 2 and 0 in mode
	  // 1.
	  if (flags[10])
	  { 
	   int frameIndex =(mode3 == 2 ? 1 : 0);
	   auxSprite.anim.animation = frameIndex;
	   g.setClip(0, 152, 132, 24);
	   g.setColor(0);
	   g.fillRect(0, 152,132, 24);
	   auxSprite.setPosition(cameraX, 152);
	   auxSprite.anim.draw(g, auxSprite.anim.frame);
	   flags[10] = false;
	  }
	  // The bar is redrawn only when entry 0 is marked, and the mark is cleared so it is not
	  // redrawn each frame.
	  if (slotDirty[0]) {
          Sprite.drawBar(g, (byte) 0, (short) 9, (short) 163, (short) 52, (short) 4);
	   slotDirty[0] = false;
	   auxSprite.anim.animation = 2;
	   auxSprite.setPosition( cameraX, 152);
	   auxSprite.anim.draw(g, auxSprite.anim.frame);
	  }
	  auxSprite.anim.animation = 3;
	  auxSprite.setPosition(cameraX, 152);
	  auxSprite.anim.draw(g, auxSprite.anim.frame);
	  // Shows buttonHeld[0] minus bestScores[0], positioned from part 0 of part set 2 of actor 18;
	  // the & 255 reads the stored x as unsigned.
	  drawText(g, "" +(buttonHeld[0] - bestScores[0]) + "", 
			  (Actor.partX[18][3 - 1][0] & 255) + Actor.moduleWidth[18][Actor.partModule[18][3-1][0]] / 3, 
			  152 + Actor.partY[18][3 - 1][0], (byte) 4, 4, 20);
	  // Mode 2 also prints buttonHeld[4] beside part 1 of the same part set.
	  if (mode3 == 2) drawText(g, "" + buttonHeld[4] + "", 
			  (Actor.partX[18][3 - 1][1] & 255) + (Actor.moduleWidth[18][Actor.partModule[18][2][1]] >> 1), 
			  152 + Actor.partY[18][3 - 1][1], (byte) 4, 4, 20);
		    
	  // In mode 2, sprite 0 being hurt draws the border.
	  if (GameWorld.sprites[0] !=null)
	  if (mode3 == 2 &&  GameWorld.sprites[0].hurtTimer > 0) 
	   drawBorder(g);
	    	   }					
	}

	
	// Draws a red border around the visible screen area
	private static void drawBorder(Graphics g)
	{
		g.setClip(0, 0, 132, 152);
		g.setColor(16711680);
		// Mode 2 shortens the border to 136 pixels so it ends above the bottom 16 rows of the
		// playfield.
		int height = 152;
		if (mode3 == 2)
			height -= 16;
		g.fillRect(0, 0, 132, 4);
		g.fillRect(0, 0, 4, height);
		g.fillRect(0, height - 4, 132, 4);
		g.fillRect(132 - 4, 0, 4, height);
	}

    // Keeps the player within one screen of the selected sprite
    private static void clampCamera()
    {
        // The old position is kept so dirty is set only if the clamp moves the player.
        int oldScrollX = player.anim.x;
        int oldScrollY = player.anim.y;
        
        // Origin and size come from the first frame of the player's current animation; the & 255
        // reads origins as unsigned.
        short fx1 = (short)(Actor.frameOriginX[player.type][Actor.animFrames[player.type][player.anim.animation][0]] & 255);
        short fy1 = (short)(Actor.frameOriginY[player.type][Actor.animFrames[player.type][player.anim.animation][0]] & 255);
        short fw1 = Actor.frameWidth[player.type][Actor.animFrames[player.type][player.anim.animation][0]];
        short fh1 = Actor.frameHeight[player.type][Actor.animFrames[player.type][player.anim.animation][0]];
    
        // Bounding box x2..s2 and y2..t2 of the selected sprite's first animation frame.
        short x2 = (short) (GameWorld.sprites[selectedIndex].anim.x - (Actor.frameOriginX[GameWorld.sprites[selectedIndex].type][Actor.animFrames[GameWorld.sprites[selectedIndex].type][GameWorld.sprites[selectedIndex].anim.animation][0]] & 255));
        short y2 = (short) (GameWorld.sprites[selectedIndex].anim.y - (Actor.frameOriginY[GameWorld.sprites[selectedIndex].type][Actor.animFrames[GameWorld.sprites[selectedIndex].type][GameWorld.sprites[selectedIndex].anim.animation][0]] & 255));
        short s2 = (short) (x2 + Actor.frameWidth[GameWorld.sprites[selectedIndex].type][Actor.animFrames[GameWorld.sprites[selectedIndex].type][GameWorld.sprites[selectedIndex].anim.animation][0]]);
        short t2 = (short) (y2 + Actor.frameHeight[GameWorld.sprites[selectedIndex].type][Actor.animFrames[GameWorld.sprites[selectedIndex].type][GameWorld.sprites[selectedIndex].anim.animation][0]]);
        
         // If the player's frame and the sprite's box span more than 132 pixels, the player is
         // pulled in: s2 300, fw1 20, fx1 10, x 150 gives 160, so x becomes 178 and the span is
         // exactly 132.
         if (s2 - player.anim.x + fw1 - fx1 > 132)
            player.anim.x = s2 + fw1 - fx1 - 132;
        else if (player.anim.x - x2 + fw1 - fx1 > 132)
            player.anim.x = x2 - fw1 + fx1 + 132;  
        // Same rule vertically, with 176 - 24 = 152 pixels of playfield.
        if (t2 - player.anim.y + fh1 - fy1 > 152)
            player.anim.y = t2 + fh1 - fy1 - 176 + 24;
        else if (player.anim.y - y2 + fh1 - fy1 > 152)
            player.anim.y = y2 - fh1 + fy1 + 176 - 24;
               
        if (oldScrollX != player.anim.x  ||  oldScrollY != player.anim.y)
            dirty = true;
    }
   
  // Updates the camera position for the current frame
   private static void updateCamera()
  {
	  int newX = 0, newY = 0;
	  Sprite activeSprite = GameWorld.sprites[selectedIndex];
	  if (mode3 == 0 || mode3 == 3 || mode3 == 4) 
	  {
		  if (activeSprite == null) 
			  return;
          newX =activeSprite.anim.x;
          newY =activeSprite.anim.y;
          // State 3 centres the camera on the sprite, using half the 132x152 playfield (66, 76)
          // and clamping to 0..maxScroll on each axis.
          if (activeSprite.state == 3)
          {            
        	  newX -= 66;
              if (newX < 0)
            	  newX = 0;
              if (newX > GameWorld.maxScrollX) 
            	  newX = GameWorld.maxScrollX;
              newY -= 76;
              if (newY <= 0) 
            	  newY = 0;
              else if (newY >= GameWorld.maxScrollY) 
            	  newY = GameWorld.maxScrollY;        	  
          } 
          else
          {
              // Without camera stepping the view is centred on the midpoint between the player and
              // the sprite.
              if(!flags[8])
              {
                  if(activeIndex >= 0)
                      return;
                  int lifeX = player.anim.x;
                  int lifeY = player.anim.y;
                  // Half the gap is taken from the larger value, so the midpoint rounds up: 200
                  // and 101 give 200 - 49 = 151.
                  newX = lifeX > newX ? lifeX - ((lifeX - newX) / 2) : newX - ((newX - lifeX) / 2);
                  newY = lifeY > newY ? lifeY - ((lifeY - newY) / 2) : newY - ((newY - lifeY) / 2);
                  if (activeSprite.state == 1 && flags[19])
                  {
                	  newX = player.anim.x;
                	  newY = player.anim.y;
                  }
                  newX -= 66;
                  newY -= 76;  
                  // clampCamera runs unless the sprite is in state 1 with flags[20] set.
                  if (!(activeSprite.state == 1 && flags[20]))
                  	clampCamera();
            	  if (flags[20]) flags[19] = true;  
                  if (newX < 0)
                      newX = 0;
                  else if (newX > GameWorld.maxScrollX) 
                      newX = GameWorld.maxScrollX;
                  if (newY <= 0) 
                      newY = 0;
                  else if (newY >= GameWorld.maxScrollY) 
                      newY = GameWorld.maxScrollY;          
              } 
              else 
              {
                  // Step the camera along a line towards the target
                  int h = Math.abs(cameraY - targetY), w = Math.abs(cameraX - targetX);
                  // Within 11 pixels on both axes the stepping ends and the camera stays where it
                  // is this frame.
                  if(h < 11 && w < 11)
                  {
                      flags[8] = false;
                      return;
                  }
                  // Error-accumulator line stepping along the axis with the larger delta, at most
                  // 11 iterations per frame; errorAccum decides when the minor axis also steps.
                  int v9 = 11;
                  newX = cameraX;
                  newY = cameraY;
                  if(deltaX > deltaY)
                  {
                      while(newX != targetX && v9 > 0)
                      {
                          if(errorAccum >= 0)
                          {
                              newY += stepY;
                              errorAccum -= deltaX;
                          }
                          newX += stepX;
                          errorAccum += deltaY;
                          v9--;
                      }
                  } else
                  {
                      while(newY != targetY && v9 > 0)
                      {
                          if(errorAccum >= 0)
                          {
                              newX += stepX;
                              errorAccum -= deltaY;
                          }
                          newY += stepY;
                          errorAccum += deltaX;
                          v9--;
                      }
                  }
              }
          }
	  }
	  else
      {
		  // Only mode 1 scrolls, and only horizontally; cameraY is set to 0 because newY is never
		  // changed in this branch.
		  if(mode3 != 1) return;
		  newX = player.anim.x;
          newX -= 66;
          if(newX < 0)
         	 newX = 0;
          if(newX > GameWorld.maxScrollX)
         	 newX = GameWorld.maxScrollX;
      }

	  cameraX =newX;
	  cameraY =newY;    
 }

   private static void raiseScrollSpeed()
   {
	   // Adds 2 only while below 44, so even starting values stop at 44.
	   if (scrollSpeed < 44)
	      scrollSpeed += 2;
   }
   public static boolean hasClearPath(boolean checkObstacles, int moveDir) 
    {
        final int wax = GameWorld.sprites[selectedIndex].anim.x;
        final int way = GameWorld.sprites[selectedIndex].anim.y;
        // Position of the selected sprite on screen
        int relX= wax - cameraX;
        int relY= way - cameraY;
        
        // With checkObstacles, false is returned only when the cursor is off the 132x152
        // playfield; otherwise the result is true.
        if (checkObstacles) {
            if (player.cursorX < 0 || player.cursorY < 0 ||
                    player.cursorX > 132 || player.cursorY > 152)
                return false;
            int dx=  relX- player.cursorX;
            int dy = relY - player.cursorY;
            int d = dx* dx+ dy* dy;
            // 841 is 29 squared, so within about 29 pixels of the sprite the cursor is pushed 4
            // pixels vertically when moving, or horizontally by 4 or 10 depending on the sprite's
            // animation.
            if (d < 841+ 2  ) {
                if (moveDir != 0) { 
                    if (player.cursorY < relY)
                        player.cursorY-=4;
                    else
                    	player.cursorY+=4;
                } else {
                   if (GameWorld.sprites[selectedIndex].anim.animation == 6 || GameWorld.sprites[selectedIndex].anim.animation == 0)
                         eventCounter = 4;
                    else {
                    	eventCounter = 10;
                    }   
                    if (player.cursorX < relX) 
                    	player.cursorX-=eventCounter;
                    else
                    	player.cursorX+=eventCounter;
                }
            }
            return true;
        }
        // keep the cursor on screen
        if (player.cursorX< 0)
        	player.cursorX= 0;
        if (player.cursorY < 0)
        	player.cursorY= 0;
        if (player.cursorX>= 132)
        	player.cursorX=131;
        if (player.cursorY>= 152)
        	player.cursorY=151;
        return true;
    }
   
    // Maps a quantized angle in degrees to an animation direction
    private static int keyToDirection(int code)
    {
        // Character literals compare by code value, so angle 90 matches 'Z' and gives 1, and 45
        // matches '-' and gives 4; any other angle gives 0.
        switch (code) {
            case '-': return 4;
            case 'Z': return 1;
            case 'P': return 2;
            case 'A': return 3;
            case 's': return 6;
            case '\u0087': return 5;
            case 'd': return 7;
        }
        return 0;
    }
    
    private static int scrollStep(int dir) 
    {
        // Keeps the sign of dir: scrollSpeed 10 gives 6 or -6, and 0 gives 1 or -1.
        if (dir > 0) return (scrollSpeed >> 1)+ 1;
        else if (dir == 0) return 0;
        else return -(scrollSpeed >> 1)- 1;           
    }
    
	public static void moveBy(int xInc, int yInc)
	{
		Sprite activeSprite = GameWorld.sprites[selectedIndex];
		// In mode 3 only the cursor moves, and the move is undone when hasClearPath reports it off
		// the playfield.
		if (mode3 == 3)
		{
			player.cursorX += xInc;
			player.cursorY += yInc;
			if (!hasClearPath(true, xInc))
			{
				player.cursorX -= xInc;
				player.cursorY -= yInc;
			}
			syncPointer();
			return;
		}
		int posX = 0;
		int dx = 0, dy = 0;
			 
		boolean carry = false;
		Sprite holder = null;
		
		// The player is carried by another sprite
		if (activeSprite != null 
				&& activeSprite.action == 12 
				 && activeSprite.type != 11)
		{
			carry = true;	
		}
		flags[14] =true;
		dx = scrollStep(xInc); 
		dy = scrollStep(yInc); 

		if (carry)
		{
			holder = GameWorld.sprites[activeSprite.holderIndex];
			holder.reach[0] -= dy;
			// While held, vertical input changes the holder's reach and horizontal input turns its
			// angle 5 degrees against the sign of xInc.
			dx = xInc == 0 ? 0 : xInc > 0 ? -5 : 5;
			holder.angle += dx;
		}
		else
		{
			player.anim.x += dx;
			player.anim.y += dy;
		}		
		
    	if (mode3== 4 || mode3== 0)
        {
			if (carry)
			{				
				// Undoes this frame's change when reach leaves 33..81 or the angle leaves 40..140.
				if (holder.reach[0] < 33 
					|| holder.reach[0] > 81 )
					holder.reach[0]+= dy;
				if (holder.angle < 40 
					|| holder.angle > 140)
					holder.angle-=dx;	
				// Places the player on the holder's arc at radius reach[0]; y is subtracted
				// because screen y grows downward.
				player.anim.x = holder.anim.x + cosDegrees(holder.angle)* holder.reach[0] / 10000000;
				player.anim.y = holder.anim.y - sinDegrees(holder.angle)* holder.reach[0] / 10000000;
				int tempAngle = 0;
				// Angles above 90 are mirrored before quantizing, so 120 becomes 180 -
				// quantizeAngle(60).
				if (holder.angle <=90)
					tempAngle = quantizeAngle(holder.angle);
				else tempAngle = 180- quantizeAngle(180- holder.angle);
				
				int tempDirection = keyToDirection(tempAngle);
				holder.anim.setAnimation(tempDirection, holder.anim.mode);
				holder.anim.changed = true;
			}
			alignCursor();
		    if (! flags[19] && activeSprite != null)
		    	clampCamera();
            
            // Unless the selected sprite is already in action 1, the player is set to action 1 and
            // the sprite is turned to face the player.
            if (activeSprite != null && activeSprite.action != 1)
            {
            	player.action = 1;             
            	activeSprite.direction = Sprite.directionTo( player.anim.x - activeSprite.anim.x,
            								player.anim.y - activeSprite.anim.y, false); 
			}
        }
        
        else if (mode3== 1)
        {        	
            // Mode 1 keeps the player 12 pixels inside the level's width and between y 32 and 98.
            if (player.anim.x >= GameWorld.maxScrollX + 132- 11) {
                player.anim.x = GameWorld.maxScrollX + 132- 11- 1;
            }
            if (player.anim.y >= 152- 53) {
                player.anim.y = 152- 54;
            }
            if (player.anim.x < 11) {
                player.anim.x = 12;
            }
            if (player.anim.y < 31) {
                player.anim.y = 31+ 1;
            }
        }
        else if (mode3== 2)
        {
            // Mode 2 keeps the player inside the 132x152 playfield, with 1 pixel left at the top
            // and left edges.
            if (player.anim.x >= 132) 
                player.anim.x = 131;
            if (player.anim.y >= 152) 
                player.anim.y = 152- 1;
            if (player.anim.x < 0) 
                player.anim.x = 0+ 1;
            if (player.anim.y < 0) 
                player.anim.y = 0+ 1;
        }
	}

  
}
