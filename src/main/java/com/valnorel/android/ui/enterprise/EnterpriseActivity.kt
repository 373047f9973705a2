/*
 * Screen that activates or deactivates through the checker returned by CertManagerHolder, showing
 * either the credential form or the activated panel depending on what that checker reports.
 * setupView picks the mode each time the activity is created. activate sends the trimmed
 * credentials to the checker, passing this activity as the CertCallback. onResult then either
 * wipes the fields and recreates the screen, or turns the failure into a message. Messages go
 * through pendingInfo to showPendingInfo, which opens a non-cancelable dialog only while the
 * lifecycle-maintained resumed flag is true. A theme-color broadcast also recreates the screen.
 */
package com.valnorel.android.ui.enterprise

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.valnorel.android.ui.BaseAppCompatActivity
import com.valnorel.android.util.themeframework.customviews.CustomButton
import com.valnorel.android.util.themeframework.customviews.CustomLinearLayout
import com.valnorel.android.util.themeframework.customviews.CustomScrollView
import com.valnorel.android.util.themeframework.customviews.CustomTextInputEditText
import com.valnorel.android.util.themeframework.customviews.CustomTextView
import com.zoiperpremium.android.app.R
import valnorel.ActionBarHelper
import valnorel.CallStateCallback
import valnorel.CertCallback
import valnorel.CertManagerHolder
import valnorel.CertResult
import valnorel.ConfirmationDialog
import valnorel.KeyboardUtils
import valnorel.ResourceIds

class EnterpriseActivity : BaseAppCompatActivity(), CertCallback {

    /**
     * Fetched once when the activity is constructed; setupView asks it isActive() and the
     * deactivate button calls onCallStop() on it.
     */
    private val activationManager: CallStateCallback = CertManagerHolder.getCertChecker()

    /**
     * True from onCreate, onStart or onPostResume until onStop or onSaveInstanceState; when false,
     * showPendingInfo leaves the text in pendingInfo instead of opening a dialog.
     */
    private var resumed: Boolean = false

    /**
     * Message waiting to be shown; empty means nothing is pending, and showPendingInfo resets it
     * to empty once shown.
     */
    private var pendingInfo: String = ""

