/*
 * Static helpers that drive the settings container activity the way a user would. open builds the
 * activity for a screen index, fragment finds the preference fragment in its container, tap clicks
 * a row by key, and dialog and enterText reach the androidx preference dialog. Each helper that
 * changes the UI ends with idle, which runs the main looper's pending tasks so that posted work is
 * done before the caller asserts. find walks a view tree depth first.
 */
package com.valnorel.android.preferences;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zoiperpremium.android.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the settings screens as a user does: opens one by its index, taps rows, fills dialogs.
 */
final class SettingsScreens {

    private SettingsScreens() {}

    /**
     * The screen index travels as the int extra PreferenceFragmentTag, and any given extras are
     * merged onto the same intent. setup runs the activity through create, start, resume and
     * visible, and the looper is then drained.
     */
    static ActivityController<ValnorelPreferenceActivityContainer> open(int index, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", index);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<ValnorelPreferenceActivityContainer> controller =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup();
        idle();
        return controller;
    }

    static PreferenceFragmentCompat fragment(ActivityController<ValnorelPreferenceActivityContainer> controller) {
        // The fragment must sit in R.id.container; the cast fails if anything else is there.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the preference with this key. */
    static void tap(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The adapter gives the row position for the key. A key that is not on the screen gives
        // -1, for which no view holder is found.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        // The list is measured and laid out at a fixed 480 by 800 after scrolling, so that view
        // holders exist for the rows around the target position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // When the holder is missing, the assertion fails with the key as its message.
        assertNotNull(key, holder);
        holder.itemView.performClick();
        idle();
    }

    /** The preference dialog the screen shows. */
    static DialogFragment dialog(PreferenceFragmentCompat fragment) {
        // Uses the tag androidx preference fragments give their dialogs. Returns null when no
        // dialog is showing, so the callers below then fail on getDialog.
        return (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    }

    /** Types into the open text preference dialog and presses its OK button. */
    static void enterText(PreferenceFragmentCompat fragment, String text, int okButton) {
        Dialog dialog = dialog(fragment).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // The button id is a parameter because dialogs differ; callers pass android.R.id.button1
        // for the stock text dialog.
        dialog.findViewById(okButton).performClick();
        idle();
    }

    /** The first view of this type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a matching root wins. Returns null
        // when nothing in the tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
