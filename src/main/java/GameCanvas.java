/*
 * Runs the MIDlet's single game thread: each frame takes a snapshot of the keys that the event
 * thread has collected, advances whichever screen is up (menu, help, play, paused or result), then
 * repaints. Play runs through GameState.instance. The pause and result screens draw the last play
 * frame, kept in an off-screen buffer, with a text panel on top. Key codes become the bit masks
 * that GameState.update reads. Images and level data are loaded from bundled resource packs, and a
 * missing or short resource is raised as a RuntimeException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the game loop: the menu, the help screen, a level with its pause and result
 * screens. Keys reach GameState.update as bit masks: up 0x201, down 0x8002, left 0x804, right
 * 0x2008, fire 0x90 (the game action in the low bits, keys 2, 8, 4, 6 and 5 in the high ones),
 * and 0x20 for the soft keys, which pause.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /** The difficulty, 0..2 (the menu's choice). */
    static int difficulty = 1;
    /** Tip popups during play (the menu's choice). */
    static boolean tipsOn = true;
    /** The fare a passenger pays, shown by the score popups. */
    static int baseScore = 20;
    /** Bonus stars banked at the end of each level, one total a difficulty. */
    static int[] bonusPoints = new int[3];
    /** Set by GameState: 0 playing, 1 wrecked, 2 time out, 3 route complete, 4 race won, 5 race lost. */
    static int modeIndex = 0;
    /**
     * showMessage: a tip or a police fine is open. showArrows: the soft key's label is up in play;
     * it reads OK while a message is open and Pause otherwise.
     */
    static boolean showMessage, showArrows;
    /** The lines of the open message; itemLabels[0] null is none. */
    static BitmapFont[] itemLabels = new BitmapFont[1];
    /** The help screen's title. */
    static BitmapFont messageLabel;
    /** The pickup sheet, 7 frames side by side. */
    static Image itemsImage;
    private static Image titleImage;

    static final int MENU = 0, HELP = 1, PLAY = 2, PAUSED = 3, RESULT = 4;
    static final int FRAME_MS = 30;
    int screen = MENU;
    /** The menu row, or on the help screen the frame count that animates it. */
    int cursor = 0;
    int level = 0;

    private final GMidlet midlet;
    private Image buffer;
    private long pausedAt;
    /**
     * The lines of the pause or result panel. They are built once when that screen opens and drawn
     * each frame over the frozen play image.
     */
    private BitmapFont[] panel;
    /** The soft key's label in play: Pause, or OK while a message is open. */
    private final BitmapFont pauseLabel, okLabel;
    private volatile Thread thread;
    /**
     * Bit masks shared with the key callbacks under this object's lock: held stays set until
     * release, while pressed and released gather edges until the next frame takes and clears them.
     */
    private int held, pressed, released;

    GameCanvas(GMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        pauseLabel = new BitmapFont(StringTable.strings[13], 0);
        okLabel = new BitmapFont(StringTable.strings[14], 0);
        // The pickup sheet is loaded once here and is also borrowed by the help screen in
        // openHelp.
        itemsImage = loadImage(0, 1024, 0);
        TileMap.imgBlock[1] = loadImage(15449, 4096, 2);
    }

    void start()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    void stop()
    {
        // Clearing the field ends run's loop after its current frame, because the loop only
        // continues while this field is the running thread; start then creates a fresh thread.
        thread = null;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            // Capping the step at 100 ms keeps a stall or a pause from producing one huge movement
            // step.
            int elapsed = (int) Math.min(now - last, 100);
            last = now;
            int h, p, r;
            synchronized (this)
            {
                // OR-ing in pressed makes a key that was pressed and released within the same
                // frame still count as held for that frame.
                h = held | pressed;
                p = pressed;
                r = released;
                pressed = released = 0;
            }
            step(elapsed, h, p, r);
            repaint();
            serviceRepaints();
            // Frame pacing: the sleep is 30 ms minus the time this frame took, but at least 1 ms,
            // so a slow frame still lets other threads run.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** One frame of whichever screen is up. */
    void step(int elapsed, int held, int pressed, int released)
    {
        switch (screen)
        {
        case MENU:
            menu(pressed);
            break;
        case HELP:
            cursor++;
            // 0xB0 accepts fire, key 5 or a soft key; cursor 3 brings the menu back with the Help
            // row selected.
            if ((pressed & 0xB0) != 0)
            {
                GameState.sprites = null;
                cursor = 3;
                screen = MENU;
            }
            break;
        case PLAY:
            GameState.instance.update(elapsed, held, pressed, released);
            if (modeIndex != 0)
            {
                // The level clock is read once, when the level ends, for the result panel.
                GameState.elapsedSeconds = (int) ((System.currentTimeMillis() - GameState.startTime) / 1000);
                showArrows = false;
                panel = labels(result());
                screen = RESULT;
            }
            else if (GameState.instance.paused)
                pauseLevel();
            break;
        case PAUSED:
            if ((pressed & 0xB0) != 0)
            {
                // Moving startTime forward by the pause length keeps the paused time out of the
                // level clock.
                GameState.startTime += System.currentTimeMillis() - pausedAt;
                GameState.instance.resume();
                showArrows = true;
                screen = PLAY;
            }
            break;
        case RESULT:
            // Only fire or key 5 (0x90) leaves the result screen; soft keys do not.
            if ((pressed & 0x90) != 0)
            {
                GameState.releaseResources();
                // A won race returns to the menu, a completed route starts the next level, and any
                // other ending replays the same level; result() picks the matching prompt.
                if (modeIndex == 4)
                {
                    cursor = 0;
                    screen = MENU;
                }
                else
                    startLevel(modeIndex == 3 ? level + 1 : level);
            }
            break;
        }
    }

    private void menu(int pressed)
    {
        if ((pressed & 0x201) != 0)
            cursor = (cursor + 4) % 5;
        if ((pressed & 0x8002) != 0)
            cursor = (cursor + 1) % 5;
        boolean fire = (pressed & 0x90) != 0, left = (pressed & 0x804) != 0;
        if (!fire && !left && (pressed & 0x2008) == 0)
            return;
        switch (cursor)
        {
        case 0:
            if (fire)
                startLevel(0);
            break;
        case 1:
            // Left adds 2, which is minus one modulo 3; right or fire adds 1. Example: left at
            // difficulty 0 gives (0 + 2) % 3 = 2.
            difficulty = (difficulty + (left ? 2 : 1)) % 3;
            break;
        case 2:
            // Any of fire, left or right toggles tips.
            tipsOn = !tipsOn;
            break;
        case 3:
            if (fire)
                openHelp();
            break;
        case 4:
            if (fire)
                midlet.exit();
            break;
        }
    }

    private void openHelp()
    {
        TileMap.defImg = itemsImage;
        // The frame width is a seventh of the sheet because the sheet holds seven frames side by
        // side.
        TileMap.itemW = itemsImage.getWidth() / 7;
        TileMap.itemH = itemsImage.getHeight();
        // The arrow image is loaded only the first time and kept for later visits.
        if (GameState.arrowImage == null)
            GameState.arrowImage = loadImage(3055, 226, 3);
        messageLabel = new BitmapFont(StringTable.strings[30], 2);
        GameState.sprites = new BitmapFont[8];
        for (int i = 0; i < 8; i++)
            GameState.sprites[i] = new BitmapFont(StringTable.strings[31 + i], 0);
        cursor = 0;
        screen = HELP;
    }

    void startLevel(int n)
    {
        level = n;
        modeIndex = 0;
        showMessage = false;
        showArrows = true;
        if (buffer == null)
            buffer = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        new GameState(this, n);
        screen = PLAY;
    }

    /** Pauses a level in play (the pause key, or the phone pausing the MIDlet). */
    void pauseLevel()
    {
        // The guard makes this a no-op outside play, so the call from pauseApp is harmless on the
        // menu.
        if (screen != PLAY)
            return;
        GameState.instance.pause();
        pausedAt = System.currentTimeMillis();
        showArrows = false;
        panel = labels(StringTable.strings[11] + "\n\n" + StringTable.strings[12]);
        screen = PAUSED;
    }

    private String result()
    {
        String[] s = StringTable.strings;
        // The prompt matches the choice step makes on fire: next level for mode 3, menu for mode
        // 4, replay otherwise.
        String next = modeIndex == 3 ? s[21] : modeIndex == 4 ? s[23] : s[22];
        // The title string is s[24 + modeIndex], so the modes 1..5 select s[25]..s[29].
        return s[24 + modeIndex] + "\n" + s[15] + level + "\n\n" + s[16] + GameState.pointsEarned + "\n" + s[17]
            + GameState.penaltyPoints + "\n" + s[18] + GameState.bonusCount + "\n" + s[19] + GameState.fineTotal
            + "\n" + s[20] + GameState.elapsedSeconds + s[24] + "\n" + s[10]
            + bonusPoints[difficulty] + "\n\n" + next;
    }

    protected void paint(Graphics g)
    {
        int w = GameState.screenWidth, h = GameState.screenHeight;
        g.setClip(0, 0, w, h);
        if (screen == MENU)
        {
            paintMenu(g);
            return;
        }
        if (screen == HELP)
        {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            GameState.drawMenu(g, cursor);
            return;
        }
        if (screen == PLAY)
            GameState.instance.paint(buffer.getGraphics());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screen == PLAY)
        {
            if (showArrows)
                (showMessage ? okLabel : pauseLabel).draw(g, w - 4, h - 14, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        int rowH = BitmapFont.getFontHeight(1) + 1;
        // The panel box is centred with 6 px of margin above and below its rows. Example: 3 rows
        // of 16 px on a 200 px screen give top (200 - 48) / 2 - 6 = 70 and a box height of 48 + 12
        // = 60.
        int top = (h - panel.length * rowH) / 2 - 6;
        g.setColor(0x00150101);
        g.fillRect(40, top, w - 80, panel.length * rowH + 12);
        g.setColor(0x00FF0000);
        g.drawRect(40, top, w - 80, panel.length * rowH + 12);
        drawLines(g, panel, w / 2, top, top + panel.length * rowH + 12, 1);
    }

    private void paintMenu(Graphics g)
    {
        int w = GameState.screenWidth, h = GameState.screenHeight;
        g.setColor(0x00102040);
        g.fillRect(0, 0, w, h);
        // The title image is loaded on demand and dropped by destroyMenuImages, so it is reloaded
        // on the next menu paint.
        if (titleImage == null)
            titleImage = loadImage(0, 1024, 1);
        g.drawImage(titleImage, w / 2, 12, Graphics.TOP | Graphics.HCENTER);
        String[] s = StringTable.strings;
        String[] items = {s[0], s[1] + s[2 + difficulty], s[5] + s[tipsOn ? 6 : 7], s[8], s[9]};
        int rowH = BitmapFont.getFontHeight(1) + 8;
        for (int i = 0; i < items.length; i++)
        {
            int y = 72 + i * rowH;
            if (i == cursor)
            {
                g.setColor(0x00C03020);
                // The highlight starts 3 px above the row's text and is 2 px shorter than the row,
                // leaving a gap between rows.
                g.fillRect(w / 2 - 90, y - 3, 180, rowH - 2);
            }
            new BitmapFont(items[i], 1).draw(g, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        new BitmapFont(s[10] + bonusPoints[difficulty], 0).draw(g, w / 2, h - 20, Graphics.TOP | Graphics.HCENTER);
    }

    static void destroyMenuImages()
    {
        titleImage = null;
    }

    /** Opens a message: one label a line of text (title is put above it when given). */
    static void showMessage(String title, String text)
    {
        itemLabels = labels(title == null ? text : title + "\n" + text);
    }

    private static BitmapFont[] labels(String text)
    {
        Vector lines = new Vector();
        int start = 0, end;
        // Each newline closes a line, so consecutive newlines make an empty line that shows as a
        // blank row, and n newlines always give n + 1 labels.
        while ((end = text.indexOf('\n', start)) >= 0)
        {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        BitmapFont[] labels = new BitmapFont[lines.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = new BitmapFont((String) lines.elementAt(i), 1);
        return labels;
    }

    static void clearCurrentMenu()
    {
        // A one-slot array holding null means no message; drawLines skips null entries, so nothing
        // is drawn.
        itemLabels = new BitmapFont[1];
    }

    /** Draws the message lines centred on cx, between top and bottom. */
    static void drawMenuCentered(Graphics g, int cx, int top, int bottom, int font)
    {
        drawLines(g, itemLabels, cx, top, bottom, font);
    }

    private static void drawLines(Graphics g, BitmapFont[] lines, int cx, int top, int bottom, int font)
    {
        int rowH = BitmapFont.getFontHeight(font) + 1;
        // The block of rows is centred between top and bottom; the pause and result panel passes a
        // span 12 px taller than its rows, which leaves 6 px above them.
        int y = top + (bottom - top - lines.length * rowH) / 2;
        for (int i = 0; i < lines.length; i++, y += rowH)
            if (lines[i] != null)
                lines[i].draw(g, cx, y, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode)
    {
        int bits = keyBits(keyCode);
        // The lock matches the snapshot in run, so a key event cannot be lost between that frame
        // reading the masks and clearing them.
        synchronized (this)
        {
            held |= bits;
            pressed |= bits;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int bits = keyBits(keyCode);
        synchronized (this)
        {
            held &= ~bits;
            released |= bits;
        }
    }

    private int keyBits(int keyCode)
    {
        switch (keyCode)
        {
        // Digit keys are checked first and return only their high bit, without a game action.
        // Codes that match nothing return 0 and are ignored.
        case KEY_NUM2: return 0x200;
        case KEY_NUM8: return 0x8000;
        case KEY_NUM4: return 0x800;
        case KEY_NUM6: return 0x2000;
        case KEY_NUM5: return 0x80;
        case -6:
        case -7: return 0x20;
        }
        switch (getGameAction(keyCode))
        {
        case UP: return 0x1;
        case DOWN: return 0x2;
        case LEFT: return 0x4;
        case RIGHT: return 0x8;
        case FIRE: return 0x10;
        }
        return 0;
    }

    private static DataInputStream open(String name) throws IOException
    {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        // A missing resource becomes an IOException here, which the loaders turn into a
        // RuntimeException.
        if (in == null)
            throw new IOException("no resource " + name);
        return new DataInputStream(in);
    }

    /** A PNG stored at bytes offset..offset + length of resource pack p0..p3. */
    static Image loadImage(int offset, int length, int pack)
    {
        try
        {
            // Each call opens the pack anew and reads from its start, so offsets count from the
            // first byte of the pack.
            DataInputStream in = open("/p" + pack);
            byte[] data = new byte[length];
            in.skipBytes(offset);
            // readFully fails if the pack ends before length bytes, and that failure surfaces as a
            // RuntimeException.
            in.readFully(data);
            in.close();
            return Image.createImage(data, 0, length);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /** Level resource name read as consecutive blocks of sizes[k] bytes. */
    static byte[][] loadLevel(String name, short[] sizes)
    {
        try
        {
            DataInputStream in = open("/" + name);
            byte[][] blocks = new byte[sizes.length][];
            for (int i = 0; i < sizes.length; i++)
            {
                blocks[i] = new byte[sizes[i]];
                // The blocks are read back to back from the start of the resource, so sizes must
                // follow the file's layout in order.
                in.readFully(blocks[i]);
            }
            in.close();
            return blocks;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }
}
