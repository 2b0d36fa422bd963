/*
 * Helpers for tests that drive the game one frame at a time. holdLoop wraps each test in
 * synchronized(Ducati.canvas), the same monitor run takes around advance, so the loop thread waits
 * until the test ends. press and frames then call advance with a fixed 50 ms, so runs do not
 * depend on the clock. GameScreen's private statics are read and written by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

// Starts the game once on MicroEmulator's headless phone; each test holds the game loop and drives the canvas itself.
public abstract class GameTest
{
    /**
     * Negative codes for the soft keys, directions and select; the soft keys match MainCanvas's
     * pause test through its minus sign.
     */
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Guarded by Ducati.canvas, so later test classes reuse the phone already started.
        if(Ducati.canvas == null)
        {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/ducati.jad", "Ducati" });
        }
    }

    @Rule
    public final TestRule holdLoop = new TestRule()
    {
        public Statement apply(final Statement base, Description description)
        {
            return new Statement()
            {
                public void evaluate() throws Throwable
                {
                    synchronized(Ducati.canvas)
                    {
                        base.evaluate();
                    }
                }
            };
        }
    };

    // The game as a fresh start finds it: no save, run on to the Main Menu.
    static void newGame() throws Exception
    {
        try
        {
            // Deleting fails when there is no save, and the failure is ignored.
            RecordStore.deleteRecordStore("ducatiextreme");
        }
        catch(Exception e)
        {
        }
        restart();
    }

    // A restart: the statics a new process would have, the save read back, the start-up skipped to the Main Menu.
    static void restart() throws Exception
    {
        boot();
        // Key '1' is pressed up to 20 times, one frame each, and pressing stops as soon as the
        // Main Menu shows.
        for(int t = 0; t < 20 && !"Main Menu".equals(title()); ++t)
        {
            press('1');
        }
    }

    static void boot() throws Exception
    {
        set(GameScreen.class, "optionsOpen", Boolean.FALSE);
        GameScreen.waitingForKey = false;
        MainCanvas.raceState = 0;
        GameScreen.init();
    }

    static void press(int keyCode)
    {
        // Both events are queued before the frame, and advance drains the whole queue, so press
        // and release are handled in that one frame.
        Ducati.canvas.keyPressed(keyCode);
        Ducati.canvas.keyReleased(keyCode);
        frames(1);
    }

    static void frames(int count)
    {
        for(int t = 0; t < count; ++t)
        {
            Ducati.canvas.advance(50);
        }
    }

    static String title() throws Exception
    {
        return (String)get(GameScreen.class, "title");
    }

    static String[] menu() throws Exception
    {
        return (String[])get(GameScreen.class, "menuItems");
    }

    static Object get(Class owner, String name) throws Exception
    {
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null instance reads the static field.
        return field.get(null);
    }

    static void set(Class owner, String name, Object value) throws Exception
    {
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
