/*
 * Covers wallet tests for coin packs bought through the billing test purchase list or through a
 * web pay page. remoteConfig sets a config on the server and waits until the app stores it. These
 * configs decide whether web pay is offered and whether the repurchase offer runs. wallet and card
 * open the wallet and wait for a card showing its store price. The tests cover a failed and then a
 * successful store buy, and a store buy from a call after the wallet has closed. They also cover
 * web pay confirmed or refused by the server's order, the try-pay offer after an unpaid web pay,
 * and the repurchase card for a paying user.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.dialog;
import static com.dg.newmeet.ui.my.MyFragmentTest.nextPage;
import static com.dg.newmeet.ui.my.MyFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.config.DataPipe;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.videochat.CallScreen;
import com.dg.newmeet.ui.videochat.VideoCoinNotEnoughDialog;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.vip.pay.repurchase.OldUserRepurchaseDialog;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyWalletFragmentTest {

    /**
     * Remote config ids used as-is: FEATURE carries the pay switches in the tests below, and AD
     * carries the repurchase offer settings.
     */
    static final String FEATURE = "5e413281e4b01e7351118278";
    static final String AD = "5ecf9623e4b01e73511182d5";

    /** Sets a remote config on the server and lets the app fetch it, as it does at start. */
    static void remoteConfig(StubEnv env, String id, String json) {
        // The JSON is stored on the server under id. register makes the app fetch it, and the
        // await passes once ConfigPrefs holds exactly the same string.
        env.stub("stub/config", "id", id, "json", json);
        DataPipe.register(id);
        assertTrue(StubEnv.await(() -> json.equals(ConfigPrefs.getString(id, null))));
    }

    /** The wallet, opened from the profile tab. */
    static MEContainerActivity wallet() {
        // The wallet is reached by clicking the profile tab's wallet entry, so it is built from
        // the intent the app itself started.
        MainActivity main = MyFragmentTest.profileTab();
        main.findViewById(R.id.wallet).performClick();
        return nextPage(main);
    }

    /** The card at an adapter position, once the list shows it with its Play price. */
    static View card(MEContainerActivity wallet, int position, String price) {
        // Prices arrive from the store after the list first renders, so the wait is for both the
        // view holder and the expected price text.
        RecyclerView list = wallet.findViewById(R.id.recycler_view);
        assertTrue(StubEnv.await(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && price.equals(text(holder.itemView, R.id.send_pay));
        }));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String coins(StubEnv env, UserBean user) {
        // Coins are read as a string from the server's user record, which is why the tests compare
        // them with "0", "500" and "1700".
        return env.stub("stub/user", "id", user.getUserId()).getAsJsonObject().get("coins").getAsString();
    }

    @Test
    public void walletListsCoinPacksWithPlayPricesAndBuysThroughPlay() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        BillingClient.clearTestPurchases();
        MEContainerActivity wallet = wallet();
        // Position 1 is the $4.99 pack worth 500 coins and position 2 the $9.99 pack; the list has
        // 5 items in all.
        View pack = card(wallet, 1, "$4.99");
        assertEquals("500", text(pack, R.id.coin_number));
        assertEquals("$9.99", text(card(wallet, 2, "$9.99"), R.id.send_pay));
        assertEquals(5, ((RecyclerView) wallet.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // Web pay is not offered: the remote config hides it.
        pack.findViewById(R.id.send_pay).performClick();
        View pay = dialog(wallet, "PayTypeDialog").getView();
        // With no remote config loaded, the web pay row is GONE.
        assertEquals(View.GONE, pay.findViewById(R.id.paytm_ll).getVisibility());
        assertEquals("500", text(pay, R.id.tv_coin_count));
        // Nothing bought in the store: the pay fails.
        pay.findViewById(R.id.send_btn).performClick();
        assertTrue(StubEnv.await(() -> wallet.getString(R.string.meet_pay_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", coins(env, user));

        pack.findViewById(R.id.send_pay).performClick();
        // The purchase is added after the dialog opens but before the send, so the store reports
        // it for this buy.
        BillingClient.addTestPurchase("inapp", "wemeet499");
        dialog(wallet, "PayTypeDialog").getView().findViewById(R.id.send_btn).performClick();
        // The wallet's money view updates once the server credits the pack. After that the toast
        // is checked, and the dialog must be removed.
        assertTrue(StubEnv.await(() -> "500".equals(text(wallet.getWindow().getDecorView(), R.id.money))));
        assertEquals("500", coins(env, user));
        assertEquals(wallet.getString(R.string.meet_pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(StubEnv.await(() -> wallet.getSupportFragmentManager().findFragmentByTag("PayTypeDialog") == null));
    }

    @Test
    public void aCoinPurchaseInACallAfterAWalletVisitIsCredited() {
        // CallScreen supplies the StubEnv as env and the call and payInSheet helpers used below.
        CallScreen s = new CallScreen();
        UserBean user = s.env.signInGuest();
        MainActivity main = MyFragmentTest.profileTab();
        main.findViewById(R.id.wallet).performClick();
        ActivityController<MEContainerActivity> wallet = Robolectric.buildActivity(MEContainerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        card(wallet.get(), 1, "$4.99");
        // Back from the wallet: it ends the store connection on its way out.
        wallet.pause().stop().destroy();

        // The wallet was destroyed on its way out after reaching the store. The call's coin dialog
        // must still complete a store buy afterward.
        s.call(new VideoUserInfo(10001, "Maria", "", 1, "PH", 23, true));
        assertTrue(StubEnv.await(() -> ShadowDialog.getLatestDialog() instanceof VideoCoinNotEnoughDialog));
        // coin1 picks a pack in the coin-shortage dialog. payInSheet completes the store sheet
        // with wemeet499, which is credited as 500 coins.
        ShadowDialog.getLatestDialog().findViewById(R.id.coin1).performClick();
        s.payInSheet("wemeet499");
        assertTrue(StubEnv.await(() -> "500".equals(coins(s.env, user))));
    }

    /** Web pay of the first pack: the pay page, opened as the pay dialog opens it. */
    static ActivityController<DPActivity> webPay(StubEnv env, MEContainerActivity wallet) {
        // Under the en-rIN qualifier the first pack is priced "₹4.99", and the web pay row must be
        // visible because the test's FEATURE config enables it.
        card(wallet, 1, "₹4.99").findViewById(R.id.send_pay).performClick();
        View pay = dialog(wallet, "PayTypeDialog").getView();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.paytm_ll).getVisibility());
        pay.findViewById(R.id.send_btn).performClick();
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // consumes it, so it cannot be read a second time.
        Intent[] next = new Intent[1];
        assertTrue(StubEnv.await(() -> (next[0] = shadowOf(wallet).getNextStartedActivity()) != null));
        ActivityController<DPActivity> page = Robolectric.buildActivity(DPActivity.class, next[0]).setup();
        // The pay page must load baseUrl plus webpay?merTransNo= followed by the order number it
        // received as an intent extra.
        assertEquals(env.baseUrl + "webpay?merTransNo=" + next[0].getStringExtra("merTransNo"),
                shadowOf(webView(page.get())).getLastLoadedUrl());
        return page;
    }

    static WebView webView(DPActivity page) {
        // The page places its web view as the first child of the R.id.container view group.
        return (WebView) ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
    }

    /** The pay provider's page sends the web view to the result page. */
    static void payPageSays(DPActivity page, String transStatus) {
        WebView web = webView(page);
        // Calling the client's URL override directly acts out the provider sending the web view to
        // the result page with the given transStatus.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://pay.example/app/doky-pay-result.html?transStatus=" + transStatus));
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void webPayCompletesInThePayPage() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        remoteConfig(env, FEATURE, "{\"vercode_hide_paytm\":468,\"google_pay_switch\":true}");
        MEContainerActivity wallet = wallet();
        DPActivity page = webPay(env, wallet).get();

        // The order with this merTransNo is marked complete on the server before the page reports
        // success, so the app's check of the order passes.
        env.stub("stub/webpay/complete", "merTransNo", page.getIntent().getStringExtra("merTransNo"));
        payPageSays(page, "success");
        assertTrue(StubEnv.await(page::isFinishing));
        assertEquals(page.getString(R.string.meet_pay_success), ShadowToast.getTextOfLatestToast());
        assertEquals("500", coins(env, user));
        assertTrue(StubEnv.await(() -> wallet.getSupportFragmentManager().findFragmentByTag("PayTypeDialog") == null));
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void aFailedWebPayIsNotCreditedAndTheTryPayFollows() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        remoteConfig(env, FEATURE, "{\"vercode_hide_paytm\":468,\"google_pay_switch\":true}");
        MEContainerActivity wallet = wallet();
        ActivityController<DPActivity> page = webPay(env, wallet);
        payPageSays(page.get(), "failed");
        // A failed status keeps the page open and shows the R.id.success panel with the pay-failed
        // text.
        assertEquals(View.VISIBLE, page.get().findViewById(R.id.success).getVisibility());
        assertEquals(page.get().getString(R.string.meet_pay_failed), text(page.get().getWindow().getDecorView(), R.id.tv_status));

        // The page's word is not enough: the server's order decides.
        env.stub("stub/webpay/complete", "merTransNo", page.get().getIntent().getStringExtra("merTransNo"), "status", "failed");
        payPageSays(page.get(), "success");
        assertTrue(StubEnv.await(page.get()::isFinishing));
        assertEquals(page.get().getString(R.string.meet_pay_check_error), ShadowToast.getTextOfLatestToast());
        assertEquals("0", coins(env, user));

        // Back from the unpaid page, the pay dialog gives way to the try-pay offer.
        page.pause().stop().destroy();
        assertTrue(StubEnv.await(() -> {
            androidx.fragment.app.Fragment tryPay = wallet.getSupportFragmentManager().findFragmentByTag("PayTypeDialog");
            return tryPay != null && tryPay.getView() != null
                    && tryPay.getView().findViewById(R.id.try_pay_layout).getVisibility() == View.VISIBLE;
        }));
    }

    @Test
    public void aPaidUserGetsTheRepurchaseCard() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        MyFragmentTest.ownPurchase(env, user, "inapp", "wemeet499");
        // The AD config enables the offer, using the app_start_show_limit and
        // app_start_show_interval values as given.
        remoteConfig(env, AD, "{\"enable\":true,\"app_start_show_limit\":3,\"app_start_show_interval\":3}");
        MainActivity main = MyFragmentTest.profileTab();
        // The old-user offer has been shown once.
        assertTrue(OldUserRepurchaseDialog.tryShow(main, null, "m_wallet"));
        assertTrue(StubEnv.await(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof OldUserRepurchaseDialog && f.getView() != null)));
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof OldUserRepurchaseDialog)
                .findFirst().get().getView().findViewById(R.id.close).performClick();
        assertTrue(StubEnv.await(() -> main.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof OldUserRepurchaseDialog)));
        main.findViewById(R.id.wallet).performClick();
        MEContainerActivity wallet = nextPage(main);

        // In the wallet, position 1 now holds the offer card, priced $5.99 and labelled "600 x2".
        View offer = card(wallet, 1, "$5.99");
        assertEquals("600 x2", text(offer, R.id.coin_number));
        offer.findViewById(R.id.send_pay).performClick();
        BillingClient.addTestPurchase("inapp", "wemeet599");
        dialog(wallet, "PayTypeDialog").getView().findViewById(R.id.send_btn).performClick();
        // 1700 is the 500 from ownPurchase plus 600 doubled to 1200 from wemeet599.
        assertTrue(StubEnv.await(() -> "1700".equals(coins(env, user))));
        // The offer is bought: its card goes, the packs stay.
        RecyclerView list = wallet.findViewById(R.id.recycler_view);
        // The count returns to the 5 seen in the plain wallet, and position 1 is no longer of
        // REPURCHASE_TYPE.
        assertTrue(StubEnv.await(() -> list.getAdapter().getItemCount() == 5
                && list.getAdapter().getItemViewType(1) != WalletItemTypes.REPURCHASE_TYPE));
    }

    static WebResourceRequest request(String url) {
        // A minimal main-frame GET request with no redirect, gesture or headers; only getUrl
        // carries data to the client.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
