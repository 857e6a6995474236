/*
 * Unlike the other tests it runs the canvas's own loop and sends real key codes: -5, the select
 * key, acts as fire, and -6, a soft key, pauses. waitFor polls the screen up to 100 times, 30 ms
 * apart. Pausing must push startTime forward by at least the time paused, so the countdown stands
 * still.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the phone runs GMidlet, which shows the canvas; Play starts level 0; the pause key pauses it. */
public class StartTest
{
    @Test
    public void playFromTheMenuStartsLevelZeroAndThePauseKeyPausesIt() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        canvas.start();
        assertEquals(320, canvas.getWidth());
        assertEquals(240, canvas.getHeight());

        canvas.keyPressed(-5);               // the select key: fire
        canvas.keyReleased(-5);
        waitFor(canvas, GameCanvas.PLAY);
        assertEquals(0, GameState.levelType);
        assertEquals(0, GameCanvas.modeIndex);

        canvas.keyPressed(-6);               // a soft key
        canvas.keyReleased(-6);
        waitFor(canvas, GameCanvas.PAUSED);
        // After 300 ms paused, startTime must have moved forward by at least that much.
        long shown = GameState.startTime;
        Thread.sleep(300);
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        waitFor(canvas, GameCanvas.PLAY);
        assertTrue("the countdown does not run while paused", GameState.startTime >= shown + 300);
        // Stops the loop so the next test can step the canvas itself.
        canvas.stop();
    }

    private static void waitFor(GameCanvas canvas, int screen) throws InterruptedException
    {
        for (int i = 0; i < 100 && canvas.screen != screen; i++)
            Thread.sleep(30);
        assertEquals(screen, canvas.screen);
    }
}
