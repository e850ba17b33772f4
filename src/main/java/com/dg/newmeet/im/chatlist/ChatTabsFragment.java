/*
 * Hosts a chat screen with two pages: a conversation list and, for users who are not baby users, a
 * page of people who liked them. The user switches pages by tapping a toolbar title or by swiping
 * the ViewPager2. selectTab is the one place that syncs the indicator lines, title selection and
 * current page; opening the like page also saves likeCount to prefs and clears the badge.
 * refreshAccelerate runs on resume, when the fragment becomes visible and on bus event value 9; it
 * reloads the like count and shows or hides the boost icon by VIP state. The EventPoster
 * subscription lasts from onCreateView to onDestroy.
 */
package com.dg.newmeet.im.chatlist;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.LikeMeManager;
import com.dg.newmeet.network.response.StrangerInfo;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatTabsFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ViewPager2 viewPager;
    /**
     * Indexed in step with tabTitles and the pager pages; baby users get one entry in each, so
     * positions never go past 1.
     */
    private ArrayList<View> indicatorLines = new ArrayList<>();
    private ArrayList<View> tabTitles = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;
    /**
     * Pages are built once in initViews and handed out by TabPagerAdapter by position: 0 is the
     * conversation list, 1 the like page.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Null for baby users; loadLikeCount and onHiddenChanged check it to skip like-page work.
     */
    private WhoLikeFragment likeFragment;
    private ImageView accelerateIcon;
    private TextView likeCountText;
    /**
     * Size of the cached like-me list, set in loadLikeCount and written to prefs when the like
     * page is opened.
     */
    public int likeCount;
    /**
     * Null for baby users; refreshAccelerate only touches it behind the baby-user check, and
     * onStop checks it for null.
     */
    private ObjectAnimator accelerateAnimator;

    /**
     * Loops over the lists instead of assuming two tabs, so the single-tab layout works unchanged.
     */
    private void selectTab(int position) {
        for (int i = 0; i < indicatorLines.size(); i++) {
            indicatorLines.get(i).setVisibility(position == i ? View.VISIBLE : View.INVISIBLE);
        }

        for (int i = 0; i < tabTitles.size(); i++) {
            tabTitles.get(i).setSelected(position == i);
        }

        viewPager.setCurrentItem(position, true);
        // Opening the like page records the current like count and clears the badge;
        // updateLikeBadge(0) also resets the manager's count to 0.
        if (position == 1) {
            ConfigPrefs.putInt("k_l_m_c", likeCount);
            updateLikeBadge(0);
        }
    }

    private void initViews() {
        accelerateIcon = rootView.findViewById(R.id.message_accelerate);
        View title = rootView.findViewById(R.id.common_toolbar_title);
        title.setOnClickListener(this);
        // The message title is always tab 0; the like title joins tabTitles only in the non-baby
        // branch.
        tabTitles.add(title);

        View wholikeTitle = rootView.findViewById(R.id.common_toolbar_title_wholike);
        wholikeTitle.setOnClickListener(this);
        likeCountText = rootView.findViewById(R.id.like_me_count_txt);

        indicatorLines.add(rootView.findViewById(R.id.message_line));
        View wholikeIndicator = rootView.findViewById(R.id.who_line);

        fragments.add(new ConversationListFragment());

        // Baby users get only the conversation page, so every like-related view is hidden and
        // neither the like fragment nor the animator is created.
        if (UserSessionManager.isBabyUser()) {
            wholikeTitle.setVisibility(View.GONE);
            wholikeIndicator.setVisibility(View.GONE);
            likeCountText.setVisibility(View.GONE);
            accelerateIcon.setVisibility(View.GONE);
        } else {
            likeFragment = new WhoLikeFragment();
            fragments.add(likeFragment);
            tabTitles.add(wholikeTitle);
            indicatorLines.add(wholikeIndicator);

            accelerateIcon.setOnClickListener(this);
            // The keyframes pulse the icon up to 110%, back, down to 90% and back. At 1200 ms per
            // cycle with 4 repeats it plays 5 times, about 6 seconds in all.
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
            accelerateAnimator = ObjectAnimator.ofPropertyValuesHolder(accelerateIcon, scaleX, scaleY);
            accelerateAnimator.setDuration(1200);
            accelerateAnimator.setRepeatCount(4);
        }

        pagerAdapter = new TabPagerAdapter(this);
        viewPager = rootView.findViewById(R.id.chat_viewpager);
        // With two pages, a limit of 1 keeps the neighbouring page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // Swipes reach selectTab through onPageSelected, so indicators and the like-page side
        // effects follow swipes as well as taps.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectTab(position);
            }
        });
        // Sets the initial tab state; it needs viewPager assigned above.
        selectTab(0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fgmt_chat_tab, container, false);
        // Registered before initViews builds the pages; undone in onDestroy, not onDestroyView.
        EventPoster.register(this);
        initViews();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_toolbar_title:
                selectTab(0);
                break;
            case R.id.common_toolbar_title_wholike:
                selectTab(1);
                break;
            // Opens the VIP screen tagged with source "boost_head" and reports the guide event.
            case R.id.message_accelerate:
                Bundle args = new Bundle();
                args.putString("from_page", "boost_head");
                MEContainerActivity.presentFragmentWithFlags(null, VipFragment.class, args, 1);
                StatReporter.reportEvent("boost_me_guide", new HashMap<>());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventPoster.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer integer) {
        // Only event value 9 is handled; other integers posted on the bus are ignored here.
        if (integer == 9) {
            refreshAccelerate();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshAccelerate();

            // The like page gets the visible state only when it is the current page; likeFragment
            // is null for baby users.
            if (null != viewPager && null != likeFragment && viewPager.getCurrentItem() == 1) {
                likeFragment.onHiddenChanged(hidden);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAccelerate();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a running pulse when the screen leaves view; it does not restart later because the
        // prefs flag is already set.
        if (null != accelerateAnimator) {
            accelerateAnimator.cancel();
        }
    }

    /**
     * Reloads the like count first. Then, for non-baby users only, it hides the boost icon for
     * VIPs and shows it for everyone else.
     */
    private void refreshAccelerate() {
        loadLikeCount();
        if (!UserSessionManager.isBabyUser()) {
            if (UserSessionManager.isVip()) {
                accelerateAnimator.cancel();
                accelerateIcon.setVisibility(View.GONE);
            } else {
                accelerateIcon.setVisibility(View.VISIBLE);
                // The flag is written before the start, so the pulse plays at most once while the
                // stored flag stays true, not on every resume.
                if (!ConfigPrefs.getBoolean("k_bo_m_an", false)) {
                    ConfigPrefs.putBoolean("k_bo_m_an", true);
                    accelerateAnimator.start();
                }
            }
        }

    }

    /**
     * Returns early for baby users, who have no like page.
     */
    private void loadLikeCount() {
        if (null == likeFragment) {
            return;
        }
        //首页喜欢我的人数目
        List<StrangerInfo> likeMeList = LikeMeManager.getInstance().getLikeMeList();
        if (likeMeList != null && likeMeList.size() > 0) {
            // likeCount is the list size while the badge shows the manager's separate count, so
            // the two can differ.
            likeCount = likeMeList.size();
            updateLikeBadge(LikeMeManager.getInstance().getLikeMeCount());

            //当有喜欢我的数据的时候，立即刷新listAdapter
            likeFragment.refreshList();
        } else {
            //如果缓存见没数据，主动去获取一次
            LikeMeManager.getInstance().updateLikeMe();
        }
    }

    /**
     * For example, updateLikeBadge(0) hides the badge and sets the manager's count to 0, while 3
     * shows "3". The null check covers calls made before the views exist.
     */
    public void updateLikeBadge(int count) {
        if (null != likeCountText) {
            if (count <= 0) {
                likeCountText.setVisibility(View.GONE);
                LikeMeManager.getInstance().setLikeMeCount(0);
            } else {
                likeCountText.setVisibility(View.VISIBLE);
                likeCountText.setText(String.valueOf(count));
            }
        }

    }


    /**
     * Returns the prebuilt instances from fragments instead of creating new ones, so page count
     * and order follow initViews.
     */
    private class TabPagerAdapter extends FragmentStateAdapter {
        public TabPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }
}
