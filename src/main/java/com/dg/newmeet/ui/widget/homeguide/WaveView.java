/*
 * Draws four white stroked rings that grow from the center to half the view width while fading
 * out, repeating without end. Each ring has its own 10 s linear animator, started 2500 ms after
 * the previous one, so once all are running they are a quarter cycle apart. onDraw reads every
 * ring's progress to get its radius and alpha. start and stop follow visibility and detachment and
 * may also be called from outside; a start on a ring already started is ignored.
 */
package com.dg.newmeet.ui.widget.homeguide;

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

public class WaveView extends View {

    private List<WaveRing> rings;
    private Paint paint;

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in pixels, not dp.
        paint.setStrokeWidth(5);
        paint.setColor(Color.WHITE);
        rings = new ArrayList<>();
        // The delays are multiples of a quarter of the 10000 ms duration, which spaces the rings
        // evenly.
        rings.add(new WaveRing(0));
        rings.add(new WaveRing(2500));
        rings.add(new WaveRing(5000));
        rings.add(new WaveRing(7500));
    }

    public void start() {
        for (WaveRing ring : rings)
            ring.startAnimation();
    }

    public void stop() {
        for (WaveRing ring : rings)
            ring.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float halfWidth = width / 2;
        float halfHeight = getHeight() / 2.0f;
        // The radius scales with width only, so in a tall view the rings never reach the top and
        // bottom. Example: width 800 and progress 0.25 give radius 100 and alpha (int) (0.75 *
        // 255) = 191.
        float outerRadius = halfWidth;
        canvas.drawColor(Color.TRANSPARENT);
        for (WaveRing ring : rings) {
            float radius = ring.getProgress() * outerRadius;
            paint.setAlpha((int) ((1.0f - ring.getProgress()) * 255));
            canvas.drawCircle(halfWidth, halfHeight, radius, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Attaching again calls onVisibilityChanged, which starts the rings again.
        stop();
    }

    /**
     * Holds one ring's progress from 0 to 1, written by its animator and read by onDraw.
     */
    private class WaveRing {
        private ValueAnimator animator;
        private float progress;

        public WaveRing(long startDelay) {
            this.progress = 0;
            animator = ValueAnimator.ofFloat(0, 1.0f);
            animator.setDuration(10000);
            animator.setStartDelay(startDelay);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // only the first ring triggers redraws, the others are drawn along with it
            animator.addUpdateListener(animation -> {
                this.progress = (float) animation.getAnimatedValue();
                if (startDelay == 0)
                    invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // A cancelled ring drops back to progress 0, a zero radius, until it is
                    // started again.
                    progress = 0;
                    if (startDelay == 0)
                        invalidate();
                }
            });
        }

        public void cancel() {
            animator.cancel();
        }

        public float getProgress() {
            return progress;
        }

        public void startAnimation() {
            // isStarted is also true during the start delay, so start calls from both this view
            // and its parent do not restart a ring.
            if (animator.isStarted())
                return;
            animator.start();
        }
    }
}
