// Stand-in for the Siemens phone's game API (com.siemens.mp.game), which no registry serves.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A mutable image that takes 1-bit pixel rows. */
public class ExtendedImage {
	private final Image image;

	public ExtendedImage(Image _image) {
		image = _image;
	}

	/** Rows of (width + 7) / 8 bytes, high bit leftmost, 1 = black, 0 = white. */
	public void setPixels(byte[] _pixels, int _x, int _y, int _width, int _height) {
		image.getGraphics().drawImage(GraphicObject.bitmap(_pixels, 0, null, 0, _width, _height), _x, _y, Graphics.TOP | Graphics.LEFT);
	}

	public Image getImage() {
		return image;
	}
}
