package valnorel;

/**
 * Asks the licence server for something a purchase needs and reports the answer.
 */
public abstract class OemResponseHandler {

    public abstract void requestPayload(OemResponseListener oemResponseListener);

    public interface OemResponseListener {
        void onSuccess(String result);

        void onFailure(String error);
    }
}
