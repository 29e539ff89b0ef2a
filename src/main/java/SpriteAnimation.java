/*
 * Parses animation definitions out of the packed byte array Game.animationData into static
 * per-animation tables, and drives one instance's playback and painting from those tables.
 * setAnimation lazily allocates the tables on its first call and then calls loadAnimation, which
 * parses each id only once until unloadAnimation clears it. Each instance keeps its own sequence,
 * frame and tick; advance steps them once per call, paintLayer/paintParts draw the current frame's
 * sprites relative to Game.viewX/viewY, and isFinished reports when a non-looping sequence has
 * reached the end of its last frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation
{
	public int frameIndex;
	public short tick;
	public boolean paused;
	public int posY;
	public int posX;
	public byte layer;
	public int flipMode;
	public int sequenceIndex;
	public int animId;
	/**
	 * The constructor sets this to 0, overriding the initial 1.
	 */
	public byte state = 1;
	public boolean loop = false, holdLast = false;

	public SpriteAnimation(int seq)
	{
		sequenceIndex = seq;
		state = 0;
		paused = false;
		tick = 0;
	}
	/**
	 * Must run before any instance paints or advances, because those methods index the static
	 * tables by animId.
	 */
	public final void setAnimation(int id)
	{
		animId = id;

		// The tables are static and sized to Game.animationCount, so only the first call across
		// all instances allocates them.
		if (spriteIds == null)
		{
			spriteIds = new short[Game.animationCount][];
			offsetX = new short[Game.animationCount][];
			offsetY = new short[Game.animationCount][];
			flags = new short[Game.animationCount][];
			partSpriteIds = new short[Game.animationCount][];
			partFlags = new short[Game.animationCount][];
			anchorX = new byte[Game.animationCount][];
			anchorY = new byte[Game.animationCount][];
			childSpriteIds = new short[Game.animationCount][][];
			childOffsetX = new short[Game.animationCount][][];
			childOffsetY = new short[Game.animationCount][][];
			frameParts = new short[Game.animationCount][][];
			frameDelays = new byte[Game.animationCount][][];
		}

		loadAnimation(id);
	}
	/**
	 * Reads through Game.readOffset as a shared cursor, so the byte order below must match the
	 * data exactly; a parsed id returns at once.
	 */
	public final static void loadAnimation(int id)
	{
		if (spriteIds[id] != null)
			return;

		//Skip the offset table and the 2 header bytes
		Game.readOffset = Game.animationOffsets[id] + (3 + 1) * Game.animationCount + 2;

		// The header word selects word or byte width per field, so each read below depends on
		// these bits.
		short tempVal = Game.readWord(Game.animationData);
		boolean idWide		= (tempVal & 0x1) != 0;	//Sprite IDs are bytes by default, if this bit is on they are words
		boolean offXWide	= (tempVal & 0x2) != 0;	//Same for paint offset X
		boolean spare03		= false;
		boolean spare04		= false;
		boolean spare05		= false;
		boolean spare06		= false;
		boolean spare07		= false;
		boolean spare08		= false;
		boolean spare09		= false;
		boolean offYWide	= (tempVal & 0x100) != 0;	//Same for paint offset Y
		boolean flagWide	= (tempVal & 0x200) != 0;	//Same for X/Y flip
		boolean partIdWide	= (tempVal & 0x400) != 0;	//Same for part ID
		boolean partFlagWide= (tempVal & 0x800) != 0;	//Same for part X/Y flip
		boolean chOffXWide	= (tempVal & 0x1000) != 0;	//Same for a part sprite paint offset X
		boolean chOffYWide	= (tempVal & 0x2000) != 0;	//Same for a part sprite paint offset Y

		//Load sprites...
		int count = Game.readByte(Game.animationData);
		// Sprite records: id, X and Y paint offsets and flip flags, each a byte or a word.
		spriteIds[id] = new short[count];
		offsetX[id] = new short[count];
		offsetY[id] = new short[count];
		flags[id] = new short[count];
		for (int sprIt = 0; sprIt < count; ++sprIt)
		{
			if (idWide)
				spriteIds[id][sprIt] = Game.readWord(Game.animationData);
			else
				spriteIds[id][sprIt] = Game.readByte(Game.animationData);
			if (offXWide)
				offsetX[id][sprIt] = Game.readWord(Game.animationData);
			else
				offsetX[id][sprIt] = Game.readByte(Game.animationData);
			if (offYWide)
				offsetY[id][sprIt] = Game.readWord(Game.animationData);
			else
				offsetY[id][sprIt] = Game.readByte(Game.animationData);
			if (flagWide)
				flags[id][sprIt] = Game.readWord(Game.animationData);
			else
				flags[id][sprIt] = Game.readByte(Game.animationData);
		}

		//Load parts...
		count = Game.readByte(Game.animationData);
		// Part records: id, flags, two raw anchor bytes, then a list of child sprites that index
		// the sprite records above.
		partSpriteIds[id] = new short[count];
		partFlags[id] = new short[count];
		anchorX[id] = new byte[count];
		anchorY[id] = new byte[count];
		childSpriteIds[id] = new short[count][];
		childOffsetX[id] = new short[count][];
		childOffsetY[id] = new short[count][];
		for (int partIt = 0; partIt < count; ++partIt)
		{
			if (partIdWide)
				partSpriteIds[id][partIt] = Game.readWord(Game.animationData);
			else
				partSpriteIds[id][partIt] = Game.readByte(Game.animationData);
			if (partFlagWide)
				partFlags[id][partIt] = Game.readWord(Game.animationData);
			else
				partFlags[id][partIt] = Game.readByte(Game.animationData);
			// Stored as signed bytes, but paintParts masks them with 0xFF, giving 0 to 255.
			anchorX[id][partIt] = Game.animationData[Game.readOffset++];
			anchorY[id][partIt] = Game.animationData[Game.readOffset++];
			//Load part sprites...
			int count2 = Game.readByte(Game.animationData);
			childSpriteIds[id][partIt] = new short[count2];
			childOffsetX[id][partIt] = new short[count2];
			childOffsetY[id][partIt] = new short[count2];
			for (int partSprIt = 0; partSprIt < count2; ++partSprIt)
			{
				// Child sprite ids are always read as single bytes, regardless of idWide.
				childSpriteIds[id][partIt][partSprIt] = Game.readByte(Game.animationData);
				if (chOffXWide)
					childOffsetX[id][partIt][partSprIt] = Game.readWord(Game.animationData);
				else
					childOffsetX[id][partIt][partSprIt] = Game.readByte(Game.animationData);
				if (chOffYWide)
					childOffsetY[id][partIt][partSprIt] = Game.readWord(Game.animationData);
				else
					childOffsetY[id][partIt][partSprIt] = Game.readByte(Game.animationData);
			}
		}

		//Load sequences...
		count = Game.readByte(Game.animationData);
		// Sequences are lists of part indices, each paired with a delay counted in advance calls.
		frameParts[id] = new short[count][];
		frameDelays[id] = new byte[count][];
		for (int seqIt = 0; seqIt < count; ++seqIt)
		{
			int count2 = Game.readByte(Game.animationData);
			frameParts[id][seqIt] = new short[count2];
			frameDelays[id][seqIt] = new byte[count2];
			for (int seqPartIt = 0; seqPartIt < count2; ++seqPartIt)
			{
				frameParts[id][seqIt][seqPartIt] = Game.readByte(Game.animationData);
				frameDelays[id][seqIt][seqPartIt] = Game.animationData[Game.readOffset++];
			}
		}
	}
	/**
	 * Clears only this id; a later loadAnimation parses it again from the data.
	 */
	public final static void unloadAnimation(int id)
	{
		spriteIds[id] = null;
		offsetX[id] = null;
		offsetY[id] = null;
		flags[id] = null;
		partSpriteIds[id] = null;
		partFlags[id] = null;
		anchorX[id] = null;
		anchorY[id] = null;
		childSpriteIds[id] = null;
		childOffsetX[id] = null;
		childOffsetY[id] = null;
		frameParts[id] = null;
		frameDelays[id] = null;
	}
	public final void paintLayer(Graphics g, int layer1)
	{
		if (paused)
			return;
		//Only animations on the requested layer are painted
		if (layer != layer1)
			return;
		paintParts(g, frameIndex);
	}
	public final void paintParts(Graphics g, int state)
	{
		// Each frame entry names a part; its anchor is subtracted from the position, then the view
		// origin.
		short partId = frameParts[animId][sequenceIndex][frameIndex];
		int x1 = posY - (0xFF & anchorX[animId][partId]) - Game.viewX;
		int y1 = posX - (0xFF & anchorY[animId][partId]);
		y1 -= Game.viewY;

		// Children are drawn from last to first, so earlier children paint over later ones.
		for (int chi = childSpriteIds[animId][partId].length - 1; chi >= 0; --chi)
		{
			int chId = childSpriteIds[animId][partId][chi];
			int x2 = x1 + childOffsetX[animId][partId][chi];
			int y2 = y1 + childOffsetY[animId][partId][chi];
			// True only for the listed animation ids, and passed as drawSprite's last argument.
			boolean ardilloShadowTrans = animId == 0x0F || animId == 0x10 || animId == 0x0C || animId == 0x12 || animId == 0x18 || animId == 0x0E || animId == 0x0D;
			Game.drawSprite(g, (byte) flipMode, spriteIds[animId][chId], offsetX[animId][chId], offsetY[animId][chId], flags[animId][chId], x2, y2, 0, ardilloShadowTrans);
		}
	}
	public final void advance()
	{
		if (paused)
			return;
		// With a delay of 3, tick goes 0, 1, 2 and the third call moves on, so each frame lasts 3
		// calls.
		if (tick < frameDelays[animId][sequenceIndex][frameIndex] - 1)
		{
			++tick;
			return;
		}
		//Next part (frame)
		if (!holdLast)
		{
			// True while another frame follows; on the last frame, a non-looping sequence stays
			// put, with tick at delay - 1.
			boolean lastFramePart = (frameIndex < frameParts[animId][sequenceIndex].length - 1);
			if (lastFramePart)
			{
				//Go to next part (frame)
				++frameIndex;
				tick = 0;
			}
			else if (loop)
			{
				//Loop this anim
				tick = 0;
				frameIndex = 0;
			}
		}
	}
	/**
	 * Selects a sequence and a frame index within it, restarting the tick count.
	 */
	public final void setFrame(int frameId, int frameTime)
	{
		sequenceIndex = frameId;
		tick = 0;
		frameIndex = frameTime;
	}
	/**
	 * The -1 check comes first, so a sequenceIndex of -1 short-circuits before any table lookup.
	 */
	public final boolean isFinished()
	{
		//has finished the re-playing of the animation?
		return (sequenceIndex != -1 && !loop && frameIndex >= frameParts[animId][sequenceIndex].length - 1 && tick >= frameDelays[animId][sequenceIndex][frameIndex] - 1);
	}

	public static short[][] spriteIds, offsetX, offsetY, flags, partSpriteIds, partFlags;
	public static byte[][] anchorX, anchorY;
	public static short[][][] childSpriteIds, childOffsetX, childOffsetY, frameParts;
	public static byte[][][] frameDelays;
}
