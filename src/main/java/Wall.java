/**
 * Stamps a rectangle of one tile value into the level canvas, writing both the drawn tile map and
 * the tileGrid array, and sets scrollChanged; fill() does this unless active is set.
 */
class Wall {

    static public int wallCount = 0;
    public int startX;
    public int startY;
    public int minRow;
    public int maxCol;
    public int maxRow;
    public int value;
    public int width;
    public int height;
    public LevelCanvas owner;
    // when set, fill() does nothing
    boolean active = false;

    // constructor
    public Wall(LevelCanvas levelCanvas, int startX, int width, int height) {
        this.startX = startX;
        this.width = width;
        this.height = height;
        owner = levelCanvas;
    }

    // fill in tile tiledata in the tile grid array using the wall properties
    public void fill() {
        if (active) {
            return;
        }
        // Both bounds are inclusive and columns start at startY; for example minRow=2, maxRow=3,
        // startY=5, maxCol=6 writes four cells, each set to value minus 2.
        for (int initialRow = minRow; initialRow < maxRow + 1; initialRow++) {
            for (int initialCol = startY; initialCol < maxCol + 1; initialCol++) {
                owner.tileMap.setTile(initialCol, initialRow, value - 2);
                owner.scrollChanged = true;
                // The grid index is column plus row times levelWidthTiles, matching the cell just
                // set in tileMap.
                owner.tileGrid[initialCol + (initialRow * owner.levelWidthTiles)] = (byte) (value - 2);
            }
        }
    }
}
