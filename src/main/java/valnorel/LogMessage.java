/*
 * Turns one logged entry into text in one of two forms: a compact JSON object keyed "1", "2" and
 * "3", or a readable string in braces. The entry holds a time, identifier bytes and optional
 * message bytes. Both forms turn the bytes into text with the platform default charset.
 */
package valnorel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogMessage {

    private long           currentTime;
    private Identifier     identifier;
    private byte[]         message;

    public String export() {
        JSONObject logMessage = new JSONObject();
        try {
            logMessage.put("1", currentTime); // timestamp
            logMessage.put("2", identifier.toString()); // identifier
            // The "3" key is left out when there are no message bytes, so readers of the export
            // must treat it as optional.
            if (null != message) {
                logMessage.put("3", new String(message)); // message
            }
        } catch (JSONException e) {
            Log.d("Message", "export: Cannot export single message");
        }
        return logMessage.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");
        builder.append("currentTime: ");
        builder.append(currentTime);
        builder.append(";");
        builder.append(" identifier: ");
        builder.append(identifier.toString());
        builder.append(";");
        if (null != message) {
            builder.append(" message: ");
            builder.append(new String(message));
            builder.append(";");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Holds raw identifier bytes, which toString shows as text in the default charset.
     */
    static class Identifier {

        private byte[]         bytes;

        @Override
        public String toString() {
            return new String(bytes);
        }
    }
}
