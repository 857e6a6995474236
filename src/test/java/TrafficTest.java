/*
 * Tests that load level 1, drive it frame by frame through the Phone helpers, and then check the
 * static state of GameState, GameCanvas, Marker and TileMap. Positions are fixed point, so a shift
 * by 16 gives pixels and a shift by 21 gives 32 px cells. The light cycle in Marker sets when cars
 * stop, so untilStep lines tests up with a phase. The helpers rearEnd and throughTheLight steer
 * the bus into a crash or through a light, and each resets or releases the keys it uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Traffic on its routes, the lights, crashes and the damage gauge, red lights and the police. */
public class TrafficTest
{
    @Test
    public void carsDriveTheirRoutesAndWaitAtRedLights() throws Exception
    {
        Phone.level(1, 0);
        Phone.place(GameState.player, 4, 10, 0);          // out of the way, inside a block
        int[] start = new int[GameState.cars.length];
        // The loop starts at 1, so slot 0 is never recorded or checked.
        for (int i = 1; i < start.length; i++)
            start[i] = GameState.cars[i].index;
        Phone.frames(750, 0);
        for (int i = 1; i < start.length; i++)
            assertTrue("car " + i + " moves on", GameState.cars[i].index != start[i]);

        // a car heading up its route toward a light that turns red for it
        Body car = GameState.cars[1];
        int gateRow = -1, j;
        // Walks the car's route boxes until a vertical leg (same x at j and j + 2) has a cell of
        // value 49, the light value asserted at (12, 48), between 64 and 192 px above box j.
        for (j = 0; gateRow < 0; j++)
        {
            int[] p = TileMap.boxes[car.typeIndex][j], r = TileMap.boxes[car.typeIndex][j + 2];
            for (int y = p[1] - 64; p[0] == r[0] && y > p[1] - 192 && y > r[1]; y -= 32)
                if (TileMap.cellAt(p[0], y) == 49)
                {
                    // For example, y = 1600 gives row 50.
                    gateRow = y >> 5;
                    break;
                }
        }
        untilStep(1);                                     // vertical red for 6 s from now
        // j was incremented once after the matching pass, so j - 1 is the box where the light was
        // found.
        car.setRoute(j - 1);
        car.standStill();
        Phone.frames(125, 0);
        assertEquals(0, car.meters);
        // Rows grow downward, so a car heading up that waits short of the light has a front corner
        // row greater than gateRow.
        assertTrue("stopped before the light", car.corners[0][1] >> 21 > gateRow);
        Phone.frames(150, 0);
        assertTrue("on after green", car.posY >> 21 < gateRow);
    }

    @Test
    public void timeToCollideMeetsTheGapAtTheClosingSpeed() throws Exception
    {
        Phone.level(1, 0);
        Body a = new Body(1, 1), b = new Body(1, 2);
        Phone.place(a, 10, 14, 0);
        Phone.place(b, 13, 14, 2 * Phone.HALF_PI);      // 96 px apart, 28 px long: a 68 px gap
        a.velX = 0x8000;                                  // 0.5 px a ms
        b.velX = -0x8000;
        // The 68 px gap closes at 0.5 + 0.5 = 1 px a ms, about 68 ms, so the expected 67 is
        // allowed to be off by 1.
        assertEquals(67, a.timeToCollide(b, 100), 1);
        // The 50 ms horizon ends before they meet, so the result is -1.
        assertEquals(-1, a.timeToCollide(b, 50));
        b.velX = 0x10000;                                 // b runs away faster
        assertEquals(-1, a.timeToCollide(b, 100));
        // Centres 20 px apart are less than the 28 px length, so the bodies already overlap and
        // the expected time is 0.
        b.posX = a.posX + (20 << 16);                     // already touching and closing
        b.move(0);
        b.prepareMove();
        b.velX = -0x8000;
        assertEquals(0, a.timeToCollide(b, 100));
    }

