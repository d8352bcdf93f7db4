/*
 * Writes one tile value into a rectangle of cells, updating both the game's tile layer and its
 * flat tile array so the two stay in step.
 */
import com.siemens.mp.color_game.TiledLayer;

/* Fills a rectangle of cells in the level's tile layer and tile array
 * with one tile value.
 */
class TileFiller {
    
    public int tileValue;
    /**
     * The bounds and tileValue are not set by the constructor and stay 0 until assigned.
     */
    public int startRow;
    public int endRow;
    public int startCol;
    public int endCol;
    boolean filled = false;
    public int kind;
    public int group;
    public static int instanceCount = 0;
    public int level;
    public GameScreen game;
    
    public TileFiller(GameScreen game, int tileType, int group, int level) {
        
        this.kind = tileType;
        this.group = group;
        this.level = level;
        this.game = game;
        
    }
    
    
    public void fill() {
        
        // Once filled is true, fill does nothing.
        if (filled) {
            return;
        }
        
        // Both row and column bounds are inclusive. Each cell gets tileValue minus 2, stored
        // row-major at i + j * levelColumns; tileValue 5 writes 3.
        for (int j = startRow; j < endRow + 1; j++) {
            for (int i = startCol; i < endCol + 1; i++) {
                ((TiledLayer) game.tileLayer).setCell(i, j, tileValue - 2);
                game.tiles[i + j * game.levelColumns] = (byte) (tileValue - 2);
            }
        }
        
    }
    
    
    
}
