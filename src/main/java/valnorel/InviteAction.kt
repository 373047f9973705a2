/*
 * Handles an invite push event by pointing one account's push registration at the proxy named in
 * the event, re-registering, then watching for the expected incoming call and afterwards restoring
 * the earlier push config. execute picks a branch: with no "to" target it re-registers every
 * account, with an unknown account or a stale event it reports completion at once, and otherwise
 * it saves the stored config, writes the new or old one and registers with itself as listener.
 * When that registration completes and the server was switched, onCompleted subscribes to
 * CallManager and starts a 30 s timer. The disconnect of a matching call, or the timer expiring
 * with no matching call seen, leads to returnToOldServer, which re-registers with the caller's
 * listener so completion is reported from there.
 */
package valnorel

import com.valnorel.android.phone.ValnorelApp
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as its own CompletedListener for the first registration and as a CallManager listener while
 * waiting for the call.
 */
internal class InviteAction(private val event: PushEvent, private val completedListener: CompletedListener) : BaseAction(), CompletedListener, CallManager.CallListener {
    /**
     * Set by the call callbacks on a matching call, and read by checkForCall on the Timer's
     * thread.
     */
    private var callReceived: Boolean = false
    /**
     * Zero means the user id has not been looked up yet; onCompleted and the first call callback
     * fill it from the session for accountId.
     */
    private var accountUserId: Long = 0
    /**
     * Kept so that onDisconnect can cancel the pending timeout check.
     */
    private var waitTimer: Timer? = null
    /**
     * True only when the event named a proxy whose host or protocol differs from the stored
     * config, so a later restore is needed.
     */
    private var shouldReturnToOldServer: Boolean = false
    /**
     * -1 when no account matches the event's user and host; execute then finishes without changing
     * anything.
     */
    private val accountId: Int = findAccountId(event.user, event.host)
    /**
     * Snapshot read from the database before any change; returnToOldServer writes it back.
     */
    private var oldPushConfig: PushConfigRecord = PushConfigRecord()
    private var waitStartTime: Long = 0
    /**
     * The config that updateUserPushConfig writes; it is either a new proxy config or the snapshot
     * itself.
     */
    private var pushConfig: PushConfigRecord = PushConfigRecord()

