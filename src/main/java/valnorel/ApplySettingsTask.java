package valnorel;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Hands the stored settings to the engine: it reads its configuration (ports, TLS, audio) again
 * and the accounts register again with it. The listener hears when it is done.
 */
public class ApplySettingsTask extends AsyncTask<Void, Void, Void> {

    public interface ApplyListener {
        void finished();
    }

    protected final Context context;
    private final ApplyListener listener;

    public ApplySettingsTask(Context context) {
        this(context, null);
    }

    public ApplySettingsTask(Context context, ApplyListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            VoipContext.getInstance().initDefaultConfiguration();
            for (Account account : AccountSession.getInstance().getAccounts()) {
                account.refreshSipSettings();
            }
        } catch (AccountException | ConfigurationException e) {
            PhoneUtils.handleException("ApplySettingsTask", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.finished();
        }
    }
}
