import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text. The font art is missing, so the label is drawn with the device's font: 0 small,
 * 1 medium, 2 large, in white.
 */
public final class BitmapFont
{
    private final String text;
    private final Font font;

    BitmapFont(String text, int font)
    {
        this.text = text;
        this.font = font(font);
    }

    private static Font font(int font)
    {
        int size = font == 0 ? Font.SIZE_SMALL : font == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        return Font.getFont(Font.FACE_PROPORTIONAL, font == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, size);
    }

    public static int getFontHeight(int font)
    {
        return font(font).getHeight();
    }

    public void draw(Graphics g, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(0x00FFFFFF);
        g.drawString(text, x, y, anchor);
    }

    public int getWidth()
    {
        return font.stringWidth(text);
    }

    public int getHeight()
    {
        return font.getHeight();
    }
}