    /**
     * Called when an AccountAction started with this as listener finishes, either the
     * single-account or the all-account registration.
     */
    override fun onCompleted() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "actionCompleted shouldReturnToOldServer=$shouldReturnToOldServer")
        }
        // Only a server switch needs the wait; in every other case completion passes straight to
        // the caller.
        if (shouldReturnToOldServer) {
            CallManager.getInstance().addListener(this)
            waitStartTime = System.currentTimeMillis()
            accountUserId = ValnorelApp.getInstance().sessions.getUserId(accountId)
            waitForCall()
        } else {
            completedListener.onCompleted()
        }
    }

    override fun execute() {
        // With no target, every account is re-registered and no switch happens, so onCompleted
        // later just forwards completion.
        if (hasNoTarget()) {
            shouldReturnToOldServer = false
            processHeader(headerString = event.extraHeader, sipReqFlags = -1)
            registerAll()
            return
        } else if (accountId == -1) {
            if (DebugFlags.isDebugEnabled()) {
                Logger.debug(TAG, "requested account does not exist")
            }
            completedListener.onCompleted()
            return
        } else if (!isEventFresh()) {
            completedListener.onCompleted()
            return
        } else {
            // Must run before isRegisterToSameServer, which compares against this snapshot.
            storeOldPushConfig()
            if (event.proxy.isNotEmpty()) {
                // For example, a stored primary server "a.host" over TLS and an event proxy
                // "A.HOST" with transport tls count as the same server, so the old config is
                // reused and no restore is scheduled.
                if (!isRegisterToSameServer()) {
                    pushConfig = createProxyConfig(accountId, event.proxyHost, event.transport)
                    shouldReturnToOldServer = true
                } else {
                    pushConfig = oldPushConfig
                    shouldReturnToOldServer = false
                }
            } else {
                pushConfig = oldPushConfig
                shouldReturnToOldServer = false
            }
            // The config is written before registering so that AccountAction registers with it.
            updateUserPushConfig()
            processHeader(accountId, event.extraHeader, -1)
            registerUser(this)
            return
        }
    }

    /**
     * The "ts" field holds seconds and is scaled to milliseconds; for example "1000" becomes
     * 1,000,000 ms, which is fresh while the current time is below 1,030,000. An empty field
     * counts as always fresh, and a non-numeric one makes toLong throw NumberFormatException.
     */
    private fun isEventFresh(): Boolean {
        val eventTs = if (event.timestamp.isNotEmpty()) (event.timestamp.toLong() * 1000) else Long.MAX_VALUE
        val currentTimeMillis = System.currentTimeMillis()
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "eventTs=$eventTs currentTime=$currentTimeMillis ts=${event.timestamp}")
            Logger.debug(TAG, "(eventTs + MAX_TIMESTAMP_DIFFERENCE) > currentTime = ${eventTs > currentTimeMillis - 30000}")
        }
        // Compared against the shifted current time so a missing timestamp (Long.MAX_VALUE) cannot overflow
        return eventTs > currentTimeMillis - 30000
    }

    private fun updateUserPushConfig() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "updateUserPushConfig")
        }
        applyPushConfig(AppDatabase.getInstance(), pushConfig)
    }

    /**
     * The listener decides where completion goes: this during setup, so the wait can start, and
     * the outer listener during the restore.
     */
    private fun registerUser(listener: CompletedListener) {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "registerUser")
        }
        AccountAction(listener, accountId, false).execute()
    }

    private fun waitForCall() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "waitForCall")
        }
        // The task runs once, on the Timer's own thread, 30000 ms after scheduling; the timer then
        // ends its thread.
        val timer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                timer.cancel()
                checkForCall()
            }
        }
        timer.schedule(task, 30000)
        // Stored so that onDisconnect can stop the check before it fires.
        waitTimer = timer
    }

    /**
     * Runs on the Timer's thread. When a matching call was seen, nothing is done here and the
     * restore is left to onDisconnect.
     */
    private fun checkForCall() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "checkForCall callReceived=$callReceived")
        }
        if (!callReceived) {
            if (shouldReturnToOldServer) {
                returnToOldServer()
            } else {
                completedListener.onCompleted()
            }
        }
    }

    /**
     * Registers with the outer listener rather than this, so the restore's completion ends the
     * action instead of starting another wait.
     */
    private fun returnToOldServer() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "returnToOldServer")
        }
        pushConfig = oldPushConfig
        updateUserPushConfig()
        registerUser(completedListener)
        // Unsubscribing stops further call callbacks from reaching this action.
        CallManager.getInstance().removeListener(this)
    }

    private fun storeOldPushConfig() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "storeOldPushConfig")
        }
        oldPushConfig = AppDatabase.getInstance().getPushConfig(accountId.toLong())
    }

    /**
     * Compares the primary server's host and protocol, both ignoring case. A stored config without
     * a push-notification feature returns false and so counts as a server switch.
     */
    private fun isRegisterToSameServer(): Boolean {
        val newPushConfig = createProxyConfig(accountId, event.proxyHost, event.transport)
        val oldFeature = oldPushConfig.getPushFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS)
            ?: return false
        val newFeature = newPushConfig.getPushFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS)
        val host = oldFeature.primaryServer.host.equals(newFeature.primaryServer.host, true)
        val protocol = oldFeature.primaryServer.protocol.equals(newFeature.primaryServer.protocol, true)
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "isRegisterToSameServer ${host and protocol}")
        }
        return host && protocol
    }

    /**
     * A call matches when its number or its caller id equals the user part of the event's "from"
     * field, ignoring case; a null call never matches.
     */
    private fun isExpectedCall(call: CallSession?): Boolean {
        if (call != null) {
            val calleeCallerId: String = call.callerId
            val number: String = call.getNumber()
            if (DebugFlags.isDebugEnabled()) {
                Logger.debug(TAG, "isExpectedCall calleeCallerId=$calleeCallerId calleeNumber=$number eventFromUser=${event.fromUser}")
            }
            return (number.equals(event.fromUser, true) || calleeCallerId.equals(event.fromUser, true))
        }
        return false
    }

    /**
     * Only marks the call as received and leaves the timer running; the call must also belong to
     * the account's user id.
     */
    override fun onIncomingCall(call: CallSession?) {
        val callAccount = call?.getAccount()
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "onIncomingCall call.userId=${callAccount?.getUserId()} accountUserId=$accountUserId")
        }
        if (accountUserId == 0L) {
            accountUserId = ValnorelApp.getInstance().sessions.getUserId(accountId)
        }
        if (!isExpectedCall(call)) {
            return
        } else if (call != null && (callAccount != null && callAccount.getUserId() == accountUserId)) {
            callReceived = true
        }
    }

    /**
     * Applies the same match as onIncomingCall, but also cancels the timer and restores the old
     * server at once.
     */
    override fun onDisconnect(call: CallSession?) {
        val callAccount = call?.getAccount()
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "onDisconnect call.userId=${callAccount?.getUserId()} accountUserId=$accountUserId")
        }
        if (accountUserId == 0L) {
            accountUserId = ValnorelApp.getInstance().sessions.getUserId(accountId)
        }
        if (!isExpectedCall(call)) {
            return
        } else if (call != null && (callAccount != null && callAccount.getUserId() == accountUserId)) {
            callReceived = true
            waitTimer?.cancel()
            returnToOldServer()
        }
    }

    override fun onStateChanged(callManager: CallManager?) {
    }

    override fun onCallEnded(call: CallSession?) {
    }

    /**
     * True whenever "to" is empty, whatever "proxy" holds.
     */
    private fun hasNoTarget(): Boolean {
        return ((event.to.isEmpty() && event.proxy.isEmpty()) || event.to.isEmpty())
    }

    /**
     * Passes -1 instead of an account id and uses this as listener, so onCompleted reports the
     * finish.
     */
    private fun registerAll() {
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "registerAll")
        }
        AccountAction(this, -1, false).execute()
    }

    companion object {
        private const val TAG: String = "InviteAction"
    }
}
