/*
 * Runs a motorbike race on a fixed 176 by 204 image: run calls advance each frame while holding
 * the canvas's lock, then paint copies the image to the screen. Key events are only queued on
 * arrival, and advance handles them first, so keys change game state on the loop thread. Outside a
 * race or while paused, GameScreen draws its screens and takes the keys. Once it reports 1 with no
 * race on, startRace lays out the track, and ride and drawRace run each frame until the player's
 * last lap calls GameScreen.finishRace.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The canvas that runs the game loop: it hands keys to GameScreen, draws its screens, and rides the race.
final class MainCanvas extends Canvas implements Runnable
{
    MainCanvas()
    {
        screenImage = Image.createImage(176, 204);
        screenGraphics = screenImage.getGraphics();
        GameScreen.init();
    }

    /**
     * Each pass caps the real time since the last at MAX_STEP, so a 400 ms stall moves the game on
     * only 100 ms. Code that takes this canvas's lock stops the loop between frames. A -1 from
     * advance ends the loop and then the MIDlet.
     */
    public final void run()
    {
        long lastTime = System.currentTimeMillis();
        while(running)
        {
            final long now = System.currentTimeMillis();
            final int elapsed = (int)(now - lastTime);
            lastTime = now;
            synchronized(this)
            {
                if(advance(elapsed > MAX_STEP ? MAX_STEP : elapsed) == -1)
                {
                    running = false;
                }
            }
            repaint();
            // serviceRepaints returns once paint has run, so each frame is on screen before the
            // sleep.
            serviceRepaints();
            try
            {
                Thread.sleep(FRAME_TIME);
            }
            catch(InterruptedException e)
            {
            }
        }
        Ducati.exit();
    }

    // One frame: the keys pressed since the last one, then the race or GameScreen's screens.
    final int advance(int ms)
    {
        frameCounter += ms;
        // hideNotify only sets the flag. Here, on the next frame, a race in progress is paused and
        // GameScreen is told to wait for a key.
        if(hidden)
        {
            hidden = false;
            if(raceState != 0 && !paused)
            {
                GameScreen.waitingForKey = true;
                pauseRace();
            }
        }
        // Vector's methods are synchronized, so the event thread can add entries while this
        // removes them. The whole queue is drained, so a press and its release in one frame both
        // count, in order.
        while(keyQueue.size() > 0)
        {
            final int[] key = (int[])keyQueue.elementAt(0);
            keyQueue.removeElementAt(0);
            handleKey(key[0], key[1] != 0);
        }
        if(raceState != 0 && !paused)
        {
            ride(ms);
            // The last lap calls GameScreen.finishRace inside ride, so the road is drawn only if
            // raceState is still nonzero.
            if(raceState != 0)
            {
                drawRace(screenGraphics);
            }
            return 0;
        }
        final int result = GameScreen.renderFrame(screenGraphics);
        if(result == 1 && raceState == 0)
        {
            startRace();
        }
        return result;
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 204, getWidth(), getHeight() - 204);
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode)
    {
        // Called on the event thread; the key is only queued, with 1 for a press and 0 for a
        // release.
        keyQueue.addElement(new int[] { keyCode, 1 });
    }

    protected final void keyReleased(int keyCode)
    {
        keyQueue.addElement(new int[] { keyCode, 0 });
    }

    protected final void hideNotify()
    {
        hidden = true;
    }

    /**
     * A release only clears the held bit and, for left or right, notes the race clock for the
     * slide test. A press sets the bit. It then goes to GameScreen in menus or while paused;
     * otherwise a soft key pauses, up or down shifts gear, or a quick re-press of left or right in
     * a bend starts a slide.
     */
    private final void handleKey(int keyCode, boolean pressed)
    {
        final int bit = keyBit(keyCode);
        if(!pressed)
        {
            keyStates &= ~bit;
            if(bit == 1 || bit == 2)
            {
                releaseTimes[bit - 1] = raceClock;
            }
            return;
        }
        keyStates |= bit;
        if(raceState == 0 || paused)
        {
            GameScreen.handleKey(menuKey(keyCode), this);
        }
        else if(keyCode == KEY_SOFT_LEFT || keyCode == -KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT || keyCode == -KEY_SOFT_RIGHT)
        {
            pauseRace();
        }
        else if(bit == 4 && gear < 6)
        {
            // Gear runs 1 to 6 and indexes GEAR_TOPS and GEAR_LOWS as gear - 1; shifts past either
            // end are ignored.
            ++gear;
        }
        else if(bit == 8 && gear > 1)
        {
            --gear;
        }
        else if((bit == 1 || bit == 2) && crashTime <= 0 && curves[segmentAt(positions[0])] != 0
                && raceClock - releaseTimes[bit - 1] <= SLIDE_KEY_TIME)
        {
            // Released and pressed again at once in a bend: the power slide.
            slideTime = 0;
            // Example: left released at race clock 4000 and pressed at 4250 is 250 ms apart,
            // within SLIDE_KEY_TIME, so slideKey becomes 1 and ride counts slideTime up from 0.
            // Pressed at 4400, it would only steer.
            slideKey = bit;
        }
    }

    // Keys held, as keyStates has them: 1 left, 2 right, 4 up, 8 down.
    private final int keyBit(int keyCode)
    {
        // A game action and a plain digit both count, so 4 steers left even where it maps to no
        // action. Any other key gives 0 and leaves keyStates unchanged.
        final int action = getGameAction(keyCode);
        if(action == LEFT || keyCode == KEY_NUM4)
        {
            return 1;
        }
        if(action == RIGHT || keyCode == KEY_NUM6)
        {
            return 2;
        }
        if(action == UP || keyCode == KEY_NUM2)
        {
            return 4;
        }
        if(action == DOWN || keyCode == KEY_NUM8)
        {
            return 8;
        }
        return 0;
    }

    // GameScreen takes the directions and fire as game actions, digits and soft keys as their codes.
    private final int menuKey(int keyCode)
    {
        // Checked before getGameAction, which on many phones maps 2, 4, 6, 8 and 5 to directions
        // and fire and would stop digits reaching GameScreen as digits.
        if(GameScreen.isBettingOpen() && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return keyCode;
        }
        final int action = getGameAction(keyCode);
        if(action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE)
        {
            return action;
        }
        return keyCode;
    }

    private static final void pauseRace()
    {
        paused = true;
        GameScreen.openPauseMenu();
    }

    public final void resumeRace()
    {
        paused = false;
    }

    static final void prepareSave(int state)
    {
        raceState = state;
    }

    static final void selectRider(int character)
    {
        // Slot 0, the player, takes the chosen face, and slots 1 to 6 take the rest in order.
        // Example: character 2 gives 2, 0, 1, 3, 4, 5, 6.
        riderFaces[0] = character;
        for(int slot = 1; slot < 7; ++slot)
        {
            riderFaces[slot] = slot - 1 < character ? slot - 1 : slot;
        }
    }

    static final void drawRiderFace(int character, int x, int y)
    {
        final Image faces = GameScreen.sprites[2];
        screenGraphics.drawRegion(faces, character * 22, 0, 22, faces.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static final String formatTime(long ms)
    {
        // Example: 83456 ms is 8345 hundredths, which gives 1 minute, 83 % 60 = 23 seconds and 45
        // hundredths, shown as 1:23.45. Minutes never wrap.
        final int hundredths = (int)(ms / 10);
        final int seconds = hundredths / 100 % 60;
        return (hundredths / 6000) + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths % 100 < 10 ? "0" : "") + hundredths % 100;
    }

    static final void updateBikeStats()
    {
        // Only top speed is stored worn, by the engine, part 3; the other figures are worn where
        // ride uses them.
        topSpeed = worn(baseTopSpeed, 3);
    }

    // A figure lowered by the wear of the part that gives it: by a quarter at the most damage.
    private static final int worn(int value, int part)
    {
        // partDamage >> 16 is whole damage, from 0 to 50. Example: 120 at damage 20 gives 120 *
        // 180 / 200 = 108.
        return value * (200 - (partDamage[part] >> 16)) / 200;
    }

    private static final void addDamage(int part, int amount)
    {
        // Engine wear changes topSpeed, so it is worked out again.
        partDamage[part] = Math.min(MAX_DAMAGE, partDamage[part] + amount);
        if(part == 3)
        {
            updateBikeStats();
        }
    }

    private static final void startRace()
    {
        updateBikeStats();
        final int[] layout = TRACK_LAYOUTS[GameScreen.trackIndex];
        // TRACK_LENGTHS covers the whole race, so each lap gets a third, at 256 segments a mile.
        // Example, track 0: 210 * 256 / 300 = 179 segments of 210 * 2^24 / 300 / 179 = 65609
        // units. The long keeps 210 << 24 from overflowing.
        lapSegments = TRACK_LENGTHS[GameScreen.trackIndex] * 256 / (100 * LAPS);
        segmentLength = (int)((long)TRACK_LENGTHS[GameScreen.trackIndex] * MILE / (100 * LAPS) / lapSegments);
        lapLength = lapSegments * segmentLength;
        raceLength = LAPS * lapLength;
        curves = new int[lapSegments];
        signs = new int[lapSegments];
        int total = 0;
        for(int t = 0; t < layout.length; t += 2)
        {
            total += layout[t];
        }
        int done = 0;
        for(int t = 0; t < layout.length; t += 2)
        {
            // Both ends of each part come from the running share total, so parts meet without gaps
            // and the last ends at lapSegments. Example, track 0, shares totalling 30: the first
            // straight takes segments 0 to 34 (6 * 179 / 30 = 35), and the bend after it takes 35
            // to 52.
            final int start = done * lapSegments / total;
            done += layout[t];
            for(int s = start; s < done * lapSegments / total; ++s)
            {
                curves[s] = layout[t + 1];
            }
            if(Math.abs(layout[t + 1]) >= SHARP_BEND)
            {
                // A bend near the start puts its sign at the end of the lap.
                signs[(start - SIGN_DISTANCE + lapSegments) % lapSegments] = layout[t + 1] > 0 ? 1 : -1;
            }
        }
        for(int slot = 0; slot < 7; ++slot)
        {
            // The player starts at the back of the grid, the others two abreast ahead.
            positions[slot] = slot == 0 ? 0 : (8 - slot) / 2 * segmentLength;
            // Slots 1 to 6 start 3, 3, 2, 2, 1 and 1 segments ahead, with odd slots on the road's
            // left half and even slots on its right.
            riderX[slot] = slot == 0 ? 0 : ((slot & 1) == 1 ? -ROAD_EDGE / 2 : ROAD_EDGE / 2);
            speeds[slot] = 0;
            finishPositions[slot] = 0;
        }
        gear = 1;
        crashTime = 0;
        slideTime = -1;
        lap = 0;
        raceClock = 0;
        lapStart = 0;
        finished = 0;
        bestLapTime = 0;
        // At race clock 0 these are 301 ms back, so the first press of the race fails the slide
        // test.
        releaseTimes[0] = -SLIDE_KEY_TIME - 1;
        releaseTimes[1] = -SLIDE_KEY_TIME - 1;
        paused = false;
        raceState = 1;
    }

    private static final int segmentAt(int position)
    {
        return position % lapLength / segmentLength;
    }

    private static final int distance(int speed, int ms)
    {
        // Speed is in 16.16 mph, so mph * hours * MILE comes to speed * ms * 256 / 3600000.
        // Example: 100 mph for 50 ms moves 23301 units.
        return (int)((long)speed * ms * (MILE >> 16) / 3600000L);
    }

    private static final boolean isWet()
    {
        final int weather = trackWeather[GameScreen.trackIndex];
        return weather == 1 || (weather == 2 && positions[0] > raceLength / 2);
    }

    private static final void crash()
    {
        // Each part, the engine included, takes 3 whole units of damage, so topSpeed drops too.
        crashTime = CRASH_TIME;
        speeds[0] = 0;
        slideTime = -1;
        for(int part = 0; part < 4; ++part)
        {
            addDamage(part, CRASH_DAMAGE);
        }
    }

    // Rides the race on by the given milliseconds of race time.
    private static final void ride(int ms)
    {
        raceClock += ms;
        // The bend under the player before moving drives this frame's push and sky scroll.
        final int curve = curves[segmentAt(positions[0])];
        final boolean wet = isWet();
        if(crashTime > 0)
        {
            crashTime -= ms;
            if(crashTime <= 0)
            {
                riderX[0] = 0;
                gear = 1;
            }
        }
        else
        {
            // Automatic throttle: strongest inside the gear's band, weak below it, held at its top.
            final int bandTop = (topSpeed * GEAR_TOPS[gear - 1] / 100) << 16;
            // Bands are shares of topSpeed in whole mph, shifted to 16.16. Example: topSpeed 150
            // in third gear gives a band of 54 to 93 mph.
            final int bandLow = (topSpeed * GEAR_LOWS[gear - 1] / 100) << 16;
            // gain is in 16.16 mph for the frame. Acceleration 3 with an undamaged exhaust, part
            // 2, gives 10 * 65536 / 1000 = 655 a ms, about 10 mph a second; below the band it is
            // quartered.
            int gain = worn(ACCELERATION_BASE + 2 * acceleration, 2) * 65536 / 1000 * ms;
            if(speeds[0] < bandLow)
            {
                gain >>= 2;
            }
            if(speeds[0] >= bandTop)
            {
                // Above the band, as after shifting down, the engine brakes about 20 mph a second
                // toward the band's top and wears as it does.
                speeds[0] = Math.max(bandTop, speeds[0] - ENGINE_BRAKE * ms);
                addDamage(3, ENGINE_WEAR * ms);
            }
            else
            {
                speeds[0] = Math.min(Math.min(bandTop, topSpeed << 16), speeds[0] + gain);
            }

            // Taken before steering, so only the frame that leaves the road can crash.
            final boolean wasOffRoad = Math.abs(riderX[0]) > ROAD_EDGE;
            // Steering follows handling, worn by the suspension (part 1), and the frame's length
            // in ms; a slide makes it 2.5 times as strong.
            int steer = worn(handling, 1) * STEER_RATE / 1000 * ms;
            if(slideTime >= 0)
            {
                steer = steer * 5 / 2;
            }
            if((keyStates & 1) != 0)
            {
                riderX[0] -= steer;
            }
            if((keyStates & 2) != 0)
            {
                riderX[0] += steer;
            }
            // A bend pushes the bike to its outside.
            final int mph = speeds[0] >> 16;
            // The push grows with the square of speed. Example: curve 1 at 100 mph for 50 ms on
            // undamaged dry grip moves 10000 * 50 * 262 / 100000 = 1310 units; wet grip of 70
            // makes it 1871.
            riderX[0] -= (int)((long)curve * mph * mph * ms * BEND_PUSH / (1000L * worn(wet ? WET_GRIP : DRY_GRIP, 0)));
            riderX[0] = Math.max(-VERGE_EDGE, Math.min(VERGE_EDGE, riderX[0]));

            if(Math.abs(riderX[0]) > ROAD_EDGE)
            {
                // Leaving the road above 80 mph crashes. On the verge, speed falls toward 30 mph
                // by at most about 60 mph a second, and wheels and suspension wear.
                if(!wasOffRoad && speeds[0] > VERGE_CRASH_SPEED)
                {
                    crash();
                }
                else
                {
                    speeds[0] = Math.max(Math.min(speeds[0], VERGE_SPEED), speeds[0] - VERGE_BRAKE * ms);
                    addDamage(0, VERGE_WEAR * ms);
                    addDamage(1, VERGE_WEAR * ms);
                }
            }
            if(slideTime >= 0)
            {
                // Letting go ends the slide; holding on past 1.5 s, or 1 s when wet, crashes.
                if((keyStates & slideKey) == 0)
                {
                    slideTime = -1;
                }
                else if((slideTime += ms) > (wet ? WET_SLIDE_LIMIT : SLIDE_LIMIT))
                {
                    crash();
                }
            }
        }
        positions[0] += distance(speeds[0], ms);
        skyX -= curve * (speeds[0] >> 16) * ms * SKY_SPEED;
        if(positions[0] >= (lap + 1) * lapLength)
        {
            final int lapTime = raceClock - lapStart;
            if(bestLapTime == 0 || lapTime < bestLapTime)
            {
                bestLapTime = lapTime;
            }
            lapStart = raceClock;
            ++lap;
        }

        for(int slot = 1; slot < 7; ++slot)
        {
            if(finishPositions[slot] == 0)
            {
                // Each opponent aims at its riderSpeeds entry, or at baseTopSpeed where that entry
                // is 0, cut to two thirds in sharp bends, and closes on it by about 10 mph a
                // second.
                int target = (riderSpeeds[slot] != 0 ? riderSpeeds[slot] : baseTopSpeed) << 16;
                if(Math.abs(curves[segmentAt(positions[slot])]) >= SHARP_BEND)
                {
                    target = target / 3 * 2;
                }
                if(speeds[slot] < target)
                {
                    speeds[slot] = Math.min(target, speeds[slot] + OPPONENT_ACCELERATION * ms);
                }
                else
                {
                    speeds[slot] = Math.max(target, speeds[slot] - OPPONENT_ACCELERATION * ms);
                }
                positions[slot] += distance(speeds[slot], ms);
                if(positions[slot] >= raceLength)
                {
                    finishPositions[slot] = ++finished;
                }
            }
        }

        if(lap == LAPS)
        {
            // Those still riding are placed by the distance they have covered.
            finishPositions[0] = ++finished;
            for(int slot = 1; slot < 7; ++slot)
            {
                if(positions[slot] < raceLength)
                {
                    // Example: with two opponents home, the player is 3rd. Each of the four still
                    // out is 4th plus the number of those still out ahead of it, and a tie goes to
                    // the lower slot.
                    int place = finished + 1;
                    for(int other = 1; other < 7; ++other)
                    {
                        if(positions[other] < raceLength && (positions[other] > positions[slot]
                                || (positions[other] == positions[slot] && other < slot)))
                        {
                            ++place;
                        }
                    }
                    finishPositions[slot] = place;
                }
            }
            raceTime = raceClock;
            GameScreen.finishRace();
        }
    }

    private static final void fillQuad(Graphics g, int x1, int y1, int w1, int x2, int y2, int w2)
    {
        // Fills a trapezoid centred at x1 with half-width w1 on row y1 and at x2 with half-width
        // w2 on row y2.
        g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
        g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
    }

    // The road seen from behind the bike, the riders on it and the dashboard.
    private static final void drawRace(Graphics g)
    {
        final boolean wet = isWet();
        g.setClip(0, 0, 176, 204);
        g.setColor(wet ? 0x8898a8 : 0x58a0f0);
        g.fillRect(0, 0, 176, HORIZON);
        g.setColor(wet ? 0x286628 : 0x308830);
        g.fillRect(0, HORIZON, 176, ROAD_BOTTOM - HORIZON);
        final Image city = GameScreen.sprites[7];
        // Java's % keeps the sign, so the first tile starts up to two widths left of the screen.
        for(int x = (skyX >> 16) % city.getWidth() - city.getWidth(); x < 176; x += city.getWidth())
        {
            g.drawImage(city, x, HORIZON, Graphics.BOTTOM | Graphics.LEFT);
        }

        // A segment is depth deep in these units. The camera sits CAMERA_BACK behind the player,
        // and a lap is added so cameraZ stays positive near the start; segment indices wrap by
        // lapSegments.
        final int depth = segmentLength >> 8;
        final int cameraZ = (positions[0] >> 8) - CAMERA_BACK + (lapLength >> 8);
        final int firstSegment = cameraZ / depth;
        // firstZ lies above -depth and at most 0, which is why depths are clamped to NEAR_Z.
        final int firstZ = firstSegment * depth - cameraZ;
        final int cameraX = riderX[0] * ROAD_WIDTH >> 16;
        int worldX = 0;
        // The road's centre is a sum of slopes: each edge adds its segment's curve * CURVE_STEP to
        // dx, and dx to worldX. dx starts set back by the share of the first segment already
        // behind the camera.
        int dx = -curves[firstSegment % lapSegments] * CURVE_STEP * -firstZ / depth;
        int lastX = 0;
        int lastY = 0;
        int lastW = 0;
        for(int e = 0; e <= DRAW_SEGMENTS; ++e)
        {
            final int segment = firstSegment + e;
            final int z = Math.max(NEAR_Z, firstZ + e * depth);
            roadX[e] = worldX;
            // Example: an edge 256 deep, one segment ahead on track 0, lands at y = 72 + 256 * 96
            // / 256 = 168 with half-width 76.
            final int x = 88 + (worldX - cameraX) * FOCAL / z;
            final int y = HORIZON + CAMERA_HEIGHT * FOCAL / z;
            final int w = ROAD_WIDTH * FOCAL / z;
            // Edges run near to far, and a strip is filled only when this edge sits higher; edges
            // clamped to NEAR_Z share a row and fill nothing.
            if(e > 0 && y < lastY)
            {
                // The segment between the last edge and this one.
                final boolean light = ((segment - 1) & 1) == 0;
                // Light and dark alternate by segment in the grass and kerbs; the centre line is
                // drawn on light segments only. The lap's first segment is white as the start
                // line.
                g.setColor(light ? (wet ? 0x2f7a2f : 0x40a040) : (wet ? 0x286628 : 0x308830));
                g.fillRect(0, y, 176, lastY - y);
                g.setColor(light ? 0xffffff : 0xd02020);
                fillQuad(g, lastX, lastY, lastW * 9 / 8, x, y, w * 9 / 8);
                g.setColor((segment - 1) % lapSegments == 0 ? 0xffffff : (wet ? 0x505458 : 0x707070));
                fillQuad(g, lastX, lastY, lastW, x, y, w);
                if(light)
                {
                    g.setColor(0xffffff);
                    fillQuad(g, lastX, lastY, lastW / 32, x, y, w / 32);
                }
            }
            lastX = x;
            lastY = y;
            lastW = w;
            dx += curves[segment % lapSegments] * CURVE_STEP;
            worldX += dx;
        }

        // Road signs before sharp bends, far to near, on the outside of the bend.
        for(int e = DRAW_SEGMENTS - 1; e > 0; --e)
        {
            // Only signs at least CAMERA_BACK deep and over a pixel tall are drawn. Each stands
            // away from the bend, with its arrow pointing toward it.
            final int sign = signs[(firstSegment + e) % lapSegments];
            final int z = firstZ + e * depth;
            final int size = SIGN_SIZE * FOCAL / z;
            if(sign != 0 && z >= CAMERA_BACK && size > 1)
            {
                final int x = 88 + (roadX[e] - cameraX - sign * (ROAD_WIDTH + SIGN_SIZE)) * FOCAL / z;
                final int y = HORIZON + CAMERA_HEIGHT * FOCAL / z;
                g.setColor(0xffffff);
                g.drawLine(x, y, x, y - size);
                g.setColor(0xffd000);
                g.fillRect(x - size / 2, y - size * 2, size, size);
                g.setColor(0);
                g.fillTriangle(x + sign * size / 3, y - size * 3 / 2, x - sign * size / 3, y - size * 5 / 3, x - sign * size / 3, y - size * 4 / 3);
            }
        }

        // The opponents ahead, far to near.
        int drawn = 0;
        while(true)
        {
            // Each pass picks the farthest rider not yet marked in drawn, so nearer riders cover
            // farther ones. Depths stop before the last edge, so roadX[e + 1] exists.
            int farthest = 0;
            int farZ = CAMERA_BACK / 2;
            for(int slot = 1; slot < 7; ++slot)
            {
                final int z = ((positions[slot] - positions[0]) >> 8) + CAMERA_BACK;
                if((drawn & (1 << slot)) == 0 && z > farZ && z < firstZ + (DRAW_SEGMENTS - 1) * depth)
                {
                    farthest = slot;
                    farZ = z;
                }
            }
            if(farthest == 0)
            {
                break;
            }
            drawn |= 1 << farthest;
            final int e = (farZ - firstZ) / depth;
            final int centre = roadX[e] + (roadX[e + 1] - roadX[e]) * (farZ - firstZ - e * depth) / depth;
            final int x = 88 + (centre + (riderX[farthest] * ROAD_WIDTH >> 16) - cameraX) * FOCAL / farZ;
            final int w = ROAD_WIDTH * FOCAL / farZ;
            // Size follows the road's half-width there: 60 or more is large, 30 or more is medium,
            // and anything less is small.
            final int size = w >= 60 ? 0 : (w >= 30 ? 1 : 2);
            g.drawRegion(GameScreen.sprites[3], riderFaces[farthest] * OPPONENT_WIDTHS[size], OPPONENT_ROWS[size],
                    OPPONENT_WIDTHS[size], OPPONENT_HEIGHTS[size], Sprite.TRANS_NONE, x, HORIZON + CAMERA_HEIGHT * FOCAL / farZ,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The player's bike: leaning with the steering, down after a crash, smoking from the rear tyre in a slide.
        int frame = 2;
        if(crashTime > 0)
        {
            frame = 5;
        }
        else if(slideTime >= 0)
        {
            frame = slideKey == 1 ? 0 : 4;
        }
        else if((keyStates & 1) != 0)
        {
            frame = 1;
        }
        else if((keyStates & 2) != 0)
        {
            frame = 3;
        }
        // Frames of sprites[0] are 32 by 40: 0 and 4 slide left and right, 1 and 3 lean, 2 is
        // upright and 5 is down.
        g.drawRegion(GameScreen.sprites[0], frame * 32, 0, 32, 40, Sprite.TRANS_NONE, 88, ROAD_BOTTOM, Graphics.BOTTOM | Graphics.HCENTER);
        if(slideTime >= 0)
        {
            g.drawImage(GameScreen.sprites[4], slideKey == 1 ? 102 : 74, ROAD_BOTTOM, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Only opponents strictly ahead count, so a tie goes to the player.
        int place = 1;
        for(int slot = 1; slot < 7; ++slot)
        {
            if(positions[slot] > positions[0])
            {
                ++place;
            }
        }
        g.drawImage(GameScreen.sprites[5], 0, ROAD_BOTTOM, Graphics.TOP | Graphics.LEFT);
        g.setFont(GameScreen.font);
        g.setColor(0xffffff);
        g.drawString(GameScreen.positionNames[place - 1], 4, ROAD_BOTTOM + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lap " + Math.min(lap + 1, LAPS) + "/" + LAPS, 4, ROAD_BOTTOM + 16, Graphics.TOP | Graphics.LEFT);
        g.drawString(formatTime(raceClock), 60, ROAD_BOTTOM + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Gear " + gear, 60, ROAD_BOTTOM + 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameScreen.sprites[6], 140, ROAD_BOTTOM, Graphics.TOP | Graphics.LEFT);
        // The needle turns clockwise from 225 degrees at 0 mph to -45 at SPEEDO_MAX and stops
        // there. Example: 100 mph gives 90, straight up. sin is subtracted because screen y grows
        // downward.
        final double angle = Math.toRadians(225 - 270 * Math.min(speeds[0] >> 16, SPEEDO_MAX) / SPEEDO_MAX);
        g.setColor(0xff0000);
        g.drawLine(156, ROAD_BOTTOM + 16, 156 + (int)(14 * Math.cos(angle)), ROAD_BOTTOM + 16 - (int)(14 * Math.sin(angle)));
    }

    // Shared with GameScreen.
    public static Graphics screenGraphics;
    /**
     * Cleared when advance returns -1; run then leaves its loop.
     */
    public static boolean running = true;
    public static long frameCounter;
    public static int keyStates;
    /**
     * 0 means no race, so frames and keys go to GameScreen; startRace sets 1.
     */
    public static int raceState;
    public static int topSpeed;
    public static int baseTopSpeed;
    public static int handling;
    public static int acceleration;
    // Wheels, suspension, exhaust, engine: 16.16 fixed point.
    public static final int[] partDamage = new int[4];
    public static final int[] championshipPoints = new int[7];
    /**
     * Each opponent's target in whole mph, by slot; 0 means baseTopSpeed.
     */
    public static final int[] riderSpeeds = new int[7];
    /**
     * Places from 1, by slot, once settled; 0 while the rider is still riding.
     */
    public static final int[] finishPositions = new int[7];
    public static final int[] riderFaces = new int[] { 0, 1, 2, 3, 4, 5, 6 };
    // 0 Dry, 1 Wet, 2 Variable.
    public static final int[] trackWeather = new int[] { 0, 1, 0, 2, 0, 1, 2, 0, 2 };
    public static long raceTime;
    public static long bestLapTime;

    private static final int FRAME_TIME = 50;
    private static final int MAX_STEP = 100;
    private static final int KEY_SOFT_LEFT = 21;
    private static final int KEY_SOFT_RIGHT = 22;

    // Race distance: 1 << 24 units a mile; speeds in mph, 16.16.
    private static final int MILE = 1 << 24;
    private static final int LAPS = 3;
    private static final int SHARP_BEND = 3;
    private static final int SIGN_DISTANCE = 8;
    private static final int[] GEAR_TOPS = new int[] { 28, 46, 62, 76, 89, 105 };
    private static final int[] GEAR_LOWS = new int[] { 0, 20, 36, 50, 62, 74 };
    private static final int ACCELERATION_BASE = 4;
    private static final int ENGINE_BRAKE = 1310;
    private static final int ENGINE_WEAR = 7;
    private static final int STEER_RATE = 1365;
    private static final int BEND_PUSH = 262;
    private static final int DRY_GRIP = 100;
    private static final int WET_GRIP = 70;
    private static final int ROAD_EDGE = 65536;
    private static final int VERGE_EDGE = 98304;
    private static final int VERGE_SPEED = 30 << 16;
    private static final int VERGE_CRASH_SPEED = 80 << 16;
    private static final int VERGE_BRAKE = 3932;
    private static final int VERGE_WEAR = 196;
    private static final int SLIDE_KEY_TIME = 300;
    private static final int SLIDE_LIMIT = 1500;
    private static final int WET_SLIDE_LIMIT = 1000;
    private static final int CRASH_TIME = 2000;
    private static final int CRASH_DAMAGE = 3 << 16;
    private static final int MAX_DAMAGE = 50 << 16;
    private static final int OPPONENT_ACCELERATION = 655;
    private static final int SKY_SPEED = 5;

    // The view: depths in 1/256 of a segment.
    private static final int HORIZON = 72;
    private static final int ROAD_BOTTOM = 172;
    private static final int FOCAL = 96;
    private static final int CAMERA_HEIGHT = 256;
    private static final int CAMERA_BACK = 246;
    private static final int ROAD_WIDTH = 205;
    private static final int NEAR_Z = 32;
    private static final int DRAW_SEGMENTS = 48;
    private static final int CURVE_STEP = 4;
    private static final int SIGN_SIZE = 64;
    private static final int SPEEDO_MAX = 200;
    private static final int[] OPPONENT_WIDTHS = new int[] { 24, 16, 8 };
    private static final int[] OPPONENT_HEIGHTS = new int[] { 32, 21, 11 };
    private static final int[] OPPONENT_ROWS = new int[] { 0, 32, 53 };

    // Each track's length in hundredths of a mile, and its lap as pairs of (share of the lap, bend: minus left, plus right).
    private static final int[] TRACK_LENGTHS = new int[] { 210, 202, 430, 197, 220, 395, 196, 223, 403 };
    /**
     * Shares are relative; startRace scales their sum to the lap's segments.
     */
    private static final int[][] TRACK_LAYOUTS = new int[][] {
        new int[] { 6, 0, 3, 1, 4, 0, 3, -1, 5, 0, 2, 2, 3, 0, 2, -3, 2, 0 },
        new int[] { 3, 0, 2, 2, 2, -2, 3, 0, 2, 3, 2, 0, 2, -2, 3, 0, 2, -3, 1, 0 },
        new int[] { 4, 0, 3, -2, 2, 0, 2, 3, 4, 0, 3, 1, 2, -3, 3, 0, 2, 2, 2, 0 },
        new int[] { 2, 0, 2, -3, 2, 0, 3, 2, 2, -1, 2, 3, 3, 0, 2, -2, 1, 0 },
        new int[] { 5, 0, 2, 1, 2, -1, 4, 0, 2, 3, 3, 0, 2, -2, 3, 0 },
        new int[] { 3, 0, 3, -2, 2, 2, 2, 0, 2, -3, 3, 1, 2, 0, 2, 3, 3, -1, 2, 0 },
        new int[] { 6, 0, 2, -1, 5, 0, 2, 2, 4, 0, 2, -3, 3, 0 },
        new int[] { 5, 0, 3, 1, 3, 0, 2, -2, 4, 0, 3, 2, 2, 0, 2, -3, 2, 0 },
        new int[] { 2, 0, 2, 3, 2, -3, 2, 2, 1, 0, 2, -3, 2, 3, 2, -2, 2, 0, 2, 3, 1, 0 } };

    private static Image screenImage;
    private static final Vector keyQueue = new Vector();
    private static boolean hidden;
    private static boolean paused;

    // The race.
    private static int[] curves;
    private static int[] signs;
    private static int lapSegments;
    private static int segmentLength;
    private static int lapLength;
    private static int raceLength;
    /**
     * Distance from the start over the whole race, by slot, at 1 << 24 a mile; slot 0 is the
     * player.
     */
    private static final int[] positions = new int[7];
    private static final int[] speeds = new int[7];
    /**
     * Sideways offset from the road's centre, ±65536 at its edges.
     */
    private static final int[] riderX = new int[7];
    private static final int[] roadX = new int[DRAW_SEGMENTS + 1];
    private static final int[] releaseTimes = new int[2];
    private static int gear;
    private static int crashTime;
    /**
     * -1 without a slide, otherwise the ms spent in it.
     */
    private static int slideTime;
    private static int slideKey;
    private static int lap;
    private static int raceClock;
    private static int lapStart;
    private static int finished;
    private static int skyX;
}
