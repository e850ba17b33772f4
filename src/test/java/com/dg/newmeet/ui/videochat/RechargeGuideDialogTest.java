/*
 * Tests the dialog shown when coins run out during a call. The call ends, and the guide shows on
 * the screen that was under it. Its action opens the wallet page in that screen's task, and
 * destroying that screen closes the guide.
 */
package com.dg.newmeet.ui.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RechargeGuideDialogTest {

    /** Coins run out in a call placed over another screen: the call ends and the guide shows there. */
    private static Dialog guideAfterCoinsRunOut(CallScreen s) {
        UserBean me = s.env.signInGuest();
        // A purchase of wemeet099 gives exactly 100 coins.
        assertEquals(100, s.buyCoins(me.getUserId(), "wemeet099"));
        // The guide shows here after the call is gone.
        s.screenUnder();
        s.call(VideoChatActivityTest.host(10001));
        s.peerAccepts();

        // 100 coins at 60 a minute buy one minute.
        VideoChatActivityTest.idle(Duration.ofSeconds(59));
        // At 59 seconds the single minute has not run out.
        assertFalse(s.activity.isFinishing());
        // Two more seconds pass the minute, so the call ends and destroy finds it finishing.
        VideoChatActivityTest.idle(Duration.ofSeconds(2));
        s.destroy();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof RechargeGuideDialog && guide.isShowing());
        return guide;
    }

    @Test
    public void coinsRunOut_endTheCallAndGuideToTheWallet() {
        CallScreen s = new CallScreen();
        Dialog guide = guideAfterCoinsRunOut(s);

        guide.findViewById(R.id.btn_action).performClick();
        assertFalse(guide.isShowing());
        Intent wallet = shadowOf(s.app).getNextStartedActivity();
        assertEquals(MEContainerActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet container is told which fragment to show through the fragment_name extra.
        assertEquals(MyWalletFragment.class.getName(), wallet.getStringExtra("fragment_name"));
        // Opened from the screen under the guide, in its task.
        assertEquals(0, wallet.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void guide_closesWithTheScreenItShowsOn() {
        CallScreen s = new CallScreen();
        Dialog guide = guideAfterCoinsRunOut(s);
        // Destroying the screen under closes the guide along with it.
        s.under.pause().stop().destroy();
        assertFalse(guide.isShowing());
    }
}
