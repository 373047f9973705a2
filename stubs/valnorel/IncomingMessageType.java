// Stand-in for the native VoIP engine: the kind of a message it reports.
package valnorel;

public enum IncomingMessageType
{
    E_MESSAGE_TYPE_TEXT,
    E_MESSAGE_TYPE_FILE
}
