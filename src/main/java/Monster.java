import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * One object covers both patrolling enemies and the bullets they fire (typeSpiky, typeBoss). All
 * per-kind data lives in static tables indexed by kind, so loadResources must run before any
 * monster is built or initialised.
 */
public class Monster {
    static final int typeNone = 0;
    static final int typeTile = 1;
    static final int typeFlying = 2;
    static final int typeWalking = 3;
    static final int typeSpiky = 5;
    static final int typeBoss = 6;

    // this value rules the number of monster types that we can have in the game
    // it is used for loading arrays
    static final int maxTypes = 10;

    static final int typeBouncing = 7;

    public int x;
    public int y;
    public int kind;
    public int col;
    public int row;
    public int state;

    boolean attached = false;

    int minX;
    int maxX;
    int startY;
    int riseCounter;

    int facing;

    int moveTicks;
    int frameIndex;
    int hitsLeft;

    static byte[][] frameStarts;
    static byte[][] frameCounts;
    static byte[][] hitboxes;
    static byte[] widths;
    static byte[] heights;
    static byte[] speeds;
    static byte[] damages;
    /**
     * Indexed by kind. init copies the entry into hitsLeft, so each entry is the number of hits
     * that kind can take.
     */
    static final int[] pauseFrames = new int[] {4, 4, 8, 16, 10000, 1, 2, 100, 200, 500};
    /**
     * Indexed by kind. changeState adds the entry to the score on every state change.
     */
    static final int[] frameDelays = new int[] {25, 50, 50, 50, 100, 10, 50, 5000, 10000, 20000};
    static Image images[];

    LevelCanvas game;
    Sprite sprite;

    static final int anchorX = 20;
    static final int anchorY = 30;
    byte dx;
    byte dy;
    int pauseTimer = 0;
    int hitboxTop;
    int hitboxLeft;

