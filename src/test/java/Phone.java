import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Test helper: boots the suite in MicroEmulator's headless phone and drives the GameView that the
 * MIDlet created, with the key codes of MicroEmulator's default phone.
 */
public class Phone
{

    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameView view;

    /**
     * Starts the MIDlet (again, for a restart) and waits until the splash has loaded everything.
     */
    static GameView start(String rms)
        throws Exception
    {
        // GameView's static fonts need the phone, so the class is not touched before the first start.
        GameView old = view;
        Headless.main(new String[] {
            "--rms", rms, "--propertiesjad", "suite.jad", "--appclassloader", "system", "ResourceLoader"
        });
        for(int i = 0; GameView.gameInstance == null || GameView.gameInstance == old || !GameView.gameInstance.initialized; i++)
        {
            if(i > 1500)
                throw new AssertionError("the splash never finished loading");
            Thread.sleep(20);
        }
        view = GameView.gameInstance;
        return view;
    }

    /**
     * Any key leaves the splash for main menu 0. Waits in real time for the slide-in, then takes
     * the clock from the game thread so that the test drives the updates itself.
     */
    static void toMenu(int key)
        throws Exception
    {
        press(key);
        for(int i = 0; GameView.menuAnim != 2; i++)
        {
            if(i > 500)
                throw new AssertionError("menu 0 never slid in");
            Thread.sleep(20);
        }
        hold();
    }

    /**
     * Stops the game thread, which leaves its loop at the next pass, so that run drives the game.
     */
    static void hold()
        throws Exception
    {
        view.stopThreads();
        Thread.sleep(80);
    }

    /**
     * One game-loop pass every 30 ms of game time: the update, then the frame.
     */
    static void run(int ms)
    {
        for(int i = 0; i < ms; i += 30)
        {
            view.updateGame(30);
            view.refresh();
        }
    }

    static void press(int key)
    {
        view.keyPressed(key);
        view.keyReleased(key);
    }

    /**
     * Moves the selection of the menu on screen to row and activates it, then lets it slide out.
     */
    static void choose(int row)
    {
        for(int i = 0; i < 12 && GameView.menuSel != row; i++)
            press(DOWN);
        press(FIRE);
        run(2000);
    }

    /**
     * One arcade shot: down starts the speed gauge, fire is held until the power reaches the
     * target and released, and the ball is launched and flies until the shot is scored.
     */
    static void shoot()
    {
        press(DOWN);
        run(1100);
        view.keyPressed(FIRE);
        run(GameView.aimTarget * GameView.aimDelay);
        view.keyReleased(FIRE);
        for(int i = 0; i < 100 && GameView.roundState == 6; i++)
            run(30);
        for(int i = 0; i < 300 && (GameView.shotFlags & 0x20) == 0; i++)
            run(30);
        run(300);
    }

    /**
     * A whole arcade game from round state 2 to the tally.
     */
    static void playArcade()
    {
        press(FIRE);
        while(GameView.level < GameView.levelCount && GameView.roundState < 15)
            shoot();
        for(int i = 0; i < 200 && GameView.roundState != 17; i++)
            run(30);
    }

    /**
     * The overlay is up with text id, its newlines turned to spaces as showOverlay stores it.
     */
    static void assertText(int id)
    {
        assertTrue(GameView.isOverlayShown());
        assertEquals(view.getText(id).replace('\n', ' '), GameView.overlayText);
    }

    /**
     * The player slot that GameView keeps for sound id.
     */
    static int slot(int id)
    {
        for(int i = 0; i < view.playerCount; i++)
            if(view.playerIds[i] == id)
                return i;

        fail("no player for sound " + id);
        return -1;
    }

    static Player player(int id)
    {
        return view.players[slot(id)];
    }
}
