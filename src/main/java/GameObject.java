/*
 * Base for in-level objects with a map position, an active flag and a current animation frame;
 * subclasses supply update and the two state hooks. Drawing tests the frame's box, whose bottom
 * centre is the position, against the screen rectangle, and setState calls the leave hook with the
 * old state before storing the new one and the enter hook after.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
    public boolean active;
    public short posX;
    public short posY;
    public SpriteAnim[] frames;
    public byte kind;
    public byte state;
    public SpriteAnim currentFrame;

    public GameObject(short posX, short posY)
    {
        this.posX = posX;
        this.posY = posY;
        this.active = true;
    }

    public abstract void update();

    /**
     * Strict comparisons, so boxes that only share an edge do not overlap: aRight 10 against bLeft
     * 10 gives false.
     */
    public static boolean overlaps(int aLeft, int aTop, int aRight, int aBottom,
            int bLeft, int bTop, int bRight, int bBottom)
    {
        if (aLeft < bRight && aRight > bLeft && aTop < bBottom
                && aBottom > bTop)
        {
            return true;
        }
        return false;
    }

    public final void drawIfVisible(Graphics graphics, int x, int y)
    {
        if (active
                && overlaps(x, y, x + GameScreen.screenWidth,
                        y + GameScreen.screenHeight, this.posX
                                - (this.currentFrame.getBoundsX() >> 1), this.posY
                                - this.currentFrame.getBoundsY(), this.posX
                                + (this.currentFrame.getBoundsX() >> 1), this.posY))
        {
            this.currentFrame.paint(graphics, this.posX - x, this.posY - y);
        }
    }

    public final void setState(byte state)
    {
        onStateLeave(this.state);
        this.state = state;
        onStateEnter(this.state);
    }

    public abstract void onStateLeave(byte state);

    public abstract void onStateEnter(byte state);
}
