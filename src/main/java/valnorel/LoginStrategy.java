package valnorel;

/**
 * One startup step. execute() sets the state to the step's screen, or to 100 (run the next
 * strategy) when the step is not needed; the screen's result completes (onSuccess) or interrupts
 * (cancel) it, and an interrupted step is shown again by restore().
 */
public abstract class LoginStrategy {
    protected final LoginContext loginContext;
    private final ObservableValue<Integer> state;
    private boolean completed;
    private boolean interrupted;

    protected LoginStrategy(LoginContext loginContext, ObservableValue<Integer> state) {
        this.loginContext = loginContext;
        this.state = state;
    }

    /**
     * The step to show now, or 0 when none is needed.
     */
    protected abstract int getStep();

    public void execute() {
        interrupted = false;
        int step = getStep();
        if (step == 0) {
            completed = true;
            state.setValue(100);
        } else {
            state.setValue(step);
        }
    }

    public void onSuccess() {
        completed = true;
    }

    public void cancel() {
        interrupted = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void restore() {
        execute();
    }
}
