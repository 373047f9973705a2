/*
 * Writes an intent to the app log: a null intent as "intent: null", otherwise the intent's own
 * text and then each extra on a separate indented line.
 */
package valnorel;

import android.content.Intent;
import android.os.Bundle;

/**
 * Logs an intent's action and extras.
 */
public class IntentDumper {
    private static final String TAG = "IntentDumper";

    public static void dump(Intent intent) {
        // Unlike IntentLogger.dump, a null intent is accepted here.
        if (intent == null) {
            Logger.log(TAG, "intent: null");
            return;
        }
        Logger.log(TAG, "intent: " + intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Logger.log(TAG, "  " + key + " = " + extras.get(key));
            }
        }
    }
}
