package valnorel;

/**
 * The what's new screen (step 4), once after the app was updated.
 */
public class WhatsNewStrategy extends LoginStrategy {

    public WhatsNewStrategy(LoginContext loginContext, ObservableValue<Integer> state) {
        super(loginContext, state);
    }

    @Override
    protected int getStep() {
        return loginContext.isNewVersion() ? 4 : 0;
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        loginContext.markVersionSeen();
    }
}
