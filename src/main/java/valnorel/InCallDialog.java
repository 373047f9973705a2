package valnorel;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A dialog of the in-call screen that the call card dismisses by its tag.
 */
public class InCallDialog extends AppCompatDialogFragment {
}
