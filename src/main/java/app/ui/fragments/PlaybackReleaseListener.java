package app.ui.fragments;

import android.media.MediaPlayer;

/**
 * Releases the player once audio playback completes
 */
public class PlaybackReleaseListener implements MediaPlayer.OnCompletionListener {

    // The fragment is not used
    public PlaybackReleaseListener(UploadProgressFragment fragment) {}

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is released on completion and cannot be restarted after this.
        mp.release();
    }
}
