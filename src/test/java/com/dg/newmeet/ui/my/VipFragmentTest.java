/*
 * Tests the VIP page: its plan cards with Play prices, a monthly subscription bought through the
 * pay-type sheet, and refusal of any second subscription once one is known. The purchase goes from
 * a test purchase queued in BillingClient, through the page and the sheet, to the stub server's
 * user record, and the profile tab underneath also picks up the change.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.dialog;
import static com.dg.newmeet.ui.my.MyFragmentTest.nextPage;
import static com.dg.newmeet.ui.my.MyFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipFragmentTest {

    /**
     * Buys the selected plan. The page's send button opens the pay-type sheet, and that sheet's
     * own send button pays. The outcome depends on which test purchase is queued before the call.
     */
    private static void buy(MEContainerActivity vip) {
        vip.findViewById(R.id.send_btn).performClick();
        dialog(vip, "PayTypeDialog").getView().findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void subscriptionsShowAndOneIsSubscribedOnce() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        // Drops test purchases left from earlier tests, so the guest starts with no subscription.
        BillingClient.clearTestPurchases();
        MainActivity main = MyFragmentTest.profileTab();
        main.findViewById(R.id.vip).performClick();
        MEContainerActivity vip = nextPage(main);

        // The second card holds the monthly plan and the first card the weekly one.
        View month = vip.findViewById(R.id.card_ll_2);
        View week = vip.findViewById(R.id.card_ll_1);
        // Play's price (the store stand-in prices a sku by its last digits as cents).
        assertTrue(StubEnv.await(() -> "$0.30".equals(text(month, R.id.money))));
        assertEquals("VIP 1 month", text(month, R.id.day_num));
        assertEquals("VIP 1 week", text(week, R.id.day_num));
        // The monthly plan starts selected and marked hot, and the VIP tip stays hidden until the
        // user is VIP.
        assertEquals(View.VISIBLE, month.findViewById(R.id.hot_icon).getVisibility());
        assertTrue(month.isSelected());
        assertEquals(View.GONE, vip.findViewById(R.id.top_tip).getVisibility());

        // The purchase is queued before paying so that the pay step finds it.
        BillingClient.addTestPurchase("subs", "wemeetvip30");
        buy(vip);
        assertTrue(StubEnv.await(() -> vip.findViewById(R.id.top_tip).getVisibility() == View.VISIBLE));
        // The server record now has vip set to true.
        assertTrue(env.stub("stub/user", "id", user.getUserId()).getAsJsonObject().get("vip").getAsBoolean());
        assertEquals(vip.getString(R.string.meet_pay_success), ShadowToast.getTextOfLatestToast());
        // The profile tab hears of the pay and shows the VIP badge.
        assertTrue(StubEnv.await(() -> main.findViewById(R.id.vip_tip_icon).getVisibility() == View.VISIBLE));

        // The current subscription is known now: neither plan starts a second one.
        StubEnv.await(() -> false, 300);
        // The wait before this, whose condition never holds, simply lets the full 300 pass so the
        // subscription query can finish. Buying the same monthly plan again then gives one
        // message, and switching to the weekly plan gives another.
        buy(vip);
        assertEquals(vip.getString(R.string.already_vip_subscriping), ShadowToast.getTextOfLatestToast());
        week.performClick();
        assertTrue(week.isSelected());
        buy(vip);
        assertEquals(vip.getString(R.string.tip_for_has_gp_subs), ShadowToast.getTextOfLatestToast());
    }
}
