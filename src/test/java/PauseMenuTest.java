import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The right soft key pauses play into menu 5: continue, quit with its question, and the
 * high scores that return to it.
 */
public class PauseMenuTest
{

    @Test
    public void pauseContinuesTheRoundOrQuitsToTheMainMenu()
        throws Exception
    {
        Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(0);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameView.roundState);
        pause();
        assertEquals(7, GameView.itemCount);

        // High scores, and back to the pause menu.
        Phone.choose(4);
        assertEquals(4, GameView.menuId);
        Phone.press(Phone.FIRE);
        Phone.run(1500);
        assertEquals(5, GameView.menuId);

        // Quit, then no: the pause menu stays.
        Phone.choose(1);
        assertEquals(GameView.gameInstance.getText(41), GameView.overlayText);
        Phone.press(Phone.FIRE);
        Phone.run(1000);
        assertFalse(GameView.isOverlayShown());
        assertEquals(5, GameView.menuId);

        // Continue: the round as it was.
        Phone.choose(0);
        assertEquals(5, GameView.gameMode);
        assertEquals(12, GameView.roundState);

        // Quit, then yes: main menu 0.
        pause();
        Phone.choose(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.run(2500);
        assertEquals(0, GameView.menuId);
        assertEquals(6, GameView.gameMode);
        assertEquals(2, GameView.menuAnim);
    }

    static void pause()
        throws Exception
    {
        Phone.press(Phone.RIGHT_SOFT);
        // Pausing enters state 2 again, which starts a game thread.
        Phone.hold();
        assertEquals(6, GameView.gameMode);
        assertEquals(5, GameView.menuId);
        Phone.run(1000);
    }
}
