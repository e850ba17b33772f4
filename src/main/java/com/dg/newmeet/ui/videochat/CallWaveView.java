/*
 * Draws three white ring outlines that grow from the view's center toward its edge while fading
 * out, looping without end. Each ring owns a 5 second linear ValueAnimator, and the rings start a
 * third of a cycle apart. onDraw reads every ring's current progress. Animation runs while the
 * view is visible and is cancelled, resetting progress, whenever visibility changes to anything
 * else.
 */
package com.dg.newmeet.ui.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class CallWaveView extends View {

    private Paint paint;
    private List<WaveRing> waves;

    public CallWaveView(Context context) {
        super(context);
        initWave();
    }

    public CallWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWave();
    }

    public CallWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWave();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CallWaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWave();
    }

    private void initWave() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.WHITE);
        waves = new ArrayList<>();
        // Start delays of 0, 1666 and 3333 ms split the 5000 ms cycle into thirds, keeping the
        // rings evenly spaced as they repeat.
        waves.add(new WaveRing(0));
        waves.add(new WaveRing(1666));
        waves.add(new WaveRing(3333));
    }

    public void startWaves() {
        if (waves == null) {
            return;
        }
        for (WaveRing w : waves) {
            w.start();
        }
    }

    public void stopWaves() {
        if (waves == null) {
            return;
        }
        for (WaveRing w : waves) {
            w.stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        float centerX = w / 2f;
        float centerY = h / 2f;

        canvas.drawColor(Color.TRANSPARENT);

        for (WaveRing ring : waves) {
            // Radius scales with half the width, and alpha falls as progress rises. With w = 200
            // and progress 0.38 this gives r = 38 and alpha 158, reaching r = 100 and alpha 0 at
            // progress 1.
            float r = ring.getProgress() * w / 2f;
            float alpha = (1f - ring.getProgress()) * 255f;
            paint.setAlpha((int) alpha);
            canvas.drawCircle(centerX, centerY, r, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also fires when an ancestor's visibility changes, so hiding a parent stops the rings
        // too.
        if (visibility == VISIBLE) {
            startWaves();
        } else {
            stopWaves();
        }
    }

    private class WaveRing {
        private ValueAnimator animator;
        private float progress = 0f;

        public WaveRing(long delay) {
            // Progress starts at 0.38 rather than 0, so each ring appears at 38 percent of its
            // largest radius.
            animator = ValueAnimator.ofFloat(0.38f, 1f);
            animator.setDuration(5000);
            animator.setStartDelay(delay);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                // Only the undelayed ring invalidates; all three rings animate on the same frames,
                // so one redraw per frame paints them all.
                if (delay == 0) {
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // Cancelling sets progress back to 0 for the stopped ring.
                    progress = 0f;
                    if (delay == 0) {
                        invalidate();
                    }
                }
            });
        }

        public void stop() {
            animator.cancel();
        }

        public float getProgress() {
            return progress;
        }

        public void start() {
            // isStarted is already true during the start delay, so a second start call neither
            // restarts nor re-offsets a ring.
            if (animator.isStarted()) {
                return;
            }
            animator.start();
        }
    }
}
