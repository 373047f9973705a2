package valnorel;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats dialed digits for display. Anything that is not a plain phone number (letters, SIP
 * addresses) is shown as typed.
 */
public class PhoneNumberFormatter {
    /** As the dialpad shows a number while it is typed, for the device's country. */
    public static final int DIALPAD_FORMAT = 1;

    public static String format(String number, int format) {
        if (number == null || format != DIALPAD_FORMAT || !number.matches("[0-9+*#]*")) {
            return number;
        }
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance()
                .getAsYouTypeFormatter(Locale.getDefault().getCountry());
        String result = number;
        for (int i = 0; i < number.length(); i++) {
            result = formatter.inputDigit(number.charAt(i));
        }
        return result;
    }
}
