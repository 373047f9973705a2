package valnorel;

import android.net.Uri;

/**
 * What a list does with a picked entry: a contact (pick one of its numbers) or a number to call.
 */
public interface OnPhoneNumberPickerActionListener {
    void onPickPhoneNumberAction(Uri contactUri);

    void onCallNumberDirectly(String number);
}
