/*
 * Shows a full-screen purchase offer dialog for a single product that the Back key cannot close,
 * and reports its show, clicks and payment results to two analytics services. The static tryShow
 * and tryShowPeriodic check a remote config switch, per-user preference flags, balance and VIP
 * state. If those pass, they create the fragment, give it the result listener, an optional show
 * listener and a source tag, then show it. Once the view exists, the product, countdown text and
 * enable flag come from BenefitViewModel, and the pay button opens PayTypeDialog. The payment
 * success callback sets purchased and clears the offer flags, and on dismissal the result listener
 * receives purchased.
 */
package com.dg.newmeet.ui.benefit;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.ChargeConfig;
import com.dg.newmeet.im.helper.CustomDialog;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.ui.my.MyPageUtils;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.ui.widget.WidgetPopupManager;
import com.dg.newmeet.vip.state.VipStateManager;
import com.dg.newmeet.vip.state.model.VipInfo;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;

public class BenefitDialogFragment extends DialogFragment {
    /**
     * Source tag attached to every analytics event; show() sets it before the fragment is added,
     * so it is in place when the show listener in onCreateDialog fires.
     */
    private String fromSource;
    /**
     * Told on dismissal whether a purchase succeeded; it is cleared right after that call and in
     * onDestroy, so it is invoked at most once per instance.
     */
    private CustomDialog.ToggleListener resultListener;
    /**
     * Created on the first pay click and reused for later clicks; dropped in onDismiss and
     * onDestroy.
     */
    private PayTypeDialog.PayCallback payCallback;
    private CustomDialog.ShowListener showListener;
    private BenefitViewModel viewModel;
    /**
     * Set only by the payment success callback and handed to resultListener in onDismiss.
     */
    private boolean purchased = false;

    /**
     * The setters run before show(), so every field is set before any lifecycle callback of the
     * new fragment; the class name serves as the fragment tag.
     */
    private static void show(FragmentActivity activity, FragmentManager fm, CustomDialog.ToggleListener resultListener, CustomDialog.ShowListener showListener, String fromSource) {
        BenefitDialogFragment newFragment = new BenefitDialogFragment();
        if (resultListener != null) {
            newFragment.setResultListener(resultListener);
        }
        if (showListener != null) {
            newFragment.setShowListener(showListener);
        }
        newFragment.setFromSource(fromSource);
        newFragment.show(fm, BenefitDialogFragment.class.getName());
    }

    private void setResultListener(CustomDialog.ToggleListener resultListener) {
        this.resultListener = resultListener;
    }

    private void setShowListener(CustomDialog.ShowListener showListener) {
        this.showListener = showListener;
    }

    /**
     * The skip rules are checked again at click time because the offer may have been bought or
     * switched off since the dialog opened; when skipped, no chooser opens and no click event is
     * reported.
     */
    private void startPay(VipProduct product) {
        if (shouldSkip()) {
            return;
        }
        if (payCallback == null) {
            payCallback = new PayTypeDialog.PayCallback() {
                @Override
                public void onGooglePaySelected() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("key_from", fromSource);
                    map.put("paytype", "gppay");
                    StatReporter.reportEvent("m_benefit_dialog", "btn_paytype", map);

                    HashMap<String, Object> mapApp = new HashMap<>();
                    mapApp.put("key_from", fromSource);
                    mapApp.put("paytype", "gppay");
                    AppsFlyerTracker.report("benefit_pay_type_click", mapApp);
                }

                @Override
                public void onPaytmSelected() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("key_from", fromSource);
                    map.put("paytype", "paytm");
                    StatReporter.reportEvent("m_benefit_dialog", "btn_paytype", map);

                    HashMap<String, Object> mapApp = new HashMap<>();
                    mapApp.put("key_from", fromSource);
                    mapApp.put("paytype", "paytm");
                    AppsFlyerTracker.report("benefit_pay_type_click", mapApp);
                }

                @Override
                public void onPaymentReady() {
                    MyPageUtils.bindFooter(this);
                }

                @Override
                public void onFailed(int code) {
                }

                @Override
                public void onSuccess() {
                    // Flags are written before dismissing: resetSessionFlag makes isOfferEnabled
                    // false and markShownOnce makes shouldShowSpecialOffer false, so shouldSkip
                    // returns true from then on.
                    purchased = true;
                    BenefitRepository.resetSessionFlag();
                    BenefitRepository.setFirstVisitAnnounced(false);
                    WidgetPopupManager.getInstance().dismissByType(DialogMarker.class);
                    // Dismisses only while visible, so an already hidden fragment is not dismissed
                    // again.
                    if (isVisible()) {
                        dismissAllowingStateLoss();
                    }
                    // The tip needs a live activity, so it is skipped when the fragment is
                    // detached or the activity is finishing.
                    Activity act = getActivity();
                    if (act != null && !act.isFinishing()) {
                        LoginActivity.showBindLoginTip(act);
                    }
                    BenefitRepository.markShownOnce();
                    VipInfo vipInfo = VipStateManager.getInstance().getVipInfo();
                    if (vipInfo != null) {
                        vipInfo.wemeetNewer = true;
                        VipStateManager.getInstance().saveVipInfo(vipInfo);
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("key_from", fromSource);
                    StatReporter.reportEvent("m_benefit_dialog", "paysuccess", map);

                    HashMap<String, Object> mapApp = new HashMap<>();
                    mapApp.put("key_from", fromSource);
                    AppsFlyerTracker.report("benefit_pay_success", mapApp);
                }
            };
        }
        // The click events are reported after the chooser opens, once per click that passes the
        // skip check.
        PayTypeDialog.showDefault(getActivity(), product, payCallback);
        HashMap<String, String> map = new HashMap<>();
        map.put("key_from", fromSource);
        StatReporter.reportEvent("m_benefit_dialog", "btn_pay", map);

