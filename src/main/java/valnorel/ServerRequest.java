package valnorel;

/**
 * A request to one of the app's servers. The outcome reaches the listener on the main thread:
 * the parsed reply, or an error text "CODE: text" whose text part is shown to the user.
 */
public abstract class ServerRequest {
    private final String url;
    protected final Listener listener;

    protected ServerRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public abstract void send();

    public interface Listener {
        void onResponse(Object response);

        void onRequestError(ServerRequest request, String message);
    }
}
