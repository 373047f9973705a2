package valnorel;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Retries a call that failed to reach the server, up to the given number of times with the given
 * delay between attempts, then reports the last failure through onFinalFailure.
 */
public abstract class RetryCallback<T> implements Callback<T> {

    private final int maxRetries;
    private final long retryDelayMillis;
    private int retries;

    public RetryCallback(int maxRetries, long retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (retries < maxRetries) {
            retries++;
            new Handler(Looper.getMainLooper()).postDelayed(() -> call.clone().enqueue(this), retryDelayMillis);
        } else {
            onFinalFailure(call, t);
        }
    }

    public abstract void onFinalFailure(Call<T> call, Throwable t);
}
