// Stand-in for the native VoIP engine: the step an account probe (protocol and transport
// detection) is at; each transport is tried in this order.
package valnorel;

public enum ProbeState
{
    E_PROBE_SIP_UDP,
    E_PROBE_SIP_TCP,
    E_PROBE_SIP_TLS
}
