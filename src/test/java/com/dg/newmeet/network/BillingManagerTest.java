/*
 * Checks the billing flow against the test billing client and the stub server. The currency lookup
 * is checked first. Verifying owned purchases should credit coin packs once and consume them,
 * while subscriptions are acknowledged and kept. The purchase flow is also run; it ends cancelled
 * here and must credit nothing. Each test starts from a new stub environment, an empty set of test
 * purchases and a fresh guest session, and reads the balance from the server.
 */
package com.dg.newmeet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.VipStatus;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Recreated before each test so that server state does not carry over between tests.
     */
    private StubEnv env;

    @Before
    public void setUp() {
        env = new StubEnv();
        // Test purchases are held statically by the billing client, so they are cleared before
        // each test.
        BillingClient.clearTestPurchases();
        env.signInGuest();
    }

    /**
     * Asks the server for the current session's balance and VIP time, so assertions see what was
     * really credited rather than local state.
     */
    private static VipStatus wallet() throws IOException {
        return ApiClient.createService(UserApi.class).getRemaining().execute().body().data;
    }

    /**
     * Builds a separate client and matches on purchase token. A consumed purchase drops out of
     * queryPurchases, so false here means it was consumed.
     */
    private static boolean owned(String type, Purchase purchase) {
        for (Purchase p : BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchases(type).getPurchasesList()) {
            if (p.getPurchaseToken().equals(purchase.getPurchaseToken())) return true;
        }
        return false;
    }

    @Test
    public void currencyAndOwnedPurchasesVerifiedOnce() throws IOException {
        // Starts at -2 so the wait can tell a callback that has not yet run apart from one that
        // reported 0.
        int[] result = {-2};
        BillingManager.getInstance().queryCurrency(code -> result[0] = code);
        assertTrue(StubEnv.await(() -> result[0] == 0));
        assertEquals("USD", ConfigPrefs.getGpCurrency());

        // An owned coin pack is verified by the server, credited and consumed.
        Purchase coins = BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "wemeet999");
        BillingManager.getInstance().queryPurchaseAndConsume();
        assertTrue(StubEnv.await(() -> !owned(BillingClient.SkuType.INAPP, coins)));
        // Starting from the new guest's balance of 0, verifying wemeet999 credits 1100 coins.
        assertEquals(1100, wallet().getCoin());

        // One the server already credited answers 5003: consumed, not credited again.
        Purchase again = BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "wemeet499");
        // Posting the purchase straight to the server credits it first, taking 1100 to 1600. The
        // manager's own verification then finds it already credited.
        env.post(UserSessionManager.getAuthKey(), "api/pay/google", "signature", again.getSignature(), "originalJson", again.getOriginalJson());
        BillingManager.getInstance().queryPurchaseAndConsume();
        assertTrue(StubEnv.await(() -> !owned(BillingClient.SkuType.INAPP, again)));
        // Still 1600: the repeat verification consumed the purchase without adding its coins a
        // second time.
        assertEquals(1600, wallet().getCoin());

        // A subscription is verified with the server and acknowledged, not consumed.
        Purchase vip = BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "wemeetvip7");
        BillingManager.getInstance().queryPurchaseAndConsume();
        // The same Purchase object turns acknowledged, and it stays owned because subscriptions
        // are not consumed.
        assertTrue(StubEnv.await(() -> owned(BillingClient.SkuType.SUBS, vip) && vip.isAcknowledged()));
        assertTrue(wallet().getVipTime() > 0);
    }

    @Test
    public void unpaidPurchaseFlowCreditsNothing() throws IOException {
        Activity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        List<SkuDetails> details = new ArrayList<>();
        BillingManager.getInstance().querySkuDetails(BillingClient.SkuType.INAPP, Collections.singletonList("wemeet499"), (r, list) -> details.addAll(list));
        assertTrue(StubEnv.await(() -> !details.isEmpty()));

        // Same -2 sentinel: the wait ends only once one of the two listener methods has run.
        int[] error = {-2};
        BillingManager.getInstance().launchPurchaseFlow(activity, details.get(0), null, new BillingManager.PurchaseListener() {
            @Override
            public void onPurchases(List<Purchase> purchases) {
                error[0] = 0;
            }

            @Override
            public void onError(BillingResult billingResult) {
                error[0] = billingResult.getResponseCode();
            }
        });
        assertTrue(StubEnv.await(() -> error[0] != -2));
        // The test billing client ends the flow as cancelled by the user, and the code arrives
        // through onError rather than onPurchases.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, error[0]);
        // The guest's balance stays at 0.
        assertEquals(0, wallet().getCoin());
    }
}
