/*
 * Checks the coin offer dialog shown when a call can't be paid for, both for an outgoing call the
 * server refuses and for an incoming call answered with no coins. Each test builds its own
 * CallScreen and signs in a guest who has bought nothing.
 */
package com.dg.newmeet.ui.videochat;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.dg.newmeet.network.user.UserBean;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCoinNotEnoughDialogTest {

    @Test
    public void callWithoutCoins_offersCoinsAndAPurchaseEndsTheCallScreen() {
        CallScreen s = new CallScreen();
        UserBean me = s.env.signInGuest();
        s.call(VideoChatActivityTest.host(10001));
        // 7001: the server refuses the call; two seconds later the offer shows.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof VideoCoinNotEnoughDialog));
        assertEquals("Not enough coins for a video call", ShadowToast.getTextOfLatestToast());
        Dialog offer = ShadowDialog.getLatestDialog();
        // The first offer's coin count fills in later, so it is awaited; the title shows 60, the
        // per-minute charge seen in the other call tests.
        TextView first = offer.findViewById(R.id.coin1).findViewById(R.id.coin_number);
        assertTrue(await(() -> "500".equals(first.getText().toString())));
        assertEquals("60", ((TextView) offer.findViewById(R.id.title_coin_number)).getText().toString());

        offer.findViewById(R.id.coin1).performClick();
        // Paying for wemeet499 in the sheet must credit 500 coins, close the dialog and finish the
        // call screen.
        s.payInSheet("wemeet499");
        assertTrue(await(() -> s.activity.isFinishing()));
        assertEquals(500, s.coins(me.getUserId()));
        assertFalse(offer.isShowing());
    }

    @Test
    public void answeringWithoutCoins_offersCoinsAndClosingItEndsTheCall() {
        CallScreen s = new CallScreen();
        UserBean me = s.env.signInGuest();
        s.screenUnder();
        s.env.peerCall("10001", me.getUserId());
        s.openIncoming();
        s.view(R.id.imv_call_accept).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof VideoCoinNotEnoughDialog));
        // The offer shows while the incoming screen stays open; only closing the offer ends the
        // call.
        assertFalse(s.activity.isFinishing());

        ShadowDialog.getLatestDialog().findViewById(R.id.close_icon).performClick();
        assertTrue(s.activity.isFinishing());
        s.destroy();
        // The caller hears the refusal and why.
        assertTrue(await(() -> s.inbox("10001").contains("VIDEO_CHAT/3012")));
    }
}
