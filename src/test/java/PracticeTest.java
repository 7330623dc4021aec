import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The three practice lessons, played without the demo, each with its kick and result.
 */
public class PracticeTest
{

    @Test
    public void theThreeLessonsEachLaunchTheirShotAndLeadBackToTheMainMenu()
        throws Exception
    {
        GameView view = Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(1);
        assertEquals(3, GameView.gameMode);
        assertSame(GameView.shortShotSprite, GameView.playerSprite);
        Phone.run(1000);
        Phone.assertText(557);
        // Fire says no to the demo; the two lesson texts follow.
        closeOverlay();
        assertFalse(GameView.demoMode);
        Phone.run(1000);
        Phone.assertText(501);
        closeOverlay();
        Phone.run(1000);
        Phone.assertText(502);
        closeOverlay();
        assertEquals(2, GameView.roundState);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameView.roundState);
        Phone.run(1000);
        Phone.assertText(506);
        closeOverlay();
        aimAtTheHoop();
        assertEquals(3, GameView.roundState);
        Phone.run(1000);
        Phone.assertText(504);
        closeOverlay();
        stopAt(25);
        Phone.assertText(505);
        Phone.run(1000);
        closeOverlay();
        assertEquals(5, GameView.roundState);
        stopAt(55);
        launch(15);
        result(507);
        Phone.press(Phone.FIRE);

        // Lesson 2 adds the moving reticle.
        assertEquals(2, GameView.gameMode);
        assertSame(GameView.longShotSprite, GameView.playerSprite);
        Phone.run(1000);
        Phone.assertText(512);
        closeOverlay();
        Phone.press(Phone.FIRE);
        assertEquals(4, GameView.roundState);
        Phone.run(1000);
        Phone.assertText(516);
        closeOverlay();
        int x = GameView.aimX;
        Phone.run(90);
        assertTrue(x != GameView.aimX);
        aimAtTheHoop();
        Phone.run(1000);
        Phone.assertText(514);
        closeOverlay();
        stopAt(25);
        Phone.run(1000);
        Phone.assertText(515);
        closeOverlay();
        stopAt(55);
        launch(13);
        result(517);
        Phone.press(Phone.FIRE);

        // Lesson 3 times three presses against the player's animation.
        assertEquals(4, GameView.gameMode);
        Phone.run(1000);
        Phone.assertText(521);
        closeOverlay();
        Phone.run(1000);
        Phone.assertText(522);
        closeOverlay();
        Phone.run(1000);
        Phone.assertText(523);
        closeOverlay();
        Phone.press(Phone.FIRE);
        assertEquals(10, GameView.roundState);
        stopAt(25);
        Phone.run(1000);
        Phone.assertText(524);
        closeOverlay();
        assertEquals(11, GameView.roundState);
        assertEquals(0, GameView.playerSprite.getAnimation());
        stopAt(95);
        Phone.run(1000);
        Phone.assertText(525);
        closeOverlay();
        assertTrue(GameView.kickQueued);
        for(int i = 0; i < 100 && GameView.roundState == 11; i++)
            Phone.run(30);
        assertEquals(5, GameView.roundState);
        assertEquals(0, GameView.playerSprite.getAnimation());
        stopAt(GameView.aimSteps[2]);
        launch(21);
        result(526);
        Phone.press(Phone.FIRE);
        Phone.run(1000);
        Phone.assertText(558);
        closeOverlay();
        Phone.hold();
        assertEquals(6, GameView.gameMode);
        assertEquals(0, GameView.menuId);
        assertEquals(2, view.getGameState());
    }

    /**
     * Fire closes the overlay, and the game runs until it has gone and its follow-up has run.
     */
    static void closeOverlay()
    {
        Phone.press(Phone.FIRE);
        for(int i = 0; i < 100 && GameView.overlayVisible; i++)
            Phone.run(30);
    }

    /**
     * Stops the moving reticle next to the hoop's x, 89.
     */
    static void aimAtTheHoop()
    {
        for(int i = 0; i < 500 && Math.abs(GameView.aimX - 89) > 2; i++)
            Phone.run(30);
        Phone.press(Phone.FIRE);
    }

    /**
     * Lets the power rise from 0 to the target and stops it there.
     */
    static void stopAt(int power)
    {
        Phone.run(power * GameView.aimDelay - 30);
        Phone.press(Phone.FIRE);
    }

    /**
     * The kick plays until its launch frame, where the ball leaves.
     */
    static void launch(int frame)
    {
        assertEquals(6, GameView.roundState);
        for(int i = 0; i < 100 && GameView.roundState == 6; i++)
            Phone.run(30);
        assertEquals(frame, GameView.playerSprite.getFrame());
        assertEquals(7, GameView.roundState);
        assertTrue(GameView.ballLaunched);
    }

    /**
     * The shot ends with a result text of the lesson's block; a basket offers the next lesson.
     */
    static void result(int clean)
    {
        for(int i = 0; i < 300 && !GameView.overlayVisible; i++)
            Phone.run(30);
        Phone.run(1000);
        assertEquals(6, GameView.overlayType);
        assertEquals(1, GameView.shotFlags & 1);
        Phone.assertText(clean);
        closeOverlay();
        assertTrue(GameView.hudVisible);
        assertEquals(2, GameView.hudActions[0]);
    }
}
