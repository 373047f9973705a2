// Stand-in for the native VoIP engine: the media channels of a call.
package valnorel;

public enum ChannelType
{
    E_CHANNEL_AUDIO,
    E_CHANNEL_VIDEO
}
