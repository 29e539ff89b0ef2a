package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): draws 4444 ARGB
 * pixel arrays, with transparency and the horizontal and vertical flips, as an MIDP 2 RGB image
 * (MicroEmulator's Graphics.drawRGB ignores the clip, the translation and alpha, and throws past
 * the image's edge).
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		if(width <= 0 || height <= 0)
		{
			return;
		}
		int[] argb = new int[width * height];
		for(int row = 0;row < height;row++)
		{
			int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
			for(int col = 0;col < width;col++)
			{
				int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				int p = pixels[offset + srcRow * scanlength + srcCol] & 0xFFFF;
				int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
				argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
			}
		}
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
