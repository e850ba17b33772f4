/*
 * Wraps one Play Billing client in a process-wide singleton. Most requests (product details,
 * purchase flow, consume, acknowledge, purchase queries) go through executeWhenConnected, which
 * runs them at once when connected is set or else after startConnection finishes setup. Purchase
 * results arrive in onPurchasesUpdated and go to the single purchaseListener that
 * launchPurchaseFlow sets. Owned purchases found by queryPurchases are sent one at a time to the
 * server's verify endpoints, and each verified one is then consumed or acknowledged. Every
 * successful connection also reads the store currency, and a failed or lost connection clears it,
 * reloading the products and benefits that depend on it.
 */
package com.dg.newmeet.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.vip.pay.repurchase.RepurchaseManager;
import com.dg.newmeet.network.api.PayApi;
import com.dg.newmeet.network.response.BaseResponse;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PurchaseInfo;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.utils.AdvertisingIdCache;
import com.dg.newmeet.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = "l";
    private static volatile BillingManager instance;
    private BillingClient billingClient;
    /**
     * Holds one listener at a time: each launchPurchaseFlow replaces it, and clearListener and
     * destroy drop it. Purchases replayed through queryPurchases2 also reach it.
     */
    private PurchaseListener purchaseListener;
    private final List<Purchase> pendingPurchases = new ArrayList<>();
    private int lastResponseCode;
    /**
     * Written only by the connection listener in startConnection and by destroy;
     * executeWhenConnected reads it to decide whether a new setup is needed.
     */
    private boolean connected;

    /**
     * A connection failure inside launchPurchaseFlow also arrives through onError, with response
     * code -1.
     */
    public interface PurchaseListener {
        void onPurchases(List<Purchase> purchases);

        void onError(BillingResult billingResult);
    }

    /**
     * queryCurrency reports 0 when product details came back, and 1 when the list was empty or the
     * connection failed.
     */
    public interface ResultCallback {
        void onResult(int responseCode);
    }

    /**
     * Double-checked locking; the volatile instance field makes the second check see a fully built
     * object.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    private BillingManager() {

    }


    /**
     * Routes by response code. Code 0 hands the purchases to the listener. Code 7 re-queries owned
     * in-app and subscription purchases through queryPurchases2, which comes back here with code 0
     * and the fetched list. Any other code goes to onError. With no listener set, only the log is
     * left.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Logger.info(TAG, "onPurchasesUpdated responseCode = " + billingResult.getResponseCode() + ",  message = " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == 0) {
            if (purchaseListener != null) {
                purchaseListener.onPurchases(purchases);
            }
        } else if (billingResult.getResponseCode() == 7) {
            queryPurchases2();
        } else {
            if (purchaseListener != null) {
                purchaseListener.onError(billingResult);
            }
        }
    }

    /**
     * Runs only when billingClient exists and purchases.getResponseCode() is 0. The list is replayed as a new
     * result built with response code 0.
     */
    private void processQueryResult(Purchase.PurchasesResult purchases) {
        if (billingClient != null && purchases.getResponseCode() == 0) {
            Logger.debug(TAG, "Query inventory was successful.");

            pendingPurchases.clear();
            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), purchases.getPurchasesList());

        } else {
            Logger.warn(TAG, "Billing client was null or result code (" + purchases.getResponseCode()
                    + ") was bad - quitting");
        }
    }

    /**
     * Steers processPurchaseQueue after a server check: onSkip stops the queue, while onRetry and
     * onRetryFailed both move on to the next purchase, so no purchase is sent twice in one pass.
     */
    interface VerifyCallback {
        void onSkip();

        void onRetry();

        void onRetryFailed();
    }


    /**
     * Takes and removes the head of the list, skipping null entries, so the list passed in is
     * emptied as the queue advances. The next purchase is taken only when the server callback
     * fires, so purchases are verified one at a time. With consume true the purchase goes to
     * verifySubscription, otherwise to verifyGpInapp. Example: with three purchases where the
     * second gets an error code, the third is still sent; a network failure or empty body on the
     * first leaves all three unprocessed until a later call.
     */
    private void processPurchaseQueue(List<Purchase> purchases, final boolean consume) {
        Purchase purchase = null;
        while (purchase == null && !purchases.isEmpty()) {
            purchase = purchases.get(0);
            purchases.remove(0);
        }
        if (purchase == null) {
            return;
        }
        VerifyCallback callback = new VerifyCallback() {
            @Override
            public void onSkip() {

            }

            @Override
            public void onRetry() {
                processPurchaseQueue(purchases, consume);
            }

            @Override
            public void onRetryFailed() {
                processPurchaseQueue(purchases, consume);
            }
        };

        if (consume) {
            verifySubscription(purchase, callback);
        } else {
            verifyGpInapp(purchase, callback);
        }
    }

    /**
     * With consume true the token is consumed through consumeAsync. With false it is acknowledged
     * through queryProductDetailsAsync, which calls acknowledgePurchase. Both paths only log the
     * outcome, and nothing here tries again.
     */
    private void consumeOrAcknowledge(final Purchase purchase, boolean consume) {
        if (consume) {
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams consumeParams = builder.build();
            Logger.debug(TAG, "consumeAsync");
            consumeAsync(consumeParams, (billingResult, s) -> {
                        if (billingResult.getResponseCode() == 0) {
                            Logger.debug(TAG, "consume success");
                        } else {
                            Logger.debug(TAG, "consume failed");
                        }
                    }
            );
        } else {
            AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());
            queryProductDetailsAsync(params.build(), (billingResult) -> {
                if (billingResult.getResponseCode() == 0) {
                    Logger.debug(TAG, "acknowledgePurchase success");
                } else if (purchase.isAcknowledged()) {
                    Logger.debug(TAG, "success, not require acknowledgePurchase");
                } else {
                    Logger.debug(TAG, "acknowledgePurchase failed");
                }
            });
        }
    }

    /**
     * Sends the signature, the original JSON and the AppsFlyer id to the server. Success or error
     * code 5003 counts as verified: the purchase is consumed and the queue goes on through
     * onRetryFailed. Any other error code goes on through onRetry without consuming. A transport
     * failure or empty body ends the queue through onSkip.
     */
    public void verifyGpInapp(Purchase purchase, VerifyCallback callback) {
        Logger.debug(TAG, "query unconsumed purchase, verifyGpInapp");
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(MeetApp.getInstance());
        PayApi payApi = ApiClient.createService(PayApi.class);

        payApi.verifyGooglePay(
                purchase.getSignature(),
                purchase.getOriginalJson(),
                appsFlyerId
        ).enqueue(new Callback<DataResponse<Object>>() {
            @Override
            public void onResponse(Call<DataResponse<Object>> call, Response<DataResponse<Object>> retrofitResponse) {
                BaseResponse response = retrofitResponse.body();
                if (response == null) {
                    // An empty body is handled like a network failure, so the queue stops here.
                    onFailure(call, new Throwable("verifyGpInapp server response fail mtReponse null "));
                } else if (response.getErrorCode() == 5003
                        || response.isSuccess()) {
                    consumeOrAcknowledge(purchase, true);
                    callback.onRetryFailed();
                } else {
                    Logger.debug(TAG, "verifyGpInapp server failed errcode " + response.getErrorCode());
                    callback.onRetry();
                }
            }

            @Override
            public void onFailure(Call<DataResponse<Object>> call, Throwable t) {
                callback.onSkip();
                Logger.debug(TAG, "verifyGpInapp fail " + t.getMessage());
            }
        });
    }

    /**
     * Same flow as verifyGpInapp, but it also sends the advertising id and, once verified,
     * acknowledges instead of consuming.
     */
    private void verifySubscription(final Purchase purchase, VerifyCallback callback) {
        Logger.debug(TAG, "verifyGpPurchaseSubs");
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(MeetApp.getInstance());
        String googleAId = AdvertisingIdCache.getAdvertisingId(MeetApp.getInstance());
        PayApi payApi = ApiClient.createService(PayApi.class);
        payApi.subscribeGoogle(
                purchase.getSignature(),
                purchase.getOriginalJson(),
                appsFlyerId,
                googleAId
        ).enqueue(new Callback<DataResponse<Object>>() {
            @Override
            public void onResponse(Call<DataResponse<Object>> call, Response<DataResponse<Object>> retrofitResponse) {
                BaseResponse resopnse = retrofitResponse.body();
                if (resopnse == null) {
                    onFailure(call, new Throwable("verifysubs server response fail response null"));
                } else if (resopnse.getErrorCode() == 5003
                        || resopnse.isSuccess()) {
                    consumeOrAcknowledge(purchase, false);
                    callback.onRetryFailed();
                } else {
                    Logger.debug(TAG, "verifysubs server  failed errcode :" + resopnse.getErrorCode());
                    callback.onRetry();
                }
            }

            @Override
            public void onFailure(Call<DataResponse<Object>> call, Throwable t) {
                Logger.debug(TAG, "verifyGpPurchaseSubs fail " + t.getMessage());
                callback.onSkip();
            }
        });
    }

    /**
     * When not connected, a new setup starts and run or failRun fires from its callback; failRun
     * may be null. Requests are not queued, so each call made while disconnected calls
     * startConnection again.
     */
    private void executeWhenConnected(Runnable run, Runnable failRun) {
        if (connected) {
            run.run();
        } else {
            startConnection(run, failRun);
        }
    }

    /**
     * When a new connection is needed, the currency lookup runs twice: once from this runnable and
     * once from startConnection's own queryCurrencyProduct(null).
     */
    public void queryCurrency(final ResultCallback resultCallback) {
        executeWhenConnected(new Runnable() {
                                 @Override
                                 public void run() {
                                     queryCurrencyProduct(resultCallback);
                                 }
                             }, new Runnable() {
                                 @Override
                                 public void run() {
                                     if (resultCallback != null) {
                                         resultCallback.onResult(1);
                                     }
                                 }
                             }
        );
    }

    /**
     * Looks up one fixed in-app SKU only to learn the store's currency code, and checks only the
     * returned list, not the response code. The currency is saved, and the icon, repurchase
     * products and benefits are refreshed, when it differs from the stored one or no icon URL is
     * stored. Example: stored USD with an icon and a new EUR triggers the refresh, while USD again
     * does nothing. An empty currency skips the refresh but still reports 0.
     */
    private void queryCurrencyProduct(final ResultCallback callback) {
        List<String> skuList = new ArrayList<>();
        skuList.add("wemeet6499");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        getBillingClient().querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    String currency = skuDetailsList.get(0).getPriceCurrencyCode();
                    String oldCurrency = ConfigPrefs.getGpCurrency();
                    String oldIconUrl = ConfigPrefs.getString("k_currency_icon", "");
                    if (!TextUtils.isEmpty(currency)) {
                        if (!currency.equals(oldCurrency) || TextUtils.isEmpty(oldIconUrl)) {
                            ConfigPrefs.putString("k_gp_currency", currency);
                            CurrencyIconLoader.loadCurrencyIcon();
                            RepurchaseManager.getInstance().loadProducts();
                            BenefitRepository.getInstance().refreshIfEligible();
                        }
                    }
                    if (callback != null) {
                        callback.onResult(0);
                    }
                } else if (callback != null) {
                    callback.onResult(1);
                }
            }
        });
    }

    /**
     * On setup code 0 it marks connected, runs runnable, then refreshes the currency. On any other
     * code resetCurrency receives the old connected value before it is cleared, so dependents
     * reload only if the client had been connected; then failRun runs. The setup code is kept in
     * lastResponseCode.
     */
    private void startConnection(final Runnable runnable, final Runnable failRun) {
        getBillingClient().startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            connected = true;
                            if (runnable != null)
                                runnable.run();
                            queryCurrencyProduct(null);
                        } else {
                            resetCurrency(connected);
                            connected = false;
                            if (failRun != null)
                                failRun.run();
                        }
                        lastResponseCode = billingResult.getResponseCode();
                        AdvertisingIdCache.getAdvertisingId(MeetApp.getInstance());
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Passes the state from before the drop, so a client that was connected
                        // also reloads products and benefits.
                        resetCurrency(connected);
                        connected = false;
                    }
                }
        );

    }

    /**
     * Built lazily on first use with this class as the purchase listener. destroy nulls it only
     * when it is ready, and the next call then builds a new one.
     */
    private BillingClient getBillingClient() {
        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(MeetApp.getInstance());
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingClient = builder.build();
        }
        return billingClient;
    }

    /**
     * Always starts a fresh connection, even when already connected, and runs the same runnable
     * whether setup succeeds or fails, so the runnable cannot assume a ready client.
     */
    public void execute(Runnable runnable) {
        startConnection(runnable, runnable);
    }

    /**
     * If the connection fails, the listener gets code -1 and an empty list rather than null.
     */
    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        executeWhenConnected(
                new Runnable() {
                    @Override
                    public void run() {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(skuType);
                        getBillingClient().querySkuDetailsAsync(params.build(), listener);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(-1).build(), new ArrayList<>());
                        }
                    }
                }
        );

    }

    /**
     * Calls acknowledgePurchase once connected; a failed connection reports code -1 to the
     * listener.
     */
    public void queryProductDetailsAsync(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {

        executeWhenConnected(
                new Runnable() {
                    @Override
                    public void run() {
                        getBillingClient().acknowledgePurchase(params, responseListener);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (responseListener != null) {
                            responseListener.onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(-1).build());
                        }
                    }
                }
        );

    }

    public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails,
                                   final PurchaseInfo oldInfo, PurchaseListener listener) {
        purchaseListener = listener;
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        executeWhenConnected(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (activityRef.get() == null || activityRef.get().isFinishing()) {
                                         return;
                                     }
                                     BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
                                     params.setSkuDetails(skuDetails);
                                     params.setObfuscatedAccountId(UserSessionManager.getUserId());
                                     // With oldInfo, the earlier product id and purchase token are
                                     // passed along together with proration mode 4.
                                     if (oldInfo != null) {
                                         params.setOldSku(oldInfo.productId, oldInfo.purchaseToken);
                                         params.setReplaceSkusProrationMode(4);
                                     }
                                     BillingFlowParams flowParams = params.build();
                                     getBillingClient().launchBillingFlow(activityRef.get(), flowParams);
                                 }
                             }, new Runnable() {
                                 @Override
                                 public void run() {
                                     if (purchaseListener != null) {
                                         purchaseListener.onError(
                                                 BillingResult.newBuilder()
                                                         .setResponseCode(-1)
                                                         .build()
                                         );
                                     }
                                 }
                             }
        );


    }

    /**
     * Synchronous check on the current client; a nonzero code is logged and read as unsupported.
     */
    public boolean areSubscriptionsSupported2() {
        BillingResult billingResult = getBillingClient().isFeatureSupported("subscriptions");
        if (billingResult.getResponseCode() != 0) {
            Logger.warn(TAG, "areSubscriptionsSupported() got an error response: "
                    + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode()
                == 0;
    }

    /**
     * If the connection fails, the listener gets code -1 with an empty token string.
     */
    public void consumeAsync(final ConsumeParams consumeParams,
                             final ConsumeResponseListener listener) {

        executeWhenConnected(
                new Runnable() {
                    @Override
                    public void run() {
                        getBillingClient().consumeAsync(consumeParams, listener);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeResponse(BillingResult.newBuilder()
                                    .setResponseCode(-1).build(), "");
                        }
                    }
                }
        );

    }

    /**
     * With no failRun, a failed connection does nothing. In-app purchases are queued with consume
     * false and subscriptions with consume true, the latter only when the feature is supported.
     * Each processPurchaseQueue call starts its first server request and returns, so the two
     * queues run side by side.
     */
    public void queryPurchaseAndConsume() {
        Logger.debug(TAG, "queryPurchaseAndConsume");
        executeWhenConnected(
                () -> {
                    Purchase.PurchasesResult result = getBillingClient().queryPurchases("inapp");
                    if (result.getResponseCode() == 0) {
                        List<Purchase> purchaseList = result.getPurchasesList();
                        if (purchaseList != null) {
                            processPurchaseQueue(purchaseList, false);
                        }
                    }
                    if (areSubscriptionsSupported2()) {
                        Purchase.PurchasesResult subResult = getBillingClient().queryPurchases("subs");
                        if (subResult.getResponseCode() == 0) {
                            List<Purchase> purchaseList = subResult.getPurchasesList();
                            if (purchaseList != null) {
                                processPurchaseQueue(purchaseList, true);
                            }
                        }
                    }
                },
                null
        );
    }

    /**
     * Subscription purchases are appended to the in-app list only when subscriptions are
     * supported, the subs query returns 0 and both lists exist. processQueryResult then replays
     * the in-app result, so a failed in-app query drops the subscriptions too. A failed connection
     * reaches no listener, because there is no failRun.
     */
    public void queryPurchases2() {
        executeWhenConnected(
                () -> {
                    Purchase.PurchasesResult purchasesResult = getBillingClient().queryPurchases("inapp");
                    if (areSubscriptionsSupported2()) {
                        Purchase.PurchasesResult subPurchaseResult = getBillingClient()
                                .queryPurchases("subs");
                        List<Purchase> subPurchaseList = subPurchaseResult.getPurchasesList();
                        if (subPurchaseResult.getResponseCode() == 0) {
                            if (subPurchaseList != null) {
                                List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                                if (purchasesList != null) {
                                    purchasesList.addAll(subPurchaseList);
                                } else {
                                    Logger.error(TAG, "purchases result getPurchasesList is null");
                                }
                            } else {
                                Logger.error(TAG,
                                        "query subscription purchases result is subPurchaseList is null");
                            }
                        } else {
                            Logger.error(TAG,
                                    "Got an error response trying to query subscription purchases");
                        }
                    } else if (purchasesResult.getResponseCode() == 0) {
                        Logger.info(TAG, "Skipped subscription purchases query since they are not supported");
                    } else {
                        Logger.warn(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                    }
                    processQueryResult(purchasesResult);

                },
                null
        );
    }

    /**
     * Always clears the stored currency and reloads the icon. Products and benefits reload only
     * when empty is true; startConnection passes the connection state from before the failure.
     */
    public void resetCurrency(boolean empty) {
        ConfigPrefs.putString("k_gp_currency", "");
        CurrencyIconLoader.loadCurrencyIcon();
        if (empty) {
            RepurchaseManager.getInstance().loadProducts();
            BenefitRepository.getInstance().refreshIfEligible();
        }
    }

    public void clearListener() {
        purchaseListener = null;
    }

    /**
     * The client is released and dropped only when billingClient.isReady() is true; otherwise it stays
     * for reuse.
     */
    public void destroy() {
        clearListener();
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            connected = false;
        }
    }

}
