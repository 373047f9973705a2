/*
 * Chainable holder of dialog texts: each setter stores its value and returns the same instance, as
 * in getInfoContainer().setMessage(...).setPositiveButtonText(...).
 */
package valnorel;

/**
 * Texts of an ActionDialog: title, message and the two button labels. A null text leaves that part
 * out.
 */
public class DialogConfig {
    /**
     * All four texts start as null until they are set, and a later call to a setter replaces the
     * earlier value.
     */
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;

    public DialogConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogConfig setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogConfig setPositiveButtonText(String text) {
        this.positiveButtonText = text;
        return this;
    }

    public DialogConfig setNegativeButtonText(String text) {
        this.negativeButtonText = text;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }
}
