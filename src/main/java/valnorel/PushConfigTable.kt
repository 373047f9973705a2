/*
 * Holds the push_config schema: createTable makes the table, and PROJECTION names its nine columns
 * in order, the same names PushConfigRecord reads and writes.
 */
package valnorel

import android.database.sqlite.SQLiteDatabase

object PushConfigTable {

    @JvmField
    val PROJECTION = arrayOf(
        "id",
        "account_id",
        "push_feature_type",
        "proxy_host",
        "proxy_protocol",
        "proxy_name",
        "purchase_message",
        "purchase_state",
        "purchase_reason",
    )

    @JvmStatic
    fun createTable(sqliteDb: SQLiteDatabase) {
        // IF NOT EXISTS lets this run when the table already exists, but then it leaves the
        // existing columns unchanged.
        sqliteDb.execSQL(
            "CREATE TABLE IF NOT EXISTS push_config ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "account_id INTEGER NOT NULL," +
                    "push_feature_type VARCHAR(128)," +
                    "proxy_host VARCHAR(128)," +
                    "proxy_protocol VARCHAR(128)," +
                    "proxy_name VARCHAR(128)," +
                    "purchase_message VARCHAR(128)," +
                    "purchase_state INTEGER," +
                    "purchase_reason VARCHAR(128)" +
                    " );",
        )
    }
}
