import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import engine.GameCanvas;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the host starts it, and drives it with key
 * presses through the display, the way the emulator's keypad does.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final int PORT = 18765;

    private static boolean hostUp;

    /** Starts the MIDlet (ending the one before) and waits for the sound prompt. */
    static void start(boolean clearStore) throws Exception {
        System.setProperty("scoreboard.url", "http://127.0.0.1:" + PORT + "/");
        if (clearStore) {
            try {
                RecordStore.deleteRecordStore("tcopdb");
            } catch (Exception e) {
                // no store yet
            }
        }
        // a new MIDlet run: the statics a phone's fresh VM would start with
        Startup.isStartInstanceRunning = false;
        VservManager.startMainApp = false;
        GameCanvas.hasSave = false;
        set("currentTrack", -1);
        set("musicOn", true);
        set("soundVolume", 60);
        set("vibrationOn", true);
        if (!hostUp) {
            hostUp = true;
            Headless.main(new String[] {"--appclassloader", "system", "Startup"});
        } else {
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(MIDletBridge.getMicroEmulator(), Startup.class, MIDletBridge.getMIDletAccess());
        }
        waitFor(() -> GameCanvas.screen == 51 && !GameCanvas.loading);
    }

    /** Starts the game and answers the sound prompt (music off), reaching the main menu. */
    static void toMenu() throws Exception {
        start(true);
        key(SOFT2);
        waitFor(() -> GameCanvas.screen == 1);
    }

    /** A press and release of one key, then the frames that take it in. */
    static void key(int code) throws Exception {
        press(code);
        frames(3);
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Holds a key down for a number of frames. */
    static void hold(int code, int frameCount) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(frameCount);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        waitFor(() -> GameScreen.player.speedX == 0);
        frames(2);
    }

    /** Waits for the game loop to run n frames. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final int tick = GameCanvas.getTick();
            waitFor(() -> GameCanvas.getTick() != tick);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + GameCanvas.screen);
            }
            Thread.sleep(5);
        }
    }

    /** A static field of GameScreen (or the class named), read or set as the game keeps it. */
    static Object get(String name) throws Exception {
        return field(GameScreen.class, name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(GameScreen.class, name).set(null, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** From the main menu, through stage select, to play on stage n (1-7), skipping its story scene. */
    static void play(int stage) throws Exception {
        if ((Integer) get("unlockedLevel") < stage) {
            set("unlockedLevel", stage);
        }
        key(FIRE);
        for (int i = 1; i < stage; i++) {
            key(DOWN);
        }
        key(FIRE);
        if (GameCanvas.screen == 53) {
            key(SOFT2);
        }
        waitFor(() -> GameCanvas.screen == 2);
    }

    /** Puts the player standing on the floor below tile (col, row), with the camera on him. */
    static void teleport(int col, int row) throws Exception {
        GameScreen.player.posX = col << 4;
        GameScreen.player.posY = row << 4;
        set("cameraX", GameScreen.player.posX);
        set("cameraY", GameScreen.player.posY);
        frames(2);
    }
}
