package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play Billing's SkuDetailsParams (see BillingClient). */
public class SkuDetailsParams {
    private List<String> skusList = new ArrayList<>();
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        /**
         * No check that the type and list are set, unlike Play Billing, which throws
         * IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
