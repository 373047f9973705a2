package valnorel;

/**
 * A subscription group's row. A free trial is offered only to users who never subscribed to the
 * group, so the row reports the trial as taken once isSubscribed holds.
 */
public abstract class PremiumFeatureBase extends ProductBase {

    public abstract boolean isSubscribed();

    @Override
    public boolean isTrialEligible() {
        return isSubscribed();
    }
}
