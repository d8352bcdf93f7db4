/*
 * Runs each enemy and enemy shot of the platformer. Static tables, loaded once by loadResources
 * plus loadBossImages for kinds 7 to 9, give each kind its size, hit box, animation ranges,
 * damage, hit points and score, all indexed by kind. The constructor places an enemy on a tile,
 * spawn derives its movement limits and registers its sprite, and update is then called each tick
 * to move, shoot, fight and animate it. The direction field doubles as the animation row: 0 and 1
 * for walking, 2 for dying and 3 for being stomped.
 */
import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.Sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Enemy
{
    /**
     * Index into every per-kind table, so it must stay within 0 to TABLE_SIZE-1.
     */
    public int kind;
    /**
     * Top-left pixel position in level coordinates; the sprite is moved here each update.
     */
    public int x, y;
    public int tileX;
    public int tileY;
    /**
     * Selects the row in frameTable and frameLimits: 0 or 1 walks left or right, 2 plays the death
     * animation, 3 the stomp animation; update only moves and fights while it is 0 or 1.
     */
    public int direction;


    PlatformerCanvas canvas;


    /**
     * While false, update only runs the on-screen test; updateVisibility sets it as the enemy
     * nears the screen.
     */
    boolean active=false;
    /**
     * Pixel bounds of movement: patrol turn-around points for walkers, and the point past which a
     * shot dies.
     */
    int leftLimit;
    int rightLimit;
    /**
     * Ground height of kind 8; a jump ends by snapping back to it.
     */
    int startY;
    int verticalSpeed;
    int facing;
    int frame;
    int hitPoints;
    Sprite sprite;
    /**
     * Per-update step of the chaser; an axis is zeroed when the step would leave the level or hit
     * a solid tile.
     */
    byte dx, dy;


    /**
     * Updates left before a shooter may fire again.
     */
    int cooldown=0;
    int animTick=0;
    int screenX, screenY;


    static final int ROW_BYTES = 20;
    /**
     * Kinds whose damage reaches this cannot be stomped.
     */
    static final int MAX_HIT_DAMAGE = 30;


    static final int KIND_NONE = 0;
    static final int KIND_CHASER = 1;
    static final int KIND_SHOOTER = 2;
    static final int KIND_TURNER = 3;
    static final int KIND_SHOT = 5;
    static final int KIND_BIG_SHOT = 6;




    /**
     * Per kind, the first animation frame for each of the four direction values.
     */
    static byte[][] frameTable;
    /**
     * Per kind, the last frame of each direction; passing it loops a walking animation or ends a
     * dying one.
     */
    static byte[][] frameLimits;
    /**
     * Per kind, the sprite collision rectangle; index 1 also serves as the box top in the stomp
     * test.
     */
    static byte[][] hitBoxes;
    static final int TABLE_SIZE=10;
    static final int KIND_BOSS=7;


    static byte[] widths;
    static byte[] heights;
    static byte[] frameCounts;
    static byte[] damage;
    /**
     * Starting hit points per kind; contact removes one and a weapon hit removes weaponCooldown.
     */
    static final int[] hitPointsTable =
    { 4, 4, 8, 16, 10000, 1, 2, 100, 200, 500 };
    /**
     * Points added by setState each time an enemy dies, is stomped or, for shots, expires.
     */
    static final int[] scoreTable =
    { 25, 50, 50, 50, 100, 10, 50, 5000, 10000, 20000 };
    static byte[][] frameImages, maskImages;


    public Enemy()
    {
    }


    /**
     * Needs loadResources done first because heights is read; the tile becomes pixels with the
     * bottom on the tile's lower edge, e.g. ty=5 and height 16 give y=40-16+8=32.
     */
    public Enemy(PlatformerCanvas c, int k, int tx, int ty)
    {
        try
        {
            canvas=c;
            kind=k;
            tileX=tx;
            tileY=ty;
            x=tileX*8;
            y=tileY*8-heights[kind]+8;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shots need facing set before this call, since it picks the scan direction. The enemy is left
     * inactive and hidden, so it appears only once show or updateVisibility activates it.
     */
    public void spawn()
    {
        int tx=tileX, ty=tileY;


        if (kind==KIND_SHOT || kind==KIND_BIG_SHOT)
        {
            // scan up to 12 tiles ahead for a solid tile (ids 3..41)
            int start=(ty*canvas.levelWidth/8)+tx;
            int i;

            if (facing==1)
            {
                for (i=0; i<12; i++)
                {
                    if ((canvas.levelTiles[start+i]>=PlatformerCanvas.SOLID_MIN) && (canvas.levelTiles[start+i]<=PlatformerCanvas.WALL_MAX))
                    {
                        break;
                    }
                }
                // With no solid tile found, i ends at 12; the width is subtracted so the right
                // edge stops short, e.g. tx=10, i=3 and width 8 give 104-1-8=95.
                rightLimit=((tx+i)*8)-1-widths[kind];
                rightLimit=Math.min(rightLimit, canvas.levelWidth);
            }
            else
            {
                for (i=0; i<12; i++)
                {
                    if ((canvas.levelTiles[start-i]>=PlatformerCanvas.SOLID_MIN) && (canvas.levelTiles[start-i]<=PlatformerCanvas.WALL_MAX))
                    {
                        break;
                    }
                }
                leftLimit=(tx-i)*8;
                leftLimit=Math.max(leftLimit, 0);
            }
        }
        else
        {
            active=false;
            // walk along the platform below to find the patrol bounds
            while (((canvas.levelTiles[tx+((ty+1)*canvas.levelWidth)]>=PlatformerCanvas.SOLID_MIN)
                    && (canvas.levelTiles[tx+((ty+1)*canvas.levelWidth)]<=PlatformerCanvas.WALL_MAX))
                    && !(((canvas.levelTiles[(tx-1)+(ty*canvas.levelWidth)]>3)
                    && (canvas.levelTiles[(tx-1)+(ty*canvas.levelWidth)]<41))))
            {
                tx--;
            }
            // The loop stops at a tile whose floor is not solid or whose left neighbour blocks, so
            // the limit is one tile right of it.
            leftLimit=(tx+1)*8;
            tx=tileX;
            while (((canvas.levelTiles[tx+((ty+1)*canvas.levelWidth)]>=PlatformerCanvas.SOLID_MIN)
                    && (canvas.levelTiles[tx+((ty+1)*canvas.levelWidth)]<=PlatformerCanvas.WALL_MAX))
                    && !(((canvas.levelTiles[(tx+1)+(ty*canvas.levelWidth)]>3)
                    && (canvas.levelTiles[(tx+1)+(ty*canvas.levelWidth)]<41))))
            {
                tx++;
            }
            // Subtracting the width keeps the right edge inside the walkable span, e.g. tx=20 and
            // width 16 give 160-1-16=143.
            rightLimit=(tx*8)-1-widths[kind];
            if (canvas.playerX<this.x)
            {
                facing=0;
            }
            else
            {
                facing=1;
            }
        }
        direction=facing;


        frame=frameTable[kind][direction];
        try
        {
            // The frame width is rounded up to whole bytes of 8 pixels, e.g. width 12 gives 16.
            this.sprite=new Sprite(frameImages[kind], 0,
                    (widths[kind]+7)/8*8, heights[kind], maskImages[kind], 0, frameCounts[kind]);
        }
        catch (Exception e)
        {

        }


        this.sprite.setVisible(false);
        this.sprite.setFrame(frame);
        this.sprite.setPosition(this.x, this.y);
        this.sprite.setCollisionRectangle(hitBoxes[kind][0], hitBoxes[kind][1], hitBoxes[kind][2], hitBoxes[kind][3]);
        canvas.gameSprites.addObject(sprite);


        // Recorded after positioning so kind 8 lands back at its spawn height.
        startY=this.y;
        verticalSpeed=0;
        hitPoints=hitPointsTable[kind];


        active = false;
    }


    /**
     * Turning restarts the walking animation at the first frame of the new side.
     */
    private void faceRight()
    {
        this.facing=1;
        direction=1;
        this.frame=frameTable[kind][direction];
    }


    private void faceLeft()
    {
        this.facing=0;
        direction=0;
        this.frame=frameTable[kind][direction];
    }


    /**
     * Behaviours run in this order: facing the player, shooting, jumping, chasing, shot flight,
     * patrolling, then collisions. Returns false when a finished dying animation removes the enemy
     * or a plain shot is inactive.
     */
    public boolean update()
    {
        if (this.active)
        {
            if (direction<=1)
            {
                // Kinds 3, 7 and 9 turn towards a vertically overlapping player, but not past
                // their patrol limits.
                if (((kind==KIND_TURNER) || (kind==KIND_BOSS) || (kind==KIND_BOSS+2))
                        && ((this.y+heights[kind]>this.canvas.playerY-this.canvas.playerHeight))
                        && (this.y<this.canvas.playerY))
                {
                    if (this.canvas.playerX>this.x)
                    {
                        if ((facing!=1) && (this.x<this.rightLimit))
                            faceRight();
                    }
                    else if ((facing!=0) && (this.x>this.leftLimit))
                        faceLeft();
                }


                // Fires only when the player overlaps vertically, is under 80 pixels away
                // horizontally and is in front.
                if ((kind==KIND_SHOOTER) || (kind>=KIND_BOSS))
                {
                    if (cooldown==0)
                    {
                        if (((this.y+heights[kind])>(this.canvas.playerY-this.canvas.playerHeight))
                                && (this.y<this.canvas.playerY)
                                && (Math.abs(this.canvas.playerX-this.x)<80))
                        {
                            int shotX, shotY;


                            if (((this.canvas.playerX<this.x) && (facing==0))
                                    || ((this.canvas.playerX>this.x) && (facing==1)))
                            {
                                // Shots leave from the front edge: left edge facing left, right
                                // edge less the weapon width facing right.
                                if (facing==0)
                                    shotX=this.x;
                                else
                                    shotX=this.x+widths[kind]-this.canvas.weaponWidths[0];


                                // Centres the shot vertically, e.g. height 24 and shot height 8
                                // give y+8.
                                shotY=this.y+((heights[kind]-heights[KIND_SHOT])>>1);


                                // Kind 9 sometimes fires low, two pixels above its bottom edge.
                                if ((kind==KIND_BOSS+2) && (GameMidlet.nextRandom(2)==1))
                                    shotY=this.y+heights[kind]-2-heights[KIND_SHOT];


                                Enemy shot;
                                // The pixel position is passed as a tile, so the constructor snaps
                                // the shot to the 8-pixel grid; show makes it visible at once.
                                if (kind==KIND_BOSS+1)
                                    shot=new Enemy(this.canvas, KIND_BIG_SHOT, shotX>>3, shotY>>3);
                                else
                                    shot=new Enemy(this.canvas, KIND_SHOT, shotX>>3, shotY>>3);
                                shot.facing=facing;
                                shot.spawn();
                                shot.show();
                                this.canvas.enemies.addElement(shot);
                                // Cooldown is 25 updates, 15 for kind 7 and 10 for kinds 8 and 9.
                                cooldown=25;
                                if (kind==KIND_BOSS)
                                    cooldown=15;
                                if (kind>=KIND_BOSS+1)
                                    cooldown=10;
                            }
                        }
                    }
                    else
                        cooldown--;
                }
                // With speed starting at -9 and gaining 2 per update, kind 8 rises 25 pixels over
                // five updates; the speed stays odd, so it never reads 0 mid-jump.
                if (kind==KIND_BOSS+1)
                {
                    if (verticalSpeed!=0)
                    {
                        y+=verticalSpeed;
                        verticalSpeed+=2;
                        if (y>startY)
                        {
                            verticalSpeed=0;
                            y=startY;
                        }
                    }
                    else
                    {
                        if (GameMidlet.nextRandom(5)==1)
                        {
                            verticalSpeed=-9;
                            // A jump also holds off the next shot for five updates.
                            cooldown=5;
                        }
                    }
                }
                // Steps one pixel towards the player on each axis plus random jitter, and zeroes
                // an axis that would leave the level.
                if (this.kind==KIND_CHASER)
                {
                    if (this.canvas.playerX<this.x)
                        dx=-1;
                    else
                        dx=1;
                    if ((this.canvas.playerY-this.canvas.playerHeight)<y)
                        dy=-1;
                    else
                        dy=1;
                    dx+=2-GameMidlet.nextRandom(5);
                    dy+=2-GameMidlet.nextRandom(5);


                    if ((y+dy)<0)
                        dy=0;
                    if ((y+dy+heights[kind])>canvas.levelRows)
                        dy=0;
                    if ((x+dx)<0)
                        dx=0;
                    if ((x+dx+widths[kind])>canvas.levelWidth)
                        dx=0;


                    // Checks (height>>3)+1 rows by (width>>3)+1 tiles; any solid tile cancels the
                    // whole step, and the zeroed dx and dy make later rows skip their checks.
                    int rowStart=(((y+dy)>>3)*canvas.levelWidth);
                    for (int row=0; row<((heights[kind]>>3)+1); row++)
                    {
                        if ((dx!=0) || (dy!=0))
                        {
                            int index=((x+dx+rowStart+(row*canvas.levelWidth))>>3);
                            for (int c=0; c<((widths[kind]>>3)+1); c++)
                            {
                                int tile=canvas.levelTiles[index];
                                if ((tile>=PlatformerCanvas.SOLID_MIN) && (tile<=PlatformerCanvas.WALL_MAX))
                                {
                                    dx=0;
                                    dy=0;
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                    x+=dx;
                    y+=dy;
                }
                // Shots move 4 pixels per update and start dying once past their limit.
                if ((kind==KIND_SHOT) || (kind==KIND_BIG_SHOT))
                {
                    if (facing==0)
                    {
                        x-=4;
                        if (x<leftLimit)
                            setState(2);
                    }
                    else
                    {
                        x+=4;
                        if (x>rightLimit)
                            setState(2);
                    }
                }


                // Walkers move one pixel per update and turn at their patrol limits; kind 8 stays
                // put.
                if ((kind!=KIND_SHOT) && (kind!=KIND_BIG_SHOT))
                {
                    if (kind!=KIND_BOSS+1)
                    {
                        if (facing==0)
                        {
                            x--;
                            if (x<leftLimit)
                                faceRight();
                        }
                        else
                        {
                            x++;
                            if (x>rightLimit)
                                faceLeft();
                        }
                    }
                }
                // A stomp needs a falling player whose previous y (playerY minus velY) was at or
                // above the hit box top.
                if (sprite.isCollidingWith(this.canvas.player)
                        && (damage[kind]<MAX_HIT_DAMAGE)
                        && ((this.canvas.playerY-this.canvas.velY)<=(y+hitBoxes[kind][1]))
                        && (this.canvas.velY>0))
                    setState(3);
                else
                {
                    // Other contact costs one hit point per update while they touch, and hurts the
                    // player each time.
                    if (sprite.isCollidingWith(this.canvas.player))
                    {
                        canvas.takeDamage(damage[kind]);
                        hitPoints--;
                        if (hitPoints<=0)
                            setState(2);
                    }
                }
                // A weapon hit subtracts weaponCooldown and consumes the weapon.
                if ((this.canvas.activeWeapon!=null)
                        && (sprite.isCollidingWith(this.canvas.activeWeapon)))
                {
                    hitPoints-=this.canvas.weaponCooldown;
                    if (hitPoints<=0)
                        setState(2);
                    this.canvas.removeActiveWeapon();
                }
            }


            // The sprite keeps following x and y while dying, so the death animation plays in
            // place.
            sprite.setPosition(x, y);
            if (frame>frameLimits[kind][direction])
            {
                if (direction<=1)
                    frame=frameTable[kind][direction];
                // A finished death or stomp animation removes the enemy; for kind 8 it also sets
                // warpToGoal.
                if (direction>=2)
                {
                    if (kind==KIND_BOSS+1)
                        this.canvas.warpToGoal=true;


                    remove();
                    return false;
                }
            }


            sprite.setFrame(frame);
            animTick++;
            // Walking frames advance every update, dying frames every second one.
            if ((direction<2) || ((animTick%2)==0))
                frame++;
        }
        updateVisibility();
        // Only plain shots are dropped when off screen; other kinds stay, frozen until back in
        // view.
        if ((kind==KIND_SHOT) && !active)
            return false;
        return true;
    }


    /**
     * d is 2 for death or 3 for stomp; every kind but the plain shot also plays melody 3.
     */
    public void setState(int d)
    {
        canvas.score+=scoreTable[kind];
        canvas.drawHud();
        direction=d;
        frame=frameTable[kind][direction];


        if (kind!=KIND_SHOT)
            canvas.playMelodyAt(3);
    }


    public void remove()
    {
        active=false;
        sprite.setVisible(false);
        canvas.gameSprites.deleteObject(sprite);
    }


    private void show()
    {
        active=true;
        sprite.setPosition(x, y);
        sprite.setVisible(true);
    }


    /**
     * Uses the sprite centre with a 20-pixel margin, e.g. x=100, cameraX=-90 and width 16 give
     * screenX=18, on screen.
     */
    private void updateVisibility()
    {
        screenX=x+canvas.cameraX+(widths[kind]>>1);
        screenY=y+canvas.cameraY+(heights[kind]>>1);


        if (screenX>-20&&screenX<canvas.getWidth()+20&&screenY>-20&&screenY<canvas.getHeight()+20)
        {
            if (!active)
                show();
        }
        else
        {
            if (active)
            {
                active=false;
                sprite.setVisible(false);
            }
        }
    }


    /**
     * Must run after loadResources has created the arrays and before a kind 7 to 9 enemy spawns.
     */
    public static void loadBossImages(GameMidlet game)
    {
        for (int i=KIND_BOSS; i<TABLE_SIZE; i++)
        {
            frameImages[i]
                    =GameMidlet.readResource(game, "/m"+i+".raw");
            maskImages[i]
                    =GameMidlet.readResource(game, "/m"+i+" mask.raw");
        }
    }


    /**
     * Reads rows*rowLength bytes in order; readFully throws if the stream ends early.
     */
    private static byte[][] readByteTable(InputStream file,
                                          int rowLength, int rows)
            throws IOException
    {
        byte[][] items=new byte[rows][rowLength];
        DataInputStream in=new DataInputStream(file);
        for (int row=0; row<rows; row++)
        {
            in.readFully(items[row]);
        }
        return items;
    }


    /**
     * A fresh wrapper per call still continues where the last read stopped, since DataInputStream
     * adds no buffering.
     */
    private static byte[] readByteArray(InputStream file,
                                        int length) throws IOException
    {
        byte[] items=new byte[length];
        new DataInputStream(file).readFully(items);
        return items;
    }


    /**
     * Reads images for kinds 0 to 6 (masks 16 resource ids higher), then one stream holding, in
     * this order, three 10x4 tables and four 10-byte arrays, 160 bytes.
     */
    public static void loadResources(GameMidlet game) throws Exception
    {
        System.gc();
        frameImages=new byte[TABLE_SIZE][];
        maskImages=new byte[TABLE_SIZE][];
        for (int i=0; i<(TABLE_SIZE-3); i++)
        {
            frameImages[i]=GameMidlet.getResourceBytes(64+i);
            maskImages[i]=GameMidlet.getResourceBytes(64+16+i);
        }
        InputStream file
                =GameMidlet.openResourceStream(64+32);
        frameTable=readByteTable(file,
                4, TABLE_SIZE);
        frameLimits=readByteTable(file,
                4, TABLE_SIZE);
        hitBoxes=readByteTable(file,
                4, TABLE_SIZE);
        widths=readByteArray(file, TABLE_SIZE);
        heights=readByteArray(file, TABLE_SIZE);
        frameCounts=readByteArray(file, TABLE_SIZE);
        damage=readByteArray(file, TABLE_SIZE);
        file.close();
    }
}
