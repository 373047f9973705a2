/*
 * Shows a single web page in a WebView, with the URL and the toolbar title taken from intent
 * extras set by the launching activity. The WebView is made visible only after a page finishes
 * loading. Both a toolbar click and the home item close the screen.
 */
package com.valnorel.android.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valnorel.android.util.themeframework.customviews.CustomToolbar
import com.zoiperpremium.android.app.R
import valnorel.ActionBarHelper

class BasicWebViewActivity : BaseAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setSupportActionBar(findViewById<CustomToolbar>(R.id.help_activity_toolbar))
        ActionBarHelper.initActionBar(supportActionBar, this)
        findViewById<CustomToolbar>(R.id.help_activity_toolbar).setOnClickListener { onBackPressed() }

        val intent: Intent? = intent
        if (intent != null) {
            // A missing extra becomes an empty string, which is still passed to loadUrl and set as
            // the title.
            val urlToOpen = intent.getStringExtra("basic_webview_activity_extra_url") ?: ""
            val currentPageTitle = intent.getStringExtra("basic_webview_activity_extra_title") ?: ""
            loadHelpPage(urlToOpen)
            val actionBar = supportActionBar
            actionBar?.title = currentPageTitle
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The home item finishes the activity directly, while a toolbar click goes through
                // onBackPressed.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun loadHelpPage(helpPageUrl: String) {
        val webView = findViewById<WebView>(R.id.help_activity_webview)
        webView.setWebViewClient(object : WebViewClient() {
            // This runs after every finished load, so visibility is set on each navigation, not
            // only the first one.
            override fun onPageFinished(webview: WebView, finishedUrl: String) {
                super.onPageFinished(webview, finishedUrl)
                findViewById<WebView>(R.id.help_activity_webview).visibility = View.VISIBLE
            }
        })

        findViewById<WebView>(R.id.help_activity_webview).loadUrl(helpPageUrl)
    }
}
