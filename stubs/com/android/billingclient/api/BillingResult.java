package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingResult (see BillingClient). */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        // Fixed text here; Play gives its own message for each result.
        return responseCode == BillingClient.BillingResponseCode.OK ? "" : "Google Play billing is not available here";
    }
}
