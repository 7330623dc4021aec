import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * A finished arcade game whose score beats an entry goes into the stored table, the
 * high-score form, menu 4 and the next start.
 */
public class HighScoreTest
{

    @Test
    public void aWinningScoreIsEnteredShownStoredAndReadAtTheNextStart()
        throws Exception
    {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameView view = Phone.start("file");
        ResourceLoader loader = view.loader;
        Phone.toMenu(Phone.FIRE);
        Phone.choose(0);
        Phone.playArcade();
        assertEquals(17, GameView.roundState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(9, GameView.roundState);
        int score = GameView.score;
        assertTrue(score > loader.scoreValues[0]);
        Phone.run(600);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        // The game loop ranks the score and opens the high-score form.
        view.startGameThread();
        Display display = Display.getDisplay(loader);
        for(int i = 0; i < 250 && !(display.getCurrent() instanceof Form); i++)
            Thread.sleep(20);
        assertEquals(3, view.getGameState());
        assertEquals("YOU", loader.scoreNames[0]);
        assertEquals(score, loader.scoreValues[0]);
        Form form = (Form)display.getCurrent();
        assertTrue(((StringItem)form.get(0)).getText().startsWith("1. YOU " + score + "\n"));

        view.commandAction(view.closeCommand, form);
        // Back changes state on the command thread.
        view.commandThread.join();
        for(int i = 0; i < 250 && display.getCurrent() != view; i++)
            Thread.sleep(20);
        Phone.hold();
        assertEquals(0, GameView.menuId);
        Phone.choose(4);
        assertEquals(4, GameView.menuId);
        assertTrue(GameView.menuLabels[0].startsWith("YOU "));

        // Back, the only row that can be chosen, then up to the exit row.
        Phone.press(Phone.FIRE);
        Phone.run(1500);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        ResourceLoader next = Phone.start("file").loader;
        assertNotSame(loader, next);
        assertEquals("YOU", next.scoreNames[0]);
        assertEquals(score, next.scoreValues[0]);
        assertEquals(loader.scoreValues[1], next.scoreValues[1]);
    }

    static void delete(File file)
    {
        File files[] = file.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }
}
