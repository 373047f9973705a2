/*
 * Edit-text preference dialog that masks the typed text by setting PasswordTransformationMethod on
 * the edit field after the base binding.
 */
package valnorel

import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View

public class PasswordPreferenceDialog : EditTextPreferenceDialog() {
    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        editText.transformationMethod = PasswordTransformationMethod.getInstance()
    }

    companion object Factory {

        /**
         * Stores the key under "key" for the base fragment to find its preference.
         */
        @JvmStatic
        fun newInstance(key: String): PasswordPreferenceDialog {
            val fragment = PasswordPreferenceDialog()
            val arguments = Bundle(1)
            arguments.putString("key", key)
            fragment.arguments = arguments
            return fragment
        }
    }
}
