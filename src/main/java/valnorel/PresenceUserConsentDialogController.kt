/*
 * Consent dialog for presence. The caller supplies the button labels and the header names the app.
 * Each answer reaches ConsentResultListener once, and then the listener is dropped.
 */
package valnorel

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.zoiperpremium.android.app.R

class PresenceUserConsentDialogController(negativeBtnText: String, positiveBtnText: String, private var listener: ConsentResultListener?) : ConfirmationDialog() {

    interface ConsentResultListener {
        fun confirmConsentForPresence(confirm: Boolean)
    }

    override fun getLayoutResId(): Int {
        return R.layout.presence_user_consent_dialog_layout
    }

    init {
        FRAGMENT_TAG = "SIPPresenceUserConsentDialogController"
        infoContainer.setNegativeButtonText(negativeBtnText)
        infoContainer.setPositiveButtonText(positiveBtnText)
    }

    override fun onNegativeButtonClick(view: View?, dialog: Dialog?) {
        super.onNegativeButtonClick(view, dialog)

        // Clearing the listener after notifying means repeated clicks report nothing further.
        listener?.confirmConsentForPresence(false)
        listener = null
    }

    override fun onPositiveButtonClick(view: View?, dialog: Dialog?) {
        super.onPositiveButtonClick(view, dialog)

        listener?.confirmConsentForPresence(true)
        listener = null
    }

    override fun bindViews(view: View?) {
        view?.apply {
            // Inside with, this is the app name, which fills the header string's format argument.
            // A null view leaves the header unset.
            with(view.context.getString(R.string.app_name)) {
                findViewById<TextView>(R.id.header).text = view.context.getString(R.string.presence_user_consent_header_text, this)
            }
        }
    }

}
