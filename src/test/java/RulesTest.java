import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import common.NameEntry;
import common.Platform;
import common.SpriteList;
import engine.GameCanvas;
import menu.Hud;
import menu.ListMenu;
import online.HighScoreTable;
import online.RankTable;
import online.RecordStore2;

/** The rules the jobs rest on, each taken alone, with the game loaded and its loop stopped. */
public class RulesTest {

    @BeforeClass
    public static void loadTheGameAndStopItsLoop() throws Exception {
        Game.start(true);
        GameCanvas.pause();
        Thread.sleep(200);
    }

    private static Object call(String method) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    @Test
    public void aKillAddsTenPointsAndCarriesThroughTheDigits() throws Exception {
        GameScreen.player.digits = new int[] {0, 0, 0, 0, 9, 9, 0};
        Actor soldier = new Actor(3, 3, 0, 0, 4);
        SpriteList effects = new SpriteList();
        assertTrue(soldier.takeHit(4, 0, effects, 1));
        assertArrayEquals(new int[] {0, 0, 0, 0, 9, 9, 0}, GameScreen.player.digits);
        assertTrue(soldier.takeHit(4, 0, effects, 1));
        assertTrue(soldier.dying);
        assertArrayEquals(new int[] {0, 0, 0, 1, 0, 0, 0}, GameScreen.player.digits);
        assertEquals(2, effects.count);

        // the top digit wraps to 0 instead of carrying out
        GameScreen.player.digits = new int[] {9, 9, 9, 9, 9, 9, 0};
        new Actor(3, 3, 0, 0, 4).takeHit(0, 0, effects, 2);
        assertArrayEquals(new int[7], GameScreen.player.digits);
    }

    @Test
    public void onlyAMovingActiveActorTakesHits() throws Exception {
        SpriteList effects = new SpriteList();
        Actor pickup = new Actor(3, 3, 13, 0, 2);
        assertFalse(pickup.takeHit(4, 0, effects, 9));
        Actor boss = new Actor(3, 3, 0, 50, 4);
        assertFalse(boss.takeHit(4, 0, effects, 9));
        assertFalse(boss.dying);
        boss.takeHit(0, 5, effects, 0);
        assertEquals(5, boss.frame);
    }

    @Test
    public void hitsCostHealthThenShieldAndBelowZeroKill() throws Exception {
        GameScreen.particles = new SpriteList();
        Player p = new Player(21);
        p.reset();
        assertTrue(p.takeHit(3));
        assertEquals(0, p.health);
        assertFalse(p.dead);
        assertFalse(p.takeHit(1));
        p.hurtTimer = 0;
        p.invincibleTimer = 5;
        assertFalse(p.takeHit(1));
        p.invincibleTimer = 0;
        assertTrue(p.takeHit(1));
        assertTrue(p.dead);
        assertEquals(48, p.hurtTimer);
        assertEquals(1, GameScreen.particles.count);

        p.reset();
        p.setMounted(true);
        assertTrue(p.takeHit(5));
        assertEquals(47, p.shield);
        assertEquals(3, p.health);
        p.hurtTimer = 0;
        p.shield = 0;
        p.takeHit(1);
        assertTrue(p.dead);
        assertFalse(p.mounted);
    }

    @Test
    public void hitboxesTouchingAtAnEdgeCollide() {
        Hitbox shot = new Hitbox(1, (byte) 0, 10, 20, 1, 0);
        assertTrue(shot.intersects(18, 25, 0, 0, 1));
        assertTrue(shot.intersects(5, 15, 5, 5, 1));
        assertFalse(shot.intersects(19, 20, 5, 5, 1));
        assertFalse(shot.intersects(10, 26, 5, 5, 1));
        assertFalse(new Hitbox(0, (byte) 0, 10, 20, 1, 0).intersects(10, 20, 5, 5, 1));
        Hitbox blast = new Hitbox(1, (byte) 5, 100, 100, 0, 0);
        assertTrue(blast.intersects(52, 84, 0, 0, 1));
        assertFalse(blast.intersects(51, 84, 0, 0, 1));
    }

    @Test
    public void effectsEndAfterTheirFramesAndWaitWhilePaused() throws Exception {
        SpriteList particles = new SpriteList();
        GameScreen.particles = particles;
        particles.add(new Effect(0, 0, 0));
        particles.add(new Effect(0, 0, 2));
        for (int tick = 1; tick <= 9; tick++) {
            call("updateSprites");
            assertEquals(tick >= 6, particles.items[0] == null);
            assertEquals(tick >= 9, particles.items[1] == null);
        }
        particles.add(new Effect(0, 0, 0));
        Game.set("paused", true);
        for (int tick = 0; tick < 10; tick++) {
            call("updateSprites");
        }
        assertNotNull(particles.items[0]);
        Game.set("paused", false);
        particles.update();
        assertEquals(1, particles.count);
    }

