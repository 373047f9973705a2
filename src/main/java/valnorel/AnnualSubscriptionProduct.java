package valnorel;

/**
 * Status for the "valnorel_annual" SKU, reported under code "ss".
 */
public class AnnualSubscriptionProduct extends SubscriptionStatus {
    AnnualSubscriptionProduct(ProductController productController) {
        super(productController);
    }

    @Override
    protected String getStoreKey() {
        return "ss";
    }

    @Override
    protected String getSku() {
        return "valnorel_annual";
    }
}
