/*
 * Confirmation dialog that asks the user for consent, with a fixed title and up to four optional
 * text sections, and reports the answer through ConsentResultListener. The init block sets the
 * fragment tag and localized No and OK button labels. bindViews fills the layout's text views.
 * Each button handler calls the base handler, passes the choice to the listener and then drops it.
 */
package valnorel

import android.app.Dialog
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import com.zoiperpremium.android.app.R

/**
 * listener is nullable and is cleared after the first answer, so each instance makes at most one
 * confirmConsentForPresence call.
 */
class DefaultUserConsentDialogController(private var listener: ConsentResultListener?,
                                         private val title: String,
                                         private val header: String?,
                                         private val body1: String?,
                                         private val body2: String?,
                                         private val body3: String?,
                                         resources: Resources) : ConfirmationDialog() {

    interface ConsentResultListener {
        fun confirmConsentForPresence(confirm: Boolean)
    }

    override fun getLayoutResId(): Int = R.layout.default_user_consent_dialog_layout

    init {
        FRAGMENT_TAG = "DefaultUserConsentDialogController"
        infoContainer.setNegativeButtonText(resources.getString(R.string.no))
        infoContainer.setPositiveButtonText(resources.getString(R.string.button_ok))
    }

    override fun onNegativeButtonClick(view: View?, dialog: Dialog?) {
        super.onNegativeButtonClick(view, dialog)

        listener?.confirmConsentForPresence(false)
        // Clearing the listener means a second click on either button reports nothing, and the
        // dialog holds no reference to the caller after answering.
        listener = null
    }

    override fun onPositiveButtonClick(view: View?, dialog: Dialog?) {
        super.onPositiveButtonClick(view, dialog)

        listener?.confirmConsentForPresence(true)
        listener = null
    }

    /**
     * A section gets text and is set VISIBLE only when it was passed as non-null. Null sections
     * keep whatever visibility the layout declares. A null view skips binding altogether.
     */
    override fun bindViews(view: View?) {
        view?.apply {
            findViewById<TextView>(R.id.default_consent_dialog_title).text = title

            if(header != null) {
                findViewById<TextView>(R.id.default_consent_dialog_header).apply {
                    text = header
                    visibility = View.VISIBLE
                }
            }

            if(body1 != null) {
                findViewById<TextView>(R.id.default_consent_dialog_body1).apply {
                    text = body1
                    visibility = View.VISIBLE
                }
            }

            if(body2 != null) {
                findViewById<TextView>(R.id.default_consent_dialog_body2).apply {
                    text = body2
                    visibility = View.VISIBLE
                }
            }

            if(body3 != null) {
                findViewById<TextView>(R.id.default_consent_dialog_body3).apply {
                    text = body3
                    visibility = View.VISIBLE
                }
            }
        }
    }
}
