/*
 * Checks the rich users list a host sees on her list tab: viewers ordered by coins bought, with
 * totals and an online badge, and rows that open the viewer's profile. richViewer, also used by
 * the other host tests, creates a user apart from the app's session. It names that user, sets them
 * online, then buys one coin pack per token.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.Screen;
import com.google.gson.JsonObject;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichUserFragmentTest {

    /** A new viewer (not the app's session), online, named name, who bought coins once per token. */
    public static String richViewer(StubEnv env, String name, String... tokens) {
        // Posting to api/user with no key returns a new user, with its id and key in result.
        JsonObject user = env.post(null, "api/user").getAsJsonObject("result");
        String id = user.get("userId").getAsString();
        env.stub("stub/user", "id", id, "nickName", name, "status", "online");
        // One purchase per token, so two tokens give the total of 1000 checked below.
        for (String token : tokens) Screen.buyCoins(env, user.get("authKey").getAsString(), token);
        return id;
    }

    static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is expected to have an R.id.name view.
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void richUsersAreListedByCoinsBoughtWithOnlineBadges() {
        StubEnv env = new StubEnv();
        String big = richViewer(env, "Big", "t1", "t2");
        String small = richViewer(env, "Small", "t3");
        // Small is set offline after creation, so only Big keeps the badge.
        env.stub("stub/user", "id", small, "status", "offline");
        env.signIn("10001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the host's account, tab_list shows the rich users list.
        main.findViewById(R.id.tab_list).performClick();
        ViewGroup list = Screen.shownTab(main).getView().findViewById(R.id.listview);

        // Waits for both rows and for Big's badge background.
        assertTrue(StubEnv.await(() -> row(list, "Small") != null
                && row(list, "Big").findViewById(R.id.chat_item_status).getBackground() != null));
        // Big, with two purchases, comes first.
        assertEquals(row(list, "Big"), list.getChildAt(0));
        assertEquals("1000", ((TextView) row(list, "Big").findViewById(R.id.total)).getText().toString());
        assertEquals(R.drawable.bg_user_status_online,
                shadowOf(row(list, "Big").findViewById(R.id.chat_item_status).getBackground()).getCreatedFromResId());
        assertNull(row(list, "Small").findViewById(R.id.chat_item_status).getBackground());

        row(list, "Big").performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile gets the viewer's id as a string extra.
        assertEquals(big, profile.getStringExtra("userId"));
    }
}
