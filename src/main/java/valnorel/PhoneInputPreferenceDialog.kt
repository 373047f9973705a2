/*
 * Edit-text preference dialog whose keyboard type depends on a boolean passed through the fragment
 * arguments. newInstance stores the flag, onCreate reads it back and onBindDialogView applies it.
 */
package valnorel

import android.os.Bundle
import android.text.InputType
import android.view.View

public class PhoneInputPreferenceDialog : EditTextPreferenceDialog() {
    private var allowPhoneInputType = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading from arguments lets the flag survive fragment recreation; a missing argument
        // gives false.
        allowPhoneInputType = arguments?.getBoolean("allow_phone_input_type", false) ?: false
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        // TYPE_CLASS_PHONE allows phone symbols such as + and #; otherwise only signed numbers are
        // accepted.
        editText.inputType = if (allowPhoneInputType) {
            InputType.TYPE_CLASS_PHONE
        } else {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
    }

    companion object Factory {

        @JvmStatic
        fun newInstance(key: String, allowPhoneInputType: Boolean): PhoneInputPreferenceDialog {
            val fragment = PhoneInputPreferenceDialog()
            val arguments = Bundle(2)
            arguments.putString("key", key)
            arguments.putBoolean("allow_phone_input_type", allowPhoneInputType)
            fragment.arguments = arguments
            return fragment
        }
    }
}
