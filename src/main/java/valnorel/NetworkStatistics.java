/*
 * Persists per-call network counters in network_statistic_table. Values come into the inherited
 * fields through copyFrom or readFromCursor and leave through toContentValues. createTable defines
 * the columns, and their names must match the keys used by PROJECTION and by both conversion
 * methods.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

public class NetworkStatistics extends LocalStatistics implements CursorRecord{

    public static final Uri NETWORK_STATISTICS_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "network_statistics");

    /**
     * network_statistic_id is listed here for queries, but neither toContentValues nor
     * readFromCursor touches it.
     */
    public static final String[] PROJECTION = new String[]{
            "network_statistic_id",
            "native_dialer_id",
            "local_call_log_id",
            "total_input_packets",
            "total_input_bytes",
            "total_input_bytes_payload",
            "current_input_bitrate",
            "average_input_bitrate",
            "total_output_packets",
            "total_output_bytes",
            "total_output_bytes_payload",
            "current_output_bitrate",
            "average_output_bitrate",
            "current_input_loss_permill",
            "current_input_jitter_ms"
    };


    /**
     * Leaves out network_statistic_id so the database assigns it by AUTOINCREMENT on insert. All
     * fourteen other columns are written, so an update with these values overwrites each of them.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("native_dialer_id", nativeDialerId);
        contentValues.put("local_call_log_id", localCallLogId);
        contentValues.put("total_input_packets", totalInputPackets);
        contentValues.put("total_input_bytes", totalInputBytes);
        contentValues.put("total_input_bytes_payload", totalInputBytesPayload);
        contentValues.put("current_input_bitrate", currentInputBitrate);
        contentValues.put("average_input_bitrate", averageInputBitrate);
        contentValues.put("total_output_packets", totalOutputPackets);
        contentValues.put("total_output_bytes", totalOutputBytes);
        contentValues.put("total_output_bytes_payload", totalOutputBytesPayload);
        contentValues.put("current_output_bitrate", currentOutputBitrate);
        contentValues.put("average_output_bitrate", averageOutputBitrate);
        contentValues.put("current_input_loss_permill", currentInputLossPermill);
        contentValues.put("current_input_jitter_ms", currentInputJitterMs);

        return contentValues;
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        // cursorRowToContentValues stores non-blob columns as strings, so getAsInteger and
        // getAsLong parse them back into numbers.
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        Integer value;
        Long longValue;

        value = contentValues.getAsInteger("native_dialer_id");
        if (value != null) {
            nativeDialerId = value.intValue();
        }

        value = contentValues.getAsInteger("local_call_log_id");
        if (value != null) {
            localCallLogId = value.intValue();
        }

        // These counters are read as Long but stored through intValue, which keeps only the low 32
        // bits. 4294967296 (2^32) arrives as 0, and 2147483648 arrives as -2147483648.
        longValue = contentValues.getAsLong("total_input_packets");
        if (longValue != null) {
            totalInputPackets = longValue.intValue();
        }

        longValue = contentValues.getAsLong("total_input_bytes");
        if (longValue != null) {
            totalInputBytes = longValue.intValue();
        }

        longValue = contentValues.getAsLong("total_input_bytes_payload");
        if (longValue != null) {
            totalInputBytesPayload = longValue.intValue();
        }

        longValue = contentValues.getAsLong("current_input_bitrate");
        if (longValue != null) {
            currentInputBitrate = longValue.intValue();
        }

        longValue = contentValues.getAsLong("average_input_bitrate");
        if (longValue != null) {
            averageInputBitrate = longValue.intValue();
        }

        longValue = contentValues.getAsLong("total_output_packets");
        if (longValue != null) {
            totalOutputPackets = longValue.intValue();
        }

        longValue = contentValues.getAsLong("total_output_bytes");
        if (longValue != null) {
            totalOutputBytes = longValue.intValue();
        }

        longValue = contentValues.getAsLong("total_output_bytes_payload");
        if (longValue != null) {
            totalOutputBytesPayload = longValue.intValue();
        }

        longValue = contentValues.getAsLong("current_output_bitrate");
        if (longValue != null) {
            currentOutputBitrate = longValue.intValue();
        }

        longValue = contentValues.getAsLong("average_output_bitrate");
        if (longValue != null) {
            averageOutputBitrate = longValue.intValue();
        }

        value = contentValues.getAsInteger("current_input_loss_permill");
        if (value != null) {
            currentInputLossPermill = value.intValue();
        }

        value = contentValues.getAsInteger("current_input_jitter_ms");
        if (value != null) {
            currentInputJitterMs = value.intValue();
        }
    }

    /**
     * Takes the ten traffic counters plus the loss and jitter values from the source's getters.
     * nativeDialerId and localCallLogId are not copied, so the ids this object already holds stay
     * attached to the new numbers.
     */
    public void copyFrom(LocalStatistics localStatistics) {
        totalInputPackets = localStatistics.getTotalInputPackets();
        totalInputBytes = localStatistics.getTotalInputBytes();
        totalInputBytesPayload = localStatistics.getTotalInputBytesPayload();
        currentInputBitrate = localStatistics.getCurrentInputBitrate();
        averageInputBitrate = localStatistics.getAverageInputBitrate();

        totalOutputPackets = localStatistics.getTotalOutputPackets();
        totalOutputBytes = localStatistics.getTotalOutputBytes();
        totalOutputBytesPayload = localStatistics.getTotalOutputBytesPayload();
        currentOutputBitrate = localStatistics.getCurrentOutputBitrate();
        averageOutputBitrate = localStatistics.getAverageOutputBitrate();

        currentInputLossPermill = localStatistics.getCurrentInputLossPermill();
        currentInputJitterMs = localStatistics.getCurrentInputJitterMs();
    }

    /**
     * native_dialer_id and local_call_log_id may be NULL. Every counter defaults to 0, so an
     * insert that omits one stores 0, which readFromCursor then reads as 0 instead of leaving the
     * field unchanged.
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE IF NOT EXISTS network_statistic_table (");
        stringBuilder.append(" network_statistic_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        stringBuilder.append("native_dialer_id INTEGER,");
        stringBuilder.append("local_call_log_id INTEGER,");
        stringBuilder.append("total_input_packets INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("total_input_bytes INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("total_input_bytes_payload INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("current_input_bitrate INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("average_input_bitrate INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("total_output_packets INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("total_output_bytes INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("total_output_bytes_payload INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("current_output_bitrate INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("average_output_bitrate INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("current_input_loss_permill INTEGER NOT NULL DEFAULT 0,");
        stringBuilder.append("current_input_jitter_ms INTEGER NOT NULL DEFAULT 0");
        stringBuilder.append(" );");

        database.execSQL(stringBuilder.toString());
    }
}
