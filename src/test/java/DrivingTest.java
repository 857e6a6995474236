/*
 * Drives the bus through the game's own canvas one 40 ms frame at a time with Phone: each test
 * starts a level, places the bus on a cell, holds or taps keys, and checks speed, heading,
 * position or the route and mode state in GameState. driveInto, also used by PassengerTest, reads
 * a stop from segmentData, six ints per segment with pixel start at fields 2 and 3 and signed
 * extents at 4 and 5. It places the bus three cells before the stop facing along it, drives up
 * near the stop's middle, then brakes or rolls on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Driving a route: set off, turn, walls, the stops in route order, the countdown. */
public class DrivingTest
{
    @Test
    public void theBusSetsOffTurnsAtTheNextQuarterAndSignals() throws Exception
    {
        Phone.level(0, 1);
        Body bus = GameState.player;
        // Headings as the tests use them: 0 right, HALF_PI down, 2 HALF_PI left, 3 HALF_PI up.
        Phone.place(bus, 29, 29, 3 * Phone.HALF_PI);      // below a crossing, facing up
        Phone.press(Phone.UP);
        Phone.frames(5, Phone.UP);
        Phone.release(Phone.UP);
        assertTrue(bus.meters > 0);
        int speed = bus.meters;
        Phone.frames(1, 0);
        assertEquals("up released keeps the speed", speed, bus.meters);
        // From row 29's centre at 944 pixels the bus rolls until its y is at most 26 * 32 + 24 =
        // 856, inside row 26.
        while (bus.posY >> 16 > 26 * 32 + 24)             // on until the front is in the crossing
            Phone.frames(1, 0);

        Phone.press(Phone.LEFT);                          // a tap: the turn goes on to the next quarter
        Phone.release(Phone.LEFT);
        // Right after the tap alertLevel is -1; thirty frames on, with the turn done, it is 0.
        assertEquals(-1, GameState.alertLevel);
        Phone.frames(30, 0);
        assertEquals("up turned left faces left", 2 * Phone.HALF_PI, bus.heading);
        assertEquals(0, GameState.alertLevel);
        assertTrue(bus.velX + " " + bus.velY + " " + bus.meters + " " + (bus.posX >> 16) + "," + (bus.posY >> 16), bus.velX < 0 && bus.velY == 0);

        Phone.press(Phone.DOWN);
        Phone.frames(20, 0);
        // A single down press, then twenty frames with nothing held, must bring the bus to a
        // standstill.
        assertEquals(0, bus.meters);
    }

    @Test
    public void aWallStopsTheBus() throws Exception
    {
        Phone.level(0, 1);
        Body bus = GameState.player;
        Phone.place(bus, 29, 10, 0);                      // facing right, the kerb at column 31
        Phone.press(Phone.UP);
        Phone.frames(40, Phone.UP);
        Phone.release(Phone.UP);
        Phone.frames(2, 0);
        assertEquals(0, bus.meters);
        // The front corner's cell is open and the point 4 pixels further right is solid, so the
        // bus stopped within 4 pixels of the kerb.
        assertFalse(TileMap.isSolidCell(bus.corners[0][0] >> 16, bus.corners[0][1] >> 16));
        assertTrue(TileMap.isSolidCell((bus.corners[0][0] >> 16) + 4, bus.corners[0][1] >> 16));
    }

    @Test
    public void theStopsInRouteOrderCompleteTheRoute() throws Exception
    {
        GameCanvas canvas = Phone.level(0, 1);
        int[] order = GameState.routeOrder[0];
        // Route positions are visited 1, 2, ..., then 0 last through k % length; routeIndex must
        // equal p before each, so it names the next stop and wraps, and reaching position 0 ends
        // the route with mode 3.
        for (int k = 1; k <= order.length; k++)
        {
            int p = k % order.length;
            assertEquals(p, GameState.routeIndex);
            driveInto(p, false);
            assertEquals("driving through does not count on level 0", p, GameState.routeIndex);
            driveInto(p, true);
        }
        assertEquals(3, GameCanvas.modeIndex);
        assertEquals(GameCanvas.RESULT, canvas.screen);
    }

    @Test
    public void theTimeRunsOut() throws Exception
    {
        Phone.level(3, 2);
        // Leaves 40.5 s of level 3's limit at difficulty 2; after one frame the test expects 10
        // shown, a quarter of the 40 whole seconds left.
        GameState.startTime -= GameState.timeLimits[2][3] - 40500;
        Phone.frames(1, 0);
        assertEquals(0, GameCanvas.modeIndex);
        assertEquals("the shown time is a quarter of the 40 s left", 10, GameState.secondsLeft);
        // 41 s more passes the limit, so the mode becomes 2, time up.
        GameState.startTime -= 41000;
        Phone.frames(1, 0);
        assertEquals(2, GameCanvas.modeIndex);
    }

    @Test
    public void aStopIsFoundOnlyOnItsOwnCells() throws Exception
    {
        Phone.level(5, 0);
        int[] d = GameState.segmentData;
        for (int p = 0; p < GameState.routeOrder[5].length; p++)
        {
            int seg = GameState.routeOrder[5][p] * 6;
            // The stop's middle, then a quarter extent further in, must both find position p; one
            // cell to the side of the stop must give -1.
            int x = d[seg + 2] + (d[seg + 4] >> 1), y = d[seg + 3] + (d[seg + 5] >> 1);
            assertEquals(p, GameState.findSegment(x, y));
            assertEquals(p, GameState.findSegment(x + (d[seg + 4] >> 2), y + (d[seg + 5] >> 2)));
            boolean column = Math.abs(d[seg + 4]) == 32;
            assertEquals(-1, GameState.findSegment(x + (column ? 32 : 0), y + (column ? 0 : 32)));
        }
    }

    /** Drives the bus from three cells before the stop at route position p into it, stopping there if asked. */
    static void driveInto(int p, boolean stop) throws InterruptedException
    {
        int[] d = GameState.segmentData;
        int seg = GameState.routeOrder[GameState.levelType][p] * 6;
        // The smaller of start and start plus extent is the near edge whatever the sign: start 320
        // with extent -96 gives 224.
        int x0 = Math.min(d[seg + 2], d[seg + 2] + d[seg + 4]), y0 = Math.min(d[seg + 3], d[seg + 3] + d[seg + 5]);
        boolean column = Math.abs(d[seg + 4]) == 32;
        Body bus = GameState.player;
        Phone.place(bus, (x0 >> 5) - (column ? 0 : 3), (y0 >> 5) - (column ? 3 : 0), column ? Phone.HALF_PI : 0);
        Phone.press(Phone.UP);
        // The loop ends once the body is within 20 pixels of 48 pixels past the near edge, or
        // after 100 frames.
        int mid = column ? y0 + 48 : x0 + 48;
        for (int i = 0; i < 100 && (column ? bus.posY : bus.posX) >> 16 < mid - 20; i++)
            Phone.frames(1, Phone.UP);
        Phone.release(Phone.UP);
        // Both branches then run twenty frames, so a stop or a pass is settled before the caller
        // checks.
        if (stop)
        {
            Phone.press(Phone.DOWN);
            Phone.frames(20, 0);
        }
        else
            Phone.frames(20, 0);
    }
}
