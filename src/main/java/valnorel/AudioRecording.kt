/*
 * Treats a file as audio when its name ends in .wav or .mp3, ignoring case.
 */
package valnorel

import java.io.File
import java.util.Locale

fun File.isAudioRecording(): Boolean {
    return name.lowercase(Locale.getDefault()).endsWith(".wav") ||
            name.lowercase(Locale.getDefault()).endsWith(".mp3")
}
