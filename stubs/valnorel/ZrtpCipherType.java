// Stand-in for the native VoIP engine: the cipher a ZRTP session agreed on.
package valnorel;

public enum ZrtpCipherType
{
    E_ZRTP_CIPHER_AES1,
    E_ZRTP_CIPHER_AES3
}
