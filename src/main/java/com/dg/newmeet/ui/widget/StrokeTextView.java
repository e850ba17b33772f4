/*
 * A TextView that can draw its text twice, first as an outline in a configurable stroke colour and
 * then as a filled layer in the normal text colour. The stroke settings come from XML attributes
 * or from setStrokeStyle, and the stroke is used only once a colour is set. During drawing it
 * temporarily changes compound drawables, the shadow and the text colour. While the padding is
 * locked, the invalidate, postInvalidate and requestLayout overrides ignore requests, so those
 * temporary changes do not schedule another layout or draw. The compound padding getters return
 * cached values while locked so that measurements stay stable.
 */
package com.dg.newmeet.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.videochat.livechat.wemeet.R;

public class StrokeTextView extends AppCompatTextView {

    /**
     * Null means no stroke is configured; onDraw then draws the text as a plain TextView does.
     */
    private Integer strokeColor;
    private Paint.Join strokeJoin;
    private float strokeMiter;
    private float strokeWidth;
    private boolean paddingLocked = false;
    /**
     * Cached paddings in the order left, right, top, bottom; this is read only while paddingLocked
     * is true.
     */
    private int[] paddingCache;

    public StrokeTextView(Context context) {
        super(context);
        loadAttributes(null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    /**
     * Takes an attributeset and loads the attributes specific to this control.
     *
     * @param attrs The attribute set from a inflated layout of constructor call.
     */
    public void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a =
                    getContext().obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
            // Check the strokeColor specifically so that we can bail if it
            // isn't there.
            if (a.hasValue(R.styleable.StrokeTextView_strokeColor)) {
                // A stroke is set up only when the XML gives a strokeColor. The width defaults to
                // 1 px, the miter limit to 10, and the join ints map 0 or unknown to MITER, 1 to
                // BEVEL and 2 to ROUND.
                float strokeWidth = a.getDimensionPixelSize(R.styleable.StrokeTextView_strokeWidth, 1);
                int strokeColor = a.getColor(R.styleable.StrokeTextView_strokeColor, Color.BLACK);
                float miter = a.getDimensionPixelSize(R.styleable.StrokeTextView_strokeMiter, 10);
                Paint.Join joinFromXML;
                switch (a.getInt(R.styleable.StrokeTextView_strokeJoinStyle, 0)) {
                    case 0:
                    default:
                        joinFromXML = Paint.Join.MITER;
                        break;
                    case 1:
                        joinFromXML = Paint.Join.BEVEL;
                        break;
                    case 2:
                        joinFromXML = Paint.Join.ROUND;
                        break;
                }
                setStrokeStyle(strokeWidth, strokeColor, joinFromXML, miter);
            }

            a.recycle();
        }
    }

    /**
     * Set different stroke information on this view.
     *
     * @param width  Width of stroke in pixels.
     * @param color  Color to make the stroke.
     * @param join   Join style to use.
     * @param miter  Miter joint limit if used.
     */
    public void setStrokeStyle(float width, int color, Paint.Join join, float miter) {
        strokeWidth = width;
        // Setting the colour here switches onDraw to the stroked path for every later draw; the
        // call itself does not request a redraw.
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
    }

    /**
     * Locks the padding of the view.
     */
    public void lockCompoundPadding() {
        // The values are read while paddingLocked is still false, so they come from the
        // superclass, not from an older cache.
        paddingCache = new int[] {
                getCompoundPaddingLeft(),
                getCompoundPaddingRight(),
                getCompoundPaddingTop(),
                getCompoundPaddingBottom()
        };
        paddingLocked = true;
    }

    /**
     * Unlocks the padding so it can be updated.
     */
    public void unlockCompoundPadding() {
        paddingLocked = false;
    }

    @Override
    public int getCompoundPaddingBottom() {
        return !paddingLocked ? super.getCompoundPaddingBottom() : paddingCache[3];
    }

    @Override
    public int getCompoundPaddingLeft() {
        return !paddingLocked ? super.getCompoundPaddingLeft() : paddingCache[0];
    }

    @Override
    public int getCompoundPaddingRight() {
        return !paddingLocked ? super.getCompoundPaddingRight() : paddingCache[1];
    }

    @Override
    public int getCompoundPaddingTop() {
        return !paddingLocked ? super.getCompoundPaddingTop() : paddingCache[2];
    }

    @Override
    public void invalidate() {
        if (!paddingLocked) {
            super.invalidate();
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!paddingLocked) {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        if (!paddingLocked) {
            super.invalidate(dirty);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (strokeColor == null) {
            super.onDraw(canvas);
            return;
        }
        // Locking comes first so that the setters below, which would normally invalidate or
        // relayout, are ignored for the rest of this draw.
        lockCompoundPadding();

        Drawable[] drawables = getCompoundDrawables();

        int color = getCurrentTextColor();
        // Drawables are removed and the shadow cleared for this pass, and super.onDraw is not
        // called, so only the two text layers are drawn.
        setCompoundDrawables(null, null, null, null);
        setShadowLayer(0, 0, 0, Color.TRANSPARENT);

        setTextColor(color);
        if (strokeColor != null) {
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(strokeJoin);
            paint.setStrokeMiter(strokeMiter);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);

            CharSequence text = getText();
            // The x position centres the text across the full view width, e.g. a 300 px view and
            // 120 px of text start at 90. The text is drawn as a single string at the first line's
            // baseline.
            canvas.drawText(text.toString(), (getWidth() - paint.measureText(text.toString())) / 2,
                    getBaseline(), paint);

            // The filled layer is drawn after the outline so it covers the inner half of the
            // stroke.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            canvas.drawText(text.toString(), (getWidth() - paint.measureText(text.toString())) / 2,
                    getBaseline(), paint);
        }

        if (drawables != null) {
            // The drawables are restored with their intrinsic bounds, and the text colour is
            // reapplied, while the padding is still locked.
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2],
                    drawables[3]);
        }

        setTextColor(color);

        unlockCompoundPadding();
    }

    @Override
    public void postInvalidate() {
        if (!paddingLocked) {
            super.postInvalidate();
        }
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (!paddingLocked) {
            super.postInvalidate(left, top, right, bottom);
        }
    }

    @Override
    public void requestLayout() {
        if (!paddingLocked) {
            super.requestLayout();
        }
    }
}
