/*
 * A test helper that runs the call screen the way the app opens it, against the stub server. The
 * constructor prepares the environment: it grants permissions, clears test purchases, makes media
 * prepare at once and pauses frames. A test can then buy coins, set a screen under the call with
 * screenUnder or matchCard, and start the call with call, open or openIncoming. After that it
 * drives the call with peerAccepts and ends it with destroy. under must be set before the call
 * opens, so that it is paused under the call and resumed when the call goes away.
 */
package com.dg.newmeet.ui.videochat;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.ui.TestActivity;
import com.dg.newmeet.ui.match.MatchedUser;
import com.dg.newmeet.ui.match.PeerLikeActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.videochat.livechat.wemeet.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the call screen as the app opens it, against the stub server, with another screen
 * of the app resumed under it when a test needs one there (incoming calls show only over the app in
 * the foreground; dialogs that outlive a call show on that screen).
 */
public final class CallScreen {
    /**
     * Each helper owns its own stub environment; tests sign in through it.
     */
    public final StubEnv env = new StubEnv();
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until screenUnder or matchCard sets it; open and destroy skip it while null.
     */
    public ActivityController<? extends Activity> under;
    /**
     * Both are set by open and are null before the first call opens.
     */
    public ActivityController<VideoChatActivity> controller;
    public VideoChatActivity activity;

    public CallScreen() {
        // Granted up front, so the call screen never stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears purchases left by other tests, so that only those queued here are found.
        BillingClient.clearTestPurchases();
        // No media decoder on the JVM: every ringtone or video is a 10 s clip, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Frames follow the looper's clock: the endless wave animations would otherwise keep idle() from returning.
        ShadowChoreographer.setPaused(true);
    }

    /** Coins come only from a store purchase the app verifies with the server. */
    public int buyCoins(String userId, String sku) {
        // Reads the server's count before queuing the purchase, asks the BillingManager to query
        // and consume, and waits until the count rises. It returns the new total, for example 100
        // for a first purchase of wemeet099.
        int before = coins(userId);
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, sku);
        BillingManager.getInstance().queryPurchaseAndConsume();
        // Any rise passes, so the amount credited for a sku is checked by the caller.
        assertTrue(await(() -> coins(userId) > before));
        return coins(userId);
    }

    /** Pays in the pay-type sheet an offer opened, with Google Play holding a purchase of the product. */
    public void payInSheet(String sku) {
        // The purchase must be queued before the click, because the sheet's pay looks it up then.
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, sku);
        // Waits until the latest dialog is the sheet, identified by its send button.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.send_btn) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.send_btn).performClick();
    }

    public int coins(String userId) {
        // Counts coins on the server's record, not in the app's session.
        return env.stub("stub/user", "id", userId).getAsJsonObject().get("coins").getAsInt();
    }

    /** The IM messages queued for a user no app plays, as "DOMAIN/subType" (plus a plain body) or the text; drains them. */
    public List<String> inbox(String userId) {
        List<String> out = new ArrayList<>();
        // Each queued message holds its content as a JSON string, which is parsed a second time
        // here.
        for (JsonElement m : env.stub("stub/inbox", "user", userId).getAsJsonArray()) {
            JsonObject c = JsonParser.parseString(m.getAsJsonObject().get("content").getAsString()).getAsJsonObject();
            // A message with no domain is plain text and is listed as its content.
            if (!c.has("domain")) {
                out.add(c.get("content").getAsString());
            } else {
                String body = c.get("body").getAsString();
                // For example, domain A, subType B and body "hi" give "A/B hi", while an empty
                // body or one starting with "{" gives just "A/B".
                out.add(c.get("domain").getAsString() + "/" + c.get("subType").getAsString()
                        + (body.isEmpty() || body.startsWith("{") ? "" : " " + body));
            }
        }
        return out;
    }

    /** A screen of the app under the call, resumed (the debug screen: plain, with no endless animation). */
    public void screenUnder() {
        // setup() resumes the screen, which stays resumed until a call opens over it.
        under = Robolectric.buildActivity(TestActivity.class).setup();
    }

    /** The match card of a user, resumed: a screen a call is placed from. */
    public PeerLikeActivity matchCard(long userId) {
        // The peer passed to the card through the k_matched_user extra.
        MatchedUser user = new MatchedUser();
        user.userId = userId;
        user.nickName = "Maria";
        user.gender = 1;
        user.country = "PH";
        ActivityController<PeerLikeActivity> card = Robolectric.buildActivity(PeerLikeActivity.class,
                new Intent(app, PeerLikeActivity.class).putExtra("k_matched_user", user)).setup();
        // Becomes the screen under, so that opening a call pauses it.
        under = card;
        return card.get();
    }

    /** Places a call as a profile screen does. */
    public VideoChatActivity call(VideoUserInfo peer) {
        // Starts the call from the application context, and open then picks up the intent it
        // queued.
        VideoChatActivity.startCall(app, "test", peer);
        return open();
    }

    /** Opens the call screen from the intent the app started last. */
    public VideoChatActivity open() {
        // getNextStartedActivity removes the intent, so each started screen is opened once, and
        // the assert fails if nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // The screen under is paused and stopped before the call screen resumes, as when one
        // activity covers another.
        if (under != null) under.pause().stop();
        controller = Robolectric.buildActivity(VideoChatActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Waits for the call screen the server's incoming call starts, then opens it. */
    public VideoChatActivity openIncoming() {
        // peek leaves the intent queued, so open still receives it.
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        return open();
    }

    public String chatId() {
        // A call shown from a guide starts with an empty id until the server's answer sets it.
        assertTrue(await(() -> !TextUtils.isEmpty(activity.viewModel.getChatId())));
        return activity.viewModel.getChatId();
    }

    /** The call is connected and the peer's video shows. */
    public void awaitConnected() {
        // Connected means the calling layer is gone, the large container holds exactly one view
        // and the call has a start time.
        assertTrue(await(() -> view(R.id.layer_calling).getVisibility() == View.GONE
                && ((ViewGroup) view(R.id.flayout_large_container)).getChildCount() == 1
                && activity.viewModel.getCallStartTime() > 0));
    }

    /** The peer accepts the placed call. */
    public void peerAccepts() {
        // Asks the stub server to accept as the peer, using the chat id, which chatId waits for.
        env.stub("stub/peer/accept", "chatId", chatId());
        awaitConnected();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong view type only fails where the caller assigns the
        // result.
        return (T) activity.findViewById(id);
    }

    /** The finished call screen goes away as the system ends it: the screen under it comes back first. */
    public void destroy() {
        // The call must already be finishing, for example after close or coins running out.
        assertTrue(activity.isFinishing());
        controller.pause();
        // Resuming the screen under before the call is stopped and destroyed lets dialogs that
        // outlive the call attach to a resumed screen.
        if (under != null) under.start().resume();
        controller.stop().destroy();
    }
}
