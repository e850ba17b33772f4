/*
 * Covers the host's weekly gift income list and the daily gift list it opens. The test has a
 * viewer send the host two gifts today, then opens the week screen. It checks the seven day rows
 * and their coin totals, and that a tap on today's row starts the daily screen with today's date.
 * The daily screen is then built from that intent and must list both gifts. Both screens are next
 * pulled to refresh while their requests fail, and a daily screen started without a day must close
 * at once.
 */
package com.dg.newmeet.ui.baby.gift;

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
import com.dg.newmeet.ui.baby.RichUserFragmentTest;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BabyWeeklyGiftActivityTest {

    @Test
    public void weekListsCoinsPerDayAndADayOpensItsGiftsButNotWithoutADay() {
        StubEnv env = new StubEnv();
        String viewer = RichUserFragmentTest.richViewer(env, "Tom", "t1");
        // Each stub call delivers one gift from the viewer to the host, with the given code.
        env.stub("stub/peer/gift", "from", viewer, "to", "10001", "code", "3");
        env.stub("stub/peer/gift", "from", viewer, "to", "10001", "code", "2");
        // The host signs in only after the gifts are sent, so the week screen's first load already
        // includes them.
        env.signIn("10001");
        BabyWeeklyGiftActivity week = Robolectric.buildActivity(BabyWeeklyGiftActivity.class).setup().get();
        RecyclerView days = week.findViewById(R.id.recycler_view);
        // The week always has 7 rows; the wait also needs at least two laid out, since the next
        // lines read the first two children.
        assertTrue(StubEnv.await(() -> days.getAdapter().getItemCount() == 7 && days.getChildCount() > 1));
        // Today's row comes first and shows 70 coins, the two gifts of 50 and 20 that the daily
        // list shows below added up; the next day shows 0.
        assertTrue(Screen.texts(days.getChildAt(0)).contains("70|"));
        assertTrue(Screen.texts(days.getChildAt(1)).contains("0|"));

        days.getChildAt(0).performClick();
        Intent dayIntent = shadowOf(week).getNextStartedActivity();
        // The day is passed in yyyy-MM-dd form, the same format built here from the current date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dayIntent.getStringExtra("day"));
        BabyDailyGiftActivity day = Robolectric.buildActivity(BabyDailyGiftActivity.class, dayIntent).setup().get();
        ViewGroup gifts = day.findViewById(R.id.recycler_view);
        assertTrue(StubEnv.await(() -> gifts.getChildCount() == 2));
        // Each gift row starts with its number, then its coins: No.2 with 20 first, No.1 with 50
        // second.
        assertTrue(Screen.texts(gifts.getChildAt(0)).startsWith("No.2|20|"));
        assertTrue(Screen.texts(gifts.getChildAt(1)).startsWith("No.1|50|"));

        // a failed pull over shown rows keeps them and stops the spinner
        SwipeRefreshLayout weekPull = week.findViewById(R.id.refresh_layout), dayPull = day.findViewById(R.id.refresh_layout);
        // Every later request to these paths now fails, so both pulls below end in errors.
        env.stub("stub/fail", "path", "api/baby/getWeekGiftList");
        env.stub("stub/fail", "path", "api/baby/getWeekGiftDetail");
        BabyListFragmentTest.pull(weekPull);
        BabyListFragmentTest.pull(dayPull);
        assertTrue(StubEnv.await(() -> !weekPull.isRefreshing() && !dayPull.isRefreshing()));
        // The failed refresh leaves the two gift rows in place rather than clearing the list.
        assertEquals(2, gifts.getChildCount());

        Intent noDay = new Intent(RuntimeEnvironment.getApplication(), BabyDailyGiftActivity.class); // a daily screen without a day closes
        // The daily screen finishes during setup when it has no "day" extra.
        assertTrue(Robolectric.buildActivity(BabyDailyGiftActivity.class, noDay).setup().get().isFinishing());
    }
}