    @Test
    public void settingsAreSavedAndLoadedInTheRecordOrder() throws Exception {
        Game.set("lastScore", 1230);
        ((int[]) Game.get("scores"))[4] = 77;
        ((String[]) Game.get("names"))[4] = "zed";
        Game.set("playerName", "ANN");
        Game.set("musicOn", false);
        Game.set("soundVolume", 40);
        Game.set("vibrationOn", false);
        Game.set("unlockedLevel", 5);
        ((boolean[]) Game.get("achievements"))[6] = true;
        call("saveSettings");
        Settings saved = Settings.read();
        assertEquals(1230, saved.lastScore);
        assertEquals(77, saved.scores[4]);
        assertEquals("zed", saved.names[4]);
        assertEquals("ANN", saved.playerName);
        assertFalse(saved.musicOn);
        assertEquals(40, saved.soundVolume);
        assertFalse(saved.vibrationOn);
        assertEquals(5, saved.unlockedLevel);
        assertTrue(saved.achievements[6]);
        assertFalse(saved.achievements[0]);

        Game.set("soundVolume", 100);
        Game.set("unlockedLevel", 1);
        call("loadSettings");
        assertEquals(40, Game.get("soundVolume"));
        assertEquals(5, Game.get("unlockedLevel"));
    }

    @Test
    public void listsAndPagesStopAtTheirEnds() {
        new ListMenu();
        for (int i = 0; i < 3; i++) {
            ListMenu.add(new StringBuffer("item " + i), 0);
        }
        int row = GameCanvas.font.getHeight();
        ListMenu.setBounds(0, 40, 100, row * 2);
        ListMenu.moveUp();
        assertEquals(0, ListMenu.selected());
        ListMenu.moveDown();
        ListMenu.moveDown();
        ListMenu.moveDown();
        assertEquals(2, ListMenu.selected());
        assertEquals(2, ListMenu.lastIndex());
        assertEquals(40 + row, ListMenu.selectedY());

        Graphics g = Image.createImage(176, 220).getGraphics();
        g.setFont(GameCanvas.font);
        Hud.setArea(0, 0, 100, row * 2 + 6);
        Platform.reset();
        Platform.drawPanel(new StringBuffer("one two three four five six seven eight nine ten eleven twelve"), g, null, null);
        assertFalse(Platform.canPrev());
        int pages = 1;
        while (Platform.canNext()) {
            Platform.next();
            pages++;
        }
        assertTrue(pages > 1);
        assertTrue(Platform.canPrev());
        while (Platform.canPrev()) {
            Platform.prev();
        }
        assertEquals(0, Platform.scrolled);
    }

    @Test
    public void keypadNameEntryStepsLettersOnOneKey() throws Exception {
        NameEntry.start();
        NameEntry.type('2');
        NameEntry.type('2');
        NameEntry.type('2');
        assertEquals("C", NameEntry.text.toString());
        assertEquals(0, NameEntry.cursor());
        NameEntry.type('3');
        assertEquals("CD", NameEntry.text.toString());
        NameEntry.finish();
        NameEntry.type('3');
        assertEquals("CDD", NameEntry.text.toString());
        Thread.sleep(1100);
        NameEntry.type('3');
        assertEquals("CDDD", NameEntry.text.toString());
        NameEntry.type('x');
        assertEquals("CDDDX", NameEntry.text.toString());
        assertEquals(5, NameEntry.cursor());
        for (int i = 0; i < 9; i++) {
            NameEntry.type('y');
        }
        assertEquals(9, NameEntry.text.length());
    }

    @Test
    public void aRankSaveOpensThenWritesAndAFailureEndsTheWait() throws Exception {
        RecordStore2.open();
        RecordStore2.setKey("qwerty");
        RecordStore2.commit();
        ScoreboardServer server = new ScoreboardServer(Game.PORT);
        try {
            RankTable.save("A B", "1;");
            Game.waitFor(() -> RecordStore2.state == 1);
            assertEquals(1, RecordStore2.command);
            RecordStore2.reset();
            RankTable.save("A B", "1;");
            Game.waitFor(() -> RecordStore2.state == 1);
            assertEquals(7, RecordStore2.command);
            assertEquals(0, RecordStore2.status);
            assertEquals("1;", server.ranks.get("A B"));
            RecordStore2.finish();
        } finally {
            server.stop();
        }
        RecordStore2.reset();
        RankTable.save("A B", "1;");
        Game.waitFor(() -> RecordStore2.state == 1);
        assertEquals(7, RecordStore2.command);
        assertTrue(RecordStore2.status != 0);
        RecordStore2.reset();
        HighScoreTable.select(0);
        Game.waitFor(() -> RecordStore2.state == 1);
        assertEquals(2, RecordStore2.command);
        assertTrue(RecordStore2.status != 0);
    }
}
