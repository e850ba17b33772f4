/*
 * Tests the viewer's hosts tab. It checks the host grid with online badges, pull-to-refresh, and
 * the rule that showing the tab again reloads only when the last load is over three minutes old,
 * including after the activity is recreated. The static helpers, also used by other tests, open
 * the tab, find a pager page once its view exists, find a grid cell by name, and refresh by
 * calling the layout's listener directly. Host names are changed at the stub server between loads,
 * so the name on screen tells which load the grid came from.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.Screen;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BabyListFragmentTest {

    /** The viewer's main screen on its hosts tab. */
    static MainActivity hostsTab() {
        ShadowChoreographer.setPaused(true); // the match tab's guide animates without end
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab_list button switches MainActivity to the hosts tab.
        main.findViewById(R.id.tab_list).performClick();
        return main;
    }

    /** A page of the hosts tab, once its grid is up. */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // The pages are the child fragments of the shown tab. A page counts only once its view
        // exists, because cell reads from that view.
        Fragment tab = Screen.shownTab(main);
        Object[] found = new Object[1];
        assertTrue(StubEnv.await(() -> {
            // If several fragments match, the last one wins.
            for (Fragment f : tab.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        }));
        return type.cast(found[0]);
    }

    /** The grid cell showing name, or null. */
    static View cell(Fragment page, String name) {
        // Only children the grid has bound are searched, so a host that is off screen is not
        // found.
        ViewGroup grid = page.getView().findViewById(R.id.baby_recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView nameView = grid.getChildAt(i).findViewById(R.id.tv_name);
            // Cells without a tv_name are skipped. contentEquals compares the shown CharSequence
            // directly.
            if (nameView != null && name.contentEquals(nameView.getText())) return grid.getChildAt(i);
        }
        return null;
    }

    /** What a pull on the refresh layout does. */
    public static void pull(SwipeRefreshLayout refresh) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    @Test
    public void hostGridShowsBadgesRefreshesOnPullAndReloadsOnlyAfterThreeMinutes() {
        StubEnv env = new StubEnv();
        env.signInGuest();
        MainActivity main = hostsTab();
        BabyListFragment list = page(main, BabyListFragment.class);
        // Priya's cell shows that the first load has landed. Maria is online and gets the badge
        // drawable, while Priya's badge is empty.
        assertTrue(StubEnv.await(() -> cell(list, "Priya") != null));
        ImageView online = cell(list, "Maria").findViewById(R.id.iv_online_status);
        assertEquals(R.drawable.meet_baby_online, shadowOf(online.getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) cell(list, "Priya").findViewById(R.id.iv_online_status)).getDrawable());

        env.stub("stub/user", "id", "10001", "nickName", "Mia");
        // A pull reloads at once, shows the new name and stops the refresh spinner.
        pull(list.getView().findViewById(R.id.refresh_layout));
        assertTrue(StubEnv.await(() -> cell(list, "Mia") != null));
        assertFalse(((SwipeRefreshLayout) list.getView().findViewById(R.id.refresh_layout)).isRefreshing());

        env.stub("stub/user", "id", "10001", "nickName", "Mae");
        // Switching away and back within three minutes keeps showing Mia, even though the server
        // now says Mae.
        main.findViewById(R.id.tab_home).performClick();
        main.findViewById(R.id.tab_list).performClick();
        // One second of clock for a reload that must not happen.
        StubEnv.await(() -> false, 1000);
        assertNotNull(cell(list, "Mia")); // shown again within three minutes: no reload
        // 181 000 ms is three minutes plus one second, just past the threshold.
        ConfigPrefs.setBabyLastRefreshTime(ConfigPrefs.getBabyLastRefreshTime() - 181_000); // the last load is 3 min old
        main.findViewById(R.id.tab_home).performClick();
        main.findViewById(R.id.tab_list).performClick();
        assertTrue(StubEnv.await(() -> cell(list, "Mae") != null));

        cell(list, "Mae").performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(BabyInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The cell passes the host as a UserSummary extra named baby.
        assertEquals("10001", ((UserSummary) profile.getSerializableExtra("baby")).userId);
    }

    @Test
    public void aRestoredHostsTabPassesBeingShownAgainToItsRestoredPage() {
        StubEnv env = new StubEnv();
        env.signInGuest();
        // A bare FragmentActivity holds BabyTabFragment alone, so the fragment's own restore path
        // is tested without MainActivity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment before = new BabyTabFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, before).commitNow();
        assertTrue(StubEnv.await(() -> before.getChildFragmentManager().findFragmentByTag("f0") != null)); // the pager's first page is placed
        // Recreating rebuilds the activity, and its fragment manager restores the tab and its
        // pages from saved state. Because of that, the before reference no longer points at the
        // shown tab.
        host.recreate();
        FragmentManager fm = host.get().getSupportFragmentManager();
        // The restored tab is the only fragment, at index 0.
        Fragment tab = fm.getFragments().get(0);
        Fragment list = tab.getChildFragmentManager().findFragmentByTag("f0"); // that page, restored
        assertTrue(StubEnv.await(() -> cell(list, "Maria") != null));

        env.stub("stub/user", "id", "10001", "nickName", "Mae");
        ConfigPrefs.setBabyLastRefreshTime(ConfigPrefs.getBabyLastRefreshTime() - 181_000);
        // Hiding then showing the tab is the "shown again" event. The restored page must receive
        // it and reload, since the last load is backdated past three minutes.
        fm.beginTransaction().hide(tab).commitNow();
        fm.beginTransaction().show(tab).commitNow();
        assertTrue(StubEnv.await(() -> cell(list, "Mae") != null));
    }
}
