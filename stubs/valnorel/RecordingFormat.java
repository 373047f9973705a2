// Stand-in for the native VoIP engine: the file formats it records calls in.
package valnorel;

public enum RecordingFormat
{
    E_RECORDING_FMT_WAV,
    E_RECORDING_FMT_MP3
}
