/*
 * Turns a JSON push payload into a PushContent. "version" and "events" are required, and each
 * event needs an "event" string; if any of these is missing or has the wrong type, a JSONException
 * is thrown. All other event fields are optional, with optString giving an empty string and optInt
 * giving 0 when absent. The JvmName lets Java callers use PushParser.parse.
 */
@file:JvmName("PushParser")

package valnorel

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun parse(pushData: String): PushContent {
    val jsonPushContent = JSONObject(pushData)
    val version = jsonPushContent.getInt("version")
    val eventsArray = jsonPushContent.getJSONArray("events")
    val events = arrayListOf<PushEvent>()
    // Events keep the order of the JSON array.
    for (i in 0 until eventsArray.length()) {
        events.add(parseEvent(eventsArray.getJSONObject(i)))
    }
    return PushContent(version, events.toList())
}

@Throws(JSONException::class)
private fun parseEvent(jsonEvent: JSONObject): PushEvent {
    val event = jsonEvent.getString("event")
    val proxy = jsonEvent.optString("proxy")
    val from = jsonEvent.optString("from")
    val to = jsonEvent.optString("to")
    val fid = jsonEvent.optString("fid")
    val priority = jsonEvent.optInt("priority")
    val timestamp = jsonEvent.optString("ts")
    val extraHeader = jsonEvent.optString("extra-header")
    return PushEvent(event, proxy, from, to, fid, priority, timestamp, extraHeader)
}
