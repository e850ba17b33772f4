/*
 * Builds four tab fragments according to the user's role. Only the selected tab is shown; the
 * others are hidden but kept. Tab clicks go through onClick to selectTab. The match callbacks show
 * or replace a fragment in the match overlay, drive the home fragment, or open the peer-like
 * screen. Order intents are handled both at creation and in onNewIntent.
 */
package com.dg.newmeet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.dg.newmeet.im.chatlist.ChatTabsFragment;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.baby.BabyHomeFragment;
import com.dg.newmeet.ui.baby.BabyTabFragment;
import com.dg.newmeet.ui.baby.OrderNotifier;
import com.dg.newmeet.ui.baby.RichUserFragment;
import com.dg.newmeet.ui.match.CardSwipeCallback;
import com.dg.newmeet.ui.match.MatchedCardFragment;
import com.dg.newmeet.ui.match.MatchedUser;
import com.dg.newmeet.ui.match.PeerInfoFragment;
import com.dg.newmeet.ui.match.PeerLikeActivity;
import com.dg.newmeet.ui.my.MyFragment;
import com.dg.newmeet.ui.permission.BgStartGuide;
import com.dg.newmeet.vip.state.VipStateManager;
import com.videochat.livechat.wemeet.R;

/**
 * Main screen: four tabs kept alive and switched by show/hide. A viewer gets match, hosts, chat
 * and me; a host gets her home, rich users, chat and me. As the match host it runs a found match
 * through the peer card, the card stack, the wait for the peer's like and the peer-like screen.
 */
public class MainActivity extends BaseActivity implements CardSwipeCallback, View.OnClickListener {

    /**
     * Request code passed when PeerLikeActivity is opened.
     */
    private static final int REQUEST_PEER_LIKE = 101;

    /**
     * Indexes 0 to 3 line up with the ids and titles arrays in onCreate: home, list, chat, me.
     */
    private final Fragment[] tabs = new Fragment[4];
    private final TextView[] tabViews = new TextView[4];
    /**
     * −1 means no tab yet, so the first selectTab has nothing to hide.
     */
    private int currentTab = -1;
    /**
     * Assigned only on the viewer side, where tab 0 is the match home; it stays null for a host.
     */
    private HomeFragment homeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        boolean host = UserSessionManager.isBabyUser();
        if (host) {
            tabs[0] = new BabyHomeFragment();
            tabs[1] = new RichUserFragment();
        } else {
            tabs[0] = homeFragment = new HomeFragment();
            tabs[1] = new BabyTabFragment();
        }
        tabs[2] = new ChatTabsFragment();
        tabs[3] = new MyFragment();
        int[] ids = {R.id.tab_home, R.id.tab_list, R.id.tab_chat, R.id.tab_me};
        int[] titles = host ? new int[]{R.string.tab_streamer_home, R.string.tab_rich_users, R.string.tab_chat, R.string.tab_me}
                : new int[]{R.string.tab_match, R.string.tab_hosts, R.string.tab_chat, R.string.tab_me};
        for (int i = 0; i < tabs.length; i++) {
            tabViews[i] = findViewById(ids[i]);
            tabViews[i].setText(titles[i]);
            tabViews[i].setOnClickListener(this);
        }
        selectTab(0);

        if (!host) {
            // Feature access is observed only for a viewer, through the activity-scoped
            // HomeViewModel.
            VipStateManager.observeFeatureAccess(ViewModelProviders.of(this).get(HomeViewModel.class), this);
        }
        BgStartGuide.showGuideIfNeeded(this);
        // Handles an order intent that launched the screen; onNewIntent covers those arriving
        // while it is already open.
        OrderNotifier.handleOrderIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        OrderNotifier.handleOrderIntent(intent);
    }

    private void selectTab(int index) {
        // Tapping the shown tab again does nothing, so its fragment is never hidden and re-shown.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(tabs[currentTab]);
        }
        // A tab is added when first selected, so that its first onResume finds it shown (MyFragment
        // fills its name, avatar and badge only then); later it is shown again.
        if (tabs[index].isAdded()) {
            transaction.show(tabs[index]);
        } else {
            transaction.add(R.id.main_content, tabs[index]);
        }
        // Committed synchronously, so isAdded is already true for the next selectTab.
        transaction.commitNow();
        currentTab = index;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        // Finds the index of the clicked tab view; clicks on other views change nothing.
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i] == v) {
                selectTab(i);
            }
        }
    }

    /**
     * The match overlay covers the tabs while a match is shown.
     */
    private void showMatchOverlay(Fragment fragment) {
        // replace keeps at most one fragment in the overlay. The state-loss commit does not throw
        // when the activity's state has already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.match_overlay, fragment).commitNowAllowingStateLoss();
    }

    private void removeMatchOverlay() {
        FragmentManager manager = getSupportFragmentManager();
        // Removes only what is currently in the overlay; an empty overlay is left as it is.
        Fragment fragment = manager.findFragmentById(R.id.match_overlay);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onMatchStarted() {
    }

    @Override
    public void onMatchFound(MatchedUser info) {
        // A found match first shows the peer's info card over the tabs.
        showMatchOverlay(PeerInfoFragment.newInstance(info));
    }

    @Override
    public void onCardPassed(MatchedUser info) {
        // Once the card is passed, the overlay switches to the matched-card fragment.
        showMatchOverlay(MatchedCardFragment.newInstance(info));
    }

    @Override
    public void onCardStarted(MatchedUser info) {
        // Starting the card hands the result to the match home.
        homeFragment.showMatchResult(info);
    }

    @Override
    public void onPeerLiked(MatchedUser info) {
        // A peer's like opens the peer-like screen under REQUEST_PEER_LIKE.
        PeerLikeActivity.start(this, info, REQUEST_PEER_LIKE);
    }

    @Override
    public void onPeerUnliked() {
    }

    @Override
    public void onDataReady() {
        // The overlay is cleared before the home shows every match, so the list is not covered.
        removeMatchOverlay();
        homeFragment.showAllMatched();
    }

    @Override
    public void onLoadMore() {
        // Loading more puts the match home back to its idle state.
        homeFragment.resetToIdle();
    }

    @Override
    public void onMatchReset() {
        removeMatchOverlay();
    }

    @Override
    public void onCardLiked(MatchedUser info) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onCardShown(MatchedUser info) {
    }

    @Override
    public void onScrollEnd() {
    }

    @Override
    public void onPreviewStopped() {
    }
}
