/*
 * Tests PeerLikeActivity, opened with a MatchedUser under 'k_matched_user' for a host who likes
 * the viewer back. setUp signs in a guest, pauses Choreographer frames and calls resetRejectCount,
 * since the count of rejects outlives a single screen and would carry over between tests. Accept
 * starts VideoChatActivity for a result; reject finishes the screen. After two rejects the reject
 * button gives way to say-hello, which sends a greeting through RongIMClient and opens the
 * conversation. A screen rejected at once must leave no wave animation behind.
 */
package com.dg.newmeet.ui.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeerLikeActivityTest {

    @Before
    public void setUp() {
        new StubEnv().signInGuest();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        PeerLikeActivity.resetRejectCount();
    }

    /** The screen as the main screen opens it for a host who likes the viewer back. */
    private static PeerLikeActivity open() {
        // Host 10001's details; the same id is the chat target in the say-hello test.
        MatchedUser maria = new MatchedUser();
        maria.userId = 10001;
        maria.nickName = "Maria";
        maria.gender = 1;
        maria.country = "PH";
        maria.age = 23;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeerLikeActivity.class).putExtra("k_matched_user", maria);
        return Robolectric.buildActivity(PeerLikeActivity.class, intent).setup().get();
    }

    @Test
    public void acceptCallsThePeer() {
        PeerLikeActivity activity = open();
        activity.findViewById(R.id.imv_call_accept).performClick();
        ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoChatActivity.class.getName(), call.intent.getComponent().getClassName());
        assertEquals(330, call.requestCode);
        // Back from the call closes the screen.
        shadowOf(activity).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
        // Even a cancelled call closes this screen, with RESULT_OK as its result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void rejectAtOnceLeavesNoWaveRunning() {
        // A second screen is built from the first's intent through an ActivityController, so it
        // can be destroyed explicitly.
        ActivityController<PeerLikeActivity> screen = Robolectric.buildActivity(PeerLikeActivity.class, open().getIntent()).setup();
        // Waiting until the peer icon is attached means the screen is laid out and showing when
        // reject is tapped.
        assertTrue(StubEnv.await(screen.get().findViewById(R.id.icon_peer)::isAttachedToWindow));
        screen.get().findViewById(R.id.imv_call_reject).performClick();
        screen.destroy();
        // 2 s pass after destroy; the wave animator field must then be null.
        StubEnv.await(() -> false, 2000);
        assertNull(ReflectionHelpers.getField(screen.get(), "waveAnimator1"));
    }

    @Test
    public void twoRejectsTurnRejectIntoSayHello() {
        for (int i = 0; i < 2; i++) {
            PeerLikeActivity activity = open();
            // The first two screens still offer reject and hide say-hello.
            assertEquals(View.GONE, activity.findViewById(R.id.tv_sayhello).getVisibility());
            activity.findViewById(R.id.imv_call_reject).performClick();
            assertTrue(activity.isFinishing());
        }
        PeerLikeActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_sayhello).getVisibility());
        // INVISIBLE rather than GONE keeps the reject button's space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imv_call_reject).getVisibility());
        activity.findViewById(R.id.tv_sayhello).performClick();
        assertTrue(StubEnv.await(activity::isFinishing));
        assertEquals(ConversationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A greeting is in the chat with her, already sent.
        List<Message>[] history = new List[1];
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, "10001", -1, 10, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                history[0] = messages;
            }

            // onError is left empty, so a failed query shows up as the await below failing.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        assertTrue(StubEnv.await(() -> history[0] != null));
        assertTrue(history[0].get(0).getContent() instanceof TextMessage);
        assertEquals(Message.SentStatus.SENT, history[0].get(0).getSentStatus());

        // The next screen offers reject again.
        assertEquals(View.GONE, open().findViewById(R.id.tv_sayhello).getVisibility());
    }
}
