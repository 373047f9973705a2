/*
 * Checks, under Robolectric, the rules the app's start rests on: typed reads from the shipped
 * config through ConfigFactory, the licence queries on the app and CallFeatures, and the storage,
 * update and deletion of accounts through AppDatabase, with AccountManager seeing the same rows.
 * The expected values are those of a freshly started app with no licence and no stored account.
 */
package valnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnorel.android.phone.ValnorelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The rules the start path rests on: the shipped config, the licence checks, the account database.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * The licence and trial methods live on ValnorelApp, so the runner's application is cast to
     * it; the cast fails if the runner builds another class.
     */
    private final ValnorelApp app = (ValnorelApp) RuntimeEnvironment.getApplication();

    @Test
    public void shippedConfigLoadsTypedValuesAndKeepsKeysEmpty() {
        AppConfig config = ConfigFactory.getConfig();
        // getInteger returns a boxed value, so the expectation is boxed too.
        assertEquals(Integer.valueOf(5060), config.getInteger(1108));
        assertTrue(config.getBoolean(2101));
        assertEquals("E_TRANSPORT_UDP", config.getString(226));
        assertEquals(Arrays.asList(), config.getStringList(2801));
        // Licence key, unlock code and preset activation credentials stay empty.
        for (int id : new int[]{2405, 2407, 1307, 803, 804}) {
            assertEquals("", config.getString(id));
        }
        assertFalse(config.getBoolean(2406));
        // An id the file lacks reads as empty.
        assertNull(config.getInteger(9999));
        // getInt turns the same missing value into 0 where getInteger gives null, so callers that
        // need a plain number never see null.
        assertEquals(0, config.getInt(9999));
    }

    @Test
    public void appStartsUnlicensedAndOnlyTheTrialGrantsAnyLicence() {
        // With no purchase and no trial, every licence query and both call feature gates start
        // false.
        assertFalse(app.hasBasicLicense());
        assertFalse(app.hasProLicense());
        assertFalse(app.hasAnyLicense());
        assertFalse(CallFeatures.isUnlocked());
        assertFalse(CallFeatures.allowsMultipleCalls());

        // The trial counts toward hasAnyLicense but not toward the basic licence; switching it off
        // returns to no licence at all.
        app.setTrialActive(true);
        assertTrue(app.hasAnyLicense());
        assertFalse(app.hasBasicLicense());
        app.setTrialActive(false);
        assertFalse(app.hasAnyLicense());
    }

    @Test
    public void accountsAreStoredReadAndDeleted() {
        AppDatabase db = AppDatabase.getInstance();
        StoredAccount account = new StoredAccount();
        account.setName("Office");
        account.setHost("pbx.example.org");
        account.setUsername("100");
        account.setTransport(TransportType.E_TRANSPORT_TLS.toString());
        account.setSrtpEnabled(true);
        int id = db.save(account);

        account.setName("Office 2");
        // A second save of the same object returns the same id, so it updates the row rather than
        // adding one; the query below finds one row carrying the new name.
        assertEquals(id, db.save(account));
        // getAccounts takes a raw SQL condition, so the protocol type string is quoted into it by
        // hand.
        List<StoredAccount> stored = db.getAccounts("type = '" + ProtocolType.PROTO_SIP + "'");
        assertEquals(1, stored.size());
        StoredAccount read = stored.get(0);
        assertEquals("Office 2", read.getName());
        assertEquals("E_TRANSPORT_TLS", read.getTransport());
        assertTrue(read.isSrtpEnabled());
        assertEquals(1, AccountManager.getInstance().getCount());
        // AccountManager reads the same database, so the only stored account becomes the current
        // one.
        assertEquals(id, AccountManager.getInstance().getCurrentAccount().getAccountId());

        db.deleteAccount(id);
        assertEquals(0, db.getAccountCount());
        // Deleting the only account leaves AccountManager with no current account rather than the
        // deleted one.
        assertNull(AccountManager.getInstance().getCurrentAccount());
    }

    @Test
    public void generalCodecsAndErrorTextsAreSeeded() {
        AppDatabase db = AppDatabase.getInstance();
        List<CodecItem> codecs = db.getCodecs();
        assertFalse(codecs.isEmpty());
        for (CodecItem codec : codecs) {
            // Each seeded codec is active except G729; the equality checks both directions for
            // every codec.
            assertEquals(codec.codecId != AudioCodec.CODEC_G729.getId(), codec.isActive);
        }
        assertEquals("Forbidden", db.getErrorDescription(403));
        // An error code with no stored text gives an empty string, not null.
        assertEquals("", db.getErrorDescription(1));
    }
}
