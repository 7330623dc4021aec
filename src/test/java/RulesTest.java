/*
 * Drives GameView's scoring, tally, option, overlay, player-cache, rank, resource and sprite logic
 * directly, through one GameView that boot starts once for the whole class. Phone.hold stops the
 * view's own threads, so the tests can change GameView's static fields without them moving
 * underneath. The tests share that view and those statics, so most of them set the fields they
 * depend on before calling in. The helpers shot and tally each stage one event and return the
 * score it produces.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game rules, run on the GameView and ResourceLoader of one started MIDlet whose
 * threads are held.
 */
public class RulesTest
{

    /**
     * Shared by every test, like GameView's statics, so state one test leaves behind can reach the
     * next.
     */
    static GameView view;

    @BeforeClass
    public static void boot()
        throws Exception
    {
        view = Phone.start("memory");
        Phone.hold();
    }

    @Test
    public void endShotScoresBasketsCombosSeriesAndSpeed()
    {
        // Mode 5, practice off and 30 levels, followed by resetState, clear the score, streak and
        // combos before the first shot.
        GameView.gameMode = 5;
        GameView.practiceMode = false;
        GameView.levelCount = 30;
        GameView.resetState();
        // Flag bit 0 alone pays 150. Adding bit 2 (flags 5) gives 100, adding bit 1 (flags 3)
        // gives 50, and adding both (flags 7) gives 25; all four count toward the streak.
        assertEquals(150, shot(1, 1));
        assertEquals(100, shot(5, 2));
        assertEquals(50, shot(3, 3));
        assertEquals(25, shot(7, 4));
        assertEquals(4, GameView.streakCount);
        // Flags 0 score nothing and reset the streak, so the total stays at 150 + 100 + 50 + 25 =
        // 325.
        assertEquals(0, shot(0, 5));
        assertEquals(0, GameView.streakCount);
        assertEquals(325, GameView.score);

        // Three, four and five clean baskets in a row add 150, 300 and 450.
        assertEquals(150, shot(1, 6));
        assertEquals(150, shot(1, 7));
        // The third clean basket returns 300, the 150 basket plus the 150 combo, and bonusType 1
        // marks that combo.
        assertEquals(300, shot(1, 8));
        assertEquals(1, GameView.bonusType);
        assertEquals(450, shot(1, 9));
        assertEquals(600, shot(1, 10));
        assertEquals(0, GameView.comboCounts[0]);
        // A five-combo in three groups running pays the longest series, 3000, and no shorter one.
        for(int i = 11; i < 20; i++)
            shot(1, i);
        // 3600 is the 600 of a five-combo basket plus the 3000 series. Because comboCounts[4] is
        // cleared, that series is paid only once.
        assertEquals(3600, shot(1, 20));
        assertEquals(128, GameView.bonusType);
        assertEquals(0, GameView.comboCounts[4]);

        // Speed level 2 scales a clean basket to 225.
        GameView.shotSpeed = 2;
        // 225 is 150 times 1.5. The speed is then set back to 0 so the later shot is not scaled.
        assertEquals(225, shot(1, 21));
        GameView.shotSpeed = 0;
        assertFalse(GameView.gameFinished);
        // A shot at level 30, equal to levelCount, ends the game even with flags 0 and sets
        // roundState to 15.
        shot(0, 30);
        assertTrue(GameView.gameFinished);
        assertEquals(15, GameView.roundState);
    }

    /**
     * Stages one shot by setting level and shotFlags, then runs endShot. It returns roundScore,
     * which holds only that shot's points, not the running total.
     */
    static int shot(int flags, int level)
    {
        GameView.level = level;
        GameView.shotFlags = flags;
        GameView.endShot(false);
        // A second call for the same shot scores nothing more.
        int score = GameView.score;
        GameView.endShot(false);
        assertEquals(score, GameView.score);
        return GameView.roundScore;
    }

