/*
 * Plays races through the key helpers and reads or overwrites MainCanvas race fields by reflection
 * to set up exact situations: a track position, a speed, a sideways offset, the weather or part
 * damage. startPractice brings a new game to a running practice, and ridePlayer then acts as a
 * player frame by frame until raceState returns to 0 or time runs out. Speeds are whole mph
 * shifted left by 16, positions count 1 << 24 per mile, and one frame is 50 ms, as the clock
 * checks show. The tests cover bets, championship pay and points, gears, steering, bends, slides,
 * the verge, crashes, lap length, finish order, pausing and a hidden canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RaceTest extends GameTest
{
    // A new game, rider 0, Practice on the given track with no bet: the race starts.
    static void startPractice(int track) throws Exception
    {
        newGame();
        press('1');
        press(SOFT_LEFT);
        press('1');
        // Each RIGHT moves the track choice one along from track 0, so the loop count equals the
        // track index.
        for(int t = 0; t < track; ++t)
        {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        press(SELECT);
        // One frame runs so the race has begun before the caller inspects or changes it.
        frames(1);
    }

    static int[] race(String name) throws Exception
    {
        // The array object itself is returned, so writes through it change the running race, which
        // the tests rely on.
        return (int[])get(MainCanvas.class, name);
    }

    static int value(String name) throws Exception
    {
        // The field is boxed as an Integer when read by reflection.
        return ((Integer)get(MainCanvas.class, name)).intValue();
    }

    // Rides on with the keys as a player would: shifts up at the top of each gear, steers back to the middle.
    static void ridePlayer(int maxMs) throws Exception
    {
        // held is the direction key currently held down, 0 for none.
        int held = 0;
        // Each pass is one 50 ms frame, so maxMs bounds the simulated time.
        for(int ms = 0; ms < maxMs && MainCanvas.raceState != 0; ms += 50)
        {
            final int gear = value("gear");
            // Shifts up when the whole-mph speed is within 1 of this gear's cap, topSpeed times
            // GEAR_TOPS[gear - 1] percent; with topSpeed 120 and a 28 percent first gear the cap
            // is 33, so UP is pressed from 32 mph. Gear 6 is never shifted from.
            if(gear < 6 && race("speeds")[0] >> 16 >= MainCanvas.topSpeed * race("GEAR_TOPS")[gear - 1] / 100 - 1)
            {
                press(UP);
            }
            final int x = race("riderX")[0];
            // Beyond 16384 either side of the middle, the key that steers back is chosen; inside
            // that band the held key is kept only while x * held is positive, otherwise none is
            // held.
            final int want = x < -16384 ? RIGHT : (x > 16384 ? LEFT : (x * held > 0 || held == 0 ? held : 0));
            // Keys change only when want changes, so a held key gets one keyPressed rather than
            // one per frame.
            if(want != held)
            {
                if(held != 0)
                {
                    Ducati.canvas.keyReleased(held);
                }
                if(want != 0)
                {
                    Ducati.canvas.keyPressed(want);
                }
                held = want;
            }
            frames(1);
        }
        // Any key still down is released so later presses start with no key held.
        if(held != 0)
        {
            Ducati.canvas.keyReleased(held);
        }
    }

    static void setRace(String name, int value) throws Exception
    {
        set(MainCanvas.class, name, new Integer(value));
    }

    static int bet() throws Exception
    {
        return ((Integer)get(GameScreen.class, "betAmount")).intValue();
    }

    // The first segment of the track's lap with the given bend.
    static int bend(int curve) throws Exception
    {
        // Walks curves from segment 0 until the bend value appears and turns the index into a
        // track position; the loop only ends if the bend is present in curves.
        int segment = 0;
        while(race("curves")[segment] != curve)
        {
            ++segment;
        }
        return segment * value("segmentLength");
    }

    static void shiftTo(int gear)
    {
        // Presses UP gear - 1 times, so it reaches the given gear only when starting from first
        // gear.
        while(gear-- > 1)
        {
            press(UP);
        }
    }

    @Test
    public void practiceWithABetIsRiddenToTheResults() throws Exception
    {
        newGame();
        press('1');
        press(SOFT_LEFT);
        press('1');
        press(SOFT_LEFT);
        assertEquals("Betting", title());
        // The bet keys are checked against the cash available: at 100 cash the bet is 6, and at 30
        // cash the same kind of entry gives 4.
        press('6');
        press('0');
        assertEquals(6, bet());
        // SOFT_RIGHT clears the bet back to 0.
        press(SOFT_RIGHT);
        assertEquals(0, bet());
        GameScreen.cash = 30;
        press('4');
        press('0');
        assertEquals(4, bet());
        press(SOFT_RIGHT);
        GameScreen.cash = 100;
        // At 100 cash a bet of 20 is placed and taken from cash as the race starts, leaving 80.
        press('2');
        press('0');
        press(SELECT);
        frames(1);
        assertEquals(1, MainCanvas.raceState);
        assertEquals(80, GameScreen.cash);

        ridePlayer(20 * 60000);
        assertEquals("Race complete", title());
        final int[] places = (int[])MainCanvas.finishPositions.clone();
        Arrays.sort(places);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, places);
        // The player is slot 0 and betOpponent counts the other riders from slot 1, hence the + 1.
        // A win returns twice the 20 staked, giving 120; a loss leaves 80.
        final boolean won = MainCanvas.finishPositions[0] < MainCanvas.finishPositions[GameScreen.betOpponent + 1];
        assertEquals(won ? 120 : 80, GameScreen.cash);
        final String message = (String)get(GameScreen.class, "finishMessage");
        // Both times must appear after the start of the finish message.
        assertTrue(message.indexOf("Time: " + MainCanvas.formatTime(MainCanvas.raceTime)) > 0);
        assertTrue(message.indexOf("Best Run: " + MainCanvas.formatTime(MainCanvas.bestLapTime)) > 0);
        // The race is three laps, so the best lap is at most a third of the whole race time.
        assertTrue(MainCanvas.bestLapTime > 0 && MainCanvas.bestLapTime * 3 <= MainCanvas.raceTime);
        press(SOFT_LEFT);
        assertEquals("Race Menu", title());
    }

    @Test
    public void championshipRacePaysByDifficultyAndAddsPointsToTheStandings() throws Exception
    {
        newGame();
        press('1');
        press(SOFT_LEFT);
        press('2');
        press('3');
        for(int slot = 0; slot < 7; ++slot)
        {
            // At difficulty 3 each opponent's speed lies from 136 to 145; they are then cut to 60
            // to 66 so the player wins for certain.
            assertTrue(MainCanvas.riderSpeeds[slot] >= 136 && MainCanvas.riderSpeeds[slot] < 146);
            MainCanvas.riderSpeeds[slot] = 60 + slot;
        }
        // A practice between two championship races leaves the championship's difficulty.
        press(SOFT_RIGHT);
        // Practice is opened and left, then Resume Champ goes back to Next Race.
        press('1');
        press(SOFT_RIGHT);
        press('2');
        assertEquals("Next Race", title());
        press(SOFT_LEFT);
        frames(1);
        ridePlayer(20 * 60000);
        assertEquals("Race complete", title());
        assertEquals(1, MainCanvas.finishPositions[0]);
        // First place pays 300 at this difficulty, on top of the starting 100.
        assertEquals(100 + 300, GameScreen.cash);
        for(int slot = 0; slot < 7; ++slot)
        {
            final int place = MainCanvas.finishPositions[slot];
            // Points are 12 - 2 * place for places 1 to 5, that is 10, 8, 6, 4, 2, and 0 for
            // places 6 and 7.
            assertEquals(place <= 5 ? 12 - 2 * place : 0, MainCanvas.championshipPoints[slot]);
        }
        press(SOFT_LEFT);
        assertEquals("Championship", title());
        press(SOFT_LEFT);
        assertEquals("Resume Champ", menu()[1]);
    }

    @Test
    public void ninthRaceForfeitedPlacesThePlayerLastAndEndsTheChampionship() throws Exception
    {
        newGame();
        press('1');
        press(SOFT_LEFT);
        press('2');
        // Difficulty 2 is chosen, and raceNumber 8 makes the next race the ninth, run on track
        // index 8.
        press('2');
        set(GameScreen.class, "raceNumber", new Integer(8));
        for(int slot = 0; slot < 7; ++slot)
        {
            // The player leads with 80 and the others hold 10 to 60 by slot.
            MainCanvas.championshipPoints[slot] = slot == 0 ? 80 : 10 * slot;
        }
        press(SOFT_RIGHT);
        press('2');
        assertEquals(8, GameScreen.trackIndex);
        press(SOFT_LEFT);
        // The race runs 20 frames before the pause menu's third entry forfeits it.
        frames(20);
        press(SOFT_LEFT);
        press('3');
        assertEquals(0, MainCanvas.raceState);
        assertEquals("Championship", title());
        // Forfeiting puts the player last and the others in reverse slot order, so slot 6 is
        // first.
        assertArrayEquals(new int[] { 7, 6, 5, 4, 3, 2, 1 }, MainCanvas.finishPositions);
        // Slot 6 gets 60 + 10 = 70, slot 5 gets 50 + 8 = 58, down to slot 2 with 20 + 2 = 22;
        // slots 1 and 0 gain nothing, so the player still leads at 80.
        assertArrayEquals(new int[] { 80, 10, 22, 34, 46, 58, 70 }, MainCanvas.championshipPoints);
        press(SOFT_LEFT);
        assertEquals("You won!", ((String[])get(GameScreen.class, "textLines"))[0]);
        // The championship prize adds 400 * 2 to the starting 100.
        assertEquals(100 + 400 * 2, GameScreen.cash);
        press(SOFT_LEFT);
        // With no championship running, the Race Menu shows Championship again.
        press('1');
        assertEquals("Championship", menu()[1]);
    }

    @Test
    public void gearsCapTheSpeedWearTheEngineAtTheLimitAndTheRightGearPullsHardest() throws Exception
    {
        startPractice(0);
        // 200 frames in first gear reach its cap, 28 percent of topSpeed in whole mph, shifted
        // into the 16-bit fixed point.
        frames(200);
        assertEquals(MainCanvas.topSpeed * 28 / 100 << 16, race("speeds")[0]);
        // Riding at the gear's limit wears part 3.
        assertTrue(MainCanvas.partDamage[3] > 0);
        shiftTo(3);
        // From a fixed 40 mph the gain over 20 frames in third gear is measured.
        race("speeds")[0] = 40 << 16;
        frames(20);
        final int rightGear = race("speeds")[0] - (40 << 16);
        // Digit 2 shifts up like UP, three times from third to sixth.
        press('2');
        press('2');
        press('2');
        assertEquals(6, value("gear"));
        race("speeds")[0] = 40 << 16;
        frames(20);
        // In sixth gear the same start must gain under a third as much.
        assertTrue(rightGear > 3 * (race("speeds")[0] - (40 << 16)));
        // Digit 8 shifts down one gear.
        press('8');
        assertEquals(5, value("gear"));
    }

    @Test
    public void steeringMovesAcrossTheRoadAsFastAsTheHandlingAllows() throws Exception
    {
        startPractice(0);
        Ducati.canvas.keyPressed(LEFT);
        frames(10);
        Ducati.canvas.keyReleased(LEFT);
        final int moved = race("riderX")[0];
        assertTrue(moved < 0);
        race("riderX")[0] = 0;
        // With handling doubled, digit 6 steers right and must move more than 1.5 times the first
        // leftward move over the same 10 frames.
        MainCanvas.handling *= 2;
        Ducati.canvas.keyPressed('6');
        frames(10);
        Ducati.canvas.keyReleased('6');
        assertTrue(race("riderX")[0] > -moved * 3 / 2);
    }

    // How far a bend pushes the bike outwards in half a second.
    static int push(int mph, int weather, int wheelDamage) throws Exception
    {
        // The player is put on the first segment of bend 1 for 10 frames, half a second, with
        // wheel wear as damage on part 0.
        race("positions")[0] = bend(1);
        race("riderX")[0] = 0;
        race("speeds")[0] = mph << 16;
        MainCanvas.trackWeather[0] = weather;
        MainCanvas.partDamage[0] = wheelDamage << 16;
        frames(10);
        // The weather is reset so the next call starts dry.
        MainCanvas.trackWeather[0] = 0;
        // Bend 1 pushes riderX below zero, so it is negated to give a positive distance.
        return -race("riderX")[0];
    }

    @Test
    public void bendsPushOutwardsHarderWhenFastWetOrOnWornWheels() throws Exception
    {
        startPractice(0);
        shiftTo(6);
        final int dry = push(100, 0, 0);
        assertTrue(dry > 0);
        // Halving the speed must cut the push by more than three times.
        assertTrue(dry > 3 * push(50, 0, 0));
        assertTrue(push(100, 1, 0) > dry);
        assertTrue(push(100, 0, 40) > dry);
    }

    @Test
    public void powerSlideTurnsHarderAndCrashesWhenHeldTooLong() throws Exception
    {
        startPractice(0);
        shiftTo(6);
        // LEFT, two frames released, then LEFT again is the double tap; here it leaves slideTime
        // at -1, so no slide starts.
        Ducati.canvas.keyPressed(LEFT);
        frames(2);
        Ducati.canvas.keyReleased(LEFT);
        frames(2);
        Ducati.canvas.keyPressed(LEFT);
        frames(1);
        assertEquals(-1, value("slideTime"));

        // On bend -3 at 90 mph, four frames of plain steering give the reference move.
        race("positions")[0] = bend(-3);
        race("speeds")[0] = 90 << 16;
        race("riderX")[0] = 0;
        frames(4);
        final int steered = race("riderX")[0];
        Ducati.canvas.keyReleased(LEFT);
        frames(2);
        // The same double tap now starts a slide, so slideTime is 0 or more.
        Ducati.canvas.keyPressed(LEFT);
        frames(1);
        assertTrue(value("slideTime") >= 0);
        final int before = race("riderX")[0];
        frames(4);
        // Both moves are leftward and negative, so the slide must move more than twice as far left
        // in four frames.
        assertTrue(race("riderX")[0] - before < 2 * steered);
        // Holding the slide 24 more frames crashes, and the crash adds 3 damage to part 1.
        frames(24);
        assertTrue(value("crashTime") > 0);
        assertEquals(3 << 16, MainCanvas.partDamage[1]);
    }

    @Test
    public void vergeHoldsTheSpeedLowAndWearsTheBikeAndAFastRunOntoItCrashes() throws Exception
    {
        startPractice(0);
        shiftTo(6);
        race("speeds")[0] = 60 << 16;
        // At riderX 70000 the bike is on the verge: 20 frames bring 60 mph down to 30 and wear
        // parts 0 and 1, without a crash.
        race("riderX")[0] = 70000;
        frames(20);
        assertEquals(30 << 16, race("speeds")[0]);
        assertTrue(MainCanvas.partDamage[0] > 0 && MainCanvas.partDamage[1] > 0);
        assertEquals(0, value("crashTime"));

        // At 100 mph, steering further out from 60000 for three frames crashes.
        race("speeds")[0] = 100 << 16;
        race("riderX")[0] = 60000;
        Ducati.canvas.keyPressed(RIGHT);
        frames(3);
        Ducati.canvas.keyReleased(RIGHT);
        assertTrue(value("crashTime") > 0);
        final int position = race("positions")[0];
        final int clock = value("raceClock");
        // For 38 frames the bike stands still at its position while the clock runs on by 38 × 50 =
        // 1900 ms.
        frames(38);
        assertEquals(0, race("speeds")[0]);
        assertEquals(position, race("positions")[0]);
        assertEquals(clock + 1900, value("raceClock"));
        // Three frames later the rider is back in the middle in first gear, and five more frames
        // move it on.
        frames(3);
        assertEquals(0, race("riderX")[0]);
        assertEquals(1, value("gear"));
        frames(5);
        assertTrue(race("positions")[0] > position);
    }

    @Test
    public void raceIsThreeLapsOfTheTracksDistanceInMiles() throws Exception
    {
        startPractice(0);
        final double mile = 1 << 24;
        // 2.1 miles is three laps of 0.7 miles.
        assertEquals(2.1, value("raceLength") / mile, 0.001);
        shiftTo(6);
        // At 120 mph, 20 frames are one second, and 2.1 miles takes 2.1 / 120 × 3600 = 63 seconds.
        MainCanvas.topSpeed = 120;
        race("speeds")[0] = 120 << 16;
        final int position = race("positions")[0];
        frames(20);
        final int perSecond = race("positions")[0] - position;
        assertEquals(63.0, value("raceLength") / (double)perSecond, 0.1);

        // One unit short of a lap, a single frame crosses the line, and the first lap's clock
        // becomes the best lap.
        race("positions")[0] = value("raceLength") / 3 - 1;
        frames(1);
        assertEquals(1, value("lap"));
        assertEquals(value("raceClock"), MainCanvas.bestLapTime);
    }

    @Test
    public void finishPlacesThoseHomeByOrderAndTheOthersByDistance() throws Exception
    {
        startPractice(0);
        final int length = value("raceLength");
        // On lap 2, the third after the two crossings counted from 0, slots 0 and 2 at 100 mph
        // cross the line within this frame, from 1000 and 500 short, while slots 1 and 3 are far
        // back.
        setRace("lap", 2);
        setRace("raceClock", 60000);
        race("positions")[0] = length - 1000;
        race("speeds")[0] = 100 << 16;
        race("positions")[2] = length - 500;
        race("speeds")[2] = 100 << 16;
        race("positions")[1] = length - 200000;
        race("positions")[3] = length - 100000;
        frames(1);
        assertEquals("Race complete", title());
        // Slot 2 is first and slot 0 second, by order home; the others go by distance, so slot 3,
        // 100000 short, is third and slot 1 fourth.
        assertArrayEquals(new int[] { 2, 4, 1, 3, 5, 6, 7 }, MainCanvas.finishPositions);
        // The race time is the 60000 set plus the one 50 ms frame.
        assertEquals(60050, MainCanvas.raceTime);
    }

    @Test
    public void pauseStopsTheRaceAndItsClockUntilResumedAndForfeitLeavesIt() throws Exception
    {
        startPractice(0);
        frames(10);
        // While paused, 20 frames change neither the clock nor the position.
        press(SOFT_LEFT);
        assertEquals("Pause Menu", title());
        final int clock = value("raceClock");
        final int position = race("positions")[0];
        frames(20);
        assertEquals(clock, value("raceClock"));
        assertEquals(position, race("positions")[0]);
        // Resuming runs one frame, adding 50 ms.
        press(SOFT_LEFT);
        assertEquals(clock + 50, value("raceClock"));
        // Back in the pause menu, digit 2 toggles sound and digit 3 forfeits to the main menu.
        press(SOFT_RIGHT);
        final boolean sound = GameScreen.soundOn;
        press('2');
        assertEquals(!sound, GameScreen.soundOn);
        press('3');
        assertEquals(0, MainCanvas.raceState);
        assertEquals("Main Menu", title());
    }

    @Test
    public void hiddenCanvasPausesTheRaceUntilAKeyIsPressed() throws Exception
    {
        startPractice(0);
        frames(10);
        // hideNotify pauses the race on the next frame and sets waitingForKey.
        Ducati.canvas.hideNotify();
        frames(1);
        final int clock = value("raceClock");
        assertTrue(GameScreen.waitingForKey);
        assertEquals("Pause Menu", title());
        frames(10);
        assertEquals(clock, value("raceClock"));
        // The first key only clears waitingForKey; the race stays paused until SOFT_LEFT resumes
        // it.
        press(SELECT);
        assertFalse(GameScreen.waitingForKey);
        assertEquals(clock, value("raceClock"));
        press(SOFT_LEFT);
        assertEquals(clock + 50, value("raceClock"));
    }
}
