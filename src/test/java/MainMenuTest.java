import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Main menu 0 moves with wrap-around, skips rows that cannot be chosen and slides out
 * before the next menu comes.
 */
public class MainMenuTest
{

    @Test
    public void selectionWrapsSkipsDeadRowsAndAChosenRowSlidesOutFirst()
        throws Exception
    {
        Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameView.menuSel);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(7, GameView.menuSel);
        Phone.press('8');
        assertEquals(0, GameView.menuSel);
        for(int i = 0; i < 4; i++)
            Phone.press('8');
        // Row 4 is the high-score table; the left soft key activates a row as fire does.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameView.menuId);
        assertEquals(1, GameView.menuAnim);
        Phone.run(2000);
        assertEquals(4, GameView.menuId);
        assertEquals(2, GameView.menuAnim);
        // Only the back row can be chosen, so up and down stay on it.
        int back = GameView.itemCount - 1;
        assertEquals(back, GameView.menuSel);
        Phone.press(Phone.UP);
        assertEquals(back, GameView.menuSel);
        Phone.press(Phone.DOWN);
        assertEquals(back, GameView.menuSel);
    }
}
