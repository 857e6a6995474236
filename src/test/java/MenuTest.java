/*
 * Drives the menu with key presses: down moves the cursor, right and left cycle the difficulty
 * through 0..2 with wrap, fire toggles tips, Help shows and returns, and Play starts level 0. The
 * second test runs levels to their results and checks which screen or level fire leads to from
 * each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menu's options and the screen that follows each result. */
public class MenuTest
{
    @Test
    public void difficultyAndTipsChangeWhatALevelDoesAndHelpDraws() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        // A fixed start makes the presses' results known: from 1, right gives 2, right wraps to 0,
        // left wraps back to 2.
        GameCanvas.difficulty = 1;
        GameCanvas.tipsOn = true;

        Phone.press(Phone.DOWN);                      // Difficulty
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.difficulty);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.difficulty);
        Phone.press(Phone.LEFT);
        assertEquals(2, GameCanvas.difficulty);
        Phone.press(Phone.DOWN);                      // Tips
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.tipsOn);

        Phone.press(Phone.DOWN);                      // Help
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.HELP, canvas.screen);
        Phone.frames(10, 0);
        // Paints the help screen onto an offscreen 320 by 240 image; the test only needs it not to
        // throw.
        canvas.paint(Image.createImage(320, 240).getGraphics());
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.MENU, canvas.screen);

        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Three ups bring the cursor from Help, row 3, back to Play, row 0.
        Phone.press(Phone.UP);                        // Play
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.PLAY, canvas.screen);
        // difficulty 2 on level 0: the most passengers a stop
        assertEquals(3 * (5 + 2 * 2), GameState.pedestrians.length);
    }

    @Test
    public void eachResultLeadsToItsScreen() throws Exception
    {
        GameCanvas canvas = Phone.level(1, 0);
        // timeLimits is indexed by difficulty, then level; moving startTime back by the whole
        // limit ends the time, mode 2.
        GameState.startTime -= GameState.timeLimits[0][1];        // the time runs out
        Phone.frames(1, 0);
        assertEquals(2, GameCanvas.modeIndex);
        assertEquals(GameCanvas.RESULT, canvas.screen);
        canvas.paint(Image.createImage(320, 240).getGraphics());
        Phone.press(Phone.FIRE);
        assertEquals("time out plays the level again", 1, canvas.level);
        assertEquals(GameCanvas.PLAY, canvas.screen);

        // Position 0 is the route's last stop, so standing there completes the route, mode 3, and
        // fire moves on to level 2.
        GameState.routeIndex = 0;                                 // the last stop of the route
        standAtStop(0);
        assertEquals(3, GameCanvas.modeIndex);
        Phone.press(Phone.FIRE);
        assertEquals("route complete goes on", 2, canvas.level);

        canvas = Phone.level(8, 0);
        int banked = GameCanvas.bonusPoints[0];
        // With every checkpoint passed the player wins, mode 4, though a rival is near the end;
        // the test expects bonusPoints to grow by the player's 2 lives exactly once.
        GameState.player.lives = 2;
        GameState.player.index = 3;                               // every checkpoint passed
        GameState.cars[1].index = TileMap.boxes[0].length - 2;   // and a rival at the end
        Phone.frames(1, 0);
        assertEquals(4, GameCanvas.modeIndex);
        assertEquals("the stars are banked once", banked + 2, GameCanvas.bonusPoints[0]);
        Phone.press(Phone.FIRE);
        assertEquals("a race won returns to the menu", GameCanvas.MENU, canvas.screen);
        assertTrue(GameState.camera == null);
    }

    /** Puts the standing bus in the middle of the stop at route position p and runs a frame. */
    static void standAtStop(int p) throws InterruptedException
    {
        // The same middle-of-stop arithmetic as DrivingTest; the bus keeps its heading and stands
        // still.
        int seg = GameState.routeOrder[GameState.levelType][p] * 6;
        int x = GameState.segmentData[seg + 2] + (GameState.segmentData[seg + 4] >> 1);
        int y = GameState.segmentData[seg + 3] + (GameState.segmentData[seg + 5] >> 1);
        Phone.place(GameState.player, x >> 5, y >> 5, GameState.player.heading);
        Phone.frames(1, 0);
        assertNotNull(GameState.instance);
    }
}
