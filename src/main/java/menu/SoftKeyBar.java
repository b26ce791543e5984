package menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.GameCanvas;

/**
 * The soft-key labels in the bottom corners. An icon is the 8x8 cell at (icon * 8, 0) of the
 * sheet, drawn before the label; -1 and a null label draw nothing on that side.
 */
public final class SoftKeyBar {

    public static void drawKeys(Graphics g, Image sheet, int leftIcon, int rightIcon, StringBuffer leftLabel,
                                StringBuffer rightLabel, int shadowColor, int textColor) {
        drawKeys(g, sheet, leftIcon, rightIcon, leftLabel, rightLabel, shadowColor, textColor, false, false);
    }

    /** canUp and canDown add the marks that show the list or text goes on that way. */
    public static void drawKeys(Graphics g, Image sheet, int leftIcon, int rightIcon, StringBuffer leftLabel,
                                StringBuffer rightLabel, int shadowColor, int textColor, boolean canUp, boolean canDown) {
        int w = GameCanvas.screenWidth;
        int y = GameCanvas.screenHeight - GameCanvas.font.getHeight() - 1;
        if (leftIcon >= 0 && leftLabel != null) {
            icon(g, sheet, leftIcon, 2, y);
            label(g, leftLabel.toString(), 12, y, shadowColor, textColor);
        }
        if (rightIcon >= 0 && rightLabel != null) {
            int textX = w - 12 - GameCanvas.font.stringWidth(rightLabel.toString());
            icon(g, sheet, rightIcon, w - 10, y);
            label(g, rightLabel.toString(), textX, y, shadowColor, textColor);
        }
        g.setColor(textColor);
        int mid = w >> 1;
        int markY = GameCanvas.screenHeight - 10;
        if (canUp) {
            g.fillTriangle(mid - 8, markY + 4, mid - 4, markY, mid, markY + 4);
        }
        if (canDown) {
            g.fillTriangle(mid + 1, markY, mid + 5, markY + 4, mid + 9, markY);
        }
    }

    private static void icon(Graphics g, Image sheet, int icon, int x, int y) {
        if (sheet != null) {
            g.setClip(x, y + 2, 8, 8);
            g.drawImage(sheet, x - (icon << 3), y + 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    private static void label(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
