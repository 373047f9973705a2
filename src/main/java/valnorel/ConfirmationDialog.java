package valnorel;

/**
 * A message with an OK button, or with the buttons its DialogConfig names.
 */
public class ConfirmationDialog extends ActionDialog {

    public ConfirmationDialog() {
        this("ConfirmationDialog");
    }

    public ConfirmationDialog(String tag) {
        super(tag);
    }
}
