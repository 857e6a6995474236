import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A passenger. It waits on the sidewalk of its stop, boards when the bus stands at that stop and
 * has a free seat, rides, and gets off where the bus next stands at another stop, paying the fare.
 * Then it waits at some other stop again.
 */
public final class Collectible
{
    private static Image image;

    private final int look;
    private int posX, posY;
    private int routePos;
    private int seat = -1;

    Collectible(int i, boolean mirrored)
    {
        look = i % 4 + (mirrored ? 4 : 0);
        image();
    }

    private static Image image()
    {
        if (image == null)
            image = GameCanvas.loadImage(2048, 1024, 0);
        return image;
    }

    /** Puts it on the sidewalk at a 16.16 point, waiting at the stop routeOrder[routePos]. */
    void place(int x, int y, int routePos, boolean horizontal)
    {
        posX = x;
        posY = y;
        this.routePos = routePos;
        seat = -1;
    }

    void update(int elapsed)
    {
        Body bus = GameState.player;
        if (bus.meters != 0)
            return;
        int at = GameState.findSegment(bus.posX >> 16, bus.posY >> 16);
        if (at < 0)
            return;
        if (seat < 0)
        {
            if (at != routePos)
                return;
            for (int s = 0; s < bus.pickups.length; s++)
                if (bus.pickups[s] == null)
                {
                    bus.pickups[s] = this;
                    seat = s;
                    GameState.needsRedraw = true;
                    return;
                }
        }
        else if (at != routePos)
        {
            bus.pickups[seat] = null;
            bus.cash += GameCanvas.baseScore;
            GameState.pointsEarned += GameCanvas.baseScore;
            // The fare rises from the bus as a popup.
            GameState.popupX[seat] = (bus.posX >> 16) - TileMap.scrollX;
            GameState.popupY[seat] = (bus.posY >> 16) - TileMap.scrollY;
            GameState.needsRedraw = true;
            int stops = GameState.routeOrder[GameState.levelType].length;
            GameState.placePedestrian(this, (at + 1 + Math.abs(GameState.random.nextInt()) % (stops - 1)) % stops);
        }
    }

    void paint(Graphics g)
    {
        int x = (posX >> 16) - TileMap.scrollX;
        int y = (posY >> 16) - TileMap.scrollY;
        if (seat < 0 && x > -8 && x < 328 && y > -12 && y < 220)
            g.drawRegion(image, look * 8, 0, 8, 12, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** A passenger on the help screen, its look changing with the cursor. */
    static void drawSlot(Graphics g, int x, int y, int cursor)
    {
        g.drawRegion(image(), (cursor / 8 % 4) * 8, 0, 8, 12, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    static void release()
    {
        image = null;
    }
}
