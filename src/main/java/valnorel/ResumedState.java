package valnorel;

import java.util.Date;

/**
 * The call is resumed from this app's hold, or replaces a transferred call: it is active unless
 * the far end still holds it.
 */
public class ResumedState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        call.setHoldRequested(false);
        call.setOnHold(false);
        if (call.getStartTime() == null) {
            call.setStartTime(new Date());
        }
        call.setState(call.isRemoteHeld() ? 6 : 2);
        callManager.updateCall(call);
    }
}
