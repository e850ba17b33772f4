// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served at 3.x; a billing service is not rebuilt):
// the client. It answers unpaid: connecting succeeds, product details come back for the skus asked
// (price taken from the digits at the end of the sku as cents, e.g. "wemeet6499" -> 64.99, else 0.99,
// in the currency of the device's country as a store account's, USD where it has none), and no
// purchase exists unless a test's own call adds one with addTestPurchase.
// launchBillingFlow delivers such a purchase of the chosen sku, and otherwise ends as user-cancelled.
// Callbacks arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Purchases owned by the signed-in store account, with their type; only tests add them. */
    private static final List<Object[]> owned = new ArrayList<>();
    private static int purchaseCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Test hook: the store account owns an unconsumed purchase of sku (type inapp or subs). */
    public static synchronized Purchase addTestPurchase(String skuType, String sku) {
        purchaseCount++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.TEST-" + purchaseCount);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "test-token-" + purchaseCount + "-" + System.nanoTime());
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "test-signature");
            owned.add(new Object[]{skuType, purchase});
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the store account owns nothing. */
    public static synchronized void clearTestPurchases() {
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here. In the library, build() throws unless this was called, and also when
         * no listener is set; this build() checks neither.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK for any feature once connected, where the library asks the Play Store whether
     * that feature is supported.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        Pattern cents = Pattern.compile("(\\d+)$");
        Currency currency = null;
        try {
            currency = Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException noCountry) {
            // the default locale names no country
        }
        if (currency == null) {
            currency = Currency.getInstance("USD");
        }
        try {
            for (String sku : params.getSkusList()) {
                Matcher m = cents.matcher(sku);
                long micros = m.find() ? Long.parseLong(m.group(1)) * 10000L : 990000L;
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                json.put("price", String.format(Locale.US, "%s%.2f", currency.getSymbol(), micros / 1e6));
                json.put("price_amount_micros", micros);
                json.put("price_currency_code", currency.getCurrencyCode());
                json.put("title", sku);
                json.put("description", sku);
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> responseListener.onSkuDetailsResponse(result(code), code == 0 ? details : new ArrayList<>()));
    }

    /**
     * Here the result is OK even when not connected, whereas the library answers
     * SERVICE_DISCONNECTED. An owned purchase of the sku is handed back, the last one if several
     * match, and it stays owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        synchronized (BillingClient.class) {
            for (Object[] entry : owned) {
                Purchase purchase = (Purchase) entry[1];
                if (purchase.getSku().equals(params.getSkuDetails().getSku())) {
                    bought = purchase;
                }
            }
        }
        final List<Purchase> purchases = new ArrayList<>();
        if (bought != null) {
            purchases.add(bought);
        }
        main.post(() -> listener.onPurchasesUpdated(
                result(purchases.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK),
                purchases.isEmpty() ? null : purchases));
        return result(BillingResponseCode.OK);
    }

    /**
     * Answers OK even when not connected, unlike the library, which returns SERVICE_DISCONNECTED
     * then.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Object[] entry : owned) {
                if (entry[0].equals(skuType)) {
                    list.add((Purchase) entry[1]);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (int i = owned.size() - 1; i >= 0; i--) {
                if (((Purchase) owned.get(i)[1]).getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.remove(i);
                    found = true;
                }
            }
        }
        int code = found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean found = false;
        synchronized (BillingClient.class) {
            for (Object[] entry : owned) {
                Purchase purchase = (Purchase) entry[1];
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.setAcknowledged();
                    found = true;
                }
            }
        }
        int code = found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }
}
