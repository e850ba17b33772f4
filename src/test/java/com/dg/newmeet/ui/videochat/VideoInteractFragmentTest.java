/*
 * Checks the in-call overlay held by the fragment tagged "interact": chat typed during a call, the
 * gift banners a host receives, and the peer-balance popup a host sees. Each test gets a fresh
 * CallScreen from setUp and connects a call. It reads views either from the whole screen or
 * through interact.
 */
package com.dg.newmeet.ui.videochat;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.network.user.UserBean;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoInteractFragmentTest {
    private CallScreen s;

    @Before
    public void setUp() {
        s = new CallScreen();
    }

    /**
     * Looks id up inside the interact fragment's own view, so an id also used elsewhere on the
     * screen, such as tv_balance in the calling layer, resolves to the fragment's copy.
     */
    private View interact(int id) {
        return s.activity.getSupportFragmentManager().findFragmentByTag("interact").requireView().findViewById(id);
    }

    @Test
    public void inCallChat_sendsTextRefusesEmptyAndShowsTheReply() {
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.call(VideoChatActivityTest.host(10001));
        s.peerAccepts();
        // The result is ignored: this read empties the host's inbox, so the later contains check
        // sees only the chat message.
        s.inbox("10001");
        RecyclerView chat = s.view(R.id.chat_log);
        ChatListAdapter items = (ChatListAdapter) chat.getAdapter();
        EditText input = s.view(R.id.input_edit);

        s.view(R.id.message_btn).performClick();
        assertEquals(View.VISIBLE, s.view(R.id.input_layout).getVisibility());
        // Whitespace only must add no chat item, even after a second of looper time.
        input.setText("   ");
        s.view(R.id.send_btn).performClick();
        VideoChatActivityTest.idle(Duration.ofSeconds(1));
        assertEquals(0, items.getItemCount());

        input.setText("Hello");
        s.view(R.id.send_btn).performClick();
        assertTrue(await(() -> items.getItemCount() == 1));
        assertEquals("Hello", items.getItem(0).content);
        // A sent line becomes item 0 and the input is cleared. The host's inbox receives it as
        // CHAT_IN_VIDEO/2001 followed by the text.
        assertEquals("", input.getText().toString());
        assertTrue(s.inbox("10001").contains("CHAT_IN_VIDEO/2001 Hello"));

        // A message from the peer must arrive as item 1 with type 2.
        s.env.stub("stub/peer/message", "from", "10001", "to", me.getUserId(), "text", "Hi there",
                "domain", "CHAT_IN_VIDEO", "subType", "2001");
        assertTrue(await(() -> items.getItemCount() == 2));
        assertEquals("Hi there", items.getItem(1).content);
        assertEquals(2, items.getItem(1).type);
    }

    @Test
    public void receivedGifts_playTheirBannerWithCombo() {
        UserBean viewer = s.env.signInGuest();
        s.buyCoins(viewer.getUserId(), "wemeet499");
        s.env.signIn("10001");
        s.screenUnder();
        s.env.peerCall(viewer.getUserId(), "10001");
        s.openIncoming();
        s.view(R.id.imv_call_accept).performClick();
        s.awaitConnected();
        // Signed in as host 10001 with the call connected, the gift button is hidden.
        assertEquals(View.GONE, interact(R.id.gift_btn).getVisibility());

        View banner = interact(R.id.live_gift_log1);
        TextView combo = banner.findViewById(R.id.gift_combo);
        // The viewer's gift of code 3 fills the first banner, named Heart, with combo x1; the same
        // gift again must raise it to x2.
        s.env.stub("stub/peer/gift", "from", viewer.getUserId(), "to", "10001", "code", "3", "scene", "VIDEO");
        assertTrue(await(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Heart", ((TextView) banner.findViewById(R.id.gift_name)).getText().toString());
        assertEquals("x1", combo.getText().toString());
        s.env.stub("stub/peer/gift", "from", viewer.getUserId(), "to", "10001", "code", "3", "scene", "VIDEO");
        assertTrue(await(() -> "x2".equals(combo.getText().toString())));
        // The repeat stays in its banner, which hides 3 s after the last gift.
        assertTrue(interact(R.id.live_gift_log2).getVisibility() != View.VISIBLE);
        assertTrue(await(() -> banner.getVisibility() == View.INVISIBLE, 4000));
    }

    @Test
    public void balancePopup_showsHostsThePeersCoins() {
        UserBean viewer = s.env.signInGuest();
        s.env.signIn("10001");
        // A host calls a viewer back with the coins and price an order carries.
        s.call(new VideoUserInfo(Long.parseLong(viewer.getUserId()), "Guest", "", 0, "US", 0, true, 500, 60));
        View calling = s.view(R.id.layer_calling);
        assertEquals(View.VISIBLE, calling.findViewById(R.id.group_balance).getVisibility());
        assertEquals("500", ((TextView) calling.findViewById(R.id.tv_balance)).getText().toString());

        assertEquals(View.VISIBLE, interact(R.id.balance_group).getVisibility());
        interact(R.id.tv_balance).performClick();
        PopupWindow popup = shadowOf(s.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("500", ((TextView) popup.getContentView().findViewById(R.id.tv_balance)).getText().toString());
        assertEquals("60", ((TextView) popup.getContentView().findViewById(R.id.tv_total)).getText().toString());
    }
}
