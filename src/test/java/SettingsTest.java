/*
 * Deletes the emulator data under the user home so no record remains, starts with "file" storage,
 * turns music on in menu 3 and exits through the main menu. A second start must then restore the
 * options from the stored record.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Menu 3 toggles music and sound, which exclude each other; the options are stored at exit
 * and restored at the next start.
 */
public class SettingsTest
{

    @Test
    public void musicOnSwitchesSoundOffAndBothSurviveARestart()
        throws Exception
    {
        HighScoreTest.delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameView view = Phone.start("file");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(3);
        assertEquals(3, GameView.menuId);
        // Each label joins an option name, 120 or 121, with a state text, and the state texts 123
        // and 122 swap after FIRE.
        assertEquals(view.getText(120) + " " + view.getText(123), GameView.menuLabels[0]);
        assertEquals(view.getText(121) + " " + view.getText(122), GameView.menuLabels[1]);
        Phone.press(Phone.FIRE);
        assertTrue(view.isOptionOn(1));
        assertFalse(view.isOptionOn(0));
        assertTrue(view.loader.musicEnabled);
        assertFalse(view.loader.soundEnabled);
        assertEquals(view.getText(120) + " " + view.getText(122), GameView.menuLabels[0]);
        assertEquals(view.getText(121) + " " + view.getText(123), GameView.menuLabels[1]);
        // Item 2 returns to menu 0; UP then FIRE leaves through the main menu and writes "01",
        // sound off and music on.
        Phone.choose(2);
        assertEquals(0, GameView.menuId);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("01", view.loader.readRecord("cfg"));

        GameView next = Phone.start("file");
        assertNotSame(view, next);
        assertTrue(next.isOptionOn(1));
        assertFalse(next.isOptionOn(0));
        assertFalse(next.loader.soundEnabled);
    }
}
