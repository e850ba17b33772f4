/*
 * A ViewPager whose pages an inner PagerAdapter builds from an internal item list, using a
 * BannerAdapter. setData replaces the list and rebuilds every page, and onMeasure forces the
 * height from the width when a ratio is set. While auto-play is on, nextPage posts itself on the
 * view's handler every intervalTime ms. start, release and onDetachedFromWindow manage that posted
 * runnable, so start must be called again after release or after reattaching.
 */
package com.dg.newmeet.ui.widget.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged image carousel: pages come from a BannerAdapter, the height follows the width by a ratio,
 * a tap reports the page index, and auto-play moves one page every interval.
 */
public class Banner extends ViewPager {

    public interface OnBannerClickListener {
        void onBannerClick(int position);
    }

    private BannerAdapter bannerAdapter;
    /**
     * Copied in setData, so later changes to the caller's list do not show until setData runs
     * again.
     */
    private final List<Object> items = new ArrayList<>();
    private float heightToWidthRatio;
    private OnBannerClickListener clickListener;
    private OnPageChangeListener pagerChangedListener;
    private boolean autoPlay;
    /**
     * Milliseconds between auto-play steps.
     */
    private int intervalTime = 3000;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (autoPlay && items.size() > 1) {
                // Wraps to the first page: with 3 items, index 2 moves to 0. With one item or
                // none, the chain stops and is not reposted.
                setCurrentItem((getCurrentItem() + 1) % items.size(), true);
                postDelayed(this, intervalTime);
            }
        }
    };

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BannerAdapter adapter) {
        bannerAdapter = adapter;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Without a BannerAdapter the pager reports no pages, so instantiateItem never
                // reaches a null adapter.
                return bannerAdapter == null ? 0 : items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = bannerAdapter.createView(container.getContext());
                bannerAdapter.bindView(container.getContext(), items.get(position), view);
                // The position is captured when the page is created; it stays correct because
                // every data change rebuilds the pages.
                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onBannerClick(position);
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so new
                // data is always bound again.
                return POSITION_NONE;
            }
        });
    }

    public void setData(List<?> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Data set before setAdapter is kept and read once the pager adapter is built.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setBannerHtoWRatio(float ratio) {
        heightToWidthRatio = ratio;
        requestLayout();
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        clickListener = listener;
    }

    public void setBannerPagerChangedListener(OnPageChangeListener listener) {
        // The previous listener is removed, so only one is ever registered through this setter.
        if (pagerChangedListener != null) {
            removeOnPageChangeListener(pagerChangedListener);
        }
        pagerChangedListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public Banner setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public void start() {
        // Any pending step is cleared first, so repeated calls do not stack runnables.
        removeCallbacks(nextPage);
        if (autoPlay) {
            postDelayed(nextPage, intervalTime);
        }
    }

    public void release() {
        autoPlay = false;
        removeCallbacks(nextPage);
    }

    @Override
    protected void onDetachedFromWindow() {
        // autoPlay keeps its value, so the host can call start again after reattaching.
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightToWidthRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For width 1080 and ratio 0.5 the height is exactly 540; a ratio of 0 or less leaves
            // the given height spec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * heightToWidthRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
