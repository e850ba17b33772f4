// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served at 3.x; a billing service is not rebuilt):
// the outcome of a billing call, a response code and a debug message.
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            result.debugMessage = debugMessage;
            return this;
        }

        /**
         * build hands out the builder's own object, so later setters still change it. The library
         * builds a fresh one.
         */
        public BillingResult build() {
            return result;
        }
    }
}
