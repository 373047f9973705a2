// Stand-in for the native VoIP engine: the SRTP authentication tag a ZRTP session agreed on.
package valnorel;

public enum ZrtpAuthType
{
    E_ZRTP_AUTH_HS32,
    E_ZRTP_AUTH_HS80
}
