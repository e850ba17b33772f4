/*
 * Checks notifications for incoming chat messages while the app is in the background. A stubbed
 * peer message must raise a notification under the sender's id. Its content intent, once
 * broadcast, must start the conversation screen for that sender. The test then opens that screen
 * and checks two things: the notification is gone, and a further message raises none while the
 * chat shows it. A second test checks that a custom-type message with an empty body is still
 * notified.
 */
package com.dg.newmeet.im.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.im.ConversationActivityTest;
import com.dg.newmeet.im.MeetPushMessageReceiverTest;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyMgrTest {

    @Test
    public void messageInTheBackgroundIsNotifiedAndItsTapOpensTheChat() {
        StubEnv env = new StubEnv();
        String me = env.signInGuest().getUserId();
        MeetPushMessageReceiverTest.inBackground();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        env.stub("stub/peer/message", "from", "10001", "to", me, "text", "are you there?");
        // The notification id equals the sender's numeric id, 10001, so it can be fetched directly
        // without scanning every posted notification.
        assertTrue(StubEnv.await(() -> shadowOf(manager).getNotification(10001) != null));
        Notification notification = shadowOf(manager).getNotification(10001);

        // The content intent's saved intent is sent as a broadcast by hand. The activity it leads
        // to is started afterwards, which is why the next check polls for it.
        app.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(StubEnv.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("NotifyMgr", open.getStringExtra("from_page"));
        assertEquals("10001", ((Conversation) open.getParcelableExtra("ConversationActivity")).getTargetId());

        // The chat clears its notification; while it is in front, new messages raise none.
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        assertNull(shadowOf(manager).getNotification(10001));
        env.stub("stub/peer/message", "from", "10001", "to", me, "text", "hello?");
        RecyclerView list = chat.findViewById(R.id.rv_chat_list);
        // Two items are the first message and "hello?". Their presence proves the second message
        // reached the open chat before the notification is checked again.
        assertTrue(StubEnv.await(() -> list.getAdapter().getItemCount() == 2));
        // Idling the main looper runs any posted work, so a late notification would exist before
        // the final assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(10001));
    }

    @Test
    public void videoMessageWithAnEmptyBodyIsNotified() {
        StubEnv env = new StubEnv();
        String me = env.signInGuest().getUserId();
        MeetPushMessageReceiverTest.inBackground();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // The message is sent with the custom type and an empty body field, and it must still
        // produce a notification under the sender's id.
        ConversationActivityTest.peerSend(env, "10001", me, "newmeet:im", "{\"domain\":\"SEDUCE\",\"subType\":\"7001\",\"body\":\"\"}");
        assertTrue(StubEnv.await(() -> shadowOf(manager).getNotification(10001) != null));
    }
}
