import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row-major grid of tile numbers painted from one tileset image. Tile 0 is empty, and tile n
 * draws tileset cell n-1.
 */
public class TileLayer {

    // number of columns in map
    int columns;
    // number of rows in map
    int rows;
    // width of a tile image
    int tileWidth;
    // height of a tile image
    int tileHeight;
    // number of columns in the tileset
    int imageColumns;
    // number of rows in the tileset
    int imageRows;
    // tiles index of the current background image
    byte[] tileData;
    // x offset from the initial point
    int offsetX;
    // y offset from the initial point
    int offsetY;
    // width of the painted area
    int viewWidth;
    // height of the painted area
    int viewHeight;
    // visibility state
    boolean visible;
    // not used
    short[] tileIndices;
    // image of the tileset
    Image tileImage;

    /**
     * Constructor to set the class properties
     */
    public TileLayer(int columns, int rows, Image tileImage, int tileWidth, int tileHeight, byte[] tileData, int viewWidth, int viewHeight) {
        this.tileImage = tileImage;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        if (tileData == null) {
            // With no data the layer is all empty tiles.
            tileData = new byte[rows * this.columns];
        }
        this.tileData = tileData;
        // calculate the number of columns in the tileset image
        imageColumns = tileImage.getWidth() / tileWidth;
        // calculate the number of rows in the tileset image
        imageRows = tileImage.getHeight() / tileHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    // set tile to position
    public void setTile(int x, int y, int tile) {
        // Row-major index. tile is cast to byte, so values 128 to 255 are stored negative and
        // paint reads them back with & 255.
        tileData[y * columns + x] = (byte) tile;
    }

    // set x and y offsets used for painting
    public void setOffset(int xOffset, int yOffset) {
        offsetX = xOffset;
        offsetY = yOffset;
    }

    // getter for columns
    public int getColumns() {
        return columns;
    }

    // set visibility
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // method to paitn everything
    public void paint(Graphics g) {
        // Any exception ends painting for this frame without being reported.
        try {
            // size of the painted area
            int viewWidth = this.viewWidth;
            int viewHeight = this.viewHeight;
            // store offset in the variable to insantly draw from different point
            int xOffset = this.offsetX;
            int yOffset = this.offsetY;
            // calculate drawing point to get the scrolling effect
            // first, check if tiles are in the places that we can paint.
            // when we check first column in which we got this negative value, it is the first column in which we should draw.
            int x = -xOffset / this.tileWidth;
            int y = -yOffset / this.tileHeight;
            // by remembering the column into which we started drawing, we will know from which column to start drawing in next rows.
            int x0 = x;
            // the rest to finish drawing small ( <tileWidth,<tileHeight) part of the tile.
            xOffset %= this.tileWidth;
            yOffset %= this.tileHeight;
            // A positive offset leaves whole empty tiles before the map's first column or row.
            if (x0 < 0) {
                xOffset -= x0 * this.tileWidth;
                x0 = 0;
            }
            if (y < 0) {
                yOffset -= y * this.tileHeight;
                y = 0;
            }

            // remember clip for later use
            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipWidth = g.getClipWidth();
            int origClipheight = g.getClipHeight();

            // row loop until the bottom of the painted area
            while (yOffset < viewHeight) {
                if (y >= this.rows) {
                    break;
                }

                // column loop
                int x1 = x0;
                int xOff = xOffset;
                while (xOff < viewWidth && x1 < this.columns) {
                    // get the tile image id. status 0 is represented by 1,
                    // 1 by 2  etc., that is why we have minus one.
                    int tile = tileData[y * this.columns + x1];
                    // & 255 reads the byte as unsigned, so tiles 1 to 256 map to cells 0 to 255.
                    tile = (tile & 255) - 1;
                    // status 0 is represented by -1, which means that there is no drawing
                    if (tile != -1) {
                        // The clip limits drawing to this one cell, so only the wanted tile shows
                        // from the whole tileset.
                        g.setClip(xOff, yOffset, this.tileWidth, this.tileHeight);
                        // draw the tile from the tileset image
                        g.drawImage(this.tileImage, xOff - (tile % this.imageColumns) * this.tileWidth, yOffset - (tile / this.imageColumns) * this.tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    x1++;
                    xOff += this.tileWidth;
                }

                y++;
                yOffset += this.tileHeight;
            }

            g.setClip(origClipX, origClipY, origClipWidth, origClipheight);
        } catch (Exception e) {
        }
    }
}
