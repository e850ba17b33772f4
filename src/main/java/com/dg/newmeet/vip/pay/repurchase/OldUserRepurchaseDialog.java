/*
 * Shows a full-screen dialog, closable only by its close button or a successful purchase, that
 * sells the one-free product. It observes the shared product LiveData, binds the first product's
 * server price, then asks BillingManager for store SKU details and rebinds with the store's local
 * price. Tapping pay opens PayTypeDialog; on success it marks the purchase complete in
 * RepurchaseManager, dismisses, starts LoginActivity and reports analytics. The static entry
 * points share the canShowDialog gate, and the show-tracking preferences are written only once the
 * dialog actually appears. On dismiss the caller's ToggleListener learns whether a purchase
 * succeeded.
 */
package com.dg.newmeet.vip.pay.repurchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.AppStartAdConfig;
import com.dg.newmeet.im.helper.CustomDialog.ShowListener;
import com.dg.newmeet.im.helper.CustomDialog.ToggleListener;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.ui.my.MyPageUtils;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.ui.my.PayTypeDialog.PayCallback;
import com.dg.newmeet.vip.pay.PayAnalytics;
import com.videochat.livechat.wemeet.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 老用户复购弹窗。
 */
public class OldUserRepurchaseDialog extends DialogFragment {

    private TextView payBtnPriceText;
    private TextView newPriceText;
    private TextView originalPriceText;
    private TextView discountText;
    private View payButton;

    private RepurchaseViewModel viewModel;
    private ToggleListener payResultListener;
    private ShowListener showListener;
    private PayCallback purchaseCallback;
    /**
     * Stays empty unless a non-empty source is passed; it is sent as "key_from" with every event
     * this dialog reports.
     */
    private String fromSource = "";
    /**
     * Set true only in PayCallback.onSuccess and handed to payResultListener when the dialog is
     * dismissed.
     */
    private boolean purchased = false;

    // 以弱引用持有弹窗，查询返回时弹窗仍在才刷新价格
    private static class PurchaseQueryCallback implements SkuDetailsResponseListener {

        private final VipProduct product;
        private WeakReference<OldUserRepurchaseDialog> dialogRef;

        public PurchaseQueryCallback(VipProduct product, OldUserRepurchaseDialog dialog) {
            this.product = product;
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetails) {
            // The fragment must still be added, so a SKU response that arrives after dismissal
            // does not write to views.
            if (dialogRef.get() != null && dialogRef.get().isAdded()) {
                dialogRef.get().applyBillingDetails(product, skuDetails);
            }
        }
    }

    /**
     * Returns true as soon as the show is requested; the two preference flags are written only in
     * the show listener, so a dialog that never reaches onShow leaves them unset.
     */
    public static boolean tryShow(FragmentActivity activity, ToggleListener payResultListener, String fromSource) {
        if (canShowDialog(activity)) {
            showDialog(activity, activity.getSupportFragmentManager(), payResultListener, dialogInterface -> {
                RepurchasePrefs.markAutoShowEnabled();
                RepurchasePrefs.markFirstShownDone();
            }, fromSource);
            return true;
        }
        return false;
    }

