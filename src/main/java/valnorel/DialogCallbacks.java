package valnorel;

/**
 * Tells the page that opened a login dialog, by the dialog's tag, that it was confirmed or cancelled.
 */
public interface DialogCallbacks {
    void onDialogConfirmed(String tag);

    void onDialogCancelled(String tag);
}
