import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every sound gets an MMAPI player from its loose file, and music off and sound off
 * silence their channels.
 */
public class SoundTest
{

    static final int SOUNDS[] = {
        208, 209, 210, 211, 212, 215, 217, 218, 219, 220, 221, 222
    };

    @Test
    public void playersComeFromTheLooseFilesAndEachChannelFollowsItsOption()
        throws Exception
    {
        GameView view = Phone.start("memory");
        for(int i = 0; i < SOUNDS.length; i++)
            Phone.slot(SOUNDS[i]);
        assertTrue(view.preparedCount <= view.maxPrepared);
        assertTrue(view.cachedBytes <= view.maxCachedBytes);
        Phone.toMenu(Phone.FIRE);

        // Sound on: moving in the menu plays effect 220.
        Phone.press(Phone.DOWN);
        assertEquals(400, Phone.player(220).getState());
        Phone.press(Phone.UP);

        // Music on switches sound off: its loop 209 plays, the menu moves are silent.
        Phone.choose(3);
        Phone.press(Phone.FIRE);
        assertEquals(400, Phone.player(209).getState());
        Phone.press(Phone.DOWN);
        assertEquals(1, GameView.menuSel);
        assertEquals(400, Phone.player(209).getState());
        assertTrue(Phone.player(220) == null || Phone.player(220).getState() != 400);

        // Sound on switches music off and stops its players.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.player(209) == null || Phone.player(209).getState() != 400);
        Phone.press(Phone.DOWN);
        assertEquals(400, Phone.player(220).getState());
    }
}
