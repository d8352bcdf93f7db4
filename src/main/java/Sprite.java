import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are laid out left to right, then top to bottom, in one image. The collision box starts as
 * the full frame.
 */
public class Sprite {

    int frameWidth;
    int frameHeight;
    int frame;
    int x;
    int y;
    // number of columns in the image
    int columns;
    // number of rows in the image
    int rows;
    // indicate if sprite should be visible or not
    boolean visible;
    public Image image;

    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        frame = 0;
        x = 0;
        y = 0;
        visible = false;
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // count the number of columns and rows
        columns = image.getWidth() / this.frameWidth;
        rows = image.getHeight() / this.frameHeight;
        boundsX = 0;
        boundsY = 0;
        boundsWidth = this.frameWidth;
        boundsHeight = this.frameHeight;
    }

    // constructor to clone another sprite
    public Sprite(Sprite sprite) {
        frame = 0;
        x = 0;
        y = 0;
        visible = false;
        image = sprite.image;
        frameWidth = sprite.getFrameWidth();
        frameHeight = sprite.getFrameHeight();
        columns = image.getWidth() / frameWidth;
        rows = image.getHeight() / frameHeight;
        setBounds(sprite.boundsX, sprite.boundsY, sprite.boundsWidth, sprite.boundsHeight);
    }

    // set the frame for the sprite
    public void setFrame(int frame) {
        this.frame = frame;
    }

    // set the x, y position of the sprite
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // set visibility of the sprite
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // check collission between two this sprite and another sprite
    public boolean collidesWith(Sprite anotherSprite) {
        // check bounding box that we set using setbound method to check if collision occurs
        if (anotherSprite.getX() + anotherSprite.boundsX + anotherSprite.boundsWidth > x + boundsX && x + boundsX + boundsWidth > anotherSprite.getX() + anotherSprite.boundsX && anotherSprite.getY() + anotherSprite.boundsY + anotherSprite.boundsHeight > y + boundsY && y + boundsY + boundsHeight > anotherSprite.getY() + anotherSprite.boundsY) {
            return true;
        } else {
            return false;
        }
    }

    // check collision between frame and point
    public boolean containsPoint(int xPos, int yPos) {
        // if the position is inside the sprite's frame
        if (xPos >= x && xPos <= x + frameWidth && yPos >= y && yPos <= y + frameHeight) {
            return true;
        } else {
            return false;
        }
    }

    // getter for frame width
    public int getFrameWidth() {
        return frameWidth;
    }

    // getter for frame height
    public int getFrameHeight() {
        return frameHeight;
    }

    // getter for x
    public int getX() {
        return x;
    }

    // getter for y position
    public int getY() {
        return y;
    }

    // set bound box relative to the sprite position
    public void setBounds(int boundsX, int boundsY, int boundsWidth, int boundsHeight) {
        this.boundsX = boundsX;
        this.boundsY = boundsY;
        this.boundsWidth = boundsWidth;
        this.boundsHeight = boundsHeight;
    }

    //paint the sprite
    public void paint(Graphics g) {
        // use paintAt to paint the sprite
        // with offset values, x and y positions
        paintAt(g, 0, 0);
    }

    // paint sprite with offset values
    public void paintAt(Graphics g, int xOff, int yOff) {
        // remember graphics's clip position to set later after painting
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipWidth = g.getClipWidth();
        int origClipheight = g.getClipHeight();
        // temporarily set clip to the frame size of the sprite
        // we will update the graphics object to paint only frame size then,
        // when we finish we will set the clip back to the original one.
        g.setClip(x + xOff, y + yOff, frameWidth, frameHeight);

        // paint to the graphics object using drawImage
        // use x y coordinate, xoffset yoffset values and TOP|LEFT to indicate the position
        g.drawImage(image, x + xOff - ((frame % columns) * frameWidth), y + yOff - ((frame / columns) * frameHeight), Graphics.TOP | Graphics.LEFT);

        // set the clip back to original values
        g.setClip(origClipX, origClipY, origClipWidth, origClipheight);
    }
}
