/*
 * Uploads a stored native crash report whose JSON contents hold the dump file's path under key
 * "16". send works only on wifi. It posts the dump file as the "dump_file" part, and the rest of
 * the JSON without "16" as a second part, through restApi.sendNativeCrash. delete removes the dump
 * file named by "16" before the base class deletes the report. Missing network, null contents, a
 * missing dump file and bad JSON return false. ReportTooLargeException from getContents passes out
 * of send.
 */
package valnorel;

import android.content.Context;
import android.util.Log;

import com.valnorel.android.phone.ValnorelApp;

import java.io.File;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public final class NativeCrashReport extends CrashReport {

    @Inject
    RestApi restApi;

    /**
     * Media type for the raw dump file part.
     */
    private static final MediaType octetStream = MediaType.parse("application/octet-stream");

    NativeCrashReport(Context context, JSONObject contents) throws ReportException {
        super(context, contents);
        ValnorelApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    public boolean send() throws ReportTooLargeException {
        Log.i("NativeCrashReport", "send");

        // networkConnection can be null; both null and non-wifi skip sending.
        NetworkConnection conn = ValnorelApp.getInstance().networkConnection;

        // Proceed only if we are connected over wifi
        if (conn == null || !conn.isConnectedOnWifi()) {
            Log.i("NativeCrashReport", "send - There is no network connection or the network is not wifi");
            Logger.log("NativeCrashReport", "send - There is no network connection or the network is not wifi");
            return false;
        }

        try {
            String stringContent  = getContents();

            if (null == stringContent) {
                Log.i("NativeCrashReport", "send - Content is null String object");
                Logger.log("NativeCrashReport", "send - Content is null String object");
                return false;
            }

            // getString throws JSONException when "16" is missing. The catch below turns that into
            // false.
            JSONObject jsonObjectContent = new JSONObject(stringContent);

            File nativeDumpFile = new File(jsonObjectContent.getString("16"));

            // A report whose dump file is gone cannot be sent, so it is deleted at once rather
            // than tried again.
            if (!nativeDumpFile.exists()) {
                Log.i("NativeCrashReport", "send - Native crash dump file does not exist");
                Logger.log("NativeCrashReport", "send - Native crash dump file does not exist");
                delete();
                return false;
            }

            // RequestBody.create with a File reads the file when the request body is written, not
            // at this point.
            RequestBody dumpFilePart = RequestBody.create(octetStream, nativeDumpFile);

            // Removed after the File is built, so the content part carries every key except the
            // local dump path.
            jsonObjectContent.remove("16");

            MultipartBody.Part body = MultipartBody.Part.createFormData("dump_file", nativeDumpFile.getName(), dumpFilePart);
            RequestBody contentBody = RequestBody.create(MediaType.parse("multipart/form-data"), jsonObjectContent.toString());

            Call<String> call = restApi.sendNativeCrash(body, contentBody);
            Log.i("NativeCrashReport", "send - Try to send native crash report");
            Logger.log("NativeCrashReport", "send - Try to send native crash report");
            return execute(call);
        } catch (JSONException e) {
            Log.e("NativeCrashReport", "Cannot parse the json file", e);
            Logger.log("NativeCrashReport", "send - Parsing Json object failed");
            return false;
        }
    }

    /**
     * If the contents are too large or not valid JSON, the dump file is left in place.
     * super.delete still runs in every case.
     */
    @Override
    public void delete() {
        Log.i("NativeCrashReport", "delete - native crash");
        Logger.log("NativeCrashReport", "delete - native crash");
        String stringContent = null;

        try {
            stringContent = getContents();
        } catch (ReportTooLargeException e) {
            Log.i("NativeCrashReport", "delete - try to delete native crash report with too large contents");
            Log.w("NativeCrashReport", "ReportContentTooLargeException exception", e);
            Logger.log("NativeCrashReport", "delete - try to delete native crash report with too large contents");
        }

        if (null != stringContent) {
            try {
                JSONObject jsonObjectContent = new JSONObject(stringContent);
                File nativeDumpFile = new File(jsonObjectContent.getString("16"));

                if (nativeDumpFile.exists()) {
                    String msg = "delete - Delete native dump file result=" + nativeDumpFile.delete();
                    Log.i("NativeCrashReport", msg);
                    Logger.log("NativeCrashReport", msg);
                } else {
                    Log.i("NativeCrashReport", "delete - Native dump file does not exist");
                    Logger.log("NativeCrashReport", "delete - Native dump file does not exist");
                }
            } catch (JSONException e) {
                Log.w("NativeCrashReport", "JSONException while delete a file", e);
                Logger.log("NativeCrashReport", "delete - Failed to parse Json object");
            }
        }

        super.delete();
    }

    @Override
    protected String getType() {
        return ReportType.NATIVE_CRASH.toString();
    }

}
