/*
 * Robolectric tests for how calls and call-related messages from a StubEnv server become started
 * screens. inForeground signs in, waits for the IM connection, then starts an activity so the app
 * is foreground. opened then waits for the application's next started activity and checks its
 * class. The last two tests disconnect first, so calls arrive while offline. They then check that
 * such calls open only after a server check, and only when the call is still ringing.
 */
package com.dg.newmeet.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.api.ExchangeUser;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.baby.RushExchangeActivity;
import com.dg.newmeet.ui.videochat.CallMode;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.google.gson.JsonObject;

import io.reactivex.plugins.RxJavaPlugins;
import io.rong.imlib.RongIMClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoChatControllerTest {

    /** The screen the controller opened from the application. */
    static Intent opened(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // The controller reacts asynchronously, so await polls. peek leaves the intent queued so
        // getNextStartedActivity below can take it.
        assertTrue(StubEnv.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A signed-in user (a new viewer, or the given host) with the app in the foreground. */
    static String inForeground(StubEnv env, String hostId) {
        // A null hostId signs in a fresh guest; otherwise the given host signs in. Either way the
        // returned id is the one that peers address calls to.
        String me = hostId == null ? env.signInGuest().getUserId() : env.signIn(hostId).getUserId();
        // Waiting for the connection before tests send anything keeps peer calls and messages from
        // being sent before the client can receive them.
        assertTrue(StubEnv.await(ConversationActivityTest::connected));
        Robolectric.buildActivity(Activity.class).setup();
        return me;
    }

    @Test
    public void incomingCallOpensTheCallScreen() {
        StubEnv env = new StubEnv();
        String me = inForeground(env, null);
        String chatId = env.peerCall("10001", me);

        Intent call = opened(VideoChatActivity.class);
        // k_initator false and BEINGCALL mark the callee side. The peer user id 10001 is the
        // caller passed to peerCall.
        assertFalse(call.getBooleanExtra("k_initator", true));
        assertEquals(chatId, call.getStringExtra("key_chatid"));
        assertEquals(CallMode.BEINGCALL, call.getSerializableExtra("k_vct_type"));
        assertEquals(10001L, ((VideoUserInfo) call.getParcelableExtra("key_peeruser")).userId);
    }

    @Test
    public void exchangeNoticeIsRushedAndPrompted() {
        StubEnv env = new StubEnv();
        inForeground(env, "10001");
        // A viewer with coins calls an offline host: the order goes out to the online hosts.
        JsonObject viewer = env.post(null, "api/user").getAsJsonObject("result");
        String key = viewer.get("authKey").getAsString();
        // The purchase is posted with purchaseState 0 before the call is placed.
        env.post(key, "api/pay/google", "signature", "s", "originalJson",
                "{\"orderId\":\"o1\",\"productId\":\"wemeet499\",\"purchaseToken\":\"t1\",\"purchaseState\":0}");
        // With host 10004 marked offline, the call comes back as an exchange order (isExchange 1)
        // rather than a direct call.
        env.stub("stub/user", "id", "10004", "status", "offline");
        JsonObject order = env.post(key, "api/chat/call", "toId", "10004").getAsJsonObject("result");
        assertEquals(1, order.get("isExchange").getAsInt());

        // The notice is rushed at once; the won order is shown on the rush prompt.
        Intent rush = opened(RushExchangeActivity.class);
        ExchangeUser won = rush.getParcelableExtra("exchange_user");
        assertTrue(won.isRushSuccess());
        assertEquals(viewer.get("userId").getAsLong(), won.userId);
    }

    @Test
    public void fakeVideoCallOpensTheFakeCallScreen() throws JSONException {
        StubEnv env = new StubEnv();
        String me = inForeground(env, null);
        // Under this message domain and subtype, the body's nickName becomes the peer's name and
        // videoUrl its intro, as asserted below.
        String body = new JSONObject().put("chatId", "f1").put("userId", 10002).put("nickName", "Ayu")
                .put("videoUrl", env.baseUrl + "v/1.mp4").toString();
        ConversationActivityTest.peerSend(env, "10002", me, "newmeet:custom",
                new JSONObject().put("domain", "VIDEO_CHAT").put("subType", "5201").put("body", body).toString());

        Intent call = opened(VideoChatActivity.class);
        assertEquals(CallMode.CALL_FAKE_VIDEO, call.getSerializableExtra("k_vct_type"));
        VideoUserInfo peer = call.getParcelableExtra("key_peeruser");
        assertEquals("Ayu", peer.name);
        assertEquals(env.baseUrl + "v/1.mp4", peer.intro);
    }

    @Test
    public void callsMissedOfflineOpenAfterACheckOnlyIfStillRinging() {
        StubEnv env = new StubEnv();
        String me = inForeground(env, null);
        // Disconnecting makes both calls arrive while offline. The first is cancelled through
        // stub/peer/leave before the client reconnects.
        RongIMClient.getInstance().disconnect();
        String cancelled = env.peerCall("10001", me);
        env.stub("stub/peer/leave", "chatId", cancelled, "from", "10001");
        String ringing = env.peerCall("10002", me);

        ImClient.connect(UserSessionManager.getRongCloudToken());
        Application app = RuntimeEnvironment.getApplication();
        // For 1500 ms nothing opens, so opening waits on a check. Then only the ringing chat
        // opens. Nothing more opens within 3000 ms, so the cancelled call is never shown.
        assertFalse(StubEnv.await(() -> shadowOf(app).peekNextStartedActivity() != null, 1500));
        assertEquals(ringing, opened(VideoChatActivity.class).getStringExtra("key_chatid"));
        assertFalse(StubEnv.await(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
    }

    @Test
    public void offlineCallIsDroppedWhenItsCheckHasNoAnswer() {
        StubEnv env = new StubEnv();
        String me = inForeground(env, null);
        RongIMClient.getInstance().disconnect();
        env.peerCall("10002", me);
        // The validation request gets a stubbed reply with status 200, which leaves the check
        // without an answer.
        env.stub("stub/fail", "path", "api/chat/validate", "status", "200");
        Throwable[] crash = {null};
        // RxJava's global handler receives otherwise undeliverable errors. Capturing them here
        // makes a dropped check that surfaces as an error fail the await. The reset in finally
        // restores the default handler for other tests.
        RxJavaPlugins.setErrorHandler(e -> crash[0] = e);
        try {
            ImClient.connect(UserSessionManager.getRongCloudToken());
            // Within 4000 ms there must be neither a captured error nor an opened screen.
            assertFalse(StubEnv.await(() -> crash[0] != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 4000));
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
