/*
 * Watches its own height changes to detect the soft keyboard appearing or disappearing and reports
 * this to an optional listener. A shrink larger than the soft_input_hide_show_check dimension
 * counts as shown, and a growth larger than it counts as hidden. The hidden callback fires only
 * after a shown state was recorded.
 */
package com.dg.newmeet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dg.newmeet.utils.DensityUtils;
import com.videochat.livechat.wemeet.R;

public class ResizeFrameLayout extends FrameLayout {
    private boolean softInputShown;
    private OnSoftInputListener softInputListener;
    private int initialHeight;
    /**
     * Both this and initialHeight are set to the same screen height in the constructors and never
     * reassigned, so the difference compared in onSizeChanged is 0.
     */
    private int screenHeight;

    public ResizeFrameLayout(Context context) {
        super(context);
        screenHeight = DensityUtils.getScreenHeight(context);
        initialHeight = DensityUtils.getScreenHeight(context);
    }

    public ResizeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenHeight = DensityUtils.getScreenHeight(context);
        initialHeight = DensityUtils.getScreenHeight(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int neededHeight =
                getResources().getDimensionPixelSize(R.dimen.soft_input_hide_show_check);

        // A height change beyond the threshold means the soft input was shown or hidden
        if (h + neededHeight < oldh
                && (oldh - h) != Math.abs(screenHeight - initialHeight)) {
            if (softInputListener != null) softInputListener.onSoftInputShown();
            softInputShown = true;
        } else if (h - neededHeight > oldh
                && (h - oldh) != Math.abs(screenHeight - initialHeight)) {
            // Growth without a prior shown state only resets the flag, so an initial layout growth
            // does not fire onSoftInputHidden.
            if (softInputListener != null && softInputShown) softInputListener.onSoftInputHidden();
            softInputShown = false;
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnSoftInputListener(OnSoftInputListener onSoftInputListener) {
        softInputListener = onSoftInputListener;
    }

    public interface OnSoftInputListener {
        void onSoftInputShown();

        void onSoftInputHidden();
    }
}
