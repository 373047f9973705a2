/*
 * Sends a stored crash report through the injected RestApi's Java crash endpoint and names its
 * type JAVA_CRASH. The constructor runs the CrashReport setup and then field injection, so restApi
 * is set before send can run.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

import javax.inject.Inject;

import org.json.JSONObject;

public final class JavaCrashReport extends CrashReport {

    @Inject
    RestApi restApi;

    JavaCrashReport(Context context, JSONObject contents) throws ReportException {
        super(context, contents);
        ValnorelApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    public boolean send() throws ReportTooLargeException {
        String stringContent = getContents();

        // Null contents end the send with false, and no request is made.
        if (null == stringContent) return false;

        return execute(restApi.sendJavaCrash(stringContent));
    }

    @Override
    protected String getType() {
        return ReportType.JAVA_CRASH.toString();
    }

}