    @Test
    public void skippingTheTallyAddsTheTimeBonusAndOneMultiplier()
    {
        GameView.gameMode = 5;
        // tally(0) gives 9500, so the time bonus adds 1500 to the 8000. Bit 0x40 raises this to
        // 14250 (times 1.5) and 0x100 to 19000 (times 2). With 0x10 and 0x100 together only one
        // multiplier applies: 11875, times 1.25.
        assertEquals(14250, tally(0x40));
        assertEquals("14250", GameView.scoreText);
        assertEquals(9, GameView.roundState);
        assertEquals(11875, tally(0x10 | 0x100));
        assertEquals(19000, tally(0x100));
        assertEquals(9500, tally(0));
    }

    /**
     * Sets roundState 17 with 8000 points and 30999 ms left and stores the bonus bits in
     * bonusCounts[0]. It then sends HUD command 4, which is the tally skip, and returns the
     * resulting score.
     */
    static int tally(int bonus)
    {
        GameView.roundState = 17;
        GameView.score = 8000;
        GameView.roundTimeMs = 30999;
        GameView.bonusCounts[0] = (short)bonus;
        GameView.handleHudCommand(4);
        return GameView.score;
    }

    @Test
    public void soundAndMusicExcludeEachOtherAndOffLeavesTheOtherOff()
    {
        // Turning music on while sound is on switches sound off, both in the option and in the
        // loader flag.
        view.setOptionValue(0, true);
        view.setOptionValue(1, true);
        assertFalse(view.isOptionOn(0));
        assertFalse(view.loader.soundEnabled);
        assertTrue(view.loader.musicEnabled);
        view.setOptionValue(0, true);
        assertFalse(view.isOptionOn(1));
        assertFalse(view.loader.musicEnabled);
        // Sound off does not bring music back, so both options end up off.
        view.setOptionValue(0, false);
        assertFalse(view.isOptionOn(1));
        assertFalse(view.loader.soundEnabled);
    }

    @Test
    public void loadConfigReadsOneFlagPerOptionWhateverTheRecordLength()
    {
        // The first load is expected to give sound on and music off.
        view.loadConfig();
        assertTrue(view.isOptionOn(0));
        assertFalse(view.isOptionOn(1));
        // Each character sets the option at its position, with '0' for off and '1' for on.
        view.loader.writeRecord("cfg", "01", true);
        view.loadConfig();
        assertFalse(view.isOptionOn(0));
        assertTrue(view.isOptionOn(1));
        view.loader.writeRecord("cfg", "10", true);
        view.loadConfig();
        // A short record leaves the other options as they were.
        view.loader.writeRecord("cfg", "0", true);
        view.loadConfig();
        assertFalse(view.isOptionOn(0));
        assertFalse(view.isOptionOn(1));
        // Characters beyond the option count are ignored.
        view.loader.writeRecord("cfg", "01x1", true);
        view.loadConfig();
        assertFalse(view.isOptionOn(0));
        assertTrue(view.isOptionOn(1));
    }

    @Test
    public void theOverlayBreaksAtNewlinesAndCutsAWordWiderThanTheArea()
    {
        // The area is 176 by 208 in the bold font, and the run of W is wider than that area.
        GameView.setOverlay(0, 0, 176, 208, GameView.fontBold, 0, 0xffffff, 33);
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        String text = "Two\nlines " + word + " end";
        GameView.showOverlay(-1, text);
        // Newlines become spaces in overlayText, so line breaks exist only in lineStarts.
        assertEquals(text.replace('\n', ' '), GameView.overlayText);
        assertEquals("Two ", line(0));
        assertEquals("lines ", line(1));
        StringBuffer stringbuffer = new StringBuffer();
        // line(i) reads lineStarts[i + 1], so the last index it can use is overlayLineCount - 2.
        for(int i = 0; i < GameView.overlayLineCount - 1; i++)
        {
            assertTrue(GameView.overlayFont.stringWidth(line(i).trim()) <= GameView.textAreaW);
            stringbuffer.append(line(i));
        }

        // The two leading lines, the split word and the word "end" need at least four lines.
        assertTrue(GameView.overlayLineCount - 1 >= 4);
        // Joining the lines rebuilds the whole text, which shows that breaking neither drops nor
        // adds characters.
        assertEquals(GameView.overlayText, stringbuffer.toString());
    }

