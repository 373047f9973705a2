// Stand-in for the native VoIP engine: how a call's media channel is secured.
package valnorel;

public enum CallSecurityLevel
{
    E_CALL_SECURITY_NONE,
    E_CALL_SECURITY_ZRTP_UNCOFRIMED,
    E_CALL_SECURITY_SDES_SRTP,
    E_CALL_SECURITY_ZRTP_SRTP
}
