package valnorel;

/**
 * A server certificate the user chose to trust, as PEM text.
 */
public class TrustedCertificate {

    private final String content;

    public TrustedCertificate(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
