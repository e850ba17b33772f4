/*
 * Covers the profile screen a host opens for a user, from the two inputs it accepts. A ContactInfo
 * passed as "liker" is shown straight from the intent, wallet figures included, and its video-chat
 * button starts a call. A bare "userId" makes the screen load the user from the server. There the
 * balance stays hidden, and a failed load is reported with a toast.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.ContactInfo;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * Builds and runs the screen through its full start-up for the given intent and returns the
     * live activity.
     */
    private static UserInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    @Test
    public void likerProfileShowsHisWalletAndCallsHim() {
        // Signs in as the host; the liker itself is never posted to the server.
        new StubEnv().signIn("10001");
        ContactInfo liker = new ContactInfo();
        liker.userId = "20001";
        liker.name = "Tom";
        liker.country = "US";
        liker.balance = 120;
        liker.amount = 500;
        UserInfoActivity info = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("liker", liker));
        String texts = Screen.texts(info);
        // The country code "US" is shown as its full name, and balance 120 and amount 500 appear
        // as they were passed.
        assertTrue(texts, texts.contains("Tom|") && texts.contains("United States|") && texts.contains("120|") && texts.contains("500|"));

        info.findViewById(R.id.video_chat).performClick();
        assertEquals(VideoChatActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileByIdLoadsFromTheServerOrSaysTheRequestFailed() {
        StubEnv env = new StubEnv();
        env.signIn("10001");
        // Returns the id of a new viewer named Jack in the stub backend.
        String id = RichUserFragmentTest.richViewer(env, "Jack");
        UserInfoActivity info = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userId", id));
        // Waits for the server's answer to fill in the name.
        Screen.awaitText(info, "Jack|");
        // A profile loaded by id keeps the balance view hidden.
        assertEquals(View.GONE, info.findViewById(R.id.balance).getVisibility());

        // An id no test created; the failed request shows the request_fail_str text as a toast.
        open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userId", "99999"));
        assertTrue(StubEnv.await(() -> RuntimeEnvironment.getApplication().getString(R.string.request_fail_str).equals(ShadowToast.getTextOfLatestToast())));
    }
}
