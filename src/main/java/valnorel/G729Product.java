/*
 * Describes the G729 codec purchase: its SKU, title and description resources, and a price from
 * ProductHelper with a string resource as fallback. getStatus wraps a new CodecProductController
 * in a ProductLockController under the key "zg729", apart from the "g729f" key the processor
 * itself returns.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * One-time purchase of the G729 codec.
 */
public class G729Product extends PurchaseProcessor {

    @Override
    public Price getPrice(Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_g729_price);
    }

    @Override
    public ProductStatus getStatus() {
        return new ProductLockController(getController()) {
            @Override
            protected String getStoreKey() {
                return "zg729";
            }
        };
    }

    @Override
    public ProductController getController() {
        // A fresh controller on each call; getStatus also builds its lock controller on one.
        return new CodecProductController();
    }

    @Override
    protected String getStoreKey() {
        return "g729f";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_g729;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_g729_description;
    }

    @Override
    public String getSku() {
        return "codec_g729";
    }
}