    // 受最大展示次数与最小间隔（小时）限制
    public static boolean tryShowWithLimit(FragmentActivity activity, ToggleListener payResultListener, String source) {
        if (canShowDialog(activity)) {
            AppStartAdConfig config = RepurchasePrefs.getPayConfig();
            int shownCount = RepurchasePrefs.getShowCount();
            // The count check comes first: with a limit of 3 and a stored count of 3 it returns
            // false without looking at time.
            if (shownCount >= config.appStartShowLimit) {
                return false;
            }

            long lastShowTime = RepurchasePrefs.getLastShowTime();
            long now = System.currentTimeMillis();

            // The interval is in hours and 3.6E06 is milliseconds per hour, so an interval of 2
            // needs 7,200,000 ms since the last show. With no saved time getLastShowTime returns
            // 0, so the first limited show passes the time check.
            if (now - lastShowTime >= config.appStartShowInterval * 3.6E06F) {
                showDialog(activity, activity.getSupportFragmentManager(), payResultListener, dialog -> {
                    // shownCount was read before showing; the incremented count and the timestamp
                    // are saved only when the dialog actually appears.
                    RepurchasePrefs.saveRepurchaseCount(shownCount + 1);
                    RepurchasePrefs.saveLastShowTime();
                }, source);
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.meet_dialog_old_user_repurchase, container, false);
        // The view model is scoped to this fragment, but the LiveData it returns belongs to the
        // RepurchaseManager singleton.
        viewModel = ViewModelProviders.of(this).get(RepurchaseViewModel.class);
        initViews(dialogView);
        return dialogView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            super.onActivityCreated(savedInstanceState);
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // requestFeature must run before the dialog's content view is set, which
        // super.onActivityCreated does for a DialogFragment, so it has to come first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        // A fully transparent window background lets the layout draw its own shape, with a 0.7 dim
        // behind it and the window sized to the whole display.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        params.dimAmount = 0.7f;
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        window.setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Returning true only for the back key consumes it, so back neither cancels nor dismisses;
        // other keys are passed on.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Each time the dialog appears it reports a show event, then runs the caller's
        // ShowListener, which is where the entry points write their preferences.
        dialog.setOnShowListener(dialogInterface -> {
            trackDialogShown();
            if (showListener != null) {
                showListener.onShow(dialogInterface);
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (payResultListener != null) {
            // Called on every dismissal, including the close button, with false unless a purchase
            // succeeded; the listener is cleared afterwards so it fires once.
            payResultListener.onToggle(purchased);
        }
        payResultListener = null;
        purchaseCallback = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        payResultListener = null;
        purchaseCallback = null;
        super.onDestroy();
    }

    /**
     * Setters run only for non-null or non-empty values so the field defaults stay in place; the
     * class name serves as the fragment tag.
     */
    private static void showDialog(FragmentActivity activity, FragmentManager fragmentManager, ToggleListener payResultListener, ShowListener showListener, String fromSource) {
        OldUserRepurchaseDialog dialog = new OldUserRepurchaseDialog();
        if (payResultListener != null) {
            dialog.setPayResultListener(payResultListener);
        }
        if (showListener != null) {
            dialog.setShowListener(showListener);
        }
        if (!TextUtils.isEmpty(fromSource)) {
            dialog.setFromSource(fromSource);
        }
        dialog.show(fragmentManager, OldUserRepurchaseDialog.class.getName());
    }

    /**
     * A null or empty result leaves the server price on screen. On the first SKU whose id matches
     * productId, the VipProduct is updated in place, the same object held in the LiveData list,
     * and the views are rebound.
     */
    private void applyBillingDetails(VipProduct product, List<SkuDetails> skuDetails) {
        if (skuDetails == null || skuDetails.isEmpty()) {
            return;
        }
        for (SkuDetails skuDetail : skuDetails) {
            if (TextUtils.equals(product.productId, skuDetail.getSku())) {
                product.formatLocalPrice(skuDetail.getPriceCurrencyCode(), skuDetail.getPriceAmountMicros());
                product.localizedPrice = skuDetail.getPrice();
                product.priceMicros = skuDetail.getPriceAmountMicros();
                product.currency = skuDetail.getPriceCurrencyCode();
                bindProductView(product);
                return;
            }
        }
    }

    private void bindProductView(VipProduct product) {
        payBtnPriceText.setText(R.string.meet_dialog_freeone_benefit_btn);
        newPriceText.setText(product.getDisplayPriceText());
        // Shows half of the coin count followed by " x2"; for example coin 200 gives "100 x2".
        discountText.setText(String.valueOf(product.coin / 2).concat(" x2"));
        // OR-ing in the strike-through flag keeps the text view's existing paint flags.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceText.setText(product.getDisplayPrice());
    }

    private static boolean canShowDialog(FragmentActivity activity) {
        if (!RepurchasePrefs.isRepurchaseEnabled()) {
            return false;
        }
        // Checks run in order: remote switch, a live activity, then no saved state, because
        // showing a fragment after state is saved throws IllegalStateException.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return !activity.getSupportFragmentManager().isStateSaved();
    }

    private static boolean isBlocked() {
        return false;
    }

    private void initViews(View dialogView) {
        payButton = dialogView.findViewById(R.id.pay);
        payBtnPriceText = dialogView.findViewById(R.id.pay_btn_price);
        newPriceText = dialogView.findViewById(R.id.new_price);
        originalPriceText = dialogView.findViewById(R.id.original_price);
        discountText = dialogView.findViewById(R.id.discount);

        observeProducts();
        // dismissAllowingStateLoss lets the close button work even after the activity's state has
        // been saved.
        dialogView.findViewById(R.id.close).setOnClickListener(view -> dismissAllowingStateLoss());
    }

    private void observeProducts() {
        // Bound to the view lifecycle, so the observer is removed when the dialog's view is
        // destroyed; the latest stored value is delivered immediately on subscription.
        viewModel.getOneFreeProducts().observe(getViewLifecycleOwner(), response -> {
            if (response == null) {
                return;
            }
            Resource.Status status = response.getStatus();
            if (status == Resource.Status.LOADING) {
                // The pay button stays disabled while loading so no purchase starts without a
                // product.
                payButton.setEnabled(false);
                payBtnPriceText.setText(R.string.loading);
            } else if (status == Resource.Status.SUCCESS) {
                List<VipProduct> products = response.getData();
                if (products == null || products.isEmpty()) {
                    showLoadError();
                    return;
                }
                // Only the first product in the list is offered.
                VipProduct product = products.get(0);
                bindProductView(product);
                // The server price is shown first; the billing query may later replace it with the
                // store's localized price.
                queryBillingProduct(product);
                // The click listener is replaced on each successful load, so it always buys the
                // latest bound product.
                payButton.setOnClickListener(view -> startPurchase(product));
                payButton.setEnabled(true);
            } else if (status == Resource.Status.ERROR) {
                showLoadError();
            }
        });
    }

    private void queryBillingProduct(VipProduct product) {
        // Queries the single product id as an in-app SKU, and the callback holds this dialog only
        // weakly.
        BillingManager.getInstance().querySkuDetails("inapp", Collections.singletonList(product.productId), new PurchaseQueryCallback(product, this));
    }

    private void showLoadError() {
        Toast.makeText(getContext(), R.string.click_to_refresh, Toast.LENGTH_SHORT).show();
        // Retry subscribes again through observeProducts; getProducts starts a new fetch only when
        // the stored value is missing or an ERROR.
        payButton.setOnClickListener(view -> observeProducts());
        payButton.setEnabled(true);
        payBtnPriceText.setText(R.string.meet_network_error_retry_btn);
    }

    private void startPurchase(VipProduct product) {
        trackEntryClick();
        if (isBlocked()) {
            return;
        }
        // Built once on the first tap and reused for later taps; it reads fromSource when each
        // event fires.
        if (purchaseCallback == null) {
            purchaseCallback = new PayCallback() {
                @Override
                public void onPaytmSelected() {
                    PayAnalytics.trackPaytmTypeClick("m_freeone_benefit", fromSource);
                }

                @Override
                public void onGooglePaySelected() {
                    PayAnalytics.trackGpPayTypeClick("m_freeone_benefit", fromSource);
                }

                @Override
                public void onPaymentReady() {
                    MyPageUtils.bindFooter(this);
                }

                @Override
                public void onFailed(int errorCode) {

                }

                @Override
                public void onSuccess() {
                    // purchased must be set before dismissing so onDismiss reports true to the
                    // caller.
                    purchased = true;
                    if (isVisible()) {
                        dismissAllowingStateLoss();
                    }
                    // This writes the completion flag and sets wemeet599Double, so PayRouter's
                    // repurchase conditions no longer match this user.
                    RepurchaseManager.getInstance().onPurchaseCompleted();
                    Activity activity = getActivity();
                    // LoginActivity is started only if the host activity is still present and not
                    // finishing.
                    if (activity != null && !activity.isFinishing()) {
                        LoginActivity.start(activity);
                    }
                    PayAnalytics.trackPaySuccess("m_freeone_benefit", fromSource);
                    PayAnalytics.trackPayEvent("freeone_pay_success", fromSource);
                }
            };
        }
        PayTypeDialog.showWithTry(getActivity(), product, purchaseCallback, true);
    }

    private void setPayResultListener(ToggleListener listener) {
        payResultListener = listener;
    }

    private void setShowListener(ShowListener listener) {
        showListener = listener;
    }

    private void setFromSource(String from) {
        fromSource = from;
    }

    private void trackEntryClick() {
        PayAnalytics.trackPayClick("m_freeone_benefit", fromSource);
    }

    private void trackDialogShown() {
        // Reports a show for the same "m_freeone_benefit" page used by the click and success
        // events.
        Map<String, String> params = new HashMap<>();
        params.put("key_from", fromSource);
        StatReporter.reportShow("m_freeone_benefit", params);
    }
}
