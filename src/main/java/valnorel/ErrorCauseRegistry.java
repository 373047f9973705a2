/*
 * Builds the list of known causes anew on each call, so a caller may sort, filter or change its
 * copy without affecting any other caller.
 */
package valnorel;

import java.util.ArrayList;

/**
 * The status codes the app describes to the user, with their texts (the SIP reason phrases).
 */
public final class ErrorCauseRegistry {

    private ErrorCauseRegistry() {
    }

    /**
     * Returns fourteen causes in ascending code order from 400 to 603; none sets a layer code, so
     * each keeps 0, and a code not listed here has no entry.
     */
    public static ArrayList<ErrorCause> getErrorCauses() {
        ArrayList<ErrorCause> causes = new ArrayList<>();
        causes.add(new ErrorCause(400, "Bad Request"));
        causes.add(new ErrorCause(401, "Unauthorized"));
        causes.add(new ErrorCause(403, "Forbidden"));
        causes.add(new ErrorCause(404, "Not Found"));
        causes.add(new ErrorCause(407, "Proxy Authentication Required"));
        causes.add(new ErrorCause(408, "Request Timeout"));
        causes.add(new ErrorCause(480, "Temporarily Unavailable"));
        causes.add(new ErrorCause(486, "Busy Here"));
        causes.add(new ErrorCause(487, "Request Terminated"));
        causes.add(new ErrorCause(488, "Not Acceptable Here"));
        causes.add(new ErrorCause(500, "Server Internal Error"));
        causes.add(new ErrorCause(503, "Service Unavailable"));
        causes.add(new ErrorCause(504, "Server Time-out"));
        causes.add(new ErrorCause(603, "Decline"));
        return causes;
    }
}
