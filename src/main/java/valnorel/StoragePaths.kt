/*
 * Builds the app's storage paths. The base path sits under the internal files directory with a
 * suffix from config. The recording, log and dump directories sit under the external files
 * directory. Each external path is worked out again on every call and is an empty string when
 * getExternalFilesDir returns null.
 */
package valnorel

import android.app.Application
import android.content.Context
import java.io.File

/**
 * Provides paths for internal/external storage directories.
 */
class StoragePaths(applicationContext: Application, config: AppConfig) {

    private val context: Context
    private val basePath: String

    init {
        // The config suffix is appended with no separator, so it nests under filesDir only if it
        // starts with one.
        basePath = applicationContext.filesDir.path + config.getString(1002)
        this.context = applicationContext
    }

    fun hasExternalStorage(): Boolean {
        return getExternalFilesDirectory() != null
    }

    fun getBasePath(): String {
        return basePath
    }

    fun getCallRecordingsPath(): String {
        return if (hasExternalStorage()) buildExternalPath("/CallRecordings/") else ""
    }

    fun getLogPath(): String {
        return if (hasExternalStorage()) buildExternalPath("/log/") else ""
    }

    fun getDumpPath(): String {
        return if (hasExternalStorage()) buildExternalPath("/dump/") else ""
    }

    fun getDumpDescriptorPath(): String {
        return if (hasExternalStorage()) buildExternalPath("/dump/descriptor/") else ""
    }

    private fun getExternalFilesDirectory(): File? {
        return context.getExternalFilesDir(null)
    }

    private fun getExternalFilesPath(): String {
        return getExternalFilesDirectory()?.path ?: ""
    }

    /**
     * For an external directory /x/files and "/log/", this yields "/x/files/log/".
     */
    private fun buildExternalPath(childPath: String): String {
        return "${getExternalFilesPath()}${childPath}"
    }
}
