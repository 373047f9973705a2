// Stand-in for the native VoIP engine: the state of an audio device it reports.
package valnorel;

public enum AudioDeviceState
{
    E_AUDIO_DEVICE_ACTIVE,
    E_AUDIO_DEVICE_INACTIVE,
    E_AUDIO_DEVICE_ERROR
}
