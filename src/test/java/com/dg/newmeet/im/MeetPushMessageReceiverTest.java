/*
 * Robolectric tests for MeetPushMessageReceiver: order pushes are delivered as broadcasts, and the
 * result depends on whether the app has a started activity. push builds and delivers one
 * broadcast, inBackground clears ForegroundChecker's static state, and assertOrderOpened checks
 * the intent that should open the order screen. The single test runs in a fixed order. It handles
 * the background case first, with the counters cleared, then starts a plain activity so the second
 * half runs in the foreground.
 */
package com.dg.newmeet.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.ui.baby.RushOrCallBackActivity;
import com.dg.newmeet.utils.ForegroundChecker;

import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeetPushMessageReceiverTest {

    /** The push service delivers an order push of the given conversation type. */
    static void push(Application app, String type) throws JSONException {
        // The body is a JSON string nested inside message, and message is again nested as a string
        // under "extra", so the receiver must parse three layers. The nickName set here is the
        // "Tom" that assertOrderOpened reads back from the user extra.
        String body = new JSONObject().put("userId", "20001").put("nickName", "Tom").toString();
        String message = new JSONObject().put("domain", "ORDER").put("subType", "4001").put("body", body).toString();
        // setClass makes the broadcast explicit, so it goes to MeetPushMessageReceiver whatever
        // its manifest filters are.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).setClass(app, MeetPushMessageReceiver.class)
                .putExtra("conversationType", type).putExtra("pushContent", "New order")
                .putExtra("extra", new JSONObject().put("message", message).toString()));
        // Robolectric delivers broadcasts through the main looper. Without idling it, the receiver
        // would not have run before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ForegroundChecker counts started activities in statics that outlive a test: none are now. */
    public static void inBackground() {
        // Clearing both fields means the test starts with no activity counted as started, even if
        // an earlier test in the same process left one behind.
        ReflectionHelpers.setStaticField(ForegroundChecker.class, "foregroundCount", 0);
        ReflectionHelpers.setStaticField(ForegroundChecker.class, "foregroundActivity", null);
    }

    static void assertOrderOpened(Intent intent) {
        // Only the target class, the "from" marker and the user's nickName are checked. Other
        // extras are free to change.
        assertEquals(RushOrCallBackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("notify", intent.getStringExtra("from"));
        assertEquals("Tom", ((UserInfo) intent.getSerializableExtra("user")).nickName);
    }

    @Test
    public void orderPushIsShownInTheBackgroundAndOpenedInTheForeground() throws JSONException {
        new StubEnv().signIn("10001");
        inBackground();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the background the system shows it; its tap opens the order through PushActivity.
        push(app, "PUSH_SERVICE");
        // In the background the push must be posted under RongPushClient.NOTIFICATION_ID. It must
        // not start any screen directly.
        Notification shown = shadowOf(manager).getNotification(RongPushClient.NOTIFICATION_ID);
        assertNotNull(shown);
        // The tap is simulated by sending the notification's saved content intent as a broadcast,
        // then idling so that handling it starts the next activity.
        app.sendBroadcast(shadowOf(shown.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        // The intent is checked by resolving it through the package manager rather than reading
        // its component, so the check holds whether it names PushActivity or only matches its
        // filter.
        assertEquals(PushActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup runs PushActivity's lifecycle. It must start the order screen, finish itself, and
        // leave the notification cancelled.
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, view).setup().get();
        assertOrderOpened(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(manager).getNotification(RongPushClient.NOTIFICATION_ID));

        // In the foreground the order opens at once, and chat pushes are left alone.
        Robolectric.buildActivity(Activity.class).setup();
        push(app, "PUSH_SERVICE");
        assertOrderOpened(shadowOf(app).getNextStartedActivity());
        // A PRIVATE chat push in the foreground neither starts a screen nor posts a notification.
        push(app, "PRIVATE");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(manager).getNotification(RongPushClient.NOTIFICATION_ID));
    }
}
