/*
 * Checks, through Game, where walls, slopes, platforms and breakable tiles leave the player on
 * stages 1, 3, 5 and 6, reading pixel positions from the player and tiles from TileMap. Tile
 * column or row n starts at pixel n << 4, so teleport(30, 4) puts posY at 64.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import world.TileMap;

/** Tile collision in play, on the game's own maps. */
public class CollisionTest {

    @Test
    public void wallsStopAndCrackedFloorDropsThroughOnDown() throws Exception {
        Game.toMenu();
        Game.play(1);
        Player p = GameScreen.player;
        Game.hold(Game.LEFT, 20);
        // From the start at x 32, holding left stops the player at 16, one tile from the map's
        // edge.
        assertEquals(16, p.posX);
        assertEquals(64, p.posY);

        Game.teleport(30, 4);
        Game.frames(3);
        assertEquals(64, p.posY);
        assertEquals(8, TileMap.getTile(30, 5));
        // Down clears tile (30, 5) to 255, and the player drops 32 pixels, from 64 to 96.
        Game.hold(Game.DOWN, 15);
        assertEquals(255, TileMap.getTile(30, 5));
        assertEquals(96, p.posY);
    }

    @Test
    public void slopesCarryThePlayerUpAndDown() throws Exception {
        Game.toMenu();
        Game.play(3);
        Player p = GameScreen.player;
        Game.teleport(26, 6);
        display().keyPressed(Game.RIGHT);
        // Right is held until a position is reached, not for a frame count; past x 528 the player
        // stands one row higher, at 80.
        Game.waitFor(() -> p.posX > 33 << 4);
        assertEquals(80, p.posY);
        Game.waitFor(() -> p.posX > 48 << 4);
        display().keyReleased(Game.RIGHT);
        Game.frames(10);
        assertEquals(96, p.posY);
    }

    @Test
    public void platformsCarryAFallingPlayer() throws Exception {
        Game.toMenu();
        Game.play(5);
        Player p = GameScreen.player;
        Game.teleport(50, 3);
        Game.waitFor(() -> p.onGround);
        // 128 is one tile above the top of row 9, at 144.
        assertEquals((9 << 4) - 16, p.posY);
    }

    @Test
    public void onlyTheTankBreaksCrackedWalls() throws Exception {
        Game.toMenu();
        Game.play(6);
        Player p = GameScreen.player;
        Game.teleport(77, 6);
        Game.hold(Game.RIGHT, 30);
        // On foot the player stops at 1264, one tile short of column 80, and that tile stays 6.
        assertEquals((80 << 4) - 16, p.posX);
        assertEquals(6, TileMap.getTile(80, 6));

        Game.teleport(10, 6);
        Game.frames(5);
        // Key code '0' is 48, the keypad's 0 key.
        Game.key('0');
        assertTrue(p.mounted);
        Game.teleport(38, 6);
        Game.hold(Game.RIGHT, 40);
        for (int row = 1; row <= 6; row++) {
            assertEquals(255, TileMap.getTile(40, row));
        }
        assertTrue(p.posX > 40 << 4);
    }

    private static org.microemu.DisplayAccess display() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
