import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite cut from one sheet image. The definition is the packed resource of the same
 * id: cell width, cell height, reference x, reference y and the number of animations (unsigned
 * bytes), then per animation its frame count and each frame's time in 10 ms units. Frames take
 * the sheet's cells in order, row by row, animation after animation.
 */
public class AnimSprite
{

    public static AnimSprite load(GameView view, int id)
        throws IOException
    {
        Image image = view.loadImage(id);
        byte definition[] = ResourceLoader.loadResource(id);
        if(definition == null)
            throw new IOException();
        AnimSprite sprite = new AnimSprite();
        sprite.sheet = image;
        sprite.cellWidth = definition[0] & 0xff;
        sprite.cellHeight = definition[1] & 0xff;
        sprite.refX = definition[2] & 0xff;
        sprite.refY = definition[3] & 0xff;
        int animations = definition[4] & 0xff;
        sprite.frameTimes = new short[animations][];
        sprite.firstCell = new int[animations];
        int pos = 5;
        int cell = 0;
        for(int anim = 0; anim < animations; anim++)
        {
            short times[] = new short[definition[pos++] & 0xff];
            for(int index = 0; index < times.length; index++)
                times[index] = (short)((definition[pos++] & 0xff) * 10);

            sprite.frameTimes[anim] = times;
            sprite.firstCell[anim] = cell;
            cell += times.length;
        }

        return sprite;
    }

    private AnimSprite()
    {
    }

    /**
     * Shares the sheet and the definition; the animation, frame and timer are its own.
     */
    public AnimSprite(AnimSprite other)
    {
        sheet = other.sheet;
        cellWidth = other.cellWidth;
        cellHeight = other.cellHeight;
        refX = other.refX;
        refY = other.refY;
        frameTimes = other.frameTimes;
        firstCell = other.firstCell;
    }

    /**
     * Choosing the animation already playing keeps its frame, so callers may set it every frame.
     */
    public void setAnimation(int index)
    {
        if(index == animation)
            return;
        animation = index;
        frame = 0;
        timer = 0L;
    }

    public int getAnimation()
    {
        return animation;
    }

    public void setFrame(int index)
    {
        frame = index;
        timer = 0L;
    }

    public int getFrame()
    {
        return frame;
    }

    public int getFrameCount()
    {
        return frameTimes[animation].length;
    }

    public short[][] getFrameTimes()
    {
        return frameTimes;
    }

    /**
     * Loops the animation by its frame times, but moves at most one frame a call: GameView waits
     * for exact frames, so none may be skipped on a slow tick.
     */
    public void update(long elapsed)
    {
        timer += elapsed;
        if(timer >= frameTimes[animation][frame])
        {
            timer -= frameTimes[animation][frame];
            frame = (frame + 1) % frameTimes[animation].length;
        }
    }

    /**
     * The last frame of the animation is showing.
     */
    public boolean isFinished()
    {
        return frame == frameTimes[animation].length - 1;
    }

    public int getWidth()
    {
        return cellWidth;
    }

    public int getHeight()
    {
        return cellHeight;
    }

    /**
     * Draws the current frame with its reference point at (x, y). Anchor 20 is TOP|LEFT.
     */
    public void draw(Graphics g, int x, int y)
    {
        int cell = firstCell[animation] + frame;
        int columns = sheet.getWidth() / cellWidth;
        g.drawRegion(sheet, (cell % columns) * cellWidth, (cell / columns) * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE, x - refX, y - refY, 20);
    }

    Image sheet;
    int cellWidth;
    int cellHeight;
    int refX;
    int refY;
    short frameTimes[][];
    int firstCell[];
    int animation;
    int frame;
    long timer;
}
