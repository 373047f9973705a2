/*
 * Asks the user to confirm skipping the combo offer. show resolves an AppCompatActivity from the
 * context and replaces the given container with a new instance, using slide animations and a back
 * stack entry. Yes calls the CloseListener, and No pops the back stack to restore what was
 * replaced. If no activity can be resolved, nothing is shown.
 */
package valnorel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

public class ComboSkipConfirmationFragment extends Fragment {

    private CloseListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.combo_skip_confirmation_layout,
                container, false);
        Button yesButton = rootView.findViewById(R.id.combo_skip_confirm_button_yes);
        yesButton.setOnClickListener(view -> confirmSkip());
        Button noButton = rootView.findViewById(R.id.combo_skip_confirm_button_no);
        noButton.setOnClickListener(view -> goBack());
        return rootView;
    }

    private void goBack() {
        // The fragment manager is null while the fragment is not attached, so a tap at that point
        // is ignored.
        if (getFragmentManager() == null) {
            return;
        }
        getFragmentManager().popBackStack();
    }

    private void confirmSkip() {
        // With no listener set, Yes does nothing.
        if (listener != null) {
            listener.close();
        }
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    public static void show(Context context, int containerId, CloseListener listener) {
        AppCompatActivity activity = AccountsHelper.getAppCompatActivity(context);
        if (activity == null) {
            return;
        }
        ComboSkipConfirmationFragment fragment = new ComboSkipConfirmationFragment();
        if (listener != null) {
            fragment.setListener(listener);
        }
        // The four animations are enter, exit, pop-enter and pop-exit, so popping back replays the
        // same slide.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(containerId, fragment)
                .addToBackStack("ComboSkipConfirmationFragment")
                .commit();

    }
}
