package valnorel;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * Asks the engine to call a number from an account; the engine answers with the call's events.
 */
public class CallStarter {
    private static final String TAG = "CallStarter";

    private final String number;
    private final boolean video;
    private final boolean accountUsable;
    private final long accountId;

    private CallStarter(String number, boolean video, boolean accountUsable, long accountId) {
        this.number = number;
        this.video = video;
        this.accountUsable = accountUsable;
        this.accountId = accountId;
    }

    public static CallStarter create(String number, boolean video, boolean accountUsable, long accountId) {
        return new CallStarter(number, video, accountUsable, accountId);
    }

    /**
     * False, with a toast, when the account cannot call now or the engine refused the call.
     */
    public boolean execute() {
        AccountSession session = ValnorelApp.getInstance().sessions.getSession(accountId);
        if (!accountUsable || session == null || number == null || number.isEmpty()) {
            ToastHelper.showToast(R.string.toast_account_not_usable);
            return false;
        }
        try {
            // The engine places audio calls; video starts when both sides offer it.
            VoipContext.getInstance().makeCall(session.getAccount().getUserId(), number);
            return true;
        } catch (AccountException e) {
            Logger.error(TAG, "call failed: " + e.getMessage());
            ToastHelper.showToast(R.string.toast_call_failed);
            return false;
        }
    }
}
