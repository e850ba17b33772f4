package com.dg.newmeet.ui.match;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips a view to a rounded rectangle of the given radius, shrunk by the insets.
 */
public class RoundOutlineProvider extends ViewOutlineProvider {
    int insetLeft = 0, insetTop = 0;

    private float radius;

    public RoundOutlineProvider(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // The size is the view's own, so a partly clipped or hidden view keeps its whole outline.
        // Insets trim both sides. With width 300 and insetLeft 10, the outline spans 10 to 290.
        outline.setRoundRect(new Rect(insetLeft, insetTop, view.getWidth() - insetLeft, view.getHeight() - insetTop), radius);
    }
}
