/*
 * Opens help from main menu 0, scrolls its overlay down and back up one line, turns to the next
 * page and closes it with the right soft key. It then opens the keys page from row 6, which shows
 * no HUD label, and checks that fire closes it with game mode 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The help pages (text 545, Next to 556) and the keys page (text 511), with scrolling.
 */
public class HelpTest
{

    @Test
    public void helpScrollsTurnsToTheNextPageAndBackClosesIt()
        throws Exception
    {
        Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(2);
        assertTrue(GameView.dialogShown);
        Phone.assertText(545);
        assertTrue((GameView.overlayFlags & 8) != 0);
        Phone.press(Phone.DOWN);
        Phone.run(1000);
        assertEquals(1, GameView.overlayLine);
        Phone.press(Phone.UP);
        Phone.run(1000);
        assertEquals(0, GameView.overlayLine);
        // The left soft key is Next on a help page.
        Phone.press(Phone.LEFT_SOFT);
        Phone.assertText(556);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.run(1000);
        assertFalse(GameView.overlayVisible);
        assertFalse(GameView.dialogShown);
        assertEquals(0, GameView.menuId);

        Phone.choose(6);
        Phone.assertText(511);
        assertNull(GameView.hudLabels[0]);
        Phone.press(Phone.FIRE);
        Phone.run(1000);
        assertFalse(GameView.overlayVisible);
        assertEquals(6, GameView.gameMode);
    }
}
