import engine.GameCanvas;
import util.SpriteList;
import util.TextBox;
import world.ScoreCounter;
import world.TileMap;
import records.RecordStore2;
import records.HighScoreTable;
import records.RankTable;
import display.Hud;
import sound.AudioPlayer;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class GameScreen extends GameCanvas implements Runnable {
   private static AudioPlayer audioPlayer;
   private static RecordStore2 recordStore;
   private static HighScoreTable highScores;
   private static boolean musicOn = true;
   private static int soundVolume = 60;
   private static int currentTrack = -1;

   private static RankTable rankings;
   private static int bestScore;
   private static int[] highScoreDigits;
   private static String[] names;
   private static int[] scores;

   public static Player player;
   private static Startup startup;
   private static TileMap tileMap;

   private static int animId;
   private static int animStep;
   private static int animLimit;
   private static boolean boardMode;
   private static boolean paused;
   private static int messageTimer;

   private static int cameraX;
   private static int cameraY;
   // centres a map that is smaller than the screen
   private static int offsetX;
   private static int offsetY;

   private static StringBuffer[] messages = new StringBuffer[19];
   private static StringBuffer[] menuLabels = new StringBuffer[7];
   private StringBuffer label;

   private static int[] spriteDX;
   private static int[] positionY;
   private static int[] positionX;

   private static int level;
   private static int comboCount;
   private static int bossHealth;

   private boolean gameOver;

   private static boolean musicEnabled = true;

   private static int colorR;
   private static int colorG;
   private static int colorB;

   private static Image[] images;

   private static boolean[] achievements = new boolean[7];
   private static StringBuffer[] rankTitles = new StringBuffer[7];

   static SpriteList particles;
   private static SpriteList actors;

   private static int level2;

   private static void updateSprites() {
      final SpriteList sprites = particles;
      Effect effect = null;
      int index = sprites.count;

      // The loop walks backwards and finished effects leave a null slot rather than being
      // compacted, so count does not shrink here and null slots are skipped.
      while (--index >= 0) {
         effect = (Effect) particles.items[index];
         if (effect != null) {
            // While paused, timers and movement stop, but effects are still drawn and finished
            // ones are still removed.
            if (!paused) {
               Effect update = effect;
               update.timer--;
               // The timer counts down each tick and is reloaded from delay. Frames advance only
               // when it reaches zero.
               if (update.timer == 0) {
                  update.timer = update.delay;
                  update.frameX = update.frameX + update.frameStep;
                  // end of the animation for each effect type
                  switch (update.type) {
                     case 0:
                        update.finished = true;
                        break;
                     case 2:
                        if (update.frameX > 48) {
                           update.finished = true;
                        }
                        break;
                     case 3:
                        if (update.frameX > 35) {
                           update.finished = true;
                        }
                        break;
                     case 7:
                        if (update.frameX > 32) {
                           update.finished = true;
                        }
                        break;
                     case 10:
                        if (update.frameX > 32) {
                           update.finished = true;
                        }
                        break;
                     case 11:
                        if (update.frameX > 24) {
                           update.finished = true;
                        }
                        break;
                     default:
                        update.finished = true;
                        break;
                  }
               }
               switch (update.type) {
                  case 8:
                     // Type 8 flickers between two frame offsets, switching every two ticks.
                     if (update.timer % 4 < 2) {
                        update.frameX = 64;
                     } else {
                        update.frameX = -24;
                     }
                     break;
                  case 12:
                     // Type 12 falls under gravity on every second tick, with dy capped at 6 and
                     // dx easing toward zero from either side.
                     if (update.timer % 2 == 0) {
                        if (update.dy < 6) {
                           update.dy += 1;
                        }
                        if (update.dx > 0) {
                           update.dx -= 1;
                        } else {
                           if (update.dx < 0) {
                              update.dx += 1;
                           }
                        }
                     }
                     break;
                  case 0:
                     // Type 0 drifts up one pixel every second tick until its first frame step
                     // finishes it.
                     if ((update.timer % 2) == 0) {
                        update.y -= 1;
                     }
                     break;
                  default:
                     break;
               }
               // Velocity is applied after the per-type changes, so this tick's gravity already
               // counts.
               update.x += update.dx;
               update.y += update.dy;
            }
            if (effect.finished) {
               particles.items[index] = null;
            } else {
               final int nextX = effect.x - TileMap.scrollX + offsetX;
               final int nextY = effect.y - TileMap.scrollY + offsetY;
               // Effects wholly off screen are skipped, with a 24 px allowance on the left and top
               // edges. They still animate and can still finish.
               if ((nextY >= -24) && (nextY < height) && (nextX > -24) && (nextX < width)) {
                  graphics.setClip(nextX, nextY, effect.width, effect.height);
                  // The clip window limits drawing to one effect-sized frame. The image is shifted
                  // left and up by frameX and frameY so the current frame falls inside the clip.
                  // Anchor 20 is TOP | LEFT.
                  graphics.drawImage(images[effect.imageIndex], nextX - effect.frameX,
                          nextY - effect.frameY, 20);
               }
            }
         }
      }
   }

   private void checkHighScore() {
      boolean hasRanked = false;
      redraw = false;
      final int hs = bestScore;
      // rebuild the score value and its text from the digits
      final ScoreCounter sc = player;
      int mult = 1;
      int index = 6;
      sc.score = 0;
      // Only digits[1..6] are used, and digits[6] is the units digit. Inserting at the front keeps
      // leading zeros in the text, so {_,0,0,1,2,3,4} gives score 1234 and text "001234".
      for (sc.scoreText.delete(0, sc.scoreText.length()); index > 0; index--) {
         sc.score += sc.digits[index] * mult;
         sc.scoreText.insert(0, sc.digits[index]);
         mult *= 10;
      }

      showScreen();

      System.out.println("checking highscore");

      // A tie with the best score counts as a new best. A score of zero never does.
      if (player.score >= hs && player.score > 0) {
         hasRanked = true;
         int value = bestScore = player.score;
         int digit = 5;
         while (--digit >= 0) {
            highScoreDigits[digit] = 0;
         }
         // split the new best score into digits, leading zeros stay cleared
         highScoreDigits[5] = value % 10;
         int rest;
         if ((rest = value / 10) != 0) {
            highScoreDigits[4] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            highScoreDigits[3] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            highScoreDigits[2] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            highScoreDigits[1] = rest % 10;
         }
         if ((rest = rest / 10) != 0) {
            highScoreDigits[0] = rest % 10;
         }
      }

      if (hasRanked) {
         // Screens taller than 128 px leave a 56 px top margin for the entry panel.
         if (height > 128) {
            Hud.setPanel(0, 56, width, height - (fontImage.getHeight() + 56));
         } else {
            Hud.setPanel(0, 4, width, height - (4 + fontImage.getHeight()));
         }
         TextBox.reset();
         TextBox.pendingKey = 0;
         showPanel = true;
         // Returning here skips the second showScreen, so the screen passes to high-score entry.
         screenState = 94;
         return;
      }
      showScreen();
   }

   private static void drawBackdrop() {
      graphics.setClip(0, 0, width, height);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, width, height);
      int dy = (height >> 1) - 16;
      // The backdrop tile is 64 px wide, and one extra copy covers the partial tile at the right
      // edge. For example, width 176 gives three copies at x 0, 64 and 128.
      int skyx = (width >> 6) + 1;
      while (--skyx >= 0) {
         graphics.drawImage(images[0], skyx << 6, dy, 20);
      }
   }

   private void initLevel() {
      screenState = 52;
      clearCaches();
      gameOver = false;
      // All three tables are indexed [level - 1][stage - 1], so level and stage must both be
      // between 1 and 3.
      final int[][] maps = {{128, 64, 128}, {128, 128, 0},
              {128, 128, 32}};
      final int[][] rows = {{8, 64, 8}, {8, 32, 0}, {16, 8, 48}};
      final int[][] exit = {{7, 6, 7}, {7, 7, 0}, {7, 7, 5}};
      tileMap = new TileMap(maps[getLevel() - 1][getStage() - 1], rows[getLevel() - 1][getStage() - 1], width, height);

      TileMap.tileX = 8;
      TileMap.tileY = 9;
      TileMap.tileLimit = exit[getLevel() - 1][getStage() - 1];
      TileMap.tileFlag = 33;
      if (getLevel() == 2) {
         TileMap.altX = 15;
         TileMap.altY = 16;
      }
      if (getLevel() == 3) {
         TileMap.altX = 999;
         TileMap.altY = 999;
         TileMap.extraX = 23;
         TileMap.extraY = 24;
         if (getStage() == 2) {
            images[3] = resources.loadImage("/mch");
         }
      } else {
         TileMap.extraX = 999;
         TileMap.extraY = 999;
      }
      if ((maps[getLevel() - 1][getStage() - 1] << 4) < width) {
         // Maps are measured in 16 px tiles, so a map narrower than the screen is centred. For
         // example, 8 columns on a 176 px screen gives 88 - 64 = 24.
         offsetX = (width >> 1) - (maps[getLevel() - 1][getStage() - 1] << 3);
      } else {
         offsetX = 0;
      }
      if ((rows[getLevel() - 1][getStage() - 1] << 4) < height) {
         offsetY = (height >> 1) - ((rows[getLevel() - 1][getStage() - 1] << 4) >> 1);
      } else {
         offsetY = 0;
      }
      images[0] = resources.loadImage("/soldier");
      player.setMounted(false);
      switch (getLevel()) {
         case 1:
            label = new StringBuffer(loadText("/age", getStage()));
            break;
         case 2:
            label = new StringBuffer(loadText("/age", (2 + getStage())));
            break;
         case 3:
            label = new StringBuffer(loadText("/age", (4 + getStage())));
            break;
         default:
            break;
      }
      TileMap.load(startup, "/m" + getLevel() + "" + (getStage() - 1));
      // later stages of level one reuse other tile sets
      if (getLevel() == 1 && getStage() > 1) {
         TileMap.loadLayer(0, "/t10", resources);
         TileMap.loadLayer(1, "/t13", resources);
         TileMap.loadLayer(2, "/t14", resources);
      } else {
         TileMap.loadLayer(0, "/t" + getLevel() + "0", resources);
         TileMap.loadLayer(1, "/t" + getLevel() + "1", resources);
         TileMap.loadLayer(2, "/t" + getLevel() + "2", resources);
         if (getLevel() == 3) {
            TileMap.loadLayer(4, "/p" + getLevel() + "1", resources);
         } else {
            TileMap.loadLayer(4, "/p" + getLevel() + "" + getStage(), resources);
         }
      }
      // Empty tiles (0) become 255, the same value spawn markers are cleared to below.
      int ty = TileMap.rows;
      while (--ty >= 0) {
         int tx = TileMap.columns;
         while (--tx >= 0) {
            if (TileMap.tileAt(tx, ty) == 0) {
               TileMap.setTile(tx, ty, 255);
            }
         }
      }
      ty = TileMap.rows;
      while (--ty >= 0) {
         int tx = TileMap.columns;
         while (--tx >= 0) {
            int at;
            // replace spawn markers by the player and actors
            if ((at = TileMap.tileAt(tx, ty)) == 33) {
               // Tile coordinates are turned into pixels for the player, while actors are given
               // tile coordinates.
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
         int tx = TileMap.columns;
         while (--tx >= 0) {
            // fill remaining marker tiles with the neighbouring tile
            if ((TileMap.tileAt(tx, ty) == 81)
                    || (TileMap.tileAt(tx, ty) == 83)) {
               TileMap.setTile(tx, ty, TileMap.tileAt(tx + 1, ty));
            } else {
               if ((TileMap.tileAt(tx, ty) == 84)
                       || (TileMap.tileAt(tx, ty) == 82)) {
                  TileMap.setTile(tx, ty, TileMap.tileAt(tx - 1, ty));
               }
            }
         }
      }
      // The camera starts on the player's spawn position.
      cameraX = comboCount = player.worldX;
      cameraY = bossHealth = player.worldY;
      System.gc();
   }

   private void loadMessage(final int state) {
      level = state;
      messages[0] = null;
      messages[0] = new StringBuffer(loadText("/rpg", level));
      // a leading '&' and digit give the key that closes the message
      if (messages[0].charAt(0) == '&') {
         messages[0].deleteCharAt(0);
         // The digit after '&' is an ASCII character, so subtracting 48 gives 0..9. The text must
         // be at least two characters long here.
         TextBox.pendingKey = (messages[0].charAt(0) - 48);
         messages[0].deleteCharAt(0);
      } else {
         TextBox.pendingKey = -1;
      }
      Hud.fgColor = 0x404040;
      Hud.bgColor = 0xC0C0C0;
      // The panel height holds four text lines plus 16 px of padding.
      Hud.setPanel(4, 8, (width - 8),
              ((fontImage.getHeight() << 2) + 16));
      int left = Hud.bounds[0] + 4;
      int right = Hud.bounds[2] - 4;
      int bottom = Hud.bounds[3] - 4;
      int top = Hud.bounds[1] + 2;
      TextBox.selected = 0;
      TextBox.scrolled = 0;
      TextBox.left = left;
      TextBox.top = top;
      TextBox.right = right;
      TextBox.bottom = bottom;
      boardMode = true;
      paused = false;
      // a trailing '$' pauses the sprites while the message shows
      if (messages[0].charAt(messages[0].length() - 1) == '$') {
         paused = true;
         messages[0].deleteCharAt(messages[0].length() - 1);
      }
   }

   private void setupStage() {
      switch (getLevel()) {
         case 1:
            images[0] = resources.loadImage("/an01");
            int i = 2;
            // Only sprites 0 and 1 get random start values. Slot 5 is set separately below.
            while (--i >= 0) {
               spriteDX[i] = 3 + randomRange(0, 3);
               positionX[i] = (randomRange(-24, 64));
               positionY[i] = (randomRange(0, height + 48));
            }
            spriteDX[5] = 48;
            screenState = 53;
            animStep = 1;
            animLimit = 1;
            Hud.setPanel(46, 2, width - 46,
                    height - (fontImage.getHeight() << 1));
            break;
         case 2:
            images[0] = resources.loadImage("/an02");
            spriteDX[0] = 0;
            positionY[0] = 9;
            positionX[1] = -32;
            screenState = 53;
            animStep = 2;
            animLimit = 2;
            TileMap.scrollTo(0, 0);
            Hud.setPanel(2, 2, width - 4,
                    height - (46 + (fontImage.getHeight() << 1)));
            break;
         case 3:
            images[0] = resources.loadImage("/soldier");
            images[3] = resources.loadImage("/p22");
            positionY[0] = 0;
            screenState = 53;
            positionY[1] = height;
            positionX[1] = 16;
            spriteDX[1] = -2;
            spriteDX[2] = 1;
            positionY[3] = height + (height >> 2);
            positionX[3] = 16;
            spriteDX[3] = -2;
            animStep = 3;
            animLimit = 3;
            TileMap.scrollTo(0, 0);
            Hud.setPanel(46, 2, width - 46,
                    height - (fontImage.getHeight() << 1));
            break;
         case 4:
            images[0] = resources.loadImage("/soldier");
            images[3] = resources.loadImage("/p31");
            tileMap = new TileMap(16, (16), width,
                    height);
            TileMap.loadLayer(0, "/t30", resources);
            screenState = 53;
            positionY[0] = height - (fontImage.getHeight() << 1) - 28;
            positionX[0] = width + (width >> 1);
            spriteDX[1] = 108;
            positionY[1] = height - (fontImage.getHeight() << 1) - 28;
            positionX[1] = width + (width << 1);
            spriteDX[2] = -1;
            positionY[2] = 0;
            animStep = 4;
            animLimit = 4;
            TileMap.scrollTo(0, 0);
            Hud.setPanel(2, 2, width - 4,
                    height - (46 + (fontImage.getHeight() << 1)));
            break;
         default:
            break;
      }
      loadAnimation(animStep);
   }

   private void loadAnimation(final int i) {
      messages[0] = null;
      messages[0] = new StringBuffer(loadText("/ani", i));
      if (messages[0].charAt(0) == '&') {
         messages[0].deleteCharAt(0);
         // A leading digit of 9 in the animation text also vibrates the device when musicEnabled
         // is set, and stops the music.
         animId = messages[0].charAt(0) - 48;
         messages[0].deleteCharAt(0);
         if (animId == 9) {
            if (musicEnabled) {
               vibrate(2000);
            }
            stopAudio();
         }
      } else {
         animId = -1;
      }
      playCue(22);
      TextBox.reset();
      TextBox.pendingKey = -1;
   }

   private static void drawIndicator() {
      int i = 0;
      int j = 0;

      if (TextBox.isActive()) {
         int ix = Hud.bounds[0] + Hud.bounds[2] - 16;
         int jx = Hud.bounds[1] + Hud.bounds[3] - 16;
         // The clip selects an 8x4 part of cursorImage, taken from offset (72, 21).
         graphics.setClip(ix, jx, 8, 4);
         graphics.drawImage(cursorImage, ix - (72),
                 jx - (21), 20);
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
      // Slot 0 of menuLabels is not loaded here.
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
      // Each rank is announced only once, and repeats return false without showing a message.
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

   private void nextLevel() {
      messageTimer = 48;
      level2++;
      setStage(getStage() + 1);
      gameOver = false;
      // level three has three stages, the others two
      if (((getLevel() == 3) && (getStage() == 4))
              || ((getLevel() != 3) && (getStage() > 2))) {
         setStage(1);
         setLevel(getLevel() + 1);
         // Moving to a new level goes through setupStage and its intro animation. Moving to a new
         // stage within a level goes straight to initLevel.
         setupStage();
      } else {
         initLevel();
      }

      // Settings are saved after advancing, so the stored progress is the new stage.
      saveSettings();
   }

   // load and loop the background music
   private static void setTrack(final int track, boolean currentfx) {
      // The same track is not restarted unless currentfx forces it.
      if ((track == currentTrack) && (!currentfx)) {
         return;
      }
      if (audioPlayer != null) {
         audioPlayer.stop();
      }
      if (musicOn && audioPlayer != null && audioPlayer.isLoaded()) {
         switch (track) {
            case 0:
               audioPlayer.load("/th", (byte) 0);
               break;
            case 1:
               audioPlayer.load("/w" + getLevel(), (byte) 0);
               break;
            default:
               break;
         }
         // currentTrack is recorded only when music is on and the player is loaded. When music is
         // off it stays unchanged, so a later call tries again.
         currentTrack = track;
         while (!audioPlayer.isLoaded()) {
         }
         audioPlayer.setVolume(soundVolume);
         AudioPlayer audio = audioPlayer;
         if (audio.enabled && audio.mediaPlayer != null) {
            try {
               if (audio.volumeControl != null) {
                  audio.volumeControl.setLevel(audio.volume);
               }
               // 300 is the PREFETCHED player state
               if (audio.mediaPlayer.getState() != 300) {
                  audio.mediaPlayer.prefetch();
               }
               // Playback starts only if prefetch actually reached PREFETCHED. Otherwise the
               // method returns without playing.
               if (audio.mediaPlayer.getState() == 300) {
                  // A loop count of -1 repeats the track until it is stopped.
                  audio.mediaPlayer.setLoopCount(-1);
                  audio.mediaPlayer.start();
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