    @Test
    public void crashesFillTheGaugeUntilItEndsTheLevel() throws Exception
    {
        GameCanvas canvas = Phone.level(1, 0);
        GameCanvas.tipsOn = true;
        Body car = GameState.cars[1];
        Phone.place(car, 7, 28, 3 * Phone.HALF_PI);
        car.stop();
        car.active = false;
        int damage = rearEnd(car);
        assertTrue(damage > 0);
        assertTrue("the front of the bus took it", GameState.player.hitBar >= 6);
        assertTrue(GameState.gaugeSum >= Math.min(damage, 90));
        assertNotNull("tips on: a crash tip", GameCanvas.itemLabels[0]);

        // The eight slots sum to 7 * 45 + 44 = 359, and the asserts below expect the next crash to
        // end the level.
        for (int i = 0; i < 8; i++)
            GameState.gaugeValues[i] = i < 7 ? 45 : 44;
        rearEnd(car);
        assertEquals(1, GameCanvas.modeIndex);
        assertEquals(GameCanvas.RESULT, canvas.screen);
    }

    /** The bus, four cells below the car, drives up into it. */
    private static int rearEnd(Body car) throws InterruptedException
    {
        int damage;
        Phone.place(GameState.player, car.posX >> 21, (car.posY >> 21) + 4, 3 * Phone.HALF_PI);
        Phone.press(Phone.UP);
        // The loop stops at the first hit or when the mode changes, and it gives up after 100
        // frames.
        for (int i = 0; i < 100 && GameState.player.hitDamage == 0 && GameCanvas.modeIndex == 0; i++)
            Phone.frames(1, Phone.UP);
        Phone.release(Phone.UP);
        damage = GameState.player.hitDamage;
        // Clearing the damage lets the next call detect a fresh hit.
        GameState.player.hitDamage = 0;
        return damage;
    }

    @Test
    public void runningARedLightBringsThePoliceWhoFineTheCashHeld() throws Exception
    {
        Phone.level(1, 0);
        Body bus = GameState.player;
        assertEquals(49, TileMap.cellAt(12 * 32, 48 * 32));
        untilStep(0);                                     // vertical green: its camera sleeps
        throughTheLight(bus);
        // Passing on green leaves the streak at 0, and passing on red raises it to 1.
        assertEquals(0, GameState.streak);
        untilStep(1);
        throughTheLight(bus);
        assertEquals(1, GameState.streak);

        Body police = null;
        for (int i = 1; police == null; i++)
            if (GameState.cars[i].type == 8)
                police = GameState.cars[i];
        // Places the police two cells above the bus, facing up.
        Phone.place(police, bus.posX >> 21, (bus.posY >> 21) - 2, 3 * Phone.HALF_PI);
        GameState.streak = 2;
        bus.cash = 150;
        Phone.frames(1, 0);
        assertTrue(GameState.policeStop);
        assertTrue(bus.stopped && police.stopped);
        Phone.press(Phone.UP);
        assertTrue("no setting off while stopped by the police", bus.stopped);
        Phone.frames(40, 0);
        assertNotNull("the fine is shown", GameCanvas.itemLabels[0]);
        Phone.press(Phone.FIRE);
        // Accepting the fine with FIRE moves the 150 cash into penaltyPoints and clears the streak
        // and the stop.
        assertEquals(0, bus.cash);
        assertEquals(150, GameState.penaltyPoints);
        assertEquals(0, GameState.streak);
        assertFalse(GameState.policeStop);
        assertFalse("the police drive on", police.stopped);
    }

    /** Drives the bus up through the northbound light at (12, 48), off the traffic's routes. */
    private static void throughTheLight(Body bus) throws InterruptedException
    {
        Phone.place(bus, 12, 51, 3 * Phone.HALF_PI);
        Phone.press(Phone.UP);
        // Drives for up to 80 frames until the bus reaches row 46, past the light at row 48.
        for (int i = 0; i < 80 && bus.posY >> 21 > 46; i++)
            Phone.frames(1, Phone.UP);
        Phone.release(Phone.UP);
        Phone.press(Phone.DOWN);
    }

    /** Runs frames until the light cycle reaches a step. */
    static void untilStep(int step) throws InterruptedException
    {
        // The first loop waits out a step that is already running, so the second loop stops at the
        // start of a fresh step.
        while (Marker.phaseSteps[Marker.phase] == step)
            Phone.frames(1, 0);
        while (Marker.phaseSteps[Marker.phase] != step)
            Phone.frames(1, 0);
    }
}
