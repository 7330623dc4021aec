import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The suite's MIDlet. It starts the one GameView and serves it the texts, the packed resources,
 * the stored records, the option flags and the high-score table.
 */
public class ResourceLoader extends MIDlet
{

    /**
     * Only the first call builds the game. A later call, a resume, finds the view already made,
     * and the canvas's showNotify takes care of the rest.
     */
    protected void startApp()
    {
        if(gameView != null)
            return;
        loadScores();
        try
        {
            gameView = new GameView(this);
        }
        catch(IOException _ex)
        {
            notifyDestroyed();
            return;
        }
        // loadConfig needs countOptions, which the constructor has run.
        gameView.loadConfig();
        gameView.changeState(7);
    }

    protected void pauseApp()
    {
    }

    /**
     * GameView calls this for the exit rows, so the options are stored here before the MIDlet
     * ends.
     */
    public void destroyApp(boolean flag)
    {
        if(gameView != null)
            gameView.saveConfig();
        notifyDestroyed();
    }

    /**
     * Texts come from /texts.txt, one "id=text" line each, where '|' stands for a line break. An id
     * the file does not hold gives null.
     */
    public String getString(int i)
    {
        if(texts == null)
        {
            texts = new Hashtable();
            String s = readUtf8(loadFile("/texts.txt"));
            for(int j = 0; j < s.length();)
            {
                int k = s.indexOf('\n', j);
                if(k < 0)
                    k = s.length();
                int l = s.indexOf('=', j);
                if(l > j && l < k)
                    texts.put(new Integer(Integer.parseInt(s.substring(j, l).trim())), s.substring(l + 1, k).replace('|', '\n'));
                j = k + 1;
            }

        }
        return (String)texts.get(new Integer(i));
    }

    /**
     * The pack /resources.txt is read once. Its first line is the format code of packed sounds and
     * every other line is one entry, "id: byte byte ..." in decimal. An id the pack does not hold
     * gives null.
     */
    public static byte[] loadResource(int i)
    {
        if(pack == null)
            readPack();
        return (byte[])pack.get(new Integer(i));
    }

    public int getResourceFormat()
    {
        if(pack == null)
            readPack();
        return packFormat;
    }

    private static void readPack()
    {
        Hashtable hashtable = new Hashtable();
        String s = readUtf8(loadFile("/resources.txt"));
        int i = s.indexOf('\n');
        packFormat = Integer.parseInt(s.substring(0, i).trim());
        for(int j = i + 1; j < s.length();)
        {
            int k = s.indexOf('\n', j);
            if(k < 0)
                k = s.length();
            int l = s.indexOf(':', j);
            if(l > j && l < k)
            {
                Vector vector = new Vector();
                int i1 = l + 1;
                while(i1 < k)
                {
                    int j1 = s.indexOf(' ', i1);
                    if(j1 < 0 || j1 > k)
                        j1 = k;
                    String s1 = s.substring(i1, j1).trim();
                    if(s1.length() > 0)
                        vector.addElement(s1);
                    i1 = j1 + 1;
                }
                byte abyte0[] = new byte[vector.size()];
                for(int k1 = 0; k1 < abyte0.length; k1++)
                    abyte0[k1] = (byte)Integer.parseInt((String)vector.elementAt(k1));

                hashtable.put(new Integer(Integer.parseInt(s.substring(j, l).trim())), abyte0);
            }
            j = k + 1;
        }

        pack = hashtable;
    }

    /**
     * The whole content of a resource in the jar, or null when there is none.
     */
    public static byte[] loadFile(String s)
    {
        InputStream inputstream = ResourceLoader.class.getResourceAsStream(s);
        if(inputstream == null)
            return null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte0[] = new byte[1024];
            int i;
            while((i = inputstream.read(abyte0)) > 0)
                bytearrayoutputstream.write(abyte0, 0, i);
            inputstream.close();
            return bytearrayoutputstream.toByteArray();
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    private static String readUtf8(byte abyte0[])
    {
        try
        {
            return new String(abyte0, "UTF-8");
        }
        catch(Exception _ex)
        {
            return "";
        }
    }

    /**
     * 0 to i - 1, all from one shared generator.
     */
    public static int random(int i)
    {
        return generator.nextInt(i);
    }

    /**
     * Each name has a record store of its own holding one string in record 1. Gives null when
     * nothing is stored.
     */
    public String readRecord(String s)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            String s1 = null;
            if(recordstore.getNumRecords() > 0)
                s1 = readUtf8(recordstore.getRecord(1));
            recordstore.closeRecordStore();
            return s1;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * flag is the create-if-necessary flag of openRecordStore. A failure leaves the store as it
     * was.
     */
    public void writeRecord(String s, String s1, boolean flag)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, flag);
            byte abyte0[] = s1.getBytes("UTF-8");
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * The table is always full: stored entries are read over the plain defaults, one "name:score"
     * line each.
     */
    void loadScores()
    {
        scoreCount = 5;
        scoreNames = new String[scoreCount];
        scoreValues = new int[scoreCount];
        for(int i = 0; i < scoreCount; i++)
        {
            scoreNames[i] = "CPU";
            scoreValues[i] = (scoreCount - i) * 500;
        }

        String s = readRecord("scores");
        if(s == null)
            return;
        int j = 0;
        for(int k = 0; k < scoreCount && j < s.length(); k++)
        {
            int l = s.indexOf('\n', j);
            if(l < 0)
                l = s.length();
            int i1 = s.lastIndexOf(':', l);
            scoreNames[k] = s.substring(j, i1);
            scoreValues[k] = Integer.parseInt(s.substring(i1 + 1, l));
            j = l + 1;
        }

    }

    /**
     * A score that beats an entry takes its place, the lower entries move down and the last drops
     * off, and the table is stored. Returns the state to go to: 3, the high-score form, when the
     * score entered the table, else 1, the menu.
     */
    public int getRank(int i)
    {
        int j;
        for(j = 0; j < scoreCount && i <= scoreValues[j]; j++);
        if(j == scoreCount)
            return 1;
        for(int k = scoreCount - 1; k > j; k--)
        {
            scoreNames[k] = scoreNames[k - 1];
            scoreValues[k] = scoreValues[k - 1];
        }

        // There is no name entry, so a new entry takes one plain name.
        scoreNames[j] = "YOU";
        scoreValues[j] = i;
        StringBuffer stringbuffer = new StringBuffer();
        for(int l = 0; l < scoreCount; l++)
            stringbuffer.append(scoreNames[l]).append(':').append(scoreValues[l]).append('\n');

        writeRecord("scores", stringbuffer.toString(), true);
        return 3;
    }

    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean extraEnabled;
    public int scoreCount;
    public String scoreNames[];
    public int scoreValues[];
    GameView gameView;
    Hashtable texts;
    static Hashtable pack;
    static int packFormat;
    static Random generator = new Random();
}
