// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served at 3.x; a billing service is not rebuilt):
// receives the end of an acknowledge.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
