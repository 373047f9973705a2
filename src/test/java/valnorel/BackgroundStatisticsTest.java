package valnorel;

import static org.junit.Assert.assertTrue;

import com.valnorel.android.phone.ValnorelApp;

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
        statistics.initialize(app, VoipContext.getInstance().getWakeupTimer(), app.getSessionManager());
        statistics.start();

        app.getSessionManager().onPushReceived();

        File file = new File(app.getFilesDir(), "background-statistics.txt");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("7|"); i++) {
            Thread.sleep(20);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("7|"));
        assertTrue(text, text.contains(",1"));
    }
}
