package valnorel;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide events by message code (101: an account's registration state changed). Each handler
 * registered for a code gets its own copy of the message, on its own thread.
 */
public final class HandlerRegistry {

    private static final HandlerRegistry INSTANCE = new HandlerRegistry();

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private HandlerRegistry() {
    }

    public static HandlerRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Registration registration) {
        registrations.add(registration);
    }

    /**
     * Nothing happens for null or a registration that is not there.
     */
    public void unregister(Registration registration) {
        registrations.remove(registration);
    }

    public void send(Message message) {
        for (Registration registration : registrations) {
            if (registration.what == message.what) {
                Message copy = Message.obtain(registration.handler, message.what, message.arg1, message.arg2, message.obj);
                copy.sendToTarget();
            }
        }
        message.recycle();
    }

    public static class Registration {

        private final int what;
        private final Handler handler;

        public Registration(int what, Handler handler) {
            this.what = what;
            this.handler = handler;
        }
    }
}
