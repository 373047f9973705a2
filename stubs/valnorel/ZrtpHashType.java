// Stand-in for the native VoIP engine: the hash a ZRTP session agreed on.
package valnorel;

public enum ZrtpHashType
{
    E_ZRTP_HASH_S256,
    E_ZRTP_HASH_S384
}
