/*
 * Tests local billing: how LocalBillingManager reads purchases through its billing client and
 * records them in preferences, how GoldProduct's stored status feeds CallFeatures and the app's
 * licence queries, how config picks the products and gates the subscription ad, and
 * SignatureVerifier. BillingTestSupport.reset before each test drops the billing singletons, so
 * each test gets a new manager and product cache. Refresh results arrive off the calling thread,
 * so the tests wait with BillingTestSupport.waitFor.
 */
package valnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalBillingManagerTest {

    /**
     * A purchase in the JSON form the billing client returns; the tests read its order id and
     * token back from preferences, and the signing test alters its order id.
     */
    private static final String GOLD_PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"valnorel_gold\","
            + "\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":true}";

    @Before
    public void setUp() throws Exception {
        // Purchase state from an earlier test must not leak in, and the licence server is started
        // for this test.
        BillingTestSupport.reset();
    }

    /** The start refresh reads a purchase that looks signed, but with no key nothing verifies. */
    @Test
    public void signedLookingPurchaseGivesNoLicence() throws Exception {
        // Preference "lar" holds the time of the last history query; a value above zero means the
        // app's start already ran one.
        assertTrue("the refresh at start ran", new PreferenceValue<Long>(ValnorelApp.getInstance().getPrefs(), "lar").getValue(0L) > 0);
        LocalBillingManager manager = LocalBillingManager.getInstance(ValnorelApp.getContext());
        BillingClient client = manager.getBillingClient();
        client.addPurchase(BillingClient.SkuType.INAPP, new Purchase(GOLD_PURCHASE,
                Base64.encodeToString(new byte[128], Base64.NO_WRAP)));
        AtomicInteger refreshed = new AtomicInteger();
        // The listener counts refreshes; waiting for a second one lets the refresh started by
        // initOptionalFeatures run with the added purchase.
        manager.setPurchasesChangedListener(refreshed::incrementAndGet);

        ValnorelApp.getInstance().initOptionalFeatures();
        BillingTestSupport.waitFor(() -> refreshed.get() >= 2);

        // Although it is not verified, the purchase is recorded: its token maps to its order id in
        // the app's preferences.
        assertEquals("GPA.1", new PreferenceValue<String>(ValnorelApp.getInstance().getPrefs(), "token-1").getValue(""));
        // isValid2 stays false, so no licence, unlock or push feature follows from the purchase.
        assertFalse(new GoldProduct().isValid2());
        assertFalse(ValnorelApp.getInstance().hasAnyLicense());
        assertFalse(CallFeatures.isUnlocked());
        assertFalse(CallFeatures.isPushActive());
    }

    /** Purchase history is asked for at most once in five days. */
    @Test
    public void historyQueriedOnceInFiveDays() throws Exception {
        PreferenceValue<Long> lastCheck = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), "lar");
        long fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
        // Four days is under the five-day gap, so queryAllPurchases skips the query and leaves the
        // timestamp unchanged.
        lastCheck.setValue(fourDaysAgo);
        LocalBillingManager.getInstance(ValnorelApp.getContext()).queryAllPurchases();
        assertEquals(fourDaysAgo, (long) lastCheck.getValue(0L));

        // A new manager for the second case, as a fresh start of the app would give.
        BillingTestSupport.reset();
        lastCheck.setValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        LocalBillingManager.getInstance(ValnorelApp.getContext()).queryAllPurchases();
        // Six days is over five, so the query runs and stamps the current time; the minute's
        // margin absorbs test delays.
        assertTrue(System.currentTimeMillis() - lastCheck.getValue(0L) < TimeUnit.MINUTES.toMillis(1));
    }

    /** Gold's stored status drives the unlock flag and the basic licence; a locked status stays locked. */
    @Test
    public void goldStatusGatesTheFeaturesAndLockSticks() {
        ValnorelApp app = ValnorelApp.getInstance();
        // Each new GoldProduct reads and writes the same stored status, so a change made through
        // one is seen by the next and by CallFeatures.
        new GoldProduct().getStatus().setValid();
        assertTrue(CallFeatures.isUnlocked());
        assertTrue(app.hasBasicLicense());

        new GoldProduct().getStatus().setNotValid();
        assertFalse(CallFeatures.isUnlocked());
        assertFalse(app.hasBasicLicense());

        // Once locked, a later setValid leaves the product invalid.
        new GoldProduct().getStatus().lock();
        new GoldProduct().getStatus().setValid();
        assertFalse(new GoldProduct().isValid2());
        assertFalse(CallFeatures.isUnlocked());
    }

    /** Config 2402 says which products exist: the others are neither offered nor taken from a purchase. */
    @Test
    public void unavailableProductsAreNeitherOfferedNorBought() throws Exception {
        // Config 2402 is replaced at run time with "3"; the list then holds two items and fromSku
        // refuses Gold.
        ConfigFactory.getInstance().putAll(Collections.singletonMap(2402, "3"));
        assertEquals(2, ProductFactory.getItems().size());
        assertThrows(IllegalArgumentException.class, () -> ProductFactory.fromSku("valnorel_gold"));
        assertEquals(0, ProductFactory.getActiveItems().size());
    }

    /** The subscription ad shows only if config 1607 allows it, the user has no licence, accepted the privacy policy, and not within 30 days. */
    @Test
    public void adScreenPolicy() {
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        // With 1607 unset the ad is off, and turning it on still shows nothing until the privacy
        // policy preference is set.
        assertFalse(AdScreenHelper.shouldShowAdScreen());
        ConfigFactory.getInstance().putAll(Collections.singletonMap(1607, "true"));
        assertFalse(AdScreenHelper.shouldShowAdScreen());
        prefs.edit().putBoolean(ValnorelApp.getInstance().getString(R.string.pref_key_privacy_policy_accept_clicked), true).apply();
        assertTrue(AdScreenHelper.shouldShowAdScreen());
        // Recording a showing starts the 30-day wait, so the very next check is false.
        AdScreenHelper.recordAdScreenShown();
        assertFalse(AdScreenHelper.shouldShowAdScreen());
    }

    @Test
    public void signatureVerifiesOnlyWithTheKeyAndUnchangedData() throws Exception {
        // A fresh RSA pair signs the purchase's UTF-8 bytes with SHA1withRSA; verify takes the
        // public key as base64 of its standard X.509 encoding.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(GOLD_PURCHASE.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(key, GOLD_PURCHASE, signature));
        // Changing one character of the signed data makes the same signature fail.
        assertFalse(SignatureVerifier.verify(key, GOLD_PURCHASE.replace("GPA.1", "GPA.2"), signature));
        // The key read from config 2405 is not the signing key, so verify returns false.
        assertFalse(SignatureVerifier.verify(ConfigFactory.getResources().getString(2405), GOLD_PURCHASE, signature));
    }
}
