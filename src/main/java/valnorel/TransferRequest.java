package valnorel;

/**
 * A transfer request on a call: 0 none, 1 requested by the far end, 3 closing (done). A failed
 * transfer keeps its state and carries the failure text.
 */
public class TransferRequest {

    public interface TransferRequestListener {
        void onTransferRequestChanged(CallSession call);

        void setLocalVideo(boolean visible);
    }

    private int state;
    private String name;
    private String number;
    private String statusMessage;

    public int getState() {
        return state;
    }

    public void startTransfer(String name, String number) {
        this.name = name;
        this.number = number;
        statusMessage = null;
        state = 1;
    }

    public void finish() {
        state = 3;
    }

    public void setStatusMessage(String message) {
        statusMessage = message;
    }

    /**
     * The far end's name, or its number when it sent no name.
     */
    public String getTarget() {
        return name != null && !name.isEmpty() ? name : number;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void reset() {
        state = 0;
        name = null;
        number = null;
        statusMessage = null;
    }
}
