/*
 * Runs four screens of a phone game on one canvas: a scrolling intro, a sliding icon menu, a
 * scrolling high-score list, and a tile-based platformer. Which screen runs depends on which
 * thread field is set. run() sends any thread other than gameThread to the intro, menu or scores
 * loop, and each loop ends once its field no longer points at it. paint() draws those screens
 * through drawScreen while gameThread is null; otherwise it shows the gameBuffer that drawFrame
 * fills on each game tick, with a text panel on top while screenState is above zero. Key presses
 * arrive on the event thread, where keyPressed turns them into moveAction, actionKey and fireKey;
 * the game loop reads these on its next tick, and keyReleased clears them.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlatformerCanvas extends Canvas implements Runnable, CommandListener
{
   // === Common fields ===
   public GameMidlet midlet;

   /**
    * Tested only for null before the static Melody.stop(), so whichever melody is playing gets
    * stopped.
    */
   Melody currentMelody;

   // === Intro fields ===
   public Thread introThread;

   /**
    * Off-screen image for the intro, menu, scores and loading bar. It stays null until startIntro
    * creates it, and until then drawScreen draws nothing.
    */
   Image frameBuffer;

   /**
    * Raw picture currently scrolling in the intro; null until the first intro file loads.
    */
   Image introImage;
   /**
    * Holds only introBackground, the slanted band that slides across the intro picture.
    */
   GraphicObjectManager introSprites;
   TiledBackground introBackground;
   /**
    * Resource names still to show, in order; runIntro removes the head entry each time it loads a
    * picture.
    */
   Vector introFiles;
   /**
    * Band map of mapColumns × rows cells, built once in startIntro.
    */
   byte[] introMap;
   byte[] introTiles;
   /**
    * Intro scroll column in tiles, -1 until a picture has loaded.
    */
   int introPos = -1;
   /**
    * Columns in the band map, which is several screens wide so the band can travel across the
    * picture.
    */
   int mapColumns;
   /**
    * Screen width rounded up to a multiple of 8, so a screen's width in tiles is roundedWidth / 8.
    */
   int roundedWidth;
   /**
    * Index into visibleFrames for the picture on screen, raised by one per loaded file.
    */
   int introIndex = -1;
   /**
    * Per intro picture, whether drawScreen paints the band over it.
    */
   boolean[] visibleFrames;

   /**
    * X positions for menu icons, indexed by layoutMenu through a five-bit mask so indices wrap.
    * Rest offsets 0..7 read entries 0, 4, …, 28, giving -18, -13, 0, 19, 42, 64, 84, 97. The steps
    * are wide in the middle and narrow at the ends, so icons bunch up at both edges.
    */
   final int[] waveTable = {-18,-17,-16,-15,-13,-10,-7,-4,0,3,8,13,19,24,30,36,42,47,53,59,64,70,75,80,84,88,91,94,97,99,100,101};

   // === Main menu fields ===
   public Thread menuThread;

   /**
    * Menu backdrop, loaded at 104 pixels wide and the canvas height.
    */
   Image menuBackground;
   GraphicObjectManager menuSprites;
   Sprite[] menuItems;
   Sprite cursor;
   Font menuFont;
   /**
    * Distance from the bottom edge to the icon row. With height 80 it is 33 + 1 × 8 = 41, so icons
    * sit at y = 39.
    */
   int menuSpacing;
   /**
    * Index into commands of the highlighted item, kept in 0..commandCount-1 by layoutMenu.
    */
   int selected;
   /**
    * Loading progress in percent. drawScreen draws it as a bar only when no intro, menu or scores
    * thread is running.
    */
   int progress;
   int commandCount;
   /**
    * Slide offset added to the waveTable index. A move sets it to ±4, and runMenu steps it back to
    * zero by one each 50 ms frame.
    */
   int scrollOffset;

   Command[] commands;
   /**
    * Label of the selected command, drawn centred at the bottom of the menu.
    */
   String selectedLabel = "";
   /**
    * runMenu frees the menu images only when this is set. A menu left any other way keeps its
    * sprites for the next startMenu.
    */
   boolean menuDone = false;

   // === High scores fields ===
   public Thread scoresThread;

   Image scoresBackground;
   Font smallFont;
   Font boldFont;
   String[] scoreLines;
   /**
    * Pixels the score text has risen, counted up by showScores every 100 ms.
    */
   int scrollY;
   /**
    * Height of the score text as last measured by drawScreen; it starts at 10000 so scrolling can
    * begin before the first paint.
    */
   int scrollLimit;
   Command startCommand;
   Command backCommand;
   /**
    * Set by the start command; once the scores loop ends, it submits the best score and changes
    * screen.
    */
   boolean restartRequested;

   // === Game/shared resources ===
   Melody[] melodyTable;

   // === Platformer fields ===
   Thread gameThread = null;

   static final int SCORE_COUNT = 20;

   boolean hidden = false;
   /**
    * Lets loadLevelAssets load images and sprites only on its first call.
    */
   boolean loadPending = true;
   boolean gameOver = false;

   int spareCounter;
   int score;
   /**
    * Also the number of the next level to load: run() passes it to loadLevel, each goal adds one,
    * and reaching 10 ends the game.
    */
   int combo;

   /**
    * Size of the parallax background, used with the level size to work out scaleX and scaleY.
    */
   int bgWidth = 120;
   int bgHeight = 90;

   /**
    * Off-screen game view that drawFrame composes and paint copies to the screen.
    */
   Image gameBuffer;

   long lastFrameTime;
   long frameTime;

   /**
    * LEFT or RIGHT game action held, or 0.
    */
   int moveAction;
   /**
    * Raw code of the key held, or 0 after release; keyPressed uses 0 to spot the first press after
    * a release.
    */
   int lastKey;
   /**
    * UP or DOWN game action held (jump or crouch), or 0.
    */
   int actionKey;
   /**
    * FIRE_ACTION while a fire key is held, otherwise 0.
    */
   int fireKey;

   boolean vibrateNext = false;

   /**
    * Top of the 9-pixel HUD strip; drawFrame keeps the game view above it.
    */
   int hudY;
   int lives;
   int health;

   /**
    * While set, the game loop calls loadLevel(combo) at the start of each tick; loadLevel clears
    * it.
    */
   boolean levelPending;
   /**
    * While set, takeDamage ignores hits below 100.
    */
   boolean cheatOn;

   /**
    * Values of screenState. STATE_NONE runs the game. STATE_TEXT shows the text panel, where only
    * the level-select keys act. The value 2, set after a level file loads, shows the panel and
    * lets FIRE, C or 5 dismiss it.
    */
   static final int STATE_NONE = 0;
   static final int STATE_TEXT = 1;

   /**
    * Ticks left before playSound may play another bank jingle; it also mutes the landing tone
    * while above zero.
    */
   int cooldown;
   /**
    * Blink phase of the hazard tiles, moving back and forth between 0 and 3.
    */
   byte blinkPhase;

   /**
    * 0 when facing left and 1 when facing right; added to state numbers and used to index
    * idleFrames.
    */
   int facing = 1;
   int velX;
   int velY;
   /**
    * World position of the player's feet. The sprite is drawn playerHeight pixels higher.
    */
   int playerX;
   int playerY;
   int frame;

   /**
    * Player states. They index stateFrames and stateFrameMax, and crouching is STATE_CROUCH_LEFT +
    * facing. Jump entries 6..9 are STATE_JUMP_LEFT + facing × 2 + (falling ? 1 : 0): rising left,
    * falling left, rising right, falling right.
    */
   static final int STATE_WALK_LEFT = 0;
   static final int STATE_WALK_RIGHT = 1;
   static final int STATE_STAND = 2;
   static final int STATE_CROUCH_LEFT = 3;
   static final int STATE_CROUCH_RIGHT = 4;
   static final int STATE_DEAD = 5;
   static final int STATE_JUMP_LEFT = 6;
   /**
    * Stored in fireKey while a fire key is held.
    */
   static final int FIRE_ACTION = 1001;

   int playerState = STATE_STAND;
   int playerHeight = 26;
   int playerWidth = 20;
   int frameCount = 26;
   /**
    * First animation frame for each state; a frame past stateFrameMax goes back here. Walking left
    * uses frames 0..8, walking right 9..17, crouching 18..19 or 20..21, and dying 22..25.
    */
   byte[] stateFrames = {0, 9, 0, 18, 20, 22, 3, 4, 12, 13};
   byte[] stateFrameMax = {8, 17, 0, 19, 21, 25, 3, 4, 12, 13};
   /**
    * Still frames for facing left and right.
    */
   byte[] idleFrames = {1, 10};

   /**
    * Offset added to world coordinates to get screen coordinates; always zero or negative after
    * clamping in run().
    */
   int cameraX;
   int cameraY;
   /**
    * Parallax ratio in percent: how far the background moves for each pixel of camera movement.
    */
   int scaleY;
   int scaleX;
   /**
    * Position of the muzzle flash relative to the player's feet, set when a shot is fired.
    */
   int flashOffsetX;
   int flashOffsetY;

   /**
    * Screen position where the camera keeps the player; loadLevelAssets recomputes it so the
    * player sits centred.
    */
   int cameraAnchorX = 30;
   int cameraAnchorY = 40;

   /**
    * Tile ids 3..41 hold the player up from above.
    */
   static final byte SOLID_MIN = 3;
   static final byte TILE_29 = 29;
   /**
    * Tiles 27..41 also block heads, sides and shots.
    */
   static final byte WALL_MIN = 27;
   static final byte WALL_MAX = 41;
   /**
    * Tiles 42..50 are pickups that vanish on touch; each id has its own effect in run().
    */
   static final byte KILL_ENEMIES_TILE = 42;
   static final byte BOOST_TILE = 43;
   static final byte HEAL_TILE = 44;
   static final byte WEAPON_TILE = 45;
   static final byte UPGRADE_TILE = 48;
   static final byte SPEED_TILE = 49;
   static final byte SPARE_TILE = 59;
   static final byte STAR_TILE = 50;
   /**
    * Tiles 51..58 are hazards that cost 100 health. They blink in two groups of four, 51..54 and
    * 55..58.
    */
   static final byte DAMAGE_MIN = 51;
   static final byte DAMAGE_MID = 54;
   static final byte DAMAGE_UPPER_MIN = 55;
   static final byte DAMAGE_MAX = 58;
   /**
    * Touching this tile finishes the level.
    */
   static final byte GOAL_TILE = 64;
   /**
    * A switch tile changes to SWITCH_USED_TILE once touched and runs its TileFill.
    */
   static final byte SWITCH_TILE = 65;
   static final byte SWITCH_USED_TILE = 66;
   /**
    * Crumbling tiles step 15→16→17 and then vanish.
    */
   static final byte CRUMBLE_MIN = 15;
   static final byte CRUMBLE_MAX = 17;

   byte[] tilePixels;
   byte[] tileMasks;
   byte[] playerFrames;
   byte[] playerMasks;
   byte[] bufferA;
   byte[] bufferB;

   /**
    * Enemies in the level. An enemy is dropped from the list when its update() returns false.
    */
   Vector enemies = new Vector();
   /**
    * Maps a switch's tile index, boxed as Integer, to the TileFill built for it while loading.
    */
   Hashtable switches = new Hashtable();
   int weaponTypes = 3;

   int shotSpeedX;
   int shotSpeedY;
   int shotX;
   int shotY;
   /**
    * Weapon held as an index into the weapon tables, or -1 for none.
    */
   int weapon = -1;
   /**
    * Upgrade count, 0..3; each step adds 2 pixels per tick to shot speed.
    */
   int weaponLevel;
   int weaponCooldown;

   Sprite[] weaponSprites;
   /**
    * Weapon tables indexed by weapon. A frame count of 2 means the sprite has one frame per
    * facing.
    */
   byte[] weaponFrames = {2, 2, 1};
   byte[] weaponWidths = {5, 6, 4};
   byte[] weaponHeights = {3, 5, 4};
   byte[] weaponCooldowns = {4, 8, 12};
   /**
    * Pixel and mask data behind weaponSprites, one array per weapon.
    */
   byte[][] weaponFrameData;
   byte[][] weaponMaskData;

   /**
    * Sprite of the shot in flight, or null; only one shot exists at a time.
    */
   Sprite activeWeapon;
   boolean weaponActive = false;

   /**
    * Set by a key press after the game has ended; the game loop then resets the player and shows
    * the main menu.
    */
   boolean resetRequested = false;
   /**
    * While set, the game loop stops simulating and paint shows only endImage.
    */
   boolean gameEnded = false;

   /**
    * Ticks of raised ground top speed left after a speed pickup.
    */
   int speedTimer;
   /**
    * Ticks of halved gravity left; a boost pickup sets 80.
    */
   int jumpBoost = 1;
   /**
    * Collected stars; every 50th adds a life.
    */
   int starCount;
   /**
    * Level loaded last, or -1 to force loadLevel to read the file again.
    */
   int levelIndex = -1;
   int startX;
   int startY;
   /**
    * Value of the "area" setting read at start-up, or 0 when none is saved.
    */
   int unlockedLevels;

   ExtendedImage backgroundImage;
   boolean onGround;
   /**
    * While set, the text panel takes keys 1–3 to pick a starting level.
    */
   boolean levelSelectMode;
   /**
    * Level size: in tiles while loadLevelFile reads the map, then multiplied by 8 into pixels.
    * tileStride keeps the tiles-per-row count for indexing levelTiles.
    */
   int levelRows;
   int levelWidth;
   int tileStride;

   Sprite player;
   Sprite flashSprite;

   GraphicObjectManager gameSprites;
   TiledBackground levelLayer;
   /**
    * Tile map of the level in row-major order, which limits width × rows to 2300 tiles.
    */
   byte[] levelTiles = new byte[2300];

   int animTileCount;
   /**
    * Indices of up to 40 hazard tiles that blink each tick.
    */
   int[] animTiles = new int[40];

   Image hudImage;
   /**
    * Text page of 73 × 80 pixels, drawn once by showText and then scrolled behind the panel's
    * clip.
    */
   Image textImage;
   Image textPanelImage;
   Image endImage;

   int screenState;
   /**
    * Lowest value textScroll may go below while scrolling down: the panel height minus the text
    * height.
    */
   int textLimit;
   /**
    * Vertical offset of the text page, zero or negative.
    */
   int textScroll;
   /**
    * Counts grounded ticks spent crouching with no direction held; beyond 5 it lowers the camera
    * so the player can look down.
    */
   int airFrames;
   /**
    * Keeps a held jump key from jumping again until it is released.
    */
   boolean jumpLatched = false;

   /**
    * Tiles last checked by isWall, at a cell and the cell below it.
    */
   int headTile;
   int footTile;

   /**
    * Indices of tiles currently crumbling, advanced once per tick.
    */
   Vector animatingTiles = new Vector();
   /**
    * One entry per crumbled tile, holding the original id shifted left 16 bits plus the tile
    * index, so a retry can restore it.
    */
   Vector crumbledTiles = new Vector();

   /**
    * Vertical strip of 5-pixel-tall glyphs. Glyph n sits at y = 5n: the characters of GLYPH_CHARS
    * come first, and the letters from index 14 onward.
    */
   Image fontImage;

   static final String GLYPH_CHARS = ".,:-0123456789";

   Melody[] melodyBank;

   /**
    * Sound ids with a non-null name play through playMusic. loadMelodies returns melodyBank as
    * melodyTable, so these ids play from the same bank but skip the cooldown.
    */
   String[] melodyFiles = {"title.mid", null, null, null, "go.mid", null, null, "nl.mid"};

   boolean warpToGoal;
   /**
    * True while blinkPhase is counting down.
    */
   boolean blinkDirection;

   /**
    * Key sequences typed during play. cheatCode turns on cheatOn, and secretCode sets warpToGoal
    * so the next tick counts as reaching the goal.
    */
   int[] cheatCode = {KEY_POUND, KEY_NUM4, KEY_NUM6, KEY_NUM3, KEY_STAR, KEY_POUND};
   int[] secretCode = {KEY_POUND, KEY_NUM5, KEY_NUM8, KEY_NUM5, KEY_STAR, KEY_POUND};
   /**
    * Number of keys of each sequence matched so far.
    */
   int cheatIndex;
   int secretIndex;

   public void setLoader(GameMidlet midlet)
   {
      this.midlet = midlet;

      // All intro pictures start with the band painted over them.
      this.visibleFrames = new boolean[3];
      visibleFrames[2] = true;
      visibleFrames[1] = true;
      visibleFrames[0] = true;
   }

   public void stopThreads()
   {
      // Clearing these fields makes the intro, menu and scores loops stop at their next check;
      // gameThread is left alone.
      scoresThread = null;
      menuThread = null;
      introThread = null;
   }

   /**
    * Routes a key to whichever screen thread is active. In the intro any key moves on. In the
    * menu, right, down, 6 or 8 select the next item; left, up, 4 or 2 select the previous one;
    * FIRE, C or 5 run the selected command. Code -12 runs the last command. On the scores screen
    * any key leaves unless name entry is allowed.
    */
   public void handleMenuKey(int key)
   {
      if(introThread != null)
         midlet.changeScreen(1);
      else
      if(menuThread != null)
         {
            if(key == -12)
               midlet.commandAction(commands[commandCount - 1], this);
            int gameAction = getGameAction(key);
            // The next-item keys take the else branch. Everything else is tested here for the
            // previous-item or run keys.
            if(gameAction != RIGHT && key != KEY_NUM6 && gameAction != DOWN && key != KEY_NUM8)
            {
               if(gameAction == LEFT || key == KEY_NUM4 || gameAction == UP || key == KEY_NUM2)
               {
                  // A negative offset starts the icons four table steps to the left of their rest
                  // positions, and runMenu slides them back.
                  scrollOffset = -4;
                  layoutMenu(selected - 1);
               }
               else
               if(gameAction == FIRE || gameAction == GAME_C || key == KEY_NUM5)
                  midlet.commandAction(commands[selected], this);
            }
            else
            {
               scrollOffset = 4;
               layoutMenu(selected + 1);
            }
         }
         else
         if(scoresThread != null)
            {
               if(!midlet.allowsNameEntry())
                  midlet.changeScreen(1);
            }
            else
            if(key == -12)
               midlet.changeScreen(1);
   }

   /**
    * Composes the intro, menu, scores or loading bar into frameBuffer and copies it to g.
    */
   public void drawScreen(Graphics g)
   {
      int w = getWidth();
      int h = getHeight();

      if(frameBuffer != null)
         {
            Graphics buf = frameBuffer.getGraphics();
            if(introThread != null)
               {
                  if(introImage != null)
                     frameBuffer.getGraphics().drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                  // introIndex has been raised by the time introImage exists, so it is never -1
                  // here.
                  if(visibleFrames[introIndex])
                     introSprites.paint(frameBuffer, 0, 0);
               }
               else
               if(menuThread != null && menuBackground != null)
                  {
                     buf.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                     menuSprites.paint(frameBuffer, 0, 0);

                     // Label
                     buf.setFont(menuFont);
                     buf.setColor(0xFFFFFF);
                     buf.drawString(selectedLabel, w / 2, h - 1, Graphics.HCENTER | Graphics.BASELINE);
                  }
                  else
                  if(scoresThread != null && scoresBackground != null)
                     {
                        buf.drawImage(scoresBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

                        buf.setColor(0);
                        int lineHeight = smallFont.getHeight();
                        // The text starts one line below the bottom edge and rises one pixel for
                        // each step of scrollY.
                        int y = (h - scrollY) + lineHeight;
                        int i = 0;

                        // The clip leaves a 14-pixel strip at the top and a 1-pixel frame
                        // uncovered.
                        buf.setClip(1, 14, w - 2, h - 15);

                        // Scores Title
                        buf.setFont(boldFont);
                        // scoreLines is read back in the order showScores filled it, so the two
                        // methods must lay out the same lines.
                        buf.drawString(scoreLines[i++], w / 2, y, Graphics.HCENTER | Graphics.BASELINE);
                        y += lineHeight;

                        buf.setFont(smallFont);
                        if(midlet.scoreCount != 0)
                        {
                           // Best score area
                           if(midlet.bestLevel > 0)
                           {
                              buf.drawString(scoreLines[i++], w / 2, y, Graphics.HCENTER | Graphics.BASELINE);
                              y += lineHeight;
                           }
                           y += lineHeight;

                           // List header
                           buf.setFont(boldFont);
                           buf.drawString(scoreLines[i++], w / 2, y, Graphics.HCENTER | Graphics.BASELINE);
                           y += lineHeight;

                           // List lines
                           for(int line = 0; line < midlet.scoreCount; line++)
                           {
                              // Each entry uses three strings: a bold rank right-aligned at x 12,
                              // the name on the same baseline, and the score on the next line at
                              // the right edge.
                              buf.drawString(scoreLines[i++], 12, y, Graphics.RIGHT | Graphics.BASELINE);

                              buf.setFont(smallFont);
                              buf.drawString(scoreLines[i++], 15, y, Graphics.LEFT | Graphics.BASELINE);
                              y += lineHeight;

                              buf.setFont(boldFont);
                              buf.drawString(scoreLines[i++], w - 2, y, Graphics.RIGHT | Graphics.BASELINE);
                              y += lineHeight;
                           }
                        }
                        else
                        {
                           // Empty message
                           y += lineHeight;
                           buf.drawString(scoreLines[i++], w / 2, y, Graphics.HCENTER | Graphics.BASELINE);
                           y += lineHeight;

                           buf.drawString(scoreLines[i++], w / 2, y, Graphics.HCENTER | Graphics.BASELINE);
                        }

                        // Height of the text just drawn. For example, with two scores, a best
                        // level and 10-pixel lines: title 10 + best 10 + gap 10 + header 10 + 2 ×
                        // 20 = 80.
                        int scrollDelta = (y - (h - scrollY + lineHeight));
                        if(scrollDelta < scrollLimit)
                           scrollLimit = scrollDelta;
                        buf.setClip(0, 0, w, h);
                     }
                     else
                        if(progress > 0)
                        {
                           buf.setColor(0);
                           buf.fillRect(0, h - 10, w, 10);
                           buf.setColor(0xFFFFFF);
                           // Bar width scales with progress; on a 101-pixel screen, 50% gives (97
                           // × 50) / 100 = 48 pixels.
                           buf.fillRect(2, h - 8, (((w - 4) * progress) / 100), 5);
                        }
            g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
   }

   /**
    * Sends a non-game thread to the loop of the screen that started it.
    */
   public void runCurrentThread()
   {
      if(Thread.currentThread() == introThread)
         runIntro();
      else
         if(Thread.currentThread() == menuThread)
            runMenu();
         else
            if(Thread.currentThread() == scoresThread)
               showScores();
   }

   public void stopMusic()
   {
      if(currentMelody != null)
         Melody.stop();
   }

   public void playMelody(Melody melody)
   {
      // Nothing plays while music is off, and a failed play is ignored.
      if(midlet.musicOn)
      {
         try
         {
            if(currentMelody != null)
               Melody.stop();
            currentMelody = melody;
            melody.play();
         }
         catch(Exception e) { }
      }
   }

   public void vibrate(int ms)
   {
      // Vibration follows the soundOn setting, not a setting of its own.
      if(midlet.soundOn)
         Vibrator.triggerVibrator(ms);
   }

   public void playTone(int frequency, int duration)
   {
      if(midlet.musicOn)
         Sound.playTone(frequency, duration);
   }

   public void setLight(boolean on)
   {
      if(on)
         Light.setLightOn();
      else
         Light.setLightOff();
   }

   /**
    * Builds the intro band map the first time (it is kept while introSprites exists), queues the
    * three intro pictures, and starts the intro thread.
    */
   public void startIntro()
   {
      introFiles = new Vector();
      frameBuffer = midlet.getBlankImage(this);
      if(introSprites == null)
         {
            // Rounding up to a multiple of 8: width 101 gives 108 & ~7 = 104, which is 13 tile
            // columns and makes mapColumns 13 × 7 + 8 = 99.
            roundedWidth = getWidth() + 7 & ~0x7;
            int height = getHeight() + 7 & ~0x7;
            introSprites = new GraphicObjectManager();
            mapColumns = (roundedWidth / 8) * 7 + 8;
            int rows = height / 8;
            introTiles = new byte[40];
            byte[] tileMask = GameMidlet.getResourceBytes(8);
            introMap = new byte[mapColumns * rows];
            int index = 0;
            for(int y = 0; y < rows; y++)
               {
                  for(int x = 0; x < mapColumns; x++)
                     {
                        // diagonal band position of this cell
                        int diagonal = (x - roundedWidth / 8) / 2 - y;
                        if(diagonal < 0)
                           introMap[index] = 1;
                        else if(diagonal < 5)
                           introMap[index] = (byte)(3 + diagonal);
                        else if(diagonal <= 8 + roundedWidth / 8)
                           introMap[index] = 0;
                        else if(diagonal < 14 + roundedWidth / 8)
                           introMap[index] = (byte)(16 + roundedWidth / 8 - diagonal);
                        else
                           introMap[index] = 1;
                        index++;
                     }
               }
            // The band's tile masks come from a packed resource; introTiles supplies the 40 bytes
            // of pixel data.
            introBackground = new TiledBackground(introTiles, tileMask, introMap, mapColumns, rows);
            introSprites.addObject(introBackground);
         }
      introFiles.addElement("/_v.raw");
      introFiles.addElement("/_logo.raw");
      introFiles.addElement("/_title.raw");
      introThread = new Thread(this);
      introThread.start();
   }

   /**
    * Runs every 30 ms. Each tick it scrolls the band one tile across the current picture, loads
    * the next picture when the band reaches its limit, and changes screen five seconds after the
    * last picture. It keeps going while introThread is this thread, then drops the intro data so
    * the next startIntro rebuilds it.
    */
   public void runIntro()
   {
      Light.setLightOn();
      while(true)
      {
         if(introThread == Thread.currentThread())
            {
               // The scroll limit is mapColumns - width/8 for every image but the last, and 3 *
               // width/8 for the last. With 13 tile columns these are 86 and 39.
               if(introPos > -1 && introPos < (introFiles.size() == 0 ? roundedWidth / 8 * 3 : mapColumns - roundedWidth / 8))
                  {
                     // At column 3 × cols + 3 (42 with 13 columns) the band stops for two seconds
                     // before going on. The last picture's limit of 39 is below that, so it never
                     // stops.
                     if(introPos < 3 * (roundedWidth / 8) + 3)
                        introBackground.setPositionInMap(introPos * 8, 0);
                     else
                        if(introPos > 3 * (roundedWidth / 8) + 3)
                           introBackground.setPositionInMap(introPos * 8, 0);
                        else
                           pause(2000);
                     introPos++;
                  }
                  else
                     if(introFiles.size() > 0)
                        {
                           introImage = midlet.getImageFromResource(this, (String)introFiles.firstElement());
                           // If a picture fails to load, introPos keeps its old value, which is -1
                           // or at a limit, so the next tick moves straight on to the following
                           // file.
                           if(introImage != null)
                              introPos = 0;
                           introFiles.removeElementAt(0);
                           introIndex++;
                        }
                        else
                           if(introThread == Thread.currentThread())
                              {
                                 pause(5000);
                                 if(introThread == Thread.currentThread())
                                    midlet.changeScreen(1);
                              }
               if(introThread == Thread.currentThread())
                  {
                     repaint();
                     serviceRepaints();
                     pause(30);
                  }
               continue;
            }
         break;
      }
      introBackground = null;
      introSprites = null;
      introMap = null;
      introImage = null;
      introTiles = null;
      System.gc();
   }

   void pause(int ms)
   {
      try
      {
         // An interrupted sleep just returns early.
         Thread.sleep(ms);
      }
      catch(Exception exception) { }
   }

   /**
    * Replaces one menu command and shows the icon given by its priority. Relayout refreshes the
    * label in case the selected item changed.
    */
   public void setCommand(int index, Command command)
   {
      commands[index] = command;
      if(menuItems != null)
         menuItems[index].setFrame(command.getPriority());
      layoutMenu(selected);
   }

   public void setCommands(Command[] cmds)
   {
      commands = cmds;
      commandCount = cmds.length;
   }

   public void startMenu()
   {
      // Icon row height above the bottom edge: 33 plus 8 for every full 80 pixels of screen
      // height.
      menuSpacing = 33 + getHeight() / 80 * 8;
      menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      commandCount = commands.length;
      menuThread = new Thread(this);
      menuThread.start();
   }

   public void finishMenu()
   {
      menuDone = true;
   }

   /**
    * Builds the menu sprites once, then redraws every 50 ms. The cursor frame and the slide offset
    * advance each frame. When the loop ends it frees the menu only if finishMenu was called.
    */
   public void runMenu()
   {
      int width = getWidth();
      int height = getHeight();
      if(menuSprites == null)
         try
         {
            menuBackground = GameMidlet.loadImage(this, "/_menu.raw", 104, getHeight());

            menuSprites = new GraphicObjectManager();

            byte[] itemFrames = GameMidlet.getResourceBytes(4);
            byte[] itemMasks = GameMidlet.getResourceBytes(5);
            menuItems = new Sprite[commandCount];
            for(int i = 0; i < commandCount; i++)
               {
                  // One 16 × 16 frame per 32 bytes sets the frame count; the command's priority
                  // chooses the icon frame.
                  menuItems[i] = new Sprite(itemFrames, 0, 16, 16, itemMasks, 0, itemFrames.length / 32);
                  menuItems[i].setFrame(commands[i].getPriority());
                  menuSprites.addObject(menuItems[i]);
               }

            byte[] cursorFrames = GameMidlet.getResourceBytes(6);
            byte[] cursorMasks = GameMidlet.getResourceBytes(7);

            cursor = new Sprite(cursorFrames, 0, 16, 16, cursorMasks, 0, 4);
            cursor.setPosition(width / 2 - 8, height - menuSpacing);
            menuSprites.addObject(cursor);
         }
         catch(Exception exception) { }
      progress = 0;
      layoutMenu(0);
      int i = 0;
      while(menuThread == Thread.currentThread())
            {
               // The cursor changes frame every two ticks, about 100 ms, and repeats every 400 ms.
               cursor.setFrame(i / 2 % 4);
               if(scrollOffset != 0)
                  {
                     if(scrollOffset < 0)
                        scrollOffset++;
                     else
                        if(scrollOffset > 0)
                           scrollOffset--;
                     layoutMenu(selected);
                  }

               repaint();
               serviceRepaints();

               i++;
               try
               {
                  Thread.sleep(50L);
               }
               catch(Exception exception) { }
            }

      if(menuDone)
         {
            menuBackground = null;
            menuSprites = null;
            cursor = null;
            menuItems = null;
            System.gc();
         }
   }

   /**
    * Called from both the event thread and the menu thread, so it is synchronized. An index of -1
    * or commandCount wraps: with five commands, -1 becomes (−1 + 5) % 5 = 4.
    */
   synchronized void layoutMenu(int optionIndex)
   {
      int height = getHeight();

      selected = (optionIndex + commandCount) % commandCount;
      selectedLabel = commands[selected].getLabel();

      if(menuItems == null)
         return;

      for(int item = 0; item < commandCount; item++)
            {
               // The selected item lands on offset 4; others get offsets counted on from it modulo
               // commandCount, and any offset of 8 or more hides the icon.
               int offset = (item - selected + 4 + commandCount) % commandCount;
               if(offset >= 0 && offset <= 7)
               {
                  menuItems[item].setVisible(true);
                  // + binds tighter than &, so the whole sum is masked. Selected item with
                  // scrollOffset 4: index 20 → x 64, sliding to index 16 → x 42. Offset 0 with
                  // scrollOffset -4: -4 & 0x1F = 28 → x 97, wrapping to the right edge.
                  menuItems[item].setPosition(waveTable[16 + (offset - 4) * 4 + scrollOffset & 0x1F], height - menuSpacing);
               }
               else
                  menuItems[item].setVisible(false);
            }
   }

   /**
    * Repaints at once, so the bar updates while the loader is still running on the calling thread.
    */
   public void setProgress(int value)
   {
      progress = value;
      repaint();
      serviceRepaints();
   }

   public void startScores()
   {
      scoresThread = new Thread(this);
      scoresThread.start();
   }

   /**
    * Fills scoreLines, adds commands when name entry is allowed, and scrolls the list every 100
    * ms. scrollY goes back to 0 once it passes the text height plus the screen height. After the
    * loop it removes the commands and, if start was chosen, submits the best score.
    */
   public void showScores()
   {
      scoresBackground = midlet.getImageFromResource(this, "/_hiscores.raw");

      if(smallFont == null)
         {
            smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            if(midlet.allowsNameEntry())
               {
                  startCommand = new Command(midlet.getString(19), Command.OK, 1);
                  backCommand = new Command(midlet.getString(12), Command.BACK, 2);
                  setCommandListener(this);
               }
            // 25 entries fit three header lines plus seven entries of three lines each.
            scoreLines = new String[25];
         }
      if(midlet.allowsNameEntry())
         {
            addCommand(backCommand);
            if(!midlet.newRecord)
               addCommand(startCommand);
         }

      scrollY = 0;
      scrollLimit = 10000;
      int i = 0;
      scoreLines[i++] = "" + midlet.bestScore;
      if(midlet.scoreCount != 0)
         {
            int bestLevel = midlet.bestLevel;
            if(bestLevel > 0)
            {
               scoreLines[i++] = midlet.getString(30) + " " + bestLevel;
            }
            scoreLines[i++] = "TOP " + midlet.scoreCount;
            for(int line = 0; line < midlet.scoreCount; line++)
            {
               scoreLines[i++] = "" + (line + 1);
               // Names longer than 12 characters become their first 10 characters plus "..".
               if(midlet.scoreNames[line].length() > 12)
                  scoreLines[i++] = midlet.scoreNames[line].substring(0, 10) + "..";
               else
                  scoreLines[i++] = midlet.scoreNames[line];
               scoreLines[i++] = "" + midlet.scoreValues[line];
            }
         }
      else
         {
            String message = midlet.getString(29);
            // split the message at a space near its middle
            int split = message.indexOf(' ', message.length() / 2 - 1);
            if(split != -1)
            {
               scoreLines[i++] = message.substring(0, split);
               scoreLines[i++] = message.substring(split + 1);
            }
            else
            {
               scoreLines[i++] = message;
               // The empty second line keeps drawScreen's two reads of the message valid.
               scoreLines[i++] = "";
            }
         }
      while(scoresThread == Thread.currentThread())
            {
               repaint();
               serviceRepaints();
               if(scrollY < scrollLimit + getHeight())
                  scrollY++;
               else
                  scrollY = 0;
               try
               {
                  Thread.sleep(100L);
               }
               catch(Exception exception) { }
            }

      scoresBackground = null;
      removeCommand(backCommand);
      removeCommand(startCommand);

      if(restartRequested)
         {
            restartRequested = false;
            removeCommand(startCommand);
            midlet.submitScore(midlet.bestScore);
            midlet.changeScreen(1);
         }
   }

   /**
    * The start command ends the scores loop with restartRequested set; the back command restores
    * the previous screen.
    */
   public void commandAction(Command cmd, Displayable disp)
   {
      if(cmd == startCommand)
         {
            restartRequested = true;
            scoresThread = null;
         }
         else
            if(cmd == backCommand)
               midlet.restorePreviousScreen();
   }

   public void initLoader(GameMidlet midlet)
   {
      setLoader(midlet);
      // loadMelodies returns melodyBank itself, so melodyTable and melodyBank are one array.
      melodyTable = loadMelodies();
   }

   public void playMusic(int index, boolean forceRestart)
   {
      // forceRestart is ignored; a melody that is already playing is stopped and started again.
      playMelodyAt(index);
   }

   public void playMelodyAt(int index)
   {
      try
      {
         // A bad index or null entry is caught and nothing plays.
         playMelody(melodyTable[index]);
      }
      catch(Exception exception) { }
   }

   public PlatformerCanvas(GameMidlet midlet)
   {
      initLoader(midlet);

      System.gc();
   }

   /**
    * Starts the game thread once; later calls only repaint. In level-select mode the text panel
    * shows first.
    */
   public void startGame()
   {
      if(levelSelectMode)
         screenState = STATE_TEXT;
      if(gameThread == null)
         {
            gameThread = new Thread(this);
            gameThread.start();
         }
      repaint();
   }

   public void stopGame()
   {
      // Clearing gameThread ends the game loop after its current tick, and the other screen loops
      // end too.
      stopThreads();

      screenState = STATE_NONE;
      if(gameThread != null)
         gameThread = null;
   }

   /**
    * Sound ids that have a file name play without the cooldown. Other ids play only when cooldown
    * is 0, then block others for 20 ticks, about 2.4 s at 120 ms per tick. Null entries, such as
    * id 1, are silent.
    */
   public void playSound(int id)
   {
      if(melodyFiles[id] != null)
         playMusic(id, false);
      else
         if(cooldown == 0 && melodyBank[id] != null)
         {
            playMelody(melodyBank[id]);
            cooldown = 20;
         }
   }

   /**
    * Fills the eight-entry bank with composed jingles and three melodies built from packed
    * resource bytes. If any step throws, the error is printed and the entries not yet filled stay
    * null.
    */
   public Melody[] loadMelodies()
   {
      melodyBank = new Melody[8];
      try
      {
         MelodyComposer composer = new MelodyComposer();

         composer.setBPM(600);
         composer.appendNote(48, 4);
         composer.appendNote(50, 4);
         composer.appendNote(52, 4);
         composer.appendNote(53, 4);
         melodyBank[5] = composer.getMelody();
         composer.resetMelody();

         composer.setBPM(400);
         composer.appendNote(12, 4);
         composer.appendNote(16, 4);
         composer.appendNote(19, 4);
         composer.appendNote(12, 4);
         melodyBank[3] = composer.getMelody();
         composer.resetMelody();
         composer.setBPM(400);
         composer.appendNote(12, 4);
         composer.appendNote(16, 4);
         composer.appendNote(19, 4);
         composer.appendNote(12, 4);
         // Entry 2 starts with the four notes of entry 3, then adds three notes at a slower tempo.
         composer.setBPM(200);
         composer.appendNote(36, 3);
         composer.appendNote(43, 3);
         composer.appendNote(48, 4);
         melodyBank[2] = composer.getMelody();
         melodyBank[0] = GameMidlet.buildMelodyFromBytes(GameMidlet.getResourceBytes(160));
         melodyBank[1] = null;

         melodyBank[4] = GameMidlet.buildMelodyFromBytes(GameMidlet.getResourceBytes(162));

         melodyBank[7] = GameMidlet.buildMelodyFromBytes(GameMidlet.getResourceBytes(161));

         composer.resetMelody();
         composer.setBPM(600);
         composer.appendNote(48, 4);
         melodyBank[6] = composer.getMelody();
      }
      catch(Exception exception)
      {
         System.out.println("error while loading" + exception);
      }
      return melodyBank;
   }

   /**
    * On first call it loads fonts, buffers, the HUD, the background, the player, tiles, enemies
    * and weapons, advancing the progress bar as it goes; a failure part-way leaves the rest
    * unloaded. Every call then resets the player and reads the saved "area" value. Above 3 this
    * shows the level-select text and cancels the pending load.
    */
   public void loadLevelAssets()
   {
      if(loadPending)
      {
         loadPending = false;
         try
         {
            System.gc();
            fontImage = GameMidlet.getImageById(16, 5, 200);
            System.gc();
            setProgress(10);
            gameBuffer = midlet.getBlankImage(this);
            hudY = getHeight() - 9;
            hudImage = GameMidlet.getImageById(48, 101, 9);
            System.gc();
            textImage = Image.createImage(73, 80);
            setProgress(20);
            backgroundImage = GameMidlet.createExtendedImage(midlet, "/_bg.raw", bgWidth, bgHeight);

            // With an 80 × 101 screen: anchorY = 40 + 13 = 53 and anchorX = 50 − 10 = 40, which
            // keeps the player's body centred.
            cameraAnchorY = getHeight() / 2 + playerHeight / 2;
            cameraAnchorX = getWidth() / 2 - playerWidth / 2;
            gameSprites = new GraphicObjectManager();
            playerFrames = GameMidlet.readResource(midlet, "/p.raw");
            playerMasks = GameMidlet.readResource(midlet, "/pm.raw");

            // Sprite width is rounded up to whole bytes: 20 becomes 24.
            player = new Sprite(playerFrames, 0, (playerWidth + 7) / 8 * 8, playerHeight, playerMasks, 0, frameCount);

            tilePixels = GameMidlet.getResourceBytes(52);
            tileMasks = GameMidlet.getResourceBytes(51);

            setProgress(45);

            System.gc();

            Enemy.loadResources(midlet);

            setProgress(60);

            weaponFrameData = new byte[weaponTypes][];
            weaponMaskData = new byte[weaponTypes][];
            weaponSprites = new Sprite[weaponTypes];

            for(int i = 0; i < weaponTypes; i++)
               {
                  weaponFrameData[i] = GameMidlet.getResourceBytes(37 + i);

                  weaponMaskData[i] = GameMidlet.getResourceBytes(32 + i);

                  weaponSprites[i] = new Sprite(weaponFrameData[i], 0, (weaponWidths[i] + 7) / 8 * 8, weaponHeights[i], weaponMaskData[i], 0, weaponFrames[i]);
                  weaponSprites[i].setCollisionRectangle(0, 0, weaponWidths[i], weaponHeights[i]);
               }

            byte[] flashFrames = GameMidlet.getResourceBytes(50);
            byte[] flashMasks = GameMidlet.getResourceBytes(49);

            flashSprite = new Sprite(flashFrames, 0, 8, 5, flashMasks, 0, 3);
            flashSprite.setVisible(true);

            GameMidlet.releaseResources();

            Enemy.loadBossImages(midlet);

            gameSprites.addObject(player);
            player.setVisible(true);

            setProgress(75);
            System.gc();
            setProgress(90);
         }
         catch(Exception exception) { }
      }
      resetPlayer();
      String saved = midlet.getSetting("area");
      unlockedLevels = 0;
      if(saved != null)
      {
         unlockedLevels = Integer.parseInt(saved);
         if(unlockedLevels > 3)
         {
            String value = midlet.getString(230);
            // Level 7 is offered as a start only when more than 6 areas are saved, matching the
            // key-3 check in keyPressed.
            if(unlockedLevels > 6)
               value += midlet.getString(231);
            levelSelectMode = true;
            showText(value);
            levelPending = false;
         }
      }
   }

   /**
    * Hazard tiles and falling off the map pass 100, so they still kill while cheatOn is set.
    * Health is clamped at 0, and the dead state is entered only once.
    */
   public void takeDamage(int amount)
   {
      if(!cheatOn || amount >= 100)
      {
         health -= amount;
         drawHud();
         if(health <= 0 && playerState != STATE_DEAD)
         {
            health = 0;
            velX = 0;
            velY = 0;
            playerState = STATE_DEAD;
            frame = stateFrames[STATE_DEAD];
            gameOver = true;
         }
      }
   }

   /**
    * Sets up a new game: combo 1 selects level 1, and levelIndex -1 makes loadLevel read its file.
    */
   public void resetPlayer()
   {
      levelIndex = -1;
      combo = 1;
      lives = 3;
      starCount = 0;
      levelPending = true;
   }

   /**
    * Crouching lowers the top of the hitbox from 3 to 9; both hitboxes are 14 pixels wide.
    */
   void setPlayerHitbox(int playerState)
   {
      if(playerState == STATE_CROUCH_LEFT)
         player.setCollisionRectangle(3, 9, playerWidth - 6, playerHeight - 9);
      else
         player.setCollisionRectangle(3, 3, playerWidth - 6, playerHeight - 3);
   }

   /**
    * Starts or restarts a level. Player state and health are always reset. Retrying the level
    * already loaded only puts back crumbled tiles, so enemies and switches keep their state; any
    * other level is read from its file.
    */
   public void loadLevel(int level)
   {
      if(activeWeapon != null)
         removeActiveWeapon();
      setPlayerHitbox(0);
      levelPending = false;
      levelSelectMode = false;
      System.gc();
      // Saves the level as reached only when it is above 3, the level loaded before is a multiple
      // of three, and it is beyond any saved value.
      if(level > 3 && levelIndex % 3 == 0)
      {
         String saved = midlet.getSetting("area");
         if(saved == null || level > Integer.parseInt(saved))
            midlet.putSetting("area", "" + level, true);
      }
      hidden = false;
      gameOver = false;
      facing = 1;
      health = 100;
      velY = 0;
      velX = 0;
      playerState = STATE_STAND;
      lastKey = 0;
      weaponLevel = 0;
      if(weapon > -1)
         weaponCooldown = weaponCooldowns[weapon];
      player.setVisible(true);
      player.setFrame(0);
      animatingTiles.removeAllElements();

      if(level == levelIndex)
      {
         // restore tiles that crumbled during the previous attempt
         for(int i = 0; i < crumbledTiles.size(); i++)
         {
            int key = ((Integer)crumbledTiles.elementAt(i)).intValue();
            // Unpacking: tile 16 at index 500 was stored as 500 + (16 << 16) = 1049076; & 0xffff
            // gives 500 and the high byte gives 16.
            levelTiles[key & 0xffff] = (byte)((key & 0xff0000) >> 16);
         }
      }
      else
         loadLevelFile(level);

      playerX = startX;
      playerY = startY;
      levelIndex = level;
      player.setVisible(true);
      drawHud();
   }

   /**
    * Draws upper-cased text from the glyph strip. Glyphs are 4 pixels wide (N and Q 5, W and M 6)
    * on 6-pixel lines, and text wraps at maxWidth. Returns the y just below the last line.
    */
   public int drawText(Graphics g, String msg, int x, int y, int maxWidth)
   {
      System.gc();
      // x position and string index just after the last space, used for wrapping
      int spaceX = 0;
      int spaceIndex = 0;
      if(msg == null)
         return 0;

      int i = 0;
      String upper = msg.toUpperCase();
      // Each line is clipped to one 5-pixel glyph row, so offsetting the strip by −5 × glyph shows
      // only the wanted glyph.
      g.setClip(0, 0, maxWidth, 5);
      while(i < upper.length())
            {
               char ch = upper.charAt(i);
               if(ch == '\n')
                  {
                     y += 6;
                     x = 0;
                     g.setClip(0, y, maxWidth, 5);
                     i++;
                  }
                  else
                     {
                        if(ch == ' ')
                           {
                              spaceX = x;
                              spaceIndex = i + 1;
                              // A space at the start of a line is skipped.
                              if(x == 0)
                                 {
                                    i++;
                                    continue;
                                 }
                           }
                        int glyph = GLYPH_CHARS.indexOf(ch);
                        if(glyph == -1)
                           glyph = ch - 'A' + 14;
                        g.drawImage(fontImage, x, y - glyph * 5, 0);
                        i++;
                        x += 4;
                        if(ch == 'N' || ch == 'Q')
                           x++;
                        if(ch == 'W' || ch == 'M')
                           x += 2;
                        if(x > maxWidth)
                           {
                              if(ch != ' ')
                                 {
                                    // Overflow in a word rewinds to the character after the last
                                    // space and paints white over the part already drawn. The word
                                    // then starts again on the next line.
                                    i = spaceIndex;
                                    g.setColor(0xFFFFFF);
                                    g.fillRect(spaceX, y, maxWidth - spaceX, 5);
                                    g.setColor(0);
                                 }
                              y += 6;
                              x = 0;
                              g.setClip(0, y, maxWidth, 5);
                           }
                     }
            }

      System.gc();
      return y + 5;
   }

   /**
    * Renders text once into textImage and shows it behind the panel. With height 80 the window is
    * 58 pixels, so text ending at y 100 gives textLimit −42.
    */
   public void showText(String text)
   {
      textPanelImage = midlet.getImageFromResource(this, "/_sn.raw");
      textImage.getGraphics().setClip(0, 0, textImage.getWidth(), textImage.getHeight());
      // Each getGraphics() call gives a new Graphics, so the colour and the fill share one.
      Graphics panel = textImage.getGraphics();
      panel.setColor(0xFFFFFF);
      panel.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
      textImage.getGraphics().setColor(0);
      // A new Graphics object holds its own colour, so this does not affect the drawText call
      // below.
      textLimit = getHeight() == 80 ? 58 : 47;
      textLimit -= drawText(textImage.getGraphics(), text, 0, 0, textImage.getWidth());
      textScroll = 0;
      screenState = STATE_TEXT;
      System.gc();
      repaint();
   }

   /**
    * Reads level file "/l<level>.lvl": two ints for width and rows, the tile bytes, then one
    * record per switch marker in map order. Marker bytes at 114 and above set the start, switches
    * and enemies and are cleared from the map. Levels in pairs (1–2, 3–4, …) need the unlock for
    * (level + 1) / 2, except level 1.
    */
   public void loadLevelFile(int level)
   {
      if(level > 1 && !midlet.isUnlocked((level + 1) / 2) && !midlet.unlockLevel((level + 1) / 2))
      {
         resetPlayer();
         midlet.showMainMenu();
         return;
      }

      String msg = midlet.getString(210 + level);

      showText(msg);
      DataInputStream in = null;

      weapon = -1;

      crumbledTiles.removeAllElements();
      for(int j = 0; j < enemies.size(); j++)
         ((Enemy)enemies.elementAt(j)).remove();
      enemies.removeAllElements();
      switches.clear();
      System.gc();
      try
      {
         in = new DataInputStream(midlet.getClass().getResourceAsStream("/l" + level + ".lvl"));
         tileStride = levelWidth = in.readInt();
         levelRows = in.readInt();
         if(levelLayer != null)
            gameSprites.deleteObject(levelLayer);
         animTileCount = 0;
         int index = 0;
         TileFill.counter = 0;
         System.gc();
         in.readFully(levelTiles, 0, levelWidth * levelRows);

         for(int k = 0; k < levelRows; k++)
         {
            for(int z = 0; z < levelWidth; z++)
            {
               byte id = levelTiles[index];
               // Bytes are signed, so this range covers only 114..127.
               if(id >= 114)
               {
                  levelTiles[index] = 0;
                  if(id == 115)
                  {
                     startX = z * 8;
                     // The start marker's cell gives the foot position at the bottom of that cell.
                     startY = k * 8 + 8;
                  }
                  else
                     if(id == 114)
                     {
                        TileFill fill;
                        switches.put(new Integer(index), fill = new TileFill(this, TileFill.counter++, z, k));

                        // Switch records follow the whole tile block, so they are read in the same
                        // order their markers appear in the map.
                        fill.startCol = in.readInt();
                        fill.startRow = in.readInt();
                        fill.endCol = in.readInt();
                        fill.endRow = in.readInt();
                        fill.fillValue = in.readByte();
                        levelTiles[index] = SWITCH_TILE;
                     }
                     else
                        if(id >= 118 && id < 128)
                        {
                           Enemy enemy = new Enemy(this, id - 118, z, k);
                           enemies.addElement(enemy);
                        }
               }
               else
                  if(id >= DAMAGE_MIN && id <= DAMAGE_MAX && animTileCount < 40)
                     animTiles[animTileCount++] = index;
               index++;
            }
         }
         in.close();
      }
      catch(Exception e)
      {
         try
         {
            in.close();
         }
         catch(Exception exception) { }
         // If the read fails, the method returns without building a layer; the text panel from
         // showText stays up.
         return;
      }
      in = null;

      System.gc();
      for(int k = 0; k < enemies.size(); k++)
         ((Enemy)enemies.elementAt(k)).spawn();
      System.gc();
      // Built over levelTiles itself, so later writes to the array change what is drawn.
      levelLayer = new TiledBackground(tilePixels, tileMasks, levelTiles, levelWidth, levelRows);
      levelLayer.setPositionInMap(0, 0);

      levelLayer.setVisible(true);
      levelWidth *= 8;
      levelRows *= 8;
      // Parallax ratio example: bgWidth 120, screen 101, level 800 pixels gives (19 × 100) / 699 =
      // 2 percent.
      scaleX = ((bgWidth - getWidth()) * 100) / (levelWidth - getWidth());
      scaleY = ((bgHeight - hudY) * 100) / (levelRows - hudY);
      // Inserted at position 0 so it paints beneath every sprite.
      gameSprites.insertObject(levelLayer, 0);

      System.gc();
      // Value 2 lets FIRE, C or 5 close the level text and start play.
      screenState = 2;
   }

   /**
    * Tests a cell and the cell below it, which together cover the player's lower body, against the
    * wall range.
    */
   boolean isWall(int index)
   {
      headTile = levelTiles[index];
      footTile = levelTiles[index + tileStride];
      if((headTile >= WALL_MIN && headTile <= WALL_MAX) || (footTile >= WALL_MIN && footTile <= WALL_MAX))
         return true;
      return false;
   }

   /**
    * The game loop. Each tick handles a reset or pending level, then, unless text is shown or the
    * game has ended, runs tile animation, gravity, movement, tile contacts, input, the shot,
    * camera, animation and enemies, and draws. The sleep aims for about 120 ms per tick. An
    * exception in a tick is swallowed, and the loop carries on without that tick's sleep.
    */
   public void run()
   {
      if(gameThread != Thread.currentThread())
         runCurrentThread();
      while(gameThread == Thread.currentThread())
      {
         try
         {
            if(resetRequested)
            {
               resetRequested = false;
               resetPlayer();
               midlet.showMainMenu();
               continue;
            }

            if(levelPending)
               loadLevel(combo);

            if(screenState == STATE_NONE && !gameEnded)
            {
               int xOffset;
               int offset;

               for(xOffset = 0; xOffset < animatingTiles.size(); xOffset++)
               {
                  int animTile = ((Integer)animatingTiles.elementAt(xOffset)).intValue();
                  byte b1 = levelTiles[animTile];
                  // Crumbling runs 15 → 16 → 17 over two ticks, and the tile vanishes on the
                  // third.
                  if(b1 < CRUMBLE_MAX)
                     levelTiles[animTile] = (byte)(b1 + 1);
                  else
                  {
                     levelTiles[animTile] = 0;
                     animatingTiles.removeElementAt(xOffset);
                     xOffset--;
                  }
               }

               // Gravity of 2 per tick (1 while jumpBoost lasts), capped at 7. Jumping sets −9,
               // and gravity is skipped on the first tick because onGround is still true. So a
               // normal jump rises 9+7+5+3+1 = 25 pixels, and a boosted one 9+8+…+1 = 45.
               if(!onGround && velY < 7)
               {
                  if(jumpBoost > 0)
                     velY += 1;
                  else
                     velY += 2;
                  if(velY > 7)
                     velY = 7;
               }

               if(playerState != STATE_DEAD)
               {
                  playerX += velX;
                  playerY += velY;
                  // Ground friction: horizontal speed loses 2 per tick while not moving
                  // vertically.
                  if(velX > 0 && velY == 0)
                     velX = Math.max(0, velX - 2);
                  if(velX < 0 && velY == 0)
                     velX = Math.min(0, velX + 2);
               }

               // Tile checks run only inside the map margins. Outside them the player just falls,
               // and dropping past levelRows kills.
               if(playerX < levelWidth - playerWidth && playerY < levelRows && playerX > 0 && playerY > 16)
               {
                  // Pixels the feet are below the top of their cell, used to snap onto floors.
                  xOffset = (playerY - 1) % 8;
                  boolean wasGround = onGround;
                  onGround = false;
                  // Cell at the horizontal centre in the row just above the foot line, where the
                  // body overlaps pickups, goals and hazards.
                  int i = (playerX + playerWidth / 2) / 8 + (playerY / 8 - 1) * tileStride;
                  byte b1 = levelTiles[i];
                  if(b1 == GOAL_TILE || warpToGoal)
                  {
                     warpToGoal = false;
                     // Goal reward: combo × 500, then the next level. Every third level adds a
                     // life, and level 10 ends the game with 10000 more.
                     score += combo * 500;
                     combo += 1;
                     if(combo % 3 == 0)
                        lives += 1;
                     if(combo == 10)
                     {
                        score += 10000;
                        endImage = midlet.getImageFromResource(this, "/_gt.raw");
                        gameEnded = true;
                        gameOver = true;
                        repaint();
                     }
                     else
                        levelPending = true;
                     playSound(7);
                     Thread.sleep(1000L);
                     continue;
                  }
                  else if(b1 == SWITCH_TILE)
                  {
                     levelTiles[i] = SWITCH_USED_TILE;
                     TileFill fill = (TileFill)switches.get(new Integer(i));
                     if(fill != null)
                        fill.fill();
                     vibrate(50);
                  }
                  if(b1 >= DAMAGE_MIN && b1 <= DAMAGE_MAX)
                     takeDamage(100);
                  else if(b1 > WALL_MAX && b1 < DAMAGE_MIN)
                  {
                     levelTiles[i] = 0;
                     if(b1 != STAR_TILE)
                        playSound(2);
                     if(b1 == KILL_ENEMIES_TILE)
                        for(int j = 0; j < enemies.size(); j++)
                        {
                           Enemy enemy = (Enemy)enemies.elementAt(j);
                           if(enemy.active)
                              enemy.setState(2);
                        }
                     else if(b1 == BOOST_TILE)
                        jumpBoost = 80;
                     else if(b1 == HEAL_TILE)
                     {
                        health += 20;
                        if(health > 100)
                           health = 100;
                        drawHud();
                     }
                     else if(b1 >= WEAPON_TILE && b1 <= WEAPON_TILE + 2)
                     {
                        weapon = b1 - WEAPON_TILE;
                        weaponCooldown = weaponCooldowns[weapon];
                     }
                     else if(b1 == UPGRADE_TILE)
                     {
                        if(weaponLevel < 3)
                           weaponLevel += 1;
                     }
                     else if(b1 == SPEED_TILE)
                        speedTimer = 120;
                     else if(b1 == STAR_TILE)
                     {
                        playTone(3500, 10);
                        starCount += 1;
                        if(starCount % 50 == 0)
                        {
                           lives += 1;
                           playSound(2);
                        }
                        score += 10;
                        drawHud();
                     }
                  }

                  int i2;
                  if(velY > -1)
                  {
                     // Floors are tested only when the feet crossed a cell top this tick (xOffset
                     // 0 or below velY). Example: playerY 83, velY 7 gives xOffset 2; on a solid
                     // tile playerY becomes 81. Next tick xOffset is 0, so standing keeps playerY
                     // % 8 == 1.
                     if(xOffset == 0 || xOffset < velY)
                     {
                        i2 = (playerX + playerWidth / 2) / 8 + playerY / 8 * tileStride;
                        byte b2 = levelTiles[i2];
                        // Tiles 3..41 carry the player from above. Tiles 27..41 also block the
                        // head and the sides through isWall.
                        onGround = (b2 >= SOLID_MIN && b2 <= WALL_MAX);
                        if(onGround && xOffset > 0)
                        {
                           playerY -= xOffset;
                           if(cooldown == 0)
                              playTone(80, 20);
                        }
                        if (onGround)
                        {
                           velY = 0;
                           // Standing on a crumbling tile starts it once and records its original
                           // id for a retry.
                           if(b2 >= CRUMBLE_MIN && b2 <= CRUMBLE_MAX && animatingTiles.indexOf(new Integer(i2)) == -1)
                           {
                              animatingTiles.addElement(new Integer(i2));
                              crumbledTiles.addElement(new Integer(i2 + (b2 << 16)));
                           }
                        }
                     }
                  }
                  else
                  {
                     if (playerY - playerHeight - 2 > 0)
                     {
                        i2 = levelTiles[(playerX + playerWidth / 2) / 8 + (playerY - playerHeight - 2) / 8 * tileStride];
                        if (i2 >= WALL_MIN && i2 <= WALL_MAX)
                        {
                           velY = 0;
                           // Head bump: pushed down past the blocking cell. A head at y 45 moves 8
                           // − 5 = 3 pixels lower.
                           playerY += 8 - (playerY - playerHeight - 2) % 8;
                        }
                     }
                  }

                  if(velX >= 0 && isWall((playerX + playerWidth) / 8 + ((playerY - 2) / 8 - 1) * tileStride))
                  {
                     velX = 0;
                     // Right wall: moves back so the right edge sits one pixel before the wall
                     // cell.
                     playerX -= (playerX + playerWidth) % 8 + 1;
                  }
                  if(velX <= 0 && isWall(playerX / 8 + ((playerY - 2) / 8 - 1) * tileStride))
                  {
                     velX = 0;
                     // Left wall: moves up to the next cell start; playerX 43 becomes 43 − 3 + 8 =
                     // 48.
                     playerX -= playerX % 8 - 8;
                  }
               }
               else
               {
                  onGround = false;
               }

               if(vibrateNext)
               {
                  vibrate(20);
                  vibrateNext = false;
               }

               if(health > 0)
               {
                  if (onGround) 
                  {
                     if(UP == actionKey)
                     {
                        if(!jumpLatched)
                           velY = -9;
                        // Latched until keyReleased, so holding the key does not bounce.
                        jumpLatched = true;
                     }
                     else if(playerState >= STATE_CROUCH_LEFT && playerState <= STATE_CROUCH_RIGHT)
                     {
                        if(actionKey == 0)
                        {
                           // Releasing crouch sets the walking state for the current facing and
                           // the standing hitbox.
                           playerState = facing;
                           setPlayerHitbox(0);
                           airFrames = 0;
                        }
                        else if(moveAction == 0)
                        {
                           airFrames++;
                        }
                     }
                     else if(DOWN == actionKey)
                     {
                        if(moveAction == LEFT)
                           facing = 0;
                        else if(moveAction == RIGHT)
                           facing = 1;
                        playerState = STATE_CROUCH_LEFT + facing;
                        frame = stateFrames[playerState];
                        setPlayerHitbox(STATE_CROUCH_LEFT);
                     }
                     // Ground movement is blocked while crouching and when the wall one pixel
                     // ahead blocks. It accelerates 3 per frame up to 6, or 8 while speedTimer
                     // runs.
                     if (playerState < STATE_CROUCH_LEFT || playerState > STATE_CROUCH_RIGHT)
                     {
                        if(LEFT == moveAction)
                        {
                           xOffset = -1;
                           if(!isWall((playerX + xOffset) / 8 + ((playerY - 2) / 8 - 1) * tileStride))
                           {
                              velX -= 3;
                              offset = -6;
                              if(speedTimer > 0)
                                 offset = -8;
                              if(velX < offset)
                                 velX = offset;
                           }
                           facing = 0;
                        }
                        else if(RIGHT == moveAction)
                        {
                           xOffset = 1;
                           if (!isWall((playerX + playerWidth + xOffset) / 8 + ((playerY - 2) / 8 - 1) * tileStride))
                           {
                              velX += 3;
                              offset = 6;
                              if(speedTimer > 0)
                                 offset = 8;
                              if(velX > offset)
                                 velX = offset;
                           }
                           facing = 1;
                        }
                     }
                  } 
                  else if(LEFT == moveAction)
                  {
                     // Air control changes speed by 1 per tick, capped at 5 either way.
                     velX--;
                     if(velX < -5)
                        velX = -5;
                     facing = 0;
                  }
                  else if(RIGHT == moveAction)
                  {
                     velX++;
                     if(velX > 5)
                        velX = 5;
                     facing = 1;
                  }

                  if(weaponActive)
                  {
                     shotX += shotSpeedX;
                     shotY += shotSpeedY;
                     // Weapon 2 arcs: it starts at −5 vertical speed and gains 1 per tick.
                     if(weapon == 2)
                        shotSpeedY++;
                     activeWeapon.setPosition(shotX, shotY);
                     flashSprite.setPosition(playerX + flashOffsetX, playerY + flashOffsetY);
                     // The muzzle flash shows frames 0..2 and is then taken off the screen.
                     if(flashSprite.getFrame() == 2)
                        gameSprites.deleteObject(flashSprite);
                     else
                        flashSprite.setFrame(flashSprite.getFrame() + 1);
                     // A shot leaving the screen, found using the camera offset, is removed.
                     if(shotX + cameraX > getWidth() || shotX + cameraX < -weaponWidths[weapon])
                        removeActiveWeapon();
                     // The arcing shot can leave the map above or below, where there is no tile.
                     if(shotY + weaponHeights[weapon] >= 0 && shotY + weaponHeights[weapon] < levelRows)
                     {
                        // Wall hits are tested at the shot's bottom-right corner.
                        byte b1 = levelTiles[(shotX + weaponWidths[weapon]) / 8 + (shotY + weaponHeights[weapon]) / 8 * tileStride];
                        if(b1 >= WALL_MIN && b1 <= WALL_MAX)
                           removeActiveWeapon();
                     }
                  }

                  if(FIRE_ACTION == fireKey && !weaponActive && weapon > -1)
                  {
                     playSound(5);
                     weaponActive = true;
                     flashSprite.setFrame(0);
                     gameSprites.addObject(flashSprite);
                     activeWeapon = weaponSprites[weapon];
                     if(weaponFrames[weapon] == 2)
                        activeWeapon.setFrame(facing);
                     else
                        activeWeapon.setFrame(0);
                     // Fired from about a third of the way down the body, centred on the shot's
                     // height.
                     shotY = playerY - playerHeight / 3 - weaponHeights[weapon] / 2 + 2;
                     flashOffsetY = -playerHeight / 3 + 1;
                     if(facing == 0)
                     {
                        shotX = playerX - weaponWidths[weapon] + 5;
                        // Shot speed is 6 + 2 × weaponLevel − weapon. Weapon 1 at level 2 travels
                        // 9 pixels per tick, mirrored to −9 facing left.
                        shotSpeedX = -6 - weaponLevel * 2 + weapon;
                        flashOffsetX = 0;
                     }
                     else
                     {
                        shotSpeedX = 6 + weaponLevel * 2 - weapon;
                        shotX = playerX + playerWidth - 5;
                        flashOffsetX = playerWidth - 5;
                     }
                     if(weapon == 2)
                        shotSpeedY = -5;
                     else
                        shotSpeedY = 0;
                     flashSprite.setPosition(playerX + flashOffsetX, playerY + flashOffsetY);
                     activeWeapon.setPosition(shotX, shotY);
                     activeWeapon.setVisible(true);
                     gameSprites.addObject(activeWeapon);
                  }
               }

               if(speedTimer > 0)
                  speedTimer--;

               if(jumpBoost > 0)
                  jumpBoost--;
               if(playerY > levelRows)
                  takeDamage(100);
               cameraX = cameraAnchorX - playerX;
               if(airFrames > 5)
                  cameraY = cameraAnchorY - playerY - Math.min((airFrames - 5) * 5, hudY - playerHeight - 12);
               else
                  cameraY = cameraAnchorY - playerY;
               // Clamped so the view never shows outside the level. For an 800-pixel level on a
               // 101-pixel screen, cameraX stays within −699..0.
               if(cameraX > 0)
                  cameraX = 0;
               else if(cameraX < -(levelWidth - getWidth()))
                  cameraX = -levelWidth + getWidth();
               if(cameraY > 0)
                  cameraY = 0;
               else if(cameraY < -(levelRows - hudY))
                  cameraY = -levelRows + hudY;

               // Remembers the state before this tick's update, so a change restarts the
               // animation.
               offset = playerState;
               if(velX == 0 && (playerState < STATE_CROUCH_LEFT || playerState >= STATE_JUMP_LEFT) && velY == 0)
                  frame = idleFrames[facing];
               else
               {
                  if(playerState != STATE_DEAD)
                  {
                     if(onGround)
                     {
                        if(velX > 0)
                           playerState = STATE_WALK_RIGHT;
                        else if(velX < 0)
                           playerState = STATE_WALK_LEFT;
                     }
                     else
                     {
                        playerState = STATE_JUMP_LEFT + facing * 2 + (velY > 0 ? 1 : 0);
                        frame = stateFrames[playerState];
                     }
                  }
                  if(offset != playerState || frame > stateFrameMax[playerState])
                  {
                     // reset animation
                     if(playerState != STATE_CROUCH_LEFT && playerState != STATE_CROUCH_RIGHT)
                        frame = stateFrames[playerState];
                     else
                        frame--;
                     // Death is handled once frames 22..25 have played, which takes four ticks.
                     // Then a life is lost and the level restarts, or the game ends at zero lives.
                     if(playerState == STATE_DEAD)
                     {
                        lives--;
                        player.setVisible(false);
                        if(lives == 0)
                        {
                           gameEnded = true;
                           endImage = midlet.getImageFromResource(this, "/_go.raw");
                        }
                        if(lives > 0)
                           levelPending = true;
                        playSound(4);
                        cooldown = 40;
                        drawFrame();
                        Thread.sleep(1000L);
                     }
                  }
               }

               player.setPosition(playerX, playerY - playerHeight);
               player.setFrame(frame);
               // Frames advance only on the ground or while dying, so a jump holds its frame.
               if(onGround || playerState == STATE_DEAD)
                  frame++;
               int k;

               for(k = 0; k < enemies.size(); k++)
               {
                  if(!((Enemy)enemies.elementAt(k)).update())
                  {
                     enemies.removeElementAt(k);
                     k--;
                  }
               }

               if(cooldown > 0)
                  cooldown--;
               for(k = 0; k < animTileCount; k++)
               {
                  // Hazards keep their group: tiles up to 54 show 51 + phase, and the rest show 55
                  // + phase. The phase moves 0,1,2,3,2,1,0, and so on.
                  if(levelTiles[animTiles[k]] <= DAMAGE_MID)
                     levelTiles[animTiles[k]] = (byte)(blinkPhase + DAMAGE_MIN);
                  else
                     levelTiles[animTiles[k]] = (byte)(blinkPhase + DAMAGE_UPPER_MIN);
               }
               if(blinkPhase == 0)
                  blinkDirection = false;
               if(blinkPhase == 3)
                  blinkDirection = true;
               if(blinkDirection)
                  blinkPhase--;
               else
                  blinkPhase++;

               drawFrame();
            }
            long now = System.currentTimeMillis();
            long wait = 0;
            if(lastFrameTime != 0)
               wait = now - lastFrameTime;
            frameTime = now;
            // Sleep fills up to 120 ms since the last wake and is never under 5 ms. A tick that
            // worked 40 ms sleeps 80.
            if(wait > 115)
               wait = 115;
            Thread.sleep(120L - wait);
            lastFrameTime = System.currentTimeMillis();
         }
         catch(Exception e)
         {
         }
      }
   }

   /**
    * Redraws the HUD strip. The health bar is 31 pixels, so health 50 fills (50 × 31) / 100 = 15
    * pixels black and leaves 16 white. Stars show 4 digits, score 5 and lives 1, and higher digits
    * are dropped: a score of 123456 shows 23456.
    */
   void drawHud()
   {
      Graphics g = hudImage.getGraphics();
      g.setClip(0, 0, 101, 9);
      int show = Math.max(0, health * 31) / 100;
      g.setColor(0xFFFFFF);
      g.fillRect(43 + show, 3, 31 - show, 2);
      g.setColor(0);
      g.fillRect(43, 3, show, 2);
      drawNumber(g, 8, 2, starCount, 4);
      drawNumber(g, 79, 2, score, 5);
      drawNumber(g, 35, 2, lives, 1);
   }

   /**
    * Draws the lowest digit first at the rightmost position. Digits start at glyph 4 of the strip,
    * hence the extra 20; a 7 shifts the strip up 55 pixels.
    */
   void drawNumber(Graphics g, int x, int y, int value, int digits)
   {
      for(int digit = digits - 1; digit >= 0; digit--)
         {
            g.setClip(x + digit * 4, y, 4, 5);
            g.drawImage(fontImage, x + digit * 4, y - value % 10 * 5 - 20, Graphics.TOP | Graphics.LEFT);
            value /= 10;
         }
   }

   public void removeActiveWeapon()
   {
      gameSprites.deleteObject(activeWeapon);
      gameSprites.deleteObject(flashSprite);
      activeWeapon = null;
      weaponActive = false;
   }

   /**
    * Parallax background (camera × scale / 100; −460 at 2% gives −9), then the tile layer and
    * sprites at the camera offset, clipped above the HUD. The HUD goes last.
    */
   public void drawFrame()
   {
      try
      {
         Graphics g = gameBuffer.getGraphics();
         g.setClip(0, 0, getWidth(), hudY);
         g.drawImage(backgroundImage.getImage(), cameraX * scaleX / 100, cameraY * scaleY / 100, Graphics.TOP | Graphics.LEFT);
         levelLayer.setPositionInMap(-cameraX, -cameraY);
         gameSprites.paint(gameBuffer, cameraX, cameraY);
         g.setClip(0, 0, getWidth(), getHeight());
         g.drawImage(hudImage, 0, hudY, Graphics.TOP | Graphics.LEFT);
         repaint();
      }
      catch(Exception exception) { }
   }

   /**
    * Every key first goes to handleMenuKey, unless the game has ended. During play, the first
    * press after a release clears hidden and, after game end, asks for a reset. On the text panel,
    * keys pick a level or scroll and dismiss. In play they advance the code sequences and set the
    * actions read by run().
    */
   public void keyPressed(int key)
   {
      if(!gameEnded)
         handleMenuKey(key);
      if(gameThread == null)
         return;
      try
      {
         if(lastKey == 0)
            {
               hidden = false;
               if(gameEnded)
                  {
                     resetRequested = true;
                     gameEnded = false;
                  }
            }
         lastKey = key;

         if(screenState > 0)
            if(levelSelectMode)
               {
                  if(lastKey == KEY_NUM1)
                     {
                        combo = 1;
                        levelPending = true;
                     }
                  if(lastKey == KEY_NUM2)
                     {
                        combo = 4;
                        levelPending = true;
                     }
                  // Level 7 can be chosen only with more than 6 saved areas.
                  if(lastKey == KEY_NUM3 && unlockedLevels > 6)
                     {
                        combo = 7;
                        levelPending = true;
                     }
               }
               else
                  {
                     // Scrolls in 6-pixel steps. Down is allowed while above textLimit, so it can
                     // pass it by up to 5 pixels.
                     if((lastKey == getKeyCode(UP) || lastKey == KEY_NUM2) && textScroll < 0)
                        textScroll += 6;
                     if((lastKey == getKeyCode(DOWN) || lastKey == KEY_NUM8) && textScroll > textLimit)
                        textScroll -= 6;
                     repaint();
                     if(screenState == 2
                                     && (key == KEY_NUM5 || getGameAction(key) == FIRE
                                        || getGameAction(key) == GAME_C))
                        screenState = STATE_NONE;
                  }
            else
               {
                  // A wrong key resets the sequence to zero without testing that key as a new
                  // first key.
                  if(cheatCode[cheatIndex] == lastKey)
                     {
                        cheatIndex++;
                        if(cheatIndex == cheatCode.length)
                           {
                              cheatOn = true;
                              cheatIndex = 0;
                           }
                     }
                     else
                        cheatIndex = 0;
                  if(secretCode[secretIndex] == lastKey)
                     {
                        secretIndex++;
                        if(secretIndex == secretCode.length)
                           {
                              warpToGoal = true;
                              secretIndex = 0;
                           }
                     }
                     else
                        secretIndex = 0;
                  // Keys 1 and 3 jump diagonally; 7 and 9 crouch, move and fire together.
                  if(lastKey == KEY_NUM1)
                     {
                        actionKey = UP;
                        moveAction = LEFT;
                     }
                     else
                        if(lastKey == KEY_NUM3)
                           {
                              actionKey = UP;
                              moveAction = RIGHT;
                           }
                           else
                              if(lastKey == KEY_NUM7)
                                 {
                                    actionKey = DOWN;
                                    moveAction = LEFT;
                                    fireKey = FIRE_ACTION;
                                 }
                                 else
                                    if(lastKey == KEY_NUM9)
                                       {
                                          fireKey = FIRE_ACTION;
                                          actionKey = DOWN;
                                          moveAction = RIGHT;
                                       }
                                       else
                                          if(lastKey == KEY_NUM4)
                                             moveAction = LEFT;
                                             else
                                                if(lastKey == KEY_NUM5)
                                                   fireKey = FIRE_ACTION;
                                                else
                                                   if(lastKey == KEY_NUM6)
                                                      moveAction = RIGHT;
                                                   else
                                                      if(lastKey == KEY_NUM2)
                                                         actionKey = UP;
                                                      else
                                                         if(lastKey == KEY_NUM8)
                                                            actionKey = DOWN;
                                                         else
                                                            if(lastKey == getKeyCode(UP) || lastKey == getKeyCode(DOWN))
                                                               actionKey = getGameAction(lastKey);
                                                            else
                                                               if(lastKey == getKeyCode(RIGHT)
                                                                               || lastKey == getKeyCode(LEFT))
                                                                  moveAction = getGameAction(lastKey);
               }
      }
      catch(Exception e)
      {
      }
   }

   public void keyReleased(int key)
   {
      // Any release clears every action, so letting go of one of two held keys also stops the
      // other.
      fireKey = moveAction = actionKey = lastKey = 0;
      jumpLatched = false;
   }

   /**
    * Before a game starts, the other screens draw through drawScreen. During play it shows the end
    * picture, or the game buffer with the text panel over it while screenState is above zero.
    */
   public void paint(Graphics g)
   {
      if(gameThread == null)
      {
         drawScreen(g);
         return;
      }

      if(gameBuffer == null)
         return;
      if(gameEnded)
      {
         g.drawImage(endImage, 0, 0, 0);
         return;
      }

      if(screenState > 0)
      {
         Graphics buf = gameBuffer.getGraphics();
         buf.drawImage(textPanelImage, 0, 0, 0);

         // Panel window: 11 from the top and 58 high on an 80-pixel screen, otherwise 6 and 47,
         // matching textLimit in showText.
         int top = getHeight() == 80 ? 11 : 6;
         buf.setClip(19, top, 73, getHeight() == 80 ? 58 : 47);
         buf.drawImage(textImage, 19, top + textScroll, Graphics.TOP | Graphics.LEFT);

         buf.setClip(0, 0, getWidth(), getHeight());
      }
      g.drawImage(gameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public void setHidden()
   {
      hidden = true;
   }

   /**
    * Called by the platform when the canvas leaves the display.
    */
   public void hideNotify()
   {
      setHidden();
   }

   public int getScore()
   {
      return score;
   }

}
