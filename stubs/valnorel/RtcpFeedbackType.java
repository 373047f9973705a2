// Stand-in for the native VoIP engine: the RTCP feedback modes of an account (RFC 4585). The
// constant names are the values stored for an account.
package valnorel;

public enum RtcpFeedbackType
{
    NONE,
    AVPF_COMPATIBLE,
    AVPF
}
