/*
 * Combines a shared-preference change listener and a lifecycle observer with explicit start and
 * stop calls.
 */
package valnorel

import android.content.SharedPreferences
import androidx.lifecycle.LifecycleEventObserver

interface PreferenceObserver :
    SharedPreferences.OnSharedPreferenceChangeListener,
    LifecycleEventObserver {
    fun startListening()

    fun stopListening()
}
