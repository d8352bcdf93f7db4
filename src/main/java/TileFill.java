class TileFill
{
    public static int counter = 0;
    public int tileId;
    public int startCol;
    public int startRow;
    public int endCol;
    public int endRow;
    public int fillValue;
    public int layer;
    public int spawnDelay;
    public PlatformerCanvas map;


    boolean filled = false;


    public TileFill(PlatformerCanvas canvas,
                    int id, int l, int delay)
    {
        tileId = id;
        layer = l;
        spawnDelay = delay;
        map = canvas;
    }


    /**
     * The end column and end row are inclusive. Nothing is written once filled is true.
     */
    public void fill()
    {
        if (filled)
            return;
        for (int y = startRow; y < (endRow+1); y++)
            for (int x = startCol; x < (endCol+1); x++)
                map.levelTiles[x+y*map.tileStride]
                        = (byte)fillValue;
    }
}
