// Stand-in for the native VoIP engine: a DTMF digit received in a call.
package valnorel;

public class DtmfInfo
{
    public final int digit;
    public final int durationMs;

    public DtmfInfo(int digit, int durationMs)
    {
        this.digit = digit;
        this.durationMs = durationMs;
    }
}
