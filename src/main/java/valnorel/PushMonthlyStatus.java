package valnorel;

/**
 * Status for "valnorel_monthly", stored under its own key "ss_monthly".
 */
public class PushMonthlyStatus extends SubscriptionStatus {

    PushMonthlyStatus(ProductController controller) {
        super(controller);
    }

    @Override
    protected String getStoreKey() {
        return "ss_monthly";
    }

    @Override
    protected String getSku() {
        return "valnorel_monthly";
    }
}
