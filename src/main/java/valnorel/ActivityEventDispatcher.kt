package valnorel

import kotlinx.coroutines.Dispatchers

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
}
