// Stand-in for the native VoIP engine: a presence contact's state.
package valnorel;

public enum ContactState
{
    E_CONTACT_UNKNOWN,
    E_CONTACT_ONLINE,
    E_CONTACT_AWAY,
    E_CONTACT_BUSY,
    E_CONTACT_OFFLINE
}
