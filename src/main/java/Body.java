import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A vehicle: the player's bus (cars[0]) or a car of the traffic, which drives its route in
 * TileMap.boxes. Positions are 16.16 pixels, headings 16.16 radians (0 faces right), speeds 16.16
 * pixels per ms.
 */
public final class Body
{
    /** Seats of each vehicle type; the player's bus (type 0) has one HUD seat marker a seat. */
    static final int[] carTypeCounts = {10, 4, 4, 4, 4, 2, 4, 4, 2, 4};
    /** Length and width in pixels of each type: 0 bus, 5 truck, 8 police car, the rest cars. */
    static final int[] LENGTH = {48, 28, 30, 32, 28, 44, 30, 28, 32, 30};
    static final int[] WIDTH = {22, 16, 16, 18, 16, 20, 16, 16, 16, 16};
    /**
     * Speeds: the camera leads the bus by its velocity times 1024, so the top speed keeps that
     * lead inside the view (0.06 px a ms leads by 61 px).
     */
    static final int[] CRUISE = {1966, 2294, 2294, 2130, 2294, 1638, 2294, 2294, 2621, 2294};
    static final int RACE_SPEED = 2949, MAX_SPEED = 3932, ACCEL = 7, BRAKE = 16;
    static final int HALF_PI = 102943, PI = 2 * HALF_PI, TWO_PI = 4 * HALF_PI;
    static final int TURN = 164, AI_TURN = 655;
    static final int FUEL = 10000, ARRIVE = 12;
    private static final int[] ROTATION = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static Image sheet;

    int posX, posY, velX, velY, heading, targetHeading, radius;
    int index, typeIndex, type, turnMode;
    boolean active, stopped;
    int cash, hitBar, hitDamage, lives, fuelMax, meters;
    Collectible[] pickups;
    int[][] corners = new int[4][2];

    private int speed, nextX, nextY, fuel;
    private boolean throttle;
    /** The heading's direction, kept by updateCorners. */
    private double cos = 1, sin;

    Body(int type, int carIndex)
    {
        this.type = type;
        radius = LENGTH[type] >> 1;
        pickups = new Collectible[carTypeCounts[type]];
        fuelMax = fuel = FUEL;
        active = carIndex > 0;
        typeIndex = carIndex % TileMap.boxCount;
        if (sheet == null)
            sheet = GameCanvas.loadImage(1024, 1024, 0);
        if (GameState.levelType == 8)
            new SceneObject(this);
    }

    static void drawCars(Graphics g)
    {
        for (int i = 0; i < GameState.cars.length; i++)
            GameState.cars[i].paint(g);
    }

