/*
 * Starts play, lets the game thread run 300 ms, then covers the canvas with another Form. Polls
 * until suspendedState reaches 2, the game thread is gone and the mode is still 5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Another screen hiding the canvas during play, and the canvas coming back, lead to the
 * pause menu.
 */
public class SuspendTest
{

    @Test
    public void playHiddenByAnotherScreenComesBackInThePauseMenu()
        throws Exception
    {
        GameView view = Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(0);
        Phone.press(Phone.FIRE);
        view.startGameThread();
        Thread.sleep(300);
        Display display = Display.getDisplay(view.loader);
        display.setCurrent(new Form("call"));
        for(int i = 0; i < 250 && view.suspendedState != 2; i++)
            Thread.sleep(20);
        assertEquals(2, view.suspendedState);
        assertNull(view.gameThread);
        assertEquals(5, GameView.gameMode);

        // Making the canvas current again should open pause menu 5 in mode 6 with suspendedState
        // back at -1.
        display.setCurrent(view);
        for(int i = 0; i < 250 && (GameView.menuId != 5 || view.suspendedState != -1); i++)
            Thread.sleep(20);
        assertEquals(5, GameView.menuId);
        assertEquals(6, GameView.gameMode);
        assertEquals(-1, view.suspendedState);
    }
}
