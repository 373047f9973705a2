package valnorel;

import android.os.AsyncTask;

import com.valnorel.android.phone.ValnorelApp;

import java.lang.ref.WeakReference;

public class HostnameCheckTask extends AsyncTask {
    private WeakReference<CheckListener> listenerWeakReference;

    public interface CheckListener {
        void onCheckResult(boolean success);
    }

    public HostnameCheckTask(CheckListener listenerWeakReference) {
        this.listenerWeakReference = new WeakReference<>(listenerWeakReference);
    }

    @Override
    protected Object doInBackground(Object[] objArgs) {
        return checkHost((String) objArgs[0]);
    }

    @Override
    protected void onPostExecute(Object obj) {
        deliverResult((Boolean) obj);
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
