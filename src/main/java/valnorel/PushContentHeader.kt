/*
 * Holds one header name and value with its SIP request flags.
 */
package valnorel

data class PushContentHeader(
    val headerFieldName: String,
    val headerFieldValue: String,
    val sipReqFlags: Int
)
