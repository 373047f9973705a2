package com.android.billingclient.api;

/** Stand-in for Google Play Billing's ConsumeParams (see BillingClient). */
public final class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * No token check here; Play Billing throws IllegalArgumentException when no purchase token
         * was set.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