    static String line(int i)
    {
        // A line runs from its own start to the next line's start, so any trailing space stays on
        // the line.
        return GameView.overlayText.substring(GameView.lineStarts[i], GameView.lineStarts[i + 1]);
    }

    @Test
    public void thePlayerCacheEvictsTheLeastUsedWithinItsLimits()
        throws Exception
    {
        // The limits are saved here and restored later, because the view is shared with the other
        // tests.
        int max = view.maxPrepared;
        int bytes = view.maxCachedBytes;
        view.maxPrepared = 2;
        // A high use count lets 217 outlive 218 when the limit of two prepared players forces an
        // eviction.
        view.playerUses[Phone.slot(217)] = 50;
        int a = view.preparePlayer(217);
        int b = view.preparePlayer(218);
        int c = view.preparePlayer(219);
        assertTrue(view.preparedCount <= 2);
        // 300 is the MMAPI PREFETCHED state.
        assertEquals(300, view.players[a].getState());
        assertEquals(300, view.players[c].getState());
        assertNull(view.players[b]);
        // 218 loses its player but keeps its stream, so it can be prepared again without
        // reloading.
        assertNotNull(view.streams[b]);

        // Over the byte budget, the least used loaded player is closed and its data dropped.
        view.maxPrepared = max;
        // A budget 20 bytes under the current total forces at least one eviction when 218 is
        // prepared again.
        view.maxCachedBytes = view.cachedBytes - 20;
        view.preparePlayer(218);
        assertTrue(view.cachedBytes <= view.maxCachedBytes);
        // 219 is the least used loaded player, so it is closed and its stream dropped, while 217
        // and the just-used 218 keep their streams.
        assertNull(view.players[c]);
        assertNull(view.streams[c]);
        assertNotNull(view.streams[a]);
        assertNotNull(view.streams[b]);
        view.maxCachedBytes = bytes;
    }

    @Test
    public void getRankEntersAScoreThatBeatsAnEntryAndStoresTheTable()
    {
        ResourceLoader loader = view.loader;
        // 500 beats no entry, so no scores record is written.
        assertEquals(1, loader.getRank(500));
        assertNull(loader.readRecord("scores"));
        assertEquals(3, loader.getRank(1200));
        assertEquals(3, loader.getRank(9000));
        assertEquals(1, loader.getRank(100));
        // The stored table keeps five name:score lines in descending order; 100 changed nothing.
        assertEquals("YOU:9000\nCPU:2500\nCPU:2000\nCPU:1500\nYOU:1200\n", loader.readRecord("scores"));
    }

    @Test
    public void idsTheFilesDoNotHoldGiveNull()
    {
        assertNull(ResourceLoader.loadResource(5));
        assertNull(view.loader.getString(7));
        assertNull(ResourceLoader.loadFile("/_7.png"));
        // Id 19 is held in the files and loads 78 bytes.
        assertEquals(78, ResourceLoader.loadResource(19).length);
    }

    @Test
    public void aSpriteMovesAtMostOneFrameATickAndLoops()
    {
        AnimSprite sprite = new AnimSprite(GameView.longShotSprite);
        sprite.setAnimation(6);
        sprite.setFrame(0);
        short times[] = sprite.getFrameTimes()[6];
        // One millisecond short of the first frame time leaves frame 0; the next millisecond
        // reaches it.
        sprite.update(times[0] - 1);
        assertEquals(0, sprite.getFrame());
        sprite.update(1);
        assertEquals(1, sprite.getFrame());
        // A slow tick still moves one frame only.
        for(int i = 2; i < times.length; i++)
        {
            sprite.update(5000);
            assertEquals(i, sprite.getFrame());
        }

        // The last frame reports finished, and the next update wraps back to frame 0.
        assertTrue(sprite.isFinished());
        sprite.update(5000);
        assertEquals(0, sprite.getFrame());
    }
}
