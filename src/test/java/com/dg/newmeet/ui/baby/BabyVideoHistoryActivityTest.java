/*
 * Checks the host's call history against durations read back from the server. call runs a
 * real-time call between the host and a fresh viewer. durations formats each item's seconds as the
 * app does, so the expected row texts come from the server's list rather than fixed numbers.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.utils.DateUtils;
import com.google.gson.JsonElement;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BabyVideoHistoryActivityTest {

    /** A call of the host with a new viewer, answered and ended after about seconds (the server's clock is the real one). */
    public static void call(StubEnv env, String host, int seconds) {
        String viewer = RichUserFragmentTest.richViewer(env, "Tom" + seconds, "call" + seconds);
        // peerCall returns the chat id that the accept and leave stubs refer to.
        String chatId = env.peerCall(host, viewer);
        env.stub("stub/peer/accept", "chatId", chatId);
        try {
            // A real sleep rather than the test clock, because the server times the call on its
            // own clock. The extra 100 ms makes an n-second call last at least n seconds; for
            // example, 1 gives 1100 ms.
            Thread.sleep(seconds * 1000L + 100);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so call needs no throws clause.
            throw new IllegalStateException(e);
        }
        // The viewer leaving ends the call.
        env.stub("stub/peer/leave", "chatId", chatId, "from", viewer);
    }

    /** The durations in field of each item of a server list, as the signed-in host gets it, formatted as the app does. */
    public static List<String> durations(StubEnv env, String path, String field) {
        // Uses the session's auth key, so the host must be signed in first.
        String key = UserSessionManager.getAuthKey();
        List<String> out = new ArrayList<>();
        // Items are read in the order the server returns them.
        for (JsonElement e : env.post(key, path).getAsJsonArray("result")) {
            out.add(DateUtils.formatDuration(e.getAsJsonObject().get(field).getAsLong()));
        }
        return out;
    }

    @Test
    public void callDurationsAreListed() {
        StubEnv env = new StubEnv();
        call(env, "10001", 2);
        call(env, "10001", 1);
        env.signIn("10001");
        // Read after signIn, since durations needs the host's key.
        List<String> expected = durations(env, "api/baby/getDurationList", "duration"); // newest first
        BabyVideoHistoryActivity history = Robolectric.buildActivity(BabyVideoHistoryActivity.class).setup().get();
        ViewGroup list = history.findViewById(R.id.listview);
        assertTrue(StubEnv.await(() -> list.getChildCount() == 2));
        // Row No.2 is the later call, the 1 s one, and it comes first.
        assertTrue(Screen.texts(list.getChildAt(0)).startsWith("No.2|" + expected.get(0) + "|"));
        assertTrue(Screen.texts(list.getChildAt(1)).startsWith("No.1|" + expected.get(1) + "|"));
        // The calls last 2 s and 1 s, so their formatted times differ and the order check can tell
        // the rows apart.
        assertFalse(expected.get(0).equals(expected.get(1)));
    }
}
