package app.sound;

import com.samsung.util.AudioClip;

public final class SoundPlayer {
  public AudioClip clip;
  public int clipType;

  public SoundPlayer() {
    clipType = 3;
  }

  public final void play(String path) {
    // Stop the previous clip first so it doesn't keep sounding once replaced.
    if (clip != null) {
      clip.stop();
    }
    try {
      // If creation fails, clip still holds the old, stopped clip.
      clip = new AudioClip(clipType, path);
      // played once, at full volume (0 to 5)
      clip.play(1, 5);
    } catch (Exception e) {
      // Clip could not be created; stay silent.
    }
  }

  public final void stop() {
    if (clip != null) {
      clip.stop();
    }
  }
}
