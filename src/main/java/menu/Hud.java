package menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel behind message boards: setArea places it, and draw opens it from its centre over a
 * few frames, then sets finished.
 */
public final class Hud {
    /** x, y, width, height. */
    public static int[] bounds = new int[4];
    public static int textColor = 0xFFFFFF;
    public static int shadowColor;
    public static boolean finished;

    private static final int OPENING_FRAMES = 4;
    private static int frame;

    public Hud() {
        setArea(0, 0, 0, 0);
    }

    public static void setArea(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        frame = 0;
        finished = false;
    }

    /**
     * Fills the panel (and sets the clip to it) in shadowColor with a textColor frame and the border sheet's 8x8 corners
     * (the four cells of its top-left 16x16), and leaves textColor set for the text.
     */
    public static void draw(Graphics g, Image border) {
        if (frame < OPENING_FRAMES) {
            frame++;
        }
        int w = bounds[2] * frame / OPENING_FRAMES;
        int h = bounds[3] * frame / OPENING_FRAMES;
        int x = bounds[0] + ((bounds[2] - w) >> 1);
        int y = bounds[1] + ((bounds[3] - h) >> 1);
        g.setClip(x, y, w, h);
        g.setColor(shadowColor);
        g.fillRect(x, y, w, h);
        g.setColor(textColor);
        g.drawRect(x, y, w - 1, h - 1);
        if (border != null && w >= 16 && h >= 16) {
            corner(g, border, x, y, 0, 0);
            corner(g, border, x + w - 8, y, 8, 0);
            corner(g, border, x, y + h - 8, 0, 8);
            corner(g, border, x + w - 8, y + h - 8, 8, 8);
            g.setClip(x, y, w, h);
        }
        finished = frame == OPENING_FRAMES;
    }

    private static void corner(Graphics g, Image border, int x, int y, int cellX, int cellY) {
        g.setClip(x, y, 8, 8);
        g.drawImage(border, x - cellX, y - cellY, Graphics.TOP | Graphics.LEFT);
    }
}
