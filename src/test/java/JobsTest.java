/*
 * Each test drives one job of the game through Game: it starts the MIDlet afresh, presses keys,
 * and asserts on static state of GameCanvas, GameScreen, the menus and the player, read directly
 * or through Game.get by reflection. Most tests start with a cleared record store; those passing
 * false keep what an earlier run saved. Tests that touch the online table run a ScoreboardServer
 * on Game.PORT, the port Game.start puts into the scoreboard URL, and stop it in a finally block
 * so the next test can bind the port.
 */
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
        // Returns only once screen 51 shows and loading has ended.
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
        // Soft key 1 turns music on and soft key 2 turns it off; both answers lead to the main
        // menu, screen 1.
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
        // The selection starts on item 0, so two downs reach 2.
        assertEquals(2, ListMenu.selected());
        Game.key(Game.UP);
        assertEquals(1, ListMenu.selected());
    }

    @Test
    public void helpPagesForwardAndBack() throws Exception {
        Game.toMenu();
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(4, GameCanvas.screen);
        // Up and down page the help through Platform.selected; soft key 2 leaves it for the menu.
        assertTrue(Platform.canNext());
        Game.key(Game.DOWN);
        assertEquals(1, Platform.selected);
        Game.key(Game.UP);
        assertEquals(0, Platform.selected);
        Game.key(Game.SOFT2);
        assertEquals(1, GameCanvas.screen);
    }

    @Test
    public void highScoresShowAndFetchTheOnlineTable() throws Exception {
        ScoreboardServer server = new ScoreboardServer(Game.PORT);
        try {
            // The server gets a submit for ACE with 420; before soft key 1 fetches, the first name
            // is still "pixel".
            server.answer(Scoreboard.query("op=submit&key=k&name=ACE&score=420&text=000420"));
            Game.toMenu();
            Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
            assertEquals(59, GameCanvas.screen);
            assertEquals("pixel", ((String[]) Game.get("names"))[0]);
            Game.key(Game.SOFT1);
            Game.waitFor(() -> GameCanvas.screen == 59);
            assertEquals("ACE", ((String[]) Game.get("names"))[0]);
            assertEquals(420, ((int[]) Game.get("scores"))[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void optionsToggleAndStepTheVolume() throws Exception {
        Game.toMenu();
        // The fourth menu item opens the options, whose first entry is "Rank list".
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("Rank list", ListMenu.items[0].toString());
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(Boolean.FALSE, Game.get("vibrationOn"));
        assertEquals("Vibration: No", ListMenu.items[1].toString());
        // a toggle builds the menu again, with the selection back on top
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        // Music was off from the prompt answer in toMenu, so this toggle turns it on.
        assertEquals(Boolean.TRUE, Game.get("musicOn"));
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN);
        // Volume starts at 60 from Game.start, and each press gives the next value here, wrapping
        // from 100 to 20.
        int[] steps = {100, 20, 40, 60};
        for (int volume : steps) {
            Game.key(Game.FIRE);
            assertEquals(volume, Game.get("soundVolume"));
        }
        // At volume 60 the label shows three bars.
        assertEquals("Volume: |||", ListMenu.items[3].toString());
        Game.key(Game.SOFT2);
        assertEquals("Start", ListMenu.items[0].toString());
    }

    @Test
    public void rankListShowsRanksAndSavesTheNameOnline() throws Exception {
        ScoreboardServer server = new ScoreboardServer(Game.PORT);
        try {
            Game.toMenu();
            // A fresh store has no ranks, so the list holds one placeholder entry.
            Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
            assertEquals(96, GameCanvas.screen);
            assertEquals("No ranks yet", ListMenu.items[0].toString());
            ((boolean[]) Game.get("achievements"))[2] = true;
            Game.keys(Game.SOFT2, Game.FIRE);
            assertEquals("Time traveller", ListMenu.items[2].toString());
            Game.key(Game.SOFT1);
            assertEquals(93, GameCanvas.screen);
            // Keys '4' and '2' type the name "42"; soft key 1 sends it and returns to the list
            // once the server has answered.
            Game.keys('4', '2', Game.SOFT1);
            Game.waitFor(() -> GameCanvas.screen == 96);
            assertEquals("42", Game.get("playerName"));
            assertEquals("2;", server.ranks.get("42"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stageSelectStartsOnlyUnlockedStages() throws Exception {
        Game.toMenu();
        // Stage 2 is still locked on a fresh store, so selecting it leaves stage select on screen
        // 54.
        Game.keys(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(54, GameCanvas.screen);
        Game.keys(Game.UP, Game.FIRE);
        assertEquals(53, GameCanvas.screen);
        // Stage 1 opens its story scene, screen 53, at world 1, level 1.
        assertEquals(1, GameCanvas.getWorld());
        assertEquals(1, GameCanvas.getLevel());
    }

    @Test
    public void storyScenePagesSkipsAndTheEndingChecksTheScore() throws Exception {
        Game.toMenu();
        Game.keys(Game.FIRE, Game.FIRE);
        assertEquals(53, GameCanvas.screen);
        assertTrue(Platform.canNext());
        Game.key(Game.FIRE);
        assertEquals(1, Platform.selected);
        Game.key(Game.SOFT2);
        Game.waitFor(() -> GameCanvas.screen == 2);
        // With world 1 and level 1 the string is "/m1" + "0", that is "/m10".
        assertEquals("/m10", "/m" + GameCanvas.getWorld() + (GameCanvas.getLevel() - 1));

        Game.toMenu();
        Game.play(7);
        // digits[5] is the tens digit, since [6] holds the units, so 3 there makes the score 30.
        GameScreen.player.digits[5] = 3;
        Game.teleport(27, 46);
        Game.waitFor(() -> GameCanvas.screen == 92);
        Game.frames(8);
        Game.key(Game.FIRE);
        // After stage 7's ending board the story scene of world 4 follows; skipping it reaches the
        // score check.
        Game.waitFor(() -> GameCanvas.screen == 53);
        assertEquals(4, GameCanvas.getWorld());
        Game.key(Game.SOFT2);
        assertEquals(94, GameCanvas.screen);
        assertEquals(30, Game.get("lastScore"));
    }

    @Test
    public void playWalksJumpsShootsScoresAndShowsMessages() throws Exception {
        Game.toMenu();
        Game.play(1);
        Player p = GameScreen.player;
        assertEquals(32, p.posX);
        assertEquals(64, p.posY);
        // Up is held for eight frames while the lowest posY is tracked, to catch the top of the
        // jump.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.UP);
        int top = p.posY;
        for (int i = 0; i < 8; i++) {
            Game.frames(1);
            top = Math.min(top, p.posY);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.UP);
        assertTrue(top < 64);
        Game.frames(10);
        assertEquals(64, p.posY);

        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.RIGHT);
        // Walking right is held until the message board opens, then the test pages through its
        // three messages.
        Game.waitFor(() -> (Boolean) Game.get("boardMode"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.RIGHT);
        assertTrue(p.posX > 64);
        for (int message = 1; message <= 3; message++) {
            assertEquals(message, Game.get("messageNumber"));
            Game.frames(6);
            // The six frames before each press let the board take the next key.
            Game.key(Game.FIRE);
        }
        assertEquals(Boolean.FALSE, Game.get("boardMode"));

        Game.hold(Game.RIGHT, 45);
        assertEquals(4, p.health);
        Game.teleport(30, 4);
        Game.key(Game.FIRE);
        assertEquals(7, p.ammo[0]);
        // The player fires every ten frames, up to twenty times, until the tens digit turns; one
        // hit leaves it at 1, a score of 10.
        for (int i = 0; i < 20 && p.digits[5] == 0; i++) {
            Game.frames(10);
            Game.key(Game.FIRE);
        }
        assertEquals(1, p.digits[5]);
    }

    @Test
    public void exitLeadsToTheNextLevelWithTheRankOnceAndSaves() throws Exception {
        Game.toMenu();
        Game.play(1);
        Game.teleport(123, 6);
        // Reaching the exit at column 123 passes through screen 60 and then 92.
        Game.waitFor(() -> GameCanvas.screen == 60);
        Game.waitFor(() -> GameCanvas.screen == 92);
        Game.waitFor(() -> (Boolean) Game.get("boardMode"));
        assertEquals("New rank: Rookie", ((StringBuffer[]) Game.get("messages"))[0].toString());
        Game.frames(6);
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screen == 2);
        assertEquals(2, GameCanvas.getLevel());
        // Settings.read gives what was saved: level 2 unlocked and achievement 0 set.
        assertEquals(2, Settings.read().unlockedLevel);
        assertTrue(Settings.read().achievements[0]);

        // A restart that keeps the store; soft key 2 answers the prompt, as toMenu would, but
        // without waiting for the menu.
        Game.start(false);
        Game.key(Game.SOFT2);
        Game.play(1);
        Game.teleport(123, 6);
        Game.waitFor(() -> GameCanvas.screen == 92);
        // No board stops the way this time: the rank is granted only once, so play moves on to
        // level 2 by itself.
        Game.waitFor(() -> GameCanvas.screen == 2);
        assertEquals(2, GameCanvas.getLevel());
        assertEquals(Boolean.FALSE, Game.get("boardMode"));
    }

    @Test
    public void deathRunsTheBannerAndANewBestIsEnteredAndSent() throws Exception {
        ScoreboardServer server = new ScoreboardServer(Game.PORT);
        try {
            Game.toMenu();
            Game.play(1);
            Player p = GameScreen.player;
            // A tens digit of 5 makes the score at death 50.
            p.digits[5] = 5;
            Game.teleport(10, 9);
            Game.waitFor(() -> p.dead);
            Game.frames(5);
            assertEquals(2, GameCanvas.screen);
            // Five frames after death the game is still in play with the hurt timer counting,
            // before the score check.
            assertTrue(p.hurtTimer < 48 && p.hurtTimer > 9);
            Game.waitFor(() -> GameCanvas.screen == 94);
            assertEquals(50, Game.get("lastScore"));
            Game.key(Game.SOFT1);
            assertEquals(95, GameCanvas.screen);
            // The keys '2', '2', '2', '3' give the name that the server's table then holds as
            // "CD".
            Game.keys('2', '2', '2', '3', Game.SOFT1);
            Game.waitFor(() -> GameCanvas.screen == 1);
            assertEquals("CD", server.table.get(0)[0]);
            assertEquals("50", server.table.get(0)[1]);
            Game.key(Game.FIRE);
            // Fire on the menu now opens stage select, screen 54.
            assertEquals(54, GameCanvas.screen);
        } finally {
            server.stop();
        }
    }

    @Test
    public void backInPlayReturnsToTheMenuAndStartContinues() throws Exception {
        Game.toMenu();
        Game.play(1);
        Game.hold(Game.RIGHT, 5);
        int x = GameScreen.player.posX;
        // Soft key 2 in play goes to the menu; fire resumes at the same x on level 1.
        Game.key(Game.SOFT2);
        assertEquals(1, GameCanvas.screen);
        Game.key(Game.FIRE);
        assertEquals(2, GameCanvas.screen);
        assertEquals(x, GameScreen.player.posX);
        assertEquals(1, GameCanvas.getLevel());
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Game.toMenu();
        // This opens the options, turns vibration off and goes back to the main menu; four downs
        // then reach the fifth item.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.SOFT2);
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        // press rather than key, since key waits for frames that an ended MIDlet may not run.
        Game.press(Game.FIRE);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Startup));
        assertTrue(GameCanvas.loading);
        assertFalse(Settings.read().vibrationOn);
    }

    @Test
    public void settingsPersistToTheNextStart() throws Exception {
        Game.toMenu();
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.SOFT2);
        // Soft key 2 on the main menu ends the MIDlet as well.
        Game.press(Game.SOFT2);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Startup));
        Game.start(false);
        // Game.start sets both flags to true before the MIDlet starts, so false here can only come
        // from the saved settings.
        assertEquals(Boolean.FALSE, Game.get("vibrationOn"));
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
    }

    @Test
    public void pauseAndResumeKeepTheGame() throws Exception {
        Game.toMenu();
        Game.play(1);
        Game.hold(Game.RIGHT, 5);
        int x = GameScreen.player.posX;
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        // The tick is read after a settling pause, and must not change while the MIDlet is paused.
        int tick = GameCanvas.getTick();
        Thread.sleep(300);
        assertEquals(tick, GameCanvas.getTick());
        MIDletBridge.getMIDletAccess().startApp();
        Game.frames(3);
        assertEquals(2, GameCanvas.screen);
        assertEquals(x, GameScreen.player.posX);
        // After resuming, play continues where it stopped, without a reload.
        assertFalse(GameCanvas.loading);
    }

    @Test
    public void musicPlaysTheTrackOfTheScreen() throws Exception {
        Game.start(true);
        Game.key(Game.SOFT1);
        sound.AudioPlayer audio = (sound.AudioPlayer) Game.get("audioPlayer");
        // Track 0 plays from the menu once music is on.
        assertEquals(0, Game.get("currentTrack"));
        assertEquals(javax.microedition.media.Player.STARTED, audio.mediaPlayer.getState());
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        // Turning music off stops the track, and AudioPlayer.stop clears mediaPlayer.
        assertNull(audio.mediaPlayer);
        // The toggle puts the selection back on top, so the same two downs reach music again and
        // turn it on.
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(javax.microedition.media.Player.STARTED, audio.mediaPlayer.getState());
        // The three ups return the selection to the top, where play expects Start.
        Game.keys(Game.SOFT2, Game.UP, Game.UP, Game.UP);
        Game.play(1);
        assertEquals(1, Game.get("currentTrack"));
        assertEquals(javax.microedition.media.Player.STARTED, audio.mediaPlayer.getState());
        assertEquals(60, audio.volume);
    }
}
