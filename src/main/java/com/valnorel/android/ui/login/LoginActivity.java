/*
 * Runs the account login wizard on one ViewPager that holds either the manual-setup adapter or the
 * account-creation adapter, both built around one shared LoginMainFragment. Fragment callbacks
 * store entered values in fields and intent extras and move the pager between pages 1 and 3; the
 * detection result is built into a StoredAccount and recorded on a worker thread. Wizard progress
 * (page, adapter page count, QR-scan and paused flags) is written to the app SharedPreferences in
 * onSaveInstanceState and read back in onResume, while the typed password travels only in the
 * instance-state Bundle. Each successful path clears the login preferences and finishes with
 * result 701; leaving from page 0 or a QR scan that does not provision sets 702.
 */
package com.valnorel.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.client.android.CaptureActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.BaseAppCompatActivity;
import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.voipproviders.ProviderXml;
import com.zoiperpremium.android.app.R;

import valnorel.StoredAccount;
import valnorel.AccountBuilder;
import valnorel.AccountCreationPagerAdapter;
import valnorel.AccountDetectionFragment;
import valnorel.AccountException;
import valnorel.AccountInfoFragment;
import valnorel.AccountRecorder;
import valnorel.Analytics;
import valnorel.Credentials;
import valnorel.DebugFlags;
import valnorel.DetectionResult;
import valnorel.HostnameFragment;
import valnorel.LoginFormFragment;
import valnorel.LoginMainFragment;
import valnorel.LoginPagerAdapter;
import valnorel.Logger;
import valnorel.ManualSetupPagerAdapter;
import valnorel.NoConnectionDialog;
import valnorel.OptionalSettingsFragment;
import valnorel.ProvidersFragment;

/**
 * Listens to every wizard fragment and to the AccountRecorder; the recorder callbacks stay empty
 * because onDetectionFinished handles success and failure itself.
 */
public class LoginActivity extends BaseAppCompatActivity implements LoginFormFragment.LoginFormListener, HostnameFragment.HostnameListener, LoginMainFragment.LoginMainListener, OptionalSettingsFragment.OptionalSettingsListener, AccountInfoFragment.AccountInfoListener, ProvidersFragment.ProvidersListener, AccountDetectionFragment.DetectionListener, AccountRecorder.RecordListener {

    private ViewPager viewPager;
    /**
     * Set by onLoginRequested; while null, the username falls back to the stored preference and
     * the password to restoredPassword.
     */
    private Credentials credentials;
    /**
     * Set by onHostnameSubmitted; while null, getHostname falls back to the stored login_hostname
     * preference.
     */
    private String hostname;
    /**
     * Null unless the optional page was submitted; buildAccount overrides the account's values
     * only when these are non-null.
     */
    private String outboundProxy;
    private String authenticationUsername;
    // The typed password after recreation, from the instance state; it is never stored in the
    // preferences.
    private String restoredPassword;
    private ManualSetupPagerAdapter manualSetupAdapter;
    private AccountCreationPagerAdapter accountCreationAdapter;
    /**
     * Read from the launching intent; decides whether an exit only finishes or goes back through
     * MainActivity, and whether saveLoginState keeps the start-origin flags.
     */
    private boolean showBackNavigation;
    /**
     * True from launching CaptureActivity until its result arrives; saved so onResume can relaunch
     * the scanner.
     */
    private boolean qrScanStarted;
    private boolean startedFromAccountsList = false;
    private boolean startedFromNavigationDrawer = false;
    /**
     * The same instance is handed to both adapters, and handleBack asks it first on page 0.
     */
    private LoginMainFragment loginMainFragment;

    @Override
    public void onLoginRequested(Credentials credentials) {
        // Switches to the manual-setup adapter and opens page 1; a hostname carried by the
        // credentials is first put into the intent under the HostnameFragment key.
        this.credentials = credentials;
        if (credentials.hasHostname()) {
            getIntent().putExtra("HostnameFragment.hostname", credentials.getHostname());
        }
        // The adapter is set before the page, so the index applies to the manual-setup adapter.
        viewPager.setAdapter(manualSetupAdapter);
        viewPager.setCurrentItem(1);
        Analytics.logEvent(this, "hostname_reached");
    }

    @Override
    public void onAccountRecorded(StoredAccount acc) {
    }

    @Override
    public void onRecordFinished() {
    }


    @Override
    public void onCreateAccountClicked() {
        // Without an active, connected network only the no-connection dialog appears and the pager
        // keeps its adapter and page.
        if (isNetworkAvailable()) {
            viewPager.setAdapter(accountCreationAdapter);
            Analytics.logEvent(this, "account_info_reached");
            viewPager.setCurrentItem(1);

        } else {
            new NoConnectionDialog(this).show(getSupportFragmentManager());
        }

    }

