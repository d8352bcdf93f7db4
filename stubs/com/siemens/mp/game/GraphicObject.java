// Stand-in for the Siemens phone's game API (com.siemens.mp.game), which no registry serves.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

/** Something a GraphicObjectManager draws: a Sprite or a TiledBackground. */
public abstract class GraphicObject {
	boolean visible = true;

	public void setVisible(boolean _visible) {
		visible = _visible;
	}

	/** Draws into g, an image of width x height, with the manager's offset (x, y). */
	abstract void paint(Graphics g, int width, int height, int x, int y);

	/** A 1-bit bitmap as an 8-pixel-wide-aligned ARGB image: pixel bit 1 = black, mask bit 0 = transparent. */
	static javax.microedition.lcdui.Image bitmap(byte[] pixels, int pixelOffset, byte[] mask, int maskOffset, int width, int height) {
		int[] argb = new int[width * height];
		int rowBytes = (width + 7) / 8;
		for (int y = 0; y < height; ++y)
			for (int x = 0; x < width; ++x) {
				int bit = 0x80 >> (x & 7);
				int at = y * rowBytes + (x >> 3);
				if (mask == null || (mask[maskOffset + at] & bit) != 0)
					argb[y * width + x] = (pixels[pixelOffset + at] & bit) != 0 ? 0xff000000 : 0xffffffff;
			}
		return javax.microedition.lcdui.Image.createRGBImage(argb, width, height, true);
	}
}
