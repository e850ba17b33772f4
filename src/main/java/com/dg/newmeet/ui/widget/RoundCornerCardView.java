/*
 * A CardView that sets its corner radius to half its measured height after each measure, so its
 * short ends become fully rounded.
 */
package com.dg.newmeet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class RoundCornerCardView extends CardView {

    public RoundCornerCardView(Context context) {
        super(context);
    }

    public RoundCornerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 根据高度设置圆角
        int height = getMeasuredHeight();
        // The radius is set only once the height is known, e.g. height 48 px gives radius 24 px; a
        // height of 0 leaves the radius unchanged.
        if (height > 0) setRadius(height >> 1);
    }
}
