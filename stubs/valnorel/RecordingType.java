// Stand-in for the native VoIP engine: which audio a call recording holds.
package valnorel;

public enum RecordingType
{
    E_RECORDING_MIXED
}
