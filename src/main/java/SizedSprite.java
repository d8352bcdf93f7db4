/*
 * Keeps a sprite's frame width and height so callers can draw it at a temporary offset, test
 * bounding overlap with another sprite, and test whether a point lies inside its stored size.
 */
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A variant of Sprite that knows its width / height!
 */
public class SizedSprite extends Sprite {

    int width;
    int height;

    public SizedSprite(Image image, int width, int height) {
        super(image, width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * Shifts, paints, then shifts back, so the sprite's position is unchanged after drawing.
     */
    public void paintAt(Graphics g, int xOffset, int yOffset) {
        setPosition(getX() + xOffset, getY() + yOffset);
        paint(g);
        setPosition(getX() - xOffset, getY() - yOffset);
    }

    public boolean collidesWithSprite(SizedSprite other) {
        // Passing false asks for a rectangle test, not a pixel-level one.
        return super.collidesWith(other, false);
    }

    public boolean containsPoint(int x, int y) {
        // Both edges are inclusive, so a 16-wide sprite at x 10 accepts x 10 through 26.
        if (x >= getX() && x <= getX() + width &&
                y >= getY() && y <= getY() + height) {
            return true;
        } else {
            return false;
        }
    }

    public int getCollisionHeight() {
        return height;
    }

}
