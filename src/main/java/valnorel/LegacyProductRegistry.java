package valnorel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Products the user owned under the previous (v2) billing, as the licence server reports them.
 * The server is asked until it has answered once; until then the registry is unchecked and empty.
 */
public class LegacyProductRegistry {

    private static final List<Product> products = new CopyOnWriteArrayList<>();
    private static volatile boolean checked;

    public static boolean isChecked() {
        return checked;
    }

    public static boolean hasProducts() {
        return !products.isEmpty();
    }

    public static List<Product> getProducts() {
        return new ArrayList<>(products);
    }

    /**
     * Asks the server for the v2 products. The listener is called on the UI thread: onSuccess with
     * the skus it owns, onFailure when there are none or the server cannot be reached.
     */
    public void addListener(final OemResponseHandler.OemResponseListener listener) {
        new LegacyPurchasesRequest(new OemRequest.Listener() {
            @Override
            public void onValid(JSONObject jObj) {
                JSONArray skus = jObj.optJSONArray("products");
                products.clear();
                for (int i = 0; skus != null && i < skus.length(); i++) {
                    try {
                        products.add(ProductFactory.fromSku(skus.optString(i)));
                    } catch (IllegalArgumentException e) {
                        Logger.log("LegacyProductRegistry", e.getMessage());
                    }
                }
                checked = true;
                listener.onSuccess(String.valueOf(products));
            }

            @Override
            public void onNotValid() {
                checked = true;
                listener.onFailure("not_valid");
            }

            @Override
            public void onError() {
                listener.onFailure("Connection error");
            }
        }).send();
    }

    static class LegacyPurchasesRequest extends OemRequest {

        LegacyPurchasesRequest(Listener listener) {
            super(listener);
        }

        @Override
        protected String getUrl() {
            return "v2_purchases.php";
        }

        @Override
        protected Map<String, String> addParams(Map<String, String> params) {
            return params;
        }
    }
}
