/*
 * Drives the video call screen under Robolectric against the StubEnv server, through the
 * CallScreen helper s that setUp makes new for every test. A test signs a user in, often buys
 * coins, then either places a call with s.call or has a peer ring in with peerCall and
 * openIncoming. It then checks the screen's views, toasts and dialogs, the coin balance, and the
 * messages that reach the other side's inbox. Time moves only when idle advances the main looper,
 * so countdowns and timeouts are stepped through exactly; other results are checked through await.
 */
package com.dg.newmeet.ui.videochat;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.config.DataPipe;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.match.PeerLikeActivity;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.dg.newmeet.utils.CommonConfigUtil;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoChatActivityTest {
    /**
     * A new CallScreen per test, so no call from one test is still open in the next.
     */
    private CallScreen s;

    @Before
    public void setUp() {
        s = new CallScreen();
    }

    /**
     * Builds the called peer; only the id varies, and the two other video chat test classes reuse
     * it.
     */
    static VideoUserInfo host(long id) {
        return new VideoUserInfo(id, "Maria", "", 1, "PH", 23, true);
    }

    /**
     * Advances the main looper's clock by d and runs every task that falls due in that span, which
     * lets the tests reach minute-long timers at once.
     */
    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void outgoingCall_connectsIsChargedAndEndsWithCancel() {
        UserBean me = s.env.signInGuest();
        // The wemeet499 product credits 500 coins, the balance from which the countdown and the
        // charge below are worked out.
        assertEquals(500, s.buyCoins(me.getUserId(), "wemeet499"));
        s.call(host(10001));
        s.chatId();
        // Once the call is placed, the host's inbox must hold VIDEO_CHAT/3010.
        assertTrue(s.inbox("10001").contains("VIDEO_CHAT/3010"));
        s.peerAccepts();

        // 500 coins at 60 a minute buy 8 minutes: the countdown shows with 2 minutes left.
        TextView countdown = s.view(R.id.tv_countdown);
        // After 5 minutes, 8 - 5 = 3 minutes remain, more than the 2 that show the countdown, so
        // it stays hidden; one more minute leaves 8 - 6 = 2 minutes, shown as 120 s.
        idle(Duration.ofMinutes(5));
        assertEquals(View.GONE, countdown.getVisibility());
        idle(Duration.ofMinutes(1));
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("120s left", countdown.getText().toString());

        // Closing ends the call and destroy tears the screen down; afterwards the preference
        // UNCANCELED_CHATID must end up removed.
        s.view(R.id.close_btn).performClick();
        s.destroy();
        assertTrue(await(() -> ConfigPrefs.getString("UNCANCELED_CHATID", null) == null));
        // The server's clock is the wall clock: one started minute was paid, and the host hears the end.
        assertEquals(440, s.coins(me.getUserId()));
        assertTrue(s.inbox("10001").contains("VIDEO_CHAT/3014"));
    }

    @Test
    public void incomingCall_acceptedConnects() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        // screenUnder runs before every incoming screen is opened, here and in each test that uses
        // openIncoming or launchIncomingCall.
        s.screenUnder();
        // peerCall returns the chat id made on the server, and the opened screen's view model must
        // carry that same id.
        String chatId = s.env.peerCall("10001", me.getUserId());
        s.openIncoming();
        assertEquals(chatId, s.activity.viewModel.getChatId());
        assertEquals("Maria", ((TextView) s.view(R.id.tv_name)).getText().toString());

        s.view(R.id.imv_call_accept).performClick();
        // Connecting charges the first minute at once: 500 - 60 = 440, and the caller's inbox gets
        // VIDEO_CHAT/3011.
        s.awaitConnected();
        assertTrue(s.inbox("10001").contains("VIDEO_CHAT/3011"));
        assertEquals(440, s.coins(me.getUserId()));
    }

    @Test
    public void incomingCall_refusedTellsTheCaller() {
        UserBean me = s.env.signInGuest();
        s.screenUnder();
        s.env.peerCall("10001", me.getUserId());
        s.openIncoming();

        s.view(R.id.imv_call_reject).performClick();
        // The screen must be finishing before destroy; only then is the caller's inbox checked for
        // VIDEO_CHAT/3012.
        assertTrue(await(() -> s.activity.isFinishing()));
        s.destroy();
        assertTrue(s.inbox("10001").contains("VIDEO_CHAT/3012"));
    }

    @Test
    public void autoAnswer_stopsWhenTheHostRefuses() {
        UserBean viewer = s.env.signInGuest();
        s.buyCoins(viewer.getUserId(), "wemeet499");
        // The host side is signed in as 10001, so the viewer's call below rings for that host.
        s.env.signIn("10001");
        String feature = "5e413281e4b01e7351118278", json = "{\"auto_acceptcall\":true}";
        // The server serves config for this feature id, and registering it loads it; the wait
        // makes sure ConfigPrefs holds the JSON turning auto-accept on before the call arrives, so
        // the accept countdown is visible.
        s.env.stub("stub/config", "id", feature, "json", json);
        DataPipe.register(feature);
        assertTrue(await(() -> json.equals(ConfigPrefs.getString(feature, null))));
        s.screenUnder();
        s.env.peerCall(viewer.getUserId(), "10001");
        s.openIncoming();
        assertEquals(View.VISIBLE, s.view(R.id.tv_accept_countdown).getVisibility());

        // The refusal's answer (here a server error) comes after the 3.9 s auto-answer would run out.
        s.env.stub("stub/fail", "path", "api/chat/refuse");
        View accept = s.view(R.id.imv_call_accept);
        s.view(R.id.imv_call_reject).performClick();
        // Four seconds pass the auto-answer's 3.9 s. The screen must finish with the accept button
        // still clickable and the viewer's 500 coins uncharged, which shows the auto-answer never
        // ran.
        idle(Duration.ofSeconds(4));
        assertTrue(await(() -> s.activity.isFinishing() && accept.isClickable()));
        s.destroy();
        assertEquals(500, s.coins(viewer.getUserId()));
    }

    @Test
    public void hostsCall_refusedByAViewerWithoutCoins_saysWhy() {
        UserBean viewer = s.env.signInGuest();
        s.env.signIn("10001");
        // A host calls back a viewer who bought no coins; the server then makes the viewer refuse
        // that chat, and the toast must say why.
        s.call(new VideoUserInfo(Long.parseLong(viewer.getUserId()), "Guest", "", 0, "US", 0, true));
        s.env.stub("stub/peer/refuse", "chatId", s.chatId());
        assertTrue(await(() -> s.activity.isFinishing()));
        assertEquals("The caller has run out of coins", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fakeVideoCall_isFreeForTwentySecondsThenOpensTheWallet() {
        UserBean me = s.env.signInGuest();
        s.screenUnder();
        VideoUserInfo peer = host(10001);
        // The intro clip comes from the server's base URL.
        peer.intro = s.env.baseUrl + "intro.mp4";
        VideoChatActivity.launchIncomingCall(s.app, "", peer, true, CallMode.CALL_FAKE_VIDEO, "");
        s.open();
        // Before accepting, the free-call tip shows, and the price config must be loaded.
        assertEquals(View.VISIBLE, s.view(R.id.tv_freecall_tip).getVisibility());
        assertTrue(await(() -> CommonConfigUtil.getPriceConfig() != null));

        s.view(R.id.imv_call_accept).performClick();
        ViewGroup video = s.view(R.id.flayout_large_container);
        // Accepting plays the clip in a TextureView, the large container's first child, posts the
        // free-time line as chat item 0, and charges nothing.
        assertTrue(video.getChildAt(0) instanceof TextureView);
        RecyclerView chat = s.view(R.id.chat_log);
        assertEquals("Free video time: 60 s", ((ChatListAdapter) chat.getAdapter()).getItem(0).content);
        assertEquals(0, s.coins(me.getUserId()));

        // Twenty seconds on, the next started activity must be the wallet: MEContainerActivity
        // carrying MyWalletFragment as its fragment_name.
        idle(Duration.ofSeconds(20));
        s.destroy();
        Intent wallet = shadowOf(s.app).getNextStartedActivity();
        assertEquals(MEContainerActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals(MyWalletFragment.class.getName(), wallet.getStringExtra("fragment_name"));
    }

    @Test
    public void fakeVideoCall_goesOnWhenItsVideoCannotBeRead() {
        s.env.signInGuest();
        s.screenUnder();
        VideoUserInfo peer = host(10001);
        peer.intro = s.env.baseUrl + "gone.mp4";
        // Opening this URL makes Robolectric's media player throw IOException, as an unreadable
        // file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(peer.intro), new IOException("404"));
        // As on a device, a player used in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        VideoChatActivity.launchIncomingCall(s.app, "", peer, true, CallMode.CALL_FAKE_VIDEO, "");
        s.open();
        s.view(R.id.imv_call_accept).performClick();
        // Five seconds after accepting, the screen must still be open although the clip never
        // played.
        idle(Duration.ofSeconds(5));
        assertFalse(s.activity.isFinishing());
    }

    @Test
    public void callingGuide_acceptPlacesTheCall() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.screenUnder();
        VideoChatActivity.launchIncomingCall(s.app, "", host(10001), true, CallMode.CALLING_GUIDE, "");
        s.open();
        // In CALLING_GUIDE mode the accept button shows, and pressing it places an outgoing call,
        // seen as VIDEO_CHAT/3010 in the host's inbox.
        assertEquals(View.VISIBLE, s.view(R.id.imv_call_accept).getVisibility());

        s.view(R.id.imv_call_accept).performClick();
        s.chatId();
        assertTrue(s.inbox("10001").contains("VIDEO_CHAT/3010"));
        s.peerAccepts();
    }

    @Test
    public void leavingTheCall_givesTheCallerItsResult() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        // The match card's accept starts the call screen for a result with request code 330.
        PeerLikeActivity card = s.matchCard(10001);
        card.findViewById(R.id.imv_call_accept).performClick();
        assertEquals(330, shadowOf(card).peekNextStartedActivityForResult().requestCode);
        s.open();
        s.chatId();
        View leave = s.view(R.id.imv_call_reject);
        assertTrue(await(() -> leave.getVisibility() == View.VISIBLE));

        // Leaving sets RESULT_OK. Delivering that result to the card's pending request must finish
        // the card, and the host must get VIDEO_CHAT/3013.
        leave.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s.activity).getResultCode());
        s.destroy();
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(card.isFinishing());
        assertTrue(await(() -> s.inbox("10001").contains("VIDEO_CHAT/3013")));
    }

    @Test
    public void callRefusals_closeTheScreenWithTheirReason() {
        UserBean me = s.env.signInGuest();
        s.screenUnder();
        // 6003: a viewer can't call a viewer.
        String other = s.env.post(null, "api/user").getAsJsonObject("result").get("userId").getAsString();
        s.call(host(Long.parseLong(other)));
        assertTrue(await(() -> s.activity.isFinishing()));
        assertEquals("She is offline now, try again later", ShadowToast.getTextOfLatestToast());
        s.destroy();
        // 6002: the host is in another call.
        s.env.peerCall("10003", other);
        s.call(host(10003));
        assertTrue(await(() -> s.activity.isFinishing()));
        assertEquals("She is busy now, try again later", ShadowToast.getTextOfLatestToast());
        s.destroy();
        // 6006: this user's own earlier call still rings.
        s.buyCoins(me.getUserId(), "wemeet499");
        // This user's own call to 10001 is placed straight on the server, so the screen's call to
        // 10002 is refused while that one rings.
        s.env.post(me.getAuthKey(), "api/chat/call", "toId", "10001");
        s.call(host(10002));
        assertTrue(await(() -> s.activity.isFinishing()));
        s.destroy();
        // This refusal ends in a dialog rather than a toast, and the dialog must still be showing
        // after the screen is destroyed.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("You are already in a call. Please try again later.",
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void ringing_endsWhenTheCallerCancelsOrNobodyAnswers() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.screenUnder();
        String chatId = s.env.peerCall("10001", me.getUserId());
        s.openIncoming();
        // The caller leaving while the phone rings must close the incoming screen.
        s.env.stub("stub/peer/leave", "chatId", chatId, "from", "10001");
        assertTrue(await(() -> s.activity.isFinishing()));
        s.destroy();

        s.call(host(10002));
        s.chatId();
        // An unanswered outgoing call is still open after 39 s and closed after 40 s, so the
        // timeout falls within that last second.
        idle(Duration.ofSeconds(39));
        assertFalse(s.activity.isFinishing());
        idle(Duration.ofSeconds(1));
        assertTrue(s.activity.isFinishing());
        assertEquals("No one answered", ShadowToast.getTextOfLatestToast());
        s.destroy();
        List<String> seen = new ArrayList<>(); // each look drains the inbox, so the two may come apart
        assertTrue(await(() -> {
            seen.addAll(s.inbox("10002"));
            return seen.containsAll(List.of("VIDEO_CHAT/3001", "VIDEO_CHAT/3013"));
        }));
    }

    @Test
    public void peerHangingUp_endsTheCall() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.call(host(10001));
        s.peerAccepts();
        s.env.stub("stub/peer/leave", "chatId", s.chatId(), "from", "10001");
        assertTrue(await(() -> s.activity.isFinishing()));
        s.destroy();
        // Only the minute charged on connecting is paid: 500 - 60 = 440.
        assertEquals(440, s.coins(me.getUserId()));
    }

    @Test
    public void phoneRinging_endsTheCall() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.call(host(10001));
        s.peerAccepts();
        // Robolectric's shadow tells registered call-state listeners a phone call is ringing, and
        // that alone must end the video call.
        shadowOf(s.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(await(() -> s.activity.isFinishing()));
    }
}
