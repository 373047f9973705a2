/*
 * Robolectric test that boots the manifest's Application and an activity in-process, configured
 * through system properties (start.contacts, start.account, start.activity, start.extras,
 * start.farend). Before the activity starts, it gives the active network a cellular transport with
 * internet capability, inserts contacts, starts the report and licence servers, and optionally
 * records a SIP account. It then sets up the activity and creates every service the app asked to
 * start. When far-end events are given, it replays them for the first registered user and switches
 * to any activity they opened. Finally it prints the visible texts of that screen and of any
 * dialog it owns, and saves a PNG screenshot.
 */
package com.valnorel.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.android.providers.contacts.ContactsStandInProvider;
import valnorel.ConfigFactory;
import valnorel.LicenceServer;
import valnorel.ReportServer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.valnorel.android.context.ActionBroadcastReceiver;
import valnorel.CallManager;
import java.util.ArrayList;
import valnorel.StoredAccount;
import valnorel.AccountBuilder;
import valnorel.AccountRecorder;
import valnorel.ProtocolType;
import valnorel.TransportType;
import valnorel.UserRegistry;
import valnorel.VoipContext;

/**
 * The start command (README): the Application from the manifest, then the launcher activity, or
 * the one named by -Dactivity=, with the extras of -Dextras=key=value,... (int:<n> a number), after storing the
 * SIP account of -Daccount=user[:password]@host as the login wizard does; then the far-end
 * events of -Dfarend= to the first registered account; prints the texts on screen (of the activity
 * the events opened, if any) and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The Application instance that Robolectric created from the manifest.
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        // A connected device's network carries the internet capability (Robolectric's lacks it).
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the current active network so that the app's
        // connectivity checks see internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // With no property the list is the empty string, whose single empty entry insertContacts
        // skips.
        insertContacts(context, System.getProperty("start.contacts", ""));
        // The port is parsed from the URL that config key 1313 returns; Uri.getPort gives -1 when
        // that URL has no port.
        ReportServer.start(Uri.parse(ConfigFactory.getInstance().getString(1313)).getPort(),
                new File("target/reports"));
        LicenceServer.start();
        String account = System.getProperty("start.account", "");
        if (!account.isEmpty()) {
            addAccount(context, account);
        }
        String name = System.getProperty("start.activity", "");
        Intent intent;
        // Without an activity name, the manifest's launcher intent is used, which can be null.
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName(context, name);
        }
        if (intent == null) {
            System.out.println("No launcher activity in the manifest");
            return;
        }
        // For example "mode=int:2,name=x" puts the int 2 under "mode" and the string "x" under
        // "name". Entries with no '=' or with '=' first are skipped, and a non-numeric int: value
        // throws NumberFormatException.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            String value = pair.substring(eq + 1);
            if (eq > 0 && value.startsWith("int:")) {
                intent.putExtra(pair.substring(0, eq), Integer.parseInt(value.substring(4)));
            } else if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), value);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // Drains the work posted during setup so that the services it started are already queued
        // before startServices reads them.
        shadowOf(Looper.getMainLooper()).idle();
        startServices((Application) context);
        // Runs the main-thread work posted by the newly created services.
        shadowOf(Looper.getMainLooper()).idle();
        Activity shown = activity;
        // Peeks without consuming, so the launched activity, such as a wizard, is only reported,
        // not shown.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Activity: " + type.getName()
                + (next != null && next.getComponent() != null
                        ? " (started " + next.getComponent().getClassName() + ")" : ""));
        String farEnd = System.getProperty("start.farend", "");
        if (!farEnd.isEmpty()) {
            deliverFarEnd(farEnd);
            // The far-end events start activities through the application, so this peeks at the
            // application's queue.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (opened != null && opened.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> openedType =
                        (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
                // A new instance is built unless the opened activity is the same class and carries
                // the single-top flag.
                if (openedType == type && (opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    // The screen on top takes it, as Android hands it to a single-top activity.
                    controller.newIntent(opened);
                } else {
                    shown = Robolectric.buildActivity(openedType, opened).setup().get();
                }
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Far end opened: " + openedType.getName());
            }
        }
        // The original activity, or the one the far-end events opened.
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing and owned by the shown activity is printed, which
        // leaves out dialogs left over from the replaced screen.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == shown) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png").getAbsoluteFile();
        // Creates target/screenshots if it is missing; the result is ignored because the stream
        // open fails anyway if the directory cannot be made.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * The phone's contacts (stand-in provider), as name:number[:starred],...
     */
    private static void insertContacts(Context context, String contacts) {
        // The provider is registered under the contacts authority before any insert, so the
        // inserts and the app's queries reach it.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        for (String contact : contacts.split(",")) {
            // For example "Ann:100:starred" gives the name Ann, the number 100 and starred=1. Any
            // third part other than "starred" gives 0, and parts beyond the third are ignored.
            String[] parts = contact.split(":");
            if (parts.length < 2) {
                // Entries without a number, including the empty entry from an unset property, are
                // skipped.
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, parts[0]);
            values.put(ContactsContract.Contacts.STARRED, parts.length > 2 && parts[2].equals("starred") ? 1 : 0);
            Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
            values = new ContentValues();
            // The phone row is linked to the contact through the id parsed from the URI that the
            // first insert returned.
            values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(uri));
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, parts[1]);
            context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
    }

    /**
     * Android creates the services the app starts; Robolectric only records them.
     */
    @SuppressWarnings("unchecked")
    private static void startServices(Application application) throws ClassNotFoundException {
        Intent service;
        // getNextStartedService removes each entry it returns, so the loop ends once the queue is
        // empty. Services started while creating another service are picked up in the same loop.
        while ((service = shadowOf(application).getNextStartedService()) != null) {
            System.out.println("Service: " + service.getComponent().getClassName());
            // Each service is created and given one start command with flags 0 and startId 1.
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()),
                    service).create().startCommand(0, 1);
        }
    }

    /**
     * A SIP account, user[:password]@host, saved and handed to the engine as the login wizard
     * does.
     */
    private static void addAccount(Context context, String spec) throws Exception {
        // For "ann:pw@pbx": at=6 and colon=3, so the user is "ann", the password "pw" and the host
        // "pbx". The last '@' separates the host, so a password containing '@' stays intact.
        int at = spec.lastIndexOf('@');
        int colon = spec.indexOf(':');
        // A colon after the '@', as in "ann@pbx:5060", is not a password separator: the user is
        // "ann" and the host "pbx:5060".
        boolean hasPassword = colon >= 0 && colon < at;
        // With no '@' at all, at is -1, so the user is empty and the whole spec becomes the host.
        String user = spec.substring(0, hasPassword ? colon : Math.max(at, 0));
        StoredAccount account = new AccountBuilder(spec.substring(at + 1), hasPassword ? spec.substring(colon + 1, at) : "",
                ProtocolType.PROTO_SIP, TransportType.E_TRANSPORT_UDP, user).build(context);
        // The listener only prints the recorded account; the empty list is passed as the
        // recorder's last argument.
        new AccountRecorder(account, context, new AccountRecorder.RecordListener() {
            @Override
            public void onAccountRecorded(StoredAccount recorded) {
                System.out.println("Account: " + recorded.getUsername() + "@" + recorded.getHost());
            }

            @Override
            public void onRecordFinished() {
            }
        }, new ArrayList<>()).record();
    }

    /**
     * What the far end sends, through the engine stand-in, as event;event: call:caller (incoming
     * call), dial:number (the user calls it, ACTION_CALL as the dialpad sends it), hangup (of that call), message:from:text, mwi:new[:old], tls:host (an untrusted
     * certificate), refuse:status (registration refused).
     */
    private static void deliverFarEnd(String events) throws Exception {
        UserRegistry.User user = null;
        // Polls up to 100 times, sleeping about 20 ms each time, until the registry has a user.
        for (int i = 0; i < 100 && user == null; i++) {
            waitForEngine();
            user = UserRegistry.getInstance().getUsers().stream().findFirst().orElse(null);
        }
        if (user == null) {
            System.out.println("Far end: no registered account");
            return;
        }
        VoipContext engine = VoipContext.getInstance();
        // Stays 0 until a call or dial event sets it, so an early hangup passes 0.
        long callId = 0;
        for (String event : events.split(";")) {
            // The limit of 3 keeps colons inside the message text: "message:200:a:b" gives the
            // sender "200" and the text "a:b".
            String[] parts = event.split(":", 3);
            switch (parts[0]) {
                case "call":
                    // The id of the incoming call is kept so that a later hangup ends it.
                    callId = engine.deliverIncomingCall(user.id, parts[1]);
                    break;
                case "dial":
                    // Dialed on the dialpad (the microphone allowed when asked), past the call
                    // receiver's throttle interval.
                    Application app = RuntimeEnvironment.getApplication();
                    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                    LocalBroadcastManager.getInstance(app).sendBroadcast(
                            ActionBroadcastReceiver.getCallIntent(app, parts[1], "A Dial Event", "start"));
                    break;
                case "hangup":
                    engine.deliverHangup(callId);
                    break;
                case "message":
                    // The sender's address is passed as both of the first two sender arguments.
                    engine.deliverMessage(user.id, parts[1], parts[1], "text/plain", parts[2]);
                    break;
                case "mwi":
                    // "mwi:3" reports 3 new and 0 old messages.
                    engine.deliverMessagesWaiting(user.id, Integer.parseInt(parts[1]),
                            parts.length > 2 ? Integer.parseInt(parts[2]) : 0, 0, 0, "");
                    break;
                case "tls":
                    // The certificate body is the host name Base64-encoded on one line between PEM
                    // markers.
                    engine.deliverCertificateError(parts[1], ("-----BEGIN CERTIFICATE-----\n"
                            + android.util.Base64.encodeToString(parts[1].getBytes(StandardCharsets.UTF_8),
                                    android.util.Base64.NO_WRAP)
                            + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.UTF_8));
                    break;
                case "refuse":
                    // For example "refuse:403" passes status 403 for the first user.
                    engine.deliverRegistrationFailure(user.id, Integer.parseInt(parts[1]));
                    break;
                default:
                    // Unknown events are still echoed below and waited on like the others.
                    System.out.println("Far end: unknown event " + event);
            }
            System.out.println("Far end: " + event);
            // Ten short waits give the engine thread time to answer and the main thread time to
            // handle what it posted.
            for (int i = 0; i < 10; i++) {
                waitForEngine();
            }
            // After a dial, the new current call's id is parsed from its decimal string so that a
            // following hangup ends that call.
            if (parts[0].equals("dial") && CallManager.getInstance().getCurrentCall() != null) {
                callId = Long.parseLong(CallManager.getInstance().getCurrentCall().getId());
            }
        }
    }

    /**
     * The engine answers on its own thread: lets it run, then runs what it posted to the main
     * thread.
     */
    private static void waitForEngine() throws InterruptedException {
        Thread.sleep(20);
        // Runs everything queued on the main looper, including what the engine thread has just
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth-first in child order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
