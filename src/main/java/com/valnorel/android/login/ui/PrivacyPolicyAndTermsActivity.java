/*
 * Shows the policy and terms links and an accept button. Each link opens BasicWebViewActivity with
 * a URL and a title, and the result code tells the starting activity whether the user accepted.
 */
package com.valnorel.android.login.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.valnorel.android.ui.BasicWebViewActivity;
import com.zoiperpremium.android.app.R;

import valnorel.PrivacyPolicyKt;

/**
 * Asks the user to accept the privacy policy and the terms, each readable through its link.
 * Accepting answers 701 and is remembered; back answers 702.
 */
public class PrivacyPolicyAndTermsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_and_terms);

        findViewById(R.id.privacy_policy_link).setOnClickListener(v -> openPage(
                PrivacyPolicyKt.getPrivacyPolicyUrl(this), R.string.information_activity_privacy_view_label));
        findViewById(R.id.terms_link).setOnClickListener(v -> openPage(
                getString(R.string.terms_url), R.string.information_activity_terms_view_label));
        findViewById(R.id.privacy_policy_accept_button).setOnClickListener(v -> accept());
    }

    private void openPage(String url, int titleRes) {
        Intent intent = new Intent(this, BasicWebViewActivity.class);
        // The URL and the title are passed as extras under these keys.
        intent.putExtra("basic_webview_activity_extra_url", url);
        intent.putExtra("basic_webview_activity_extra_title", getString(titleRes));
        startActivity(intent);
    }

    private void accept() {
        // Stored before finishing, so the accept flag is already in preferences when the caller
        // handles result 701; apply writes it to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(getString(R.string.pref_key_privacy_policy_accept_clicked), true)
                .apply();
        setResult(701);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called: finish runs here after the result is set, so the caller always gets
        // 702 on back.
        setResult(702);
        finish();
    }
}
