package valnorel;

/**
 * The subscription ad (step 5), as AdScreenHelper allows it.
 */
public class SubscriptionAdStrategy extends LoginStrategy {

    public SubscriptionAdStrategy(LoginContext loginContext, ObservableValue<Integer> state) {
        super(loginContext, state);
    }

    @Override
    protected int getStep() {
        return AdScreenHelper.shouldShowAdScreen() ? 5 : 0;
    }
}
