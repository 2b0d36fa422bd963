/*
 * Opens the Shop from a new game with chosen cash, buys or repairs through key presses, and checks
 * the cash, the bike stats and the part damage after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopTest extends GameTest
{
    // A new game with rider 0 and the given cash, in the Shop.
    static void openShop(int cash) throws Exception
    {
        newGame();
        press('1');
        press(SOFT_LEFT);
        GameScreen.cash = cash;
        press('3');
        assertEquals("Shop", title());
    }

    @Test
    public void partsTradeInTheFittedPartLessItsDamageAndChangeTheBike() throws Exception
    {
        openShop(1000);
        final int speed = MainCanvas.topSpeed;
        final int handling = MainCanvas.handling;
        // Digit 1 twice opens Wheels; the next wheel costs 100 and adds 2 to topSpeed.
        press('1');
        press('1');
        assertEquals("Wheels", title());
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(900, GameScreen.cash);
        assertEquals(speed + 2, MainCanvas.topSpeed);
        // With part 0 at 10 damage, the fitted wheel trades in for 100 less 10, against 125 for
        // the next one, and the new part has no damage.
        MainCanvas.partDamage[0] = 10 << 16;
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(900 + 90 - 125, GameScreen.cash);
        assertEquals(speed + 4, MainCanvas.topSpeed);
        assertEquals(0, MainCanvas.partDamage[0]);
        press(SOFT_RIGHT);
        // The second part type costs 200 for 10 more handling.
        press('2');
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(865 - 200, GameScreen.cash);
        assertEquals(handling + 10, MainCanvas.handling);
        press(SOFT_RIGHT);
        // The fourth part costs 200, adds 2 more to topSpeed and sets acceleration to 7; topSpeed
        // is 120 plus the 4 from wheels and this 2.
        press('4');
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(665 - 200, GameScreen.cash);
        assertEquals(120 + 4 + 2, MainCanvas.topSpeed);
        assertEquals(85 + 10, MainCanvas.handling);
        assertEquals(7, MainCanvas.acceleration);
    }

    @Test
    public void repairMendsFivePointsOfOnePartOrAllParts() throws Exception
    {
        openShop(100);
        MainCanvas.partDamage[0] = 7 << 16;
        MainCanvas.partDamage[1] = 3 << 16;
        MainCanvas.partDamage[3] = 12 << 16;
        // Stats are recomputed so they reflect the damage set directly.
        MainCanvas.updateBikeStats();
        press('2');
        assertEquals("Repair", title());
        // SELECT on the first part mends 5 of its 7 points for 5 cash.
        press(SELECT);
        assertEquals(95, GameScreen.cash);
        assertEquals(2 << 16, MainCanvas.partDamage[0]);
        // UP wraps to the last entry, which repairs all parts at one per point left: 2 + 3 + 12.
        press(UP);
        press(SELECT);
        assertEquals(95 - 2 - 3 - 12, GameScreen.cash);
        for(int t = 0; t < 4; ++t)
        {
            assertEquals(0, MainCanvas.partDamage[t]);
        }
        // With no damage left, topSpeed returns to baseTopSpeed.
        assertEquals(MainCanvas.baseTopSpeed, MainCanvas.topSpeed);
    }

    @Test
    public void theSelectionBoxBlinksAboutTwiceASecond() throws Exception
    {
        openShop(100);
        press('2');
        assertEquals("Repair", title());
        // A point on the left edge of the box around the first part.
        final int y = ((Integer)get(GameScreen.class, "topBarY")).intValue() + 10;
        final int[] pixel = new int[1];
        int shown = 0;
        for(int t = 0; t < 20; ++t)
        {
            frames(1);
            ((Image)get(MainCanvas.class, "screenImage")).getRGB(pixel, 0, 1, 3, y, 1, 1);
            final int grey = pixel[0] & 0xff;
            // Counts frames where the pixel is a light grey, equal R, G and B of at least 120;
            // over 20 frames, one second, the box must show in some frames but not all.
            if(grey >= 120 && (pixel[0] & 0xffffff) == grey * 0x010101)
            {
                ++shown;
            }
        }
        assertTrue(shown > 0 && shown < 20);
    }

    @Test
    public void bikeShopTradesInTheBikeAndFitsStockParts() throws Exception
    {
        openShop(900);
        press('1');
        press('1');
        press(RIGHT);
        press(SOFT_LEFT);
        MainCanvas.partDamage[1] = 4 << 16;
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press('3');
        assertEquals("Choose Bike", title());
        // The third bike shows < Select > rather than Purchase?; one back, the second bike offers
        // Purchase?.
        press(RIGHT);
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals("< Select >", menu()[0]);
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals("Purchase?", menu()[0]);
        press(SOFT_LEFT);
        assertEquals("Shop", title());
        // After the wheel, 800 plus 100 for the old bike, less 750 for the new one; stock parts
        // come with it, so part 1's damage is cleared.
        assertEquals(800 + 100 - 750, GameScreen.cash);
        assertEquals(130, MainCanvas.topSpeed);
        assertEquals(90, MainCanvas.handling);
        assertEquals(8, MainCanvas.acceleration);
        assertEquals(0, MainCanvas.partDamage[1]);
    }
}
