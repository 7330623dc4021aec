import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * PlayerListener lets playerUpdate free players marked release-when-done. Runnable gives one run()
 * that every thread started here enters. CommandListener receives the form, list and soft-key
 * commands.
 */
public class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener
{

    /**
     * super(false) keeps game-action keys delivered to keyPressed and keyReleased instead of
     * suppressing them; all further setup runs through initGame, which can throw IOException while
     * loading key data.
     */
    public GameView(ResourceLoader resourceLoader)
        throws IOException
    {
        super(false);
        initGame(resourceLoader);
    }

    /**
     * Stores the loader used for Display lookups, records and sound flags, and fetches the
     * Graphics of the GameCanvas off-screen buffer that refresh draws into.
     */
    public void setLoader(ResourceLoader resourceLoader)
    {
        loader = resourceLoader;
        // Full-screen mode is switched on before the viewport is measured, so the viewport is
        // taken after the mode change.
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        screenGraphics = getGraphics();
    }

    /**
     * Draws one frame into the off-screen buffer and pushes it to the display. Callers include the
     * game loop, the splash blink loop, setLoadPercent, loadSplash, addLoadProgress and
     * enterState, so it can run on several threads; drawFrame is synchronized for that reason.
     */
    public void refresh()
    {
        try
        {
            drawFrame(screenGraphics);
            flushGraphics();
        }
        catch(Exception e)
        {
            // A failed frame is dropped and the buffer Graphics is fetched again for the next
            // call.
            screenGraphics = getGraphics();
        }
    }

