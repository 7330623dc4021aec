/*
 * Starts the suite, reaches main menu 0 and checks that the exit row ends the MIDlet, which is
 * then no longer current and has no context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The exit row of menu 0 ends the MIDlet.
 */
public class ExitTest
{

    @Test
    public void theExitRowDestroysTheMidlet()
        throws Exception
    {
        GameView view = Phone.start("memory");
        Phone.toMenu(Phone.FIRE);
        assertSame(view.loader, MIDletBridge.getCurrentMIDlet());
        // Up from row 0 wraps to the last row, whose action is 7.
        Phone.press(Phone.UP);
        assertEquals(7, GameView.menuActions[GameView.menuSel]);
        Phone.press(Phone.FIRE);
        assertNotSame(view.loader, MIDletBridge.getCurrentMIDlet());
        assertNull(MIDletBridge.getMIDletContext(view.loader));
    }
}
