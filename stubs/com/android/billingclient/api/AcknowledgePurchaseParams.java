package com.android.billingclient.api;

/** Stand-in for Google Play Billing's AcknowledgePurchaseParams (see BillingClient). */
public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * There is no token check here, unlike Play Billing, which throws when no token is set.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
