import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import common.Platform;
import common.ProgressBar;
import engine.GameCanvas;
import menu.ListMenu;

/** One test per job of the game, each through a fresh start of the MIDlet. */
public class JobsTest {

    @Test
    public void startHandsOverAndLoadsToTheSoundPrompt() throws Exception {
        Game.start(true);
        assertTrue(VservManager.startMainApp);
        assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
        assertEquals(6, ProgressBar.stage);
        assertEquals(64, ProgressBar.barWidth);
        assertEquals(51, GameCanvas.screen);
        assertEquals("Play music?", ((StringBuffer[]) Game.get("messages"))[12].toString());
    }

    @Test
    public void soundPromptSetsMusicAndOpensTheMenu() throws Exception {
        Game.start(true);
        Game.key(Game.SOFT1);
        assertEquals(1, GameCanvas.screen);
        assertEquals(Boolean.TRUE, Game.get("musicOn"));
        Game.start(true);
        Game.key(Game.SOFT2);
        assertEquals(1, GameCanvas.screen);
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        assertEquals("Start", ListMenu.items[0].toString());
    }

    @Test
    public void mainMenuMovesTheSelection() throws Exception {
        Game.toMenu();
        Game.keys(Game.DOWN, Game.DOWN);
        assertEquals(2, ListMenu.selected());
        Game.key(Game.UP);
        assertEquals(1, ListMenu.selected());
    }

    @Test
    public void helpPagesForwardAndBack() throws Exception {
        Game.toMenu();
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(4, GameCanvas.screen);
        assertTrue(Platform.canNext());
        Game.key(Game.DOWN);
        assertEquals(1, Platform.selected);
        Game.key(Game.UP);
        assertEquals(0, Platform.selected);
        Game.key(Game.SOFT2);
        assertEquals(1, GameCanvas.screen);
    }
}
