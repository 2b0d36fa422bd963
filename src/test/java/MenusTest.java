/*
 * Drives the menus with key presses and checks titles, menu entries and static game state, reading
 * private fields by reflection through get. Each test starts from newGame, and the order of
 * presses matters because each key acts on the screen the previous key left open. The tests cover
 * sound and Reset Game, help topics and scrolling, the About screen, the first choice of
 * character, the race menu while a championship runs, and the music resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class MenusTest extends GameTest
{
    /**
     * The private selection field is held as a Short, so it is cast to Short before being widened
     * to an int.
     */
    static int selection() throws Exception
    {
        return ((Short)get(GameScreen.class, "selection")).intValue();
    }

    @Test
    public void mainMenuMovesWithUpAndDownAndSelectOrADigitPicks() throws Exception
    {
        newGame();
        assertEquals(Arrays.asList(new String[] { "Start", "Options", "Help", "About", "Exit" }), Arrays.asList(menu()));
        // UP from the first entry wraps to the last: with five entries, index 0 becomes 4.
        press(UP);
        assertEquals(4, selection());
        // Two DOWN presses from 4 wrap past the end, 4 to 0 to 1, which is Options.
        press(DOWN);
        press(DOWN);
        assertEquals(1, selection());
        press(SELECT);
        assertEquals("Options", title());
        // SOFT_RIGHT goes back to the main menu, where a digit jumps straight to that entry, so 4
        // opens About.
        press(SOFT_RIGHT);
        press('4');
        assertEquals("About", title());
    }

    @Test
    public void optionsTogglesSoundAndResetGameDeletesTheSave() throws Exception
    {
        newGame();
        press('2');
        assertEquals("Options", title());
        // The starting sound setting is captured, so the toggle is checked in either direction
        // without assuming a default.
        final boolean sound = GameScreen.soundOn;
        press(SELECT);
        assertEquals(!sound, GameScreen.soundOn);
        // A save with changed cash is written first, so the reset can be shown to undo both the
        // memory state and the stored record.
        GameScreen.cash = 555;
        GameScreen.saveGame();
        // The second option, Reset Game, returns to the main menu with cash back at 100, no rider
        // chosen (-1) and no record stores left.
        press(DOWN);
        press(SELECT);
        assertEquals("Main Menu", title());
        assertEquals(100, GameScreen.cash);
        assertEquals(-1, GameScreen.selectedRider);
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void helpOpensTheTopicOfItsDigitAndScrollsWhileUpOrDownIsHeld() throws Exception
    {
        newGame();
        press('3');
        assertEquals(Arrays.asList(new String[] { "Controls", "Shop", "Racing", "Betting" }), Arrays.asList(menu()));
        press('3');
        assertEquals("Racing", title());
        press(SOFT_RIGHT);
        assertEquals("Help", title());
        press('1');
        assertEquals("Controls", title());
        // keyPressed and keyReleased are called directly instead of press, so DOWN stays held
        // while frames run and scrolling continues.
        Ducati.canvas.keyPressed(DOWN);
        frames(5);
        final int scrolled = ((Integer)get(GameScreen.class, "textScroll")).intValue();
        assertTrue(scrolled > 0);
        Ducati.canvas.keyReleased(DOWN);
        // Two frames of held UP must scroll part of the way back, so textScroll ends below the
        // value reached going down.
        Ducati.canvas.keyPressed(UP);
        frames(2);
        Ducati.canvas.keyReleased(UP);
        assertTrue(((Integer)get(GameScreen.class, "textScroll")).intValue() < scrolled);
    }

    @Test
    public void aboutShowsTheCreditsAndTheVersionFromTheJad() throws Exception
    {
        newGame();
        press('4');
        assertEquals("About", title());
        assertEquals("1.0.0", Ducati.version);
        // "Ver:" is drawn in cyan at the top left.
        final int[] pixels = new int[60 * 12];
        ((Image)get(MainCanvas.class, "screenImage")).getRGB(pixels, 0, 60, 0, 0, 60, 12);
        boolean cyan = false;
        // Masking off alpha leaves only RGB, so pure cyan 0x00ffff is matched in the 60 by 12
        // corner whatever the alpha.
        for(int t = 0; t < pixels.length; ++t)
        {
            cyan |= (pixels[t] & 0xffffff) == 0x00ffff;
        }
        assertTrue(cyan);
        press(SOFT_RIGHT);
        assertEquals("Main Menu", title());
    }

    @Test
    public void firstStartChoosesACharacterWhoRidesSlotZeroAndIsSaved() throws Exception
    {
        newGame();
        press('1');
        assertEquals("Choose Character", title());
        // Character 2 moves to face slot 0 and the earlier faces shift up one place: 2, 0, 1, then
        // 3 to 6 unchanged.
        press(RIGHT);
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals("Race Menu", title());
        assertArrayEquals(new int[] { 2, 0, 1, 3, 4, 5, 6 }, MainCanvas.riderFaces);
        // After a restart the saved rider is loaded, so Start goes straight to the Race Menu
        // without asking again.
        restart();
        assertEquals(2, GameScreen.selectedRider);
        press('1');
        assertEquals("Race Menu", title());
        // After Reset Game, the first character chosen without moving rides as a new game's rider 0.
        press(SOFT_RIGHT);
        // Digit 2 opens Options, digit 2 there picks Reset Game, and digit 1 then opens Choose
        // Character with nothing moved.
        press('2');
        press('2');
        press('1');
        press(SOFT_LEFT);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, MainCanvas.riderFaces);
    }

    @Test
    public void raceMenuOffersResumeAndForfeitWhileAChampionshipRuns() throws Exception
    {
        newGame();
        press('1');
        press(SOFT_LEFT);
        assertEquals(Arrays.asList(new String[] { "Practice", "Championship", "Shop" }), Arrays.asList(menu()));
        // Championship first asks for a difficulty; choosing 1 leads to the Next Race screen.
        press('2');
        assertEquals("Choose Difficulty", title());
        press('1');
        assertEquals("Next Race", title());
        // Backing out leaves the championship running, so Championship is replaced by Resume Champ
        // and Forfeit Champ.
        press(SOFT_RIGHT);
        assertEquals(Arrays.asList(new String[] { "Practice", "Resume Champ", "Forfeit Champ", "Shop" }), Arrays.asList(menu()));
        // Forfeit Champ ends the championship and the three-entry menu returns, where digit 3 is
        // Shop again.
        press('3');
        assertEquals(Arrays.asList(new String[] { "Practice", "Championship", "Shop" }), Arrays.asList(menu()));
        press('3');
        assertEquals("Shop", title());
    }

    @Test
    public void tuneIsAMidiFileAndTheGameGoesOnWithoutASoundDevice() throws Exception
    {
        final InputStream in = getClass().getResourceAsStream("/tune.mid");
        final byte[] header = new byte[4];
        // The first four bytes must be the MIDI header chunk id.
        assertEquals(4, in.read(header));
        assertEquals("MThd", new String(header, "US-ASCII"));
        // A track of no length would make the looping player restart it at once and for ever.
        assertTrue(MidiSystem.getSequence(getClass().getResourceAsStream("/tune.mid")).getTickLength() > 0);
        // With sound on, a practice must still start (raceState 1) with the one sound file listed.
        GameScreen.soundOn = true;
        RaceTest.startPractice(0);
        assertEquals(1, MainCanvas.raceState);
        assertEquals(1, GameScreen.soundFiles.length);
    }
}
