import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A traffic light's camera at a crossing corner, watching one road: type 0 the horizontal one
 * (gate 50, green at step 2 of the cycle), type 1 the vertical one (gate 49, green at step 0).
 * It is armed (hidden) when its road turns red; a car over it then shows it, and it flashes until
 * its road turns green.
 */
public final class Marker
{
    /** The light cycle, one entry each PHASE_MS: vertical green, all red, horizontal green, all red. */
    static final int[] phaseSteps = {0, 0, 0, 1, 2, 2, 2, 3};
    static final int PHASE_MS = 1500;
    static int phase = 0;
    private static int phaseTime = 0;
    private static Image image;

    int posX, posY;
    boolean visible;
    private final int type;

    Marker(int x, int y, int type)
    {
        posX = x;
        posY = y;
        this.type = type;
        visible = green();
        if (image == null)
            image = GameCanvas.loadImage(3072, 1024, 0);
    }

    private boolean green()
    {
        return green(phaseSteps[phase]);
    }

    private boolean green(int step)
    {
        return step == (type == 1 ? 0 : 2);
    }

    void show()
    {
        visible = true;
    }

    static void tick(int elapsed)
    {
        phaseTime += elapsed;
        while (phaseTime >= PHASE_MS)
        {
            phaseTime -= PHASE_MS;
            int step = phaseSteps[phase];
            phase = (phase + 1) % phaseSteps.length;
            // A camera is armed when its road turns red and sleeps when it turns green.
            for (int i = 0; i < GameState.hazards.length; i++)
            {
                Marker m = GameState.hazards[i];
                if (m.green(step) != m.green())
                    m.visible = m.green();
            }
        }
    }

    void paintMarker(Graphics g)
    {
        int x = (posX >> 16) - TileMap.scrollX;
        int y = (posY >> 16) - TileMap.scrollY;
        if (x < -8 || x > 328 || y < -8 || y > 216)
            return;
        // Frames: green, red, flash.
        int frame = green() ? 0 : visible && GameState.playTime % 300 < 150 ? 2 : 1;
        g.drawRegion(image, frame * 8, 0, 8, 8, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    static void releaseImages()
    {
        image = null;
    }
}
