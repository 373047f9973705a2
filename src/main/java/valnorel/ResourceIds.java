package valnorel;

import com.zoiperpremium.android.app.R;

/**
 * Resource ids and attribute sets the code reads by name.
 */
public class ResourceIds {

    public static class IdValues {
        public static final int toolbar = R.id.toolbar;
        public static final int text_hint = R.id.text_hint;
        public static final int recordedCallsRecyclerView = R.id.recorded_calls_recycler_view;
        public static final int scrollView = R.id.scroll_view;
        public static final int activatedContainer = R.id.activated_container;
        public static final int editTextAndButtonContainer = R.id.edit_text_and_button_container;
        public static final int bodyDescriptionTextView = R.id.body_description_text_view;
        public static final int deactivateButton = R.id.deactivate_button;
        public static final int activateButton = R.id.activate_button;
        public static final int usernameEditText = R.id.username_edit_text;
        public static final int passwordEditText = R.id.password_edit_text;
    }

    public static class Styleable {
        /** Index 0: the entries of a list preference. */
        public static final int[] preferenceAttrs = {android.R.attr.entries};
        /** Index 0: the default text a preference wrapper shows under its current value. */
        public static final int[] preferenceSummary = {R.attr.defaultSummary};
    }
}
