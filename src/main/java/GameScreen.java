import common.NameEntry;
import common.Platform;
import common.ProgressBar;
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

/**
 * Canvas that runs the whole game UI as a state machine: runFrame switches on the inherited screen
 * id every frame. Nearly all state is static, so it is shared by every instance and kept across
 * screen changes. Each key flag such as okKey has a matching okHandled flag, which a branch sets
 * to consume the press.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static TileMap tileMap;
    public static Player player;
    private static Startup startup;
    /**
     * Index 0 is a scratch buffer that screens overwrite with their own text. Indices 1 to 18 hold
     * the location texts loaded once in initGame.
     */
    private static StringBuffer[] messages = new StringBuffer[19];
    private static StringBuffer[] menuLabels = new StringBuffer[7];
    private StringBuffer label;
    private static int messageTimer;
    // Screen shown once the transition (screen 60) has finished
    private static int countdown;
    /**
     * 0 selects the main menu and 1 the options menu; the OK and back handlers of screen 1 branch
     * on it.
     */
    private int menuKind;
    private static Image background;
    private static boolean boardMode;
    private static boolean paused;
    private static int flashCount;
    private static int offsetY;
    private static int colorR;
    private static int colorG;
    private static int colorB;
    private boolean waiting;
    private static int timer;
    private static int scenePage;
    private static int lastScenePage;
    /**
     * columns, positionX and positionY are six-slot scratch arrays whose meaning depends on the
     * world shown in screen 53. For example, in world 3 columns[1] is a horizontal speed and
     * columns[2] its change per frame.
     */
    private static int[] columns;
    private static int[] positionY;
    private static int[] positionX;
    private static int lastScore;
    private static int[] sceneValues;
    /**
     * Write position in the nine-character name buffer of screen 93; it stays within 0 to 8.
     */
    private static int cursorPos;
    private static Image[] images;
    static SpriteList particles;
    private static SpriteList actors;
    private static SpriteList bullets;
    private static int cameraX;
    private static int cameraY;
    private static int bossHealth;
    private static int stageTimer;
    private static int stageStep;
    private static int stageFlags;
    private static AudioPlayer audioPlayer;
    private static boolean musicOn = true;
    private static int soundVolume = 60;
    // -1 = nothing loaded
    private static int currentTrack = -1;
    private static boolean musicEnabled = true;
    private static RecordStore2 recordStore;
    private static HighScoreTable highScores;
    private static RankTable rankings;
    /**
     * Set to 96 when name editing starts from the rank list, so screens 93 and 97 save the rank
     * string and return there.
     */
    private static int previousState;
    private static String playerName;
    private static int[] scores;
    private static String[] names;
    /**
     * Parallel to rankTitles: entry i is unlocked by the world/level pair checked in screen 92 and
     * is written into the rank string as the digit i.
     */
    private static boolean[] achievements = new boolean[7];
    private static StringBuffer[] rankTitles = new StringBuffer[7];
    private static int unlockedLevel;
    private int firstVisible;
    private int selectedLevel;
    private int visibleRows;
    private int rowHeight;

    public GameScreen(Startup app) {
        startup = app;
    }

    /**
     * Loads the shared images, creates the helpers and sprite lists, caches the texts and reads
     * the settings, then starts on the loading screen (3). Lives, world and level are zeroed
     * because the loading screen sends any world below 1 to the sound prompt (51).
     */
    public final void initGame() {
        images = new Image[17];
        new ProgressBar();
        new Hud();
        player = new Player(21);
        player.setupIdle();
        new ListMenu();
        new SoftKeyBar();
        new Platform();
        new NameEntry();
        sceneValues = new int[6];
        columns = new int[6];
        positionY = new int[6];
        positionX = new int[6];
        background = GameCanvas.loader.load("/tit");
        numberSheet = GameCanvas.loader.load("/nrs");
        border = GameCanvas.loader.load("/brdr");
        actors = new SpriteList();
        bullets = new SpriteList();
        particles = new SpriteList();

        // Cache all location messages
        for (int i = 1; i < 19; i++) {
            // Starts at 1 because messages[0] is the scratch slot; it stays null until a screen
            // assigns it.
            messages[i] = new StringBuffer(loadText("/loc", i));
        }

        initNames();

        audioPlayer = new AudioPlayer();

        loadSettings();

        setLives(0);
        setWorld(0);
        setLevel(0);
        screen = 3;
    }

    /**
     * Called once per frame. Static screens repaint only while redraw is true and clear it
     * afterwards. The loading, story, transition and online-wait screens paint every frame.
     * Branches that return early skip the rest of this frame's handling.
     */
    public final void runFrame() {
        Graphics g;
        int textY;

        switch (screen) {
            case 1:
                // === MAIN MENU ===
                g = graphics;
                g.setClip(0, 0, screenWidth, screenHeight);

                if (redraw) {
                    drawBackdrop();

                    final int tileMargin = 0;

                    // Draw title image
                    int titleX = (screenWidth >> 1) - 63;
                    g.drawImage(background, titleX, tileMargin, 20);

                    // Draw character sprite frame
                    int logoY = (screenHeight >> 1) - 12;
                    // The 21x28 clip at x 14, with the sheet drawn at -70, shows the frame that
                    // starts 84 pixels into images[0].
                    g.setClip(14, logoY, 21, 28);
                    g.drawImage(images[0], -70, logoY, 20);

                    // Draw selection arrow
                    int selectedItemWidth = font.stringWidth(ListMenu.items[ListMenu.selected()].toString());
                    int arrowY = ListMenu.selectedY();
                    // The arrow sits 2 pixels right of the centred selected label: centre + half
                    // the label width + 2. Example: 88 + 30 + 2 = 120 for a 60-pixel label on a
                    // 176-wide screen. The sheet is shifted up 16, so the 12x12 cell 16 pixels
                    // down shows through the clip.
                    g.setClip((screenWidth >> 1) + (selectedItemWidth >> 1) + 2, arrowY, 12, 12);
                    g.drawImage(numberSheet, (screenWidth >> 1) + (selectedItemWidth >> 1) + 2, arrowY - 16, 20);

                    // Draw menu items
                    g.setColor(255, 255, 255);
                    ListMenu.draw(g);

                    // Reset clip and draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (menuKind == 0) {
                        // The right label is messages[15] on the main menu and messages[1] in
                        // options. The two flags show whether the list can move up or down.
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[5], messages[15], 0, 0xFFFFFF,
                                          ListMenu.selected() > 0, ListMenu.selected() < ListMenu.count());
                    } else {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[5], messages[1], 0, 0xFFFFFF,
                                          ListMenu.selected() > 0, ListMenu.selected() < ListMenu.count());
                    }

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

                // Back key - save and exit
                if (backKey) {
                    backHandled = true;
                    // Back on the main menu saves and quits; in options it returns to the main
                    // menu.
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
                    // When both keys are down, only okHandled is set and the alt press stays
                    // unconsumed.
                    if (okKey) okHandled = true; else altHandled = true;

                    if (menuKind == 0) {
                        // Main menu
                        int selected = ListMenu.selected();
                        if (selected == 0) {
                            // START
                            if (!hasSave) {
                                // No save yet - level select
                                images[3] = GameCanvas.loader.load("/mslct");
                                selectedLevel = 1;

                                ListMenu.clear();
                                // Eight labels go into ListMenu items 0 to 7. Screen 54 reads item
                                // firstVisible - 1, so levels are numbered from 1 there.
                                for (int i = 1; i < 9; i++) {
                                    ListMenu.add(new StringBuffer(loadText("/age", i)), 0);
                                }

                                rowHeight = GameCanvas.font.getHeight();
                                // Rows are at least 21 pixels high, the fixed step screen 54 uses
                                // between stage icons.
                                if (rowHeight < 21) rowHeight = 21;

                                screen = 54;
                            } else {
                                // Continue game
                                images[0] = GameCanvas.loader.load("/soldier");
                                images[3] = GameCanvas.loader.load("/mslct");

                                setTrack(1, true);
                                screen = 2;
                            }
                            redraw = true;
                        } else if (selected == 1) {
                            // HELP TEXT
                            Hud.setArea(0, 0, screenWidth, screenHeight - (font.getHeight() << 1));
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
                            screen = 59;
                            redraw = true;
                        } else if (selected == 3) {
                            // OPTIONS
                            menuKind = 1;
                            buildMenu();
                        } else if (selected == 4) {
                            // EXIT
                            if (audioPlayer != null) audioPlayer.stop();
                            saveSettings();
                            startup.showEndAd();
                        }
                    } else if (menuKind == 1) {
                        // Options menu
                        int selected = ListMenu.selected();
                        if (selected == 0) {
                            // Rank list
                            ListMenu.clear();
                            boolean anyUnlocked = false;
                            for (int i = 0; i < 7; i++) {
                                if (achievements[i]) {
                                    ListMenu.add(rankTitles[i], 0);
                                    anyUnlocked = true;
                                } else {
                                    // Locked ranks stay in the list, added with 2 instead of 0 as
                                    // the second argument.
                                    ListMenu.add(rankTitles[i], 2);
                                }
                            }

                            // With nothing unlocked, the seven locked titles are replaced by a
                            // single text entry.
                            if (!anyUnlocked) {
                                ListMenu.clear();
                                ListMenu.add(new StringBuffer(loadText("/loc", 13)), 0);
                            }

                            // Places the rank list 64 pixels above the centre. On screens taller
                            // than 195 it goes no higher than y 60, so it stays below the title
                            // image that screen 96 draws on those screens. Example: height 208
                            // gives 40, which is raised to 60.
                            int menuY = (screenHeight >> 1) - 64;
                            if (screenHeight > 195 && menuY < 60) {
                                menuY = 60;
                            }
                            // The height leaves one font line at the bottom for the softkeys.
                            ListMenu.setBounds(2, menuY, screenWidth - 4, screenHeight - (font.getHeight() + menuY));
                            screen = 96;
                            redraw = true;
                        } else if (selected == 1) {
                            musicEnabled = !musicEnabled;
                            buildMenu();
                        } else if (selected == 2) {
                            // MUSIC TOGGLE
                            musicOn = !musicOn;
                            if (!musicOn) {
                                // Turning music off stops playback at once; turning it on restarts
                                // track 0.
                                audioPlayer.stop();
                            } else {
                                setTrack(0, false);
                            }
                            buildMenu();
                        } else if (selected == 3) {
                            // VOLUME CONTROL
                            messages[0] = new StringBuffer(loadText("/mnu", 12));
                            if (musicOn) {
                                // Each press steps the volume 20 -> 40 -> 60 -> 100 -> 20, and the
                                // appended bar count (2, 3, 4, 1) shows the new value. A volume
                                // outside these four is left unchanged and gets no bars. With
                                // music off, the label gets a 0 and the volume stays as it was,
                                // though setVolume is still called.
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
                            // Writes straight into item 3, so the volume row must stay fourth in
                            // the options menu.
                            ListMenu.items[3] = messages[0];
                            redraw = true;
                            audioPlayer.setVolume(soundVolume);
                        } else {
                            // Back to main menu
                            menuKind = 0;
                            buildMenu();
                        }
                    }
                }
                break;

            case 3:
                // === LOADING SCREEN ===
                g = graphics;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Draw title image
                g.drawImage(background, (screenWidth >> 1) - 64, (screenHeight >> 1) - 54, 20);

                int barX = (screenWidth >> 1) - 32;
                int barY = screenHeight - 18;

                // Draw loading text
                g.setColor(255, 255, 255);
                drawCentered(messages[4].toString(), -1, (screenHeight >> 1) + 20);

                if (!ProgressBar.isLoading()) {
                    // Loading complete - transition
                    redraw = true;
                    // okHandled is set to match the OK key. A press held through loading is
                    // therefore marked as used, and an old flag is cleared.
                    if (okKey) {
                        okHandled = true;
                    } else {
                        okHandled = false;
                    }

                    // A world below 1 means no stage has been chosen yet, so the sound prompt is
                    // shown. Level 0 sets up a stage; otherwise the game starts through screen 52.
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
                    // barWidth is drawn inside the 64-pixel outline, which starts 32 pixels left
                    // of the centre. The white and blue 3-pixel strips overlap by one row.
                    g.fillRect(barX, barY + 1, ProgressBar.barWidth, 3);
                    g.setColor(80, 180, 255);
                    g.fillRect(barX, barY + 3, ProgressBar.barWidth, 3);
                    g.setColor(64, 64, 64);
                    g.drawRect(barX, barY, 64, 6);

                    // Load images for the current loading stage
                    if (ProgressBar.stage == 1) {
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

            case 4:
                // === HELP TEXT ===
                if (redraw) {
                    drawBackdrop();
                    g = graphics;

                    g.setColor(255, 255, 255);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    Platform.drawPanel(messages[0], g, images[7], numberSheet);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 0, messages[2], messages[1], 0, 0xFFFFFF,
                                                  Platform.canPrev(), Platform.canNext());
                    redraw = false;
                }

                // Up and back go to the previous page, down and alt to the next. Alt on the last
                // page, or back on the first, leaves the help.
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

                if (altKey) {
                    altHandled = true;
                    if (Platform.canNext()) { Platform.next(); redraw = true; }
                    else showScreen();
                }

                // Back key - return to previous page or screen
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

            case 51:
                // === SOUND PROMPT ===
                if (redraw) {
                    final int goMargin = 0;

                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawBackdrop();

                    int centerX = screenWidth >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, centerX - 60, goMargin, 20);

                    int animX = centerX - 12;
                    int animY = (screenHeight >> 1) - 12;
                    g.setClip(animX, animY, 24, 24);
                    // The 24x24 clip, with the sheet shifted left 24, shows images[7] from x 24
                    // onward.
                    g.drawImage(images[7], animX - 24, animY, 20);

                    textY = (screenHeight >> 1) + 24;

                    // Draw text
                    g.setColor(255, 255, 255);
                    drawCentered(messages[12].toString(), -1, textY);

                    // Reset clip and draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[9], messages[10], 0, 0xFFFFFF,
                                      false, false);
                    redraw = false;
                }

                // Presses already marked handled are ignored, so a key consumed earlier is not
                // taken as the answer. Alt turns music on; back turns it off.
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

            case 52:
                // Start the game
                System.gc();
                hasSave = true;
                setLives(99);
                offsetY = 0;
                colorR = 0;
                colorG = 64;
                setTrack(1, false);

                screen = 2;
                redraw = true;
                saveSettings();
                break;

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
                            colorR = 113;
                            colorG = 33;
                            colorB = 1;

                            // Fills the 44-pixel left panel with 8-pixel bands, one band per 8
                            // rows of (screenHeight - 4), drawn bottom to top. Red rises on every
                            // band, green on every fourth and blue only where i % 64 is 0, each
                            // capped at 255. Example: height 208 gives 25 bands.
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
                                particleX = positionX[i];
                                particleY = positionY[i];

                                g.setClip(particleX, particleY, 32, 16);
                                g.drawImage(images[0], particleX, particleY, 20);
                                // Sprites rise by their columns[i] speed. Once fully above the top
                                // (-16), they wrap to below the bottom edge at a new random x.
                                positionY[i] -= columns[i];

                                if (positionY[i] < -16) {
                                    positionY[i] += screenHeight + 16;
                                    positionX[i] = randomRange(-24, 64);
                                }
                            }

                            // columns[5] counts frames. While it is above 0, the sprite sinks 2
                            // pixels per frame with y = h/2 + (48 - c)*2: y is h/2 at c = 48 and
                            // h/2 + 96 at c = 0. After that, c keeps falling to -80 and y = h +
                            // 2c, so the sprite rises to h - 160.
                            if (columns[5] > 0) {
                                columns[5]--;
                                particleY = (screenHeight >> 1) + ((48 - columns[5]) << 1);
                                g.setClip(9, particleY, 28, 24);

                                if ((getTick() % 8) < 4) {
                                    g.drawImage(images[0], 9, particleY - 16, 20);
                                } else {
                                    g.drawImage(images[0], -19, particleY - 16, 20);
                                }
                            } else {
                                if (columns[5] > -80) columns[5]--;

                                particleY = (screenHeight >> 1) + ((screenHeight >> 1) + (columns[5] << 1));
                                g.setClip(9, particleY, 32, 50);
                                g.drawImage(images[0], -47, particleY, 20);
                            }

                            // Clear edges
                            g.setColor(0, 0, 0);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(46, 0, screenWidth - 46, screenHeight);
                            g.fillRect(0, 0, 46, 2);
                            g.fillRect(0, 0, 2, screenHeight);
                            g.fillRect(0, screenHeight - 2, 44, 2);
                            break scene;

                        case 2:
                            particleY = screenHeight - (font.getHeight() << 1);

                            colorR = 42;
                            colorG = 64;
                            colorB = 144;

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
                            particleY = positionY[1];

                            g.setClip(particleX, particleY, 21, 26);
                            // columns[1] picks the frame: 42 after a respawn, 63 once the sprite
                            // is in the left quarter of the screen.
                            g.drawImage(images[0], particleX - columns[1], particleY, 20);

                            int landingY = screenHeight - (font.getHeight() << 1) - 35;
                            // Moves left 8 pixels per frame. Past -21 it respawns just left of
                            // centre on the landing line.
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
                            particleY = screenHeight - (font.getHeight() << 1) - 35;
                            g.setClip(particleX, particleY, 21, 26);

                            if ((getTick() % 8) < 4) {
                                g.drawImage(images[0], particleX, particleY, 20);
                            } else {
                                g.drawImage(images[0], particleX - 21, particleY, 20);
                            }

                            if ((getTick() % 16) < 8) {
                                // Spawns an effect on each of the first 8 ticks in every 16.
                                particles.add(new Effect(randomRange(0, screenWidth), particleY + randomRange(0, 46), 7));
                            }

                            // Draw random horizontal lines
                            g.setColor(255, 255, 255);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            for (int i = 4; --i >= 0;) {
                                int lineY = particleY + randomRange(0, 46);
                                // The third argument is an absolute end x in 8..90, not a length,
                                // so lines may run left or right of their start.
                                g.drawLine(randomRange(0, screenWidth), lineY, randomRange(8, 90), lineY);
                            }

                            updateSprites();
                            // A plain break leaves only the switch, so the letterbox bars below
                            // are drawn; break scene skips them.
                            break;

                        case 3:
                            // Draw scrolling background
                            positionY[0] += 2;
                            if (positionY[0] > 64) positionY[0] -= 64;

                            particleY = -64 + positionY[0];
                            for (int i = (screenHeight >> 6) + 2; --i >= 0;) {
                                g.drawImage(images[3], 2, particleY, 20);
                                particleY += 64;
                            }

                            // Rises 3 pixels per frame until it reaches y -32.
                            if (positionY[1] > -32) positionY[1] -= 3;

                            // Horizontal sway: columns[1] is the speed and columns[2] its change
                            // per frame, so the speed swings back and forth between +4 and -4.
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
                            g.drawImage(images[9], particleX - 48, particleY - 45, 20);

                            if ((getTick() % 4) == 0) {
                                particles.add(new Effect(particleX + randomRange(-16, 24), particleY + randomRange(-8, 16), 7));
                                particles.add(new Effect(particleX + randomRange(-16, 24), particleY + randomRange(-8, 16),
                                                        3 + randomRange(0, 1)));
                            }

                            positionY[3] -= 2;
                            particleX = positionX[3];
                            particleY = positionY[3];

                            g.setClip(particleX, particleY, 21, 28);
                            g.drawImage(images[0], particleX - 21, particleY, 20);

                            // The second part is drawn 28 pixels lower and 1 pixel left of the
                            // first.
                            particleY += 28;
                            particleX -= 1;
                            g.setClip(particleX, particleY, 24, 12);
                            g.drawImage(images[4], particleX - 48, particleY - 58, 20);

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
                            particleY = screenHeight - (font.getHeight() << 1);

                            // Draw background strip
                            g.setClip(0, 0, screenWidth, screenHeight);
                            for (int i = (screenWidth >> 6) + 2, tileX = 0; --i >= 0; tileX += 64) {
                                g.drawImage(images[3], tileX, particleY - 64, 20);
                            }

                            // Draw ground tiles
                            int waterX = -(16 - (positionX[0] % 16));
                            int waterY = screenHeight - (font.getHeight() << 1) - 8;
                            for (int i = (screenWidth >> 4) + 2; --i >= 0;) {
                                g.setClip(waterX, waterY, 16, 16);
                                g.drawImage(TileMap.tiles[0], waterX, waterY, 20);
                                waterX += 16;
                            }

                            particleX = positionX[0];
                            particleY = positionY[0];
                            g.setClip(particleX, particleY, 21, 28);
                            g.drawImage(images[0], particleX - 21, particleY, 20);

                            updateSprites();

                            // columns[1] counts frames for the second sprite. Both sprites slide
                            // left 4 pixels per frame until positionX[0] is 35 or less. The second
                            // one also drifts 2 pixels further left and bobs with a vertical speed
                            // held within +-4.
                            if (columns[1] > 0) {
                                columns[1]--;
                                particleX = positionX[1];
                                particleY = positionY[1];
                                g.setClip(particleX, particleY, 20, 24);
                                g.drawImage(images[4], particleX - 92, particleY - 58, 20);

                                if (positionX[0] > 35) {
                                    positionX[0] -= 4;
                                    positionX[1] -= 4;
                                }

                                positionX[1] -= 2;
                                positionY[1] += positionY[2];
                                positionY[2] += columns[2];

                                if (positionY[2] > 4) {
                                    positionY[2] = 4;
                                    columns[2] = -1;
                                } else if (positionY[2] < -4) {
                                    positionY[2] = -4;
                                    columns[2] = 1;
                                }

                                if ((getTick() % 4) == 0) {
                                    waterX = positionX[1];
                                    particles.add(new Effect(waterX + randomRange(-16, 24), positionY[1] + randomRange(-8, 16), 7));
                                    particles.add(new Effect(waterX + randomRange(-16, 24), positionY[1] + randomRange(-8, 16),
                                                            3 + randomRange(0, 1)));
                                }
                            }
                            break;

                        default:
                            break scene;
                    }

                    // Draw letterbox bars
                    g.setColor(0, 0, 0);
                    // Leaves a 46-pixel window just above the two bottom font lines, with 2-pixel
                    // side borders, and blacks out everything else.
                    particleY = (screenHeight - 46) - (font.getHeight() << 1);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, particleY);
                    g.fillRect(0, particleY, 2, screenHeight - particleY);
                    g.fillRect(screenWidth - 2, particleY, 2, screenHeight - particleY);
                    g.fillRect(0, particleY + 46, screenWidth, screenHeight - (particleY + 46));
                }

                // Draw scene text
                g.setClip(0, 0, screenWidth, screenHeight);
                SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[2], messages[6], 0, 0xFFFFFF);
                g.setColor(255, 255, 255);
                g.setClip(0, 0, screenWidth, screenHeight);

                Platform.drawPanel(messages[0], g, null, numberSheet);
                if (okKey || altKey) {
                    if (okKey) okHandled = true; else altHandled = true;

                    particles.update();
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
                        loadAnimation(scenePage);
                    }
                }

                if (backKey) {
                    backHandled = true;
                    // Back skips the remaining pages. Unlike OK, it does not call setTrack before
                    // initLevel.
                    if (getWorld() == 4) {
                        checkHighScore();
                        saveSettings();
                    } else {
                        initLevel();
                    }
                }
                break;
            }

            case 54:
                // === STAGE SELECT ===
                g = graphics;
                g.setClip(0, 0, screenWidth, screenHeight);

                if (redraw) {
                    drawBackdrop();

                    int titleHeight;

                    // The title image only fits on screens taller than 160; the list then starts
                    // at y 50 instead of 16.
                    if (screenHeight > 160) {
                        int bgX = screenWidth >> 1;
                        g.drawImage(background, bgX - 63, 0, 20);
                        titleHeight = 50;
                    } else {
                        titleHeight = 16;
                    }

                    // Draw title
                    g.setClip(38, titleHeight, 50, 9);
                    g.drawImage(images[11], 38 - 9, titleHeight, 20);
                    titleHeight += 14;

                    // Calculate visible rows
                    visibleRows = (screenHeight - (titleHeight + font.getHeight())) / rowHeight;
                    if (visibleRows > 6) visibleRows = 6;

                    // Auto-scroll
                    firstVisible = 1;
                    while (firstVisible + visibleRows <= selectedLevel) {
                        firstVisible++;
                    }

                    // Draw level list
                    int rows = visibleRows;
                    while (--rows >= 0) {
                        g.setClip(2, titleHeight, 32, 16);

                        if (firstVisible <= unlockedLevel) {
                            // Level is unlocked
                            if (firstVisible < 4) {
                                g.drawImage(images[3], 2, titleHeight - (firstVisible << 4), 20);
                            } else {
                                g.drawImage(images[3], -30, titleHeight - ((firstVisible - 4) << 4), 20);
                            }
                        } else if (firstVisible < 8) {
                            // Level is locked
                            g.drawImage(images[3], 2, titleHeight, 20);
                        }

                        // Draw selection box
                        if (firstVisible == selectedLevel) {
                            g.setColor(255, 255, 255);
                            g.drawRect(2, titleHeight, 31, 15);
                        } else {
                            g.setColor(64, 64, 64);
                        }

                        // Draw level name
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawString(ListMenu.items[firstVisible - 1].toString(),
                                    38, titleHeight, 20);

                        titleHeight += 21;
                        firstVisible++;
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    SoftKeyBar.drawKeys(g, numberSheet, 4, 5, messages[5], messages[1], 0, 0xFFFFFF,
                                      selectedLevel > 1, selectedLevel < 8);
                    redraw = false;
                }

                if (upKey && selectedLevel > 1) {
                    upHandled = true;
                    selectedLevel--;
                    redraw = true;
                }
                // The cursor stays within 1 to 7.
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

                    // Confirming a locked level does nothing.
                    if (selectedLevel <= unlockedLevel) {
                        // Level unlocked - start it
                        if (selectedLevel < 3) {
                            setWorld(1);
                            setLevel(selectedLevel);
                        } else if (selectedLevel < 5) {
                            setWorld(2);
                            setLevel(selectedLevel - 2);
                        } else {
                            setWorld(3);
                            setLevel(selectedLevel - 4);
                        }

                        player.setupIdle();
                        messageTimer = 48;
                        setLives(0);
                        screen = 52;

                        // Level 1 of each world goes through setupStage and later levels go
                        // straight to initLevel; screen is set to 52 before either runs.
                        if (getLevel() == 1) {
                            setupStage();
                        } else {
                            initLevel();
                        }
                    }
                }
                break;

            case 58:
                break;

            case 59:
                // === HIGH SCORES DISPLAY ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    int panelY = (screenHeight >> 1) - 64;
                    final int boxHeight = font.getHeight() * 5;
                    // Same rule as the rank list: on screens taller than 195 the box sits no
                    // higher than y 60, below the title image.
                    if (screenHeight > 195) {
                        if (panelY < 60) {
                            panelY = 60;
                        }
                        int bgX = screenWidth >> 1;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(background, bgX - 60, 0, 20);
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
                        g.drawString(names[i], 2, panelY - 1, 20);

                        // Draw score (right-aligned)
                        messages[0] = new StringBuffer();
                        messages[0].append(scores[i]);
                        while (messages[0].length() < 6) {
                            messages[0].insert(0, 0);
                        }

                        int tintWidth = font.stringWidth(messages[0].toString());
                        // Right-aligned, 4 pixels from the edge.
                        int scoreX = screenWidth - (4 + tintWidth);
                        g.drawString(messages[0].toString(), scoreX, panelY - 1, 20);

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
                    drawCentered(messages[8].toString(), -1, panelY);
                    panelY += font.getHeight();

                    drawCentered(messages[0].toString(), -1, panelY);

                    g.setClip(0, 0, screenWidth, screenHeight);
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
                    // Alt fetches the table online; screen 97 waits for the result.
                    HighScoreTable.select(0);
                    screen = 97;
                }
                if (okKey) {
                    redraw = true;
                    okHandled = true;
                    if (!Platform.canNext()) { Platform.next(); showScreen(); }
                }
                break;

            case 60:
                // === TRANSITION SCREEN ===
                g = graphics;
                g.setColor(0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);

                // Draw growing-square wipe
                int numCircles = (screenWidth >> 5) + 1;
                for (int col = numCircles; --col >= 0;) {
                    // numCircles is reused for the row count and then for the square size. Both
                    // loop counters were copied from it at loop start, so reassigning it does not
                    // change how many cells are drawn.
                    numCircles = (screenHeight >> 5) + 1;
                    for (int row = numCircles; --row >= 0;) {
                        numCircles = (getTick() << 1) - (col << 3);
                        int circleX = (col << 5) + 16 - (numCircles >> 1);
                        int circleY = (row << 5) + 16 - (numCircles >> 1);
                        g.fillRect(circleX, circleY, numCircles, numCircles);
                    }
                }

                // After animation completes, transition to next screen
                if (getTick() > 32) {
                    // A countdown of 60 would point back at this screen, so it means entering the
                    // game rather than switching screen.
                    if (countdown == 60) {
                        enterGame();
                    } else {
                        screen = countdown;
                    }
                }
                break;

            case 92:
                // Outside board mode, the completed world/level pair selects rank 0 to 6. If
                // unlockRank returns true, this code stays on the screen. Otherwise, or for any
                // other pair, the game is entered at once.
                if (!boardMode) {
                    boolean rankAwarded = false;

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
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        Hud.draw(g, border);

                        // redraw stays true until the Hud finishes, so the screen is repainted
                        // every frame until then.
                        if (Hud.finished) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            Platform.drawPanel(messages[0], g, images[7], numberSheet);

                            drawIndicator();
                            redraw = false;
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        SoftKeyBar.drawKeys(g, numberSheet, 4, -1, messages[3], null, 0, 0xFFFFFF,
                                          false, false);
                    }

                    if (Hud.finished && (okKey || altKey)) {
                        if (altKey) altHandled = true; else okHandled = true;
                        redraw = true;
                        if (Platform.canNext()) {
                            Platform.next();
                        } else if (paused) {
                            flashCount = flashCount + 1;
                            loadMessage(flashCount);
                        } else {
                            Platform.index = -1;
                            boardMode = false;
                        }
                    }
                }
                break;

            case 93:
                // === TEXT INPUT (Keypad) ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    // cursorY first holds the horizontal centre for the title and is then reused
                    // as the vertical position of the text.
                    int cursorY = screenWidth >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, cursorY - 60, 0, 20);

                    cursorY = screenHeight >> 1;

                    // Draw prompt
                    g.setColor(255, 255, 255);
                    drawCentered(menuLabels[5].toString(), -1, cursorY);
                    cursorY += font.getHeight() << 1;

                    // Draw text box
                    final int boxX = 128;
                    final int boxY = font.getHeight() + 2;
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
                    // Cursor x is the left edge of the centred text plus the width of the text
                    // before cursorPos.
                    int cursorX = (screenWidth >> 1) - (font.stringWidth(messages[0].toString()) >> 1) +
                                 font.stringWidth(messages[0].toString().substring(0, cursorPos));
                    g.fillRect(cursorX, cursorY, charWidth, charHeight);

                    // Draw softkeys
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (messages[0].length() > 0) {
                        SoftKeyBar.drawKeys(g, numberSheet, 4, 0, messages[3], messages[1], 0, 0xFFFFFF);
                    } else {
                        SoftKeyBar.drawKeys(g, numberSheet, -1, 0, null, messages[1], 0, 0xFFFFFF);
                    }
                    redraw = false;
                }

                // Digit input
                if (digitDown[0]) { digitHandled[0] = true; messages[0].setCharAt(cursorPos, '0'); if (cursorPos < 8) cursorPos++; redraw = true; }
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
                    // Back erases the previous character with a space; at position 0 it leaves the
                    // screen.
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
                    // Only edits started from the rank list are saved.
                    if (previousState == 96) {
                        // Cut the name at the first '.'
                        playerName = messages[0].toString();
                        // Only dots are removed; the space padding added by screen 96 stays in the
                        // name.
                        int dotIndex = playerName.lastIndexOf('.');
                        while (dotIndex != -1) {
                            playerName = playerName.substring(0, dotIndex);
                            dotIndex = playerName.lastIndexOf('.');
                        }

                        // Builds the rank string from the unlocked indices, 6 down to 0, each
                        // followed by ';'. Example: ranks 0, 2 and 5 give 5;2;0;.
                        messages[0] = new StringBuffer();
                        for (int i = 7; --i >= 0;) {
                            if (achievements[i]) {
                                messages[0].append(i);
                                messages[0].append(";");
                            }
                        }

                        RankTable.save(playerName, messages[0].toString());
                        saveSettings();
                        screen = 97;
                    }
                }
                break;

            case 94:
                // === INFO TEXT BEFORE NAME ENTRY ===
                g = graphics;

                if (redraw) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawBackdrop();

                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (screenHeight > 128) {
                        int bgX = screenWidth >> 1;
                        g.drawImage(background, bgX - 60, 0, 20);
                    }

                    g.setColor(255, 255, 255);
                    Platform.drawPanel(menuLabels[2], g, images[7], numberSheet);

                    // On the last page the softkeys switch to messages 9 and 10, because alt then
                    // opens name entry instead of turning the page.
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
                        // The name is padded with dots to nine characters before name entry
                        // starts.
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

            case 95:
                // === NAME ENTRY ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    int centerX = screenWidth >> 1;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, centerX - 60, 0, 20);

                    // Draw title and prompt
                    g.setColor(255, 255, 255);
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
                    redraw = true;
                    NameEntry.type(typedChar);
                }

                // Confirm - submit high score
                if (altKey) {
                    altHandled = true;
                    redraw = true;
                    // Submits the entered name with the player's rank and tag; screen 97 waits for
                    // the online reply.
                    HighScoreTable.addRecord(NameEntry.text.toString(), player.rank, player.tag.toString());
                    screen = 97;
                }
                // Cancel
                if (backKey) {
                    backHandled = true;
                    // Back only calls finish; this branch leaves screen unchanged.
                    NameEntry.finish();
                }
                break;

            case 96:
                // === RANK LIST ===
                if (redraw) {
                    g = graphics;
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawBackdrop();

                    if (screenHeight > 195) {
                        int bgX = screenWidth >> 1;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(background, bgX - 60, 0, 20);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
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
                    // Remembering 96 makes screens 93 and 97 save the rank string and return to
                    // this list.
                    previousState = screen;
                    cursorPos = 0;
                    messages[0] = new StringBuffer(playerName);

                    // Pads with spaces to nine characters, the width screen 93 writes into.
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

            case 97:
                // === ONLINE REQUEST ===
                if (RecordStore2.state == 1) {
                    // Request finished
                    switch (RecordStore2.command) {
                        // Resets the request and saves the rank string again, without changing
                        // screen.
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
                            // Only a status of 0 updates the table. Names are upper-cased and cut
                            // to six characters. A parse failure stops the loop, so entries from
                            // that index onward keep their old values.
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

                            saveSettings();
                            redraw = true;
                            screen = 59;
                            RecordStore2.reset();
                            RecordStore2.finish();
                            break;
                        // Returns to the rank list when editing began there, otherwise to the
                        // screen chosen by showScreen.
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

                    drawBackdrop();

                    // The indicator shows on 4 of every 8 ticks.
                    if ((getTick() % 8) < 4) {
                        int centerX = (screenWidth >> 1) - 8;
                        g.setClip(centerX, screenHeight >> 1, 15, 15);
                        g.drawImage(images[2], centerX - 48, screenHeight >> 1, 20);
                    }

                    g.setColor(255, 255, 255);
                    drawCentered("SCOREBOARD.EXAMPLE", -1, screenHeight - 56);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    SoftKeyBar.drawKeys(g, numberSheet, -1, 5, null, messages[18], 0, 0xFFFFFF);

                    // Back abandons the request and resets the store.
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
     * Paints the splash straight from the resource with Image.createImage, not through the loader.
     * The image sits on a white background with its top-left corner 50 pixels left of and 22 above
     * the centre.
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

}
