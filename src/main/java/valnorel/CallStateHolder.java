package valnorel;

/**
 * App-wide call state for the dial checks: 0 idle, 1 ringing, 2 in a call.
 */
public class CallStateHolder {

    public volatile int state;
}
