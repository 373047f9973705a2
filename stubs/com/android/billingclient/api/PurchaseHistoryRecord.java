package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/** Stand-in for Google Play Billing's PurchaseHistoryRecord (see BillingClient). */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    /**
     * Bad JSON is accepted here, unlike Play Billing, which throws JSONException; the getters then
     * give empty values.
     */
    public PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public ArrayList<String> getSkus() {
        try {
            return new ArrayList<>(Collections.singletonList(new JSONObject(originalJson).optString("productId")));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    public String getPurchaseToken() {
        try {
            return new JSONObject(originalJson).optString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
