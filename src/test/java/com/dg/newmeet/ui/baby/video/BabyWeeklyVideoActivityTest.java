/*
 * Covers the host's weekly call-time list and the daily call list it opens. Two calls to the host
 * are made today through a helper. The expected durations are read from the same server endpoints
 * the screens use, so the test compares shown text with the server's values instead of fixed
 * numbers. It then checks today's total in the first week row and that tapping that row starts the
 * daily screen for today. On the daily screen it checks each call's duration row. The same
 * failed-refresh and missing-day checks as the gift screens follow.
 */
package com.dg.newmeet.ui.baby.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.ui.baby.BabyListFragmentTest;
import com.dg.newmeet.ui.baby.BabyVideoHistoryActivityTest;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BabyWeeklyVideoActivityTest {

    @Test
    public void weekListsCallTimePerDayAndADayOpensItsCallsButNotWithoutADay() {
        StubEnv env = new StubEnv();
        // Two calls to host 10001, with 2 and 1 passed as the helper's last argument.
        BabyVideoHistoryActivityTest.call(env, "10001", 2);
        BabyVideoHistoryActivityTest.call(env, "10001", 1);
        // The host must be signed in before the durations are read, since both endpoints below
        // return her own figures.
        env.signIn("10001");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The first entry of the week list is today's total, which the first row must show.
        String total = BabyVideoHistoryActivityTest.durations(env, "api/baby/getWeekDurationList", "duration").get(0);
        // Today's per-call durations, in the order the daily screen's rows are expected to follow.
        List<String> calls = BabyVideoHistoryActivityTest.durations(env, "api/baby/getWeekDurationDetail?day=" + today, "duration");
        BabyWeeklyVideoActivity week = Robolectric.buildActivity(BabyWeeklyVideoActivity.class).setup().get();
        RecyclerView days = week.findViewById(R.id.recycler_view);
        // Waits for all 7 day rows and at least two laid out children before reading the first
        // one.
        assertTrue(StubEnv.await(() -> days.getAdapter().getItemCount() == 7 && days.getChildCount() > 1));
        assertTrue(Screen.texts(days.getChildAt(0)).contains(total + "|"));

        days.getChildAt(0).performClick();
        Intent dayIntent = shadowOf(week).getNextStartedActivity();
        // The tapped row passes today's date as the "day" extra, in yyyy-MM-dd form.
        assertEquals(today, dayIntent.getStringExtra("day"));
        BabyDailyVideoHistoryActivity day = Robolectric.buildActivity(BabyDailyVideoHistoryActivity.class, dayIntent).setup().get();
        ViewGroup rows = day.findViewById(R.id.recycler_view);
        assertTrue(StubEnv.await(() -> rows.getChildCount() == 2));
        assertTrue(Screen.texts(rows.getChildAt(0)).contains(calls.get(0) + "|"));
        assertTrue(Screen.texts(rows.getChildAt(1)).contains(calls.get(1) + "|"));

        // a failed pull over shown rows keeps them and stops the spinner
        SwipeRefreshLayout weekPull = week.findViewById(R.id.refresh_layout), dayPull = day.findViewById(R.id.refresh_layout);
        // From here every request to both paths fails, so the two pulls end in errors.
        env.stub("stub/fail", "path", "api/baby/getWeekDurationList");
        env.stub("stub/fail", "path", "api/baby/getWeekDurationDetail");
        BabyListFragmentTest.pull(weekPull);
        BabyListFragmentTest.pull(dayPull);
        assertTrue(StubEnv.await(() -> !weekPull.isRefreshing() && !dayPull.isRefreshing()));
        // The failed refresh keeps both call rows on the daily screen.
        assertEquals(2, rows.getChildCount());

        Intent noDay = new Intent(RuntimeEnvironment.getApplication(), BabyDailyVideoHistoryActivity.class); // a daily screen without a day closes
        // Without a "day" extra the daily screen finishes during its own setup.
        assertTrue(Robolectric.buildActivity(BabyDailyVideoHistoryActivity.class, noDay).setup().get().isFinishing());
    }
}
