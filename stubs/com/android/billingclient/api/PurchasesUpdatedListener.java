// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served at 3.x; a billing service is not rebuilt):
// receives the end of each purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