    @Override
    public void onQrLoginRequested() {
        startQrScan();
    }

    @Override
    public void onHostnameSubmitted(String hostname) {
        this.hostname = hostname;
        this.viewPager.setCurrentItem(2);
        Analytics.logEvent(this, "optional_reached");
    }

    /**
     * Uses the same index 2 as onHostnameSubmitted; the page it reaches depends on which adapter
     * is set.
     */
    @Override
    public void onShowProvidersRequested() {
        Analytics.logEvent(this, "providers_reached");
        viewPager.setCurrentItem(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                handleBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onOptionalSkipped() {
        // Skipping leaves authenticationUsername and outboundProxy as they were and adds no
        // optional extras to the intent.
        proceedToDetection();
        Analytics.logEvent(this, "optional_click_skip");
    }

    @Override
    public void onOptionalSubmitted(String authenticationUsername, String outboundProxy) {
        // The values go into fields for buildAccount and into intent extras under the
        // DetectionFragment keys before proceedToDetection adds the rest.
        this.authenticationUsername = authenticationUsername;
        this.outboundProxy = outboundProxy;
        Intent intent = getIntent();
        intent.putExtra("DetectionFragment.outbound_proxy", outboundProxy);
        intent.putExtra("DetectionFragment.authentication_username", authenticationUsername);
        Analytics.logEvent(this, "optional_click_next");
        proceedToDetection();
    }

    @Override
    public void onProviderSelected(ProviderXml providerXml) {
        // The chosen provider travels as an intent extra, and its name goes into the analytics
        // parameters.
        getIntent().putExtra("provider", providerXml);

        Bundle params = new Bundle();
        params.putString("provider_name", providerXml.getProviderName());
        Analytics.logEvent(this, "provider_info_reached", params);

        viewPager.setCurrentItem(3);
    }

    @Override
    public void onDetectionFinished(DetectionResult detectionResult) {
        // Removed before recording starts, so the paused flag is gone even when recording fails.
        clearPausedFlag();

        // Building and recording run on a separate thread. Only a recorded account clears the
        // login preferences and finishes the activity with 701; a failure is shown and the wizard
        // stays open with its entries.
        new Thread(() -> {
            if (DebugFlags.isLoggingEnabled()) {
                Logger.debug("LoginActivity", "Account record start");
            }

            StoredAccount account = buildAccount(detectionResult);
            AccountRecorder accountRecorder = new AccountRecorder(account, this, this, account.getCodecList());
            try {
                accountRecorder.record();
            } catch (AccountException e) {
                // Toast needs the UI thread, as this code runs on the worker thread.
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
                return;
            }
            // The account is built before the preferences are cleared, because the builder's
            // getters fall back to the stored username and hostname.
            clearLoginPreferences();
            if (DebugFlags.isLoggingEnabled()) {
                Logger.debug("LoginActivity", "Account record finish");
            }
            // Result and finish go back to the UI thread.
            runOnUiThread(() -> {
                setResultCode(701);
                finish();
            });
        }).start();
    }

    @Override
    public void onSaveProgressRequested() {
        // Only the current page index is saved here; the adapter and flags are written by
        // onSaveInstanceState.
        savePagerItem();
    }

    @Override
    public void onLoginFinished() {
        // The same ending as a recorded account, but run on the calling thread and without
        // building an account.
        clearLoginPreferences();
        clearPausedFlag();

        setResultCode(701);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2008 is the request code startQrScan uses. The flag is cleared and written at once;
        // onActivityResult runs before onResume, so onResume will not relaunch the scanner. Only
        // RESULT_PROVISIONED ends the wizard with 701; any other result sets 702 and leaves the
        // activity open.
        if (requestCode == 2008) {
            qrScanStarted = false;

            SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
            editor.putBoolean("login_is_qr_scan_started", qrScanStarted);
            editor.apply();

            if (resultCode == CaptureActivity.RESULT_PROVISIONED) {
                clearLoginPreferences();

                setResultCode(701);
                finish();
            } else {
                setResultCode(702);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        // With nothing saved the defaults are page 0 and the manual-setup page count, so the
        // manual-setup adapter stays. The adapter is restored before the page, because the index
        // applies to whichever adapter is set.
        int position = prefs.getInt("login_view_pager_item", 0);
        final int adapterPageCount = prefs.getInt("login_view_adapter_id", manualSetupAdapter.getPageCount());
        restoreAdapter(adapterPageCount);
        viewPager.setCurrentItem(position);

        // A scan that was still open when the state was saved is launched again.
        if (prefs.getBoolean("login_is_qr_scan_started", false)) {
            startQrScan();
        }

    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.isLoggingEnabled()) {
            Logger.debug("LoginActivity", "onCreate");
        }
        setContentView(R.layout.login_activity);
        Toolbar toolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        Intent intent = getIntent();

        // showBackNavigation is read only when an action bar exists; otherwise it stays false and
        // exits go through MainActivity.
        if (actionBar != null) {
            showBackNavigation = intent.getBooleanExtra("extra_show_back_navigation", false);
            actionBar.show();
            actionBar.setTitle(R.string.login_activity_action_bar_title);

            if (showBackNavigation) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_bar_back));
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                // Without the up arrow, the toolbar gets a left inset instead.
                applyToolbarPadding(toolbar);
            }
        }

        // Only the password comes from the Bundle; the rest of the wizard state is read from
        // preferences in onResume.
        if (savedInstanceState != null) {
            restoredPassword = savedInstanceState.getString("login_password");
        }

        startedFromAccountsList = intent.getBooleanExtra("extra_started_from_accounts_list", false);
        // True from the launching extra or from the preference that saveLoginState kept when the
        // activity was recreated.
        startedFromNavigationDrawer = isStartedFromDrawer(getIntent());

        viewPager = findViewById(R.id.view_pager_login_id);
        loginMainFragment = new LoginMainFragment();
        loginMainFragment.setListener(this);

        // Manual setup is the default adapter until onResume restores a different one.
        manualSetupAdapter = new ManualSetupPagerAdapter(getSupportFragmentManager(), this, loginMainFragment);
        accountCreationAdapter = new AccountCreationPagerAdapter(getSupportFragmentManager(), this, loginMainFragment);
        viewPager.setAdapter(manualSetupAdapter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Progress and flags go to the preferences; the password goes only into outState.
        savePagerItem();
        saveAdapterId();
        saveLoginState();
        outState.putString("login_password", getPassword());
    }

    /**
     * Adapters are identified by their page count. Nothing changes when the current adapter
     * already has the saved count or when neither adapter matches. For instance, a saved count
     * equal to accountCreationAdapter.getPageCount() while manualSetupAdapter is set swaps in the
     * account-creation adapter.
     */
    private void restoreAdapter(final int adapterPageCount) {
        LoginPagerAdapter currentPagerAdapter = (LoginPagerAdapter) viewPager.getAdapter();

        if (currentPagerAdapter.getPageCount() != adapterPageCount) {
            if (adapterPageCount == manualSetupAdapter.getPageCount()) {
                viewPager.setAdapter(manualSetupAdapter);
            }

            if (adapterPageCount == accountCreationAdapter.getPageCount()) {
                viewPager.setAdapter(accountCreationAdapter);
            }
        }
    }

    private boolean isStartedFromDrawer(Intent intent) {
        return intent.getBooleanExtra("extra_started_from_navigation_drawer", false)
                || ValnorelApp.getInstance().getPrefs().getBoolean("login_started_from_navigation_drawer", false);
    }

    private void clearPausedFlag() {
        // Removes only login_paused and leaves the rest of the saved wizard state.
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.remove("login_paused");
        editor.apply();
    }

    private void startQrScan() {
        // The flag is set after the launch call and reaches the preferences through
        // saveLoginState.
        startActivityForResult(new Intent(this, CaptureActivity.class), 2008);
        qrScanStarted = true;
    }

    private void savePagerItem() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.putInt("login_view_pager_item", viewPager.getCurrentItem());
        editor.apply();
    }

