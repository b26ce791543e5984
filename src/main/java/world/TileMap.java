package world;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import engine.GameCanvas;

/**
 * The level's tile grid and the view on it, kept in static fields. A tile is a number from 0 to
 * 255: values up to solidMax block, up to platformMax carry, slopeLeft/slopeRight are slopes, and
 * values from tileFlag on are markers, which are not drawn. 255 is empty.
 */
public final class TileMap {
    public static int cols;
    public static int rows;
    public static int solidMax;
    public static int platformMax;
    public static int slopeLeft;
    public static int slopeRight;
    public static int tileLimit;
    public static int tileFlag;
    public static int extraX;
    public static int extraY;
    /** Height of a tile row; a ceiling puts the head this far below the row's top. */
    public static int tileOffset = 16;
    /** Top-left corner of the view, in map pixels. */
    public static int scrollX;
    public static int scrollY;
    /** First column and row in view, and how many fit on the screen. */
    public static int startCol;
    public static int startRow;
    public static int viewCols;
    public static int viewRows;
    /** Screen x of the first copy of the 64-pixel background strip (tiles[4]). */
    public static int bgOffset;
    /** 0-2: tile sheets of 16-pixel cells, 16 to a row; 4: the background strip. */
    public static Image[] tiles = new Image[5];

    private static byte[] grid = new byte[0];
    private static int viewWidth;
    private static int viewHeight;

    public TileMap(int cols, int rows, int screenW, int screenH) {
        TileMap.cols = cols;
        TileMap.rows = rows;
        grid = new byte[cols * rows];
        slopeLeft = 999;
        slopeRight = 999;
        viewWidth = screenW;
        viewHeight = screenH;
        viewCols = (screenW >> 4) + 1;
        viewRows = (screenH >> 4) + 1;
        scrollTo(0, 0);
    }

    /**
     * Map resource format: cols * rows bytes, one unsigned byte per tile, row by row from the
     * top-left corner. 0 is an empty cell.
     */
    public static void load(MIDlet midlet, String path) {
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            System.out.println("missing map " + path);
            return;
        }
        try {
            new DataInputStream(in).readFully(grid);
        } catch (IOException e) {
            System.out.println("short map " + path);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void loadLayer(int n, String path, GameCanvas loader) {
        tiles[n] = loader.load(path);
    }

    /** 255 outside the map. */
    public static int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return 255;
        }
        return grid[y * cols + x] & 0xFF;
    }

    public static void setTile(int x, int y, int v) {
        if (x >= 0 && y >= 0 && x < cols && y < rows) {
            grid[y * cols + x] = (byte) v;
        }
    }

    /** Centres the view on (x, y), kept inside the map; a map smaller than the screen stays at 0. */
    public static void scrollTo(int x, int y) {
        x -= viewWidth >> 1;
        y -= viewHeight >> 1;
        if (x > (cols << 4) - viewWidth) {
            x = (cols << 4) - viewWidth;
        }
        if (y > (rows << 4) - viewHeight) {
            y = (rows << 4) - viewHeight;
        }
        scrollX = x < 0 ? 0 : x;
        scrollY = y < 0 ? 0 : y;
        startCol = scrollX >> 4;
        startRow = scrollY >> 4;
        // the background strip moves at half the scroll speed
        bgOffset = -((scrollX >> 1) & 63);
    }

    /** Draws the tiles in view with the map's top-left corner at screen (x - scrollX, y - scrollY). */
    public static void draw(Graphics g, int x, int y) {
        for (int row = startRow; row <= startRow + viewRows; row++) {
            for (int col = startCol; col <= startCol + viewCols; col++) {
                int v = getTile(col, row);
                if (v == 0 || v >= tileFlag || tiles[v >> 4] == null) {
                    continue;
                }
                int sx = (col << 4) - scrollX + x;
                int sy = (row << 4) - scrollY + y;
                g.setClip(sx, sy, 16, 16);
                g.drawImage(tiles[v >> 4], sx - ((v & 15) << 4), sy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
