package com.dg.newmeet.ui.baby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Two pages, the baby list and called babies. Title taps and swipes both go through selectTab.
 */
public class BabyTabFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ArrayList<View> tabLines = new ArrayList<>();
    private ArrayList<View> tabTitles = new ArrayList<>();
    private ViewPager2 viewPager;
    private BabyTabAdapter pagerAdapter;
    private List<Fragment> tabFragments = new ArrayList<>();

    /**
     * tabLines holds the underline views and is shown only at the index. tabTitles holds the title
     * views and uses the selected state. Both lists must follow page order.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabLines.size(); i++) {
            tabLines.get(i).setVisibility(index == i ? View.VISIBLE : View.INVISIBLE);
        }
        for (int i = 0; i < tabTitles.size(); i++) {
            tabTitles.get(i).setSelected(index == i);
        }
        viewPager.setCurrentItem(index, true);
    }

    private void initViews() {
        View babyTitle = rootView.findViewById(R.id.baby_title);
        babyTitle.setOnClickListener(this);
        tabTitles.add(babyTitle);
        View babyCalledTitle = rootView.findViewById(R.id.baby_called_title);
        babyCalledTitle.setOnClickListener(this);
        tabTitles.add(babyCalledTitle);
        View titleLine = rootView.findViewById(R.id.baby_line);
        tabLines.add(titleLine);
        View calledTitleLine = rootView.findViewById(R.id.baby_called_line);
        tabLines.add(calledTitleLine);

        // Order must match the indices used in onClick and selectTab: 0 is the list, 1 is the
        // called page.
        tabFragments.add(new BabyListFragment());
        tabFragments.add(new CalledBabyFragment());

        pagerAdapter = new BabyTabAdapter(this);
        viewPager = rootView.findViewById(R.id.baby_viewpager);
        // With only two pages, a limit of 1 keeps both pages created.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the titles and underlines in step with swipes, not only with taps.
                selectTab(position);
            }
        });
        selectTab(0);
    }

    @Override
    public void onClick(View v) {
        int index;
        switch (v.getId()) {
            case R.id.baby_title:
                index = 0;
                break;

            case R.id.baby_called_title:
                index = 1;
                break;

            default:
                return;
        }
        selectTab(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fgmt_baby_tab, container, false);
        initViews();
        return rootView;
    }

    /**
     * The pages do not get this callback from the host on their own. Only the current page is
     * told, as the adapter placed it (tag "f" + item id), which after a restore is not the
     * pre-built instance. The guard covers calls before onCreateView has built the pager.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (viewPager == null) {
            return;
        }
        int index = viewPager.getCurrentItem();
        Fragment page = getChildFragmentManager().findFragmentByTag("f" + pagerAdapter.getItemId(index));
        if (page != null) {
            page.onHiddenChanged(hidden);
        }
    }

    private class BabyTabAdapter extends FragmentStateAdapter {
        public BabyTabAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            return tabFragments.size();
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the pre-built instances. Pages the adapter restores from saved state skip
            // this, so onHiddenChanged looks the current page up by its tag.
            return tabFragments.get(position);
        }
    }
}
