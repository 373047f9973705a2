/*
 * Shows the information screen with privacy policy and general terms links. Each link opens
 * BasicWebViewActivity, passing a URL and a title as extras. A broadcast receiver is registered in
 * onCreate and released in onDestroy. When the theme colors change, it recreates the activity so
 * the screen redraws with the new colors.
 */
package com.valnorel.android.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zoiperpremium.android.app.R
import valnorel.ActionBarHelper
import valnorel.getPrivacyPolicyUrl

class InformationActivity : BaseAppCompatActivity() {

    /**
     * The action string must match exactly; any other action reaching this receiver is ignored.
     */
    private val colorsChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == "com.valnorel.android.util.themeframework.ColorsChanged") {
                recreate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        setSupportActionBar(findViewById<Toolbar>(R.id.information_activity_toolbar))

        // The action bar is set up only when setSupportActionBar produced one.
        if (supportActionBar != null) {
            ActionBarHelper.initActionBar(supportActionBar, this)
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.valnorel.android.util.themeframework.ColorsChanged")
        // Registered here and unregistered in onDestroy, so a color change is received while
        // this activity exists.
        registerReceiver(colorsChangedReceiver, intentFilter)

        setupLegalLinks()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(colorsChangedReceiver)
    }

    private fun setupLegalLinks() {
        // Privacy Policy link
        findViewById<TextView>(R.id.information_activity_privacy_text_view).setOnClickListener { view ->
            val context = view.context
            // The intent is built from the clicked view's context, but the activity itself starts
            // it.
            val webActivityIntent = Intent(context, BasicWebViewActivity::class.java)
            // These extra keys must match the strings BasicWebViewActivity reads; otherwise it
            // loads an empty URL and shows an empty title.
            webActivityIntent.putExtra("basic_webview_activity_extra_url", getPrivacyPolicyUrl(this@InformationActivity))
            webActivityIntent.putExtra("basic_webview_activity_extra_title", this@InformationActivity.getString(R.string.information_activity_privacy_view_label))
            this@InformationActivity.startActivity(webActivityIntent)
        }

        // General Terms link
        findViewById<TextView>(R.id.information_activity_terms_text_view).setOnClickListener { view ->
            val context = view.context
            val webActivityIntent = Intent(context, BasicWebViewActivity::class.java)
            // Unlike the privacy link, this URL is a fixed string rather than one computed from
            // the activity.
            webActivityIntent.putExtra("basic_webview_activity_extra_url", "https://www.softphone-vendor.example/en/general-terms/")
            webActivityIntent.putExtra("basic_webview_activity_extra_title", this@InformationActivity.getString(R.string.information_activity_terms_view_label))
            this@InformationActivity.startActivity(webActivityIntent)
        }
    }
}
