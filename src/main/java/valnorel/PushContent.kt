/*
 * Holds a parsed push payload, which is a version number and its list of events, with equality and
 * hash built from both fields so two parses of the same data compare equal.
 */
package valnorel

class PushContent(private val version: Int, val events: List<PushEvent>) {

    override fun toString(): String {
        return "Content(version=$version, events=$events)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushContent) return false

        if (version != other.version) return false
        if (events != other.events) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version
        result = 31 * result + events.hashCode()
        return result
    }

}
