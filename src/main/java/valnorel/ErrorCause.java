/*
 * Holds a failure's code, layer and message; getCode and getErrorCode read the same field, and
 * toString joins code and message, so 486 with "Busy Here" gives "486 Busy Here".
 */
package valnorel;

/**
 * Why a registration or call failed: the engine's status code, its layer and a message.
 */
public class ErrorCause {

    private int errorCode;
    private int layerCode;
    /**
     * Starts empty so a cause made with the no-argument constructor prints as "0 " rather than "0
     * null".
     */
    private String message = "";

    public ErrorCause() {
    }

    public ErrorCause(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getCode() {
        return errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getLayerCode() {
        return layerCode;
    }

    public void setLayerCode(int layerCode) {
        this.layerCode = layerCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return errorCode + " " + message;
    }
}
