/*
 * Keeps at most one MediaPlayer alive: each new play releases the previous one first.
 */
package com.dg.newmeet.im.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dg.newmeet.utils.Logger;

/**
 * Plays one voice message at a time.
 */
public class AudioPlayer {

    /**
     * The only live player; null when nothing is playing or after stop.
     */
    private static MediaPlayer player;

    /**
     * Stops what is playing, then plays uri; the listener hears when it ends. A source that can't be
     * opened is only logged.
     */
    public static void play(Context context, String uri, MediaPlayer.OnCompletionListener listener) {
        // Releasing the old player first keeps two voice messages from sounding together.
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Stored before setDataSource, so the stop in the catch block can release a player that
        // failed to open.
        player = mediaPlayer;
        try {
            mediaPlayer.setDataSource(context, Uri.parse(uri));
            mediaPlayer.setOnCompletionListener(listener);
            // Playback starts only once asynchronous preparation finishes, so the caller's thread
            // is not blocked.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.debug("AudioPlayer", "cannot play " + uri + ": " + e.getMessage());
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
