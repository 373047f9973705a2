// Stand-in for the native VoIP engine: the key agreement a ZRTP session used.
package valnorel;

public enum ZrtpKeyAgreementType
{
    E_ZRTP_KEY_DH3K,
    E_ZRTP_KEY_EC25
}
