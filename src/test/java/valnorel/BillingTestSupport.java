package valnorel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Billing keeps process-wide singletons (the billing client, the product cache, the v2 registry) that outlive one
 * test's Application; each billing test starts from new ones. Billing answers arrive from threads
 * and the main looper, so tests wait for what they check.
 */
public final class BillingTestSupport {

    private BillingTestSupport() {
    }

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{LocalBillingManager.class, ProductCache.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field checked = LegacyProductRegistry.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, false);
        LicenceServer.start();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
