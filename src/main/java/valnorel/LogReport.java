/*
 * Sends a stored report through RestApi's log endpoint and names its type LOG. restApi is injected
 * in the constructor right after the superclass setup.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

import javax.inject.Inject;

import org.json.JSONObject;

public class LogReport extends CrashReport {

    @Inject
    RestApi restApi;

    public LogReport(Context context, JSONObject jsonObject) throws ReportException {
        super(context, jsonObject);
        ValnorelApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    public boolean send() throws ReportTooLargeException {
        String stringContent = getContents();

        // Null contents give false, and no request is sent.
        if (null == stringContent) return false;

        return execute(restApi.sendLog(stringContent));
    }

    @Override
    protected String getType() {
        return ReportType.LOG.toString();
    }
}
