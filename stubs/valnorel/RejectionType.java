// Stand-in for the native VoIP engine: why a presence subscription ended.
package valnorel;

public enum RejectionType
{
    E_REJECTION_DECLINED,
    E_REJECTION_TIMEOUT,
    E_REJECTION_NO_RESOURCE
}
