/*
 * Draws a stroked ring arc whose sweep is progress/max of a full circle, beginning at startAngle
 * degrees. Stroke width, colour, max, progress and start angle come from XML attributes once in
 * the constructor. onSizeChanged then computes the arc bounds, and setProgress clamps the value
 * and posts a redraw.
 */
package com.dg.newmeet.ui.match;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.utils.DensityUtils;
import com.videochat.livechat.wemeet.R;

public class RingProgressBar extends View {

    // 进度条宽度
    private int strokeWidth;
    // 进度的颜色
    private int color;
    // 比例的分子，比如 progress/max
    private int progress;
    // 比例的分母，默认为100
    private int max;
    /**
     * Degrees where the arc begins; canvas angles count clockwise from three o'clock, so the
     * default -70 starts above that point.
     */
    private int startAngle;

    private Paint paint = new Paint();

    /**
     * Computed once at class load from the application context.
     */
    private static final int defaultStrokeWidth = DensityUtils.dp2px(MeetApp.getApp(), 1f);

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RingProgressBar);
        // Defaults are 1 dp stroke, max 100, opaque blue, progress 0 and
        // angle -70.
        strokeWidth = typedArray.getDimensionPixelOffset(R.styleable.RingProgressBar_strokeWidth, defaultStrokeWidth);
        max = typedArray.getInteger(R.styleable.RingProgressBar_max, 100);
        color = typedArray.getColor(R.styleable.RingProgressBar_color, Color.BLUE);
        progress = typedArray.getInteger(R.styleable.RingProgressBar_progress, 0);
        startAngle = typedArray.getInteger(R.styleable.RingProgressBar_startAngle, -70);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Multiplying before dividing keeps integer precision: progress 25 and max 100 give
        // 25*360/100 = 90 degrees of sweep.
        canvas.drawArc(progressRect, startAngle,  progress * 360 / max, false, paint);
    }

    private RectF progressRect;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int cx = getWidth() / 2;
        // The radius is inset by half the stroke because a stroke is centred on its path. Width
        // 100 and stroke 4 give radius 48 and bounds 2..98. Only the width is used, so the ring is
        // sized for a square view.
        int radius = getWidth() / 2 - strokeWidth / 2;
        progressRect = new RectF(cx - radius, cx - radius, cx + radius, cx + radius);
    }

    /**
     * Clamps to the range 0..max; postInvalidate allows calls from a non-UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }

        if (progress > max) {
            progress = max;
        }

        this.progress = progress;
        postInvalidate();
    }
}
