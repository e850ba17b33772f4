/*
 * Plays the bundled ringtone raw resource in a loop on the ring audio stream. The constructor
 * loads and prepares the player synchronously, and start, stop and isPlaying then act on that one
 * MediaPlayer. After release the field is null, so every later call does nothing.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.videochat.livechat.wemeet.R;

import java.io.IOException;

public class RingtonePlayer {
    private Context context;
    private MediaPlayer player = new MediaPlayer();

    public RingtonePlayer(Context context) {
        this.context = context;
        // Volume follows the ring setting. Playback loops until stop or release.
        this.player.setAudioStreamType(AudioManager.STREAM_RING);
        this.player.setLooping(true);
        prepareResource(R.raw.ringtone);
    }

    private void prepareResource(int resid) {
        Context context = this.context;
        if (context != null && this.player != null) {
            try {
                // A raw resource sits inside the APK, so the player needs the start offset and
                // length within that file, not just the descriptor.
                AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resid);
                if (!(descriptor == null || this.player == null)) {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();
                    this.player.prepare();
                }
            } catch (IOException exception) {
                // On failure the error is logged and the player is left without a prepared source.
                Logger.logException("RingtonePlayer", "create failed:", exception);
            }
        }
    }
    public boolean isPlaying() {
        MediaPlayer mediaPlayer = this.player;
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
    public void release() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field makes a second release, and any later start, stop or isPlaying
            // call, a no-op.
            this.player = null;
        }
    }
    public void start() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
    public void stop() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }
}
