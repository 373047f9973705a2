/*
 * Edit-text preference dialog that, after the base binding, sets a host hint from resources on the
 * edit field.
 */
package valnorel

import android.os.Bundle
import android.view.View
import com.zoiperpremium.android.app.R

public class HostPreferenceDialog : EditTextPreferenceDialog() {
    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        editText.hint = resources.getString(R.string.pref_hint_host)
    }

    companion object Factory {

        /**
         * Stores the key under "key" for the base fragment to find its preference.
         */
        @JvmStatic
        fun newInstance(key: String): HostPreferenceDialog {
            val fragment = HostPreferenceDialog()
            val arguments = Bundle(1)
            arguments.putString("key", key)
            fragment.arguments = arguments
            return fragment
        }
    }
}
