import static org.junit.Assert.*;

import org.junit.Test;

/**
 * An arcade shot from the first spot, through the speed gauge and the held power, and the
 * clock that ends the game.
 */
public class ArcadeTest
{

    @Test
    public void aShotOnTargetPowerIsACleanBasketAndTheClockThenEndsTheGame()
        throws Exception
    {
        GameView view = Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.choose(0);
        assertEquals(5, GameView.gameMode);
        assertEquals(30, GameView.levelCount);
        assertEquals(2, GameView.roundState);
        assertEquals(130000, GameView.roundTimeMs);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameView.roundState);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameView.gaugePhase);
        Phone.run(1100);
        assertEquals(13, GameView.roundState);
        assertEquals(GameView.slotPositions[0], GameView.playerX);
        view.keyPressed(Phone.FIRE);
        assertEquals(14, GameView.roundState);
        assertEquals(1, GameView.level);
        Phone.run(660);
        view.keyReleased(Phone.FIRE);
        assertEquals(6, GameView.roundState);
        assertTrue(GameView.timerRunning);
        for(int i = 0; i < 100 && GameView.roundState == 6; i++)
            Phone.run(30);
        assertEquals(7, GameView.roundState);
        assertTrue(GameView.ballLaunched);
        for(int i = 0; i < 300 && (GameView.shotFlags & 0x20) == 0; i++)
            Phone.run(30);
        assertEquals(1, GameView.shotFlags & 1);
        assertEquals(150, GameView.score);
        assertTrue(GameView.roundTimeMs < 130000);

        // With no further shot the clock runs out: state 16, and fire goes on to the tally.
        for(int i = 0; i < 5000 && GameView.roundState != 16; i++)
            Phone.run(30);
        assertEquals(16, GameView.roundState);
        assertEquals(0, GameView.roundTimeMs);
        assertTrue(GameView.gameFinished);
        Phone.press(Phone.FIRE);
        assertEquals(17, GameView.roundState);
    }
}