        HashMap<String, Object> mapApp = new HashMap<>();
        mapApp.put("key_from", fromSource);
        AppsFlyerTracker.report("benefit_dialog_click", mapApp);
    }

    private void setFromSource(String fromSource) {
        this.fromSource = fromSource;
    }

    /**
     * All four conditions must hold: config on, a live activity, no skip rule, and a fragment
     * manager whose state is not yet saved, because a show committed after state saving throws
     * IllegalStateException.
     */
    private static boolean canShow(FragmentActivity activity) {
        if (!BenefitRepository.isConfigEnabled()) {
            return false;
        }
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (shouldSkip()) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        return !fm.isStateSaved();
    }

    /**
     * Unlike tryShowPeriodic, this ignores the shown-count limit and the interval; it returns true
     * only when show() was called.
     */
    public static boolean tryShow(FragmentActivity activity, CustomDialog.ToggleListener resultListener, String fromSource) {
        if (canShow(activity)) {
            show(activity, activity.getSupportFragmentManager(), resultListener, null, fromSource);
            return true;
        }
        return false;
    }

    /**
     * Returns true when any rule blocks the offer: offer flag cleared, shown-once mark set, a
     * positive coin balance, an old version, or the VIP newer flag. With the preference defaults,
     * a new user passes the first two checks.
     */
    private static boolean shouldSkip() {
        if (!BenefitRepository.isOfferEnabled()) {
            return true;
        }
        if (!BenefitRepository.shouldShowSpecialOffer()) {
            return true;
        }
        if (UserSessionManager.getBalance() > 0L) {
            return true;
        }
        if (UserSessionManager.isVersionOld()) {
            return true;
        }
        return VipInfo.isWemeetNewer();
    }

    private void bindViews(View view) {
        View payButton = view.findViewById(R.id.pay);
        TextView timerView = view.findViewById(R.id.timer);
        TextView discountPercentText = view.findViewById(R.id.discount);
        TextView coinNumText = view.findViewById(R.id.pay_btn_coin_num);
        TextView bonusCoinNumText = view.findViewById(R.id.pay_btn_coin_bonus_num);
        TextView priceText = view.findViewById(R.id.pay_btn_price);
        // Stays disabled until the first product arrives, so a click never reaches startPay
        // without a product.
        payButton.setEnabled(false);
        // Gets a value when the view becomes active (read from preferences then) and when the
        // countdown ends; false closes the dialog.
        viewModel.getOfferEnabled().observe(getViewLifecycleOwner(), enabled -> {
            if (!enabled) {
                payButton.setEnabled(enabled);
                dismissAllowingStateLoss();
            }
        });
        // Each product value rebinds every field and replaces the click listener, so the pay
        // button always uses the latest product, such as the one fillProductDetails resets with
        // store prices.
        viewModel.getChargeData().observe(getViewLifecycleOwner(), product -> {
            // A discount of 30 is shown as "30%".
            discountPercentText.setText(String.valueOf(product.discount).concat("%"));
            coinNumText.setText(String.valueOf(product.coin));
            priceText.setText(
                    product.getDisplayPriceText()
            );
            payButton.setEnabled(true);
            payButton.setOnClickListener(v -> {
                startPay(product);
            });
            int giveCoin = product.give;
            // A bonus of 50 shows "50 free"; zero or less hides the whole bonus row instead.
            if (giveCoin > 0) {
                bonusCoinNumText.setText(String.valueOf(giveCoin).concat(" free"));
            } else {
                View freeCoinWrapper = view.findViewById(R.id.free_coin_wrapper);
                freeCoinWrapper.setVisibility(View.GONE);
            }
        });
        viewModel.getTimerText().observe(getViewLifecycleOwner(), timerView::setText);
        view.findViewById(R.id.close).setOnClickListener(it -> {
            dismissAllowingStateLoss();
        });
        // Marks the first showing, which tryShowPeriodic requires before it shows the dialog
        // again.
        if (!BenefitRepository.isFirstVisitAnnounced()) {
            BenefitRepository.setFirstVisitAnnounced(true);
        }
    }

    /**
     * Repeat showing: besides canShow, it needs the first showing done, fewer than
     * appStartShowLimit shows so far, and at least appStartShowInterval hours since the last one;
     * with limit 3 and count 2 it shows, the show listener raises the count to 3, and the next
     * call returns false.
     */
    public static boolean tryShowPeriodic(FragmentActivity activity, CustomDialog.ToggleListener resultListener, String fromSource) {
        if (!canShow(activity)) return false;
        if (!BenefitRepository.isFirstVisitAnnounced()) return false;
        ChargeConfig config = BenefitRepository.getConfig();
        int shownTimes = BenefitRepository.BenefitCounter.getShownCount();
        if (shownTimes >= config.appStartShowLimit) {
            return false;
        }
        // An interval of 24 gives 24 × 3,600,000 = 86,400,000 ms; a last time of 0, meaning never
        // shown, passes whenever the interval is at most the current epoch millis.
        long lastShownTime = BenefitRepository.BenefitCounter.getLastShownTime();
        // interval is configured in hours
        if (System.currentTimeMillis() - lastShownTime < config.appStartShowInterval * 3.6E06F) {
            return false;
        }
        // Counting happens in the show listener, so only a dialog that actually appears is
        // counted; shownTimes is the count read before showing.
        show(activity, activity.getSupportFragmentManager(), resultListener, dialog -> {
            BenefitRepository.BenefitCounter.setShownCount(shownTimes + 1);
            BenefitRepository.BenefitCounter.markShownTime();
        }, fromSource);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must run before super.onActivityCreated, which sets the content view on
        // the dialog, because features cannot be requested after content is set. After that the
        // window is made transparent, sized to the full screen and dimmed to 0.7.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                super.onActivityCreated(savedInstanceState);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                params.dimAmount = 0.7f;
                params.width = metrics.widthPixels;
                params.height = metrics.heightPixels;
                window.setAttributes(params);
            }
        } else {
            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Returns true for every Back key event, so Back cannot close the dialog.
        dialog.setOnKeyListener((di, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Show events are reported each time the dialog appears; the optional show listener runs
        // after them.
        dialog.setOnShowListener(di -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("key_from", fromSource);
            StatReporter.reportShow("m_benefit_dialog", map);

            HashMap<String, Object> mapApp = new HashMap<>();
            mapApp.put("key_from", fromSource);
            AppsFlyerTracker.report("benefit_dialog_show", mapApp);

            if (showListener != null) {
                showListener.onShow(di);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meet_dialog_new_user_benefit, container, false);
        // Scoped to this fragment, so the countdown and flags last as long as the fragment, not
        // the activity.
        viewModel = ViewModelProviders.of(this).get(BenefitViewModel.class);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        resultListener = null;
        payCallback = null;
        super.onDestroy();
    }

    /**
     * Reports the purchase result, then drops the listener and callback so a later dismiss reports
     * nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (resultListener != null) {
            resultListener.onToggle(purchased);
        }
        resultListener = null;
        payCallback = null;
        super.onDismiss(dialog);
    }
}
