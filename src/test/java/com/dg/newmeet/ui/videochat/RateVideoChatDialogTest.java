/*
 * Tests the rating dialog shown after a paid call ends: once the call screen goes away it appears
 * on the screen under it, and a good rating closes it with a thank-you toast.
 */
package com.dg.newmeet.ui.videochat;

import static com.dg.newmeet.StubEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dg.newmeet.network.user.UserBean;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateVideoChatDialogTest {

    @Test
    public void afterACall_theViewerRatesIt() {
        CallScreen s = new CallScreen();
        UserBean me = s.env.signInGuest();
        // Coins are bought first so that the call can connect and run.
        s.buyCoins(me.getUserId(), "wemeet499");
        // The rating dialog needs a screen to show on once the call screen is destroyed.
        s.screenUnder();
        s.call(VideoChatActivityTest.host(10001));
        s.peerAccepts();
        // Lets five seconds of connected call pass before closing.
        VideoChatActivityTest.idle(Duration.ofSeconds(5));

        s.view(R.id.close_btn).performClick();
        // destroy resumes the screen under first, which is where the rating dialog shows.
        s.destroy();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateVideoChatDialog);
        // A good rating closes the dialog, and the toast below confirms it.
        rate.findViewById(R.id.imv_good_emoji).performClick();
        assertTrue(await(() -> !rate.isShowing()));
        assertEquals("Thanks for your rating", ShadowToast.getTextOfLatestToast());
    }
}
