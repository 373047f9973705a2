/*
 * Builds the diagnostics screen, and onCreate wires every listener. The debug-log actions (enable,
 * delete, send) are gated the same way. First the PermissionPolicy check: if it fails, permission
 * is requested with code 2, and the grant is handed to PermissionRequester. Then the
 * external-storage check. Sending a log opens a dialog that stops logging, mails the log files
 * through FileProvider URIs and offers to clear the log. Logcat upload runs a LogSendTask whose
 * callbacks post a toast and re-enable verbose logging on the UI thread. The static getters let
 * other code read the audio presets without the fragment.
 */
package valnorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class DiagnosticPreferenceFragment extends BasePreferenceFragment {

    private CheckBoxPreference enableDebugLogPref;
    private Preference sendLogPref;

    /**
     * Used only for the version string in the mail subject.
     */
    private ValnorelApp app = ValnorelApp.getInstance();

    /**
     * VoipContext singleton captured when the fragment is built; the listeners use it to start and
     * stop the native logs.
     */
    private VoipContext resipManager = VoipContext.getInstance();

    private Preference deleteLogPref;
    private Preference latencyCheckPref;

    /**
     * Assigned at the start of onCreate; updateDeleteLogSummary and every storage-gated listener
     * read it.
     */
    private StoragePaths debugLogPaths;
    /**
     * Assigned last in onCreate; the listeners read it only when clicked, which is after onCreate
     * has returned.
     */
    private PermissionPolicy permissionManager;

    private Preference verboseLogPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before updateDeleteLogSummary runs below.
        debugLogPaths = StoragePathsKt.getStoragePaths();

        enableDebugLogPref = findPreference(getString(R.string.pref_key_enable_debug_log));
        enableDebugLogPref.setOnPreferenceChangeListener(new DebugLogChangeListener());

        deleteLogPref = findPreference(getString(R.string.pref_key_delete_debug_log));
        deleteLogPref.setOnPreferenceClickListener(new DeleteLogClickListener());

        findPreference(getString(R.string.pref_key_limit_debug_log_file_length))
                .setOnPreferenceChangeListener(new LogLimitChangeListener());

        findPreference(getString(R.string.pref_key_show_diagnostics))
                .setOnPreferenceChangeListener(new DiagnosticsChangeListener());

        // Runs after deleteLogPref is found, since the summary is written to it.
        updateDeleteLogSummary();

        sendLogPref = findPreference(getString(R.string.pref_key_sent_debug_log));
        sendLogPref.setOnPreferenceClickListener(new SendLogClickListener());

        latencyCheckPref = findPreference(
                getString(R.string.pref_key_latency_check));
        // Returns false, so the click is not consumed and nothing else happens here.
        latencyCheckPref.setOnPreferenceClickListener((preference) -> {
            return false;
        });

        verboseLogPref = findPreference(getString(R.string.pref_key_start_verbose_logging));
        // Disabled at creation if the in-call flag is already set.
        if (ValnorelApp.isInCall()) {
            verboseLogPref.setEnabled(false);
        }
        // Starting verbose logging raises the in-call flag and disables the entry. It stays
        // disabled until a logcat send succeeds or fails, which clears the flag and enables it
        // again.
        verboseLogPref.setOnPreferenceClickListener((p) -> {
            ValnorelApp.enterInCall();
            verboseLogPref.setEnabled(false);
            ToastHelper.showToast(R.string.diagnostics_reference_fragment_verbose_logging_started);
            return false;
        });

        // Collects logcat as JSON, wraps it in a LogReport, prepares it, flushes the event log and
        // starts the upload task. A ReportException from collecting or preparing goes straight to
        // the failure path, so the verbose entry is re-enabled in that case too.
        findPreference(getString(R.string.pref_key_send_logcat))
                .setOnPreferenceClickListener((preference) -> {
                    try {
                        JSONObject logcat = new LogCollector()
                                .collect(getActivity());
                        CrashReport reportTask = new LogReport(
                                getActivity(), logcat);
                        reportTask.prepare();
                        AppEventLog.getInstance().flush();
                        LogSendTask logSendTask = new LogSendTask(
                                reportTask);
                        logSendTask.setListener(new LogSendTask.LogSendListener() {
                            @Override
                            public void onSuccess(String msg) {
                                onLogcatSendSuccess();
                            }

                            @Override
                            public void onFailure(String msg) {
                                onLogcatSendFailure();
                            }
                        });
                        logSendTask.start();
                    } catch (ReportException ex) {
                        onLogcatSendFailure();
                    }
                    return false;
                });

        ListPreference audioSourcePreset = findPreference(getString(R.string.pref_key_set_audio_source_preset));
        // Entry values "1" to "4" are set here at runtime, and the chosen value is parsed as an
        // int when it changes.
        audioSourcePreset.setEntryValues(getAudioSourceEntryValues());
        // An AccountException from the engine is only logged, and true is still returned, so the
        // stored preference changes even if the engine rejected it.
        audioSourcePreset.setOnPreferenceChangeListener((preference, newValue) -> {
            String audioSourcePresetValue = (String) newValue;

            try {
                VoipContext.getInstance().setAudioSourcePreset(Integer.parseInt(audioSourcePresetValue));
            } catch (AccountException e) {
                Logger.log("DiagnosticPreferenceFragment", e.getMessage());
            }

            return true;
        });

        findPreference(getString(R.string.pref_key_set_sampling_rate)).setOnPreferenceChangeListener((preference, newValue) -> {
            String samplingRate = (String) newValue;

            try {
                // Only the middle argument carries the chosen rate; the other two are passed as 0.
                VoipContext.getInstance().setSamplingRate(0, Integer.parseInt(samplingRate), 0);
            } catch (AccountException e) {
                Logger.log("DiagnosticPreferenceFragment", e.getMessage());
            }

            return true;
        });

        findPreference(getString(R.string.pref_key_java_driver_audio_record_source)).setOnPreferenceChangeListener((preference, newValue) -> {
            String audioMode = (String) newValue;
            VoipContext.getInstance().setAudioMode(Integer.parseInt(audioMode));

            return true;
        });

        findPreference(getString(R.string.pref_key_enable_logcat_logger)).setOnPreferenceChangeListener((preference, newValue) -> {
            Boolean shouldEnableLogcat = (Boolean) newValue;
            // The Boolean from the checkbox is passed straight to the logger switch.
            AppEventLog.getInstance().setLogcatLoggerEnabled(shouldEnableLogcat);

            return true;
        });

        // The same listener class serves all three crash types and differs only in the CrashType
        // passed in.
        findPreference(getString(R.string.pref_key_java_crash))
                .setOnPreferenceClickListener(new CrashSimulationClickListener(CrashType.JAVA));

        findPreference(getString(R.string.pref_key_native_crash))
                .setOnPreferenceClickListener(new CrashSimulationClickListener(CrashType.NATIVE));

        findPreference(getString(R.string.pref_key_simulate_anr))
                .setOnPreferenceClickListener(new CrashSimulationClickListener(CrashType.ANR));

        // Done last in onCreate, so no permission check can run before it.
        this.permissionManager = PermissionPolicyProvider.getInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 matches requestStoragePermission, and only the first permission and its
        // result are checked.
        if (permissions.length > 0 && requestCode == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.onPermissionGranted(getActivity(), permissions[0]);
        }
    }

    /**
     * A distinct exception type for the simulated Java crash.
     */
    static class SimulatedCrashException extends RuntimeException {
        SimulatedCrashException(String message) {
            super(message);
        }
    }

    public enum CrashType {
        JAVA,
        NATIVE,
        ANR
    }

    /**
     * Writes the simulated-crash flag to the default shared preferences before causing the chosen
     * failure, so the flag is set before any of the three failures starts.
     */
    class CrashSimulationClickListener implements Preference.OnPreferenceClickListener {
        private final CrashType crashType;

        CrashSimulationClickListener(CrashType crashType) {
            this.crashType = crashType;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            markCrashSimulated();

            switch (this.crashType) {
                case JAVA:
                    throwJavaCrash();
                    break;
                case NATIVE:
                    triggerNativeCrash();
                    break;
                case ANR:
                    hangForAnr();
                    break;
            }

            return false;
        }

        private void markCrashSimulated() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getString(R.string.pref_key_is_simulated_crash), true).apply();
        }

        private void triggerNativeCrash() {
            VoipContext.getInstance().simulateNativeCrash();
        }

        private void throwJavaCrash() {
            // Thrown out of onPreferenceClick, so the click handler never returns normally.
            throw new SimulatedCrashException(getContext().getResources().getString(R.string.test_exception_message));
        }

        /**
         * Never returns, so the thread that handled the click, the UI thread for preference
         * clicks, is blocked for good.
         */
        private void hangForAnr() {
            //simulate ANR
            while (true) { // DELIBERATE INFINITE LOOP
            }
        }
    }

    /**
     * The four audio source preset values, "1" to "4", in string form as ListPreference needs.
     */
    private CharSequence[] getAudioSourceEntryValues() {
        return new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3), String.valueOf(4)};
    }

    /**
     * Success and failure both re-enable verbose logging, so the entry disabled when logging
     * started always becomes usable again.
     */
    private void onLogcatSendSuccess() {
        showToast(R.string.diagnostics_reference_fragment_logcat_send_success);
        enableVerboseLogPref();
    }

    /**
     * Clears the in-call flag raised by enterInCall. The null check covers a callback that arrives
     * after the fragment has been detached.
     */
    private void enableVerboseLogPref() {
        ValnorelApp.exitInCall();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> verboseLogPref.setEnabled(true));
        }
    }

    /**
     * Posts to the UI thread, so it can be called from the send task's callback; it does nothing
     * once detached.
     */
    private void showToast(final int resId) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                ToastHelper.show(activity, resId);
            });
        }
    }

    private void onLogcatSendFailure() {
        showToast(R.string.diagnostics_reference_fragment_logcat_send_failed);
        enableVerboseLogPref();
    }

    /**
     * There are three outcomes: no external storage gives an error; a missing log folder, or one
     * whose list is null or empty, gives "not existing"; otherwise the summary shows the folder's
     * total size.
     */
    private void updateDeleteLogSummary() {
        String summary = null;
        if (!debugLogPaths.hasExternalStorage()) {
            summary = getString(R.string.error_msg_cannot_read_extarnal_storage);
            deleteLogPref.setSummary(summary);
            return;
        }

        String path = debugLogPaths.getLogPath();
        File subRoot = new File(path);
        if (!subRoot.exists()) {
            summary = getString(R.string.delete_debug_log_file_not_existing_summary);
            deleteLogPref.setSummary(summary);
            return;
        }

        String[] subFiles = subRoot.list();
        if (subFiles == null || subFiles.length == 0) {
            summary = getString(R.string.delete_debug_log_file_not_existing_summary);
        } else {
            summary = getString(R.string.delete_debug_log_summary, formatLogSize(subRoot));
        }

        deleteLogPref.setSummary(summary);
    }

    /**
     * Divides bytes by 1048576 and prints at most two decimals. For example, 3670016 bytes becomes
     * "3.5" followed by the megabyte suffix.
     */
    private String formatLogSize(File subRoot) {
        double dirSize = directorySize(subRoot);
        DecimalFormat df = new DecimalFormat("##.##");
        String value = df.format(dirSize / (1024 * 1024));
        return value + getString(R.string.network_statistics_megabyte);
    }

    /**
     * Sums file lengths recursively; any entry that is not a plain file is treated as a directory
     * and descended into.
     */
    public double directorySize(File dir) {
        double size = 0;
        File[] subFiles = dir.listFiles();
        for (File subFile : subFiles) {
            if (subFile.isFile()) {
                size += subFile.length();
            } else {
                size += directorySize(subFile);
            }
        }
        return size;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public int getPreferenceXml() {
        return R.xml.diagnostic_preference;
    }

    @Override
    public int getTitleResId() {
        return R.string.config_label_diagnostic;
    }

    /**
     * The checks run in this order: permission, then storage, then log folder creation, then
     * starting or stopping the native log. Returning false on a failed check rejects the change,
     * so the checkbox keeps its state. An AccountException is handled and the change is still
     * accepted.
     */
    class DebugLogChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (!permissionManager.isGranted(preference.getContext())) {
                requestStoragePermission();
                return false;
            }

            if (!debugLogPaths.hasExternalStorage()) {
                ToastHelper.show(getActivity(), R.string.error_msg_cannot_read_extarnal_storage);
                return false;
            }

            File subRoot = new File(debugLogPaths.getLogPath());
            if (!subRoot.exists()) {
                subRoot.mkdirs();
            }

            try {
                if ((Boolean) newValue) {
                    resipManager.startResipLog();
                } else {
                    resipManager.stopResipLog();
                }
            } catch (final AccountException ex) {
                PhoneUtils.handleException(
                        "DiagnosticPreferenceFragment", ex);
            }

            return true;
        }
    }

    /**
     * Shows the rationale if the policy asks for it; otherwise it requests the permissions with
     * code 2 and tells the policy that a request was made.
     */
    private void requestStoragePermission() {
        if (permissionManager.shouldShowRationale(getActivity())) {
            permissionManager.showRationale(getActivity());
        } else {
            requestAppPermissions(permissionManager.getPermissions(), 2);
            permissionManager.onPermissionsRequested();
        }
    }

    private void requestAppPermissions(String[] requestPermissions, int requestCode) {
        requestPermissions(requestPermissions, requestCode);
    }

    class LogLimitChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Enabling the limit restarts the debug log at the resip log path, but only when the resip
         * log is running and a limit is configured. Disabling it stops the debug log. Both cases
         * accept the change.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ((Boolean) newValue) {
                if (DebugLogSettings.isResipLogRunning() && SipConfig.hasLogFileLimit()) {
                    resipManager.startDebugLog(SipConfig.getResipLogPath());
                }
            } else {
                resipManager.stopDebugLog();
            }

            return true;
        }
    }

    class DeleteLogClickListener implements Preference.OnPreferenceClickListener {

        /**
         * Gated like the other storage actions; on success it opens DeleteLogDialog. It always
         * returns false.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (!permissionManager.isGranted(preference.getContext())) {
                requestStoragePermission();
                return false;
            }

            if (!debugLogPaths.hasExternalStorage()) {
                ToastHelper.show(getActivity(), R.string.error_msg_cannot_read_extarnal_storage);
                return false;
            }

            DeleteLogDialog deleteLogDialog = new DeleteLogDialog(getActivity());
            deleteLogDialog.show(
                    AccountsHelper.toFragmentActivity(getActivity()).getSupportFragmentManager());
            return false;
        }
    }

    class SendLogClickListener implements Preference.OnPreferenceClickListener {

        /**
         * After the gates, metrics are collected before the log folder is checked. A missing or
         * empty folder shows a toast; otherwise the send dialog opens.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (!permissionManager.isGranted(preference.getContext())) {
                requestStoragePermission();
                return false;
            }


            if (!debugLogPaths.hasExternalStorage()) {
                ToastHelper.show(getActivity(), R.string.error_msg_cannot_read_extarnal_storage);
                return false;
            } else {
                LogMetrics.collect();
            }

            File subRoot = new File(debugLogPaths.getLogPath());
            if (subRoot.exists()) {
                String[] subFiles = subRoot.list();
                if (subFiles.length == 0) {
                    ToastHelper.show(getActivity(), R.string.delete_debug_log_file_not_existing_summary);
                } else {
                    showSendLogDialog();
                }
            } else {
                ToastHelper.show(getActivity(), R.string.delete_debug_log_file_not_existing_summary);
                return false;
            }
            return false;
        }
    }

    class DiagnosticsChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Switching diagnostics off also turns off the diagnostics setting and stops the native
         * log. Navigation is marked as changed in both directions.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (!((Boolean) newValue)) {
                DebugLogSettings.setDiagnosticsEnabled(false);
                try {
                    resipManager.stopResipLog();
                } catch (AccountException e) {
                    Logger.log("DiagnosticPreferenceFragment", e.getMessage());
                }
            }

            PreferenceTracker.setNavigationChanged(true);

            return true;
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. Sending stops the log if debug logging
     * is on and unchecks the entry. setChecked does not call DebugLogChangeListener, which is why
     * the log is stopped here directly. Then the mail intent is sent and the clear-log dialog
     * opens.
     */
    private void showSendLogDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.send_debug_log_mail_msg));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.send_mail), (dialogInterface, which) -> {
            try {
                if (DebugLogSettings.isDebugLogEnabled()) {
                    resipManager.stopResipLog();
                }
            } catch (final AccountException ex) {
                PhoneUtils.handleException(
                        "DiagnosticPreferenceFragment", ex);
            }

            enableDebugLogPref.setChecked(false);
            sendLogEmail();

            dialogInterface.dismiss();
            showClearLogDialog();
        });

        alertDialog.setNegativeButton(getString(R.string.button_cancel), (dialogInterface, which) -> dialogInterface.dismiss());

        Dialog dialog = alertDialog.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * The recipient comes from config string 1311. The subject gathers the app version, library
     * revision, manufacturer, brand, model and Android release, one per line.
     */
    private void sendLogEmail() {
        File file = new File(debugLogPaths.getLogPath());
        ArrayList<Uri> arrayUri = getLogUris(file);
        String devSupportMail = ConfigFactory.getInstance().getString(1311);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("plain/text");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{devSupportMail});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "Valnorel for Android debug log\n" + getString(R.string.about_title,
                        getString(R.string.application_name), app.version)
                        + "\n"
                        + getString(R.string.about_label_library_revision,
                        resipManager.getLibraryRevision()
                                + "\n"
                                + getString(R.string.about_label_manufacturer, Build.MANUFACTURER)
                                + "\n"
                                + getString(R.string.about_label_brand, Build.BRAND)
                                + "\n"
                                + getString(R.string.about_label_model, Build.MODEL)
                                + "\n"
                                + getString(R.string.sent_mail_android_version,
                                Build.VERSION.RELEASE)));

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving mail app read the attached FileProvider URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        AccountsHelper.startActivitySafely(getActivity(), intent, R.string.no_activity_to_handle_msg);
    }

    /**
     * Only files directly inside the log folder are attached; subfolders are skipped. The
     * authority string must match the FileProvider declared for the app.
     */
    private ArrayList<Uri> getLogUris(File file) {
        ArrayList<Uri> arrayUri = new ArrayList<>();
        for (File subFile : file.listFiles()) {
            if (!subFile.isDirectory()) {
                Uri contentUri = FileProvider.getUriForFile(
                        getActivity().getApplicationContext(),
                        "com.zoiperpremium.android.app.provider.file",
                        subFile);
                arrayUri.add(contentUri);
            }
        }
        return arrayUri;
    }

    private void showClearLogDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.clear_devug_log_msg));
        alertDialog.setPositiveButton(getString(R.string.yes), (dialogInterface, which) -> {
            // Deletes only the file at the resip log path; any other files in the log folder are
            // left.
            new File(SipConfig.getResipLogPath()).delete();
            dialogInterface.dismiss();
        });
        alertDialog.setNegativeButton(getString(R.string.plain_no), (dialogInterface, which) -> {
            dialogInterface.dismiss();
        });
        Dialog dialog = alertDialog.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Reads the stored preset from the default shared preferences without needing the fragment. If
     * the preset was never set, it returns 3.
     */
    public static int getAudioSourcePreset() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
        String defaultValue = String.valueOf(3);

        String preset = preferences.getString(
                ValnorelApp.getContext().getString(R.string.pref_key_set_audio_source_preset), defaultValue);

        return Integer.parseInt(preset);
    }

    /**
     * Reads pref_key_set_audio_mode the same way, also defaulting to 3.
     */
    public static int getAudioMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
        String defaultValue = String.valueOf(3);

        String preset = preferences.getString(
                ValnorelApp.getContext().getString(R.string.pref_key_set_audio_mode), defaultValue);

        return Integer.parseInt(preset);
    }
}
