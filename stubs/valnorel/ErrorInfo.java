// Stand-in for the native VoIP engine: the description of an engine status code.
package valnorel;

public class ErrorInfo
{
    public final int errorCode;
    public final int layerCode;
    public final String cause;
    public final int q931Code;

    public ErrorInfo(int errorCode, int layerCode, String cause, int q931Code)
    {
        this.errorCode = errorCode;
        this.layerCode = layerCode;
        this.cause = cause;
        this.q931Code = q931Code;
    }

    public String getMessage()
    {
        return errorCode + " " + cause;
    }
}
