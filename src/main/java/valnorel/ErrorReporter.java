package valnorel;

import android.content.Context;
import android.util.Log;

/**
 * Records a failure the app recovered from, with where it happened.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Context context, String where) {
        Log.w("ErrorReporter", context.getPackageName() + ": " + where + " failed");
    }
}
