/*
 * Runs one full-screen canvas that shows, in turn, a splash image, a sliding icon menu, a
 * scrolling score list, a wrapped help text and a tile-based platform game, each drawn into an
 * off-screen image and copied to the screen in paint. Five thread fields share this Runnable: run
 * picks the loop whose field holds the current thread, and clearing a field, as stopThreads does,
 * ends that loop at its next check. Key presses are gathered into the keyBits mask and passed to
 * handleInput, which runs the menu handler first and then sets movement codes that updateGame
 * reads once per frame on the game thread. A level is read from a resource into tileData, which
 * collision, the TileMap, crumbling tiles and animated tiles all index as row * levelWidth +
 * column. initGame must run before startLevel or updateGame, because it creates the HUD, message
 * image, sprites and game layer that they use.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Extends the Nokia FullCanvas, so the whole screen is drawn by this class, and every thread it
 * starts uses it as the Runnable target.
 */
public class GameScreen extends FullCanvas implements Runnable {

    Vector currentLayer;
    /**
     * Off-screen image the size of the canvas: paint renders each frame into it through
     * backBufferGraphics and then copies it with one drawImage, so a half-drawn frame is never
     * shown.
     */
    public Image backBuffer = null;
    Graphics backBufferGraphics = null;
    public GameMidlet midlet;
    /**
     * Each element is a Vector of drawables, and a layer's position in this list is the handle
     * that addLayer returns and the other layer methods take.
     */
    Vector layers = new Vector();
    /**
     * soundPlayers, soundIds and soundIndexes are parallel lists: the same position holds a sound
     * id, the player made for it and the MEDIA_EXTENSIONS index of the resource it was loaded
     * from.
     */
    Vector soundPlayers = new Vector();
    Vector soundIds = new Vector();
    Vector soundIndexes = new Vector();
    private int maxFps = 100;
    /**
     * Position i of MEDIA_EXTENSIONS pairs with position i of MEDIA_MIME_TYPES; playSound tries
     * the extensions in this order and gives the player the matching MIME type.
     */
    static final String[] MEDIA_EXTENSIONS = new String[]{".mid", ".wav", ".amr"};
    static final String[] MEDIA_MIME_TYPES = new String[]{"audio/midi", "audio/x-wav", "audio/amr"};
    public Thread gameThread = null;
    int frameDelayMs = 0;
    public boolean touchMode = false;
    /**
     * Looked up with an angle from 0 to 255 in 256ths of a turn; runMenuLoop scales each entry by
     * radius / 127.
     */
    public byte[] sinTable;
    /**
     * Bits that keyPressed ORs into keyBits: bits 0 to 9 for the digit keys, 10 for '*', 11 for
     * '#', 14 and 15 for the two soft keys, and 22 to 26 for the LEFT, RIGHT, UP, DOWN and FIRE
     * game actions in touch mode.
     */
    public static final int KEY_BIT_0 = 1;
    public static final int KEY_BIT_1 = 2;
    public static final int KEY_BIT_2 = 4;
    public static final int KEY_BIT_3 = 8;
    public static final int KEY_BIT_4 = 16;
    public static final int KEY_BIT_5 = 32;
    public static final int KEY_BIT_6 = 64;
    public static final int KEY_BIT_7 = 128;
    public static final int KEY_BIT_8 = 256;
    public static final int KEY_BIT_9 = 512;
    public static final int KEY_BIT_10 = 1024;
    public static final int KEY_BIT_11 = 2048;
    public static final int KEY_BIT_12 = 4096;
    public static final int KEY_BIT_13 = 8192;
    public static final int KEY_BIT_14 = 16384;
    public static final int KEY_BIT_15 = 32768;
    public static final int KEY_BIT_16 = 65536;
    public static final int KEY_BIT_17 = 131072;
    public static final int KEY_BIT_18 = 262144;
    public static final int KEY_BIT_19 = 524288;
    public static final int KEY_BIT_20 = 1048576;
    public static final int KEY_BIT_21 = 2097152;
    public static final int KEY_BIT_22 = 4194304;
    public static final int KEY_BIT_23 = 8388608;
    public static final int KEY_BIT_24 = 16777216;
    public static final int KEY_BIT_25 = 33554432;
    public static final int KEY_BIT_26 = 67108864;
    public static final int FLAG_TWO = 2;
    /**
     * Key codes of the two soft keys, read from config ids 5000 and 5001 in init and kept as
     * signed 16-bit values.
     */
    public int[] softKeyCodes = new int[2];
    /**
     * Mask of the keys currently counted as pressed: keyPressed adds a bit and hands the whole
     * mask to handleInput, and keyReleased empties it.
     */
    protected long keyBits;
    public static final int SEVEN = 7;
    public static final int TWENTY = 20;
    public static final int TEN = 10;
    /**
     * Each field marks which loop a thread runs: run compares the current thread with them, and
     * each loop stops once its field no longer refers to its thread.
     */
    Thread drawThread = null;
    Thread menuThread = null;
    Thread introThread = null;
    Thread helpThread = null;
    /**
     * Loading progress from 0 to 100, drawn as a bar by drawMenu on screen 1.
     */
    int loadProgress = 0;
    int selectedIndex = 0;
    /**
     * 1 while an up key is held on screen 4 and 6 for a down key, 0 otherwise; runHelpLoop moves
     * the help text 8 pixels per frame in that direction.
     */
    int scrollDirection = 0;
    Image menuBackground = null;
    Image frameImage = null;
    Image splashImage = null;
    Graphics splashGraphics = null;
    Command[] commands;
    Command selectedCommand;
    long tickCount = 0;
    /**
     * slideState is 0 at rest, 5 while the icons slide right to bring the previous command to the
     * centre and 2 while they slide left; slideStartTime is the moment the slide began.
     */
    long slideStartTime = -1;
    int slideState = 0;
    int menuCount;
    boolean menuVisible = false;
    Font labelFont;
    Vector menuSprites;
    /**
     * x of each menu icon when the current slide started; runMenuLoop interpolates from these
     * values.
     */
    int[] startX;
    /**
     * Leftmost and rightmost x an icon may take on the carousel; an icon pushed past one bound
     * reappears at the other.
     */
    int menuMinX;
    int menuMaxX;
    int menuSpacing;
    int menuLayer;
    int menuTextColor = 0;
    int menuBackColor = 0;
    /**
     * Area for the help text, computed once from the canvas size at construction: 10 pixels
     * narrower and 26 pixels shorter than the screen.
     */
    int menuWidth = getWidth() - 10;
    int menuHeight = getHeight() - 26;
    int lineWidth;
    int lineHeight;
    int titleScrollStep = 2;
    int textPos;
    int lineLength;
    int scanPos;
    int spaceIndex;
    int helpMaxScroll = 0;
    /**
     * Both fonts use the system face at small size: boldFont draws the help title and measures
     * lines that end in a newline, and regularFont draws and measures the wrapped lines.
     */
    Font boldFont = Font.getFont(0, 1, 8);
    Font regularFont = Font.getFont(0, 0, 8);
    String versionText;
    String remainingText;
    String currentLine;
    String helpTitle;
    Vector helpLines;
    int helpScroll = 0;
    int spareInt2;
    static final int MENU_OFFSET = 20;
    boolean restartFlag = false;
    boolean firstLoad = true;
    boolean gameOver = false;
    /**
     * True when config 185 equals 1; updateGame plays the level-exit and game-over effects only
     * while it is false.
     */
    boolean soundEnabled;
    int spareInt1;
    /**
     * -1 until initGame creates the layer that holds the player sprite, the thrown piece and its
     * launch sprite.
     */
    public int gameLayer = -1;
    int score;
    /**
     * Number of the level that startLevel loads next: it grows by one at each exit and is set to
     * 1, 4 or 7 by the area choice.
     */
    int nextLevelOffset;
    Image spareImage;
    long spareTime1;
    long spareTime2;
    int moveDir;
    int moveCode;
    int actionId;
    long lastKeys;
    boolean shakeFlag = false;
    /**
     * Screen y where the HUD panel begins: the play area is clipped above it, and the camera clamp
     * keeps the map's bottom edge at it.
     */
    int panelTop;
    int lives;
    /**
     * Player energy from 0 to 100, drawn as the red bar by drawHud.
     */
    int energy;
    boolean levelPending;
    /**
     * Set by the first key sequence in handleInput; takeDamage then ignores any amount below 100.
     */
    boolean cheatActive;
    /**
     * gameMode is MODE_RUN while playing, and any higher value shows the message box; loadLevel
     * ends with 2, which the 5 key leaves, while 1 on its own waits for the area choice in
     * handleInput.
     */
    static final int MODE_RUN = 0;
    static final int MODE_MESSAGE = 1;
    /**
     * Set to 40 when a life is lost, cleared by startLevel and counted down each frame; the
     * landing click plays only while it is 0.
     */
    int blinkTimer;
    /**
     * Steps 0, 1, 2, 3, 2, 1, 0 one step per frame and offsets the shown code of each animated
     * tile.
     */
    byte animCounter;
    /**
     * 0 after a move in direction 2 (the '4' or LEFT key) and 1 after direction 5 ('6' or RIGHT);
     * it indexes idleFrames and sets the jump state and throw direction.
     */
    int facing = 1;
    /**
     * Velocity in pixels per frame, added to viewX and viewY; a positive velY moves down.
     */
    int velX;
    int velY;
    /**
     * Player position in map pixels: viewX is the left edge and viewY the feet, since the sprite
     * is drawn pointerHeight above it.
     */
    int viewX;
    int viewY;
    int animFrame;
    /**
     * Values of playerState: 0 and 1 on the ground with velX below or above 0, 2 at level start, 3
     * and 4 the moveCode 6 pose for facing 0 and 1, 5 dying, and 6 to 9 airborne as 6 + facing * 2
     * + (falling ? 1 : 0).
     */
    static final int STATE_NORMAL = 0;
    static final int STATE_LEFT = 1;
    static final int STATE_RIGHT = 2;
    static final int STATE_JUMP_LEFT = 3;
    static final int STATE_DEAD = 5;
    static final int STATE_JUMP_RIGHT = 6;
    /**
     * Value of actionId that asks updateGame to throw a piece.
     */
    static final int ACTION_FIRE = 1001;
    int playerState = 2;
    int pointerHeight;
    int pointerWidth;
    int spareInt3 = 26;
    /**
     * stateFrames[s] is the first sprite frame of playerState s and stateFrameLimits[s] the last:
     * state 0 runs frames 0 to 8, state 5 frames 22 to 25, and states 6 to 9 hold one frame each.
     */
    byte[] stateFrames = new byte[]{0, 9, 0, 18, 20, 22, 3, 4, 12, 13};
    byte[] stateFrameLimits = new byte[]{8, 17, 0, 19, 21, 25, 3, 4, 12, 13};
    /**
     * Standing frame for each facing: frame 1 for facing 0, frame 10 for facing 1.
     */
    byte[] idleFrames = new byte[]{1, 10};
    int mapX;
    int mapY;
    /**
     * Percent of the map scroll applied to the background image, computed in loadLevel, so the
     * background moves more slowly than the tiles.
     */
    int bgScaleY;
    int bgScaleX;
    int playerOffsetX;
    int playerOffsetY;
    /**
     * Screen point where the camera keeps the player; initGame centres it, and these values apply
     * only until then.
     */
    int baseX = 30;
    int baseY = 40;
    /**
     * Tile codes as kept in tileData, after loadLevel has taken 2 off each file value: 1 to 39
     * carry a falling player, 25 to 39 also stop sideways and upward motion, 13 to 15 crumble, 40
     * to 48 are collected, 49 to 56 animate and cost 100 energy, 62 ends the level, and 63 starts
     * a Pickup and becomes 64.
     */
    static final byte TILE_1 = 1;
    static final byte TILE_27 = 27;
    static final byte TILE_25 = 25;
    static final byte TILE_39 = 39;
    static final byte TILE_40 = 40;
    static final byte TILE_41 = 41;
    static final byte TILE_42 = 42;
    static final byte TILE_43 = 43;
    static final byte TILE_46 = 46;
    static final byte TILE_47 = 47;
    static final byte TILE_57 = 57;
    static final byte TILE_48 = 48;
    static final byte TILE_49 = 49;
    static final byte TILE_52 = 52;
    static final byte TILE_53 = 53;
    static final byte TILE_56 = 56;
    static final byte TILE_62 = 62;
    static final byte TILE_63 = 63;
    static final byte TILE_64 = 64;
    static final byte TILE_13 = 13;
    static final byte TILE_15 = 15;
    byte[] spareBytes1;
    byte[] spareBytes2;
    byte[] spareBytes3;
    byte[] spareBytes4;
    Image pointerImage;
    Image panelImage;
    Vector enemies = new Vector();
    Hashtable levelCache = new Hashtable();
    /**
     * Number of piece types, used to size pieceSprites and as the length of every per-piece table.
     */
    int pieceCount = 3;
    int pieceVelX;
    int pieceVelY;
    int pieceX;
    int pieceY;
    /**
     * -1 until a tile from 43 to 45 is collected; then 0 to 2, indexing the piece tables.
     */
    int pieceIndex = -1;
    /**
     * Counts tile 46 pickups up to 3; each step adds 4 pixels per frame to the throw speed.
     */
    int pieceBoost;
    int pieceRange;
    Sprite[] pieceSprites;
    /**
     * An entry of 2 means the piece sprite has one frame per facing; any other value uses frame 0.
     */
    byte[] pieceFlipMode = new byte[]{2, 2, 1};
    byte[] pieceWidths;
    byte[] pieceHeights;
    byte[] pieceRangeTable = new byte[]{4, 8, 12};
    byte[][] spareTable1;
    byte[][] spareTable2;
    Sprite heldSprite;
    /**
     * True from a throw until clearHeldPiece, so at most one piece flies at a time.
     */
    boolean pieceHeld = false;
    /**
     * Set by the first key press after the game has ended; the next updateGame frees the end image
     * and returns to the menu.
     */
    boolean resetPending = false;
    boolean gameFinished = false;
    /**
     * Frames left, from 120, during which the ground speed cap is 8 * scale instead of 6 * scale.
     */
    int speedBoostTimer;
    /**
     * While positive, gravity adds scale per frame instead of 2 * scale; tile 41 sets it to 80.
     */
    int floatTimer = 1;
    public int tileWidth;
    public int tileHeight;
    /**
     * Pixel multiplier read from config 168 that sizes speeds, sprites and text spacing.
     */
    public int scale;
    public int spareBe;
    int killCount;
    /**
     * Level currently loaded, -1 before the first; startLevel reads the file only when asked for a
     * different number.
     */
    int levelNumber = -1;
    /**
     * Start point from the level's marker, in pixels, with y at the bottom of the marker's row so
     * the feet stand on that row's lower edge.
     */
    int startTileX;
    int startTileY;
    /**
     * Highest area saved in the "area" record, read when a new game starts; above 6 it allows the
     * third area choice.
     */
    int areaLevel;
    Image mapImage;
    String spareText;
    boolean onGround;
    boolean levelDone;
    /**
     * While a file is read these are tile counts; afterwards levelWidthTiles and levelHeight are
     * pixel sizes, and levelWidth stays the column count used in every tileData index.
     */
    int levelHeight;
    int levelWidthTiles;
    int levelWidth;
    Sprite pointerSprite;
    Sprite playerSprite;
    public TileMap tileMap;
    /**
     * Level grid with one byte per tile, row by row; width * height must fit in its 2300 bytes.
     */
    byte[] tileData = new byte[2300];
    int tileIndexCount;
    /**
     * Grid positions of up to 40 animated tiles, collected in loadLevel and redrawn each frame.
     */
    int[] tileIndexes = new int[40];
    Image panelSource;
    Image hudImage;
    Image messageImage;
    Image messageBackground;
    Image endImage;
    Graphics messageGraphics;
    Graphics hudGraphics;
    int gameMode;
    int messageHeight;
    int messageScrollY;
    int idleTicks;
    boolean jumpFlag = false;
    int tileTop;
    int tileBottom;
    /**
     * pendingTiles holds the grid positions of crumbling tiles that count up to 15 and vanish;
     * pendingCollected keeps each one's position in the low 16 bits with its original code above,
     * so startLevel can rebuild them when the same level restarts.
     */
    Vector pendingTiles = new Vector();
    Vector pendingCollected = new Vector();
    Image digitImage;
    Image fontImage;
    /**
     * Order of the bitmap font's glyphs before the letters: these 14 symbols, then A to Z from
     * index 14, 40 glyphs in all.
     */
    static final String FONT_CHARS = ".,:-0123456789";
    /**
     * Set by the second key sequence; on the next frame inside the map it acts like reaching tile
     * 62.
     */
    boolean spinAttack;
    boolean animDirection;
    boolean spareFlag;
    int spareInt4;
    int tileCode;
    int tmpOffset;
    int tileIndex;
    int loopIndex;
    int prevState;
    long spareLong1;
    long spareLong2;
    byte tileValue;
    boolean wasOnGround = true;
    boolean useSmallFont = false;
    Font smallFont;
    /**
     * Key sequences matched in handleInput: A is #, 4, 6, 3, *, # and sets cheatActive; B is #, 5,
     * 8, 5, *, # and sets spinAttack. comboIndexA and comboIndexB count the keys matched so far.
     */
    int[] comboKeysA = new int[]{KEY_BIT_11, KEY_BIT_4, KEY_BIT_6, KEY_BIT_3, KEY_BIT_10, KEY_BIT_11};
    int[] comboKeysB = new int[]{KEY_BIT_11, KEY_BIT_5, KEY_BIT_8, KEY_BIT_5, KEY_BIT_10, KEY_BIT_11};
    int comboIndexA;
    int comboIndexB;

