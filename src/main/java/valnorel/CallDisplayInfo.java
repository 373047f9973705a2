package valnorel;

/**
 * What the in-call card shows about how a call ended: the cause type (2 failed before answer, 3
 * ended or failed, 4 rejected), the engine's description and its Q.931 and layer codes.
 */
public class CallDisplayInfo {
    private final int type;
    private final String description;
    private final int code;
    private final int layerCode;

    public CallDisplayInfo(int type) {
        this(type, "", -1, -1);
    }

    public CallDisplayInfo(int type, String description, int code) {
        this(type, description, code, -1);
    }

    public CallDisplayInfo(int type, String description, int code, int layerCode) {
        this.type = type;
        this.description = description;
        this.code = code;
        this.layerCode = layerCode;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public int getLayerCode() {
        return layerCode;
    }
}
