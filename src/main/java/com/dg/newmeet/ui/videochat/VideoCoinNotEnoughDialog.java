/*
 * Shows a fixed-size, non-cancelable dialog offering two coin products when the user lacks coins
 * for a video chat, and routes the purchase result back to the caller's PayCallback. The
 * constructor builds the window and views, then fetches products from the server asynchronously.
 * When they arrive, bindProducts fills two slots and asks BillingManager for store SKU details,
 * whose prices applyStorePrices writes over the server values. Tapping a slot opens PayTypeDialog
 * through PayCallbackHandler, which forwards events, reports stats and, on failure, may hand off
 * to PayRouter through resumePayment. Async callbacks reach the dialog and its host activity only
 * through weak references and skip their work once the dialog is no longer showing.
 */
package com.dg.newmeet.ui.videochat;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.helper.CustomDialog;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PriceConfig;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.ui.my.WalletDialog;
import com.dg.newmeet.utils.CommonConfigUtil;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.vip.pay.PayRouter;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoCoinNotEnoughDialog extends Dialog implements View.OnClickListener {

    /**
     * Tags every stat event and is passed to PayTypeDialog, PayRouter and WalletDialog.
     */
    private final String fromKey;
    private final String prefrom;
    /**
     * Server-ordered list: index 0 fills slot 1 and index 1 fills slot 2; applyStorePrices mutates
     * its price fields in place.
     */
    private List<VipProduct> products;
    /**
     * Ids of the products bound into the slots, sent as the SKU list of the store query; rebuilt
     * on each bind.
     */
    private List<String> productIds = new ArrayList<>();
    private ViewGroup coin1Layout;
    private ViewGroup coin2Layout;
    private TextView coin1Number;
    private TextView coin1Price;
    private TextView coin1RechargeTip;
    private ImageView coin1TipIcon;
    private TextView coin1Discount;
    private TextView coin2Number;
    private TextView coin2Price;
    private TextView coin2RechargeTip;
    private ImageView coin2TipIcon;
    private TextView coin2Discount;


    PayTypeDialog.PayCallback payCallback;
    private String babyId;
    private TextView titleCoinNumber;
    private TextView titleMinNumber;
    // Set once the pay type dialog is ready; the next failure callback is then ignored.
    private boolean suppressFailure = false;
    /**
     * Id read in the constructor and passed to PayRouter.payIfAllowed; set to -1 once PayRouter
     * accepts a hand-off.
     */
    private long requestId;
    /**
     * Weak so the dialog does not keep a finished activity alive; dismiss sets it to null, after
     * which getHostActivity returns null.
     */
    private WeakReference<FragmentActivity> hostActivityRef;
    private WalletDialog walletDialog;

    public VideoCoinNotEnoughDialog(FragmentActivity context, PayTypeDialog.PayCallback callback, String fromKey, String babyId, String prefrom) {
        super(context, R.style.DialogStyle);

        BillingManager.getInstance().queryPurchaseAndConsume();
        // The stored request id is read before the special-offer check may increment it, so this
        // instance keeps the old value.
        requestId = ConfigPrefs.getKepcp(VideoCoinNotEnoughDialog.class.getName());
        if (BenefitRepository.shouldShowSpecialOffer()
                && BenefitRepository.isOfferEnabled()) {
            ConfigPrefs.incrementKepcp(VideoCoinNotEnoughDialog.class.getName());
        }

        setupWindow();
        hostActivityRef = new WeakReference<>(context);
        this.payCallback = callback;
        this.fromKey = fromKey;
        this.prefrom = prefrom;
        this.babyId = babyId;
        // Back presses and outside taps cannot close the dialog, so every exit goes through
        // onClick or a pay callback, which report the result.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.meet_dialog_coin_not_enough);
        bindViews();

        // Asynchronous: the result is applied only if the dialog is showing by then, so show()
        // should follow construction.
        loadProducts();
    }

    /**
     * Fills the two slots from products and starts the store price query; an empty or null list
     * closes the dialog without calling payCallback.
     */
    private void bindProducts() {
        if (products == null || products.isEmpty()) {
            dismiss();
            return;
        }
        // Sets the title price first; with no price config it dismisses and reports onFailed(-1).
        bindPrice();
        VipProduct product1 = products.get(0);
        // Cleared so a second bind does not append duplicate ids to the store query.
        productIds.clear();
        if (product1 != null) {
            productIds.add(product1.productId);
            coin1Number.setText(String.valueOf(product1.coin));
            // The free-VIP tip stays GONE, as set in bindViews, unless vipDay is positive.
            if (product1.vipDay > 0) {
                coin1RechargeTip.setVisibility(View.VISIBLE);
                coin1RechargeTip.setText(MeetApp.getContext().getString(R.string.meet_recharge_coin_free_vip_days,
                        String.valueOf(product1.vipDay)));
            }
            coin1Price.setText(product1.getDisplayPriceText());
            // A discount beats the hot flag: discount 20 shows the discount icon with "20%OFF";
            // discount 0 with hot 1 shows "BEST"; with neither, the badge views keep their layout
            // visibility.
            if (product1.discount > 0) {
                coin1TipIcon.setVisibility(View.VISIBLE);
                coin1Discount.setVisibility(View.VISIBLE);
                coin1TipIcon.setImageResource(R.drawable.meet_vip_item_discount_tip);
                coin1Discount.setText(product1.discount + "%OFF");
            } else if (product1.hot == 1) {
                coin1TipIcon.setVisibility(View.VISIBLE);
                coin1Discount.setVisibility(View.VISIBLE);
                coin1TipIcon.setImageResource(R.drawable.meet_vip_item_best_tip);
                coin1Discount.setText("BEST");
            }
        }
        // With a one-item list, slot 2 keeps its layout defaults and only one id is queried.
        if (products.size() > 1) {
            VipProduct product2 = products.get(1);
            if (product2 != null) {
                productIds.add(product2.productId);
                coin2Number.setText(String.valueOf(product2.coin));
                coin2Price.setText(product2.getDisplayPriceText());
                if (product2.vipDay > 0) {
                    coin2RechargeTip.setVisibility(View.VISIBLE);
                    coin2RechargeTip.setText(MeetApp.getContext().getString(R.string.meet_recharge_coin_free_vip_days,
                            String.valueOf(product2.vipDay)));
                }
                if (product2.discount > 0) {
                    coin2TipIcon.setVisibility(View.VISIBLE);
                    coin2Discount.setVisibility(View.VISIBLE);
                    coin2TipIcon.setImageResource(R.drawable.meet_vip_item_discount_tip);
                    coin2Discount.setText(product2.discount + "%OFF");
                } else if (product2.hot == 1) {
                    coin2TipIcon.setVisibility(View.VISIBLE);
                    coin2Discount.setVisibility(View.VISIBLE);
                    coin2TipIcon.setImageResource(R.drawable.meet_vip_item_best_tip);
                    coin2Discount.setText("BEST");
                }
            }
        }
        // The listener holds the dialog weakly; an OK response is passed to applyStorePrices.
        BillingManager.getInstance().querySkuDetails(BillingClient.SkuType.INAPP, productIds, new PurchaseUpdateListener(this));
    }

    /**
     * A null product reports onFailed(-1); a missing host activity only logs, with no callback.
     */
    private void startPurchase(VipProduct product) {
        if (product == null ) {
            if (payCallback != null) payCallback.onFailed(-1);
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            Logger.debug("VideoCoinNotEnoughDialog", "start pay failed, because the context activity is finished!");
            return;
        }
        // PayCallbackHandler sits between PayTypeDialog and payCallback so failures can be
        // suppressed or handed to PayRouter first.
        PayTypeDialog.showPayDialog(activity, product, this.fromKey, babyId, new PayCallbackHandler(this));
    }

    /**
     * Returns true when PayRouter takes over a pending payment. The final result then
     * reaches payCallback through the listener: toggle on maps to onSuccess, toggle off to
     * onFailed(code).
     */
    private boolean resumePayment(int code) {
        CustomDialog.ToggleListener listener = new CustomDialog.ToggleListener() {
            @Override
            public void onToggle(boolean toggleOn) {
                if (payCallback != null) {
                    if (toggleOn) {
                        payCallback.onSuccess();
                    } else {
                        payCallback.onFailed(code);
                    }
                }
            }
        };

        if (PayRouter.payIfAllowed(requestId, getHostActivity(), listener, this.fromKey)) {
            // From here on, a later hand-off passes -1 rather than the stored id.
            requestId = -1;
            return true;
        }
        return false;
    }

    /**
     * Title shows videoChatPrice from the price config; the unit text is set in both branches.
     */
    private void bindPrice() {
        final PriceConfig priceConfig = CommonConfigUtil.getPriceConfig();
        if (priceConfig != null ) {
            titleCoinNumber.setText(String.valueOf(priceConfig.videoChatPrice));
        } else {
            dismiss();
            if (payCallback != null) {
                payCallback.onFailed(-1);
            }
        }

        titleMinNumber.setText(MeetApp.getContext().getString(R.string.video_price_unit));
    }

    private FragmentActivity getHostActivity() {
        return hostActivityRef != null ? hostActivityRef.get() : null;
    }

    /**
     * Both slots use the same child ids, so each lookup goes through its slot layout rather than
     * the dialog root.
     */
    private void bindViews() {
        coin1Layout = findViewById(R.id.coin1);
        coin2Layout = findViewById(R.id.coin2);
        coin1Layout.setOnClickListener(this);
        coin2Layout.setOnClickListener(this);

        titleCoinNumber = findViewById(R.id.title_coin_number);
        titleMinNumber = findViewById(R.id.title_min_number);

        coin1Layout.findViewById(R.id.iv_coin).setVisibility(View.VISIBLE);
        coin1Number = coin1Layout.findViewById(R.id.coin_number);
        coin1Price = coin1Layout.findViewById(R.id.coin_price);
        coin1Price.setOnClickListener(this);
        coin1RechargeTip = coin1Layout.findViewById(R.id.recharge_tip);
        coin1RechargeTip.setVisibility(View.GONE);

        coin1TipIcon = coin1Layout.findViewById(R.id.tip_icon);
        coin1Discount = coin1Layout.findViewById(R.id.coin_discount);

        coin2Layout.findViewById(R.id.iv_coin).setVisibility(View.VISIBLE);
        coin2Number = coin2Layout.findViewById(R.id.coin_number);
        coin2Price = coin2Layout.findViewById(R.id.coin_price);
        coin2Price.setOnClickListener(this);
        coin2RechargeTip = coin2Layout.findViewById(R.id.recharge_tip);
        coin2RechargeTip.setVisibility(View.GONE);

        coin2TipIcon = coin2Layout.findViewById(R.id.tip_icon);
        coin2Discount = coin2Layout.findViewById(R.id.coin_discount);

        findViewById(R.id.close_icon).setOnClickListener(this);
        findViewById(R.id.tv_more_prodt).setOnClickListener(this);
    }

    /**
     * Sizes the window to 80% of screen width and full height, e.g. a 1080 px screen gives 864 px,
     * centered and dimmed at 0.7.
     */
    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().getLayoutParams();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) (DensityUtils.getScreenWidth() * 0.80F);
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        layoutParams.dimAmount = 0.7F;
        // Assignment replaces all existing window flags with FLAG_DIM_BEHIND alone.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.RGBA_8888;
        window.setAttributes(layoutParams);
    }

    /**
     * Requests run on the io scheduler; results are observed on the main thread because
     * bindProducts touches views.
     */
    private void loadProducts() {
        ApiClient.createService(UserApi.class)
                .getCurrencyByScene("RRECHARGE", ConfigPrefs.getGpCurrency())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<List<VipProduct>>>() {
                    @Override
                    public void onNext(DataResponse<List<VipProduct>> response) {
                        super.onNext(response);
                        // A response arriving after dismissal, or before show(), is dropped.
                        if (!isShowing()) return;
                        // An unsuccessful or empty-data response binds nothing and leaves the
                        // dialog open.
                        if (response != null && response.isSuccess() && (response.data != null)) {
                            products = response.data;
                            bindProducts();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                        if (!isShowing()) return;
                        // A network error closes the dialog without reporting to payCallback.
                        dismiss();
                    }
                });
    }

    /**
     * Copies store price fields onto every product whose productId equals a store entry's getSku(); the
     * first match wins. Products with no match keep the server values. An empty product list
     * closes the dialog, and an empty store list changes nothing.
     */
    public void applyStorePrices(List<SkuDetails> skuDetailsList) {
        if (products == null || products.isEmpty()) {
            dismiss();
            return;
        }
        if (skuDetailsList == null || skuDetailsList.isEmpty()) return;

        for (VipProduct product : products) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (TextUtils.equals(product.productId, skuDetails.getSku())) {
                    product.localizedPrice = skuDetails.getPrice();
                    product.priceMicros = skuDetails.getPriceAmountMicros();
                    product.currency = skuDetails.getPriceCurrencyCode();
                    break;
                }
            }
        }

        // Only the first two products are displayed, so only their price texts are refreshed.
        VipProduct p1 = products.get(0);
        coin1Price.setText(p1.getDisplayPriceText());

        if (products.size() > 1) {
            VipProduct p2 = products.get(1);
            coin2Price.setText(p2.getDisplayPriceText());
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
        hostActivityRef = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_icon:
                // If PayRouter takes over, the caller hears the outcome through the toggle
                // listener, so onFailed is not sent here.
                if (resumePayment(-1)) {
                    dismiss();
                } else if (payCallback != null) {
                    payCallback.onFailed(-1);
                    dismiss();
                }
                break;
            case R.id.coin1:
                // The tapped slot gets the red border and the other the gray one, marking the
                // choice.
                coin1Layout.findViewById(R.id.item_layout).setBackground(MeetApp.getContext().getResources().getDrawable(R.drawable.meet_vip_red_border));
                coin2Layout.findViewById(R.id.item_layout).setBackground(MeetApp.getContext().getResources().getDrawable(R.drawable.meet_vip_gray_border));

                HashMap<String, String> map1 = new HashMap<>();
                map1.put("key_from", fromKey);
                map1.put("k_prefrom", prefrom);
                // order records which slot was tapped: 1 for the first, 2 for the second.
                map1.put("order", String.valueOf(1));

                StatReporter.reportEvent("m_nocoin_dialog", "payitem", map1);

                // Without a loaded product for this slot, the caller is told onFailed(-1) and no
                // pay dialog opens.
                if (products != null && products.size() >= 1) {
                    VipProduct product = products.get(0);
                    startPurchase(product);
                } else {
                    if (payCallback != null) payCallback.onFailed(-1);
                }
                break;
            case R.id.coin2:
                HashMap<String, String> map2 = new HashMap<>();
                map2.put("key_from", fromKey);
                map2.put("k_prefrom", prefrom);
                map2.put("order", String.valueOf(2));

                StatReporter.reportEvent("m_nocoin_dialog", "payitem", map2);

                coin2Layout.findViewById(R.id.item_layout).setBackground(MeetApp.getContext().getDrawable(R.drawable.meet_vip_red_border));
                coin1Layout.findViewById(R.id.item_layout).setBackground(MeetApp.getContext().getDrawable(R.drawable.meet_vip_gray_border));
                // Slot 2 needs at least two products; otherwise it reports onFailed(-1).
                if (products != null && products.size() >= 2) {
                    VipProduct product = products.get(1);
                    startPurchase(product);
                } else {
                    if (payCallback != null) payCallback.onFailed(-1);
                }
                break;
            case R.id.tv_more_prodt:
                // The activity is fetched before dismiss, because dismiss clears the reference the
                // wallet dialog needs.
                FragmentActivity activity = getHostActivity();
                if (activity == null || activity.isFinishing()) return;

                // The wallet receives the same payCallback, so it reports its own result to the
                // caller once this dialog is gone.
                walletDialog = WalletDialog.newInstance(fromKey,babyId,payCallback);
                dismiss();
                walletDialog.show(activity.getSupportFragmentManager(),"wallet_dialog");
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaches the billing listener when the dialog leaves the window.
        BillingManager.getInstance().clearListener();
    }

    @Override
    public void show() {
        // Each show reports one impression event carrying the source keys and babyId.
        super.show();

        HashMap<String, String> map = new HashMap<>();
        map.put("key_from", fromKey);
        map.put("k_prefrom", prefrom);
        map.put("attach_babyid", babyId);

        StatReporter.reportEvent("m_nocoin_dialog", map);
    }

    /**
     * Receives SKU details from BillingManager; holds the dialog weakly so a pending query does
     * not keep it alive.
     */
    private static class PurchaseUpdateListener implements SkuDetailsResponseListener {

        private WeakReference<VideoCoinNotEnoughDialog> dialogRef;

        public PurchaseUpdateListener(VideoCoinNotEnoughDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        private VideoCoinNotEnoughDialog getDialog() {
            return dialogRef != null ? dialogRef.get() : null;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            // Non-OK responses are ignored, so the server prices stay on screen.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                VideoCoinNotEnoughDialog dialog = getDialog();
                // Prices are not applied once the dialog is collected or no longer showing.
                if (dialog == null || !dialog.isShowing()) return;
                dialog.applyStorePrices(list);
            }
        }

    }

    /**
     * Receives PayTypeDialog events, forwards them to the dialog's payCallback and adds stats;
     * every method returns quietly if the dialog has been collected.
     */
    private static class PayCallbackHandler implements PayTypeDialog.PayCallback {

        private WeakReference<VideoCoinNotEnoughDialog> dialogRef;

        PayCallbackHandler(VideoCoinNotEnoughDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        private VideoCoinNotEnoughDialog getDialog2() {
            return dialogRef != null ? dialogRef.get() : null;
        }

        @Override
        public void onPaytmSelected() {
            VideoCoinNotEnoughDialog dialog = getDialog2();
            if (dialog == null) return;
            // Selection events are forwarded before the paytype stat is reported; the dialog stays
            // open.
            if (dialog.payCallback != null) dialog.payCallback.onPaytmSelected();

            HashMap<String, String> map = new HashMap<>();
            map.put("key_from", dialog.fromKey);
            map.put("k_prefrom", dialog.prefrom);
            map.put("paytype", "paytm");

            StatReporter.reportEvent("m_nocoin_dialog", "btn_paytype", map);
        }

        @Override
        public void onGooglePaySelected() {
            VideoCoinNotEnoughDialog dialog = getDialog2();
            if (dialog == null) return;
            if (dialog.payCallback != null) dialog.payCallback.onGooglePaySelected();

            HashMap<String, String> map = new HashMap<>();
            map.put("key_from", dialog.fromKey);
            map.put("k_prefrom", dialog.prefrom);
            map.put("paytype", "gppay");

            StatReporter.reportEvent("m_nocoin_dialog", "btn_paytype", map);
        }

        @Override
        public void onPaymentReady() {
            VideoCoinNotEnoughDialog dialog = getDialog2();
            if (dialog == null) return;
            // Arms a one-shot flag that makes the next onFailed a no-op.
            dialog.suppressFailure = true;
        }

        @Override
        public void onFailed(int error) {
            VideoCoinNotEnoughDialog dialog = getDialog2();
            if (dialog == null) return;
            // After onPaymentReady, onFailed(3) only clears the flag; a second onFailed(3) goes on
            // to resumePayment.
            if (dialog.suppressFailure) {
                dialog.suppressFailure = false;
                return;
            }
            // When PayRouter accepts, the dialog stays open and the result arrives through its
            // listener; otherwise the error is forwarded and the dialog closes.
            if (!dialog.resumePayment(error)) {
                if (dialog.payCallback != null) dialog.payCallback.onFailed(error);
                dialog.dismiss();
            }
        }

        @Override
        public void onSuccess() {
            VideoCoinNotEnoughDialog dialog = getDialog2();
            if (dialog == null) return;
            // The success stat and dismiss only run when a caller callback exists.
            if (dialog.payCallback != null) {
                dialog.payCallback.onSuccess();

                HashMap<String, String> map = new HashMap<>();
                map.put("key_from", dialog.fromKey);
                map.put("k_prefrom", dialog.prefrom);
                map.put("attach_babyid", dialog.babyId);

                StatReporter.reportAction("m_nocoin_dialog", "paysuccess", map);
                dialog.dismiss();

            }
        }

    }
}
