/*
 * Plays one MIDI track at a time through a single shared Player. playTrack loads the resource
 * named in GfxUtil.musicFiles, sets the volume and starts it, while stopTrack stops and closes it.
 * The static currentTrack records the last requested index and is reset to -1 on stop.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private boolean loaded = false;
    private Player player;
    private static MidiPlayer INSTANCE = new MidiPlayer();
    private static int currentTrack = -1;

    /**
     * 设置并装载 resource
     */
    private void loadTrack(String resource) {
        // The earlier player is closed before a new one replaces it, so no previous player is left
        // open.
        if (this.loaded) {
            this.releasePlayer();
        }
        InputStream isf = GameCanvas.getResource(resource.getClass(), resource);
        try {
            this.player = Manager.createPlayer(isf, "audio/midi");
            this.player.realize();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).toString());
            try {
                isf.close();
            } catch (Exception closeError) {
            }
            return;
        }
        VolumeControl volctrl;
        if ((volctrl = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl")) != null) {
            // MMAPI volume levels run from 0 to 100, so 50 is half volume.
            volctrl.setLevel(50);
        }
        this.loaded = true;
    }

    /**
     * @param playOnce loop count passed to {@link Player#setLoopCount(int)}
     */
    // play
    private void playLoop(int playOnce) {
        try {
            // Does nothing when loading failed or the player is already started.
            if (!this.loaded || this.isPlaying()) {
                return;
            }
            // Under MMAPI a count of -1 loops forever and 1 plays once.
            this.player.setLoopCount(playOnce);
            this.player.start();
            return;
        } catch (MediaException e) {
            Game.errorLog += new StringBuffer().append("MediaException: ").append(e).toString();
            // A failed start frees the player, so the next playTrack loads afresh.
            this.releasePlayer();
            return;
        }
    }

    // stop
    private void stopPlayer() {
        try {
            if (!this.isPlaying()) {
                return;
            }
            this.player.stop();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                ((Throwable) e).printStackTrace();
            }
            this.player.close();
        }
        this.player = null;
        this.loaded = false;
    }

    private boolean isPlaying() {
        // Only STARTED counts, so a track that has run to its end reads as not playing.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static void playTrack(int musicIndex, int playOnce) {
        if (!Game.soundOn) {
            return;
        }
        // Reloads when the requested index differs or nothing is running. A finished track with
        // the same index is therefore loaded and played again.
        if (!INSTANCE.isPlaying() || MidiPlayer.currentTrack != musicIndex) {
            MidiPlayer.currentTrack = musicIndex;
            MidiPlayer.INSTANCE.loadTrack(GfxUtil.musicFiles[musicIndex]);
            MidiPlayer.INSTANCE.playLoop(playOnce);
        }
    }
    
    public static void stopTrack() {
        if (!INSTANCE.isPlaying()) {
            return;
        }
        if (INSTANCE != null) {
            MidiPlayer.INSTANCE.stopPlayer();
            MidiPlayer.INSTANCE.releasePlayer();
        }
        MidiPlayer.currentTrack = -1;
    }
}
