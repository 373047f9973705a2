package valnorel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.os.Looper;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.external.CallStateChangedReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.phone.recording.CallRecordingReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

import java.util.function.BooleanSupplier;

/**
 * Test set-up shared by the call tests: a registered account, the running poll service, and
 * waiting for the engine's answers.
 */
public final class CallTestSupport {
    private CallTestSupport() {
    }

    /**
     * Robolectric gives each test a new Application but keeps the process-wide singletons of the
     * earlier tests: the call side is set back to a fresh process (no calls, no running service,
     * one action receiver, that of this test's app, and the engine reporting to this app).
     */
    public static void resetCalls() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
        for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet())) {
            if (receiver instanceof ActionBroadcastReceiver || receiver instanceof CallStateChangedReceiver
                    || receiver instanceof CallRecordingReceiver) {
                broadcasts.unregisterReceiver(receiver);
            }
        }
        new ActionBroadcastReceiver(RuntimeEnvironment.getApplication());
        VoipContext engine = VoipContext.getInstance();
        ReflectionHelpers.setField(engine, "app", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(engine, "appContext", RuntimeEnvironment.getApplication());
        engine.getCertErrors().clear();
        ValnorelApp.exitInCall();
        for (Class<?> type : new Class<?>[] {CallManager.class, IncomingCallHandler.class, CallRegistry.class,
                CallAudioController.class, DefaultBluetoothManager.class, PollEventsService.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    /**
     * The account database is a process-wide singleton: no stored accounts, and the sessions of the
     * deleted ones ended (SQLite may give a new account the same id).
     */
    public static void removeAccounts() {
        for (StoredAccount stored : AppDatabase.getInstance().getAccountList()) {
            AppDatabase.getInstance().deleteAccount(stored.getAccountId());
        }
        EngineAccountManager.getInstance().refreshAccounts();
    }

    /**
     * Stores a SIP account, lets the app register it and waits for the engine to confirm.
     */
    public static Account addAccount(String name) {
        return addAccount(name, false);
    }

    public static Account addAccount(String name, boolean push) {
        // Sessions of accounts an earlier test deleted end first: SQLite may give the new account the same id.
        EngineAccountManager.getInstance().refreshAccounts();
        StoredAccount config = new StoredAccount();
        config.setName(name);
        config.setHost("pbx.example.test");
        config.setUsername("1001");
        config.setPassword("secret");
        config.setProtocolType(ProtocolType.PROTO_SIP);
        config.setTransport("E_TRANSPORT_UDP");
        config.setEnabled(true);
        config.setPushEnabled(push);
        int id = AppDatabase.getInstance().save(config);
        EngineAccountManager.getInstance().refreshAccounts();
        waitFor(() -> AccountSession.getInstance().getAccount(id) != null
                && AccountSession.getInstance().getAccount(id).isUsable());
        return AccountSession.getInstance().getAccount(id);
    }

    /**
     * The app's service as Android runs it after the app started it, with the microphone allowed.
     */
    public static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildService(PollEventsService.class).create();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CallSession waitForCall(int state) {
        waitFor(() -> findCall(state) != null);
        return findCall(state);
    }

    private static CallSession findCall(int state) {
        for (CallSession call : CallManager.getInstance().getAllCalls()) {
            if (call.getState() == state) {
                return call;
            }
        }
        return null;
    }
}
