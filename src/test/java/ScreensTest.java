/*
 * Opens each LCDUI screen through changeState, checks its content, then sends the close command
 * and waits until the canvas is current again. Screen switches happen on other threads, so current
 * polls the Display up to 250 times at 20 ms, about five seconds. back also joins commandThread
 * before the next open.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The LCDUI screens built at start open through changeState and their Back returns.
 */
public class ScreensTest
{

    @Test
    public void infoAboutSettingsAndHighScoreScreensOpenAndGoBack()
        throws Exception
    {
        GameView view = Phone.start("memory");
        Phone.toMenu(Phone.FIRE);

        Form info = (Form)open(view, 4);
        assertEquals(view.getText(200), ((StringItem)info.get(0)).getText());
        back(view, info);

        Form about = (Form)open(view, 5);
        // The about text begins with string 42 followed directly by the version.
        assertTrue(((StringItem)about.get(0)).getText().startsWith(view.getText(42) + "1.0.0"));
        back(view, about);

        List settings = (List)open(view, 6);
        assertEquals(2, settings.size());
        assertEquals(view.getText(4), settings.getString(1));
        // Selecting row 1 with SELECT_COMMAND turns music on and, through the exclusion, sound
        // off.
        settings.setSelectedIndex(1, true);
        view.commandAction(List.SELECT_COMMAND, settings);
        assertTrue(view.isOptionOn(1));
        assertFalse(view.isOptionOn(0));
        back(view, settings);

        Form scores = (Form)open(view, 3);
        // Entries appear numbered with a space between name and score, highest first.
        assertTrue(((StringItem)scores.get(0)).getText().startsWith("1. CPU 2500\n2. CPU 2000\n"));
        back(view, scores);
        // Backing out of every screen returns to state 2, the main menu state.
        assertEquals(2, view.getGameState());
    }

    static Displayable open(GameView view, int state)
        throws Exception
    {
        view.changeState(state);
        assertEquals(state, view.getGameState());
        return current(view, false);
    }

    static void back(GameView view, Displayable displayable)
        throws Exception
    {
        view.commandAction(view.closeCommand, displayable);
        // Back changes state on the command thread; the next open must not race it.
        view.commandThread.join();
        current(view, true);
    }

    static Displayable current(GameView view, boolean canvas)
        throws Exception
    {
        Display display = Display.getDisplay(view.loader);
        // The loop stops as soon as the view's being current matches canvas, or when the tries run
        // out.
        for(int i = 0; i < 250 && (display.getCurrent() == view) != canvas; i++)
            Thread.sleep(20);
        assertEquals(canvas, display.getCurrent() == view);
        return display.getCurrent();
    }
}
