/*
 * Immediate-priority request whose cancellation check does the cancel work. Each isCanceled call
 * clears the cache store, posts the callback to the front of the main-thread queue when one was
 * given, and reports true. It produces no parsed response and delivers nothing.
 */
package valnorel;

import android.os.Handler;
import android.os.Looper;

public class CancelableRequest extends HttpRequest<Object> {

    private CacheStore cache;
    private Runnable cancelCallback;

    @Override
    public boolean isCanceled() {
        cache.clear();
        if (cancelCallback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postAtFrontOfQueue(cancelCallback);
        }
        return true;
    }

    @Override
    public HttpRequest.Priority getPriority() {
        return HttpRequest.Priority.IMMEDIATE;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

    @Override
    protected void deliverResponse(Object response) {

    }

    protected CancelableRequest(CacheStore cache, Runnable cancelCallback) {
        super(0, null, null);
        this.cache = cache;
        this.cancelCallback = cancelCallback;
    }

}
