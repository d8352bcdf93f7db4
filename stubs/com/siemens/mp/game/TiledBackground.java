// Stand-in for the Siemens phone's game API (com.siemens.mp.game), which no registry serves.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of 8 x 8 tiles (8 bytes each, with masks). The map is read live, so changes to its bytes
 * show at the next paint. Map value 0 = transparent, 1 = white, 2 = black, n >= 3 = tile n - 3.
 */
public class TiledBackground extends GraphicObject {
	private final byte[] tilePixels;
	private final byte[] tileMasks;
	private final byte[] map;
	private final int widthInTiles;
	private final int heightInTiles;
	private final Image[] tiles;
	private int mapX;
	private int mapY;

	public TiledBackground(byte[] _tilePixels, byte[] _tileMasks, byte[] _map, int _widthInTiles, int _heightInTiles) {
		tilePixels = _tilePixels;
		tileMasks = _tileMasks;
		map = _map;
		widthInTiles = _widthInTiles;
		heightInTiles = _heightInTiles;
		tiles = new Image[_tilePixels.length / 8];
	}

	/** The map pixel drawn at the image's top left corner. */
	public void setPositionInMap(int _x, int _y) {
		mapX = _x;
		mapY = _y;
	}

	void paint(Graphics g, int _width, int _height, int _x, int _y) {
		for (int row = Math.max(0, mapY >> 3); row < heightInTiles && row * 8 - mapY < _height; ++row)
			for (int col = Math.max(0, mapX >> 3); col < widthInTiles && col * 8 - mapX < _width; ++col) {
				int value = map[row * widthInTiles + col] & 0xff;
				int x = col * 8 - mapX;
				int y = row * 8 - mapY;
				if (value == 1 || value == 2) {
					g.setColor(value == 1 ? 0xffffff : 0);
					g.fillRect(x, y, 8, 8);
				} else if (value >= 3 && value - 3 < tiles.length) {
					if (tiles[value - 3] == null)
						tiles[value - 3] = bitmap(tilePixels, (value - 3) * 8, tileMasks, (value - 3) * 8, 8, 8);
					g.drawImage(tiles[value - 3], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
	}
}
