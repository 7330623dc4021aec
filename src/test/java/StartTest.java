import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The MIDlet starts the one GameView, restores the options and runs the splash into the
 * main menu.
 */
public class StartTest
{

    @Test
    public void splashLoadsEverythingThenAnyKeyOpensTheMainMenu()
        throws Exception
    {
        GameView view = Phone.start("memory");
        assertEquals(7, view.getGameState());
        assertEquals(100, view.loadPercent);
        assertSame(view, ((ResourceLoader)GameView.resources).gameView);
        // No record stored: sound on, and music switched off by the exclusion.
        assertTrue(view.isOptionOn(0));
        assertFalse(view.isOptionOn(1));
        Object assets[] = {
            GameView.ballSprite, GameView.gaugeSprite, GameView.selectorSprite, GameView.arrowImage, GameView.longShotSprite,
            GameView.goalImage, GameView.goalSprite, GameView.boardImage, GameView.panelImage, GameView.timerDigits,
            GameView.scoreDigits, GameView.shortShotSprite, GameView.impactSprite, GameView.powerBar, GameView.powerFill,
            GameView.gaugeBack, GameView.menuBackground, GameView.smallFontSheet, GameView.largeFontSheet, GameView.charWidths
        };
        for(int i = 0; i < assets.length; i++)
            assertNotNull("asset " + i, assets[i]);
        // Sound 208 was started on load, looping.
        assertTrue(view.playerReleaseWhenDone[Phone.slot(208)]);
        assertEquals(400, Phone.player(208).getState());

        Phone.toMenu('3');
        assertEquals(2, view.getGameState());
        assertEquals(6, GameView.gameMode);
        assertEquals(0, GameView.menuId);
        assertEquals(GameView.centerX, GameView.menuX[0]);
    }
}
