/*
 * Builds up a game through the menus (rider 3, a championship, shop purchases, a best time and
 * part damage), then checks that one save record holds it. Two values are spoiled before restart,
 * so passing checks show the state came back from the record and was not just left in memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameTest
{
    @Test
    public void aRestartBringsBackTheSavedGame() throws Exception
    {
        newGame();
        press('1');
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(SOFT_LEFT);
        press('2');
        press('2');
        press(SOFT_RIGHT);
        // Cash of 1000 pays for a bike at 750, a part at 150 and five points of repair at 5.
        GameScreen.cash = 1000;
        press('4');
        press('3');
        press(RIGHT);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        press('1');
        press('3');
        press(RIGHT);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        ((int[])get(GameScreen.class, "bestTimes"))[4] = 61230;
        MainCanvas.partDamage[0] = 8 << 16;
        MainCanvas.partDamage[2] = 6 << 16;
        // Repair's SELECT mends five points of part 0, from 8 to 3, for 5 cash.
        press('2');
        press(SELECT);
        final int[] speeds = (int[])MainCanvas.riderSpeeds.clone();
        final int[] bike = new int[] { MainCanvas.topSpeed, MainCanvas.handling, MainCanvas.acceleration };
        assertEquals(1, RecordStore.openRecordStore("ducatiextreme", false).getNumRecords());

        MainCanvas.riderSpeeds[1] = 0;
        MainCanvas.topSpeed = 0;
        restart();
        assertEquals(1000 - 750 - 150 - 5, GameScreen.cash);
        assertEquals(3, GameScreen.selectedRider);
        assertEquals(3, MainCanvas.riderFaces[0]);
        assertEquals(1, ((Integer)get(GameScreen.class, "bikeIndex")).intValue());
        assertArrayEquals(bike, new int[] { MainCanvas.topSpeed, MainCanvas.handling, MainCanvas.acceleration });
        assertArrayEquals(new int[] { 3 << 16, 0, 6 << 16, 0 }, MainCanvas.partDamage);
        assertEquals(61230, ((int[])get(GameScreen.class, "bestTimes"))[4]);
        assertArrayEquals(speeds, MainCanvas.riderSpeeds);
        assertEquals(1, GameScreen.difficulty);
        press('1');
        assertEquals("Resume Champ", menu()[1]);
    }
}
