/*
 * Offers a single coin pack for purchase during a video chat and hands the payment itself to
 * PayTypeDialog. The constructor requests the WRECHARGE scene's products from the server.
 * ProductsCallback stores the list, and bindProducts fills the card from the first product, then
 * asks BillingManager for store SKU details so updatePrices can show the localized price. Tapping
 * the card runs startPay, and PayCallback relays the pay-type choice, readiness, failure or
 * success to the caller's callback while reporting stats. Every async callback holds the dialog
 * through a WeakReference, and the dialog closes itself when the product list is missing, empty or
 * fails to load.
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

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.ui.my.WalletDialog;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RechargeDialog extends Dialog implements View.OnClickListener {


    private ViewGroup coinContainer;
    private TextView coinNumberView;
    private TextView priceView;
    private TextView tipView;
    private TextView priceDescView;
    /**
     * Only ProductsCallback fills this list, so it is null until the server replies. Only index 0
     * is ever shown or bought from this dialog.
     */
    private List<VipProduct> products;
    /**
     * PayCallback sets this to "paytm" or "gppay" when the user picks a method, and onSuccess
     * reads it for stats. It stays null if no method was picked.
     */
    private String payType;
    /**
     * dismiss sets this to null, so getActivity returns null afterwards and neither startPay nor
     * the wallet button can open anything from a closed dialog.
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * The caller's callback, which may be null. When it is null, PayCallback failures and
     * successes do not close the dialog, and the close icon does nothing.
     */
    PayTypeDialog.PayCallback callback;
    private WalletDialog moreProductsDialog;
    private ImageView hotIconView;
    private TextView discountView;

    /**
     * bindProducts rebuilds this list each time, and it holds at most the first product's id,
     * which is the only SKU queried from the store.
     */
    private List<String> productIds = new ArrayList<>();
    private VipProduct selectedProduct;
    private final String fromSource;
    private String orderTag;

    /**
     * Every construction calls queryPurchaseAndConsume before any product loads. With back presses
     * and outside taps disabled, only the dialog's own buttons and callbacks can close it. The
     * views are bound before loadProducts starts the request, so the reply always finds them
     * ready.
     */
    public RechargeDialog(FragmentActivity activity, PayTypeDialog.PayCallback callback, String source, String orderTag) {
        super(activity, R.style.DialogStyle);
        BillingManager.getInstance().queryPurchaseAndConsume();
        setupWindow();
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.fromSource = source;
        this.orderTag = orderTag;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.meet_dialog_recharge);

        initViews();
        loadProducts();
    }



    private void bindProducts() {
        // A null or empty product list closes the dialog and nothing can be bought.
        if (products == null || products.isEmpty()) {
            dismiss();
            return;
        }
        VipProduct product1 = products.get(0);
        productIds.clear();
        if (product1 != null) {
            priceView.setText(product1.getDisplayPriceText());
            productIds.add(product1.productId);
            coinNumberView.setText(String.valueOf(product1.coin));
            // A positive discount takes precedence over hot and shows the discount icon with a
            // two-line label; for example, 30 becomes "30%\noff". hot == 1 shows the best icon,
            // and otherwise both badges are hidden. The hot branch leaves discountView as it was,
            // and tipView is only ever made visible.
            if(product1.discount > 0){
                hotIconView.setVisibility(View.VISIBLE);
                hotIconView.setImageResource(R.drawable.meet_vip_discount_icon);
                discountView.setVisibility(View.VISIBLE);
                discountView.setText(product1.discount+"%\noff");
            }else if(product1.hot == 1){
                hotIconView.setVisibility(View.VISIBLE);
                hotIconView.setImageResource(R.drawable.meet_vip_best_icon);
            }else {
                discountView.setVisibility(View.GONE);
                hotIconView.setVisibility(View.GONE);
            }
            if(product1.vipDay > 0){
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(MeetApp.getContext().getString(R.string.meet_recharge_coin_free_vip_days,String.valueOf(product1.vipDay)));
            }
        }
        // The "inapp" query carries only the first product's id, and its reply reaches
        // updatePrices through ProductDetailsListener.
        BillingManager.getInstance().querySkuDetails("inapp", productIds, new ProductDetailsListener(this));
    }

    // Listeners hold the dialog weakly so pending callbacks do not keep it alive.
    private static class ProductDetailsListener implements SkuDetailsResponseListener {

        private WeakReference<RechargeDialog> ownerRef;

        public ProductDetailsListener(RechargeDialog owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        private RechargeDialog getOwner() {
            return ownerRef != null ? ownerRef.get() : null;
        }


        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         List<SkuDetails> list) {
            // Response code 0 is the billing library's OK code. Any other code leaves the
            // server-supplied price in place, and a reply that arrives after the dialog is
            // collected or hidden is dropped.
            if (billingResult.getResponseCode() == 0) {
                RechargeDialog owner = getOwner();
                if (owner == null || !owner.isShowing()) {
                    return;
                }
                owner.updatePrices(list);
            }
        }
    }

    private void startPay(VipProduct product) {
        // A null product reports failure code -1 to the caller without closing the dialog.
        if (product == null) {
            if (callback != null) {
                callback.onFailed(-1);
            }
            return;
        }
        FragmentActivity ownerActivity = getActivity();
        // After dismiss has cleared the reference, a late tap only logs a message and returns.
        if (ownerActivity == null) {
            Logger.debug("RechargeDialog", "start pay failed, because the context activity is finished!");
            return;
        }
        // The product is stored before PayTypeDialog opens so that onSuccess can report its id and
        // price.
        selectedProduct = product;
        PayTypeDialog.showWithBabyId(ownerActivity, product, fromSource, orderTag, new PayCallback(this));
    }

    private FragmentActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    private void initViews() {
        coinContainer = (ViewGroup) findViewById(R.id.coin1);
        coinContainer.setOnClickListener(this);
        tipView = (TextView) findViewById(R.id.recharge_tip);
        priceDescView = (TextView) findViewById(R.id.price_desc);
        priceDescView.setText(MeetApp.getContext().getString(R.string.video_recharge_tip, 2));
        coinNumberView = (TextView) findViewById(R.id.coin1_coin_number);
        priceView = (TextView) findViewById(R.id.coin1_price);
        priceView.setOnClickListener(this);
        discountView = (TextView) findViewById(R.id.discount_tv);
        hotIconView = (ImageView) findViewById(R.id.hot_icon);
        findViewById(R.id.close_icon).setOnClickListener(this);
        findViewById(R.id.tv_more_prodt).setOnClickListener(this);
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().getLayoutParams();
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 80% of the screen width, for example 864 px on a 1080 px screen.
        // MATCH_PARENT makes the window span the full screen height.
        params.width = (int) (DensityUtils.getScreenWidth() * 0.8f);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.dimAmount = 0.7f;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.RGBA_8888;
        window.setAttributes(params);
    }

    private void loadProducts() {
        // The reply is observed on the main thread so that ProductsCallback can update views
        // directly.
        ApiClient.createService(UserApi.class).getCurrencyByScene("WRECHARGE",ConfigPrefs.getGpCurrency())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProductsCallback(this));
    }

    private static class ProductsCallback extends NoOpObserver<DataResponse<List<VipProduct>>> {

        private WeakReference<RechargeDialog> ownerRef;

        ProductsCallback(RechargeDialog dialog) {
            this.ownerRef = new WeakReference<>(dialog);
        }

        private RechargeDialog getOwner() {
            return ownerRef != null ? ownerRef.get() : null;
        }

        @Override
        public void onNext(DataResponse<List<VipProduct>> response) {
            super.onNext(response);
            RechargeDialog owner = getOwner();
            if (owner == null) {
                return;
            }
            // A null response, an unsuccessful one or null data closes the dialog. An empty list
            // is passed on, and bindProducts closes the dialog for it.
            if (response == null || !response.isSuccess() || response.data == null) {
                owner.dismiss();
            } else {
                owner.products = response.data;
                owner.bindProducts();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            RechargeDialog owner = getOwner();
            if (owner == null) {
                return;
            }
            owner.dismiss();
        }
    }

    /**
     * Matches store details to products by product id and copies the localized price, micros and
     * currency code onto each matching VipProduct. It then redraws only the first product's price.
     * A null or empty details list changes nothing, while a missing product list closes the
     * dialog.
     */
    public void updatePrices(List<SkuDetails> details) {
        if (products == null || products.isEmpty()) {
            dismiss();
            return;
        }
        if (details != null && !details.isEmpty()) {
            for (VipProduct product : products) {
                for (SkuDetails detail : details) {
                    if (TextUtils.equals(product.productId, detail.getSku())) {
                        product.localizedPrice = detail.getPrice();
                        product.priceMicros = detail.getPriceAmountMicros();
                        product.currency = detail.getPriceCurrencyCode();
                        // The loop stops at the first SKU with the same id, and products without a
                        // match keep their server prices.
                        break;
                    }
                }
            }
            final VipProduct product = products.get(0);
            priceView.setText(product.getDisplayPriceText());
        }
    }

    private static class PayCallback implements PayTypeDialog.PayCallback {

        private WeakReference<RechargeDialog> ownerRef;

        PayCallback(RechargeDialog dialog) {
            this.ownerRef = new WeakReference<>(dialog);
        }

        private RechargeDialog getOwner() {
            return ownerRef != null ? ownerRef.get() : null;
        }

        @Override
        public void onPaytmSelected() {
            RechargeDialog owner = getOwner();
            if (owner == null) {
                return;
            }
            // Each handler forwards to the caller's callback first and then records the pay type
            // and stats on the owner.
            if (owner.callback != null) {
                owner.callback.onPaytmSelected();
            }
            owner.payType = "paytm";
            Map<String, String> args = new HashMap<>();
            args.put("key_from", owner.fromSource);
            args.put("paytype", "paytm");
            StatReporter.reportAction("m_video_recharge_alert", "btn_paytype", args);
        }


        @Override
        public void onGooglePaySelected() {
            RechargeDialog owner = getOwner();
            if (owner == null) {
                return;
            }
            if (owner.callback != null) {
                owner.callback.onGooglePaySelected();
            }
            owner.payType = "gppay";
            Map<String, String> args = new HashMap<>();
            args.put("key_from", owner.fromSource);
            args.put("paytype", "gppay");
            StatReporter.reportAction("m_video_recharge_alert", "btn_paytype", args);
        }

        @Override
        public void onPaymentReady() {
            RechargeDialog owner = getOwner();
            if (owner != null && owner.callback != null) {
                owner.callback.onPaymentReady();
            }
        }


        @Override
        public void onFailed(int statusCode) {
            RechargeDialog owner = getOwner();
            if (owner == null) {
                return;
            }
            // The dialog closes only when a caller callback exists.
            if (owner.callback != null) {
                owner.callback.onFailed(statusCode);
                owner.dismiss();
            }
        }

        @Override
        public void onSuccess() {
            RechargeDialog owner = getOwner();
            if (owner == null) {
                return;
            }
            Map<String, String> args = new HashMap<>();
            args.put("key_from", owner.fromSource);
            args.put("paytype", owner.payType);
            // PayCallback is created only in startPay, after selectedProduct has been set, so
            // selectedProduct is non-null here.
            args.put("prod_id", owner.selectedProduct.productId);
            args.put("price", owner.selectedProduct.getDisplayPriceText());
            StatReporter.reportAction("m_video_recharge_alert", "paysuccess", args);
            if (owner.callback != null) {
                owner.callback.onSuccess();
                owner.dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // Closing the dialog first and then clearing the activity reference stops later pay or
        // wallet steps from starting from this closed dialog.
        super.dismiss();
        activityRef = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coin1:
                // A card tap highlights the card with the red border and reports order 1. It then
                // pays for the first product, or reports -1 if the products have not loaded yet.
                coinContainer.setBackground(MeetApp.getContext().getResources().getDrawable(R.drawable.meet_vip_red_border));
                Map<String, String> args = new HashMap<>();
                args.put("key_from", fromSource);
                args.put("order", String.valueOf(1));
                StatReporter.reportAction("m_video_recharge_alert", "payitem", args);
                if(products != null&& products.size() >= 1){
                    startPay(products.get(0));
                }else {
                    if (callback != null) {
                        callback.onFailed(-1);
                    }
                }
                break;
            // With a null callback this case does nothing, so the dialog stays open.
            case R.id.close_icon:
                if (callback != null) {
                    callback.onFailed(-1);
                    dismiss();
                }
                break;
            case R.id.tv_more_prodt:
                FragmentActivity ownerActivity = getActivity();
                if (ownerActivity != null && !ownerActivity.isFinishing()) {

                    // The same source, tag and callback are passed to WalletDialog, so payment
                    // results from the wallet reach the caller after this dialog has closed. The
                    // moreitem stat is reported even when the activity is gone and no wallet
                    // opens.
                    moreProductsDialog = WalletDialog.newInstance(fromSource,orderTag,callback);
                    moreProductsDialog.show(ownerActivity.getSupportFragmentManager(), "wallet_dialog");
                    dismiss();
                }
                StatReporter.reportAction("m_video_recharge_alert", "moreitem", new HashMap());
                break;
        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each detach of the dialog window calls clearListener on the shared BillingManager
        // instance.
        BillingManager.getInstance().clearListener();
    }

    @Override
    public void show() {
        super.show();
        Map<String, String> args = new HashMap<>();
        args.put("key_from", fromSource);
        // Each show reports the source the dialog was opened from.
        StatReporter.reportShow("m_video_recharge_alert", args);
    }
}
