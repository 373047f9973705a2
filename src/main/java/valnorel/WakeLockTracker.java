package valnorel;

import android.os.PowerManager;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * One partial wake lock held while any tracked task is pending; each task is acquired and
 * released once.
 */
public class WakeLockTracker {

    private final PowerManager.WakeLock wakeLock;
    private final Map<Object, Boolean> holders = new IdentityHashMap<>();

    public WakeLockTracker(PowerManager powerManager) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Valnorel:engine");
        wakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire(Object task) {
        holders.put(task, Boolean.TRUE);
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public synchronized void release(Object task) {
        holders.remove(task);
        if (holders.isEmpty() && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
