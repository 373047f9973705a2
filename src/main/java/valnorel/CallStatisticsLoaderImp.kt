/*
 * Reads local and remote network statistics for one call from a content provider off the main
 * thread, then hands them to a listener on the main thread. loadCallStatistics wraps the work in
 * an RxJava Single that runs on the io scheduler. The Uri's last path segment is the call id, and
 * its authority picks the key column. Each table is queried and only its first row is read into a
 * table record. Both records are packed into one CallStatistics, which CallStatsSingleObserver
 * delivers.
 */
package valnorel

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CallStatisticsLoaderImp : CallStatisticsLoader {

    override fun loadCallStatistics(callStatsUri: Uri, resolver: ContentResolver, loadListener: CallStatisticsLoadListener) {
        loadStatisticsSingle(callStatsUri, resolver)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CallStatsSingleObserver(loadListener))
    }

    private fun loadStatisticsSingle(callStatsUri: Uri, resolver: ContentResolver): Single<CallStatistics> {
        return Single.fromCallable {
            // For a Uri ending in /42 the call id is "42". A missing authority becomes an empty
            // string, which queryTable sends to the native_dialer_id branch.
            val callId = callStatsUri.lastPathSegment ?: ""
            val contentProvider = callStatsUri.authority ?: ""

            val statsCursor = queryNetworkStatistics(callId, contentProvider, resolver)
            // If the second query throws, the first cursor is closed before rethrowing so it is
            // not leaked, and the error then reaches the observer's onError.
            val remoteStatsCursor = try {
                queryRemoteStatistics(callId, contentProvider, resolver)
            } catch (e: Exception) {
                statsCursor?.close()
                throw e
            }
            val callStats = NetworkStatisticTable()
            val remoteCallStats = RemoteNetworkStatisticsTable()

            // readStatisticsCursor closes each cursor, so neither cursor is used after these two
            // calls.
            readStatisticsCursor(statsCursor, callStats)
            readStatisticsCursor(remoteStatsCursor, remoteCallStats)

            CallStatistics(callStats, remoteCallStats)
        }
    }

    /**
     * use closes the cursor even when it is null or read throws. A null or empty cursor leaves the
     * record untouched, and only the first row is ever read.
     */
    private fun readStatisticsCursor(cursor: Cursor?, record: CursorRecord) {
        cursor.use { cur ->
            if (cur != null && cur.count > 0 && cur.moveToFirst()) {
                record.read(cur)
            }
        }
    }

    private fun queryNetworkStatistics(callId: String, contentProvider: String, resolver: ContentResolver): Cursor? {
        val contentUri: Uri = NetworkStatisticTable.CONTENT_URI
        val projection: Array<String> = NetworkStatisticTable.PROJECTION
        return queryTable(callId, contentUri, contentProvider, projection, resolver)
    }

    private fun queryRemoteStatistics(callId: String, contentProvider: String, resolver: ContentResolver): Cursor? {
        val contentUri: Uri = RemoteNetworkStatisticsTable.CONTENT_URI
        val projection: Array<String> = RemoteNetworkStatisticsTable.PROJECTION
        return queryTable(callId, contentUri, contentProvider, projection, resolver)
    }

    /**
     * Builds a one-argument selection on the key column and binds the call id to it, for example
     * "native_dialer_id=?" with ["42"].
     */
    private fun queryTable(callId: String, contentUri: Uri, contentProvider: String, projection: Array<String>, resolver: ContentResolver): Cursor? {
        val where: String
        val columnName: String

        // Calls from the app's own provider are keyed by the local call log id
        if (contentProvider == "com.zoiperpremium.android.app.provider") {
            columnName = "local_call_log_id"
            where = "$columnName=?"
        } else {
            columnName = "native_dialer_id"
            where = "$columnName=?"
        }
        return resolver.query(contentUri,
                projection,
                where,
                arrayOf(callId),
                null)
    }
}
