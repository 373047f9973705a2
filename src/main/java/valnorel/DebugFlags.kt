/*
 * Top-level Kotlin access to the debug switch in DebugFlags.
 */
package valnorel

fun isDebugEnabled(): Boolean = DebugFlags.isDebugEnabled()
