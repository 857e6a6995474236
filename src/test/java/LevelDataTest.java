/*
 * For every level 0..8 at difficulty 2, starts the level, checks that hudPanel and every car slot
 * are set, then flood-fills the 32 by 64 cell grid from the player's cell over open cells. Every
 * stop's middle cell must be reached; on level 8, the race, three fixed cells are checked instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level files: every level starts with all its cars at the hardest difficulty, and its stops can be reached. */
public class LevelDataTest
{
    @Test
    public void everyLevelStartsFullAndItsStopsCanBeReached() throws Exception
    {
        for (int level = 0; level <= 8; level++)
        {
            Phone.level(level, 2);
            assertNotNull("level " + level + " built to the end", GameState.hudPanel);
            for (int i = 0; i < GameState.cars.length; i++)
                assertNotNull("level " + level + " car " + i, GameState.cars[i]);
            // Shifting by 21 turns 16.16 pixels into 32-pixel cells.
            boolean[] reached = reachable(GameState.player.posX >> 21, GameState.player.posY >> 21);
            if (level == 8)
            {
                assertTrue(reached[5 * 32 + 25] && reached[58 * 32 + 5] && reached[52 * 32 + 12]);
                continue;
            }
            // Outside the race each level has as many stops as its route has positions.
            assertEquals(GameState.routeOrder[level].length, GameState.segmentCount);
            for (int s = 0; s < GameState.segmentCount; s++)
            {
                int x = GameState.segmentData[s * 6 + 2] + (GameState.segmentData[s * 6 + 4] >> 1);
                int y = GameState.segmentData[s * 6 + 3] + (GameState.segmentData[s * 6 + 5] >> 1);
                assertTrue("level " + level + " stop " + s, reached[(y >> 5) * 32 + (x >> 5)]);
            }
        }
    }

    /** Cells the bus can reach from a cell, four ways, over all that is not solid. */
    private static boolean[] reachable(int col, int row)
    {
        // Breadth-first search: seen is set on enqueue, so each cell enters the queue at most once
        // and tail stays within its 2048 slots.
        boolean[] seen = new boolean[32 * 64];
        int[] queue = new int[32 * 64];
        int head = 0, tail = 0;
        // The start cell must be open; cells are indexed row * 32 + col, so col 5, row 2 is 69.
        assertFalse(TileMap.isSolidCell(col * 32 + 16, row * 32 + 16));
        seen[row * 32 + col] = true;
        queue[tail++] = row * 32 + col;
        while (head < tail)
        {
            // Decodes the index: 69 % 32 = 5, 69 / 32 = 2.
            int c = queue[head] % 32, r = queue[head++] / 32;
            int[][] next = {{c + 1, r}, {c - 1, r}, {c, r + 1}, {c, r - 1}};
            for (int k = 0; k < 4; k++)
            {
                int nc = next[k][0], nr = next[k][1];
                // isSolidCell takes pixels, so each cell is tested at its centre.
                if (nc < 0 || nc >= 32 || nr < 0 || nr >= 64 || seen[nr * 32 + nc]
                    || TileMap.isSolidCell(nc * 32 + 16, nr * 32 + 16))
                    continue;
                seen[nr * 32 + nc] = true;
                queue[tail++] = nr * 32 + nc;
            }
        }
        return seen;
    }
}
