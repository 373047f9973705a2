/*
 * Forwards a loaded CallStatistics to its listener on success and only logs failures, and only in
 * debug builds.
 */
package valnorel

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class CallStatsSingleObserver(private val loadListener: CallStatisticsLoadListener) : SingleObserver<CallStatistics> {
    override fun onSuccess(callStats: CallStatistics) {
        onStatisticsLoaded(callStats)
    }

    /**
     * The disposable is not kept, so the subscription cannot be cancelled from here.
     */
    override fun onSubscribe(d: Disposable) {

    }

    fun onStatisticsLoaded(callStats: CallStatistics) {
        loadListener.onStatisticsLoaded(callStats)
    }

    override fun onError(e: Throwable) {
        if (DebugFlags.isDebug())
            Logger.log("CallStatisticsLoaderImp", "onError " + e.localizedMessage)
    }
}
