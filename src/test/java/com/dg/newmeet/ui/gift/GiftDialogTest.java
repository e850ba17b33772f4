/*
 * Covers the gift picker of a running call. A guest buys coins, calls host 10001, and the host
 * accepts. The host's inbox is read once to start the test from an empty one. Opening the picker
 * lists six gifts and the balance. An affordable gift is charged on the server, delivered to the
 * host and shown in the sender's own banner. One costing more than the balance is refused on the
 * spot with a toast, and no coins or message move.
 */
package com.dg.newmeet.ui.gift;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.videochat.CallScreen;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftDialogTest {

    @Test
    public void inCallGifts_areListedSentAndRefusedWhenCoinsAreShort() {
        CallScreen s = new CallScreen();
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.call(new VideoUserInfo(10001, "Maria", "", 1, "PH", 23, true));
        s.peerAccepts();
        // Reading the host's inbox here empties it, as the isEmpty check at the end relies on.
        s.inbox("10001");

        s.view(R.id.gift_btn).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog box = ShadowDialog.getLatestDialog();
        RecyclerView gifts = box.findViewById(R.id.gift_list);
        TextView balance = box.findViewById(R.id.gift_balance);
        // Six gifts, all laid out, so children can be clicked by position.
        assertTrue(await(() -> gifts.getAdapter().getItemCount() == 6 && gifts.getChildCount() == 6));
        // 440 coins before any gift is sent.
        assertTrue(await(() -> "Coins: 440".equals(balance.getText().toString())));

        // Heart, 50 coins: sent to the host, shown in the sender's own banner.
        gifts.getChildAt(2).performClick();
        // 440 minus the heart's 50 coins gives 390, both on screen and on the server.
        assertTrue(await(() -> "Coins: 390".equals(balance.getText().toString())));
        assertEquals(390, s.coins(me.getUserId()));
        assertTrue(s.inbox("10001").contains("GIFT/1002"));
        View banner = s.view(R.id.live_gift_log1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Heart", ((TextView) banner.findViewById(R.id.gift_name)).getText().toString());

        // Car, 520 coins: refused before any request.
        gifts.getChildAt(5).performClick();
        assertEquals("Not enough coins to send this gift", ShadowToast.getTextOfLatestToast());
        assertEquals(390, s.coins(me.getUserId()));
        assertTrue(s.inbox("10001").isEmpty());
    }
}
