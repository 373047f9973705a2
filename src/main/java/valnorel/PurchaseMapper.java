package valnorel;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns purchase history records into purchases. A record carries only its JSON and signature,
 * so state, order id and acknowledgement are read from the JSON; unreadable records are skipped.
 */
public final class PurchaseMapper {

    private PurchaseMapper() {
    }

    public static List<PurchaseInfo> map(List<PurchaseHistoryRecord> records) {
        if (records == null) {
            return null;
        }
        List<PurchaseInfo> result = new ArrayList<>();
        for (PurchaseHistoryRecord record : records) {
            try {
                result.add(new GooglePurchaseInfo(new Purchase(record.getOriginalJson(), record.getSignature())));
            } catch (JSONException e) {
                Logger.log("PurchaseMapper", "Unreadable purchase history record: " + e.getMessage());
            }
        }
        return result;
    }
}
