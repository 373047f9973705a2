package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for Android's contacts provider ("com.android.contacts") and call log provider
 * ("call_log"), which the Robolectric host lacks. It answers the queries the app makes (phones,
 * contacts, phone lookup, calls) from the rows the start command or a test inserts; nothing else.
 * Register it with Robolectric.setupContentProvider(ContactsStandInProvider.class, authority).
 */
public class ContactsStandInProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final int CALLS = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI("call_log", "calls", CALLS);
    }

    /**
     * A null name makes SQLiteOpenHelper keep the database in memory, so rows last only as long as
     * this provider instance, unlike Android's stored contacts.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
                db.execSQL("CREATE VIEW phones AS SELECT phone._id AS _id, contact_id, data1, display_name, starred,"
                        + " account_type, account_name FROM phone JOIN contacts ON contacts._id = contact_id");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                        + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER, name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            // Matches only a stored number equal to the last path segment and ignores selection
            // and sort order; Android's provider compares phone numbers loosely.
            case PHONE_LOOKUP:
                // The lookup's _id is the contact's; no number labels or photos are stored.
                return db.query("(SELECT contact_id AS _id, display_name, data1 AS number, NULL AS label,"
                        + " NULL AS photo_uri FROM phones WHERE data1 = ?)",
                        projection, null, new String[]{uri.getLastPathSegment()}, null, null, null);
            case CALLS:
                return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = helper.getWritableDatabase().insert(table, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    /**
     * Always null here, whereas Android's provider gives a MIME type for each URI it serves.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return "contacts";
            case PHONES:
                return "phone";
            case CALLS:
                return "calls";
            default:
                throw new IllegalArgumentException("not served: " + uri);
        }
    }
}
