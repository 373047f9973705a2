/*
 * Callback handed a CallStatistics object when a statistics load completes.
 */
package valnorel

interface CallStatisticsLoadListener {
    fun onStatisticsLoaded(callStats: CallStatistics)
}
