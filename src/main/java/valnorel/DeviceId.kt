/*
 * Returns the Secure ANDROID_ID, or getDeviceId() when that ID is null or the literal text "null".
 */
package valnorel

import android.content.ContentResolver
import android.provider.Settings

fun ContextHelper.getStunUniqueDeviceId(contentResolver: ContentResolver): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).let {
        if (it == null || it == "null") {
            getDeviceId()
        } else {
            it
        }
    }!!
