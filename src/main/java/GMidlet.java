import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts it, and it shows the game canvas full screen.
 */
public class GMidlet extends MIDlet
{
    /**
     * The result of the game's protection check. While it is false, GameState.updateTimer shows a
     * quarter of the time left. The check itself is not part of this build, and nothing here sets
     * it: it stays false.
     */
    static boolean protectionOk = false;

    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
            canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
        canvas.pauseLevel();
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
            canvas.stop();
    }

    void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
