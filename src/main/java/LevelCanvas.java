/*
 * Runs a tile-based side-scrolling platform game on a full-screen canvas. The first start() spawns
 * a loader thread that loads images, sounds and sizes from GameResources while drawing a splash
 * with a progress bar. A later start() spawns the game thread, whose loop calls updateGame,
 * repaint and serviceRepaints at a fixed frame delay. Key events are folded into the bit mask
 * keyState, which processKeys turns into moveDir, pauseFrames and pendingAction; each tick
 * updateGame reads these to move the player across tileGrid, a byte grid loaded from a level file
 * whose code ranges mean solid, crumbling, pickup, deadly, goal or trigger cells. renderFrame then
 * draws background, tiles, the sprite layer and a separately pre-drawn HUD image, either directly
 * or through the off-screen backBuffer.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelCanvas extends FullCanvas implements Runnable {

	/**
	 * setResources creates it at screen size. loadLevelAssets discards it and recreates it without
	 * the HUD strip only in the compact layout, so in the full layout it is null after loading.
	 */
	public Image backBuffer = null;
	public GameResources resources; // für Resourcekram
	/**
	 * Each element is a Vector of Sprite objects. drawLayer paints one in insertion order, and the
	 * index returned by addLayer is the key.
	 */
	Vector layers = new Vector(); // Grafiklayer
	Vector sounds = new Vector(); // die geladenen Sounds
	/**
	 * Looked up by indexOf; the same position in sounds and soundTypes is then read for that id.
	 */
	Vector soundIds = new Vector();
	Vector soundTypes = new Vector(); // Soundtypen der geladenen Sounds
	public Thread gameThread = null; // Thread der Spielschleife
	/**
	 * Sleep target of gameLoop; the constructor's setFrameRate(8) gives 1000 / 8 = 125 ms.
	 */
	int frameDelay = 0; // ms pro Frame
	/**
	 * When true, the joystick directions and fire set the high flags 4194304 to 67108864 instead
	 * of the keypad bits they otherwise share.
	 */
	boolean useAltKeys = false;
	public byte[] dataBlock;
	/**
	 * One bit per key in keyState: keypad 0 to 9 set FLAG_1 to FLAG_512, star FLAG_1024, pound
	 * FLAG_2048, the soft keys FLAG_16384 and FLAG_32768. Left, right, up, down and fire reuse the
	 * bits of keys 4, 6, 2, 8 and 5.
	 */
	public static final int FLAG_1 = 0x1;
	public static final int FLAG_2 = 0x2;
	public static final int FLAG_4 = 0x4;
	public static final int FLAG_8 = 0x8;
	public static final int FLAG_16 = 0x10;
	public static final int FLAG_32 = 0x20;
	public static final int FLAG_64 = 0x40;
	public static final int FLAG_128 = 0x80;
	public static final int FLAG_256 = 0x100;
	public static final int FLAG_512 = 0x200;
	public static final int FLAG_1024 = 0x400;
	public static final int FLAG_2048 = 0x800;
	public static final int FLAG_4096 = 0x1000;
	public static final int FLAG_8192 = 0x2000;
	public static final int FLAG_16384 = 0x4000;
	public static final int FLAG_32768 = 0x8000;
	public static final int FLAG_65536 = 0x10000;
	public static final int FLAG_131072 = 0x20000;
	public static final int FLAG_262144 = 0x40000;
	public static final int FLAG_524288 = 0x80000;
	public static final int FLAG_1048576 = 0x100000;
	public static final int FLAG_2097152 = 0x200000;
	public static final int FLAG_4194304 = 0x400000;
	public static final int FLAG_8388608 = 0x800000;
	public static final int FLAG_16777216 = 0x1000000;
	public static final int FLAG_33554432 = 0x2000000;
	public static final int FLAG_67108864 = 0x4000000;
	public static final int MODE_2 = 0x2;
	/**
	 * Key codes compared in keyPressed and keyReleased, read in initFromResources as config 5000
	 * and 5001 minus 65536.
	 */
	int[] softKeyCodes = new int[2];
	protected long keyState;
	Thread loaderThread = null; // Ladethread
	/**
	 * Percent from 0 to 100. drawLoading draws the bar only above 0, and handleSoftKey opens the
	 * menu only at 0, which loadLevelAssets restores when it is done.
	 */
	int loadProgress = 0; // keine Progress erstmal
	Image splashImage = null;
	boolean firstRun = true;
	boolean loaderStarted = false;	
	Image progressBarImage;
	/**
	 * drawLoading uses a fifth of it, 20 / 5 = 4 pixels, the same height as progressBarImage.
	 */
	static final int STATUS_BAR_HEIGHT = 20;
	boolean stageCleared = false;
	boolean gameOver = false;
	int reserved;
	public int spriteLayer = -1; // Layer wo die Sprites liegen
	int score;
	/**
	 * Passed to startLevel when levelPending is set, and scales the goal bonus as multiplier *
	 * 500.
	 */
	int multiplier; // aktuelle Levelnummer
	Image levelImage;
	long startTime,frameTime;
	int moveDir; // Bewegungsrichtung des Spielers als Taste (2 = links, 5 = rechts)
	int pauseFrames; // 1 = springen, 6 = ducken
	/**
	 * Holds TRIGGER_ACTION_CODE from a fire key until release, so a held key fires again as soon
	 * as the previous shot is gone.
	 */
	int pendingAction; // aktuelle Aktion des Spielers
	long prevKeys; // letzte Tastenzusammenstellung
	boolean vibrateRequested = false; // gewisse Aktionen rufen Vibration auf
	int panelTop; // ab hier wird das HUD dargestellt
	int lives; // Spielerleben
	int energy; // 100 = voll, 0 = Tod
	boolean levelPending; // muss Level noch gestartet werden?
	boolean comboUnlocked; // Schaden unter 100 wird ignoriert
	static final int STATE_IDLE = 0;
	static final int STATE_ACTIVE = 1;
	/**
	 * Set to 40 on death and counted down once per tick.
	 */
	int deathTimer;
	/**
	 * Goes 0, 1, 2, 3, 2, 1, 0 so deadly tiles cycle through four images.
	 */
	byte animFrame;
	int facing = 1; // 1 = nach rechts gewandt
	int velocityX, velocityY;
	int playerX, playerY; // Koordinaten der Spielfigur
	int spriteFrame;
	static final int ANIM_0 = 0;
	static final int ANIM_1 = 1;
	static final int ANIM_2 = 2;
	static final int ANIM_3 = 3;
	static final int ANIM_5 = 5;
	static final int ANIM_6 = 6;
	static final int TRIGGER_ACTION_CODE = 1001;
	/**
	 * Index into frameTable and frameLimits: 0 and 1 run left and right, 3 and 4 duck facing left
	 * and right, 5 is dying, and 6 to 9 are airborne as 6 + facing * 2 + (falling ? 1 : 0).
	 */
	int playerState = ANIM_2; // falling per default
	int spriteHeight, spriteWidth, jumpVelocity = 26;
	/**
	 * First sprite frame of each playerState. On the ground, frames climb each tick until they
	 * pass frameLimits and then restart here, so state 1 shows frames 3, 4, 5, 3.
	 */
	byte[] frameTable = {0, 3, 0, 6, 7, 8, 0, 2, 3, 5};
	byte[] frameLimits = {2, 5, 0, 6, 7, 11, 0, 2, 3, 5};
	/**
	 * Standing frame indexed by facing: 1 for left, 4 for right.
	 */
	byte[] idleFrames = {1, 4};
	/**
	 * scrollX and scrollY map world to screen (screen = world + scroll) and are clamped to 0 or
	 * below. parallaxX and parallaxY are percentages of them used for the background. lastScrollX
	 * and lastScrollY hold the scroll the compact buffer was last drawn with.
	 */
	int scrollX, scrollY, parallaxY,parallaxX, lastScrollX, lastScrollY;
	/**
	 * Replaced in loadLevelAssets by the playfield centre less half the sprite.
	 */
	int viewCenterX = 64, viewCenterY = 40; // Blickpunkt relativ zu 0,0
	static final byte TILE_1 = 1; // Beginn der begehbaren Tiles
	static final byte TILE_27 = 27;
	static final byte TILE_25 = 25; // Beginn der Wandtiles
	static final byte TILE_39 = 39; // Ende der begehbaren Tiles und Wandtiles
	static final byte TILE_40 = 40; // verändert den Zustand angehängter Monster
	static final byte TILE_41 = 41; // geringere Schwerkraft
	static final byte TILE_42 = 42; // energie Aufstocken
	static final byte TILE_43 = 43; // Waffen
	static final byte TILE_45 = 45;
	static final byte TILE_46 = 46; // Schusskraft
	static final byte TILE_47 = 47; // höhere Laufgeschwindigkeit
	static final byte TILE_57 = 57;
	static final byte TILE_48 = 48; // Punkte
	static final byte TILE_49 = 49; // Beginn der tödlichen Tiles
	static final byte TILE_52 = 52;
	static final byte TILE_53 = 53;
	static final byte TILE_56 = 56; // Ende der tödlichen Tiles
	static final byte TILE_62 = 62; // Levelziel
	static final byte TILE_63 = 63; // Auslöser
	static final byte TILE_64 = 64; // ausgelöster Auslöser
	
	static final byte TILE_13 = 13; // Beginn der zerbröselnden Tiles
	/**
	 * Once stood on, TILE_13 to TILE_15 cells step one code per tick; past TILE_15 the cell
	 * becomes empty.
	 */
	static final byte TILE_15 = 15;
	Image playerSheet;
	Image tileSheet;
	Vector enemies = new Vector();
	Hashtable collectibles = new Hashtable();
	/**
	 * Number of weapon sprites, loaded from images 37 to 39 and selected by weaponIndex.
	 */
	int spriteCount = 3;
	/**
	 * World pixel position and per-tick speed of the one live shot.
	 */
	int projectileVx, projectileVy, projectileX, projectileY;
	/**
	 * -1 means no weapon, so firing is ignored. Pickups TILE_43 to TILE_45 set 0 to 2, and
	 * loadLevel resets it.
	 */
	int weaponIndex = -1;
	int powerLevel, fireDelay;
	Sprite[] weaponSprites;
	/**
	 * A 2 means the weapon image holds two frames, chosen by facing ^ 1; other values use frame 0.
	 */
	byte[] weaponDirectional = {(2), (2), 1};
	/**
	 * Per-weapon shot width and height. loadLevelAssets fills them as multiples of unitScale, and
	 * they serve as sprite size, bounds and collision corner.
	 */
	byte[] spriteOffsetX;
	byte[] spriteOffsetY;
	/**
	 * Copied into fireDelay on pickup and at level start.
	 */
	byte[] weaponDelays = {4, 8, 12};

	byte[][] tileRows;
	byte[][] spareGrid;
	Sprite activeProjectile;
	boolean projectileActive = false;
	boolean resumeRequested = false, levelFinished = false;
	/**
	 * Tick counters, each decremented once per tick. While powerupTimer is positive, running tops
	 * out faster; while slowdownTimer is positive, gravity is halved.
	 */
	int powerupTimer, slowdownTimer = 1;
	public int tileWidth;
	public int tileHeight;
	/**
	 * unitScale multiplies most sizes and speeds; for example, at 2 the fall cap is 14 pixels per
	 * tick.
	 */
	public int unitScale;
	public int unitPadding;
	int bonusCounter; // alle 50 Bonuspunkte gibt es ein Leben

	/**
	 * -1 makes the first startLevel call load from file rather than restore crumbled tiles.
	 */
	int currentLevel = -1;
	/**
	 * Player start in world pixels, set from the spawn marker. x is the cell's left edge and y its
	 * bottom edge, which is where playerY (the feet) sits.
	 */
	int spawnX, spawnY, areaCount;

	Image backgroundImage;
	String statusMessage;

	boolean onGround, hintShown;

	boolean useCompactLayout;
	/**
	 * Read as tile counts, then turned into pixel sizes in loadLevel; levelWidthTiles keeps the
	 * column count for index arithmetic.
	 */
	int levelRows,levelCols,levelWidthTiles;
	Sprite playerSprite;
	public TileLayer tileMap;
	/**
	 * Row-major: cell (col, row) is at col + row * levelWidthTiles, so a level must have at most
	 * 2300 cells.
	 */
	byte[] tileGrid = new byte[2300];
	int hazardCount;
	/**
	 * Grid indices of the animated deadly cells, capped at 40 by loadLevel.
	 */
	int[] hazardIndices = new int[40];

	Image hudSource;
	Image hudImage;
	Image winImage;

	int screenState; // 0 = Spiel, 1 = Meldung, 2 = Levelmeldung (Feuer startet)

	int spawnDelay;

	/**
	 * idleTicks counts ticks spent ducked without a direction and drives the downward look in the
	 * scroll code.
	 */
	int hitCooldown, idleTicks;
	boolean jumpHeld = false;

	/**
	 * isHazardAt leaves the two codes it tested here.
	 */
	int probeTileA, probeTileB;
	/**
	 * Indices of cells currently crumbling, advanced each tick.
	 */
	Vector pendingPickups = new Vector();
	/**
	 * Each entry is index + (code << 16), decoded in startLevel.
	 */
	Vector collectedPickups = new Vector(); // zerbröselte Tiles, werden beim Neustart des Levels wiederhergestellt
	
	Image fontImage, glyphImage;
	/**
	 * A character's position here picks its glyph row. Letters not listed start at row 14, with
	 * 'A' at 14.
	 */
	static final String glyphSet = ".,:-0123456789";
	boolean bonusRequested;
	boolean animReverse, paused;
	/**
	 * Scratch fields reused by updateGame in place of locals.
	 */
	int idleCounter, tileCode, tileOffset, tileIndex, loopIndex;
	int previousState;
	long savedTimeA, savedTimeB;
	byte tileValue;
	boolean wasOnGround = true;
	/**
	 * Font cell height and advance before unitScale: 6 and 5 in the compact layout, otherwise 5
	 * and 4.
	 */
	int glyphHeight, glyphAdvance;
	/**
	 * In the compact layout the buffer is redrawn only when this is true, and renderFrame clears
	 * it after redrawing.
	 */
	boolean scrollChanged = true;
	/**
	 * Keys to be pressed one after another; a press lacking the expected key resets the count.
	 * Completing the first sequence sets comboUnlocked, the second bonusRequested.
	 */
	int[] comboSequence = {FLAG_2048, FLAG_16, FLAG_64, FLAG_8, FLAG_1024, FLAG_2048};
	int[] comboSequenceAlt = {FLAG_2048, FLAG_32, FLAG_256, FLAG_32, FLAG_1024, FLAG_2048};
	int comboIndex, altComboIndex; // verfolgen die Tastenabfolge der Kombos
	int sheetColumns; // Anzahl der Tiles nebeneinander auf dem Sheet
	/**
	 * Keeps the resources and makes a screen-sized buffer, which paint renders through until
	 * loadLevelAssets replaces it.
	 */
	public void setResources(GameResources res) {
		resources = res;
		backBuffer = Image.createImage(getWidth(), getHeight());
	}

	Vector currentLayer;
	/**
	 * The new layer is also left in currentLayer.
	 */
	public int addLayer() {
		currentLayer = new Vector();
		layers.addElement(currentLayer);
		return layers.size() - 1;
	}

	/**
	 * Does nothing when sound is off, and stops every cached sound first so only one plays. On
	 * first use of an id it reads the data and type, caches a tone (type 2) or WAV (type 4) sound
	 * and plays it once; later calls replay the cached object. Play errors are swallowed.
	 */
	public void playSound(int soundId) {
		if (!resources.soundEnabled)
			return;
		stopSounds();

		Object snd = null; // aktueller Sound
		int index = 0;
		// bereits geladene Sounds wiederverwenden
		if (soundIds.indexOf(new Integer(soundId)) > -1) {
			index = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(soundId)))).intValue();
			try {
				snd = (com.nokia.mid.sound.Sound) sounds.elementAt(soundIds.indexOf(new Integer(soundId)));
				((com.nokia.mid.sound.Sound) snd).play(1);
			} catch (Exception e) {
			}
		} else {
			byte[] data = GameResources.readSound(soundId);
			int sndType = resources.getSoundType();
			soundIds.addElement(new Integer(soundId));
			soundTypes.addElement(new Integer(sndType));
			if (sndType == 2) {
				snd = new com.nokia.mid.sound.Sound(data, Sound.FORMAT_TONE);
				try {
					sounds.addElement(snd);
					((com.nokia.mid.sound.Sound) snd).play(1);
				} catch (Exception e) {

					System.out.println("PS: " + e);
				}
			} else if (sndType == 4) {
				snd = new com.nokia.mid.sound.Sound(data, Sound.FORMAT_WAV);
				try {
					sounds.addElement(snd);
					((com.nokia.mid.sound.Sound) snd).play(1);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	/**
	 * Stops each cached sound, whether or not it is playing.
	 */
	public void stopSounds() {
		for (int i = 0; i < sounds.size(); i++) {
			((com.nokia.mid.sound.Sound) sounds.elementAt(i)).stop();
		}
	}

	public void addSprite(int layerNum, Sprite spr) {
		((Vector) layers.elementAt(layerNum)).addElement(spr);
	}

	public void removeSprite(int layerNum, Sprite spr) {
		Vector v;
		v = ((Vector) layers.elementAt(layerNum));
		v.removeElement(spr);
		spr = null;
	}

	/**
	 * An index out of range is ignored instead of throwing.
	 */
	public void removeSpriteAt(int layerNum, int spriteNum) {
		Vector v = (Vector) layers.elementAt(layerNum);
		if (spriteNum < v.size())
			v.removeElementAt(spriteNum);
	}

	/**
	 * x and y are the scroll offset added to each sprite's world position; later sprites paint
	 * over earlier ones.
	 */
	public void drawLayer(int layerNum, Graphics g, int x, int y) {
		// draw sprites only
		Vector v;
		v = (Vector) layers.elementAt(layerNum);
		for (int i = 0; i < v.size(); i++) {
			((Sprite) v.elementAt(i)).paintAt(g, x, y);
		}
	}

	/**
	 * Runs only when vibration is enabled, at strength 50 for the given milliseconds; device
	 * errors are ignored.
	 */
	public void vibrate(long duration) {
		try {
			if (resources.vibrationEnabled) {

				DeviceControl.startVibra(50, duration);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Loads resource block 5 into dataBlock through readSound and reads the two soft key codes.
	 */
	public void initFromResources(GameResources res) {
		setResources(res);
		dataBlock = GameResources.readSound(5);
		// Softkeys aus der Konfiguration belegen
		for (int i = 0; i < softKeyCodes.length; i++) {
			softKeyCodes[i] = res.getConfig(5000 + i) - 65536;
		}
	}

	/**
	 * Integer milliseconds per frame; 8 fps gives 125.
	 */
	public void setFrameRate(int fps) {
		frameDelay = (1000 / fps);
	}
	/**
	 * Runs until gameThread is cleared or replaced, as stop2 and start do. Each tick updates,
	 * requests a repaint, waits for it, then sleeps the rest of the frame budget but at least 5
	 * ms. With 125 ms per frame and 40 ms of work it sleeps 85 ms; with 130 ms of work, only 5.
	 */
	public void gameLoop() {
		long timeCheck, currentTime;
		timeCheck = System.currentTimeMillis();
		long interval = 5; // minimale Wartezeit pro Frame
		long elapsed;
		while (Thread.currentThread() == gameThread && gameThread != null) {
			currentTime = System.currentTimeMillis();
			elapsed = (int) (currentTime - timeCheck);
			timeCheck = currentTime;
			updateGame(elapsed);
			repaint();
			// Waits for paint so drawing does not overlap the next update of shared fields.
			serviceRepaints();
			try {
				Thread.currentThread();
				Thread.sleep((long) Math.max(interval, frameDelay - (System.currentTimeMillis() - currentTime)));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Empty hook run by onKeysReleased with the cleared mask.
	 */
	public void onKeyStateChanged(long keyMask) {
	}

	/**
	 * Sets the bit for the key's game action and, in a second check, the bit for its keypad or
	 * soft key code, then passes the whole mask to processKeys.
	 */
	public final void keyPressed(int keyCode) {
		int keyAction = 0;
		try {
			// Unknown codes can make getGameAction throw, which leaves action 0.
			keyAction = getGameAction(keyCode);
		} catch (Exception e) {
		}

		if (keyAction == LEFT) {
			if (useAltKeys)
				keyState |= FLAG_4194304;
			else
				keyState |= FLAG_16;
		} else if (keyAction == RIGHT) {
			if (useAltKeys)
				keyState |= FLAG_8388608;
			else
				keyState |= FLAG_64;
		} else if (keyAction == UP) {
			if (useAltKeys)
				keyState |= FLAG_16777216;
			else
				keyState |= FLAG_4;
		} else if (keyAction == DOWN) {
			if (useAltKeys)
				keyState |= FLAG_33554432;
			else
				keyState |= FLAG_256;
		} else if (keyAction == FIRE) {
			if (useAltKeys)
				keyState |= FLAG_67108864;
			else
				keyState |= FLAG_32;
		}

		// Only the first matching key code in this chain sets a bit.
		if (keyCode == KEY_NUM0)
			keyState |= FLAG_1;
		else if (keyCode == KEY_NUM1)
			keyState |= FLAG_2;
		else if (keyCode == KEY_NUM2)
			keyState |= FLAG_4;
		else if (keyCode == KEY_NUM3)
			keyState |= FLAG_8;

		else if (keyCode == KEY_NUM4)
			keyState |= FLAG_16;
		else if (keyCode == KEY_NUM5)
			keyState |= FLAG_32;
		else if (keyCode == KEY_NUM6)
			keyState |= FLAG_64;
		else if (keyCode == KEY_NUM7)
			keyState |= FLAG_128;

		else if (keyCode == KEY_NUM8)
			keyState |= FLAG_256;
		else if (keyCode == KEY_NUM9)
			keyState |= FLAG_512;
		else if (keyCode == KEY_POUND)
			keyState |= FLAG_2048;
		else if (keyCode == KEY_STAR)
			keyState |= FLAG_1024;
		else if (keyCode == softKeyCodes[0])
			keyState |= FLAG_16384;

		else if (keyCode == softKeyCodes[1])
			keyState |= FLAG_32768;

		processKeys(keyState);

	}

	/**
	 * Clears every held bit before the per-key clears below, so any release empties the mask;
	 * onKeysReleased then drops all movement and fire input.
	 */
	public final void keyReleased(int keyCode) {
		keyState = 0;

		int keyAction = 0;
		try {
			keyAction = getGameAction(keyCode);
		} catch (Exception e) {
		}

		if (keyAction == LEFT) {
			if (useAltKeys)
				keyState &= ~FLAG_4194304;
			else
				keyState &= ~FLAG_16;
		} else if (keyAction == RIGHT) {
			if (useAltKeys)
				keyState &= ~FLAG_8388608;
			else
				keyState &= ~FLAG_64;
		} else if (keyAction == UP) {
			if (useAltKeys)
				keyState &= ~FLAG_16777216;
			else
				keyState &= ~FLAG_4;
		} else if (keyAction == DOWN) {
			if (useAltKeys)
				keyState &= ~FLAG_33554432;
			else
				keyState &= ~FLAG_256;
		} else if (keyAction == FIRE) {
			if (useAltKeys)
				keyState &= ~FLAG_67108864;
			else
				keyState &= ~FLAG_32;
		}

		if (keyCode == KEY_NUM0)
			keyState &= ~FLAG_1;
		else if (keyCode == KEY_NUM1)
			keyState &= ~FLAG_2;
		else if (keyCode == KEY_NUM2)
			keyState &= ~FLAG_4;
		else if (keyCode == KEY_NUM3)
			keyState &= ~FLAG_8;

		else if (keyCode == KEY_NUM4)
			keyState &= ~FLAG_16;
		else if (keyCode == KEY_NUM5)
			keyState &= ~FLAG_32;
		else if (keyCode == KEY_NUM6)
			keyState &= ~FLAG_64;
		else if (keyCode == KEY_NUM7)
			keyState &= ~FLAG_128;

		else if (keyCode == KEY_NUM8)
			keyState &= ~FLAG_256;
		else if (keyCode == KEY_NUM9)
			keyState &= ~FLAG_512;
		else if (keyCode == KEY_POUND)
			keyState &= ~FLAG_2048;
		else if (keyCode == KEY_STAR)
			keyState &= ~FLAG_1024;
		else if (keyCode == softKeyCodes[0])
			keyState &= ~FLAG_16384;

		else if (keyCode == softKeyCodes[1])
			keyState &= ~FLAG_32768;

		onKeysReleased(keyState);

	}

	public void init(GameResources res)
	{

		initFromResources(res); // für Settings usw

	}
	/**
	 * Handles only the left soft key. It switches resources to menu state 1 while no loading is in
	 * progress, then calls keyReleased with the mask as a key code, which empties keyState and the
	 * input fields.
	 */
	public void handleSoftKey(long key) {
		// linker Softkey
		if ((key & FLAG_16384) > 0 ){
			if (loadProgress == 0)
				resources.setMenuState(1);
			keyReleased((int) key);
		}
	}

	/**
	 * The first call starts the loader thread. Each later call starts a new game thread, and the
	 * old loop ends when it sees gameThread changed.
	 */
	public void start() {
		if (firstRun) {
			firstRun = false;
			loaderThread = new Thread(this); // Ladethread
			loaderThread.start();
		} else {
			loaderThread = null;
			gameThread = new Thread(this); // Spielthread
			gameThread.start();
		}
	}

	/**
	 * Nulling both references makes gameLoop leave its loop at the next check; a running loader is
	 * not interrupted.
	 */
	public void stop2() {
		gameThread = null;
		loaderThread = null;
	}

	/**
	 * Both threads run this method and are told apart by identity against the two fields.
	 */
	public void run() {
		Thread thread = Thread.currentThread();

		if (thread == loaderThread) {
			loadSplash();
		} else if (thread == gameThread) {
			// The splash images are not needed during play, so they are released before the loop.
			splashImage = null;
			progressBarImage = null;
			System.gc();
			gameLoop();
		}
	}

	/**
	 * Draws the splash once and cuts its last four rows into progressBarImage by drawing it
	 * shifted up by screen height minus four. Assets load only while resources.initialized is
	 * false.
	 */
	public void loadSplash() {
		System.gc();
		splashImage = resources.loadImage(2);
		progressBarImage = Image.createImage(getWidth(), 4);
		progressBarImage.getGraphics().drawImage(splashImage, 0, -getHeight() + 4, Graphics.LEFT | Graphics.TOP);
		repaint();
		if (!resources.initialized) {
			loadLevelAssets();
			resources.initialized = true;
		}
	}

	/**
	 * The short sleep gives the UI thread a chance to paint the new value while loading runs on
	 * the loader thread.
	 */
	public void setLoadProgress(int progress) {

		loadProgress = progress;
		repaint();
		try {
			Thread.currentThread();
			Thread.sleep(10);
		} catch (Exception e) {
		}

	}

	// Ladedisplay über ganzes Grafikbild hinweg
	public void drawLoading(Graphics g) {
		// Draws only while resources.phase is 7. The splash is drawn once and then released, so
		// later calls add only the bar: 4 pixels high and progress * width / 100 wide, so 50% on a
		// 128-pixel screen fills 64. At 100 the saved splash strip is drawn back over the bar.
		g.setClip(0, 0, getWidth(), getHeight());

		if (resources.phase == 7) {

			if (splashImage != null) {
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				splashImage = null;
			}

			if (loadProgress > 0) {
				g.setColor(0);
				g.fillRect(0, getHeight() - STATUS_BAR_HEIGHT / 5, (loadProgress) * getWidth() / 100, STATUS_BAR_HEIGHT / 5);
			}
			if (loadProgress == 100) {
				if (progressBarImage != null)
					g.drawImage(progressBarImage, 0, getHeight() - 4, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * A frame rate of 8 gives a 125 ms frame budget.
	 */
	public LevelCanvas(GameResources resources) {

		init(resources); // für Settings usw

		setFrameRate(8);
	}

	/**
	 * Runs on the loader thread. It picks glyph sizes, caches sounds, and reads sprite, tile and
	 * unit sizes from config. It then loads the font, HUD, player, tile sheet and weapon images
	 * and adds the player sprite to a new sprite layer, stepping loadProgress as it goes. An
	 * exception stops loading, but resetState and the final progress reset still run.
	 */
	public void loadLevelAssets()
	{
		useCompactLayout = resources.getConfig(185) == 1;
		if (useCompactLayout) {
			glyphHeight = 6;
			glyphAdvance = 5;
		} else {
			glyphHeight = 5;
			glyphAdvance = 4;
		}
		setLoadProgress(2);
		// Sounds vorab laden
		for (int i = 0; i < 6; i++) {
			// Plays ids 160 to 165 once each so they are cached for reuse; the stop below silences
			// the last one.
			playSound(160 + i);
		}
		stopSounds();
		spriteWidth = resources.getConfig(162);
		spriteHeight = resources.getConfig(163);
		tileWidth = resources.getConfig(160);
		tileHeight = resources.getConfig(161);
		unitScale = resources.getConfig(168);
		unitPadding = resources.getConfig(169);

		// Byte values, so unitScale 2 gives widths 10, 12 and 8 and heights 6, 10 and 8.
		spriteOffsetX = new byte[]{(byte) (5 * unitScale), (byte) (6 * unitScale), (byte) (4 * unitScale)};
		spriteOffsetY = new byte[]{(byte) (3 * unitScale), (byte) (5 * unitScale), (byte) (4 * unitScale)};
		try {
			spriteLayer = addLayer();
			fontImage = resources.loadImage(16);
			glyphImage = resources.loadImage(19);
			setLoadProgress(10);
			hudSource = resources.loadImage(48);
			hudImage = Image.createImage(hudSource.getWidth(), hudSource.getHeight());
			hudImage.getGraphics().drawImage(hudSource, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Top of the HUD strip; the playfield above it is panelTop pixels high.
			panelTop = getHeight() - hudImage.getHeight();
			hudSource = null;
			// The screen-sized buffer is released before a smaller one may be made, to cut peak
			// memory.
			backBuffer = null;
			System.gc();
			if (useCompactLayout) {
				backBuffer = Image.createImage(getWidth(), getHeight() - hudImage.getHeight());
			}
			setLoadProgress(20);
			if (!useCompactLayout) {
				backgroundImage = resources.loadImage(210);
			}
			// Screen point where the player is kept; panelTop 180 and spriteHeight 30 give
			// viewCenterY 105.
			viewCenterY = (panelTop + spriteHeight) / 2;
			viewCenterX = (getWidth() - spriteWidth) / 2;
			setLoadProgress(30);
			playerSheet = resources.loadImage(208);
			setLoadProgress(35);
			playerSprite = new Sprite(playerSheet, spriteWidth, spriteHeight);
			setLoadProgress(40);
			tileSheet = resources.loadImage(52);
			// Needed in drawCellEffect to turn a tile number into a column and row on the sheet.
			sheetColumns = tileSheet.getWidth() / tileWidth;
			setLoadProgress(45);
			weaponSprites = new Sprite[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				weaponSprites[i] = new Sprite(resources.loadImage(37 + i), spriteOffsetX[i], spriteOffsetY[i]);
				weaponSprites[i].setBounds(0, 0, spriteOffsetX[i], spriteOffsetY[i]);
			}
			GameResources.setFlag(false);
			GameResources.loadRawData(resources, "/res.raw");
			System.gc();
			setLoadProgress(50);
			Monster.loadResources(resources);
			setLoadProgress(65);
			setLoadProgress(85);
			addSprite(spriteLayer, playerSprite);
			playerSprite.setVisible(true);
			setLoadProgress(100);
		} catch (Exception e) {
			System.out.println("Laden ging nich:" + e);
		}
		// Sets up level 1 to start on the first game tick.
		resetState();
		playSound(160);
		// Returning to 0 re-enables the soft key menu.
		setLoadProgress(0);
	}

	/**
	 * Calls start() again, which makes a new game thread once the loader has run. If the area
	 * choice was on screen it is brought back, because pause set screenState to 0.
	 */
	public void resume() {
		start();
		if (hintShown)
			screenState = 1;
	}

	public void pause() {
		stop2();
		screenState = 0;
	}
	// lädt Levelspielstand
	public void loadAreaProgress() {
		// Resets the game, then reads the furthest saved area. Above 3 it shows text 230, adding
		// text 231 above 6, and clears levelPending so play waits for processKeys, where keys 1, 2
		// or 3 start at level 1, 4 or 7. A non-numeric setting throws from parseInt.
		resetState();
		String areastr = resources.getSetting("area");
		areaCount = 0;
		if (areastr != null) {
			areaCount = Integer.parseInt(areastr);
			if (areaCount > 3) {
				String hintText = resources.getText(230);
				if (areaCount > 6)
					hintText += resources.getText(231);
				hintShown = true;
				setStatusMessage(hintText);
				levelPending = false;
			}
		}
	}

	/**
	 * With comboUnlocked, only hits of 100 or more count; deadly tiles and falling out deal
	 * exactly 100. The state check starts death only once: energy 30 taking 100 drops to -70, is
	 * clamped to 0 and enters state 5 on its first frame.
	 */
	public void damage(int points) {
		if (comboUnlocked && points < 100)
			return;
		this.energy -= points;
		drawHud();
		if (this.energy <= 0 && this.playerState != ANIM_5) {
			this.energy = 0;
			velocityX = 0;
			velocityY = 0;
			this.playerState = ANIM_5;
			this.spriteFrame = frameTable[5];
			gameOver = true;
		}
	}
	/**
	 * levelPending makes the next updateGame start level multiplier, which is 1.
	 */
	public void resetState() {
		currentLevel = -1;
		multiplier = 1;
		lives = 3;
		bonusCounter = 0;
		score = 0;
		levelPending = true;
	}

	/**
	 * Mode 3 (ducking) uses insets from config 164 and 165, anything else 166 and 167. The x inset
	 * is cut from both sides and the y inset from the top only, so width 20 with inset 3 leaves
	 * 14.
	 */
	void setSpriteBounds(int rel) {
		if (playerSprite == null)
			return;
		if (rel == 3)
			playerSprite.setBounds(resources.getConfig(164), resources.getConfig(165), spriteWidth - 2 * resources.getConfig(164), spriteHeight - resources.getConfig(165));
		else
			playerSprite.setBounds(resources.getConfig(166), resources.getConfig(167), spriteWidth - 2 * resources.getConfig(166), spriteHeight - resources.getConfig(167));
	}
	/**
	 * Puts the player back at the spawn point with full energy, falling and facing right. For the
	 * same level as before it writes back crumbled tiles; for a new one loadLevel reads the file.
	 * The area setting is saved first using currentLevel, the level being left: going from level 3
	 * to 4 stores "4" if that exceeds the stored value.
	 */
	public void startLevel(int levelId) {
		//kill projectile
		if (activeProjectile != null)
			removeProjectile();
		setSpriteBounds(0);
		levelPending = false;
		hintShown = false;
		// erreichten Bereich speichern
		if (levelId > 3)
			if (currentLevel % 3 == 0) {
				String areastr = resources.getSetting("area");
				if (areastr == null || levelId > Integer.parseInt(areastr))
					resources.setSetting("area", "" + levelId, true);
			}
		stageCleared = false;
		gameOver = false;
		facing = 1;
		energy = 100;
		velocityY = 0;
		velocityX = 0;
		playerState = 2; // fallend
		prevKeys = 0;
		powerLevel = 0;
		if (weaponIndex > -1)
			fireDelay = weaponDelays[weaponIndex];
		playerSprite.setVisible(true);
		playerSprite.setFrame(0);
		pendingPickups.removeAllElements();
		if (levelId == currentLevel) {
			// zerbröselte Tiles wiederherstellen
			for (int i = 0; i < collectedPickups.size(); i++) {
				int encodedData = ((Integer) collectedPickups.elementAt(i)).intValue();
				// The low 16 bits give the index and bits 16 to 23 the code: tile 13 at index 450
				// was stored as 852418 and puts 13 back at 450.
				tileGrid[encodedData & 0xffff] = (byte) ((encodedData & 0xff0000) >> 16);
			}
		} else
			loadLevel(levelId); // lädt tileGrid neu ein

		playerX = spawnX;
		playerY = spawnY;
		currentLevel = levelId;
		playerSprite.setVisible(true);
		drawHud();
	}
	/**
	 * Draws s uppercased in the bitmap font, wrapping words at maxWidth, and returns the y just
	 * below the last line, or 0 for null. The glyph image is a vertical strip; each glyph is drawn
	 * shifted up by its row so the clip, one glyph high, shows only that row.
	 */
	public int drawText(Graphics g, String s, int startX, int startY, int maxWidth) // returns following free row
	{
		int destX = startX;
		int destY = startY;
		int wordStartX = 0;
		int wordStartIndex = 0;
		if (s == null)
			return 0;
		int charIndex = 0;
		String t = s.toUpperCase();
		g.setClip(startX, startY, maxWidth, glyphHeight * unitScale);
		while (charIndex < t.length()) {
			char currentChar = t.charAt(charIndex);
			if (currentChar == '\n') {
				// Line pitch is one pixel more than the glyph height, scaled.
				destY += (glyphHeight + 1) * unitScale;
				destX = startX;
				g.setClip(startX, destY, maxWidth, glyphHeight * unitScale);
				charIndex++;
				continue;
			}
			if (currentChar == ' ') {
				wordStartX = destX;
				wordStartIndex = charIndex + 1;
				// Spaces at the start of a line are skipped.
				if (destX == startX) {
					charIndex++;
					continue;
				}

			}
			int glyphID = glyphSet.indexOf(currentChar);
			if (glyphID == -1) {
				// Letters map to 14 + (c - 'A'). A space gives a negative id, which shifts the
				// strip below the clip, so nothing shows.
				glyphID = 15 + (currentChar - 65) - 1;
			}
			int glyphOffsetY = glyphID * (glyphHeight * unitScale);
			g.drawImage(glyphImage, destX, destY - glyphOffsetY, 0);
			charIndex++;
			destX += glyphAdvance * unitScale;
			if (currentChar == 'N' || currentChar == 'Q') // Breite Buchstaben...
				destX += 1 * unitScale;
			if (currentChar == 'W' || currentChar == 'M')
				destX += 2 * unitScale;
			if (destX > maxWidth + startX) // Zeilenumbruch
			{
				// The partial word is painted over with the message background 0xcccccc, and the
				// index rewinds to just after the last space so the word restarts on the next
				// line.
				if (currentChar != ' ') {
					// angefangenes Wort löschen und in der nächsten Zeile neu beginnen
					charIndex = wordStartIndex;
					g.setColor(0xcccccc);
					g.fillRect(wordStartX, destY, startX + maxWidth - wordStartX, glyphHeight * unitScale);
					g.setColor(0);
				}
				destY += (glyphHeight + 1) * unitScale;
				destX = startX;
				g.setClip(startX, destY, maxWidth, glyphHeight * unitScale);

			}

		}
		return destY + (glyphHeight) * unitScale;
	}

	/**
	 * screenState 1 stops updateGame and makes renderFrame draw the message.
	 */
	public void setStatusMessage(String msg) {
		statusMessage = msg;
		screenState = 1;
		repaint();
	}

	/**
	 * Shows text 210 + levelId, clears the weapon, crumble record, monsters and walls, and reads
	 * /l<levelId>.lvl into tileGrid. It then builds tileMap and the parallax rates and finally
	 * sets screenState 2, which waits for fire. If reading fails it returns at once, leaving the
	 * message screen up.
	 */
	public void loadLevel(int levelId) {
		setStatusMessage(resources.getText(210 + levelId));
		weaponIndex = -1;
		collectedPickups.removeAllElements();
		for (int i = 0; i < enemies.size(); i++)
			((Monster) enemies.elementAt(i)).stop();
		enemies.removeAllElements();
		collectibles.clear();
		// Every third level loads monster image set levelId / 3 - 1: 0 for level 3, 1 for 6, 2 for
		// 9.
		if(levelId % 3 == 0)
		{
			Monster.loadImage(resources, levelId / 3 - 1);
		}

		try {
			DataInputStream reader = new DataInputStream(resources.getClass().getResourceAsStream(
				"/l" + levelId + ".lvl"));

			Object monsterData = null;
			// File layout: column and row counts as ints, then one byte per cell, row by row. Each
			// movable wall marker, in that order, is followed by its four ints and a byte, read
			// while the grid is scanned.
			levelWidthTiles = levelCols = reader.readInt();
			levelRows = reader.readInt();
			hazardCount = 0;
			int dataIndex = 0;
			Wall.wallCount = 0;
			reader.readFully(tileGrid, 0, levelCols * levelRows);
			for (int y = 0; y < levelRows; y++) {
				for (int x = 0; x < levelCols; x++) {
					byte sy = tileGrid[dataIndex];
					// Java bytes are signed, so this matches codes 114 to 127; such markers become
					// empty cells.
					if (sy >= 114) { // Spezialdaten
						tileGrid[dataIndex] = 0;
						if (sy == 115) // Spieler
						{
							spawnX = x * tileWidth;
							// The bottom edge of the marker's cell, where playerY (the feet)
							// rests.
							spawnY = (y + 1) * tileHeight;
						} else if (sy == 114) // Movable Wall
						{
							collectibles.put(new Integer(dataIndex), monsterData = new Wall(this, Wall.wallCount++, x, y));
							((Wall) monsterData).startY = reader.readInt();
							((Wall) monsterData).minRow = reader.readInt();
							((Wall) monsterData).maxCol = reader.readInt();
							((Wall) monsterData).maxRow = reader.readInt();
							((Wall) monsterData).value = reader.readByte();
							// 65 minus the 2 below gives TILE_63, so the wall's cell becomes a
							// trigger, and collectibles keys the wall by that cell for updateGame.
							tileGrid[dataIndex] = 65;
						} else if (sy >= 118 && sy < 128) // Monster
						{
							enemies.addElement(monsterData = new Monster(this, sy - 118, x, y));
						}
					} else if ((byte) (sy - 2) >= TILE_49 && (byte) (sy - 2) <= TILE_56 && hazardCount < 40) // animierte tödliche Tiles
					{
						// File codes 51 to 58 become deadly 49 to 56 after the shift below and are
						// recorded for animation.
						hazardIndices[hazardCount++] = dataIndex;
					}
					// Stored codes are two below the file's, so file code 64 becomes the goal
					// TILE_62.
					if (tileGrid[dataIndex] > 0)
						tileGrid[dataIndex] -= 2;
					dataIndex++;
				}
			}
			reader.close();
			reader = null;
			monsterData = null;
		} catch (Exception e) {
			return;
		}

		for (int i = 0; i < enemies.size(); i++)
			((Monster) enemies.elementAt(i)).init();
		tileMap = new TileLayer(levelCols, levelRows, tileSheet, tileWidth, tileHeight, tileGrid, getWidth(), getHeight() - hudImage.getHeight());
		tileMap.setOffset(0, 0);
		tileMap.setVisible(true);
		// From here on, levelCols and levelRows are pixel sizes.
		levelCols *= tileWidth;
		levelRows *= tileHeight;
		if (useCompactLayout) {
			parallaxX = 0;
			// Percent of scrollY by which the 150-pixel gradient moves: panelTop 100 with a
			// 400-pixel-high level gives 50 * 100 / 300 = 16.
			parallaxY = (150 - panelTop) * 100 / (levelRows - panelTop);
		} else {
			// Background travel over level travel, in percent: a 200-pixel background, 128-pixel
			// screen and 1280-pixel level give 72 * 100 / 1152 = 6.
			parallaxX = (backgroundImage.getWidth() - getWidth()) * 100 / (levelCols - getWidth());
			parallaxY = (backgroundImage.getHeight() - panelTop) * 100 / (levelRows - panelTop);
		}

		screenState = 2;
		System.gc();
	}
	/**
	 * True when the cell at index or the one below it is a wall tile (TILE_25 to TILE_39). The
	 * horizontal checks use it to cover two rows of the player's height.
	 */
	boolean isHazardAt(int index) {
		probeTileA = tileGrid[index];
		probeTileB = tileGrid[index + levelWidthTiles];
		return (
			(probeTileA >= TILE_25 && probeTileA <= TILE_39) ||
			(probeTileB >= TILE_25 && probeTileB <= TILE_39));
	}

	/**
	 * One game tick, in order: consume a resume, start a pending level, and skip while a message
	 * shows or the game is over. Then come crumbling, gravity and motion, tile collisions and
	 * pickups, input, the shot, timers, scrolling, animation and death, monsters and hazard
	 * animation. Any exception, such as an index off the grid, ends the tick silently.
	 */
	public void updateGame(long delta) {
		try {

			if (resumeRequested) {
				// Set by processKeys on the first key after the end screen; this tick only hands
				// over to clearPending.
				resumeRequested = false;
				resources.clearPending();
				return;
			}
			if (levelPending) {
				startLevel(multiplier);
			}

			if (screenState != 0 || levelFinished)
				return;

			// zerbröselnde Tiles weiterzählen
			for (loopIndex = 0; loopIndex < pendingPickups.size(); loopIndex++) {
				// Crumbling cells climb one code per tick up to TILE_15, then empty; loopIndex--
				// keeps the next entry from being skipped after a removal.
				tileIndex = ((Integer) pendingPickups.elementAt(loopIndex)).intValue();

				tileValue = tileGrid[tileIndex];
				if (tileValue < TILE_15)
					tileGrid[tileIndex] = (byte) (tileValue + 1);
				else {
					tileGrid[tileIndex] = 0;
					pendingPickups.removeElementAt(loopIndex--);
				}
			}

			// Schwerkraft
			if (!onGround && (velocityY < 7 * unitScale)) {
				// Adds unitScale per tick while slowdownTimer runs, otherwise twice that, capped
				// at 7 * unitScale; at unitScale 2 that is 2 or 4 per tick, up to 14.
				if (slowdownTimer > 0)
					velocityY += unitScale;
				else
					velocityY += unitScale * 2;
				if (velocityY > 7 * unitScale)
					velocityY = 7 * unitScale;
			}
			if (playerState != ANIM_5) {
				playerX += velocityX;
				playerY += velocityY;
				// Friction acts only when not moving vertically, shrinking speed by 2 * unitScale
				// toward 0 without passing it.
				if (velocityX > 0 && velocityY == 0)
					velocityX = Math.max(0, velocityX - 2 * unitScale); // - friction
				if (velocityX < 0 && velocityY == 0)
					velocityX = Math.min(0, velocityX + 2 * unitScale); // + friction
			}

			// Tile checks run only well inside the level; outside, onGround is cleared so the
			// player falls, and falling below the level is handled further down.
			if ((playerX < (levelCols - spriteWidth)) && ((playerY < levelRows) && ((playerX > 0)
				&& (playerY > 2 * tileHeight))))
			{
				// The player rests with playerY one pixel below a cell's top, where this value is
				// 0. With 16-pixel cells, a fall to y 40 gives 39 % 16 = 7, and the landing step
				// pulls y back by 7 to 33.
				tileOffset = (playerY - 1) % tileWidth;
				wasOnGround = onGround;
				onGround = false;
				// The cell at the sprite's horizontal centre, in the row above the one holding
				// playerY, which is the cell the player stands in.
				tileIndex = ((playerX + spriteWidth / 2) / tileWidth) + ((playerY / tileHeight) - 1) * levelWidthTiles;
				tileCode = tileGrid[tileIndex];

				// Levelziel erreicht
				if (tileCode == TILE_62 || bonusRequested) {
					// The alternate key combo has the same effect as reaching the goal. The bonus
					// is the old level number times 500, and reaching a level number divisible by
					// 3 gives a life: finishing level 2 adds 1000 and a life. After level 9 the
					// game is won.
					bonusRequested = false;
					score += multiplier * 500;
					if ((++multiplier) % 3 == 0)
						lives++;
					if (multiplier == 10) {
						score += 10000;
						backgroundImage = null;
						System.gc();
						if (!useCompactLayout) {
							winImage = resources.loadImage(18);
						}
						levelFinished = true;
						gameOver = true;
					}
					else {
						levelPending = true;
					}
					playSound(161);
					Thread.currentThread();
					// Blocks the game thread for a second before the next tick.
					Thread.sleep(1000);

					return;
				}
				// Switches the trigger to TILE_64 in the grid, map and buffer so it fires once,
				// and fills the wall keyed to that cell, if any.
				if (tileCode == TILE_63) {
					tileMap.setTile(tileIndex % levelWidthTiles, tileIndex / levelWidthTiles, TILE_64);
					drawCellEffect(tileIndex % levelWidthTiles, tileIndex / levelWidthTiles, TILE_64);
					tileGrid[tileIndex] = TILE_64;
					Wall m = (Wall) collectibles.get(new Integer(tileIndex));
					if (m != null)
						m.fill();
					vibrate(50);
				}
				// 100 damage kills even with comboUnlocked set.
				if (tileCode >= TILE_49 && tileCode <= TILE_56) {
					damage(100);
				} else if (tileCode > TILE_39 && tileCode < TILE_49) {
					// Gegenstand aufsammeln
					tileMap.setTile(tileIndex % levelWidthTiles, tileIndex / levelWidthTiles, 0);
					// The pickup is removed from grid, map and buffer before its effect applies.
					drawCellEffect(tileIndex % levelWidthTiles, tileIndex / levelWidthTiles, 0);
					tileGrid[tileIndex] = 0;
					if (tileCode != TILE_48)
						playSound(163);
					if (tileCode == TILE_40) {
						for (loopIndex = 0; loopIndex < enemies.size(); loopIndex++) {
							Monster m = (Monster) enemies.elementAt(loopIndex);

							if (m.attached) {
								m.changeState(2);
							}
						}
					} else if (tileCode == TILE_41) {
						// 80 ticks of halved gravity.
						slowdownTimer = 80;
					} else if (tileCode == TILE_42) {
						energy += 20;
						if (energy > 100)
							energy = 100;
						drawHud();
					} else if (tileCode >= TILE_43 && tileCode <= TILE_45) {
						// TILE_43 to TILE_45 pick weapons 0 to 2.
						weaponIndex = tileCode - 43;
						fireDelay = weaponDelays[weaponIndex];
					} else if (tileCode == TILE_46) {
						if (powerLevel < 3)
							powerLevel++;
					} else if (tileCode == TILE_47) {
						// 120 ticks of faster running.
						powerupTimer = 120;
					} else if (tileCode == TILE_48)
					{
						bonusCounter++;
						// Gives a life on every 50th point pickup, such as the 50th and 100th.
						if (bonusCounter % 50 == 0) {
							lives++;
							playSound(165);
						}
						score += 10;
						drawHud();
					}
				}
				if (velocityY > -1) // nur abwärts
				{
					// Landing is tested only when the feet sit exactly at the resting offset or
					// crossed a cell top during this tick's move.
					if ((tileOffset == 0 || tileOffset < velocityY)) {
						tileIndex = ((playerX + spriteWidth / 2) / tileWidth) + (playerY / tileHeight) * levelWidthTiles;
						tileCode = tileGrid[tileIndex];
						// Every code from 1 to 39 carries the player: walkable, crumbling and wall
						// tiles.
						onGround = (tileCode >= TILE_1 && tileCode <= TILE_39);
						if (onGround && tileOffset > 0) {
							playerY -= tileOffset;
							vibrate(50);
						}

						if (onGround)
						{
							velocityY = 0;

							// A crumbling cell starts only once, and it is also logged with its
							// code so startLevel can restore it on a retry.
							if (tileCode >= TILE_13 && tileCode <= TILE_15 && pendingPickups.indexOf(new Integer(tileIndex)) == -1) // zerbröselndes Tile
							{
								pendingPickups.addElement(new Integer(tileIndex));
								collectedPickups.addElement(new Integer(tileIndex + (tileCode << 16)));
							}
						}
					}
				} else if (playerY - spriteHeight - 2 * unitScale > 0) // aufwärts
				{
					// Only wall codes stop an upward jump, so walkable tiles can be jumped through
					// from below. The head point is spriteHeight + 2 * unitScale above the feet,
					// and the test is skipped above the level's top.
					tileCode = tileGrid[((playerX + spriteWidth / 2) / tileWidth) + ((playerY - spriteHeight - 2 * unitScale) / tileHeight) * levelWidthTiles];
					if (tileCode >= TILE_25 && tileCode <= TILE_39) {
						velocityY = 0;
						// Pushes the head down to the next cell edge: with 16-pixel cells, a head
						// at y 37 moves by 16 - 5 = 11 to 48.
						playerY += tileWidth - ((playerY - spriteHeight - 2 * unitScale) % tileHeight);
					}
				}

				if (velocityX >= 0) {
					// Probes at the right edge, in row ((playerY - 2 * unitScale) / tileHeight) -
					// unitScale and, through isHazardAt, the row below it.
					tileIndex = ((playerX + spriteWidth) / tileWidth) + (((playerY - 2 * unitScale) / tileHeight) - unitScale) * levelWidthTiles;
					if (isHazardAt(tileIndex)) {
						velocityX = 0;
						// Puts the right edge unitScale pixels left of the wall cell: at unitScale
						// 1 with 16-pixel cells, right edge 70 moves by 6 + 1 to 63.
						playerX -= (playerX + spriteWidth) % tileWidth + unitScale;
					}
				}

				if (velocityX <= 0) {
					tileIndex = ((playerX) / tileWidth) + (((playerY - 2 * unitScale) / tileHeight) - unitScale) * levelWidthTiles;
					if (isHazardAt(tileIndex)) {
						velocityX = 0;
						// Moves the left edge to the start of the next cell: with 16-pixel cells,
						// x 50 becomes 50 - (2 - 16) = 64.
						playerX -= playerX % tileWidth - tileWidth;
					}
				}
			} else
				onGround = false;
			// Raised outside this method and consumed here once.
			if (vibrateRequested) {
				vibrate(20);
				vibrateRequested = false;
			}
			// Steering and shooting work only while energy remains.
			if (energy > 0)
			{
				if (onGround) {
					if (1 == ((int) (this.pauseFrames))) {
						// The launch speed is -9 * unitScale. jumpHeld is cleared on release, so a
						// held jump key launches once instead of bouncing.
						if (!jumpHeld) {
							velocityY = -9 * unitScale;
						}
						jumpHeld = true;
					} else if (playerState >= 3 && playerState <= 4) // geduckt
					{
						// While ducked, releasing the keys stands the player up facing the same
						// way. Ducking with no direction counts idleTicks, which lowers the view.
						if (pauseFrames == 0) {
							playerState = facing;
							setSpriteBounds(0);
							idleTicks = 0;
						} else if (moveDir == 0)
							idleTicks++;
					} else if (6 == (int) pauseFrames) // ducken
					{
						if (moveDir == 2)
							facing = 0;
						else if (moveDir == 5)
							facing = 1;
						// The duck state is 3 facing left or 4 facing right.
						playerState = 3 + facing;
						spriteFrame = frameTable[playerState];
						setSpriteBounds(3);

					}
					if (!(playerState >= 3 && playerState <= 4)) {

						if (2 == moveDir) {
							// Probes one unit beyond the left edge; with a wall there the speed is
							// left as is, but facing still turns. tileOffset is reused as the
							// speed cap.
							tileIndex = ((playerX - unitScale) / tileWidth) + (((playerY - 2 * unitScale) / tileHeight) - unitScale) * levelWidthTiles;
							if (!isHazardAt(tileIndex)) {
								// Accelerates 3 * unitScale per tick up to 6 * unitScale, or up to
								// 8 * unitScale while powerupTimer runs.
								velocityX -= 3 * unitScale;
								tileOffset = -6 * unitScale; // MAXIMUM SPEED
								if (powerupTimer > 0)
									tileOffset = -8 * unitScale; // MAXIMUM SPEED
								if (velocityX < tileOffset)
									velocityX = tileOffset;
							}
							facing = 0;
						} else if (5 == moveDir) {
							tileIndex = ((playerX + spriteWidth + unitScale) / tileWidth) + (((playerY - 2 * unitScale) / tileHeight) - unitScale) * levelWidthTiles;
							if (!isHazardAt(tileIndex)) {
								velocityX += 3 * unitScale;
								tileOffset = 6 * unitScale; // MAXIMUM SPEED
								if (powerupTimer > 0)
									tileOffset = 8 * unitScale; // MAXIMUM SPEED
								if (velocityX > tileOffset)
									velocityX = tileOffset;
							}
							facing = 1;
						}
					}
				} else // falls Fliegend
				{
					// Steering is weaker in the air: unitScale per tick, up to 5 * unitScale.
					if (2 == moveDir) {
						velocityX -= unitScale;
						if (velocityX < -5 * unitScale)
							velocityX = -5 * unitScale;
						facing = 0;
					} else if (5 == moveDir) {
						velocityX += unitScale;
						if (velocityX > 5 * unitScale)
							velocityX = 5 * unitScale;
						facing = 1;
					}
				}
				if (projectileActive) {
					projectileX += projectileVx;
					projectileY += projectileVy;
					// The third weapon arcs: its vertical speed starts at -5 and grows by 1 per
					// tick.
					if (weaponIndex == 2)
						projectileVy++;
					activeProjectile.setPosition(projectileX, projectileY);
					// projectileX + scrollX is the shot's screen x; leaving either side ends the
					// shot.
					if (projectileX + scrollX > getWidth() || projectileX + scrollX < -spriteOffsetX[weaponIndex])
						removeProjectile();
					// Looks up the cell under the projectile's far corner, so the shot stops at
					// the first wall it overlaps.
					// The arcing shot can leave the map above or below, where there is no cell.
					if (projectileY + spriteOffsetY[weaponIndex] >= 0 && projectileY + spriteOffsetY[weaponIndex] < levelRows) {
						tileOffset = tileGrid[(projectileX + spriteOffsetX[weaponIndex]) / tileWidth + (projectileY + spriteOffsetY[weaponIndex]) / tileHeight * levelWidthTiles];
						if (tileOffset >= TILE_25 && tileOffset <= TILE_39) // Wand
							removeProjectile();
					}
				}
				// Only one shot may exist. Since pendingAction survives until release, a held fire
				// key shoots again once the shot is gone.
				if (TRIGGER_ACTION_CODE == pendingAction && !projectileActive && weaponIndex > -1) // Schuss abfeuern
				{
					playSound(164);
					projectileActive = true;
					activeProjectile = weaponSprites[weaponIndex];
					if (weaponDirectional[weaponIndex] == 2)
						activeProjectile.setFrame(facing ^ 1);
					else
						activeProjectile.setFrame(0);
					// Spawns a third of the sprite height above the feet, centred on the shot's
					// height, plus 2 pixels.
					projectileY = playerY - spriteHeight / 3 - spriteOffsetY[weaponIndex] / 2 + 2;
					if (facing == 0) {
						projectileX = playerX - spriteOffsetX[weaponIndex] + 5;
						// Speed is (6 + 2 * powerLevel - weaponIndex) * 2, so power 1 with weapon
						// 0 gives 16 pixels per tick.
						projectileVx = (-6 - (powerLevel * 2) + weaponIndex) * 2;
					} else {
						projectileVx = (6 + (powerLevel * 2) - weaponIndex) * 2;
						projectileX = playerX + spriteWidth - 5;
					}
					if (weaponIndex == 2)
						projectileVy = -5;
					else
						projectileVy = 0;
					activeProjectile.setPosition(projectileX, projectileY);
					activeProjectile.setVisible(true);
					addSprite(spriteLayer, activeProjectile);

				}

			}

			if (powerupTimer > 0)
				powerupTimer--;
			if (slowdownTimer > 0)
				slowdownTimer--;
			// Falling below the level deals the 100 damage that kills.
			if (playerY > levelRows)
				damage(100);
			// Keeps the player at the view centre. Once idleTicks exceeds 5, the view drops 5 more
			// pixels per tick, for example 20 at idleTicks 9, up to panelTop - spriteHeight - 12.
			scrollX = viewCenterX - playerX;
			if (idleTicks > 5)
				scrollY = viewCenterY - playerY - Math.min((idleTicks - 5) * 5, panelTop - spriteHeight - 12);
			else
				scrollY = viewCenterY - playerY;
			// Clamps so the view never shows past the level: scrollX stays between -(levelCols -
			// width) and 0, scrollY between -(levelRows - panelTop) and 0.
			if (scrollX > 0)
				scrollX = 0;
			else {
				if (scrollX < -(levelCols - getWidth()))
					scrollX = -levelCols + getWidth();
			}
			if (scrollY > 0)
				scrollY = 0;
			else {
				if (scrollY < -(levelRows - panelTop)) {
					scrollY = -levelRows + panelTop;
				}
			}

			// For moves under 30 pixels the compact buffer keeps the previous scroll unless the
			// view has just reached a level edge, so tiles stay put and only sprites move. Sprites
			// use the same kept scroll, so they stay aligned with the tiles.
			if (useCompactLayout) {
				// kleine Verschiebungen nur an den Levelrändern neu zeichnen
				if (Math.abs(scrollY - lastScrollY) < 30 &&
					Math.abs(scrollX - lastScrollX) < 30) {
					if (scrollY != lastScrollY && (scrollY == 0 || scrollY == -levelRows + panelTop))
					{
						scrollChanged = true;
					} else if (scrollX != lastScrollX && (scrollX == 0 || scrollX == -levelCols + getWidth())) {
						scrollChanged = true;
					} else {
						scrollY = lastScrollY;
						scrollX = lastScrollX;
					}
				} else
					scrollChanged = true;
				if (scrollChanged) {
					lastScrollX = scrollX;
					lastScrollY = scrollY;
				}
			}
			previousState = playerState;
			// Standing still while neither ducking nor dying shows the idle frame for the current
			// facing.
			if (velocityX == 0 && (playerState < ANIM_3 || playerState >= ANIM_6) && velocityY == 0) // Stillstand
			{
				spriteFrame = idleFrames[facing];
			} else {
				if (playerState != ANIM_5) {
					if (onGround) {
						if (velocityX > 0)
							playerState = ANIM_1;
						else if (velocityX < 0)
							playerState = ANIM_0;
					} else {
						// Facing right while falling gives 6 + 2 + 1 = 9.
						playerState = ANIM_6 + facing * 2 + (velocityY > 0 ? 1 : 0);
						spriteFrame = frameTable[playerState];
					}
				}
				// Restarts the animation on a state change or when it passes its last frame.
				// Ducking states step back one instead, so the ++ below holds them on a single
				// frame.
				if (previousState != playerState || spriteFrame > frameLimits[playerState]) {
					if (playerState != ANIM_3 && playerState != 4) {
						spriteFrame = frameTable[playerState];
					} else {
						spriteFrame--;
					}

					// A life is lost once dying frames 8 to 11 have played. At 0 lives the end
					// screen comes up; otherwise the level restarts next tick.
					if (playerState == ANIM_5) {
						lives--;
						playerSprite.setVisible(false);
						if (lives == 0) {
							levelFinished = true;
							backgroundImage = null;
							System.gc();
							if (!useCompactLayout) {
								winImage = resources.loadImage(17);
							}
						}
						if (lives > 0)
							levelPending = true;
						playSound(162);
						deathTimer = 40;
						Thread.currentThread();
						Thread.sleep(1000);
					}
				}
			}
			// setPosition takes the sprite's top, while playerY is the feet.
			playerSprite.setPosition(playerX, playerY - spriteHeight - 1);
			playerSprite.setFrame(spriteFrame);
			// Frames advance only on the ground or while dying, so airborne frames stay fixed.
			if (onGround || playerState == ANIM_5)
				spriteFrame++;
			for (loopIndex = 0; loopIndex < enemies.size(); loopIndex++) {
				Monster m = (Monster) enemies.elementAt(loopIndex);
				// A monster whose update returns false is dropped; loopIndex-- keeps the next one
				// from being skipped.
				if (!m.update())
					enemies.removeElementAt(loopIndex--);
			}

			if (deathTimer > 0) {
				deathTimer--;
			}
			// tödliche Tiles animieren
			for (loopIndex = 0; loopIndex < hazardCount; loopIndex++) {
				// Cells loaded as 49 to 52 show 49 plus animFrame, and those loaded as 53 to 56
				// show 53 plus animFrame; tileGrid keeps the loaded code.
				tileValue = tileGrid[hazardIndices[loopIndex]];
				if (tileValue <= TILE_52)
				{
					tileMap.setTile(hazardIndices[loopIndex] % tileMap.getColumns(), hazardIndices[loopIndex] / tileMap.getColumns(), (int) (animFrame + TILE_49));
					drawCellEffect(hazardIndices[loopIndex] % tileMap.getColumns(), hazardIndices[loopIndex] / tileMap.getColumns(), (int) (animFrame + TILE_49));
				} else {
					tileMap.setTile(hazardIndices[loopIndex] % tileMap.getColumns(), hazardIndices[loopIndex] / tileMap.getColumns(), (int) (animFrame + TILE_53));
					drawCellEffect(hazardIndices[loopIndex] % tileMap.getColumns(), hazardIndices[loopIndex] / tileMap.getColumns(), (int) (animFrame + TILE_53));
				}
			}
			// Reverses at 0 and 3, giving 0, 1, 2, 3, 2, 1, 0.
			if (animFrame == 0)
				animReverse = false;
			if (animFrame == 3)
				animReverse = true;
			if (!animReverse)
				animFrame++;
			else
				animFrame--;

		} catch (Exception e) {
		}
	}
	/**
	 * Redraws the energy bar and counters into hudImage, which renderFrame copies each frame;
	 * positions come from config 170 to 179. The bar fills energy * maxWidth / 100, so 45 energy
	 * on a 40-pixel bar fills 18.
	 */
	void drawHud() {

		Graphics g = hudImage.getGraphics();
		g.setClip(0, 0, hudImage.getWidth(), hudImage.getHeight());
		int ux = resources.getConfig(170);
		int uy = resources.getConfig(171);
		int maxWidth = resources.getConfig(172);
		int energyBarHeight = resources.getConfig(173);
		int energyWidth = Math.max(0, energy * maxWidth) / 100;
		g.setColor(0);
		g.fillRect(ux, uy, maxWidth, energyBarHeight);
		g.setColor(255, 0, 0);
		g.fillRect(ux, uy, energyWidth, energyBarHeight);
		drawNumber(g, resources.getConfig(174), resources.getConfig(175), bonusCounter, 4);
		drawNumber(g, resources.getConfig(176), resources.getConfig(177), score, 5);
		drawNumber(g, resources.getConfig(178), resources.getConfig(179), lives, 1);
	}
	/**
	 * Draws the lowest digits right to left in a fixed width, padding with zeros and dropping
	 * extra high digits: 123456 in 5 digits shows 23456. Each cell is clipped and cleared, then
	 * the digit strip is shifted up to digit number % 10.
	 */
	void drawNumber(Graphics g, int x, int y, int number, int digits) {
		g.setColor(0);
		int i = --digits;
		while (i >= 0) {
			g.setClip(x + i * glyphAdvance * unitScale, y, glyphAdvance * unitScale, glyphHeight * unitScale);
			g.fillRect(x + i * glyphAdvance * unitScale, y, glyphAdvance * unitScale, glyphHeight * unitScale);
			g.drawImage(fontImage, x + i * glyphAdvance * unitScale, y - (number % 10) * (glyphHeight * unitScale), Graphics.TOP | Graphics.LEFT);
			number /= 10;
			i--;
		}

	}
	/**
	 * Takes the shot off the sprite layer and clears it so a new shot can be fired.
	 */
	public void removeProjectile() {

		removeSprite(spriteLayer, activeProjectile);
		activeProjectile = null;
		projectileActive = false;
	}
	/**
	 * Before the game thread exists, the loading screen is shown. After the game ends only the end
	 * screen is drawn, and while a message is up only text. In play, background and tiles come
	 * first, then sprites shifted by the scroll, then the HUD.
	 */
	public void renderFrame(Graphics g) {

		if (gameThread == null) {
			drawLoading(g);
			return;
		}

		try {
			// The compact layout draws a box with text; otherwise the preloaded end image is
			// shown.
			if (levelFinished) {
				if (useCompactLayout) {
					g.setColor(0x8888ff);
					g.fillRect((getWidth() - 100) / 2, (getHeight() - 20) / 2, 100, 20);
					g.setColor(0, 0, 0); // 0,0,0 f. schwarz
					g.drawRect((getWidth() - 100) / 2, (getHeight() - 20) / 2, 100, 20);
					if (lives <= 0) {
						g.drawString("GAME OVER", getWidth() / 2, getHeight() / 2 + 4, Graphics.BASELINE | Graphics.HCENTER);
					} else {
						g.drawString("YOU MADE IT", getWidth() / 2, getHeight() / 2 + 4, Graphics.BASELINE | Graphics.HCENTER);

					}
				} else
					g.drawImage(winImage, 0, 0, 0);
				return;
			}

			if (screenState > 0)
			{
				g.setColor(0xcccccc);
				g.fillRect(0, 0, getWidth(), getHeight());
				if (useCompactLayout)
					drawText(g, statusMessage, 5, 10, getWidth() - 10);
				else
					drawText(g, statusMessage, 0, 0, getWidth());
			} else {
				// In the full layout this stays true, so background and tiles are drawn straight
				// to the screen each frame. The compact layout draws them into backBuffer only
				// when the scroll has moved.
				if (scrollChanged) {
					Graphics bgg;
					if (useCompactLayout) {
						scrollChanged = false;
						bgg = backBuffer.getGraphics();
					} else
						bgg = g;
					bgg.setClip(0, 0, getWidth(), panelTop);
					if (useCompactLayout) {
						// Farbverlauf als Hintergrund
						bgg.fillRect(0, 0, getWidth(), getHeight());
						// Ten 15-pixel bands, 150 pixels in all, move at parallaxY percent of the
						// scroll; red falls from 0xCE to 0x3F while blue stays 0xFF.
						int miniScrollY = scrollY * parallaxY / 100; // parallax Effekt
						int gradH = 15;
						int ofs = miniScrollY;
						for (int i = 0; i < 10; i++) {
							// For i = 0: 0xee0000 * 10 / 15 & 0xff0000 = 0x9E0000, plus 0x300000
							// and 0xff gives 0xCE00FF.
							bgg.setColor((0xee0000 * (10 - i) / gradH & 0xff0000) + 0x300000 + 0xff);
							// Bands wholly above the screen are skipped.
							if (ofs + gradH > 0)
								bgg.fillRect(0, ofs, getWidth(), gradH);
							ofs += gradH;
						}
					} else
						bgg.drawImage(backgroundImage, scrollX * parallaxX / 100, scrollY * parallaxY / 100, Graphics.TOP | Graphics.LEFT);
					tileMap.setOffset(scrollX, scrollY);
					tileMap.paint(bgg);
					if (useCompactLayout)
						g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else
					g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

				// Sprites are painted over the whole screen, and the HUD image then covers
				// anything below panelTop.
				drawLayer(spriteLayer, g, scrollX, scrollY);
				g.setClip(0, 0, getWidth(), getHeight());
				g.drawImage(hudImage, 0, panelTop, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			System.out.println("draw() : " + e);
		}
	}

	/**
	 * Receives the full mask on each press. The first press after all keys were released resumes
	 * from the end screen. On message screens only area choice and fire (to start the level) are
	 * read; in play it advances both combos and maps keys to the input fields.
	 */
	public void processKeys(long key) {

		handleSoftKey(key);
		try {

			if (prevKeys == 0) {
				stageCleared = false;
				if (levelFinished) {
					resumeRequested = true;
					levelFinished = false;
				}
			}
			prevKeys = key;
			if (screenState > 0)
			{
				// Levelauswahl nach erreichtem Bereich
				if (hintShown) {
					// Keys 1, 2 and 3 pick levels 1, 4 and 7; level 7 needs more than 6 areas.
					if ((prevKeys & FLAG_2) > 0) {
						multiplier = 1;
						levelPending = true;
					}
					if ((prevKeys & FLAG_4) > 0) {
						multiplier = 4;
						levelPending = true;
					}
					if ((prevKeys & FLAG_8) > 0 && areaCount > 6) {
						multiplier = 7;
						levelPending = true;
					}
				}
				// Only the level intro (screenState 2) can be left with fire.
				if (screenState == 2 && (key & FLAG_32) > 0) {
					screenState = 0;
				}

				return;

			}

			// Kombo-Eingaben
			if ((prevKeys & comboSequence[comboIndex]) > 0) {
				// Since any release clears the mask, each press usually holds one key; pound, 4,
				// 6, 3, star, pound completes this combo.
				comboIndex++;
				if (comboIndex == comboSequence.length) {
					comboUnlocked = true;
					comboIndex = 0;
				}
			} else
				comboIndex = 0;
			// Pound, 5, 8, 5, star, pound completes this combo.
			if ((prevKeys & comboSequenceAlt[altComboIndex]) > 0) {
				altComboIndex++;
				if (altComboIndex == comboSequenceAlt.length) {
					bonusRequested = true;
					altComboIndex = 0;
				}
			} else
				altComboIndex = 0;
			// Priority follows this chain: 1 and 3 jump left or right; 7 and 9 duck, turn and
			// fire; 4 and 6 (or left and right) move; 5 (fire) shoots; 2 (up) jumps; 8 (down)
			// ducks.
			if ((prevKeys & FLAG_2) > 0) {
				pauseFrames = 1;
				moveDir = 2;
			} else if ((prevKeys & FLAG_8) > 0) {
				pauseFrames = 1;
				moveDir = 5;
			} else if ((prevKeys & FLAG_128) > 0) {
				pauseFrames = 6;
				moveDir = 2;
				pendingAction = TRIGGER_ACTION_CODE;
			} else if ((prevKeys & FLAG_512) > 0) {
				pendingAction = TRIGGER_ACTION_CODE;
				pauseFrames = 6;
				moveDir = 5;
			} else if ((prevKeys & FLAG_16) > 0) {
				moveDir = 2;
			} else if ((prevKeys & FLAG_32) > 0) {
				pendingAction = TRIGGER_ACTION_CODE;
			} else if ((prevKeys & FLAG_64) > 0) {
				moveDir = 5;
			} else if ((prevKeys & FLAG_4) > 0) {
				pauseFrames = 1;
			} else if ((prevKeys & FLAG_256) > 0) {
				pauseFrames = 6;
			}
		}
		catch (Exception e) {
		}
	}
	/**
	 * Clears all movement, jump and fire intent and jumpHeld, so the next press starts fresh.
	 */
	public void onKeysReleased(long keyMask) {
		onKeyStateChanged(keyMask);
		pauseFrames = 0;
		moveDir = 0;
		prevKeys = 0;
		pendingAction = 0;
		jumpHeld = false;
	}

	public int getScore() {
		return score;
	}
	public void paint(Graphics g) {
		// Without a buffer (the full layout after loading) the frame is drawn directly.
		if (useCompactLayout || backBuffer == null)
			renderFrame(g);
		else {
			// Otherwise the frame goes through the screen-sized buffer, which keeps the splash
			// between loading updates.
			renderFrame(backBuffer.getGraphics());
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	// zeichnet eine einzelne Levelzelle direkt in den Hintergrundpuffer
	public void drawCellEffect(int gridX, int gridY, int frame) {
		// Compact layout only. Repaints one cell in backBuffer so a changed tile shows without a
		// full redraw; cells outside the buffer are skipped.
		if (!useCompactLayout)
			return;
		int screenX = gridX * tileWidth;
		int screenY = gridY * tileHeight;
		if (screenX + scrollX < -tileWidth || screenY + scrollY < -tileWidth || screenX + scrollX > backBuffer.getWidth() || screenY + scrollY > backBuffer.getHeight())
			return;
		Graphics bufferG = backBuffer.getGraphics();
		// Refills the cell with its gradient band: the cell's screen y minus the band offset,
		// divided by 15, gives the band number renderFrame uses.
		bufferG.setColor((0xee0000 * (10 - (-scrollY * parallaxY / 100 + screenY + scrollY) / 15) / 15 & 0xff0000) + 0x300000 + 0xff);
		bufferG.fillRect(screenX + scrollX, screenY + scrollY, tileWidth, tileHeight);
		// Tile value 0 leaves only the background; value n is sheet tile n - 1, so 64 is column 63
		// % sheetColumns, row 63 / sheetColumns.
		frame--;
		if (frame < 0)
			return;
		bufferG.setClip(screenX + scrollX, screenY + scrollY, tileWidth, tileHeight);
		bufferG.drawImage(tileSheet, screenX + scrollX - (frame % sheetColumns) * tileWidth, screenY + scrollY - (frame / sheetColumns) * tileHeight, Graphics.TOP | Graphics.LEFT);
		bufferG.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}
}