    private void saveAdapterId() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        // The page count is stored as the identifier that restoreAdapter compares.
        editor.putInt("login_view_adapter_id", ((LoginPagerAdapter) viewPager.getAdapter()).getPageCount());
        editor.apply();
    }

    private void saveLoginState() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.putBoolean("login_is_qr_scan_started", qrScanStarted);
        // login_paused is set true in both branches; without back navigation both origin flags are
        // stored as false.
        if (showBackNavigation) {
            editor.putBoolean("login_paused", true);
            editor.putBoolean("login_started_from_accounts_list", startedFromAccountsList);
            editor.putBoolean("login_started_from_navigation_drawer", startedFromNavigationDrawer);
        } else {
            editor.putBoolean("login_paused", true);
            editor.putBoolean("login_started_from_accounts_list", false);
            editor.putBoolean("login_started_from_navigation_drawer", false);
        }
        editor.apply();
    }

    private void clearLoginPreferences() {
        // Also removes the saved page, adapter count and QR flag, so the next onResume opens page
        // 0 with the manual-setup adapter.
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.remove("login_username");
        editor.remove("login_password");
        editor.remove("login_hostname");
        editor.remove("login_authentication_username");
        editor.remove("login_outbound_proxy");
        editor.remove("login_optional_is_checked");
        editor.remove("login_view_pager_item");
        editor.remove("login_paused");
        editor.remove("login_started_from_accounts_list");
        editor.remove("login_started_from_navigation_drawer");
        editor.remove("login_is_qr_scan_started");
        editor.remove("login_view_adapter_id");
        editor.remove("key_provider_url_logo");
        editor.remove("key_provider_name");
        editor.remove("key_provider_url_sign_up");
        editor.remove("key_provider_url_rates");
        editor.remove("key_provider_qr_id");
        editor.apply();
    }

    private void handleBack() {
        // Off page 0, back steps one page left. On page 0 the main fragment may consume it; if it
        // does not, the result is 702 and the wizard exits.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else if (viewPager.getCurrentItem() == 0) {
            if (loginMainFragment != null) {
                boolean consumedBack = loginMainFragment.onBackPressed();

                if (!consumedBack) {
                    setResultCode(702);
                    exitLogin();
                }
            }
        } else {
            setResultCode(702);
            exitLogin();
        }
    }

    private void setResultCode(final int resultStatus) {
        // Always attaches an empty Intent as result data.
        setResult(resultStatus, new Intent());
    }

    /**
     * With back navigation the activity only closes. Otherwise MainActivity is brought to the top
     * with the exit_valnorel extra before the default back handling. The preferences are cleared in
     * both cases.
     */
    private void exitLogin() {
        if (showBackNavigation) {
            finish();
        } else {
            startMainActivity();
            // The superclass method is called directly because this class's onBackPressed would
            // enter handleBack again.
            super.onBackPressed();
        }
        // finish and onBackPressed only schedule the close, so this line still runs in both
        // branches.
        clearLoginPreferences();
    }

    private void applyToolbarPadding(Toolbar toolbar) {
        // Converts 16 dp to pixels, with the cast truncating: density 2.0 gives 32 px, 1.5 gives
        // 24 and 1.33 gives 21.
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixel = (int) (16 * scale);
        toolbar.setPadding(dpAsPixel, 0, 0, 0);
    }

    private void startMainActivity() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
        // delivers the intent to it through onNewIntent, so it is not created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("exit_valnorel", true);
        startActivity(intent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        // False when the service is missing, when there is no active network, or when that network
        // is not connected.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();
        }

        return isConnected;
    }

    private void proceedToDetection() {
        Intent intent = getIntent();
        // Each value may be null when neither its field nor its fallback holds one.
        intent.putExtra("DetectionFragment.username", getUsername());
        intent.putExtra("DetectionFragment.password", getPassword());
        intent.putExtra("DetectionFragment.hostname", getHostname());
        viewPager.setCurrentItem(3);
        Analytics.logEvent(this, "detection_reached");
    }

    private String getHostname() {
        return hostname != null ? hostname : getStoredHostname();
    }

    private String getPassword() {
        // Credentials from the form take precedence; after recreation the password comes from the
        // instance state, and may be null if none was typed.
        return credentials != null ? credentials.getPassword() : restoredPassword;
    }

    private String getUsername() {
        // The username falls back to the stored preference, while the password falls back to
        // instance state.
        return credentials != null ? credentials.getUsername() : getStoredUsername();
    }

    private StoredAccount buildAccount(DetectionResult detectionResult) {
        // Protocol and transport come from detection; hostname, password and username come from
        // the getters with their fallbacks.
        AccountBuilder builder = new AccountBuilder(getHostname(), getPassword(), detectionResult.getProtocol(),
                detectionResult.getTransport(), getUsername());

        StoredAccount account = builder.build(getApplicationContext());

        if (authenticationUsername != null) {
            account.setAuthenticationUsername(authenticationUsername);
        }

        if (outboundProxy != null) {
            account.setOutboundProxy(outboundProxy);
        }

        return account;

    }

    /**
     * Both static getters read the stored login values and return null when they are absent.
     */
    public static String getStoredHostname() {
        return ValnorelApp.getInstance().getPrefs().getString("login_hostname", null);
    }

    public static String getStoredUsername() {
        return ValnorelApp.getInstance().getPrefs().getString("login_username", null);
    }

}
