package valnorel;

/**
 * The login wizard (step 2) while no account is stored.
 */
public class LoginWizardStrategy extends LoginStrategy {

    public LoginWizardStrategy(LoginContext loginContext, ObservableValue<Integer> state) {
        super(loginContext, state);
    }

    @Override
    protected int getStep() {
        return loginContext.hasAccounts() ? 0 : 2;
    }
}
