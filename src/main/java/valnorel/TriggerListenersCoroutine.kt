package valnorel

import android.app.Activity

/**
 * Keeps receiving until the channel is empty. A TriggerException from one listener does not
 * skip the rest.
 */
internal suspend fun ActivityEventDispatcher.triggerListeners(activity: Activity?) {
    val channel = ListenerContainer.getListenerChannel()
    if (channel.isEmpty) return
    do {
        val task = ListenerContainer.getListenerChannel().receive()
        try {
            task.trigger(activity)
        } catch (e: TriggerException) {
            Logger.log("ListenerContainer", "TriggerException while executing trigger.")
        }
    } while (!channel.isEmpty)
}
