/*
 * Represents one push event, kept as the raw strings from the payload. The derived parts (user,
 * host, proxy host, transport and sender user) are split out on first read and cached. Equality
 * and hash cover only the eight raw fields.
 */
package valnorel

class PushEvent(
        val event: String,
        val proxy: String,
        val from: String,
        val to: String,
        val fid: String,
        val priority: Int,
        val timestamp: String,
        val extraHeader: String) {

    val user: String
        get() = userToHost.first
    val host: String
        get() = userToHost.second
    val proxyHost: String
        get() = proxyToTransport.first
    val transport: String
        get() = proxyToTransport.second
    val fromUser: String
        get() = fromUserToHost.first

    /**
     * For example, "u@h" gives ("u", "h") and "a@b@c" gives ("a", "b"), because pieces after the
     * second are dropped. A field without "@" gives two empty strings.
     */
    private fun splitAtSign(field: String): Pair<String, String> {
        val result = if (field.contains("@")) {
            val parts = field.split("@")
            Pair(parts[0], parts[1])
        } else {
            Pair("", "")
        }
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "splitField $field ${result.first} ${result.second}")
        }
        return result
    }

    private fun splitProxyField(): Pair<String, String> {
        // Example: "proxy:5060?transport=tls" gives ("proxy:5060", TLS). Other query parameters
        // are skipped; a query without "transport=" gives TCP.
        val result = if (proxy.contains("?")) {
            val parts = proxy.split("?", limit = 2)
            Pair(parts[0], convertTransportStringToType(parts[1].substringAfter("transport=", "").substringBefore("&")))
        } else {
            // Without a "?" the whole field is the host and the transport is empty rather than
            // TCP.
            Pair(proxy, "")
        }
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "splitProxyField ${result.first} ${result.second}")
        }
        return result
    }

    /**
     * Matches are checked as case-insensitive substrings in the order TCP, UDP, TLS, and the first
     * hit wins.
     */
    private fun convertTransportStringToType(transportString: String): String {
        val transport = when {
            transportString.contains("tcp", true) -> TransportType.E_TRANSPORT_TCP.toString()
            transportString.contains("udp", true) -> TransportType.E_TRANSPORT_UDP.toString()
            transportString.contains("tls", true) -> TransportType.E_TRANSPORT_TLS.toString()
            else -> TransportType.E_TRANSPORT_TCP.toString()
        }
        if (DebugFlags.isDebugEnabled()) {
            Logger.debug(TAG, "convertTransportStringToType $transport")
        }
        return transport
    }

    override fun toString(): String {
        return "\nEvent(event='$event', \nproxy='$proxy', \nfrom='$from', \nto='$to', \nfid='$fid', \npriority=$priority, " +
                "\nts='$timestamp', \nextraHeader='$extraHeader')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PushEvent) return false

        if (event != other.event) return false
        if (proxy != other.proxy) return false
        if (from != other.from) return false
        if (to != other.to) return false
        if (fid != other.fid) return false
        if (priority != other.priority) return false
        if (timestamp != other.timestamp) return false
        if (extraHeader != other.extraHeader) return false

        return true
    }

    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + from.hashCode()
        result = 31 * result + to.hashCode()
        result = 31 * result + fid.hashCode()
        result = 31 * result + priority
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + extraHeader.hashCode()
        return result
    }

    /**
     * Each lazy pair is computed once on first access, under Kotlin's default synchronized lazy
     * mode.
     */
    private val userToHost: Pair<String, String> by lazy {
        splitAtSign(to)
    }

    private val proxyToTransport: Pair<String, String> by lazy {
        splitProxyField()
    }

    private val fromUserToHost: Pair<String, String> by lazy {
        splitAtSign(from)
    }

    companion object {
        private const val TAG: String = "PushEvent"
    }

}
