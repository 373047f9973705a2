package valnorel;

/**
 * The privacy policy and terms screen (step 3), until the user has accepted them.
 */
public class PrivacyPolicyStrategy extends LoginStrategy {

    public PrivacyPolicyStrategy(LoginContext loginContext, ObservableValue<Integer> state) {
        super(loginContext, state);
    }

    @Override
    protected int getStep() {
        return loginContext.isPrivacyPolicyAccepted() ? 0 : 3;
    }
}
