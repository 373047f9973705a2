/*
 * Drives crash reporting end to end against a local ReportServer that writes each upload into a
 * temporary folder. AppExceptionHandler and the report classes store files through
 * CrashReportStore; CrashReportsSender uploads them and deletes what was delivered. The server
 * listens on the port of the URL in config 1313, so uploads to that URL reach it. Before each test
 * the stored reports are removed and the server started, and after it the server stops. Sending
 * runs as Kotlin suspend functions, called from Java through runBlocking, or through start(),
 * which the test polls.
 */
package valnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The store reads and writes the running app's report files, the same ones the sender empties.
     */
    private final ValnorelApp app = ValnorelApp.getInstance();
    private final CrashReportStore store = new CrashReportStore(app);
    /**
     * Reassigned when a test restarts the server, so stopServer stops the current one.
     */
    private ReportServer server;

    @Before
    public void startServer() throws Exception {
        // Removing reports left by earlier tests lets every count below start from zero.
        for (String report : store.getFiles()) {
            app.deleteFile(report);
        }
        // TemporaryFolder gives each test a new empty root, so listFiles counts only this test's
        // uploads.
        server = ReportServer.start(Uri.parse(ConfigFactory.getInstance().getString(1313)).getPort(), folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uncaughtExceptionIsStoredThenDeliveredAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        RuntimeException crash = new RuntimeException("boom");
        // The handler gets a second handler to pass the throwable on to; the one-element array
        // lets the lambda record what it receives.
        new AppExceptionHandler(app, (thread, e) -> handedOn[0] = e).uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        // Storing happens inside uncaughtException, so the file exists before the call returns and
        // before anything is sent.
        assertEquals(1, store.getFiles().length);
        assertTrue(store.getFiles()[0].startsWith("JAVA_CRASH_"));

        // start sends in the background, so the test polls until the store is empty instead of
        // checking at once.
        new CrashReportsSender().start(app);
        waitFor(() -> store.getFiles().length == 0);
        File[] received = folder.getRoot().listFiles();
        assertEquals(1, received.length);
        // The uploaded body is JSON, and its key "8" holds text that includes the exception
        // message.
        assertTrue(new JSONObject(FileUtilsImpl.readText(received[0])).getString("8").contains("boom"));
    }

    @Test
    public void anExceptionHandedToPhoneUtilsIsNotHandedOnButAnUncaughtOneIs() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        ValnorelApp phoneUtilsApp = ReflectionHelpers.getStaticField(PhoneUtils.class, "app");
        // The handler is read from the app that PhoneUtils keeps, so the test changes the chain of
        // the handler actually in place.
        Thread.UncaughtExceptionHandler installed = ReflectionHelpers.getField(phoneUtilsApp, "defaultExceptionHandler");
        // previous is the next handler in the chain; it is kept so the finally block restores it
        // for later tests.
        Object previous = ReflectionHelpers.getField(installed, "previous");
        // The default handler before the app's, as the platform's that ends the process.
        ReflectionHelpers.setField(installed, "previous", (Thread.UncaughtExceptionHandler) (thread, e) -> handedOn.add(e));
        try {
            // handleException reports a caught exception without passing it down the chain, so the
            // substitute handler sees nothing.
            PhoneUtils.handleException("CrashReportsTest", new IllegalStateException("handled"));
            assertTrue(handedOn.isEmpty());
            RuntimeException crash = new RuntimeException("uncaught");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            // Setting the installed handler on this thread routes its uncaught exception through
            // the app's handler without changing the process default.
            thread.setUncaughtExceptionHandler(installed);
            thread.start();
            // join makes sure the handler has run before the list is checked.
            thread.join();
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            ReflectionHelpers.setField(installed, "previous", previous);
        }
    }

    @Test
    public void failedReportsStayAndTooLargeOnesGo() throws Exception {
        LogReport log = new LogReport(app, new JSONObject().put("9", "log"));
        log.store();
        // Filled to MAX_CONTENTS_LENGTH characters; this report is expected to be dropped instead
        // of kept for a retry.
        char[] big = new char[CrashReport.MAX_CONTENTS_LENGTH];
        Arrays.fill(big, 'x');
        LogReport tooLarge = new LogReport(app, new JSONObject().put("9", new String(big)));
        tooLarge.store();
        // With the server stopped the send fails, yet only the small report stays, as the next
        // assert shows.
        server.stop();

        CrashReportsSender sender = new CrashReportsSender();
        // sendCrashReports is a suspend function: Java passes the continuation runBlocking
        // supplies as its last argument and blocks until it completes.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> sender.sendCrashReports(next));
        assertEquals(Arrays.asList(log.getFilename()), Arrays.asList(store.getFiles()));

        // The server is back: the next pass sends what stayed.
        server = ReportServer.start(Uri.parse(ConfigFactory.getInstance().getString(1313)).getPort(), folder.getRoot());
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> sender.sendCrashReports(next));
        assertEquals(0, store.getFiles().length);
        // Only the kept log arrives; the oversized report was gone before the server came back.
        assertEquals(1, folder.getRoot().listFiles().length);
    }

    @Test
    public void nativeCrashIsSentOnWifiOnly() throws Exception {
        // On cellular the native crash is stored as a report but not uploaded.
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The engine lives on from an earlier test's app: point it at this app's dump folder.
        VoipContext.getInstance().setDumpPath(StoragePathsKt.getStoragePaths().getDumpPath());
        // The simulated crash leaves a dump in the dump folder, which sendNativeCrashes turns into
        // a stored native report.
        VoipContext.getInstance().simulateNativeCrash();
        CrashReportsSender sender = new CrashReportsSender();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> sender.sendNativeCrashes(app, next));
        assertEquals(1, store.getNativeReports().length);
        assertEquals(0, folder.getRoot().listFiles().length);

        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        // On Wi-Fi the general send pass also uploads stored native reports, as a JSON file and
        // its .dmp file.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> sender.sendCrashReports(next));
        assertEquals(0, store.getFiles().length);
        String[] received = folder.getRoot().list();
        Arrays.sort(received);
        assertEquals(Arrays.asList("native_crash_1.dmp", "native_crash_1.json"), Arrays.asList(received));
        // Sent dumps are removed from the dump folder; listFiles(File::isFile) ignores any
        // subfolders.
        assertEquals(0, new File(StoragePathsKt.getStoragePaths().getDumpPath()).listFiles(File::isFile).length);
    }

    @Test
    public void onlyTheNewestHundredNativeReportsAreKept() throws Exception {
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        // 101 reports are one more than the sender keeps.
        for (int i = 0; i < 101; i++) {
            new NativeCrashReport(app, new JSONObject().put("7", i)).store();
        }
        String[] oldest = store.getNativeReports();
        // The test relies on sorted names putting the first stored report first.
        Arrays.sort(oldest);

        CrashReportsSender sender = new CrashReportsSender();
        // Nothing uploads on cellular, yet the pass still trims the stored native reports to the
        // newest 100.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> sender.sendCrashReports(next));
        List<String> kept = Arrays.asList(store.getNativeReports());
        assertEquals(100, kept.size());
        assertFalse(kept.contains(oldest[0]));
    }

    private void setTransport(int transport) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A shadow-built capability set with this transport and internet replaces what the active
        // network reports, so the sender's network check sees it.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted work runs before the condition is read again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
