/*
 * Tests the running MIDlet's game loop in name order, so the test that ends the MIDlet runs last.
 * The class does not extend GameTest, so no rule holds the canvas lock: the loop thread runs
 * freely except inside the synchronized blocks here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The MIDlet and its game loop as the phone runs them; the last test ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DucatiTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        GameTest.startPhone();
    }

    /**
     * Collects each thread whose stack passes through MainCanvas.run, once per thread.
     */
    static Vector loops()
    {
        final Vector loops = new Vector();
        for(Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext(); )
        {
            final Map.Entry entry = (Map.Entry)i.next();
            final StackTraceElement[] stack = (StackTraceElement[])entry.getValue();
            for(int t = 0; t < stack.length; ++t)
            {
                if(stack[t].getClassName().equals("MainCanvas") && stack[t].getMethodName().equals("run"))
                {
                    loops.addElement(entry.getKey());
                    break;
                }
            }
        }
        return loops;
    }

    @Test
    public void resumeAfterPauseKeepsOneGameLoop() throws Exception
    {
        // Pausing the MIDlet and starting it twice must leave only the one loop thread found
        // before.
        assertEquals(1, loops().size());
        Ducati.app.pauseApp();
        Ducati.app.startApp();
        Ducati.app.startApp();
        assertEquals(1, loops().size());
    }

    @Test
    public void startUpShowsEachStepAndLoadsTheSpritesOnItsOwn() throws Exception
    {
        synchronized(Ducati.canvas)
        {
            // The reset runs while the loop is held; after it, the loop alone drives start-up,
            // with no key pressed.
            GameTest.boot();
        }
        final StringBuffer steps = new StringBuffer();
        final long end = System.currentTimeMillis() + 40000;
        // Polls every 10 ms, for up to 40 s, noting each new subState once. The steps must run 0
        // to 5 in order and leave all 8 sprites loaded.
        while(!"Main Menu".equals(GameTest.title()) && System.currentTimeMillis() < end)
        {
            final String step = GameTest.get(GameScreen.class, "subState").toString();
            if(!steps.toString().endsWith(step))
            {
                steps.append(step);
            }
            Thread.sleep(10);
        }
        assertEquals("Main Menu", GameTest.title());
        assertEquals("012345", steps.toString());
        for(int t = 0; t < 8; ++t)
        {
            assertTrue(GameScreen.sprites[t] != null);
        }
    }

    @Test
    public void yesOnExitPlaysTheCreditsAndEndsTheMidlet() throws Exception
    {
        // Found before the MIDlet ends. The keys are pressed while the lock is held, so only after
        // the block can the loop see the exit and stop.
        final Thread loop = (Thread)loops().elementAt(0);
        synchronized(Ducati.canvas)
        {
            GameTest.restart();
            GameTest.press('5');
            assertEquals("Exit", GameTest.title());
            GameTest.press(GameTest.SELECT);
            assertEquals("Main Menu", GameTest.title());
            GameTest.press('5');
            GameTest.press('1');
            assertTrue(GameTest.title() == null);
        }
        // Within 30 s the loop must have stopped with running cleared, and this MIDlet must no
        // longer be the current one.
        loop.join(30000);
        assertFalse(loop.isAlive());
        assertFalse(MainCanvas.running);
        assertNotSame(Ducati.app, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
