/*
 * Fills a list preference with camera preview resolutions when camera permission is granted, and
 * otherwise shows a default summary instead of entries. Attribute setup calls populateEntries
 * before the superclass reads the attributes, and a click opens the list only while permission
 * holds.
 */
package com.valnorel.android.preferences.api

import android.content.Context
import android.util.AttributeSet
import valnorel.PermissionPolicyProvider
import valnorel.Logger
import valnorel.ResolutionArrays
import valnorel.getCameraPreviewSizes

class VideoResolutionsListPreference : ListPreferenceWrapper {

    @Suppress("UNUSED")
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun initAttributes(context: Context, attrs: AttributeSet) {
        populateEntries(context)
        super.initAttributes(context, attrs)
    }

    /**
     * The list opens only while PermissionPolicyProvider reports availability; otherwise a click does
     * nothing.
     */
    override fun onClick() {
        if (PermissionPolicyProvider.getInstance().hasCameraPermission(context)) {
            super.onClick()
        }
    }

    /**
     * Each fallback case ends in applyDefaultSummary, so entries stay unset and only the summary
     * changes: a null context, missing camera permission, or a null size list.
     */
    fun populateEntries(context: Context?) {
        if (context == null) {
            Logger.warn(LOG_TAG, "context is null")
            applyDefaultSummary()
            return
        }

        // Not available: fall back to the default summary
        if (!PermissionPolicyProvider.getInstance().hasCameraPermission(context)) {
            applyDefaultSummary()
        }
        else {
            val resolutions = getCameraPreviewSizes()
            if (resolutions != null) {
                // Entries and entryValues come from the same size list, so each label stays paired
                // by index with its stored value.
                entries = ResolutionArrays.toEntries(resolutions)
                entryValues = ResolutionArrays.toEntryValues(resolutions)
            }
            else {
                applyDefaultSummary()
            }
        }
    }

    /**
     * This also enables the preference, so it stays clickable in the fallback case; onClick still
     * checks the permission before opening.
     */
    private fun applyDefaultSummary() {
        summary = ResolutionArrays.getDefaultSummary()
        isEnabled = true
    }

    companion object {
        private const val LOG_TAG = "VideoResolutionsListPreference"
    }
}
