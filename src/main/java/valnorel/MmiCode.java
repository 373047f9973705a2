package valnorel;

import android.content.Intent;
import android.net.Uri;

import com.valnorel.android.phone.ValnorelApp;

import java.util.regex.Pattern;

/**
 * A carrier service code such as *#06# or *21*123#. The carrier runs it, so it goes to the phone's
 * dialer instead of the VoIP engine.
 */
public class MmiCode {
    private static final Pattern MMI = Pattern.compile("[*#][0-9*#]*#");
    private final String code;

    public MmiCode(String code) {
        this.code = code;
    }

    public boolean isMmi() {
        return code != null && code.length() > 2 && MMI.matcher(code).matches();
    }

    public void execute() {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", code, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ValnorelApp.getContext().startActivity(intent);
    }
}
