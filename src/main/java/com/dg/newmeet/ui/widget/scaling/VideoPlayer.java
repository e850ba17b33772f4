/*
 * Plays a video from a Uri through MediaPlayer into a TextureView. open stores the playback flags,
 * registers for surface events and starts async preparation. The player gets a Surface when the
 * texture is available, and onPrepared posts a transform from ScaleMatrixCalculator, using the
 * video size and scaleType, then starts playback if autoPlay or an earlier play() asked for it.
 * Buffering, rendering, completion and error events are forwarded to the Listener, and release
 * stops the player and resets the flags so open can run again.
 */
package com.dg.newmeet.ui.widget.scaling;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class VideoPlayer implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mediaPlayer;
    /**
     * Gates updateTransform, attachSurface, play, pause and release; set by open and cleared by
     * release.
     */
    private boolean opened;
    private boolean autoPlay;
    private boolean looping;
    /**
     * Records a play() made before preparation finished, so that onPrepared can replay it.
     */
    private boolean pendingPlay;
    private boolean prepared;
    /**
     * The last texture seen, kept so attachSurface can give it back to the view.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private ScaleType scaleType = ScaleType.CENTER;
    private Listener listener;
    private Context context;
    private final TextureView textureView;

    public VideoPlayer(Context context, TextureView textureView) {
        this.context = context;
        this.textureView = textureView;
    }

    /**
     * Uses the view's size at the moment it runs; a view not yet laid out reports 0 x 0.
     */
    private void updateTransform(int videoWidth, int videoHeight) {
        if (opened) {
            Size viewSize = new Size(textureView.getWidth(), textureView.getHeight());
            Size contentSize = new Size(videoWidth, videoHeight);
            ScaleMatrixCalculator calculator = new ScaleMatrixCalculator(viewSize, contentSize);
            Matrix transform = calculator.getMatrix(scaleType);
            if (transform != null) {
                textureView.setTransform(transform);
            }
        }
    }

    /**
     * Only creates a player when none exists, so a second open without release keeps the old
     * player and its source.
     */
    private void preparePlayer(Uri source) {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
            try {
                this.mediaPlayer.setDataSource(context, source);
            } catch (IOException e) {
                // An unreadable source is reported as a playback error and never prepared.
                onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return;
            }
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.prepareAsync();
        }
    }

    /**
     * Affects only the current player; a player created by a later open starts at its default
     * volume.
     */
    public void mute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
        }
    }

    public void open(Uri source, boolean autoPlay, boolean looping) {
        this.autoPlay = autoPlay;
        this.looping = looping;
        // Registering here lets later surface creations reach onSurfaceTextureAvailable.
        textureView.setSurfaceTextureListener(this);
        preparePlayer(source);
        opened = true;
        // A surface that already exists is not announced again, so it is taken up here.
        if (textureView.isAvailable())
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
    }

    public void setScaleType(ScaleType type) {
        this.scaleType = type;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Resets the playback flags but keeps scaleType and the listener for a later open.
     */
    public void release() {
        if (opened) {
            if (this.mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException ignored) {
                    // Never prepared, or failed: there is nothing to stop, and release still runs.
                }
                mediaPlayer.release();
                this.mediaPlayer = null;
            }
            this.prepared = false;
            this.autoPlay = false;
            this.looping = false;
            this.opened = false;
            this.pendingPlay = false;
        }
    }

    /**
     * Gives the kept texture back to the view when the view has none, then points the player at a
     * new Surface for it; does nothing before open.
     */
    public void attachSurface() {
        if (opened) {
            if (this.surfaceTexture == null) {
                this.surfaceTexture = textureView.getSurfaceTexture();
            }
            if (this.surfaceTexture != null) {
                if (textureView.getSurfaceTexture() == null) {
                    textureView.setSurfaceTexture(surfaceTexture);
                }
            }
            if (mediaPlayer != null && this.surfaceTexture != null)
                setPlayerSurface(this.surfaceTexture);
        }
    }

    /** The Surface it replaces is released, so repeated calls do not pile them up. */
    private void setPlayerSurface(SurfaceTexture texture) {
        if (surface != null)
            surface.release();
        surface = new Surface(texture);
        mediaPlayer.setSurface(surface);
    }

    public void play() {
        if (opened) {
            // Example: play() before preparation only sets pendingPlay; onPrepared then sets
            // prepared and calls play again, which starts playback and clears pendingPlay.
            if (mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
                if (prepared)
                    this.mediaPlayer.start();
                this.pendingPlay = !prepared;
            }
        }
    }

    public void pause() {
        if (opened) {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                // A queued play is cleared only when something was playing.
                pendingPlay = false;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null)
            this.listener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (listener != null) {
            listener.onError(what, extra);
        }
        // Returning false makes MediaPlayer also call onCompletion, so the listener gets onError
        // and then onCompletion.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int infoId, int extra) {
        // Only buffering start and end and the first rendered frame are forwarded; returning false
        // marks the info as not handled.
        switch (infoId) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (listener != null) {
                    this.listener.onBufferingStart();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (listener != null) {
                    this.listener.onBufferingEnd();
                }
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (listener != null) {
                    this.listener.onRenderingStart();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // An IllegalStateException from the player stops the rest of this block and is
            // ignored; if it is thrown before prepared is set, the player stays unprepared.
            try {
                final int videoWidth = mediaPlayer.getVideoWidth();
                final int videoHeight = mediaPlayer.getVideoHeight();

                // Posted so the transform is applied on the view's thread after this callback; if
                // release runs first, opened is false and the update is skipped.
                textureView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTransform(videoWidth, videoHeight);
                    }
                });

                // autoPlay starts playback before prepared is set, so it does not depend on
                // pendingPlay.
                if (autoPlay) {
                    mediaPlayer.start();
                }
                prepared = true;
                if (pendingPlay)
                    play();
            } catch (IllegalStateException ignored) {

            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Kept for attachSurface even when no player exists yet.
        this.surfaceTexture = surfaceTexture;
        if (mediaPlayer != null) {
            setPlayerSurface(surfaceTexture);
            // Looping is applied here, once the surface exists (open calls this for a surface
            // that already exists).
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Receives events forwarded from MediaPlayer; none are sent while no listener is set.
     */
    public interface Listener {
        void onBufferingStart();

        void onRenderingStart();

        void onBufferingEnd();

        void onCompletion();

        void onError(int what, int extra);
    }
}
