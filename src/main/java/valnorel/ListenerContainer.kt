/*
 * Shares one trigger channel, which buffers twenty items before senders suspend.
 */
package valnorel

import kotlinx.coroutines.channels.Channel

object ListenerContainer {
    private val listenerChannel = Channel<TriggerAction>(20)

    fun getListenerChannel(): Channel<TriggerAction> = listenerChannel
}
