/*
 * Filters the app's private file names by a prefix and the report extension: getFiles takes every
 * stored report, getNativeReports only those whose name starts with the native crash type.
 */
package valnorel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the reports stored in the app's files folder.
 */
public class CrashReportStore {

    private final Context context;

    public CrashReportStore(Context context) {
        this.context = context;
    }

    public String[] getFiles() {
        return list("");
    }

    public String[] getNativeReports() {
        return list(ReportType.NATIVE_CRASH + "_");
    }

    /**
     * An empty prefix matches every name, so only the extension filters then; the result keeps the
     * order that fileList gives.
     */
    private String[] list(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : context.fileList()) {
            if (name.startsWith(prefix) && name.endsWith(CrashReport.EXTENSION)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }
}
