/*
 * Runs a host check off the main thread and delivers the Boolean result to a listener on the main
 * thread. doInBackground tests only the first parameter with a HostChecker built on the session
 * manager's engine. deliverResult drops the result if the task was cancelled.
 */
package valnorel;

import android.os.AsyncTask;

import com.valnorel.android.phone.ValnorelApp;

import java.lang.ref.WeakReference;

public class HostnameCheckTask extends AsyncTask {
    /**
     * Weak, so a pending task does not keep the listener alive; a collected listener simply gets
     * no result.
     */
    private WeakReference<CheckListener> listenerWeakReference;

    public interface CheckListener {
        void onCheckResult(boolean success);
    }

    public HostnameCheckTask(CheckListener listener) {
        this.listenerWeakReference = new WeakReference<>(listener);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkHost((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }

    protected Boolean checkHost(String... hostnames) {
        HostChecker hostChecker = new HostChecker(ValnorelApp.getInstance().getSessionManager().getEngine());

        return hostChecker.isHostValid(hostnames[0]);
    }

    protected void deliverResult(Boolean result) {
        if (isCancelled()) {
            return;
        }

        if (listenerWeakReference.get() != null) {
            listenerWeakReference.get().onCheckResult(result);
        }
    }
}
