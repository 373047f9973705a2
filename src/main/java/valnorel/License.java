package valnorel;

/**
 * A licence derived from the stored purchase state.
 */
public abstract class License {

    public enum State {
        VALID,
        NOT_VALID;

        public boolean isValid() {
            return this == VALID;
        }
    }

    public State getState() {
        return isLicensed() ? State.VALID : State.NOT_VALID;
    }

    protected abstract boolean isLicensed();
}
