/*
 * Tests the wallet bottom sheet shown over the main screen. It lists coin packs priced by Play,
 * sells one through the pay-type sheet, reports success through the callback and then closes.
 * Coins come from the stub server's user record before and after the sale.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.dialog;
import static com.dg.newmeet.ui.my.MyFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.MainActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class WalletDialogTest {

    @Test
    public void walletDialogSellsAPackAndReportsIt() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        // Gives the guest 500 coins, which the sheet shows as the remaining balance.
        MyFragmentTest.ownPurchase(env, user, "inapp", "wemeet499");
        // With the choreographer paused, frames are drawn only as the looper clock moves, so
        // endless animations on the main screen don't block idling.
        ShadowChoreographer.setPaused(true);
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-slot array lets the anonymous callback record that onSuccess ran.
        boolean[] paid = new boolean[1];
        // Only onSuccess is overridden; the adapter supplies the other callbacks.
        WalletDialog.newInstance("m_video", "10001", new PayTypeDialog.PayCallbackAdapter() {
            @Override
            public void onSuccess() {
                paid[0] = true;
            }
        }).show(host.getSupportFragmentManager(), "WalletDialog");

        View sheet = dialog(host, "WalletDialog").getView();
        assertTrue(StubEnv.await(() -> "500".equals(text(sheet, R.id.tv_coin_remain))));
        RecyclerView packs = sheet.findViewById(R.id.recycler_view);
        // The row at position 1 may not be laid out until the adapter has data, and its price
        // arrives from billing later still, so both are polled together.
        assertTrue(StubEnv.await(() -> packs.findViewHolderForAdapterPosition(1) != null
                && "$9.99".equals(text(packs.findViewHolderForAdapterPosition(1).itemView, R.id.tv_coin_price))));
        assertEquals("1000", text(packs.findViewHolderForAdapterPosition(1).itemView, R.id.tv_coin_count));

        packs.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The purchase is queued after choosing the pack but before paying, because the pay step
        // looks it up then.
        BillingClient.addTestPurchase("inapp", "wemeet999");
        dialog(host, "PayTypeDialog").getView().findViewById(R.id.send_btn).performClick();
        assertTrue(StubEnv.await(() -> paid[0]));
        // The sheet removes itself after a successful pay.
        assertTrue(StubEnv.await(() -> host.getSupportFragmentManager().findFragmentByTag("WalletDialog") == null));
        // 500 before plus this pack gives 1600, which is 1100 added: 100 more than the 1000 the
        // row shows.
        assertEquals("1600", env.stub("stub/user", "id", user.getUserId()).getAsJsonObject().get("coins").getAsString());
    }
}
