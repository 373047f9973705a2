/*
 * Robolectric tests for the information, web page and privacy policy screens. Each test builds an
 * activity through its lifecycle, clicks a view, and then checks one of four things: the started
 * intent, the loaded page, the registered receivers or the stored preference. Before each test the
 * ThemeFactory singleton is set up with the test application, so the activities can read their
 * colours.
 */
package com.valnorel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.valnorel.android.login.ui.PrivacyPolicyAndTermsActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorel.ThemeFactory;

@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

    @Before
    public void initThemeColours() {
        // ValnorelApp does this at start; the application here is still the default one.
        ThemeFactory.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void termsLinkOpensTheWebPage() {
        // setup() runs create, start, resume and visible, so the layout is inflated and the click
        // listener attached before performClick.
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        info.findViewById(R.id.information_activity_terms_text_view).performClick();

        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(BasicWebViewActivity.class.getName(), page.getComponent().getClassName());
        BasicWebViewActivity web = Robolectric.buildActivity(BasicWebViewActivity.class, page).setup().get();
        assertEquals("General terms", web.getSupportActionBar().getTitle());
        WebView webView = web.findViewById(R.id.help_activity_webview);
        // The expected URL is read from the intent's own extra rather than a fixed address, so the
        // web screen must load exactly the page the information screen handed it.
        assertEquals(page.getStringExtra("basic_webview_activity_extra_url"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closedInformationScreenStopsHearingColourChanges() {
        Intent coloursChanged = new Intent("com.valnorel.android.util.themeframework.ColorsChanged");
        // Counts the receivers matching the colour-change action before the screen exists. After
        // destroy() the count must be back to this value, so a receiver the activity left
        // registered would show up as one extra.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(coloursChanged).size();
        Robolectric.buildActivity(InformationActivity.class).setup().destroy();

        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(coloursChanged).size());
    }

    @Test
    public void acceptingThePrivacyPolicyIsRemembered() {
        PrivacyPolicyAndTermsActivity screen = Robolectric.buildActivity(PrivacyPolicyAndTermsActivity.class).setup().get();
        screen.findViewById(R.id.privacy_policy_accept_button).performClick();

        // The accept click must both set the result code the caller reads and store the flag. The
        // false default in getBoolean makes a missing key fail the check.
        assertEquals(701, shadowOf(screen).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen)
                .getBoolean(screen.getString(R.string.pref_key_privacy_policy_accept_clicked), false));
    }
}
