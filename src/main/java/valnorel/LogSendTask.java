package valnorel;

/**
 * Sends one report on its own thread; a sent or too large report is deleted, a failed one stays
 * stored for CrashReportsSender.
 */
public class LogSendTask extends Thread {

    public interface LogSendListener {
        void onSuccess(String msg);

        void onFailure(String msg);
    }

    private final CrashReport report;
    private LogSendListener listener;

    public LogSendTask(CrashReport report) {
        this.report = report;
    }

    public void setListener(LogSendListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean sent;
        try {
            sent = report.send();
            if (sent) {
                report.delete();
            }
        } catch (ReportTooLargeException e) {
            report.delete();
            sent = false;
        }
        if (listener != null) {
            if (sent) {
                listener.onSuccess(report.getFilename());
            } else {
                listener.onFailure(report.getFilename());
            }
        }
    }
}
