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

    public static AnimSprite load(GameView gameview, int i)
        throws IOException
    {
        Image image = gameview.loadImage(i);
        byte abyte0[] = ResourceLoader.loadResource(i);
        if(abyte0 == null)
            throw new IOException();
        AnimSprite animsprite = new AnimSprite();
        animsprite.sheet = image;
        animsprite.cellWidth = abyte0[0] & 0xff;
        animsprite.cellHeight = abyte0[1] & 0xff;
        animsprite.refX = abyte0[2] & 0xff;
        animsprite.refY = abyte0[3] & 0xff;
        int j = abyte0[4] & 0xff;
        animsprite.frameTimes = new short[j][];
        animsprite.firstCell = new int[j];
        int k = 5;
        int l = 0;
        for(int i1 = 0; i1 < j; i1++)
        {
            short aword0[] = new short[abyte0[k++] & 0xff];
            for(int j1 = 0; j1 < aword0.length; j1++)
                aword0[j1] = (short)((abyte0[k++] & 0xff) * 10);

            animsprite.frameTimes[i1] = aword0;
            animsprite.firstCell[i1] = l;
            l += aword0.length;
        }

        return animsprite;
    }

    private AnimSprite()
    {
    }

    /**
     * Shares the sheet and the definition; the animation, frame and timer are its own.
     */
    public AnimSprite(AnimSprite animsprite)
    {
        sheet = animsprite.sheet;
        cellWidth = animsprite.cellWidth;
        cellHeight = animsprite.cellHeight;
        refX = animsprite.refX;
        refY = animsprite.refY;
        frameTimes = animsprite.frameTimes;
        firstCell = animsprite.firstCell;
    }

    /**
     * Choosing the animation already playing keeps its frame, so callers may set it every frame.
     */
    public void setAnimation(int i)
    {
        if(i == animation)
            return;
        animation = i;
        frame = 0;
        timer = 0L;
    }

    public int getAnimation()
    {
        return animation;
    }

    public void setFrame(int i)
    {
        frame = i;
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
    public void update(long l)
    {
        timer += l;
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
     * Draws the current frame with its reference point at (i, j).
     */
    public void draw(Graphics g, int i, int j)
    {
        int k = firstCell[animation] + frame;
        int l = sheet.getWidth() / cellWidth;
        g.drawRegion(sheet, (k % l) * cellWidth, (k / l) * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE, i - refX, j - refY, Graphics.TOP | Graphics.LEFT);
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
