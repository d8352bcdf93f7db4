/**
 * Writes fillValue into every levelTiles cell of the inclusive rectangle from startCol, startRow
 * to endCol, endRow, indexed by tileStride; the constructor leaves bounds and value unset, so
 * callers set them before fill, which returns at once when filled is true.
 */
class TileFill
{
    public static int counter = 0;
    public int number;
    public int startCol;
    public int startRow;
    public int endCol;
    public int endRow;
    public int fillValue;
    public int column;
    public int row;
    public PlatformerCanvas canvas;


    boolean filled = false;


    public TileFill(PlatformerCanvas canvas,
                    int number, int column, int row)
    {
        this.number = number;
        this.column = column;
        this.row = row;
        this.canvas = canvas;
    }


    public void fill()
    {
        if (filled)
            return;
        for (int y = startRow; y < (endRow+1); y++)
            for (int x = startCol; x < (endCol+1); x++)
                canvas.levelTiles[x+y*canvas.tileStride]
                        = (byte)fillValue;
    }
}