    /**
     * Creates the back buffer at the current canvas size; paint draws through it, so this has to
     * run before the first repaint.
     */
    public void attach(GameMidlet midlet) {
        this.midlet = midlet;
        backBuffer = Image.createImage(getWidth(), getHeight());
        backBufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Appends an empty layer and returns its index, 0 for the first; this class never removes a
     * layer, so the index stays valid.
     */
    public int addLayer() {
        currentLayer = new Vector();
        layers.addElement(currentLayer);
        return layers.size() - 1;
    }

    /**
     * Resets the clip before drawing, because the draw methods leave their own clips set on the
     * shared back-buffer graphics.
     */
    public void paint(Graphics g) {
        backBufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        drawGame(backBufferGraphics);
        g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Plays a tone through the Nokia Sound class when the midlet's sound flag is on; any exception
     * is swallowed so the caller carries on.
     */
    public void playTone(int freq, int duration) {
        try {
            if (!midlet.soundOn) {
                return;
            }
            (new Sound(freq, duration)).play(0);
        } catch (Exception ex) {
        }

    }

    public void playOnce(int soundId) {
        playSound(soundId, false);
    }

    /**
     * Stops every player first, so only one sound plays at a time; an id heard before restarts its
     * cached player, and an unknown id gets its resource looked up and a new player created,
     * recorded and started.
     */
    public void playSound(int soundId, boolean loop) {
        if (!midlet.soundOn) {
            return;
        }
        Player player = null;
        stopAllSounds();
        int typeIndex = 0;
        InputStream stream = null;
        // A cached player keeps the loop count it was given when created, so the loop argument
        // only takes effect on an id's first play.
        if (soundIds.indexOf(new Integer(soundId)) > -1) {
            typeIndex = ((Integer) soundIndexes.elementAt(soundIds.indexOf(new Integer(soundId)))).intValue();
            try {
                player = (Player) soundPlayers.elementAt(soundIds.indexOf(new Integer(soundId)));
                if (player != null) {
                    player.start();
                }
            } catch (Exception ex) {
            }
            return;
        }
        // Resource names are "/_" plus the id in upper-case hex plus an extension: id 161 tries
        // /_A1.mid, then /_A1.wav, then /_A1.amr, and typeIndex keeps the position of the first
        // that exists.
        for (typeIndex = 0; typeIndex < 3; typeIndex++) {
            stream = (getClass()).getResourceAsStream(new StringBuffer().append("/_").append(Integer.toHexString(soundId).toUpperCase()).append(MEDIA_EXTENSIONS[typeIndex]).toString());
            if (stream != null) {
                break;
            }
        }

        try {
            player = Manager.createPlayer(stream, MEDIA_MIME_TYPES[typeIndex]);
            // The three lists stay in step: an id is recorded only with its player.
            soundIds.addElement(new Integer(soundId));
            soundIndexes.addElement(new Integer(typeIndex));
            soundPlayers.addElement(player);
            // A loop count of -1 repeats until the player is stopped; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception ex) {
        }

    }

    /**
     * Stops each player but keeps it in the lists, so playSound can start it again later.
     */
    public void stopAllSounds() {
        try {
            for (int i = 0; i < soundPlayers.size(); i++) {
                ((Player) soundPlayers.elementAt(i)).stop();
            }
        } catch (Exception ex) {
        }
    }

    public void addToLayer(int index, Object o) {
        ((Vector) layers.elementAt(index)).addElement(o);
    }

    public void removeFromLayer(int index, Object o) {
        ((Vector) layers.elementAt(index)).removeElement(o);
    }

    /**
     * An element index at or past the end of the layer is ignored.
     */
    public void removeFromLayerAt(int layerIndex, int elementIndex) {
        Vector vector = (Vector) layers.elementAt(layerIndex);
        if (elementIndex < vector.size()) {
            vector.removeElementAt(elementIndex);
        }
    }

    /**
     * Walks from the last element to the first, so the element added first is drawn last and lies
     * on top; the offsets are the map scroll handed to each Sprite or TileMap, and other element
     * types are skipped.
     */
    public void drawLayer(int index, Graphics g, int offsetX, int offsetY) {
        Vector vector = (Vector) layers.elementAt(index);
        for (int i = vector.size() - 1; i >= 0; i--) {
            Object element = vector.elementAt(i);
            if (element instanceof Sprite) {
                ((Sprite) element).draw(g, offsetX, offsetY);
            } else if (element instanceof TileMap) {
                ((TileMap) element).draw(g, offsetX, offsetY);
            }
        }
    }

    /**
     * Empty in this class; tick calls it with a duration in milliseconds when the midlet's tickOn
     * flag is set.
     */
    public void onIdleTick(long tickCount) {
    }

    public void onPauseChange(boolean paused) {
    }

    /**
     * Must run before the menu or game loops: it creates the back buffer, loads the sine table and
     * reads the soft-key codes.
     */
    public void init(GameMidlet midlet) {
        attach(midlet);
        sinTable = GameMidlet.loadSinTable(5);
        for (int i = 0; i < 2; i++) {
            softKeyCodes[i] = midlet.getConfig(5000 + i);
            // Config values come back unsigned, so a code above 32767 is turned into its negative
            // 16-bit form before keyPressed compares it: 65530 becomes -6.
            if (softKeyCodes[i] > 32767) {
                softKeyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Frame period in whole milliseconds, so 9 fps gives 111 ms; fps must not be 0.
     */
    public void setFrameRate(int fps) {
        frameDelayMs = 1000 / fps;
    }

    /**
     * Each pass updates, repaints and waits for the paint to finish, then sleeps for the rest of
     * frameDelayMs but at least 5 ms: a 30 ms pass at 111 ms sleeps 81 ms. The loop ends once
     * gameThread is cleared or replaced.
     */
    public void runGameLoop() {
        long lastTime = System.currentTimeMillis();
        long spareDelay = 5;
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long now = System.currentTimeMillis();
            long delta = (int) (now - lastTime);
            lastTime = now;
            updateGame(delta);
            repaint();
            serviceRepaints();
            try {
                Thread.currentThread();
                Thread.sleep(Math.max(5, (long) frameDelayMs - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("ERRIR: ").append(e).toString());
            }
        }
    }

    public void keyPressed(int keyCode) {
        int action = 0;
        // Codes 48 to 57 are the '0' to '9' keys, 35 is '#' and 42 is '*'; each sets its own bit,
        // and bits build up while several keys are held.
        if (keyCode == 48) {
            keyBits |= KEY_BIT_0;
        } else if (keyCode == 49) {
            keyBits |= KEY_BIT_1;
        } else if (keyCode == 50) {
            keyBits |= KEY_BIT_2;
        } else if (keyCode == 51) {
            keyBits |= KEY_BIT_3;
        } else if (keyCode == 52) {
            keyBits |= KEY_BIT_4;
        } else if (keyCode == 53) {
            keyBits |= KEY_BIT_5;
        } else if (keyCode == 54) {
            keyBits |= KEY_BIT_6;
        } else if (keyCode == 55) {
            keyBits |= KEY_BIT_7;
        } else if (keyCode == 56) {
            keyBits |= KEY_BIT_8;
        } else if (keyCode == 57) {
            keyBits |= KEY_BIT_9;
        } else if (keyCode == 35) {
            keyBits |= KEY_BIT_11;
        } else if (keyCode == 42) {
            keyBits |= KEY_BIT_10;
        } else if (keyCode == softKeyCodes[0]) {
            keyBits |= KEY_BIT_14;
        } else if (keyCode == softKeyCodes[1]) {
            keyBits |= KEY_BIT_15;
        } else {
            // Any other key goes through its game action: LEFT, RIGHT, UP, DOWN and FIRE become
            // the 4, 6, 2, 8 and 5 bits, so arrows act like the keypad, or bits 22 to 26 in touch
            // mode.
            try {
                action = getGameAction(keyCode);
            } catch (Exception ex) {
            }

            // Game action codes: 2 is LEFT, 5 RIGHT, 1 UP, 6 DOWN and 8 FIRE.
            if (action == 2) {
                if (touchMode) {
                    keyBits |= KEY_BIT_22;
                } else {
                    keyBits |= KEY_BIT_4;
                }
            } else if (action == 5) {
                if (touchMode) {
                    keyBits |= KEY_BIT_23;
                } else {
                    keyBits |= KEY_BIT_6;
                }
            } else if (action == 1) {
                if (touchMode) {
                    keyBits |= KEY_BIT_24;
                } else {
                    keyBits |= KEY_BIT_2;
                }
            } else if (action == 6) {
                if (touchMode) {
                    keyBits |= KEY_BIT_25;
                } else {
                    keyBits |= KEY_BIT_8;
                }
            } else if (action == 8) {
                if (touchMode) {
                    keyBits |= KEY_BIT_26;
                } else {
                    keyBits |= KEY_BIT_5;
                }
            }
        }

        // A key that maps to no bit, with nothing else held, leaves the mask at 0 and triggers
        // nothing.
        if (keyBits != 0L) {
            handleInput(keyBits);
        }

    }

    /**
     * A release empties the whole mask, so letting go of one of two held keys drops the other as
     * well; each mask below is the complement of one bit, so -17L is ~16 and clears KEY_BIT_4.
     */
    public final void keyReleased(int keyCode) {
        keyBits = 0L;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }

        if (action == 2) {
            if (touchMode) {
                keyBits &= -4194305L;
            } else {
                keyBits &= -17L;
            }
        } else if (action == 5) {
            if (touchMode) {
                keyBits &= -8388609L;
            } else {
                keyBits &= -65L;
            }
        } else if (action == 1) {
            if (touchMode) {
                keyBits &= -16777217L;
            } else {
                keyBits &= -5L;
            }
        } else if (action == 6) {
            if (touchMode) {
                keyBits &= -33554433L;
            } else {
                keyBits &= -257L;
            }
        } else if (action == 8) {
            if (touchMode) {
                keyBits &= -67108865L;
            } else {
                keyBits &= -33L;
            }
        }

        if (keyCode == 48) {
            keyBits &= -2L;
        } else if (keyCode == 49) {
            keyBits &= -3L;
        } else if (keyCode == 50) {
            keyBits &= -5L;
        } else if (keyCode == 51) {
            keyBits &= -9L;
        } else if (keyCode == 52) {
            keyBits &= -17L;
        } else if (keyCode == 53) {
            keyBits &= -33L;
        } else if (keyCode == 54) {
            keyBits &= -65L;
        } else if (keyCode == 55) {
            keyBits &= -129L;
        } else if (keyCode == 56) {
            keyBits &= -257L;
        } else if (keyCode == 57) {
            keyBits &= -513L;
        } else if (keyCode == 35) {
            keyBits &= -2049L;
        } else if (keyCode == 42) {
            keyBits &= -1025L;
        } else if (keyCode == softKeyCodes[0]) {
            keyBits &= -16385L;
        } else if (keyCode == softKeyCodes[1]) {
            keyBits &= -32769L;
        }

        // Called on every release, including the keyReleased(0) calls that handleMenuInput makes
        // to clear input after changing screens.
        resetInput(keyBits);
    }

    public void setupMidlet(GameMidlet midlet) {
        init(midlet);
    }

    /**
     * Builds one square icon sprite per command, stopping at the first null, from image 6 plus the
     * command's priority; every icon gets the same centred x, and the spacing is twice the icon
     * width.
     */
    public void initMenu(Command[] commandList) {
        commands = commandList;
        menuLayer = addLayer();
        menuSprites = new Vector();
        int x = 0;
        Image menuImage = null;
        menuCount = 0;
        while (menuCount < commandList.length && commandList[menuCount] != null) {
            menuImage = midlet.loadImage(6 + commandList[menuCount].getPriority());
            Sprite item = new Sprite(menuImage, Math.min(menuImage.getWidth(), menuImage.getHeight()), Math.min(menuImage.getWidth(), menuImage.getHeight()));
            menuSprites.addElement(item);
            x = (getWidth() - menuImage.getWidth()) / 2;
            menuSpacing = menuImage.getWidth() * 2;
            addToLayer(menuLayer, item);
            menuCount++;
        }
        int idx;
        // Carousel bounds: with 5 icons centred at x 50 and a spacing of 40, menuMinX is 50 - 2 *
        // 40 = -30 and menuMaxX is 50 + 2 * 40 = 130.
        menuMinX = x - menuCount / 2 * menuSpacing;
        menuMaxX = x + (menuCount - 1 - menuCount / 2) * menuSpacing;
        // Icons are placed rightwards from the centre and wrap to the left end, at 50, 90, 130,
        // -30 and 10 in that example, so icon 0 is centred; config 5002 gives the row's y.
        for (idx = 0; idx < menuCount; idx++) {
            ((Sprite) menuSprites.elementAt(idx)).setPosition(x, midlet.getConfig(5002));
            x += menuSpacing;
            if (x > menuMaxX) {
                x = menuMinX;
            }
        }
        // Each colour is three config values packed as 0xRRGGBB.
        menuTextColor = (midlet.getConfig(5003) << 16) + (midlet.getConfig(5004) << 8) + midlet.getConfig(5005);
        menuBackColor = (midlet.getConfig(5006) << 16) + (midlet.getConfig(5007) << 8) + midlet.getConfig(5008);
        // The command at selectedIndex starts out selected and is what a select key issues.
        selectedCommand = commandList[selectedIndex];
    }

    /**
     * Frame 1 when visible is true, frame 0 otherwise.
     */
    void setMenuItemState(int index, boolean visible) {
        ((Sprite) menuSprites.elementAt(index)).setFrame(visible ? 1 : 0);
    }

    public void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clearing the fields ends each loop at its next check without interrupting it, so a sleeping
     * loop first finishes its sleep.
     */
    public void stopThreads() {
        helpThread = null;
        menuThread = null;
        gameThread = null;
        introThread = null;
        drawThread = null;
    }

    /**
     * Every loop runs on a thread whose target is this object, so the thread fields decide which
     * loop it gets.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        if (thread == introThread) {
            showIntro();
        } else if (thread == drawThread) {
            runMenuLoop();
        } else if (thread == gameThread) {
            runGameLoop();
        } else if (thread == menuThread) {
            runScoreLoop();
        } else if (thread == helpThread) {
            runHelpLoop();
        }

    }

    public void startIntroThread() {
        introThread = new Thread(this);
        introThread.start();
    }

    /**
     * Shows image 0 for two seconds, which drawMenu centres on black for screens 0, 3 and 4, then
     * drops it and asks the midlet for screen 1; a missing image or any error skips the wait.
     */
    public void showIntro() {
        try {
            splashImage = midlet.loadImage(0);
            if (splashImage != null) {
                repaint();
                serviceRepaints();
                try {
                    Thread.currentThread();
                    Thread.sleep(2000L);
                } catch (Exception ex) {
                }

            }
        } catch (Exception ex) {
        }

        splashImage = null;
        midlet.showScreen(1);
    }

    public void startDrawThread() {
        drawThread = new Thread(this);
        drawThread.start();
    }

    /**
     * Every 50 ms redraws the menu into splashImage: the background, and once menuVisible is set,
     * the sliding icons, two arcs of circling dots around the screen centre at the icons' middle
     * height, and the selected command's label on a bar at the bottom.
     */
    public void runMenuLoop() {
        int width = getWidth();
        int height = getHeight();
        int centerX =  getWidth() / 2;
        int centerY = midlet.getConfig(5002) + ((Sprite) menuSprites.elementAt(0)).getHeight() / 2;
        int radius = Math.min(width, height) / 4;
        tickCount = 0L;
        // splashImage becomes the drawing surface for the menu, and runScoreLoop and runHelpLoop
        // draw into the same splashGraphics, so this loop has to have run before either of them.
        if (menuBackground == null) {
            menuBackground = midlet.loadImage(2);
            splashImage = Image.createImage(getWidth(), getHeight());
            splashGraphics = splashImage.getGraphics();
        }
        labelFont = Font.getFont(0, 1, 8);
        while (drawThread != null) {
            splashGraphics.drawImage(menuBackground, 0, 0, 20);
            if (menuVisible) {
                if (slideState != 0) {
                    int slideDir = -1;
                    if (slideState == 5) {
                        slideDir = 1;
                    }
                    // slideStep counts 20 ms steps; for the first 10 steps (200 ms) each icon sits
                    // at its start plus spacing * step / 10 in the slide direction, so step 5 with
                    // a spacing of 40 moves it 20 pixels.
                    int slideStep = (int) ((System.currentTimeMillis() - slideStartTime) / 20L);
                    Sprite item;
                    if (slideStep <= TEN) {
                        for (int idx = 0; idx < menuCount; idx++) {
                            item = (Sprite) menuSprites.elementAt(idx);
                            item.setPosition(startX[idx] + slideDir * menuSpacing * slideStep / TEN, item.getY());
                        }
                    } else {
                        for (int idx = 0; idx < menuCount; idx++) {
                            item = (Sprite) menuSprites.elementAt(idx);
                            if (item.getX() < menuMinX) {
                                item.setPosition(menuMaxX, item.getY());
                            } else if (item.getX() > menuMaxX) {
                                item.setPosition(menuMinX, item.getY());
                            } else {
                                item.setPosition(startX[idx] + slideDir * menuSpacing, item.getY());
                            }
                        }
                        slideState = 0;
                    }
                }
                drawLayer(menuLayer, splashGraphics, 0, 0);
                // The angle moves 4 of 256 per 50 ms frame, so the dots go once around every 64
                // frames (3.2 s).
                int angle = (int) (tickCount * 4L % 256L);
                int angleStart = angle;
                int pass01 = 0;
                int ring01 = 0;
                int opposite01 = 0;
                pass01 = 0;
                // Two passes half a turn (128) apart; each draws 5 dots 10 steps apart, growing
                // from 2 to 6 pixels and brightening from grey 127 to 255 (127 + 4 * 32).
                while (pass01 < FLAG_TWO) {
                    ring01 = 0;
                    while (ring01 < 5) {
                        splashGraphics.setColor((127 + ring01 * 32 << 16) + (127 + ring01 * 32 << 8) + (127 + ring01 * 32));
                        opposite01 = (angle + 64) % 256;
                        // x uses the entry a quarter turn (64) ahead, the cosine, and y the sine,
                        // each scaled to the radius.
                        splashGraphics.fillArc(sinTable[opposite01] * radius / 127 + centerX - 1 - ring01 / 2, sinTable[angle] * radius / 127 + centerY - 1 - ring01 / 2, 2 + ring01, 2 + ring01, 0, 360);
                        angle = (angle + 10) % 256;
                        ring01++;
                    }
                    angle = (angleStart + 128) % 256;
                    pass01++;
                }
                int labelY = getHeight() - labelFont.getHeight() - 1;
                splashGraphics.setFont(labelFont);
                String label = commands[selectedIndex].getLabel();
                splashGraphics.setColor(menuBackColor);
                splashGraphics.fillRect(0, labelY - 1, getWidth(), labelFont.getHeight());
                splashGraphics.setColor(menuTextColor);
                // Anchor 17 is TOP | HCENTER, so the label is centred on the bar.
                splashGraphics.drawString(label, width / 2, labelY, 17);
            }
            repaint();
            tickCount += 1L;
            try {
                Thread.currentThread();
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
    }

    public void startMenuThread() {
        menuThread = new Thread(this);
        menuThread.start();
    }

    /**
     * Builds the score rows once, then every 100 ms redraws them into splashImage inside a clip
     * inset 5 pixels at the sides and 10 at top and bottom; when scores exist the list starts
     * scrolling up one pixel per frame after 50 frames (5 s).
     */
    public void runScoreLoop() {
        labelFont = Font.getFont(0, 1, 8);
        int width = getWidth();
        int height = getHeight();
        int rowHeight = labelFont.getHeight();
        int scrollLimit = 10000;
        splashGraphics.setFont(labelFont);
        int si = 0;
        String helpText = null;
        // Holds the title plus three rows per score, so 25 slots fit eight scores.
        String[] rows = new String[25];
        rows[si++] = midlet.getString(1);
        if (midlet.scoreCount != 0) {
            for (int scoreIdx = 0; scoreIdx < midlet.scoreCount; scoreIdx++) {
                rows[si++] = new StringBuffer().append("").append(scoreIdx + 1).toString();
                // A name longer than 12 characters is cut to its first 10 plus "..".
                if (midlet.scoreNames[scoreIdx].length() > 12) {
                    rows[si++] = new StringBuffer().append(midlet.scoreNames[scoreIdx].substring(0, TEN)).append("..").toString();
                } else {
                    rows[si++] = midlet.scoreNames[scoreIdx];
                }
                rows[si++] = new StringBuffer().append("").append(midlet.scoreValues[scoreIdx]).toString();
            }
        } else {
            helpText = midlet.getString(29);
            // With no scores, the message string is split at the first space (code 32) at or after
            // its middle into two centred rows; with no such space it becomes one row and an empty
            // one.
            int splitAt = helpText.indexOf(32, helpText.length() / 2 - 1);
            if (splitAt != -1) {
                rows[si++] = helpText.substring(0, splitAt);
                rows[si++] = helpText.substring(splitAt + 1);
            } else {
                rows[si++] = helpText;
                rows[si++] = "";
            }
        }
        int spareState = midlet.pendingState;
        tickCount = 0L;
        int scrollY = 0;
        int clipX = 5;
        int clipW = width - TEN;
        int clipY = TEN;
        int clipH = height - TWENTY;
        while (menuThread != null) {
            splashGraphics.setColor(menuBackColor);
            splashGraphics.fillRect(0, 0, width, height);
            splashGraphics.setClip(clipX, clipY, clipW, clipH);
            splashGraphics.setColor(menuTextColor);
            int rowIdx = 0;
            if (midlet.scoreCount > 0 && tickCount > 50L) {
                if (scrollY < scrollLimit + height + clipY) {
                    scrollY++;
                } else {
                    // Past the limit the list starts over from just below the clip, at -clipH.
                    scrollY = -clipH;
                }
            }
            // Anchor 65 is BASELINE | HCENTER; below, 72 is BASELINE | RIGHT and 68 is BASELINE |
            // LEFT, so each score shows its rank right-aligned and its name left-aligned on one
            // line, then its value right-aligned on the next.
            int baseY = clipY + rowHeight - scrollY;
            splashGraphics.drawString(rows[rowIdx++], getWidth() / 2, baseY, 65);
            int rowY = baseY + rowHeight;
            if (midlet.scoreCount != 0) {
                for (int scoreRow = 0; scoreRow < midlet.scoreCount; scoreRow++) {
                    splashGraphics.setColor(menuTextColor);
                    splashGraphics.drawString(rows[rowIdx++], clipX + TEN, rowY, 72);
                    splashGraphics.drawString(rows[rowIdx++], clipX + TWENTY, rowY, 68);
                    int nextY = rowY + rowHeight;
                    splashGraphics.drawString(rows[rowIdx++], clipX + clipW, nextY, 72);
                    rowY = nextY + rowHeight;
                }
            } else {
                splashGraphics.drawString(rows[rowIdx++], width / 2, rowY, 65);
                rowY += rowHeight;
                splashGraphics.drawString(rows[rowIdx++], width / 2, rowY, 65);
            }
            // scrollLimit keeps the smallest bottom y seen so far and bounds how far the list
            // scrolls.
            if (rowY < scrollLimit) {
                scrollLimit = rowY;
            }
            splashGraphics.setClip(0, 0, width, height);
            repaint();
            tickCount += 1L;
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Joins string 200, the app title and the MIDlet-Version property into the help text, breaks
     * it into lines no wider than menuWidth, sets the scroll range and starts the help thread.
     */
    public void buildHelp() {
        helpLines = new Vector();
        versionText = new StringBuffer().append(midlet.getString(200)).append(midlet.appTitle).append(((MIDlet) midlet).getAppProperty("MIDlet-Version")).toString();
        helpTitle = midlet.getString(2);
        lineHeight = regularFont.getHeight();
        // A backslash in the strings becomes a line break.
        versionText = versionText.replace('\\', '\n');
        // Each pass takes one line starting at textPos and moves on by lineLength, which also
        // covers a newline consumed at the end of the line.
        for (textPos = 0; textPos < versionText.length(); textPos += lineLength) {
            lineWidth = 0;
            remainingText = versionText.substring(textPos);
            // A newline (code 10) whose text before it fits the width is a line on its own, and
            // the extra lineLength++ skips the newline itself.
            if ((scanPos = remainingText.indexOf(10)) != -1 && (lineWidth = boldFont.stringWidth(remainingText.substring(0, scanPos))) < menuWidth) {
                lineLength = scanPos;
                currentLine = remainingText.substring(0, lineLength);
                lineLength++;
            } else {
                // Otherwise, if the first word fits, words are added while the text up to and
                // including the next space still fits; lineLength ends just past the last space
                // that fit, so the trailing space stays on this line and the next line starts at a
                // word, and a remainder with no more spaces is taken whole if it fits.
                if ((scanPos = remainingText.indexOf(32)) != -1 && regularFont.stringWidth(remainingText.substring(0, scanPos)) < menuWidth) {
                    do {
                        lineLength = scanPos;
                        if (scanPos < remainingText.length() && (spaceIndex = remainingText.substring(scanPos).indexOf(32)) != -1) {
                            scanPos += spaceIndex + 1;
                            continue;
                        }
                        scanPos = remainingText.length();
                    } while (lineLength < remainingText.length() && regularFont.stringWidth(remainingText.substring(0, scanPos)) < menuWidth);
                } else {
                    // A first word wider than the area is broken by characters: lineLength grows
                    // until the prefix no longer fits and then steps back one.
                    lineLength = 0;
                    do {
                        lineLength++;
                    } while (lineLength < remainingText.length() && regularFont.stringWidth(remainingText.substring(0, lineLength)) < menuWidth);
                    if (regularFont.stringWidth(remainingText.substring(0, lineLength)) >= menuWidth) {
                        lineLength--;
                    }
                }
                currentLine = remainingText.substring(0, lineLength);
            }
            helpLines.addElement(currentLine);
        }
        // The scroll range is the total text height plus one line, minus the visible height, and 0
        // for a text that fits.
        helpMaxScroll = Math.max(0, (helpLines.size() + 1) * lineHeight - menuHeight);
        helpThread = new Thread(this);
        helpThread.start();
    }

    /**
     * Every 50 ms moves helpScroll 8 pixels toward scrollDirection within 0 to helpMaxScroll, then
     * draws the title bar, a scroll bar on the right edge and the lines that fall in the text
     * area.
     */
    public void runHelpLoop() {
        while (helpThread == Thread.currentThread()) {
            splashGraphics.setColor(menuBackColor);
            splashGraphics.fillRect(0, 0, getWidth(), getHeight());
            if (scrollDirection == 1) {
                helpScroll = Math.max(0, helpScroll - 8);
            } else if (scrollDirection == 6) {
                helpScroll = Math.min(helpMaxScroll, helpScroll + 8);
            }
            splashGraphics.setColor(menuTextColor);
            splashGraphics.setFont(boldFont);
            splashGraphics.setClip(0, 0, getWidth(), getHeight());
            splashGraphics.fillRect(0, 0, getWidth(), boldFont.getHeight() + 1);
            splashGraphics.setColor(menuBackColor);
            splashGraphics.drawString(helpTitle, 2, 2, 20);
            splashGraphics.setColor(menuTextColor);
            splashGraphics.drawRect(getWidth() - 6, 16, 4, menuHeight);
            // The 16-pixel thumb moves over menuHeight - 16 pixels, and max(1, ...) avoids
            // dividing by zero when nothing scrolls; helpScroll 100 of 200 with menuHeight 180
            // places it 82 pixels down.
            splashGraphics.fillRect(getWidth() - 6, 16 + helpScroll * (menuHeight - 16) / Math.max(1, helpMaxScroll), 4, 16);
            splashGraphics.setClip(2, 16, menuWidth, menuHeight);
            titleScrollStep = 16;
            // The first line drawn is helpScroll / lineHeight, so the text moves in whole lines;
            // titleScrollStep is reused as the y cursor, starting below the 16-pixel title area.
            scanPos = helpScroll / lineHeight;
            splashGraphics.setFont(regularFont);
            try {
                while (titleScrollStep < 16 + menuHeight && scanPos < helpLines.size()) {
                    splashGraphics.drawString((String) helpLines.elementAt(scanPos), 2, titleScrollStep, 20);
                    scanPos++;
                    titleScrollStep += lineHeight;
                }
                splashGraphics.setClip(0, 0, getWidth(), getHeight());
                repaint();
            } catch (Exception ex) {
            }

            try {
                Thread.currentThread();
                Thread.sleep(50L);
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Forces an immediate paint, so the bar moves between the blocking loads in initGame.
     */
    public void setProgress(int progress) {
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }

    /**
     * On screen 1 copies splashImage and draws the progress bar over the label bar at width *
     * loadProgress / 100, so 45 percent of 240 pixels is 108; the bar's background is filled only
     * once progress is above 0.
     */
    public void drawMenu(Graphics g) {
        int screenState = midlet.screen;
        g.setClip(0, 0, getWidth(),  getHeight());
        if (screenState == 1 && splashImage != null) {
            g.drawImage(splashImage, 0, 0, 0);
            int barY = getHeight() - labelFont.getHeight() - 1;
            if (loadProgress > 0) {
                g.setColor(menuBackColor);
                g.fillRect(0, barY - 1, getWidth(), labelFont.getHeight());
            }
            g.setColor(menuTextColor);
            g.fillRect(0, barY - 1, getWidth() * loadProgress / 100, labelFont.getHeight());
        } else if ((screenState == 3 || screenState == 4 || screenState == 0) && splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, 0);
        }

    }

    /**
     * Runs for every key press ahead of the game logic and acts on midlet.screen: 1 is the icon
     * menu, 2 the game and 4 scrolls the help text.
     */
    public void handleMenuInput(long keys) {
        // The first key on screen 1 only reveals the menu and does nothing else.
        if (!menuVisible && midlet.screen == 1) {
            menuVisible = true;
            return;
        }
        // Keys are ignored while a slide runs, so the selection and the recorded start positions
        // stay in step.
        if (slideState != 0) {
            return;
        }
        // On the game screen only the left soft key acts here: it goes back to screen 1 and clears
        // input.
        if ((keys & KEY_BIT_14) > 0L && midlet.screen == 2) {
            midlet.showScreen(1);
            keyReleased(0);
            return;
        }
        if (midlet.screen == 2) {
            return;
        }
        // Left or up (bits 4, 2 or 22) selects the previous command, wrapping from 0 to the last,
        // and slides the icons right; on screen 4 it scrolls the text up.
        if ((keys & KEY_BIT_4) > 0L || (keys & KEY_BIT_2) > 0L || (keys & KEY_BIT_22) > 0L) {
            if (midlet.screen == 1) {
                slideState = 5;
                if (selectedIndex == 0) {
                    selectedIndex = menuCount - 1;
                } else {
                    selectedIndex--;
                }
            } else if (midlet.screen == 4) {
                scrollDirection = 1;
            }
        } else if ((keys & KEY_BIT_6) > 0L || (keys & KEY_BIT_8) > 0L || (keys & KEY_BIT_23) > 0L) {
            if (midlet.screen == 1) {
                slideState = 2;
                if (selectedIndex == menuCount - 1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex++;
                }
            } else if (midlet.screen == 4) {
                scrollDirection = 6;
            }
            // keys is cleared so that a select bit held in the same mask does not also issue the
            // command the selection just moved to.
            keys = 0L;
        }

        // A new slide records every icon's x and the start time that runMenuLoop interpolates
        // from.
        if (slideState > 0) {
            selectedCommand = commands[selectedIndex];
            startX = new int[menuCount];
            int idx = 0;
            slideStartTime = System.currentTimeMillis();
            for (idx = 0; idx < menuCount; idx++) {
                startX[idx] = ((Sprite) menuSprites.elementAt(idx)).getX();
            }
        }
        // Select (5, touch fire or either soft key) backs out to screen 1 while the score or help
        // thread runs; otherwise it issues the selected command once introThread has been cleared.
        if ((keys & KEY_BIT_5) > 0L || (keys & KEY_BIT_26) > 0L || (keys & KEY_BIT_14) > 0L || (keys & KEY_BIT_15) > 0L) {
            if (menuThread != null || helpThread != null) {
                midlet.showScreen(1);
                keyReleased(0);
                return;
            }
            if (introThread == null) {
                midlet.commandAction(selectedCommand, this);
                keyReleased(0);
            }
        }
    }

    /**
     * Any release stops help scrolling.
     */
    public void releaseMenuKeys(long keys) {
        scrollDirection = 0;
    }

    /**
     * Forwards to onIdleTick only while the midlet's tickOn flag is set.
     */
    public void tick(long delayMs) {
        if (midlet.tickOn) {
            onIdleTick(delayMs);
        }
    }

    public void playEffect(int soundId) {
        if (midlet.soundOn) {
            playOnce(soundId);
        }
    }

    /**
     * The game runs at 9 frames per second. drawText uses smallFont instead of the bitmap font
     * when string 232 is "1", and any exception while reading it leaves the bitmap font on.
     */
    public GameScreen(GameMidlet screen) {
        setupMidlet(screen);
        setFrameRate(9);
        try {
            useSmallFont = midlet.getString(232).equals("1");
        } catch (Exception ex) {
            useSmallFont = false;
        }
        // Face 32 is FACE_MONOSPACE, style 1 is STYLE_BOLD and size 0 is SIZE_MEDIUM.
        smallFont = Font.getFont(32, 1, 0);
    }

    /**
     * Reads sizes from config on every call but loads images, sprites and buffers only on the
     * first, moving the loading bar by stages to 100.
     */
    public void initGame() {
        soundEnabled = midlet.getConfig(185) == 1;
        stopAllSounds();
        pointerWidth = midlet.getConfig(162);
        pointerHeight = midlet.getConfig(163);
        tileWidth = midlet.getConfig(160);
        tileHeight = midlet.getConfig(161);
        scale = midlet.getConfig(168);
        spareBe = midlet.getConfig(169);
        // Piece sizes scale with scale, so scale 2 gives widths 10, 12 and 8 and heights 6, 10 and
        // 8; each product has to stay below 128 to fit a byte.
        pieceWidths = new byte[]{(byte) (5 * scale), (byte) (6 * scale), (byte) (4 * scale)};
        pieceHeights = new byte[]{(byte) (3 * scale), (byte) (5 * scale), (byte) (4 * scale)};
        if (firstLoad) {
            // firstLoad is cleared before loading, so a failure is printed and the loading is not
            // tried again.
            firstLoad = false;
            try {
                gameLayer = addLayer();
                digitImage = midlet.loadImage(16);
                fontImage = midlet.loadImage(19);
                setProgress(10);
                panelSource = midlet.loadImage(48);
                // The panel is copied into a mutable image so drawHud can paint the energy bar and
                // counters over it.
                hudImage = Image.createImage(panelSource.getWidth(), panelSource.getHeight());
                hudGraphics = hudImage.getGraphics();
                hudGraphics.drawImage(panelSource, 0, 0, 20);
                panelTop = getHeight() - hudImage.getHeight();
                panelSource = null;
                messageImage = Image.createImage(midlet.getConfig(182), midlet.getConfig(183));
                messageGraphics = messageImage.getGraphics();
                setProgress(20);
                mapImage = midlet.loadImage(210);
                // Centres the player's sprite: viewY is the feet, so a 320-pixel screen with a
                // 40-pixel sprite gives baseY 180 and the sprite spans 140 to 180.
                baseY = (getHeight() + pointerHeight) / 2;
                baseX = (getWidth() - pointerWidth) / 2;
                setProgress(30);
                pointerImage = midlet.loadImage(208);
                setProgress(35);
                pointerSprite = new Sprite(pointerImage, pointerWidth, pointerHeight);
                setProgress(40);
                panelImage = midlet.loadImage(52);
                setProgress(45);
                Enemy.loadSprites(midlet);
                setProgress(60);
                pieceSprites = new Sprite[pieceCount];
                for (int i = 0; i < pieceCount; i++) {
                    pieceSprites[i] = new Sprite(midlet.loadImage(37 + i), pieceWidths[i], pieceHeights[i]);
                    pieceSprites[i].setBounds(0, 0, pieceWidths[i], pieceHeights[i]);
                }
                setProgress(65);
                playerSprite = new Sprite(midlet.loadImage(50), 5 * scale, 5 * scale);
                playerSprite.setVisible(true);
                setProgress(85);
                Enemy.loadAnimations(midlet);
                addToLayer(gameLayer, pointerSprite);
                pointerSprite.setVisible(true);
                setProgress(100);
                return;
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Laden ging nich:").append(ex).toString());
            }
        }

    }

    /**
     * Restarts the game loop; pauseGame set gameMode to 0, so if the area choice is still open,
     * levelDone brings its message box back.
     */
    public void resumeGame() {
        startGameThread();
        if (levelDone) {
            gameMode = 1;
        }
    }

    /**
     * Ends every loop thread, the menu ones included, and leaves any message box.
     */
    public void pauseGame() {
        stopThreads();
        gameMode = 0;
    }

    /**
     * Resets score and lives and queues level 1; if the saved area is above 3 it opens the area
     * choice instead (string 230, plus 231 above 6) and cancels the queued start, so handleInput's
     * keys 1, 2 or 3 choose level 1, 4 or 7.
     */
    public void startNewGame() {
        String savedArea = null;
        resetGameState();
        savedArea = midlet.loadRecord("area");
        areaLevel = 0;
        if (savedArea != null) {
            areaLevel = Integer.parseInt(savedArea);
            if (areaLevel > 3) {
                String message = midlet.getString(230);
                if (areaLevel > 6) {
                    message = new StringBuffer().append(message).append(midlet.getString(231)).toString();
                }
                levelDone = true;
                showMessage(message);
                levelPending = false;
            }
        }
    }

    /**
     * With the cheat on, only hits of 100 or more count, so falling out and hazard tiles still
     * kill. At zero energy the player enters state 5 with velocity stopped; the life is taken
     * later in updateGame, once the death frames have played.
     */
    public void takeDamage(int amount) {
        if (cheatActive && amount < 100) {
            return;
        }
        energy -= amount;
        drawHud(hudGraphics, 0);
        if (energy <= 0 && playerState != 5) {
            energy = 0;
            velX = 0;
            velY = 0;
            playerState = 5;
            animFrame = stateFrames[5];
            gameOver = true;
        }
    }

    /**
     * levelNumber -1 makes the next startLevel load from the file rather than restart.
     */
    public void resetGameState() {
        levelNumber = -1;
        nextLevelOffset = 1;
        killCount = 0;
        score = 0;
        levelPending = true;
        lives = 3;
    }

    /**
     * Sets the collision box inside the player sprite from config insets, taking the x inset off
     * both sides and the y inset off the top; state 3 uses configs 164 and 165, any other value
     * 166 and 167.
     */
    void updatePointerBounds(int state) {
        if (pointerSprite == null) {
            return;
        }
        if (state == 3) {
            pointerSprite.setBounds(midlet.getConfig(164), midlet.getConfig(165), pointerWidth - 2 * midlet.getConfig(164), pointerHeight - midlet.getConfig(165));
        } else {
            pointerSprite.setBounds(midlet.getConfig(166), midlet.getConfig(167), pointerWidth - 2 * midlet.getConfig(166), pointerHeight - midlet.getConfig(167));
        }

    }

    /**
     * Resets energy, velocity, state and the thrown piece, then either rebuilds crumbled tiles
     * when the same level restarts or loads the level, and finally places the player at the start
     * point and redraws the HUD.
     */
    public void startLevel(int level) {
        String savedArea = null;
        int i = 0;
        try {
            if (heldSprite != null) {
                clearHeldPiece();
            }
            updatePointerBounds(0);
            levelPending = false;
            levelDone = false;
            // The area record is written when entering a level above 3 from a level that is a
            // multiple of 3, and only if it beats the saved value: leaving level 3 for level 4
            // saves "4".
            if (level > 3 && levelNumber % 3 == 0) {
                savedArea = midlet.loadRecord("area");
                if (savedArea == null || level > Integer.parseInt(savedArea)) {
                    midlet.saveRecord("area", new StringBuffer().append("").append(level).toString(), true);
                }
            }
            restartFlag = false;
            gameOver = false;
            facing = 1;
            energy = 100;
            velX = 0;
            velY = 0;
            playerState = 2;
            lastKeys = 0L;
            pieceBoost = 0;
            if (pieceIndex > -1) {
                pieceRange = pieceRangeTable[pieceIndex];
            }
            pointerSprite.setVisible(true);
            pointerSprite.setFrame(0);
            pendingTiles.removeAllElements();
            // A restart does not reload the file; each pendingCollected entry puts back one
            // crumbled tile, so 853202 (13 * 65536 + 1234) writes code 13 back at position 1234.
            if (level == levelNumber) {
                for (i = 0; i < pendingCollected.size(); i++) {
                    int n = ((Integer) pendingCollected.elementAt(i)).intValue();
                    tileData[n & 0xffff] = (byte) ((n & 0xff0000) >> 16);
                    int pos = n & 0xffff;
                    tileMap.setTile(pos % levelWidth, pos / levelWidth, tileData[pos]);
                }
            } else {
                loadLevel(level);
            }
        } catch (Exception ex) {
        }
        viewX = startTileX;
        viewY = startTileY;
        levelNumber = level;
        blinkTimer = 0;
        pointerSprite.setVisible(true);
        drawHud(hudGraphics, 0);
    }

    /**
     * Draws upper-cased text from startX, wrapping at maxWidth, and returns the height used. The
     * bitmap font is one vertical strip of 40 glyphs; a glyph is shown by clipping to one cell and
     * drawing the whole strip shifted up by index * cell height, and the advance is the strip
     * width minus 1, with scale added for N and Q and 2 * scale for W and M.
     */
    public int drawText(Graphics g, String text, int startX, int startY, int maxWidth) {
        int yOffset = fontImage.getHeight() / 40;
        int kerning = fontImage.getWidth() - 1;
        if (useSmallFont) {
            yOffset = smallFont.getHeight();
            kerning = smallFont.substringWidth(midlet.getString(200), 0, 1) + 1;
        }
        int x = startX;
        int y = startY;
        Graphics gfx = messageGraphics;
        int wrapX = 0;
        int wrapIndex = 0;
        if (text == null) {
            return 0;
        }
        int charIdx = 0;
        int charPos = 0;
        int charCode = 0;
        String upperText = text.toUpperCase();
        g.setClip(startX, startY, maxWidth, yOffset);
        while (charIdx < upperText.length()) {
            char glyph = upperText.charAt(charIdx);
            if (glyph == '\n') {
                y += yOffset + 1 * scale;
                x = startX;
                g.setClip(0, y, maxWidth, yOffset);
                charIdx++;
                continue;
            }

            // A space records where the next word starts, so an overflowing word can move to the
            // next line; a space at the start of a line is skipped.
            if (glyph == ' ') {
                wrapX = x;
                wrapIndex = charIdx + 1;
                if (x == startX) {
                    charIdx++;
                    continue;
                }
            }

            // Symbols and digits take their place in FONT_CHARS, and any other character is
            // treated as a letter at 14 + (c - 'A'), so 'C' is glyph 16.
            charPos = FONT_CHARS.indexOf(glyph);
            if (charPos == -1) {
                charPos = (glyph - 65) + 14;
            }

            charCode = charPos * yOffset;
            if (!useSmallFont) {
                g.drawImage(fontImage, x, y - charCode, 0);
            } else {
                g.setColor(0);
                g.setFont(smallFont);
                g.drawString(new String(new char[]{glyph}), x, y, 20);
            }

            charIdx++;
            int prevX = x;
            x += kerning;
            if (glyph == 'N' || glyph == 'Q') {
                x += 1 * scale;
            }

            if (glyph == 'W' || glyph == 'M') {
                x += 2 * scale;
            }

            // On overflow after a space on this line, drawing resumes at the word after it and the
            // part already drawn from wrapX is covered with the box background; with no space,
            // only the last glyph's cell is covered and that glyph is drawn again on the next
            // line. The covering goes through messageGraphics, the surface showMessage draws on.
            if (x > maxWidth) {
                if (glyph != ' ') {
                    if (wrapX != 0) {
                        charIdx = wrapIndex;
                        gfx.setClip(wrapX, y, maxWidth - wrapX, yOffset);
                        // The background is shifted by the box position in configs 180 and 181, so
                        // its pixels match the spot where drawGame shows messageImage.
                        gfx.drawImage(messageBackground, -midlet.getConfig(180), -midlet.getConfig(181), 20);
                    } else {
                        gfx.setClip(prevX, y, kerning, yOffset);
                        gfx.drawImage(messageBackground, -midlet.getConfig(180), -midlet.getConfig(181), 20);
                        charIdx--;
                    }

                    wrapX = 0;
                }

                y += yOffset + 1 * scale;
                x = startX;
                g.setClip(startX, y, maxWidth, yOffset);
            }
        }

        // Two lines of 8-pixel glyphs at scale 1 return 9 + 8 = 17.
        return y + yOffset - startY;
    }

    /**
     * Fills the message box with the matching part of image 209, draws the text into it and
     * switches to message mode; messageHeight keeps the box height left below the text.
     */
    public void showMessage(String message) {
        messageBackground = midlet.loadImage(209);
        messageGraphics.setClip(0, 0, messageImage.getWidth(), messageImage.getHeight());
        messageGraphics.drawImage(messageBackground, -midlet.getConfig(180), -midlet.getConfig(181), 20);
        messageHeight = midlet.getConfig(183);
        messageHeight -= drawText(messageGraphics, message, 0, 0, messageImage.getWidth());
        messageScrollY = 0;
        gameMode = 1;
    }

    public void loadLevel(int level) {
        // Levels unlock in pairs through (level + 1) / 2, so levels 3 and 4 check entry 2; a
        // locked level returns to the menu and leaves levelPending set, and level 1 is never
        // checked.
        if (level > 1 && !midlet.isLevelCleared((level + 1) / 2) && !midlet.isLevelUnlocked((level + 1) / 2)) {
            midlet.returnToMenu();
            levelPending = true;
            return;
        }
        // The level's intro text is string 210 + level; a successful load then sets gameMode to 2
        // so the 5 key dismisses it.
        showMessage(midlet.getString(210 + level));
        // alten Zustand löschen
        pieceIndex = -1;
        pendingCollected.removeAllElements();
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.elementAt(i)).reset();
        }
        enemies.removeAllElements();
        levelCache.clear();
        int enemyIdx;
        try {
            // The file holds two ints, the width and height in tiles, then one byte per tile row
            // by row, then four ints and a byte for each pickup marker in grid order.
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/l" + level + ".lvl"));
            levelWidthTiles = in.readInt(); // Breite in Tiles
            levelWidth = levelWidthTiles;
            levelHeight = in.readInt();
            tileIndexCount = 0;
            int h = 0;
            Pickup.nextId = 0;

            in.readFully(tileData, 0, levelWidthTiles * levelHeight);
            for (int l = 0; l < levelHeight; l++) {
                for (int k = 0; k < levelWidthTiles; k++) {
                    byte code = tileData[h];
                    // Codes 114 and up are markers, not tiles, and their square is cleared: 115 is
                    // the start point, 114 a pickup and 118 to 127 an enemy of type code - 118.
                    if (code >= 114) {
                        tileData[h] = 0;
                        if (code == 115) {
                            startTileX = k * tileWidth;
                            startTileY = (l + 1) * tileHeight;
                        } else if (code == 114) {
                            Pickup pku = new Pickup(this, Pickup.nextId++, k, l);
                            levelCache.put(new Integer(h), pku);
                            pku.timer = in.readInt();
                            pku.period = in.readInt();
                            pku.radius = in.readInt();
                            pku.count = in.readInt();
                            pku.kind = in.readByte();
                            // The pickup's square becomes 65, which the decrement below turns into
                            // the trigger code 63; levelCache maps the square's grid position to
                            // its Pickup.
                            tileData[h] = 65;
                        } else if (code >= 118 && code < 128) {
                            Enemy enemy = new Enemy(this, code - 118, k, l);
                            enemies.addElement(enemy);
                        }
                    } else {
                        // File codes 51 to 58 become the animated codes 49 to 56, and their
                        // positions are kept, up to 40 of them.
                        byte ko = (byte) (code - 2);
                        if (ko >= 49 && ko <= 56 && tileIndexCount < 40) {
                            tileIndexes[tileIndexCount++] = h;
                        }
                    }
                    // Every non-empty tile loses 2, so the codes kept are file codes minus 2.
                    if (tileData[h] > 0) {
                        tileData[h] -= 2;
                    }
                    h++;
                }
            }
            in.close();
            enemyIdx = 0;
        } catch (Exception ex) {
            return;
        }
        for (; enemyIdx < enemies.size(); enemyIdx++) {
            ((Enemy) enemies.elementAt(enemyIdx)).start();
        }

        // Map objekt mit Breite & Höhe in Tiles erstellen
        tileMap = new TileMap(levelWidthTiles, levelHeight, panelImage, tileWidth, tileHeight, tileData, getWidth(), getHeight());
        tileMap.setScroll(0, 0);
        tileMap.setDirty(true);

        // ab hier Pixelgrößen
        levelWidthTiles = levelWidthTiles * tileWidth;
        levelHeight = levelHeight * tileHeight;

        // Hintergrund-Scaling
        bgScaleX = (mapImage.getWidth() - getWidth()) * 100 / (levelWidthTiles - getWidth());
        bgScaleY = (mapImage.getHeight() - panelTop) * 100 / (levelHeight - panelTop);

        gameMode = 2;
    }

    /**
     * Checks the given tile and the one directly below it, so a wall in either row counts; codes
     * 25 to 39 block, and tileIdx needs a row beneath it inside the grid.
     */
    boolean isSolid(int tileIdx) {
        tileTop = tileData[tileIdx];
        tileBottom = tileData[tileIdx + levelWidth];
        return (tileTop >= 25 && tileTop <= 39) || (tileBottom >= 25 && tileBottom <= 39);
    }

    public void updateGame(long tickCount) {
        try {
            if (resetPending) {
                resetPending = false;
                endImage = null;
                midlet.returnToMenu();
                return;
            }

            if (levelPending) {
                startLevel(nextLevelOffset);
            }
            if (gameMode == MODE_RUN && !gameFinished) {
                // Each crumbling tile counts up one code per frame and vanishes after 15, so a
                // tile met at 13 shows 14 and then 15 before it is cleared.
                for (loopIndex = 0; loopIndex < pendingTiles.size(); loopIndex++) {
                    tileIndex = ((Integer) pendingTiles.elementAt(loopIndex)).intValue();
                    tileValue = tileData[tileIndex];
                    if (tileValue < 15) {
                        tileData[tileIndex] = (byte) (tileValue + 1);
                    } else {
                        tileData[tileIndex] = 0;
                        // Removal shifts later entries down, so loopIndex steps back to visit the
                        // one that moved into this slot.
                        pendingTiles.removeElementAt(loopIndex--);
                    }
                    tileMap.setTile(tileIndex % levelWidth, tileIndex / levelWidth, tileData[tileIndex]);
                }
                // Gravity adds 2 * scale per frame, or scale while floatTimer runs, up to 7 *
                // scale: 14 pixels per frame at scale 2.
                if (!onGround && velY < 7 * scale) {
                    if (floatTimer > 0) {
                        velY += scale;
                    } else {
                        velY += 2 * scale;
                    }
                    if (velY > 7 * scale) {
                        velY = 7 * scale;
                    }
                }
                // A dying player stays still; ground friction takes 2 * scale off the horizontal
                // speed per frame, and only while velY is 0.
                if (playerState != STATE_DEAD) {
                    viewX += velX;
                    viewY += velY;
                    if (velX > 0 && velY == 0) {
                        velX = Math.max(0, velX - 2 * scale);
                    }
                    if (velX < 0 && velY == 0) {
                        velX = Math.min(0, velX + 2 * scale);
                    }
                }
                // Tile checks run only while the player is inside the map and below its top two
                // rows, which keeps the indexes in the grid; outside, onGround stays false and the
                // player falls, and dropping past levelHeight costs 100 energy further down.
                if (viewX < levelWidthTiles - pointerWidth && viewY < levelHeight && viewX > 0 && viewY > 2 * tileHeight) {
                    // How far the feet (viewY - 1) sit into their tile row, modulo tileWidth.
                    tmpOffset = (viewY - 1) % tileWidth;
                    wasOnGround = onGround;
                    onGround = false;
                    // The tile at the body's centre column, one row above the feet, is the one
                    // checked for the exit, pickups, hazards and items.
                    tileIndex = (viewX + pointerWidth / 2) / tileWidth + ((viewY / tileHeight) - 1) * levelWidth;
                    tileCode = tileData[tileIndex];
                    // The score grows with the level: leaving level 3 adds 1500. Each time the
                    // next level becomes a multiple of 3 a life is added, and reaching 10 after
                    // level 9 adds 10000 and ends the game with image 18; the game thread then
                    // sleeps one second and the frame stops here.
                    if (tileCode == TILE_62 || spinAttack) {
                        spinAttack = false;
                        score += nextLevelOffset * 500;
                        nextLevelOffset++;
                        if (nextLevelOffset % 3 == 0) {
                            lives++;
                        }
                        if (nextLevelOffset == 10) {
                            score += 10000;
                            endImage = midlet.loadImage(18);
                            gameFinished = true;
                            gameOver = true;
                        } else {
                            levelPending = true;
                        }
                        if (!soundEnabled) {
                            playEffect(161);
                        }
                        Thread.currentThread();
                        Thread.sleep(1000L);
                        return;
                    }
                    // The trigger turns into 64 at once, so it fires only once, and starts the
                    // Pickup stored for this square.
                    if (tileCode == TILE_63) {
                        tileMap.setTile(tileIndex % levelWidth, tileIndex / levelWidth, 64);
                        tileData[tileIndex] = 64;
                        Pickup pku = (Pickup) levelCache.get(new Integer(tileIndex));
                        if (pku != null) {
                            pku.activate();
                        }
                        tick(50L);
                    }
                    // Hazard tiles cost 100 energy, which the cheat does not block.
                    if (tileCode >= 49 && tileCode <= 56) {
                        takeDamage(100);
                    } else if (tileCode > 39 && tileCode < 49) {
                        tileMap.setTile(tileIndex % levelWidth, tileIndex / levelWidth, 0);
                        tileData[tileIndex] = 0;
                        if (tileCode != 48) {
                            playEffect(165);
                        }
                        if (tileCode == 40) {
                            for (loopIndex = 0; loopIndex < enemies.size(); loopIndex++) {
                                Enemy enemy = (Enemy) enemies.elementAt(loopIndex);
                                if (enemy.canFreeze) {
                                    enemy.setState(2);
                                }
                            }
                        } else if (tileCode == 41) {
                            floatTimer = 80;
                        } else if (tileCode == 42) {
                            energy += 20;
                            if (energy > 100) {
                                energy = 100;
                            }
                            drawHud(hudGraphics, 0);
                        } else if (tileCode >= 43 && tileCode <= 45) {
                            pieceIndex = tileCode - 43;
                            pieceRange = pieceRangeTable[pieceIndex];
                        } else if (tileCode == TILE_46) {
                            if (pieceBoost < 3) {
                                pieceBoost++;
                            }
                        } else if (tileCode == TILE_47) {
                            speedBoostTimer = 120;
                        } else if (tileCode == TILE_48) {
                            playTone(3500, 10);
                            killCount++;
                            if (killCount % 50 == 0) {
                                lives++;
                                playEffect(165);
                            }
                            score += 10;
                            drawHud(hudGraphics, 0);
                        }
                    }
                    // Falling or still, the ground is checked when the feet are on a row boundary
                    // or will cross one this frame (offset below velY).
                    if (velY > -1) {
                        if (tmpOffset == 0 || tmpOffset < velY) {
                            tileIndex = (viewX + pointerWidth / 2) / tileWidth + (viewY / tileHeight) * levelWidth;
                            tileCode = tileData[tileIndex];
                            // Codes 1 to 39 carry the player, but side and ceiling checks stop
                            // only 25 to 39, so 1 to 24 can be passed from below or from the side.
                            onGround = tileCode >= TILE_1 && tileCode <= TILE_39;
                            // Feet that have sunk into the ground are lifted back by the offset;
                            // the click plays only while blinkTimer is 0.
                            if (onGround && tmpOffset > 0) {
                                viewY -= tmpOffset;
                                tick(50L);
                                if (blinkTimer == 0) {
                                    playTone(80, 20);
                                }
                            }
                            if (onGround) {
                                velY = 0;
                                // A crumbling tile joins the list once; its original code is saved
                                // as well so a restart can rebuild it.
                                if (tileCode >= TILE_13 && tileCode <= TILE_15 && pendingTiles.indexOf(new Integer(tileIndex)) == -1) {
                                    pendingTiles.addElement(new Integer(tileIndex));
                                    pendingCollected.addElement(new Integer(tileIndex + (tileCode << 16)));
                                }
                            }
                        }
                    } else if (viewY - pointerHeight - 2 * scale > 0) {
                        tileCode = tileData[(viewX + pointerWidth / 2) / tileWidth + ((viewY - pointerHeight - 2 * scale) / tileHeight) * levelWidth];
                        if (tileCode >= TILE_25 && tileCode <= TILE_39) {
                            velY = 0;
                            viewY += tileWidth - ((viewY - pointerHeight - 2 * scale) % tileHeight);
                        }
                    }
                    // A wall at the right edge puts that edge just inside its own tile: tileWidth
                    // 16, pointerWidth 20 and viewX 30 give a right edge of 50, and 50 % 16 = 2
                    // plus scale 1 moves viewX to 27, so the edge is at 47.
                    if (velX >= 0) {
                        tileIndex = (viewX + pointerWidth) / tileWidth + (((viewY - 2 * scale) / tileHeight) - 1) * levelWidth;
                        if (isSolid(tileIndex)) {
                            velX = 0;
                            viewX -= (viewX + pointerWidth) % tileWidth + scale;
                        }
                    }
                    // A wall at the left edge moves viewX to the next tile boundary: viewX 33 with
                    // tileWidth 16 becomes 33 - (1 - 16) = 48.
                    if (velX <= 0) {
                        tileIndex = viewX / tileWidth + (((viewY - 2 * scale) / tileHeight) - 1) * levelWidth;
                        if (isSolid(tileIndex)) {
                            velX = 0;
                            viewX -= viewX % tileWidth - tileWidth;
                        }
                    }
                } else {
                    onGround = false;
                }
                // Consumed once: one 20 ms tick, then the flag is cleared.
                if (shakeFlag) {
                    tick(20L);
                    shakeFlag = false;
                }
                if (energy > 0) {
                    if (onGround) {
                        // Jumps give -9 * scale; jumpFlag allows one jump per press until
                        // resetInput clears it on release.
                        if (1 == moveCode) {
                            if (!jumpFlag) {
                                velY = -(9 * scale);
                            }
                            jumpFlag = true;
                        } else if (playerState >= 3 && playerState <= 4) {
                            if (moveCode == 0) {
                                playerState = facing;
                                updatePointerBounds(0);
                                idleTicks = 0;
                            } else if (moveDir == 0) {
                                idleTicks++;
                            }
                        } else if (6 == moveCode) {
                            if (moveDir == 2) {
                                facing = 0;
                            } else if (moveDir == 5) {
                                facing = 1;
                            }
                            playerState = 3 + facing;
                            animFrame = stateFrames[playerState];
                            updatePointerBounds(3);
                        }
                        // Walking adds 3 * scale per frame toward a cap of 6 * scale, or 8 * scale
                        // with the speed boost, but only when the tile just ahead is not solid.
                        if (playerState < 3 || playerState > 4) {
                            if (2 == moveDir) {
                                tileIndex = (viewX - scale) / tileWidth + (((viewY - 2 * scale) / tileHeight) - 1) * levelWidth;
                                if (!isSolid(tileIndex)) {
                                    velX -= 3 * scale;
                                    tmpOffset = -(6 * scale);
                                    if (speedBoostTimer > 0) {
                                        tmpOffset = -(8 * scale);
                                    }
                                    if (velX < tmpOffset) {
                                        velX = tmpOffset;
                                    }
                                }
                                facing = 0;
                            } else if (5 == moveDir) {
                                tileIndex = (viewX + pointerWidth + scale) / tileWidth + (((viewY - 2 * scale) / tileHeight) - 1) * levelWidth;
                                if (!isSolid(tileIndex)) {
                                    velX += 3 * scale;
                                    tmpOffset = 6 * scale;
                                    if (speedBoostTimer > 0) {
                                        tmpOffset = 8 * scale;
                                    }
                                    if (velX > tmpOffset) {
                                        velX = tmpOffset;
                                    }
                                }
                                facing = 1;
                            }
                        }
                    } else if (2 == moveDir) {
                        velX -= scale;
                        if (velX < -(5 * scale)) {
                            velX = -(5 * scale);
                        }
                        facing = 0;
                    } else if (5 == moveDir) {
                        velX += scale;
                        if (velX > 5 * scale) {
                            velX = 5 * scale;
                        }
                        facing = 1;
                    }
                    // The thrown piece moves by its velocity each frame; playerSprite shows three
                    // frames at the throw point and then leaves the layer.
                    if (pieceHeld) {
                        pieceX += pieceVelX;
                        pieceY += pieceVelY;
                        if (pieceIndex == 2) {
                            pieceVelY++;
                        }
                        heldSprite.setPosition(pieceX, pieceY);
                        playerSprite.setPosition(viewX + playerOffsetX, viewY + playerOffsetY);
                        if (playerSprite.getFrame() == 2) {
                            removeFromLayer(gameLayer, playerSprite);
                        } else {
                            playerSprite.setFrame(playerSprite.getFrame() + 1);
                        }
                        // Leaving the screen horizontally, with the map scroll added, ends the
                        // throw.
                        if (pieceX + mapX > getWidth() || pieceX + mapX < -pieceWidths[pieceIndex]) {
                            clearHeldPiece();
                        }
                        // The arcing piece can leave the map above or below, where there is no tile.
                        if (pieceY + pieceHeights[pieceIndex] >= 0 && pieceY + pieceHeights[pieceIndex] < levelHeight) {
                            tmpOffset = tileData[(pieceX + pieceWidths[pieceIndex]) / tileWidth + (pieceY + pieceHeights[pieceIndex]) / tileHeight * levelWidth];

                            if (tmpOffset >= 25 && tmpOffset <= 39) {
                                clearHeldPiece();
                            }
                        }
                    }
                    // A throw needs a piece type and no piece already in flight; playerSprite is
                    // placed at the throw point relative to the player.
                    if (1001 == actionId && !pieceHeld && pieceIndex > -1) {
                        playEffect(164);
                        pieceHeld = true;
                        playerSprite.setFrame(0);
                        addToLayer(gameLayer, playerSprite);
                        heldSprite = pieceSprites[pieceIndex];
                        if (pieceFlipMode[pieceIndex] == FLAG_TWO) {
                            heldSprite.setFrame(1 - facing);
                        } else {
                            heldSprite.setFrame(0);
                        }
                        pieceY = viewY - pointerHeight / 3 - pieceHeights[pieceIndex] / 2 + 2;
                        playerOffsetY = (-pointerHeight / 3) + 1;
                        if (facing == 0) {
                            // Speed is twice (6 + 2 * boost - type): type 0 with no boost flies 12
                            // pixels per frame and type 1 with boost 3 flies 22, to the left for
                            // facing 0 and to the right otherwise.
                            pieceVelX = (-6 -  pieceBoost * FLAG_TWO + pieceIndex) * FLAG_TWO;
                            pieceX = viewX - pieceWidths[pieceIndex] + 5;
                            playerOffsetX = 0;
                        } else {
                            pieceVelX = (6 + pieceBoost * 2 - pieceIndex) * FLAG_TWO;
                            pieceX = (viewX + pointerWidth) - 5;
                            playerOffsetX = pointerWidth - 5;
                        }
                        // Type 2 starts rising at 5 pixels per frame and gains 1 per frame, so it
                        // arcs; the other types fly flat.
                        if (pieceIndex == FLAG_TWO) {
                            pieceVelY = -5;
                        } else {
                            pieceVelY = 0;
                        }
                        playerSprite.setPosition(viewX + playerOffsetX, viewY + playerOffsetY);
                        heldSprite.setPosition(pieceX, pieceY);
                        heldSprite.setVisible(true);
                        addToLayer(gameLayer, heldSprite);
                    }
                }
                if (speedBoostTimer > 0) {
                    speedBoostTimer--;
                }
                if (floatTimer > 0) {
                    floatTimer--;
                }
                // Falling below the map costs 100 energy, which kills the player even with the
                // cheat on.
                if (viewY > levelHeight) {
                    takeDamage(100);
                }
                // Camera offset that keeps the player at baseX and baseY; after 5 idle frames in
                // the moveCode 6 pose it pans down 5 pixels per frame, capped so the player stays
                // above the panel.
                mapX = baseX - viewX;
                if (idleTicks > 5) {
                    mapY = baseY - viewY - Math.min((idleTicks - 5) * 5, panelTop - pointerHeight - 12);
                } else {
                    mapY = baseY - viewY;
                }
                // Clamped so the map always fills the view: a 1840-pixel level on a 240-pixel
                // screen keeps mapX between -1600 and 0, and mapY stops where the map's bottom
                // meets panelTop.
                if (mapX > 0) {
                    mapX = 0;
                } else if (mapX < -(levelWidthTiles - getWidth())) {
                    mapX = -(levelWidthTiles) + getWidth();
                }
                if (mapY > 0) {
                    mapY = 0;
                } else if (mapY < -(levelHeight - panelTop)) {
                    mapY = -(levelHeight) + panelTop;
                }
                prevState = playerState;
                // Standing still outside states 3 to 5 shows the facing's idle frame; otherwise
                // the state follows movement on the ground, or is recomputed from facing and
                // direction in the air.
                if (velX == 0 && (playerState < 3 || playerState >= 6) && velY == 0) {
                    animFrame = idleFrames[facing];
                } else {
                    if (playerState != STATE_DEAD) {
                        if (onGround) {
                            if (velX > 0) {
                                playerState = 1;
                            } else if (velX < 0) {
                                playerState = 0;
                            }
                        } else {
                            playerState = 6 + (facing * 2 + ((velY > 0) ? 1 : 0));
                            animFrame = stateFrames[playerState];
                        }
                    }
                    // A new state, or a frame past the state's last, restarts at the first frame;
                    // states 3 and 4 step back one instead, so with the increment below they hold
                    // their last frame.
                    if (prevState != playerState || animFrame > stateFrameLimits[playerState]) {
                        if (playerState == STATE_JUMP_LEFT || playerState == 4) {
                            --animFrame;
                        } else {
                            animFrame = stateFrames[playerState];
                        }
                        // A life is lost only when the death frames run past 25: the sprite hides,
                        // zero lives ends the game with image 17, and otherwise the same level
                        // restarts through levelPending.
                        if (playerState == STATE_DEAD) {
                            lives--;
                            pointerSprite.setVisible(false);
                            if (lives == 0) {
                                gameFinished = true;
                                endImage = midlet.loadImage(17);
                                if (!soundEnabled) {
                                    playEffect(162);
                                }
                            }
                            if (lives > 0) {
                                levelPending = true;
                            }
                            blinkTimer = 40;
                            Thread.currentThread();
                            Thread.sleep(1000L);
                        }
                    }
                }
                pointerSprite.setPosition(viewX, viewY - pointerHeight);
                pointerSprite.setFrame(animFrame);
                // Frames advance only on the ground or while dying, so airborne states keep one
                // frame.
                if (onGround || playerState == STATE_DEAD) {
                    animFrame++;
                }
                // An enemy whose update returns false is dropped, and the index steps back so the
                // next one is not skipped.
                for (loopIndex = 0; loopIndex < enemies.size(); loopIndex++) {
                    if (!((Enemy) enemies.elementAt(loopIndex)).update()) {
                        enemies.removeElementAt(loopIndex--);
                    }
                }
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                // Only the shown tile changes, not tileData: codes up to 52 cycle through 49 to 52
                // and higher codes through 53 to 56.
                for (loopIndex = 0; loopIndex < tileIndexCount; loopIndex++) {
                    tileValue = tileData[tileIndexes[loopIndex]];
                    if (tileValue <= 52) {
                        tileMap.setTile(tileIndexes[loopIndex] % tileMap.getColumns(), tileIndexes[loopIndex] / tileMap.getColumns(), animCounter + TILE_49);
                    } else {
                        tileMap.setTile(tileIndexes[loopIndex] % tileMap.getColumns(), tileIndexes[loopIndex] / tileMap.getColumns(), animCounter + 53);
                    }
                }
                // animCounter turns around at 0 and 3, giving the sequence 0, 1, 2, 3, 2, 1, 0.
                if (animCounter == 0) {
                    animDirection = false;
                }
                if (animCounter == 3) {
                    animDirection = true;
                }
                if (animDirection) {
                    animCounter--;
                } else {
                    animCounter++;
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("error: ").append(ex).toString());
        }
    }

    /**
     * Redraws the energy bar and the kill, score and life counters at config positions, usually
     * into hudGraphics with yOffset 0; the fill is energy * width / 100, so 60 energy on a
     * 50-pixel bar fills 30 pixels, and negative energy fills nothing.
     */
    void drawHud(Graphics g, int yOffset) {
        g.setClip(0, yOffset, hudImage.getWidth(), hudImage.getHeight());
        int barX = midlet.getConfig(170);
        int barY = midlet.getConfig(171) + yOffset;
        int barW = midlet.getConfig(172);
        int barH = midlet.getConfig(173);
        int barFill = Math.max(0, energy * barW) / 100;

        g.setColor(0);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0xFF0000);
        g.fillRect(barX, barY, barFill, barH);

        drawDigits(g, midlet.getConfig(174), midlet.getConfig(175) + yOffset, killCount, 4);
        drawDigits(g, midlet.getConfig(176), midlet.getConfig(177) + yOffset, score, 5);
        drawDigits(g, midlet.getConfig(178), midlet.getConfig(179) + yOffset, lives, 1);
    }

    /**
     * Draws value as maxDigits zero-padded digits from a vertical strip of ten digit images,
     * filling each cell black first; digits are taken from the right, so 1530 in 5 cells shows
     * 01530, and digits beyond maxDigits are dropped. Cells are one pixel wider than the strip.
     */
    void drawDigits(Graphics g, int startX, int startY, int value, int maxDigits) {
        g.setColor(0);
        int digitH = digitImage.getHeight() / TEN;
        int digitW = digitImage.getWidth() + 1;
        for (int i = maxDigits - 1; i >= 0; i--) {
            g.setClip(startX + i * digitW, startY, digitW, digitH);
            g.fillRect(startX + i * digitW, startY, digitW, digitH);
            g.drawImage(digitImage, startX + i * digitW, startY - value % TEN * digitH, 20);
            value /= TEN;
        }

    }

    /**
     * Takes both the piece and its launch sprite off the game layer, allowing the next throw.
     */
    public void clearHeldPiece() {
        removeFromLayer(gameLayer, heldSprite);
        removeFromLayer(gameLayer, playerSprite);
        heldSprite = null;
        pieceHeld = false;
    }

    /**
     * Screens other than 2 go to drawMenu; in the game, an ended game shows its end image, message
     * mode shows the box over its background, and play mode draws the background, tiles, sprites
     * and then the HUD.
     */
    public void drawGame(Graphics g) {
        int messageY = 0;
        int messageH = 0;
        if (midlet.screen != 2) {
            drawMenu(g);
            return;
        }
        try {
            if (gameFinished) {
                g.drawImage(endImage, 0, 0, 0);
                return;
            }
            if (gameMode > MODE_RUN) {
                g.drawImage(messageBackground, 0, 0, 0);
                messageY = midlet.getConfig(181);
                messageH = midlet.getConfig(183);
                g.setClip(midlet.getConfig(180), messageY, midlet.getConfig(182), messageH);
                g.drawImage(messageImage, midlet.getConfig(180), messageY + messageScrollY, 20);
                g.setClip(0, 0, getWidth(), getHeight());
            } else {
                g.setClip(0, 0, getWidth(), panelTop);
                // The background moves bgScaleX and bgScaleY percent of the map scroll.
                g.drawImage(mapImage, mapX * bgScaleX / 100, mapY * bgScaleY / 100, 20);
                tileMap.setScroll(mapX, mapY);
                tileMap.draw(g);

                // Sprites take the map scroll as their offset, so their positions are in map
                // pixels.
                drawLayer(gameLayer, g, mapX, mapY);
                g.setClip(0, 0, getWidth(), getHeight());
                g.drawImage(hudImage, 0, panelTop, 20);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Gets the full key mask on each press: menu handling runs first, then the game reads the mask
     * for the area choice, to dismiss messages or to set movement codes.
     */
    public void handleInput(long keys) {
        handleMenuInput(keys);
        try {
            // lastKeys is 0 only on the first press after a release, and such a press after the
            // game has ended queues the return to the menu.
            if (lastKeys == 0L) {
                restartFlag = false;
                if (gameFinished) {
                    resetPending = true;
                    gameFinished = false;
                }
            }
            lastKeys = keys;
            if (gameMode > MODE_RUN) {
                // The area choice: '1' starts level 1, '2' level 4 and '3' level 7 when the saved
                // area is above 6.
                if (levelDone) {
                    if ((lastKeys & KEY_BIT_1) > 0L) {
                        nextLevelOffset = 1;
                        levelPending = true;
                    }
                    if ((lastKeys & KEY_BIT_2) > 0L) {
                        nextLevelOffset = 4;
                        levelPending = true;
                    }
                    if ((lastKeys & KEY_BIT_3) > 0L && areaLevel > 6) {
                        nextLevelOffset = 7;
                        levelPending = true;
                    }
                    return;
                }
                // In level-intro mode the 5 key stops sounds and starts play.
                if (gameMode == 2 && (keys & KEY_BIT_5) > 0L) {
                    stopAllSounds();
                    gameMode = 0;
                }
            } else {
                // Each press has to carry the next key of a sequence or the count starts over, so
                // #, 4, 6, 3, *, # pressed in turn completes A.
                if ((lastKeys & (long) comboKeysA[comboIndexA]) > 0L) {
                    comboIndexA++;
                    if (comboIndexA == comboKeysA.length) {
                        cheatActive = true;
                        comboIndexA = 0;
                    }
                } else {
                    comboIndexA = 0;
                }

                if ((lastKeys & (long) comboKeysB[comboIndexB]) > 0L) {
                    comboIndexB++;
                    if (comboIndexB == comboKeysB.length) {
                        spinAttack = true;
                        comboIndexB = 0;
                    }
                } else {
                    comboIndexB = 0;
                }

                // Only the first matching key counts: '1' and '3' jump left and right, '7' and '9'
                // enter the moveCode 6 pose facing left or right and throw, '4' and '6' walk, '5'
                // throws, '2' jumps and '8' enters the pose.
                if ((lastKeys & KEY_BIT_1) > 0L) {
                    moveCode = 1;
                    moveDir = 2;
                } else if ((lastKeys & KEY_BIT_3) > 0L) {
                    moveCode = 1;
                    moveDir = 5;
                } else if ((lastKeys & KEY_BIT_7) > 0L) {
                    moveCode = 6;
                    moveDir = 2;
                    actionId = 1001;
                } else if ((lastKeys & KEY_BIT_9) > 0L) {
                    actionId = 1001;
                    moveCode = 6;
                    moveDir = 5;
                } else if ((lastKeys & KEY_BIT_4) > 0L) {
                    moveDir = 2;
                } else if ((lastKeys & KEY_BIT_5) > 0L) {
                    actionId = 1001;
                } else if ((lastKeys & KEY_BIT_6) > 0L) {
                    moveDir = 5;
                } else if ((lastKeys & KEY_BIT_2) > 0L) {
                    moveCode = 1;
                } else if ((lastKeys & KEY_BIT_8) > 0L) {
                    moveCode = 6;
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Called on every release: clears help scrolling, movement, the pending throw and jumpFlag, so
     * the next jump needs a new press.
     */
    public void resetInput(long keys) {
        releaseMenuKeys(keys);
        moveCode = 0;
        moveDir = 0;
        lastKeys = 0L;
        actionId = 0;
        jumpFlag = false;
    }

    public int getScore() {
        return score;
    }
}