    /**
     * Recreates the activity when theme colors change so every themed view is inflated again with
     * the new palette; any other action is ignored.
     */
    private val colorsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.valnorel.android.util.themeframework.ColorsChanged" -> {
                    recreate()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enterprise)
        val toolbar = findViewById<Toolbar>(R.id.enterprise_activity_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            ActionBarHelper.initActionBar(supportActionBar, this)
        }

        // Registered here and unregistered in onDestroy, so each activity instance, including one
        // rebuilt by recreate(), holds exactly one registration.
        registerReceiver(colorsReceiver, IntentFilter("com.valnorel.android.util.themeframework.ColorsChanged"))

        setupView()
        resumed = true
    }

    override fun onStart() {
        super.onStart()
        resumed = true
    }

    override fun onPostResume() {
        super.onPostResume()
        resumed = true
    }

    override fun onStop() {
        super.onStop()
        resumed = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marks the activity as unable to host a dialog once its state has been saved.
        resumed = false
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(colorsReceiver)
    }

    /**
     * Receives the outcome of notifyStateChanged; the work is posted to the UI thread because it
     * touches views and the callback may arrive on another thread.
     */
    override fun onResult(result: CertResult) {
        runOnUiThread {
            if (result == CertResult.OK) {
                // On success the credentials are wiped from both fields before recreate() rebuilds
                // the layout, which shows the activated panel if the checker now reports active.
                findViewById<CustomTextInputEditText>(ResourceIds.IdValues.usernameEditText).text?.clear()
                findViewById<CustomTextInputEditText>(ResourceIds.IdValues.usernameEditText).clearFocus()
                findViewById<CustomTextInputEditText>(ResourceIds.IdValues.passwordEditText).text?.clear()
                findViewById<CustomTextInputEditText>(ResourceIds.IdValues.passwordEditText).clearFocus()

                recreate()
            } else {
                // Any non-OK result becomes a dialog message; if the activity is not resumed, the
                // text stays in pendingInfo.
                pendingInfo = messageFor(result)
                showPendingInfo()
            }
        }
    }

    private fun setupView() {
        findViewById<CustomScrollView>(ResourceIds.IdValues.scrollView).isVerticalScrollBarEnabled = false
        findViewById<CustomScrollView>(ResourceIds.IdValues.scrollView).isHorizontalScrollBarEnabled = false

        // Exactly one container is VISIBLE and the other GONE, and only the visible mode's button
        // gets a click listener.
        if (activationManager.isActive()) {
            findViewById<CustomLinearLayout>(ResourceIds.IdValues.activatedContainer).visibility = View.VISIBLE
            findViewById<CustomLinearLayout>(ResourceIds.IdValues.editTextAndButtonContainer).visibility = View.GONE
            findViewById<CustomTextView>(ResourceIds.IdValues.bodyDescriptionTextView).text = getString(R.string.enterprise_activity_body_text_activated)

            findViewById<CustomButton>(ResourceIds.IdValues.deactivateButton).setOnClickListener {
                // recreate() runs onCreate again, so setupView re-reads isActive() after the stop.
                activationManager.onCallStop()
                recreate()
            }
        } else {
            findViewById<CustomLinearLayout>(ResourceIds.IdValues.activatedContainer).visibility = View.GONE
            findViewById<CustomLinearLayout>(ResourceIds.IdValues.editTextAndButtonContainer).visibility = View.VISIBLE

            findViewById<CustomButton>(ResourceIds.IdValues.activateButton).setOnClickListener {
                activate()
            }
        }
    }

    private fun activate() {
        // Both values are trimmed, so input made only of spaces counts as empty below.
        val username = findViewById<CustomTextInputEditText>(ResourceIds.IdValues.usernameEditText).text?.trim().toString()
        val password = findViewById<CustomTextInputEditText>(ResourceIds.IdValues.passwordEditText).text?.trim().toString()

        // The keyboard is hidden before the check, so it closes whether or not a request is sent.
        KeyboardUtils.hideSoftKeyboard(findViewById<CustomTextInputEditText>(ResourceIds.IdValues.usernameEditText))
        KeyboardUtils.hideSoftKeyboard(findViewById<CustomTextInputEditText>(ResourceIds.IdValues.passwordEditText))

        // Both fields must be non-empty, or no request is sent and the missing-credentials message
        // is shown; the checker's answer arrives later in onResult.
        if (username.length > 0 && password.length > 0) {
            CertManagerHolder.getCertChecker().notifyStateChanged(username, password, this)
        } else {
            pendingInfo = getString(R.string.enterprise_activity_missing_username_password)
            showPendingInfo()
        }
    }

    /**
     * The when has no else branch, so each CertResult value needs its own branch; OK is listed
     * even though onResult calls this only for failures.
     */
    private fun messageFor(result: CertResult) : String {
        return when (result) {
            CertResult.OK -> {
                getString(R.string.enterprise_activity_activation_result_success)
            }
            CertResult.FAILED_NO_PREPAID -> {
                getString(R.string.enterprise_activity_activation_result_no_prepaid)
            }
            CertResult.FAILED_MAKE_PURCHASE -> {
                getString(R.string.enterprise_activity_activation_result_not_purchased)
            }
            CertResult.FAILED_NETWORK -> {
                getString(R.string.enterprise_activity_activation_result_network_error)
            }
            CertResult.FAILED_CREDENTIALS -> {
                getString(R.string.enterprise_activity_activation_result_failed_credentials)
            }
            CertResult.FAILED_OTHER -> {
                getString(R.string.enterprise_activity_activation_result_failed_other)
            }
        }
    }

    // Shows the pending message only while the activity can host a dialog
    private fun showPendingInfo() {
        // Example: a failure arriving after onStop keeps pendingInfo set and shows nothing;
        // clearing pendingInfo after show keeps the same message from appearing twice.
        if (resumed && pendingInfo.length > 0) {

            val dialog = ConfirmationDialog(pendingInfo)
            val dialogConfig = dialog.infoContainer
            dialogConfig.setMessage(pendingInfo)
            dialog.isCancelable = false

            dialog.show(supportFragmentManager)

            pendingInfo = ""
        }
    }
}
