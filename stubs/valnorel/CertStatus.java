// Stand-in for the native VoIP engine: the result of a certificate (activation) request.
package valnorel;

public enum CertStatus
{
    SUCCESS,
    SUCCESS_UNPARSABLE,
    FAILED,
    FAILED_DEADLINE,
    FAILED_HTTP,
    FAILED_CURL
}
