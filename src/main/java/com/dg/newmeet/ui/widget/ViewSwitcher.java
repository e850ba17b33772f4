/*
 * A FrameLayout whose showView sets the visibility of its direct children by matching their ids.
 */
package com.dg.newmeet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that shows one of its children at a time, picked by id.
 */
public class ViewSwitcher extends FrameLayout {

    public ViewSwitcher(Context context) {
        super(context);
    }

    public ViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The direct child with childId becomes visible; every other direct child is hidden.
     */
    public void showView(int childId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE rather than INVISIBLE, so hidden children take no layout space. An id that
            // matches no child hides them all, and children sharing the id all show.
            child.setVisibility(child.getId() == childId ? View.VISIBLE : View.GONE);
        }
    }
}
