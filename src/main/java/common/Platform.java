package common;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import menu.Hud;

/**
 * The paged text panel of help, story scenes, message boards and the text before name entry: the
 * text is word-wrapped into the area left/top/right/bottom and shown a page at a time.
 */
public final class Platform {
    public static int left;
    public static int top;
    public static int right;
    public static int bottom;
    /** Page shown, from 0. */
    public static int selected;
    /** First line of the page shown. */
    public static int scrolled;
    /** Portrait frame shown beside the text; -1 for none. */
    public static int index = -1;

    private static final int PORTRAIT = 24;
    private static int lineCount;
    private static int pageLines = 1;

    public Platform() {
        reset();
    }

    /** Back to page 0, with the area inside the Hud's panel. */
    public static void reset() {
        selected = 0;
        scrolled = 0;
        left = Hud.bounds[0] + 4;
        top = Hud.bounds[1] + 2;
        right = Hud.bounds[0] + Hud.bounds[2] - 4;
        bottom = Hud.bounds[1] + Hud.bounds[3] - 4;
    }

    /** Draws the current page of text in the graphics' colour, with portrait frame index beside it. */
    public static void drawPanel(StringBuffer text, Graphics g, Image portraits, Image sheet) {
        Font font = g.getFont();
        int x = left;
        if (index >= 0 && portraits != null) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.setClip(left, top, PORTRAIT, PORTRAIT);
            g.drawImage(portraits, left - index * PORTRAIT, top, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
            x += PORTRAIT + 4;
        }
        Vector lines = wrap(text.toString(), font, right - x);
        lineCount = lines.size();
        pageLines = (bottom - top) / font.getHeight();
        if (pageLines < 1) {
            pageLines = 1;
        }
        for (int i = 0; i < pageLines && scrolled + i < lineCount; i++) {
            g.drawString((String) lines.elementAt(scrolled + i), x, top + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** More pages follow the one shown. */
    public static boolean canNext() {
        return scrolled + pageLines < lineCount;
    }

    public static void next() {
        selected++;
        scrolled += pageLines;
    }

    public static boolean canPrev() {
        return selected > 0;
    }

    public static void prev() {
        selected--;
        scrolled -= pageLines;
    }

    /** Splits text at spaces into lines no wider than width; a word wider than that stands alone. */
    private static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }
}
