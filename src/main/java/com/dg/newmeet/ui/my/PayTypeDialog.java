/*
 * Bottom-sheet payment dialog that sells one VipProduct either through Google Play Billing or
 * through a server-created Paytm order opened in DPActivity. The static show methods put the
 * product, source page and baby id into the fragment arguments, and set the callback, try mode and
 * refresh flag directly on the instance; onCreate reads the arguments back and registers with
 * EventBus. The Google Play path runs querySkuDetails, then launchPurchaseFlow, then server
 * verification, then consume or acknowledge. Each BillingManager step is answered by a weakly held
 * listener that calls back into the dialog only while it is still added. The Paytm path completes
 * when an Integer 4 event arrives while paytmPending is set. Success reaches the PayCallback
 * through handlePaySuccess and Google Play failures through notifyFailed, and a normal dialog that
 * closes without a payment may open a second copy in try mode from onDestroy.
 */
package com.dg.newmeet.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.FeatureConfig;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ServerException;
import com.dg.newmeet.network.api.PayApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PaymentOrder;
import com.dg.newmeet.network.response.PurchaseInfo;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.utils.AdvertisingIdCache;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.LocaleUtils;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.dg.newmeet.vip.state.VipStateManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.timmy.tdialog.TDialog;
import com.videochat.livechat.wemeet.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayTypeDialog extends BottomSheetDialogFragment {
    private static final String TAG = "PayDialog";
    /**
     * Normal mode shows the product with a Google Pay / Paytm choice; try mode shows only the
     * Paytm tile and is set solely by showTryPayIfEligible through setDialogType.
     */
    private static final String DIALOG_TYPE_NORMAL = "type_normal";
    private static final String DIALOG_TYPE_TRY = "type_try";
    /**
     * Deserialized from the arguments in onCreate and read by every pay and logging method.
     */
    private VipProduct product;
    /**
     * When true, handlePaySuccess skips the BenefitRepository session resets; set by
     * showForSubscription and, at the caller's choice, by showWithTryPay.
     */
    private boolean skipRefresh;
    /**
     * Existing Google Play subscription, set only by showForSubscription; for subscription
     * products it stops startGooglePay with a toast, and it lets an empty purchase list count as
     * success.
     */
    private PurchaseInfo subscription;
    /**
     * Either gppay or paytm, set when a flow starts and sent as the paytype field of pay events;
     * it stays null until a flow starts.
     */
    private String payType;
    /**
     * True from startPaytmPay until startGooglePay clears it; onEvent acts on an Integer 4 success
     * event only while it is set.
     */
    private boolean paytmPending = false;
    /**
     * Set in the normal branch of onViewCreated when telephony, the config threshold and the
     * currency all allow Paytm; it picks the default method and gates the try-mode follow-up.
     */
    private boolean paytmEligible;
    /**
     * Whether product.currency is listed in R.array.gp_currency; onDestroy checks for a try-mode
     * follow-up only when this is true, and it stays false in try mode because only the normal
     * branch computes it.
     */
    private boolean currencySupported = false;
    /**
     * Kept as other unless onCreate finds a non-empty from_page argument.
     */
    private String fromPage = "other";
    private String babyId;
    /**
     * Set by handlePaySuccess so that onDestroy does not offer the try dialog after a completed
     * payment.
     */
    private boolean paySucceeded;
    private PayCallback callback;
    private String dialogType = DIALOG_TYPE_NORMAL;
    /**
     * Built lazily by showLoading and reused for every later flow of this dialog instance.
     */
    private TDialog loadingDialog;
    /**
     * 默认不支持
     */
    private boolean tryEnabled;

    // Static Factory

    public static void showWithTry(FragmentActivity activity, VipProduct product, PayCallback callback, boolean tryPay) {
        // fromPage is null here, so onCreate keeps the default value other.
        showFromPage(activity, product, null, callback, tryPay);
    }

    public static void showDefault(FragmentActivity activity, VipProduct product, PayCallback callback) {
        // Same as showWithTry with tryPay false, so onDestroy never offers try mode for this
        // dialog.
        showFromPage(activity, product, null, callback, false);
    }

    public static void showForSubscription(FragmentActivity activity, VipProduct product, PurchaseInfo subscription,
                             String fromPage, String babyId, PayCallback callback) {
        // Opens the dialog with an existing subscription attached; try mode is allowed, and
        // skipRefresh leaves the BenefitRepository flags untouched on success.
        PayTypeDialog dialog = newInstance(product, fromPage, babyId, callback);
        dialog.setSubscription(subscription);
        dialog.setTryEnabled(true);
        dialog.setSkipRefresh(true);
        dialog.show(activity.getSupportFragmentManager(), PayTypeDialog.class.getSimpleName());
    }

    public static void showFromPage(FragmentActivity activity, VipProduct product, String fromPage,
                             PayCallback callback, boolean tryPay) {
        PayTypeDialog dialog = newInstance(product, fromPage, callback);
        dialog.setTryEnabled(tryPay);
        dialog.show(activity.getSupportFragmentManager(), PayTypeDialog.class.getSimpleName());
    }

    public static void showWithTryPay(FragmentActivity activity, VipProduct product, String fromPage, String babyId,
                             PayCallback callback, boolean skipRefresh) {
        // The caller chooses skipRefresh here; showPayDialog passes false.
        PayTypeDialog dialog = newInstance(product, fromPage, babyId, callback);
        dialog.setTryEnabled(true);
        dialog.setSkipRefresh(skipRefresh);
        dialog.show(activity.getSupportFragmentManager(), PayTypeDialog.class.getSimpleName());
    }

    public static void showWithBabyId(FragmentActivity activity, VipProduct product, String fromPage, String babyId,
                              PayCallback callback) {
        // Neither tryEnabled nor skipRefresh is set, so both keep their false defaults.
        PayTypeDialog dialog = newInstance(product, fromPage, babyId, callback);
        dialog.show(activity.getSupportFragmentManager(), PayTypeDialog.class.getSimpleName());
    }

    public static void showPayDialog(FragmentActivity activity, VipProduct product, String fromPage, String babyId,
                                     PayCallback callback) {
        showWithTryPay(activity, product, fromPage, babyId, callback, false);
    }

    /**
     * onPaymentReady fires only when Paytm is offered. One selection method fires once at view
     * creation and again on each user switch. onSuccess fires on any completed payment, and
     * onFailed receives a billing response code or -1.
     */
    public interface PayCallback {
        void onSuccess();

        void onPaymentReady();

        void onFailed(int errorCode);

        void onPaytmSelected();

        void onGooglePaySelected();
    }



    /**
     * onSuccess stays abstract. onPaymentReady defers to MyPageUtils, and the other methods
     * do nothing.
     */
    public abstract static class PayCallbackAdapter implements PayCallback {
        @Override
        public void onPaymentReady() {
            MyPageUtils.bindFooter(this);
        }

        @Override
        public void onFailed(int code) {
        }

        @Override
        public void onPaytmSelected() {
        }

        @Override
        public void onGooglePaySelected() {
        }
    }


    // Private Static Factory Methods

    private static PayTypeDialog newInstance(VipProduct product, String fromPage,
                                             PayCallback callback) {
        return newInstance(product, fromPage, null, callback);
    }

    private static PayTypeDialog newInstance(VipProduct product, String fromPage,
                                             String babyId, PayCallback callback) {
        // Only serializable data goes into the arguments; the callback lives on this instance
        // alone, and every use of it checks for null.
        Bundle args = new Bundle();
        args.putSerializable(VipProduct.class.getSimpleName(), product);
        args.putString("from_page", fromPage);
        args.putString("attach_babyid", babyId);
        PayTypeDialog dialog = new PayTypeDialog();
        dialog.setArguments(args);
        dialog.setCallback(callback);
        return dialog;
    }

    private void setSubscription(PurchaseInfo subscription) {
        this.subscription = subscription;
    }

    private void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    // Dialog Setup

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must have been set by newInstance, because getArguments is dereferenced
        // without a null check.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // setStyle has to run before the dialog is created so the BottomSheetDialog theme applies
        // to it.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog);
        product = (VipProduct) args.getSerializable(VipProduct.class.getSimpleName());
        if (!TextUtils.isEmpty(args.getString("from_page"))) {
            fromPage = args.getString("from_page");
        }
        babyId = args.getString("attach_babyid");

        // Paired with the unregister in onDestroy; from here on, Integer events reach onEvent even
        // before the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are ignored; the window size
        // is set in onActivityCreated instead.
        return inflater.inflate(R.layout.meet_pay_type_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvCoinCount;
        TextView tvPrice;
        TextView tvGiveCount;
        TextView tvFree;
        TextView tvTitleFree;
        TextView tvTitleGiveCount;
        CheckBox googlePayRadioButton;
        CheckBox paytmRadioButton;

        // Assigned only in the normal branch; try mode never reads it.
        final boolean supportPaytm;
        View rootLayout = view.findViewById(R.id.normal_pay_layout);
        View tryRootLayout = view.findViewById(R.id.try_pay_layout);
        String currencyUrl = ConfigPrefs.getString("k_currency_icon", "");
        SimpleDraweeView icon;
        // Try mode hides product details and method selection, and a tap on the tile goes straight
        // to Paytm; the close button only dismisses.
        if (DIALOG_TYPE_TRY.equals(dialogType)) {
            tryRootLayout.setVisibility(View.VISIBLE);
            rootLayout.setVisibility(View.GONE);
            tryRootLayout.findViewById(R.id.try_layout)
                    .setOnClickListener(v -> {
                        logTryClick();
                        startPaytmPay();
                    });
            tryRootLayout.findViewById(R.id.try_close)
                    .setOnClickListener(v -> dismissAllowingStateLoss());
            icon = tryRootLayout.findViewById(R.id.try_pay_ic);
            // Reported once each time a try dialog builds its view.
            logTryEvent("k_try_pay");
        } else {
            icon = rootLayout.findViewById(R.id.pay_ic);
            tvCoinCount = view.findViewById(R.id.tv_coin_count);
            tvPrice = view.findViewById(R.id.tv_price);
            tvCoinCount.setText(String.valueOf(product.coin));
            tvPrice.setText(product.getDisplayPriceText());

            tvTitleGiveCount = view.findViewById(R.id.tv_title_givecount);
            tvTitleFree = view.findViewById(R.id.tv_title_free);
            tvGiveCount = view.findViewById(R.id.tv_give_count);
            tvFree = view.findViewById(R.id.tv_free);
            googlePayRadioButton = view.findViewById(R.id.google_pay_radio_btn);
            paytmRadioButton = view.findViewById(R.id.paytm_radio_btn);

            // Paytm needs telephony support and a loaded vercodeHidePaytm greater than 467, plus a
            // currency found in the allowed list.
            supportPaytm = LocaleUtils.hasTelephony() && 467 < FeatureConfig.load().vercodeHidePaytm;
            currencySupported = isSupportedCurrency(product.currency);
            if (supportPaytm && currencySupported) {
                view.findViewById(R.id.paytm_ll).setVisibility(View.VISIBLE);
                // Defaults are checked before the change listeners are attached below, so they
                // neither fire selection callbacks nor log a pay-type click.
                paytmRadioButton.setChecked(true);
                googlePayRadioButton.setChecked(false);
                paytmEligible = true;
                if (callback != null) {
                    callback.onPaymentReady();
                }
                // Bonus coins are shown only on the Paytm path and only when give is positive;
                // with give 0 the four views keep the visibility from the layout.
                if (product.give > 0) {
                    tvGiveCount.setText(getString(R.string.meet_common_plus_format,
                            String.valueOf(product.give)));
                    tvGiveCount.setVisibility(View.VISIBLE);
                    tvFree.setVisibility(View.VISIBLE);
                    tvTitleGiveCount.setText(getString(R.string.meet_common_plus_format,
                            String.valueOf(product.give)));
                    tvTitleGiveCount.setVisibility(View.VISIBLE);
                    tvTitleFree.setVisibility(View.VISIBLE);
                }
            } else {
                view.findViewById(R.id.paytm_ll).setVisibility(View.GONE);
                googlePayRadioButton.setChecked(true);
                paytmRadioButton.setChecked(false);
                paytmEligible = false;
            }
            // With the Google Pay switch off and Paytm not eligible, neither box ends up checked
            // and the send button only logs the click.
            if (!FeatureConfig.load().googlePaySwitch) {
                view.findViewById(R.id.google_ll).setVisibility(View.GONE);
                googlePayRadioButton.setChecked(false);
            }

            // This first notification follows paytmEligible, not the box states, so
            // onGooglePaySelected still fires when the Google row is hidden.
            if (paytmEligible) {
                if (callback != null) {
                    callback.onPaytmSelected();
                }
            } else if (callback != null) {
                callback.onGooglePaySelected();
            }

            // The two CheckBoxes act as radio buttons: checking one unchecks the other, and
            // unchecking does nothing, so the callback and the log fire only for the method newly
            // chosen.
            googlePayRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    paytmRadioButton.setChecked(false);
                    if (callback != null) {
                        callback.onGooglePaySelected();
                    }
                    logPayTypeClick("gppay");
                }
            });

            paytmRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    googlePayRadioButton.setChecked(false);
                    if (callback != null) {
                        callback.onPaytmSelected();
                    }
                    logPayTypeClick("paytm");
                }
            });

            // Tapping a row checks its box and goes through the listeners above; a row that is
            // already checked raises no change event.
            view.findViewById(R.id.google_ll)
                    .setOnClickListener(v -> googlePayRadioButton.setChecked(true));
            view.findViewById(R.id.paytm_ll)
                    .setOnClickListener(v -> paytmRadioButton.setChecked(true));
            // Google Pay wins if both boxes were checked; the generic pay-button event is logged
            // even when no box is checked.
            view.findViewById(R.id.send_btn).setOnClickListener(v -> {
                if (googlePayRadioButton.isChecked()) {
                    startGooglePay();
                    logButtonClick("gp");
                } else if (paytmRadioButton.isChecked()) {
                    logButtonClick("pt");
                    startPaytmPay();
                }
                logPayButtonClick();
            });
        }
        // Icon choice depends only on currency: INR gets the Paytm placeholder at 70dp wide and
        // any other currency the third-party one at 100dp; in both modes the configured currency
        // icon URL loads over the placeholder.
        if ("INR".equals(product.currency)) {
            icon.getHierarchy().setPlaceholderImage(R.drawable.meet_pay_type_paytm);
            icon.getLayoutParams().width = DensityUtils.dp2px(70);
        } else {
            icon.getHierarchy().setPlaceholderImage(R.drawable.meet_pay_type_third);
            icon.getLayoutParams().width = DensityUtils.dp2px(100);
        }
        icon.setImageURI(currencyUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * requestFeature has to run before super.onActivityCreated, because DialogFragment sets the
     * content view there and a window feature cannot be requested once content is added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            window.requestFeature(Window.FEATURE_NO_TITLE);
            super.onActivityCreated(savedInstanceState);
            // Transparent background, a 0.7 dim and the full display size let the inflated layout
            // cover the whole screen over a dimmed backdrop.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            params.dimAmount = 0.7F;
            params.width = metrics.widthPixels;
            params.height = metrics.heightPixels;
            window.setAttributes(params);
            return;
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs while callback is still set, because the follow-up try dialog is created with this
        // dialog's callback before it is nulled below.
        if (currencySupported) {
            showTryPayIfEligible();
        }
        BillingManager.getInstance().clearListener();
        EventBus.getDefault().unregister(this);
        callback = null;
    }

    /**
     * Called from PurchaseUpdateListener. A purchase matching the product goes to server
     * verification, and an empty or null list means success only when an existing subscription was
     * supplied.
     */
    public void onPurchaseUpdated(List<Purchase> purchasesList) {
        Logger.debug(TAG, "onPurchaseSuccess");

        if (purchasesList != null && !purchasesList.isEmpty()) {
            Iterator<Purchase> iterator = purchasesList.iterator();

            Purchase purchase;
            // Scans for the first purchase whose getSku() equals product.productId. If none matches,
            // the method returns without dismissing loading or calling the callback.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                purchase = iterator.next();
            } while (!TextUtils.equals(purchase.getSku(), this.product.productId));

            // Subscriptions go to the subscribeGoogle endpoint and in-app products to
            // verifyGooglePay; on success both continue in onGpPayVerifySuccess.
            if (this.product.isVipSubscription()) {
                this.verifySubscription(purchase);
            } else {
                this.verifyGooglePay(purchase);
            }
        } else if (this.hasSubscription()) {
            this.dismissLoading();
            this.onPaySuccess();
        } else {
            // Failure is reported only when no loading dialog was ever created or the created one
            // still holds a Dialog; otherwise nothing happens.
            MainThreadExecutor.runOnUiThread(() -> {
                if (this.loadingDialog == null || this.loadingDialog.getDialog() != null) {
                    this.dismissLoading();
                    this.showToast(R.string.meet_pay_failed);
                    notifyFailed(-1);
                }
            });
        }
    }

    public void onBillingError(BillingResult billingResult) {
        // Posted to the UI thread because it dismisses dialogs and shows a toast. It is reached
        // from SkuDetailsListener, PurchaseUpdateListener and both consume listeners.
        MainThreadExecutor.runOnUiThread(() -> {
            this.dismissLoading();
            this.showToast(R.string.meet_pay_failed);
            // The billing result's response code is passed through as the error code. Other failure
            // paths pass -1.
            notifyFailed(billingResult.getResponseCode());
        });
    }

    // ========================================================================================
    // Event Handling
    // ========================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer type) {
        // Integer 4 is also what this class posts after its own success. It is acted on only for a
        // pending Paytm payment, so a Google Play success posted by this same dialog returns early
        // here, because startGooglePay cleared paytmPending.
        if (type == 4) {
            if (!paytmPending) {
                return;
            }
            // Success is handled first, so paySucceeded is already set when the dismissal below
            // leads to onDestroy, which then skips the try dialog.
            handlePaySuccess();
            String tag = "m_pay";
            String event = "paysuccess";
            if (DIALOG_TYPE_TRY.equals(dialogType)) {
                tag = "k_try_pay";
                event = "try_paysuccess";
            }
            logPayEvent(tag, event);
        } else if (type != 8) {
            return;
        }
        dismissAllowingStateLoss();
    }

    // ========================================================================================
    // Google Pay
    // ========================================================================================

    private void startGooglePay() {
        Logger.debug(TAG, "startGooglePay");
        // A subscription product opened with an existing subscription is not bought here. The same
        // product id shows the already-subscribed toast, a different one shows another tip, and
        // the flow stops.
        if (product.isVipSubscription() && subscription != null) {
            Context context;
            int stringResId;
            if (TextUtils.equals(product.productId, subscription.productId)) {
                context = MeetApp.getAppContext();
                stringResId = R.string.already_vip_subscriping;
            } else {
                context = MeetApp.getAppContext();
                stringResId = R.string.tip_for_has_gp_subs;
            }
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, stringResId, 0).show();
        } else {
            payType = "gppay";
            Activity activity = getActivity();
            // If the activity is gone, no query starts, but payType has already been set to gppay.
            if (activity != null && !activity.isFinishing()) {
                paytmPending = false;
                showLoading();
                List<String> skuList = new ArrayList<>();
                skuList.add(product.productId);
                Logger.debug(TAG, "querySkuDetailsAsync");
                // The Play Billing product type follows the product: subs for VIP subscriptions
                // and inapp otherwise; SkuDetailsListener must then find productId in the returned
                // list.
                String type = product.isVipSubscription() ? "subs" : "inapp";
                BillingManager.getInstance().querySkuDetails(
                        type, skuList, new SkuDetailsListener(this, product.productId, subscription));
            }
        }
    }

    public void verifyGooglePay(Purchase purchase) {
        // Sends the purchase signature, the original JSON and the AppsFlyer UID to the server,
        // whose answer picks success, already-owned or failure.
        Logger.debug(TAG, "verifyGooglePay");
        String appsFlyerUID = AppsFlyerLib.getInstance()
                .getAppsFlyerUID(MeetApp.getAppContext());
        ApiClient.createService(PayApi.class)
                .verifyGooglePay(purchase.getSignature(), purchase.getOriginalJson(), appsFlyerUID)
                .enqueue(new Callback<DataResponse<Object>>() {
                    @Override
                    public void onFailure(Call<DataResponse<Object>> call, Throwable t) {
                        MainThreadExecutor.runOnUiThread(() -> {
                            dismissLoading();
                            showToast(R.string.meet_pay_failed);
                            notifyFailed(-1);
                        });
                    }

                    @Override
                    public void onResponse(Call<DataResponse<Object>> call,
                                            Response<DataResponse<Object>> response) {
                        Activity activity = getActivity();
                        // Responses that arrive after the activity has finished are dropped, with
                        // no callback, toast or dismissal.
                        if (activity != null && !activity.isFinishing()) {
                            DataResponse<Object> dataResponse = response.body();
                            // Retrofit leaves body null for non-2xx responses, so HTTP errors end
                            // up here as well as empty bodies.
                            if (dataResponse == null) {
                                this.onFailure(call, new Throwable("server response fail "));
                            } else if (dataResponse.getErrorCode() == 5003) {
                                onAlreadyOwned();
                            } else if (!dataResponse.isSuccess()) {
                                this.onFailure(call, new ServerException(dataResponse.getErrorCode(), dataResponse.getErrorMessage()));
                            } else {
                                onGpPayVerifySuccess(purchase);
                            }
                        }
                    }
                });
    }

    private void verifySubscription(Purchase purchase) {
        // Handles the response the same way as verifyGooglePay, but the subscribeGoogle call also
        // carries the cached advertising id.
        Logger.debug(TAG, "verifyGpPurchaseSubs");
        String appsFlyerUID = AppsFlyerLib.getInstance()
                .getAppsFlyerUID(MeetApp.getAppContext());
        ApiClient.createService(PayApi.class)
                .subscribeGoogle(purchase.getSignature(), purchase.getOriginalJson(), appsFlyerUID,
                        AdvertisingIdCache.getAdvertisingId(MeetApp.getAppContext()))
                .enqueue(new Callback<DataResponse<Object>>() {
                    @Override
                    public void onFailure(Call<DataResponse<Object>> call, Throwable t) {
                        MainThreadExecutor.runOnUiThread(() -> {
                            dismissLoading();
                            showToast(R.string.meet_pay_failed);
                            notifyFailed(-1);
                        });
                    }

                    @Override
                    public void onResponse(Call<DataResponse<Object>> call,
                                            Response<DataResponse<Object>> response) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            DataResponse<Object> dataResponse = response.body();
                            if (dataResponse == null) {
                                this.onFailure(call, new Throwable("server response fail "));
                            } else if (dataResponse.getErrorCode() == 5003) {
                                onAlreadyOwned();
                            } else if (!dataResponse.isSuccess()) {
                                this.onFailure(call, new ServerException(dataResponse.getErrorCode(), dataResponse.getErrorMessage()));
                            } else {
                                onGpPayVerifySuccess(purchase);
                            }
                        }
                    }
                });
    }

    private void onGpPayVerifySuccess(Purchase purchase) {
        Logger.debug(TAG, "onGpPayVerifySuccess");
        // The loading dialog closes as soon as the server accepts, but success is declared only
        // after Google Play answers the acknowledge or consume call.
        dismissLoading();
        Logger.debug(TAG, "consumeAsync");
        // Subscriptions are acknowledged so they stay owned, and in-app items are consumed so they
        // can be bought again.
        if (product.isVipSubscription()) {
            AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder();
            acknowledgeParams.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = acknowledgeParams.build();
            BillingManager.getInstance().queryProductDetailsAsync(
                    params, new SubsConsumeListener(this, purchase));
        } else {
            ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams params = consumeParams.build();
            BillingManager.getInstance().consumeAsync(
                    params, new InAppConsumeListener(this, purchase));
        }
    }

    private void onAlreadyOwned() {
        // Counts as a success without consuming: it runs the callback, shows a toast, dismisses
        // and broadcasts 4, but sends no pay-success analytics.
        MainThreadExecutor.runOnUiThread(() -> {
            dismissLoading();
            showToast(R.string.meet_pay_item_already_owned);
            handlePaySuccess();
            dismissAllowingStateLoss();
            EventPoster.postInteger(4);
        });
    }

    private void onPaySuccess() {
        // Reached from both consume listeners and from the empty-list subscription case in
        // onPurchaseUpdated.
        handlePaySuccess();
        showToast(R.string.meet_pay_success);
        if (DIALOG_TYPE_TRY.equals(dialogType)) {
            logPayEvent("k_try_pay", "try_paysuccess");
        } else {
            logPayEvent("m_pay", "paysuccess");
        }
        // The dialog dismisses before broadcasting 4; its own onEvent still ignores that event
        // unless a Paytm payment is pending.
        dismissAllowingStateLoss();
        EventPoster.postInteger(4);
        logButtonClick("gp_sc");
        // The subscription report is sent only for a Google Play subscription bought without an
        // existing one; k_subs_time is the current epoch time in milliseconds.
        if (product.isVipSubscription() && "gppay".equals(payType)
                && subscription == null) {
            Map<String, String> params = new HashMap<>();
            params.put("k_subs_prodid", product.productId);
            params.put("k_subs_time", String.valueOf(System.currentTimeMillis()));
            params.put("k_subs_price", product.getDisplayPriceText());
            StatReporter.reportAction("m_pay", "act_vip_subs_succ", params);
        }
    }

    private void handlePaySuccess() {
        // Shared by the Google Play, already-owned and Paytm success paths. With skipRefresh
        // false, the benefit session flag and the first-visit announcement are reset, and VIP
        // state is refreshed in every case.
        paySucceeded = true;
        if (!skipRefresh) {
            BenefitRepository.resetSessionFlag();
            BenefitRepository.setFirstVisitAnnounced(false);
        }
        if (callback != null) {
            callback.onSuccess();
        }
        VipStateManager.getInstance().refresh();
    }

    // ========================================================================================
    // Dialog Lifecycle
    // ========================================================================================

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Exceptions from the base show, such as showing after the host has saved its state,
            // are swallowed, so the dialog may silently not appear.
            super.show(manager, tag);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            // Failures are swallowed because this is reached from asynchronous callbacks that may
            // arrive after the host's state has changed.
            super.dismissAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    // ========================================================================================
    // Paytm Pay
    // ========================================================================================

    private void startPaytmPay() {
        // Asks the server for a Paytm order for the product's price value and currency, then opens
        // DPActivity with the order's transaction number and URL. Completion comes back through
        // onEvent while paytmPending is set.
        payType = "paytm";
        paytmPending = true;
        showLoading();
        String appsFlyerUID = AppsFlyerLib.getInstance()
                .getAppsFlyerUID(MeetApp.getAppContext());
        ApiClient.createService(PayApi.class)
                .getCurrencyProduct(product.productId, product.getPriceValue(),
                        product.currency, appsFlyerUID)
                .enqueue(new Callback<DataResponse<PaymentOrder>>() {
                    @Override
                    public void onFailure(Call<DataResponse<PaymentOrder>> call,
                                            Throwable t) {
                        // A failure here only closes the loading dialog and shows a toast; neither
                        // onFailed nor a dismissal follows.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            dismissLoading();
                            showToast(R.string.meet_pay_failed);
                        }
                    }

                    @Override
                    public void onResponse(Call<DataResponse<PaymentOrder>> call,
                                            Response<DataResponse<PaymentOrder>> response) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            // Continues only when no loading dialog was created or the created one
                            // still holds a Dialog; otherwise the response is discarded.
                            if (loadingDialog == null || loadingDialog.getDialog() != null) {
                                // Non-2xx responses, empty bodies and unsuccessful or data-less
                                // results all go through onFailure.
                                if (!response.isSuccessful()) {
                                    this.onFailure(call, new IOException());
                                } else {
                                    DataResponse<PaymentOrder> dataResponse = response.body();
                                    if (dataResponse == null) {
                                        this.onFailure(call, new IOException());
                                    } else if (dataResponse.isSuccess() && dataResponse.data != null) {
                                        dismissLoading();
                                        DPActivity.start(activity,
                                                dataResponse.data.merTransNo,
                                                dataResponse.data.url, fromPage);
                                    } else {
                                        this.onFailure(call, new ServerException(dataResponse.getErrorCode(),
                                                dataResponse.getErrorMessage()));
                                    }
                                }
                            }
                        }
                    }
                });
    }

    // ========================================================================================
    // Billing Callback Listeners
    // ========================================================================================

    public static class SkuDetailsListener implements SkuDetailsResponseListener {
        /**
         * Held weakly so a pending billing query does not keep a closed dialog reachable; each
         * callback below also requires isAdded.
         */
        private WeakReference<PayTypeDialog> dialogRef;
        private String productId;
        /**
         * Passed on to startPurchase and from there into launchPurchaseFlow.
         */
        private PurchaseInfo subscription;

        public SkuDetailsListener(PayTypeDialog dialog, String productId, PurchaseInfo subscription) {
            this.dialogRef = new WeakReference<>(dialog);
            this.productId = productId;
            this.subscription = subscription;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (dialogRef.get() != null && (dialogRef.get()).isAdded()) {
                // Anything other than response code 0 with a non-empty list goes to onBillingError,
                // including a zero code with an empty list.
                if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    Iterator<SkuDetails> iterator = skuDetailsList.iterator();

                    // Only a SkuDetails whose getSku() equals the requested productId starts a
                    // purchase. A non-empty list with no match leaves the loading dialog showing.
                    while (iterator.hasNext()) {
                        SkuDetails skuDetail = iterator.next();
                        if (TextUtils.equals(skuDetail.getSku(), productId)) {
                            dialogRef.get().startPurchase(skuDetail, subscription);
                            return;
                        }
                    }
                } else {
                    dialogRef.get().onBillingError(billingResult);
                }
            }
        }
    }

    public void startPurchase(SkuDetails skuDetails, PurchaseInfo oldSubscription) {
        // Hands the matched SkuDetails and any existing subscription to BillingManager; the
        // results come back through PurchaseUpdateListener. If the activity has finished, no flow
        // is launched.
        Logger.debug(TAG, "startPurchase");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            BillingManager.getInstance().launchPurchaseFlow(activity, skuDetails, oldSubscription,
                    new PurchaseUpdateListener(this));
        }
    }

    /**
     * Passes purchase results and errors into the dialog only while it is still added; otherwise
     * they are dropped.
     */
    public static class PurchaseUpdateListener implements BillingManager.PurchaseListener {
        private WeakReference<PayTypeDialog> dialogRef;

        public PurchaseUpdateListener(PayTypeDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onPurchases(List<Purchase> purchases) {
            if (dialogRef.get() != null && (dialogRef.get()).isAdded()) {
                dialogRef.get().onPurchaseUpdated(purchases);
            }
        }

        @Override
        public void onError(BillingResult billingResult) {
            if (dialogRef.get() != null && (dialogRef.get()).isAdded()) {
                dialogRef.get().onBillingError(billingResult);
            }
        }
    }

    public static class InAppConsumeListener implements ConsumeResponseListener {
        private WeakReference<PayTypeDialog> dialogRef;

        public InAppConsumeListener(PayTypeDialog dialog, Purchase purchase) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
            PayTypeDialog dialog = dialogRef.get();
            if (dialog != null && dialog.isAdded()) {
                // Response code 0 is BillingResponseCode.OK; any other code is reported through
                // onBillingError with that code.
                if (billingResult.getResponseCode() == 0) {
                    Logger.debug(TAG, "consume success");
                    dialog.onPaySuccess();
                } else {
                    Logger.debug(TAG, "consume failed");
                    dialog.onBillingError(billingResult);
                }
            }
        }
    }

    public static class SubsConsumeListener implements AcknowledgePurchaseResponseListener {
        private WeakReference<PayTypeDialog> dialogRef;
        private Purchase purchase;

        public SubsConsumeListener(PayTypeDialog dialog, Purchase purchase) {
            this.dialogRef = new WeakReference<>(dialog);
            // Kept so the response can check isAcknowledged as well as the response code.
            this.purchase = purchase;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            PayTypeDialog dialog = dialogRef.get();
            if (dialog != null && dialog.isAdded()) {
                // Treated as a failure only when the response code is non-zero and the purchase is not
                // acknowledged. Every
                // other combination is reported as success.
                if (billingResult.getResponseCode() != 0 && !purchase.isAcknowledged()) {
                    Logger.debug(TAG, "consume failed");
                    dialog.onBillingError(billingResult);
                } else {
                    Logger.debug(TAG, "consume success");
                    dialog.onPaySuccess();
                }
            }
        }
    }

    // ========================================================================================
    // Analytics Helpers
    // ========================================================================================

    private void logPayEvent(String tag, String action) {
        // The same five fields go to StatReporter and to AppsFlyer under the action name; babyId
        // is null for dialogs opened without one.
        HashMap<String, String> params = new HashMap<>();
        params.put("paytype", payType);
        params.put("attach_babyid", babyId);
        params.put("key_from", fromPage);
        params.put("price", product.getDisplayPriceText());
        params.put("prod_id", product.productId);
        StatReporter.reportAction(tag, action, params);

        HashMap<String, Object> afParams = new HashMap<>();
        afParams.put("paytype", payType);
        afParams.put("attach_babyid", babyId);
        afParams.put("key_from", fromPage);
        afParams.put("price", product.getDisplayPriceText());
        afParams.put("prod_id", product.productId);
        AppsFlyerTracker.report(action, afParams);
    }

    private void logPayTypeClick(String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("paytype", type);
        StatReporter.reportClick("m_pay", "btn_paytype", params);

        String afEvent = null;
        // Only gppay and paytm map to an AppsFlyer event; any other value is reported to
        // StatReporter alone.
        if (type.equals("gppay")) {
            afEvent = "click_gppay";
        } else if (type.equals("paytm")) {
            afEvent = "click_paytm";
        }
        if (afEvent != null) {
            AppsFlyerTracker.report(afEvent, null);
        }
    }

    private void logButtonClick(String button) {
        // Button codes are gp and pt from the send button, and gp_sc after a Google Play success.
        Map<String, String> params = new HashMap<>();
        params.put("k_sb", button);
        params.put("module", fromPage);
        StatReporter.reportClick("k_pay", params);
    }

    private void logPayButtonClick() {
        AppsFlyerTracker.report("click_paybtn", null);
        StatReporter.reportClick("m_pay", "btn_pay");
    }

    private void logTryEvent(String event) {
        Map<String, String> params = new HashMap<>();
        params.put("module", fromPage);
        StatReporter.reportClick(event, params);
    }

    private void logTryClick() {
        // Sends the same k_try_pay click that logTryEvent sends at view creation, so views and
        // taps share one event name and module field.
        Map<String, String> params = new HashMap<>();
        params.put("module", fromPage);
        StatReporter.reportClick("k_try_pay", params);
    }

    // ========================================================================================
    // Utilities
    // ========================================================================================

    private boolean hasSubscription() {
        // True only for a subscription product opened with an existing subscription; in that case
        // onPurchaseUpdated accepts an empty purchase list as success.
        return product != null && product.isVipSubscription() && subscription != null;
    }

    private boolean isSupportedCurrency(String currency) {
        // Exact, case-sensitive match against the gp_currency resource array; a null currency
        // never matches.
        String[] currencies = MeetApp.getAppContext().getResources()
                .getStringArray(R.array.gp_currency);
        for (String c : currencies) {
            if (c.equals(currency)) {
                return true;
            }
        }
        return false;
    }

    private void setSkipRefresh(boolean skip) {
        this.skipRefresh = skip;
    }

    private void setDialogType(String type) {
        dialogType = type;
    }

    private void showToast(int resId) {
        Toast.makeText(MeetApp.getAppContext(), resId, Toast.LENGTH_LONG).show();
    }

    private void showLoading() {
        // The loading dialog cannot be closed by touching outside, and the isAdded check keeps the
        // same fragment from being shown twice when a second flow starts.
        if (loadingDialog == null) {
            TDialog.Builder builder = new TDialog.Builder(getChildFragmentManager());
            builder.setLayoutRes(R.layout.meet_dialog_loading);
            builder.setWidth(300);
            builder.setHeight(300);
            builder.setCancelableOutside(false);
            loadingDialog = builder.create();
        }
        if (!loadingDialog.isAdded()) {
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        // Does nothing when loading was never shown or is already gone, so every failure path can
        // call it unconditionally.
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    private void notifyFailed(int errorCode) {
        if (callback != null) {
            callback.onFailed(errorCode);
        }
        // Try-mode dialogs stay open after a failure; normal ones close, which leads to onDestroy
        // and may open the try dialog.
        if (DIALOG_TYPE_NORMAL.equals(dialogType)) {
            dismissAllowingStateLoss();
        }
    }

    private void showTryPayIfEligible() {
        // Example: showWithTryPay for a product whose currency is in gp_currency, on a device
        // where Paytm is offered, closed without paying, reopens as a try dialog with the same
        // product, page, baby id and callback. skipRefresh and subscription are not copied, and a
        // try dialog never spawns another.
        if (DIALOG_TYPE_NORMAL.equals(dialogType) && paytmEligible && tryEnabled) {
            // getFragmentManager can already be null during destruction, and then nothing is
            // shown.
            if (getFragmentManager() != null && !paySucceeded) {
                PayTypeDialog dialog = newInstance(product, fromPage, babyId, callback);
                dialog.setDialogType(DIALOG_TYPE_TRY);
                dialog.show(getFragmentManager(), PayTypeDialog.class.getSimpleName());
            }
        }
    }

    public void setTryEnabled(boolean enabled) {
        tryEnabled = enabled;
    }
}
