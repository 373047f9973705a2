/*
 * Describes the H264 codec purchase: its SKU, title and description resources, and a price from
 * ProductHelper with a string resource as fallback. getStatus wraps a new CodecProductController
 * in a ProductLockController under the key "zh264", apart from the "h264f" key the processor
 * itself returns.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * One-time purchase of the H264 codec.
 */
public class H264Product extends PurchaseProcessor {

    @Override
    public Price getPrice(Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_h264_price);
    }

    @Override
    public ProductStatus getStatus() {
        return new ProductLockController(getController()) {
            @Override
            protected String getStoreKey() {
                return "zh264";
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
        return "h264f";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_h264;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_h264_description;
    }

    @Override
    public String getSku() {
        return "codec_h264";
    }
}
