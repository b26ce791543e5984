import common.NameEntry;
import common.Platform;
import common.ProgressBar;
import common.SaveFile;
import common.SpriteList;
import engine.GameCanvas;
import menu.Hud;
import menu.ListMenu;
import menu.SoftKeyBar;
import online.HighScoreTable;
import online.RankTable;
import online.RecordStore2;
import sound.AudioPlayer;
import world.TileMap;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    /** Tile map */
    private static TileMap tileMap;
    /** Main player reference */
    public static Player player;
    /**
     * Kept from the constructor; the exit paths call its showEndAd, and initLevel passes it to
     * TileMap.load.
     */
    private static Startup startup;
    /**
     * Slot 0 is scratch text rewritten by many screens (help page, volume label, padded score,
     * typed name, board and story text); slots 1 to 18 hold the '/loc' texts cached by initGame
     * and are read as softkey labels and headings.
     */
    private static StringBuffer[] messages = new StringBuffer[19];
    /**
     * Slots 1 to 6 are filled from the '/trx' texts in initNames; slot 0 is not assigned here.
     */
    private static StringBuffer[] menuLabels = new StringBuffer[7];
    /** Text shown at the bottom of the screen while {@link #messageTimer} runs */
    private StringBuffer label;
    /** Frames left to show {@link #label} */
    private static int messageTimer;
    // Screen shown once the transition (screen 60) has finished
    private static int nextScreen;
    /**
     * 0 for the main menu and 1 for options; buildMenu picks the item set from it, and screen 1
     * uses it to decide what the selected index and the back key mean.
     */
    private int menuKind;
    /**
     * Title image loaded from '/tit' in initGame and drawn near the top of most menu screens.
     */
    private static Image background;
    /** True while the board screen is shown instead of gameplay */
    private static boolean boardMode;
    /** While set, projectiles stand still and confirming the board screen loads the next message */
    private static boolean paused;
    /** Number of the "/rpg" message shown on the board screen */
    private static int messageNumber;
    /** Frames for which the background flashes red */
    private static int flashCount;
    /** Horizontal screen offset of the map view, in pixels */
    private static int offsetX;
    /** Vertical screen offset of the map view, in pixels */
    private static int offsetY;
    /** Red component of the flash colour */
    private static int colorR;
    /**
     * Green and blue components, used only by the gradient loops of the story scenes in screen 53.
     */
    private static int colorG;
    private static int colorB;
    /** Step added to {@link #colorR} each frame */
    private static int colorStep;
    /** Set to return to the menu */
    private boolean gameOver;
    private boolean waiting;
    private static int timer;
    /**
     * Current story page; setupStage sets it equal to lastScenePage, so one confirm past the last
     * panel of the page text leaves the scene.
     */
    private static int scenePage;
    /**
     * Last page of the current story scene; screen 53 leaves the scene once scenePage passes it.
     */
    private static int lastScenePage;
    /**
     * Digit that followed a leading '&' in the last '/ani' text, or -1 when there was none;
     * loadAnimation vibrates and stops the music when it is 9.
     */
    private static int animId;
    /**
     * Six-slot arrays for the story scenes: setupStage seeds them per world and screen 53 reads
     * them as speeds, frame columns and sprite positions, with a different meaning in each world.
     */
    private static int[] columns;
    private static int[] positionY;
    private static int[] positionX;
    /**
     * Best score so far; saved first in the record, shown on the score screen and compared by
     * checkHighScore, where an equal score also counts as a new best.
     */
    private static int lastScore;
    /**
     * Digits of the latest best score, most significant at index 0, written by checkHighScore.
     */
    private static int[] sceneValues;
    /**
     * Index of the next character slot in messages[0] on the keypad screen (93); it stays between
     * 0 and 8 because the text is padded to 9 characters before that screen opens.
     */
    private static int cursorPos;
    /** Sprite sheets */
    private static Image[] images;
    /** Particle system manager */
    static SpriteList particles;
    /** Actor (enemy/collectible) list */
    private static SpriteList actors;
    /** Projectile list currently in flight */
    private static SpriteList bullets;
    /** Camera x, eased towards the target */
    private static int cameraX;
    /** Camera y, eased towards the target */
    private static int cameraY;
    /** Camera target x */
    private static int cameraTargetX;
    /** Camera target y */
    private static int cameraTargetY;
    private static int stageTimer;
    private static int stageStep;
    private static int stageFlags;
    /**
     * Created in initGame; setTrack, the music toggle and the volume option drive it.
     */
    private static AudioPlayer audioPlayer;
    /**
     * Saved with the settings; when false, setTrack stops playback without loading a track.
     */
    private static boolean musicOn = true;
    /**
     * Volume level cycled by the options menu through 20, 40, 60 and 100; buildMenu draws one to
     * four bars for these values and none for any other.
     */
    private static int soundVolume = 60;
    // -1 = nothing loaded
    private static int currentTrack = -1;
    /**
     * When false, the vibration calls in loadAnimation and in the actor of kind 8 are skipped.
     */
    private static boolean vibrationOn = true;
    /**
     * Created by initNames on first use and reset on later calls; the score and rank tables are
     * built on it.
     */
    private static RecordStore2 recordStore;
    /**
     * Created once in initNames; its static methods send and read the online score list.
     */
    private static HighScoreTable highScores;
    /**
     * Created once in initNames; its save method sends the player name with the unlocked ranks.
     */
    private static RankTable rankings;
    /**
     * Screen that opened the keypad screen; 96 means the rank list, which makes confirm on screen
     * 93 send ranks and makes a finished request of command 7 return to the rank list.
     */
    private static int previousState;
    /**
     * Name typed on screen 93 and saved with the settings; screens 94 and 96 start editing from
     * it.
     */
    private static String playerName;
    /**
     * Both arrays are created with six slots by initNames, but only slots 0 to 4 are read, saved
     * or shown.
     */
    private static int[] scores;
    private static String[] names;
    /**
     * One flag per rank title; set by unlockRank, saved as seven booleans, and listed with style 0
     * when set and style 2 when not.
     */
    private static boolean[] achievements = new boolean[7];
    private static StringBuffer[] rankTitles = new StringBuffer[7];
    /**
     * Highest stage select entry that can be started; read from the record (a negative value
     * becomes 1) and raised by one on each enterGame.
     */
    private static int unlockedLevel;
    /**
     * Number of the top visible row on the stage select list; the draw loop also advances it row
     * by row, so it is recomputed before each draw.
     */
    private int firstVisible;
    /**
     * Highlighted entry on the stage select list, kept between 1 and 7.
     */
    private int selectedLevel;
    /**
     * Rows that fit between the heading and the softkey line, at most 6.
     */
    private int visibleRows;
    /**
     * Height used to work out visibleRows; the rows themselves are drawn 21 px apart.
     */
    private int rowHeight;

    /**
     * Only stores the owner; every other field stays unset until initGame runs.
     */
    public GameScreen(Startup app) {
        startup = app;
    }

    /**
     * Loads the shared images, creates the helpers and sprite lists, caches the texts and reads
     * the settings, then starts on the loading screen (3). The tick, world and level are zeroed
     * because the loading screen sends any world below 1 to the sound prompt (51).
     */
    public final void initGame() {
        // Slots used below include 0 (current character or backdrop sheet), 1 (status icons), 3, 5
        // (projectiles and muzzle flash), 7, 9 and 11; the loading screen, level setup and story
        // setup refill them.
        images = new Image[17];
        // These helpers are constructed and not kept; later code reaches them only through their
        // static members.
        new ProgressBar();
        new Hud();
        // The player is static and reused across levels; reset restores it before the first game.
        player = new Player(21);
        player.reset();
        new ListMenu();
        new SoftKeyBar();
        new Platform();
        new NameEntry();
        // Six-slot arrays used by the story scenes and by checkHighScore.
        sceneValues = new int[6];
        columns = new int[6];
        positionY = new int[6];
        positionX = new int[6];
        // The title, number sheet and border images stay loaded for the whole run.
        background = GameCanvas.loader.load("/tit");
        numberSheet = GameCanvas.loader.load("/nrs");
        border = GameCanvas.loader.load("/brdr");
        // The three sprite lists must exist before clearCaches or any frame touches them.
        actors = new SpriteList();
        bullets = new SpriteList();
        particles = new SpriteList();

        // Cache all location messages
        for (int i = 1; i < 19; i++) {
            // Slot 0 is left free for scratch text.
            messages[i] = new StringBuffer(loadText("/loc", i));
        }

        // initNames must come before loadSettings, because loadSettings writes into the score and
        // name arrays that initNames creates.
        initNames();

        audioPlayer = new AudioPlayer();

        // Values read here replace the defaults that initNames put in names and scores; with no
        // saved record the defaults are written back at once.
        loadSettings();

        setTick(0);
        setWorld(0);
        setLevel(0);
        screen = 3;
    }

    /**
     * Called once per frame: draws the current screen and handles its keys. Static screens paint
     * only while redraw is set and clear it afterwards, so a key handler sets redraw to repaint on
     * the next frame.
     */
    public final void runFrame() {
        Graphics g;
        int textY;

        switch (screen) {
            case 1:
                // === MAIN MENU ===
                g = graphics;
                // The clip is reset first because the previous screen may have left a small sprite
                // clip in place.
                g.setClip(0, 0, screenWidth, screenHeight);

                if (redraw) {
                    drawBackdrop();

                    // Draw title image
                    int titleX = (screenWidth >> 1) - 63;
                    // The title is placed 63 px left of centre at the top.
                    g.drawImage(background, titleX, 0, Graphics.TOP | Graphics.LEFT);

                    // Draw character sprite frame
                    int logoY = (screenHeight >> 1) - 12;
                    // A 21 by 28 window with the sheet moved 70 px left shows one character frame
                    // from images[0].
                    g.setClip(14, logoY, 21, 28);
                    g.drawImage(images[0], -70, logoY, Graphics.TOP | Graphics.LEFT);

                    // Draw selection arrow
                    int selectedItemWidth = font.stringWidth(ListMenu.items[ListMenu.selected()].toString());
                    // The arrow goes 2 px right of the centred label of the selected item; moving
                    // numberSheet 16 px up brings the arrow glyph into the 12 by 12 clip.
                    int arrowY = ListMenu.selectedY();
                    g.setClip((screenWidth >> 1) + (selectedItemWidth >> 1) + 2, arrowY, 12, 12);
                    g.drawImage(numberSheet, (screenWidth >> 1) + (selectedItemWidth >> 1) + 2, arrowY - 16, Graphics.TOP | Graphics.LEFT);

                    // Draw menu items
                    g.setColor(255, 255, 255);
                    ListMenu.draw(g);

                    // Reset clip and draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Both menus use messages[5] on the left; the right label is messages[15] on
                    // the main menu and messages[1] on options. The two flags show the up and down
                    // hints only when there is an item above or below the selection.
                    if (menuKind == 0) {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[5], messages[15], 0, 0xFFFFFF,
                                          ListMenu.selected() > 0, ListMenu.selected() < ListMenu.lastIndex());
                    } else {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[5], messages[1], 0, 0xFFFFFF,
                                          ListMenu.selected() > 0, ListMenu.selected() < ListMenu.lastIndex());
                    }

                    redraw = false;
                }

                // Up and down move the selection and request a repaint.
                if (upKey) {
                    upHandled = true;
                    ListMenu.moveUp();
                    redraw = true;
                }
                if (downKey) {
                    downHandled = true;
                    ListMenu.moveDown();
                    redraw = true;
                }

                // Back key - save and exit
                if (backKey) {
                    backHandled = true;
                    // On the main menu back saves and ends the application through the owner; on
                    // options it returns to the main menu.
                    if (menuKind == 0) {
                        saveSettings();
                        startup.showEndAd();
                    } else {
                        menuKind = 0;
                        buildMenu();
                    }
                }

                // OK/Action - execute menu action
                if (okKey || altKey) {
                    // OK and the alternate key both confirm; only the key that was pressed is
                    // marked as handled.
                    if (okKey) okHandled = true; else altHandled = true;

                    if (menuKind == 0) {
                        // Main menu
                        int selected = ListMenu.selected();
                        // Main menu items by index: 0 start or continue, 1 help, 2 high scores, 3
                        // options, 4 exit, matching the five '/mnu' texts of buildMenu.
                        if (selected == 0) {
                            // START
                            if (!hasSave) {
                                // No save yet - level select
                                images[3] = GameCanvas.loader.load("/mslct");
                                // Stage select starts on entry 1; its names are the eight '/age'
                                // texts put in the list here.
                                selectedLevel = 1;

                                ListMenu.clear();
                                for (int i = 1; i < 9; i++) {
                                    ListMenu.add(new StringBuffer(loadText("/age", i)), 0);
                                }

                                // Rows are drawn 21 px apart, so the row height used for the fit
                                // is never below 21.
                                rowHeight = GameCanvas.font.getHeight();
                                if (rowHeight < 21) rowHeight = 21;

                                screen = 54;
                            } else {
                                // Continue game
                                images[0] = GameCanvas.loader.load("/soldier");
                                // Continue keeps the current world, level and map and goes
                                // straight to play with the world music restarted.
                                images[3] = GameCanvas.loader.load("/mslct");

                                setTrack(1, true);
                                screen = 2;
                            }
                            redraw = true;
                        } else if (selected == 1) {
                            // HELP TEXT
                            Hud.setArea(0, 0, screenWidth, screenHeight - (font.getHeight() << 1));
                            // The help panel uses the full width and leaves two text lines at the
                            // bottom for the softkeys; its text is '/loc' entry 7 and paging
                            // starts from Platform.reset.
                            Hud.textColor = 0xFFFFFF;
                            Hud.shadowColor = 0;

                            Platform.reset();
                            Platform.index = -1;
                            messages[0] = new StringBuffer(loadText("/loc", 7));
                            screen = 4;
                            redraw = true;
                        } else if (selected == 2) {
                            // HIGH SCORES
                            Hud.setArea(20, (font.getHeight() << 1) - 4, screenWidth - 40, font.getHeight() * 5);
                            // This Hud area is five text lines high starting two lines down; the
                            // score screen itself draws from names and scores.
                            screen = 59;
                            redraw = true;
                        } else if (selected == 3) {
                            // OPTIONS
                            menuKind = 1;
                            // Switches the list to the options items and repaints.
                            buildMenu();
                        } else if (selected == 4) {
                            // EXIT
                            if (audioPlayer != null) audioPlayer.stop();
                            // The audio player is checked for null before stopping it; settings
                            // are saved before leaving.
                            saveSettings();
                            startup.showEndAd();
                        }
                    } else if (menuKind == 1) {
                        // Options menu
                        int selected = ListMenu.selected();
                        // Options items by index: 0 rank list, 1 vibration, 2 music, 3 volume, 4
                        // back.
                        if (selected == 0) {
                            // Rank list
                            ListMenu.clear();
                            // Every rank title is listed; unlocked ones get style 0 and locked
                            // ones style 2.
                            boolean anyUnlocked = false;
                            for (int i = 0; i < 7; i++) {
                                if (achievements[i]) {
                                    ListMenu.add(rankTitles[i], 0);
                                    anyUnlocked = true;
                                } else {
                                    ListMenu.add(rankTitles[i], 2);
                                }
                            }

                            // With no rank unlocked the list is replaced by the single '/loc' text
                            // 13.
                            if (!anyUnlocked) {
                                ListMenu.clear();
                                ListMenu.add(new StringBuffer(loadText("/loc", 13)), 0);
                            }

                            // The list sits 64 px above mid-screen; on screens taller than 195 px
                            // it is pushed down to at least 60 so the title image fits above. For
                            // a 208 px screen, 104 - 64 = 40 becomes 60.
                            int menuY = (screenHeight >> 1) - 64;
                            if (screenHeight > 195 && menuY < 60) {
                                menuY = 60;
                            }
                            ListMenu.setBounds(2, menuY, screenWidth - 4, screenHeight - (font.getHeight() + menuY));
                            screen = 96;
                            redraw = true;
                        } else if (selected == 1) {
                            // buildMenu rebuilds every options label, so the on or off suffix
                            // follows the new value.
                            vibrationOn = !vibrationOn;
                            buildMenu();
                        } else if (selected == 2) {
                            // MUSIC TOGGLE
                            musicOn = !musicOn;
                            // Turning music off stops playback; turning it on forces the title
                            // track to restart.
                            if (!musicOn) {
                                audioPlayer.stop();
                            } else {
                                setTrack(0, true);
                            }
                            buildMenu();
                        } else if (selected == 3) {
                            // VOLUME CONTROL
                            messages[0] = new StringBuffer(loadText("/mnu", 12));
                            if (musicOn) {
                                switch (soundVolume) {
                                    case 20:
                                        soundVolume = 40;
                                        messages[0].append("||");
                                        break;
                                    case 40:
                                        soundVolume = 60;
                                        messages[0].append("|||");
                                        break;
                                    case 60:
                                        soundVolume = 100;
                                        messages[0].append("||||");
                                        break;
                                    case 100:
                                        soundVolume = 20;
                                        messages[0].append("|");
                                        break;
                                }
                            } else {
                                messages[0].append(0);
                            }
                            // Only item 3 is replaced, so the list keeps its selection without a
                            // rebuild.
                            ListMenu.items[3] = messages[0];
                            redraw = true;
                            // The volume is passed on even when music is off.
                            audioPlayer.setVolume(soundVolume);
                        } else {
                            // Back to main menu
                            menuKind = 0;
                            // Index 4, or any index past it, goes back to the main menu.
                            buildMenu();
                        }
                    }
                }
                break;

            // All game logic and drawing for play happens in updateFrame.
            case 2:
                // === PLAY ===
                updateFrame();
                break;

            // Loading screen: draws the title and text, then loads one group of images per frame
            // by ProgressBar.stage until ProgressBar reports loading finished.
            case 3:
                // === LOADING SCREEN ===
                g = graphics;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Draw title image
                g.drawImage(background, (screenWidth >> 1) - 64, (screenHeight >> 1) - 54, Graphics.TOP | Graphics.LEFT);

                // The bar outline is 64 px wide, centred, and 18 px above the bottom.
                int barX = (screenWidth >> 1) - 32;
                int barY = screenHeight - 18;

                // Draw loading text
                g.setColor(255, 255, 255);
                drawCentered(messages[4].toString(), -1, (screenHeight >> 1) + 20);

                // When loading is finished the next screen is chosen from the world and level set
                // by initGame or by a later call.
                if (!ProgressBar.isLoading()) {
                    // Loading complete - transition
                    redraw = true;
                    // okHandled is set when OK is down and cleared otherwise, before leaving the
                    // loading screen.
                    if (okKey) {
                        okHandled = true;
                    } else {
                        okHandled = false;
                    }

                    // A world below 1 means a fresh start, so the sound prompt opens. Level 0
                    // plays the world's story through setupStage; any other level goes to screen
                    // 52 to start play.
                    if (getWorld() < 1) {
                        screen = 51;
                    } else if (getLevel() == 0) {
                        setupStage();
                    } else {
                        screen = 52;
                    }
                } else {
                    // Draw progress bar
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    // Two 3 px strips of barWidth pixels draw the fill inside the 64 by 6 outline.
                    g.fillRect(barX, barY + 1, ProgressBar.barWidth, 3);
                    g.setColor(80, 180, 255);
                    g.fillRect(barX, barY + 3, ProgressBar.barWidth, 3);
                    g.setColor(64, 64, 64);
                    g.drawRect(barX, barY, 64, 6);

                    // Load images for the current loading stage
                    if (ProgressBar.stage == 1) {
                        // Each stage loads only for world 0 and returns at once, so at most one
                        // stage's images load per frame; for other worlds these stages load
                        // nothing.
                        switch (getWorld()) {
                            case 0:
                                images[0] = GameCanvas.loader.load("/p31");
                                images[1] = GameCanvas.loader.load("/status");
                                break;
                        }
                        return;
                    }

                    if (ProgressBar.stage == 2) {
                        switch (getWorld()) {
                            case 0:
                                images[2] = GameCanvas.loader.load("/a00");
                                break;
                        }
                        return;
                    }

                    if (ProgressBar.stage == 3) {
                        switch (getWorld()) {
                            case 0:
                                images[4] = GameCanvas.loader.load("/a02");
                                images[5] = GameCanvas.loader.load("/bs");
                                break;
                        }
                        return;
                    }

                    if (ProgressBar.stage == 4) {
                        switch (getWorld()) {
                            case 0:
                                images[6] = GameCanvas.loader.load("/fx");
                                images[7] = GameCanvas.loader.load("/av01");
                                break;
                        }
                        return;
                    }

                    if (ProgressBar.stage == 5) {
                        switch (getWorld()) {
                            case 0:
                                images[8] = GameCanvas.loader.load("/a03");
                                images[9] = GameCanvas.loader.load("/a04");
                                break;
                        }
                        return;
                    }

                    if (ProgressBar.stage == 6) {
                        switch (getWorld()) {
                            case 0:
                                images[11] = GameCanvas.loader.load("/wrd");
                                break;
                        }
                        return;
                    }
                }
                break;

            // Help pages: Platform pages through messages[0] inside the Hud area set when help was
            // opened.
            case 4:
                // === HELP TEXT ===
                if (redraw) {
                    drawBackdrop();
                    g = graphics;

                    g.setColor(255, 255, 255);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    // images[7] and numberSheet are handed to the panel along with the text.
                    Platform.drawPanel(messages[0], g, images[7], numberSheet);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The up and down hints follow whether Platform has a page before or after the
                    // current one.
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 0, messages[2], messages[1], 0, 0xFFFFFF,
                                                  Platform.canPrev(), Platform.canNext());
                    redraw = false;
                }

                if (upKey && Platform.canPrev()) {
                    upHandled = true;
                    Platform.prev();
                    redraw = true;
                }
                if (downKey && Platform.canNext()) {
                    downHandled = true;
                    Platform.next();
                    redraw = true;
                }

                // The alternate key turns the page forward and leaves the help at the last page.
                if (altKey) {
                    altHandled = true;
                    if (Platform.canNext()) { Platform.next(); redraw = true; }
                    else showScreen();
                }

                // Back key - return to previous page or screen
                if (backKey) {
                    backHandled = true;
                    redraw = true;
                    // Back turns the page back, and at the first page returns to the menu.
                    if (Platform.canPrev()) {
                        Platform.prev();
                    } else {
                        showScreen();
                    }
                }
                break;

            // Sound prompt shown after loading when no world is set: the alternate key turns music
            // on and back turns it off, then the menu opens and starts the title track if music is
            // on.
            case 51:
                // === SOUND PROMPT ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawBackdrop();

                    int centerX = screenWidth >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, centerX - 60, 0, Graphics.TOP | Graphics.LEFT);

                    int animX = centerX - 12;
                    int animY = (screenHeight >> 1) - 12;
                    g.setClip(animX, animY, 24, 24);
                    // A 24 by 24 window shows one frame of images[7], taken 24 px into the sheet.
                    g.drawImage(images[7], animX - 24, animY, Graphics.TOP | Graphics.LEFT);

                    textY = (screenHeight >> 1) + 24;

                    // Draw text
                    g.setColor(255, 255, 255);
                    // messages[12] is the question, with messages[9] and messages[10] as the two
                    // softkey answers.
                    drawCentered(messages[12].toString(), -1, textY);

                    // Reset clip and draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[9], messages[10], 0, 0xFFFFFF,
                                      false, false);
                    redraw = false;
                }

                // A press already marked as handled is ignored here.
                if (altKey && !altHandled) {
                    altHandled = true;
                    redraw = true;
                    musicOn = true;
                    showScreen();
                }
                if (backKey && !backHandled) {
                    backHandled = true;
                    redraw = true;
                    musicOn = false;
                    showScreen();
                }
                break;

            // Level start: runs for one frame, then play begins on the next.
            case 52:
                // Start the game
                System.gc();
                // hasSave lets Start on the main menu continue instead of opening stage select.
                hasSave = true;
                setTick(99);
                // The background flash is cleared; colorStep 64 matches the step updateFrame
                // restores at the dark end of the flash.
                flashCount = 0;
                colorR = 0;
                colorStep = 64;
                // The world track is not restarted if it is already the current track.
                setTrack(1, false);

                screen = 2;
                redraw = true;
                // Progress is saved each time a level starts.
                saveSettings();
                break;

            // Story scene for the current world: each world draws its own animation every frame,
            // then the scene text loaded by loadAnimation is paged with OK.
            case 53: {
                // === STORY SCENE ===
                g = graphics;
                g.setClip(0, 0, screenWidth, screenHeight);

                // Worlds 1 and 3 draw their own frame and skip the letterbox bars
                scene: {
                    int particleX;
                    int particleY;

                    switch (getWorld()) {
                        case 1:
                            // The strip starts from a dark red and gets lighter towards the top.
                            colorR = 113;
                            colorG = 33;
                            colorB = 1;

                            // Rows of 8 px fill a 44 px column from the bottom up: a 208 px screen
                            // gives (208 - 4) / 8 = 25, so i runs 24 to 0 and rows go from y 194
                            // up to 2. Red rises by 2 per row, green every fourth row and blue
                            // only on row 0, each capped at 255.
                            for (int i = (screenHeight - 4) >> 3; --i >= 0;) {
                                g.setColor(colorR, colorG, colorB);
                                g.fillRect(2, 2 + (i << 3), 44, 8);

                                colorR += 2;
                                if (colorR > 255) colorR = 255;

                                if ((i % 4) == 0) colorG += 2;
                                if (colorG > 255) colorG = 255;

                                if ((i % 64) == 0) colorB += 2;
                                if (colorB > 255) colorB = 255;
                            }

                            // Draw scrolling sprites
                            for (int i = 2; --i >= 0;) {
                                // Two sprites rise by their columns speed each frame and wrap back
                                // below the screen at a new random x once they pass 16 px above
                                // the top.
                                particleX = positionX[i];
                                particleY = positionY[i];

                                g.setClip(particleX, particleY, 32, 16);
                                g.drawImage(images[0], particleX, particleY, Graphics.TOP | Graphics.LEFT);
                                positionY[i] -= columns[i];

                                if (positionY[i] < -16) {
                                    positionY[i] += screenHeight + 16;
                                    positionX[i] = randomRange(-24, 64);
                                }
                            }

                            // columns[5] starts at 48 from setupStage. While positive, a sprite
                            // moves 2 px down per frame from mid-screen and switches between two
                            // frames every four ticks.
                            if (columns[5] > 0) {
                                columns[5]--;
                                particleY = (screenHeight >> 1) + ((48 - columns[5]) << 1);
                                g.setClip(9, particleY, 28, 24);

                                if ((getTick() % 8) < 4) {
                                    g.drawImage(images[0], 9, particleY - 16, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(images[0], -19, particleY - 16, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                // Afterwards the counter keeps falling to -80 and a second sprite
                                // rises from the bottom edge at y = screenHeight + 2 * columns[5],
                                // so on a 208 px screen -40 gives 128 and -80 gives 48.
                                if (columns[5] > -80) columns[5]--;

                                particleY = (screenHeight >> 1) + ((screenHeight >> 1) + (columns[5] << 1));
                                g.setClip(9, particleY, 32, 50);
                                g.drawImage(images[0], -47, particleY, Graphics.TOP | Graphics.LEFT);
                            }

                            // Clear edges
                            g.setColor(0, 0, 0);
                            // Black over everything right of x 46 and a 2 px frame round the strip
                            // hide sprites drawn outside it.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(46, 0, screenWidth - 46, screenHeight);
                            g.fillRect(0, 0, 46, 2);
                            g.fillRect(0, 0, 2, screenHeight);
                            g.fillRect(0, screenHeight - 2, 44, 2);
                            break scene;

                        case 2:
                            // The strip's bottom edge is two text lines above the screen bottom.
                            particleY = screenHeight - (font.getHeight() << 1);

                            colorR = 42;
                            colorG = 64;
                            colorB = 144;

                            // Eight bands of 8 px go upwards from that edge; red rises by 12 per
                            // band, green drops every second band and blue every fourth, clamped
                            // to 0 to 255.
                            for (int i = 8; --i >= 0;) {
                                g.setColor(colorR, colorG, colorB);
                                g.fillRect(2, particleY - (i << 3), screenWidth - 4, 8);

                                colorR += 12;
                                if (colorR > 255) colorR = 255;

                                if ((i % 2) == 0) colorG -= 10;
                                if (colorG < 0) colorG = 0;
                                if ((i % 4) == 0) colorB -= 12;
                                if (colorB < 0) colorB = 0;
                            }

                            // Draw moving sprite
                            particleX = positionX[1];
                            // This sprite slides left 8 px per frame. Its frame column is
                            // columns[1]: set to 42 when it wraps back to centre after passing x
                            // -21, and to 63 once it is in the left quarter.
                            particleY = positionY[1];

                            g.setClip(particleX, particleY, 21, 26);
                            g.drawImage(images[0], particleX - columns[1], particleY, Graphics.TOP | Graphics.LEFT);

                            int landingY = screenHeight - (font.getHeight() << 1) - 35;
                            positionX[1] -= 8;

                            if (positionX[1] < -21) {
                                positionX[1] = (screenWidth >> 1) - 12;
                                positionY[1] = landingY;
                                columns[1] = 42;
                            } else if (positionX[1] < (screenWidth >> 2)) {
                                columns[1] = 63;
                            }

                            // Draw animated sprite in the middle
                            particleX = screenWidth >> 1;
                            // A second sprite stands at the centre and switches frames every four
                            // ticks.
                            particleY = screenHeight - (font.getHeight() << 1) - 35;
                            g.setClip(particleX, particleY, 21, 26);

                            if ((getTick() % 8) < 4) {
                                g.drawImage(images[0], particleX, particleY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(images[0], particleX - 21, particleY, Graphics.TOP | Graphics.LEFT);
                            }

                            // During the first 8 of every 16 ticks one effect of type 7 is added
                            // at a random spot near the sprite row.
                            if ((getTick() % 16) < 8) {
                                particles.add(new Effect(randomRange(0, screenWidth), particleY + randomRange(0, 46), 7));
                            }

                            // Draw random horizontal lines
                            g.setColor(255, 255, 255);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // Four white lines of random x and length are drawn in the sprite row
                            // each frame.
                            for (int i = 4; --i >= 0;) {
                                int lineY = particleY + randomRange(0, 46);
                                g.drawLine(randomRange(0, screenWidth), lineY, randomRange(8, 90), lineY);
                            }

                            // updateSprites advances and draws the effects added above.
                            updateSprites();
                            break;

                        case 3:
                            // Draw scrolling background
                            positionY[0] += 2;
                            // The background tile moves down 2 px per frame and wraps every 64 px;
                            // two more copies than whole tiles in the height are drawn so the
                            // strip has no gap.
                            if (positionY[0] > 64) positionY[0] -= 64;

                            particleY = -64 + positionY[0];
                            for (int i = (screenHeight >> 6) + 2; --i >= 0;) {
                                g.drawImage(images[3], 2, particleY, Graphics.TOP | Graphics.LEFT);
                                particleY += 64;
                            }

                            // The flying sprite rises 3 px per frame until it reaches y -32.
                            if (positionY[1] > -32) positionY[1] -= 3;

                            // columns[1] is its horizontal speed and columns[2] the change per
                            // frame; the speed swings between -4 and 4, so the sprite sways. From
                            // setupStage's -2 and 1 it goes -1, 0, 1, 2, 3, 4 and then turns back.
                            positionX[1] += columns[1];
                            columns[1] += columns[2];

                            if (columns[1] > 4) {
                                columns[1] = 4;
                                columns[2] = -1;
                            } else if (columns[1] < -4) {
                                columns[1] = -4;
                                columns[2] = 1;
                            }

                            particleX = positionX[1];
                            particleY = positionY[1];
                            g.setClip(particleX, particleY, 16, 15);
                            g.drawImage(images[9], particleX - 48, particleY - 45, Graphics.TOP | Graphics.LEFT);

                            // Every fourth tick two effects are added around the flying sprite,
                            // the second of type 3 or 4.
                            if ((getTick() % 4) == 0) {
                                particles.add(new Effect(particleX + randomRange(-16, 24), particleY + randomRange(-8, 16), 7));
                                particles.add(new Effect(particleX + randomRange(-16, 24), particleY + randomRange(-8, 16),
                                                        3 + randomRange(0, 1)));
                            }

                            // The walking figure rises 2 px per frame; its lower part comes from
                            // images[4], drawn 28 px under the body and 1 px further left.
                            positionY[3] -= 2;
                            particleX = positionX[3];
                            particleY = positionY[3];

                            g.setClip(particleX, particleY, 21, 28);
                            g.drawImage(images[0], particleX - 21, particleY, Graphics.TOP | Graphics.LEFT);

                            particleY += 28;
                            particleX -= 1;
                            g.setClip(particleX, particleY, 24, 12);
                            g.drawImage(images[4], particleX - 48, particleY - 58, Graphics.TOP | Graphics.LEFT);

                            updateSprites();

                            // Clear edges
                            g.setColor(0, 0, 0);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(46, 0, screenWidth - 46, screenHeight);
                            g.fillRect(0, 0, 46, 2);
                            g.fillRect(0, 0, 2, screenHeight);
                            g.fillRect(0, screenHeight - 2, 44, 2);
                            break scene;

                        case 4:
                            // Two text lines are kept at the bottom; the background strip sits 64
                            // px above that line.
                            particleY = screenHeight - (font.getHeight() << 1);

                            // Draw background strip
                            g.setClip(0, 0, screenWidth, screenHeight);
                            for (int i = (screenWidth >> 6) + 2, tileX = 0; --i >= 0; tileX += 64) {
                                g.drawImage(images[3], tileX, particleY - 64, Graphics.TOP | Graphics.LEFT);
                            }

                            // Draw ground tiles
                            int waterX = -(16 - (positionX[0] % 16));
                            // The ground tiles scroll with positionX[0]: for x 37, 37 % 16 = 5, so
                            // the row starts at -11. Two extra tiles cover the right edge.
                            int waterY = screenHeight - (font.getHeight() << 1) - 8;
                            for (int i = (screenWidth >> 4) + 2; --i >= 0;) {
                                g.setClip(waterX, waterY, 16, 16);
                                g.drawImage(TileMap.tiles[0], waterX, waterY, Graphics.TOP | Graphics.LEFT);
                                waterX += 16;
                            }

                            // First sprite, placed by setupStage to start off the right edge.
                            particleX = positionX[0];
                            particleY = positionY[0];
                            g.setClip(particleX, particleY, 21, 28);
                            g.drawImage(images[0], particleX - 21, particleY, Graphics.TOP | Graphics.LEFT);

                            updateSprites();

                            // columns[1] counts down from 108 while the second sprite is shown.
                            if (columns[1] > 0) {
                                columns[1]--;
                                particleX = positionX[1];
                                particleY = positionY[1];
                                g.setClip(particleX, particleY, 20, 24);
                                g.drawImage(images[4], particleX - 92, particleY - 58, Graphics.TOP | Graphics.LEFT);

                                // Both sprites move 4 px left per frame while the first is still
                                // right of x 35; the second then drifts 2 px more each frame.
                                if (positionX[0] > 35) {
                                    positionX[0] -= 4;
                                    positionX[1] -= 4;
                                }

                                positionX[1] -= 2;
                                // positionY[2] is a bobbing speed that swings between -4 and 4
                                // through columns[2], so the second sprite moves up and down.
                                positionY[1] += positionY[2];
                                positionY[2] += columns[2];

                                if (positionY[2] > 4) {
                                    positionY[2] = 4;
                                    columns[2] = -1;
                                } else if (positionY[2] < -4) {
                                    positionY[2] = -4;
                                    columns[2] = 1;
                                }

                                // Every fourth tick two effects are added round the second sprite.
                                if ((getTick() % 4) == 0) {
                                    waterX = positionX[1];
                                    particles.add(new Effect(waterX + randomRange(-16, 24), positionY[1] + randomRange(-8, 16), 7));
                                    particles.add(new Effect(waterX + randomRange(-16, 24), positionY[1] + randomRange(-8, 16),
                                                            3 + randomRange(0, 1)));
                                }
                            }
                            break;

                        // Worlds other than 1 to 4 draw no animation and no bars.
                        default:
                            break scene;
                    }

                    // Draw letterbox bars
                    g.setColor(0, 0, 0);
                    // Only worlds 2 and 4 reach the bars; they leave a 46 px window ending two
                    // text lines above the bottom, with 2 px side borders.
                    particleY = (screenHeight - 46) - (font.getHeight() << 1);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, particleY);
                    g.fillRect(0, particleY, 2, screenHeight - particleY);
                    g.fillRect(screenWidth - 2, particleY, 2, screenHeight - particleY);
                    g.fillRect(0, particleY + 46, screenWidth, screenHeight - (particleY + 46));
                }

                // Draw scene text
                g.setClip(0, 0, screenWidth, screenHeight);
                // Softkeys and text are drawn every frame, since the animation repaints the screen
                // each time.
                SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[2], messages[6], 0, 0xFFFFFF);
                g.setColor(255, 255, 255);
                g.setClip(0, 0, screenWidth, screenHeight);

                // The scene text is drawn in the Hud area set by setupStage.
                Platform.drawPanel(messages[0], g, null, numberSheet);
                if (okKey || altKey) {
                    if (okKey) okHandled = true; else altHandled = true;

                    // particles.update is called on each confirm, besides the per-frame
                    // updateSprites calls in the animations.
                    particles.update();
                    // Confirm turns the page; after the last page it moves to the next scene text,
                    // or past lastScenePage it leaves the scene: world 4 ends the run through
                    // checkHighScore, other worlds start their level with the world music.
                    if (Platform.canNext()) {
                        Platform.next();
                    } else if (++scenePage > lastScenePage) {
                        if (getWorld() == 4) {
                            checkHighScore();
                            saveSettings();
                        } else {
                            setTrack(1, true);
                            initLevel();
                        }
                    } else {
                        // Loads the '/ani' text for the new page number.
                        loadAnimation(scenePage);
                    }
                }

                if (backKey) {
                    // Back skips the rest of the scene. Unlike finishing the pages, it starts the
                    // level without calling setTrack.
                    backHandled = true;
                    if (getWorld() == 4) {
                        checkHighScore();
                        saveSettings();
                    } else {
                        initLevel();
                    }
                }
                break;
            }

            // Stage select: shows the seven startable entries with an icon and a name, scrolls to
            // keep the selection visible, and starts the chosen level if it is unlocked.
            case 54:
                // === STAGE SELECT ===
                g = graphics;
                g.setClip(0, 0, screenWidth, screenHeight);

                if (redraw) {
                    drawBackdrop();

                    int titleHeight;

                    // On screens taller than 160 px the title image is shown and the list starts
                    // lower.
                    if (screenHeight > 160) {
                        int bgX = screenWidth >> 1;
                        g.drawImage(background, bgX - 63, 0, Graphics.TOP | Graphics.LEFT);
                        titleHeight = 50;
                    } else {
                        titleHeight = 16;
                    }

                    // Draw title
                    g.setClip(38, titleHeight, 50, 9);
                    // A 50 by 9 window shows the heading from images[11], 9 px into the image.
                    g.drawImage(images[11], 38 - 9, titleHeight, Graphics.TOP | Graphics.LEFT);
                    titleHeight += 14;

                    // Calculate visible rows
                    visibleRows = (screenHeight - (titleHeight + font.getHeight())) / rowHeight;
                    // Rows that fit under the heading, minus one text line for the softkeys. For a
                    // 208 px screen with 16 px text and the heading ending at 64: (208 - 80) / 21
                    // = 6.
                    if (visibleRows > 6) visibleRows = 6;

                    // Auto-scroll
                    firstVisible = 1;
                    // The first visible row is the smallest that keeps selectedLevel inside the
                    // window; with 4 rows and entry 7 selected it is 4.
                    while (firstVisible + visibleRows <= selectedLevel) {
                        firstVisible++;
                    }

                    // Draw level list
                    int rows = visibleRows;
                    while (--rows >= 0) {
                        // Each icon is a 32 by 16 cell of images[3].
                        g.setClip(2, titleHeight, 32, 16);

                        // Unlocked entries 1 to 3 use the first icon column and 4 and up the
                        // second, one 16 px row per entry: entry 5 draws the sheet at x -30 and 16
                        // px up. Locked entries show the top-left cell.
                        if (firstVisible <= unlockedLevel) {
                            // Level is unlocked
                            if (firstVisible < 4) {
                                g.drawImage(images[3], 2, titleHeight - (firstVisible << 4), Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(images[3], -30, titleHeight - ((firstVisible - 4) << 4), Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (firstVisible < 8) {
                            // Level is locked
                            g.drawImage(images[3], 2, titleHeight, Graphics.TOP | Graphics.LEFT);
                        }

                        // Draw selection box
                        if (firstVisible == selectedLevel) {
                            g.setColor(255, 255, 255);
                            // The selected entry gets a white frame; the colour chosen here is
                            // also the colour of the name drawn next, so other names are grey.
                            g.drawRect(2, titleHeight, 31, 15);
                        } else {
                            g.setColor(64, 64, 64);
                        }

                        // Draw level name
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Names are read from the list filled on the main menu, entry n at index n
                        // - 1.
                        g.drawString(ListMenu.items[firstVisible - 1].toString(),
                                    38, titleHeight, Graphics.TOP | Graphics.LEFT);

                        titleHeight += 21;
                        firstVisible++;
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Up and down hints show while the selection can still move within 1 to 7.
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[5], messages[1], 0, 0xFFFFFF,
                                      selectedLevel > 1, selectedLevel < 7);
                    redraw = false;
                }

                if (upKey && selectedLevel > 1) {
                    upHandled = true;
                    selectedLevel--;
                    redraw = true;
                }
                if (downKey && selectedLevel < 7) {
                    downHandled = true;
                    selectedLevel++;
                    redraw = true;
                }

                if (backKey) {
                    backHandled = true;
                    showScreen();
                }

                if (okKey || altKey) {
                    if (okKey) okHandled = true; else altHandled = true;

                    // Locked entries ignore confirm.
                    if (selectedLevel <= unlockedLevel) {
                        // Level unlocked - start it
                        if (selectedLevel < 3) {
                            // Entries map to world and level: 1 and 2 to world 1, 3 and 4 to world
                            // 2 levels 1 and 2, 5 to 7 to world 3 levels 1 to 3. Entry 6 gives
                            // world 3 level 2.
                            setWorld(1);
                            setLevel(selectedLevel);
                        } else if (selectedLevel < 5) {
                            setWorld(2);
                            setLevel(selectedLevel - 2);
                        } else {
                            setWorld(3);
                            setLevel(selectedLevel - 4);
                        }

                        player.reset();
                        // The level name is shown for 48 frames once play starts.
                        messageTimer = 48;
                        setTick(0);
                        screen = 52;

                        // Level 1 of a world plays the world's story first through setupStage,
                        // which switches to screen 53; other levels start through initLevel.
                        if (getLevel() == 1) {
                            setupStage();
                        } else {
                            initLevel();
                        }
                    }
                }
                break;

            // Screen 58 does nothing.
            case 58:
                break;

            // Score table: five names with zero-padded scores, then the own best score; the
            // alternate key requests the online table through screen 97.
            case 59:
                // === HIGH SCORES DISPLAY ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    // The box starts 64 px above mid-screen; on screens taller than 195 px it
                    // moves down to at least 60 and the title image is drawn above it.
                    int panelY = (screenHeight >> 1) - 64;
                    final int boxHeight = font.getHeight() * 5;
                    if (screenHeight > 195) {
                        if (panelY < 60) {
                            panelY = 60;
                        }
                        int bgX = screenWidth >> 1;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(background, bgX - 60, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    // Draw score box
                    g.setColor(0x808080);
                    g.fillRect(0, panelY, screenWidth, boxHeight);
                    g.setColor(0x404040);
                    g.drawRect(0, panelY, screenWidth, boxHeight);

                    // Draw scores
                    g.setClip(0, 0, screenWidth, screenHeight);
                    for (int i = 0; i < 5; i++) {
                        // Draw name
                        g.setColor(0xFFFFFF);
                        // Names are drawn at the left of each row and scores right-aligned 4 px
                        // from the right edge.
                        g.drawString(names[i], 2, panelY - 1, Graphics.TOP | Graphics.LEFT);

                        // Draw score (right-aligned)
                        messages[0] = new StringBuffer();
                        messages[0].append(scores[i]);
                        // Scores are padded with leading zeros to six digits, so 420 is shown as
                        // 000420.
                        while (messages[0].length() < 6) {
                            messages[0].insert(0, 0);
                        }

                        int scoreWidth = font.stringWidth(messages[0].toString());
                        int scoreX = screenWidth - (4 + scoreWidth);
                        g.drawString(messages[0].toString(), scoreX, panelY - 1, Graphics.TOP | Graphics.LEFT);

                        // Draw separator line
                        panelY += font.getHeight();
                        if (i < 5) {
                            g.setColor(0x404040);
                            g.drawLine(1, panelY - 1, screenWidth - 2, panelY - 1);
                        }
                    }

                    // Draw own score
                    messages[0] = new StringBuffer();
                    messages[0].append(lastScore);
                    while (messages[0].length() < 6) {
                        messages[0].insert(0, 0);
                    }

                    g.setColor(0xFFFFFF);
                    // messages[8] is the heading for the own best score, printed under the table
                    // and followed by lastScore padded the same way.
                    drawCentered(messages[8].toString(), -1, panelY);
                    panelY += font.getHeight();

                    drawCentered(messages[0].toString(), -1, panelY);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    // menuLabels[4] labels the left softkey.
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 0, menuLabels[4], messages[1], 0, 0xFFFFFF);
                    redraw = false;
                }

                if (backKey) {
                    backHandled = true;
                    redraw = true;
                    showScreen();
                }

                if (altKey) {
                    altHandled = true;
                    redraw = true;
                    // Selects entry 0 of the online table and waits for the request on screen 97.
                    HighScoreTable.select(0);
                    screen = 97;
                }
                if (okKey) {
                    redraw = true;
                    okHandled = true;
                    if (!Platform.canNext()) { Platform.next(); showScreen(); }
                }
                break;

            // Transition wipe: black squares grow from the centre of each 32 px cell, then the
            // screen changes to nextScreen.
            case 60:
                // === TRANSITION SCREEN ===
                g = graphics;
                g.setColor(0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);

                // Draw growing-square wipe
                int numCircles = (screenWidth >> 5) + 1;
                // numCircles is reused: first as the column count, then the row count, then the
                // square size. Each loop bound is read before the next reuse.
                for (int col = numCircles; --col >= 0;) {
                    numCircles = (screenHeight >> 5) + 1;
                    for (int row = numCircles; --row >= 0;) {
                        // The square side grows 2 px per tick and each column starts 8 px later
                        // than the one to its left, so the wipe sweeps left to right. At tick 10
                        // in column 1 the side is 20 - 8 = 12, drawn from x 32 + 16 - 6 = 42.
                        numCircles = (getTick() << 1) - (col << 3);
                        int circleX = (col << 5) + 16 - (numCircles >> 1);
                        int circleY = (row << 5) + 16 - (numCircles >> 1);
                        g.fillRect(circleX, circleY, numCircles, numCircles);
                    }
                }

                // After animation completes, transition to next screen
                if (getTick() > 32) {
                    // A nextScreen of 60 would point back at this screen, so it means entering the
                    // game rather than switching screen.
                    if (nextScreen == 60) {
                        enterGame();
                    } else {
                        screen = nextScreen;
                    }
                }
                break;

            // Rank award after a finished level: awards the rank tied to the world and level just
            // left, shows its message as a board, and enters the next level once the board is
            // closed.
            case 92:
                if (!boardMode) {
                    boolean rankAwarded = false;

                    // Each world and level maps to one rank index from 0 to 6; unlockRank returns
                    // true only the first time, and then has loaded message 29 with the rank
                    // title, which sets boardMode.
                    if (getWorld() == 1 && getLevel() == 1 && unlockRank(0)) {
                        rankAwarded = true;
                    } else if (getWorld() == 1 && getLevel() == 2 && unlockRank(1)) {
                        rankAwarded = true;
                    } else if (getWorld() == 2 && getLevel() == 1 && unlockRank(2)) {
                        rankAwarded = true;
                    } else if (getWorld() == 2 && getLevel() == 2 && unlockRank(3)) {
                        rankAwarded = true;
                    } else if (getWorld() == 3 && getLevel() == 1 && unlockRank(4)) {
                        rankAwarded = true;
                    } else if (getWorld() == 3 && getLevel() == 2 && unlockRank(5)) {
                        rankAwarded = true;
                    } else if (getWorld() == 3 && getLevel() == 3 && unlockRank(6)) {
                        rankAwarded = true;
                    }

                    // No new rank means going straight on. After a board is closed boardMode is
                    // false again and the same rank check now returns false, so the next frame
                    // reaches enterGame.
                    if (!rankAwarded) {
                        enterGame();
                    }
                    break;
                }

                if (boardMode) {
                    if (redraw) {
                        g = graphics;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0, 0, 0);
                        // The board is drawn over black; Hud.draw repeats each frame until
                        // Hud.finished, and only then is the text drawn and redraw cleared.
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        Hud.draw(g, border);

                        if (Hud.finished) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            Platform.drawPanel(messages[0], g, images[7], numberSheet);

                            drawIndicator();
                            redraw = false;
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Only the left softkey, labelled messages[3], is shown.
                        SoftKeyBar.drawKeys(g, numberSheet, 4, -1, messages[3], null, 0, 0xFFFFFF,
                                          false, false);
                    }

                    // Confirm is accepted only once the Hud is finished: it turns the page, loads
                    // the next message of a paused board, or closes the board.
                    if (Hud.finished && (okKey || altKey)) {
                        if (altKey) altHandled = true; else okHandled = true;
                        redraw = true;
                        if (Platform.canNext()) {
                            Platform.next();
                        } else if (paused) {
                            messageNumber = messageNumber + 1;
                            loadMessage(messageNumber);
                        } else {
                            Platform.index = -1;
                            boardMode = false;
                        }
                    }
                }
                break;

            // Keypad entry of the rank list name: digit keys write into the 9-character
            // messages[0], back erases, and confirm sends the name with the unlocked ranks.
            case 93:
                // === TEXT INPUT (Keypad) ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    // cursorY first holds the screen centre x for placing the title, then the text
                    // row.
                    int cursorY = screenWidth >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, cursorY - 60, 0, Graphics.TOP | Graphics.LEFT);

                    cursorY = screenHeight >> 1;

                    // Draw prompt
                    g.setColor(255, 255, 255);
                    drawCentered(menuLabels[5].toString(), -1, cursorY);
                    cursorY += font.getHeight() << 1;

                    // Draw text box
                    final int boxX = 128;
                    final int boxY = font.getHeight() + 2;
                    // A 128 px box, one text line plus 2 px high, centred under the prompt.
                    int boxStartX = (screenWidth >> 1) - (boxX >> 1);

                    g.setColor(128, 128, 128);
                    g.fillRect(boxStartX, cursorY - 1, boxX, boxY);
                    g.setColor(64, 64, 64);
                    g.drawRect(boxStartX, cursorY - 1, boxX, boxY);

                    // Draw typed text
                    g.setColor(255, 255, 255);
                    drawCentered(messages[0].toString(), -1, cursorY);

                    // Draw cursor
                    final int charWidth = font.charWidth('0');
                    final int charHeight = font.getHeight();
                    // The cursor block starts where the first cursorPos characters end within the
                    // centred text and is one '0' wide.
                    int cursorX = (screenWidth >> 1) - (font.stringWidth(messages[0].toString()) >> 1) +
                                 font.stringWidth(messages[0].toString().substring(0, cursorPos));
                    g.fillRect(cursorX, cursorY, charWidth, charHeight);

                    // Draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The left softkey is drawn only when the text is not empty.
                    if (messages[0].length() > 0) {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 0, messages[3], messages[1], 0, 0xFFFFFF);
                    } else {
                        SoftKeyBar.drawKeys(g, numberSheet, -1, 0, null, messages[1], 0, 0xFFFFFF);
                    }
                    redraw = false;
                }

                // Digit input
                if (digitDown[0]) { digitHandled[0] = true; messages[0].setCharAt(cursorPos, '0'); if (cursorPos < 8) cursorPos++; redraw = true; }
                // Each digit key overwrites the character at cursorPos and moves right, stopping
                // at index 8, the last of the 9 padded characters.
                if (digitDown[1]) { digitHandled[1] = true; messages[0].setCharAt(cursorPos, '1'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[2]) { digitHandled[2] = true; messages[0].setCharAt(cursorPos, '2'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[3]) { digitHandled[3] = true; messages[0].setCharAt(cursorPos, '3'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[4]) { digitHandled[4] = true; messages[0].setCharAt(cursorPos, '4'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[5]) { digitHandled[5] = true; messages[0].setCharAt(cursorPos, '5'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[6]) { digitHandled[6] = true; messages[0].setCharAt(cursorPos, '6'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[7]) { digitHandled[7] = true; messages[0].setCharAt(cursorPos, '7'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[8]) { digitHandled[8] = true; messages[0].setCharAt(cursorPos, '8'); if (cursorPos < 8) cursorPos++; redraw = true; }
                if (digitDown[9]) { digitHandled[9] = true; messages[0].setCharAt(cursorPos, '9'); if (cursorPos < 8) cursorPos++; redraw = true; }

                // Backspace
                if (backKey) {
                    backHandled = true;
                    // Back moves left and blanks that character; at position 0 it leaves to the
                    // menu.
                    if (cursorPos > 0) {
                        cursorPos--;
                        messages[0].setCharAt(cursorPos, ' ');
                        redraw = true;
                    } else {
                        showScreen();
                    }
                }

                // Confirm
                if (altKey) {
                    altHandled = true;
                    // Confirm acts only when the keypad was opened from the rank list.
                    if (previousState == 96) {
                        // Cut the name at the first '.'
                        // The space padding added by screen 96 is trimmed, then dots are removed.
                        playerName = messages[0].toString().trim();
                        // Everything from the first '.' on is dropped: 'AB.C.D' becomes 'AB.C' and
                        // then 'AB'.
                        int dotIndex = playerName.lastIndexOf('.');
                        while (dotIndex != -1) {
                            playerName = playerName.substring(0, dotIndex);
                            dotIndex = playerName.lastIndexOf('.');
                        }

                        messages[0] = new StringBuffer();
                        // Unlocked ranks are listed from 6 down to 0, each followed by ';', so
                        // ranks 0 and 2 give '2;0;'.
                        for (int i = 7; --i >= 0;) {
                            if (achievements[i]) {
                                messages[0].append(i);
                                messages[0].append(";");
                            }
                        }

                        // The name and rank list are sent, the settings saved, and screen 97 waits
                        // for the reply.
                        RankTable.save(playerName, messages[0].toString());
                        saveSettings();
                        screen = 97;
                    }
                }
                break;

            // Text shown after a new best score; paging past the last page opens name entry for
            // the online table.
            case 94:
                // === INFO TEXT BEFORE NAME ENTRY ===
                g = graphics;

                if (redraw) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawBackdrop();

                    g.setClip(0, 0, screenWidth, screenHeight);

                    // The title is drawn only on screens taller than 128 px.
                    if (screenHeight > 128) {
                        int bgX = screenWidth >> 1;
                        g.drawImage(background, bgX - 60, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(255, 255, 255);
                    Platform.drawPanel(menuLabels[2], g, images[7], numberSheet);

                    // On the last page the softkeys use messages[9] and messages[10]; before it,
                    // messages[2] and messages[1].
                    if (!Platform.canNext()) {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[9], messages[10], 0, 0xFFFFFF);
                    } else {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[2], messages[1], 0, 0xFFFFFF);
                    }
                    redraw = false;
                }

                if (altKey) {
                    altHandled = true;
                    redraw = true;
                    if (Platform.canNext()) {
                        Platform.next();
                    } else {
                        // Last page reached - open name entry
                        cursorPos = 0;
                        // messages[0] holds playerName padded with '.' to 9 characters; name entry
                        // itself starts through NameEntry.start.
                        messages[0] = new StringBuffer(playerName);
                        while (messages[0].length() < 9) messages[0].append(".");
                        NameEntry.start();
                        screen = 95;
                    }
                }
                if (backKey) {
                    backHandled = true;
                    redraw = true;
                    if (Platform.canPrev()) {
                        Platform.prev();
                    } else {
                        showScreen();
                    }
                }
                break;

            // Name entry for the online score: NameEntry takes typed characters, and confirm sends
            // the name with the score rebuilt by checkHighScore.
            case 95:
                // === NAME ENTRY ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    int centerX = screenWidth >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, centerX - 60, 0, Graphics.TOP | Graphics.LEFT);

                    // Draw title and prompt
                    g.setColor(255, 255, 255);
                    // The prompt lines start 60 px down, under the title.
                    textY = 60;
                    drawCentered(menuLabels[5].toString(), -1, textY);
                    textY += font.getHeight();
                    drawCentered(menuLabels[6].toString(), -1, textY);
                    textY += font.getHeight() << 1;

                    // Draw text box
                    final int boxW = 128;
                    final int boxH = font.getHeight() + 2;
                    final int boxXPos = (screenWidth >> 1) - (boxW >> 1);

                    g.setColor(128, 128, 128);
                    g.fillRect(boxXPos, textY - 1, boxW, boxH);
                    g.setColor(64, 64, 64);
                    g.drawRect(boxXPos, textY - 1, boxW, boxH);

                    // Draw cursor
                    g.setColor(90, 90, 90);
                    // The cursor block sits where the text before NameEntry.cursor() ends and is
                    // one 'w' wide; it is drawn before the text so the text shows on top.
                    int underlineX = (screenWidth >> 1) - (font.stringWidth(NameEntry.text.toString()) >> 1) +
                                     font.stringWidth(NameEntry.text.toString().substring(0, NameEntry.cursor()));
                    int underlineW = font.charWidth('w');
                    int underlineH = font.getHeight();
                    g.fillRect(underlineX, textY, underlineW, underlineH);

                    // Draw current text
                    g.setColor(255, 255, 255);
                    drawCentered(NameEntry.text.toString(), -1, textY);

                    // Draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (NameEntry.text.length() > 0) {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 0, messages[3], messages[11], 0, 0xFFFFFF, false, false);
                    } else {
                        SoftKeyBar.drawKeys(g, numberSheet, -1, 0, null, messages[11], 0, 0xFFFFFF, false, false);
                    }
                    redraw = false;
                }

                // Handle keypad input
                if (charPending) {
                    // Each pending character goes to NameEntry and triggers a repaint.
                    redraw = true;
                    NameEntry.type(typedChar);
                }

                // Confirm - submit high score
                if (altKey) {
                    altHandled = true;
                    redraw = true;
                    // The record carries the name, the numeric score and its six-digit text.
                    HighScoreTable.addRecord(NameEntry.text.toString(), player.score, player.scoreText.toString());
                    screen = 97;
                }
                // Cancel
                if (backKey) {
                    // Back only calls NameEntry.finish; the screen number is not changed here.
                    backHandled = true;
                    NameEntry.finish();
                }
                break;

            // Rank list: every rank title with locked ones styled apart; the alternate key edits
            // the name sent with the ranks.
            case 96:
                // === RANK LIST ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    if (screenHeight > 195) {
                        int bgX = screenWidth >> 1;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(background, bgX - 60, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The four colours are passed to the list drawing.
                    ListMenu.draw(g, 0xFFFFFF, 0x404040, 0x808080, 0x808080);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 0, menuLabels[1], messages[1], 0, 0xFFFFFF);
                    redraw = false;
                }

                if (upKey) {
                    upHandled = true;
                    ListMenu.moveUp();
                    redraw = true;
                }
                if (downKey) {
                    downHandled = true;
                    ListMenu.moveDown();
                    redraw = true;
                }

                // Edit name
                if (altKey) {
                    altHandled = true;
                    // Remembering 96 makes screen 93 send ranks on confirm and lets command 7 come
                    // back here.
                    previousState = screen;
                    cursorPos = 0;
                    messages[0] = new StringBuffer(playerName);

                    // The name is padded with spaces to 9 characters so the keypad can write at
                    // indices 0 to 8.
                    while (messages[0].length() < 9) {
                        messages[0].append(" ");
                    }

                    screen = 93;
                    redraw = true;
                }
                if (backKey) {
                    backHandled = true;
                    redraw = true;
                    showScreen();
                }
                break;

            // Online request wait: when RecordStore2.state is 1 the reply is handled by command,
            // otherwise a blinking icon and a cancel key are shown.
            case 97:
                // === ONLINE REQUEST ===
                if (RecordStore2.state == 1) {
                    // Request finished
                    switch (RecordStore2.command) {
                        // Command 1 resets the request and sends the name with the rank list
                        // again.
                        case 1:
                            RecordStore2.reset();
                            messages[0] = new StringBuffer();
                            for (int i = 7; --i >= 0;) {
                                if (achievements[i]) {
                                    messages[0].append(i);
                                    messages[0].append(";");
                                }
                            }
                            RankTable.save(playerName, messages[0].toString());
                            break;
                        case 2:
                            // Command 2 with status 0 copies the five top scores and names,
                            // uppercased and cut to 6 characters. A bad number stops the copy at
                            // that row and keeps the rows before it.
                            if (RecordStore2.status == 0) {
                                try {
                                    for (int i = 0; i < 5; i++) {
                                        scores[i] = Integer.parseInt(HighScoreTable.scoreAt(i));
                                        names[i] = HighScoreTable.nameAt(i).toUpperCase();
                                        if (names[i].length() > 6) {
                                            names[i] = names[i].substring(0, 6);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Ignore parse errors
                                }
                            }

                            // Settings are saved and the score table is shown.
                            saveSettings();
                            redraw = true;
                            screen = 59;
                            RecordStore2.reset();
                            RecordStore2.finish();
                            break;
                        // Command 7 saves and returns to the rank list when the keypad came from
                        // there, otherwise to the menu.
                        case 7:
                            saveSettings();
                            RecordStore2.reset();
                            RecordStore2.finish();
                            redraw = true;
                            if (previousState == 96) {
                                screen = 96;
                            } else {
                                showScreen();
                            }
                            break;
                    }
                } else {
                    // Animate waiting indicator
                    g = graphics;

                    // The icon blinks: it shows for 4 of every 8 ticks from a 15 by 15 window of
                    // images[2].
                    drawBackdrop();

                    if ((getTick() % 8) < 4) {
                        int centerX = (screenWidth >> 1) - 8;
                        g.setClip(centerX, screenHeight >> 1, 15, 15);
                        g.drawImage(images[2], centerX - 48, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(255, 255, 255);
                    drawCentered("SCOREBOARD.EXAMPLE", -1, screenHeight - 56);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Only the right softkey, messages[18], is shown; back cancels the request and
                    // returns to the menu.
                    SoftKeyBar.drawKeys(g, numberSheet, -1, 5, null, messages[18], 0, 0xFFFFFF);

                    if (backKey) {
                        backHandled = true;
                        showScreen();
                        RecordStore2.reset();
                        RecordStore2.finish();
                    }
                }
                break;
        }
    }

    /**
     * Paints a white screen with the '/spl' image centred on it.
     */
    public final void drawSplash() {
        Graphics g = graphics;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        // A missing "/spl" image leaves the white background only
        try {
            g.drawImage(Image.createImage("/spl"),
                (screenWidth >> 1) - 50,
                (screenHeight >> 1) - 22,
                Graphics.TOP | Graphics.LEFT);
        } catch (IOException ignored) {
        }
    }


    /**
     * Updates the player unless the board screen is shown, then draws the frame.
     */
    public final void updateFrame()
	{
        // Player logic runs only while no board is open; the drawing further down runs in both
        // cases.
        if( !boardMode )
		{
            // Loading, back or the alternate key leave play for the menu at once, before any
            // movement or drawing this frame.
            if( loading || backKey || altKey )
			{
                if( backKey )
				{
                    backHandled = true;
                }
                else if( altKey )
				{
                    altHandled = true;
                }
                showScreen();
                return;
            }

            // OK asks for a shot; the request is cleared again at the end of the step.
            if( okKey )
            {
                okHandled = true;
                player.fire = true;
            }

            // Direction keys are copied into the player every frame and cleared at the end of the
            // step, so each step sees only the keys currently held.
            player.moveUp = upKey;
            player.moveDown = downKey;
            player.moveLeft = leftKey;
            player.moveRight = rightKey;

            // digitHandled[0] makes weapon switching fire once per hold while it stays set.
            if( digitDown[0] )
            {
                if( !digitHandled[0] )
                {
                    player.switchWeapon = true;
                    digitHandled[0] = true;
                }
            }

            // Jet mode: free flight with a speed limit of 4 in each direction.
            if( player.riding )
            {
                player.blocked = false;
                player.crouching = false;

                // While stunned, rising slows by 1 per frame and horizontal drift slows by 1, with
                // the sprite turned against the drift.
                if( player.hurtTimer > 0 )
                {
                    player.hurtTimer -= 1;
                    if( player.velocityY < 0 )
                    {
                        player.velocityY++;
                    }

                    if( player.speedX > 0 )
                    {
                        player.speedX--;
                        player.direction = -1;
                        player.actionTimer = 8;
                    }
                    else if( player.speedX < 0 )
                    {
                        player.speedX++;
                        player.direction = 1;
                        player.actionTimer = 8;
                    }

                    // Blinking for 48 frames follows a stun. While invincibleTimer runs, the hazard
                    // tiles 23 and 24 are ignored.
                    if( player.hurtTimer == 0 )
                    {
                        player.invincibleTimer = 48;
                    }
                }
                else
                {
                    // In the jet, the weapon switch request leaves the jet.
                    if( player.switchWeapon )
                    {
                        player.setRiding( false );
                    }

                    if( player.fire )
                    {
                        // shotCooldown is set to 8 and decremented the same frame, so shots come at
                        // most once every 8 frames.
                        if( player.shotCooldown == 0 )
                        {
                            player.shotCooldown = 8;
                            player.actionTimer = 24;

                            // The jet fires type 0 shots forward, passing 1 whatever the facing.
                            bullets.add( new Hitbox( 0, (byte) 0, player.posX, player.posY - 4, 1, 0 ) );
                        }
                    }

                    // Up and down accelerate by 1 to at most 4; without either, vertical speed
                    // eases back by 1 per frame, so -3 becomes -2, -1, 0.
                    if( player.moveUp )
                    {
                        if( player.velocityY > -4 )
                        {
                            player.velocityY--;
                        }
                    }
                    else if( player.moveDown )
                    {
                        if( player.velocityY < 4 )
                        {
                            player.velocityY++;
                        }
                    }
                    else if( player.velocityY < 0 )
                    {
                        player.velocityY++;
                    }
                    else if( player.velocityY > 0 )
                    {
                        player.velocityY--;
                    }

                    // Left and right accelerate the same way and set the facing; with neither, the
                    // speed eases back to 0.
                    if( player.moveLeft )
                    {
                        if( player.speedX > -4 )
                        {
                            player.speedX--;
                        }
                        player.direction = -1;
                    }
                    else if( player.moveRight )
                    {
                        if( player.speedX < 4 )
                        {
                            player.speedX++;
                        }
                        player.direction = 1;
                    }
                    else if( player.speedX > 0 )
                    {
                        player.speedX--;
                    }
                    else if( player.speedX < 0 )
                    {
                        player.speedX++;
                    }
                }

                if( player.shotCooldown > 0 )
                {
                    player.shotCooldown--;
                }

                if( player.invincibleTimer > 0 )
                {
                    player.invincibleTimer--;
                }

                // The jet frame flips between column 0 and 24 every second frame: the delay is
                // reset to 1, frameX gains 24, and any value above 24 wraps to 0.
                if( player.animDelay > 0 )
                {
                    player.animDelay--;
                }
                else
                {
                    player.animDelay = 1;

                    player.frameX += 24;

                    if( player.frameX > 24 )
                    {
                        player.frameX = 0;
                    }
                }

                // The jet uses only the first sprite row.
                player.frameY = 0;

                // Collision probes use the next position: one column at the body's centre, 8 px
                // in, and rows 6 and 20 px below posY. For posY 100 and velocityY 2 they are rows
                // 6 and 7.
                int tileX = ( player.posX + 8 + player.speedX ) >> 4;
                int topRow = ( player.posY + 6 + player.velocityY ) >> 4;
                int bottomRow = ( player.posY + 20 + player.velocityY ) >> 4;
                int topTile, bottomTile;

                if( topRow >= 0 && topRow < TileMap.rows )
                {
                    topTile = TileMap.getTile( tileX, topRow );
                }
                else
                {
                    topTile = 255;
                }

                if( bottomRow >= 0 && bottomRow < TileMap.rows )
                {
                    bottomTile = TileMap.getTile( tileX, bottomRow );
                }
                else
                {
                    bottomTile = 255;
                }

                // Touching solid tiles does not stop the jet. It only calls takeHit with 1.
                if(
                   ( topTile <= TileMap.solidMax ) ||
                   ( bottomTile <= TileMap.solidMax )
                 )
                {
                    player.takeHit( 1 );
                }

                player.posX += player.speedX;
                player.posY += player.velocityY;

                if( player.posX < 0 )
                {
                    player.posX = 0;
                }

                if( player.posY < 14 )
                {
                    player.posY = 14;
                }
                else if( player.posY > ( TileMap.rows << 4 ) - 30 )
                {
                    player.posY = ( TileMap.rows << 4 ) - 30;
                }

                player.posX += 1;

                player.moveUp = false;
                player.moveLeft = false;
                player.moveRight = false;
                player.moveDown = false;
                player.fire = false;
                player.switchWeapon = false;
                player.shielded = false;
            }
            else
            {
                player.blocked = false;

                int tileX = ( player.posX + 8 + player.speedX ) >> 4;
                int footRow = ( player.posY + 15 + player.velocityY ) >> 4;

                if( player.hurtTimer > 0 )
                {
                    player.hurtTimer--;
                    if( player.velocityY < 0 )
                    {
                        player.velocityY++;
                    }

                    if( player.speedX > 0 )
                    {
                        player.speedX--;
                        player.direction = 1;
                        player.actionTimer = 8;
                    }
                    else if( player.speedX < 0 )
                    {
                        player.speedX++;
                        player.direction = -1;
                        player.actionTimer = 8;
                    }

                    if( player.hurtTimer == 0 )
                    {
                        player.invincibleTimer = 48;
                    }
                }
                else
                {
                    if( player.switchWeapon && !player.mounted && !player.riding )
                    {
                        if( player.shielded )
                        {
                            player.setMounted( true );
                        }
                        else
                        {
                            player.weaponLevel++;

                            if( player.weaponLevel > 1 )
                            {
                                player.weaponLevel = 0;
                            }

                            while( !player.hasWeapon[player.weaponLevel] )
                            {
                                player.weaponLevel++;
                                if( player.weaponLevel > 1 )
                                {
                                    player.weaponLevel = 0;
                                }
                            }
                        }
                    }
                    else if( player.switchWeapon && player.mounted )
                    {
                        player.setMounted( false );
                    }

                    if( player.moveUp && !player.mounted )
                    {
                        if( player.onGround )
                        {
                            // A jump starts only from the ground. jumpCount counts the frames up is
                            // held and is reset on landing.
                            player.velocityY = -player.jumpSpeed;
                            player.gravity = 1;
                        }

                        player.jumpCount++;
                    }
                    else if( player.moveUp && !player.mounted )
                    {
                        if( player.velocityY > -4 )
                        {
                            player.velocityY--;
                        }

                        player.gravity = 0;
                    }
                    else if( player.jumpCount < 10 )
                    {
                        player.gravity = 2;
                    }

                    if( player.fire )
                    {
                        if( player.shotCooldown == 0 )
                        {
                            boolean fire = false;
                            player.shotCooldown = 8;
                            player.actionTimer = 24;

                            if( !player.mounted )
                            {
                                if( player.ammo[player.weaponLevel] > 0 )
                                {
                                    player.ammo[player.weaponLevel] = player.ammo[player.weaponLevel] - 1;
                                    fire = true;
                                }
                                else if( player.clips[player.weaponLevel] > 0 )
                                {
                                    player.clips[player.weaponLevel] = player.clips[player.weaponLevel] - 1;
                                    player.ammo[player.weaponLevel] = player.clipSize[player.weaponLevel];
                                    fire = true;
                                }
                            }
                            else
                            {
                                fire = true;
                            }

                            if( fire )
                            {
                                if( player.mounted )
                                {
                                    bullets.add( new Hitbox( 0, (byte) 3, player.posX, player.posY - 12, player.direction, 0 ) );
                                }
                                else
                                {
                                    switch( player.weaponLevel )
                                    {
                                        case 0:
                                            bullets.add( new Hitbox( 0, (byte) 0, player.posX, player.posY - 4, player.direction, 0 ) );
                                            break;
                                        case 1:
                                            bullets.add( new Hitbox( 0, (byte) 1, player.posX, player.posY - 2, player.direction * 6, -6 ) );
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    player.crouching = false;

                    if( player.moveDown && ( player.onGround || player.onPlatform ) && !player.mounted )
                    {
                        player.crouching = true;

                        if( player.speedX > 0 )
                        {
                            player.speedX--;
                        }
                        else if( player.speedX < 0 )
                        {
                            player.speedX++;
                        }

                        player.frameX = 63;
                    }
                    else if( player.moveDown )
                    {
                        if( player.velocityY < 4 )
                        {
                            player.velocityY++;
                        }
                    }
                    else if( player.moveLeft )
                    {
                        if( player.mounted )
                        {
                            player.speedX = -1;
                        }
                        else if( player.speedX > -player.maxSpeed )
                        {
                            player.speedX--;
                        }

                        player.direction = -1;
                    }
                    else if( player.moveRight )
                    {
                        if( player.mounted )
                        {
                            player.speedX = 1;
                        }
                        else if( player.speedX < player.maxSpeed )
                        {
                            player.speedX++;
                        }

                        player.direction = 1;
                    }
                    else if( player.speedX > 0 )
                    {
                        player.speedX--;
                    }
                    else if( player.speedX < 0 )
                    {
                        player.speedX++;
                    }
                    else if( player.onGround )
                    {
                        if( player.mounted )
                        {
                            player.frameX = 24;
                        }
                        else
                        {
                            if( player.shotCooldown > 0 )
                            {
                                // While shotCooldown runs, the standing frame is used and the ledge
                                // pose is skipped.
                                player.frameX = 21;
                            }
                            else
                            {
                                // Crouch at a ledge edge
                                if( player.direction > 0 && footRow >= 0 && tileX < TileMap.cols
                                    && TileMap.getTile( tileX + 1, footRow ) <= TileMap.solidMax
                                    && ( footRow == 0 || TileMap.getTile( tileX + 1, footRow - 1 ) > TileMap.solidMax ) )
                                {
                                    player.crouching = true;
                                }
                                else if( player.direction < 0 && footRow >= 0 && tileX > 0
                                        && TileMap.getTile( tileX - 1, footRow ) <= TileMap.solidMax
                                        && ( footRow == 0 || TileMap.getTile( tileX - 1, footRow - 1 ) > TileMap.solidMax ) )
                                {
                                    player.crouching = true;
                                }

                                if( player.crouching )
                                {
                                    player.frameX = 63;
                                }
                                else
                                {
                                    player.frameX = 21;
                                }
                            }
                        }
                    }
                }

                if( player.shotCooldown > 0 )
                {
                    player.shotCooldown--;
                }

                if( player.invincibleTimer > 0 )
                {
                    player.invincibleTimer--;
                }

                if( player.animDelay > 0 )
                {
                    player.animDelay--;
                }
                else
                {
                    player.animDelay = 1;

                    if( player.mounted )
                    {
                        player.animDelay = 4;

                        if( player.speedX != 0 )
                        {
                            player.frameX += player.frameStep;

                            if( player.frameX > 24 || player.frameX < 24 )
                            {
                                player.frameStep = -player.frameStep;
                            }
                        }
                        else
                        {
                            player.frameX = 24;
                        }
                    }
                    else if( player.onGround || player.onPlatform )
                    {
                        if( !player.crouching )
                        {
                            if( player.speedX != 0 )
                            {
                                player.frameX += player.frameStep;
                                if( player.frameX > 42 )
                                {
                                    player.frameStep = -21;
                                    player.frameX = 42;
                                }
                                else if( player.frameX < 0 )
                                {
                                    player.frameStep = 21;
                                    player.frameX = 0;
                                }
                            }
                        }
                        else if( !player.crouching )
                        {
                            player.frameX = 0;
                        }
                    }
                }

                int centerCol = ( player.posX + 8 + player.speedX ) >> 4;
                int centerRow = ( player.posY + 15 + player.velocityY ) >> 4;
                int centerTile;

                if( centerRow > 0 && centerRow < TileMap.rows )
                {
                    centerTile = TileMap.getTile( centerCol, centerRow );
                }
                else
                {
                    centerTile = 255;
                }

                // Tiles 23 and 24 act only in world 3, and never while stunned or blinking. The
                // player is hidden and effect 8 or 9 is chosen by direction.
                if( getWorld() == 3 && player.hurtTimer == 0 && player.invincibleTimer == 0 &&
                    ( centerTile > 22 ) && ( centerTile < 25 ) )
                {
                    if( player.speedX < 0 )
                    {
                        particles.add( new Effect( player.posX, player.posY, 8 ) );
                    }
                    else
                    {
                        particles.add( new Effect( player.posX, player.posY, 9 ) );
                    }

                    player.blinking = false;

                    player.takeHit( player.health + 1 );
                }

                if( centerTile >= TileMap.slopeLeft && centerTile <= TileMap.slopeRight && player.velocityY >= 0 )
                {
                    if( player.direction < 0 )
                    {
                        player.frameY = 28;
                    }
                    else
                    {
                        player.frameY = 0;
                    }

                    if( centerRow >= 0 )
                    {
                        if( centerTile == TileMap.slopeLeft )
                        {
                            player.posY = ( ( centerRow + 1 ) << 4 ) - 16 - ( ( player.posX + 8 + player.speedX ) % 16 ) - 1;

                            player.onGround = true;
                            player.velocityY = 0;
                        }

                        if( centerTile == TileMap.slopeRight )
                        {
                            player.posY = ( ( centerRow + 1 ) << 4 ) - 16 - ( 16 - ( ( player.posX + 8 + player.speedX ) % 16 ) ) - 1;

                            player.onGround = true;
                            player.velocityY = 0;
                        }
                    }
                }
                else
                {
                    if( player.velocityY < 0 )
                    {
                        int leftCol = ( player.posX + player.speedX ) >> 4;
                        int rightCol = ( player.posX + 15 + player.speedX ) >> 4;
                        int headRow = ( player.posY + player.velocityY ) >> 4;

                        if( headRow >= 0 )
                        {
                            if(
                                TileMap.getTile( leftCol, headRow ) > TileMap.solidMax &&
                                TileMap.getTile( rightCol, headRow ) > TileMap.solidMax
                              )
                            {
                                player.onGround = false;

                                if( player.mounted )
                                {
                                    player.frameX = 0;
                                }
                                else
                                {
                                    player.frameX = 84;
                                }

                                // Gravity is added only while velocityY is below jumpSpeed, which
                                // caps fall speed near jumpSpeed.
                                if( player.velocityY < player.jumpSpeed )
                                {
                                    player.velocityY += player.gravity;
                                }
                            }
                            else
                            {
                                player.velocityY = 0;
                                player.posY = ( headRow << 4 ) + TileMap.tileOffset + 1;
                            }
                        }
                        else
                        {
                            player.onGround = false;

                            if( player.velocityY < player.jumpSpeed )
                            {
                                player.velocityY += player.gravity;
                            }

                            if( player.mounted )
                            {
                                player.frameX = 0;
                            }
                            else
                            {
                                player.frameX = 84;
                            }
                        }
                    }
                    else
                    {
                        int leftCol = ( player.posX + player.speedX ) >> 4;
                        int rightCol = ( player.posX + 13 + player.speedX ) >> 4;

                        int floorRow = ( player.posY + 16 + player.velocityY ) >> 4;

                        if( floorRow >= 0 && floorRow < TileMap.rows )
                        {
                            if(
                                TileMap.getTile( leftCol, floorRow ) > TileMap.platformMax &&
                                TileMap.getTile( rightCol, floorRow ) > TileMap.platformMax
                              )
                            {
                                player.onGround = false;

                                if( player.mounted )
                                {
                                    player.frameX = 0;
                                }
                                else
                                {
                                    player.frameX = 84;
                                }

                                if( player.velocityY < player.jumpSpeed )
                                {
                                    player.velocityY += player.gravity;
                                }
                            }
                            else
                            {
                                if( !player.onGround && !player.onPlatform )
                                {
                                    if( player.mounted )
                                    {
                                        player.frameX = 24;
                                    }
                                    else
                                    {
                                        player.frameX = 0;
                                    }
                                }

                                player.onGround = true;
                                player.jumpCount = 0;
                                player.velocityY = 0;
                                player.gravity = 1;
                                // Landing puts the feet on the tile top. For example, floorRow 10
                                // gives posY 144.
                                player.posY = ( floorRow << 4 ) - 16;

                                // Holding down on tile 8 outside world 2 replaces it with the tile
                                // above it and drops through.
                                if( player.moveDown && getWorld() != 2 )
                                {
                                    int k;

                                    if( TileMap.getTile( leftCol, floorRow ) == 8 )
                                    {
                                        TileMap.setTile( leftCol, floorRow, TileMap.getTile( leftCol, floorRow - 1 ) );
                                        k = 3;
                                        while( --k >= 0 )
                                        {
                                            particles.add( new Effect( player.posX, player.posY + 12, 12 ) );
                                        }
                                        particles.add( new Effect( player.posX, player.posY + 16, 11 ) );
                                    }
                                    else if( TileMap.getTile( rightCol, floorRow ) == 8 )
                                    {
                                        TileMap.setTile( rightCol, floorRow, TileMap.getTile( rightCol, floorRow - 1 ) );
                                        k = 3;
                                        while( --k >= 0 )
                                        {
                                            particles.add( new Effect( player.posX, player.posY + 12, 12 ) );
                                        }
                                        particles.add( new Effect( player.posX, player.posY + 16, 11 ) );
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Falling below the last row calls takeHit with health+4 and rests the
                            // player on the bottom row.
                            if( floorRow >= TileMap.rows )
                            {
                                player.takeHit( player.health + 4 );
                                player.posY = ( TileMap.rows << 4 ) - 16;
                                player.velocityY = 0;
                            }
                            else
                            {
                                player.onGround = false;
                                if( player.mounted )
                                {
                                    player.frameX = 0;
                                }
                                else
                                {
                                    player.frameX = 84;
                                }

                                if( player.velocityY < player.jumpSpeed )
                                {
                                    player.velocityY += player.gravity;
                                }
                            }
                        }
                    }

                    int wallRow = ( player.posY + 8 + player.velocityY ) >> 4;

                    if( player.direction < 0 )
                    {
                        int wallCol = ( player.posX + player.speedX ) >> 4;
                        player.frameY = 28;

                        if(
                            wallRow >= 0 &&
                            TileMap.getTile( wallCol, wallRow ) <= TileMap.solidMax
                          )
                        {
                            player.blocked = true;
                            player.speedX = 0;
                            player.posX = ( wallCol << 4 ) + TileMap.tileOffset;
                        }
                    }
                    else if( player.direction > 0 )
                    {
                        int wallCol = ( player.posX + 15 + player.speedX ) >> 4;
                        int wallTile;

                        player.frameY = 0;

                        if(
                            wallRow >= 0 &&
                            ( wallTile = TileMap.getTile( wallCol, wallRow ) ) <= TileMap.solidMax
                          )
                        {
                            if( player.mounted )
                            {
                                // The tank breaks through tiles 6 to 8, moving upwards
                                while( wallRow > 0 && wallTile > 5 && wallTile < 9 )
                                {
                                    int k;

                                    TileMap.setTile( wallCol, wallRow, 255 );
                                    k = 2;
                                    while( --k >= 0 )
                                    {
                                        particles.add(
                                                        new Effect( player.posX + GameCanvas.randomRange( 16, 16 ),
                                                                    ( wallRow << 4 ) + GameCanvas.randomRange( 0, 16 ),
                                                                    3
                                                                  )
                                                     );

                                        particles.add(
                                                        new Effect( player.posX + GameCanvas.randomRange( 16, 16 ),
                                                                    ( wallRow << 4 ) + GameCanvas.randomRange( 0, 16 ),
                                                                    4
                                                                  )
                                                     );

                                        particles.add(
                                                        new Effect( player.posX,
                                                                    player.posY,
                                                                    12
                                                                  )
                                                     );
                                    }

                                    if( --wallRow >= 0 )
                                    {
                                        wallTile = TileMap.getTile( wallCol, wallRow );
                                    }
                                }

                                if( TileMap.getTile( wallCol, wallRow ) <= TileMap.solidMax )
                                {
                                    player.speedX = 0;
                                    player.posX = ( wallCol << 4 ) - 16;
                                }
                            }
                            else
                            {
                                player.blocked = true;
                                player.speedX = 0;
                                player.posX = ( wallCol << 4 ) - 16;
                            }
                        }
                    }
                }

                player.posX += player.speedX;
                player.posY += player.velocityY;

                if( player.posX < 0 )
                {
                    player.posX = 0;
                }

                if( player.posX > ( TileMap.cols << 4 ) - 16 )
                {
                    player.posX = ( TileMap.cols << 4 ) - 16;
                }

                if( player.hurtTimer > 0 )
                {
                    player.frameX = 105;
                }

                player.moveUp = false;
                player.moveLeft = false;
                player.moveRight = false;
                player.moveDown = false;
                player.fire = false;
                player.switchWeapon = false;
                player.shielded = false;
            }
        }

        try
        {
            if( redraw )
            {
                graphics.setClip( 0, 0, screenWidth, screenHeight );

                /**
                 * Scroll the screen to view player.
                 */
                if( !player.dead )
                {
                    /**
                     * Offset view horizontally.
                     */
                    if( player.direction > 0 || player.riding )
                    {
                        // The horizontal camera target leads the player by a
                        // quarter of the screen in the facing direction, and is always ahead in
                        // the jet. A width of 176 gives a 44-pixel lead.
                        cameraTargetX = player.posX + ( screenWidth >> 2 );
                    }
                    else
                    {
                        cameraTargetX = player.posX - ( screenWidth >> 2 );
                    }

                    /**
                     * Offset view verticaly.
                     */
                    if( !player.onGround )
                    {
                        // The vertical camera target is the player itself while
                        // airborne, and a quarter screen off when grounded.
                        cameraTargetY = player.posY;
                    }
                    else if( player.velocityY < 0 )
                    {
                        cameraTargetY = player.posY + ( screenHeight >> 2 );
                    }
                    else
                    {
                        cameraTargetY = player.posY - ( screenHeight >> 2 );
                    }

                    /**
                     * Ease the camera towards the target.
                     */
                    if( cameraX < cameraTargetX - 8 )
                    {
                        cameraX += 8;
                    }
                    else if( cameraX > cameraTargetX + 8 )
                    {
                        cameraX -= 8;
                    }
                    else
                    {
                        cameraX = cameraTargetX;
                    }

                    if( cameraY < cameraTargetY - 16 )
                    {
                        // Vertically the snap window is 16 pixels but the step is still 8, so the
                        // camera settles once within 16 of cameraTargetY.
                        cameraY += 8;
                    }
                    else if( cameraY > cameraTargetY + 16 )
                    {
                        cameraY -= 8;
                    }
                    else
                    {
                        cameraY = cameraTargetY;
                    }

                    /**
                     * Move the map view to the camera position.
                     */
                    TileMap.scrollTo( cameraX, cameraY );

                    int tileValue, tx, k, scanY, scanX;

                    /**
                     * Create related objects from map data in view.
                     */
                    scanY = TileMap.startRow + TileMap.viewRows + 2;
                    k = TileMap.viewRows + 4;

                    while( --k >= 0 )
                    {
                        scanX = TileMap.startCol + TileMap.viewCols + 2;
                        tx = TileMap.viewCols + 4;

                        while( --tx >= 0 )
                        {
                            /**
                             * If tile contains object, and in the map,
                             * evaluates the value of the tile.
                             */
                            if( scanX >= 0 && scanY >= 0 && scanX < TileMap.cols && scanY < TileMap.rows
                                && ( tileValue = TileMap.getTile( scanX, scanY ) ) > 38 && tileValue < 255 )
                            {
                                if( tileValue == 39 )
                                {
                                    actors.add( new Actor( scanX, scanY, 13, 0, 2 ) );
                                }

                                if( tileValue >= 40 && tileValue <= 43 )
                                {
                                    actors.add( new Actor( scanX, scanY, 14, tileValue - 40, 2 ) );
                                }

                                if( tileValue == 44 )
                                {
                                    actors.add( new Actor( scanX, scanY, 10, 0, 4 ) );
                                }

                                if( tileValue == 45 )
                                {
                                    actors.add( new Actor( scanX, scanY, 11, 0, 4 ) );
                                }

                                if( tileValue == 46 )
                                {
                                    actors.add( new Actor( scanX, scanY, 20, 0, 9 ) );
                                }

                                if( tileValue == 47 )
                                {
                                    actors.add( new Actor( scanX, scanY, 17, 0, 4 ) );
                                }

                                if( tileValue == 49 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 0, 4 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 50 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 5, 8 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 51 )
                                {
                                    actors.add( new Actor( scanX, scanY, 1, 5, 8 ) );
                                }

                                if( tileValue == 52 )
                                {
                                    actors.add( new Actor( scanX, scanY, 2, 5, 2 ) );
                                }

                                if( tileValue == 53 )
                                {
                                    actors.add( new Actor( scanX, scanY, 3, 2, 4 ) );
                                }

                                if( tileValue == 54 )
                                {
                                    actors.add( new Actor( scanX, scanY, 4, 0, 2 ) );
                                }

                                if( tileValue == 55 )
                                {
                                    actors.add( new Actor( scanX, scanY, 4, 1, 2 ) );
                                }

                                if( tileValue == 56 )
                                {
                                    actors.add( new Actor( scanX, scanY, 9, 1, 9 ) );
                                }

                                if( tileValue == 57 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 50, 4 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 58 )
                                {
                                    actors.add( new Actor( scanX, scanY, 0, 55, 8 ) );
                                    TileMap.setTile( scanX, scanY, TileMap.getTile( scanX + 1, scanY ) );
                                }

                                if( tileValue == 59 )
                                {
                                    actors.add( new Actor( scanX, scanY, 6, 55, 9 ) );
                                }

                                if( tileValue == 60 )
                                {
                                    actors.add( new Actor( scanX, scanY, 5, 55, 8 ) );
                                }

                                if( tileValue == 61 )
                                {
                                    actors.add( new Actor( scanX, scanY, 6, 4, 9 ) );
                                }

                                if( tileValue == 63 )
                                {
                                    actors.add( new Actor( scanX, scanY, 8, 55, 8 ) );
                                }

                                if( tileValue == 64 )
                                {
                                    actors.add( new Actor( scanX, scanY, 19, 55, 3 ) );
                                }

                                if( tileValue > 64 && tileValue < 69 )
                                {
                                    actors.add( new Actor( scanX, scanY, 16, 0, tileValue - 64 ) );
                                }

                                if( tileValue == 79 )
                                {
                                    TileMap.setTile( scanX, scanY, 8 );
                                    actors.add( new Actor( scanX, scanY, 15, tileValue - 79, 2 ) );
                                }

                                if( tileValue == 80 )
                                {
                                    TileMap.setTile( scanX, scanY, 8 );
                                    actors.add( new Actor( scanX, scanY, 15, tileValue - 80, 2 ) );
                                }

                                /**
                                 * Once a tile has spawned an object,
                                 * it is cleared from the map.
                                 */
                                if( TileMap.getTile( scanX, scanY ) > 38 )
                                {
                                    TileMap.setTile( scanX, scanY, 255 );
                                }
                            }

                            scanX--;
                        }

                        scanY--;
                    }
                }

                /**
                 * Generate background colors.
                 */
                switch( getWorld() )
                {
                    case 1:
                    {
                        switch( getLevel() )
                        {
                            case 1:
                            {
                                int k, scanY, tx;

                                /**
                                 * Generates simple background.
                                 */
                                scanY = offsetY;
                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, 0, screenWidth, scanY );

                                for( k = 8; --k >= 0; )
                                {
                                    graphics.setColor( 200 - ( k << 4 ), 100 - ( k << 3 ), 80 - ( k << 2 ) );
                                    graphics.fillRect( 0, scanY, screenWidth, 4 );

                                    scanY += 4;
                                }

                                scanY = offsetY + 14;

                                tx = TileMap.bgOffset;

                                k = ( screenWidth >> 6 ) + 2;

                                for( ; --k >= 0; )
                                {
                                    graphics.drawImage(
                                                    TileMap.tiles[4],
                                                    tx, scanY, Graphics.TOP | Graphics.LEFT );

                                    tx += 64;
                                }

                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, scanY + 50, screenWidth, screenHeight - scanY );
                                break;
                            }

                            default:
                                /**
                                 * Flash red while flashCount runs, otherwise black.
                                 */
                                if( flashCount > 0 )
                                {
                                    flashCount--;

                                    colorR += colorStep;

                                    if( colorR > 128 )
                                    {
                                        colorR = 128;
                                        colorStep = -64;
                                    }
                                    else if( colorR < 0 )
                                    {
                                        colorR = 0;
                                        colorStep = 64;
                                    }

                                    graphics.setColor( colorR, 0, 0 );
                                }
                                else
                                {
                                    graphics.setColor( 0, 0, 0 );
                                }

                                graphics.fillRect( 0, 0, screenWidth, screenHeight );
                                break;
                        }

                        break;
                    }

                    case 2:
                    {
                        switch( getLevel() )
                        {
                            case 1:
                            {
                                int k, scanY, tx;

                                scanY = offsetY;
                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, 0, screenWidth, scanY );

                                for( k = 12; --k >= 0; )
                                {
                                    graphics.setColor( 200 - ( k << 4 ), 100 - ( k << 3 ), 200 - ( k << 2 ) );
                                    graphics.fillRect( 0, scanY, screenWidth, 4 );

                                    scanY += 4;
                                }

                                scanY = 5;
                                scanY += offsetY;

                                tx = TileMap.bgOffset;

                                k = ( screenWidth >> 6 ) + 2;

                                for( ; --k >= 0; )
                                {
                                    graphics.drawImage(
                                                    TileMap.tiles[4],
                                                    tx, scanY, Graphics.TOP | Graphics.LEFT );

                                    tx += 64;
                                }
                                scanY += 59;

                                graphics.setColor( 228, 181, 106 );
                                graphics.fillRect( 0, scanY,
                                                    screenWidth, ( offsetY + 128 ) - scanY );
                                scanY = ( offsetY + 128 );

                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, scanY, screenWidth, screenHeight - scanY );
                                break;
                            }

                            case 2:
                            {
                                graphics.setColor( 0, 0, 0 );
                                graphics.fillRect( 0, 0, screenWidth, screenHeight );
                                break;
                            }

                            default:
                                break;
                        }
                        break;
                    }

                    case 3:
                    {
                        int stripY, k, scanY, tx;

                        stripY = ( screenHeight >> 1 ) - 32;

                        if( flashCount > 0 )
                        {
                            flashCount--;

                            colorR += colorStep;

                            if( colorR > 128 )
                            {
                                colorR = 128;
                                colorStep = -64;
                            }
                            else if( colorR < 0 )
                            {
                                colorR = 0;
                                colorStep = 64;
                            }

                            graphics.setColor( colorR, 0, 0 );
                        }
                        else
                        {
                            graphics.setColor( 0, 0, 0 );
                        }

                        graphics.fillRect( 0, 0, screenWidth, stripY );

                        stripY = ( screenHeight >> 1 ) - 32;
                        tx = TileMap.bgOffset;

                        k = ( screenWidth >> 6 ) + 2;

                        for( ; --k >= 0; )
                        {
                            graphics.drawImage(
                                            TileMap.tiles[4],
                                            tx, stripY, Graphics.TOP | Graphics.LEFT );

                            tx += 64;
                        }

                        graphics.setColor( 0, 0, 0 );
                        graphics.fillRect( 0, stripY + 64, screenWidth, 64 );

                        scanY = offsetY;
                        scanY += 128;

                        graphics.setColor( 0, 0, 0 );
                        graphics.fillRect( 0, scanY, screenWidth, screenHeight - scanY );
                        break;
                    }

                    default:
                        break;
                }

                updateAndDraw( true );

                /**
                 * Display map.
                 */
                TileMap.draw(
                            graphics,
                            offsetX, offsetY
                            );

                updateAndDraw( false );

                /**
                 * Update projectiles.
                 */
                int index = bullets.count;
                while( --index >= 0 )
                {
                    Hitbox bullet = (Hitbox) bullets.items[index];
                    if( bullet != null )
                    {
                        if( !paused )
                        {
                            int tx = ( bullet.x + ( bullet.width >> 1 ) + bullet.speedX ) >> 4;

                            int scanY = ( bullet.y + ( bullet.height >> 1 ) ) >> 4;

                            if( bullet.life > 0 )
                            {
                                bullet.life--;

                                if( scanY < TileMap.rows && tx >= 0 && tx < TileMap.cols )
                                {
                                    switch( bullet.type )
                                    {
                                        case 0:
                                        {
                                            if( scanY >= 0 && TileMap.getTile( tx, scanY ) <= TileMap.platformMax )
                                            {
                                                bullet.dead = true;
                                            }

                                            bullet.x += bullet.speedX;

                                            break;
                                        }

                                        case 1:
                                            // Type 1 falls with rangeY growing to at most 8. Every
                                            // fifth frame (timer reset to 4, then counted down)
                                            // its horizontal speed eases one step toward ±1.
                                            if( bullet.speedY < 8 )
                                            {
                                                bullet.speedY++;
                                            }

                                            bullet.x += bullet.speedX;
                                            bullet.y += bullet.speedY;

                                            if( bullet.timer > 0 )
                                            {
                                                bullet.timer--;
                                            }
                                            else
                                            {
                                                if( bullet.speedX > 1 )
                                                {
                                                    bullet.speedX -= 1;
                                                }
                                                else if( bullet.speedX < -1 )
                                                {
                                                    bullet.speedX++;
                                                }

                                                bullet.timer = 4;
                                            }

                                            scanY = ( bullet.y + bullet.speedY + bullet.height ) >> 4;

                                            // Bounce off the floor
                                            if( scanY >= 0 && TileMap.getTile( tx, scanY ) <= TileMap.platformMax )
                                            {
                                                // On a floor the bullet is set 7 pixels above the
                                                // tile row's top and bounce is added to rangeY.
                                                // bounce steps toward 0 after each hit, so bounces
                                                // weaken. For example, rangeY 6 with bounce -10
                                                // becomes -4, and the next bounce adds -9.
                                                bullet.y = ( scanY << 4 ) - 7;
                                                bullet.speedY += bullet.bounce;

                                                if( bullet.bounce < 0 )
                                                {
                                                    bullet.bounce++;
                                                }
                                            }
                                            break;

                                        case 2:
                                            bullet.x += bullet.speedX;
                                            bullet.y += bullet.speedY;

                                            if( scanY >= 0 && scanY < TileMap.rows &&
                                                    TileMap.getTile( tx, scanY ) <= TileMap.platformMax
                                              )
                                            {
                                                bullet.dead = true;
                                            }

                                            break;

                                        case 3:
                                        {
                                            int tile;
                                            int count;

                                            if( bullet.speedX > 0 && bullet.speedX < 8 )
                                            {
                                                bullet.speedX += 1;
                                            }
                                            else if( bullet.speedX < 0 && bullet.speedX > -8 )
                                            {
                                                bullet.speedX -= 1;
                                            }

                                            if( ( bullet.life % 2 ) == 0 )
                                            {
                                                particles.add( new Effect( bullet.x, bullet.y, 11 ) );
                                            }

                                            if( ( bullet.life % 4 ) == 0 )
                                            {
                                                 if( bullet.speedY < 8 )
                                                 {
                                                    bullet.speedY++;
                                                 }
                                            }

                                            tile = TileMap.getTile( tx, scanY );

                                            if( scanY >= 0 && tile <= TileMap.platformMax )
                                            {
                                                bullet.dead = true;

                                                while( scanY > 0 && tile > 5 && tile < 9 )
                                                {
                                                    TileMap.setTile( tx, scanY, 255 );

                                                    count = 2;
                                                    while( --count >= 0 )
                                                    {
                                                        // Add explosion effect.
                                                        particles.add(
                                                                        new Effect( bullet.x + GameCanvas.randomRange( 16, 16 ),
                                                                                    ( scanY << 4 ) + GameCanvas.randomRange( 0, 16 ),
                                                                                    3
                                                                                  )
                                                                     );

                                                        particles.add(
                                                                        new Effect( bullet.x + GameCanvas.randomRange( 16, 16 ),
                                                                                    ( scanY << 4 ) + GameCanvas.randomRange( 0, 16 ),
                                                                                    4
                                                                                  )
                                                                     );

                                                        particles.add(
                                                                        new Effect( bullet.x,
                                                                                    bullet.y,
                                                                                    12
                                                                                  )
                                                                     );
                                                    }

                                                    /**
                                                     * Destroys tiles above bullet.
                                                     */
                                                    scanY--;

                                                    if( scanY >= 0 )
                                                    {
                                                        tile = TileMap.getTile( tx, scanY );
                                                    }
                                                }
                                            }

                                            bullet.x += bullet.speedX;
                                            bullet.y += bullet.speedY;

                                            break;
                                        }

                                        case 4:
                                            bullet.x += bullet.speedX;
                                            bullet.y += bullet.speedY;

                                            if( bullet.timer > 0 )
                                            {
                                                bullet.timer--;
                                            }
                                            else
                                            {
                                                // Type 4 advances offsetX by 8 every fourth frame
                                                // (timer reset to 3) and dies once offsetX passes 24.
                                                // Its horizontal speed decays toward 0 on the same
                                                // steps.
                                                bullet.offsetX += 8;

                                                if( bullet.offsetX > 24 )
                                                {
                                                    bullet.dead = true;
                                                }

                                                bullet.timer = 3;

                                                if( bullet.speedX > 0 )
                                                {
                                                    bullet.speedX--;
                                                }
                                                else
                                                if( bullet.speedX < 0 )
                                                {
                                                    bullet.speedX++;
                                                }
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    bullet.dead = true;
                                }
                            }
                            else
                            {
                                bullet.dead = true;
                            }
                        }

                        /**
                         * Check if a bullet is hitting player.
                         */
                        if( player.crouching )
                        {
                            if( bullet.intersects( player.posX - 2, player.posY + 16, player.hitboxWidth, 8, 1 ) )
                            {
                                // The bullet is spent only when takeHit returns true.
                                if( player.takeHit( bullet.damage ) )
                                {
                                    bullet.dead = true;
                                }
                            }
                        }
                        else
                        {
                            if( bullet.intersects( player.posX - 2, player.posY - 12, player.hitboxWidth, player.hitboxHeight, 1 ) )
                            {
                                if( player.takeHit( bullet.damage ) )
                                {
                                    bullet.dead = true;
                                }
                            }
                        }

                        int actorIndex = actors.count;
                        while( --actorIndex >= 0 )
                        {
                            Actor actor = (Actor) actors.items[actorIndex];

                           if( actor != null )
                           {
                                int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

                                boolean hit;

                                if( bullet.owner != 1 && actor.kind < 16 )
                                {
                                    switch( actor.kind )
                                    {
                                        case 0:
                                            // Kind 0 uses a fixed box. For example, pixelX 100 and
                                            // pixelY 50 give x 97 to 120 and y 37 to 66.
                                            x1 = actor.pixelX - 3;

                                            y1 = actor.pixelY - 13;

                                            x2 = x1 + 26 - 3;
                                            y2 = y1 + 40 - 11;

                                            break;
                                        default:
                                            x1 = actor.pixelX;

                                            y1 = actor.pixelY;

                                            x2 = actor.pixelX + actor.spriteWidth;
                                            y2 = actor.pixelY + actor.spriteHeight;

                                            break;
                                    }

                                    hit = ( ( bullet.x <= x2 ) && ( ( bullet.x + bullet.width ) >= x1 ) &&
                                            ( bullet.y <= y2 ) && ( ( bullet.y + bullet.height ) >= y1 )
                                          );
                                }
                                else
                                {
                                    hit = false;
                                }

                                if( hit )
                                {
                                    if( actor.takeHit( bullet.speedX, bullet.type, particles, bullet.damage ) )
                                    {
                                        bullet.dead = true;
                                    }
                                }
                            }
                        }

                        if( bullet.dead )
                        {
                            if( bullet.type < 4 )
                            {
                                if( bullet.owner == 1 )
                                {
                                    particles.add( new Effect( bullet.x, bullet.y, 4 ) );
                                }
                                else
                                {
                                    particles.add( new Effect( bullet.x, bullet.y, 3 ) );
                                }
                            }

                            bullets.items[index] = null;
                        }
                        else
                        {
                            /**
                             * Render a visible projectile on screen.
                             */
                            int tx = bullet.x - TileMap.scrollX + offsetX;
                            int scanY = bullet.y - TileMap.scrollY + offsetY;

                            if( scanY >= -24 && scanY < screenHeight && tx > -24 && tx < screenWidth )
                            {
                                // The clip limits drawing to the bullet's box, so only the frame
                                // of images[5] chosen by offsetX and offsetY shows.
                                graphics.setClip( tx, scanY, bullet.width, bullet.height );

                                graphics.drawImage( images[5],
                                                    tx - bullet.offsetX,
                                                    scanY - bullet.offsetY,
                                                    Graphics.TOP | Graphics.LEFT );
                            }
                        }
                    }
                }

                // The && binds tighter than ||, so a player in the tank is drawn every frame, even
                // while blinking or hidden. In any other mode the sprite is hidden when invincibleTimer
                // % 4 is 2 or 3, which shows it on two frames of every four while blinking.
                if( ( player.invincibleTimer % 4 ) < 2 && player.blinking || player.mounted )
                {
                    int drawX, drawY;

                    if( player.mounted )
                    {
                        drawX = player.posX - TileMap.scrollX - 4 + offsetX;
                        drawY = player.posY - TileMap.scrollY - 20 + offsetY;

                        graphics.setClip( drawX, drawY, 24, 36 );

                        graphics.drawImage(
                                            images[3],
                                            drawX - player.frameX,
                                            drawY,
                                            Graphics.TOP | Graphics.LEFT
                                          );
                    }
                    else if( player.riding )
                    {
                        drawX = player.posX - TileMap.scrollX - 4 + offsetX;
                        drawY = player.posY - TileMap.scrollY - 12 + offsetY;

                        graphics.setClip( drawX, drawY, 24, 30 );

                        graphics.drawImage(
                                            images[9],
                                            drawX - player.frameX,
                                            drawY - player.frameY,
                                            Graphics.TOP | Graphics.LEFT
                                          );
                   }
                   else
                   {
                       drawX = player.posX - TileMap.scrollX - 2 + offsetX;
                       drawY = player.posY - TileMap.scrollY - 12 + offsetY;

                       graphics.setClip( drawX, drawY, 21, 28 );

                       // Draw player sprite.
                       graphics.drawImage(
                                          images[0],
                                          drawX - player.frameX,
                                          drawY - player.frameY,
                                          Graphics.TOP | Graphics.LEFT
                                         );

                       // A muzzle flash shows only for weapon 0, on the frames after a shot while
                       // shotCooldown counts down.
                       if( player.shotCooldown > 0 )
                       {
                           switch( player.weaponLevel )
                           {
                              case 0:
                                  if( player.blocked )
                                  {
                                      drawY += 4;
                                  }
                                  else
                                  {
                                      drawY += 18;
                                  }

                                  graphics.setClip( drawX, drawY, 20, 8 );
                                  if( player.direction > 0 )
                                  {
                                      // Draw gun effect
                                      graphics.drawImage(
                                                         images[5],
                                                         drawX,
                                                         drawY - 18,
                                                         Graphics.TOP | Graphics.LEFT
                                                        );
                                  }
                                  else
                                  {
                                      // Draw gun effect
                                      graphics.drawImage(
                                                         images[5],
                                                         drawX - 20,
                                                         drawY - 18,
                                                         Graphics.TOP | Graphics.LEFT
                                                        );
                                  }
                                  break;
                              default:
                                  break;
                           }
                       }
                    }
                }

                updateSprites();

                if( messageTimer > 0 )
                {
                    messageTimer--;

                    graphics.setClip( 0, 0, screenWidth, screenHeight );
                    graphics.setColor( 255, 255, 255 );

                    // Show custom event messages.
                    graphics.drawString( label.toString(), 16,
                                        screenHeight - ( font.getHeight() << 1 ), Graphics.TOP | Graphics.LEFT );
                }

                int tx, k, scanX, scanY;

                tx = 2;
                if( player.mounted || player.riding )
                {
                    /**
                     * Draws the health bar in the interface's corner.
                     */
                    graphics.setColor( 255, 255, 255 );

                    graphics.setClip( 2, 2, 24, 6 );
                    // The bar is shield/2 pixels wide and clipped to 24, so it is full at 48. For
                    // example, shield 30 draws 15 pixels.
                    graphics.fillRect( 2, 2, player.shield >> 1, 6 );
                }
                else
                {
                    /**
                     * Draws one icon per life at interface's corner.
                     */
                    k = player.health;
                    while( --k >= 0 )
                    {
                       graphics.setClip( tx, 2, 7, 6 );
                       graphics.drawImage(
                                          images[1],
                                          tx - 31,
                                          -6,
                                          Graphics.TOP | Graphics.LEFT
                                         );
                       tx += 8;
                    }
                }

                if( screenWidth < 129 )
                {
                    tx = screenWidth - 39;
                }
                else
                {
                    tx = ( screenWidth >> 1 ) - 19;
                }

                graphics.setClip( tx, 2, 37, 8 );
                graphics.drawImage(
                                   images[1],
                                   tx,
                                   2,
                                   Graphics.TOP | Graphics.LEFT
                                  );

                /**
                 * Display score.
                 */
                if( screenWidth < 129 )
                {
                    scanX = screenWidth - 10;
                }
                else
                {
                    scanX = ( screenWidth >> 1 ) + 20;
                }

                k = 7;
                // This draws digits[6] at the right edge down to digits[1], 8 pixels
                // apart. Each glyph in digits is 8 pixels wide, so a value of 7 shifts the sheet
                // by 56.
                while( --k >= 1 )
                {
                    graphics.setClip( scanX, 11, 8, 8 );

                    graphics.drawImage( numberSheet,
                                        scanX - ( player.digits[k] << 3 ),
                                        -35,
                                        Graphics.TOP | Graphics.LEFT
                                       );
                    scanX -= 8;
                }

                if( !player.mounted && !player.riding )
                {
                    /**
                     * Shows count of ammo and currently selected weapon.
                     */
                    scanX = screenWidth - 24;
                    if( screenWidth < 129 )
                    {
                        scanY = screenHeight - 30;
                    }
                    else
                    {
                        scanY = 2;
                    }

                    switch( player.weaponLevel )
                    {
                        case 0:
                            graphics.setClip( scanX, scanY, 24, 10 );
                            graphics.drawImage( images[1],
                                                scanX,
                                                scanY - 8,
                                                Graphics.TOP | Graphics.LEFT
                                              );
                            break;
                        case 1:
                            graphics.setClip( scanX, scanY, 9, 10 );

                            graphics.drawImage( images[5],
                                                scanX - 31,
                                                scanY - 8,
                                                Graphics.TOP | Graphics.LEFT
                                              );
                        default:
                            break;
                    }

                    scanX -= 10;

                    graphics.setClip( scanX, scanY, 8, 8 );

                    /**
                     * Draws the maximum number of clips
                     * for the selected weapon.
                     */
                    graphics.drawImage( numberSheet,
                                        scanX - ( player.maxClips[player.weaponLevel] << 3 ),
                                        scanY - 46,
                                        Graphics.TOP | Graphics.LEFT
                                      );

                    scanX -= 8;

                    graphics.setClip( scanX, scanY, 8, 8 );
                    /**
                     * Draws the glyph between the two counts.
                     */
                    graphics.drawImage( numberSheet,
                                        scanX - 80,
                                        scanY - 46,
                                        Graphics.TOP | Graphics.LEFT
                                      );

                    scanX -= 8;

                    graphics.setClip( scanX, scanY, 8, 8 );

                    /**
                     * Draws the number of clips left
                     * for the selected weapon.
                     */
                    graphics.drawImage( numberSheet,
                                        scanX - ( player.clips[player.weaponLevel] << 3 ),
                                        scanY - 46,
                                        Graphics.TOP | Graphics.LEFT
                                      );

                    scanX = screenWidth - 8;
                    scanY += 14;

                    k = player.ammo[player.weaponLevel];
                    /**
                     * Draw a row of icons representing
                     * remaining ammo.
                     */
                    while( --k >= 0 )
                    {
                       graphics.setClip( scanX, scanY, 7, 10 );

                       graphics.drawImage( images[1],
                                           scanX - 24,
                                           scanY - 8,
                                           Graphics.TOP | Graphics.LEFT
                                         );

                       scanX -= 7;
                    }
                }
            }

            if( player.dead )
            {
                int bannerX, bannerY;
                bannerX = ( screenWidth >> 1 ) - 35;
                // The banner slides as hurtTimer falls: 32 puts it at y 16 and 0 puts it at 48.
                bannerY = 16 + ( 32 - player.hurtTimer );
                graphics.setClip( bannerX, bannerY, 71, 26 );

                graphics.drawImage( images[11],
                                    bannerX,
                                    bannerY,
                                    Graphics.TOP | Graphics.LEFT
                                  );
                // checkHighScore runs on every drawn frame where hurtTimer equals 9.
                if( player.hurtTimer == 9 )
                {
                    checkHighScore();
                }
            }
            if( boardMode )
            {
                if( redraw )
                {
                    Hud.draw(
                                graphics,
                                border
                               );

                    if( Hud.finished )
                    {
                        graphics.setClip( 0, 0, screenWidth, screenHeight );

                        Platform.drawPanel(
                                                messages[0],
                                                graphics,
                                                images[7],
                                                numberSheet
                                            );

                        drawIndicator();

                        redraw = false;
                    }
                 }

                if( Hud.finished )
                {
                    if( okKey )
                    {
                        okHandled = true;

                        redraw = true;

                        // Remaining pages come first. Otherwise a paused board loads the next
                        // message, and an unpaused one returns to play.
                        if( Platform.canNext() )
                        {
                            Platform.next();
                        }
                        else if( paused )
                        {
                            messageNumber++;

                            loadMessage( messageNumber );
                        }
                        else
                        {
                            Platform.index = -1;
                            boardMode = false;

                            // Messages 13 and 28 end the run when their board closes.
                            if( messageNumber == 13 || messageNumber == 28 )
                            {
                                gameOver = true;
                            }
                        }
                    }
                }
            }
            else
            {
                int tx, scanY;
                tx = screenWidth - 10;
                scanY = screenHeight - 7;
                graphics.setClip( tx, scanY, 8, 4 );

                graphics.drawImage( numberSheet,
                                         tx - 72,
                                         scanY - 21,
                                         Graphics.TOP | Graphics.LEFT
                                         );
            }

            /**
             * Return to the menu.
             */
            if( gameOver )
            {
                nextScreen = 92;

                setTick( 0 );

                screen = 60;
            }
        }
        catch( Exception e )
        {
            System.out.println( e );
        }
    }

	public static void enter(){
		GameCanvas.init();
		clearCaches();
	}	

	private static void clearCaches(){
		tileMap = null;
		// The lists exist only once initGame has run; a destroy before that has none to clear.
		if( actors != null ) {
			actors.clear();
			bullets.clear();
			particles.clear();
		}
		System.gc();
	}	

	// the x argument is ignored: the text is always centred horizontally
	private static void drawCentered( String text, int x, int y ){
		x = ( GameCanvas.screenWidth >> 1 ) - ( GameCanvas.font.stringWidth( text ) >> 1 );
		
		GameCanvas.graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		GameCanvas.graphics.drawString( text, x, y, Graphics.TOP|Graphics.LEFT );
	}

	private static void loadSettings() {
		SaveFile s;
		int i;
		s = new SaveFile( "tcopdb" );
		try {
			if ( s.load() ) {
				lastScore = s.in.readInt();
				for( i = 0; i < 5; ++i ) {
					scores[ i ] = s.in.readInt();
					names[ i ] = s.in.readUTF().toLowerCase();
				}
				playerName = s.in.readUTF();
				musicOn = s.in.readBoolean();
				soundVolume = s.in.readInt();
				vibrationOn = s.in.readBoolean();
				unlockedLevel = s.in.readInt();
				if( unlockedLevel < 0 ) {
					unlockedLevel = 1;
				}
				for( i = 7; --i >= 0; ) {
					achievements[ i ] = s.in.readBoolean();
				}
				s.close();
			} else {
				s.close();
				lastScore = 0;
				for( i = 0; i < 5; ++i ) {
					scores[ i ] = 0;
					names[ i ] = "pixel";
				}
				playerName = "";
				unlockedLevel = 1;
				for( i = 7; --i >= 0; ) {
					achievements[ i ] = false;
				}
				saveSettings();
			}
		}
		catch( Exception e ) {
		}
	} // loadSettings()


	private static void saveSettings() {
		SaveFile s;
		int i;
	
		s = new SaveFile( "tcopdb" );
		try {
			s.out.writeInt( lastScore );
			for( i = 0; i < 5; ++i ) {
				s.out.writeInt( scores[ i ] );
				s.out.writeUTF( names[ i ] );
			}
			s.out.writeUTF( playerName );
			s.out.writeBoolean( musicOn );
			s.out.writeInt( soundVolume );
			s.out.writeBoolean( vibrationOn );
			s.out.writeInt( unlockedLevel );
			for( i = 7; --i >= 0; ) {
				s.out.writeBoolean( achievements[ i ] );
			}			
			RecordStore rs = null;
			try {
				byte [] b = s.bytes.toByteArray();
				rs = RecordStore.openRecordStore( s.name, false );
				rs.setRecord( 1, b, 0, b.length );
				rs.closeRecordStore();
			}
			catch( Exception e ) {
				// no existing record yet: create the store and add it
				try {
					// a store that opened but had no record 1 is closed before it is opened again
					if( rs != null ) {
						rs.closeRecordStore();
					}
					byte [] b = s.bytes.toByteArray();
					rs = RecordStore.openRecordStore( s.name, true );
					rs.addRecord( b, 0, b.length );
					rs.closeRecordStore();
				}
				catch( Exception ee ) {
				}
			}
			finally {
				try {
					s.out.close();
					s.bytes.close();
				}
				catch( Exception e ) { }
			}
		}
		catch( Exception e ) {
		}
	} // saveSettings()

	private void showScreen() {
		GameCanvas.setDelay( 300 );
		buildMenu();
		ListMenu.setBounds( 0, 64, GameCanvas.screenWidth, GameCanvas.screenHeight - ( 64 + GameCanvas.font.getHeight() ) );
		images[0] = GameCanvas.loader.load( "/p31" );
		GameCanvas.setDelay( 0 );
		setTrack(0, false);
		GameCanvas.screen = 1;
		System.gc();
	} // showScreen()

	private void buildMenu() {
		ListMenu.clear();
		switch( menuKind ) {
		case 0:
			for( int i = 1; i < 6; ++i ) {
				ListMenu.add( new StringBuffer( loadText( "/mnu", i ) ), 0 );
			}
		break;
		case 1:
			ListMenu.add( new StringBuffer( loadText( "/mnu", 8 ) ), 0 );
			messages[0] = new StringBuffer( loadText( "/mnu", 9 ) );
			if( vibrationOn ) {
				messages[0].append( loadText( "/loc", 9 ) );
			} else {
				messages[0].append( loadText( "/loc", 10 ) );
			}
			ListMenu.add( messages[0], 0 );
			messages[0] = new StringBuffer( loadText( "/mnu", 10 ) );
			if( musicOn ) {
				messages[0].append( loadText( "/loc", 9 ) );
			} else {
				messages[0].append( loadText( "/loc", 10 ) );
			}
			ListMenu.add( messages[0], 0 );
			messages[0] = new StringBuffer( loadText( "/mnu", 12 ) );
			switch( soundVolume ) {
				case 20:
					messages[0].append( "|" );
				break;
				case 40:
					messages[0].append( "||" );
				break;
				case 60:
					messages[0].append( "|||" );
				break;
				case 100:
					messages[0].append( "||||" );
				break;
			}
			ListMenu.add( messages[0], 0 );
			ListMenu.add( new StringBuffer( loadText( "/loc", 1 ) ), 0 );
		break;
		}
		GameCanvas.redraw = true;
	} // buildMenu()
	


    // Updates every actor (when not paused and asked to) and draws the visible ones; finished actors are removed.
    private void updateAndDraw(boolean update)
    {
        int index = actors.count;
        while(--index >= 0)
        {
            Actor actor;
            if((actor = (Actor) actors.items[index]) != null)
            {
                if(!paused && update)
                {
                    boolean touching = false;
                    if(player.posX <= actor.pixelX + actor.spriteWidth && player.posX + 21 >= actor.pixelX && player.posY <= actor.pixelY + actor.spriteHeight
                            && player.posY + 28 >= actor.pixelY)
                        touching = true;
                    if(player.posX >= actor.pixelX - 96 && player.posX <= actor.pixelX + 112 && player.posY >= actor.pixelY - 64
                            && player.posY <= actor.pixelY + 80)
                        actor.touched = true;
                    switch(actor.kind)
                    {
                    case 0:
                        if(actor.timer > 0)
                            actor.timer--;
                        if(touching && actor.moving)
                            player.takeHit(2);
                        switch(actor.frame)
                        {
                        case 1:
                            if(player.posY < actor.pixelY + 48 && player.posY > actor.pixelY - 48)
                            {
                                if(player.posX < actor.pixelX - 40)
                                {
                                    actor.offsetX = -2;
                                    actor.facing = -1;
                                    // Facing left selects the second sheet row. rowOffset equal to
                                    // spriteHeight shifts the image up one cell when drawn.
                                    actor.rowOffset = actor.spriteHeight;
                                    // Beyond sightRange the actor drops back to frame 2 with a 16
                                    // tick wait.
                                    if(actor.pixelX - player.posX > actor.sightRange)
                                    {
                                        actor.animSpeed = 16;
                                        actor.frame = 2;
                                    }
                                } else
                                if(player.posX > actor.pixelX + 40)
                                {
                                    actor.offsetX = 2;
                                    actor.facing = 1;
                                    actor.rowOffset = 0;
                                    if(player.posX - actor.pixelX > actor.sightRange)
                                    {
                                        actor.animSpeed = 16;
                                        actor.frame = 2;
                                    }
                                }
                            } else
                            if(player.jumpCount > 0 && actor.timer == 0)
                            {
                                actor.animSpeed = 32;
                                actor.frame = 2;
                            } else
                            {
                                actor.animSpeed = 4;
                                actor.frame = 2;
                            }
                            actor.updatePhysics(tileMap);
                            actor.updateSway();
                            if(actor.state > 0)
                            {
                                actor.state--;
                            } else
                            if(!actor.hasClearPath(player.posX >> 4, tileMap) && player.noisy)
                            {
                                if(actor.timer == 0)
                                {
                                    actor.timer = 12;
                                    actor.animSpeed = 20;
                                    actor.frame = 2;
                                }
                            } else
                            {
                                if(actor.animSpeed > 0)
                                    actor.animSpeed--;
                                else
                                    actor.animSpeed = 8;
                                if(actor.animSpeed < 3)
                                {
                                    actor.offsetX = 0;
                                    bullets.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY - 4, actor.facing, 0));
                                    if(actor.variant == 1)
                                        actor.state = 4;
                                    else
                                        actor.state = 8;
                                }
                            }
                            if(!actor.onGround)
                                actor.swayOffset = actor.spriteWidth << 2;
                            else
                            if(actor.offsetX == 0)
                                actor.swayOffset = 0;
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;

                        case 3:
                            if(actor.targetX > actor.pixelX + 4)
                            {
                                actor.offsetX = 2;
                                actor.facing = 1;
                                actor.rowOffset = 0;
                            } else
                            if(actor.targetX < actor.pixelX - 4)
                            {
                                actor.offsetX = -2;
                                actor.facing = -1;
                                actor.rowOffset = actor.spriteHeight;
                            } else
                            {
                                actor.frame = 0;
                            }
                            actor.updatePhysics(tileMap);
                            actor.updateSway();
                            if(!actor.onGround)
                                actor.swayOffset = actor.spriteWidth << 2;
                            else
                            if(actor.offsetX == 0)
                                actor.swayOffset = 0;
                            if(player.jumpCount > 0 && actor.timer == 0)
                            {
                                particles.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 0));
                                actor.timer = 16;
                            }
                            actor.state = 3;
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;

                        case 4:
                            break;

                        case 5:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                if(actor.animSpeed % 4 == 0)
                                    particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(-4, actor.spriteWidth),
                                            actor.pixelY - 16 + GameCanvas.randomRange(0, actor.spriteHeight), 7));
                                break;
                            }
                            actor.frame = 0;
                            actor.moving = true;
                            actor.inactive = false;
                            break;

                        case 99:
                            actor.swayOffset = actor.spriteWidth << 2;
                            if(actor.velocityY < 2)
                                actor.velocityY++;
                            if(actor.offsetX > 0)
                            {
                                actor.offsetX--;
                                actor.rowOffset = actor.spriteHeight;
                            } else
                            if(actor.offsetX < 0)
                            {
                                actor.offsetX++;
                                actor.rowOffset = 0;
                            } else
                            if(actor.offsetX == 0)
                            {
                                actor.frame = 1;
                                if(player.posX < actor.pixelX)
                                    bullets.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY - 4, -1, 0));
                                else
                                    bullets.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY - 4, 1, 0));
                                actor.state = 0;
                                actor.velocityY = 0;
                                actor.state = 0;
                                particles.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 1));
                            }
                            actor.updatePhysics(tileMap);
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;

                        default:
                            actor.swayOffset = 0;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                            } else
                            if(actor.frame == 2)
                            {
                                actor.frame = 3;
                            } else
                            {
                                actor.animSpeed = 32;
                                if(actor.facing > 0)
                                {
                                    actor.facing = -1;
                                    actor.rowOffset = actor.spriteHeight;
                                } else
                                {
                                    actor.facing = 1;
                                    actor.rowOffset = 0;
                                }
                            }
                            // Only frame 0 looks for the player. The player must be in the band
                            // from 36 px above to 32 px below, closer than sightRange on either
                            // side, with hasClearPath true; then the actor switches to frame 1. timer
                            // limits the alert effect to once per 16 ticks.
                            if(actor.frame == 0)
                            {
                                if(player.posY < actor.pixelY + 32 && player.posY > actor.pixelY - 36)
                                {
                                    if(player.posX <= actor.pixelX && actor.pixelX - player.posX < actor.sightRange && actor.hasClearPath(player.posX >> 4, tileMap))
                                    {
                                        actor.frame = 1;
                                        if(actor.timer == 0)
                                        {
                                            particles.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 1));
                                            actor.timer = 16;
                                        }
                                    } else
                                    if(player.posX >= actor.pixelX && player.posX - actor.pixelX < actor.sightRange && actor.hasClearPath(player.posX >> 4, tileMap))
                                    {
                                        actor.frame = 1;
                                        if(actor.timer == 0)
                                        {
                                            particles.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 1));
                                            actor.timer = 16;
                                        }
                                    }
                                }
                                if(actor.frame == 0 && player.jumpCount > 0 && actor.timer == 0)
                                {
                                    particles.add(new Effect(actor.pixelX + 8, actor.pixelY - 20, 0));
                                    actor.timer = 16;
                                    actor.animSpeed = 16;
                                    if(player.posX > actor.pixelX)
                                    {
                                        actor.facing = 1;
                                        actor.rowOffset = 0;
                                    } else
                                    {
                                        actor.facing = -1;
                                        actor.rowOffset = actor.spriteHeight;
                                    }
                                }
                            }
                            break;
                        }
                        break;

                    case 1:
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.animSpeed = 48;
                            actor.frame = 1;
                            actor.state = 0;
                            break;

                        case 1:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                if(actor.state > 0)
                                {
                                    actor.state--;
                                    break;
                                }
                                if(actor.offsetX != 0)
                                    bullets.add(new Hitbox(1, (byte) 4, actor.pixelX, actor.pixelY + GameCanvas.randomRange(-4, 8), actor.offsetX,
                                            actor.velocityY));
                                else
                                    bullets.add(new Hitbox(1, (byte) 4, actor.pixelX + GameCanvas.randomRange(-4, 8), actor.pixelY, actor.offsetX,
                                            actor.velocityY));
                                actor.state = 3;
                                break;
                            }
                            actor.frame = 0;
                            actor.animSpeed = 48;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 2:
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                            } else
                            {
                                actor.frame = 1;
                                actor.animSpeed = 48;
                                actor.swayOffset = 16;
                            }
                            if(player.posY > actor.pixelY && player.posY - actor.pixelY < 80)
                            {
                                if(actor.swayOffset == 0 && player.posX < actor.pixelX)
                                {
                                    if(actor.pixelX - player.posX < 64 && actor.pixelX - player.posX > 16)
                                    {
                                        bullets.add(new Hitbox(0, (byte) 5, actor.pixelX, actor.pixelY, 0, 0));
                                        flashCount = 48;
                                    }
                                } else
                                if(actor.swayOffset == 32 && player.posX > actor.pixelX && player.posX - actor.pixelX < 64
                                        && player.posX - actor.pixelX > 16)
                                {
                                    bullets.add(new Hitbox(0, (byte) 5, actor.pixelX, actor.pixelY, 0, 0));
                                    flashCount = 48;
                                }
                            }
                            break;

                        case 1:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 0;
                            actor.animSpeed = 48;
                            actor.swayOffset += actor.swayStep;
                            if(actor.swayStep == 16)
                            {
                                actor.swayStep = -16;
                                break;
                            }
                            actor.swayStep = 16;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 3:
                        if(player.posX < actor.pixelX)
                        {
                            actor.swayOffset = actor.spriteWidth;
                            actor.offsetX = -6;
                        } else
                        {
                            actor.swayOffset = 0;
                            actor.offsetX = 6;
                        }
                        if(actor.animSpeed > 0)
                        {
                            actor.animSpeed--;
                            break;
                        }
                        actor.animSpeed = 24;
                        bullets.add(new Hitbox(1, (byte) 1, actor.pixelX + actor.offsetX, actor.pixelY - 2, actor.offsetX, -6));
                        break;

                    case 4:
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 1;
                            actor.animSpeed = 16;
                            break;

                        case 1:
                            if(player.posX < actor.pixelX - 16 && actor.offsetX > -8)
                                actor.offsetX -= 4;
                            else
                            if(player.posX > actor.pixelX + 16 && actor.offsetX < 8)
                                actor.offsetX += 4;
                            else
                                actor.frame = 2;
                            if(actor.pixelY > player.posY - 48 && actor.velocityY > -8)
                                actor.velocityY -= 4;
                            else
                            if(actor.pixelY < player.posY - 64 && actor.velocityY < 8)
                                actor.velocityY += 4;
                            else
                                actor.frame = 2;
                            // bounds are kept in 1/16 pixel; probe the tile in the direction of motion
                            actor.pixelX = (actor.boundsX + actor.offsetX >> 4) + 8 >> 4;
                            if(actor.velocityY < 0)
                            {
                                actor.pixelY = actor.boundsY + actor.velocityY >> 4 >> 4;
                                if(TileMap.getTile(actor.pixelX, actor.pixelY) < TileMap.solidMax)
                                {
                                    actor.velocityY = 0;
                                    // Tile values below TileMap.solidMax block movement. The
                                    // bounds snap to the edge of the blocking tile and that axis's
                                    // speed is cleared. Example: rising into tile row 5 gives
                                    // boundsY = (80 + 16) << 4 = 1536, which is pixel 96, just
                                    // under that row.
                                    actor.boundsY = (actor.pixelY << 4) + 16 << 4;
                                }
                            } else
                            {
                                actor.pixelY = (actor.boundsY + actor.velocityY >> 4) + 16 >> 4;
                                if(TileMap.getTile(actor.pixelX, actor.pixelY) < TileMap.solidMax)
                                {
                                    actor.velocityY = 0;
                                    actor.boundsY = (actor.pixelY << 4) - 16 << 4;
                                }
                            }
                            actor.pixelY = (actor.boundsY + actor.velocityY >> 4) + 8 >> 4;
                            if(actor.offsetX < 0)
                            {
                                actor.pixelX = actor.boundsX + actor.offsetX >> 4 >> 4;
                                if(TileMap.getTile(actor.pixelX, actor.pixelY) < TileMap.solidMax)
                                {
                                    actor.offsetX = 0;
                                    actor.boundsX = (actor.pixelX << 4) + 16 << 4;
                                }
                            } else
                            {
                                actor.pixelX = (actor.boundsX + actor.offsetX >> 4) + 16 >> 4;
                                if(TileMap.getTile(actor.pixelX, actor.pixelY) < TileMap.solidMax)
                                {
                                    actor.offsetX = 0;
                                    actor.boundsX = (actor.pixelX << 4) - 16 << 4;
                                }
                            }
                            actor.boundsX += actor.offsetX;
                            actor.boundsY += actor.velocityY;
                            actor.pixelX = actor.boundsX >> 4;
                            actor.pixelY = actor.boundsY >> 4;
                            break;

                        case 2:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.animSpeed = 3;
                            actor.frame = 3;
                            actor.state = 0;
                            break;

                        case 3:
                            if(actor.state > 0)
                            {
                                actor.state--;
                                break;
                            }
                            actor.state = 12;
                            bullets.add(new Hitbox(1, (byte) 2, actor.pixelX, actor.pixelY, -1, 1));
                            bullets.add(new Hitbox(1, (byte) 2, actor.pixelX, actor.pixelY, 0, 1));
                            bullets.add(new Hitbox(1, (byte) 2, actor.pixelX, actor.pixelY, 1, 1));
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 0;
                            actor.animSpeed = 32;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 5:
                        // Contact calls takeHit(3) in every frame of kind 5.
                        if(touching)
                            player.takeHit(3);
                        switch(actor.frame)
                        {
                        case 0:
                            if(player.posX > actor.pixelX - 48 && player.posX < actor.pixelX + 72 && player.posY > actor.pixelY + 16
                                    && player.posY < actor.pixelY + 96)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 8;
                            }
                            break;

                        case 1:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                actor.pixelX = actor.boundsX + GameCanvas.randomRange(-4, 8);
                                actor.pixelY = actor.boundsY + GameCanvas.randomRange(-2, 4);
                                break;
                            }
                            actor.frame = 2;
                            actor.pixelX = actor.boundsX;
                            actor.pixelY = actor.boundsY;
                            break;

                        case 2:
                            // The actor falls, gaining 1 per tick up to 14 px per tick. It breaks
                            // when the tile under (pixelX, pixelY + 9) is below platformMax.
                            if(actor.velocityY < 14)
                                actor.velocityY++;
                            actor.pixelY += actor.velocityY;
                            if(TileMap.getTile(actor.pixelX >> 4, actor.pixelY + 9 >> 4) < TileMap.platformMax)
                            {
                                actor.dying = true;
                                particles.add(new Effect(actor.pixelX, actor.pixelY, 2));
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 6:
                        switch(actor.frame)
                        {
                        case 0:
                            // There is a dead zone from 48 px left to 56 px right before the actor
                            // turns. rowOffset 30 is the row used when facing left.
                            if(player.posX < actor.pixelX - 48)
                            {
                                actor.facing = -1;
                                actor.rowOffset = 30;
                            } else
                            if(player.posX > actor.pixelX + 56)
                            {
                                actor.facing = 1;
                                actor.rowOffset = 0;
                            }
                            if(actor.gravity > 0 && actor.velocityY < 32)
                                actor.velocityY += actor.gravity;
                            else
                            if(actor.gravity < 0 && actor.velocityY > -32)
                                actor.velocityY += actor.gravity;
                            actor.boundsY += actor.velocityY;
                            if(actor.gravity < 0 && actor.boundsY < actor.targetY)
                                actor.gravity = -actor.gravity;
                            else
                            if(actor.gravity > 0 && actor.boundsY > actor.targetY + 512)
                                actor.gravity = -actor.gravity;
                            actor.updateSway();
                            actor.pixelY = actor.boundsY >> 4;
                            actor.pixelX = actor.boundsX >> 4;
                            if(actor.animSpeed % 8 < 4)
                            {
                                if(actor.facing < 0)
                                    particles.add(new Effect(actor.pixelX + 18, actor.pixelY + 30, 4));
                                else
                                    particles.add(new Effect(actor.pixelX, actor.pixelY + 30, 4));
                            }
                            if(player.posY > actor.pixelY && player.posY < actor.pixelY + 32 && player.posX > actor.pixelX - 96
                                    && player.posX < actor.pixelX + 112)
                            {
                                if(actor.animSpeed > 24)
                                {
                                    actor.animSpeed--;
                                    break;
                                }
                                actor.animSpeed--;
                                if(actor.animSpeed == 0)
                                    actor.animSpeed = 64;
                                if(actor.state > 0)
                                {
                                    actor.state--;
                                    break;
                                }
                                actor.offsetX = 0;
                                bullets.add(new Hitbox(1, (byte) 0, actor.pixelX, actor.pixelY + 16, actor.facing, 0));
                                actor.state = 2;
                                break;
                            }
                            actor.animSpeed = 25;
                            break;

                        case 5:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                if(actor.animSpeed % 4 == 0)
                                    particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(-4, actor.spriteWidth),
                                            actor.pixelY - 16 + GameCanvas.randomRange(0, actor.spriteHeight), 7));
                                break;
                            }
                            actor.frame = 0;
                            actor.moving = true;
                            actor.inactive = false;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 7:
                        if(touching && actor.frame == 1)
                            player.takeHit(1);
                        switch(actor.frame)
                        {
                        case 0:
                            if(player.posX > actor.pixelX - 128 && player.posX < actor.pixelX + 136 && player.posY > actor.pixelY + 16
                                    && player.posY < actor.pixelY + 136)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 8;
                                actor.moving = true;
                            }
                            break;

                        case 1:
                            if(actor.velocityY < 13)
                                actor.velocityY++;
                            if(actor.offsetX < 0)
                            {
                                if(actor.velocityY >= 0)
                                {
                                    int tileX = actor.pixelX + actor.offsetX + 6 >> 4;
                                    int tileY;
                                    if((tileY = actor.pixelY + actor.velocityY + 12 >> 4) >= 0 && TileMap.getTile(tileX, tileY) == 15)
                                    {
                                        actor.pixelY = (tileY << 4) - 12;
                                        actor.velocityY = actor.gravity;
                                    } else
                                    if(tileY > 0 && TileMap.getTile(tileX, tileY) <= TileMap.solidMax)
                                    {
                                        if(actor.gravity < 0)
                                        {
                                            actor.gravity += 2;
                                            if(actor.gravity >= 0)
                                            {
                                                actor.gravity = 0;
                                                actor.frame = 2;
                                                break;
                                            }
                                        }
                                        actor.velocityY = actor.gravity;
                                        actor.pixelY = (tileY << 4) - 12;
                                        actor.offsetX = actor.gravity;
                                    }
                                }
                            } else
                            {
                                int tileX = actor.pixelX + actor.offsetX + 6 >> 4;
                                int tileY = actor.pixelY + actor.velocityY + 12 >> 4;
                                if(actor.velocityY >= 0)
                                {
                                    if(tileY >= 0 && TileMap.getTile(tileX, tileY) == 16)
                                    {
                                        actor.pixelY = (tileY << 4) - 12;
                                        actor.velocityY = actor.gravity;
                                    } else
                                    if(tileY >= 0 && TileMap.getTile(tileX, tileY) <= TileMap.solidMax)
                                    {
                                        if(actor.gravity < 0)
                                        {
                                            actor.gravity += 2;
                                            if(actor.gravity >= 0)
                                            {
                                                actor.gravity = 0;
                                                actor.frame = 2;
                                                break;
                                            }
                                        }
                                        actor.velocityY = actor.gravity;
                                        actor.pixelY = (tileY << 4) - 12;
                                        actor.offsetX = -actor.gravity;
                                    }
                                }
                            }
                            actor.pixelY += actor.velocityY;
                            actor.pixelX += actor.offsetX;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 8:
                        if(player.posX < actor.pixelX)
                            actor.rowOffset = 58;
                        else
                            actor.rowOffset = 74;
                        switch(actor.frame)
                        {
                        case 0:
                            // Triggers from 48 px left to 72 px right, and from 40 px above to 16
                            // px below. The vibration happens only when vibrationOn is set.
                            if(player.posX > actor.pixelX - 48 && player.posX < actor.pixelX + 72 && player.posY > actor.pixelY - 40
                                    && player.posY < actor.pixelY + 16)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 16;
                                particles.add(new Effect(actor.pixelX, actor.pixelY + 8, 10));
                                particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(0, 32), actor.pixelY - 8, 2));
                                if(vibrationOn)
                                    GameCanvas.vibrate(500);
                                for(int count = 2; --count >= 0;)
                                    particles.add(new Effect(actor.pixelX, actor.pixelY, 12));
                            }
                            break;

                        case 1:
                            // Effect 12 is added each tick for 16 ticks. Then the actor becomes
                            // visible in frame 2, where contact calls takeHit(2).
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                particles.add(new Effect(actor.pixelX, actor.pixelY, 12));
                                break;
                            }
                            particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(0, 32), actor.pixelY - 8, 2));
                            actor.frame = 2;
                            actor.moving = true;
                            break;

                        case 2:
                            actor.updateSway();
                            if(touching)
                                player.takeHit(2);
                            break;

                        default:
                            break;
                        }
                        break;

                    case 9:
                        switch(actor.frame)
                        {
                        case 0:
                            if(player.posX > actor.pixelX - 48 && player.posX < actor.pixelX + 72 && player.posY > actor.pixelY + 16)
                            {
                                actor.frame = 1;
                                actor.animSpeed = 8;
                                actor.moving = true;
                            }
                            break;

                        case 1:
                            if(actor.velocityY < 8)
                                actor.velocityY++;
                            actor.pixelY += actor.velocityY;
                            // boundsX and boundsY are reused as the tile of the point 8 px in,
                            // plus this tick's speed. The actor bursts on a tile below platformMax
                            // or on contact. Effect 12 is added only when it hit the ground.
                            actor.boundsX = actor.pixelX + 8 + actor.offsetX >> 4;
                            actor.boundsY = actor.pixelY + 8 + actor.velocityY >> 4;
                            if(actor.boundsY >= 0 && TileMap.getTile(actor.boundsX, actor.boundsY) < TileMap.platformMax || touching)
                            {
                                if(touching)
                                    player.takeHit(2);
                                for(int count = 2; --count >= 0;)
                                {
                                    particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(0, 16), (actor.boundsY << 4) + GameCanvas.randomRange(0, 16), 3));
                                    particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(0, 16), (actor.boundsY << 4) + GameCanvas.randomRange(-16, 16), 2));
                                    if(!touching)
                                        particles.add(new Effect(actor.pixelX, actor.pixelY, 12));
                                }
                                actor.dying = true;
                            }
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.animSpeed = 2;
                            // rowOffset toggles between two rows every 3 ticks: starting from 0 it
                            // goes 16, 0, 16 and so on.
                            actor.rowOffset = 16 - actor.rowOffset;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 10:
                        if(touching)
                            player.takeHit(2);
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.pixelX < TileMap.scrollX + GameCanvas.screenWidth + 48)
                                actor.frame = 1;
                            break;

                        case 1:
                        {
                            int tileX = actor.pixelX + actor.offsetX + 10 >> 4;
                            int tileY = actor.pixelY + actor.velocityY + 11 >> 4;
                            if(actor.boundsX > tileX && actor.offsetX < 3)
                                actor.offsetX += 2;
                            else
                            if(actor.boundsX < tileX && actor.offsetX > -3)
                                actor.offsetX -= 2;
                            if(actor.offsetX > 0)
                                actor.offsetX--;
                            else
                            if(actor.offsetX < 0)
                                actor.offsetX++;
                            if(actor.boundsY > tileY && actor.velocityY < 3)
                                actor.velocityY += 2;
                            else
                            if(actor.boundsY < tileY && actor.velocityY > -3)
                                actor.velocityY -= 2;
                            if(actor.velocityY > 0)
                                actor.velocityY--;
                            else
                            if(actor.velocityY < 0)
                                actor.velocityY++;
                            // on reaching the current waypoint, follow the track tiles (35..38) to the next one
                            boolean found = true;
                            if(tileX == actor.boundsX && tileY == actor.boundsY)
                                found = false;
                            while(!found)
                            {
                                if((tileY += actor.targetY) >= TileMap.rows || tileY < 0)
                                {
                                    actor.targetY = -actor.targetY;
                                    tileY += actor.targetY;
                                    tileX += actor.targetX;
                                }
                                if(TileMap.getTile(tileX, tileY) > 34 && TileMap.getTile(tileX, tileY) < 39)
                                {
                                    actor.boundsX = tileX;
                                    actor.boundsY = tileY;
                                    found = true;
                                }
                                if(tileX == 0)
                                {
                                    actor.boundsX = -100;
                                    found = true;
                                }
                                if(tileX > actor.boundsX + 16)
                                {
                                    actor.boundsX = -100;
                                    found = true;
                                }
                                actor.animSpeed = TileMap.getTile(tileX, tileY);
                                if(actor.animSpeed == 38)
                                    actor.targetY = 1;
                                if(actor.animSpeed == 37)
                                    actor.targetX = 1;
                                if(actor.animSpeed == 36)
                                    actor.targetY = -1;
                                if(actor.animSpeed == 35)
                                    actor.targetX = -1;
                            }
                            actor.pixelX += actor.offsetX;
                            actor.pixelY += actor.velocityY;
                            break;
                        }

                        default:
                            break;
                        }
                        break;

                    case 13:
                        // When the player is visible this pickup adds 16 to shield, capped at 48.
                        // Otherwise it raises health by 1, capped at 6. Either way the pickup
                        // is removed.
                        actor.updateGravity();
                        if(touching)
                        {
                            if(player.visible)
                            {
                                player.shield += 16;
                                if(player.shield > 48)
                                    player.shield = 48;
                            } else
                            {
                                player.health++;
                                if(player.health > 6)
                                    player.health = 6;
                            }
                            actor.dying = true;
                        }
                        break;

                    case 14:
                        switch(actor.frame)
                        {
                        case 0:
                            actor.updateGravity();
                            if(touching)
                            {
                                actor.frame = 99;
                                actor.animSpeed = 16;
                                actor.velocityY = 4;
                                // variant indexes the player's per-variant cannon arrays and must
                                // be within their range. The first pickup starts ammo from
                                // clipSize. Later pickups raise clips, up to maxClips, and
                                // set hasWeapon.
                                int variant = actor.variant;
                                if(player.ammo[variant] == 0)
                                {
                                    player.ammo[variant] = player.clipSize[variant];
                                } else
                                {
                                    player.clips[variant]++;
                                    if(player.clips[variant] > player.maxClips[variant])
                                        player.clips[variant] = player.maxClips[variant];
                                    player.hasWeapon[variant] = true;
                                }
                            }
                            break;

                        case 99:
                            actor.pixelY += actor.velocityY;
                            if(actor.velocityY > -13)
                                actor.velocityY--;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.dying = true;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 15:
                        if(touching && TileMap.getTile(actor.targetX, actor.targetY) != 8)
                        {
                            actor.setupIdle();
                            actor.inactive = true;
                            actor.rowOffset = 0;
                            actor.moving = true;
                            switch(actor.variant)
                            {
                            case 0:
                                actor.swayOffset = 16;
                                break;

                            case 1:
                                actor.swayOffset = 32;
                                break;

                            default:
                                break;
                            }
                            actor.kind = 14;
                        }
                        break;

                    case 16:
                        if(actor.animSpeed > 0)
                        {
                            actor.animSpeed--;
                            break;
                        }
                        if(touching)
                            actor.dying = true;
                        break;

                    case 17:
                        if(touching)
                            actor.dying = true;
                        break;

                    case 18:
                        // moving platform: carry the player standing on it
                        if(touching && player.velocityY >= 0 && player.posY < actor.pixelY)
                        {
                            // The player is placed 16 px above the platform, plus velocityY as it
                            // stood before this tick's switch. This applies only while the player
                            // is not rising (velocityY >= 0) and is above the platform's top. With
                            // no walk input, speedX is cleared so the player moves only by the
                            // platform's offsetX.
                            player.posY = actor.pixelY - 16 + actor.velocityY;
                            player.posX += actor.offsetX;
                            player.velocityY = 0;
                            player.onGround = true;
                            player.onPlatform = true;
                            if(player.walkDirection == 0)
                                player.speedX = 0;
                        }
                        switch(actor.frame)
                        {
                        case 0:
                            if(player.posX > actor.pixelX - 32 && player.posX < actor.pixelX + 56)
                            {
                                if(player.posY < actor.pixelY - 32)
                                    actor.frame = 1;
                                else
                                if(player.posY > actor.pixelY + 24)
                                    actor.frame = 3;
                            }
                            actor.velocityY = 0;
                            actor.offsetX = 0;
                            if(touching)
                            {
                                if(actor.animSpeed > 0)
                                {
                                    actor.animSpeed--;
                                    break;
                                }
                                actor.frame = 1;
                                break;
                            }
                            actor.animSpeed = 16;
                            break;

                        case 1:
                            if(TileMap.getTile(actor.pixelX >> 4, actor.pixelY >> 4) == 38)
                            {
                                actor.frame = 2;
                                actor.animSpeed = 24;
                                actor.velocityY = 0;
                                break;
                            }
                            actor.velocityY = -2;
                            break;

                        case 2:
                            actor.velocityY = 0;
                            if(player.posX > actor.pixelX - 32 && player.posX < actor.pixelX + 56)
                            {
                                if(player.posY < actor.pixelY - 32)
                                    actor.frame = 1;
                                else
                                if(player.posY > actor.pixelY + 24)
                                    actor.frame = 3;
                            }
                            if(touching)
                            {
                                if(actor.animSpeed > 0)
                                {
                                    actor.animSpeed--;
                                    break;
                                }
                                actor.frame = 3;
                                break;
                            }
                            actor.animSpeed = 16;
                            break;

                        case 3:
                            if(TileMap.getTile(actor.pixelX >> 4, actor.pixelY >> 4) == 36)
                            {
                                actor.velocityY = 0;
                                actor.frame = 0;
                                actor.animSpeed = 24;
                                break;
                            }
                            actor.velocityY = 2;
                            break;

                        case 4:
                            actor.offsetX = 0;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 5;
                            break;

                        case 5:
                            if(TileMap.getTile(actor.pixelX >> 4, actor.pixelY >> 4) == 37)
                            {
                                actor.frame = 6;
                                actor.animSpeed = 24;
                                actor.offsetX = 2;
                                break;
                            }
                            actor.offsetX = -2;
                            break;

                        case 6:
                            actor.offsetX = 0;
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                                break;
                            }
                            actor.frame = 7;
                            break;

                        case 7:
                            if(TileMap.getTile(actor.pixelX >> 4, actor.pixelY >> 4) == 35)
                            {
                                actor.offsetX = -2;
                                actor.frame = 4;
                                actor.animSpeed = 24;
                                break;
                            }
                            actor.offsetX = 2;
                            break;

                        default:
                            break;
                        }
                        actor.pixelX += actor.offsetX;
                        actor.pixelY += actor.velocityY;
                        break;

                    case 19:
                        switch(actor.frame)
                        {
                        case 0:
                            if(touching)
                                player.shielded = true;
                            if(player.mounted && touching)
                            {
                                actor.frame = 1;
                                actor.moving = false;
                            }
                            break;

                        case 1:
                            actor.moving = false;
                            actor.pixelX = player.posX;
                            actor.pixelY = player.posY - 20;
                            if(!player.mounted && touching)
                            {
                                actor.moving = true;
                                actor.pixelX = player.posX;
                                actor.pixelY = player.posY - 20;
                                actor.frame = 0;
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 20:
                        actor.updateGravity();
                        switch(actor.frame)
                        {
                        case 0:
                            if(actor.animSpeed > 0)
                            {
                                actor.animSpeed--;
                            } else
                            {
                                actor.animSpeed = 4;
                                particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(-16, 24), actor.pixelY + GameCanvas.randomRange(-8, 16), 7));
                                particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(-16, 24), actor.pixelY + GameCanvas.randomRange(-8, 16),
                                        3 + GameCanvas.randomRange(0, 1)));
                            }
                            // picked up from a wider area than the normal overlap test
                            if(player.posX <= actor.pixelX + actor.spriteWidth + 24 && player.posX + 21 >= actor.pixelX - 12
                                    && player.posY <= actor.pixelY + actor.spriteHeight + 24 && player.posY + 28 >= actor.pixelY - 24)
                                touching = true;
                            if(touching)
                            {
                                actor.frame = 1;
                                actor.moving = false;
                                actor.dying = true;
                                for(int count = 4; --count >= 0;)
                                    particles.add(new Effect(actor.pixelX + GameCanvas.randomRange(-16, 24), actor.pixelY + GameCanvas.randomRange(-8, 16), 7));
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                }
                int screenX = actor.pixelX - TileMap.scrollX + offsetX;
                int screenY = actor.pixelY - TileMap.scrollY + offsetY;
                if(actor.dying)
                {
                    if(actor.kind == 16)
                    {
                        switch(GameCanvas.getWorld())
                        {
                        case 1:
                            switch(GameCanvas.getLevel())
                            {
                            case 1:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(1);
                                    break;

                                case 2:
                                    loadMessage(4);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case 2:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(7);
                                    break;

                                case 2:
                                    loadMessage(9);
                                    break;

                                case 3:
                                    loadMessage(10);
                                    break;

                                case 4:
                                    loadMessage(11);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 2:
                            switch(GameCanvas.getLevel())
                            {
                            case 1:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(14);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case 2:
                                switch(actor.frame)
                                {
                                case 1:
                                    loadMessage(28);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 3:
                            switch(GameCanvas.getLevel())
                            {
                            case 2:
                                switch(actor.frame)
                                {
                                case 1:
                                    if(!player.mounted)
                                        loadMessage(26);
                                    break;

                                case 2:
                                    if(player.mounted)
                                    {
                                        loadMessage(25);
                                        break;
                                    }
                                    actor.dying = false;
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        default:
                            break;
                        }
                    } else
                    if(actor.kind == 17)
                    {
                        gameOver = true;
                    }
                    if(actor.dying)
                    {
                        // bosses leave a follow-up actor at their spawn point
                        if(actor.boss)
                        {
                            if(actor.kind == 0)
                            {
                                if(actor.variant == 1)
                                    actors.add(new Actor(actor.spawnX, actor.spawnY, 0, 55, 8));
                                else
                                    actors.add(new Actor(actor.spawnX, actor.spawnY, 0, 50, 4));
                            } else
                            {
                                actors.add(new Actor(actor.spawnX, actor.spawnY, 6, 55, 9));
                            }
                        }
                        actors.items[index] = null;
                    }
                    continue;
                }
                // kind 22: an area filled with tile image 4
                if(update && actor.kind == 22 && screenY + actor.spriteHeight > 0 && screenY < GameCanvas.screenHeight
                        && screenX + actor.spriteWidth > 0 && screenX < GameCanvas.screenWidth)
                {
                    int width = actor.spriteWidth;
                    int height = actor.spriteHeight;
                    GameCanvas.graphics.setClip(screenX, screenY, width, height);
                    int left = actor.boundsX - TileMap.scrollX + offsetX;
                    int top = actor.boundsY - TileMap.scrollY + offsetY;
                    int right = width + left;
                    int bottom = height + top;
                    for(; top < bottom; top += 64)
                    {
                        for(int x = actor.boundsX - TileMap.scrollX + offsetX; x < right; x += 64)
                            GameCanvas.graphics.drawImage(TileMap.tiles[4], x, top, Graphics.TOP | Graphics.LEFT);
                    }
                    continue;
                }
                if(actor.kind == 0)
                {
                    screenX += actor.boundsX;
                    screenY += actor.boundsY;
                }
                if(actor.moving)
                {
                    if(screenY >= -128 && screenY < GameCanvas.screenHeight + 128 && screenX > -128 && screenX < GameCanvas.screenWidth + 128)
                    {
                        // Clipping to one sprite cell and then drawing the whole sheet shifted by
                        // swayOffset and rowOffset picks the cell. swayOffset is the column's x
                        // offset and rowOffset the row's y offset. This is why the behaviour code
                        // sets those two fields.
                        GameCanvas.graphics.setClip(screenX, screenY, actor.spriteWidth, actor.spriteHeight);
                        GameCanvas.graphics.drawImage(images[actor.spawnType], screenX - actor.swayOffset, screenY - actor.rowOffset, Graphics.TOP | Graphics.LEFT);
                        if(actor.kind == 2)
                        {
                            GameCanvas.graphics.setColor(166, 32, 6);
                            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if(actor.swayOffset == 0)
                                GameCanvas.graphics.drawLine(screenX + 8, screenY + 16, screenX - 24, screenY + 48);
                            else
                            if(actor.swayOffset == 32)
                                GameCanvas.graphics.drawLine(screenX + 8, screenY + 16, screenX + 40, screenY + 48);
                        }
                    } else
                    if(actor.kind < 13 && actor.touched)
                    {
                        actor.dying = true;
                    }
                }
            }
        }
    }

   private static void updateSprites() {
      Effect effect = null;
      int index = particles.count;

      while (--index >= 0) {
         effect = (Effect) particles.items[index];
         if (effect != null) {
            if (!paused) {
               effect.timer--;
               if (effect.timer == 0) {
                  effect.timer = effect.delay;
                  effect.spriteX = effect.spriteX + effect.frameStep;
                  // end of the animation for each effect type
                  switch (effect.effectType) {
                     case 0:
                        effect.finished = true;
                        break;
                     case 2:
                        if (effect.spriteX > 48) {
                           effect.finished = true;
                        }
                        break;
                     case 3:
                        if (effect.spriteX > 35) {
                           effect.finished = true;
                        }
                        break;
                     case 7:
                        if (effect.spriteX > 32) {
                           effect.finished = true;
                        }
                        break;
                     case 10:
                        if (effect.spriteX > 32) {
                           effect.finished = true;
                        }
                        break;
                     case 11:
                        if (effect.spriteX > 24) {
                           effect.finished = true;
                        }
                        break;
                     default:
                        effect.finished = true;
                        break;
                  }
               }
               switch (effect.effectType) {
                  case 8:
                     if (effect.timer % 4 < 2) {
                        effect.spriteX = 64;
                     } else {
                        effect.spriteX = -24;
                     }
                     break;
                  case 12:
                     if (effect.timer % 2 == 0) {
                        if (effect.dy < 6) {
                           effect.dy += 1;
                        }
                        if (effect.dx > 0) {
                           effect.dx -= 1;
                        } else {
                           if (effect.dx < 0) {
                              effect.dx += 1;
                           }
                        }
                     }
                     break;
                  case 0:
                     if ((effect.timer % 2) == 0) {
                        effect.y -= 1;
                     }
                     break;
                  default:
                     break;
               }
               effect.x += effect.dx;
               effect.y += effect.dy;
            }
            if (effect.finished) {
               particles.items[index] = null;
            } else {
               final int nextX = effect.x - TileMap.scrollX + offsetX;
               final int nextY = effect.y - TileMap.scrollY + offsetY;
               if ((nextY >= -24) && (nextY < screenHeight) && (nextX > -24) && (nextX < screenWidth)) {
                  graphics.setClip(nextX, nextY, effect.drawWidth, effect.drawHeight);
                  // The clip window limits drawing to one effect-sized frame. The image is shifted
                  // left and up by spriteX and offsetY so the current frame falls inside the clip.
                  graphics.drawImage(images[effect.imageIndex], nextX - effect.spriteX,
                          nextY - effect.offsetY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }
   }

   private void checkHighScore() {
      boolean hasRanked = false;
      hasSave = false;
      redraw = false;
      // rebuild the score value and its text from the digits
      int mult = 1;
      int index = 6;
      player.score = 0;
      for (player.scoreText.delete(0, player.scoreText.length()); index > 0; index--) {
         player.score += player.digits[index] * mult;
         player.scoreText.insert(0, player.digits[index]);
         mult *= 10;
      }

      showScreen();

      System.out.println("checking highscore");

      if (player.score >= lastScore && player.score > 0) {
         hasRanked = true;
         int value = lastScore = player.score;
         int digit = 5;
         while (--digit >= 0) {
            sceneValues[digit] = 0;
         }
         // split the new best score into digits, leading zeros stay cleared
         sceneValues[5] = value % 10;
         int rest;
         if ((rest = value / 10) != 0) {
            sceneValues[4] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            sceneValues[3] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            sceneValues[2] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            sceneValues[1] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            sceneValues[0] = rest % 10;
         }
      }

      if (hasRanked) {
         if (screenHeight > 128) {
            Hud.setArea(0, 56, screenWidth, screenHeight - (font.getHeight() + 56));
         } else {
            Hud.setArea(0, 4, screenWidth, screenHeight - (4 + font.getHeight()));
         }
         Platform.reset();
         Platform.index = 0;
         redraw = true;
         screen = 94;
         return;
      }
      showScreen();
   }

   private static void drawBackdrop() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      int dy = (screenHeight >> 1) - 16;
      int skyx = (screenWidth >> 6) + 1;
      while (--skyx >= 0) {
         graphics.drawImage(images[0], skyx << 6, dy, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void initLevel() {
      screen = 52;
      clearCaches();
      gameOver = false;
      // All three tables are indexed [world - 1][level - 1], so world and level must both be
      // between 1 and 3.
      final int[][] maps = {{128, 64, 128}, {128, 128, 0},
              {128, 128, 32}};
      final int[][] rows = {{8, 64, 8}, {8, 32, 0}, {16, 8, 48}};
      final int[][] exit = {{7, 6, 7}, {7, 7, 0}, {7, 7, 5}};
      tileMap = new TileMap(maps[getWorld() - 1][getLevel() - 1], rows[getWorld() - 1][getLevel() - 1], screenWidth, screenHeight);

      TileMap.solidMax = 8;
      TileMap.platformMax = 9;
      TileMap.tileLimit = exit[getWorld() - 1][getLevel() - 1];
      TileMap.tileFlag = 33;
      if (getWorld() == 2) {
         TileMap.slopeLeft = 15;
         TileMap.slopeRight = 16;
      }
      if (getWorld() == 3) {
         TileMap.slopeLeft = 999;
         TileMap.slopeRight = 999;
         TileMap.extraX = 23;
         TileMap.extraY = 24;
         if (getLevel() == 2) {
            images[3] = loader.load("/mch");
         }
      } else {
         TileMap.extraX = 999;
         TileMap.extraY = 999;
      }
      if ((maps[getWorld() - 1][getLevel() - 1] << 4) < screenWidth) {
         offsetX = (screenWidth >> 1) - (maps[getWorld() - 1][getLevel() - 1] << 3);
      } else {
         offsetX = 0;
      }
      if ((rows[getWorld() - 1][getLevel() - 1] << 4) < screenHeight) {
         offsetY = (screenHeight >> 1) - ((rows[getWorld() - 1][getLevel() - 1] << 4) >> 1);
      } else {
         offsetY = 0;
      }
      images[0] = loader.load("/soldier");
      player.setMounted(false);
      switch (getWorld()) {
         case 1:
            label = new StringBuffer(loadText("/age", getLevel()));
            break;
         case 2:
            label = new StringBuffer(loadText("/age", (2 + getLevel())));
            break;
         case 3:
            label = new StringBuffer(loadText("/age", (4 + getLevel())));
            break;
         default:
            break;
      }
      TileMap.load(startup, "/m" + getWorld() + "" + (getLevel() - 1));
      // later levels of world one reuse other tile sets
      if (getWorld() == 1 && getLevel() > 1) {
         TileMap.loadLayer(0, "/t10", loader);
         TileMap.loadLayer(1, "/t13", loader);
         TileMap.loadLayer(2, "/t14", loader);
      } else {
         TileMap.loadLayer(0, "/t" + getWorld() + "0", loader);
         TileMap.loadLayer(1, "/t" + getWorld() + "1", loader);
         TileMap.loadLayer(2, "/t" + getWorld() + "2", loader);
         if (getWorld() == 3) {
            TileMap.loadLayer(4, "/p" + getWorld() + "1", loader);
         } else {
            TileMap.loadLayer(4, "/p" + getWorld() + "" + getLevel(), loader);
         }
      }
      int ty = TileMap.rows;
      while (--ty >= 0) {
         int tx = TileMap.cols;
         while (--tx >= 0) {
            if (TileMap.getTile(tx, ty) == 0) {
               TileMap.setTile(tx, ty, 255);
            }
         }
      }
      ty = TileMap.rows;
      while (--ty >= 0) {
         int tx = TileMap.cols;
         while (--tx >= 0) {
            int at;
            // replace spawn markers by the player and actors
            if ((at = TileMap.getTile(tx, ty)) == 33) {
               player.spawnAt(tx << 4, ty << 4);
               TileMap.setTile(tx, ty, 255);
            }
            if (at == 48) {
               actors.add(new Actor(tx, ty, 18, 0, 4));
               TileMap.setTile(tx, ty, 255);
            }
            if (at == 62) {
               actors.add(new Actor(tx, ty, 7, 55, 4));
               TileMap.setTile(tx, ty, 255);
            }
            if ((at == 81) || (at == 82)) {
               actors.add(new Actor(tx, ty, 22, 0, at));
               TileMap.setTile(tx, ty, 255);
            }
         }
      }
      ty = TileMap.rows;
      while (--ty >= 0) {
         int tx = TileMap.cols;
         while (--tx >= 0) {
            // fill remaining marker tiles with the neighbouring tile
            if ((TileMap.getTile(tx, ty) == 81)
                    || (TileMap.getTile(tx, ty) == 83)) {
               TileMap.setTile(tx, ty, TileMap.getTile(tx + 1, ty));
            } else {
               if ((TileMap.getTile(tx, ty) == 84)
                       || (TileMap.getTile(tx, ty) == 82)) {
                  TileMap.setTile(tx, ty, TileMap.getTile(tx - 1, ty));
               }
            }
         }
      }
      cameraX = cameraTargetX = player.posX;
      cameraY = cameraTargetY = player.posY;
      System.gc();
   }

   private void loadMessage(final int number) {
      messageNumber = number;
      messages[0] = null;
      messages[0] = new StringBuffer(loadText("/rpg", messageNumber));
      // a leading '&' and digit give the key that closes the message
      if (messages[0].charAt(0) == '&') {
         messages[0].deleteCharAt(0);
         Platform.index = (messages[0].charAt(0) - 48);
         messages[0].deleteCharAt(0);
      } else {
         Platform.index = -1;
      }
      Hud.textColor = 0x404040;
      Hud.shadowColor = 0xC0C0C0;
      Hud.setArea(4, 8, (screenWidth - 8),
              ((font.getHeight() << 2) + 16));
      int left = Hud.bounds[0] + 4;
      int right = Hud.bounds[2] - 4;
      int bottom = Hud.bounds[3] - 4;
      int top = Hud.bounds[1] + 2;
      Platform.selected = 0;
      Platform.scrolled = 0;
      Platform.left = left;
      Platform.top = top;
      Platform.right = right;
      Platform.bottom = bottom;
      boardMode = true;
      paused = false;
      // a trailing '$' pauses the sprites while the message shows
      if (messages[0].charAt(messages[0].length() - 1) == '$') {
         paused = true;
         messages[0].deleteCharAt(messages[0].length() - 1);
      }
   }

   private void setupStage() {
      switch (getWorld()) {
         case 1:
            images[0] = loader.load("/an01");
            int i = 2;
            while (--i >= 0) {
               columns[i] = 3 + randomRange(0, 3);
               positionX[i] = (randomRange(-24, 64));
               positionY[i] = (randomRange(0, screenHeight + 48));
            }
            columns[5] = 48;
            screen = 53;
            scenePage = 1;
            lastScenePage = 1;
            Hud.setArea(46, 2, screenWidth - 46,
                    screenHeight - (font.getHeight() << 1));
            break;
         case 2:
            images[0] = loader.load("/an02");
            columns[0] = 0;
            positionY[0] = 9;
            positionX[1] = -32;
            screen = 53;
            scenePage = 2;
            lastScenePage = 2;
            TileMap.scrollTo(0, 0);
            Hud.setArea(2, 2, screenWidth - 4,
                    screenHeight - (46 + (font.getHeight() << 1)));
            break;
         case 3:
            images[0] = loader.load("/soldier");
            images[3] = loader.load("/p22");
            positionY[0] = 0;
            screen = 53;
            positionY[1] = screenHeight;
            positionX[1] = 16;
            columns[1] = -2;
            columns[2] = 1;
            positionY[3] = screenHeight + (screenHeight >> 2);
            positionX[3] = 16;
            columns[3] = -2;
            scenePage = 3;
            lastScenePage = 3;
            TileMap.scrollTo(0, 0);
            Hud.setArea(46, 2, screenWidth - 46,
                    screenHeight - (font.getHeight() << 1));
            break;
         case 4:
            images[0] = loader.load("/soldier");
            images[3] = loader.load("/p31");
            tileMap = new TileMap(16, (16), screenWidth,
                    screenHeight);
            TileMap.loadLayer(0, "/t30", loader);
            screen = 53;
            positionY[0] = screenHeight - (font.getHeight() << 1) - 28;
            positionX[0] = screenWidth + (screenWidth >> 1);
            columns[1] = 108;
            positionY[1] = screenHeight - (font.getHeight() << 1) - 28;
            positionX[1] = screenWidth + (screenWidth << 1);
            columns[2] = -1;
            positionY[2] = 0;
            scenePage = 4;
            lastScenePage = 4;
            TileMap.scrollTo(0, 0);
            Hud.setArea(2, 2, screenWidth - 4,
                    screenHeight - (46 + (font.getHeight() << 1)));
            break;
         default:
            break;
      }
      loadAnimation(scenePage);
   }

   private void loadAnimation(final int i) {
      messages[0] = null;
      messages[0] = new StringBuffer(loadText("/ani", i));
      if (messages[0].charAt(0) == '&') {
         messages[0].deleteCharAt(0);
         // A leading digit of 9 in the animation text also vibrates the device when vibrationOn
         // is set, and stops the music.
         animId = messages[0].charAt(0) - 48;
         messages[0].deleteCharAt(0);
         if (animId == 9) {
            if (vibrationOn) {
               vibrate(2000);
            }
            audioPlayer.stop();
         }
      } else {
         animId = -1;
      }
      Platform.reset();
      Platform.index = -1;
   }

   private static void drawIndicator() {
      if (Platform.canNext()) {
         int x = Hud.bounds[0] + Hud.bounds[2] - 16;
         int y = Hud.bounds[1] + Hud.bounds[3] - 16;
         // The clip selects an 8x4 part of numberSheet, taken from offset (72, 21).
         graphics.setClip(x, y, 8, 4);
         graphics.drawImage(numberSheet, x - (72),
                 y - (21), Graphics.TOP | Graphics.LEFT);
      }
   }

   private void initNames() {
      if (recordStore == null) {
         recordStore = new RecordStore2();
      } else {
         recordStore.reset();
      }
      RecordStore2.open();
      RecordStore2.setKey("qwerty");
      RecordStore2.commit();
      rankTitles[0] = new StringBuffer("Rookie");
      rankTitles[1] = new StringBuffer("Infiltrator");
      rankTitles[2] = new StringBuffer("Time traveller");
      rankTitles[3] = new StringBuffer("Archaeologist");
      rankTitles[4] = new StringBuffer("Futurist");
      rankTitles[5] = new StringBuffer("Mech walker");
      rankTitles[6] = new StringBuffer("Timecop");

      if (highScores == null) {
         highScores = new HighScoreTable(recordStore);
      }

      if (rankings == null) {
         rankings = new RankTable(recordStore);
      }
      int i = 1;
      while (i < menuLabels.length) {
         menuLabels[i] = new StringBuffer(loadText("/trx", i));
         i++;
      }

      names = new String[6];
      scores = new int[6];
      i = 6;
      while (--i >= 0) {
         names[i] = "Pixel";
         scores[i] = 0;
      }
   }

   private boolean unlockRank(final int achievement) {
      boolean unlocked;
      if (!achievements[achievement]) {
         achievements[achievement] = true;
         loadMessage(29);
         messages[0].append((Object) rankTitles[achievement]);
         unlocked = true;
      } else {
         unlocked = false;
      }
      return unlocked;
   }

   private void enterGame() {
      messageTimer = 48;
      unlockedLevel++;
      setLevel(getLevel() + 1);
      gameOver = false;
      // world three has three levels, the others two
      if (((getWorld() == 3) && (getLevel() == 4))
              || ((getWorld() != 3) && (getLevel() > 2))) {
         setLevel(1);
         setWorld(getWorld() + 1);
         // Moving to a new world goes through setupStage and its intro animation. Moving to a new
         // level within a world goes straight to initLevel.
         setupStage();
      } else {
         initLevel();
      }

      saveSettings();
   }

   // load and loop the background music
   private static void setTrack(final int track, boolean restart) {
      // The same track is not restarted unless restart forces it.
      if ((track == currentTrack) && (!restart)) {
         return;
      }
      if (audioPlayer != null) {
         audioPlayer.stop();
      }
      if (musicOn && audioPlayer != null && audioPlayer.isLoaded()) {
         switch (track) {
            case 0:
               audioPlayer.load("/th", 0);
               break;
            case 1:
               audioPlayer.load("/w" + getWorld(), 0);
               break;
            default:
               break;
         }
         currentTrack = track;
         while (!audioPlayer.isLoaded()) {
         }
         audioPlayer.setVolume(soundVolume);
         if (audioPlayer.enabled && audioPlayer.mediaPlayer != null) {
            try {
               if (audioPlayer.volumeControl != null) {
                  audioPlayer.volumeControl.setLevel(audioPlayer.volume);
               }
               if (audioPlayer.mediaPlayer.getState() != javax.microedition.media.Player.PREFETCHED) {
                  audioPlayer.mediaPlayer.prefetch();
               }
               if (audioPlayer.mediaPlayer.getState() == javax.microedition.media.Player.PREFETCHED) {
                  audioPlayer.mediaPlayer.setLoopCount(-1);
                  audioPlayer.mediaPlayer.start();
               }
               return;
            } catch (MediaException e) {
               return;
            } catch (Exception e) {
               return;
            }
         }
         return;
      }
   }
}
