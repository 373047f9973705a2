/*
 * Bluetooth settings screen that keeps two permission-driven preferences in step with what the
 * system has granted. A full-functionality checkbox mirrors the policy from getBlueParrotPolicy.
 * Checking it either shows a rationale or requests the permission with code 1, and the result and
 * each resume re-sync the box. A second preference appears only when the Android version needs a
 * Bluetooth permission. It requests that permission with code 71 and becomes a disabled "allowed"
 * entry once it is granted. The change listener is active only between onResume and onPause.
 */
package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.zoiperpremium.android.app.R;

public class BluetoothPreferencesFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set lazily by refreshBluetoothPreference or enableFullFunctionality, so it can be null
     * before either has run.
     */
    private PermissionPolicy permissionHelper;
    private PermissionPolicy bluetoothPermissionHelper;

    /**
     * Assigned in the constructor because onCreate already calls refreshPermissionPreference,
     * which reads it.
     */
    public BluetoothPreferencesFragment() {
        bluetoothPermissionHelper = PermissionPolicyProvider.getBluetoothConnectPolicy();
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        refreshPermissionPreference();
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences,  String key) {
        // True only when the full-functionality key changed and is now checked. Unchecking starts
        // nothing here.
        boolean isFullBlueparrotChecked = key.equalsIgnoreCase(getString(R.string.pref_key_use_full_blueparrot_functionality))
                && sharedPreferences.getBoolean(key, false);
        if (isFullBlueparrotChecked){
            enableFullFunctionality();
        }
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        refreshBluetoothPreference();
        refreshPermissionPreference();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }



    /**
     * Forces the checkbox to match the grant: granted means checked, not granted means unchecked.
     * Once it is granted and checked, the box is disabled and can no longer be unchecked from this
     * screen. For example, if the permission is revoked while the box is checked, a resume
     * unchecks it and leaves it enabled.
     */
    private void refreshBluetoothPreference() {
        permissionHelper = PermissionPolicyProvider.getBlueParrotPolicy();
         boolean hasPermission = permissionHelper.isGranted(getActivity());
        CheckBoxPreference preference = findPreference(getString(R.string.pref_key_use_full_blueparrot_functionality));
        if (hasPermission && !preference.isChecked()) {
            preference.setChecked(true);
        }
        if (!hasPermission && preference.isChecked()) {
            preference.setChecked(false);
        }
        if (hasPermission && preference.isChecked()) {
            preference.setEnabled(false);
        }
    }

    private void enableFullFunctionality() {
        if (permissionHelper == null) {
            permissionHelper = PermissionPolicyProvider.getBlueParrotPolicy();
        }

        // An existing grant needs no action. When a rationale is due it is shown, and the box is
        // re-synced, which unchecks it because nothing was granted. Otherwise the system request
        // goes out with code 1.
        if (!permissionHelper.isGranted(getActivity())) {
            if (permissionHelper.shouldShowRationale(getActivity())) {
                permissionHelper.showRationale(getActivity());
                refreshBluetoothPreference();
            } else {
                askForPermissions(permissionHelper.getPermissions(), 1);
                permissionHelper.onPermissionsRequested();
            }
        }
    }

    private void askForPermissions(String[] acceptPermissions, int requestCode) {
        requestPermissions(acceptPermissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults){
        // An empty permissions array, which Android passes when a request is cancelled, is
        // ignored.
        if (permissions.length > 0) {
            if (requestCode == 1) {
                refreshBluetoothPreference();
            }
            if (requestCode == 71) {
                // The Bluetooth policy is told about its request only once the result arrives, and
                // then the preference is redrawn for the new grant state.
                bluetoothPermissionHelper.onPermissionsRequested();
                refreshPermissionPreference();
            }
        }
    }

    private void refreshPermissionPreference() {
        Preference pref = findPreference(getString(R.string.pref_key_request_bluetooth_permission));
        // isVisible holds whether the permission is still missing. It drives the enabled state and
        // the click handling, while visibility depends only on the Android version.
        boolean bluetoothEnabled = AndroidVersion.isBluetoothPermissionNeeded();
        boolean isVisible = !bluetoothPermissionHelper.isGranted(getContext());
        if (pref != null) {
            pref.setVisible(bluetoothEnabled);
            pref.setEnabled(isVisible);
            if (!isVisible) {
                pref.setSummary(getString(R.string.pref_label_summary_bluetooth_permission_allowed));
                pref.setTitle(getString(R.string.pref_label_bluetooth_permission_allowed));
            } else {
                // A tap shows the rationale when the policy asks for one and otherwise requests
                // with code 71. Returning true marks the click handled.
                pref.setOnPreferenceClickListener((topPreference) -> {
                    if (bluetoothPermissionHelper.shouldShowRationale(getActivity())) {
                        bluetoothPermissionHelper.showRationale(getActivity());
                    } else {
                        askForPermissions(bluetoothPermissionHelper.getPermissions(), 71);
                    }
                    return true;
                });
            }
        }
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences preferencesData, String prefKey) {

    }

    @Override
    public int getPreferenceXml() {
        return R.xml.bluetooth_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_bluetooth;
    }

}