    void paint(Graphics g)
    {
        int x = (posX >> 16) - TileMap.scrollX;
        int y = (posY >> 16) - TileMap.scrollY;
        if (x < -40 || x > 360 || y < -40 || y > 248)
            return;
        int quarter = (heading + (HALF_PI >> 1)) / HALF_PI & 3;
        g.drawRegion(sheet, type * 56, 0, 56, 24, ROTATION[quarter], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    static void releaseAll()
    {
        sheet = null;
    }

    /** Down: brake to a standstill. Also how the police stop the bus and themselves. */
    void stop()
    {
        stopped = true;
        throttle = false;
    }

    /** Up pressed: set off and speed up. Also sends the police car off again. */
    void setOff()
    {
        stopped = false;
        throttle = true;
    }

    /** Up released: stop speeding up and keep the speed reached. */
    void holdSpeed()
    {
        throttle = false;
    }

    /** Left (1) or right (2) released: finish the turn at the next quarter that way. */
    void endTurn(int side)
    {
        turnMode = 0;
        targetHeading = side == 1 ? wrap(heading - 1) / HALF_PI * HALF_PI : wrap((heading / HALF_PI + 1) * HALF_PI);
    }

    /** The player's steering: turns while left or right is held, then settles on targetHeading. */
    void updateTurn(int elapsed)
    {
        if (turnMode == 1)
            targetHeading = heading = wrap(heading - TURN * elapsed);
        else if (turnMode == 2)
            targetHeading = heading = wrap(heading + TURN * elapsed);
        else
            turn(TURN * elapsed);
        int left = wrap(targetHeading - heading + PI) - PI;
        GameState.setAlertLevel(turnMode == 1 || left < 0 ? -1 : turnMode == 2 || left > 0 ? 1 : 0);
    }

    private void turn(int step)
    {
        int d = wrap(targetHeading - heading + PI) - PI;
        heading = wrap(heading + (d > step ? step : d < -step ? -step : d));
    }

    private static int wrap(int a)
    {
        while (a < 0)
            a += TWO_PI;
        while (a >= TWO_PI)
            a -= TWO_PI;
        return a;
    }

    /** Heading of the vector (dx, dy), exact on the axes. CLDC has no atan2. */
    private static int angle(int dx, int dy)
    {
        if (dy == 0)
            return dx >= 0 ? 0 : PI;
        if (dx == 0)
            return dy > 0 ? HALF_PI : 3 * HALF_PI;
        int ax = Math.abs(dx), ay = Math.abs(dy);
        double z = ax > ay ? (double) ay / ax : (double) ax / ay;
        double a = z * (Math.PI / 4 + 0.273 * (1 - z));
        if (ay > ax)
            a = Math.PI / 2 - a;
        if (dx < 0)
            a = Math.PI - a;
        if (dy < 0)
            a = 2 * Math.PI - a;
        return wrap((int) (a * 65536));
    }

    /** Puts the car on point n of its route, wrapping, facing the next point; returns the point. */
    int setRoute(int n)
    {
        index = n % TileMap.path[typeIndex];
        int[] p = TileMap.boxes[typeIndex][index];
        int[] q = TileMap.boxes[typeIndex][index + 1];
        posX = p[0] << 16;
        posY = p[1] << 16;
        targetHeading = heading = angle(q[0] - p[0], q[1] - p[1]);
        updateCorners();
        return index;
    }

    /** Traffic: cruise, but wait behind a car or before a red light. */
    void updateSpeed(int elapsed)
    {
        int target = stopped || !active ? 0 : GameState.levelType == 8 ? RACE_SPEED : CRUISE[type];
        if (target > 0 && (carAhead() || redAhead()))
            target = 0;
        speed = speed < target ? Math.min(target, speed + ACCEL * elapsed) : Math.max(target, speed - BRAKE * elapsed);
        meters = speed;
    }

    private boolean carAhead()
    {
        double c = cos, s = sin;
        for (int i = 0; i < GameState.cars.length; i++)
        {
            Body o = GameState.cars[i];
            if (o == this)
                continue;
            double dx = (o.posX - posX) / 65536.0, dy = (o.posY - posY) / 65536.0;
            double ahead = dx * c + dy * s, side = dy * c - dx * s;
            double oc = o.cos, os = o.sin;
            double along = Math.abs(c * oc + s * os), across = Math.abs(s * oc - c * os);
            double reachAhead = along * o.radius + across * WIDTH[o.type] / 2;
            double reachSide = across * o.radius + along * WIDTH[o.type] / 2;
            if (ahead > 0 && ahead - reachAhead < radius + 24 && Math.abs(side) < WIDTH[type] / 2 + reachSide)
                return true;
        }
        return false;
    }

    private boolean redAhead()
    {
        int fx = (corners[0][0] + corners[1][0]) >> 17, fy = (corners[0][1] + corners[1][1]) >> 17;
        int px = fx + (int) (16 * cos), py = fy + (int) (16 * sin);
        return TileMap.isLocked(px, py, axis()) && !TileMap.isGate(fx, fy);
    }

    /** 0 while moving mostly along x, 1 along y: the axis TileMap.isLocked asks for. */
    private byte axis()
    {
        return (byte) (Math.abs(cos) >= Math.abs(sin) ? 0 : 1);
    }

    /** Traffic: on reaching the next point of the route, head for the one after. */
    void advance(int elapsed)
    {
        int[] p = TileMap.boxes[typeIndex][index + 1];
        int dx = p[0] - (posX >> 16), dy = p[1] - (posY >> 16);
        if (dx * dx + dy * dy >= ARRIVE * ARRIVE)
            return;
        index++;
        if (index < TileMap.path[typeIndex])
            return;
        if (GameState.levelType == 8)
        {
            // A rival's lap ends back on point 0: it stops there, index at the route's end.
            active = false;
            stop();
        }
        else
            index = 0;
    }

    /** Heading and speed become the velocity; traffic turns toward its next point. */
    void steer(int elapsed)
    {
        if (this == GameState.player)
            drive(elapsed);
        else if (active)
        {
            int[] p = TileMap.boxes[typeIndex][index + 1];
            targetHeading = angle(p[0] - (posX >> 16), p[1] - (posY >> 16));
            turn(AI_TURN * elapsed);
        }
        updateCorners();
        velX = (int) (speed * cos);
        velY = (int) (speed * sin);
    }

    private void drive(int elapsed)
    {
        boolean race = GameState.levelType == 8;
        if (stopped)
            speed = Math.max(0, speed - BRAKE * elapsed);
        else if (race && fuel == 0)
            speed = Math.max(0, speed - ACCEL * elapsed);
        else if (throttle)
            speed = Math.min(MAX_SPEED, speed + ACCEL * elapsed);
        if (race)
            fuel = Math.max(0, fuel - (speed * elapsed >> 16));
        meters = speed;
    }

    int fuelLevel()
    {
        return fuel;
    }

    /** Pickups: 5 a bonus star and a full tank, 6 stops the bus, 7 loses a star and a quarter tank. */
    void applyEffect(int effect)
    {
        if (effect == 5)
        {
            lives++;
            fuel = fuelMax;
        }
        else if (effect == 6)
            speed = 0;
        else
        {
            if (lives > 0)
                lives--;
            fuel = Math.max(0, fuel - fuelMax / 4);
        }
        GameState.iconOffset = 0;
        if (lives > 1)
        {
            GameState.indicatorSprite = new BitmapFont("x" + lives, 1);
            GameState.iconOffset = GameState.indicatorSprite.getWidth();
        }
    }

    void move(int t)
    {
        nextX = posX + velX * t;
        nextY = posY + velY * t;
    }

    void prepareMove()
    {
        posX = nextX;
        posY = nextY;
        updateCorners();
    }

    /** Front left, front right, rear right, rear left, 16.16. */
    private void updateCorners()
    {
        cos = Math.cos(heading / 65536.0);
        sin = Math.sin(heading / 65536.0);
        int c = (int) (cos * 65536), s = (int) (sin * 65536);
        int hl = LENGTH[type] >> 1, hw = WIDTH[type] >> 1;
        for (int k = 0; k < 4; k++)
        {
            int along = k < 2 ? hl : -hl, left = k == 0 || k == 3 ? hw : -hw;
            corners[k][0] = posX + c * along + s * left;
            corners[k][1] = posY + s * along - c * left;
        }
    }

    boolean containsPoint(int x, int y)
    {
        return Math.abs(x - posX) < radius << 16 && Math.abs(y - posY) < radius << 16;
    }

    /**
     * Ms until the front meets what stops the car, -1 if nothing: a wall for the player; for the
     * traffic, which keeps to its route, a red light it has not passed yet.
     */
    int timeUntilStop(int t)
    {
        if (velX == 0 && velY == 0 || !blockedAt(t))
            return -1;
        return firstHit(null, t);
    }

    /** Whether a front corner meets it at t; the bus's corners 3 px in, so that grazing a kerb is no stop. */
    private boolean blockedAt(int t)
    {
        int hw = WIDTH[type] >> 1, side = this == GameState.player ? hw - 3 : hw;
        int mx = (corners[0][0] + corners[1][0]) >> 1, my = (corners[0][1] + corners[1][1]) >> 1;
        for (int k = 0; k < 2; k++)
        {
            int x = (mx + (corners[k][0] - mx) / hw * side + velX * t) >> 16;
            int y = (my + (corners[k][1] - my) / hw * side + velY * t) >> 16;
            if (this == GameState.player ? TileMap.isSolidCell(x, y)
                : TileMap.isLocked(x, y, axis()) && !TileMap.isGate(corners[k][0] >> 16, corners[k][1] >> 16))
                return true;
        }
        return false;
    }

    /** The last ms before the event found at t (a wall, or other when given): 0 if already there. */
    private int firstHit(Body other, int t)
    {
        int lo = 0, hi = t;
        if (other == null ? blockedAt(0) : overlapAt(other, 0))
            return 0;
        while (hi - lo > 1)
        {
            int mid = (lo + hi) >> 1;
            if (other == null ? blockedAt(mid) : overlapAt(other, mid))
                hi = mid;
            else
                lo = mid;
        }
        return lo;
    }

    /** Ms until the two touch while closing in, -1 if they do not within t. */
    int timeToCollide(Body other, int t)
    {
        int rvx = other.velX - velX, rvy = other.velY - velY;
        long dx = other.posX - posX, dy = other.posY - posY;
        if (dx * rvx + dy * rvy >= 0)
            return -1;
        long reach = (long) (radius + other.radius + 4) << 16;
        if (Math.abs(dx) > reach + Math.abs((long) rvx * t) || Math.abs(dy) > reach + Math.abs((long) rvy * t))
            return -1;
        return overlapAt(other, t) || overlapAt(other, 0) ? firstHit(other, t) : -1;
    }

    private boolean overlapAt(Body other, int t)
    {
        int[] p = cornersAt(t), q = other.cornersAt(t);
        return !separates(p, p, q) && !separates(q, p, q);
    }

    private int[] cornersAt(int t)
    {
        int[] p = new int[8];
        for (int k = 0; k < 4; k++)
        {
            p[2 * k] = (corners[k][0] + velX * t) >> 16;
            p[2 * k + 1] = (corners[k][1] + velY * t) >> 16;
        }
        return p;
    }

    /** Whether an edge direction of rectangle r splits the corner sets p and q. */
    private static boolean separates(int[] r, int[] p, int[] q)
    {
        for (int e = 0; e < 2; e++)
        {
            int ax = r[2 * e + 2] - r[2 * e], ay = r[2 * e + 3] - r[2 * e + 1];
            int pMin = Integer.MAX_VALUE, pMax = Integer.MIN_VALUE, qMin = Integer.MAX_VALUE, qMax = Integer.MIN_VALUE;
            for (int k = 0; k < 8; k += 2)
            {
                int dp = p[k] * ax + p[k + 1] * ay, dq = q[k] * ax + q[k + 1] * ay;
                pMin = Math.min(pMin, dp);
                pMax = Math.max(pMax, dp);
                qMin = Math.min(qMin, dq);
                qMax = Math.max(qMax, dq);
            }
            if (pMax < qMin || qMax < pMin)
                return true;
        }
        return false;
    }

    /** A crash: both stop, each notes where it was hit and how hard, and a puff is left behind. */
    void collide(Body other)
    {
        double dx = (other.posX - posX) / 65536.0, dy = (other.posY - posY) / 65536.0;
        double d = Math.max(1, Math.sqrt(dx * dx + dy * dy));
        int closing = (int) (((velX - other.velX) * dx + (velY - other.velY) * dy) / d);
        hitDamage = other.hitDamage = Math.max(1, closing >> 5);
        hitBar = gaugeBar(dx, dy);
        other.hitBar = other.gaugeBar(-dx, -dy);
        speed = other.speed = 0;
        velX = velY = other.velX = other.velY = 0;
        new SceneObject((posX >> 1) + (other.posX >> 1), (posY >> 1) + (other.posY >> 1));
    }

    /**
     * The HUD gauge bar of the side hit from (dx, dy): bars 0..7 run rear to front in pairs, the
     * even one on the left side.
     */
    private int gaugeBar(double dx, double dy)
    {
        double along = dx * cos + dy * sin;
        double left = dx * sin - dy * cos;
        int part = (int) ((along + radius) * 4 / (2 * radius));
        part = part < 0 ? 0 : part > 3 ? 3 : part;
        return 2 * part + (left > 0 ? 0 : 1);
    }

    /** Answers a stop event: the car stands. */
    void standStill()
    {
        speed = 0;
        velX = velY = 0;
    }
}
