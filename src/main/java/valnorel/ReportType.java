package valnorel;

/**
 * The kinds of stored reports; a stored report's file name starts with its type.
 */
public enum ReportType {
    JAVA_CRASH,
    NATIVE_CRASH,
    LOG
}
