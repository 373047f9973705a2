// Stand-in for the native VoIP engine: the TLS protocol versions it can be set to use. The
// constant names are the values stored in the protocol-suite setting.
package valnorel;

public enum TlsProtocolSuite
{
    E_TLS_SUITE_SSLV23,
    E_TLS_SUITE_TLSV1,
    E_TLS_SUITE_TLSV1_1,
    E_TLS_SUITE_TLSV1_2
}
