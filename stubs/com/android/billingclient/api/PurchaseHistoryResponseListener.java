package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's PurchaseHistoryResponseListener (see BillingClient). */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
