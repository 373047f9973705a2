/*
 * Builds a new StoragePaths from the app instance and the current config.
 */
@file:JvmName("StoragePathsKt")

package valnorel

import com.valnorel.android.phone.ValnorelApp

fun getStoragePaths(): StoragePaths {
    val valnorelApp = ValnorelApp.getInstance()
    return StoragePaths(valnorelApp, ConfigFactory.getConfig())
}
