/*
 * Builds a tiled layer and copies a flat row-major byte array into its cells.
 */
import com.siemens.mp.color_game.TiledLayer;

import javax.microedition.lcdui.Image;

public class TileMap extends TiledLayer {
    
    public TileMap(int columns, int rows, Image img, int tileWidth, int tileHeight,
            byte[] cells, int collisionStartIndex, int collisionEndIndex) {
        
        super(columns, rows, img, tileWidth, tileHeight);
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                // With 10 columns, cell (3, 2) reads cells[23].
                setCell(i, j, cells[j * columns + i]);
            }
        }
    }
    
}
