/*
 * Adds a View extension that detaches a global layout listener from the view's tree observer
 * through a private helper.
 */
package valnorel

import android.view.View
import android.view.ViewTreeObserver

fun View.removeGlobalLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
    removeGlobalLayoutListenerJB(this, listener)
}

private fun removeGlobalLayoutListenerJB(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
    view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
}
