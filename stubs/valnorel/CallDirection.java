// Stand-in for the native VoIP engine: which side started a call.
package valnorel;

public enum CallDirection
{
    E_CALL_DIRECTION_INCOMING,
    E_CALL_DIRECTION_OUTGOING
}
