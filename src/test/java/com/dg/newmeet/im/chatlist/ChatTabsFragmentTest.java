/*
 * Robolectric tests of MainActivity's chat tab. For a viewer it holds a chats page and a likes
 * page; for a host it holds only chats. viewerMain builds the main screen with vsync paused.
 * viewerLikedBy builds on it in a required order: reset LikeMeManager, sign in, stub the likes,
 * build the screen, start matching, then open the chat tab. The tests use StubEnv.await both as a
 * condition wait and, with a false condition, as a plain clock advance that lets pager scrolls and
 * frames finish.
 */
package com.dg.newmeet.im.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.LikeMeManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTabsFragmentTest {

    /**
     * The viewer's main screen. Its home tab's guide waves forever; with vsync paused, frames come
     * only as the clock moves (StubEnv.await), so setup's idle doesn't chase them.
     */
    static MainActivity viewerMain() {
        // Pausing must happen before the activity is built, or setup would keep running the
        // endless animation.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A viewer who has started matching once (likes are fetched only then), liked by the given hosts. */
    static MainActivity viewerLikedBy(StubEnv env, String... hosts) {
        // LikeMeManager is a singleton that outlives a test: a fresh one for each.
        ReflectionHelpers.setStaticField(LikeMeManager.class, "INSTANCE", ReflectionHelpers.callConstructor(LikeMeManager.class));
        String me = env.signInGuest().getUserId();
        for (String host : hosts) {
            // Each like goes from a host to this viewer and is registered before the screen
            // exists, so the first fetch sees all of them.
            env.stub("stub/peer/like", "from", host, "to", me);
        }
        MainActivity activity = viewerMain();
        // Matching is started before the chat tab is opened, because until then no likes are
        // fetched and the badge stays hidden.
        activity.findViewById(R.id.btn_match).performClick();
        activity.findViewById(R.id.tab_chat).performClick();
        return activity;
    }

    @Test
    public void viewerSwitchesBetweenChatsAndLikes() {
        StubEnv env = new StubEnv();
        MainActivity activity = viewerLikedBy(env, "10001", "10002");
        TextView badge = activity.findViewById(R.id.like_me_count_txt);
        assertTrue(StubEnv.await(() -> badge.getVisibility() == View.VISIBLE));
        // Two liking hosts give a badge of "2" and a pager with two pages.
        assertEquals("2", badge.getText().toString());
        ViewPager2 pager = activity.findViewById(R.id.chat_viewpager);
        assertEquals(2, pager.getAdapter().getItemCount());

        // Tapping the likes title moves the pager to page 1. The 200 ms advance lets the scroll
        // and its listeners run.
        activity.findViewById(R.id.common_toolbar_title_wholike).performClick();
        StubEnv.await(() -> false, 200);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.who_line).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.message_line).getVisibility());
        // Opening the likes page hides the badge. It also stores the shown count, 2, in
        // ConfigPrefs under "k_l_m_c".
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(2, ConfigPrefs.getInt("k_l_m_c", 0));

        // Moving the pager back to page 0 selects the chats title and hides the likes underline,
        // so the title state follows the pager and not only taps.
        pager.setCurrentItem(0);
        StubEnv.await(() -> false, 200);
        assertTrue(activity.findViewById(R.id.common_toolbar_title).isSelected());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.who_line).getVisibility());

        // The boost icon is for viewers without VIP; it leads to the VIP page.
        View boost = activity.findViewById(R.id.message_accelerate);
        assertEquals(View.VISIBLE, boost.getVisibility());
        boost.performClick();
        Intent vip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The VIP page is opened by fragment name, with from_page "boost_head" recorded in its
        // arguments.
        assertEquals(VipFragment.class.getName(), vip.getStringExtra("fragment_name"));
        assertEquals("boost_head", vip.getBundleExtra("fragment_args").getString("from_page"));
    }

    @Test
    public void hostHasOnlyTheChatTab() {
        StubEnv env = new StubEnv();
        // A signed-in host gets a pager with a single page. The likes title and the boost icon are
        // both gone.
        env.signIn("10001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_chat).performClick();
        StubEnv.await(() -> false, 200);
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.chat_viewpager)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.common_toolbar_title_wholike).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_accelerate).getVisibility());
    }
}
