/*
 * A FrameLayout that passes the same window insets to every child instead of stopping after one
 * child consumes them, and that requests a new insets pass whenever a child is added. This lets
 * each overlapping child, such as a stacked fragment container, apply the system-bar insets on its
 * own.
 */
package com.dg.newmeet.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class WindowInsetsFrameLayout extends FrameLayout {

    public WindowInsetsFrameLayout(Context context) {
        this(context, null);
    }

    public WindowInsetsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this listener, a child added after the first insets pass would receive no insets
        // until something else triggers one.
        setOnHierarchyChangeListener(new RequestApplyInsetsWhenAddedChildListener());
    }

    /**
     * Dispatches the same insets to every child so that each child can consume them on its own.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            view.dispatchApplyWindowInsets(insets);
        }
        // The insets are returned as received, whatever the children consumed.
        return insets;
    }

    private class RequestApplyInsetsWhenAddedChildListener implements OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            // Re-requesting insets makes the framework dispatch them again, so the new child
            // receives the current values through onApplyWindowInsets.
            requestApplyInsets();
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
    }
}
