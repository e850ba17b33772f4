/*
 * Covers the paid offer dialog: how it looks, how buying works, and how often it may appear on its
 * own. enableOffer stubs the remote charge config, waits until it reaches ConfigPrefs, and resets
 * the repository, its cached config and the VIP state. That way each test, and
 * BenefitFloatingViewTest which calls it too, starts from an offer nobody has seen. The first test
 * shows the offer and buys it through the pay-type dialog with a queued test purchase. The second
 * walks the periodic showing through its first-visit rule, interval and limit. The app reads the
 * wall clock, so the interval is passed by moving the stored last-shown time back.
 */
package com.dg.newmeet.ui.benefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.config.DataPipe;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.login.BindLoginTipDialog;
import com.dg.newmeet.ui.match.MatchedCardFragmentTest;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.vip.state.VipStateManager;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BenefitDialogFragmentTest {
    /**
     * The remote config id under which the charge config is stubbed, registered and read back from
     * ConfigPrefs.
     */
    static final String CHARGE = "5e9979f3e4b01e73511182b5";

    /** The charge config as the remote-config SDK delivers it, and the offer repository back at its start. */
    static StubEnv enableOffer(String json) {
        StubEnv env = new StubEnv();
        // A guest session, which is why the finished purchase below leads to a bind-login dialog.
        env.signInGuest();
        // Queued purchases are dropped so one left by another test can't complete this test's
        // purchase.
        BillingClient.clearTestPurchases();
        env.stub("stub/config", "id", CHARGE, "json", json);
        DataPipe.register(CHARGE);
        // The app's start-up fetched the seed's config too: wait for this one.
        StubEnv.await(() -> json.equals(ConfigPrefs.getString(CHARGE, null)));
        // The repository is a singleton that outlives tests, so its cached config, live charge
        // data and loading flag are reset by reflection to make it read the new config.
        ReflectionHelpers.setStaticField(BenefitRepository.class, "cachedConfig", null);
        BenefitRepository repository = BenefitRepository.getInstance();
        ReflectionHelpers.setField(repository, "chargeData", new MutableLiveData<>());
        ReflectionHelpers.setField(repository, "loading", false);
        // The VIP state an earlier test's purchase left (new-user offer bought) goes too.
        ReflectionHelpers.setField(ReflectionHelpers.getField(VipStateManager.getInstance(), "repository"), "vipLiveData", null);
        return env;
    }

    @Before
    public void setUp() {
        // time_limit 600 gives the 09:59: timer below, just under ten hours. The limit 2 and
        // interval 3 mean at most two periodic showings, 3 hours apart.
        enableOffer("{\"enable\":true,\"time_limit\":600,\"app_start_show_limit\":2,\"app_start_show_interval\":3}");
    }

    /**
     * Finds the dialog by its class-name tag; null whenever it isn't added.
     */
    static BenefitDialogFragment dialog(FragmentActivity activity) {
        return (BenefitDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BenefitDialogFragment.class.getName());
    }

    /**
     * Only valid while the dialog and its view exist; callers await that first.
     */
    private static TextView text(FragmentActivity activity, int id) {
        return dialog(activity).getView().findViewById(id);
    }

    @Test
    public void offerShowsItsPriceAndPaysThroughThePayTypeDialog() {
        MainActivity main = MatchedCardFragmentTest.start(MainActivity.class);
        Boolean[] result = new Boolean[1];
        // Returns true when the dialog is going to show; the callback records whether the offer
        // was bought.
        assertTrue(BenefitDialogFragment.tryShow(main, bought -> result[0] = bought, "m_wallet"));
        assertTrue(StubEnv.await(() -> dialog(main) != null && dialog(main).getView() != null
                && "$0.99".contentEquals(text(main, R.id.pay_btn_price).getText())));
        assertEquals("100", text(main, R.id.pay_btn_coin_num).getText().toString());
        assertEquals("50%", text(main, R.id.discount).getText().toString());
        // The first showing counts as the first visit, which the floating entry and periodic
        // showing depend on.
        assertTrue(BenefitRepository.isFirstVisitAnnounced());
        assertTrue(StubEnv.await(() -> text(main, R.id.timer).getText().toString().startsWith("09:59:")));

        dialog(main).getView().findViewById(R.id.pay).performClick();
        StubEnv.await(() -> main.getSupportFragmentManager().findFragmentByTag("PayTypeDialog") != null);
        Fragment pay = main.getSupportFragmentManager().findFragmentByTag("PayTypeDialog");
        assertTrue(pay instanceof PayTypeDialog);
        // The purchase is queued before the send button is pressed so the billing flow finds it
        // and completes.
        BillingClient.addTestPurchase("inapp", "wemeet099");
        pay.getView().findViewById(R.id.send_btn).performClick();
        // A completed purchase reports true to the caller and removes the dialog.
        assertTrue(StubEnv.await(() -> Boolean.TRUE.equals(result[0])));
        assertNull(dialog(main));
        // Bought once: no more offers, and the guest is asked to bind a login.
        assertFalse(BenefitDialogFragment.tryShow(main, null, "m_wallet"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BindLoginTipDialog);
    }

    /** The app's own clock (System.currentTimeMillis) isn't the simulated one: the last showing is moved back instead. */
    private static void lastShownHoursAgo(int hours) {
        // The per-user key is the one getLastShownTime goes by, as the later tryShowPeriodic
        // results show. For 3 hours the stored time moves back by 10,800,000 ms.
        ConfigPrefs.putLong("knudstoal" + UserSessionManager.getUserId(),
                BenefitRepository.BenefitCounter.getLastShownTime() - Duration.ofHours(hours).toMillis());
    }

    private static boolean showing(FragmentActivity activity) {
        // True only when the fragment is added and its dialog is on screen.
        return dialog(activity) != null && dialog(activity).getDialog() != null && dialog(activity).getDialog().isShowing();
    }

    @Test
    public void closeThenPeriodicShowingWithinItsLimits() {
        MainActivity main = MatchedCardFragmentTest.start(MainActivity.class);
        Boolean[] result = new Boolean[1];
        // Periodic showing starts only after the first visit.
        assertFalse(BenefitDialogFragment.tryShowPeriodic(main, null, "m_main"));
        assertTrue(BenefitDialogFragment.tryShow(main, bought -> result[0] = bought, "m_wallet"));
        StubEnv.await(() -> dialog(main) != null && dialog(main).getView() != null);
        dialog(main).getView().findViewById(R.id.close).performClick();
        // Closing without buying reports false to the caller and removes the dialog.
        assertTrue(StubEnv.await(() -> Boolean.FALSE.equals(result[0])));
        assertNull(dialog(main));

        // At most app_start_show_limit times, app_start_show_interval hours apart.
        assertTrue(BenefitDialogFragment.tryShowPeriodic(main, null, "m_main"));
        assertTrue(StubEnv.await(() -> showing(main)));
        assertEquals(1, BenefitRepository.BenefitCounter.getShownCount());
        dialog(main).dismiss();
        assertFalse(BenefitDialogFragment.tryShowPeriodic(main, null, "m_main"));
        lastShownHoursAgo(3);
        assertTrue(BenefitDialogFragment.tryShowPeriodic(main, null, "m_main"));
        assertTrue(StubEnv.await(() -> showing(main)));
        dialog(main).dismiss();
        lastShownHoursAgo(3);
        assertFalse(BenefitDialogFragment.tryShowPeriodic(main, null, "m_main"));
    }
}
