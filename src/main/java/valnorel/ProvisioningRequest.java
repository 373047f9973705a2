/*
 * Fetches a provisioning document over HTTP. `send` queues a GET on a shared OkHttp client, and
 * the two callbacks run on OkHttp's worker thread. Every outcome is therefore posted to the main
 * looper before the listener sees it: parsed documents go to `onResponse`, and all error texts go
 * through `deliverError`.
 */
package valnorel;

import android.os.Handler;
import android.os.Looper;

import com.valnorel.android.accounts.ProvisioningXml;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a provisioning document (GET) and parses it into a ProvisioningXml. A timeout is
 * reported with "timeout" in its text, an unreachable server as a "NETWORK" error, any other
 * failure as "HTTP code: provisioning error".
 */
public class ProvisioningRequest extends ServerRequest {
    /**
     * One client serves every request. The 30-second call timeout covers the whole exchange, and
     * when it expires `onFailure` gets an `InterruptedIOException`.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ProvisioningRequest(String url, Listener listener) {
        super(url, listener);
    }

    @Override
    public void send() {
        CLIENT.newCall(new Request.Builder().url(getUrl()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e instanceof InterruptedIOException) {
                    // This text does not start with NETWORK, so `RequestErrors.isHandledError`
                    // rejects it and no retry dialog is offered.
                    deliverError("timeout: " + e.getMessage());
                } else {
                    // The NETWORK prefix is what `RequestErrors.isHandledError` matches, so only
                    // these failures get the retry dialog.
                    deliverError(RequestErrors.NETWORK + ": " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status check, and a missing body becomes an
                // empty string.
                String body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    // For example, a 404 reply is reported as "404: " followed by the localized
                    // provisioning error text.
                    deliverError(response.code() + ": " + getErrorText());
                    return;
                }
                try {
                    // The strict flag is false, so Simple XML ignores elements and attributes that
                    // `ProvisioningXml` does not map; any parse exception falls to the catch
                    // below.
                    ProvisioningXml xml = new Persister().read(ProvisioningXml.class, body, false);
                    mainHandler.post(() -> listener.onResponse(xml));
                } catch (Exception e) {
                    Logger.log("ProvisioningRequest", "Provisioning document not parsed: " + e.getMessage());
                    deliverError("XML: " + getErrorText());
                }
            }
        });
    }

    private void deliverError(String message) {
        mainHandler.post(() -> listener.onRequestError(this, message));
    }

    private static String getErrorText() {
        return ValnorelApp.getInstance().getString(R.string.provisioning_error);
    }
}
