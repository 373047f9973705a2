package valnorel;

/**
 * How an account finds its public address; the constant names are the stored values.
 */
public enum StunMode {
    USE_DEFAULT,
    USE_CUSTOM,
    NO
}
