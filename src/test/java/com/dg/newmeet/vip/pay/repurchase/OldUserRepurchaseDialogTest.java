/*
 * Checks the repurchase offer shown to a paying viewer. Bought through PayRouter, it pays for
 * wemeet599 and credits twice its coins; shown through RepurchaseManager, it keeps the show limit
 * and interval from its config. setUp gives each test a fresh StubEnv, no test purchases, a reset
 * RepurchaseManager singleton, a signed-in guest and a TestActivity. offer must run before
 * anything that expects the dialog, since it serves and loads the config that enables it.
 */
package com.dg.newmeet.vip.pay.repurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.config.AppStartAdConfig;
import com.dg.newmeet.config.DataPipe;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.TestActivity;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.vip.pay.PayRouter;
import com.dg.newmeet.vip.state.VipStateManager;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OldUserRepurchaseDialogTest {
    private StubEnv env;
    private TestActivity activity;

    @Before
    public void setUp() {
        env = new StubEnv();
        // The test purchases live in a static list in BillingClient, so without this they would
        // carry over from an earlier test in the same process.
        BillingClient.clearTestPurchases();
        // Clearing the static field means no manager left from an earlier test is reused.
        ReflectionHelpers.setStaticField(RepurchaseManager.class, "instance", null);
        env.signInGuest();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    /**
     * Serves config for this id with the given enable flag, a show limit of 2 and an interval of
     * 1, registers all configs, and waits until AppStartAdConfig reads the same values back.
     */
    private void offer(boolean enabled) {
        env.stub("stub/config", "id", "5ecf9623e4b01e73511182d5", "json",
                "{\"enable\":" + enabled + ",\"app_start_show_limit\":2,\"app_start_show_interval\":1}");
        DataPipe.registerAll();
        assertTrue(StubEnv.await(() -> AppStartAdConfig.load().enabled == enabled && AppStartAdConfig.load().appStartShowLimit == 2));
    }

    /**
     * Waits until a fragment with this tag is added, then casts it to type. The offer dialog is
     * tagged by its class name, PayTypeDialog by its simple name.
     */
    private <T extends Fragment> T shown(Class<T> type, String tag) {
        assertTrue(StubEnv.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    private View offerView() {
        OldUserRepurchaseDialog dialog = shown(OldUserRepurchaseDialog.class, OldUserRepurchaseDialog.class.getName());
        assertTrue(StubEnv.await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing()));
        return dialog.requireView();
    }

    private void close() {
        offerView().findViewById(R.id.close).performClick();
        assertTrue(StubEnv.await(() -> activity.getSupportFragmentManager().findFragmentByTag(OldUserRepurchaseDialog.class.getName()) == null));
    }

    @Test
    public void paidViewerBuysOneGetOneFree() throws Exception {
        offer(true);
        // Makes the viewer a payer: the server verifies an earlier wemeet499 purchase through
        // api/pay/google. The store is then emptied so that purchase isn't delivered again, and
        // VIP state is refreshed until it reads paid.
        Purchase earlier = BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "wemeet499");
        env.post(UserSessionManager.getAuthKey(), "api/pay/google", "signature", earlier.getSignature(), "originalJson", earlier.getOriginalJson());
        BillingClient.clearTestPurchases();
        VipStateManager.getInstance().refresh();
        assertTrue(StubEnv.await(() -> VipStateManager.getInstance().getVipInfo().paid));

        // Holds the pay callback's answer; null means it hasn't been called yet.
        Boolean[] bought = {null};
        assertTrue(PayRouter.payIfAllowed(1, activity, paid -> bought[0] = paid, "m_video"));
        View view = offerView();
        TextView discount = view.findViewById(R.id.discount);
        // The offer shows 600 coins doubled, and the pay button enables once its details are
        // loaded.
        assertTrue(StubEnv.await(() -> "600 x2".equals(discount.getText().toString()) && view.findViewById(R.id.pay).isEnabled()));
        // Offered once through the router.
        assertFalse(PayRouter.payIfAllowed(1, activity, null, "m_video"));

        // The store must own a wemeet599 purchase for the billing flow to deliver it; without one
        // the flow ends as cancelled.
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "wemeet599");
        view.findViewById(R.id.pay).performClick();
        PayTypeDialog payType = shown(PayTypeDialog.class, PayTypeDialog.class.getSimpleName());
        assertTrue(StubEnv.await(() -> payType.getView() != null));
        payType.requireView().findViewById(R.id.send_btn).performClick();
        assertTrue(StubEnv.await(() -> bought[0] != null, 10000));
        assertTrue(bought[0]);
        // The 500 coins from the earlier purchase plus 600 x2 from this one give 1700.
        assertEquals(1700, ApiClient.createService(UserApi.class).getRemaining().execute().body().data.getCoin());
        assertEquals(1, ConfigPrefs.getInt("kouronc", 0));
        assertTrue(VipStateManager.getInstance().getVipInfo().wemeet599Double);
        // The sign-in screen follows.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void limitedOfferKeepsCountAndInterval() {
        RepurchaseManager manager = RepurchaseManager.getInstance();
        // Before the config enables the offer, nothing shows.
        assertFalse(manager.showRepurchaseDialogSimple(activity, "m_main"));
        offer(true);
        String lastShow = "koudstoas" + UserSessionManager.getUserId();

        // The first show passes; straight after closing, the interval blocks another.
        assertTrue(manager.showRepurchaseDialogSimple(activity, "m_main"));
        close();
        assertFalse(manager.showRepurchaseDialogSimple(activity, "m_main"));
        ConfigPrefs.putLong(lastShow, ConfigPrefs.getLong(lastShow, 0) - 3600_000L); // an hour on
        assertTrue(manager.showRepurchaseDialogSimple(activity, "m_main"));
        close();
        ConfigPrefs.putLong(lastShow, ConfigPrefs.getLong(lastShow, 0) - 3600_000L);
        // An hour further on, the limit of 2 shows is reached, and the stored count stays at 2.
        assertFalse(manager.showRepurchaseDialogSimple(activity, "m_main"));
        assertEquals(2, RepurchasePrefs.getShowCount());

        // A finishing activity gets no dialog.
        activity.finish();
        assertFalse(OldUserRepurchaseDialog.tryShow(activity, null, "m_video"));
    }
}
