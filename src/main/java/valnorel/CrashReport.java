package valnorel;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A crash or log report: JSON contents, stored in the app's files folder until the report server
 * has it. The file name starts with the report type, then the time it was made, so names sort by
 * age within a type.
 */
public abstract class CrashReport {

    /**
     * The largest contents the report server takes, in characters; it answers 413 above it.
     */
    public static final int MAX_CONTENTS_LENGTH = 512 * 1024;

    static final String EXTENSION = ".report";

    protected final Context context;
    private final String contents;
    private String filename;

    public CrashReport(Context context, JSONObject contents) {
        this.context = context;
        this.contents = contents != null ? contents.toString() : null;
        this.filename = getType() + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + EXTENSION;
    }

    /**
     * @return true once the server has taken the report
     */
    public abstract boolean send() throws ReportTooLargeException;

    protected abstract String getType();

    public String getFilename() {
        return filename;
    }

    protected String getContents() throws ReportTooLargeException {
        if (contents != null && contents.length() > MAX_CONTENTS_LENGTH) {
            throw new ReportTooLargeException(filename + " has " + contents.length() + " characters");
        }
        return contents;
    }

    /**
     * Stores the report so that a failed send is retried by CrashReportsSender.
     */
    public void prepare() throws ReportException {
        store();
    }

    public void store() throws ReportException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new ReportException("Cannot store " + filename + ": " + e.getMessage());
        }
    }

    public void delete() {
        context.deleteFile(filename);
    }

    /**
     * Runs the request on this thread. 413 means too large; any other non-2xx answer or a network
     * error is a failed send.
     */
    protected boolean execute(Call<String> call) throws ReportTooLargeException {
        try {
            Response<String> response = call.execute();
            if (response.code() == 413) {
                throw new ReportTooLargeException(filename + " refused by the server");
            }
            Logger.log("CrashReport", "execute " + filename + " -> " + response.code());
            return response.isSuccessful();
        } catch (IOException e) {
            Logger.log("CrashReport", "execute " + filename + " failed: " + e);
            return false;
        }
    }

    /**
     * Loads a stored report; its type comes from the file name.
     */
    public static CrashReport fromFile(Context context, String filename) throws ReportException {
        JSONObject contents;
        try (InputStream in = context.openFileInput(filename)) {
            contents = new JSONObject(FileUtilsImpl.readText(in));
        } catch (IOException | JSONException e) {
            throw new ReportException("Cannot read " + filename + ": " + e.getMessage());
        }
        CrashReport report;
        if (filename.startsWith(ReportType.JAVA_CRASH + "_")) {
            report = new JavaCrashReport(context, contents);
        } else if (filename.startsWith(ReportType.NATIVE_CRASH + "_")) {
            report = new NativeCrashReport(context, contents);
        } else if (filename.startsWith(ReportType.LOG + "_")) {
            report = new LogReport(context, contents);
        } else {
            throw new ReportException("Unknown report type: " + filename);
        }
        report.filename = filename;
        return report;
    }
}
