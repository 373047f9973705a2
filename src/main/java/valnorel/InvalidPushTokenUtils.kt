/*
 * SharedPreferences helpers that decide whether to show the invalid push token prompt and that
 * re-arm its flag.
 */
@file:JvmName("InvalidPushTokenUtils")

package valnorel

import android.content.SharedPreferences
import com.valnorel.android.phone.ValnorelApp

/**
 * User bindings suppress the prompt outright. Otherwise it shows when the flag is unset or true,
 * and push is enabled or any account is registered.
 */
fun SharedPreferences.shouldShowInvalidPushToken(): Boolean {
    if (ValnorelApp.getInstance().pushManager.hasUserBindings())
        return false

    return getBoolean("pref_key_should_show_invalid_push_token", true) and
            (PushPreferences.isPushEnabled() or
                    ValnorelApp.getInstance().sessions.accounts.any { it.isRegistered })
}

fun SharedPreferences.enableInvalidPushToken() {
    edit().putBoolean("pref_key_should_show_invalid_push_token", true).apply()
}

fun SharedPreferences.enableInvalidPushTokenPrompt() {
    edit().putBoolean("pref_key_should_show_invalid_push_token", true).apply()
}
