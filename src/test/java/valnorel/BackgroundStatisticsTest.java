/*
 * Tests background statistics. Once initialized and started, a push reported to the session
 * manager shows up in background-statistics.txt, which is written asynchronously and so is polled.
 * The power-connection observable delivers one value per broadcast to each subscriber and
 * unregisters its receiver when all subscriptions are disposed. Clearing the statistics with no
 * file to clear emits false.
 */
package valnorel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valnorel.android.phone.ValnorelApp;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Issue 3 job 5: with background statistics on (as config 2110 starts them), the events of the
 * sources are written to the statistics file.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStatisticsTest {

    @Test
    public void pushEventsAreWrittenToTheStatisticsFile() throws Exception {
        ValnorelApp app = (ValnorelApp) RuntimeEnvironment.getApplication();
        BackgroundStatistics statistics = BackgroundStatistics.getInstance();
        // The wakeup timer and session manager handed to initialize are the event sources, and the
        // push below goes through that same session manager.
        statistics.initialize(app, VoipContext.getInstance().getWakeupTimer(), app.getSessionManager());
        statistics.start();

        app.getSessionManager().onPushReceived();

        File file = new File(app.getFilesDir(), "background-statistics.txt");
        String text = "";
        // Rereads the whole file every 20 ms, up to 100 times (about 2 seconds), until it contains
        // "7|". A missing file reads as empty text.
        for (int i = 0; i < 100 && !text.contains("7|"); i++) {
            Thread.sleep(20);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("7|"));
        // Each assertion puts the file's text in its failure message, so a failed run shows what
        // was written.
        assertTrue(text, text.contains(",1"));
    }

    @Test
    public void everySubscriptionHearsTheChargerAndLetsGo() {
        ValnorelApp app = (ValnorelApp) RuntimeEnvironment.getApplication();
        Intent connected = new Intent(Intent.ACTION_POWER_CONNECTED);
        Observable<CounterEvent> power = PowerConnectionObservable.observePowerConnection(app);
        // Two subscriptions to the same observable each get exactly one value from one broadcast.
        TestObserver<CounterEvent> first = power.test();
        TestObserver<CounterEvent> second = power.test();
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        first.assertValueCount(1);
        second.assertValueCount(1);

        first.dispose();
        second.dispose();
        // After both subscriptions are disposed, no receiver stays registered for
        // ACTION_POWER_CONNECTED, and a new subscription still starts without error.
        assertTrue(shadowOf(app).getReceiversForIntent(connected).isEmpty());
        power.test().assertNoErrors();
    }

    @Test
    public void clearingWithoutAStatisticsFileEnds() {
        ValnorelApp app = (ValnorelApp) RuntimeEnvironment.getApplication();
        BackgroundStatistics statistics = BackgroundStatistics.getInstance();
        statistics.initialize(app, VoipContext.getInstance().getWakeupTimer(), app.getSessionManager());
        // In this test no statistics file has been written, and clearing then emits false instead
        // of failing or never finishing.
        statistics.getStore().clearStatistics().test().assertValue(false);
    }
}
