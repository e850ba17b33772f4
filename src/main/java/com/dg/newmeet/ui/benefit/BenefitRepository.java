/*
 * Holds the data behind the offer: per-user flags and counters in ConfigPrefs, the cached remote
 * config, and the single offer product fetched from the server and enriched with store prices.
 * Every preference key except the install time is a fixed prefix followed by the current user id,
 * so each account on the device keeps its own state. The dialog and view model use the static
 * helpers for gating. The singleton instance owns the product LiveData: fetchCharge loads it,
 * fillProductDetails adds store price fields, and resetChargeData marks it for a refetch.
 */
package com.dg.newmeet.ui.benefit;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.dg.newmeet.config.ChargeConfig;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class BenefitRepository {
    private static final String TIMEOUT_KEY_PREFIX = "knubd_";
    private static final String INT_DIALOG_SHOW = "knubs_";
    private static final String DIALOG_SHOWN_ONCE = "knuds_";
    public static final String DIALOG_SHOWN_TIMES = "knudscoal_";
    private static final String DIALOG_SHOWN_TIME = "knudstoal";
    public static final String DIALOG_FIRST_VISIT = "knubfva_";
    public static final String FIRST_INSTALL_TIME = "kpfit";
    /**
     * Held weakly, so a collected config is loaded again by ChargeConfig.load() on its next use.
     */
    private static WeakReference<ChargeConfig> cachedConfig;

    public static BenefitRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * One holder shared by every observer for the life of the process; only its value is replaced.
     */
    protected MutableLiveData<VipProduct> chargeData;

    /**
     * Prevents overlapping requests; set when a request starts and cleared on success or error.
     */
    private boolean loading;
    private boolean chargeStale;

    private BenefitRepository() {
        this.chargeData = new MutableLiveData<>();
        loading = false;
    }


    /**
     * Writes only when no deadline is stored yet, so a user's first deadline stays fixed across
     * calls and restarts.
     */
    private void storeDeadline(long deadline) {
        String key = TIMEOUT_KEY_PREFIX + UserSessionManager.getUserId();
        if (!ConfigPrefs.contains(key)) {
            ConfigPrefs.putLong(key, deadline);
        }
    }

    public static void setFirstVisitAnnounced(boolean announced) {
        ConfigPrefs.putBoolean(DIALOG_FIRST_VISIT + UserSessionManager.getUserId(), announced);
    }

    /**
     * True until markShownOnce stores 1 for this user.
     */
    public static boolean shouldShowSpecialOffer() {
        return ConfigPrefs.getInt(DIALOG_SHOWN_ONCE + UserSessionManager.getUserId(), 0) == 0;
    }

    /**
     * Stores 0, which makes isOfferEnabled false for this user; its default when unset is 1.
     */
    public static void resetSessionFlag() {
        ConfigPrefs.putInt(INT_DIALOG_SHOW + UserSessionManager.getUserId(), 0);
    }

    /**
     * Returns the duration, not the deadline; the deadline saved is now plus that duration, and
     * only when none exists.
     */
    private long refreshDeadline() {
        long deadline = getDurationMillis();
        storeDeadline(System.currentTimeMillis() + deadline);
        return deadline;
    }

    public static ChargeConfig getConfig() {
        ChargeConfig result;
        // Returns the cached config while it is still reachable; otherwise loads one and caches
        // it.
        if (cachedConfig != null &&
                (result = cachedConfig.get()) != null) {
            return result;
        }
        result = ChargeConfig.load();
        cachedConfig = new WeakReference<>(result);
        return result;
    }

    public static long getDurationMillis() {
        ChargeConfig config = getConfig();
        // timeLimit counts minutes: 30 gives 1,800,000 ms.
        return 60L * 1000L * config.timeLimit;
    }

    /**
     * Records the install time on every call (the first value is kept). When the config is on, it
     * loads the product once the currency query answers, whatever the result code.
     */
    public static void checkAndLoad() {
        recordFirstInstallTime();
        if (!isConfigEnabled()) {
            return;
        }
        BillingManager.getInstance().queryCurrency(new BillingManager.ResultCallback() {
            @Override
            public void onResult(int code) {
                BenefitRepository.getInstance().fetchCharge();
            }
        });
    }

    public static boolean isOfferEnabled() {
        return ConfigPrefs.getInt(INT_DIALOG_SHOW + UserSessionManager.getUserId(), 1) == 1;
    }

    public static boolean isConfigEnabled() {
        return getConfig().enabled;
    }

    public static boolean isFirstVisitAnnounced() {
        return ConfigPrefs.getBoolean(DIALOG_FIRST_VISIT + UserSessionManager.getUserId(), false);
    }

    private static void recordFirstInstallTime() {
        if (!ConfigPrefs.contains(FIRST_INSTALL_TIME)) {
            ConfigPrefs.putLong(FIRST_INSTALL_TIME, System.currentTimeMillis());
        }
    }

    public static void markShownOnce() {
        ConfigPrefs.putInt(DIALOG_SHOWN_ONCE + UserSessionManager.getUserId(), 1);
    }

    private void fillProductDetails() {
        if (chargeData.getValue() != null) {
            VipProduct vipProduct = chargeData.getValue();
            // Looks up store details for this product id. On an OK result, the matching entry
            // fills in the localized price, micros and currency, and the same object is set again
            // so observers redraw; any other result leaves the product unchanged.
            BillingManager.getInstance().querySkuDetails("inapp", Collections.singletonList(vipProduct.productId), (result, skuDetailsList) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetailsInfo : skuDetailsList) {
                        if (TextUtils.equals(vipProduct.productId, skuDetailsInfo.getSku())) {
                            vipProduct.localizedPrice = skuDetailsInfo.getPrice();
                            vipProduct.priceMicros = skuDetailsInfo.getPriceAmountMicros();
                            vipProduct.currency = skuDetailsInfo.getPriceCurrencyCode();
                            chargeData.setValue(vipProduct);
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * Each call also runs fetchCharge, which does nothing while a current value exists or a
     * request is in flight.
     */
    public LiveData<VipProduct> getChargeData() {
        fetchCharge();
        return chargeData;
    }

    // Returns the offer deadline in epoch millis; one is stored on first use.
    public long getRemainingMillis() {
        // The default argument is evaluated on every call, so refreshDeadline stores a deadline
        // first if none exists, and the read then returns the stored value.
        long deadline = ConfigPrefs.getLong(TIMEOUT_KEY_PREFIX + UserSessionManager.getUserId(), refreshDeadline() + System.currentTimeMillis());
        return deadline;
    }

    public void fetchCharge() {
        // Fetches only when there is no product yet or it is marked stale, and no request is
        // running. The stale mark is cleared up front, so a failed refetch keeps the old value and
        // is not retried until it is marked stale again.
        if ((chargeData.getValue() == null || chargeStale) && !loading) {
            loading = true;
            chargeStale = false;
            ApiClient.createService(UserApi.class)
                    .getCurrencyByScene("NEWCHARGE", ConfigPrefs.getGpCurrency())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NoOpObserver<DataResponse<List<VipProduct>>>() {
                        @Override
                        public void onNext(DataResponse<List<VipProduct>> listDataResponse) {
                            super.onNext(listDataResponse);
                            loading = false;
                            if (listDataResponse != null) {
                                if (listDataResponse.isSuccess() &&
                                        listDataResponse.data != null &&
                                        !listDataResponse.data.isEmpty()) {
                                    // Only the first product in the list is used; an unsuccessful
                                    // response or an empty list keeps the current value.
                                    chargeData.setValue(listDataResponse.data.get(0));
                                    fillProductDetails();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            loading = false;
                        }
                    });
        }
    }

    /**
     * Marks the product stale and refetches, but only when the config is on.
     */
    public void refreshIfEligible() {
        if (isConfigEnabled()) {
            resetChargeData();
            fetchCharge();
        }
    }

    public void resetChargeData() {
        // The holder stays, so its observers see the refetched product; the next fetch replaces
        // the value.
        chargeStale = true;
    }

    /**
     * The instance is created when getInstance first loads this class, and class initialization
     * runs only once.
     */
    private static final class InstanceHolder {
        public static final BenefitRepository INSTANCE = new BenefitRepository();
    }

    /**
     * Counters for repeat showings, used by tryShowPeriodic; both read 0 for a user with no
     * record.
     */
    public static final class BenefitCounter {

        public static long getLastShownTime() {
            return ConfigPrefs.getLong(DIALOG_SHOWN_TIME + UserSessionManager.getUserId(), 0L);
        }

        public static void setShownCount(int count) {
            ConfigPrefs.putInt(DIALOG_SHOWN_TIMES + UserSessionManager.getUserId(), count);
        }

        public static int getShownCount() {
            return ConfigPrefs.getInt(DIALOG_SHOWN_TIMES + UserSessionManager.getUserId(), 0);
        }

        public static void markShownTime() {
            ConfigPrefs.putLong(DIALOG_SHOWN_TIME + UserSessionManager.getUserId(), System.currentTimeMillis());
        }
    }


}
