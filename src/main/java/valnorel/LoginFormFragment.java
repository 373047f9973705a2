/*
 * Shows the provider name saved in the app's preferences and offers two actions. Log in creates a
 * QrProvisionController with the stored provider id and registers this fragment for both saved and
 * timeout callbacks. Sign up asks the host to save progress and then opens the stored sign-up URL.
 * A saved result is passed to the hosting activity as onLoginFinished, and a timeout shows a
 * toast.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * The chosen provider's page of the account-creation flow: sign up on the provider's site, or log
 * in, which provisions the provider's account from the provisioning server under the provider's
 * id (the credentials dialog asks for what the server leaves out).
 */
public class LoginFormFragment extends Fragment implements QrProvisionController.CredentialsSavedListener,
        QrProvisionController.RequestTimeoutListener {

    private LoginFormListener listener;
    private TextView providerName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays null when the host does not implement LoginFormListener, and every
        // use of it checks for null.
        if (context instanceof LoginFormListener) {
            listener = (LoginFormListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_form_fragment, container, false);
        providerName = view.findViewById(R.id.textview_provider_name_id);
        view.findViewById(R.id.button_form_login_id).setOnClickListener(v -> provision());
        view.findViewById(R.id.textview_sign_up_id).setOnClickListener(v -> signUp());
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before onCreateView has run, while providerName is still null.
        if (isVisibleToUser && providerName != null) {
            providerName.setText(getPrefs().getString("key_provider_name", null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name is read again on each resume, so the label follows the current preference
        // value.
        providerName.setText(getPrefs().getString("key_provider_name", null));
    }

    @Override
    public void onCredentialsSaved() {
        if (listener != null) {
            listener.onLoginFinished();
        }
    }

    @Override
    public void onRequestTimeout() {
        // The toast is posted to the UI thread, so the timeout callback may arrive on any thread.
        requireActivity().runOnUiThread(() ->
                Toast.makeText(requireContext(), R.string.provisioning_error, Toast.LENGTH_LONG).show());
    }

    private void provision() {
        // A new controller is made on each tap, and the stored provider id is passed as read, null
        // included.
        QrProvisionController controller = new QrProvisionController(requireActivity(),
                getPrefs().getString("key_provider_qr_id", null), this);
        controller.setCredentialsListener(this);
        controller.startProvisioning();
    }

    // The page is stored first, so the wizard comes back to it from the browser.
    private void signUp() {
        if (listener != null) {
            listener.onSaveProgressRequested();
        }
        String url = getPrefs().getString("key_provider_url_sign_up", null);
        // With no stored sign-up URL nothing opens, although progress has already been saved.
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private static SharedPreferences getPrefs() {
        return ValnorelApp.getInstance().getPrefs();
    }

    public interface LoginFormListener {
        void onLoginFinished();

        void onSaveProgressRequested();
    }
}
