/*
 * Template for report collectors: collect(Context) fills the fixed keys with package name, app
 * version, OS release and device maker and model, then calls the subclass's collect(Context,
 * JSONObject) to add more.
 */
package valnorel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers the contents of a report: the app and device, under keys "1" to "4", then what the kind
 * of report adds.
 */
public abstract class CrashCollector {

    public JSONObject collect(Context context) throws ReportException {
        JSONObject json = new JSONObject();
        try {
            json.put("1", context.getPackageName());
            try {
                json.put("2", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // Missing package info stores an empty version instead of failing the report.
                json.put("2", "");
            }
            json.put("3", Build.VERSION.RELEASE);
            json.put("4", Build.MANUFACTURER + " " + Build.MODEL);
            collect(context, json);
        } catch (JSONException e) {
            // JSON errors from either step surface as ReportException, while a subclass's own
            // ReportException passes through unchanged.
            throw new ReportException(e.getMessage());
        }
        return json;
    }

    protected abstract void collect(Context context, JSONObject json) throws JSONException, ReportException;
}
