/*
 * Opens About from main menu 0, checks its overlay text, and checks that the right soft key closes
 * it back to menu 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * About shows text 42 with the descriptor's MIDlet-Version and the build date.
 */
public class AboutTest
{

    @Test
    public void aboutShowsTheSuiteVersionFromTheDescriptor()
        throws Exception
    {
        GameView view = Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(5);
        assertTrue(GameView.isOverlayShown());
        // Text 42 plus the version line, with newlines as spaces as the overlay stores them.
        assertEquals((view.getText(42) + "1.0.0\n(2004/12/16 11:11h)").replace('\n', ' '), GameView.overlayText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.run(1000);
        assertFalse(GameView.isOverlayShown());
        assertEquals(0, GameView.menuId);
    }
}
