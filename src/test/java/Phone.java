import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless device running GMidlet, started as the
 * README's headless command starts it, and helpers that step the game's own canvas frame by frame.
 */
final class Phone
{
    static final int UP = 0x201, DOWN = 0x8002, LEFT = 0x804, RIGHT = 0x2008, FIRE = 0x90, PAUSE = 0x20;
    static final int HALF_PI = Body.HALF_PI;
    private static GameCanvas canvas;

    /** The canvas of the running MIDlet, its loop running as the phone left it. */
    static synchronized GameCanvas canvas() throws InterruptedException
    {
        if (canvas == null)
        {
            Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader", "system", "GMidlet"});
            for (int i = 0; i < 200 && canvas == null; i++)
            {
                Thread.sleep(50);
                Displayable shown = MIDletBridge.getCurrentMIDlet() == null ? null
                    : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (shown instanceof GameCanvas)
                    canvas = (GameCanvas) shown;
            }
        }
        return canvas;
    }

    /** The canvas with its loop stopped, so that the test steps it. */
    static GameCanvas stepped() throws InterruptedException
    {
        GameCanvas c = canvas();
        c.stop();
        Thread.sleep(4 * GameCanvas.FRAME_MS);
        return c;
    }

    /** Leaves whatever level runs, as its result screen would, and shows the menu. */
    static GameCanvas menu() throws InterruptedException
    {
        GameCanvas c = stepped();
        if (GameState.camera != null)
            GameState.releaseResources();
        c.screen = GameCanvas.MENU;
        c.cursor = 0;
        return c;
    }

    /** Leaves whatever level runs and starts level n at a difficulty, tips off unless asked. */
    static GameCanvas level(int n, int difficulty) throws InterruptedException
    {
        GameCanvas c = stepped();
        if (GameState.camera != null)
            GameState.releaseResources();
        GameCanvas.difficulty = difficulty;
        GameCanvas.tipsOn = false;
        c.startLevel(n);
        return c;
    }

    /** Frames of 40 ms through the canvas, keys held. */
    static void frames(int count, int held) throws InterruptedException
    {
        for (int i = 0; i < count; i++)
            canvas().step(40, held, 0, 0);
    }

    static void press(int keys) throws InterruptedException
    {
        canvas().step(40, keys, keys, 0);
    }

    static void release(int keys) throws InterruptedException
    {
        canvas().step(40, 0, 0, keys);
    }

    /** Puts a body standing on the centre of a cell, facing heading. */
    static void place(Body b, int col, int row, int heading)
    {
        b.posX = col * 32 + 16 << 16;
        b.posY = row * 32 + 16 << 16;
        b.heading = b.targetHeading = heading;
        b.standStill();
        b.move(0);
        b.prepareMove();
    }

    /** The player's cell. */
    static int col()
    {
        return GameState.player.posX >> 21;
    }

    static int row()
    {
        return GameState.player.posY >> 21;
    }
}
