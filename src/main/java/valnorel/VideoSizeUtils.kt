/*
 * Works out the video capture size, bitrate and frame rate from camera preview sizes and stored
 * preferences. The first width or height lookup fills a file-level cache of preview sizes,
 * preferring a front-facing camera. While the cache stays null, each lookup retries and falls back
 * to the 352x288 defaults. The chosen size is an index, stored as a string preference, into the
 * cached list.
 */
package valnorel

import android.hardware.Camera
import com.valnorel.android.phone.ValnorelApp
import com.zoiperpremium.android.app.R

/**
 * Null means not loaded or unavailable. Once a list is stored it is never replaced, because
 * initVideoSizes runs only while this is null.
 */
private var videoSizes: List<VideoParam>? = null

/**
 * Scans cameras in order and returns the preview sizes of the first front-facing one. An exception
 * on any camera ends the search with null, without trying the rest.
 */
fun getCameraPreviewSizes(): List<VideoParam>? {
    val last = Camera.getNumberOfCameras() - 1
    if (last < 0) return null

    // Try with front facing camera first
    for (i in 0 until last + 1) try {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(i, cameraInfo)

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            val camera = Camera.open(i)
            val previewSizes = camera.parameters.supportedPreviewSizes
            camera.release()

            return toVideoResolutions(previewSizes)
        }
    } catch (e: RuntimeException) {
        Logger.log("VideoParamUtils", "Unable to open camera #$i ${e.message}")
        return null
    }

    // Do then with another camera
    try {
        // With no front camera found, the no-argument open takes the first back-facing camera. It
        // returns null if there is none, which gives a null result here.
        val camera = Camera.open()
        val previewSizes = camera?.parameters?.supportedPreviewSizes
        camera?.release()

        return toVideoResolutions(previewSizes)
    } catch (e: RuntimeException) {
        Logger.log("VideoParamUtils", "Unable to open camera ${e.message}")
        return null
    }
}

fun getVideoHeight(): Int {
    if (videoSizes == null) initVideoSizes()
    return if (videoSizes == null) getDefaultHeight()
    else {
        val app = ValnorelApp.getInstance()
        // The stored index is a string, so a non-numeric value throws on toInt.
        val resolutionIdx = app.prefs?.getString(app.getText(R.string.pref_key_video_size).toString(), "0")!!.toInt()
        // An index past a smaller size list picks the first size, as getVideoWidth does.
        videoSizes!![if (resolutionIdx < videoSizes!!.size) resolutionIdx else 0].height
    }
}

fun getVideoWidth(): Int {
    if (videoSizes == null) initVideoSizes()
    return if (videoSizes == null) getDefaultWidth()
    else {
        val app = ValnorelApp.getInstance()
        val prefs = app.prefs
        val key = app.getText(R.string.pref_key_video_size).toString()
        var resolutionIdx = prefs?.getString(key, "0")!!.toInt()
        if (resolutionIdx >= videoSizes!!.size) {
            resolutionIdx = 0
            // The reset index is also persisted, so later calls read 0 directly.
            prefs.edit().putString(key, "$resolutionIdx").apply()
        }
        videoSizes!![resolutionIdx].width
    }
}

fun getVideoBitrate(): Int {
    val app = ValnorelApp.getInstance()
    val prefs = app.prefs
    // Configured default video bitrate
    val defaultBitrate = ConfigFactory.getConfig().getValue(2705)
    return prefs!!.getInt("video_bitrate_int_value", defaultBitrate)
}


fun getVideoFps(): Float {
    val app = ValnorelApp.getInstance()
    val fps = app.prefs?.getString(  app.getText(R.string.pref_key_video_fps).toString(), "15.0")
    return fps!!.toFloat()
}

private fun initVideoSizes() {
    videoSizes = if (PermissionPolicyProvider.getInstance().isCameraSupported(ValnorelApp.getInstance())) {
        getCameraPreviewSizes()
    } else {
        null
    }
}

private fun toVideoResolutions(previewSizes: List<Camera.Size>?): List<VideoParam>? {
    return previewSizes?.let {
        val list = mutableListOf<VideoParam>()
        for (size in previewSizes) {
            // Each size is stored landscape, with width as the larger side, so 480x640 becomes
            // width 640 and height 480. distinct then drops entries that collapse to an equal
            // VideoParam.
            if (size.width < size.height) {
                list.add(VideoParam(height = size.width, width = size.height))
            } else {
                list.add(VideoParam(height = size.height, width = size.width))
            }
        }
        list.distinct().toList()
    }
}

fun getDefaultWidth(): Int {
    return 352
}

fun getDefaultHeight(): Int {
    return 288
}
