/*
 * Maps the inherited account id, strip-characters flag and characters, rewriting flag, country and
 * prefix, and remove-country-code flag to and from a number_prefix row. toContentValues writes
 * these fields, readFromCursor loads them back, and createTable defines the columns whose names
 * both must use.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

public class NumberPrefix extends NumberPrefixBase {

    /**
     * Both quoted strings are built once, when the class is initialised, by wrapping a value in
     * single quotes. Later changes to the default value or to config entry 213 are not reflected.
     */
    public static final String QUOTED_DEFAULT_VALUE = "'" + AccountsHelper.getDefaultValue() + "'";

    public static final String QUOTED_LOCALIZED_STRING = "'" + ConfigFactory.getInstance().getString(213) + "'";

    /**
     * enablen_number_rewriting is spelled the same way here, in both conversion methods and in
     * createTable. Renaming it in one place alone breaks the mapping.
     */
    public static final String[] PROJECTION = new String[]{
            "id",
            "account_id",
            "enable_strip_dial_characters",
            "characters_to_strip",
            "enablen_number_rewriting",
            "number_routing_country",
            "number_rewriting_prefix",
            "remove_country_code"
    };

    public static final Uri NUMBER_PREFIX_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "number_prefix");

    /**
     * Leaves out id so AUTOINCREMENT assigns it on insert. The three flags are put as booleans,
     * which SQLite stores as 1 or 0.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("account_id", accountId);
        contentValues.put("enable_strip_dial_characters", stripDialCharactersEnabled);
        contentValues.put("characters_to_strip", charactersToStrip);
        contentValues.put("enablen_number_rewriting", numberRewritingEnabled);
        contentValues.put("number_routing_country", numberRewritingCountry);
        contentValues.put("number_rewriting_prefix", numberRewritingPrefix);
        contentValues.put("remove_country_code", removeCountryCode);

        return contentValues;
    }

    /**
     * Fields whose column is NULL or missing from the cursor keep their values. Flags are true
     * only for a stored 1, so 0 or any other number, such as 2, reads as false.
     */
    public void readFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        Integer integerValue;
        String stringValue;

        integerValue = contentValues.getAsInteger("id");
        if (integerValue != null)
            id = integerValue;

        integerValue = contentValues.getAsInteger("account_id");
        if (integerValue != null)
            accountId = integerValue;

        integerValue = contentValues.getAsInteger("enable_strip_dial_characters");
        if (integerValue != null)
            stripDialCharactersEnabled = integerValue == 1;

        stringValue = contentValues.getAsString("characters_to_strip");
        if (stringValue != null)
            charactersToStrip = stringValue;

        integerValue = contentValues.getAsInteger("enablen_number_rewriting");
        if (integerValue != null)
            numberRewritingEnabled = (integerValue == 1);

        stringValue = contentValues.getAsString("number_routing_country");
        if (stringValue != null)
            numberRewritingCountry = stringValue;

        stringValue = contentValues.getAsString("number_rewriting_prefix");
        if (stringValue != null)
            numberRewritingPrefix = stringValue;

        integerValue = contentValues.getAsInteger("remove_country_code");
        if (integerValue != null)
            removeCountryCode = (integerValue == 1);
    }

    /**
     * account_id is NOT NULL with no default, so every insert must carry it. The three flag
     * columns default to 0, which reads back as false, and the string columns may be NULL.
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE IF NOT EXISTS number_prefix (");
        stringBuilder.append(" id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        stringBuilder.append("account_id INTEGER NOT NULL,");
        stringBuilder.append("enable_strip_dial_characters INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("characters_to_strip VARCHAR(128),");
        stringBuilder.append("enablen_number_rewriting INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("number_routing_country VARCHAR(128),");
        stringBuilder.append("number_rewriting_prefix VARCHAR(128),");
        stringBuilder.append("remove_country_code INTEGER NOT NULL DEFAULT 0");
        stringBuilder.append(" );");

        database.execSQL(stringBuilder.toString());
    }
}
