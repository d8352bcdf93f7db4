// Stand-in for the Siemens phone's game API (com.siemens.mp.game), which no registry serves.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 1-bit sprite whose frames lie one below the other in the pixel and mask arrays; the width is a
 * multiple of 8. Mask bit 1 = drawn, pixel bit 1 = black.
 */
public class Sprite extends GraphicObject {
	private final byte[] pixels;
	private final byte[] mask;
	private final int pixelOffset;
	private final int maskOffset;
	private final int width;
	private final int height;
	private final Image[] frames;
	private int frame;
	private int x;
	private int y;
	private int collisionX;
	private int collisionY;
	private int collisionWidth;
	private int collisionHeight;

	public Sprite(byte[] _pixels, int _pixelOffset, int _width, int _height, byte[] _mask, int _maskOffset, int _frames) {
		pixels = _pixels;
		mask = _mask;
		pixelOffset = _pixelOffset;
		maskOffset = _maskOffset;
		width = _width;
		height = _height;
		frames = new Image[_frames];
		setCollisionRectangle(0, 0, _width, _height);
	}

	public void setFrame(int _frame) {
		frame = _frame;
	}

	public int getFrame() {
		return frame;
	}

	public void setPosition(int _x, int _y) {
		x = _x;
		y = _y;
	}

	public void setCollisionRectangle(int _x, int _y, int _width, int _height) {
		collisionX = _x;
		collisionY = _y;
		collisionWidth = _width;
		collisionHeight = _height;
	}

	/** True when both sprites are visible and their collision rectangles overlap. */
	public boolean isCollidingWith(Sprite _other) {
		if (!visible || !_other.visible)
			return false;
		int left = x + collisionX;
		int top = y + collisionY;
		int otherLeft = _other.x + _other.collisionX;
		int otherTop = _other.y + _other.collisionY;
		return left < otherLeft + _other.collisionWidth && otherLeft < left + collisionWidth
				&& top < otherTop + _other.collisionHeight && otherTop < top + collisionHeight;
	}

	void paint(Graphics g, int _width, int _height, int _x, int _y) {
		// A frame number past the last frame draws nothing.
		if (frame < 0 || frame >= frames.length)
			return;
		if (frames[frame] == null) {
			int frameBytes = width / 8 * height * frame;
			frames[frame] = bitmap(pixels, pixelOffset + frameBytes, mask, maskOffset + frameBytes, width, height);
		}
		g.drawImage(frames[frame], x + _x, y + _y, Graphics.TOP | Graphics.LEFT);
	}
}