    /**
     * All drawing goes through refresh into the off-screen buffer. The phone's flushGraphics shows
     * it through a repaint, so this draws the buffer.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
    }

    /**
     * Only a size change drops the int buffers; a new origin alone keeps them.
     */
    public void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        if(width != viewWidth || height != viewHeight)
        {
            backBuffer = null;
            buffer = null;
        }
        viewWidth = width;
        viewHeight = height;
    }

    public int getWidth()
    {
        return super.getWidth();
    }

    /**
     * Reports a fixed 208 rather than the canvas height; this equals baseY, and the prompt,
     * overlay and projection layout all rely on it.
     */
    public int getHeight()
    {
        return 208;
    }

    /**
     * Display is looked up from the loader, so setLoader must have run; the duration is narrowed
     * to int for Display.vibrate.
     */
    public void vibrate(long l1)
    {
        Display.getDisplay(loader).vibrate((int)l1);
    }

    /**
     * Empty hook; applyOption calls it when the fourth option changes.
     */
    public void onOptionChanged(int index, boolean on)
    {
    }

    /**
     * Loading-bar and prompt geometry follow the screen width. On a 176-pixel-wide screen the bar
     * spans x 58 to 115 at y 158 and is 6 pixels high, and the 10x7 prompt sits at (166, 201).
     */
    public void loadGame(ResourceLoader resourceLoader)
        throws IOException
    {
        setLoader(resourceLoader);
        // Key data is read as a raw resource by id; a null result is stored as it is.
        keyData = ResourceLoader.loadResource(5);
        // Bar and prompt coordinates depend on getWidth, so setLoader must have switched to full
        // screen first.
        barX = getWidth() / 3;
        barY = 158;
        barWidth = getWidth() / 3;
        barHeight = 6;
        barColor = 0xffffff;
        bgColor = 0;
        promptWidth = 10;
        promptHeight = 7;
        promptX = getWidth() - promptWidth;
        promptY = getHeight() - promptHeight;
        // keyCodes slots 14 and 15 map to KEY_BITS 16384 and 32768, so presses of these two codes
        // arrive as those bits, which handleKeys and the HUD test.
        keyCodes[14] = -7;
        keyCodes[15] = -6;
        // countOptions allocates optionValues, so loadConfig, applyOption and isOptionOn can only
        // run after this call.
        countOptions();
    }

    /**
     * Gives indices 0 and 1 to the first two options and adds one slot per extra option; the third
     * and fourth indices stay -1. With no extras the result is 2, and optionValues is a fresh
     * all-false array of that size.
     */
    int countOptions()
    {
        int i = 0;
        firstOptionIndex = i++;
        secondOptionIndex = i++;
        if(extraOptions != null)
            i += extraOptions.length;
        optionValues = new boolean[i];
        return i;
    }

    public boolean[] getOptionValues()
    {
        return optionValues;
    }

    /**
     * Reads the "cfg" record as one character per option, '1' meaning on; without a record it uses
     * "1111". Only the first min(record length, option count) values are set, so a short record
     * leaves the rest false and extra characters are ignored. For example "10" with two options
     * gives option 0 on and option 1 off.
     */
    void loadConfig()
    {
        String record = loader.readRecord("cfg");
        if(record == null)
            record = "1111";
        for(int i = 0; i < Math.min(record.length(), optionValues.length); i++)
            optionValues[i] = record.charAt(i) == '1';

        // Because applyOptions is handed optionValues itself, a value that applyOption's
        // sound/music exclusion switches off mid-walk is read back as off when its own turn comes.
        applyOptions(optionValues);
    }

    /**
     * Writes the inverse of loadConfig, one character per option in index order: option 0 on and
     * option 1 off gives "10".
     */
    void saveConfig()
    {
        String record = "";
        for(int i = 0; i < optionValues.length; i++)
            record = record + (optionValues[i] ? '1' : '0');

        loader.writeRecord("cfg", record, true);
    }

    /**
     * Walks from the last index down to 0 through setOptionValue, so when a settings list exists
     * each entry's icon is refreshed too.
     */
    public void applyOptions(boolean aflag[])
    {
        for(int i = aflag.length - 1; i >= 0; i--)
            setOptionValue(i, aflag[i]);

    }

    /**
     * Stores the value, then mirrors it into the loader flag that the sound code reads;
     * optionValues alone does not gate sound.
     */
    public void applyOption(int index, boolean on)
    {
        optionValues[index] = on;
        if(index == firstOptionIndex)
        {
            loader.soundEnabled = on;
            // Options 0 and 1 exclude each other: switching one on turns the other off when its
            // loader flag is set. The nested call passes false, so it cannot recurse back here.
            if(on && secondOptionIndex != -1 && loader.musicEnabled)
                setOptionValue(secondOptionIndex, false);
            // Switching either sound option off calls stopSounds, which stops every player
            // whatever channel number it is given.
            if(!on)
                stopSounds(1);
        } else
        if(index == secondOptionIndex)
        {
            loader.musicEnabled = on;
            if(on && firstOptionIndex != -1 && loader.soundEnabled)
                setOptionValue(firstOptionIndex, false);
            if(!on)
                stopSounds(0);
        } else
        if(index == thirdOptionIndex)
            loader.vibrationEnabled = on;
        else
        if(index == fourthOptionIndex)
        {
            loader.extraEnabled = on;
            onOptionChanged(0, on);
        }
    }

    public boolean isOptionOn(int i)
    {
        return optionValues[i];
    }

    /**
     * First tries a PNG named "/_" plus the upper-case hex id: id 46 gives "/_2E.png" and id -1
     * gives "/_FFFFFFFF.png". Any failure falls back to raw bytes from
     * ResourceLoader.loadResource, and IOException is thrown only when both sources fail.
     */
    public Image loadImage(int i)
        throws IOException
    {
        try
        {
            return Image.createImage("/_" + Integer.toHexString(i).toUpperCase() + ".png");
        }
        catch(Exception e) { }
        byte data[] = ResourceLoader.loadResource(i);
        if(data != null)
            return Image.createImage(data, 0, data.length);
        else
            throw new IOException();
    }

    /**
     * Integer division: 45 frames per second gives a 22 ms budget; an argument of 0 throws
     * ArithmeticException.
     */
    public void setFrameRate(int i)
    {
        sleepTime = 1000 / i;
    }

    /**
     * Each worker thread compares itself with its field on every loop pass, so stopThreads
     * clearing the field, or a replacement thread being stored, makes the old thread leave at its
     * next check.
     */
    public void threadMain()
    {
        Thread thread = Thread.currentThread();
        if(thread == splashThread)
        {
            // Loading runs once. initialized stays false if initAssets throws, so a later splash
            // thread tries the load again. A splash thread started by showNotify while an earlier
            // one still loads waits for it here.
            synchronized(loader)
            {
                if(!initialized)
                {
                    loadSplash();
                    try
                    {
                        initAssets();
                        initialized = true;
                    }
                    catch(Exception e) { }
                    // The continue command, when present, is added only after this first load
                    // attempt, so it cannot be used before assets exist.
                    if(continueCommand != null)
                        addCommand(continueCommand);
                }
            }
            // Blinks the key prompt every 250 ms for as long as this thread is still the current
            // splash thread.
            while(Thread.currentThread() == splashThread)
            {
                try
                {
                    Thread.sleep(250L);
                }
                catch(Exception e) { }
                blink = !blink;
                refresh();
            }
        } else
        if(thread == gameThread)
        {
            synchronized(this)
            {
                // The prompt patch and bar image are drawn only on the splash, so the game thread
                // frees them before its first frame and asks for a collection.
                promptPatch = null;
                progressBar = null;
                System.gc();
            }
            runGameLoop();
        }
    }

    /**
     * Redraws at once because the loading work runs on the same splash thread that would otherwise
     * refresh the screen.
     */
    public void setLoadPercent(int i)
    {
        loadPercent = i;
        refresh();
    }

    /**
     * Fills with bgColor and centres the logo by hand, since anchor 20 is TOP|LEFT.
     */
    private final void paintLoading(Graphics g)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(logo != null)
            g.drawImage(logo, (getWidth() - logo.getWidth()) / 2, (getHeight() - logo.getHeight()) / 2, 20);
    }

    /**
     * States 7 and 9 are the splash. While loading, the bar shows progress; once loading ends, the
     * logo patch and the blinking prompt are drawn. Every other state draws the game. Synchronized
     * so it never overlaps the image release in threadMain.
     */
    public synchronized void drawFrame(Graphics g)
    {
        // Resets the clip every frame because tile drawing and the gauge leave narrowed clips
        // behind.
        g.setClip(0, 0, getWidth(), getHeight());
        if(gameState == 7 || gameState == 9)
        {
            if(logo != null)
                paintLoading(g);
            if(initialized)
            {
                if(progressBar != null)
                    g.drawImage(progressBar, barX, barY, 20);
                drawKeyPrompt(g);
            } else
            if(loadPercent > 0)
            {
                g.setColor(barColor);
                // The fill covers (loadPercent - 1) percent of barWidth: on a 176-wide screen
                // barWidth is 58, so 50 percent fills 28 pixels and 100 percent fills 57.
                g.fillRect(barX, barY, ((loadPercent - 1) * barWidth) / 100, barHeight);
                g.setColor(bgColor);
                // The outline is drawn in the background colour over the fill, framing it against
                // the logo.
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        } else
        {
            paintGame(g);
        }
    }

    /**
     * With blink on and no back command, draws a five-row downward triangle: row i spans promptX+i
     * to promptX+8-i, from 9 pixels down to 1, with a background-coloured copy one pixel down and
     * right as a shadow. Otherwise the saved logo patch is drawn over the same 10x7 area, erasing
     * the triangle.
     */
    public void drawKeyPrompt(Graphics g)
    {
        if(blink && backCommand == null)
        {
            for(int i = 0; i < 5; i++)
            {
                g.setColor(bgColor);
                g.drawLine(promptX + i + 1, promptY + i + 1, (promptX + 9) - i, promptY + i + 1);
                g.setColor(barColor);
                g.drawLine(promptX + i, promptY + i, (promptX + 8) - i, promptY + i);
            }

        } else
        if(promptPatch != null)
            g.drawImage(promptPatch, promptX, promptY, 20);
    }

    /**
     * Shows image 0 for two seconds, then switches to image 2. It copies the parts of image 2 that
     * lie under the progress bar and under the prompt into small images, so drawing those images
     * later restores the logo beneath them. A failure in either step is ignored and leaves
     * whatever had loaded.
     */
    public void loadSplash()
    {
        try
        {
            logo = loadImage(0);
            refresh();
            // Holds the first image for two seconds on the splash thread before the second image
            // and the loading begin.
            Thread.sleep(2000L);
        }
        catch(Exception e) { }
        try
        {
            logo = loadImage(2);
            progressBar = Image.createImage(barWidth, barHeight);
            Graphics barGraphics = progressBar.getGraphics();
            // Each patch is filled with bgColor first so any area outside the logo matches what
            // paintLoading draws there.
            barGraphics.setColor(bgColor);
            barGraphics.fillRect(0, 0, barWidth, barHeight);
            // Drawing the logo at its centred screen position minus the bar origin reproduces
            // exactly the pixels under the bar.
            barGraphics.drawImage(logo, (getWidth() - logo.getWidth()) / 2 - barX, (getHeight() - logo.getHeight()) / 2 - barY, 20);
            promptPatch = Image.createImage(promptWidth, promptHeight);
            Graphics promptGraphics = promptPatch.getGraphics();
            promptGraphics.setColor(bgColor);
            promptGraphics.fillRect(0, 0, promptWidth, promptHeight);
            promptGraphics.drawImage(logo, (getWidth() - logo.getWidth()) / 2 - promptX, (getHeight() - logo.getHeight()) / 2 - promptY, 20);
            refresh();
        }
        catch(Exception e) { }
    }

    /**
     * Maps the current score to a state number through the loader; runGameLoop hands the result
     * straight to changeState when a quit is requested.
     */
    public int getRank()
    {
        return loader.getRank(getScore());
    }

    public void runGameLoop()
    {
        lastTime = System.currentTimeMillis();
        // Resuming a game suspended in state 2 continues the loop only if updated was set;
        // otherwise it takes the pause path through changeState(8) and this thread ends.
        if(suspendedState == 2)
        {
            suspendedState = -1;
            if(!updated)
            {
                changeState(8);
                return;
            }
            updated = false;
        }
        while(Thread.currentThread() == gameThread)
        {
            long l = System.currentTimeMillis();
            // Elapsed milliseconds since the last frame; totalTime accumulates them for the blink.
            long l1 = (int)(l - lastTime);
            lastTime = l;
            totalTime += l1;
            // blink is on during even quarter-seconds of totalTime, a 500 ms period: 0–249 ms on,
            // 250–499 ms off.
            blink = (totalTime / 250L & 1L) == 0L;
            // pauseGame sets quitRequested; the loop leaves through changeState(getRank()) and
            // records state 1 for restoreState.
            if(quitRequested)
            {
                changeState(getRank());
                resumeState = 1;
                return;
            }
            try
            {
                // Any exception from the update ends this thread's loop for good, without a final
                // refresh.
                updateGame(l1);
            }
            catch(Exception e)
            {
                return;
            }
            // Press bits gathered by keyPressed between frames are cleared after each update; held
            // bits persist until keyReleased.
            keyPressedMask = 0L;
            refresh();
            try
            {
                // Sleeps what is left of the frame budget but at least 5 ms: with a 22 ms budget
                // and a 30 ms frame the remainder is negative, so it still sleeps 5.
                if(sleepTime > 0)
                    Thread.sleep(Math.max(5L, sleepTime - (System.currentTimeMillis() - l)));
                else
                    Thread.yield();
            }
            catch(Exception e) { }
        }
    }

    public int getGameState()
    {
        return gameState;
    }

    /**
     * onScreen records whether this canvas is the current screen. hideNotify suspends only when it
     * was. The screen already shown is not set again: the phone would follow its showNotify with a
     * hideNotify and so stop the thread just started.
     */
    public void showDisplayable(Displayable displayable)
    {
        Display display = Display.getDisplay(loader);
        boolean flag = displayable != currentDisplayable;
        currentDisplayable = displayable;
        onScreen = displayable == this;
        if(display != null && flag)
            display.setCurrent(displayable);
    }

    /**
     * Central screen switch. It records the old state for restoreState, stops both worker threads
     * by clearing their fields, clears key masks and the quit flag, shows the screen for i, and
     * finally stores i as gameState. State 1 and 8 show the main menu list, 2 the game canvas with
     * a new game thread, 3 scores, 4 info, 5 about, 6 settings, 7 and 9 the splash.
     */
    public void enterState(int i)
    {
        resumeState = gameState;
        stopThreads();
        keyPressedMask = 0L;
        keyHeldMask = 0L;
        quitRequested = false;
        switch(i)
        {
        case 1:
            // On the canvas the continue command is swapped for the back command.
            if(continueCommand != null)
            {
                removeCommand(continueCommand);
                addCommand(backCommand);
            }
            // falls through

        case 8:
            logo = null;
            onReset();
            showMainMenu();
            break;

        case 2:
            // Only before a game has started: hasSavedGame returns false, so resetRound runs.
            if(!hasStarted)
                if(!hasSavedGame())
                    resetRound();
                else
                    clearPauseMenu();
            // resumeState 8 makes a later close or cancel go back through the pause path of
            // changeState.
            resumeState = 8;
            showGameScreen();
            // hasStarted stays true until pauseGame clears it, so re-entering state 2 does not
            // reset the round.
            hasStarted = true;
            startGameThread();
            break;

        case 3:
            showHighScores();
            break;

        case 4:
            showInfoForm();
            break;

        case 5:
            showAboutForm();
            break;

        case 6:
            showSettingsList();
            break;

        case 9:
            try
            {
                // Loads the image with id -1 as the logo; on failure the previous logo stays.
                logo = loadImage(-1);
            }
            catch(Exception e) { }
            // gameState is set before this refresh so drawFrame takes the splash branch for the
            // first frame.
            gameState = i;
            refresh();
            // falls through

        case 7:
            // Both splash states show the canvas and start a fresh splash thread; if initialized
            // is already true, threadMain skips loading and only blinks.
            showDisplayable(this);
            splashThread = new Thread(this);
            splashThread.start();
            break;

        default:
            break;
        }
        gameState = i;
    }

    public void onIdle(long l)
    {
        handleKeys(l);
    }

    public void onTick(long l)
    {
    }

    /**
     * On the splash (state 7) any key goes to state 1 once loading has finished. During play
     * gameState is 2, and bit 16384 or 8192 takes the pause path through changeState(8).
     */
    public void handleKeys(long l)
    {
        if(gameState == 7)
        {
            if(initialized)
                changeState(1);
        } else
        if(gameState == 2 && ((l & 16384L) > 0L || (l & 8192L) > 0L))
            changeState(8);
    }

    public long getHeldKeys()
    {
        return keyHeldMask;
    }

    /**
     * ORs the KEY_BITS entry of every keyCodes slot matching the code, so one code can set several
     * bits: KEY_STAR sits in slots 10 and 22 and yields 1024 | 0x400000, and -5 in slots 20 and 21
     * yields 0x300000. An unmatched code gives 0.
     */
    int keyToBits(int i)
    {
        int j = 0;
        for(int k = 0; k < keyCodes.length; k++)
            if(i == keyCodes[k])
                j |= KEY_BITS[k];

        return j;
    }

    /**
     * Runs on the system event thread, so onKeyPressed changes game state while the game thread
     * may be inside updateGame.
     */
    public void keyPressed(int i)
    {
        int j = keyToBits(i);
        keyPressedMask |= j;
        keyHeldMask |= j;
        if(j != 0)
            onKeyPressed(j);
    }

    /**
     * Clears only the held bits; press bits wait for the game loop to clear them.
     */
    public void keyReleased(int i)
    {
        int j = keyToBits(i);
        keyHeldMask &= ~j;
        if(j != 0)
            onKeyReleased(j);
    }

    public void keyRepeated(int i)
    {
    }

    /**
     * Storing the new thread retires any older game thread at its next loop check.
     */
    void startGameThread()
    {
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MIN_PRIORITY);
        gameThread.start();
    }

    /**
     * Goes through changeState, so a stored 1 or 8 becomes the in-game menu on the canvas.
     */
    public void restoreState()
    {
        changeState(resumeState);
    }

    /**
     * Only clears the fields; each thread leaves at its next identity check, and one asleep
     * finishes its sleep first.
     */
    public void stopThreads()
    {
        gameThread = null;
        splashThread = null;
    }

    public void exitApp()
    {
        loader.destroyApp(true);
    }

    /**
     * Restarts what hideNotify suspended: a splash thread for states 7 and 9, clearing
     * suspendedState, or a game thread for state 2 when none is running. suspendedState stays 2 in
     * that case so runGameLoop can check updated.
     */
    public void showNotify()
    {
        if(suspendedState == 7 || suspendedState == 9)
        {
            splashThread = new Thread(this);
            splashThread.start();
            suspendedState = -1;
        } else
        if(suspendedState == 2)
            if(gameThread == null)
                startGameThread();
    }

    /**
     * Records the state being left so showNotify knows which thread to restart.
     */
    public void hideNotify()
    {
        if(onScreen)
        {
            stopThreads();
            suspendedState = gameState;
            onScreen = false;
        }
    }

    public String getText(int i)
    {
        return loader.getString(i);
    }

    /**
     * runGameLoop acts on quitRequested at its next frame; clearing hasStarted makes the next
     * entry into state 2 reset the round.
     */
    public void pauseGame()
    {
        hasStarted = false;
        quitRequested = true;
    }

    /**
     * Back and continue soft commands take the same path as a press of the 16384 key bit.
     */
    public void handleCommandKey(Command command, Displayable displayable)
    {
        if(command == backCommand || command == continueCommand)
            handleKeys(16384L);
    }

    public void setupGame(ResourceLoader resourceLoader)
        throws IOException
    {
        loadGame(resourceLoader);
        loader = resourceLoader;
        // Five player slots to start, at most six prefetched players, eviction closing players
        // rather than deallocating them, and a budget of 32000 bytes of cached sound data.
        resizePlayers(5);
        maxPrepared = 6;
        deallocateOnStop = false;
        maxCachedBytes = 32000;
    }

    /**
     * Plays at full volume, 100.
     */
    public void playSound(int channel, int id, int loopCount, boolean releaseWhenDone)
    {
        playSoundVolume(channel, id, loopCount, releaseWhenDone, 100);
    }

    /**
     * Channel 0 plays only with music enabled and channels 1 and above only with sound enabled;
     * channel -1 passes the first test and needs either flag by the second. Every play stops all
     * players first, so at most one sound runs at a time, and any failure while preparing or
     * starting is swallowed, leaving silence.
     */
    public void playSoundVolume(int channel, int id, int loopCount, boolean releaseWhenDone, int volume)
    {
        if(channel == 0 && !loader.musicEnabled || channel >= 1 && !loader.soundEnabled)
            return;
        if(!loader.musicEnabled && !loader.soundEnabled)
            return;
        try
        {
            stopAllSounds();
            int i1 = preparePlayer(id);
            playerReleaseWhenDone[i1] = releaseWhenDone;
            players[i1].setLoopCount(loopCount);
            try
            {
                ((VolumeControl)players[i1].getControl("VolumeControl")).setLevel(volume);
            }
            catch(Exception e) { }
            try
            {
                // Rewinds so a reused player starts from the beginning.
                players[i1].setMediaTime(0L);
            }
            catch(Exception e) { }
            players[i1].start();
            // Counts plays; prefetchPlayer evicts the slot with the lowest count first.
            playerUses[i1]++;
            soundPlaying = true;
        }
        catch(Exception e) { }
    }

    /**
     * Stops every player in the pool whatever i is; soundPlaying is cleared even if a stop fails.
     */
    public void stopSounds(int i)
    {
        for(int j = 0; j < playerCount; j++)
            if(players[j] != null)
                try
                {
                    players[j].stop();
                }
                catch(MediaException e) { }

        soundPlaying = false;
    }

    public void stopAllSounds()
    {
        stopSounds(0);
    }

    /**
     * On end, stop, device loss or close, finds the player's slot and, if it is marked
     * release-when-done, clears the mark and releases it by id. Because every play calls
     * stopAllSounds first, the STOPPED event of such a player frees it here; the mark is cleared
     * first so a repeated event does not release it twice.
     */
    public void playerUpdate(Player player, String event, Object eventData)
    {
        if(event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event.equals(PlayerListener.CLOSED))
        {
            int i;
            // Empty-body loop: stops at the matching slot or at playerCount.
            for(i = 0; i < playerCount && players[i] != player; i++);
            if(i < playerCount && playerReleaseWhenDone[i])
            {
                playerReleaseWhenDone[i] = false;
                releasePlayer(playerIds[i]);
            }
            soundPlaying = false;
        }
    }

    /**
     * Returns the slot holding sound id i, creating and prefetching its player as needed. A known
     * id reuses its slot; a new id takes the first free slot. Bytes come from loadResource(i) or
     * else from "/_" + hex id + "." + each SOUND_EXTENSIONS entry in turn, and the matching index
     * picks the MIME type from the parallel SOUND_MIME_TYPES; IOException is thrown when nothing
     * is found.
     */
    public int preparePlayer(int i)
        throws MediaException, IOException
    {
        int j = findPlayerSlot(i);
        if(j == -1)
        {
            j = findFreeSlot();
            // Ids must be positive, since findFreeSlot treats an id of 0 or below as a free slot.
            playerIds[j] = (short)i;
            playerUses[j] = 0;
        }
        if(streams[j] == null)
        {
            int k;
            byte data[] = ResourceLoader.loadResource(i);
            if(data == null)
            {
                for(k = 0; k < SOUND_EXTENSIONS.length; k++)
                {
                    data = ResourceLoader.loadFile("/_" + Integer.toHexString(i).toUpperCase() + "." + SOUND_EXTENSIONS[k]);
                    if(data != null)
                        break;
                }

                if(data == null)
                    throw new IOException();
            } else
            {
                // For packed resources the loader supplies the format number, offset by 3 to index
                // SOUND_MIME_TYPES.
                k = loader.getResourceFormat() - 3;
            }
            // Counts the bytes against maxCachedBytes; closePlayer and releasePlayer subtract them
            // again.
            cachedBytes += data.length;
            streams[j] = new ByteArrayInputStream(data);
            streamTypes[j] = k;
        }
        // ByteArrayInputStream.reset returns to the start, so a new player on a reused stream
        // reads the whole sound.
        streams[j].reset();
        if(players[j] == null)
        {
            players[j] = Manager.createPlayer(streams[j], SOUND_MIME_TYPES[streamTypes[j]]);
            players[j].addPlayerListener(this);
        }
        prefetchPlayer(j);
        return j;
    }

    /**
     * Closes the player for sound id i and frees its slot. playerCount shrinks only when the freed
     * slot is the last one, so a gap in the middle stays and findFreeSlot reuses it.
     */
    public void releasePlayer(int i)
    {
        int j = findPlayerSlot(i);
        if(j != -1)
            try
            {
                closePlayer(j, false);
                // Within the byte budget closePlayer keeps the stream, so its bytes are given back
                // here.
                if(streams[j] != null)
                {
                    streams[j].reset();
                    // After reset, available() is the full data length, which is what
                    // preparePlayer added.
                    cachedBytes -= streams[j].available();
                }
                streams[j] = null;
                // Id 0 marks the slot free for findFreeSlot.
                playerIds[j] = 0;
                if(j == playerCount - 1)
                    playerCount--;
            }
            catch(Exception e) { }
    }

    /**
     * Reallocates all six parallel slot arrays to size i and copies the first playerCount entries,
     * so i must be at least playerCount; setupGame starts at 5 and findFreeSlot grows by 5 when
     * full.
     */
    private void resizePlayers(int i)
    {
        Player oldPlayers[] = players;
        boolean oldReleaseWhenDone[] = playerReleaseWhenDone;
        short oldIds[] = playerIds;
        short oldUses[] = playerUses;
        InputStream oldStreams[] = streams;
        int oldTypes[] = streamTypes;
        players = new Player[i];
        playerIds = new short[i];
        playerReleaseWhenDone = new boolean[i];
        playerUses = new short[i];
        streams = new InputStream[i];
        streamTypes = new int[i];
        if(oldPlayers != null)
        {
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldReleaseWhenDone, 0, playerReleaseWhenDone, 0, playerCount);
            System.arraycopy(oldIds, 0, playerIds, 0, playerCount);
            System.arraycopy(oldUses, 0, playerUses, 0, playerCount);
            System.arraycopy(oldStreams, 0, streams, 0, playerCount);
            System.arraycopy(oldTypes, 0, streamTypes, 0, playerCount);
        }
        playerCapacity = i;
    }

    /**
     * Linear search over the live slots; -1 when the id has no slot.
     */
    private int findPlayerSlot(int i)
    {
        int j;
        for(j = 0; j < playerCount && playerIds[j] != i; j++);
        if(j < playerCount)
            return j;
        else
            return -1;
    }

    /**
     * Returns the first slot below playerCount whose id is not positive, or appends one, growing
     * capacity by 5 when full. Ids {217, 0, 218} with playerCount 3 give 1; five used slots out of
     * 5 grow the arrays to 10 and give 5.
     */
    private int findFreeSlot()
    {
        int i;
        for(i = 0; i < playerCount && playerIds[i] > 0; i++);
        if(i == playerCount)
        {
            if(playerCount == playerCapacity)
                resizePlayers(playerCapacity + 5);
            playerCount++;
        }
        return i;
    }

    /**
     * A prefetched or started player needs nothing.
     * Otherwise other players are evicted, least used first, until fewer than maxPrepared are
     * prefetched and the byte budget holds.
     */
    private void prefetchPlayer(int i)
    {
        int state = players[i].getState();
        if(state == Player.PREFETCHED || state == Player.STARTED)
            return;
        // free the least used players until the limits allow another prefetch
        while(preparedCount >= maxPrepared || cachedBytes > maxCachedBytes)
        {
            int j = -1;
            int k = Integer.MAX_VALUE;
            for(int i1 = 0; i1 < playerCount; i1++)
                if(i != i1 && players[i1] != null)
                {
                    int l = players[i1].getState();
                    // While over the byte budget any non-null player qualifies, not only prepared
                    // ones, so streams of unprepared players can be dropped too.
                    if((l == Player.PREFETCHED || l == Player.STARTED || cachedBytes > maxCachedBytes) && playerUses[i1] < k)
                    {
                        j = i1;
                        k = playerUses[i1];
                    }
                }

            // Nothing left to evict: returns without prefetching, and Player.start prefetches on
            // its own later.
            if(j == -1)
                return;
            // With deallocateOnStop false, as setupGame sets it, the chosen player is closed and
            // its slot emptied.
            closePlayer(j, deallocateOnStop);
        }

        try
        {
            players[i].prefetch();
            preparedCount++;
        }
        catch(Exception e) { }
    }

    /**
     * A prefetched or started player gives back its prepared count. Over the byte budget, the
     * player is always closed and its stream dropped. Otherwise keepPlayer chooses between stop
     * plus deallocate (player kept) and close (slot emptied).
     */
    private void closePlayer(int slot, boolean keepPlayer)
    {
        int j = players[slot].getState();
        if(j == Player.PREFETCHED || j == Player.STARTED)
            preparedCount--;
        // Over budget the player is always closed, since a deallocated player would still hold its
        // stream.
        if(cachedBytes > maxCachedBytes)
            keepPlayer = false;
        if(keepPlayer)
        {
            try
            {
                players[slot].stop();
                players[slot].deallocate();
            }
            catch(Exception e) { }
        } else
        {
            players[slot].close();
            players[slot] = null;
        }
        if(cachedBytes > maxCachedBytes)
            try
            {
                streams[slot].reset();
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            }
            catch(Exception e) { }
    }

    /**
     * setupGame runs first because createCommands and the strings below read through the loader it
     * sets. Labels keep the exact String objects from getString, as handleCommand compares menu
     * entries by reference.
     */
    public void initResources(ResourceLoader resourceLoader)
        throws IOException
    {
        setupGame(resourceLoader);
        createCommands();
        labelStart = resourceLoader.getString(0);
        labelInfo = resourceLoader.getString(2);
        labelSettings = resourceLoader.getString(19);
        labelScores = resourceLoader.getString(1);
        labelExit = resourceLoader.getString(9);
        labelNewGame = resourceLoader.getString(40);
        createNewGameForm();
        menuIcons = new Image[7];
        // Seven icons from ids 6 to 12, each null if missing; updateSettingsOption uses indices 5
        // and 6 as the off and on icons.
        for(int i = 0; i < menuIcons.length; i++)
            menuIcons[i] = loadOptionalImage(6 + i);

        createInfoForm(resourceLoader.getString(200));
        labelAbout = resourceLoader.getString(10);
        aboutForm = new Form(resourceLoader.getString(10));
        aboutForm.append(resourceLoader.getString(42) + resourceLoader.getAppProperty("MIDlet-Version") + "\n(2004/12/16 11:11h)");
        // The about form gets the close command, which handleCommand turns into
        // startDelayedState(resumeState).
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(closeCommand);
    }

    /**
     * OK reaches the newGameForm branch of handleCommand, which resets the round and starts state
     * 2; cancel returns to resumeState.
     */
    public void createNewGameForm()
    {
        newGameForm = new Form(loader.getString(40));
        newGameForm.append(loader.getString(41));
        newGameForm.addCommand(okCommand);
        newGameForm.addCommand(cancelCommand);
        newGameForm.setCommandListener(this);
    }

    /**
     * Close and cancel share one label but are separate objects.
     */
    public void createCommands()
    {
        okCommand = new Command(loader.getString(35), Command.OK, 0);
        cancelCommand = new Command(loader.getString(12), Command.BACK, 0);
        closeCommand = new Command(loader.getString(12), Command.BACK, 0);
    }

    /**
     * Returns null instead of throwing, for images the game can do without.
     */
    Image loadOptionalImage(int i)
    {
        try
        {
            return loadImage(i);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Builds one numbered line per stored score, rank then name then value, in a new Form each
     * time.
     */
    public void showHighScores()
    {
        Form form = new Form(loader.getString(1));
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < loader.scoreCount; i++)
        {
            stringbuffer.append(i + 1);
            stringbuffer.append(". ");
            stringbuffer.append(loader.scoreNames[i]);
            stringbuffer.append(" ");
            stringbuffer.append(loader.scoreValues[i]);
            stringbuffer.append("\n");
        }

        form.append(stringbuffer.toString());
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        showDisplayable(form);
    }

    /**
     * The info text is passed in by initResources; close returns to resumeState.
     */
    public void createInfoForm(String s)
    {
        infoForm = new Form(loader.getString(2));
        infoForm.append(s);
        infoForm.setCommandListener(this);
        infoForm.addCommand(closeCommand);
    }

    /**
     * Each screen is shown through showDisplayable so onScreen tracks whether the canvas is
     * current.
     */
    public void showMainMenu()
    {
        showDisplayable(mainMenu);
    }

    public void showGameScreen()
    {
        showDisplayable(this);
    }

    public void showInfoForm()
    {
        showDisplayable(infoForm);
    }

    public void showAboutForm()
    {
        showDisplayable(aboutForm);
    }

    /**
     * Entries are added in option-index order, so list positions match optionValues indices. The
     * list is IMPLICIT, so a selection arrives as List.SELECT_COMMAND. applyOptions runs after
     * the list exists so that every entry gets its on or off icon.
     */
    public void showSettingsList()
    {
        settingsList = new List(loader.getString(19), List.IMPLICIT);
        if(firstOptionIndex != -1)
            settingsList.append(loader.getString(3), null);
        if(secondOptionIndex != -1)
            settingsList.append(loader.getString(4), null);
        if(thirdOptionIndex != -1)
            settingsList.append(loader.getString(5), null);
        if(fourthOptionIndex != -1)
            settingsList.append(loader.getString(6), null);
        if(extraOptions != null)
        {
            for(int i = 0; i < extraOptions.length; i++)
                settingsList.append(extraOptions[i], null);

        }
        settingsList.setCommandListener(this);
        settingsList.addCommand(closeCommand);
        applyOptions(optionValues);
        showDisplayable(settingsList);
    }

    /**
     * Applies the option, then, if the settings list exists, resets that entry's icon to
     * menuIcons[6] for on or menuIcons[5] for off, relying on list positions matching option
     * indices.
     */
    public void updateSettingsOption(int index, boolean on)
    {
        applyOption(index, on);
        if(settingsList != null)
        {
            String s = settingsList.getString(index);
            settingsList.set(index, s, on ? menuIcons[6] : menuIcons[5]);
        }
    }

    public void handleCommand(Command command, Displayable displayable)
    {
        // Back and continue first become a key press through handleCommandKey.
        handleCommandKey(command, displayable);
        // State changes go through startDelayedState, so they run on their own thread rather than
        // the thread that delivered the command.
        if(command == closeCommand || command == cancelCommand)
            startDelayedState(resumeState);
        else
        if(command == okCommand)
        {
            if(displayable == newGameForm)
            {
                // OK on the new-game form starts a fresh round; hasStarted keeps enterState(2)
                // from resetting it again.
                resetRound();
                hasStarted = true;
                startDelayedState(2);
            } else
            {
                // OK from any other screen goes to state 1, the main menu.
                changeState(1);
            }
        }
        if(displayable == settingsList && command == List.SELECT_COMMAND)
        {
            int i = settingsList.getSelectedIndex();
            // Toggles the selected option; setOptionValue also refreshes the entry's icon.
            setOptionValue(i, !isOptionOn(i));
        } else
        if(displayable == mainMenu)
        {
            // Menu entries are compared by reference, so only the String objects stored as labels
            // match.
            String s = mainMenu.getString(mainMenu.getSelectedIndex());
            if(s == labelContinue)
                startDelayedState(2);
            else
            if(s == labelNewGame)
            {
                // resumeState 1 makes cancel on the new-game form come back to the main menu.
                resumeState = 1;
                showDisplayable(newGameForm);
            } else
            if(s == labelInfo)
                startDelayedState(4);
            else
            if(s == labelScores)
                startDelayedState(3);
            else
            if(s == labelAbout)
                startDelayedState(5);
            else
            if(s == labelSettings)
                startDelayedState(6);
            else
            if(s == labelExit)
                exitApp();
            else
                handleMenuItem(s);
        }
    }

    /**
     * Stores the target and starts a thread whose run sees it is commandThread and calls
     * changeState. If this is called again before the first thread reaches that check, the first
     * thread no longer matches, falls into threadMain, and does nothing.
     */
    void startDelayedState(int i)
    {
        commandState = i;
        commandThread = new Thread(this);
        commandThread.start();
    }

    /**
     * Dispatches by thread identity: the command thread changes state; splash and game threads go
     * to threadMain.
     */
    public void run()
    {
        if(Thread.currentThread() == commandThread)
            changeState(commandState);
        else
            threadMain();
    }

    public void initScreens(ResourceLoader resourceLoader)
        throws IOException
    {
        initResources(resourceLoader);
    }

    /**
     * Runs the whole setup chain, then publishes this instance to the static fields through which
     * the engine reads text, plays sound and reaches resources.
     */
    public void initGame(ResourceLoader resourceLoader)
        throws IOException
    {
        initScreens(resourceLoader);
        resources = resourceLoader;
        gameInstance = this;
        soundInstance = this;
    }

    public boolean hasSavedGame()
    {
        return false;
    }

    /**
     * Runs on the splash thread under the loader lock. loadingScreen makes updateGame and
     * drawPlayfield skip the game while these fields are filled, and the percentage passed to
     * setLoadPercent climbs from 0 to 100, each step redrawing the splash bar.
     */
    public void initAssets()
        throws IOException
    {
        loadingScreen = true;
        setLoadPercent(0);
        gameInstance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // -152320 / (208 - 119) = -152320 / 89 = -1711 after truncation toward zero; every
        // projection helper divides by this, so it is set before any of them runs.
        perspective = -152320 / (baseY - 119);
        // World unit: ball radius and bounce margin in updateBall; the depths below are built from
        // 128000 and multiples of it.
        unit = 700;
        // 8 pixels at depth 128000: 8 * (-171100 - 128000) / -1711 = 2392800 / 1711 = 1398.
        hitRadius = scaleByDepth(8, 128000);
        // limitY = 128000 + 7000 = 135000 and restY = 128000 - 1400 = 126600.
        limitY = 128000 + unit * 10;
        restY = 128000 - (unit << 1);
        // On a 176-wide screen (centerX 88) the target point is x 173, height 8099, depth 126600;
        // the goal corner is x -3496, height 11885, depth 128000.
        targetPos = makePoint(89, 73, restY);
        goalPos = makePoint(68, 51, 128000);
        // Goal size in world units at the goal depth: 41 px gives 7167 and 29 px gives 5069.
        goalRangeX = scaleByDepth(41, 128000);
        goalRangeY = scaleByDepth(29, 128000);
        // One menu row per 20 pixels plus one: 208 / 20 + 1 = 11.
        visibleRows = screenHeight / 20 + 1;
        try
        {
            // Prepares the sound ids playSfx uses so later plays reuse their slots; a failure
            // skips the rest of this list but not the load.
            preparePlayer(217);
            preparePlayer(215);
            preparePlayer(218);
            preparePlayer(219);
            preparePlayer(220);
            preparePlayer(221);
            preparePlayer(222);
            preparePlayer(208);
            preparePlayer(209);
            preparePlayer(210);
            preparePlayer(211);
            preparePlayer(212);
        }
        catch(Exception e) { }
        setLoadPercent(10);
        playSfx(208);
        charWidths = ResourceLoader.loadResource(19);
        // Menus hold at most 12 entries; menuX and menuTargetX hold one x per visible row.
        menuLabels = new String[12];
        menuX = new short[visibleRows];
        menuTargetX = new short[visibleRows];
        menuActions = new short[12];
        animDataA = ResourceLoader.loadResource(21);
        animDataB = ResourceLoader.loadResource(22);
        animDataC = ResourceLoader.loadResource(23);
        animDataD = ResourceLoader.loadResource(24);
        animDataE = ResourceLoader.loadResource(25);
        animDataF = ResourceLoader.loadResource(26);
        setLoadPercent(15);
        // Six (x, y) player spots for mode 5, one per level group: group g uses entries 2g and 2g
        // + 1.
        slotPositions[0] = 20;
        slotPositions[1] = 209;
        slotPositions[2] = 88;
        slotPositions[3] = 210;
        slotPositions[4] = 156;
        slotPositions[5] = 209;
        slotPositions[6] = 138;
        slotPositions[7] = 173;
        slotPositions[8] = 88;
        slotPositions[9] = 173;
        slotPositions[10] = 43;
        slotPositions[11] = 173;
        try
        {
            ballSprite = AnimSprite.load(this, 46);
            // Gauge and selector sprites are built from the ball sprite.
            gaugeSprite = new AnimSprite(ballSprite);
            selectorSprite = new AnimSprite(ballSprite);
            arrowImage = loadImage(37);
            setLoadPercent(20);
            longShotSprite = AnimSprite.load(this, 45);
            setLoadPercent(40);
            goalImage = loadImage(35);
            setLoadPercent(45);
            goalSprite = AnimSprite.load(this, 44);
            boardImage = loadImage(32);
            setLoadPercent(50);
            panelImage = loadImage(39);
            timerDigits = loadImage(18);
            scoreDigits = loadImage(20);
            setLoadPercent(55);
            shortShotSprite = AnimSprite.load(this, 42);
            setLoadPercent(70);
            impactSprite = AnimSprite.load(this, 47);
            // The impact sprite is parked on its last frame; updateBall restarts it at frame 0 on
            // a frame hit.
            impactSprite.setFrame(impactSprite.getFrameCount() - 1);
            powerBar = gameInstance.loadImage(30);
            powerFill = gameInstance.loadImage(29);
            gaugeBack = gameInstance.loadImage(31);
            menuBackground = gameInstance.loadImage(36);
            setLoadPercent(90);
        }
        catch(Exception e) { }
        // 45 frames per second gives sleepTime 22 ms for runGameLoop.
        setFrameRate(45);
        loadFonts();
        setLoadPercent(100);
        loadingScreen = false;
    }

    /**
     * Empty hook called by enterState for states 1 and 8.
     */
    public void onReset()
    {
    }

    public void resetRound()
    {
        resetState();
    }

    public void clearPauseMenu()
    {
        inPauseMenu = false;
    }

    /**
     * Frame step called from runGameLoop with the elapsed milliseconds.
     */
    public void updateGame(long l)
    {
        if(loadingScreen)
            return;
        // A delta of 750 ms or more counts as 0, so a long stall does not advance every timer in
        // one jump.
        if(l >= 750L)
            l = 0L;
        if(hudAnimating)
        {
            // The HUD slides in by l / 10 pixels per frame, at least 1: from 15 at 30 ms frames it
            // goes 12, 9, 6, 3, 0, and the next frame stops the slide.
            int i = (int)Math.max(l / 10L, 1L);
            hudAnimating = false;
            if(hudSlide > 0)
            {
                hudSlide -= i;
                hudAnimating = true;
            } else
            {
                hudSlide = 0;
            }
        }
        // An open overlay takes the frame; the round or menu underneath is frozen until it closes.
        if(isOverlayShown())
        {
            updateOverlay(l);
        } else
        {
            switch(gameMode)
            {
            case 2:
            case 3:
            case 4:
            case 5:
                updateRound(l);
                break;

            case 6:
                updateMenu(l);
                break;
            }
            if(aiming)
                updateAim(l);
        }
    }

    public void paintGame(Graphics g)
    {
        drawPlayfield(g);
    }

    /**
     * While loading draws only a white-outlined bar from loadProgress; otherwise the round or
     * menu, then the overlay, then the HUD on top.
     */
    static void drawPlayfield(Graphics g)
    {
        if(loadingScreen)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            drawBar(g, 4, centerY - 6, screenWidth - 8, 12, loadProgress);
            return;
        }
        switch(gameMode)
        {
        case 2:
        case 3:
        case 4:
        case 5:
            drawRound(g);
            break;

        case 6:
            drawMenu(g);
            break;
        }
        if(isOverlayShown())
            drawOverlay(g);
        if(isHudShown())
            drawHud(g);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        handleCommand(command, displayable);
    }

    /**
     * In mode 5 at round state 14, releasing a fire bit (0x100000 or 32) ends the hold-to-charge
     * aim, which is evaluated, and starts the gauge refill, state 4.
     */
    public void onKeyReleased(long l)
    {
        onTick(l);
        if(isOverlayShown())
            handleInput(l, false);
        else
        if(gameMode == 5 && roundState == 14 && ((l & 0x100000L) != 0L || (l & 32L) != 0L))
        {
            stopAim();
            setGaugeState(4);
        }
    }

    /**
     * Order of handling: while loading keys go only to onIdle; an open overlay sees the key first
     * and, unless a HUD is up, the key then goes to onIdle; with a HUD up, the HUD takes the key;
     * otherwise the round or menu gets it and onIdle follows.
     */
    public void onKeyPressed(long l)
    {
        if(loadingScreen)
        {
            onIdle(l);
            return;
        }
        if(isOverlayShown())
        {
            handleInput(l, true);
            if(!isHudShown())
            {
                onIdle(l);
                return;
            }
        }
        if(isHudShown())
        {
            // 32768 or 1024 run HUD action 0; fire runs action 1.
            if((l & 32768L) != 0L || (l & 1024L) != 0L)
                handleHudCommand(hudActions[0]);
            else
            if((l & 16384L) != 0L)
            {
                // 16384 with no overlay open, or over a panel-style overlay, is passed on to
                // handleKeys instead of running HUD action 1.
                if(!isOverlayShown() || (overlayFlags & 0x200) != 0)
                {
                    onIdle(l);
                    return;
                }
                handleHudCommand(hudActions[1]);
            } else
            if((l & 0x100000L) != 0L || (l & 32L) != 0L)
                handleHudCommand(hudActions[1]);
            return;
        }
        switch(gameMode)
        {
        case 2:
        case 3:
        case 4:
        case 5:
            // handleRoundKeys returns false in every case, so the key also reaches onIdle.
            if(handleRoundKeys(l))
                return;
            break;

        case 6:
            // Menu input is ignored while items slide out (menuAnim 1).
            if(menuAnim != 1)
                if((l & 0x40000L) != 0L || (l & 4L) != 0L)
                {
                    int i = 0;
                    // Moves up, wrapping to the last item and skipping entries with a negative
                    // action such as score lines; the counter stops after itemCount tries, so a
                    // menu made only of such entries cannot loop forever.
                    do
                    {
                        if(--menuSel < 0)
                            menuSel = itemCount - 1;
                        i++;
                    } while(menuActions[menuSel] < 0 && i < itemCount);
                    // Keeps the selection inside the visibleRows window starting at menuScroll:
                    // wrapping from item 0 to item 11 with 11 rows sets menuScroll to 1.
                    if(menuSel < menuScroll)
                        menuScroll = menuSel;
                    else
                    if(menuSel >= visibleRows)
                        menuScroll = (menuSel + 1) - visibleRows;
                    playSfx(220);
                } else
                if((l & 0x80000L) != 0L || (l & 256L) != 0L)
                {
                    int j = 0;
                    do
                    {
                        // Moves down, wrapping to 0, with the same skip and try limit as moving
                        // up.
                        if(++menuSel >= itemCount)
                            menuSel = 0;
                        j++;
                    } while(menuActions[menuSel] < 0 && j < itemCount);
                    if(menuSel >= visibleRows)
                        menuScroll = (menuSel + 1) - visibleRows;
                    else
                    if(menuSel < menuScroll)
                        menuScroll = menuSel;
                    playSfx(220);
                } else
                if((l & 0x108020L) != 0L)
                {
                    activateMenuItem(menuSel);
                    playSfx(221);
                }
            break;
        }
        onIdle(l);
    }

    public int getScore()
    {
        return score;
    }

    /**
     * Requests for 1 (main menu) and 8 (pause) stay on the canvas: they open in-game menu 0 or 5
     * through finishMenu(true), which switches to mode 6, and then enter state 2. Other states go
     * straight to enterState.
     */
    public void changeState(int i)
    {
        int j = getGameState();
        if(i == 1 || i == 8)
        {
            // Saved so finishMenu(false) with resumeMode -2 can restore the round state.
            prevRoundState = roundState;
            // A pause with no round in progress becomes the main menu.
            if(i == 8 && !roundActive)
                i = 1;
            if(j != i)
            {
                if(i == 8)
                    setMenu(5);
                else
                    setMenu(0);
                finishMenu(true);
            }
            i = 2;
        }
        enterState(i);
    }

    /**
     * Remembers the mode being left as prevMode unless it is 0 or the menu mode 6, so finishMenu
     * can return to the last played mode. Modes 2 to 5 set gameMode before enterRound because
     * enterRound switches on it.
     */
    public static void setMode(int i)
    {
        if(i != gameMode && gameMode != 0 && gameMode != 6)
            prevMode = gameMode;
        switch(i)
        {
        case 2:
        case 3:
        case 4:
        case 5:
            gameMode = i;
            enterRound();
            break;
        }
        gameMode = i;
    }

    /**
     * On a press, and only while not already scrolling: bits 0x80000/256 (codes -2 and 56) scroll
     * forward a line if more remain, and bits 0x40000/4 (codes -1 and 50) scroll back. With no
     * HUD, 0x4000 runs HUD command 0 and the fire mask closes the overlay. Bit 0x40 keeps the
     * scroll going line after line; releasing a scroll key clears it, so scrolling stops
     * at the next line boundary.
     */
    public static void handleInput(long keys, boolean pressed)
    {
        if(pressed)
        {
            // Keys are ignored while a scroll is in progress (flag 2 or 4).
            if((overlayFlags & 6) != 0)
                return;
            if((keys & 0x80000L) != 0L || (keys & 256L) != 0L)
            {
                // Forward scrolling is allowed while lines remain below: with 10 recorded offsets
                // and 3 lines per page, a box overlay scrolls while overlayLine is at most 7, a
                // panel while at most 5.
                if(overlayLine + linesPerPage < overlayLineCount + ((overlayFlags & 0x200) == 0 ? 1 : -1))
                {
                    overlayTimer = 50;
                    // Sets forward scrolling (4) and continuous scrolling (0x40); the first pixel
                    // step happens at once.
                    overlayFlags |= 0x44;
                    scrollOverlay(false, 1);
                }
            } else
            if((keys & 0x40000L) != 0L || (keys & 4L) != 0L)
            {
                if(overlayLine >= 0)
                {
                    overlayTimer = 50;
                    overlayFlags |= 0x42;
                    scrollOverlay(true, 1);
                }
            } else
            if((keys & 0x4000L) != 0L && !isHudShown())
                handleHudCommand(0);
            else
            if((keys & 0x108020L) != 0L && !isHudShown())
                setOverlayDirection(false);
        } else
        if((overlayFlags & 6) != 0 && ((keys & 0xc0000L) != 0L || (keys & 0x104L) != 0L))
            overlayFlags &= ~0x40;
    }

    /**
     * overlayBusy is raised while the fields disagree, and drawOverlay and updateOverlay check it.
     * Style 0x200 takes the panel image's size and a fixed 170x46 text area; otherwise the text
     * area is the box minus the arrow image height plus one. Flag 0x20 centres the box and ignores
     * x and y.
     */
    public static void setOverlay(int x, int y, int width, int height, Font font, int color, int background, int flags)
    {
        overlayBusy = true;
        if((flags & 0x200) != 0)
        {
            width = panelImage.getWidth();
            height = panelImage.getHeight();
            textAreaW = 170;
            textAreaH = 46;
        } else
        {
            textAreaW = width;
            // The arrow image height plus one is reserved below the text for the more-text arrow
            // that drawOverlay draws.
            textAreaH = height - (arrowImage.getHeight() + 1);
        }
        if((flags & 0x20) != 0)
        {
            // The shift binds looser than the minus, so this is (screenWidth - width) >> 1.
            overlayX = screenWidth - width >> 1;
            overlayY = screenHeight - height >> 1;
        } else
        {
            overlayX = x;
            overlayY = y;
        }
        overlayColor = color;
        overlayBg = background;
        overlayFont = font;
        overlayFlags = flags;
        overlayW = width;
        overlayH = height;
        overlayBusy = false;
    }

    /**
     * Word-wraps text to textAreaW and records each line's start offset in lineStarts, ending with
     * sentinel offsets so that line n is substring(lineStarts[n], lineStarts[n + 1]). lineStarts
     * holds 90 entries. With no font set, only overlayType changes.
     */
    public static void showOverlay(int type, String text)
    {
        int j = 0;
        int k = 0;
        overlayType = type;
        if(overlayFont == null)
            return;
        overlayBusy = true;
        // Line pitch is font height plus one: a 46-pixel text area with a 12-pixel font gives 46 /
        // 13 = 3 lines.
        linesPerPage = textAreaH / (overlayFont.getHeight() + 1);
        overlayOffset = 0;
        overlayLine = 0;
        overlayLineCount = 0;
        boolean flag = false;
        // split the text into lines that fit the text area
        while(j < text.length() - 1 && !flag)
        {
            boolean flag1 = false;
            // j is the start of the line being built and k the search position after the last word
            // that fitted; j1 becomes the next break, the nearer of the next space and newline.
            int l = text.indexOf(' ', k);
            int i1 = text.indexOf('\n', k);
            int j1;
            // With neither left, the break is the last index and flag marks the final chunk.
            if(l < 0 && i1 < 0)
            {
                j1 = text.length() - 1;
                flag = true;
            } else
            if(l < 0 || i1 < 0)
                j1 = Math.max(l, i1);
            else
                j1 = Math.min(l, i1);
            // flag1 marks a forced break at a newline.
            if(i1 >= 0 && j1 == i1)
                flag1 = true;
            // While the line up to this break still fits and is neither forced nor last, it is
            // extended to the next word.
            if(overlayFont.stringWidth(text.substring(j, j1)) < textAreaW && !flag && !flag1)
            {
                k = j1 + 1;
                continue;
            }
            // No word fitted (k has not moved past j), so a single long word is cut at the widest
            // prefix that fits, scanning back from the break.
            if(k <= j)
            {
                for(int k1 = j1; k1 >= j; k1--)
                    if(overlayFont.stringWidth(text.substring(j, k1)) <= textAreaW)
                    {
                        k = k1;
                        break;
                    }

            }
            lineStarts[overlayLineCount++] = (short)j;
            // At the end, a last chunk too wide for one line adds the cut point k as an extra
            // start, then text.length() is added as the closing sentinel.
            if(flag)
            {
                if(j1 > j && overlayFont.stringWidth(text.substring(j, j1)) >= textAreaW)
                    lineStarts[overlayLineCount++] = (short)k;
                lineStarts[overlayLineCount++] = (short)(j1 + 1);
            }
            // After a newline the next line starts past it; otherwise it starts where the last
            // fitting word ended, just after its space.
            if(flag1)
                j = j1 + 1;
            else
                j = k;
            k = j;
        }
        // overlayLineCount includes the closing sentinel, so there are overlayLineCount - 1 lines;
        // up to linesPerPage + 2 are drawn so partly scrolled lines above and below are covered.
        // Text of 0 or 1 characters yields no lines.
        overlayLines = Math.min(overlayLineCount - 1, linesPerPage + 2);
        // Flag 8 records that the text is longer than one page.
        if(overlayLineCount - 1 > linesPerPage)
            overlayFlags |= 8;
        else
            overlayFlags &= ~8;
        // Newlines become spaces because offsets stay the same; a line ending at a forced break
        // then ends in a space.
        overlayText = text.replace('\n', ' ');
        overlayBusy = false;
    }

    /**
     * true opens the overlay (grows from 0 to 100 percent, flag 0x80, visible); false closes it
     * (shrinks from 100, flag 0x100). A call while either animation runs is ignored, and both wait
     * 50 ms before their first step.
     */
    public static void setOverlayDirection(boolean flag)
    {
        if((overlayFlags & 0x180) != 0)
            return;
        if(flag)
        {
            overlayAnim = 0;
            overlayFlags |= 0x80;
            overlayVisible = true;
            overlayTimer = 50;
        } else
        {
            overlayAnim = 100;
            overlayFlags |= 0x100;
            overlayTimer = 50;
        }
    }

    /**
     * Follow-up step run when an overlay finishes closing, as runAction(-1), or called directly
     * with a type. The type given to showOverlay decides what comes next, which chains texts: type
     * 200 shows a text with type 201, whose closing shows 202, and so on up to 205, which starts
     * the kick. Outside round modes only type 500 acts: it leaves the pause menu and opens menu 0.
     */
    public static void runAction(int i)
    {
        if(i >= 0)
            overlayType = i;
        if(gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 5)
        {
            if(overlayType == 500)
            {
                inPauseMenu = false;
                setMenu(0);
            }
            return;
        }
        switch(overlayType)
        {
        case 0:
            showOverlay(1, gameInstance.getText(502));
            setOverlayDirection(true);
            break;

        case 1:
            ballLaunched = false;
            // Starts the round: state 1 (level intro) in normal play of modes 2 and 3, state 2
            // directly in practice and in modes 4 and 5.
            changeRoundTo(!practiceMode && gameMode != 4 && gameMode != 5 ? 1 : 2, false);
            break;

        case 2:
            if(gameMode == 4)
            {
                if(demoMode)
                    showOverlay(400, gameInstance.getText(541));
                else
                    showOverlay(98, gameInstance.getText(522));
                setOverlayDirection(true);
            }
            if(gameMode == 2)
            {
                if(demoMode)
                {
                    showOverlay(300, gameInstance.getText(538));
                    setOverlayDirection(true);
                }
                changeRoundTo(2, false);
            }
            roundActive = true;
            break;

        case 4:
            changeRoundTo(gameMode == 4 ? 11 : 5, false);
            break;

        case 5:
            if(gameMode == 4)
                kickQueued = true;
            else
                changeRoundTo(6, false);
            break;

        // On a hit (shotFlags bit 1) the HUD offers actions 2 and 10 or 1; otherwise both actions
        // are 2, and drawHud hides a second label equal to the first.
        case 6:
            if((shotFlags & 1) != 0)
            {
                if(gameMode == 4)
                    showHud(2, 10, gameInstance.getText(152), gameInstance.getText(153), true);
                else
                    showHud(2, 1, gameInstance.getText(152), gameInstance.getText(154), true);
            } else
            {
                showHud(2, 2, gameInstance.getText(152), gameInstance.getText(152), true);
            }
            break;

        case 97:
            inPauseMenu = false;
            // Ends the round and returns to the main menu through changeState(1).
            roundActive = false;
            gameInstance.changeState(1);
            break;

        case 98:
            showOverlay(3, gameInstance.getText(523));
            setOverlayDirection(true);
            changeRoundTo(2, false);
            break;

        case 99:
            if(demoMode)
            {
                showOverlay(200, gameInstance.getText(531));
                setOverlayDirection(true);
            } else
            if(practiceMode && (unlockFlags & 4) == 0)
            {
                showOverlay(0, gameInstance.getText(501));
                setOverlayDirection(true);
            } else
            {
                // Recursive call that starts the round exactly as type 1 would.
                runAction(1);
            }
            roundActive = true;
            break;

        case 200:
            showOverlay(201, gameInstance.getText(532));
            setOverlayDirection(true);
            break;

        case 201:
            showOverlay(202, gameInstance.getText(533));
            setOverlayDirection(true);
            break;

        case 202:
            showOverlay(203, gameInstance.getText(534));
            setOverlayDirection(true);
            break;

        case 203:
            showOverlay(204, gameInstance.getText(535));
            setOverlayDirection(true);
            break;

        case 204:
            showOverlay(205, gameInstance.getText(536));
            setOverlayDirection(true);
            break;

        case 205:
            changeRoundTo(6, false);
            break;

        case 300:
            showOverlay(301, gameInstance.getText(539));
            setOverlayDirection(true);
            break;

        case 301:
            changeRoundTo(6, false);
            break;

        case 400:
            showOverlay(401, gameInstance.getText(542));
            setOverlayDirection(true);
            break;

        case 401:
            showOverlay(402, gameInstance.getText(543));
            setOverlayDirection(true);
            break;

        case 402:
            changeRoundTo(11, false);
            break;

        default:
            break;
        }
    }

    /**
     * Moves the text by 1 + missed pixels. When a whole line (font height plus one) has passed, the
     * line index changes. Without flag 0x40, a scroll ends at the first line boundary by clearing
     * bit 2 or bit 4.
     */
    private static final void scrollOverlay(boolean back, int missed)
    {
        if(back)
        {
            overlayOffset += 1 + missed;
            if(overlayOffset >= 0)
            {
                // Going back, the offset restarts at minus one line pitch and counts up to 0, so
                // the previous line slides in from above.
                overlayOffset = -(overlayFont.getHeight() + 1);
                overlayLine--;
                if((overlayFlags & 0x40) == 0 || overlayLine < 0)
                {
                    if(overlayLine < 0)
                    {
                        overlayLine = 0;
                        overlayOffset = 0;
                    }
                    overlayFlags &= ~2;
                }
                // Fewer than linesPerPage + 2 lines are drawn near the end of the text.
                overlayLines = Math.min(linesPerPage + 2, overlayLineCount - (overlayLine + 1));
            }
        } else
        {
            // Going forward, the offset counts down to minus one line pitch, then the next line
            // becomes the top.
            overlayOffset -= 1 + missed;
            if(overlayOffset <= -(overlayFont.getHeight() + 1))
            {
                overlayOffset = 0;
                overlayLine++;
                overlayLines = Math.min(linesPerPage + 2, overlayLineCount - (overlayLine + 1));
                if((overlayFlags & 0x40) == 0 || overlayLine + linesPerPage >= overlayLineCount + ((overlayFlags & 0x200) == 0 ? 1 : -1))
                    overlayFlags &= ~4;
            }
        }
    }

    /**
     * Skipped while setOverlay or showOverlay rewrite the fields; a delta of 1500 ms or more
     * counts as 0. Scrolling takes precedence over the open and close animations.
     */
    public static void updateOverlay(long l)
    {
        if(overlayBusy)
            return;
        if(l >= 1500L)
            l = 0L;
        if((overlayFlags & 6) != 0)
        {
            overlayTimer -= l;
            if(overlayTimer <= 0)
            {
                // Whole 50 ms periods already overdue are passed to scrollOverlay as missed
                // pixels.
                int i = -overlayTimer / 50;
                overlayTimer += i * 50;
                scrollOverlay((overlayFlags & 2) != 0, i);
            }
        } else
        if((overlayFlags & 0x80) != 0)
        {
            overlayTimer -= l;
            if(overlayTimer <= 0)
            {
                int j = -overlayTimer / 40;
                overlayTimer += j * 40;
                // Opening adds 5 plus 2 per overdue 40 ms period, closing subtracts 5 plus 4 per
                // period, so closing is faster.
                overlayAnim += (j << 1) + 5;
                if(overlayAnim >= 100)
                {
                    overlayAnim = 100;
                    overlayFlags &= ~0x80;
                }
            }
        } else
        if((overlayFlags & 0x100) != 0)
        {
            overlayTimer -= l;
            if(overlayTimer <= 0)
            {
                int k = -overlayTimer / 40;
                overlayTimer += k * 40;
                overlayAnim -= (k << 2) + 5;
                if(overlayAnim <= 0)
                {
                    overlayAnim = 0;
                    // Once fully closed, the overlay and dialog are hidden and the follow-up
                    // action runs.
                    overlayFlags &= ~0x100;
                    overlayVisible = false;
                    dialogShown = false;
                    runAction(-1);
                }
            }
        }
    }

    public static void drawOverlay(Graphics g)
    {
        // While busy only the background box is filled, since the text fields may be half written.
        if(overlayBusy)
        {
            g.setColor(overlayBg);
            g.fillRect(overlayX, overlayY, overlayW, overlayH);
            return;
        }
        boolean flag = (overlayFlags & 0x80) != 0 || (overlayFlags & 0x100) != 0;
        int i;
        int j;
        int k;
        int l;
        if(flag)
        {
            // Scales the box by overlayAnim percent, at least 1 pixel: an overlay at x 0 and 176
            // wide at 50 percent is 88 wide starting at x 44.
            k = Math.max((overlayAnim * overlayW) / 100, 1);
            l = Math.max((overlayAnim * overlayH) / 100, 1);
            i = (overlayX + (overlayW - k)) >> 1;
            j = (overlayY + (overlayH - l)) >> 1;
        } else
        {
            i = overlayX;
            j = overlayY;
            k = overlayW;
            l = overlayH;
        }
        g.setClip(i, j, k, l);
        int i1;
        // Box style fills the background and draws a border unless flag 1 is set; panel style
        // draws the panel image with a 3-pixel inset.
        if((overlayFlags & 0x200) == 0)
        {
            g.setColor(overlayBg);
            g.fillRect(i, j, k, l);
            g.setColor(overlayColor);
            if((overlayFlags & 1) == 0)
                g.drawRect(i + 1, j + 1, k - 2, l - 2);
            i1 = overlayY + 1;
        } else
        {
            g.drawImage(panelImage, overlayX, overlayY, 20);
            i += 3;
            i1 = overlayY + 3;
        }
        // Text is drawn only once the box is fully open.
        if(!flag)
        {
            // The arrow appears while lines remain below the current page.
            if(overlayLine + linesPerPage < overlayLineCount - 1)
                g.drawImage(arrowImage, i + (textAreaW >> 1), i1 + textAreaH, 17);
            g.setFont(overlayFont);
            g.setColor(overlayColor);
            // The first line's y includes the scroll offset, which is 0 or negative.
            int k1 = overlayY + overlayOffset + 3;
            int i2;
            // With a HUD over a box overlay, the text clip ends one text line plus 2 above the box
            // bottom so the HUD labels stay clear.
            if(isHudShown() && (overlayFlags & 0x200) == 0)
                i2 = overlayH - (stringHeight("O") + 2);
            else
                i2 = textAreaH;
            g.setClip(i, i1, textAreaW, i2);
            for(int j1 = overlayLine; j1 < overlayLine + overlayLines; j1++)
            {
                g.drawString(overlayText.substring(lineStarts[j1], lineStarts[j1 + 1]), i + 1, k1 + 1, 20);
                k1 += overlayFont.getHeight() + 1;
            }

        }
    }

    /**
     * Caps at 100 and redraws at once; enterRound calls it while loadingScreen is set, so
     * drawPlayfield shows the bar.
     */
    static final void addLoadProgress(int i)
    {
        loadProgress = Math.min(100, loadProgress + i);
        gameInstance.refresh();
    }

    /**
     * The fill is inset by 2 pixels and is (width - 3) * percent / 100 wide, so a 168-wide bar at
     * 50 percent fills 82.
     */
    static void drawBar(Graphics g, int x, int y, int width, int height, int percent)
    {
        g.drawRect(x, y, width, height);
        g.fillRect(x + 2, y + 2, ((width - 3) * percent) / 100, height - 3);
    }

    /**
     * Size 0 uses the small sheet with fixed 9x13 cells. Size 1 uses the large sheet with 17x17
     * cells and per-glyph widths from charWidths. Both sheets have 9 glyphs per row.
     */
    static void setFontSize(int i)
    {
        fontMode = i;
        switch(i)
        {
        case 0:
            tileSheet = smallFontSheet;
            tileCols = 9;
            tileW = 9;
            tileH = 13;
            useVarWidth = false;
            break;

        case 1:
            tileSheet = largeFontSheet;
            tileCols = 9;
            tileW = 17;
            tileH = 17;
            useVarWidth = true;
            break;
        }
    }

    /**
     * Loads both glyph sheets and the string of extra characters that charToGlyph numbers from 42,
     * then selects the small font; charWidths for the large font is loaded earlier in initAssets.
     */
    static void loadFonts()
        throws IOException
    {
        smallFontSheet = gameInstance.loadImage(16);
        largeFontSheet = gameInstance.loadImage(17);
        glyphChars = gameInstance.getText(222);
        setFontSize(0);
        textFont = fontBold;
    }

    /**
     * Narrows the clip to one cell and draws the sheet shifted so that cell lands at (x, y). For
     * example, glyph 12 in a 9-column sheet of 9x13 cells is column 3, row 1, a shift of (27, 13).
     * The caller must restore the clip.
     */
    static void drawTile(Graphics g, int glyph, int x, int y)
    {
        g.clipRect(x, y, tileW, tileH);
        int l = (glyph % tileCols) * tileW;
        int i1 = (glyph / tileCols) * tileH;
        g.drawImage(tileSheet, x - l, y - i1, 20);
    }

    /**
     * Draws a string with the tile font using Graphics anchor bits: 8 (RIGHT) and 1 (HCENTER)
     * shift x by the full or half width, 0x20 (BOTTOM) and 2 (VCENTER) shift y by the tile height
     * or half. Anchor 33 puts the text's bottom centre at (x, y) and 17 its top centre. The
     * caller's clip is saved and put back before each glyph, since drawTile narrows it.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        int l = text.length();
        int i1 = g.getClipX();
        int j1 = g.getClipY();
        int k1 = g.getClipWidth();
        int l1 = g.getClipHeight();
        int i2 = stringWidth(text);
        if((anchor & 8) != 0)
            x -= i2;
        else
        if((anchor & 1) != 0)
            x -= i2 >> 1;
        if((anchor & 0x20) != 0)
            y -= tileH;
        else
        if((anchor & 2) != 0)
            y -= tileH >> 1;
        int j2 = 0;
        for(int k2 = 0; k2 < l; k2++)
        {
            byte glyph = charToGlyph(text.charAt(k2));
            g.setClip(i1, j1, k1, l1);
            drawTile(g, glyph, x + j2, y);
            // Advances by the glyph width plus charSpacing after every glyph, while stringWidth
            // omits the spacing after the last one.
            j2 += (useVarWidth ? charWidth(glyph) : tileW) + charSpacing;
        }

        g.setClip(i1, j1, k1, l1);
    }

    /**
     * Any non-empty string is one tile high: 13 in size 0, 17 in size 1; null and empty give 0.
     */
    static int stringHeight(String s)
    {
        if(s == null)
            return 0;
        if(s.length() == 0)
            return 0;
        else
            return tileH;
    }

    /**
     * Sums glyph widths plus charSpacing between glyphs but not after the last: in size 0 with
     * spacing 3, "AB" is 9 + 3 + 9 = 21.
     */
    static int stringWidth(String s)
    {
        int i = s.length();
        int j = 0;
        for(int k = 0; k < i; k++)
            j += (useVarWidth ? charWidth(charToGlyph(s.charAt(k))) : tileW) + (k >= i - 1 ? 0 : charSpacing);

        return j;
    }

    /**
     * Glyph 77, which charToGlyph returns for unmapped characters, takes the full tile width
     * instead of a charWidths entry.
     */
    static int charWidth(int i)
    {
        return i != 77 ? charWidths[i] : tileW;
    }

    /**
     * Letters of either case share glyphs 0 to 25; '0' through '?' (digits then : ; < = > ?) map
     * to 26 to 41; the apostrophe is 72; characters listed in glyphChars follow from 42 in their
     * order; anything else is 77. For example 'c' gives 2, '7' gives 33, and the third character
     * of glyphChars gives 44.
     */
    static final byte charToGlyph(char c)
    {
        if(c == '\'')
            return 72;
        if(c >= 'A' && c <= 'Z')
            return (byte)(c - 'A');
        if(c >= 'a' && c <= 'z')
            return (byte)(c - 'a');
        if(c >= '0' && c <= '?')
            return (byte)((c - '0') + 26);
        for(int i = 0; i < glyphChars.length(); i++)
            if(glyphChars.charAt(i) == c)
                return (byte)(42 + i);

        return 77;
    }

    /**
     * Draws visibleItems labels from menuScroll down, 20 pixels apart from menuTop, each at its
     * animated menuX.
     */
    static void drawMenu(Graphics g)
    {
        g.drawImage(menuBackground, 0, 0, 20);
        int i = menuTop;
        for(int j = 0; j < visibleItems; j++)
        {
            int k = j + menuScroll;
            // The selected selectable item, once the slide-in has finished (menuAnim 2), is drawn
            // with 3-pixel letter spacing between two selector sprites placed half the label width
            // plus one ball-sprite width to each side.
            if(k == menuSel && menuAnim == 2 && menuActions[k] >= 0)
            {
                charSpacing = 3;
                int l = (stringWidth(menuLabels[k]) >> 1) + ballSprite.getWidth();
                selectorSprite.draw(g, menuX[j] - l, i + (stringHeight("H") >> 1));
                selectorSprite.draw(g, menuX[j] + l, i + (stringHeight("H") >> 1));
            } else
            {
                charSpacing = 0;
            }
            drawText(g, menuLabels[k], menuX[j], i, 17);
            i += 20;
        }

    }

    /**
     * true opens the in-game menu, playing sound 209 and switching to mode 6. false ends the menu
     * after its slide-out: resumeMode 0 or above enters that mode, -1 returns to prevMode through
     * setMode, and -2 restores mode and round state directly without re-entering the round, which
     * is how resume continues a paused shot.
     */
    static void finishMenu(boolean flag)
    {
        if(flag)
        {
            playSfx(209);
            setMode(6);
        } else
        {
            if(resumeMode >= 0)
                setMode(resumeMode);
            else
            if(resumeMode == -1)
                setMode(prevMode);
            else
            {
                gameMode = prevMode;
                roundState = prevRoundState;
            }
            menuId = -1;
        }
    }

    /**
     * With a menu shown, the current items slide out and the next id is recorded; updateMenu
     * builds it when the slide-out ends. With none shown, the menu is built and slides in at once.
     * setMenu(-1) thus slides out and then runs finishMenu(false), since nextMenuId is -1; asking
     * for the current id does nothing.
     */
    static void setMenu(int i)
    {
        if(i == menuId)
            return;
        if(menuId != -1)
        {
            nextMenuId = i;
            layoutMenu(false);
        } else
        {
            buildMenu(i);
            layoutMenu(true);
        }
    }

    /**
     * Sets each visible row's start and target x for a slide: in, from off-screen left at minus
     * (half the widest visible label plus 4) to centerX; out, the reverse. A widest label of 80
     * pixels gives a start of -44.
     */
    static void layoutMenu(boolean flag)
    {
        animStep = 0;
        int i = 0;
        for(int k = 0; k < visibleItems; k++)
        {
            int j = (stringWidth(menuLabels[k + menuScroll]) >> 1) + 4;
            if(j > i)
                i = j;
        }

        if(flag)
        {
            for(int l = 0; l < visibleItems; l++)
            {
                menuX[l] = (short)-i;
                menuTargetX[l] = (short)centerX;
            }

            menuAnim = 0;
        } else
        {
            for(int i1 = 0; i1 < visibleItems; i1++)
            {
                menuX[i1] = (short)centerX;
                menuTargetX[i1] = (short)-i;
            }

            menuAnim = 1;
        }
        animTimer = 50;
    }

    /**
     * Empty hook for main-menu entries that match no stored label.
     */
    public void handleMenuItem(String s)
    {
    }

    public void setOptionValue(int index, boolean on)
    {
        updateSettingsOption(index, on);
    }

    /**
     * Fills menuLabels and menuActions for menu id 0 (main), 3 (settings), 4 (score table) or 5
     * (pause). activateMenuItem switches on the action numbers, which need not follow screen
     * order: main menu position 2 carries action 5.
     */
    static void buildMenu(int i)
    {
        menuId = i;
        menuSel = 0;
        menuScroll = 0;
        itemCount = 0;
        switch(i)
        {
        case 0:
            menuActions[itemCount] = 0;
            menuLabels[itemCount++] = gameInstance.getText(100);
            menuActions[itemCount] = 1;
            menuLabels[itemCount++] = gameInstance.getText(110);
            menuActions[itemCount] = 5;
            menuLabels[itemCount++] = gameInstance.getText(104);
            menuActions[itemCount] = 6;
            menuLabels[itemCount++] = gameInstance.getText(105);
            menuActions[itemCount] = 3;
            menuLabels[itemCount++] = gameInstance.getText(102);
            menuActions[itemCount] = 4;
            menuLabels[itemCount++] = gameInstance.getText(103);
            menuActions[itemCount] = 2;
            menuLabels[itemCount++] = gameInstance.getText(101);
            menuActions[itemCount] = 7;
            menuLabels[itemCount++] = gameInstance.getText(106);
            break;

        case 3:
            menuActions[itemCount] = 0;
            // Entry 0 shows the on/off state of option 1 and entry 1 that of option 0.
            menuLabels[itemCount++] = gameInstance.getText(120) + " " + (gameInstance.isOptionOn(1) ? gameInstance.getText(122) : gameInstance.getText(123));
            menuActions[itemCount] = 1;
            menuLabels[itemCount++] = gameInstance.getText(121) + " " + (gameInstance.isOptionOn(0) ? gameInstance.getText(122) : gameInstance.getText(123));
            menuActions[itemCount] = 3;
            menuLabels[itemCount++] = gameInstance.getText(114);
            break;

        case 4:
        {
            // Names are cut to what fits: with 9-pixel glyphs on 176 pixels, 176 / 9 - 8 = 11
            // characters. menuLabels holds 12, so the table fits at most 11 scores.
            int j = screenWidth / stringWidth("a") - 8;
            for(int j1 = 0; j1 < resources.scoreValues.length; j1++)
            {
                // Score lines carry action -1 so the selection skips them, and the selection
                // starts on the final back entry.
                menuActions[itemCount] = -1;
                menuLabels[itemCount++] = resources.scoreNames[j1].substring(0, Math.min(resources.scoreNames[j1].length(), j)) + " " + resources.scoreValues[j1];
            }

            menuSel = itemCount;
            menuActions[itemCount] = 0;
            menuLabels[itemCount++] = gameInstance.getText(114);
            break;
        }

        case 5:
            inPauseMenu = true;
            menuActions[itemCount] = 0;
            menuLabels[itemCount++] = gameInstance.getText(107);
            menuActions[itemCount] = 1;
            menuLabels[itemCount++] = gameInstance.getText(108);
            menuActions[itemCount] = 4;
            menuLabels[itemCount++] = gameInstance.getText(104);
            menuActions[itemCount] = 5;
            menuLabels[itemCount++] = gameInstance.getText(105);
            menuActions[itemCount] = 2;
            menuLabels[itemCount++] = gameInstance.getText(102);
            menuActions[itemCount] = 3;
            menuLabels[itemCount++] = gameInstance.getText(103);
            menuActions[itemCount] = 6;
            menuLabels[itemCount++] = gameInstance.getText(106);
            break;

        default:
            break;
        }
        // At most visibleRows entries are on screen; the rest are reached by scrolling.
        visibleItems = Math.min(itemCount, visibleRows);
        int k = 0;
        for(int l = 0; l < itemCount; l++)
        {
            int i1 = stringWidth(menuLabels[l]) >> 1;
            if(i1 > k)
                k = i1;
        }

        // Rows start off-screen left by half the widest label of the whole menu.
        for(int k1 = 0; k1 < visibleItems; k1++)
            menuX[k1] = (short)(-k);

        menuAnim = 0;
        animTimer = 50;
        // Short menus are centred vertically: 8 items give (208 - 8 * 20) >> 1 = 24; longer menus
        // start at y 2.
        if(itemCount < visibleRows)
        {
            menuTop = screenHeight - itemCount * 20 >> 1;
        } else
        {
            menuTop = 2;
        }
    }

    /**
     * Once animTimer runs out, advances the slide by one step and waits another 25 ms, so at most
     * one step per frame. animStep lets one more row start every 3 steps, and row k moves 8 + 4 *
     * visibleItems - 3k pixels per step: with 8 rows, row 0 moves 40 and row 7 moves 19. When all
     * rows arrive, sliding in sets menuAnim 2, and sliding out builds the next menu or finishes.
     */
    static void updateMenu(long l)
    {
        selectorSprite.update(l);
        animTimer -= l;
        if(animTimer <= 0)
        {
            animTimer = 25;
            int i = 0;
            if(menuAnim == 0)
            {
                int j = 8 + (visibleItems << 2);
                if(animStep <= visibleItems * 3)
                    animStep++;
                for(int k = 0; k < visibleItems; k++)
                {
                    if(animStep >= k * 3)
                    {
                        menuX[k] += j;
                        if(menuX[k] >= menuTargetX[k])
                        {
                            menuX[k] = menuTargetX[k];
                            i++;
                        }
                        j -= 3;
                    }
                }

                if(i == visibleItems)
                    menuAnim = 2;
            } else
            if(menuAnim == 1)
            {
                int k = 8 + (visibleItems << 2);
                if(animStep <= visibleItems * 3)
                    animStep++;
                for(int i1 = 0; i1 < visibleItems; i1++)
                {
                    if(animStep >= i1 * 3)
                    {
                        menuX[i1] -= k;
                        if(menuX[i1] <= menuTargetX[i1])
                        {
                            menuX[i1] = menuTargetX[i1];
                            i++;
                        }
                        k -= 3;
                    }
                }

                if(i == visibleItems)
                    if(nextMenuId != -1)
                    {
                        buildMenu(nextMenuId);
                        layoutMenu(true);
                    } else
                    {
                        finishMenu(false);
                    }
            }
        }
    }

    /**
     * Runs the selected item's action for the current menu. Main menu: 0 starts timed mode 5 with
     * 30 levels, 1 practice in mode 3, 2, 4 and 5 open full-screen text dialogs with a HUD, 3
     * scores, 6 settings, 7 exits. A mode change takes effect after the slide-out, through
     * resumeMode and setMenu(-1).
     */
    static void activateMenuItem(int i)
    {
        switch(menuId)
        {
        case 0:
            inPauseMenu = false;
            switch(menuActions[i])
            {
            case 0:
                levelCount = 30;
                inPauseMenu = false;
                practiceMode = false;
                demoMode = false;
                resumeMode = 5;
                setMenu(-1);
                break;

            case 1:
                inPauseMenu = false;
                practiceMode = true;
                resumeMode = 3;
                setMenu(-1);
                // Practice sets up a top-quarter panel overlay before its round starts.
                setOverlay(0, 0, screenWidth, screenHeight >> 2, fontPlain, 0, 0xffffff, 0x200);
                break;

            case 2:
                dialogShown = true;
                // Flags 0x21 give a centred, full-screen box without a border.
                setOverlay(0, 0, screenWidth, screenHeight, fontBold, 0, 0xffffff, 0x21);
                showOverlay(-1, gameInstance.getText(511));
                showHud(-1, 5, null, gameInstance.getText(131), true);
                setOverlayDirection(true);
                break;

            case 3:
                setMenu(4);
                break;

            case 4:
                dialogShown = true;
                setOverlay(0, 0, screenWidth, screenHeight, fontBold, 0, 0xffffff, 0x21);
                showOverlay(-1, gameInstance.getText(42) + resources.getAppProperty("MIDlet-Version") + "\n(2004/12/16 11:11h)");
                showHud(-1, 5, null, gameInstance.getText(131), true);
                setOverlayDirection(true);
                break;

            case 5:
                dialogShown = true;
                setOverlay(0, 0, screenWidth, screenHeight, fontBold, 0, 0xffffff, 0x21);
                showOverlay(100, gameInstance.getText(545));
                showHud(7, 5, gameInstance.getText(133), gameInstance.getText(131), true);
                setOverlayDirection(true);
                break;

            case 6:
                setMenu(3);
                break;

            case 7:
                gameInstance.loader.destroyApp(true);
                break;
            }
            break;

        case 3:
            switch(menuActions[i])
            {
            case 0:
                // Both labels are rebuilt because switching one sound option on can turn the other
                // off.
                gameInstance.setOptionValue(1, !gameInstance.isOptionOn(1));
                menuLabels[0] = gameInstance.getText(120) + " " + (gameInstance.isOptionOn(1) ? gameInstance.getText(122) : gameInstance.getText(123));
                menuLabels[1] = gameInstance.getText(121) + " " + (gameInstance.isOptionOn(0) ? gameInstance.getText(122) : gameInstance.getText(123));
                // Plays sound 209 when option 1 was just switched on.
                if(gameInstance.isOptionOn(1))
                    playSfx(209);
                break;

            case 1:
                gameInstance.setOptionValue(0, !gameInstance.isOptionOn(0));
                menuLabels[1] = gameInstance.getText(121) + " " + (gameInstance.isOptionOn(0) ? gameInstance.getText(122) : gameInstance.getText(123));
                menuLabels[0] = gameInstance.getText(120) + " " + (gameInstance.isOptionOn(1) ? gameInstance.getText(122) : gameInstance.getText(123));
                break;

            case 2:
                gameInstance.setOptionValue(2, !gameInstance.isOptionOn(2));
                menuLabels[2] = gameInstance.getText(124) + " " + (gameInstance.isOptionOn(2) ? gameInstance.getText(122) : gameInstance.getText(123));
                break;

            case 3:
                // Back returns to the pause menu or the main menu depending on where settings were
                // opened from.
                setMenu(inPauseMenu ? 5 : 0);
                break;
            }
            break;

        case 4:
            switch(menuActions[i])
            {
            case 0:
                setMenu(inPauseMenu ? 5 : 0);
                break;
            }
            break;

        case 5:
            switch(menuActions[i])
            {
            case 0:
            {
                // Resume plays one of three sounds at random and uses resumeMode -2, so finishMenu
                // restores the paused round state without restarting the round.
                int j = ResourceLoader.random(3);
                playSfx(j == 0 ? 210 : j == 1 ? 211 : 212);
                resumeMode = -2;
                setMenu(-1);
                // During the final tally (state 17) the tally HUD is shown again.
                if(roundState == 17)
                    showHud(4, 11, gameInstance.getText(169), null, true);
                break;
            }

            case 1:
                dialogShown = true;
                setOverlay(0, 0, screenWidth, screenHeight, fontBold, 0, 0xffffff, 0x21);
                showOverlay(-1, gameInstance.getText(41));
                // Confirming runs HUD action 12, which tags the overlay as type 500; once it has
                // closed, runAction in menu mode leaves the pause menu and opens the main menu.
                showHud(12, 5, gameInstance.getText(109), gameInstance.getText(114), true);
                setOverlayDirection(true);
                break;

            case 2:
                setMenu(4);
                break;

            case 3:
                dialogShown = true;
                setOverlay(0, 0, screenWidth, screenHeight, fontBold, 0, 0xffffff, 0x21);
                showOverlay(-1, gameInstance.getText(42) + resources.getAppProperty("MIDlet-Version") + "\n(2004/12/16 11:11h)");
                showHud(-1, 5, null, gameInstance.getText(131), true);
                setOverlayDirection(true);
                break;

            case 4:
                dialogShown = true;
                setOverlay(0, 0, screenWidth, screenHeight, fontBold, 0, 0xffffff, 0x21);
                showOverlay(100, gameInstance.getText(545));
                showHud(7, 5, gameInstance.getText(133), gameInstance.getText(131), true);
                setOverlayDirection(true);
                break;

            case 5:
                setMenu(3);
                break;

            case 6:
                gameInstance.loader.destroyApp(true);
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * In menu mode 6 the HUD and overlay count as shown only while a dialog opened from the menu
     * is up; elsewhere they follow their flags.
     */
    static boolean isHudShown()
    {
        return gameMode == 6 && !dialogShown ? false : hudVisible;
    }

    static boolean isOverlayShown()
    {
        return gameMode == 6 && !dialogShown ? false : overlayVisible;
    }

    /**
     * Sets the two HUD actions, which index handleHudCommand, and their labels, and starts the
     * slide-in from one text line plus 2 below. A null label is not drawn.
     */
    static void showHud(int firstAction, int secondAction, String firstLabel, String secondLabel, boolean visible)
    {
        hudActions[0] = (short)firstAction;
        hudActions[1] = (short)secondAction;
        hudLabels[0] = firstLabel;
        hudLabels[1] = secondLabel;
        hudVisible = visible;
        hudAnimating = visible;
        hudSlide = (short)(stringHeight("O") + 2);
    }

    /**
     * k is the top of the HUD strip, pushed down by hudSlide while it slides in. The first label
     * sits at the bottom left. The second label is drawn at the bottom right in a clipped box in
     * the menu, or in play as a centred two-line prompt once the slide has finished, and only when
     * its action differs from the first.
     */
    static void drawHud(Graphics g)
    {
        int j = stringHeight("O") + 2;
        int k = screenHeight + hudSlide - (j + 1);
        if(hudLabels[0] != null)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawText(g, hudLabels[0], 2, k + 2, 20);
        }
        if(hudLabels[1] != null && hudActions[1] != hudActions[0])
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            if(gameMode == 6)
            {
                int l = stringWidth(hudLabels[1]) + 4;
                g.setClip(screenWidth - l, k - 1, l + 2, j + 2);
                drawText(g, hudLabels[1], (screenWidth - l) + 2, k + 2, 20);
            } else
            if(hudSlide <= 0)
            {
                drawText(g, gameInstance.getText(150), centerX, centerY - 2, 33);
                drawText(g, hudLabels[1], centerX, centerY + 2, 17);
            }
        }
    }

    /**
     * Runs HUD action i. hudVisible ends as !flag: actions 6, 7, 11 and any unlisted action,
     * including -1, keep the HUD up; all others hide it.
     */
    static void handleHudCommand(int i)
    {
        boolean flag = true;
        switch(i)
        {
        case 0:
            // After the game has finished, action 0 requests a quit through pauseGame; otherwise
            // it opens the pause menu unless the menu is already up.
            if(gameFinished)
            {
                gameInstance.pauseGame();
                gameFinished = false;
                break;
            }
            if(gameMode != 6)
            {
                setMenu(5);
                finishMenu(true);
            }
            break;

        case 1:
        {
            // The mode is saved because leaveRound resets it to 0; mode 2 moves on to 4, mode 3 to
            // 2, and mode 4 returns to the main menu.
            int mode = gameMode;
            leaveRound();
            switch(mode)
            {
            case 2:
                setMode(4);
                break;

            case 3:
                setMode(2);
                break;

            case 4:
                setMenu(0);
                finishMenu(true);
                break;
            }
            break;
        }

        case 2:
            // Retries: clears the game and starts again at the ready state, or at the kick in
            // demo.
            gameFinished = false;
            resetState();
            if(demoMode)
                changeRoundTo(gameMode == 4 ? 11 : 6, false);
            else
                changeRoundTo(2, false);
            break;

        case 3:
            // A positive popupOffset makes updateRound shrink the centre popup, and reaching 0
            // advances the round.
            popupOffset = 100;
            break;

        case 4:
            // Adds 50 points per whole second left, then applies the single best series bonus
            // recorded in bonusCounts[0]: 0x10 adds 25 percent, else 0x40 adds 50 percent, else
            // 0x100 doubles. Score 4000 with 12.9 s left becomes 4600, and 6900 with 0x40 set.
            score += roundTimeMs / 1000 * 50;
            if((bonusCounts[0] & 0x10) != 0)
                score = score * 125 / 100;
            else
            if((bonusCounts[0] & 0x40) != 0)
                score += score >> 1;
            else
            if((bonusCounts[0] & 0x100) != 0)
                score <<= 1;
            scoreText = "" + score;
            changeRoundTo(9, false);
            break;

        case 5:
            setOverlayDirection(false);
            break;

        case 6:
            showOverlay(-1, gameInstance.getText(545));
            showHud(7, 5, gameInstance.getText(133), gameInstance.getText(131), true);
            flag = false;
            break;

        case 7:
            showOverlay(-1, gameInstance.getText(556));
            showHud(6, 5, gameInstance.getText(132), gameInstance.getText(131), true);
            flag = false;
            break;

        case 8:
            demoMode = true;
            setOverlayDirection(false);
            break;

        case 9:
            demoMode = false;
            setOverlayDirection(false);
            break;

        case 10:
            // Overlay type 97 returns to the main menu when the overlay closes.
            showOverlay(97, gameInstance.getText(558));
            demoMode = false;
            setOverlayDirection(true);
            break;

        case 11:
            // Setting tallyTimer to 0 skips the wait at the current tally step.
            tallyTimer = 0;
            flag = false;
            break;

        case 12:
            overlayType = 500;
            setOverlayDirection(false);
            break;

        default:
            flag = false;
            break;
        }
        hudVisible = !flag;
    }

    /**
     * Handles fire (0x100000 or 32) and down (0x80000 or 256) per round state; returns false in
     * every case.
     */
    static boolean handleRoundKeys(long l)
    {
        switch(roundState)
        {
        // At the ready state, fire starts the mode's aim phase: 10 for mode 4, 12 for mode 5,
        // otherwise 4. Before a mode's hint bit is set, a hint overlay comes first and the reticle
        // state 4 is entered.
        case 2:
            if((l & 0x100000L) != 0L || (l & 32L) != 0L)
            {
                roundActive = true;
                if(gameMode == 3 && (unlockFlags & 4) == 0)
                {
                    showOverlay(2, gameInstance.getText(506));
                    setOverlayDirection(true);
                    changeRoundTo(4, false);
                } else
                if(gameMode == 2 && (unlockFlags & 2) == 0)
                {
                    showOverlay(3, gameInstance.getText(516));
                    setOverlayDirection(true);
                    changeRoundTo(4, false);
                } else
                {
                    changeRoundTo(gameMode == 4 ? 10 : gameMode == 5 ? 12 : 4, false);
                }
            }
            break;

        case 3:
            if((l & 0x100000L) != 0L || (l & 32L) != 0L)
                stopAim();
            break;

        case 4:
            // Fire locks the roaming reticle and begins the power aim, state 3.
            if((l & 0x100000L) != 0L || (l & 32L) != 0L)
            {
                if(gameMode == 3 && (unlockFlags & 4) == 0)
                {
                    showOverlay(3, gameInstance.getText(504));
                    setOverlayDirection(true);
                } else
                if(gameMode == 2 && (unlockFlags & 2) == 0)
                {
                    showOverlay(3, gameInstance.getText(514));
                    setOverlayDirection(true);
                }
                changeRoundTo(3, false);
            }
            break;

        case 5:
            if((l & 0x100000L) != 0L || (l & 32L) != 0L)
                stopAim();
            break;

        case 7:
        case 12:
            // In mode 5, down starts the gauge countdown (phase 2) when the gauge idles in phase 3
            // and levels remain.
            if(gameMode == 5 && ((l & 0x80000L) != 0L || (l & 256L) != 0L) && gaugePhase == 3 && level < levelCount)
                setGaugeState(2);
            break;

        case 9:
            // On the final score, any key brings up a HUD with action 0.
            if(!isHudShown())
                showHud(0, -1, gameInstance.getText(106), null, true);
            break;

        case 10:
        case 11:
            if(((l & 0x100000L) != 0L || (l & 32L) != 0L) && !demoMode)
                stopAim();
            break;

        case 13:
            // Fire moves on to the next shot unless input is still blocked by idleInput.
            if(((l & 0x100000L) != 0L || (l & 32L) != 0L) && !idleInput)
                changeRoundTo(14, false);
            break;

        case 16:
            if((l & 0x100000L) != 0L || (l & 32L) != 0L)
                changeRoundTo(17, false);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Clears per-game scoring, counters and flags; mode 5 gets 130000 ms on the clock, other modes
     * switch the gauge off.
     */
    static void resetState()
    {
        aimOffset = 0;
        roundState = 0;
        shotFlags = 0;
        level = 0;
        ballLaunched = false;
        overlayVisible = false;
        hudVisible = false;
        for(int i = 0; i < 7; i++)
            comboCounts[i] = 0;

        levelGroup = 0;
        bonusTimer = 0;
        shotSpeed = 0;
        streakCount = 0;
        shotsLeft = 5;
        gameFinished = false;
        aimPower = 0;
        if(gameMode != 5)
            setGaugeEnabled(false);
        else
            roundTimeMs = 130000;
        timerRunning = false;
        scoreText = "0";
        roundScore = 0;
        for(int j = 0; j < bonusCounts.length; j++)
            bonusCounts[j] = 0;

        score = 0;
    }

    /**
     * Sets up the mode that setMode chose: player sprite and spot, ball home, aim steps and
     * overlay panel, then either an intro text or the round start through runAction(1). i is the
     * mode's hint bit (0 in demo) and j its intro text id. loadingScreen hides the field until the
     * end.
     */
    static void enterRound()
    {
        int i = 0;
        int j = 501;
        overlayVisible = false;
        loadingScreen = true;
        shotFlags = 0;
        ballLaunched = false;
        loadProgress = 0;
        addLoadProgress(2);
        switch(gameMode)
        {
        case 2:
            playerSprite = longShotSprite;
            playerX = 88;
            playerY = 210;
            // The depth of the player's spot is stored in ballHome[2] only to feed makePoint,
            // which replaces the array: for y 210, -(100 * (208 - 210) * -1711) / 208 = -342200 /
            // 208 = -1645.
            ballHome[2] = -(100 * (baseY - playerY) * perspective) / baseY;
            ballHome = makePoint(playerX + 0, playerY - 136, ballHome[2] + (unit << 2));
            if(demoMode)
            {
                i = 0;
                j = 537;
            } else
            {
                i = 2;
                j = 512;
            }
            // Two power targets, 25 then 55, with the power rising one point per 13 ms.
            setAimSteps(2, 13, new short[] {
                25, 55
            });
            addLoadProgress(35);
            break;

        case 3:
            playerSprite = shortShotSprite;
            playerX = 88;
            playerY = 173;
            ballHome[2] = -(100 * (baseY - playerY) * perspective) / baseY;
            ballHome = makePoint(playerX + 0, playerY - 93, ballHome[2] + (unit << 2));
            i = 4;
            j = 557;
            setAimSteps(2, 16, new short[] {
                25, 55
            });
            addLoadProgress(35);
            break;

        case 4:
        {
            playerSprite = longShotSprite;
            playerX = 88;
            playerY = 210;
            ballHome[2] = -(100 * (baseY - playerY) * perspective) / baseY;
            ballHome = makePoint(playerX + 0, playerY - 136, ballHome[2] + (unit << 2));
            if(demoMode)
            {
                i = 0;
                j = 540;
            } else
            {
                i = 8;
                j = 521;
            }
            int k = 0;
            int l = 0;
            int j1 = 0;
            short aword0[][] = playerSprite.getFrameTimes();
            // Sums frames 0 to 9 (k) and 10 to 15 (l) of animation 0 and all of animation 1 (j1).
            for(int l1 = 0; l1 < 10; l1++)
                k += aword0[0][l1];

            for(int i2 = 10; i2 < 16; i2++)
                l += aword0[0][i2];

            for(int j2 = 0; j2 < aword0[1].length; j2++)
                j1 += aword0[1][j2];

            short aword1[] = new short[3];
            aword1[0] = 25;
            aword1[1] = 95;
            // The power step is chosen so 95 points take k + j1 / 2 ms, and the third target is l
            // / step: k 1000, j1 600 and l 520 give step 1300 / 95 = 13 and target 520 / 13 = 40.
            int step = (k + (j1 >> 1)) / aword1[1];
            aword1[2] = (short)(l / step);
            if(demoMode)
                aimTimer = k + (j1 >> 1);
            setAimSteps(3, step, aword1);
            addLoadProgress(35);
            break;
        }

        case 5:
            playerSprite = longShotSprite;
            levelGroup = 0;
            playerX = slotPositions[0];
            playerY = slotPositions[1];
            ballHome[2] = -(100 * (baseY - playerY) * perspective) / baseY;
            ballHome = makePoint(playerX + 0, playerY - 136, ballHome[2] + (unit << 2));
            // Mode 5 uses one target, 80, at 8 ms per point.
            setAimTarget(8, 80);
            break;

        default:
            break;
        }
        setPlayerAnim(0, 0);
        addLoadProgress(10);
        setOverlay(0, 0, screenWidth, screenHeight >> 2, fontPlain, 0, 0xffffff, 0x200);
        resetState();
        // The intro shows in practice until the mode's hint bit is set, and always in mode 3,
        // where its HUD offers actions 8 and 9.
        if(practiceMode && (unlockFlags & i) == 0)
        {
            if(gameMode == 3)
            {
                showOverlay(99, gameInstance.getText(j));
                showHud(8, 9, null, null, true);
            } else
            {
                showOverlay(2, gameInstance.getText(j));
            }
            setOverlayDirection(true);
        } else
        if(gameMode == 3)
        {
            showOverlay(99, gameInstance.getText(j));
            showHud(8, 9, null, null, true);
            setOverlayDirection(true);
        } else
        {
            runAction(1);
        }
        int k1 = ResourceLoader.random(3);
        playSfx(k1 == 0 ? 210 : k1 == 1 ? 211 : 212);
        loadingScreen = false;
        inPauseMenu = false;
    }

    /**
     * Round state and mode go to 0 while loadingScreen is raised so drawing skips the field
     * meanwhile.
     */
    static void leaveRound()
    {
        loadingScreen = true;
        changeRoundTo(0, false);
        setMode(0);
        setAimWait(false, 0);
        ballLaunched = false;
        overlayVisible = false;
        loadingScreen = false;
    }

    static void drawRound(Graphics g)
    {
        if(boardImage == null || loadingScreen)
            return;
        g.drawImage(boardImage, 0, 0, 20);
        if(gameMode == 5)
            drawTimer(g);
        // Shadow under the player: as wide as the sprite and a quarter of its width tall.
        g.setColor(80, 70, 60);
        int i = playerSprite.getWidth() >> 1;
        g.fillArc(playerX - i, playerY - (i >> 2), i << 1, i >> 1, 0, 360);
        if(ballLaunched)
            drawShadow(g);
        // the ball is drawn behind the goal once it is deep enough
        boolean flag = ballPos[2] + (unit << 1) >= restY;
        if(!impactSprite.isFinished())
            impactSprite.draw(g, impact[0], impact[1]);
        if(!flag)
        {
            // While impact[2] counts down, the goal sprite is drawn at a random jitter each frame.
            if(impact[2] > 0)
                goalSprite.draw(g, 89 + (-2 + ResourceLoader.random(4)), 73 + (-2 + ResourceLoader.random(4)));
            else
                goalSprite.draw(g, 89, 73);
        }
        boolean flag1 = false;
        // Without a goal image, a ball at or past depth 128000 is still checked by drawBall but
        // not drawn.
        if(goalImage == null && ballPos[2] >= 128000)
            flag1 = true;
        if(ballLaunched)
            drawBall(g, !flag1);
        if(flag)
        {
            if(ballPos[2] >= 128000 && goalImage != null)
                g.drawImage(goalImage, 68, 51, 20);
            if(impact[2] > 0)
                goalSprite.draw(g, 89 + (-2 + ResourceLoader.random(4)), 73 + (-2 + ResourceLoader.random(4)));
            else
                goalSprite.draw(g, 89, 73);
        }
        if(animData != null)
        {
            // animData holds (dx, dy) byte pairs per player frame; frame 3 reads entries 6 and 7,
            // and a dx of 0 draws no ball.
            int j = playerSprite.getFrame() << 1;
            if(j < animData.length)
            {
                // Ball animation 2 * speedLevel for long shots, plus 1 for short shots.
                if(levelGroup <= 2 && gameMode != 3)
                    ballSprite.setAnimation(speedLevel << 1);
                else
                    ballSprite.setAnimation(speedLevel << 1 | 1);
                if(animData[j] != 0)
                    ballSprite.draw(g, playerX + animData[j], playerY + animData[j + 1]);
            }
        }
        playerSprite.draw(g, playerX, playerY);
        String s = null;
        String s1 = null;
        // Picks the centre popup text per round state; states 8, 1 and 2 fall through, so later
        // cases keep strings already picked.
        switch(roundState)
        {
        case 8:
            s = gameInstance.getText(151) + ": " + roundScore;
            s1 = gameInstance.getText(157) + ": " + score;
            // While the label drops (popupOffset -100) it follows dropY / 100; afterwards it
            // blinks as the offset rises, unless the shot scored 0.
            if(popupOffset < 0)
            {
                if(popupOffset == -100)
                    drawText(g, s, centerX, dropY / 100, 33);
                else
                if(popupOffset % 12 > -6 || roundScore == 0)
                    drawText(g, s, centerX, dropY / 100, 33);
                drawText(g, s1, centerX, centerY + 1, 17);
                break;
            }
            // falls through

        case 1:
            if(s == null)
            {
                s = "";
                s1 = gameInstance.getText(156) + " " + (level + 1);
            }
            // falls through

        case 2:
            if(isHudShown() || demoMode)
                break;
            if(s == null)
            {
                s = gameInstance.getText(150);
                s1 = gameInstance.getText(161);
            }
            // falls through

        case 9:
            if(!isHudShown() || roundState != 9)
            {
                if(s == null)
                {
                    s = gameInstance.getText(157) + ": " + score;
                    s1 = gameInstance.getText(159);
                }
                // A nonzero popupOffset clips the centre text to a scaled box: negative offsets
                // grow it toward full size as they rise to 0, positive ones shrink it as they fall
                // to 0. Offset -75 shows 25 percent of a 100-pixel-wide text.
                if(popupOffset != 0)
                {
                    int k = Math.max(stringWidth(s), stringWidth(s1));
                    int i1 = stringHeight(s) + 2 + stringHeight(s1);
                    if(popupOffset < 0)
                    {
                        k = ((100 + popupOffset) * k) / 100;
                        i1 = ((100 + popupOffset) * i1) / 100;
                    } else
                    if(popupOffset > 0)
                    {
                        k = (popupOffset * k) / 100;
                        i1 = (popupOffset * i1) / 100;
                    }
                    int k1 = k != 0 ? k : 1;
                    int j2 = i1 != 0 ? i1 : 1;
                    g.setClip(centerX - (k1 >> 1), centerY - (j2 >> 1), k1, j2);
                }
                // An empty first string centres the second on both axes instead.
                if(s.length() != 0)
                {
                    drawText(g, s, centerX, centerY - 1, 33);
                    drawText(g, s1, centerX, centerY + 1, 17);
                } else
                {
                    drawText(g, s1, centerX, centerY + 1, 3);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            break;

        case 4:
            drawAimReticle(g, aimX, 73);
            break;

        case 16:
            drawText(g, gameInstance.getText(162), centerX, centerY, 3);
            break;

        case 17:
            // Tally lines slide in at bonusX, one stage at a time; stage 4 shows the time bonus
            // held in bonusCounts[5].
            switch(bonusStage)
            {
            case 0:
                drawText(g, bonusCounts[2] + " X " + gameInstance.getText(164), bonusX, centerY - 2, 33);
                drawText(g, "" + bonusCounts[6], bonusX, centerY + 2, 17);
                break;

            case 1:
                drawText(g, bonusCounts[1] + " X " + gameInstance.getText(163), bonusX, centerY - 2, 33);
                drawText(g, "" + bonusCounts[5], bonusX, centerY + 2, 17);
                break;

            case 2:
                drawText(g, bonusCounts[3] + " X " + gameInstance.getText(165), bonusX, centerY - 2, 33);
                drawText(g, "" + bonusCounts[7], bonusX, centerY + 2, 17);
                break;

            case 3:
                drawText(g, bonusCounts[4] + " X " + gameInstance.getText(166), bonusX, centerY - 2, 33);
                drawText(g, "" + bonusCounts[8], bonusX, centerY + 2, 17);
                break;

            case 4:
                drawText(g, gameInstance.getText(168) + " " + roundTimeMs / 1000 + " s.", bonusX, centerY - 2, 33);
                drawText(g, "" + bonusCounts[5], bonusX, centerY + 2, 17);
                break;

            case 5:
            case 6:
                if((bonusCounts[0] & 0x10) != 0)
                {
                    drawText(g, gameInstance.getText(176), bonusX, centerY - 2, 33);
                    // The multiplier text blinks on 50 of every 100 tallyTimer units.
                    if(tallyTimer % 100 < 50)
                        drawText(g, "+25%", bonusX, centerY + 2, 17);
                } else
                if((bonusCounts[0] & 0x40) != 0)
                {
                    drawText(g, gameInstance.getText(178), bonusX, centerY - 2, 33);
                    if(tallyTimer % 100 < 50)
                        drawText(g, "+50%", bonusX, centerY + 2, 17);
                } else
                if((bonusCounts[0] & 0x100) != 0)
                {
                    drawText(g, gameInstance.getText(180), bonusX, centerY - 2, 33);
                    if(tallyTimer % 100 < 50)
                        drawText(g, "x2", bonusX, centerY + 2, 17);
                } else
                {
                    drawText(g, gameInstance.getText(167), bonusX, centerY - 2, 33);
                    drawText(g, "0", bonusX, centerY + 2, 17);
                }
                break;
            }
            break;

        default:
            break;
        }
        // While bonusTimer runs, the shot result is shown in the large font, with bonusType adding
        // one or two lines drawn with random jitter for the bigger bonuses. Size 0 is restored
        // afterwards, since the font size is shared state.
        if(bonusTimer > 0)
        {
            setFontSize(1);
            if(roundScore == 0)
                drawText(g, gameInstance.getText(170), centerX, centerY, 3);
            else
            {
                drawText(g, "" + roundScore, centerX, centerY, 33);
                if(bonusType != 0)
                    switch(bonusType)
                    {
                    case 1:
                        drawText(g, gameInstance.getText(172), centerX, centerY + 2, 17);
                        break;

                    case 2:
                        drawText(g, gameInstance.getText(173), centerX, centerY + 2, 17);
                        break;

                    case 4:
                        drawText(g, gameInstance.getText(174), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        break;

                    case 8:
                        drawText(g, gameInstance.getText(181), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        drawText(g, gameInstance.getText(172), centerX + (2 - ResourceLoader.random(4)), centerY + 4 + stringHeight("O") + (2 - ResourceLoader.random(4)), 17);
                        break;

                    case 16:
                        drawText(g, gameInstance.getText(172), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        drawText(g, gameInstance.getText(182), centerX + (2 - ResourceLoader.random(4)), centerY + 4 + stringHeight("O") + (2 - ResourceLoader.random(4)), 17);
                        break;

                    case 32:
                        drawText(g, gameInstance.getText(181), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        drawText(g, gameInstance.getText(177), centerX + (2 - ResourceLoader.random(4)), centerY + 4 + stringHeight("O") + (2 - ResourceLoader.random(4)), 17);
                        break;

                    case 64:
                        drawText(g, gameInstance.getText(177), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        drawText(g, gameInstance.getText(182), centerX + (2 - ResourceLoader.random(4)), centerY + 4 + stringHeight("O") + (2 - ResourceLoader.random(4)), 17);
                        break;

                    case 128:
                        drawText(g, gameInstance.getText(179), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        break;

                    case 256:
                        drawText(g, gameInstance.getText(180), centerX + (2 - ResourceLoader.random(4)), centerY + 2 + (2 - ResourceLoader.random(4)), 17);
                        break;
                    }
            }
            setFontSize(0);
        }
        // Gauge and power bar are hidden while a HUD is up.
        if(gaugePhase != 0 && !isHudShown())
            drawGauge(g);
        if(!isHudShown())
            drawPowerBar(g);
    }

    /**
     * Draws the clock as M:SS and the score from digit strips of 11x18 and 7x11 cells, each digit
     * by clipping one cell and shifting the strip left by digit times cell width. The score is
     * right-aligned to five digits: "420" starts at 71 + 2 * 7 = 85.
     */
    static void drawTimer(Graphics g)
    {
        int i = 71;
        int j = 6;
        int k = roundTimeMs / 1000;
        g.setClip(i, j, 11, 18);
        g.drawImage(timerDigits, i - (k / 60) * 11, j, 20);
        int l = k % 60;
        String s = (l <= 9 ? "0" : "") + l;
        int i1 = 85;
        g.setClip(i1, j, 11, 18);
        g.drawImage(timerDigits, i1 - (s.charAt(0) - '0') * 11, j, 20);
        i1 += 11;
        g.setClip(i1, j, 11, 18);
        g.drawImage(timerDigits, i1 - (s.charAt(1) - '0') * 11, j, 20);
        int j1 = 71 + (5 - scoreText.length()) * 7;
        int k1 = 25;
        for(int l1 = 0; l1 < scoreText.length(); l1++)
        {
            g.setClip(j1, k1, 7, 11);
            g.drawImage(scoreDigits, j1 - (scoreText.charAt(l1) - '0') * 7, k1, 20);
            j1 += 7;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    protected static final void drawAimReticle(Graphics g, int x, int y)
    {
        g.setColor(255, 255, 255);
        g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
        g.drawLine(x, y - 9, x, y + 9);
        g.drawLine(x - 9, y, x + 9, y);
    }

    /**
     * Phase 2 starts a countdown from full, with the gauge sprite moved right by twice its width,
     * and picks speedLevel from the hit streak: 4 or more gives 1, 12 or more 2, 24 or more 3.
     * Phase 3 idles and blinks, 4 refills; every phase number is stored in gaugePhase.
     */
    static void setGaugeState(int i)
    {
        switch(i)
        {
        case 2:
            gaugeTime = 0;
            blinkTimer = 0;
            gaugeLevel = 100;
            gaugeOffsetX = gaugeSprite.getWidth() << 1;
            gaugeOffsetY = 0;
            if(streakCount >= 24)
                speedLevel = 3;
            else
            if(streakCount >= 12)
                speedLevel = 2;
            else
            if(streakCount >= 4)
                speedLevel = 1;
            else
                speedLevel = 0;
            gaugeSprite.setAnimation(speedLevel << 1);
            break;

        case 3:
            blinkTimer = 0;
            break;

        case 4:
            gaugeTime = 0;
            gaugeLevel = 0;
            timerRunning = true;
            break;

        default:
            break;
        }
        gaugePhase = i;
    }

    /**
     * Totals the frame times of animation 6 from frame 10 on (long-shot sprite) and of animation 4
     * from frame 7 on (short-shot sprite).
     */
    static void sumFrameTimes()
    {
        short aword0[][] = longShotSprite.getFrameTimes();
        frameTotals[0] = 0;
        frameTotals[1] = 0;
        for(int i = 10; i < aword0[6].length; i++)
            frameTotals[0] += aword0[6][i];

        short aword1[][] = shortShotSprite.getFrameTimes();
        for(int j = 7; j < aword1[4].length; j++)
            frameTotals[1] += aword1[4][j];

    }

    /**
     * Draws the gauge background at the bottom right, the shots-left count, and the gauge sprite
     * clipped to a window 2 pixels larger than the sprite so the offsets slide it out of view. The
     * count blinks while the gauge idles in states 7 and 12, the sprite in state 13.
     */
    static void drawGauge(Graphics g)
    {
        int i = gaugeBack.getWidth();
        int j = gaugeBack.getHeight();
        int k = gaugeSprite.getWidth();
        int l = gaugeSprite.getHeight();
        int i1 = screenWidth - i;
        int j1 = screenHeight - j;
        g.drawImage(gaugeBack, i1, j1, 20);
        boolean flag = true;
        if(gaugePhase == 3 && (roundState == 12 || roundState == 7) && blinkTimer % 10 < 4)
            flag = false;
        if(flag)
        {
            setFontSize(0);
            drawText(g, "" + shotsLeft, i1 + 26, j1 + 3, 20);
        }
        i1 += 7;
        j1 += 3;
        boolean flag1 = true;
        if(roundState == 13 && !idleInput && blinkTimer % 10 < 4)
            flag1 = false;
        if(flag1)
        {
            g.setClip(i1, j1, k + 2, l + 2);
            gaugeSprite.draw(g, i1 + 1 + (k >> 1) + gaugeOffsetX, j1 + 1 + (l >> 1) + gaugeOffsetY);
        }
    }

    /**
     * Enabling sets the idle phase with the gauge full; disabling sets phase 0, which updateRound
     * skips.
     */
    static void setGaugeEnabled(boolean flag)
    {
        if(flag)
        {
            setGaugeState(3);
            gaugeOffsetX = gaugeSprite.getWidth() << 1;
            gaugeLevel = 100;
        } else
        {
            setGaugeState(0);
            gaugeLevel = 0;
        }
    }

    /**
     * Phase 2 drains the level by l / 8 per frame and slides the sprite left with it; at 0 the
     * gauge idles and the round moves to 13. At 30 ms frames it drains 3 per frame, about 34
     * frames. Phases 4 and 6 refill by l / 2 per frame, phase 4 moving the sprite vertically.
     */
    static void updateGauge(long l)
    {
        gaugeTime += l;
        switch(gaugePhase)
        {
        case 2:
            gaugeSprite.update(l);
            gaugeLevel -= l >> 3;
            if(gaugeLevel <= 0)
            {
                gaugeLevel = 0;
                gaugeOffsetX = 0;
                gaugeTime = 0;
                setGaugeState(3);
                changeRoundTo(13, false);
            } else
            {
                gaugeOffsetX = (gaugeSprite.getWidth() << 1) * gaugeLevel / 100;
            }
            break;

        case 3:
            blinkTimer++;
            break;

        case 4:
            gaugeLevel += l / 2L;
            if(gaugeLevel >= 100)
            {
                gaugeLevel = 100;
                setGaugeState(3);
            } else
            {
                gaugeOffsetY = (gaugeSprite.getHeight() << 1) * gaugeLevel / 100;
            }
            break;

        case 6:
            gaugeLevel += l / 2L;
            if(gaugeLevel >= 100)
            {
                gaugeLevel = 100;
                gaugeTime = 0;
                setGaugeState(0);
            }
            break;

        default:
            break;
        }
    }

    /**
     * kind selects idle (0), the follow-up (1), the kick (2), the animation after a goal (3) and
     * the one after a miss or bad aim (4); frame is the start frame. animSeq lists the frames that
     * play sound 217 and ends with -1. Idle does nothing when it is already playing, and an
     * animation of -1 leaves the sprite unchanged.
     */
    static void setPlayerAnim(int kind, int frame)
    {
        int k = -1;
        if(playerSprite == null)
            return;
        switch(kind)
        {
        case 0:
            if(gameMode == 5)
                k = levelGroup > 2 ? 3 : 4;
            else
                k = gameMode == 3 ? 3 : 4;
            if(k == playerSprite.getAnimation())
                return;
            animData = null;
            animSeq[0] = -1;
            break;

        case 1:
            k = gameMode == 4 ? 1 : -1;
            animSeq[0] = 0;
            animSeq[1] = -1;
            animData = animDataF;
            break;

        case 2:
            switch(gameMode)
            {
            case 2:
                k = 5;
                animData = animDataA;
                animSeq[0] = 6;
                animSeq[1] = -1;
                break;

            case 3:
                k = 0;
                animData = animDataB;
                animSeq[0] = 3;
                animSeq[1] = 6;
                animSeq[2] = -1;
                break;

            case 4:
                k = 0;
                animData = animDataE;
                animSeq[0] = 6;
                animSeq[1] = 9;
                animSeq[2] = 11;
                animSeq[3] = -1;
                break;

            case 5:
                if(levelGroup > 2)
                {
                    animData = animDataD;
                    animSeq[0] = -1;
                    k = 4;
                } else
                {
                    animData = animDataC;
                    animSeq[0] = 3;
                    animSeq[1] = -1;
                    k = 6;
                }
                break;
            }
            break;

        case 3:
            k = gameMode == 3 ? 2 : 3;
            animData = null;
            animSeq[0] = -1;
            break;

        case 4:
            k = gameMode == 3 ? 1 : 2;
            animData = null;
            animSeq[0] = -1;
            break;
        }
        if(k < 0)
            return;
        playerSprite.setAnimation(k);
        playerSprite.setFrame(frame);
    }

    /**
     * Ignored when already in that state unless force is set. prevRoundState keeps the state
     * being left.
     */
    static void changeRoundTo(int state, boolean force)
    {
        if(state == roundState && !force)
            return;
        prevRoundState = roundState;
        switch(state)
        {
        // Level intro: the player idles and the score label drop is reset.
        case 1:
            setPlayerAnim(0, 0);
            dropSpeed = 0;
            dropY = 0;
            popupOffset = -100;
            break;

        case 2:
            if(gameMode == 5)
            {
                sumFrameTimes();
                setGaugeEnabled(true);
                // Mode 5 stands the player on the slot of the current group and switches to the
                // short-shot sprite from group 3 on, where the spots are closer.
                playerX = slotPositions[levelGroup << 1];
                playerY = slotPositions[(levelGroup << 1) + 1];
                playerSprite = levelGroup <= 2 ? longShotSprite : shortShotSprite;
            }
            idleInput = false;
            popupOffset = -100;
            initAim();
            goalSprite.setFrame(0);
            ballLaunched = false;
            hudVisible = false;
            shotFlags = 0;
            break;

        case 3:
            startAim();
            break;

        case 4:
            setAimWait(false, 0);
            aimX = centerX;
            // The reticle starts at the centre and heads for a random x left of 89.
            aimTargetX = 89 - ResourceLoader.random(41);
            break;

        case 5:
            ballSpeed = 0;
            // In demo the aim is skipped: state becomes 6 so the final assignment agrees with the
            // nested call.
            if(demoMode)
            {
                state = 6;
                changeRoundTo(state, false);
            } else
            {
                startAim();
            }
            break;

        case 6:
            // idleInput blocks the next-shot key until the shot ends; sfxBlocked is cleared so
            // kick sounds play again.
            idleInput = true;
            sfxBlocked = false;
            if(gameMode != 4)
                setPlayerAnim(2, 0);
            break;

        case 7:
            shotFlags = 0;
            // Launch: the ball starts at its home point.
            ballPos[0] = ballHome[0];
            ballPos[1] = ballHome[1];
            ballPos[2] = ballHome[2];
            if(demoMode)
            {
                // Demo shots use preset speeds aimed straight at world x 0.
                velZFactor = gameMode == 3 ? 242 : 237;
                velYFactor = gameMode == 3 ? 83 : 92;
                ballSpeed = gameMode == 3 ? 5275 : 5767;
                ballVel[1] = velYFactor * ballSpeed >> 9;
                ballVel[2] = velZFactor * ballSpeed >> 9;
                ballVel[0] = ((0 - ballPos[0]) * ballVel[2]) / (goalPos[2] - ballHome[2]);
            } else
            if(gameMode == 5)
            {
                // Mode 5 keeps the velocity applyAim set and records the speed level used for
                // scoring.
                shotSpeed = speedLevel;
                ballSprite.setAnimation(speedLevel << 1);
            } else
            {
                // Maps applyAim's speed value, around 50, to a launch speed: mode 3 gives (s - 10)
                // * 100 + 1275 and others s * 100 + 767, so 50 gives the demo speeds 5275 and
                // 5767.
                ballSpeed = gameMode == 3 ? (ballSpeed - 10) * 100 + 1260 + 15 : ballSpeed * 100 + 912 - 145;
                // Height and depth speeds are fixed fractions in 1/512 units: 92 and 237 for long
                // shots, 83 and 242 for short; 5767 gives 1036 up and 2669 deep.
                ballVel[1] = velYFactor * ballSpeed >> 9;
                ballVel[2] = velZFactor * ballSpeed >> 9;
                // Converts the reticle's screen x to world x at the goal depth, then sets the
                // sideways speed so the ball reaches it while depth closes from home to the goal.
                int j = ((aimX - centerX) * (100 * perspective - goalPos[2])) / perspective;
                ballVel[0] = ((j - ballPos[0]) * ballVel[2]) / (goalPos[2] - ballHome[2]);
            }
            ballLaunched = true;
            // The ball moves in 30 ms physics steps; 0x200 marks a shot in flight.
            ballTimer = 30;
            shotFlags |= 0x200;
            break;

        case 8:
        case 9:
            dropSpeed = 0;
            dropY = 0;
            popupOffset = -100;
            roundActive = false;
            break;

        case 10:
            startAim();
            break;

        case 11:
            setPlayerAnim(2, 0);
            if(!demoMode)
                startAim();
            break;

        case 13:
            // Mode 5 next shot: the group is level / 5 and the player moves to that group's spot.
            levelGroup = level / 5;
            if(level % 5 == 0)
                shotsLeft = 5;
            initAim();
            playerX = slotPositions[levelGroup << 1];
            playerY = slotPositions[(levelGroup << 1) + 1];
            // Groups 0 to 2 use the long shot with target 80 at 8 ms per point; later groups the
            // short shot with target 45 at 10 ms per point.
            if(levelGroup <= 2)
            {
                ballHome[2] = -(100 * (baseY - 210) * perspective) / baseY;
                setAimTarget(8, 80);
                playerSprite = longShotSprite;
                ballHome = makePoint(playerX + 0, 74, ballHome[2] + (unit << 2));
            } else
            {
                ballHome[2] = -(100 * (baseY - 173) * perspective) / baseY;
                setAimTarget(10, 45);
                if(shortShotSprite != null)
                    playerSprite = shortShotSprite;
                ballHome = makePoint(playerX + 0, 80, ballHome[2] + (unit << 2));
            }
            setPlayerAnim(0, 0);
            roundState = state;
            // Shots left count down within a group: level 7 gives 4 - 2 = 2.
            shotsLeft = 4 - level % 5;
            break;

        case 14:
            ballLaunched = false;
            // Past levelCount the clock stops and the game goes to 15, waiting for the result
            // display, or straight to 17 for the tally; return keeps the final assignment from
            // overwriting that.
            if(++level > levelCount)
            {
                timerRunning = false;
                changeRoundTo(bonusTimer > 0 ? 15 : 17, false);
                return;
            }
            aimOffset = 0;
            startAim();
            break;

        case 16:
            bonusTimer = 0;
            ballLaunched = false;
            setPlayerAnim(0, 0);
            setGaugeState(7);
            break;

        case 17:
            bonusStage = 0;
            tallyTimer = 0;
            bonusTotal = 0;
            // The tally starts off-screen left and shows a HUD offering actions 4 and 11.
            bonusX = -screenHeight;
            showHud(4, 11, gameInstance.getText(169), null, true);
            break;

        default:
            break;
        }
        roundState = state;
    }

    /**
     * error is the power minus the target, and grade comes from evaluateAim (0 best, 3 worst).
     * The round state decides what a stop means.
     */
    static void applyAim(int error, int grade)
    {
        switch(roundState)
        {
        // First stop in modes 2 and 3 records the error as aimOffset; before the hint bit is set a
        // hint overlay opens, and its closing runs action 4, which moves on to the second aim.
        case 3:
            aimOffset = error;
            velZFactor = gameMode == 3 ? 242 : 237;
            velYFactor = gameMode == 3 ? 83 : 92;
            if(gameMode == 4 && (unlockFlags & 8) == 0)
            {
                showOverlay(4, gameInstance.getText(523));
                setOverlayDirection(true);
            }
            if(gameMode == 3 && (unlockFlags & 4) == 0)
            {
                showOverlay(4, gameInstance.getText(505));
                setOverlayDirection(true);
                break;
            }
            if(gameMode == 2 && (unlockFlags & 2) == 0)
            {
                showOverlay(4, gameInstance.getText(515));
                setOverlayDirection(true);
                break;
            }
            changeRoundTo(5, false);
            break;

        // Mode 4: a grade of 0 or 1 adds the error to aimOffset and sets a speed of 50, pushed
        // randomly up or down by aimOffset once it exceeds 16; a worse grade ends the shot as
        // failed and, outside practice, returns without kicking.
        case 5:
            if(gameMode == 4)
            {
                if(grade <= 1)
                {
                    aimOffset += grade == 0 ? 0 : Math.abs(error);
                    velZFactor = gameMode == 3 ? 242 : 237;
                    velYFactor = gameMode == 3 ? 83 : 92;
                    if(aimOffset <= 16)
                        ballSpeed = 50;
                    else
                        ballSpeed = 50 + (ResourceLoader.random(100) % 2 == 0 ? aimOffset : -aimOffset);
                    aimX = centerX;
                    setAimWait(false, 0);
                } else
                {
                    setPlayerAnim(4, 0);
                    endShot(false);
                    setAimWait(false, 0);
                    if(!practiceMode)
                        return;
                }
            } else
            if(Math.abs(error) + Math.abs(aimOffset) < 16)
                ballSpeed = 50;
            else
            if(aimOffset < 0)
                ballSpeed = 50 - (Math.abs(error) - aimOffset >> 2);
            else
                ballSpeed = 50 + (Math.abs(error) + aimOffset >> 2);
            changeRoundTo(6, false);
            break;

        case 10:
            // Mode 4 steps: a good enough stop moves to the next stage, a poor one ends the shot
            // as failed.
            if(grade <= 1)
            {
                aimOffset += grade == 0 ? 0 : Math.abs(error);
                if(gameMode == 4 && (unlockFlags & 8) == 0)
                {
                    showOverlay(4, gameInstance.getText(524));
                    setOverlayDirection(true);
                    break;
                }
                changeRoundTo(11, false);
                break;
            }
            setPlayerAnim(4, 0);
            setAimWait(false, 0);
            endShot(false);
            break;

        case 11:
            if(grade <= 1)
            {
                aimOffset += grade == 0 ? 0 : Math.abs(error);
                if(gameMode == 4 && (unlockFlags & 8) == 0 && !demoMode)
                {
                    showOverlay(5, gameInstance.getText(525));
                    setOverlayDirection(true);
                    break;
                }
                // The kick waits for the current animation's last frame, where updateRound picks
                // it up.
                kickQueued = true;
                break;
            }
            setPlayerAnim(4, 0);
            setAimWait(false, 0);
            endShot(false);
            break;

        // Mode 5 maps the error to a launch speed in three linear bands around the base. For a
        // long shot with error 0: 5912 - 178 + 5 * 66 / 10 = 5767, the demo speed. Errors of 12 or
        // more add 8 per error point beyond the band edge.
        case 14:
        {
            velZFactor = levelGroup > 2 ? 242 : 237;
            velYFactor = levelGroup > 2 ? 83 : 92;
            int abs = Math.abs(error);
            int base = levelGroup > 2 ? 5260 : 5912;
            if(abs < 12)
            {
                int pos;
                int range;
                int low;
                int high;
                if(abs < 5)
                {
                    pos = error + 5;
                    range = 10;
                    if(levelGroup > 2)
                    {
                        low = -10;
                        high = 40;
                    } else
                    {
                        low = -178;
                        high = -112;
                    }
                } else
                if(error < 0)
                {
                    pos = error + 7;
                    range = 7;
                    if(levelGroup > 2)
                    {
                        low = -28;
                        high = -10;
                    } else
                    {
                        low = -194;
                        high = -178;
                    }
                } else
                {
                    pos = error - 5;
                    range = 7;
                    if(levelGroup > 2)
                    {
                        low = 40;
                        high = 70;
                    } else
                    {
                        low = -112;
                        high = -46;
                    }
                }
                ballSpeed = base + low + pos * (high - low) / range;
            } else
            if(levelGroup > 2)
                ballSpeed = base + (error < 0 ? -28 : 70) + (error << 3);
            else
                ballSpeed = base + (error < 0 ? -194 : -46) + (error << 3);
            ballVel[1] = velYFactor * ballSpeed >> 9;
            ballVel[2] = velZFactor * ballSpeed >> 9;
            // The shot heads for world x 0.
            ballVel[0] = ((0 - ballHome[0]) * ballVel[2]) / (goalPos[2] - ballHome[2]);
            setAimWait(false, 0);
            changeRoundTo(6, false);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Scores a finished shot once; flag 0x20 guards repeats. flag true means the clock ran out,
     * scoring only the group bonuses. A hit (bit 1) gives 150 clean, 100 after a frame bounce (bit
     * 4), 50 after an edge hit (bit 2), 25 after both; a miss resets the streak.
     */
    static void endShot(boolean flag)
    {
        if((shotFlags & 0x20) != 0)
            return;
        shotFlags |= 0x20;
        // Practice shows a result text instead of scoring.
        if(practiceMode)
        {
            showShotResult();
            return;
        }
        boolean clean = false;
        int comboBonus = 0;
        int seriesBonus = 0;
        roundScore = 0;
        if(!flag)
        {
            if((shotFlags & 1) != 0)
            {
                if((shotFlags & 4) != 0)
                {
                    if((shotFlags & 2) != 0)
                        roundScore = 25;
                    else
                        roundScore = 100;
                } else
                if((shotFlags & 2) != 0)
                {
                    roundScore = 50;
                } else
                {
                    roundScore = 150;
                    clean = true;
                }
                streakCount++;
            } else
            {
                streakCount = 0;
            }
        }
        if(gameMode != 5)
        {
            // Modes other than 5 go to the score popup, which counts the points in.
            changeRoundTo(8, false);
        } else
        {
            idleInput = false;
            bonusTimer = 750;
            if(!flag)
            {
                if(clean)
                    comboCounts[0]++;
                else
                    comboCounts[0] = 0;
                comboBonus = 0;
                bonusType = 0;
                // Runs of 3, 4 and 5 clean hits in a row add 150, 300 and 450 and count in
                // comboCounts 1 to 3.
                switch(comboCounts[0])
                {
                case 3:
                    bonusTimer = 1500;
                    comboBonus = 150;
                    bonusType = 1;
                    comboCounts[1]++;
                    bonusCounts[3]++;
                    break;

                case 4:
                    bonusTimer = 1500;
                    comboBonus = 300;
                    bonusType = 2;
                    comboCounts[2]++;
                    bonusCounts[3]++;
                    break;

                case 5:
                    bonusTimer = 1500;
                    comboBonus = 450;
                    bonusType = 4;
                    comboCounts[3]++;
                    bonusCounts[3]++;
                    break;

                default:
                    break;
                }
            }
            // at the end of every group of five shots the combo series are evaluated
            if(level % 5 == 0 && level > 0 || flag)
            {
                // comboCounts 4 to 6 count consecutive groups that had a run of 3, 4 and 5;
                // reaching 3 or 6 consecutive groups sets a series bonus type, checked best first.
                for(int i = 1; i < 4; i++)
                {
                    if(comboCounts[i] == 0)
                        comboCounts[i + 3] = 0;
                    else
                        comboCounts[i + 3]++;
                    comboCounts[i] = 0;
                }

                comboCounts[0] = 0;
                if(comboCounts[6] == 6)
                {
                    bonusTimer = 1500;
                    comboCounts[4] = 0;
                    comboCounts[5] = 0;
                    bonusType = 256;
                } else
                if(comboCounts[6] == 3)
                {
                    bonusTimer = 1500;
                    comboCounts[4] = 0;
                    comboCounts[5] = 0;
                    bonusType = 128;
                    seriesBonus = 3000;
                    bonusCounts[4]++;
                } else
                if(comboCounts[5] == 6)
                {
                    bonusTimer = 1500;
                    comboCounts[4] = 0;
                    bonusType = 64;
                } else
                if(comboCounts[5] == 3)
                {
                    bonusTimer = 1500;
                    comboCounts[4] = 0;
                    bonusType = 32;
                    bonusCounts[4]++;
                    seriesBonus = 1500;
                } else
                if(comboCounts[4] == 6)
                {
                    bonusTimer = 1500;
                    bonusType = 16;
                } else
                if(comboCounts[4] == 3)
                {
                    bonusTimer = 1500;
                    bonusType = 8;
                    bonusCounts[4]++;
                    seriesBonus = 1000;
                }
            }
            // The speed level at launch multiplies every part: 1 by 1.25, 2 by 1.5, 3 by 2; a
            // clean 150 at level 2 becomes 225.
            if(shotSpeed == 1)
            {
                comboBonus = comboBonus * 125 / 100;
                seriesBonus = seriesBonus * 125 / 100;
                roundScore = (short)(roundScore * 125 / 100);
            } else
            if(shotSpeed == 2)
            {
                comboBonus = comboBonus * 15 / 10;
                seriesBonus = seriesBonus * 15 / 10;
                roundScore = (short)(roundScore * 15 / 10);
            } else
            if(shotSpeed == 3)
            {
                comboBonus <<= 1;
                seriesBonus <<= 1;
                roundScore <<= 1;
            }
            // bonusCounts feed the tally: 1 and 5 count and points of other hits, 2 and 6 of clean
            // hits, 7 combo points, 8 series points, 3 and 4 the combo and series counts.
            bonusCounts[7] += comboBonus;
            bonusCounts[8] += seriesBonus;
            if(roundScore > 0)
            {
                if(clean)
                {
                    bonusCounts[2]++;
                    bonusCounts[6] += roundScore;
                } else
                {
                    bonusCounts[1]++;
                    bonusCounts[5] += roundScore;
                }
            }
            roundScore += comboBonus + seriesBonus;
            // bonusCounts[0] collects every bonus type bit earned this game.
            bonusCounts[0] |= bonusType;
            score += roundScore;
            if(level >= levelCount && !flag)
            {
                gameFinished = true;
                timerRunning = false;
                changeRoundTo(bonusTimer > 0 ? 15 : 17, false);
            }
        }
        scoreText = "" + score;
    }

    /**
     * Also ends the shot when the ball is more than 4 units behind home, its summed speed drops
     * below 250, or it leaves the screen sides or bottom. Past depth limitY / 4 the ball uses its
     * odd-numbered animation.
     */
    static void drawBall(Graphics g, boolean flag)
    {
        if(ballPos[2] < -(unit << 2))
        {
            shotFlags |= 0x100;
            endShot(false);
            return;
        }
        int i = ballSprite.getAnimation();
        if(ballPos[2] >= limitY >> 2)
        {
            if(i % 2 == 0)
                ballSprite.setAnimation(i | 1);
        } else
        if(i % 2 != 0)
            ballSprite.setAnimation(i & 0xfe);
        if(flag)
            ballSprite.draw(g, ballScreenPos[0], ballScreenPos[1]);
        int j = ballSprite.getWidth() >> 1;
        int k = ballSprite.getHeight() >> 1;
        if(Math.abs(ballVel[0]) + Math.abs(ballVel[1]) + Math.abs(ballVel[2]) < 250 || ballScreenPos[0] < -j || ballScreenPos[0] > screenWidth + j || ballScreenPos[1] > screenHeight + k)
        {
            shotFlags |= 0x100;
            endShot(false);
        }
    }

    /**
     * Projects the ball onto the ground and draws an ellipse of the ball's radius at that depth;
     * no shadow once the ball is at or past the target depth.
     */
    static void drawShadow(Graphics g)
    {
        int point[] = new int[3];
        point[0] = ballPos[0];
        point[1] = 0;
        point[2] = ballPos[2];
        if(point[2] >= targetPos[2])
            return;
        short screen[] = project(point);
        int i = scaleRadius(unit, ballPos[2]);
        g.setColor(80, 70, 60);
        g.fillArc(screen[0] - i, screen[1] - (i >> 1), i << 1, i, 0, 360);
    }

    /**
     * Perspective projection: l = perspective - depth / 100, and both coordinates divide by l *
     * 100. At depth 0, world x 1711 lands at centerX + 17, and height 0 lands at screen y 208,
     * since height is measured up from baseY.
     */
    static final short[] project(int ai[])
    {
        short aword0[] = new short[2];
        long l = perspective - ai[2] / 100;
        aword0[0] = (short)(ai[0] * perspective / (l * 100L) + centerX);
        aword0[1] = (short)((baseY * 100 - ai[1]) * perspective / (l * 100L));
        return aword0;
    }

    /**
     * World length to pixels at a depth: 700 units at depth 0 give 700 * -1711 / -171100 = 7
     * pixels.
     */
    static final int scaleRadius(int length, int depth)
    {
        return length * perspective / (100 * perspective - depth);
    }

    /**
     * Inverse of project: screen (x, y) at a depth to world coordinates; (89, 73) at depth 126600
     * gives x 173 and height 8099 when centerX is 88.
     */
    static final int[] makePoint(int x, int y, int depth)
    {
        int point[] = new int[3];
        point[0] = ((x - centerX) * (100 * perspective - depth)) / perspective;
        point[1] = 100 * baseY - (y * (100 * perspective - depth)) / perspective;
        point[2] = depth;
        return point;
    }

    /**
     * Pixels to world units at a depth, always positive.
     */
    static final int scaleByDepth(int pixels, int depth)
    {
        return Math.abs((pixels * (100 * perspective - depth)) / perspective);
    }

    /**
     * Practice result: picks the text id by mode and hit quality as endShot scores them, shows it
     * as overlay type 6, whose closing offers the retry HUD, and sets the mode's hint bit: 2 for
     * mode 2, 4 for mode 3, 8 otherwise.
     */
    static void showShotResult()
    {
        int i = gameMode == 3 ? 510 : gameMode == 2 ? 520 : 529;
        if((shotFlags & 1) != 0)
        {
            if((shotFlags & 4) != 0)
            {
                if((shotFlags & 2) != 0)
                    i = gameMode == 3 ? 509 : gameMode == 2 ? 519 : 528;
                else
                    i = gameMode == 3 ? 508 : gameMode == 2 ? 518 : 527;
            } else
            if((shotFlags & 2) != 0)
                i = gameMode == 3 ? 509 : gameMode == 2 ? 519 : 528;
            else
                i = gameMode == 3 ? 507 : gameMode == 2 ? 517 : 526;
        }
        if((shotFlags & 1) != 0 || (shotFlags & 0x20) != 0)
        {
            if(demoMode)
            {
                runAction(6);
            } else
            {
                showOverlay(6, gameInstance.getText(i));
                setOverlayDirection(true);
            }
            if(gameMode == 2)
                unlockFlags |= 2;
            else
            if(gameMode == 3)
                unlockFlags |= 4;
            else
                unlockFlags |= 8;
        }
    }

    static void updateRound(long l)
    {
        // In demo at state 11, the aim stops itself with a perfect grade when aimTimer runs out.
        if(demoMode && roundState == 11)
        {
            aimTimer -= l;
            if(aimTimer <= 0)
                applyAim(0, 0);
        }
        // In mode 5 the clock runs out only between shots; a shot in flight (0x200 set, 0x20 not)
        // finishes first, with the clock held at zero. A group left unfinished is scored through
        // endShot(true), after clearing the 0x20 that the last shot's own endShot left.
        if(timerRunning)
        {
            // In modes other than 5 the clock flag is cleared on its first tick.
            roundTimeMs = Math.max(0, roundTimeMs - (int)l);
            if(gameMode != 5)
                timerRunning = false;
            else
            if(roundTimeMs <= 0 && ((shotFlags & 0x200) == 0 || (shotFlags & 0x20) != 0))
            {
                roundTimeMs = 0;
                timerRunning = false;
                gameFinished = true;
                if(level % 5 != 0)
                {
                    shotFlags &= ~0x20;
                    endShot(true);
                }
                changeRoundTo(16, false);
            }
        }
        // bonusTimer keeps the shot result on screen; its end in state 15 opens the tally.
        if(bonusTimer > 0)
        {
            bonusTimer -= l;
            if(bonusTimer <= 0 && roundState == 15)
                changeRoundTo(17, false);
        }
        // impact[2] is the goal shake time in milliseconds.
        if(impact[2] > 0)
            impact[2] = (short)Math.max(0L, impact[2] - l);
        if(!impactSprite.isFinished())
            impactSprite.update(l);
        boolean frameChanged = lastSpriteFrame != playerSprite.getFrame();
        lastSpriteFrame = playerSprite.getFrame();
        // At the player's last frame: in state 11 a queued kick jumps to frame 10 of the kick and
        // continues at state 5; in other states the player returns to idle.
        if(lastSpriteFrame == playerSprite.getFrameCount() - 1)
        {
            if(roundState == 11)
            {
                if(kickQueued)
                {
                    kickQueued = false;
                    setPlayerAnim(2, 10);
                    changeRoundTo(5, false);
                }
            } else
            {
                setPlayerAnim(0, 0);
            }
        }
        // Plays sound 217 on entering each frame listed in animSeq.
        if(frameChanged)
        {
            for(int i = 0; i < animSeq.length && animSeq[i] != -1; i++)
                if(animSeq[i] == lastSpriteFrame)
                    playSfx(217);

        }
        if(gaugePhase != 0)
            updateGauge(l);
        playerSprite.update(l);
        if(ballLaunched && (shotFlags & 0x100) == 0)
            ballSprite.update(l);
        switch(roundState)
        {
        case 8:
            if(popupOffset < 0)
            {
                if(popupOffset == -100)
                {
                    // the score label drops in and bounces
                    dropY += dropSpeed;
                    if(dropY >= (centerY - 1) * 100)
                    {
                        dropY = (centerY - 1) * 100;
                        dropSpeed = (dropSpeed << 1) / 3;
                        if(dropSpeed <= 200)
                        {
                            if(roundScore == 0)
                                popupOffset = 15;
                            else
                                popupOffset++;
                            dropSpeed = -10;
                            break;
                        }
                        dropSpeed = -dropSpeed;
                        break;
                    }
                    dropSpeed += Math.min(65L, l);
                    break;
                }
                // The label blinks while the offset climbs by l / 50 + 1 per frame.
                popupOffset += l / 50L + 1L;
                if(popupOffset > 0)
                    popupOffset = 0;
                break;
            }
            // falls through

        case 1:
        case 2:
        case 9:
            // Negative offsets grow the popup at l / 5 + 1 per frame, and in state 1 the HUD
            // appears at 0. Positive ones shrink it; at 0, state 1 goes to ready, 9 resets and
            // returns to the main menu, 8 advances the level.
            if(popupOffset != 0)
            {
                if(popupOffset < 0)
                {
                    popupOffset += l / 5L + 1L;
                    if(popupOffset >= 0)
                    {
                        popupOffset = 0;
                        if(roundState == 1)
                            showHud(0, 3, gameInstance.getText(153), gameInstance.getText(158), true);
                    }
                } else
                {
                    popupOffset -= l / 5L + 1L;
                    if(popupOffset <= 0)
                    {
                        popupOffset = 0;
                        if(roundState == 1)
                            changeRoundTo(2, false);
                        else
                        if(roundState == 9)
                        {
                            resetState();
                            gameInstance.changeState(1);
                        } else
                        if(++level >= levelCount)
                            changeRoundTo(9, false);
                        else
                            changeRoundTo(1, false);
                    }
                }
            } else
            if(roundState == 8 && !isHudShown())
            {
                if(roundScore > 0)
                {
                    // Once the popup is open, the shot's points move into score at l / 10 per
                    // frame, at least 1 and at most what remains; when done, a HUD with actions 0
                    // and 3 appears.
                    int i1 = (int)Math.max(1L, Math.min(l / 10L, roundScore));
                    score += i1;
                    roundScore -= i1;
                } else
                {
                    showHud(0, 3, gameInstance.getText(153), gameInstance.getText(154), true);
                }
            }
            break;

        case 4:
        {
            // The reticle moves toward its target by max(l / 15, 2) pixels per frame and, on
            // arrival, picks a new random target on the other side of 89.
            int j = (int)Math.max(l / 15L, 2L);
            if(aimTargetX > aimX)
            {
                aimX += j;
                if(aimX >= aimTargetX)
                    aimX = aimTargetX;
            } else
            if(aimTargetX < aimX)
            {
                aimX -= j;
                if(aimX <= aimTargetX)
                    aimX = aimTargetX;
            }
            if(aimX == aimTargetX)
            {
                if(aimTargetX >= 89)
                    aimTargetX = 89 - ResourceLoader.random(41);
                else
                    aimTargetX = 89 + ResourceLoader.random(41);
            }
            break;
        }

        case 6:
        {
            int k;
            // The ball leaves on the kick's contact frame: 10 or 7 in mode 5 by group, 15 in mode
            // 3, 13 in mode 2, 21 in mode 4.
            if(gameMode == 5)
                k = levelGroup < 3 ? 10 : 7;
            else
                k = gameMode == 3 ? 15 : gameMode == 2 ? 13 : 21;
            if(playerSprite.getFrame() == k)
                changeRoundTo(7, false);
            break;
        }

        case 11:
            // Mode 4: frame 10 starts the follow-up animation.
            if(playerSprite.getFrame() == 10)
                setPlayerAnim(1, 0);
            break;

        case 17:
            if(bonusStage > 5)
                break;
            // Each line slides in from the left by max(l / 4, 8) pixels per frame; on arrival the
            // wait is 1.5 s for an empty count, else 50 ms before draining.
            if(bonusX != centerX)
            {
                bonusX += Math.max(l / 4L, 8L);
                if(bonusX >= centerX)
                {
                    bonusX = centerX;
                    if(bonusStage != 5)
                    {
                        int i2 = bonusStage == 0 ? 6 : bonusStage != 1 && bonusStage != 4 ? bonusStage == 2 ? 7 : 8 : 5;
                        tallyTimer = bonusCounts[i2] == 0 ? 1500 : 50;
                        break;
                    }
                    tallyTimer = 1500;
                }
                break;
            }
            if((tallyTimer = (int)(tallyTimer - l)) <= 0)
            {
                if(bonusStage != 5)
                {
                    // Stage 0 drains bonusCounts[6], stages 1 and 4 drain [5], stage 2 [7], stage
                    // 3 [8].
                    int j2 = bonusStage == 0 ? 6 : bonusStage != 1 && bonusStage != 4 ? bonusStage == 2 ? 7 : 8 : 5;
                    if(bonusCounts[j2] == 0)
                    {
                        tallyTimer = 0;
                        bonusStage++;
                        bonusX = -screenWidth;
                        if(bonusStage == 2)
                            bonusCounts[5] = (short)(roundTimeMs / 1000 * 50);
                    } else
                    {
                        // Drains 100 per 25 ms step while above 200, else 10, into bonusTotal; an
                        // emptied count holds for 3 s.
                        tallyTimer += 25;
                        int k2 = bonusCounts[j2] > 200 ? 100 : 10;
                        bonusCounts[j2] -= k2;
                        if(bonusCounts[j2] <= 0)
                        {
                            bonusTotal += k2 + bonusCounts[j2];
                            bonusCounts[j2] = 0;
                            tallyTimer = 3000;
                        } else
                        {
                            bonusTotal += k2;
                        }
                    }
                } else
                {
                    // Stage 5 applies the best series multiplier to the total, as HUD action 4
                    // does for the score.
                    if((bonusCounts[0] & 0x10) != 0)
                        bonusTotal = bonusTotal * 125 / 100;
                    else
                    if((bonusCounts[0] & 0x40) != 0)
                        bonusTotal += bonusTotal >> 1;
                    else
                    if((bonusCounts[0] & 0x100) != 0)
                        bonusTotal <<= 1;
                    tallyTimer = 0;
                    bonusStage++;
                }
                scoreText = "" + bonusTotal;
            }
            break;

        default:
            break;
        }
        if((shotFlags & 1) != 0)
            goalSprite.update(l);
        if(ballLaunched)
            updateBall(l);
    }

    /**
     * Runs fixed 30 ms physics steps: each saves the previous position and adds the velocity, and
     * the checks compare old and new depth to catch crossings within one step.
     */
    static void updateBall(long l)
    {
        ballTimer -= l;
        if(ballTimer <= 0)
        {
            ballTimer += 30;
            for(int i = 0; i < 3; i++)
            {
                ballPrevPos[i] = ballPos[i];
                ballPos[i] += ballVel[i];
            }

            boolean hit = false;
            // The ball's front or back surface, one unit from its centre, crossed the goal plane
            // during this step.
            boolean crossIn = ballPrevPos[2] + unit <= goalPos[2] && ballPos[2] + unit > goalPos[2];
            boolean crossOut = ballPrevPos[2] - unit >= goalPos[2] && ballPos[2] - unit < goalPos[2];
            // bounce off the goal frame
            if((crossIn || crossOut) && ballPos[1] <= goalPos[1])
            {
                int j = ballPos[0] - goalPos[0];
                int k = goalPos[1] - ballPos[1];
                // Inside the frame rectangle widened by the ball radius, or within a third of
                // goalRangeX of x 0, the ball rebounds: it is placed one unit before or behind the
                // plane, its depth speed reversed and all speeds cut to 75 percent.
                if(j + unit >= 0 && k + unit >= 0 && j - unit <= goalRangeX && k - unit <= goalRangeY || ballPos[0] >= -(goalRangeX / 3) && ballPos[0] <= goalRangeX / 3)
                {
                    ballPos[2] = crossIn ? goalPos[2] - unit : goalPos[2] + unit;
                    ballPrevPos[2] = ballPos[2];
                    ballVel[2] = -ballVel[2];
                    for(int i1 = 0; i1 < 3; i1++)
                        ballVel[i1] = ballVel[i1] * 75 / 100;

                    // Only before the shot's outcome is decided does a bounce leave an impact mark
                    // and set bit 4.
                    if((shotFlags & 1) == 0 && (shotFlags & 0x80) == 0)
                    {
                        impact[0] = ballScreenPos[0];
                        impact[1] = ballScreenPos[1];
                        impactSprite.setFrame(0);
                        shotFlags |= 4;
                    }
                    playSfx(215);
                }
            }
            boolean missed = false;
            if((shotFlags & 1) == 0 && (shotFlags & 0x80) == 0)
            {
                // The target is checked when the ball drops through the target height in front of
                // the goal plane.
                if(ballPos[1] - unit < targetPos[1] && ballPrevPos[1] - unit > targetPos[1] && ballPos[2] <= goalPos[2])
                {
                    if(ballPos[2] + unit >= targetPos[2] - hitRadius && ballPos[0] + unit >= targetPos[0] - hitRadius && ballPos[0] - unit < targetPos[0] + hitRadius)
                        hit = true;
                    if(hit)
                    {
                        // Distance is the larger of the depth and sideways gaps. Within hitRadius
                        // - unit / 2 (1048) it scores; beyond hitRadius - unit (698) it is an edge
                        // hit with a shake and bit 2. Farther out it bounces back at 75 percent
                        // speed.
                        int j1 = Math.max(Math.abs(ballPos[2] - targetPos[2]), Math.abs(ballPos[0] - targetPos[0]));
                        if(j1 <= hitRadius - (unit >> 1))
                        {
                            if(j1 > hitRadius - unit)
                            {
                                shotFlags |= 2;
                                gameInstance.vibrateIfEnabled(400L);
                                impact[2] = 400;
                                playSfx(219);
                            } else
                            {
                                playSfx(218);
                            }
                            // A scored ball is set on the target and drifts back slowly with depth
                            // speed -250.
                            ballPos[0] = targetPos[0];
                            ballPos[2] = restY;
                            ballVel[1] >>= 1;
                            ballVel[0] = 0;
                            ballVel[2] = -250;
                            goalSprite.setFrame(0);
                            shotFlags |= 1;
                            if(gameMode == 5)
                                endShot(false);
                            else
                                setPlayerAnim(3, 0);
                        } else
                        {
                            for(int k1 = 0; k1 < 3; k1++)
                                ballVel[k1] = -(ballVel[k1] * 75 / 100);

                            ballPos[1] = targetPos[1] - unit;
                            gameInstance.vibrateIfEnabled(800L);
                            impact[2] = 800;
                            playSfx(215);
                            shotFlags |= 2;
                        }
                    } else
                    {
                        missed = true;
                    }
                } else
                if(ballPos[1] + (unit << 2) < targetPos[1] && ballVel[1] <= 0 || ballPos[2] - (unit << 2) > goalPos[2])
                {
                    missed = true;
                }
                if(missed)
                {
                    // Bit 0x80 records a miss during flight states 7 and 12.
                    if(roundState == 7 || roundState == 12)
                        shotFlags |= 0x80;
                    if(gameMode == 5)
                        endShot(false);
                    else
                        setPlayerAnim(4, 0);
                }
            }
            // Past limitY outside the goal's x span, the ball bounces back.
            if(ballPos[2] >= limitY && (ballPos[0] < goalPos[0] || ballPos[0] > goalPos[0] + goalRangeX))
            {
                ballPos[2] = limitY - unit;
                ballVel[2] = -ballVel[2];
                for(int l1 = 0; l1 < 3; l1++)
                    ballVel[l1] = ballVel[l1] * 75 / 100;

            }
            // A ball coming back across its home depth within 2 units sideways bounces away again.
            if(ballVel[2] < 0 && ballPrevPos[2] - unit >= ballHome[2] && ballPos[2] - unit < ballHome[2] && ballPos[0] - unit >= ballHome[0] - (unit << 1) && ballPos[0] + unit <= ballHome[0] + (unit << 1))
            {
                ballPos[2] = ballHome[2] + unit;
                ballVel[2] = -ballVel[2];
                for(int i2 = 0; i2 < 3; i2++)
                    ballVel[i2] = ballVel[i2] * 75 / 100;

            }
            // Below one unit of height the ball bounces with 60 percent of its speed, and vertical
            // speed under 250 stops. Rolling on the ground loses 10 percent per step; in the air
            // gravity adds -50 per step down to -1250.
            if(ballPos[1] < unit)
            {
                ballPos[1] = unit;
                ballVel[1] = -ballVel[1];
                for(int j2 = 0; j2 < 3; j2++)
                    ballVel[j2] = ballVel[j2] * 60 / 100;

                if(ballVel[1] < 250 || ballPos[2] >= limitY)
                    ballVel[1] = 0;
                if(roundState == 7 || roundState == 12)
                    shotFlags |= 0x40;
                playSfx(217);
            } else
            if(ballPos[1] == unit)
            {
                if(roundState == 7 || roundState == 12)
                    shotFlags |= 0x40;
                for(int k2 = 0; k2 < 3; k2++)
                    ballVel[k2] = ballVel[k2] * 9 / 10;

                if(ballVel[1] < 250)
                    ballVel[1] = 0;
            } else
            if(ballVel[1] > -1250)
            {
                ballVel[1] -= 50;
            }
        }
        // The screen position is recomputed every frame, even without a physics step.
        ballScreenPos = project(ballPos);
    }

    /**
     * false with holdTime > 0 hides the bar after holdTime ms. Anything else resets the power and
     * shows or hides the bar at once.
     */
    static void setAimWait(boolean visible, int holdTime)
    {
        if(!visible && holdTime > 0)
        {
            aimHoldTime = holdTime;
        } else
        {
            aimPower = 0;
            aimVisible = visible;
        }
    }

    /**
     * Resets and shows the power bar. With several steps, it takes the target at aimIndex and
     * advances the index up to the last: after initAim, steps {25, 55} make the first aim target
     * 25 and every later one 55.
     */
    static void startAim()
    {
        setAimWait(true, 0);
        aimTimer = aimDelay;
        if(aimCount > 1)
        {
            aimTarget = aimSteps[aimIndex];
            if(aimIndex < aimCount - 1)
                aimIndex++;
        } else
        {
            aimIndex = 0;
        }
        aiming = true;
    }

    /**
     * Grades the gap between power and target: 5 or less is 0, 12 or less 1, 20 or less 2, else 3.
     * Power 62 against 55 is error 7, grade 1.
     */
    static void evaluateAim()
    {
        int i = aimPower - aimTarget;
        int j = 3;
        int k = Math.abs(i);
        if(k <= 5)
            j = 0;
        else
        if(k <= 12)
            j = 1;
        else
        if(k <= 20)
            j = 2;
        applyAim(i, j);
    }

    static void stopAim()
    {
        aiming = false;
        evaluateAim();
    }

    /**
     * Power rises one point per aimDelay ms plus any whole periods overdue: with delay 13 and the
     * timer at -20, i = 1 + 1 = 2 points and the timer goes to 6. At 100 the aim stops on its own.
     * In mode 5 power rises only while fire is held, and reaching 100 also refills the gauge.
     */
    static void updateAim(long l)
    {
        if(demoMode)
            return;
        if(aiming)
        {
            if(gameMode == 5 && (gameInstance.getHeldKeys() & 0x100000L) == 0L && (gameInstance.getHeldKeys() & 32L) == 0L)
                return;
            aimTimer -= l;
            if(aimTimer <= 0)
            {
                int i = 1 - aimTimer / aimDelay;
                aimTimer += i * aimDelay;
                aimPower += i;
                if(aimPower >= 100)
                {
                    stopAim();
                    if(gameMode == 5)
                        setGaugeState(4);
                }
            }
        }
        // Counts down the bar hold set by setAimWait(false, n), then hides it and resets the
        // power.
        if(aimHoldTime > 0)
        {
            aimHoldTime -= l;
            if(aimHoldTime <= 0)
            {
                aimVisible = false;
                aimPower = 0;
            }
        }
    }

    /**
     * Restarts the step sequence at its first target; with no steps the target stays as set.
     */
    static void initAim()
    {
        aimIndex = 0;
        if(aimCount > 0)
            aimTarget = aimSteps[0];
    }

    /**
     * steps must have at least one entry, since its first is read at once.
     */
    static void setAimSteps(int count, int delay, short steps[])
    {
        aimCount = count;
        aimDelay = delay;
        aimSteps = steps;
        aimTarget = aimSteps[0];
    }

    /**
     * A single fixed target: aimCount 0 makes startAim keep it and hides the target arrow in
     * drawPowerBar.
     */
    static void setAimTarget(int delay, int target)
    {
        aimTarget = target;
        aimDelay = delay;
        aimCount = 0;
    }

    /**
     * The bar frame sits bottom-left at x 20 (anchor 36, BOTTOM|LEFT), or centred in practice. The
     * fill is clipped to aimPower percent of its width, at least 1 pixel, and the arrow (anchor
     * 33) marks aimTarget percent along it.
     */
    static void drawPowerBar(Graphics g)
    {
        if(demoMode)
            return;
        int i = Math.max((aimPower * powerFill.getWidth()) / 100, 1);
        int j = practiceMode ? screenWidth - powerBar.getWidth() >> 1 : 20;
        int k = screenHeight - 16;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(powerBar, j, screenHeight, 36);
        if(aimCount > 0)
            g.drawImage(arrowImage, j + 4 + (aimTarget * powerFill.getWidth()) / 100, screenHeight - 16, 33);
        if(aimVisible)
        {
            g.setClip(j + 4, k, i, powerFill.getHeight());
            g.drawImage(powerFill, j + 4, k, 20);
        }
    }

    /**
     * Routes sound ids: 208 to channel -1, looping and released once it stops; 209 to 212 to
     * channel 0, looping; others to channel 1, played once. Negative ids are ignored. Sound 218
     * blocks further channel-1 sounds until the next kick clears sfxBlocked.
     */
    static void playSfx(int i)
    {
        if(i < 0)
            return;
        if(i == 208)
            soundInstance.playSound(-1, i, -1, true);
        else
        if(i > 208 && i <= 212)
            soundInstance.playSound(0, i, -1, false);
        else
        {
            if(sfxBlocked)
                return;
            if(i == 218)
                sfxBlocked = true;
            soundInstance.playSound(1, i, 1, false);
        }
    }

    /**
     * Vibrates only when the loader's vibration flag is set.
     */
    public void vibrateIfEnabled(long l)
    {
        if(loader.vibrationEnabled)
            vibrate(l);
    }

    public ResourceLoader loader;
    private Graphics screenGraphics;
    public int buffer[];
    public int backBuffer[];
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    public boolean active = true;
    /**
     * One bit per keyCodes slot by position: slot n gives 1 << n, up to slot 24.
     */
    private static final int KEY_BITS[] = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 0x20000, 0x40000, 0x80000,
        0x100000, 0x200000, 0x400000, 0x800000, 0x1000000
    };
    /**
     * Identity token: runGameLoop continues only while the current thread equals this field.
     */
    protected Thread gameThread;
    private int sleepTime;
    public static boolean quitRequested;
    public static boolean updated;
    public byte keyData[];
    Thread splashThread;
    public Image logo;
    public Image progressBar;
    public Image promptPatch;
    public int loadPercent;
    /**
     * Set only after initAssets completes; threadMain retries loading while it is false.
     */
    boolean initialized;
    /**
     * Starts at 7, the splash.
     */
    int gameState = 7;
    protected int resumeState = 7;
    boolean hasStarted;
    protected int barColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int bgColor;
    int promptX;
    int promptY;
    int promptWidth;
    int promptHeight;
    boolean blink;
    // key codes matched against KEY_BITS by position
    private int keyCodes[] = {
        Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
        Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
        Canvas.KEY_STAR, Canvas.KEY_POUND, 0, -12, 0, 0, -3, -4, -1, -2,
        -5, -5, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND
    };
    private int altKeyBits[] = {
        0x800000, 0x50000, 0x40000, 0x60000, 0x10000, 0x100000, 0x20000, 0x90000, 0x80000, 0xa0000,
        0x400000, 0x1000000
    };
    Command backCommand;
    Command continueCommand;
    /**
     * -1 marks an absent option; countOptions assigns only the first two.
     */
    protected int firstOptionIndex = -1;
    protected int secondOptionIndex = -1;
    protected int thirdOptionIndex = -1;
    protected int fourthOptionIndex = -1;
    String extraOptions[];
    boolean optionValues[];
    private Vector queue = new Vector();
    long totalTime;
    long lastTime;
    /**
     * Whether this canvas is the current screen; hideNotify suspends only when it is.
     */
    boolean onScreen;
    Displayable currentDisplayable;
    protected long keyHeldMask;
    protected long keyPressedMask;
    /**
     * State recorded by hideNotify for showNotify; -1 once handled.
     */
    int suspendedState;
    /**
     * Parallel to SOUND_MIME_TYPES: index k pairs a file extension with its MIME type.
     */
    static final String SOUND_EXTENSIONS[] = {
        "mid", "wav", "amr", "mmf", "spf", "mp3"
    };
    static final String SOUND_MIME_TYPES[] = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };
    /**
     * Parallel slot arrays sized playerCapacity; entries below playerCount are live, and playerIds
     * 0 marks a free slot.
     */
    Player players[];
    InputStream streams[];
    int streamTypes[];
    short playerIds[];
    short playerUses[];
    boolean playerReleaseWhenDone[];
    int playerCapacity;
    int playerCount;
    /**
     * Limits enforced by prefetchPlayer and closePlayer: prefetched players and cached stream
     * bytes.
     */
    public int maxPrepared;
    public int preparedCount;
    public int maxCachedBytes;
    public int cachedBytes;
    boolean deallocateOnStop;
    boolean soundPlaying;
    /**
     * handleCommand compares main menu entries against these by reference.
     */
    String labelContinue;
    String labelNewGame;
    String labelStart;
    String labelInfo;
    String labelAbout;
    String labelScores;
    String labelSettings;
    String labelExit;
    public Command closeCommand;
    public Command okCommand;
    public Command cancelCommand;
    protected Form aboutForm;
    protected Form infoForm;
    protected Form newGameForm;
    List settingsList;
    public List mainMenu;
    protected Image menuIcons[];
    Thread commandThread;
    int commandState;
    static GameView gameInstance;
    static GameView soundInstance;
    static ResourceLoader resources;
    /**
     * Raised while assets or a round are set up; update and drawing skip the game meanwhile.
     */
    static boolean loadingScreen = false;
    static boolean spareFlag = false;
    static int spareCounter = 0;
    static byte animDataA[];
    static byte animDataB[];
    static byte animDataC[];
    static byte animDataD[];
    static byte animDataE[];
    static byte animDataF[];
    /**
     * Current (dx, dy) ball offsets per player frame, or null when the ball is not drawn with the
     * player.
     */
    static byte animData[];
    /**
     * Frames that play sound 217, ended by -1.
     */
    static byte animSeq[] = new byte[7];
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int unit;
    static int limitY;
    static int restY;
    /**
     * Screen y of the ground line for the projection; equals the height getHeight reports.
     */
    static int baseY = 208;
    /**
     * Negative, so the projection divisors are negative too.
     */
    static int perspective;
    static int hitRadius;
    static Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * 0 none, 2 to 5 round kinds, 6 the in-game menu.
     */
    static int gameMode = 0;
    static int prevMode = 0;
    /**
     * What finishMenu(false) does: 0 or above enters that mode, -1 returns to prevMode, -2
     * restores the paused round.
     */
    static int resumeMode = -1;
    static int visibleRows;
    static String menuLabels[];
    static short menuX[];
    static short menuTargetX[];
    static short menuActions[];
    static boolean inPauseMenu = false;
    static boolean dialogShown = false;
    static int menuScroll = 0;
    static int menuSel = 0;
    static int visibleItems = 0;
    /**
     * -1 when no menu is built.
     */
    static int menuId = -1;
    static int nextMenuId = -1;
    /**
     * 0 sliding in, 1 sliding out, 2 ready for input.
     */
    static int menuAnim;
    static int itemCount;
    static int menuTop = 0;
    static int animStep = 0;
    static int animTimer;
    static int bonusTimer = 0;
    static int bonusType;
    static Image menuBackground = null;
    static int roundState = 0;
    static int prevRoundState = 0;
    /**
     * Popup scale from -100 to 100; 0 is fully shown.
     */
    static int popupOffset;
    static int roundTimeMs;
    static int aimOffset;
    static int level;
    static int levelCount;
    /**
     * Hint bits 2, 4 and 8 for modes 2, 3 and 4; set once a practice result has been shown.
     */
    static int unlockFlags = 0;
    static int playerX;
    static int playerY;
    static int velZFactor;
    static int velYFactor;
    static int bonusStage;
    static int tallyTimer;
    static int bonusX;
    static int bonusTotal;
    static String scoreText = "0";
    /**
     * Bits: 1 hit, 2 edge hit, 4 frame bounce, 0x20 scored, 0x40 touched the ground, 0x80 missed
     * in flight, 0x100 ended by drawBall, 0x200 launched.
     */
    static int shotFlags;
    public static int targetPos[];
    public static int goalPos[];
    public static int goalRangeX;
    public static int goalRangeY;
    /**
     * World coordinates: x, height above ground, depth.
     */
    static int ballPos[] = new int[3];
    static int ballPrevPos[] = new int[3];
    static int ballVel[] = new int[3];
    static int ballHome[] = new int[3];
    static int ballTimer;
    static boolean ballLaunched = false;
    static boolean practiceMode = false;
    static boolean demoMode = false;
    static boolean kickQueued = false;
    static boolean idleInput = true;
    static boolean timerRunning = false;
    static boolean gameFinished = false;
    static boolean roundActive = false;
    static short slotPositions[] = new short[12];
    static int ballSpeed;
    static int score;
    static int roundScore;
    static int levelGroup = 0;
    /**
     * Index 0 holds bonus type bits; 1 to 8 hold tally counts and points.
     */
    static short bonusCounts[] = new short[9];
    static short ballScreenPos[] = new short[2];
    /**
     * 0 the current clean run, 1 to 3 runs of 3, 4, 5 this group, 4 to 6 consecutive groups with
     * such runs.
     */
    static byte comboCounts[] = new byte[7];
    static Image boardImage;
    static Image panelImage;
    static Image gaugeBack;
    static Image arrowImage;
    static Image powerFill;
    static Image powerBar;
    static Image timerDigits = null;
    static Image scoreDigits = null;
    static Image goalImage;
    static AnimSprite playerSprite;
    static AnimSprite ballSprite;
    static AnimSprite selectorSprite = null;
    static AnimSprite gaugeSprite = null;
    static AnimSprite goalSprite;
    static AnimSprite longShotSprite = null;
    static AnimSprite shortShotSprite = null;
    static AnimSprite impactSprite = null;
    Image offscreen = null;
    Graphics offscreenGraphics = null;
    static int spareLimit = 15;
    static int spareCount = 75;
    static String overlayText;
    static Font overlayFont = null;
    static boolean overlayVisible = false;
    static int overlayX;
    static int overlayY;
    static int overlayW;
    static int overlayH;
    static int textAreaW;
    static int textAreaH;
    static int overlayTimer;
    static int overlayType = 0;
    static int overlayAnim = 0;
    static int overlayLine = 0;
    static int overlayOffset = 0;
    static int overlayLines = 0;
    static int overlayLineCount = 0;
    static int overlayColor = 0xff0000;
    static int overlayBg = 0;
    /**
     * Initialised while screenHeight is still 0, so it starts at 0; showOverlay recomputes it.
     */
    static int linesPerPage = screenHeight / fontPlain.getHeight();
    /**
     * Bits: 1 no border, 2 scrolling back, 4 scrolling forward, 8 more than a page, 0x20 centred,
     * 0x40 continuous scroll, 0x80 opening, 0x100 closing, 0x200 panel style.
     */
    static int overlayFlags = 0;
    static boolean overlayBusy = false;
    /**
     * Line start offsets plus sentinel; a text needs fewer than 90 of them.
     */
    static short lineStarts[] = new short[90];
    static int loadProgress;
    static Image tileSheet = null;
    static Image smallFontSheet = null;
    static Image largeFontSheet = null;
    static byte charWidths[];
    static String glyphChars;
    static int fontMode = 0;
    static int tileW;
    static int tileCols;
    static int tileH;
    static boolean useVarWidth = false;
    static Font textFont = null;
    /**
     * Extra pixels between tile glyphs, shared by drawText and stringWidth.
     */
    static int charSpacing = 0;
    static String hudLabels[] = new String[2];
    static short hudActions[] = new short[2];
    /**
     * Pixels the HUD strip still sits below its final position.
     */
    static short hudSlide;
    static boolean hudVisible = false;
    static boolean hudAnimating = false;
    static int aimX;
    static int aimTargetX;
    static int dropY;
    static int dropSpeed;
    /**
     * Screen x and y of the last frame hit, and the shake time in milliseconds.
     */
    static short impact[] = new short[3];
    /**
     * 0 off, 2 countdown, 3 idle, 4 and 6 refilling.
     */
    static int gaugePhase = 0;
    static int gaugeLevel = 0;
    static int gaugeTime = 0;
    static int blinkTimer = 0;
    static int gaugeOffsetX = 64;
    static int gaugeOffsetY = 0;
    static int shotsLeft = 5;
    static int shotSpeed = 0;
    static int streakCount = 0;
    static int speedLevel = 0;
    static short frameTotals[] = new short[2];
    /**
     * Player frame seen last update; a change triggers animSeq sounds.
     */
    static int lastSpriteFrame = -1;
    static int aimPower = 0;
    static int aimDelay = 0;
    static int aimTimer = 0;
    static int aimTarget = 0;
    static int aimIndex = 0;
    static int aimCount = 0;
    /**
     * Milliseconds until the power bar hides after a stop.
     */
    static int aimHoldTime;
    static short aimSteps[];
    static boolean aimVisible = false;
    static boolean aiming = false;
    static boolean sfxBlocked = false;

}
