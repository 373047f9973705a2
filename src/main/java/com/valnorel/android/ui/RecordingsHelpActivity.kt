/*
 * Shows help text about call recording locations in a WebView. The HTML is built by joining two
 * string resources into one document. Color placeholder tokens in that HTML are replaced with hex
 * colors read from the current theme. The result is Base64-encoded and loaded as data, and the
 * WebView is made visible once loading finishes.
 */
package com.valnorel.android.ui

import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valnorel.android.util.themeframework.customviews.CustomToolbar
import com.zoiperpremium.android.app.R
import valnorel.ActionBarHelper
import valnorel.ColorUtils
import valnorel.ThemeFactory

class RecordingsHelpActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setSupportActionBar(findViewById<CustomToolbar>(R.id.help_activity_toolbar))
        ActionBarHelper.initActionBar(supportActionBar, this)
        findViewById<CustomToolbar>(R.id.help_activity_toolbar).setOnClickListener { onBackPressed() }
        loadHelpContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun loadHelpContent() {
        val baseHtmlHelpContent = (getString(R.string.recordings_location_help_html_text_styling)
                + getString(R.string.call_recordings_location_description_help_text))
        val helpContent = applyColorPlaceholders(baseHtmlHelpContent)
        // The page is passed as Base64 of its UTF-8 bytes, with "base64" given as the encoding.
        // This keeps characters such as '#' and non-ASCII text from being read as URL syntax.
        val encodedData = Base64.encodeToString(
                helpContent.toByteArray(charset("UTF-8")),
                Base64.NO_PADDING)

        val webView = findViewById<WebView>(R.id.help_activity_webview)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webview: WebView, finishedUrl: String) {
                super.onPageFinished(webview, finishedUrl)
                findViewById<WebView>(R.id.help_activity_webview).visibility = View.VISIBLE
            }
        })

        findViewById<WebView>(R.id.help_activity_webview).loadData(
            encodedData,
            "text/html",
            "base64") // The content should be UTF-8 Encoded
    }

    //  Helper methods ===========================================================================

    private fun applyColorPlaceholders(helpContent: String): String {
        val buffer = StringBuilder(helpContent)
        val colorPlaceholders = getPlaceholderTokens()
        val colorsToApply = getThemeColorHexes() // in format #FFFFFF

        // Token i is paired with color i by index, and only the first occurrence of each token in
        // the buffer is replaced. The buffer grows or shrinks in place as each replacement is
        // made.
        for (i in colorPlaceholders.indices) {
            val index = buffer.indexOf(colorPlaceholders.get(i))
            buffer.replace(index, index + colorPlaceholders.get(i).length, colorsToApply.get(i))

        }
        return buffer.toString()
    }

    private fun getPlaceholderTokens(): Array<String> {
        return arrayOf<String>(
            "<backgroundPlaceHolder>",
            "<mainTextPlaceHolder>"
        )
    }

    private fun getThemeColorHexes(): Array<String> {
        val themeColorProvider = ThemeFactory.getInstance()
        // Get color Hex
        val backgroundColorHex = String.format("#%06X",
            0xFFFFFF and themeColorProvider.getColor(R.color.primary_background))
        val mainTextColorHex = String.format("#%06X",
            0xFFFFFF and themeColorProvider.getColor(R.color.reverse_primary_background))

        val textColor: Int
        // The third color is chosen for contrast: white text on a dark primary background, black
        // text otherwise.
        if (ColorUtils.isDark(themeColorProvider.getColor(R.color.primary_background))) {
            textColor = resources.getColor(R.color.white_text)
        } else {
            textColor = resources.getColor(R.color.black)
        }

        val textColorHex = String.format("#%06X", (0xFFFFFF and textColor))
        // The order of this array must follow the token order in getPlaceholderTokens, because
        // applyColorPlaceholders pairs tokens and colors by index.
        return arrayOf<String>(
            backgroundColorHex,
            mainTextColorHex,
            textColorHex
        )
    }
}
