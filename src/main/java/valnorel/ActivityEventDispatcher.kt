package valnorel

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs its triggers one after another off the main thread, through the shared listener channel.
 */
abstract class ActivityEventDispatcher : TriggerAction {
    protected lateinit var activityEventListeners: Array<TriggerAction>

    private val dispatcher = Dispatchers.IO

    /**
     * activityEventListeners must be assigned before this runs. It suspends while the shared
     * channel is full.
     */
    internal suspend fun sendListeners() {
        for (listener in activityEventListeners) {
            ListenerContainer.getListenerChannel().send(listener)
        }
    }

    override fun trigger(activity: Activity?) {
        CoroutineScope(dispatcher).launch {
            sendListeners()
            triggerListeners(activity)
        }
    }
}
