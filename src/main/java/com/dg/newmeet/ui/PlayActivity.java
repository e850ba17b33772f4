/*
 * Plays the URL passed in the "url" extra in a VideoView that fills the screen, and finishes the
 * activity on completion or on any playback error.
 */
package com.dg.newmeet.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen player for one video URL; closes when the video ends or fails.
 */
public class PlayActivity extends BaseActivity {

    public static void start(Context context, String videoUrl, String title) {
        // The URL and title travel as the "url" and "title" extras that onCreate reads back.
        context.startActivity(new Intent(context, PlayActivity.class)
                .putExtra("url", videoUrl).putExtra("title", title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(mp -> finish());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // before the screen closes.
        videoView.setOnErrorListener((mp, what, extra) -> {
            finish();
            return true;
        });
        // The path is set before start so playback has a source.
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        videoView.start();
    }
}
