/*
 * Defines the single-method Action run for push events, with a Factory that picks the
 * implementation by event name.
 */
package valnorel

internal interface Action {
    fun execute()

    companion object Factory {
        // Names match case-insensitively, so "invite" gives InviteAction; any other name gives an
        // AccountAction over all accounts without removal.
        fun create(event: PushEvent, completedListener: CompletedListener): Action {
            return if (event.event.equals(
                    "REGISTER", ignoreCase = true)) {
                RegisterAction(event, completedListener)
            } else if (event.event.equals("INVITE", ignoreCase = true)) {
                InviteAction(event, completedListener)
            } else {
                AccountAction(completedListener)
            }
        }
    }
}
