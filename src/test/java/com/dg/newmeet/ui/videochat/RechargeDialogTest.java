/*
 * Tests the coin offer shown in a call that is running low. After six minutes on 500 coins a
 * countdown is showing and the offer dialog is up, and buying its first pack hides the countdown
 * and extends the call. The later idles check when the countdown comes back.
 */
package com.dg.newmeet.ui.videochat;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dg.newmeet.network.user.UserBean;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RechargeDialogTest {

    @Test
    public void twoMinutesLeft_offerACoinPackWhosePurchaseExtendsTheCall() {
        CallScreen s = new CallScreen();
        UserBean me = s.env.signInGuest();
        // 500 coins, with no screen under, so the offer shows on the call screen itself.
        s.buyCoins(me.getUserId(), "wemeet499");
        s.call(VideoChatActivityTest.host(10001));
        s.peerAccepts();
        // Six minutes of connected call bring it near the end of the coins.
        VideoChatActivityTest.idle(Duration.ofMinutes(6));
        TextView countdown = s.view(R.id.tv_countdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());

        assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The pack amounts arrive after the dialog opens, so the check polls for them.
        assertTrue(await(() -> "1000".equals(((TextView) offer.findViewById(R.id.coin1_coin_number)).getText().toString())));
        offer.findViewById(R.id.coin1).performClick();
        // Pays with a 1000-coin pack from the pay-type sheet.
        s.payInSheet("wemeet999");
        // 440 left after the first minute, plus 1000 coins and 100 free: the countdown starts again from 25 minutes.
        assertTrue(await(() -> !offer.isShowing() && countdown.getVisibility() == View.GONE));
        assertEquals(1540, s.coins(me.getUserId()));
        // After 22 more minutes the countdown is still hidden, and one more minute brings it back.
        VideoChatActivityTest.idle(Duration.ofMinutes(22));
        assertEquals(View.GONE, countdown.getVisibility());
        VideoChatActivityTest.idle(Duration.ofMinutes(1));
        assertEquals(View.VISIBLE, countdown.getVisibility());
    }
}
