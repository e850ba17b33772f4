/*
 * End-to-end tests of ConversationActivity against the stub server and the IM client the app uses.
 * Helpers sign users in, let a peer send messages through the server, buy VIP or coins through the
 * billing client's test purchases, and open the activity on a private conversation. Each test acts
 * through the screen's views and checks the adapter's rows, the activities started and the state
 * stored on the server. Waits use StubEnv.await; fixed delays in the app are reached by moving the
 * main looper clock with idleFor.
 */
package com.dg.newmeet.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.conversation.ChatMessageAdapter;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.baby.ImagePreviewActivity;
import com.dg.newmeet.ui.gift.GiftManager;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.dg.newmeet.ui.my.VipFragment;
import com.google.gson.JsonArray;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    /** The IM stand-in holds a token once connect has succeeded. */
    public static boolean connected() {
        // Reads the client's private token field by reflection.
        return ReflectionHelpers.getField(RongIMClient.getInstance(), "token") != null;
    }

    /** The peer (a user the test plays) sends an IM message to {@code to} over the server. */
    public static void peerSend(StubEnv env, String from, String to, String objectName, String content) {
        // The peer's IM token comes from the server's user record, so a message sent with it
        // counts as coming from that user.
        String token = env.stub("stub/user", "id", from).getAsJsonObject().get("imToken").getAsString();
        // Uses post instead of stub, so the send's answer is not checked; tests wait for the
        // message to appear instead.
        env.post(null, "im/send", "token", token, "targetId", to, "objectName", objectName, "content", content);
    }

    /** VIP as the app gets it: a store subscription the app verifies, then the VIP page loads the state. */
    public static void buyVip(StubEnv env, String userId) {
        // Adds a subscription purchase with product id wemeetvip7 to the billing client's test
        // purchases; queryPurchaseAndConsume then finds it and reports it to the server.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "wemeetvip7");
        BillingManager.getInstance().queryPurchaseAndConsume();
        // The server marks the user VIP first; the app's session catches up only when the VIP page
        // below loads the state.
        assertTrue(StubEnv.await(() -> env.stub("stub/user", "id", userId).getAsJsonObject().get("vip").getAsBoolean()));
        // Building the container with VipFragment runs its load, after which isVip becomes true in
        // the session.
        Robolectric.buildActivity(MEContainerActivity.class,
                MEContainerActivity.createIntent(null, VipFragment.class, null, 1)).setup();
        assertTrue(StubEnv.await(UserSessionManager::isVip));
    }

    static String newGuest(StubEnv env) {
        // Creates a guest on the server without signing in as that guest, so the current session
        // stays the host's.
        return env.post(null, "api/user").getAsJsonObject("result").get("userId").getAsString();
    }

    static ConversationActivity open(String targetId) {
        // The conversation is passed under the extra key "ConversationActivity", with an empty
        // title.
        Intent intent = new Intent().putExtra("ConversationActivity",
                Conversation.obtain(Conversation.ConversationType.PRIVATE, targetId, ""));
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    static ChatMessageAdapter adapter(ConversationActivity activity) {
        return (ChatMessageAdapter) ((RecyclerView) activity.findViewById(R.id.rv_chat_list)).getAdapter();
    }

    static View row(ConversationActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_chat_list);
        // Scrolling first gets the row laid out, and the wait lets the RecyclerView bind it before
        // its view is taken.
        list.scrollToPosition(position);
        assertTrue(StubEnv.await(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void send(ConversationActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.conversation_edt)).setText(text);
        // Clicks send after setting the text, as a user would; whether anything goes out is
        // decided by the activity's own checks.
        activity.findViewById(R.id.conversation_send).performClick();
    }

    /** The host 10001 signed in and connected, and a new guest to chat with. */
    static String hostWithGuest(StubEnv env) {
        env.signIn("10001");
        String guest = newGuest(env);
        // Waits for the IM connect started by signIn before any conversation is opened.
        assertTrue(StubEnv.await(ConversationActivityTest::connected));
        return guest;
    }

    @Test
    public void hostSendsTextAndSeesRepliesLive() {
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        ConversationActivity activity = open(guest);
        ChatMessageAdapter adapter = adapter(activity);

        // An empty text must add no row; the 300 ms wait gives a wrongly sent message time to
        // appear.
        send(activity, "");
        StubEnv.await(() -> false, 300);
        assertEquals(0, adapter.getItemCount());

        send(activity, "hello");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 1));
        // The row is marked SENT, the input is cleared, and the server holds the message in the
        // guest's inbox.
        assertEquals(Message.SentStatus.SENT, adapter.getData().get(0).getSentStatus());
        assertEquals("", ((EditText) activity.findViewById(R.id.conversation_edt)).getText().toString());
        assertEquals(1, env.stub("stub/inbox", "user", guest).getAsJsonArray().size());

        env.stub("stub/peer/message", "from", guest, "to", "10001", "text", "hi there");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 2));
        // The peer's text arrives while the screen is open and shows in the second row.
        assertEquals("hi there", ((TextView) row(activity, 1).findViewById(R.id.chat_item_content_text)).getText().toString());
        // A message received while the conversation is open is marked read.
        assertTrue(adapter.getData().get(1).getReceivedStatus().isRead());
    }

    @Test
    public void viewerWithoutVipReachesVipPageAndSendsOnceVip() {
        StubEnv env = new StubEnv();
        String me = env.signInGuest().getUserId();
        assertTrue(StubEnv.await(ConversationActivityTest::connected));
        ConversationActivity activity = open("10001");

        send(activity, "hello");
        // A viewer without VIP is sent to the VIP page instead: the container intent names
        // VipFragment and passes the host's id as attach_babyid.
        Intent vipPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipFragment.class.getName(), vipPage.getStringExtra("fragment_name"));
        assertEquals("10001", vipPage.getBundleExtra("fragment_args").getString("attach_babyid"));
        // The text stays in the field and no row is added, so a later tap on send can still send
        // it.
        assertEquals("hello", ((EditText) activity.findViewById(R.id.conversation_edt)).getText().toString());
        assertEquals(0, adapter(activity).getItemCount());

        buyVip(env, me);
        // The same text, now with VIP, goes out and shows as SENT.
        activity.findViewById(R.id.conversation_send).performClick();
        assertTrue(StubEnv.await(() -> adapter(activity).getItemCount() == 1));
        assertEquals(Message.SentStatus.SENT, adapter(activity).getData().get(0).getSentStatus());
    }

    @Test
    public void historyLoadsLatestPageThenOlderOnRefresh() {
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        // The peer sends 45 messages through the server, m0 to m44.
        for (int i = 0; i < 45; i++) {
            env.stub("stub/peer/message", "from", guest, "to", "10001", "text", "m" + i);
        }
        int[] unread = {0};
        // Polls the conversation list until all 45 show as unread, so opening the screen finds
        // them stored; the array carries the count out of the callback.
        assertTrue(StubEnv.await(() -> {
            RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                @Override public void onSuccess(List<Conversation> list) {
                    unread[0] = list.isEmpty() ? 0 : list.get(0).getUnreadMessageCount();
                }

                @Override public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });
            return unread[0] == 45;
        }));

        ConversationActivity activity = open(guest);
        ChatMessageAdapter adapter = adapter(activity);
        // The first page holds the latest 40: 45 - 40 = 5, so the list runs from m5 to m44, oldest
        // first. This is asserted without a wait, so the page is in place once setup() returns.
        assertEquals(40, adapter.getItemCount());
        assertEquals("m5", ((TextMessage) adapter.getData().get(0).getContent()).getContent());
        assertEquals("m44", ((TextMessage) adapter.getData().get(39).getContent()).getContent());

        // A refresh adds the 5 older messages in front, starting with m0; a second refresh finds
        // none, and the count stays at 45.
        activity.onRefresh();
        assertEquals(45, adapter.getItemCount());
        assertEquals("m0", ((TextMessage) adapter.getData().get(0).getContent()).getContent());
        activity.onRefresh();
        assertEquals(45, adapter.getItemCount());
    }

    @Test
    public void failedMessageIsResentFromItsRow() {
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        ConversationActivity activity = open(guest);
        ChatMessageAdapter adapter = adapter(activity);

        // A message sent while disconnected fails but still appears as a row, with its fail icon
        // visible.
        RongIMClient.getInstance().disconnect();
        send(activity, "lost");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 1));
        View fail = row(activity, 0).findViewById(R.id.chat_item_fail);
        assertEquals(View.VISIBLE, fail.getVisibility());

        // Reconnects with the session's token and waits until the client holds it.
        ImClient.connect(UserSessionManager.getRongCloudToken());
        assertTrue(StubEnv.await(ConversationActivityTest::connected));
        // Tapping the fail icon resends in place: the count stays at 1, the status turns SENT, the
        // icon hides, and the server holds exactly one message.
        fail.performClick();
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 1
                && adapter.getData().get(0).getSentStatus() == Message.SentStatus.SENT));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.chat_item_fail).getVisibility());
        assertEquals(1, env.stub("stub/inbox", "user", guest).getAsJsonArray().size());
    }

    @Test
    public void voiceMessagePlaysUntilItEnds() {
        // Every media source reports 3000 ms of length and no preparation delay, so playback ends
        // 3 s after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        // The peer sends a voice message with duration 3 and a local file uri.
        peerSend(env, guest, "10001", "RC:VcMsg", "{\"uri\":\"file:///voice/1.aac\",\"duration\":3,\"extra\":\"\"}");
        ConversationActivity activity = open(guest);
        assertTrue(StubEnv.await(() -> adapter(activity).getItemCount() == 1));

        View bubble = row(activity, 0).findViewById(R.id.chat_item_audio_layout_content);
        bubble.performClick();
        ImageView icon = bubble.findViewById(R.id.chat_item_audio_img);
        // A tap starts playback, swaps the icon's background to an AnimationDrawable, and makes
        // the activity keep that icon as playingAudioView.
        assertTrue(icon.getBackground() instanceof AnimationDrawable);
        assertEquals(icon, activity.playingAudioView);

        // Moving the clock 4 s, past the 3 s length, lets playback finish; the activity then drops
        // the view and the animation is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(activity.playingAudioView);
        assertFalse(icon.getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void imageMessageOpensThePreview() {
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        // The image URL points at the stub server, so the message holds a reachable address.
        peerSend(env, guest, "10001", "RC:ImgMsg", "{\"imageUri\":\"" + env.baseUrl + "img/1.jpg\",\"extra\":\"\"}");
        ConversationActivity activity = open(guest);
        assertTrue(StubEnv.await(() -> adapter(activity).getItemCount() == 1));

        row(activity, 0).findViewById(R.id.chat_item_content_image).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the message's image URL as the single entry of its "path" list.
        assertEquals(Arrays.asList(env.baseUrl + "img/1.jpg"), preview.getStringArrayListExtra("path"));
    }

    @Test
    public void videoMessageWithAnEmptyBodyIsShownAndItsTapPlaysNothing() {
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        // A custom message with domain SEDUCE, subType 7001 and an empty body still shows as a
        // video row.
        peerSend(env, guest, "10001", "newmeet:im", "{\"domain\":\"SEDUCE\",\"subType\":\"7001\",\"body\":\"\"}");
        ConversationActivity activity = open(guest);
        assertTrue(StubEnv.await(() -> adapter(activity).getItemCount() == 1));

        row(activity, 0).findViewById(R.id.chat_item_content_video).performClick();
        // Tapping it starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendingAfterASeduceMessageBringsADelayedReply() {
        StubEnv env = new StubEnv();
        String guest = hostWithGuest(env);
        ConversationActivity activity = open(guest);
        ChatMessageAdapter adapter = adapter(activity);

        // After a plain message no reply comes.
        env.stub("stub/peer/message", "from", guest, "to", "10001", "text", "plain");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 1));
        send(activity, "one");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 2));
        // A full 60 s of looper time passes after the plain message without a reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, adapter.getItemCount());

        // A text whose extra is "7003" comes before the next send.
        peerSend(env, guest, "10001", "RC:TxtMsg", "{\"content\":\"call me\",\"extra\":\"7003\"}");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 3));
        send(activity, "two");
        assertTrue(StubEnv.await(() -> adapter.getItemCount() == 4));
        // Nothing arrives in the first 9 s after sending; after 51 s more, 60 s in all, the fifth
        // row holds the guest's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(4, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertEquals(5, adapter.getItemCount());
        Message reply = adapter.getData().get(4);
        assertEquals(Message.MessageDirection.RECEIVE, reply.getMessageDirection());
        assertEquals(guest, reply.getSenderUserId());
        String[] lines = activity.getResources().getStringArray(R.array.txt_callme);
        // The reply is one of the lines of the txt_callme string array.
        assertTrue(Arrays.asList(lines).contains(((TextMessage) reply.getContent()).getContent()));
    }

    @Test
    public void giftPanelSendsAGiftOrOpensTheWallet() {
        StubEnv env = new StubEnv();
        String me = env.signInGuest().getUserId();
        assertTrue(StubEnv.await(ConversationActivityTest::connected));
        ConversationActivity activity = open("10001");
        // The gift list must come back from the server before the panel can show its pages.
        assertTrue(StubEnv.await(() -> GiftManager.getGiftList() != null));

        activity.findViewById(R.id.conversation_gift).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_gift).getVisibility());
        ViewPager pager = activity.findViewById(R.id.vp_gift);
        // The pager builds its pages as the looper runs; the first page is a RecyclerView, and the
        // test waits for its first item.
        assertTrue(StubEnv.await(() -> pager.getChildCount() > 0));
        RecyclerView page = (RecyclerView) pager.getChildAt(0);
        assertTrue(StubEnv.await(() -> page.findViewHolderForAdapterPosition(0) != null));

        // No coins: the server refuses and the wallet opens.
        page.findViewHolderForAdapterPosition(0).itemView.performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
        // it on the next line.
        assertTrue(StubEnv.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWalletFragment.class.getName(), wallet.getStringExtra("fragment_name"));
        // The wallet container receives key_from set to imgift.
        assertEquals("imgift", wallet.getBundleExtra("fragment_args").getString("key_from"));
        assertEquals(0, adapter(activity).getItemCount());

        // Once consumed, the in-app purchase with product id wemeet499 brings the guest's coins on
        // the server to 500.
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "wemeet499");
        BillingManager.getInstance().queryPurchaseAndConsume();
        assertTrue(StubEnv.await(() -> env.stub("stub/user", "id", me).getAsJsonObject().get("coins").getAsInt() == 500));
        // Tapping the same gift again now succeeds, and a GIFT custom message row appears.
        page.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(StubEnv.await(() -> adapter(activity).getItemCount() == 1));
        ImCustomMessage gift = (ImCustomMessage) adapter(activity).getData().get(0).getContent();
        assertEquals("GIFT", gift.getDomain());
        // The first gift costs 500 - 490 = 10 coins.
        assertEquals(490, env.stub("stub/user", "id", me).getAsJsonObject().get("coins").getAsInt());
        JsonArray inbox = env.stub("stub/inbox", "user", "10001").getAsJsonArray();
        // The host's last inbox entry has the custom message type newmeet:im.
        assertEquals("newmeet:im", inbox.get(inbox.size() - 1).getAsJsonObject().get("objectName").getAsString());
    }
}
