/*
 * Calls settings screen that gates two checkboxes behind runtime permissions and validates the
 * auto-answer delay. The auto-answer and record-all-calls change listeners refuse a toggle until
 * the matching permission policy reports a grant. A refused toggle shows a rationale or sends a
 * request with code 9 or 10. onRequestPermissionsResult then checks the box itself when the first
 * result is a grant. The delay accepts whole numbers from 1 to 120, and its summary shows the
 * stored seconds. The preference fields are set in onViewCreated, so every listener and handler
 * relies on that having run first.
 */
package valnorel;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;
import com.zoiperpremium.android.app.R;

public class CallsPreferencesFragment extends BasePreferenceFragment {

    private EditTextPreference answerAfterPref;
    private CheckBoxPreference recordAllCallsPref;
    private CheckBoxPreference autoAnswerPref;

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recordAllCallsPref = findPreference(getString(R.string.pref_key_record_all_calls));
        autoAnswerPref = findPreference(getString(R.string.pref_key_auto_answer_incoming_calls));
        answerAfterPref = findPreference(getString(R.string.pref_key_answer_after));

        bindCallPreferenceListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((CheckBoxPreferenceWrapper) autoAnswerPref).rebindView();
    }

    @Override
    protected void onPreferenceValueChanged( SharedPreferences sharedPreferences,  String key) {

        // Only the delay key changes a summary. For example, a stored "15" shows as "15 " followed
        // by the summary text. "0" is used only when no value is stored.
        if (key.equals(getString(R.string.pref_key_answer_after))) {
            String secondsValue = sharedPreferences.getString(getString(R.string.pref_key_answer_after), "0");
            String preferenceSummary = secondsValue + " " + getString(R.string.pref_answer_after_summary);
            findPreference(key).setSummary(preferenceSummary);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only grantResults[0] is read. On a grant the box is checked directly, and setChecked
        // does not call the change listener, so the permission gate is not run again. A denial
        // leaves the box unchanged.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recordAllCallsPref.setChecked(true);
        }
        if (requestCode == 9 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            autoAnswerPref.setChecked(true);
        }
    }

    private void bindAnswerAfterValidator() {
        answerAfterPref.setOnPreferenceChangeListener((p, newValue) -> {
            if (isValidAnswerAfter(newValue)) {
                return true;
            } else {
                showAnswerRangeToast();
                return false;
            }
        } );
    }

    /**
     * Null or empty text fails, as does anything Integer.valueOf cannot parse, such as "1.5". The
     * range is inclusive: "1" and "120" pass, while "0", "121" and "-3" fail.
     */
    private boolean isValidAnswerAfter(Object newValue) {

        if (TextUtils.isEmpty((String) newValue)) {
            return false;
        }
        int answerAfterValue = 0;
        try {
            answerAfterValue = Integer.valueOf((String) newValue);
        } catch (NumberFormatException e) {
            return false;
        }

        return answerAfterValue >= 1 && answerAfterValue <= 120;
    }

    private void showAnswerRangeToast() {
        Toast.makeText(getActivity(), getString(R.string.auto_accept_not_in_range), Toast.LENGTH_SHORT).show();
    }

    private void askForPermissions(String[] permissionsList, int requestPermissionStatus) {
        requestPermissions(permissionsList, requestPermissionStatus);
    }

    private void bindCallPreferenceListeners() {
        bindAnswerAfterValidator();
        // Returning false keeps the checkbox as it was. Where auto-answer is not supported for the
        // API level, every toggle is refused without a message. Without a grant, even switching
        // the option off is refused.
        autoAnswerPref.setOnPreferenceChangeListener((p, newValue) -> {
            boolean isAutoAnswerEnabledForApiLevel = CallFeatures.isAutoAnswerSupported();
            if (isAutoAnswerEnabledForApiLevel) {
                PermissionPolicy permissionHelper = PermissionPolicyProvider.getAutoAnswerPolicy();
                if (permissionHelper.isGranted(getActivity())) {
                    return true;
                }
                if (permissionHelper.shouldShowRationale(getActivity())) {
                    permissionHelper.showRationale(getActivity());
                } else {
                    askForPermissions(permissionHelper.getPermissions(),
                            9);
                    permissionHelper.onPermissionsRequested();
                }
            }
            return false;
        });

        // Same gate as auto-answer, using the call-recording policy and request code 10, with no
        // API-level check.
        recordAllCallsPref.setOnPreferenceChangeListener((p, newValue) -> {
			PermissionPolicy permissionHelper = PermissionPolicyProvider.getCallRecordingPolicy();

			if (permissionHelper.isGranted(getActivity())) {
				return true;
			}
			if (permissionHelper.shouldShowRationale(getActivity())) {
				permissionHelper.showRationale(getActivity());
			} else {
				askForPermissions(permissionHelper.getPermissions(),
						10);
				permissionHelper.onPermissionsRequested();
			}
			return false;
		});
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.calls_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_calls;
    }
}
