package engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas the game draws on. run() is the game loop: it shows the splash, calls
 * initGame once, then calls runFrame every frame. The key flags, the frame's Graphics and the game
 * state are static, so every screen of the subclass reads them directly.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /** Milliseconds a frame lasts, before the extra delay of setDelay. */
    private static final int FRAME_TIME = 50;

    public static Graphics graphics;
    public static Font font;
    public static int screenWidth;
    public static int screenHeight;
    /** Set by a screen that must be painted again on its next frame. */
    public static boolean redraw;
    public static Image numberSheet;
    public static Image border;
    /** Loads the images; the canvas itself. */
    public static GameCanvas loader;

    /** Arrows: held until released. */
    public static boolean upKey, downKey, leftKey, rightKey;
    public static boolean upHandled, downHandled;
    /** Fire / OK (the select key). */
    public static boolean okKey, okHandled;
    /** Left soft key. */
    public static boolean altKey, altHandled;
    /** Right soft key. */
    public static boolean backKey, backHandled;
    public static boolean[] digitDown = new boolean[10];
    public static boolean[] digitHandled = new boolean[10];
    /** A key that gives a character was pressed this frame (name entry). */
    public static boolean charPending;
    public static char typedChar;

    /** Screen id that runFrame switches on. */
    public static int screen;
    public static boolean hasSave;
    /** True until initGame has run. */
    public static boolean loading = true;

    private static int world;
    private static int level;
    private static int tick;
    private static int delay;
    private static Display display;
    private static volatile Thread loop;
    private static final Object lock = new Object();
    private static final Random random = new Random();

    /** Presses and releases that came in since the last frame started, by key id (see keyId). */
    private static final boolean[] pressed = new boolean[17];
    private static final boolean[] released = new boolean[17];
    private static final boolean[] releasedSeen = new boolean[17];
    private static char pendingChar;

    protected GameCanvas() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        graphics.setFont(font);
        loader = this;
    }

    public abstract void drawSplash();

    public abstract void initGame();

    public abstract void runFrame();

    public void run() {
        if (loading) {
            drawSplash();
            flushGraphics();
            synchronized (lock) {
                initGame();
                loading = false;
            }
        }
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            synchronized (lock) {
                takeKeys();
                runFrame();
            }
            flushGraphics();
            synchronized (lock) {
                clearKeys();
                tick++;
            }
            long wait = FRAME_TIME + delay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts the loop, or starts it again after pause(); the first start shows the splash and runs initGame. */
    public final void resume() {
        synchronized (lock) {
            if (loop == null) {
                loop = new Thread(this);
                loop.start();
            }
        }
    }

    /** The MIDlet is paused: the loop stops after its frame. */
    public static void pause() {
        loop = null;
    }

    /** The MIDlet is destroyed: the loop ends, and a new start begins from the splash again. */
    public static void init() {
        synchronized (lock) {
            loop = null;
            loading = true;
        }
    }

    public static void setDisplay(Display d) {
        display = d;
    }

    /** Milliseconds added to each frame's wait. */
    public static void setDelay(int ms) {
        delay = ms;
    }

    public static int getWorld() {
        return world;
    }

    public static void setWorld(int n) {
        world = n;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int n) {
        level = n;
    }

    /** Frames counted since the last setTick. */
    public static int getTick() {
        return tick;
    }

    public static void setTick(int n) {
        tick = n;
    }

    /** A number from base to base + span, both included. */
    public static int randomRange(int base, int span) {
        return base + random.nextInt(span + 1);
    }

    public static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    /**
     * The i-th entry, counted from 1, of a text resource: a UTF-8 file that holds one entry per
     * line.
     */
    public static String loadText(String path, int i) {
        InputStream in = GameCanvas.class.getResourceAsStream(path);
        if (in == null) {
            System.out.println("missing text " + path);
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            int n;
            while ((n = in.read(b)) > 0) {
                bytes.write(b, 0, n);
            }
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (--i > 0) {
                start = all.indexOf('\n', start) + 1;
                if (start == 0) {
                    return "";
                }
            }
            int end = all.indexOf('\n', start);
            String entry = end < 0 ? all.substring(start) : all.substring(start, end);
            return entry.endsWith("\r") ? entry.substring(0, entry.length() - 1) : entry;
        } catch (IOException e) {
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The image of a resource; null, with a line in the log, when it is missing. */
    public final Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("missing image " + path);
            return null;
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            int id = keyId(keyCode);
            if (id >= 0) {
                pressed[id] = true;
                released[id] = false;
            }
            if (keyCode > 0) {
                pendingChar = (char) keyCode;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            int id = keyId(keyCode);
            if (id >= 0) {
                released[id] = true;
            }
        }
    }

    /** 0-3 up, down, left, right; 4 fire; 5 left soft key; 6 right soft key; 7-16 the digits. */
    private int keyId(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 7 + keyCode - Canvas.KEY_NUM0;
        }
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
            default:
                return -1;
        }
    }

    /** Turns the presses since the last frame into key flags; a key released before it is seen still counts once. */
    private static void takeKeys() {
        for (int id = 0; id < pressed.length; id++) {
            if (pressed[id]) {
                setKey(id, true);
                pressed[id] = false;
            }
            releasedSeen[id] = released[id];
            released[id] = false;
        }
        if (pendingChar != 0) {
            charPending = true;
            typedChar = pendingChar;
            pendingChar = 0;
        }
    }

    /** After a frame: a key whose press a screen used, or that was released, is cleared. */
    private static void clearKeys() {
        for (int id = 0; id < pressed.length; id++) {
            if (handled(id) || releasedSeen[id]) {
                setKey(id, false);
            }
        }
        upHandled = downHandled = okHandled = altHandled = backHandled = false;
        for (int k = 0; k < 10; k++) {
            digitHandled[k] = false;
        }
        charPending = false;
    }

    private static boolean handled(int id) {
        switch (id) {
            case 0:
                return upHandled;
            case 1:
                return downHandled;
            case 2:
            case 3:
                return false;
            case 4:
                return okHandled;
            case 5:
                return altHandled;
            case 6:
                return backHandled;
            default:
                return digitHandled[id - 7];
        }
    }

    private static void setKey(int id, boolean down) {
        switch (id) {
            case 0:
                upKey = down;
                break;
            case 1:
                downKey = down;
                break;
            case 2:
                leftKey = down;
                break;
            case 3:
                rightKey = down;
                break;
            case 4:
                okKey = down;
                break;
            case 5:
                altKey = down;
                break;
            case 6:
                backKey = down;
                break;
            default:
                digitDown[id - 7] = down;
        }
    }
}
