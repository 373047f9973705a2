/*
 * Wraps one SQLite file through SQLiteOpenHelper: getInstance keeps one helper per application
 * context, onCreate creates the tables and seeds the error texts and the general codec list, and
 * the other methods read and write rows. Each StoredAccount read comes back with its push config
 * record and its own audio codec list attached, so one account read runs several queries. Codec
 * lists come from general_codec or from a per-account table, and each entry's isEnabled is
 * computed from the current purchase state on every read rather than stored. Deleting an account
 * also clears its rows in the codec, push config and number prefix tables.
 */
package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnorel.android.context.database.ValnorelContentProvider;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app database: accounts, codecs, key-value settings, trusted certificates, error texts,
 * messages, number prefixes, push configs and network statistics.
 */
public class AppDatabase extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens the file by this name and version; onCreate runs only when the file
     * has no schema yet.
     */
    private static final String DATABASE_NAME = "valnorel.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The shared helper, read and replaced only inside the synchronized getInstance.
     */
    private static AppDatabase instance;

    private final Context context;

    private AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The database of the running application.
     */
    public static synchronized AppDatabase getInstance() {
        Context context = ValnorelApp.getContext();
        // Contexts are compared by identity: a context other than the one the helper was built
        // with gets a new helper, otherwise every caller shares one.
        if (instance == null || instance.context != context) {
            instance = new AppDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The account columns come from StoredAccount, the same class whose fromCursor reads them
        // back.
        db.execSQL("CREATE TABLE IF NOT EXISTS account (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + StoredAccount.columnsSql() + ");");
        // Booleans are stored as INTEGER 1 or 0, and the readers treat only 1 as true.
        db.execSQL("CREATE TABLE IF NOT EXISTS general_codec (codec_id INTEGER NOT NULL PRIMARY KEY,"
                + " name TEXT, codec_key TEXT, is_active INTEGER, is_supported INTEGER, is_video INTEGER,"
                + " codec_order INTEGER);");
        // Both per-account codec tables share one layout, which is why save and updateCodec take
        // the table and id column as parameters.
        db.execSQL("CREATE TABLE IF NOT EXISTS account_codec (account_codec_id INTEGER NOT NULL PRIMARY KEY,"
                + " account_id INTEGER NOT NULL, codec_id INTEGER, is_active INTEGER, codec_order INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS account_video_codec (account_codec_id INTEGER NOT NULL PRIMARY KEY,"
                + " account_id INTEGER NOT NULL, codec_id INTEGER, is_active INTEGER, codec_order INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT NOT NULL PRIMARY KEY, value TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS trusted_certificate (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + " content TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS error_cause (code INTEGER NOT NULL PRIMARY KEY, cause TEXT);");
        // Error texts are seeded only here, so getErrorDescription finds them from the first open
        // on.
        for (ContentValues values : ErrorCauses.buildErrorCauseValues()) {
            db.insert("error_cause", null, values);
        }
        insertGeneralCodecs(db);
        ValnorelContentProvider.createTables(db);
        NumberPrefix.createTable(db);
        NetworkStatistics.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The engine's audio codecs, in the default order; G.729 is a paid codec and starts off.
     */
    private static void insertGeneralCodecs(SQLiteDatabase db) {
        // Only inserted codecs advance the counter, so codec_order runs 0, 1, 2 and so on with no
        // gap where CODEC_TEL_EVENT is skipped.
        int order = 0;
        for (AudioCodec codec : AudioCodec.values()) {
            // The telephone-event entry gets no row, so it never appears in the codec lists.
            if (codec == AudioCodec.CODEC_TEL_EVENT) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("codec_id", codec.getId());
            // Drops the first six characters, the CODEC_ prefix: CODEC_OPUS_WIDE is stored with
            // the name OPUS_WIDE.
            values.put("name", codec.toString().substring("CODEC_".length()));
            values.put("codec_key", codec.toString());
            // Stored as 1 for every codec but G.729, which starts at 0.
            values.put("is_active", codec != AudioCodec.CODEC_G729);
            values.put("is_supported", true);
            // Every seeded row is audio, so getVideoCodecs finds none of them.
            values.put("is_video", false);
            values.put("codec_order", order++);
            db.insert("general_codec", null, values);
        }
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    // ---- accounts ----

    public int getAccountCount() {
        // Counts the rows without loading them.
        return (int) android.database.DatabaseUtils.queryNumEntries(getReadableDatabase(), "account");
    }

    public List<StoredAccount> getAccountList() {
        return getAccounts(null);
    }

    /**
     * The accounts matching the SQL condition (all for null), in creation order.
     */
    public List<StoredAccount> getAccounts(String where) {
        List<StoredAccount> accounts = new ArrayList<>();
        // Sorting by the autoincrement id gives creation order; the condition text goes into the
        // query as it is, with no bound arguments.
        try (Cursor cursor = getReadableDatabase().query("account", null, where, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                StoredAccount account = StoredAccount.fromCursor(cursor);
                // Two more queries per row: the push config record, null when it holds no feature,
                // and the account's own audio codecs.
                account.setAccountConfig(getAccountConfig(account.getAccountId()));
                account.setCodecList(getCodecs(account.getAccountId()));
                accounts.add(account);
            }
        }
        return accounts;
    }

    public StoredAccount getAccountById(int accountId) {
        // Gives the first match or null; id is the primary key, so at most one row matches.
        for (StoredAccount account : getAccounts("id = " + accountId)) {
            return account;
        }
        return null;
    }

    /**
     * Inserts a new account (id 0) or updates the stored one; returns the account id.
     */
    public int save(StoredAccount account) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = account.toContentValues();
        // An update that touches no row, as for id 7 with no stored row, falls through to an
        // insert, and the account then takes the new id.
        if (account.getAccountId() > 0
                && db.update("account", values, "id = ?", new String[]{String.valueOf(account.getAccountId())}) > 0) {
            return account.getAccountId();
        }
        // SQLiteDatabase.insert returns -1 on failure; that value is then set on the account and
        // returned.
        int id = (int) db.insert("account", null, values);
        account.setAccountId(id);
        return id;
    }

    public void deleteAccount(int accountId) {
        String[] args = {String.valueOf(accountId)};
        SQLiteDatabase db = getWritableDatabase();
        // The account's rows in the codec, push config and number prefix tables are deleted with
        // it, each by its own call.
        db.delete("account", "id = ?", args);
        db.delete("account_codec", "account_id = ?", args);
        db.delete("account_video_codec", "account_id = ?", args);
        db.delete("push_config", "account_id = ?", args);
        db.delete("number_prefix", "account_id = ?", args);
    }

    // ---- codecs ----

    /**
     * The general audio codec list, in its order.
     */
    public List<CodecItem> getCodecs() {
        // The same query as getAudioCodecs and getCodecsList: the general rows with is_video 0.
        return getGeneralCodecs(false);
    }

    public List<CodecItem> getCodecsList() {
        return getCodecs();
    }

    public List<CodecItem> getAudioCodecs() {
        return getGeneralCodecs(false);
    }

    public List<CodecItem> getVideoCodecs() {
        return getGeneralCodecs(true);
    }

    private List<CodecItem> getGeneralCodecs(boolean video) {
        List<CodecItem> codecs = new ArrayList<>();
        // The flag is bound as the text "1" or "0", which SQLite compares against the INTEGER
        // column as a number.
        try (Cursor cursor = getReadableDatabase().query("general_codec", null, "is_video = ?",
                new String[]{video ? "1" : "0"}, null, null, "codec_order")) {
            while (cursor.moveToNext()) {
                CodecConfig.Entry entry = new CodecConfig.Entry();
                entry.codecId = cursor.getInt(cursor.getColumnIndexOrThrow("codec_id"));
                // In the general table the codec id is the row key, so entryId and id repeat it.
                entry.entryId = entry.codecId;
                entry.id = entry.codecId;
                entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                entry.codecKey = cursor.getString(cursor.getColumnIndexOrThrow("codec_key"));
                entry.isActive = cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) == 1;
                entry.isSupported = cursor.getInt(cursor.getColumnIndexOrThrow("is_supported")) == 1;
                // isActive is the stored choice and isEnabled the unlock state computed now: a
                // G.729 row reads isActive false from seeding but isEnabled true once
                // G729Product.isValid2() returns true.
                entry.isEnabled = isCodecUnlocked(entry.codecKey);
                entry.isVideo = video;
                entry.order = cursor.getInt(cursor.getColumnIndexOrThrow("codec_order"));
                codecs.add(entry);
            }
        }
        return codecs;
    }

    /**
     * G.729 needs its purchase, the wideband codecs the Gold unlock; the others are free.
     */
    private static boolean isCodecUnlocked(String codecKey) {
        // Keys compare exactly; the empty key that getAccountCodecs gives for an unknown codec
        // falls to the default and counts as unlocked.
        switch (codecKey) {
            case "CODEC_G729":
                return new G729Product().isValid2();
            case "CODEC_G722":
            case "CODEC_G726":
            case "CODEC_SPEEX_WIDE":
            case "CODEC_SPEEX_ULTRA":
            case "CODEC_OPUS_NARROW":
            case "CODEC_OPUS_WIDE":
            case "CODEC_OPUS_SUPER":
            case "CODEC_OPUS_FULL":
                return CallFeatures.isGold();
            default:
                return true;
        }
    }

    /**
     * The audio codecs chosen for an account, in its order; empty when it uses the general list.
     */
    public List<CodecItem> getCodecs(int accountId) {
        return getAccountCodecs("account_codec", accountId);
    }

    /**
     * The lists the account's codec screen edits: an account without its own list starts from the general one.
     */
    public List<CodecItem> getAccountAudioCodecs(int accountId) {
        // An empty per-account list reads as the general list, whose entries are CodecConfig.Entry
        // objects rather than AccountCodec.
        List<CodecItem> codecs = getAccountCodecs("account_codec", accountId);
        return codecs.isEmpty() ? getAudioCodecs() : codecs;
    }

    public List<CodecItem> getAccountVideoCodecs(int accountId) {
        // The video counterpart, falling back to the general rows with is_video 1.
        List<CodecItem> codecs = getAccountCodecs("account_video_codec", accountId);
        return codecs.isEmpty() ? getVideoCodecs() : codecs;
    }

    private List<CodecItem> getAccountCodecs(String table, int accountId) {
        List<CodecItem> codecs = new ArrayList<>();
        // The LEFT JOIN keeps account rows whose codec_id has no general row; their name and key
        // read as empty. The table name is spliced into the SQL, the account id is bound, and the
        // columns are read by position in the order the SELECT lists them.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT a.account_codec_id, a.codec_id, a.is_active,"
                        + " a.codec_order, g.name, g.codec_key FROM " + table + " a LEFT JOIN general_codec g"
                        + " ON a.codec_id = g.codec_id WHERE a.account_id = ? ORDER BY a.codec_order",
                new String[]{String.valueOf(accountId)})) {
            while (cursor.moveToNext()) {
                AccountCodec item = new AccountCodec();
                item.accountId = accountId;
                // Here entryId and id hold the per-account row key, not the codec id.
                item.entryId = cursor.getInt(0);
                item.id = item.entryId;
                item.codecId = cursor.getInt(1);
                item.isActive = cursor.getInt(2) == 1;
                item.order = cursor.getInt(3);
                item.name = cursor.isNull(4) ? "" : cursor.getString(4);
                item.codecKey = cursor.isNull(5) ? "" : cursor.getString(5);
                item.isEnabled = isCodecUnlocked(item.codecKey);
                codecs.add(item);
            }
        }
        return codecs;
    }

    /**
     * A row id for a new codec row of an account: unique per account and list position.
     */
    public int nextCodecId(int accountId, int order) {
        // Account 3 at list position 2 gets 3002.
        return accountId * 1000 + order;
    }

    /**
     * Inserts or replaces the codec's row (keyed by its id) in an account codec table.
     */
    public void save(AccountCodec codec, String table, String idColumn) {
        ContentValues values = new ContentValues();
        // The caller names the key column, so the same code writes either per-account table.
        values.put(idColumn, codec.id);
        values.put("account_id", codec.accountId);
        values.put("codec_id", codec.codecId);
        values.put("is_active", codec.isActive);
        values.put("codec_order", codec.order);
        // CONFLICT_REPLACE deletes a row with the same key before inserting, so saving twice
        // leaves one row with the latest values.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores whether the codec is active and its place in the list; false when no row has its id.
     */
    public boolean updateCodec(AccountCodec codec, String table, String idColumn) {
        ContentValues values = new ContentValues();
        values.put("is_active", codec.isActive);
        values.put("codec_order", codec.order);
        // Only is_active and codec_order change; codec_id and account_id stay as stored.
        return getWritableDatabase().update(table, values, idColumn + " = ?",
                new String[]{String.valueOf(codec.id)}) > 0;
    }

    // ---- key-value settings ----

    /**
     * Null when the key was never set.
     */
    public String getValue(String key) {
        // key is the primary key, so at most one row matches.
        try (Cursor cursor = getReadableDatabase().query("settings", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replaces any row with the same key.
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * put and putBoolean store the same text, "true" or "false".
     */
    public void put(String key, boolean value) {
        setValue(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        setValue(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getValue(key);
        // parseBoolean is true only for "true" in any letter case; other stored text, such as
        // "yes" or "1", reads false rather than defaultValue.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    // ---- certificates and errors ----

    public List<TrustedCertificate> getTrustedCertificates() {
        List<TrustedCertificate> certificates = new ArrayList<>();
        // Sorted by id, so in the order the certificates were added.
        try (Cursor cursor = getReadableDatabase().query("trusted_certificate", new String[]{"content"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                certificates.add(new TrustedCertificate(cursor.getString(0)));
            }
        }
        return certificates;
    }

    public void addTrustedCertificate(String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        getWritableDatabase().insert("trusted_certificate", null, values);
    }

    public void clearTlsCertificates() {
        // Deletes every stored certificate row; the engine's cache files are cleared by
        // clearCertificateCache.
        getWritableDatabase().delete("trusted_certificate", null, null);
    }

    /**
     * Deletes the engine's certificate cache, the files in its cache folder.
     */
    public void clearCertificateCache() {
        // The folder path is built by plain concatenation, so one of the two parts has to supply
        // the separator; listFiles gives null when the folder is missing or cannot be read.
        File[] files = new File(StoragePathsKt.getStoragePaths().getBasePath() + VoipContext.CACHE_DIR_NAME).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct entries are removed, and File.delete removes a subfolder only when
                // it is empty.
                file.delete();
            }
        }
    }

    /**
     * The text of a status code; empty for codes without one.
     */
    public String getErrorDescription(int code) {
        try (Cursor cursor = getReadableDatabase().query("error_cause", new String[]{"cause"}, "code = ?",
                new String[]{String.valueOf(code)}, null, null, null)) {
            // Codes without a seeded row give the empty string, never null.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    // ---- number prefix and push configs ----

    public NumberPrefix getNumberPrefix(int accountId) {
        // A new NumberPrefix is returned even when no row is stored, so callers get its defaults;
        // only the first row is read.
        NumberPrefix prefix = new NumberPrefix();
        try (Cursor cursor = getReadableDatabase().query("number_prefix", NumberPrefix.PROJECTION, "account_id = ?",
                new String[]{String.valueOf(accountId)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                prefix.readFromCursor(cursor);
            }
        }
        return prefix;
    }

    /**
     * Replaces the number rewriting settings of the prefix's account.
     */
    public void saveNumberPrefix(NumberPrefix prefix) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting before inserting keeps this method from leaving two rows for one account.
        db.delete("number_prefix", "account_id = ?", new String[]{String.valueOf(prefix.accountId)});
        db.insert("number_prefix", null, prefix.toContentValues());
    }

    public PushConfigRecord getPushConfig(long accountId) {
        PushConfigRecord record = new PushConfigRecord();
        // The account id is set before reading, so it holds even when the cursor is empty; the
        // long id is narrowed to int.
        record.setAccountId((int) accountId);
        try (Cursor cursor = getReadableDatabase().query("push_config", PushConfigTable.PROJECTION, "account_id = ?",
                new String[]{String.valueOf(accountId)}, null, null, "id")) {
            // readCursor receives all of the account's rows, ordered by id.
            record.readCursor(cursor);
        }
        return record;
    }

    /**
     * Null when the account has no stored proxy feature.
     */
    public AccountConfig getAccountConfig(int accountId) {
        PushConfigRecord record = getPushConfig(accountId);
        for (AccountConfig.FeatureType type : AccountConfig.FeatureType.values()) {
            // The record itself is returned, as an AccountConfig, once any feature type has a
            // stored feature.
            if (record.getPushFeature(type) != null) {
                return record;
            }
        }
        return null;
    }

    /**
     * Replaces the account's stored row of this feature with the record's; a record without the
     * feature leaves none (an INVITE restoring an account that had no push proxy).
     */
    public void saveFeature(AccountConfig.FeatureType type, PushConfigRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        // Only this feature type's row is deleted, so the account's rows for other types stay.
        db.delete("push_config", "account_id = ? AND push_feature_type = ?",
                new String[]{String.valueOf(record.getAccountId()), type.toString()});
        if (record.getPushFeature(type) != null) {
            db.insert("push_config", null, record.toContentValues(type));
        }
    }
}
