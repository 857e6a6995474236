/*
 * Checks boarding and fares with DrivingTest.driveInto, counting seated passengers as the non-null
 * slots of the bus's pickups array. Seats are prefilled to test the limit. Each road pickup type
 * is tested by laying TileMap's pickup slot 0 under the bus's front and running a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Passengers and fares, and the pickups. */
public class PassengerTest
{
    @Test
    public void passengersBoardOnlyWhileTheBusStandsAtTheirStopAndPayAtAnother() throws Exception
    {
        Phone.level(0, 0);
        Body bus = GameState.player;
        // Rolling through stop 1 boards none; stopping boards five; at stop 2 each pays baseScore
        // into both cash and pointsEarned.
        DrivingTest.driveInto(1, false);
        assertEquals("none boards a bus driving through", 0, seated());
        DrivingTest.driveInto(1, true);
        assertEquals(5, seated());                        // five wait at each stop at difficulty 0
        assertEquals(0, bus.cash);

        DrivingTest.driveInto(2, true);
        assertEquals(5 * GameCanvas.baseScore, bus.cash);
        assertEquals(5 * GameCanvas.baseScore, GameState.pointsEarned);
        assertTrue("a fare popup rises", GameState.popupY[0] > 0);
        // Those waiting at stop 2 take the freed seats: five again.
        assertEquals("those waiting here board", 5, seated());
    }

    @Test
    public void noneBoardsPastTheLastSeat() throws Exception
    {
        Phone.level(0, 2);
        Body bus = GameState.player;
        // Eight seats prefilled; after stopping ten are seated, so two boarded, and ten more
        // frames standing there add none.
        for (int s = 0; s < 8; s++)
            bus.pickups[s] = new Collectible(s, false);
        DrivingTest.driveInto(1, true);
        assertEquals(10, seated());
        Phone.frames(10, 0);
        assertEquals(10, seated());
    }

    private static int seated()
    {
        int n = 0;
        for (int s = 0; s < GameState.player.pickups.length; s++)
            if (GameState.player.pickups[s] != null)
                n++;
        return n;
    }

    @Test
    public void eachPickupDoesItsEffectAndShowsItsTip() throws Exception
    {
        Phone.level(1, 0);
        GameCanvas.tipsOn = true;
        Body bus = GameState.player;
        Phone.place(bus, 7, 20, 3 * Phone.HALF_PI);
        GameState.streak = 2;
        // Type 1 lowers streak 2 to 1 and, tips on, sets itemLabels[0]; 2 adds 10 cash; 3 takes it
        // back and adds 10 to fineTotal; 4 lowers the gauge 40 to 30.
        collect(1);
        assertEquals(1, GameState.streak);
        assertNotNull("tips on: the pickup's tip", GameCanvas.itemLabels[0]);
        collect(2);
        assertEquals(10, bus.cash);
        collect(3);
        assertEquals(0, bus.cash);
        assertEquals(10, GameState.fineTotal);
        GameState.gaugeValues[0] = 40;
        collect(4);
        assertEquals(30, GameState.gaugeValues[0]);
        // Type 7 leaves lives at 0 and a quarter of the fuel gone; two type 5 give two stars and a
        // full tank; type 6 after ten frames of speeding up leaves meters below 1000.
        collect(7);
        assertEquals(0, bus.lives);
        assertEquals(bus.fuelMax * 3 / 4, bus.fuelLevel());
        collect(5);
        collect(5);
        assertEquals(2, bus.lives);
        assertEquals(bus.fuelMax, bus.fuelLevel());
        assertTrue("two stars show their count", GameState.iconOffset > 0);
        Phone.press(Phone.UP);
        Phone.frames(10, Phone.UP);
        collect(6);
        Phone.frames(1, Phone.UP);
        assertTrue(bus.meters < 1000);
    }

    /** Lays pickup slot 0 under the bus's front and runs a frame; the pickup then lies elsewhere. */
    private static void collect(int type) throws InterruptedException
    {
        // The front corner's cell, 16.16 pixels shifted by 21.
        int col = GameState.player.corners[0][0] >> 21, row = GameState.player.corners[0][1] >> 21;
        TileMap.pickupCols[0] = col;
        TileMap.pickupRows[0] = row;
        TileMap.pickupTypes[0] = type;
        Phone.frames(1, 0);
        // The frame must move the pickup away, showing it was taken.
        assertTrue(TileMap.pickupCols[0] != col || TileMap.pickupRows[0] != row);
    }
}
