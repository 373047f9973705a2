/*
 * Converts one push feature of an account config to and from a push_config row, using the column
 * names that PushConfigTable defines.
 */
package valnorel

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils

class PushConfigRecord : ConfigRecord() {
    /**
     * Only the feature's primary server is written. The purchase state is stored as 1 or 0, and
     * the feature type and reason enums by their string form, which readCursor turns back with
     * valueOf.
     */
    fun toContentValues(featureType: AccountConfig.FeatureType): ContentValues {
        val feature = getPushFeature(featureType)
        val purchaseInfo = feature.purchaseInfo
        val purchaseStatus = if (purchaseInfo.isPurchased) 1 else 0

        return ContentValues().apply {
            put("account_id", accountId)
            put("push_feature_type", featureType.toString())
            val primaryServer = feature.primaryServer

            put("proxy_host", primaryServer.host)
            put("proxy_protocol", primaryServer.protocol)
            put("proxy_name", primaryServer.name)
            put("purchase_message", purchaseInfo.purchaseMessage)
            put("purchase_state", purchaseStatus)
            put("purchase_reason", purchaseInfo.purchaseReason.toString())
        }
    }

    /**
     * Reads every remaining row of the cursor into this record, one feature per row; id and
     * accountId take the last non-null values seen. The cursor is neither reset nor closed here.
     */
    fun readCursor(cursor: Cursor) {
        with(
            cursor,
        ) {
            val contentValues = ContentValues()
            while (moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(
                    this,
                    contentValues,
                )
                contentValues.getAsInteger("id")?.let { this@PushConfigRecord.id = it }
                val accountId =
                    contentValues.getAsInteger("account_id")
                accountId?.let { this@PushConfigRecord.accountId = it }
                val featureType = contentValues.getAsString("push_feature_type")
                val host = contentValues.getAsString("proxy_host")
                val protocol = contentValues.getAsString("proxy_protocol")
                val name = contentValues.getAsString("proxy_name")
                val purchaseMessage = contentValues.getAsString("purchase_message")
                val purchaseStatus = contentValues.getAsInteger("purchase_state")
                val purchaseReason = contentValues.getAsString("purchase_reason")
                // The feature is rebuilt with a one-element server list, matching the single
                // server that toContentValues saves.
                val proxyServer = ProxyServer(host, protocol, name)

                val purchaseInfo =
                    ProxyOptions().apply {
                        this.purchaseMessage = purchaseMessage
                        // Any purchase_state other than 1, including null, reads as not purchased.
                        isPurchased = purchaseStatus == 1
                        // valueOf throws if the stored reason, or the feature type below, is null
                        // or not a constant name, which ends the read.
                        this.purchaseReason = ProxyOptions.Reason.valueOf(purchaseReason)
                    }
                setFeature(
                    AccountConfig.FeatureType.valueOf(
                        featureType,
                    ),
                    FeatureConfig(
                        listOf<ProxyServer>(
                            proxyServer,
                        ),
                        purchaseInfo,
                    ),
                )
            }
        }
    }
}
