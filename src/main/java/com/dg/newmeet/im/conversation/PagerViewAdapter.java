/*
 * Pages through a fixed list of pre-built views in a ViewPager. Each page's key object is the view
 * itself, which is why isViewFromObject compares by identity.
 */
package com.dg.newmeet.im.conversation;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerViewAdapter extends androidx.viewpager.widget.PagerAdapter {

    private List<View> pageViews;

    public PagerViewAdapter(List<View> views) {
        pageViews = views;
    }

    @Override
    public int getCount() {
        return pageViews == null ? 0 : pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page view must not already have a parent when added here. destroyItem removes it again
        // so it can be added back later.
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }
}
