// Stand-in for the native VoIP engine: the signalling protocols of its users. The constant names
// are the values stored for an account's protocol.
package valnorel;

public enum ProtocolType
{
    PROTO_SIP,
    PROTO_IAX
}
