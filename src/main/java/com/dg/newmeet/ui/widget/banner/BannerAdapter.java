/*
 * Banner calls createView for each new page, then bindView with that page's item.
 */
package com.dg.newmeet.ui.widget.banner;

import android.content.Context;
import android.view.View;

/**
 * Makes and fills the page views of a Banner.
 */
public abstract class BannerAdapter<T, V extends View> {

    public abstract V createView(Context context);

    public abstract void bindView(Context context, T data, V view);
}
