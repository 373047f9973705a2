/*
 * Callback that AccountAction invokes after its execute work finishes.
 */
package valnorel

interface CompletedListener {
    fun onCompleted()
}
