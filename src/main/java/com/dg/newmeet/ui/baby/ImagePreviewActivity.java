/*
 * Shows a swipeable, zoomable full-screen view of the image URLs passed in the "path" extra,
 * opening at the "index" extra. Every page is created up front in onCreate, one ZoomageView per
 * URL, and Glide fills each one as its image arrives. The pager adapter only attaches and detaches
 * these stored views.
 */
package com.dg.newmeet.ui.baby;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.ui.BaseActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jsibbold.zoomage.ZoomageView;
import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity {
    
    private ViewPager pager;
    /**
     * One page per URL in list order; an empty URL keeps its place as a blank page, so indexes
     * still line up with the caller's list.
     */
    private List<View> pages = new ArrayList<>();
    
    public static void start(Context context, ArrayList<String> items, int pos) {
        context.startActivity(new Intent(context, ImagePreviewActivity.class)
                .putStringArrayListExtra("path", items).putExtra("index", pos));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        findViewById(R.id.close).setOnClickListener(v -> finish());
        pager = findViewById(R.id.viewPager);

        for (String path : getIntent().getStringArrayListExtra("path")) {
            final ZoomageView imageView = new ZoomageView(this);
            if (!TextUtils.isEmpty(path)) {
                // Loading into a custom target sets the drawable only once it is ready and leaves
                // the view untouched on failure; the app context keeps the load independent of
                // this activity.
                Glide.with(MeetApp.getAppContext()).load(path).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                    }
                });
            }
            pages.add(imageView);
        }
        
        pager.setAdapter(new ImagePagerAdapter());
        int index = getIntent().getIntExtra("index", 0);
        // Passing false jumps straight to the page without a scroll animation; a missing extra
        // opens page 0.
        pager.setCurrentItem(index, false);
    }
    
    private class ImagePagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            return pages.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View child = pages.get(position);
            container.addView(child);
            return child;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached; it stays in pages and is reattached when the user swipes
            // back.
            container.removeView((View) object);
        }
    }
}
