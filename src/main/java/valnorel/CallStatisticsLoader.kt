/*
 * Loads statistics for the call a content Uri names, reporting through a listener.
 */
package valnorel

import android.content.ContentResolver
import android.net.Uri

interface CallStatisticsLoader {
    fun loadCallStatistics(callStatsUri: Uri, resolver: ContentResolver, loadListener: CallStatisticsLoadListener)
}
