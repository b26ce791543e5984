package sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: one track at a time through the Mobile Media API. A track that cannot be loaded, on a
 * machine with no sound device for one, leaves the player disabled and the game silent.
 */
public final class AudioPlayer {
    /** A track is loaded and can be started. */
    public boolean enabled;
    public Player mediaPlayer;
    public VolumeControl volumeControl;
    /** 0 to 100. */
    public int volume = 60;

    private boolean loading;

    /** True when no load is under way. */
    public boolean isLoaded() {
        return !loading;
    }

    /** Loads and realizes a track; kind 0, the only kind the game plays, is a MIDI resource. */
    public void load(String path, int kind) {
        loading = true;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            mediaPlayer = Manager.createPlayer(in, "audio/midi");
            mediaPlayer.realize();
            volumeControl = (VolumeControl) mediaPlayer.getControl("VolumeControl");
            enabled = true;
        } catch (Throwable e) {
            System.out.println("no music " + path + ": " + e);
            mediaPlayer = null;
            volumeControl = null;
            enabled = false;
        }
        loading = false;
    }

    public void setVolume(int v) {
        volume = v;
        if (volumeControl != null) {
            volumeControl.setLevel(v);
        }
    }

    /** Stops and releases the track, if one is loaded. */
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            mediaPlayer.close();
        }
        mediaPlayer = null;
        volumeControl = null;
        enabled = false;
    }
}
