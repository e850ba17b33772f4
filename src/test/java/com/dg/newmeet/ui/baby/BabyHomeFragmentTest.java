/*
 * Exercises the host's home screen inside MainActivity with host 10001 signed in. It covers the
 * order switch, today's call and gift figures with links to their histories, and the tab of
 * viewers who liked her. Switch changes are checked both on screen and in the host's server
 * record. The helpers tap with a raw touch event, and click a view and then read the activity it
 * started.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.ContactInfo;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.CommonDialog;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.ui.baby.gift.BabyWeeklyGiftActivity;
import com.dg.newmeet.ui.baby.video.BabyWeeklyVideoActivity;
import com.dg.newmeet.utils.DateUtils;
import com.google.android.material.tabs.TabLayout;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BabyHomeFragmentTest {

    private static String rushState(StubEnv env) {
        // Calls stub/user with only the host's id and reads rushState from the record it returns.
        return env.stub("stub/user", "id", "10001").getAsJsonObject().get("rushState").getAsString();
    }

    private static void tap(View view) {
        // A single ACTION_UP at (0,0) goes through dispatchTouchEvent, so the switch's touch
        // handling runs rather than a plain click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String started(MainActivity main, int viewId) {
        main.findViewById(viewId).performClick();
        // Only the next started activity is read and taken off the queue, so each click must start
        // exactly one.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void orderSwitchGoesOffOnlyAfterConfirmingAndOnAtOnce() {
        StubEnv env = new StubEnv();
        env.signIn("10001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch order = main.findViewById(R.id.switch_rush);
        // The switch starts checked because her state at the server is on.
        assertTrue(StubEnv.await(order::isChecked)); // her order switch is on at the server

        tap(order);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CommonDialog && ask.isShowing());
        ask.findViewById(R.id.btn_cancel).performClick();
        // Gives any unwanted change half a second to happen before checking that nothing changed.
        StubEnv.await(() -> false, 500);
        assertTrue(order.isChecked());
        assertEquals("ON", rushState(env));

        tap(order);
        // Confirming turns the switch off on screen and at the server, and the label shows the off
        // text.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(StubEnv.await(() -> !order.isChecked()));
        assertEquals("OFF", rushState(env));
        assertEquals(main.getString(R.string.streamer_setting_rush_state_off), ((TextView) main.findViewById(R.id.tv_rush)).getText().toString());

        Dialog last = ShadowDialog.getLatestDialog();
        // Turning it back on asks nothing, so the latest dialog stays the same object.
        tap(order); // on: no question
        assertTrue(StubEnv.await(order::isChecked));
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals("ON", rushState(env));
    }

    @Test
    public void todayFiguresCountHerCallsAndGiftsAndOpenTheirHistories() {
        StubEnv env = new StubEnv();
        // A one-second call with host 10001 gives her a nonzero video time for today.
        BabyVideoHistoryActivityTest.call(env, "10001", 1);
        String viewer = RichUserFragmentTest.richViewer(env, "Tom", "t1");
        env.stub("stub/peer/gift", "from", viewer, "to", "10001", "code", "3");
        env.signIn("10001");
        // Reads today's seconds from api/baby/index as the host, so the expected text is formatted
        // by the app's DateUtils.
        long seconds = env.post(UserSessionManager.getAuthKey(), "api/baby/index").getAsJsonObject("result").get("videoToday").getAsLong();
        assertTrue(seconds > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Screen.awaitText(main, DateUtils.formatDuration(seconds));
        // One gift of code 3 counts as 50.
        assertEquals("50", ((TextView) main.findViewById(R.id.tv_gift_count)).getText().toString());
        // Each tap must start the matching history screen.
        assertEquals(BabyVideoHistoryActivity.class.getName(), started(main, R.id.tv_video_duration));
        assertEquals(BabyGiftListActivity.class.getName(), started(main, R.id.tv_gift_tip));
        assertEquals(BabyWeeklyVideoActivity.class.getName(), started(main, R.id.imv_weekly_video_duration_arrow));
        assertEquals(BabyWeeklyGiftActivity.class.getName(), started(main, R.id.tv_weekly_gift_history));
    }

    @Test
    public void likeMeTabListsWhoLikedHerWithStatus() {
        StubEnv env = new StubEnv();
        String viewer = RichUserFragmentTest.richViewer(env, "Tom", "t1");
        env.stub("stub/peer/like", "from", viewer, "to", "10001");
        env.signIn("10001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Selecting tab 1 swaps the settings panel for the likes panel.
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_streamer_like).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_streamer_setting).getVisibility());

        ViewGroup likes = main.findViewById(R.id.like_recycler_view);
        // The wait also covers the status background, so the row is fully bound before its texts
        // are read.
        assertTrue(StubEnv.await(() -> likes.getChildCount() == 1 && likes.getChildAt(0).findViewById(R.id.chat_item_status).getBackground() != null));
        View row = likes.getChildAt(0);
        // Balance and total are both 500 after the viewer's single purchase.
        assertTrue(Screen.texts(row), Screen.texts(row).startsWith("Tom|Balance|500|Total|500|"));
        assertFalse(main.findViewById(R.id.tv_empty).isShown());

        row.performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        // The profile intent carries the liker as a ContactInfo holding the viewer's id.
        assertEquals(viewer, ((ContactInfo) profile.getSerializableExtra("liker")).userId);
    }
}
