/*
 * Builds file names for call recordings from the current time, the caller, the account and a part
 * number. Contact and format can be replaced between calls, so later names pick up the new values.
 * The counter rises on each getFileName call, giving Part001, Part002 and so on for one instance.
 */
package valnorel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallRecordingNamer(
    private val callerId: String,
    private val accountName: String,
    private var contact: String,
    private val callerNumber: String,
    private var recordingFormat: RecordingFormat
) {
    private var fileCounter: Int = 0
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    fun setContact(newContact: String) {
        contact = newContact
    }

    fun setRecordingFormat(newFormat: RecordingFormat) {
        recordingFormat = newFormat
    }

    fun getFileName(): String {
        fileCounter++
        val timestamp = dateFormat.format(Date())
        // Every character outside letters, digits, _, @ and . becomes _, so "my acct" turns into
        // "my_acct".
        val sanitizedAccount = accountName.replace(Regex("^[^a-zA-Z0-9_@.]|(?<!^)[^a-zA-Z0-9_@.]"), "_")
        val callerName = resolveCallerName(contact, callerId, callerNumber)
            .replace(Regex("^[^a-zA-Z0-9_@.]|(?<!^)[^a-zA-Z0-9_@.]"), "_")
        // With an empty contact, callerId "101", account "home" and MP3, the first name ends
        // "_101_home_Part001.MP3".
        return "${timestamp}_${callerName}_${sanitizedAccount}_${formatPartName(fileCounter)}.${formatExtension()}"
    }

    /**
     * Falls back from contact to callerId to callerNumber, and uses unknown_caller when all three
     * are empty.
     */
    private fun resolveCallerName(contact: String, callerId: String, callerNumber: String): String {
        return contact.ifEmpty {
            callerId.ifEmpty { callerNumber.ifEmpty { "unknown_caller" } }
        }
    }

    private fun formatPartName(counter: Int): String = String.format(Locale.US, "Part%03d", counter)

    private fun formatExtension(): String = when (recordingFormat) {
        RecordingFormat.E_RECORDING_FMT_WAV -> "WAV"
        RecordingFormat.E_RECORDING_FMT_MP3 -> "MP3"
    }
}
