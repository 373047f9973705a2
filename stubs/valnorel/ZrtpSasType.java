// Stand-in for the native VoIP engine: the form of a ZRTP short authentication string.
package valnorel;

public enum ZrtpSasType
{
    E_ZRTP_SAS_BASE32,
    E_ZRTP_SAS_BASE256
}
