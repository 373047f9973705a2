// Stand-in for the native VoIP engine: the logs it can write.
package valnorel;

public enum LogType
{
    E_LOG_STACK,
    E_LOG_DEBUG
}
