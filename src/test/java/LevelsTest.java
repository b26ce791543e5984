/*
 * Plays each of the seven stages from the menu and walks the player over its whole map, checking
 * that the player first lands on the ground and that nothing is printed to System.out meanwhile.
 * Failed map and music loads print there, so an empty log means every load and frame ran quietly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import engine.GameCanvas;
import world.TileMap;

/** Every level loads from its map and plays through, with its actors, without an error. */
public class LevelsTest {

    @Test
    public void everyLevelLoadsAndRunsWithoutAnError() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            for (int stage = 1; stage <= 7; stage++) {
                Game.toMenu();
                // Output is captured only after the menu is reached, so only stage output counts.
                System.setOut(new PrintStream(log, true));
                Game.play(stage);
                Game.frames(3);
                assertTrue("stage " + stage, GameScreen.player.onGround);
                // The walk jumps to every eighth row and column and stops early if play ends.
                for (int row = 0; row < TileMap.rows && GameCanvas.screen == 2; row += 8) {
                    for (int col = 2; col < TileMap.cols - 4 && GameCanvas.screen == 2; col += 8) {
                        // past the boards, alive, so that the whole map is walked
                        Game.set("boardMode", false);
                        GameCanvas.redraw = true;
                        GameScreen.player.health = 3;
                        GameScreen.player.dead = false;
                        Game.teleport(col, row);
                        Game.frames(3);
                    }
                }
                System.setOut(out);
                // Any printed line, such as "missing map", fails the stage.
                assertEquals("stage " + stage, "", log.toString());
            }
        } finally {
            System.setOut(out);
        }
    }
}
