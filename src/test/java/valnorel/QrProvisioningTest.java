package valnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.ui.login.LoginActivity;
import com.zoiperpremium.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QrProvisioningTest {
    /**
     * Replaced in every test by startProvisioningServer, so documents put by one test are served
     * by a server that later tests no longer use.
     */
    private ProvisioningServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProvisioningServer() throws Exception {
        // The URL written to config comes from getBaseUrl, so no test hard-codes a port.
        server = new ProvisioningServer(0);
        setConfig(2502, server.getBaseUrl());
        // Granted on the shadow application before any test builds CaptureActivity, which reads
        // frames from the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopProvisioningServer() {
        server.stop();
    }

    @Test
    public void qrFrameProvisionsTheServedAccountAndEndsTheLogin() {
        // The account has a name, host, username and password, so no credentials dialog appears
        // and the scan alone ends the capture.
        server.put("office", "<provisioning name=\"Office\">"
                + "<account name=\"Office\" host=\"localhost\" username=\"1001\" password=\"pw\"/></provisioning>");
        // Emptied so that position 0 of the drawer list below can only be the account this scan
        // saves.
        CallTestSupport.removeAccounts();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first main screen of a process starts the login after its splash delay.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Taken off the shadow's queue here; opened.intent is handed back through receiveResult
        // later so MainActivity can match the result to its request.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();
        login.findViewById(R.id.imageview_qr_id).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        // The scanner is started for result with request code 2008; scan.intent is used both to
        // build CaptureActivity and to return its result to the login screen.
        assertEquals(2008, scan.requestCode);

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        showFrame(capture, "valnorel://office");
        // The capture does not finish inside onPreviewFrame, so the test polls until it does.
        waitFor(capture::isFinishing);
        // Result code 2009 follows a saved account, while the unknown-id test expects 0.
        assertEquals(2009, shadowOf(capture).getResultCode());
        StoredAccount saved = savedAccount("1001");
        assertEquals("Office", saved.getName());
        assertEquals("pw", saved.getPassword());
        assertEquals("localhost", saved.getHost());
        // The success toast takes the document's account name as its format argument.
        assertEquals(app.getString(R.string.toast_qr_account_create_success, "Office"), ShadowToast.getTextOfLatestToast());

        // Delivers the scanner's 2009 result to the login screen, which then finishes with 701;
        // that code is passed on to MainActivity next.
        shadowOf(login).receiveResult(scan.intent, 2009, null);
        assertEquals(701, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(opened.intent, 701, null);
        // The drawer's account list shows it (saved disabled while push is off, so not registered).
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_id)).openDrawer(Gravity.START);
        main.findViewById(R.id.nav_drawer_accounts_menu).performClick();
        // Idled so the work posted by the menu click runs before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView accounts = main.findViewById(R.id.navigation_list_id);
        assertEquals("Office", ((StoredAccount) accounts.getItemAtPosition(0)).getName());
        // The main screen's QR icon opens the scanner too.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.action_bar_qr_icon).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPasswordIsAskedForAndTheQrPasswordFillsIt() {
        // Neither document has a password: the one for nopw is typed into the dialog, and the one
        // for nopw2 comes from the QR text after the colon.
        server.put("nopw", "<provisioning><account host=\"localhost\" username=\"1002\"/></provisioning>");
        server.put("nopw2", "<provisioning><account host=\"localhost\" username=\"1003\"/></provisioning>");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(capture, "valnorel://nopw");
        // The dialog fragment only appears after the document is fetched, so the test polls for
        // its tag.
        waitFor(() -> capture.getSupportFragmentManager().findFragmentByTag("CredentialsDialog") != null);
        DialogFragment dialog = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("CredentialsDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.edittext_credentials_password_id)).setText("typed");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(capture::isFinishing);
        assertEquals("typed", savedAccount("1002").getPassword());

        CaptureActivity second = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(second, "valnorel://nopw2:fromqr");
        waitFor(second::isFinishing);
        assertEquals(2009, shadowOf(second).getResultCode());
        assertEquals("fromqr", savedAccount("1003").getPassword());
    }

    /** A document's accounts are each saved as served, the one asked for with the typed password. */
    @Test
    public void everyAccountOfADocumentIsSaved() {
        server.put("team", "<provisioning><account host=\"localhost\" username=\"1006\"/>"
                + "<account host=\"localhost\" username=\"1007\" password=\"pw7\"/>"
                + "<account host=\"localhost\" username=\"1008\" password=\"pw8\"/></provisioning>");
        CallTestSupport.removeAccounts();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(capture, "valnorel://team");
        waitFor(() -> capture.getSupportFragmentManager().findFragmentByTag("CredentialsDialog") != null);
        DialogFragment dialog = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("CredentialsDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.edittext_credentials_password_id)).setText("pw6");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits on the store's count rather than on the capture finishing; since the store was
        // emptied first, a count of 3 means every account of the document was saved.
        waitFor(() -> AppDatabase.getInstance().getAccountList().size() == 3);
        assertEquals("pw6", savedAccount("1006").getPassword());
        assertEquals("pw7", savedAccount("1007").getPassword());
        assertEquals("pw8", savedAccount("1008").getPassword());

        // Cancelling the credentials leaves that account out; the next one is still saved.
        server.put("team2", "<provisioning><account host=\"localhost\" username=\"1009\"/>"
                + "<account host=\"localhost\" username=\"1010\" password=\"pw10\"/></provisioning>");
        CaptureActivity second = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(second, "valnorel://team2");
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("CredentialsDialog") != null);
        dialog = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag("CredentialsDialog");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The store is not emptied between the two scans, so 4 means 1010 joined the three from
        // team while 1009 was left out.
        waitFor(() -> AppDatabase.getInstance().getAccountList().size() == 4);
        assertEquals("pw10", savedAccount("1010").getPassword());
    }

    @Test
    public void providerLoginProvisionsTheProvidersAccount() {
        // The account has a transport but no username or password, so the dialog asks for both;
        // the test relies on the first listed provider being fetched under this id.
        server.put("example-voice", "<provisioning name=\"Example Voice\">"
                + "<account name=\"Example Voice\" host=\"localhost\" transport=\"TCP\"/></provisioning>");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_create_account_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.button_show_providers_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView providers = login.findViewById(R.id.listview_providers_id);
        // Picks the first provider; each click is followed by idling so the next view exists
        // before it is clicked.
        providers.performItemClick(providers, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.button_form_login_id).performClick();

        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("CredentialsDialog") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("CredentialsDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.edittext_credentials_username_id)).setText("carol");
        ((EditText) dialog.getDialog().findViewById(R.id.edittext_credentials_password_id)).setText("pw");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        assertEquals(701, shadowOf(login).getResultCode());
        // The document's transport TCP is stored as E_TRANSPORT_TCP.
        assertEquals("E_TRANSPORT_TCP", savedAccount("carol").getTransport());
    }

    /** An entry's balance_url is the Ready account's balance in the drawer header; without it none shows. */
    @Test
    public void theEntrysBalancePageIsTheDrawersBalanceOnceReady() {
        // The balance page is plain text under its own id; the prepaid document points balance_url
        // at it through the server's base URL.
        server.put("balance-1004", "12.50 EUR");
        server.put("prepaid", "<provisioning><account name=\"Prepaid\" host=\"localhost\" username=\"1004\" password=\"pw\""
                + " balance_url=\"" + server.getBaseUrl() + "balance-1004\"/></provisioning>");
        server.put("plain", "<provisioning><account name=\"Plain\" host=\"localhost\" username=\"1005\" password=\"pw\"/></provisioning>");
        CallTestSupport.removeAccounts();
        // Both documents carry passwords, so each scan saves its account without a dialog and
        // finishes the capture.
        for (String id : new String[]{"prepaid", "plain"}) {
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
            showFrame(capture, "valnorel://" + id);
            waitFor(capture::isFinishing);
        }
        // Saved disabled while push is off: the user turns them on.
        for (StoredAccount account : AppDatabase.getInstance().getAccountList()) {
            account.setEnabled(true);
            AppDatabase.getInstance().save(account);
        }
        // Only the readiness of 1005 is awaited here; Prepaid's balance is polled for below, once
        // its account is selected.
        EngineAccountManager.getInstance().refreshAccounts();
        waitFor(() -> AccountSession.getInstance().getAccount(savedAccount("1005").getAccountId()).isUsable());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_id)).openDrawer(Gravity.START);
        main.findViewById(R.id.nav_drawer_accounts_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView accounts = main.findViewById(R.id.navigation_list_id);
        TextView balance = main.findViewById(R.id.balance_view);
        // Two positions because exactly two accounts were saved; the check depends on each
        // account's name, so the test does not depend on list order.
        for (int position = 0; position < 2; position++) {
            String name = ((StoredAccount) accounts.getItemAtPosition(position)).getName();
            accounts.performItemClick(accounts.getChildAt(position), position, accounts.getItemIdAtPosition(position));
            shadowOf(Looper.getMainLooper()).idle();
            if (name.equals("Prepaid")) {
                waitFor(() -> balance.getText().toString().equals("12.50 EUR"));
                assertEquals(View.VISIBLE, balance.getVisibility());
            } else {
                // Plain has no balance_url, so the view stays gone.
                assertEquals(View.GONE, balance.getVisibility());
            }
        }
    }

    @Test
    public void unknownIdShowsTheProvisioningError() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // No document is put under this id.
        showFrame(capture, "valnorel://nobody");
        waitFor(capture::isFinishing);
        assertEquals(app.getString(R.string.provisioning_error), ShadowToast.getTextOfLatestToast());
        // 0 is Activity.RESULT_CANCELED: the capture is never given the 2009 result.
        assertEquals(0, shadowOf(capture).getResultCode());
    }

    @Test
    public void malformedQrTextShowsItsToast() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // A scheme with no authority, which parseUri rejects as the valnorel:office case below
        // shows, so the invalid-URL toast appears.
        showFrame(capture, "valnorel:");
        waitFor(capture::isFinishing);
        assertEquals(app.getString(R.string.toast_qr_url_not_valid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrTextIsSchemeIdAndOptionalPassword() throws QrUrlException {
        // The authority is split at the colon: office becomes the id and secret the password.
        QrProvisioningUrl withPassword = QrProvisioningUrl.parseUri(Uri.parse("valnorel://office:secret"));
        assertEquals("office", withPassword.getUrl());
        assertEquals("secret", withPassword.getPassword());
        assertNull(QrProvisioningUrl.parseUri(Uri.parse("valnorel://office")).getPassword());
        assertThrows(QrUrlException.class, () -> QrProvisioningUrl.parseUri(Uri.parse("other://office")));
        assertThrows(QrUrlException.class, () -> QrProvisioningUrl.parseUri(Uri.parse("valnorel:office")));
        assertThrows(QrUrlException.class, () -> QrProvisioningUrl.parseUri(Uri.parse("office")));

        // With 2505 true and 2504 at 4, a 4-character id passes and a 3-character one throws; 2505
        // is set back to false at the end, but 2504 is left at 4.
        setConfig(2505, "true");
        setConfig(2504, "4");
        assertEquals("abcd", QrProvisioningUrl.parseUri(Uri.parse("valnorel://abcd")).getUrl());
        assertThrows(QrUrlException.class, () -> QrProvisioningUrl.parseUri(Uri.parse("valnorel://abc")));
        setConfig(2505, "false");
    }

    /**
     * The camera hands the activity a preview frame (NV21) showing the QR code of text.
     */
    private static void showFrame(CaptureActivity capture, String text) {
        // Under Robolectric Camera.open gives a shadowed camera, whose preview size sets the frame
        // size.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane plus half as many bytes of chroma: for 640x480 that is 307200
        // + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the image has no colour; the loops below overwrite only the
        // luma plane.
        java.util.Arrays.fill(frame, (byte) 128);
        // The code is a square, sized to the shorter side and drawn from the top-left corner.
        int side = Math.min(size.width, size.height);
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Pixels to the right of or below the square are white.
                    boolean black = x < side && y < side && code.get(x, y);
                    // Writes luma at index y*width+x, so only the first width*height bytes change.
                    frame[y * size.width + x] = (byte) (black ? 0 : 255);
                }
            }
        } catch (Exception e) {
            // An encoding failure fails the test instead of feeding a blank frame.
            throw new AssertionError(e);
        }
        // Calls the preview callback directly, as the camera would, with the opened camera as its
        // source.
        capture.onPreviewFrame(frame, camera);
        camera.release();
    }

    /**
     * A linear search by username where the first match wins; a missing account fails the test
     * instead of returning null.
     */
    private static StoredAccount savedAccount(String username) {
        for (StoredAccount account : AppDatabase.getInstance().getAccountList()) {
            if (account.getUsername().equals(username)) {
                return account;
            }
        }
        throw new AssertionError("no account " + username);
    }

    /**
     * Merges this one entry into ConfigFactory through putAll.
     */
    private static void setConfig(int id, String value) {
        Map<Integer, String> values = new HashMap<>();
        values.put(id, value);
        ConfigFactory.getInstance().putAll(values);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Stops as soon as the condition holds; otherwise it runs 200 rounds of an idle and a 50
        // ms sleep, about ten seconds in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping gives background threads time to progress between idles of the main
                // looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle and check after the loop, so a condition met in the final round still passes
        // and one never met fails here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
