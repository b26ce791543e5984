package menu;

import javax.microedition.lcdui.Graphics;

import engine.GameCanvas;

/** The menu list: labels centred in rows inside the bounds, scrolled to keep the selection in view. */
public final class ListMenu {
    public static StringBuffer[] items = new StringBuffer[16];
    /** Per item: 0 an entry, 2 a locked one. */
    private static int[] flags = new int[16];
    private static int size;
    private static int selection;
    private static int first;
    private static int x;
    private static int y;
    private static int width;
    private static int height;

    public ListMenu() {
        clear();
    }

    public static void add(StringBuffer label, int flag) {
        if (size == items.length) {
            StringBuffer[] moreItems = new StringBuffer[size << 1];
            int[] moreFlags = new int[size << 1];
            System.arraycopy(items, 0, moreItems, 0, size);
            System.arraycopy(flags, 0, moreFlags, 0, size);
            items = moreItems;
            flags = moreFlags;
        }
        items[size] = label;
        flags[size++] = flag;
    }

    public static void clear() {
        while (size > 0) {
            items[--size] = null;
        }
        selection = 0;
        first = 0;
    }

    /** Index of the last entry: the selection can move down while it is below this. */
    public static int lastIndex() {
        return size - 1;
    }

    public static int selected() {
        return selection;
    }

    public static void moveUp() {
        if (selection > 0) {
            selection--;
        }
    }

    public static void moveDown() {
        if (selection < size - 1) {
            selection++;
        }
    }

    public static void setBounds(int x, int y, int w, int h) {
        ListMenu.x = x;
        ListMenu.y = y;
        width = w;
        height = h;
    }

    /** Top of the selected row on the screen. */
    public static int selectedY() {
        scroll();
        return y + (selection - first) * GameCanvas.font.getHeight();
    }

    /** Draws the visible labels in the graphics' colour, clipped to the bounds. */
    public static void draw(Graphics g) {
        int rows = scroll();
        g.setClip(x, y, width, height);
        for (int i = first; i < size && i < first + rows; i++) {
            label(g, i);
        }
    }

    /**
     * Draws the visible labels in text colour, locked ones in lockedColor, over a bar in barColor
     * with a frameColor frame behind the selected row.
     */
    public static void draw(Graphics g, int textColor, int lockedColor, int barColor, int frameColor) {
        int rows = scroll();
        int rowHeight = GameCanvas.font.getHeight();
        g.setClip(x, y, width, height);
        for (int i = first; i < size && i < first + rows; i++) {
            if (i == selection) {
                g.setColor(barColor);
                g.fillRect(x, y + (i - first) * rowHeight, width, rowHeight);
                g.setColor(frameColor);
                g.drawRect(x, y + (i - first) * rowHeight, width - 1, rowHeight - 1);
            }
            g.setColor(flags[i] == 2 ? lockedColor : textColor);
            label(g, i);
        }
    }

    private static void label(Graphics g, int i) {
        String text = items[i].toString();
        int rowY = y + (i - first) * GameCanvas.font.getHeight();
        g.drawString(text, x + ((width - GameCanvas.font.stringWidth(text)) >> 1), rowY, Graphics.TOP | Graphics.LEFT);
    }

    /** Moves the first visible row so the selection shows; returns the number of rows that fit. */
    private static int scroll() {
        int rows = height / GameCanvas.font.getHeight();
        if (rows < 1) {
            rows = 1;
        }
        if (selection < first) {
            first = selection;
        } else if (selection >= first + rows) {
            first = selection - rows + 1;
        }
        return rows;
    }
}
