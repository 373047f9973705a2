/*
 * Non-cancelable dialog telling the user the push token is invalid. Confirming it turns off the
 * pref_key_should_show_invalid_push_token flag, which shouldShowInvalidPushToken also checks.
 */
package valnorel

import android.app.Dialog
import android.content.res.Resources
import android.view.View
import androidx.preference.PreferenceManager
import com.zoiperpremium.android.app.R

class MissingPushTokenDialogController(resources: Resources) : ConfirmationDialog("MissingPushTokenDialogController") {

    init {
        infoContainer.setMessage(resources.getString(R.string.dialog_text_invalid_push_token))
        infoContainer.setTitle(resources.getString(R.string.dialog_title_invalid_push_token))
        // Not cancelable, so back presses and outside taps do not dismiss it.
        isCancelable = false
    }

    override fun onPositiveButtonClick(view: View?, dialog: Dialog?) {
        super.onPositiveButtonClick(view, dialog)

        // The flag is written to the default shared preferences only when a view is supplied. With
        // a null view it stays set.
        view?.apply {
            PreferenceManager.getDefaultSharedPreferences(view.context).edit()
                .putBoolean("pref_key_should_show_invalid_push_token", false).apply()
        }
    }
}
