/*
 * Inflates the info page and hands the one button's click to the hosting activity, which must
 * implement AccountInfoListener for the flow to move on to the providers.
 */
package valnorel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

/**
 * The first account-creation page: what creating an account means, and the way to the providers.
 */
public class AccountInfoFragment extends Fragment {

    private AccountInfoListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement the interface, the listener stays null and the button
        // does nothing.
        if (context instanceof AccountInfoListener) {
            listener = (AccountInfoListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_info_fragment, container, false);
        view.findViewById(R.id.button_show_providers_id).setOnClickListener(v -> {
            // The listener is read at click time, so a click that comes after the fragment has
            // lost its listener is simply ignored.
            if (listener != null) {
                listener.onShowProvidersRequested();
            }
        });
        return view;
    }

    public interface AccountInfoListener {
        void onShowProvidersRequested();
    }
}
