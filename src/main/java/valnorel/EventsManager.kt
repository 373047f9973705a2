/*
 * Queues push events and runs them one at a time. handlePushReceived parses the message's "data"
 * field into events. enqueueEvents drops events whose non-empty fid is already queued, sorts the
 * queue by descending priority and starts the first event. inProgress blocks a second start until
 * onCompleted clears it and starts the next queued event.
 */
package valnorel

import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException

public class EventsManager(private val accountManager: AccountManager, private val callManager: CallManager, private val voipContext: VoipContext) : PushReceivedUtils(accountManager, callManager, voipContext), CompletedListener {
    private val eventsList = ArrayList<PushEvent>()
    private var inProgress = false

    /**
     * If this is never called, inProgress stays true and no later event is dispatched.
     */
    override fun onCompleted() {
        inProgress = false
        dispatchNextEvent()
    }

    override fun handlePushReceived(message: RemoteMessage?) {
        // A null message, a null data map or a missing "data" key all become an empty string,
        // which is parsed like any other text.
        val pushData: String = message?.data?.get("data") ?: ""
        dispatchData(pushData)
    }

    private fun dispatchData(pushData: String) {
        val eventsList = parseEvents(pushData)
        enqueueEvents(eventsList)
    }


    /**
     * On a JSONException the result is a single REGISTER event with an empty fid, so the duplicate
     * filter never drops it.
     */
    private fun parseEvents(pushData: String): List<PushEvent> {
        var eventsList: List<PushEvent> = emptyList()
        try {
            val pushApi = parse(pushData)
            eventsList = pushApi.events
        } catch (e: JSONException) {
            Logger.log("EventsManager", "Error while parsing content " + e.message)
            // In case of unrecognized fcm data
            // queue a registration update
            eventsList = listOf(PushEvent("REGISTER", "", "", "", "", 0, "", ""))
        }
        return eventsList
    }

    /**
     * Duplicates are checked only against events still waiting, not the running one and not within
     * the incoming batch. E.g. if the queue holds fid "a", incoming "a" and "" leave only ""
     * added.
     */
    private fun enqueueEvents(eventsList: List<PushEvent>) {
        // check for duplicate events
        // to avoid processing an event along with
        // its retry event (same fid)
        val fidsList = this.eventsList.map { obj: PushEvent -> obj.fid }
        this.eventsList.addAll(
                eventsList
                        .filter { e: PushEvent -> e.fid.isEmpty() || !fidsList.contains(e.fid) })

        // sort events according to their priority
        if (this.eventsList.size > 1) {
            this.eventsList.sortWith(PriorityComparator())
        }

        // dispatch the event of upper priority
        dispatchNextEvent()
    }

    /**
     * inProgress is set and the head removed before execute, so an onCompleted that runs inside
     * execute moves on to the next event instead of rerunning this one.
     */
    private fun dispatchNextEvent() {
        if (!inProgress && !eventsList.isEmpty()) {
            if (DebugFlags.isDebugEnabled()) {
                Logger.log("EventsManager", "eventsList= $eventsList")
            }
            val pushEvent = eventsList[0]
            val action = Action.create(pushEvent, this)
            inProgress = true
            eventsList.remove(pushEvent)
            action.execute()
        }
    }

    // Orders events by descending priority
    internal class PriorityComparator : Comparator<PushEvent> {
        /**
         * Arguments are swapped, so priority 5 sorts before 1. sortWith is stable, so equal
         * priorities keep arrival order.
         */
        override fun compare(left: PushEvent, right: PushEvent): Int {
            return compareValues(right.priority, left.priority)
        }
    }
}
