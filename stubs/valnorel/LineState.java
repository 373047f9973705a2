// Stand-in for the native VoIP engine: the state of a call's line.
package valnorel;

public enum LineState
{
    E_LINE_IDLE,
    E_LINE_DIALING,
    E_LINE_RINGING,
    E_LINE_ACTIVE,
    E_LINE_HELD,
    E_LINE_CLEARED
}
