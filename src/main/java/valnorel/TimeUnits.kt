package valnorel

/**
 * Tenths of a second to seconds ratio.
 */
fun tenthsToSeconds(input: Long) = input.toDouble() / 10.0
