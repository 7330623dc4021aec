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
        catch(IOException e)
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
    public void destroyApp(boolean unconditional)
    {
        if(gameView != null)
            gameView.saveConfig();
        notifyDestroyed();
    }

    /**
     * Texts come from /texts.txt, one "id=text" line each, where '|' stands for a line break. An id
     * the file does not hold gives null.
     */
    public String getString(int id)
    {
        if(texts == null)
        {
            texts = new Hashtable();
            String text = readUtf8(loadFile("/texts.txt"));
            for(int lineStart = 0; lineStart < text.length();)
            {
                int lineEnd = text.indexOf('\n', lineStart);
                if(lineEnd < 0)
                    lineEnd = text.length();
                int equals = text.indexOf('=', lineStart);
                if(equals > lineStart && equals < lineEnd)
                    texts.put(new Integer(Integer.parseInt(text.substring(lineStart, equals).trim())), text.substring(equals + 1, lineEnd).replace('|', '\n'));
                lineStart = lineEnd + 1;
            }

        }
        return (String)texts.get(new Integer(id));
    }

    /**
     * The pack /resources.txt is read once. Its first line is the format code of packed sounds and
     * every other line is one entry, "id: byte byte ..." in decimal. An id the pack does not hold
     * gives null.
     */
    public static byte[] loadResource(int id)
    {
        if(pack == null)
            readPack();
        return (byte[])pack.get(new Integer(id));
    }

    public int getResourceFormat()
    {
        if(pack == null)
            readPack();
        return packFormat;
    }

    private static void readPack()
    {
        Hashtable entries = new Hashtable();
        String text = readUtf8(loadFile("/resources.txt"));
        int firstLineEnd = text.indexOf('\n');
        packFormat = Integer.parseInt(text.substring(0, firstLineEnd).trim());
        for(int lineStart = firstLineEnd + 1; lineStart < text.length();)
        {
            int lineEnd = text.indexOf('\n', lineStart);
            if(lineEnd < 0)
                lineEnd = text.length();
            int colon = text.indexOf(':', lineStart);
            if(colon > lineStart && colon < lineEnd)
            {
                Vector values = new Vector();
                int valueStart = colon + 1;
                while(valueStart < lineEnd)
                {
                    int valueEnd = text.indexOf(' ', valueStart);
                    if(valueEnd < 0 || valueEnd > lineEnd)
                        valueEnd = lineEnd;
                    String value = text.substring(valueStart, valueEnd).trim();
                    if(value.length() > 0)
                        values.addElement(value);
                    valueStart = valueEnd + 1;
                }
                byte data[] = new byte[values.size()];
                for(int index = 0; index < data.length; index++)
                    data[index] = (byte)Integer.parseInt((String)values.elementAt(index));

                entries.put(new Integer(Integer.parseInt(text.substring(lineStart, colon).trim())), data);
            }
            lineStart = lineEnd + 1;
        }

        pack = entries;
    }

    /**
     * The whole content of a resource in the jar, or null when there is none.
     */
    public static byte[] loadFile(String name)
    {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int count;
            while((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private static String readUtf8(byte data[])
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * 0 to bound - 1, all from one shared generator.
     */
    public static int random(int bound)
    {
        return generator.nextInt(bound);
    }

    /**
     * Each name has a record store of its own holding one string in record 1. Gives null when
     * nothing is stored.
     */
    public String readRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            String value = null;
            if(store.getNumRecords() > 0)
                value = readUtf8(store.getRecord(1));
            store.closeRecordStore();
            return value;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * create is the create-if-necessary flag of openRecordStore. A failure leaves the store as it
     * was.
     */
    public void writeRecord(String name, String value, boolean create)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, create);
            byte data[] = value.getBytes("UTF-8");
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e) { }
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

        String record = readRecord("scores");
        if(record == null)
            return;
        int lineStart = 0;
        for(int entry = 0; entry < scoreCount && lineStart < record.length(); entry++)
        {
            int lineEnd = record.indexOf('\n', lineStart);
            if(lineEnd < 0)
                lineEnd = record.length();
            int colon = record.lastIndexOf(':', lineEnd);
            scoreNames[entry] = record.substring(lineStart, colon);
            scoreValues[entry] = Integer.parseInt(record.substring(colon + 1, lineEnd));
            lineStart = lineEnd + 1;
        }

    }

    /**
     * A score that beats an entry takes its place, the lower entries move down and the last drops
     * off, and the table is stored. Returns the state to go to: 3, the high-score form, when the
     * score entered the table, else 1, the menu.
     */
    public int getRank(int score)
    {
        int rank;
        for(rank = 0; rank < scoreCount && score <= scoreValues[rank]; rank++);
        if(rank == scoreCount)
            return 1;
        for(int entry = scoreCount - 1; entry > rank; entry--)
        {
            scoreNames[entry] = scoreNames[entry - 1];
            scoreValues[entry] = scoreValues[entry - 1];
        }

        // There is no name entry, so a new entry takes one plain name.
        scoreNames[rank] = "YOU";
        scoreValues[rank] = score;
        StringBuffer record = new StringBuffer();
        for(int entry = 0; entry < scoreCount; entry++)
            record.append(scoreNames[entry]).append(':').append(scoreValues[entry]).append('\n');

        writeRecord("scores", record.toString(), true);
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
