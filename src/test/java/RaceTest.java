/*
 * Level 8 race tests. The first steers the bus along TileMap.boxes[0] by simple pursuit: it holds
 * up, adds left or right when the bearing to the next point is off the heading by more than 0.15
 * rad, and logs the frame each checkpoint index is first reached, expecting a win, mode 4, with
 * checkpoints in order. The second idles 4000 frames and expects a rival to win, mode 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race, level 8: won by driving the checkpoints, lost by waiting. */
public class RaceTest
{
    @Test
    public void theRaceIsWonByDrivingTheCheckpoints() throws Exception
    {
        Phone.level(8, 0);
        Body bus = GameState.player;
        for (int i = 0; i < TileMap.pickupTypes.length; i++)
            TileMap.pickupTypes[i] = 0;                       // a clean track
        int keys = 0, point = 0, frames = 0;
        int[] checkpoints = new int[4];
        while (GameCanvas.modeIndex == 0 && frames++ < 5000)
        {
            // point % 14 wraps over the lane's first 14 points; a point counts as reached within
            // 40 pixels.
            int[] p = TileMap.boxes[0][point % 14];           // the route of the player's lane
            int dx = p[0] - (bus.posX >> 16), dy = p[1] - (bus.posY >> 16);
            if (dx * dx + dy * dy < 40 * 40)
                point++;
            double off = Math.atan2(dy, dx) - bus.heading / 65536.0;
            // heading is read as 16.16 radians; atan2 of sine and cosine wraps the difference into
            // -pi..pi, so 3.5 becomes about -2.78.
            off = Math.atan2(Math.sin(off), Math.cos(off));
            int now = Phone.UP | (off < -0.15 ? Phone.LEFT : off > 0.15 ? Phone.RIGHT : 0);
            // Pressed keys are those newly held, released those no longer held, against the last
            // frame's keys.
            Phone.canvas().step(40, now, now & ~keys, keys & ~now);
            keys = now;
            // Keeps only the first frame at each index.
            checkpoints[bus.index] = checkpoints[bus.index] == 0 ? frames : checkpoints[bus.index];
            if (frames == 100)
            {
                assertTrue("the speed shows", bus.meters / 50 > 50);
                assertTrue("the fuel falls", bus.fuelLevel() < bus.fuelMax);
            }
        }
        assertEquals(4, GameCanvas.modeIndex);
        assertTrue(checkpoints[1] < checkpoints[2] && checkpoints[2] < checkpoints[3]);
    }

    @Test
    public void aRivalFinishingFirstLosesTheRace() throws Exception
    {
        Phone.level(8, 2);
        // The player plus three rivals at difficulty 2.
        assertEquals(1 + 3, GameState.cars.length);
        Phone.frames(4000, 0);
        assertEquals(5, GameCanvas.modeIndex);
        assertEquals(0, GameState.player.index);
    }
}
