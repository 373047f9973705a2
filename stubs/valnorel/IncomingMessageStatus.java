// Stand-in for the native VoIP engine: the status of a message it reports.
package valnorel;

public enum IncomingMessageStatus
{
    E_MESSAGE_STATUS_RECEIVED,
    E_MESSAGE_STATUS_DELIVERED,
    E_MESSAGE_STATUS_FAILED
}
