/*
 * Writes an intent to the app log as one line: its action, then " key=value" for each extra.
 */
package valnorel;

import android.content.Intent;
import android.os.Bundle;

/**
 * Logs an intent's action and extras.
 */
public final class IntentLogger {
    private IntentLogger() {
    }

    public static void dump(Intent intent) {
        // String.valueOf writes "null" when there is no action; the intent itself must not be
        // null.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        Logger.log("IntentLogger", text.toString());
    }
}
