package valnorel;

/**
 * Tells the page that opened a login dialog, by the dialog's tag, that it was shown or confirmed.
 */
public interface DialogCallbacks {
    void onDialogConfirmed(String tag);

    void onDialogOpened(String tag);
}
