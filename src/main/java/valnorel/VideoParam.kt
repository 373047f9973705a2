/*
 * Holds a video height and width as integers, with height first.
 */
package valnorel

data class VideoParam(
    val height: Int,
    val width: Int
)
