/*
 * Keeps one shared list of things drawn over the street, crash puffs and wrappers around Body
 * objects, each added by its constructor. sortAndCull must run before drawAll each frame: it drops
 * puffs older than PUFF_MS, sorts the list by y so lower objects come later and draw on top, and
 * marks objects far off screen as culled. drawAll then paints in that order, bodies through their
 * own paint and puffs as one of three 16-pixel frames. clearAll empties the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What is drawn over the street in depth order: the puff a crash leaves behind, and on the race,
 * where GameState.paint draws no cars itself, the vehicles.
 */
public final class SceneObject
{
    /**
     * A puff's lifetime in ms: sortAndCull drops it after this, and drawAll spreads its three
     * frames across it.
     */
    static final int PUFF_MS = 600;
    /**
     * After sortAndCull its order is the draw order.
     */
    private static final Vector objects = new Vector();
    private static Image puff;

    /**
     * Null marks a puff; otherwise position comes live from the body.
     */
    private final Body body;
    private final int posX, posY;
    /**
     * Creation time in ms for a puff; 0 for a body wrapper, which never expires.
     */
    private final long born;
    /**
     * Set on each sortAndCull pass; false until then, so a new object is drawn before its first
     * cull.
     */
    private boolean culled;

    /** A crash puff at a 16.16 point. */
    SceneObject(int x, int y)
    {
        body = null;
        posX = x;
        posY = y;
        born = System.currentTimeMillis();
        // Loaded once and shared by every puff; clearAll drops it, so the next puff reloads it.
        if (puff == null)
            puff = GameCanvas.loadImage(4096, 1024, 0);
        objects.addElement(this);
    }

    SceneObject(Body body)
    {
        this.body = body;
        posX = posY = 0;
        born = 0;
        objects.addElement(this);
    }

    private int y()
    {
        return body != null ? body.posY : posY;
    }

    static void sortAndCull()
    {
        long now = System.currentTimeMillis();
        // Walks backwards so removeElementAt does not shift elements still to be checked.
        for (int i = objects.size() - 1; i >= 0; i--)
        {
            SceneObject o = (SceneObject) objects.elementAt(i);
            if (o.body == null && now - o.born >= PUFF_MS)
                objects.removeElementAt(i);
        }
        // Insertion sort on y with a strict comparison, so objects with equal y keep their order.
        for (int i = 1; i < objects.size(); i++)
        {
            SceneObject o = (SceneObject) objects.elementAt(i);
            int j = i;
            while (j > 0 && ((SceneObject) objects.elementAt(j - 1)).y() > o.y())
            {
                objects.setElementAt(objects.elementAt(j - 1), j);
                j--;
            }
            objects.setElementAt(o, j);
        }
        for (int i = 0; i < objects.size(); i++)
        {
            SceneObject o = (SceneObject) objects.elementAt(i);
            int x = ((o.body != null ? o.body.posX : o.posX) >> 16) - TileMap.scrollX;
            int y = (o.y() >> 16) - TileMap.scrollY;
            // Culled when the point lies more than 40 pixels outside 0..320 across or 0..208 down.
            o.culled = x < -40 || x > 360 || y < -40 || y > 248;
        }
    }

    static void drawAll(Graphics g)
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < objects.size(); i++)
        {
            SceneObject o = (SceneObject) objects.elementAt(i);
            if (o.culled)
                continue;
            if (o.body != null)
                o.body.paint(g);
            else
            {
                // Elapsed time times 3 over PUFF_MS: 250 ms gives 750 / 600 = 1; the cap keeps
                // frame 2 for a puff not yet removed.
                int frame = (int) Math.min(2, (now - o.born) * 3 / PUFF_MS);
                g.drawRegion(puff, frame * 16, 0, 16, 16, 0, (o.posX >> 16) - TileMap.scrollX,
                    (o.posY >> 16) - TileMap.scrollY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Removes body wrappers as well as puffs.
     */
    static void clearAll()
    {
        objects.removeAllElements();
        puff = null;
    }
}