    // constructor from level canvas
    public Monster(LevelCanvas levelCanvas, int kind, int col, int row) {
        try {
            this.game = levelCanvas;
            this.kind = kind;
            this.col = col;
            this.row = row;
            this.x = col * levelCanvas.tileWidth;
            // This aligns the sprite's bottom with the bottom of the tile row. With tileHeight 16,
            // height 24 and row 5, y = 80 - 24 + 16 = 72, so the bottom sits at 96.
            this.y = row * levelCanvas.tileHeight - heights[kind] + levelCanvas.tileHeight;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // empty constructor
    public Monster() {
    }

    // method used to initialize monsters
    public void init() {
        // check if spawning spiky or bullet boss
        // these monster types don't have a plat
        // so we need to treat them separately
        if (kind == typeSpiky || kind == typeBoss) {
            // get current column index
            int iColumn = col;
            // calculate row and column
            int iTile = row * game.levelWidthTiles + iColumn;
            // From here iColumn is an offset from the start tile at iTile, not a column number.
            iColumn = 0;

            // if looking right, search to the right for maxX
            if (facing == 1) {
                // iterate columns for at most one screen width
                while (iColumn < this.game.getWidth()
                        / this.game.tileWidth) {
                    // we hit a block, break out of the loop
                    if (this.game.tileGrid[iTile + iColumn] >= 1
                            && this.game.tileGrid[iTile + iColumn] <= 39) {
                        break;
                    }
                    iColumn++;
                }
                // set maxX at the block found or at the end of the search,
                // but never past the end of the level
                maxX = (col + iColumn) * game.tileWidth - 1 - widths[kind];
                maxX = Math.min(maxX, game.levelCols);
            }
            // if looking left
            else {
                // iterate columns for at most one screen width
                while (iColumn < this.game.getWidth()
                        / this.game.tileWidth) {
                    // hit a block exit while loop
                    if (this.game.tileGrid[iTile - iColumn] >= 1
                            && this.game.tileGrid[iTile - iColumn] <= 39) {
                        break;
                    }
                    iColumn++;
                }
                // calculate minX at the block found or at the end of the search,
                // but never before the beginning of the level
                minX = (col - iColumn) * game.tileWidth;
                minX = Math.max(minX,0);
            }
        } else {
            attached = false;
            int u = col;

            // walk left while the tile below is plat and there is no block to the left
            while (game.tileGrid[u + ((row + 1) * game.levelWidthTiles)] >= 1 && game.tileGrid[u + ((row + 1) * game.levelWidthTiles)] <= 39 && (game.tileGrid[u - 1 + (row * game.levelWidthTiles)] <= 1 || game.tileGrid[u - 1 + (row * game.levelWidthTiles)] >= 39)) {
                u--;
            }
            // set minx to beginning of the plat
            minX = (u + 1) * game.tileWidth;
            u = col;

            // checking tile is plat and there is no block next to it
            // then increasing number until reaching the end of the plat
            while (this.game.tileGrid[u + ((row + 1) * this.game.levelWidthTiles)] >= 1 && this.game.tileGrid[u + ((row + 1) * this.game.levelWidthTiles)] <= 39 && (this.game.tileGrid[u + 1 + (row * this.game.levelWidthTiles)] <= 1 || this.game.tileGrid[u + 1 + (row * this.game.levelWidthTiles)] >= 39)) {
                u++;
            }
            // set maxX to the end of the plat
            maxX = u * game.tileWidth - 1 - widths[kind];
            // looking at the player
            // if player is on the left and monster is on the right it must face left
            // otherwise face right
            if (this.game.playerX < this.x) {
                facing = 0;
            } else {
                facing = 1;
            }
        }
        // set initiial state and frame for the sprite
        state = facing + 0;
        frameIndex = frameStarts[kind][state];
        try {
            sprite = new Sprite(images[kind], widths[kind], heights[kind]);
        } catch (Exception ex) {
        }
        sprite.setVisible(false);
        sprite.setFrame(frameIndex);
        sprite.setPosition(x, y);
        sprite.setBounds(hitboxes[kind][0], hitboxes[kind][1], hitboxes[kind][2], hitboxes[kind][3]);
        // The sprite is added hidden. It only shows once show() runs, which refreshVisibility
        // calls when the monster is on screen, or which the shooter calls for a new bullet.
        this.game.addSprite(this.game.spriteLayer, sprite);
        startY = y;
        riseCounter = 0;
        hitsLeft = pauseFrames[kind];
        // Monsters stay unattached, so update neither moves nor animates them, until they first
        // come on screen.
        attached = false;
    }

    // changing status and frame index of the sprite to facing right
    private void faceRight() {
        facing = 1;
        state = 1;
        frameIndex = frameStarts[kind][state];
    }

    // changing status and frame index of the sprite to facing left
    private void faceLeft() {
        facing = 0;
        state = 0;
        frameIndex = frameStarts[kind][state];
    }

    /**
     * method that updat monsters every frame
     * returns false when don't want the enemy to be updated in future
     */
    public boolean update() {
        // only attached monsters are moved and animated
        if (this.attached) {
            // if monster not dead
            if (state <= 1) {
                // monster types 3, 7 and 9 turn towards the player
                if (kind == typeWalking || kind == typeBouncing || kind == 9) {
                    // player is at the same height as the monster
                    if (y + heights[kind] > this.game.playerY - this.game.spriteHeight && y < this.game.playerY) {
                        // if player on the left and facing left set facing left
                        // if player on the right and facing right set facing right
                        if (this.game.playerX > x) {
                            // The monster only turns if it has room to move that way, so it does
                            // not flip back and forth at the edge of its range.
                            if (facing != 1 && x < maxX) {
                                faceRight();
                            }
                        } else if (facing != 0 && x > minX) {
                            faceLeft();
                        }
                    }
                }
                // type 2 and types from 7 on shoot, the others move here
                if (kind != typeFlying && kind < 7) {
                    // kind 1 follows the player
                    if (kind == typeTile) {
                        // set dx depending on player position left of right to follow the player
                        if (this.game.playerX < x) {
                            dx = (byte) (-1 * this.game.unitScale);
                        } else {
                            dx = (byte) this.game.unitScale;
                        }
                        // if the player is up or down, the dy is up or down accordingly
                        if (this.game.playerY - this.game.spriteHeight < y) {
                            dy = (byte) (-1 * this.game.unitScale);
                        } else {
                            dy = (byte) this.game.unitScale;
                        }
                        // if reached map boundaries don't update x and y
                        if (y + dy < 0) {
                            dy = 0;
                        }
                        if (y + dy + heights[kind] > this.game.levelRows) {
                            dy = 0;
                        }
                        if (x + dx < 0) {
                            dx = 0;
                        }
                        if (x + dx + widths[kind] > this.game.levelCols) {
                            dx = 0;
                        }
                        // offset of the row at the new y position
                        int q = (y + dy) / this.game.tileHeight * this.game.levelCols;
                        int p = 0;
                        // check the tiles covered at the new position for blocks
                        while (p < heights[kind] / this.game.tileHeight + 1 && (dx != 0 || dy != 0)) {

                            int tileNumber = (x + dx + q + (p * this.game.levelCols)) / this.game.tileWidth;

                            // stop moving when a block is in the way
                            for (int j = 0; j < widths[kind] / this.game.tileWidth + 1; j++) {
                                // Each scan starts at the computed index, the leftmost covered
                                // tile.
                                if (this.game.tileGrid[tileNumber] >= 1 && this.game.tileGrid[tileNumber] <= 39) {
                                    dx = 0;
                                    dy = 0;
                                    break;
                                }
                                tileNumber++;
                            }
                            p++;
                        }
                        // update x and y position using dy and dx
                        x += dx;
                        y += dy;
                    } else if (kind == typeSpiky || kind == typeBoss) {
                        // if the bullet is facingn to the left
                        if (facing == 0) {
                            // move the bullet four times faster
                            x -= (4 * this.game.unitScale);
                            // check if the bullet left its range
                            if (x < minX) {
                                changeState(2);
                            }
                        } else {
                            // same goes for the right position
                            x += (4 * this.game.unitScale);
                            if (x > maxX) {
                                changeState(2);
                            }
                        }
                    }
                } else {
                    // shoot when the pause is over
                    if (pauseTimer == 0) {
                        // Fires only when the player overlaps vertically, is within 10 tiles
                        // horizontally, and is on the side the monster faces.
                        if (y + heights[kind] > this.game.playerY - this.game.spriteHeight && y < this.game.playerY && (Math.abs(this.game.playerX - x) < 10 * this.game.tileWidth) && ((this.game.playerX < x && facing == 0) || (this.game.playerX > x && facing == 1))) {
                            // set x coord depending on monster facing
                            int u;
                            if (facing == 0) {
                                u = x;
                            } else {
                                u = x + widths[kind] - this.game.spriteOffsetX[0];
                            }
                            // center the bullet vertically on the monster
                            int spy = y + (heights[kind] - heights[typeSpiky] >> 1);
                            // kind 9 may shoot from near its bottom instead
                            if (kind == 9) {
                                if (GameResources.getFlag(2) == 1) {
                                    spy = (y + heights[kind]) - 2 - heights[typeSpiky];
                                }
                            }
                            Monster m;
                            if (kind == 8) {
                                // spawn bullet boss
                                m = new Monster(this.game, typeBoss, u / this.game.tileWidth, spy / this.game.tileHeight);

                            } else {
                                // spawning spiky bullets
                                m = new Monster(this.game, typeSpiky, u / this.game.tileWidth, spy / this.game.tileHeight);
                            }
                            // setting new bullet a facing and initializing it
                            // add the monster to list of working monsters
                            m.facing = facing;
                            m.init();
                            m.show();
                            this.game.enemies.addElement(m);
                            // wait 25 ticks
                            pauseTimer = 25;
                            if (kind == typeBouncing) {
                                // if bouncing wait only 15 ticks
                                pauseTimer = 15;
                            }
                            if (kind >= 8) {
                                // types 8 and 9 wait 10 ticks
                                pauseTimer = 10;
                            }

                        }
                    } else {
                        // decrement pauseTimer
                        pauseTimer--;
                    }
                }

                // kind 8 jumps up and falls back
                if (kind == 8) {
                    // it rises and falls back
                    // until it is in the same position as it started
                    if (riseCounter != 0) {
                        y += riseCounter;
                        riseCounter += 2 * this.game.unitScale;
                        if (y > startY) {
                            riseCounter = 0;
                            y = startY;
                        }
                    } else if (GameResources.getFlag(5) == 1) {
                        // start a new jump
                        riseCounter = -(9 * this.game.unitScale);
                        // Holds fire for 5 ticks at the start of each jump.
                        pauseTimer = 5;
                    }
                }
                // if not spiky, bullet, or kind 8
                if (kind != typeSpiky && kind != typeBoss && kind != 8) {
                    // updating the character's position
                    // move forward 1, turn around at the end of its range
                    if (facing == 0) {
                        x--;
                        if (x < minX) {
                            faceRight();
                        }
                    } else {
                        x++;
                        if (x > maxX) {
                            faceLeft();
                        }
                    }
                }
                if (sprite.collidesWith(this.game.playerSprite)) {
                    // unless the player lands on a weak monster from above
                    if (damages[kind] >= 30 || this.game.playerY - this.game.velocityY > y + hitboxes[kind][1] || this.game.velocityY <= 0) {
                        // player gets damage
                        this.game.damage(damages[kind]);
                        hitsLeft--;
                        if (hitsLeft <= 0) {
                            // die
                            changeState(2);
                        }
                    } else {
                        // oop jump on head, monster does no damage
                        changeState(3);
                    }
                }
                if (this.game.activeProjectile != null && sprite.collidesWith(this.game.activeProjectile)) {
                    // The projectile takes fireDelay hits off and is removed after its first hit.
                    hitsLeft -= this.game.fireDelay;
                    // player killed enemy dies
                    if (hitsLeft <= 0) {
                        changeState(2);
                    }
                    this.game.removeProjectile();
                }
            }

            // position our sprite on the screen on the x and y coordinates
            sprite.setPosition(x, y);
            // updating frame number
            if (frameIndex > frameCounts[kind][state]) {
                // animationcompleted go back to beginning
                if (state <= 1) {
                    frameIndex = frameStarts[kind][state];
                }
                // if animation has finished
                if (state >= 2) {
                    if (kind == 8) {
                        // kind 8 dying requests a bonus
                        this.game.bonusRequested = true;
                    }
                    stop();
                    // exevuted stop method animation is completed
                    return false;
                }
            }
            // look again for current frame
            frameIndex = Math.max(0, frameIndex);
            sprite.setFrame(frameIndex);
            moveTicks++;
            // && binds tighter than ||, so non-bullets advance a frame every tick and bullets
            // every second tick.
            if (kind != typeSpiky && kind != typeBoss || moveTicks % 2 == 0) {
                frameIndex++;
            }
        }
        // monster is visible or not
        refreshVisibility();
        // Only typeSpiky is dropped when detached. Other kinds stay in the list and reattach when
        // they are back on screen.
        if (kind == typeSpiky && !attached) {
            return false;
        }
        return true;
    }

    // changes state of current thing
    public void changeState(int state) {
        // Every state change adds frameDelays[kind] to the score and redraws the HUD, including a
        // bullet leaving its range.
        this.game.score += frameDelays[kind];
        this.game.drawHud();
        this.state = state;
        frameIndex = frameStarts[kind][this.state];
        // Bullets are removed immediately, while other kinds play their animation and a sound.
        if (kind == typeSpiky || kind == typeBoss) {
            this.stop();
        } else {
            game.playSound(3);
        }
    }

    // stop the animation
    public void stop() {
        this.attached = false;
        this.sprite.setVisible(false);
        this.game.removeSprite(this.game.spriteLayer, this.sprite);
    }

    // if enemy in the camera range show it in canvas
    private void show() {
        this.attached = true;
        this.sprite.setPosition(x, y);
        this.sprite.setVisible(true);
    }

    // update monster visibility monster is visible if it is on the camera
    private void refreshVisibility() {
        // hitboxTop holds the sprite centre's screen x, and hitboxLeft holds its screen y.
        hitboxTop = x + game.scrollX + (widths[kind] >> 1);
        hitboxLeft = y + game.scrollY + (heights[kind] >> 1);
        // allow a margin of 20 pixels around the screen
        if (hitboxTop > -20 && hitboxTop < (((Canvas) this.game).getWidth() + 20) && hitboxLeft > -20 && hitboxLeft < (((Canvas) this.game).getHeight() + 20)) {
            if (!this.attached) {
                this.show();
            }
        } else if (this.attached) {
            this.attached = false;
            this.sprite.setVisible(false);
        }
    }

    // loads monster sprite by number
    public static void loadImage(GameResources sr, int i) {
        // Slots 7 to 9 are all cleared and gc is requested before one is loaded, so only one of
        // kinds 7 to 9 has an image at a time. i must be 0, 1 or 2.
        for (int j = 0; j < 3; j++) {
            images[7 + j] = null;
        }
        System.gc();
        images[7 + i] = sr.getImage(211 + i);
    }

    private static byte[][] readByteMatrix(InputStream is, int columns, int rows) throws IOException {
        byte[][] bytes = new byte[rows][columns];
        DataInputStream in = new DataInputStream(is);
        for (int i = 0; i < rows; i++) {
            in.readFully(bytes[i]);
        }
        return bytes;
    }

    private static byte[] readBytes(InputStream is, int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(is).readFully(bytes);
        return bytes;
    }

    // loads all monster information from game resources
    public static void loadResources(GameResources levelResources) throws Exception {
        // Kinds 0 to 6 use images 64 to 70. Slots 7 to 9 stay null until loadImage fills one.
        images = new Image[maxTypes];
        for (int i = 0; i < 7; i++) {
            images[i] = levelResources.getImage(64 + i);
        }

        frameStarts = new byte[maxTypes][4];
        frameCounts = new byte[maxTypes][4];
        hitboxes = new byte[maxTypes][4];

        widths = new byte[maxTypes];
        heights = new byte[maxTypes];
        speeds = new byte[maxTypes];
        damages = new byte[maxTypes];

        // load monster details from byte array
        for (int monsterKindIndex = 0; monsterKindIndex < maxTypes; monsterKindIndex++) {
            for (int k = 0; k < 4; k++) {
                frameStarts[monsterKindIndex][k] = (byte) levelResources.getByte(monsterKindIndex * 16 + k);
                frameCounts[monsterKindIndex][k] = (byte) levelResources.getByte(monsterKindIndex * 16 + 4 + k);
                hitboxes[monsterKindIndex][k] = (byte) levelResources.getByte(monsterKindIndex * 16 + 8 + k);
            }
            widths[monsterKindIndex] = (byte) levelResources.getByte(monsterKindIndex * 16 + 12);
            heights[monsterKindIndex] = (byte) levelResources.getByte(monsterKindIndex * 16 + 13);
            speeds[monsterKindIndex] = (byte) levelResources.getByte(monsterKindIndex * 16 + 14);
            damages[monsterKindIndex] = (byte) levelResources.getByte(monsterKindIndex * 16 + 15);
        }
    }
}
