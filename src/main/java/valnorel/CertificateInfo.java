/*
 * Carries one reported certificate error as plain settable fields, with no checks and no defaults
 * beyond null and zero. It is Serializable as a whole. getCertificate and setCertificate hand over
 * the array itself rather than a copy, so a change through either side shows in both.
 */
package valnorel;

import java.io.Serializable;

/**
 * A TLS certificate error the engine reported: what failed, for which product, and the
 * certificate itself.
 */
public class CertificateInfo implements Serializable {

    /**
     * Stored as given; this class does not interpret the bits.
     */
    private int errorMask;
    private String errorCode;
    private String peerSessionId;
    private String origin;
    private String groupName;
    private String product;
    private String subject;
    /**
     * Serialized along with the other fields as a plain byte array.
     */
    private byte[] certificate;

    public int getErrorMask() {
        return errorMask;
    }

    public void setErrorMask(int errorMask) {
        this.errorMask = errorMask;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getPeerSessionId() {
        return peerSessionId;
    }

    public void setPeerSessionId(String peerSessionId) {
        this.peerSessionId = peerSessionId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}
